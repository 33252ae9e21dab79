/*
 * Builds a home list on a worker thread by scraping several configured sites and reading one JSON
 * feed, then hands the list to the caller's list and view. doInBackground runs loadHome, which
 * reads a category page first, then the main page, then the extra sources. Each source adds to
 * items and publishes every item as it is made. On the main thread, onProgressUpdate shows the
 * items one by one, and onPostExecute swaps in the shuffled full list and reports the page count.
 * The caller's pageLinks list is rebuilt from the main page's pagination links.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The progress values are the items themselves, so each publishProgress call carries one item to
 * the main thread. The Boolean result only decides whether the no-connection toast shows.
 */
public class HomeLoadTask extends AsyncTask<String, MediaItem, Boolean> {
    private Activity activity;
    /** This load's items, filled on the worker thread. */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /** The caller's list, changed only on the main thread, where each item is added as it comes. */
    private ArrayList<MediaItem> shown;
    private HomeView listener;
    /**
     * Starts at the caller's value and keeps it when the main page has no pagination links.
     * Otherwise it becomes the link count or the parsed last page, and onPostExecute passes it to
     * the view.
     */
    private int pageCount;
    /**
     * The caller's list. It is filled on the worker thread with numbered page entries and, for
     * long lists, a ">>" entry whose link is the word "more".
     */
    private ArrayList<Episode> pageLinks;
    /**
     * Set only once the main page, the extra sources and the shuffle are done, so a later
     * exception still counts as a success.
     */
    private boolean itemsRead;
    /**
     * Makes the caller's list clear only once, on the first published item. A task that publishes
     * nothing leaves that list as it was until onPostExecute.
     */
    private boolean cleared;

    public HomeLoadTask(Activity activity, ArrayList<MediaItem> items, HomeView listener, int pageCount, ArrayList<Episode> pageLinks) {
        this.activity = activity;
        this.shown = items;
        this.listener = listener;
        this.pageCount = pageCount;
        this.pageLinks = pageLinks;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        this.listener.showLoading();
    }

    /**
     * Offline returns false, and so does a main page that cannot be fetched or read. The other
     * sources swallow their own errors, and a failure after the main items were read, such as in
     * the pagination, keeps them and returns true.
     */
    protected Boolean doInBackground(String... params) {
        // Items gathered before a failure stay here, and onPostExecute shows them even on a false
        // result. For example, category items read before a failing main page fetch still reach
        // the screen.
        this.items.clear();
        try {
            if (!AppUtils.isNetworkAvailable(this.activity)) {
                return Boolean.valueOf(false);
            }
            // loadHome wraps every error in a RuntimeException, which the catch below turns into
            // the itemsRead value. A blank main page URL returns normally, so the result is true
            // and only the category items are kept, unshuffled.
            loadHome();
        } catch (Exception ex) {
            Log.e("DATOTA", "ERROR: " + ex.toString());
            ex.printStackTrace();
            return Boolean.valueOf(itemsRead);
        }
        return Boolean.valueOf(true);
    }

    protected void onProgressUpdate(MediaItem... values) {
        super.onProgressUpdate(values);
        // The first item empties the caller's list, once a load queued before this one is done.
        if (!this.cleared) {
            this.shown.clear();
            this.cleared = true;
        }
        // values[0] is the single item sent by a loader's publishProgress call, and the view is
        // told once per item.
        this.shown.add(values[0]);
        this.listener.onNewVideosUpdated();
    }

