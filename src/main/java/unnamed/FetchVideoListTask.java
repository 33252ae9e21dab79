/*
 * Downloads a JSON array from the URL given at construction and turns each object with content,
 * name, cover and link strings into a MediaItem flagged as video. The items are shuffled, and on
 * completion they replace the shared list's contents before the listener's onEmpty is called.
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

public class FetchVideoListTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView listener;
    private String url;
    private final ArrayList<MediaItem> loaded = new ArrayList<>();

    public FetchVideoListTask(Activity activity, ArrayList<MediaItem> items, HomeView listener, String url) {
        this.activity = activity;
        this.items = items;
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
        return parseJson(params);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        notifyProgress(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        showResult(success);
    }

    protected Boolean parseJson(Void... params) {
        loaded.clear();
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                String response = HttpHelper.getInstance().getResponse(url, null);
                // A null response adds nothing and still reports success.
                if (response != null) {
                    // A body that is not a JSON array, or an element that is not an object, throws
                    // to the outer catch. That catch keeps the items read so far, and the run
                    // still reports success.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MediaItem item = new MediaItem();
                        // getString throws when a key is absent; such an item is skipped and
                        // parsing continues with the next one.
                        try {
                            item.setChapter(jsonObject.getString("content"));
                            item.setName(jsonObject.getString("name"));
                            item.setCover(jsonObject.getString("cover"));
                            item.setLink(jsonObject.getString("link"));
                        } catch (JSONException e) {
                            continue;
                        }
                        item.setVideo(true);
                        loaded.add(item);
                        publishProgress();
                    }
                    // Shuffled after every progress call, and the shared list receives this
                    // shuffled order in showResult.
                    Collections.shuffle(loaded);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    protected void notifyProgress(Void... values) {
        super.onProgressUpdate(values);
        listener.onLoadFailed();
    }

    protected void showResult(Boolean success) {
        super.onPostExecute(success);
        // The list is replaced before the toast, on failure as well; an offline run leaves it
        // empty because loaded was cleared first.
        items.clear();
        items.addAll(loaded);
        if (!success) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        listener.onEmpty();
    }

}
