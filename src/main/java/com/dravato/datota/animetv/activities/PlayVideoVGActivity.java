/*
 * Plays one episode inside the embedded player and offers quality switching, downloading,
 * ten-second seeking and a list of neighbouring episodes. On start the activity reads a Movie from
 * the intent and runs VideoLoadTask with its page link. The task scrapes the film and episode ids
 * from that HTML page and queries a JSON endpoint. It fills qualityMap with playable sources and
 * fills the two episode lists from the previous and next entries, then hands the chosen URL to the
 * player on the main thread. Picking an episode from either list runs loadVideo, which resets the
 * shared state and starts a new task. Downloads, quality changes, back presses and menu exits may
 * also show a rate-limited interstitial ad.
 */
package com.dravato.datota.animetv.activities;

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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.ApiConfig;
import unnamed.AppUtils;
import unnamed.EpisodeSelectListener;
import unnamed.HttpClient;
import unnamed.Movie;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener;
import unnamed.RelatedVideoAdapter;
import unnamed.VideoClickListener;
import unnamed.VideoListAdapter;
import unnamed.VideoSource;

/**
 * Besides its own click handling, the activity is the callback target passed to both list
 * adapters, so episode picks arrive in onVideoSelected and per-item download requests arrive in
 * onVideoDownload.
 */
