/*
 * Plays the episodes of one show in an embedded player. It scrapes the show page for per-server
 * episode lists, splits the selected server's list into groups of at most 100, and for each chosen
 * episode fetches a playlist response whose quality-labelled sources are handed to the player. The
 * work runs as chained AsyncTasks: LoadServersTask fills the shared lists, builds both adapters on
 * the UI thread, and then either offers to resume saved progress or loads the first episode
 * through LoadVideoSourcesTask. playEpisode is the common path for every episode change; it resets
 * quality state, records the episode as watched through MarkWatchedTask, and reloads the sources.
 * Server and group switches refill the same list objects that were handed to the adapters, so a
 * notifyDataSetChanged is enough to refresh them.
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
import java.util.Iterator;
import java.util.LinkedHashMap;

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
import unnamed.QualitySource;
import unnamed.RemoteConfigKt;
import unnamed.HttpHelper;
import unnamed.AppUtils;

/**
 * Also serves as VideoItemListener, so episode taps arrive through onItemSelected, and as
 * SliderControl, whose onPositionSelected here switches chapter groups while stop and pause do
 * nothing.
 */
public class PlayAniSubHdActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {
    /**
     * Static, so one counter is shared by every instance. performDownload pre-increments it before
     * each in-app download, so the first one uses 8001 and each later one gets a new number.
     */
    public static int downloadNotificationId = 8000;
    //Khai báo http
    private String baseUrl;
    /**
     * Comes from MyApplication in onCreate; onResume sends a screen view through it every time the
     * activity comes back.
     */
    private Tracker mTracker;
    /**
     * Private preferences file "AnimeVietSub". The keys read here are display_mode, mode_download
     * and start_time_show_ad.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read once in initData. The value 1 selects the night colours and the night dialog style; any
     * other value keeps the default look.
     */
    private int displayMode;
    //Khai báo layout
    private LinearLayout forwardLayout, rewindLayout, downloadLayout, qualityLayout, nextChapterLayout, mainInfoLayout, playlistLayout, episodeLayout;
    private RelativeLayout videoInfoLayout;
    private LinearLayout adBannerLayout;
    private LinearLayout loadingPlayerLayout, bugReportLayout;
    private LinearLayout serverLayout;
    private ImageView closeButton;
    private TextView titleView;
    private TextView viewCountView;
    /**
     * Playlist URL of the first episode of the first server, set by LoadServersTask. It stays null
     * when no episode was scraped, and onPostExecute uses that to tell a broken page. It is also
     * the fallback load for the resume dialog's cancel button and for an out-of-range resume.
     */
    private String firstEpisodeUrl;
    private TextView moreView;
    private TextView serverNameView;
    private TextView episodeTitleView;
    private TextView playlistTitleView;
    private TextView movieTitleView;
    private TextView movieContentView;
    private CheckBox autoPlayCheckBox;
    private ScrollView infoScrollView;
    private LinearLayout movieInfoLayout;
    //Play video
    private MyJZVideoPlayerStandard videoPlayer;
    private ProgressBar loadingProgress;
    private ProgressBar playlistProgress;
    private RecyclerView chapterView, playlistView;
    private RecyclerView.LayoutManager chapterLayoutManager;
    private RecyclerView.LayoutManager playlistLayoutManager;
    /**
     * Created in LoadServersTask.onPostExecute over currentEpisodes and watchedMarks, so it is
     * null until the first page load finishes.
     */
    private ChapterAdapter episodeAdapter;
    private PlaylistAdapter episodeGroupAdapter;
    /**
     * Comes from the "video" intent extra. Its link is the key for every history call, both
     * watched marks and resume entries.
     */
    private MediaItem video;
    //Khai báo chapter
    private int qualityIndex = 0, episodeIndex = 0, serverIndex;

