/*
 * Drives the screen that plays one anime title. It reads a Movie and a page link from the
 * launching Intent, scrapes that page with Jsoup for its episode list, and splits the list into
 * groups of 100. It then resolves playable video sources for an episode through a JSON API and
 * hands the chosen URL to the JZ video player. Four AsyncTasks on the thread pool read and write
 * the activity's shared fields: sources, videoUrl, selectedQuality, episodes, groupIndex and
 * episodeIndex. Episode taps, group taps, player events and buttons all end up in playEpisode or
 * in the seek, quality, download and ad helpers, and watched episodes are recorded through
 * FavoriteManager under keys of the form group-episode.
 */
package com.dravato.datota.animetv.activities;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.ChapterAdapter;
import unnamed.EpisodeGroupAdapter;
import unnamed.FavoriteManager;
import unnamed.EpisodeClickListener;
import unnamed.EpisodeSelectListener;
import unnamed.Movie;
import unnamed.Episode;
import unnamed.EpisodeGroup;
import unnamed.VideoSource;
import unnamed.ApiConfig;
import unnamed.HttpClient;
import unnamed.AppUtils;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener;

public class PlayAnimeFilmActivity extends AppCompatActivity implements View.OnClickListener, EpisodeSelectListener, EpisodeClickListener {

    //_________________CÁC THAM SỐ CHO PLAYER_____________________________________________
    private Movie movie;
    /**
     * Page link from the Intent's link extra. ChapterListTask scrapes it and builds every episode
     * link from the part of it up to and including the first "tap", so it is expected to contain
     * that text.
     */
    private String movieLink;
    private MyJZVideoPlayerStandard videoPlayer;
    /**
     * Position of the chosen source in the iteration order of sources.values(). showQualityDialog
     * builds its labels in that same order, so the index marks the right checked row only while
     * the map is unchanged.
     */
    private int selectedQuality = 0;
    /**
     * Playable sources for the current episode, keyed by labels such as S2-720p (server number,
     * then the source's label). playEpisode replaces the map before each resolve, and a duplicate
     * label keeps its first entry.
     */
    private HashMap<String, VideoSource> sources;
    //__________________CÁC THAM SỐ VỀ TẬP PHIM_______________________________________________
    private ArrayList<Episode> allEpisodes;
    /**
     * Episodes of the currently selected group only, shown in chapterView. ChapterAdapter is given
     * this same list object, so the tasks clear and refill it rather than reassigning it.
     */
    private ArrayList<Episode> episodes;
    /**
     * Groups of at most 100 episodes built by ChapterListTask and shown in playlistView; each
     * holds its own slice of allEpisodes.
     */
    private ArrayList<EpisodeGroup> chapterGroups;
    private ChapterAdapter episodeAdapter;
    /**
     * Persistent record of watched episodes per movie link. watchedMap mirrors it in memory for
     * ChapterAdapter, with key and value both equal to groupIndex-position, for example 1-37.
     */
    private FavoriteManager watchedStore;
    private HashMap<String, String> watchedMap;
    /**
     * Link resolved right after the episode list loads. It starts as movieLink and is replaced by
     * the first scraped episode's link whenever any episode exists.
     */
    private String firstEpisodeLink;
    /**
     * Position of the playing episode inside episodes, not inside allEpisodes. nextEpisode and
     * previousEpisode move it only within the current group.
     */
    private int episodeIndex = 0;
    /**
     * Index in chapterGroups of the group shown in chapterView; it also forms the first half of
     * every watched key.
     */
    private int groupIndex = 0;
    /**
     * Index in chapterGroups of the group that holds the playing episode; it differs from
     * groupIndex after another group is shown.
     */
    private int playingGroupIndex = 0;
    //__________________CÁC THAM SỐ VỀ VIEW, BUTTON________________________________________
    private ProgressBar loadingProgress;
    private RecyclerView chapterView;
    private ScrollView infoScrollView;
    private CheckBox autoPlayCheckBox;
    private GridLayoutManager chapterLayoutManager;
    private LinearLayout bugLayout;
    private LinearLayout nextChapterButton;
    private LinearLayout qualityButton;
    private LinearLayout downloadButton;
    private LinearLayout adsBannerLayout;
    //__________________CÁC THAM SỐ CHO SEEK________________________________________________
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    //________________THÔNG TIN PHIM_________________________________________________
    private LinearLayout infoLayout;
    private ImageView closeButton;
    private TextView titleView;
    private TextView viewCountView;
    private TextView moreButton;
    private TextView movieTitleView;
    private TextView movieContentView;
    //____________CÁC THAM SỐ VỀ CÁC TẬP PHIM______________________________________________
    private LinearLayout loadingPlayerLayout;
    private LinearLayout playlistLayout;
    private ProgressBar playlistProgress;
    private RecyclerView playlistView;
    private TextView playlistTitleView;
    private TextView episodeTitleView;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private EpisodeGroupAdapter playlistAdapter;
    //_______________CÁC THAM SỐ THEO GIAO DIỆN____________________________________________
    private LinearLayout mainInfoLayout;
    private LinearLayout mainEpisodeLayout;
    private RelativeLayout videoInfoLayout;
    //_______________________________________________________________________________________
    private String videoUrl;
    private volatile SourceResolveTask latestSourceTask;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    //_______________THƯ VIỆN ADS__________________________________________________________________
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Read from the display_mode preference with default 0; the value 1 selects the night colours
     * in applyTheme and the night dialog style in showQualityDialog.
     */
    private int displayMode;

