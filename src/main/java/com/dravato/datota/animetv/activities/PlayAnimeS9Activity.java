/*
 * Runs the playback screen for a single anime. It reads the anime and an episode page link from
 * the launching intent, scrapes that page with Jsoup into one episode list per server, and splits
 * the chosen server's episodes into pages of at most 100. A playable URL for the selected episode
 * comes from a second page fetch plus a POST to the site's load_player endpoint. The AsyncTasks
 * share the activity's collections (serverEpisodes, episodes, groups, chapters, sources,
 * watchedMarks) and its index fields, and each reload clears or refills them in place. onCreate
 * must call bindViews, then initState, then bindClickListeners, then applyNightTheme. View clicks
 * and player events drive the quality and server dialogs, seeking, downloads with a
 * storage-permission path, broken-link email and ad timing.
 */
package com.dravato.datota.animetv.activities;

import android.Manifest;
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

/**
 * The activity is its own click, episode and group listener, so the views and adapters call
 * straight back into the methods below.
 */
public class PlayAnimeS9Activity extends AppCompatActivity implements View.OnClickListener,
        EpisodeClickListener, GroupSelectListener {
    //region private variables
    private int
            serverIndex,
            sourceIndex = 0,
            episodeIndex = 0,
            displayMode,
            groupIndex = 0;
    /**
     * Index in groups of the page that holds the playing episode; it differs from groupIndex after
     * another page is shown.
     */
    private int playingGroupIndex = 0;
    /**
     * Opened in initState from the "AnimeVietSub" preferences. The editor writes the ad timing
     * keys time_visible and ads_full_click that showInterstitialIfReady reads.
     */
    private SharedPreferences
            prefs;
    private SharedPreferences.Editor
            prefsEditor;
    private DownloadManager
            downloadManager = null;
    private InterstitialAd
            interstitialAd;
    /**
     * episodeLink is the episode page passed in the intent. currentSource is the resolved playable
     * URL, which downloads and the quality dialog act on. playEpisode sets it to null while the
     * next episode is being resolved.
     */
    private String
            episodeLink,
            currentSource;
    private ProgressBar
            loadingBar,
            playlistProgress;
    private TextView
            titleView,
            contentText,
            movieTitleText,
            viewCountText,
            moreText,
            playlistTitle,
            episodeTitle,
            serverText;
    private LinearLayout
            infoLayout,
            nextLayout,
            qualityLayout,
            playerLoadingLayout,
            forwardLayout,
            rewindLayout,
            downloadLayout,
            serverLayout,
            bugLayout,
            infoMainLayout,
            playlistLayout,
            episodeLayout,
            adsBannerLayout;
    private ImageView closeButton;
    private AnimeItem anime;
    private MyJZVideoPlayerStandard videoPlayer;
    /**
     * Episode lists keyed by the server's position as a string ("0", "1", ...). Each key lines up
     * with serverNames at the same index, because EpisodeListTask fills both in one loop.
     */
    private HashMap<String, ArrayList<EpisodeItem>> serverEpisodes;
    /**
     * episodes holds every episode of the selected server. chapters holds only the page shown in
     * the grid, and next, previous and auto-play count within it.
     */
    private ArrayList<EpisodeItem> chapters, episodes;
    /**
     * Qualities of the current episode, keyed by label. The quality dialog looks an entry up by
     * the label it displays, so each key must equal its getQuality(). Both are "Default" in
     * PlayerSourceTask.
     */
    private HashMap<String, VideoSource> sources;
    private PlayerSourceTask playerSourceTask;
    private RecyclerView.LayoutManager chapterLayoutManager, playlistLayoutManager;
    private GroupAdapter groupAdapter;
    private ChapterAdapter chapterAdapter;
    private ArrayList<String> serverNames;
    private ArrayList<EpisodeGroup> groups;
    private RecyclerView chapterView, playlistView;
    private ScrollView infoScroll;
    private RelativeLayout videoInfoLayout;
    private AdView bannerAd;
    private Tracker tracker;
    private WatchHistoryStore historyStore;
    /**
     * Watched episodes keyed and valued by "group-episode". For example "1-5" is index 5 on the
     * second page. It is filled from history and by EpisodeSelectTask, and handed to the chapter
     * adapter.
     */
    private HashMap<String, String> watchedMarks;
    private CheckBox autoPlayCheck;
    //endregion

    private void applyNightTheme(int mode) {
        // Ap dung giao dien ban dem
        if (mode == 1) {
            // Only mode 1 changes colours; any other value keeps the layout's own. It must run
            // after bindViews, because every view recoloured here is found there.
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));

            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            infoMainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountText.setTextColor(getResources().getColor(R.color.colorSubText));

            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Every episode change goes through here: grid clicks, next, previous and auto-play. The
     * outgoing source is passed to JZVideoPlayer.clearSavedProgress before it is nulled. Nulling
     * currentSource and clearing sources stops PlayerSourceTask from replaying the previous
     * episode's URL or offering its qualities when the new lookup finds nothing.
     */
    private void playEpisode(EpisodeItem episode, int episodeNo) {
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(this, currentSource);
        currentSource = null;
        episodeIndex = episodeNo;
        playingGroupIndex = groupIndex;
        sources.clear();
        // Both tasks run in parallel on the thread pool and may finish in either order. One marks
        // the episode watched and sets titles; the other resolves its video URL.
        new EpisodeSelectTask(episode, episodeNo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        (playerSourceTask = new PlayerSourceTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Hiển thị hộp thoại chọn chất lượng video
     */
    private void showQualityDialog() {
        // Labels are read in the map's iteration order. The dialog position which indexes this
        // array, and the chosen label is then used as the key back into sources.
        CharSequence[] quality = new CharSequence[sources.size()];
        int index = 0;

        for (VideoSource src : sources.values()) {
            quality[index] = src.getQuality();
            index++;
        }

        // index stays 0 when no source has been resolved for the episode. In that case the
        // no_quality toast is shown instead of an empty dialog.
        if (index > 0) {
            // The night and day branches differ only in dialog style. Any change to the click
            // handling has to be made in both.
            if (displayMode == 1)
                new AlertDialog.Builder(PlayAnimeS9Activity.this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(quality, sourceIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Picking the row that is already playing only closes the
                                    // dialog. A new row restarts the player on that quality's URL.
                                    if (sourceIndex != which) {
                                        sourceIndex = which;
                                        JZVideoPlayer.releaseAllVideos();
                                        videoPlayer.setVisibility(View.GONE);
                                        playerLoadingLayout.setVisibility(View.VISIBLE);
                                        // The entry is looked up by its displayed label. Any
                                        // exception in this block is swallowed, and the dialog is
                                        // still dismissed afterwards.
                                        currentSource = sources.get(quality[which]).getSrc();

                                        // Only URLs starting with "http" are played. Anything else
                                        // leaves the player hidden and shows quality_failed, but
                                        // the loading layout is still hidden below.
                                        if (currentSource != null && !currentSource.isEmpty() && currentSource.startsWith("http")) {
                                            videoPlayer.setVisibility(View.VISIBLE);
                                            videoPlayer.setUp(currentSource, 0, titleView.getText().toString());
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            videoPlayer.startVideo();

                                            // When the anime has a cover URL, Picasso loads it,
                                            // fitted and centre-cropped, into the player's image
                                            // view.
                                            if (anime.getCover() != null && !anime.getCover().isEmpty()) {
                                                Picasso.get()
                                                        .load(anime.getCover())
                                                        .fit()
                                                        .centerCrop()
                                                        .into(videoPlayer.thumbImageView);
                                            }

                                            // Switching quality is one of the places where an
                                            // interstitial may appear, subject to the timing
                                            // checks in showInterstitialIfReady.
                                            showInterstitialIfReady();
                                        } else
                                            Toast.makeText(PlayAnimeS9Activity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();

                                        playerLoadingLayout.setVisibility(View.GONE);
                                        // Scrolls the info pane back to the top so the restarted
                                        // player is in view.
                                        infoScroll.smoothScrollTo(0, 0);
                                    }
                                } catch (Exception e) {
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            else
                new AlertDialog.Builder(PlayAnimeS9Activity.this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(quality, sourceIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Same handling as the night-styled dialog above: an unchanged
                                    // row only closes the dialog, and a new one restarts the
                                    // player on that quality's URL.
                                    if (sourceIndex != which) {
                                        sourceIndex = which;
                                        JZVideoPlayer.releaseAllVideos();
                                        videoPlayer.setVisibility(View.GONE);
                                        playerLoadingLayout.setVisibility(View.VISIBLE);
                                        currentSource = sources.get(quality[which]).getSrc();

                                        if (currentSource != null && !currentSource.isEmpty() && currentSource.startsWith("http")) {
                                            videoPlayer.setVisibility(View.VISIBLE);
                                            videoPlayer.setUp(currentSource, 0, titleView.getText().toString());
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            videoPlayer.startVideo();

                                            if (anime.getCover() != null && !anime.getCover().isEmpty()) {
                                                Picasso.get()
                                                        .load(anime.getCover())
                                                        .fit()
                                                        .centerCrop()
                                                        .into(videoPlayer.thumbImageView);
                                            }

                                            showInterstitialIfReady();
                                        } else
                                            Toast.makeText(PlayAnimeS9Activity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();

                                        playerLoadingLayout.setVisibility(View.GONE);
                                        infoScroll.smoothScrollTo(0, 0);
                                    }
                                } catch (Exception e) {
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gửi đường dẫn video bị hỏng
     */
    private void sendBrokenReport() {
        // Gửi liên kết video bị hỏng
        try {
            // The report gives the zero-based episodeIndex and groupIndex. So the first episode of
            // the first page reads "Tập 0 | 0", and episodeIndex counts within the current page
            // only.
            String brokenVideo = "Báo cáo tập phim bị hỏng: \n";
            brokenVideo += "Tập " + episodeIndex + " | " + groupIndex + " trong phim " + anime.getName() + " tại SV2";

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type targets mail apps. An ActivityNotFoundException from
            // starting the chooser becomes the device_not_email toast.
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@example.com"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Free Anime VietSub");
            sendIntent.putExtra(Intent.EXTRA_TEXT, brokenVideo);
            startActivity(Intent.createChooser(sendIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Phát tập kế tiếp
     */
    private void playNextEpisode() {
        // Stays within the current page. With 100 chapters and episodeIndex 99 it only shows
        // chap_last and never moves on to the next group. With no chapters loaded it does nothing.
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < chapters.size() - 1) {
                episodeIndex++;
                playEpisode(chapters.get(episodeIndex), episodeIndex);
            } else {
                Toast.makeText(PlayAnimeS9Activity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the page of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (groupIndex != playingGroupIndex && playingGroupIndex < groups.size()) {
            groupIndex = playingGroupIndex;
            chapters.clear();
            chapters.addAll(groups.get(groupIndex).getChapterArrayList());
            groupAdapter.setSelectedGroup(groupIndex);
            chapterAdapter.setGroupIndex(groupIndex);
            groupAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Phát tập trước
     */
    private void playPreviousEpisode() {
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            // Index 0 is the first episode of the page, so going back from it shows chap_begin
            // rather than moving to the previous group.
            if (episodeIndex > 0) {
                episodeIndex--;
                playEpisode(chapters.get(episodeIndex), episodeIndex);
            } else {
                Toast.makeText(PlayAnimeS9Activity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tua tới
     */
    private void seekForward() {
        try {
            // Does nothing until both the player view and MediaPlayback.instance exist. Any
            // exception from the player is swallowed.
            if (videoPlayer != null && MediaPlayback.instance != null) {
                // Jumps 10 seconds ahead (positions are in milliseconds) and clamps at the end.
                // For example, at 55000 of a 60000 duration the target 65000 becomes 60000.
                long newTime = MediaPlayback.getCurrentPosition() + 10000;

                if (newTime >= MediaPlayback.getDuration())
                    newTime = MediaPlayback.getDuration();

                MediaPlayback.seekTo(newTime);
                long totalTime = MediaPlayback.getDuration();
                // A zero duration is replaced by 1 so the percentage below never divides by zero.
                if (totalTime == 0)
                    totalTime = 1;

                // Converts the new position to a whole percent for both progress bars: 60000 of
                // 60000 gives 100, and 30000 gives 50. The long product avoids overflow before the
                // division.
                int percent = (int) (newTime * 100 / totalTime);
                videoPlayer.progressBar.setProgress(percent);
                videoPlayer.bottomProgressBar.setProgress(percent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tua lùi
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && MediaPlayback.instance != null) {
                // Moves 10 seconds back and clamps at 0. At 4000 ms the target -6000 becomes 0,
                // and both bars then show 0 percent.
                long newTime = MediaPlayback.getCurrentPosition() - 10000;

                if (newTime < 0)
                    newTime = 0;

                MediaPlayback.seekTo(newTime);
                long totalTime = MediaPlayback.getDuration();
                if (totalTime == 0)
                    totalTime = 1;

                int percent = (int) (newTime * 100 / totalTime);
                videoPlayer.progressBar.setProgress(percent);
                videoPlayer.bottomProgressBar.setProgress(percent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hiển thị hộp thoại chọn server
     */
    private void showServerDialog() {
        // Server names keep their scraped order, so a dialog position equals serverIndex and, as a
        // string, the serverEpisodes key.
        CharSequence[] quality = new CharSequence[serverNames.size()];

        for (int i = 0; i < serverNames.size(); i++) {
            quality[i] = serverNames.get(i);
        }

        if (displayMode == 1)
            new AlertDialog.Builder(PlayAnimeS9Activity.this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(quality, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A different server clears all four collections and refreshes both
                            // adapters before reloading, so the grid and pages are empty while
                            // ChapterGroupTask runs. That task only appends, so the clearing must
                            // happen first or the two servers' episodes would mix.
                            if (serverIndex != which) {
                                serverIndex = which;

                                try {
                                    serverText.setText(serverNames.get(serverIndex));
                                    episodes.clear();
                                    groups.clear();
                                    chapters.clear();
                                    sources.clear();

                                    groupIndex = 0;
                                    playingGroupIndex = 0;
                                    episodeIndex = 0;
                                    groupAdapter.setSelectedGroup(0);
                                    chapterAdapter.setGroupIndex(0);
                                    chapterAdapter.notifyDataSetChanged();
                                    groupAdapter.notifyDataSetChanged();

                                    new ChapterGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        else
            new AlertDialog.Builder(PlayAnimeS9Activity.this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(quality, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same steps as the night-styled dialog: record the index, show its
                            // name, clear the shared lists, refresh the adapters, then rebuild
                            // from the chosen server.
                            if (serverIndex != which) {
                                serverIndex = which;

                                try {
                                    serverText.setText(serverNames.get(serverIndex));
                                    episodes.clear();
                                    groups.clear();
                                    chapters.clear();
                                    sources.clear();

                                    groupIndex = 0;
                                    playingGroupIndex = 0;
                                    episodeIndex = 0;
                                    groupAdapter.setSelectedGroup(0);
                                    chapterAdapter.setGroupIndex(0);
                                    chapterAdapter.notifyDataSetChanged();
                                    groupAdapter.notifyDataSetChanged();
                                    new ChapterGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
    }

    /**
     * Shows a success toast naming the anime for each ACTION_DOWNLOAD_COMPLETE broadcast the app
     * receives. It is registered in registerDownloadReceivers and removed in onDestroy.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + anime.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Bound to ACTION_NOTIFICATION_CLICKED, so it runs when a download notification is tapped and
     * shows the downloading toast with the anime name.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + anime.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Đăng ký sự kiện download video
     */
    private void registerDownloadReceivers() {
        // Caches the system DownloadManager used by enqueueDownload and
        // onRequestPermissionsResult. Both receivers registered here are unregistered in
        // onDestroy.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Add receiver
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Trước khi download video ta cần kiểm tra thiết bị đã kích hoạt quyền ghi vào bộ nhớ hay chưa
     */
    private void startDownload() {
        // Bắt đầu tải về phim
        try {
            // Kiểm tra lại liên kết tải về là gì
            if (currentSource != null && !currentSource.isEmpty()) {
                // Before Android M, storage permission comes with installation, so the download
                // starts at once. From M on, a missing permission is requested with code 1, and
                // the result arrives in onRequestPermissionsResult instead of starting the
                // download here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    // Kiểm tra quyền
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, 1);
                    } else {
                        enqueueDownload();
                    }
                } else {
                    enqueueDownload();
                }
            } else
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Any failure while deciding shows the same not_download_anime toast as a missing
            // source.
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Thực hiên lệnh download video
     */
    private void enqueueDownload() {
        // Bắt đầu tải phim
        int messageID;

        // Nothing is enqueued when external storage is not writable; only not_write_storage is
        // shown. Otherwise the file name is the anime name with - + . ^ : , removed, plus the
        // episode title. For example "One-Piece: Z" with "Tập 5" gives "OnePiece Z Tập 5". Without
        // a name, getTitle() is used unchanged.
        if (AppUtils.isExternalStorageWritable()) {
            // Đặt tên file
            String fileName = anime.getTitle() + " " + titleView.getText().toString();
            // Khi có tên đầy đủ -> Tên phim chuẩn -> Loại bỏ các ký tự đặc biệt
            if (anime.getName() != null && !anime.getName().isEmpty())
                fileName = anime.getName().replaceAll("[-+.^:,]", "") + " " + titleView.getText().toString();

            // File phim
            Uri uri = Uri.parse(currentSource);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Allows Wi-Fi or mobile data but not roaming. The file is saved as <name>.mp4 in an
            // "Anime VietSub" folder under AppUtils.downloadDirectory, listed in the Downloads UI,
            // and notified on completion.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                    .setDescription(anime.getDescription())
                    .setVisibleInDownloadsUi(true)
                    .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime VietSub/" + fileName + ".mp4");

            // Lets the media scanner index the finished video so it appears in gallery apps.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            downloadManager.enqueue(request);
            // A started download is another point where an interstitial may be shown, still
            // subject to its timing rules.
            showInterstitialIfReady();
            messageID = R.string.start_download;
        } else {
            messageID = R.string.not_write_storage;
        }

        Toast.makeText(this, messageID, Toast.LENGTH_SHORT).show();
    }

    /**
     * Khai báo quảng cáo banner tren dau trang
     */
    private void loadBannerAd() {
        // Banners appear only when the ads level is above 1. The AdView is built in code and added
        // to adsBannerLayout, then destroyed in onDestroy.
        if (AppUtils.getAdsLevel(this) > 1) {
            try {
                // Tạo quảng cáo banner
                bannerAd = new AdView(this);
                // Full-width banner with automatic height, so it adapts to the screen.
                AdSize adSize = new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
                bannerAd.setAdSize(adSize);
                bannerAd.setAdUnitId(getResources().getString(R.string.ads_banner));
                adsBannerLayout.addView(bannerAd);

                // Sự kiện quảng cáo banner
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
                        // The slot is hidden when no ad can be loaded and made visible again once
                        // one is.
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

                // Load quảng cáo banner
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                // Any exception while setting up or loading is swallowed, leaving the banner
                // unloaded.
                bannerAd.loadAd(adRequest);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tải trước quảng cáo để sẳn sang hiển thị
     */
    private void loadInterstitialAd() {
        // Tạo đối tượng quảng cáo
        interstitialAd = new InterstitialAd(this);
        // Tải mã quảng cáo Full ID
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));
        // Records the click time for the longer wait in showInterstitialIfReady, and preloads the
        // next ad as soon as one is closed, so a loaded ad is usually ready.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // Stored in milliseconds as ads_full_click. showInterstitialIfReady resets it to
                // -1 after it next shows an ad.
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }

            @Override
            public void onAdClosed() {
                // Load trước quảng cáo tiếp theo
                requestInterstitial();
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

        // Tiến hành tải quảng cáo Full về lưu trữ trước khi nó cần hiển thị
        requestInterstitial();
    }

    /**
     * Load trước quảng cáo tiếp theo
     */
    private void requestInterstitial() {
        // Does nothing until loadInterstitialAd has created the ad object.
        if (interstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Hiển thị quảng cáo Full khi đủ điều kiện
     */
    private void showInterstitialIfReady() {
        // Every interstitial passes this gate: ads level above 1, a loaded ad, and the preference
        // timestamps. -1 means the key was never written or has been reset.
        long adCount = AppUtils.getAdsLevel(this);
        long lastTimeVisible = prefs.getLong("time_visible", -1);
        // Whole minutes since the last shown ad. Integer division makes 90 seconds count as 1,
        // which fails the > 1 test, so at least two full minutes must pass between shows.
        long minuteVisible = (System.currentTimeMillis() - lastTimeVisible) / (60 * 1000);
        long lastClickTime = prefs.getLong("ads_full_click", -1);
        // Whole hours since the last ad click, used only when a click has been recorded.
        long hoursSinceClick = (System.currentTimeMillis() - lastClickTime) / (60 * 60 * 1000);

        if (adCount > 1) {
            // After a click, at least one hour must pass since that click. The two-minute spacing
            // also applies if an ad was shown before. The click mark is then reset to -1, so later
            // shows use the shorter rule.
            if (lastClickTime != -1) {
                // Khi người dùng click vào quảng cáo thì sẽ lâu hơn

                if (hoursSinceClick >= 1
                        && (lastTimeVisible != -1 ? minuteVisible > 1 && interstitialAd != null && interstitialAd.isLoaded() : interstitialAd != null && interstitialAd.isLoaded())) {
                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    prefsEditor.putLong("ads_full_click", -1);
                } else {
                    return;
                }
            } else {
                // Khi người dùng không click vào quảng cáo thì sẽ ngắn hơn

                if (lastTimeVisible != -1 ? minuteVisible > 1 && interstitialAd != null && interstitialAd.isLoaded() : interstitialAd != null && interstitialAd.isLoaded()) {
                    // Without a recorded click, only a loaded ad and, if an ad was shown before,
                    // the two-minute spacing are needed.
                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                } else {
                    return;
                }
            }

            // Lưu lại
            prefsEditor.apply();
            // The new timestamps are saved before the ad is shown, so the next spacing counts from
            // this show.
            interstitialAd.show();
        }
    }

    /**
     * Phát tập tiếp theo nếu được hỗ trợ tự động phát
     */
    private void playNextIfAutoPlay() {
        // Runs for player event 6. It does nothing unless the auto-play box is ticked, then moves
        // forward within the current page exactly as playNextEpisode does.
        if (autoPlayCheck.isChecked()) {
            if (chapters != null && chapters.size() > 0) {
                restorePlayingGroup();
                if (episodeIndex < chapters.size() - 1) {
                    episodeIndex++;
                    playEpisode(chapters.get(episodeIndex), episodeIndex);
                } else {
                    Toast.makeText(PlayAnimeS9Activity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads the intent extras "video" (an AnimeItem) and "link" (the episode page URL) before
     * finding views. initState and EpisodeListTask depend on both.
     */
    public void bindViews() {
        anime = (AnimeItem) getIntent().getSerializableExtra("video");
        episodeLink = getIntent().getStringExtra("link");

        // Loading bar
        loadingBar = findViewById(R.id.pbLoading);

        // TextView
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountText = findViewById(R.id.tvViewCount);
        moreText = findViewById(R.id.tvMore);

        // Recycler View
        chapterView = findViewById(R.id.rvChapter);

        videoInfoLayout = findViewById(R.id.video_info_layout);

        // Button
        nextLayout = findViewById(R.id.lnNextChap);
        downloadLayout = findViewById(R.id.lnDownload);
        qualityLayout = findViewById(R.id.lnQuality);

        // Scroll
        infoScroll = findViewById(R.id.svInfo);

        // Server
        serverLayout = findViewById(R.id.lnServer);
        bugLayout = findViewById(R.id.lnBug);
        serverText = findViewById(R.id.tvServer);

        // Banner
        adsBannerLayout = findViewById(R.id.lnAdsBanner);

        // Seek video
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);

        // Recycler video
        chapterLayoutManager = new GridLayoutManager(this, 6);
        // The episode grid shows six per row and has nested scrolling turned off, so it scrolls
        // with the outer ScrollView rather than by itself.
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.hasFixedSize();
        chapterView.setNestedScrollingEnabled(false);

        // Thông tin phim
        infoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        // Thông tin hiển thị
        movieTitleText = findViewById(R.id.titleMovie);
        contentText = findViewById(R.id.contentMovie);

        // Player video
        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Đặt kiểu hiển thị hình ảnh
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // Sự kiện nút bấm
        JZVideoPlayer.setJzUserAction(new VideoActionListener());
        // onPause sets the same static values again.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Danh sách playlist tập phim
        playlistProgress = findViewById(R.id.pbLoadingPlaylist);
        // Recycler view page -> Danh sách playlist
        playlistView = findViewById(R.id.rvPlaylist);
        // The page buttons (one per group of up to 100 episodes) scroll horizontally.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Layout thông tin video
        videoInfoLayout = findViewById(R.id.video_info_layout);
        // Info layout
        infoMainLayout = findViewById(R.id.lnMainInfo);
        // Playlist layout
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        // Episodes layout
        episodeLayout = findViewById(R.id.lnMainEpisode);

        // Title
        playlistTitle = findViewById(R.id.tvTitlePlaylist);
        episodeTitle = findViewById(R.id.tvTitleEpisode);

        // The checkbox is read each time playback ends, through playNextIfAutoPlay, so toggling it
        // applies at once.
        autoPlayCheck = findViewById(R.id.cbAutoPlay);
    }

    /**
     * Sự kiện click vào một group tập phim, ví dụ click vào group tập 1 -> 100 -> hiển thị các tập tương ứng
     *
     * @param groupIndex vị trí group
     */
    @Override
    public void onGroupSelected(int groupIndex) {
        // Chỉ thực hiện khi server có tập phim
        if (groups.size() > groupIndex) {
            // Ignores taps on the current page and on positions past the loaded groups. The field
            // is updated before the task starts because GroupSwitchTask reads it for the chapter
            // adapter.
            if (this.groupIndex != groupIndex) {
                this.groupIndex = groupIndex;
                new GroupSwitchTask(groupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Ở đây không xử lý
     *
     * @param episode tập phim
     */
    @Override
    public void onEpisodeSelected(EpisodeItem episode) {

    }

    /**
     * Sự kiện click vào một tập phim
     *
     * @param episode tập phim
     * @param index  vị trí tập
     */
    @Override
    public void onEpisodeClick(EpisodeItem episode, int index) {
        // Both the grid and playEpisode treat index as a position inside chapters, the current
        // page.
        playEpisode(episode, index);
    }

    /**
     * Sự kiện load dữ liệu
     */
    @SuppressLint("UseSparseArrays")
    public void initState() {
        // Creates every shared collection before EpisodeListTask runs. It must follow bindViews,
        // which sets anime, episodeLink and the views filled here.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);

        registerDownloadReceivers();

        // Map data
        sources = new HashMap<>();
        // Lịch sử phim
        historyStore = new WatchHistoryStore(this);
        watchedMarks = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        // List data
        episodes = new ArrayList<>();
        chapters = new ArrayList<>();
        groups = new ArrayList<>();

        // With no "video" extra the header stays empty. The description fills both the view-count
        // line and the info panel.
        if (anime != null) {
            titleView.setText(anime.getName());
            viewCountText.setText(anime.getDescription());
            contentText.setText(anime.getDescription());
            movieTitleText.setText(anime.getName());

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(anime.getName());
        }

        // Ads are prepared before the episode list loads, so an interstitial may already be loaded
        // by the first playback.
        loadInterstitialAd();
        loadBannerAd();

        // Lấy danh sách các tập phim
        new EpisodeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodeLink);
    }

    @Override
    public void onLoadFinished() {

    }

    /**
     * Xử lý các sự kiện nút bấm
     */
    public void bindClickListeners() {
        // All of these route to onClick, which picks the action by comparing view identity.
        moreText.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugLayout.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true the press is consumed here, so neither the
        // interstitial nor the default back handling runs.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        showInterstitialIfReady();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity. The server dialog opens only after EpisodeListTask has
        // stored at least one server; otherwise no_found_server is shown.
        if (v == moreText) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityLayout) {
            showQualityDialog();
        } else if (v == nextLayout) {
            playNextEpisode();
        } else if (v == downloadLayout) {
            startDownload();
        } else if (v == serverLayout) {
            if (serverEpisodes.size() > 0)
                showServerDialog();
            else
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
        } else if (v == closeButton) {
            infoLayout.setVisibility(View.GONE);
        } else if (v == forwardLayout) {
            seekForward();
        } else if (v == rewindLayout) {
            seekBackward();
        } else if (v == bugLayout) {
            sendBrokenReport();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);
        tracker = ((MyApplication) this.getApplication()).getTracker();

        try {
            // Action bar setup is wrapped in a catch, so a theme without an action bar does not
            // stop the screen from loading.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception e) {
            // Error when load action bar
        }

        bindViews();
        initState();
        bindClickListeners();
        applyNightTheme(displayMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in initState and are always non-null fields. The banner
        // is destroyed only if loadBannerAd created it.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than downloadAnime, including the up arrow enabled in onCreate, may show
        // an interstitial and then closes the screen.
        if (item.getItemId() == R.id.downloadAnime) {
            startDownload();
        } else {
            showInterstitialIfReady();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every time the screen goes to the background, this calls JZVideoPlayer.releaseAllVideos()
        // and restores the static values set in bindViews.
        JZVideoPlayer.releaseAllVideos();

        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the storage request from startDownload. When granted, the same download
        // request as in enqueueDownload is built from currentSource and enqueued. When denied,
        // only grant_permission is shown. Other codes are ignored.
        switch (requestCode) {
            case 1:
                int messageID = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? R.string.start_download : R.string.grant_permission;

                if (messageID == R.string.start_download) {
                    // Đặt tên file
                    String fileName = anime.getTitle() + " " + titleView.getText().toString();
                    // Khi có tên đầy đủ -> Tên phim chuẩn -> Loại bỏ các ký tự đặc biệt
                    if (anime.getName() != null && !anime.getName().isEmpty())
                        fileName = anime.getName().replaceAll("[-+.^:,]", "") + " " + titleView.getText().toString();

                    // File phim
                    Uri uri = Uri.parse(currentSource);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                            .setDescription(anime.getDescription())
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime VietSub/" + fileName + ".mp4");

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    downloadManager.enqueue(request);
                    showInterstitialIfReady();
                }

                Toast.makeText(this, messageID, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen view to Google Analytics on every resume, including returns from the
        // background.
        tracker.setScreenName("PlayAnimeS9Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Lấy danh sách các tập phim
     */
    class EpisodeListTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Runs off the UI thread. It starts by clearing every shared collection, so it also works
         * as a full reload of servers, pages and watched marks.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Xóa dữ liệu cũ
            episodes.clear();
            chapters.clear();
            groups.clear();
            watchedMarks.clear();

            serverEpisodes.clear();
            serverNames.clear();

            try {
                if (anime != null && anime.getLink() != null) {
                    // Watched marks are loaded from history before the network check, so they are
                    // present even when offline.
                    HashMap<String, String> data = historyStore.getWatchedEpisodes(anime.getLink());
                    watchedMarks.putAll(data);
                }

                // false means only that there is no network. Fetch, parse or index failures later
                // are caught and still return true.
                if (!AppUtils.isNetworkAvailable(PlayAnimeS9Activity.this))
                    return false;

                Document doc = Jsoup.parse(ApiClient.getInstance().fetchHtml(params[0], null));
                if (doc != null) {
                    // Each episode-server block is one server. Its h3 gives the name, or "Server
                    // N" counting from 1 when missing. Its ul li a links give the episodes, in
                    // page order, as href plus text.
                    Elements episodeElms = doc.select("div#content section.episode-lists div.episode-server");

                    int count = 0;
                    for (Element episodeElm : episodeElms) {
                        // Lấy tên server
                        Element titleElement = episodeElm.select("h3").first();

                        if (titleElement != null)
                            serverNames.add(titleElement.text());
                        else
                            serverNames.add("Server " + (count + 1));

                        // Lấy dữ liệu các tập phim
                        Elements episodeHref = episodeElm.select("ul li a");
                        ArrayList<EpisodeItem> pageItems = new ArrayList<>();
                        for (Element hrefItem : episodeHref) {
                            EpisodeItem episode = new EpisodeItem();
                            episode.setLink(hrefItem.attr("href"));
                            episode.setName(hrefItem.text());
                            pageItems.add(episode);
                        }

                        // Keyed by position, so the first block is "0", matching the default
                        // serverIndex of 0.
                        serverEpisodes.put("" + count, pageItems);
                        count++;
                    }
                }

                if (serverEpisodes.size() > 0) {
                    // The first server's episodes are shown at start.
                    ArrayList<EpisodeItem> pageItems = serverEpisodes.get("0");
                    episodes.addAll(pageItems);
                }

                if (episodes != null && episodes.size() > 0) {
                    // Pages hold 100 episodes. For example, 250 episodes give group 2 and remainder 50:
                    // positions 0–99, 100–199, and a last page of 200–249. 80 episodes give group
                    // 0 and one page.
                    int group = episodes.size() / 100;
                    int remainder = episodes.size() % 100;

                    if (group > 0) {
                        int index = 0;

                        for (int i = 1; i <= group; i++) {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<EpisodeItem> items = new ArrayList<EpisodeItem>();

                            while (index < i * 100) {
                                items.add(episodes.get(index));
                                index++;
                            }

                            if (items.size() > 0) {
                                episodeGroup.setChapterArrayList(items);
                                // The page label is the episode string plus the names of the first
                                // and last episodes on that page.
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " + items.get(0).getName() + " - " + items.get(items.size() - 1).getName());

                                groups.add(episodeGroup);
                            }
                        }

                        // remainder > 0
                        if (remainder > 0) {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<EpisodeItem> items = new ArrayList<EpisodeItem>();

                            // Tạo group và thêm dần, group cuối cùng này sẽ ít tập hơn
                            while (index < episodes.size()) {
                                items.add(episodes.get(index));
                                index++;
                            }

                            if (items.size() > 0) {
                                episodeGroup.setChapterArrayList(items);
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " + items.get(0).getName() + " - " + items.get(items.size() - 1).getName());

                                groups.add(episodeGroup);
                            }
                        }
                        // Chi co the group thang 1
                    } else {
                        // With fewer than 100 episodes the whole list becomes the single page.
                        EpisodeGroup episodeGroup = new EpisodeGroup();
                        episodeGroup.setChapterArrayList(episodes);
                        episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - "
                                + episodes.get(episodes.size() - 1).getName());

                        groups.add(episodeGroup);
                    }

                    // Group luôn > 0 do episodes > 0
                    if (groups.size() > 0) {
                        ArrayList<EpisodeItem> items = groups.get(0).getChapterArrayList();
                        // The grid starts on the first page of the first server.
                        chapters.addAll(items);

                        // The starting position is recorded as watched using the current indexes,
                        // which is "0-0" on a first load. An existing mark is not written again.
                        if (!historyStore.isWatched(anime.getLink(), groupIndex + "-" + episodeIndex)) {
                            historyStore.markWatched(anime.getLink(), groupIndex + "-" + episodeIndex);
                            watchedMarks.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // The no-connection toast appears only for a false result. The adapters are still
            // built below, empty when nothing loaded.
            if (!success)
                Toast.makeText(PlayAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            if (serverNames.size() > 0)
                serverText.setText(serverNames.get(0));

            // Cập nhật action bar title
            if (chapters.size() > 0) {
                // Titles the action bar with the first episode of the first page until
                // EpisodeSelectTask sets the selected episode.
                String title = getResources().getString(R.string.episode) + " " + chapters.get(0).getName();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

            // Group adapter
            groupAdapter = new GroupAdapter(PlayAnimeS9Activity.this, groups, PlayAnimeS9Activity.this);
            // Fresh adapters are created over the shared lists on each load. Later clears and
            // appends to those lists show after notifyDataSetChanged.
            playlistView.setAdapter(groupAdapter);

            chapterAdapter = new ChapterAdapter(PlayAnimeS9Activity.this, chapters, PlayAnimeS9Activity.this, watchedMarks);
            chapterView.setAdapter(chapterAdapter);

            // Hides both spinners, then resolves the intent's episode link only after the list is
            // in place. Without a link, episode_broken is shown and nothing plays.
            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);

            // link player
            if (episodeLink != null && !episodeLink.isEmpty())
                (playerSourceTask = new PlayerSourceTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodeLink);
            else
                Toast.makeText(PlayAnimeS9Activity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the player while the list loads. PlayerSourceTask makes it visible again once
            // it has a playable source.
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * Lấy nguồn player phim
     */
    class PlayerSourceTask extends AsyncTask<String, Void, Boolean> {
        private HashMap<String, VideoSource> found = new HashMap<>();
        private String foundSource;

        @Override
        protected Boolean doInBackground(String... params) {
            // Lấy source
            try {
                // false means only that there is no network. Every other failure leaves sources
                // empty and still returns true.
                if (!AppUtils.isNetworkAvailable(PlayAnimeS9Activity.this))
                    return false;

                Document doc = Jsoup.parse(ApiClient.getInstance().fetchHtml(params[0], null));

                if (doc != null) {
                    // Three values from the episode page are needed: the csrf-token meta content,
                    // and the data-id and data-episode attributes of the episode-player section.
                    // If any is empty, no POST is made.
                    Elements metas = doc.select("meta");
                    String tokenCSRF = "";
                    String dataEpisode = "";
                    String episodeId = "";

                    if (metas != null) {
                        for (Element element : metas) {
                            if (element.hasAttr("name") && element.attr("name").equals("csrf-token")) {
                                tokenCSRF = element.attr("content");
                                break;
                            }
                        }
                    }

                    Element eElement = doc.select("div#content section.episode-player").first();
                    if (eElement != null) {
                        // Lấy id
                        episodeId = eElement.attr("data-id");
                        // Data episode
                        dataEpisode = eElement.attr("data-episode");
                    }

                    // Kiểm tra trước khi tiếp tục thực hiện
                    if (!tokenCSRF.isEmpty() && !dataEpisode.isEmpty() && !episodeId.isEmpty()) {
                        // Sends them, with the page URL, to /anime/load_player on the base URL. A
                        // JSON reply with complete true carries the player HTML in "player".
                        String requestUrl = LinkHelper.getBaseUrl() + "/anime/load_player";
                        String responseJson = ApiClient.getInstance().postLoadPlayer(requestUrl, tokenCSRF, episodeId, dataEpisode, params[0]);

                        if (responseJson != null) {
                            JSONObject json = new JSONObject(responseJson);
                            // Kết quả
                            boolean isSuccess = json.has("complete") && json.getBoolean("complete");

                            if (isSuccess) {
                                // Nếu chứa player
                                String iframePlayer = json.getString("player");

                                if (iframePlayer != null && iframePlayer.contains("src")) {
                                    // Keeps the text from five characters after "src=" (past the
                                    // opening quote) up to "allowfullscreen", then strips quote
                                    // characters. Without "allowfullscreen", indexOf gives -1,
                                    // substring throws, and the catch leaves sources empty.
                                    int srcPos = iframePlayer.indexOf("src=");
                                    int endPos = iframePlayer.indexOf("allowfullscreen");
                                    String player = iframePlayer.substring(srcPos + 5, endPos).replaceAll("\\\"", "");
                                    VideoSource source = new VideoSource();
                                    source.setSrc(player);
                                    // Label and key are both "Default", so the quality dialog's
                                    // lookup by label finds this entry.
                                    source.setQuality("Default");
                                    source.setLive("true");

                                    found.put("Default", source);
                                }
                            }
                        }
                    }
                }

                // Nếu tìm được mảng link
                if (found.size() > 0) {
                    // Takes the first value in map iteration order; onPostExecute applies it and
                    // resets the quality row to 0. With an empty map currentSource keeps its
                    // earlier value, which playEpisode has set to null.
                    for (VideoSource source : found.values()) {
                        // Chọn video source đầu tiên
                        foundSource = source.getSrc();
                        break;
                    }
                }

                // Nếu là liên kết của google drive về video
                if (foundSource != null && (foundSource.contains("drive.google.com") || foundSource.contains("docs.google.com"))) {
                    // Links on drive.google.com or docs.google.com are replaced with
                    // AppUtils.getDriveDirectLink's result before playback.
                    foundSource = AppUtils.getDriveDirectLink(foundSource);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Only the most recently started lookup updates the shared source state.
            if (playerSourceTask != this)
                return;

            if (found.size() > 0) {
                sources.putAll(found);
                currentSource = foundSource;
                sourceIndex = 0;
            }

            if (!success)
                Toast.makeText(PlayAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            // Only a URL starting with "http" re-enables download and seek and starts the player.
            // Otherwise episode_broken is shown and those buttons stay disabled from onPreExecute.
            if (currentSource != null && !currentSource.isEmpty() && currentSource.startsWith("http")) {
                downloadLayout.setEnabled(true);
                forwardLayout.setEnabled(true);
                rewindLayout.setEnabled(true);

                // The player title prefers the action bar title, which EpisodeSelectTask sets to
                // the selected episode, and falls back to the title view.
                String videoTitle = titleView.getText().toString();
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null)
                    videoTitle = getSupportActionBar().getTitle().toString();

                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.reset();
                videoPlayer.setUp(currentSource, 0, videoTitle);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.startVideo();

                if (anime.getCover() != null && !anime.getCover().isEmpty()) {
                    Picasso.get()
                            .load(anime.getCover())
                            .fit()
                            .centerCrop()
                            .into(videoPlayer.thumbImageView);
                }
            } else
                Toast.makeText(PlayAnimeS9Activity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();

            playerLoadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);

            // Download and seek stay disabled until a playable source arrives, so they do not act
            // on the previous or a missing URL in the meantime.
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }
    }

    /**
     * Lấy danh sách các tập phim và hiển thị phù hợp vào các Page group. Lớn hơn 100 tập sẽ phải chia lại group cho từng 100
     */
    class ChapterGroupTask extends AsyncTask<Integer, Void, Boolean> {
        // Filled off the UI thread and copied into the activity's lists in onPostExecute.
        private final ArrayList<EpisodeItem> episodes = new ArrayList<>(), chapters = new ArrayList<>();
        private final ArrayList<EpisodeGroup> groups = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Integer... indexes) {
            try {
                // Runs after showServerDialog has cleared the shared lists; onPostExecute only
                // appends to them. The size check skips a serverIndex with no stored list.
                if (serverEpisodes.size() > serverIndex) {
                    ArrayList<EpisodeItem> pageItems = serverEpisodes.get("" + serverIndex);
                    // Fills episodes from the chosen server, then splits it into pages of 100 in
                    // the same way as EpisodeListTask, for example 250 into 100, 100 and 50.
                    episodes.addAll(pageItems);

                    if (episodes.size() > 0) {
                        int group = episodes.size() / 100;
                        int remainder = episodes.size() % 100;

                        if (group > 0) {
                            int index = 0;

                            for (int i = 1; i <= group; i++) {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<EpisodeItem> items = new ArrayList<EpisodeItem>();

                                while (index < i * 100) {
                                    items.add(episodes.get(index));
                                    index++;
                                }

                                if (items.size() > 0) {
                                    episodeGroup.setChapterArrayList(items);
                                    episodeGroup.setName(getResources().getString(R.string.episode) + " " + items.get(0).getName() + " - " + items.get(items.size() - 1).getName());

                                    groups.add(episodeGroup);
                                }
                            }

                            // remainder > 0
                            if (remainder > 0) {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<EpisodeItem> items = new ArrayList<EpisodeItem>();

                                // Tạo group và thêm dần, group cuối cùng này sẽ ít tập hơn
                                while (index < episodes.size()) {
                                    items.add(episodes.get(index));
                                    index++;
                                }

                                if (items.size() > 0) {
                                    episodeGroup.setChapterArrayList(items);
                                    episodeGroup.setName(getResources().getString(R.string.episode) + " " + items.get(0).getName() + " - " + items.get(items.size() - 1).getName());

                                    groups.add(episodeGroup);
                                }
                            }
                            // Chi co the group thang 1
                        } else {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            episodeGroup.setChapterArrayList(episodes);
                            episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getName() + " - "
                                    + episodes.get(episodes.size() - 1).getName());

                            groups.add(episodeGroup);
                        }

                        // Group luôn > 0 do episodes > 0
                        if (groups.size() > 0) {
                            ArrayList<EpisodeItem> items = groups.get(0).getChapterArrayList();
                            // The grid shows the first page of the new server.
                            chapters.addAll(items);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            PlayAnimeS9Activity.this.episodes.addAll(episodes);
            PlayAnimeS9Activity.this.groups.addAll(groups);
            PlayAnimeS9Activity.this.chapters.addAll(chapters);
            // Warns when the chosen server yielded no episodes. The adapters are refreshed anyway,
            // so the grid shows empty.
            if (episodes.size() <= 0)
                Toast.makeText(PlayAnimeS9Activity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();

            // Group adapter
            if (groupAdapter != null) {
                // Khi đã khởi tạo thì cập nhật
                groupAdapter.notifyDataSetChanged();
            } else {
                // Khi mới khởi tạo thì tạo mới
                groupAdapter = new GroupAdapter(PlayAnimeS9Activity.this, PlayAnimeS9Activity.this.groups, PlayAnimeS9Activity.this);
                playlistView.setAdapter(groupAdapter);
            }

            // Adapters are created here only if EpisodeListTask has not created them. Otherwise
            // they are just told that the shared lists changed.
            if (chapterAdapter != null) {
                // Khi đã khởi tạo thì cập nhật
                chapterAdapter.notifyDataSetChanged();
            } else {
                // Khi mới khởi tạo thì tạo mới
                chapterAdapter = new ChapterAdapter(PlayAnimeS9Activity.this, PlayAnimeS9Activity.this.chapters, PlayAnimeS9Activity.this, watchedMarks);
                chapterView.setAdapter(chapterAdapter);
            }

            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the grid to another page by emptying chapters and refilling it with that group's
     * episodes. Both adapters are told which page is now selected.
     */
    class GroupSwitchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the same value as the activity's groupIndex at creation, because onGroupSelected
         * sets that field before starting this task.
         */
        private int groupIndex;

        public GroupSwitchTask(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingBar.setVisibility(View.GONE);

            // Xóa các tập đang có
            chapters.clear();
            groupAdapter.setSelectedGroup(groupIndex);

            ArrayList<EpisodeItem> items = groups.get(groupIndex).getChapterArrayList();
            chapters.addAll(items);
            // Passes the activity's field, which onGroupSelected has already set to the same page
            // index.
            chapterAdapter.setGroupIndex(PlayAnimeS9Activity.this.groupIndex);

            if (groupAdapter != null)
                groupAdapter.notifyDataSetChanged();

            if (chapterAdapter != null)
                chapterAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Đánh dấu tập đã xem và cập nhật tiêu đề tập phim
     */
    class EpisodeSelectTask extends AsyncTask<Void, Void, Void> {
        private EpisodeItem episode;
        private int episodeNo;
        private String watchedKey;

        public EpisodeSelectTask(EpisodeItem episode, int episodeNo) {
            this.episode = episode;
            this.episodeNo = episodeNo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes the "group-episode" key to history once; onPostExecute adds it to
            // watchedMarks. An episode already watched skips the write but is still marked as
            // selected in the grid.
            if (anime != null && anime.getLink() != null && !historyStore.isWatched(anime.getLink(), groupIndex + "-" + episodeNo)) {
                historyStore.markWatched(anime.getLink(), groupIndex + "-" + episodeNo);
                watchedKey = groupIndex + "-" + episodeNo;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The title is the episode string plus the episode name. It is set on both the title
            // view and the action bar, and PlayerSourceTask reads the action bar title for the
            // player.
            String title = getResources().getString(R.string.episode) + " " + episode.getName();
            titleView.setText(title);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);

            if (watchedKey != null) {
                watchedMarks.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMarks(watchedMarks);
            }
            chapterAdapter.setSelectedEpisode(episodeNo);
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registered through JZVideoPlayer.setJzUserAction in bindViews. It maps player event codes to
     * the activity's navigation and seek methods.
     */
    class VideoActionListener implements PlayerEventListener {
        private VideoActionListener() {
        }

        // Mã sự kiện do player gửi về
        @Override
        public void onPlayerEvent(int code, Object extra, int finalIndex, Object... bExtra) {
            // Code 6 advances only when auto-play is ticked. 13 and 14 move to the next and
            // previous episode within the page. 15 and 16 seek back and forward 10 seconds. All
            // other codes are ignored.
            switch (code) {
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
                    seekBackward();
                    break;

                case 16:
                    seekForward();
                    break;

                default:
                    break;
            }
        }
    }
}
