package com.dravato.datota.animetv;

import android.content.Intent;

import com.dravato.datota.animetv.info_movie.InfoAniBilActivity;
import com.dravato.datota.animetv.watchings.PlayAniBilActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** AniBil: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AniBilJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'bil','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        Chain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = Chain.SITE + "bil/phim/sea-song/";
        InfoAniBilActivity info = Chain.open(InfoAniBilActivity.class, Chain.item(link, "Sea Song", i -> i.setAniBil(true)));
        Intent watch = Chain.detail(info, link, "About the sea", PlayAniBilActivity.class);
        PlayAniBilActivity player = Chain.open(PlayAniBilActivity.class, watch);
        Chain.play(player, Chain.SITE + "media/sea-song-1.mp4");
        Chain.pickAndNext(player, "sea-song");
    }
}
