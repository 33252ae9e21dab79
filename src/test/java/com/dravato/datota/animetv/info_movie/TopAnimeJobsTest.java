/*
 * Checks the "ta" site's detail and player screens against a local three-episode catalog for
 * tho-san. The detail test checks the texts, the watch link, and that tapping a related part
 * reloads the screen in place without starting another activity. The player test plays the first
 * episode, then switches server through the server dialog. After the episode list reloads it plays
 * the third episode, and finally sends a bug report through a mail chooser. `stop` releases the
 * shared player state and then stops the site after each test.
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

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dravato.datota.animetv.SiteTestSupport;
import com.dravato.datota.animetv.watchings.PlayTopAnimeActivity;
import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SiteServer;

/** The TopAnime family ("ta" site): InfoTopAnimeActivity and PlayTopAnimeActivity. */
@RunWith(RobolectricTestRunner.class)
public class TopAnimeJobsTest {
    /**
     * The detail page URL for tho-san; watching it must give the /xem/tho-san.html link.
     */
    private static final String LINK = "http://127.0.0.1:18731/ta/phim/tho-san.html";
    private SiteServer site;

    @After
    public void stop() {
        PlayerJobs.release();
        site.stop();
    }

    @Test
    public void detailFillsInWatchesAndReloadsARelatedPartInPlace() throws Exception {
        site = startSite(PlayerJobs.catalog("ta", "tho-san", 3));
        InfoTopAnimeActivity info = PlayerJobs.openDetail(InfoTopAnimeActivity.class);
        String texts = shownTexts(info.findViewById(R.id.lnInfo));
        assertTrue(texts, texts.contains("Mô tả tho-san") && texts.contains("2018"));
        Intent watch = PlayerJobs.favouriteCommentAndWatch(info, LINK, PlayTopAnimeActivity.class);
        assertEquals("http://127.0.0.1:18731/ta/xem/tho-san.html", watch.getStringExtra("link"));

        // Tapping related row 0 must reload this screen in place. No activity may start, and
        // watching afterwards must give the same link as before.
        PlayerJobs.tap(info.findViewById(R.id.rvRelated), 0);
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals(watch.getStringExtra("link"), PlayerJobs.watch(info, LINK, PlayTopAnimeActivity.class).getStringExtra("link"));
    }

    @Test
    public void playerPlaysTheSourceSwitchesServerAndReportsABrokenLink() throws Exception {
        site = startSite(PlayerJobs.catalog("ta", "tho-san", 3));
        Intent watch = PlayerJobs.watch(PlayerJobs.openDetail(InfoTopAnimeActivity.class), LINK, PlayTopAnimeActivity.class);
        PlayTopAnimeActivity play = Robolectric.buildActivity(PlayTopAnimeActivity.class, watch).setup().get();
        // Before any pick, the player must be on the first episode's file.
        assertEquals(MEDIA + "tho-san-1.mp4", waitForUrl(play));
        RecyclerView episodes = play.findViewById(R.id.rvChapter);
        assertEquals(3, episodes.getAdapter().getItemCount());

        // The server dialog must offer 2 entries. Picking entry 1 must set tvServer to "Dự phòng"
        // and reload the episodes, so the tap waits for the list to show 3 rows again.
        play.findViewById(R.id.lnServer).performClick();
        AlertDialog servers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, servers.getListView().getCount());
        shadowOf(servers.getListView()).performItemClick(1);
        assertEquals("Dự phòng", ((TextView) play.findViewById(R.id.tvServer)).getText().toString());
        waitFor(() -> episodes.getAdapter().getItemCount() == 3);
        // Row 2 on the new server must still play the third episode, tho-san-3.mp4.
        PlayerJobs.tap(episodes, 2);
        waitFor(() -> (MEDIA + "tho-san-3.mp4").equals(player(play).getCurrentUrl()));

        // A mail app is registered first so that lnBug can start a chooser. The chooser must wrap
        // an ACTION_SEND whose text names "Phim tho-san".
        SiteTestSupport.mailAppInstalled();
        play.findViewById(R.id.lnBug).performClick();
        Intent chooser = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Phim tho-san"));
    }
}
