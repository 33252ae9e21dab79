/*
 * Scrapes several anime listing pages for one page number and merges the results into the caller's
 * list as MediaItem entries. doInBackground calls the private loaders one after another. Each
 * loader appends to the synchronized work list and calls publishProgress, so onProgressUpdate
 * refreshes the caller's list on the UI thread after every item. On the category -1 branch the S3
 * list is fetched before the updates list. Each loader catches its own exceptions, so a failing
 * site adds nothing and the later sources still run.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Builds the home catalog from several sites in a fixed order: genre, then the optional S1
 * category, then featured, then either the updates and optional S3 list when category is -1, or
 * the default list otherwise. The result is not shuffled, so this order is what the user sees.
 * Items are collected on the background thread and copied into the list on the UI thread.
 */
public class AnimeCatalogLoader extends AsyncTask<String, Void, Boolean> {
    /**
     * Used only as the context for the network check and the toast.
     */
    private Activity activity;
    /**
     * The caller's list. It is written only from onProgressUpdate and onPostExecute, both of which
     * run on the UI thread.
     */
    private ArrayList<MediaItem> items;
    /**
     * The loaders add to this list on the background thread while onProgressUpdate reads it on the
     * UI thread, which is why it is wrapped as synchronized. It is cleared at the start of each
     * run.
     */
    private final List<MediaItem> work = Collections.synchronizedList(new ArrayList<MediaItem>());
    private HomeView listener;
    /**
     * page is appended to every source URL. category chooses the branch in doInBackground, with -1
     * meaning the S3-and-updates branch, and it also picks the URL inside several loaders.
     */
    private int page, category;

