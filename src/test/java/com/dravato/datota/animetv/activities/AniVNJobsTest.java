/*
 * Tests the anv family's detail and player screens against a local SiteServer built from
 * PlayerJobs.catalog. One test checks the detail texts and the watch intent's link. Another plays
 * sources in both PlayAniVNNewActivity and PlayAniVNActivity, including two overlapping episode
 * loads. The last opens the older player on episode 2 of a 101-episode title and follows next
 * across episode groups. PlayerJobs supplies opening, tapping and player lookup, and it is
 * released before the site stops.
 */
package com.dravato.datota.animetv.activities;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.startSite;
import static com.dravato.datota.animetv.SiteTestSupport.trackTasks;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static com.dravato.datota.animetv.watchings.PlayerJobs.MEDIA;
import static com.dravato.datota.animetv.watchings.PlayerJobs.player;
import static com.dravato.datota.animetv.watchings.PlayerJobs.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dravato.datota.animetv.watchings.PlayAniVNNewActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;

import standin.SiteServer;

/**
 * The AniVN family ("anv" site): activities/InfoAniVNActivity and watchings/PlayAniVNNewActivity; the older
 * activities/PlayAniVNActivity (declared, opened by nothing) plays the same watch link.
 */
@RunWith(RobolectricTestRunner.class)
public class AniVNJobsTest {
    /**
     * This detail-page link is on port 18731. The watch links below use the same host, with xem
     * and -tap-N paths.
     */
    private static final String LINK = "http://127.0.0.1:18731/anv/phim/hiep-si.html";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInAndWatches() throws Exception {
        // Each test starts its own site because the episode count differs: 3 here and 101 in the
        // last test. stop() relies on every test having set site.
        site = startSite(PlayerJobs.catalog("anv", "hiep-si", 3));
        InfoAniVNActivity info = PlayerJobs.openDetail(InfoAniVNActivity.class);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        // The whole text is passed as the failure message, so a mismatch shows everything the info
        // block displayed.
        assertTrue(texts, texts.contains("Mô tả hiep-si") && texts.contains("2018"));
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayAniVNNewActivity.class);
        // Watching starts on episode 1's page.
        assertEquals("http://127.0.0.1:18731/anv/xem/hiep-si-tap-1.html", watch.getStringExtra("link"));
    }

    @Test
    public void bothPlayersPlayTheEpisodeSources() throws Exception {
        site = startSite(PlayerJobs.catalog("anv", "hiep-si", 3));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoAniVNActivity.class), LINK, PlayAniVNNewActivity.class);
        PlayAniVNNewActivity play = Robolectric.buildActivity(PlayAniVNNewActivity.class, watch).setup().get();
        assertEquals(MEDIA + "hiep-si-1.mp4", waitForUrl(play));
        RecyclerView episodes = play.findViewById(R.id.rvChapter);
        // The three catalog episodes become three chapter rows, and tapping position 1 switches
        // playback to episode 2.
        assertEquals(3, episodes.getAdapter().getItemCount());
        PlayerJobs.tap(episodes, 1);
        waitFor(() -> (MEDIA + "hiep-si-2.mp4").equals(player(play).getCurrentUrl()));
        // The new player is released before the older activity is built from a copy of the same
        // watch intent, with only its class changed.
        PlayerJobs.release();

        PlayAniVNActivity old = Robolectric.buildActivity(PlayAniVNActivity.class,
                new Intent(watch).setClass(RuntimeEnvironment.getApplication(), PlayAniVNActivity.class)).setup().get();
        assertEquals(MEDIA + "hiep-si-1.mp4", waitForUrl(old));
        RecyclerView oldEpisodes = old.findViewById(R.id.rvChapter);
        assertEquals(3, oldEpisodes.getAdapter().getItemCount());

        // Two quick taps, both loads running before either result is shown: the later tap's episode plays.
        ArrayDeque<Runnable> loads = new ArrayDeque<>();
        // Each click's load is queued instead of run. The loop then runs both in tap order before
        // anything is idled, so both background parts end before either result reaches the main
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        PlayerJobs.clickable(oldEpisodes.findViewHolderForAdapterPosition(1).itemView).performClick();
        PlayerJobs.clickable(oldEpisodes.findViewHolderForAdapterPosition(2).itemView).performClick();
        while (!loads.isEmpty()) {
            loads.poll().run();
        }
        // The counted pool is restored because waitFor asserts it. waitFor(() -> true) then idles
        // until the queued results have been delivered.
        trackTasks();
        waitFor(() -> true);
        // The tap on position 2 came last, so episode 3 must play even though position 1's load
        // finished as well.
        assertEquals(MEDIA + "hiep-si-3.mp4", player(old).getCurrentUrl().toString());
    }

    @Test
    public void oldPlayerOpensThePageActiveEpisodeAndNextFollowsItFromAnotherGroup() throws Exception {
        site = startSite(PlayerJobs.catalog("anv", "hiep-si", 101));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoAniVNActivity.class), LINK, PlayAniVNNewActivity.class);
        // The link extra replaces the intent's episode, so the old player opens on episode 2's
        // page.
        PlayAniVNActivity old = Robolectric.buildActivity(PlayAniVNActivity.class, new Intent(watch)
                .setClass(RuntimeEnvironment.getApplication(), PlayAniVNActivity.class)
                .putExtra("link", "http://127.0.0.1:18731/anv/xem/hiep-si-tap-2.html")).setup().get();
        assertEquals(MEDIA + "hiep-si-2.mp4", waitForUrl(old));
        RecyclerView episodes = old.findViewById(R.id.rvChapter);
        // Tapping the second playlist group leaves one chapter row, and after next the list holds
        // 100. Those sizes match the 101 episodes split as 100 plus 1.
        PlayerJobs.tap(old.findViewById(R.id.rvPlaylist), 1);
        waitFor(() -> episodes.getAdapter().getItemCount() == 1);
        // Next from episode 2 plays episode 3 even though the chapter list is showing the other
        // group, and the list then switches to the 100-row group.
        old.findViewById(R.id.lnNextChap).performClick();
        waitFor(() -> (MEDIA + "hiep-si-3.mp4").equals(String.valueOf(player(old).getCurrentUrl())));
        assertEquals(100, episodes.getAdapter().getItemCount());
    }
}
