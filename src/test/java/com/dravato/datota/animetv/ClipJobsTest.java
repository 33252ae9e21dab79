/*
 * Exercises the clip detail screen, whose chapter-range picker decides which group of episodes
 * fills the video grid, and then the clip player. The local site serves one title with two ranges:
 * Arc A of three episodes and Arc B of two. The test checks that the screen starts on the last
 * range and that favourite is stored. It then opens comments, switches to Arc A and opens one
 * episode from the grid. Last, it watches, checking that history is written and the right file
 * plays.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.info_movie.InfoClipActivity;
import com.dravato.datota.animetv.watchings.PlayClipActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;
import unnamed.AnimeDatabase;
import unnamed.ChapterRange;
import unnamed.MediaItem;

/** Clip: detail screen with its chapter-range picker → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class ClipJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-clip','family':'op','name':'Sea Clip','seasons':["
                + "{'name':'Arc A','episodes':[{},{},{}]},{'name':'Arc B','episodes':[{},{}]}]}]}");
    }

    @After
    public void stop() {
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void pickingAChapterRangeRefillsTheGridAndWatchPlaysItsFirstEpisode() {
        String link = DetailPlayerChain.SITE + "op/show/sea-clip";
        InfoClipActivity info = DetailPlayerChain.open(InfoClipActivity.class, DetailPlayerChain.item(link, "Sea Clip", i -> i.setClip(true)));
        RecyclerView ranges = info.findViewById(R.id.rvSeason);
        RecyclerView grid = info.findViewById(R.id.rvVideo);
        // Both adapters are attached asynchronously. A grid of 2 items means Arc B, the last
        // range, was chosen when the screen opened.
        waitFor(() -> ranges.getAdapter() != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        assertEquals("Arc B", ((TextView) info.findViewById(R.id.tvSeason)).getText().toString());

        info.findViewById(R.id.lnFavorite).performClick();
        // Favourite state is read back from the app database rather than from the screen.
        assertTrue(new AnimeDatabase(info).isFavorite(link));
        DetailPlayerChain.click(info, info.findViewById(R.id.tvComment), FbCommentsActivity.class);

        info.findViewById(R.id.lnSeason).performClick();
        // Opening the picker and tapping row 0 selects Arc A, the first range.
        DetailPlayerChain.clickRow(ranges, 0, R.id.lnSeason);
        // Arc A has three episodes, so the grid refill is complete at 3.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // For Arc A's three episodes the range label reads "0 - 2".
        assertEquals("0 - 2", ((TextView) info.findViewById(R.id.tvChap)).getText().toString());

        // Row 2 of the three-row grid opens chapter 1, and watch's item below is chapter 3. The
        // chapter numbers therefore run opposite to the row positions.
        DetailPlayerChain.clickRow(grid, 2, R.id.lnVideo);
        Intent episode = shadowOf(info).getNextStartedActivity();
        assertEquals(1, ((MediaItem) episode.getSerializableExtra("video")).getChap());

        // Watch both records the link in history and starts PlayClipActivity, carrying the
        // selected range and a video.
        Intent watch = DetailPlayerChain.click(info, info.findViewById(R.id.lnWatching), PlayClipActivity.class);
        assertTrue(new AnimeDatabase(info).isInHistory(link));
        assertEquals("Arc A", ((ChapterRange) watch.getSerializableExtra("season")).getName());
        MediaItem first = (MediaItem) watch.getSerializableExtra("video");
        // The played URL is built from the video's chapter number, so the media file name follows
        // getChap.
        DetailPlayerChain.play(DetailPlayerChain.open(PlayClipActivity.class, watch), DetailPlayerChain.SITE + "media/sea-clip-" + first.getChap() + ".mp4");
        assertEquals(3, first.getChap());
    }
}
