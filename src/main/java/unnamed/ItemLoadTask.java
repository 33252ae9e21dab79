/*
 * Fetches one JSON feed on a worker thread, optionally after a scraped list, and places the
 * shuffled result in the caller's list. Items collect in loaded, and each one sends a progress
 * update that only calls the view's onLoadFailed. The caller's list changes only in onPostExecute,
 * which then calls onEmpty. Errors other than being offline are printed and still give a true
 * result.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Loads the home list from a JSON array URL, optionally prefixed by scraped upcoming titles, into
 * the caller's list in place. The caller's list is filled on the UI thread once loading ends,
 * while the UI is told to refresh through progress updates.
 */
public class ItemLoadTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    /**
     * The caller's list, cleared and refilled only in onPostExecute on the main thread.
     */
    private ArrayList<MediaItem> items;
    /**
     * Worker-thread buffer, cleared at the start of doInBackground.
     */
    private final ArrayList<MediaItem> loaded = new ArrayList<>();
    private HomeView listener;

    public ItemLoadTask(Activity activity, ArrayList<MediaItem> items, HomeView listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        this.listener.showLoading();
    }

    protected Boolean doInBackground(String... params) {
        this.loaded.clear();
        try {
            if (!AppUtils.isNetworkAvailable(this.activity)) {
                return Boolean.valueOf(false);
            }
            // The upcoming items go in first, but the shuffle below mixes them with the feed
            // items, so they do not stay at the front.
            if (RemoteConfigKt.isS3Enable()) {
                loadUpcoming();
            }
            // params[0] is the feed URL. Calling execute with no argument throws here, inside the
            // try, so the task still returns true with whatever upcoming items were read,
            // unshuffled.
            String response = HttpHelper.getInstance().getResponse(params[0], null);
            if (response != null) {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    item.setName(jsonObject.getString("name"));
                    item.setImage(jsonObject.getString("thumb"));
                    item.setLink(jsonObject.getString("link"));
                    // Here the "year" value is stored as the chapter, and "cover" is required. A
                    // missing key throws and ends the loop with the earlier items kept.
                    item.setChapter(jsonObject.getString("year"));
                    item.setCover(jsonObject.getString("cover"));
                    // The type picks one source flag. Type 1 and any value outside 0 to 19 set
                    // none, and the item is still added.
                    switch (jsonObject.getInt("type")) {
                        case 0:
                            item.setClip(true);
                            break;
                        case 2:
                            item.setTopChart(true);
                            break;
                        case 3:
                            item.setTopAnime(true);
                            break;
                        case 4:
                            item.setAnimeJapanese(true);
                            break;
                        case 5:
                            item.setAnimeBT(true);
                            break;
                        case 6:
                            item.setAnimeVN(true);
                            break;
                        case 7:
                            item.setAniVN(true);
                            break;
                        case 8:
                            item.setAnimeFilm(true);
                            break;
                        case 9:
                            item.setAnimeZ(true);
                            break;
                        case 10:
                            item.setAnimeS9(true);
                            break;
                        case 11:
                            item.setAnimeX(true);
                            break;
                        case 12:
                            item.setAnimeYT(true);
                            break;
                        case 13:
                            item.setMovie4u(true);
                            break;
                        case 14:
                            item.setVideo(true);
                            break;
                        case 15:
                            item.setAniTrailer(true);
                            break;
                        case 16:
                            item.setAniBil(true);
                            break;
                        case 17:
                            item.setAniBat(true);
                            break;
                        case 18:
                            item.setAniSubHd(true);
                            break;
                        case 19:
                            item.setAniHd(true);
                            break;
                    }
                    this.loaded.add(item);
                    // Each item sends an empty progress update, so onLoadFailed runs once per
                    // item.
                    publishProgress(new Void[0]);
                }
            }
            // Inside the try, so an exception anywhere above skips the shuffle and leaves loaded
            // in the order it was read.
            Collections.shuffle(this.loaded);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Boolean.valueOf(true);
    }

    /**
     * Runs on the main thread once per published item and reads nothing from loaded.
     */
    protected void onProgressUpdate(Void... voids) {
        super.onProgressUpdate(voids);
        this.listener.onLoadFailed();
    }

    protected void onPostExecute(Boolean value) {
        super.onPostExecute(value);
        this.items.clear();
        this.items.addAll(this.loaded);
        if (!value.booleanValue()) {
            // The Toast appears only for the offline case.
            Toast.makeText(this.activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Called on every outcome, after the list has been replaced.
        this.listener.onEmpty();
    }

    /**
     * The domain is joined straight to the path with no separator. The selectors, fields and
     * TopAnime flag match HomeLoadTask's loadFilmList. Any error ends this source silently and
     * keeps the items already added.
     */
    private void loadUpcoming() {
        try {
            String domain = RemoteConfigKt.getTopAnimeDomain();
            Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(domain + "nhom/phim-sap-chieu.html", null));
            if (document != null) {
                Iterator it = document.select("div.film-list div.film_item").iterator();
                while (it.hasNext()) {
                    Element element = (Element) it.next();
                    MediaItem item = new MediaItem();
                    Element link = element.select("a").first();
                    if (link != null) {
                        item.setLink(link.attr("href"));
                        Element img = link.getElementsByTag("img").first();
                        if (img != null) {
                            item.setImage(img.attr("src"));
                        }
                    }
                    Element ep = element.select("div.mode span.time").first();
                    if (ep != null) {
                        item.setChapter(ep.text());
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
                    item.setTopAnime(true);
                    this.loaded.add(item);
                    publishProgress(new Void[0]);
                }
            }
        } catch (Exception e) {
        }
    }
}
