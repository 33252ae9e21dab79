/*
 * Fetches a JSON array of media entries from the given URL on a background thread, turns each
 * object into a MediaItem in the caller's list, shuffles that list and reports the count to the
 * HomeView. The caller passes the list to the constructor and shares it; the task clears and fills
 * it in place, off the main thread. The callback's showLoading runs before the fetch and
 * onSliderLoaded runs after it, both on the main thread. A toast appears only when no network is
 * found.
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

public class LoadAnimeJsonTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView callback;
    private String url;

    public LoadAnimeJsonTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, String url) {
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
        // Clearing happens before the network check, so an offline run also empties the caller's
        // list and onSliderLoaded then receives 0.
        items.clear();
        try {
            // Only the offline case returns false; every other outcome ends with true, including a
            // null body or a parse error.
            if (AppUtils.isNetworkAvailable(activity)) {
                String content = HttpHelper.getInstance().getResponse(url, null);
                // A null body leaves the list empty and still counts as success.
                if (content != null) {
                    JSONArray jsonArray = new JSONArray(content);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MediaItem item = new MediaItem();
                        // getString throws if a key is missing, which jumps to the catch and skips
                        // the rest of the array and the shuffle; items added before that stay in
                        // the list.
                        item.setName(jsonObject.getString("name"));
                        item.setDescription(jsonObject.getString("desc"));
                        item.setLink(jsonObject.getString("link"));
                        item.setChapter(jsonObject.getString("chapter"));
                        item.setCover(jsonObject.getString("cover"));
                        int type = jsonObject.getInt("type");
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
                    }
                    // The shuffle runs once, after the whole array is read, so two loads of the
                    // same data can show different orders.
                    Collections.shuffle(items);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // The exception is only printed, and the method falls through to return true, so a bad
            // response shows no toast.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        if (!isSuccess) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // The count reported is the list size after loading: for example 0 offline, or the number
        // of array entries read before any error.
        callback.onSliderLoaded(items.size());
    }
}
