/*
 * Tests the AniSubHd detail screen and its player against the local test site. The first test
 * opens the detail screen with its kind set, checks the category, then plays the first episode.
 * The second test seeks to 30000 ms, leaves, checks the saved history, and reopens the player to
 * accept the resume offer, which must pass that position on to the video view.
 */
package com.dravato.datota.animetv;

import static org.junit.Assert.assertEquals;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import org.robolectric.shadows.ShadowDialog;

import cn.jzvd.JZVideoPlayer;
import unnamed.AnimeDatabase;
import unnamed.Episode;
import unnamed.PlaybackController;

import com.dravato.datota.animetv.info_movie.InfoAniSubHdActivity;
import com.dravato.datota.animetv.watchings.PlayAniSubHdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** AniSubHd: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AniSubHdJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'sh','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        // The detail link carries a -1000 suffix after the title id.
        String link = DetailPlayerChain.SITE + "sh/phim/sea-song-1000/";
        InfoAniSubHdActivity info = DetailPlayerChain.open(InfoAniSubHdActivity.class, DetailPlayerChain.item(link, "Sea Song", i -> {
            i.setAniSubHd(true);
            i.setKind("Drama");
        }));
        Intent watch = DetailPlayerChain.detail(info, link, "About the sea", PlayAniSubHdActivity.class);
        assertEquals("Drama", ((TextView) info.findViewById(R.id.tvCategory)).getText().toString());
        PlayAniSubHdActivity player = DetailPlayerChain.open(PlayAniSubHdActivity.class, watch);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        DetailPlayerChain.pickAndNext(player, "sea-song");
    }

    @Test
    public void leavingSavesThePositionWhichTheNextVisitOffersToResume() {
        String link = DetailPlayerChain.SITE + "sh/phim/sea-song-1000/";
        // The player is opened straight from a watch link, while the history is keyed by the
        // detail link held in the video item.
        Intent intent = new Intent().putExtra("video", DetailPlayerChain.item(link, "Sea Song", i -> i.setAniSubHd(true)))
                .putExtra("link", DetailPlayerChain.SITE + "sh/xem/sea-song-1000/");
        PlayAniSubHdActivity player = DetailPlayerChain.open(PlayAniSubHdActivity.class, intent);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        // The seek goes through PlaybackController to the engine in use; idling lets it take
        // effect before leaving.
        PlaybackController.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        player.onBackPressed();
        Episode saved = new AnimeDatabase(player).getEpisodeHistory(link);
        assertEquals(30000, saved.getTimeCurrent());
        // The saved name is the episode label the player shows, "Tập 1" for the first episode.
        assertEquals("Tập 1", saved.getName());

        // Resetting before the second open makes it behave as a new visit rather than reuse the
        // first player.
        DetailPlayerChain.reset();
        PlayAniSubHdActivity again = DetailPlayerChain.open(PlayAniSubHdActivity.class, intent);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOK).performClick();
        JZVideoPlayer view = DetailPlayerChain.play(again, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        // The accepted resume position is handed to the video view, to be sought once playback
        // starts.
        assertEquals(30000, view.seekToInAdvance);
    }
}
