/*
 * Tests the AniBil detail screen and its player against the local test site. One title with three
 * episodes is listed under family bil. The detail screen must show its description and genre, and
 * its watch intent must open PlayAniBilActivity, which plays the first episode before an episode
 * pick and a next step are tried.
 */
package com.dravato.datota.animetv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.dravato.datota.animetv.info_movie.InfoAniBilActivity;
import com.dravato.datota.animetv.watchings.PlayAniBilActivity;
import com.otakuteam.animevietsub.R;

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
        DetailPlayerChain.reset();
        site.stop();
    }

    @Test
    public void detailFillsAndWatchPlaysTheFirstEpisode() {
        String link = DetailPlayerChain.SITE + "bil/phim/sea-song/";
        InfoAniBilActivity info = DetailPlayerChain.open(InfoAniBilActivity.class, DetailPlayerChain.item(link, "Sea Song", i -> i.setAniBil(true)));
        // The category field must hold only the genre, compared after trimming.
        Intent watch = DetailPlayerChain.detail(info, link, "About the sea", PlayAniBilActivity.class);
        // the category shows the genre, not the duration listed after it
        assertEquals("Drama", ((TextView) info.findViewById(R.id.tvCategory)).getText().toString().trim());
        PlayAniBilActivity player = DetailPlayerChain.open(PlayAniBilActivity.class, watch);
        DetailPlayerChain.play(player, DetailPlayerChain.SITE + "media/sea-song-1.mp4");
        DetailPlayerChain.pickAndNext(player, "sea-song");
    }
}
