/*
 * Plays a title's episodes in an embedded video player. The episode list is scraped from the page
 * named in the launching intent, and each episode's stream links come from that episode's own
 * page. onCreate binds views, then initState starts DataLoadTask, which splits the first server's
 * episodes into groups of 100, builds the adapters, and either offers to resume from saved history
 * or loads the page link with GetLinkTask. Choosing an episode goes through playVideo, which
 * records it as watched through WatchedChapterTask and fetches its qualities through GetLinkTask.
 * Changing server or group reruns ServerTask or PlayListTask over the same shared list fields,
 * which the UI thread and the background tasks both read and write.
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

import unnamed.PlaybackController;
import unnamed.PlayerEventListener2;
import unnamed.ScreenLockHelper;
import unnamed.ChapterAdapter;
import unnamed.PlaylistAdapter;
import unnamed.AnimeDatabase;
import unnamed.VideoDownloadTask;
import unnamed.DownloadTaskEntry;
import unnamed.VideoItemListener;
import unnamed.SliderControl;
import unnamed.MediaItem;
import unnamed.Episode;
import unnamed.ChapterGroup;
import unnamed.RemoteConfigKt;
import unnamed.HttpHelper;
import unnamed.AppUtils;

/**
 * Acts as its own click listener, as the VideoItemListener that receives episode taps (sent on to
 * playVideo) and as the SliderControl that receives group taps (sent on to onPositionSelected); the
 * one-argument onItemSelected, refresh and stop have empty bodies here.
 */