    public AnimeCatalogLoader(Activity activity, ArrayList<MediaItem> items, HomeView listener, int page, int category) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.page = page;
        this.category = category;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        work.clear();
        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                return false;
            }

            // Genre runs first, so its items sit at the head of the list in page order; nothing
            // reorders them later.
            loadGenre();

            if (RemoteConfigKt.isS1Enable()) {
                loadCategory();
            }

            loadFeatured(args[0]);

            // Example: category 0 loads genre, the S1 category if enabled, featured, then the
            // default list. Category -1 replaces the default list with the S3 list if enabled,
            // followed by updates.
            if (category == -1) {

                if (RemoteConfigKt.isS3Enable()) {
                    loadCategoryFilms();
                }

                loadUpdates();
            } else {
                loadDefaultFilms();
            }
        } catch (Exception ex) {
            Log.e("AnimeLoader", "ERROR: " + ex.toString());
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... args) {
        super.onProgressUpdate(args);
        AppUtils.copyItems(items, work);
        listener.onNewVideosUpdated();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }

        AppUtils.copyItems(items, work);
        listener.onLoadFailed();
    }

    /**
     * Scrapes the page at url, which comes from args[0]; a null or empty url adds nothing. Each
     * .article-col block becomes one item even when its .featured-image link is missing, in which
     * case only the chapter and the flag are set.
     */
    private void loadFeatured(String url) {
        try {
            // Only the image src receives this domain prefix; the link href is stored exactly as
            // the page gives it.
            String domain = RemoteConfigKt.getConfigDomain3();
            if (url != null && !url.isEmpty()) {

                Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
                if (documentVietSub != null) {
                    for (Element element : documentVietSub.select("#main .article-col")) {
                        MediaItem item = new MediaItem();
                        Element a = element.select(".featured-image a").first();

                        if (a != null) {
                            item.setLink(a.attr("href"));
                            item.setName(a.attr("title"));

                            Element image = a.getElementsByTag("img").first();
                            if (image != null) {
                                item.setImage(domain + image.attr("src"));
                            }
                        }

                        Element time = element.select(".featured-image span.icon-chapter").first();
                        if (time != null) {
                            item.setChapter(time.text());
                        }

                        item.setAnimeBT(true);
                        work.add(item);
                        // Each add is followed by publishProgress, so the UI can show items as
                        // they arrive instead of waiting for every source.
                        publishProgress();

                    }
                }
            }

        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Called only when S1 is enabled. The URL depends on category: 0 picks getPhimBo, 1 picks
     * getPhimLe, and any other value, including -1, keeps getNewMovie. Example: category 1 and
     * page 2 request getPhimLe() + "?page=2".
     */
    private void loadCategory() {
        try {
            String vietSubUrl = RemoteConfigKt.getNewMovie();
            if (category == 0) {
                vietSubUrl = RemoteConfigKt.getPhimBo();
            } else if (category == 1) {
                vietSubUrl = RemoteConfigKt.getPhimLe();
            }

            if (vietSubUrl != null && !vietSubUrl.isEmpty()) {
                Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(vietSubUrl + "?page=" + page, null));

                if (documentVietSub != null) {
                    Elements div = documentVietSub.select("#ah-container .ah-col-film");

                    if (div != null && div.size() > 0) {
                        for (Element element : div) {
                            MediaItem item = new MediaItem();
                            // Uses the last anchor in each block and the last img inside that
                            // anchor. A block with no anchor is skipped entirely, unlike in
                            // loadFeatured.
                            Element a = element.getElementsByTag("a").last();

                            if (a != null) {
                                item.setLink(a.attr("href"));

                                Element image = a.getElementsByTag("img").last();
                                if (image != null) {
                                    item.setImage(image.attr("src"));
                                }


                                // Chapter and name are read from the whole block, not from the
                                // anchor.
                                Element time = element.select(".number-ep-film").first();
                                if (time != null) {
                                    item.setChapter(time.text());
                                }


                                Element title = element.select(".name-film").first();
                                if (title != null) {
                                    item.setName(title.text());
                                }

                                work.add(item);
                                publishProgress();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Runs only on the category -1 branch, after the S3 list. Example: page 3 requests
     * getConfigDomain13() + "/anime-update/page/3". Each .item block becomes one item flagged with
     * setMovie4u, even when it has no anchor.
     */
    private void loadUpdates() {
        try {

            String vietSubUrl = RemoteConfigKt.getConfigDomain13();
            if (vietSubUrl != null && !vietSubUrl.isEmpty()) {
                Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(vietSubUrl + "/anime-update/page/" + page, null));

                if (documentVietSub != null) {
                    for (Element element : documentVietSub.select("#contenedor .contenido .box .box_item .peliculas .items .item")) {
                        MediaItem item = new MediaItem();
                        Element a = element.select("a").first();

                        if (a != null) {
                            item.setLink(a.attr("href"));

                            Element image = a.getElementsByTag("img").first();
                            if (image != null) {
                                item.setImage(image.attr("src"));
                            }

                            // Title and chapter are searched inside the anchor, so they stay unset
                            // when the block has no anchor.
                            Element title = a.select(".fixyear").first();
                            if (title != null) {
                                item.setName(title.text());
                            }

                            Element time = a.select("span.imdb").first();
                            if (time != null) {
                                item.setChapter(time.text());
                            }
                        }

                        item.setMovie4u(true);
                        work.add(item);
                        publishProgress();
                    }
                }
            }

        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * The URL starts as getMostPopular() and is replaced for category 1 or 2; page goes in a page
     * query parameter.
     */
    private void loadCategoryFilms() {
        try {

            String vietSubUrl = RemoteConfigKt.getMostPopular();
            if (category == 1) {
                vietSubUrl = RemoteConfigKt.getTopAnimeDomain() + "danh-sach/tv-series.html";
            } else if (category == 2) {
                vietSubUrl = RemoteConfigKt.getTopAnimeDomain() + "danh-sach/movies.html";
            }

            if (vietSubUrl != null && !vietSubUrl.isEmpty()) {

                Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(vietSubUrl + "?page=" + page, null));

                if (documentVietSub != null) {
                    // Every div.film_item adds one item. Link and image come from its first
                    // anchor. Chapter, views and year come from the block's mode part, and title
                    // and description from its noidung part. The title fills both title and name.
                    for (Element element : documentVietSub.select("div.film-list div.film_item")) {
                        MediaItem item = new MediaItem();
                        Element a = element.select("a").first();

                        if (a != null) {
                            item.setLink(a.attr("href"));

                            Element image = a.getElementsByTag("img").first();
                            if (image != null) {
                                item.setImage(image.attr("src"));
                            }
                        }

                        Element time = element.select("div.mode span.time").first();
                        if (time != null) {
                            item.setChapter(time.text());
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

                        item.setTopAnime(true); // It's Top Anime
                        work.add(item);
                        publishProgress();

                    }
                }
            }

        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Used when category is not -1. Category 1 lists movies and every other value lists tv-series
     * under getTopAnimeDomain(). Example: category 0 and page 4 request getTopAnimeDomain() +
     * "danh-sach/tv-series.html?page=4". Blocks are parsed the same way as in loadCategoryFilms.
     */
    private void loadDefaultFilms() {
        try {
            String vietSubUrl = RemoteConfigKt.getTopAnimeDomain() + "danh-sach/tv-series.html";
            if (category == 1) {
                vietSubUrl = RemoteConfigKt.getTopAnimeDomain() + "danh-sach/movies.html";
            }

            if (vietSubUrl != null && !vietSubUrl.isEmpty()) {

                Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(vietSubUrl + "?page=" + page, null));

                if (documentVietSub != null) {
                    for (Element element : documentVietSub.select("div.film-list div.film_item")) {
                        MediaItem item = new MediaItem();
                        Element a = element.select("a").first();

                        if (a != null) {
                            item.setLink(a.attr("href"));

                            Element image = a.getElementsByTag("img").first();
                            if (image != null) {
                                item.setImage(image.attr("src"));
                            }
                        }

                        Element time = element.select("div.mode span.time").first();
                        if (time != null) {
                            item.setChapter(time.text());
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

                        item.setTopAnime(true); // It's Top Anime
                        work.add(item);
                        publishProgress();

                    }
                }
            }

        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Runs first on every connected run. Example: page 2 requests getConfigAnime18() +
     * "the-loai/anime/trang-2.html", so the configured value is joined to the path with no
     * separator.
     */
    private void loadGenre() {
        try {
            String animeHd = RemoteConfigKt.getConfigAnime18();
            if (animeHd != null && !animeHd.isEmpty()) {

                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(animeHd + "the-loai/anime/trang-" + page + ".html", null));
                if (doc != null) {
                    Elements div = doc.select(".block-body .list-film .item");

                    if (div != null && div.size() > 0) {
                        for (Element element : div) {
                            MediaItem item = new MediaItem();
                            // A block without a .poster link still adds an item, with only
                            // chapter, name and the flag set.
                            Element a = element.select(".poster").first();

                            if (a != null) {
                                item.setLink(a.attr("href"));

                                Element image = a.getElementsByTag("img").first();
                                if (image != null) {

                                    String src = image.attr("src");
                                    // Relative path: prefix the domain without its trailing character
                                    if (!src.startsWith("http")) {
                                        // Example: with getConfigAnime18() "D/" and src
                                        // "/img/a.jpg", the result is "D/img/a.jpg". Any src
                                        // beginning with http, including https, is kept unchanged.
                                        src = animeHd.substring(0, animeHd.length() - 1) + src;
                                    }

                                    item.setImage(src);
                                }
                            }

                            Element time = element.select(".status").first();
                            if (time != null) {
                                // Example: a status text "Ep 5-VietSub" is stored as "Ep 5".
                                item.setChapter(time.text().replace("-VietSub", ""));
                            }

                            Element title = element.select(".name").first();
                            if (title != null) {
                                item.setName(title.text());
                            }

                            item.setAniSubHd(true);
                            work.add(item);
                            publishProgress();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Nothing
        }
    }
}
