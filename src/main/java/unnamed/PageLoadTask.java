/*
 * Loads one listing page off the main thread, turning its film cells into MediaItems and its pager
 * into a short row of page buttons. doInBackground clears gathered and the caller's pages list,
 * checks the network, and picks parseNhungPhim when sourceIndex is 0 or parseListPages otherwise.
 * Each parser shuffles the items, sets loaded, then reads the last page number and builds Episode
 * buttons whose links come from urlTemplates, keyed by sourceIndex written as text. onPostExecute
 * replaces the caller's results with gathered, shows a toast on failure and passes pageCount to
 * the listener.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The String parameter is the page URL to load, and the Boolean result drives the no-connection
 * toast.
 */
public class PageLoadTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> results;
    /** This load's items, gathered off the main thread and copied into results when the load ends. */
    private final ArrayList<MediaItem> gathered = new ArrayList<>();
    private HomeView listener;
    /**
     * Starts as the caller's value and is overwritten by the parsed last page number. The caller's
     * value is what gets reported when no number is parsed.
     */
    private int pageCount;
    /**
     * Keyed by sourceIndex as a decimal string. parseListPages appends "?page=n" to the template,
     * while parseNhungPhim replaces each "#" in it with n.
     */
    private HashMap<String,String> urlTemplates;
    private int sourceIndex;
    /**
     * Used only by parseListPages to decide which image addresses to accept and which to unwrap.
     */
    private String imageBase;
    /**
     * The caller's list, cleared and filled on the worker thread before onPostExecute runs.
     */
    private ArrayList<Episode> pages;
    /**
     * Set to true once the items have been gathered, so an exception thrown later while reading
     * the pager still counts as success.
     */
    private boolean loaded;

    public PageLoadTask(Activity activity, ArrayList<MediaItem> results, HomeView listener, int pageCount, HashMap<String, String> urlTemplates, int sourceIndex, String imageBase, ArrayList<Episode> pages) {
        this.activity = activity;
        this.results = results;
        this.listener = listener;
        this.pageCount = pageCount;
        this.urlTemplates = urlTemplates;
        this.sourceIndex = sourceIndex;
        this.imageBase = imageBase;
        this.pages = pages;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        gathered.clear();
        pages.clear();
        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                // gathered was already cleared, so onPostExecute empties results along with
                // showing the toast.
                return false;
            }
            // A null URL parses nothing and returns true, so results is emptied and no toast
            // appears.
            if (strings[0] != null) {
                if (sourceIndex != 0) {
                    parseListPages(strings[0]);
                } else {
                    parseNhungPhim(strings[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A fetch or parse that fails before the items are read reports failure.
            return loaded;
        }
        // Reached after parsing finishes, even when no cell matched.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // results is replaced only here on the main thread; after a failure it receives whatever
        // was gathered before the exception.
        results.clear();
        results.addAll(gathered);
        if (!aBoolean) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Receives either the parsed page count or the value passed to the constructor.
        listener.onSliderPageChanged(pageCount);
    }

    /**
     * Every exception is rethrown wrapped, so doInBackground decides the result from loaded.
     */
    private void parseListPages(String requestURL) {
        try {
            Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(requestURL, null));
            if (document != null) {
                Elements list = document.select("#ah-container .ah-col-film");
                for (Element article : list) {
                    MediaItem item = new MediaItem();
                    Elements anchors = article.getElementsByTag("a");
                    // The last anchor in each cell supplies the link and image; a cell without one
                    // is skipped.
                    Element a = anchors.last();
                    if (a != null) {
                        String link = a.attr("href");
                        item.setLink(link);
                        Element image = a.getElementsByTag("img").last();
                        if (image != null) {
                            String src = image.attr("src");
                            // proxied images carry the real address after "url="
                            if (imageBase != null && !imageBase.isEmpty()) {
                                // "P?url=X" gives indexOf("url=") + 4, which is the start of "X".
                                // When neither branch matches, or imageBase is null or empty, the
                                // image stays unset.
                                if (!src.startsWith(imageBase) && src.contains("url=")) {
                                    item.setImage(src.substring((src.indexOf("url=") + 4)));
                                } else if (src.startsWith(imageBase)) {
                                    item.setImage(src);
                                }
                            }
                        }
                        Element episodeCount = article.select(".number-ep-film").first();
                        if (episodeCount != null) {
                            String episodes = episodeCount.text();
                            item.setChapter(episodes);
                        }
                        Element title = article.select(".name-film").first();
                        if (title != null) {
                            item.setName(title.text());
                        }
                        gathered.add(item);
                    }
                }
                // The shuffle makes the displayed order differ from the page order on every load.
                Collections.shuffle(gathered);
                loaded = true;
                Elements page_list_numbers = document.select("#ah-container .ah-pagenavi ul li");
                if (page_list_numbers != null && page_list_numbers.size() > 0) {
                    Element page_numbers = page_list_numbers.last();
                    // The first anchor text of the last pager entry is taken as the page count.
                    // Non-numeric text or a missing anchor throws, but since loaded is already
                    // true the load succeeds with pages empty and pageCount unchanged.
                    String count = page_numbers.select("a").first().text();
                    pageCount = Integer.parseInt(count);
                    // first pages, then a "more" marker and the last page
                    for (int i = 0; i < pageCount; i++) {
                        Episode btn = new Episode();
                        btn.setName("" + (i + 1));
                        btn.setLink(urlTemplates.get("" + sourceIndex) + "?page=" + (i + 1));
                        pages.add(btn);
                        // With more than five pages, the buttons stop after page 4, so 12 pages
                        // give 1, 2, 3, 4, >>, 12. Five or fewer pages list every number.
                        if (i >= 3 && pageCount > 5) {
                            Episode moreBtn = new Episode();
                            moreBtn.setName(">>");
                            // "more" is a marker value rather than a URL.
                            moreBtn.setLink("more");
                            pages.add(moreBtn);
                            Episode lastBtn = new Episode();
                            lastBtn.setName(pageCount + "");
                            lastBtn.setLink(urlTemplates.get("" + sourceIndex) + "?page=" + pageCount);
                            pages.add(lastBtn);
                            return;
                        }
                    }
                }
            }
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses cells the same way as MovieSearchTask.searchNhungPhim, prefixing links with the
     * domain-10 base.
     */
    private void parseNhungPhim(String requestURL) {
        try {
            String url = RemoteConfigKt.getConfigDomain10();
            Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(requestURL, null));
            if (document != null) {
                Elements list = document.select("div#nhungphimdadong ul.lst_phim li");
                for (Element li : list) {
                    MediaItem item = new MediaItem();
                    Element a = li.getElementsByTag("a").first();
                    if (a != null) {
                        item.setLink(url + a.attr("href"));
                        Element img = a.getElementsByTag("img").first();
                        if (img != null) {
                            item.setImage(img.attr("src"));
                        }
                    }
                    Element title = li.select("div.wrap_name p.title-phim-viet a").first();
                    if (title != null) {
                        item.setName(title.text());
                    }
                    Element otherTitle = li.select("div.wrap_name p.title-phim-khac a").first();
                    if (otherTitle != null) {
                        item.setChapter(otherTitle.text());
                    }
                    item.setAnimeX(true);
                    gathered.add(item);
                }
                Collections.shuffle(gathered);
                loaded = true;
                Elements page_list_numbers = document.select("div#nhungphimdadong nav.pagerhamtruyen ul.pagination li");
                // At least two entries are needed for the size - 2 index to be valid.
                if (page_list_numbers != null && page_list_numbers.size() >= 2) {
                    // the last page number sits just before the "next" link
                    Element page_numbers = page_list_numbers.get(page_list_numbers.size() - 2);
                    if (page_numbers != null) {
                        String count = page_numbers.select("a").first().text();
                        try {
                            // A non-numeric count is ignored, and the buttons below are then built
                            // from the pageCount passed to the constructor.
                            pageCount = Integer.parseInt(count);
                        }catch (Exception e) {
                        }
                    }
                    for (int i = 0; i < pageCount; i++) {
                        Episode btn = new Episode();
                        btn.setName("" + (i + 1));
                        // Each "#" in the template is replaced with the page number.
                        btn.setLink(urlTemplates.get("" + sourceIndex).replace("#", (i + 1) + ""));
                        pages.add(btn);
                        // Uses the same cap as parseListPages: pages 1 to 4, then ">>", then the
                        // last page.
                        if (i >= 3 && pageCount > 5) {
                            Episode moreBtn = new Episode();
                            moreBtn.setName(">>");
                            moreBtn.setLink("more");
                            pages.add(moreBtn);
                            Episode lastBtn = new Episode();
                            lastBtn.setName(pageCount + "");
                            lastBtn.setLink(urlTemplates.get("" + sourceIndex).replace("#", pageCount + ""));
                            pages.add(lastBtn);
                            return;
                        }
                    }
                }
            }
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
