/*
 * Plays the episodes of one anime. It scrapes the anime page for server buttons and episode links,
 * splits the current server's list into groups of 100 for a horizontal playlist and a six-column
 * episode grid, then turns an episode page into JSON video sources and gives the preferred URL to
 * the player. AsyncTasks fill shared lists (serverChapters, playlistGroups, pageChapters,
 * qualityMap, watchedMap) that the adapters hold, and their post-execute steps refresh those
 * adapters on the UI thread. initViews must run before initPage, which starts ChapterListLoader;
 * that loader then starts VideoSourceLoader for the first episode. Buttons, dialogs and player
 * events switch episode, quality or server, seek by ten seconds, queue downloads, and show
 * interstitial ads spaced by times kept in shared preferences.
 */
package com.dravato.datota.animetv.activities;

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
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.ChapterAdapter;
import unnamed.GroupAdapter;
import unnamed.WatchHistoryStore;
import unnamed.EpisodeClickListener;
import unnamed.GroupSelectListener;
import unnamed.AnimeItem;
import unnamed.EpisodeItem;
import unnamed.EpisodeGroup;
import unnamed.VideoSource;
import unnamed.LinkHelper;
import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.MediaPlayback;
import unnamed.PlayerEventListener;

public class PlayAnimeBTActivity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener, GroupSelectListener {
    private ProgressBar loadingProgress;

    private TextView titleText;
    private TextView viewCountText;
    private TextView moreText;
    private RecyclerView.LayoutManager chapterLayoutManager;
    private RecyclerView chapterList;
    private ChapterAdapter chapterAdapter;

    private AnimeItem anime;

    private LinearLayout nextChapterLayout;
    private LinearLayout qualityLayout;
    private LinearLayout downloadLayout;
    private LinearLayout serverLayout;

    private RelativeLayout videoInfoLayout;

    private ScrollView infoScroll;

    private LinearLayout infoLayout;
    private ImageView closeInfoButton;

    private TextView movieTitleText;
    private TextView infoContent;

    private LinearLayout bugLayout;

    private TextView serverText;
    /**
     * Position in serverNames and, as a decimal string, the key into serverChapterMap ("0", "1",
     * ...); only the server dialog changes it.
     */
    private int serverIndex;
    private LinearLayout adsBannerLayout;
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    private AdView bannerAd;
    private InterstitialAd fullscreenAd;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private MyJZVideoPlayerStandard videoPlayer;
    private LinearLayout playerLoadingLayout;
    private LinearLayout playlistLayout;

    /**
     * Every episode of the selected server, before it is split into groups; cleared and refilled
     * in place when the server changes.
     */
    private ArrayList<EpisodeItem> serverChapters;
    /**
     * Episodes of the selected group, in display order. The ChapterAdapter holds this same list,
     * so it is only cleared and refilled, never replaced, and episodeIndex is a position in it.
     */
    private ArrayList<EpisodeItem> pageChapters;
    /**
     * URL of the source now loaded in the player, or null when none has been found; download and
     * quality changes read it, and playEpisode clears it before loading a new episode.
     */
    private String videoUrl;
    /**
     * Link of the first episode of server 0; ChapterListLoader plays it after the list loads, and
     * a null or empty value means no episode could be played.
     */
    private String firstChapterLink;
    private String animeLink;
    private String userAgent;
    /**
     * Position of the active source in qualityMap.values() iteration order, the same order
     * showQualityDialog uses to build its list, so the dialog can preselect that row.
     */
    private int qualityIndex = 0;

    /**
     * Groups of at most 100 episodes of the selected server, shown by the playlist adapter;
     * groupIndex points into it.
     */
    private ArrayList<EpisodeGroup> playlistGroups;

    private GroupAdapter playlistAdapter;
    private ProgressBar playlistProgress;
    private RecyclerView playlistView;

    private RecyclerView.LayoutManager playlistLayoutManager;
    private Tracker tracker;
    private WatchHistoryStore historyStore;
    /**
     * Watched markers keyed and valued by the same "group-episode" text, e.g. "0-3" for the fourth
     * episode of the first group; shared with ChapterAdapter to mark watched episodes.
     */
    private HashMap<String, String> watchedMap;
    /**
     * Video sources of the current episode keyed by quality label; when a label appears twice only
     * the first source is kept.
     */
    private HashMap<String, VideoSource> qualityMap;
    // The VideoSourceLoader started last; results of earlier ones are dropped.
    private VideoSourceLoader activeSourceTask;
    /**
     * Episode lists keyed by server position as text ("0", "1", ...), parallel to serverNames.
     */
    private HashMap<String, ArrayList<EpisodeItem>> serverChapterMap;

    private LinearLayout mainInfoLayout;

    private LinearLayout episodeLayout;

    private ArrayList<String> serverNames;

    private TextView playlistTitle;
    private TextView episodeTitle;
    private CheckBox autoPlayCheck;

    /**
     * Position of the playing episode within group playingGroupIndex, not within the whole server
     * list.
     */
    private int episodeIndex = 0;
    /**
     * Empty until an anime is shown; used as the first part of download titles and file names.
     */
    private String animeName = "";
    /**
     * Resource word for "episode", a dash and the episode name; the second part of download file
     * names.
     */
    private String episodeName = "";
    /**
     * Obtained in registerDownloadReceivers; both download paths call enqueue on it, so it must be
     * set before either runs.
     */
    private DownloadManager downloadManager = null;
    private int groupIndex = 0;
    /**
     * Index in playlistGroups of the group that holds the playing episode; it differs from
     * groupIndex after another group or server is shown.
     */
    private int playingGroupIndex = 0;

