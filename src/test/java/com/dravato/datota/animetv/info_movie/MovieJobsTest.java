/*
 * Checks the "ah" family's detail and player screens for the title kiem-si, each test sizing the
 * catalog to its case. Detail tests cover the watch link, reloading a related part in place, and a
 * page that fails to load. Player tests cover grouping episodes in hundreds, events that move
 * between episodes and seek, resuming through a dialog on a second launch, a saved episode missing
 * from a smaller catalog, and an episode with no source. `watchIntent` gives the player tests a
 * shared way to get from the detail screen to a watch intent.
 */
package com.dravato.datota.animetv.info_movie;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.startSite;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static com.dravato.datota.animetv.watchings.PlayerJobs.MEDIA;
import static com.dravato.datota.animetv.watchings.PlayerJobs.event;
import static com.dravato.datota.animetv.watchings.PlayerJobs.player;
import static com.dravato.datota.animetv.watchings.PlayerJobs.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dravato.datota.animetv.watchings.PlayMovieActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;
import unnamed.AnimeDatabase;
import unnamed.MediaItem;
import unnamed.PlaybackController;
import unnamed.RemoteConfigKt;

/** The "ah" family (no flag): InfoMovieActivity and PlayMovieActivity on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class MovieJobsTest {
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInAndWatchesFavouritesCommentsAndReloadsAPart() throws Exception {
        site = startSite(PlayerJobs.catalog("ah", "kiem-si", 3));
        InfoMovieActivity info = PlayerJobs.openDetail(InfoMovieActivity.class);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        assertTrue(texts, texts.contains("2018") && texts.contains("Mô tả kiem-si"));
        // The detail page the watch helpers compare against; the resulting link names episode 1
        // under /xem/.
        String link = "http://127.0.0.1:18731/ah/phim/kiem-si.html";
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, link, PlayMovieActivity.class);
        assertEquals("http://127.0.0.1:18731/ah/xem/kiem-si/tap-1.html", watch.getStringExtra("link"));

        // Tapping the first related item must reload this screen in place. The test waits for
        // lnInfo, checks that no activity was started, then checks that watching still gives the
        // same episode link.
        PlayerJobs.tap(info.findViewById(R.id.rvRelated), 0);
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals(watch.getStringExtra("link"), PlayerJobs.watch(info, link, PlayMovieActivity.class).getStringExtra("link"));
    }

    @Test
    public void aPageThatFailsToLoadSaysSoAndWatchOpensNoPlayer() throws Exception {
        site = startSite(PlayerJobs.catalog("ah", "kiem-si", 1));
        MediaItem item = new MediaItem();
        item.setLink("http://127.0.0.1:18731/ah/phim/khong-co.html");
        item.setName("Khong co");
        // Built directly from a MediaItem, not through openDetail, so the page can be one the
        // catalog lacks.
        InfoMovieActivity info = Robolectric.buildActivity(InfoMovieActivity.class, new Intent().putExtra("video", item)).setup().get();
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        // A failed load must still make lnInfo visible and show the not_connection_internet toast.
        assertTrue(ShadowToast.showedToast(info.getString(R.string.not_connection_internet)));
        // Watching after a failed load must start nothing and must not add the link to the history
        // in AnimeDatabase.
        info.findViewById(R.id.lnWatching).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        assertFalse(new AnimeDatabase(info).isInHistory(item.getLink()));
    }

    @Test
    public void playerGroupsByHundredGoesOnSeeksAndResumesWhereItWasLeft() throws Exception {
        // With 200 episodes the playlist is cut into groups of 100, giving 2 rows in rvPlaylist:
        // 1–100 and 101–200.
        site = startSite(PlayerJobs.catalog("ah", "kiem-si", 200));
        Intent watch = watchIntent();
        PlayMovieActivity play = Robolectric.buildActivity(PlayMovieActivity.class, watch).setup().get();
        assertEquals(MEDIA + "kiem-si-1.mp4", waitForUrl(play));
        RecyclerView groups = play.findViewById(R.id.rvPlaylist);
        assertEquals(2, groups.getAdapter().getItemCount());

        // From episode 1, event 13 must bring episode 2, both in the view and in the controller's
        // source.
        event(13);
        waitFor(() -> (MEDIA + "kiem-si-2.mp4").equals(player(play).getCurrentUrl()));
        assertEquals(MEDIA + "kiem-si-2.mp4", PlaybackController.player.source.getCurrentValue());
        // Seek events are sent only once a duration is known. Event 16 must reach 10000, event 15
        // must return to 0, and event 16 again must reach 10000, which is the position saved on
        // back.
        waitFor(() -> PlaybackController.getDuration() > 0);
        event(16);
        waitFor(() -> PlaybackController.getCurrentPosition() == 10000);
        event(15);
        waitFor(() -> PlaybackController.getCurrentPosition() == 0);
        event(16);
        waitFor(() -> PlaybackController.getCurrentPosition() == 10000);
        play.onBackPressed();

        // A second player with the same intent must ask to resume. OK must play episode 2 with
        // seekToInAdvance set to the saved 10000.
        PlayMovieActivity again = Robolectric.buildActivity(PlayMovieActivity.class, watch).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOK).performClick();
        assertEquals(MEDIA + "kiem-si-2.mp4", waitForUrl(again));
        assertEquals(10000, player(again).seekToInAdvance);

        // Selecting group 1 switches rvChapter to episodes 101–200, so its first row shows 101 and
        // tapping it plays kiem-si-101.mp4.
        again.onPositionSelected(1);
        RecyclerView episodes = again.findViewById(R.id.rvChapter);
        // Groups of equal size: the app swaps the adapter's list on a worker thread, which a layout
        // pass between the swap and the notify only survives while the count stays.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(0) != null
                && shownTexts(episodes.findViewHolderForAdapterPosition(0).itemView).contains("101"));
        PlayerJobs.tap(episodes, 0);
        waitFor(() -> (MEDIA + "kiem-si-101.mp4").equals(player(again).getCurrentUrl()));
    }

    @Test
    public void aSavedEpisodeThatTheListNoLongerHoldsPlaysTheFirstAndGoesBackNoFurther() throws Exception {
        site = startSite(PlayerJobs.catalog("ah", "kiem-si", 3));
        Intent watch = watchIntent();
        PlayMovieActivity play = Robolectric.buildActivity(PlayMovieActivity.class, watch).setup().get();
        waitForUrl(play);
        // Episode 3 is played so that it becomes the saved episode.
        PlayerJobs.tap(play.findViewById(R.id.rvChapter), 2);
        waitFor(() -> (MEDIA + "kiem-si-3.mp4").equals(player(play).getCurrentUrl()));
        play.onBackPressed();
        // The site is replaced with a one-episode catalog, so the saved third episode is no longer
        // in the list when the player opens again.
        site.stop();
        site = startSite(PlayerJobs.catalog("ah", "kiem-si", 1));

        PlayMovieActivity again = Robolectric.buildActivity(PlayMovieActivity.class, watch).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOK).performClick();
        // Because the saved episode is missing, accepting the resume dialog falls back to the
        // first episode.
        assertEquals(MEDIA + "kiem-si-1.mp4", waitForUrl(again));
        event(14);
        // On the first episode, event 14 must only show the chap_begin toast.
        assertTrue(ShadowToast.showedToast(again.getString(R.string.chap_begin)));
    }

    @Test
    public void playerGetsTheErrorLinkWhenTheEpisodeHasNoSource() throws Exception {
        site = startSite(PlayerJobs.catalog("ah", "kiem-si", 1));
        // The "link" extra is replaced with an episode page the catalog does not hold, so the
        // player finds no source.
        Intent watch = watchIntent().putExtra("link", "http://127.0.0.1:18731/ah/xem/da-go/tap-1.html");
        PlayMovieActivity play = Robolectric.buildActivity(PlayMovieActivity.class, watch).setup().get();
        // With no source, the player must get the configured error link, which must be MEDIA +
        // "error.mp4".
        assertEquals(RemoteConfigKt.getConfigLinkError(), waitForUrl(play));
        assertEquals(MEDIA + "error.mp4", RemoteConfigKt.getConfigLinkError());
    }

    /**
     * Opens the kiem-si detail screen and returns the intent for watching it in PlayMovieActivity.
     */
    private Intent watchIntent() {
        return PlayerJobs.watch(PlayerJobs.openDetail(InfoMovieActivity.class), "http://127.0.0.1:18731/ah/phim/kiem-si.html",
                PlayMovieActivity.class);
    }
}
