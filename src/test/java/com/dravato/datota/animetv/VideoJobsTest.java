/*
 * Checks the hot-video path against a local SiteServer whose catalog holds one vg-family title,
 * Sea Vid, with three episodes. The first test goes from a list tap into PlayVideoVGActivity,
 * plays episode 1, moves to episode 2 through the neighbour list, and toggles that episode's
 * favourite state in AnimeDatabase. The second test points the hot-video remote-config key at
 * another URL and expects the no-connection toast. DetailPlayerChain opens the screens, plays
 * media and clicks rows, and it is reset after each test.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dravato.datota.animetv.activities.VideoHotVGActivity;
import com.dravato.datota.animetv.watchings.PlayVideoVGActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import standin.SiteServer;
import unnamed.AnimeDatabase;

/** Video: hot video list → player with its previous/next lists and favourite menu. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        // startSite also installs Picasso's provider and routes AsyncTasks through the counted
        // pool, which waitFor asserts is in place. Single quotes in the catalog string are turned
        // into double quotes.
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-vid','family':'vg','name':'Sea Vid','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        // Because @After runs even when an assertion fails, DetailPlayerChain is reset and the
        // port is freed before the next test starts its own site.
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void listTapPlaysTheVideoWhoseNeighbourListPlaysTheNextAndTheMenuFavouritesIt() {
        VideoHotVGActivity list = DetailPlayerChain.open(VideoHotVGActivity.class, new Intent());
        RecyclerView grid = list.findViewById(R.id.rvVideoNew);
        // Exactly one row is expected because the catalog holds a single vg title.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        DetailPlayerChain.clickRow(grid, 0, R.id.lnVideo);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayVideoVGActivity.class.getName(), open.getComponent().getClassName());

        PlayVideoVGActivity player = DetailPlayerChain.open(PlayVideoVGActivity.class, open);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-vid-1.mp4");
        RecyclerView neighbours = player.findViewById(R.id.rvVideoRelated);
        // Right after episode 1 plays, the neighbour list holds one entry; after the move to
        // episode 2, the wait below expects two.
        assertEquals(1, neighbours.getAdapter().getItemCount());
        // The first video is a favourite; the next one starts out as none.
        shadowOf(player).clickMenuItem(R.id.favoriteAnime);
        DetailPlayerChain.clickRow(neighbours, 0, R.id.lnVideo);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-vid-2.mp4");
        waitFor(() -> neighbours.getAdapter().getItemCount() == 2);

        // The favourite is keyed by the episode's vg/ep watch link for episode 2, not by the media
        // file URL that was played.
        String link = DetailPlayerChain.SITE + "vg/ep/sea-vid/2";
        // Because episode 2 starts out as no favourite, this first click adds it, and the toast
        // shows the add message. The third click removes it again.
        shadowOf(player).clickMenuItem(R.id.favoriteAnime);
        assertTrue(new AnimeDatabase(player).isFavorite(link));
        assertEquals(player.getString(R.string.add_favorite), ShadowToast.getTextOfLatestToast());
        shadowOf(player).clickMenuItem(R.id.favoriteAnime);
        assertFalse(new AnimeDatabase(player).isFavorite(link));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aFailedEpisodeRequestShowsTheNotice() throws Exception {
        // Reflection writes straight into FirebaseRemoteConfig's private values map, replacing the
        // hot-video key's URL with the site's none path so that the player's request fails.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("CONFIG_URL_VIDEO_HOT_VG", DetailPlayerChain.SITE + "none");
        // The video extra is built directly instead of coming from a list tap. The empty lambda
        // leaves the item as DetailPlayerChain.item makes it.
        DetailPlayerChain.open(PlayVideoVGActivity.class, new Intent().putExtra("video",
                DetailPlayerChain.item(DetailPlayerChain.SITE + "vg/ep/sea-vid/1", "Sea Vid", i -> { })));
        // Any toast ends the wait, and the next line checks that it carries the no-connection
        // text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
    }
}
