/*
 * Plays the episodes of one series. On creation it downloads the series page, parses the episode
 * links into groups of at most 100 that act as playlist tabs, and shows the first group in a grid.
 * Choosing an episode starts two background tasks: one marks it watched, the other fetches a JSON
 * source list, fills qualityUrls and hands that map and a chosen index to the player.
 * currentPlaylist, currentChapters, playingPlaylist, currentChapterIndex and selectedQuality are
 * shared by the UI callbacks and the AsyncTasks; the last three locate what is playing.
 * saveProgress stores that state under the movie link on exit, and the next launch offers to
 * resume from it. Downloads go either through the system DownloadManager or through a custom task,
 * and ads are shown only once install age and remotely configured limits allow it.
 */
package com.dravato.datota.animetv.watchings;

import android.Manifest;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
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
import cn.jzvd.JZVideoPlayerStandard;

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
import org.json.JSONException;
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

public class PlayAniBilActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {

    /**
     * Static, so it is shared by every instance of this activity. It is incremented before each
     * custom download, which makes the first id handed to VideoDownloadTask 201, and each later
     * one is one higher for the life of the process.
     */
    public static int downloadCounter = 200;
    /**
     * Taken from the "video" intent extra. Its getLink() is the key for every history and
     * watched-episode record, and its name and description fill the title views and the download
     * request.
     */
    private MediaItem movie;
    /**
     * Taken from the "link" intent extra. ChapterListLoadTask fetches it as the episode-list page,
     * and VideoLoadTask is also run with it when there is no saved episode or when the user
     * declines to resume.
     */
    private String movieLink;
    private ImageView closeButton;
    private ProgressBar loadingBar;
    private MyJZVideoPlayerStandard videoPlayer;
    private ChapterAdapter chapterAdapter;
    /**
     * Maps a quality label such as "S1-720p" to a stream URL. Insertion order matters: the quality
     * dialog lists the keys in that order, and selectedQuality is an index into that same order.
     */
    private LinkedHashMap<String, String> qualityUrls;

    private TextView titleView, viewCountView, moreView, movieTitleView, movieContentView, episodeTitleView;
    private LinearLayout nextChapterButton, qualityButton, downloadButton, infoLayout, playlistMainLayout,
            episodeLayout, adsBannerLayout, loadingPlayerLayout, mainInfoLayout, forwardButton, rewindButton, bugReportButton;
    private TextView playlistTitleView;
    private ProgressBar playlistLoading;
    private GridLayoutManager chapterLayoutManager;
    private ScrollView infoScrollView;
    private RelativeLayout videoInfoLayout;
    private CheckBox autoPlayCheckBox;
    /**
     * allChapters holds every parsed episode. currentChapters holds only the group shown now; it
     * is the list object handed to ChapterAdapter, so it is always refilled in place with clear
     * and addAll and never replaced.
     */
    private ArrayList<Episode> allChapters, currentChapters;
    /**
     * One entry per block of up to 100 consecutive episodes. An index into this list is what
     * currentPlaylist and onPositionSelected refer to.
     */
    private ArrayList<ChapterGroup> chapterGroups;
    private RecyclerView playlistView, chapterView;
    private PlaylistAdapter playlistAdapter;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private MenuItem downloadMenuItem;
    private Tracker analyticsTracker;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;
    /**
     * Per-movie store for the resume record (episode, playlist and playback time) and for the set
     * of "playlist-index" keys already watched.
     */
    private AnimeDatabase historyStore;
    /**
     * Keys and values are both "playlist-index" strings, for example "1-5" for the sixth episode
     * of the second group. ChapterAdapter receives this map to mark the episodes already watched.
     */
    private HashMap<String, String> watchedMap;
    // LUU THAM SO DE SU DUNG
    private int selectedQuality = 0;
    /**
     * Index within the group of the episode now playing, not into allChapters. Next and previous
     * navigation, saveProgress and the watched key all use it.
     */
    private int currentChapterIndex = 0;
    private DownloadManager downloadManager = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read from preferences in initData. Only the value 1 switches to the night colors and the
     * night dialog style; any other value keeps the defaults.
     */
    private int displayMode;
    // DANH RIENG CHO QUANG CAO * STARTAPP
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * -1 means no pending resume. PlaylistLoadTask sets it from the saved history, and
     * VideoLoadTask hands it to the player once and then puts it back to -1, so a later episode
     * starts from the beginning.
     */
    private long resumePosition = -1;
    /**
     * Index into chapterGroups of the group shown in the grid. It is the first half of every
     * watched key.
     */
    private int currentPlaylist = 0;
    /**
     * Index into chapterGroups of the group that holds the episode now playing. It is saved with
     * the resume record and differs from currentPlaylist after another tab is opened.
     */
    private int playingPlaylist = 0;
    // The VideoLoadTask started last; results of earlier ones are dropped.
    private VideoLoadTask activeVideoTask;

    /**
     * movieName and episodeName are joined with "_" to name downloaded files. episodeName is
     * rebuilt each time an episode is chosen and once after the list loads.
     */
    private String movieName = "";
    private String episodeName = "";

