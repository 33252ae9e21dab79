/*
 * Plays an anime title by scraping its web pages. LoadServerListTask fetches the page in pageLink
 * and reads each server block into serverNames and serverMap. It splits the first server's
 * episodes into groups of up to 100 in chapterGroups and puts the first group into
 * currentChapters. Its onPostExecute binds the adapters and starts LoadVideoSourceTask on
 * pageLink, which pulls a JSON source list out of an inline script into qualityMap and hands the
 * chosen URL to the player. Later episode, group and server choices reuse the same shared lists
 * and indices through playChapter, LoadChapterGroupTask and LoadEpisodesTask, while downloads,
 * watch history and throttled interstitial ads hang off the same state.
 */
package com.dravato.datota.animetv.activities;

import android.Manifest;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import unnamed.AnimeItem;
import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.ChapterAdapter;
import unnamed.EpisodeClickListener;
import unnamed.EpisodeGroup;
import unnamed.EpisodeItem;
import unnamed.GroupAdapter;
import unnamed.GroupSelectListener;
import unnamed.LinkHelper;
import unnamed.MediaPlayback;
import unnamed.PlayerEventListener;
import unnamed.VideoSource;
import unnamed.WatchHistoryStore;

public class PlayTopMovieActivity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener, GroupSelectListener {
    /**
     * Read from the "display_mode" preference in initData; only the value 1 has an effect,
     * switching applyTheme to night colours and the quality dialog to the night style.
     */
    private int displayMode;
    /**
     * Prefixed to every scraped episode href, so it must be set in initData before
     * LoadServerListTask starts.
     */
    private String siteBaseUrl;
    /**
     * Taken from the "video" intent extra in bindViews; initData and the history lookups check it
     * for null before use.
     */
    private AnimeItem movie;
    /**
     * The "link" intent extra; it is fetched twice, once for the server list and once as the first
     * video source page.
     */
    private String pageLink;
    //video view
    private TextView titleView;
    /**
     * Title of the current episode, e.g. "Ep 3", set with the action bar title; download file
     * names end with it.
     */
    private String chapterTitle = "";
    private TextView viewCountView;
    private TextView moreView;
    private LinearLayout downloadButton;
    private ProgressBar loadingBar;
    private ScrollView infoScroll;
    private LinearLayout qualityButton;
    //recyclerview
    private RecyclerView chapterRecycler;
    /**
     * The full episode list of the selected server, rebuilt by LoadServerListTask and
     * LoadEpisodesTask before it is split into chapterGroups.
     */
    private ArrayList<EpisodeItem> chapters;
    //recycler
    private RecyclerView.LayoutManager gridLayoutManager;
    /**
     * Created in LoadServerListTask.onPostExecute, so it stays null until the first page load has
     * finished; LoadEpisodesTask creates it only if it is still missing.
     */
    private ChapterAdapter chapterAdapter;
    //group chapter adapter
    private RecyclerView.LayoutManager linearLayoutManager;
    private GroupAdapter groupAdapter;
    /**
     * Consecutive slices of chapters with at most 100 episodes each; their order matches the rows
     * of the GroupAdapter, and groupIndex indexes into it.
     */
    private ArrayList<EpisodeGroup> chapterGroups;
    /**
     * The episodes of the selected group; the ChapterAdapter is bound to this instance, so every
     * task clears and refills it in place rather than replacing it, and chapterIndex always
     * indexes into it.
     */
    private ArrayList<EpisodeItem> currentChapters;
    //video source vectors
    private HashMap<String, VideoSource> qualityMap;
    private LoadVideoSourceTask videoSourceTask;
    /**
     * Keys are the decimal positions "0", "1", … of the named server blocks in page order, so
     * serverIndex and the serverNames positions line up with them.
     */
    private HashMap<String, ArrayList<EpisodeItem>> serverMap;
    /**
     * Display names in the same order as the serverMap keys; the server dialog's checked row is
     * serverIndex.
     */
    private ArrayList<String> serverNames;
    /**
     * The URL last handed to the player; it is null until a source is found and is read by the
     * download and quality paths.
     */
    private String videoUrl;
    /**
     * Position of the chosen source in the iteration order of qualityMap.values(); the quality
     * dialog builds its rows in that same order, so the checked row matches while the map is
     * unchanged.
     */
    private int qualityIndex = 0;
    /**
     * Index within currentChapters, not within the whole series; next, previous and auto-play work
     * out their neighbours from it.
     */
    private int chapterIndex = 0;
    //button
    private LinearLayout nextChapterButton;
    //report bug button
    private LinearLayout reportBugButton;
    //player view
    private LinearLayout playerLoadingLayout;
    private MyJZVideoPlayerStandard videoPlayer;
    private ProgressBar playlistLoadingBar;
    private RecyclerView playlistRecycler;
    //info layout
    private ImageView closeButton;
    private TextView movieTitleView;
    private TextView movieContentView;
    private LinearLayout movieInfoLayout;
    private LinearLayout forwardButton;
    private LinearLayout rewindButton;
    private AdView bannerAd;
    private LinearLayout adsBannerLayout;
    private InterstitialAd interstitialAd;
    /**
     * The "AnimeVietSub" preferences file holds the display mode and the two ad timestamps used by
     * showInterstitialAd.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private DownloadManager downloadManager = null;
    private WatchHistoryStore watchHistory;
    /**
     * Watched entries keyed as "group-chapter" with the same string as value; the ChapterAdapter
     * receives this map to mark watched items.
     */
    private HashMap<String, String> watchedChapters;
    private LinearLayout serverButton;
    private TextView serverNameView;
    /**
     * Defaults to 0, the first server, which is the one LoadServerListTask loads.
     */
    private int serverIndex;
    /**
     * Position in chapterGroups; it also forms the first half of every watch-history key.
     */
    private int groupIndex = 0;
    /**
     * Position in chapterGroups of the group that holds the playing episode; it differs from
     * groupIndex after another group is shown.
     */
    private int playingGroupIndex = 0;
    private CheckBox autoPlayCheckBox;
    private RelativeLayout videoInfoLayout;
    private LinearLayout mainInfoLayout;
    private LinearLayout playlistLayout;
    private LinearLayout episodeLayout;
    private TextView playlistTitleView;
    private TextView episodeTitleView;
    private Tracker tracker;
    /**
     * Fires on DownloadManager's completion broadcast and names the movie current at receive time,
     * not the one shown when the download was queued.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Registered for the notification-clicked action, so this "downloading" toast shows when the
     * user taps the download notification.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Only the value 1 changes colours, and the views must already be bound, which is why onCreate
     * calls it last.
     */
    private void applyTheme(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Switches playback to another episode of the current group; chapterIndex is its position in
     * currentChapters.
     */
    private void playChapter(EpisodeItem chapter, int chapterIndex) {
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(this, videoUrl);
        // Cleared so that LoadVideoSourceTask sets it only when the new page gives a source;
        // otherwise its onPostExecute sees null and reports a broken episode instead of replaying
        // the old link.
        videoUrl = null;
        // Stored before the tasks start, because next, previous and auto-play work out their
        // target from this index.
        this.chapterIndex = chapterIndex;
        playingGroupIndex = groupIndex;
        // Cleared here so the quality dialog does not offer the previous episode's sources while
        // the new ones load; LoadVideoSourceTask clears it again when it starts.
        qualityMap.clear();
        //switch chapter
        new SwitchChapterTask(chapter, chapterIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        //load video source and play; an earlier load is cancelled and loads run one at a time
        if (videoSourceTask != null) {
            videoSourceTask.cancel(true);
        }
        videoSourceTask = new LoadVideoSourceTask();
        videoSourceTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, chapter.getLink());
    }

    /**
     * Builds the rows from qualityMap.values() in iteration order; for example, a map of three
     * sources gives three rows, and an empty map gives the no_quality toast instead of a dialog.
     */
    private void showQualityDialog() {
        final CharSequence[] quality = new CharSequence[qualityMap.size()];
        int i = 0;
        for (VideoSource source : qualityMap.values()) {
            quality[i] = source.getQuality();
            i++;
        }
        if (i > 0) {
            // Both branches build the same dialog; the night branch only adds the night style when
            // displayMode is 1.
            if (displayMode == 1) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(quality, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selected) {
                                try {
                                    // Tapping the row that is already checked does nothing except
                                    // dismiss the dialog.
                                    if (qualityIndex != selected) {
                                        qualityIndex = selected;
                                        JZVideoPlayer.releaseAllVideos();
                                        videoPlayer.setVisibility(View.GONE);
                                        playerLoadingLayout.setVisibility(View.VISIBLE);
                                        // The row label is exactly the map key, because each
                                        // source's quality was stored as the same "server - label"
                                        // string it is keyed by.
                                        videoUrl = qualityMap.get(quality[selected]).getSrc();
                                        // Only URLs that start with "http" are played; otherwise
                                        // the player stays hidden from the line above and a toast
                                        // reports the failure.
                                        if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                                            videoPlayer.setVisibility(View.VISIBLE);
                                            videoPlayer.setUp(videoUrl, 0, titleView.getText().toString());
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            videoPlayer.startVideo();
                                            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                                Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                            }
                                            // A quality switch counts as an ad opportunity, still
                                            // subject to the throttling in showInterstitialAd.
                                            showInterstitialAd();
                                        } else {
                                            Toast.makeText(PlayTopMovieActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                        }
                                        playerLoadingLayout.setVisibility(View.GONE);
                                        // Scrolls the info panel back to the top so the player is
                                        // in view again.
                                        infoScroll.smoothScrollTo(0, 0);
                                    }
                                } catch (Exception ex) {
                                }
                                // Any exception inside the switch is swallowed, so the dialog is
                                // still dismissed.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).create().show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(quality, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selected) {
                                // Same handling as the night dialog above.
                                try {
                                    if (qualityIndex != selected) {
                                        qualityIndex = selected;
                                        JZVideoPlayer.releaseAllVideos();
                                        videoPlayer.setVisibility(View.GONE);
                                        playerLoadingLayout.setVisibility(View.VISIBLE);
                                        videoUrl = qualityMap.get(quality[selected]).getSrc();
                                        if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                                            videoPlayer.setVisibility(View.VISIBLE);
                                            videoPlayer.setUp(videoUrl, 0, titleView.getText().toString());
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            videoPlayer.startVideo();
                                            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                                Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                            }
                                            showInterstitialAd();
                                        } else {
                                            Toast.makeText(PlayTopMovieActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                        }
                                        playerLoadingLayout.setVisibility(View.GONE);
                                        infoScroll.smoothScrollTo(0, 0);
                                    }
                                } catch (Exception ex) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).create().show();
            }
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The report text carries the zero-based chapterIndex and groupIndex together with the movie
     * name; the message/rfc822 type limits the chooser to apps that handle mail.
     */
    private void reportBrokenLink() {
        try {
            String subject = "Free Anime VietSub";
            String bodyText = "Báo cáo tập phim bị hỏng: \nTập " + chapterIndex + " | " + groupIndex + " trong phim " + movie.getName() + " tại SV0";
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves forward only within the current group; for example, with 100 episodes in the group and
     * chapterIndex 99, the user gets the last-episode toast and is not moved into the next group.
     */
    private void playNextChapter() {
        if (currentChapters != null && currentChapters.size() > 0) {
            restorePlayingGroup();
            if (chapterIndex < currentChapters.size() - 1) {
                int next = chapterIndex + 1;
                playChapter(currentChapters.get(next), next);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (groupIndex != playingGroupIndex && playingGroupIndex < chapterGroups.size()) {
            groupIndex = playingGroupIndex;
            currentChapters.clear();
            currentChapters.addAll(chapterGroups.get(groupIndex).getChapterArrayList());
            groupAdapter.selectGroup(groupIndex);
            chapterAdapter.setGroupIndex(groupIndex);
            groupAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirror of playNextChapter; at index 0 the user gets the first-episode toast.
     */
    private void playPreviousChapter() {
        if (currentChapters != null && currentChapters.size() > 0) {
            restorePlayingGroup();
            if (chapterIndex > 0) {
                int previous = chapterIndex - 1;
                playChapter(currentChapters.get(previous), previous);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lists the server names and, on a new choice, empties every episode list and rebuilds them
     * from the cached serverMap, with no new network fetch.
     */
    private void showServerDialog() {
        CharSequence[] servers = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            servers[i] = serverNames.get(i);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_server)
                .setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selected) {
                        if (serverIndex != selected) {
                            serverIndex = selected;
                            try {
                                if (serverNames.size() > serverIndex) {
                                    serverNameView.setText(serverNames.get(serverIndex));
                                    // The lists must be cleared here, because LoadEpisodesTask
                                    // appends to them with addAll and would otherwise mix the two
                                    // servers' episodes.
                                    chapters.clear();
                                    chapterGroups.clear();
                                    currentChapters.clear();
                                    qualityMap.clear();
                                    groupIndex = 0;
                                    playingGroupIndex = 0;
                                    chapterIndex = 0;
                                    groupAdapter.selectGroup(groupIndex);
                                    chapterAdapter.setGroupIndex(groupIndex);
                                    // Notifying after the clear keeps the lists from showing the
                                    // old server's entries while the rebuild runs.
                                    chapterAdapter.notifyDataSetChanged();
                                    groupAdapter.notifyDataSetChanged();
                                    new LoadEpisodesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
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

    /**
     * Called once from initData; onDestroy unregisters both receivers registered here.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Nothing can be downloaded until a source has been found. On API 23 and later, write
     * permission is checked first; request code 1 sends the grant to onRequestPermissionsResult,
     * which then starts the download itself.
     */
    private void downloadVideo() {
        try {
            if (videoUrl != null && !videoUrl.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] DANGEROUS_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, DANGEROUS_PERMISSIONS)) {
                        ActivityCompat.requestPermissions(this, DANGEROUS_PERMISSIONS, 1);
                    } else {
                        startDownload();
                    }
                } else {
                    startDownload();
                }
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the file name from the movie name with the characters - + . ^ : and , removed, then
     * the episode title; for example, "Abc: Part.2" with title "Ep 3" gives "Abc Part2 Ep 3.mp4".
     * If the name is empty, getTitle is used unchanged.
     */
    private void startDownload() {
        int text_id;
        if (AppUtils.isExternalStorageWritable()) {
            String file_name = movie.getTitle() + " " + chapterTitle;
            if (movie.getName() != null && !movie.getName().isEmpty()) {
                file_name = movie.getName().replaceAll("[-+.^:,]", "") + " " + chapterTitle;
            }
            Uri download_uri = Uri.parse(videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(download_uri);
            // Wi-Fi and mobile networks are allowed but roaming is not, and the file goes into a
            // subfolder of AppUtils.DOWNLOAD_DIRECTORY.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + file_name)
                    .setDescription(movie.getDescription())
                    .setVisibleInDownloadsUi(true)
                    .setDestinationInExternalPublicDir(AppUtils.DOWNLOAD_DIRECTORY, "/Anime VietSub/" + file_name + ".mp4");
            request.allowScanningByMediaScanner();
            // Keeps the system notification visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The id returned by enqueue is not kept, so the receivers cannot tell this download
            // apart from others.
            downloadManager.enqueue(request);
            showInterstitialAd();
            text_id = R.string.start_download;
        } else {
            text_id = R.string.not_write_storage;
        }
        // Shows either the started message or the storage-not-writable message, chosen above.
        Toast.makeText(this, text_id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Jumps ten seconds ahead, capped at the duration, and sets the progress bars to a percentage
     * of the target position; for example, a target of 30000 ms in 120000 ms gives 25.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && MediaPlayback.player != null) {
                long pos = MediaPlayback.getCurrentPosition() + 1000 * 10;
                if (pos >= MediaPlayback.getDuration()) {
                    pos = MediaPlayback.getDuration();
                }
                MediaPlayback.seekTo(pos);
                long duration = MediaPlayback.getDuration();
                // A duration of 0 would divide by zero, so it is replaced with 1.
                if (duration == 0) {
                    duration = 1;
                }
                int position = (int) (pos * 100 / duration);
                videoPlayer.progressBar.setProgress(position);
                videoPlayer.bottomProgressBar.setProgress(position);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Jumps ten seconds back, stopping at 0; for example, at 4000 ms the target becomes 0 and the
     * progress becomes 0.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && MediaPlayback.player != null) {
                long pos = MediaPlayback.getCurrentPosition() - 1000 * 10;
                if (pos < 0) {
                    pos = 0;
                }
                MediaPlayback.seekTo(pos);
                long duration = MediaPlayback.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int position = (int) (pos * 100 / duration);
                videoPlayer.progressBar.setProgress(position);
                videoPlayer.bottomProgressBar.setProgress(position);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A banner is created only when AppUtils.getAdLevel returns more than 1; its container is
     * shown on load and hidden on failure.
     */
    private void loadBannerAd() {
        int land_id = 1;
        if (land_id < AppUtils.getAdLevel(this)) {
            try {
                bannerAd = new AdView(this);
                bannerAd.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                bannerAd.setAdUnitId(getResources().getString(R.string.ads_banner));
                // The view is added before loading so the listener only has to toggle the
                // container's visibility.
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
                AdRequest request = new AdRequest.Builder().build();
                bannerAd.loadAd(request);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Records the click time under "ads_full_click" for showInterstitialAd's one-hour rule, and
     * requests a new ad whenever one is closed so the next show has one ready.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }

            @Override
            public void onAdClosed() {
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

    /**
     * Does nothing before setupInterstitialAd has created the ad.
     */
    private void requestInterstitialAd() {
        if (interstitialAd != null) {
            AdRequest adInter = new AdRequest.Builder().build();
            interstitialAd.loadAd(adInter);
        }
    }

    /**
     * Shows the interstitial only when the ad level is above 1 and an ad is loaded. After a
     * recorded click, it waits at least one hour and then clears the click record. Between shows
     * it needs minutes > 1, which with integer division means at least two full minutes: 90
     * seconds gives 1 and no ad, 125 seconds gives 2 and an ad.
     */
    private void showInterstitialAd() {
        int land_id = 1;
        long ad_level = AppUtils.getAdLevel(this);
        long time = prefs.getLong("time_visible", -1);
        // When no show time is stored (-1), this value is meaningless, which is why the branches
        // below test time != -1 before using it.
        long minutes = (System.currentTimeMillis() - time) / (1000 * 60);
        long ads_time = prefs.getLong("ads_full_click", -1);
        long hours = (System.currentTimeMillis() - ads_time) / (1000 * 60 * 60);
        if (land_id < ad_level) {
            if (ads_time != -1) {
                // Within an hour of a click nothing is shown, and nothing is written either.
                if (hours >= 1) {
                    if (time != -1) {
                        if (minutes > 1 && interstitialAd != null && interstitialAd.isLoaded()) {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.putLong("ads_full_click", -1);
                        } else {
                            return;
                        }
                    } else {
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.putLong("ads_full_click", -1);
                        } else {
                            return;
                        }
                    }
                    // The new show time and the cleared click are written before show() is called.
                    prefsEditor.apply();
                    interstitialAd.show();
                }
            } else {
                if (time != -1) {
                    if (minutes > 1 && interstitialAd != null && interstitialAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    } else {
                        return;
                    }
                } else {
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    } else {
                        return;
                    }
                }
                // Same write-then-show order for the case with no recorded click.
                prefsEditor.apply();
                interstitialAd.show();
            }
        }
    }

    /**
     * Runs only while the auto-play box is checked, and only within the current group.
     */
    private void playNextIfAutoPlay() {
        if (autoPlayCheckBox.isChecked() && currentChapters != null && currentChapters.size() > 0) {
            restorePlayingGroup();
            if (chapterIndex < currentChapters.size() - 1) {
                int next = chapterIndex + 1;
                playChapter(currentChapters.get(next), next);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ignores out-of-range and already-selected groups; groupIndex is set before the task starts,
     * because the task passes it on to the chapter adapter.
     */
    @Override
    public void selectChapterGroup(int group) {
        if (chapterGroups.size() > group && groupIndex != group) {
            groupIndex = group;
            new LoadChapterGroupTask(group).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Intentionally empty; single taps reach this activity through onChapterClicked.
     */
    @Override
    public void onChapterSelected(EpisodeItem chap) {

    }

    /**
     * chapterIndex is the position within the current group.
     */
    @Override
    public void onChapterClicked(EpisodeItem chap, int chapterIndex) {
        playChapter(chap, chapterIndex);
    }

    /**
     * The order matters: bindViews reads the intent and finds the views, initData needs those
     * views and starts loading, and applyTheme needs displayMode read in initData.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_play_movie);
        tracker = ((MyApplication) getApplication()).getTracker();
        try {
            // Any failure while setting up the action bar is swallowed.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception ex) {

        }
        bindViews();
        initData();
        bindClickListeners();
        applyTheme(displayMode);
    }

    /**
     * Sends a screen-view hit on every resume, not only on first creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("PlayTopMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // When this returns true, the back press is handled here and the activity stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // Leaving the screen is an ad opportunity, subject to the throttling.
        showInterstitialAd();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Every item except download, including the up arrow enabled in onCreate, shows an ad
     * opportunity and closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.downloadAnime) {
            showInterstitialAd();
            finish();
        } else {
            downloadVideo();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request made by downloadVideo.
        switch (requestCode) {
            case 1: {
                int text_id;
                // An empty result array, as for an interrupted request, is treated like a denial
                // and shows the grant_permission toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Builds the same file name and request as startDownload.
                    String file_name = movie.getTitle() + " " + chapterTitle;
                    if (movie.getName() != null && !movie.getName().isEmpty()) {
                        file_name = movie.getName().replaceAll("[-+.^:,]", "") + " " + chapterTitle;
                    }
                    Uri download_uri = Uri.parse(videoUrl);
                    DownloadManager.Request request = new DownloadManager.Request(download_uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + file_name)
                            .setDescription(movie.getDescription())
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(AppUtils.DOWNLOAD_DIRECTORY, "/Anime VietSub/" + file_name + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                    showInterstitialAd();
                    text_id = R.string.start_download;
                } else {
                    text_id = R.string.grant_permission;
                }
                Toast.makeText(this, text_id, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Playback is stopped whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        // Resets the same two static values that bindViews sets.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * The receivers were registered in initData. The banner exists only when the ad level allowed
     * one.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Also reads the intent extras, so it must run before initData, which uses movie and pageLink.
     */
    public void bindViews() {
        movie = (AnimeItem) getIntent().getSerializableExtra("video");
        pageLink = getIntent().getStringExtra("link");
        loadingBar = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreView = findViewById(R.id.tvMore);
        chapterRecycler = findViewById(R.id.rvChapter);
        nextChapterButton = findViewById(R.id.lnNextChap);
        reportBugButton = findViewById(R.id.lnBug);
        qualityButton = findViewById(R.id.lnQuality);
        infoScroll = findViewById(R.id.svInfo);
        downloadButton = findViewById(R.id.lnDownload);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        forwardButton = findViewById(R.id.lnForward);
        rewindButton = findViewById(R.id.lnRewind);
        serverButton = findViewById(R.id.lnServer);
        serverNameView = findViewById(R.id.tvServer);

        // Episodes are shown as a six-column grid inside the scroll view, so nested scrolling is
        // turned off.
        gridLayoutManager = new GridLayoutManager(this, 6);
        chapterRecycler.setLayoutManager(gridLayoutManager);
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);

        //info layout
        movieInfoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        movieTitleView = findViewById(R.id.titleMovie);
        movieContentView = findViewById(R.id.contentMovie);

        //player
        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);

        //play list
        playlistLoadingBar = findViewById(R.id.pbLoadingPlaylist);
        playlistRecycler = findViewById(R.id.rvPlaylist);
        // Groups are shown as a horizontal strip.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(linearLayoutManager);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        mainInfoLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);
        playlistTitleView = findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(R.id.tvTitleEpisode);
        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);

        //player
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Routes the player's event codes to PlayerActionListener.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * All the shared collections must exist before LoadServerListTask starts, because it clears
     * and fills them on a worker thread.
     */
    public void initData() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        // Called once here, so every onDestroy has a matching pair of receivers to unregister.
        registerDownloadReceivers();
        qualityMap = new HashMap<>();
        serverMap = new HashMap<>();
        watchHistory = new WatchHistoryStore(this);
        watchedChapters = new HashMap<>();
        currentChapters = new ArrayList<>();
        chapterGroups = new ArrayList<>();
        serverNames = new ArrayList<>();
        siteBaseUrl = LinkHelper.getBaseUrl(this);
        chapters = new ArrayList<>();
        // The name appears in several places, and the description also fills the view-count text.
        if (movie != null) {
            titleView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            movieContentView.setText(movie.getDescription());
            movieTitleView.setText(movie.getName());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }
        }
        setupInterstitialAd();
        loadBannerAd();
        // Starts the page load; the first playback follows from its onPostExecute.
        new LoadServerListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);
    }

    public void bindClickListeners() {
        moreView.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        serverButton.setOnClickListener(this);
        reportBugButton.setOnClickListener(this);
    }

    /**
     * Dispatches by view identity to the matching action.
     */
    @Override
    public void onClick(View v) {
        if (v == moreView) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityButton) {
            showQualityDialog();
        } else if (v == forwardButton) {
            seekForward();
        } else if (v == rewindButton) {
            seekBackward();
        } else if (v == nextChapterButton) {
            playNextChapter();
        } else if (v == downloadButton) {
            downloadVideo();
        } else if (v == serverButton) {
            // The server dialog opens only after LoadServerListTask has found at least one server.
            if (serverMap.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (v == closeButton) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (v == reportBugButton) {
            reportBrokenLink();
        }
    }

    @Override
    public void onPlayerStop() {

    }

    @Override
    public void onPlaybackIdle() {

    }

    /**
     * Maps player event codes to actions: 13 next, 14 previous, 15 rewind, 16 forward, and 6
     * auto-play of the next episode; other codes are ignored.
     */
    class PlayerActionListener implements PlayerEventListener {

        @Override
        public void onPlayerEvent(int eventCode, Object value, int position, Object... params) {
            switch (eventCode) {
                case 13:
                    playNextChapter();
                    break;
                case 14:
                    playPreviousChapter();
                    break;
                case 15:
                    seekBackward();
                    break;
                case 16:
                    seekForward();
                    break;
                case 6:
                    playNextIfAutoPlay();
                    break;
            }
        }
    }

    /**
     * Fetches the title page and fills serverNames and serverMap, one entry per named server
     * block. It builds chapters and chapterGroups from server "0" and loads the saved watch
     * history. It returns false only when there is no network; parse errors are logged and it
     * still returns true.
     */
    class LoadServerListTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... links) {
            // Clears the shared lists on the worker thread before refilling them, so they must not
            // be read while the task runs.
            chapters.clear();
            currentChapters.clear();
            chapterGroups.clear();
            watchedChapters.clear();
            serverMap.clear();
            serverNames.clear();
            try {
                if (movie != null && movie.getLink() != null) {
                    // Watched entries for this movie are merged in before any episode is marked.
                    HashMap<String, String> savedWatch = watchHistory.getWatchedMap(movie.getLink());
                    watchedChapters.putAll(savedWatch);
                }
                if (AppUtils.isNetworkAvailable(PlayTopMovieActivity.this)) {
                    Document document = Jsoup.parse(ApiClient.getInstance().fetch(links[0], null));
                    if (document != null) {
                        Elements serverBlockElements = document.select("div.list-server");
                        int server_index = 0;
                        for (Element serverBlockElement : serverBlockElements) {
                            Element serverElement = serverBlockElement.select("div.server").first();
                            if (serverElement != null) {
                                Element nameElement = serverElement.select("h3.server-name").first();
                                // Blocks without a server name are skipped and do not use up an
                                // index, so the serverMap keys stay contiguous.
                                if (nameElement != null) {
                                    String name = nameElement.text();
                                    if (name != null) {
                                        serverNames.add(name);
                                    } else {
                                        serverNames.add("Server " + (server_index + 1));
                                    }
                                    ArrayList<EpisodeItem> serverEpisodeArrayList = new ArrayList<>();
                                    Elements episodeElements = serverElement.select("ul.list-episode li.episode");
                                    for (Element episodeElement : episodeElements) {
                                        Element episodeLinkElement = episodeElement.select("a").first();
                                        if (episodeLinkElement != null) {
                                            EpisodeItem item = new EpisodeItem();
                                            String href = episodeLinkElement.attr("href");
                                            String episodeName = episodeLinkElement.text();
                                            // Hrefs are taken as relative paths and joined to
                                            // siteBaseUrl.
                                            item.setLink(siteBaseUrl + href);
                                            item.setName(episodeName);
                                            serverEpisodeArrayList.add(item);
                                        }
                                    }
                                    // The string key is the server position, which is the form
                                    // later looked up with serverIndex.
                                    serverMap.put("" + server_index, serverEpisodeArrayList);
                                    server_index++;
                                }
                            }
                        }
                    }
                } else {
                    return false;
                }
                if (serverMap.size() > 0) {
                    // Only the first server is loaded here; other servers are built later by
                    // LoadEpisodesTask.
                    ArrayList<EpisodeItem> first = serverMap.get("0");
                    chapters.addAll(first);
                }
                if (chapters != null && chapters.size() > 0) {
                    // Splits into groups of 100; for example, 250 episodes give numGroup 2 and
                    // remain 50, so the groups are 0–99, 100–199 and 200–249, while 100 episodes
                    // give a single full group.
                    int numGroup = chapters.size() / 100;
                    int remain = chapters.size() % 100;
                    if (numGroup > 0) {
                        int lastIndex = 0;
                        for (int i = 1; i <= numGroup; i++) {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<EpisodeItem> subs = new ArrayList<>();
                            while (lastIndex < i * 100) {
                                subs.add(chapters.get(lastIndex));
                                lastIndex++;
                            }
                            if (subs.size() > 0) {
                                episodeGroup.setChapterArrayList(subs);
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " +
                                        subs.get(0).getName() + " - " + subs.get(subs.size() - 1).getName());
                                chapterGroups.add(episodeGroup);
                            }
                        }
                        if (remain > 0) {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<EpisodeItem> subs = new ArrayList<>();
                            while (lastIndex < chapters.size()) {
                                subs.add(chapters.get(lastIndex));
                                lastIndex++;
                            }
                            if (subs.size() > 0) {
                                episodeGroup.setChapterArrayList(subs);
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " +
                                        subs.get(0).getName() + " - " + subs.get(subs.size() - 1).getName());
                                chapterGroups.add(episodeGroup);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes, one group holds the whole list.
                        EpisodeGroup group = new EpisodeGroup();
                        group.setChapterArrayList(chapters);
                        group.setName(getResources().getString(R.string.episode) + " " +
                                chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                        chapterGroups.add(group);
                    }
                    if (chapterGroups.size() > 0) {
                        ArrayList<EpisodeItem> currents = chapterGroups.get(0).getChapterArrayList();
                        currentChapters.addAll(currents);
                        // Marks the entry for the current groupIndex and chapterIndex, "0-0" on a
                        // fresh screen, as watched once.
                        if (!watchHistory.isWatched(movie.getLink(), groupIndex + "-" + chapterIndex)) {
                            watchHistory.markWatched(movie.getLink(), groupIndex + "-" + chapterIndex);
                            watchedChapters.put(groupIndex + "-" + chapterIndex, groupIndex + "-" + chapterIndex);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoadingBar.setVisibility(View.VISIBLE);
            // The player stays hidden until a source has been loaded.
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (serverNames.size() > 0) {
                serverNameView.setText(serverNames.get(0));
            }
            if (currentChapters.size() > 0) {
                String chapName = getResources().getString(R.string.episode) + " " + currentChapters.get(0).getName();
                chapterTitle = chapName;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(chapName);
                }
            }
            // The adapters are bound to the same list instances that later tasks change in place.
            groupAdapter = new GroupAdapter(PlayTopMovieActivity.this, chapterGroups, PlayTopMovieActivity.this);
            playlistRecycler.setAdapter(groupAdapter);
            chapterAdapter = new ChapterAdapter(PlayTopMovieActivity.this, currentChapters, PlayTopMovieActivity.this, watchedChapters);
            chapterRecycler.setAdapter(chapterAdapter);
            loadingBar.setVisibility(View.GONE);
            playlistLoadingBar.setVisibility(View.GONE);
            // The first source is read from pageLink itself rather than from an episode link.
            if (pageLink != null && !pageLink.isEmpty()) {
                //load and play video source
                videoSourceTask = new LoadVideoSourceTask();
                videoSourceTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, pageLink);
            } else {
                Toast.makeText(PlayTopMovieActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Collects every source listed in the scripts of div#watch-block into qualityMap and picks one
     * as videoUrl. It returns false only when there is no network.
     */
    class LoadVideoSourceTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... links) {
            // Only keys that are not already present are added, so clearing first keeps the
            // previous episode's sources from masking the new ones.
            qualityMap.clear();
            videoUrl = null;
            try {
                if (AppUtils.isNetworkAvailable(PlayTopMovieActivity.this)) {
                    Document document = Jsoup.parse(ApiClient.getInstance().fetch(links[0], null));
                    if (document != null) {
                        Elements scriptEles = document.select("div#watch-block script");
                        for (Element scriptElement : scriptEles) {
                            if (scriptElement != null && scriptElement.text() != null) {
                                /*
                                 * Query script childNodes
                                 * */
                                if (scriptElement.childNodes().size() > 0) {
                                    Node nodeData = scriptElement.childNodes().get(0);
                                    // The script's text is read through the first child node's
                                    // data attribute.
                                    String dataNode = nodeData.attr("data");
                                    if (dataNode != null && !dataNode.isEmpty() && dataNode.contains("sourceLinksBk")) {
                                        String sourceLinksTag = "sourceLinks";
                                        // Cuts the text between the tags: the start is 2
                                        // characters after the end of "sourceLinks", 13 characters
                                        // past its first occurrence, and the end is 2 characters
                                        // before "sourceLinksBk". A script without the tags is
                                        // skipped and no source is taken from it.
                                        String sourceLinks = dataNode.substring(dataNode.indexOf(sourceLinksTag) + sourceLinksTag.length() + 2, dataNode.indexOf("sourceLinksBk") - 2);
                                        sourceLinks = sourceLinks.trim();
                                        if (!sourceLinks.isEmpty()) {
                                            // A trailing comma is dropped so that JSONArray can
                                            // parse the slice.
                                            if (sourceLinks.lastIndexOf(",") == sourceLinks.length() - 1) {
                                                sourceLinks = sourceLinks.substring(0, sourceLinks.length() - 1);
                                            }
                                            JSONArray sourceArray = new JSONArray(sourceLinks);
                                            //find a default source
                                            boolean findLiveLink = false;
                                            for (int index = 0; index < sourceArray.length(); index++) {
                                                JSONObject object = sourceArray.getJSONObject(index);
                                                // Each entry with "links" supplies a server name;
                                                // each of its links supplies "file", "label" and a
                                                // "default" flag.
                                                if (object != null && object.has("links")) {
                                                    String server = object.getString("server");
                                                    JSONArray links_array = object.getJSONArray("links");
                                                    for (int linkIndex = 0; linkIndex < links_array.length(); linkIndex++) {
                                                        VideoSource source = new VideoSource();
                                                        source.setSrc(links_array.getJSONObject(linkIndex).getString("file"));
                                                        source.setQuality(server + " - " + links_array.getJSONObject(linkIndex).getString("label"));
                                                        source.setLive(links_array.getJSONObject(linkIndex).getString("default"));
                                                        if (source.getLive().toLowerCase().equals("true")) {
                                                            findLiveLink = true;
                                                        }
                                                        if (!qualityMap.containsKey(server + " - " + links_array.getJSONObject(linkIndex).getString("label"))) {
                                                            qualityMap.put(server + " - " + links_array.getJSONObject(linkIndex).getString("label"), source);
                                                        }
                                                    }
                                                }
                                            }
                                            // Picks the first source in map iteration order whose
                                            // default flag is "true" and records its position as
                                            // qualityIndex, the order the dialog uses. For
                                            // example, values [A false, B true] give B and index
                                            // 1. With no flagged source, the first value and index
                                            // 0 are used.
                                            if (qualityMap != null && qualityMap.size() > 0) {
                                                int quality_index = 0;
                                                Collection<VideoSource> list = qualityMap.values();
                                                Iterator<VideoSource> iterator = list.iterator();
                                                if (findLiveLink) {
                                                    while (iterator.hasNext()) {
                                                        VideoSource source = iterator.next();
                                                        if (source.getLive().toLowerCase().equals("true")) {
                                                            videoUrl = source.getSrc();
                                                            qualityIndex = quality_index;
                                                            break;
                                                        }
                                                        quality_index++;
                                                    }
                                                } else if (iterator.hasNext()) {
                                                    VideoSource source = iterator.next();
                                                    videoUrl = source.getSrc();
                                                    qualityIndex = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Links on those two hosts are turned into playable ones by
                    // AppUtils.getDriveDirectLink before playback.
                    if (videoUrl != null && (videoUrl.contains("drive.google.com") || videoUrl.contains("docs.google.com"))) {
                        videoUrl = AppUtils.getDriveDirectLink(videoUrl);
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                // Parse failures are only logged; with no URL chosen, onPostExecute then reports a
                // broken episode rather than a connection error.
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            // These controls stay disabled until a usable http URL arrives.
            downloadButton.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                downloadButton.setEnabled(true);
                forwardButton.setEnabled(true);
                rewindButton.setEnabled(true);
                String video_title = titleView.getText().toString();
                // Prefers the action-bar title, which SwitchChapterTask sets to the episode name,
                // over the movie title.
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    video_title = getSupportActionBar().getTitle().toString();
                }
                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.reset();
                videoPlayer.setUp(videoUrl, 0, video_title);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.startVideo();
                if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                    Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                }
            } else {
                // A null, empty or non-http URL leaves the player hidden and reports the episode
                // as broken.
                Toast.makeText(PlayTopMovieActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the chosen group current by refilling currentChapters in place and telling both
     * adapters.
     */
    class LoadChapterGroupTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Despite its name, this holds the group position passed to the constructor.
         */
        private int chapterIndex;

        public LoadChapterGroupTask(int group) {
            this.chapterIndex = group;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            currentChapters.clear();
            groupAdapter.selectGroup(chapterIndex);
            ArrayList<EpisodeItem> currents = chapterGroups.get(chapterIndex).getChapterArrayList();
            currentChapters.addAll(currents);
            // Passes the activity's groupIndex, which selectChapterGroup has already updated.
            chapterAdapter.setGroupIndex(groupIndex);
            loadingBar.setVisibility(View.GONE);
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Records the chosen episode as watched, moves the adapter's selection, and then shows the
     * episode name as the title.
     */
    class SwitchChapterTask extends AsyncTask<Void, Integer, Void> {
        private EpisodeItem chapter;
        private int chapterNumber;
        private String watchedKey;

        public SwitchChapterTask(EpisodeItem chapter, int chapterNumber) {
            this.chapter = chapter;
            this.chapterNumber = chapterNumber;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The history key is "groupIndex-chapterNumber", so the same position in another group
            // counts as a different episode.
            if (movie != null && movie.getLink() != null && !watchHistory.isWatched(movie.getLink(), groupIndex + "-" + chapterNumber)) {
                watchHistory.markWatched(movie.getLink(), groupIndex + "-" + chapterNumber);
                watchedKey = groupIndex + "-" + chapterNumber;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            String chapName = getResources().getString(R.string.episode) + " " + chapter.getName();
            chapterTitle = chapName;
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(chapName);
            }
            if (watchedKey != null) {
                watchedChapters.put(watchedKey, watchedKey);
            }
            if (chapterAdapter != null) {
                if (watchedKey != null) {
                    chapterAdapter.updateWatched(watchedChapters);
                }
                // Selection and group refresh run whether or not the episode was already watched.
                chapterAdapter.setSelectedPosition(chapterNumber);
                chapterAdapter.refreshGroup(groupIndex);
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds chapters, chapterGroups and currentChapters from the cached serverMap entry for
     * serverIndex with no network fetch. It relies on showServerDialog having cleared the lists
     * first. It does not start playback, and it always returns true.
     */
    class LoadEpisodesTask extends AsyncTask<Integer, Integer, Boolean> {
        // Filled off the UI thread and copied into the activity's lists in onPostExecute.
        private final ArrayList<EpisodeItem> chapters = new ArrayList<>(), currentChapters = new ArrayList<>();
        private final ArrayList<EpisodeGroup> chapterGroups = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Integer... integers) {
            try {
                // An index with no entry leaves all lists empty, which onPostExecute reports.
                if (serverMap.size() > serverIndex) {
                    ArrayList<EpisodeItem> first = serverMap.get("" + serverIndex);
                    chapters.addAll(first);
                    if (chapters != null && chapters.size() > 0) {
                        // Same 100-per-group split as in LoadServerListTask.
                        int numGroup = chapters.size() / 100;
                        int remain = chapters.size() % 100;
                        if (numGroup > 0) {
                            int lastIndex = 0;
                            for (int i = 1; i <= numGroup; i++) {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<EpisodeItem> subs = new ArrayList<>();
                                while (lastIndex < i * 100) {
                                    subs.add(chapters.get(lastIndex));
                                    lastIndex++;
                                }
                                if (subs.size() > 0) {
                                    episodeGroup.setChapterArrayList(subs);
                                    episodeGroup.setName(getResources().getString(R.string.episode) + " " +
                                            subs.get(0).getName() + " - " + subs.get(subs.size() - 1).getName());
                                    chapterGroups.add(episodeGroup);
                                }
                            }
                            if (remain > 0) {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<EpisodeItem> subs = new ArrayList<>();
                                while (lastIndex < chapters.size()) {
                                    subs.add(chapters.get(lastIndex));
                                    lastIndex++;
                                }
                                if (subs.size() > 0) {
                                    episodeGroup.setChapterArrayList(subs);
                                    episodeGroup.setName(getResources().getString(R.string.episode) + " " +
                                            subs.get(0).getName() + " - " + subs.get(subs.size() - 1).getName());
                                    chapterGroups.add(episodeGroup);
                                }
                            }
                        } else {
                            EpisodeGroup group = new EpisodeGroup();
                            group.setChapterArrayList(chapters);
                            group.setName(getResources().getString(R.string.episode) + " " +
                                    chapters.get(0).getName() + " - " + chapters.get(chapters.size() - 1).getName());
                            chapterGroups.add(group);
                        }
                        if (chapterGroups.size() > 0) {
                            ArrayList<EpisodeItem> currents = chapterGroups.get(0).getChapterArrayList();
                            currentChapters.addAll(currents);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            PlayTopMovieActivity.this.chapters.addAll(chapters);
            PlayTopMovieActivity.this.chapterGroups.addAll(chapterGroups);
            PlayTopMovieActivity.this.currentChapters.addAll(currentChapters);
            // Tells the user when the chosen server has no episodes.
            if (chapters.size() <= 0) {
                Toast.makeText(PlayTopMovieActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }
            // Each adapter is reused when it exists and created here only if the first load never
            // got that far.
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            } else {
                groupAdapter = new GroupAdapter(PlayTopMovieActivity.this, PlayTopMovieActivity.this.chapterGroups, PlayTopMovieActivity.this);
                playlistRecycler.setAdapter(groupAdapter);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayTopMovieActivity.this, PlayTopMovieActivity.this.currentChapters, PlayTopMovieActivity.this, watchedChapters);
                chapterRecycler.setAdapter(chapterAdapter);
            }
            loadingBar.setVisibility(View.GONE);
            playlistLoadingBar.setVisibility(View.GONE);
        }
    }
}
