/*
 * Loads a JSON array from the URL given as the first execute argument and maps each object to a
 * MediaItem. Each item gets exactly one category flag, chosen from its numeric "type". The items
 * are shuffled and copied into the caller's list on the main thread. It uses the same callback
 * sequence as the anime list loader: showLoading, then one progress call per item, then onEmpty
 * after the copy.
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

public class CategoryLoader extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> animes;
    private HomeView listener;
    /**
     * Worker-thread buffer. The caller's animes list is only touched in onPostExecute.
     */
    private final ArrayList<MediaItem> loaded = new ArrayList<>();

    public CategoryLoader(Activity activity, ArrayList<MediaItem> animes, HomeView listener) {
        this.activity = activity;
        this.animes = animes;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        loaded.clear();
        try {
            // This is the only path that returns false and triggers the no-connection toast.
            if (!AppUtils.isNetworkAvailable(activity)) return false;
            // params[0] is the URL, so execute must be called with at least one argument.
            String json = HttpHelper.getInstance().getResponse(params[0], null);
            if (json != null) {
                JSONArray arr = new JSONArray(json);
                for (int m = 0; m < arr.length(); m++) {
                    JSONObject object = arr.getJSONObject(m);
                    MediaItem videoItem = new MediaItem();
                    // There is no per-item try here. A missing key throws out of the loop, and the
                    // outer catch keeps only the items added so far, unshuffled.
                    videoItem.setName(object.getString("name"));
                    videoItem.setImage(object.getString("thumb"));
                    videoItem.setLink(object.getString("link"));
                    videoItem.setYear(object.getString("year"));
                    videoItem.setCover(object.getString("cover"));
                    // Maps the type code to one flag, e.g. type 2 sets topChart and type 8 sets
                    // animeFilm. Codes 1 and any value not listed set no flag, but the item is
                    // still added.
                    switch (object.getInt("type")) {
                        case 0:
                            videoItem.setClip(true);
                            break;
                        case 2:
                            videoItem.setTopChart(true);
                            break;
                        case 3:
                            videoItem.setTopAnime(true);
                            break;
                        case 4:
                            videoItem.setAnimeJapanese(true);
                            break;
                        case 5:
                            videoItem.setAnimeBT(true);
                            break;
                        case 6:
                            videoItem.setAnimeVN(true);
                            break;
                        case 7:
                            videoItem.setAniVN(true);
                            break;
                        case 8:
                            videoItem.setAnimeFilm(true);
                            break;
                        case 9:
                            videoItem.setAnimeZ(true);
                            break;
                        case 10:
                            videoItem.setAnimeS9(true);
                            break;
                        case 11:
                            videoItem.setAnimeX(true);
                            break;
                        case 12:
                            videoItem.setAnimeYT(true);
                            break;
                        case 13:
                            videoItem.setMovie4u(true);
                            break;
                        case 14:
                            videoItem.setVideo(true);
                            break;
                        case 15:
                            videoItem.setAniTrailer(true);
                            break;
                        case 16:
                            videoItem.setAniBil(true);
                            break;
                        case 17:
                            videoItem.setAniBat(true);
                            break;
                        case 18:
                            videoItem.setAniSubHd(true);
                            break;
                        case 19:
                            videoItem.setAniHd(true);
                            break;
                    }
                    loaded.add(videoItem);
                    // Each call triggers onProgressUpdate on the main thread.
                    publishProgress();
                }
                // Runs only after every object parsed without an exception.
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
        // Called on the main thread once per added item.
        listener.onLoadFailed();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Clear-then-add replaces the caller's contents. With no network the list ends up empty,
        // because loaded was cleared at the start.
        animes.clear();
        animes.addAll(loaded);
        if (!result) Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        listener.onEmpty();
    }
}
