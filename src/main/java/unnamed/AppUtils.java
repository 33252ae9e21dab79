package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dravato.datota.animetv.activities.InfoAniVNActivity;
import com.dravato.datota.animetv.info_movie.InfoAniBatActivity;
import com.dravato.datota.animetv.info_movie.InfoAniBilActivity;
import com.dravato.datota.animetv.info_movie.InfoAniSubHdActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeBTActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeFilmActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeS9Activity;
import com.dravato.datota.animetv.info_movie.InfoAnimeVNActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeXActivity;
import com.dravato.datota.animetv.info_movie.InfoAnimeZActivity;
import com.dravato.datota.animetv.info_movie.InfoClipActivity;
import com.dravato.datota.animetv.info_movie.InfoJapaneseMovieActivity;
import com.dravato.datota.animetv.info_movie.InfoMovie4uActivity;
import com.dravato.datota.animetv.info_movie.InfoMovieActivity;
import com.dravato.datota.animetv.info_movie.InfoTopAnimeActivity;
import com.dravato.datota.animetv.info_movie.InfoTopMovieActivity;
import com.dravato.datota.animetv.watchings.PlayAnimationYTActivity;
import com.dravato.datota.animetv.watchings.PlayTrailerAnimeActivity;
import com.dravato.datota.animetv.watchings.PlayVideoVGActivity;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers of the screens: network and storage checks, the ad gates, the flag → screen hub,
 * the registry of running downloads and a few formatters.
 */
public class AppUtils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Ad-free days bought with each drink of DrinkForTeamActivity, indexed by "type_drink".
     */
    private static final int[] DRINK_DAYS = {1, 3, 5, 7};

    /**
     * Public directory type the downloads are saved under (the folder StorageHelper lists).
     */
    public static String downloadDirName = Environment.DIRECTORY_DOWNLOADS;
    /**
     * Poster used when a detail page has none.
     */
    public static String defaultImageUrl = "android.resource://com.otakuteam.animevietsub/drawable/bg_item_enable";
    /**
     * The billing public key: none is held here.
     */
    public static String rsaPublicKey = "";
    /**
     * Running downloads, looked up by notification id when the user cancels one.
     */
    public static List<DownloadTaskEntry> items = new ArrayList<>();

    /**
     * Replaces the shown list's items with those a task has gathered so far, holding the
     * gathered list's lock while copying.
     */
    public static void copyItems(List<MediaItem> shown, List<MediaItem> gathered) {
        synchronized (gathered) {
            shown.clear();
            shown.addAll(gathered);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whole days since the app was first installed; 0 if that time can't be read.
     */
    public static long getInstallDays(Context context) {
        try {
            long firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return (System.currentTimeMillis() - firstInstall) / DAY_MS;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * False while the ad-free time of the last drink bought in DrinkForTeamActivity lasts.
     */
    public static boolean shouldShowAds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        long timeDrink = prefs.getLong("time_drink", 0);
        int typeDrink = prefs.getInt("type_drink", 0);
        if (timeDrink <= 0 || timeDrink > System.currentTimeMillis() || typeDrink < 0 || typeDrink >= DRINK_DAYS.length) {
            return true;
        }
        return System.currentTimeMillis() - timeDrink >= DRINK_DAYS[typeDrink] * DAY_MS;
    }

    public static void loadBannerAd(Activity activity, final LinearLayout layout) {
        AdView adView = new AdView(activity);
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
        adView.setAdUnitId(activity.getResources().getString(R.string.ads_banner));
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The screen that shows an item, chosen by its first flag in the order of MovieAdapter's "SV"
     * labels; null for AniHd, which has no screen.
     */
    static Class<?> detailScreen(MediaItem item) {
        if (item.isTopChart()) return InfoTopMovieActivity.class;
        if (item.isClip()) return InfoClipActivity.class;
        if (item.isAnimeJapanese()) return InfoJapaneseMovieActivity.class;
        if (item.isTopAnime()) return InfoTopAnimeActivity.class;
        if (item.isAnimeBT()) return InfoAnimeBTActivity.class;
        if (item.isAnimeVN()) return InfoAnimeVNActivity.class;
        if (item.isAniVN()) return InfoAniVNActivity.class;
        if (item.isAnimeFilm()) return InfoAnimeFilmActivity.class;
        if (item.isAnimeZ()) return InfoAnimeZActivity.class;
        if (item.isAnimeS9()) return InfoAnimeS9Activity.class;
        if (item.isAnimeX()) return InfoAnimeXActivity.class;
        if (item.isAnimeYT()) return PlayAnimationYTActivity.class;
        if (item.isMovie4u()) return InfoMovie4uActivity.class;
        if (item.isVideo()) return PlayVideoVGActivity.class;
        if (item.isAniTrailer()) return PlayTrailerAnimeActivity.class;
        if (item.isAniBil()) return InfoAniBilActivity.class;
        if (item.isAniBat()) return InfoAniBatActivity.class;
        if (item.isAniSubHd()) return InfoAniSubHdActivity.class;
        if (item.isAniHd()) return null;
        return InfoMovieActivity.class;
    }

    /**
     * Opens the detail (or, for sites without one, the player) screen of the item, which it gets
     * in the "video" extra.
     */
    public static void openVideoDetail(Activity activity, MediaItem item) {
        Class<?> screen = detailScreen(item);
        if (screen == null) {
            return;
        }
        Intent intent = new Intent(activity, screen);
        intent.putExtra("video", item);
        activity.startActivity(intent);
    }

    public static boolean hasPermissions(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns a Google Drive or Docs share link into its direct download link; any other URL is
     * returned unchanged.
     */
    public static String resolveVideoSource(String url) {
        if (url == null || !(url.contains("drive.google.com") || url.contains("docs.google.com"))) {
            return url;
        }
        Matcher matcher = Pattern.compile("(?:/d/|[?&]id=)([\\w-]+)").matcher(url);
        if (!matcher.find()) {
            return url;
        }
        return "https://drive.google.com/uc?export=download&id=" + matcher.group(1);
    }

    /**
     * m:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(int ms) {
        int seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatViewCount(int views, Activity activity) {
        if (views >= 1000000) {
            return String.format(Locale.US, "%.1fM", views / 1000000f);
        }
        if (views >= 1000) {
            return String.format(Locale.US, "%.1fK", views / 1000f);
        }
        return String.valueOf(views);
    }

    public static String formatFileSize(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f GB", bytes / (1024f * 1024 * 1024));
        }
        if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024));
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return bytes + " B";
    }

    /**
     * Reads a sources response, a JSON array of {"file", "label"}; an unreadable response gives an
     * empty list.
     */
    public static ArrayList<QualitySource> parseVideoSources(String json) {
        ArrayList<QualitySource> sources = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                QualitySource source = new QualitySource();
                source.setSrc(object.getString("file"));
                source.setQuality(object.optString("label", "SD"));
                sources.add(source);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Shows the usage guide of a list screen once: prefKey is set to true when it is shown.
     */
    public static void showGuideDialog(Activity activity, int nightMode, SharedPreferences.Editor editor, String prefKey) {
        AlertDialog.Builder builder = nightMode == 1
                ? new AlertDialog.Builder(activity, R.style.AlertDialogStyleNight)
                : new AlertDialog.Builder(activity);
        builder.setMessage(R.string.guide_list)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        editor.putBoolean(prefKey, true);
        editor.apply();
    }

    public static void hideKeyboard(EditText editText, Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
