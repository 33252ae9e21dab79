/*
 * Plays one anime episode from a page link and lets the user switch quality, seek, lock the
 * screen, download, mark favorites and jump to neighbouring episodes. initViews reads the
 * MediaItem from the Intent and wires up the views. initData starts LoadVideoTask, which scrapes
 * the episode page for its ids, calls the episode JSON endpoint, fills qualityUrls and the
 * previous/next lists, and then hands them to the player in showResult. playVideo repeats that
 * load for another episode in the same activity, and it relies on qualityUrls, selectedQuality,
 * relatedVideos and allVideos being reset or refilled on each pass. Ad display, analytics and
 * DownloadManager broadcasts are tied to the lifecycle callbacks.
 */
package com.dravato.datota.animetv.watchings;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;

import com.dravato.datota.animetv.JZPlayers.MyJZVideoPlayerStandard;
import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.AppUtils;
import unnamed.AnimeDatabase;
import unnamed.DownloadTaskEntry;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener2;
import unnamed.RelatedVideoAdapter;
import unnamed.RemoteConfigKt;
import unnamed.ScreenLockHelper;
import unnamed.SliderControl;
import unnamed.VideoActionListener;
import unnamed.VideoAdapter;
import unnamed.VideoDownloadTask;

/**
 * Acts as its own click, slider and video-action listener, so the adapters and views created here
 * call back into this activity.
 */
