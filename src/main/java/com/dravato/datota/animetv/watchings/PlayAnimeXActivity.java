/*
 * Plays the episodes of one anime in an embedded JZVideoPlayer, with episode lists, server and
 * quality choice, downloads and watch history. On create, EpisodeLoadTask fetches the page from
 * the "link" extra and scrapes server names and episode links. It splits the episodes into groups
 * of 100, fills the playlist and episode adapters, and then either offers to resume the stored
 * episode or starts the first one. Every play goes through playEpisode, which marks the episode
 * watched and runs PlayerLoadTask to fetch quality URLs from a remote-config JSON endpoint and
 * hand them to the player. All lists are activity fields shared by the main thread and the
 * AsyncTasks, and the player reports user actions back through PlayerActionListener.
 */
package com.dravato.datota.animetv.watchings;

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

/**
 * Hosts the player screen. Both list adapters get this activity as their callback, so episode taps
 * arrive in onItemSelected and playlist taps in onPositionSelected. Button clicks arrive in onClick.
 */
public class PlayAnimeXActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {

    /**
     * Read from the "video" intent extra in initViews and may be null there. Many later paths call
     * movie.getLink() or movie.getName() without a check, and inside try blocks a null movie just
     * aborts that step.
     */
    private MediaItem movie;
    /**
     * Holds two kinds of records per movie link: watched-chapter keys of the form "group-episode",
     * and a single last-episode history entry with its playback time.
     */
    private AnimeDatabase historyStore;
    private TextView titleView;
    private ImageView closeButton;
    private TextView episodeTitleView;
    private CheckBox autoPlayCheck;
    private TextView viewCountView;
    private TextView movieTitleView;
    private TextView moreView;

    private ProgressBar loadingBar;
    private ProgressBar playlistLoading;
    private RecyclerView episodesRecycler;
    private RecyclerView.LayoutManager gridLayoutManager;
    private ScrollView infoScroll;

    private LinearLayout downloadLayout;
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    private LinearLayout bugLayout;
    private LinearLayout nextChapterLayout;
    private LinearLayout qualityLayout;
    private LinearLayout serverLayout;
    private LinearLayout movieInfoLayout;
    private LinearLayout loadingPlayerLayout;
    private LinearLayout adsBannerLayout;

    /**
     * Found in initViews and never reassigned, so the null checks before later use only matter if
     * the layout lacks this view.
     */
    private MyJZVideoPlayerStandard player;

    private RecyclerView playlistRecycler;
    private RelativeLayout videoInfoLayout;
    private LinearLayout infoLayout;
    private LinearLayout playlistLayout;
    private LinearLayout episodeLayout;
    private TextView playlistTitleView;
    private TextView serverNameView;
    private TextView movieContentView;
    private PlaylistAdapter chapterGroupAdapter;
    private ChapterAdapter episodeAdapter;
    private RecyclerView.LayoutManager playlistLayoutManager;

    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    /**
     * Server tab names scraped by EpisodeLoadTask, in page order. Their positions are the
     * serverIndex values offered in showServerDialog.
     */
    private ArrayList<String> serverNames;
    /**
     * Quality label to stream URL. Its insertion order is the index space shared by qualityIndex,
     * showQualityDialog and player.setUp, which is why a LinkedHashMap is used.
     */
    private LinkedHashMap<String, String> qualityUrls;
    /**
     * Groups of at most 100 episodes built from allEpisodes. The playlist adapter displays this
     * list directly, so it is cleared and refilled in place, never replaced.
     */
    private ArrayList<ChapterGroup> episodeGroups;
    /**
     * Episodes of the currently selected group only. The episode grid adapter shows this list, and
     * episodeIndex indexes into it.
     */
    private ArrayList<Episode> episodes;
    /**
     * Every episode scraped for the current server, in page order, before grouping.
     */
    private ArrayList<Episode> allEpisodes;
    /**
     * Watched-chapter keys such as "0-5", loaded from historyStore and added to as episodes start.
     * The same map instance is handed to ChapterAdapter.
     */
    private HashMap<String, String> watchedRecords;

    /**
     * Position in qualityUrls key order. It is reset to 0 on every new episode and then raised to
     * the first 720 source in PlayerLoadTask.
     */
    private int qualityIndex = 0;
    /**
     * Index within the group of the playing episode (playingGroupIndex), not within allEpisodes.
     * It becomes the second half of watched keys and of the saved history position.
     */
    private int episodeIndex = 0;
    /**
     * Zero-based and 0 by default. The page query uses serverIndex + 1, so index 0 requests
     * "?server=1".
     */
    private int serverIndex;
    /**
     * Page fetched by EpisodeLoadTask to get both the server names and the first server's
     * episodes.
     */
    private String pageLink;
    /**
     * Prefix from remote config that is prepended to every scraped episode href to make an
     * absolute link.
     */
    private String baseUrl;
    /**
     * Link of allEpisodes[0]. It is the fallback played when there is no history, when the user
     * declines to resume, or when a saved position is past the group's end.
     */
    private String firstEpisodeLink;
    /**
     * Text of the form "<episode string>-<name>". startDownload joins it with movieName to build
     * the download title and file name.
     */
    private String episodeName = "";

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private DownloadManager downloadManager = null;
    /**
     * Static, so it is shared by every instance and keeps counting across screens. The first
     * in-app download gets id 801, because the counter is incremented before use.
     */
    public static int downloadIdCounter = 800;
    /**
     * Index into episodeGroups of the group shown in episodes. It is written by ChapterSwitchTask
     * and is the first half of watched keys.
     */
    private int groupIndex = 0;
    /**
     * Index into episodeGroups of the group that holds the playing episode. It is stored with
     * saved history as the episode's playlist and differs from groupIndex after another group or
     * server is shown.
     */
    private int playingGroupIndex = 0;
    // The PlayerLoadTask started last; results of earlier ones are dropped.
    private PlayerLoadTask activePlayerTask;
    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Registered for every DownloadManager completion broadcast, but it toasts only for downloads
     * started here. The toast always names the current movie.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered in registerDownloadReceivers for notification-click broadcasts. When one arrives
     * it shows the downloading toast with the movie name.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    private Tracker tracker;
    private String movieName = "";
    /**
     * Read from the "display_mode" preference in initData. Only the value 1 switches to night
     * colours and night dialog styles, and any other value keeps the defaults.
     */
    private int displayMode;
    /**
     * Set before a next or previous episode is loaded. PlayerLoadTask.onPostExecute checks the
     * pair, runs the extra player calls once, then clears both flags.
     */
    private boolean startNextOnLoad = false;
    private boolean startPreviousOnLoad = false;
    /**
     * Created with the activity. It is loaded in onCreate and loaded again just before it is shown
     * in finishWithAd.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * -1 means no pending resume. ChapterSwitchTask sets it from the history entry, and
     * PlayerLoadTask copies it to the player once and puts it back to -1.
     */
    private long resumePosition = -1;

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

