/*
 * Plays the episodes of one anime whose MediaItem and page link arrive in the launching intent. On
 * create, EpisodeLoadTask scrapes the page for its servers and episode links, splits the first
 * server's list into playlists of up to 100, and fills the playlist and chapter grids. It then
 * either offers to resume the saved episode or starts PlayerLoadTask on the page link.
 * PlayerLoadTask reads an episode page's CSRF token and player ids, posts them to the load_player
 * endpoint and hands the resulting links to the player. Episode picks, server and playlist
 * switches, seeking, downloads and watched history all work on the same activity fields: lists
 * changed in place, plus episodeIndex, playlistIndex and qualityIndex.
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
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.ChapterAdapter;
import unnamed.ChapterGroup;
import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.DownloadTaskEntry;
import unnamed.Episode;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.PlaybackController;
import unnamed.PlaylistAdapter;
import unnamed.PlayerEventListener2;
import unnamed.RemoteConfigKt;
import unnamed.ScreenLockHelper;
import unnamed.SliderControl;
import unnamed.VideoDownloadTask;
import unnamed.VideoItemListener;

/**
 * Episode picks arrive through VideoItemListener and playlist picks through
 * SliderControl.onPositionSelected. The inner AsyncTasks read and change these fields directly, both
 * on worker threads and in onPostExecute.
 */
