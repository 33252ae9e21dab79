/*
 * Plays the trailer of one media item passed in the intent and keeps the screen's episode grid,
 * group strip, resume history and downloads in step with it. onCreate runs loadViews, then
 * setupPlayer, which starts PlaylistLoadTask. That task builds a one-entry episode list and its
 * groups, creates the adapters, and then either offers to resume from saved history or starts
 * VideoSourceLoader. VideoSourceLoader fetches a quality-to-URL map and hands it to the player.
 * Background tasks and UI handlers share listQuality, indexQuality, indexCurrentVideo, playlistId,
 * listChapterByIdPlayList and watchedMap. Player events return through PlayerActionCallback, and
 * leaving the screen writes the playback position to the local database.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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
 * Acts as the click listener for its own buttons, the item listener for the chapter grid, and the
 * SliderControl for the group strip, so the adapters report selections straight back into this
 * activity.
 */
public class PlayTrailerAnimeActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {

    /**
     * Incremented before each in-app download, so the first id handed out is 7001. Being static,
     * it keeps counting across instances of this activity in the same process, so every
     * DownloadTaskEntry added to AppUtils.items gets a new id.
     */
    public static int downloadIdCounter = 7000;
    /**
     * Stays null until onCreateOptionsMenu runs, which hides it. VideoSourceLoader shows it again
     * once sources are loaded, which is why that code checks it for null.
     */
    private MenuItem downloadMenuItem;

    private RelativeLayout moreLayout;
    private LinearLayout detailMovieLayout, mainInfoLayout;
    private ProgressBar loadingVideo, loadingPlaylist;
    private LinearLayout loadingPlayerLayout;
    private TextView tvTitle, tvTitleMovie, tvContent, tvViewCount, tvMore, playlistTitleTV, episodeTitleTV;
    private LinearLayout nextChapButton, qualityButton, downloadButton, forwardButton, rewindButton, bugReportButton;
    private RecyclerView rvEpisode, rvPlaylist;
    private LinearLayout playlistLayout, episodeLayout;
    private ImageView ivClose;
    private ScrollView scrollView;
    private CheckBox cbAutoPlay;
    private MyJZVideoPlayerStandard videoPlayer;
    private SensorManager sensorManager;
    /**
     * A player-library listener, registered for the accelerometer in onResume and removed in
     * onPause.
     */
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    /// SharedPreferences
    private SharedPreferences pre;
    /**
     * Created from pre in setupPlayer. pre itself supplies display_mode, mode_download and
     * start_time_show_ad.
     */
    private SharedPreferences.Editor editPre;
    ///
    private LinearLayout layoutBannerAds;

    /**
     * Insertion-ordered map from quality label to stream URL. indexQuality is a position in its
     * key order, and the quality dialog and videoPlayer.setUp both read that order, so a plain
     * HashMap would break the match between the two. It is cleared for every chapter and filled
     * again by VideoSourceLoader.
     */
    private LinkedHashMap<String, String> listQuality;
    /**
     * Reset to 0 by playChapter, moved to the 720 entry by VideoSourceLoader, and updated from the
     * player on event 104.
     */
    private int indexQuality = 0;//Index đang xem của listQuality
    /**
     * Position inside the group of the playing episode (playingPlaylistId), and not inside the
     * full episode list. With playlistId it forms the watched key "playlistId-index".
     */
    private int indexCurrentVideo = 0;//Index của Chuong phim hiện tại
    /**
     * Read from the "video" intent extra in loadViews. Many methods below use it without a null
     * check.
     */
    private MediaItem phim;
    private Tracker analytics;
    /**
     * Local store for two things: watched chapter keys per media link, and one resume-history
     * episode per media link.
     */
    private AnimeDatabase historyStore;

    /// Watched episodes, keyed by "playlist-index"
    private HashMap<String, String> watchedMap;

    /**
     * episodesList holds every episode; listChapterByIdPlayList holds only the group shown in the
     * grid. ChapterAdapter keeps a reference to the second list, so it is always cleared and
     * refilled in place and never replaced.
     */
    private ArrayList<Episode> episodesList, listChapterByIdPlayList;
    private ChapterAdapter chapterAdapter;
    /**
     * Gives the episode grid six columns.
     */
    private GridLayoutManager gridLayoutManager;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * episodesList cut into chunks of at most 100. A group's index in this list is what playlistId
     * stores.
     */
    private ArrayList<ChapterGroup> playlistGroups;
    /**
     * Despite its name, this adapter drives the horizontal group strip, not the episode grid.
     */
    private PlaylistAdapter playlistAdapter;

    /// DOWNLOAD
    private DownloadManager downloadManager = null;

    /**
     * autoplay and autoPlayPrevious are one-shot flags. VideoSourceLoader.onPostExecute reads them,
     * forces a restart when either is set, and then clears both.
     */
    private boolean autoplay = false;
    private boolean autoPlayPrevious = false;

    /**
     * Index into playlistGroups for the group on screen. PlaylistGroupLoader writes it, and the
     * watched keys include it.
     */
    private int playlistId = 0;//ID của playList
    // Group of the playing episode; it differs from playlistId after another group is shown.
    private int playingPlaylistId = 0;
    // The VideoSourceLoader started last; results of earlier ones are dropped.
    private VideoSourceLoader activeSourceLoader;
    //Thong tin tap phim

