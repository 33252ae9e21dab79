package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeXActivity;
import com.dravato.datota.animetv.watchings.PlayAnimeXActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;
import unnamed.AnimeDatabase;
import unnamed.MediaItem;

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
        Chain.reset();
        site.stop();
    }

    @Test
    public void detailFillsFavouritesCommentsAndWatchPlaysTheFirstEpisode() {
        String link = Chain.SITE + "ax/phim/sky-x.html";
        MediaItem item = Chain.item(link, "Sky X", i -> i.setAnimeX(true));
        InfoAnimeXActivity info = Chain.open(InfoAnimeXActivity.class, item);
        TextView content = info.findViewById(R.id.tvContent);
        waitFor(() -> content.getText().toString().equals("About the sky"));
        assertEquals(" Action", ((TextView) info.findViewById(R.id.tvCategory)).getText().toString());

        AnimeDatabase db = new AnimeDatabase(info);
        info.findViewById(R.id.lnFavorite).performClick();
        assertTrue(db.isFavorite(link));
        info.findViewById(R.id.lnFavorite).performClick();
        assertFalse(db.isFavorite(link));
        Intent comments = Chain.click(info, info.findViewById(R.id.tvComment), FbCommentsActivity.class);
        assertEquals(link, comments.getStringExtra("url"));

        Intent watch = Chain.click(info, info.findViewById(R.id.lnWatching), PlayAnimeXActivity.class);
        assertTrue(db.isInHistory(link));
        assertEquals(link, watch.getStringExtra("link"));
        Chain.play(Chain.open(PlayAnimeXActivity.class, watch), Chain.SITE + "media/sky-x-1.mp4");
    }
}
