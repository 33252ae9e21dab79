/*
 * Checks the "az" site, whose titles come in seasons, using a hand-written catalog in place of
 * PlayerJobs.catalog. The detail screen first lists the first season's episodes. Picking another
 * season in the season picker swaps that list, and tapping an episode starts the player with a
 * MediaItem extra. The player test checks the season list shown beside the video and plays another
 * episode from it. `openDetail` is shared by both tests and waits for the first season to load
 * before returning.
 */
package com.dravato.datota.animetv.info_movie;

import static com.dravato.datota.animetv.SiteTestSupport.startSite;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static com.dravato.datota.animetv.watchings.PlayerJobs.MEDIA;
import static com.dravato.datota.animetv.watchings.PlayerJobs.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dravato.datota.animetv.watchings.PlayAnimeZActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;
import unnamed.MediaItem;

/** The AnimeZ family ("az" site): InfoAnimeZActivity with its season picker, and PlayAnimeZActivity. */
@RunWith(RobolectricTestRunner.class)
public class AnimeZJobsTest {
    private static final String LINK = "http://127.0.0.1:18731/az/show/nong-trai";
    /**
     * A single-quoted JSON catalog with one title, nong-trai. "Mùa 1" holds episodes 1–2 and "Mùa
     * 2" holds 3–5, so the video list shows 2 rows at first and 3 after the second season is
     * picked.
     */
    private static final String CATALOG = "{'pageSize':10,'titles':[{'id':'nong-trai','family':'az','name':'Nông Trại','seasons':["
            + "{'name':'Mùa 1','episodes':[{'name':'1'},{'name':'2'}]},{'name':'Mùa 2','episodes':[{'name':'3'},{'name':'4'},{'name':'5'}]}]}]}";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    /**
     * Opens the detail screen from the list intent, then waits until rvVideo has an adapter with
     * the first season's 2 rows. The list fills in later, so taps made earlier would find nothing.
     */
    private static InfoAnimeZActivity openDetail() {
        InfoAnimeZActivity info = Robolectric.buildActivity(InfoAnimeZActivity.class, PlayerJobs.openFromList(InfoAnimeZActivity.class))
                .setup().get();
        RecyclerView videos = info.findViewById(R.id.rvVideo);
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 2);
        return info;
    }

    @Test
    public void detailLoadsTheFirstSeasonPicksAnotherAndPlaysItsEpisodes() throws Exception {
        site = startSite(CATALOG);
        InfoAnimeZActivity info = openDetail();
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayAnimeZActivity.class);
        // This family passes a MediaItem under "video" instead of a "link" string; the first
        // episode's link ends in /1.
        assertEquals("http://127.0.0.1:18731/az/video/nong-trai/1", ((MediaItem) watch.getSerializableExtra("video")).getLink());

        info.findViewById(R.id.lnSeason).performClick();
        // Position 1 of the season picker is the second season, whose name must then show in
        // tvSeason.
        PlayerJobs.tap(info.findViewById(R.id.rvSeason), 1);
        assertEquals("Mùa 2", ((TextView) info.findViewById(R.id.tvSeason)).getText().toString());
        RecyclerView videos = info.findViewById(R.id.rvVideo);
        waitFor(() -> videos.getAdapter().getItemCount() == 3);
        // Row 2 of the second season is episode 5. The detail screen starts the player itself, so
        // the intent is read back from the shadow.
        PlayerJobs.tap(videos, 2);
        Intent play = shadowOf(info).getNextStartedActivity();
        assertEquals(PlayAnimeZActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18731/az/video/nong-trai/5", ((MediaItem) play.getSerializableExtra("video")).getLink());
    }

    @Test
    public void playerPlaysTheEpisodeAndItsSeasonList() throws Exception {
        site = startSite(CATALOG);
        Intent watch = PlayerJobs.watch(openDetail(), LINK, PlayAnimeZActivity.class);
        PlayAnimeZActivity play = Robolectric.buildActivity(PlayAnimeZActivity.class, watch).setup().get();
        assertEquals(MEDIA + "nong-trai-1.mp4", waitForUrl(play));
        // rvVideoRelatedAll lists the episodes of the playing season, which is 2 rows for the
        // first season.
        RecyclerView season = play.findViewById(R.id.rvVideoRelatedAll);
        waitFor(() -> season.getAdapter() != null && season.getAdapter().getItemCount() == 2);
        // tvMore is clicked before the tap; position 1 must then play nong-trai-2.mp4.
        play.findViewById(R.id.tvMore).performClick();
        PlayerJobs.tap(season, 1);
        waitFor(() -> (MEDIA + "nong-trai-2.mp4").equals(PlayerJobs.player(play).getCurrentUrl()));
    }
}
