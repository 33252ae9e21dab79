/*
 * Robolectric tests of AnimeDatabase on the test application. They check that favourites keyed by
 * link keep their type flags, that history is read newest first in pages of thirty, and that a
 * show's resume entry is rewritten in place. Each test opens its own AnimeDatabase instance.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimeDatabaseTest {

    /**
     * Builds a minimal item: the link is the key, the name is derived from it, and the date string
     * sets the history order.
     */
    private static MediaItem item(String link, String date) {
        MediaItem item = new MediaItem();
        item.setLink(link);
        item.setName("Name " + link);
        item.setDateCreate(date);
        return item;
    }

    @Test
    public void favouriteKeepsItsFlagAndIsRemovedByLink() {
        AnimeDatabase db = new AnimeDatabase(RuntimeEnvironment.getApplication());
        MediaItem item = item("http://127.0.0.1/a", "1");
        // Only the AnimeZ flag is set; the reads below show it survives storage and that TopChart
        // stays false.
        item.setAnimeZ(true);
        db.addFavorite(item);

        assertTrue(db.isFavorite("http://127.0.0.1/a"));
        ArrayList<MediaItem> favourites = db.getFavorites();
        assertEquals(1, favourites.size());
        assertTrue(favourites.get(0).isAnimeZ());
        assertFalse(favourites.get(0).isTopChart());

        db.removeFavorite("http://127.0.0.1/a");
        assertFalse(db.isFavorite("http://127.0.0.1/a"));
    }

    @Test
    public void historyIsNewestFirstPagedByThirty() {
        AnimeDatabase db = new AnimeDatabase(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 35; i++) {
            // Dates run from "1000" to "1034"; all have four digits, so text order and numeric
            // order agree.
            db.addHistory(item("link" + i, String.valueOf(1000 + i)));
        }
        // The offset starts a page of at most 30: offset 0 gives 30 rows headed by link34 (date
        // 1034), offset 30 gives the remaining 5, and offset 35 gives an empty list, not null.
        ArrayList<MediaItem> first = db.getHistory(0);
        assertEquals(30, first.size());
        assertEquals("link34", first.get(0).getLink());
        assertEquals(5, db.getHistory(30).size());
        assertTrue(db.getHistory(35).isEmpty());

        db.clearHistory();
        assertFalse(db.isInHistory("link1"));
    }

    @Test
    public void episodeResumeEntryIsUpdatedInPlace() {
        AnimeDatabase db = new AnimeDatabase(RuntimeEnvironment.getApplication());
        Episode episode = new Episode();
        episode.setName("Tập 1");
        episode.setLink("ep1");
        episode.setPlaylist(1);
        episode.setPosition(3);
        // The entry is stored under "show" at 1500 ms. The update then rewrites its time to 9000
        // and takes the renamed episode, while position 3 carries over.
        db.addEpisodeHistory("show", episode, 1500L);
        episode.setName("Tập 2");
        db.updateEpisodeHistory("show", 9000L, episode);

        Episode saved = db.getEpisodeHistory("show");
        assertEquals("Tập 2", saved.getName());
        assertEquals(9000L, saved.getTimeCurrent());
        assertEquals(3, saved.getPosition());
        // An unknown key yields an Episode object rather than null.
        assertEquals("", db.getEpisodeHistory("other").getName());
    }
}
