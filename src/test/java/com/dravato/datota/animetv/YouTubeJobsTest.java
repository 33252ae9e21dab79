/*
 * Drives the YouTube path: the animation list opens PlayAnimationYTActivity, and the test then
 * exercises its playlist, playback controls, favourite button and download dialog on one title
 * with 22 episodes. The player is read from the activity's private youTubePlayer field, so that
 * its play state and position can be checked after control clicks. The steps depend on their
 * order: the second page must load first, auto-play must carry playback to episode 3, and the
 * download then takes episode 3's media file.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.AnimationYTActivity;
import com.dravato.datota.animetv.watchings.PlayAnimationYTActivity;
import com.google.android.youtube.player.YouTubePlayer;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.SiteServer;
import unnamed.AnimeDatabase;

/** YouTube: animation list → playlist player on the YouTube player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        // Joins 22 empty episode objects as {},{},…, and the leading comma is skipped only for
        // index 0. Twenty-two is more than the first page of 20, so the list has to load a second
        // page.
        StringBuilder eps = new StringBuilder();
        for (int i = 0; i < 22; i++) {
            eps.append(i == 0 ? "{}" : ",{}");
        }
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-yt','family':'yt','name':'Sea YT','episodes':[" + eps + "]}]}");
    }

    @After
    public void stop() {
        site.stop();
    }

    /**
     * The activity keeps its player in a private field, so it is read by reflection. This throws
     * NoSuchFieldException if no field of that name exists.
     */
    private static YouTubePlayer playerOf(PlayAnimationYTActivity screen) throws Exception {
        Field f = PlayAnimationYTActivity.class.getDeclaredField("youTubePlayer");
        f.setAccessible(true);
        return (YouTubePlayer) f.get(screen);
    }

    @Test
    public void playlistPlaysPagesAndControlsTheEntriesFavouritesAndDownloadsOne() throws Exception {
        AnimationYTActivity list = DetailPlayerChain.open(AnimationYTActivity.class, new Intent());
        RecyclerView grid = list.findViewById(R.id.rvVideoNew);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        DetailPlayerChain.clickRow(grid, 0, R.id.lnVideo);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayAnimationYTActivity.class.getName(), open.getComponent().getClassName());

        PlayAnimationYTActivity screen = DetailPlayerChain.open(PlayAnimationYTActivity.class, open);
        RecyclerView entries = screen.findViewById(R.id.rvVideoRelatedAll);
        // The first page shows 20 of the 22 episodes.
        waitFor(() -> entries.getAdapter() != null && entries.getAdapter().getItemCount() == 20);
        TextView name = screen.findViewById(R.id.tvNameAnime);
        YouTubePlayer player = playerOf(screen);
        // Opening the screen already plays episode 1, titled Tập 1, without any tap.
        assertEquals("Tập 1", name.getText().toString());
        assertTrue(player.isPlaying());

        // Measuring and laying out the list at 480 by 400 gives it a size, so the oversized scroll
        // can move it to its end. After that, the wait expects the remaining 2 entries, for 22 in
        // all.
        entries.measure(0, 0);
        entries.layout(0, 0, 480, 400);
        entries.scrollBy(0, 100000);
        waitFor(() -> entries.getAdapter().getItemCount() == 22);

        screen.findViewById(R.id.ivPlayPauseVideo).performClick();
        assertFalse(player.isPlaying());
        // The position is taken while paused. Two forwards and one rewind net one step, and paused
        // + 10000 shows that each step is 10 seconds.
        int paused = player.getCurrentTimeMillis();
        screen.findViewById(R.id.lnForward).performClick();
        screen.findViewById(R.id.lnForward).performClick();
        screen.findViewById(R.id.lnRewind).performClick();
        assertEquals(paused + 10000, player.getCurrentTimeMillis());
        screen.findViewById(R.id.ivPlayPauseVideo).performClick();
        assertTrue(player.isPlaying());

        // Next moves straight from Tập 1 to Tập 2.
        screen.findViewById(R.id.lnNextChap).performClick();
        assertEquals("Tập 2", name.getText().toString());
        ((android.widget.CheckBox) screen.findViewById(R.id.cbAutoPlay)).setChecked(true);
        // Sixty 10-second forwards move playback 600 seconds ahead with auto-play checked. Idling
        // the main looper for one second lets the posted switch to Tập 3 run before the check.
        for (int i = 0; i < 60; i++) {
            screen.findViewById(R.id.lnForward).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Tập 3", name.getText().toString());

        screen.findViewById(R.id.ivFavorite).performClick();
        // Here the favourite is keyed by the title id sea-yt, whereas the VG player in
        // VideoJobsTest keys by an episode link.
        assertTrue(new AnimeDatabase(screen).isFavorite("sea-yt"));

        // The storage permission and the mounted state are set before the tap, so the download
        // goes on to its quality dialog.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.lnDownload).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog qualities = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two qualities are offered. Picking the first shows the start toast and queues one
        // DownloadManager request for sea-yt-3.mp4, the episode that auto-play reached.
        assertEquals(2, qualities.getListView().getCount());
        shadowOf(qualities.getListView()).performItemClick(0);
        assertEquals(screen.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(DetailPlayerChain.SITE + "media/sea-yt-3.mp4", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }
}
