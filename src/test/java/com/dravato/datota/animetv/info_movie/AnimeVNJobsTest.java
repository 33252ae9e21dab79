/*
 * Checks the "avn" site's detail and player screens against a local three-episode catalog for
 * chien-binh. The detail test expects the watch link to be the site's /xem/ page for the title,
 * kept with its trailing slash. The player test starts on the first episode and moves on with the
 * next-episode button instead of a list tap. `stop` releases the shared player state and then
 * stops the site after each test.
 */
package com.dravato.datota.animetv.info_movie;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.startSite;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static com.dravato.datota.animetv.watchings.PlayerJobs.MEDIA;
import static com.dravato.datota.animetv.watchings.PlayerJobs.player;
import static com.dravato.datota.animetv.watchings.PlayerJobs.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dravato.datota.animetv.watchings.PlayAnimeVNActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** The AnimeVN family ("avn" site): InfoAnimeVNActivity and PlayAnimeVNActivity. */
@RunWith(RobolectricTestRunner.class)
public class AnimeVNJobsTest {
    /**
     * The trailing slash is part of the link as passed; the expected watch link keeps one too.
     */
    private static final String LINK = "http://127.0.0.1:18731/avn/phim/chien-binh/";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInAndWatches() throws Exception {
        site = startSite(PlayerJobs.catalog("avn", "chien-binh", 3));
        InfoAnimeVNActivity info = PlayerJobs.openDetail(InfoAnimeVNActivity.class);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        assertTrue(texts, texts.contains("Mô tả chien-binh") && texts.contains("2018"));
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayAnimeVNActivity.class);
        // The watch link names the title only and no episode.
        assertEquals("http://127.0.0.1:18731/avn/xem/chien-binh/", watch.getStringExtra("link"));
    }

    @Test
    public void playerPlaysThePlayerPageSourceAndTheNextEpisode() throws Exception {
        site = startSite(PlayerJobs.catalog("avn", "chien-binh", 3));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoAnimeVNActivity.class), LINK, PlayAnimeVNActivity.class);
        PlayAnimeVNActivity play = Robolectric.buildActivity(PlayAnimeVNActivity.class, watch).setup().get();
        assertEquals(MEDIA + "chien-binh-1.mp4", waitForUrl(play));
        RecyclerView episodes = play.findViewById(R.id.rvChapter);
        assertEquals(3, episodes.getAdapter().getItemCount());

        // The next-episode control, clicked from episode 1, must bring up chien-binh-2.mp4.
        play.findViewById(R.id.lnNextChap).performClick();
        waitFor(() -> (MEDIA + "chien-binh-2.mp4").equals(player(play).getCurrentUrl()));
    }
}
