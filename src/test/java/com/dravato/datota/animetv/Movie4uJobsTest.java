/*
 * Tests the Movie4u detail and player screens against a local site serving two m4 titles, using
 * DetailPlayerChain to open screens, wait for details and follow taps. One test runs through the
 * detail screen, the watch tap, playback of the first episode and the episode picker. The other
 * taps a related title and expects the detail screen to reload in place rather than start another
 * activity.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dravato.datota.animetv.info_movie.InfoMovie4uActivity;
import com.dravato.datota.animetv.watchings.PlayMovie4uActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;
import unnamed.AnimeDatabase;

/** Movie4u: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class Movie4uJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        // sea-song has a name and three episodes; sky-song has only a description, which is what
        // the reload must show.
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'m4','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]},{'id':'sky-song','family':'m4','description':'About the sky'}]}");
    }

    @After
    public void stop() {
        // The chain helper's shared state is reset after every test, before the server stops.
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = DetailPlayerChain.SITE + "m4/anime/sea-song/";
        InfoMovie4uActivity info = DetailPlayerChain.open(InfoMovie4uActivity.class, DetailPlayerChain.item(link, "Sea Song", i -> i.setMovie4u(true)));
        Intent watch = DetailPlayerChain.detail(info, link, "About the sea", PlayMovie4uActivity.class);
        PlayMovie4uActivity player = DetailPlayerChain.open(PlayMovie4uActivity.class, watch);
        // The first episode must play the sea-song-1.mp4 media address on the site.
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        DetailPlayerChain.pickAndNext(player, "sea-song");
    }

    @Test
    public void aRelatedTitleReloadsTheScreenInPlace() {
        String link = DetailPlayerChain.SITE + "m4/anime/sea-song/";
        InfoMovie4uActivity info = DetailPlayerChain.open(InfoMovie4uActivity.class, DetailPlayerChain.item(link, "Sea Song", i -> i.setMovie4u(true)));
        TextView content = info.findViewById(R.id.tvContent);
        RecyclerView related = info.findViewById(R.id.rvRelated);
        // The two related rows are both m4 titles of the catalog.
        waitFor(() -> content.getText().toString().equals("About the sea") && related.getAdapter().getItemCount() == 2);
        DetailPlayerChain.clickRow(related, 1, R.id.lnChapter);
        waitFor(() -> content.getText().toString().equals("About the sky"));
        // No activity was started, so the tap reloaded this screen.
        assertNull(shadowOf(info).getNextStartedActivity());

        Intent watch = DetailPlayerChain.click(info, info.findViewById(R.id.lnWatching), PlayMovie4uActivity.class);
        assertEquals(DetailPlayerChain.SITE + "m4/xem/sky-song/tap-1/", watch.getStringExtra("link"));
        // Opening the reloaded title records its detail link in history.
        assertTrue(new AnimeDatabase(info).isInHistory(DetailPlayerChain.SITE + "m4/anime/sky-song/"));
    }
}
