/*
 * Hosts a player screen for one show: it loads the show's servers and episodes from a configured
 * JSON endpoint or, when that yields nothing, by scraping the show page with Jsoup, then splits
 * them into playlist groups of 100 and plays the chosen episode's quality variants. Startup runs
 * initViews, initData and bindClickListeners, and initData starts ServerLoadTask. When that task
 * finishes, it either offers to resume a saved episode or starts SourceLoadTask for the intent
 * link. Picking an episode goes through playEpisode, which empties qualityMap and runs
 * EpisodeWatchTask and SourceLoadTask; SourceLoadTask refills the map and hands it to the player.
 * The lists, maps and indexes are shared by the AsyncTasks and by the two adapters, which wrap the
 * same lists, so most changes end in notifyDataSetChanged. The current episode, group and playback
 * position are saved to AnimeDatabase when leaving and offered again on the next visit.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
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
 * The activity is passed as the listener argument to both adapters. onItemSelected(Episode, int)
 * plays an episode and onPositionSelected switches the playlist group; the info-bar buttons all route
 * through onClick.
 */
public class PlayTopAnimeActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {

    /**
     * Static, so it is shared by every instance and keeps counting across visits. It is bumped
     * before each custom download, so the first one gets 5001 and each later one a distinct
     * notification id.
     */
    public static int downloadNotificationId = 5000;
    private MyJZVideoPlayerStandard videoPlayer;
    private TextView titleView;
    private TextView viewCountView;
    private TextView moreView;
    private RecyclerView chapterRecyclerView;
    private RecyclerView.LayoutManager gridLayoutManager;
    private ProgressBar progressBar;
    /**
     * Every episode of the selected server, before it is split into groups of 100.
     */
    private ArrayList<Episode> chapters;
    /**
     * Episodes of the selected playlist group only. This is the list the chapter grid shows and
     * the list episodeIndex indexes into.
     */
    private ArrayList<Episode> episodes;
    private ChapterAdapter chapterAdapter;
    private RelativeLayout videoInfoLayout;
    private LinearLayout qualityLayout;
    private LinearLayout nextChapterLayout;
    private LinearLayout downloadLayout;
    private LinearLayout serverLayout;
    private LinearLayout bugReportLayout;
    /**
     * Show passed in the intent extra "video". Its link keys both the resume record and the
     * watched keys in episodeHistory.
     */
    private MediaItem video;
    private ScrollView infoScrollView;
    /**
     * Position in qualityMap's key order of the variant in use. It is also the checked item when
     * the quality dialog opens.
     */
    private int qualityIndex = 0;
    /**
     * Index within the group of the playing episode (playingPlaylistIndex), not within the whole
     * server list. For example, episode 150 of a server is index 49 of group 1.
     */
    private int episodeIndex = 0;
    private LinearLayout adsBannerLayout;
    private DownloadManager downloadManager = null;
    private ImageView closeInfoButton;
    private LinearLayout movieInfoLayout;
    private TextView movieTitleView;
    private TextView movieContentView;
    private MenuItem downloadMenuItem;
    /**
     * Index into serverNames and, turned into a string, the key into serverEpisodes. It starts at
     * 0, which matches the server ServerLoadTask loads first.
     */
    private int serverIndex;
    private TextView serverNameView;
    /**
     * Consecutive blocks of at most 100 entries taken from chapters; playlistIndex picks which
     * block is copied into episodes.
     */
    private ArrayList<ChapterGroup> chapterGroups;
    private RecyclerView playlistRecyclerView;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private PlaylistAdapter playlistAdapter;
    /**
     * Selected group in chapterGroups, the one shown in episodes.
     */
    private int playlistIndex = 0;
    /**
     * Group in chapterGroups of the playing episode. It is saved with the episode so a resume can
     * return to the same group.
     */
    private int playingPlaylistIndex = 0;
    // The SourceLoadTask started last; results of earlier ones are dropped.
    private SourceLoadTask activeSourceTask;
    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Shows a toast naming the current show when DownloadManager reports a finished download that
     * this screen queued. It is registered in initDownloadManager and unregistered in onDestroy.
     */
    private BroadcastReceiver downloadDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context,
                        getResources().getString(R.string.download_video)
                                + " " + video.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG)
                        .show();
            }
        }
    };
    /**
     * Registered for DownloadManager's notification-clicked broadcast and shows a toast with the
     * show's name.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context,
                    getResources().getString(R.string.downloading)
                            + " " + video.getName(), Toast.LENGTH_LONG)
                    .show();
        }
    };
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Page link from the intent. ServerLoadTask reads the servers from it, and SourceLoadTask
     * plays it directly when no saved episode is resumed.
     */
    private String link;
    /**
     * Maps each quality label to a playable URL. Insertion order matters, because the dialog lists
     * the keys in that order and qualityIndex is a position in it.
     */
    private LinkedHashMap<String, String> qualityMap;
    /**
     * Persistent store for the resume record (one per show link) and for the set of watched
     * episode keys.
     */
    private AnimeDatabase episodeHistory;
    private ProgressBar playlistProgressBar;
    private LinearLayout playerLoadingLayout;
    private LinearLayout lnMainInfo;
    private LinearLayout playlistLayout;
    private LinearLayout episodeLayout;
    private TextView playlistTitleView;
    private TextView episodeTitleView;
    /**
     * Read from the "display_mode" preference. Only the value 1 switches to the night colours and
     * the night dialog style; any other value keeps the default look.
     */
    private int displayMode;
    private Tracker tracker;
    /**
     * Watched episode keys of the form playlistIndex-episodeIndex, for example "1-23", with the
     * key also used as the value. It is handed to the chapter adapter to mark watched items.
     */
    private HashMap<String, String> watchedMap;
    private String videoName = "";
    /**
     * Set by playEpisode and ServerLoadTask to the localized episode word, a dash and the episode
     * name. downloadVideo joins it to videoName to build the file name.
     */
    private String episodeLabel = "";
    private LinearLayout rewindLayout;
    private LinearLayout forwardLayout;
    /**
     * Set when the next episode is started automatically or from the player controls.
     * SourceLoadTask reads it after setup, makes its extra player calls once and clears it.
     */
    private boolean autoNextRequested = false;
    private boolean previousPending = false;
    /**
     * Created at field initialization with the activity as its context. It is loaded in onCreate
     * and used again in finishWithAd.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    private CheckBox autoPlayCheckBox;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    /**
     * Resume offset in milliseconds that waits for the next SourceLoadTask to finish; -1 means
     * there is nothing to apply.
     */
    private long seekPositionMs = -1;
    /**
     * Episode lists keyed by server index, and the server names
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    /**
     * Server names kept in the same order as serverEpisodes' keys, so position i names the list
     * stored under key "i".
     */
    private ArrayList<String> serverNames;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);

        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Order matters. initViews reads the intent extras and finds the views that initData
        // writes into, and initData reads displayMode from preferences before applyDisplayMode
        // uses it.
        initViews();
        initData();
        bindClickListeners();
        applyDisplayMode(displayMode);
        showBannerAd();

        // Preloads the interstitial early so finishWithAd has an ad ready when the user leaves.
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /**
     * Only mode 1 changes anything here: it paints the action bar, the info panels and the titles
     * in night colours. It is called once from onCreate, so it does not react to later preference
     * changes.
     */
    private void applyDisplayMode(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }

            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            lnMainInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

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
        // Reports a screen view every time the activity returns to the foreground, not only when
        // it is created.
        tracker.setScreenName("PlayTopAnimeActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        /**
         * Re-register the accelerometer listener
         */
        try {
            // Paired with the unregister in onPause, so the accelerometer listener runs only while
            // the activity is resumed. Any exception thrown here is swallowed.
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ex) {
            // ignore
        }
    }

    public void initViews() {
        // Both extras must be read before initData, which fills the titles from video and hands
        // link to ServerLoadTask.
        video = (MediaItem) getIntent().getSerializableExtra("video");
        link = getIntent().getStringExtra("link");
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        moreView = (TextView) findViewById(R.id.tvMore);
        chapterRecyclerView = (RecyclerView) findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        nextChapterLayout = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
        qualityLayout = (LinearLayout) findViewById(R.id.lnQuality);
        infoScrollView = (ScrollView) findViewById(R.id.svInfo);
        serverLayout = (LinearLayout) findViewById(R.id.lnServer);
        bugReportLayout = (LinearLayout) findViewById(R.id.lnBug);
        serverNameView = (TextView) findViewById(R.id.tvServer);
        adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);
        // Episode buttons are laid out six per row, and the grid does not scroll on its own.
        gridLayoutManager = new GridLayoutManager(this, 6);
        chapterRecyclerView.setLayoutManager(gridLayoutManager);
        chapterRecyclerView.setItemViewCacheSize(0);
        chapterRecyclerView.hasFixedSize();
        chapterRecyclerView.setNestedScrollingEnabled(false);

        movieInfoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeInfoButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (TextView) findViewById(R.id.titleMovie);
        movieContentView = (TextView) findViewById(R.id.contentMovie);

        playerLoadingLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Both setters are static on JZVideoPlayer, so they act on all players, not just this one.
        // PlayerActionListener then receives this screen's player action codes.
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());

        playlistProgressBar = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistRecyclerView = (RecyclerView) findViewById(R.id.rvPlaylist);

        // Playlist groups scroll horizontally in a single row.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecyclerView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        lnMainInfo = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitleView = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = (TextView) findViewById(R.id.tvTitleEpisode);
        autoPlayCheckBox = (CheckBox) findViewById(R.id.cbAutoPlay);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @Override
    protected void onPause() {
        super.onPause();

        /**
         * Unregister the accelerometer listener
         */
        try {
            // Stops sensor updates before the activity leaves the foreground. Exceptions are
            // ignored, so pausing never fails here.
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are registered without condition in initDownloadManager during onCreate,
        // so both are unregistered here, before super.onDestroy.
        if (downloadDoneReceiver != null) {
            unregisterReceiver(downloadDoneReceiver);
        }
        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }

        if (videoPlayer != null) {
            if (videoPlayer.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
            }
        }

        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    public void initData() {
        // This preferences file supplies display_mode, mode_download and start_time_show_ad to
        // this class.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        // Registers the two download receivers once per creation; onDestroy undoes it.
        initDownloadManager();

        qualityMap = new LinkedHashMap<>();
        episodeHistory = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();

        chapters = new ArrayList<>();
        episodes = new ArrayList<>();
        chapterGroups = new ArrayList<>();

        // Fills the titles and the description from the intent's show right away, before any
        // network result arrives.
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

        // The thread pool executor lets this task run alongside the other AsyncTasks instead of
        // queueing behind them on AsyncTask's default serial executor.
        new ServerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    public void bindClickListeners() {
        moreView.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeInfoButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugReportLayout.setOnClickListener(this);
    }

    private void playEpisode(Episode episode, int index) {
        // The label is stored first so a download started during loading already names the new
        // episode.
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null) {
            if (videoPlayer.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
            }
        }
        // The field is set before the tasks start because saveEpisodeProgress and playNextEpisode
        // read it. EpisodeWatchTask keeps its own copy of the index.
        episodeIndex = index;
        playingPlaylistIndex = playlistIndex;
        qualityIndex = 0;
        // Emptied here so the quality dialog lists nothing of the previous episode while
        // SourceLoadTask runs; its result replaces the map.
        qualityMap.clear();
        new EpisodeWatchTask(episode, index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        /**
         * Load sources
         */
        new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    private void showQualityDialog() {
        // Copies the keys in LinkedHashMap order, so list position i matches qualityIndex. Keys
        // 360p and 720p, for example, appear in that order.
        CharSequence[] qualities = new CharSequence[qualityMap.size()];
        int qualityCount = 0;

        Set<String> qualityKeys = qualityMap.keySet();
        Iterator<String> iterator = qualityKeys.iterator();
        while (iterator.hasNext()) {
            qualities[qualityCount] = iterator.next();
            qualityCount++;
        }
        // An empty map means sources have not loaded yet for this episode, so only a toast is
        // shown.
        if (qualityCount > 0) {
            /**
             * Show chooser quality video player
             */
            if (displayMode == 1) {
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).
                        setTitle(R.string.select_quality).setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    // Tapping the already selected item just closes the dialog.
                                    // Otherwise the new position is stored and passed to the
                                    // player, and any exception from the player is ignored.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                } catch (Exception ex) {
                                    // ignore
                                }
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                alertDialog.show();
            } else {
                // Same dialog as above, built with the default theme.
                AlertDialog alertDialog = new AlertDialog.Builder(this).
                        setTitle(R.string.select_quality).setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                } catch (Exception ex) {
                                    // ignore
                                }
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                alertDialog.show();
            }
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other item, including the home/up arrow enabled in onCreate, saves progress and
        // leaves the screen.
        if (item.getItemId() == R.id.downloadAnime) {
            startDownload();
        } else {
            saveEpisodeProgress();
            finishWithAd();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        // The download action stays hidden until SourceLoadTask has set up a source.
        downloadMenuItem = menu.findItem(R.id.downloadAnime);
        downloadMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the press is consumed there and the activity
        // stays open. Otherwise progress is saved before the normal back handling.
        if (JZVideoPlayer.backPress()) {
            // back press handled by the player
        } else {
            saveEpisodeProgress();
            finishWithAd();
            super.onBackPressed();
        }
    }

    /**
     * Saves which group and episode were playing, plus the player's current position, under the
     * show's link. It adds a record when none with a link exists and updates the existing one
     * otherwise; all failures are swallowed.
     */
    private void saveEpisodeProgress() {
        try {
            // Guards against an index left over from a larger group or an empty list; in that case
            // nothing is saved.
            if (playingPlaylistIndex < chapterGroups.size() && episodeIndex < chapterGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode episode = chapterGroups.get(playingPlaylistIndex).getChapterArrayList().get(episodeIndex);
                // Position and playlist are written onto the episode so the resume dialog can
                // later restore the same group and index through PlaylistSwitchTask.
                episode.setPosition(episodeIndex);
                episode.setPlaylist(playingPlaylistIndex);
                if (episodeHistory.getEpisodeHistory(video.getLink()) == null || episodeHistory.getEpisodeHistory(video.getLink()).getLink() == null) {
                    episodeHistory.addEpisodeHistory(video.getLink(), episode, PlaybackController.getCurrentPosition());
                } else {
                    episodeHistory.updateEpisodeHistory(video.getLink(), PlaybackController.getCurrentPosition(), episode);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity against the fields bound in bindClickListeners.
        if (view == moreView) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == nextChapterLayout) {
            playNextEpisode();
        } else if (view == downloadLayout) {
            startDownload();
        } else if (view == serverLayout) {
            // serverEpisodes stays empty until ServerLoadTask finds at least one server.
            if (serverEpisodes.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (view == closeInfoButton) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (view == forwardLayout) {
            seekForward();
        } else if (view == rewindLayout) {
            seekBackward();
        } else if (view == bugReportLayout) {
            reportBrokenEpisode();
        }
    }

    private void reportBrokenEpisode() {
        try {
            // The message carries the zero-based episodeIndex within the current group, the
            // playlistIndex and the show name.
            String body = "Báo cáo tập phim bị hỏng: \n" + "Tập " + episodeIndex + " | " + playlistIndex + " trong phim " + video.getName() + " tại SV2";
            // Sends an rfc822 ACTION_SEND through a chooser. An ActivityNotFoundException is
            // turned into a toast.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"report@example.com"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            if (emailIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves only within the current group. At the last episode of a group, such as index 99 of a
     * full block, a toast is shown instead of switching to the next group.
     */
    private void playNextEpisode() {
        if (episodes != null && episodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < episodes.size() - 1) {
                int nextIndex = episodeIndex + 1;
                playEpisode(episodes.get(nextIndex), nextIndex);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoNextRequested = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (playlistIndex != playingPlaylistIndex && playingPlaylistIndex < chapterGroups.size()) {
            playlistIndex = playingPlaylistIndex;
            episodes.clear();
            episodes.addAll(chapterGroups.get(playlistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistIndex);
            chapterAdapter.setCurrentGroup(playlistIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirror of playNextEpisode: at index 0 of the current group it shows a toast rather than
     * stepping back into the previous group.
     */
    private void playPreviousEpisode() {
        if (episodes != null && episodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex > 0) {
                int previousIndex = episodeIndex - 1;
                playEpisode(episodes.get(previousIndex), previousIndex);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * These listener methods are required by the implemented interfaces, and this activity does
     * nothing in them.
     */
    @Override
    public void onItemSelected(Episode chapter) {
        // ignore
    }

    @Override
    public void refresh() {
        // ignore
    }

    @Override
    public void stop() {
        // ignore
    }

    @Override
    public void onItemSelected(Episode chapter, int position) {
        playEpisode(chapter, position);
    }

    /**
     * Jumps 10 seconds ahead and clamps to the duration. At 55000 ms of 60000, the target becomes
     * 60000 and both progress bars are set to 100.
     */
    private void seekForward() {
        try {
            // Does nothing before the playback controller has a player, for example while sources
            // are still loading.
            if (videoPlayer == null || PlaybackController.player == null) return;
            long currentMs = PlaybackController.getCurrentPosition();
            long seekMs = currentMs + 10000; // 10 seconds
            if (seekMs >= PlaybackController.getDuration()) {
                seekMs = PlaybackController.getDuration();
            }
            PlaybackController.seekTo(seekMs);

            // Sync UI seekbar
            long dur = PlaybackController.getDuration();
            // The percentage is computed in long arithmetic before the int cast. A zero duration
            // is replaced by 1 to avoid dividing by zero.
            int pct = (int) (seekMs * 100 / (dur == 0 ? 1 : dur));
            videoPlayer.progressBar.setProgress(pct);
            videoPlayer.bottomProgressBar.setProgress(pct);
        } catch (Exception ex) {}
    }

    /**
     * Jumps 10 seconds back, clamped at zero: from 4000 ms the target is 0, not -6000.
     */
    private void seekBackward() {
        try {
            if (videoPlayer == null || PlaybackController.player == null) return;
            long currentMs = PlaybackController.getCurrentPosition();
            long seekMs = currentMs - 10000; // 10 seconds
            if (seekMs < 0) seekMs = 0;
            PlaybackController.seekTo(seekMs);

            // Sync UI seekbar
            long dur = PlaybackController.getDuration();
            int pct = (int) (seekMs * 100 / (dur == 0 ? 1 : dur));
            videoPlayer.progressBar.setProgress(pct);
            videoPlayer.bottomProgressBar.setProgress(pct);
        } catch (Exception ex) {}
    }

    private void showServerDialog() {
        // Names are copied in list order, so dialog item i is server key "i" and serverIndex marks
        // the checked item.
        CharSequence[] servers = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            servers[i] = serverNames.get(i);
        }

        if (displayMode == 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).
                    setTitle(R.string.select_server).setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Switching server first empties the shared lists. The adapters hold
                            // those same lists, so they show nothing until EpisodeGroupLoadTask
                            // refills chapters, chapterGroups and episodes from serverEpisodes.
                            if (serverIndex != which) {
                                serverIndex = which;
                                playlistIndex = 0;
                                try {
                                    serverNameView.setText(serverNames.get(serverIndex));
                                    chapterAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    chapters.clear();
                                    chapterGroups.clear();
                                    episodes.clear();
                                    qualityMap.clear();
                                    chapterAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new EpisodeGroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            alertDialog.show();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).
                    setTitle(R.string.select_server).setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Same handling as the night-style dialog above: clear the shared
                            // state, then rebuild it for the chosen server.
                            if (serverIndex != which) {
                                serverIndex = which;
                                playlistIndex = 0;
                                try {
                                    serverNameView.setText(serverNames.get(serverIndex));
                                    chapterAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    chapters.clear();
                                    chapterGroups.clear();
                                    episodes.clear();
                                    qualityMap.clear();
                                    chapterAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new EpisodeGroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            alertDialog.show();
        }
    }

    private void initDownloadManager() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Both receivers are registered on the activity context, so their lifetime is tied to this
        // activity and ends in onDestroy.
        registerReceiver(downloadDoneReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void startDownload() {
        try {
            // There is nothing to download until the player holds a non-empty current URL.
            if (videoPlayer == null || videoPlayer.getCurrentUrl() == null || videoPlayer.getCurrentUrl().toString().isEmpty()) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }
            // On API 23 and later, storage permission may be requested first with request code 1,
            // and the download then continues in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.hasPermissions(this, permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, 1);
                } else {
                    downloadVideo();
                }
            } else {
                downloadVideo();
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadVideo() {
        if (AppUtils.isExternalStorageMounted()) {
            // Joins videoName and episodeLabel with an underscore. The file path replaces slashes
            // with dashes, so a show "A/B" with label "X-3" is saved as "A-B_X-3.mp4".
            String name = videoName + "_" + episodeLabel;

            // A mode_download of 0, the default, uses the system DownloadManager over Wi-Fi or
            // mobile data but not when roaming. Any other value runs VideoDownloadTask under a
            // fresh notification id and records it in AppUtils.items.
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + name)
                        .setDescription(video.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + name.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                downloadNotificationId = downloadNotificationId + 1;
                VideoDownloadTask downloader = new VideoDownloadTask(this, downloadNotificationId, name, videoPlayer.getCurrentUrl().toString());
                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // save list item downloading
                AppUtils.items.add(new DownloadTaskEntry(downloader, downloadNotificationId));
            }

            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPositionSelected(int playlist) {
        if (chapterGroups.size() > playlist) {
            if (playlistIndex != playlist) {
                new PlaylistSwitchTask(playlist, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the one startDownload uses. A result without a granted first entry,
            // including an empty result, gets a toast.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showBannerAd() {
        try {
            // No banner is shown until the install age reaches the remote limit; after that,
            // AppUtils decides. Any exception simply leaves the banner area empty.
            if (AppUtils.getInstallDays(this) < RemoteConfigKt.getLimitTimeInstall()) {
                return;
            }
            if (AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception ex) {}
    }

    /**
     * Expects a JSON array of servers, each with svname and a list_ep array whose entries hold
     * eplink and epname. Server i is stored under key "i", and its name is appended to serverNames
     * at the same position.
     */
    private void loadEpisodes(String link) {
        String encodeUrl = RemoteConfigKt.getConfigEpisodeAnimeVn();
        // A missing config URL or a null response leaves serverEpisodes empty, which makes
        // ServerLoadTask scrape the page instead.
        if (encodeUrl == null || encodeUrl.isEmpty()) return;

        String response = HttpHelper.getInstance().getResponse(encodeUrl + link, null);
        if (response == null) return;

        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                serverNames.add(object.getString("svname"));
                JSONArray episodeArray = object.getJSONArray("list_ep");
                ArrayList<Episode> episodeList = new ArrayList<>();
                for (int j = 0; j < episodeArray.length(); j++) {
                    JSONObject episodeObject = episodeArray.getJSONObject(j);
                    Episode episode = new Episode();
                    episode.setLink(episodeObject.getString("eplink"));
                    episode.setName(episodeObject.getString("epname"));
                    episodeList.add(episode);
                }
                serverEpisodes.put(i + "", episodeList);
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, keeping the servers already parsed.
            e.printStackTrace();
        }
    }

    /**
     * Load video sources
     */
    private boolean loadSources(String link, LinkedHashMap<String, String> target) {
        // Queries the configured video endpoint and retries once with the default endpoint when
        // the first response is null. Each http source's label and URL is put into target, and
        // callers see the result only through that map.
        String accessUrl = RemoteConfigKt.getConfigVideo();
        String defaultUrl = RemoteConfigKt.getConfigGetLinkAnimeDefault();

        // Without the primary endpoint, not even the default one is tried, and target is left
        // empty.
        if (accessUrl == null || accessUrl.isEmpty()) {
            return false;
        }

        String response = HttpHelper.getInstance().getResponse(accessUrl + link, null);
        if (response == null) {
            response = HttpHelper.getInstance().getResponse(defaultUrl + link, null);
        }

        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                String label;
                String path;
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object.has("sources")) {
                            JSONArray sources = object.getJSONArray("sources");
                            if (sources.length() > 0) {
                                for (int j = 0; j < sources.length(); j++) {
                                    JSONObject jsonSource = sources.getJSONObject(j);
                                    path = jsonSource.getString("file");
                                    // Non-http entries are dropped. Links on the Google Drive or
                                    // Docs hosts are first passed through
                                    // AppUtils.resolveVideoSource.
                                    if (path.startsWith("http")) {
                                        if (path.contains("drive.google.com") || (path.contains("docs.google.com"))) {
                                            path = AppUtils.resolveVideoSource(path);
                                        }
                                        label = jsonSource.getString("label");
                                        // A repeated label overwrites the earlier URL but keeps
                                        // the key's original position in the map.
                                        target.put(label, path);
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
        return false;
    }

    /**
     * Loads server and episode lists, builds the playlist groups and seeds the first group into
     * episodes. It returns false only when there is no network.
     */
    class ServerLoadTask extends AsyncTask<String, Object, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The player stays hidden until SourceLoadTask sets up a source.
            progressBar.setVisibility(View.VISIBLE);
            playlistProgressBar.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // All shared collections are reset, so running the task again never appends to old
            // data.
            chapters.clear();
            episodes.clear();
            chapterGroups.clear();
            watchedMap.clear();
            serverEpisodes.clear();
            serverNames.clear();

            try {
                if (video != null && video.getLink() != null) {
                    // Watched keys saved for this show are loaded so the grid can mark them.
                    HashMap<String, String> watchedChapters = episodeHistory.getChapters(video.getLink());
                    watchedMap.putAll(watchedChapters);
                }

                if (!AppUtils.isNetworkAvailable(PlayTopAnimeActivity.this)) {
                    return false;
                }
                loadEpisodes(strings[0]);
                // Fallback scraping of the page's episode list. Each server block yields a name,
                // or "Server n" counted from 1, and its anchors' href and text as episodes.
                if (serverEpisodes.size() <= 0) {
                    String response = HttpHelper.getInstance().getResponse(strings[0], null);
                    Document document = Jsoup.parse(response);
                    if (document == null) {
                        return true;
                    }

                    Elements servers = document.select("div#_listep ul.listep li.svep");
                    // This local counter shadows the serverIndex field and only numbers the
                    // scraped servers.
                    int serverIndex = 0;
                    for (Element element : servers) {
                        Element serverNameElement = element.select("span.svname").first();
                        if (serverNameElement != null) {
                            serverNames.add(serverNameElement.text());
                        } else {
                            serverNames.add("Server " + (serverIndex + 1));
                        }
                        Elements links = element.select("a");
                        Episode episode;
                        ArrayList<Episode> episodeList = new ArrayList<>();
                        for (Element episodeElement : links) {
                            episode = new Episode();
                            episode.setLink(episodeElement.attr("href"));
                            episode.setName(episodeElement.text());
                            episodeList.add(episode);
                        }
                        serverEpisodes.put(serverIndex + "", episodeList);
                        serverIndex++;
                    }
                }

                if (serverEpisodes.size() > 0) {
                    // The first server, key "0", is always the one loaded initially, which matches
                    // serverIndex's default.
                    ArrayList<Episode> episodes = serverEpisodes.get(0 + "");
                    chapters.addAll(episodes);
                }

                if (chapters != null && chapters.size() > 0) {
                    /**
                     * Create parent group play list
                     */
                    int count = chapters.size() / 100;
                    int left = chapters.size() % 100;
                    if (count > 0) {
                        int index = 0;
                        for (int i = 1; i <= count; i++) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<>();

                            // index advances in step with j, so the remainder loop starts right
                            // after the last full block.
                            for (int j = index; j < i * 100; j++) {
                                index++;
                                groupEpisodes.add(chapters.get(j));
                            }

                            if (groupEpisodes.size() > 0) {
                                chapterGroup.setChapterArrayList(groupEpisodes);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getName() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }

                        /**
                         * Check more episodes then create left group play list
                         */
                        if (left > 0) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> lastEpisodes = new ArrayList<>();

                            for (int i = index; i < chapters.size(); i++) {
                                index++;
                                lastEpisodes.add(chapters.get(i));
                            }

                            if (lastEpisodes.size() > 0) {
                                chapterGroup.setChapterArrayList(lastEpisodes);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + lastEpisodes.get(0).getName() + " - " + lastEpisodes.get(lastEpisodes.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }
                    } else {
                        ChapterGroup chapterGroup = new ChapterGroup();
                        // With fewer than 100 episodes, the group holds the chapters list itself
                        // rather than a copy.
                        chapterGroup.setChapterArrayList(chapters);
                        chapterGroup.setName(getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                        chapterGroups.add(chapterGroup);
                    }

                    if (chapterGroups.size() > 0) {
                        // The first group is copied into episodes, which the chapter grid shows.
                        ArrayList<Episode> episodes = chapterGroups.get(0).getChapterArrayList();
                        PlayTopAnimeActivity.this.episodes.addAll(episodes);

                        // Marks the key for the current indexes, "0-0" on a first load, as watched
                        // if it is not already saved.
                        if (!episodeHistory.isChapterSaved(video.getLink(), playlistIndex + "-" + episodeIndex)) {
                            episodeHistory.addChapter(video.getLink(), playlistIndex + "-" + episodeIndex);
                            watchedMap.put(playlistIndex + "-" + episodeIndex, playlistIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Errors are printed and the task still returns true, so onPostExecute builds adapters
            // over whatever was loaded.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayTopAnimeActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (serverNames.size() > 0) {
                serverNameView.setText(serverNames.get(0));
            }

            // The action bar title and the download label default to the first episode of the
            // group.
            if (episodes.size() > 0) {
                String title = getResources().getString(R.string.episode) + " " + episodes.get(0).getName();
                episodeLabel = getResources().getString(R.string.episode) + "-" + episodes.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

            // The adapters wrap the same lists the tasks mutate, so later changes only need
            // notifyDataSetChanged.
            playlistAdapter = new PlaylistAdapter(PlayTopAnimeActivity.this, chapterGroups, PlayTopAnimeActivity.this);
            playlistRecyclerView.setAdapter(playlistAdapter);

            chapterAdapter = new ChapterAdapter(PlayTopAnimeActivity.this, episodes, PlayTopAnimeActivity.this, watchedMap);
            chapterRecyclerView.setAdapter(chapterAdapter);

            progressBar.setVisibility(View.GONE);
            playlistProgressBar.setVisibility(View.GONE);

            // With a saved resume record for this show, the user is asked first; otherwise the
            // intent link itself is loaded as the first source. An empty link only shows a
            // broken-episode toast.
            if (link != null && !link.isEmpty()) {
                Episode viewChapter = episodeHistory.getEpisodeHistory(video.getLink());
                if (viewChapter != null && viewChapter.getLink() != null) {
                    showRecentEpisodeDialog(viewChapter);
                } else {
                    new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                }
            } else {
                Toast.makeText(PlayTopAnimeActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces episodes with the chosen group's list. When an episode is given, which happens on
     * the resume path, it also plays that episode from its saved time.
     */
    class PlaylistSwitchTask extends AsyncTask<Void, Object, Void> {
        private int playlistIndex;
        private Episode episode;

        public PlaylistSwitchTask(int playlist, Episode episode) {
            this.playlistIndex = playlist;
            this.episode = episode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Without the saved group (the resume path, e.g. offline), the intent link is played
            // from the start instead.
            if (playlistIndex >= chapterGroups.size()) {
                progressBar.setVisibility(View.GONE);
                if (episode != null) {
                    new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                }
                return;
            }
            // The outer field is updated before setCurrentGroup, so the adapters see the switched
            // group.
            PlayTopAnimeActivity.this.playlistIndex = playlistIndex;
            episodes.clear();
            playlistAdapter.setSelectedIndex(playlistIndex);
            ArrayList<Episode> episodes = chapterGroups.get(playlistIndex).getChapterArrayList();
            PlayTopAnimeActivity.this.episodes.addAll(episodes);
            chapterAdapter.setCurrentGroup(PlayTopAnimeActivity.this.playlistIndex);
            progressBar.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
            // Only the resume dialog passes an episode; onPositionSelected passes null and just
            // redraws.
            if (episode != null) {
                // If the saved index lies beyond the group now loaded, the intent link is played
                // from the start instead, and episodeIndex and playingPlaylistIndex still name it.
                if (episodes.size() > episode.getPosition()) {
                    episodeIndex = episode.getPosition();
                    /**
                     * Seek to it & play
                     */
                    seekPositionMs = episode.getTimeCurrent();
                    playEpisode(episodes.get(episodeIndex), episodeIndex);
                } else {
                    /**
                     * Go to source load
                     */
                    new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                }
            }
        }
    }

    /**
     * Records the played episode as watched under "playlist-episode" in the database and in
     * watchedMap, then marks it current in the chapter adapter. The title views update in
     * onPostExecute.
     */
    class EpisodeWatchTask extends AsyncTask<Void, Object, Void> {
        private Episode episode;
        private int episodeIndex;
        // The new watched key, put into watchedMap on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeWatchTask(Episode episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (video != null && video.getLink() != null) {
                // Combines the outer playlistIndex with the task's own copy of the episode index.
                if (!episodeHistory.isChapterSaved(video.getLink(), playlistIndex + "-" + episodeIndex)) {
                    episodeHistory.addChapter(video.getLink(), playlistIndex + "-" + episodeIndex);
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
     * Rebuilds the groups from serverEpisodes for the selected serverIndex after showServerDialog
     * cleared the lists, using the same 100-per-group split as ServerLoadTask.
     */
    class EpisodeGroupLoadTask extends AsyncTask<Integer, Object, Boolean> {
        // Built in the background and added to the adapters' lists on the UI thread.
        private final ArrayList<ChapterGroup> builtGroups = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            playlistProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // An index past the number of servers leaves the lists empty, so a no-episode
                // toast follows.
                if (serverEpisodes.size() > serverIndex) {
                    ArrayList<Episode> episodes = serverEpisodes.get(serverIndex + "");
                    chapters.addAll(episodes);
                    if (chapters.size() > 0) {
                        /**
                         * Create parent group play list
                         */
                        int count = chapters.size() / 100;
                        int left = chapters.size() % 100;
                        if (count > 0) {
                            int index = 0;
                            for (int i = 1; i <= count; i++) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<>();

                                for (int j = index; j < i * 100; j++) {
                                    index++;
                                    groupEpisodes.add(chapters.get(j));
                                }

                                if (groupEpisodes.size() > 0) {
                                    chapterGroup.setChapterArrayList(groupEpisodes);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getName() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                    builtGroups.add(chapterGroup);
                                }
                            }

                            /**
                             * Check more episodes then create left group play list
                             */
                            if (left > 0) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> lastEpisodes = new ArrayList<>();

                                for (int i = index; i < chapters.size(); i++) {
                                    index++;
                                    lastEpisodes.add(chapters.get(i));
                                }

                                if (lastEpisodes.size() > 0) {
                                    chapterGroup.setChapterArrayList(lastEpisodes);
                                    chapterGroup.setName(getResources().getString(R.string.episode) + " " + lastEpisodes.get(0).getName() + " - " + lastEpisodes.get(lastEpisodes.size() - 1).getName());
                                    builtGroups.add(chapterGroup);
                                }
                            }
                        } else {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            chapterGroup.setChapterArrayList(chapters);
                            chapterGroup.setName(getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                            builtGroups.add(chapterGroup);
                        }

                        if (builtGroups.size() > 0) {
                            // Only the first group is shown after a server change; the server
                            // dialog set playlistIndex to 0.
                            ArrayList<Episode> firstGroupEpisodes = builtGroups.get(0).getChapterArrayList();
                            builtEpisodes.addAll(firstGroupEpisodes);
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
            episodes.addAll(builtEpisodes);
            if (chapters.size() <= 0) {
                Toast.makeText(PlayTopAnimeActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // Adapters are created here only if ServerLoadTask never made them; otherwise the
            // existing ones redraw the refilled lists.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayTopAnimeActivity.this, chapterGroups, PlayTopAnimeActivity.this);
                playlistRecyclerView.setAdapter(playlistAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayTopAnimeActivity.this, episodes, PlayTopAnimeActivity.this, watchedMap);
                chapterRecyclerView.setAdapter(chapterAdapter);
            }

            progressBar.setVisibility(View.GONE);
            playlistProgressBar.setVisibility(View.GONE);
        }
    }

    class PlayerActionListener implements PlayerEventListener2 {
        // Reacts to the player's numeric user action codes
        @Override
        public void onPlayerEvent(int type, Object url, int screenType, Object... objects) {
            // Action codes map as follows: 6 plays the next episode only if auto-play is checked,
            // 7 and 8 set the static image display type to ADAPTER or FILL_PARENT, 13 and 14 go to
            // the next and previous episode, 15 and 16 seek, 17 toggles the lock, and 104 syncs
            // the quality index. Other codes are ignored.
            switch (type) {
                case 6:
                    playNextIfChecked();
                    break;
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 13:
                    // The flag makes SourceLoadTask's finish make its extra player calls for the
                    // new episode.
                    autoNextRequested = true;
                    playNextEpisode();
                    break;
                case 14:
                    previousPending = false;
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
                case 104:
                    syncQualityIndex();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills qualityMap for one episode page link in the background, then on the UI thread hands
     * the map to the player with the chosen index.
     */
    class SourceLoadTask extends AsyncTask<String, Object, Boolean> {
        // Filled in the background and copied into qualityMap on the UI thread.
        private final LinkedHashMap<String, String> loadedMap = new LinkedHashMap<>();
        private int loadedIndex = 0;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayTopAnimeActivity.this)) {
                    return false;
                }
                // API sources come first; the page itself is parsed only if none were added.
                loadSources(strings[0], loadedMap);

                if (loadedMap.size() <= 0) {
                    /**
                     * Fall back to parsing the sources from the episode page
                     */
                    String response = HttpHelper.getInstance().getResponse(strings[0], null);
                    Document document = Jsoup.parse(response);
                    if (document != null) {
                        // Takes the last script under the loadplayer block and reads the data of
                        // its first child node.
                        Element element = document.select("div#players div.loadplayer script").last();
                        if (element != null && element.text() != null && element.childNodes().size() > 0) {
                            String scriptData = element.childNodes().get(0).attr("data");
                            if (scriptData != null && !scriptData.isEmpty()) {
                                // Cuts from the first '[' through the "}]" that precedes "}];", so
                                // the text parses as a JSON array. A missing marker makes
                                // substring throw, and the catch ends the lookup.
                                String source = scriptData.substring(scriptData.indexOf("["), scriptData.indexOf("}];") + 2).trim();
                                if (!source.isEmpty()) {
                                    JSONArray jsonArray = new JSONArray(source);
                                    String label;
                                    String path;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonSource = jsonArray.getJSONObject(i);
                                        path = jsonSource.getString("file");
                                        if (path.startsWith("http")) {
                                            if (path.contains("drive.google.com") || (path.contains("docs.google.com"))) {
                                                path = AppUtils.resolveVideoSource(path);
                                            }
                                            label = jsonSource.getString("label");
                                            loadedMap.put(label, path);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                /**
                 * Reset quality index
                 */
                loadedIndex = 0;
                if (loadedMap.size() > 0) {
                    /**
                     * Prefer a 720p source
                     */
                    int i = 0;
                    for (Iterator<String> iter = loadedMap.keySet().iterator(); iter.hasNext(); i++) {
                        String quality = iter.next();
                        if (quality.contains("720")) {
                            loadedIndex = i;
                            break;
                        }
                    }
                } else {
                    /**
                     * No source found: play the configured error link
                     */
                    String errorUrl = RemoteConfigKt.getConfigLinkError();
                    loadedMap.put("Error", errorUrl);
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
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourceTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            // Download and seek buttons are disabled while sources load and re-enabled in
            // onPostExecute, whatever the outcome.
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeSourceTask != this) {
                return;
            }
            qualityMap.clear();
            qualityMap.putAll(loadedMap);
            qualityIndex = loadedIndex;
            if (!result) {
                Toast.makeText(PlayTopAnimeActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (downloadMenuItem != null) {
                // The first finished load reveals the download menu action.
                downloadMenuItem.setVisible(true);
            }
            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);

            String title = titleView.getText().toString();
            // The action bar title, set by EpisodeWatchTask or ServerLoadTask, takes precedence
            // over the text view as the player title.
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();

            /**
             * Seek position if exists
             */
            if (seekPositionMs != -1) {
                // The pending resume offset applies to this load only and is reset to -1 right
                // after.
                videoPlayer.seekToInAdvance = seekPositionMs;
                seekPositionMs = -1;
            }
            videoPlayer.setUp(qualityMap, title, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // The cover image is loaded only when the show has a non-empty cover URL.
            if (video.getCover() != null && !video.getCover().isEmpty()) {
                Picasso.get().load(video.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }
            /**
             * Check auto play next
             */
            if (autoNextRequested || previousPending) {
                autoNextRequested = false;
                previousPending = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }
            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    private void playNextIfChecked() {
        // Advances only when the auto-play box is ticked. Like playNextEpisode it stays inside the
        // current group, but it also sets autoNextRequested.
        if (autoPlayCheckBox.isChecked()) {
            if (episodes != null && episodes.size() > 0) {
                restorePlayingGroup();
                if (episodeIndex < episodes.size() - 1) {
                    autoNextRequested = true;
                    int nextIndex = episodeIndex + 1;
                    playEpisode(episodes.get(nextIndex), nextIndex);
                } else {
                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void finishWithAd() {
        long installDays = AppUtils.getInstallDays(this);
        long limitInstallDays = RemoteConfigKt.getLimitTimeInstall();
        long adTime = RemoteConfigKt.getLimitTimeShowAd();
        // Times are in minutes since the epoch. If start_time_show_ad was never stored it defaults
        // to now, so the elapsed time is 0. Example: stored 1000, now 1045 and a limit of 30 give
        // 45 ≥ 30, so the ad branch runs if the other two checks also pass.
        long startTime = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / 60000);
        long elapsedMinutes = System.currentTimeMillis() / 60000 - startTime;
        if (AppUtils.shouldShowAds(this) && installDays >= limitInstallDays && elapsedMinutes >= adTime) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    private void showRecentEpisodeDialog(final Episode episode) {
        // Offers to resume the saved episode. Both buttons delete the saved record first: Cancel
        // then plays the intent link, and OK switches to the saved group and episode with its
        // saved time.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOK);
        String msg = getResources().getString(R.string.watching_recent_episode) + " " +
                "<font color='red'>" + episode.getName() + "</font>" + " " +
                getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" +
                AppUtils.formatDuration((int) episode.getTimeCurrent()) + "</font>. "
                + getResources().getString(R.string.watching_recent_episode_3);

        // The message is HTML with a coloured name and time. FROM_HTML_MODE_LEGACY is used on API
        // 24 and later, where the one-argument fromHtml is deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(msg));
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                episodeHistory.removeEpisodeHistory(video.getLink());
                new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                dialog.dismiss();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                episodeHistory.removeEpisodeHistory(video.getLink());
                new PlaylistSwitchTask(episode.getPlaylist(), episode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // The toast is chosen from MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION as it
                // stands before ScreenLockHelper receives it.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ex) {}
    }

    private void syncQualityIndex() {
        // Copies a value from the player into qualityIndex, which the quality dialog uses as its
        // checked item. It does nothing until the player holds that object.
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            qualityIndex = videoPlayer.dataSource.index;
        }
    }

}
