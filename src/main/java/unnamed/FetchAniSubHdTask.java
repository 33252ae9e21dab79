/*
 * Fetches one listing page on a background thread, fills the shared items list with MediaItem
 * entries and the shared pages list with Episode entries for page navigation, then hands the page
 * count to the listener. The URL comes from urlMap under the key urlIndex written as a string. Key
 * "0" is read by the block-layout parser and every other key by the ah-container parser. Both
 * parsers set itemsRead once the items are in, and parseList uses that flag to choose the result
 * when a later step throws. A progress callback fires for each item, and the final callback shows
 * a toast on failure.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FetchAniSubHdTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView listener;
    private HashMap<String, String> urlMap;
    private String category;
    /**
     * Filled with page-navigation entries and cleared at the start of each run, like items.
     */
    private ArrayList<Episode> pages;
    /**
     * pageCount starts at the constructor value and is overwritten only when a count is read from
     * the page; it is the value onSliderLoaded receives.
     */
    private int pageCount, urlIndex;
    /**
     * Becomes true only after a parser has added and shuffled all items, and before page
     * navigation is read.
     */
    private boolean itemsRead;

    public FetchAniSubHdTask(Activity activity, ArrayList<MediaItem> items, HomeView listener, int pageCount, HashMap<String, String> urlMap, int urlIndex, String category, ArrayList<Episode> pages) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.pageCount = pageCount;
        this.urlMap = urlMap;
        this.urlIndex = urlIndex;
        this.category = category;
        this.pages = pages;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return parseList(params);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        notifyProgress(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        showResult(success);
    }

    protected Boolean parseList(String... params) {
        // Both lists are emptied on the background thread before any fetch, so a failed or offline
        // run leaves them empty unless items were already read.
        items.clear();
        pages.clear();
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                // If urlMap has no entry for the index, both parsers are skipped and the run still
                // reports success with both lists empty.
                if (urlMap.get(urlIndex + "") != null) {
                    if (urlIndex != 0) {
                        loadAhFilms();
                    } else {
                        loadBlockFilms();
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("DATOTA", "ERROR: " + e.toString());
            e.printStackTrace();
            // A fetch or parse that fails before the items are read reports failure; a page
            // navigation that cannot be read keeps the items and the success.
            return itemsRead;
        }
        return true;
    }

    protected void notifyProgress(Void... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread for each publishProgress call, which happens once per item added,
        // so the listener can redraw while parsing continues.
        listener.onNewVideosUpdated();
    }

    protected void showResult(Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Called on failure too; pageCount is the constructor value unless a parser read a newer
        // one.
        listener.onSliderLoaded(pageCount);
    }

    private void loadAhFilms() {
        try {
            String response = HttpHelper.getInstance().getResponse(urlMap.get(urlIndex + ""), null);
            Document document = Jsoup.parse(response);
            if (document != null) {
                for (Element element : document.select("#ah-container .ah-col-film")) {
                    MediaItem item = new MediaItem();
                    // The last anchor and the last image inside it are used. A block with no
                    // anchor is still added, with only chapter and name set when they are present.
                    Element el = element.getElementsByTag("a").last();
                    if (el != null) {
                        item.setLink(el.attr("href"));
                        Element image = el.getElementsByTag("img").last();
                        if (image != null) {
                            item.setImage(image.attr("src"));
                        }
                    }
                    el = element.select(".number-ep-film").first();
                    if (el != null) {
                        item.setChapter(el.text());
                    }
                    el = element.select(".name-film").first();
                    if (el != null) {
                        item.setName(el.text());
                    }
                    items.add(item);
                    publishProgress();
                }
                // Reorders the shared list in place after every item was already published in page
                // order.
                Collections.shuffle(items);
                itemsRead = true;
                Elements elements = document.select("#ah-container .ah-pagenavi ul li");
                if (elements != null && elements.size() > 0) {
                    // The first link text of the last navigation entry is taken as the page count.
                    // A missing link or non-numeric text throws here, after itemsRead has been
                    // set.
                    String number = elements.last().select("a").first().text();
                    pageCount = Integer.parseInt(number);
                    // First pages, then a "more" marker and the last page
                    for (int i = 0; i < pageCount; i++) {
                        Episode episode = new Episode();
                        int page = i + 1;
                        episode.setName(page + "");
                        // Page links add a page query to the stored URL rather than filling a
                        // template.
                        episode.setLink(urlMap.get(urlIndex + "") + "?page=" + page);
                        pages.add(episode);
                        // Example: pageCount 10 gives pages 1, 2, 3, 4, then ">>" with link
                        // "more", then 10, and the loop stops. A pageCount of 5 or less lists
                        // every page, and 0 lists none.
                        if (i >= 3 && pageCount > 5) {
                            episode = new Episode();
                            episode.setName(">>");
                            episode.setLink("more");
                            pages.add(episode);
                            episode = new Episode();
                            episode.setName(pageCount + "");
                            episode.setLink(urlMap.get(urlIndex + "") + "?page=" + pageCount);
                            pages.add(episode);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Rethrown unchecked so that the catch in parseList decides the result from itemsRead.
            throw new RuntimeException(e);
        }
    }

    private void loadBlockFilms() {
        try {
            String domain = RemoteConfigKt.getAnimeHotDomain();
            // A missing or empty domain returns before anything is fetched and leaves itemsRead
            // false, yet parseList still reports success with both lists empty.
            if (domain == null || domain.isEmpty()) return;
            // The stored URL is a page template; its first page is fetched
            String url = urlMap.get(urlIndex + "").replace("#", "1");
            String response = HttpHelper.getInstance().getResponse(url, null);
            Document document = Jsoup.parse(response);
            if (document != null) {
                Elements filmItems = document.select(".block-body .list-film .item");
                if (filmItems != null && filmItems.size() > 0) {
                    for (Element element : filmItems) {
                        MediaItem item = new MediaItem();
                        Element el = element.select(".poster").first();
                        if (el != null) {
                            item.setLink(el.attr("href"));
                            Element image = el.getElementsByTag("img").first();
                            if (image != null) {
                                String poster = image.attr("src");
                                // A relative poster path gets the domain prefixed with its last
                                // character dropped. For a domain ending in "/" and a path
                                // starting with "/", the joined result has a single slash.
                                if (!poster.startsWith("http")) {
                                    poster = domain.substring(0, domain.length() - 1) + poster;
                                }
                                item.setImage(poster);
                            }
                        }
                        el = element.select(".status").first();
                        if (el != null) {
                            // replace removes every occurrence of "-VietSub" in the status text,
                            // not only a trailing one.
                            item.setChapter(el.text().replace("-VietSub", ""));
                        }
                        el = element.select(".name").first();
                        if (el != null) {
                            item.setName(el.text());
                        }
                        item.setAniSubHd(true);
                        items.add(item);
                        publishProgress();
                    }
                }
                Collections.shuffle(items);
                itemsRead = true;
                Elements elements = document.select(".block-body .page_nav .item");
                if (elements != null) {
                    Element lastItem = elements.last();
                    if (lastItem != null) {
                        Element lastLink = lastItem.select("a").first();
                        if (lastLink != null) {
                            String number = lastLink.attr("href");
                            if (number != null && !number.isEmpty()) {
                                // Page number sits between the last "-" and ".html"
                                try {
                                    // Example: an href ending in "-12.html" yields "12". With no
                                    // ".html", indexOf returns -1, substring throws, and the empty
                                    // catch keeps the earlier pageCount.
                                    number = number.substring(number.lastIndexOf("-") + 1, number.indexOf(".html"));
                                    pageCount = Integer.valueOf(number);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // Reached with the constructor value when the href gave no number. Only zero
                    // or less falls back to the number of navigation items, so 0 with 6 items
                    // gives 6.
                    if (pageCount <= 0) {
                        pageCount = elements.size();
                    }
                    // First pages, then a "more" marker and the last page
                    for (int i = 0; i < pageCount; i++) {
                        Episode episode = new Episode();
                        int page = i + 1;
                        episode.setName(page + "");
                        // Each page link fills the "#" placeholder of the stored template. The
                        // same truncation applies as in the other parser, so pageCount 8 gives 1
                        // to 4, then ">>", then 8.
                        episode.setLink(urlMap.get(urlIndex + "").replace("#", page + ""));
                        pages.add(episode);
                        if (i >= 3 && pageCount > 5) {
                            episode = new Episode();
                            episode.setName(">>");
                            episode.setLink("more");
                            pages.add(episode);
                            episode = new Episode();
                            episode.setName(pageCount + "");
                            episode.setLink(urlMap.get(urlIndex + "").replace("#", pageCount + ""));
                            pages.add(episode);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
