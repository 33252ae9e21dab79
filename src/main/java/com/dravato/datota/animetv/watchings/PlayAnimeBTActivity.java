/*
 * Plays the episodes of one anime title. On creation it reads the title and its page link from the
 * intent, fetches that page off the main thread, scrapes server names and episode anchors, splits
 * the first server's episodes into groups of 100 and shows them in two lists. Picking an episode
 * starts two tasks: one records it as watched and retitles the screen, the other asks HttpHelper
 * for the episode's JSON source list, fills a label-to-URL map and hands it to the player,
 * preferring a label containing 720. The tasks, dialogs and click handlers all share the
 * activity's lists, maps and index fields, so each step clears or refills them before notifying
 * the adapters. On exit, the position is stored in AnimeDatabase so the next visit can offer to
 * resume, and downloads go either through the system DownloadManager or through VideoDownloadTask.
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
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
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
 * Implements View.OnClickListener for its own buttons, VideoItemListener for episode picks through
 * onItemSelected, and SliderControl, whose onPositionSelected switches the episode group; both
 * adapters are given this activity as a constructor argument.
 */
public class PlayAnimeBTActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {

    /**
     * Static, so it keeps counting across instances of this activity within the process;
     * startDownload increments it before each VideoDownloadTask, so the first such download gets
     * 401 and each later one a fresh id.
     */
    public static int downloadNotificationId = 400;

    private ProgressBar loadingProgress;
    private ProgressBar playlistProgress;
    private TextView titleText;
    private TextView viewCountText;
    private TextView moreText;
    private RecyclerView chapterRecycler;
    private ScrollView infoScrollView;
    private ChapterAdapter chapterAdapter;
    private PlaylistAdapter playlistAdapter;
    private LinearLayout downloadLayout;
    private LinearLayout serverLayout;
    private TextView serverNameText;
    private LinearLayout adsBannerLayout;
    private LinearLayout bugReportLayout;
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    private MyJZVideoPlayerStandard videoPlayer;
    private AnimeDatabase watchHistoryStore;
    /**
     * Title taken from the "video" intent extra. Its link keys every watch-history and
     * watched-mark row, and its name, description and cover feed the header, the player and the
     * download toasts; most methods read it directly, so the activity expects the extra to be
     * present.
     */
    private MediaItem currentVideo;

    /**
     * Position, in qualityUrls' insertion order, of the source handed to the player and of the row
     * the quality dialog checks; reset to 0 for every new episode and then moved to the first
     * label containing 720.
     */
    private int qualityIndex = 0;
    /**
     * Index into serverNames and, as a string, the key into serverChapters ("0", "1", ...); starts
     * at 0, matching the server that ServerLoadTask loads first.
     */
    private int selectedServerIndex;
    /**
     * Position of the playing episode inside its group (playingPlaylistIndex), not the whole
     * title; next and previous step it, and it forms the second half of the "group-episode"
     * watched key.
     */
    private int episodeIndex = 0;
    /**
     * Set in registerDownloadReceivers and used only by the DownloadManager branch of
     * startDownload.
     */
    private DownloadManager downloadManager = null;

    /**
     * Link xem phim
     */
    private String episodeUrl;

    /**
     * Layout thông tin of video
     */
    private LinearLayout movieInfoLayout;
    private TextView movieTitleText;
    private TextView movieContentText;
    private ImageView closeInfoButton;

    /**
     * Layout hiển thị of player khi load
     */
    private LinearLayout playerLoadingLayout;

    /**
     * Layout to control player
     */
    private LinearLayout nextEpisodeLayout;
    private LinearLayout qualityLayout;

    /**
     * Every episode of the selected server in page order; the grouping loops split it into
     * playlistGroups.
     */
    private ArrayList<Episode> chapterList;
    /**
     * Blocks of at most 100 episodes from chapterList, each named by its first and last episode;
     * playlistIndex picks the block shown in episodeList.
     */
    private ArrayList<ChapterGroup> playlistGroups;

    /**
     * Link of Server <Số của Server,Link>
     */
    private HashMap<String, ArrayList<Episode>> serverChapters;
    /**
     * Watched episodes, keyed and valued by "playlistIndex-episodeIndex", e.g. "1-4" for the fifth
     * episode of the second group; seeded from AnimeDatabase.getChapters and passed to
     * ChapterAdapter.
     */
    private HashMap<String, String> watchedMarks;

    /**
     * Chứa link cho từng chất lượng
     */
    private LinkedHashMap<String, String> qualityUrls;
    /**
     * Server button texts in page order; position i pairs with the key String.valueOf(i) in
     * serverChapters.
     */
    private ArrayList<String> serverNames;
    /**
     * Episodes of the current group only, the list the chapter grid shows; every episodeIndex and
     * position in this class indexes into it.
     */
    private ArrayList<Episode> episodeList;

    /**
     * First half of the download file name, set from the title name in initData.
     */
    private String videoTitle = "";
    /**
     * Second half of the download file name, R.string.episode plus "-" plus the episode name; set
     * after the first load and on every playEpisode.
     */
    private String episodeLabel = "";


    /**
     * Set just before an episode switch that the player or auto-play started;
     * VideoSourceTask.onPostExecute checks either flag after setUp, clears both, and makes its
     * extra setState(STATE_ERROR) and startVideo() player calls only for such switches.
     */
    private boolean autoNextPending = false;
    private boolean previousPending = false;

    private SensorManager sensorManager;
    /**
     * Registered for the accelerometer in onResume and unregistered in onPause, so it only gets
     * events while the activity is in front.
     */
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    private RecyclerView playlistRecycler;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private RecyclerView.LayoutManager chapterLayoutManager;
    /**
     * Index of the group in playlistGroups whose episodes fill episodeList; it is the first half
     * of every watched key.
     */
    private int playlistIndex = 0;
    /**
     * Index in playlistGroups of the group that holds the playing episode; episodeIndex indexes
     * that group. It differs from playlistIndex after another group or server is shown.
     */
    private int playingPlaylistIndex = 0;
    // The VideoSourceTask started last; results of earlier ones are dropped.
    private VideoSourceTask activeSourceTask;

