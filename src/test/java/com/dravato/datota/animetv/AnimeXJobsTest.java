/*
 * Drives the AnimeX detail screen and its player under Robolectric, against a local site that
 * serves one title with a genre, a description and three episodes. start brings the server up
 * before each test. stop releases the video players and then shuts the server down. The test opens
 * the detail screen with an item flagged AnimeX and follows the watch intent into the player. It
 * plays episodes one to three, then switches servers twice through the server dialog.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravato.datota.animetv.info_movie.InfoAnimeXActivity;
import com.dravato.datota.animetv.watchings.PlayAnimeXActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SiteServer;

/** AnimeX: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AnimeXJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        // The catalog is single-quoted JSON. Its three empty episode objects are what make the
        // player list exactly three episodes.
        site = SiteTestSupport.startSite("{'titles':[{'id':'sky-x','family':'ax','name':'Sky X','genre':'Action',"
                + "'description':'About the sky','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        // releaseAllVideos is static, so without it a player started in this test would still be
        // held when the next test begins.
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void detailFillsWatchPlaysTheFirstEpisodeAndServersSwitch() {
        String link = DetailPlayerChain.SITE + "ax/phim/sky-x.html";
        InfoAnimeXActivity info = DetailPlayerChain.open(InfoAnimeXActivity.class, DetailPlayerChain.item(link, "Sky X", i -> i.setAnimeX(true)));
        Intent watch = DetailPlayerChain.detail(info, link, "About the sky", PlayAnimeXActivity.class);
        // The expected text keeps a leading space before the genre, so the screen must prefix the
        // genre with one.
        assertEquals(" Action", ((TextView) info.findViewById(R.id.tvCategory)).getText().toString());
        // Watch passes the detail page link on to the player unchanged, under the extra "link".
        assertEquals(link, watch.getStringExtra("link"));
        PlayAnimeXActivity player = DetailPlayerChain.open(PlayAnimeXActivity.class, watch);
        RecyclerView episodes = player.findViewById(R.id.rvChapter);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sky-x-1.mp4");
        DetailPlayerChain.pickAndNext(player, "sky-x");

        // the server dialog lists the site's servers; each switch, the second too, lists the episodes once
        for (int server : new int[]{1, 0}) {
            // Servers are picked 1 and then 0, so the second pass returns to the first server in
            // the list.
            player.findViewById(R.id.lnServer).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ListView servers = dialog.getListView();
            assertEquals("VIP", servers.getItemAtPosition(0));
            assertEquals("Dự phòng", servers.getItemAtPosition(1));
            // Passing the index as both position and id picks that server as a tap on the row
            // would.
            servers.performItemClick(servers, server, server);
            // The episode list refills asynchronously. The wait stops as soon as the list is
            // non-empty, and the next checks demand exactly 3, so a list appended to rather than
            // replaced fails here.
            waitFor(() -> episodes.getAdapter().getItemCount() > 0);
            // The server label must show the text of the row just picked, for example the second
            // row's text after picking 1.
            assertEquals(servers.getItemAtPosition(server), ((TextView) player.findViewById(R.id.tvServer)).getText());
            assertEquals(3, episodes.getAdapter().getItemCount());
        }
    }
}
