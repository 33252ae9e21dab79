package com.dravato.datota.animetv;

import android.content.Intent;

import com.dravato.datota.animetv.info_movie.InfoAniBatActivity;
import com.dravato.datota.animetv.watchings.PlayAniBatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** AniBat: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AniBatJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'bat','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        Chain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = Chain.SITE + "bat/phim/sea-song/";
        InfoAniBatActivity info = Chain.open(InfoAniBatActivity.class, Chain.item(link, "Sea Song", i -> i.setAniBat(true)));
        Intent watch = Chain.detail(info, link, "About the sea", PlayAniBatActivity.class);
        PlayAniBatActivity player = Chain.open(PlayAniBatActivity.class, watch);
        Chain.play(player, Chain.SITE + "media/sea-song-1.mp4");
        Chain.pickAndNext(player, "sea-song");
    }
}
