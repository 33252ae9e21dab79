/*
 * Plays one anime's episodes that are scraped from a web page, with an episode grid, server and
 * quality pickers, seeking, downloads, broken-link reports and ads around the player. onCreate
 * reads the MediaItem and the page link from the Intent. EpisodeListTask then fetches the page, splits
 * each server's episodes into groups of 100 and builds the adapters, and VideoSourceTask resolves
 * an episode page into quality sources and starts the player. Choosing an episode, group or server
 * reruns these tasks over the shared lists that the adapters display directly, so currentVideoUrl,
 * episodeIndex, groupIndex and qualityIndex must stay in step with those lists.
 */
package com.dravato.datota.animetv.watchings;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.RemoteConfigKt;
import unnamed.AppUtils;
import unnamed.ChapterAdapter;
import unnamed.Episode;
import unnamed.VideoItemListener;
import unnamed.ChapterGroup;
import unnamed.PlaylistAdapter;
import unnamed.SliderControl;
import unnamed.AnimeDatabase;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener2;
import unnamed.QualitySource;

/**
 * Registers itself as the click listener for the control rows and hands itself to
 * PlaylistAdapter and ChapterAdapter, so group taps arrive in onPositionSelected and episode taps
 * arrive in onItemSelected.
 */
public class PlayMovie4uActivity extends AppCompatActivity implements View.OnClickListener,VideoItemListener, SliderControl{

    private LinearLayout infoSectionLayout, playlistSectionLayout, episodeSectionLayout;
    private RelativeLayout videoInfoLayout;
    private TextView playlistTitleView, episodeTitleView;

    private ScrollView infoScroll;
    private LinearLayout nextChapterLayout, downloadLayout, qualityLayout, serverLayout,
            forwardLayout, rewindLayout, bugLayout;
    private TextView serverText;

    private ProgressBar loadingBar;
    private TextView titleView, descriptionView, moreButton;
    private RecyclerView chapterView;

    private RecyclerView.LayoutManager chapterLayoutManager;

    private LinearLayout movieInfoLayout;
    private ImageView closeButton;
    private TextView titleMovie, contentMovie;

    private MyJZVideoPlayerStandard videoPlayer;
    private LinearLayout playerLoadingLayout;

    private RecyclerView playlistView;
    private ProgressBar playlistLoadingBar;
    private RecyclerView.LayoutManager playlistLayoutManager;

    private CheckBox autoPlayCheckBox;

    private PlaylistAdapter playlistAdapter;
    private ChapterAdapter chapterAdapter;

    /**
     * Every episode of the currently chosen server, in page order. It is cleared and refilled on
     * each page load or server switch. When a server has fewer than 100 episodes, the single group
     * holds this very list rather than a copy.
     */
    private ArrayList<Episode> allEpisodes;
    /**
     * Episodes of the selected group, which chapterAdapter shows as the grid. episodeIndex is a
     * position in this list, not in allEpisodes.
     */
    private ArrayList<Episode> chapterEpisodes;
    /**
     * Consecutive slices of allEpisodes, 100 episodes per slice, shown as the horizontal playlist.
     * groupIndex picks one of them.
     */
    private ArrayList<ChapterGroup> episodeGroups;

    /**
     * Keyed by the source's label, which is also the text set with setQuality. showQualityDialog
     * relies on this and looks a source up by the label it displayed.
     */
    private HashMap<String, QualitySource> qualitySources;
    /**
     * Read from the Intent extra "video". It may be null, so setupData and the history code check
     * it before use.
     */
    private MediaItem anime;
    private String animeLink;

    /**
     * Position of the playing source in the iteration order of qualitySources.values().
     * showQualityDialog builds its items in that same order, so this value marks the correct radio
     * button as long as the map is not changed in between.
     */
    private int qualityIndex = 0;
    /**
     * Position within the group of the playing episode (playingGroupIndex). Next and previous move
     * it by one and stop at the group's bounds rather than crossing into another group.
     */
    private int episodeIndex = 0 ;
    /**
     * Set in registerDownloadReceivers during setupData; startDownload and
     * onRequestPermissionsResult enqueue on it without checking it again.
     */
    private DownloadManager myDownloadManager = null;

    private LinearLayout adsBannerLayout;
    private AdView bannerAd;
    private InterstitialAd fullAd;
    /**
     * The preferences file "AnimeVietSub" holds display_mode and the two ad timestamps,
     * time_visible and ads_full_click, that showInterstitialIfDue reads.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;


    /**
     * Index into episodeGroups. Together with episodeIndex it forms the "group-episode" key used
     * for watch history, e.g. "1-5" for the sixth episode of the second group.
     */
    private int groupIndex = 0;
    /**
     * Index into episodeGroups of the group that holds the playing episode. It differs from
     * groupIndex after another group or server is shown.
     */
    private int playingGroupIndex = 0;
    // The VideoSourceTask started last; results of earlier ones are dropped.
    private VideoSourceTask activeSourceTask;
    /**
     * Keyed by the server's position written as decimal text ("0", "1", ...), matching the
     * positions in serverNames. Lookups build the key as "" + serverIndex.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    private ArrayList<String> serverNames;
    /**
     * Keys and values are both "group-episode" strings. The map is loaded from historyStore when
     * the page loads, extended as episodes are played, and shared with ChapterAdapter.
     */
    private HashMap<String, String> watchedMarks;
    /**
     * Defaults to 0, the first server, which is the one EpisodeListTask loads into the lists.
     */
    private int serverIndex;
    /**
     * Passed with the extracted player script to HttpHelper.getSources in VideoSourceTask.
     */
    private String decodeKey;

    private AnimeDatabase historyStore;

    /**
     * URL that the player and downloads use. playEpisode sets it to null while a new episode
     * resolves, and only values starting with "http" are ever played.
     */
    private String currentVideoUrl;
    /**
     * animeName and episodeLabel are joined with "-" to form the download file name.
     */
    private String animeName = "";
    private String episodeLabel = "";
    /**
     * Link of the first episode of the first server. onPostExecute of EpisodeListTask starts
     * VideoSourceTask with it, so the screen opens on that episode.
     */
    private String firstEpisodeLink;

    /**
     * A value of 1 selects the night colours and the night dialog style; any other value,
     * including the default 0, keeps the normal look.
     */
    private int displayMode;
    private Tracker analyticsTracker;

