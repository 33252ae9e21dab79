/*
 * Loads items from a JSON array at the given URL on a background thread and hands them to the
 * caller's items list on the UI thread. Each array element becomes an item flagged AnimeYT, with
 * chapter, name, cover and link taken from its content, name, cover and playlist keys. The
 * callback gets showLoading before the fetch, onLoadFailed once per parsed item, and onEmpty after
 * items has been replaced.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimeJsonListTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView callback;
    private String url;
    private final ArrayList<MediaItem> loaded = new ArrayList<>();

    public AnimeJsonListTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, String url) {
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        loaded.clear();
        try {
            if(!AppUtils.isNetworkAvailable(activity))
                return false;

            String html = HttpHelper.getInstance().getResponse(url, null);
            if (html != null) {
                // A body that is not a JSON array throws here. The catch below leaves loaded
                // empty, and the run still returns true.
                JSONArray jArr = new JSONArray(html);

                // Extract data from json and store into ArrayList as class objects
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject json_obj = jArr.getJSONObject(i);
                    MediaItem mediaItem = new MediaItem();
                    // A missing key throws; such an item is skipped and parsing continues with the
                    // next one.
                    try {
                        mediaItem.setChapter(json_obj.getString("content"));
                        mediaItem.setName(json_obj.getString("name"));
                        mediaItem.setCover(json_obj.getString("cover"));
                        mediaItem.setLink(json_obj.getString("playlist"));
                    } catch (JSONException e) {
                        continue;
                    }
                    mediaItem.setAnimeYT(true);
                    loaded.add(mediaItem);
                    // A skipped element publishes nothing, so the progress count equals the number
                    // of items kept.
                    publishProgress();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        callback.onLoadFailed();
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        // items is replaced even on an offline run, where loaded is empty, so its old contents are
        // cleared.
        items.clear();
        items.addAll(loaded);
        if (!bool) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        callback.onEmpty();
    }

}
