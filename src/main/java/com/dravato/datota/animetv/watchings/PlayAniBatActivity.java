/*
 * Plays the episodes of one series. LoadEpisodesTask downloads the page named by the "link" extra
 * and reads its episode anchors with Jsoup. It splits them into groups of at most 100 and fills
 * the two RecyclerViews. Picking an episode runs playChapter, which starts EpisodeSelectTask to
 * mark it watched and LoadSourcesTask to fetch a JSON list of video sources into qualityUrls and
 * hand it to the player. The tasks and the UI thread share chapters, playlistGroups, watchedMap,
 * qualityUrls, chapterIndex, playlistIndex, qualityIndex, seekPosition and the auto-play flags.
 * Leaving the screen stores the current episode and time in AnimeDatabase so the next visit can
 * offer to resume.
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
import unnamed.AppUtils;

/**
 * Acts as the click listener for its own controls, the item listener for both adapters, and the
 * SliderControl whose onPositionSelected switches episode groups. The inner AsyncTasks read and write
 * this activity's fields directly, so those fields carry state between the UI thread and the
 * thread pool.
 */
public class PlayAniBatActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {
    /**
     * Read from the "display_mode" preference with default 0. Only the value 1 changes anything:
     * applyTheme then uses night colors and showQualityDialog uses the night dialog style.
     */
    private int displayMode;
    private TextView moreView;
    private ScrollView infoScrollView;
    private LinearLayout infoLayout;
    private ImageView closeButton;
    private TextView titleText;
    private TextView contentText;
    private RecyclerView chapterRecycler;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private ChapterAdapter chapterAdapter;
    private LinearLayout nextChapterLayout;
    private LinearLayout qualityLayout;
    private LinearLayout downloadLayout;
    private TextView titleVideoView;
    private TextView viewCountView;
    /**
     * Holds every episode parsed from the page, in page order. chapters holds only the selected
     * group's episodes and is the list the ChapterAdapter shows. chapterIndex indexes the group at
     * playingPlaylistIndex, not movieChapters.
     */
    private ArrayList<Episode> movieChapters;
    private ArrayList<Episode> chapters;
    /**
     * Holds groups of at most 100 episodes built by LoadEpisodesTask, and playlistIndex indexes
     * it. PlaylistAdapter receives this same list object.
     */
    private ArrayList<ChapterGroup> playlistGroups;
    private PlaylistAdapter playlistAdapter;
    private TextView playlistTitle, episodeTitleView;
    private RecyclerView playlistRecycler;
    private DownloadManager downloadManager;
    private MediaItem movie;
    private LinearLayout adsBannerLayout;
    private CheckBox autoPlayCheckBox;
    /**
     * Maps a key such as "S1-720p" to a video URL. LinkedHashMap keeps insertion order, and that
     * order defines the positions that qualityIndex, the quality dialog and videoPlayer.setUp all
     * use.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private MyJZVideoPlayerStandard videoPlayer;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private AnimeDatabase historyStore;
    /**
     * Both key and value are "playlistIndex-chapterIndex", so "1-5" is the sixth episode of the
     * second group. The same map object goes to ChapterAdapter.
     */
    private HashMap<String, String> watchedMap;

    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    private LinearLayout loadingPlayerLayout;
    private ProgressBar loadingBar, playlistLoading;
    private String link;

    /**
     * All four indexes are zero-based. qualityIndex points into qualityUrls order, playlistIndex
     * into playlistGroups for the group shown in chapters, playingPlaylistIndex into
     * playlistGroups for the group of the episode now playing, and chapterIndex into that group.
     */
    private int qualityIndex = 0;
    private int chapterIndex = 0;
    private int playlistIndex = 0;
    private int playingPlaylistIndex = 0;
    // The LoadSourcesTask started last; results of earlier ones are dropped.
    private LoadSourcesTask activeSourcesTask;
    private String movieTitle = "";
    private String episodeTitle = "";
    /**
     * Static, so every instance of this activity shares it. doDownload increments it before each
     * in-app download, so the first task gets 201.
     */
    public static int downloadId = 200;
    /**
     * Set only on the automatic and player-button paths before an episode change.
     * LoadSourcesTask.onPostExecute clears both flags once and then calls videoPlayer.setState(STATE_ERROR)
     * and startVideo().
     */
    private boolean autoPlayNext = false;
    private boolean autoPlayPrevious = false;

    private Tracker tracker;