        // The order matters. initViews reads the intent and binds views, initData fills them and
        // reads displayMode, and applyTheme needs both the views and that mode.
        initViews();
        initData();
        setListeners();
        applyTheme(displayMode);
        loadBannerAd();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /**
     * Recolours the action bar, panels and titles for mode 1 only. With any other mode nothing
     * changes, so the colours come from the layout.
     */
    private void applyTheme(int displayMode) {
        if (displayMode == 1) {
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
     * Each visit sends one analytics screen view. The accelerometer listener registered here lets
     * the player react to rotation, and onPause removes it. Any failure here is ignored so
     * resuming never crashes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("PlayAnimeXActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds all views and reads the "movie" and "link" extras. It must run before initData, which
     * writes into these views and starts the page load with pageLink.
     */
    public void initViews() {
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        pageLink = getIntent().getStringExtra("link");

        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        moreView = (TextView) findViewById(R.id.tvMore);

        episodesRecycler = (RecyclerView) findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);

        nextChapterLayout = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
        qualityLayout = (LinearLayout) findViewById(R.id.lnQuality);
        infoScroll = (ScrollView) findViewById(R.id.svInfo);
        serverLayout = (LinearLayout) findViewById(R.id.lnServer);
        bugLayout = (LinearLayout) findViewById(R.id.lnBug);
        serverNameView = (TextView) findViewById(R.id.tvServer);
        adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);

        // Six columns, so a group of 100 episodes takes 17 rows, the last one holding 4.
        gridLayoutManager = new GridLayoutManager(this, 6);

        episodesRecycler.setLayoutManager(gridLayoutManager);
        episodesRecycler.setItemViewCacheSize(0);
        episodesRecycler.hasFixedSize();
        episodesRecycler.setNestedScrollingEnabled(false);

        movieInfoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (TextView) findViewById(R.id.titleMovie);
        movieContentView = (TextView) findViewById(R.id.contentMovie);

        loadingPlayerLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        player = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        player.topContainer.setVisibility(View.GONE);
        // The listener is set on JZVideoPlayer statically, so player events reach this activity's
        // PlayerActionListener rather than a per-view callback.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        playlistLoading = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistRecycler = (RecyclerView) findViewById(R.id.rvPlaylist);
        // Horizontal single row for the group chips built from episodeGroups.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        infoLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitleView = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = (TextView) findViewById(R.id.tvTitleEpisode);
        autoPlayCheck = (CheckBox) findViewById(R.id.cbAutoPlay);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Created once here. It is registered with the accelerometer in onResume and removed in
        // onPause.
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    /**
     * Mirrors onResume: it removes the sensor listener and pauses playback. Exceptions are
     * swallowed so a player in an unexpected state cannot block pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) {
        }
    }

    /**
     * Both receivers are set inline and never reassigned, so they are always unregistered here,
     * balancing the registration made in initData.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }

        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }
        if (player != null) {
            // Saved progress for the stream being played is dropped, so the next visit starts from
            // the activity's own history rather than the player's.
            if (player.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
            }
        }
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Sets up preferences, receivers, the history store and the empty lists, then starts
     * EpisodeLoadTask. The lists must exist before the task runs because the task only clears and
     * fills them.
     */
    @SuppressLint("UseSparseArrays")
    public void initData() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        registerDownloadReceivers();
        qualityUrls = new LinkedHashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedRecords = new HashMap<>();
        serverNames = new ArrayList<>();
        allEpisodes = new ArrayList<>();
        episodes = new ArrayList<>();
        episodeGroups = new ArrayList<>();
        // Read once here. Every episode link built afterwards uses this prefix, including the
        // links built again when the server changes.
        baseUrl = RemoteConfigKt.getConfigDomain10();

        // If the extra is missing, the title views keep their layout text and movieName stays
        // empty, which also leaves the download file name without a movie part.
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
        // The thread pool executor lets this load run alongside other tasks instead of queueing
        // behind them on the serial executor.
        new EpisodeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);
    }

    public void setListeners() {
        moreView.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugLayout.setOnClickListener(this);
    }

