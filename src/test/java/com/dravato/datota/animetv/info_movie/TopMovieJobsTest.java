/*
 * Robolectric tests that drive the "tc" family's detail and player screens against a local site
 * that startSite serves from a one-title catalog with three episodes. Each test opens the detail
 * screen through the recommended list and then acts on it with PlayerJobs helpers. The first test
 * checks the shown info, the favourite, comment and watch actions, and that a related title
 * reloads in place. The second test checks the played URL, the quality switch and both download
 * modes. Each test assigns site itself, and stop() relies on that.
 */
package com.dravato.datota.animetv.info_movie;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.startSite;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static com.dravato.datota.animetv.watchings.PlayerJobs.MEDIA;
import static com.dravato.datota.animetv.watchings.PlayerJobs.player;
import static com.dravato.datota.animetv.watchings.PlayerJobs.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dravato.datota.animetv.watchings.PlayTopMovieActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.Manifest;
import android.support.v7.app.AlertDialog;

import standin.SiteServer;

/** The TopChart family ("tc" site): InfoTopMovieActivity and PlayTopMovieActivity. */
@RunWith(RobolectricTestRunner.class)
public class TopMovieJobsTest {
    /**
     * The detail link of the catalog title; favourites, comment URLs and history are all checked
     * against it.
     */
    private static final String LINK = "http://127.0.0.1:18731/tc/phim/hoa-anh/";
    private SiteServer site;

    @After
    public void stop() {
        // Clears the player layer's static state: the active videos, the user-action listener and
        // FULLSCREEN_ORIENTATION. Without this, state from one test carries into the next.
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInWatchesAndReloadsARelatedTitleInPlace() throws Exception {
        site = startSite(PlayerJobs.catalog("tc", "hoa-anh", 3));
        InfoTopMovieActivity info = PlayerJobs.openDetail(InfoTopMovieActivity.class);
        // The whole shown text is the failure message, so a miss shows what the info block
        // actually held.
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        assertTrue(texts, texts.contains("Mô tả hoa-anh") && texts.contains("2018"));
        // Along the way this toggles favourite on and off, opens comments with LINK as "url", and
        // records LINK in history.
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayTopMovieActivity.class);
        assertEquals("http://127.0.0.1:18731/tc/xem/hoa-anh/", watch.getStringExtra("link"));

        PlayerJobs.tap(info.findViewById(R.id.rvRelated), 0);
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        // watch() already took the player intent off the queue, so any intent found here would
        // have come from the related tap; null means the detail reloaded in place.
        assertNull(shadowOf(info).getNextStartedActivity());
        // Watching again after the reload gives the same player link.
        assertEquals(watch.getStringExtra("link"), PlayerJobs.watch(info, LINK, PlayTopMovieActivity.class).getStringExtra("link"));
    }

    @Test
    public void playerPlaysTheSourceSwitchesQualityAndDownloadsBothWays() throws Exception {
        site = startSite(PlayerJobs.catalog("tc", "hoa-anh", 3));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoTopMovieActivity.class), LINK, PlayTopMovieActivity.class);
        PlayTopMovieActivity play = Robolectric.buildActivity(PlayTopMovieActivity.class, watch).setup().get();
        // waitForUrl polls because the player gets its URL only after the source is loaded.
        assertEquals(MEDIA + "hoa-anh-1.mp4", waitForUrl(play));

        play.findViewById(R.id.lnQuality).performClick();
        // The lnQuality tap shows a list dialog, and it is the latest dialog; its two rows are the
        // available qualities.
        AlertDialog qualities = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, qualities.getListView().getCount());
        // Choosing row 1 reaches changeUrl, which sets dataSource.index to 1.
        shadowOf(qualities.getListView()).performItemClick(1);
        assertEquals(1, player(play).dataSource.index);

        // The download taps below run with external storage mounted and write permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // unset, the download mode is the system's download manager, as Settings shows
        play.findViewById(R.id.lnDownload).performClick();
        DownloadManager dm = (DownloadManager) play.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager records enqueued requests; exactly one is expected, for the
        // media URL.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(MEDIA + "hoa-anh-1.mp4", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        // commit() writes synchronously, so the next tap already reads mode_download 1.
        play.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE).edit().putInt("mode_download", 1).commit();
        play.findViewById(R.id.lnDownload).performClick();
        NotificationManager nm = (NotificationManager) play.getSystemService(Context.NOTIFICATION_SERVICE);
        // This mode ends in a notification rather than a DownloadManager request and finishes
        // asynchronously, so the check polls; it tests for emptiness before reading item 0.
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "Tải về thành công".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
    }
}
