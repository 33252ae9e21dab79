/*
 * Plays one series of episodes. The launching intent supplies a MediaItem and a page URL.
 * ChapterLoadTask scrapes that page into episodes, splits them into playlists of at most 100,
 * builds both adapters, and then either offers to resume the episode saved in AnimeDatabase or
 * plays the first one. playEpisode runs EpisodeLoadTask to mark the episode watched and
 * PlayEpisodeTask to fetch its source links through loadSources for the player. All tasks share
 * the activity's lists, indices and qualityLinks, so an index set by one step is read by the next.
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
 * Lớp activity phát phim trực tuyến
 */
public class PlayAnimeFilmActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {

    // Khai báo các biến giao diện liên quan đến thông tin video
    private ScrollView infoScroll;
    private TextView titleView;
    private TextView viewCountView;
    private TextView moreButton;
    private RecyclerView chapterRecycler;

    /**
     * Opened in setupData under the "AnimeVietSub" name. It supplies display_mode, mode_download
     * and start_time_show_ad, and must be set before applyTheme, performDownload or finishWithAd
     * read it.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    // Khai báo các bottom button
    private LinearLayout nextChapterButton;
    private LinearLayout rewindButton;
    private LinearLayout forwardButton;
    private LinearLayout downloadButton;
    private LinearLayout qualityButton;
    private LinearLayout bugReportButton;
    private ProgressBar loadingProgress;
    private LinearLayout adsBannerLayout;

    // Khai báo các view liên quan đến nội dung của phim
    private ImageView closeButton;
    private TextView movieTitleView;
    private TextView movieContentView;
    private LinearLayout infoLayout;

    // Khai báo các view liên quan đến danh sách phim
    private ProgressBar playlistProgress;
    private RecyclerView playlistView;
    private PlaylistAdapter playlistAdapter;
    private ArrayList<ChapterGroup> chapterGroups;

    // Danh sách tất cả tập phim và danh sách tập của playlist đang chọn
    private ArrayList<Episode> episodeList;
    private ArrayList<Episode> chapterList;

    //Khai báo các đối tượng adapter và thành phần quản lý layout của lưới phim
    private ChapterAdapter chapterAdapter;
    private GridLayoutManager chapterLayoutManager;
    private RecyclerView.LayoutManager playlistLayoutManager;

    // Khai báo các đối tượng object như sensor, cơ sở dữ liệu, trạng thái hiển thị của phần video
    private SensorManager sensorManager;
    private AnimeDatabase historyStore;
    private MediaItem movie;
    /**
     * Position of the chosen entry in qualityLinks' key order. PlayEpisodeTask sets it to the
     * first key containing "720" (else 0), and the quality dialog uses it as the checked item.
     * playEpisode resets it to 0 for every new episode.
     */
    private int qualityIndex = 0;
    /**
     * Index into the playlist of the playing episode (playingPlaylistIndex), not into the full
     * episodeList. It forms the second half of the "playlist-episode" history keys and is what saveProgress stores as the
     * episode position.
     */
    private int episodeIndex = 0;
    /**
     * Falls back to movieUrl until ChapterLoadTask replaces it with the first scraped episode's
     * link. It is used when no saved episode is available, or when a saved position no longer fits
     * its playlist.
     */
    private String firstEpisodeLink;
    private String movieUrl;
    /**
     * Holds watched-episode keys of the form "playlist-episode", for example
     * "1-5" for the sixth episode of the second playlist. Key and value are the same string. The
     * same map instance is handed to ChapterAdapter so the grid can mark those cells.
     */
    private HashMap<String, String> watchedMap;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    private DownloadManager downloadManager = null;
    private Tracker tracker;

    // Khai báo view player chính
    private MyJZVideoPlayerStandard playerView;

    // Quản lý videolayout
    private int displayMode;
    /**
     * Index into chapterGroups of the playlist currently shown in the episode grid.
     * PlaylistLoadTask changes it, and it is the first half of every history key.
     */
    private int playlistIndex = 0;
    /**
     * Index into chapterGroups of the playlist that holds the playing episode. It differs from
     * playlistIndex after another playlist is shown.
     */
    private int playingPlaylistIndex = 0;
    // The PlayEpisodeTask started last; results of earlier ones are dropped.
    private PlayEpisodeTask activeEpisodeTask;
    private RelativeLayout videoInfoLayout;
    private LinearLayout infoMainLayout;
    private LinearLayout playlistLayout;
    private LinearLayout episodeLayout;
    private TextView playlistTitleView;
    private TextView episodeTitleView;

    private String movieName = "";
    private String episodeName = "";

    /**
     * Maps labels such as "S1-720p" to playable URLs. Insertion order matters because the player
     * and the dialog both address entries by position. A LinkedHashMap keeps that order even when
     * a duplicate label overwrites an earlier URL.
     */
    private LinkedHashMap<String, String> qualityLinks;
    /**
     * Static counter shared by every instance of this activity. Each custom download increments it
     * first, so the first one gets 501, and it also serves as the handle stored with the task in
     * AppUtils.items.
     */
    public static int downloadId = 500;

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    // Broadcast nhận tín hiệu hoàn thành tải xuống
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context,
                        getResources().getString(R.string.download_video)
                                + " " + movie.getName() + " "
                                + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    // Broadcast nhận tín hiệu khi nhấn vào thông báo tải xuống
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        // Listens for clicks on DownloadManager notifications and only shows a toast. Like the
        // completion receiver, it reads movie, so it assumes the intent carried a MediaItem.
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context,
                    getResources().getString(R.string.downloading)
                            + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    // Khai báo và cờ kiểm soát việc phát tập tiếp theo hay phát trước đó.
    private boolean autoPlayNext = false;
    /**
     * These two flags ask the next PlayEpisodeTask to start playback on its own. onQualitiesLoaded
     * clears both after acting, so each request applies to exactly one load.
     */
    private boolean autoPlayPrevious = false;

