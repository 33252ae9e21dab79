/*
 * Checks the "af" site's detail and player screens against a local three-episode catalog for
 * phi-doi. The first test checks the detail texts and the watch link. The second builds the player
 * from the watch intent and checks that tapping an episode changes the playing file. `stop`
 * releases the shared player state and then stops the site after each test.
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

import com.dravato.datota.animetv.watchings.PlayAnimeFilmActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** The AnimeFilm family ("af" site): InfoAnimeFilmActivity and PlayAnimeFilmActivity. */
@RunWith(RobolectricTestRunner.class)
public class AnimeFilmJobsTest {
    /**
     * For this family the link is already an episode page, and the watch intent is expected to
     * carry it back unchanged.
     */
    private static final String LINK = "http://127.0.0.1:18731/af/phi-doi/tap-1.html";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInAndWatches() throws Exception {
        site = startSite(PlayerJobs.catalog("af", "phi-doi", 3));
        InfoAnimeFilmActivity info = PlayerJobs.openDetail(InfoAnimeFilmActivity.class);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        // The description and the year 2018 must both appear somewhere among the texts shown
        // inside lnInfo.
        assertTrue(texts, texts.contains("Mô tả phi-doi") && texts.contains("2018"));
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayAnimeFilmActivity.class);
        assertEquals(LINK, watch.getStringExtra("link"));
    }

    @Test
    public void playerPlaysTheSourceOfThePickedEpisode() throws Exception {
        site = startSite(PlayerJobs.catalog("af", "phi-doi", 3));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoAnimeFilmActivity.class), LINK, PlayAnimeFilmActivity.class);
        PlayAnimeFilmActivity play = Robolectric.buildActivity(PlayAnimeFilmActivity.class, watch).setup().get();
        // Before any tap the player must be on the first episode, phi-doi-1.mp4.
        assertEquals(MEDIA + "phi-doi-1.mp4", waitForUrl(play));
        RecyclerView episodes = play.findViewById(R.id.rvChapter);
        assertEquals(3, episodes.getAdapter().getItemCount());
        // Row index 2 is the third episode, so the test waits for phi-doi-3.mp4.
        PlayerJobs.tap(episodes, 2);
        waitFor(() -> (MEDIA + "phi-doi-3.mp4").equals(player(play).getCurrentUrl()));
    }
}
