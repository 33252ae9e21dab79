package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dravato.datota.animetv.info_movie.InfoMovie4uActivity;
import com.dravato.datota.animetv.watchings.PlayMovie4uActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;
import unnamed.AnimeDatabase;

/** Movie4u: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class Movie4uJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'m4','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]},{'id':'sky-song','family':'m4','description':'About the sky'}]}");
    }

    @After
    public void stop() {
        Chain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = Chain.SITE + "m4/anime/sea-song/";
        InfoMovie4uActivity info = Chain.open(InfoMovie4uActivity.class, Chain.item(link, "Sea Song", i -> i.setMovie4u(true)));
        Intent watch = Chain.detail(info, link, "About the sea", PlayMovie4uActivity.class);
        PlayMovie4uActivity player = Chain.open(PlayMovie4uActivity.class, watch);
        Chain.play(player, Chain.SITE + "media/sea-song-1.mp4");
        Chain.pickAndNext(player, "sea-song");
    }

    @Test
    public void aRelatedTitleReloadsTheScreenInPlace() {
        String link = Chain.SITE + "m4/anime/sea-song/";
        InfoMovie4uActivity info = Chain.open(InfoMovie4uActivity.class, Chain.item(link, "Sea Song", i -> i.setMovie4u(true)));
        TextView content = info.findViewById(R.id.tvContent);
        RecyclerView related = info.findViewById(R.id.rvRelated);
        waitFor(() -> content.getText().toString().equals("About the sea") && related.getAdapter().getItemCount() == 2);
        Chain.clickRow(related, 1, R.id.lnChapter);
        waitFor(() -> content.getText().toString().equals("About the sky"));
        assertNull(shadowOf(info).getNextStartedActivity());

        Intent watch = Chain.click(info, info.findViewById(R.id.lnWatching), PlayMovie4uActivity.class);
        assertEquals(Chain.SITE + "m4/xem/sky-song/tap-1/", watch.getStringExtra("link"));
        assertTrue(new AnimeDatabase(info).isInHistory(Chain.SITE + "m4/anime/sky-song/"));
    }
}
