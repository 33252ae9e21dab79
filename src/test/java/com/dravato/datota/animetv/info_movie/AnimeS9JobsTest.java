/*
 * Checks the "s9" site's detail and player screens against a local three-episode catalog for
 * bong-ma. Unlike some other families, the description is read from its own tvContent view and is
 * not searched for in lnInfo. The second test builds the player from the watch intent and follows
 * the playing file from the first episode to the third after a tap. `stop` releases the shared
 * player state and then stops the site after each test.
 */
package com.dravato.datota.animetv.info_movie;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.startSite;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static com.dravato.datota.animetv.watchings.PlayerJobs.MEDIA;
import static com.dravato.datota.animetv.watchings.PlayerJobs.player;
import static com.dravato.datota.animetv.watchings.PlayerJobs.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dravato.datota.animetv.watchings.PlayAnimeS9Activity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** The AnimeS9 family ("s9" site): InfoAnimeS9Activity and PlayAnimeS9Activity. */
@RunWith(RobolectricTestRunner.class)
public class AnimeS9JobsTest {
    private static final String LINK = "http://127.0.0.1:18731/s9/phim/bong-ma";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInAndWatches() throws Exception {
        site = startSite(PlayerJobs.catalog("s9", "bong-ma", 3));
        InfoAnimeS9Activity info = PlayerJobs.openDetail(InfoAnimeS9Activity.class);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        // Both fragments are matched with a leading space, so a bare "3" or "Anime" inside another
        // word would not satisfy them.
        assertTrue(texts, texts.contains(" 3") && texts.contains(" Anime"));
        // The description must be the whole text of tvContent, not just a part of it.
        assertEquals("Mô tả bong-ma", ((TextView) info.findViewById(R.id.tvContent)).getText().toString());
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayAnimeS9Activity.class);
        // Watching turns the /phim/bong-ma page into the /xem/bong-ma/tap-1 link for the first
        // episode.
        assertEquals("http://127.0.0.1:18731/s9/xem/bong-ma/tap-1", watch.getStringExtra("link"));
    }

    @Test
    public void playerPlaysTheSourceOfThePickedEpisode() throws Exception {
        site = startSite(PlayerJobs.catalog("s9", "bong-ma", 3));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoAnimeS9Activity.class), LINK, PlayAnimeS9Activity.class);
        PlayAnimeS9Activity play = Robolectric.buildActivity(PlayAnimeS9Activity.class, watch).setup().get();
        assertEquals(MEDIA + "bong-ma-1.mp4", waitForUrl(play));
        RecyclerView episodes = play.findViewById(R.id.rvChapter);
        assertEquals(3, episodes.getAdapter().getItemCount());
        // Position 2 selects the third episode, bong-ma-3.mp4.
        PlayerJobs.tap(episodes, 2);
        waitFor(() -> (MEDIA + "bong-ma-3.mp4").equals(player(play).getCurrentUrl()));
    }
}
