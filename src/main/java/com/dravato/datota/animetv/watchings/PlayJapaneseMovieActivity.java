/*
 * Plays a movie's episodes in an embedded video player and lets the user switch episodes, pick a
 * stream quality, seek, lock the screen and download the current stream. onCreate finds the views,
 * then ChapterListTask builds the episode list and its playlist groups from the movie link in the
 * intent. It then either asks to resume a saved episode or starts StreamLinksTask, which parses a
 * response into the quality-to-URL map and sets up the player. Episode changes, whether from a
 * click, a player event or auto-play, all go through playEpisode, which clears the quality state
 * and starts EpisodeWatchTask and StreamLinksTask together. The activity's fields are shared by
 * the background tasks, the player event callback and the click handlers, so chapterIndex,
 * playlistIndex and selectedQuality must stay valid indexes into chapters, playlistGroups and the
 * key order of qualityUrls.
 */
package com.dravato.datota.animetv.watchings;

import android.app.Dialog;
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
 * Acts as the click listener for its own controls, as the VideoItemListener that the episode and
 * playlist adapters call back, and as the SliderControl whose onPositionSelected switches the playlist
 * group.
 */
public class PlayJapaneseMovieActivity extends AppCompatActivity implements View.OnClickListener,
        VideoItemListener, SliderControl {

    /**
     * Read from the "video" intent extra; most tasks and handlers call its getters without a null
     * check.
     */
    private MediaItem movie;
    /**
     * movieName and episodeName are joined into the download file name and title, so both are kept
     * current when the episode changes.
     */
    private String movieLink, movieName = "", episodeName = "";
    private TextView titleView, viewCountView, contentMovieView, titleMovieView, moreView,
            playlistTitleView, episodeTitleView;
    private RecyclerView chapterRecycler;
    private LinearLayout nextChapterLayout, qualityLayout, infoMovieLayout, loadingPlayerLayout,
            playlistLayout, episodeLayout, mainInfoLayout, rewindLayout, forwardLayout, downloadLayout,
            adsBannerLayout;
    private RelativeLayout videoInfoLayout;
    private ScrollView infoScrollView;
    private MyJZVideoPlayerStandard videoPlayer;
    private CheckBox autoPlayCheckBox;
    /**
     * displayMode 1 selects the night colours and dialog style. selectedQuality indexes the keys
     * of qualityUrls in insertion order, playlistIndex indexes playlistGroups for the group shown
     * in chapters, playingPlaylistIndex the group of the playing episode, and chapterIndex that
     * group's episodes.
     */
    private int displayMode, selectedQuality = 0, chapterIndex = 0, playlistIndex = 0;
    private int playingPlaylistIndex = 0;
    // The StreamLinksTask started last; results of earlier ones are dropped.
    private StreamLinksTask activeLinksTask;
    private ArrayList<Episode> allChapters, chapters; // allChapters : all episodes, chapters : current active playlist episodes
    /**
     * Keys and values are both "playlistIndex-episodeIndex", for example "0-3" for the fourth
     * episode of the first group; the chapter adapter uses this map to mark watched episodes.
     */
    private HashMap<String, String> watchedEpisodes;
    private ArrayList<ChapterGroup> playlistGroups; // all playlist groups
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private AnimeDatabase watchHistory;
    private GridLayoutManager chapterLayoutManager;
    private ChapterAdapter chapterAdapter;
    private PlaylistAdapter playlistAdapter;
    private RecyclerView playlistRecycler;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private ProgressBar loadingProgress, playlistProgress;
    private SensorManager sensorManager;
    /**
     * Created in initViews, registered with the accelerometer in onResume and unregistered in
     * onPause.
     */
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    /**
     * Static, so the counter is shared by every instance of this activity: each in-app download
     * first increments it, which gives ids 3001, 3002 and so on.
     */
    public static int downloadNotificationId = 3000;
    private ImageView closeButton;
    private DownloadManager downloadManager = null;
    /**
     * A LinkedHashMap, so the quality dialog lists labels in the order StreamLinksTask inserted
     * them (SD, 360p, 720p) and selectedQuality stays aligned with that order.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private StartAppAd startAppAd = new StartAppAd(this);
    private Tracker tracker;

    /**
     * Set just before an episode change that should start playing on its own;
     * StreamLinksTask.onPostExecute reads both flags after the new stream is set up and then
     * clears them.
     */
    private boolean autoNextPending = false;
    private boolean previousPending = false;

    // position to seek to once the next stream is set up (resume from watch history)
    private long resumePosition = -1;

    // player event handler
    class PlayerEventListener implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int eventCode, Object data, int screen, Object... args) {
            // Dispatches on the event code from the player: 6 runs the auto-play check, 13 and 14
            // move to the next or previous episode with a pending flag set, 15 and 16 seek, 17
            // toggles the lock, 104 copies the player's quality index, 7 and 8 change the static
            // image display type, and the listed no-op codes are ignored.
            switch (eventCode) {
                case 6:
                    autoPlayNext();
                    break;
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
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 13:
                    autoNextPending = true; // mark for auto-play when stream loads
                    playNextChapter();
                    break;
                // Keeps selectedQuality in step when the quality is changed from inside the
                // player, so the dialog opens with the right item checked.
                case 104:
                    readPlayerQuality();
                    break;
                case 14:
                    previousPending = true; // mark for previous-play when stream loads
                    playPreviousChapter();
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
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: initViews must run first because initData writes into the views and
        // starts ChapterListTask, which uses them. applyTheme comes after initData because
        // displayMode is only read from preferences there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_movie);
        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        initViews();
        initData();
        bindListeners();
        applyTheme(displayMode);
        loadBannerAd();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /** Apply night theme colors when night mode is on */
    private void applyTheme(int mode) {
        // Only mode 1 changes colours; for any other mode the layout's default colours stay as
        // they are.
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoMovieLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovieView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("PlayJapaneseMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Sends an analytics screen view, then registers the accelerometer listener; any exception
        // from the sensor or player calls is swallowed so resuming never fails.
        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(
                    sensorListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
            );
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the sensor listener registered in onResume before the player calls, with
        // failures ignored.
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the two download receivers registered in initData, passes the current URL to
        // JZVideoPlayer.clearSavedProgress if the player has one, and then calls
        // JZVideoPlayerStandard.releaseAllVideos before the superclass teardown.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    // initialize view components
    public void initViews() {
        // Reads the movie and link extras; movieLink is the URL that both the episode list and the
        // first stream load are built from.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        movieLink = getIntent().getStringExtra("link");
        loadingProgress = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreView = findViewById(R.id.tvMore);
        chapterRecycler = findViewById(R.id.rvChapter);
        nextChapterLayout = findViewById(R.id.lnNextChap);
        downloadLayout = findViewById(R.id.lnDownload);
        qualityLayout = findViewById(R.id.lnQuality);
        infoScrollView = findViewById(R.id.svInfo);
        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);
        // episode list display: 6 columns
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        // A view cache size of 0 makes every episode cell rebind on scroll, so watched and current
        // marks refresh whenever the adapter's maps change.
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);
        // movie info
        infoMovieLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        titleMovieView = findViewById(R.id.titleMovie);
        contentMovieView = findViewById(R.id.contentMovie);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        mainInfoLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);
        playlistTitleView = findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(R.id.tvTitleEpisode);
        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);

        videoPlayer = findViewById(R.id.video_player);
        playlistProgress = findViewById(R.id.pbLoadingPlaylist);
        playlistRecycler = findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        // Hides the player's topContainer view from the start.
        videoPlayer.topContainer.setVisibility(View.GONE);

        // The listener is set through a static JZVideoPlayer method, so a later player screen
        // replaces it.
        JZVideoPlayer.setJzUserAction(new PlayerEventListener());

        // accelerometer listener for the player
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    // initialize data
    public void initData() {
        // Preferences come from the "AnimeVietSub" file; the editor is obtained here and
        // display_mode defaults to 0, the day theme.
        preferences = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        displayMode = preferences.getInt("display_mode", 0);
        registerDownloadReceivers();
        qualityUrls = new LinkedHashMap<>();
        watchHistory = new AnimeDatabase(this);
        watchedEpisodes = new HashMap<>();
        allChapters = new ArrayList<>();
        chapters = new ArrayList<>();
        playlistGroups = new ArrayList<>();

        // When the movie extra is missing the title views keep their layout text, but
        // ChapterListTask still runs and calls movie methods inside its try block.
        if (movie != null) {
            titleView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            contentMovieView.setText(movie.getDescription());
            titleMovieView.setText(movie.getName());
            movieName = movie.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }
        }
        // build the episode list
        new ChapterListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    // bind click listeners
    public void bindListeners() {
        moreView.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
    }

    /**
     * Every episode change goes through here. The name is stored for downloads, the player state
     * is passed on, and the quality state is reset so the new episode's stream URLs replace the
     * old ones.
     */
    private void playEpisode(Episode chapter, int position) {
        episodeName = getResources().getString(R.string.episode) + "-" + chapter.getName();
        // JZVideoPlayer.releaseAllVideos is called before the current URL is read, and the URL is
        // passed to JZVideoPlayer.clearSavedProgress when the player has one.
        JZVideoPlayer.releaseAllVideos();

        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        chapterIndex = position;
        playingPlaylistIndex = playlistIndex;
        // reset quality when switching episodes
        selectedQuality = 0;
        qualityUrls.clear();
        // mark episode as watched and fetch stream links
        new EpisodeWatchTask(chapter, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Both tasks run on the thread pool at the same time; StreamLinksTask fetches the
        // episode's own link and fills qualityUrls, which was just cleared.
        new StreamLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter.getLink());
    }

    /**
     * Auto-play next episode when current finishes
     */
    private void autoPlayNext() {
        // Does nothing unless the auto-play box is checked and the list is non-empty. At the last
        // index it shows a toast instead; for example, with 12 chapters and chapterIndex 11, no
        // episode is started.
        if (!autoPlayCheckBox.isChecked()) return;
        if (chapters == null || chapters.size() <= 0) return;
        restorePlayingGroup();
        if (chapterIndex < chapters.size() - 1) {
            autoNextPending = true; // start playback once the stream loads
            int nextIndex = chapterIndex + 1;
            playEpisode(chapters.get(nextIndex), nextIndex);
        } else {
            Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    // open quality selection dialog
    private void showQualityDialog() {
        // Labels are copied from the key order of qualityUrls, so item i refers to the same
        // quality as selectedQuality i; an empty map shows the no_quality toast instead.
        CharSequence[] items = new CharSequence[qualityUrls.size()];
        int i = 0;
        for (String key : qualityUrls.keySet()) {
            items[i] = key;
            i++;
        }
        if (i > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(items, selectedQuality, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Picking the already selected item only closes the dialog; a
                                    // new index is passed to videoPlayer.changeUrl, and any
                                    // exception there is ignored.
                                    if (selectedQuality != which) {
                                        selectedQuality = which;
                                        videoPlayer.changeUrl(selectedQuality);
                                    }
                                } catch (Exception e) {
                                    // ignore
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
                        .setSingleChoiceItems(items, selectedQuality, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (selectedQuality != which) {
                                        selectedQuality = which;
                                        videoPlayer.changeUrl(selectedQuality);
                                    }
                                } catch (Exception e) {
                                    // ignore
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

    /** Seek forward 10 seconds */
    private void seekForward() {
        // Moves 10 seconds ahead, clamped to the duration, and sets both progress views to a
        // percentage. For example, at 20000 ms of 120000 ms it seeks to 30000 and sets 25; at
        // 55000 of 60000 it clamps to 60000 and sets 100. A zero duration is divided as 1 to avoid
        // division by zero.
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long currentPosition = PlaybackController.getCurrentPosition();
                long duration = PlaybackController.getDuration();
                long newPosition = currentPosition + 10_000; // skip 10 seconds
                if (newPosition >= duration) {
                    newPosition = duration;
                }
                PlaybackController.seekTo(newPosition);
                int progress = (int) (newPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /** Seek backward 10 seconds */
    private void seekBackward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Unlike seekForward, this calls videoPlayer.cancelProgressTimer and
                // showBottomContainer before seeking and videoPlayer.startProgressTimer after it.
                videoPlayer.cancelProgressTimer();
                videoPlayer.showBottomContainer();

                // Goes 10 seconds back, clamped at 0; for example, 7000 ms becomes 0 and the
                // progress views are set to 0.
                long currentPosition = PlaybackController.getCurrentPosition();
                long duration = PlaybackController.getDuration();
                long newPosition = currentPosition - 10_000; // go back 10 seconds
                if (newPosition < 0) {
                    newPosition = 0;
                }
                PlaybackController.seekTo(newPosition);
                int progress = (int) (newPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);


                videoPlayer.startProgressTimer();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Used by the next button and by player event 13. Only the event path sets autoNextPending
     * first, so a button press sets up the next episode without the extra start calls in
     * StreamLinksTask.
     */
    private void playNextChapter() {
        if (chapters == null || chapters.size() <= 0) return;
        restorePlayingGroup();
        if (chapterIndex < chapters.size() - 1) {
            int nextIndex = chapterIndex + 1;
            playEpisode(chapters.get(nextIndex), nextIndex);
        } else {
            // Nothing loads, so a flag set by the player's next event is dropped.
            autoNextPending = false;
            Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * At index 0 it shows the chap_begin toast and leaves the current episode as it is.
     */
    private void playPreviousChapter() {
        if (chapters == null || chapters.size() <= 0) return;
        restorePlayingGroup();
        if (chapterIndex > 0) {
            int previousIndex = chapterIndex - 1;
            playEpisode(chapters.get(previousIndex), previousIndex);
        } else {
            previousPending = false;
            Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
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

    // handle toolbar menu clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than download, including the home/up arrow, saves progress and leaves
        // through exitWithAd.
        if (item.getItemId() == R.id.downloadAnime) {
            startDownload();
        } else {
            saveWatchProgress();
            exitWithAd();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // create toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress returns true the press is consumed there: no progress is
        // saved and the activity stays open.
        if (JZVideoPlayer.backPress()) return;
        saveWatchProgress();
        exitWithAd();
        super.onBackPressed();
    }

    private void saveWatchProgress() {
        // Stores the current episode with its index and playlist group plus the playback position,
        // so ChapterListTask can offer to resume. A new record is added when none with a link
        // exists, otherwise the saved one is updated. Any exception, such as a null movie, is
        // swallowed.
        try {
            if (playingPlaylistIndex < playlistGroups.size() && chapterIndex < playlistGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode current = playlistGroups.get(playingPlaylistIndex).getChapterArrayList().get(chapterIndex);
                current.setPosition(chapterIndex);
                current.setPlaylist(playingPlaylistIndex);
                Episode saved = watchHistory.getEpisodeHistory(movie.getLink());
                if (saved == null || saved.getLink() == null) {
                    watchHistory.addEpisodeHistory(movie.getLink(), current, PlaybackController.getCurrentPosition());
                } else {
                    watchHistory.updateEpisodeHistory(movie.getLink(), PlaybackController.getCurrentPosition(), current);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // click listeners
    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields bound in bindListeners; the more and
        // close views show and hide the movie info panel.
        if (v == moreView) {
            infoMovieLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityLayout) {
            showQualityDialog();
        } else if (v == forwardLayout) {
            seekForward();
        } else if (v == rewindLayout) {
            seekBackward();
        } else if (v == nextChapterLayout) {
            playNextChapter();
        } else if (v == downloadLayout) {
            startDownload();
        } else if (v == closeButton) {
            infoMovieLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(Episode chapter, int position) {
        // Called by the chapter adapter with the tapped episode and its index within the current
        // group's chapters list.
        playEpisode(chapter, position);
    }

    @Override
    public void onItemSelected(Episode chapter) {
        // not used
    }

    // ===== Download manager =====

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    // download complete receiver
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for every download-complete broadcast, but it shows the movie name only
            // for the downloads this activity queued.
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    // download notification click receiver
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    // register download broadcast receivers
    private void registerDownloadReceivers() {
        // Called from initData, so the receivers exist before any download starts; onDestroy
        // unregisters both.
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    // permission result handler
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is the one startDownload uses; downloading resumes only when the first
        // result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
        }
    }

    private void startDownload() {
        try {
            // A download needs a non-empty current URL. On API 23 and above, storage permission is
            // requested first and downloadVideo continues from onRequestPermissionsResult;
            // failures show the not_download_anime toast.
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                    if (!AppUtils.hasPermissions(this, perms)) {
                        ActivityCompat.requestPermissions(this, perms, 1);
                    } else {
                        downloadVideo();
                    }
                } else {
                    downloadVideo();
                }
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadVideo() {
        if (AppUtils.isExternalStorageMounted()) {
            // The name is movieName, "_", then episodeName. Slashes are turned into dashes only in
            // the saved file path, so a movie named "A/B" saves as "A-B_" followed by the episode
            // label.
            String fileName = movieName + "_" + episodeName;
            // The mode_download preference chooses the path: 0 or unset uses the system
            // DownloadManager, and any other value runs the app's own VideoDownloadTask.
            if (preferences.getInt("mode_download", 0) == 0) { // download manager system
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(movie.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileName.replaceAll("/", "-") + ".mp4");
                // permit file scanning
                request.allowScanningByMediaScanner();
                // show download progress and completion in notification bar
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // download via app
                downloadNotificationId++;
                // The task gets the freshly incremented id, so two downloads started from one
                // screen use different notification ids.
                VideoDownloadTask task = new VideoDownloadTask(this, downloadNotificationId, fileName, videoPlayer.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // save to items list for notification tracking
                DownloadTaskEntry downloadModel = new DownloadTaskEntry(task, downloadNotificationId);
                // The task and its id are kept in the shared AppUtils.items list.
                AppUtils.items.add(downloadModel);
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.not_write_storage), Toast.LENGTH_SHORT).show();
        }
    }

    // load a playlist group (list of episodes)
    class PlaylistGroupTask extends AsyncTask<Void, Void, Void> {
        /**
         * groupIndex is the playlist group to load; groupChapter is the saved episode to resume,
         * or null when the user just switched groups.
         */
        private int groupIndex;
        private Episode groupChapter;

        public PlaylistGroupTask(int index, Episode chapter) {
            groupIndex = index;
            groupChapter = chapter;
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
            // Without the saved group (the resume path, e.g. offline), the movie link is loaded
            // from the start instead.
            if (groupIndex >= playlistGroups.size()) {
                loadingProgress.setVisibility(View.GONE);
                if (groupChapter != null) {
                    new StreamLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
                return;
            }
            // Replaces the contents of chapters with the chosen group's episodes and updates
            // playlistIndex and the two adapters' selected group, right before they are notified.
            chapters.clear();
            playlistIndex = groupIndex;
            playlistAdapter.setSelectedIndex(groupIndex);
            ChapterGroup group = playlistGroups.get(groupIndex);
            ArrayList<Episode> list = group.getChapterArrayList();
            chapters.addAll(list);
            chapterAdapter.setCurrentGroup(playlistIndex);
            loadingProgress.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
            if (groupChapter != null) {
                // The saved position is used as an index into the new group. If it is out of
                // range, the movie link is loaded from the start instead of the saved episode, and
                // chapterIndex and playingPlaylistIndex still name the episode it plays.
                if (chapters.size() > groupChapter.getPosition()) {
                    // resume the saved episode at its saved position
                    resumePosition = groupChapter.getTimeCurrent();
                    playEpisode(chapters.get(groupChapter.getPosition()), groupChapter.getPosition());
                } else {
                    new StreamLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
            }
        }
    }

    // mark episode as watched in history
    class EpisodeWatchTask extends AsyncTask<Void, Void, Void> {
        private Episode episodeChapter;
        private int episodeIndex;
        // The new watched key, put into watchedEpisodes on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeWatchTask(Episode chapter, int index) {
            episodeChapter = chapter;
            episodeIndex = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Records the episode under the key "playlistIndex-episodeIndex" only once per movie.
            // onPostExecute sets the current index and active group on the adapter even when no
            // movie link exists.
            if (movie != null && movie.getLink() != null) {
                if (!watchHistory.isChapterSaved(movie.getLink(), playlistIndex + "-" + episodeIndex)) {
                    watchHistory.addChapter(movie.getLink(), playlistIndex + "-" + episodeIndex);
                    watchedKey = playlistIndex + "-" + episodeIndex;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (watchedKey != null) {
                watchedEpisodes.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMap(watchedEpisodes);
            }
            chapterAdapter.setCurrentIndex(episodeIndex);
            chapterAdapter.setActiveGroup(playlistIndex);
            // The title uses a space between the episode label and name, while episodeName in
            // playEpisode uses a dash.
            String title = getResources().getString(R.string.episode) + " " + episodeChapter.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    // resolve stream links for an episode
    class StreamLinksTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread.
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private int loadedQuality = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns false only when there is no network. A parse failure is caught and still
            // returns true, so the player is set up with whatever qualities were found.
            try {
                if (!AppUtils.isNetworkAvailable(PlayJapaneseMovieActivity.this)) {
                    return false;
                }
                String html = HttpHelper.getInstance().getResponse(params[0], null);
                // Each quality is cut from the text between a fixed offset after its opening tag
                // and its closing tag. If either tag is missing, substring throws and the later
                // qualities are skipped; the catch adds the Error fallback if none was found.
                String sdText = html.substring(html.indexOf("<location>") + 11, html.indexOf("</location>"));
                if (sdText.contains("http")) {
                    // The URL runs from the first "http" up to the first "]]" in the cut text.
                    // Links on the two checked Google hosts are passed through
                    // AppUtils.resolveVideoSource first.
                    String url = sdText.substring(sdText.indexOf("http"), sdText.indexOf("]]"));
                    if (url.contains("drive.google.com") || url.contains("docs.google.com")) {
                        url = AppUtils.resolveVideoSource(url);
                    }
                    loadedUrls.put("SD", url);
                }
                String lowText = html.substring(html.indexOf("<lowquality>") + 13, html.indexOf("</lowquality>"));
                if (lowText.contains("http")) {
                    String url = lowText.substring(lowText.indexOf("http"), lowText.indexOf("]]"));
                    if (url.contains("drive.google.com") || url.contains("docs.google.com")) {
                        url = AppUtils.resolveVideoSource(url);
                    }
                    loadedUrls.put("360p", url);
                }
                String hdText = html.substring(html.indexOf("<highquality>") + 14, html.indexOf("</highquality>"));
                if (hdText.contains("http")) {
                    String url = hdText.substring(hdText.indexOf("http"), hdText.indexOf("]]"));
                    if (url.contains("drive.google.com") || url.contains("docs.google.com")) {
                        url = AppUtils.resolveVideoSource(url);
                    }
                    loadedUrls.put("720p", url);
                }
                // default quality: 720p if present, else the first one
                loadedQuality = 0;
                // With SD, 360p and 720p all present the index becomes 2; with only SD and 720p it
                // becomes 1; with no 720p it stays 0.
                if (loadedUrls.size() > 0) {
                    int index = 0;
                    for (String key : loadedUrls.keySet()) {
                        if (key.contains("720")) {
                            loadedQuality = index;
                            break;
                        }
                        index++;
                    }
                } else {
                    // When no quality was found, one "Error" entry with the remote-config error
                    // URL is added so the player still gets a URL.
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (loadedUrls.isEmpty()) {
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeLinksTask != this) {
                return;
            }
            qualityUrls.clear();
            qualityUrls.putAll(loadedUrls);
            selectedQuality = loadedQuality;
            // The toast only covers the offline case. The player is set up and shown even then,
            // with whatever qualities this task found.
            if (!result) {
                Toast.makeText(PlayJapaneseMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);
            String title = titleView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }
            videoPlayer.setVisibility(View.VISIBLE);
            // videoPlayer.reset is called before the resume position is applied and before setUp.
            videoPlayer.reset();
            // preserve videoseek
            if (resumePosition != -1) {
                // The saved playback time is written to videoPlayer.seekToInAdvance before setUp
                // and then cleared to -1, so it applies to one stream only and later episode
                // changes start from the player's default.
                videoPlayer.seekToInAdvance = resumePosition;
                resumePosition = -1; // reset
            }
            // Passes the whole quality map with the chosen index; the title is the action bar
            // title if there is one, otherwise the title view text.
            videoPlayer.setUp(qualityUrls, title, 0, selectedQuality);
            videoPlayer.onStateNormal();
            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }
            // start playback if next/previous episode was triggered
            if (autoNextPending || previousPending) {
                autoNextPending = false;
                previousPending = false;
                // Only event-driven next/previous or auto-play reach these calls; both flags are
                // cleared first, so one trigger starts only one stream.
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }
            loadingPlayerLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The seek and download controls stay disabled until onPostExecute, so they cannot act
            // on a player whose URLs are being replaced.
            activeLinksTask = this;
            loadingPlayerLayout.setVisibility( View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }
    }

    // build the chapter list and its playlist groups
    class ChapterListTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Clears all lists and the watched map first, so running the task again rebuilds them
            // from scratch.
            allChapters.clear();
            chapters.clear();
            playlistGroups.clear();
            watchedEpisodes.clear();

            try {
                if (movie != null && movie.getLink() != null) {
                    // Watched keys are loaded before the network check, so the watched marks are
                    // ready even when offline.
                    HashMap<String, String> map = watchHistory.getChapters(movie.getLink());
                    watchedEpisodes.putAll(map);
                }
                if (!AppUtils.isNetworkAvailable(PlayJapaneseMovieActivity.this)) {
                    return false;
                }
                // The list is seeded with a single episode built from movieLink and named with the
                // movie's kind.
                Episode chapter = new Episode();
                chapter.setLink(movieLink);
                chapter.setName(movie.getKind());
                allChapters.add(chapter);

                if (allChapters != null && allChapters.size() > 0) {
                    // groups of 100 episodes
                    int playlistCount = allChapters.size() / 100;
                    int remainder = allChapters.size() % 100;
                    int position = 0;
                    if (playlistCount > 0) {
                        // Episodes are split into groups of 100, with a final group for the
                        // remainder. For example, 250 episodes give playlistCount 2 and remainder
                        // 50, so the groups cover indexes 0–99, 100–199 and 200–249, and each is
                        // named from its first and last episode names.
                        for (int i = 1; i <= playlistCount; i++) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> lst = new ArrayList<>();
                            for (int j = position; j < i * 100; j++) {
                                lst.add(allChapters.get(j));
                            }
                            position = lst.size() + position;
                            if (lst.size() > 0) {
                                group.setChapterArrayList(lst);
                                group.setName(getResources().getString(R.string.episode) + " " + lst.get(0).getName() + " - " + lst.get(lst.size() - 1).getName());
                                playlistGroups.add(group);
                            }
                        }
                        if (remainder > 0) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> lst = new ArrayList<>();
                            for (int i = position; i < allChapters.size(); i++) {
                                lst.add(allChapters.get(i));
                            }
                            if (lst.size() > 0) {
                                group.setChapterArrayList(lst);
                                group.setName(getResources().getString(R.string.episode) + " " + lst.get(0).getName() + " - " + lst.get(lst.size() - 1).getName());
                                playlistGroups.add(group);
                            }
                        }
                    } else {
                        // no need to group
                        ChapterGroup group = new ChapterGroup();
                        // The single group shares the allChapters list object itself; chapters
                        // receives copies of its elements below.
                        group.setChapterArrayList(allChapters);
                        group.setName(getResources().getString(R.string.episode) + " " + allChapters.get(0).getName() + " - " + allChapters.get(allChapters.size() - 1).getName());
                        playlistGroups.add(group);
                    }

                    if (playlistGroups.size() > 0) {
                        ChapterGroup group = playlistGroups.get(0);
                        ArrayList<Episode> list = group.getChapterArrayList();
                        chapters.addAll(list);
                        // Marks the starting key, "0-0" on a first load, as watched in history and
                        // in the map before any episode has played.
                        if (!watchHistory.isChapterSaved(movie.getLink(), playlistIndex + "-" + chapterIndex)) {
                            watchHistory.addChapter(movie.getLink(), playlistIndex + "-" + chapterIndex);
                            watchedEpisodes.put(playlistIndex + "-" + chapterIndex, playlistIndex + "-" + chapterIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayJapaneseMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // The title and episodeName are taken from the first episode of the first group, so a
            // download before any switch uses that name.
            if (chapters.size() > 0) {
                Episode chapter = chapters.get(0);
                String title = getResources().getString(R.string.episode) + " " + chapter.getName();
                episodeName = getResources().getString(R.string.episode) + "-" + chapter.getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
            // The adapters are built here, after the lists are filled. Until then, chapterAdapter
            // and playlistAdapter are null.
            playlistAdapter = new PlaylistAdapter(PlayJapaneseMovieActivity.this, playlistGroups, PlayJapaneseMovieActivity.this);
            playlistRecycler.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();

            chapterAdapter = new ChapterAdapter(PlayJapaneseMovieActivity.this, chapters, PlayJapaneseMovieActivity.this, watchedEpisodes);
            chapterRecycler.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();

            playlistProgress.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);

            // load movie
            if (movieLink != null && !movieLink.isEmpty()) {
                // A saved record with a link means this movie was watched before, so the resume
                // dialog opens instead of loading the stream right away.
                Episode chapter = watchHistory.getEpisodeHistory(movie.getLink());
                if (chapter != null && chapter.getLink() != null) {
                    // episode watched before, ask whether to resume
                    showResumeDialog(chapter);
                } else {
                    new StreamLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
            } else {
                Toast.makeText(PlayJapaneseMovieActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPositionSelected(int groupIndex) {
        // Ignores out-of-range indexes and the group that is already shown; a switch loads the
        // group without resuming any episode.
        if (playlistGroups.size() > groupIndex) {
            if (playlistIndex != groupIndex) {
                new PlaylistGroupTask(groupIndex, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    // load banner ad when the ad conditions are met
    private void loadBannerAd() {
        try {
            // show ad based on install duration
            boolean installed = AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall();
            // The banner loads only when the app has been installed for at least the remote-config
            // minimum number of days and AppUtils.shouldShowAds agrees; any error just leaves the
            // banner out.
            if (installed && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // show recent watched episode dialog
    private void showResumeDialog(Episode chapter) {
        // The message is HTML so the episode name and formatted saved time can be coloured.
        // Html.fromHtml with flags is used on API 24 and above, and the one-argument form below
        // that.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        TextView tvOK = dialog.findViewById(R.id.tvOK);
        String title = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + chapter.getName() + "</font> " + getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" + AppUtils.formatDuration((int) chapter.getTimeCurrent()) + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(title));
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons delete the saved record first, so the dialog is not offered again
                // until saveWatchProgress writes a new one.
                watchHistory.removeEpisodeHistory(movie.getLink());
                // reload url
                new StreamLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                dialog.dismiss();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resume the last watched episode
                watchHistory.removeEpisodeHistory(movie.getLink());
                // Loads the saved playlist group; PlaylistGroupTask then restores the episode
                // index and saved time and plays that episode.
                new PlaylistGroupTask(chapter.getPlaylist(), chapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** Toggle the player's screen lock */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // The toast reflects the state before the toggle: it shows the enable message
                // unless MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION equals
                // SCREEN_ORIENTATION_SENSOR. The same FULLSCREEN_ORIENTATION value is passed to
                // ScreenLockHelper.
                boolean isLocked = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                if (!isLocked) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                // use helper to lock/unlock screen
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /** Read current quality from video player */
    private void readPlayerQuality() {
        // Copies the player's own index so the quality dialog and later setUp calls use the
        // quality chosen inside the player.
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            selectedQuality = videoPlayer.dataSource.index;
        }
    }

    /** Exit player and show ad if install days and time conditions are met */
    private void exitWithAd() {
        // Minutes are whole epoch minutes. When start_time_show_ad was never saved the default is
        // now, so minutesSinceStart is 0. For example, a stored 1000 with now 1045 gives 45, which
        // passes a 30-minute interval.
        long installDays = AppUtils.getInstallDays(this);
        long requiredInstallDays = RemoteConfigKt.getLimitTimeInstall();
        long requiredMinutes = RemoteConfigKt.getLimitTimeShowAd();
        long startTime = preferences.getLong("start_time_show_ad", System.currentTimeMillis() / 60000);
        long minutesSinceStart = System.currentTimeMillis() / 60000 - startTime;

        if (AppUtils.shouldShowAds(this)
                && installDays >= requiredInstallDays
                && minutesSinceStart >= requiredMinutes) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    // unused SliderControl stubs
    @Override
    public void refresh() {
        // not used
    }

    /**
     * Left empty on purpose; this SliderControl callback has no effect here.
     */
    @Override
    public void stop() {
        // not used
    }

}
