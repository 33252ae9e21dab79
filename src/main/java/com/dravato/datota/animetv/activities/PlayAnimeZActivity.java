/*
 * Plays one episode in an embedded video player, shows its title and view count, lists the other
 * episodes of its season, and lets the user change stream quality, seek by ten seconds and
 * download the stream. Startup runs onCreate, then initViews, initData, setListeners and
 * applyDisplayMode. initData starts two background loads: SourceLoadTask fetches a JSON list of
 * stream sources into the shared sources map and picks videoUrl, and RelatedLoadTask copies the
 * season's episodes into two lists. Tapping an episode goes through onItemClick and playVideo,
 * which clear the sources and run SourceLoadTask again. The quality dialog, the download path and
 * the player setup all read the same sources and videoUrl fields, so whatever SourceLoadTask
 * leaves there decides what plays and what is saved. Banner and interstitial ads are loaded here,
 * and interstitials are paced with timestamps kept in shared preferences.
 */
package com.dravato.datota.animetv.activities;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RelatedVideoAdapter;
import unnamed.VideoListAdapter;
import unnamed.VideoClickListener;
import unnamed.AnimeItem;
import unnamed.Season;
import unnamed.VideoSource;
import unnamed.LinkHelper;
import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.MediaPlayback;
import unnamed.PlayerEventListener;

/**
 * Listens for clicks on its own buttons and acts as the VideoClickListener for both episode lists,
 * so every adapter tap comes back to onItemClick or onItemDownload.
 */
public class PlayAnimeZActivity extends AppCompatActivity implements View.OnClickListener, VideoClickListener {
    /**
     * Episode being played. It is first read from the "video" intent extra and later replaced by
     * playVideo. Its title, cover, link, name and description feed the player, the downloads and
     * the download toasts.
     */
    private AnimeItem video;

    private ImageView closeButton;

    private TextView titleText;

    private TextView viewCountText;

    private TextView moreText;

    private TextView videoRelatedText;

    private TextView relatedTitleText;

    private RecyclerView relatedRecycler;

    private RecyclerView relatedAllRecycler;

    private ProgressBar loadingBar;

    private LinearLayout relatedLayout;

    private ScrollView infoScroll;

    private RecyclerView.LayoutManager layoutManager;

    private RelativeLayout videoInfoLayout;

    /**
     * Full season list shown in the vertical relatedAllRecycler. RelatedLoadTask rebuilds it on
     * every run.
     */
    private ArrayList<AnimeItem> allVideos;

    private VideoListAdapter videoListAdapter;

    /**
     * Holds the same episodes as allVideos, shown in the horizontal relatedRecycler.
     */
    private ArrayList<AnimeItem> relatedVideos;

    private RelatedVideoAdapter relatedAdapter;

    /**
     * Stream choices for the current episode, keyed by the same "S<n> - <label>" text that is
     * stored as each source's quality. The dialog can therefore look a source up by the string it
     * shows. SourceLoadTask replaces it on the main thread when its load ends, and playVideo clears it.
     */
    private HashMap<String, VideoSource> sources;

    /**
     * URL of the stream now loaded, used both by the player and by downloads. It is null until a
     * usable source is found.
     */
    private String videoUrl;
    /**
     * Position of the current choice in the quality dialog, which lists sources in the map's
     * iteration order. It is reset to 0 whenever SourceLoadTask picks the first source.
     */
    private int selectedQuality = 0;

    /**
     * Season from the "season" intent extra. Its episode list feeds both lists, and it may be
     * null.
     */
    private Season season;

    /**
     * Prefix joined to an episode link to form the primary source request. It is set in initData
     * only when an episode came with the intent.
     */
    private String apiBase;

    private LinearLayout qualityButton;

    private Tracker tracker;

    private LinearLayout downloadButton;
    /**
     * Set in registerDownloadReceivers; every download is enqueued through it.
     */
    private DownloadManager downloadManager = null;
    private LinearLayout bannerLayout;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;

    private MyJZVideoPlayerStandard videoPlayer;
    private LinearLayout playerLoadingLayout;
    private LinearLayout forwardButton;
    private LinearLayout rewindButton;
    /**
     * Preferences file holding display_mode and the ad timestamps time_visible and ads_full_click.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Read from display_mode. The value 1 selects the night theme for both the layout colors and
     * the quality dialog style.
     */
    private int displayMode;
    private LinearLayout videoRelatedLayout;
    private LinearLayout infoVideoLayout;