    /**
     * The order matters: initViews reads the Intent extras and finds the views, setupData then
     * reads preferences and starts loading with them, and the theme is applied last, once
     * displayMode has been read.
     */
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

        initViews();
        setupData();
        bindClickListeners();
        applyNightTheme(displayMode);
    }

    /**
     * Recolours the action bar, the section backgrounds and the title texts only when mode is 1.
     * Nothing here resets the colours, so it is meant to run once, on a screen that still has its
     * light colours.
     */
    private void applyNightTheme(int mode) {
        if (mode == 1) {
            // Apply night theme
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }

            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            descriptionView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * The download menu item starts a download; every other item, including the home-as-up arrow
     * enabled in onCreate, shows an interstitial if one is due and then closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.downloadAnime) {
            downloadEpisode();
        } else {
            showInterstitialIfDue();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void initViews()
    {
        // The extras must be read before setupData runs, because setupData fills the header from
        // anime and passes animeLink to EpisodeListTask.
        anime = (MediaItem) getIntent().getSerializableExtra("video");
        animeLink = getIntent().getStringExtra("link");

        loadingBar = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        descriptionView = findViewById(R.id.tvViewCount);
        moreButton = findViewById(R.id.tvMore);
        chapterView = findViewById(R.id.rvChapter);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        nextChapterLayout = findViewById(R.id.lnNextChap);
        downloadLayout = findViewById(R.id.lnDownload);
        qualityLayout = findViewById(R.id.lnQuality);
        infoScroll = findViewById(R.id.svInfo);
        serverLayout = findViewById(R.id.lnServer);
        bugLayout = findViewById(R.id.lnBug);
        serverText = findViewById(R.id.tvServer);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);

        // Episode buttons are laid out six per row. Nested scrolling is turned off so that the
        // grid scrolls with the surrounding infoScroll instead of scrolling by itself.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.hasFixedSize();
        chapterView.setNestedScrollingEnabled(false);

        movieInfoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        titleMovie = findViewById(R.id.titleMovie);
        contentMovie = findViewById(R.id.contentMovie);

        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Routes the player's action callbacks to PlayerEventHandler, which maps them to this
        // activity's next, previous and seek methods.
        JZVideoPlayer.setJzUserAction(new PlayerEventHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // The landscape and portrait constants are stored into JZVideoPlayer.FULLSCREEN_ORIENTATION
        // and NORMAL_ORIENTATION here, and onPause stores the same values again.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        playlistLoadingBar = findViewById(R.id.pbLoadingPlaylist);
        playlistView = findViewById(R.id.rvPlaylist);
        // Groups are shown as a single horizontal strip, while their episodes are shown in the
        // grid below.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);
        infoSectionLayout = findViewById(R.id.lnMainInfo);
        playlistSectionLayout = findViewById(R.id.lnMainPlaylist);
        episodeSectionLayout = findViewById(R.id.lnMainEpisode);
        playlistTitleView = findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(R.id.tvTitleEpisode);

        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);
    }

    public void bindClickListeners() {
        moreButton.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugLayout.setOnClickListener(this);
    }

    @SuppressLint("UseSparseArrays")
    public void setupData() {
        // The editor is kept in a field because the ad listener
        // and showInterstitialIfDue write through it and call apply themselves.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        displayMode = prefs.getInt("display_mode", 0);

        // Gets the DownloadManager and registers both broadcast receivers. onDestroy unregisters
        // the receivers, which relies on this registration having happened.
        registerDownloadReceivers();

        qualitySources = new HashMap<>();
        historyStore = new AnimeDatabase(this);
        watchedMarks = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        allEpisodes = new ArrayList<>();
        chapterEpisodes = new ArrayList<>();
        // Every collection is created before any task starts, because the tasks and the adapters
        // mutate and display these same instances rather than replacing them.
        episodeGroups = new ArrayList<>();

        decodeKey = RemoteConfigKt.getDecodeKey();

        // The header falls back to the layout's own text when the Intent carried no MediaItem.
        if (anime != null) {
            titleView.setText(anime.getName());
            descriptionView.setText(anime.getDescription());

            contentMovie.setText(anime.getDescription());
            titleMovie.setText(anime.getName());

            animeName = anime.getName();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(anime.getName());
            }
        }

        // The interstitial is requested early so that it has a chance to be loaded by the time the
        // first play or back press calls showInterstitialIfDue.
        loadInterstitialAd();
        loadBannerAd();

        // THREAD_POOL_EXECUTOR lets this task run alongside the VideoSourceTask and other tasks
        // started later, instead of waiting in the serial AsyncTask queue.
        new EpisodeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, animeLink);
    }

    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            movieInfoLayout.setVisibility(View.VISIBLE);

        } else if (v == qualityLayout) {
            showQualityDialog();

        } else if (v == nextChapterLayout) {
            playNextEpisode();

        } else if (v == downloadLayout) {
            downloadEpisode();

        } else if (v == serverLayout) {
            // The server list is offered only when EpisodeListTask found at least one server block
            // on the page.
            if (serverEpisodes.size() > 0) {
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
            reportBrokenLink();
        }
    }

    /**
     * Matched against requestCode in onRequestPermissionsResult to recognise the storage request
     * made by downloadEpisode.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED. The toast names the anime currently open rather
     * than the download that was clicked.
     */
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + anime.getName(), Toast.LENGTH_LONG)
                    .show();
        }
    };

    // Ids of the DownloadManager downloads this screen queued; only their completion is reported.
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE. As with the other receiver, the message is built
     * from the anime on screen, not from the finished download's own data.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
                if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                    Toast.makeText(context, getResources().getString(R.string.download_video) + " " + anime.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG)
                              .show();
                }
        }
    };

    /**
     * Switches playback to another episode of the current group. It updates the label used for
     * downloads, resets the source state, and starts two tasks in parallel: one records history
     * and selection, the other resolves the new video URL.
     */
    private void playEpisode(Episode episode, int index) {
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getName();

        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(this, currentVideoUrl);

        // Setting this to null ensures that, if the new page yields no usable URL, VideoSourceTask
        // reports a broken episode instead of replaying the previous one.
        currentVideoUrl = null;
        episodeIndex = index;
        playingGroupIndex = groupIndex;
        // Cleared so the quality dialog lists nothing of the previous episode while VideoSourceTask
        // runs; its result replaces the map.
        qualitySources.clear();

        new EpisodeSelectTask(episode, index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Receives player actions by numeric id: 6 calls playNextIfAutoPlay, 13 and 14 move to the
     * next and previous episode, and 15 and 16 seek back and forward by ten seconds. Every other
     * id is ignored.
     */
    class PlayerEventHandler implements PlayerEventListener2 {
        @Override
        public void onPlayerEvent(int eventID, Object eventData, int screen, Object... extras) {
            // Only these player events are handled here
            switch (eventID) {
                case 6:
                    playNextIfAutoPlay();
                    break;

                case 13:
                    playNextEpisode();
                    break;

                case 14:
                    playPreviousEpisode();
                    break;

                case 15:
                    rewind();
                    break;

                case 16:
                    fastForward();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Lists the labels of qualitySources in map iteration order and, on a new choice, restarts the
     * player on that source. If the map is empty, it only shows the no_quality toast.
     */
    private void showQualityDialog() {
        final CharSequence[] qualityNames = new CharSequence[qualitySources.size()];
        int index = 0;
        for (QualitySource source : qualitySources.values()) {
            qualityNames[index] = source.getQuality();
            index++;
        }

        if (index > 0) {
            AlertDialog.Builder builder;
            if (displayMode == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality);
            } else {
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality);
            }

            // qualityIndex preselects the current source. This relies on VideoSourceTask having
            // counted its index over this same values() order.
            builder.setSingleChoiceItems(qualityNames, qualityIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Choosing the item that is already selected only dismisses the dialog.
                        if (qualityIndex != which) {
                            qualityIndex = which;

                            JZVideoPlayer.releaseAllVideos();
                            videoPlayer.setVisibility(View.GONE);
                            playerLoadingLayout.setVisibility(View.VISIBLE);

                            // The label shown is also the map key, so this lookup returns the
                            // chosen source. Only URLs that start with "http" are played;
                            // otherwise the quality_failed toast is shown and the player stays
                            // hidden.
                            currentVideoUrl = qualitySources.get(qualityNames[which]).getSrc();
                            if (currentVideoUrl != null && !currentVideoUrl.isEmpty() && currentVideoUrl.startsWith("http")) {
                                videoPlayer.setVisibility(View.VISIBLE);
                                videoPlayer.setUp(new LinkedHashMap<>(Collections.singletonMap("URL_KEY_DEFAULT", currentVideoUrl)), titleView.getText().toString(), 0, 0);

                                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                videoPlayer.onStateNormal();

                                // The cover image is loaded into the player's thumbImageView only
                                // when the MediaItem has a non-empty cover URL.
                                if (anime != null && anime.getCover() != null && !anime.getCover().isEmpty()) {
                                    Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                }

                                showInterstitialIfDue();
                            } else {
                                Toast.makeText(PlayMovie4uActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                            }

                            playerLoadingLayout.setVisibility(View.GONE);
                            infoScroll.smoothScrollTo(0, 0);
                        }
                    } catch (Exception e) {
                        playerLoadingLayout.setVisibility(View.GONE);
                        Toast.makeText(PlayMovie4uActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                    }
                    // An exception thrown while switching ends like an unplayable URL, with the
                    // quality_failed toast, and the dialog is dismissed either way.
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a resolved currentVideoUrl. On API 23 and later, when the write-storage permission is
     * missing, it requests the permission and returns; the download is then enqueued in
     * onRequestPermissionsResult if the user grants it.
     */
    private void downloadEpisode() {
        try {
            if (currentVideoUrl != null && !currentVideoUrl.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
                        return;
                    }
                }
                startDownload();
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enqueues the current URL with DownloadManager, or shows the not_write_storage toast when
     * AppUtils reports that external storage is not writable.
     */
    private void startDownload() {
        int messageResId;
        if (AppUtils.isExternalStorageMounted()) {
            // For example, animeName "Foo" and an episodeLabel ending in "-12" give a file named
            // "Foo-…-12.mp4" in the "/Anime VietSub/" folder under AppUtils.downloadDirName.
            String fileName = (animeName + "-" + episodeLabel).replace('/', '_').replace('\\', '_');
            Uri downloadUri = Uri.parse(currentVideoUrl);

            DownloadManager.Request request = new DownloadManager.Request(downloadUri); //Create a new download request with the URL
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE); // Set if download is allowed on Mobile network
            request.setAllowedOverRoaming(false); // Set if download is allowed on roaming network
            request.setTitle(getResources().getString(R.string.downloading) + " " + fileName);
            request.setDescription(anime.getDescription());
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileName + ".mp4");

            // The file is marked for media scanning and a notification stays after completion, so
            // the finished video can be reached from the notification.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadIds.add(myDownloadManager.enqueue(request));

            // An interstitial may show after each enqueued download, subject to the timing rules
            // in showInterstitialIfDue.
            showInterstitialIfDue();
            messageResId = R.string.start_download;
        } else {
            messageResId = R.string.not_write_storage;
        }
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves only within the current group. For example, in a group of 100 episodes with
     * episodeIndex at 99, the chap_last toast is shown instead; an empty list does nothing.
     */
    private void playNextEpisode() {
        if (chapterEpisodes != null && chapterEpisodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < chapterEpisodes.size() - 1) {
                int nextIndex = episodeIndex + 1;
                playEpisode(chapterEpisodes.get(nextIndex), nextIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (groupIndex != playingGroupIndex && playingGroupIndex < episodeGroups.size()) {
            groupIndex = playingGroupIndex;
            chapterEpisodes.clear();
            chapterEpisodes.addAll(episodeGroups.get(groupIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(groupIndex);
            chapterAdapter.setCurrentGroup(groupIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors playNextEpisode: at index 0 it shows the chap_begin toast and does not step back
     * into the previous group.
     */
    private void playPreviousEpisode() {
        if (chapterEpisodes != null && chapterEpisodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex > 0) {
                int previousIndex = episodeIndex - 1;
                playEpisode(chapterEpisodes.get(previousIndex), previousIndex);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Seeks ten seconds ahead, clamped to the duration, and then sets the player's progress as a
     * percentage. For example, position 50000 ms plus 10000 gives 60000 of 1200000 ms, which is 5.
     * A duration of 0 is divided as 1 so that the division cannot fail.
     */
    private void fastForward() {
        try {
            // Does nothing when PlaybackController.player is null. Any exception from seeking
            // is swallowed.
            if (videoPlayer != null && PlaybackController.player != null) {
                long newPosition = PlaybackController.getCurrentPosition() + 10000;
                if (newPosition >= PlaybackController.getDuration()) {
                    newPosition = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(newPosition);
                long duration = PlaybackController.getDuration();
                int progress = (int) (newPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Seeks ten seconds back, clamped at 0. For example, a position of 4000 ms would give -6000,
     * so it seeks to 0 and the progress becomes 0.
     */
    private void rewind() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long newPosition = PlaybackController.getCurrentPosition() - 10000;
                if (newPosition < 0) {
                    newPosition = 0;
                }
                PlaybackController.seekTo(newPosition);
                long duration = PlaybackController.getDuration();
                int progress = (int) (newPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens a share chooser with a fixed subject and a text that names the zero-based episodeIndex
     * and groupIndex and the anime's name. When no app can handle the Intent, it shows the
     * device_not_email toast.
     */
    private void reportBrokenLink() {
        try {
            String message = "Báo cáo tập phim bị hỏng: \n"
                    + "Tập " + episodeIndex + " | " + groupIndex + " trong phim "
                    + anime.getName() + " tại SV3";

            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Free Anime VietSub");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(intent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Lists serverNames with the current server preselected. Choosing a different server rebuilds
     * the groups from that server's episodes but does not start playback.
     */
    private void showServerDialog() {
        final CharSequence[] serverNameArray = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            serverNameArray[i] = serverNames.get(i);
        }

        AlertDialog.Builder builder;
        if (displayMode == 1) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server);
        } else {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server);
        }

        builder.setSingleChoiceItems(serverNameArray, serverIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (serverIndex != which) {
                    serverIndex = which;
                    groupIndex = 0;
                    try {
                        serverText.setText(serverNames.get(serverIndex));
                        chapterAdapter.setCurrentGroup(groupIndex);
                        playlistAdapter.setSelectedIndex(groupIndex);
                        // The lists are cleared, and the adapters notified, before the rebuild
                        // starts. EpisodeGroupTask only appends, so without this clear the new
                        // server's episodes would be added after the old ones.
                        allEpisodes.clear();
                        episodeGroups.clear();
                        chapterEpisodes.clear();
                        qualitySources.clear();
                        chapterAdapter.notifyDataSetChanged();
                        playlistAdapter.notifyDataSetChanged();
                        new EpisodeGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Must run before any download, because startDownload and onRequestPermissionsResult use
     * myDownloadManager without checking it.
     */
    private void registerDownloadReceivers() {
        myDownloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for any other request code. On a grant, it builds the same request that
        // startDownload does, without that method's storage-writable check.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            int messageResId;
            // A denied or cancelled request, which arrives as an empty grantResults array, leads
            // to the grant_permission toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String fileName = (animeName + "-" + episodeLabel).replace('/', '_').replace('\\', '_');
                Uri downloadUri = Uri.parse(currentVideoUrl);

                DownloadManager.Request request = new DownloadManager.Request(downloadUri); //Create a new download request with the URL
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE); // Set if download is allowed on Mobile network
                request.setAllowedOverRoaming(false); // Set if download is allowed on roaming network
                request.setTitle(getResources().getString(R.string.downloading) + " " + fileName);
                request.setDescription(anime.getDescription());
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileName + ".mp4");

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadIds.add(myDownloadManager.enqueue(request));

                showInterstitialIfDue();
                messageResId = R.string.start_download;
            } else {
                messageResId = R.string.grant_permission;
            }
            Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadBannerAd() {
        // The banner is created only when AppUtils.getInstallDays returns more than 1. The layout is
        // hidden when loading fails and shown when an ad loads, so no empty space remains.
        if (AppUtils.getInstallDays(this) > 1L) {
            try {
                bannerAd = new AdView(this);
                bannerAd.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                bannerAd.setAdUnitId(getResources().getString(R.string.ads_banner));
                adsBannerLayout.addView(bannerAd);

                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        adsBannerLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adsBannerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });

                bannerAd.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
                // Ad loading failed
            }
        }
    }

    /**
     * Creates the interstitial and requests its first ad. A click stores the time in
     * ads_full_click, which later holds back further interstitials for an hour.
     */
    private void loadInterstitialAd() {
        fullAd = new InterstitialAd(this);
        fullAd.setAdUnitId(getResources().getString(R.string.ads_full));

        fullAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }

            @Override
            public void onAdClosed() {
                // Requests a new ad as soon as one is closed, so that a loaded ad is ready for the
                // next call to showInterstitialIfDue.
                requestInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        requestInterstitialAd();
    }

    private void requestInterstitialAd() {
        if (fullAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            fullAd.loadAd(adRequest);
        }
    }

    /**
     * Shows the interstitial only after more than one day of use and only when an ad is loaded. A
     * stored value of -1 means the event has not happened.
     */
    private void showInterstitialIfDue() {
        long usageDays = AppUtils.getInstallDays(this);
        long lastVisibleTime = prefs.getLong("time_visible", -1L);
        long currentTime = System.currentTimeMillis();
        // Integer division truncates the minutes. For example, 119999 ms gives 1, which fails the
        // "> 1" test, so at least two full minutes must pass between shows.
        long minutesSinceLastVisible = (currentTime - lastVisibleTime) / 60000L;
        long lastFullClickTime = prefs.getLong("ads_full_click", -1L);
        long hoursSinceLastClick = (currentTime - lastFullClickTime) / 3600000L;

        if (usageDays > 1L) {
            if (lastFullClickTime != -1L) {
                // After an ad click, nothing is shown for the next hour. For example, 59 minutes
                // after the click, hoursSinceLastClick is 0, so the method returns.
                if (hoursSinceLastClick < 1L) {
                    return;
                } else if (lastVisibleTime != -1L) {
                    if (minutesSinceLastVisible > 1L && fullAd != null && fullAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        // Once the hour has passed and an ad is shown, the click time is reset to
                        // -1, so this hold-off applies only once per click.
                        prefsEditor.putLong("ads_full_click", -1L);
                    } else {
                        return;
                    }
                } else if (fullAd != null && fullAd.isLoaded()) {
                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    prefsEditor.putLong("ads_full_click", -1L);
                } else {
                    return;
                }
            } else if (lastVisibleTime != -1L) {
                if (minutesSinceLastVisible > 1L && fullAd != null && fullAd.isLoaded()) {
                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                } else {
                    return;
                }
            } else if (fullAd != null && fullAd.isLoaded()) {
                prefsEditor.putLong("time_visible", System.currentTimeMillis());
            } else {
                return;
            }

            // The new timestamps are saved before show is called, so a rapid second call sees the
            // updated time_visible and waits again.
            prefsEditor.apply();
            fullAd.show();
        }
    }

    /**
     * Loads the anime page given as params[0] and builds the server, group and chapter lists on a
     * pool thread. On the main thread it then creates both adapters and starts VideoSourceTask for
     * the first episode.
     */
    class EpisodeListTask extends AsyncTask<String, Integer, Boolean>
    {
        @Override protected void onPreExecute()
        {
            super.onPreExecute();

            loadingBar.setVisibility(View.VISIBLE);
            playlistLoadingBar.setVisibility(View.VISIBLE);

            // The player stays hidden until VideoSourceTask has a playable URL.
            videoPlayer.setVisibility(View.GONE);
        }

        @Override protected Boolean doInBackground(final String... params)
        {
            // Every shared collection is emptied first, so running this again replaces the
            // previous content instead of adding to it.
            allEpisodes.clear();
            chapterEpisodes.clear();
            episodeGroups.clear();
            watchedMarks.clear();
            serverEpisodes.clear();
            serverNames.clear();

            try
            {
                // Watch history is restored before the network check, so the marks are available
                // even when the device is offline.
                if (anime != null && anime.getLink() != null) {
                    HashMap<String, String> historyGroups = historyStore.getChapters(anime.getLink());
                    watchedMarks.putAll(historyGroups);
                }

                // This is the only path that returns false, which makes onPostExecute show the
                // no-connection toast.
                if (!AppUtils.isNetworkAvailable(PlayMovie4uActivity.this))
                    return false;

                String content = HttpHelper.getInstance().getResponse(params[0], null);
                Document document = Jsoup.parse(content);

                if (document != null) {
                    // Each ".movie-part" block under the player's server list is one server. Its
                    // ".server" text, with "Server" removed, becomes the name, and its
                    // ".episodelist a" links become the episodes.
                    Elements serverElements = document.select("#topplayer .serverlist .movie-part");
                    int index = 0;
                    for (Element serverElement : serverElements) {
                        Elements nameElement = serverElement.select(".server");
                        if (nameElement != null && nameElement.text() != null) {
                            serverNames.add(nameElement.text().replace("Server", ""));
                        } else {
                            serverNames.add("Server " + (index + 1));
                        }

                        Elements episodeElements = serverElement.select(".episodelist a");
                        ArrayList<Episode> episodes = new ArrayList<>();
                        for (Element episodeElement : episodeElements) {
                            Episode episode = new Episode();
                            episode.setLink(episodeElement.attr("href"));
                            // The "Tập" word is removed from the link text, so the episode name
                            // keeps only the remaining text, such as the episode number.
                            episode.setName(episodeElement.text().replace("Tập", ""));
                            episodes.add(episode);
                        }

                        // The string key "" + index pairs each episode list with the serverNames
                        // entry added in the same iteration.
                        serverEpisodes.put("" + index, episodes);
                        index++;
                    }
                }

                if (serverEpisodes.size() > 0) {
                    // Only the first server's episodes are loaded at start, which matches the
                    // default serverIndex of 0.
                    ArrayList<Episode> firstServerEpisodes = serverEpisodes.get("0");
                    allEpisodes.addAll(firstServerEpisodes);
                }

                if (allEpisodes != null && allEpisodes.size() > 0)
                {
                    firstEpisodeLink = allEpisodes.get(0).getLink();

                    // Splits the episodes into groups of 100. For example, 250 episodes give
                    // groupCount 2 and remainingCount 50, so the groups cover positions 0–99,
                    // 100–199 and 200–249. Each group is named after its first and last episode.
                    int groupCount = allEpisodes.size() / 100;
                    int remainingCount = allEpisodes.size() % 100;

                    if (groupCount > 0) {
                        int position = 0;
                        for (int i = 1; i <= groupCount; i++) {
                            ChapterGroup group = new ChapterGroup();
                            ArrayList<Episode> chapterList = new ArrayList<>();
                            while (position < i * 100) {
                                chapterList.add(allEpisodes.get(position));
                                position++;
                            }
                            if (chapterList.size() > 0) {
                                group.setChapterArrayList(chapterList);
                                group.setName(getResources().getString(R.string.episode) + " "
                                        + chapterList.get(0).getName() + " - "
                                        + chapterList.get(chapterList.size() - 1).getName());
                                episodeGroups.add(group);
                            }
                        }
                        if (remainingCount > 0) {
                            ChapterGroup finalGroup = new ChapterGroup();
                            ArrayList<Episode> finalChapterList = new ArrayList<>();
                            while (position < allEpisodes.size()) {
                                finalChapterList.add(allEpisodes.get(position));
                                position++;
                            }
                            if (finalChapterList.size() > 0) {
                                finalGroup.setChapterArrayList(finalChapterList);
                                finalGroup.setName(getResources().getString(R.string.episode) + " "
                                        + finalChapterList.get(0).getName() + " - "
                                        + finalChapterList.get(finalChapterList.size() - 1).getName());
                                episodeGroups.add(finalGroup);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes there is one group, and that group holds
                        // allEpisodes itself.
                        ChapterGroup group = new ChapterGroup();
                        group.setChapterArrayList(allEpisodes);
                        group.setName(getResources().getString(R.string.episode) + " "
                                + allEpisodes.get(0).getName() + " - "
                                + allEpisodes.get(allEpisodes.size() - 1).getName());
                        episodeGroups.add(group);
                    }

                    if (episodeGroups.size() > 0) {
                        ArrayList<Episode> initialChapters = episodeGroups.get(0).getChapterArrayList();
                        chapterEpisodes.addAll(initialChapters);

                        // The key is built from the groupIndex and episodeIndex fields, which are
                        // "0-0" on a first load, so the first episode is recorded as watched when
                        // the page opens.
                        if (!historyStore.isChapterSaved(anime.getLink(), groupIndex + "-" + episodeIndex))
                        {
                            historyStore.addChapter(anime.getLink(), groupIndex + "-" + episodeIndex);
                            watchedMarks.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Returns true even after an exception, so parse failures reach onPostExecute as
            // success and show up only as empty lists or a broken-episode toast.
            return true;
        }

        @Override protected void onPostExecute(final Boolean success)
        {
            super.onPostExecute(success);

            // Even without a connection, the rest of the method still runs, so adapters are
            // created over the empty lists.
            if (!success)
                Toast.makeText(PlayMovie4uActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            // Display server info
            if (serverNames.size() > 0) {
                serverText.setText(serverNames.get(0));
            }

            // Display episode info
            if (chapterEpisodes.size() > 0) {
                String episodeName = getResources().getString(R.string.episode) + " " + chapterEpisodes.get(0).getName();

                // Sets the download label for the first episode, because this path starts playback
                // without going through playEpisode.
                episodeLabel = getResources().getString(R.string.episode) + "-" + chapterEpisodes.get(0).getName();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(episodeName);
                }
            }

            // The adapters are created only here, after the lists are filled. GroupSwitchTask and
            // EpisodeSelectTask call them, so those tasks rely on this having run first.
            playlistAdapter = new PlaylistAdapter(PlayMovie4uActivity.this, episodeGroups, PlayMovie4uActivity.this);
            playlistView.setAdapter(playlistAdapter);

            chapterAdapter = new ChapterAdapter(PlayMovie4uActivity.this, chapterEpisodes, PlayMovie4uActivity.this, watchedMarks);
            chapterView.setAdapter(chapterAdapter);

            loadingBar.setVisibility(View.GONE);
            playlistLoadingBar.setVisibility(View.GONE);

            // firstEpisodeLink keeps its previous value when the new page has no episodes, since
            // only the lists are cleared at the start of doInBackground.
            if (firstEpisodeLink != null && !firstEpisodeLink.isEmpty()) {
                new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeLink);
            }
            else {
                Toast.makeText(PlayMovie4uActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {

    }

    /**
     * Fetches an episode page, decodes the player script into either a JSON list of sources or a
     * single URL, fills qualitySources and chooses currentVideoUrl. On the main thread it then
     * starts the player.
     */
    class VideoSourceTask extends AsyncTask<String, Integer, Boolean>
    {
        /**
         * Belongs to this task instance. It records whether any source was marked live, which
         * decides how the starting source is chosen.
         */
        boolean containsLive = false;
        // Filled in the background and copied into the activity's fields on the UI thread.
        private final HashMap<String, QualitySource> loadedSources = new HashMap<>();
        private int loadedIndex = 0;
        private String loadedUrl;

        @Override protected void onPreExecute()
        {
            super.onPreExecute();
            activeSourceTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);

            // Download and seek controls stay disabled until onPostExecute finds a playable URL.
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        @Override protected Boolean doInBackground(String... episodeLink)
        {
            try
            {
                if (!AppUtils.isNetworkAvailable(PlayMovie4uActivity.this))
                    return false;

                String episodePageContent = HttpHelper.getInstance().getResponse(episodeLink[0], null);
                Document document = Jsoup.parse(episodePageContent);

                if (document != null) {
                    // Only the first script inside "#topplayer .cover" is read; a page without one
                    // leaves no source.
                    Element playerElement = document.select("#topplayer .cover script").first();

                    if (playerElement != null && playerElement.html() != null) {
                        // Takes the text between the first ("  and the first ") in the script,
                        // skipping the two-character opening marker. For example, in f("abc") the
                        // result is abc.
                        String playerString = playerElement.html().substring(playerElement.html().indexOf("(\"") + 2, playerElement.html().indexOf("\")"));

                        String iframeContent = HttpHelper.getInstance().getSources(decodeKey, playerString, "aepip");
                        String videoUrl = "";

                        try {
                            // When "sources:" comes before "image:", the text between them is
                            // taken as the source list, starting 9 characters after "sources:" so
                            // that the 8-character marker and the character after it are skipped.
                            if (iframeContent.contains("sources:") && iframeContent.indexOf("sources:") < iframeContent.indexOf("image:")) {
                                videoUrl = iframeContent.substring(iframeContent.indexOf("sources:") + 9, iframeContent.indexOf("image:")).trim();
                            } else {
                                Document iframeDocument = Jsoup.parse(iframeContent);
                                if (iframeDocument != null) {
                                    // Otherwise the decoded text is treated as HTML and the first
                                    // iframe's src attribute is used. Failing that, the text
                                    // between "src=" plus 5 characters and "width=" is used, which
                                    // skips "src=" and the opening quote.
                                    Element iframeElement = iframeDocument.select("iframe").first();
                                    if (iframeElement != null) {
                                        videoUrl = iframeElement.attr("src");
                                    } else {
                                        videoUrl = iframeContent.substring(iframeContent.indexOf("src=") + 5, iframeContent.indexOf("width=")).trim();
                                    }
                                } else {
                                    videoUrl = iframeContent.substring(iframeContent.indexOf("src=") + 5, iframeContent.indexOf("width=")).trim();
                                }
                            }
                        } catch (Exception e) {
                            // A failed extraction only logs the error and leaves videoUrl empty,
                            // so no source is added.
                            Log.e("AnimePlayer", "ERROR: " + e.getMessage());
                        }

                        if (!videoUrl.isEmpty()) {
                            if (videoUrl.contains("]")) {
                                // Replacing "]," with "]" removes a trailing comma after the
                                // array, so that JSONArray can parse the text.
                                String jsonUrl = videoUrl.replace("],", "]");
                                JSONArray videoArray = new JSONArray(jsonUrl);

                                for (int i = 0; i < videoArray.length(); i++) {
                                    JSONObject videoObject = videoArray.getJSONObject(i);
                                    if (videoObject.getString("file") != null) {
                                        if (videoObject.getString("file").startsWith("http")) {
                                            QualitySource source = new QualitySource();
                                            source.setSrc(videoObject.getString("file"));
                                            source.setQuality(videoObject.getString("label"));
                                            // A source counts as live when its "default" value is
                                            // "true" or its label starts with "360".
                                            if ((videoObject.has("default") && videoObject.getString("default").equals("true"))
                                                    || videoObject.getString("label").startsWith("360")) {
                                                source.setLive("true");
                                                containsLive = true;
                                            } else {
                                                source.setLive("false");
                                            }
                                            // The first source with a given label is kept and
                                            // later duplicates are ignored. This is why
                                            // playEpisode clears the map before each run.
                                            if (!loadedSources.containsKey(videoObject.getString("label"))) {
                                                loadedSources.put(videoObject.getString("label"), source);
                                            }
                                        } else if (videoObject.getString("file").startsWith("//")) {
                                            QualitySource source = new QualitySource();
                                            // Scheme-relative URLs starting with "//" get "http:"
                                            // prepended. Entries whose file starts with neither
                                            // "http" nor "//" are skipped.
                                            source.setSrc("http:" + videoObject.getString("file"));
                                            source.setQuality(videoObject.getString("label"));
                                            if ((videoObject.has("default") && videoObject.getString("default").equals("true"))
                                                    || videoObject.getString("label").startsWith("360")) {
                                                source.setLive("true");
                                                containsLive = true;
                                            } else {
                                                source.setLive("false");
                                            }
                                            if (!loadedSources.containsKey(videoObject.getString("label"))) {
                                                loadedSources.put(videoObject.getString("label"), source);
                                            }
                                        }
                                    }
                                }
                            } else if (videoUrl.startsWith("http")) {
                                // A single plain URL has its quotes stripped and is stored under
                                // the label "Default", marked live.
                                videoUrl = videoUrl.replace("\"", "");
                                QualitySource source = new QualitySource();
                                source.setSrc(videoUrl);
                                source.setQuality("Default");
                                source.setLive("true");
                                loadedSources.put("Default", source);
                            }

                            if (loadedSources.size() > 0) {
                                int index = 0;
                                // When a live source exists, the first live one in values() order
                                // is chosen, and its position becomes qualityIndex. Otherwise the
                                // first source is chosen and qualityIndex is 0.
                                if (containsLive) {
                                    for (QualitySource qualitySource : loadedSources.values()) {
                                        if (qualitySource.getLive().toLowerCase().equals("true")) {
                                            loadedUrl = qualitySource.getSrc();
                                            loadedIndex = index;
                                            break;
                                        }
                                        index++;
                                    }
                                } else {
                                    if (loadedSources.values().iterator().hasNext()) {
                                        QualitySource firstSource = loadedSources.values().iterator().next();
                                        loadedUrl = firstSource.getSrc();
                                        loadedIndex = index;
                                    }
                                }
                            }

                            // URLs on the two Google Drive hosts are replaced by the result of
                            // AppUtils.resolveVideoSource before they are played or downloaded,
                            // in every map entry, including the chosen one.
                            for (QualitySource qualitySource : loadedSources.values()) {
                                String src = qualitySource.getSrc();
                                if (src != null && (src.contains("drive.google.com") || src.contains("docs.google.com"))) {
                                    String resolved = AppUtils.resolveVideoSource(src);
                                    if (src.equals(loadedUrl)) {
                                        loadedUrl = resolved;
                                    }
                                    qualitySource.setSrc(resolved);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Returns true even after an exception. A missing URL is reported in onPostExecute by
            // the episode_broken toast, not by the no-connection toast.
            return true;
        }

        @Override protected void onPostExecute(final Boolean success)
        {
            super.onPostExecute(success);
            if (activeSourceTask != this) {
                return;
            }
            qualitySources.clear();
            qualitySources.putAll(loadedSources);
            qualityIndex = loadedIndex;
            currentVideoUrl = loadedUrl;

            if (!success)
                Toast.makeText(PlayMovie4uActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            // Only a non-empty URL starting with "http" re-enables the controls and starts the
            // player. Any other value leaves the controls disabled.
            if (currentVideoUrl != null && !currentVideoUrl.isEmpty() && currentVideoUrl.startsWith("http"))
            {
                downloadLayout.setEnabled(true);
                forwardLayout.setEnabled(true);
                rewindLayout.setEnabled(true);

                // The action bar title, which EpisodeSelectTask and EpisodeListTask set to the
                // episode name, is preferred over the header text as the player title.
                String videoTitle = titleView.getText().toString();
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    videoTitle = getSupportActionBar().getTitle().toString();
                }

                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.reset();
                videoPlayer.setUp(new LinkedHashMap<>(Collections.singletonMap("URL_KEY_DEFAULT", currentVideoUrl)), videoTitle, 0, 0);

                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.onStateNormal();

                if (anime != null && anime.getCover() != null && !anime.getCover().isEmpty()) {
                    Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                }
            }
            else {
                Toast.makeText(PlayMovie4uActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores positions outside episodeGroups and taps on the group that is already selected. The
     * groupIndex field is updated before the task starts, so the task and the history keys see the
     * new group.
     */
    @Override
    public void onPositionSelected(int selectedPosition) {
        if (episodeGroups.size() > selectedPosition && groupIndex != selectedPosition) {
            groupIndex = selectedPosition;
            new GroupSwitchTask(selectedPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Replaces the grid's content with the chosen group's episodes and updates both adapters'
     * selection. It does not change episodeIndex or the episode that is playing.
     */
    class GroupSwitchTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Holds the same value as the outer field, which onPositionSelected sets just before starting
         * this task. The line that calls setGroupIndex reads the outer field explicitly.
         */
        private int groupIndex;

        public GroupSwitchTask(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        @Override protected void onPreExecute()
        {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override protected Void doInBackground(final Void... none)
        {
            return null;
        }

        @Override protected void onPostExecute(final Void result)
        {
            super.onPostExecute(result);
            chapterEpisodes.clear();
            playlistAdapter.setSelectedIndex(groupIndex);

            // chapterEpisodes receives the group's elements, not the group's list, so clearing
            // chapterEpisodes later leaves the group itself intact.
            ArrayList<Episode> newEpisodes = episodeGroups.get(groupIndex).getChapterArrayList();
            chapterEpisodes.addAll(newEpisodes);
            chapterAdapter.setCurrentGroup(PlayMovie4uActivity.this.groupIndex);
            loadingBar.setVisibility(View.GONE);

            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the groups and the grid from the episodes of serverIndex, using the same
     * 100-per-group split as EpisodeListTask. It depends on showServerDialog having cleared the
     * lists first.
     */
    class EpisodeGroupTask extends AsyncTask<Integer, Integer, Boolean>
    {
        // Built in the background and added to the adapters' lists on the UI thread.
        private final ArrayList<ChapterGroup> builtGroups = new ArrayList<>();
        private final ArrayList<Episode> builtEpisodes = new ArrayList<>();
        @Override protected void onPreExecute()
        {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoadingBar.setVisibility(View.VISIBLE);
        }

        @Override protected Boolean doInBackground(final Integer... none)
        {
            try
            {
                // Runs only when the index has a matching entry, given that the keys run from "0"
                // up to one less than the map's size.
                if (serverEpisodes.size() > serverIndex) {
                    ArrayList<Episode> serverList = serverEpisodes.get("" + serverIndex);
                    allEpisodes.addAll(serverList);

                    if (allEpisodes.size() > 0) {
                        // Split the episodes into groups of 100
                        int groupCount = allEpisodes.size() / 100;
                        int remainingCount = allEpisodes.size() % 100;

                        if (groupCount > 0) {
                            int position = 0;
                            for (int i = 1; i <= groupCount; i++) {
                                ChapterGroup group = new ChapterGroup();
                                ArrayList<Episode> chapterList = new ArrayList<>();
                                while (position < i * 100) {
                                    chapterList.add(allEpisodes.get(position));
                                    position++;
                                }
                                if (chapterList.size() > 0) {
                                    group.setChapterArrayList(chapterList);
                                    group.setName(getResources().getString(R.string.episode) + " "
                                            + chapterList.get(0).getName() + " - "
                                            + chapterList.get(chapterList.size() - 1).getName());
                                    builtGroups.add(group);
                                }
                            }
                            if (remainingCount > 0) {
                                ChapterGroup finalGroup = new ChapterGroup();
                                ArrayList<Episode> finalChapterList = new ArrayList<>();
                                while (position < allEpisodes.size()) {
                                    finalChapterList.add(allEpisodes.get(position));
                                    position++;
                                }
                                if (finalChapterList.size() > 0) {
                                    finalGroup.setChapterArrayList(finalChapterList);
                                    finalGroup.setName(getResources().getString(R.string.episode) + " "
                                            + finalChapterList.get(0).getName() + " - "
                                            + finalChapterList.get(finalChapterList.size() - 1).getName());
                                    builtGroups.add(finalGroup);
                                }
                            }
                        } else {
                            ChapterGroup group = new ChapterGroup();
                            group.setChapterArrayList(allEpisodes);
                            group.setName(getResources().getString(R.string.episode) + " "
                                    + allEpisodes.get(0).getName() + " - "
                                    + allEpisodes.get(allEpisodes.size() - 1).getName());
                            builtGroups.add(group);
                        }

                        // Like the first load, the grid starts on the first group. Unlike the
                        // first load, no history entry is recorded here.
                        if (builtGroups.size() > 0) {
                            ArrayList<Episode> initialChapters = builtGroups.get(0).getChapterArrayList();
                            builtEpisodes.addAll(initialChapters);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        @Override protected void onPostExecute(final Boolean success)
        {
            super.onPostExecute(success);
            episodeGroups.addAll(builtGroups);
            chapterEpisodes.addAll(builtEpisodes);

            // An empty allEpisodes, whether the server had no links or an exception occurred,
            // shows the no_found_episode toast.
            if (allEpisodes.size() <= 0) {
                Toast.makeText(PlayMovie4uActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // The adapters are created here only if the first load never made them; otherwise they
            // are notified, since they already hold these same list instances.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayMovie4uActivity.this, episodeGroups, PlayMovie4uActivity.this);
                playlistView.setAdapter(playlistAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayMovie4uActivity.this, chapterEpisodes, PlayMovie4uActivity.this, watchedMarks);
                chapterView.setAdapter(chapterAdapter);
            }

            loadingBar.setVisibility(View.GONE);
            playlistLoadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(Episode episode) {
    }

    /**
     * Called by ChapterAdapter with the tapped episode and its position in chapterEpisodes, which
     * becomes episodeIndex.
     */
    @Override
    public void onItemSelected(Episode episode, int position) {
        playEpisode(episode, position);
    }

    /**
     * Records the picked episode as watched, then marks it selected in the grid and puts its name
     * in the header and the action bar.
     */
    class EpisodeSelectTask extends AsyncTask<Void, Integer, Void>
    {
        private Episode episode;
        private int episodeIndex;
        // The new watched key, put into watchedMarks on the UI thread; null if already saved.
        private String watchedKey;

        public EpisodeSelectTask(Episode episode, int episodeIndex)
        {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        @Override protected Void doInBackground(final Void... none)
        {
            if (anime != null && anime.getLink() != null)
            {
                // The key combines the outer groupIndex with this task's episodeIndex. An episode
                // that is already in history is not written again, but it is still selected.
                if (!historyStore.isChapterSaved(anime.getLink(), groupIndex + "-" + episodeIndex))
                {
                    historyStore.addChapter(anime.getLink(), groupIndex + "-" + episodeIndex);
                    watchedKey = groupIndex + "-" + episodeIndex;
                }
            }
            return null;
        }

        @Override protected void onPostExecute(final Void result)
        {
            super.onPostExecute(result);
            if (watchedKey != null) {
                watchedMarks.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMap(watchedMarks);
            }
            chapterAdapter.setCurrentIndex(episodeIndex);

            // The episode name is shown with the localized "episode" word in front, in both the
            // header and the action bar. VideoSourceTask later reads this action bar title as the
            // player title.
            String episodeName = getResources().getString(R.string.episode) + " " + episode.getName();
            titleView.setText(episodeName);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(episodeName);
            }

            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as playNextEpisode, but it advances only when the auto-play box is checked; otherwise
     * reaching the end of a video does nothing.
     */
    private void playNextIfAutoPlay() {
        if (autoPlayCheckBox.isChecked() && chapterEpisodes != null && chapterEpisodes.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < chapterEpisodes.size() - 1) {
                int nextIndex = episodeIndex + 1;
                playEpisode(chapterEpisodes.get(nextIndex), nextIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Each time the screen resumes, a screen-view hit is sent under the name
        // "PlayMovie4uActivity".
        analyticsTracker.setScreenName("PlayMovie4uActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onDestroy() {
        // Unregister download receivers
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }

        // Destroy ad views
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        // Release video player resources
        JZVideoPlayer.setJzUserAction(null);
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the back press ends here, with no
        // interstitial and without leaving the screen.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // Otherwise, an interstitial may show before the default back handling closes the screen.
        showInterstitialIfDue();
        super.onBackPressed();
    }
}
