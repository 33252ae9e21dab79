/*
 * Fetches a JSON array from one URL off the main thread and turns each object into a MediaItem
 * flagged as Japanese anime. The parsed items are shuffled and then handed to the caller's list.
 * The steps follow AsyncTask order: onPreExecute shows the loading state, and doInBackground fills
 * the private loaded list. onProgressUpdate fires once per kept item, and onPostExecute copies
 * loaded into animes before notifying the HomeView. The caller's list is only changed on the main
 * thread.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimeListLoader extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> animes;
    private HomeView listener;
    private String url;
    /**
     * Filled on the worker thread and copied into animes only in onPostExecute, so the two threads
     * never share the caller's list.
     */
    private final ArrayList<MediaItem> loaded = new ArrayList<>();

    public AnimeListLoader(Activity activity, ArrayList<MediaItem> animes, HomeView listener, String url) {
        this.activity = activity;
        this.animes = animes;
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        loaded.clear();
        try {
            // Only this early return yields false. An exception further down is caught and still
            // returns true, so the toast in onPostExecute appears only when there is no network.
            if (!AppUtils.isNetworkAvailable(activity)) return false;
            String json = HttpHelper.getInstance().getResponse(url, null);
            if (json != null) {
                JSONArray arr = new JSONArray(json);
                for (int m = 0; m < arr.length(); m++) {
                    JSONObject object = arr.getJSONObject(m);
                    MediaItem videoItem = new MediaItem();
                    // getString and getInt throw when a key is missing. Such an item is skipped
                    // and parsing continues with the next one.
                    try {
                        videoItem.setId(object.getString("id"));
                        videoItem.setName(object.getString("name"));
                        videoItem.setImage(object.getString("thumb"));
                        videoItem.setLink(object.getString("link"));
                        videoItem.setYear(object.getString("year"));
                        // The integer "time" value becomes the chapter text, e.g. 24 becomes "24".
                        videoItem.setChapter("" + object.getInt("time"));
                    } catch (JSONException e) {
                        continue;
                    }
                    videoItem.setAnimeJapanese(true);
                    loaded.add(videoItem);
                    publishProgress();
                }
                // The shuffle runs only after the whole array has parsed.
                Collections.shuffle(loaded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Runs on the main thread once for each item passed to publishProgress.
        listener.onLoadFailed();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Replaces the caller's contents wholesale. If the outer catch fired, loaded keeps the
        // items parsed before the failure, in server order, because the shuffle was skipped.
        animes.clear();
        animes.addAll(loaded);
        if (!result) Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        listener.onEmpty();
    }
}
