/*
 * Plays one episode passed in the launching Intent: it fetches the episode's stream URLs from a
 * remote JSON endpoint and lists the other episodes of the same season. onCreate binds the views,
 * reads preferences and starts a LoadStreamsTask and a LoadRelatedTask in parallel.
 * LoadStreamsTask fills qualityUrls and hands the whole map to the player, and the quality dialog,
 * download and seek controls then work on the player's current URL or on PlaybackController. Both
 * episode adapters get this activity as their VideoActionListener, so picking an episode leads to
 * playEpisode, which resets quality state and starts a new LoadStreamsTask. Only the newest task's
 * result is applied. Leaving the screen may show an interstitial ad once the remote-config
 * thresholds are met.
 */
package com.dravato.datota.animetv.watchings;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.DownloadTaskEntry;
import unnamed.HttpHelper;
import unnamed.PlayerEventListener2;
import unnamed.MediaItem;
import unnamed.PlaybackController;
import unnamed.RelatedVideoAdapter;
import unnamed.RemoteConfigKt;
import unnamed.ScreenLockHelper;
import unnamed.Season;
import unnamed.VideoActionListener;
import unnamed.VideoAdapter;
import unnamed.VideoDownloadTask;

/**
 * Acts as its own click listener for the control buttons and as the VideoActionListener of both
 * episode lists.
 */