    /**
     * Every episode of the currently selected server, in page order. The chapter groups are cut
     * from this list.
     */
    private ArrayList<Episode> allEpisodes;
    /**
     * Episodes of the selected chapter group. The position passed to playEpisode is an index into
     * this list, and episodeIndex one into the group at playingGroupIndex, not into allEpisodes.
     */
    private ArrayList<Episode> currentEpisodes;
    /**
     * Groups of at most 100 episodes. The group's position in this list is groupIndex and the
     * first part of every watched-mark key.
     */
    private ArrayList<ChapterGroup> chapterGroups;
    /**
     * Parallel to serverEpisodes: the name at position i belongs to the key String.valueOf(i), so
     * the dialog position and serverIndex line up with the map keys.
     */
    private ArrayList<String> serverNames;
    private String pageLink;
    /**
     * Keys and values are both "group-episode" positions, for example "1-5" for the sixth episode
     * of the second group. The episode adapter receives this map to mark watched items.
     */
    private HashMap<String, String> watchedMarks;
    /**
     * Maps "0", "1", … to each server's episode list. Only servers that yielded at least one
     * episode get a key.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    /**
     * Quality label mapped to source URL, in insertion order. Item positions in the quality dialog
     * and qualityIndex both count through this order.
     */
    private LinkedHashMap<String, String> qualityUrls;
    //Lưu lịch sử xem
    private AnimeDatabase historyStore;
    private DownloadManager downloadManager = null;
    /**
     * Index into chapterGroups of the group shown now. MarkWatchedTask builds its history keys
     * from it.
     */
    private int groupIndex = 0;
    /**
     * Index into chapterGroups of the group that holds the episode now playing. saveProgress
     * stores it, and it differs from groupIndex after another group or server is shown.
     */
    private int playingGroupIndex = 0;
    // The LoadVideoSourcesTask started last; results of earlier ones are dropped.
    private LoadVideoSourcesTask activeSourcesTask;
    /**
     * Set from the localised "episode" word plus "-" and the episode name. It becomes part of the
     * download file name.
     */
    private String episodeLabel = "";
    private String animeName = "";

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Fires for DownloadManager completion broadcasts while the activity is alive, and for the
     * downloads this screen queued shows a toast naming the current video.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + video.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered for DownloadManager notification-click broadcasts in registerDownloadReceivers.
     * It shows a toast with the current video name.
     */
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + video.getName(), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Set before a next or auto-next episode loads. LoadVideoSourcesTask.onPostExecute consumes it
     * by calling videoPlayer.setState(STATE_ERROR) and startVideo(), then clears it.
     */
    private boolean autoNextPending = false;
    /**
     * Same one-shot flag as autoNextPending, set when the player asks for the previous episode.
     */
    private boolean previousPending = false;
    /**
     * Loaded in onCreate and loaded again just before exitWithAd shows it.
     */
    private StartAppAd interstitialAd = new StartAppAd(this);
    /**
     * -1 means "start from the beginning". SwitchChapterGroupTask stores a saved position here,
     * and LoadVideoSourcesTask copies it to videoPlayer.seekToInAdvance and resets it, so it
     * applies only to the next episode that loads.
     */
    private long resumeTimeMs = -1;
    /**
     * Obtained in initViews. onResume registers orientationListener on the accelerometer and
     * onPause removes it.
     */
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs, because every findViewById depends on it.
        setContentView(R.layout.activity_play_anime_top);
        mTracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // The order matters. initViews reads the intent extras that initData needs, initData reads
        // displayMode before applyDisplayMode uses it, and initListeners needs the views to exist.
        initViews();
        initData();
        initListeners();
        applyDisplayMode(displayMode);
        setupBannerAd();
        // Preloads the interstitial so exitWithAd has one ready.
        interstitialAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /**
     * Only mode == 1 changes anything: it recolours the action bar, the info panels and the title
     * texts to the night palette. Other values return at once. It must run after initViews because
     * it touches the views directly.
     */
    private void applyDisplayMode(int mode) {
        // 1 = night mode
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("PlayAniSubHdActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Re-registers the accelerometer listener that onPause removed, at normal sensor delay.
        // Any exception is swallowed so resuming always completes.
        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    public void initViews() {
        // Both extras may be absent. initData checks video for null, and pageLink is passed to
        // LoadServersTask as it is.
        video = (MediaItem) getIntent().getSerializableExtra("video");
        pageLink = getIntent().getStringExtra("link");
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        moreView = (TextView) findViewById(R.id.tvMore);
        chapterView = (RecyclerView) findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        nextChapterLayout = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
        qualityLayout = (LinearLayout) findViewById(R.id.lnQuality);
        infoScrollView = (ScrollView) findViewById(R.id.svInfo);
        serverLayout = (LinearLayout) findViewById(R.id.lnServer);
        bugReportLayout = (LinearLayout) findViewById(R.id.lnBug);
        serverNameView = (TextView) findViewById(R.id.tvServer);
        adBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);

        // Lays out six episode buttons per row.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterView.setLayoutManager(chapterLayoutManager);
        // With no item view cache, off-screen episode views go straight back to the pool and are
        // rebound when they return. Nested scrolling is off so the grid moves with its scrolling
        // parent instead of on its own.
        chapterView.setItemViewCacheSize(0);
        chapterView.hasFixedSize();
        chapterView.setNestedScrollingEnabled(false);
        //Layout playing information
        movieInfoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (TextView) findViewById(R.id.titleMovie);
        movieContentView = (TextView) findViewById(R.id.contentMovie);

        loadingPlayerLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Player user actions are delivered to PlayerActionListener, which maps event codes to the
        // next, previous, seek, lock and quality handlers below.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        playlistProgress = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
        // Chapter groups scroll horizontally in a single row.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        mainInfoLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitleView = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = (TextView) findViewById(R.id.tvTitleEpisode);
        autoPlayCheckBox = (CheckBox) findViewById(R.id.cbAutoPlay);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Created here but only attached to a sensor in onResume.
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume's registration and makes the two player calls. Any exception is
        // swallowed so pausing always completes.
        try {
            sensorManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerDownloadReceivers in initData. Both receivers are assigned at
        // declaration and never reassigned, so both unregister calls run every time.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }
        // Gives JZVideoPlayer.clearSavedProgress the current source URL before teardown, the same
        // call playEpisode makes before it switches episodes.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    public void initData() {
        // Preferences must be loaded here, before applyDisplayMode and performDownload read
        // display_mode and mode_download.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        registerDownloadReceivers();
        qualityUrls = new LinkedHashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedMarks = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        allEpisodes = new ArrayList<>();
        currentEpisodes = new ArrayList<>();
        chapterGroups = new ArrayList<>();
        // Base URL from remote config. Each episode's playlist URL is this prefix plus
        // "playlist/<filmID>/episode/<episodeID>".
        baseUrl = RemoteConfigKt.getConfigAnime18();
        // Without a video the header texts and action bar title keep their layout defaults, and
        // later code that calls video.getLink() depends on this extra being present.
        if (video != null) {
            titleView.setText(video.getName());
            viewCountView.setText(video.getDescription());
            movieContentView.setText(video.getDescription());
            movieTitleView.setText(video.getName());
            animeName = video.getName();
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(video.getName());
        }
        // Starts the load chain. Scraping runs on the thread pool, and the follow-up source load
        // is started from its onPostExecute.
        LoadServersTask loadServersTask = new LoadServersTask();
        loadServersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);
    }


    public void initListeners() {
        // Every clickable area routes to onClick, which tells them apart by view identity.
        moreView.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugReportLayout.setOnClickListener(this);
    }

    /**
     * Plays the episode at index position of currentEpisodes. For film ID 123 and episode ID 456 it
     * requests baseUrl + "playlist/123/episode/456". Switching next, previous, resume and taps all
     * go through here.
     */
    private void playEpisode(Episode episode, int position) {
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // The index is set here as well as by the callers, so taps from the adapter also update
        // it.
        episodeIndex = position;
        playingGroupIndex = groupIndex;
        // Resets the quality state so the previous episode's sources can't reach the new one.
        // LoadVideoSourcesTask refills the map and picks a fresh index.
        qualityIndex = 0;
        qualityUrls.clear();
        String sourcesUrl = baseUrl + "playlist/" + episode.getFilmID() + "/episode/" + episode.getEpisodeID();
        // Both tasks run in parallel on the thread pool. Marking an episode watched does not wait
        // for its sources to load, or for them to succeed.
        MarkWatchedTask markWatchedTask = new MarkWatchedTask(episode, position);
        markWatchedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        LoadVideoSourcesTask loadVideoSourcesTask = new LoadVideoSourcesTask();
        loadVideoSourcesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourcesUrl);
    }

