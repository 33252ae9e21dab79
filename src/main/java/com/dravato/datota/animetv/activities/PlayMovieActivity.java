/*
 * Plays one anime title: the title object and its page link come from the launching intent, and
 * the episode list is scraped from that page with Jsoup, cut into groups of 100 and shown in a
 * horizontal group list and a six-column episode grid. Picking an episode resolves its stream URLs
 * on a pooled AsyncTask, first from a script referenced by the episode page and otherwise from two
 * backup JSON servers. The results become the sources map keyed by quality label, and one URL
 * is placed in videoUrl and handed to the JZ video player. The quality dialog, the seek buttons
 * and DownloadManager downloads all read that same videoUrl. Watched episodes are kept as
 * "group-chapter" keys in WatchHistoryStore and mirrored in watchedMap for the episode adapter.
 * Interstitial and banner ads depend on an ads level and on timestamps kept in SharedPreferences.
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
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
 * Registers itself as the click listener for its buttons, as the episode-click target of
 * ChapterAdapter and as the group-selection target of GroupAdapter, so all user actions come back
 * to the methods below.
 */
public class PlayMovieActivity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener, GroupSelectListener {
    private Tracker tracker;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read from the "display_mode" preference; 1 switches on the night colours and the night
     * dialog style, and any other value keeps the default look.
     */
    private int displayMode;
    private MenuItem downloadMenuItem;
    private LinearLayout playlistLayout;
    private RelativeLayout episodeLayout;
    private LinearLayout mainEpisodeLayout;
    private LinearLayout mainInfoLayout;
    /**
     * Episode chunks of at most 100 built by EpisodeListLoader; positions here are the groupIndex
     * values passed to onGroupSelected.
     */
    private ArrayList<EpisodeGroup> groups;
    private RecyclerView playlistView;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private ProgressBar playlistProgress;
    private LinearLayout playerLoadingLayout;
    /**
     * Stream candidates for the current episode keyed by quality label, and every VideoSource's
     * quality equals its key, which is what lets the quality dialog look entries up by the label
     * it shows. playEpisode replaces the map for each new episode, so qualities never carry over
     * between episodes.
     */
    private HashMap<String, VideoSource> sources;
    // The PlaybackResolver started last; results of earlier ones are dropped.
    private PlaybackResolver activeResolver;
    private AdView adView;
    private LinearLayout adsBannerLayout;
    private InterstitialAd interstitialAd;
    private LinearLayout movieInfoLayout;
    private ImageView closeButton;
    private TextView movieTitleView;
    private TextView movieContentView;
    private String episodeName = "";
    private LinearLayout forwardButton;
    private LinearLayout rewindButton;
    private LinearLayout bugButton;
    /**
     * Position of the playing source in the iteration order of sources; the quality dialog uses it
     * as its checked row, so it is only meaningful while the map is unchanged.
     */
    private int qualityIndex = 0;
    /**
     * Index into chapters (the current group's list), not into allChapters; next and previous
     * navigation step from it.
     */
    private int chapterIndex = 0;
    private DownloadManager downloadManager = null;
    private AnimeItem movie;
    private String movieLink;
    private int groupIndex = 0;
    /**
     * Index into groups of the group that holds the playing episode; it differs from groupIndex
     * after another group is shown.
     */
    private int playingGroupIndex = 0;
    private GridLayoutManager chapterLayoutManager;
    private TextView titleView, viewCountView, moreView, playlistTitleView, episodeTitleView;
    private ArrayList<EpisodeItem> chapters, allChapters;
    private ChapterAdapter chapterAdapter;
    /**
     * Stream URL in use, shared by the player, the quality dialog and the download path;
     * playEpisode sets it to null until PlaybackResolver picks a new one.
     */
    private String videoUrl;
    private RecyclerView chapterRecycler;
    private LinearLayout nextChapterButton, downloadButton;
    private LinearLayout qualityButton;
    private ProgressBar loadingBar;
    private ScrollView infoScroll;
    private CheckBox autoPlayCheck;
    private GroupAdapter playlistAdapter;
    private MyJZVideoPlayerStandard videoPlayer;

    private String movieName = "";

    /**
     * Shows a toast naming the movie when DownloadManager reports a finished download; it is
     * registered in registerDownloadReceivers and unregistered in onDestroy.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notiMsg = getResources().getString(R.string.download_video) + " " + movie.getName() + " " + getResources().getString(R.string.download_successful);
            Toast.makeText(context, notiMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Registered for DownloadManager's notification-clicked action, and shows a toast naming the
     * movie.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notiMsg = getResources().getString(R.string.downloading) + " " + movie.getName();
            Toast.makeText(context, notiMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Watched markers keyed and valued by "group-chapter", e.g. "0-3" for the fourth episode of
     * the first group; it is filled from history and then shared with ChapterAdapter.
     */
    private HashMap<String, String> watchedMap;

    private WatchHistoryStore historyDb;

