/*
 * Builds a shuffled list of media items for one genre, season or year page and rebuilds that
 * page's navigation entries. Before the main listing, a genre whose slug matches ecchi or harem
 * pulls items from a separate site. Then the listing at params[0] is parsed and extra sources are
 * added according to type. key is used in two ways: parsed as an int index into the slug and year
 * arrays, and used as a string key into urlMap and quarterUrls. Every loader appends to the same
 * synchronized working list, which the UI thread copies into the caller's films list.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dravato.datota.animetv.activities.AnimeSeasonActivity;
import com.dravato.datota.animetv.activities.SearchMovieActivity;
import com.dravato.datota.animetv.activities.YearCreateActivity;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fills the caller's list from the main listing page and, depending on type and remote config
 * flags, from extra sources. Items are collected on the background thread and copied into the
 * caller's list on the UI thread; every added item calls publishProgress so the UI can refresh as
 * items arrive.
 */
public class AnimeListTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> films;
    /**
     * Only the background thread adds here, and the caller's films list is only updated from it on
     * the UI thread through AppUtils.copyItems, so the synchronized wrapper covers appends racing
     * with those copies.
     */
    private final List<MediaItem> work = Collections.synchronizedList(new ArrayList<MediaItem>());
    private HomeView callback;
    /**
     * Holds the constructor's value until pagination links are found on the listing page;
     * showResult reports whatever value it ends with.
     */
    private int pageCount = 0;
    /**
     * Caller-owned list, cleared and refilled on the background thread with numbered page entries
     * and, for long listings, a ">>" marker and a last-page entry.
     */
    private ArrayList<Episode> pages;
    private HashMap<String, String> urlMap;
    /**
     * Must parse as an int for the genre and year lookups and must also be present in urlMap for
     * page links to be built.
     */
    private String key;
    private int type = 0;// 0-trang loại anime,1-trang xem theo mùa 3,2-trang xem theo năm phát hành

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0], the listing URL, is read; a null first element skips all loading and
        // still returns true.
        return fetchAnime(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        updateProgress(values);
    }

    /**
     * filmList and pageList are kept by reference and filled in place; pageCount is only the
     * fallback reported when the page has no pagination.
     */
    public AnimeListTask(Activity activity, ArrayList<MediaItem> filmList, HomeView homeCallback, int pageCount, ArrayList<Episode> pageList, String key, HashMap<String, String> urls, int type) {
        this.activity = activity;
        this.films = filmList;
        this.callback = homeCallback;
        this.pageCount = pageCount;
        this.pages = pageList;
        this.key = key;
        this.urlMap = urls;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts, so the loading state shows before
        // any network work.
        callback.showLoading();
    }

    /**
     * The working list and pages are cleared before any fetch. Returns false only when there is no
     * network. Any other error is logged and still returns true, with whatever items were added so
     * far kept.
     */
    protected Boolean fetchAnime(String... params) {
        // Clearing happens before the network check, so an offline run also leaves the working
        // list and pages empty.
        work.clear();
        pages.clear();
        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                return false;
            }
            // lấy anime dòng thể loại anime
            int genreIndex = 0;
            try {

                // A non-numeric key throws here and is caught just below, so the ecchi and harem
                // extras are skipped but the main listing still loads.
                genreIndex = Integer.parseInt(key);

                // Only a genre page (type 0) has a genre index; season and year indexes are not
                // looked up. The bounds check keeps an index past the end of englishGenreSlugs
                // from throwing; a negative index still throws and is swallowed.
                if (type == 0 && genreIndex < SearchMovieActivity.englishGenreSlugs.length) {
                    if (SearchMovieActivity.englishGenreSlugs[genreIndex].contains("ecchi")) {
                        // Runs before the main listing, so these items enter the working list
                        // first, then the shuffle mixes them in; ecchi is tested before harem, so
                        // a slug containing both gets only ecchi.
                        loadGenreFilms("ecchi");
                    } else if (SearchMovieActivity.englishGenreSlugs[genreIndex].contains("harem")) {
                        loadGenreFilms("harem");
                    }
                }

            } catch (Exception e) {
            }

            if (params[0] != null) {
                // Any exception from fetching or parsing reaches the outer catch, which logs it
                // and still returns true.
                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(params[0], null));
                if (doc != null) {
                    // Each matching block becomes one item even if its link, image, status or
                    // title is missing; those fields are just left unset.
                    Elements movies = doc.select("#content .widget-post");
                    for (Element movie : movies) {
                        MediaItem film = new MediaItem();

                        Element href = movie.select("a").first();
                        if (href != null) {
                            film.setLink(href.attr("href"));
                            Element img = href.getElementsByTag("img").first();
                            if (img != null) {
                                film.setImage(img.attr("src"));
                            }
                            Element chapter = href.select("span.status").first();
                            if (chapter != null) {
                                film.setChapter(chapter.text());
                            }
                        }

                        Element name = movie.select("div.tenphim-hinhanh a h2").first();
                        if (name != null) {
                            film.setName(name.text());
                        }


                        film.setAniVN(true);// danh dau anime phat hanh vn
                        work.add(film);
                        // One progress update per item, so the UI refreshes once for each added
                        // item.
                        publishProgress();

                    }
                    // type 1 uses only the season source. Other types use the genre or year ah
                    // list and, for genres only, the JSON list, each guarded by its own remote
                    // config flag.
                    if(type!=1) {
                        // lay anime trong season 1
                        if(RemoteConfigKt.isS1Enable()){
                            // Each extra loader catches its own exceptions, so a failing source
                            // never prevents the pagination below from being built.
                            loadAhFilms();
                        }
                        // lay anime trong season 3
                        if(RemoteConfigKt.isS3Enable()){
                            loadJsonFilms();
                        }
                    }
                    else{
                        if(RemoteConfigKt.isS3Enable()){
                            loadSeasonFilms();
                        }
                    }
                    synchronized (work) {
                        // Collections.shuffle reads and swaps many elements, and the synchronized
                        // wrapper does not make that whole sequence atomic, so the list's monitor
                        // is held while a UI-thread copy may run; earlier progress updates showed
                        // items in load order.
                        Collections.shuffle(work);
                    }
                    // lấy loadmore
                    Elements pageLinks = doc.select("#content .pagination a.pagelink");
                    // pageCount defaults to the number of page links and is replaced by the number
                    // parsed from the last link only when that link's text contains the marker
                    // word.
                    if (pageLinks != null && pageLinks.size() > 0) {
                        Element last = pageLinks.last();
                        pageCount = pageLinks.size();
                        if (last != null) {
                            if (last.text().toLowerCase().contains("cuối")) {
                                String last_page = last.attr("href");
                                // Example: an href ending in "/trang-12.html" gives "12" and
                                // pageCount 12; a non-numeric result keeps the link count, and an
                                // href without ".html" makes substring throw, reaching the outer
                                // catch with pages still empty.
                                String pageNumber = last_page.substring(last_page.lastIndexOf("-") + 1, last_page.lastIndexOf(".html")).trim();

                                try {
                                    pageCount = Integer.parseInt(pageNumber);
                                } catch (Exception e) {

                                }
                            }
                        }

                        // With pageCount 5 or less every page gets an entry; above 5, the loop
                        // adds pages 1 to 4 and then breaks after the marker and last page, so
                        // pageCount 12 gives 1, 2, 3, 4, >>, 12.
                        for (int i = 0; i < pageCount; i++) {
                            Episode episode = new Episode();
                            episode.setName("" + (i + 1));
                            // Page URLs replace the base URL's "/trang-1.html" or ".html" end.
                            // With base "x/y/trang-1.html" or "x/y.html", page 3 becomes
                            // "x/y/trang-3.html".
                            episode.setLink(urlMap.get(key).replaceAll("(/trang-1)?\\.html$", "") + "/trang-" + (i + 1) + ".html");
                            this.pages.add(episode);
                            if (i >= 3 && pageCount > 5) {
                                Episode more_step = new Episode();
                                more_step.setName(">>");
                                // "more" is a marker value rather than a page URL, so whatever
                                // handles page entries must treat it separately.
                                more_step.setLink("more");
                                this.pages.add(more_step);
                                Episode episode_latest = new Episode();
                                episode_latest.setName("" + pageCount);
                                episode_latest.setLink(urlMap.get(key).replaceAll("(/trang-1)?\\.html$", "") + "/trang-" + pageCount + ".html");
                                this.pages.add(episode_latest);
                                break;
                            }
                        }


                    }
                }

            }
        } catch (Exception e) {
            // Errors after the network check are only logged, so no no-connection toast is shown
            // for them.
            Log.e("FILMLOG", "ERROR: " + e.toString());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Runs on the UI thread for each publishProgress call, handing the current working list to
     * AppUtils.copyItems before notifying the callback.
     */
    protected void updateProgress(Void... values) {
        super.onProgressUpdate(values);
        AppUtils.copyItems(films, work);
        callback.onNewVideosUpdated();

    }

    /**
     * Runs on the UI thread after loading; the toast appears only for the offline case, and the
     * final copy is what makes the shuffled order visible.
     */
    protected void showResult(Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        AppUtils.copyItems(films, work);
        // Reports the page count from the listing, or the constructor's value when no pagination
        // was found.
        callback.onSliderPageChanged(pageCount);
    }


    /**
     * For genres the URL is getAnime() plus the genre slug; for type 2 it becomes
     * getYearOfReleaseMovie() plus the year at index key. The slug lookup runs first for every
     * type, so a year key must also be a valid genre index or the method returns without loading.
     */
    private void loadAhFilms() {
        try {
            String slug = SearchMovieActivity.vietnameseGenreSlugs[Integer.parseInt(key)];

            String url = RemoteConfigKt.getAnime() + "/" + slug;
            if (this.type == 2) {
                url = RemoteConfigKt.getYearOfReleaseMovie() + "/" + YearCreateActivity.years[Integer.parseInt(key)];
            }


            Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
            if (doc != null) {
                Elements movies = doc.select("#ah-container .ah-col-film");
                if (movies != null && movies.size() > 0) {
                    for (Element movie : movies) {
                        MediaItem film = new MediaItem();

                        // The last link and last image in each block are used, unlike the other
                        // loaders, which take the first.
                        Element href = movie.getElementsByTag("a").last();
                        // Blocks without a link are skipped entirely here, whereas the main
                        // listing adds them with empty fields.
                        if (href != null) {
                            film.setLink(href.attr("href"));
                            Element img = href.getElementsByTag("img").last();
                            if (img != null) {
                                film.setImage(img.attr("src"));
                            }

                            Element chapter = movie.select(".number-ep-film").first();
                            if (chapter != null) {
                                film.setChapter(chapter.text());
                            }

                            Element name = movie.select(".name-film").first();
                            if (name != null) {
                                film.setName(name.text());
                            }


                            work.add(film);
                            publishProgress();
                        }

                    }

                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns at once for year pages. Reads the list_data array of the JSON response, and falls
     * back to loadHtmlFilms when the response is null, list_data is missing or the array is empty.
     */
    private void loadJsonFilms() {
        if (this.type == 2) {
            return;
        }

        try {
            String slug = SearchMovieActivity.vietnameseGenreSlugs[Integer.parseInt(key)];

            String url = RemoteConfigKt.getConfigTypeAnime2() + slug;
            // The slug is appended, so this check only catches an empty config value
            // combined with an empty slug.
            if(!url.isEmpty()) {
                String response = HttpHelper.getInstance().getResponse(url, null);

                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("list_data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("list_data");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject movie = jsonArray.getJSONObject(i);

                                MediaItem film = new MediaItem();
                                // getString throws for a missing field, which is caught below, so
                                // one incomplete entry drops it and every later entry while
                                // keeping earlier ones, and no fallback runs.
                                film.setName(movie.getString("tenphim"));

                                film.setChapter(movie.getString("tap"));

                                film.setImage(movie.getString("hinhanh"));

                                film.setLink(movie.getString("linkthongtinphim"));

                                film.setYear(movie.getString("nam"));
                                film.setDescription(movie.getString("mota"));
                                // Items from the JSON and HTML genre sources and from the season
                                // source are flagged with setTopAnime, while the main listing uses
                                // setAniVN and the ecchi and harem source uses setAniSubHd.
                                film.setTopAnime(true);

                                work.add(film);
                                publishProgress();

                            }
                        } else {
                            loadHtmlFilms();
                        }
                    } else {
                        loadHtmlFilms();
                    }
                } else {
                    loadHtmlFilms();
                }
            }


        } catch (Exception e) {
        }

    }

    /**
     * Fallback for loadJsonFilms: builds the URL from getAnimeS2(), the genre slug and ".html",
     * and parses the same film_item layout as the season loader.
     */
    private void loadHtmlFilms() {
        try {
            String slug = SearchMovieActivity.vietnameseGenreSlugs[Integer.parseInt(key)];

            String url = RemoteConfigKt.getAnimeS2() + "/" + slug + ".html";
            if(!url.isEmpty()) {

                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
                if (doc != null) {

                    Elements films_on_page = doc.select("div.film-list div.film_item");
                    for (Element film : films_on_page) {

                        MediaItem movie = new MediaItem();
                        Element href = film.select("a").first();
                        if (href != null) {
                            movie.setLink(href.attr("href"));
                            Element img = href.getElementsByTag("img").first();
                            if (img != null) {
                                movie.setImage(img.attr("src"));
                            }
                        }

                        Element mode_chapter = film.select("div.mode span.time").first();
                        if (mode_chapter != null) {
                            movie.setChapter(mode_chapter.text());
                        }

                        Element mode_viewed = film.select("div.mode span.viewed").first();
                        if (mode_viewed != null) {
                            movie.setView(mode_viewed.text());
                        }

                        Element mode_year = film.select("div.mode span.year").first();
                        if (mode_year != null) {
                            movie.setYear(mode_year.text());
                        }

                        Element tooltip_title = film.select("div.noidung h3.tooltip_title").first();
                        if (tooltip_title != null) {
                            movie.setTitle(tooltip_title.text());
                            // The tooltip title fills both title and name, so an item without it
                            // has neither.
                            movie.setName(tooltip_title.text());
                        }

                        Element tooltip_content = film.select("div.noidung div.tooltip_content").first();
                        if (tooltip_content != null) {
                            movie.setDescription(tooltip_content.text());
                        }
                        movie.setTopAnime(true);
                        work.add(movie);
                        publishProgress();
                    }


                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Used only when type is 1; key is used as a string key into quarterUrls rather than parsed as
     * an index, so it does not need to be numeric here.
     */
    private void loadSeasonFilms() {
        try {
            String seasonUrl = AnimeSeasonActivity.quarterUrls.get(key);
            Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(seasonUrl, null));
            if (doc != null) {

                Elements films_on_page = doc.select("div.film-list div.film_item");
                for (Element film : films_on_page) {

                    MediaItem movie = new MediaItem();
                    Element href = film.select("a").first();
                    if (href != null) {
                        movie.setLink(href.attr("href"));
                        Element img = href.getElementsByTag("img").first();
                        if (img != null) {
                            movie.setImage(img.attr("src"));
                        }
                    }

                    Element mode_chapter = film.select("div.mode span.time").first();
                    if (mode_chapter != null) {
                        movie.setChapter(mode_chapter.text());
                    }

                    Element mode_viewed = film.select("div.mode span.viewed").first();
                    if (mode_viewed != null) {
                        movie.setView(mode_viewed.text());
                    }

                    Element mode_year = film.select("div.mode span.year").first();
                    if (mode_year != null) {
                        movie.setYear(mode_year.text());
                    }

                    Element tooltip_title = film.select("div.noidung h3.tooltip_title").first();
                    if (tooltip_title != null) {
                        movie.setTitle(tooltip_title.text());
                        movie.setName(tooltip_title.text());
                    }

                    Element tooltip_content = film.select("div.noidung div.tooltip_content").first();
                    if (tooltip_content != null) {
                        movie.setDescription(tooltip_content.text());
                    }
                    movie.setTopAnime(true);
                    work.add(movie);
                    publishProgress();
                }

            }
        } catch (Exception e) {

        }
    }

    //load anime theo the loai ecchi hoac harem
    private void loadGenreFilms(String genre) {
        try {
            String baseUrl = RemoteConfigKt.getConfigAnime18();
            // A missing or empty config value skips this source silently.
            if (baseUrl == null || baseUrl.isEmpty()) return;
            // Any genre other than "harem" gets the ecchi path.
            String url = baseUrl + "the-loai/anime-ecchi/";
            if (genre.equals("harem")) {
                url = baseUrl + "the-loai/anime-harem/";
            }
            String html = HttpHelper.getInstance().getResponse(url, null);
            Document doc = Jsoup.parse(html);
            if (doc != null) {

                Elements films_on_page = doc.select(".block-body .list-film .item");
                if (films_on_page != null && films_on_page.size() > 0) {
                    for (Element film : films_on_page) {

                        MediaItem movie = new MediaItem();
                        Element href = film.select(".poster").first();
                        if (href != null) {
                            movie.setLink(href.attr("href"));
                            Element img = href.getElementsByTag("img").first();
                            if (img != null) {
                                String image_src = img.attr("src");
                                if (!image_src.startsWith("http")) {
                                    // Relative image paths are joined to the base URL without its
                                    // last character, so with a base of "B/" and a src of
                                    // "/img/a.jpg" the result is "B/img/a.jpg".
                                    image_src = baseUrl.substring(0, baseUrl.length() - 1) + image_src;
                                }
                                movie.setImage(image_src);
                            }
                        }

                        Element chapter = film.select(".status").first();
                        if (chapter != null) {
                            // Strips the "-VietSub" suffix from the status text, so "Tập
                            // 5-VietSub" becomes "Tập 5".
                            movie.setChapter(chapter.text().replace("-VietSub", ""));
                        }

                        Element name = film.select(".name").first();
                        if (name != null) {
                            movie.setName(name.text());
                        }

                        movie.setAniSubHd(true);
                        work.add(movie);
                        publishProgress();

                    }


                }
            }
        } catch (Exception e) {
        }


    }


}
