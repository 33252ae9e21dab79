/*
 * Plays the entries of a YouTube playlist in a player screen with its own controls, a list of the
 * playlist's entries and a download option. onCreate builds the views, reads preferences and
 * remote configuration, starts initializing the YouTube player view and runs PlaylistLoadTask to
 * fetch the first page of the playlist; whichever of the player callback and the playlist load
 * finishes second starts the first entry. A self-rescheduling Runnable keeps the seek bar, the
 * time text and the play/pause icon in step with the player, and moves to the next entry at the
 * end of a video when autoplay is checked. Scrolling the vertical list to its end runs
 * NextPageLoadTask with the stored page token. The download control runs QualityLoadTask, then a
 * quality dialog, then either the system DownloadManager or a VideoDownloadTask.
 */
package com.dravato.datota.animetv.watchings;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.dravato.datota.animetv.YTPlayer.YTFailureRecoveryActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.otakuteam.animevietsub.R;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.AnimeDatabase;
import unnamed.DownloadTaskEntry;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.OnVideoSelectedListener;
import unnamed.QualitySource;
import unnamed.RemoteConfigKt;
import unnamed.SliderControl;
import unnamed.VideoActionListener;
import unnamed.VideoDownloadTask;
import unnamed.VideoListAdapter;

/**
 * Owns all of the screen's state and is its own click listener, the YouTube initializer callback
 * and the listener the list adapters report selections to; most player calls run inside try blocks
 * that swallow exceptions, so a failed call leaves the screen unchanged.
 */
