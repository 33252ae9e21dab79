/*
 * Fetches a JSON array from the given URL on a background thread and fills the caller's list with
 * MediaItems that hold only name, cover and id. Each added item publishes progress, and each
 * publish calls the callback's onLoadFailed on the main thread. onVideosLoaded follows once the
 * load ends, after a toast if no network was found.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadJsonItemsTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView callback;
    private String url;

    public LoadJsonItemsTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, String url) {
        super();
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
    protected Boolean doInBackground(Void... voids) {
        items.clear();
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                String content = HttpHelper.getInstance().getResponse(url, null);
                // A null body, or a parse error caught below, still returns true. A missing key in
                // any object ends the loop early and keeps the earlier items.
                if (content != null) {
                    JSONArray jsonArray = new JSONArray(content);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MediaItem item = new MediaItem();
                        item.setName(jsonObject.getString("name"));
                        item.setCover(jsonObject.getString("cover"));
                        item.setId(jsonObject.getString("id"));
                        items.add(item);
                        // Progress is delivered asynchronously, so the list may already hold
                        // further items when each onLoadFailed runs.
                        publishProgress();
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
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
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        if (!isSuccess) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        callback.onVideosLoaded();
    }
}
