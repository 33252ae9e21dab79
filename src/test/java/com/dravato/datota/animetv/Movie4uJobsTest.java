package com.dravato.datota.animetv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dravato.datota.animetv.info_movie.InfoMovie4uActivity;
import com.dravato.datota.animetv.watchings.PlayMovie4uActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** Movie4u: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class Movie4uJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'m4','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]}]}");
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
        Chain.play(Chain.open(PlayMovie4uActivity.class, watch), Chain.SITE + "media/sea-song-1.mp4");
    }
}
