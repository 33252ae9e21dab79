/*
 * Plays one anime title. It reads the media item and page link from the launching intent, scrapes
 * the episode list from that page with Jsoup, and splits it into groups of at most 100 episodes.
 * The groups appear in a horizontal list, and the episodes of the shown group appear in a
 * six-column grid. Picking an episode records it as watched and starts a SourceLoadTask, which
 * resolves a label-to-URL quality map and then sets up the player. The tasks and callbacks share
 * the group lists, the shown and playing group indexes, the episode index, the quality map, the
 * resume position and the auto-play flags. Leaving the screen saves the playing episode and
 * position, so the next open offers to resume it.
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
import java.util.LinkedHashMap;
import java.util.Map;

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
 * The two adapters are built with this activity as their listener argument. The overridden
 * onItemSelected starts an episode, onPositionSelected switches the shown group, and onClick
 * serves the control row under the player.
 */
public class PlayMovieActivity extends AppCompatActivity implements View.OnClickListener , VideoItemListener, SliderControl {
    private TextView titleView, viewCountView,moreView;
    private RecyclerView chapterRecycler, playlistView;
    private LinearLayout movieInfoLayout,nextChapterButton,downloadButton,qualityButton,adsBannerLayout, forwardLayout,rewindLayout,bugReportLayout,episodeSectionLayout,infoSectionLayout,playlistSectionLayout;
    private ImageView closeButton;
    private TextView movieTitleView, movieContentView,playlistTitleView,episodeTitleView;
    private ScrollView infoScrollView;
    private CheckBox autoPlayCheckBox;
    private GridLayoutManager chapterLayoutManager;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private LinearLayout playerLoadingLayout;
    private Tracker analyticsTracker;
    /**
     * qualityIndex is a position in qualityUrls iteration order, the same order given to the
     * player's setUp and changeUrl. chapterIndex is a position inside the playing group, not in
     * the whole episode list, so in a 250-episode title the 150th episode has chapterIndex 49 in
     * group 1.
     */
    private int qualityIndex=0,chapterIndex=0;
    /**
     * Maps a quality label to its video URL. Insertion order matters because showQualityDialog and
     * the 720 search both turn an index into an entry by iterating. It is refilled only on the UI
     * thread, in SourceLoadTask.onPostExecute.
     */
    private LinkedHashMap<String,String> qualityUrls;
    private ChapterAdapter chapterAdapter;
    /**
     * Adapter for the horizontal row of episode groups; it is created once the episode list has
     * loaded, so it is null before then.
     */
    private PlaylistAdapter chapterGroupAdapter;
    /**
     * Stays null until registerDownloadReceivers fetches the system service; only the
     * DownloadManager download mode uses it.
     */
    private DownloadManager downloadManager=null;
    /**
     * Holds two kinds of per-movie records keyed by the movie link: watched keys of the form
     * "group-index", and the last watched episode together with its playback position.
     */
    private AnimeDatabase historyStore;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Page link from the intent. It is fetched for the episode list, and it is also the source
     * page when no saved episode is resumed.
     */
    private String pageUrl;
    /**
     * allChapters keeps every scraped episode in page order. currentChapters is the exact list
     * instance given to ChapterAdapter, so it is always changed in place with clear and addAll,
     * never reassigned.
     */
    private ArrayList<Episode> allChapters,currentChapters;

    /**
     * Group whose episodes the grid currently shows; browsing groups changes it without touching
     * the playing episode.
     */
    private int playlistIndex=0;
    // Group of the playing episode; chapterIndex indexes it. playlistIndex is the group shown.
    private int playingPlaylistIndex=0;
    // The SourceLoadTask started last; results of earlier ones are dropped.
    private SourceLoadTask activeSourceTask;
    /**
     * Groups of up to 100 consecutive episodes, built once per episode-list load; every group
     * index used elsewhere points into this list.
     */
    private ArrayList<ChapterGroup> chapterGroups;
    private MediaItem currentMovie;
    /**
     * Both feed the download file name; episodeName is set after the list loads and again by each
     * playEpisode.
     */
    private String movieName="", episodeName="";
    /**
     * Hidden when the menu is created and shown once a source load finishes, so a download is not
     * offered before a URL exists.
     */
    private MenuItem downloadMenuItem;

    // Control ads
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * -1 means no pending seek. PlaylistLoadTask sets it from history before starting an episode,
     * and SourceLoadTask consumes it once as the player's start offset, then resets it to -1.
     */
    private long resumePosition=-1;
    /**
     * Static, so ids keep rising across instances of this screen within one process; it is
     * incremented before use, so the first own-task download gets 201.
     */
    public static int downloadRequestId=200;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs its findViewById calls.
        setContentView(R.layout.activity_play_movie);

