/*
 * Loads one JSON array of media entries on a worker thread and, when done, replaces the caller's
 * list with them in shuffled order. Each parsed item sends an empty progress update that calls the
 * view's onLoadFailed, and onPostExecute then calls onEmpty. Only being offline gives a false
 * result and the toast. Every other error is printed and returns true with the items read so far.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLoadTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    /** This load's items, filled on the worker thread. */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /** The caller's list, changed only on the main thread, once the load ends. */
    private ArrayList<MediaItem> shown;
    private HomeView listener;

    public JsonLoadTask(Activity activity, ArrayList<MediaItem> items, HomeView listener) {
        this.activity = activity;
        this.shown = items;
        this.listener = listener;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        this.listener.showLoading();
    }

    protected Boolean doInBackground(String... params) {
        this.items.clear();
        try {
            if (!AppUtils.isNetworkAvailable(this.activity)) {
                return Boolean.valueOf(false);
            }
            // params[0] is the feed URL. A null response skips parsing and the shuffle, so the
            // caller's list ends up empty.
            String response = HttpHelper.getInstance().getResponse(params[0], null);
            if (response != null) {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    item.setName(jsonObject.getString("name"));
                    item.setImage(jsonObject.getString("thumb"));
                    item.setLink(jsonObject.getString("link"));
                    // Here "year" is stored as the year. Every key must be present: getString or
                    // getInt throws on a missing key, which ends the loop and keeps the earlier
                    // items.
                    item.setYear(jsonObject.getString("year"));
                    item.setCover(jsonObject.getString("cover"));
                    // Type 1 and any value outside 0 to 19 leave every source flag unset.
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
                    this.items.add(item);
                    publishProgress(new Void[0]);
                }
                // Skipped when parsing throws, so a partial list keeps its feed order.
                Collections.shuffle(this.items);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Boolean.valueOf(true);
    }

    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Called once per parsed item and does not touch either list.
        this.listener.onLoadFailed();
    }

    protected void onPostExecute(Boolean value) {
        super.onPostExecute(value);
        // The caller's list is replaced on every outcome. When offline it becomes empty, since the
        // offline check returns before anything is read.
        this.shown.clear();
        this.shown.addAll(this.items);
        if (!value.booleanValue()) {
            Toast.makeText(this.activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        this.listener.onEmpty();
    }
}
