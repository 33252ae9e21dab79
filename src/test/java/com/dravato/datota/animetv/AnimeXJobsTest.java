package com.dravato.datota.animetv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.dravato.datota.animetv.info_movie.InfoAnimeXActivity;
import com.dravato.datota.animetv.watchings.PlayAnimeXActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** AnimeX: detail screen → player on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AnimeXJobsTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[{'id':'sky-x','family':'ax','name':'Sky X','genre':'Action',"
                + "'description':'About the sky','episodes':[{},{},{}]}]}");
    }

    @After
    public void stop() {
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = DetailPlayerChain.SITE + "ax/phim/sky-x.html";
        InfoAnimeXActivity info = DetailPlayerChain.open(InfoAnimeXActivity.class, DetailPlayerChain.item(link, "Sky X", i -> i.setAnimeX(true)));
        Intent watch = DetailPlayerChain.detail(info, link, "About the sky", PlayAnimeXActivity.class);
        assertEquals(" Action", ((TextView) info.findViewById(R.id.tvCategory)).getText().toString());
        assertEquals(link, watch.getStringExtra("link"));
        PlayAnimeXActivity player = DetailPlayerChain.open(PlayAnimeXActivity.class, watch);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sky-x-1.mp4");
        DetailPlayerChain.pickAndNext(player, "sky-x");
    }
}
