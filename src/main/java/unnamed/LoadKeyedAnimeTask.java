/*
 * Fetches a JSON object from the given URL and reads the array stored under the key passed as the
 * first execute argument. Each entry in that array becomes a fully populated MediaItem in the
 * caller's list. The list is cleared and filled on the background thread. Each added item
 * publishes progress, which calls onLoadFailed on the main thread, and onEmpty is called when the
 * load ends. Only a missing network returns false and brings up the toast.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadKeyedAnimeTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView callback;
    private String url;

    public LoadKeyedAnimeTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, String url) {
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
    protected Boolean doInBackground(String... keys) {
        // Cleared before the network check, so an offline run also leaves the list empty.
        items.clear();
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                String content = HttpHelper.getInstance().getResponse(url, null);
                if (content != null) {
                    JSONObject jsonObject = new JSONObject(content);
                    // A key absent from the object yields no items and still returns true.
                    if (jsonObject.has(keys[0])) {
                        JSONArray jsonArray = jsonObject.getJSONArray(keys[0]);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The array order is kept, since this task does not shuffle. A missing
                            // or mistyped field makes the getters below throw, which stops the
                            // loop and keeps the items already added.
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            MediaItem item = new MediaItem();
                            item.setName(jsonItem.getString("name"));
                            item.setImage(jsonItem.getString("thumb"));
                            item.setLink(jsonItem.getString("link"));
                            item.setYear(jsonItem.getString("year"));
                            item.setCover(jsonItem.getString("cover"));
                            item.setKind(jsonItem.getString("category"));
                            item.setDescription(jsonItem.getString("content"));
                            // The numeric time field becomes the chapter text, so 24 is stored as
                            // "24".
                            item.setChapter(jsonItem.getInt("time") + "");
                            int type = jsonItem.getInt("type");
                            // Unknown types (1 and above 19) set no flag
                            switch (type) {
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
                            items.add(item);
                            // One progress publish per item, so an array of 20 entries gives 20
                            // onLoadFailed calls.
                            publishProgress();
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Errors are printed and the method still returns true, so a bad response shows no
            // toast.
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
        // onEmpty runs on every outcome, offline included.
        callback.onEmpty();
    }
}
