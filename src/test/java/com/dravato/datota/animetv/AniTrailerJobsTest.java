/*
 * Tests the trailer list and its player against the local test site. The list must load the single
 * trailer from the trailer feed; tapping its row must start PlayTrailerAnimeActivity, and opening
 * that intent must play sea-trailer-1.mp4.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dravato.datota.animetv.activities.MovieTrailerActivity;
import com.dravato.datota.animetv.watchings.PlayTrailerAnimeActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** AniTrailer: trailer list → (hub) trailer player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AniTrailerJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        // Only the trailer feed is given, so the list must load exactly one item.
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-trailer','family':'tr','name':'Sea Trailer','feeds':['trailer']}]}");
    }

    @After
    public void stop() {
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void trailerTapOpensThePlayerThroughTheHubWhichPlaysTheTrailer() {
        MovieTrailerActivity list = DetailPlayerChain.open(MovieTrailerActivity.class, new Intent());
        RecyclerView grid = list.findViewById(R.id.rvVideoHot);
        // The list fills after loading, so the test waits for the adapter to report one item.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        DetailPlayerChain.clickRow(grid, 0, R.id.lnMovie);
        // The tap must start PlayTrailerAnimeActivity; its intent is then opened by hand to check
        // playback.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayTrailerAnimeActivity.class.getName(), open.getComponent().getClassName());

        DetailPlayerChain.play(DetailPlayerChain.open(PlayTrailerAnimeActivity.class, open), DetailPlayerChain.SITE + "media/sea-trailer-1.mp4");
    }
}