    /**
     * The single entry point for starting an episode: from the grid, next or previous, auto play
     * and resume. episodeName is set first so a download started during loading already has the
     * new name.
     */
    private void playEpisode(Episode episode, int position) {
        episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();
        // Playback stops before the saved progress of the old URL is cleared, and both happen
        // before qualityUrls is emptied for the new episode.
        JZVideoPlayer.releaseAllVideos();
        if (player != null) {
            if (player.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
            }
        }

        episodeIndex = position;
        playingGroupIndex = groupIndex;
        // The index and map are reset together so a quality dialog opened during loading finds an
        // empty map and shows the no-quality toast rather than stale entries.
        qualityIndex = 0;
        qualityUrls.clear();

        // The two tasks run in parallel with no order between them: one marks the episode watched
        // and updates the title, the other fetches the streams.
        new ProgressSaveTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Lists the keys of qualityUrls in insertion order. The dialog's checked row and the value
     * passed to player.changeUrl therefore use the same index as player.setUp.
     */
    private void showQualityDialog() {
        int size = 0;
        CharSequence[] qualities = new CharSequence[qualityUrls.size()];
        for (String key : qualityUrls.keySet()) {
            qualities[size] = key;
            size++;
        }

        // An empty map means no streams were parsed or loading has not finished, so no dialog
        // opens.
        if (size > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Choosing the row that is already selected only closes the
                                    // dialog. A new row stores the index and passes it to
                                    // player.changeUrl, and any exception from that call is
                                    // ignored.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        player.changeUrl(qualityIndex);
                                    }
                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        player.changeUrl(qualityIndex);
                                    }
                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every item other than download, including the home arrow, leaves the screen after saving
     * progress. finishWithAd already finishes the activity, and finish() follows it here as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.downloadAnime:
                requestDownload();
                break;
            default:
                saveProgress();
                finishWithAd();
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
        // When JZVideoPlayer.backPress() returns true the player has handled the press and the
        // activity stays open. No progress is saved in that case.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        saveProgress();
        finishWithAd();
        super.onBackPressed();
    }