    private RelativeLayout videoInfoLayout;
    private LinearLayout infoSectionLayout;
    private LinearLayout playlistSectionLayout;
    private LinearLayout episodeSectionLayout;

    private TextView playlistTitleText;
    private TextView episodeTitleText;

    private CheckBox autoPlayCheckBox;

    /**
     * Read from the "display_mode" preference, default 0; the value 1 makes applyDisplayMode and
     * both choice dialogs use the night colors and style.
     */
    private int displayMode;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read once from RemoteConfigKt in initData and passed as the first argument of every
     * HttpHelper.getSources call.
     */
    private String sourceKey;
    private Tracker analyticsTracker;
    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE, so it fires for DownloadManager downloads; for those
     * this screen queued it names whatever title is open when the broadcast arrives.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(ctx, getResources().getString(R.string.download_video) + " " + currentVideo.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED, so this toast appears when a download
     * notification is tapped.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + currentVideo.getName(), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Link of the first episode of the first server, set by ServerLoadTask; it is the start point
     * when there is no history, when the resume prompt is cancelled, and when a saved episode
     * index no longer fits its group.
     */
    private String firstChapterLink;
    /**
     * Loaded in onCreate and again in exitWithAd before it is shown on the way out.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * -1 means start from the beginning. PlaylistSwitchTask sets it from a saved episode's time,
     * and VideoSourceTask.onPostExecute copies it into the player's seekToInAdvance before setUp
     * and resets it, so only the resumed episode starts part-way through.
     */
    private long resumePosition = -1L;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);

