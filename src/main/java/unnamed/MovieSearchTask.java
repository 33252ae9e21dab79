/*
 * Searches several sites for one keyword on a background thread and hands each hit to the caller's
 * list as soon as it is parsed. onPreExecute empties the shown list and tells the listener.
 * doInBackground checks the network and then runs a fixed sequence of per-site methods chosen by
 * mode. Each method builds a URL from a remote-config base plus the keyword, fetches it through
 * HttpHelper, picks fields out with Jsoup selectors or JSONObject, and calls publishProgress once
 * per MediaItem. onProgressUpdate appends each item to shown on the main thread, and onPostExecute
 * shows a toast only when there was no network, then calls onEmpty. Every site method swallows its
 * own exceptions, so one failing site does not stop the ones after it.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The String parameter is the search keyword, progress values are single found items, and the
 * Boolean result is false only when no network was available.
 */
public class MovieSearchTask extends AsyncTask<String, MediaItem, Boolean> {
    /**
     * Used for the network check, for the config lookups that take a context, and as the context
     * of the no-connection toast.
     */
    private Activity activity;
    /** This search's finds, added on the worker thread. */
    private ArrayList<MediaItem> results = new ArrayList<>();
    /** The caller's list, changed only on the main thread, where its listener is told at once. */
    private ArrayList<MediaItem> shown;
    /**
     * Receives onLoadFailed after every change to shown, showLoading at the start and onEmpty at
     * the end of each run.
     */
    private HomeView listener;
    /**
     * The values 0 and any number other than 1 run the same six sources; only 1 runs the separate
     * group of five.
     */
    private int mode; // selects which group of sites is searched