public class PlayTopMovieActivity extends AppCompatActivity
        implements View.OnClickListener, VideoItemListener, SliderControl {

    /**
     * Opened in initState; display_mode, mode_download and start_time_show_ad are read from it.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Taken from the intent extra "video" in bindViews and may be null; its link is the key for
     * both the watch-history record and the watched-chapter records in AnimeDatabase.
     */
    private MediaItem currentMovie;
    private Tracker mTracker;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ChapterAdapter chapterAdapter;
    private PlaylistAdapter playlistAdapter;
    /**
     * Episodes of the selected group of at most 100, shown in the chapter grid;
     * currentChapterIndex and every position passed to playVideo index into this list, not into
     * allEpisodes.
     */
    private ArrayList<Episode> currentEpisodes;
    /**
     * Every episode of the selected server before grouping; DataLoadTask fills it from server "0"
     * and ServerTask from selectedServerIndex.
     */
    private ArrayList<Episode> allEpisodes;
    /**
     * allEpisodes cut into chunks of at most 100 for the horizontal playlist row;
     * currentPlaylistIndex indexes it.
     */
    private ArrayList<ChapterGroup> episodeGroups;
    /**
     * Server names in page order, so entry i matches the key "" + i in chapterArray and the choice
     * index in the server dialog.
     */
    private ArrayList<String> serverList;

    private RecyclerView.LayoutManager layoutPlaylistManager;
    private RecyclerView playlistRecycler;
    /**
     * pageLink comes from the intent extra "link" and is fetched both by DataLoadTask for the
     * episode list and by GetLinkTask for a first stream; baseUrl, from remote config, is prefixed
     * to every scraped episode href.
     */
    private String pageLink, baseUrl;
    private ScrollView scrollView;
    private LinearLayout lnNextChap, lnQuality, lnBug,
            lnDownload, lnAdsBanner, lnForward, lnRewind, lnServer, lnLoadingPlayer, lnInfoMovie,
            lnMainPlaylist, lnMainEpisode, lnMainInfo;
    private TextView tvViewCount, tvTitleVideo, tvMore, titleMovie, contentMovie, tvServer;
    private TextView tvTitlePlaylist, tvTitleEpisode;
    private MyJZVideoPlayerStandard videoPlayer;
    private DownloadManager downloadManager = null;
    private MenuItem downloadMenuItem;
    /**
     * display_mode equal to 1 selects the night colours and dialog style. selectedQualityIndex
     * indexes the keys of qualityLinks in insertion order. selectedServerIndex indexes serverList
     * and the chapterArray keys.
     */
    private int display_mode, selectedQualityIndex, currentPlaylistIndex = 0, selectedServerIndex;
    // Group of the playing episode; currentChapterIndex indexes it. currentPlaylistIndex is the
    // group shown.
    private int playingPlaylistIndex = 0;
    // The GetLinkTask started last; results of earlier ones are dropped.
    private GetLinkTask activeLinkTask;
    private ProgressBar pbLoading, pbLoadingPlaylist;
    /**
     * Maps a "server - label" string to a stream URL; the LinkedHashMap keeps insertion order, so
     * the position shown in the quality dialog is the same index given to the player's setUp and
     * changeUrl calls.
     */
    private LinkedHashMap<String, String> qualityLinks;
    private ImageView close;
    /**
     * Static, so it keeps counting across instances of this activity; doDownload increments it
     * before each in-app download, giving every VideoDownloadTask and DownloadTaskEntry a new id.
     */
    public static int idNotificationId = 6000;
    /**
     * Joined in doDownload as movieName + "_" + episodeTag to name the downloaded file; playVideo
     * and DataLoadTask refresh episodeTag.
     */
    private String episodeTag = "", movieName = "";
    private CheckBox cbAutoPlay;
    private RelativeLayout videoInfoLayout;

    private AnimeDatabase animeDatabase;
    /**
     * Watched-chapter keys of the form "group-index", each mapped to itself; loaded from the
     * database in DataLoadTask and handed to ChapterAdapter, for example "1-4" for the fifth
     * episode of the second group.
     */
    private HashMap<String, String> listChapterSave;
    /**
     * Position inside the group of the playing episode (playingPlaylistIndex), so the same number
     * means different episodes in different groups.
     */
    private int currentChapterIndex;
    /**
     * Set just before an automatic next or previous episode starts; GetLinkTask.onPostExecute
     * checks them to start the new video at once and then clears both.
     */
    private boolean isAutoPlayNext = false;
    private boolean isAutoPlayPrev = false;

    /**
     * Server index as a string ("0", "1", ...) mapped to that server's full episode list; filled
     * once per DataLoadTask and read again by ServerTask on a server change.
     */
    private HashMap<String, ArrayList<Episode>> chapterArray;
    private StartAppAd startAppAd = new StartAppAd(this);

    /* Sensor */
    private SensorManager sensorManager;
    /**
     * Registered as the accelerometer listener in onResume and unregistered in onPause.
     */
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    /**
     * -1 means no pending resume; PlayListTask stores a saved playback time here and the next
     * GetLinkTask hands it to the player once, then resets it.
     */
    private long timeResumeVideo = -1;

    /**
     * The call order matters: bindViews reads the intent and finds the views that initState writes
     * to, initState loads display_mode before applyNightTheme reads it, and initState also starts
     * DataLoadTask, whose onPreExecute touches views that must already be bound.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_play_movie);
        mTracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        bindViews();
        initState();
        bindListeners();
        applyNightTheme(display_mode);
        showBannerAd();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);

    }

    /**
     * Only the value 1 changes any colours; any other value leaves the layout defaults, and
     * nothing here switches them back.
     */
    private void applyNightTheme(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            lnInfoMovie.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            lnMainInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnMainPlaylist.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnMainEpisode.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            tvTitleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
            tvViewCount.setTextColor(getResources().getColor(R.color.colorSubText));
            tvTitlePlaylist.setTextColor(getResources().getColor(R.color.colorWhite));
            tvTitleEpisode.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Each screen view is reported to the analytics tracker; the sensor registration here pairs
     * with the unregistration in onPause, and any exception is swallowed so the activity still
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("PlayTopMovieActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        try {
            Sensor userAcc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, userAcc, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    /**
     * Besides finding views, this reads the "video" and "link" intent extras, so it must run
     * before initState uses currentMovie and pageLink.
     */
    public void bindViews() {
        currentMovie = (MediaItem) getIntent().getSerializableExtra("video");
        pageLink = getIntent().getStringExtra("link");

        pbLoading = findViewById(R.id.pbLoading);
        tvTitleVideo = findViewById(R.id.tvTitleVideo);
        tvViewCount = findViewById(R.id.tvViewCount);
        tvMore = findViewById(R.id.tvMore);
        recyclerView = findViewById(R.id.rvChapter);

        lnNextChap = findViewById(R.id.lnNextChap);
        cbAutoPlay = findViewById(R.id.cbAutoPlay);

        lnBug = findViewById(R.id.lnBug);
        lnQuality = findViewById(R.id.lnQuality);
        scrollView = findViewById(R.id.svInfo);
        lnDownload = findViewById(R.id.lnDownload);
        lnAdsBanner = findViewById(R.id.lnAdsBanner);
        lnForward = findViewById(R.id.lnForward);
        lnRewind = findViewById(R.id.lnRewind);
        lnServer = findViewById(R.id.lnServer);
        tvServer = findViewById(R.id.tvServer);
        tvTitlePlaylist = findViewById(R.id.tvTitlePlaylist);
        tvTitleEpisode = findViewById(R.id.tvTitleEpisode);
        tvTitlePlaylist = findViewById(R.id.tvTitlePlaylist);

        // Six episode buttons per row; nested scrolling is turned off so the grid moves with the
        // surrounding layout instead of scrolling by itself.
        layoutManager = new GridLayoutManager(this, 6);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);

        lnInfoMovie = findViewById(R.id.lnInfoMovie);
        close = findViewById(R.id.ivClose);
        titleMovie = findViewById(R.id.titleMovie);
        contentMovie = findViewById(R.id.contentMovie);

        lnLoadingPlayer = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);

        pbLoadingPlaylist = findViewById(R.id.pbLoadingPlaylist);
        playlistRecycler = findViewById(R.id.rvPlaylist);
        layoutPlaylistManager = new LinearLayoutManager(PlayTopMovieActivity.this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(layoutPlaylistManager);
        tvTitlePlaylist = findViewById(R.id.tvTitlePlaylist);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        lnMainInfo = findViewById(R.id.lnMainInfo);
        lnMainPlaylist = findViewById(R.id.lnMainPlaylist);
        lnMainEpisode = findViewById(R.id.lnMainEpisode);


        // PlayerActionHandler is installed through a static setter, so player events are sent on
        // to this activity's methods; the image display type is set to 1 here, and GetLinkTask
        // sets it again after each setUp.
        videoPlayer.topContainer.setVisibility(View.GONE);
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        // Created here and used only by onResume and onPause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();

    }

    /**
     * Undoes the sensor registration from onResume before the JZVideoPlayer calls; as in onResume,
     * exceptions are swallowed so the lifecycle carries on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        /* Sensor */
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(PlayTopMovieActivity.this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in initState through registerDownloadBroadcastReceivers,
        // so they are unregistered here.
        if (downloadMngReceiver != null)
            unregisterReceiver(downloadMngReceiver);

        if (downloadMngActivityStartReceiver != null)
            unregisterReceiver(downloadMngActivityStartReceiver);

        // Passes the URL now playing to JZVideoPlayer.clearSavedProgress, the same call playVideo
        // makes before it switches episodes.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayTopMovieActivity.this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();

    }

    /**
     * Called from onCreate after bindViews; every collection must exist before DataLoadTask
     * starts, because its doInBackground begins by clearing them.
     */
    public void initState() {
        // This file is the same one read later for mode_download and the ad timing value.
        sp = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        editor = sp.edit();
        display_mode = sp.getInt("display_mode", 0);

        /* Broadcast Receiver */
        registerDownloadBroadcastReceivers();

        qualityLinks = new LinkedHashMap<>();
        chapterArray = new HashMap<>();
        animeDatabase = new AnimeDatabase(this);
        listChapterSave = new HashMap<>();
        currentEpisodes = new ArrayList<>();
        episodeGroups = new ArrayList<>();
        serverList = new ArrayList<>();

        // Every scraped episode href is relative to this prefix.
        baseUrl = RemoteConfigKt.getTopChartMovie(this);
        allEpisodes = new ArrayList<>();

        // The intent's title and description are shown at once, so the screen has text before the
        // network load ends; with no "video" extra these stay empty.
        if (currentMovie != null) {
            tvTitleVideo.setText(currentMovie.getName());
            tvViewCount.setText(currentMovie.getDescription());
            contentMovie.setText(currentMovie.getDescription());
            titleMovie.setText(currentMovie.getName());
            movieName = currentMovie.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(currentMovie.getName());
            }
        }
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // wait behind other AsyncTasks.
        new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);

    }

    public void bindListeners() {
        tvMore.setOnClickListener(this);
        lnNextChap.setOnClickListener(this);
        lnQuality.setOnClickListener(this);
        lnDownload.setOnClickListener(this);
        close.setOnClickListener(this);
        lnRewind.setOnClickListener(this);
        lnForward.setOnClickListener(this);
        lnServer.setOnClickListener(this);
        lnBug.setOnClickListener(this);
    }

    /**
     * Shared path for every episode change: taps, next and previous, auto-play and history resume.
     */
    private void playVideo(Episode episode, int position) {
        episodeTag = getResources().getString(R.string.episode) + "-" + episode.getName();
        // JZVideoPlayer.releaseAllVideos is called and the current URL is passed to
        // JZVideoPlayer.clearSavedProgress(context, url) before the new episode's links are
        // fetched; onDestroy makes the same call with the URL.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayTopMovieActivity.this, videoPlayer.getCurrentUrl().toString());
        }
        // The index, the quality choice and the map are reset before GetLinkTask starts, so the
        // quality dialog lists nothing of the previous episode until the task replaces them.
        currentChapterIndex = position;
        playingPlaylistIndex = currentPlaylistIndex;
        selectedQualityIndex = 0;
        qualityLinks.clear();
        // The watched-mark task and the link fetch run in parallel on the pool, so neither waits
        // for the other to finish.
        new WatchedChapterTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Lists the quality labels and switches the stream when a different one is chosen; with an
     * empty map it only shows a toast.
     */
    private void showDialogChangeQuality() {
        CharSequence[] qualityLabels = new CharSequence[qualityLinks.size()];
        int count = 0;
        // The keys are copied in iteration order, so choice i in the dialog is the same index the
        // player receives through changeUrl.
        for (String text : qualityLinks.keySet()) {
            qualityLabels[count] = text;
            count++;
        }
        // The two branches differ only in the night dialog style used when display_mode is 1.
        if (count > 0) {
            if (display_mode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityLabels, selectedQualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Choosing the entry already selected only dismisses the
                                    // dialog; a failure in the player call is swallowed and the
                                    // dialog still closes.
                                    if (selectedQualityIndex != which) {
                                        selectedQualityIndex = which;
                                        videoPlayer.changeUrl(selectedQualityIndex);
                                    }
                                } catch (Exception ex) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityLabels, selectedQualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (selectedQualityIndex != which) {
                                        selectedQualityIndex = which;
                                        videoPlayer.changeUrl(selectedQualityIndex);
                                    }
                                } catch (Exception ex) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }

        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every item other than download, including the action bar's up arrow, saves history and
     * leaves the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.downloadAnime) {
            startDownload();

        } else {
            saveWatchHistory();
            exitWithAd();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        downloadMenuItem = menu.findItem(R.id.downloadAnime);
        // Hidden until GetLinkTask.onPostExecute makes it visible, so download is offered only
        // once a stream URL exists.
        downloadMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true the back press is consumed there, and no
        // history is saved and the screen does not close.
        if (JZVideoPlayer.backPress()) return;
        saveWatchHistory();
        exitWithAd();
        super.onBackPressed();
    }

    /**
     * Saves the current episode, its group and the player position so that DataLoadTask can later
     * offer to resume.
     */
    private void saveWatchHistory() {
        try {
            // The groups can shrink after a server change, so the indexes are checked first; a
            // null currentMovie or a database error is swallowed by the catch.
            if (playingPlaylistIndex < episodeGroups.size() && currentChapterIndex < episodeGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode episode = episodeGroups.get(playingPlaylistIndex).getChapterArrayList().get(currentChapterIndex);
                episode.setPosition(currentChapterIndex);
                episode.setPlaylist(playingPlaylistIndex);

                // A new record is written when none exists or the stored one has no link;
                // otherwise the existing record for this movie link is updated.
                if (animeDatabase.getEpisodeHistory(currentMovie.getLink()) == null
                        || animeDatabase.getEpisodeHistory(currentMovie.getLink()).getLink() == null) {
                    animeDatabase.addEpisodeHistory(currentMovie.getLink(), episode, PlaybackController.getCurrentPosition());
                } else {
                    animeDatabase.updateEpisodeHistory(currentMovie.getLink(), PlaybackController.getCurrentPosition(), episode);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Buttons are matched by object identity against the fields set in bindListeners; views not
     * listed here do nothing.
     */
    @Override
    public void onClick(View v) {

        if (v == tvMore) {
            lnInfoMovie.setVisibility(View.VISIBLE);
        } else if (v == lnQuality) {
            showDialogChangeQuality();
        } else if (v == lnForward) {
            fastForward();
        } else if (v == lnRewind) {
            rewind();
        } else if (v == lnNextChap) {
            playNextVideo();
        } else if (v == lnDownload) {
            startDownload();
        } else if (v == lnServer) {
            // chapterArray fills only inside DataLoadTask, so before that finishes, or when the
            // page listed no servers, the dialog is replaced by a toast.
            if (chapterArray.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (v == close) {
            lnInfoMovie.setVisibility(View.GONE);
        } else if (v == lnBug) {
            sendBrokenChapAndVideo();
        }
    }

    private void sendBrokenChapAndVideo() {
        try {
            // Indices in the report are zero-based: the third episode of the second group is
            // reported as "Tập 2 | 1".
            String report = "" +
                    "Báo cáo tập phim bị hỏng: " +
                    "\nTập " + currentChapterIndex + " | " + currentPlaylistIndex +
                    " trong phim " + currentMovie.getName() +
                    " tại " + "SV" + selectedServerIndex;

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    "support@reports.example"
            });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, report);
            // The chooser lets the user pick a mail app; if the device has no handler,
            // ActivityNotFoundException turns into a toast.
            if (emailIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }


    }

    private void playNextVideo() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingGroup();
            // Bounds are checked inside the current group only: at index 99 of a 100-episode group
            // this shows the last-episode toast instead of moving to the next group.
            if (currentChapterIndex < currentEpisodes.size() - 1) {
                int position = currentChapterIndex + 1;
                Episode episode = currentEpisodes.get(position);
                playVideo(episode, position);

            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                isAutoPlayNext = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void playPrevVideo() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingGroup();
            // At index 0 of any group this shows the first-episode toast instead of stepping back
            // into the previous group.
            if (currentChapterIndex > 0) {
                int position = currentChapterIndex - 1;
                Episode episode = currentEpisodes.get(position);
                playVideo(episode, position);

            } else {
                isAutoPlayPrev = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (currentPlaylistIndex != playingPlaylistIndex && playingPlaylistIndex < episodeGroups.size()) {
            currentPlaylistIndex = playingPlaylistIndex;
            currentEpisodes.clear();
            currentEpisodes.addAll(episodeGroups.get(currentPlaylistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(currentPlaylistIndex);
            chapterAdapter.setCurrentGroup(currentPlaylistIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /* Dialog choice server */
    private void showServerDialog() {
        // Choice i maps to serverList entry i, which is also the chapterArray key "i" that
        // ServerTask reads.
        CharSequence[] serverNames = new CharSequence[serverList.size()];
        for (int i = 0; i < serverList.size(); i++) {
            serverNames[i] = serverList.get(i);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_server)
                .setSingleChoiceItems(serverNames, selectedServerIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On a new choice every list and the quality map are emptied and both
                        // adapters redrawn empty before ServerTask refills them, because
                        // ServerTask only appends.
                        if (selectedServerIndex != which) {
                            selectedServerIndex = which;
                            currentPlaylistIndex = 0;
                            try {
                                if (serverList.size() > selectedServerIndex) {
                                    tvServer.setText(serverList.get(selectedServerIndex));
                                    chapterAdapter.setCurrentGroup(currentPlaylistIndex);
                                    playlistAdapter.setSelectedIndex(currentPlaylistIndex);
                                    allEpisodes.clear();
                                    episodeGroups.clear();
                                    currentEpisodes.clear();
                                    qualityLinks.clear();
                                    chapterAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /* Xử lý đổi tập */
    @Override
    public void onItemSelected(Episode episode, int position) {
        // position comes from ChapterAdapter and indexes currentEpisodes.
        playVideo(episode, position);
    }

    /* <-----------------------------Xữ lí tải ngoài----------------------------> */

    private void registerDownloadBroadcastReceivers() {
        // These system broadcasts fire for any download or notification click; only the
        // completion receiver checks which download it was, and both only show a toast.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadMngReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadMngActivityStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /* Bắt đầu tải ngoài */
    private void startDownload() {
        // Leaves early when the player has no URL yet. From Android M on, the storage permission
        // is requested with code 1 if missing, and onRequestPermissionsResult finishes the job
        // when it is granted.
        try {
            if (videoPlayer == null || videoPlayer.getCurrentUrl() == null || videoPlayer.getCurrentUrl().toString().isEmpty()) {
                Toast.makeText(PlayTopMovieActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.hasPermissions(this, PERMISSIONS_STORAGE)) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
                } else {
                    doDownload();
                }
            } else {
                doDownload();
            }
        } catch (Exception ex) {
            Toast.makeText(PlayTopMovieActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /* Req Permission to Down Video */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, sent by startDownload, is handled; an empty result array counts as
        // a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doDownload();
                } else {
                    Toast.makeText(PlayTopMovieActivity.this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /* Kiểm tra SD khả dụng và tải ngoài */
    private void doDownload() {
        // mode_download 0, the default, hands the URL to the system DownloadManager; any other value
        // runs an in-app VideoDownloadTask tracked in AppUtils.items. Example:
        // movieName "Foo" and episode name "5" give "Foo_" + the episode string + "-5", with
        // slashes in the name turned into dashes and ".mp4" added for the system download's target
        // path.
        if (AppUtils.isExternalStorageMounted()) {
            String fileName = movieName + "_" + episodeTag;
            if (sp.getInt("mode_download", 0) == 0) {
                Uri videoUri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(videoUri);
                // The system download may use mobile or Wi-Fi but not roaming, is listed in the
                // Downloads UI, stays visible in notifications after it completes, and is scanned
                // by the media scanner.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(currentMovie.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(
                                AppUtils.downloadDirName, "/Anime VietSub/" + fileName.replaceAll("/", "-") + ".mp4");

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // The counter is incremented before use, so the first in-app download gets 6001.
                idNotificationId += 1;
                VideoDownloadTask downloadFile = new VideoDownloadTask(this, idNotificationId, fileName, videoPlayer.getCurrentUrl().toString());
                downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(downloadFile, idNotificationId));
            }
            Toast.makeText(PlayTopMovieActivity.this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PlayTopMovieActivity.this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Fires on every download-complete broadcast while this screen is registered, and toasts only
     * for the downloads this screen queued.
     */
    private BroadcastReceiver downloadMngReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " +
                        currentMovie.getName() + " " +
                        getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    private BroadcastReceiver downloadMngActivityStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " +
                    currentMovie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /* Hỏi xem tiếp tập đang xem dở */
    private void showResumeMovieDialog(Episode recentReadChapter) {
        // Offers to continue the saved episode; the name is shown in red and the saved time, cast
        // to int for AppUtils.formatDuration, in green through Html.fromHtml.
        final Dialog dialog = new Dialog(PlayTopMovieActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_recent_episode);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        TextView tvOK = dialog.findViewById(R.id.tvOK);

        final String textReadNow = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" +
                recentReadChapter.getName() + "</font> " + getResources().getString(R.string.watching_recent_episode_2)
                + " <font color='green'>" + AppUtils.formatDuration((int) recentReadChapter.getTimeCurrent()) + "</font>. "
                + getResources().getString(R.string.watching_recent_episode_3);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(textReadNow, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(textReadNow));
        }

        // Both buttons delete the saved record first; saveWatchHistory writes a new one when the
        // user later leaves. Cancel just loads the page link as a fresh start.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animeDatabase.removeEpisodeHistory(currentMovie.getLink());
                new GetLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);
                dialog.dismiss();
            }
        });

        // PlayListTask switches to the saved group, then plays the saved position at the saved
        // time, or falls back to the page link when the group has fewer episodes.
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animeDatabase.removeEpisodeHistory(currentMovie.getLink());
                new PlayListTask(recentReadChapter.getPlaylist(), recentReadChapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onPositionSelected(int position) {

        // Called with a group index from the playlist row; an index out of range or the group
        // already shown is ignored, and a null history entry means the group is only shown, not
        // played.
        if (episodeGroups.size() > position && currentPlaylistIndex != position) {
            new PlayListTask(position, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void fastForward() {
        // Jumps 10 seconds ahead, capped at the duration, then sets both progressBar and
        // bottomProgressBar to the same percentage: position 70,000 of duration 200,000 gives
        // 7,000,000 / 200,000 = 35. A duration of 0 becomes 1 so the division cannot fail.
        try {
            if (videoPlayer == null || PlaybackController.player == null) return;
            long currentPosition = PlaybackController.getCurrentPosition() + 10 * 1000;
            if (currentPosition >= PlaybackController.getDuration()) currentPosition = PlaybackController.getDuration();
            PlaybackController.seekTo(currentPosition);

            long duration = PlaybackController.getDuration();
            if (duration == 0) {
                duration = 1;
            }
            long progress = (currentPosition * 100L) / duration;
            videoPlayer.progressBar.setProgress((int) progress);
            videoPlayer.bottomProgressBar.setProgress((int) progress);
        } catch (Exception ex) {
        }
    }

    private void rewind() {
        // Jumps 10 seconds back, floored at 0: from 4,000 it seeks to 0. The percentage for
        // progressBar and bottomProgressBar is then worked out as in fastForward, with the same
        // guard against a zero duration.
        try {
            if (videoPlayer == null || PlaybackController.player == null) return;
            long currentPosition = PlaybackController.getCurrentPosition() - 10 * 1000;
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            PlaybackController.seekTo(currentPosition);

            long duration = PlaybackController.getDuration();
            if (duration == 0) {
                duration = 1;
            }
            long progress = (currentPosition * 100L) / duration;
            videoPlayer.progressBar.setProgress((int) progress);
            videoPlayer.bottomProgressBar.setProgress((int) progress);
        } catch (Exception ex) {
        }
    }

    /* Show Banner Ads */
    private void showBannerAd() {
        // The banner loads only when the install age in days has reached the remote-config limit
        // and AppUtils.shouldShowAds agrees; any failure leaves the banner area empty.
        try {
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this)) {
                    AppUtils.loadBannerAd(this, lnAdsBanner);
                }
            }
        } catch (Exception ex) {
        }
    }

    /* Hiện Ads Exit */
    private void exitWithAd() {
        // Times are whole minutes since the epoch. If start_time_show_ad was never stored its
        // default is now, so elapsedMinutes is 0. Example: stored 1,000 and now 1,045 gives 45, and
        // the ad shows only if that is at least limitShowAd and the install-day limit is also met.
        // Both branches finish the activity.
        long numDaysInstall = AppUtils.getInstallDays(this);
        long limitInstall = RemoteConfigKt.getLimitTimeInstall();
        long limitShowAd = RemoteConfigKt.getLimitTimeShowAd();
        long timeStartShowAd = sp.getLong("start_time_show_ad", (System.currentTimeMillis() / 60000));
        long elapsedMinutes = (System.currentTimeMillis() / 60000) - timeStartShowAd;
        if (AppUtils.shouldShowAds(this) && (numDaysInstall >= limitInstall && elapsedMinutes >= limitShowAd)) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }

    }

    /* <-----------------------------JZVideoPlayerCallBack----------------------------> */

    class PlayerActionHandler implements PlayerEventListener2 {

        /**
         * Receives the player's numeric user actions once bindViews has installed it.
         */
        private PlayerActionHandler() {
        }

        /* Mã sự kiện do player gửi về */
        @Override
        public void onPlayerEvent(int action, Object object, int newScreenType, Object... objects) {
            // Code 6 goes to autoPlayNext, which respects the checkbox; 13 and 14 set the auto-play
            // flag and step next or previous regardless of it; 7 and 8 set image display type
            // ADAPTER or FILL_PARENT; 15 and 16 seek; 17 toggles the lock; 104 copies the quality
            // index. Other codes are ignored.
            switch (action) {
                case 6:
                    autoPlayNext();
                    break;
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 13:
                    isAutoPlayNext = true;
                    playNextVideo();
                    break;
                case 14:
                    isAutoPlayPrev = true;
                    playPrevVideo();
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
                    syncQualityIndex();
                    break;
            }
        }
    }

    /**
     * Runs only when the auto-play box is ticked, and stops with a toast at the end of the current
     * group rather than moving on to the next group.
     */
    private void autoPlayNext() {
        if (cbAutoPlay.isChecked()) {
            if (currentEpisodes != null && currentEpisodes.size() > 0) {
                restorePlayingGroup();
                if (currentChapterIndex < currentEpisodes.size() - 1) {
                    isAutoPlayNext = true;
                    int position = currentChapterIndex + 1;
                    Episode chapter = currentEpisodes.get(position);
                    playVideo(chapter, position);

                } else {
                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The toast is chosen from MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION as it stands before
     * ScreenLockHelper.toggleLock runs: any value other than SCREEN_ORIENTATION_SENSOR shows the
     * enable message. Exceptions are swallowed.
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(PlayTopMovieActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ex) {
        }
    }

    private void syncQualityIndex() {
        // Copies videoPlayer.dataSource.index into selectedQualityIndex so the quality dialog marks
        // the entry the player reports.
        if (videoPlayer != null && videoPlayer.dataSource != null)
            selectedQualityIndex = videoPlayer.dataSource.index;
    }

    /**
     * Part of VideoItemListener; has no behaviour here.
     */
    @Override
    public void onItemSelected(Episode episode) {
    }

    /**
     * Part of the implemented interfaces; has no behaviour here.
     */
    @Override
    public void refresh() {
    }

    /**
     * Part of the implemented interfaces; has no behaviour here.
     */
    @Override
    public void stop() {
    }

    /* <-----------------------------AsyncTask----------------------------> */

    class DataLoadTask extends AsyncTask<String, Episode, Boolean> {

        /**
         * Loads the title page given as params[0], fills serverList, chapterArray, allEpisodes,
         * episodeGroups and currentEpisodes, then builds both adapters on the UI thread.
         */
        private DataLoadTask() {
        }

        /**
         * The player stays hidden until GetLinkTask has a stream to give it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            pbLoadingPlaylist.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        /**
         * Returns false only when the network check fails; the watched keys are read from the
         * database before that check, and any parse error is printed while true is still returned,
         * leaving whatever was filled before the error.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            allEpisodes.clear();
            currentEpisodes.clear();
            episodeGroups.clear();
            listChapterSave.clear();
            chapterArray.clear();
            serverList.clear();
            try {
                if (currentMovie != null && currentMovie.getLink() != null) {
                    HashMap<String, String> listChapterLoad = animeDatabase.getChapters(currentMovie.getLink());
                    listChapterSave.putAll(listChapterLoad);
                }
                if (!AppUtils.isNetworkAvailable(PlayTopMovieActivity.this)) {
                    return false;
                }
                String rawHTML = HttpHelper.getInstance().getResponse(params[0], null);
                Document doc = Jsoup.parse(rawHTML);
                if (doc != null) {
                    // Only the first div.server inside each div.list-server is read; a block
                    // without an h3.server-name is skipped whole and i is not advanced, so the
                    // keys stay 0..n-1 in step with serverList.
                    Elements serverBlocks = doc.select("div.list-server");
                    int i = 0;
                    for (Element serverBlock : serverBlocks) {
                        Element serverElement = serverBlock.select("div.server").first();
                        if (serverElement != null) {
                            Element serverNameElement = serverElement.select("h3.server-name").first();
                            if (serverNameElement != null) {
                                String serverName = serverNameElement.text();
                                if (serverName != null) {
                                    serverList.add(serverName);
                                } else {
                                    serverList.add("Server " + (i + 1));
                                }
                                ArrayList<Episode> episodeArray = new ArrayList<>();
                                // Each li.episode uses its first anchor: the href is joined to
                                // baseUrl and the anchor text becomes the episode name; items
                                // without an anchor are skipped.
                                Elements listEpisodes = serverElement.select("ul.list-episode li.episode");
                                for (Element ep : listEpisodes) {
                                    Element link = ep.select("a").first();
                                    if (link != null) {
                                        Episode episode = new Episode();
                                        String urlEpisodes = link.attr("href");
                                        String episodeTitle = link.text();
                                        episode.setLink(baseUrl + urlEpisodes);
                                        episode.setName(episodeTitle);
                                        episodeArray.add(episode);
                                    }
                                }
                                chapterArray.put("" + i, episodeArray);
                                i++;
                            }
                        }
                    }
                }

                // Server "0" is shown first; ServerTask later loads other servers from the same
                // map.
                if (chapterArray.size() > 0) {
                    ArrayList<Episode> firstServerEpisodes = chapterArray.get("0");
                    allEpisodes.addAll(firstServerEpisodes);
                }

                // Splits into groups of 100. Example: 250 episodes give countNumberPlaylist 2 and
                // surplus 50, so the groups hold indices 0-99, 100-199 and 200-249, each named
                // with the episode label plus its first and last episode names. With fewer than
                // 100 the single group wraps allEpisodes itself.
                if (allEpisodes != null && allEpisodes.size() > 0) {
                    int countNumberPlaylist = allEpisodes.size() / 100;
                    int surplus = allEpisodes.size() % 100;
                    if (countNumberPlaylist > 0) {
                        int current = 0;
                        for (int i = 1; i <= countNumberPlaylist; i++) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> tempChapters = new ArrayList<>();
                            for (; current < (i * 100); current++) {
                                Episode chapter = allEpisodes.get(current);
                                tempChapters.add(chapter);
                            }
                            if (tempChapters.size() > 0) {
                                group.setChapterArrayList(tempChapters);
                                group.setName(getResources().getString(R.string.episode) + " " +
                                        tempChapters.get(0).getName() + " - " + tempChapters.get(tempChapters.size() - 1).getName());
                                episodeGroups.add(group);
                            }
                        }
                        if (surplus > 0) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> tempChapters = new ArrayList<>();
                            for (; current < allEpisodes.size(); current++) {
                                Episode chapter = allEpisodes.get(current);
                                tempChapters.add(chapter);
                            }
                            if (tempChapters.size() > 0) {
                                group.setChapterArrayList(tempChapters);
                                group.setName(getResources().getString(R.string.episode) + " " +
                                        tempChapters.get(0).getName() + " - " + tempChapters.get(tempChapters.size() - 1)
                                        .getName());
                                episodeGroups.add(group);
                            }
                        }
                    } else {
                        ChapterGroup group = new ChapterGroup();
                        group.setChapterArrayList(allEpisodes);
                        group.setName(getResources().getString(R.string.episode) + " " +
                                allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1)
                                .getName());
                        episodeGroups.add(group);
                    }

                    // The first group is shown, and the chapter key for the current group and
                    // index (on a first load "0-0") is stored as watched unless it is already
                    // saved.
                    if (episodeGroups.size() > 0) {
                        ArrayList<Episode> tempChapterSplit = episodeGroups.get(0).getChapterArrayList();
                        currentEpisodes.addAll(tempChapterSplit);
                        if (!animeDatabase.isChapterSaved(currentMovie.getLink(), currentPlaylistIndex + "-" + currentChapterIndex)) {
                            animeDatabase.addChapter(currentMovie.getLink(), currentPlaylistIndex + "-" + currentChapterIndex);
                            listChapterSave.put(currentPlaylistIndex + "-" + currentChapterIndex, currentPlaylistIndex + "-" + currentChapterIndex);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        /**
         * Even after a failed network check the adapters are built over whatever the lists hold,
         * so the screen shows empty lists instead of stale ones.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (serverList.size() > 0) {
                tvServer.setText(serverList.get(0));
            }
            // The action bar and episodeTag take the first episode of the first group, the one the
            // page link is expected to start with.
            if (currentEpisodes.size() > 0) {
                Episode episode = currentEpisodes.get(0);
                String tag = getResources().getString(R.string.episode) + " " + episode.getName();
                episodeTag = getResources().getString(R.string.episode) + "-" + episode.getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(tag);
                }
            }
            // New adapters are made here; ServerTask and PlayListTask later only notify them.
            playlistAdapter = new PlaylistAdapter(PlayTopMovieActivity.this, episodeGroups, PlayTopMovieActivity.this);
            playlistRecycler.setAdapter(playlistAdapter);
            chapterAdapter = new ChapterAdapter(PlayTopMovieActivity.this, currentEpisodes, PlayTopMovieActivity.this, listChapterSave);
            recyclerView.setAdapter(chapterAdapter);
            pbLoading.setVisibility(View.GONE);
            pbLoadingPlaylist.setVisibility(View.GONE);
            // With a saved record for this movie the resume dialog decides what to load; otherwise
            // the page link itself is fetched for a first stream. An empty or missing link only
            // shows the broken-episode toast.
            if (pageLink != null && !pageLink.isEmpty()) {
                Episode episode = animeDatabase.getEpisodeHistory(currentMovie.getLink());
                if (episode != null && episode.getLink() != null) {
                    showResumeMovieDialog(episode);
                } else {
                    new GetLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);
                }

            } else {
                Toast.makeText(PlayTopMovieActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /* AsyncTask lấy dữ liệu từ link của video */
    class GetLinkTask extends AsyncTask<String, Episode, Boolean> {
        // Filled in the background and copied into qualityLinks on the UI thread.
        private final LinkedHashMap<String, String> loadedLinks = new LinkedHashMap<>();
        private int loadedIndex = 0;

        /**
         * Reads the stream list from the page in params[0] into its own map, copies it into
         * qualityLinks and then sets up and shows the player.
         */
        private GetLinkTask() {
        }

        /**
         * Download, forward and rewind stay disabled while links load, since they all rely on a
         * current URL or player state.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeLinkTask = this;
            lnLoadingPlayer.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            lnDownload.setEnabled(false);
            lnForward.setEnabled(false);
            lnRewind.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayTopMovieActivity.this)) return false;
                String rawHTML = HttpHelper.getInstance().getResponse(params[0], null);
                Document doc = Jsoup.parse(rawHTML);
                if (doc != null) {
                    // Each script under div#watch-block is checked; the text comes from the "data"
                    // attribute of its first child node, and scripts without one are skipped.
                    Elements scripts = doc.select("div#watch-block script");
                    for (Element script : scripts) {
                        if (script == null || script.text() == null || script.childNodes().size() <= 0) continue;
                        String dataJsonLinks = script.childNodes().get(0).attr("data");
                        if (dataJsonLinks == null || dataJsonLinks.isEmpty() || !dataJsonLinks.contains("sourceLinksBk"))
                            continue;
                        // The JSON array is cut out between two markers: from two characters past
                        // the end of "sourceLinks" to two characters before "sourceLinksBk". A
                        // script without the markers is skipped and no source is taken from it.
                        String sourceLink = dataJsonLinks.substring(
                                dataJsonLinks.indexOf("sourceLinks") + "sourceLinks".length() + 2,
                                dataJsonLinks.indexOf("sourceLinksBk") - 2)
                                .trim();
                        if (sourceLink.isEmpty()) continue;
                        // A trailing comma is removed so the slice parses as a JSON array.
                        if (sourceLink.lastIndexOf(",") == sourceLink.length() - 1) {
                            sourceLink = sourceLink.substring(0, sourceLink.length() - 1);
                        }
                        // Every entry that has "links" adds one key per link, joining its "server"
                        // value and the link's "label": server "A" with label "720p" gives "A -
                        // 720p". A repeated key overwrites the URL but keeps its first position in
                        // the map.
                        final JSONArray streamObject = new JSONArray(sourceLink);
                        for (int i = 0; i < streamObject.length(); i++) {
                            JSONObject serverJson = streamObject.getJSONObject(i);
                            if (serverJson != null && serverJson.has("links")) {
                                String serverName = serverJson.getString("server");
                                JSONArray links = serverJson.getJSONArray("links");
                                for (int j = 0; j < links.length(); j++) {
                                    String src = links.getJSONObject(j).getString("file");
                                    // Links on those two hosts go through
                                    // AppUtils.resolveVideoSource before they are stored.
                                    if (src.contains("drive.google.com") || src.contains("docs.google.com")) {
                                        src = AppUtils.resolveVideoSource(src);
                                    }
                                    loadedLinks.put(serverName + " - " + links.getJSONObject(j).getString("label"), src);
                                }
                            }
                        }
                    }
                }
                // The default quality is the first key containing "720", otherwise index 0: keys
                // "A - 360p", "A - 720p", "A - 1080p" give index 1.
                loadedIndex = 0;
                if (loadedLinks.size() > 0) {
                    int i = 0;
                    for (String key : loadedLinks.keySet()) {
                        if (key.contains("720")) {
                            loadedIndex = i;
                            break;
                        } else {
                            i++;
                        }
                    }
                } else {
                    // When parsing finishes with nothing found, a single "Error" entry with the
                    // remote-config URL is stored; the catch stores the same entry if an exception
                    // ends the parse with nothing found.
                    loadedLinks.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (loadedLinks.isEmpty()) {
                    loadedLinks.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeLinkTask != this) {
                return;
            }
            qualityLinks.clear();
            qualityLinks.putAll(loadedLinks);
            selectedQualityIndex = loadedIndex;
            if (!result) {
                Toast.makeText(PlayTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(true);
            }
            lnDownload.setEnabled(true);
            lnForward.setEnabled(true);
            lnRewind.setEnabled(true);

            // The action bar title, which holds the episode label after WatchedChapterTask or
            // DataLoadTask, is preferred over the movie title in tvTitleVideo.
            String title = tvTitleVideo.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }

            videoPlayer.setVisibility(View.VISIBLE);
            // A pending resume time is assigned to seekToInAdvance before setUp and then cleared, so
            // only the first video after a history resume starts from the saved time.
            videoPlayer.reset();
            if (timeResumeVideo != -1) {
                videoPlayer.seekToInAdvance = timeResumeVideo;
                timeResumeVideo = -1;
            }
            videoPlayer.setUp(qualityLinks, title, 0, selectedQualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // The cover is loaded into thumbImageView only when the movie has a non-empty cover
            // URL.
            if (currentMovie.getCover() != null && !currentMovie.getCover().isEmpty())
                Picasso.get().load(currentMovie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            // Only automatic next or previous changes call setState(STATE_ERROR) and startVideo() at once;
            // both flags are cleared so a later manual tap does not inherit them.
            if (isAutoPlayNext || isAutoPlayPrev) {
                isAutoPlayNext = false;
                isAutoPlayPrev = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }
            lnLoadingPlayer.setVisibility(View.GONE);
        }
    }


    /* AsyncTask lấy danh sách tập phim theo server đã chọn */
    class ServerTask extends AsyncTask<Integer, Episode, Boolean> {
        // Built in the background and added to the adapters' lists on the UI thread.
        private final ArrayList<ChapterGroup> builtGroups = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();

        /**
         * Rebuilds the groups and current episode list from chapterArray for selectedServerIndex;
         * showServerDialog clears every list first, because this task only appends.
         */
        private ServerTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            pbLoadingPlaylist.setVisibility(View.VISIBLE);
        }

        /**
         * The grouping matches DataLoadTask: groups of 100 plus one for any remainder, or one
         * group wrapping allEpisodes when there are fewer than 100. Unlike DataLoadTask it marks
         * nothing as watched and starts no video.
         */
        @Override
        protected Boolean doInBackground(Integer... integers) {

            try {

                // The size check skips the lookup when the chosen index has no matching key,
                // leaving the lists empty so onPostExecute shows the no-episode toast.
                if (chapterArray.size() > selectedServerIndex) {
                    ArrayList<Episode> serverEpisodes = chapterArray.get("" + selectedServerIndex);
                    allEpisodes.addAll(serverEpisodes);

                    if (allEpisodes.size() > 0) {
                        int countNumberPlaylist = allEpisodes.size() / 100;
                        int surplus = allEpisodes.size() % 100;
                        if (countNumberPlaylist > 0) {
                            int current = 0;
                            for (int i = 1; i <= countNumberPlaylist; i++) {
                                ChapterGroup group = new ChapterGroup();
                                ArrayList<Episode> tempChapters = new ArrayList<>();
                                for (; current < (i * 100); current++) {
                                    Episode chapter = allEpisodes.get(current);
                                    tempChapters.add(chapter);
                                }
                                if (tempChapters.size() > 0) {
                                    group.setChapterArrayList(tempChapters);
                                    group.setName(getResources().getString(R.string.episode) + " " +
                                            tempChapters.get(0).getName() + " - " + tempChapters.get(tempChapters.size() - 1).getName());
                                    builtGroups.add(group);
                                }
                            }
                            if (surplus > 0) {
                                ChapterGroup group = new ChapterGroup();
                                ArrayList<Episode> tempChapters = new ArrayList<>();
                                for (; current < allEpisodes.size(); current++) {
                                    Episode chapter = allEpisodes.get(current);
                                    tempChapters.add(chapter);
                                }
                                if (tempChapters.size() > 0) {
                                    group.setChapterArrayList(tempChapters);
                                    group.setName(getResources().getString(R.string.episode) + " " +
                                            tempChapters.get(0).getName() + " - " + tempChapters.get(tempChapters.size() - 1)
                                            .getName());
                                    builtGroups.add(group);
                                }
                            }
                        } else {
                            ChapterGroup group = new ChapterGroup();
                            group.setChapterArrayList(allEpisodes);
                            group.setName(getResources().getString(R.string.episode) + " " +
                                    allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                            builtGroups.add(group);
                        }
                        if (builtGroups.size() > 0) {
                            ArrayList<Episode> tempChapterSplit = builtGroups.get(0).getChapterArrayList();
                            builtEpisodes.addAll(tempChapterSplit);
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
            episodeGroups.addAll(builtGroups);
            currentEpisodes.addAll(builtEpisodes);
            if (allEpisodes.size() <= 0) {
                Toast.makeText(PlayTopMovieActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }
            // Existing adapters are only notified; new ones are made only if DataLoadTask never
            // created them.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayTopMovieActivity.this, episodeGroups, PlayTopMovieActivity.this);
                playlistRecycler.setAdapter(playlistAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayTopMovieActivity.this, currentEpisodes, PlayTopMovieActivity.this, listChapterSave);
                recyclerView.setAdapter(chapterAdapter);
            }
            pbLoading.setVisibility(View.GONE);
            pbLoadingPlaylist.setVisibility(View.GONE);
        }
    }

    /* AsyncTask lấy list danh sách tập phim theo mỗi 100 tập của video */
    class PlayListTask extends AsyncTask<Void, Void, Void> {

        /**
         * groupIndex is the group to show; resumeEpisode is the saved history record, or null when
         * the user only tapped a group.
         */
        private int groupIndex;
        private Episode resumeEpisode;

        public PlayListTask(int groupIndex, Episode resumeEpisode) {
            this.groupIndex = groupIndex;
            this.resumeEpisode = resumeEpisode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
        }

        /**
         * onPostExecute swaps currentEpisodes for the chosen group, sends the new group index to
         * both adapters and redraws them, all on the main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without the saved group (the resume path, e.g. offline), the page link is loaded as
            // a fresh start.
            if (groupIndex >= episodeGroups.size()) {
                pbLoading.setVisibility(View.GONE);
                if (resumeEpisode != null) {
                    new GetLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);
                }
                return;
            }
            currentEpisodes.clear();
            currentPlaylistIndex = groupIndex;
            playlistAdapter.setSelectedIndex(groupIndex);
            ArrayList<Episode> episodes = episodeGroups.get(groupIndex).getChapterArrayList();
            currentEpisodes.addAll(episodes);
            chapterAdapter.setCurrentGroup(currentPlaylistIndex);
            pbLoading.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
            // With a saved record that fits the group, the saved time is kept for GetLinkTask and
            // the episode at the saved position plays; otherwise the page link is loaded as a
            // fresh start, and currentChapterIndex and playingPlaylistIndex still name it.
            if (resumeEpisode != null) {
                if (currentEpisodes.size() > resumeEpisode.getPosition()) {
                    timeResumeVideo = resumeEpisode.getTimeCurrent();
                    playVideo(currentEpisodes.get(resumeEpisode.getPosition()), resumeEpisode.getPosition());
                } else {
                    new GetLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);
                }
            }
        }
    }

    /* AsyncTask Ghi lịch sử xem tập phim này */
    class WatchedChapterTask extends AsyncTask<Void, Void, Void> {

        /**
         * The episode being started and its index in currentEpisodes, captured when playVideo
         * runs.
         */
        private Episode episode;
        private int positionChap;
        // The new watched key, put into listChapterSave on the UI thread; null if already saved.
        private String watchedKey;

        public WatchedChapterTask(Episode episode, int positionChap) {
            this.episode = episode;
            this.positionChap = positionChap;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            if (currentMovie != null) {
                if (currentMovie.getLink() != null && !animeDatabase.isChapterSaved(currentMovie.getLink(), currentPlaylistIndex + "-" + positionChap)) {
                    animeDatabase.addChapter(currentMovie.getLink(), currentPlaylistIndex + "-" + positionChap);
                    watchedKey = currentPlaylistIndex + "-" + positionChap;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The action bar shows the episode label and name, which GetLinkTask then reuses as
            // the player title.
            super.onPostExecute(result);
            if (watchedKey != null) {
                listChapterSave.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMap(listChapterSave);
            }
            chapterAdapter.setCurrentIndex(positionChap);
            chapterAdapter.setActiveGroup(currentPlaylistIndex);
            String tag = getResources().getString(R.string.episode) + " " + episode.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(tag);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

}
