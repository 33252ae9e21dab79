/*
 * Plays one anime episode and lists the other episodes of its season, with quality choice, ±10 s
 * seeking and downloading. onCreate reads the "video" and "season" intent extras, then starts two
 * background tasks on the same episode page. LoadSourcesTask turns the page into a
 * quality-label→URL map and hands it to the player. LoadEpisodesTask scrapes the episode list,
 * slices it to the season and fills two lists. Picking an episode calls onVideoPlay, which clears
 * the shared qualityMap and selectedQuality and reruns only LoadSourcesTask. Downloads take the
 * player's current URL, through DownloadManager or VideoDownloadTask depending on a stored
 * preference.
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
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.DownloadTaskEntry;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener2;
import unnamed.RelatedVideoAdapter;
import unnamed.RemoteConfigKt;
import unnamed.ScreenLockHelper;
import unnamed.VideoActionListener;
import unnamed.VideoAdapter;
import unnamed.VideoDownloadTask;

/**
 * Implements VideoActionListener so the episode adapters, which receive this activity, can call
 * back into onVideoPlay and onVideoFavorite.
 */
public class PlayClipActivity extends AppCompatActivity implements View.OnClickListener, VideoActionListener {
    private LinearLayout loadingPlayerLayout;
    private MyJZVideoPlayerStandard videoPlayer;
    private MediaItem currentVideo;
    private ArrayList<MediaItem> episodes, relatedEpisodes;
    private VideoAdapter relatedAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout videoRelatedLayout;
    private RelatedVideoAdapter episodeAdapter;
    private TextView titleText, viewCountText, moreText;
    private ImageView closeButton;
    private RecyclerView relatedRecycler, relatedAllRecycler;
    private ScrollView infoScrollView;
    /**
     * Insertion-ordered map from labels such as "S1 - 720p" to playable URLs. The order matters:
     * selectedQuality is a position in this key order, and the quality dialog lists the keys in
     * the same order.
     */
    private LinkedHashMap<String, String> qualityMap;
    // The LoadSourcesTask started last; results of earlier ones are dropped.
    private LoadSourcesTask activeSourcesTask;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;
    private SensorManager sensorManager;
    private LinearLayout infoVideoLayout;
    private LinearLayout relatedLayout;
    private LinearLayout downloadLayout;
    private LinearLayout rewindLayout, forwardLayout;
    private LinearLayout qualityLayout;
    /**
     * Index into qualityMap's key order, not a key. playEpisode resets it to 0, the source loader
     * moves it to the first "720" label, and the quality dialog and syncQualityIndex overwrite it
     * later.
     */
    private int selectedQuality = 0;
    private DownloadManager downloadManager = null;
    private ChapterRange season;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Static, so it is shared by every instance of this activity. It is incremented before each
     * VideoDownloadTask is created, so the first one in a process gets 2001.
     */
    public static int downloadId = 2000;
    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Registered in registerDownloadReceivers and unregistered in onDestroy. The toast names
     * whatever currentVideo is when the broadcast arrives.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + currentVideo.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    private BroadcastReceiver downloadNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + currentVideo.getName(), Toast.LENGTH_LONG).show();
        }
    };
    private Tracker tracker;
    /**
     * videoTitle is set once in initData from the first video and is not changed by playEpisode.
     * episodeTitle is set only in playEpisode, so it stays empty for the first episode.
     * startDownload joins them as videoTitle + "_" + episodeTitle, giving e.g. "Show_" before any
     * episode switch.
     */
    private String baseUrl, videoTitle = "", episodeTitle = "";
    private LinearLayout adsBannerLayout;
    /**
     * Read from the "display_mode" preference. Only the value 1 switches to night colors and the
     * night dialog style.
     */
    private int mode;
    private RelativeLayout videoInfoLayout;
    /**
     * Loaded in initData and shown only through exitWithAd.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    private ProgressBar loadingProgress;
    private TextView relatedText, relatedTitleText;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order below matters. initViews must fill the view fields and currentVideo before
        // initData writes into them and starts the loaders. initData reads mode, so
        // applyNightTheme has to come after it.
        setContentView(R.layout.activity_play_video);


        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }


        initViews();
        initData();
        setListeners();
        applyNightTheme(mode);
        showBannerAd();

    }

    /**
     * Only displayMode 1 changes anything; every other value keeps the colors from the layout.
     */
    private void applyNightTheme(int displayMode) {

        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            infoScrollView.setBackgroundColor(getResources().getColor(R.color.night_bg_item));


            titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountText.setTextColor(getResources().getColor(R.color.colorGray));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            infoVideoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoRelatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedText.setTextColor(getResources().getColor(R.color.colorWhite));
            relatedTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            moreText.setBackgroundResource(R.drawable.bg_item_night);
            moreText.setBackgroundResource(R.drawable.bg_item_night);


        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A screen-view hit is sent on every resume, not only on first creation.
        tracker.setScreenName("PlayClipActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Registers orientationListener on the accelerometer, paired with unregisterListener in
        // onPause. Any exception here is swallowed so resuming is never interrupted.
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }


    }

    /**
     * Reads the intent extras here, because initData needs currentVideo and LoadEpisodesTask
     * slices by season.
     */
    public void initViews() {

        currentVideo = (MediaItem) getIntent().getSerializableExtra("video");
        season = (ChapterRange) getIntent().getSerializableExtra("season");
        loadingProgress = findViewById(R.id.pbLoading);
        videoRelatedLayout = findViewById(R.id.lnVideoRelated);
        titleText = findViewById(R.id.tvTitleVideo);
        viewCountText = findViewById(R.id.tvViewCount);
        infoVideoLayout = findViewById(R.id.lnInfoVideo);
        moreText = findViewById(R.id.tvMore);
        relatedRecycler = (RecyclerView) findViewById(R.id.rvVideoRelated);
        relatedAllRecycler = (RecyclerView) findViewById(R.id.rvVideoRelatedAll);
        infoScrollView = (ScrollView) findViewById(R.id.svInfo);
        relatedLayout = findViewById(R.id.lnRelated);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        qualityLayout = findViewById(R.id.lnQuality);
        downloadLayout = findViewById(R.id.lnDownload);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        relatedText = findViewById(R.id.tvVideoRelated);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        relatedTitleText = findViewById(R.id.titleRelated);

        // The horizontal list is the short preview strip (at most five episodes). The vertical
        // list below it holds the whole season inside the related panel.
        LinearLayoutManager horizontalManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedRecycler.setLayoutManager(horizontalManager);
        layoutManager = new LinearLayoutManager(this);
        relatedAllRecycler.setLayoutManager(layoutManager);
        // Nested scrolling is turned off so the full list moves with its parent layout instead of
        // scrolling on its own.
        relatedAllRecycler.setItemViewCacheSize(0);
        relatedAllRecycler.hasFixedSize();
        relatedAllRecycler.setNestedScrollingEnabled(false);
        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);


        // The handler is set on the JZVideoPlayer class, not on this view, so player events reach
        // this activity's seek, lock and quality methods.
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Created here but registered only in onResume.
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume; failures are ignored so pausing always completes.
        try {
            sensorManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in initData through registerDownloadReceivers.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        if (downloadNotificationReceiver != null)
            unregisterReceiver(downloadNotificationReceiver);
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Loads the ad, reads preferences and registers receivers first. qualityMap is created before
     * the tasks start because LoadSourcesTask writes into it. If the "video" extra is missing,
     * nothing is fetched and the titles stay empty.
     */
    public void initData() {
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        mode = prefs.getInt("display_mode", 0);
        registerDownloadReceivers();
        qualityMap = new LinkedHashMap<>();
        if (currentVideo != null) {
            titleText.setText(currentVideo.getTitle());
            viewCountText.setText(currentVideo.getView());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(currentVideo.getTitle());
            }
            videoTitle = currentVideo.getTitle();
            // baseUrl must be set before either task runs, because both build URLs from it.
            baseUrl = RemoteConfigKt.getAnimeHotDomain(this);
            // Both tasks fetch the same link on THREAD_POOL_EXECUTOR, so they run in parallel
            // rather than queuing behind each other.
            new LoadSourcesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());
            new LoadEpisodesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());

        }

    }

    public void setListeners() {

        moreText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);


    }


    private void playEpisode(MediaItem video) {
        // Example: for an episode titled "12 - Title" this gives the episode string resource
        // followed by "-12 - Title". The value is used only in download names.
        episodeTitle = getResources().getString(R.string.episode) + "-" + video.getTitle();
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        // The index and the map are cleared before the reload so the new episode's labels never
        // mix with the previous episode's. The season lists are not fetched again.
        selectedQuality = 0;
        qualityMap.clear();
        currentVideo = video;
        titleText.setText(currentVideo.getTitle());
        viewCountText.setText(currentVideo.getView());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(currentVideo.getTitle());
        }
        new LoadSourcesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Every other item, including the Up arrow enabled in onCreate, leaves the screen
            // through exitWithAd.
            case R.id.downloadAnime:
                onDownloadClicked();
                break;

            default:
                exitWithAd();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    public void onBackPressed() {

        // When JZVideoPlayer.backPress() returns true, the press stops here, with no ad and no
        // finishing.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        exitWithAd();

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The info panel and the full related list are shown one at a time; "more" and close swap
        // between them.
        if (v == moreText) {
            infoScrollView.setVisibility(View.GONE);
            relatedLayout.setVisibility(View.VISIBLE);
        } else if (v == closeButton) {
            infoScrollView.setVisibility(View.VISIBLE);
            relatedLayout.setVisibility(View.GONE);
        } else if (v == qualityLayout) {
            showQualityDialog();
        } else if (v == downloadLayout) {
            onDownloadClicked();
        } else if (v == forwardLayout) {
            seekForward();
        } else if (v == rewindLayout) {
            seekBackward();
        }
    }

    /**
     * Called by the episode adapters. It returns the screen to the info panel before the chosen
     * episode loads.
     */
    @Override
    public void onVideoPlay(MediaItem video) {
        if (relatedLayout.getVisibility() == View.VISIBLE) {
            relatedLayout.setVisibility(View.GONE);
        }
        if (infoScrollView.getVisibility() == View.GONE) {
            infoScrollView.setVisibility(View.VISIBLE);
        }
        playEpisode(video);

    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(this, video);
    }

    /**
     * Seeks 10,000 ms ahead, capped at the duration, and updates the player's progressBar and
     * bottomProgressBar with the new percent. Example: position 95,000 and duration 100,000 give
     * a seek to 100,000, which is 100%. A duration of 0 is divided as 1. It does nothing unless
     * PlaybackController.player exists, and exceptions are ignored.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long seekMs = PlaybackController.getCurrentPosition() + 10_000;
                if (seekMs >= PlaybackController.getDuration()) seekMs = PlaybackController.getDuration();
                PlaybackController.seekTo(seekMs);
                long total = PlaybackController.getDuration();
                int percent = (int) (seekMs * 100 / (total == 0 ? 1 : total));
                videoPlayer.progressBar.setProgress(percent);
                videoPlayer.bottomProgressBar.setProgress(percent);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Seeks 10,000 ms back and never goes below 0. Example: position 60,000 and duration 200,000
     * give a seek to 50,000, which is 25%. Position 4,000 clamps to 0, which is 0%.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long seekMs = PlaybackController.getCurrentPosition() - 10_000;
                if (seekMs < 0) seekMs = 0;
                PlaybackController.seekTo(seekMs);
                long total = PlaybackController.getDuration();
                int percent = (int) (seekMs * 100 / (total == 0 ? 1 : total));
                videoPlayer.progressBar.setProgress(percent);
                videoPlayer.bottomProgressBar.setProgress(percent);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Scrapes the season's episode list. doInBackground builds fresh episodes and relatedEpisodes
     * lists, and showEpisodes turns them into adapters on the UI thread.
     */
    class LoadEpisodesTask extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Replaced on every run, so a failed scrape leaves an empty list rather than stale
            // entries.
            episodes = new ArrayList<>();
            List<MediaItem> allEpisodes = new ArrayList<>();
            try {
                // Returns false only when there is no network. Parse failures still return true,
                // and the UI shows whatever was collected.
                if (!AppUtils.isNetworkAvailable(PlayClipActivity.this)) {
                    return false;
                }

                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(strings[0], null));
                if (doc != null) {

                    // Each matching block with an anchor becomes one MediaItem. A block without an
                    // anchor is skipped entirely.
                    Elements elements = doc.select("div.episode-list-item");
                    String title, link, image;

                    for (Element listItem : elements) {

                        MediaItem item = new MediaItem();
                        Element element = listItem.getElementsByTag("a").first();
                        if (element != null) {
                            link = element.attr("href");
                            // The link gets baseUrl plus "/one-piece/" only when baseUrl is
                            // non-empty; otherwise the item has no link.
                            if (baseUrl != null && !baseUrl.isEmpty())
                                item.setLink(baseUrl + "/one-piece/" + link);
                            Element imageElement = element.getElementsByTag("img").first();
                            if (imageElement != null) {
                                image = imageElement.attr("src");
                                item.setImage(image);
                            }
                            Element titleElement = element.select("div.episode-list-item-title").first();
                            if (titleElement != null) {
                                title = titleElement.text();
                                item.setTitle(title);
                                item.setName("");
                                // The number is taken between index 3 and the first "-" from
                                // there on. Example: "Ep 12 - Name" gives substring(3, 6) = "12 ",
                                // which becomes 12. Non-numeric text or a title with no such "-"
                                // gives 0.
                                int dash = title.indexOf("-", 3);
                                String numberStr = dash >= 0 ? title.substring(3, dash).trim() : "";
                                int chapterNumber = 0;
                                try {
                                    chapterNumber = Integer.parseInt(numberStr.trim());

                                } catch (NumberFormatException nfe) {

                                }
                                item.setChap(chapterNumber);
                            }
                            Element viewsElement = element.select("div.episode-list-item-views").first();
                            if (viewsElement != null) {
                                item.setView(viewsElement.text());
                            }

                            allEpisodes.add(item);
                        }

                    }


                }
                // Keeps the inclusive range from startChap to endChap, with the end clamped to the
                // last scraped index. Example: a season of 0–24 with 20 items scraped keeps
                // indices 0–19. The preview strip then takes the first five of those, or all of
                // them if fewer.
                if (allEpisodes.size() > 0) {
                    int startIndex = season.getStartChap();
                    int endIndex = season.getEndChap();
                    if (endIndex >= allEpisodes.size()) {
                        endIndex = allEpisodes.size() - 1;
                    }
                    for (int i = startIndex; i <= endIndex; i++) {
                        episodes.add(allEpisodes.get(i));
                    }
                    relatedEpisodes = new ArrayList<>();
                    int count = 5;
                    if (count >= episodes.size()) {
                        count = episodes.size();
                    }
                    for (int j = 0; j < count; j++) {
                        relatedEpisodes.add(episodes.get(j));


                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showEpisodes(result);
        }

        protected void showEpisodes(Boolean result) {

            // The no-network toast still falls through, so the spinner below is always hidden.
            if (!result) {
                Toast.makeText(PlayClipActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // An adapter is created only for a non-empty list; an empty result leaves the list as
            // it was.
            if (episodes != null && episodes.size() > 0) {
                episodeAdapter = new RelatedVideoAdapter(PlayClipActivity.this, episodes, PlayClipActivity.this);
                relatedAllRecycler.setAdapter(episodeAdapter);
            }
            if (relatedEpisodes != null && relatedEpisodes.size() > 0) {
                relatedAdapter = new VideoAdapter(PlayClipActivity.this,
                        relatedEpisodes, 1, PlayClipActivity.this);
                relatedRecycler.setAdapter(relatedAdapter);
            }
            loadingProgress.setVisibility(View.GONE);

        }
    }

    /**
     * Turns the episode page into quality choices in two requests. The first reads the page's
     * "key" element. The second fetches baseUrl + "/ajax/" + key as JSON.
     */
    class LoadSourcesTask extends AsyncTask<String, Boolean, Boolean> {
        // Filled in the background and copied into qualityMap on the UI thread.
        private final LinkedHashMap<String, String> loadedMap = new LinkedHashMap<>();
        private int loadedQuality = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourcesTask = this;
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            // Download stays disabled until showSources runs, so it can't act before a URL exists.
            downloadLayout.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {


            try {
                if (!AppUtils.isNetworkAvailable(PlayClipActivity.this)) {
                    return false;
                }

                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(strings[0], null));
                if (doc != null) {
                    Element elementData = doc.getElementById("key");
                    if (elementData != null) {
                        String value = elementData.attr("value");
                        if (value != null && !value.isEmpty()) {
                            // The episode page URL is passed as the second argument of
                            // getResponse.
                            String jsonString = HttpHelper.getInstance().getResponse(baseUrl
                                    + "/ajax/" + value, strings[0]);
                            if (jsonString != null && !jsonString.isEmpty()) {


                                // Expected JSON: sources.data[], sources.vip.data[] and
                                // sources.backup[], each entry holding "src" and "quality". The
                                // S1/S2/S3 prefixes keep the groups apart, so equal qualities from
                                // different groups don't collide. A repeated label within one
                                // group overwrites the URL but keeps its first position in the
                                // map.
                                JSONObject json = new JSONObject(jsonString);
                                if (json.has("sources")) {
                                    JSONObject objSrc = json.getJSONObject("sources");
                                    if (objSrc.has("data")) {
                                        JSONArray arrSrc = objSrc.getJSONArray("data");
                                        for (int i = 0; i < arrSrc.length(); i++) {
                                            String src = arrSrc.getJSONObject(i).getString("src");
                                            // Links on Google Drive or Docs hosts are first passed
                                            // through AppUtils.resolveVideoSource, and the
                                            // returned string is stored.
                                            if (src.contains("drive.google.com") || src.contains("docs.google.com")) {
                                                src = AppUtils.resolveVideoSource(src);
                                            }
                                            loadedMap.put("S1 - " + arrSrc.getJSONObject(i).getString("quality"), src);
                                        }
                                    }
                                    if (objSrc.has("vip")) {
                                        JSONArray arrSrc = objSrc.getJSONObject("vip").getJSONArray("data");
                                        for (int i = 0; i < arrSrc.length(); i++) {
                                            String src = arrSrc.getJSONObject(i).getString("src");
                                            if (src.contains("drive.google.com") || src.contains("docs.google.com")) {
                                                src = AppUtils.resolveVideoSource(src);
                                            }
                                            loadedMap.put("S2 - " + arrSrc.getJSONObject(i).getString("quality"), src);
                                        }
                                    }
                                    if (objSrc.has("backup")) {
                                        JSONArray arrSrc = objSrc.getJSONArray("backup");
                                        for (int i = 0; i < arrSrc.length(); i++) {
                                            String src = arrSrc.getJSONObject(i).getString("src");
                                            if (src.contains("drive.google.com") || src.contains("docs.google.com")) {
                                                src = AppUtils.resolveVideoSource(src);
                                            }
                                            loadedMap.put("S3 - " + arrSrc.getJSONObject(i).getString("quality"), src);
                                        }
                                    }
                                }

                                // Picks the first label containing "720", otherwise index 0.
                                // Example: keys ["S1 - 360p", "S1 - 720p", "S2 - 1080p"] give 1.
                                // An empty result gets a single "Error" entry with the
                                // remote-config link, so the player still receives one choice.
                                // This step runs only when the ajax response was non-empty.
                                loadedQuality = 0;
                                if (loadedMap.size() <= 0) {

                                    loadedMap.put("Error", RemoteConfigKt.getConfigLinkError());

                                } else {
                                    int i = 0;
                                    for (String qualityText : loadedMap.keySet()) {
                                        if (qualityText.contains("720")) {
                                            loadedQuality = i;
                                            break;
                                        }
                                        i++;
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The same "Error" entry when the exception came before any source was added.
                if (loadedMap.isEmpty()) {
                    loadedMap.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            }


            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showSources(result);
        }

        protected void showSources(Boolean result) {
            if (activeSourcesTask != this) {
                return;
            }
            qualityMap.clear();
            qualityMap.putAll(loadedMap);
            selectedQuality = loadedQuality;

            if (!result) {
                Toast.makeText(PlayClipActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            downloadLayout.setEnabled(true);
            // The field videoTitle used for download names is left unchanged. The action-bar title
            // wins over the text view when present.
            String title = titleText.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null)
                title = getSupportActionBar().getTitle().toString();

            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();

            // The map and the index are handed over together; the index must be a position in the
            // map's key order.
            videoPlayer.setUp(qualityMap, title, 0, selectedQuality);

            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // The cover is loaded only when the video has a non-empty cover URL.
            if (currentVideo.getCover() != null && !currentVideo.getCover().isEmpty())
                Picasso.get().load(currentVideo.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            loadingPlayerLayout.setVisibility(View.GONE);


        }
    }


    private void registerDownloadReceivers() {
        // Also fetches the DownloadManager that startDownload uses when the preference is 0.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadNotificationReceiver,
                new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

    }

    // Kiểm tra và yêu cầu quyền ghi bộ nhớ để tải video, rồi gọi startDownload()
    private void onDownloadClicked() {
        // Refuses when the player has no non-empty current URL. On Android M and later, a missing
        // write permission triggers a request with code 1, and the download then starts from
        // onRequestPermissionsResult instead of here.
        try {
            if (videoPlayer == null || videoPlayer.getCurrentUrl() == null || videoPlayer.getCurrentUrl().toString().isEmpty()) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.hasPermissions(this, perms)) {
                    ActivityCompat.requestPermissions(this, perms, 1);
                } else {
                    startDownload();
                }
            } else {
                startDownload();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    // Phương thức chính để bắt đầu tải video hiện tại
    private void startDownload() {
        // The file name is videoTitle + "_" + episodeTitle. downloadMode is the "mode_download"
        // preference, not the display mode. With 0 the system DownloadManager saves under
        // AppUtils.downloadDirName + "/Anime VietSub/" with slashes turned into "-", so "A/B_x"
        // becomes "A-B_x.mp4". Any other value runs a VideoDownloadTask with a new downloadId and
        // records it in AppUtils.items.
        if (AppUtils.isExternalStorageMounted()) {
            String title = videoTitle + "_" + episodeTitle;
            int downloadMode = prefs.getInt("mode_download", 0);
            if (downloadMode == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + title)
                        .setDescription(currentVideo.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(
                                AppUtils.downloadDirName,
                                "/Anime VietSub/" + title.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                downloadId++;
                VideoDownloadTask task = new VideoDownloadTask(PlayClipActivity.this, downloadId, title, videoPlayer.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(task, downloadId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 1, the storage request from onDownloadClicked, is handled, and only
        // its first result is checked.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }

    /**
     * Copies the keys in map order, so dialog row i matches selectedQuality. Choosing a different
     * row stores the index and calls videoPlayer.changeUrl with it; choosing the same row only
     * closes the dialog. Night mode changes only the dialog style. An empty map shows a toast
     * instead.
     */
    private void showQualityDialog() {
        final CharSequence[] qualityList = new CharSequence[qualityMap.size()];
        int i = 0;
        for (String key : qualityMap.keySet()) {
            qualityList[i] = key;
            i++;
        }
        if (i > 0) {
            if (mode == 1) {
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityList, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (selectedQuality != which) {
                                    selectedQuality = which;
                                    videoPlayer.changeUrl(selectedQuality);

                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityList, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (selectedQuality != which) {
                                    selectedQuality = which;
                                    videoPlayer.changeUrl(selectedQuality);

                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
            }

        } else {
            Toast.makeText(PlayClipActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Routes player event codes to this activity. 7 and 8 set the display type to ADAPTER and
     * FILL_PARENT. 104 resyncs the quality index. 15 and 16 reuse the 10-second seeks. 17 toggles
     * the lock. All other codes are ignored.
     */
    class PlayerActionHandler implements PlayerEventListener2 {

        @Override
        public void onPlayerEvent(int code, Object data, int screen, Object... objects) {
            switch (code) {
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 104:
                    syncQualityIndex();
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
                default:
                    break;
            }
        }
    }

    /**
     * The banner appears only when the install age reaches the remote-config limit and
     * AppUtils.shouldShowAds agrees. Any failure just leaves it hidden.
     */
    private void showBannerAd() {
        try {
            long installTime = AppUtils.getInstallDays(this);
            if (installTime >= RemoteConfigKt.getLimitTimeInstall() && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The toast depends on whether MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION equals
     * SCREEN_ORIENTATION_SENSOR. The activity keeps no lock state of its own.
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayClipActivity.this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayClipActivity.this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                // apply the player's current orientation setting to this screen
                ScreenLockHelper.toggleLock(PlayClipActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {

            //ignore
        }
    }

    /**
     * Copies videoPlayer.dataSource.index into selectedQuality, so the next quality dialog opens
     * on that row.
     */
    private void syncQualityIndex() {
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            selectedQuality = videoPlayer.dataSource.index;
        }
    }

    /**
     * Times are in minutes since the epoch. With no stored "start_time_show_ad", the start
     * defaults to now, so elapsed is 0. Example: start 1,000,000, now 1,000,090, limit 60 gives 90
     * ≥ 60, so the ad is shown. Both branches finish the activity.
     */
    private void exitWithAd() {
        long installDay = AppUtils.getInstallDays(this);
        long limitInstallDay = RemoteConfigKt.getLimitTimeInstall();
        long limitShowAds = RemoteConfigKt.getLimitTimeShowAd();
        long startTime = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / 60_000);
        long elapsedMinutes = (System.currentTimeMillis() / 60_000) - startTime;
        if (AppUtils.shouldShowAds(this) && installDay >= limitInstallDay && elapsedMinutes >= limitShowAds) {
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

}
