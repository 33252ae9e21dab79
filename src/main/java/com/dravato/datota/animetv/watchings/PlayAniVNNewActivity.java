/*
 * Plays anime episodes for one title. It fetches the watch page with Jsoup, splits the episode
 * links into per-server lists, groups the chosen server's episodes into chunks of 100 shown as
 * playlist tabs, and asks a remote-config endpoint for each episode's video sources, which become
 * a quality-to-URL map handed to the player. All state is shared through fields: the episode
 * lists, the group list, the server map, the quality map and the indices into them. Several
 * AsyncTasks on the thread pool read and change these fields. Startup order matters: bindViews
 * reads the intent and finds views, initData allocates the collections and starts PageLoadTask,
 * and PageLoadTask then either offers to resume from history or loads the page's active episode.
 * Watched episodes are stored in AnimeDatabase under "playlist-episode" keys, and progress is
 * saved whenever the screen is left with back or from the menu.
 */
package com.dravato.datota.animetv.watchings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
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
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AppUtils;
import unnamed.AnimeDatabase;
import unnamed.ChapterAdapter;
import unnamed.ChapterGroup;
import unnamed.DownloadTaskEntry;
import unnamed.Episode;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener2;
import unnamed.PlaylistAdapter;
import unnamed.RemoteConfigKt;
import unnamed.ScreenLockHelper;
import unnamed.SliderControl;
import unnamed.VideoDownloadTask;
import unnamed.VideoItemListener;

/**
 * Acts as its own click handler for the control strip, as the VideoItemListener that receives
 * episode picks, and as the SliderControl whose onPositionSelected receives playlist-tab selections.
 */
public class PlayAniVNNewActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {

