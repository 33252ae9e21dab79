/*
 * Checks SearchMovieActivity against a local SiteServer that holds three titles from two site
 * families. A keyword search must show only matching titles, store the keyword as a JSON array in
 * the AnimeVietSub preferences, and open the detail screen suited to the tapped result's family. A
 * second search must replace the results without leaving any row past the adapter's end. A blank
 * keyword must start nothing and record nothing.
 */
package com.dravato.datota.animetv.activities;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dravato.datota.animetv.SiteTestSupport;
import com.dravato.datota.animetv.info_movie.InfoTopAnimeActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SearchMovieActivityTest {
    private SiteServer site;
    private SearchMovieActivity activity;

    @Before
    public void open() throws Exception {
        // Two titles contain ninja and one does not, so the filter is checked both ways.
        // ninja-rong is the only ta-family entry.
        site = SiteTestSupport.startSite("{'titles':[{'id':'ninja-lua','family':'ah','name':'Ninja Lua'},"
                + "{'id':'ninja-rong','family':'ta','name':'Ninja Rong'},{'id':'hoa-dao','family':'ah','name':'Hoa Dao'}]}");
        activity = Robolectric.buildActivity(SearchMovieActivity.class).setup().get();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * The keyword is set before the click, since the search reads the field when the icon is
     * tapped.
     */
    private void search(String keyword) {
        ((TextView) activity.findViewById(R.id.actvKeyword)).setText(keyword);
        activity.findViewById(R.id.ivSearch).performClick();
    }

    @Test
    public void keywordListsTheSitesMatchingTitlesAndATapOpensOne() {
        search("ninja");
        RecyclerView results = activity.findViewById(R.id.rvSearch);
        View loading = activity.findViewById(R.id.pbSearch);
        // The wait needs both the hidden progress bar and attached rows, so the grid is not read
        // before the results are laid out.
        waitFor(() -> loading.getVisibility() == View.GONE && results.getChildCount() > 0);

        String shown = shownTexts(results);
        assertTrue(shown, shown.contains("Ninja Lua") && shown.contains("Ninja Rong"));
        assertFalse(shown.contains("Hoa Dao"));
        // The keyword is stored once, as a one-element JSON array.
        assertEquals("[\"ninja\"]", activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE)
                .getString("history", ""));

        // the TopAnime site's result carries its flag, so its detail screen opens
        for (int i = 0; i < results.getChildCount(); i++) {
            // Rows are picked by their text, because their order is not asserted.
            if (shownTexts(results.getChildAt(i)).contains("Ninja Rong")) {
                results.getChildAt(i).findViewById(R.id.lnMovie).performClick();
            }
        }
        assertEquals(InfoTopAnimeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Another search on the screen. Its background part runs at once here, as it may on a phone before the
        // main thread's next layout pass, which must find no shown row past the end of the grid's list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the direct executor, this search's background part finishes inside the click,
        // before any layout pass runs.
        search("hoa");
        // Each row still attached must have an adapter position below the new item count.
        for (int i = 0; i < results.getChildCount(); i++) {
            assertTrue(results.getChildViewHolder(results.getChildAt(i)).getAdapterPosition() < results.getAdapter().getItemCount());
        }
        // The counted pool is put back, since waitFor fails without it.
        SiteTestSupport.trackTasks();
        waitFor(() -> loading.getVisibility() == View.GONE);
        shown = shownTexts(results);
        // Only Hoa Dao remains, so the ninja rows were replaced, not appended.
        assertTrue(shown, shown.contains("Hoa Dao") && !shown.contains("Ninja"));
    }

    @Test
    public void blankKeywordStartsNoSearch() {
        // A keyword of only spaces counts as blank.
        search("   ");
        waitFor(() -> true);
        assertEquals(View.GONE, activity.findViewById(R.id.pbSearch).getVisibility());
        // The adapter exists but is empty, and no history key was created.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvSearch)).getAdapter().getItemCount());
        assertFalse(activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE).contains("history"));
    }
}
