/*
 * Plays one episode of a series picked from a scraped episode list, and offers quality choice,
 * ten-second seeking, downloads, broken-link reports and ads. onCreate binds the views, reads
 * preferences and starts MovieChapterLoader. That task scrapes the series page, splits the
 * episodes into groups of at most 100, builds both adapters and then starts VideoSourceLoader for
 * the active episode. VideoSourceLoader fills its own map through parseVideoSources, picks a URL
 * and, if no later load has started, makes them sourceMap and videoUrl and hands the URL to the
 * player. Choosing another episode repeats that load through playEpisode, and
 * choosing another group refills currentChapters through ChapterPageLoader. The tasks pass no
 * results to each other; they share the activity's fields: sourceMap, videoUrl, the episode lists,
 * watchedMap and the indexes.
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
import cn.jzvd.JZVideoPlayerStandard;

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
import java.util.LinkedHashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.ChapterAdapter;
import unnamed.PlaylistAdapter;
import unnamed.AnimeDatabase;
import unnamed.VideoItemListener;
import unnamed.SliderControl;
import unnamed.MediaItem;
import unnamed.Episode;
import unnamed.ChapterGroup;
import unnamed.QualitySource;
import unnamed.RemoteConfigKt;
import unnamed.HttpHelper;
import unnamed.AppUtils;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener2;

/**
 * Handles its own view clicks and is passed as the listener to both adapters it creates, so
 * episode taps and group selections come back as callbacks on this class.
 */
public class PlayAniVNActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, SliderControl {
    /**
     * Position of the playing source in sourceMap.values() iteration order. The quality dialog
     * builds its list in that same order and uses this value as the checked item, so the two must
     * stay in step.
     */
    private int qualityIndex = 0;
    /**
     * Index of the playing episode inside currentChapters, which holds the selected group, not the
     * whole series; the episode navigation methods move relative to it.
     */
    private int chapterIndex = 0;
    private TextView titleView;
    private TextView viewCountView;
    private TextView moreView;
    private GridLayoutManager gridLayoutManager;
    private ChapterAdapter episodeAdapter;
    /**
     * Series read from the "video" intent extra in bindViews; its name, link, description and
     * cover feed the titles, the watched history, the downloads and the player thumbnail.
     */
    private MediaItem movie;
    /**
     * movieLink is the page scraped for the episode list. videoUrl is the URL currently handed to
     * the player and is null while an episode loads. currentEpisodeLink is the episode page opened
     * first.
     */
    private String movieLink, videoUrl, currentEpisodeLink;
    private RecyclerView chapterRecycler;
    private LinearLayout nextChapLayout, downloadLayout, qualityLayout, infoLayout, loadingPlayerLayout, adsBannerLayout, forwardLayout,
            bugLayout, rewindLayout, playlistLayout, episodeLayout, mainInfoLayout;
    private RelativeLayout videoInfoLayout;
    private ScrollView infoScrollView;
    private CheckBox autoPlayCheckBox;
    private MyJZVideoPlayerStandard videoPlayer;
    private ProgressBar loadingProgress, playlistProgress;
    private AnimeDatabase watchHistory;

