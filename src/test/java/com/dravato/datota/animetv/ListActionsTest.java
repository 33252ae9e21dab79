/*
 * Drives the app's list screens under Robolectric against a local site server, which startSite
 * builds from a generated catalog before each test and stopSite stops after it. Each test builds a
 * screen and acts through tabs, menu items, the page strip or a dialog's list. It then polls with
 * waitFor until shown reaches the expected texts. shown gives nothing while any AsyncTask worker
 * is busy, so no check passes on a half-loaded list. pick always acts on the latest dialog, so it
 * must follow the click that opens it.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.ListScreenRows.clickRow;
import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.AnimationActivity;
import com.dravato.datota.animetv.activities.AnimeSeasonActivity;
import com.dravato.datota.animetv.activities.CNAnimationActivity;
import com.dravato.datota.animetv.activities.GenresAnimeActivity;
import com.dravato.datota.animetv.activities.ListAnimeMovieActivity;
import com.dravato.datota.animetv.activities.PhimBoActivity;
import com.dravato.datota.animetv.activities.PhimLeActivity;
import com.dravato.datota.animetv.activities.SeasonMovieActivity;
import com.dravato.datota.animetv.activities.TopChartActivity;
import com.dravato.datota.animetv.activities.TypeOfAnimeActivity;
import com.dravato.datota.animetv.activities.UserRecommendMovieActivity;
import com.dravato.datota.animetv.activities.YearCreateActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import standin.SiteServer;
import unnamed.MediaItem;

/** What the list screens share: tabs and pickers, the page strip and page picker, servers, guide, offline. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    private SiteServer site;

    @Before
    public void startSite() throws Exception {
        // one title a page: AH, SH and BT 1..6 make six pages (strip 1 2 3 4 >> 6), the other families two;
        // ANV 1 and 2 are action titles of 2018, and between them "ANV Cu" is an adventure title of 2017
        StringBuilder catalog = new StringBuilder("{'pageSize':1,'titles':[");
        for (String family : new String[]{"ah", "ta", "tc", "anv", "sh", "avn", "bt"}) {
            // A substring test on a space-joined list: "ah", "sh" and "bt" get six titles, while
            // "ta", "tc", "anv" and "avn" get two, since none of them occurs in "ah sh bt".
            for (int i = 1; i <= ("ah sh bt".contains(family) ? 6 : 2); i++) {
                // With family "ah" and i = 1, %c gets 'a' + 1, which prints as 'b', and %S
                // uppercases the family, giving id "ah-nob" and name "AH 1"; the tests match on
                // these upper-case names.
                catalog.append(String.format("{'id':'%s-no%c','family':'%s','name':'%S %d','genre':'Action'},", family, 'a' + i, family, family, i));
                // The extra adventure title is appended only after ANV 1, so the anv family reads
                // ANV 1, ANV Cu, ANV 2.
                catalog.append(family.equals("anv") && i == 1 ? "{'id':'anv-cu','family':'anv','name':'ANV Cu','genre':'Adventure','year':'2017'}," : "");
            }
        }
        // Every entry ends with a comma and at least one entry is always written, so cutting the
        // last character removes exactly the trailing comma.
        catalog.setLength(catalog.length() - 1);
        site = SiteTestSupport.startSite(catalog.append("]}").toString());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** The shown texts once no loader runs any more (the main looper has had their results). */
    private static String shown(Activity activity) {
        // While any AsyncTask worker runs, this returns the empty string, so every positive
        // contains check in a waitFor condition fails and the wait polls again.
        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return "";
        }
        // Runs the results that finished loaders posted to the main looper, so they reach the
        // views before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shownTexts(activity.getWindow().getDecorView());
    }

    private static void pick(int row) {
        // Rows are zero-based, so pick(1) chooses the second entry of the most recently shown
        // dialog.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rows.performItemClick(rows, row, row);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** After a tab or none, the strip's page 2 and the picker's page 5 (behind ">>") are those of the shown list. */
    private static void pagesThrough(Class<? extends Activity> type, Consumer<Activity> choose, String family) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        View strip = screen.findViewById(R.id.rvPage);
        choose.accept(screen);
        // clickRow fails at once if no row shows the text, so the strip's ">>" must be on screen
        // before the taps below.
        waitFor(() -> shown(screen).contains(family + " 1") && shownTexts(strip).contains(">>"));
        clickRow(strip, "2");
        // Requiring page 1's title to be gone shows the new page replaced the list rather than
        // adding to it.
        waitFor(() -> shown(screen).contains(family + " 2") && !shown(screen).contains(family + " 1"));
        clickRow(strip, ">>");
        // Zero-based row 4 of the picker that ">>" opens is page 5, which only the six-title
        // families reach.
        pick(4);
        waitFor(() -> shown(screen).contains(family + " 5") && !shown(screen).contains(family + " 2"));
    }

    @Test
    public void pageStripAndPagePickerLoadThatPage() {
        pagesThrough(PhimBoActivity.class, s -> { }, "BT");
        pagesThrough(CNAnimationActivity.class, s -> { }, "SH");
        pagesThrough(CNAnimationActivity.class, s -> click(s, R.id.tvCat2), "AH");
        pagesThrough(AnimationActivity.class, s -> { }, "SH");
    }

    /** On page 2, a tab or a picker's choice starts its list again from page 1. */
    private static Activity restartsOnPage1(Class<? extends Activity> type, String family, Consumer<Activity> choose, String page1) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        View strip = screen.findViewById(R.id.rvPage);
        // Page 2 of the original list must be reached first, so the later choice can be seen
        // resetting it.
        waitFor(() -> shown(screen).contains(family + " 1") && shownTexts(strip).contains("2"));
        clickRow(strip, "2");
        waitFor(() -> shown(screen).contains(family + " 2") && !shown(screen).contains(family + " 1"));
        choose.accept(screen);
        // page1 is the new list's first title, which is not always a family name plus " 1": a
        // genre or year choice gives ANV Cu.
        waitFor(() -> shown(screen).contains(page1) && !shown(screen).contains(family + " 2"));
        return screen;
    }

    /** On page 2 of one list, a tab leaves the strip able to load page 2 of the new one, and the spinner stops. */
    @Test
    public void afterATabTheStripLoadsPage2OfTheNewList() {
        // Each row holds the screen class, its first family, the id of the view that switches the
        // list, and the family shown after the switch.
        Object[][] cases = {
            {AnimationActivity.class, "SH", R.id.lnChina, "AH"},
            {CNAnimationActivity.class, "SH", R.id.tvCat2, "AH"},
            {SeasonMovieActivity.class, "TC", R.id.lnSummer, "TC"},
            {TypeOfAnimeActivity.class, "TA", R.id.tvCat2, "TA"},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Activity screen = restartsOnPage1((Class<? extends Activity>) c[0], (String) c[1], s -> click(s, (int) c[2]), c[3] + " 1");
            View strip = screen.findViewById(R.id.rvPage);
            waitFor(() -> shownTexts(strip).contains("2"));
            clickRow(strip, "2");
            waitFor(() -> shown(screen).contains(c[3] + " 2") && !shown(screen).contains(c[3] + " 1"));
            // The spinner must end hidden after the page-2 load; the class name in the message
            // tells which case failed.
            assertEquals(c[0].toString(), View.GONE, screen.findViewById(R.id.pbLoading).getVisibility());
        }
    }

    /** A tab or a picker's choice replaces the first list with the chosen one's. */
    private static void switches(Class<? extends Activity> type, String first, Consumer<Activity> choose, String chosen) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        waitFor(() -> shown(screen).contains(first));
        choose.accept(screen);
        waitFor(() -> shown(screen).contains(chosen) && !shown(screen).contains(first));
    }

    /** Page 2 of a genre, season or year is that of the chosen one; another choice shows its titles. */
    @Test
    public void tabsAndPickersRestartTheList() {
        // Picking the second genre replaces ANV 1 and ANV 2 with the catalog's only adventure
        // title, ANV Cu.
        Activity genres = restartsOnPage1(GenresAnimeActivity.class, "ANV", s -> {
            click(s, R.id.tvOption);
            pick(1);
        }, "ANV Cu");
        // The option label must read the chosen genre's text after the pick.
        assertEquals("Phiêu lưu", ((TextView) genres.findViewById(R.id.tvOption)).getText().toString());
        restartsOnPage1(AnimeSeasonActivity.class, "ANV", s -> {
            click(s, R.id.tvOption);
            pick(1);
        }, "ANV 1");
        restartsOnPage1(TypeOfAnimeActivity.class, "TA", s -> click(s, R.id.tvCat2), "TA 1");
        restartsOnPage1(TypeOfAnimeActivity.class, "TA", s -> {
            click(s, R.id.tvMore);
            pick(7);
        }, "TA 1");
        restartsOnPage1(SeasonMovieActivity.class, "TC", s -> click(s, R.id.lnSummer), "TC 1");
        // The year screen's second tab lists ANV Cu, the only title the catalog dates 2017.
        restartsOnPage1(YearCreateActivity.class, "ANV", s -> click(s, R.id.tvCat2), "ANV Cu");
        // These calls never page; they check only that the chosen list replaces SH 1.
        switches(CNAnimationActivity.class, "SH 1", s -> click(s, R.id.tvCat2), "AH 1");
        switches(CNAnimationActivity.class, "SH 1", s -> {
            click(s, R.id.tvMore);
            pick(7);
        }, "AH 1");
        switches(AnimationActivity.class, "SH 1", s -> click(s, R.id.lnChina), "AH 1");
    }

    @Test
    public void aHotGroupsListStopsItsSpinnerAndSaysWhenItIsEmpty() {
        for (String group : new String[]{"g1", "g9"}) {
            MediaItem item = new MediaItem();
            item.setId(group);
            // Clearing recorded toasts on each pass keeps g1's check from seeing an earlier
            // screen's toast.
            ShadowToast.reset();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListAnimeMovieActivity.class).putExtra("video", item);
            Activity screen = Robolectric.buildActivity(ListAnimeMovieActivity.class, intent).setup().get();
            waitFor(() -> screen.findViewById(R.id.pbLoadingHot).getVisibility() == View.GONE);
            // The expected value is true for g9 and false for g1, so g1 must show no such toast.
            assertEquals(group.equals("g9"), ShadowToast.showedToast(screen.getString(R.string.anime_updating)));
        }
    }

    @Test
    public void serverPickerSwitchesTheSource() {
        Activity screen = Robolectric.buildActivity(PhimBoActivity.class).setup().get();
        waitFor(() -> shown(screen).contains("BT 1"));
        // The second entry of the server picker moves the list from BT to AVN.
        shadowOf(screen).clickMenuItem(R.id.serverAime);
        pick(1);
        waitFor(() -> shown(screen).contains("AVN 1") && !shown(screen).contains("BT 1"));
        // the second source's strip loads the tapped page
        View strip = screen.findViewById(R.id.rvPage);
        waitFor(() -> shownTexts(strip).contains("2"));
        clickRow(strip, "2");
        waitFor(() -> shown(screen).contains("AVN 2") && !shown(screen).contains("AVN 1"));
    }

    @Test
    public void topChartFilterSwitchesToTheUserRatingTabs() {
        Activity screen = Robolectric.buildActivity(TopChartActivity.class).setup().get();
        waitFor(() -> shown(screen).contains("BT 1"));
        shadowOf(screen).clickMenuItem(R.id.filterTopChart);
        pick(1);
        // The user-rating tabs must show and the category tabs hide at once, before the list
        // changes.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnUserRate).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lnCategory).getVisibility());
        waitFor(() -> shown(screen).contains("ANV 1") && !shown(screen).contains("BT 1"));
    }

    @Test
    public void seriesAndMoviesShowTheirGuideOnTheFirstVisitOnly() {
        for (Class<? extends Activity> type : Arrays.asList(PhimBoActivity.class, PhimLeActivity.class)) {
            // Counts the dialogs shown so far, so the check stays relative across both loop
            // passes.
            int shown = ShadowDialog.getShownDialogs().size();
            Robolectric.buildActivity(type).setup();
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // A second build of the same screen must add no dialog, so the guide shows on the
            // first visit only.
            Robolectric.buildActivity(type).setup();
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void withoutNetworkTheScreensSaySo() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection to every
        // screen built afterwards.
        shadowOf(manager).setActiveNetworkInfo(null);
        for (Class<? extends Activity> type : Arrays.asList(MainActivity.class, UserRecommendMovieActivity.class, PhimBoActivity.class)) {
            ShadowToast.reset();
            Activity screen = Robolectric.buildActivity(type).setup().get();
            waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.not_connection_internet)));
        }
    }
}