    /**
     * Read from the "display_mode" preference; only the value 1 turns on night colours and the
     * night dialog style.
     */
    private int displayMode;
    /**
     * Must run after initViews, because it paints the views found there; any mode other than 1
     * leaves the layout colours as they are.
     */
    private void applyNightMode(final int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountText.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Switches playback to the given episode. The static releaseAllVideos and clearSavedProgress
     * calls receive the old videoUrl, so the field is cleared only after them. qualityMap is
     * emptied so the quality dialog does not offer the previous episode's qualities while
     * VideoSourceLoader loads the new ones. Two tasks then run side by side: EpisodeLoader marks
     * the episode watched and updates the title, while VideoSourceLoader resolves the playable URL.
     */
    private void playEpisode(final EpisodeItem episode, final int episodeIndex) {
        episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(this, videoUrl);
        videoUrl = null;

        this.episodeIndex = episodeIndex;
        this.playingGroupIndex = groupIndex;

        qualityMap.clear();
        EpisodeLoader episodeLoader = new EpisodeLoader(episode, episodeIndex);
        episodeLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        VideoSourceLoader sourceLoader = new VideoSourceLoader();
        sourceLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Lists the quality labels of the current episode in the map's iteration order. A choice is
     * mapped back through its label, which VideoSourceLoader used as both the map key and the
     * quality text. When the map is empty only the no_quality toast appears.
     */
    private void showQualityDialog() {
        int count = 0;
        final CharSequence[] qualities = new CharSequence[qualityMap.size()];
        for (VideoSource source : qualityMap.values()) {
            qualities[count] = source.getQuality();
            count++;
        }
        if (count > 0) {
            AlertDialog.Builder builder;
            if (displayMode == 1) {
                builder = new AlertDialog.Builder(PlayAnimeBTActivity.this, R.style.AlertDialogStyleNight).setTitle(R.string.select_quality);
                // The night and day branches differ only in the dialog style, so any change to the
                // click handling has to be made in both.
                builder.setSingleChoiceItems(qualities, this.qualityIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tapping the row that is already selected only dismisses the dialog
                            // and does not reload the player.
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                videoPlayer.setVisibility(View.GONE);
                                playerLoadingLayout.setVisibility(View.VISIBLE);
                                videoUrl = qualityMap.get(qualities[which]).getSrc();
                                // When the chosen source has no http URL, a toast shows and the
                                // player stays hidden, because it was set to GONE above and is not
                                // shown again on this path.
                                if (videoUrl == null || videoUrl.isEmpty() || !videoUrl.startsWith("http")) {
                                    Toast.makeText(PlayAnimeBTActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                } else {
                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(videoUrl, 0, titleText.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.startVideo();
                                    // The cover goes into the player's thumbImageView only when the
                                    // anime has a non-empty cover URL.
                                    if (!(anime.getCover() == null || anime.getCover().isEmpty())) {
                                        Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }
                                    maybeShowInterstitial();
                                }
                                playerLoadingLayout.setVisibility(View.GONE);
                                infoScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                builder = new AlertDialog.Builder(PlayAnimeBTActivity.this).setTitle(R.string.select_quality);
                builder.setSingleChoiceItems(qualities, this.qualityIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Same steps as the night branch: stop, hide, look up by label, then
                            // either a toast or a fresh setUp with the cover and a possible
                            // interstitial.
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                videoPlayer.setVisibility(View.GONE);
                                playerLoadingLayout.setVisibility(View.VISIBLE);
                                videoUrl = qualityMap.get(qualities[which]).getSrc();
                                if (videoUrl == null || videoUrl.isEmpty() || !videoUrl.startsWith("http")) {
                                    Toast.makeText(PlayAnimeBTActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                } else {
                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(videoUrl, 0, titleText.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.startVideo();
                                    if (!(anime.getCover() == null || anime.getCover().isEmpty())) {
                                        Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }
                                    maybeShowInterstitial();
                                }
                                playerLoadingLayout.setVisibility(View.GONE);
                                infoScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
            }
            // Cancel has no listener, so it closes the dialog and keeps qualityIndex and the
            // player as they were.
            builder.setNegativeButton(R.string.cancel, null).create().show();
            return;
        }
        Toast.makeText(PlayAnimeBTActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the system chooser for an email with a fixed recipient and subject. The body holds
     * episodeIndex and groupIndex, both zero-based positions, plus the anime name. If no activity
     * can take the intent, the device_not_email toast is shown.
     */
    private void reportBrokenLink() {
        try {
            String bodyText = "B\u00e1o c\u00e1o t\u1eadp phim b\u1ecb h\u1ecfng: \nT\u1eadp " + String.valueOf(episodeIndex) + " | " + String.valueOf(groupIndex) + " trong phim " + anime.getName() + " t\u1ea1i SV3";
            Intent emailIntent = new Intent("android.intent.action.SEND");
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"reports@mail.example"});
            emailIntent.putExtra("android.intent.extra.SUBJECT", "Free Anime VietSub");
            emailIntent.putExtra("android.intent.extra.TEXT", bodyText);
            startActivity(Intent.createChooser(emailIntent, "B\u00e1o link h\u1ecfng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(PlayAnimeBTActivity.this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves forward only within the current group. For example, in a group of 100 episodes with
     * episodeIndex 99, the chap_last toast is shown and no other group is loaded. An empty list
     * does nothing.
     */
    private void playNext() {
        if (pageChapters != null && pageChapters.size() > 0) {
            restorePlayingGroup();
            int nextIndex;
            if (episodeIndex < pageChapters.size() - 1) {
                nextIndex = episodeIndex + 1;
                playEpisode(pageChapters.get(nextIndex), nextIndex);
                return;
            }
            Toast.makeText(PlayAnimeBTActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (groupIndex != playingGroupIndex && playingGroupIndex < playlistGroups.size()) {
            groupIndex = playingGroupIndex;
            pageChapters.clear();
            pageChapters.addAll(playlistGroups.get(groupIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(groupIndex);
            chapterAdapter.setGroupIndex(groupIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The mirror of playNext: at index 0 the chap_begin toast is shown, and it never steps back
     * into an earlier group.
     */
    private void playPrevious() {
        if (pageChapters != null && pageChapters.size() > 0) {
            restorePlayingGroup();
            int preIndex;
            if (episodeIndex > 0) {
                preIndex = episodeIndex - 1;
                playEpisode(pageChapters.get(preIndex), preIndex);
                return;
            }
            Toast.makeText(PlayAnimeBTActivity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jumps 10,000 ms ahead, but no further than the duration. The bars get a whole percentage: at
     * 50,000 ms in a 200,000 ms video the new position is 60,000 ms and both bars are set to 30. A
     * zero duration is treated as 1 to avoid dividing by zero. Errors from the playback layer are
     * ignored.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && MediaPlayback.mediaPlayer != null) {
                long pos = MediaPlayback.getCurrentPosition() + 10000;
                if (pos >= MediaPlayback.getDuration()) {
                    pos = MediaPlayback.getDuration();
                }
                MediaPlayback.seekTo(pos);
                long duration = MediaPlayback.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int progress = (int) ((100 * pos) / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Jumps 10,000 ms back and stops at zero: from 4,000 ms the target becomes 0 and the bars are
     * set to 0. The same divide-by-zero guard applies.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && MediaPlayback.mediaPlayer != null) {
                long pos = MediaPlayback.getCurrentPosition() - 10000;
                if (pos < 0) {
                    pos = 0;
                }
                MediaPlayback.seekTo(pos);
                long duration = MediaPlayback.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int progress = (int) ((100 * pos) / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Offers every scraped server name, with the current one preselected. Choosing another server
     * empties all shared lists and qualityMap, refreshes both adapters so they show nothing, and
     * starts PlaylistBuilder to group the new server's episodes. The video that is already playing
     * keeps running. onClick opens this dialog only when serverChapterMap is non-empty, after
     * ChapterListLoader has created both adapters.
     */
    private void showServerDialog() {
        final CharSequence[] servers = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            servers[i] = serverNames.get(i);
        }
        AlertDialog.Builder builder;
        if (displayMode == 1) {
            builder = new AlertDialog.Builder(PlayAnimeBTActivity.this, R.style.AlertDialogStyleNight).setTitle(R.string.select_server);
            builder.setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing the same server again changes nothing; the clearing below happens
                    // only on a real change.
                    if (serverIndex != which) {
                        serverIndex = which;
                        groupIndex = 0;
                        try {
                            serverText.setText(serverNames.get(serverIndex));
                            chapterAdapter.setGroupIndex(groupIndex);
                            playlistAdapter.setSelectedIndex(groupIndex);
                            serverChapters.clear();
                            playlistGroups.clear();
                            pageChapters.clear();
                            qualityMap.clear();
                            chapterAdapter.notifyDataSetChanged();
                            playlistAdapter.notifyDataSetChanged();
                            new PlaylistBuilder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.dismiss();
                }
            });
        } else {
            builder = new AlertDialog.Builder(PlayAnimeBTActivity.this).setTitle(R.string.select_server);
            builder.setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same steps as the night branch; keep the two in step.
                    if (serverIndex != which) {
                        serverIndex = which;
                        groupIndex = 0;
                        try {
                            serverText.setText(serverNames.get(serverIndex));
                            chapterAdapter.setGroupIndex(groupIndex);
                            playlistAdapter.setSelectedIndex(groupIndex);
                            serverChapters.clear();
                            playlistGroups.clear();
                            pageChapters.clear();
                            qualityMap.clear();
                            chapterAdapter.notifyDataSetChanged();
                            playlistAdapter.notifyDataSetChanged();
                            new PlaylistBuilder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.dismiss();
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Runs for each DOWNLOAD_COMPLETE broadcast while registered. It does not read the intent's
     * download id, so the message always names the anime on screen.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, new StringBuilder().append(getResources().getString(R.string.download_video)).append(" ").append(PlayAnimeBTActivity.this.anime.getName()).append(" ").append(getResources().getString(R.string.download_successful)).toString(), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Registered for DOWNLOAD_NOTIFICATION_CLICKED, so this "downloading" toast appears when the
     * user taps a download notification.
     */
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, new StringBuilder().append(getResources().getString(R.string.downloading)).append(" ").append(PlayAnimeBTActivity.this.anime.getName()).toString(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Called once from initPage; onDestroy unregisters both receivers, so each is registered
     * exactly once per activity. "download" is the DownloadManager service name.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService("download");
        registerReceiver(downloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        registerReceiver(downloadStartedReceiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
    }

    /**
     * Needs a non-empty videoUrl. Below API 23 storage access is granted at install time, so the
     * download starts at once. On newer versions it starts once the permission is held; otherwise
     * it asks with request code 1, and onRequestPermissionsResult enqueues the download after a
     * grant. Any exception ends in the same not_download_anime toast as a missing URL.
     */
    private void requestDownload() {
        try {
            if (videoUrl == null || videoUrl.isEmpty()) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startDownload();
                return;
            } else {
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                if (AppUtils.hasPermissions(this, permissions)) {
                    startDownload();
                    return;
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    return;
                }
            }
        } catch (Exception e) {
            Toast.makeText(PlayAnimeBTActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Enqueues the current videoUrl with the system DownloadManager when AppUtils.canWriteStorage
     * allows it. The file name joins animeName and episodeName with a dash: for an anime named
     * "A", an episode word "E" and episode "12", the file is "A-E-12.mp4" in a fixed subfolder of
     * AppUtils.DOWNLOAD_DIRECTORY. Network types 3 combine the mobile and Wi-Fi flags, roaming is
     * refused, and notification visibility 1 keeps the notice during and after the download.
     */
    private void startDownload() {
        int message;
        if (AppUtils.canWriteStorage()) {
            String episodeTitle = new StringBuilder().append(animeName).append("-").append(episodeName).toString();
            Uri downloadUri = Uri.parse(videoUrl);
            DownloadManager.Request downloadRequest = new DownloadManager.Request(downloadUri);
            downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(new StringBuilder().append(getResources().getString(R.string.downloading)).append(" ").append(episodeTitle).toString()).setDescription(anime.getDescription()).setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.DOWNLOAD_DIRECTORY, new StringBuilder().append("/").append("Anime VietSub").append("/").append(episodeTitle).append(".mp4").toString());
            downloadRequest.allowScanningByMediaScanner();
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(downloadRequest);
            maybeShowInterstitial();
            message = R.string.start_download;
        } else {
            message = R.string.not_write_storage;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only when the ads level is above 1. The container is shown when an ad loads and hidden when
     * one fails. An exception while setting up leaves the activity with no banner.
     */
    private void loadBanner() {
        if (AppUtils.getAdsLevel(this) > 1) {
            try {
                bannerAd = new AdView(this);
                bannerAd.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                bannerAd.setAdUnitId(getResources().getString(R.string.ads_banner));
                adsBannerLayout.addView(bannerAd);
                bannerAd.setAdListener(new AdListener() {
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        adsBannerLayout.setVisibility(View.GONE);
                    }

                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adsBannerLayout.setVisibility(View.VISIBLE);
                    }

                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });
                bannerAd.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The click time stored here as "ads_full_click" starts the one-hour wait in
     * maybeShowInterstitial. Closing an ad requests the next one at once, so a loaded ad is
     * usually ready for the next chance.
     */
    private void loadInterstitial() {
        fullscreenAd = new InterstitialAd(this);
        fullscreenAd.setAdUnitId(getResources().getString(R.string.ads_full));
        fullscreenAd.setAdListener(new AdListener() {
            public void onAdClicked() {
                super.onAdClicked();
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }

            public void onAdClosed() {
                requestInterstitial();
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        requestInterstitial();
    }

    /**
     * Does nothing until loadInterstitial has created the ad, so calls made earlier are ignored.
     */
    private void requestInterstitial() {
        if (fullscreenAd != null) {
            fullscreenAd.loadAd(new AdRequest.Builder().build());
        }
    }

    // Shows the interstitial only if more than a minute passed since the last one
    // and, after an ad click, at least an hour passed since that click.
    private void maybeShowInterstitial() {
        long currentTime;
        long showTime;
        long clickTime;
        long minutesDiff;
        long hoursDiff;
        long adsCategory = AppUtils.getAdsLevel(this);
        // With no stored show time, showTime becomes -1, which makes minutesDiff about the whole
        // current epoch time in minutes; the never-shown case is still checked on its own below.
        if (prefs.getLong("time_visible", -1) == -1) {
            currentTime = System.currentTimeMillis();
            showTime = -1;
        } else {
            currentTime = System.currentTimeMillis();
            showTime = prefs.getLong("time_visible", -1);
        }
        // Whole minutes since the last show, rounded down: 119,999 ms gives 1, which fails the
        // "greater than 1" tests below, while 120,000 ms gives 2 and passes, so the real gap is at
        // least two minutes.
        minutesDiff = (currentTime - showTime) / 60000;

        if (prefs.getLong("ads_full_click", -1) == -1) {
            currentTime = System.currentTimeMillis();
            clickTime = -1;
        } else {
            currentTime = System.currentTimeMillis();
            clickTime = prefs.getLong("ads_full_click", -1);
        }
        // Whole hours since the last ad click: a click 59 minutes ago gives 0 and blocks the ad,
        // one 60 minutes ago gives 1.
        hoursDiff = (currentTime - clickTime) / 3600000;
        // Interstitials are only considered above ads level 1, the same level the banner needs.
        if (adsCategory > 1) {
            if (prefs.getLong("ads_full_click", -1) != -1) {
                if (hoursDiff >= 1) {
                    // Without a stored show time, minutesDiff is large, so this extra check comes
                    // down to the ad being loaded, which the next test also requires.
                    if (prefs.getLong("time_visible", -1) == -1) {
                        if (fullscreenAd == null || !fullscreenAd.isLoaded()) {
                            return;
                        }
                    }
                    if (minutesDiff <= 1 || fullscreenAd == null || !fullscreenAd.isLoaded()) {
                        return;
                    }
                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    // Clearing the click time to -1 ends the one-hour rule, so later calls need
                    // only the minute gap.
                    prefsEditor.putLong("ads_full_click", -1);
                    prefsEditor.apply();
                    fullscreenAd.show();
                }
            } else if (prefs.getLong("time_visible", -1) == -1) {
                if (fullscreenAd == null || !fullscreenAd.isLoaded()) {
                    return;
                }
                prefsEditor.putLong("time_visible", System.currentTimeMillis());
                prefsEditor.apply();
                fullscreenAd.show();
            } else if (minutesDiff > 1 && fullscreenAd != null && fullscreenAd.isLoaded()) {
                prefsEditor.putLong("time_visible", System.currentTimeMillis());
                prefsEditor.apply();
                fullscreenAd.show();
            }
        }
    }

    /**
     * Called for player state 6. It does nothing unless the auto-play box is ticked, and it keeps
     * the same bounds as playNext, stopping at the end of the current group with a chap_last
     * toast.
     */
    private void autoPlayNext() {
        if (autoPlayCheck.isChecked() && pageChapters != null && pageChapters.size() > 0) {
            restorePlayingGroup();
            int nextIndex;
            if (episodeIndex < pageChapters.size() - 1) {
                nextIndex = episodeIndex + 1;
                playEpisode(pageChapters.get(nextIndex), nextIndex);
                return;
            }
            Toast.makeText(PlayAnimeBTActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs the views from initViews. It reads preferences with mode 0 (private), creates every
     * shared collection before ChapterListLoader starts, since that loader clears and fills them
     * on a worker thread, and shows the intent's anime if one was passed. When the "video" extra
     * is missing, the labels stay blank and animeName stays empty.
     */
    @SuppressLint({"UseSparseArrays"})
    public void initPage() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        registerDownloadReceivers();
        qualityMap = new HashMap<>();
        historyStore = new WatchHistoryStore(this);
        watchedMap = new HashMap<>();
        serverChapterMap = new HashMap<>();
        serverNames = new ArrayList<>();
        serverChapters = new ArrayList<>();
        pageChapters = new ArrayList<>();
        playlistGroups = new ArrayList<>();
        userAgent = LinkHelper.getUserAgent();
        if (anime != null) {
            titleText.setText(anime.getName());
            viewCountText.setText(anime.getDescription());
            infoContent.setText(anime.getDescription());
            movieTitleText.setText(anime.getName());
            animeName = anime.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(anime.getName());
            }
        }
        loadInterstitial();
        loadBanner();
        new ChapterListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.animeLink);
    }

    /**
     * Every control goes to this activity's onClick, which tells them apart by object identity.
     */
    public void bindClicks() {
        moreText.setOnClickListener(this);
        nextChapterLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeInfoButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugLayout.setOnClickListener(this);
    }

    /**
     * Reads the "video" (AnimeItem) and "link" extras, finds the views, and sets up the episode
     * grid with six columns and the playlist as a horizontal list. The handler
     * passed to setJzUserAction routes the player's events to this activity. The static
     * FULLSCREEN_ORIENTATION and NORMAL_ORIENTATION values set here are set again in onPause.
     */
    public void initViews() {
        anime = (AnimeItem) getIntent().getSerializableExtra("video");
        animeLink = getIntent().getStringExtra("link");
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        titleText = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountText = (TextView) findViewById(R.id.tvViewCount);
        moreText = (TextView) findViewById(R.id.tvMore);
        chapterList = (RecyclerView) findViewById(R.id.rvChapter);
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
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterList.setLayoutManager(chapterLayoutManager);
        chapterList.setItemViewCacheSize(0);
        chapterList.hasFixedSize();
        chapterList.setNestedScrollingEnabled(false);

        infoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeInfoButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleText = (TextView) findViewById(R.id.titleMovie);
        infoContent = (TextView) findViewById(R.id.contentMovie);
        playerLoadingLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        JZVideoPlayer.setJzUserAction(new PlayerEventHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        playlistProgress = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);

        mainInfoLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);

        playlistTitle = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitle = (TextView) findViewById(R.id.tvTitleEpisode);
        autoPlayCheck = (CheckBox) findViewById(R.id.cbAutoPlay);
    }

    /**
     * Ignores out-of-range indexes and taps on the group that is already selected. groupIndex is
     * stored before GroupLoader runs, because the loader passes the outer field to the chapter
     * adapter.
     */
    @Override
    public void onGroupSelected(int index) {
        if (playlistGroups.size() > index) {
            if (groupIndex != index) {
                groupIndex = index;
                GroupLoader groupLoader = new GroupLoader(index);
                groupLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Required by the listener interfaces; episode clicks arrive through onEpisodeClick instead,
     * and these callbacks do nothing here.
     */
    @Override
    public void onEpisodeSelected(EpisodeItem episode) {
    }

    @Override
    public void onListRefreshed() {
    }

    @Override
    public void onListEmpty() {
    }

    /**
     * Turns an episode page link into playable sources. onPreExecute hides the player and disables
     * download and seek, the worker fills this loader's own map and picks a URL, and onPostExecute,
     * unless a later loader has started, makes them qualityMap and videoUrl and either starts the
     * player or shows a broken-episode toast.
     */
    class VideoSourceLoader extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and handed to qualityMap, videoUrl and qualityIndex on the UI
        // thread, so an earlier episode's load cannot mix into this one.
        private final HashMap<String, VideoSource> loadedQualityMap = new HashMap<>();
        private String loadedUrl;
        private int loadedIndex = 0;

        VideoSourceLoader() {
        }

        /**
         * The text between the link's last "-" and ".html" must contain a dot, and its first two
         * dot-separated parts are passed to ApiClient.getVideoData. For example, "...-a1.b2.html"
         * gives "a1" and "b2". The reply is cut from the first "sources:" marker (skipping its
         * eight characters and one more) to the first "]," and stripped of backslashes before JSON
         * parsing. Offline it returns false; other failures are printed and still give true.
         */
        protected Boolean parseVideoSources(String... videoLink) {
            try {
                if (!AppUtils.isConnected(PlayAnimeBTActivity.this)) {
                    return Boolean.valueOf(false);
                }
                int count = 0;
                String code = videoLink[0].substring(videoLink[0].lastIndexOf("-") + 1, videoLink[0].lastIndexOf(".html"));
                if (code.contains(".")) {
                    String[] codes = code.split("[.]");
                    if (codes.length > 1) {
                        String data = ApiClient.getInstance().getVideoData(userAgent, codes[0], codes[1]);
                        String sources = data.substring(data.indexOf("sources:") + 9, data.indexOf("],") + 2).replace("\\", "").trim();

                        if (!sources.isEmpty()) {
                            JSONArray array = new JSONArray(sources);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Only entries whose "file" starts with http become sources; a
                                // label starting with "720" marks its source live "true" and sets
                                // count so that source is chosen below.
                                if (object.getString("file") != null) {
                                    if (object.getString("file").startsWith("http")) {
                                        VideoSource source = new VideoSource();
                                        source.setSrc(object.getString("file"));
                                        source.setQuality(object.getString("label"));
                                        if (object.getString("label").startsWith("720")) {
                                            count = 1;
                                            source.setLive("true");
                                        } else {
                                            source.setLive("false");
                                        }
                                        // The first source for a label wins; later duplicates of
                                        // the same label are dropped.
                                        if (!loadedQualityMap.containsKey(object.getString("label"))) {
                                            loadedQualityMap.put(object.getString("label"), source);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Prefer the 720p source, otherwise take the first one
                if (loadedQualityMap.size() > 0) {
                    // When no source was found, loadedUrl stays null, so the broken-episode toast
                    // follows.
                    Iterator<VideoSource> sourceIterator = loadedQualityMap.values().iterator();
                    int index;
                    if (count != 0) {
                        // index counts the same values() order that showQualityDialog lists, so
                        // loadedIndex preselects the chosen row. If the order is 480, 720, 360,
                        // the 720 source is taken and loadedIndex is 1.
                        for (index = 0; sourceIterator.hasNext(); index++) {
                            VideoSource source = sourceIterator.next();
                            if (source.getLive().toLowerCase().equals("true")) {
                                loadedUrl = source.getSrc();
                                loadedIndex = index;
                                break;
                            }
                        }
                    } else if (sourceIterator.hasNext()) {
                        loadedUrl = sourceIterator.next().getSrc();
                        loadedIndex = 0;
                    }
                }
                // Drive or Docs links are replaced by AppUtils.getDirectDriveLink before playback;
                // other hosts are used as they are.
                if (!(loadedUrl == null || (!loadedUrl.contains("drive.google.com") && !loadedUrl.contains("docs.google.com")))) {
                    loadedUrl = AppUtils.getDirectDriveLink(loadedUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.valueOf(true);
        }

        /**
         * The offline toast and the broken-episode toast can both appear for one run. A valid http
         * URL enables the controls that onPreExecute disabled and sets up the player, titled with
         * the action bar title (the episode title set by EpisodeLoader) when there is one and with
         * titleText otherwise. The loading overlay is always hidden at the end.
         */
        protected void onSourcesParsed(Boolean pass) {
            super.onPostExecute(pass);
            if (!pass.booleanValue()) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (videoUrl == null || videoUrl.isEmpty() || !videoUrl.startsWith("http")) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            } else {
                downloadLayout.setEnabled(true);
                forwardLayout.setEnabled(true);
                rewindLayout.setEnabled(true);

                String jTitle = titleText.getText().toString();
                if (!(getSupportActionBar() == null || getSupportActionBar().getTitle() == null)) {
                    jTitle = getSupportActionBar().getTitle().toString();
                }
                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.reset();
                videoPlayer.setUp(videoUrl, 0, jTitle);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.startVideo();
                if (!(anime.getCover() == null || anime.getCover().isEmpty())) {
                    Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                }
            }
            playerLoadingLayout.setVisibility(View.GONE);
        }

        /**
         * Only delegates, so the parsing runs on the thread-pool executor used by the callers.
         */
        protected Boolean doInBackground(String... params) {
            return parseVideoSources(params);
        }

        protected void onPostExecute(Boolean pass) {
            if (activeSourceTask != this) {
                return;
            }
            qualityMap = loadedQualityMap;
            videoUrl = loadedUrl;
            qualityIndex = loadedIndex;
            onSourcesParsed(pass);
        }

        /**
         * Download, forward and rewind stay disabled until a valid URL is set, so they cannot act
         * while videoUrl is being replaced.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourceTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }
    }

    /**
     * Shows the episodes of another playlist group in the grid.
     */
    class GroupLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the activity's groupIndex. This copy picks the list and the playlist highlight;
         * the outer field, already set by onGroupSelected, goes to the chapter adapter.
         */
        private int groupIndex;

        public GroupLoader(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        /**
         * Refills pageChapters in place on the UI thread, because ChapterAdapter holds that list,
         * and moves the playlist highlight; both adapters are refreshed right after in
         * onGroupLoaded.
         */
        protected Void loadGroup(Void... params) {
            pageChapters.clear();
            playlistAdapter.setSelectedIndex(groupIndex);
            ArrayList<EpisodeItem> items = playlistGroups.get(groupIndex).getChapterArrayList();
            pageChapters.addAll(items);
            chapterAdapter.setGroupIndex(PlayAnimeBTActivity.this.groupIndex);
            return null;
        }

        /**
         * Either adapter may still be null if no list has loaded, so each is refreshed only when
         * present.
         */
        protected void onGroupLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingProgress.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }

        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            loadGroup();
            onGroupLoaded(aVoid);
        }

        /**
         * The main spinner shows until onGroupLoaded hides it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the groups for serverIndex after the server dialog has cleared the shared lists,
     * then reuses or creates the adapters.
     */
    class PlaylistBuilder extends AsyncTask<Integer, Void, Boolean> {
        // Filled off the UI thread and copied into the activity's lists in onPostExecute.
        private final ArrayList<EpisodeItem> serverChapters = new ArrayList<>(), pageChapters = new ArrayList<>();
        private final ArrayList<EpisodeGroup> playlistGroups = new ArrayList<>();

        PlaylistBuilder() {
        }

        /**
         * Runs only if a list exists for the selected server, looked up by serverIndex as text.
         * Empty lists give no groups. Any error is printed and the task still reports true.
         */
        protected Boolean buildPlaylist(Integer... params) {
            try {
                if (serverChapterMap.size() > serverIndex) {
                    ArrayList<EpisodeItem> serverGroups = serverChapterMap.get("" + serverIndex);
                    serverChapters.addAll(serverGroups);
                    if (serverChapters.size() > 0) {
                        // Split the episodes into groups of 100
                        int count = serverChapters.size() / 100;
                        // 250 episodes give count 2 and remain 50, so the groups are 0–99, 100–199
                        // and 200–249, each named after its first and last episode.
                        int remain = serverChapters.size() % 100;
                        EpisodeGroup group;
                        ArrayList<EpisodeItem> pchapters;
                        int index;
                        if (count > 0) {
                            int k = 0;
                            for (int page = 1; page <= count; page++) {
                                group = new EpisodeGroup();
                                pchapters = new ArrayList<>();
                                // k is not reset between pages, so each inner loop continues where
                                // the previous page stopped.
                                for (; k < page * 100; k++) {
                                    pchapters.add(serverChapters.get(k));
                                }
                                if (pchapters.size() > 0) {
                                    group.setChapterArrayList(pchapters);
                                    group.setName(new StringBuilder().append(getResources().getString(R.string.episode)).append(" ").append(pchapters.get(0).getName()).append(" - ").append(pchapters.get(pchapters.size() - 1).getName()).toString());
                                    playlistGroups.add(group);
                                }
                            }
                            // The last group takes whatever follows the full pages, from k to the
                            // end.
                            if (remain > 0) {
                                group = new EpisodeGroup();
                                pchapters = new ArrayList<>();
                                index = k;
                                while (index < serverChapters.size()) {
                                    pchapters.add(serverChapters.get(index));
                                    index++;
                                }
                                if (pchapters.size() > 0) {
                                    group.setChapterArrayList(pchapters);
                                    group.setName(new StringBuilder().append(getResources().getString(R.string.episode)).append(" ").append(pchapters.get(0).getName()).append(" - ").append(pchapters.get(pchapters.size() - 1).getName()).toString());
                                    playlistGroups.add(group);
                                }
                            }
                        } else {
                            // With fewer than 100 episodes the single group holds this task's
                            // serverChapters itself rather than a copy.
                            group = new EpisodeGroup();
                            group.setChapterArrayList(serverChapters);
                            group.setName(new StringBuilder().append(getResources().getString(R.string.episode)).append(" ").append(serverChapters.get(0).getName()).append(" - ").append(serverChapters.get(serverChapters.size() - 1).getName()).toString());
                            playlistGroups.add(group);
                        }
                        // The first group's episodes go into pageChapters, so the grid always
                        // starts at group 0.
                        if (playlistGroups.size() > 0) {
                            pageChapters.addAll(playlistGroups.get(0).getChapterArrayList());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.valueOf(true);
        }

        /**
         * Shows no_found_episode when the new server has no episodes, then refreshes the existing
         * adapters or creates them if this runs before any exist, and hides both spinners.
         */
        protected void onPlaylistBuilt(Boolean pass) {
            super.onPostExecute(pass);
            PlayAnimeBTActivity.this.serverChapters.addAll(serverChapters);
            PlayAnimeBTActivity.this.playlistGroups.addAll(playlistGroups);
            PlayAnimeBTActivity.this.pageChapters.addAll(pageChapters);
            if (serverChapters.size() <= 0) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new GroupAdapter(PlayAnimeBTActivity.this, PlayAnimeBTActivity.this.playlistGroups, PlayAnimeBTActivity.this);
                playlistView.setAdapter(playlistAdapter);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new ChapterAdapter(PlayAnimeBTActivity.this, PlayAnimeBTActivity.this.pageChapters, PlayAnimeBTActivity.this, watchedMap);
                chapterList.setAdapter(chapterAdapter);
            }
            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(Integer... params) {
            return buildPlaylist(params);
        }

        protected void onPostExecute(Boolean pass) {
            onPlaylistBuilt(pass);
        }

        /**
         * Both spinners stay visible until onPlaylistBuilt.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the chosen episode as watched and moves the grid highlight to it. It is started only
     * from playEpisode; the first automatic play is marked by ChapterListLoader instead.
     */
    class EpisodeLoader extends AsyncTask<Void, Void, Void> {
        private EpisodeItem episode;
        private int episodeIndex;

        public EpisodeLoader(EpisodeItem episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        /**
         * The watched key is the activity's groupIndex, a dash and this episode's index: group 1,
         * episode 4 gives "1-4". It is saved in historyStore under the anime link and mirrored
         * into watchedMap only when that anime has a link and the key is not there yet. The
         * highlight moves in every case.
         */
        protected Void markAndLoadEpisode(Void... params) {
            if (!(anime == null || anime.getLink() == null || historyStore.isWatched(anime.getLink(), new StringBuilder().append(groupIndex).append("-").append(this.episodeIndex).toString()))) {
                historyStore.addWatched(anime.getLink(), new StringBuilder().append(groupIndex).append("-").append(this.episodeIndex).toString());
                watchedMap.put(new StringBuilder().append(groupIndex).append("-").append(this.episodeIndex).toString(), new StringBuilder().append(groupIndex).append("-").append(this.episodeIndex).toString());
                chapterAdapter.setWatchedMap(watchedMap);
            }
            chapterAdapter.setSelectedIndex(this.episodeIndex);
            return null;
        }

        /**
         * Sets both the title view and the action bar to the episode word and name;
         * VideoSourceLoader's title comes from the action bar.
         */
        protected void onEpisodeLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            String title = new StringBuilder().append(getResources().getString(R.string.episode)).append(" ").append(this.episode.getName()).toString();
            titleText.setText(title);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            chapterAdapter.notifyDataSetChanged();
        }

        protected Void doInBackground(Void... params) {
            return markAndLoadEpisode(params);
        }

        protected void onPostExecute(Void aVoid) {
            onEpisodeLoaded(aVoid);
        }
    }

    /**
     * Loads the anime page once at startup: restores watched markers, scrapes servers and
     * episodes, builds the groups for server 0, then starts playback of the first episode.
     */
    class ChapterListLoader extends AsyncTask<String, Void, Boolean> {
        ChapterListLoader() {
        }

        /**
         * Empties every shared list first, on the worker thread. Watched history is restored
         * before the network check, so markers survive an offline start. Each server button adds a
         * name and a list keyed by its position ("0", "1", ...); server 0's list is then grouped
         * with the same 100-per-group split as PlaylistBuilder. Errors are printed and the task
         * still returns true.
         */
        protected Boolean loadChapters(String... links) {
            serverChapters.clear();
            pageChapters.clear();
            playlistGroups.clear();
            watchedMap.clear();
            serverChapterMap.clear();
            serverNames.clear();

            try {
                if (!(anime == null || anime.getLink() == null)) {
                    HashMap<String, String> watchHistorys = historyStore.getWatched(anime.getLink());
                    watchedMap.putAll(watchHistorys);
                }
                if (!AppUtils.isConnected(PlayAnimeBTActivity.this)) {
                    return Boolean.valueOf(false);
                }
                Document page = Jsoup.parse(ApiClient.getInstance().getPage(links[0], null));
                if (page != null) {
                    int filmServerIndex = 0;
                    for (Element server : page.select("#main .list-chapter-film a.btn-server")) {
                        String serverName = server.text();
                        if (serverName != null) {
                            serverNames.add(serverName);
                        } else {
                            serverNames.add("Server " + (filmServerIndex + 1));
                        }

                        ArrayList<EpisodeItem> episodeItems = new ArrayList<>();
                        Elements episodes = page.select("#main .list-chapter-film a.btn-chapter");
                        for (Element episode : episodes) {
                            EpisodeItem episodeToAdd = new EpisodeItem();
                            episodeToAdd.setLink(episode.attr("href"));
                            episodeToAdd.setName(episode.text());
                            episodeItems.add(episodeToAdd);
                        }

                        serverChapterMap.put("" + filmServerIndex, episodeItems);
                        filmServerIndex++;
                    }
                }
                // Server "0" is always the one shown first, matching serverIndex's starting value.
                if (serverChapterMap.size() > 0) {
                    serverChapters.addAll(serverChapterMap.get("0"));
                }
                if (serverChapters != null && serverChapters.size() > 0) {
                    firstChapterLink = serverChapters.get(0).getLink();
                    // Split the episodes into groups of 100
                    int count = serverChapters.size() / 100;
                    int remain = serverChapters.size() % 100;
                    EpisodeGroup group;
                    ArrayList<EpisodeItem> pchapters;
                    int i;
                    if (count > 0) {
                        int k = 0;
                        for (int page = 1; page <= count; page++) {
                            group = new EpisodeGroup();
                            pchapters = new ArrayList<>();
                            for (; k < page * 100; k++) {
                                pchapters.add(serverChapters.get(k));
                            }
                            if (pchapters.size() > 0) {
                                group.setChapterArrayList(pchapters);
                                group.setName(new StringBuilder().append(getResources().getString(R.string.episode)).append(" ").append(pchapters.get(0).getName()).append(" - ").append(pchapters.get(pchapters.size() - 1).getName()).toString());
                                playlistGroups.add(group);
                            }
                        }
                        if (remain > 0) {
                            group = new EpisodeGroup();
                            pchapters = new ArrayList<>();
                            i = k;
                            while (i < serverChapters.size()) {
                                pchapters.add(serverChapters.get(i));
                                i++;
                            }
                            if (pchapters.size() > 0) {
                                group.setChapterArrayList(pchapters);
                                group.setName(new StringBuilder().append(getResources().getString(R.string.episode)).append(" ").append(pchapters.get(0).getName()).append(" - ").append(pchapters.get(pchapters.size() - 1).getName()).toString());
                                playlistGroups.add(group);
                            }
                        }
                    } else {
                        group = new EpisodeGroup();
                        group.setChapterArrayList(serverChapters);
                        group.setName(new StringBuilder().append(getResources().getString(R.string.episode)).append(" ").append(serverChapters.get(0).getName()).append(" - ").append(serverChapters.get(serverChapters.size() - 1).getName()).toString());
                        playlistGroups.add(group);
                    }
                    // The first episode of group 0 plays automatically after this task, so the
                    // starting position (normally "0-0") is marked watched here.
                    if (playlistGroups.size() > 0) {
                        pageChapters.addAll(playlistGroups.get(0).getChapterArrayList());
                        if (!historyStore.isWatched(anime.getLink(), new StringBuilder().append(groupIndex).append("-").append(episodeIndex).toString())) {
                            historyStore.addWatched(anime.getLink(), new StringBuilder().append(groupIndex).append("-").append(episodeIndex).toString());
                            watchedMap.put(new StringBuilder().append(groupIndex).append("-").append(episodeIndex).toString(), new StringBuilder().append(groupIndex).append("-").append(episodeIndex).toString());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.valueOf(true);
        }

        /**
         * Shows the no-connection toast when the worker returned false, shows the first server
         * name and first episode title, and creates new adapters over the shared lists. Without a
         * first episode link it stops with a broken-episode toast; otherwise it starts
         * VideoSourceLoader for that link directly rather than through playEpisode.
         */
        protected void onChaptersLoaded(Boolean pass) {
            super.onPostExecute(pass);
            if (!pass.booleanValue()) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (serverNames.size() > 0) {
                serverText.setText(serverNames.get(0));
            }
            if (pageChapters.size() > 0) {
                String title = new StringBuilder().append(PlayAnimeBTActivity.this.getResources().getString(R.string.episode)).append(" ").append(pageChapters.get(0).getName()).toString();
                episodeName = new StringBuilder().append(PlayAnimeBTActivity.this.getResources().getString(R.string.episode)).append("-").append(pageChapters.get(0).getName()).toString();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
            playlistAdapter = new GroupAdapter(PlayAnimeBTActivity.this, playlistGroups, PlayAnimeBTActivity.this);
            playlistView.setAdapter(playlistAdapter);
            chapterAdapter = new ChapterAdapter(PlayAnimeBTActivity.this, pageChapters, PlayAnimeBTActivity.this, watchedMap);
            chapterList.setAdapter(chapterAdapter);
            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
            if (firstChapterLink == null || firstChapterLink.isEmpty()) {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
                return;
            }
            VideoSourceLoader sourceLoader = new VideoSourceLoader();
            sourceLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstChapterLink);
        }

        protected Boolean doInBackground(String... params) {
            return loadChapters(params);
        }

        protected void onPostExecute(Boolean pass) {
            onChaptersLoaded(pass);
        }

        /**
         * The player stays hidden until VideoSourceLoader has found a source.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * Receives every player event once registered in initViews and acts on the state value alone.
     */
    class PlayerEventHandler implements PlayerEventListener {
        PlayerEventHandler() {
        }

        /**
         * State 6 runs autoPlayNext, 13 and 14 step to the next or previous episode, 15 and 16
         * seek back or forward; every other state is ignored.
         */
        @Override
        public void onPlayerEvent(int state, Object data, int event, Object... extra) {
            switch (state) {
                case 6:
                    autoPlayNext();
                    return;
                case 13:
                    playNext();
                    return;
                case 14:
                    playPrevious();
                    return;
                case 15:
                    seekBackward();
                    return;
                case 16:
                    seekForward();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The index is a position within pageChapters, as playEpisode and playNext expect.
     */
    @Override
    public void onEpisodeClick(EpisodeItem episode, int episodeIndex) {
        playEpisode(episode, episodeIndex);
    }

    /**
     * The order of steps matters: the layout must be set before initViews finds views, initPage
     * needs those views and reads displayMode, and applyNightMode uses that mode afterwards.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_anime_top);

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        initViews();
        initPage();
        bindClicks();
        applyNightMode(displayMode);
    }

    /**
     * Sends a screen-view hit on every resume, not only on first start.
     */
    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("PlayTopAnimeBTActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Calls the player's static releaseAllVideos() and puts FULLSCREEN_ORIENTATION and
     * NORMAL_ORIENTATION back to the values initViews set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Unregisters the two receivers registered in initPage and destroys the banner only if
     * loadBanner created it.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * When JZVideoPlayer.backPress() returns true the press is consumed and the activity stays open;
     * otherwise an interstitial may show before the usual back handling.
     */
    @Override
    public void onBackPressed() {
        if (!JZVideoPlayer.backPress()) {
            maybeShowInterstitial();
            super.onBackPressed();
        }
    }

    /**
     * The only item handled by id is downloadAnime; any other item, including home/up, closes the
     * screen in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Download goes through requestDownload; every other item may show an interstitial and then
     * finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.downloadAnime) {
            requestDownload();
        } else {
            maybeShowInterstitial();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells the views apart by identity. The server button opens its dialog only when servers were
     * scraped, since the dialog needs serverNames and the adapters that ChapterListLoader creates.
     */
    @Override
    public void onClick(View view) {
        if (view == moreText) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == nextChapterLayout) {
            playNext();
        } else if (view == downloadLayout) {
            requestDownload();
        } else if (view == serverLayout) {
            if (serverChapterMap.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(PlayAnimeBTActivity.this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (view == closeInfoButton) {
            infoLayout.setVisibility(View.GONE);
        } else if (view == forwardLayout) {
            seekForward();
        } else if (view == rewindLayout) {
            seekBackward();
        } else if (view == bugLayout) {
            reportBrokenLink();
        }
    }

    /**
     * Answers request code 1 from requestDownload. It builds the same
     * request as startDownload (name, destination, network types, notification) without the
     * canWriteStorage check, so the two must be kept in step. A denial shows grant_permission, and
     * other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int message;
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    message = R.string.grant_permission;
                    break;
                }
                String downloadName = animeName + "-" + episodeName;
                Uri downloadUri = Uri.parse(videoUrl);
                DownloadManager.Request downloadRequest = new DownloadManager.Request(downloadUri);
                downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + downloadName).setDescription(anime.getDescription()).setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.DOWNLOAD_DIRECTORY, "/Anime VietSub/" + downloadName + ".mp4");
                downloadRequest.allowScanningByMediaScanner();
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(downloadRequest);
                maybeShowInterstitial();
                message = R.string.start_download;
                break;
            default:
                return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