public class PlayAnimeZActivity extends AppCompatActivity
        implements View.OnClickListener, VideoActionListener {

    /**
     * Static, so it is shared by every instance of this screen for the life of the process. It is
     * incremented before each VideoDownloadTask is created, so the first such task gets id 901.
     */
    public static int downloadCounter = 900;
    private MediaItem currentVideo;
    private Season season;

    private MyJZVideoPlayerStandard videoPlayer;
    private RecyclerView relatedRecycler;
    private VideoAdapter relatedAdapter;
    private TextView viewCountView;
    private LinearLayout loadingPlayerLayout;
    private LinearLayout infoVideoLayout;
    private LinearLayout relatedVideosLayout;
    private LinearLayout relatedLayout;
    private LinearLayout qualityButton;
    private LinearLayout downloadButton;
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    private LinearLayout adsBannerLayout;
    private TextView titleView;
    private TextView moreButton;
    private TextView relatedHeaderView;
    private ProgressBar loadingProgress;
    private ScrollView infoScrollView;
    private ImageView closeButton;
    private RelativeLayout videoInfoLayout;

    private DownloadManager downloadManager;
    /**
     * Quality label mapped to stream URL, kept in insertion order. A position in this order is the
     * index that selectedQuality, the quality dialog and videoPlayer.changeUrl all use.
     */
    private LinkedHashMap<String, String> qualityUrls;
    // The LoadStreamsTask started last; results of earlier ones are dropped.
    private LoadStreamsTask activeStreamsTask;
    /**
     * Both lists are rebuilt on a background thread by LoadRelatedTask and read on the UI thread
     * in its onPostExecute.
     */
    private ArrayList<MediaItem> allVideos;
    private ArrayList<MediaItem> relatedVideos;
    private RecyclerView allVideosRecycler;
    private RecyclerView.LayoutManager allVideosLayoutManager;
    private RelatedVideoAdapter allVideosAdapter;
    /**
     * Index into the iteration order of qualityUrls. It is reset to 0 on each episode change until
     * the stream task supplies its preferred index.
     */
    private int selectedQuality = 0;
    /**
     * Read from preferences in loadVideoData. The value 1 selects the night colours and the night
     * dialog style.
     */
    private int displayMode;
    private Tracker tracker;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private TextView relatedTitleView;
    /**
     * Prefix that the episode link is appended to. It is read once in loadVideoData and reused by
     * every later stream load.
     */
    private String baseUrl;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;
    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * The id is removed as soon as it is matched, so each queued download is announced once. The
     * toast names whichever video is current when the broadcast arrives.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + currentVideo.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered for ACTION_NOTIFICATION_CLICKED, so it runs when a DownloadManager notification
     * is tapped, for any download, and shows the downloading toast with the current video's name.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + currentVideo.getName(), Toast.LENGTH_LONG).show();
        }
    };

    private String videoTitle = "";
    private String episodeName = "";

    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * -1 means no pending position. Any other value is handed to the player as seekToInAdvance by
     * the next stream result, then cleared.
     */
    private long savedPosition = -1;

    /**
     * The order matters. bindViews reads the Intent extras that loadVideoData needs, and
     * loadVideoData reads displayMode before applyNightTheme uses it. The click listeners are set
     * only after every view field is bound.
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        // Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Binding Views
        bindViews();

        loadVideoData();

        setClickListeners();

        applyNightTheme(displayMode);

        showBannerAd();

        // Preloads the interstitial so that exitWithAd has an ad ready when the screen is left.
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /**
     * Only recolours views for mode 1. Every other mode keeps the colours from the layout, so
     * switching back requires recreating the screen.
     */
    private void applyNightTheme(int displayMode) {
        // 1 is the night display mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoScrollView.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorGray));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            infoVideoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            relatedVideosLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedHeaderView.setTextColor(getResources().getColor(R.color.colorWhite));
            relatedTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            moreButton.setBackgroundResource(R.drawable.bg_item_night);
            moreButton.setBackgroundResource(R.drawable.bg_item_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, not only on first creation.
        tracker.setScreenName("PlayAnimeZActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The accelerometer listener drives automatic fullscreen rotation and is removed again in
        // onPause. Any exception is swallowed so that resume never fails because of the sensor or
        // the player state.
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Besides finding views, this reads the "video" and "season" extras. Either may be null:
     * loadVideoData then skips all loading, and LoadRelatedTask yields empty lists.
     */
    public void bindViews() {
        currentVideo = (MediaItem) getIntent().getSerializableExtra("video");
        season = (Season) getIntent().getSerializableExtra("season");

        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        relatedVideosLayout = (LinearLayout) findViewById(R.id.lnVideoRelated);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        infoVideoLayout = (LinearLayout) findViewById(R.id.lnInfoVideo);
        moreButton = findViewById(R.id.tvMore);
        relatedRecycler = findViewById(R.id.rvVideoRelated);
        allVideosRecycler = findViewById(R.id.rvVideoRelatedAll);
        infoScrollView = findViewById(R.id.svInfo);
        relatedLayout = findViewById(R.id.lnRelated);
        closeButton = findViewById(R.id.ivClose);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);

        qualityButton = findViewById(R.id.lnQuality);
        downloadButton = findViewById(R.id.lnDownload);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);

        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        relatedHeaderView = findViewById(R.id.tvVideoRelated);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        relatedTitleView = findViewById(R.id.titleRelated);

        // Season episodes are shown in two lists: a horizontal row here and a full vertical list
        // below.
        LinearLayoutManager relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedRecycler.setLayoutManager(relatedLayoutManager);

        allVideosLayoutManager = new LinearLayoutManager(this);
        allVideosRecycler.setLayoutManager(allVideosLayoutManager);
        // Nested scrolling is turned off so that the full list scrolls together with its enclosing
        // layout rather than on its own.
        allVideosRecycler.setItemViewCacheSize(0);
        allVideosRecycler.hasFixedSize();
        allVideosRecycler.setNestedScrollingEnabled(false);

        loadingPlayerLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        // The listener is static on JZVideoPlayer, so it affects every player instance. onDestroy
        // clears it so that events stop reaching this activity once it is gone.
        JZVideoPlayer.setJzUserAction(new PlayerEventListener());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        // The listener is only created here. Registration with the accelerometer happens in
        // onResume.
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    /**
     * Reverses onResume. Errors are ignored so that pausing cannot fail while the player is in an
     * unexpected state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters the receivers registered in loadVideoData during onCreate, then releases every
     * player before the superclass tears down the activity.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }

        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }

        // The current URL is passed to the player before MyJZVideoPlayerStandard.releaseAllVideos()
        // runs and before the activity is torn down.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Also registers the download receivers, so each onCreate registers them exactly once,
     * matching the single unregister in onDestroy.
     */
    public void loadVideoData() {
        // Get Preferences & Editor
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Defaults to 0, the day colours, when the key has never been stored.
        displayMode = prefs.getInt("display_mode", 0);

        // Register Download Receivers
        registerDownloadReceivers();

        // Created before the null check, so without a video the quality dialog finds an empty map
        // and shows the no-quality toast.
        qualityUrls = new LinkedHashMap<>();
        if (currentVideo != null) {
            titleView.setText(currentVideo.getTitle());
            viewCountView.setText("");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(currentVideo.getTitle());
            }
            videoTitle = currentVideo.getTitle();

            baseUrl = RemoteConfigKt.getConfigVideo();
            // Load video player
            new LoadStreamsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());
            // Load related videos
            new LoadRelatedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setClickListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
    }

    /**
     * Stops current playback and clears the saved progress of the old URL before switching. It
     * resets the quality state so the old episode's labels cannot be selected while the new ones
     * load. The episode lists are kept and not reloaded.
     */
    private void playEpisode(MediaItem video) {
        // episodeName stays empty for the episode opened from the Intent until this method runs,
        // which only affects the download file name.
        episodeName = getResources().getString(R.string.episode) + "-" + video.getTitle();
        JZVideoPlayer.releaseAllVideos();

        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }

        selectedQuality = 0;
        qualityUrls.clear();

        currentVideo = video;
        titleView.setText(currentVideo.getTitle());
        viewCountView.setText(video.getView());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(currentVideo.getTitle());
        }

        new LoadStreamsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());
    }

    /**
     * Every item except the download item, including the home/up arrow, leaves the screen through
     * exitWithAd.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.downloadAnime) {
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
        return true;
    }

    @Override
    public void onBackPressed() {
        // backPress returns true when the player consumed the press, for example by leaving
        // fullscreen, so the screen stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        exitWithAd();
        super.onBackPressed();
    }

    /**
     * The more and close buttons swap between the info panel and the full episode list, so only
     * one of the two is visible at a time.
     */
    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            infoScrollView.setVisibility(View.GONE);
            relatedLayout.setVisibility(View.VISIBLE);
        } else if (v == closeButton) {
            infoScrollView.setVisibility(View.VISIBLE);
            relatedLayout.setVisibility(View.GONE);
        } else if (v == qualityButton) {
            showQualityDialog();
        } else if (v == downloadButton) {
            downloadVideo();
        } else if (v == forwardLayout) {
            seekForward();
        } else if (v == rewindLayout) {
            seekBackward();
        }
    }

    /**
     * Puts the info panel back in front of the full list before switching, so the newly chosen
     * episode's title is visible.
     */
    @Override
    public void onVideoPlay(MediaItem video) {
        if (relatedLayout.getVisibility() == View.VISIBLE) {
            relatedLayout.setVisibility(View.GONE);
        }
        if (infoScrollView.getVisibility() == View.GONE) {
            infoScrollView.setVisibility(View.VISIBLE);
        }
        playEpisode(video);
    }

    /**
     * Favouriting does not change playback here; it only opens the detail screen for that video.
     */
    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(this, video);
    }

    /**
     * Jumps 10 seconds ahead, capped at the duration, and mirrors the new position in both
     * progress bars. For example, at position 95000 ms with a duration of 100000 ms the target
     * 105000 is clamped to 100000, giving progress 100. A duration of 0 is divided as 1 to avoid
     * an ArithmeticException.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long currentPos = PlaybackController.getCurrentPosition();
                long duration = PlaybackController.getDuration();
                long newPos = currentPos + 10 * 1000L;
                if (newPos >= duration) newPos = duration;
                PlaybackController.seekTo(newPos);
                int progress = (int) (newPos * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Jumps 10 seconds back, stopping at 0. For example, at position 4000 ms the target is -6000,
     * which is clamped to 0, and both bars are set to 0.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long currentPos = PlaybackController.getCurrentPosition();
                long duration = PlaybackController.getDuration();
                long newPos = currentPos - 10 * 1000L;
                if (newPos < 0) newPos = 0;
                PlaybackController.seekTo(newPos);
                int progress = (int) (newPos * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * The DownloadManager fetched here is the same one used by startDownload to enqueue requests.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * A download needs a non-empty current player URL. From Android M on, write access is
     * requested first, and request code 1 is handled in onRequestPermissionsResult, which then
     * calls startDownload. Any exception shows the same toast as a missing URL.
     */
    private void downloadVideo() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, permissions)) {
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
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks that external storage is mounted, then chooses a path from the stored "mode_download"
     * value. 0, the default, uses the system DownloadManager and records the returned id for the
     * completion toast. Any other value starts a VideoDownloadTask and registers it in
     * AppUtils.items with a new counter id.
     */
    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // The name joins the series title and the episode label with "_". Before any episode
            // switch, episodeName is empty and the name ends in "_".
            String fileName = videoTitle + "_" + episodeName;
            int mode_download = prefs.getInt("mode_download", 0);
            if (mode_download == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Wi-Fi or mobile data, but not roaming. The file name has "/" replaced with "-"
                // so that a title cannot create extra folders under the download directory.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(currentVideo.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                // The system notification stays visible during the download and also remains after
                // it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                downloadIds.add(downloadManager.enqueue(request));
            } else {
                downloadCounter += 1;
                VideoDownloadTask task = new VideoDownloadTask(this, downloadCounter, fileName, videoPlayer.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(task, downloadCounter));

            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Labels are copied in the map's iteration order, so a dialog row position equals the index
     * passed to changeUrl. For example, keys "S1 - 360p" and "S1 - 720p" give rows 0 and 1. The
     * two branches differ only in the dialog style.
     */
    private void showQualityDialog() {
        CharSequence[] qualityList = new CharSequence[qualityUrls.size()];
        int index = 0;
        for (String key : qualityUrls.keySet()) {
            qualityList[index] = key;
            index += 1;
        }

        if (index > 0) {
            if (displayMode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityList, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing the row that is already selected only dismisses the
                                // dialog and leaves playback untouched.
                                if (selectedQuality != which) {
                                    selectedQuality = which;
                                    videoPlayer.changeUrl(selectedQuality);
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
                        .setSingleChoiceItems(qualityList, selectedQuality, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (selectedQuality != which) {
                                    selectedQuality = which;
                                    videoPlayer.changeUrl(selectedQuality);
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
     * Only request code 1, from downloadVideo, is handled. A single permission was requested, so
     * the first grant result decides.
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
     * The banner is shown only after the installation is at least the remote-config number of days
     * old and AppUtils allows ads. Failures are ignored, so the screen still opens without a
     * banner.
     */
    private void showBannerAd() {
        try {
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall() && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads the stream list for one episode link. Results are gathered in the task's own fields
     * and copied into the activity only if this is still the newest task when it finishes.
     */
    class LoadStreamsTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread.
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private int loadedQuality = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before the background work, so a task started later
            // always replaces this one before either of them can post a result.
            activeStreamsTask = this;
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            // Downloads stay disabled while the old URL may still belong to the previous episode.
            downloadButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... refs) {
            try {
                // Without a network this returns false. The "Error" entry is still added below,
                // and onPostExecute shows the no-connection toast.
                if (!AppUtils.isNetworkAvailable(PlayAnimeZActivity.this)) {
                    return false;
                }
                String secondUrl = RemoteConfigKt.getConfigGetLinkAnimeDefault();
                String url = baseUrl + refs[0];

                // The configured base URL is tried first. Only a null response switches to the
                // remote-config default prefix with the same link.
                String content = HttpHelper.getInstance().getResponse(url, null);
                if (content == null) {
                    content = HttpHelper.getInstance().getResponse(secondUrl + refs[0], null);
                }
                if (content != null) {

                    JSONObject videoData = new JSONObject(content);
                    if (videoData.has("data")) {
                        JSONArray servers = videoData.getJSONArray("data");
                        for (int i = 0; i < servers.length(); i++) {
                            JSONObject server = servers.getJSONObject(i);
                            if (server.has("sources")) {
                                JSONArray sources = server.getJSONArray("sources");
                                for (int j = 0; j < sources.length(); j++) {
                                    JSONObject source = sources.getJSONObject(j);
                                    // A source is kept only when its "file" is non-empty and its
                                    // label is not "unknown" in any letter case; getString throws
                                    // if "file" or "label" is missing, which ends the whole parse
                                    // through the outer catch with the sources added so far.
                                    if (source.getString("file") != null && !source.getString("file").isEmpty() && !source.getString("label").toLowerCase().equals("unknown")) {
                                        String newFile = source.getString("file");
                                        // Protocol-relative links such as "//host/v.mp4" are given
                                        // an "http:" scheme so the player can open them.
                                        if (newFile.startsWith("//")) {
                                            newFile = "http:" + newFile;
                                        }

                                        // Links on these two hosts are first passed through
                                        // AppUtils.resolveVideoSource, and its result is stored in
                                        // place of the original.
                                        if (newFile.contains("drive.google.com") || newFile.contains("docs.google.com")) {
                                            newFile = AppUtils.resolveVideoSource(newFile);
                                        }

                                        // The key is "S", the 1-based server number, " - " and the
                                        // label. For example, server index 1 with label "720p"
                                        // gives "S2 - 720p". A repeated key overwrites the URL but
                                        // keeps its original position.
                                        loadedUrls.put("S" + (i + 1) + " - " + source.getString("label"), newFile);
                                    }
                                }
                            }
                        }
                    }

                    // The preferred starting index is the first key containing "720". For example,
                    // keys "S1 - 360p", "S1 - 720p" and "S2 - 720p" give 1. With no match it stays
                    // 0.
                    loadedQuality = 0;
                    if (loadedUrls.size() > 0) {
                        int position = 0;
                        for (String key :
                                loadedUrls.keySet()) {
                            if (key.contains("720")) {
                                loadedQuality = position;
                                break;
                            }
                            position += 1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No usable source, both requests failed, or the parse threw before any source was
            // added: a single "Error" entry is used.
            if (loadedUrls.isEmpty()) {
                loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
            }
            // Reaching this line returns true even after a parse error; only the missing-network
            // case returns false.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // A result from a task that has since been replaced is dropped, so a quick episode
            // switch cannot show the previous episode's streams.
            if (activeStreamsTask != this) {
                return;
            }
            qualityUrls.clear();
            qualityUrls.putAll(loadedUrls);
            selectedQuality = loadedQuality;
            if (!isSuccess) {
                Toast.makeText(PlayAnimeZActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            downloadButton.setEnabled(true);

            // The action bar title is preferred when it exists. The text view is the fallback.
            String title = titleView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }
            videoPlayer.setVisibility(View.VISIBLE);
            // The player is reset before setUp. A pending savedPosition is consumed here once and
            // then cleared.
            videoPlayer.reset();
            if (savedPosition != -1) {
                videoPlayer.seekToInAdvance = savedPosition;
                savedPosition = -1;
            }
            // The player reads the whole quality map and starts on selectedQuality;
            // showQualityDialog later switches by the same index through changeUrl().
            videoPlayer.setUp(qualityUrls, title, 0, selectedQuality);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // The cover is loaded into the player's thumbnail only when the episode has a
            // non-empty cover URL.
            if (currentVideo.getCover() != null && !currentVideo.getCover().isEmpty()) {
                Picasso.get().load(currentVideo.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            }
            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the season's episode list into two separate lists, one per adapter, on a background
     * thread. doInBackground returns true on every path.
     */
    class LoadRelatedTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            allVideos = new ArrayList<>();
            relatedVideos = new ArrayList<>();
            try {
                if (season != null && season.getArrayList() != null) {
                    relatedVideos.addAll(season.getArrayList());
                    allVideos.addAll(season.getArrayList());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if (!isSuccess) {
                Toast.makeText(PlayAnimeZActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // An adapter is set only for a non-empty list; otherwise that recycler keeps whatever
            // adapter it had.
            if (allVideos != null && allVideos.size() > 0) {
                allVideosAdapter = new RelatedVideoAdapter(PlayAnimeZActivity.this, allVideos, PlayAnimeZActivity.this);
                allVideosRecycler.setAdapter(allVideosAdapter);
            }

            if (relatedVideos != null && relatedVideos.size() > 0) {
                relatedAdapter = new VideoAdapter(PlayAnimeZActivity.this, relatedVideos, 1, PlayAnimeZActivity.this);
                relatedRecycler.setAdapter(relatedAdapter);
            }

            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the player's numeric event codes to actions on this screen. The listed no-op codes, and
     * any code not listed, do nothing.
     */
    class PlayerEventListener implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int event, Object url, int screen, Object... args) {
            switch (event) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                case 104:
                    // Keeps selectedQuality in step with the source the player is actually
                    // playing.
                    syncQualityIndex();
                    break;
                // Events 7 and 8 switch the image display type between ADAPTER and FILL_PARENT;
                // FILL_PARENT is also set on setup in bindViews and onPostExecute.
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 16:
                    seekForward();
                    break;
                case 15:
                    seekBackward();
                    break;
                case 17:
                    toggleLockScreen();
                    break;
            }
        }
    }

    /**
     * The toast is chosen first, then ScreenLockHelper switches the lock using the current
     * fullscreen orientation. Errors are ignored so that a failed toggle does not interrupt
     * playback.
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // The toast is picked from the current screen state before the toggle runs, so
                // SCREEN_ORIENTATION_SENSOR means the lock is about to be switched off.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }

                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Copies the player's current data-source index into selectedQuality, so the quality dialog
     * preselects the source that is playing. Nothing changes when the player has no data source.
     */
    private void syncQualityIndex() {
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            selectedQuality = videoPlayer.dataSource.index;
        }
    }

    /**
     * Shows the preloaded interstitial only when ads are allowed, the installation is old enough,
     * and enough minutes have passed since the stored start time. Both branches call finish.
     */
    private void exitWithAd() {
        long installDays = AppUtils.getInstallDays(this);
        long limitInstall = RemoteConfigKt.getLimitTimeInstall();
        long limitAdTime = RemoteConfigKt.getLimitTimeShowAd();
        // Times are in minutes since the epoch. If the key is missing, the default is the current
        // minute, so adDuration is 0 and any limit above 0 prevents the ad. For example, stored
        // 1000 and now 1012 gives 12, so the ad shows when the limit is 12 or less.
        long startTimeShowAd = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / 60000);
        long adDuration = System.currentTimeMillis() / 60000 - startTimeShowAd;
        if (AppUtils.shouldShowAds(this) && installDays >= limitInstall && adDuration >= limitAdTime) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }
}
