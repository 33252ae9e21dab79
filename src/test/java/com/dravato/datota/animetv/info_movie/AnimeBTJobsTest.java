/*
 * Checks the "bt" site's detail and player screens under Robolectric against a local site that
 * each test starts from a catalog of one title, ninja-lua, with three episodes. Each test keeps
 * that site in `site`, and `stop` releases the shared player state before shutting the site down.
 * The first test reads the texts shown on the detail screen and the link that watching produces.
 * The second builds the player from that watch intent, checks the episode list, and follows the
 * playing URL through a tap and then an event.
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
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dravato.datota.animetv.watchings.PlayAnimeBTActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;
import unnamed.PlaybackController;

/** The AnimeBT family ("bt" site): InfoAnimeBTActivity and PlayAnimeBTActivity. */
@RunWith(RobolectricTestRunner.class)
public class AnimeBTJobsTest {
    /**
     * The detail page URL handed to the watch helpers; its host, port and family must match the
     * catalog started in each test.
     */
    private static final String LINK = "http://127.0.0.1:18731/bt/phim/ninja-lua.html";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInAndWatches() throws Exception {
        site = startSite(PlayerJobs.catalog("bt", "ninja-lua", 3));
        InfoAnimeBTActivity info = PlayerJobs.openDetail(InfoAnimeBTActivity.class);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        assertTrue(texts, texts.contains("Mô tả ninja-lua") && texts.contains("2018"));
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayAnimeBTActivity.class);
        // Only the prefix of the bt watch link is checked, so any episode suffix after
        // "ninja-lua-" passes.
        assertTrue(watch.getStringExtra("link"), watch.getStringExtra("link").startsWith("http://127.0.0.1:18731/bt/xem/ninja-lua-"));
    }

    @Test
    public void playerPlaysTheSourceOfThePickedEpisodeAndGoesBack() throws Exception {
        site = startSite(PlayerJobs.catalog("bt", "ninja-lua", 3));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoAnimeBTActivity.class), LINK, PlayAnimeBTActivity.class);
        PlayAnimeBTActivity play = Robolectric.buildActivity(PlayAnimeBTActivity.class, watch).setup().get();
        // Without a pick, the player is expected to start on the first episode's file.
        assertEquals(MEDIA + "ninja-lua-1.mp4", waitForUrl(play));
        RecyclerView episodes = play.findViewById(R.id.rvChapter);
        assertEquals(3, episodes.getAdapter().getItemCount());

        // Position 2 is the third row, so the player must switch to ninja-lua-3.mp4.
        PlayerJobs.tap(episodes, 2);
        waitFor(() -> (MEDIA + "ninja-lua-3.mp4").equals(player(play).getCurrentUrl()));
        // After event 14 the test expects episode 2. It then checks that the shared controller's
        // source holds the same URL, so the view and PlaybackController must both move.
        event(14);
        waitFor(() -> (MEDIA + "ninja-lua-2.mp4").equals(player(play).getCurrentUrl()));
        assertEquals(MEDIA + "ninja-lua-2.mp4", PlaybackController.player.source.getCurrentValue());
    }
}
