/*
 * Plays the episodes of one title in an embedded video player. On start it fetches the page named
 * by the intent's link and parses server names and episode links into one list per server. It
 * splits the chosen server's list into groups of at most 100, shows the first group, and then
 * either offers to resume a saved episode or loads the first one. Loading an episode fetches a
 * second page keyed by the episode's numeric suffix, collects its <source> URLs by quality label
 * and hands that map to the player. The list and map fields are created once in initData and
 * afterwards only cleared and refilled, because the adapters and background tasks all share those
 * same instances.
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

import unnamed.ChapterAdapter;
import unnamed.ChapterGroup;
import unnamed.AnimeDatabase;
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
import unnamed.AppUtils;

public class PlayAnimeVNActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {
    /**
     * Position in qualityLinks' key order of the stream being played; it is passed to the player's
     * setUp and is also the preselected row of the quality dialog.
     */
    private int qualityIndex = 0;
    private Tracker mTracker;

    /**
     * siteUrl is prefixed to each relative episode href; baseVideoUrl gets an episode id appended
     * to form the source page URL; firstEpisodeLink is the first episode of server 0 and is the
     * fallback whenever no saved episode can be resumed.
     */
    private String siteUrl, baseVideoUrl, firstEpisodeLink;
    /**
     * Index into serverNames and the key (as a string) into serverEpisodes; it stays 0 until the
     * server dialog changes it.
     */
    private int serverIndex;

    private MediaItem video;
    /**
     * URL of the title page that EpisodeListLoadTask fetches and parses.
     */
    private String link;

    /**
     * Maps quality label to stream URL in insertion order, so dialog row i and the index given to
     * setUp point at the same entry; it is cleared before each episode or server change and
     * refilled by VideoSourceLoadTask.
     */
    private LinkedHashMap<String, String> qualityLinks;

    //View
    private ProgressBar loadingProgress;
    private TextView titleView, viewCountView, moreButtonView;
    private RelativeLayout videoInfoLayout;
    private ScrollView infoScrollView;
    private LinearLayout nextChapterLayout, downloadLayout, qualityLayout, serverLayout, bugReportLayout, adsBannerLayout, forwardLayout, rewindLayout;

    //Recycle view chap
    private RecyclerView.LayoutManager chapterLayoutManager;
    private RecyclerView chapterRecycler;

    //Movie Info
    private LinearLayout movieInfoLayout;
    private ImageView closeImage;
    private TextView movieTitleView, movieContentView, serverNameView;

    //Video
    private MyJZVideoPlayerStandard videoPlayer;
    private LinearLayout playerLoadingLayout;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    private SensorManager sensorManager;

    //Layout playlist
    private RecyclerView playlistRecycler;
    private ProgressBar playlistProgress;
    private RecyclerView.LayoutManager playlistLayoutManager;

    //Playlist
    private ArrayList<ChapterGroup> episodeGroups;
    /**
     * allEpisodes holds every episode of the current server; episodes holds only the group
     * currently shown, and chapterAdapter renders that list, so it must be changed in place.
     */
    private ArrayList<Episode> episodes, allEpisodes;
    /**
     * Keys are "0", "1", … in page order, which is why size() > serverIndex is enough to know a
     * key exists.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    /**
     * Watched markers keyed "group-episode", for example "0-3" for the fourth episode of the first
     * group; the key and the value are the same string.
     */
    private HashMap<String, String> watchedMap;
    private ArrayList<String> serverNames;

    private ChapterAdapter chapterAdapter;
    private PlaylistAdapter playlistAdapter;

    /**
     * playlistIndex selects the group shown in episodes and episodeIndex selects the playing
     * episode within the group at playingPlaylistIndex; together they form watch-history keys and
     * are saved into an Episode's playlist and position fields.
     */
    private int playlistIndex = 0, episodeIndex = 0;
    private int playingPlaylistIndex = 0;
    // The VideoSourceLoadTask started last; results of earlier ones are dropped.
    private VideoSourceLoadTask activeSourceTask;
    private AnimeDatabase watchHistory;
    private LinearLayout infoLayout, playlistLayout, episodeLayout;
    private TextView playlistTitleView, episodeTitleView;
    private CheckBox autoPlayCheckBox;

    //Download video
    public static int downloadId = 700;
    /**
     * Assigned in registerDownloadReceivers and used only by the system-download branch of
     * downloadVideo.
     */
    private DownloadManager downloadManager = null;

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    //broadcast
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        // Registered for DownloadManager's completion broadcast; for downloads this screen queued
        // the toast names whatever video this screen currently holds.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + video.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered for DownloadManager's notification-clicked broadcast and shows the "downloading"
     * message for the current video.
     */
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + video.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Joined as videoName_episodeName to title downloads; episodeName is rebuilt each time an
     * episode is loaded.
     */
    private String videoName = "", episodeName = "";

    /**
     * Set just before an episode change made by a player event or auto-play, and consumed by
     * VideoSourceLoadTask.onPostExecute to make extra player calls once the new source is set up.
     */
    private boolean autoNextPending = false, autoPrevPending = false;
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Preferences file holding display_mode, mode_download and start_time_show_ad.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * 1 selects the night colours and dialog style; any other value keeps the defaults.
     */
    private int displayMode;
    /**
     * -1 means no resume; otherwise it is the saved playback position that the next
     * VideoSourceLoadTask writes into the player once and then resets.
     */
    private long resumePosition = -1;

    /**
     * The setup order matters: initViews reads the intent extras and finds the views that initData
     * writes into, and applyTheme needs the displayMode that initData reads from preferences.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        initViews();
        initData();
        setClickListeners();
        applyTheme(displayMode);
        loadAdBanner();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /**
     * Only mode 1 changes anything, so the layout's default colours stand for every other mode.
     */
    private void applyTheme(int mode) {
        // 1 = night mode
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Sends a screen-view hit, then registers the accelerometer listener that onPause unregisters,
     * so the pair stays balanced across pause and resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("PlayAnimeVNActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Any failure while attaching the sensor or calling the player is swallowed so that
        // resuming never crashes.
        try {
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the "video" and "link" extras first, because initData and both load tasks depend on
     * them, then finds every view and configures the two recycler views.
     */
    public void initViews() {
        video = (MediaItem) getIntent().getSerializableExtra("video");
        link = getIntent().getStringExtra("link");

        loadingProgress = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreButtonView = findViewById(R.id.tvMore);
        chapterRecycler = findViewById(R.id.rvChapter);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        nextChapterLayout = findViewById(R.id.lnNextChap);
        downloadLayout = findViewById(R.id.lnDownload);
        qualityLayout = findViewById(R.id.lnQuality);
        infoScrollView = findViewById(R.id.svInfo);
        serverLayout = findViewById(R.id.lnServer);
        bugReportLayout = findViewById(R.id.lnBug);
        serverNameView = findViewById(R.id.tvServer);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);

        // Episode buttons are laid out six per row.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);

        movieInfoLayout = findViewById(R.id.lnInfoMovie);
        closeImage = findViewById(R.id.ivClose);
        movieTitleView = findViewById(R.id.titleMovie);
        movieContentView = findViewById(R.id.contentMovie);
        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);

        videoPlayer = findViewById(R.id.video_player);
        // The player routes its events to PlayerCallback, which maps event codes to episode
        // changes, seeking, lock toggling and quality syncing.
        videoPlayer.topContainer.setVisibility(View.GONE);
        JZVideoPlayer.setJzUserAction(new PlayerCallback());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        playlistProgress = findViewById(R.id.pbLoadingPlaylist);
        playlistRecycler = findViewById(R.id.rvPlaylist);
        // The group list scrolls horizontally, one item per group of up to 100 episodes.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);

        infoLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);
        playlistTitleView = findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(R.id.tvTitleEpisode);
        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);

        // The sensor manager and listener are created here and registered and unregistered in
        // onResume and onPause.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    /**
     * Undoes what onResume registered; errors are ignored just as they are on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
        }
    }

    /**
     * Both receivers are created as field initializers and registered in initData, so they are
     * always unregistered here; the player's current URL is passed on before the static player
     * call.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Creates every shared collection once, before any task can touch them, then fills the header
     * from the intent's video and starts the page load.
     */
    @SuppressLint("UseSparseArrays")
    public void initData() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // A missing key falls back to 0, which is the day theme.
        displayMode = prefs.getInt("display_mode", 0);

        // Receivers are registered here and unregistered in onDestroy, so initData must run
        // exactly once per activity instance.
        registerDownloadReceivers();

        qualityLinks = new LinkedHashMap<>();
        watchHistory = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        allEpisodes = new ArrayList<>();
        episodes = new ArrayList<>();
        episodeGroups = new ArrayList<>();

        // Both URLs come from remote configuration; the episode base has an id and a player
        // parameter appended in VideoSourceLoadTask.
        baseVideoUrl = RemoteConfigKt.getConfigEpisodeVn();
        siteUrl = RemoteConfigKt.getConfigDomain4();

        // Without a video the header stays empty; later code still calls video.getLink() and
        // video.getCover().
        if (video != null) {
            titleView.setText(video.getName());
            viewCountView.setText(video.getDescription());
            movieContentView.setText(video.getDescription());
            movieTitleView.setText(video.getName());
            videoName = video.getName();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(video.getName());
            }
        }

        // Runs on the thread pool so that it can overlap with the other tasks started later.
        new EpisodeListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    /**
     * Every clickable control is routed to the single onClick dispatcher.
     */
    public void setClickListeners() {
        moreButtonView.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugReportLayout.setOnClickListener(this);
    }

    /**
     * Fetches and parses the title page, builds the per-server episode lists and the groups for
     * server 0, then creates the adapters and starts playback or the resume prompt.
     */
    private class EpisodeListLoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        /**
         * Returns false only when the network is unavailable; a parse or HTTP exception is printed
         * and still returns true, leaving whatever lists were filled so far.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // All shared lists are emptied first so that the run rebuilds them from scratch.
            allEpisodes.clear();
            episodes.clear();
            episodeGroups.clear();
            watchedMap.clear();
            serverEpisodes.clear();
            serverNames.clear();

            try {
                // Watched markers come from the local database before the network check, so they
                // are available even offline.
                if (video != null && video.getLink() != null) {
                    HashMap<String, String> watchedKeys = watchHistory.getChapters(video.getLink());
                    watchedMap.putAll(watchedKeys);
                }

                if (!AppUtils.isNetworkAvailable(PlayAnimeVNActivity.this)) {
                    return false;
                }

                // The HTTP response body is parsed with Jsoup; each ".sv" block under the episode
                // list area stands for one server.
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(params[0], null));
                if (document != null) {
                    Elements sourceServers = document.select("#main #tools-wrapper #_listep .sv");
                    int index = 0;
                    for (Element sv : sourceServers) {
                        Element svName = sv.select(".svname").first();
                        if (svName != null) {
                            // Colons are stripped from the server label; a server without a
                            // ".svname" child is named "Server N", counting from 1.
                            serverNames.add(svName.text().replace(":", ""));
                        } else {
                            serverNames.add("Server " + (index + 1));
                        }
                        Elements resList = sv.select(".svep a");
                        ArrayList<Episode> tmpEpisodes = new ArrayList<>();
                        for (Element source : resList) {
                            Episode episode = new Episode();
                            // Hrefs are relative, so siteUrl is prepended to make each episode
                            // link absolute.
                            episode.setLink(siteUrl + source.attr("href"));
                            episode.setName(source.text());
                            tmpEpisodes.add(episode);
                        }
                        // Lists are stored under the string form of their position, so the first
                        // server is "0".
                        serverEpisodes.put("" + index, tmpEpisodes);
                        index++;
                    }
                }

                // Default server 0
                if (serverEpisodes.size() > 0) {
                    // The first server is always the one shown initially.
                    ArrayList<Episode> fullList = serverEpisodes.get("0");
                    allEpisodes.addAll(fullList);
                }

                if (allEpisodes != null && allEpisodes.size() > 0) {
                    firstEpisodeLink = allEpisodes.get(0).getLink();

                    // Splits the episodes into groups of 100, for example 250 episodes give
                    // groupCount 2 and remainder 50, so the groups are 0–99, 100–199 and 200–249.
                    int groupCount = allEpisodes.size() / 100;
                    int remainder = allEpisodes.size() % 100;
                    if (groupCount > 0) {
                        int nextIndex = 0;
                        for (int i = 1; i <= groupCount; i++) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<>();
                            // nextIndex carries over between iterations, so group i takes indices
                            // (i-1)*100 through i*100-1.
                            while (nextIndex < (i * 100)) {
                                groupEpisodes.add(allEpisodes.get(nextIndex));
                                nextIndex++;
                            }
                            if (groupEpisodes.size() > 0) {
                                chapterGroup.setChapterArrayList(groupEpisodes);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getName() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                episodeGroups.add(chapterGroup);
                            }
                        }
                        // The remainder after the full hundreds becomes the last, shorter group.
                        if (remainder > 0) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<>();
                            while (nextIndex < allEpisodes.size()) {
                                groupEpisodes.add(allEpisodes.get(nextIndex));
                                nextIndex++;
                            }
                            if (groupEpisodes.size() > 0) {
                                chapterGroup.setChapterArrayList(groupEpisodes);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getName() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                episodeGroups.add(chapterGroup);
                            }
                        }
                    } else {
                        // Fewer than 100 episodes, for example 80, give a single group holding
                        // allEpisodes as it is, named from its first and last episode.
                        ChapterGroup chapterGroup = new ChapterGroup();
                        chapterGroup.setChapterArrayList(allEpisodes);
                        chapterGroup.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                        episodeGroups.add(chapterGroup);
                    }

                    // The first group is shown first, matching the initial playlistIndex of 0.
                    if (episodeGroups.size() > 0) {
                        ArrayList<Episode> tmpList = episodeGroups.get(0).getChapterArrayList();
                        episodes.addAll(tmpList);

                        // Mark chap watched
                        if (!watchHistory.isChapterSaved(video.getLink(), playlistIndex + "-" + episodeIndex)) {
                            // Both indices are still 0 here, so the key is "0-0" and the first
                            // episode is marked watched as soon as the list loads.
                            watchHistory.addChapter(video.getLink(), playlistIndex + "-" + episodeIndex);
                            watchedMap.put(playlistIndex + "-" + episodeIndex, playlistIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reaching this point means the network was available, so no offline toast is shown
            // even if parsing failed.
            return true;
        }

        /**
         * Runs on the UI thread, fills the header and adapters from the lists built in the
         * background, then chooses between the resume prompt and playing the first episode.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayAnimeVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            if (serverNames.size() > 0) {
                serverNameView.setText(serverNames.get(0));
            }

            // The action bar title "Episode X" set here is later read back by VideoSourceLoadTask
            // as the player title.
            if (episodes.size() > 0) {
                String nameEpisode = getResources().getString(R.string.episode) + " " + episodes.get(0).getName();
                // episodeName uses a dash rather than a space because it becomes part of a
                // download file name.
                episodeName = getResources().getString(R.string.episode) + "-" + episodes.get(0).getName();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(nameEpisode);
                }
            }

            // Both adapters receive the shared lists themselves, which is why later code clears
            // and refills these lists and then only notifies the adapters.
            playlistAdapter = new PlaylistAdapter(PlayAnimeVNActivity.this, episodeGroups, PlayAnimeVNActivity.this);
            playlistRecycler.setAdapter(playlistAdapter);

            chapterAdapter = new ChapterAdapter(PlayAnimeVNActivity.this, episodes, PlayAnimeVNActivity.this, watchedMap);
            chapterRecycler.setAdapter(chapterAdapter);

            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);

            // An empty first link means no episodes were parsed, so nothing can play.
            if (firstEpisodeLink != null && !firstEpisodeLink.isEmpty()) {
                // A stored history entry with a link triggers the resume dialog; otherwise
                // playback starts at the first episode of server 0.
                Episode episode = watchHistory.getEpisodeHistory(video.getLink());
                if (episode != null && episode.getLink() != null) {
                    showRecentEpisodeDialog(episode);
                } else {
                    new VideoSourceLoadTask().executeOnExecutor(THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
            } else {
                Toast.makeText(PlayAnimeVNActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the playable sources for one episode link into qualityLinks, picks the default quality
     * and sets the player up with them.
     */
    private class VideoSourceLoadTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityLinks on the UI thread.
        private final LinkedHashMap<String, String> loadedLinks = new LinkedHashMap<>();
        private int loadedIndex = 0;

        @Override
        protected void onPreExecute() {
            // The download, forward and rewind controls stay disabled until the new source is in
            // place, and onPostExecute always re-enables them.
            super.onPreExecute();
            activeSourceTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        /**
         * As with the list task, only a missing network yields false; a parsing failure still
         * yields true.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayAnimeVNActivity.this)) {
                    return false;
                }

                // The id is whatever follows the last '-', for example a link ending in "-4521"
                // gives "4521", which is appended to baseVideoUrl together with the videojs player
                // parameter.
                String idEpisode = params[0].substring(params[0].lastIndexOf("-") + 1);
                String link = baseVideoUrl + idEpisode + "&player=videojs";

                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(link, null));
                // Every <source> element whose src starts with "http" is kept under its label
                // attribute, so two sources with the same label leave only the later URL.
                Elements videoElms = document.select("source");
                for (Element videoElm : videoElms) {
                    if (videoElm.attr("src") != null && videoElm.attr("src").startsWith("http")) {
                        String src = videoElm.attr("src");
                        // Drive- and Docs-hosted URLs are passed through
                        // AppUtils.resolveVideoSource before being stored.
                        if(src.contains("drive.google.com") || src.contains("docs.google.com")) {
                            src = AppUtils.resolveVideoSource(src);
                        }
                        loadedLinks.put(videoElm.attr("label"), src);
                    }
                }

                // Default quality 720px
                loadedIndex = 0;
                // Selects the first label containing "720" in insertion order, for example "360p",
                // "720p", "1080p" gives index 1; with no match the index stays 0.
                if (loadedLinks.size() > 0) {
                    int position = 0;
                    for (String quality : loadedLinks.keySet()) {
                        if (quality.contains("720")) {
                            loadedIndex = position;
                            break;
                        }
                        position++;
                    }
                } else {
                    // With no usable sources, a single "Error" entry pointing at a configured link
                    // keeps the map non-empty for the player.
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

        /**
         * Prefers the action bar title as the player title, restores a pending resume position,
         * sets up the player with the quality map and loads the cover art.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeSourceTask != this) {
                return;
            }
            qualityLinks.clear();
            qualityLinks.putAll(loadedLinks);
            qualityIndex = loadedIndex;

            if (!result) {
                Toast.makeText(PlayAnimeVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);

            // titleView is only the fallback, used when the action bar or its title is missing.
            String title = titleView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }

            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();
            // The resume position is applied before setUp and reset to -1 at once, so it affects
            // only this one load.
            if (resumePosition != -1) {
                videoPlayer.seekToInAdvance = resumePosition;
                resumePosition = -1;
            }
            videoPlayer.setUp(qualityLinks, title, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // The cover is loaded only when the video has a non-empty cover URL.
            if (video.getCover() != null && !video.getCover().isEmpty()) {
                Picasso.get().load(video.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }

            // Only loads triggered by next, previous or auto-play take these extra player calls;
            // both flags are cleared together so the next load starts clean.
            if (autoNextPending || autoPrevPending) {
                autoNextPending = false;
                autoPrevPending = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }

            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches by comparing the clicked view with each stored view reference.
     */
    @Override
    public void onClick(View view) {
        if (view == moreButtonView) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == nextChapterLayout) {
            playNextEpisode();
        } else if (view == downloadLayout) {
            startDownloadCheck();
        } else if (view == serverLayout) {
            // The server picker opens only after at least one server's episodes have been parsed.
            if (serverEpisodes.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (view == closeImage) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (view == forwardLayout) {
            seekForward();
        } else if (view == rewindLayout) {
            seekBackward();
        } else if (view == bugReportLayout) {
            reportBrokenEpisode();
        }
    }

    /**
     * Opens an email chooser carrying the current group and episode indices and the title name; a
     * device without an app that handles it gets a toast instead.
     */
    private void reportBrokenEpisode() {
        try {
            String content = "Báo cáo tập phim bị hỏng: " + "\nTập " + episodeIndex + " | " + playlistIndex + " trong phim " + video.getName() + " tại SV4";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The "message/rfc822" type limits the chooser to apps that handle email.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@animeapp.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
            if (emailIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves to the next episode within the current group only; at the group's last episode it
     * shows a toast and does not move to the next group.
     */
    private void playNextEpisode() {
        if (episodes != null && episodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < episodes.size() - 1) {
                int nextEpisodeIndex = episodeIndex + 1;
                Episode episode = episodes.get(nextEpisodeIndex);
                playEpisode(episode, nextEpisodeIndex);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoNextPending = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (playlistIndex != playingPlaylistIndex && playingPlaylistIndex < episodeGroups.size()) {
            playlistIndex = playingPlaylistIndex;
            episodes.clear();
            episodes.addAll(episodeGroups.get(playlistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistIndex);
            chapterAdapter.setCurrentGroup(playlistIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors playNextEpisode: at index 0 of the current group it shows a toast instead of
     * wrapping around.
     */
    private void playPreviousEpisode() {
        if (episodes != null && episodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex > 0) {
                int prevEpisodeIndex = episodeIndex - 1;
                Episode episode = episodes.get(prevEpisodeIndex);
                playEpisode(episode, prevEpisodeIndex);
            } else {
                autoPrevPending = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Jumps ahead by 10000 in PlaybackController's position units, capped at the duration, then
     * updates both progress views with the percentage.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long newPos = PlaybackController.getCurrentPosition() + 10000;
                // Example: a position of 115000 with a duration of 120000 gives 125000, which is
                // capped to 120000, that is 100 percent.
                if (newPos >= PlaybackController.getDuration()) {
                    newPos = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(newPos);
                long total = PlaybackController.getDuration();
                // Percentage of the duration, for example 30000 of 120000 gives 25; a zero
                // duration is replaced by 1 to avoid dividing by zero.
                int progress = (int) (newPos * 100 / (total == 0 ? 1 : total));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Jumps back by 10000 and floors the result at 0, then updates both progress views with the
     * same percentage formula as seekForward.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long newPos = PlaybackController.getCurrentPosition() - 10000;
                if (newPos < 0) {
                    newPos = 0;
                }
                PlaybackController.seekTo(newPos);
                long total = PlaybackController.getDuration();
                int progress = (int) (newPos * 100 / (total == 0 ? 1 : total));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adapter tap on an episode: the position is its index within the current group.
     */
    @Override
    public void onItemSelected(Episode item, int position) {
        playEpisode(item, position);
    }

    @Override
    public void onItemSelected(Episode item) {
    }

    /**
     * Records an episode as watched and marks it current in the adapter, then puts its title in
     * the header once back on the UI thread.
     */
    private class EpisodeWatchTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        /**
         * The constructor's index shadows the activity field, so the key uses the index captured
         * when the task was created, together with the activity's current playlistIndex.
         */
        private int episodeIndex;
        // The new watched key, put into watchedMap on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeWatchTask(Episode episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (video != null && video.getLink() != null) {
                // Only the first viewing writes to the database; repeats leave the stored markers
                // alone.
                if (!watchHistory.isChapterSaved(video.getLink(), playlistIndex + "-" + episodeIndex)) {
                    watchHistory.addChapter(video.getLink(), playlistIndex + "-" + episodeIndex);
                    watchedKey = playlistIndex + "-" + episodeIndex;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMap(watchedMap);
            }
            chapterAdapter.setCurrentIndex(episodeIndex);
            String title = getResources().getString(R.string.episode) + " " + episode.getName();
            titleView.setText(title);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches playback to the given episode of the current group, updating the index and clearing
     * the old sources before the history task and the source load start in parallel.
     */
    private void playEpisode(Episode episode, int index) {
        // Rebuilt first so that a download started during loading is named after the new episode.
        episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // Must be set before EpisodeWatchTask is constructed, which copies the value.
        episodeIndex = index;
        playingPlaylistIndex = playlistIndex;
        qualityIndex = 0;
        // Emptied so that VideoSourceLoadTask fills it only with the new episode's sources.
        qualityLinks.clear();

        new EpisodeWatchTask(episode, episodeIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new VideoSourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Lists the quality labels in map order with the current one checked; choosing a different row
     * updates qualityIndex and passes it to the player.
     */
    private void showQualityDialog() {
        CharSequence[] resolutionItem = new CharSequence[qualityLinks.size()];
        int index = 0;
        Iterator<String> iterator = qualityLinks.keySet().iterator();
        while (iterator.hasNext()) {
            resolutionItem[index++] = iterator.next();
        }
        if (index > 0) {
            // The two branches differ only in the night dialog style chosen by displayMode.
            if (displayMode == 1) {
                new AlertDialog.Builder(PlayAnimeVNActivity.this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality).setSingleChoiceItems(resolutionItem, qualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Reselecting the current row only closes the dialog.
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                videoPlayer.changeUrl(qualityIndex);
                            }
                        } catch (Exception ignored) {
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
            } else {
                new AlertDialog.Builder(PlayAnimeVNActivity.this)
                        .setTitle(R.string.select_quality).setSingleChoiceItems(resolutionItem, qualityIndex, new DialogInterface.OnClickListener() {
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
                }).setNegativeButton(R.string.cancel, null).create().show();
            }
        } else {
            Toast.makeText(PlayAnimeVNActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the parsed server names; choosing a new one empties the lists and the quality map,
     * refreshes the adapters and rebuilds the groups from that server's stored episodes without
     * fetching the page again.
     */
    private void showServerDialog() {
        CharSequence[] serverItem = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            serverItem[i] = serverNames.get(i);
        }

        // As in the quality dialog, the branches differ only in the night style.
        if (displayMode == 1) {
            new AlertDialog.Builder(PlayAnimeVNActivity.this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server).setSingleChoiceItems(serverItem, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (serverIndex != which) {
                        serverIndex = which;
                        playlistIndex = 0;
                        try {
                            serverNameView.setText(serverNames.get(serverIndex));
                            chapterAdapter.setCurrentGroup(playlistIndex);
                            playlistAdapter.setSelectedIndex(playlistIndex);
                            // Playback is not restarted here; the user picks an episode from the
                            // rebuilt list.
                            allEpisodes.clear();
                            episodeGroups.clear();
                            episodes.clear();
                            qualityLinks.clear();
                            chapterAdapter.notifyDataSetChanged();
                            playlistAdapter.notifyDataSetChanged();
                            new EpisodeGroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            new AlertDialog.Builder(PlayAnimeVNActivity.this)
                    .setTitle(R.string.select_server).setSingleChoiceItems(serverItem, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (serverIndex != which) {
                        serverIndex = which;
                        playlistIndex = 0;
                        try {
                            serverNameView.setText(serverNames.get(serverIndex));
                            chapterAdapter.setCurrentGroup(playlistIndex);
                            playlistAdapter.setSelectedIndex(playlistIndex);
                            allEpisodes.clear();
                            episodeGroups.clear();
                            episodes.clear();
                            qualityLinks.clear();
                            chapterAdapter.notifyDataSetChanged();
                            playlistAdapter.notifyDataSetChanged();
                            new EpisodeGroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Every item except the download action, including the up button, saves progress and leaves
     * through the ad check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.downloadAnime) {
            saveWatchProgress();
            exitWithAd();
            finish();
        } else {
            startDownloadCheck();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the current episode together with its group and index and the player position,
     * updating the existing history row or adding one; errors are ignored so that leaving never
     * fails.
     */
    private void saveWatchProgress() {
        try {
            // Guards against an index left over from a larger list, for example after a server
            // switch refilled the groups with fewer items.
            if (playingPlaylistIndex < episodeGroups.size() && episodeIndex < episodeGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode episode = episodeGroups.get(playingPlaylistIndex).getChapterArrayList().get(episodeIndex);
                // Position and playlist are the fields read back by PlaylistSwitchTask when the
                // user accepts the resume prompt.
                episode.setPosition(episodeIndex);
                episode.setPlaylist(playingPlaylistIndex);

                if(watchHistory.getEpisodeHistory(video.getLink()) != null && watchHistory.getEpisodeHistory(video.getLink()).getLink() != null) {
                    watchHistory.updateEpisodeHistory(video.getLink(), PlaybackController.getCurrentPosition(), episode);
                } else {
                    watchHistory.addEpisodeHistory(video.getLink(), episode, PlaybackController.getCurrentPosition());
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The system DownloadManager is fetched here for the default download mode.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Requires a current player URL; on Android 6 and later it first requests storage permission,
     * and onRequestPermissionsResult resumes the download with request code 1 once it is granted.
     */
    private void startDownloadCheck() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        // Returns without downloading; the permission callback calls downloadVideo
                        // on grant.
                        ActivityCompat.requestPermissions(this, permissions, 1);
                        return;
                    }
                }
                downloadVideo();
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the URL the player is currently using, either through the system DownloadManager
     * or through a VideoDownloadTask, as chosen by the mode_download preference.
     */
    private void downloadVideo() {
        if (AppUtils.isExternalStorageMounted()) {
            // Example: videoName "A/B" with episodeName "Episode-5" gives "A/B_Episode-5", which
            // becomes "A-B_Episode-5.mp4" once '/' is replaced in the file name.
            String titleVideo = videoName + "_" + episodeName;
            int modeDownload = prefs.getInt("mode_download", 0);
            // 0 = system download manager
            if (modeDownload == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Allows Wi-Fi and mobile data but not roaming, and keeps a notification that
                // stays visible after completion.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + titleVideo)
                        .setDescription(video.getDescription()).setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + titleVideo.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // Each in-app download gets the next id from a static counter that starts at 700,
                // so the first one is 701, and it is recorded in AppUtils.items together with its
                // task.
                downloadId++;
                VideoDownloadTask videoDownloadTask = new VideoDownloadTask(this, downloadId, titleVideo, videoPlayer.getCurrentUrl().toString());
                videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(videoDownloadTask, downloadId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Group selection callback: out-of-range positions and the group already shown are ignored,
     * and the switch is made with no episode, so nothing starts playing.
     */
    @Override
    public void onPositionSelected(int position) {
        if (episodeGroups.size() > position) {
            if (playlistIndex != position) {
                new PlaylistSwitchTask(position, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Request code 1 is the one used by startDownloadCheck; a grant continues straight into
     * downloadVideo.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Rebuilds the groups and the first group's episodes from the stored list of serverIndex after
     * a server switch, using the same 100-per-group split as the initial load.
     */
    private class EpisodeGroupLoadTask extends AsyncTask<Integer, Void, Boolean> {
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
        protected Boolean doInBackground(Integer... params) {
            try {
                // Keys are consecutive from "0", so this check ensures the key for serverIndex
                // exists.
                if (serverEpisodes.size() > serverIndex) {
                    // The caller has already cleared allEpisodes, so addAll produces exactly this
                    // server's list.
                    ArrayList<Episode> fullList = serverEpisodes.get("" + serverIndex);
                    allEpisodes.addAll(fullList);
                    if (allEpisodes.size() > 0) {
                        // Same grouping as the initial load, for example 100 episodes give
                        // groupCount 1 and remainder 0, so there is one full group and no
                        // remainder group.
                        int groupCount = allEpisodes.size() / 100;
                        int remainder = allEpisodes.size() % 100;
                        if (groupCount > 0) {
                            int nextIndex = 0;
                            for (int i = 1; i <= groupCount; i++) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<>();
                                while (nextIndex < (i * 100)) {
                                    groupEpisodes.add(allEpisodes.get(nextIndex));
                                    nextIndex++;
                                }
                                if (groupEpisodes.size() > 0) {
                                    chapterGroup.setChapterArrayList(groupEpisodes);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getName() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                    builtGroups.add(chapterGroup);
                                }
                            }
                            if (remainder > 0) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<>();
                                while (nextIndex < allEpisodes.size()) {
                                    groupEpisodes.add(allEpisodes.get(nextIndex));
                                    nextIndex++;
                                }
                                if (groupEpisodes.size() > 0) {
                                    chapterGroup.setChapterArrayList(groupEpisodes);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getName() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                    builtGroups.add(chapterGroup);
                                }
                            }
                        } else {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            chapterGroup.setChapterArrayList(allEpisodes);
                            chapterGroup.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                            builtGroups.add(chapterGroup);
                        }

                        // Shows the first group again; the server dialog set playlistIndex to 0.
                        if (builtGroups.size() > 0) {
                            ArrayList<Episode> tmpList = builtGroups.get(0).getChapterArrayList();
                            builtEpisodes.addAll(tmpList);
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
            episodes.addAll(builtEpisodes);

            // An empty result only produces a toast; the adapters are still refreshed so that the
            // lists show as empty.
            if (allEpisodes.size() <= 0) {
                Toast.makeText(PlayAnimeVNActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // Each adapter is created only if it does not exist yet, and otherwise just notified,
            // because it already holds the refilled lists.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayAnimeVNActivity.this, episodeGroups, PlayAnimeVNActivity.this);
                playlistRecycler.setAdapter(playlistAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayAnimeVNActivity.this, episodes, PlayAnimeVNActivity.this, watchedMap);
                chapterRecycler.setAdapter(chapterAdapter);
            }

            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the shown episodes with another group's list and, when given a saved episode,
     * continues playback from that episode and position.
     */
    private class PlaylistSwitchTask extends AsyncTask<Void, Void, Void> {
        private int targetIndex;
        /**
         * Null when called from the group selector, which only switches the list; non-null when
         * resuming from the history dialog.
         */
        private Episode targetEpisode;

        public PlaylistSwitchTask(int index, Episode episode) {
            this.targetIndex = index;
            this.targetEpisode = episode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Without the saved group (the resume path), playback falls back to the first episode
            // link.
            if (targetIndex >= episodeGroups.size()) {
                loadingProgress.setVisibility(View.GONE);
                if (targetEpisode != null) {
                    new VideoSourceLoadTask().executeOnExecutor(THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
                return;
            }
            // The group index is updated and episodes refilled in place so that chapterAdapter
            // sees the new group.
            playlistIndex = targetIndex;
            episodes.clear();
            playlistAdapter.setSelectedIndex(playlistIndex);
            ChapterGroup chapterGroup = episodeGroups.get(targetIndex);
            ArrayList<Episode> tmpList = chapterGroup.getChapterArrayList();
            episodes.addAll(tmpList);
            chapterAdapter.setCurrentGroup(playlistIndex);
            loadingProgress.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
            // A saved episode restores episodeIndex from its stored position and queues its saved
            // time, which playEpisode's source load applies.
            if (targetEpisode != null) {
                // If the saved index does not exist in this group, playback falls back to the
                // first episode link, and episodeIndex and playingPlaylistIndex still name it.
                if (episodes.size() > targetEpisode.getPosition()) {
                    episodeIndex = targetEpisode.getPosition();
                    resumePosition = targetEpisode.getTimeCurrent();
                    Episode episode = episodes.get(episodeIndex);
                    playEpisode(episode, episodeIndex);
                } else {
                    new VideoSourceLoadTask().executeOnExecutor(THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
            }
        }
    }

    /**
     * The back press ends at the JZVideoPlayer check when that call returns true; otherwise
     * progress is saved and the ad check runs before the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (JZVideoPlayer.backPress()) {
            return;
        }
        saveWatchProgress();
        exitWithAd();
        super.onBackPressed();
    }

    /**
     * The banner loads only after the install age reaches the remotely configured limit and
     * AppUtils allows ads; any failure leaves the banner area empty.
     */
    private void loadAdBanner() {
        try {
            long timeInstallApp = AppUtils.getInstallDays(this);
            long limitInstallToShowAds = RemoteConfigKt.getLimitTimeInstall();
            if (timeInstallApp >= limitInstallToShowAds && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps the player's numeric event codes to actions in this activity; codes not listed and
     * those in the first group do nothing.
     */
    private class PlayerCallback implements PlayerEventListener2 {
        // Event codes sent by the video player
        @Override
        public void onPlayerEvent(int eventCode, Object data, int screen, Object... extras) {
            switch (eventCode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                // Code 6 goes through autoPlayNext, which acts only when the auto-play box is
                // checked.
                case 6:
                    autoPlayNext();
                    break;
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                // Codes 13 and 14 set the matching pending flag before the episode change so that
                // the next source load takes the extra player calls.
                case 13:
                    autoNextPending = true;
                    playNextEpisode();
                    break;
                case 14:
                    autoPrevPending = true;
                    playPreviousEpisode();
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
                // Code 104 copies the player's quality selection back into qualityIndex.
                case 104:
                    syncQualityIndex();
                    break;
            }
        }
    }

    /**
     * Continues with the next episode of the current group when auto-play is checked; at the last
     * episode it shows a toast and stops.
     */
    private void autoPlayNext() {
        if (autoPlayCheckBox.isChecked() && episodes != null && episodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < episodes.size() - 1) {
                autoNextPending = true;
                int nextEpisodeIndex = episodeIndex + 1;
                Episode episode = episodes.get(nextEpisodeIndex);
                playEpisode(episode, nextEpisodeIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void stop() {
    }

    /**
     * Shows an interstitial only when ads are allowed, the install age meets its limit and enough
     * minutes have passed since start_time_show_ad; both branches finish the activity.
     */
    private void exitWithAd() {
        long timeInstallApp = AppUtils.getInstallDays(this);
        long limitInstallToShowAds = RemoteConfigKt.getLimitTimeInstall();
        long limitTimeBetweenShowAd = RemoteConfigKt.getLimitTimeShowAd();

        // Times are whole minutes since the epoch; when the key is missing the default is the
        // current minute, so betweenTime is 0, and for example a stored 1000 with a current 1030
        // gives 30, which passes a limit of 30 or less.
        long oldTime = prefs.getLong("start_time_show_ad", (System.currentTimeMillis() / 60000));
        long newTime = (System.currentTimeMillis() / 60000);
        long betweenTime = newTime - oldTime;

        if (AppUtils.shouldShowAds(this) && timeInstallApp >= limitInstallToShowAds && betweenTime >= limitTimeBetweenShowAd) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    /**
     * Asks whether to continue the saved episode; both buttons delete the stored history first,
     * then either play the first episode or switch to the saved group and episode.
     */
    private void showRecentEpisodeDialog(final Episode episode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);

        TextView titleDialog = dialog.findViewById(R.id.tvTitle);
        TextView cancelDialog = dialog.findViewById(R.id.tvCancel);
        TextView acceptDialog = dialog.findViewById(R.id.tvOK);

        // The episode name and the formatted saved time are wrapped in font tags so that
        // Html.fromHtml colours them.
        String content = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + episode.getName() + "</font> "
                + getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" + AppUtils.formatDuration((int) episode.getTimeCurrent()) + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);

        // API 24 and later take the mode argument; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            titleDialog.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            titleDialog.setText(Html.fromHtml(content));
        }

        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining discards the saved entry and starts from the first episode of server
                // 0.
                watchHistory.removeEpisodeHistory(video.getLink());
                new VideoSourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                dialog.dismiss();
            }
        });

        acceptDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting passes the saved episode, so PlaylistSwitchTask restores its group,
                // index and time.
                watchHistory.removeEpisodeHistory(video.getLink());
                new PlaylistSwitchTask(episode.getPlaylist(), episode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The toast is chosen from the value of MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION read
     * before toggleLock is called, and that same value is passed to toggleLock.
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                if(MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(PlayAnimeVNActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch(Exception ignored) {}
    }

    /**
     * Keeps qualityIndex, which showQualityDialog checks and later setUp calls use, in step with
     * the value read from the player.
     */
    private void syncQualityIndex() {
        if(videoPlayer != null && videoPlayer.dataSource != null) {
            qualityIndex = videoPlayer.dataSource.index;
        }
    }
}
