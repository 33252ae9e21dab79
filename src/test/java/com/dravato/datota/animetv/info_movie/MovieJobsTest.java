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

import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.watchings.PlayMovieActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SiteServer;
import unnamed.AnimeDatabase;
import unnamed.PlaybackController;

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
        Intent open = PlayerJobs.openFromList(InfoMovieActivity.class);
        InfoMovieActivity info = Robolectric.buildActivity(InfoMovieActivity.class, open).setup().get();
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        assertTrue(texts, texts.contains("2018") && texts.contains("Mô tả kiem-si"));

        info.findViewById(R.id.lnFavorite).performClick();
        String link = "http://127.0.0.1:18731/ah/phim/kiem-si.html";
        assertTrue(new AnimeDatabase(info).isFavorite(link));
        info.findViewById(R.id.lnFavorite).performClick();
        assertFalse(new AnimeDatabase(info).isFavorite(link));

        info.findViewById(R.id.lnWatching).performClick();
        Intent watch = shadowOf(info).getNextStartedActivity();
        assertEquals(PlayMovieActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18731/ah/xem/kiem-si/tap-1.html", watch.getStringExtra("link"));
        assertTrue(new AnimeDatabase(info).isInHistory(link));

        RecyclerView parts = info.findViewById(R.id.rvRelated);
        waitFor(() -> parts.findViewHolderForAdapterPosition(0) != null);
        parts.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(info).getNextStartedActivity());
        info.findViewById(R.id.tvComment).performClick();
        Intent comments = shadowOf(info).getNextStartedActivity();
        assertEquals(FbCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18731/ah/phim/kiem-si.html", comments.getStringExtra("url"));
    }

    @Test
    public void playerGroupsByHundredGoesOnSeeksAndResumesWhereItWasLeft() throws Exception {
        site = startSite(PlayerJobs.catalog("ah", "kiem-si", 150));
        Intent watch = watchIntent();
        PlayMovieActivity play = Robolectric.buildActivity(PlayMovieActivity.class, watch).setup().get();
        assertEquals(MEDIA + "kiem-si-1.mp4", waitForUrl(play));
        RecyclerView groups = play.findViewById(R.id.rvPlaylist);
        assertEquals(2, groups.getAdapter().getItemCount());

        event(13);
        waitFor(() -> (MEDIA + "kiem-si-2.mp4").equals(player(play).getCurrentUrl()));
        assertEquals(MEDIA + "kiem-si-2.mp4", PlaybackController.player.source.getCurrentValue());
        waitFor(() -> PlaybackController.getDuration() > 0);
        event(16);
        waitFor(() -> PlaybackController.getCurrentPosition() == 10000);
        play.onBackPressed();

        PlayMovieActivity again = Robolectric.buildActivity(PlayMovieActivity.class, watch).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOK).performClick();
        assertEquals(MEDIA + "kiem-si-2.mp4", waitForUrl(again));
        assertEquals(10000, player(again).p);

        again.setDisplayMode(1);
        RecyclerView episodes = again.findViewById(R.id.rvChapter);
        waitFor(() -> episodes.getAdapter().getItemCount() == 50);
        waitFor(() -> episodes.findViewHolderForAdapterPosition(0) != null);
        episodes.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> (MEDIA + "kiem-si-101.mp4").equals(player(again).getCurrentUrl()));
    }

    private Intent watchIntent() {
        Intent open = PlayerJobs.openFromList(InfoMovieActivity.class);
        InfoMovieActivity info = Robolectric.buildActivity(InfoMovieActivity.class, open).setup().get();
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        info.findViewById(R.id.lnWatching).performClick();
        return shadowOf(info).getNextStartedActivity();
    }
}