public class PlayAnimationYTActivity extends YTFailureRecoveryActivity
        implements View.OnClickListener, SliderControl, OnVideoSelectedListener, VideoActionListener {
    /**
     * Opened in initData from the "AnimeVietSub" file and read for "display_mode", "mode_download"
     * and "start_time_show_ad".
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private LinearLayout downloadLayout;
    private LinearLayout nextChapterLayout;
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    private LinearLayout qualityButtonLayout;

    private ImageView closeButton;
    private ImageView sizeButton;
    private ImageView backButton;
    private ImageView playPauseButton;
    private ImageView favoriteButton;

    private TextView moreButton;
    private TextView relatedTitle;
    private TextView relatedHeaderTitle;
    private TextView animeNameText;
    private TextView progressText;

    private CheckBox autoPlayCheckBox;

    private LinearLayout adBannerLayout;
    private RelativeLayout autoPlayLayout;

    private ProgressBar loadingProgress;
    private ProgressBar loadMoreProgress;
    private LinearLayout relatedSection;
    private LinearLayout relatedLayout;
    private ScrollView infoScrollView;
    private RelativeLayout videoInfoLayout;
    private SeekBar seekBar;

    /**
     * Filled by QualityLoadTask on a background thread and read by showQualityDialog; it is
     * cleared at the start of each load, so it only holds the sources of the latest request.
     */
    private ArrayList<QualitySource> qualitySources;

    /**
     * The horizontal strip; in PlaylistLoadTask it gets the adapter over allRelatedVideos, which
     * holds only the first page.
     */
    private RecyclerView relatedRecycler;
    private VideoListAdapter relatedAdapter;
    /**
     * Every playlist entry loaded so far, in playlist order; NextPageLoadTask appends each new
     * page here, and currentIndex indexes into this list.
     */
    private ArrayList<MediaItem> relatedVideos;

    /**
     * The vertical list; it gets the adapter over relatedVideos, so it grows as pages load and its
     * scroll listener triggers the next page.
     */
    private RecyclerView allRelatedRecycler;
    private VideoListAdapter allRelatedAdapter;
    /**
     * Only the first page: PlaylistLoadTask adds each entry to both lists, while NextPageLoadTask
     * adds to relatedVideos alone, so this list is a prefix of relatedVideos.
     */
    private ArrayList<MediaItem> allRelatedVideos;

    private YouTubePlayerView youTubePlayerView;
    private YouTubePlayer youTubePlayer;

    private AnimeDatabase favoritesManager;
    private MediaItem currentVideo;

    /**
     * Holds a YouTube video id taken from resourceId.videoId, not a full URL; it stays empty until
     * the playlist loads and is passed to loadVideo, cueVideo and QualityLoadTask.
     */
    private String currentVideoUrl = "";
    /**
     * Request template with the placeholders #RESULT, #KEY, #PLAYLIST_ID and #TOKEN, replaced in
     * both playlist tasks.
     */
    private String playlistUrlTemplate;
    private String apiKey;
    private String selectedSourceUrl;
    /**
     * Page token of the next playlist page; an empty string means no further page, which the
     * scroll listener checks before loading more.
     */
    private String nextPageToken = "";
    private int currentIndex = 0;
    /**
     * True while the user drags the seek bar, so progressUpdater does not move the thumb under the
     * finger.
     */
    private boolean isSeeking = false;
    private String animeName = "";
    /**
     * Mirrors the player's fullscreen state; set by toggleFullscreen and by the player's
     * OnFullscreenListener, and read by onBackPressed.
     */
    private boolean fullscreen = false;

    /**
     * Allows only one NextPageLoadTask at a time; set in the scroll listener and cleared in that
     * task's onPostExecute.
     */
    private boolean loadingMore = false;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private LinearLayoutManager allRelatedLayoutManager;

    private Tracker analyticsTracker;
    private String episodeTitle = "";
    /**
     * Static, so it is shared by every instance of this screen; it is incremented before each use,
     * so the first custom download gets id 301, the next 302.
     */
    public static int downloadCounter = 300;

    private DownloadManager downloadManager = null;
    private boolean isFavorite = false;
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Last progress value reported by the seek bar, applied to the player only when the drag ends.
     */
    private int seekTarget = 0;
    /**
     * Playback position in milliseconds captured in onPause and replayed from in onResume;
     * loadEpisode resets it to 0 so a new entry starts at the beginning.
     */
    private int savedPosition = 0;
    /**
     * Read from "display_mode" in initData; the value 1 selects the night colours and the night
     * dialog style.
     */
    private int displayMode;
    private Handler handler;

    /**
     * Re-posts itself every 400 ms while the player exists, so calling run() once starts a
     * repeating refresh; an exception inside the try skips the re-post.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                if (youTubePlayer != null) {
                    // The maximum is compared and reset on each tick, so a duration that changes
                    // after the video loads is picked up without a separate callback.
                    if (seekBar.getMax() != youTubePlayer.getDurationMillis()) {
                        seekBar.setMax(youTubePlayer.getDurationMillis());
                    }
                    String durationText = AppUtils.formatDuration(youTubePlayer.getCurrentTimeMillis()) + "/" + AppUtils.formatDuration(youTubePlayer.getDurationMillis());
                    progressText.setText(durationText);
                    // While the user drags, only the time text updates; the thumb follows the
                    // player again once onStopTrackingTouch clears isSeeking.
                    if(!isSeeking){
                        seekBar.setProgress(youTubePlayer.getCurrentTimeMillis());
                    }
                    if (youTubePlayer.isPlaying()) {
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                    } else {
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                    }
                    // The end of a video is detected by position reaching duration rather than by
                    // a player event; with autoplay checked this moves to the next loaded entry.
                    if (youTubePlayer.getDurationMillis() > 0 && youTubePlayer.getCurrentTimeMillis() >= youTubePlayer.getDurationMillis() ) {
                        if (autoPlayCheckBox.isChecked()) {
                            autoPlayNext();
                        } else {
                            handler.removeCallbacks(progressUpdater);
                        }
                    }
                    handler.postDelayed(this, 400);
                }
            } catch (Exception e) {
            }
        }
    };

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Registered in registerDownloadReceivers and unregistered in onDestroy; it reacts to the
     * completion of a download this screen queued and names currentVideo, the show, not the
     * episode.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video)
                        + " " + currentVideo.getName() + " "
                        +
                        getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED, so this toast appears when a download
     * notification is tapped.
     */
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading)
                    + " " + currentVideo.getName(), Toast.LENGTH_LONG).show();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_play_anime_yt);

        // Locks the screen to landscape when it is wider than tall at creation; a taller screen
        // keeps the default orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        if(width > height){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        MyApplication application = (MyApplication)getApplication();
        analyticsTracker = application.getTracker();

        // Order matters: initViews sets currentVideo and the views that initData fills, initData
        // reads displayMode before applyDisplayMode uses it, and setListeners needs the layout
        // manager created in initViews.
        initViews();
        initData();
        setListeners();
        applyDisplayMode(displayMode);
        showBannerAd();

        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);

    }

    /**
     * Only mode 1 changes anything; any other value leaves the colours defined in the layout.
     */
    private void applyDisplayMode(int displayMode) {
        if(displayMode == 1){
            infoScrollView.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedSection.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            relatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            relatedTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            relatedHeaderTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsTracker.setScreenName("PlayAnimationYTActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        try{
            // When the player already exists, the current entry is reloaded at the position saved
            // in onPause and the refresh loop, stopped in onStop, is restarted.
            if(youTubePlayer != null && savedPosition >= 0){
                youTubePlayer.loadVideo(currentVideoUrl, savedPosition);
                youTubePlayer.play();
                progressUpdater.run();
            }
        }catch (Exception e){

        }

    }

    //Gán view cho Biến
    public void initViews() {
        // The show passed by the caller under the "video" extra; its link is used as the playlist
        // id, and a missing extra leaves initData with nothing to load.
        currentVideo = (MediaItem) getIntent().getSerializableExtra("video");
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        relatedLayout = (LinearLayout) findViewById(R.id.lnVideoRelated);
        moreButton = (TextView) findViewById(R.id.tvMore);
        relatedRecycler = (RecyclerView) findViewById(R.id.rvVideoRelated);
        allRelatedRecycler = (RecyclerView) findViewById(R.id.rvVideoRelatedAll);
        infoScrollView = (ScrollView) findViewById(R.id.svInfo);
        relatedSection = (LinearLayout) findViewById(R.id.lnRelated);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        qualityButtonLayout=(LinearLayout)findViewById(R.id.lnQuality);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);
        nextChapterLayout = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
        autoPlayLayout = (RelativeLayout) findViewById(R.id.rlCheckBox);
        autoPlayCheckBox = (CheckBox) findViewById(R.id.cbAutoPlay);
        adBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        relatedTitle=findViewById(R.id.tvVideoRelated);
        relatedHeaderTitle = findViewById(R.id.titleRelated);
        seekBar = (SeekBar)findViewById(R.id.sbVideo);
        playPauseButton = (ImageView) findViewById(R.id.ivPlayPauseVideo);
        sizeButton = (ImageView) findViewById(R.id.ivSizeVideo);
        progressText = (TextView)findViewById(R.id.tvVideoProgess);
        backButton = (ImageView) findViewById(R.id.ivBack);
        favoriteButton = (ImageView) findViewById(R.id.ivFavorite);
        animeNameText = (TextView) findViewById(R.id.tvNameAnime);
        loadMoreProgress = (ProgressBar) findViewById(R.id.pbLoadingMore);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        // The strip scrolls horizontally; the full list uses its own vertical manager, kept in a
        // field because the scroll listener queries its positions.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        relatedRecycler.setLayoutManager(linearLayoutManager);
        allRelatedLayoutManager = new LinearLayoutManager(this);
        allRelatedRecycler.setLayoutManager(allRelatedLayoutManager);
        allRelatedRecycler.setItemViewCacheSize(0);
        allRelatedRecycler.hasFixedSize();
        // With nested scrolling off, the vertical list handles its own scrolling, so its scroll
        // listener sees the dy values used for paging.
        allRelatedRecycler.setNestedScrollingEnabled(false);
        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);

    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            if(youTubePlayer != null){
                // Saved here so onResume can restart the same video at the same point.
                savedPosition = youTubePlayer.getCurrentTimeMillis();
            }
        }catch (Exception e){

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters both download receivers and releases the player; any exception is swallowed
        // so super.onDestroy still runs.
        try {
            if(downloadCompleteReceiver != null){
                unregisterReceiver(downloadCompleteReceiver);
            }
            if(downloadStartedReceiver != null){
                unregisterReceiver(downloadStartedReceiver);
            }
            if(youTubePlayer != null){
                youTubePlayer.release();
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    // Gán dữ liệu
    public void initData() {
        // Loads preferences and state, registers the download receivers and, when a show was
        // passed, starts the player and the first playlist page.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        handler = new Handler();
        favoritesManager = new AnimeDatabase(this);
        relatedVideos = new ArrayList<>();
        allRelatedVideos = new ArrayList<>();

        qualitySources = new ArrayList<>();


        // Registered before the null check, so the receivers exist even when no show was passed
        // and are always the ones onDestroy unregisters.
        registerDownloadReceivers();

        if (currentVideo != null) {
            animeNameText.setText(currentVideo.getName());
            playlistUrlTemplate = RemoteConfigKt.getConfigGetItemPlaylist();
            apiKey = RemoteConfigKt.getConfigKeyYt();
            animeName = currentVideo.getName();
            // Copies the cover into the image field, so a favourite saved later from this screen
            // carries the cover.
            currentVideo.setImage(currentVideo.getCover());
            // Favourite state is keyed by the show's link, the same key toggleFavorite removes by.
            if(favoritesManager.isFavorite(currentVideo.getLink())){
                favoriteButton.setImageResource(R.drawable.mn_favorite);
                isFavorite = true;
            }else{
                favoriteButton.setImageResource(R.drawable.mn_no_favorite);
                isFavorite = false;
            }

            // Both remote values are required; without either, the player is never initialized and
            // no playlist is fetched.
            if (playlistUrlTemplate!= null && apiKey != null) {
                // Initialization finishes later through onInitializationSuccess; if the playlist
                // is loaded first, that callback cues its first entry, otherwise
                // PlaylistLoadTask.onPostExecute starts it.
                youTubePlayerView.initialize(apiKey, this);
                new PlaylistLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getLink());
            }
        }

    }

    //Gọi listener
    public void setListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        qualityButtonLayout.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        sizeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        // The bar's values are milliseconds, because progressUpdater sets its maximum to the
        // player's duration.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Records every change, user-driven or not; only the value at the end of a drag
                // reaches the player.
                seekTarget = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
               try {
                   isSeeking = false;
                   if(youTubePlayer != null){
                       // The seek is applied once, on release, rather than on every intermediate
                       // progress change.
                       youTubePlayer.seekToMillis(seekTarget);
                   }
               }catch (Exception e){

               }
            }
        });

        allRelatedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling can load more. Example: with 20 items, first visible
                // position 14 and 6 visible rows, 6 + 14 reaches 20 and the next page is
                // requested.
                if (dy > 0) {
                    visibleItemCount = allRelatedLayoutManager.getChildCount();
                    totalItemCount = allRelatedLayoutManager.getItemCount();
                    firstVisibleItem = allRelatedLayoutManager.findFirstVisibleItemPosition();
                        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                            // An empty token means the last page was already fetched, so nothing
                            // more is requested.
                            if (!nextPageToken.isEmpty()) {
                                if (!loadingMore){
                                    loadingMore = true;
                                    new NextPageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            currentVideo.getLink());
                                }
                            }
                        }
                } else if (dy < 0) {
                    // Scrolling back up hides the load-more spinner, even if a load is still
                    // running.
                    if (loadMoreProgress.getVisibility() == View.VISIBLE)
                        loadMoreProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the refresh loop while the screen is not visible; onResume, loadEpisode and the
        // tasks restart it with run().
        handler.removeCallbacks(progressUpdater);
    }

    //Load tập phim
    private void loadEpisode(MediaItem mediaItem) {
        try{

            // The episode title is used later to build the download file name.
            episodeTitle = getResources().getString(R.string.episode)+" "+mediaItem.getTitle();
            savedPosition = 0;
            // Pending ticks are removed before run() starts a new loop, so the old video's end
            // check cannot fire for the new one.
            handler.removeCallbacks(progressUpdater);
            animeNameText.setText(mediaItem.getTitle()); //hien thi ten tap
            currentVideoUrl = mediaItem.getLink();
            if(youTubePlayer != null){
                youTubePlayer.loadVideo(currentVideoUrl, 0);
                youTubePlayer.play();
                progressUpdater.run();
            }
        }catch (Exception e){

        }

    }

    @Override
    public void onBackPressed() {
        try{
            // In fullscreen, Back only leaves fullscreen and keeps the screen open.
            if (fullscreen && youTubePlayer != null) {
                youTubePlayer.setFullscreen(false);
                return;
            }
        }catch (Exception e){

        }
        // exitWithAd calls finish in both of its branches before the default back handling runs.
        exitWithAd();
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            infoScrollView.setVisibility(View.GONE);
            relatedSection.setVisibility(View.VISIBLE);
        } else if (v == closeButton) {
            infoScrollView.setVisibility(View.VISIBLE);
            relatedSection.setVisibility(View.GONE);
        } else if (v == forwardLayout) { //tua den 10s sau
            fastForward();
        } else if (v == nextChapterLayout) { //Chuyen tap tiep theo
            playNextEpisode();
        } else if (v == rewindLayout) { //tua ve 10s truoc
            rewind();
        }else if(v == playPauseButton){ //Play / Pause
            togglePlayPause();
        }else if(v == sizeButton){ //fullscreen
            toggleFullscreen();
        }else if(v == backButton){ //Back ve activity truoc
            exitWithAd();
            this.finish();
        }else if(v == favoriteButton){
            toggleFavorite();
        }else if(v == downloadLayout){ //Click vao download
            // Passes the video id of the playing entry to the quality lookup; the dialog opens
            // only after that task finds sources.
            new QualityLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideoUrl);
        }
    }

    private void toggleFavorite() {
        try{
            // The flag is flipped first and the new state then persisted: adding stores the whole
            // show, removing deletes it by link.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoritesManager.addFavorite(currentVideo);
                favoriteButton.setImageResource(R.drawable.mn_favorite);
                Toast.makeText(this, R.string.add_favorite, Toast.LENGTH_SHORT).show();
            } else {
                favoritesManager.removeFavorite(currentVideo.getLink());
                favoriteButton.setImageResource(R.drawable.mn_no_favorite);
                Toast.makeText(this, R.string.remove_favorite, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){

        }

    }

    // Hiện hộp thoại chọn chất lượng video để tải về
    private void showQualityDialog() {
        AlertDialog.Builder qualityDialogBuilder;
        // The labels are built in the same order as qualitySources, so the index the dialog
        // returns selects the matching source.
        int qualityCount = qualitySources.size();
        final CharSequence[] qualityLabels = new CharSequence[qualityCount];
        for (int i = 0; i< qualityLabels.length; i++){
            qualityLabels[i] = qualitySources.get(i).getQuality();
        }
        // Both branches build the same dialog; the night mode only adds the night dialog style.
        if(displayMode == 1){
            qualityDialogBuilder = new AlertDialog.Builder(PlayAnimationYTActivity.this, R.style.AlertDialogStyleNight);
            qualityDialogBuilder
                    .setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualityLabels, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking an item starts the download at once; there is no separate
                            // confirm button, only Cancel.
                            selectedSourceUrl = qualitySources.get(which).getSrc();
                            startDownload();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);

        }else{
            qualityDialogBuilder = new AlertDialog.Builder(PlayAnimationYTActivity.this);
            qualityDialogBuilder
                    .setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualityLabels, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedSourceUrl = qualitySources.get(which).getSrc();
                            startDownload();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);

        }

        AlertDialog dialog = qualityDialogBuilder.create();
        dialog.show();
    }

    private void registerDownloadReceivers() {
        try {
            // The DownloadManager obtained here is the one doDownload enqueues built-in downloads
            // with.
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        } catch (Exception e) {

        }

    }

    private void startDownload() {
        try {
            // A missing or empty source shows the "not downloadable" toast; any exception below
            // shows the same toast.
            if (selectedSourceUrl != null && !selectedSourceUrl.isEmpty()) {
                // On API 23 and later, write permission is requested with request code 1 when
                // missing; onRequestPermissionsResult runs doDownload for that code once it is
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] PERMISSIONS = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                    }else{
                        doDownload();
                    }
                }else{
                    doDownload();
                }
            }else{
                Toast.makeText(PlayAnimationYTActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(PlayAnimationYTActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void doDownload() {
        if(AppUtils.isExternalStorageMounted()){
            // Example: with animeName "Show" and an episode string "Ep", the first entry loaded by
            // PlaylistLoadTask gives "Show_Ep-12", while an entry opened through loadEpisode gives
            // "Show_Ep 12".
            String videoName = animeName + "_" +episodeTitle;
            // The default value 0 selects the system DownloadManager; any other stored value uses
            // VideoDownloadTask.
            boolean builtinMethod = prefs.getInt("mode_download", 0) == 0;
            if (builtinMethod) {
                Uri uri = Uri.parse(selectedSourceUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading)
                                + " "
                                + videoName)
                        .setDescription(currentVideo.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName,
                                "/Anime VietSub/" + videoName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // The counter is advanced before use, so every custom download in this process
                // gets a new id.
                downloadCounter++;
                VideoDownloadTask downloadTask = new VideoDownloadTask(this, downloadCounter, videoName, selectedSourceUrl);
                //noinspection unchecked
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Registers the running task with its id in the shared list kept by AppUtils.
                AppUtils.items.add(new DownloadTaskEntry(downloadTask, downloadCounter));
            }
            Toast.makeText(PlayAnimationYTActivity.this, R.string.start_download, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(PlayAnimationYTActivity.this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }

    }

    private void playNextEpisode() {
        // "Last" means the last entry loaded so far; relatedVideos grows as pages load, so later
        // pages extend the range.
        if (currentIndex < relatedVideos.size() - 1) {
            currentIndex++;
            loadEpisode(relatedVideos.get(currentIndex));
        } else {
            handler.removeCallbacks(progressUpdater);
            Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same step as playNextEpisode, but silent at the end of the list; only the refresh loop is
     * stopped.
     */
    private void autoPlayNext() {
        if (currentIndex < relatedVideos.size() - 1) {
            currentIndex++;
            loadEpisode(relatedVideos.get(currentIndex));
        } else {
            handler.removeCallbacks(progressUpdater);
        }
    }

    private void togglePlayPause() {
        try {
            if (youTubePlayer != null) {
                if (youTubePlayer.isPlaying()) {
                    // The icon is set at once instead of waiting up to 400 ms for the next refresh
                    // tick.
                    youTubePlayer.pause();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                } else {
                    youTubePlayer.play();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                }
            }
        } catch (Exception e) {

        }
    }

    private void toggleFullscreen() {
        try {
            if (youTubePlayer != null) {
                // The player's OnFullscreenListener also writes this flag, so system-driven
                // changes keep it accurate.
                if (fullscreen) {
                    fullscreen = false;
                    youTubePlayer.setFullscreen(false);
                }
                else {
                    fullscreen = true;
                    youTubePlayer.setFullscreen(true);
                }
            }
        } catch (Exception e) {

        }
    }

    private void fastForward() {
        try {
            if (youTubePlayer != null) {
                int currentPosition = youTubePlayer.getCurrentTimeMillis();
                // Example: at 95000 ms of a 100000 ms video, 105000 is clamped to 100000.
                currentPosition += 10000;
                if (currentPosition >= youTubePlayer.getDurationMillis()) {
                    currentPosition = youTubePlayer.getDurationMillis();
                }
                youTubePlayer.seekToMillis(currentPosition);
            }
        } catch (Exception e) {

        }
    }

    private void rewind() {
        try {
            if (youTubePlayer != null) {
                int currentPosition = youTubePlayer.getCurrentTimeMillis();
                // Example: at 4000 ms, 4000 - 10000 gives -6000, which is clamped to 0.
                currentPosition -= 10000;
                if (currentPosition <= 0) {
                    currentPosition = 0;
                }
                youTubePlayer.seekToMillis(currentPosition);
            }
        } catch (Exception e) {

        }
    }

    // Hiện quảng cáo Banner
    private void showBannerAd() {
        try {
            // The banner needs both enough days since install, compared with a remote limit, and
            // AppUtils.shouldShowAds.
            long installDays = AppUtils.getInstallDays(this);
            long limitInstallDays = RemoteConfigKt.getLimitTimeInstall();
            if (installDays >= limitInstallDays && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adBannerLayout);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // The failure-recovery base class uses this provider to re-initialize the same player
        // view.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
       try{
           youTubePlayer = player;
           // Setup runs only for a fresh player; a restored player skips cueing, the fullscreen
           // listener and the first refresh tick.
           if (!wasRestored && youTubePlayer != null) {
               // Cues rather than plays; if the playlist has not loaded yet, currentVideoUrl is
               // still empty.
               youTubePlayer.cueVideo(currentVideoUrl);
               seekBar.setMax(youTubePlayer.getDurationMillis());
               youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                   @Override
                   public void onFullscreen(boolean isFullscreen) {
                       fullscreen = isFullscreen;
                   }
               });
               youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
               progressUpdater.run();
           }
       }catch (Exception e){

       }

    }

    @Override
    public void onVideoSelected(MediaItem item, int position) {
        // Switches back from the list panel to the info panel before playing the chosen entry.
        if(relatedSection.getVisibility() == View.VISIBLE){
        relatedSection.setVisibility(View.GONE);
        }
        if(infoScrollView.getVisibility() == View.GONE){
            infoScrollView.setVisibility(View.VISIBLE);
        }
        // Both lists start with the same first page in the same order, so a position from either
        // adapter indexes the same entry in relatedVideos.
        currentIndex = position;
        loadEpisode(item);
    }

    /**
     * No action for this callback or the remaining interface callbacks below.
     */
    @Override
    public void onVideoPlay(MediaItem item) {

    }

    @Override
    public void onVideoFavorite(MediaItem item) {

    }

    @Override
    public void onPositionSelected(int position) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in startDownload; an empty grant array, from a cancelled
        // request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    doDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    private void exitWithAd() {
        long installDays = AppUtils.getInstallDays(this);
        long limitInstallDays = RemoteConfigKt.getLimitTimeInstall();
        long waitingTime = RemoteConfigKt.getLimitTimeShowAd();
        // Times are in whole minutes; the default is the current minute, so with no stored start
        // time the elapsed time is 0. Example: stored 1000, now 1012, gives 12, which passes a
        // waiting time of 10.
        long timeStartShowAd = prefs.getLong("start_time_show_ad", System.currentTimeMillis()/60000);
        long durationOpenApp = System.currentTimeMillis()/60000 - timeStartShowAd;
        // The ad branch needs all three checks: ads allowed, enough days since install and enough
        // minutes elapsed.
        if (AppUtils.shouldShowAds(this) && installDays >= limitInstallDays && durationOpenApp >= waitingTime) {
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            // The back event is handed to the StartAppAd object before the screen finishes.
            startAppAd.onBackPressed();
            finish();
        }else{
            finish();
        }
    }


    /**
     * Fetches the first page of the playlist, fills both lists, selects the first entry and
     * attaches the adapters.
     */
    class PlaylistLoadTask extends AsyncTask<String, Void, Boolean> {
        private PlaylistLoadTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the strip while loading; onPostExecute swaps them back whatever
            // the result.
            loadingProgress.setVisibility(View.VISIBLE);
            relatedRecycler.setVisibility(View.GONE);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Both lists are cleared before the request, so a rerun replaces the lists instead of
            // appending.
            allRelatedVideos.clear();
            relatedVideos.clear();
            try {
                if (!AppUtils.isNetworkAvailable(PlayAnimationYTActivity.this)) {
                    return false;
                }
                // Requests 20 entries; nextPageToken is still empty on the first run, so the first
                // page is fetched.
                String url = playlistUrlTemplate.replace("#RESULT", "20");
                url = url.replace("#KEY", apiKey);
                url = url.replace("#PLAYLIST_ID", params[0]);
                url = url.replace("#TOKEN", nextPageToken);
                String response = HttpHelper.getInstance().getResponse(url, null);
                if (response != null) {
                    JSONObject json = new JSONObject(response);
                    // A response without "nextPageToken" marks the last page, which stops the
                    // scroll listener from loading more.
                    if(json.has("nextPageToken")){
                        nextPageToken = json.getString("nextPageToken");
                    }else{
                        nextPageToken = "";
                    }
                    if (json.has("items")) {
                        JSONArray jItems = json.getJSONArray("items");
                        for (int i = 0; i < jItems.length(); i++) {
                            JSONObject item = jItems.getJSONObject(i);
                            if (item.has("snippet")) {
                                JSONObject snippet = item.getJSONObject("snippet");
                                MediaItem mediaItem = new MediaItem();
                                // Each entry keeps the video id as link, the high thumbnail as
                                // image and the channel title as name; a missing field throws,
                                // ends the loop and keeps the entries parsed so far.
                                mediaItem.setLink(snippet.getJSONObject("resourceId").getString("videoId"));
                                mediaItem.setTitle(snippet.getString("title"));
                                mediaItem.setView("");
                                mediaItem.setImage(snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url"));
                                mediaItem.setName(snippet.getString("channelTitle"));
                                allRelatedVideos.add(mediaItem);
                                relatedVideos.add(mediaItem);
                            }
                        }
                    }
                }

                // The first entry becomes current, which onPostExecute plays and
                // onInitializationSuccess can cue.
                if(relatedVideos.size() > 0 ){
                    currentIndex = 0;
                    currentVideoUrl = relatedVideos.get(currentIndex).getLink();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            // Only a missing network returns false; a null response or a parse error still returns
            // true.
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    Toast.makeText(PlayAnimationYTActivity.this,
                            R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                relatedRecycler.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
                // An empty video id means nothing could be loaded, shown as the broken-episode
                // toast.
                if(currentVideoUrl != null && !currentVideoUrl.isEmpty()){
                    animeNameText.setText(relatedVideos.get(currentIndex).getTitle());
                    // Uses "-" between the episode word and the title, while loadEpisode uses a
                    // space.
                    episodeTitle = getResources().getString(R.string.episode)+"-"+relatedVideos.get(currentIndex).getTitle();
                    if(youTubePlayer != null){
                        youTubePlayer.loadVideo(currentVideoUrl, 0);
                        youTubePlayer.play();
                        progressUpdater.run();
                    }
                }else{
                    Toast.makeText(PlayAnimationYTActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
                }
                // The adapter over relatedVideos (mode 0) goes to the vertical list and the one
                // over allRelatedVideos (mode 1) to the strip; NextPageLoadTask refreshes the
                // first through relatedAdapter.
                relatedAdapter = new VideoListAdapter(PlayAnimationYTActivity.this, relatedVideos, PlayAnimationYTActivity.this,0);
                allRelatedRecycler.setAdapter(relatedAdapter);
                allRelatedAdapter = new VideoListAdapter(PlayAnimationYTActivity.this, allRelatedVideos, PlayAnimationYTActivity.this,1);
                relatedRecycler.setAdapter(allRelatedAdapter);
            }catch (Exception e){

            }

        }

    }

    /**
     * Appends the page named by nextPageToken to relatedVideos only and refreshes the vertical
     * list.
     */
    class NextPageLoadTask extends AsyncTask<String, Void, Boolean> {
        private final ArrayList<MediaItem> pageItems = new ArrayList<>();

        private NextPageLoadTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadMoreProgress.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayAnimationYTActivity.this)) {
                    return false;
                }
                // The same request as PlaylistLoadTask, except that the token now names the next
                // page.
                String url = playlistUrlTemplate.replace("#RESULT", "20");
                url = url.replace("#KEY", apiKey);
                url = url.replace("#PLAYLIST_ID", params[0]);
                url = url.replace("#TOKEN", nextPageToken);
                // The new token replaces the old one before parsing, so the next scroll asks for
                // the following page.
                String response = HttpHelper.getInstance().getResponse(url, null);
                if (response != null) {
                    JSONObject json = new JSONObject(response);
                    if(json.has("nextPageToken")){
                        nextPageToken = json.getString("nextPageToken");
                    }else{
                        nextPageToken = "";
                    }
                    if (json.has("items")) {
                        JSONArray jItems = json.getJSONArray("items");
                        for (int i = 0; i < jItems.length(); i++) {
                            JSONObject item = jItems.getJSONObject(i);
                            if (item.has("snippet")) {
                                JSONObject snippet = item.getJSONObject("snippet");
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.setLink(snippet.getJSONObject("resourceId").getString("videoId"));
                                mediaItem.setTitle(snippet.getString("title"));
                                mediaItem.setView("");
                                mediaItem.setImage(snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url"));
                                mediaItem.setName(snippet.getString("channelTitle"));
                                pageItems.add(mediaItem);
                            }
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
                Toast.makeText(PlayAnimationYTActivity.this,
                        R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            loadMoreProgress.setVisibility(View.GONE);
            // Cleared whatever the result, so a failed load can be retried by scrolling again.
            loadingMore = false;
            relatedVideos.addAll(pageItems);
            // The adapter is created here only if PlaylistLoadTask never attached one.
            if(relatedAdapter != null){
                relatedAdapter.notifyDataSetChanged();
            }else{
                relatedAdapter = new VideoListAdapter(PlayAnimationYTActivity.this, relatedVideos, PlayAnimationYTActivity.this,0);
                allRelatedRecycler.setAdapter(relatedAdapter);
            }
        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // A recoverable error shows the library's dialog with request code 1; onActivityResult
        // re-initializes the player when that code returns.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            Toast.makeText(this, "Error Intializing Youtube Player", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for request code 1 whatever the result code, so the player is re-initialized even
        // if the user dismissed the recovery dialog.
        if (requestCode == 1) {
            YouTubePlayer.Provider youTubeView = getYouTubePlayerProvider();

            youTubeView.initialize(apiKey, this);
        }
    }

    /**
     * Looks up downloadable sources for one video id and then opens the quality dialog or reports
     * that none were found.
     */
    class QualityLoadTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;

        private QualityLoadTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The download control is disabled while the lookup runs so repeated taps do not start
            // parallel lookups; onPostExecute re-enables it.
            downloadLayout.setEnabled(false);
            progressDialog = new ProgressDialog(PlayAnimationYTActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.loading_quality_download));
            progressDialog.setCancelable(true);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {
                qualitySources.clear();
                String url = RemoteConfigKt.getConfigVideo();
                String defaultLink = RemoteConfigKt.getConfigGetLinkAnimeDefault();
                String getLinkUrl =  RemoteConfigKt.getAnimatonYtLink();
                // Without the base URL or the link template nothing is requested, and
                // onPostExecute then shows the "no quality" toast.
                if(url == null || url.isEmpty() || getLinkUrl == null){
                    return null;
                }
                // The request is the base URL followed by the link template with #ID replaced by
                // the video id; a null response is retried once on the default base URL when one
                // is configured.
                String data = HttpHelper.getInstance().getResponse(url+getLinkUrl.replace("#ID", params[0]), null);
                if(data == null){
                    if(defaultLink != null && !defaultLink.isEmpty()){
                        data = HttpHelper.getInstance().getResponse(defaultLink+getLinkUrl.replace("#ID", params[0]), null);
                    }
                }
                if(data != null){
                    JSONArray jSources;
                    try {
                        JSONObject object = new JSONObject(data);
                        // Expects an object whose "data" array holds entries with a "sources"
                        // array; only the first data entry is read.
                        jSources = object.getJSONArray("data");
                        if (jSources.length() > 0) {
                            JSONObject jServer = jSources.getJSONObject(0);
                            if (jServer.has("sources")) {
                                jSources = jServer.getJSONArray("sources");
                                if (jSources.length() > 0) {
                                    for (int i = 0; i < jSources.length(); i++) {
                                        JSONObject jSource = jSources.getJSONObject(i);
                                        // Only sources whose "file" starts with "http" are kept,
                                        // each with its "label" as the quality shown in the
                                        // dialog.
                                        if (jSource.getString("file") != null && jSource.getString("file").startsWith("http")) {
                                            QualitySource qualitySource = new QualitySource();
                                            qualitySource.setSrc(jSource.getString("file"));
                                            qualitySource.setQuality(jSource.getString("label"));
                                            qualitySources.add(qualitySource);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Re-enabled before the try block so the control works again even if showing the
            // dialog fails.
            downloadLayout.setEnabled(true);
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if(qualitySources.size() >0 ) {
                    showQualityDialog();
                }else{
                    Toast.makeText(PlayAnimationYTActivity.this,
                            R.string.not_find_quality_download, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }
        }

    }



}
