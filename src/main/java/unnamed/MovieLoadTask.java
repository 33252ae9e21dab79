/*
 * Scrapes one configured movie list page on a worker thread, shuffles its items, and rebuilds the
 * caller's page links from the page's pagination. Items build up in items, and each one triggers
 * onNewVideosUpdated on the main thread. The caller's list itself is replaced only in
 * onPostExecute, which then reports pageCount through onSliderLoaded. Errors before the items are
 * read give false and the toast; later ones keep the items and give true.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MovieLoadTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    /** This load's items, filled on the worker thread. */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /** The caller's list, changed only on the main thread, once the load ends. */
    private ArrayList<MediaItem> shown;
    private HomeView listener;
    /**
     * Starts at the caller's value and keeps it when the page has no paging links.
     */
    private int pageCount;
    private ArrayList<Episode> pageLinks;
    /**
     * Set after the items are read and shuffled. doInBackground returns it when an exception ends
     * the load.
     */
    private boolean itemsRead;

    public MovieLoadTask(Activity activity, ArrayList<MediaItem> shown, HomeView listener, int pageCount, ArrayList<Episode> pageLinks) {
        this.activity = activity;
        this.shown = shown;
        this.listener = listener;
        this.pageCount = pageCount;
        this.pageLinks = pageLinks;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        this.listener.showLoading();
    }

    /**
     * Returns false when offline or when the list page cannot be fetched or read. A failure after
     * the items were read, such as in the pagination, keeps them and returns true.
     */
    protected Boolean doInBackground(String... params) {
        this.items.clear();
        try {
            if (!AppUtils.isNetworkAvailable(this.activity)) {
                return Boolean.valueOf(false);
            }
            // A blank list URL makes loadMovies return at once, so the result is true and the
            // caller's list is emptied.
            loadMovies();
        } catch (Exception ex) {
            Log.e("DATOTA", "ERROR: " + ex.toString());
            ex.printStackTrace();
            return Boolean.valueOf(itemsRead);
        }
        return Boolean.valueOf(true);
    }

    protected void onProgressUpdate(Void... voids) {
        super.onProgressUpdate(voids);
        this.listener.onNewVideosUpdated();
    }

    protected void onPostExecute(Boolean value) {
        super.onPostExecute(value);
        this.shown.clear();
        this.shown.addAll(this.items);
        if (!value.booleanValue()) {
            Toast.makeText(this.activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        this.listener.onSliderLoaded(this.pageCount);
    }

    private void loadMovies() {
        // Cleared before the fetch, so any failure leaves the caller's pageLinks empty.
        this.pageLinks.clear();
        try {
            int i;
            String url = RemoteConfigKt.getConfigNewAnime4();
            String mainDomain = RemoteConfigKt.getConfigDomain4();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
                if (document != null) {
                    Iterator it = document.select("#main .list_movie ul li").iterator();
                    while (it.hasNext()) {
                        Element element = (Element) it.next();
                        MediaItem item = new MediaItem();
                        Element thumbnail = element.select(".thumb img").first();
                        if (thumbnail != null) {
                            // The image comes from data-original rather than src and is stored as
                            // given.
                            item.setImage(thumbnail.attr("data-original"));
                        }
                        // The entry's last link gives both the item link, prefixed with
                        // mainDomain, and the name, from its text.
                        Element titleLink = element.select("a").last();
                        if (titleLink != null) {
                            item.setLink(mainDomain + titleLink.attr("href"));
                            item.setName(titleLink.text());
                        }
                        Element ep = element.select(".information .episodes").first();
                        if (ep != null) {
                            item.setChapter(ep.text());
                        }
                        Element year = element.select(".information .year").first();
                        if (year != null) {
                            item.setYear(year.text());
                        }
                        // Every item from this page carries the AnimeVN flag.
                        item.setAnimeVN(true);
                        this.items.add(item);
                        publishProgress(new Void[0]);
                    }
                    Collections.shuffle(this.items);
                    this.itemsRead = true;
                    Elements navigations = document.select("#main .list_movie .paging a");
                    if (navigations != null && navigations.size() > 0) {
                        // The fallback page count is the number of paging links. It is kept when
                        // the last page number below is missing or not a number.
                        this.pageCount = navigations.size();
                        // The last page is read only when the final link's text contains "»" and
                        // the link before it has "cuối" in its title attribute. That link's text
                        // is then parsed, so text "12" gives pageCount 12.
                        if (navigations.last() != null && navigations.last().text().toLowerCase().contains("»")) {
                            Element lastNavigation = navigations.get(navigations.size() - 2);
                            if (lastNavigation != null && lastNavigation.attr("title").toLowerCase().contains("cuối")) {
                                String lastPageStr = lastNavigation.text();
                                try {
                                    this.pageCount = Integer.parseInt(lastPageStr);
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Lists the first pages, then a "more" marker and the last page
                        for (i = 0; i < this.pageCount; i += 1) {
                            Episode page = new Episode();
                            page.setName("" + (i + 1));
                            // Page links add a "p" query parameter to the list URL itself.
                            page.setLink(url + "?p=" + (i + 1));
                            this.pageLinks.add(page);
                            // For pageCount 8 this lists pages 1 to 4, then ">>" with link "more"
                            // and page 8, then returns. With 5 or fewer pages every page is
                            // listed.
                            if (i >= 3 && this.pageCount > 5) {
                                Episode moreLink = new Episode();
                                moreLink.setName(">>");
                                moreLink.setLink("more");
                                this.pageLinks.add(moreLink);
                                Episode lastPage = new Episode();
                                lastPage.setName("" + this.pageCount);
                                lastPage.setLink(url + "?p=" + this.pageCount);
                                this.pageLinks.add(lastPage);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e2) {
            // Passes errors on to doInBackground, whose catch returns itemsRead.
            throw new RuntimeException(e2);
        }
    }
}
