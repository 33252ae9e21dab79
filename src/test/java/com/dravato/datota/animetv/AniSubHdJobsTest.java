package com.dravato.datota.animetv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dravato.datota.animetv.info_movie.InfoAniSubHdActivity;
import com.dravato.datota.animetv.watchings.PlayAniSubHdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** AniSubHd: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AniSubHdJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sea-song','family':'sh','name':'Sea Song','genre':'Drama',"
                + "'description':'About the sea','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        Chain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = Chain.SITE + "sh/phim/sea-song-1000/";
        InfoAniSubHdActivity info = Chain.open(InfoAniSubHdActivity.class, Chain.item(link, "Sea Song", i -> i.setAniSubHd(true)));
        Intent watch = Chain.detail(info, link, "About the sea", PlayAniSubHdActivity.class);
        Chain.play(Chain.open(PlayAniSubHdActivity.class, watch), Chain.SITE + "media/sea-song-1.mp4");
    }
}