    private String linkPhim;
    /**
     * Episode label built by playChapter and PlaylistLoadTask. performDownload joins it with
     * tenPhim to form the file name.
     */
    private String tapPhim = "";
    private String tenPhim = "";
    //Kieu man hinh
    private int displayMode;

    /**
     * Built with this activity during field setup. It is loaded in onCreate and loaded again in
     * finishWithAd before the exit ad.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    // Position to resume the next loaded episode at; -1 when unset.
    private long seekTime = -1;

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Registered for the download manager's completion broadcast. It checks the download id in the
     * intent, so only the downloads this screen queued show the message naming phim.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + phim.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Registered for the download notification-click broadcast, so this toast appears when a
     * download notification is tapped, not when a download starts.
     */
    private BroadcastReceiver onDownloadStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + phim.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The order of calls matters. loadViews reads phim and binds the views that setupPlayer writes
     * to, and setupPlayer reads displayMode from preferences before applyTheme uses it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_movie);
        analytics = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        loadViews();
        setupPlayer();
        setupListeners();

        applyTheme(displayMode);

        showAdBanner();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);

    }

    /**
     * Only mode 1 changes anything: it recolours the bars, panels and titles with the night
     * palette. Any other value leaves the colours from the layout.
     */
    private void applyTheme(int mode) {
        if(mode==1){
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            detailMovieLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            moreLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            tvTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            tvTitleMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            tvViewCount.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleTV.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleTV.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Sends a screen view on every resume and registers the sensor listener, matching the
     * unregister in onPause. Any exception, such as a device without that sensor, is swallowed so
     * that resuming never fails.
     */
    @Override
    protected void onResume() {
        super.onResume();
        analytics.setScreenName("PlayTrailerAnimeActivity");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());

        try {
            // The variable name says gyroscope, but the call asks for the accelerometer.
            Sensor gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);

            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignore) {
        }
    }

    /**
     * Reverses onResume. Exceptions are ignored so that pausing goes ahead even when the sensor
     * was never registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(sensorListener);

            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignore) {
        }

    }

    /**
     * Unregisters the two receivers added in registerDownloadReceivers. It hands the current URL to
     * JZVideoPlayer.clearSavedProgress, the same call playChapter makes before switching streams.
     */
    @Override
    protected void onDestroy() {
        if (onDownloadComplete != null)
            unregisterReceiver(onDownloadComplete);
        if (onDownloadStart != null)
            unregisterReceiver(onDownloadStart);

        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());

        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Besides binding views, it reads phim from the intent and creates the sensor objects, so it
     * has to run before setupPlayer and before onResume.
     */
    public void loadViews() {
        phim = (MediaItem) getIntent().getSerializableExtra("video");
        loadingVideo = findViewById(R.id.pbLoading);
        tvTitle = findViewById(R.id.tvTitleVideo);
        tvViewCount = findViewById(R.id.tvViewCount);
        tvMore = findViewById(R.id.tvMore);
        rvEpisode = findViewById(R.id.rvChapter);
        nextChapButton = findViewById(R.id.lnNextChap);
        downloadButton = findViewById(R.id.lnDownload);
        qualityButton = findViewById(R.id.lnQuality);
        scrollView = findViewById(R.id.svInfo);
        cbAutoPlay = findViewById(R.id.cbAutoPlay);

        layoutBannerAds = findViewById(R.id.lnAdsBanner);

        forwardButton = findViewById(R.id.lnForward);
        rewindButton = findViewById(R.id.lnRewind);
        bugReportButton = findViewById(R.id.lnBug);

        gridLayoutManager = new GridLayoutManager(this, 6);
        rvEpisode.setLayoutManager(gridLayoutManager);
        // With a cache size of 0, item views that scroll off screen go straight to the recycled
        // pool and are bound again when they come back.
        rvEpisode.setItemViewCacheSize(0);
        rvEpisode.hasFixedSize();
        rvEpisode.setNestedScrollingEnabled(false);

        detailMovieLayout = findViewById(R.id.lnInfoMovie);
        ivClose = findViewById(R.id.ivClose);
        tvContent = findViewById(R.id.contentMovie);
        tvTitleMovie = findViewById(R.id.titleMovie);

        //lnLoadingPlayer
        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);
        //PlayList
        loadingPlaylist = findViewById(R.id.pbLoadingPlaylist);
        rvPlaylist = findViewById(R.id.rvPlaylist);
        // Groups are shown in one horizontal row, next to the six-column episode grid.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvPlaylist.setLayoutManager(layoutManager);

        moreLayout = findViewById(R.id.video_info_layout);
        mainInfoLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);

        playlistTitleTV = findViewById(R.id.tvTitlePlaylist);
        episodeTitleTV = findViewById(R.id.tvTitleEpisode);

        // -------------------------------------------CAC BIEN QUAN TRONG--------------------------------------
        videoPlayer = findViewById(R.id.video_player);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Created here so that it is non-null when onResume, which always runs after onCreate,
        // registers it.
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
        //--------------------------------------------------------------------------------------------------
    }

    /**
     * Creates every shared collection before PlaylistLoadTask starts, because that task clears and
     * fills them on a worker thread. displayMode is loaded here for applyTheme.
     */
    public void setupPlayer() {
        pre = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        editPre = pre.edit();
        displayMode = pre.getInt("display_mode", 0);
        registerDownloadReceivers();

        listQuality = new LinkedHashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        episodesList = new ArrayList<>();
        listChapterByIdPlayList = new ArrayList<>();
        playlistGroups = new ArrayList<>();

        if (phim != null) {
            tvTitle.setText(phim.getName());
            tvViewCount.setText(phim.getDescription());
            tvContent.setText(phim.getDescription());
            tvTitleMovie.setText(phim.getName());

            tenPhim = phim.getName();

            linkPhim = phim.getLink();

            if (getSupportActionBar() != null && phim != null)
                getSupportActionBar().setTitle(phim.getName());

        }
        // The top bar and the middle progress bar of the player are hidden. seekForward and
        // seekBackward still set progressBar even though it is hidden.
        videoPlayer.topContainer.setVisibility(View.GONE);
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);

        videoPlayer.reset();

        // Installs PlayerActionCallback as the library-wide receiver of player events. Its codes
        // are dispatched in PlayerActionCallback.onPlayerAction.
        JZVideoPlayer.setJzUserAction(new PlayerActionCallback());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        // The task never reads its argument. It takes the link from phim directly.
        new PlaylistLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkPhim);


    }

    public void setupListeners() {
        tvMore.setOnClickListener(this);
        nextChapButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        bugReportButton.setOnClickListener(this);
    }

    /**
     * Switches playback to one episode of the current group. It records the new index, resets the
     * quality choice and empties listQuality before VideoSourceLoader fills it again, so labels
     * from the last chapter are never mixed into the new map. EpisodeMarkTask runs alongside to
     * mark the chapter as watched.
     */
    private void playChapter(Episode episode, int position) {
        tapPhim = getResources().getString(R.string.episode) + "-" + episode.getName();

        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());

        indexCurrentVideo = position;
        playingPlaylistId = playlistId;
        indexQuality = 0;
        // Cleared here, on the UI thread, so the quality dialog lists nothing of the previous
        // chapter until the loader replaces the map.
        listQuality.clear();

        new EpisodeMarkTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Lists the labels in the map's iteration order, so the index of the chosen row matches the
     * index passed to selectQuality. Example: with keys 360p, 720p and 1080p and indexQuality 1,
     * the dialog preselects 720p, and tapping 1080p sends which = 2 to selectQuality(2). An empty
     * map shows the no_quality toast instead.
     */
    private void showQualityDialog() {
        CharSequence[] itemQualities = new CharSequence[listQuality.size()];
        int position = 0;
        Iterator<String> iterator = listQuality.keySet().iterator();

        while (iterator.hasNext()) {
            itemQualities[position++] = iterator.next();
        }

        if (position > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(PlayTrailerAnimeActivity.this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(itemQualities, indexQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Tapping the row already selected only closes the dialog,
                                    // without reloading the stream.
                                    if (indexQuality != which) {
                                        indexQuality = which;
                                        videoPlayer.changeUrl(indexQuality);
                                    }

                                } catch (Exception e) {
                                    Log.e("PlayerLog", "ERROR: " + e.toString());
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            } else {
                new AlertDialog.Builder(PlayTrailerAnimeActivity.this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(itemQualities, indexQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (indexQuality != which) {
                                        indexQuality = which;
                                        videoPlayer.changeUrl(indexQuality);
                                    }

                                } catch (Exception e) {
                                    Log.e("PlayerLog", "ERROR: " + e.toString());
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
     * Jumps ten seconds ahead, clamped to the duration, and updates both progress bars as a
     * percentage. Example: at 50,000 ms of a 55,000 ms stream, the target 60,000 is clamped to
     * 55,000 and the progress is 100. A duration of 0 is divided as 1, so the progress comes out
     * as the raw milliseconds times 100.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long target = PlaybackController.getCurrentPosition() + 10 * 1000;
                long position = target >= PlaybackController.getDuration() ? PlaybackController.getDuration() : target;

                PlaybackController.seekTo(position);

                long totalDuration = PlaybackController.getDuration();
                // The multiplication is done in long before the cast, so it does not overflow for
                // long streams.
                int progress = (int) (100 * position / (totalDuration == 0 ? 1 : totalDuration));

                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);

            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Jumps ten seconds back and never goes below 0. Example: at 4,000 ms the target of -6,000
     * becomes 0, and both bars show 0.
     */
    private void seekBackward() {

        try {
            if (videoPlayer != null && PlaybackController.player != null) {

                long position = PlaybackController.getCurrentPosition() - 10 * 1000;
                position = position < 0 ? 0 : position;

                PlaybackController.seekTo(position);

                long totalDuration = PlaybackController.getDuration();
                int progress = (int) (100 * position / (totalDuration == 0 ? 1 : totalDuration));

                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);

            }
        } catch (Exception ignore) {
        }

    }

    ///Toolbar menu-----------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than the download action, including the home-as-up arrow, saves the
        // resume point and leaves the screen.
        int id = item.getItemId();
        if (id == R.id.downloadAnime) {
            startDownload();

        } else {
            // Saved before finishing so that the playback position is read while the player still
            // holds it.
            saveDataToServer();


            finishWithAd();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);

        downloadMenuItem = menu.findItem(R.id.downloadAnime);
        // Kept hidden until VideoSourceLoader has a stream, since startDownload needs a current
        // URL.
        downloadMenuItem.setVisible(false);

        return true;
    }

    @Override
    public void onBackPressed() {
        // When the player library's backPress() reports true, the press is consumed: nothing is
        // saved and the activity stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        saveDataToServer();


        finishWithAd();
        super.onBackPressed();
    }

    /**
     * Despite its name, this writes only to the local database. It stores the current episode with
     * its position and group, plus the player's current time, under the media link, updating the
     * history row if one already has a link and adding one otherwise. Nothing is written when the
     * index is outside the playing episode's group, and exceptions are swallowed.
     */
    private void saveDataToServer() {

        try {
            if (playingPlaylistId < playlistGroups.size() && indexCurrentVideo < playlistGroups.get(playingPlaylistId).getChapterArrayList().size()) {
                Episode video = playlistGroups.get(playingPlaylistId).getChapterArrayList().get(indexCurrentVideo);
                video.setPosition(indexCurrentVideo);
                video.setPlaylist(playingPlaylistId);

                //Luu local
                if (historyStore.getEpisodeHistory(phim.getLink()) != null && historyStore.getEpisodeHistory(phim.getLink()).getLink() != null)
                    historyStore.updateEpisodeHistory(phim.getLink(), PlaybackController.getCurrentPosition(), video);
                else
                    historyStore.addEpisodeHistory(phim.getLink(), video, PlaybackController.getCurrentPosition());

            }
        } catch (Exception e) {
        }


    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity to the fields bound in loadViews.
        if (v == tvMore) {
            detailMovieLayout.setVisibility(View.VISIBLE);

        } else if (v == qualityButton) {
            showQualityDialog();
        } else if (v == forwardButton) {
            seekForward();
        } else if (v == rewindButton) {
            seekBackward();
        } else if (v == nextChapButton) {
            playNextChapter();
        } else if (v == downloadButton) {
            startDownload();
        } else if (v == ivClose) {
            detailMovieLayout.setVisibility(View.GONE);
        } else if (v == bugReportButton) {
            sendBugReport();

        }
    }

    /**
     * Sends a broken-episode report with the current episode index and group id in the body. The
     * message/rfc822 type makes the chooser offer mail apps, and without one the device_not_email
     * toast appears.
     */
    private void sendBugReport() {

        try {
            String noidung = "Báo cáo tập phim bị hỏng: " + "\n" +
                    "Tập " + indexCurrentVideo + " | " + playlistId
                    + " trong phim " + phim.getName() + " tại SV1";

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@support.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, noidung);
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException manfe) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Moves to the next episode of the current group only. Example: with just the trailer in the
     * group, size is 1 and the index is 0, so 0 < 0 fails and the chap_last toast appears.
     */
    private void playNextChapter() {
        if (listChapterByIdPlayList != null && listChapterByIdPlayList.size() > 0) {
            restorePlayingGroup();
            int nextChapterIndex = indexCurrentVideo + 1;
            if (indexCurrentVideo < listChapterByIdPlayList.size() - 1) {
                playChapter(listChapterByIdPlayList.get(nextChapterIndex), nextChapterIndex);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoplay = false;
                Toast.makeText(PlayTrailerAnimeActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Example: at index 0 there is nothing earlier, so the chap_begin toast appears instead of
     * playback.
     */
    private void playPreviousChapter() {
        if (listChapterByIdPlayList != null && listChapterByIdPlayList.size() > 0) {
            restorePlayingGroup();
            int previousChapterIndex = indexCurrentVideo - 1;
            if (indexCurrentVideo > 0) {
                playChapter(listChapterByIdPlayList.get(previousChapterIndex), previousChapterIndex);
            } else
                Toast.makeText(PlayTrailerAnimeActivity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (playlistId != playingPlaylistId) {
            playlistId = playingPlaylistId;
            listChapterByIdPlayList.clear();
            listChapterByIdPlayList.addAll(playlistGroups.get(playlistId).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistId);
            chapterAdapter.setCurrentGroup(playlistId);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by ChapterAdapter. i is the position inside the current group and becomes
     * indexCurrentVideo.
     */
    @Override
    public void onItemSelected(Episode chapter, int position) {
        playChapter(chapter, position);

    }

//-----------------DOWNLOAD-----------------------------------------------

    private void registerDownloadReceivers() {
        // Runs once from setupPlayer. Any failure is swallowed and leaves downloadManager null.
        try {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(onDownloadStart, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        } catch (Exception ignore) {
        }
    }

    /**
     * Needs a non-empty current stream URL. On API 23 and above, when write access is missing, it
     * only asks for the permission with request code 1, and onRequestPermissionsResult then calls
     * performDownload once access is granted. Any exception shows the not_download_anime toast.
     */
    private void startDownload() {
        try {
            if (!(videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty())) {
                Toast.makeText(PlayTrailerAnimeActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.hasPermissions(this, permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, 1);///request Permission
                    return;
                } else {
                    performDownload();
                }
            } else {
                performDownload();
            }
        } catch (Exception ignore) {
            Toast.makeText(PlayTrailerAnimeActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * The mode_download preference picks the path. 0 hands the stream to the system download
     * manager with a notification on completion; any other value runs an in-app VideoDownloadTask
     * and records it in AppUtils.items. Example name: tenPhim "X/Y" and tapPhim "T" give "X/Y_T",
     * saved as "X-Y_T.mp4", because slashes are swapped for dashes so they cannot form subfolders.
     */
    private void performDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            String name = tenPhim + '_' + tapPhim;
            if (pre.getInt("mode_download", 0) == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + name)
                        .setDescription(phim.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + name.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {

                // Incremented before use, so no two tasks in this process share an id.
                downloadIdCounter++;
                VideoDownloadTask task = new VideoDownloadTask(this, downloadIdCounter, name, videoPlayer.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                //then add it to list items
                AppUtils.items.add(new DownloadTaskEntry(task, downloadIdCounter));
            }
            Toast.makeText(PlayTrailerAnimeActivity.this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(PlayTrailerAnimeActivity.this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
    }

    //----------------------------------------------------------------------  CALLBACK VIDEO PLAYER ---------------------------------------------
    private void autoPlayNextIfChecked() {
        // Runs on player event 6. It only advances when the checkbox is ticked, and it sets
        // autoplay before playChapter so that VideoSourceLoader forces the next stream to start.
        if (cbAutoPlay.isChecked() && listChapterByIdPlayList != null && listChapterByIdPlayList.size() > 0) {
            restorePlayingGroup();
            int nextChapterIndex = indexCurrentVideo + 1;
            if (indexCurrentVideo < listChapterByIdPlayList.size() - 1) {
                autoplay = true;
                playChapter(listChapterByIdPlayList.get(nextChapterIndex), nextChapterIndex);
            } else
                Toast.makeText(PlayTrailerAnimeActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }

    }

    //---------------------------------------PlaylistOnClick --------------------------------------------
    @Override
    public void onItemSelected(Episode episode) {

    }

    /**
     * Called from the group strip with a group index; the parameter hides the field of the same
     * name. The group is loaded only when the index exists and differs from the current one.
     * Passing no episode means the grid changes but no playback starts.
     */
    @Override
    public void onPositionSelected(int playlistId) {
        if (playlistGroups.size() > playlistId && this.playlistId != playlistId) {
            new PlaylistGroupLoader(playlistId, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Required by SliderControl; it does nothing here.
     */
    @Override
    public void refresh() {

    }

    /**
     * Required by SliderControl; it does nothing here.
     */
    @Override
    public void stop() {

    }


    //----------------------------------------------------------------------
    // Network
    //----------------------------------------------------------------------
    private boolean loadVideoSources(String urlDetail, LinkedHashMap<String, String> target) {
        try {
            String url;
            // Keeps the last path segment of the link. Example: ".../watch/abc" gives "abc", and
            // the request goes to the configured base URL plus "/api/videos/ta-abc/true". A link
            // without a slash gives lastIndexOf -1, so the whole string is used.
            String lastSegment = urlDetail.substring(urlDetail.lastIndexOf("/") + 1);

            HttpHelper httpHelper = HttpHelper.getInstance();

            url = RemoteConfigKt.getConfigAnime15() + "/api/videos/ta-" + lastSegment + "/true";
            String data = httpHelper.getResponse(url, null);
            // A null response leaves target untouched, so the caller falls back to its "Error"
            // entry.
            if (data != null) {
                JSONObject json = new JSONObject(data);

                // Expects an object with a "sources" array whose items each carry "src" and
                // "quality".
                if (json.has("sources")) {
                    JSONArray jSources = json.getJSONArray("sources");
                    for (int i = 0; i < jSources.length(); i++) {
                        JSONObject jObject = jSources.getJSONObject(i);

                        String src = jObject.getString("src");
                        // Only absolute http or https sources are kept. Drive-hosted links are
                        // first passed through AppUtils.resolveVideoSource so that the stored URL
                        // is the one the player will open.
                        if (src.startsWith("http")) {
                            if (src.contains("drive.google.com") || src.contains("docs.google.com")) {
                                src = AppUtils.resolveVideoSource(src);
                            }

                            // A repeated quality label overwrites the earlier URL but keeps its
                            // first place in the map order.
                            target.put(jObject.getString("quality"), src);
                        }
                    }
                }

            }

            return false;
        } catch (Exception ignore) {
        }

        return false;
    }

    //--------------- DOWNLOAD -------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request made by startDownload. An empty result array, which can come from
        // a cancelled request, counts as denied.
        switch (requestCode) {
            case 1: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        performDownload();
                    } else {
                        Toast.makeText(PlayTrailerAnimeActivity.this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Shows the banner only when the app was installed at least the remotely configured number of
     * days ago and AppUtils.shouldShowAds agrees. Any failure simply leaves the banner area empty.
     */
    private void showAdBanner() {
        try {
            long deltaInstall = AppUtils.getInstallDays(this);

            if (deltaInstall >= RemoteConfigKt.getLimitTimeInstall() && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, layoutBannerAds);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Both times are counted in whole minutes. Example: with 1,000 stored and 1,030 now,
     * elapsedMinutes is 30, so the exit ad is shown when the configured limit is 30 or less. When the
     * key is missing, the default is the current minute, which gives 0. Both branches finish the
     * activity.
     */
    private void finishWithAd() {
        long deltaInstall = AppUtils.getInstallDays(this);
        long startTime = pre.getLong("start_time_show_ad", System.currentTimeMillis() / 60000L);
        long elapsedMinutes = System.currentTimeMillis() / 60000L - startTime;

        if (AppUtils.shouldShowAds(this) && deltaInstall >= RemoteConfigKt.getLimitTimeInstall() && (elapsedMinutes) >= RemoteConfigKt.getLimitTimeShowAd()) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();

            finish();
        } else
            finish();

    }

    /**
     * Offers to resume the saved episode, with its name in red and its formatted time in green.
     * Both buttons delete the saved history first, so the offer appears only once. Cancel loads
     * the item's own link from the start. OK loads the saved group with the episode, so
     * PlaylistGroupLoader goes back to its position and time.
     */
    private void showRecentEpisodeDialog(Episode episode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        TextView tvOk = dialog.findViewById(R.id.tvOK);

        String strContent = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + episode.getName() + "</font> " +
                getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" +
                AppUtils.formatDuration((int) episode.getTimeCurrent()) + "</font>. " +
                getResources().getString(R.string.watching_recent_episode_3);
        // The flag-taking overload of Html.fromHtml only exists from API 24, so older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(strContent, Html.FROM_HTML_MODE_LEGACY));
        } else
            tvTitle.setText(Html.fromHtml(strContent));

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                historyStore.removeEpisodeHistory(phim.getLink());

                new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkPhim);

                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                historyStore.removeEpisodeHistory(phim.getLink());

                new PlaylistGroupLoader(episode.getPlaylist(), episode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // The toast reflects the state before toggling: any lock state other than
                // SCREEN_ORIENTATION_SENSOR shows the enable message. The current state is then
                // passed to ScreenLockHelper.toggleLock.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();

                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }

        } catch (Exception ignore) {
        }

    }

    /**
     * Runs on player event 104 and copies the player's selected quality index, so the quality
     * dialog preselects what is actually playing.
     */
    private void syncQualityIndex() {
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            indexQuality = videoPlayer.dataSource.index;
        }
    }

    /**
     * Fetches the quality map for a link and starts the player with it. While it runs, the player
     * is hidden and download and seeking are disabled. doInBackground returns false only when
     * there is no network; parse errors still return true.
     */
    class VideoSourceLoader extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into listQuality on the UI thread.
        private final LinkedHashMap<String, String> loadedQuality = new LinkedHashMap<>();
        private int loadedIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourceLoader = this;

            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayTrailerAnimeActivity.this)) {
                    return false;
                }

                loadVideoSources(strings[0], loadedQuality);

                // Prefer the 720p source when there is one
                loadedIndex = 0;
                // Example: with keys 360p, 720p and 1080p, i reaches 1 at "720p", so indexQuality
                // is 1. Without a 720 label the choice stays at 0.
                if (loadedQuality.size() > 0) {
                    int i = 0;
                    for (String key : loadedQuality.keySet()) {
                        if (key.contains("720")) {
                            loadedIndex = i;
                            break;
                        }
                        i++;
                    }
                } else {
                    // When nothing was found, a single "Error" entry with the configured fallback
                    // URL keeps the map non-empty for the player. This branch is skipped when the
                    // network check returned early.
                    loadedQuality.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeSourceLoader != this) {
                return;
            }
            listQuality.clear();
            listQuality.putAll(loadedQuality);
            indexQuality = loadedIndex;

            // Only the no-network case shows a toast. The controls are enabled again and the
            // player is still set up with whatever the map holds.
            if (!result) {
                Toast.makeText(PlayTrailerAnimeActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(true);
            downloadButton.setEnabled(true);
            forwardButton.setEnabled(true);
            rewindButton.setEnabled(true);

            // Prefers the action bar title, which is set to the episode name, over the media title
            // in tvTitle.
            String displayName = tvTitle.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null)
                displayName = getSupportActionBar().getTitle().toString();

            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();

            // seekTime is used only once. It is set by PlaylistGroupLoader when resuming and is
            // reset so that later chapters start from the beginning.
            if (seekTime != -1) {
                videoPlayer.seekToInAdvance = seekTime;
                seekTime = -1;
            }
            // indexQuality must be a valid position in listQuality's key order. It was chosen in
            // doInBackground above against the map copied in here.
            videoPlayer.setUp(listQuality, displayName, 0, indexQuality);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();

            // The cover is loaded only when phim has a non-empty cover URL.
            if (phim.getCover() != null && !phim.getCover().isEmpty()) {
                Picasso.get().load(phim.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }

            //Auto play when the next chapter button triggered
            if (autoplay || autoPlayPrevious) {

                // Both flags are cleared before the restart, so one request causes at most one
                // forced restart.
                autoPlayPrevious = false;
                autoplay = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }

            loadingPlayerLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Runs once from setupPlayer. It builds the episode list and groups, marks the first episode
     * as watched, creates both adapters, and then chooses between the resume dialog and a direct
     * source load.
     */
    class PlaylistLoadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingVideo.setVisibility(View.VISIBLE);
            loadingPlaylist.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // All shared lists are emptied on the worker thread. The adapters are only created in
            // onPostExecute, so no adapter sees them half-filled.
            episodesList.clear();
            listChapterByIdPlayList.clear();
            playlistGroups.clear();
            watchedMap.clear();

            try {
                //1. Lấy dữ liệu từ Local
                if (phim != null && phim.getLink() != null) {
                    // Watched keys are loaded before the network check, so they are known even
                    // when offline.
                    HashMap<String, String> map = historyStore.getChapters(phim.getLink());
                    watchedMap.putAll(map);
                }

                if (!AppUtils.isNetworkAvailable(PlayTrailerAnimeActivity.this)) {
                    return false;
                }

                // The only episode is a synthetic "Trailer" entry pointing at the item's own link,
                // so episodesList always has exactly one element here.
                Episode trailer = new Episode();
                trailer.setLink(phim.getLink());
                trailer.setName("Trailer");

                episodesList.add(trailer);

                //2. Chuyen qua ChapterGroup
                if (episodesList != null && episodesList.size() > 0) {
                    // Example for 250 episodes: groupCount 2 and remainder 50 give groups of 0–99
                    // and 100–199 plus a remainder of 200–249. For the single trailer, groupCount is
                    // 0, so the else branch makes one group.
                    int groupCount = episodesList.size() / 100;
                    int remainder = episodesList.size() % 100;
                    // >= 100 tap
                    if (groupCount > 0) {
                        //Nhóm 100
                        int pos = 0;
                        for (int i = 1; i <= groupCount; i++) {
                            ChapterGroup playlistGroup = new ChapterGroup();
                            List<Episode> list = new ArrayList<>();
                            // pos is carried across iterations, so each group of 100 starts where
                            // the previous one ended.
                            for (; pos < i * 100; pos++) {
                                list.add(episodesList.get(pos));
                            }
                            if (list.size() > 0) {
                                playlistGroup.setChapterArrayList((ArrayList<Episode>) list);
                                playlistGroup.setName(getResources().getString(R.string.episode) + " " + list.get(0).getName() + " - " + list.get(list.size() - 1).getName());
                                playlistGroups.add(playlistGroup);
                            }
                        }

                        //Phần lẻ còn lại
                        if (remainder > 0) {
                            ChapterGroup playlist = new ChapterGroup();
                            List<Episode> lists = new ArrayList<>();
                            for (; pos < episodesList.size(); pos++) {
                                lists.add(episodesList.get(pos));
                            }
                            if (lists.size() > 0) {
                                playlist.setChapterArrayList((ArrayList<Episode>) lists);
                                playlist.setName(getResources().getString(R.string.episode) + " " + lists.get(0).getName() + " - " + lists.get(lists.size() - 1).getName());
                                playlistGroups.add(playlist);
                            }
                        }
                    } else {
                        ChapterGroup playlistGroup = new ChapterGroup();
                        playlistGroup.setChapterArrayList(episodesList);
                        // The group is named after its first and last episode names, which for the
                        // lone trailer are both "Trailer".
                        playlistGroup.setName(getResources().getString(R.string.episode) + " " + episodesList.get(0).getName() + " - " + episodesList.get(episodesList.size() - 1).getName());
                        playlistGroups.add(playlistGroup);
                    }

                    if (playlistGroups.size() > 0) {
                        // The first group becomes the grid's list.
                        listChapterByIdPlayList.addAll(playlistGroups.get(0).getChapterArrayList());

                        // On the first run, playlistId and indexCurrentVideo are both 0, so key
                        // "0-0" is marked as watched in the database and in the in-memory map at
                        // once.
                        if (!historyStore.isChapterSaved(phim.getLink(), playlistId + "-" + indexCurrentVideo)) {
                            historyStore.addChapter(phim.getLink(), playlistId + "-" + indexCurrentVideo);
                            watchedMap.put(playlistId + "-" + indexCurrentVideo, playlistId + "-" + indexCurrentVideo);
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
                Toast.makeText(PlayTrailerAnimeActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Title and tapPhim come from the first episode, so a download started before any
            // chapter change is still named properly.
            if (listChapterByIdPlayList.size() > 0) {
                String displayName = getResources().getString(R.string.episode) + " " + listChapterByIdPlayList.get(0).getName();
                tapPhim = getResources().getString(R.string.episode) + "-" + listChapterByIdPlayList.get(0).getName();
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(displayName);
            }

            //-------------------------------Tao playlist adapter ----------------------------------------
            playlistAdapter = new PlaylistAdapter(PlayTrailerAnimeActivity.this, playlistGroups, PlayTrailerAnimeActivity.this);
            rvPlaylist.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();
            //-----------------------------------------------------------------------

            //----------------------------------- Canh bi chapterAdapter
            chapterAdapter = new ChapterAdapter(PlayTrailerAnimeActivity.this, listChapterByIdPlayList, PlayTrailerAnimeActivity.this, watchedMap);
            rvEpisode.setAdapter(chapterAdapter);

            chapterAdapter.notifyDataSetChanged();
            //-----------------------------------------------------------------------

            loadingPlaylist.setVisibility(View.GONE);
            loadingVideo.setVisibility(View.GONE);

            // If history exists for this link, the resume dialog decides what loads next;
            // otherwise the item's own link is loaded straight away.
            if (linkPhim != null && !linkPhim.isEmpty()) {
                // Offer to resume the last watched episode, if any
                Episode recentEpisode = historyStore.getEpisodeHistory(phim.getLink());

                if (recentEpisode != null && recentEpisode.getLink() != null)
                    showRecentEpisodeDialog(recentEpisode);
                else
                    new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkPhim);


            } else

                Toast.makeText(PlayTrailerAnimeActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();


        }
    }

    /**
     * Switches the grid to another group. When it is given an episode, it then resumes that
     * episode at its saved time.
     */
    class PlaylistGroupLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Hides the activity's field of the same name; doInBackground copies it across.
         */
        private int playlistId;
        private Episode episode;

        public PlaylistGroupLoader(int playlistId, Episode episode) {
            this.playlistId = playlistId;
            this.episode = episode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingVideo.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Without the saved group (the resume path, e.g. offline), the item's link is loaded
            // from the start instead.
            if (playlistId >= playlistGroups.size()) {
                loadingVideo.setVisibility(View.GONE);
                if (episode != null)
                    new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkPhim);
                return;
            }
            //Luu tap phim vao ChapGroup
            listChapterByIdPlayList.clear();
            PlayTrailerAnimeActivity.this.playlistId = playlistId;
            playlistAdapter.setSelectedIndex(playlistId);
            ArrayList<Episode> episodes = playlistGroups.get(playlistId).getChapterArrayList();
            listChapterByIdPlayList.addAll(episodes);
            chapterAdapter.setCurrentGroup(PlayTrailerAnimeActivity.this.playlistId);
            loadingVideo.setVisibility(View.GONE);

            if (playlistAdapter != null)
                playlistAdapter.notifyDataSetChanged();

            if (chapterAdapter != null)
                chapterAdapter.notifyDataSetChanged();

            // Only the resume path gets here. seekTime is set before playChapter so that
            // VideoSourceLoader starts at the saved time. A saved position beyond the group's size
            // falls back to loading the item's link from the start.
            if (episode != null) {
                if (listChapterByIdPlayList.size() > episode.getPosition()) {
                    seekTime = episode.getTimeCurrent();
                    playChapter(listChapterByIdPlayList.get(episode.getPosition()), episode.getPosition());
                } else
                    new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkPhim);
            }

        }
    }



    /**
     * Marks one chapter as watched, once, in both the database and watchedMap, and tells the
     * chapter adapter which index and group are current. It uses playlistId as it stands when the
     * task runs.
     */
    class EpisodeMarkTask extends AsyncTask<Void, Void, Void> {

        private int chapterIndex;
        private Episode chapter;
        // The new watched key, put into watchedMap on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeMarkTask(Episode chapter, int chapterIndex) {
            this.chapter = chapter;
            this.chapterIndex = chapterIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            //save movie watched state
            if (phim != null && phim.getLink() != null) {
                // The check stops a chapter that is watched again from being added a second time.
                if (!historyStore.isChapterSaved(phim.getLink(), playlistId + "-" + chapterIndex)) {
                    historyStore.addChapter(phim.getLink(), playlistId + "-" + chapterIndex);
                    watchedKey = playlistId + "-" + chapterIndex;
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
            chapterAdapter.setCurrentIndex(chapterIndex);
            chapterAdapter.setActiveGroup(playlistId);

            // The title uses the chapter captured at construction, so it always matches the
            // chapter this task was started for.
            String displayName = getResources().getString(R.string.episode) + " " + chapter.getName();

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(displayName);
            if (chapterAdapter != null)
                chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps player event codes to activity actions. 6 auto-advances, 7 and 8 set the image display
     * type to ADAPTER and FILL_PARENT, 13 and 14 step to the next and previous episode, 15 and 16
     * seek, 17 toggles the lock, and 104 syncs the quality index. Any other code is ignored.
     */
    class PlayerActionCallback implements PlayerEventListener2 {

        @Override
        public void onPlayerEvent(int type, Object sender, int screen, Object... data) {
            // Action codes sent by the player; codes not listed are ignored
            switch (type) {
                case 6:
                    autoPlayNextIfChecked();
                    break;
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 13:
                    // autoplay is set before the call. If the current episode is the last one, no
                    // load starts and playNextChapter clears the flag again.
                    autoplay = true;
                    playNextChapter();
                    break;
                case 14:
                    autoPlayPrevious = false;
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
                case 104:
                    syncQualityIndex();
                    break;
            }
        }
    }
}
