/*
 * Searches up to three sources on a background thread and appends the results to the shared items
 * list in a fixed order. First comes the page at the first argument, then a slug lookup on the
 * configured search API, then the page at the second argument. Each parser catches its own
 * exceptions, so one failing source leaves the others' results in place. Every item added
 * publishes progress, and completion shows a toast when offline and calls onSliderLoaded with 0.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FetchSearchTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView listener;
    /**
     * Joined to the search API base with a "/" to form the URL that parseAhFilms fetches.
     */
    private String slug;

    public FetchSearchTask(Activity activity, ArrayList<MediaItem> items, HomeView listener, String slug) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.slug = slug;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return runSearch(params);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        notifyProgress(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        showResult(success);
    }

    protected Boolean runSearch(String... params) {
        // Cleared on the background thread, so an offline run returns with the list empty.
        items.clear();
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                // Both arguments are read, so execute needs two; a null or empty one skips its
                // source.
                if (params[0] != null && !params[0].isEmpty()) {
                    parseMovie4uPosts(params[0]);
                }
                // The slug lookup depends on the second argument, not on slug, and runs before
                // that argument's page is parsed.
                if (params[1] != null && !params[1].isEmpty()) {
                    parseAhFilms();
                    parseAniVNPosts(params[1]);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("DATOTA", "ERROR: " + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    protected void showResult(Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        listener.onSliderLoaded(0);
    }

    protected void notifyProgress(Void... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread for each publishProgress call made by the parsers.
        listener.onLoadFailed();
    }

    private void parseAniVNPosts(String url) {
        try {
            String response = HttpHelper.getInstance().getResponse(url, null);
            Document document = Jsoup.parse(response);
            if (document != null) {
                for (Element element : document.select("#content .widget-post")) {
                    MediaItem item = new MediaItem();
                    // Link, image and status come from the block's first anchor. A block without
                    // one still yields an item, holding only a name if one is found.
                    Element el = element.select("a").first();
                    if (el != null) {
                        item.setLink(el.attr("href"));
                        Element image = el.getElementsByTag("img").first();
                        if (image != null) {
                            item.setImage(image.attr("src"));
                        }
                        Element status = el.select("span.status").first();
                        if (status != null) {
                            item.setChapter(status.text());
                        }
                    }
                    el = element.select("div.tenphim-hinhanh a h2").first();
                    if (el != null) {
                        item.setName(el.text());
                    }
                    item.setAniVN(true);
                    items.add(item);
                    publishProgress();
                }
            }
        } catch (Exception e) {
            Log.e("DATOTA", "ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void parseMovie4uPosts(String url) {
        try {
            String response = HttpHelper.getInstance().getResponse(url, null);
            Document document = Jsoup.parse(response);
            if (document != null) {
                for (Element element : document.select("#contenedor .contenido .box .box_item .peliculas .items .item")) {
                    MediaItem item = new MediaItem();
                    Element el = element.select("a").first();
                    if (el != null) {
                        item.setLink(el.attr("href"));
                        Element image = el.getElementsByTag("img").first();
                        if (image != null) {
                            item.setImage(image.attr("src"));
                        }
                        // The name field gets the .fixyear text and the chapter field gets the
                        // span.imdb text, both searched only inside the first anchor.
                        Element year = el.select(".fixyear").first();
                        if (year != null) {
                            item.setName(year.text());
                        }
                        Element imdb = el.select("span.imdb").first();
                        if (imdb != null) {
                            item.setChapter(imdb.text());
                        }
                    }
                    item.setMovie4u(true);
                    items.add(item);
                    publishProgress();
                }
            }
        } catch (Exception e) {
            Log.e("DATOTA", "ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void parseAhFilms() {
        try {
            String url = RemoteConfigKt.getSearchMovieApi() + "/" + slug;
            String response = HttpHelper.getInstance().getResponse(url, null);
            Document document = Jsoup.parse(response);
            if (document != null) {
                Elements elements = document.select("#ah-container .ah-col-film");
                if (elements != null && elements.size() > 0) {
                    for (Element element : elements) {
                        MediaItem item = new MediaItem();
                        // Unlike the other parsers here, a block is added only when its last
                        // anchor exists, and chapter and name are then searched in the whole
                        // block.
                        Element el = element.getElementsByTag("a").last();
                        if (el != null) {
                            item.setLink(el.attr("href"));
                            Element image = el.getElementsByTag("img").last();
                            if (image != null) {
                                item.setImage(image.attr("src"));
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
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DATOTA", "ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