public class PlayAnimeS9Activity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {
    private LinearLayout movieInfoLayout;
    private TextView movieTitleView;
    private TextView movieContentView;
    private ImageView closeButton;
    private ProgressBar loadingBar;
    private RecyclerView chapterRecycler;
    private RecyclerView.LayoutManager chapterLayoutManager;
    private TextView titleView;
    private TextView viewCountView;
    private TextView moreView;
    /**
     * The MediaItem from the "video" extra; its link keys the watched-chapter and history records,
     * and its name and description fill the titles.
     */
    private MediaItem video;
    private RelativeLayout videoInfoLayout;
    private LinearLayout nextChapterLayout;
    private LinearLayout downloadLayout;
    private LinearLayout qualityLayout;
    private LinearLayout rewindLayout;
    private LinearLayout forwardLayout;
    private LinearLayout serverLayout;
    private LinearLayout bugLayout;
    private LinearLayout adsBannerLayout;
    private ScrollView infoScroll;
    /**
     * Index into serverNames and into the string keys of serverEpisodes; it starts at 0, the
     * server EpisodeLoadTask shows first.
     */
    private int selectedServer;
    private TextView serverText;
    /**
     * Position of the chosen key in qualityUrls, counted in insertion order; passed to the
     * player's setUp and used as the checked row of the quality dialog.
     */
    private int qualityIndex = 0;
    /**
     * Index of the playing episode within its playlist (playingPlaylistIndex), not within all
     * episodes of the server.
     */
    private int episodeIndex = 0;
    /**
     * All episodes of the selected server, before they are split into playlists.
     */
    private ArrayList<Episode> episodes;
    /**
     * Episodes of the playlist at playlistIndex; chapterAdapter holds this same list object, so it
     * is cleared and refilled in place, never replaced.
     */
    private ArrayList<Episode> currentEpisodes;
    private ChapterAdapter chapterAdapter;
    private MyJZVideoPlayerStandard videoPlayer;
    private LinearLayout loadingPlayerLayout;
    /**
     * Quality label to stream URL, kept in insertion order so positions match qualityIndex;
     * PlayerLoadTask replaces its content on the UI thread.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private String movieLink;
    private int displayMode;
    private Tracker analyticsTracker;
    private AnimeDatabase historyStore;
    /**
     * Watched markers keyed "playlist-episode", e.g. "1-5", with the key repeated as the value;
     * the chapter adapter gets this map.
     */
    private HashMap<String, String> watchedMap;
    /**
     * Episode lists per server, keyed by the server's position as a string ("0", "1", ...), in the
     * same order as serverNames.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    private ArrayList<String> serverNames;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private PlaylistAdapter playlistAdapter;
    private RecyclerView playlistRecycler;
    private RecyclerView.LayoutManager playlistLayoutManager;
    /**
     * Groups of at most 100 consecutive episodes of the selected server, shown by playlistAdapter.
     */
    private ArrayList<ChapterGroup> playlists;
    /**
     * Index of the shown playlist; joined with an episode index to form the watched keys and
     * stored with the history record.
     */
    private int playlistIndex = 0;
    /**
     * Index of the playlist that holds the playing episode; it is stored with the history record
     * and differs from playlistIndex after another playlist or server is shown.
     */
    private int playingPlaylistIndex = 0;
    // The PlayerLoadTask started last; results of earlier ones are dropped.
    private PlayerLoadTask activePlayerTask;
    private ProgressBar playlistLoading;
    private LinearLayout infoLayout;
    private LinearLayout playlistLayout;
    private LinearLayout episodeLayout;
    private TextView playlistTitle;
    private TextView episodeTitle;
    private CheckBox autoPlayCheck;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    /**
     * Id source for the app's own download tasks; each such download increments it first, so the
     * first id is 601, and being static it keeps counting across activity instances in one
     * process.
     */
    public static int downloadCounter = 600;
    private DownloadManager downloadManager = null;
    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Registered for DownloadManager's completion broadcast in registerDownloadReceivers and
     * unregistered in onDestroy; the toast names this activity's video when a download this
     * screen queued finishes.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, PlayAnimeS9Activity.this.getResources().getString(R.string.download_video) + " " + video.getName() + " " + PlayAnimeS9Activity.this.getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered for DownloadManager's notification-clicked broadcast; it shows a downloading
     * toast with the video name.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + video.getName(), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Joined as movieName + "_" + episodeName to form the download file name.
     */
    private String movieName = "";
    private String episodeName = "";
    /**
     * Set just before a next or previous episode load so PlayerLoadTask.onPostExecute runs its
     * extra player calls for that case, then clears both flags.
     */
    private boolean nextRequested = false;
    private boolean previousRequested = false;
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Playback position for the next player setup, or -1 for none; set only when resuming from
     * history and reset after one use.
     */
    private long resumePosition = -1L;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);
        analyticsTracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // bindViews must run first: initData writes into the bound views and reads the intent's
        // video, and bindClickListeners and applyTheme use the same views.
        bindViews();
        initData();
        bindClickListeners();
        applyTheme(displayMode);
        // The interstitial is loaded now and loaded again in exitWithAd before it is used.
        checkAds();
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    public void bindViews() {
        // Either extra may be missing; initData fills the titles only when video is non-null.
        video = (MediaItem) getIntent().getSerializableExtra("video");
        movieLink = getIntent().getStringExtra("link");
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        moreView = (TextView) findViewById(R.id.tvMore);
        chapterRecycler = (RecyclerView) findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        nextChapterLayout = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
        qualityLayout = (LinearLayout) findViewById(R.id.lnQuality);
        infoScroll = (ScrollView) findViewById(R.id.svInfo);
        serverLayout = (LinearLayout) findViewById(R.id.lnServer);
        bugLayout = (LinearLayout) findViewById(R.id.lnBug);
        serverText = (TextView) findViewById(R.id.tvServer);
        adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);
        // Six episode buttons per row; nested scrolling is off so the grid scrolls with the
        // surrounding layout rather than on its own.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);

        movieInfoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (TextView) findViewById(R.id.titleMovie);
        movieContentView = (TextView) findViewById(R.id.contentMovie);
        loadingPlayerLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());

        playlistLoading = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistRecycler = (RecyclerView) findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        infoLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitle = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitle = (TextView) findViewById(R.id.tvTitleEpisode);
        autoPlayCheck = (CheckBox) findViewById(R.id.cbAutoPlay);

        // The sensor listener is only created here; onResume registers it for the accelerometer
        // and onPause unregisters it.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @SuppressLint("UseSparseArrays")
    public void initData() {
        // The same preferences file also holds mode_download and start_time_show_ad, read by
        // downloadVideo and exitWithAd.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        // Registered once per onCreate, which matches the unregister calls in onDestroy.
        registerDownloadReceivers();
        // Every collection exists before EpisodeLoadTask starts, since its background work clears
        // and fills them.
        qualityUrls = new LinkedHashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        episodes = new ArrayList<>();
        currentEpisodes = new ArrayList<>();
        playlists = new ArrayList<>();
        if (video != null) {
            titleView.setText(video.getName());
            viewCountView.setText(video.getDescription());
            movieContentView.setText(video.getDescription());
            movieTitleView.setText(video.getName());
            movieName = video.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(video.getName());
            }
        }
        // THREAD_POOL_EXECUTOR lets this task run beside the others instead of queuing behind them
        // on AsyncTask's serial executor.
        new EpisodeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    public void bindClickListeners() {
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
     * Other mode values leave the colours defined by the layout untouched.
     */
    private void applyTheme(int displayMode) {
        // 1 is the night display mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reports one screen view to Analytics under this name.
        analyticsTracker.setScreenName("PlayAnimeS9Activity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Any exception from the sensor or player calls is swallowed, so resuming carries on even
        // if registration fails.
        try {
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so the sensor listener is active only while the activity is in
        // front.
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    @Override
    protected void onDestroy() {
        // The receivers were registered in initData; unregistering them here keeps them from
        // outliving the activity.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        if (downloadStartReceiver != null)
            unregisterReceiver(downloadStartReceiver);
        // The current URL is handed to JZVideoPlayer.clearSavedProgress with this context before
        // MyJZVideoPlayerStandard.releaseAllVideos runs, the same call playEpisode makes before
        // switching episodes.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by identity against the bound views; any other view does nothing.
        if (v == moreView) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityLayout) {
            showQualityDialog();
        } else if (v == nextChapterLayout) {
            playNextEpisode();
        } else if (v == downloadLayout) {
            startDownload();
        } else if (v == serverLayout) {
            // serverEpisodes stays empty until EpisodeLoadTask finds at least one server section.
            if (serverEpisodes.size() > 0)
                showServerDialog();
            else
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
        } else if (v == closeButton) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (v == forwardLayout) {
            fastForward();
        } else if (v == rewindLayout) {
            rewind();
        } else if (v == bugLayout) {
            reportBug();
        }
    }

    private void reportBug() {
        try {
            // The report carries the raw zero-based episodeIndex and playlistIndex and the video
            // name.
            String message = "Báo cáo tập phim bị hỏng: \nTập " + episodeIndex + " | " + playlistIndex + " trong phim " + video.getName() + " tại SV2";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            // If no activity can take ACTION_SEND, the catch below shows a no-email toast.
            if (emailIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns one episode page URL into playable links in qualityUrls and sets up the player with
     * them; the links are collected per task and replace qualityUrls on the UI thread.
     */
    private class PlayerLoadTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and copied into qualityUrls on the UI thread.
        private final LinkedHashMap<String, String> loadedUrls = new LinkedHashMap<>();
        private int loadedIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activePlayerTask = this;
            // Download and seek buttons stay disabled while loading and are re-enabled in
            // onPostExecute whatever the result.
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Offline returns false; onPostExecute then toasts but still sets up the player
                // with an empty map.
                if (AppUtils.isNetworkAvailable(PlayAnimeS9Activity.this)) {
                    Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(params[0], null));
                    if (document != null) {
                        // The token comes from the first meta tag named csrf-token; without one it
                        // stays empty and the POST is skipped.
                        Elements metaElements = document.select("meta");
                        String csrfToken = "";
                        String ep = "";
                        String id = "";
                        if (metaElements != null) {
                            for (Element element : metaElements) {
                                if (element.hasAttr("name") && element.attr("name").equals("csrf-token")) {
                                    csrfToken = element.attr("content");
                                    break;
                                }
                            }
                        }
                        // The player section's data-id and data-episode attributes identify the
                        // episode for the POST.
                        Element mediaElement = document.select("div#content section.episode-player").first();
                        if (mediaElement != null) {
                            id = mediaElement.attr("data-id");
                            ep = mediaElement.attr("data-episode");
                        }
                        // All three values must be non-empty; otherwise no link is added and the
                        // Error fallback below applies.
                        if (!csrfToken.isEmpty() && !ep.isEmpty() && !id.isEmpty()) {
                            final String DOMAIN = RemoteConfigKt.getConfigDomain9();
                            // The page URL goes along with the token and ids to
                            // HttpHelper.postPlayerRequest.
                            String mediaJson = HttpHelper.getInstance().postPlayerRequest(DOMAIN + "/anime/load_player", csrfToken, id, ep, params[0]);
                            if (mediaJson != null) {
                                JSONObject mediaObject = new JSONObject(mediaJson);
                                // The reply must have complete set to true; its player field is
                                // iframe HTML, not a bare URL.
                                if (mediaObject.has("complete") && mediaObject.getBoolean("complete")) {
                                    String link = mediaObject.getString("player");
                                    if (link != null && link.contains("src")) {
                                        // Take the iframe source, skipping the opening quote after "src="
                                        link = link.substring(link.indexOf("src=") + 5, link.indexOf("allowfullscreen")).replaceAll("\\\"", "");
                                        // Only results starting with http are kept, so a relative
                                        // or empty src adds nothing.
                                        if (link.startsWith("http")) {
                                            // Drive and Docs links go through
                                            // AppUtils.resolveVideoSource before being stored.
                                            if (link.contains("drive.google.com") || link.contains("docs.google.com")) {
                                                link = AppUtils.resolveVideoSource(link);
                                            }
                                            // Every link is stored under the single key SD, so
                                            // this task leaves at most one entry.
                                            loadedUrls.put("SD", link);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Picks the first key containing 720 as the default, counting in insertion
                    // order; keys SD, 720p, 1080p would give index 1, and with only SD it stays 0.
                    loadedIndex = 0;
                    if (loadedUrls.size() > 0) {
                        int i = 0;
                        for (String key : loadedUrls.keySet()) {
                            if (key.contains("720")) {
                                loadedIndex = i;
                                break;
                            }
                            i++;
                        }
                    } else {
                        // With no link found, one Error entry holding the remote-config error link
                        // keeps the player's list non-empty.
                        loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The same Error entry when the exception came before any link was added.
                if (loadedUrls.isEmpty()) {
                    loadedUrls.put("Error", RemoteConfigKt.getConfigLinkError());
                }
            }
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
                Toast.makeText(PlayAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            downloadLayout.setEnabled(true);
            forwardLayout.setEnabled(true);
            rewindLayout.setEnabled(true);
            String title = titleView.getText().toString();
            // When the action bar has a title it replaces titleView's text as the name given to
            // the player.
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null)
                title = getSupportActionBar().getTitle().toString();
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.reset();
            // resumePosition is written into the player before setUp and then reset, so a history
            // resume affects only this load.
            if (resumePosition != -1) {
                videoPlayer.seekToInAdvance = resumePosition;
                resumePosition = -1;
            }
            // The list position is always 0, with qualityIndex choosing the quality.
            videoPlayer.setUp(qualityUrls, title, 0, qualityIndex);
            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
            videoPlayer.onStateNormal();
            // The cover loads only for a non-empty URL, fitted and centre-cropped by Picasso into
            // the player's image view.
            if (video.getCover() != null && !video.getCover().isEmpty())
                Picasso.get().load(video.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
            // Runs only for loads started by next or previous; both flags are cleared together so
            // the following load starts normally.
            if (nextRequested || previousRequested) {
                nextRequested = false;
                previousRequested = false;
                videoPlayer.setState(JZVideoPlayer.STATE_ERROR);
                videoPlayer.startVideo();
            }
            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to an episode of the current playlist: keeps its name for downloads, hands the
     * current URL to JZVideoPlayer.clearSavedProgress, resets quality state, then starts the
     * history and player tasks side by side.
     */
    private void playEpisode(Episode episode, int position) {
        episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null)
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        episodeIndex = position;
        playingPlaylistIndex = playlistIndex;
        qualityIndex = 0;
        // Cleared so the quality dialog shows nothing from the old episode while PlayerLoadTask
        // runs.
        qualityUrls.clear();
        // History marking runs alongside the player load; both rely on playlistIndex, which is
        // already current here.
        new HistorySaveTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    @Override
    public void onItemSelected(Episode episode, int position) {
        playEpisode(episode, position);
    }

    /**
     * Only the two-argument pick is used; this overload, refresh and stop do nothing here.
     */
    @Override
    public void onItemSelected(Episode episode) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {

    }

    /**
     * Rows are qualityUrls keys in insertion order, so a row's index matches qualityIndex.
     */
    private void showQualityDialog() {
        CharSequence qualities[] = new CharSequence[qualityUrls.size()];
        int position = 0;
        for (String qualityKey : qualityUrls.keySet()) {
            qualities[position] = qualityKey;
            position++;
        }
        // An empty qualityUrls, e.g. between qualityUrls.clear() and the end of a player load,
        // gives a no-quality toast instead.
        if (position > 0) {
            // The two branches differ only in dialog style; mode 1 uses the night style.
            if (displayMode != 1) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Picking the checked row just closes the dialog; a new row is
                                    // passed to videoPlayer.changeUrl, and any exception there is
                                    // ignored.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        videoPlayer.changeUrl(qualityIndex);
                                    }
                                } catch (Exception ignored) {
                                }

                                dialog.dismiss();
                            }

                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            } else {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {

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

                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the download action, the home-up arrow included, saves progress and
        // leaves.
        if (item.getItemId() == R.id.downloadAnime) {
            startDownload();
        } else {
            saveProgress();
            exitWithAd();
            finish();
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
        // When JZVideoPlayer.backPress() returns true the press is consumed here and no progress is
        // saved.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // Progress is stored before exitWithAd, which finishes the activity.
        saveProgress();
        exitWithAd();
        super.onBackPressed();
    }

    /**
     * Stores the current episode and play time as this video's single history record, which
     * showResumeDialog offers on the next visit.
     */
    private void saveProgress() {
        try {
            // An episodeIndex past the end of the playing episode's playlist, e.g. after a server
            // switch shrank it, saves nothing.
            if (playingPlaylistIndex < playlists.size() && episodeIndex < playlists.get(playingPlaylistIndex).getChapterArrayList().size()) {
                Episode episode = playlists.get(playingPlaylistIndex).getChapterArrayList().get(episodeIndex);
                // The Episode is stamped with its in-playlist position and playlist index so
                // PlaylistSwitchTask can restore both.
                episode.setPosition(episodeIndex);
                episode.setPlaylist(playingPlaylistIndex);
                // A record that exists and has a link is updated, otherwise a new one is added;
                // any database error is ignored.
                if (historyStore.getEpisodeHistory(video.getLink()) != null && historyStore.getEpisodeHistory(video.getLink()).getLink() != null) {
                    historyStore.updateEpisodeHistory(video.getLink(), PlaybackController.getCurrentPosition(), episode);
                } else {
                    historyStore.addEpisodeHistory(video.getLink(), episode, PlaybackController.getCurrentPosition());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * First load of the movie page: builds servers, episodes and playlists, then either asks about
     * resuming history or plays movieLink.
     */
    private class EpisodeLoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
            // The player stays hidden until PlayerLoadTask.onPostExecute shows it.
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... input) {
            // All shared collections are emptied first so a rerun cannot append duplicates.
            episodes.clear();
            currentEpisodes.clear();
            playlists.clear();
            watchedMap.clear();
            serverEpisodes.clear();
            serverNames.clear();
            try {
                // Watched markers load from the database even when offline, though the offline
                // branch returns before any episode list is built.
                if (video != null && video.getLink() != null) {
                    HashMap<String, String> chapters = historyStore.getChapters(video.getLink());
                    watchedMap.putAll(chapters);
                }
                if (AppUtils.isNetworkAvailable(PlayAnimeS9Activity.this)) {
                    Document document = Jsoup.parse(HttpHelper.getInstance().getResponse(input[0], null));
                    if (document != null) {
                        // Each episode-server block is one server; its h3, when present, gives the
                        // name.
                        Elements serverElements = document.select("div#content section.episode-lists div.episode-server");
                        int serverPosition = 0;
                        for (Element serverElem : serverElements) {
                            Element serverName = serverElem.select("h3").first();
                            if (serverName != null) {
                                serverNames.add(serverName.text());
                            } else {
                                // Unnamed servers are numbered from 1, so the second block becomes
                                // Server 2.
                                serverNames.add("Server " + (serverPosition + 1));
                            }
                            Elements linkElements = serverElem.select("ul li a");
                            // This local list hides the field of the same name, which is reached
                            // through PlayAnimeS9Activity.this below.
                            ArrayList<Episode> serverEpisodes = new ArrayList<>();
                            for (Element linkElement : linkElements) {
                                Episode episode = new Episode();
                                String attribLink = linkElement.attr("href");
                                episode.setLink(attribLink);
                                String attribText = linkElement.text();
                                episode.setName(attribText);
                                serverEpisodes.add(episode);
                            }
                            // Keys are positions as strings, the form in which selectedServer is
                            // looked up later.
                            PlayAnimeS9Activity.this.serverEpisodes.put("" + serverPosition, serverEpisodes);
                            serverPosition++;
                        }
                    }

                    if (PlayAnimeS9Activity.this.serverEpisodes.size() > 0) {
                        // Server 0 is shown first, matching selectedServer's starting value.
                        ArrayList<Episode> serverEps = PlayAnimeS9Activity.this.serverEpisodes.get("0");
                        episodes.addAll(serverEps);
                    }
                    if (episodes != null && episodes.size() > 0) {
                        // Split the episodes into playlists of 100
                        int quotient = episodes.size() / 100;
                        // Example: 250 episodes give quotient 2 and remainder 50, so the playlists
                        // cover indices 0-99, 100-199 and 200-249.
                        int remainder = episodes.size() % 100;
                        if (quotient > 0) {
                            int i = 0;
                            for (int j = 1; j <= quotient; j++) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> temp = new ArrayList<>();
                                // i is shared by every group and by the remainder loop, so each
                                // group resumes where the previous one stopped.
                                for (; i < j * 100; i++) {
                                    temp.add(episodes.get(i));
                                }
                                if (temp.size() > 0) {
                                    chapterGroup.setChapterArrayList(temp);
                                    // The group name spans the names of its first and last
                                    // episodes.
                                    chapterGroup.setName(PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + temp.get(0).getName() + " - " + temp.get(temp.size() - 1).getName());
                                    playlists.add(chapterGroup);
                                }
                            }
                            if (remainder > 0) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> temp = new ArrayList<>();
                                for (; i < episodes.size(); i++) {
                                    temp.add(episodes.get(i));
                                }
                                if (temp.size() > 0) {
                                    chapterGroup.setChapterArrayList(temp);
                                    chapterGroup.setName(PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + temp.get(0).getName() + " - " + temp.get(temp.size() - 1).getName());
                                    playlists.add(chapterGroup);
                                }
                            }
                        } else {
                            // Under 100 episodes one group is made that holds the episodes list
                            // object itself rather than a copy.
                            ChapterGroup chapterGroup = new ChapterGroup();
                            chapterGroup.setChapterArrayList(episodes);
                            chapterGroup.setName(PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - " + episodes.get(episodes.size() - 1).getName());
                            playlists.add(chapterGroup);
                        }
                        if (playlists.size() > 0) {
                            ArrayList<Episode> eps = playlists.get(0).getChapterArrayList();
                            currentEpisodes.addAll(eps);
                            // Marks the starting indices as watched, "0-0" on a fresh activity, in
                            // both the database and watchedMap, unless already saved.
                            if (!historyStore.isChapterSaved(video.getLink(), playlistIndex + "-" + episodeIndex)) {
                                historyStore.addChapter(video.getLink(), playlistIndex + "-" + episodeIndex);
                                watchedMap.put(playlistIndex + "-" + episodeIndex, playlistIndex + "-" + episodeIndex);
                            }
                        }

                    }
                } else {
                    // Offline returns false with every list left empty for onPostExecute.
                    return false;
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
                Toast.makeText(PlayAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // The server label shows the first server, matching selectedServer 0.
            if (serverNames.size() > 0)
                serverText.setText(serverNames.get(0));
            // The title and download name default to the first episode of the first playlist.
            if (currentEpisodes.size() > 0) {
                String title = PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + currentEpisodes.get(0).getName();
                episodeName = PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + "-" + currentEpisodes.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
            // Both adapters are built over the live lists, so later in-place changes only need
            // notifyDataSetChanged.
            playlistAdapter = new PlaylistAdapter(PlayAnimeS9Activity.this, playlists, PlayAnimeS9Activity.this);
            playlistRecycler.setAdapter(playlistAdapter);

            chapterAdapter = new ChapterAdapter(PlayAnimeS9Activity.this, currentEpisodes, PlayAnimeS9Activity.this, watchedMap);
            chapterRecycler.setAdapter(chapterAdapter);
            loadingBar.setVisibility(View.GONE);
            playlistLoading.setVisibility(View.GONE);
            // Without a page link nothing is played; only a broken-episode toast appears.
            if (movieLink == null || movieLink.isEmpty()) {
                Toast.makeText(PlayAnimeS9Activity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            } else {
                // A saved history record with a link leads to the resume dialog; otherwise the
                // movie page itself is loaded into the player.
                Episode episode = historyStore.getEpisodeHistory(video.getLink());
                if (episode != null && episode.getLink() != null) {
                    showResumeDialog(episode);
                } else {
                    new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
            }
        }
    }

    /**
     * Called for player event 6; nothing happens unless the auto-play box is checked.
     */
    private void playNextIfAutoPlay() {
        if (autoPlayCheck.isChecked() && currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingPlaylist();
            // Moves only within the current playlist; on its last episode a toast appears instead
            // of a move into the next playlist.
            if (episodeIndex < currentEpisodes.size() - 1) {
                nextRequested = true;
                Episode chap = currentEpisodes.get(episodeIndex + 1);
                playEpisode(chap, episodeIndex + 1);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The next button calls this without setting nextRequested; player event 13 sets the flag
     * first.
     */
    private void playNextEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingPlaylist();
            if (episodeIndex < currentEpisodes.size() - 1) {
                Episode chap = currentEpisodes.get(episodeIndex + 1);
                playEpisode(chap, episodeIndex + 1);
            } else {
                // Nothing loads, so a flag set by the player's next event is dropped.
                nextRequested = false;
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the playlist of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingPlaylist() {
        if (playlistIndex != playingPlaylistIndex && playingPlaylistIndex < playlists.size()) {
            playlistIndex = playingPlaylistIndex;
            currentEpisodes.clear();
            currentEpisodes.addAll(playlists.get(playlistIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(playlistIndex);
            chapterAdapter.setCurrentGroup(playlistIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops at index 0 of the current playlist with a toast; it never steps back into the previous
     * playlist.
     */
    private void playPreviousEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            restorePlayingPlaylist();
            if (episodeIndex > 0) {
                Episode chap = currentEpisodes.get(episodeIndex - 1);
                playEpisode(chap, episodeIndex - 1);
            } else {
                previousRequested = false;
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the playlist at position and, when episode is given, plays that episode from its saved
     * time. episode is null for a user pick via onPositionSelected and is the saved history Episode
     * from the resume dialog.
     */
    private class PlaylistSwitchTask extends AsyncTask<Void, Void, Void> {
        private int position;
        private Episode episode;

        public PlaylistSwitchTask(int position, Episode episode) {
            this.position = position;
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
            // Without the saved playlist (the resume path, e.g. offline), the movie page link is
            // played instead.
            if (position >= playlists.size()) {
                loadingBar.setVisibility(View.GONE);
                if (episode != null) {
                    new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
                return;
            }
            // The index and list swap run on the main thread, right before the adapters are notified.
            playlistIndex = position;
            currentEpisodes.clear();
            playlistAdapter.setSelectedIndex(position);
            ArrayList<Episode> eps = playlists.get(position).getChapterArrayList();
            currentEpisodes.addAll(eps);
            chapterAdapter.setCurrentGroup(playlistIndex);
            loadingBar.setVisibility(View.GONE);
            if (playlistAdapter != null)
                playlistAdapter.notifyDataSetChanged();
            if (chapterAdapter != null)
                chapterAdapter.notifyDataSetChanged();
            // With no episode only the lists change, and whatever is playing keeps playing.
            if (episode != null) {
                // getPosition() holds the in-playlist index that saveProgress stamped on the
                // Episode.
                // If the saved index no longer fits this playlist, the movie page link is played
                // instead, without the saved time and with episodeIndex and playingPlaylistIndex
                // left unchanged.
                if(currentEpisodes.size() > episode.getPosition()) {
                    episodeIndex = episode.getPosition();
                    // The saved time goes to resumePosition, which PlayerLoadTask applies once.
                    resumePosition = episode.getTimeCurrent();
                    playEpisode(currentEpisodes.get(episodeIndex), episodeIndex);
                }
                else {
                    new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                }
            }
        }
    }

    /**
     * Marks the episode at position in the current playlist as watched, moves the adapter's
     * highlight, then updates the titles.
     */
    private class HistorySaveTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int position;
        // The new watched key, put into watchedMap on the UI thread; null if already saved.
        private String watchedKey;

        public HistorySaveTask(Episode episode, int position) {
            this.episode = episode;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (video != null && video.getLink() != null) {
                // The key is playlistIndex-position, e.g. "2-7" for the eighth episode of the
                // third playlist; a key already saved is not added again.
                if (!historyStore.isChapterSaved(video.getLink(), "" + playlistIndex + "-" + position)) {
                    historyStore.addChapter(video.getLink(), playlistIndex + "-" + position);
                    watchedKey = playlistIndex + "-" + position;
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
            // The highlight moves even when the video has no link.
            chapterAdapter.setCurrentIndex(position);
            // The title joins with a space, while episodeName in playEpisode joins with a hyphen.
            String title = PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + episode.getName();
            titleView.setText(title);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set as JZVideoPlayer's user-action listener in bindViews; maps event codes to activity
     * actions.
     */
    class PlayerActionListener implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int eventType, Object url, int screen, Object... params) {
            // Only codes 6, 7, 8, 13 to 17 and 104 act; the listed others and any unlisted code do
            // nothing.
            switch (eventType) {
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
                // Codes 7 and 8 switch the static image display type between ADAPTER and
                // FILL_PARENT; FILL_PARENT is also set after each player setup.
                case 7:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
                    break;
                case 8:
                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                    break;
                case 6:
                    playNextIfAutoPlay();
                    break;
                // The flag is set before the call so the PlayerLoadTask it starts runs the
                // next/previous steps in onPostExecute. At either end of the playlist no task
                // starts, and those methods clear the flag again.
                case 13:
                    nextRequested = true;
                    playNextEpisode();
                    break;
                case 14:
                    previousRequested = true;
                    playPreviousEpisode();
                    break;
                case 15:
                    rewind();
                    break;
                case 16:
                    fastForward();
                    break;
                case 17:
                    toggleLockScreen();
                    break;
                // Copies the player's quality choice back so the quality dialog checks the right
                // row.
                case 104:
                    syncQualityIndex();
                    break;
            }
        }
    }

    /**
     * Skips 10 seconds ahead, clamped to the duration, and moves both progress bars to the new
     * percentage; any exception is ignored.
     */
    private void fastForward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Position 95,000 ms with duration 100,000 ms gives 105,000, clamped to 100,000,
                // so progress is 100.
                long target = PlaybackController.getCurrentPosition() + 10 * 1000;
                if (target >= PlaybackController.getDuration()) {
                    target = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(target);
                long duration = PlaybackController.getDuration();
                // A zero duration is replaced by 1 to avoid division by zero; the percentage is
                // computed in long before the int cast.
                int progress = (int) (100 * target / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    private void rewind() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Position 4,000 ms gives -6,000, clamped to 0, so progress is 0.
                long target = PlaybackController.getCurrentPosition() - 10 * 1000;
                if (target < 0) {
                    target = 0;
                }
                PlaybackController.seekTo(target);
                long duration = PlaybackController.getDuration();
                int progress = (int) (100 * target / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Row labels follow serverNames order, so a row's index equals its serverEpisodes key.
     */
    private void showServerDialog() {
        CharSequence servers[] = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            servers[i] = serverNames.get(i);
        }
        if (displayMode != 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, selectedServer, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the current server again only closes the dialog.
                            if (selectedServer != which) {
                                selectedServer = which;
                                playlistIndex = 0;
                                try {
                                    serverText.setText(serverNames.get(selectedServer));
                                    chapterAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    // Lists are emptied and adapters notified before the task
                                    // refills them, so old episodes vanish at once; qualityUrls is
                                    // cleared too, with no call to the player here.
                                    episodes.clear();
                                    playlists.clear();
                                    currentEpisodes.clear();
                                    qualityUrls.clear();
                                    chapterAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    // No index is passed; ServerSwitchTask reads selectedServer
                                    // directly.
                                    new ServerSwitchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            dialog.dismiss();
                        }

                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            // Night mode offers the same choices with the night dialog style.
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, selectedServer, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedServer != which) {
                                selectedServer = which;
                                playlistIndex = 0;
                                try {
                                    serverText.setText(serverNames.get(selectedServer));
                                    chapterAdapter.setCurrentGroup(playlistIndex);
                                    playlistAdapter.setSelectedIndex(playlistIndex);
                                    episodes.clear();
                                    playlists.clear();
                                    currentEpisodes.clear();
                                    qualityUrls.clear();
                                    chapterAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new ServerSwitchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }

                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }

    }

    /**
     * Rebuilds episodes, playlists and currentEpisodes for selectedServer from the already scraped
     * serverEpisodes, with no network request.
     */
    private class ServerSwitchTask extends AsyncTask<Integer, Void, Boolean> {
        // Built in the background and added to the adapters' lists on the UI thread.
        private final ArrayList<ChapterGroup> builtPlaylists = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // Guards the lookup; the key is the position string written by EpisodeLoadTask.
                if (serverEpisodes.size() > selectedServer) {
                    ArrayList<Episode> serverEps = serverEpisodes.get("" + selectedServer);
                    episodes.addAll(serverEps);
                    // Same split as EpisodeLoadTask: 100 per playlist, the remainder last, and one
                    // group sharing the list below 100.
                    if (episodes.size() > 0) {
                        // Split the episodes into playlists of 100
                        int quotient = episodes.size() / 100;
                        int remainder = episodes.size() % 100;
                        if (quotient > 0) {
                            int i = 0;
                            for (int j = 1; j <= quotient; j++) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> temp = new ArrayList<>();
                                for (; i < j * 100; i++) {
                                    temp.add(episodes.get(i));
                                }
                                if (temp.size() > 0) {
                                    chapterGroup.setChapterArrayList(temp);
                                    chapterGroup.setName(PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + temp.get(0).getName() + " - " + temp.get(temp.size() - 1).getName());
                                    builtPlaylists.add(chapterGroup);
                                }
                            }
                            if (remainder > 0) {
                                ChapterGroup chapterGroup = new ChapterGroup();
                                ArrayList<Episode> temp = new ArrayList<>();
                                for (; i < episodes.size(); i++) {
                                    temp.add(episodes.get(i));
                                }
                                if (temp.size() > 0) {
                                    chapterGroup.setChapterArrayList(temp);
                                    chapterGroup.setName(PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + temp.get(0).getName() + " - " + temp.get(temp.size() - 1).getName());
                                    builtPlaylists.add(chapterGroup);
                                }
                            }
                        } else {
                            ChapterGroup chapterGroup = new ChapterGroup();
                            chapterGroup.setChapterArrayList(episodes);
                            chapterGroup.setName(PlayAnimeS9Activity.this.getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - " + episodes.get(episodes.size() - 1).getName());
                            builtPlaylists.add(chapterGroup);
                        }
                        if (builtPlaylists.size() > 0) {
                            ArrayList<Episode> eps = builtPlaylists.get(0).getChapterArrayList();
                            // The new server's first playlist becomes the shown list.
                            builtEpisodes.addAll(eps);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always true; onPostExecute judges the outcome by whether episodes is empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            playlists.addAll(builtPlaylists);
            currentEpisodes.addAll(builtEpisodes);
            if (episodes.size() <= 0) {
                Toast.makeText(PlayAnimeS9Activity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }
            // Adapters are created here only if EpisodeLoadTask never built them; otherwise the
            // in-place lists are just refreshed.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayAnimeS9Activity.this, playlists, PlayAnimeS9Activity.this);
                playlistRecycler.setAdapter(playlistAdapter);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayAnimeS9Activity.this, currentEpisodes, PlayAnimeS9Activity.this, watchedMap);
                chapterRecycler.setAdapter(chapterAdapter);
            }
            loadingBar.setVisibility(View.GONE);
            playlistLoading.setVisibility(View.GONE);

        }
    }

    /**
     * Keeps the DownloadManager for downloadVideo and registers both receivers that onDestroy
     * unregisters.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Downloads whatever URL the player currently holds; with none, or on any exception, a
     * cannot-download toast appears.
     */
    private void startDownload() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null && !videoPlayer.getCurrentUrl().toString().isEmpty()) {
                // From Android 6, write permission is requested at runtime; request code 1 is
                // handled in onRequestPermissionsResult, which then calls downloadVideo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    String permisisons[] = {PERMISSION};
                    if (!AppUtils.hasPermissions(this, permisisons)) {
                        ActivityCompat.requestPermissions(this, permisisons, 1);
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

    /**
     * Needs mounted external storage; the preference mode_download chooses between DownloadManager
     * and VideoDownloadTask.
     */
    private void downloadVideo() {
        if (AppUtils.isExternalStorageMounted()) {
            // Movie "A/B" with episodeName "Ep-3" gives "A/B_Ep-3"; the slash is replaced below,
            // so the file is saved as "A-B_Ep-3.mp4".
            String fileName = movieName + "_" + episodeName;
            // Mode 0 uses the system DownloadManager, any other mode the app's own download task
            if (prefs.getInt("mode_download", 0) == 0) {
                // The request runs over Wi-Fi or mobile data but not roaming, shows in the
                // Downloads UI and keeps a notification after completion.
                Uri downloadUri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(video.getDescription())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileName.replaceAll("/", "-") + ".mp4");
                // Lets the media scanner index the finished file.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(downloadManager.enqueue(request));
            } else {
                // The counter doubles as the task's id in AppUtils.items.
                downloadCounter++;
                VideoDownloadTask videoDownloadTask = new VideoDownloadTask(PlayAnimeS9Activity.this, downloadCounter, fileName, videoPlayer.getCurrentUrl().toString());
                videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.items.add(new DownloadTaskEntry(videoDownloadTask, downloadCounter));
            }
            // The toast reports that the download was started, not that it finished.
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * SliderControl callback for playlist picks: out-of-range positions and the playlist already
     * shown are ignored.
     */
    @Override
    public void onPositionSelected(int position) {
        if (playlists.size() > position && playlistIndex != position) {
            new PlaylistSwitchTask(position, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 from startDownload is handled; a denial or an empty result, as when the
        // request is interrupted, gives a grant-permission toast.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Copies videoPlayer.dataSource.index into qualityIndex, skipping the copy when either is null.
     */
    private void syncQualityIndex() {
        if (videoPlayer != null && videoPlayer.dataSource != null) {
            qualityIndex = videoPlayer.dataSource.index;
        }
    }

    /**
     * Offers to continue this video's saved episode; both buttons delete the history record first,
     * so each saved record is offered once.
     */
    private void showResumeDialog(final Episode episode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recent_episode);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOK);
        String message = "";
        message += getResources().getString(R.string.watching_recent_episode) + " <font color='red'>" + episode.getName() + "</font> ";
        // The saved time is cast to int for AppUtils.formatDuration; the name and time are
        // coloured with font tags.
        message += getResources().getString(R.string.watching_recent_episode_2) + " <font color='green'>" + AppUtils.formatDuration((int) episode.getTimeCurrent()) + "</font>. ";
        message += getResources().getString(R.string.watching_recent_episode_3);
        // The Html.fromHtml form with a mode flag exists from Android 7; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(message));
        }
        // Declining plays the movie page link from the start.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyStore.removeEpisodeHistory(video.getLink());

                new PlayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
                dialog.dismiss();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyStore.removeEpisodeHistory(video.getLink());
                // Accepting switches to the saved playlist, whose task then plays the saved
                // episode from its saved time.
                new PlaylistSwitchTask(episode.getPlaylist(), episode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The banner loads only when the install age in days reaches the remote-config limit and
     * AppUtils.shouldShowAds agrees; errors leave the banner empty.
     */
    private void checkAds() {
        try {
            long daysInstall = AppUtils.getInstallDays(this);
            long numInstall = RemoteConfigKt.getLimitTimeInstall();
            if (daysInstall >= numInstall) {
                if (AppUtils.shouldShowAds(this)) {
                    AppUtils.loadBannerAd(this, adsBannerLayout);
                }
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * Shows the interstitial only when ads are allowed, the install is old enough, and enough
     * minutes have passed since start_time_show_ad; either way the activity finishes.
     */
    private void exitWithAd() {
        long daysInstall = AppUtils.getInstallDays(this);
        long numInstall = RemoteConfigKt.getLimitTimeInstall();
        long timeLimit = RemoteConfigKt.getLimitTimeShowAd();
        // Times are in minutes; when the key was never stored the default is now, making
        // timeRunAds 0.
        long startTime = prefs.getLong("start_time_show_ad", System.currentTimeMillis() / (60 * 1000));
        long currentTime = System.currentTimeMillis() / (60 * 1000);
        // For example a start of 1,000 and now 1,045 minutes give 45, enough when the limit is 30.
        long timeRunAds = currentTime - startTime;
        if (AppUtils.shouldShowAds(this) && daysInstall >= numInstall && timeRunAds >= timeLimit) {
            // The ad is loaded again before startAppAd.onBackPressed is called.
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
            startAppAd.onBackPressed();
            finish();
        } else {
            finish();
        }
    }

    /**
     * The toast depends on whether MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION equals
     * SCREEN_ORIENTATION_SENSOR, and that same value goes to ScreenLockHelper.toggleLock;
     * exceptions are ignored.
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                ScreenLockHelper.toggleLock(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ex) {
        }
    }
}
