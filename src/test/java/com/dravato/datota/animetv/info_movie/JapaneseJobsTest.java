/*
 * Checks the "jp" site, where the Japanese list screen opens the detail screen.
 * AppUtils.openVideoDetail, given the same item, must start that same detail class. One intent
 * from the list opens both InfoJapaneseMovieActivity and InfoAnimeMovieHotActivity, and both must
 * yield the same watch link. The player test plays the title's single episode and toggles the
 * orientation lock twice. `stop` releases the shared player state and then stops the site after
 * each test.
 */
package com.dravato.datota.animetv.info_movie;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.startSite;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static com.dravato.datota.animetv.watchings.PlayerJobs.MEDIA;
import static com.dravato.datota.animetv.watchings.PlayerJobs.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dravato.datota.animetv.activities.JapaneseMovieActivity;
import com.dravato.datota.animetv.watchings.PlayJapaneseMovieActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;
import unnamed.AppUtils;
import unnamed.MediaItem;

/**
 * The AnimeJapanese family ("jp" site): JapaneseMovieActivity opens InfoJapaneseMovieActivity itself, the hub
 * opens it for the same item, and InfoAnimeMovieHotActivity (declared, opened by nothing) works the same way;
 * both lead to PlayJapaneseMovieActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class JapaneseJobsTest {
    /**
     * The detail page URL given to the watch helpers for ga-tau.
     */
    private static final String LINK = "http://127.0.0.1:18731/jp/movie/ga-tau";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    /** Taps the Japanese list's first title; the hub sends the same item to the same screen. */
    private Intent openFromJapaneseList() {
        JapaneseMovieActivity list = Robolectric.buildActivity(JapaneseMovieActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.rvVideoHot);
        // Waits for an adapter, at least one item, and a bound view holder at position 0, because
        // the click below needs a laid-out item view.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0 && grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lnMovie).performClick();
        // getNextStartedActivity removes the recorded intent, so the check after openVideoDetail
        // sees only the intent that openVideoDetail started.
        Intent direct = shadowOf(list).getNextStartedActivity();
        assertEquals(InfoJapaneseMovieActivity.class.getName(), direct.getComponent().getClassName());
        // The MediaItem is taken from the list's own intent, so both routes are given the same
        // item.
        AppUtils.openVideoDetail(list, (MediaItem) direct.getSerializableExtra("video"));
        assertEquals(InfoJapaneseMovieActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The list's intent is returned, not the one started by openVideoDetail, and it is reused
        // to open each detail class.
        return direct;
    }

    /**
     * Copies the intent and sets its target to `screen`, so the same extras can open either detail
     * class. lnInfo becoming visible is used as the sign that the page has loaded.
     */
    private static <T extends Activity> T detail(Class<T> screen, Intent open) {
        T info = Robolectric.buildActivity(screen, new Intent(open).setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        return info;
    }

    @Test
    public void bothDetailScreensFillInAndWatch() throws Exception {
        // The catalog has a single episode, which the player test relies on for its list count of
        // 1.
        site = startSite(PlayerJobs.catalog("jp", "ga-tau", 1));
        Intent open = openFromJapaneseList();
        InfoJapaneseMovieActivity info = detail(InfoJapaneseMovieActivity.class, open);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        assertTrue(texts, texts.contains("Mô tả ga-tau") && texts.contains("2018"));
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayJapaneseMovieActivity.class);
        // For this family the watch link points at an XML file for the title rather than at an
        // HTML page.
        assertEquals("http://127.0.0.1:18731/jp/xml/ga-tau.xml", watch.getStringExtra("link"));

        // The second detail class, opened with the same intent, must show the same description and
        // give an identical watch link.
        InfoAnimeMovieHotActivity hot = detail(InfoAnimeMovieHotActivity.class, open);
        assertTrue(shownTexts(hot.findViewById(R.id.lnInfo)).contains("Mô tả ga-tau"));
        assertEquals(watch.getStringExtra("link"), PlayerJobs.favouriteCommentAndWatch(hot, LINK, PlayJapaneseMovieActivity.class)
                .getStringExtra("link"));
    }

    @Test
    public void playerPlaysTheStreamAndLocksTheOrientation() throws Exception {
        site = startSite(PlayerJobs.catalog("jp", "ga-tau", 1));
        Intent watch = PlayerJobs.watch(detail(InfoJapaneseMovieActivity.class, openFromJapaneseList()), LINK,
                PlayJapaneseMovieActivity.class);
        PlayJapaneseMovieActivity play = Robolectric.buildActivity(PlayJapaneseMovieActivity.class, watch).setup().get();
        assertEquals(MEDIA + "ga-tau-1.mp4", waitForUrl(play));
        RecyclerView episodes = play.findViewById(R.id.rvChapter);
        assertEquals(1, episodes.getAdapter().getItemCount());

        // The first click on lock must show enable_lock_screen and pin portrait; the second must
        // show disable_lock_screen and restore sensor orientation. The order holds only if the
        // player starts unlocked.
        PlayerJobs.player(play).findViewById(R.id.lock).performClick();
        assertEquals(play.getString(R.string.enable_lock_screen), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
        PlayerJobs.player(play).findViewById(R.id.lock).performClick();
        assertEquals(play.getString(R.string.disable_lock_screen), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, play.getRequestedOrientation());
    }
}
