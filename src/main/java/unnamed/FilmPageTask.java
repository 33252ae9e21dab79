/*
 * Loads one listing page of film_item blocks into the caller's film list, shuffles it and rebuilds
 * the page-navigation entries from the page's pagination list. Unlike AnimeListTask, it writes the
 * caller's list directly on the background thread and publishes no progress, so the UI sees the
 * films only after onPostExecute. Page entry links are urlMap.get(key) followed by a "?page=N"
 * query. The callback gets showLoading before the work and onSliderPageChanged(pageCount) after
 * it.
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

public class FilmPageTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> films;
    private HomeView callback;
    private int pageCount = 0;
    private ArrayList<Episode> pages;
    private HashMap<String, String> urlMap;
    private String key;

    @Override
    protected Boolean doInBackground(String... params) {
        return fetchFilmsAndPages(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * The lists are kept by reference and filled in place; pageCount is reported unchanged if the
     * page has no pagination list.
     */
    public FilmPageTask(Activity activity, ArrayList<MediaItem> filmList, HomeView homeCallback, int pageCount, ArrayList<Episode> pageList, String key, HashMap<String, String> urls) {
        this.activity = activity;
        this.films = filmList;
        this.callback = homeCallback;
        this.pageCount = pageCount;
        this.pages = pageList;
        this.key = key;
        this.urlMap = urls;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    /**
     * Both lists are cleared first, so a failed or empty fetch leaves them empty rather than
     * holding the previous page. Returns false when there is no network or when the fetch or parse
     * fails before the films are read; errors are logged, and a later one keeps the films.
     */
    protected Boolean fetchFilmsAndPages(String... params) {
        films.clear();
        pages.clear();
        // Set once the films are read and shuffled, so the catch below can return true for an
        // error that happens only while reading pagination.
        boolean loaded = false;

        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                return false;
            }
            if (params[0] != null) {
                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(params[0], null));
                if (doc != null) {
                    Elements films_on_page = doc.select("div.film-list div.film_item");
                    for (Element film: films_on_page) {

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

                        // The caller's list is changed on the background thread, so nothing on the
                        // UI thread should read it until onPostExecute.
                        films.add(movie);
                    }
                    Collections.shuffle(films);
                    loaded = true;

                    Elements pageLinks = doc.select("ul.pagination li");
                    if(pageLinks != null && pageLinks.size()>0){
                        Element last = pageLinks.last();

                        if (last != null) {
                            // The last item is read as the page count unless its link has a rel
                            // attribute, in which case the item before it is used; with items 1,
                            // 2, 3, 9 and a final link carrying rel, pageCount becomes 9.
                            if (last.select("a").first() != null && (!last.select("a").first().hasAttr("rel"))) {

                                // Non-numeric link text makes parseInt throw; the catch then
                                // returns true with films kept and no page entries.
                                pageCount = Integer.parseInt(last.select("a").first().text());
                            } else {
                                // A list with only one item makes the index -1 here, which throws
                                // into the catch with films kept.
                                Element beforeLast = pageLinks.get(pageLinks.size() - 2);
                                if (beforeLast != null && beforeLast.select("a").first() != null) {

                                    pageCount = Integer.parseInt(beforeLast.select("a").first().text());

                                }

                            }
                            // Same truncation as in AnimeListTask: pageCount 8 gives 1, 2, 3, 4,
                            // >>, 8, and pageCount 5 lists all five pages.
                            for(int i=0;i<pageCount;i++) {
                                Episode episode = new Episode();
                                episode.setName("" + (i + 1));
                                // Example: base "B" and page 3 give "B?page=3".
                                episode.setLink(urlMap.get(key) + "?page=" + (i + 1));
                                this.pages.add(episode);
                                if (i >= 3 && pageCount > 5) {
                                    Episode more_step = new Episode();
                                    more_step.setName(">>");
                                    more_step.setLink("more");
                                    this.pages.add(more_step);
                                    Episode episode_latest = new Episode();
                                    episode_latest.setName("" + pageCount);
                                    episode_latest.setLink(urlMap.get(key) + "?page=" + (pageCount));
                                    this.pages.add(episode_latest);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FILMLOG", "ERROR: " + e.toString());
            e.printStackTrace();
            return loaded;
        }

        return true;
    }


    /**
     * Unlike AnimeListTask, there is no copy step here, because films was filled directly on the
     * background thread.
     */
    protected void showResult(Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        callback.onSliderPageChanged(pageCount);
    }
}