    // Mode 1 is the night theme.
    private void applyDisplayMode(int mode) {
        // Any other value keeps the layout colors, and the action bar keeps the primary color set
        // in onCreate.
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            this.infoScroll.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            this.titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            this.viewCountText.setTextColor(getResources().getColor(R.color.colorGray));
            this.videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            this.relatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            this.infoVideoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            this.videoRelatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            this.videoRelatedText.setTextColor(getResources().getColor(R.color.colorWhite));
            this.relatedTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            this.moreText.setBackgroundResource(R.drawable.bg_item_night);
            this.moreText.setBackgroundResource(R.drawable.bg_item_night);
        }
    }

    /**
     * Switches to another episode. It calls JZVideoPlayer.releaseAllVideos and then
     * JZVideoPlayer.clearSavedProgress with the old videoUrl, then drops that URL and every source
     * before fetching new ones for the chosen episode.
     */
    private void playVideo(AnimeItem video) {
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(this, this.videoUrl);
        // Clearing here means a download or quality change made while loading finds no URL and no
        // sources, rather than the previous episode's.
        this.videoUrl = null;
        this.sources.clear();
        this.video = video;
        this.titleText.setText(this.video.getTitle());
        // getView fills the view count that initData left empty.
        this.viewCountText.setText(this.video.getView());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(this.video.getTitle());
        }
        // Runs on the thread pool so it does not queue behind other AsyncTasks; the episode link
        // is the only parameter.
        new SourceLoadTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.video
                        .getLink()});
    }

    /**
     * Moves playback 10000 ms ahead, clamped to the duration, then gives progressBar and
     * bottomProgressBar the new position as a whole percentage. Example: at 55000 ms of a 60000 ms
     * clip the target 65000 is clamped to 60000, and progress is 60000*100/60000 = 100.
     */
    private void seekForward() {
        try {
            // Nothing happens until both the player view and MediaPlayback.current exist.
            if (this.videoPlayer != null && MediaPlayback.current != null) {
                long currentPos = MediaPlayback.getCurrentPosition();
                long newPos = currentPos + 10000L;
                if (newPos >= MediaPlayback.getDuration()) {
                    newPos = MediaPlayback.getDuration();
                }
                MediaPlayback.seekTo(newPos);
                long total = MediaPlayback.getDuration();
                // A zero duration becomes 1 only to avoid dividing by zero. The target was already
                // clamped to 0 in that case, so progress comes out as 0.
                if (total == 0L) {
                    total = 1L;
                }
                // The multiplication is done in long before the cast, so long clips do not
                // overflow the intermediate value.
                int progress = (int) (newPos * 100L / total);
                this.videoPlayer.progressBar.setProgress(progress);
                this.videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Works like seekForward but moves 10000 ms back, floored at 0. Example: at 4000 ms of 60000
     * the target of -6000 becomes 0, giving progress 0. At 30000 ms it becomes 20000, and progress
     * is 20000*100/60000 = 33 after integer division.
     */
    private void seekBackward() {
        try {
            if (this.videoPlayer != null && MediaPlayback.current != null) {
                long currentPos = MediaPlayback.getCurrentPosition();
                long newPos = currentPos - 10000L;
                if (newPos < 0L) {
                    newPos = 0L;
                }
                MediaPlayback.seekTo(newPos);
                long total = MediaPlayback.getDuration();
                if (total == 0L) {
                    total = 1L;
                }
                int progress = (int) (newPos * 100L / total);
                this.videoPlayer.progressBar.setProgress(progress);
                this.videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run before any download is enqueued, since it sets downloadManager. The two receivers
     * are field initializers, so they already exist here; onDestroy unregisters them.
     */
    private void registerDownloadReceivers() {
        this.downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(this.downloadCompleteReceiver, completeFilter);
        IntentFilter clickFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(this.notificationClickedReceiver, clickFilter);
    }

    /**
     * Handles the toolbar item and the download button. It refuses when no stream URL is known,
     * and on Android 6 and later it asks for write storage first. Request code 1 routes the answer
     * to onRequestPermissionsResult, which then enqueues the download itself.
     */
    private void startDownload() {
        try {
            if (this.videoUrl == null || this.videoUrl.isEmpty()) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }

            // Before API 23 the permission is granted at install, so the download goes straight
            // ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.checkPermissions(this, PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                } else {
                    downloadVideo();
                }
            } else {
                downloadVideo();
            }

        } catch (Exception ex) {
            // Any failure while checking or enqueuing shows the same message as a missing URL.
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enqueues videoUrl with DownloadManager as an .mp4 in the fixed subfolder under
     * AppUtils.downloadDirectory, tries an interstitial, and reports the start with a toast.
     * Nothing is enqueued when external storage is not writable.
     */
    private void downloadVideo() {
        String messages;
        if (AppUtils.isExternalStorageWritable()) {
            // The title is the episode title plus the displayed title. When a name exists, it
            // replaces the episode title after - + . ^ : and commas are stripped. For example,
            // name "Ep.1: A-B" with displayed title "X" gives "Ep1 AB X".
            String title = this.video.getTitle() + " " + this.titleText.getText().toString();
            if (this.video.getName() != null && !this.video.getName().isEmpty()) {
                title = this.video.getName().replaceAll("[-+.^:,]", "") + " " + this.titleText.getText().toString();
            }
            Uri uri = Uri.parse(this.videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Downloads over Wi-Fi or mobile data but never while roaming. The notification stays
            // after completion, and the file is scanned into the media store.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.downloading) + " " + title)
                    .setDescription(this.video.getDescription())
                    .setVisibleInDownloadsUi(true)
                    .setDestinationInExternalPublicDir(
                            AppUtils.downloadDirectory,
                            "/Anime VietSub/" + title + ".mp4");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The ad is tried only after the request is accepted. The toast reports the start;
            // downloadCompleteReceiver reports completion later.
            this.downloadManager.enqueue(request);
            showInterstitialAd();
            messages = getResources().getString(R.string.start_download);
        } else {
            messages = getResources().getString(R.string.not_write_storage);
        }
        Toast.makeText(this, messages, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists every source's quality label in the map's iteration order, which is the order
     * SourceLoadTask used when it picked index 0, and swaps the stream when a different entry is
     * chosen. Because each label is also its map key, qualities[item] finds the source directly.
     */
    private void showQualityDialog() {
        final CharSequence[] qualities = new CharSequence[this.sources.size()];
        int i = 0;
        for (VideoSource videoSource : this.sources.values()) {
            qualities[i] = videoSource.getQuality();
            i++;
        }

        // With no sources yet, or none left after filtering, only a toast is shown.
        if (i <= 0) {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
            return;
        }
        // The night branch uses AlertDialogStyleNight. The click handler is repeated in the other
        // branch, so an edit to one must also be made to the other.
        if (this.displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualities, this.selectedQuality, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Picking the current entry just dismisses the dialog. Otherwise the
                            // player is hidden and the loader shown while the new URL is checked.
                            if (PlayAnimeZActivity.this.selectedQuality != item) {
                                PlayAnimeZActivity.this.selectedQuality = item;
                                JZVideoPlayer.releaseAllVideos();
                                PlayAnimeZActivity.this.videoPlayer.setVisibility(View.GONE);
                                PlayAnimeZActivity.this.playerLoadingLayout.setVisibility(View.VISIBLE);
                                // videoUrl takes the chosen source before the check below, so a
                                // later download uses this source whether or not it passed.
                                PlayAnimeZActivity.this.videoUrl = PlayAnimeZActivity.this.sources.get(qualities[item])
                                        .getSrc();
                                // Only URLs starting with http are loaded into the player.
                                // Anything else leaves the player hidden and shows quality_failed.
                                if (PlayAnimeZActivity.this.videoUrl != null && !PlayAnimeZActivity.this.videoUrl.isEmpty() && PlayAnimeZActivity.this.videoUrl.startsWith("http")) {
                                    PlayAnimeZActivity.this.videoPlayer.setVisibility(View.VISIBLE);
                                    PlayAnimeZActivity.this.videoPlayer.setUp(PlayAnimeZActivity.this.videoUrl, 0, PlayAnimeZActivity.this.titleText.getText().toString());
                                    PlayAnimeZActivity.this.videoPlayer.startVideo();
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    if (PlayAnimeZActivity.this.video.getCover() != null && !PlayAnimeZActivity.this.video.getCover().isEmpty()) {
                                        // Picasso fits the episode's cover into thumbImageView,
                                        // when the episode has one.
                                        Picasso.get().load(PlayAnimeZActivity.this.video.getCover()).fit().centerCrop().into(PlayAnimeZActivity.this.videoPlayer.thumbImageView);
                                    }
                                    showInterstitialAd();
                                } else {
                                    Toast.makeText(PlayAnimeZActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }
                                // The loader is hidden and the info panel scrolled to the top
                                // after either outcome.
                                PlayAnimeZActivity.this.playerLoadingLayout.setVisibility(View.GONE);
                                PlayAnimeZActivity.this.infoScroll.smoothScrollTo(0, 0);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualities, this.selectedQuality, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Same handling as the night branch above, with the default dialog
                            // style.
                            if (PlayAnimeZActivity.this.selectedQuality != item) {
                                PlayAnimeZActivity.this.selectedQuality = item;
                                JZVideoPlayer.releaseAllVideos();
                                PlayAnimeZActivity.this.videoPlayer.setVisibility(View.GONE);
                                PlayAnimeZActivity.this.playerLoadingLayout.setVisibility(View.VISIBLE);
                                PlayAnimeZActivity.this.videoUrl = PlayAnimeZActivity.this.sources.get(qualities[item])
                                        .getSrc();
                                if (PlayAnimeZActivity.this.videoUrl != null && !PlayAnimeZActivity.this.videoUrl.isEmpty() && PlayAnimeZActivity.this.videoUrl.startsWith("http")) {
                                    PlayAnimeZActivity.this.videoPlayer.setVisibility(View.VISIBLE);
                                    PlayAnimeZActivity.this.videoPlayer.setUp(PlayAnimeZActivity.this.videoUrl, 0, PlayAnimeZActivity.this.titleText.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    PlayAnimeZActivity.this.videoPlayer.startVideo();
                                    if (PlayAnimeZActivity.this.video.getCover() != null && !PlayAnimeZActivity.this.video.getCover().isEmpty()) {
                                        Picasso.get().load(PlayAnimeZActivity.this.video.getCover()).fit().centerCrop().into(PlayAnimeZActivity.this.videoPlayer.thumbImageView);
                                    }
                                    showInterstitialAd();
                                } else {
                                    Toast.makeText(PlayAnimeZActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }
                                PlayAnimeZActivity.this.playerLoadingLayout.setVisibility(View.GONE);
                                PlayAnimeZActivity.this.infoScroll.smoothScrollTo(0, 0);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Builds a full-width, auto-height banner inside bannerLayout. The layout is shown only after
     * an ad loads and hidden on failure. Nothing is built unless AppUtils.getFreeSpace returns
     * more than 1; bannerAdView then stays null, which onDestroy allows for. Setup errors are
     * ignored.
     */
    private void loadBannerAd() {
        long space = AppUtils.getFreeSpace(this);
        if (space > 1L) {
            try {
                this.bannerAdView = new AdView(this);
                this.bannerAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                this.bannerAdView.setAdUnitId(getResources().getString(R.string.ads_banner));
                this.bannerLayout.addView(this.bannerAdView);
                this.bannerAdView.setAdListener(new AdListener() {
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
                        PlayAnimeZActivity.this.bannerLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        PlayAnimeZActivity.this.bannerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });
                // The listener is attached before loading, so the load result always reaches it.
                AdRequest adRequest = new AdRequest.Builder().build();
                this.bannerAdView.loadAd(adRequest);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Creates the interstitial and records each click time for the pacing rule in
     * showInterstitialAd. It reloads after every close so the next show finds a loaded ad, and the
     * first load starts right away.
     */
    private void initInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // This timestamp holds back later interstitials for at least a full hour.
                PlayAnimeZActivity.this.editor.putLong("ads_full_click", System.currentTimeMillis());
                PlayAnimeZActivity.this.editor.apply();
            }

            @Override
            public void onAdClosed() {
                // The ad is reloaded here because after one show isLoaded stays false until a new
                // load completes.
                PlayAnimeZActivity.this.loadInterstitialAd();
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
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        // Does nothing before initInterstitialAd has created the ad.
        if (this.interstitialAd != null) {
            AdRequest adRequestFull = new AdRequest.Builder().build();
            this.interstitialAd.loadAd(adRequestFull);
        }
    }

    // Shows a loaded interstitial at most once a minute, and not within an hour of the last ad click.
    private void showInterstitialAd() {
        // Elapsed times are counted in whole units: durVisible is minutes since time_visible and
        // durClick is hours since ads_full_click, with -1 meaning never. Example: an ad last shown
        // 90 s ago gives 90000/60000 = 1, which fails durVisible > 1; at 125 s it gives 2 and
        // passes.
        long space = AppUtils.getFreeSpace(this);
        long timeVisible = this.preferences.getLong("time_visible", -1L);
        long durVisible = (System.currentTimeMillis() - timeVisible) / 60000L;
        long timeClick = this.preferences.getLong("ads_full_click", -1L);
        long durClick = (System.currentTimeMillis() - timeClick) / 3600000L;
        // Ads are considered only when AppUtils.getFreeSpace returns more than 1.
        if (space > 1L) {
            boolean canShow = false;
            // After a click, nothing shows until durClick reaches 1, that is, 60 full minutes. A
            // click 30 minutes ago gives 0 and blocks the ad even when time_visible would allow
            // it.
            if (timeClick != -1L) {
                if (durClick >= 1L) {
                    if (timeVisible == -1L) {
                        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
                            canShow = true;
                        }
                    } else if (durVisible > 1L && this.interstitialAd != null && this.interstitialAd.isLoaded()) {
                        canShow = true;
                    }
                    // A show after the click wait also resets ads_full_click to -1, so the next
                    // call goes back to the time_visible rule alone. The apply below commits both
                    // writes.
                    if (canShow) {
                        this.editor.putLong("time_visible", System.currentTimeMillis());
                        this.editor.putLong("ads_full_click", -1L);
                    }
                }
            } else if (timeVisible == -1L) {
                if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
                    canShow = true;
                }
            } else if (durVisible > 1L && this.interstitialAd != null && this.interstitialAd.isLoaded()) {
                canShow = true;
            }

            // time_visible is stored before show is called, so calls made right afterwards are
            // held back.
            if (canShow) {
                this.editor.putLong("time_visible", System.currentTimeMillis());
                this.editor.apply();
                this.interstitialAd.show();
            }
        }
    }

    /**
     * Reads the episode and season extras and binds the views. It must run before initData and
     * applyDisplayMode, which use these fields. The horizontal list holds relatedVideos and the
     * vertical one holds allVideos.
     */
    public void initViews() {
        this.video = (AnimeItem) getIntent().getSerializableExtra("video");
        this.season = (Season) getIntent().getSerializableExtra("season");
        this.loadingBar = findViewById(R.id.pbLoading);
        this.videoRelatedLayout = findViewById(R.id.lnVideoRelated);
        this.titleText = findViewById(R.id.tvTitleVideo);
        this.viewCountText = findViewById(R.id.tvViewCount);
        this.infoVideoLayout = findViewById(R.id.lnInfoVideo);
        this.moreText = findViewById(R.id.tvMore);
        this.relatedRecycler = findViewById(R.id.rvVideoRelated);
        this.relatedAllRecycler = findViewById(R.id.rvVideoRelatedAll);
        this.infoScroll = findViewById(R.id.svInfo);
        this.relatedLayout = findViewById(R.id.lnRelated);
        this.closeButton = findViewById(R.id.ivClose);
        this.videoInfoLayout = findViewById(R.id.video_info_layout);
        this.qualityButton = findViewById(R.id.lnQuality);
        this.downloadButton = findViewById(R.id.lnDownload);
        this.forwardButton = findViewById(R.id.lnForward);
        this.rewindButton = findViewById(R.id.lnRewind);
        this.bannerLayout = findViewById(R.id.lnAdsBanner);
        this.videoRelatedText = findViewById(R.id.tvVideoRelated);
        this.videoInfoLayout = findViewById(R.id.video_info_layout);
        this.relatedTitleText = findViewById(R.id.titleRelated);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.relatedRecycler.setLayoutManager(mLayoutManager);
        this.layoutManager = new LinearLayoutManager(this);
        this.relatedAllRecycler.setLayoutManager(this.layoutManager);
        // The full list keeps no off-screen item views, and with nested scrolling off it scrolls
        // together with its parent.
        this.relatedAllRecycler.setItemViewCacheSize(0);
        this.relatedAllRecycler.hasFixedSize();
        this.relatedAllRecycler.setNestedScrollingEnabled(false);
        this.playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        this.videoPlayer = findViewById(R.id.video_player);
        this.videoPlayer.topContainer.setVisibility(View.GONE);
        // Routes the player's action callbacks to UserActionListener, so the player's own controls
        // reuse seekForward and seekBackward.
        JZVideoPlayer.setJzUserAction(new UserActionListener());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // onPause restores these same static values.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onItemClick(AnimeItem video) {
        if (this.relatedLayout.getVisibility() == View.VISIBLE) {
            this.relatedLayout.setVisibility(View.GONE);
        }
        if (this.infoScroll.getVisibility() == View.GONE) {
            this.infoScroll.setVisibility(View.VISIBLE);
        }
        playVideo(video);
    }

    /**
     * Loads preferences, registers the download receivers, prepares the ads and starts both
     * background loads. Nothing is fetched when no episode came with the intent. The view count
     * starts empty because only playVideo fills it.
     */
    public void initData() {
        this.preferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
        this.displayMode = this.preferences.getInt("display_mode", 0);
        registerDownloadReceivers();
        // sources must exist before SourceLoadTask starts, since the task fills it.
        this.sources = new HashMap<>();
        initInterstitialAd();
        loadBannerAd();
        if (this.video != null) {
            this.titleText.setText(this.video.getTitle());
            this.viewCountText.setText("");

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(this.video.getTitle());
            }

            // apiBase must be set before SourceLoadTask runs, because the task joins it to the
            // link.
            this.apiBase = LinkHelper.getApiBase();
            new SourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{this.video.getLink()});
            // RelatedLoadTask ignores its parameters.
            new RelatedLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    @Override
    public void onItemDownload(AnimeItem video) {
        AppUtils.downloadItem(this, video);
    }

    /**
     * All six views share onClick, which tells them apart by identity.
     */
    public void setListeners() {
        this.moreText.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.qualityButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.rewindButton.setOnClickListener(this);
        this.forwardButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the press is consumed and no ad is tried. Otherwise
        // an interstitial may show before the activity closes.
        if (JZVideoPlayer.backPress()) return;
        else {
            showInterstitialAd();
            super.onBackPressed();
        }
    }

    /**
     * Fetches the stream sources for one episode link on a worker thread, then sets up the player
     * on the main thread. onPreExecute hides the player and disables downloads until a usable URL
     * is known.
     */
    class SourceLoadTask
            extends AsyncTask<String, String, Boolean> {
        private HashMap<String, VideoSource> found = new HashMap<>();
        private String foundUrl;
        private AnimeItem target;

        private SourceLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PlayAnimeZActivity.this.playerLoadingLayout.setVisibility(View.VISIBLE);
            PlayAnimeZActivity.this.videoPlayer.setVisibility(View.GONE);
            PlayAnimeZActivity.this.downloadButton.setEnabled(false);
            this.target = PlayAnimeZActivity.this.video;
            this.foundUrl = PlayAnimeZActivity.this.videoUrl;
        }

        @Override
        protected Boolean doInBackground(String... mParams) {
            return loadSources(mParams);
        }

        /**
         * Requests apiBase plus the link first and falls back to the source base plus the link
         * when that returns null. The JSON holds a data array of servers, each with a sources
         * array of file and label pairs. Each usable entry becomes a VideoSource keyed "S<server
         * number> - <label>". It returns false only when offline; parse errors are printed and
         * still return true, so the caller's videoUrl check decides what happens next.
         */
        private Boolean loadSources(String... mParams) {
            try {
                if (!AppUtils.isConnected(PlayAnimeZActivity.this)) return false;
                String sourceBase = LinkHelper.getSourceBase();
                String url = PlayAnimeZActivity.this.apiBase + mParams[0];
                String response = ApiClient.getInstance().get(url, null);
                if (response == null) {
                    response = ApiClient.getInstance().get(sourceBase + mParams[0], null);
                }
                if (response != null) {
                    JSONObject mainResponse = new JSONObject(response);
                    if (mainResponse.has("data")) {
                        JSONArray sourceServers = mainResponse.getJSONArray("data");
                        // Server numbers start at 1, so a "720p" label on the second server gives
                        // the key "S2 - 720p".
                        for (int i = 0; i < sourceServers.length(); i++) {
                            JSONObject serverItem = sourceServers.getJSONObject(i);
                            if (serverItem.has("sources")) {
                                JSONArray sources = serverItem.getJSONArray("sources");
                                for (int j = 0; j < sources.length(); j++) {
                                    JSONObject mObject = sources.getJSONObject(j);
                                    // Entries with an empty file, or with a label of "unknown" in
                                    // any letter case, are skipped. A missing file or label key
                                    // throws and ends parsing, keeping the sources already added.
                                    if (mObject.getString("file") == null || mObject.getString("file").isEmpty() || mObject.getString("label").toLowerCase().equals("unknown"))
                                        continue;
                                    VideoSource videoSource = new VideoSource();
                                    String link = mObject.getString("file");
                                    if (link.startsWith("//")) {
                                        link = "http:" + link;
                                    }
                                    // Every Drive or Docs source gets its direct link, so a quality
                                    // picked later in the dialog plays and downloads too.
                                    if (link.contains("drive.google.com") || link.contains("docs.google.com")) {
                                        link = AppUtils.getDirectLink(link);
                                    }
                                    videoSource.setSrc(link);
                                    videoSource.setQuality("S" + (i + 1) + " - " + mObject.getString("label"));
                                    // On a duplicate key the first source wins.
                                    if (!found.containsKey("S" + (i + 1) + " - " + mObject.getString("label"))) {
                                        found.put("S" + (i + 1) + " - " + mObject.getString("label"), videoSource);
                                    }
                                }
                            }
                        }
                    }

                    // The first value in the map's iteration order becomes the stream, matching
                    // entry 0 of the quality dialog. If nothing was found, videoUrl keeps its
                    // earlier value, which playVideo has set to null.
                    if (found.size() > 0 && found.values().iterator().hasNext()) {
                        VideoSource item = found
                                .values().iterator().next();
                        foundUrl = item.getSrc();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            handleSourcesResult(isSuccess);
        }

        /**
         * Runs on the main thread after loadSources. A false result only shows the offline toast,
         * and setup still proceeds from videoUrl. A URL starting with http enables downloads and
         * loads the player; anything else reports the episode as broken. The loader is hidden in
         * every case.
         */
        private void handleSourcesResult(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if (this.target != PlayAnimeZActivity.this.video) return;
            PlayAnimeZActivity.this.sources = this.found;
            if (!this.found.isEmpty()) PlayAnimeZActivity.this.selectedQuality = 0;
            PlayAnimeZActivity.this.videoUrl = this.foundUrl;
            if (!isSuccess) {
                Toast.makeText(PlayAnimeZActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (PlayAnimeZActivity.this.videoUrl != null && !PlayAnimeZActivity.this.videoUrl.isEmpty() && PlayAnimeZActivity.this.videoUrl.startsWith("http")) {
                PlayAnimeZActivity.this.downloadButton.setEnabled(true);
                String title = PlayAnimeZActivity.this.titleText.getText().toString();
                // The action bar title, when set, is preferred over the text view as the player
                // title.
                if (PlayAnimeZActivity.this.getSupportActionBar() != null && PlayAnimeZActivity.this.getSupportActionBar().getTitle() != null) {
                    title = PlayAnimeZActivity.this.getSupportActionBar().getTitle().toString();
                }
                PlayAnimeZActivity.this.videoPlayer.setVisibility(View.VISIBLE);
                PlayAnimeZActivity.this.videoPlayer.reset();
                PlayAnimeZActivity.this.videoPlayer.setUp(PlayAnimeZActivity.this.videoUrl, 0, title);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                PlayAnimeZActivity.this.videoPlayer.startVideo();
                if (PlayAnimeZActivity.this.video.getCover() != null && !PlayAnimeZActivity.this.video.getCover().isEmpty()) {
                    Picasso.get().load(PlayAnimeZActivity.this.video.getCover()).fit().centerCrop().into(PlayAnimeZActivity.this.videoPlayer.thumbImageView);
                }
            } else {
                Toast.makeText(PlayAnimeZActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
            PlayAnimeZActivity.this.playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills allVideos and relatedVideos from the season, then attaches both adapters. No network
     * is used, so the offline toast is never reached.
     */
    class RelatedLoadTask
            extends AsyncTask<String, String, Boolean> {
        private RelatedLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PlayAnimeZActivity.this.loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadRelatedVideos();
        }

        private Boolean loadRelatedVideos() {
            // Fresh lists are made on each run, so a null season leaves both empty and no adapters
            // are set.
            PlayAnimeZActivity.this.allVideos = new ArrayList<>();
            PlayAnimeZActivity.this.relatedVideos = new ArrayList<>();
            try {
                if (PlayAnimeZActivity.this.season != null && PlayAnimeZActivity.this.season.getArrayList() != null) {
                    PlayAnimeZActivity.this.relatedVideos.addAll(PlayAnimeZActivity.this.season.getArrayList());
                    PlayAnimeZActivity.this.allVideos.addAll(PlayAnimeZActivity.this.season.getArrayList());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showRelatedVideos(success);
        }

        private void showRelatedVideos(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                Toast.makeText(PlayAnimeZActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (PlayAnimeZActivity.this.allVideos != null && PlayAnimeZActivity.this.allVideos.size() > 0) {
                PlayAnimeZActivity.this.videoListAdapter = new VideoListAdapter(PlayAnimeZActivity.this, PlayAnimeZActivity.this.allVideos, PlayAnimeZActivity.this);
                PlayAnimeZActivity.this.relatedAllRecycler.setAdapter(PlayAnimeZActivity.this.videoListAdapter);
            }

            // Each adapter gets this activity as its click listener, so taps reach onItemClick and
            // onItemDownload.
            if (PlayAnimeZActivity.this.relatedVideos != null && PlayAnimeZActivity.this.relatedVideos.size() > 0) {
                PlayAnimeZActivity.this.relatedAdapter = new RelatedVideoAdapter(PlayAnimeZActivity.this, PlayAnimeZActivity.this.relatedVideos, 1, PlayAnimeZActivity.this);
                PlayAnimeZActivity.this.relatedRecycler.setAdapter(PlayAnimeZActivity.this.relatedAdapter);
            }
            // The progress bar shown in onPreExecute is hidden whether or not any list was filled.
            PlayAnimeZActivity.this.loadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // moreText swaps the info panel for the full episode list and closeButton swaps back; the
        // other buttons call the matching actions.
        if (view == this.moreText) {
            this.infoScroll.setVisibility(View.GONE);
            this.relatedLayout.setVisibility(View.VISIBLE);
        } else if (view == this.closeButton) {
            this.infoScroll.setVisibility(View.VISIBLE);
            this.relatedLayout.setVisibility(View.GONE);
        } else if (view == this.qualityButton) {
            showQualityDialog();
        } else if (view == this.downloadButton) {
            startDownload();
        } else if (view == this.forwardButton) {
            seekForward();
        } else if (view == this.rewindButton) {
            seekBackward();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The action bar starts untitled in the primary color. The init calls must keep this order
        // because each step reads fields that the one before it set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        // tracker must be set here because onResume sends a screen view with it.
        this.tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        initViews();
        initData();
        setListeners();
        applyDisplayMode(this.displayMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Both receivers are non-null field values registered in initData, so each unregister
        // matches that registration.
        if (this.downloadCompleteReceiver != null) {
            unregisterReceiver(this.downloadCompleteReceiver);
        }
        if (this.notificationClickedReceiver != null) {
            unregisterReceiver(this.notificationClickedReceiver);
        }
        // The banner is destroyed only if loadBannerAd built it.
        if (this.bannerAdView != null) this.bannerAdView.destroy();

        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Shows a completion toast naming whichever episode is in video when the broadcast arrives.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, PlayAnimeZActivity.this.getResources().getString(R.string.download_video) + " " + PlayAnimeZActivity.this.video.getName() + " " + PlayAnimeZActivity.this.getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Tapping a download notification shows a toast with the current episode's name.
     */
    private BroadcastReceiver notificationClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, PlayAnimeZActivity.this.getResources().getString(R.string.downloading) + " " + PlayAnimeZActivity.this.video.getName(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The download item starts a download. Every other item, including the up arrow enabled in
        // onCreate, may show an interstitial and then closes the activity.
        switch (item.getItemId()) {
            case R.id.downloadAnime:
                startDownload();
                break;
            default:
                showInterstitialAd();
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered through JZVideoPlayer.setJzUserAction in initViews; it only forwards to the
     * activity's seek methods.
     */
    class UserActionListener implements PlayerEventListener {
        private UserActionListener() {
        }

        // Action 15 rewinds and 16 skips forward; other actions are ignored.
        @Override
        public void handleAction(int state, Object mediaData, int position, Object... args) {
            switch (state) {
                case 15:
                    PlayAnimeZActivity.this.seekBackward();
                    break;
                case 16:
                    PlayAnimeZActivity.this.seekForward();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls JZVideoPlayer.releaseAllVideos() and restores FULLSCREEN_ORIENTATION and
        // NORMAL_ORIENTATION to the values initViews set.
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is sent every time the activity comes to the front, not only on first
        // start.
        this.tracker.setScreenName("PlayAnimeZActivity");
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String messages;
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    messages = getResources().getString(R.string.grant_permission);
                } else {
                    // Same title rule as downloadVideo: the stripped name if present, otherwise
                    // the episode title, followed by the displayed title.
                    String title = this.video.getTitle() + " " + this.titleText.getText().toString();
                    if (this.video.getName() != null && !this.video.getName().isEmpty()) {
                        title = this.video.getName().replaceAll("[-+.^:,]", "") + " " + this.titleText.getText().toString();
                    }
                    Uri uri = Uri.parse(this.videoUrl);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.downloading) + " " + title)
                            .setDescription(this.video.getDescription())
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(
                                    AppUtils.downloadDirectory,
                                    "/Anime VietSub/" + title + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    this.downloadManager.enqueue(request);
                    showInterstitialAd();
                    messages = getResources().getString(R.string.start_download);
                }
                Toast.makeText(this, messages, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