    /**
     * Watched episodes keyed by group index and episode index joined by a dash, for example "1-5"
     * for the sixth episode of the second group; each value repeats its key.
     */
    private HashMap<String, String> watchedMap;
    /**
     * Episodes of the selected group, the list the grid adapter is built with; it is cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<Episode> currentChapters;
    /**
     * Set in registerDownloadReceivers and used by both places that enqueue a download.
     */
    private DownloadManager downloadManager = null;
    /**
     * Index of the selected group in episodeGroups; it forms the first half of every watched key.
     */
    private int episodeGroupIndex = 0;
    /** Group of the playing episode; chapterIndex counts inside it. */
    private int playingGroupIndex = 0;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private ImageView closeButton;
    private RecyclerView playlistRecycler;
    private PlaylistAdapter playlistAdapter;
    private InterstitialAd interstitialAd;
    private Tracker analyticsTracker;
    private TextView titleMovieView, contentMovieView, playlistTitle, episodeTitle;
    /**
     * Playable sources of the current episode keyed by their quality label; playEpisode swaps in
     * an empty map before each load so the previous episode's qualities are not offered.
     */
    private HashMap<String, QualitySource> sourceMap;
    /** The VideoSourceLoader started last; results of earlier ones are dropped. */
    private VideoSourceLoader activeSourceLoader;
    /**
     * Every scraped episode in page order; episodeGroups holds the same episodes cut into groups
     * of at most 100.
     */
    private ArrayList<Episode> serverChapters;
    private ArrayList<ChapterGroup> episodeGroups;
    /**
     * Read from the "display_mode" preference; 1 selects the night dialog style and colours, any
     * other value keeps the defaults.
     */
    private int displayMode;
    /**
     * Shows a toast naming the series whenever DownloadManager broadcasts a finished download.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Registered for the notification-clicked broadcast, so tapping a download notification shows
     * a toast naming the series being downloaded.
     */
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };
    private AdView adView;

    /**
     * Collects the playable sources of an episode into target.
     * Returns true when a 360p source was found (that source is marked as live).
     */
    private boolean parseVideoSources(String url, HashMap<String, QualitySource> target) {

        // Without a server URL from remote config nothing is fetched and the method returns false
        // with target untouched.
        String serverUrl = RemoteConfigKt.getConfigEpisodeAnivn();
        // The id is the text between the last slash and ".html", so "a/b/ep-7.html" gives "ep-7";
        // a link without ".html" makes substring throw, and VideoSourceLoader catches that.
        String videoId = url.substring(url.lastIndexOf("/") + 1, url.indexOf(".html"));
        if (serverUrl == null || serverUrl.isEmpty()) {
            return false;
        }
        // A null response returns false before any parsing.
        String xml = HttpHelper.getInstance().postFormField(serverUrl, videoId, "anivnid");
        boolean hasPremium = false;
        if (xml == null) {
            return false;
        }

        try {
            // Cuts the text between "sources:" and "image:"; the offset of 9 skips the eight
            // characters of "sources:" plus one more. A missing marker gives invalid indexes, and
            // the runtime exception is not caught by this method's JSONException handler.
            String jsonArray = xml.substring(xml.indexOf("sources:") + 9, xml.indexOf("image:"));
            // Every "]," becomes "]", so a trailing comma after the closing bracket does not reach
            // the JSON parser; "[{...}]," becomes "[{...}]".
            jsonArray = jsonArray.trim().replace("],", "]");
            JSONArray sourcesArray = new JSONArray(jsonArray);

            for (int i = 0; i < sourcesArray.length(); i++) {

                JSONObject sourceJsonObject = sourcesArray.getJSONObject(i);
                if (sourceJsonObject.getString("file") == null) {
                    continue;
                }

                QualitySource source;
                // Absolute http or https links are stored as given.
                if (sourceJsonObject.getString("file").startsWith("http")) {
                    source = new QualitySource();
                    source.setSrc(sourceJsonObject.getString("file"));
                    source.setQuality(sourceJsonObject.getString("label"));

                    // Any label beginning with "360" marks the source live and makes the method
                    // return true; every other label is stored as not live.
                    if (sourceJsonObject.getString("label").startsWith("360")) {
                        source.setLive("true");
                        hasPremium = true;
                    } else {
                        source.setLive("false");
                    }

                    // The first source with a given label is kept and later ones with the same
                    // label are skipped, so the dialog never lists a label twice.
                    if (!target.containsKey(sourceJsonObject.getString("label"))) {
                        target.put(sourceJsonObject.getString("label"), source);
                    } else {
                        continue;
                    }

                } else if (sourceJsonObject.getString("file").startsWith("//")) {

                    source = new QualitySource();
                    // Protocol-relative links beginning with "//" get "http:" prepended; links in
                    // any other form are skipped entirely.
                    source.setSrc("http:" + sourceJsonObject.getString("file"));
                    source.setQuality(sourceJsonObject.getString("label"));

                    if (sourceJsonObject.getString("label").startsWith("360")) {
                        source.setLive("true");
                        hasPremium = true;
                    } else {
                        source.setLive("false");
                    }

                    if (!target.containsKey(sourceJsonObject.getString("label"))) {
                        target.put(sourceJsonObject.getString("label"), source);
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }

            }

        } catch (JSONException e) {
            // A malformed array stops parsing but keeps the sources already stored, and the return
            // value still reflects any 360 source seen before the failure.
            e.printStackTrace();
        }

        return hasPremium;
    }

    private void applyNightTheme(int displayMode) {
        // Only mode 1 recolours the action bar, panels and title texts; nothing is reset for other
        // modes, so this relies on running once after the views are bound.
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }

            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovieView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));

        }
    }


    /**
     * PLAY CHAPTERS
     */
    private void playEpisode(Episode chapter, int chapterIndex) {

        // JZVideoPlayer.clearSavedProgress is given the URL of the episode being left, so videoUrl
        // is cleared only after this call; VideoSourceLoader sets it again for the new episode.
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(PlayAniVNActivity.this, videoUrl);
        videoUrl = null;
        // Stored before the tasks start because nextChapter, previousChapter, autoPlayNext and
        // EpisodeLoader all read this index.
        this.chapterIndex = chapterIndex;
        playingGroupIndex = episodeGroupIndex;
        sourceMap = new HashMap<>();
        // Both tasks run in parallel on the thread pool: EpisodeLoader records the episode as
        // watched and retitles the screen, while VideoSourceLoader fetches the sources and starts
        // playback.
        new EpisodeLoader(chapter, chapterIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter.getLink());
    }

    private void showQualityDialog() {

        // The dialog lists qualities in sourceMap.values() order, the same order qualityIndex was
        // counted in; with no sources only a toast appears.
        int index = 0;
        final CharSequence[] qualities = new CharSequence[sourceMap.size()];
        for (QualitySource source : sourceMap.values()) {
            qualities[index] = source.getQuality();
            index++;
        }

        if (index > 0) {
            if (displayMode == 1) {
                // Night-styled dialog; its click handler does the same as the one in the default
                // branch below.
                new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_quality).setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Tapping the quality already selected just closes the dialog without
                            // restarting playback.
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                videoPlayer.setVisibility(View.GONE);
                                loadingPlayerLayout.setVisibility(View.VISIBLE);


                                // The list entries are the source labels, which are also the map
                                // keys, so this lookup returns the chosen source.
                                videoUrl = sourceMap.get(qualities[which]).getSrc();
                                // Only URLs starting with "http" reach the player; otherwise the
                                // player stays hidden and a failure toast appears.
                                if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {

                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(new LinkedHashMap<>(Collections.singletonMap("URL_KEY_DEFAULT", videoUrl)), titleView.getText().toString(), 0, 0);
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.onStateNormal();

                                    if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                        Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }

                                    showInterstitialAd();
                                } else {
                                    Toast.makeText(PlayAniVNActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }

                                // The loading panel is hidden on both outcomes and the info scroll
                                // view returns to the top.
                                loadingPlayerLayout.setVisibility(View.GONE);
                                infoScrollView.smoothScrollTo(0, 0);
                            }
                        } catch (Exception exx) {
                            // Any exception during the switch is logged, and the dialog still
                            // closes afterwards.
                            Log.e("AnimePlayer", "ERROR: " + exx.toString());
                        }


                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
            } else {
                // Default-styled dialog with the same selection handling as the night branch.
                new AlertDialog.Builder(this).setTitle(R.string.select_quality).setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                videoPlayer.setVisibility(View.GONE);
                                loadingPlayerLayout.setVisibility(View.VISIBLE);


                                videoUrl = sourceMap.get(qualities[which]).getSrc();
                                if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {

                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(new LinkedHashMap<>(Collections.singletonMap("URL_KEY_DEFAULT", videoUrl)), titleView.getText().toString(), 0, 0);
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.onStateNormal();

                                    if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                        Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }

                                    showInterstitialAd();
                                } else {
                                    Toast.makeText(PlayAniVNActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }

                                loadingPlayerLayout.setVisibility(View.GONE);
                                infoScrollView.smoothScrollTo(0, 0);
                            }
                        } catch (Exception exx) {
                            Log.e("AnimePlayer", "ERROR: " + exx.toString());
                        }


                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
            }

        } else {
            Toast.makeText(PlayAniVNActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * PLAYER CONTROL
     */
    private void seekForward() {
        // Jumps ten seconds ahead, capped at the duration, then sets both progress bars by hand to
        // the position as a whole percent of the duration: at 50,000 ms of 120,000 ms the target
        // is 60,000 ms and progress is 50.
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                long position = PlaybackController.getCurrentPosition() + 10000;
                if (position >= PlaybackController.getDuration()) {
                    position = PlaybackController.getDuration();
                }

                PlaybackController.seekTo(position);

                long duration = PlaybackController.getDuration();
                // A zero duration becomes 1 so the division cannot yield infinity; the position
                // was already capped to 0 in that case, so progress is 0.
                if (duration == 0) {
                    duration = 1;
                }

                double decrease = position * 100.0;
                double percent = decrease / duration;

                int progress = (int) percent;
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ex) {

        }
    }

    private void seekBackward() {
        try {
            if (videoPlayer != null && PlaybackController.player != null) {
                // Ten seconds back, floored at 0: from 4,000 ms the seek goes to 0 and progress
                // shows 0.
                long position = PlaybackController.getCurrentPosition() - 10000;
                if (position < 0) {
                    position = 0;
                }

                PlaybackController.seekTo(position);

                long duration = PlaybackController.getDuration();
                if (duration == 0) {
                    duration = 1;
                }

                double decrease = position * 100.0;
                double percent = decrease / duration;

                int progress = (int) percent;
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ex) {

        }
    }

    private void reportBrokenLink() {
        try {
            // The report gives the zero-based episode index and group index together with the
            // series name.
            String content = "Báo cáo tập phim bị hỏng: \n" + "Tập " + chapterIndex + " | " + episodeGroupIndex + " trong phim " + movie.getName() + " tại SV5";

            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type asks for mail handlers; the chooser lets the user pick one,
            // and a missing handler leads to a toast.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Free Anime VietSub");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(Intent.createChooser(intent, "Báo link hỏng..."));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * CHAPTERS CONTROL
     */
    private void nextChapter() {
        // Moves within the current group: at its last episode a toast appears instead of crossing
        // into the next group.
        if (currentChapters != null && currentChapters.size() > 0) {
            restorePlayingGroup();
            if (chapterIndex < currentChapters.size() - 1) {
                int position = chapterIndex + 1;
                Episode nextVideo = currentChapters.get(position);
                playEpisode(nextVideo, position);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (episodeGroupIndex != playingGroupIndex && playingGroupIndex < episodeGroups.size()) {
            episodeGroupIndex = playingGroupIndex;
            currentChapters.clear();
            currentChapters.addAll(episodeGroups.get(episodeGroupIndex).getChapterArrayList());
            playlistAdapter.setSelectedIndex(episodeGroupIndex);
            episodeAdapter.setCurrentGroup(episodeGroupIndex);
            playlistAdapter.notifyDataSetChanged();
            episodeAdapter.notifyDataSetChanged();
        }
    }

    private void previousChapter() {
        if (currentChapters != null && currentChapters.size() > 0) {
            // Mirrors nextChapter; at index 0 of a group a toast appears and playback stays put.
            restorePlayingGroup();
            if (chapterIndex > 0) {
                int position = chapterIndex - 1;
                Episode nextVideo = currentChapters.get(position);
                playEpisode(nextVideo, position);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * DOWNLOAD
     */
    private void registerDownloadReceivers() {
        try {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Called once from initData and undone in onDestroy; any failure here is swallowed.
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        } catch (Exception ex) {
        }
    }

    private void requestDownload() {

        try {

            // Nothing can be downloaded until VideoSourceLoader has set a URL.
            if (videoUrl == null || videoUrl.isEmpty()) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }

            // From API 23 storage permission is requested at runtime with request code 1;
            // onRequestPermissionsResult enqueues the download itself once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.hasPermissions(this, permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, 1);
                } else {
                    startDownload();
                }
            } else {
                startDownload();
            }

        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDownload() {
        int message;
        if (AppUtils.isExternalStorageMounted()) {
            // The note used for the title and file name is the series title plus the title text,
            // or, when a name is present, the name with the characters - + . ^ : and , removed:
            // "Re:Zero - S2" becomes "ReZero  S2", then a space and the title text.
            String fileNote = movie.getTitle() + " " + titleView.getText().toString();

            if (movie.getName() != null && !movie.getName().isEmpty()) {
                fileNote = movie.getName().replaceAll("[-+.^:,]", "") + " " + titleView.getText().toString();
            }
            Uri downloadUri = Uri.parse(videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            // Allowed over Wi-Fi and mobile data but not while roaming, listed in the downloads
            // UI, and saved as an .mp4 in an "Anime VietSub" folder under
            // AppUtils.downloadDirName.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileNote).setDescription(movie.getDescription()).setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileNote + ".mp4");
            request.allowScanningByMediaScanner();
            // The notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
            // An interstitial may follow a started download, subject to the limits in
            // showInterstitialAd.
            showInterstitialAd();
            message = R.string.start_download;
        } else {
            message = R.string.not_write_storage;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void autoPlayNext() {
        // Same move as nextChapter, but only when the auto-play box is checked; it is called from
        // PlayerActionListener.
        if (autoPlayCheckBox.isChecked()) {
            if (currentChapters != null && currentChapters.size() > 0) {
                restorePlayingGroup();
                if (chapterIndex < currentChapters.size() - 1) {
                    int position = chapterIndex + 1;
                    Episode nextVideo = currentChapters.get(position);
                    playEpisode(nextVideo, position);
                } else {
                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * ADS
     */
    private void loadBannerAd() {
        // Banners load only when the active level is above 1; the container is shown once an ad
        // loads and hidden if loading fails.
        if (AppUtils.getInstallDays(this) > 1) {
            try {
                adView = new AdView(this);
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                adView.setAdUnitId(getResources().getString(R.string.ads_banner));
                adsBannerLayout.addView(adView);
                adView.setAdListener(new AdListener() {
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
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception ex) {

            }
        }
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        // The listener writes the click time to "ads_full_click", which showInterstitialAd uses to
        // hold back the next ad for an hour; closing an ad starts loading the next one so one is
        // ready later.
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
                reloadInterstitialAd();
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
        // The first ad starts loading as soon as the listener is set.
        reloadInterstitialAd();
    }

    private void reloadInterstitialAd() {
        if (interstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    private void showInterstitialAd() {
        // Nothing shows unless the active level is above 1 and an ad is loaded. Elapsed times are
        // whole units from integer division: minuteShow must exceed 1, which means two full
        // minutes since "time_visible" (119,999 ms gives 1 and is refused), and hourAdsClick must
        // be at least 1 after a click. A missing preference reads as -1, which skips that check.
        long active = AppUtils.getInstallDays(this);
        long lastShow = prefs.getLong("time_visible", -1);
        long diffShow = System.currentTimeMillis() - lastShow;
        long minuteShow = diffShow / (60 * 1000);
        long lastAdsClick = prefs.getLong("ads_full_click", -1);
        long diffAdsClick = System.currentTimeMillis() - lastAdsClick;
        long hourAdsClick = diffAdsClick / (60 * 60 * 1000);
        if (active > 1) {
            // After a recorded click the hour rule applies first; a successful show resets the
            // click time to -1, so the next call checks only the minute rule.
            if (lastAdsClick != -1) {

                if (hourAdsClick >= 1) {
                    if (lastShow != -1) {
                        if (minuteShow > 1) {
                            if (interstitialAd == null || !interstitialAd.isLoaded()) {
                                return;
                            }

                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.putLong("ads_full_click", -1);
                            prefsEditor.apply();
                            interstitialAd.show();
                        } else {
                            return;
                        }
                    } else {
                        if (interstitialAd == null || !interstitialAd.isLoaded()) {
                            return;
                        }

                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        prefsEditor.putLong("ads_full_click", -1);
                        prefsEditor.apply();
                        interstitialAd.show();
                    }

                } else {
                    return;
                }

            } else {
                // With no recorded click, only the minute rule and the loaded check apply.
                if (lastShow != -1) {
                    if (minuteShow > 1) {
                        if (interstitialAd == null || !interstitialAd.isLoaded()) {
                            return;
                        }

                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        prefsEditor.apply();
                        interstitialAd.show();
                    } else {
                        return;
                    }
                } else {
                    if (interstitialAd == null || !interstitialAd.isLoaded()) {
                        return;
                    }

                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    prefsEditor.apply();
                    interstitialAd.show();
                }
            }
        }
    }

    public void bindViews() {

        // The series and the page to scrape come from the "video" and "link" intent extras; the
        // remaining lines look up views from activity_play_movie.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        movieLink = getIntent().getStringExtra("link");

        loadingProgress = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreView = findViewById(R.id.tvMore);
        chapterRecycler = findViewById(R.id.rvChapter);

        nextChapLayout = findViewById(R.id.lnNextChap);
        downloadLayout = findViewById(R.id.lnDownload);
        qualityLayout = findViewById(R.id.lnQuality);

        infoScrollView = findViewById(R.id.svInfo);
        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);

        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);
        bugLayout = findViewById(R.id.lnBug);

        // Episode grid with six columns; nested scrolling is off so the grid moves with the
        // surrounding ScrollView instead of scrolling on its own.
        int col = 6;
        gridLayoutManager = new GridLayoutManager(PlayAniVNActivity.this, col);
        chapterRecycler.setLayoutManager(gridLayoutManager);
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);

        infoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        titleMovieView = findViewById(R.id.titleMovie);
        contentMovieView = findViewById(R.id.contentMovie);
        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);
        playlistProgress = findViewById(R.id.pbLoadingPlaylist);

        playlistRecycler = findViewById(R.id.rvPlaylist);
        // Groups appear as a single horizontal strip.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);
        mainInfoLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);

        playlistTitle = findViewById(R.id.tvTitlePlaylist);
        episodeTitle = findViewById(R.id.tvTitleEpisode);
        videoPlayer = findViewById(R.id.video_player);
    }

    public void initData() {
        // The "AnimeVietSub" preferences file holds display_mode and the two ad timestamps.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        displayMode = prefs.getInt("display_mode", 0);

        registerDownloadReceivers();
        // All collections are created here, before any task starts, because the tasks only clear
        // and fill them.
        sourceMap = new HashMap<>();

        watchHistory = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        serverChapters = new ArrayList<>();
        currentChapters = new ArrayList<>();
        episodeGroups = new ArrayList<>();

        // Without a series the header texts keep their layout defaults.
        if (movie != null) {
            titleView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            contentMovieView.setText(movie.getDescription());
            titleMovieView.setText(movie.getName());

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }
        }

        loadInterstitialAd();
        loadBannerAd();

        videoPlayer.topContainer.setVisibility(View.GONE);
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);
        videoPlayer.reset();

        // Routes player events to PlayerActionListener, which drives auto-play, the episode moves
        // and the seeks.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // onPause sets these same two static values again.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Starts the load chain: first the episode list, then the opening episode's sources.
        new MovieChapterLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    public void bindListeners() {
        moreView.setOnClickListener(this);
        nextChapLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugLayout.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {

        // When JZVideoPlayer.backPress() returns true the press ends there and the activity stays;
        // otherwise an ad may show before the normal back handling.
        if (JZVideoPlayer.backPress()) {

        } else {
            showInterstitialAd();
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {

        // One handler for every clickable panel, dispatched by view identity; the "more" view
        // opens the info panel and the close icon hides it.
        if (view == moreView) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (view == qualityLayout) {
            showQualityDialog();
        } else if (view == forwardLayout) {
            seekForward();
        } else if (view == rewindLayout) {
            seekBackward();
        } else if (view == nextChapLayout) {
            nextChapter();
        } else if (view == downloadLayout) {
            requestDownload();
        } else if (view == closeButton) {
            infoLayout.setVisibility(View.GONE);
        } else if (view == bugLayout) {
            reportBrokenLink();
        }
    }

    @Override
    public void onPositionSelected(int position) {
        // Positions outside episodeGroups and reselecting the current group are ignored; the index
        // is set before ChapterPageLoader runs because that task reads it.
        if (episodeGroups.size() > position) {
            if (episodeGroupIndex != position) {
                episodeGroupIndex = position;
                new ChapterPageLoader(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void onItemSelected(Episode chapter) {

    }

    @Override
    public void onItemSelected(Episode chapter, int chapterIndex) {
        // Grid taps reload through playEpisode with the tapped index within the current group.
        playEpisode(chapter, chapterIndex);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_movie);

        analyticsTracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Order matters: initData reads movie and uses the views from bindViews, and
        // applyNightTheme needs the displayMode that initData reads.
        bindViews();
        initData();
        bindListeners();
        applyNightTheme(displayMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        if (downloadCompleteReceiver != null) {
            // Both receivers were registered in registerDownloadReceivers and are released here
            // together with the banner.
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }

        if (adView != null) {
            adView.destroy();
        }

        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the download action, the up button included, may show an ad and then
        // closes the activity.
        if (item.getItemId() == R.id.downloadAnime) {
            requestDownload();
        } else {
            showInterstitialAd();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        // Same static values as set in initData.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 comes from requestDownload; when granted, the same request as in
            // startDownload is built and enqueued here, otherwise a toast asks for the permission.
            case 1: {

                int message;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String fileNote = movie.getTitle() + " " + titleView.getText().toString();

                    if (movie.getName() != null && !movie.getName().isEmpty()) {
                        fileNote = movie.getName().replaceAll("[-+.^:,]", "") + " " + titleView.getText().toString();
                    }
                    Uri downloadUri = Uri.parse(videoUrl);
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileNote).setDescription(movie.getDescription()).setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.downloadDirName, "/Anime VietSub/" + fileNote + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);

                    showInterstitialAd();
                    message = R.string.start_download;
                } else {
                    message = R.string.grant_permission;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view goes to the analytics tracker on every resume, not only when the activity
        // is created.
        analyticsTracker.setScreenName("PlayAniVNActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Records an episode as watched, marks it selected in the grid and retitles the action bar.
     */
    class EpisodeLoader extends AsyncTask {

        private Episode episode;
        private int episodeIndex;

        public EpisodeLoader(Episode chapter, int chapterIndex) {
            this.episode = chapter;
            this.episodeIndex = chapterIndex;
        }

        @Override
        protected Void doInBackground(Object[] params) {

            if (movie != null && movie.getLink() != null) {
                // The key joins episodeGroupIndex as read when the task runs with the episode
                // index, e.g. "0-12"; an episode already in the history is not stored again.
                boolean isWatched = watchHistory.isChapterSaved(movie.getLink(), episodeGroupIndex + "-" + episodeIndex);
                if (!isWatched) {
                    watchHistory.addChapter(movie.getLink(), episodeGroupIndex + "-" + episodeIndex);

                    watchedMap.put(episodeGroupIndex + "-" + episodeIndex, episodeGroupIndex + "-" + episodeIndex);
                    episodeAdapter.setWatchedMap(watchedMap);
                }
            }

            // Selection and playing group are set even when the history is unchanged; the grid is
            // redrawn afterwards in onPostExecute.
            episodeAdapter.setCurrentIndex(episodeIndex);
            episodeAdapter.setActiveGroup(episodeGroupIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The title is the R.string.episode text followed by the episode name.
            String chapterName = getResources().getString(R.string.episode) + " " + episode.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(chapterName);
            }
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }
    }

    class VideoSourceLoader extends AsyncTask<String, Integer, Boolean> {
        // Filled in the background and handed to sourceMap, videoUrl and qualityIndex on the UI
        // thread, so an earlier episode's load cannot mix into this one.
        private final HashMap<String, QualitySource> loadedSources = new HashMap<>();
        private String loadedUrl;
        private int loadedIndex = 0;

        @Override
        protected Boolean doInBackground(String[] params) {

            try {
                // Only a missing network returns false; every other failure is caught, true is
                // still returned, and onPostExecute judges the outcome by loadedUrl.
                if (!AppUtils.isNetworkAvailable(PlayAniVNActivity.this)) {
                    return false;
                }

                boolean hasPremium = parseVideoSources(params[0], loadedSources);
                if (loadedSources.size() > 0) {
                    // When a 360 source exists, the first live source in iteration order plays and
                    // loadedIndex is its position: if values() yields 720, 360 and 480, then
                    // loadedIndex is 1.
                    if (hasPremium) {

                        int i = 0;
                        for (QualitySource source : loadedSources.values()) {
                            if (source.getLive().toLowerCase().equals("true")) {
                                loadedUrl = source.getSrc();
                                loadedIndex = i;
                                break;
                            }
                            i++;
                        }
                    } else {


                        // Otherwise the first source in iteration order plays, at index 0.
                        Iterator<QualitySource> iterator = loadedSources.values().iterator();
                        if (iterator.hasNext()) {
                            QualitySource source = iterator.next();
                            loadedUrl = source.getSrc();
                            loadedIndex = 0;
                        }
                    }
                }

                // Google Drive and Docs links are replaced by whatever AppUtils.resolveVideoSource
                // returns for them.
                if (loadedUrl != null && (loadedUrl.contains("drive.google.com") || loadedUrl.contains("docs.google.com"))) {
                    loadedUrl = AppUtils.resolveVideoSource(loadedUrl);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeSourceLoader != this) {
                return;
            }
            sourceMap = loadedSources;
            videoUrl = loadedUrl;
            qualityIndex = loadedIndex;

            if (!result) {
                Toast.makeText(PlayAniVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Only URLs starting with "http" start playback and re-enable download and seeking;
            // anything else, null included, shows the broken-episode toast.
            if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                downloadLayout.setEnabled(true);
                forwardLayout.setEnabled(true);
                rewindLayout.setEnabled(true);

                // When the action bar already has a title, it names the video instead of the
                // series name in titleView.
                String title = titleView.getText().toString();
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    title = getSupportActionBar().getTitle().toString();
                }

                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.reset();
                videoPlayer.setUp(new LinkedHashMap<>(Collections.singletonMap("URL_KEY_DEFAULT", videoUrl)), title, 0, 0);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.onStateNormal();

                if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                    Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                }
            } else {
                Toast.makeText(PlayAniVNActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

            loadingPlayerLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourceLoader = this;
            // Download and seek controls stay disabled while videoUrl is being replaced.
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }
    }

    class MovieChapterLoader extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String[] params) {
            // All lists are cleared in place, so the fields keep the same list objects.
            serverChapters.clear();
            currentChapters.clear();
            episodeGroups.clear();
            watchedMap.clear();

            try {

                if (movie != null && movie.getLink() != null) {
                    // History loads before the network check, so watched marks still reach the
                    // grid when the device is offline.
                    HashMap<String, String> historyMap = watchHistory.getChapters(movie.getLink());
                    watchedMap.putAll(historyMap);
                }

                if (!AppUtils.isNetworkAvailable(PlayAniVNActivity.this)) {
                    return false;
                }

                String html = HttpHelper.getInstance().getResponse(params[0], null);
                Document doc = Jsoup.parse(html);

                Episode chapter;
                String episodeLink, episodeName;

                if (doc != null) {

                    // Each anchor in the episode list becomes an episode with its href and text;
                    // the one whose class contains "active" is the episode opened first.
                    Elements elements = doc.select("#page-watch .serverlist .episodelist a");
                    for (Element element : elements) {
                        chapter = new Episode();
                        episodeLink = element.attr("href");
                        episodeName = element.text();
                        chapter.setLink(episodeLink);
                        chapter.setName(episodeName);
                        serverChapters.add(chapter);

                        if (element.attr("class").contains("active")) {
                            currentEpisodeLink = episodeLink;
                        }
                    }
                }

                if (serverChapters != null && serverChapters.size() > 0) {

                    if (currentEpisodeLink == null || currentEpisodeLink.isEmpty()) {
                        // With no active anchor the first episode is opened.
                        currentEpisodeLink = serverChapters.get(0).getLink();
                    }

                    // Episodes are grouped into pages of 100
                    int totalGroup = serverChapters.size() / 100;
                    // Example: 250 episodes give totalGroup 2 and remainder 50, so the groups hold
                    // episodes 0–99, 100–199 and 200–249.
                    int remainder = serverChapters.size() % 100;

                    ChapterGroup episodeGroup;
                    if (totalGroup > 0) {
                        int k = 0;

                        for (int j = 1; j <= totalGroup; j++) {
                            episodeGroup = new ChapterGroup();
                            ArrayList<Episode> chapterList = new ArrayList<>();
                            // k carries over between groups, so each group starts where the
                            // previous one ended and the remainder loop starts at the first
                            // unassigned episode.
                            while (k < j * 100) {
                                chapterList.add(serverChapters.get(k));
                                k++;
                            }

                            if (chapterList.size() > 0) {
                                episodeGroup.setChapterArrayList(chapterList);
                                // The group name is the episode label followed by the first and
                                // last episode names in the group, joined by " - ".
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " + chapterList.get(0).getName() + " - " + chapterList.get(chapterList.size() - 1).getName());
                                episodeGroups.add(episodeGroup);
                            }
                        }

                        if (remainder > 0) {
                            episodeGroup = new ChapterGroup();
                            ArrayList<Episode> chapterList = new ArrayList<>();
                            while (k < serverChapters.size()) {
                                chapterList.add(serverChapters.get(k));
                                k++;
                            }

                            if (chapterList.size() > 0) {
                                episodeGroup.setChapterArrayList(chapterList);
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " + chapterList.get(0).getName() + " - " + chapterList.get(chapterList.size() - 1).getName());
                                episodeGroups.add(episodeGroup);
                            }
                        }

                    } else {
                        // With fewer than 100 episodes a single group wraps serverChapters itself
                        // rather than a copy.
                        episodeGroup = new ChapterGroup();
                        episodeGroup.setChapterArrayList(serverChapters);
                        episodeGroup.setName(getResources().getString(R.string.episode) + " " + serverChapters.get(0).getName() + " - " + serverChapters.get(serverChapters.size() - 1).getName());
                        episodeGroups.add(episodeGroup);
                    }

                    if (episodeGroups.size() > 0) {
                        // The group holding the opening episode is shown first, its episodes are
                        // copied into currentChapters, and the indices point at that episode.
                        for (int p = 0; p < serverChapters.size(); p++) {
                            if (currentEpisodeLink.equals(serverChapters.get(p).getLink())) {
                                episodeGroupIndex = p / 100;
                                playingGroupIndex = episodeGroupIndex;
                                chapterIndex = p % 100;
                                break;
                            }
                        }
                        ArrayList<Episode> chapterList = episodeGroups.get(episodeGroupIndex).getChapterArrayList();
                        currentChapters.addAll(chapterList);

                        // The entry recorded is that of the opening episode, "0-0" when it is the
                        // first.
                        if (!watchHistory.isChapterSaved(movie.getLink(), episodeGroupIndex + "-" + chapterIndex)) {
                            watchHistory.addChapter(movie.getLink(), episodeGroupIndex + "-" + chapterIndex);

                            watchedMap.put(episodeGroupIndex + "-" + chapterIndex, episodeGroupIndex + "-" + chapterIndex);
                        }
                    }
                }

            } catch (Exception e) {
                // Scraping failures are printed and the task still returns true.
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                Toast.makeText(PlayAniVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            if (currentChapters.size() > 0) {
                // The title names the opening episode.
                String chapterName = getResources().getString(R.string.episode) + " " + currentChapters.get(chapterIndex).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(chapterName);
                }
            }

            // Both adapters are built here on the main thread from the shared lists; the other
            // tasks later update them through these fields.
            playlistAdapter = new PlaylistAdapter(PlayAniVNActivity.this, episodeGroups, PlayAniVNActivity.this);
            playlistRecycler.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();

            episodeAdapter = new ChapterAdapter(PlayAniVNActivity.this, currentChapters, PlayAniVNActivity.this, watchedMap);
            chapterRecycler.setAdapter(episodeAdapter);
            playlistAdapter.setSelectedIndex(episodeGroupIndex);
            episodeAdapter.setCurrentGroup(episodeGroupIndex);
            episodeAdapter.setActiveGroup(episodeGroupIndex);
            episodeAdapter.setCurrentIndex(chapterIndex);
            episodeAdapter.notifyDataSetChanged();

            playlistProgress.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);

            // Loads the opening episode's sources; without a link the broken-episode toast appears
            // instead.
            if (currentEpisodeLink != null && !currentEpisodeLink.isEmpty()) {
                new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisodeLink);
            } else {
                Toast.makeText(PlayAniVNActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }
    }

    class ChapterPageLoader extends AsyncTask {
        private int page;

        public ChapterPageLoader(int position) {
            this.page = position;
        }

        @Override
        protected Void doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // currentChapters is refilled in place, so the grid adapter, which was built with this
            // list, shows the new group after notifyDataSetChanged.
            currentChapters.clear();
            playlistAdapter.setSelectedIndex(page);

            ArrayList<Episode> chapterList = episodeGroups.get(page).getChapterArrayList();
            currentChapters.addAll(chapterList);

            // episodeGroupIndex already equals page here, because onPositionSelected sets it before
            // starting this task.
            episodeAdapter.setCurrentGroup(episodeGroupIndex);
            loadingProgress.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    class PlayerActionListener implements PlayerEventListener2 {

        // Player events that drive auto-play, episode navigation and seeking; the rest are ignored
        @Override
        public void onPlayerEvent(int eventCode, Object data, int cmd, Object... playerSpecification) {
            // Codes 6, 13, 14, 15 and 16 lead to autoPlayNext, nextChapter, previousChapter,
            // seekBackward and seekForward; any other code falls to the empty default.
            switch (eventCode) {
                case 6:
                    autoPlayNext();
                    break;
                case 13:
                    nextChapter();
                    break;
                case 14:
                    previousChapter();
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