public class PlayVideoVGActivity extends AppCompatActivity implements View.OnClickListener, SliderControl, VideoActionListener {
    /**
     * Static, so it is shared by every instance of this activity; it starts at 100 and is
     * incremented before each internal download, so the first download id handed out is 101.
     */
    public static int downloadSequence = 100;
    private RelativeLayout videoInfoContainer;
    private LinearLayout loadingPlayerLayout;
    private LinearLayout videoInfoLayout;
    private LinearLayout videoRelatedLayout;
    private RecyclerView videoRelatedList;
    private RecyclerView videoRelatedAllList;
    private MyJZVideoPlayerStandard videoPlayer;
    private TextView titleView;
    private TextView viewCountView;
    private TextView moreView;
    private TextView relatedTitleView;
    private LinearLayout relatedLayout;
    private ImageView closeButton;
    private ScrollView infoScrollView;
    private MediaItem video;
    private AnimeDatabase favoriteStore;
    private MenuItem downloadMenuItem;
    private MenuItem favoriteMenuItem;
    /**
     * Maps a quality label such as "VIP-720p" to its stream URL. Insertion order matters:
     * selectedQuality, the player's setUp call and the quality dialog all refer to entries by
     * their position in this order.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private LinearLayout qualityLayout;
    private LinearLayout downloadLayout;
    private ArrayList<MediaItem> relatedVideos;
    private ArrayList<MediaItem> allVideos;
    private RelatedVideoAdapter allVideosAdapter;
    private VideoAdapter relatedVideosAdapter;
    // The LoadVideoTask started last; results of earlier ones are dropped.
    private LoadVideoTask activeVideoTask;
    private RecyclerView.LayoutManager allLayoutManager;
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    private LinearLayout adsBannerLayout;
    private TextView videoRelatedView;
    private ProgressBar loadingBar;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Read from the "display_mode" preference in initData; only the value 1 changes colours, in
     * applyDisplayMode and showQualityDialog.
     */
    private int displayMode;
    private SharedPreferences preferences;
    private String animeName = "";
    private String episodeName = "";
    /**
     * Mirrors whether favoriteStore holds the current video's link; it is first set in
     * onCreateOptionsMenu and then flipped by toggleFavorite.
     */
    private boolean isFavorite = false;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;
    /**
     * Prefix for the relative "link" values in the episode JSON; the previous/next items get full
     * links by joining it to them.
     */
    private String linkBaseUrl;
    private String episodeApiUrl;
    /**
     * Zero-based position in qualityUrls' key order; it is reset to 0 on every load and, after
     * parsing, moved to the first key that contains "720".
     */
    private int selectedQuality = 0;
    private DownloadManager downloadManager = null;
    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * The toast shows the name of whatever video the activity holds when the broadcast arrives,
     * read from the video field at that moment.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + video.getName() + " " + getResources().getString(R.string.download_successful),
                        Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered in registerDownloadReceivers for DownloadManager's notification-clicked
     * broadcast, not for the start of a download.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + video.getName(),
                    Toast.LENGTH_LONG).show();
        }
    };
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * The value -1 means no position is pending; showResult copies any other value into the player
     * once and then sets it back to -1.
     */
    private long savedPosition = -1;
    private Tracker tracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video_vg);
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // The order matters: initViews reads the Intent's video and binds the views that initData
        // then fills and that LoadVideoTask touches, and click listeners need the bound views.
        initViews();
        initData();
        setClickListeners();
        // Runs after initData because displayMode is only read from preferences there.
        applyDisplayMode(displayMode);
        showBannerAd();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }


    /**
     * Apply day/night mode
     *
     * @param mode Day/Night displayMode
     */
    private void applyDisplayMode(int mode) {
        // Any mode other than 1 leaves the colours from the layout and the primary-colour action
        // bar set in onCreate.
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoScrollView.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorGray));
            videoInfoContainer.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoRelatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoRelatedView.setTextColor(getResources().getColor(R.color.colorWhite));
            relatedTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName(PlayVideoVGActivity.class.getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Pairs with the unregister in onPause; any exception during registration is swallowed so
        // resuming never fails because of the sensor.
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Init layout views
     */
    public void initViews() {
        // Get video from Intent
        video = (MediaItem) getIntent().getSerializableExtra("video");
        loadingBar = findViewById(R.id.pbLoading);
        videoRelatedLayout = findViewById(R.id.lnVideoRelated);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        videoInfoLayout = findViewById(R.id.lnInfoVideo);
        moreView = findViewById(R.id.tvMore);
        videoRelatedList = findViewById(R.id.rvVideoRelated);
        videoRelatedAllList = findViewById(R.id.rvVideoRelatedAll);
        infoScrollView = findViewById(R.id.svInfo);
        relatedLayout = findViewById(R.id.lnRelated);
        closeButton = findViewById(R.id.ivClose);
        videoInfoContainer = findViewById(R.id.video_info_layout);
        qualityLayout = findViewById(R.id.lnQuality);
        downloadLayout = findViewById(R.id.lnDownload);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        videoRelatedView = findViewById(R.id.tvVideoRelated);
        relatedTitleView = findViewById(R.id.titleRelated);

        // Related videos list
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // The horizontal strip shows the previous/next episodes; the vertical list below uses
        // allLayoutManager.
        videoRelatedList.setLayoutManager(layoutManager);

        // All related videos
        allLayoutManager = new LinearLayoutManager(this);
        videoRelatedAllList.setLayoutManager(allLayoutManager);
        videoRelatedAllList.setItemViewCacheSize(0);
        videoRelatedAllList.hasFixedSize();
        // With nested scrolling off, this list does not handle scrolling on its own and moves with
        // its parent layout instead.
        videoRelatedAllList.setNestedScrollingEnabled(false);

        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);

        // Player
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        videoPlayer.reset();

        // Routes player events to PlayerActionListener, which dispatches them by event code to
        // seeking, screen lock and quality restore.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());

        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        // Sensor listener for screen orientation
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only created here; it is registered with the accelerometer in onResume and removed in
        // onPause.
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Undoes the sensor registration made in onResume; failures are ignored, just as they
            // are on resume.
            sensorManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) {
        }
    }


    /**
     * Handle the result of the write access permission request
     *
     * @param requestCode Request code
     * @param permissions Permissions
     * @param grantResult Results of granting permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            // Request code 1 is the one requestDownload passes to requestPermissions, so a grant
            // here continues straight into downloadVideo.
            case 1:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Unregister download receivers and release the player
     */
    @Override
    protected void onDestroy() {
        // Both receivers were registered in registerDownloadReceivers during initData; the fields
        // are assigned at construction, so the null checks always pass.
        if (downloadCompleteReceiver != null) unregisterReceiver(downloadCompleteReceiver);
        if (downloadStartReceiver != null) unregisterReceiver(downloadStartReceiver);
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }

        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }


    /**
     * Init data
     */
    public void initData() {
        preferences = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Defaults to 0 when nothing is stored, which keeps the day colours.
        displayMode = preferences.getInt("display_mode", 0);

        // Must run before any download can be started, so that the completion and notification
        // broadcasts reach their toasts.
        registerDownloadReceivers();

        favoriteStore = new AnimeDatabase(this);

        qualityUrls = new LinkedHashMap<>();
        allVideos = new ArrayList<>();
        relatedVideos = new ArrayList<>();

        if (video != null) {
            titleView.setText(video.getName());
            viewCountView.setText(video.getChapter());
            if (getSupportActionBar() != null) getSupportActionBar().setTitle(video.getName());
            // Copies the cover into the image field; playVideo does the reverse, so both fields
            // hold the same picture for the playing item.
            video.setImage(video.getCover());

            animeName = video.getName();

            // Both URLs come from remote config and are read only when a video is present;
            // LoadVideoTask and the previous/next links depend on them.
            episodeApiUrl = RemoteConfigKt.getConfigUrlVideoHotVg();
            linkBaseUrl = RemoteConfigKt.getConfigDomain6();

            // Start load video
            new PlayVideoVGActivity.LoadVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.getLink());
        }
    }


    /**
     * Loads one episode: params[0] is the page link. The background step fills this task's own
     * map, lists and quality index, and showResult copies them into qualityUrls, relatedVideos,
     * allVideos and selectedQuality and feeds them to the player and the two lists.
     */
    class LoadVideoTask extends AsyncTask<String, Void, Boolean> {
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private final ArrayList<MediaItem> loadedRelated = new ArrayList<>();
        private final ArrayList<MediaItem> loadedAll = new ArrayList<>();
        private int loadedQuality = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeVideoTask = this;

            // Shows the loading layout, hides the player and disables the download button until
            // showResult reverses all three.
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);

            downloadLayout.setEnabled(false);
            videoRelatedList.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Check network connection
                if (!AppUtils.isNetworkAvailable(PlayVideoVGActivity.this)) {
                    return false;
                }

                // Get video info
                String response = HttpHelper.getInstance().getResponse(params[0], null);
                Document document = Jsoup.parse(response);
                if (document != null) {
                    // The page must hold an element with id "filmPage" whose data-id and
                    // data-episode-id attributes name the episode; without it nothing is added and
                    // the task still returns true.
                    Element filmPage = document.getElementById("filmPage");
                    if (filmPage != null) {
                        String videoID = filmPage.attr("data-id");
                        String episodeID = filmPage.attr("data-episode-id");

                        // Builds "<episodeApiUrl>/<videoID>/episodes/<episodeID>"; for example,
                        // ids 12 and 345 give episodeApiUrl + "/12/episodes/345", and the page
                        // link is passed along as the second argument.
                        String ajaxResponse = HttpHelper.getInstance().getAjax(episodeApiUrl + "/" + videoID
                                + "/episodes/" + episodeID, params[0]);
                        if (ajaxResponse != null && !ajaxResponse.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(ajaxResponse);

                            // Handle multiple video sources: VIP, FB, GD
                            if (jsonObject.has("sources")) {
                                // "sources" may hold "vip", "fb" and "gd" arrays; they are read in
                                // that order, so VIP entries always come first in qualityUrls.
                                JSONObject jsonObjectSource = jsonObject.getJSONObject("sources");

                                if (jsonObjectSource.has("vip")) {
                                    JSONArray jsonArray = jsonObjectSource.getJSONArray("vip");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // An entry is kept only if it has both keys, its quality is
                                        // not "000p" and its src starts with "http"; an entry
                                        // missing a key is skipped.
                                        if (jsonArray.getJSONObject(i).has("quality") && jsonArray.getJSONObject(i).has("src") && !jsonArray.getJSONObject(i).getString("quality").equals("000p") && jsonArray.getJSONObject(i).getString("src").startsWith("http")) {
                                            String videoUrl = jsonArray.getJSONObject(i).getString("src");
                                            // Links on the Google Drive or Docs hosts are passed
                                            // through AppUtils.resolveVideoSource before they are
                                            // stored, and other links are stored as they are.
                                            if (videoUrl.contains("drive.google.com") || videoUrl.contains("docs.google.com")) {
                                                videoUrl = AppUtils.resolveVideoSource(videoUrl);
                                            }
                                            // A repeated label replaces the earlier URL but keeps
                                            // its first position in the LinkedHashMap, so the
                                            // indexes of the other entries do not shift.
                                            loadedUrls.put("VIP-" + jsonArray.getJSONObject(i).getString("quality"), videoUrl);
                                        }
                                    }
                                }

                                if (jsonObjectSource.has("fb")) {
                                    JSONArray jsonArray = jsonObjectSource.getJSONArray("fb");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        if (jsonArray.getJSONObject(i).has("quality") && jsonArray.getJSONObject(i).has("src") && !jsonArray.getJSONObject(i).getString("quality").equals("000p") && jsonArray.getJSONObject(i).getString("src").startsWith("http")) {
                                            String videoUrl = jsonArray.getJSONObject(i).getString("src");
                                            if (videoUrl.contains("drive.google.com") || videoUrl.contains("docs.google.com")) {
                                                videoUrl = AppUtils.resolveVideoSource(videoUrl);
                                            }
                                            // This prefix has spaces around the dash ("FB -
                                            // 720p"), unlike "VIP-" and "GD-"; the 720 search
                                            // below only looks for "720", so the spacing does not
                                            // affect it.
                                            loadedUrls.put("FB - " + jsonArray.getJSONObject(i).getString("quality"), videoUrl);
                                        }
                                    }
                                }

                                if (jsonObjectSource.has("gd")) {
                                    JSONArray jsonArray = jsonObjectSource.getJSONArray("gd");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        if (jsonArray.getJSONObject(i).has("quality") && jsonArray.getJSONObject(i).has("src") && !jsonArray.getJSONObject(i).getString("quality").equals("000p") && jsonArray.getJSONObject(i).getString("src").startsWith("http")) {
                                            String videoUrl = jsonArray.getJSONObject(i).getString("src");
                                            if (videoUrl.contains("drive.google.com") || videoUrl.contains("docs.google.com")) {
                                                videoUrl = AppUtils.resolveVideoSource(videoUrl);
                                            }
                                            loadedUrls.put("GD-" + jsonArray.getJSONObject(i).getString("quality"), videoUrl);
                                        }
                                    }
                                }
                            }

                            if (jsonObject.has("meta")) {
                                JSONObject metaObject = jsonObject.getJSONObject("meta");

                                // Get the previous episode
                                try {
                                    // The previous and next blocks each have their own try, so a
                                    // malformed "previous" object still lets "next" be parsed.
                                    if (metaObject.has("previous")) {
                                        if (metaObject.get("previous") != null) {
                                            JSONObject previousObject = metaObject.getJSONObject("previous");
                                            if (previousObject != null && !previousObject.toString().isEmpty()) {
                                                MediaItem mediaItem = new MediaItem();
                                                // The JSON link is relative and becomes absolute by
                                                // joining it to linkBaseUrl from remote config.
                                                mediaItem.setLink(linkBaseUrl + previousObject.getString("link"));
                                                mediaItem.setName(previousObject.getString("full_name"));
                                                // The image falls back from thumbnail to
                                                // thumbnail_medium to thumbnail_small, using the
                                                // first one that starts with "http"; if none does,
                                                // the item has no image.
                                                if (previousObject.getString("thumbnail") != null && previousObject.getString("thumbnail").startsWith("http")) {
                                                    mediaItem.setImage(previousObject.getString("thumbnail"));
                                                } else if (previousObject.getString("thumbnail_medium") != null && previousObject.getString("thumbnail_medium").startsWith("http")) {
                                                    mediaItem.setImage(previousObject.getString("thumbnail_medium"));
                                                } else if (previousObject.getString("thumbnail_small") != null && previousObject.getString("thumbnail_small").startsWith("http")) {
                                                    mediaItem.setImage(previousObject.getString("thumbnail_small"));
                                                }
                                                // The view count is formatted by AppUtils and
                                                // followed by the localised "view" word.
                                                mediaItem.setView(AppUtils.formatViewCount(previousObject.getInt("views"), PlayVideoVGActivity.this) + " " + getResources().getString(R.string.view));

                                                // The same MediaItem goes into both lists, so the
                                                // horizontal strip and the full list always show the
                                                // same episodes, previous first.
                                                loadedRelated.add(mediaItem);
                                                loadedAll.add(mediaItem);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Get the next episode
                                try {
                                    if (metaObject.has("next")) {
                                        if (metaObject.get("next") != null) {
                                            JSONObject nextObject = metaObject.getJSONObject("next");
                                            if (nextObject != null && !nextObject.toString().isEmpty()) {
                                                MediaItem mediaItem = new MediaItem();
                                                mediaItem.setLink(linkBaseUrl + nextObject.getString("link"));
                                                mediaItem.setName(nextObject.getString("full_name"));
                                                if (nextObject.getString("thumbnail") != null && nextObject.getString("thumbnail").startsWith("http")) {
                                                    mediaItem.setImage(nextObject.getString("thumbnail"));
                                                } else if (nextObject.getString("thumbnail_medium") != null && nextObject.getString("thumbnail_medium").startsWith("http")) {
                                                    mediaItem.setImage(nextObject.getString("thumbnail_medium"));
                                                } else if (nextObject.getString("thumbnail_small") != null && nextObject.getString("thumbnail_small").startsWith("http")) {
                                                    mediaItem.setImage(nextObject.getString("thumbnail_small"));
                                                }
                                                mediaItem.setView(AppUtils.formatViewCount(nextObject.getInt("views"), PlayVideoVGActivity.this) + " " + getResources().getString(R.string.view));
                                                loadedRelated.add(mediaItem);
                                                loadedAll.add(mediaItem);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Prefer the 720p quality if present
                            loadedQuality = 0;
                            // Picks the first label that contains "720"; for example, keys
                            // "VIP-480p", "VIP-720p", "GD-720p" give selectedQuality = 1, and if
                            // no key matches it stays 0.
                            if (loadedUrls.size() > 0) {
                                int i = 0;
                                for (String key : loadedUrls.keySet()) {
                                    if (key.contains("720")) {
                                        loadedQuality = i;
                                        break;
                                    }
                                    i++;
                                }
                            } else {
                                // When no source passes the filters, a single "Error" entry
                                // pointing at the remote-config error link is added, so the player
                                // and the quality dialog still get one item.
                                loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (loadedUrls.isEmpty()) {
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            }

            // False when nothing was found, as when the episode request fails, so the toast shows.
            return !loadedUrls.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showResult(result);
        }

        /**
         * The toast is extra on a false result; the player is still set up and shown with whatever
         * this task found.
         */
        protected void showResult(Boolean result) {
            if (activeVideoTask != this) {
                return;
            }
            // Results from a previous episode never mix with this one.
            qualityUrls.clear();
            qualityUrls.putAll(loadedUrls);
            selectedQuality = loadedQuality;
            relatedVideos.clear();
            relatedVideos.addAll(loadedRelated);
            allVideos.clear();
            allVideos.addAll(loadedAll);
            if (!result) {
                Toast.makeText(PlayVideoVGActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            videoRelatedList.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            loadingPlayerLayout.setVisibility(View.GONE);
            // The download item is hidden in onCreateOptionsMenu and only made visible once a load
            // has finished; it may still be null if the menu has not been created yet.
            if (downloadMenuItem != null) downloadMenuItem.setVisible(true);
            downloadLayout.setEnabled(true);

            String name = titleView.getText().toString();
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();

            // Restore saved position if any
            if (savedPosition != -1) {
                videoPlayer.seekToInAdvance = savedPosition;
                // Reset position
                savedPosition = -1;
            }

            // Set videos data and start playing video
            videoPlayer.setUp(qualityUrls, name, 0, selectedQuality);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();

            // Set thumbnail
            if (video.getCover() != null && !video.getCover().isEmpty())
                Picasso.get().load(video.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);

            // Load list of all videos
            if (allVideos != null && allVideos.size() > 0) {
                // A new adapter is built only when the list has items, and it passes this activity
                // as the listener so that taps come back through onVideoPlay or onVideoFavorite.
                allVideosAdapter = new RelatedVideoAdapter(PlayVideoVGActivity.this, allVideos, PlayVideoVGActivity.this);
                videoRelatedAllList.setAdapter(allVideosAdapter);
            }

            // Load related videos list
            if (relatedVideos != null && relatedVideos.size() > 0) {
                // The integer argument 1 is passed to VideoAdapter as it stands, and this activity
                // is again the callback target.
                relatedVideosAdapter = new VideoAdapter(PlayVideoVGActivity.this, relatedVideos, 1, PlayVideoVGActivity.this);
                videoRelatedList.setAdapter(relatedVideosAdapter);

            }
        }
    }

    /**
     * Receives events from the video player
     */
    class PlayerActionListener implements PlayerEventListener2 {

        @Override
        public void onPlayerEvent(int eventType, Object url, int screen, Object... objects) {
            // Codes 7 and 8 switch the video image display type between ADAPTER and FILL_PARENT;
            // 15, 16 and 17 map to rewind, forward and screen lock; 104 copies the player's quality
            // back; every other code is ignored.
            switch (eventType) {
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 15:
                    seekBackward();
                    break;
                case 16:
                    seekForward();
                    break;
                case 17:
                    toggleLockScreen();
                    break;
                case 104:
                    restoreQuality();
                    break;
            }
        }
    }

    /**
     * Toggle screen lock
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // The toast is chosen by comparing the player's static value with 4, and that same
                // value is then handed to ScreenLockHelper.toggleLock; any exception is silently
                // dropped.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen,
                            Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set on click listeners
     */
    public void setClickListeners() {
        moreView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
    }


    /**
     * Handle menu item selection
     *
     * @param item Item menu
     * @return true or false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super.onOptionsItemSelected is called for every item after the action runs, and its
        // result is returned.
        switch (item.getItemId()) {
            case R.id.downloadAnime:
                requestDownload();
                break;
            case R.id.favoriteAnime:
                toggleFavorite();
                break;
            default:
                // Every other item, including the home/up arrow, goes through exitWithAd and then
                // finish.
                exitWithAd();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Select favorite video
     */
    private void toggleFavorite() {
        try {
            // The flag is flipped first, so the branch runs the new state: becoming true adds the
            // video to favorites, becoming false removes it by its link.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteStore.addFavorite(video);
                favoriteMenuItem.setIcon(R.drawable.mn_favorite);
                Toast.makeText(this, R.string.add_favorite, Toast.LENGTH_SHORT).show();
            } else {
                favoriteStore.removeFavorite(video.getLink());
                favoriteMenuItem.setIcon(R.drawable.mn_no_favorite);
                Toast.makeText(this, R.string.remove_favorite, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Init menu item for first time
     *
     * @param menu Options menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_player, menu);
            downloadMenuItem = menu.findItem(R.id.downloadAnime);
            favoriteMenuItem = menu.findItem(R.id.favoriteAnime);
            // Download stays hidden until a load finishes; showResult makes it visible.
            downloadMenuItem.setVisible(false);
            favoriteMenuItem.setVisible(true);

            // Sets both the icon and isFavorite from the store, so toggleFavorite starts from the
            // stored state.
            if (video != null && favoriteStore != null) {
                if (favoriteStore.isFavorite(video.getLink())) {
                    favoriteMenuItem.setIcon(R.drawable.mn_favorite);
                    isFavorite = true;
                } else {
                    favoriteMenuItem.setIcon(R.drawable.mn_no_favorite);
                    isFavorite = false;
                }
            }
        } catch (Exception ignored) {
        }

        return true;
    }


    /**
     * Handle on back pressed, case:
     * - If the player handles the back press -> do nothing else
     * - Otherwise do as in exitWithAd
     */
    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the back press stops here and the activity
        // stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        exitWithAd();
        super.onBackPressed();
    }

    /**
     * Handle on click listener
     *
     * @param view View that being clicked
     */
    @Override
    public void onClick(View view) {
        // moreView and closeButton switch between the info scroll view and the related panel, so
        // exactly one of them is visible after each tap.
        if (view == moreView) {
            infoScrollView.setVisibility(View.GONE);
            relatedLayout.setVisibility(View.VISIBLE);
        } else if (view == closeButton) {
            infoScrollView.setVisibility(View.VISIBLE);
            relatedLayout.setVisibility(View.GONE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == downloadLayout) {
            requestDownload();
        } else if (view == forwardLayout) {
            seekForward();
        } else if (view == rewindLayout) {
            seekBackward();
        }
    }

    /**
     * Play the clicked video in this activity
     *
     * @param mediaItem Video item being clicked
     */
    @Override
    public void onVideoPlay(MediaItem mediaItem) {
        // Returns the screen to the info view before loading, undoing what a tap on moreView did.
        if (relatedLayout.getVisibility() == View.VISIBLE) {
            relatedLayout.setVisibility(View.GONE);
        }

        if(infoScrollView.getVisibility() == View.GONE) {
            infoScrollView.setVisibility(View.VISIBLE);
        }

        playVideo(mediaItem);
    }

    /**
     * Open video detail
     *
     * @param mediaItem Video item
     */
    @Override
    public void onVideoFavorite(MediaItem mediaItem) {
        // Despite the callback's name, this only opens the detail screen through AppUtils and
        // never touches favoriteStore.
        AppUtils.openVideoDetail(this, mediaItem);
    }

    /**
     * Forward
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Jumps 10 s ahead and clamps at the end; for example, at 50,000 ms of a 120,000
                // ms video it seeks to 60,000 ms and sets both progress bars to 60,000 × 100 /
                // 120,000 = 50.
                long position = PlaybackController.getCurrentPosition() + 10 * 1000;
                if (position >= PlaybackController.getDuration()) {
                    position = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();

                // A zero duration is replaced by 1 so that the long division below cannot throw
                // ArithmeticException.
                if (duration == 0) duration = 1;
                int progress = (int) ((position * 100) / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Rewind
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Jumps 10 s back and clamps at 0; for example, from 5,000 ms the value −5,000
                // becomes 0 and both bars are set to 0.
                long position = PlaybackController.getCurrentPosition() - 10 * 1000;
                if (position < 0) position = 0;
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();

                if (duration == 0) duration = 1;
                int progress = (int) ((position * 100) / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Not implemented
     */
    @Override
    public void onPositionSelected(int lastVideo) {
    }

    /**
     * Register download broadcasters
     */
    private void registerDownloadReceivers() {
        // The manager is kept for downloadVideo's enqueue call, which needs initData to have run
        // first.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Both receivers are registered in onCreate's path and unregistered in onDestroy; a second
        // registration without that would leak.
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Request download video
     */
    private void requestDownload() {
        try {
            // A download needs a non-empty current URL from the player; before the first load
            // finishes, this branch only shows a toast.
            if (videoPlayer == null || videoPlayer.getCurrentUrl() == null || videoPlayer.getCurrentUrl().toString().isEmpty()) {
                Toast.makeText(PlayVideoVGActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, perms)) {
                        // On API 23 and above the storage permission is asked for at runtime, and
                        // onRequestPermissionsResult calls downloadVideo once it is granted.
                        ActivityCompat.requestPermissions(this, perms, 1);
                    } else {
                        downloadVideo();
                    }
                } else {
                    downloadVideo();
                }
            }
        } catch (Exception e) {
            Toast.makeText(PlayVideoVGActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Download video after being requested (by user), only work if everything is right
     */
    private void downloadVideo() {
        // Check if SD card is mounted
        if (AppUtils.isExternalStorageMounted()) {
            // episodeName is only set by playVideo, so for the episode opened from the Intent the
            // title ends with "_" and nothing after it.
            String title = animeName + "_" + episodeName;

            // The "mode_download" preference chooses the path: 0, which is also the default, uses
            // the system DownloadManager, and any other value uses VideoDownloadTask.
            int mode = preferences.getInt("mode_download", 0);
            // Download in background using android Download Manager
            if (mode == 0) {
                Uri videoUri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(videoUri);
                // Slashes in the title become dashes so the name cannot create subfolders; for
                // example, "A/B_Ep-2" is saved as "A-B_Ep-2.mp4" under the app's folder in the
                // public download directory.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + title)
                        .setDescription(video.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + title.replaceAll("/", "-") + ".mp4");

                // The completion notification and the media scan let the finished file show up in
                // gallery and download apps.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else { // Download using our internal file downloader
                // The counter is incremented before use, so every internal task gets a new id that
                // is also stored with it in AppUtils.items.
                downloadSequence++;
                VideoDownloadTask downloadTask = new VideoDownloadTask(PlayVideoVGActivity.this, downloadSequence,
                        title, videoPlayer.getCurrentUrl().toString());
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                AppUtils.items.add(new DownloadTaskEntry(downloadTask, downloadSequence));
            }
            Toast.makeText(PlayVideoVGActivity.this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PlayVideoVGActivity.this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show quality selection dialog
     */
    private void showQualityDialog() {
        int i = 0;
        // The array is sized from the map and filled in key order, so row i of the dialog is the
        // i-th key and matches selectedQuality.
        CharSequence qualities[] = new CharSequence[qualityUrls.size()];
        for (Iterator<String> it = qualityUrls.keySet().iterator(); it.hasNext(); i++) {
            qualities[i] = it.next();
        }

        // i ends up equal to the number of keys, so an empty map shows the no-quality toast
        // instead of a dialog.
        if (i > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(PlayVideoVGActivity.this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Picking the row that is already selected only closes the dialog;
                                // any other row updates selectedQuality and passes the new index
                                // to videoPlayer.changeUrl.
                                if (selectedQuality != which) {
                                    selectedQuality = which;
                                    videoPlayer.changeUrl(selectedQuality);
                                }
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            } else {
                new AlertDialog.Builder(PlayVideoVGActivity.this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (selectedQuality != which) {
                                    selectedQuality = which;
                                    videoPlayer.changeUrl(selectedQuality);
                                }
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        } else {
            Toast.makeText(PlayVideoVGActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load new video, reset everything
     *
     * @param video New video
     */
    private void playVideo(MediaItem video) {

        // Builds the episode part of the download title from the localised "episode" word and the
        // new item's name.
        episodeName = getResources().getString(R.string.episode) + "-" + video.getName();

        JZVideoPlayer.releaseAllVideos();

        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }

        // The index and the map are reset before the new load so that the old episode's qualities
        // cannot be chosen or carried over.
        selectedQuality = 0;
        qualityUrls.clear();

        this.video = video;
        // Copies the image into the cover because showResult loads the thumbnail from getCover.
        this.video.setCover(video.getImage());
        // The favourite flag and icon follow the new video, so toggleFavorite starts from its
        // stored state.
        isFavorite = favoriteStore.isFavorite(video.getLink());
        if (favoriteMenuItem != null) favoriteMenuItem.setIcon(isFavorite ? R.drawable.mn_favorite : R.drawable.mn_no_favorite);

        titleView.setText(this.video.getName());
        viewCountView.setText(video.getView());
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(this.video.getName());

        // Start load video
        new PlayVideoVGActivity.LoadVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.getLink());
    }

    /**
     * Show banner advertisement
     */
    private void showBannerAd() {
        try {
            // No banner is loaded until the install age reaches the remote-config limit, and even
            // then only when AppUtils.shouldShowAds allows it.
            if (AppUtils.getInstallDays(this) < RemoteConfigKt.getLimitTimeInstall()) {
                return;
            }
            if (AppUtils.shouldShowAds(this))
                AppUtils.loadBannerAd(this, adsBannerLayout);
        } catch (Exception ignored) {
        }
    }

    /**
     * Exit and show video advertisement
     */
    private void exitWithAd() {
        // All the time values are in minutes. When "start_time_show_ad" is missing it defaults to
        // now, so timeDiff is 0 and no ad is shown; for example, a stored value of 1000 with now
        // at 1030 gives 30, which is below a limit of 60.
        long installDays = AppUtils.getInstallDays(this);
        long limitTimeInstall = RemoteConfigKt.getLimitTimeInstall();
        long remoteTimeShowAd = RemoteConfigKt.getLimitTimeShowAd();
        long startTimeShowAd = preferences.getLong("start_time_show_ad", System.currentTimeMillis() / 60000);
        long currentTime = System.currentTimeMillis() / 60000;
        long timeDiff = currentTime - startTimeShowAd;

        // Any one failing condition skips the interstitial and closes at once; otherwise an ad is
        // loaded and its back-press handling runs before finishing.
        if (!AppUtils.shouldShowAds(this) || installDays < limitTimeInstall || timeDiff < remoteTimeShowAd) {
            finish();
        } else {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        }
    }

    /**
     * Restore quality
     */
    private void restoreQuality() {
        // Copies the player's current quality index into selectedQuality so the quality dialog
        // opens with that row checked.
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            selectedQuality = videoPlayer.dataSource.index;
        }
    }

    /**
     * Not implemented
     */
    @Override
    public void refresh() {

    }

    /**
     * Not implemented
     */
    @Override
    public void stop() {

    }

}