    /**
     * Only references are stored, so shown is the caller's own list, which this task clears and
     * fills.
     */
    public MovieSearchTask(Activity activity, ArrayList<MediaItem> shown, HomeView listener, int mode) {
        this.activity = activity;
        this.shown = shown;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The old results are cleared before the listener is told, so it redraws an empty list
        // before the loading state appears.
        shown.clear();
        listener.onLoadFailed();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                // This is the only path that yields false, which is what makes onPostExecute show
                // the no-connection toast.
                return false;
            }
            // The sources run one after another on this thread, so the total time is the sum of
            // every fetch. searchApiThenHtml has to come first because its HTML fallback only runs
            // while results is still empty.
            switch (mode) {
                case 0:
                    // Two sources are switched on or off by remote-config flags. The other sources
                    // always run, and some of them skip themselves when their base URL is null or
                    // empty.
                    if (RemoteConfigKt.isS1Enable()) searchApiThenHtml(params[0]);
                    if (RemoteConfigKt.isS3Enable()) searchFilmList(params[0]);
                    searchBlockBody(params[0]);
                    searchMovie4u(params[0]);
                    searchWidgetPosts(params[0]);
                    searchSiteTimKiem(params[0]);
                    break;
                // None of the mode 1 sources is gated by a flag.
                case 1:
                    searchMovieList(params[0]);
                    searchTopChart(params[0]);
                    searchNhungPhim(params[0]);
                    searchFilmItem(params[0]);
                    searchFilmsList(params[0]);
                    break;
                default:
                    if (RemoteConfigKt.isS1Enable()) searchApiThenHtml(params[0]);
                    if (RemoteConfigKt.isS3Enable()) searchFilmList(params[0]);
                    searchBlockBody(params[0]);
                    searchMovie4u(params[0]);
                    searchWidgetPosts(params[0]);
                    searchSiteTimKiem(params[0]);
                    break;
            }
        } catch (Exception ex) {
            Log.e("DATOTA", "ERROR: " + ex.toString());
            ex.printStackTrace();
        }
        // The result is true even when every site failed or matched nothing, so an empty search
        // shows no toast.
        return true;
    }

    @Override
    protected void onProgressUpdate(MediaItem... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread each time an item is found, so the listener sees partial results
        // while the task is still searching.
        shown.add(values[0]);
        listener.onLoadFailed();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The toast appears only for the no-network case. onEmpty is called either way, after the
        // last progress update has been delivered.
        if (!aBoolean) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        listener.onEmpty();
    }

    /**
     * Tries the JSON API first. Only when it adds no item at all does it fall back to scraping the
     * HTML search page. Both URLs come from config lookups that take the activity.
     */
    private void searchApiThenHtml(String keyword) {
        try {
            String searchUrl = RemoteConfigKt.getSearchMovie(activity);
            String apiSearchUrl = RemoteConfigKt.getSearchMovieApi(activity);
            try {
                // The raw keyword is appended directly to the API base, without encoding or
                // replacing spaces.
                String json = HttpHelper.getInstance().getResponse(apiSearchUrl + keyword, null);
                if (json != null && !json.isEmpty()) {
                    // The response must be an object holding a "list" array; if that array is
                    // missing, getJSONArray throws and the inner catch moves straight to the
                    // fallback check.
                    JSONArray array = new JSONObject(json).getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        MediaItem item = new MediaItem();
                        // getString throws when a field is absent. The inner catch then drops the
                        // rest of the array, but items already added and published are kept.
                        item.setName(object.getString("tenphim"));
                        item.setChapter(object.getString("tap"));
                        item.setImage(object.getString("hinhanh"));
                        item.setLink(object.getString("linkthongtinphim"));
                        item.setYear(object.getString("nam"));
                        item.setDescription(object.getString("mota"));
                        results.add(item);
                        publishProgress(item);
                    }
                }
            } catch (Exception e) {
            }
            // fall back to the HTML search page when the API gave nothing
            if (results.size() <= 0) {
                // Because the check is on results, a partial API result suppresses the fallback
                // entirely. The keyword goes into the q parameter unencoded.
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(searchUrl + "?q=" + keyword, null));
                if (document != null) {
                    Elements list = document.select("#ah-container .ah-col-film");
                    for (Element movie : list) {
                        MediaItem item = new MediaItem();
                        // The last anchor in each film cell supplies the link and the image. A
                        // cell without any anchor is skipped and never added.
                        Element a = movie.getElementsByTag("a").last();
                        if (a != null) {
                            String link = a.attr("href");
                            item.setLink(link);
                            Element img = a.getElementsByTag("img").last();
                            if (img != null) {
                                String img_link = img.attr("src");
                                item.setImage(img_link);
                            }
                            // Episode text and name are read from the whole cell, not only from
                            // the anchor.
                            Element chapter = movie.select(".number-ep-film").first();
                            if (chapter != null) {
                                String info = chapter.text();
                                item.setChapter(info);
                            }
                            Element title = movie.select(".name-film").first();
                            if (title != null) {
                                item.setName(title.text());
                            }
                            results.add(item);
                            publishProgress(item);
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * Skipped when the domain-3 base is null or empty. Spaces become hyphens: "one piece" gives
     * url + "/tim-kiem/one-piece.html".
     */
    private void searchSiteTimKiem(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigDomain3();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "/tim-kiem/" + keyword.replaceAll(" ", "-") + ".html", null));
                if (document != null) {
                    Elements list = document.select("#main .article-col");
                    for (Element movie : list) {
                        MediaItem item = new MediaItem();
                        // The first anchor inside .featured-image supplies the link and, through
                        // its title attribute, the name.
                        Element a = movie.select(".featured-image a").first();
                        if (a != null) {
                            String link = a.attr("href");
                            item.setLink(link);
                            item.setName(a.attr("title"));
                            Element img = a.getElementsByTag("img").first();
                            if (img != null) {
                                String srcImg = img.attr("src");
                                // The image src is treated as relative and prefixed with the base
                                // URL, with no separator added.
                                item.setImage(url + srcImg);
                            }
                        }
                        // This runs whether or not the anchor was found, so a cell without one is
                        // still added with only its chapter and flag set.
                        Element ep = movie.select(".featured-image span.icon-chapter").first();
                        if (ep != null) {
                            item.setChapter(ep.text());
                        }
                        // The flag records which site the item came from; each search method sets
                        // its own.
                        item.setAnimeBT(true);
                        results.add(item);
                        publishProgress(item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skipped when the domain-4 base is null or empty. "one piece" becomes url +
     * "/search/one-piece/".
     */
    private void searchMovieList(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigDomain4();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "/search/" + keyword.replaceAll(" ", "-") + "/", null));
                if (document != null) {
                    Elements list = document.select("#main .list_movie ul li");
                    for (Element movie : list) {
                        MediaItem item = new MediaItem();
                        Element img = movie.select(".thumb img").first();
                        if (img != null) {
                            // The image address is read from data-original rather than src.
                            String imgSrc = img.attr("data-original");
                            item.setImage(imgSrc);
                        }
                        Element a = movie.select(".title a").first();
                        if (a != null) {
                            String link = a.attr("href");
                            // The href is treated as relative and prefixed with the base URL.
                            item.setLink(url + link);
                            Element title = movie.select(".title a span").first();
                            if (title != null) {
                                item.setName(title.text());
                            }
                        }
                        // Episode and year come from the .information block of each list entry,
                        // independent of whether the anchor was found.
                        Element ep = movie.select(".information .episodes").first();
                        if (ep != null) {
                            item.setChapter(ep.text());
                        }
                        Element year = movie.select(".information .year").first();
                        if (year != null) {
                            item.setYear(year.text());
                        }
                        item.setAnimeVN(true);
                        results.add(item);
                        publishProgress(item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Words are joined with '+', so "one piece" becomes url + "/tim-kiem/one+piece.html" on the
     * domain-5 base.
     */
    private void searchWidgetPosts(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigDomain5();
            Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "/tim-kiem/" + keyword.replaceAll(" ", "+") + ".html", null));
            if (document != null) {
                Elements list = document.select("#content .widget-post");
                for (Element movie : list) {
                    MediaItem item = new MediaItem();
                    // The first anchor in the post supplies the link and image, and the chapter
                    // comes from a status span inside that anchor.
                    Element a = movie.select("a").first();
                    if (a != null) {
                        String link = a.attr("href");
                        item.setLink(link);
                        Element img = a.getElementsByTag("img").first();
                        if (img != null) {
                            String srcimg = img.attr("src");
                            item.setImage(srcimg);
                        }
                        Element info = a.select("span.status").first();
                        if (info != null) {
                            item.setChapter(info.text());
                        }
                    }
                    // The name is read from a separate block, so it can be set even when no anchor
                    // was found.
                    Element title = movie.select("div.tenphim-hinhanh a h2").first();
                    if (title != null) {
                        item.setName(title.text());
                    }
                    item.setAniVN(true);
                    results.add(item);
                    publishProgress(item);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The keyword is appended after "/tim-kiem/" exactly as typed, spaces included.
     */
    private void searchTopChart(String keyword) {
        try {
            String url = RemoteConfigKt.getTopChartMovie(activity);
            Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "/tim-kiem/" + keyword, null));
            if (document != null) {
                Elements list = document.select("main section ul.MovieList li.TPostMv");
                for (Element li : list) {
                    MediaItem item = new MediaItem();
                    // Every field except the flag is read from inside the first article anchor;
                    // without one, the item is added carrying only the flag.
                    Element article = li.select("article a").first();
                    if (article != null) {
                        item.setLink(article.attr("href"));
                        Element name = article.select(".Title").first();
                        if (name != null) {
                            item.setName(name.text());
                        }
                        Element year = article.select(".Year").first();
                        if (year != null) {
                            item.setYear(year.text());
                        }
                        Element img = article.select(".Image figure img").first();
                        if (img != null) {
                            item.setImage(img.attr("src"));
                        }
                        // The first span under .Image is stored as the chapter text.
                        Element epShowTotal = article.select(".Image span").first();
                        if (epShowTotal != null) {
                            item.setChapter(epShowTotal.text());
                        }
                    }
                    item.setTopChart(true);
                    results.add(item);
                    publishProgress(item);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The hyphenated keyword sits before "/search.html", so "one piece" gives url +
     * "/one-piece/search.html". replace swaps every space here just as replaceAll does.
     */
    private void searchNhungPhim(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigDomain10();
            Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "/" + keyword.replace(" ", "-") + "/search.html", null));
            if (document != null) {
                // PageLoadTask.parseNhungPhim uses the same cell selectors, so a layout change
                // affects both.
                Elements list = document.select("div#nhungphimdadong ul.lst_phim li");
                for (Element li : list) {
                    MediaItem item = new MediaItem();
                    Element a = li.getElementsByTag("a").first();
                    if (a != null) {
                        // Anchor hrefs are relative and are prefixed with the domain-10 base.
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
                        // The secondary-title text is what gets stored in the chapter field.
                        item.setChapter(otherTitle.text());
                    }
                    item.setAnimeX(true);
                    results.add(item);
                    publishProgress(item);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skipped when the domain-13 base is null or empty. "one piece" gives url + "/?s=one+piece".
     */
    private void searchMovie4u(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigDomain13();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "/?s=" + keyword.replaceAll(" ", "+"), null));
                if (document != null) {
                    // If the page nesting differs from this long selector path, select returns an
                    // empty list, so the site yields nothing rather than failing.
                    Elements items = document.select("#contenedor .contenido .box .box_item .peliculas .items .item");
                    for (Element div : items) {
                        MediaItem item = new MediaItem();
                        Element a = div.select("a").first();
                        if (a != null) {
                            item.setLink(a.attr("href"));
                            Element img = a.getElementsByTag("img").first();
                            if (img != null) {
                                String imgSrc = img.attr("src");
                                item.setImage(imgSrc);
                            }
                            // The name comes from .fixyear, and the span.imdb text is stored as
                            // the chapter.
                            Element title = a.select(".fixyear").first();
                            if (title != null) {
                                item.setName(title.text());
                            }
                            Element imdb = a.select("span.imdb").first();
                            if (imdb != null) {
                                item.setChapter(imdb.text());
                            }
                        }
                        item.setMovie4u(true);
                        results.add(item);
                        publishProgress(item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Spaces become %20, and the keyword plus ".html" is appended straight to the config value
     * with no separator added: "one piece" gives base + "one%20piece.html".
     */
    private void searchFilmList(String keyword) {
        try {
            String url = RemoteConfigKt.getSearchMovieApi3();
            Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + keyword.replace(" ", "%20") + ".html", null));
            if (document != null) {
                Elements list = document.select("div.film-list div.film_item");
                for (Element movie : list) {
                    MediaItem item = new MediaItem();
                    Element a = movie.select("a").first();
                    if (a != null) {
                        item.setLink(a.attr("href"));
                        Element img = a.getElementsByTag("img").first();
                        if (img != null) {
                            item.setImage(img.attr("src"));
                        }
                    }
                    Element chapter = movie.select("div.mode span.time").first();
                    if (chapter != null) {
                        item.setChapter(chapter.text());
                    }
                    Element view = movie.select("div.mode span.viewed").first();
                    if (view != null) {
                        item.setView(view.text());
                    }
                    Element year = movie.select("div.mode span.year").first();
                    if (year != null) {
                        item.setYear(year.text());
                    }
                    // The same heading text is stored as both title and name.
                    Element name = movie.select("div.noidung h3.tooltip_title").first();
                    if (name != null) {
                        item.setTitle(name.text());
                        item.setName(name.text());
                    }
                    Element description = movie.select("div.noidung div.tooltip_content").first();
                    if (description != null) {
                        item.setDescription(description.text());
                    }
                    item.setTopAnime(true);
                    results.add(item);
                    publishProgress(item);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skipped when the base is null or empty. "tim-kiem/" is joined without a leading slash, so
     * the base is expected to end with '/'.
     */
    private void searchBlockBody(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigAnime18();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "tim-kiem/" + keyword.replaceAll(" ", "+") + "/", null));
                if (document != null) {
                    Elements items = document.select(".block-body .list-film .item");
                    if (items != null && items.size() > 0) {
                        for (Element div : items) {
                            MediaItem item = new MediaItem();
                            Element a = div.select(".poster").first();
                            if (a != null) {
                                item.setLink(a.attr("href"));
                                Element img = a.getElementsByTag("img").first();
                                if (img != null) {
                                    String imgSrc = img.attr("src");
                                    // relative image paths are joined to the site base without its trailing slash
                                    if (!imgSrc.startsWith("http")) {
                                        // Dropping the base's last character avoids a double
                                        // slash: base "B/" and src "/i.jpg" give "B" + "/i.jpg" =
                                        // "B/i.jpg".
                                        imgSrc = url.substring(0, url.length() - 1) + imgSrc;
                                    }
                                    item.setImage(imgSrc);
                                }
                            }
                            Element chapter = div.select(".status").first();
                            if (chapter != null) {
                                // The "-VietSub" suffix is stripped, so "12-VietSub" becomes "12".
                                item.setChapter(chapter.text().replace("-VietSub", ""));
                            }
                            Element name = div.select(".name").first();
                            if (name != null) {
                                item.setName(name.text());
                            }
                            item.setAniSubHd(true);
                            results.add(item);
                            publishProgress(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skipped when the base is null or empty. "one piece" gives url + "tim-kiem.html?q=one+piece".
     */
    private void searchFilmItem(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigAnime16();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "tim-kiem.html?q=" + keyword.replaceAll(" ", "+"), null));
                if (document != null) {
                    Elements list = document.select("#page-info .block-film .list-film .film-item");
                    if (list != null && list.size() > 0) {
                        for (Element li : list) {
                            MediaItem item = new MediaItem();
                            Element a = li.select("a").first();
                            if (a != null) {
                                String link = a.attr("href");
                                if (link != null && link.startsWith("/")) {
                                    // A root-relative href loses its leading slash before being
                                    // joined: base "B/" and "/a/b" give "B/a/b". Absolute hrefs
                                    // are kept as they are.
                                    link = url + link.substring(1);
                                }
                                item.setLink(link);
                                Element img = a.getElementsByTag("img").first();
                                if (img != null) {
                                    String imgSrc = img.attr("data-original");
                                    // The image is read from data-original and joined to the base
                                    // exactly as in searchBlockBody.
                                    if (!imgSrc.startsWith("http")) {
                                        imgSrc = url.substring(0, url.length() - 1) + imgSrc;
                                    }
                                    item.setImage(imgSrc);
                                }
                            }
                            Element chapter = li.select(".current-status").first();
                            if (chapter != null) {
                                // Every "VietSub" occurrence is removed, but the spaces around it
                                // stay.
                                item.setChapter(chapter.text().replace("VietSub", ""));
                            }
                            Element name = li.select(".title .name").first();
                            if (name != null) {
                                item.setName(name.text());
                            }
                            item.setAniBil(true);
                            results.add(item);
                            publishProgress(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same steps as searchFilmItem, using the getConfigAnime17 base, the .list-films
     * selectors, .label for the chapter and its own source flag.
     */
    private void searchFilmsList(String keyword) {
        try {
            String url = RemoteConfigKt.getConfigAnime17();
            if (url != null && !url.isEmpty()) {
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url + "tim-kiem.html?q=" + keyword.replaceAll(" ", "+"), null));
                if (document != null) {
                    Elements list = document.select("#content .list-films ul li.item");
                    if (list != null && list.size() > 0) {
                        for (Element li : list) {
                            MediaItem item = new MediaItem();
                            Element a = li.select("a").first();
                            if (a != null) {
                                String link = a.attr("href");
                                if (link != null && link.startsWith("/")) {
                                    link = url + link.substring(1);
                                }
                                item.setLink(link);
                                Element img = a.getElementsByTag("img").first();
                                if (img != null) {
                                    String imgSrc = img.attr("data-original");
                                    if (!imgSrc.startsWith("http")) {
                                        imgSrc = url.substring(0, url.length() - 1) + imgSrc;
                                    }
                                    item.setImage(imgSrc);
                                }
                            }
                            Element chapter = li.select(".label").first();
                            if (chapter != null) {
                                item.setChapter(chapter.text().replace("VietSub", ""));
                            }
                            Element name = li.select(".name").first();
                            if (name != null) {
                                item.setName(name.text());
                            }
                            item.setAniBat(true);
                            results.add(item);
                            publishProgress(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