    /**
     * Static counter shared by every instance of this screen. It is incremented before each
     * threaded download, so the first such download gets id 1001.
     */
    public static int downloadId = 1000;
    /**
     * Watch-page URL taken from the intent extra "link" and passed to PageLoadTask.
     */
    private String link;
    /**
     * Position of the selected quality in qualityUrls' insertion order. It is reset to 0 for every
     * episode and then moved to the first key containing "720", if there is one.
     */
    private int qualityIndex = 0;
    /**
     * Index within the group of the playing episode (playingPlaylistIndex), not within the full
     * episode list.
     */
    private int episodeIndex = 0;
    private MyJZVideoPlayerStandard player;
    private ProgressBar loadingProgress, playlistProgress;
    private LinearLayout nextChapLayout, downloadLayout, qualityLayout, serverLayout, bugReportLayout, playerLoadingLayout;
    private LinearLayout adsBannerLayout, forwardLayout, rewindLayout, playlistLayout;
    private TextView titleView, viewCountView, moreView, serverText, episodeTitle, playlistTitle;
    private RecyclerView chapterView, playlistView;
    private CheckBox autoPlayBox;
    private ScrollView infoScroll;
    private ArrayList<Episode> episodes, currentEpisodes;
    private ArrayList<ChapterGroup> chapterGroups;
    private ChapterAdapter episodeAdapter;
    private PlaylistAdapter playlistAdapter;
    /**
     * A LinkedHashMap keeps the order in which qualities were parsed. That order makes the dialog
     * positions, qualityIndex and the index passed to player.setUp all refer to the same entry.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private RecyclerView.LayoutManager chapterLayoutManager, playlistLayoutManager;
    private DownloadManager downloadManager = null;
    /**
     * Index into chapterGroups of the group on screen. Together with an episode index it forms the
     * history key, so "1-5" is the sixth episode of the second group.
     */
    private int playlistIndex = 0;
    /**
     * Index into chapterGroups of the group that holds the playing episode. It differs from
     * playlistIndex after another group or server is shown.
     */
    private int playingPlaylistIndex = 0;
    // The VideoLoadTask started last; results of earlier ones are dropped.
    private VideoLoadTask activeVideoTask;
    /**
     * activeEpisodeLink is the page's "active" episode, or the first episode when none is marked.
     * animeTitle and episodeLabel are joined to build download file names.
     */
    private String activeEpisodeLink, animeTitle = "", episodeLabel = "";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private LinearLayout infoMovieLayout, infoLayout, episodeLayout;
    private RelativeLayout videoInfoLayout;
    private ImageView closeButton;
    private TextView movieTitleView, movieContentView;
    private Tracker tracker;

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /*Receive message download complete*/
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " "
                        + video.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    /*Receive message download notification clicked*/
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + video.getName(), Toast.LENGTH_LONG).show();
        }
    };
    private SensorManager sensorManager;
    /**
     * Registered for the accelerometer in onResume and unregistered in onPause.
     */
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    /**
     * Set just before an adjacent episode is loaded. showVideo checks them to start playback right
     * away, then clears both.
     */
    private boolean autoNext = false, autoPrevious = false;
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * -1 means no pending resume. PlaylistSwitchTask sets it from saved history, and showVideo
     * uses it once and resets it.
     */
    private long resumeTime = -1;
    private AnimeDatabase history;
    /**
     * Keys are "playlist-episode" strings read from history or added when an episode is marked.
     * The map is passed to ChapterAdapter to flag watched episodes.
     */
    private HashMap<String, String> watchedMap;
    private MediaItem video;
    /**
     * Keyed by server position as a string ("0", "1", …). serverNames holds the display names in
     * the same order.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    private ArrayList<String> serverNames;
    /**
     * Selected server position. It stays 0 until the server dialog changes it.
     */
    private int serverIndex;
    /**
     * Read from the "display_mode" preference. Only the value 1 switches views and dialogs to the
     * night styles.
     */
    private int displayMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order of the calls below matters. bindViews must run first because initData writes
        // into the views and reads video. applyTheme must follow initData because displayMode is
        // loaded there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);

        // Obtain the shared Tracker instance.
        tracker = ((MyApplication) getApplication()).getTracker();

        // The title is blanked until an episode title is known. Up navigation is routed through
        // onOptionsItemSelected, which saves progress.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        bindViews();
        initData();
        bindClickListeners();
        applyTheme(displayMode);
        showBanner();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);

    }

    /**
     * Recolors the screen for night mode. Any value other than 1 leaves the colors from the layout
     * unchanged.
     */
    private void applyTheme(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            infoMovieLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));

        }
    }

    /*
    When resume app
     */
    @Override
    protected void onResume() {
        super.onResume();
        // [START screen_view_hit]
        tracker.setScreenName("PlayAniVNActivity");
        // A screen-view hit is sent on every resume, not only on first creation.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // [END screen_view_hit]

        try {
            // The sensor registration sits inside a try so that any exception here is swallowed
            // and resuming continues.
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Bind views to variables
     */
    public void bindViews() {
        // The "video" extra is a serialized MediaItem and "link" a string. Either can be null if
        // the caller did not supply it, and later code checks video in some places only.
        video = (MediaItem) getIntent().getSerializableExtra("video");
        link = getIntent().getStringExtra("link");
        loadingProgress = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo); // Title
        viewCountView = findViewById(R.id.tvViewCount); // Desc
        moreView = findViewById(R.id.tvMore); //More
        chapterView = findViewById(R.id.rvChapter); // List chapter
        videoInfoLayout = findViewById(R.id.video_info_layout);
        nextChapLayout = findViewById(R.id.lnNextChap); //Next chap
        downloadLayout = findViewById(R.id.lnDownload); // Download
        qualityLayout = findViewById(R.id.lnQuality); // Quality
        infoScroll = findViewById(R.id.svInfo);
        serverLayout = findViewById(R.id.lnServer); // Server
        bugReportLayout = findViewById(R.id.lnBug); // Report bug
        serverText = findViewById(R.id.tvServer);
        adsBannerLayout = findViewById(R.id.lnAdsBanner); // Ads banner
        forwardLayout = findViewById(R.id.lnForward); // Forward 10s
        rewindLayout = findViewById(R.id.lnRewind); //Rewind 10s


        // Episodes are shown as a 6-column grid. A view cache of 0 makes off-screen items rebind
        // when they scroll back in. Nested scrolling is off, so the grid scrolls with the
        // surrounding ScrollView.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.hasFixedSize();
        chapterView.setNestedScrollingEnabled(false);

        /*GET INFO SCROLL*/
        infoMovieLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        movieTitleView = findViewById(R.id.titleMovie);
        movieContentView = findViewById(R.id.contentMovie);

        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        player = findViewById(R.id.video_player);
        player.topContainer.setVisibility(View.GONE);

        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // Every player event is routed to PlayerActionHandler.onEvent, which maps event codes to
        // the activity's actions.
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());

        playlistProgress = findViewById(R.id.pbLoadingPlaylist);
        playlistView = findViewById(R.id.rvPlaylist);
        // Group tabs are laid out in one horizontal row.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);
        videoInfoLayout = findViewById(R.id.video_info_layout);

        infoLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);
        playlistTitle = findViewById(R.id.tvTitlePlaylist);
        episodeTitle = findViewById(R.id.tvTitleEpisode);
        autoPlayBox = findViewById(R.id.cbAutoPlay);

        /*AUTORATE*/
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    /*
    Khi pause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering and the player calls are wrapped so that any exception is ignored and
        // pausing always completes.
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) {
        }
    }

    /*
    Khi thoát app
     */
    @Override
    protected void onDestroy() {
        // Both receivers registered in initData are unregistered before super.onDestroy.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        if (downloadStartedReceiver != null)
            unregisterReceiver(downloadStartedReceiver);

        if (player != null && player.getCurrentUrl() != null) {
            // This call runs only when the player has a current URL, so an unloaded player is
            // skipped.
            JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
        }

        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();

        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    public void initData() {
        // All preferences used by this screen (display mode, download mode, ad timing) come from
        // the "AnimeVietSub" file.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);

        // The receivers must be registered here, because onDestroy unregisters both of them
        // unconditionally.
        registerReceivers();

        // Every collection is allocated before PageLoadTask starts, because its background step
        // clears them and fills them in place.
        qualityUrls = new LinkedHashMap<>();
        history = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        episodes = new ArrayList<>();
        currentEpisodes = new ArrayList<>();
        chapterGroups = new ArrayList<>();

        /*Get data to screen*/
        if (video != null) {
            titleView.setText(video.getName());
            viewCountView.setText(video.getDescription());
            movieContentView.setText(video.getDescription());
            movieTitleView.setText(video.getName());
            animeTitle = video.getName();
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(video.getName());
        }

        /*Start process get content*/
        new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    public void bindClickListeners() {
        /*Click view event*/
        moreView.setOnClickListener(this);
        nextChapLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugReportLayout.setOnClickListener(this);
    }

    /*
   * Load episode data
   * */
    private void playEpisode(Episode episode, int position) {
        // The episode label, for example "<episode>-12", later forms part of the download file
        // name built in startDownload.
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getName();

        JZVideoPlayer.releaseAllVideos();
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
        }

        // The index is updated synchronously, before the tasks start, so next, previous and
        // saveProgress see the new episode at once. The quality is reset so the new episode picks
        // its own default.
        this.episodeIndex = position;
        this.playingPlaylistIndex = playlistIndex;
        this.qualityIndex = 0;

        // The map is cleared on the UI thread before VideoLoadTask refills it on the UI thread.
        // Both tasks below start in parallel, so marking the episode and loading its video do not
        // wait for each other.
        qualityUrls.clear();
        new EpisodeMarkTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//Seen chapter
        new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /*
* Episode mark task
* */
    class EpisodeMarkTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int index;
        // The new watched key, put into watchedMap on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeMarkTask(Episode episode, int index) {
            this.episode = episode;
            this.index = index;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return markEpisode(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateTitle(aVoid);
        }

        protected Void markEpisode(Void... voids) {
            if (video != null && video.getLink() != null) {
                // Checking first keeps a repeat play from adding the same key twice. With
                // playlistIndex 0 and index 3 the key is "0-3".
                if (!history.isChapterSaved(video.getLink(), playlistIndex + "-" + index)) {
                    history.addChapter(video.getLink(), playlistIndex + "-" + index);
                    watchedKey = playlistIndex + "-" + index;
                }
            }
            return null;
        }

        protected void updateTitle(Void aVoid) {
            // Runs on the UI thread. The title reads "<episode> <name>", and the adapter refresh
            // shows both the new watched mark and the highlight.
            super.onPostExecute(aVoid);
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
                episodeAdapter.setWatchedMap(watchedMap);
            }
            // The highlighted position is updated even when the episode was already in history.
            episodeAdapter.setCurrentIndex(index);
            String title = getResources().getString(R.string.episode) + " " + episode.getName();
            titleView.setText(title);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /*
   * Load episode data
   * */
    class VideoLoadTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread.
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private int loadedIndex = 0;

        @Override
        protected Boolean doInBackground(String... episodes) {
            return loadVideo(episodes);
        }

        @Override
        protected void onPostExecute(Boolean output) {
            showVideo(output);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeVideoTask = this;
            // The player is hidden and download and seek are disabled until sources are known, so
            // they never act on a stale URL.
            playerLoadingLayout.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        protected Boolean loadVideo(String... episodes) {
            try {
                if (AppUtils.isNetworkAvailable(PlayAniVNNewActivity.this)) {
                    // Fills loadedUrls as a side effect. Its return value is ignored.
                    parseSources(episodes[0], loadedUrls);
                    // Chooses the default quality. For keys "360p", "480p", "720p" the loop
                    // reaches i = 2 and selects it. With no key containing "720", index 0 stays.
                    loadedIndex = 0;
                    if (loadedUrls.size() > 0) {
                        int i = 0;
                        for (String quality : loadedUrls.keySet()) {
                            if (quality.contains("720")) {
                                loadedIndex = i;
                                break;
                            }
                            i++;
                        }
                    } else {
                        // When nothing was parsed, a single "Error" entry pointing at the
                        // remote-config error link is added, so the player still receives a
                        // non-empty map.
                        loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                    }
                } else {
                    return false; //No internet
                }

            } catch (Exception ex) {
                // Exceptions are logged and the method still returns true; when nothing was parsed
                // before the exception, the same "Error" entry is added.
                ex.printStackTrace();
                if (loadedUrls.isEmpty())
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
            }
            return true;
        }

        protected void showVideo(Boolean output) {
            // Runs on the UI thread. Controls are re-enabled whether or not the load succeeded.
            super.onPostExecute(output);
            if (activeVideoTask != this) {
                return;
            }
            qualityUrls.clear();
            qualityUrls.putAll(loadedUrls);
            qualityIndex = loadedIndex;
            if(!output)
                Toast.makeText(PlayAniVNNewActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);

            /*SHOW VIDEO PLAYER*/
            String videoTitle = titleView.getText().toString();
            // The action-bar title, set from the episode name, takes precedence over the text
            // view's title.
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                videoTitle = getSupportActionBar().getTitle().toString();
            }
            player.setVisibility(View.VISIBLE);
            player.reset();

            /*Resume video*/
            if (resumeTime != -1) {
                // The pending resume time is applied before setUp and then reset to -1, so only
                // this one load resumes mid-episode.
                player.seekToInAdvance = resumeTime;
                resumeTime = -1;
            }

            // The whole quality map is passed together with the index chosen in loadVideo, so the
            // player starts on the 720 entry when one exists.
            player.setUp(qualityUrls, videoTitle, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            player.onStateNormal();

            /*Set background*/
            if (video.getCover() != null && !video.getCover().isEmpty()) {
                Picasso.get().load(video.getCover()).fit().centerCrop().into(player.thumbImageView);
            }

            /*Auto play next*/
            if (autoNext || autoPrevious) {
                autoNext = false;
                autoPrevious = false;
                player.setState(JZVideoPlayer.STATE_ERROR);
                player.startVideo();
            }

            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    /*
   * Play next episode
   * */
    private void playNextEpisode() {
        // Moves only within the current group. At index 99 of a 100-episode group it shows the
        // chap_last toast instead of crossing into the next group.
        if (currentEpisodes == null || currentEpisodes.size() <= 0) {
            return;
        }
        restorePlayingGroup();
        if (episodeIndex < currentEpisodes.size() - 1) {
            playEpisode(currentEpisodes.get(episodeIndex + 1), episodeIndex + 1);
        } else {
            // Nothing loads, so a flag set by the player's next event is dropped.
            autoNext = false;
            Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    /*
* Auto play next episode
* */
    private void autoPlayNext() {
        // Same bounds as playNextEpisode, but it does nothing unless the auto-play checkbox is
        // ticked. It also sets autoNext so the next episode starts by itself.
        if (!autoPlayBox.isChecked() || currentEpisodes == null || currentEpisodes.size() <= 0) {
            return;
        }
        restorePlayingGroup();
        if (episodeIndex < currentEpisodes.size() - 1) {
            autoNext = true;
            playEpisode(currentEpisodes.get(episodeIndex + 1), episodeIndex + 1);
        } else {
            Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (playlistIndex != playingPlaylistIndex && playingPlaylistIndex < chapterGroups.size()) {
            playlistIndex = playingPlaylistIndex;
            currentEpisodes.clear();
            currentEpisodes.addAll(chapterGroups.get(playlistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistIndex);
            episodeAdapter.setCurrentGroup(playlistIndex);
            playlistAdapter.notifyDataSetChanged();
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /*
   * Play previous episode
   * */
    private void playPreviousEpisode() {
        // At index 0 of the current group it shows the chap_begin toast and does not move to the
        // previous group.
        if (currentEpisodes == null || currentEpisodes.size() <= 0) {
            return;
        }
        restorePlayingGroup();
        if (episodeIndex > 0) {
            playEpisode(currentEpisodes.get(episodeIndex - 1), episodeIndex - 1);
        } else {
            autoPrevious = false;
            Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
        }
    }

    /*
* Page load task
* */
    class PageLoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            return loadServers(urls);
        }

        @Override
        protected void onPostExecute(Boolean output) {
            showServers(output);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both spinners stay visible and the player stays hidden until showServers finishes.
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        protected Boolean loadServers(String... urls) {
            // Every shared collection is cleared first because everything below only appends.
            episodes.clear();
            currentEpisodes.clear();
            chapterGroups.clear();
            watchedMap.clear();
            serverEpisodes.clear();
            serverNames.clear();
            try {
                /*LOAD CHAPTER ALREADY SEEN*/
                if (video != null && video.getLink() != null) {
                    HashMap<String, String> chapters = history.getChapters(video.getLink());
                    watchedMap.putAll(chapters);
                }

                /*CHECK NETWORK*/
                if (!AppUtils.isNetworkAvailable(PlayAniVNNewActivity.this)) {
                    // Offline is the only case that returns false. Later failures are caught and
                    // still return true, leaving whatever was parsed so far.
                    return false;
                }
                String response = HttpHelper.getInstance().getResponse(urls[0], null);
                Document document = Jsoup.parse(response);

                if (document != null) {
                    // Each ".movie-part" inside the page's server list is treated as one server
                    // with its own episode links.
                    Elements serverParts = document.select("#page-watch .serverlist .movie-part");
                    int i = 0;
                    for (Element part : serverParts) {
                        Element serverItem = part.select(".server").first();
                        //Get server name
                        if (serverItem != null) {
                            String serverName = serverItem.text();
                            if (serverName != null)
                                serverName = serverName.trim().replaceAll("Server", "").replaceAll("server", "").replaceAll(":", "");
                            serverNames.add(serverName);
                        } else {
                            // Fallback label numbered from 1, so the second part without a
                            // ".server" element becomes "Server 2".
                            serverNames.add("Server " + (i + 1));
                        }

                        //Get episode for server
                        Elements episodeItems = part.select(".episodelist a");
                        ArrayList<Episode> items = new ArrayList<>();
                        for (Element episodeItem : episodeItems) {
                            Episode epi = new Episode();
                            String epiLink = episodeItem.attr("href");
                            String epiName = episodeItem.text();
                            epi.setLink(epiLink);
                            epi.setName(epiName);
                            items.add(epi);

                            // An anchor whose class contains "active" marks the page's current
                            // episode. A later server's active anchor overwrites an earlier one.
                            if (episodeItem.hasAttr("class") && episodeItem.attr("class").contains("active")) {
                                activeEpisodeLink = epiLink;
                            }
                        }
                        // The string form of the part index becomes the key, matching the
                        // serverIndex + "" lookup in ChapterLoadTask.
                        serverEpisodes.put(i + "", items);
                        i++;
                    }
                }
                // Only the first server's episodes are used at first, which matches the default
                // serverIndex of 0.
                if (serverEpisodes.size() > 0) { //Get chapters from first server
                    ArrayList<Episode> items = serverEpisodes.get("0");
                    episodes.addAll(items);
                }
                if (episodes != null && episodes.size() > 0) {
                    /*Check active link when get link*/
                    if (activeEpisodeLink == null || activeEpisodeLink.isEmpty()) {
                        // Falls back to the first episode when the page marked none as active.
                        activeEpisodeLink = episodes.get(0).getLink();
                    }

                    /*GROUP CHAPTER LIMIT 100 PER GROUP*/

                    int numberGroup = episodes.size() / 100;
                    int numberRemaing = episodes.size() % 100;
                    if (numberGroup > 0) {
                        int count = 0;
                        for (int i = 1; i <= numberGroup; i++) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> groupItems = new ArrayList<>();
                            for (int j = count; j < (i * 100); j++) {
                                groupItems.add(episodes.get(j));
                            }
                            count += 100;
                            if (groupItems.size() > 0) {
                                group.setChapterArrayList(groupItems);
                                group.setName(getResources().getString(R.string.episode) + " " + groupItems.get(0).getName()
                                        + " - " + groupItems.get(groupItems.size() - 1).getName());
                                chapterGroups.add(group);
                            }
                        }

                        if (numberRemaing > 0) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> groupItems = new ArrayList<>();
                            for (int j = count; j < episodes.size(); j++) {
                                groupItems.add(episodes.get(j));
                            }
                            if (groupItems.size() > 0) {
                                group.setChapterArrayList(groupItems);
                                group.setName(getResources().getString(R.string.episode) + " " + groupItems.get(0).getName()
                                        + " - " + groupItems.get(groupItems.size() - 1).getName());
                                chapterGroups.add(group);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes one group holds the whole list, so 80
                        // episodes give a single tab.
                        ChapterGroup group = new ChapterGroup();
                        group.setChapterArrayList(episodes);
                        group.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName()
                                + " - " + episodes.get(episodes.size() - 1).getName());
                        chapterGroups.add(group);
                    }

                    if (chapterGroups.size() > 0) {
                        // The group holding the active episode becomes the visible episode list,
                        // and the indices point at that episode.
                        for (int p = 0; p < episodes.size(); p++) {
                            if (activeEpisodeLink.equals(episodes.get(p).getLink())) {
                                playlistIndex = p / 100;
                                playingPlaylistIndex = playlistIndex;
                                episodeIndex = p % 100;
                                break;
                            }
                        }
                        ArrayList<Episode> groupEpisode = chapterGroups.get(playlistIndex).getChapterArrayList();
                        currentEpisodes.addAll(groupEpisode);

                        /*MARK CHAPTER HISTORY*/
                        if (!history.isChapterSaved(video.getLink(), playlistIndex + "-" + episodeIndex)) {
                            history.addChapter(video.getLink(), playlistIndex + "-" + episodeIndex);
                            watchedMap.put(playlistIndex + "-" + episodeIndex, playlistIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void showServers(Boolean output) {
            // Runs on the UI thread. Both adapters are created anew from the shared lists, which
            // replaces any previous ones.
            super.onPostExecute(output);
            if (!output)
                Toast.makeText(PlayAniVNNewActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            if (serverNames.size() > 0) {
                serverText.setText(serverNames.get(0));
            }

            if (currentEpisodes.size() > 0) {
                // The title and download label come from the active episode.
                String title = getResources().getString(R.string.episode) + " " + currentEpisodes.get(episodeIndex).getName();
                episodeLabel = getResources().getString(R.string.episode) + "-" + currentEpisodes.get(episodeIndex).getName();
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);
            }

            playlistAdapter = new PlaylistAdapter(PlayAniVNNewActivity.this, chapterGroups, PlayAniVNNewActivity.this);
            playlistView.setAdapter(playlistAdapter);

            episodeAdapter = new ChapterAdapter(PlayAniVNNewActivity.this, currentEpisodes, PlayAniVNNewActivity.this, watchedMap);
            chapterView.setAdapter(episodeAdapter);
            playlistAdapter.setSelectedIndex(playlistIndex);
            episodeAdapter.setCurrentGroup(playlistIndex);
            episodeAdapter.setCurrentIndex(episodeIndex);
            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);

            /*HIỂN THỊ THÔNG BÁO TẬP ĐANG XEM*/
            if (activeEpisodeLink == null || activeEpisodeLink.isEmpty()) {
                Toast.makeText(PlayAniVNNewActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            } else {
                Episode recent = history.getEpisodeHistory(video.getLink());
                if (recent != null && recent.getLink() != null) {
                    showRecentDialog(recent);
                } else {
                    new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activeEpisodeLink);
                }
            }
        }
    }

    /*
    * Chapter load task
    * */
    class ChapterLoadTask extends AsyncTask<Integer, Void, Boolean> {
        // Built in the background and added to the adapters' lists on the UI thread.
        private final ArrayList<ChapterGroup> builtGroups = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Integer... groups) {
            return loadChapters(groups);
        }

        @Override
        protected void onPostExecute(Boolean output) {
            publishChapters(output);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        protected Boolean loadChapters(Integer... groups) {
            try {
                // The map size bounds serverIndex, since keys run from "0" to size - 1.
                if (serverEpisodes.size() > serverIndex) {
                    ArrayList<Episode> items = serverEpisodes.get(serverIndex + "");
                    episodes.addAll(items);

                    if (episodes.size() > 0) {
                        /*GROUP CHAPTER LIMIT 100 PER GROUP*/
                        int numberGroup = episodes.size() / 100;
                        int numberRemaing = episodes.size() % 100;
                        if (numberGroup > 0) {
                            int count = 0;
                            for (int i = 1; i <= numberGroup; i++) {
                                ChapterGroup group = new ChapterGroup();
                                ArrayList<Episode> groupItems = new ArrayList<>();
                                for (int j = count; j < (i * 100); j++) {
                                    groupItems.add(episodes.get(j));
                                }
                                count += 100;
                                if (groupItems.size() > 0) {
                                    group.setChapterArrayList(groupItems);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupItems.get(0).getName()
                                            + " - " + groupItems.get(groupItems.size() - 1).getName());
                                    builtGroups.add(group);
                                }
                            }

                            if (numberRemaing > 0) {
                                ChapterGroup group = new ChapterGroup();
                                ArrayList<Episode> groupItems = new ArrayList<>();
                                for (int j = count; j < episodes.size(); j++) {
                                    groupItems.add(episodes.get(j));
                                }
                                if (groupItems.size() > 0) {
                                    group.setChapterArrayList(groupItems);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupItems.get(0).getName()
                                            + " - " + groupItems.get(groupItems.size() - 1).getName());
                                    builtGroups.add(group);
                                }
                            }
                        } else {
                            ChapterGroup group = new ChapterGroup();
                            group.setChapterArrayList(episodes);
                            group.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName()
                                    + " - " + episodes.get(episodes.size() - 1).getName());
                            builtGroups.add(group);
                        }

                        if (builtGroups.size() > 0) {
                            // Shows the first group of the new server. episodeIndex is not
                            // changed here.
                            ArrayList<Episode> groupEpisode = builtGroups.get(0).getChapterArrayList();
                            builtEpisodes.addAll(groupEpisode);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void publishChapters(Boolean output) {
            // Runs on the UI thread. It shows a toast when the selected server has no episodes.
            super.onPostExecute(output);
            chapterGroups.addAll(builtGroups);
            currentEpisodes.addAll(builtEpisodes);
            if (episodes.size() <= 0)
                Toast.makeText(PlayAniVNNewActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();

            // Existing adapters are only notified. New ones are built only when PageLoadTask never
            // created them.
            if(playlistAdapter != null)
                playlistAdapter.notifyDataSetChanged();
            else {
                playlistAdapter = new PlaylistAdapter(PlayAniVNNewActivity.this, chapterGroups, PlayAniVNNewActivity.this);
                playlistView.setAdapter(playlistAdapter);
            }

            if(episodeAdapter != null)
                episodeAdapter.notifyDataSetChanged();
            else {
                episodeAdapter = new ChapterAdapter(PlayAniVNNewActivity.this, currentEpisodes, PlayAniVNNewActivity.this, watchedMap);
                chapterView.setAdapter(episodeAdapter);
            }

            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    /*
    *
    * Playlist change task
    * */
    class PlaylistSwitchTask extends AsyncTask<Void, Void, Void> {
        private int position;
        private Episode episode;

        public PlaylistSwitchTask(int position, Episode episode) {
            this.position = position;
            this.episode = episode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return applyPlaylist(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            afterPlaylist(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        protected Void applyPlaylist(Void... voids) {
            return null;
        }

        protected void afterPlaylist(Void aVoid) {
            // Runs on the UI thread. With a null episode (a tab tap) it only refreshes the lists
            // and playback continues untouched.
            super.onPostExecute(aVoid);
            // Without the saved group (the resume path), the page's active episode loads instead.
            if (position >= chapterGroups.size()) {
                loadingProgress.setVisibility(View.GONE);
                if (episode != null) {
                    new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activeEpisodeLink);
                }
                return;
            }
            // The shown group changes here, on the UI thread that draws the adapters' lists.
            playlistIndex = position;
            currentEpisodes.clear();
            playlistAdapter.setSelectedIndex(position);
            ArrayList<Episode> groupItems = chapterGroups.get(position).getChapterArrayList();
            currentEpisodes.addAll(groupItems);
            episodeAdapter.setCurrentGroup(playlistIndex);
            loadingProgress.setVisibility(View.GONE);
            if (playlistAdapter != null)
                playlistAdapter.notifyDataSetChanged();
            if (episodeAdapter != null)
                episodeAdapter.notifyDataSetChanged();

            /*Resume the recent episode*/
            if (episode != null) {
                // The saved position is an index within the group. If it fits, the saved time is
                // queued as resumeTime before playEpisode. Otherwise the page's active episode
                // loads from the start, and episodeIndex and playingPlaylistIndex still name it.
                if (currentEpisodes.size() > episode.getPosition()) {
                    episodeIndex = episode.getPosition();
                    resumeTime = episode.getTimeCurrent();
                    playEpisode(currentEpisodes.get(episodeIndex), episodeIndex);
                } else {
                    new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activeEpisodeLink);
                }
            }
        }
    }

    /**
     * Seeks back 10 s and clamps at 0. At 65 000 ms of 1 300 000 ms the target is 55 000, and the
     * percent is 55 000 × 100 / 1 300 000 = 4 after integer division.
     */
    private void rewind() {
        try {
            if (player != null && PlaybackController.player != null) {
                long rewindTime = PlaybackController.getCurrentPosition() - 10000;
                if (rewindTime < 0) {
                    rewindTime = 0;
                }
                PlaybackController.seekTo(rewindTime);

                long duration = PlaybackController.getDuration();
                // A zero duration is replaced by 1 so the percent calculation never divides by
                // zero.
                if (duration == 0) {
                    duration = 1;
                }
                int percent = (int) (rewindTime * 100 / duration);
                // The same percent is written with setProgress to two of the player's fields.
                player.progressBar.setProgress(percent);
                player.bottomProgressBar.setProgress(percent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Seeks forward 10 s and clamps at the duration. At 1 295 000 of 1 300 000 ms the target 1 305
     * 000 becomes 1 300 000, which gives 100 percent.
     */
    private void fastForward() {
        try {
            if (player != null && PlaybackController.player != null) {
                long forwardTime = PlaybackController.getCurrentPosition() + 10000;
                if (forwardTime >= PlaybackController.getDuration()) {
                    forwardTime = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(forwardTime);

                long duration = PlaybackController.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int percent = (int) (forwardTime * 100 / duration);
                player.progressBar.setProgress(percent);
                player.bottomProgressBar.setProgress(percent);
            }
        } catch (Exception ignored) {
        }
    }

    /*
   * Show server list dialog
   * */
    private void showServerDialog() {
        /*SERVER LIST*/
        CharSequence[] items = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            items[i] = serverNames.get(i);
        }

        // The two branches differ only in the night dialog style.
        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(items, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int pos) {
                            // Picking the current server just dismisses the dialog. A new pick
                            // updates the label, shows group 0, empties the lists and the quality
                            // map, and notifies both adapters so the screen clears before
                            // ChapterLoadTask refills it.
                            if (serverIndex != pos) {
                                serverIndex = pos;
                                playlistIndex = 0;

                                //RELOAD
                                try {
                                    serverText.setText(serverNames.get(serverIndex));
                                    episodeAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    episodes.clear();
                                    chapterGroups.clear();
                                    currentEpisodes.clear();
                                    qualityUrls.clear();
                                    episodeAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new ChapterLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(items, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int pos) {
                            // Same reload sequence as the night-style branch. Any exception, for
                            // example from an adapter not yet created, is only logged.
                            if (serverIndex != pos) {
                                serverIndex = pos;
                                playlistIndex = 0;

                                //RELOAD
                                try {
                                    serverText.setText(serverNames.get(serverIndex));
                                    episodeAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    episodes.clear();
                                    chapterGroups.clear();
                                    currentEpisodes.clear();
                                    qualityUrls.clear();
                                    episodeAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new ChapterLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
    }

    /*
   * Player event action
   * */
    class PlayerActionHandler implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int action, Object data, int screen, Object... extra) {
            switch (action) {
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 104: //Update quality index
                    syncQualityIndex();
                    break;
                case 13:
                    // The flag is set before playNextEpisode so showVideo starts the next episode
                    // by itself. At the last episode of the group nothing loads, and
                    // playNextEpisode clears the flag again.
                    autoNext = true;
                    playNextEpisode();
                    break;
                case 14:
                    autoPrevious = true;
                    playPreviousEpisode();
                    break;
                case 6:
                    // Goes through autoPlayNext, so this event only advances when the auto-play
                    // checkbox is ticked.
                    autoPlayNext();
                    break;
                case 15:
                    rewind();
                    break;
                case 16:
                    fastForward();
                    break;
                case 17:
                    toggleLockScreen();
                    break;
                default:
                    break;
            }
        }
    }

    /*
    Bật khóa màn hình
     */
    private void toggleLockScreen() {
        try {
            if (player != null) {
                // The toast is chosen by comparing the static
                // MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION with SCREEN_ORIENTATION_SENSOR,
                // and that same value is then passed to ScreenLockHelper.toggleLock. Any exception
                // is ignored.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayAniVNNewActivity.this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayAniVNNewActivity.this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(PlayAniVNNewActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {
        }
    }

    /*
   * Sync quality index when change quality to right from player
   * */
    private void syncQualityIndex() {
        // Copies player.dataSource.index into qualityIndex, so the quality dialog preselects the
        // entry chosen in the player.
        if (player != null && player.dataSource != null)
            qualityIndex = player.dataSource.index;
    }

    /*
    * Handle click listeners
    * */
    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields set in bindViews.
        if (view == moreView) {
            infoMovieLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == nextChapLayout) {
            playNextEpisode();
        } else if (view == downloadLayout) {
            downloadVideo();
        } else if (view == serverLayout) {
            // The server dialog opens only after PageLoadTask has parsed at least one server.
            if (serverEpisodes.size() > 0)
                showServerDialog();
            else
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
        } else if (view == closeButton) {
            infoMovieLayout.setVisibility(View.GONE);
        } else if (view == forwardLayout) {
            fastForward();
        } else if (view == rewindLayout) {
            rewind();
        } else if (view == bugReportLayout) {
            reportBrokenEpisode();
        }
    }

    /*
    Mail developer
     */
    private void reportBrokenEpisode() {
        try {
            // The report text gives episodeIndex and playlistIndex as the zero-based values the
            // code uses, plus the video name. When video is null the resulting exception is not
            // caught here.
            String text = "Báo cáo tập phim bị hỏng: \nTập " + episodeIndex + " | "
                    + playlistIndex + " trong phim " + video.getName() + " tại SV2";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser lists every app that handles the message/rfc822 type. With none, the
            // check below raises ActivityNotFoundException, which shows the device_not_email toast.
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(PlayAniVNNewActivity.this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemSelected(Episode episode) {

    }

    /*
  * On episode click event
  * */
    @Override
    public void onItemSelected(Episode episode, int index) {
        // The chosen index becomes episodeIndex, so next and previous continue from it within the
        // current group.
        playEpisode(episode, index);
    }

    /*
    * Display playlist selected
    * */
    @Override
    public void onPositionSelected(int mode) {
        // The mode here is a playlist-group index. Out-of-range indices and the group already
        // shown are ignored, and the null episode means playback is left alone.
        if (chapterGroups.size() > mode && playlistIndex != mode) {
            new PlaylistSwitchTask(mode, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
   * Show quality select dialog
   * */
    private void showQualityDialog() {
        // Dialog rows are taken in the map's insertion order, so row pos and qualityIndex refer to
        // the same entry.
        CharSequence[] items = new CharSequence[qualityUrls.size()];
        int p = 0;
        for (String name : qualityUrls.keySet()) {
            items[p] = name;
            p++;
        }

        if (items.length > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(items, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int pos) {
                                try {
                                    // Only a different choice reaches the player, passed as the new
                                    // index to player.changeUrl. Any exception is ignored so the
                                    // dialog still closes.
                                    if (qualityIndex != pos) {
                                        qualityIndex = pos;
                                        player.changeUrl(qualityIndex);
                                    }
                                } catch (Exception ignored) {
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(items, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int pos) {
                                try {
                                    if (qualityIndex != pos) {
                                        qualityIndex = pos;
                                        player.changeUrl(qualityIndex);
                                    }
                                } catch (Exception ignored) {
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }
        } else {
            // An empty quality map, for example while a server switch has it cleared, shows the
            // no_quality toast instead of an empty dialog.
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Any item other than download, including the up arrow, saves progress and leaves the
            // screen.
            case R.id.downloadAnime: //Download video
                downloadVideo();
                break;
            default:
                saveProgress();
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
        // When JZVideoPlayer.backPress() returns true the press is consumed and the screen stays.
        // Otherwise progress is saved before leaving.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        saveProgress();
        exitWithAd();
        super.onBackPressed();
    }

    /*
* Save current episode and position to history
* */
    private void saveProgress() {
        // Writes the current episode with its group and in-group index plus the playback position,
        // updating an existing history row or adding a new one. showRecentDialog and
        // PlaylistSwitchTask read these fields back. All errors are ignored.
        try {
            if (playingPlaylistIndex < chapterGroups.size() && episodeIndex < chapterGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode episode = chapterGroups.get(playingPlaylistIndex).getChapterArrayList().get(episodeIndex);
                episode.setPosition(episodeIndex);
                episode.setPlaylist(playingPlaylistIndex);
                if (history.getEpisodeHistory(video.getLink()) != null && history.getEpisodeHistory(video.getLink()).getLink() != null) {
                    history.updateEpisodeHistory(video.getLink(), PlaybackController.getCurrentPosition(), episode);
                } else {
                    history.addEpisodeHistory(video.getLink(), episode, PlaybackController.getCurrentPosition());
                }
            }
        } catch (Exception e) {
        }
    }

    private void registerReceivers() {
        // Both receivers are registered at startup, not when a download starts, so they cover
        // downloads already in progress.
        downloadManager = (DownloadManager) getSystemService(AppCompatActivity.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void downloadVideo() {
        try {
            // A download needs a loaded URL, so it is refused while the player has none.
            if (player == null || player.getCurrentUrl() == null || player.getCurrentUrl().toString().isEmpty()) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }

            // From Android M onward the storage permission is requested at runtime with request
            // code 1, and startDownload then runs from onRequestPermissionsResult once it is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (!AppUtils.hasPermissions(this, permission)) {
                    ActivityCompat.requestPermissions(this, permission, 1);
                } else {
                    startDownload();
                }
            } else {
                startDownload();
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Code 1 matches the request made in downloadVideo. An empty result array counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(PlayAniVNNewActivity.this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // A title "Foo" and label "<episode>-12" give "Foo_<episode>-12". Slashes become '-'
            // in the file name so a name like "A/B" cannot create a subfolder.
            String name = animeTitle + "_" + episodeLabel;

            // The "mode_download" preference chooses the method. 0 hands the current URL to the
            // system DownloadManager, and any other value runs a VideoDownloadTask on the thread
            // pool.
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri uri = Uri.parse(player.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Allows Wi-Fi or mobile data but not roaming, and keeps the notification visible
                // until the download completes.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + name)
                        .setDescription(video.getDescription()).setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" +
                                name.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else { //Method download use thread
                // The id is incremented first, and the task is recorded in AppUtils.items under
                // that same id.
                downloadId++;
                VideoDownloadTask task = new VideoDownloadTask(this, downloadId, name, player.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(task, downloadId));
            }

            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /*
    Hiển thị quảng cáo banner
     */
    private void showBanner() {
        // The banner is added only after more than one day since install and only when ads are
        // allowed. The listener shows its container when an ad arrives and hides it when loading
        // fails.
        if (AppUtils.getInstallDays(this) > 1 && AppUtils.shouldShowAds(this)) {
            Banner banner = new Banner(this, new BannerListener() {
                @Override
                public void onReceiveAd(View view) {
                    adsBannerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                    adsBannerLayout.setVisibility(View.GONE);
                }

                @Override
                public void onClick(View view) {

                }
            });

            RelativeLayout.LayoutParams bannerParameter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            bannerParameter.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bannerParameter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adsBannerLayout.addView(banner, bannerParameter);
        }
    }

    /*
    Get episodes, link load videos
     */
    private boolean parseSources(final String link, LinkedHashMap<String, String> target) {
        // Takes the text between the last "/" and ".html" as the id, so ".../abc-123.html" gives
        // "abc-123". It is posted as the form field "anivnid" to the remote-config URL. A link
        // without ".html" makes substring throw, which reaches loadVideo's catch.
        String configUrl = RemoteConfigKt.getConfigEpisodeAnivn();
        String animeId = link.substring(link.lastIndexOf("/") + 1, link.indexOf(".html"));
        if (configUrl != null && !configUrl.isEmpty()) {
            String response = HttpHelper.getInstance().postFormField(configUrl, animeId, "anivnid");
            if (response != null) {
                String file = "";
                try {
                    try {
                        // Cuts out the source block that ends at "image:". It starts 9 characters
                        // past "sources:" (the marker plus one more), or 6 past "file:" when
                        // "sources:" is missing or does not come first. If slicing fails, file
                        // stays empty.
                        if (response.indexOf("sources:") != -1 && response.indexOf("sources:") < response.indexOf("image:")) {
                            file = response.substring(response.indexOf("sources:") + 9, response.indexOf("image:")).trim();
                        } else { //file: path, label, ..
                            file = response.substring(response.indexOf("file:") + 6, response.indexOf("image:")).trim();
                        }
                    } catch (Exception ex) {
                    }

                    if (!file.isEmpty()) {
                        if (file.contains("]")) {
                            file = file.replace("],", "]");
                            JSONArray values = new JSONArray(file);
                            for (int i = 0; i < values.length(); i++) {
                                JSONObject item = values.getJSONObject(i);
                                if (item.getString("file") != null) {
                                    // Full http URLs are kept as they are, and protocol-relative
                                    // "//" URLs get "http:" in front. Google Drive or Docs links
                                    // go through AppUtils.resolveVideoSource first. A repeated
                                    // label overwrites the earlier entry.
                                    if (item.getString("file").startsWith("http")) {
                                        String fileUrl = item.getString("file");
                                        if(fileUrl.contains("drive.google.com") || fileUrl.contains("docs.google.com")) {
                                            fileUrl = AppUtils.resolveVideoSource(fileUrl);
                                        }
                                        target.put(item.getString("label"), fileUrl);
                                    } else if (item.getString("file").startsWith("//")) {
                                        String fileUrl = "http:" + item.getString("file");
                                        if(fileUrl.contains("drive.google.com") || fileUrl.contains("docs.google.com")) {
                                            fileUrl = AppUtils.resolveVideoSource(fileUrl);
                                        }
                                        target.put(item.getString("label"), fileUrl);
                                    }
                                }
                            }
                        } else { //single source
                            file = file.replace("\"", "");
                            file = file.replace(",", "");
                            if (file.startsWith("http")) {
                                if(file.contains("drive.google.com") || file.contains("docs.google.com"))
                                    file = AppUtils.resolveVideoSource(file);
                                target.put("SD", file);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Results are returned through target, not through this value.
        return false;
    }

    @Override
    public void refresh() {
        // Not used
    }

    @Override
    public void stop() {
        // Not used
    }

    private void exitWithAd() {
        // All times are in minutes. A missing "start_time_show_ad" defaults to now, which gives an
        // elapsed time of 0. For example, with limitAd 30, a stored start of 1000 and now at 1045,
        // 45 ≥ 30 shows the ad.
        long installDays = AppUtils.getInstallDays(this);
        long limitInstall = RemoteConfigKt.getLimitTimeInstall();
        long limitAd = RemoteConfigKt.getLimitTimeShowAd();
        long startTimeShowAd = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / (1000 * 60));
        long timeCurrent = System.currentTimeMillis() / (1000 * 60);
        long elapsedMinutes = timeCurrent - startTimeShowAd;
        if (AppUtils.shouldShowAds(this) && installDays >= limitInstall && elapsedMinutes >= limitAd) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            // The ad library's back handling runs before finish. Both branches end the activity.
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    /*
    Show dialog choose previous episode on last
     */
    private void showRecentDialog(final Episode recent) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);
        TextView titleView = dialog.findViewById(R.id.tvTitle);
        TextView cancelButton = dialog.findViewById(R.id.tvCancel);
        TextView okButton = dialog.findViewById(R.id.tvOK);

        // The red and green font tags color the episode name and the saved time, which
        // AppUtils.formatDuration formats after a cast to int. From API 24 the legacy HTML mode is
        // passed explicitly.
        String text = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + recent.getName() + "</font> "
                + getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>"
                + AppUtils.formatDuration((int)recent.getTimeCurrent()) + "</font>. "
                + getResources().getString(R.string.watching_recent_episode_3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            titleView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else{
            titleView.setText(Html.fromHtml(text));
        }

        /*RECENT VIDEO DIALOG EVENT*/
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining deletes the saved entry and plays the page's active episode from the
                // start.
                history.removeEpisodeHistory(video.getLink());
                new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activeEpisodeLink);
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting also deletes the saved entry, then switches to the saved group and
                // plays the saved episode from its saved time. saveProgress writes a fresh entry
                // when the screen is left.
                history.removeEpisodeHistory(video.getLink());
                new PlaylistSwitchTask(recent.getPlaylist(), recent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