    private void showQualityDialog() {
        // Copies the labels in LinkedHashMap order, so dialog item i is the source at qualityIndex
        // i; count ends as the label count.
        CharSequence[] qualityLabels = new CharSequence[qualityUrls.size()];
        Iterator<String> iterator = qualityUrls.keySet().iterator();
        int count;
        for (count = 0; iterator.hasNext(); ++count) {
            CharSequence label = iterator.next();
            qualityLabels[count] = label;
        }
        // With no sources, for example before the first load or when offline, a toast appears
        // instead of an empty dialog.
        if (count > 0) {
            // Both branches build the same dialog; night mode only adds the AlertDialogStyleNight
            // theme.
            if (displayMode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityLabels, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Tapping the already-selected quality only dismisses the
                                    // dialog. A different choice is stored and passed to
                                    // videoPlayer.changeUrl, and any exception is swallowed so the
                                    // dialog still closes.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                } catch (Exception e) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityLabels, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                } catch (Exception e) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including the home/up arrow, goes through exitWithAd and finish.
        if (item.getItemId() == R.id.downloadAnime) {
            startDownload();
        } else {
            saveProgress();
            exitWithAd();
            finish();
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
        // When JZVideoPlayer.backPress() returns true the press is consumed there and the activity
        // stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // exitWithAd already calls finish, so super.onBackPressed is only the normal follow-up.
        saveProgress();
        exitWithAd();
        super.onBackPressed();
    }

    /** Stores the current episode, its group and the player's position as the video's resume entry. */
    private void saveProgress() {
        try {
            if (playingGroupIndex < chapterGroups.size() && episodeIndex < chapterGroups.get(playingGroupIndex).getChapterArrayList().size()) {
                Episode episode = chapterGroups.get(playingGroupIndex).getChapterArrayList().get(episodeIndex);
                episode.setPosition(episodeIndex);
                episode.setPlaylist(playingGroupIndex);
                if (historyStore.getEpisodeHistory(video.getLink()) != null && historyStore.getEpisodeHistory(video.getLink()).getLink() != null) {
                    historyStore.updateEpisodeHistory(video.getLink(), PlaybackController.getCurrentPosition(), episode);
                } else {
                    historyStore.addEpisodeHistory(video.getLink(), episode, PlaybackController.getCurrentPosition());
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        if (view == moreView) {
            //Hiện thông tin xem phim
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == nextChapterLayout) {
            playNextEpisode();
        } else if (view == downloadLayout) {
            startDownload();
        } else if (view == serverLayout) {
            // serverEpisodes stays empty until LoadServersTask has scraped at least one server
            // with episodes, and it stays empty when offline.
            if (serverEpisodes.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (view == closeButton) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (view == forwardLayout) {
            fastForward();
        } else if (view == rewindLayout) {
            rewind();
        } else if (view == bugReportLayout) {
            reportBrokenEpisode();
        }
    }

    /**
     * Opens a mail chooser with a preset recipient, the app name as subject, and a body built from
     * episodeIndex and groupIndex (positions, not episode names) plus the video name. If starting
     * it throws ActivityNotFoundException, a toast appears instead.
     */
    private void reportBrokenEpisode() {
        try {
            String message = "B\u00e1o c\u00e1o t\u1eadp phim b\u1ecb h\u1ecfng: \nT\u1eadp " + episodeIndex + " | " + groupIndex + " trong phim " + video.getName() + " t\u1ea1i SV3";
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The rfc822 type asks the system for apps that handle mail messages.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "B\u00e1o link h\u1ecfng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves only within currentEpisodes, the current group. At the group's last index, for example
     * 9 of 10, it shows the "last chapter" toast rather than moving to the next group.
     */
    private void playNextEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < (currentEpisodes.size() - 1)) {
                episodeIndex++;
                playEpisode(currentEpisodes.get(episodeIndex), episodeIndex);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoNextPending = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirror of playNextEpisode. At index 0 it toasts instead of stepping back into the previous
     * group.
     */
    private void playPreviousEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex > 0) {
                episodeIndex--;
                playEpisode(currentEpisodes.get(episodeIndex), episodeIndex);
            } else {
                previousPending = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the episode now playing in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (groupIndex != playingGroupIndex && playingGroupIndex < chapterGroups.size()) {
            groupIndex = playingGroupIndex;
            currentEpisodes.clear();
            currentEpisodes.addAll(chapterGroups.get(groupIndex).getChapterArrayList());
            episodeGroupAdapter.setSelectedIndex(groupIndex);
            episodeAdapter.setCurrentGroup(groupIndex);
            episodeGroupAdapter.notifyDataSetChanged();
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The single-argument callback does nothing; episode taps use the overload that carries the
     * position.
     */
    @Override
    public void onItemSelected(Episode episode) {

    }

    /**
     * Adapter taps pass the position within currentEpisodes, which playEpisode stores as
     * episodeIndex.
     */
    @Override
    public void onItemSelected(Episode episode, int position) {
        playEpisode(episode, position);
    }

    /**
     * Jumps 10 s ahead, capped at the duration. At 95000 ms of a 100000 ms video the target is
     * 105000, clamped to 100000, so the progress shows 100. Nothing happens until
     * PlaybackController has a media player.
     */
    private void fastForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long position = PlaybackController.getCurrentPosition();
                position = position + 10 * 1000;
                if (position >= PlaybackController.getDuration()) {
                    position = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(position);

                long totalDuration = PlaybackController.getDuration();
                // Guards the percentage division. A zero duration divides by 1 instead of
                // throwing.
                totalDuration = totalDuration == 0 ? 1 : totalDuration;
                // Progress is a whole-number percentage; 30000 ms of 120000 ms gives 25.
                int progress = (int) (position * 100 / totalDuration);
                // Both the player's progressBar and bottomProgressBar get the same percentage right
                // away, without waiting for the player's own update.
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Jumps 10 s back, clamped at 0: 4000 ms becomes -6000 and then 0. The progress is updated the
     * same way as in fastForward.
     */
    private void rewind() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long position = PlaybackController.getCurrentPosition();
                position = position - 10 * 1000;
                if (position < 0) {
                    position = 0;
                }
                PlaybackController.seekTo(position);

                long totalDuration = PlaybackController.getDuration();
                totalDuration = totalDuration == 0 ? 1 : totalDuration;
                int progress = (int) (position * 100 / totalDuration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    private void showServerDialog() {
        // Copies the names so item i matches key String.valueOf(i) in serverEpisodes, with
        // serverIndex shown as checked.
        CharSequence[] serverNameArr = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++)
            serverNameArr[i] = serverNames.get(i);
        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(serverNameArr, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new choice empties every episode list and the quality map, then
                            // notifies both adapters so they stop showing the old server's items.
                            // BuildChapterGroupsTask then refills the lists from serverEpisodes and
                            // shows group 0. episodeIndex and playingGroupIndex still name the
                            // episode playing.
                            // Any exception is printed, and the dialog is dismissed either way.
                            if (serverIndex != which) {
                                serverIndex = which;
                                groupIndex = 0;
                                try {
                                    serverNameView.setText(serverNames.get(serverIndex));
                                    episodeAdapter.setCurrentGroup(groupIndex);
                                    episodeGroupAdapter.setSelectedIndex(groupIndex);
                                    allEpisodes.clear();
                                    chapterGroups.clear();
                                    currentEpisodes.clear();
                                    qualityUrls.clear();
                                    episodeAdapter.notifyDataSetChanged();
                                    episodeGroupAdapter.notifyDataSetChanged();
                                    BuildChapterGroupsTask buildChapterGroupsTask = new BuildChapterGroupsTask();
                                    buildChapterGroupsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            // Same server dialog without the night theme.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(serverNameArr, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (serverIndex != which) {
                                serverIndex = which;
                                groupIndex = 0;
                                try {
                                    serverNameView.setText(serverNames.get(serverIndex));
                                    episodeAdapter.setCurrentGroup(groupIndex);
                                    episodeGroupAdapter.setSelectedIndex(groupIndex);
                                    allEpisodes.clear();
                                    chapterGroups.clear();
                                    currentEpisodes.clear();
                                    qualityUrls.clear();
                                    episodeAdapter.notifyDataSetChanged();
                                    episodeGroupAdapter.notifyDataSetChanged();
                                    BuildChapterGroupsTask buildChapterGroupsTask = new BuildChapterGroupsTask();
                                    buildChapterGroupsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
    }

    private void registerDownloadReceivers() {
        // The DownloadManager is kept for performDownload. Both receivers registered here are
        // unregistered in onDestroy.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }


    /**
     * Needs a non-empty current source URL. On Android 6.0 and above without
     * WRITE_EXTERNAL_STORAGE it requests the permission with code 1, and
     * onRequestPermissionsResult resumes with performDownload. Any exception shows the same "can't
     * download" toast.
     */
    private void startDownload() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] requirePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, requirePermissions))
                        ActivityCompat.requestPermissions(this, requirePermissions, 1);
                    else
                        performDownload();
                } else
                    performDownload();
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires mounted external storage. The file name is animeName + "_" + episodeLabel with
     * every "/" replaced by "-", so "A/B" with label "X-3" is saved as "A-B_X-3.mp4" under "Anime
     * VietSub".
     */
    private void performDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            String videoName = animeName + "_" + episodeLabel;
            // 0 = download through the system DownloadManager
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri dlink = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(dlink);
                // Allows mobile or Wi-Fi but not roaming. The file is visible to the media scanner
                // and the Downloads UI, and the notification stays up after completion.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + videoName)
                        .setDescription(video.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + videoName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // Each in-app download gets the next static id, and the task is recorded with that
                // id in AppUtils.items.
                ++downloadNotificationId;
                VideoDownloadTask videoDownloadTask = new VideoDownloadTask(this, downloadNotificationId, videoName, videoPlayer.getCurrentUrl().toString());
                videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(videoDownloadTask, downloadNotificationId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The argument is used as a chapter-group index. Only an index inside chapterGroups that
     * differs from groupIndex starts a switch, and passing a null episode means the switch starts
     * no playback.
     */
    @Override
    public void onPositionSelected(int mode) {
        if (chapterGroups.size() > mode) {
            if (groupIndex != mode) {
                SwitchChapterGroupTask switchChapterGroupTask = new SwitchChapterGroupTask(mode, null);
                switchChapterGroupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request made in startDownload. Empty result arrays mean the request
            // was cancelled and are treated as a denial.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            }

        }
    }

    private void setupBannerAd() {
        try {
            // A banner is shown only once the install age reaches the remote-config limit and
            // AppUtils.shouldShowAds agrees. Any exception is swallowed, leaving no banner.
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this))
                    AppUtils.loadBannerAd(this, adBannerLayout);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached through player event 6 and runs only while the auto-play box is ticked. It flags
     * autoNextPending so the next source load calls videoPlayer.setState(STATE_ERROR) and startVideo(); at
     * the group's end it toasts instead.
     */
    private void autoPlayNext() {
        if (autoPlayCheckBox.isChecked() && currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < (currentEpisodes.size() - 1)) {
                autoNextPending = true;
                episodeIndex++;
                playEpisode(currentEpisodes.get(episodeIndex), episodeIndex);
            } else
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }


    private void exitWithAd() {
        long installTime = AppUtils.getInstallDays(this);
        long limitInstallDay = RemoteConfigKt.getLimitTimeInstall();
        long limitTimeShowAds = RemoteConfigKt.getLimitTimeShowAd();
        // Times here are in minutes since the epoch. If start_time_show_ad is missing, the default
        // is "now", so the elapsed value is 0 and the ad shows only if the remote limit is 0 or
        // less.
        long lastShowAdsTime = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / (60 * 1000));
        // Example: stored 1000, now 1030, so 30 minutes have passed, which passes a limit of 30.
        long elapsedMinutes = (System.currentTimeMillis() / (60 * 1000)) - lastShowAdsTime;
        // All three checks must pass: ads allowed, install age at least the limit, and enough
        // minutes since the stored time. Either way the activity finishes.
        if (AppUtils.shouldShowAds(this) && installTime >= limitInstallDay && elapsedMinutes >= limitTimeShowAds) {
            interstitialAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            interstitialAd.onBackPressed();
            finish();
        } else
            finish();
    }


    /**
     * The toast depends on whether MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION equals
     * SCREEN_ORIENTATION_SENSOR. The current FULLSCREEN_ORIENTATION is then passed to
     * ScreenLockHelper.toggleLock. Any exception is swallowed.
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached through player event 104. It copies videoPlayer.dataSource.index into qualityIndex so
     * the quality dialog checks the source the player is using; nothing changes while dataSource
     * is null.
     */
    private void syncQualityIndex() {
        if (videoPlayer != null && videoPlayer.dataSource != null)
            qualityIndex = videoPlayer.dataSource.index;
    }


    /**
     * Offered once the first page load finds a saved entry for this video. Both buttons delete
     * that entry first, so the same entry isn't offered a second time.
     */
    private void showResumeDialog(Episode episode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);
        TextView content = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView cancelView = (TextView) dialog.findViewById(R.id.tvCancel);
        TextView okView = (TextView) dialog.findViewById(R.id.tvOK);
        // The text mixes HTML font tags with the saved episode name and its formatted position.
        // The two-argument Html.fromHtml is used from Android 7.0, and the older form below that.
        String infoString = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + episode.getName() + "</font> " +
                getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" +
                AppUtils.formatDuration((int) episode.getTimeCurrent()) + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            content.setText(Html.fromHtml(infoString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            content.setText(Html.fromHtml(infoString));
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel starts from the beginning of the first episode through firstEpisodeUrl.
                historyStore.removeEpisodeHistory(video.getLink());
                LoadVideoSourcesTask loadVideoSourcesTask = new LoadVideoSourcesTask();
                loadVideoSourcesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
                dialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK switches to the saved group (getPlaylist) and plays the saved position from
                // its saved time.
                historyStore.removeEpisodeHistory(video.getLink());
                SwitchChapterGroupTask switchChapterGroupTask = new SwitchChapterGroupTask(episode.getPlaylist(), episode);
                switchChapterGroupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void stop() {

    }

    @Override
    public void refresh() {

    }

    class LoadServersTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Fetches the show page at the given URL, scrapes its servers and episodes, groups the
         * first server's episodes, and hands off to playback. It returns false only when offline;
         * parse failures are printed and still return true.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            // The player stays hidden until LoadVideoSourcesTask shows it.
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Starts from empty lists so a rerun never appends duplicates.
            allEpisodes.clear();
            currentEpisodes.clear();
            chapterGroups.clear();
            watchedMarks.clear();
            serverEpisodes.clear();
            serverNames.clear();
            try {
                if (video != null && video.getLink() != null) {
                    // Watched marks come from history before the network check, so they load even
                    // offline.
                    HashMap<String, String> temp = historyStore.getChapters(video.getLink());
                    watchedMarks.putAll(temp);
                }
                boolean isOnline = AppUtils.isNetworkAvailable(PlayAniSubHdActivity.this);
                if (!isOnline) {
                    return false;
                }
                String response = HttpHelper.getInstance().getResponse(strings[0], null);
                Document doc = Jsoup.parse(response);
                if (doc != null) {
                    Elements elements = doc.select("div.servers div.server div.name");
                    int index = 0;
                    // Each server name element gets its own list of episodes from the episode
                    // links.
                    for (Element nameElement : elements) {
                        // Select chap
                        Elements elementsChap = nameElement.parent().select("div.episodes ul li a");
                        ArrayList<Episode> episodes = new ArrayList<Episode>();
                        for (Element anchor : elementsChap) {
                            Episode episodeTemp = new Episode();
                            String chapLink = anchor.attr("href");
                            String chapData = anchor.attr("id");
                            // Links missing an href or an id are skipped. The id becomes the
                            // episode ID.
                            if (chapLink != null && !chapLink.isEmpty()
                                    && chapData != null && !chapData.isEmpty()) {
                                // The film ID is whatever follows the last "-" in the path before
                                // the last "/". For "/show/abc-123/ep-1" this gives
                                // "/show/abc-123" and then "123".
                                String tempFilmID = chapLink.substring(0, chapLink.lastIndexOf("/"));
                                if (!tempFilmID.isEmpty()) {
                                    tempFilmID = tempFilmID.substring(tempFilmID.lastIndexOf("-") + 1);
                                    episodeTemp.setLink(chapLink);
                                    episodeTemp.setName(anchor.text());
                                    episodeTemp.setFilmID(tempFilmID);
                                    episodeTemp.setEpisodeID(chapData);
                                    //Neu co data thi moi add chapter
                                    episodes.add(episodeTemp);
                                }
                            }
                        }
                        // Servers with no usable episode are skipped and don't use up an index, so
                        // keys stay "0", "1", … with no gaps. A name of null falls back to "Server
                        // n", counting from 1.
                        if (episodes.size() > 0) {
                            String serverName = nameElement.text();
                            if (serverName != null)
                                serverNames.add(serverName);
                            else
                                serverNames.add("Server " + (index + 1));
                            serverEpisodes.put(index + "", episodes);
                            index++;
                        }
                    }
                }
                if (serverEpisodes.size() > 0) {
                    // The first load always starts on server "0".
                    ArrayList<Episode> tempEpisode = serverEpisodes.get("0");
                    allEpisodes.addAll(tempEpisode);
                }
                if (allEpisodes != null && allEpisodes.size() > 0) {
                    firstEpisodeUrl = baseUrl + "playlist/" + allEpisodes.get(0).getFilmID() + "/episode/" + allEpisodes.get(0).getEpisodeID();
                    // Split the episodes into groups of 100
                    int quotient = allEpisodes.size() / 100;
                    int remainder = allEpisodes.size() % 100;
                    if (quotient > 0) {
                        int index = 0;
                        for (int i = 1; i <= quotient; i++) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> episodes = new ArrayList<>();
                            // index carries over between groups, so group i covers positions
                            // (i-1)*100 to i*100-1.
                            for (int j = index; j < i * 100; j++) {
                                episodes.add(allEpisodes.get(j));
                                ++index;
                            }
                            if (episodes.size() > 0) {
                                chapterGroup.setChapterArrayList(episodes);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - " + episodes.get(episodes.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }
                        if (remainder > 0) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> episodes = new ArrayList<>();
                            for (int j = index; j < allEpisodes.size(); j++) {
                                episodes.add(allEpisodes.get(j));
                                ++index;
                            }
                            if (episodes.size() > 0) {
                                chapterGroup.setChapterArrayList(episodes);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - " + episodes.get(episodes.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }
                    } else {
                        // Fewer than 100 episodes make one group, and that group holds allEpisodes
                        // itself rather than a copy.
                        ChapterGroup chapterGroup = new ChapterGroup();
                        chapterGroup.setChapterArrayList(allEpisodes);
                        chapterGroup.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                        chapterGroups.add(chapterGroup);
                    }
                    if (chapterGroups.size() > 0) {
                        ArrayList<Episode> chapters = chapterGroups.get(0).getChapterArrayList();
                        currentEpisodes.addAll(chapters);
                        //Them lich su
                        if (!historyStore.isChapterSaved(video.getLink(), groupIndex + "-" + episodeIndex)) {
                            historyStore.addChapter(video.getLink(), groupIndex + "-" + episodeIndex);
                            watchedMarks.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
                        }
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
            // Even after a false result the adapters are still built over the empty lists, and the
            // episode_broken toast follows because firstEpisodeUrl stays null.
            if (!result) {
                Toast.makeText(PlayAniSubHdActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (serverNames.size() > 0)
                serverNameView.setText(serverNames.get(0));
            if (currentEpisodes.size() > 0) {
                String title = getResources().getString(R.string.episode) + " " + currentEpisodes.get(0).getName();
                episodeLabel = getResources().getString(R.string.episode) + "-" + currentEpisodes.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
            // The adapters are created here with the same list instances that later tasks refill,
            // so their updates only need notifyDataSetChanged.
            episodeGroupAdapter = new PlaylistAdapter(PlayAniSubHdActivity.this, chapterGroups, PlayAniSubHdActivity.this);
            playlistView.setAdapter(episodeGroupAdapter);
            episodeAdapter = new ChapterAdapter(PlayAniSubHdActivity.this, currentEpisodes, PlayAniSubHdActivity.this, watchedMarks);
            chapterView.setAdapter(episodeAdapter);
            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
            // A saved resume entry with a link opens the resume dialog. Otherwise the first
            // episode's sources load directly.
            if (firstEpisodeUrl != null && !firstEpisodeUrl.isEmpty()) {
                Episode recentEpisode = historyStore.getEpisodeHistory(video.getLink());
                if (recentEpisode != null && recentEpisode.getLink() != null) {
                    showResumeDialog(recentEpisode);
                } else {
                    LoadVideoSourcesTask loadVideoSourcesTask = new LoadVideoSourcesTask();
                    loadVideoSourcesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
                }
            } else {
                Toast.makeText(PlayAniSubHdActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class LoadVideoSourcesTask extends AsyncTask<String, Integer, Boolean> {
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private int loadedIndex = 0;
        /**
         * Fetches one playlist URL, turns its sources into qualityUrls, and sets up the player
         * with them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourcesTask = this;
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            // Download and seek controls stay disabled while sources are fetched, and
            // onPostExecute enables them again.
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                boolean isOnline = AppUtils.isNetworkAvailable(PlayAniSubHdActivity.this);
                if (!isOnline) {
                    // Offline returns before any source is added, so the player is set up with
                    // an empty map.
                    return false;
                }
                String response = HttpHelper.getInstance().getResponse(strings[0], null);
                if (response != null && !response.isEmpty()) {
                    ArrayList<QualitySource> sources = AppUtils.parseVideoSources(response);
                    for (int i = 0; i < sources.size(); i++) {
                        QualitySource qualitySource = sources.get(i);
                        String src = qualitySource.getSrc();
                        // Google Drive and Docs links are turned into playable URLs by
                        // AppUtils.resolveVideoSource before storing.
                        if (src.contains("drive.google.com") || src.contains("docs.google.com")) {
                            src = AppUtils.resolveVideoSource(src);
                        }
                        // A repeated quality label replaces the earlier URL but keeps its original
                        // position in the map.
                        loadedUrls.put(qualitySource.getQuality(), src);
                    }
                }
                loadedIndex = 0;
                if (loadedUrls.size() > 0) {
                    // Prefer the 720p source when present
                    int index = 0;
                    // Picks the first label containing "720". For "360p", "720p", "1080p" the
                    // index is 1; with no match it stays 0.
                    for (String quality : loadedUrls.keySet()) {
                        if (quality.contains("720")) {
                            loadedIndex = index;
                            break;
                        }
                        index++;
                    }
                } else {
                    // With no sources, a single "Error" entry pointing at the remote-config error
                    // link is stored, so the player always gets one item.
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeSourcesTask != this) {
                return;
            }
            if (!result)
                Toast.makeText(PlayAniSubHdActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);
            // The action bar title, which MarkWatchedTask sets to the episode name, wins over the
            // header text.
            String tmpTitle = titleView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                tmpTitle = getSupportActionBar().getTitle().toString();
            }
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();

            // A pending resume position is handed to the player once and then reset to -1.
            if (resumeTimeMs != -1) {
                videoPlayer.seekToInAdvance = resumeTimeMs;
                resumeTimeMs = -1;
            }
            // The player gets the whole quality map and starts at qualityIndex, the same position
            // the quality dialog later shows as checked.
            qualityUrls.clear();
            qualityUrls.putAll(loadedUrls);
            qualityIndex = loadedIndex;
            videoPlayer.setUp(qualityUrls, tmpTitle, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // The cover image is loaded into the player's thumbImageView only when the video has
            // a non-empty cover URL.
            if (video.getCover() != null && !video.getCover().isEmpty()) {
                Picasso.get().load(video.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }
            // After a next, previous or auto-next request, both flags are cleared and the player
            // is given setState(STATE_ERROR) and startVideo().
            if (autoNextPending || previousPending) {
                autoNextPending = false;
                previousPending = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }
            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the groups after a server switch, using the same 100-per-group split as
     * LoadServersTask but for the serverIndex list. It starts no playback.
     */
    class BuildChapterGroupsTask extends AsyncTask<Integer, Integer, Boolean> {
        private final ArrayList<ChapterGroup> builtGroups = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            try {
                // Requires a key for serverIndex. With fewer servers than that index the lists
                // stay empty and the "no episode" toast follows.
                if (serverEpisodes.size() > serverIndex) {
                    ArrayList<Episode> tempEpisode = serverEpisodes.get(serverIndex + "");
                    allEpisodes.addAll(tempEpisode);
                    if (allEpisodes.size() > 0) {
                        int quotient = allEpisodes.size() / 100;
                        int remainder = allEpisodes.size() % 100;
                        if (quotient > 0) {
                            int index = 0;
                            for (int i = 1; i <= quotient; i++) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> episodes = new ArrayList<>();
                                for (int j = index; j < i * 100; j++) {
                                    episodes.add(allEpisodes.get(j));
                                    ++index;
                                }
                                if (episodes.size() > 0) {
                                    chapterGroup.setChapterArrayList(episodes);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - " + episodes.get(episodes.size() - 1).getName());
                                    builtGroups.add(chapterGroup);
                                }
                            }
                            if (remainder > 0) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> episodes = new ArrayList<>();
                                for (int j = index; j < allEpisodes.size(); j++) {
                                    episodes.add(allEpisodes.get(j));
                                    ++index;
                                }
                                if (episodes.size() > 0) {
                                    chapterGroup.setChapterArrayList(episodes);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - " + episodes.get(episodes.size() - 1).getName());
                                    builtGroups.add(chapterGroup);
                                }
                            }
                        } else {
                            // As in LoadServersTask, a server with fewer than 100 episodes gets
                            // one group holding allEpisodes itself.
                            ChapterGroup chapterGroup = new ChapterGroup();
                            chapterGroup.setChapterArrayList(allEpisodes);
                            chapterGroup.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                            builtGroups.add(chapterGroup);
                        }
                        if (builtGroups.size() > 0) {
                            // The new server always opens on its first group.
                            ArrayList<Episode> chapters = builtGroups.get(0).getChapterArrayList();
                            builtEpisodes.addAll(chapters);
                        }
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
            chapterGroups.addAll(builtGroups);
            currentEpisodes.addAll(builtEpisodes);
            if (allEpisodes.size() <= 0) {
                Toast.makeText(PlayAniSubHdActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }
            // Normally both adapters already exist from the first load. The fallback creates them
            // over the shared lists.
            if (episodeGroupAdapter != null) {
                episodeGroupAdapter.notifyDataSetChanged();
            } else {
                episodeGroupAdapter = new PlaylistAdapter(PlayAniSubHdActivity.this, chapterGroups, PlayAniSubHdActivity.this);
                playlistView.setAdapter(episodeGroupAdapter);
            }
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            } else {
                episodeAdapter = new ChapterAdapter(PlayAniSubHdActivity.this, currentEpisodes, PlayAniSubHdActivity.this, watchedMarks);
                chapterView.setAdapter(episodeAdapter);
            }
            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Records the episode at position in the current group as watched and marks it as current in
     * the adapter. The UI thread then puts its name in the header and action bar.
     */
    class MarkWatchedTask extends AsyncTask<Void, Integer, Void> {
        private Episode episode;
        private int position;
        private String addedKey;

        public MarkWatchedTask(Episode episode, int position) {
            this.episode = episode;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The key is groupIndex + "-" + position, so the same position in different groups has
            // different marks. A key that is already saved is not added again.
            if (video != null && video.getLink() != null && !historyStore.isChapterSaved(video.getLink(), groupIndex + "-" + position)) {
                historyStore.addChapter(video.getLink(), groupIndex + "-" + position);
                addedKey = groupIndex + "-" + position;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (addedKey != null) {
                watchedMarks.put(addedKey, addedKey);
                episodeAdapter.setWatchedMap(watchedMarks);
            }
            // Runs even when the mark already existed, so the highlighted item always follows the
            // episode being played.
            episodeAdapter.setCurrentIndex(position);
            String title = getResources().getString(R.string.episode) + " " + episode.getName();
            titleView.setText(title);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);
            // One refresh redraws both the watched marks and the current-item highlight.
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes chapterGroups[position] the current group. When given an episode, it then resumes that
     * episode from its saved time.
     */
    class SwitchChapterGroupTask extends AsyncTask<Void, Integer, Void> {
        private int position;
        private Episode episode;

        public SwitchChapterGroupTask(int position, Episode episode) {
            this.position = position;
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
            // Without the saved group, the first episode is loaded from the start instead.
            if (position >= chapterGroups.size()) {
                loadingProgress.setVisibility(View.GONE);
                if (episode != null) {
                    LoadVideoSourcesTask loadVideoSourcesTask = new LoadVideoSourcesTask();
                    loadVideoSourcesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
                }
                return;
            }
            // currentEpisodes is refilled in place, so the episode adapter, which was given this
            // list, only needs the refresh below.
            groupIndex = position;
            currentEpisodes.clear();
            episodeGroupAdapter.setSelectedIndex(position);
            ArrayList<Episode> chapters = chapterGroups.get(position).getChapterArrayList();
            currentEpisodes.addAll(chapters);
            episodeAdapter.setCurrentGroup(groupIndex);
            loadingProgress.setVisibility(View.GONE);
            if (episodeGroupAdapter != null)
                episodeGroupAdapter.notifyDataSetChanged();
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
            // A null episode means a plain group switch with no playback.
            if (episode != null) {
                // A saved position beyond the group's size falls back to the first episode from
                // the start, and episodeIndex and playingGroupIndex still name it.
                if (currentEpisodes.size() > episode.getPosition()) {
                    episodeIndex = episode.getPosition();
                    resumeTimeMs = episode.getTimeCurrent();
                    playEpisode(currentEpisodes.get(episodeIndex), episodeIndex);
                } else {
                    LoadVideoSourcesTask loadVideoSourcesTask = new LoadVideoSourcesTask();
                    loadVideoSourcesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
                }
            }
        }
    }


    /**
     * Maps the player's event codes to actions in this activity. Codes not listed are ignored.
     */
    class PlayerActionListener implements PlayerEventListener2 {

        private PlayerActionListener() {
        }

        // Reacts to the event codes sent by the player
        @Override
        public void onPlayerEvent(int what, Object data, int screen, Object... extraObj) {
            switch (what) {
                // 6 triggers auto-play of the next episode, which happens only while the auto-play
                // box is ticked.
                case 6:
                    autoPlayNext();
                    break;
                // 7 and 8 switch the player's image display type between ADAPTER and FILL_PARENT.
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                // 13 and 14 flag the coming load with autoNextPending or previousPending before
                // stepping within the current group.
                case 13:
                    autoNextPending = true;
                    playNextEpisode();
                    break;
                case 14:
                    previousPending = true;
                    playPreviousEpisode();
                    break;
                // 15 and 16 are the same 10-second seeks as the on-screen rewind and forward
                // buttons.
                case 15:
                    rewind();
                    break;
                case 16:
                    fastForward();
                    break;
                case 17:
                    toggleLockScreen();
                    break;
                // 104 copies the player's current quality position into qualityIndex.
                case 104:
                    syncQualityIndex();
                    break;
                default:
                    break;
            }
        }
    }

}