        // The tracker is kept for onResume, which sends a screen view each time the screen returns
        // to the foreground.
        analyticsTracker = ((MyApplication) getApplication()).getTracker();
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable( getResources().getColor(R.color.colorPrimary)));
        }

        // The order matters: initViews reads the intent and binds views, initData needs
        // videoPlayer and reads displayMode, and applyTheme only sees the stored mode after
        // initData.
        initViews();
        initData();
        initListeners();
        applyTheme(displayMode);
        loadBannerAd();

        // Preloads the interstitial ad that exitWithAd may show when the user leaves.
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }


    /**
     * Only mode 1 recolours views; mode 0 and any other value keep the layout's own colours.
     */
    private void applyTheme(int displayMode) {
        // Night mode
        if(displayMode==1){
            if(getSupportActionBar()!=null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        // The accelerometer listener lets the player library switch to fullscreen with device
        // rotation; it is paired with the unregister in onPause, so no sensor events arrive while
        // the screen is hidden.
        super.onResume();
        analyticsTracker.setScreenName("PlayMovieActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Start sensor
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            // Resumes playback that the onPause call suspended; exceptions from either call are
            // ignored.
            JZVideoPlayer.goOnPlayOnResume();

        }catch (Exception ex){ }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop sensor
        try {
            // Unregistering here stops sensor callbacks while the activity is in the background.
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        }catch (Exception ex){ }
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers that registerDownloadReceivers registered in initData.
        if(downloadCompleteReceiver!=null){
            unregisterReceiver(downloadCompleteReceiver);
        }

        if(downloadStartReceiver!=null){
            unregisterReceiver(downloadStartReceiver);
        }

        // Drops the player library's saved position for the URL that was playing.
        if(videoPlayer!=null && videoPlayer.getCurrentUrl()!=null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());

        // The user-action listener is set through a static method and is an inner class holding
        // this activity, so it is cleared before the activity goes away; the player is then
        // released.
        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayerStandard.releaseAllVideos();

        super.onDestroy();
    }

    private RelativeLayout videoInfoLayout;

    public  void initViews(){

        // Both extras come from the launching intent; currentMovie is null when the "video" extra
        // is absent, and initData then skips filling the title views.
        currentMovie = (MediaItem) getIntent().getSerializableExtra("video");
        pageUrl = getIntent().getStringExtra("link");

        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        moreView = (TextView) findViewById(R.id.tvMore);
        chapterRecycler = (RecyclerView) findViewById(R.id.rvChapter);
        nextChapterButton = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadButton = (LinearLayout) findViewById(R.id.lnDownload);
        qualityButton = (LinearLayout) findViewById(R.id.lnQuality);
        infoScrollView = findViewById(R.id.svInfo);
        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);
        bugReportLayout = (LinearLayout) findViewById(R.id.lnBug);

        // The episode grid shows six episode cells per row.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        // A zero view cache and disabled nested scrolling make the grid rebind its cells on each
        // notify and scroll together with its parent.
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);


        // Movie info
        movieInfoLayout = (LinearLayout)findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView)findViewById(R.id.ivClose);
        movieTitleView = (TextView)findViewById(R.id.titleMovie);
        movieContentView = (TextView)findViewById(R.id.contentMovie);

        // Loading layout
        playerLoadingLayout = (LinearLayout)findViewById(R.id.lnLoadingPlayer);

        // Playlist
        playlistProgress = (ProgressBar)findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView)findViewById(R.id.rvPlaylist);
        // The group list scrolls horizontally, one cell per group of up to 100 episodes.
        playlistLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);
        infoSectionLayout = findViewById(R.id.lnMainInfo);
        playlistSectionLayout = findViewById(R.id.lnMainPlaylist);
        episodeSectionLayout = findViewById(R.id.lnMainEpisode);
        playlistTitleView = findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(R.id.tvTitleEpisode);

        // Player
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        // The sensor listener is created here but registered only in onResume.
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    private SensorManager sensorManager;

    public void initData(){
        // displayMode is read here, before applyTheme runs in onCreate.
        preferences = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        displayMode = preferences.getInt("display_mode",0);

        // Register download event
        registerDownloadReceivers();

        // The collections are created before EpisodeListLoadTask runs, because its background step
        // clears and fills them.
        qualityUrls = new LinkedHashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedEpisodes = new HashMap<>();
        this.allChapters = new ArrayList<>();
        this.currentChapters = new ArrayList<>();
        this.chapterGroups = new ArrayList<>();

        if(currentMovie!=null){
            titleView.setText(currentMovie.getName());
            viewCountView.setText(currentMovie.getDescription());
            movieContentView.setText(currentMovie.getDescription());
            movieTitleView.setText(currentMovie.getName());
            this.movieName = currentMovie.getName();

            if(getSupportActionBar()!=null){
                getSupportActionBar().setTitle(currentMovie.getName());
            }
        }
        // Hides the player's top bar and bottom progress bar in the normal, non-fullscreen state.
        videoPlayer.topContainer.setVisibility(View.GONE);
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);
        videoPlayer.reset();
        // Installs PlayerEventHandler as the player library's action listener; onDestroy clears it
        // again.
        JZVideoPlayer.setJzUserAction(new PlayerEventHandler());//Set control action event listener
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);


        // Load danh sách tập phim
        new EpisodeListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
    }


    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Tai video
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DownloadManager reports completions for every download of the app. remove returns
            // true only for an id queued by downloadVideo and also forgets it, so each queued
            // download shows the success toast at most once.
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video)+ " "+ currentMovie.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs when a download notification is clicked, per the ACTION_NOTIFICATION_CLICKED
            // filter, and repeats the downloading message with the movie name.
            Toast.makeText(context, getResources().getString(R.string.downloading)+ " "+ currentMovie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    private void registerDownloadReceivers(){
        // Any failure here is swallowed, which can leave downloadManager null; the DownloadManager
        // download mode depends on it.
        try {
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        }catch (Exception ex){}
    }

    /**
     * Gắn sự kiện click
     */
    public void initListeners(){
        // Every control routes to the single onClick, which dispatches by comparing view identity.
        moreView.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugReportLayout.setOnClickListener(this);
    }

    /**
     * Play episode
     */
    private void playEpisode(Episode episode,int position) {
        // Starting an episode always runs the same steps. The previous video is released, the new
        // episode becomes the playing one, and two tasks start in parallel: EpisodeSelectTask
        // records the episode as watched, and SourceLoadTask resolves its quality URLs.
        this.episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();

        // The old video is released first so two streams never play at once, and its saved
        // progress in the player library is dropped.
        JZVideoPlayer.releaseAllVideos();
        if(videoPlayer!=null && videoPlayer.getCurrentUrl()!=null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());

        this.chapterIndex = position;
        // The playing group becomes whichever group is shown, so tapping an episode after browsing
        // to another group makes that group the playing one.
        this.playingPlaylistIndex = playlistIndex;
        this.qualityIndex = 0;
        // The quality map is emptied until the new SourceLoadTask fills it. Meanwhile the quality
        // dialog reports no qualities and the index falls back to the first entry.
        qualityUrls.clear();

        // History
        new EpisodeSelectTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Load source movies
        new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Task episode select
     */
    class EpisodeSelectTask extends AsyncTask<Void, Void, Void> {
        /**
         * Marks the started episode as watched. The store write runs in the background, while the
         * map and grid updates run in onPostExecute on the UI thread. Its fields shadow the
         * activity's chapterIndex and hold the values of the call.
         */
        private Episode chapter;
        private int chapterIndex;
        // The new watched key, put into watchedEpisodes on the UI thread; null if already saved
        private String watchedKey;

        public EpisodeSelectTask(Episode chapter, int chapterIndex) {
            this.chapter = chapter;
            this.chapterIndex = chapterIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Save chapter
            if (currentMovie != null && currentMovie.getLink() != null && !historyStore.isChapterSaved(currentMovie.getLink(), playlistIndex+"-"+this.chapterIndex)) {
                historyStore.addChapter(currentMovie.getLink(), playlistIndex+"-"+this.chapterIndex);
                watchedKey = playlistIndex+"-"+this.chapterIndex;
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // watchedKey is only set when the store had no record, so an already watched episode
            // adds no duplicate entry.
            if (watchedKey != null) {
                watchedEpisodes.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMap(watchedEpisodes);
            }
            // Highlights the started episode and its group in the grid; the full notify follows
            // the title update.
            chapterAdapter.setCurrentIndex(this.chapterIndex);
            chapterAdapter.setActiveGroup(playlistIndex);

            String chapTitle = getResources().getString(R.string.episode) + " " + chapter.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(chapTitle);
            }

            // Refresh chapter list
            if(chapterAdapter!=null){
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hiển thị menu chọn chất lượng
     */
    private void showQualityDialog() {
        // Labels are copied in map order, so array position i matches quality index i, which is
        // what the player's changeUrl expects.
        String[] qualityNames = new String[qualityUrls.size()];
        int i=0;
        for (Map.Entry<String, String> entry : qualityUrls.entrySet()) {
            qualityNames[i] = entry.getKey();
            i++;
        }

        // i counts the entries copied, so zero means no source has loaded yet.
        if(i > 0){
            // The two branches differ only in the night dialog style for display mode 1.
            if(displayMode==1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityNames, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Re-picking the active quality changes nothing, so the stream
                                    // is not reloaded; any failure in the switch is only logged.
                                    if(qualityIndex!=which){
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                }catch (Exception ex){
                                    Log.e("PLAYER", "ERROR: " + ex.toString());
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }else{
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityNames, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Same selection logic as the night-style branch above.
                                    if(qualityIndex!=which){
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                }catch (Exception ex){
                                    Log.e("PLAYER", "ERROR: " + ex.toString());
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        }else{
            // Shown while a source load is pending, because playEpisode clears the map.
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tua nhanh
     */
    private void seekForward(){
        try {
            // PlaybackController.player is checked so that no seek is tried before a stream has
            // been set up.
            if (videoPlayer != null && PlaybackController.player!=null) {
                // Jumps 10 000 ms and clamps at the duration. The progress bars get a percentage:
                // at 65 000 ms of a 1 300 000 ms video, 65 000 × 100 / 1 300 000 = 5.
                long position = PlaybackController.getCurrentPosition() + 10000;
                if(position >= PlaybackController.getDuration())
                    position = PlaybackController.getDuration();
                PlaybackController.seekTo(position);

                // Sync
                long duration = PlaybackController.getDuration();
                // A zero duration is replaced by 1 so the percentage never divides by zero.
                if(duration==0)
                    duration = 1;
                int progress = (int) (position * 100 / (duration));

                // Sync bar
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        }catch (Exception ex){}
    }

    private void seekBackward(){
        try {
            if (videoPlayer != null && PlaybackController.player!=null) {
                // Jumps back 10 000 ms and clamps at zero, so at 4 000 ms the target of -6 000
                // becomes 0 and both bars show 0 percent.
                long position = PlaybackController.getCurrentPosition() - 10000;
                if(position < 0)
                    position = 0;
                PlaybackController.seekTo(position);

                // Sync
                long duration = PlaybackController.getDuration();
                if(duration==0)
                    duration = 1;
                int progress = (int) (position * 100 / (duration));

                // Sync bar
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        }catch (Exception ex){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any item other than download, including home/up, saves history and leaves the screen.
        if (id == R.id.downloadAnime) {
            startDownload();
        }else{
            saveHistory();
            exitWithAd();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        // The item starts hidden and SourceLoadTask.onPostExecute shows it, so a download is only
        // offered after a URL is resolved.
        downloadMenuItem = menu.findItem(R.id.downloadAnime);
        downloadMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        // backPress returns true when the player consumed the press itself, and then the screen
        // stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // History is saved before leaving, so the next open of this title can offer to resume.
        saveHistory();
        exitWithAd();
        super.onBackPressed();
    }

    /**
     * Lưu lịch sử lần xem
     */
    private void saveHistory() {
        try {
            // Both indexes are checked against the playing group, not the shown one. History
            // therefore names the episode that played even if the user browsed another group. With
            // 250 episodes, group 2 holds 50, so chapterIndex 49 passes and 50 would not.
            if(playingPlaylistIndex < chapterGroups.size() && chapterIndex < chapterGroups.get(playingPlaylistIndex).getChapterArrayList().size()){
                Episode episode = chapterGroups.get(playingPlaylistIndex).getChapterArrayList().get(chapterIndex);
                // The episode carries its position and group into the store, which is exactly what
                // PlaylistLoadTask reads back on resume.
                episode.setPosition(chapterIndex);
                episode.setPlaylist(playingPlaylistIndex);

                // An existing record with a link is updated, otherwise a new one is added. Both
                // store the current playback position, and any failure is ignored.
                if (historyStore.getEpisodeHistory(this.currentMovie.getLink()) != null && historyStore.getEpisodeHistory(this.currentMovie.getLink()).getLink() != null) {
                    historyStore.updateEpisodeHistory(this.currentMovie.getLink(),PlaybackController.getCurrentPosition(), episode);
                } else {
                    historyStore.addEpisodeHistory(this.currentMovie.getLink(), episode,PlaybackController.getCurrentPosition());
                }
            }
        }catch (Exception ex){}
    }

    @Override
    public void onClick(View view) {
        // Opening and closing the info panel only toggles its visibility; the other controls call
        // their helpers.
        if(view==this.moreView){
            movieInfoLayout.setVisibility(View.VISIBLE);
        }else if(view==this.qualityButton){
            showQualityDialog();
        }else if(view==this.forwardLayout){
            seekForward();
        }else if(view==this.rewindLayout){
            seekBackward();
        }else if(view==this.nextChapterButton){
            playNextChapter();
        }else if(view==this.downloadButton){
            startDownload();
        }else if(view==this.closeButton){
            movieInfoLayout.setVisibility(View.GONE);
        }else if(view==this.bugReportLayout){
            reportBug();
        }
    }

    /**
     * Báo link phim bị hỏng
     */
    private void reportBug() {
        try {
            // The report text names chapterIndex, then playlistIndex, both zero-based, and the
            // movie name.
            String errorMessage = "Báo cáo tập phim bị hỏng: \n" + "Tập " + chapterIndex + " | " + playlistIndex + " trong phim " + currentMovie.getName() + " tại SV1";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The rfc822 type limits the chooser to email apps.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, errorMessage);
            // With no matching app, the thrown exception reuses the catch below to show the
            // no-email toast instead of an empty chooser.
            if (emailIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load episode
     */
    private void playNextChapter(){
        if(currentChapters!=null && currentChapters.size() > 0){
            // chapterIndex refers to the playing group, so that group is put back in the grid
            // before indexing currentChapters. Without this, next would pick from whatever group
            // was being browsed.
            restorePlayingGroup();
            // Navigation stays inside the group. In group 0 of a 250-episode title, index 99 is
            // the last, so next shows the last-episode toast rather than entering group 1.
            if (this.chapterIndex < (currentChapters.size() - 1)) {
                int index= this.chapterIndex + 1;
                Episode episode = currentChapters.get(index);

                playEpisode(episode, index);
            }else{
                // Nothing loads, so a flag set by the player's next event is dropped
                autoPlayNext = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void playPreviousChapter(){
        if(currentChapters!=null && currentChapters.size() > 0){
            restorePlayingGroup();
            // Index 0 is the first episode of the group, so previous never crosses back into an
            // earlier group.
            if (this.chapterIndex > 0) {
                int index= this.chapterIndex - 1;
                Episode episode = currentChapters.get(index);

                playEpisode(episode, index);
            }else{
                // Clears the flag set by the player's previous event, since no load will consume
                // it.
                autoPlayPrevious = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup(){
        // Nothing happens when the shown group already is the playing one. Otherwise the grid list
        // is rebuilt in place and both adapters are refreshed.
        if(playlistIndex != playingPlaylistIndex){
            playlistIndex = playingPlaylistIndex;
            currentChapters.clear();
            currentChapters.addAll(chapterGroups.get(playlistIndex).getChapterArrayList());
            chapterGroupAdapter.setSelectedIndex(playlistIndex);
            chapterAdapter.setCurrentGroup(playlistIndex);
            chapterGroupAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * position indexes currentChapters, the shown group; playEpisode then makes that group the
     * playing one.
     */
    @Override
    public void onItemSelected(Episode chapter, int position) {
        playEpisode(chapter, position);
    }

    /**
     * The position-less callback is not acted on here.
     */
    @Override
    public void onItemSelected(Episode chapter) {

    }

    /**
     * Tải xuống video
     */
    private void startDownload() {
        try {
            // A download needs a URL already set in the player; otherwise only a toast is shown.
            if(videoPlayer==null || videoPlayer.getCurrentUrl() == null || videoPlayer.getCurrentUrl().toString().isEmpty()){
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }

            // From API 23, storage writing needs a runtime grant. Request code 1 comes back to
            // onRequestPermissionsResult, which calls downloadVideo on a grant.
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
        }catch (Exception ex){
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tải xuống video
     */
    private void downloadVideo() {
        if (!AppUtils.isExternalStorageMounted()) {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }else{
            // The name joins movie and episode, for example movie "Foo" and episode "12" give
            // "Foo_" + the episode string + "-12".
            String fileName = movieName + "_" + episodeName;
            int mode = preferences.getInt("mode_download", 0);

            // Preference mode 0 hands the file to the system DownloadManager; any other value uses
            // the app's own VideoDownloadTask.
            if(mode==0){
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(currentMovie.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileName.replaceAll("/", "-") + ".mp4");

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The enqueue id is kept so the completion receiver can tell this screen's
                // downloads from others.
                downloadIds.add(downloadManager.enqueue(request));
            }else{
                // Download with own task
                downloadRequestId++;
                // The task gets the id incremented just above and is registered in AppUtils.items
                // with that id.
                VideoDownloadTask videoDownloadTask = new VideoDownloadTask(this, downloadRequestId, fileName, videoPlayer.getCurrentUrl().toString());
                videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(videoDownloadTask, downloadRequestId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Task chuyển sang nhóm tập được chọn
     */
    class PlaylistLoadTask extends AsyncTask<Void,Void,Void>{
        /**
         * Switches the shown group, and optionally starts an episode in it. All the work happens
         * in onPostExecute on the UI thread, because the background step is empty. A null
         * selectedChapter means a plain group switch; a history episode means resume.
         */
        private int playlistIndex;
        private Episode selectedChapter;

        public PlaylistLoadTask(int index,Episode selectedChapter){
            this.playlistIndex = index;
            this.selectedChapter = selectedChapter;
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
            // Without the saved group (the resume path, e.g. offline), the page is loaded instead
            if(this.playlistIndex >= chapterGroups.size()){
                loadingProgress.setVisibility(View.GONE);
                if(this.selectedChapter!=null){
                    new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
                }
                return;
            }
            // The outer field is set explicitly because this task's own field of the same name
            // shadows it.
            PlayMovieActivity.this.playlistIndex = this.playlistIndex;
            currentChapters.clear();
            // The selection is set before the list swap, and both adapters are notified only after
            // the new episodes are in place.
            chapterGroupAdapter.setSelectedIndex(this.playlistIndex);

            ArrayList<Episode> tempEpisodes = chapterGroups.get(this.playlistIndex).getChapterArrayList();
            currentChapters.addAll(tempEpisodes);

            // Current group
            chapterAdapter.setCurrentGroup(PlayMovieActivity.this.playlistIndex);
            loadingProgress.setVisibility(View.GONE);

            if(chapterGroupAdapter!=null){
                chapterGroupAdapter.notifyDataSetChanged();
            }

            // Update adapter
            if(chapterAdapter!=null){
                chapterAdapter.notifyDataSetChanged();
            }

            // Play the selected chapter of the group
            if(this.selectedChapter!=null) {
                // The saved position must still exist in the group. Otherwise the page link is
                // played instead.
                if(currentChapters.size() > this.selectedChapter.getPosition()) {
                    // The saved playback position is staged before playEpisode, so the next
                    // SourceLoadTask seeks there once; playEpisode also makes this group the
                    // playing one.
                    resumePosition = this.selectedChapter.getTimeCurrent();
                    playEpisode(currentChapters.get(this.selectedChapter.getPosition()), this.selectedChapter.getPosition());
                }else{
                    new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
                }
            }
        }
    }

    /**
     * Task tải danh sách tập phim
     */
    class EpisodeListLoadTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The player stays hidden until a source load shows it again.
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The lists are shared with the adapters and the other tasks, so they are emptied here
            // rather than replaced, and a reload never appends duplicates.
            allChapters.clear();
            currentChapters.clear();
            chapterGroups.clear();
            watchedEpisodes.clear();

            try {
                // Get watched chapter
                if(currentMovie!=null && currentMovie.getLink()!=null){
                    // The watched keys are loaded before the network check, so they survive an
                    // offline start.
                    HashMap<String,String> watchedMap = historyStore.getChapters(currentMovie.getLink());
                    watchedEpisodes.putAll(watchedMap);
                }

                // Offline returns false; onPostExecute still builds the adapters over the empty
                // lists.
                if(!AppUtils.isNetworkAvailable(PlayMovieActivity.this)){
                    return false;
                }

                // GET LIST EPISODE
                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(strings[0], null));
                if(doc!=null){
                    // Each list item under the episode block is one episode; items without an
                    // anchor are skipped, and the anchor's href and text become its link and name.
                    Elements episodeItems = doc.select("#ah-container .ah-watch-film div.ah-wf-body ul li");
                    for(Element item : episodeItems){
                        Episode episode = new Episode();
                        Element episodeLink = item.getElementsByTag("a").first();

                        if(episodeLink!=null) {
                            String episodeHref = episodeLink.attr("href");
                            String episodeTitle = episodeLink.text();

                            episode.setLink(episodeHref);
                            episode.setName(episodeTitle);

                            allChapters.add(episode);
                        }
                    }
                }

                // Create chapter list
                if(allChapters!=null && allChapters.size() > 0){
                    // Groups hold 100 episodes each. With 250 episodes, groupCount is 2 and
                    // residue 50, which gives groups of indexes 0–99, 100–199 and 200–249.
                    int groupCount = allChapters.size()/100;
                    int residue = allChapters.size()%100;
                    int currentPosition = 0;

                    //If movie has group
                    if(groupCount>0){
                        for (int i = 1; i <= groupCount; i++) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> chapters = new ArrayList<>();
                            // currentPosition carries over between iterations, so each group
                            // starts where the previous one ended.
                            for (int j = currentPosition; j < i*100; j++) {
                                chapters.add(allChapters.get(j));
                                currentPosition++;
                            }

                            if(chapters.size() > 0) {
                                group.setChapterArrayList(chapters);
                                // A group is named after its first and last episode names, joined
                                // by " - ".
                                String userReadableStringGroupName = getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size()-1).getName();
                                group.setName(userReadableStringGroupName);
                                chapterGroups.add(group);
                            }
                        }

                        // Add residue chapter
                        if(residue > 0) {
                            // The leftover group collects everything from currentPosition to the
                            // end; it only exists when the count is not a multiple of 100.
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> chapters = new ArrayList<>();
                            for (int j = currentPosition; j < allChapters.size(); j++) {
                                chapters.add(allChapters.get(j));
                            }

                            if(chapters.size() > 0) {
                                group.setChapterArrayList(chapters);
                                String userReadableStringGroupName = getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size()-1).getName();
                                group.setName(userReadableStringGroupName);
                                chapterGroups.add(group);
                            }
                        }
                    }else{
                        // Create a group
                        ChapterGroup group = new ChapterGroup();
                        // With fewer than 100 episodes, the only group holds the allChapters list
                        // itself, not a copy.
                        group.setChapterArrayList(allChapters);
                        String userReadableStringGroupName = getResources().getString(R.string.episode) + " " + allChapters.get(0).getName() + " - " + allChapters.get(allChapters.size()-1).getName();
                        group.setName(userReadableStringGroupName);
                        chapterGroups.add(group);
                    }

                    // Add first group as current group
                    if(chapterGroups.size() > 0){
                        ArrayList<Episode> tempEpisodes = chapterGroups.get(0).getChapterArrayList();
                        // The first group is shown initially, while playlistIndex and chapterIndex
                        // are still at their starting values.
                        currentChapters.addAll(tempEpisodes);

                        // On a first load both indexes are 0, so the key "0-0" is stored and the
                        // first episode shows as watched.
                        if(!historyStore.isChapterSaved(currentMovie.getLink(), playlistIndex+"-"+chapterIndex)) {
                            historyStore.addChapter(currentMovie.getLink(), playlistIndex + "-" + chapterIndex);
                            watchedEpisodes.put(playlistIndex + "-" + chapterIndex, playlistIndex + "-" + chapterIndex);
                        }
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);

            // false comes from the offline check or from an exception while loading; either way
            // the screen continues with what was collected.
            if(status==false){
                Toast.makeText(PlayMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Set title
            if(currentChapters.size() > 0){
                // Naming the first episode here means a download before any other pick is named
                // after that episode.
                String chapTitle = getResources().getString(R.string.episode) + " " + currentChapters.get(0).getName();
                episodeName = getResources().getString(R.string.episode) + "-" + currentChapters.get(0).getName();
                if(getSupportActionBar()!=null){
                    getSupportActionBar().setTitle(chapTitle);
                }
            }

            // Add to adapter
            chapterGroupAdapter = new PlaylistAdapter(PlayMovieActivity.this, chapterGroups, PlayMovieActivity.this);
            playlistView.setAdapter(chapterGroupAdapter);
            chapterGroupAdapter.notifyDataSetChanged();

            chapterAdapter = new ChapterAdapter(PlayMovieActivity.this,currentChapters,PlayMovieActivity.this, watchedEpisodes);
            chapterRecycler.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();

            // Hide loading
            playlistProgress.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);

            // Load resources
            if(pageUrl!=null && ! pageUrl.isEmpty()) {
                Episode recentEpisode = historyStore.getEpisodeHistory(currentMovie.getLink());
                if(recentEpisode!=null && recentEpisode.getLink()!=null){
                    showResumeDialog(recentEpisode);
                }else{
                    new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
                }
            }else{
                Toast.makeText(PlayMovieActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Lấy link chất lượng
     */
    class SourceLoadTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread
        private final LinkedHashMap<String,String> loadedUrls = new LinkedHashMap<>();
        /**
         * Index of the default quality, chosen in the background and copied into qualityIndex on
         * the UI thread.
         */
        private int loadedIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task is claimed as the active one before its work starts, so a later episode
            // pick supersedes it. The controls that need a stream stay disabled until a result
            // arrives.
            activeSourceTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... videoUrl) {
            try{
                // Only the offline check returns false; after a parsing failure the task still
                // returns true with whatever was collected.
                if(!AppUtils.isNetworkAvailable(PlayMovieActivity.this)){
                    return false;
                }

                // GET SOURCES
                parseQualityPage(videoUrl[0], loadedUrls);
                if(loadedUrls.size()<=0) {
                    loadSources(videoUrl[0], loadedUrls);// Get sources
                }

                // The first label containing "720" becomes the default. With labels 360p, 480p,
                // 720p and 1080p, count reaches 2 and loadedIndex is 2; with no match it stays 0.
                loadedIndex = 0;
                if(loadedUrls.size()>0){
                    int count = 0;
                    // Set index mac dinh
                    for (Map.Entry<String, String> entry : loadedUrls.entrySet()) {
                        String key = entry.getKey();
                        if(key.contains("720")){
                            loadedIndex = count;
                            break;
                        }
                        count++;
                    }
                }else{
                    // With no sources, a single "Error" entry points at the remotely configured
                    // error link, so the player still gets a URL.
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // A superseded task's results are dropped. Only the most recent episode pick reaches
            // the player, whichever load finishes first.
            if(activeSourceTask != this){
                return;
            }
            qualityUrls.clear();
            // The shared map is replaced only here on the UI thread, so the quality dialog never
            // reads a half-filled map.
            qualityUrls.putAll(loadedUrls);
            qualityIndex = loadedIndex;

            if(status==false){
                Toast.makeText(PlayMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Show menu download
            if(downloadMenuItem!=null)
                downloadMenuItem.setVisible(true);

            // Resume button state
            downloadButton.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);

            // The action bar title, set by EpisodeSelectTask to the episode, takes priority over
            // the movie title view.
            String videoTitle = titleView.getText().toString();
            if(getSupportActionBar()!=null && getSupportActionBar().getTitle()!=null){
                videoTitle = getSupportActionBar().getTitle().toString();
            }

            // Start play
            videoPlayer.setVisibility(View.VISIBLE);

            // The player is reset before a new setUp so the previous stream's state does not carry
            // over.
            videoPlayer.reset();

            // Resume position
            if(resumePosition!=-1){
                videoPlayer.seekToInAdvance = resumePosition;
                resumePosition = -1;
            }

            // The quality map and index go to the player together; the dialog's later changeUrl
            // calls rely on the same order.
            videoPlayer.setUp(qualityUrls, videoTitle, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();

            // Paste cover
            if(currentMovie.getCover()!=null && !currentMovie.getCover().isEmpty()) {
                Picasso.get()
                        .load(currentMovie.getCover())
                        .fit()
                        .centerCrop()
                        .into(videoPlayer.thumbImageView);
            }


            // Playback starts on its own only after an auto-play request. Both flags are cleared
            // so that only this one load autostarts; otherwise the user starts it.
            if(autoPlayNext || autoPlayPrevious){
                autoPlayNext = false;
                autoPlayPrevious = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }

            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    private void autoPlayNextChapter() {
        // Does nothing unless the auto-play checkbox is ticked. Like manual next, it restores the
        // playing group first and stops at the group's last episode.
        if(autoPlayCheckBox.isChecked()){
            if(currentChapters!=null && currentChapters.size() > 0){
                restorePlayingGroup();
                if (chapterIndex < (currentChapters.size() - 1)) {
                    // The flag is set before playEpisode, so the resulting SourceLoadTask starts
                    // playback by itself.
                    autoPlayNext = true;
                    int index= chapterIndex + 1;
                    Episode episode = currentChapters.get(index);
                    playEpisode(episode, index);
                }else{
                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Chọn nhóm tập
     */
    @Override
    public void onPositionSelected(final int index) {
        // Out-of-range indexes and the already shown group are ignored; switching groups only
        // changes the grid, not the playing episode.
        if( chapterGroups.size() > index) {

            if(playlistIndex != index){
                new PlaylistLoadTask(index, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Xử lý sự kiện của player
     */
    class PlayerEventHandler implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int what, Object url, int screen, Object... extras) {
            // Event codes 6, 7, 8, 13 to 17 and 104 lead to actions; the other listed codes are
            // ignored.
            switch (what) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:

                    break;
                case 6:
                    autoPlayNextChapter();
                    break;
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:

                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;

                case 9:
                case 10:
                case 11:
                case 12:

                    break;

                case 13:
                    // The flag is set first so that the new source plays automatically;
                    // playNextChapter clears it again when no next episode exists.
                    autoPlayNext = true;
                    playNextChapter();
                    break;

                case 14:
                    // Mirrors the next case: the flag is cleared by playPreviousChapter when
                    // already at index 0.
                    autoPlayPrevious = true;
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
                    syncPlayerQuality();
                    break;
            }
        }
    }

    /**
     * Set by the event handler or by autoPlayNextChapter, and consumed and cleared by the next
     * SourceLoadTask.onPostExecute.
     */
    private boolean autoPlayNext = false;
    private boolean autoPlayPrevious = false;

    private void loadSources(String url, LinkedHashMap<String,String> target) {
        // The episode URL is appended to a remotely configured base. When the main base returns
        // null, the default base is tried with the same URL, and an empty main base skips both.
        String configBaseUrl = RemoteConfigKt.getConfigVideo();
        String configBaseDefaultUrl = RemoteConfigKt.getConfigGetLinkAnimeDefault();

        if(configBaseUrl==null || configBaseUrl.isEmpty())
            return;
        String response = HttpHelper.getInstance().getResponse(configBaseUrl + url, null);

        if(response == null){
            response = HttpHelper.getInstance().getResponse(configBaseDefaultUrl + url, null);
        }

        if (response == null) {
            return;
        }
        try {
            // The expected shape is an object whose "data" array holds items with a "sources"
            // array of objects with "file" and "label".
            JSONObject jsonObject = new JSONObject(response);
            JSONArray dataArray = jsonObject.getJSONArray("data");
            if (dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject itemData = dataArray.getJSONObject(i);
                    if (itemData.has("sources")) {
                        JSONArray sourceArray = itemData.getJSONArray("sources");
                        if (sourceArray.length() > 0) {
                            for (int j = 0; j < sourceArray.length(); j++) {
                                JSONObject itemSource = sourceArray.getJSONObject(j);
                                // Only entries with both fields and a file starting with "http"
                                // are kept.
                                if (!itemSource.has("file") || !itemSource.has("label") || !itemSource.getString("file").startsWith("http"))
                                    continue;
                                String movieFile = itemSource.getString("file");
                                if (movieFile.contains("drive.google.com") || movieFile.contains("docs.google.com")) {
                                    movieFile = AppUtils.resolveVideoSource(movieFile);
                                }
                                // A repeated label overwrites the URL but keeps its first
                                // position, since LinkedHashMap keeps insertion order when a key
                                // is put again.
                                target.put(itemSource.getString("label"), movieFile);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean parseQualityPage(String url, LinkedHashMap<String,String> target){

        // parse script link (QUALITY SOURCES)
        try{
            // The target is the first script tag inside the player head block; its src is fetched
            // with the page URL passed as the second argument.
            Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(url, null));

            if(doc!=null){
                Element divVideo = doc.select("#ah-container .ah-watch-film div.ah-wf-head").first();
                if(divVideo!=null){
                    Element scriptTag = divVideo.select("script").first();

                    if(scriptTag!=null){
                        String scriptSrc = scriptTag.attr("src");

                        if(scriptSrc!=null && !scriptSrc.isEmpty()){
                            String scriptContent = HttpHelper.getInstance().getResponse(scriptSrc, url);

                            if(scriptContent!=null && !scriptContent.isEmpty() && scriptContent.contains("links:")){
                                int linkStart = scriptContent.indexOf("links:");
                                int linkEnd = scriptContent.indexOf("}", linkStart);
                                // Skip "links:" and the character after it
                                String linkString = scriptContent.substring((linkStart + 7), (linkEnd + 1));
                                // Removing backslashes turns escaped slashes such as "http:\/\/"
                                // into plain URLs before JSON parsing.
                                linkString = linkString.replace("\\", "");
                                JSONObject linkSrc = new JSONObject(linkString);

                                // The four keys are checked in a fixed order, z360, z480, z720,
                                // z1080, and mapped to the labels 360p to 1080p. With all four
                                // present, the 720 search lands on index 2.
                                if (linkSrc.has("z360")){
                                    if(linkSrc.getString("z360")!=null && linkSrc.getString("z360").startsWith("http")) {
                                        String file = linkSrc.getString("z360");

                                        // Drive and Docs links are passed through
                                        // AppUtils.resolveVideoSource before storing, as in
                                        // loadSources.
                                        if(file.contains("drive.google.com") || file.contains("docs.google.com")){
                                            file = AppUtils.resolveVideoSource(file);
                                        }
                                        target.put("360p", file);
                                    }
                                }

                                if (linkSrc.has("z480")){
                                    if(linkSrc.getString("z480")!=null && linkSrc.getString("z480").startsWith("http")) {
                                        String file = linkSrc.getString("z480");

                                        if(file.contains("drive.google.com") || file.contains("docs.google.com")){
                                            file = AppUtils.resolveVideoSource(file);
                                        }
                                        target.put("480p", file);
                                    }
                                }

                                if (linkSrc.has("z720")){
                                    if(linkSrc.getString("z720")!=null && linkSrc.getString("z720").startsWith("http")) {
                                        String file = linkSrc.getString("z720");

                                        if(file.contains("drive.google.com") || file.contains("docs.google.com")){
                                            file = AppUtils.resolveVideoSource(file);
                                        }
                                        target.put("720p", file);
                                    }
                                }

                                if(linkSrc.has("z1080")){
                                    if(linkSrc.getString("z1080")!=null && linkSrc.getString("z1080").startsWith("http")) {
                                        String file = linkSrc.getString("z1080");

                                        if(file.contains("drive.google.com") || file.contains("docs.google.com")){
                                            file = AppUtils.resolveVideoSource(file);
                                        }
                                        target.put("1080p", file);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){

        }

        return false;
    }

    // Theme option
    private int displayMode;

    // Progress bar
    private ProgressBar loadingProgress, playlistProgress;

    // Player
    private MyJZVideoPlayerStandard videoPlayer;

    /**
     * Keys and values are both "group-index" strings. It is filled from the store in the
     * background list load and extended by EpisodeSelectTask.
     */
    private HashMap<String,String> watchedEpisodes;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, sent by startDownload, is handled; a grant starts the download and
        // a denial asks for permission.
        switch (requestCode) {
            case 1: {
                try {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        downloadVideo();
                    } else {
                        Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }catch (Exception ex) {

                }
            }
        }
    }


    /**
     * Hiển thị quảng cáo
     */
    private void exitWithAd(){
        long installDays = AppUtils.getInstallDays(this);
        long requiredDays = RemoteConfigKt.getLimitTimeInstall();
        long limitTimeShowAd = RemoteConfigKt.getLimitTimeShowAd();

        // Times are whole minutes since the epoch, and the default when the preference is unset is
        // now, which makes elapsed 0. With a stored 1000, a current 1045 and a limit of 30,
        // elapsed is 45 and the ad may show.
        long startTime = preferences.getLong("start_time_show_ad", System.currentTimeMillis() / (1000 * 60));
        long currentTime = System.currentTimeMillis() / (1000 * 60);
        long elapsedMinutes = (currentTime - startTime);

        // Show ads after x time
        if(AppUtils.shouldShowAds(this) && installDays >= requiredDays  && elapsedMinutes >= limitTimeShowAd){
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        }else {
            finish();
        }
    }

    /**
     * Quang cao banner
     */
    private void loadBannerAd(){
        try{
            long installDays = AppUtils.getInstallDays(this);
            long requiredDays = RemoteConfigKt.getLimitTimeInstall();

            // The banner uses the same install-day threshold as the exit ad, and any failure only
            // leaves the banner empty.
            if(installDays >= requiredDays && AppUtils.shouldShowAds(this)){
                AppUtils.loadBannerAd(this,adsBannerLayout);
            }
        }catch (Exception ex){}
    }

    /**
     * Show recent episode watched dialog
     */
    private void showResumeDialog(final Episode recentEpisode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);

        TextView titleView = dialog.findViewById(R.id.tvTitle);
        TextView cancelView = dialog.findViewById(R.id.tvCancel);
        TextView okView = dialog.findViewById(R.id.tvOK);

        // The episode name is shown in red and the saved position, formatted by
        // AppUtils.formatDuration, in green.
        String title = getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + recentEpisode.getName() + "</font> " + getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" + AppUtils.formatDuration((int)recentEpisode.getTimeCurrent()) + "</font>. " + getResources().getString(R.string.watching_recent_episode_3);
        // On API 24 and later the two-argument fromHtml with legacy mode is used; older versions
        // only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            titleView.setText(Html.fromHtml(title,Html.FROM_HTML_MODE_LEGACY));
        else
            titleView.setText(Html.fromHtml(title));

        // Cancel: drop history and play from the page link
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons remove the saved record first, so the dialog is not offered again
                // on a later load unless saveHistory writes a new record.
                historyStore.removeEpisodeHistory(currentMovie.getLink());
                new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);

                dialog.dismiss();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyStore.removeEpisodeHistory(currentMovie.getLink());
                // Resuming goes through PlaylistLoadTask with the saved group and episode, which
                // shows that group and stages the saved position.
                new PlaylistLoadTask(recentEpisode.getPlaylist(), recentEpisode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Lock screen
     */
    private void toggleLockScreen() {
        try{
            if(videoPlayer!=null){
                // The toast reflects the state before toggling: when the fullscreen orientation is
                // not sensor-driven, the enable message shows, then ScreenLockHelper switches it.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();

                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        }catch (Exception ex){}
    }

    /**
     * Sync player quality info
     */
    private void syncPlayerQuality() {
        // Keeps qualityIndex in step when the player changes quality by itself, so the dialog
        // checks the right item.
        if(videoPlayer!=null && videoPlayer.dataSource!=null)
            qualityIndex = videoPlayer.dataSource.index;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {

    }
}