    private RelativeLayout videoInfoLayout;
    private LinearLayout playlistMainLayout, mainInfoLayout, episodeLayout;
    private LinearLayout forwardLayout, rewindLayout;
    /**
     * Built during field initialization with the activity as context. It is loaded in onCreate and
     * loaded again just before exitWithAd shows it.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    private LinearLayout bugLayout;
    /**
     * Only PlaylistSwitchTask writes a value here, when it resumes a saved episode.
     * LoadSourcesTask.onPostExecute reads it once.
     */
    private long seekPosition = -1; // position to resume the next episode at, -1 if none

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The views must exist before the helpers run, because initViews looks them up after
        // setContentView.
        super.onCreate(savedInstanceState);
        setContentView(com.otakuteam.animevietsub.R.layout.activity_play_movie);
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.otakuteam.animevietsub.R.color.colorPrimary)));
        }
        // Keep this order. initViews reads the intent and finds the views, initData uses both, and
        // applyTheme needs the displayMode that initData reads.
        initViews();
        initData();
        bindListeners();
        applyTheme(displayMode);
        showBannerAd();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    private void applyTheme(int theme) {
        // Any mode other than 1 keeps the colors from the layout and the primary-colored action
        // bar set in onCreate.
        if (theme != 1) {
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.otakuteam.animevietsub.R.color.night_bg_main)));
        }
        infoLayout.setBackgroundColor(getResources().getColor(com.otakuteam.animevietsub.R.color.night_bg_main));
        videoInfoLayout.setBackgroundColor(getResources().getColor(com.otakuteam.animevietsub.R.color.night_bg_item));
        mainInfoLayout.setBackgroundColor(getResources().getColor(com.otakuteam.animevietsub.R.color.night_bg_main));
        playlistMainLayout.setBackgroundColor(getResources().getColor(com.otakuteam.animevietsub.R.color.night_bg_main));
        episodeLayout.setBackgroundColor(getResources().getColor(com.otakuteam.animevietsub.R.color.night_bg_main));
        titleVideoView.setTextColor(getResources().getColor(com.otakuteam.animevietsub.R.color.colorWhite));
        titleText.setTextColor(getResources().getColor(com.otakuteam.animevietsub.R.color.colorWhite));
        viewCountView.setTextColor(getResources().getColor(com.otakuteam.animevietsub.R.color.colorSubText));
        playlistTitle.setTextColor(getResources().getColor(com.otakuteam.animevietsub.R.color.colorWhite));
        episodeTitleView.setTextColor(getResources().getColor(com.otakuteam.animevietsub.R.color.colorWhite));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume, not just the first.
        tracker.setScreenName("PlayAniBatActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        try {
            // Registered on every resume and removed in onPause, so the listener is active only
            // while the screen is visible. Any exception here is swallowed so resuming never
            // fails.
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Mirrors onResume. Failures are ignored, so pausing continues even if the listener
            // was never registered.
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // The two receivers are registered in initData through registerDownloadReceivers and are
        // released here.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }
        // Makes the same JZVideoPlayer.clearSavedProgress call with the current URL that
        // playChapter makes before it switches episodes.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayAniBatActivity.this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    public void initViews() {
        // Reads two extras. "video" is the serialized MediaItem that supplies the name,
        // description, cover and history key, and "link" is the URL used both for the episode page
        // and as the default source lookup.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        link = getIntent().getStringExtra("link");
        loadingBar = findViewById(com.otakuteam.animevietsub.R.id.pbLoading);

        titleVideoView = findViewById(com.otakuteam.animevietsub.R.id.tvTitleVideo);
        viewCountView = findViewById(com.otakuteam.animevietsub.R.id.tvViewCount);
        moreView = findViewById(com.otakuteam.animevietsub.R.id.tvMore);

        chapterRecycler = findViewById(com.otakuteam.animevietsub.R.id.rvChapter);
        nextChapterLayout = findViewById(com.otakuteam.animevietsub.R.id.lnNextChap);
        downloadLayout = findViewById(com.otakuteam.animevietsub.R.id.lnDownload);
        qualityLayout = findViewById(com.otakuteam.animevietsub.R.id.lnQuality);
        infoScrollView = findViewById(com.otakuteam.animevietsub.R.id.svInfo);

        autoPlayCheckBox = findViewById(com.otakuteam.animevietsub.R.id.cbAutoPlay);
        adsBannerLayout = findViewById(com.otakuteam.animevietsub.R.id.lnAdsBanner);
        forwardLayout = findViewById(com.otakuteam.animevietsub.R.id.lnForward);
        rewindLayout = findViewById(com.otakuteam.animevietsub.R.id.lnRewind);
        bugLayout = findViewById(com.otakuteam.animevietsub.R.id.lnBug);

        // Shows episodes in six columns.
        gridLayoutManager = new GridLayoutManager(PlayAniBatActivity.this, 6);
        chapterRecycler.setLayoutManager(gridLayoutManager);
        // With a view cache size of 0, every item that scrolls back into view is rebound by the
        // adapter, so the watched and current markers are refreshed each time.
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        // Nested scrolling is off so the grid scrolls together with the surrounding page instead
        // of on its own.
        chapterRecycler.setNestedScrollingEnabled(false);

        infoLayout = findViewById(com.otakuteam.animevietsub.R.id.lnInfoMovie);
        closeButton = findViewById(com.otakuteam.animevietsub.R.id.ivClose);
        titleText = findViewById(com.otakuteam.animevietsub.R.id.titleMovie);
        contentText = findViewById(com.otakuteam.animevietsub.R.id.contentMovie);
        loadingPlayerLayout = findViewById(com.otakuteam.animevietsub.R.id.lnLoadingPlayer);

        playlistLoading = findViewById(com.otakuteam.animevietsub.R.id.pbLoadingPlaylist);
        playlistRecycler = findViewById(com.otakuteam.animevietsub.R.id.rvPlaylist);
        // The episode groups scroll horizontally in a single row.
        playlistLayoutManager = new LinearLayoutManager(PlayAniBatActivity.this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(com.otakuteam.animevietsub.R.id.video_info_layout);
        mainInfoLayout = findViewById(com.otakuteam.animevietsub.R.id.lnMainInfo);
        playlistMainLayout = findViewById(com.otakuteam.animevietsub.R.id.lnMainPlaylist);
        episodeLayout = findViewById(com.otakuteam.animevietsub.R.id.lnMainEpisode);
        playlistTitle = findViewById(com.otakuteam.animevietsub.R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(com.otakuteam.animevietsub.R.id.tvTitleEpisode);
        videoPlayer = findViewById(com.otakuteam.animevietsub.R.id.video_player);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A new JZVideoPlayer.JZAutoFullscreenListener instance. onResume registers it for the
        // accelerometer.
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    public void initData() {
        // This one preferences file supplies "display_mode", "mode_download" and
        // "start_time_show_ad".
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        // Registered once for the activity's lifetime and unregistered in onDestroy.
        registerDownloadReceivers();

        // These containers must exist before LoadEpisodesTask starts, because its background step
        // clears and fills them.
        qualityUrls = new LinkedHashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        movieChapters = new ArrayList<>();
        chapters = new ArrayList<>();
        playlistGroups = new ArrayList<>();

        // When movie is null, the header, description and action-bar title keep their layout
        // defaults.
        if (movie != null) {
            titleVideoView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            contentText.setText(movie.getDescription());
            titleText.setText(movie.getName());
            movieTitle = movie.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }
        }
        videoPlayer.topContainer.setVisibility(View.GONE);
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);
        videoPlayer.reset();
        JZVideoPlayer.setJzUserAction(new UserActionHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // Starts the loading chain: LoadEpisodesTask, then either the resume dialog or
        // LoadSourcesTask.
        new LoadEpisodesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    public void bindListeners() {
        moreView.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugLayout.setOnClickListener(this);
    }

    private void playChapter(Episode episode, int position) {
        // For an episode named "12" this gives the episode string followed by "-12". doDownload
        // uses the result in file names.
        episodeTitle = getResources().getString(com.otakuteam.animevietsub.R.string.episode) + "-" + episode.getName();
        // Before the player is switched, this calls JZVideoPlayer.releaseAllVideos() and then
        // clearSavedProgress with the current URL.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayAniBatActivity.this, videoPlayer.getCurrentUrl().toString());
        }
        // The index is set and the quality state is cleared before the tasks start, so
        // LoadSourcesTask fills an empty map and chooses the quality index afresh.
        chapterIndex = position;
        playingPlaylistIndex = playlistIndex;
        qualityIndex = 0;
        qualityUrls.clear();
        // Both tasks go to the thread pool and may run at the same time. EpisodeSelectTask marks
        // the episode watched and sets the title, while LoadSourcesTask fetches its sources.
        new EpisodeSelectTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadSourcesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    private void showQualityDialog() {
        // Keys are copied in insertion order, so dialog row i is the same entry as player quality
        // i.
        CharSequence[] qualityArray = new CharSequence[qualityUrls.size()];
        int index = 0;
        for (String key : qualityUrls.keySet()) {
            qualityArray[index] = key;
            index++;
        }
        // If index is still 0, no source was loaded and only a toast is shown.
        if (index > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.style.AlertDialogStyleNight)
                        .setTitle(com.otakuteam.animevietsub.R.string.select_quality)
                        .setSingleChoiceItems(qualityArray, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Choosing the entry that is already selected only closes the
                                    // dialog. Any other choice stores the index and passes it to
                                    // videoPlayer.changeUrl.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                } catch (Exception e) {
                                    // A failure is logged and the dialog is still dismissed on the
                                    // next line.
                                    Log.e("DATOTA", "ERROR: " + e.toString());
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(com.otakuteam.animevietsub.R.string.cancel, null)
                        .create()
                        .show();
            } else {
                new AlertDialog.Builder(PlayAniBatActivity.this)
                        .setTitle(com.otakuteam.animevietsub.R.string.select_quality)
                        .setSingleChoiceItems(qualityArray, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                } catch (Exception e) {
                                    Log.e("DATOTA", "ERROR: " + e.toString());
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(com.otakuteam.animevietsub.R.string.cancel, null)
                        .create()
                        .show();
            }
        } else {
            Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jumps ahead 10000 units and clamps to the duration. For example, at 55000 of 60000 the
     * target 65000 becomes 60000, so the progress is 100.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long currentPosition = PlaybackController.getCurrentPosition();
                long seekPosition = currentPosition + 10000;
                if (seekPosition >= PlaybackController.getDuration()) {
                    seekPosition = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(seekPosition);
                long duration = PlaybackController.getDuration();
                // Replacing a zero duration with 1 prevents a division by zero before the stream
                // length is known.
                if (duration == 0) {
                    duration = 1;
                }
                // Uses long arithmetic before the division. For example, 30000 of 120000 gives
                // 3000000 / 120000 = 25.
                int progress = (int) (seekPosition * 100L / duration);
                // videoPlayer.progressBar and videoPlayer.bottomProgressBar both receive the same
                // percentage.
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    private void seekRewind() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long currentPosition = PlaybackController.getCurrentPosition();
                // Steps back 10000 units and never goes below 0. For example, 4000 gives -6000,
                // which becomes 0.
                long seekPosition = currentPosition - 10000;
                if (seekPosition < 0) {
                    seekPosition = 0;
                }
                PlaybackController.seekTo(seekPosition);
                long duration = PlaybackController.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int progress = (int) (seekPosition * 100L / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than download, including the Up arrow, saves progress and leaves the
        // screen.
        if (item.getItemId() == com.otakuteam.animevietsub.R.id.downloadAnime) {
            startDownload();
        } else {
            saveProgress();
            exitWithAd();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private MenuItem downloadMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.otakuteam.animevietsub.R.menu.menu_player, menu);
        // Stays hidden until LoadSourcesTask.onPostExecute makes it visible, so a download cannot
        // start before sources are loaded.
        downloadMenuItem = menu.findItem(com.otakuteam.animevietsub.R.id.downloadAnime);
        downloadMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the press is consumed here with no saving
        // and no exit.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        saveProgress();
        exitWithAd();
        super.onBackPressed();
    }

    private void saveProgress() {
        try {
            // The guard skips saving when chapterIndex is past the end of the playing episode's
            // group.
            if (playingPlaylistIndex < playlistGroups.size() && chapterIndex < playlistGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode episode = playlistGroups.get(playingPlaylistIndex).getChapterArrayList().get(chapterIndex);
                // The episode stores its own index and group, so PlaylistSwitchTask can later
                // restore both from history.
                episode.setPosition(chapterIndex);
                episode.setPlaylist(playingPlaylistIndex);
                // Updates the existing history row when one with a link is stored and adds a new
                // row otherwise. Both paths save PlaybackController's current position, and any
                // exception is swallowed so leaving is never blocked.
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
        // Dispatches by view identity against the fields bound in bindListeners.
        if (v == moreView) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityLayout) {
            showQualityDialog();
        } else if (v == forwardLayout) {
            seekForward();
        } else if (v == rewindLayout) {
            seekRewind();
        } else if (v == nextChapterLayout) {
            playNextChapter();
        } else if (v == downloadLayout) {
            startDownload();
        } else if (v == closeButton) {
            infoLayout.setVisibility(View.GONE);
        } else if (v == bugLayout) {
            reportBug();
        }
    }

    private void reportBug() {
        try {
            // Reports zero-based indexes, so the second episode of the first group appears as "1 |
            // 0".
            String message = "Báo cáo tập phim bị hỏng: \nTập " + chapterIndex + " | " + playlistIndex + " trong phim " + movie.getName() + " tại SV1";
            String email = "support@mail.example";
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The "message/rfc822" type steers the chooser toward apps that handle mail.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(com.otakuteam.animevietsub.R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, com.otakuteam.animevietsub.R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    private void playNextChapter() {
        // A manual step does not set autoPlayNext. The player-button path in UserActionHandler
        // sets it before calling here.
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            // On the last episode of the current group only a toast appears; it does not move on
            // to the next group.
            if (chapterIndex < chapters.size() - 1) {
                int nextIndex = chapterIndex + 1;
                Episode nextChapter = chapters.get(nextIndex);
                playChapter(nextChapter, nextIndex);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoPlayNext = false;
                Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void playPreviousChapter() {
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            // On the first episode of the group only a toast appears.
            if (chapterIndex > 0) {
                int prevIndex = chapterIndex - 1;
                Episode prevChapter = chapters.get(prevIndex);
                playChapter(prevChapter, prevIndex);
            } else {
                autoPlayPrevious = false;
                Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the episode now playing in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (playlistIndex != playingPlaylistIndex) {
            playlistIndex = playingPlaylistIndex;
            chapters.clear();
            chapters.addAll(playlistGroups.get(playlistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistIndex);
            chapterAdapter.setCurrentGroup(playlistIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(Episode episode) {
    }

    @Override
    public void onItemSelected(Episode episode, int position) {
        // Called by ChapterAdapter with the episode's index in chapters.
        playChapter(episode, position);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void stop() {
    }

    private void registerDownloadReceivers() {
        try {
            // Listens for the download-complete and notification-clicked actions. Any failure is
            // ignored, so the screen still opens.
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        } catch (Exception ignored) {
        }
    }

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only downloads this screen queued are reported, with the current movie's name.
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(com.otakuteam.animevietsub.R.string.download_video) + " " + movie.getName() + " " + getResources().getString(com.otakuteam.animevietsub.R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on the notification-clicked action and shows the "downloading" text with the
            // movie name.
            Toast.makeText(context, getResources().getString(com.otakuteam.animevietsub.R.string.downloading) + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    private void startDownload() {
        try {
            // Requires a non-empty current player URL. Otherwise, or on any exception, the same
            // "cannot download" toast is shown.
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                // On Android 6.0 and later the storage permission is requested at run time.
                // Request code 1 is what onRequestPermissionsResult matches before it calls
                // doDownload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    if (!AppUtils.hasPermissions(PlayAniBatActivity.this, permissions)) {
                        ActivityCompat.requestPermissions(PlayAniBatActivity.this, permissions, 1);
                    } else {
                        doDownload();
                    }
                } else {
                    doDownload();
                }
            } else {
                Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void doDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // Built from the series title and episodeTitle, for example "A/B" and the episode
            // string "-3" for episode 3.
            String fileName = movieTitle + "_" + episodeTitle;
            // A "mode_download" value of 0 hands the URL to the system DownloadManager. Any other
            // value runs the in-app VideoDownloadTask.
            int modeDownload = prefs.getInt("mode_download", 0);
            if (modeDownload == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Allows Wi-Fi or mobile networks but not roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(com.otakuteam.animevietsub.R.string.downloading) + " " + fileName)
                        .setDescription(movie.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + (fileName.replaceAll("/", "-")) + ".mp4");
                // Lets the media scanner index the saved file.
                request.allowScanningByMediaScanner();
                // The notification stays visible while downloading and after completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // Incremented before use, so every task gets a new id from the shared counter.
                downloadId++;
                VideoDownloadTask task = new VideoDownloadTask(PlayAniBatActivity.this, downloadId, fileName, videoPlayer.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Records the task with its id in the shared AppUtils.items list.
                AppUtils.items.add(new DownloadTaskEntry(task, downloadId));
            }
            Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached through player action 6 and does nothing unless the auto-play box is checked. When
     * there is a next episode it sets autoPlayNext before starting it.
     */
    private void playNextIfAuto() {
        if (autoPlayCheckBox.isChecked()) {
            if (chapters != null && chapters.size() > 0) {
                restorePlayingGroup();
                if (chapterIndex < chapters.size() - 1) {
                    autoPlayNext = true;
                    int nextIndex = chapterIndex + 1;
                    Episode nextChapter = chapters.get(nextIndex);
                    playChapter(nextChapter, nextIndex);
                } else {
                    Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onPositionSelected(int mode) {
        // The value is treated as a playlist index. A switch happens only when that group exists
        // and differs from the current one, and because no episode is passed, the lists refresh
        // but nothing starts playing.
        if (playlistGroups.size() > mode) {
            if (playlistIndex != mode) {
                new PlaylistSwitchTask(mode, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private boolean parseSources(String url, LinkedHashMap<String, String> target) {
        // Both base addresses come from remote config, and the episode URL is appended to each.
        String baseUrl = RemoteConfigKt.getConfigVideo();
        String defaultUrl = RemoteConfigKt.getConfigGetLinkAnimeDefault();
        // With an empty primary base nothing is added, so LoadSourcesTask falls back to its
        // "Error" entry.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            String urlParse = baseUrl + url;
            String response = HttpHelper.getInstance().getResponse(urlParse, null);
            // The default base is tried only when the primary request returns null, not when it
            // returns unusable JSON.
            if (response == null) {
                urlParse = defaultUrl + url;
                response = HttpHelper.getInstance().getResponse(urlParse, null);
            }
            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray serverArray = responseJson.getJSONArray("data");
                    // Expects an object whose "data" array holds servers, each with an optional
                    // "sources" array of objects that have "file" and "label".
                    if (serverArray.length() > 0) {
                        for (int i = 0; i < serverArray.length(); i++) {
                            JSONObject server = serverArray.getJSONObject(i);
                            if (server.has("sources")) {
                                JSONArray sourceArray = server.getJSONArray("sources");
                                if (sourceArray.length() > 0) {
                                    for (int j = 0; j < sourceArray.length(); j++) {
                                        JSONObject source = sourceArray.getJSONObject(j);
                                        // Only entries whose file begins with "http" are kept,
                                        // which covers both http and https.
                                        if (source.getString("file") != null && source.getString("file").startsWith("http")) {
                                            String file = source.getString("file");
                                            // Links to these two hosts are passed through
                                            // AppUtils.resolveVideoSource before they are stored.
                                            if (file.contains("drive.google.com") || file.contains("docs.google.com")) {
                                                file = AppUtils.resolveVideoSource(file);
                                            }
                                            // The server number is 1-based, so data[1] with label
                                            // "1080p" becomes "S2-1080p". A repeated key replaces
                                            // the URL but keeps its original position in the
                                            // LinkedHashMap.
                                            target.put("S" + (i + 1) + "-" + source.getString("label"), file);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code that startDownload uses.
            case 1: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        doDownload();
                    } else {
                        Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.grant_permission, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void exitWithAd() {
        // Counts the days since install and compares them with a remote-config threshold.
        long timeInstall = AppUtils.getInstallDays(PlayAniBatActivity.this);
        long limitInstall = RemoteConfigKt.getLimitTimeInstall();
        long limitTimeShowAd = RemoteConfigKt.getLimitTimeShowAd();
        long currentTimeInMinutes = System.currentTimeMillis()/60000;
        // When the key is absent the default is the current minute, so the difference is 0 and the
        // ad shows only if the limit is 0 or less.
        long timeState = prefs.getLong("start_time_show_ad", currentTimeInMinutes);
        // Measured in minutes. For example, a stored 1000 and a current 1030 give 30, which passes
        // a limit of 20.
        long difference = (System.currentTimeMillis()/60000) - timeState;
        // All three conditions must hold: ads enabled, enough days since install, and enough
        // minutes since the stored start.
        boolean shouldShowAd = AppUtils.shouldShowAds(PlayAniBatActivity.this) && timeInstall >= limitInstall && difference >= limitTimeShowAd;
        if (shouldShowAd) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            // Gives the ad object the back event first and then closes the screen, so both
            // branches end in finish.
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    private void showBannerAd() {
        try {
            // Unlike exitWithAd, the banner depends only on days since install and the ads switch,
            // with no minute check.
            long timeInstall = AppUtils.getInstallDays(PlayAniBatActivity.this);
            long limitInstall = RemoteConfigKt.getLimitTimeInstall();
            boolean isShowAd = timeInstall >= limitInstall && AppUtils.shouldShowAds(PlayAniBatActivity.this);
            if (isShowAd) {
                AppUtils.loadBannerAd(PlayAniBatActivity.this, adsBannerLayout);
            }
        } catch (Exception ignored) {
        }
    }

    private void showRecentEpisodeDialog(final Episode episode) {
        final Dialog dialog = new Dialog(PlayAniBatActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.otakuteam.animevietsub.R.layout.dialog_recent_episode);
        final TextView titleLabel = dialog.findViewById(com.otakuteam.animevietsub.R.id.tvTitle);
        TextView cancelView = dialog.findViewById(com.otakuteam.animevietsub.R.id.tvCancel);
        TextView okView = dialog.findViewById(com.otakuteam.animevietsub.R.id.tvOK);

        String message1 = getResources().getString(com.otakuteam.animevietsub.R.string.watching_recent_episode);
        String message2 = getResources().getString(com.otakuteam.animevietsub.R.string.watching_recent_episode_2);
        String message3 = getResources().getString(com.otakuteam.animevietsub.R.string.watching_recent_episode_3);
        // Marks the episode name in red and the formatted time in green. The time is cast to int
        // before formatting.
        String message = message1 + " <font color='red'>" + episode.getName() + "</font> " + message2 + " <font color='green'>" + AppUtils.formatDuration((int) episode.getTimeCurrent()) + "</font>. " + message3;

        // On Android 7.0 and later Html.fromHtml takes a mode flag; earlier versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            titleLabel.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            titleLabel.setText(Html.fromHtml(message));
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining deletes the saved history and loads sources for the "link" extra, so
                // playback starts from that URL without resuming.
                historyStore.removeEpisodeHistory(movie.getLink());
                new LoadSourcesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                dialog.dismiss();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting also deletes the history row, then switches to the saved group with
                // the saved episode. PlaylistSwitchTask restores the index and time from there.
                historyStore.removeEpisodeHistory(movie.getLink());
                new PlaylistSwitchTask(episode.getPlaylist(), episode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // The toast text depends on whether MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION
                // equals SCREEN_ORIENTATION_SENSOR, and the same FULLSCREEN_ORIENTATION is then passed to
                // ScreenLockHelper.toggleLock.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(PlayAniBatActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes one URL, either an episode link or the "link" extra. Until onPostExecute runs, the
     * player is hidden and the download and seek controls are disabled.
     */
    class LoadSourcesTask extends AsyncTask<String, Void, Boolean> {
        private LinkedHashMap<String, String> sources = new LinkedHashMap<>();
        private int sourceIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourcesTask = this;
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... url) {
            try {
                // With no network the task returns false, onPostExecute shows a toast, and
                // qualityUrls is left as it is.
                if (!AppUtils.isNetworkAvailable(PlayAniBatActivity.this)) {
                    return false;
                }
                parseSources(url[0], sources);
                // Reset before selection so an earlier episode's index cannot carry over.
                sourceIndex = 0;
                // When nothing was found, one "Error" entry with the remote-config error link is
                // added so setUp still receives a map with one item.
                if (sources.size() <= 0) {
                    sources.put("Error", RemoteConfigKt.getConfigLinkError());
                } else {
                    int index = 0;
                    // Picks the first key that contains "720", else keeps 0. For example, keys
                    // "S1-360p", "S1-720p" and "S2-720p" give index 1.
                    for (String key : sources.keySet()) {
                        if (key.contains("720")) {
                            sourceIndex = index;
                            break;
                        }
                        index += 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even when parsing failed; only the offline case reports false.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeSourcesTask != this) {
                return;
            }
            if (!result) {
                Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (result) {
                qualityUrls.clear();
                qualityUrls.putAll(sources);
                qualityIndex = sourceIndex;
            }
            // From here on, downloads are allowed from the menu as well as from the button.
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(true);
            }
            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);

            // Prefers the action-bar title, which EpisodeSelectTask sets to the episode, and falls
            // back to the series name in titleVideoView.
            String title = titleVideoView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();

            // Apply seek position if available
            if (seekPosition != -1) {
                // Passes the resume time to videoPlayer.seekToInAdvance before setUp and resets the
                // field to -1, so later episodes do not reuse it.
                videoPlayer.seekToInAdvance = seekPosition;
                seekPosition = -1; // Reset after applying
            }

            // Hands over the whole ordered map and the index chosen in doInBackground.
            videoPlayer.setUp(qualityUrls, title, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();

            // The cover, when present, is loaded with Picasso into videoPlayer.thumbImageView.
            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }
            // Only episode changes triggered automatically or by the player buttons reach
            // videoPlayer.setState(STATE_ERROR) and startVideo(). Taps on the grid skip both calls.
            if (autoPlayNext || autoPlayPrevious) {
                autoPlayNext = false;
                autoPlayPrevious = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }
            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps its own chapterIndex copy, but reads the activity's playlistIndex when it runs.
     */
    class EpisodeSelectTask extends AsyncTask<Void, Void, Void> {
        private Episode chapter;
        private int chapterIndex;
        private String watchedKey;

        public EpisodeSelectTask(Episode chapter, int chapterIndex) {
            this.chapter = chapter;
            this.chapterIndex = chapterIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (movie != null && movie.getLink() != null) {
                // Uses the "group-index" key. A key that is not yet saved is stored in the
                // database and in watchedMap, and the map is pushed to the adapter.
                if (!historyStore.isChapterSaved(movie.getLink(), playlistIndex + "-" + chapterIndex)) {
                    historyStore.addChapter(movie.getLink(), playlistIndex + "-" + chapterIndex);
                    watchedKey = playlistIndex + "-" + chapterIndex;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            String text = getResources().getString(com.otakuteam.animevietsub.R.string.episode) + " " + chapter.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(text);
            }
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
            }
            if (chapterAdapter != null) {
                if (watchedKey != null) {
                    chapterAdapter.setWatchedMap(watchedMap);
                }
                // Runs whether or not the key was new, so the adapter always knows the current
                // episode and group.
                chapterAdapter.setCurrentIndex(chapterIndex);
                chapterAdapter.setActiveGroup(playlistIndex);
                // The adapter is redrawn on the UI thread after its state is updated above.
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Given a group index and an optional saved episode. When the episode is null the task only
     * swaps the lists; when it is set, playback resumes that episode.
     */
    class PlaylistSwitchTask extends AsyncTask<Void, Void, Void> {
        private int playlistIndex;
        private Episode chapter;

        public PlaylistSwitchTask(int playListIndex, Episode chapter) {
            this.playlistIndex = playListIndex;
            this.chapter = chapter;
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
            // Without the saved group, sources for the "link" extra are loaded instead.
            if (playlistIndex >= playlistGroups.size()) {
                loadingBar.setVisibility(View.GONE);
                new LoadSourcesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                return;
            }
            // Writes the activity's field, which this class's own field of the same name hides.
            PlayAniBatActivity.this.playlistIndex = playlistIndex;
            // Clears and refills the same list object that ChapterAdapter holds, so the notify
            // call below shows the new group.
            chapters.clear();
            playlistAdapter.setSelectedIndex(playlistIndex);
            ArrayList<Episode> temp = playlistGroups.get(playlistIndex).getChapterArrayList();
            chapters.addAll(temp);

            chapterAdapter.setCurrentGroup(PlayAniBatActivity.this.playlistIndex);
            loadingBar.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
            if (this.chapter != null) {
                // Restores the index that saveProgress stored in the episode.
                // If the saved index is beyond the group, sources for the "link" extra are loaded
                // instead, no time is restored and chapterIndex and playingPlaylistIndex are left
                // unchanged.
                if (chapters.size() > this.chapter.getPosition()) {
                    chapterIndex = this.chapter.getPosition();
                    // Set seek position before playing chapter
                    seekPosition = chapter.getTimeCurrent();
                    playChapter(chapters.get(chapterIndex), chapterIndex);
                } else {
                    new LoadSourcesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                }
            }
        }
    }

    /**
     * Takes the page URL and rebuilds every list and map from scratch. onPostExecute then decides
     * between the resume dialog and direct loading.
     */
    class LoadEpisodesTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... url) {
            // All four collections are cleared first, so running the task again does not duplicate
            // entries.
            movieChapters.clear();
            chapters.clear();
            playlistGroups.clear();
            watchedMap.clear();
            try {
                if (movie != null && movie.getLink() != null) {
                    // The watched map is read before the network check, so it is filled even when
                    // offline.
                    HashMap<String, String> tempWatched = historyStore.getChapters(movie.getLink());
                    watchedMap.putAll(tempWatched);
                }

                if (!AppUtils.isNetworkAvailable(PlayAniBatActivity.this)) {
                    return false;
                }
                Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(url[0], null));
                if (document != null) {
                    // Each anchor under the element with id list_episodes becomes one episode,
                    // with its href as the link and its text as the name.
                    Elements elements = document.select("div#list_episodes a");
                    for (Element element : elements) {
                        Episode episode = new Episode();
                        String link = element.attr("href");
                        // A relative href gets the remote-config base in front without its leading
                        // slash, so "/tap-1" becomes base + "tap-1".
                        if (link != null && link.startsWith("/")) {
                            link = RemoteConfigKt.getConfigAnime17() + link.substring(1);
                        }
                        String name = element.text();
                        episode.setLink(link);
                        episode.setName(name);
                        movieChapters.add(episode);
                    }
                }

                // split the episodes into playlists of 100
                if (movieChapters != null && movieChapters.size() > 0) {
                    // For 250 episodes this gives 2 full groups and a remainder of 50, which
                    // produce groups 1–100, 101–200 and 201–250.
                    int playlistCount = movieChapters.size() / 100;
                    int playlistCountMod = movieChapters.size() % 100;
                    int index = 0;
                    if (playlistCount > 0) {
                        for (int i = 1; i <= playlistCount; i++) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> tempList = new ArrayList<>();
                            // index keeps running across groups, so group i stops just before i *
                            // 100.
                            while (index < (i * 100)) {
                                tempList.add(movieChapters.get(index));
                                index++;
                            }
                            if (tempList.size() > 0) {
                                group.setChapterArrayList(tempList);
                                group.setName(getResources().getString(com.otakuteam.animevietsub.R.string.episode) + " " + tempList.get(0).getName() + " - " + tempList.get(tempList.size() - 1).getName());
                                playlistGroups.add(group);
                            }
                        }
                        // The last, shorter group holds whatever is left after the full groups.
                        if (playlistCountMod > 0) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> tempList = new ArrayList<>();
                            while (index < movieChapters.size()) {
                                tempList.add(movieChapters.get(index));
                                index++;
                            }
                            if (tempList.size() > 0) {
                                group.setChapterArrayList(tempList);
                                group.setName(getResources().getString(com.otakuteam.animevietsub.R.string.episode) + " " + tempList.get(0).getName() + " - " + tempList.get(tempList.size() - 1).getName());
                                playlistGroups.add(group);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes one group is made, and it uses
                        // movieChapters itself rather than a copy.
                        ChapterGroup group = new ChapterGroup();
                        group.setChapterArrayList(movieChapters);
                        group.setName(getResources().getString(com.otakuteam.animevietsub.R.string.episode) + " " + movieChapters.get(0).getName() + " - " + movieChapters.get(movieChapters.size() - 1).getName());
                        playlistGroups.add(group);
                    }
                    if (playlistGroups.size() > 0) {
                        // The first group becomes the visible list.
                        ArrayList<Episode> temp = playlistGroups.get(0).getChapterArrayList();
                        chapters.addAll(temp);
                        // On this first load both indexes are normally 0, so the key "0-0" marks
                        // the first episode as watched.
                        if (!historyStore.isChapterSaved(movie.getLink(), playlistIndex + "-" + chapterIndex)) {
                            historyStore.addChapter(movie.getLink(), playlistIndex + "-" + chapterIndex);
                            watchedMap.put(playlistIndex + "-" + chapterIndex, playlistIndex + "-" + chapterIndex);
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
                Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // Titles the screen and episodeTitle after the first episode of the first group.
            if (chapters.size() > 0) {
                String text = getResources().getString(com.otakuteam.animevietsub.R.string.episode) + " " + chapters.get(0).getName();
                episodeTitle = getResources().getString(com.otakuteam.animevietsub.R.string.episode) + "-" + chapters.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(text);
                }
            }
            // New adapters are built on every run, with this activity as their listener.
            playlistAdapter = new PlaylistAdapter(PlayAniBatActivity.this, playlistGroups, PlayAniBatActivity.this);
            playlistRecycler.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();
            // ChapterAdapter gets the chapters and watchedMap objects themselves, so later changes
            // to them show after a notify.
            chapterAdapter = new ChapterAdapter(PlayAniBatActivity.this, chapters, PlayAniBatActivity.this, watchedMap);
            chapterRecycler.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();
            playlistLoading.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            // An empty link stops here with a toast. Otherwise saved history opens the resume
            // dialog, and without history the sources for the link are loaded directly.
            if (link != null && !link.isEmpty()) {
                Episode episode = historyStore.getEpisodeHistory(movie.getLink());
                if (episode != null && episode.getLink() != null) {
                    showRecentEpisodeDialog(episode);
                } else {
                    new LoadSourcesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
                }
            } else {
                Toast.makeText(PlayAniBatActivity.this, com.otakuteam.animevietsub.R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class UserActionHandler implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int what, Object url, int screen, Object... objects) {
            // Player action codes: 6 plays next if auto-play is on, 7 and 8 change the image
            // display type, 13 to 16 go next, previous, rewind or forward, 17 toggles the screen
            // lock, and 104 syncs the quality index.
            switch (what) {
                case 6:
                    playNextIfAuto();
                    break;
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 13:
                    // The flag is set before the episode change so LoadSourcesTask calls
                    // videoPlayer.setState(STATE_ERROR) and startVideo() once the sources arrive. At either
                    // end of the group nothing loads, and playNextChapter or playPreviousChapter
                    // clears it again.
                    autoPlayNext = true;
                    playNextChapter();
                    break;
                case 14:
                    autoPlayPrevious = true;
                    playPreviousChapter();
                    break;
                case 15:
                    seekRewind();
                    break;
                case 16:
                    seekForward();
                    break;
                case 17:
                    toggleLockScreen();
                    break;
                case 104:
                    syncPlayerProgress();
                    break;
            }
        }
    }

    // takes over the quality the player switched to
    private void syncPlayerProgress() {
        // The guard skips syncing when the player or its dataSource object is not ready. Once
        // synced, the quality dialog preselects the player's current entry.
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            qualityIndex = videoPlayer.dataSource.index;
        }
    }
}
