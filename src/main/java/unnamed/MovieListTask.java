package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the hot-movie list of HotMovieActivity from the host API given as params[0]: a JSON array
 * of {name, thumb, link, year, cover, type}, the shape of the other JSON catalogs, where type
 * names the site flag as in JsonLoadTask. Items keep the server's order.
 */
public class MovieListTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> movies;
    private HomeView listener;

    public MovieListTask(Activity activity, ArrayList<MediaItem> movies, HomeView listener) {
        this.activity = activity;
        this.movies = movies;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    /**
     * Returns false only when offline; a malformed entry ends the list at that item.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        movies.clear();
        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                return false;
            }
            String response = HttpHelper.getInstance().getResponse(params[0], null);
            if (response != null) {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    item.setName(jsonObject.getString("name"));
                    item.setImage(jsonObject.getString("thumb"));
                    item.setLink(jsonObject.getString("link"));
                    item.setYear(jsonObject.getString("year"));
                    item.setCover(jsonObject.getString("cover"));
                    setFlag(item, jsonObject.getInt("type"));
                    movies.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Type 1 and unknown codes leave every flag false.
     */
    private static void setFlag(MediaItem item, int type) {
        switch (type) {
            case 0: item.setClip(true); break;
            case 2: item.setTopChart(true); break;
            case 3: item.setTopAnime(true); break;
            case 4: item.setAnimeJapanese(true); break;
            case 5: item.setAnimeBT(true); break;
            case 6: item.setAnimeVN(true); break;
            case 7: item.setAniVN(true); break;
            case 8: item.setAnimeFilm(true); break;
            case 9: item.setAnimeZ(true); break;
            case 10: item.setAnimeS9(true); break;
            case 11: item.setAnimeX(true); break;
            case 12: item.setAnimeYT(true); break;
            case 13: item.setMovie4u(true); break;
            case 14: item.setVideo(true); break;
            case 15: item.setAniTrailer(true); break;
            case 16: item.setAniBil(true); break;
            case 17: item.setAniBat(true); break;
            case 18: item.setAniSubHd(true); break;
            case 19: item.setAniHd(true); break;
        }
    }

    @Override
    protected void onPostExecute(Boolean value) {
        super.onPostExecute(value);
        if (!value) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        listener.onVideosLoaded();
    }
}
