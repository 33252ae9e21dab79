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
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = DetailPlayerChain.SITE + "bat/phim/sea-song/";
        InfoAniBatActivity info = DetailPlayerChain.open(InfoAniBatActivity.class, DetailPlayerChain.item(link, "Sea Song", i -> i.setAniBat(true)));
        Intent watch = DetailPlayerChain.detail(info, link, "About the sea", PlayAniBatActivity.class);
        PlayAniBatActivity player = DetailPlayerChain.open(PlayAniBatActivity.class, watch);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        DetailPlayerChain.pickAndNext(player, "sea-song");
    }
}