    private Tracker tracker;
    //_______________DOWNLOAD VIDEO__________________________________________________
    private DownloadManager downloadManager = null;
    private final HashSet<Long> downloadIds = new HashSet<>();
    /**
     * Together with episodeName this names downloaded files as movieName-episodeName.mp4;
     * episodeName is refreshed whenever an episode is played or the list first loads.
     */
    private String movieName = "";
    private String episodeName = "";
    /**
     * Registered for DOWNLOAD_COMPLETE in registerDownloadReceivers and released in onDestroy; it
     * reports success only for downloads this screen queued, using the movie's name rather than
     * the finished file's name.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))) {
                Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movieName + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Registered for download notification clicks, not for the start of a download, and shows the
     * downloading toast when one is clicked.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movieName, Toast.LENGTH_LONG).show();
        }
    };

    // Đưa các nguồn video của tập vào sources; trả về true nếu có nguồn 360 (đánh dấu live)
    private boolean parseSources(String episodePath) {
        // Fetches the episode JSON from the primary API base and retries the backup base when the
        // first reply is null. It reads data[i].sources[j] entries with file and label fields. A
        // file starting with http is used as it is, a file starting with // gets an http: prefix,
        // and any other file is skipped. The server index becomes the label prefix, so label 720p
        // in the second data entry is stored as S2-720p. A null or empty primary base returns
        // false without any request.
        boolean hasLive = false;
        try {
            String apiBase = ApiConfig.getApiUrl();
            String backupApiBase = ApiConfig.getBackupApiUrl();
            if (apiBase != null && !apiBase.isEmpty()) {
                String html = HttpClient.getInstance().get(apiBase + episodePath, null);
                if (html == null) {
                    html = HttpClient.getInstance().get(backupApiBase + episodePath, null);
                }
                if (html == null) {
                    return false;
                }
                // A reply that is not JSON makes the constructor throw; the catch below then
                // returns false with sources untouched.
                JSONObject json = new JSONObject(html);
                if (!json.has("data")) {
                    return false;
                }
                JSONArray data = json.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    if (obj.has("sources")) {
                        JSONArray sources = obj.getJSONArray("sources");
                        for (int j = 0; j < sources.length(); j++) {
                            JSONObject src = sources.getJSONObject(j);
                            if (src.getString("file") != null) {
                                String label;
                                VideoSource source;
                                if (src.getString("file").startsWith("http")) {
                                    source = new VideoSource();
                                    source.setSrc(src.getString("file"));
                                    source.setQuality("S" + (i + 1) + "-" + src.getString("label"));
                                    // Any label beginning with 360 marks the source as live, which
                                    // SourceResolveTask then prefers. The flag is stored as the
                                    // string true or false, not as a boolean.
                                    if (src.getString("label").startsWith("360")) {
                                        source.setLive("true");
                                        hasLive = true;
                                    } else {
                                        source.setLive("false");
                                    }
                                    label = "S" + (i + 1) + "-" + src.getString("label");
                                    // The first source with a given label wins; a later duplicate
                                    // with the same server number and label is dropped.
                                    if (!this.sources.containsKey(label)) {
                                        this.sources.put(label, source);
                                    }
                                } else if (src.getString("file").startsWith("//")) {
                                    source = new VideoSource();
                                    // Protocol-relative files are turned into plain http URLs so
                                    // that the http checks in SourceResolveTask and
                                    // showQualityDialog accept them.
                                    source.setSrc("http:" + src.getString("file"));
                                    source.setQuality("S" + (i + 1) + "-" + src.getString("label"));
                                    if (src.getString("label").startsWith("360")) {
                                        source.setLive("true");
                                        hasLive = true;
                                    } else {
                                        source.setLive("false");
                                    }
                                    label = "S" + (i + 1) + "-" + src.getString("label");
                                    if (!this.sources.containsKey(label)) {
                                        this.sources.put(label, source);
                                    }
                                }
                            }
                        }
                    }
                }
                // True means at least one 360 source was stored, not merely that any source was
                // found.
                return hasLive;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return hasLive;
        }
    }

    /**
     * Only mode 1 changes anything; any other value keeps the layout's own colours. It must run
     * after initViews because it sets colours on the views directly.
     */
    private void applyTheme(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            mainEpisodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }
    /**
     * Starts playback of one episode from any entry point. It records the download name, resets
     * player state, stores the position, and empties sources. It then starts two tasks in
     * parallel: EpisodeStatusTask marks and highlights the episode, and SourceResolveTask finds
     * its URL. Both run on the thread pool, so their order of completion is not fixed.
     */
    private void playEpisode(Episode episode, int position) {
        episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();
        // The previous URL is passed to JZVideoPlayer.clearSavedProgress before it is cleared on
        // the next line, so these two steps must stay in this order.
        JZVideoPlayer.clearSavedProgress(this, videoUrl);
        videoUrl = null;
        this.episodeIndex = position;
        this.playingGroupIndex = this.groupIndex;
        // A fresh map keeps the previous episode's sources out of the quality dialog and out of
        // the pick made in SourceResolveTask.
        sources = new HashMap();
        new EpisodeStatusTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        latestSourceTask = new SourceResolveTask();
        latestSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{episode.getLink()});
    }

    /**
     * Lists the labels of sources in map iteration order, with selectedQuality checked; the two
     * branches differ only in the night dialog style. Choosing the checked row does nothing.
     * Choosing another row stops the player, looks up the source by its label, and restarts the
     * player with the cover image when the URL starts with http. An empty map shows the no_quality
     * toast instead of a dialog.
     */
    private void showQualityDialog() {
        final CharSequence[] qualityLabels = new CharSequence[sources.size()];
        int qualityIndex = 0;
        for (VideoSource source : sources.values()) {
            qualityLabels[qualityIndex] = source.getQuality();
            qualityIndex++;
        }
        // qualityIndex ends equal to sources.size(), so this is the empty-map check.
        if (qualityIndex > 0) {
            AlertDialog.Builder builder;
            if (displayMode == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_quality);
                builder.setSingleChoiceItems(qualityLabels, selectedQuality, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (selectedQuality != which) {
                                selectedQuality = which;
                                JZVideoPlayer.releaseAllVideos();
                                videoPlayer.setVisibility(View.GONE);
                                loadingPlayerLayout.setVisibility(View.VISIBLE);
                                // The label works as the map key because parseSources stores each
                                // source under the same string it sets as its quality.
                                videoUrl = sources.get(qualityLabels[which]).getSrc();
                                // A URL that is null, empty or does not start with http leaves the
                                // player hidden and shows quality_failed; selectedQuality has
                                // still moved to the new row.
                                if (videoUrl == null || videoUrl.isEmpty() || !videoUrl.startsWith("http")) {
                                    Toast.makeText(PlayAnimeFilmActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                } else {
                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(videoUrl, 0, titleView.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.startVideo();
                                    if (movie != null && !(movie.getCover() == null || movie.getCover().isEmpty())) {
                                        Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }
                                    // A quality change is one of the points where an interstitial
                                    // may appear, subject to the limits in showInterstitialAd.
                                    showInterstitialAd();
                                }
                                loadingPlayerLayout.setVisibility(View.GONE);
                                infoScrollView.smoothScrollTo(0, 0);
                            }
                        } catch (Exception e) {
                            Log.e("PlayAnimeFilm", "ERROR: " + e.toString());
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
                return;
            }
            builder = new AlertDialog.Builder(this).setTitle(R.string.select_quality);
            builder.setSingleChoiceItems(qualityLabels, selectedQuality, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (selectedQuality != which) {
                            selectedQuality = which;
                            JZVideoPlayer.releaseAllVideos();
                            videoPlayer.setVisibility(View.GONE);
                            loadingPlayerLayout.setVisibility(View.VISIBLE);
                            videoUrl = sources.get(qualityLabels[which]).getSrc();
                            if (videoUrl == null || videoUrl.isEmpty() || !videoUrl.startsWith("http")) {
                                Toast.makeText(PlayAnimeFilmActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                videoPlayer.setVisibility(View.VISIBLE);
                                videoPlayer.setUp(videoUrl, 0, titleView.getText().toString());
                                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                videoPlayer.startVideo();
                                if (movie != null && !(movie.getCover() == null || movie.getCover().isEmpty())) {
                                    Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                }
                                showInterstitialAd();
                            }
                            loadingPlayerLayout.setVisibility(View.GONE);
                            infoScrollView.smoothScrollTo(0, 0);
                        }
                    } catch (Exception e) {
                        Log.e("PlayAnimeFilm", "ERROR: " + e.toString());
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            return;
        }
        Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
    }

    /**
     * Jumps 10 seconds ahead, capped at the duration, and sets the same whole percentage on
     * progressBar and bottomProgressBar. For example, at 30000 ms of 120000 ms the new position is
     * 40000 and the percentage is 40000*100/120000 = 33. Nothing happens until
     * PlaybackController.player is set, and any exception is swallowed.
     */
    private void seekForward() {
        try {
            if (!(this.videoPlayer == null || PlaybackController.player == null)) {
                long position = PlaybackController.getCurrentPosition() + 10000;
                if (position >= PlaybackController.getDuration()) {
                    position = PlaybackController.getDuration();
                }
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();
                // A zero duration is replaced by 1 only so that the division below cannot divide
                // by zero.
                if (duration == 0) {
                    duration = 1;
                }
                // The multiplication is done in long before the cast, so large millisecond
                // positions do not overflow an int.
                int result = (int) ((position * 100) / duration);
                this.videoPlayer.progressBar.setProgress(result);
                this.videoPlayer.bottomProgressBar.setProgress(result);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of seekForward: it moves 10 seconds back, floored at 0, so a seek from 4000 ms lands
     * on 0 and shows 0 percent.
     */
    private void seekBackward() {
        try {
            if (!(this.videoPlayer == null || PlaybackController.player == null)) {
                long position = PlaybackController.getCurrentPosition() - 10000;
                if (position < 0) {
                    position = 0;
                }
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int result = (int) ((100 * position) / duration);
                this.videoPlayer.progressBar.setProgress(result);
                this.videoPlayer.bottomProgressBar.setProgress(result);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens an email chooser whose body names episodeIndex and groupIndex. These are positions
     * within the group and within chapterGroups, not episode names. An ActivityNotFoundException
     * shows the device_not_email toast instead.
     */
    private void reportBrokenLink() {
        try {
            String emailText = "Báo cáo tập phim bị hỏng: \nTập " + this.episodeIndex + " | " + this.groupIndex + " trong phim " + this.movieName + " tại SV5";
            Intent emailIntent = new Intent("android.intent.action.SEND");
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@app.example"});
            emailIntent.putExtra("android.intent.extra.SUBJECT", "Free Anime VietSub");
            emailIntent.putExtra("android.intent.extra.TEXT", emailText);
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves only within the current group's list; at its last entry it shows chap_last and does
     * not switch to the next group. An empty or null list does nothing.
     */
    private void nextEpisode() {
        if (this.episodes != null && this.episodes.size() > 0) {
            restorePlayingGroup();
            if (this.episodeIndex < this.episodes.size() - 1) {
                this.episodeIndex++;
                playEpisode(this.episodes.get(this.episodeIndex), this.episodeIndex);
                return;
            }
            Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the group of the playing episode in the list again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (this.groupIndex != this.playingGroupIndex) {
            this.groupIndex = this.playingGroupIndex;
            this.episodes.clear();
            this.episodes.addAll(this.chapterGroups.get(this.groupIndex).getChapterArrayList());
            this.playlistAdapter.setSelectedPosition(this.groupIndex);
            this.episodeAdapter.setGroupIndex(this.groupIndex);
            this.playlistAdapter.notifyDataSetChanged();
            this.episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rule as nextEpisode in reverse: at position 0 it shows chap_begin and stays in the
     * current group.
     */
    private void previousEpisode() {
        if (this.episodes != null && this.episodes.size() > 0) {
            restorePlayingGroup();
            if (this.episodeIndex > 0) {
                this.episodeIndex--;
                playEpisode(this.episodes.get(this.episodeIndex), this.episodeIndex);
                return;
            }
            Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the DownloadManager and registers both receivers for the activity's lifetime;
     * onDestroy unregisters them. Exceptions are swallowed, and a failure before the assignment
     * leaves downloadManager null.
     */
    private void registerDownloadReceivers() {
        try {
            this.downloadManager = (DownloadManager) getSystemService("download");
            registerReceiver(this.downloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
            registerReceiver(this.downloadStartReceiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
        } catch (Exception e) {
        }
    }

    /**
     * Refuses when no URL has been resolved yet. On API 23 and above WRITE_EXTERNAL_STORAGE must
     * be granted at runtime. When it is missing, the permission is requested with request code 1,
     * and onRequestPermissionsResult queues the download once it is granted. Below 23 the download
     * is queued directly.
     */
    private void startDownload() {
        try {
            if (this.videoUrl == null || this.videoUrl.isEmpty()) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                if (AppUtils.hasPermissions(this, permissions)) {
                    enqueueDownload();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
            } else {
                enqueueDownload();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues videoUrl with DownloadManager over Wi-Fi or mobile (3 combines both network flags)
     * but not while roaming. The file goes under AppUtils.DOWNLOAD_DIRECTORY as Anime
     * VietSub/movieName-episodeName.mp4, with a notification that stays visible after completion.
     * When external storage is not writable nothing is queued and not_write_storage is shown.
     */
    private void enqueueDownload() {
        int resId;
        if (AppUtils.isExternalStorageWritable()) {
            String fileName = this.movieName + "-" + this.episodeName;
            Uri downloadUri = Uri.parse(this.videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileName).setDescription(this.movie.getDescription()).setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.DOWNLOAD_DIRECTORY, "/Anime VietSub/" + fileName + ".mp4");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            this.downloadIds.add(this.downloadManager.enqueue(request));
            // A started download is another point where an interstitial may appear, subject to
            // showInterstitialAd's limits.
            showInterstitialAd();
            resId = R.string.start_download;
        } else {
            resId = R.string.not_write_storage;
        }
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same step as nextEpisode, but only while the auto-play box is ticked; PlayerCallback calls
     * it for event 6. At the last episode of the group it only shows chap_last.
     */
    private void playNextIfAutoPlay() {
        if (this.autoPlayCheckBox.isChecked() && this.episodes != null && this.episodes.size() > 0) {
            restorePlayingGroup();
            if (this.episodeIndex < this.episodes.size() - 1) {
                this.episodeIndex++;
                playEpisode(this.episodes.get(this.episodeIndex), this.episodeIndex);
                return;
            }
            Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The banner is created only when AppUtils.getAdsLevel returns more than 1. It is full width
     * with automatic height (-1 and -2 in AdSize). Its container is hidden when loading fails and
     * shown once an ad loads. Errors while building it are swallowed, so bannerAd may stay null,
     * which onDestroy checks.
     */
    private void loadBannerAd() {
        if (AppUtils.getAdsLevel(this) > 1) {
            try {
                this.bannerAd = new AdView(this);
                this.bannerAd.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                this.bannerAd.setAdUnitId(getResources().getString(R.string.ads_banner));
                this.adsBannerLayout.addView(this.bannerAd);
                this.bannerAd.setAdListener(new AdListener() {
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        PlayAnimeFilmActivity.this.adsBannerLayout.setVisibility(View.GONE);
                    }

                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    public void onAdLoaded() {
                        super.onAdLoaded();
                        PlayAnimeFilmActivity.this.adsBannerLayout.setVisibility(View.VISIBLE);
                    }

                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });
                this.bannerAd.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the interstitial once and loads its first ad. A click stores the click time under
     * ads_full_click, which showInterstitialAd uses to hold back further ads for an hour. Closing
     * an ad starts loading the next one.
     */
    private void loadInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));
        this.interstitialAd.setAdListener(new AdListener() {
            public void onAdClicked() {
                super.onAdClicked();
                PlayAnimeFilmActivity.this.preferencesEditor.putLong("ads_full_click", System.currentTimeMillis());
                PlayAnimeFilmActivity.this.preferencesEditor.apply();
            }

            public void onAdClosed() {
                PlayAnimeFilmActivity.this.reloadInterstitialAd();
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        reloadInterstitialAd();
    }

    /**
     * Does nothing until loadInterstitialAd has created the ad object.
     */
    private void reloadInterstitialAd() {
        if (this.interstitialAd != null) {
            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    // Hiện quảng cáo toàn màn hình nhiều nhất mỗi phút một lần, và sau một giờ kể từ lần bấm quảng cáo cuối
    private void showInterstitialAd() {
        // Shows an ad only when all of these hold: the ads level is above 1, an ad is loaded, and
        // more than one whole minute has passed since time_visible. Minutes are truncated, so 90 s
        // gives 1 and is refused while 150 s gives 2 and passes. If a click was recorded, at least
        // one whole hour must also have passed since it. A stored -1 skips that time check. When
        // an ad is shown, the click time is reset and the show time is saved first.
        if (AppUtils.getAdsLevel(this) > 1) {
            long timeVisible = this.preferences.getLong("time_visible", -1);
            long interval = (System.currentTimeMillis() - timeVisible) / 60000;
            long timeClick = this.preferences.getLong("ads_full_click", -1);
            // Hours are truncated the same way, so a click 59 minutes ago gives 0 and blocks the
            // ad.
            long intervalClick = (System.currentTimeMillis() - timeClick) / 3600000;
            if (timeClick != -1) {
                if (intervalClick >= 1) {
                    if (timeVisible != -1) {
                        if (interval <= 1 || this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
                            return;
                        }
                    } else if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
                        return;
                    }
                    // The click hold has expired, so it is cleared; this put is committed by the
                    // apply call further down.
                    this.preferencesEditor.putLong("ads_full_click", -1);
                } else {
                    return;
                }
            } else if (timeVisible != -1) {
                if (interval <= 1 || this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
                    return;
                }
            } else if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
                return;
            }
            this.preferencesEditor.putLong("time_visible", System.currentTimeMillis());
            this.preferencesEditor.apply();
            this.interstitialAd.show();
        }
    }

    /**
     * Ignores an index outside chapterGroups and the group already shown. Because groupIndex
     * starts at 0, tapping the first group right after loading does nothing. Otherwise it records
     * the group and lets ChapterGroupTask swap the episode list.
     */
    @Override
    public void onGroupSelected(int groupIndex) {
        if (this.chapterGroups.size() > groupIndex && this.groupIndex != groupIndex) {
            this.groupIndex = groupIndex;
            new ChapterGroupTask(groupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void onEpisodeSelected(Episode episode) {

    }

    /**
     * The index is the position inside the current group's list, which playEpisode stores as
     * episodeIndex.
     */
    @Override
    public void onEpisodeSelected(Episode episode, int episodeIndex) {
        playEpisode(episode, episodeIndex);
    }

    /**
     * Must follow initViews, since it writes into views and reads movie and movieLink, which
     * initViews fills. It sets up preferences, download receivers, empty lists, titles from the
     * Movie, ads and the player's starting look. It then starts ChapterListTask, which leads to
     * the first playback.
     */
    public void initData() {
        //lấy thông tin sharedpreferences
        this.preferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        this.preferencesEditor = this.preferences.edit();
        this.displayMode = preferences.getInt("display_mode", 0);
        //đăng ký download broadcast
        registerDownloadReceivers();
        sources = new HashMap<>();
        //favorite store
        this.watchedStore = new FavoriteManager(this);
        this.watchedMap = new HashMap<>();
        //các tập phim
        this.allEpisodes = new ArrayList();
        this.episodes = new ArrayList();
        this.chapterGroups = new ArrayList();
        // movie comes from the Intent's video extra and may be null, in which case the titles keep
        // their layout text.
        if (movie != null) {
            titleView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            movieContentView.setText(movie.getDescription());
            movieTitleView.setText(movie.getName());
            movieName = movie.getName();
            if (getSupportActionBar() != null) {
                this.getSupportActionBar().setTitle(movie.getName());
            }
        }
        // Fallback for a page with no scraped episodes; ChapterListTask overwrites it with the
        // first episode's link when there is one.
        firstEpisodeLink = movieLink;
        //load quảng cáo
        loadInterstitialAd();
        loadBannerAd();

        //set custom jzplayer
        videoPlayer.topContainer.setVisibility(View.GONE);
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);
        videoPlayer.reset();
        // Routes player events to PlayerCallback, which maps them onto auto-play, next and
        // previous episode, and seeking.
        JZVideoPlayer.setJzUserAction(new PlayerCallback());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Runs on the thread pool with movieLink as the page to scrape.
        new ChapterListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{movieLink});
    }

    @Override
    public void onPlaylistChanged() {

    }

    public void bindClickListeners() {
        this.moreButton.setOnClickListener(this);
        this.nextChapterButton.setOnClickListener(this);
        this.qualityButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.rewindLayout.setOnClickListener(this);
        this.forwardLayout.setOnClickListener(this);
        this.bugLayout.setOnClickListener(this);
    }

    @Override
    public void onRefreshed() {

    }

    //________________Các sự kiện activity____________________________________
    @Override
    public void onBackPressed() {
        // Only when JZVideoPlayer.backPress() returns false does back show an interstitial and leave the
        // screen; otherwise the press ends here.
        if (!JZVideoPlayer.backPress()) {
            showInterstitialAd();
            super.onBackPressed();
        }
    }

    /**
     * Routes every view registered in bindClickListeners by identity; moreButton and closeButton
     * show and hide the movie info panel.
     */
    @Override
    public void onClick(View view) {
        if (view == this.moreButton) {
            this.infoLayout.setVisibility(View.VISIBLE);
        } else if (view == this.qualityButton) {
            showQualityDialog();
        } else if (view == this.forwardLayout) {
            seekForward();
        } else if (view == this.rewindLayout) {
            seekBackward();
        } else if (view == this.nextChapterButton) {
            nextEpisode();
        } else if (view == this.downloadButton) {
            startDownload();
        } else if (view == this.closeButton) {
            this.infoLayout.setVisibility(View.GONE);
        } else {
            if (view == this.bugLayout) {
                reportBrokenLink();
            }
        }
    }

    /**
     * The order matters: initViews reads the Intent and finds the views, initData uses them and
     * reads displayMode, and applyTheme needs that mode, so it runs last.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_movie);
        //Tracker
        tracker = ((MyApplication) getApplication()).getDefaultTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        initViews();
        initData();
        bindClickListeners();
        applyTheme(displayMode);
    }

    /**
     * Receives events from the JZ player and maps five event codes onto this activity's episode
     * and seek helpers; every other code is ignored.
     */
    class PlayerCallback implements PlayerEventListener {

        private PlayerCallback() {
        }

        @Override
        public void onPlayerEvent(int eventType, Object bundleExtra, int seekPercent, Object... extras) {
            switch (eventType) {
                case 6:
                    playNextIfAutoPlay();
                    break;
                case 13:
                    nextEpisode();
                    break;
                case 14:
                    previousEpisode();
                    break;
                case 15:
                    seekBackward();
                    break;
                case 16:
                    seekForward();
                    break;
            }
        }
    }

    /**
     * Reads the Movie from the video extra and the page link from the link extra before any view
     * lookup. chapterView is a 6-column grid with no view cache, and playlistView is a horizontal
     * list.
     */
    public void initViews() {
        movie = (Movie) this.getIntent().getSerializableExtra("video");
        movieLink = this.getIntent().getStringExtra("link");
        loadingProgress = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreButton = findViewById(R.id.tvMore);
        chapterView = findViewById(R.id.rvChapter);
        nextChapterButton =  findViewById(R.id.lnNextChap);
        downloadButton = findViewById(R.id.lnDownload);
        qualityButton = findViewById(R.id.lnQuality);
        infoScrollView = findViewById(R.id.svInfo);
        autoPlayCheckBox = findViewById(R.id.cbAutoPlay);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        forwardLayout = findViewById(R.id.lnForward);
        rewindLayout = findViewById(R.id.lnRewind);
        bugLayout = findViewById(R.id.lnBug);
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.hasFixedSize();
        chapterView.setNestedScrollingEnabled(false);
        //init thông tin phim
        infoLayout =  findViewById(R.id.lnInfoMovie);
        closeButton =  findViewById(R.id.ivClose);
        movieTitleView =  findViewById(R.id.titleMovie);
        movieContentView =  findViewById(R.id.contentMovie);
        loadingPlayerLayout =  findViewById(R.id.lnLoadingPlayer);
        playlistProgress =  findViewById(R.id.pbLoadingPlaylist);
        playlistView =  findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);
        videoInfoLayout =  findViewById(R.id.video_info_layout);
        mainInfoLayout =  findViewById(R.id.lnMainInfo);
        playlistLayout =  findViewById(R.id.lnMainPlaylist);
        mainEpisodeLayout =  findViewById(R.id.lnMainEpisode);
        playlistTitleView =  findViewById(R.id.tvTitlePlaylist);
        episodeTitleView =  findViewById(R.id.tvTitleEpisode);

        videoPlayer = findViewById(R.id.video_player);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * The download receivers were registered for the activity's whole life in initData, so they
     * are released here together with the banner and the player.
     */
    @Override
    protected void onDestroy() {
        if (this.downloadCompleteReceiver != null) {
            unregisterReceiver(this.downloadCompleteReceiver);
        }
        if (this.downloadStartReceiver != null) {
            unregisterReceiver(this.downloadStartReceiver);
        }
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Any item other than downloadAnime, including the up arrow, shows an interstitial when the
     * limits allow and closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.downloadAnime) {
            startDownload();
        } else {
            showInterstitialAd();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the same static JZVideoPlayer values that initData sets, so leaving the screen does
     * not carry a changed player mode elsewhere.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Handles only request code 1 from startDownload. A grant (first result PERMISSION_GRANTED)
     * queues the same request that enqueueDownload builds, but without its writable-storage check.
     * A denial or an empty result shows grant_permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        int resId;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String fileName = this.movieName + "-" + this.episodeName;
            Uri downloadUri = Uri.parse(this.videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileName).setDescription(this.movie != null ? this.movie.getDescription() : "").setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.DOWNLOAD_DIRECTORY, "/Anime VietSub/" + fileName + ".mp4");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            this.downloadIds.add(this.downloadManager.enqueue(request));
            showInterstitialAd();
            resId = R.string.start_download;
        } else {
            resId = R.string.grant_permission;
        }
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is sent on every resume, not only on first creation.
        tracker.setScreenName("PlayAnimeFilmActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    // LẤY NGUỒN VIDEO
    class SourceResolveTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Resolves the playable URL for one episode link. onPreExecute hides the player and
         * disables download and seek. The background step fills sources and picks videoUrl and
         * selectedQuality. onPostExecute then starts the player or reports a broken episode.
         */
        private SourceResolveTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }

        /**
         * Returns false only when there is no network. When parseSources reports a live (360)
         * source, it picks the first live one in map order and stores its position as
         * selectedQuality. Otherwise it takes the first source in map order with index 0. Google
         * Drive and Docs URLs are then passed through AppUtils.getDirectLink. With no sources,
         * videoUrl stays null.
         */
        protected Boolean resolveSource(String... strings) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayAnimeFilmActivity.this)) {
                    return Boolean.valueOf(false);
                }
                boolean success = PlayAnimeFilmActivity.this.parseSources(strings[0]);
                if (PlayAnimeFilmActivity.this.sources != null && PlayAnimeFilmActivity.this.sources.size() > 0) {
                    Iterator<VideoSource> iterator = PlayAnimeFilmActivity.this.sources.values().iterator();
                    // index counts the sources skipped before the live one, so it matches the row
                    // showQualityDialog will check for that source.
                    if (success) {
                        int index = 0;

                        while (iterator.hasNext()) {
                            VideoSource source = iterator.next();
                            if (source.getLive().toLowerCase().equals("true")) {
                                PlayAnimeFilmActivity.this.videoUrl = source.getSrc();
                                selectedQuality = index;
                                break;
                            } else {
                                index++;
                            }
                        }
                    } else if (iterator.hasNext()) {
                        VideoSource source = iterator.next();
                        videoUrl = source.getSrc();
                        int index = 0;
                        selectedQuality = index;
                    }
                }

                if (PlayAnimeFilmActivity.this.videoUrl != null && (PlayAnimeFilmActivity.this.videoUrl.contains("drive.google.com") || PlayAnimeFilmActivity.this.videoUrl.contains("docs.google.com"))) {
                    PlayAnimeFilmActivity.this.videoUrl = AppUtils.getDirectLink(PlayAnimeFilmActivity.this.videoUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * A URL not starting with http only gives the episode_broken toast and leaves download and
         * seek disabled. Otherwise the player title is the action bar title when one is set, such
         * as the episode title, and falls back to the movie title in titleView.
         */
        protected void onSourceResolved(Boolean success) {
            super.onPostExecute(success);
            if (this != latestSourceTask) {
                return;
            }
            if (!success) {
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (PlayAnimeFilmActivity.this.videoUrl == null || PlayAnimeFilmActivity.this.videoUrl.isEmpty() || !PlayAnimeFilmActivity.this.videoUrl.startsWith("http")) {
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            } else {
                downloadButton.setEnabled(true);
                forwardLayout.setEnabled(true);
                rewindLayout.setEnabled(true);
                String title =  titleView.getText().toString();
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    title = getSupportActionBar().getTitle().toString();
                }
                PlayAnimeFilmActivity.this.videoPlayer.setVisibility(View.VISIBLE);
                PlayAnimeFilmActivity.this.videoPlayer.reset();
                PlayAnimeFilmActivity.this.videoPlayer.setUp(PlayAnimeFilmActivity.this.videoUrl, 0, title);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                PlayAnimeFilmActivity.this.videoPlayer.startVideo();
                if (movie != null && !(movie.getCover() == null || movie.getCover().isEmpty())) {
                    Picasso.get().load(movie.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                }
            }
            // The loading overlay is hidden on both outcomes, so a broken episode leaves neither
            // the spinner nor the player on screen.
            loadingPlayerLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Lookups run one at a time, and one that a newer lookup has replaced is skipped.
            synchronized (PlayAnimeFilmActivity.this) {
                if (this != latestSourceTask) {
                    return true;
                }
                sources = new HashMap<>();
                videoUrl = null;
                return resolveSource(strings);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSourceResolved(result);
        }

    }

    //LẤY DANH SÁCH PHIM VÀ NHÓM PHIM
    class ChapterListTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Loads the episode list for movieLink, builds the groups and adapters, shows the first
         * group, then starts SourceResolveTask on the first episode.
         */
        private ChapterListTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        /**
         * Clears all episode state, loads the watched map for the movie, and returns false only
         * when there is no network; other errors are caught and may leave partly filled lists.
         * Each link is movieLink up to and including the first tap, followed by the anchor's
         * data-item and .html. A page with no episode anchors yields one episode named Full that
         * uses movieLink itself.
         */
        protected Boolean fetchEpisodes(String... strings) {
            allEpisodes.clear();
            episodes.clear();
            chapterGroups.clear();
            watchedMap.clear();
            try {
                //khởi tạo map display trangj thái tập phim
                if (movie != null && movie.getLink() != null) {
                    HashMap<String, String> tmpMap = watchedStore.getWatchedMap(movie.getLink());
                    watchedMap.putAll(tmpMap);
                }
                //kiễm tra kết nối
                if (!AppUtils.isNetworkAvailable(PlayAnimeFilmActivity.this)) {
                    return Boolean.valueOf(false);
                }
                String html =  HttpClient.getInstance().get(strings[0], null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements items = document.select("#slider-part-film ul.page-num li a");
                    if (items.size() > 0) {
                        for (Element item:items) {
                            Episode episode = new Episode();
                            // If movieLink has no tap, indexOf gives -1, and the prefix becomes
                            // its first two characters.
                            String episodeLink = movieLink.substring(0, movieLink.indexOf("tap") + 3) + item.attr("data-item") + ".html";
                            String episodeTitle = item.text();
                            episode.setLink(episodeLink);
                            episode.setName(episodeTitle);
                            allEpisodes.add(episode);
                        }
                    } else {
                        Episode episode = new Episode();
                        episode.setLink(movieLink);
                        episode.setName("Full");
                        allEpisodes.add(episode);
                    }
                }

                if (allEpisodes != null && allEpisodes.size() > 0) {
                    firstEpisodeLink = allEpisodes.get(0).getLink();

                    int index;
                    //chia danh sách tập phim ra nhiều nhóm vơi 100 phim/nhóm
                    int groupCount = allEpisodes.size() / 100;
                    int remainCount = allEpisodes.size() % 100;
                    if (groupCount > 0) {
                        EpisodeGroup chapterGroup;
                        // tạo các nhóm tập phim vơi 100 phim/nhóm
                        index = 0;
                        for (int i = 1; i <= groupCount; i++) {
                            chapterGroup = new EpisodeGroup();
                            ArrayList<Episode> chapterArrayList = new ArrayList();
                            while (index < i * 100) {
                                chapterArrayList.add(allEpisodes.get(index));
                                index++;
                            }
                            if (chapterArrayList.size() > 0) {
                                chapterGroup.setChapterArrayList(chapterArrayList);
                                // A group's name joins the episode word with its first and last
                                // episode names, for example the first group of numbered episodes
                                // spanning 1 to 100.
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + chapterArrayList.get(0).getName() + " - " + chapterArrayList.get(chapterArrayList.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }
                        if (remainCount > 0) {
                            chapterGroup = new EpisodeGroup();
                            ArrayList<Episode> remainList = new ArrayList();
                            while (index < allEpisodes.size()) {
                                remainList.add(allEpisodes.get(index));
                                index++;
                            }
                            if (remainList.size() > 0) {
                                chapterGroup.setChapterArrayList(remainList);
                                chapterGroup.setName(getResources().getString(R.string.episode) + " " + remainList.get(0).getName() + " - " + remainList.get(remainList.size() - 1).getName());
                                chapterGroups.add(chapterGroup);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes the single group shares the allEpisodes
                        // list object itself instead of a copy.
                        EpisodeGroup chapterGroup = new EpisodeGroup();
                        chapterGroup.setChapterArrayList(allEpisodes);
                        chapterGroup.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getName() + " - " + allEpisodes.get(allEpisodes.size() - 1).getName());
                        chapterGroups.add(chapterGroup);
                    }

                    // The first group is shown on load, and the starting key (groupIndex and
                    // episodeIndex, both 0 unless changed) is marked watched before playback
                    // begins.
                    if (chapterGroups.size() > 0) {
                        ArrayList<Episode> chapterArrayList = chapterGroups.get(0).getChapterArrayList();
                        episodes.addAll(chapterArrayList);

                        if (!watchedStore.isWatched(movie.getLink(), groupIndex + "-" + episodeIndex)) {
                            watchedStore.markWatched(movie.getLink(), groupIndex + "-" + episodeIndex);
                            watchedMap.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Both adapters are created only here, so ChapterGroupTask and EpisodeStatusTask rely on
         * this having run. It sets the action bar to the first episode's title and sets
         * episodeName for downloads. It then resolves firstEpisodeLink; an empty link gives
         * episode_broken instead.
         */
        protected void onEpisodesFetched(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (episodes.size() > 0) {
                String episodeTitle = getResources().getString(R.string.episode) + " " + episodes.get(0).getName();
                episodeName = getResources().getString(R.string.episode) + "-" + episodes.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(episodeTitle);
                }
            }
            // EpisodeGroupAdapter and ChapterAdapter receive this activity as listener, which is
            // how group and episode taps come back to onGroupSelected and onEpisodeSelected.
            playlistAdapter = new EpisodeGroupAdapter(PlayAnimeFilmActivity.this, chapterGroups, PlayAnimeFilmActivity.this);
            playlistView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();
            episodeAdapter = new ChapterAdapter(PlayAnimeFilmActivity.this, episodes, PlayAnimeFilmActivity.this, watchedMap);
            chapterView.setAdapter(episodeAdapter);
            episodeAdapter.notifyDataSetChanged();
            playlistProgress.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);
            if (firstEpisodeLink == null || firstEpisodeLink.isEmpty()) {
                Toast.makeText(PlayAnimeFilmActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            } else {
                latestSourceTask = new SourceResolveTask();
                latestSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{firstEpisodeLink});
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchEpisodes(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onEpisodesFetched(result);
        }
    }

    // LẤY THÔNG TIN VÀ CẬP NHẬT TRẠNG THÁI CÁC NHÓM TẬP PHIM
    class ChapterGroupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Group chosen by the user; onGroupSelected has already set the activity's groupIndex to
         * the same value.
         */
        private int groupIndex;

        public ChapterGroupTask(int group) {
            this.groupIndex = group;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Does no work off the UI thread; onPostExecute refills the shared episodes list with the
         * chosen group's episodes, tells both adapters which group is current, then refreshes them.
         * episodeIndex is not changed; it still counts within the playing group, which next,
         * previous and auto-play show again first.
         */
        protected Void loadChapterGroup(Void... voids) {
            return null;
        }

        protected void showGroupLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            PlayAnimeFilmActivity.this.episodes.clear();
            PlayAnimeFilmActivity.this.playlistAdapter.setSelectedPosition(groupIndex);
            ArrayList<Episode> chapterArrayList = PlayAnimeFilmActivity.this.chapterGroups.get(groupIndex).getChapterArrayList();
            PlayAnimeFilmActivity.this.episodes.addAll(chapterArrayList);
            PlayAnimeFilmActivity.this.episodeAdapter.setGroupIndex(PlayAnimeFilmActivity.this.groupIndex);
            loadingProgress.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadChapterGroup(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showGroupLoaded(aVoid);
        }
    }

    /**
     * Marks an episode as watched under groupIndex-position when the movie has a link and that key
     * is not yet stored. It then tells ChapterAdapter which position and group are playing.
     * onPostExecute sets the action bar title and refreshes the list. The key uses the activity's
     * groupIndex at run time, so an episode is recorded against the group shown when it was
     * played.
     */
    class EpisodeStatusTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int episodeIndex;
        private String watchedKey;

        public EpisodeStatusTask(Episode episode, int position) {
            this.episode = episode;
            this.episodeIndex = position;
        }

        protected Void updateEpisodeStatus(Void... voids) {
            if (!(PlayAnimeFilmActivity.this.movie == null || PlayAnimeFilmActivity.this.movie.getLink() == null || PlayAnimeFilmActivity.this.watchedStore.isWatched(PlayAnimeFilmActivity.this.movie.getLink(), PlayAnimeFilmActivity.this.groupIndex + "-" + this.episodeIndex))) {
                PlayAnimeFilmActivity.this.watchedStore.markWatched(PlayAnimeFilmActivity.this.movie.getLink(), PlayAnimeFilmActivity.this.groupIndex + "-" + this.episodeIndex);
                this.watchedKey = PlayAnimeFilmActivity.this.groupIndex + "-" + this.episodeIndex;
            }
            return null;
        }

        protected void onEpisodeStatusUpdated(Void aVoid) {
            super.onPostExecute(aVoid);
            String episodeTitle = getResources().getString(R.string.episode) + " " + episode.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(episodeTitle);
            }
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
            }
            if (episodeAdapter != null) {
                if (watchedKey != null) {
                    episodeAdapter.setWatchedMap(watchedMap);
                }
                // These are set even for an episode already watched, so the playing highlight always
                // follows the latest selection.
                episodeAdapter.setPlayingPosition(this.episodeIndex);
                episodeAdapter.setPlayingGroup(groupIndex);
                episodeAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return updateEpisodeStatus(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onEpisodeStatusUpdated(aVoid);
        }
    }
}
