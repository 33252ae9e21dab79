/*
 * Tests the AniBat detail screen and its player against the local test site. Each test opens
 * InfoAniBatActivity for the detail link, follows its watch intent into PlayAniBatActivity, and
 * checks which media URL plays. It covers the first episode, resuming a saved episode whose group
 * no longer exists, and which episode is saved on leaving after a group switch. DetailPlayerChain
 * is reset and the site stopped after each test.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dravato.datota.animetv.info_movie.InfoAniBatActivity;
import com.dravato.datota.animetv.watchings.PlayAniBatActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SiteServer;
import unnamed.AnimeDatabase;
import unnamed.Episode;

/** AniBat: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AniBatJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        // Three empty episode objects give the title three episodes, and family bat places it
        // under the bat/ paths used below.
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'bat','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        // Detail links take the form SITE + family + "/phim/" + id + "/".
        String link = DetailPlayerChain.SITE + "bat/phim/sea-song/";
        InfoAniBatActivity info = DetailPlayerChain.open(InfoAniBatActivity.class, DetailPlayerChain.item(link, "Sea Song", i -> i.setAniBat(true)));
        Intent watch = DetailPlayerChain.detail(info, link, "About the sea", PlayAniBatActivity.class);
        PlayAniBatActivity player = DetailPlayerChain.open(PlayAniBatActivity.class, watch);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        DetailPlayerChain.pickAndNext(player, "sea-song");
    }

    /** Resuming a saved episode of a group the title no longer has plays the watch link instead of crashing. */
    @Test
    public void resumeOfAGroupThatIsGonePlaysTheWatchLink() {
        String link = DetailPlayerChain.SITE + "bat/phim/sea-song/";
        InfoAniBatActivity info = DetailPlayerChain.open(InfoAniBatActivity.class, DetailPlayerChain.item(link, "Sea Song", i -> i.setAniBat(true)));
        Intent watch = DetailPlayerChain.detail(info, link, "About the sea", PlayAniBatActivity.class);
        // This saved episode names group 1, which the catalog above does not give the title, and a
        // position of 30000 ms.
        Episode saved = new Episode();
        saved.setLink("x");
        saved.setName("2");
        saved.setPlaylist(1);
        new AnimeDatabase(info).addEpisodeHistory(link, saved, 30000);
        PlayAniBatActivity player = DetailPlayerChain.open(PlayAniBatActivity.class, watch);
        // Accepting the resume dialog must fall back to the first episode's media instead of
        // failing on the missing group.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOK).performClick();
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
    }

    /** Leaving after a switch to another group of episodes saves the episode that plays, not one of the shown group. */
    @Test
    public void leavingAfterAGroupSwitchSavesThePlayingEpisode() throws Exception {
        site.stop();
        // The site is restarted with a catalog from PlayerJobs, which gives the title more than
        // one group of episodes.
        site = SiteTestSupport.startSite(PlayerJobs.catalog("bat", "sea-song", 101));
        String link = DetailPlayerChain.SITE + "bat/phim/sea-song/";
        InfoAniBatActivity info = DetailPlayerChain.open(InfoAniBatActivity.class, DetailPlayerChain.item(link, "Phim sea-song", i -> i.setAniBat(true)));
        PlayAniBatActivity player = DetailPlayerChain.open(PlayAniBatActivity.class, DetailPlayerChain.detail(info, link, "Mô tả sea-song", PlayAniBatActivity.class));
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        RecyclerView episodes = player.findViewById(R.id.rvChapter);
        // Row 1 switches playback to the second episode.
        DetailPlayerChain.clickRow(episodes, 1, R.id.lnChapter);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-2.mp4");
        PlayerJobs.tap(player.findViewById(R.id.rvPlaylist), 1);
        // Tapping group 1 shows that group's single episode while episode 2 keeps playing.
        waitFor(() -> episodes.getAdapter().getItemCount() == 1);
        player.onBackPressed();
        Episode saved = new AnimeDatabase(player).getEpisodeHistory(link);
        assertEquals("2", saved.getName());
        // The saved history must be the playing episode 2 of group 0, not one from the group on
        // screen.
        assertEquals(0, saved.getPlaylist());
    }
}
