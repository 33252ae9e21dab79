/*
 * Scrapes a first listing page given in args[0] and then, depending on source, one or more further
 * sources, merging every result as MediaItem entries into the caller's list. doInBackground parses
 * the first page itself and then calls the private loaders in a fixed order. Each loader appends
 * to the synchronized work list and calls publishProgress, so onProgressUpdate refreshes the
 * caller's list on the UI thread. After all sources finish, the whole working list is shuffled, so
 * the final order differs from what was shown while loading. index picks the genre slug, year or
 * quarter that the extra sources request.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fills the caller's list with media items scraped from several remote pages. Which extra sources
 * run depends on source: 1 loads the quarter list only, 2 adds the year pages, and any other value
 * adds the genre pages and the JSON list. Every item is collected on the background thread and
 * copied into the list on the UI thread, and the listener is told after each add.
 */
public class AnimeListLoader2 extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    /**
     * The background thread adds here while onProgressUpdate reads on the UI thread, which is why
     * the list is wrapped as synchronized.
     */
    private final List<MediaItem> work = Collections.synchronizedList(new ArrayList<MediaItem>());
    private HomeView listener;
    /**
     * index is used as a position in vietnameseGenreSlugs or years, or as a quarterUrls key,
     * depending on which loader reads it.
     */
    private int page, source, index;

    /**
     * The arguments come in the order page, index, source, which differs from the field
     * declaration.
     */
    public AnimeListLoader2(Activity activity, ArrayList<MediaItem> items, HomeView listener, int page, int index, int source) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.index = index;
        this.page = page;
        this.source = source;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    /**
     * Returns false only when there is no network. A null args[0] skips every source and still
     * returns true, and so does any escaping exception, which is logged. The extra sources run
     * only when the first page parsed into a document.
     */
    @Override
    protected Boolean doInBackground(String... args) {
        // The working list is emptied before any network check, so a run with no connection still
        // leaves the caller with an empty list.
        work.clear();
        try {
            if (!AppUtils.isNetworkAvailable(activity)) return false;
            if (args[0] != null) {
                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(args[0], null));
                if (doc != null) {
                    // Each .widget-post block adds one item. anchor is reused: after the link and
                    // image are read, it points at the status span inside the first link, and then
                    // at the title heading found elsewhere in the block.
                    for (Element div : doc.select("#content .widget-post")) {
                        MediaItem it = new MediaItem();
                        Element anchor = div.select("a").first();
                        if (anchor != null) {
                            it.setLink(anchor.attr("href"));
                            Element img = anchor.getElementsByTag("img").first();
                            if (img != null) {
                                it.setImage(img.attr("src"));
                            }

                            anchor = anchor.select("span.status").first();
                            if (anchor != null) {
                                it.setChapter(anchor.text());
                            }
                        }

                        anchor = div.select("div.tenphim-hinhanh a h2").first();
                        if (anchor != null) {
                            it.setName(anchor.text());
                        }

                        it.setAniVN(true);
                        work.add(it);
                        publishProgress();
                    }

                    // Dispatch traced by source: 1 adds the season list. 2 adds the year-based
                    // search results and then the year pages. Any other value, such as 0, adds the
                    // genre search results and then the JSON list or its HTML fallback.
                    if (source != 1) {
                        loadSearchResults();
                        if (source != 2) {
                            loadJsonList();
                        }
                    } else {
                        loadSeasonList();
                    }

                    if (source == 2) {
                        loadYearMovies();
                    }

                    // Collections.shuffle reads and writes the list one element at a time, and the
                    // synchronized wrapper locks only single calls. This block therefore holds the
                    // list's lock for the whole shuffle.
                    synchronized (work) {
                        Collections.shuffle(work);
                    }
                }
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
        listener.onNewVideosUpdated();
        listener.onLoadFailed();
    }

    /**
     * Builds one URL from index and page. By default it is getAnime() + "/" + a genre slug; for
     * source 2 it is getYearOfReleaseMovie() + "/" + a year. Example: source 0, index 3 and page 2
     * request getAnime() + "/" + vietnameseGenreSlugs[3] + "?page=2". An index outside the array
     * throws inside the try, and this source adds nothing.
     */
    private void loadSearchResults() {
        try {
            String vietSubUrl = RemoteConfigKt.getAnime() + "/" + SearchMovieActivity.vietnameseGenreSlugs[index] + "?page=" + page;
            if (source == 2) {
                vietSubUrl = RemoteConfigKt.getYearOfReleaseMovie() + "/" + YearCreateActivity.years[index] + "?page=" + page;
            }

            Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(vietSubUrl, null));
            if (documentVietSub != null) {
                Elements div = documentVietSub.select("#ah-container .ah-col-film");

                if (div != null && div.size() > 0) {
                    for (Element element : div) {
                        MediaItem item = new MediaItem();
                        // Uses the last anchor and its last img. A block with no anchor is skipped
                        // and adds nothing.
                        Element a = element.getElementsByTag("a").last();

                        if (a != null) {
                            item.setLink(a.attr("href"));

                            Element image = a.getElementsByTag("img").last();
                            if (image != null) {
                                item.setImage(image.attr("src"));
                            }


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
        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Runs only for source 2. Example: index 5 and page 1 request getConfigDomain13() +
     * "/xem-anime/nam/" + years[5] + "/page/1". With ten years, index 0 or 9 returns before any
     * request.
     */
    private void loadYearMovies() {
        try {
            // The first and last year entries are skipped
            if (index == 0 || index == YearCreateActivity.years.length - 1) {
                return;
            }

            String vietSubUrl = RemoteConfigKt.getConfigDomain13() + "/xem-anime/nam/" + YearCreateActivity.years[index] + "/page/" + page;
            Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(vietSubUrl, null));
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

                        // Title and chapter come from inside the anchor, so a block without an
                        // anchor still adds an item that carries only the flag.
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
        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Requests getConfigTypeAnime2() with the genre slug appended directly and the page in a trang
     * parameter, then reads list_data. It falls back to loadFilmList when the response is null,
     * lacks list_data or has an empty list_data. A response that is not JSON throws in the
     * constructor and ends in the catch, with no fallback.
     */
    private void loadJsonList() {
        try {
            String sourceUrl = RemoteConfigKt.getConfigTypeAnime2() + SearchMovieActivity.vietnameseGenreSlugs[index] + "&trang=" + page;
            if (!sourceUrl.isEmpty()) {
                String response = HttpHelper.getInstance().getResponse(sourceUrl, null);
                if (response != null) {

                    JSONObject obj = new JSONObject(response);
                    if (obj.has("list_data")) {
                        JSONArray array = obj.getJSONArray("list_data");
                        if (array.length() > 0) {
                            // getString throws on a missing field, which ends the loop; the items
                            // added before that entry remain in the list.
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject child = array.getJSONObject(i);
                                MediaItem media = new MediaItem();
                                media.setName(child.getString("tenphim"));
                                media.setChapter(child.getString("tap"));
                                media.setImage(child.getString("hinhanh"));
                                media.setLink(child.getString("linkthongtinphim"));
                                media.setYear(child.getString("nam"));
                                media.setDescription(child.getString("mota"));
                                media.setTopAnime(true); // It's Top Anime
                                work.add(media);
                                publishProgress();
                            }
                        } else {
                            loadFilmList();
                        }
                    } else {
                        loadFilmList();
                    }
                } else {
                    loadFilmList();
                }
            }

        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Example: index 2 and page 3 request getAnimeS2() + "/" + vietnameseGenreSlugs[2] +
     * ".html?page=3". Each div.film_item is parsed as in loadSeasonList.
     */
    private void loadFilmList() {
        try {

            String vietSubUrl = RemoteConfigKt.getAnimeS2() + "/" + SearchMovieActivity.vietnameseGenreSlugs[index] + ".html?page=" + page;
            if (!vietSubUrl.isEmpty()) {
                Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(vietSubUrl, null));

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
     * Runs only for source 1. quarterUrls is looked up with the decimal text of index, so index 2
     * uses key "2". The page goes in a page query parameter.
     */
    private void loadSeasonList() {
        try {
            String sourceUrl = AnimeSeasonActivity.quarterUrls.get("" + index);
            Document documentVietSub = Jsoup.parse(HttpHelper.getInstance().getResponse(sourceUrl + "?page=" + page, null));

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

        } catch (Exception e) {
            // Nothing
        }
    }
}