    protected void onPostExecute(Boolean value) {
        super.onPostExecute(value);
        // The shuffled list replaces the one built up item by item.
        this.shown.clear();
        this.shown.addAll(this.items);
        if (!value.booleanValue()) {
            // Shown on a false result even when some items were gathered and added above.
            Toast.makeText(this.activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Called on every outcome. pageCount still holds the constructor's value when no
        // pagination was read.
        this.listener.onSliderLoaded(this.pageCount);
    }

    private void loadHome() {
        // Cleared before any fetch, so a failing main page leaves pageLinks empty instead of
        // holding the previous pages.
        this.pageLinks.clear();
        try {
            // Runs before the main page is fetched and swallows its own errors, so its items are
            // in place even when the main page fails.
            loadCategory();
            int i;
            String url = RemoteConfigKt.getConfigNewAnime3();
            String mainDomain = RemoteConfigKt.getConfigDomain3();
            if (url != null && !url.isEmpty()) {
                // This fetch has no catch of its own. An exception while getting or parsing the
                // page reaches the outer catch, and the load ends with itemsRead still false.
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
                if (document != null) {
                    Iterator it = document.select("#main .article-col").iterator();
                    while (it.hasNext()) {
                        Element element = (Element) it.next();
                        MediaItem item = new MediaItem();
                        Element thumbnail = element.select(".featured-image a").first();
                        if (thumbnail != null) {
                            item.setLink(thumbnail.attr("href"));
                            item.setName(thumbnail.attr("title"));
                            Element img = thumbnail.getElementsByTag("img").first();
                            if (img != null) {
                                // The src is always prefixed with mainDomain. loadCategory, by
                                // contrast, prefixes only paths that do not start with "http".
                                item.setImage(mainDomain + img.attr("src"));
                            }
                        }
                        Element ep = element.select(".featured-image span.icon-chapter").first();
                        if (ep != null) {
                            item.setChapter(ep.text());
                        }
                        // Each source sets its own flag on its items, except loadFeatured, which
                        // sets none.
                        item.setAnimeBT(true);
                        this.items.add(item);
                        publishProgress(item);
                    }
                    // The extra sources run only after the main page was parsed, each behind its
                    // own remote flag except loadAnimeUpdates. Their errors are swallowed, so they
                    // never change the result.
                    if (RemoteConfigKt.isS1Enable()) {
                        loadFeatured();
                    }
                    if (RemoteConfigKt.isS3Enable()) {
                        loadFromJson();
                    }
                    loadAnimeUpdates();
                    // Mixes all sources in one shuffle, after every item was already published in
                    // arrival order.
                    Collections.shuffle(this.items);
                    this.itemsRead = true;
                    Elements navigations = document.select("#navigation a.page-numbers");
                    if (navigations != null && navigations.size() > 0) {
                        // The link count is the fallback page count (five links give 5) when the
                        // last page number below is missing or cannot be parsed.
                        this.pageCount = navigations.size();
                        // The last page number is read only when the final link's text contains
                        // "sau" and the one before it contains "cuối". With a single link, size()
                        // - 2 is -1 and get throws; the outer catch turns that into a true result
                        // and leaves pageLinks empty.
                        if (navigations.last() != null && navigations.last().text().toLowerCase().contains("sau")) {
                            Element lastNavigation = navigations.get(navigations.size() - 2);
                            if (lastNavigation != null && lastNavigation.text().toLowerCase().contains("cuối")) {
                                // Takes the href text after its last "-" and removes ".html", so a
                                // link ending in "trang-42.html" gives "42". With no "-" the whole
                                // href is kept, parsing fails, and the link count stays.
                                String lastPageStr = lastNavigation.attr("href").substring(lastNavigation.attr("href").lastIndexOf("-") + 1).replaceAll(".html", "");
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
                            // Page links are built from mainDomain and a fixed list path, not from
                            // the fetched hrefs.
                            page.setLink(mainDomain + "/danh-sach/phim-xem-nhieu/trang-" + (i + 1) + ".html");
                            this.pageLinks.add(page);
                            // For pageCount 10 this adds pages 1 to 4; at i = 3 it also adds ">>"
                            // and page 10 and returns, six entries in all. With 5 or fewer pages
                            // every page is listed, since the cutoff needs pageCount > 5.
                            if (i >= 3 && this.pageCount > 5) {
                                Episode moreLink = new Episode();
                                moreLink.setName(">>");
                                moreLink.setLink("more");
                                this.pageLinks.add(moreLink);
                                Episode lastPage = new Episode();
                                lastPage.setName("" + this.pageCount);
                                lastPage.setLink(mainDomain + "/danh-sach/phim-xem-nhieu/trang-" + this.pageCount + ".html");
                                this.pageLinks.add(lastPage);
                                // Ends loadHome, since nothing follows the pagination.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e2) {
            // Passes any error on to doInBackground's catch, including errors from the pagination
            // after the items were read.
            throw new RuntimeException(e2);
        }
    }

    /**
     * Scrapes the configured new-movie page when S1 is on. It takes the last link and the last
     * image of each entry, keeps the image src as given, and adds no source flag. Entries without
     * a link are skipped. Any error ends this source silently and keeps the items already added.
     */
    private void loadFeatured() {
        try {
            String url = RemoteConfigKt.getNewMovie();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
                if (document != null) {
                    Elements elements = document.select("#ah-container .ah-col-film");
                    if (elements != null && elements.size() > 0) {
                        Iterator it = elements.iterator();
                        while (it.hasNext()) {
                            Element element = (Element) it.next();
                            MediaItem item = new MediaItem();
                            Element thumbnail = element.getElementsByTag("a").last();
                            if (thumbnail != null) {
                                item.setLink(thumbnail.attr("href"));
                                Element img = thumbnail.getElementsByTag("img").last();
                                if (img != null) {
                                    item.setImage(img.attr("src"));
                                }
                                Element ep = element.select(".number-ep-film").first();
                                if (ep != null) {
                                    item.setChapter(ep.text());
                                }
                                Element name = element.select(".name-film").first();
                                if (name != null) {
                                    item.setName(name.text());
                                }
                                this.items.add(item);
                                publishProgress(item);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches "/anime-update" under the configured domain. The name and episode are read inside
     * the entry's first link. An entry without a link is still added, with only the Movie4u flag
     * set. Errors are swallowed.
     */
    private void loadAnimeUpdates() {
        try {
            String domain = RemoteConfigKt.getConfigDomain13();
            if (domain != null && !domain.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(domain + "/anime-update", null));
                if (document != null) {
                    Iterator it = document.select("#contenedor .contenido .box .box_item .peliculas .items .item").iterator();
                    while (it.hasNext()) {
                        Element element = (Element) it.next();
                        MediaItem item = new MediaItem();
                        Element thumbnail = element.select("a").first();
                        if (thumbnail != null) {
                            item.setLink(thumbnail.attr("href"));
                            Element img = thumbnail.getElementsByTag("img").first();
                            if (img != null) {
                                item.setImage(img.attr("src"));
                            }
                            Element name = thumbnail.select(".fixyear").first();
                            if (name != null) {
                                item.setName(name.text());
                            }
                            Element ep = thumbnail.select("span.imdb").first();
                            if (ep != null) {
                                item.setChapter(ep.text());
                            }
                        }
                        item.setMovie4u(true);
                        this.items.add(item);
                        publishProgress(item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a JSON array of objects, each needing every listed key. getString throws on a missing
     * key, which ends this source and keeps the earlier items. A null response or an empty array
     * falls back to loadFilmList. A blank URL does nothing, and a JSON parse error skips the
     * fallback.
     */
    private void loadFromJson() {
        try {
            String url = RemoteConfigKt.getConfigNewAnime2();
            if (url != null && !url.isEmpty()) {
                String response = HttpHelper.getInstance().getResponse(url, null);
                if (response != null) {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            MediaItem item = new MediaItem();
                            item.setName(jsonObject.getString("tenphim"));
                            item.setChapter(jsonObject.getString("tap"));
                            item.setImage(jsonObject.getString("hinhanh"));
                            item.setLink(jsonObject.getString("linkthongtinphim"));
                            item.setYear(jsonObject.getString("nam"));
                            item.setDescription(jsonObject.getString("mota"));
                            item.setTopAnime(true);
                            this.items.add(item);
                            publishProgress(item);
                        }
                        return;
                    }
                    loadFilmList();
                    return;
                }
                loadFilmList();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fallback for loadFromJson. It scrapes a film list page, uses the tooltip title as both title
     * and name, and flags each entry TopAnime like the JSON items. Entries without a link are
     * still added.
     */
    private void loadFilmList() {
        try {
            String url = RemoteConfigKt.getMostPopular();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
                if (document != null) {
                    Iterator it = document.select("div.film-list div.film_item").iterator();
                    while (it.hasNext()) {
                        Element element = (Element) it.next();
                        MediaItem item = new MediaItem();
                        Element link = element.select("a").first();
                        if (link != null) {
                            item.setLink(link.attr("href"));
                            Element img = link.getElementsByTag("img").first();
                            if (img != null) {
                                item.setImage(img.attr("src"));
                            }
                        }
                        Element ep = element.select("div.mode span.time").first();
                        if (ep != null) {
                            item.setChapter(ep.text());
                        }
                        Element view = element.select("div.mode span.viewed").first();
                        if (view != null) {
                            item.setView(view.text());
                        }
                        Element year = element.select("div.mode span.year").first();
                        if (year != null) {
                            item.setYear(year.text());
                        }
                        Element title = element.select("div.noidung h3.tooltip_title").first();
                        if (title != null) {
                            item.setTitle(title.text());
                            item.setName(title.text());
                        }
                        Element description = element.select("div.noidung div.tooltip_content").first();
                        if (description != null) {
                            item.setDescription(description.text());
                        }
                        item.setTopAnime(true);
                        this.items.add(item);
                        publishProgress(item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The domain is joined straight to "the-loai/anime/" with no separator. Its last character is
     * also cut off before a relative image path is appended.
     */
    private void loadCategory() {
        try {
            String domain = RemoteConfigKt.getConfigAnime18();
            if (domain != null && !domain.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(domain + "the-loai/anime/", null));
                if (document != null) {
                    Elements elements = document.select(".block-body .list-film .item");
                    if (elements != null && elements.size() > 0) {
                        Iterator it = elements.iterator();
                        while (it.hasNext()) {
                            Element element = (Element) it.next();
                            MediaItem item = new MediaItem();
                            Element thumbnail = element.select(".poster").first();
                            if (thumbnail != null) {
                                item.setLink(thumbnail.attr("href"));
                                Element img = thumbnail.getElementsByTag("img").first();
                                if (img != null) {
                                    String imgSrc = img.attr("src");
                                    if (!imgSrc.startsWith("http")) {
                                        // Drops the domain's last character, so a trailing "/"
                                        // there and a src such as "/img/a.jpg" join without a
                                        // doubled slash.
                                        imgSrc = domain.substring(0, domain.length() - 1) + imgSrc;
                                    }
                                    item.setImage(imgSrc);
                                }
                            }
                            Element ep = element.select(".status").first();
                            if (ep != null) {
                                // Removes every "-VietSub" from the status text before storing it
                                // as the chapter.
                                item.setChapter(ep.text().replace("-VietSub", ""));
                            }
                            Element name = element.select(".name").first();
                            if (name != null) {
                                item.setName(name.text());
                            }
                            item.setAniSubHd(true);
                            this.items.add(item);
                            publishProgress(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