    //Khai báo quảng cáo StarApp
    private StartAppAd startAppAd = new StartAppAd(this);

    // Tạo lập dữ liệu vịtrị video
    private long resumePosition = -1;

    /**
     * Order is required here. initViews must run first because setupData reads movie and the views
     * it finds. applyTheme must follow setupData because displayMode is only read from preferences
     * there.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_movie);

        //Khởi tạo đối tượng theo dõi google analytic
        tracker = ((MyApplication) getApplication()).getTracker();

        //Thiết lập action bar cho activity
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Khởi tạo đối tượng View và thiết lập dữ liệu lần lượt cho cac thành phần hiện diện trên UI
        initViews();
        // Besides filling the static views, this starts ChapterLoadTask. Its completion creates
        // playlistAdapter and chapterAdapter, so anything touching those adapters must wait for
        // that task.
        setupData();
        setListeners();
        applyTheme(displayMode);
        showAdBanner();
        // Yêu cầu hiển thị quảng cáo cho API
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    //Ap dung giao dien cho theo kieu hien thi cua app
    private void applyTheme(int displayMode) {

        // Only mode 1 repaints the layouts in night colors. Any other value, including the default
        // 0, leaves the colors from the layout and the action bar color set in onCreate.
        if (displayMode == 1) {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }

            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoMainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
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
        // Theo dõi và quản lý trạng thái của activity
        tracker.setScreenName("PlayAnimeFilmActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The accelerometer listener is registered on every resume and removed in onPause, so it
        // only receives events while the screen is in front. Any exception here is swallowed and
        // the activity continues without the sensor.
        try {
            // Đăng ký lắng nghe cảm biến gia tốc
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume. The listener is removed even if registration had failed, and any error
        // is ignored so pausing never crashes the screen.
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are non-null from construction, so these checks always pass.
        // unregisterReceiver therefore relies on registerDownloadReceivers having succeeded in
        // setupData.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        if (downloadStartedReceiver != null)
            unregisterReceiver(downloadStartedReceiver);

        if (playerView != null && playerView.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, playerView.getCurrentUrl().toString());
        }
        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Lấy dữ liệu phim từ intent và khởi tạo các view trên UI
     */

    public void initViews() {
        // movie may be null if the extra is missing. setupData guards for that, but several later
        // steps (history keys, download description, cover) read movie without a check.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        movieUrl = getIntent().getStringExtra("link");

        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        moreButton = (TextView) findViewById(R.id.tvMore);
        chapterRecycler = (RecyclerView) findViewById(R.id.rvChapter);
        nextChapterButton = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadButton = (LinearLayout) findViewById(R.id.lnDownload);
        qualityButton = (LinearLayout) findViewById(R.id.lnQuality);
        infoScroll = (ScrollView) findViewById(R.id.svInfo);
        autoPlayCheck = (CheckBox) findViewById(R.id.cbAutoPlay);
        adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        forwardButton = (LinearLayout) findViewById(R.id.lnForward);
        rewindButton = (LinearLayout) findViewById(R.id.lnRewind);
        bugReportButton = (LinearLayout) findViewById(R.id.lnBug);

        // Six cells per row. Together with the 100-episode playlists built in ChapterLoadTask, a
        // full playlist fills about 17 rows.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);

        infoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (TextView) findViewById(R.id.titleMovie);
        movieContentView = (TextView) findViewById(R.id.contentMovie);
        playerLoadingLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);

        playlistProgress = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        infoMainLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitleView = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = (TextView) findViewById(R.id.tvTitleEpisode);