public class PlayVideoVGActivity extends AppCompatActivity implements View.OnClickListener,
        VideoClickListener, EpisodeSelectListener {

    private ProgressBar pbLoading;
    private LinearLayout lnQuality;
    private LinearLayout lnDownload;
    private LinearLayout lnAdsBanner;
    private LinearLayout lnRewind;
    private LinearLayout lnForward;
    private LinearLayout lnRelated;
    private LinearLayout lnInfoVideo;
    private LinearLayout lnLoadingPlayer;
    private LinearLayout lnVideoRelated;

    private ScrollView svInfo;
    private RelativeLayout videoInfoLayout;
    private TextView titleVideo;
    private TextView tvViewCount;
    private TextView moreVideo;
    private TextView tvVideoRelated;
    private TextView titleRelated;
    private RecyclerView rvVideoRelated;
    private RecyclerView rvVideoRelatedAll;

    private ImageView ivClose;
    /**
     * Seeded from the "video" intent extra and replaced on every loadVideo call. Its name, title,
     * description and cover feed the player thumbnail, the download file name and the download
     * toasts.
     */
    private Movie currentVideo;
    /**
     * Backs the vertical list in the related panel. Both lists hold the same previous/next Movie
     * instances, and VideoLoadTask refills both on the main thread when a run finishes.
     */
    private ArrayList<Movie> allVideos;
    private ArrayList<Movie> relatedVideos;
    private VideoListAdapter allAdapter;
    private RelatedVideoAdapter relatedAdapter;
    private RecyclerView.LayoutManager allLayoutManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Maps a display label such as "VIP - 720p" to its source. The key always equals the source's
     * own quality label, which is what lets the quality dialog look a source back up from the
     * label it shows.
     */
    private HashMap<String, VideoSource> qualityMap;
    /**
     * Index of the checked row in the quality dialog. It is compared against the clicked row so
     * that re-picking the same row only dismisses the dialog.
     */
    private int selectedQuality = 0;
    /**
     * Read from preferences key "display_mode" with default 0. Only the value 1 changes anything,
     * switching applyTheme and the quality dialog to their night styling.
     */
    private int displayMode;
    /**
     * URL of the source currently given to the player, and also the URL that requestDownload and
     * the permission callback download. Null or non-http values mean nothing is playable.
     */
    private String videoUrl;
    private DownloadManager downloadManager = null;
    /**
     * Prefix joined to the relative "link" values of the previous and next episodes to build
     * absolute page URLs.
     */
    private String siteBaseUrl;
    /**
     * Root of the JSON episode endpoint. Both base URLs are set in initData only when an intent
     * video exists, and loadVideo relies on them having been set there first.
     */
    private String apiBaseUrl;
    private VideoLoadTask loadTask;

    /**
     * Registered for the system download-complete broadcast, so it fires for any finished download
     * and reports whatever currentVideo is at that moment.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " "
                    + currentVideo.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Registered for the download-notification-click broadcast, so the "downloading" toast appears
     * when the user taps a download notification rather than when the download starts.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " "
                    + currentVideo.getName(), Toast.LENGTH_LONG).show();
        }
    };

    private MyJZVideoPlayerStandard jzVideoPlayerStandard;
    private Tracker mTracker;
    private InterstitialAd mInterstitialAd;
    private AdView adView;

    /**
     * Only the night mode (1) is handled, and it recolours the action bar, the info panel and the
     * related panel. Any other value keeps the layout colours. It must run after initViews because
     * it touches those views directly.
     */
    private void applyTheme(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            svInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
            tvViewCount.setTextColor(getResources().getColor(R.color.colorGray));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            lnRelated.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnInfoVideo.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnVideoRelated.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvVideoRelated.setTextColor(getResources().getColor(R.color.colorWhite));
            titleRelated.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onVideoSelected(Movie video) {
        // Switches from the expanded related panel back to the info panel before loading, so the
        // player and title are visible for the new episode.
        if (lnRelated.getVisibility() == View.VISIBLE) {
            lnRelated.setVisibility(View.GONE);
        }
        if (svInfo.getVisibility() == View.GONE) {
            svInfo.setVisibility(View.VISIBLE);
        }
        loadVideo(video);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onVideoDownload(Movie video) {
        // Per-item downloads go through AppUtils, not through requestDownload, so they bypass the
        // permission flow of this activity.
        AppUtils.downloadVideo(this, video);
    }

    @Override
    public void onPositionChanged(int position) {

    }

    /**
     * Swaps the whole screen to another episode. It stops the current playback through the
     * player's static calls, drops the old URL and sources, updates the title and view text, and
     * then fetches the new episode in the background.
     */
    private void loadVideo(Movie video) {
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(PlayVideoVGActivity.this, videoUrl);
        // Clearing the URL means that if the new fetch yields no usable source, onPostExecute
        // shows the broken-episode message instead of replaying the previous episode.
        videoUrl = null;
        // Clearing keeps the quality dialog from offering the previous episode's sources while
        // the new ones load.
        qualityMap.clear();
        currentVideo = video;
        // List items carry only an image, so it is copied into the cover field that onPostExecute
        // loads into the player thumbnail.
        currentVideo.setCover(video.getImage());
        titleVideo.setText(currentVideo.getName());
        // List entries store their formatted view count in getView, whereas initData shows
        // getChapter for the intent video, so this line shows different text after the first
        // switch.
        tvViewCount.setText(currentVideo.getView());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(currentVideo.getName());
        }
        // An unfinished earlier load is cancelled so its results are never published.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new VideoLoadTask();
        // The thread pool executor lets this fetch run in parallel with other AsyncTasks instead
        // of queueing behind them on the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());
    }

    /**
     * Jumps ten seconds ahead through PlaybackController and moves both player progress bars to
     * match. For example, at 55000 ms of a 60000 ms video the target is 65000, it is clamped to
     * 60000, and progress becomes 100.
     */
    private void seekForward() {
        try {
            // Does nothing until the player view exists and PlaybackController holds a player. Any
            // exception from the controller is swallowed so a seek can never crash the activity.
            if (jzVideoPlayerStandard != null && PlaybackController.player != null) {
                long currentTime = 0;
                long forwardTime = 10000;
                currentTime = PlaybackController.getCurrentPosition() + forwardTime;
                if (currentTime >= PlaybackController.getDuration()) {
                    currentTime = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(currentTime);
                long duration = PlaybackController.getDuration();
                // Guards the percentage division below. With an unknown duration of 0 the divisor
                // becomes 1, which avoids an ArithmeticException.
                if(duration == 0){
                    duration = 1;
                }
                // The position is converted to a 0–100 percentage because the progress bars use
                // that range. For example, 30000 ms of 120000 ms gives 25.
                int progress = (int) (100 * currentTime / duration);
                jzVideoPlayerStandard.progressBar.setProgress(progress);
                jzVideoPlayerStandard.bottomProgressBar.setProgress(progress);

            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirror of seekForward that steps back ten seconds. For example, at 4000 ms the target is
     * -6000, it is clamped to 0, and progress becomes 0.
     */
    private void seekBackward() {
        try {
            if (jzVideoPlayerStandard != null && PlaybackController.player != null) {
                long currentTime = 0;
                long rewindTime = 10000;
                currentTime = PlaybackController.getCurrentPosition() - rewindTime;
                if (currentTime < 0) {
                    currentTime = 0;
                }
                PlaybackController.seekTo(currentTime);
                long duration = PlaybackController.getDuration();
                if(duration == 0){
                    duration = 1;
                }
                int progress = (int) (100 * currentTime / duration);
                jzVideoPlayerStandard.progressBar.setProgress(progress);
                jzVideoPlayerStandard.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Binds every view and configures the two lists and the player. It must run before initData
     * because both initData and the first task's onPreExecute use these fields.
     */
    public void initViews() {
        // May be null when the intent has no "video" extra. In that case initData skips the first
        // load and the screen stays empty.
        currentVideo = (Movie) getIntent().getSerializableExtra("video");
        pbLoading = findViewById(R.id.pbLoading);
        lnVideoRelated = findViewById(R.id.lnVideoRelated);
        titleVideo = findViewById(R.id.tvTitleVideo);
        tvViewCount = findViewById(R.id.tvViewCount);
        lnInfoVideo = findViewById(R.id.lnInfoVideo);
        moreVideo = findViewById(R.id.tvMore);
        rvVideoRelated = findViewById(R.id.rvVideoRelated);
        rvVideoRelatedAll = findViewById(R.id.rvVideoRelatedAll);
        svInfo = findViewById(R.id.svInfo);
        lnRelated = findViewById(R.id.lnRelated);
        ivClose = findViewById(R.id.ivClose);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        lnQuality = findViewById(R.id.lnQuality);
        lnDownload = findViewById(R.id.lnDownload);
        lnForward = findViewById(R.id.lnForward);
        lnRewind = findViewById(R.id.lnRewind);
        lnAdsBanner = findViewById(R.id.lnAdsBanner);
        tvVideoRelated = findViewById(R.id.tvVideoRelated);
        titleRelated = findViewById(R.id.titleRelated);

        // The horizontal strip under the info panel shows relatedVideos. The vertical list in the
        // expanded panel below shows allVideos.
        LinearLayoutManager layoutManager = new LinearLayoutManager(PlayVideoVGActivity.this,
                LinearLayoutManager.HORIZONTAL, false);
        rvVideoRelated.setLayoutManager(layoutManager);

        allLayoutManager = new LinearLayoutManager(PlayVideoVGActivity.this);
        rvVideoRelatedAll.setLayoutManager(allLayoutManager);
        rvVideoRelatedAll.setItemViewCacheSize(0);
        rvVideoRelatedAll.hasFixedSize();
        // Nested scrolling is turned off so the list scrolls together with its enclosing panel
        // instead of on its own.
        rvVideoRelatedAll.setNestedScrollingEnabled(false);

        lnLoadingPlayer = findViewById(R.id.lnLoadingPlayer);
        jzVideoPlayerStandard = findViewById(R.id.video_player);
        jzVideoPlayerStandard.topContainer.setVisibility(View.GONE);
        jzVideoPlayerStandard.reset();
        // Routes player events to PlaybackEventHandler, which is how the player's own rewind and
        // forward controls reach seekBackward and seekForward.
        JZVideoPlayer.setJzUserAction(new PlaybackEventHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // onPause writes the same two values again, so the player starts from them both on create
        // and after every pause.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Loads preferences, registers the download receivers, creates the shared collections and ads,
     * and then starts the first fetch. The preference editor must exist before initInterstitialAd
     * because the ad's click listener writes through it.
     */
    public void initData() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        // Registered here and unregistered in onDestroy, so the receivers live exactly as long as
        // the activity.
        registerDownloadReceivers();
        // The collections are created before the task starts because onPostExecute refills the
        // lists and the quality dialog reads the map.
        qualityMap = new HashMap<>();
        allVideos = new ArrayList<>();
        relatedVideos = new ArrayList<>();

        initInterstitialAd();
        loadBannerAd();

        if (currentVideo != null) {
            titleVideo.setText(currentVideo.getName());
            tvViewCount.setText(currentVideo.getChapter());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(currentVideo.getName());
            }
            // Both base URLs are read only here. loadVideo reuses them for later episodes without
            // reading them again.
            apiBaseUrl = ApiConfig.getApiBaseUrl();
            siteBaseUrl = ApiConfig.getSiteBaseUrl();
            loadTask = new VideoLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());
        }
    }

    /**
     * All six controls share the activity's onClick, which tells them apart by view identity.
     */
    public void bindListeners() {
        moreVideo.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        lnQuality.setOnClickListener(this);
        lnDownload.setOnClickListener(this);
        lnRewind.setOnClickListener(this);
        lnForward.setOnClickListener(this);
    }

    @Override
    public void onPlaybackComplete() {

    }

    /**
     * Receives player event ids. Only 15 and 16 act, mapping to ten-second rewind and forward.
     * Every other id, including the listed ones, is ignored.
     */
    class PlaybackEventHandler  implements PlayerEventListener {

        @Override
        public void onEvent(int id, Object source, int state, Object... data) {
            switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12: {
                    break;
                }
                case 15: {
                    seekBackward();
                    break;
                }
                case 16: {
                    seekForward();
                    break;
                }
                case 101:
                case 102: {
                    break;
                }
                default: {
                    break;
                }
            }
        }

    }

    /**
     * Fetches one episode on a worker thread. It takes the episode page URL as its only parameter,
     * fills qualityMap, videoUrl and both episode lists, and then onPostExecute starts playback
     * and installs the list adapters on the main thread.
     */
    private class VideoLoadTask extends AsyncTask<String, Void, Boolean> {

        // Each run fills its own collections, URL and row index, and onPostExecute hands them to
        // the activity on the main thread.
        private final HashMap<String, VideoSource> qualityMap = new HashMap<>();
        private final ArrayList<Movie> allVideos = new ArrayList<>();
        private final ArrayList<Movie> relatedVideos = new ArrayList<>();
        private String videoUrl;
        private int selectedQuality = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The player is hidden and downloading disabled until onPostExecute knows whether a
            // valid URL exists, so the user cannot act on stale state mid-load.
            lnLoadingPlayer.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            jzVideoPlayerStandard.setVisibility(View.GONE);
            lnDownload.setEnabled(false);
            rvVideoRelated.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The lists are cleared at the start of every run so episodes from the previous page
            // never mix in. qualityMap starts empty in each run.
            relatedVideos.clear();
            allVideos.clear();
            try {
                // Only a missing network returns false. Every parse or HTTP failure still falls
                // through to return true, and the empty videoUrl then produces the broken-episode
                // message.
                if (AppUtils.isNetworkAvailable(PlayVideoVGActivity.this)) {
                    String episodePage = HttpClient.getInstance().fetchHtml(params[0], null);
                    Document episodeDoc = Jsoup.parse(episodePage);
                    if (episodeDoc != null) {
                        // The film and episode ids come from data attributes on the element with
                        // id "filmPage". A page without that element yields no sources at all.
                        Element filmPage = episodeDoc.getElementById("filmPage");
                        if (filmPage != null) {
                            boolean hasVIP = false;
                            String filmId = filmPage.attr("data-id");
                            String episodeId = filmPage.attr("data-episode-id");
                            // The endpoint is assembled as base/filmId/episodes/episodeId. For
                            // example, ids "12" and "345" give apiBaseUrl + "/12/episodes/345".
                            String apiURL = apiBaseUrl + "/" + filmId + "/episodes/" + episodeId;
                            // The episode page URL is passed along as the second argument of the
                            // JSON request.
                            String sources = HttpClient.getInstance().fetchJson(apiURL, params[0]);
                            if (sources != null && !sources.isEmpty()) {
                                JSONObject sourcesObj = new JSONObject(sources);
                                if (sourcesObj.has("sources")) {
                                    JSONObject sourceObj = sourcesObj.getJSONObject("sources");
                                    // Each of the three arrays, "vip", "fb" and "gd", is read the
                                    // same way, and its labels get the prefix "VIP - ", "FB - " or
                                    // "GD - ". A missing array is simply skipped.
                                    if (sourceObj.has("vip")) {
                                        JSONArray vipArr = sourceObj.getJSONArray("vip");
                                        for (int i = 0; i < vipArr.length(); i++) {
                                            // An entry is kept only when its quality is not "000p"
                                            // and its src starts with "http". Because org.json
                                            // getString throws on a missing key, a malformed entry
                                            // aborts the whole parse through the outer catch.
                                            if ( vipArr.getJSONObject(i).getString("quality") != null
                                                    && !vipArr.getJSONObject(i).getString("quality").equals("000p")
                                                    && vipArr.getJSONObject(i).getString("src").startsWith("http")) {
                                                VideoSource source = new VideoSource();
                                                source.setSrc(vipArr.getJSONObject(i).getString("src"));
                                                source.setQuality("VIP - " + vipArr.getJSONObject(i).getString("quality"));
                                                // When a label appears twice, the first source wins
                                                // and later ones are dropped.
                                                if (!qualityMap.containsKey("VIP - " + vipArr.getJSONObject(i).getString("quality"))) {
                                                    qualityMap.put("VIP - " + vipArr.getJSONObject(i).getString("quality"), source);
                                                }
                                                // Set only when at least one VIP entry passed the
                                                // filter, and it tells the selection step below to
                                                // prefer a VIP source.
                                                hasVIP = true;
                                            }
                                        }
                                    }
                                    // Same filtering and first-wins rule as the VIP array, with
                                    // labels prefixed "FB - ".
                                    if (sourceObj.has("fb")) {
                                        JSONArray fbArr = sourceObj.getJSONArray("fb");
                                        for (int i = 0; i < fbArr.length(); i++) {
                                            if (fbArr.getJSONObject(i).getString("quality") != null
                                                    && !fbArr.getJSONObject(i).getString("quality").equals("000p")
                                                    && fbArr.getJSONObject(i).getString("src").startsWith("http")) {
                                                VideoSource source = new VideoSource();
                                                source.setSrc(fbArr.getJSONObject(i).getString("src"));
                                                source.setQuality("FB - " + fbArr.getJSONObject(i).getString("quality"));

                                                if (!qualityMap.containsKey("FB - " + fbArr.getJSONObject(i).getString("quality"))) {
                                                    qualityMap.put("FB - " + fbArr.getJSONObject(i).getString("quality"), source);
                                                }
                                            }
                                        }
                                    }
                                    // Same filtering and first-wins rule again, with labels
                                    // prefixed "GD - ".
                                    if (sourceObj.has("gd")) {
                                        JSONArray gdArr = sourceObj.getJSONArray("gd");
                                        for (int i = 0; i < gdArr.length(); i++) {
                                            if (gdArr.getJSONObject(i).getString("quality") != null
                                                    && !gdArr.getJSONObject(i).getString("quality").equals("000p")
                                                    && gdArr.getJSONObject(i).getString("src").startsWith("http")) {
                                                VideoSource source = new VideoSource();
                                                source.setSrc(gdArr.getJSONObject(i).getString("src"));
                                                source.setQuality("GD - " + gdArr.getJSONObject(i).getString("quality"));

                                                if (!qualityMap.containsKey("GD - " + gdArr.getJSONObject(i).getString("quality"))) {
                                                    qualityMap.put("GD - " + gdArr.getJSONObject(i).getString("quality"), source);
                                                }
                                            }
                                        }
                                    }
                                }
                                // "meta" describes the neighbouring episodes. Previous and next
                                // each become a Movie added to both lists, previous first, so the
                                // lists hold at most two entries.
                                if (sourcesObj.has("meta")) {
                                    JSONObject metaObj = sourcesObj.getJSONObject("meta");
                                    // Previous and next have separate try blocks, so a malformed
                                    // previous entry does not prevent the next one from being
                                    // added.
                                    try {
                                        if (metaObj.has("previous") && metaObj.get("previous") != null) {
                                            JSONObject preObj = metaObj.getJSONObject("previous");
                                            if (preObj != null && !preObj.toString().isEmpty()) {
                                                Movie movie = new Movie();
                                                // Links in the JSON are relative, so siteBaseUrl is
                                                // prepended. The resulting URL is what loadVideo
                                                // later passes to a new task.
                                                movie.setLink(siteBaseUrl + preObj.getString("link"));
                                                movie.setName(preObj.getString("full_name"));
                                                // The image falls back from thumbnail to
                                                // thumbnail_medium to thumbnail_small, and the first
                                                // value starting with "http" is used. If none
                                                // qualifies, the image stays unset. A key that is
                                                // absent makes getString throw, so the whole entry
                                                // is skipped.
                                                if (preObj.getString("thumbnail") != null
                                                        && preObj.getString("thumbnail").startsWith("http")) {
                                                    movie.setImage(preObj.getString("thumbnail"));
                                                } else if (preObj.getString("thumbnail_medium") != null
                                                        && preObj.getString("thumbnail_medium").startsWith("http")) {
                                                    movie.setImage(preObj.getString("thumbnail_medium"));
                                                } else if (preObj.getString("thumbnail_small") != null
                                                        && preObj.getString("thumbnail_small").startsWith("http")) {
                                                    movie.setImage(preObj.getString("thumbnail_small"));
                                                }
                                                // The view count is formatted by AppUtils and given
                                                // the localized "view" suffix. loadVideo later
                                                // displays this text for the selected episode.
                                                movie.setView(AppUtils.formatViewCount(preObj.getInt("views"),
                                                        PlayVideoVGActivity.this) + " " + getResources().getString(R.string.view));
                                                relatedVideos.add(movie);
                                                allVideos.add(movie);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        if (metaObj.has("next") && metaObj.get("next") != null) {
                                            JSONObject nextObj = metaObj.getJSONObject("next");
                                            if (nextObj != null && !nextObj.toString().isEmpty()) {
                                                Movie movie = new Movie();
                                                movie.setLink(siteBaseUrl + nextObj.getString("link"));
                                                movie.setName(nextObj.getString("full_name"));
                                                if (nextObj.getString("thumbnail") != null
                                                        && nextObj.getString("thumbnail").startsWith("http")) {
                                                    movie.setImage(nextObj.getString("thumbnail"));
                                                } else if (nextObj.getString("thumbnail_medium") != null
                                                        && nextObj.getString("thumbnail_medium").startsWith("http")) {
                                                    movie.setImage(nextObj.getString("thumbnail_medium"));
                                                } else if (nextObj.getString("thumbnail_small") != null
                                                        && nextObj.getString("thumbnail_small").startsWith("http")) {
                                                    movie.setImage(nextObj.getString("thumbnail_small"));
                                                }
                                                movie.setView(AppUtils.formatViewCount(nextObj.getInt("views"),
                                                        PlayVideoVGActivity.this) + " " + getResources().getString(R.string.view));
                                                relatedVideos.add(movie);
                                                allVideos.add(movie);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // Picks the initial source. With any VIP source, the first VIP
                                // label found while iterating the map is used. Otherwise it is
                                // simply the first value iterated. HashMap iteration order is not
                                // defined, so which VIP or non-VIP source is chosen is not
                                // predictable.
                                if (qualityMap != null && qualityMap.size() > 0) {
                                    if (hasVIP) {
                                        int vipIndex = 0;
                                        for (VideoSource source : qualityMap.values()) {
                                            if (source.getQuality().startsWith("VIP")) {
                                                videoUrl = source.getSrc();
                                                selectedQuality = vipIndex;
                                                break;
                                            }
                                            vipIndex++;
                                        }
                                    } else {
                                        for (VideoSource source : qualityMap.values()) {
                                            videoUrl = source.getSrc();
                                            selectedQuality = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without network nothing is fetched, and onPostExecute shows the
                    // no-connection toast.
                    return false;
                }
            } catch (Exception ex) {
                // Any JSON or network error lands here, keeping whatever sources and episodes were
                // collected before the failure.
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // This run's results replace the shared state here on the main thread, and the
            // attached adapters are told about the new list contents.
            PlayVideoVGActivity.this.qualityMap = qualityMap;
            PlayVideoVGActivity.this.videoUrl = videoUrl;
            PlayVideoVGActivity.this.selectedQuality = selectedQuality;
            PlayVideoVGActivity.this.allVideos.clear();
            PlayVideoVGActivity.this.allVideos.addAll(allVideos);
            PlayVideoVGActivity.this.relatedVideos.clear();
            PlayVideoVGActivity.this.relatedVideos.addAll(relatedVideos);
            if (allAdapter != null) {
                allAdapter.notifyDataSetChanged();
            }
            if (relatedAdapter != null) {
                relatedAdapter.notifyDataSetChanged();
            }
            // The strip is shown again and both loading indicators are hidden whatever the result,
            // so the screen never stays stuck in its loading state.
            if (!result) {
                Toast.makeText(PlayVideoVGActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            rvVideoRelated.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
            lnLoadingPlayer.setVisibility(View.GONE);
            // Playback and downloading are enabled only for a non-empty URL starting with "http".
            // Otherwise the user sees the broken-episode message and the player stays hidden.
            if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                lnDownload.setEnabled(true);
                String title = titleVideo.getText().toString();
                jzVideoPlayerStandard.setVisibility(View.VISIBLE);
                jzVideoPlayerStandard.reset();
                jzVideoPlayerStandard.setUp(videoUrl, 0, title);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                jzVideoPlayerStandard.startVideo();
                // The cover comes from the intent Movie or, after loadVideo, from the list item's
                // image. It is loaded with Picasso into the player's thumbnail view.
                if (currentVideo.getCover() != null && !currentVideo.getCover().isEmpty()) {
                    Picasso.get().load(currentVideo.getCover()).fit().centerCrop().into(jzVideoPlayerStandard.thumbImageView);
                }
            } else {
                Toast.makeText(PlayVideoVGActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
            // New adapters are created on every load, and only when there is something to show.
            // When a load finds no neighbours, the previous adapters stay attached to the lists,
            // which were already cleared.
            if (PlayVideoVGActivity.this.allVideos.size() > 0) {
                allAdapter = new VideoListAdapter(PlayVideoVGActivity.this, PlayVideoVGActivity.this.allVideos,
                        PlayVideoVGActivity.this);
                rvVideoRelatedAll.setAdapter(allAdapter);
            }
            if (PlayVideoVGActivity.this.relatedVideos.size() > 0) {
                relatedAdapter = new RelatedVideoAdapter(PlayVideoVGActivity.this, PlayVideoVGActivity.this.relatedVideos,
                        1, PlayVideoVGActivity.this);
                rvVideoRelated.setAdapter(relatedAdapter);
            }
        }

    }

    /**
     * When JZVideoPlayer.backPress() returns true, the press is consumed there and no ad or finish
     * follows. Otherwise an interstitial may show before the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (JZVideoPlayer.backPress()) {
            return;
        }
        maybeShowInterstitial();
        super.onBackPressed();
    }

    /**
     * The order matters: views first, then data and the first fetch, then listeners, and the theme
     * last because it recolours views that initViews bound and uses displayMode that initData
     * read.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video_vg);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        initViews();
        initData();
        bindListeners();
        applyTheme(displayMode);
    }

    @Override
    public void onClick(View view) {
        // The "more" text and the close icon switch between the info panel and the expanded
        // related panel. Exactly one of the two is visible at a time.
        if (view == moreVideo) {
            svInfo.setVisibility(View.GONE);
            lnRelated.setVisibility(View.VISIBLE);
        } else if (view == ivClose) {
            svInfo.setVisibility(View.VISIBLE);
            lnRelated.setVisibility(View.GONE);
        } else if (view == lnQuality) {
            showQualityDialog();
        } else if (view == lnDownload) {
            requestDownload();
        } else if (view == lnForward) {
            seekForward();
        } else if (view == lnRewind) {
            seekBackward();
        }
    }

    /**
     * Builds the dialog rows from qualityMap's values, in map iteration order. Selecting a
     * different row restarts the player on that source.
     */
    private void showQualityDialog() {
        final CharSequence[] qualities = new CharSequence[qualityMap.size()];
        int idx = 0;
        for (VideoSource source : qualityMap.values()) {
            qualities[idx] = source.getQuality();
            idx++;
        }
        // With no sources at all the dialog is skipped and a "no quality" toast is shown.
        if (idx > 0) {
            AlertDialog.Builder builder = null;
            // Night mode only changes the dialog style. Both branches attach identical selection
            // handling.
            if (displayMode == 1) {
                builder = new AlertDialog.Builder(PlayVideoVGActivity.this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int selected) {
                                // Re-selecting the current row skips the reload and only dismisses
                                // the dialog.
                                if (selectedQuality != selected) {
                                    selectedQuality = selected;
                                    JZVideoPlayer.releaseAllVideos();
                                    jzVideoPlayerStandard.setVisibility(View.GONE);
                                    lnLoadingPlayer.setVisibility(View.VISIBLE);
                                    // The label shown in the row is also the map key, so this
                                    // lookup finds the source that produced the row.
                                    videoUrl = qualityMap.get(qualities[selected]).getSrc();
                                    if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                                        jzVideoPlayerStandard.setVisibility(View.VISIBLE);
                                        jzVideoPlayerStandard.setUp(videoUrl, 0, titleVideo.getText().toString());
                                        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                        jzVideoPlayerStandard.startVideo();
                                        if (currentVideo.getCover() != null && !currentVideo.getCover().isEmpty()) {
                                            Picasso.get().load(currentVideo.getCover()).fit().centerCrop().into(jzVideoPlayerStandard.thumbImageView);
                                        }
                                        // A successful quality switch is one of the points where
                                        // an interstitial may appear.
                                        maybeShowInterstitial();
                                    } else {
                                        Toast.makeText(PlayVideoVGActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    // The loading overlay is hidden and the info panel scrolled to
                                    // the top whether the switch succeeded or failed.
                                    lnLoadingPlayer.setVisibility(View.GONE);
                                    svInfo.smoothScrollTo(0, 0);
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
            } else {
                // Default-theme version of the dialog. Its selection logic is identical to the
                // night branch above.
                builder = new AlertDialog.Builder(PlayVideoVGActivity.this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int selected) {
                                if (selectedQuality != selected) {
                                    selectedQuality = selected;
                                    JZVideoPlayer.releaseAllVideos();
                                    jzVideoPlayerStandard.setVisibility(View.GONE);
                                    lnLoadingPlayer.setVisibility(View.VISIBLE);
                                    videoUrl = qualityMap.get(qualities[selected]).getSrc();
                                    if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                                        jzVideoPlayerStandard.setVisibility(View.VISIBLE);
                                        jzVideoPlayerStandard.setUp(videoUrl, 0, titleVideo.getText().toString());
                                        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                        jzVideoPlayerStandard.startVideo();
                                        if (currentVideo.getCover() != null && !currentVideo.getCover().isEmpty()) {
                                            Picasso.get().load(currentVideo.getCover()).fit().centerCrop().into(jzVideoPlayerStandard.thumbImageView);
                                        }
                                        maybeShowInterstitial();
                                    } else {
                                        Toast.makeText(PlayVideoVGActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    lnLoadingPlayer.setVisibility(View.GONE);
                                    svInfo.smoothScrollTo(0, 0);
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
            }
            // builder is never null here because both displayMode branches assign it.
            builder.create().show();
        } else {
            Toast.makeText(PlayVideoVGActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Unregisters the receivers added in registerDownloadReceivers and releases the banner. Both
     * receiver fields are initialized inline, so the null checks always pass.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }
        if (adView != null) {
            adView.destroy();
        }
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Only the download item stays in the activity. Every other item, including the up arrow, may
     * show an interstitial and then finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.downloadAnime){
            requestDownload();
        }else{
            maybeShowInterstitial();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Player state is reset on every pause, so returning to the screen does not resume playback
     * automatically.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Request code 1 is the one requestDownload uses. On a grant it queues the same
     * DownloadManager request as performDownload, but without the external-storage writability
     * check. On a denial it asks the user to grant the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                String message = "";
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Characters - + . ^ : and , are removed from the name before the title text
                    // is appended. For example, "One-Piece: 1.5" with title "Ep" becomes "OnePiece
                    // 15 Ep", saved as that name plus ".mp4".
                    String fileNane = currentVideo.getTitle() + " " + titleVideo.getText().toString();
                    if (currentVideo.getName() != null && !currentVideo.getName().isEmpty()) {
                        fileNane = currentVideo.getName().replaceAll("[-+.^:,]","") + " " + titleVideo.getText().toString();
                    }
                    // The URL downloaded is whatever source is selected at the moment the
                    // permission is granted.
                    Uri uri = Uri.parse(videoUrl);
                    DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
                    downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager
                            .Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.downloading) + " " + fileNane)
                            .setDescription(currentVideo.getDescription())
                            .setDestinationInExternalPublicDir(AppUtils.downloadDirType, "/Anime VietSub/" + fileNane + ".mp4");
                    downloadRequest.allowScanningByMediaScanner();
                    downloadRequest.setNotificationVisibility(DownloadManager.Request
                            .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The download service and registered the receivers live in
                    // registerDownloadReceivers, so initData must have run before any download is
                    // queued.
                    downloadManager.enqueue(downloadRequest);
                    maybeShowInterstitial();
                    message = getResources().getString(R.string.start_download);
                } else {
                    message = getResources().getString(R.string.grant_permission);
                }
                Toast.makeText(PlayVideoVGActivity.this, message, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Stores the DownloadManager used by both download paths and registers the two toast receivers
     * that onDestroy unregisters.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Entry point for the download button and the menu item. With no URL it only shows a toast. On
     * Android M and later it first ensures write permission, and if a prompt is needed the result
     * continues in onRequestPermissionsResult.
     */
    private void requestDownload() {
        try {
            if (videoUrl == null || videoUrl.isEmpty() ) {
                Toast.makeText(PlayVideoVGActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            } else {
                // Before M the permission is granted at install time, so the download proceeds
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                    } else {
                        performDownload();
                    }
                } else {
                    performDownload();
                }
            }
        } catch (Exception e) {
            // Any failure while checking or queueing is reported with the same "cannot download"
            // toast used for a missing URL.
            Toast.makeText(PlayVideoVGActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues the current videoUrl with the system DownloadManager over Wi-Fi or mobile data but
     * not while roaming. The file goes to a fixed subfolder of the public download directory type
     * from AppUtils, and a notification shows on completion.
     */
    private void performDownload() {
        String message = "";
        if (AppUtils.isExternalStorageWritable()) {
            // The name falls back to the Movie title plus the shown title only when the Movie name
            // is empty or null. Otherwise the cleaned name is used.
            String fileNane = currentVideo.getTitle() + " " + titleVideo.getText().toString();
            if (currentVideo.getName() != null && !currentVideo.getName().isEmpty()) {
                fileNane = currentVideo.getName().replaceAll("[-+.^:,]", "") + " " + titleVideo.getText().toString();
            }
            Uri uri = Uri.parse(videoUrl);
            DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
            downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager
                    .Request.NETWORK_WIFI)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.downloading) + " " + fileNane)
                    .setDescription(currentVideo.getDescription())
                    .setDestinationInExternalPublicDir(AppUtils.downloadDirType, "/Anime VietSub/" + fileNane + ".mp4");
            downloadRequest.allowScanningByMediaScanner();
            downloadRequest.setNotificationVisibility(DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(downloadRequest);
            // Starting a download is another point where an interstitial may appear.
            maybeShowInterstitial();
            message = getResources().getString(R.string.start_download);
        } else {
            message = getResources().getString(R.string.not_write_storage);
        }
        Toast.makeText(PlayVideoVGActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A screen view hit is sent on every resume, so returning from the background counts as a new
     * view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("PlayVideoVGActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Adds a full-width banner to lnAdsBanner only when the ads level from AppUtils is above 1.
     * The container becomes visible on load and is hidden on failure, and any setup exception
     * leaves the screen without a banner.
     */
    private void loadBannerAd() {
        long userLevel = AppUtils.getAdsLevel(PlayVideoVGActivity.this);
        if (userLevel > 1) {
            try {
                adView = new AdView(PlayVideoVGActivity.this);
                // FULL_WIDTH with AUTO_HEIGHT lets the ad fill the container's width and choose
                // its own height.
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                adView.setAdUnitId(getResources().getString(R.string.ads_banner));
                lnAdsBanner.addView(adView);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        lnAdsBanner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        lnAdsBanner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates the interstitial and requests its first ad right away, so maybeShowInterstitial can
     * find a loaded ad later.
     */
    private void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(PlayVideoVGActivity.this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // The click time is stored so maybeShowInterstitial can hold back further
                // interstitials for at least an hour.
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }

            @Override
            public void onAdClosed() {
                // Closing an ad immediately requests the next one, so isLoaded can be true again
                // at the next show point.
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        loadInterstitialAd();
    }

    /**
     * A no-op until initInterstitialAd has created the ad object.
     */
    private void loadInterstitialAd() {
        if (mInterstitialAd != null) {
            AdRequest fullRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(fullRequest);
        }
    }

    // Shows the interstitial only after a gap since the last one, and not within an hour after an ad click
    private void maybeShowInterstitial() {
        // Both timestamps default to -1, meaning no ad has been shown or clicked yet. Elapsed time
        // since the last show is counted in whole minutes, and time since the last click in whole
        // hours, both by integer division.
        long userLevel = AppUtils.getAdsLevel(PlayVideoVGActivity.this);
        long timeVisible = prefs.getLong("time_visible", -1);
        long timeSinceDismissed = (System.currentTimeMillis() - timeVisible) / 60000L;
        long clickMinute = prefs.getLong("ads_full_click", -1);
        long timeSinceClick = (System.currentTimeMillis() - clickMinute) / 3600000L;

        // Ads at ads level 1 or lower never show. Every branch also requires an already loaded ad
        // and does nothing otherwise.
        if (userLevel > 1) {
            // With a recorded click, an ad may show only after at least one whole hour. For
            // example, 30 minutes is 1800000 / 3600000 = 0, so it is blocked. Showing also resets
            // the click time to -1.
            if (clickMinute != -1) {
                if (timeSinceClick >= 1) {
                    if (timeVisible != -1) {
                        // Requires more than one whole minute since the last show. For example, 90
                        // s gives 90000 / 60000 = 1, which is blocked, while 120 s gives 2, which
                        // is allowed.
                        if (timeSinceDismissed > 1) {
                            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                                prefsEditor.putLong("time_visible", System.currentTimeMillis());
                                prefsEditor.putLong("ads_full_click", -1);
                                prefsEditor.apply();
                                mInterstitialAd.show();
                            }

                        }
                    } else {
                        // A click older than an hour with no ad shown before allows an ad right
                        // away.
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.putLong("ads_full_click", -1);
                            prefsEditor.apply();
                            mInterstitialAd.show();
                        }
                    }
                }
            } else {
                // With no click recorded, only the two-minute spacing since the last show applies,
                // or no spacing at all when nothing has been shown before.
                if (timeVisible != -1) {
                    if (timeSinceDismissed > 1) {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.apply();
                            mInterstitialAd.show();
                        }

                    }
                } else {
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        prefsEditor.apply();
                        mInterstitialAd.show();
                    }
                }
            }
        }
    }
}