    /**
     * Fallback lookup used when parseStreamLinks yields no sources. It fetches the backup server
     * address plus the given link and, when that returns null, retries the same link on the second
     * server, but only if the first server address is non-empty. It then reads data[].sources[]
     * entries of the form {file, label, default}. Runs on a background thread from
     * PlaybackResolver.
     */
    private void loadSources(String linkAjax, HashMap<String, VideoSource> target) {
        String postBackup360 = LinkHelper.getBackupServer();
        String postBackup720 = LinkHelper.getFallbackServer();
        if (postBackup360 != null && !postBackup360.isEmpty()) {
            String jsonBackup360 = ApiClient.getInstance().fetch(postBackup360 + linkAjax, null);
            // Only a null response triggers the second server; an empty or unparsable body goes
            // straight to JSON parsing and ends in the catch below.
            if (jsonBackup360 == null) {
                jsonBackup360 = ApiClient.getInstance().fetch(postBackup720 + linkAjax, null);
            }
            if (jsonBackup360 == null) return;
            try {
                JSONObject backups = new JSONObject(jsonBackup360);
                JSONArray lst = backups.getJSONArray("data");
                if (lst.length() > 0) {
                    for (int i = 0; i < lst.length(); i++) {
                        JSONObject linkobj = lst.getJSONObject(i);
                        if (linkobj.has("sources")) {
                            JSONArray sourcesArray = linkobj.getJSONArray("sources");
                            if (sourcesArray.length() > 0) {
                                for (int j = 0; j < sourcesArray.length(); j++) {
                                    JSONObject sourceObject = sourcesArray.getJSONObject(j);
                                    // org.json getString throws when "file" or "label" is missing,
                                    // which ends the whole scan in the catch block but keeps every
                                    // source added before it.
                                    if (sourceObject.getString("file") != null && sourceObject.getString("file").startsWith("http")) {
                                        VideoSource source = new VideoSource();
                                        source.setSrc(sourceObject.getString("file"));
                                        source.setQuality(sourceObject.getString("label"));
                                        // getString turns a JSON boolean into "true" or "false",
                                        // so the flag is stored as text; a missing "default"
                                        // counts as "false".
                                        String live = (sourceObject.has("default")) ? sourceObject.getString("default") : "false";
                                        source.setLive(live);

                                        // The first entry seen for a label wins. If two servers
                                        // both offer "720p", the one listed earlier in data is
                                        // kept.
                                        if (!target.containsKey(sourceObject.getString("label"))) {
                                            target.put(sourceObject.getString("label"), source);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Must run before initData and initListener, which write into and attach to the views found
     * here. It also reads the "video" extra (an AnimeItem) and the "link" extra that the rest of
     * the screen loads from.
     */
    public void initView() {
        movie = (AnimeItem) getIntent().getSerializableExtra("video");
        movieLink = getIntent().getStringExtra("link");

        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        moreView = (TextView) findViewById(R.id.tvMore);
        chapterRecycler = (RecyclerView) findViewById(R.id.rvChapter);
        nextChapterButton = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadButton = (LinearLayout) findViewById(R.id.lnDownload);
        qualityButton = (LinearLayout) findViewById(R.id.lnQuality);
        infoScroll = (ScrollView) findViewById(R.id.svInfo);
        autoPlayCheck = (CheckBox) findViewById(R.id.cbAutoPlay);
        adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        forwardButton = (LinearLayout) findViewById(R.id.lnForward);
        rewindButton = (LinearLayout) findViewById(R.id.lnRewind);
        bugButton = (LinearLayout) findViewById(R.id.lnBug);

        chapterLayoutManager = new GridLayoutManager(PlayMovieActivity.this, 6);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        // With no offscreen view cache, the grid rebinds its rows when they scroll back in. The
        // following call turns off the grid's own nested scrolling so that it moves together with
        // the outer ScrollView.
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.hasFixedSize();
        chapterRecycler.setNestedScrollingEnabled(false);

        movieInfoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (TextView) findViewById(R.id.titleMovie);
        movieContentView = (TextView) findViewById(R.id.contentMovie);
        playerLoadingLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        playlistProgress = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
        // Group headers scroll sideways in a single row, one entry per 100-episode chunk.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);
        episodeLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        mainInfoLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        mainEpisodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitleView = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = (TextView) findViewById(R.id.tvTitleEpisode);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
    }

    /**
     * Creates all shared collections before starting EpisodeListLoader, whose background thread
     * clears and refills them. A null movie leaves the title views empty but still loads the list
     * from movieLink.
     */
    public void initData() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Defaults to 0 (day look) when the preference was never written.
        displayMode = prefs.getInt("display_mode", 0);

        // The DownloadManager service is fetched here, so startDownload and the permission
        // callback depend on this call having run first.
        registerDownloadReceivers();

        sources = new HashMap<>();

        historyDb = new WatchHistoryStore(this);

        watchedMap = new HashMap<>();

        allChapters = new ArrayList<>();
        chapters = new ArrayList<>();
        groups = new ArrayList<>();

        if (movie != null) {
            titleView.setText(movie.getName());
            viewCountView.setText(movie.getDescription());
            movieContentView.setText(movie.getDescription());
            movieTitleView.setText(movie.getName());
            movieName = movie.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }
        }

        // Ads
        loadInterstitialAd();
        // The interstitial is requested at once, before any show attempt, so that isLoaded can be
        // true by the time the first episode plays.
        loadBannerAd();

        // Config player
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Player setup that runs before the first setUp call; the same static values are written
        // again in onPause.
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);
        videoPlayer.reset();
        // Routes the player's user events to PlayerCallback, which turns them into episode
        // navigation and seeking in this activity.
        JZVideoPlayer.setJzUserAction(new PlayerCallback());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Runs on the thread pool so it can overlap with other tasks; its onPostExecute starts the
        // first PlaybackResolver for movieLink.
        new EpisodeListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    public void initListener() {
        moreView.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        bugButton.setOnClickListener(this);
    }

    /**
     * Play episode
     */
    private void playEpisode(final EpisodeItem episode, final int index) {
        // Switches playback to the chosen episode. The download file name is built from
        // episodeName, e.g. the episode string plus "-12" for an item named "12".
        episodeName = getResources().getString(R.string.episode) + "-" + episode.getName();
        JZVideoPlayer.releaseAllVideos();
        // Receives videoUrl while it still holds the previous episode's URL, before the field is
        // cleared on the next line.
        JZVideoPlayer.clearSavedProgress(PlayMovieActivity.this, videoUrl);
        // Clearing the URL makes startDownload refuse and the quality dialog start fresh until
        // PlaybackResolver resolves the new link.
        videoUrl = null;
        this.chapterIndex = index;
        this.playingGroupIndex = groupIndex;
        // A fresh map keeps the previous episode's qualities out of the dialog. Next, WatchedSaver
        // and PlaybackResolver are both started on the thread pool and may finish in either order.
        sources = new HashMap<>();
        // Update watched
        new WatchedSaver(episode, index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Load link
        new PlaybackResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Get sources stream link of episode
     *
     * @param episodeLink link of the episode page
     * @return true when a 720p link was found
     */
    private boolean parseStreamLinks(String episodeLink, HashMap<String, VideoSource> target) {
        // Scrapes the episode page for a script whose src returns text containing "links:" with
        // z360, z480, z720 and z1080 URLs, and adds each URL that starts with http to target. It
        // returns true only when a z720 URL was added, the one source marked live "true", which
        // tells PlaybackResolver to prefer it. Any failure returns false and keeps whatever was
        // added before it.
        try {

            String data = ApiClient.getInstance().fetch(episodeLink, null);
            Document doc = Jsoup.parse(data);
            // Jsoup.parse returns a document even for empty text, so a failed fetch usually ends
            // at the null container check below instead.
            if (doc == null) return false;

            Element container = doc.select("#ah-container .ah-watch-film div.ah-wf-head").first();
            if (container == null) return false;

            Element script = container.select("script").first();
            if (script == null) return false;

            String scriptSrc = script.attr("src");
            if (scriptSrc == null || scriptSrc.isEmpty()) return false;

            // The episode page link is passed as the second fetch argument along with the script
            // URL.
            String json60p = ApiClient.getInstance().fetch(scriptSrc, episodeLink);
            if (json60p == null || json60p.isEmpty() || !json60p.contains("links:"))
                return false;

            // Cuts out the object after "links:": the +7 skips the six characters of "links:" plus
            // one more (such as a space), and the cut runs up to and including the first "}".
            // Backslashes are then dropped so that escaped slashes parse. Example: `links:
            // {"z360":"a\/b"}` becomes `{"z360":"a/b"}`.
            json60p = json60p.substring(json60p.indexOf("links:") + 7, json60p.indexOf("}") + 1).replace("\\", "");
            JSONObject links = new JSONObject(json60p);
            if (links.has("z360") && links.getString("z360") != null && links.getString("z360").startsWith("http")) {
                VideoSource source = new VideoSource();
                source.setSrc(links.getString("z360"));
                source.setQuality("360p");
                source.setLive("false");
                if (!sources.containsKey("360p")) {
                    sources.put("360p", source);
                }
            }
            if (links.has("z480") && links.getString("z480") != null && links.getString("z480").startsWith("http")) {
                VideoSource source = new VideoSource();
                source.setSrc(links.getString("z480"));
                source.setQuality("480p");
                source.setLive("false");
                if (!sources.containsKey("480p")) {
                    sources.put("480p", source);
                }
            }
            // Set only by the z720 branch; the 360p, 480p and 1080p entries are stored with live
            // "false".
            boolean hasLiveLink = false;
            if (links.has("z720") && links.getString("z720") != null && links.getString("z720").startsWith("http")) {
                VideoSource source = new VideoSource();
                source.setSrc(links.getString("z720"));
                source.setQuality("720p");
                source.setLive("true");
                if (!sources.containsKey("720p")) {
                    sources.put("720p", source);
                }
                hasLiveLink = true;
            }

            // A failure while reading z1080 keeps the result already known from z720 instead of
            // dropping to the outer false.
            try {
                if (links.has("z1080") && links.getString("z1080") != null && links.getString("z1080").startsWith("http")) {
                    VideoSource source = new VideoSource();
                    source.setSrc(links.getString("z1080"));
                    source.setQuality("1080p");
                    source.setLive("false");
                    if (!sources.containsKey("1080p")) {
                        sources.put("1080p", source);
                    }
                }
            } catch (Exception ex) {
                return hasLiveLink;
            }

            return hasLiveLink;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lists the available qualities and switches the stream when a different row is chosen. Labels
     * follow the HashMap iteration order, which matches the order PlaybackResolver used to set
     * qualityIndex, so the checked row is the quality that is playing.
     */
    private void showQualityDialog() {
        final CharSequence[] labels = new CharSequence[sources.size()];
        int n = 0;

        // Each label is the source's quality, which equals its map key, so
        // sources.get(labels[which]) below finds the same entry.
        for (Map.Entry<String, VideoSource> e : sources.entrySet()) {
            VideoSource source = e.getValue();
            labels[n] = source.getQuality();
            n++;
        }

        // With no resolved sources the dialog is skipped and a toast is shown instead.
        if (n > 0) {
            AlertDialog.Builder builder;
            // Night mode uses the night dialog style. The two click handlers are otherwise
            // identical, so a change to one must be copied to the other.
            if (displayMode == 1) {
                builder = new AlertDialog.Builder(PlayMovieActivity.this, R.style.AlertDialogStyleNight).setTitle(R.string.select_quality).setSingleChoiceItems(labels, qualityIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Choosing the row that is already checked only closes the dialog and
                            // leaves playback alone.
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                videoPlayer.setVisibility(View.GONE);
                                playerLoadingLayout.setVisibility(View.VISIBLE);
                                // Overwriting videoUrl also changes what a later download fetches,
                                // since downloads read this same field.
                                videoUrl = sources.get(labels[which]).getSrc();
                                // Only http URLs are played. Otherwise a failure toast is shown,
                                // while qualityIndex already points at the rejected row.
                                if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(videoUrl, 0,
                                            titleView.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.startVideo();
                                    if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                        com.squareup.picasso.Picasso.get().load(movie.getCover())
                                                .fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }
                                    // Each successful quality switch is another chance to show the
                                    // interstitial, subject to the timing rules in
                                    // showInterstitialAd.
                                    showInterstitialAd();
                                } else {
                                    Toast.makeText(PlayMovieActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }
                                playerLoadingLayout.setVisibility(View.GONE);
                                infoScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Exception e) {
                            Log.e("ANIME_PLAYER", "ERROR: " + e.toString());
                        }
                        // The dialog is dismissed on every path, including after an exception
                        // caught above.
                        dialog.dismiss();
                    }
                });
            } else {
                // Day-mode version of the handler above, using the default dialog theme.
                builder = new AlertDialog.Builder(PlayMovieActivity.this).setTitle(R.string.select_quality).setSingleChoiceItems(labels, qualityIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                videoPlayer.setVisibility(View.GONE);
                                playerLoadingLayout.setVisibility(View.VISIBLE);
                                videoUrl = sources.get(labels[which]).getSrc();
                                if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(videoUrl, 0,
                                            titleView.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.startVideo();
                                    if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                        com.squareup.picasso.Picasso.get().load(movie.getCover())
                                                .fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }
                                    showInterstitialAd();
                                } else {
                                    Toast.makeText(PlayMovieActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }
                                playerLoadingLayout.setVisibility(View.GONE);
                                infoScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Exception e) {
                            Log.e("ANIME_PLAYER", "ERROR: " + e.toString());
                        }
                        dialog.dismiss();
                    }
                });
            }
            builder.setNegativeButton(R.string.cancel, null).create().show();
        } else {
            // This happens both before the first stream resolves and when every lookup failed.
            Toast.makeText(PlayMovieActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Seeks 10 s ahead, clamped to the duration, then moves the progress display to the matching
     * percentage. Example: position 55000 ms with duration 60000 ms asks for 65000, which is
     * clamped to 60000 and gives 100. Seeking needs MediaPlayback.player to be non-null, and any
     * exception is ignored.
     */
    private void fastForward() {
        try {
            if (videoPlayer != null && MediaPlayback.player != null) {
                // seek forward 10s
                long nextPosition = MediaPlayback.getCurrentPosition() + 10000;
                if (nextPosition >= MediaPlayback.getDuration()) {
                    nextPosition = MediaPlayback.getDuration();
                }
                MediaPlayback.seekTo(nextPosition);
                long duration = MediaPlayback.getDuration();

                // Progress is a whole percentage, not milliseconds: 30000 of 120000 gives 25. A
                // zero duration is divided by 1 to avoid an ArithmeticException.
                int newPos = (int) (nextPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(newPos);
                videoPlayer.bottomProgressBar.setProgress(newPos);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Seeks 10 s back, clamped at 0, and updates the progress display the same way as fastForward.
     * Example: 4000 ms gives -6000, which is clamped to 0 and shows 0.
     */
    private void rewind() {
        try {
            if (videoPlayer != null && MediaPlayback.player != null) {
                // seek back 10s
                long nextPosition = MediaPlayback.getCurrentPosition() - 10000;
                if (nextPosition < 0) {
                    nextPosition = 0;
                }
                MediaPlayback.seekTo(nextPosition);
                long duration = MediaPlayback.getDuration();

                // Same percentage mapping as fastForward; with a zero duration any position over 0
                // would give a figure above 100.
                int newPos = (int) (nextPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(newPos);
                videoPlayer.bottomProgressBar.setProgress(newPos);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens an email chooser whose body carries chapterIndex, groupIndex and the movie name, so a
     * reported episode can be located by group and position.
     */
    private void reportBrokenLink() {
        try {
            String Subject = "Free Anime VietSub";
            String body = "Báo cáo tập phim bị hỏng: \n" + "Tập " + chapterIndex + " | " + groupIndex + " trong phim " + movie.getName() + " tại SV1";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            // Thrown by startActivity when no app can handle the chooser intent.
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Advances within the current group only. On the last index a toast is shown and no other
     * group is opened.
     */
    private void playNextEpisode() {
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            if (chapterIndex < chapters.size() - 1) {
                playEpisode(chapters.get(chapterIndex + 1), chapterIndex + 1);
            } else {
                Toast.makeText(PlayMovieActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (groupIndex != playingGroupIndex) {
            groupIndex = playingGroupIndex;
            chapters.clear();
            chapters.addAll(groups.get(groupIndex).getChapterArrayList());
            playlistAdapter.setSelectedGroup(groupIndex);
            chapterAdapter.setCurrentGroup(groupIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors playNextEpisode: index 0 shows a toast rather than stepping back into an earlier
     * group.
     */
    private void playPreviousEpisode() {
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            if (chapterIndex > 0) {
                playEpisode(chapters.get(chapterIndex - 1), chapterIndex - 1);
            } else {
                Toast.makeText(PlayMovieActivity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches DownloadManager and registers both download receivers for the activity's lifetime;
     * onDestroy unregisters them. Exceptions are ignored.
     */
    private void registerDownloadReceivers() {
        try {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        } catch (Exception e) {
        }
    }

    private void startDownload() {
        try {
            if (videoUrl != null && !videoUrl.isEmpty()) {
                // Runtime permission checks apply from API 23. Below that, the manifest grant is
                // assumed and the download is queued at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(PlayMovieActivity.this, permissions)) {
                        // Request code 1 is the only case handled in onRequestPermissionsResult,
                        // which queues the download itself once permission is granted.
                        ActivityCompat.requestPermissions(PlayMovieActivity.this, permissions, 1);
                        return;
                    }
                }
                // Reached only when the storage permission is already held or the API level is
                // under 23.
                enqueueDownload();
            } else {
                Toast.makeText(PlayMovieActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(PlayMovieActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues the current videoUrl with DownloadManager when external storage is writable, and
     * shows a toast with the outcome either way. The target is "/Anime
     * VietSub/<movieName>-<episodeName>.mp4" under AppUtils.downloadDirectory, so a repeat
     * download of the same episode targets the same name.
     */
    private void enqueueDownload() {
        int rs = R.string.not_write_storage;
        if (AppUtils.isExternalStorageWritable()) {
            String name = movieName + "-" + episodeName;
            @SuppressWarnings("ConstantConditions") Uri uri = Uri.parse(videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Allows mobile and Wi-Fi but not roaming, and the completion notification stays until
            // the user dismisses it.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.downloading) + " " + name)
                    .setDescription(movie.getDescription())
                    .setVisibleInDownloadsUi(true)
                    .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime VietSub/" + name + ".mp4");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // enqueue returns at once; progress and completion are reported by the system, and
            // completion also reaches downloadCompleteReceiver.
            downloadManager.enqueue(request);
            // Starting a download is another point where the interstitial may be shown.
            showInterstitialAd();
            rs = R.string.start_download;
        }
        Toast.makeText(PlayMovieActivity.this, rs, Toast.LENGTH_SHORT).show();
    }

    /**
     * These two listener callbacks and onEpisodeSelected do nothing here; only onEpisodeClick
     * starts playback.
     */
    @Override
    public void onListUpdated() {
        // Not implement
    }

    @Override
    public void onListReset() {
        // Not implement
    }

    @Override
    public void onEpisodeSelected(EpisodeItem item) {

    }

    /**
     * Called by ChapterAdapter with the item and its index in chapters, and that index becomes the
     * new chapterIndex.
     */
    @Override
    public void onEpisodeClick(EpisodeItem item, int index) {
        playEpisode(item, index);
    }

    /**
     * Ignores indexes outside groups and reselection of the current group. groupIndex is updated
     * before the loader runs because WatchedSaver and the loader both read it.
     */
    @Override
    public void onGroupSelected(int groupIndex) {
        if (groups.size() > groupIndex && this.groupIndex != groupIndex) {
            this.groupIndex = groupIndex;
            new EpisodeGroupLoader(groupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Play callback
     */
    class PlayerCallback implements PlayerEventListener {
        private PlayerCallback() {
        }

        @Override
        public void onEvent(int event, Object data, int audioFocusChange, Object... aobj) {
            // Only codes 6 and 13 to 16 have effects; all other events are ignored.
            switch (event) {
                // Runs the auto-play check before moving to the next episode.
                case 6:
                    // playback finished: go on only when auto play is checked
                    playNextIfAutoPlay();
                    break;
                // Same path as the next-episode button.
                case 13:
                    playNextEpisode();
                    break;
                // Only the player's events reach the previous-episode path; no button here is
                // wired to it.
                case 14:
                    playPreviousEpisode();
                    break;
                // Same 10-second rewind as the rewind button.
                case 15:
                    rewind();
                    break;
                // Same 10-second forward seek as the forward button.
                case 16:
                    fastForward();
                    break;
            }
        }
    }

    /**
     * Load playlist async
     */
    class EpisodeListLoader extends AsyncTask<String, Void, Boolean> {
        /**
         * Loads the movie page given as the task argument, rebuilds allChapters, groups and
         * chapters, and then starts playback of movieLink.
         */
        private EpisodeListLoader() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the player until the first PlaybackResolver makes it visible again.
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Lists are cleared on the worker thread while the adapters from an earlier run may
            // still point at them.
            allChapters.clear();
            chapters.clear();
            groups.clear();
            watchedMap.clear();
            try {
                if (movie != null && movie.getLink() != null) {
                    // History is read before the network check, so watched markers are filled even
                    // when the device is offline.
                    HashMap<String, String> watchedHashMap = historyDb.getWatched(movie.getLink());
                    watchedMap.putAll(watchedHashMap);
                }
                // Returning false makes onPostExecute show the no-connection toast; the empty
                // lists still get adapters.
                if (!AppUtils.isNetworkAvailable(PlayMovieActivity.this)) {
                    return false;
                }
                // The playlist is the list items under the watch-film body; each row must contain
                // a link, and rows without one are skipped.
                String data = ApiClient.getInstance().fetch(strings[0], null);
                Document doc = Jsoup.parse(data);
                if (doc != null) {
                    Elements rows = doc.select("#ah-container .ah-watch-film div.ah-wf-body ul li");
                    for (Element row : rows) {
                        EpisodeItem item = new EpisodeItem();
                        Element episodeElm = row.getElementsByTag("a").first();
                        if (episodeElm != null) {
                            String link = episodeElm.attr("href");
                            String name = episodeElm.text();
                            item.setLink(link);
                            item.setName(name);
                            allChapters.add(item);
                        }
                    }
                }

                // Splits episodes into groups of 100 plus one remainder group. Example: 250
                // episodes give count 2 and remainder 50, which is groups 1-100, 101-200 and
                // 201-250; 80 episodes give count 0 and a single group.
                if (allChapters != null && allChapters.size() > 0) {
                    int count = allChapters.size() / 100;
                    int remainder = allChapters.size() % 100;
                    // idx carries across the loop into the remainder block, so each episode lands
                    // in exactly one group.
                    if (count > 0) {
                        int idx = 0;
                        for (int i = 1; i <= count; i++) {
                            EpisodeGroup group = new EpisodeGroup();
                            ArrayList<EpisodeItem> arrayList = new ArrayList<>();
                            // Upper bound for this group: group 1 takes indexes 0 to 99, group 2
                            // takes 100 to 199.
                            int groupEnd = i * 100;
                            while (idx < groupEnd) {
                                arrayList.add(allChapters.get(idx));
                                idx++;
                            }
                            if (arrayList.size() > 0) {
                                group.setChapterArrayList(arrayList);
                                String name = getResources().getString(R.string.episode) + " " + arrayList.get(0).getName() + " - " + arrayList.get(arrayList.size() - 1).getName();
                                group.setName(name);
                                groups.add(group);
                            }
                        }
                        // The remainder group is only made when the size is not a multiple of 100.
                        if (remainder > 0) {
                            EpisodeGroup group = new EpisodeGroup();
                            ArrayList<EpisodeItem> arrayList = new ArrayList<>();
                            while (idx < allChapters.size()) {
                                arrayList.add(allChapters.get(idx));
                                idx++;
                            }
                            if (arrayList.size() > 0) {
                                group.setChapterArrayList(arrayList);
                                String name = getResources().getString(R.string.episode) + " " + arrayList.get(0).getName() + " - " + arrayList.get(arrayList.size() - 1).getName();
                                group.setName(name);
                                groups.add(group);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes the single group holds allChapters itself
                        // rather than a copy.
                        EpisodeGroup group = new EpisodeGroup();
                        group.setChapterArrayList(allChapters);
                        String name = getResources().getString(R.string.episode) + " " + allChapters.get(0).getName() + " - " + allChapters.get(allChapters.size() - 1).getName();
                        group.setName(name);
                        groups.add(group);
                    }

                    // The screen opens on the first group. The "group-chapter" key below uses the
                    // current fields, "0-0" on first load, so the opening episode is marked
                    // watched.
                    if (groups.size() > 0) {
                        ArrayList<EpisodeItem> firstGroupChapters = groups.get(0).getChapterArrayList();
                        chapters.addAll(firstGroupChapters);
                        // Update history
                        if (!historyDb.isWatched(movie.getLink(), groupIndex + "-" + chapterIndex)) {
                            // Written to the store and to watchedMap so the adapter created in
                            // onPostExecute already shows the marker.
                            historyDb.addWatched(movie.getLink(), groupIndex + "-" + chapterIndex);
                            watchedMap.put(groupIndex + "-" + chapterIndex, groupIndex + "-" + chapterIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any parse or fetch exception still returns true, so only a missing network produces
            // the connection toast.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(PlayMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // Titles the bar and episodeName after the first episode of the first group, which the
            // download file name uses until another episode is picked.
            if (chapters.size() > 0) {
                String title = getResources().getString(R.string.episode) + " " + chapters.get(0).getName();
                episodeName = getResources().getString(R.string.episode) + "-" + chapters.get(0).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
            // New adapters are built on every run and share the lists filled above, plus
            // watchedMap for the markers.
            playlistAdapter = new GroupAdapter(PlayMovieActivity.this, groups, PlayMovieActivity.this);
            playlistView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();

            chapterAdapter = new ChapterAdapter(PlayMovieActivity.this, chapters, PlayMovieActivity.this, watchedMap);
            chapterRecycler.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();

            playlistProgress.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            // The first playback resolves the intent's link, not an episode link from the list;
            // without one the episode-broken toast is shown.
            if (movieLink != null && !movieLink.isEmpty()) {
                new PlaybackResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
            } else {
                Toast.makeText(PlayMovieActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Load playback async
     */
    class PlaybackResolver extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and handed to sources, videoUrl and qualityIndex on the main
        // thread, so an earlier episode's lookup cannot mix into this one.
        private final HashMap<String, VideoSource> resolved = new HashMap<>();
        private String resolvedUrl;
        private int resolvedIndex = 0;

        /**
         * Resolves the link passed in and, back on the main thread, unless a later resolver has
         * started, makes the result videoUrl and sets up the player with it.
         */
        private PlaybackResolver() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeResolver = this;
            // The download, forward and rewind buttons stay disabled until a playable URL is
            // found.
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Check connection
                if (!AppUtils.isNetworkAvailable(PlayMovieActivity.this)) {
                    return false;
                }

                // Only this episode's links fill this resolver's own map.
                boolean isJsonLinks = parseStreamLinks(strings[0], resolved);

                // Fall back to the backup servers
                if (resolved.size() <= 0) {
                    // The backup servers are tried only when the page scrape added nothing.
                    // Partial results, such as 360p alone, skip the fallback.
                    loadSources(strings[0], resolved);
                }

                // When no source exists, resolvedUrl stays null.
                if (resolved.size() > 0) {
                    // After a 720p hit, the first source whose live flag reads "true" is taken and
                    // resolvedIndex records where it sits in the map order.
                    if (isJsonLinks) {
                        int n = 0;
                        for (Map.Entry<String, VideoSource> e : resolved.entrySet()) {
                            VideoSource source = e.getValue();
                            String isLive = source.getLive().toLowerCase();
                            if (isLive.equals("true")) {
                                resolvedUrl = source.getSrc();
                                resolvedIndex = n;
                                break;
                            }
                            n++;
                        }
                    } else {
                        // Without a 720p hit, the first entry in HashMap order is used, which need
                        // not be the lowest or highest quality.
                        int n = 0;
                        for (Map.Entry<String, VideoSource> e : resolved.entrySet()) {
                            VideoSource source = e.getValue();
                            resolvedUrl = source.getSrc();
                            resolvedIndex = n;
                            break;
                        }
                    }
                }

                // Links on a Drive or Docs host are replaced by whatever
                // AppUtils.getDriveDirectLink returns.
                if (resolvedUrl != null && (resolvedUrl.contains("drive.google.com") || resolvedUrl.contains("docs.google.com"))) {
                    resolvedUrl = AppUtils.getDriveDirectLink(resolvedUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Exceptions are swallowed and still report true, so a failed lookup reaches
            // onPostExecute as the episode-broken toast rather than the connection toast.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (activeResolver != this) {
                return;
            }
            sources = resolved;
            videoUrl = resolvedUrl;
            qualityIndex = resolvedIndex;
            if (!result) {
                Toast.makeText(PlayMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // Only a non-empty http URL is played; anything else leaves the player hidden and
            // shows the episode-broken toast.
            if (videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")) {
                // The menu may not exist yet when this runs, hence the null check;
                // onCreateOptionsMenu starts the item hidden.
                if (downloadMenuItem != null) {
                    downloadMenuItem.setVisible(true);
                }
                downloadButton.setEnabled(true);
                forwardButton.setEnabled(true);
                rewindButton.setEnabled(true);
                final String title = titleView.getText().toString();
                // The action bar title, which WatchedSaver sets to the episode name, is preferred
                // as the player title over the movie title view.
                String newTitle;
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null)
                    newTitle = getSupportActionBar().getTitle().toString();
                else
                    newTitle = title;
                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.reset();
                videoPlayer.setUp(videoUrl, 0, newTitle);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.startVideo();
                // The cover image is loaded into the player's image view only when the movie has a
                // non-empty cover URL.
                if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                    com.squareup.picasso.Picasso.get().load(movie.getCover())
                            .fit().centerCrop().into(videoPlayer.thumbImageView);
                }
            } else {
                Toast.makeText(PlayMovieActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
            // The loading overlay is hidden on both outcomes.
            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Load group episode
     */
    class EpisodeGroupLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the activity's groupIndex; onGroupSelected sets both to the same value before
         * this task starts.
         */
        private int groupIndex;

        public EpisodeGroupLoader(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar stays up until onPostExecute refreshes both adapters.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Swaps the grid's backing list in place, so the existing ChapterAdapter shows the new
            // group once it is notified below.
            chapters.clear();
            playlistAdapter.setSelectedGroup(groupIndex);
            // onGroupSelected has already checked that the index is in range.
            ArrayList<EpisodeItem> groupChapters = groups.get(groupIndex).getChapterArrayList();
            chapters.addAll(groupChapters);
            // The activity's field is used here while setSelectedGroup above uses this task's
            // copy; the two are equal.
            chapterAdapter.setCurrentGroup(PlayMovieActivity.this.groupIndex);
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
     * Save watched episode
     */
    class WatchedSaver extends AsyncTask<Void, Void, Void> {
        /**
         * Stores the episode for the title in onPostExecute and its index in chapters for the
         * watched key.
         */
        private EpisodeItem episode;
        private int chapterLoc;

        public WatchedSaver(EpisodeItem item, int loc) {
            episode = item;
            chapterLoc = loc;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Builds the key from the activity's current groupIndex at run time, so the key names
            // the group in view when the task runs. The key is stored once in both history and
            // watchedMap, then the adapter gets the updated map.
            if (movie != null && movie.getLink() != null && !historyDb.isWatched(movie.getLink(), groupIndex + "-" + chapterLoc)) {
                historyDb.addWatched(movie.getLink(), groupIndex + "-" + chapterLoc);
                watchedMap.put(groupIndex + "-" + chapterLoc, groupIndex + "-" + chapterLoc);
                chapterAdapter.setWatchedMap(watchedMap);
            }
            // The playing markers are set even when the episode was already watched, so the
            // highlight follows every selection.
            chapterAdapter.setPlayingChapter(chapterLoc);
            chapterAdapter.setPlayingGroup(groupIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The action bar title set here is what PlaybackResolver later passes as the player
            // title when it finishes afterwards.
            String title = getResources().getString(R.string.episode) + " " + episode.getName();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same index logic as playNextEpisode, but it only acts while the auto-play box is checked,
     * and it is called from PlayerCallback.
     */
    private void playNextIfAutoPlay() {
        if (autoPlayCheck.isChecked()) {
            if (chapters != null && chapters.size() > 0) {
                restorePlayingGroup();
                if (chapterIndex < chapters.size() - 1) {
                    playEpisode(chapters.get(chapterIndex + 1), chapterIndex + 1);
                } else {
                    Toast.makeText(PlayMovieActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Init ads banner
     */
    private void loadBannerAd() {
        // A banner is built only when the ads level is above 1. The layout is shown once an ad
        // loads and hidden when loading fails.
        long adsLevel = AppUtils.getAdsLevel(this);
        if (adsLevel > 1) {
            try {
                adView = new AdView(this);
                // Full width with automatic height, so the banner fits the screen width.
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                adView.setAdUnitId(getResources().getString(R.string.ads_banner));
                adsBannerLayout.addView(adView);
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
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
                        // Hidden so an empty banner strip does not take space.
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
            } catch (Exception e) {
            }
        }
    }

    /**
     * Init Interstitial
     */
    private void loadInterstitialAd() {
        // Created regardless of the ads level; showInterstitialAd checks the level before showing.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // The click time feeds showInterstitialAd, which shows nothing for the following
                // hour.
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }

            @Override
            public void onAdClosed() {
                // A closed ad is used up, so a new one is requested right away for the next show
                // point.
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
        // First load request, made during initData.
        requestInterstitialAd();
    }

    private void requestInterstitialAd() {
        // Guards against a call made before loadInterstitialAd has created the ad.
        if (interstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Show the interstitial ad when it is loaded and enough time has passed
     */
    private void showInterstitialAd() {
        // Shows the loaded interstitial only when the ads level is above 1 and the timing rules
        // pass, then stores the show time. Every call also passes the prefs field, so it must not
        // run before initData.
        long level = AppUtils.getAdsLevel(this);
        // -1 means no interstitial has been shown yet.
        long time = prefs.getLong("time_visible", -1L);
        long defaultVl = 1;
        // Whole minutes since the last show, by integer division: 90 s gives 1, which is not above
        // defaultVl, so nothing shows; 130 s gives 2, which passes.
        long secMinus = (System.currentTimeMillis() - time) / (1000 * 60);
        long adClickTime = prefs.getLong("ads_full_click", -1L);
        // Whole hours since the last ad click: 30 minutes gives 0, which blocks the ad; 61 minutes
        // gives 1, which allows it.
        long timeMinus = (System.currentTimeMillis() - adClickTime) / (1000 * 60 * 60);
        if (level > 1) {
            // A recorded click blocks ads for an hour. After that the usual minute gap applies,
            // and a successful show clears the click record.
            if (adClickTime != -1L) {
                if (timeMinus < 1) {
                    return;
                } else if (time != -1L) {
                    if (secMinus > defaultVl && interstitialAd != null && interstitialAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        prefsEditor.putLong("ads_full_click", -1L);
                    } else return;
                } else if (interstitialAd != null && interstitialAd.isLoaded()) {
                    // First show after a click: only the ad's loaded state matters.
                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    prefsEditor.putLong("ads_full_click", -1L);
                } else return;
            } else {
                // With no recorded click, only the gap since the last show and the loaded state
                // decide.
                if (time != -1L) {
                    if (secMinus > defaultVl && interstitialAd != null && interstitialAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                    } else return;
                } else if (interstitialAd != null && interstitialAd.isLoaded()) {
                    prefsEditor.putLong("time_visible", System.currentTimeMillis());
                } else return;
            }
            // Only reached on a passing path, since every failing branch returns earlier; the new
            // timestamps are saved before the ad opens.
            prefsEditor.apply();
            interstitialAd.show();
        }
    }

    /**
     * Apply night mode
     */
    @SuppressWarnings("deprecation")
    private void applyNightTheme(int displayMode) {
        // Only mode 1 changes colours; the day look comes from the layout and the colour set in
        // onCreate.
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView looks up its views.
        setContentView(R.layout.activity_play_movie);

        // The tracker is used in onResume for screen-view hits.
        tracker = ((MyApplication) getApplication()).getDefaultTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Day-mode bar colour, replaced later by applyNightTheme when displayMode is 1.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Order matters: views first, then data (which fills those views and starts loading), then
        // listeners, then the theme, which needs views and displayMode.
        initView();
        initData();
        initListener();
        applyNightTheme(displayMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        downloadMenuItem = menu.findItem(R.id.downloadAnime);
        // Hidden until PlaybackResolver finds a playable URL and makes it visible.
        downloadMenuItem.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in registerDownloadReceivers and are released here with
        // the activity.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        if (downloadStartReceiver != null)
            unregisterReceiver(downloadStartReceiver);
        // The banner exists only when the ads level allowed it, hence the null check.
        if (adView != null) adView.destroy();
        JZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When this static check returns true, the back press stops here and the activity stays
        // open.
        if (JZVideoPlayer.backPress()) return;
        // Leaving the screen is another show point for the interstitial.
        showInterstitialAd();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The download item uses the same path as the download button.
        if (item.getItemId() == R.id.downloadAnime) {
            startDownload();
        } else {
            // Every other item, including the up arrow enabled in onCreate, may show an ad and
            // then closes the screen.
            showInterstitialAd();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by comparing against the stored view references that initListener registered.
        if (view == moreView) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if (view == closeButton) {
            movieInfoLayout.setVisibility(View.GONE);
        } else if (view == qualityButton) {
            showQualityDialog();
        } else if (view == forwardButton) {
            fastForward();
        } else if (view == rewindButton) {
            rewind();
        } else if (view == bugButton) {
            reportBrokenLink();
        } else if (view == nextChapterButton) {
            playNextEpisode();
        } else if (view == downloadButton) {
            startDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in startDownload.
            case 1:
                int rs = R.string.grant_permission;
                // Rebuilds the same request as enqueueDownload, so changes to the file name or
                // network rules must be made in both places.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    String name = movieName + "-" + episodeName;
                    // Uses videoUrl as it is when the grant arrives, so a new episode started in
                    // between would be the one downloaded.
                    @SuppressWarnings("ConstantConditions") Uri uri = Uri.parse(videoUrl);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.downloading) + " " + name)
                            .setDescription(movie.getDescription())
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime VietSub/" + name + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Uses the DownloadManager stored by registerDownloadReceivers.
                    downloadManager.enqueue(request);
                    showInterstitialAd();
                    rs = R.string.start_download;
                }
                Toast.makeText(PlayMovieActivity.this, rs, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called whenever the activity leaves the foreground.
        JZVideoPlayer.releaseAllVideos();
        // Writes the same static values as initData so that a later resume starts from the same
        // setup.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, including returns from the email chooser or
        // the permission dialog.
        tracker.setScreenName("PlayMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
