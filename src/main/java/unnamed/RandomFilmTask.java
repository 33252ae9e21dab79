/*
 * Loads one page of film_item entries into the caller's list in shuffled order, with no pagination
 * and no progress updates. The list is cleared and filled on the background thread, and the UI
 * thread only shows a toast on failure and then calls onLoadFailed.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RandomFilmTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> films;
    private HomeView callback;

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0] is read; a null value loads nothing and still returns true.
        return fetchFilmList(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * filmList is kept by reference and cleared and filled in place by this task.
     */
    public RandomFilmTask(Activity activity, ArrayList<MediaItem> filmList, HomeView homeCallback) {
        this.activity = activity;
        this.films = filmList;
        this.callback = homeCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    /**
     * The list is cleared first, so any error leaves it empty or partly filled. Returns false
     * when there is no network or when loading fails; errors are logged.
     */
    protected Boolean fetchFilmList(String... params) {
        films.clear();

        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                return false;
            }
            if (params[0] != null) {
                // An exception from fetching or parsing reaches the catch below and makes the task
                // return false.
                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(params[0], null));
                if (doc != null) {
                    Elements films_on_page = doc.select("div.film-list div.film_item");
                    // Each block becomes one item even when its link, image or tooltip is missing;
                    // those fields stay unset.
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
                        // Every item gets the top-anime flag, as in FilmPageTask.
                        movie.setTopAnime(true);

                        films.add(movie);
                    }
                    // Shuffled once after every item is added, so the caller never sees the page
                    // order.
                    Collections.shuffle(films);
                }
            }
        } catch (Exception e) {
            Log.e("FILMLOG", "ERROR: " + e.toString());
            e.printStackTrace();
            // Unlike FilmPageTask, any error here returns false, even when some items were already
            // added, so the toast can appear with a partly filled list.
            return false;
        }

        return true;
    }


    /**
     * Runs on the UI thread. onLoadFailed is called after every run, including successful ones,
     * and the toast appears only when there was no network or loading failed.
     */
    protected void showResult(Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }

        callback.onLoadFailed();
    }
}