    /**
     * Stores the current episode, its group and the player's position as the movie's single
     * history entry. It updates the entry when one with a link exists, otherwise it adds one. Any
     * failure, such as a null movie, is ignored.
     */
    private void saveProgress() {
        try {
            // The groups may have been cleared by a server switch or never filled, so the indexes
            // are checked before get().
            if (playingGroupIndex < episodeGroups.size() && episodeIndex < episodeGroups.get(playingGroupIndex).getChapterArrayList().size()) {
                Episode episode = episodeGroups.get(playingGroupIndex).getChapterArrayList().get(episodeIndex);
                // The episode object is stamped with its index and group so that ChapterSwitchTask
                // can later restore the same group and row from the history entry.
                episode.setPosition(episodeIndex);
                episode.setPlaylist(playingGroupIndex);
                if (historyStore.getEpisodeHistory(movie.getLink()) != null && historyStore.getEpisodeHistory(movie.getLink()).getLink() != null) {
                    historyStore.updateEpisodeHistory(movie.getLink(), PlaybackController.getCurrentPosition(), episode);
                } else {
                    historyStore.addEpisodeHistory(movie.getLink(), episode, PlaybackController.getCurrentPosition());
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v == moreView) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityLayout) {
            showQualityDialog();
        } else if (v == nextChapterLayout) {
            playNextEpisode();
        } else if (v == downloadLayout) {
            requestDownload();
        } else if (v == serverLayout) {
            // serverNames is only filled by EpisodeLoadTask, so before it finishes, or when the
            // page had no tabs, a toast is shown instead of the dialog.
            if (serverNames.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (v == closeButton) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (v == forwardLayout) {
            fastForward();
        } else if (v == rewindLayout) {
            rewind();
        } else if (v == bugLayout) {
            reportBrokenEpisode();
        }
    }

    /**
     * Builds an email intent whose body holds the zero-based episode index, then the group index,
     * and the movie name. The chooser lets the user pick a mail app, and when no activity can
     * handle the intent a toast is shown instead.
     */
    private void reportBrokenEpisode() {
        try {
            String displayText = "Báo cáo tập phim bị hỏng: \nTập " + episodeIndex + " | " + groupIndex + " trong phim " + movie.getName() + " tại SV3";
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
            if (sendIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(sendIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stays inside the current group. On the group's last entry it shows the last-episode toast
     * and does not move on to the next group. An empty list does nothing.
     */
    private void playNextEpisode() {
        if (episodes != null && episodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < episodes.size() - 1) {
                int position = episodeIndex + 1;
                Episode episode = episodes.get(position);
                playEpisode(episode, position);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                startNextOnLoad = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (groupIndex != playingGroupIndex && playingGroupIndex < episodeGroups.size()) {
            groupIndex = playingGroupIndex;
            episodes.clear();
            episodes.addAll(episodeGroups.get(groupIndex).getChapterArrayList());
            chapterGroupAdapter.setSelectedIndex(groupIndex);
            episodeAdapter.setCurrentGroup(groupIndex);
            chapterGroupAdapter.notifyDataSetChanged();
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Like playNextEpisode but moves back. At index 0 of the current group it shows the
     * first-episode toast and does not step into the previous group.
     */
    private void playPreviousEpisode() {
        if (episodes != null && episodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex > 0) {
                int position = episodeIndex - 1;
                Episode episode = episodes.get(position);
                playEpisode(episode, position);
            } else {
                startPreviousOnLoad = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The single-argument callback is not used. Episode taps are handled by the overload that also
     * carries the position.
     */
    @Override
    public void onItemSelected(Episode episode) {

    }

    @Override
    public void onItemSelected(Episode episode, int position) {
        playEpisode(episode, position);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {

    }

    /**
     * Jumps 10 seconds ahead, clamped to the duration. For example, at 50000 ms of a 55000 ms
     * video the target 60000 becomes 55000, and the progress is 55000*100/55000 = 100. Nothing
     * happens until PlaybackController has a texture view.
     */
    private void fastForward() {
        try {
            if (player != null) {
                if (PlaybackController.player != null) {
                    long newPos = PlaybackController.getCurrentPosition() + 10000;
                    if (newPos >= PlaybackController.getDuration()) {
                        newPos = PlaybackController.getDuration();
                    }
                    PlaybackController.seekTo(newPos);
                    long duration = PlaybackController.getDuration();
                    // The divisor falls back to 1 when the duration is 0, so an unknown duration
                    // cannot divide by zero.
                    int progress = (int) (newPos * 100 / (duration == 0 ? 1 : duration));
                    // Both player members receive the same percentage so they match the new
                    // position.
                    player.progressBar.setProgress(progress);
                    player.bottomProgressBar.setProgress(progress);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Jumps 10 seconds back, clamped at 0. For example, at 4000 ms the target is -6000, so it
     * seeks to 0 and the progress becomes 0 whatever the duration.
     */
    private void rewind() {
        try {
            if (player != null) {
                if (PlaybackController.player != null) {
                    long newPos = PlaybackController.getCurrentPosition() - 10000;
                    if (newPos < 0) {
                        newPos = 0;
                    }
                    PlaybackController.seekTo(newPos);
                    long duration = PlaybackController.getDuration();
                    int progress = (int) (newPos * 100 / (duration == 0 ? 1 : duration));
                    player.progressBar.setProgress(progress);
                    player.bottomProgressBar.setProgress(progress);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists serverNames with the current serverIndex checked. Choosing another server reloads
     * every list for that server, and choosing the same one only closes the dialog.
     */
    private void showServerDialog() {
        CharSequence[] servers = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            servers[i] = serverNames.get(i);
        }

        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (serverIndex != which) {
                                serverIndex = which;
                                groupIndex = 0;
                                try {
                                    serverNameView.setText(serverNames.get(serverIndex));
                                    episodeAdapter.setCurrentGroup(groupIndex);
                                    chapterGroupAdapter.setSelectedIndex(groupIndex);
                                    // All lists are emptied and both adapters refreshed before the
                                    // reload, so the grid and playlist go blank instead of showing
                                    // the old server's episodes. If the adapters were never
                                    // created, the exception is printed and no reload starts.
                                    allEpisodes.clear();
                                    episodeGroups.clear();
                                    episodes.clear();
                                    qualityUrls.clear();
                                    episodeAdapter.notifyDataSetChanged();
                                    chapterGroupAdapter.notifyDataSetChanged();
                                    new ServerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (serverIndex != which) {
                                serverIndex = which;
                                groupIndex = 0;
                                try {
                                    serverNameView.setText(serverNames.get(serverIndex));
                                    episodeAdapter.setCurrentGroup(groupIndex);
                                    chapterGroupAdapter.setSelectedIndex(groupIndex);
                                    allEpisodes.clear();
                                    episodeGroups.clear();
                                    episodes.clear();
                                    qualityUrls.clear();
                                    episodeAdapter.notifyDataSetChanged();
                                    chapterGroupAdapter.notifyDataSetChanged();
                                    new ServerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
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

    /**
     * Called once from initData. Receivers registered here are unregistered in onDestroy, and the
     * DownloadManager kept here is used by startDownload.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        registerReceiver(
                downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(
                downloadStartReceiver,
                new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Only continues when the player has a non-empty current URL. On API 23 and above it first
     * asks for storage permission with request code 1, and onRequestPermissionsResult resumes the
     * download when that is granted.
     */
    private void requestDownload() {
        try {
            if (player != null && player.getCurrentUrl() != null && !player.getCurrentUrl().toString().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                    if (!AppUtils.hasPermissions(this, perms)) {
                        ActivityCompat.requestPermissions(this, perms, 1);
                    } else {
                        startDownload();
                    }
                } else {
                    startDownload();
                }
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the URL currently loaded in the player, not necessarily the quality in the dialog.
     * It needs mounted external storage and otherwise shows a toast.
     */
    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // For example, movie "A/B" with episodeName "E-3" gives the title "A/B_E-3" and the file
            // name "A-B_E-3.mp4", since slashes would otherwise create folders.
            String fileName = movieName + "_" + this.episodeName;
            // Mode 0 uses the system DownloadManager, any other mode the in-app download task
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri uri = Uri.parse(player.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Allowed on Wi-Fi and mobile but not while roaming. The file goes into a fixed
                // subfolder of the public directory named by AppUtils.downloadDirName.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(movie.getDescription()).setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // Each in-app download gets the next shared id, and its task is recorded in
                // AppUtils.items under that id.
                downloadIdCounter++;
                VideoDownloadTask videoDownloadTask = new VideoDownloadTask(this, downloadIdCounter, fileName, player.getCurrentUrl().toString());
                videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(videoDownloadTask, downloadIdCounter));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called with the tapped group position. Positions outside episodeGroups and the group already
     * shown are ignored. A null episode tells ChapterSwitchTask to swap the list without starting
     * playback.
     */
    @Override
    public void onPositionSelected(int position) {
        if (episodeGroups.size() > position) {
            if (groupIndex != position) {
                new ChapterSwitchTask(position, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Request code 1 is the one used in requestDownload. An empty grant array, which happens when
     * the request is interrupted, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The banner is shown only when the app has been installed for at least the remote-config
     * number of days and AppUtils allows ads. Any failure is ignored so the player still opens.
     */
    private void loadBannerAd() {
        try {
            if (AppUtils.getInstallDays(PlayAnimeXActivity.this) >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this)) {
                    AppUtils.loadBannerAd(this, adsBannerLayout);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Triggered by player event 6 and only acts when the auto-play box is ticked. It sets
     * startNextOnLoad before playEpisode so the new stream gets the extra start calls once loaded.
     * Like manual next, it stops at the group's last episode.
     */
    private void autoPlayNext() {
        if (autoPlayCheck.isChecked()) {
            if (episodes != null && episodes.size() > 0) {
                restorePlayingGroup();
                if (episodeIndex < episodes.size() - 1) {
                    startNextOnLoad = true;
                    int position = episodeIndex + 1;
                    Episode episode = episodes.get(position);
                    playEpisode(episode, position);
                } else {
                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fills target for one episode link. Nothing is fetched unless the config video prefix is
     * non-empty. The default prefix is tried only when the first request returns null.
     */
    private boolean loadQualitySources(String episodeUrl, LinkedHashMap<String, String> target) {
        String videoUrl = RemoteConfigKt.getConfigVideo();
        String path = RemoteConfigKt.getConfigGetLinkAnimeDefault();
        if (videoUrl != null && !videoUrl.isEmpty()) {
            String realPath = videoUrl + episodeUrl;
            String response = HttpHelper.getInstance().getResponse(realPath, null);
            if (response == null) {
                realPath = path + episodeUrl;
                response = HttpHelper.getInstance().getResponse(realPath, null);
            }

            if (response != null) {
                try {
                    // Expected shape: a "data" array whose items may hold a "sources" array of
                    // objects with "file" and "label". Only files that start with "http" are kept.
                    JSONObject moduleObject = new JSONObject(response);
                    JSONArray jsonArray = moduleObject.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        for (int pos = 0; pos < jsonArray.length(); pos++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(pos);
                            if (jsonObject.has("sources")) {
                                JSONArray sourceArray = jsonObject.getJSONArray("sources");
                                if (sourceArray.length() > 0) {
                                    for (int posSource = 0; posSource < sourceArray.length(); posSource++) {
                                        JSONObject sourceObj = sourceArray.getJSONObject(posSource);
                                        if (sourceObj.getString("file") != null && sourceObj.getString("file").startsWith("http")) {
                                            String realUrl = sourceObj.getString("file");
                                            if (realUrl != null) {
                                                realUrl = realUrl.substring(0, realUrl.lastIndexOf("/"));
                                            }
                                            // Links on the two Google document hosts are passed
                                            // through AppUtils.resolveVideoSource before being
                                            // stored.
                                            if (realUrl.contains("drive.google.com") || realUrl.contains("docs.google.com")) {
                                                realUrl = AppUtils.resolveVideoSource(realUrl);
                                            }
                                            // The key carries the one-based data entry number and
                                            // the label, so source "720p" in data[1] becomes
                                            // "S2-720p". Equal labels from different entries
                                            // therefore stay distinct.
                                            target.put("S" + (pos + 1) + "-" + sourceObj.getString("label"), realUrl);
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

    /**
     * Fetches one server's episode page and rebuilds allEpisodes from it, and the groups, the
     * shown episodes and the watched keys (read from historyStore) into the given collections,
     * which ServerLoadTask hands to the adapters' lists on the UI thread.
     */
    private void loadEpisodeList(String episodeTabUrl, ArrayList<ChapterGroup> groups, ArrayList<Episode> shown, HashMap<String, String> watched) {
        allEpisodes.clear();

        try {
            if (movie != null && movie.getLink() != null) {
                HashMap<String, String> chapters = historyStore.getChapters(movie.getLink());
                watched.putAll(chapters);
            }

            // Without a network the method returns with all lists empty, and the caller then
            // reports that no episodes were found.
            if (!AppUtils.isNetworkAvailable(this)) {
                return;
            }

            String html = HttpHelper.getInstance().getResponse(episodeTabUrl, null);
            Document doc = Jsoup.parse(html);
            if (doc != null) {
                Element listPage = doc.select("div.wrap_info").first();
                if (listPage != null) {
                    Elements allLinks = listPage.select("div.wrap_info div.wrap_list_ep ul.lst-tap li");
                    for (Element linkRow : allLinks) {
                        Episode ep = new Episode();
                        // Only the first anchor of each row is read. Its href is joined to
                        // baseUrl, and a row without an anchor throws, which ends the parse in the
                        // catch below.
                        ep.setLink(baseUrl + linkRow.getElementsByTag("a").first().attr("href"));
                        // The label is lowercased, the fixed word is removed and the rest trimmed.
                        // For example, "Tập 12" becomes "12".
                        ep.setName(linkRow.getElementsByTag("a").first().text().toLowerCase().replace("tập", "").trim());
                        allEpisodes.add(ep);
                    }
                }
            }
            if (allEpisodes != null && allEpisodes.size() > 0) {
                firstEpisodeLink = allEpisodes.get(0).getLink();
                // Episodes are split into playlists of 100
                int numRow = allEpisodes.size() / 100;
                // For example, 250 episodes give numRow 2 and remainRow 50, so the groups are
                // indexes 0–99, 100–199 and 200–249. With 80 episodes numRow is 0 and the else
                // branch makes a single group.
                int remainRow = allEpisodes.size() % 100;
                if (numRow > 0) {
                    int index = 0;
                    for (int i = 1; i <= numRow; i++) {
                        ChapterGroup moduleChapter = new ChapterGroup();
                        ArrayList<Episode> chapters = new ArrayList<>();
                        // index is not reset between groups, so each inner loop continues where the
                        // previous one stopped.
                        for (; index < (i * 100); index++) {
                            chapters.add(allEpisodes.get(index));
                        }

                        if (chapters.size() > 0) {
                            moduleChapter.setChapterArrayList(chapters);
                            moduleChapter.setName(getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                            groups.add(moduleChapter);
                        }
                    }
                    if (remainRow > 0) {
                        ChapterGroup moduleChapter = new ChapterGroup();
                        ArrayList<Episode> chapters = new ArrayList<>();
                        for (; index < allEpisodes.size(); index++) {
                            chapters.add(allEpisodes.get(index));
                        }

                        if (chapters.size() > 0) {
                            moduleChapter.setChapterArrayList(chapters);
                            moduleChapter.setName(getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                            groups.add(moduleChapter);
                        }
                    }
                } else {
                    // With fewer than 100 episodes the only group is given allEpisodes itself
                    // rather than a new list.
                    ChapterGroup moduleChapter = new ChapterGroup();
                    moduleChapter.setChapterArrayList(allEpisodes);
                    moduleChapter.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                    groups.add(moduleChapter);
                }
                // Group 0 is always the one shown after a load; the server dialog set groupIndex to 0.
                if (groups.size() > 0) {
                    ArrayList<Episode> chapters = groups.get(0).getChapterArrayList();
                    shown.addAll(chapters);
                    // The playing group and episode indexes are recorded as watched at once, so
                    // the grid shows that entry as seen.
                    if (!historyStore.isChapterSaved(movie.getLink(), playingGroupIndex + "-" + episodeIndex)) {
                        historyStore.addChapter(movie.getLink(), playingGroupIndex + "-" + episodeIndex);
                        watched.put(playingGroupIndex + "-" + episodeIndex, playingGroupIndex + "-" + episodeIndex);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the interstitial only when ads are allowed, the install-age limit is reached, and at
     * least the configured number of minutes have passed since the stored start time. Every branch
     * ends with finish().
     */
    private void finishWithAd() {
        long install_days = AppUtils.getInstallDays(this);
        long limitDay = RemoteConfigKt.getLimitTimeInstall();
        long minuteLimit = RemoteConfigKt.getLimitTimeShowAd();
        // When no start time is stored, the default is the current minute, so minute is 0 and the
        // ad is shown only if the limit is 0 or less.
        long startTimeApp = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / 60000);
        long minute = System.currentTimeMillis() / 60000 - startTimeApp;
        if (AppUtils.shouldShowAds(this) && install_days >= limitDay) {
            if (minuteLimit <= minute) {
                startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                startAppAd.onBackPressed();
                finish();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Receives the player's numbered events through JZVideoPlayer.setJzUserAction. Codes not
     * listed below are ignored.
     */
    class PlayerActionListener implements PlayerEventListener2 {

        @Override
        public void onPlayerEvent(int type, Object url, int screen, Object... objects) {
            switch (type) {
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
                    // The flag is set before the move so the next PlayerLoadTask treats the new
                    // stream as started by the user. At the group's end no load starts, and
                    // playNextEpisode clears the flag again.
                    startNextOnLoad = true;
                    playNextEpisode();
                    break;
                case 14:
                    startPreviousOnLoad = true;
                    playPreviousEpisode();
                    break;
                case 15:
                    rewind();
                    break;
                case 16:
                    fastForward();
                    break;
                case 17:
                    toggleScreenLock();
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
     * Reloads the episodes of the newly chosen server from the movie page with the one-based
     * "?server=" query, then refreshes or creates the adapters.
     */
    class ServerLoadTask extends AsyncTask<Integer, Integer, Boolean> {
        // Built in the background and added to the adapters' collections on the UI thread.
        private final ArrayList<ChapterGroup> builtGroups = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();
        private final HashMap<String, String> builtWatched = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            try {
                // Guards serverIndex against serverNames; loadEpisodeList builds the groups and
                // the episode list.
                if (serverNames.size() > serverIndex) {
                    loadEpisodeList(movie.getLink() + "?server=" + (serverIndex + 1), builtGroups, builtEpisodes, builtWatched);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * An empty allEpisodes, whether from no network, a parse failure or an empty page, gets a
         * toast. The adapters are still refreshed so the cleared lists show as empty.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            episodeGroups.addAll(builtGroups);
            episodes.addAll(builtEpisodes);
            watchedRecords.putAll(builtWatched);
            if (allEpisodes.size() <= 0) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }
            if (chapterGroupAdapter != null) {
                chapterGroupAdapter.notifyDataSetChanged();
            } else {
                chapterGroupAdapter = new PlaylistAdapter(PlayAnimeXActivity.this, episodeGroups, PlayAnimeXActivity.this);
                playlistRecycler.setAdapter(chapterGroupAdapter);
            }
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            } else {
                episodeAdapter = new ChapterAdapter(PlayAnimeXActivity.this, episodes, PlayAnimeXActivity.this, watchedRecords);
                episodesRecycler.setAdapter(episodeAdapter);
            }
            loadingBar.setVisibility(View.GONE);
            playlistLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the episode grid to another group and, when an episode is given, plays it at its
     * stored position. Its own groupIndex field shadows the activity's.
     */
    class ChapterSwitchTask extends AsyncTask<Void, Void, Void> {

        private int groupIndex;
        private Episode episode;

        public ChapterSwitchTask(int groupIndex, Episode episode) {
            this.groupIndex = groupIndex;
            this.episode = episode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A stored playlist value past the groups loads the first episode instead.
            if (groupIndex >= episodeGroups.size()) {
                loadingBar.setVisibility(View.GONE);
                if (episode != null) {
                    new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
                return;
            }
            // The activity-wide groupIndex is set first, because ProgressSaveTask builds its keys
            // from it.
            PlayAnimeXActivity.this.groupIndex = groupIndex;
            episodes.clear();
            chapterGroupAdapter.setSelectedIndex(groupIndex);
            ArrayList<Episode> chapters = episodeGroups.get(groupIndex).getChapterArrayList();
            episodes.addAll(chapters);
            episodeAdapter.setCurrentGroup(PlayAnimeXActivity.this.groupIndex);
            loadingBar.setVisibility(View.GONE);
            if (chapterGroupAdapter != null) {
                chapterGroupAdapter.notifyDataSetChanged();
            }
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }

            if (episode != null) {
                // The stored position is an index within the group, so it is used directly on the
                // refilled episodes list.
                if (episodes.size() > episode.getPosition()) {
                    episodeIndex = episode.getPosition();
                    // The stored time is handed over through resumePosition so PlayerLoadTask can
                    // start the new stream there.
                    resumePosition = episode.getTimeCurrent();
                    playEpisode(episodes.get(episodeIndex), episodeIndex);
                } else {
                    // If the stored position no longer fits the group, the first episode's streams
                    // are loaded directly, and episodeIndex and playingGroupIndex are left
                    // unchanged.
                    new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
            }
        }
    }

    /**
     * Fetches the quality URLs for one episode link and sets up the player with them. The controls
     * that need a loaded stream stay disabled until onPostExecute.
     */
    class PlayerLoadTask extends AsyncTask<String, String, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread.
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private int loadedIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activePlayerTask = this;
            // The player is hidden and download, forward and rewind are disabled so they cannot
            // act on the previous stream while loading.
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Returning false here makes onPostExecute show the no-connection toast. The
                // player is still set up, but with an empty quality map.
                if (!AppUtils.isNetworkAvailable(PlayAnimeXActivity.this)) {
                    return false;
                } else {
                    loadQualitySources(strings[0], loadedUrls);
                    // The loop picks the first key containing "720". For example, with keys
                    // S1-360p, S1-720p and S2-720p the index becomes 1, and with no 720 key it
                    // stays 0.
                    loadedIndex = 0;
                    if (loadedUrls.size() > 0) {
                        // Prefer the first 720p source
                        int index = 0;
                        for (String key : loadedUrls.keySet()) {
                            if (key.contains("720")) {
                                loadedIndex = index;
                                break;
                            }
                            index++;
                        }
                    } else {
                        // With no parsed source, a single "Error" entry pointing at the config
                        // error link is used, so the player still gets a URL and the dialog shows
                        // one choice.
                        loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exceptions are printed and still count as success, so only the no-network path
            // produces the connection toast.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activePlayerTask != this) {
                return;
            }
            qualityUrls.clear();
            qualityUrls.putAll(loadedUrls);
            qualityIndex = loadedIndex;
            if (!result) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);
            // The action bar title, set by ProgressSaveTask or EpisodeLoadTask, is preferred as
            // the player title. titleView is used only when the action bar or its title is
            // missing.
            String episodeTitle = titleView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                episodeTitle = getSupportActionBar().getTitle().toString();
            }
            player.setVisibility(View.VISIBLE);
            player.reset();
            // A pending resume time is used once. It is cleared right away, so later episodes
            // start from the beginning.
            if (resumePosition != -1) {
                player.seekToInAdvance = resumePosition;
                resumePosition = -1;
            }
            player.setUp(qualityUrls, episodeTitle, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            player.onStateNormal();
            // The movie cover is loaded into player.thumbImageView only when a non-empty cover URL
            // exists.
            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                Picasso.get().load(movie.getCover()).fit().centerCrop().into(player.thumbImageView);
            }
            // Both flags are cleared together, so each next or previous request affects only the
            // stream that loads after it.
            if (startNextOnLoad || startPreviousOnLoad) {
                startNextOnLoad = false;
                startPreviousOnLoad = false;
                player.setState(JZVideoPlayer.STATE_ERROR);
                player.startVideo();
            }
            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The first load of the screen. It scrapes the server tabs and the first server's episodes
     * from pageLink, groups them, builds both adapters, and then resumes from history or plays the
     * first episode.
     */
    class EpisodeLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            allEpisodes.clear();
            episodes.clear();
            episodeGroups.clear();
            watchedRecords.clear();
            serverNames.clear();
            try {
                if (movie != null && movie.getLink() != null) {
                    HashMap<String, String> chapters = historyStore.getChapters(movie.getLink());
                    watchedRecords.putAll(chapters);
                }

                // The lists were already cleared, so with no network the adapters are built over
                // empty lists and the connection toast is shown.
                if (!AppUtils.isNetworkAvailable(PlayAnimeXActivity.this)) {
                    return false;
                }

                String html = HttpHelper.getInstance().getResponse(strings[0], null);
                Document doc = Jsoup.parse(html);

                if (doc != null) {
                    Element listPage = doc.select("div.wrap_list_ep").first();
                    if (listPage != null) {
                        // Each tab's first anchor text becomes a server name, in page order, so
                        // position i maps to "?server=i+1" later.
                        Elements allServers = listPage.select("ul.lst-tap li ");
                        int index = 0;
                        for (Element linkRow : allServers) {
                            String name = linkRow.getElementsByTag("a").first().text();
                            // Element.text() returns a string rather than null, so the numbered
                            // "Server n" name is used only if that changes.
                            if (name != null) {
                                serverNames.add(name);
                            } else {
                                serverNames.add("Server " + (index + 1));
                            }
                            index++;
                        }
                    }

                    Element listPage2 = doc.select("div.wrap_info").first();
                    if (listPage2 != null) {
                        Elements allLinks = listPage2.select("div.wrap_info div.wrap_list_ep ul.lst-tap li");
                        for (Element linkRow : allLinks) {
                            Episode ep = new Episode();
                            ep.setLink(baseUrl + linkRow.getElementsByTag("a").first().attr("href"));
                            ep.setName(linkRow.getElementsByTag("a").first().text().toLowerCase().replace("tập", "").trim());
                            allEpisodes.add(ep);
                        }
                    }
                }

                // The same split into groups of 100 as in loadEpisodeList. For example, 100
                // episodes give numRow 1 and remainRow 0, so there is exactly one full group.
                if (allEpisodes != null && allEpisodes.size() > 0) {
                    firstEpisodeLink = allEpisodes.get(0).getLink();
                    int numRow = allEpisodes.size() / 100;
                    int remainRow = allEpisodes.size() % 100;
                    if (numRow > 0) {
                        int index = 0;
                        for (int j = 1; j <= numRow; j++) {
                            ChapterGroup moduleChapter = new ChapterGroup();
                            ArrayList<Episode> chapters = new ArrayList<>();
                            for (; index < (j * 100); index++) {
                                chapters.add(allEpisodes.get(index));
                            }

                            if (chapters.size() > 0) {
                                moduleChapter.setChapterArrayList(chapters);
                                moduleChapter.setName(getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                                episodeGroups.add(moduleChapter);
                            }
                        }
                        if (remainRow > 0) {
                            ChapterGroup moduleChapter = new ChapterGroup();
                            ArrayList<Episode> chapters = new ArrayList<>();
                            for (; index < allEpisodes.size(); index++) {
                                chapters.add(allEpisodes.get(index));
                            }

                            if (chapters.size() > 0) {
                                moduleChapter.setChapterArrayList(chapters);
                                moduleChapter.setName(getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                                episodeGroups.add(moduleChapter);
                            }
                        }
                    } else {
                        ChapterGroup moduleChapter = new ChapterGroup();
                        moduleChapter.setChapterArrayList(allEpisodes);
                        moduleChapter.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                        episodeGroups.add(moduleChapter);
                    }
                    if (episodeGroups.size() > 0) {
                        ArrayList<Episode> chapters = episodeGroups.get(0).getChapterArrayList();
                        episodes.addAll(chapters);
                        // At first load groupIndex and episodeIndex are still 0, so this records
                        // "0-0", the first episode, as watched.
                        if (!historyStore.isChapterSaved(movie.getLink(), groupIndex + "-" + episodeIndex)) {
                            historyStore.addChapter(movie.getLink(), groupIndex + "-" + episodeIndex);
                            watchedRecords.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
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
            if (!result) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // The first server is shown by default, matching serverIndex's starting value of 0.
            if (serverNames.size() > 0) {
                serverNameView.setText(serverNames.get(0));
            }
            if (episodes.size() > 0) {
                String displayText = getResources().getString(R.string.episode) + " " + episodes.get(0).getName();
                episodeName = getResources().getString(R.string.episode) + "-" + episodes.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(displayText);
                }
            }

            // New adapters are created on every first load. They receive the list fields
            // themselves, so later in-place changes show after notifyDataSetChanged.
            chapterGroupAdapter = new PlaylistAdapter(PlayAnimeXActivity.this, episodeGroups, PlayAnimeXActivity.this);
            playlistRecycler.setAdapter(chapterGroupAdapter);
            episodeAdapter = new ChapterAdapter(PlayAnimeXActivity.this, episodes, PlayAnimeXActivity.this, watchedRecords);
            episodesRecycler.setAdapter(episodeAdapter);
            loadingBar.setVisibility(View.GONE);
            playlistLoading.setVisibility(View.GONE);
            // A stored history entry with a link means the user watched before, so the resume
            // dialog is offered instead of starting the first episode.
            if (firstEpisodeLink != null && !firstEpisodeLink.isEmpty()) {
                Episode recentEpisode = historyStore.getEpisodeHistory(movie.getLink());
                if (recentEpisode != null && recentEpisode.getLink() != null) {
                    showRecentEpisodeDialog(recentEpisode);
                } else {
                    new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
            } else {
                Toast.makeText(PlayAnimeXActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks an episode as watched and makes it the highlighted row. It then updates the on-screen
     * title to that episode's name.
     */
    class ProgressSaveTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int episodeIndex;
        // The new watched key, put into watchedRecords on the UI thread; null if already saved.
        private String watchedKey;

        public ProgressSaveTask(Episode episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (movie != null && movie.getLink() != null) {
                // The key uses the activity's current groupIndex with the task's own episode
                // index. For example, group 1 and row 23 give "1-23". Keys already saved are not
                // written again.
                if (!historyStore.isChapterSaved(movie.getLink(), groupIndex + "-" + this.episodeIndex)) {
                    historyStore.addChapter(movie.getLink(), groupIndex + "-" + this.episodeIndex);
                    watchedKey = groupIndex + "-" + this.episodeIndex;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (watchedKey != null) {
                watchedRecords.put(watchedKey, watchedKey);
                episodeAdapter.setWatchedMap(watchedRecords);
            }
            // The highlighted row is updated even when movie is null or the key was already saved.
            episodeAdapter.setCurrentIndex(episodeIndex);
            String displayText = getResources().getString(R.string.episode) + " " + episode.getName();
            titleView.setText(displayText);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(displayText);
            }
            // Refreshes the grid so both the watched mark and the highlighted row show.
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks whether to continue the stored episode. Either answer deletes the stored history entry,
     * so the question is not repeated unless saveProgress writes a new one.
     */
    private void showRecentEpisodeDialog(final Episode episode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);
        final TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        final TextView no = (TextView) dialog.findViewById(R.id.tvCancel);
        final TextView yes = (TextView) dialog.findViewById(R.id.tvOK);
        // The episode name and the formatted stored time are coloured through font tags, which
        // Html.fromHtml turns into styled text.
        String text = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>"
                + episode.getName() + "</font> " + getResources().getString(R.string.watching_recent_episode_2)
                + " <font color='green'>" + AppUtils.formatDuration((int) episode.getTimeCurrent())
                + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);
        // The flag-taking fromHtml overload exists only from API 24, and older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title.setText((Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)));
        } else {
            title.setText(Html.fromHtml(text));
        }
        // Declining starts the first episode from the beginning, with no group switch and no
        // watched-key update for it.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyStore.removeEpisodeHistory(movie.getLink());
                new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                dialog.dismiss();
            }
        });
        // Accepting switches to the stored group and plays the stored row from the stored time
        // through ChapterSwitchTask.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyStore.removeEpisodeHistory(movie.getLink());
                new ChapterSwitchTask(episode.getPlaylist(), episode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The toast is chosen from MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION compared with
     * SCREEN_ORIENTATION_SENSOR before the toggle, and that same value is passed to
     * ScreenLockHelper.toggleLock.
     */
    private void toggleScreenLock() {
        try {
            if (player != null) {
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayAnimeXActivity.this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayAnimeXActivity.this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies player.dataSource.index into qualityIndex, so the next quality dialog checks that row.
     * Nothing changes while player.dataSource is null.
     */
    private void syncQualityIndex() {
        if (player != null && player.dataSource != null) {
            qualityIndex = player.dataSource.index;
        }
    }
}
