/*
 * Checks MainActivity's home and follow tabs and CategoryListActivity against a local site. Its
 * catalog has four titles in the families ah, bt, ta and sh, two of them in the slider feed. Each
 * test builds its activity through Robolectric. tab finds a tab fragment by type and returns its
 * root view. startedBy clicks a view and reads back the class of the activity that click started.
 * The tests cover the slider's timing and taps, the new-titles grid with pull-to-refresh, and the
 * notice line. They also walk tables that map view ids to the screens those views open.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.AnimationActivity;
import com.dravato.datota.animetv.activities.AnimationYTActivity;
import com.dravato.datota.animetv.activities.AnimeLegendActivity;
import com.dravato.datota.animetv.activities.AnimeMovieHotActivity;
import com.dravato.datota.animetv.activities.AnimeNewUpdateActivity;
import com.dravato.datota.animetv.activities.AnimeSeasonActivity;
import com.dravato.datota.animetv.activities.CNAnimationActivity;
import com.dravato.datota.animetv.activities.CategoryListActivity;
import com.dravato.datota.animetv.activities.DownloadAnimeActivity;
import com.dravato.datota.animetv.activities.DrinkForTeamActivity;
import com.dravato.datota.animetv.activities.FavoriteMovieActivity;
import com.dravato.datota.animetv.activities.GenresAnimeActivity;
import com.dravato.datota.animetv.activities.HistoryMovieActivity;
import com.dravato.datota.animetv.activities.JapaneseMovieActivity;
import com.dravato.datota.animetv.activities.MovieTrailerActivity;
import com.dravato.datota.animetv.activities.PhimBoActivity;
import com.dravato.datota.animetv.activities.PhimLeActivity;
import com.dravato.datota.animetv.activities.SearchMovieActivity;
import com.dravato.datota.animetv.activities.SeasonMovieActivity;
import com.dravato.datota.animetv.activities.TopChartActivity;
import com.dravato.datota.animetv.activities.TypeOfAnimeActivity;
import com.dravato.datota.animetv.activities.UserLikeMovieActivity;
import com.dravato.datota.animetv.activities.UserRecommendMovieActivity;
import com.dravato.datota.animetv.activities.VideoHotVGActivity;
import com.dravato.datota.animetv.activities.YearCreateActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeBTActivity;
import com.dravato.datota.animetv.info_movie.InfoMovieActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.SiteServer;
import unnamed.FollowFragment;
import unnamed.HomeFragment;

/** The home and follow tabs of the main screen, and the category list the home tab opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Only Kiem Si and Ninja Lua carry the slider feed, so the slider holds two pages. The family
     * prefix decides the detail screen: ah opens InfoMovieActivity and bt opens
     * InfoAnimeBTActivity.
     */
    private static final String CATALOG = "{'titles':[{'id':'ah-kiem-si','family':'ah','name':'Kiem Si','feeds':['slider']},"
            + "{'id':'bt-ninja-lua','family':'bt','name':'Ninja Lua','feeds':['slider']},"
            + "{'id':'ta-tho-san','family':'ta','name':'Tho San'},{'id':'sh-vuong-quoc','family':'sh','name':'Vuong Quoc'}]}";
    private SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteTestSupport.startSite(CATALOG);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View tab(MainActivity main, Class<? extends Fragment> type) {
        // Scans the fragments the manager holds and returns the view of the first one of the given
        // type. A missing tab fails the test rather than returning null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String startedBy(Activity activity, View view) {
        view.performClick();
        // Takes the next intent from the shadow's started-activity queue. If the click started
        // nothing, that is null, and reading its component throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void sliderAdvancesByItselfAndATapOpensItsTitle() {
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewPager slider = tab(main, HomeFragment.class).findViewById(R.id.viewpager);
        // Two pages, one per slider-feed title.
        waitFor(() -> slider.getAdapter() != null && slider.getAdapter().getCount() == 2);
        // a quick pause and resume still leaves one page per period
        controller.pause().resume();
        // first advance 1 s after resuming, then every 5 s, back to the first page after the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // These checks pin the shown page at 1, 6 and 11 seconds after resuming: page 0, then 1,
        // then 0 again after wrapping past the last page.
        assertEquals(0, slider.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, slider.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, slider.getCurrentItem());

        // Searches the pager's child views for the page showing Ninja Lua instead of assuming
        // which child holds it.
        for (int i = 0; i < slider.getChildCount(); i++) {
            View page = slider.getChildAt(i);
            if (((TextView) page.findViewById(R.id.tvName)).getText().toString().equals("Ninja Lua")) {
                // Tapping the image of a bt-family title opens the BT detail screen.
                assertEquals(InfoAnimeBTActivity.class.getName(), startedBy(main, page.findViewById(R.id.imageView)));
                return;
            }
        }
        throw new AssertionError("no slider page shows Ninja Lua");
    }

    @Test
    public void gridListsTheNewTitlesOpensOneAndPullToRefreshReloads() throws Exception {
        MainActivity main = openMain();
        View home = tab(main, HomeFragment.class);
        View grid = home.findViewById(R.id.rvVideoNew);
        ViewPager slider = home.findViewById(R.id.viewpager);
        // The grid rows and the slider load separately, so the wait covers three grid titles and
        // an attached slider adapter.
        waitFor(() -> shownTexts(grid).contains("Kiem Si") && shownTexts(grid).contains("Tho San")
                && shownTexts(grid).contains("Vuong Quoc") && slider.getAdapter() != null);
        // An ah-family title in the grid opens InfoMovieActivity.
        assertEquals(InfoMovieActivity.class.getName(), ListScreenRows.tapTitle(main, "Kiem Si").getComponent().getClassName());

        // The server restarts with a one-title catalog so that a refresh has different data to
        // show.
        site.stop();
        site = SiteTestSupport.startSite("{'titles':[{'id':'ah-mua-he','family':'ah','name':'Mua He','feeds':['slider']}]}");
        SwipeRefreshLayout refresh = home.findViewById(R.id.swRefresh);
        // The refresh listener is read from the SwipeRefreshLayout's private field mListener and
        // called directly, as a pull gesture would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // After the refresh the slider has one page, for Mua He, the only title now in the slider
        // feed.
        waitFor(() -> shownTexts(grid).contains("Mua He") && slider.getAdapter().getCount() == 1);
        // The old titles are replaced, not kept beside the new ones, and the refresh spinner
        // stops.
        assertFalse(shownTexts(grid).contains("Kiem Si"));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void noticeLineShowsTheSettingAndOpensTheDevelopersStorePage() {
        MainActivity main = openMain();
        TextView notice = tab(main, HomeFragment.class).findViewById(R.id.tvNotify);
        // The notice line reports the site address taken from the app's setting.
        assertEquals("Dữ liệu phim từ máy chủ giả lập 127.0.0.1:18731",
                notice.getText().toString());
        notice.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The tap opens the store page with ACTION_VIEW on a URL rather than naming an activity of
        // this app.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        MainActivity main = openMain();
        View home = tab(main, HomeFragment.class);
        // Each row pairs a view id in the home tab with the activity class its click must start.
        Object[][] tiles = {{R.id.tvMore, AnimeNewUpdateActivity.class}, {R.id.lnAnime, GenresAnimeActivity.class},
                {R.id.lnPhimLe, MovieTrailerActivity.class}, {R.id.lnSearch, SearchMovieActivity.class},
                {R.id.ivFavorite, DrinkForTeamActivity.class}, {R.id.ivHistory, HistoryMovieActivity.class},
                {R.id.lnUserFav, UserRecommendMovieActivity.class}, {R.id.lnLegendAnime, AnimeLegendActivity.class},
                {R.id.lnMoreCategory, CategoryListActivity.class}, {R.id.lnAnimeSeason, AnimeSeasonActivity.class},
                {R.id.lnAnimationYT, AnimationYTActivity.class}, {R.id.lnTopChart, TopChartActivity.class}};
        for (Object[] tile : tiles) {
            // startedBy takes one intent from the queue per click, so each check sees only the
            // intent of its own tile.
            assertEquals(((Class<?>) tile[1]).getName(), startedBy(main, home.findViewById((Integer) tile[0])));
        }
    }

    @Test
    public void followTabOpensFavouritesHistoryDownloadsAndDrinks() {
        MainActivity main = openMain();
        View follow = tab(main, FollowFragment.class);
        // Each row of the follow tab starts its own screen; drinks goes to the same
        // DrinkForTeamActivity as the home tab's favourite icon.
        assertEquals(FavoriteMovieActivity.class.getName(), startedBy(main, follow.findViewById(R.id.lnFavorite)));
        assertEquals(HistoryMovieActivity.class.getName(), startedBy(main, follow.findViewById(R.id.lnHistory)));
        assertEquals(DownloadAnimeActivity.class.getName(), startedBy(main, follow.findViewById(R.id.lnDownload)));
        assertEquals(DrinkForTeamActivity.class.getName(), startedBy(main, follow.findViewById(R.id.lnDrinks)));
    }

    @Test
    public void categoryListTilesOpenTheirScreens() {
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        // Nineteen tiles, each id mapped to its screen. Ids mean different things per screen:
        // lnPhimLe starts MovieTrailerActivity from the home tab but PhimLeActivity here. Likewise
        // lnUserFav starts UserRecommendMovieActivity there but UserLikeMovieActivity here.
        Object[][] tiles = {{R.id.lnNewMovie, AnimeNewUpdateActivity.class}, {R.id.lnAnime, GenresAnimeActivity.class},
                {R.id.lnSeason, SeasonMovieActivity.class}, {R.id.lnTypeMovie, TypeOfAnimeActivity.class},
                {R.id.lnYear, YearCreateActivity.class}, {R.id.lnPhimBo, PhimBoActivity.class},
                {R.id.lnPhimLe, PhimLeActivity.class}, {R.id.lnHoatHinh, AnimationActivity.class},
                {R.id.lnAnimation, CNAnimationActivity.class}, {R.id.lnAnimeJapan, JapaneseMovieActivity.class},
                {R.id.lnAnimeSeason, AnimeSeasonActivity.class}, {R.id.lnLegendAnime, AnimeLegendActivity.class},
                {R.id.lnUserFav, UserLikeMovieActivity.class}, {R.id.lnUserRecommend, UserRecommendMovieActivity.class},
                {R.id.lnMovieAnime, AnimeMovieHotActivity.class}, {R.id.lnVideoHot, VideoHotVGActivity.class},
                {R.id.lnAnimationYT, AnimationYTActivity.class}, {R.id.lnTrailerMovie, MovieTrailerActivity.class},
                {R.id.lnTopChart, TopChartActivity.class}};
        for (Object[] tile : tiles) {
            assertEquals(((Class<?>) tile[1]).getName(), startedBy(list, list.findViewById((Integer) tile[0])));
        }
    }
}
