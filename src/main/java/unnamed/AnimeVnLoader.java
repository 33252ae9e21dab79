/*
 * Scrapes one list page, at the URL passed as args[0], into MediaItem entries flagged as AnimeVN,
 * and replaces the caller's list with them once the task ends. doInBackground fills a private list
 * through loadAnimeVnList, and onPostExecute clears items and adds all of those entries on the UI
 * thread.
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

/**
 * Loads the list page at args[0] from the AnimeVN source, shuffles it and copies it into the
 * caller's list when the task finishes. Unlike the other loaders, it never publishes progress, so
 * the listener only hears about the result when the task finishes.
 */
public class AnimeVnLoader extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView listener;
    /**
     * A plain list. doInBackground fills it, and it is read only in onPostExecute, which AsyncTask
     * runs after the background work has returned.
     */
    private final ArrayList<MediaItem> loaded = new ArrayList<>();

    public AnimeVnLoader(Activity activity, ArrayList<MediaItem> items, HomeView listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    /**
     * Returns false when offline or when loadAnimeVnList throws, and both cases show the
     * no-connection toast. A failure partway through leaves the items parsed so far in loaded,
     * unshuffled.
     */
    @Override
    protected Boolean doInBackground(String... args) {
        loaded.clear();
        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                return false;
            }
            loadAnimeVnList(args[0]);
        } catch (Exception ex) {
            Log.e("AnimeLoader", "ERROR: " + ex.toString());
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // The caller's list is replaced rather than appended to, so it ends up empty when nothing
        // loaded.
        items.clear();
        items.addAll(loaded);
        listener.onLoadFailed();
    }

    private void loadAnimeVnList(String url) {
        try {
            // Links on this site are relative and get the domain4 prefix. The list itself is
            // fetched from the page URL the caller passed.
            String domain = RemoteConfigKt.getConfigDomain4();
            if (url != null && !url.isEmpty()) {

                Document animeVnDoc = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));
                if (animeVnDoc != null) {
                    Elements animeVnDivs = animeVnDoc.select("#main .list_movie ul li");
                    for (Element div : animeVnDivs) {
                        MediaItem it = new MediaItem();

                        // The image comes from the data-original attribute rather than src. The
                        // link and name come from the block's last anchor.
                        Element element = div.select(".thumb img").first();
                        if (element != null) {
                            it.setImage(element.attr("data-original"));
                        }

                        element = div.select("a").last();
                        if (element != null) {
                            it.setLink(domain + element.attr("href"));
                            it.setName(element.text());
                        }

                        element = div.select(".information .episodes").first();
                        if (element != null) {
                            it.setChapter(element.text());
                        }

                        element = div.select(".information .year").first();
                        if (element != null) {
                            it.setYear(element.text());
                        }

                        it.setAnimeVN(true);
                        loaded.add(it);
                    }

                    Collections.shuffle(loaded);
                }
            }

        } catch (Exception e) {
            // Rethrowing passes the failure to doInBackground, whose catch turns any parse or
            // network error into a false result.
            throw new RuntimeException(e);
        }
    }
}