        playerView = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();

    }

    public void setupData() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);

        // The receivers are registered once here and unregistered only in onDestroy, so they live
        // for the whole activity instance.
        registerDownloadReceivers();

        //Lấy và thiết lập dữ liệu cục bộ
        qualityLinks = new LinkedHashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        episodeList = new ArrayList<>();
        chapterList = new ArrayList<>();
        chapterGroups = new ArrayList<>();

        if (movie != null) {
            titleView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            movieContentView.setText(movie.getDescription());
            movieTitleView.setText(movie.getName());
            movieName = movie.getName();

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(movie.getName());
        }

        // Acts as a fallback so PlaylistLoadTask and the resume dialog have a link to play even
        // before ChapterLoadTask narrows it down to the first scraped episode.
        firstEpisodeLink = movieUrl;

        //Thiết lập giao diện của player
        playerView.topContainer.setVisibility(View.GONE);
        playerView.bottomProgressBar.setVisibility(View.GONE);
        playerView.reset();

        // The listener is installed through a static setter, so it applies to the player class as
        // a whole. Event codes from the player reach PlayerActionListener.handlePlayerEvent.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);

        // Tải danh sách tập phim
        ChapterLoadTask chapterLoadTask = new ChapterLoadTask();
        // Runs on the shared thread pool rather than the serial executor, so it does not queue
        // behind other AsyncTasks in the app.
        chapterLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieUrl);
    }

    // Gán sự kiện click cho các view
    public void setListeners() {
        moreButton.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        bugReportButton.setOnClickListener(this);
    }

    /**
     * Bắt đầu phát tập phim
     *
     * @param episode // Tập phim
     * @param index   // vị trí của tập phim trong chapterlist
     */

    private void playEpisode(Episode episode, int index) {

        // The name uses "-" as separator and is later joined to movieName to build the download
        // file name, for example movieName + "_" + this value.
        episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();

        if (playerView != null && playerView.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, playerView.getCurrentUrl().toString());
        }

        // The quality index and link map are reset before the background fetch refills them.
        // Otherwise links from the previous episode would remain in the map and shift the
        // positions the player and dialog rely on.
        episodeIndex = index;
        playingPlaylistIndex = playlistIndex;
        qualityIndex = 0;
        qualityLinks.clear();
        // The two tasks run in parallel on the thread pool. Marking the episode watched and
        // fetching its links do not wait for each other, and each one's UI update lands whenever
        // it finishes.
        EpisodeLoadTask episodeLoadTask = new EpisodeLoadTask(episode, index);
        episodeLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        PlayEpisodeTask playEpisodeTask = new PlayEpisodeTask();
        playEpisodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    // Hiển thị hộp thoại chọn chất lượng phim
    private void showQualityDialog() {

        // Builds the dialog labels from the key set in insertion order, so label i matches link i
        // given to the player. Example: keys "S1-360p" and "S1-720p" become items 0 and 1.
        CharSequence[] items = new CharSequence[qualityLinks.size()];
        Iterator<String> it = qualityLinks.keySet().iterator();
        int index = 0;
        while (it.hasNext()) {
            items[index] = it.next();
            index++;
        }

        // index equals the number of keys, so zero means the map is empty and only a toast is
        // shown. After PlayEpisodeTask has run, the map holds at least the "Error" entry.
        if (index > 0) {
            AlertDialog dialog;
            if (displayMode == 1) {
                dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(items, qualityIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Picking the entry that is already active only closes the
                                    // dialog. Otherwise the new index is stored and handed to the
                                    // player. Any failure is logged and the dialog still closes.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        playerView.changeUrl(qualityIndex);
                                    }
                                } catch (Exception e) {
                                    Log.e("VideoPlayer", "ERROR: " + e.toString());
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            } else {
                // Same behavior as the night branch; only the dialog theme differs.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(items, qualityIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        playerView.changeUrl(qualityIndex);
                                    }
                                } catch (Exception e) {
                                    Log.e("VideoPlayer", "ERROR: " + e.toString());
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            }
            dialog.show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }


    // Tua tiếp 10s
    private void seekForward() {
        // Jumps 10,000 ms ahead, clamped to the duration, and recomputes both progress bars as a
        // percentage. Example: position 50,000 and duration 55,000 become 60,000, clamped to
        // 55,000, giving progress 100.
        try {
            if (playerView != null && PlaybackController.player != null) {
                long position = PlaybackController.getCurrentPosition() + 10000;
                if (position >= PlaybackController.getDuration()) {
                    position = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();
                // A zero duration (nothing loaded yet) is replaced by 1 so the percentage division
                // cannot divide by zero.
                if (duration == 0) {
                    duration = 1;
                }
                int progress = (int) (position * 100 / duration);
                playerView.progressBar.setProgress(progress);
                playerView.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    // Tua lại 10s
    private void seekBackward() {
        // Jumps 10,000 ms back, clamped at 0. Example: position 5,000 becomes 0, giving progress 0
        // for any positive duration.
        try {
            if (playerView != null && PlaybackController.player != null) {
                long position = PlaybackController.getCurrentPosition() - 10000;
                if (position < 0) {
                    position = 0;
                }
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();
                if (duration == 0) {
                    duration = 1;
                }

                int progress = (int) (position * 100 / duration);
                playerView.progressBar.setProgress(progress);
                playerView.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except the download one, the Up arrow included, saves progress and leaves the
        // screen.
        switch (item.getItemId()) {
            case R.id.downloadAnime:
                startDownload();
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
        // If the static check returns true the press has been handled by the player and the
        // activity stays open. Otherwise history is saved before leaving.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        saveProgress();

        finishWithAd();

        super.onBackPressed();
    }

    /**
     * Stores the current episode, its index within the playlist, the playlist index and the player
     * position under movie.getLink(). An existing history row is updated, otherwise one is added.
     * Indices outside the playing episode's playlist and any error are skipped without notice.
     */
    private void saveProgress() {
        try {
            if (playingPlaylistIndex < chapterGroups.size() && episodeIndex < chapterGroups.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode chapter = chapterGroups.get(playingPlaylistIndex).getChapterArrayList().get(episodeIndex);
                chapter.setPosition(episodeIndex);
                chapter.setPlaylist(playingPlaylistIndex);

                // A stored row only counts as existing when it also has a link, matching the check
                // ChapterLoadTask uses before offering to resume.
                if (historyStore.getEpisodeHistory(movie.getLink()) != null
                        && historyStore.getEpisodeHistory(movie.getLink()).getLink() != null) {
                    historyStore.updateEpisodeHistory(movie.getLink(), PlaybackController.getCurrentPosition(), chapter);
                } else {
                    historyStore.addEpisodeHistory(movie.getLink(), chapter, PlaybackController.getCurrentPosition());
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityButton) {
            showQualityDialog();
        } else if (v == forwardButton) {
            seekForward();
        } else if (v == rewindButton) {
            seekBackward();
        } else if (v == nextChapterButton) {
            playNextEpisode();
        } else if (v == downloadButton) {
            startDownload();
        } else if (v == closeButton) {
            infoLayout.setVisibility(View.GONE);
        } else if (v == bugReportButton) {
            reportBrokenLink();
        }
    }



    /**
     * The report text carries the zero-based episodeIndex and playlistIndex rather than the
     * episode's display name. When no app can handle the chooser, a toast is shown instead.
     */
    private void reportBrokenLink() {
        try {
            String temporaryEmail = "feedback@app.example";
            String subject = getResources().getString(R.string.app_name);

            String content = "Báo cáo tập phim bị hỏng: "
                    + "\n" + "Tập " + episodeIndex + " | " + playlistIndex
                    + " trong phim " + movie.getName() + " tại SV5";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{temporaryEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);

            if (emailIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(PlayAnimeFilmActivity.this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves to the next entry of the current playlist only. At the last entry a toast is shown
     * instead of jumping into the following playlist. An empty list does nothing.
     */
    private void playNextEpisode() {
        if (chapterList != null && chapterList.size() > 0) {
            restorePlayingPlaylist();
            if (episodeIndex < chapterList.size() - 1) {
                int index = (episodeIndex + 1);
                Episode chapter = chapterList.get(index);
                playEpisode(chapter, index);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                autoPlayNext = false;
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the playlist of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingPlaylist() {
        if (playlistIndex != playingPlaylistIndex) {
            playlistIndex = playingPlaylistIndex;
            chapterList.clear();
            chapterList.addAll(chapterGroups.get(playlistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistIndex);
            chapterAdapter.setCurrentGroup(playlistIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counterpart of playNextEpisode. At index 0 it shows the first-episode toast and does not
     * step into the previous playlist.
     */
    private void playPreviousEpisode() {
        if (chapterList != null && chapterList.size() > 0) {
            restorePlayingPlaylist();
            if (episodeIndex > 0) {
                int index = (episodeIndex - 1);
                Episode episode = chapterList.get(index);
                playEpisode(episode, index);
            } else {
                autoPlayPrevious = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by ChapterAdapter with the position inside chapterList, which becomes the new
     * episodeIndex.
     */
    @Override
    public void onItemSelected(Episode episode, int position) {
        playEpisode(episode, position);
    }

    /**
     * Failures are swallowed, which leaves downloadManager null. The default download mode depends
     * on that manager being set.
     */
    private void registerDownloadReceivers() {
        try {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        } catch (Exception e) {

        }
    }

    private void startDownload() {
        try {
            // Downloads need a non-empty current URL from the player. On Android 6 and later, the
            // write-storage permission is requested with code 1 when missing, and
            // onRequestPermissionsResult resumes the download once it is granted.
            if (playerView != null && playerView.getCurrentUrl() != null && !playerView.getCurrentUrl().toString().isEmpty()) {
                // Check for runtime permission
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, 1);
                    } else {
                        performDownload();
                    }
                } else {
                    performDownload();
                }
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects playerView to have a current URL, which startDownload checks before either path
     * reaches here.
     */
    private void performDownload() {

        if (AppUtils.isExternalStorageMounted()) {
            String episodeTitle = movieName + "_" + episodeName;

            // mode_download 0 (the default) hands the file to the system DownloadManager. Any
            // other value runs VideoDownloadTask in-process and records it in AppUtils.items under
            // the new downloadId.
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri link = Uri.parse(playerView.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(link);

                // Slashes in the title are replaced with "-" so a movie or episode name cannot
                // create extra folders under the "Anime VietSub" directory. Example: "A/B_X" is
                // saved as "A-B_X.mp4".
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + episodeTitle)
                        .setDescription(movie.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + episodeTitle.replaceAll("/", "-") + ".mp4");

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // Incremented before use, so ids stay unique for this process even across activity
                // instances.
                downloadId = downloadId + 1;
                VideoDownloadTask videoDownloadTask = new VideoDownloadTask(this, downloadId, episodeTitle, playerView.getCurrentUrl().toString());
                videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(videoDownloadTask, downloadId));
            }

            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only acts when the auto-play checkbox is ticked. It sets autoPlayNext so the following
     * PlayEpisodeTask starts the next episode without a tap. At the last entry of the playlist it
     * only shows a toast.
     */
    private void autoPlayNextEpisode() {
        if (autoPlayCheck.isChecked() && chapterList != null && chapterList.size() > 0) {
            restorePlayingPlaylist();
            if (episodeIndex < chapterList.size() - 1) {
                autoPlayNext = true;
                int index = (episodeIndex + 1);
                Episode chapter = chapterList.get(index);
                playEpisode(chapter, index);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPositionSelected(int displayMode) {
        // Here the argument is used as a playlist index from PlaylistAdapter. It reloads only when
        // that index exists and differs from the current one, so tapping the active playlist does
        // nothing.
        if (chapterGroups.size() > displayMode && playlistIndex != displayMode) {
            PlaylistLoadTask playlistLoadTask = new PlaylistLoadTask(displayMode, null);
            playlistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills target as a side effect. It queries the primary configured endpoint with the
     * episode URL appended and falls back to the default endpoint when the first response is null.
     * Nothing is requested when the primary endpoint is empty. Parse errors are printed and leave
     * whatever entries were added so far.
     */
    private boolean loadSources(String url, LinkedHashMap<String, String> target) {
        try {

            String apiLink = RemoteConfigKt.getConfigVideo();
            String defaultApiLink = RemoteConfigKt.getConfigGetLinkAnimeDefault();
            if (apiLink != null && !apiLink.isEmpty()) {
                String response = HttpHelper.getInstance().getResponse(apiLink + url, null);
                if (response == null) {
                    response = HttpHelper.getInstance().getResponse(defaultApiLink + url, null);
                }

                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("data")) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        // Each element of "data" is one server, and i + 1 becomes the "S" number
                        // in the label. Example: the second server's "720p" source becomes key
                        // "S2-720p".
                        for (int i = 0; i < dataArray.length(); i++){
                            JSONObject dataObject = dataArray.getJSONObject(i);

                            if (dataObject.has("sources")) {
                                JSONArray sourcesArray = dataObject.getJSONArray("sources");
                                for (int j = 0; j < sourcesArray.length(); j++) {
                                    JSONObject sourcesObj = sourcesArray.getJSONObject(j);
                                    // Only absolute http(s) links and protocol-relative "//" links
                                    // are accepted. Any other file value is ignored. Links on the
                                    // two Google hosts checked are first passed through
                                    // AppUtils.resolveVideoSource.
                                    if (sourcesObj.getString("file") != null) {
                                        if (sourcesObj.getString("file").startsWith("http")) {
                                            String link = sourcesObj.getString("file");
                                            if (link.contains("drive.google.com") || link.contains("docs.google.com")) {
                                                link = AppUtils.resolveVideoSource(link);
                                            }

                                            target.put("S" + (i + 1) + "-" + sourcesObj.getString("label"), link);
                                        } else if (sourcesObj.getString("file").startsWith("//")) {
                                            String link = "http:" + sourcesObj.getString("file");
                                            if (link.contains("drive.google.com") || link.contains("docs.google.com")) {
                                                link = AppUtils.resolveVideoSource(link);
                                            }

                                            target.put("S" + (i + 1) + "-" + sourcesObj.getString("label"), link);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the request code used in startDownload. A denied or cancelled request, which
        // gives an empty results array, shows the permission toast.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    private void showAdBanner() {
        try {
            // The banner appears only once the install age reaches the remotely configured limit
            // and AppUtils allows ads. Failures just leave the banner area empty.
            long fromInstalled = AppUtils.getInstallDays(this);
            long limitTime = RemoteConfigKt.getLimitTimeInstall();
            if (fromInstalled >= limitTime && AppUtils.shouldShowAds(PlayAnimeFilmActivity.this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both branches finish the activity. The interstitial path additionally needs the install age
     * limit and a minimum gap in minutes since start_time_show_ad.
     */
    private void finishWithAd() {
        long fromInstalled = AppUtils.getInstallDays(this);
        long limitTime = RemoteConfigKt.getLimitTimeInstall();
        long limitTimeAds = RemoteConfigKt.getLimitTimeShowAd();
        // Times are whole minutes since the epoch. When start_time_show_ad is absent the default
        // is now, so timeAfter is 0 and the ad path needs a configured gap of 0 or less.
        long saveTime = prefs.getLong("start_time_show_ad", (System.currentTimeMillis() / 60000));
        long timeAfter = (System.currentTimeMillis() / 60000) - saveTime;

        if (AppUtils.shouldShowAds(this)
                && fromInstalled >= limitTime && timeAfter >= limitTimeAds) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    /**
     * Offered only when history holds an episode with a link. Either button deletes that history
     * row first, so the question is asked once per saved entry.
     */
    private void showRecentEpisodeDialog(final Episode recentEpisode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOK);

        // Built as HTML so the episode name shows in red and the saved time in green. The time is
        // cast to int before AppUtils.formatDuration formats it.
        String title = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>"
                + recentEpisode.getName() + "</font> " + getResources().getString(R.string.watching_recent_episode_2)
                + " <font color='green'>"
                + AppUtils.formatDuration((int) recentEpisode.getTimeCurrent())
                + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(title));
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining plays movieUrl, the page the activity was opened with, rather than the
                // first scraped episode.
                historyStore.removeEpisodeHistory(movie.getLink());

                PlayEpisodeTask playEpisodeTask = new PlayEpisodeTask();
                playEpisodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieUrl);
                dialog.dismiss();
            }
        });

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting reloads the saved playlist. PlaylistLoadTask then restores the saved
                // episode index and time and starts that episode.
                historyStore.removeEpisodeHistory(movie.getLink());

                PlaylistLoadTask playlistLoadTask = new PlaylistLoadTask(recentEpisode.getPlaylist(), recentEpisode);
                playlistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The toast is chosen and shown before ScreenLockHelper.toggleLock runs, reading the static
     * field on MyJZVideoPlayerStandard at that moment. Any exception is swallowed.
     */
    private void toggleLockScreen() {
        try {
            if (playerView != null) {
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
     * Copies the value read from the player into qualityIndex, so the quality dialog's checked
     * item follows the player after event 104.
     */
    private void syncQuality() {
        if (playerView != null && playerView.dataSource != null) {
            qualityIndex = playerView.dataSource.index;
        }
    }

    @Override
    public void onItemSelected(Episode episode) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void stop() {
    }

    // Xử lý các sự kiện người dùng từ trình phát
    class PlayerActionListener implements PlayerEventListener2 {
        private PlayerActionListener() {
        }

        @Override
        public void onPlayerEvent(int eventCode, Object eventSource, int screen, Object... params) {
            // Routes the player's integer event codes to activity actions. Unlisted codes are
            // ignored.
            switch (eventCode) {
                case 6:
                    autoPlayNextEpisode();
                    break;

                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;

                // The auto flag is set before navigating, so the PlayEpisodeTask started by
                // playNextEpisode or playPreviousEpisode starts by itself. At either end of the
                // playlist no task starts, and those methods clear the flag again.
                case 13:
                    autoPlayNext = true;
                    playNextEpisode();
                    break;
                case 14:
                    autoPlayPrevious = true;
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
                    syncQuality();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Chuyển sang playlist được chọn: nạp lại danh sách tập trong nền,
     * cập nhật adapter và nếu có tập đang xem dở thì phát tiếp tập đó
     */

    class PlaylistLoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Shadows the activity field of the same name. updateAfterPlaylistLoad copies it outward,
         * and from then on history keys and saveProgress use the new playlist.
         */
        private int playlistIndex;
        private Episode resumeEpisode;

        /**
         * resumeEpisode is null when the user just switches playlists, and is the saved history
         * entry when resuming from the dialog.
         */
        public PlaylistLoadTask(int playlistIndex, Episode resumeEpisode) {
            this.playlistIndex = playlistIndex;
            this.resumeEpisode = resumeEpisode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadPlaylistInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateAfterPlaylistLoad(aVoid);
        }

        protected Void loadPlaylistInBackground(Void... voids) {
            return null;
        }

        protected void updateAfterPlaylistLoad(Void aVoid) {
            super.onPostExecute(aVoid);
            // Without the saved playlist (the resume path, e.g. offline), the first episode link
            // is played instead.
            if (playlistIndex >= chapterGroups.size()) {
                loadingProgress.setVisibility(View.GONE);
                if (resumeEpisode != null) {
                    PlayEpisodeTask playEpisodeTask = new PlayEpisodeTask();
                    playEpisodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
                return;
            }
            // chapterList and the adapters' selection change here, on the UI thread that draws
            // them.
            PlayAnimeFilmActivity.this.playlistIndex = this.playlistIndex;
            chapterList.clear();
            playlistAdapter.setSelectedIndex(playlistIndex);
            ArrayList<Episode> items = chapterGroups.get(playlistIndex).getChapterArrayList();
            chapterList.addAll(items);
            chapterAdapter.setCurrentGroup(playlistIndex);

            loadingProgress.setVisibility(View.GONE);

            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }

            // Only resume requests start playback. A plain playlist switch just redraws the grid
            // and leaves the current episode playing.
            if (resumeEpisode != null) {
                // If the saved position no longer fits the playlist, for example because the site
                // now lists fewer episodes, the first episode link is played instead, the saved
                // time is not applied and episodeIndex and playingPlaylistIndex are left unchanged.
                if (chapterList.size() > resumeEpisode.getPosition()) {
                    episodeIndex = resumeEpisode.getPosition();
                    // Stored here and consumed once by onQualitiesLoaded of the PlayEpisodeTask
                    // that playEpisode starts, which then resets it to -1.
                    resumePosition = resumeEpisode.getTimeCurrent();
                    playEpisode(chapterList.get(episodeIndex), episodeIndex);
                } else {
                    PlayEpisodeTask playEpisodeTask = new PlayEpisodeTask();
                    playEpisodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
            }
        }
    }

/**
 * Đánh dấu tập phim đã xem trong database ở nền
 * và cập nhật thanh tiêu đề theo tên tập
 */

    class EpisodeLoadTask extends AsyncTask<Void, Integer, Void> {
        private Episode episode;
        private int index;
        // The new watched key, put into watchedMap on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeLoadTask(Episode episode, int index) {
            this.episode = episode;
            this.index = index;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return updateEpisodeInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateEpisodeTitle(aVoid);
        }

        /**
         * The watched key combines the activity's current playlistIndex with this task's index.
         * Example: playlist 1 and index 5 give "1-5". An already saved key is neither written
         * again nor added to the map.
         */
        protected Void updateEpisodeInBackground(Void... voids) {
            if (movie != null && movie.getLink() != null && !historyStore.isChapterSaved(movie.getLink(), (playlistIndex + "-" + index))) {
                historyStore.addChapter(movie.getLink(), (playlistIndex + "-" + index));
                watchedKey = playlistIndex + "-" + index;
            }
            return null;
        }

        /**
         * Sets the action bar to the episode title, which onQualitiesLoaded then prefers as the
         * player title if it has not finished yet.
         */
        protected void updateEpisodeTitle(Void aVoid) {
            super.onPostExecute(aVoid);
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMap(watchedMap);
            }
            // chapterAdapter must already exist, so this task assumes ChapterLoadTask has
            // finished. The current and active markers are updated even for episodes watched
            // before.
            chapterAdapter.setCurrentIndex(index);
            chapterAdapter.setActiveGroup(playlistIndex);
            String title = getResources().getString(R.string.episode) + " " + episode.getName();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lấy danh sách link theo chất lượng của tập phim ở nền,
     * ưu tiên chất lượng 720, rồi thiết lập trình phát
     */

    class PlayEpisodeTask extends AsyncTask<String, Integer, Boolean> {
        // Filled in the background and copied into qualityLinks on the UI thread.
        private final LinkedHashMap<String, String> loadedLinks = new LinkedHashMap<>();
        private int loadedIndex = 0;
        private PlayEpisodeTask() {
        }

        /**
         * Hides the player and disables the buttons that act on the current URL or position until
         * new links are loaded.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeEpisodeTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);

            playerView.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchQualities(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onQualitiesLoaded(result);
        }

        /**
         * Returns false only when there is no network. Any other outcome, exceptions included,
         * returns true, so the toast in onQualitiesLoaded means offline only.
         */
        protected Boolean fetchQualities(String... strings) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayAnimeFilmActivity.this)) {
                    return false;
                }
                loadSources(strings[0], loadedLinks);

                // Picks the first label containing "720" in insertion order. Example: "S1-360p",
                // "S1-720p", "S2-720p" gives index 1. Without such a label it stays 0.
                loadedIndex = 0;
                if (loadedLinks.size() > 0) {
                    int index = 0;
                    for (String key : loadedLinks.keySet()) {
                        if (key.contains("720")) {
                            loadedIndex = index;
                            break;
                        }
                        index++;
                    }
                } else {
                    // With no source links, a single "Error" entry pointing at the configured
                    // error link is added, so the player and quality dialog always have at least
                    // one entry.
                    loadedLinks.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void onQualitiesLoaded(Boolean result) {
            super.onPostExecute(result);
            if (activeEpisodeTask != this) {
                return;
            }
            qualityLinks.clear();
            qualityLinks.putAll(loadedLinks);
            qualityIndex = loadedIndex;

            if (!result) {
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            downloadButton.setEnabled(true);
            forwardButton.setEnabled(true);
            rewindButton.setEnabled(true);

            // The player title is the action bar title when one is set, otherwise the movie title
            // from the info view.
            String title = titleView.getText().toString();
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                title = getSupportActionBar().getTitle().toString();
            }

            playerView.setVisibility(View.VISIBLE);
            playerView.reset();
            // -1 means no saved time. A resumed time is handed to the player once and cleared, so
            // later episodes start from the beginning.
            if (resumePosition != -1) {
                playerView.seekToInAdvance = resumePosition;
                resumePosition = -1;
            }

            // Passes the whole ordered map together with the preferred index, so the player can
            // later switch by position as the quality dialog does.
            playerView.setUp(qualityLinks, title, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            playerView.onStateNormal();

            // Reads movie without a null check, so this step expects the intent to have provided a
            // MediaItem.
            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                Picasso.get()
                        .load(movie.getCover())
                        .fit()
                        .centerCrop()
                        .into(playerView.thumbImageView);
            }

            // Both flags are cleared together whichever one was set, so one auto-start request
            // never carries over to the following load.
            if (autoPlayNext || autoPlayPrevious) {
                autoPlayNext = false;
                autoPlayPrevious = false;
                playerView.setState(JZVideoPlayer.STATE_ERROR);
                playerView.startVideo();
            }

            playerLoadingLayout.setVisibility(View.GONE);
        }
    }
/**
 * Tải trang phim ở nền và tách danh sách tập, chia thành các playlist 100 tập,
 * sau đó hiển thị playlist, lưới tập phim và phát tập đầu hoặc tập đang xem dở
 */

    class ChapterLoadTask extends AsyncTask<String, Integer, Boolean> {
        private ChapterLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return loadChaptersInBackground(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onChaptersLoaded(result);
        }

        /**
         * Clears every shared list and the watched map before refilling them, then reloads watched
         * keys for this movie from history. These reads happen before the network check, so
         * watched marks survive an offline start.
         */
        protected Boolean loadChaptersInBackground(String... strings) {
            episodeList.clear();
            chapterList.clear();
            chapterGroups.clear();
            watchedMap.clear();

            try {
                if (movie != null && movie.getLink() != null) {
                    HashMap<String, String> map = historyStore.getChapters(movie.getLink());
                    watchedMap.putAll(map);
                }

                if (!AppUtils.isNetworkAvailable(PlayAnimeFilmActivity.this)) {
                    return false;
                }

                // The page is fetched synchronously on this background thread and parsed with
                // Jsoup. A null response makes parsing throw, which is caught below and leaves the
                // lists empty.
                String html = HttpHelper.getInstance().getResponse(strings[0], null);
                Document doc = Jsoup.parse(html);
                if (doc != null) {
                    // Each anchor in the film's page-number list becomes one episode. When the
                    // selector finds none, the movie is treated as a single "Full" episode at
                    // movieUrl.
                    Elements episodeAnchors = doc.select("#slider-part-film ul.page-num li a");
                    if (episodeAnchors.size() > 0) {
                        for (Element element : episodeAnchors) {
                            Episode episode = new Episode();
                            // Requires movieUrl to contain "tap". The episode link is everything
                            // up to and including "tap", then the anchor's data-item, then
                            // ".html". Example: ".../tap-1.html" with data-item "-7" gives
                            // ".../tap-7.html".
                            String link = movieUrl.substring(
                                    0,
                                    (movieUrl.indexOf("tap") + 3)) + element.attr("data-item") + ".html";
                            String name = element.text();
                            episode.setLink(link);
                            episode.setName(name);
                            episodeList.add(episode);
                        }
                    } else {
                        Episode episode = new Episode();
                        String name = "Full";
                        episode.setLink(movieUrl);
                        episode.setName(name);
                        episodeList.add(episode);
                    }
                }

                if (episodeList != null && episodeList.size() > 0) {
                    // From here on firstEpisodeLink is the first scraped episode, not the page
                    // URL.
                    firstEpisodeLink = episodeList.get(0).getLink();

                    // Splits episodes into playlists of 100 plus one for the remainder. Example:
                    // 250 episodes give groupCount 2 and remainingItem 50, so three playlists cover
                    // indices 0-99, 100-199 and 200-249.
                    int groupCount = (episodeList.size() / 100);
                    int remainingItem = (episodeList.size() % 100);

                    if (groupCount > 0) {
                        int index = 0;
                        for (int i = 1; i <= groupCount; i++) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<>();

                            // index is not reset between groups, so each pass continues where the
                            // previous one stopped. The i * 100 bound ends group i at index i *
                            // 100 - 1.
                            for (; index < (i * 100); index++) {
                                groupEpisodes.add(episodeList.get(index));
                            }

                            if (groupEpisodes.size() > 0) {
                                chapterGroup.setChapterArrayList(groupEpisodes);
                                chapterGroup.setName(getResources().getString(R.string.episode)
                                        + " " + groupEpisodes.get(0).getName()
                                        + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }

                        if (remainingItem > 0) {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<>();

                            for (; index < episodeList.size(); index++) {
                                groupEpisodes.add(episodeList.get(index));
                            }

                            if (groupEpisodes.size() > 0) {
                                chapterGroup.setChapterArrayList(groupEpisodes);
                                chapterGroup.setName(getResources().getString(R.string.episode)
                                        + " " + groupEpisodes.get(0).getName()
                                        + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes, one playlist is built that shares the
                        // episodeList instance rather than a copy.
                        ChapterGroup chapterGroup = new ChapterGroup();
                        chapterGroup.setChapterArrayList(episodeList);
                        chapterGroup.setName(getResources().getString(R.string.episode)
                                + " " + episodeList.get(0).getName()
                                + " - " + episodeList.get(episodeList.size() - 1).getName());
                        chapterGroups.add(chapterGroup);
                    }

                    // The first playlist is always shown initially. The current episode is also
                    // marked watched under the current indices, which are 0 and 0 when setupData
                    // starts this task.
                    if (chapterGroups.size() > 0) {
                        ArrayList<Episode> items = chapterGroups.get(0).getChapterArrayList();
                        chapterList.addAll(items);

                        if (!historyStore.isChapterSaved(movie.getLink(), (playlistIndex + "-" + episodeIndex))) {
                            historyStore.addChapter(movie.getLink(), (playlistIndex + "-" + episodeIndex));
                            watchedMap.put(playlistIndex + "-" + episodeIndex, playlistIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Runs on the main thread. The adapters are created here, so they are null before this
         * point.
         */
        protected void onChaptersLoaded(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // With a non-empty playlist, the action bar and the download name switch to the first
            // episode's name.
            if (chapterList.size() > 0) {
                String chapterPlayName = getResources().getString(R.string.episode) + " " + chapterList.get(0).getName();
                episodeName = getResources().getString(R.string.episode) + "-" + chapterList.get(0).getName();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(chapterPlayName);
                }
            }
            playlistAdapter = new PlaylistAdapter(
                    PlayAnimeFilmActivity.this,
                    chapterGroups,
                    PlayAnimeFilmActivity.this
            );
            playlistView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();

            // The adapter receives the live chapterList and watched map instances.
            // PlaylistLoadTask and EpisodeLoadTask later change them in place and only call
            // notifyDataSetChanged.
            chapterAdapter = new ChapterAdapter(
                    PlayAnimeFilmActivity.this,
                    chapterList,
                    PlayAnimeFilmActivity.this, watchedMap);

            chapterRecycler.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();

            playlistProgress.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);

            // A non-empty first link leads either to the resume dialog, when history holds an
            // episode with a link, or straight to playing that link. Since firstEpisodeLink starts
            // as movieUrl, it is empty only when the intent gave no usable link.
            if (firstEpisodeLink != null && !firstEpisodeLink.isEmpty()) {
                Episode recentEpisode = historyStore.getEpisodeHistory(movie.getLink());
                if (recentEpisode != null && recentEpisode.getLink() != null) {
                    showRecentEpisodeDialog(recentEpisode);
                } else {
                    PlayEpisodeTask playEpisodeTask = new PlayEpisodeTask();
                    playEpisodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
                }
            } else {
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Declared here but found in initViews with the other views. autoPlayNextEpisode reads it each
     * time playback ends.
     */
    private CheckBox autoPlayCheck;
    /**
     * Overlay shown while PlayEpisodeTask fetches links, in place of the hidden player, and hidden
     * again once setup finishes.
     */
    private LinearLayout playerLoadingLayout;
}