        MyApplication application = (MyApplication) getApplication();
        analyticsTracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        }
        // Order matters: initViews must run first because initData writes to the text views and
        // starts ServerLoadTask, whose onPreExecute touches the progress bars and player;
        // applyDisplayMode runs after initData because displayMode is only read from preferences
        // there.
        initViews();
        initData();
        setClickListeners();
        applyDisplayMode(displayMode);

        // The banner depends on install age; the interstitial is preloaded here so exitWithAd can
        // show it on leaving.
        showAdBanner();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /**
     * Only mode 1 recolors anything; any other value leaves the colors defined in the layout files
     * untouched.
     */
    private void applyDisplayMode(int displayMode) {
        // 1 = night mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));

            }
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            infoSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            playlistSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            episodeSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            titleText.setTextColor(getResources().getColor(R.color.colorWhite));

            movieTitleText.setTextColor(getResources().getColor(R.color.colorWhite));

            viewCountText.setTextColor(getResources().getColor(R.color.colorSubText));

            playlistTitleText.setTextColor(getResources().getColor(R.color.colorWhite));

            episodeTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, not only the first.
        analyticsTracker.setScreenName("PlayTopAnimeBTActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Registers sensorListener for the accelerometer at normal rate and calls the player's
        // static goOnPlayOnResume(); any exception from these calls is swallowed so resuming cannot
        // fail here.
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();

        } catch (Exception e) {

        }
    }

    /**
     * #01 - Khởi tạo toàn bộ View
     */
    public void initViews() {
        // The intent must carry the "video" MediaItem and the "link" page URL; episodeUrl is the
        // page that ServerLoadTask scrapes.
        currentVideo = (MediaItem) getIntent().getSerializableExtra("video");
        episodeUrl = getIntent().getStringExtra("link");
        loadingProgress = findViewById(R.id.pbLoading);
        titleText = findViewById(R.id.tvTitleVideo);
        viewCountText = findViewById(R.id.tvViewCount);
        moreText = findViewById(R.id.tvMore);
        chapterRecycler = findViewById(R.id.rvChapter);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        nextEpisodeLayout = findViewById(R.id.lnNextChap);
        downloadLayout = findViewById(R.id.lnDownload);
        qualityLayout = findViewById(R.id.lnQuality);
        infoScrollView = findViewById(R.id.svInfo);
        serverLayout = findViewById(R.id.lnServer);
        bugReportLayout = findViewById(R.id.lnBug);
        serverNameText = findViewById(R.id.tvServer);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);

        // Six episode buttons per row, with no spare item views cached and nested scrolling off.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);


        // Layout info of movie
        movieInfoLayout = findViewById(R.id.lnInfoMovie);
        closeInfoButton = findViewById(R.id.ivClose);
        movieTitleText = findViewById(R.id.titleMovie);
        movieContentText = findViewById(R.id.contentMovie);

        // Load video
        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        // The player's topContainer is hidden from the start.
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Registers PlayerEventHandler through JZVideoPlayer's static setter; onPlayerEvent below
        // routes its event types.
        JZVideoPlayer.setJzUserAction(new PlayerEventHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        //  Playlist
        playlistProgress = findViewById(R.id.pbLoadingPlaylist);
        playlistRecycler = findViewById(R.id.rvPlaylist);
        // Groups scroll sideways in a single row.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);

        infoSectionLayout = findViewById(R.id.lnMainInfo);

        playlistSectionLayout = findViewById(R.id.lnMainPlaylist);

        episodeSectionLayout = findViewById(R.id.lnMainEpisode);

        playlistTitleText = findViewById(R.id.tvTitlePlaylist);

        episodeTitleText = findViewById(R.id.tvTitleEpisode);

        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);

        // Created here so onResume and onPause always have a listener object to register and
        // unregister.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: unregisters sensorListener and makes the player's static
        // clearSavedProgress(this, null) and goOnPlayOnPause() calls, ignoring any exception.
        try {

            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();

        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in initData and are unregistered here before the activity
        // goes away.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        if (downloadStartReceiver != null)
            unregisterReceiver(downloadStartReceiver);
        // If the player has a URL it is passed to the static
        // JZVideoPlayer.clearSavedProgress(Context, String), the same call playEpisode makes before
        // switching episodes.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    public void initData() {

        // All settings come from one private preferences file: display_mode is read here, while
        // mode_download and start_time_show_ad are read later.
        prefs = this.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        displayMode = prefs.getInt("display_mode", 0);

        // Receivers are registered before any download can be started.
        registerDownloadReceivers();

        qualityUrls = new LinkedHashMap<>();

        watchHistoryStore = new AnimeDatabase(this);
        watchedMarks = new HashMap<>();

        serverChapters = new HashMap<>();

        serverNames = new ArrayList<>();
        chapterList = new ArrayList<>();
        episodeList = new ArrayList<>();

        playlistGroups = new ArrayList<>();

        sourceKey = RemoteConfigKt.getConfigEpisodeBt();


        // Header and action bar come from currentVideo; the action bar title is replaced by the
        // first episode's name once ServerLoadTask finishes.
        if (currentVideo != null) {
            titleText.setText(currentVideo.getName());
            viewCountText.setText(currentVideo.getDescription());
            movieContentText.setText(currentVideo.getDescription());
            movieTitleText.setText(currentVideo.getName());
            videoTitle = currentVideo.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(currentVideo.getName());
            }
        }


        // Scrapes episodeUrl on the shared thread pool; every later load chains off its
        // onPostExecute.
        @SuppressLint("StaticFieldLeak") ServerLoadTask serverLoadTask = new ServerLoadTask();
        serverLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodeUrl);
    }

    public void setClickListeners() {
        moreText.setOnClickListener(this);
        nextEpisodeLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeInfoButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugReportLayout.setOnClickListener(this);
    }

    //	*******************************************************************************
    //	TASK LẤY DANH SÁCH CHAPTER VÀ PLAYLIST
    //	*******************************************************************************

    /**
     * #06 - Truy vấn Url để lấy nguồn of Video : ( 360p , 480p ,720p)
     */
    @SuppressLint("StaticFieldLeak")
    class VideoSourceTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread.
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private int loadedIndex = 0;

        /**
         * Hides the player and disables download, forward and rewind while the source is unknown,
         * since those act on the player's current URL and position; onPostExecute enables them
         * again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourceTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Returning false only makes onPostExecute show the connection toast; it still
                // sets the player up, with an empty map.
                if (!AppUtils.isNetworkAvailable(PlayAnimeBTActivity.this)) {
                    return false;
                }
                String url = strings[0];
                // Parse id of the video from url
                String videoId = url.substring(url.lastIndexOf("-") + 1, url.lastIndexOf(".html"));
                if (videoId.contains(".")) {
                    String[] idParts = videoId.split("[.]");
                    if (idParts.length > 1) {
                        String srcResponse = HttpHelper.getInstance().getSources(sourceKey, idParts[0], idParts[1]);
                        // Takes the text starting nine characters after the start of "sources:"
                        // (the key plus one more character) up to and including the first "]," and
                        // strips backslashes. A response lacking either marker makes indexOf
                        // return -1 and the substring throw, which the catch below logs.
                        String sourcesInVideo = srcResponse.substring(srcResponse.indexOf("sources:") + 9, srcResponse.indexOf("],") + 2).replace("\\", "").trim();
                        if (!sourcesInVideo.isEmpty()) {
                            JSONArray jsonArray = new JSONArray(sourcesInVideo);
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Only entries whose "file" starts with http are kept, and Google
                                // Drive or Docs links are first passed through
                                // AppUtils.resolveVideoSource. The "label" becomes the key, so two
                                // entries with one label keep the later URL at the earlier entry's
                                // position.
                                if (jsonObject.getString("file") != null && jsonObject.getString("file").startsWith("http")) {
                                    String sourceUrlResolved = jsonObject.getString("file");
                                    if (sourceUrlResolved.contains("drive.google.com") || sourceUrlResolved.contains("docs.google.com")) {
                                        sourceUrlResolved = AppUtils.resolveVideoSource(sourceUrlResolved);
                                    }
                                    loadedUrls.put(jsonObject.getString("label"), sourceUrlResolved);
                                }
                            }
                        }

                    }
                }

                // qualityUrls is a LinkedHashMap, so positions follow the JSON order: for labels
                // 360p, 480p, 720p the loop stops at index 2; with no 720 label qualityIndex stays
                // 0, the first source.
                loadedIndex = 0;
                if (loadedUrls.size() > 0) {
                    // Prefer the 720p source when there is one
                    int index = 0;
                    for (String quality : loadedUrls.keySet()) {
                        if (quality.contains("720")) {
                            loadedIndex = index;
                            break;
                        }
                        index++;
                    }
                } else {
                    // An empty map gets a single "Error" entry pointing at the remote-config error
                    // link, so a page with no usable sources still gives the player one entry.
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // The same "Error" entry when the exception came before any source was added.
                if (loadedUrls.isEmpty()) {
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            }
            // Exceptions are logged and still return true, so only the offline case produces the
            // connection toast.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeSourceTask != this) {
                return;
            }
            qualityUrls.clear();
            qualityUrls.putAll(loadedUrls);
            qualityIndex = loadedIndex;
            if (!result) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);
            // The action bar title, which holds the episode name after ServerLoadTask or
            // EpisodeSelectTask, wins over the header text when set.
            String title = titleText.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }

            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();

            // Consumed once: the stored resume time goes to the player, then the field goes back
            // to -1 for later episodes.
            if (resumePosition != -1) {
                videoPlayer.seekToInAdvance = resumePosition;
                resumePosition = -1;
            }


            // Passes the whole label-to-URL map with qualityIndex; the quality dialog later
            // switches by index in the same order.
            videoPlayer.setUp(qualityUrls, title, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

            videoPlayer.onStateNormal();

            // The cover is fitted and center-cropped into the player's thumbImageView only when a
            // non-empty cover URL exists.
            if (currentVideo.getCover() != null && !currentVideo.getCover().isEmpty()) {
                Picasso.get()
                        .load(currentVideo.getCover())
                        .fit()
                        .centerCrop()
                        .into(videoPlayer.thumbImageView);
            }

            // Only switches started with a pending flag get the extra setState(STATE_ERROR) and startVideo()
            // calls; both flags are cleared so a plain tap on an episode does not.
            if (autoNextPending || previousPending) {
                autoNextPending = false;
                previousPending = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }

            playerLoadingLayout.setVisibility(View.GONE);

        }
    }

    /**
     * #02 - SÁTING đường link server và chapter lên khi vào app
     */
    @SuppressLint("StaticFieldLeak")
    class ServerLoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows both spinners and hides the player until a source is known.
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @SuppressLint("UseSparseArrays")
        @Override
        protected Boolean doInBackground(String... strings) {
            // Every shared collection is emptied first, so a repeated run fills them from scratch
            // instead of appending.
            chapterList.clear();
            episodeList.clear();
            playlistGroups.clear();
            watchedMarks.clear();
            serverChapters.clear();
            serverNames.clear();
            try {
                // Load the episodes already marked as watched
                if (currentVideo != null && currentVideo.getLink() != null) {
                    HashMap<String, String> savedChapters = watchHistoryStore.getChapters(currentVideo.getLink());
                    watchedMarks.putAll(savedChapters);
                }

                if (!AppUtils.isNetworkAvailable(PlayAnimeBTActivity.this)) {
                    return false;
                }
                // Every a.btn-server anchor under "#main .list-chapter-film" counts as one server;
                // for each, the a.btn-chapter anchors' href and text build an Episode list stored
                // under the server's position as a string key.
                String html = HttpHelper.getInstance().getResponse(strings[0], null);
                Document doc = Jsoup.parse(html);
                if (doc != null) {
                    Elements servers = doc.select("#main .list-chapter-film a.btn-server");
                    int index = 0;
                    for (Element server : servers) {
                        String name = server.text();
                        if (name != null) {
                            serverNames.add(name);
                        } else {
                            serverNames.add("Server " + (index + 1));
                        }
                        Elements chapters = doc.select("#main .list-chapter-film a.btn-chapter");
                        ArrayList<Episode> eps = new ArrayList<>();
                        for (Element chapter : chapters) {
                            Episode ep = new Episode();
                            ep.setLink(chapter.attr("href"));
                            ep.setName(chapter.text());
                            eps.add(ep);
                        }
                        serverChapters.put(index + "", eps);
                        index++;
                    }

                }
                // Only server "0" fills chapterList here; other servers are loaded by
                // ChapterLoadTask when picked in showServerDialog.
                if (serverChapters.size() > 0) {
                    ArrayList<Episode> firstServerEpisodes = serverChapters.get("0");
                    chapterList.addAll(firstServerEpisodes);
                }
                if (chapterList != null && chapterList.size() > 0) {
                    firstChapterLink = chapterList.get(0).getLink();
                    // Splits into blocks of 100: 250 episodes give groups = 2 and surplus = 50, so
                    // blocks 0-99, 100-199 and 200-249, each named from R.string.episode plus its
                    // first and last episode names. Exactly 100 gives one full block and no
                    // remainder; fewer than 100 go to the else branch as a single block.
                    int groups = chapterList.size() / 100;
                    int surplus = chapterList.size() % 100;
                    if (groups > 0) {
                        // offset is carried across both loops, so the remainder block starts where
                        // the last full block ended.
                        int offset = 0;
                        for (int i = 1; i <= groups; i++) {
                            final ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> segment = new ArrayList<>();
                            for (; offset < 100 * i; offset++) {
                                segment.add(chapterList.get(offset));
                            }
                            if (segment.size() > 0) {
                                chapterGroup.setChapterArrayList(segment);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + segment.get(0).getName() + " - " + segment.get(segment.size() - 1).getName());
                                playlistGroups.add(chapterGroup);
                            }
                        }
                        if (surplus > 0) {
                            final ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> segment = new ArrayList<>();
                            for (; offset < chapterList.size(); offset++) {
                                segment.add(chapterList.get(offset));
                            }
                            if (segment.size() > 0) {
                                chapterGroup.setChapterArrayList(segment);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + segment.get(0).getName() + " - " + segment.get(segment.size() - 1).getName());
                                playlistGroups.add(chapterGroup);
                            }
                        }
                    } else {
                        final ChapterGroup chapterGroup = new ChapterGroup();
                        chapterGroup.setChapterArrayList(chapterList);
                        chapterGroup.setName(getResources().getString(R.string.episode) + " " + chapterList.get(0).getName() + " - " + chapterList.get(chapterList.size() - 1).getName());
                        playlistGroups.add(chapterGroup);
                    }

                    // The first group becomes episodeList, and the episode at the current
                    // playlistIndex and episodeIndex, "0-0" on first load, is stored as watched if
                    // it is not already.
                    if (playlistGroups.size() > 0) {
                        ArrayList<Episode> groupEpisodes = playlistGroups.get(0).getChapterArrayList();
                        episodeList.addAll(groupEpisodes);
                        if (!watchHistoryStore.isChapterSaved(currentVideo.getLink(), playlistIndex + "-" + episodeIndex)) {
                            watchHistoryStore.addChapter(currentVideo.getLink(), playlistIndex + "-" + episodeIndex);
                            watchedMarks.put(playlistIndex + "-" + episodeIndex, playlistIndex + "-" + episodeIndex);
                        }
                    }
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // The first server is the one loaded above, so its name is shown.
            if (serverNames.size() > 0) {
                serverNameText.setText(serverNames.get(0));
            }

            // The action bar gets "episode name" with a space, while episodeLabel joins the same
            // parts with "-" for use in the download file name.
            if (episodeList.size() > 0) {
                String title = getResources().getString(R.string.episode) + " " + episodeList.get(0).getName();
                episodeLabel = getResources().getString(R.string.episode) + "-" + episodeList.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

            // Both adapters are built over the lists just filled; later tasks refill these same
            // list objects and call notifyDataSetChanged.
            playlistAdapter = new PlaylistAdapter(PlayAnimeBTActivity.this, playlistGroups, PlayAnimeBTActivity.this);
            playlistRecycler.setAdapter(playlistAdapter);

            chapterAdapter = new ChapterAdapter(PlayAnimeBTActivity.this, episodeList, PlayAnimeBTActivity.this, watchedMarks);
            chapterRecycler.setAdapter(chapterAdapter);

            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
            // With a first episode, a saved history row for this title leads to the resume prompt,
            // otherwise the first episode's sources load right away; with no episodes only the
            // broken-episode toast appears.
            if (firstChapterLink != null && !firstChapterLink.isEmpty()) {

                Episode latestEpisode = watchHistoryStore.getEpisodeHistory(currentVideo.getLink());
                if (latestEpisode != null && latestEpisode.getLink() != null) {
                    showRecentEpisodeDialog(latestEpisode);
                } else {
                    @SuppressLint("StaticFieldLeak") final VideoSourceTask videoSourceTask = new VideoSourceTask();
                    videoSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstChapterLink);
                }

            } else {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * #03 - Click chọn chapter phim để xem
     *
     * @param episode ep
     * @param position
     */
    private void playEpisode(final Episode episode, final int position) {

        // position indexes episodeList, the current group. The static player calls run before the
        // tasks, and qualityUrls is emptied so VideoSourceTask fills it from scratch.
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getName();

        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        episodeIndex = position;
        playingPlaylistIndex = playlistIndex;
        qualityIndex = 0;
        qualityUrls.clear();

        // The two tasks run side by side on the thread pool: EpisodeSelectTask marks the episode
        // watched and retitles the screen, and VideoSourceTask loads its sources.
        @SuppressLint("StaticFieldLeak") final EpisodeSelectTask episodeSelectTask = new EpisodeSelectTask(episode, position);
        episodeSelectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        @SuppressLint("StaticFieldLeak") final VideoSourceTask videoSourceTask = new VideoSourceTask();
        videoSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    //	*******************************************************************************
    //	CAC PHUONG THUC XU LI CAC SU KIEN
    //	*******************************************************************************

    /**
     * #04 - Show lựa chọn chất lượng
     */
    private void showQualityDialog() {
        // Labels are copied in keySet order, the same insertion order the player got in setUp, so
        // row i is source i.
        CharSequence[] qualities = new CharSequence[qualityUrls.size()];
        int count = 0;
        for (String quality : qualityUrls.keySet()) {
            qualities[count] = quality;
            count++;
        }
        // The two branches differ only in the night dialog style.
        if (count > 0) {
            if (displayMode == 1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PlayAnimeBTActivity.this, R.style.AlertDialogStyleNight);
                builder.setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Picking the row already checked only dismisses; another row
                                    // updates qualityIndex and calls the player's changeUrl(int)
                                    // with it, and any exception is ignored so the dialog still
                                    // closes.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }

                                } catch (Exception ignored) {

                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(PlayAnimeBTActivity.this);
                builder.setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }

                                } catch (Exception ignored) {

                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        } else {
            Toast.makeText(PlayAnimeBTActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except the download action, including the home/up arrow, saves progress and
        // leaves through exitWithAd.
        if (item.getItemId() != R.id.downloadAnime) {
            saveCurrentProgress();
            exitWithAd();
            finish();
        } else {
            startDownloadCheck();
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
        // When the player's static backPress() returns true the press ends here, so no progress is
        // saved and the activity stays.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        saveCurrentProgress();
        exitWithAd();
        super.onBackPressed();
    }

    /**
     * Stores the current episode with its index in the group, its group index and the
     * PlaybackController position, so PlaylistSwitchTask can find it on the next visit; an
     * existing history row for the title is updated, otherwise one is added.
     */
    private void saveCurrentProgress() {
        try {
            // Skips saving when the playing episode's group is missing or shorter than
            // episodeIndex, e.g. during a server switch; errors are ignored so leaving never fails.
            if (playingPlaylistIndex < playlistGroups.size() && episodeIndex < playlistGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode currentEpisode = playlistGroups.get(playingPlaylistIndex).getChapterArrayList().get(episodeIndex);
                currentEpisode.setPosition(episodeIndex);
                currentEpisode.setPlaylist(playingPlaylistIndex);
                if (watchHistoryStore.getEpisodeHistory(currentVideo.getLink()) != null && watchHistoryStore.getEpisodeHistory(currentVideo.getLink()).getLink() != null) {
                    watchHistoryStore.updateEpisodeHistory(currentVideo.getLink(), PlaybackController.getCurrentPosition(), currentEpisode);
                } else {
                    watchHistoryStore.addEpisodeHistory(currentVideo.getLink(), currentEpisode, PlaybackController.getCurrentPosition());
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by identity against the views registered in setClickListeners; the server
        // button needs a parsed server map, otherwise a toast.
        if (view == moreText) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == nextEpisodeLayout) {
            playNextEpisode();
        } else if (view == downloadLayout) {
            startDownloadCheck();
        } else if (view == serverLayout) {
            if (serverChapters.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (view == closeInfoButton) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (view == forwardLayout) {
            fastForward();
        } else if (view == rewindLayout) {
            rewind();
        } else if (view == bugReportLayout) {
            reportBrokenEpisode();
        }
    }

    private void reportBrokenEpisode() {
        try {
            // The message holds the zero-based episodeIndex and playlistIndex with the title name;
            // the chooser lets the user pick a mail app, and the catch shows a toast when nothing
            // can handle the intent.
            String BUG_REPORT = "Báo cáo tập phim bị hỏng: \n" + "Tập " + episodeIndex + " | " + playlistIndex + " trong phim " + currentVideo.getName() + " tại SV3";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@app.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, BUG_REPORT);
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Báo link hỏng..."));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * #05 - Chuyển tập phim
     */
    private void playNextEpisode() {

        // Moves within the current group only: at the last entry of episodeList it shows the
        // last-episode toast instead of crossing into the next group, e.g. with 100 episodes and
        // episodeIndex 99 nothing plays.
        if (episodeList != null && episodeList.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < episodeList.size() - 1) {
                int position = episodeIndex + 1;
                final Episode ep = episodeList.get(position);
                playEpisode(ep, position);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoNextPending = false;
                Toast.makeText(PlayAnimeBTActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (playlistIndex != playingPlaylistIndex && playingPlaylistIndex < playlistGroups.size()) {
            playlistIndex = playingPlaylistIndex;
            episodeList.clear();
            episodeList.addAll(playlistGroups.get(playlistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistIndex);
            chapterAdapter.setCurrentGroup(playlistIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    private void playPreviousEpisode() {
        if (episodeList != null && episodeList.size() > 0) {
            restorePlayingGroup();
            // Mirror of playNextEpisode: at index 0 of the group it shows the first-episode toast
            // rather than stepping back into the previous group.
            if (episodeIndex > 0) {
                int position = episodeIndex - 1;
                final Episode ep = episodeList.get(position);
                playEpisode(ep, position);
            } else {
                previousPending = false;
                Toast.makeText(PlayAnimeBTActivity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemSelected(Episode episode, int position) {
        // position is taken as an index into episodeList, the current group.
        playEpisode(episode, position);
    }

    @Override
    public void onItemSelected(Episode episode) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {

    }

    /**
     * Tua nhanh phim đi 10S
     */
    private void fastForward() {
        try {
            // Needs a PlaybackController instance; the target is clamped to the duration, so 95000
            // ms of 100000 goes to 105000 and is cut to 100000.
            if (videoPlayer != null && PlaybackController.player != null) {
                long newPos = PlaybackController.getCurrentPosition() + 10000;
                if (newPos >= PlaybackController.getDuration()) {
                    newPos = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(newPos);
                long duration = PlaybackController.getDuration();
                if (duration == 0) duration = 1;
                // Progress is a percentage for the player's progressBar and bottomProgressBar:
                // 30000 of 120000 ms gives 25. A zero duration is replaced by 1 so the division
                // cannot throw.
                int progress = (int) (newPos * 100 / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);

            }
        } catch (Exception ignored) {
        }
    }

    private void rewind() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Steps back 10 s clamped at 0: 4000 ms goes to -6000 and becomes 0, then both
                // bars are updated the same way as in fastForward.
                long newPos = PlaybackController.getCurrentPosition() - 10000;
                if (newPos < 0) {
                    newPos = 0;
                }
                PlaybackController.seekTo(newPos);

                long duration = PlaybackController.getDuration();
                if (duration == 0) duration = 1;
                int progress = (int) (newPos * 100 / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    //	*******************************************************************************
    //	CÁC TASK GỌI TỪ GIAO DIỆN NGƯỜI DÙNG
    //	*******************************************************************************

    /**
     * #07 - Select một Server khác với Server đang xem
     */
    private void showServerDialog() {

        CharSequence[] serverNameChars = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            serverNameChars[i] = serverNames.get(i);
        }


        // The two branches differ only in the night dialog style.
        if (displayMode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayAnimeBTActivity.this, R.style.AlertDialogStyleNight);
            builder.setTitle(R.string.select_server)
                    .setSingleChoiceItems(serverNameChars, selectedServerIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a different server changes state: its name is shown, every
                            // per-server list and qualityUrls is emptied, the adapters refresh to
                            // show nothing, then ChapterLoadTask rebuilds the lists, showing group 0;
                            // playback and episodeIndex stay as they were.
                            if (selectedServerIndex != which) {
                                selectedServerIndex = which;
                                playlistIndex = 0;
                                try {
                                    serverNameText.setText(serverNames.get(selectedServerIndex));
                                    chapterAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    chapterList.clear();
                                    playlistGroups.clear();
                                    episodeList.clear();
                                    qualityUrls.clear();
                                    chapterAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    @SuppressLint("StaticFieldLeak") ChapterLoadTask chapterLoadTask = new ChapterLoadTask();
                                    chapterLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayAnimeBTActivity.this);
            builder.setTitle(R.string.select_server)
                    .setSingleChoiceItems(serverNameChars, selectedServerIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedServerIndex != which) {
                                selectedServerIndex = which;
                                playlistIndex = 0;
                                try {
                                    serverNameText.setText(serverNames.get(selectedServerIndex));
                                    chapterAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    chapterList.clear();
                                    playlistGroups.clear();
                                    episodeList.clear();
                                    qualityUrls.clear();
                                    chapterAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    @SuppressLint("StaticFieldLeak") ChapterLoadTask chapterLoadTask = new ChapterLoadTask();
                                    chapterLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }

    }

    @SuppressLint("StaticFieldLeak")
    class ChapterLoadTask extends AsyncTask<Integer, Void, Boolean> {
        // Built in the background and added to the adapters' lists on the UI thread.
        private final ArrayList<ChapterGroup> builtGroups = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... ids) {

            try {

                // The size check guards the lookup; keys are the string forms of the positions
                // written by ServerLoadTask.
                if (serverChapters.size() > selectedServerIndex) {
                    ArrayList<Episode> eps = serverChapters.get(selectedServerIndex + "");
                    chapterList.addAll(eps);
                }

                // Same 100-episode grouping as ServerLoadTask, but nothing is marked watched and
                // no playback starts.
                if (chapterList.size() > 0) {
                    int groups = chapterList.size() / 100;
                    int surplus = chapterList.size() % 100;
                    if (groups > 0) {
                        int offset = 0;
                        for (int i = 1; i <= groups; i++) {
                            final ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> segment = new ArrayList<>();
                            for (; offset < 100 * i; offset++) {
                                segment.add(chapterList.get(offset));
                            }
                            if (segment.size() > 0) {
                                chapterGroup.setChapterArrayList(segment);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + segment.get(0).getName() + " - " + segment.get(segment.size() - 1).getName());
                                builtGroups.add(chapterGroup);
                            }
                        }
                        if (surplus > 0) {
                            final ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> segment = new ArrayList<>();
                            for (; offset < chapterList.size(); offset++) {
                                segment.add(chapterList.get(offset));
                            }
                            if (segment.size() > 0) {
                                chapterGroup.setChapterArrayList(segment);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + segment.get(0).getName() + " - " + segment.get(segment.size() - 1).getName());
                                builtGroups.add(chapterGroup);
                            }
                        }
                    } else {
                        final ChapterGroup chapterGroup = new ChapterGroup();
                        chapterGroup.setChapterArrayList(chapterList);
                        chapterGroup.setName(getResources().getString(R.string.episode) + " " + chapterList.get(0).getName() + " - " + chapterList.get(chapterList.size() - 1).getName());
                        builtGroups.add(chapterGroup);
                    }
                    if (builtGroups.size() > 0) {
                        ArrayList<Episode> groupEpisodes = builtGroups.get(0).getChapterArrayList();
                        builtEpisodes.addAll(groupEpisodes);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            playlistGroups.addAll(builtGroups);
            episodeList.addAll(builtEpisodes);
            // An empty list after the rebuild only shows the no-episode toast; the adapters are
            // still refreshed.
            if (chapterList.size() <= 0) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // Adapters are reused when ServerLoadTask already built them over these same lists;
            // otherwise they are created here.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayAnimeBTActivity.this, playlistGroups, PlayAnimeBTActivity.this);
                playlistRecycler.setAdapter(playlistAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayAnimeBTActivity.this, episodeList, PlayAnimeBTActivity.this, watchedMarks);
                chapterRecycler.setAdapter(chapterAdapter);
            }

            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }


    private void registerDownloadReceivers() {
        // Both receivers stay registered until onDestroy.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void startDownloadCheck() {
        try {
            // Needs a non-empty player URL. From API 23 WRITE_EXTERNAL_STORAGE is a runtime
            // permission; if it is missing it is requested with code 1 and startDownload runs from
            // onRequestPermissionsResult instead. Any exception becomes the cannot-download toast.
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, 1);
                    } else {
                        startDownload();
                    }
                } else {
                    startDownload();
                }
            } else {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(PlayAnimeBTActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // Name is videoTitle, "_" and episodeLabel; slashes later become dashes so it stays
            // one path segment, e.g. title "A/B" and episode "12" give "A-B_" plus the episode
            // string plus "-12.mp4".
            String name = videoTitle + "_" + episodeLabel;
            // Mode 0 hands the URL to DownloadManager over Wi-Fi or mobile, never roaming, into
            // the public download folder with a notification during and after; any other mode runs
            // VideoDownloadTask with a fresh notification id and records it in AppUtils.items.
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri resource = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(resource);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + name).setDescription(currentVideo.getDescription()).setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + name.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                downloadNotificationId++;
                VideoDownloadTask videoDownloadTask = new VideoDownloadTask(this, downloadNotificationId, name, videoPlayer.getCurrentUrl().toString());
                videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(videoDownloadTask, downloadNotificationId));
            }
            Toast.makeText(PlayAnimeBTActivity.this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PlayAnimeBTActivity.this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPositionSelected(int position) {
        // Ignores out-of-range and already-current positions; PlaylistSwitchTask gets no episode,
        // so the grid changes but the playing episode does not.
        if (playlistGroups.size() > position && playlistIndex != position) {
            @SuppressLint("StaticFieldLeak") final PlaylistSwitchTask playlistSwitchTask = new PlaylistSwitchTask(position, null);
            playlistSwitchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 matches the request made in startDownloadCheck; a denial only shows a toast.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(PlayAnimeBTActivity.this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class EpisodeSelectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the activity's episodeIndex; the watched key combines this value with the
         * activity's playlistIndex.
         */
        private int episodeIndex;
        private Episode episode;
        // The new watched key, put into watchedMarks on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeSelectTask(Episode episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The mark is written to AnimeDatabase and, on the UI thread, to watchedMarks only
            // once per key, and the new map is handed to the adapter.
            if (currentVideo != null && currentVideo.getLink() != null) {
                if (!watchHistoryStore.isChapterSaved(currentVideo.getLink(), playlistIndex + "-" + episodeIndex)) {
                    watchHistoryStore.addChapter(currentVideo.getLink(), playlistIndex + "-" + episodeIndex);
                    watchedKey = playlistIndex + "-" + episodeIndex;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (watchedKey != null) {
                watchedMarks.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMap(watchedMarks);
            }
            // The adapter is told the playing position even when the mark already existed.
            chapterAdapter.setCurrentIndex(episodeIndex);
            // Header and action bar both show the picked episode, and the grid is redrawn to show
            // the new mark and position.
            String name = getResources().getString(R.string.episode) + " " + episode.getName();
            titleText.setText(name);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(name);
            }
            chapterAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("StaticFieldLeak")
    class PlaylistSwitchTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the activity field; doInBackground copies it across, so the activity's
         * playlistIndex only changes once the task runs.
         */
        private int playlistIndex;
        private Episode episode;

        public PlaylistSwitchTask(int index, Episode episode) {
            this.playlistIndex = index;
            this.episode = episode;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Without the saved group, the title's first episode loads instead.
            if (playlistIndex >= playlistGroups.size()) {
                loadingProgress.setVisibility(View.GONE);
                if (episode != null) {
                    @SuppressLint("StaticFieldLeak") final VideoSourceTask videoSourceTask = new VideoSourceTask();
                    videoSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstChapterLink);
                }
                return;
            }
            PlayAnimeBTActivity.this.playlistIndex = playlistIndex;
            episodeList.clear();
            playlistAdapter.setSelectedIndex(playlistIndex);
            // episodeList is cleared and refilled with the chosen group's episodes, and both
            // adapters are told the new group index.
            ArrayList<Episode> groupEpisodes = playlistGroups.get(playlistIndex).getChapterArrayList();
            episodeList.addAll(groupEpisodes);
            chapterAdapter.setCurrentGroup(PlayAnimeBTActivity.this.playlistIndex);
            loadingProgress.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }

            // With a saved episode (the resume path) its stored position picks the episode in the
            // new group and its stored time goes into resumePosition before playEpisode; if the
            // group is now too short, the title's first episode loads instead, with no resume time
            // and with episodeIndex and playingPlaylistIndex left unchanged.
            if (episode != null) {
                if (episodeList.size() > episode.getPosition()) {
                    episodeIndex = episode.getPosition();
                    resumePosition = episode.getTimeCurrent();
                    playEpisode(episodeList.get(episodeIndex), episodeIndex);
                } else {
                    @SuppressLint("StaticFieldLeak") final VideoSourceTask videoSourceTask = new VideoSourceTask();
                    videoSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstChapterLink);
                }
            }
        }
    }

    private void showAdBanner() {
        try {
            // Banner only once the install age reaches the remote-config limit and
            // AppUtils.shouldShowAds agrees; failures are ignored so the screen still opens.
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall() && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handles the user actions reported by the player
     */
    class PlayerEventHandler implements PlayerEventListener2 {

        private PlayerEventHandler() {
        }

        @Override
        public void onPlayerEvent(int type, Object url, int screen, Object... objects) {
            // Routes the player's numeric event types: 6 goes through the auto-play check, 13 and
            // 14 set a pending flag before switching so VideoSourceTask makes its extra calls, 15
            // and 16 seek by 10 s, 17 toggles the lock, 104 copies the quality back, 7 and 8 set
            // the image display type; others are ignored.
            switch (type) {
                case 6:
                    playNextIfAutoPlay();
                    break;
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 13:
                    autoNextPending = true;
                    playNextEpisode();
                    break;
                case 14:
                    previousPending = true;
                    playPreviousEpisode();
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
                case 104:
                    syncQualityFromPlayer();
                    break;
                default:
                    break;
            }
        }
    }

    private void playNextIfAutoPlay() {
        // Runs only while the auto-play box is ticked and, like playNextEpisode, stays inside the
        // current group, but it sets autoNextPending first.
        if (autoPlayCheckBox.isChecked()) {
            if (episodeList != null && episodeList.size() > 0) {
                restorePlayingGroup();
                if (episodeIndex < episodeList.size() - 1) {
                    autoNextPending = true;
                    int position = episodeIndex + 1;
                    final Episode ep = episodeList.get(position);
                    playEpisode(ep, position);
                } else {
                    Toast.makeText(PlayAnimeBTActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void exitWithAd() {
        // Times are whole minutes since the epoch. With no saved "start_time_show_ad" the default
        // is now, so diffTime is 0 and the ad only shows if the remote limit is 0 or less; e.g.
        // saved 1000, now 1045, limit 30 gives 45, so the ad shows. Both branches finish the
        // activity.
        long installDays = AppUtils.getInstallDays(this);
        long limitShowAdInstall = RemoteConfigKt.getLimitTimeInstall();
        long limitWatching = RemoteConfigKt.getLimitTimeShowAd();
        long savedStartTime = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / 60000);
        long diffTime = (System.currentTimeMillis() / 60000 - savedStartTime);
        if (AppUtils.shouldShowAds(this) && installDays >= limitShowAdInstall && diffTime >= limitWatching) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    private void showRecentEpisodeDialog(final Episode latestEpisode) {
        // Both buttons delete the title's history row, so the prompt appears once per saved row;
        // saveCurrentProgress writes a new one on leaving.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);

        TextView title = dialog.findViewById(R.id.tvTitle);
        TextView cancelView = dialog.findViewById(R.id.tvCancel);
        TextView okView = dialog.findViewById(R.id.tvOK);
        // HTML text with the episode name and the saved time from AppUtils.formatDuration in
        // colored font tags; from API 24 fromHtml takes FROM_HTML_MODE_LEGACY, before that the
        // one-argument form.
        String resumeText = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + latestEpisode.getName() + "</font> " + getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" + AppUtils.formatDuration((int) latestEpisode.getTimeCurrent()) + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title.setText(Html.fromHtml(resumeText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            title.setText(Html.fromHtml(resumeText));
        }

        // Cancel starts the title's first episode from the beginning.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                watchHistoryStore.removeEpisodeHistory(currentVideo.getLink());
                @SuppressLint("StaticFieldLeak") final VideoSourceTask videoSourceTask = new VideoSourceTask();
                videoSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstChapterLink);
                dialog.dismiss();
            }
        });

        // OK switches to the saved group through PlaylistSwitchTask, which then plays the saved
        // episode from the saved time.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                watchHistoryStore.removeEpisodeHistory(currentVideo.getLink());
                @SuppressLint("StaticFieldLeak") final PlaylistSwitchTask playlistSwitchTask = new PlaylistSwitchTask(latestEpisode.getPlaylist(), latestEpisode);
                playlistSwitchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // The toast is chosen by whether the static
                // MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION equals SCREEN_ORIENTATION_SENSOR, and
                // FULLSCREEN_ORIENTATION is then passed to ScreenLockHelper.toggleLock; any
                // exception is ignored.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayAnimeBTActivity.this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayAnimeBTActivity.this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignored) {

        }
    }

    private void syncQualityFromPlayer() {
        // Copies the player's dataSource.index into qualityIndex, the value the quality dialog
        // checks; nothing happens when dataSource is null.
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            qualityIndex = videoPlayer.dataSource.index;
        }
    }

}