    /**
     * Set when the next or previous episode is started by auto-play or by the player's own
     * buttons. VideoLoadTask.onPostExecute clears both flags and, while either is set, makes two
     * extra player calls after setup.
     */
    private boolean autoPlayPending = false;
    private boolean chapterSkipPending = false;

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    // BROADCAST CHO PHAT HIEN KHI NAO TAI VIDEO CO HAY KO
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        // Reports only the DownloadManager downloads this screen queued, and always names the
        // current movie in the toast.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered for the notification-click action, so this toast appears when the user taps a
     * download notification, not when a download starts.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The calls below must stay in this order. initViews reads the intent and finds the views;
     * initData needs both and starts the network load; applyNightMode needs the displayMode that
     * initData reads.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_movie);

        // KHOI TAO THANH ANALYTICS
        analyticsTracker = ((MyApplication) getApplication()).getTracker();

        // THIET LAP THANH TIEU DE
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        initViews();

        initData();

        setListeners();

        // Runs after the views exist, so only the colors change here. Nothing is rebuilt.
        applyNightMode(displayMode);

        // BANNER ADS
        showBannerAd();

        // QUANG CAO STARTAPP
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);

    }

    /**
     * Only the value 1 has an effect. No branch puts the day colors back, so going from night to
     * day needs a new activity.
     */
    private void applyNightMode(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistMainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * The accelerometer listener is registered here and removed in onPause so that it only runs
     * while the screen is visible. Any failure, for example no accelerometer, is silently ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        analyticsTracker.setScreenName("PlayAniBilActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // DANG KY CAM BIEN XOAY MAN HINH
        try {
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ex) {
        }
    }

    /**
     * Pairs with onResume. Exceptions from the player's static calls are swallowed so that pausing
     * can never crash the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ex) {

        }
    }

    /**
     * The receivers were registered in initData and are unregistered here before the player's
     * static teardown runs.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }
        // LUU VI TRI HIEN TAI CUA VIDEO
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            // The current URL is passed to the player's static call before the shared player state
            // is torn down on the next line.
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }


    // KHOI TAO VIEW
    public void initViews() {
        // INTENT
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        // The movie can be null if the extra is missing. Later code guards it in some places but
        // not in others.
        movieLink = getIntent().getStringExtra("link");
        //PROGRESS + VIDEO
        loadingBar = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreView = findViewById(R.id.tvMore);
        // CHAPTER
        chapterView = findViewById(R.id.rvChapter);
        nextChapterButton = findViewById(R.id.lnNextChap);
        downloadButton = findViewById(R.id.lnDownload);
        qualityButton = findViewById(R.id.lnQuality);
        infoScrollView = findViewById(R.id.svInfo);
        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        // DIEU KHIEN
        forwardButton = findViewById(R.id.lnForward);
        rewindButton = findViewById(R.id.lnRewind);
        bugReportButton = findViewById(R.id.lnBug);
        // XAY DUNG
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.hasFixedSize();
        chapterView.setNestedScrollingEnabled(false);
        // INFO
        infoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        movieTitleView = findViewById(R.id.titleMovie);
        movieContentView = findViewById(R.id.contentMovie);
        // PLAYER
        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);

        // PLAYLIST
        playlistLoading = findViewById(R.id.pbLoadingPlaylist);
        playlistView = findViewById(R.id.rvPlaylist);
        // The group tabs scroll horizontally in a single row.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);

        mainInfoLayout = findViewById(R.id.lnMainInfo);
        playlistMainLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);
        playlistTitleView = findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(R.id.tvTitleEpisode);

        videoPlayer = findViewById(R.id.video_player);

        // The sensor manager and the player's listener are created once here and then registered
        // and unregistered on every resume and pause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();

    }

    // KHOI TAO DU LIEU
    public void initData() {

        // The app's private preferences file. It also holds "mode_download" and
        // "start_time_show_ad", which are read later.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);

        // BROADCAST RECEIVER
        registerDownloadReceivers();

        // Created before any task can run, because playEpisode and parseSources write into it.
        qualityUrls = new LinkedHashMap<>();

        historyStore = new AnimeDatabase(this);

        watchedMap = new HashMap<>();

        // Without a movie, the titles stay blank, and movieName stays empty, so file names start
        // with "_".
        if (movie != null) {
            titleView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            movieContentView.setText(movie.getDescription());
            movieTitleView.setText(movie.getName());
            movieName = movie.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }
        }

        videoPlayer.topContainer.setVisibility(View.GONE);
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);
        videoPlayer.reset();

        // INIT ALL CHAPTERS
        allChapters = new ArrayList<>();
        currentChapters = new ArrayList<>();
        chapterGroups = new ArrayList<>();
        // EVENT
        JZVideoPlayer.setJzUserAction(new PlayerEventHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // Runs on the thread pool rather than the serial executor, so it cannot be queued behind
        // other AsyncTasks. Every later step (grid, playlist tabs, resume dialog, first video)
        // starts from its onPostExecute.
        ChapterListLoadTask chapterListLoadTask = new ChapterListLoadTask();
        chapterListLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);

    }

    /**
     * All buttons share the single onClick below, which tells them apart by comparing the view
     * reference.
     */
    public void setListeners() {
        moreView.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        bugReportButton.setOnClickListener(this);

    }

    // PHAT TAP PHIM DUOC CHON
    private void playEpisode(Episode chapter, int position) {
        // episodeName is set first because downloads started while the new video is still loading
        // already use it in the file name.
        episodeName = getResources().getString(R.string.episode) + "-" + chapter.getName();
        JZVideoPlayer.releaseAllVideos();

        // LUU VI TRI HIEN TAI CUA VIDEO
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // DAT VI TRI TAP PHIM NEXT
        currentChapterIndex = position;
        playingPlaylist = currentPlaylist;
        // The old quality list is cleared and the index reset before the new sources load, so an
        // index left over from the previous episode cannot point past the new map.
        selectedQuality = 0;
        // XOA DANH SACH QUALITY URL CU
        qualityUrls.clear();
        // This history task and the video task below run in parallel on the thread pool; neither
        // waits for the other.
        EpisodeLoadTask chapterHistoryLoadTask = new EpisodeLoadTask(chapter, position);
        chapterHistoryLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // TIEN HANH LOAD VIDEO
        VideoLoadTask videoLoadTask = new VideoLoadTask();
        // chapter.getLink() is appended to the configured source URL inside parseSources.
        videoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter.getLink());
    }

    /**
     * Builds the choices from qualityUrls in insertion order, so position n in the dialog matches
     * index n in selectedQuality. Example: keys "S1-360p" and "S1-720p" give two rows, and tapping
     * the second sets selectedQuality to 1.
     */
    private void showQualityDialog() {
        CharSequence sizes[] = new CharSequence[qualityUrls.size()];
        int i = 0;
        for (String key : qualityUrls.keySet()) {
            sizes[i] = key;
            i++;
        }
        // i counts the keys, so it is zero only when the map is empty, for example before any
        // sources have loaded.
        if (i > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_quality)
                        .setSingleChoiceItems(sizes, selectedQuality, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // LUU LAI DINH DANG
                                try {
                                    // Choosing the row that is already checked only closes the
                                    // dialog, so the stream is not reloaded.
                                    if (selectedQuality != which) {
                                        selectedQuality = which;
                                        videoPlayer.changeUrl(selectedQuality);
                                    }
                                } catch (Exception ex) {
                                    Log.e("PLAYER", "ERROR: " + ex.toString());
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.select_quality)
                        .setSingleChoiceItems(sizes, selectedQuality, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // LUU LAI DINH DANG
                                try {
                                    if (selectedQuality != which) {
                                        selectedQuality = which;
                                        videoPlayer.changeUrl(selectedQuality);
                                    }
                                } catch (Exception ex) {
                                    Log.e("PLAYER", "ERROR: " + ex.toString());
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    // TUA VIDEO TOI 10 GIAY
    private void seekForward() {
        // Nothing happens unless PlaybackController has a player. Every failure is swallowed.
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Example: at 95000 ms with a 100000 ms duration, the new position 105000 is
                // clamped to 100000.
                long newPosition = PlaybackController.getCurrentPosition() + 10000L;
                if (newPosition >= PlaybackController.getDuration()) {
                    newPosition = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(newPosition);
                // cap nhat seek bar seconds of the video
                long duration = PlaybackController.getDuration();
                // A zero duration is replaced by 1 only to avoid dividing by zero in the
                // percentage below; it is not used for seeking.
                if (duration == 0) {
                    duration = 1;
                }
                // Progress is a whole percentage. For example, 30000 ms of 120000 ms gives 25, and
                // the same value goes to both progress views.
                int progress = (int) ((newPosition * 100L) / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ex) {
        }
    }

    // TUA VIDEO LUI 10 GIAY
    private void seekRewind() {
        // Mirrors seekForward, clamping at zero instead of at the duration.
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long newPosition = PlaybackController.getCurrentPosition() - 10000L;
                // Example: at 4000 ms, rewinding 10000 ms would give -6000, so it starts again at
                // 0.
                if (newPosition < 0) {
                    newPosition = 0;
                }
                PlaybackController.seekTo(newPosition);
                // cap nhat seek bar seconds of the video
                long duration = PlaybackController.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int progress = (int) ((newPosition * 100L) / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Every item except download, including the Up arrow, saves progress and leaves the screen
     * through exitWithAd.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.downloadAnime) {
            // LUU LAI TIEN DO CUA NGUOI XEM
            saveProgress();
            exitWithAd();
            finish();
        } else {
            downloadVideo();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        downloadMenuItem = menu.findItem(R.id.downloadAnime);
        // The download item stays hidden until VideoLoadTask.onPostExecute makes it visible, so it
        // cannot be used before a URL has been set up.
        downloadMenuItem.setVisible(false);
        return true;
    }

    /**
     * Progress is saved before exitWithAd, because exitWithAd finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // When the player's static check returns true, the back press is consumed here and nothing
        // is saved.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // LUU LAI TIEN DO CUA NGUOI XEM
        saveProgress();
        // THOAT VA HIEN QUANG CAO
        exitWithAd();
        super.onBackPressed();
    }

    /**
     * Writes the resume record for the episode at currentChapterIndex in the group at
     * playingPlaylist, together with the player's current position. Does nothing when there is no
     * such episode, for example while the list is still empty, and swallows all errors.
     */
    private void saveProgress() {
        try {
            // Position and playlist are set on the Episode object itself, so the history store
            // gets the group index and the index within the group.
            ArrayList<Episode> playingChapters = chapterGroups.get(playingPlaylist).getChapterArrayList();
            if (currentChapterIndex < playingChapters.size()) {
                Episode chap = playingChapters.get(currentChapterIndex);
                // HIEN DANH SACH PHAT VA TAP SUA HIEN TAI
                chap.setPosition(currentChapterIndex);
                chap.setPlaylist(playingPlaylist);
                // NEU LICH SU MOVIE NULL => THEM MOI LICH SU TAP PHIM
                if (historyStore.getEpisodeHistory(movie.getLink()) == null || historyStore.getEpisodeHistory(movie.getLink()).getLink() == null) {
                    // An existing record is updated instead of a second one being added. A record
                    // without a link counts as missing.
                    historyStore.addEpisodeHistory(movie.getLink(), chap, PlaybackController.getCurrentPosition());
                } else {
                    historyStore.updateEpisodeHistory(movie.getLink(), PlaybackController.getCurrentPosition(), chap);
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Views are told apart by reference. A click on any other view falls through and does nothing.
     */
    @Override
    public void onClick(View view) {

        if (view == moreView) {
            // HIEN THI THONG TIN PHIM
            infoLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityButton) {
            // HIEN THI DANH SACH CHAT LUONG VIDEO
            showQualityDialog();
        } else if (view == forwardButton) {
            seekForward();
        } else if (view == rewindButton) {
            seekRewind();
        } else if (view == nextChapterButton) {
            // XEM TIEP TAP KE
            playNextChapter();
        } else if (view == downloadButton) {
            // TAI VIDEO XUONG THIET BI
            downloadVideo();
        } else if (view == closeButton) {
            // DONG THONG TIN PHIM
            infoLayout.setVisibility(View.GONE);
        } else if (view == bugReportButton) {
            reportBrokenLink();
        }
    }

    /**
     * Sends a plain-text report through the chooser of installed mail apps. With no mail app,
     * ActivityNotFoundException shows a toast instead.
     */
    private void reportBrokenLink() {
        try {
            String currentPlaylistName = "SV1";
            String subject = "Báo cáo tập phim bị hỏng: ";
            // The episode index here is the zero-based index within the current group and is
            // followed by the group index, so the tenth episode of the first group is reported as
            // 9 | 0. The server label is fixed.
            String content = subject + "\n" + "Tập " + currentChapterIndex + " | " + currentPlaylist + " trong phim " + movie.getName() + " tại " + currentPlaylistName;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, content);
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves one step within the current group only. At the last item of the group it shows a toast
     * and does not go on to the next group.
     */
    private void playNextChapter() {
        if (currentChapters != null && currentChapters.size() > 0) {
            restorePlayingGroup();
            if (currentChapterIndex < currentChapters.size() - 1) {
                currentChapterIndex++;
                playEpisode(currentChapters.get(currentChapterIndex), currentChapterIndex);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoPlayPending = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops at index 0 of the current group and does not go back into the previous group.
     */
    private void playPreviousChapter() {
        if (currentChapters != null && currentChapters.size() > 0) {
            restorePlayingGroup();
            if (currentChapterIndex > 0) {
                currentChapterIndex--;
                playEpisode(currentChapters.get(currentChapterIndex), currentChapterIndex);
            } else {
                chapterSkipPending = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The single-argument callback is not used; episode clicks arrive through the two-argument
     * version below.
     */
    @Override
    public void onItemSelected(Episode chapter) {
    }

    /**
     * position is the index within currentChapters, the list the adapter was built on.
     */
    @Override
    public void onItemSelected(Episode chapter, int position) {
        playEpisode(chapter, position);
    }

    /**
     * Paging and refresh are not used on this screen.
     */
    @Override
    public void stop() {
    }

    @Override
    public void refresh() {
    }

    // DANG KY BROADCAST TAI VIDEO
    private void registerDownloadReceivers() {
        // Registration failures are swallowed, and downloadManager then stays null.
        try {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            // This second receiver listens for notification clicks, not for the start of a
            // download.
            registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        } catch (Exception ex) {

        }
    }

    /**
     * A download is possible only once the player has a non-empty current URL, which means after
     * VideoLoadTask has set the player up.
     */
    private void downloadVideo() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        // Request code 1 is the one handled in onRequestPermissionsResult, which
                        // calls startDownload when the permission is granted. Below API 23 the
                        // permission comes from the manifest, so the download starts at once.
                        ActivityCompat.requestPermissions(this, permissions, 1);
                    } else {
                        startDownload();
                    }
                } else {
                    startDownload();
                }
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Must only run after downloadVideo has checked that the player has a current URL; no check is
     * repeated here.
     */
    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // Example: movie "A/B" with episodeName built from "3" gives the name "A/B_" followed
            // by episodeName. Slashes are turned into "-" only in the system download path, so the
            // "A/B" becomes "A-B" there.
            String name = movieName + "_" + episodeName;
            // 0, which is also the default, uses the system DownloadManager. Any other value uses
            // VideoDownloadTask.
            int modeDownload = prefs.getInt("mode_download", 0);
            if (modeDownload == 0) {
                Uri srcUri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(srcUri);
                // Wi-Fi and mobile data are allowed, but roaming is not. The file is saved as .mp4
                // under a fixed subfolder of the public directory named by
                // AppUtils.downloadDirName.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + name)
                        .setDescription(movie.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + name.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // The new id is used both for the task and for its entry in AppUtils.items, so the
                // two can be matched later.
                downloadCounter = downloadCounter + 1;
                VideoDownloadTask downloadTask = new VideoDownloadTask(this, downloadCounter, name, videoPlayer.getCurrentUrl().toString());
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(downloadTask, downloadCounter));
            }
            // HIEN THI THONG BAO BAT DAU TAI
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            // NEU KHONG GHI DUOC BO NHO
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }

    }

    // Shows the group of the episode now playing in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (currentPlaylist != playingPlaylist) {
            currentPlaylist = playingPlaylist;
            currentChapters.clear();
            currentChapters.addAll(chapterGroups.get(playingPlaylist).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playingPlaylist);
            chapterAdapter.setCurrentGroup(playingPlaylist);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    // AUTO PLAY ACTION
    private void autoPlayNext() {
        // Runs only while the auto-play box is checked. Like playNextChapter, it stays inside the
        // current group.
        if (autoPlayCheckBox.isChecked() && currentChapters != null && currentChapters.size() > 0) {
            restorePlayingGroup();
            if (currentChapterIndex < currentChapters.size() - 1) {
                // The pending flag is set before playEpisode, because VideoLoadTask's
                // onPostExecute, which reads and clears it, can run only after this method
                // returns.
                autoPlayPending = true;
                currentChapterIndex++;
                playEpisode(currentChapters.get(currentChapterIndex), currentChapterIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by the playlist tabs with a group index. It reloads only for a valid index that
     * differs from the group already shown, so tapping the current tab does nothing.
     */
    @Override
    public void onPositionSelected(int position) {
        if (chapterGroups.size() > position && currentPlaylist != position) {
            PlaylistLoadTask playlistLoadTask = new PlaylistLoadTask(position, null);
            playlistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills target (VideoLoadTask's own map, copied into qualityUrls on the UI thread) from the
     * JSON "data" array. Each entry's "sources" whose "file" starts with "http" are added under
     * the key "S" + (entry number from 1) + "-" + label. Example: the second entry with label
     * "720p" gives "S2-720p". Nothing is fetched when the primary config URL is empty.
     */
    private boolean parseSources(String request, LinkedHashMap<String, String> target) {
        String configVideo = RemoteConfigKt.getConfigVideo();
        String urlAnimeDefault = RemoteConfigKt.getConfigGetLinkAnimeDefault();
        if (configVideo != null && !configVideo.isEmpty()) {
            // The request string is appended directly to the configured base URL.
            String response = HttpHelper.getInstance().getResponse(configVideo + request, null);
            // Only a null response falls back to the default base; a non-null error body is parsed
            // as JSON.
            if (response == null) {
                response = HttpHelper.getInstance().getResponse(urlAnimeDefault + request, null);
            }
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray servers = json.getJSONArray("data");
                    if (servers.length() > 0) {
                        for (int i = 0; i < servers.length(); i++) {
                            JSONObject server = servers.getJSONObject(i);
                            if (server.has("sources")) {
                                JSONArray sources = server.getJSONArray("sources");
                                if (sources.length() > 0) {
                                    for (int j = 0; j < sources.length(); j++) {
                                        JSONObject source = sources.getJSONObject(j);
                                        // Sources whose file does not start with "http" are
                                        // skipped, so relative or empty values never reach the
                                        // player.
                                        if (source.getString("file") != null && source.getString("file").startsWith("http")) {
                                            String videoLink = source.getString("file");
                                            // Drive and Docs links are passed through
                                            // AppUtils.resolveVideoSource before being stored.
                                            if (videoLink.contains("drive.google.com") || videoLink.contains("docs.google.com")) {
                                                videoLink = AppUtils.resolveVideoSource(videoLink);
                                            }
                                            String sourceSub = "S" + (i+1);
                                            // A repeated label within the same entry overwrites
                                            // the earlier URL, and LinkedHashMap keeps that key at
                                            // its first position, so the dialog order does not
                                            // change.
                                            target.put(sourceSub + "-" + source.getString("label"), videoLink);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    // KHI DOWNLOAD DUOC CHO PHEP
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, the storage request from downloadVideo, is handled. An empty result array,
        // which can happen if the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startDownload();
                    } else {
                        Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Ends the activity in both branches. An interstitial is loaded and shown first only when ads
     * are allowed, the install is old enough, and enough time has passed since the stored start
     * time.
     */
    private void exitWithAd() {
        long daysInstall = AppUtils.getInstallDays(this);
        long limitDaysInstall = RemoteConfigKt.getLimitTimeInstall();
        long limitTimeShowAd = RemoteConfigKt.getLimitTimeShowAd();

        // Times here are in minutes since the epoch. When "start_time_show_ad" is missing, the
        // default is the current minute, so the difference below is 0.
        long startTime = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / (1000 * 60));
        long currentTime = System.currentTimeMillis() / (1000 * 60);
        // Despite its name, daysUse is a count of minutes. For example, a stored start of 1000 and
        // a current 1090 give 90.
        long daysUse = currentTime - startTime;
        //  THIET BI DUOC CAI DU LAU, THOI GIAN SU DUNG
        boolean canShowAd = AppUtils.shouldShowAds(this);

        // All three conditions must hold. With a remote limit of 0 for both values, only
        // shouldShowAds decides.
        if (canShowAd && daysInstall >= limitDaysInstall && daysUse >= limitTimeShowAd) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    /**
     * The banner is loaded into adsBannerLayout only after the install-age limit is met. Errors
     * leave the layout empty.
     */
    private void showBannerAd() {
        try {
            long daysInstall = AppUtils.getInstallDays(this);
            long limitDaysInstall = RemoteConfigKt.getLimitTimeInstall();
            // Uses the same install-age check as exitWithAd, but without the minutes limit.
            if (daysInstall >= limitDaysInstall && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Asks whether to resume the saved episode. The message is built as HTML so the episode name
     * and the time can be colored.
     */
    private void showRecentEpisodeDialog(Episode recentEpisode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);
        // KHOI TAO GIAO DIEN
        TextView title = dialog.findViewById(R.id.tvTitle);
        TextView cancel = dialog.findViewById(R.id.tvCancel);
        TextView btOK = dialog.findViewById(R.id.tvOK);

        // getTimeCurrent() is cast to int before formatting, so values above Integer.MAX_VALUE
        // would wrap.
        String content = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + recentEpisode.getName() + "</font> " + getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" + AppUtils.formatDuration((int) recentEpisode.getTimeCurrent()) + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);

        // ACTION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The flagged overload exists only from API 24; older devices use the one-argument
            // form.
            title.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            title.setText(Html.fromHtml(content));
        }

        // Declining deletes the record and loads movieLink, the page given at launch, instead of
        // an entry from the grid.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // XOA TAP PHIM MOI NHAT DI
                historyStore.removeEpisodeHistory(movie.getLink());
                // BAT DAU XEM VIDEO TU TAP 1
                VideoLoadTask videoLoadTask = new VideoLoadTask();
                videoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                dialog.dismiss();
            }
        });

        // Accepting also deletes the record. A new one is written by saveProgress on exit, and
        // PlaylistLoadTask opens the saved group and then plays the saved index with the saved
        // time.
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // BO TAP PHIM MOI NHAT DI
                historyStore.removeEpisodeHistory(movie.getLink());
                // TIEN HANH TUA TOI TAP CU THEO LUC XEM
                PlaylistLoadTask playlistLoadTask = new PlaylistLoadTask(recentEpisode.getPlaylist(), recentEpisode);
                playlistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The toast is chosen from the player's static FULLSCREEN_ORIENTATION before toggling:
     * SCREEN_ORIENTATION_SENSOR shows the unlock message, any other value shows the lock message.
     * The same value is then passed to ScreenLockHelper.
     */
    private void toggleScreenLock() {
        try {
            if (videoPlayer != null) {
                // The value is read once for the toast and again for toggleLock, so both see the
                // same state only if nothing changes it in between.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Copies the player's own quality index back into selectedQuality so the dialog checks the
     * stream that is actually playing.
     */
    private void syncPlayerState() {
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            selectedQuality = videoPlayer.dataSource.index;
        }
    }

    /**
     * Receives the player's numbered events and routes each known code to one of this activity's
     * methods. Unknown codes are ignored.
     */
    class PlayerEventHandler implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int action, Object url, int screen, Object... objects) {
            switch (action) {
                case 6: autoPlayNext(); break;
                case 7: JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER); break;
                case 8: JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT); break;
                // Codes 13 and 14 set the pending flag before switching, so the new video gets the
                // extra player calls in VideoLoadTask.onPostExecute. When the end of the list
                // stops the switch, playNextChapter or playPreviousChapter clears it again.
                case 13: PlayAniBilActivity.this.autoPlayPending = true; playNextChapter(); break;
                case 14: PlayAniBilActivity.this.chapterSkipPending = true; playPreviousChapter(); break;
                case 15: seekRewind(); break;
                case 16: seekForward(); break;
                case 17: toggleScreenLock(); break;
                case 104: syncPlayerState(); break;
                default: break;
            }
        }
    }

    /**
     * Loads and groups the episode list. Its background step writes the shared lists that the
     * adapters are later built on, so the grid and the tabs are created only in onPostExecute,
     * after that step has finished.
     */
    class ChapterListLoadTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The player is hidden until a video has been set up, so it cannot be tapped while there
         * is nothing to play.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        /**
         * Returns false only when there is no network. Parse or HTTP errors are logged and still
         * return true, which leaves whatever was collected so far.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            // KHOI TAO DANH SACH CHAPTER
            allChapters.clear();
            // All shared lists are cleared first, so running this task again rebuilds everything
            // instead of adding to it.
            currentChapters.clear();
            chapterGroups.clear();
            watchedMap.clear();
            try {
                // NEU MOVIE KHONG NULL => LAY LICH SU DA XEM
                if (movie != null && movie.getLink() != null) {
                    // LAY THONG TIN LICH SU DA XEM
                    HashMap<String, String> historyMap = historyStore.getChapters(movie.getLink());
                    watchedMap.putAll(historyMap);
                }

                // The watched history is read from the local store before the network check, so it
                // is available even offline.
                if (AppUtils.isNetworkAvailable(PlayAniBilActivity.this)) {
                    // LAY DANH SACH TAP PHIM
                    String result = HttpHelper.getInstance().getResponse(strings[0], null);
                    // PHAN TICH TRANG WEB
                    Document doc = Jsoup.parse(result);
                    // Jsoup.parse never returns null, so this check always passes; a null result
                    // from the HTTP call throws and is caught below.
                    if (doc != null) {
                        // Only li items under the list with id list_episodes are read, and items
                        // without a link are skipped.
                        Elements episodeItems = doc.select("ul#list_episodes li");

                        for (Element element : episodeItems) {
                            Episode item = new Episode();
                            Element anchor = element.getElementsByTag("a").first();
                            if (anchor != null) {
                                String linkDetail = anchor.attr("href");

                                // A root-relative href has its leading slash dropped and is
                                // appended to the configured domain. Example: "/x/1" becomes the
                                // domain followed by "x/1".
                                if (linkDetail != null && linkDetail.startsWith("/")) {
                                    String domain = RemoteConfigKt.getConfigAnime16();
                                    linkDetail = domain + linkDetail.substring(1);
                                }
                                String title = anchor.text();

                                item.setLink(linkDetail);
                                item.setName(title);

                                allChapters.add(item);
                            }
                        }

                    }

                    // NHOM DANH SACH TAP MOI 100 LIEN KE
                    if (allChapters != null && allChapters.size() > 0) {
                        // CHIA THANH TUNG NHOM NHO MOI NHOM TOI DA 100 TAP
                        int groupCount = allChapters.size() / 100;
                        // Example: 250 episodes give groupCount 2 and remainder 50, so the groups cover
                        // 0-99, 100-199 and 200-249. Exactly 200 episodes give two full groups and no
                        // remainder group.
                        int remainder = allChapters.size() % 100;

                        // With fewer than 100 episodes, groupCount is 0 and a single group covers the
                        // whole list (else branch).
                        if (groupCount > 0) {
                            int index = 0;
                            for (int i = 1; i <= groupCount; i++) {
                                ChapterGroup chapterGroup = new ChapterGroup();

                                ArrayList<Episode> temp = new ArrayList<>();

                                // index is not reset between groups, so each inner loop carries on
                                // where the last one stopped and ends at i * 100.
                                for (; index < i * 100; ) {
                                    temp.add(allChapters.get(index));
                                    index++;
                                }

                                if (temp.size() > 0) {
                                    chapterGroup.setChapterArrayList(temp);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + temp.get(0).getName() + " - " + temp.get(temp.size() - 1).getName());
                                    chapterGroups.add(chapterGroup);
                                }
                            }
                            // XOC PHAN DU RA
                            if (remainder > 0) {
                                // The remainder group picks up from the index left after the full
                                // groups and runs to the end of the list.
                                ChapterGroup chapterGroup = new ChapterGroup();

                                ArrayList<Episode> temp = new ArrayList<>();

                                for (; index < allChapters.size(); ) {
                                    temp.add(allChapters.get(index));
                                    index++;
                                }
                                if (temp.size() > 0) {
                                    chapterGroup.setChapterArrayList(temp);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + temp.get(0).getName() + " - " + temp.get(temp.size() - 1).getName());
                                    chapterGroups.add(chapterGroup);
                                }
                            }
                        } else {
                            // Each group is named after the first and last episode names it holds,
                            // not after their numbers.
                            ChapterGroup chapterGroup = new ChapterGroup();
                            chapterGroup.setChapterArrayList(allChapters);
                            chapterGroup.setName(getResources().getString(R.string.episode) + " " + allChapters.get(0).getName() + " - " + allChapters.get(allChapters.size() - 1).getName());
                            chapterGroups.add(chapterGroup);
                        }

                        // The first group is always the one shown at start, matching
                        // currentPlaylist's initial value of 0.
                        if (chapterGroups.size() > 0) {
                            // MAC DINH HIEN DANG LOI TAP 1 - 100
                            ArrayList<Episode> temp = chapterGroups.get(0).getChapterArrayList();
                            // The shared list is filled in place so the adapter built later sees
                            // the same object.
                            currentChapters.addAll(temp);

                            // THEM LICH SU XEM CUA TAP PHIM DO LAM MOC DINH CO TAP 1 DANG O TRANG THAI DA DOC
                            //  LICH SU DAU TIEN LUU LAI TAP PHIM DA XEM
                            if (!historyStore.isChapterSaved(movie.getLink(), currentPlaylist + "-" + currentChapterIndex)) {
                                // Marks key "0-0" (or whatever the current playlist and index are)
                                // as watched in both the store and the in-memory map, so the first
                                // episode shows as watched even before it plays.
                                historyStore.addChapter(movie.getLink(), currentPlaylist + "-" + currentChapterIndex);
                                watchedMap.put(currentPlaylist + "-" + currentChapterIndex, currentPlaylist + "-" + currentChapterIndex);
                            }
                        }
                    }
                } else {
                    // Nothing has been parsed at this point, so the grid and the tabs come up
                    // empty.
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached after a caught exception as well, so the no-connection toast appears only
            // when the network was unavailable.
            return true;
        }

        /**
         * Runs on the UI thread once the lists are filled. It shows them and then either asks to
         * resume or loads the default video.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The failure toast does not stop the adapters from being set; they are simply built
            // on empty lists.
            if (!result) {
                Toast.makeText(PlayAniBilActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // The title shows the first episode's name by default, even though what plays first is
            // movieLink.
            if (currentChapters.size() > 0) {
                String title = getResources().getString(R.string.episode) + " " + currentChapters.get(0).getName();
                episodeName = getResources().getString(R.string.episode) + "-" + currentChapters.get(0).getName();
                // MAC DINH LA TAP PHIM 1
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

            // HIEN DANH SACH PHAT
            playlistAdapter = new PlaylistAdapter(PlayAniBilActivity.this, chapterGroups, PlayAniBilActivity.this);
            playlistView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();

            // HIEN DANH SACH TAP
            chapterAdapter = new ChapterAdapter(PlayAniBilActivity.this, currentChapters, PlayAniBilActivity.this, watchedMap);
            // The adapter gets watchedMap itself, so later puts into the map show up after the
            // next notify.
            chapterView.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();

            // NGUNG LOAD
            playlistLoading.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            // Resuming is offered only when a launch link exists; without one the episode-broken
            // toast is shown and nothing plays.
            if (movieLink != null && !movieLink.isEmpty()) {
                // NEU CO LICH SU XEM THI HOI XEM TIEP
                Episode chapter = historyStore.getEpisodeHistory(movie.getLink());
                // A record with a null link is treated as no record, the same check saveProgress
                // uses.
                if (chapter != null && chapter.getLink() != null) {
                    showRecentEpisodeDialog(chapter);
                } else {
                    VideoLoadTask videoLoadTask = new VideoLoadTask();
                    videoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }

            } else {
                Toast.makeText(PlayAniBilActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Turns a link into a playable source map and starts the player. While it runs, the player is
     * hidden and the download and seek buttons are disabled so they cannot act on the previous
     * URL.
     */
    class VideoLoadTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread.
        private LinkedHashMap<String, String> parsedUrls = new LinkedHashMap<>();
        private int parsedQuality = 0;

        /**
         * Seek and download stay disabled until onPostExecute turns them on again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeVideoTask = this;
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            // ZOOM VA SEEKBAR
            forwardButton.setEnabled(false);
            rewindButton.setEnabled(false);
        }

        /**
         * Returns false only when offline. Other errors are logged and return true, and an empty
         * map is then filled with the fallback entry below.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Going back while offline leaves qualityUrls empty, and onPostExecute still sets
                // up the player with it.
                if (!AppUtils.isNetworkAvailable(PlayAniBilActivity.this)) {
                    return false;
                }
                // LAY LINK STREAM
                parseSources(params[0], parsedUrls);
                // Resets the index before the search, so with no 720 label the first source is
                // chosen.
                parsedQuality = 0;
                // NEU KHONG LAY DUOC LINK THI SU DUNG LINK KHAC
                if (parsedUrls.size() > 0) {
                    // Chooses the first key containing "720". Example: keys "S1-360p", "S1-720p"
                    // and "S2-720p" give index 1.
                    int selectedIndex = 0;
                    for (String key : parsedUrls.keySet()) {
                        if (key.contains("720")) {
                            parsedQuality = selectedIndex; break;
                        }
                        ++selectedIndex;
                    }
                } else {
                    // When no source was found, a single "Error" entry with the configured error
                    // link is played, so the player always gets a non-empty map.
                    parsedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // onPostExecute runs even after a failure, so the buttons are always enabled again.
            return true;
        }

        /**
         * Runs on the UI thread, where the player views may be changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeVideoTask != this) {
                return;
            }
            qualityUrls.clear();
            qualityUrls.putAll(parsedUrls);
            selectedQuality = parsedQuality;

            if (!result) {
                Toast.makeText(PlayAniBilActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(true);
            }
            downloadButton.setEnabled(true);
            // ZOOM VA SEEKBAR
            forwardButton.setEnabled(true);
            rewindButton.setEnabled(true);

            // The action bar title, already set to the episode name by the other tasks, is
            // preferred; titleView is used only when the bar or its title is missing.
            String title = titleView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }
            // PLAY VIDEO
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();
            // The resume time is used once. It is reset to -1 right away so that the next episode
            // does not inherit it.
            if (resumePosition != -1) {
                videoPlayer.seekToInAdvance = resumePosition;
                resumePosition = -1;
            }
            // The player receives the whole label-to-URL map plus the chosen index, which is why
            // selectedQuality must match the map's order.
            videoPlayer.setUp(qualityUrls, title, 0, selectedQuality);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // HIEN ANH DAI DIEN CUA PHIM
            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }
            // CHUYEN TAP TU TRINH PHAT
            if (autoPlayPending || chapterSkipPending) {
                // Both flags are cleared here, so each auto-play or skip triggers the two extra
                // calls only once.
                autoPlayPending = false;
                chapterSkipPending = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }

            // The loading overlay is hidden last, after the player has been set up.
            loadingPlayerLayout.setVisibility(View.GONE);


        }
    }

    /**
     * Records that an episode was opened and moves the grid's highlight to it. It runs alongside
     * VideoLoadTask and changes only the history state and the adapter's state.
     */
    class EpisodeLoadTask extends AsyncTask<Void, Void, Void> {
        // BIEN KHOI TAO CHUC NANG
        private Episode episode;
        private int activePosition;
        // The new watched key, put into watchedMap on the UI thread; null if it was already saved.
        private String watchedKey;

        public EpisodeLoadTask(Episode episode, int activePosition) {
            this.episode = episode;
            this.activePosition = activePosition;
        }

        /**
         * The watched key uses currentPlaylist as it is when this task runs, so switching tabs in
         * the meantime would save the episode under the new group.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // NEU MOVIE = NULL >>>  KHONG GHI DU LIEU
            if (movie != null && movie.getLink() != null) {
                // NEU TAP CHUA DUOC LUU
                if (!historyStore.isChapterSaved(movie.getLink(), currentPlaylist + "-" + activePosition)) {
                    // Only the first viewing writes to the store, and the key is also put into the
                    // map the adapter reads, on the UI thread.
                    historyStore.addChapter(movie.getLink(), currentPlaylist + "-" + activePosition);
                    watchedKey = currentPlaylist + "-" + activePosition;
                }
            }
            return null;
        }

        /**
         * The watched mark, the highlight, the title and the grid refresh all happen on the UI
         * thread, where the adapter reads the same state.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (watchedKey != null) {
                // DANH DAU TAP DA XEM
                watchedMap.put(watchedKey, watchedKey);
                // CAP NHAP THONG TIN
                chapterAdapter.setWatchedMap(watchedMap);
            }
            // THIET LAP THONG TIN SO TAP
            chapterAdapter.setCurrentIndex(activePosition);
            // Index and group are set on every run, watched or not, so the highlight follows the
            // chosen episode.
            chapterAdapter.setActiveGroup(currentPlaylist);
            // CAP NHAP THONG TIN TAP
            String title = getResources().getString(R.string.episode) + " " + episode.getName();
            // The action bar title becomes the episode name, and VideoLoadTask later reuses it as
            // the player title.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Switches the grid to another group of episodes. When given a saved episode it then plays
     * that episode at its saved time, which is how resuming works.
     */
    class PlaylistLoadTask extends AsyncTask<Void, Void, Void> {
        private int playlistIndex;
        private Episode selectedEpisode;

        /**
         * watchedEpisode is null for a plain tab change and the saved history record when
         * resuming.
         */
        public PlaylistLoadTask(int playlistIndex, Episode watchedEpisode) {
            this.playlistIndex = playlistIndex;
            this.selectedEpisode = watchedEpisode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // THIET LAP THUOC TINH CHO LOAD BAR
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * Sets currentPlaylist and refills currentChapters in place with the chosen group.
         * playlistIndex must be a valid index; onPositionSelected checks this, and onPostExecute
         * falls back to movieLink when a stored value is out of range.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        /**
         * Refreshes both adapters, then, if resuming, restores the saved index and time before
         * playing.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (playlistIndex >= chapterGroups.size()) {
                loadingBar.setVisibility(View.GONE);
                if (selectedEpisode != null) {
                    VideoLoadTask videoLoadTask = new VideoLoadTask();
                    videoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
                return;
            }
            // THIET LAP DUONG DAN HIEN TAI
            currentPlaylist = playlistIndex;
            // XOA DANH SACH TAP CU
            currentChapters.clear();
            // LUU VI TRI DANH SACH PHAT DA CHON
            playlistAdapter.setSelectedIndex(playlistIndex);
            // DAT DANH SACH VAO LUU
            ArrayList<Episode> temp = chapterGroups.get(playlistIndex).getChapterArrayList();
            // addAll into the list the adapter already holds, so the notify below shows
            // the new group.
            currentChapters.addAll(temp);
            // CAP NHAP THONG TIN HIEN THI
            chapterAdapter.setCurrentGroup(currentPlaylist);
            // NGUNG LOAD
            loadingBar.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
            // DAT VI TRI NHAY DEN LICH SU
            if (selectedEpisode != null) {
                // A saved index that no longer fits the group, for example because the site now
                // lists fewer episodes, falls back to loading movieLink from the start, with
                // currentChapterIndex and playingPlaylist left unchanged.
                if (currentChapters.size() > selectedEpisode.getPosition()) {
                    // LAY VI TRI BAN DAU
                    currentChapterIndex = selectedEpisode.getPosition();
                    // LUU LAI THOI GIAN
                    resumePosition = selectedEpisode.getTimeCurrent();
                    // TIEN HANH XEM TAP
                    playEpisode(currentChapters.get(currentChapterIndex), currentChapterIndex);
                } else {
                    // BAT DAU XEM VIDEO TU TAP 1
                    VideoLoadTask videoLoadTask = new VideoLoadTask();
                    // In this fallback resumePosition is left unchanged, so no saved time is
                    // applied.
                    videoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
            }
        }
    }
}
