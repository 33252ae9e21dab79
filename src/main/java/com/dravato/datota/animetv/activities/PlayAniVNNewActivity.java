/*
 * Plays the episodes of one anime. The intent supplies an AnimeItem and a watch-page link;
 * EpisodeListLoader scrapes that page into one episode list per server, splits the first server's
 * list into groups of at most 100, and hands groups and episodes to two RecyclerView adapters.
 * Choosing an episode goes through playEpisode, which runs EpisodeLoader to record the watched
 * mark and SourceLoader to fetch quality sources, pick a default URL and start the player. The
 * lists episodes, seasons and chapters, the sources map and the indices are shared by the UI
 * thread and AsyncTasks on the thread pool. onCreate must run initViews before initData, and
 * applyNightTheme last, because each step reads views or data the one before it set.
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
import java.util.Iterator;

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

public class PlayAniVNNewActivity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener, GroupSelectListener{

    private MyJZVideoPlayerStandard videoPlayer;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private RecyclerView playlistView;
    private ProgressBar playlistProgress;
    private LinearLayout loadingPlayerLayout;
    private GroupAdapter seasonAdapter;
    private ChapterAdapter episodeAdapter;
    /**
     * Groups built from episodes in blocks of 100, in page order; seasonAdapter renders this list
     * object, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<EpisodeGroup> seasons;
    /**
     * Every episode of the currently selected server, in the order the page lists them. It is
     * refilled with addAll, so callers must clear it first.
     */
    private ArrayList<EpisodeItem> episodes;
    /**
     * Only the episodes of the selected group; episodeIndex is a position in this list, and
     * episodeAdapter renders this same list object.
     */
    private ArrayList<EpisodeItem> chapters;
    private RecyclerView.LayoutManager chapterLayoutManager;
    private ProgressBar loadingBar;
    private RecyclerView chapterList;
    private TextView titleVideo, viewCount, moreButton, contentMovie, titleMovie, serverText;
    private LinearLayout nextChapterButton, infoMovieLayout;
    private LinearLayout downloadButton, qualityButton, bugButton;
    private ScrollView infoScroll;
    private LinearLayout serverButton, rewindButton, forwardButton;
    private ImageView closeButton;
    private RelativeLayout videoInfoLayout;
    private String link;
    private AnimeItem anime;
    private String episodeLabel = "", animeName = "";
    /**
     * qualityIndex is a position in the iteration order of sources.values() and preselects an item
     * in the quality dialog; episodeIndex is the playing episode's position in chapters.
     */
    private int qualityIndex = 0, episodeIndex = 0;
    private ArrayList<String> serverNames;
    /**
     * Position in serverNames and, as a decimal string, the key into serverEpisodeMap. The default
     * of 0 matches server "0", which EpisodeListLoader loads first.
     */
    private int serverIndex;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read from the "display_mode" preference with default 0; only 1 switches the theme and the
     * dialogs to night styles.
     */
    private int displayMode;
    /**
     * Position in seasons of the displayed group; the first half of every watched key
     * "group-episode".
     */
    private int seasonIndex = 0;
    /**
     * Position in seasons of the group that holds the playing episode; it differs from seasonIndex
     * after another group or server is shown.
     */
    private int playingSeasonIndex = 0;
    private LinearLayout mainInfoLayout, mainPlaylistLayout, mainEpisodeLayout;
    private TextView episodeTitle, playlistTitle;
    /**
     * Playable sources keyed by quality label. parseVideoSources only adds a label that is not
     * present yet, so the first entry per label wins; playEpisode and a server switch clear it.
     */
    private HashMap<String, VideoSource> sources;
    /**
     * Number of the latest SourceLoader started; an older loader leaves the shared state alone.
     */
    private volatile int sourceRequest;
    /**
     * URL shared by the player, the quality dialog and downloads. It stays null until SourceLoader
     * or the quality dialog sets one, and playEpisode resets it to null.
     */
    private String currentUrl;
    /**
     * Link of the episode whose anchor carries the "active" class on the watch page, or the first
     * episode's link as a fallback; SourceLoader starts with it.
     */
    private String currentEpisodeLink;
    /**
     * Watched marks keyed and valued by "group-episode", e.g. "0-3" for position 3 of group 0;
     * ChapterAdapter gets this map object.
     */
    private HashMap<String, String> watchedMap;
    /**
     * Episode list per server, keyed "0", "1", ... in the order the page lists the servers.
     */
    private HashMap<String, ArrayList<EpisodeItem>> serverEpisodeMap;
    private CheckBox autoPlayCheck;
    private InterstitialAd interstitialAd;
    private AdView adView;
    private LinearLayout adsBannerLayout;
    private DownloadManager downloadManager = null;
    private Tracker tracker;
    private WatchHistoryStore watchProgress;
    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE in registerDownloadReceivers and unregistered in
     * onDestroy. The toast text reads anime's name, so it relies on the intent having carried an
     * anime.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + anime.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Registered for ACTION_NOTIFICATION_CLICKED and unregistered in onDestroy alongside the
     * completion receiver. It shows a toast built from the anime's name.
     */
    private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + anime.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Fills sources for one episode page and reports whether an array entry labelled "360..." was
     * seen. The id sent to the source API is the text between the last '/' and ".html", e.g.
     * ".../abc-12.html" gives "abc-12". A link without ".html" makes substring throw, and the
     * exception reaches SourceLoader's catch. Runs on a background thread.
     */
    private boolean parseVideoSources(String msg) {
        boolean isLive = false;
        String url = LinkHelper.getSourceApiUrl();
        String id = msg.substring(msg.lastIndexOf("/") + 1, msg.indexOf(".html"));
        // When no source API URL is configured, nothing is requested and the result is false with
        // sources unchanged.
        if (url != null && !url.isEmpty()) {
            String json = ApiClient.getInstance().requestSource(url, id, "anivnid");
            if (json != null) {
                try {
                    String content = "";
                    try {
                        // The response is sliced as text rather than parsed whole. It takes what
                        // lies between "sources:" and "image:", or between "file:" and "image:"
                        // when "sources:" is missing or does not come first. The +9 and +6 skip
                        // the marker plus one following character; e.g. with "sources:" at index
                        // 10 the slice starts at 19.
                        if (json.indexOf("sources:") != -1 && json.indexOf("sources:") < json.indexOf("image:")) {
                            content = json.substring(json.indexOf("sources:") + 9, json.indexOf("image:"));
                        } else {
                            content = json.substring(json.indexOf("file:") + 6, json.indexOf("image:"));
                        }
                    } catch (Exception e) {
                    }
                    // If the slicing above threw, content is still "" and the isEmpty check below
                    // skips all parsing, so the method returns false.
                    content = content.trim();
                    if (!content.isEmpty()) {
                        if (!content.contains("]")) {
                            content = content.replace("\"", "");
                            content = content.replace(",", "");
                            if (content.startsWith("http")) {
                                VideoSource videoSource = new VideoSource();
                                videoSource.setSrc(content);
                                videoSource.setQuality("Default");
                                videoSource.setLive("true");
                                if (!sources.containsKey("Default")) {
                                    sources.put("Default", videoSource);
                                }
                            }
                        } else {
                            // Otherwise the slice is a JSON array of objects with "file" and
                            // "label". Turning "]," into "]" drops a comma after the array so
                            // JSONArray accepts it. A missing key makes getString throw
                            // JSONException, which is caught below, and entries added before it
                            // stay in sources.
                            content = content.replace("],", "]");
                            JSONArray sourceArray = new JSONArray(content);
                            for (int i = 0; i < sourceArray.length(); i++) {
                                VideoSource hls;
                                JSONObject source = sourceArray.getJSONObject(i);
                                if (source.getString("file") != null) {
                                    if (source.getString("file").startsWith("http")) {
                                        hls = new VideoSource();
                                        hls.setSrc(source.getString("file"));
                                        hls.setQuality(source.getString("label"));
                                        // Labels starting with "360" get live "true" and set the
                                        // return flag; SourceLoader then prefers the first such
                                        // source as the default.
                                        if (source.getString("label").startsWith("360")) {
                                            hls.setLive("true");
                                            isLive = true;
                                            if (!sources.containsKey(source.getString("label")))
                                                sources.put(source.getString("label"), hls);
                                        } else {
                                            hls.setLive("false");
                                            if (!sources.containsKey(source.getString("label")))
                                                sources.put(source.getString("label"), hls);
                                        }
                                    } else if (source.getString("file").startsWith("//")) {
                                        hls = new VideoSource();
                                        hls.setSrc("http:" + source.getString("file"));
                                        hls.setQuality(source.getString("label"));
                                        if (source.getString("label").startsWith("360")) {
                                            hls.setLive("true");
                                            isLive = true;
                                            if (!sources.containsKey(source.getString("label")))
                                                sources.put(source.getString("label"), hls);
                                        } else {
                                            hls.setLive("false");
                                            if (!sources.containsKey(source.getString("label")))
                                                sources.put(source.getString("label"), hls);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isLive;

    }

    /**
     * Only mode 1 changes anything, so other modes keep the layout's own colours. It reads views
     * found in initViews and must run after it.
     */
    private void applyNightTheme(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainPlaylistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            mainEpisodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            infoMovieLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            titleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCount.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Switches playback to ep, whose position in chapters is index. The old currentUrl is passed
     * to JZVideoPlayer.clearSavedProgress(this, ...) before it is set to null. Clearing sources
     * keeps the previous episode's qualities out of the dialog. EpisodeLoader (watched mark, title)
     * goes to the thread pool and SourceLoader (sources, start of playback) to the serial executor,
     * and nothing orders one before the other.
     */
    private void playEpisode(EpisodeItem ep, int index) {
        episodeLabel = getResources().getString(R.string.episode) + "-" + ep.getName();
        // episodeLabel, set just above, is the name part later used for download file names.
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(this, currentUrl);
        currentUrl = null;
        episodeIndex = index;
        playingSeasonIndex = seasonIndex;
        sources.clear();
        new EpisodeLoader(ep, index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new SourceLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ep.getLink());
    }

    /**
     * Offers the labels of sources in map iteration order. Each label equals its map key, because
     * parseVideoSources stores every source under its own quality string, so a picked label is
     * looked up directly. qualityIndex came from the same iteration in SourceLoader, so the
     * preselected item matches while the map is unchanged.
     */
    private void showQualityDialog() {
        // Get available qualities
        final CharSequence[] qualities = new CharSequence[sources.size()];

        int i = 0;
        VideoSource videoSource;
        for (Iterator<VideoSource> it = sources.values().iterator(); it.hasNext(); i++) {
            videoSource = it.next();
            qualities[i] = videoSource.getQuality();
        }
        // i ends at the number of sources; zero means nothing was loaded for this episode, and
        // only a toast is shown.
        if (i > 0) {
            AlertDialog.Builder builder;
            if (displayMode == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_quality);

                // Night-styled copy of the handler below. Picking the item already selected only
                // dismisses the dialog. Any exception inside is swallowed, and the dialog is still
                // dismissed.
                builder.setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                // Start loading process
                                videoPlayer.setVisibility(View.GONE);
                                loadingPlayerLayout.setVisibility(View.VISIBLE);
                                // Select the chosen quality source
                                currentUrl = sources.get(qualities[which]).getSrc();

                                // Prepare the source
                                if (currentUrl != null && !currentUrl.isEmpty() && currentUrl.startsWith("http")) {

                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(currentUrl, 0, titleVideo.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    // The cover below is loaded only when the anime has a
                                    // non-empty cover URL.
                                    videoPlayer.startVideo();
                                    if (anime.getCover() != null && !anime.getCover().isEmpty()) {
                                        Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }

                                    // A quality switch is one of the points where a full-screen ad
                                    // may be shown, subject to showInterstitialIfDue's time
                                    // limits.
                                    showInterstitialIfDue();
                                } else {
                                    Toast.makeText(PlayAniVNNewActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }

                                // Stop loading process
                                loadingPlayerLayout.setVisibility(View.GONE);
                                // Scrolls back to the top so the restarted player is in view.
                                infoScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Exception e) {

                        }
                        dialogInterface.dismiss();
                    }
                });
            } else {
                builder = new AlertDialog.Builder(this).setTitle(R.string.select_quality);

                // Same steps as the night-mode handler above, with the default dialog style.
                builder.setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            if (qualityIndex != which) {
                                qualityIndex = which;
                                JZVideoPlayer.releaseAllVideos();
                                // Start loading process
                                videoPlayer.setVisibility(View.GONE);
                                loadingPlayerLayout.setVisibility(View.VISIBLE);
                                // Select the chosen quality source
                                currentUrl = sources.get(qualities[which]).getSrc();

                                // Prepare the source
                                if (currentUrl != null && !currentUrl.isEmpty() && currentUrl.startsWith("http")) {

                                    videoPlayer.setVisibility(View.VISIBLE);
                                    videoPlayer.setUp(currentUrl, 0, titleVideo.getText().toString());
                                    JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                    videoPlayer.startVideo();
                                    if (anime.getCover() != null && !anime.getCover().isEmpty()) {
                                        Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                    }

                                    showInterstitialIfDue();
                                } else {
                                    Toast.makeText(PlayAniVNNewActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                }

                                // Stop loading process
                                loadingPlayerLayout.setVisibility(View.GONE);
                                infoScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Exception e) {

                        }
                        dialogInterface.dismiss();
                    }
                });
            }
            // Cancel passes a null listener, so it only closes the dialog and leaves qualityIndex
            // and playback as they are.
            builder.setNegativeButton(R.string.cancel, null).create().show();
        } else {

            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a mail chooser whose body carries episodeIndex and seasonIndex (both zero-based
     * positions) and the anime's name. The message/rfc822 type limits the chooser to mail apps,
     * and with none installed the ActivityNotFoundException becomes a toast.
     */
    private void reportBrokenLink() {
        try {
            String msg = "B\u00e1o c\u00e1o t\u1eadp phim b\u1ecb h\u1ecfng: " + "\n" + "T\u1eadp "+episodeIndex+" | "+seasonIndex+" trong phim " + anime.getName() + " t\u1ea1i SV2";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Free Anime VietSub");
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(emailIntent, "B\u00e1o link h\u1ecfng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves within the current group only. With 250 episodes, group 0 holds positions 0–99, so at
     * episodeIndex 99 this shows chap_last instead of entering the next group. An empty chapters
     * list does nothing.
     */
    private void playNextEpisode() {
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < chapters.size() - 1) {
                int tmpIndex = episodeIndex + 1;
                EpisodeItem tmpEpisode = chapters.get(tmpIndex);
                playEpisode(tmpEpisode, tmpIndex);
            } else {

                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (seasonIndex != playingSeasonIndex && playingSeasonIndex < seasons.size()) {
            seasonIndex = playingSeasonIndex;
            chapters.clear();
            chapters.addAll(seasons.get(seasonIndex).getChapterArrayList());
            seasonAdapter.setSelectedPosition(seasonIndex);
            episodeAdapter.setGroupIndex(seasonIndex);
            seasonAdapter.notifyDataSetChanged();
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirror of playNextEpisode: at position 0 of the current group it shows chap_begin and does
     * not step back into the previous group.
     */
    private void playPreviousEpisode() {
        if (chapters != null && chapters.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex > 0) {
                int tmpIndex = episodeIndex - 1;
                EpisodeItem tmpEpisode = chapters.get(tmpIndex);
                playEpisode(tmpEpisode, tmpIndex);
            } else {

                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Seeks 10 seconds ahead, clamped to the duration, then writes the percent to both progressBar
     * and bottomProgressBar. Worked example: position 50000 ms and duration 200000 ms give 60000 ms
     * and 60000*100/200000 = 30. Nothing happens until MediaPlayback has a player, and any
     * exception is ignored.
     */
    private void fastForward() {
        try {
            if (videoPlayer != null && MediaPlayback.player != null) {
                long newTime = MediaPlayback.getCurrentPosition() + 10000;

                if (newTime >= MediaPlayback.getDuration()) {
                    newTime = MediaPlayback.getDuration();
                }

                MediaPlayback.seekTo(newTime);
                long duration = MediaPlayback.getDuration();
                // A duration of 0 is replaced by 1 so the percent division cannot divide by zero.
                if (duration == 0) {
                    duration = 1;
                }

                int progress = (int) (newTime * 100 / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Seeks 10 seconds back, clamped at 0; e.g. position 4000 ms becomes 0 and the bars show 0. It
     * uses the same duration guard and the same silent catch as fastForward.
     */
    private void rewind() {
        try {
            if (videoPlayer != null && MediaPlayback.player != null) {
                long newTime = MediaPlayback.getCurrentPosition() - 10000;

                if (newTime < 0) {
                    newTime = 0;
                }

                MediaPlayback.seekTo(newTime);
                long duration = MediaPlayback.getDuration();
                if (duration == 0) {
                    duration = 1;
                }

                int progress = (int) (newTime * 100 / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Lists serverNames in order with serverIndex preselected. Choosing another server empties
     * every list, refreshes both adapters, and lets EpisodeGroupBuilder refill them from that
     * server's entry in serverEpisodeMap. It resets seasonIndex to the first group but does not
     * change episodeIndex and does not stop the current playback.
     */
    private void showServerDialog() {
        final CharSequence[] servers = new CharSequence[serverNames.size()];
        for (int i = 0; i < serverNames.size(); i++) {
            servers[i] = serverNames.get(i);
        }

        AlertDialog.Builder serverBuilder;
        if (displayMode == 1) {
            serverBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_server);
            serverBuilder.setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (serverIndex != which) {
                        serverIndex = which;
                        try {
                            serverText.setText(serverNames.get(serverIndex));
                            // The lists must be emptied before EpisodeGroupBuilder runs, because
                            // it appends with addAll and would otherwise add the new server's
                            // episodes behind the old ones.
                            episodes.clear();
                            seasons.clear();
                            chapters.clear();
                            sources.clear();
                            seasonIndex = 0;
                            seasonAdapter.setSelectedPosition(0);
                            episodeAdapter.setGroupIndex(0);
                            episodeAdapter.notifyDataSetChanged();
                            seasonAdapter.notifyDataSetChanged();
                            // The adapters already render the emptied lists, and
                            // EpisodeGroupBuilder's onPostExecute notifies them again once the new
                            // lists are filled.
                            new EpisodeGroupBuilder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dialogInterface.dismiss();
                }
            });
        } else {
            // Same handler as the night branch, with the default dialog style.
            serverBuilder = new AlertDialog.Builder(this).setTitle(R.string.select_server);
            serverBuilder.setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (serverIndex != which) {
                        serverIndex = which;
                        try {
                            serverText.setText(serverNames.get(serverIndex));
                            episodes.clear();
                            seasons.clear();
                            chapters.clear();
                            sources.clear();
                            seasonIndex = 0;
                            seasonAdapter.setSelectedPosition(0);
                            episodeAdapter.setGroupIndex(0);
                            episodeAdapter.notifyDataSetChanged();
                            seasonAdapter.notifyDataSetChanged();
                            new EpisodeGroupBuilder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        serverBuilder.setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Sets the downloadManager used by downloadVideo and onRequestPermissionsResult. It is called
     * once from initData, and onDestroy unregisters both receivers, so it has to have run before
     * the activity is destroyed.
     */
    private void registerDownloadReceivers() {
        // Set downloading reference
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // Register receiver for active download complete
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, completeFilter);

        // Register receiver which only for notification click method
        IntentFilter startFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadStartedReceiver, startFilter);
    }

    private void requestDownload() {
        // Check link and permission before downloading
        try {
            // A download needs a chosen URL; before SourceLoader or the quality dialog sets
            // currentUrl this only shows a toast.
            if (currentUrl == null || currentUrl.isEmpty()) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            } else {
                // On API 23 and above, WRITE_EXTERNAL_STORAGE is requested at run time with
                // request code 1. The answer arrives in onRequestPermissionsResult, which enqueues
                // the download itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    // Check if permission granted yet
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        // If not, ask for permission
                        ActivityCompat.requestPermissions(this, permissions, 1);
                    } else {
                        // If yes, start downloading directly
                        downloadVideo();
                    }
                } else {
                    // Ignore permission check on older version
                    // and start downloading directly
                    downloadVideo();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enqueues currentUrl with DownloadManager when external storage is writable. The file is
     * "/Anime VietSub/<animeName>-<episodeLabel>.mp4" in AppUtils.downloadDirType. episodeLabel is
     * "<episode string>-<episode name>", so the name has two dashes.
     */
    private void downloadVideo() {
        int messageId;
        // If device support storage, proceed downloading process
        if (AppUtils.isStorageWritable()) {
            String fanme = animeName + "-" + episodeLabel;
            // Allows both mobile and Wi-Fi, while setAllowedOverRoaming(false) below blocks
            // roaming.
            int DOWNLOAD_FLAG = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
            Uri linkuri = Uri.parse(currentUrl);
            DownloadManager.Request request = new DownloadManager.Request(linkuri);
            request.setAllowedNetworkTypes(DOWNLOAD_FLAG)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.downloading) + " " + fanme)
                    .setDescription(anime.getDescription())
                    .setVisibleInDownloadsUi(true)
                    .setDestinationInExternalPublicDir(AppUtils.downloadDirType, "/Anime VietSub/" + fanme + ".mp4");
            request.allowScanningByMediaScanner();
            // The notification stays visible after completion, and so does the system
            // download-complete broadcast that downloadCompleteReceiver turns into a toast.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Enqueue download process
            downloadManager.enqueue(request);

            // An ad may follow a started download, but only after enqueue has succeeded.
            showInterstitialIfDue();

            messageId = R.string.start_download;
        } else {
            messageId = R.string.not_write_storage;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private void loadBannerAd() {
        // The banner is built only when AppUtils reports an ads level above 1. Any setup exception
        // is ignored, which leaves the activity without a banner.
        if (AppUtils.getAdsLevel(this) > 1) {
            try {
                // Setup banner ad
                adView = new AdView(this);
                // FULL_WIDTH with AUTO_HEIGHT lets the ad fill the container width at whatever
                // height the SDK chooses.
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                adView.setAdUnitId(getResources().getString(R.string.ads_banner));

                // Add banner to layout container
                adsBannerLayout.addView(adView);

                // Register ad listener
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    // The container's visibility follows the ad: it is hidden on failure here and
                    // shown in onAdLoaded, so an empty banner slot never stays on screen.
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Hide banner layout if failed to load
                        adsBannerLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Only show banner when loaded
                        adsBannerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });

                // Request new ad
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                adView.loadAd(adRequest);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Creates the interstitial once per activity and starts loading it. The listener keeps one ad
     * ready by requesting a fresh one whenever the shown ad closes.
     */
    private void loadInterstitialAd() {
        // Initialize ad process
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));

        // Request a new ad after the current one is closed
        interstitialAd.setAdListener(new AdListener() {
            // Clicking the ad stores the time under "ads_full_click". showInterstitialIfDue reads
            // it and holds back further interstitials for an hour.
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // Save ad click time, so it will not show next 1 hours
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }

            @Override
            public void onAdClosed() {
                // A shown interstitial cannot be shown again, so closing it immediately loads the
                // next one.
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

        // Request for new ad
        requestInterstitialAd();
    }

    /**
     * Does nothing until loadInterstitialAd has created the ad.
     */
    private void requestInterstitialAd() {
        if (interstitialAd != null) {
            // Create ad request
            AdRequest interstitialRequest = new AdRequest.Builder()
                    .build();

            // Request ad
            interstitialAd.loadAd(interstitialRequest);
        }
    }

    /**
     * Shows the interstitial only when the ads level is above 1, the ad has loaded, and neither
     * rest period applies. Both gaps use integer division. A click 59 minutes ago gives 0 hours
     * and blocks; 61 minutes gives 1 and allows. A show 90 seconds ago gives 1 minute and blocks
     * because of "<= 1"; 120 seconds gives 2 and allows. The stored value -1 means never.
     */
    private void showInterstitialIfDue() {
        long adsLevel = AppUtils.getAdsLevel(this);
        long lastVisible = prefs.getLong("time_visible", -1L);
        long minutesSinceVisible = (System.currentTimeMillis() - lastVisible) / 60000L;
        long lastClick = prefs.getLong("ads_full_click", -1L);
        long hoursSinceClick = (System.currentTimeMillis() - lastClick) / 3600000L;
        if (adsLevel > 1) {
            // Hide full screen ads for 1 hour
            // If recently click the ad
            if (lastClick != -1L && hoursSinceClick < 1)
                return;
            // Hide full screen ads for 1 min after the last one
            if (lastVisible != -1L && minutesSinceVisible <= 1)
                return;
            // Display interstitial ad if it loaded
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                // The show time is saved before show(), and a stored click time is reset to -1, so
                // the one-hour rule applies only until the next ad is shown.
                prefsEditor.putLong("time_visible", System.currentTimeMillis());
                if (lastClick != -1L) {
                    prefsEditor.putLong("ads_full_click", -1L);
                }
                prefsEditor.apply();
                interstitialAd.show();
            }
        }
    }

    /**
     * Same step as playNextEpisode, but only while the auto-play box is ticked.
     * PlayerActionHandler calls it for event 6.
     */
    private void playNextIfAutoPlay() {
        if (autoPlayCheck.isChecked()) {
            if (chapters != null && chapters.size() > 0) {
                restorePlayingGroup();
                if (episodeIndex < chapters.size() - 1) {
                    int tmpIndex = episodeIndex + 1;
                    EpisodeItem tmpEpisode = chapters.get(tmpIndex);
                    playEpisode(tmpEpisode, tmpIndex);
                } else {

                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads the "video" extra (AnimeItem) and "link" extra (watch-page URL), then binds every
     * view. Nothing here touches data, so initData must follow it.
     */
    public void initViews() {
        anime = (AnimeItem) getIntent().getSerializableExtra("video");
        link = getIntent().getStringExtra("link");

        loadingBar = (ProgressBar) this.findViewById(R.id.pbLoading);
        titleVideo = (TextView) this.findViewById(R.id.tvTitleVideo);
        viewCount = (TextView) this.findViewById(R.id.tvViewCount);
        moreButton = (TextView) this.findViewById(R.id.tvMore);
        chapterList = (RecyclerView) this.findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) this.findViewById(R.id.video_info_layout);
        nextChapterButton = (LinearLayout) this.findViewById(R.id.lnNextChap);
        downloadButton = (LinearLayout) this.findViewById(R.id.lnDownload);
        qualityButton = (LinearLayout) this.findViewById(R.id.lnQuality);
        infoScroll = (ScrollView) this.findViewById(R.id.svInfo);
        serverButton = (LinearLayout) this.findViewById(R.id.lnServer);
        bugButton = (LinearLayout) this.findViewById(R.id.lnBug);
        serverText = (TextView) this.findViewById(R.id.tvServer);
        adsBannerLayout = (LinearLayout) this.findViewById(R.id.lnAdsBanner);
        forwardButton = (LinearLayout) this.findViewById(R.id.lnForward);
        rewindButton = (LinearLayout) this.findViewById(R.id.lnRewind);

        // Episodes are shown six per row. Nested scrolling is off because the grid sits inside the
        // ScrollView infoScroll.
        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterList.setLayoutManager(chapterLayoutManager);
        chapterList.setItemViewCacheSize(0);
        chapterList.hasFixedSize();
        chapterList.setNestedScrollingEnabled(false);

        infoMovieLayout = (LinearLayout) this.findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) this.findViewById(R.id.ivClose);
        titleMovie = (TextView) this.findViewById(R.id.titleMovie);
        contentMovie = (TextView) this.findViewById(R.id.contentMovie);

        loadingPlayerLayout = (LinearLayout) this.findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) this.findViewById(R.id.video_player);
        // topContainer is hidden and the player gets PlayerActionHandler, so its events drive
        // episode navigation. onPause assigns the same static values FULLSCREEN_ORIENTATION and
        // NORMAL_ORIENTATION again.
        videoPlayer.topContainer.setVisibility(View.GONE);
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        playlistProgress = (ProgressBar) this.findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) this.findViewById(R.id.rvPlaylist);
        // Groups are shown as a single horizontal row.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = (RelativeLayout) this.findViewById(R.id.video_info_layout);
        mainInfoLayout = (LinearLayout) this.findViewById(R.id.lnMainInfo);
        mainPlaylistLayout = (LinearLayout) this.findViewById(R.id.lnMainPlaylist);
        mainEpisodeLayout = (LinearLayout) this.findViewById(R.id.lnMainEpisode);
        playlistTitle = (TextView) this.findViewById(R.id.tvTitlePlaylist);
        episodeTitle = (TextView) this.findViewById(R.id.tvTitleEpisode);

        autoPlayCheck = (CheckBox) this.findViewById(R.id.cbAutoPlay);
    }

    /**
     * Ignores positions beyond seasons and a repeat of the current group. seasonIndex is set
     * before SeasonSwitcher runs, because that task and later watched keys read the outer field.
     */
    @Override
    public void onSeasonSelected(int pos) {
        // Check for available group and selection
        if ((seasons.size() > pos) && (seasonIndex != pos)) {
            seasonIndex = pos;
            new SeasonSwitcher(pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * No handling for this callback; playback starts from onEpisodeClicked.
     */
    @Override
    public void onEpisodeSelected(EpisodeItem selectedEpisode) {}

    /**
     * clickedPosition is a position in chapters, i.e. within the current group, and becomes
     * episodeIndex.
     */
    @Override
    public void onEpisodeClicked(EpisodeItem clickedEpisode, int clickedPosition) {
        playEpisode(clickedEpisode, clickedPosition);
    }

    /**
     * Reads the "AnimeVietSub" preferences, registers the download receivers and creates every
     * collection before any task can use them. It fills titles only when the intent carried an
     * anime, prepares both ads, and finally starts EpisodeListLoader with the intent link.
     */
    @SuppressLint("UseSparseArrays")
    public void initData() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        registerDownloadReceivers();

        sources = new HashMap<>();
        watchProgress = new WatchHistoryStore(this);
        watchedMap = new HashMap<>();
        serverEpisodeMap = new HashMap<>();
        serverNames = new ArrayList<>();
        episodes = new ArrayList<>();
        chapters = new ArrayList<>();
        seasons = new ArrayList<>();
        if (anime != null) {
            titleVideo.setText(anime.getName());
            viewCount.setText(anime.getDescription());
            contentMovie.setText(anime.getDescription());
            titleMovie.setText(anime.getName());
            animeName = anime.getName();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(anime.getName());
            }
        }
        loadInterstitialAd();
        loadBannerAd();
        new EpisodeListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    /**
     * Left empty; this screen loads every episode at once and never pages.
     */
    @Override
    public void onLoadMoreRequested() {}

    /**
     * Every button goes to onClick, which tells them apart by identity.
     */
    public void bindClicks() {
        moreButton.setOnClickListener(this);

        nextChapterButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        serverButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        bugButton.setOnClickListener(this);
    }

    /**
     * Left empty for the same reason as onLoadMoreRequested.
     */
    @Override
    public void onListEndReached() {}

    /**
     * When JZVideoPlayer.backPress() returns true, the press is consumed and the activity stays open.
     * Otherwise an ad may show before the normal back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (JZVideoPlayer.backPress()) {
            return;
        }

        showInterstitialIfDue();

        super.onBackPressed();
    }

    /**
     * The server dialog opens only after EpisodeListLoader has found at least one server;
     * otherwise a toast says none was found.
     */
    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            infoMovieLayout.setVisibility(View.VISIBLE);
        } else if (v == qualityButton) {
            showQualityDialog();
        } else if (v == nextChapterButton) {
            playNextEpisode();
        } else if (v == downloadButton) {
            requestDownload();
        } else if (v == serverButton) {
            if (serverEpisodeMap.size() > 0) {
                showServerDialog();
            } else {

                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (v == closeButton) {
            infoMovieLayout.setVisibility(View.GONE);
        } else if (v == forwardButton) {
            fastForward();
        } else if (v == rewindButton) {
            rewind();
        } else if (v == bugButton) {
            reportBrokenLink();
        }
    }

    /**
     * Order matters: initViews binds views, initData reads preferences (including displayMode) and
     * starts loading, bindClicks wires buttons, and applyNightTheme needs both the views and
     * displayMode.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);

        tracker = ((MyApplication) getApplication()).getTracker();
        // Setup custom action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        initViews();

        initData();

        bindClicks();

        applyNightTheme(displayMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);

        return true;
    }

    /**
     * Both receivers are assigned at field creation and registered in initData, so both are
     * unregistered here. unregisterReceiver throws IllegalArgumentException for a receiver that
     * was never registered.
     */
    @Override
    protected void onDestroy() {

        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }

        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }

        // Ad destroy
        if (adView != null) {
            adView.destroy();
        }

        // The static MyJZVideoPlayerStandard.releaseAllVideos() is called before super.onDestroy().
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Every item other than the download action, including the action bar's up arrow, finishes the
     * activity after a possible ad.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.downloadAnime) {
            // Handle download action if selected
            requestDownload();
        } else {
            // Handle finish activity
            // show full screen ads then finish it
            showInterstitialIfDue();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * JZVideoPlayer.releaseAllVideos() runs, and the static values FULLSCREEN_ORIENTATION and
     * NORMAL_ORIENTATION are set back to the ones initViews assigns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Request code 1 is the one requestDownload uses. On grant it builds and enqueues the same
     * request as downloadVideo, using currentUrl and episodeLabel as they are when the answer
     * arrives. A refusal or an empty result only shows grant_permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int messageId;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String fanme = animeName + "-" + episodeLabel;
                    int DOWNLOAD_FLAG = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(currentUrl));
                    request.setAllowedNetworkTypes(DOWNLOAD_FLAG)
                            .setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.downloading) + " " + fanme)
                            .setDescription(anime.getDescription())
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(AppUtils.downloadDirType, "/Anime VietSub/" + fanme + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    downloadManager.enqueue(request);

                    showInterstitialIfDue();

                    messageId = R.string.start_download;
                } else {
                    messageId = R.string.grant_permission;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume sends one screen-view hit under the name "PlayAniVNActivity".
        tracker.setScreenName("PlayAniVNActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * First load of the screen. It scrapes the watch page into serverNames and serverEpisodeMap,
     * groups server "0"'s episodes into seasons, fills chapters with the group holding the active
     * episode, then starts SourceLoader from onPostExecute.
     */
    class EpisodeListLoader extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start loading process
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        /**
         * Clears all shared lists and maps first, so a second run starts from empty. This happens
         * on a pool thread while the adapters may still hold the same lists.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            // Clear old data
            episodes.clear();
            chapters.clear();
            seasons.clear();
            watchedMap.clear();
            serverEpisodeMap.clear();
            serverNames.clear();

            try {
                if (anime != null && anime.getLink() != null) {
                    // Earlier watched marks for this anime are loaded even when offline, so they
                    // can show once the adapter exists.
                    HashMap<String, String> tmpEpMap = watchProgress.getWatchedEpisodes(anime.getLink());

                    watchedMap.putAll(tmpEpMap);
                }

                // Offline is the only case that returns false; onPostExecute then shows a toast
                // but still creates adapters over the empty lists.
                if (!AppUtils.isNetworkAvailable(PlayAniVNNewActivity.this)) return false;

                String response = ApiClient.getInstance().fetchPage(params[0], null);

                Document doc = Jsoup.parse(response);

                if (doc != null) {
                    // Each ".movie-part" inside "#page-watch .serverlist" is one server, and its
                    // position i becomes the key in serverEpisodeMap.
                    Elements movies = doc.select("#page-watch .serverlist .movie-part");

                    int i = 0;
                    Element movie;
                    for (Iterator<Element> it = movies.iterator(); it.hasNext(); i++) {
                        movie = it.next();

                        Element serverEl = movie.select(".server").first();
                        String tmpServer;
                        if (serverEl != null) {
                            tmpServer = serverEl.text();
                            if (tmpServer != null) {
                                // Trimming runs before the words are removed, so "Server: VIP"
                                // becomes " VIP" and keeps a leading space.
                                tmpServer = tmpServer.trim()
                                        .replaceAll("Server", "")
                                        .replaceAll("server", "")
                                        .replaceAll(":", "");
                            }
                            serverNames.add(tmpServer);
                        } else {
                            // A server without a ".server" label is named by its 1-based position,
                            // e.g. "Server 2" for i = 1.
                            serverNames.add("Server " + (i + 1));
                        }

                        Elements episodeEls = movie.select(".episodelist a");

                        ArrayList<EpisodeItem> serverEpisodes = new ArrayList<>();

                        // Every anchor in ".episodelist" becomes an EpisodeItem holding its href
                        // and visible text, in page order.
                        for (Element episodeEl : episodeEls) {

                            EpisodeItem episode = new EpisodeItem();

                            String episodeLink = episodeEl.attr("href");
                            String episodeTitle = episodeEl.text();

                            episode.setLink(episodeLink);
                            episode.setName(episodeTitle);

                            serverEpisodes.add(episode);

                            // An anchor whose class contains "active" marks the episode to open.
                            // Servers are scanned in order, so the last such anchor on the page
                            // wins.
                            if (episodeEl.hasAttr("class") && episodeEl.attr("class").contains("active")) {

                                currentEpisodeLink = episodeLink;
                            }
                        }

                        serverEpisodeMap.put((i + ""), serverEpisodes);
                    }
                }

                if (serverEpisodeMap.size() > 0) {
                    // Server "0" is always the starting list, which matches the initial
                    // serverIndex of 0.
                    ArrayList<EpisodeItem> defaultServerEpisoes = serverEpisodeMap.get("0");

                    episodes.addAll(defaultServerEpisoes);
                }

                // Blocks of 100 are built with a cursor, size, that carries across loops. 250
                // episodes give groupsFull 2 and groupsLast 50, so the groups are positions 0–99,
                // 100–199 and 200–249. With fewer than 100, e.g. 80, one group receives the
                // episodes list object itself. Each group is named by its first and last episode
                // names.
                if ((episodes != null) && (episodes.size() > 0)) {
                    // Fall back to the first episode if no active link was found
                    if (currentEpisodeLink == null || currentEpisodeLink.isEmpty()) {
                        // Without an active anchor, playback starts from the first episode of
                        // server "0".
                        currentEpisodeLink = episodes.get(0).getLink();
                    }

                    // Group seasons by 100 episodes
                    int groupsFull = episodes.size() / 100;
                    int groupsLast = episodes.size() % 100;

                    if (groupsFull > 0) {
                        int size = 0;
                        for (int i = 1; i <= groupsFull; i++) {
                            EpisodeGroup group = new EpisodeGroup();

                            ArrayList<EpisodeItem> tmpList = new ArrayList<>();
                            for (; size < i * 100; size++) {
                                tmpList.add(episodes.get(size));
                            }

                            if (tmpList.size() > 0) {
                                group.setChapterArrayList(tmpList);
                                group.setName(getResources().getString(R.string.episode) + " " +
                                        tmpList.get(0).getName() + " - " +
                                        tmpList.get(tmpList.size() - 1).getName());

                                seasons.add(group);
                            }
                        }

                        if (groupsLast > 0) {
                            EpisodeGroup group = new EpisodeGroup();

                            ArrayList<EpisodeItem> tmpList = new ArrayList<>();
                            for (; size < episodes.size(); size++) {
                                tmpList.add(episodes.get(size));
                            }

                            if (tmpList.size() > 0) {
                                group.setChapterArrayList(tmpList);
                                group.setName(getResources().getString(R.string.episode) + " " +
                                        tmpList.get(0).getName() + " - " +
                                        tmpList.get(tmpList.size() - 1).getName());

                                seasons.add(group);
                            }
                        }
                    } else {
                        EpisodeGroup group = new EpisodeGroup();

                        group.setChapterArrayList(episodes);
                        group.setName(getResources().getString(R.string.episode) + " " +
                                episodes.get(0).getName() + " - " +
                                episodes.get(episodes.size() - 1).getName());

                        seasons.add(group);
                    }

                    // Take the active episode's group and display the episodes
                    if (seasons.size() > 0) {
                        // chapters starts as the group holding the active episode, and the
                        // indices point at it. Opening the screen marks the key built from the
                        // current indices in both the store and watchedMap, unless it is
                        // already marked.
                        for (int p = 0; p < episodes.size(); p++) {
                            if (currentEpisodeLink.equals(episodes.get(p).getLink())) {
                                seasonIndex = p / 100;
                                playingSeasonIndex = seasonIndex;
                                episodeIndex = p % 100;
                                break;
                            }
                        }
                        ArrayList<EpisodeItem> originList = seasons.get(seasonIndex).getChapterArrayList();
                        chapters.addAll(originList);

                        // Record first episode open to history store
                        if (!watchProgress.isWatched(anime.getLink(), seasonIndex + "-" + episodeIndex)) {
                            // Save episode as watched mark
                            watchProgress.markWatched(anime.getLink(), seasonIndex + "-" + episodeIndex);
                            watchedMap.put(seasonIndex + "-" + episodeIndex,
                                    seasonIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                // Parse and network errors are only logged; the task still returns true, so the
                // user sees no connection toast for them.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Inform user if failed to load data
            if (!success) {
                Toast.makeText(PlayAniVNNewActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Display current server name
            if (serverNames.size() > 0) {
                serverText.setText(serverNames.get(0));
            }

            // Set the active episode's title for user before the episode start
            if (chapters.size() > 0) {
                String playerTitle = getResources().getString(R.string.episode) + " " + chapters.get(episodeIndex).getName();
                episodeLabel = getResources().getString(R.string.episode) + "-" + chapters.get(episodeIndex).getName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(playerTitle);
                }
            }

            // Display season and episode data
            seasonAdapter = new GroupAdapter(PlayAniVNNewActivity.this, seasons, PlayAniVNNewActivity.this);
            playlistView.setAdapter(seasonAdapter);

            episodeAdapter = new ChapterAdapter(PlayAniVNNewActivity.this, chapters, PlayAniVNNewActivity.this, watchedMap);
            chapterList.setAdapter(episodeAdapter);
            seasonAdapter.setSelectedPosition(seasonIndex);
            episodeAdapter.setGroupIndex(seasonIndex);
            episodeAdapter.setSelectedPosition(episodeIndex);

            // Stop loading process
            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);

            if (currentEpisodeLink != null && !currentEpisodeLink.isEmpty()) {
                new SourceLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, currentEpisodeLink);
            } else {

                Toast.makeText(PlayAniVNNewActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves an episode link to sources and starts the player. Download, forward and rewind stay
     * disabled until a usable URL exists.
     */
    class SourceLoader extends AsyncTask<String, Void, Boolean> {
        private int request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            request = ++sourceRequest;

            // Start loading process
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);

            downloadButton.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // A newer loader has been started, so this one leaves the shared state alone.
            if (request != sourceRequest) return true;
            sources.clear();
            currentUrl = null;
            try {
                boolean isLive = false;
                if (!AppUtils.isNetworkAvailable(PlayAniVNNewActivity.this)) return false;

                isLive = parseVideoSources(strings[0]);

                // Set current url for quick play link
                if (sources != null && sources.size() > 0) {
                    // The default source follows map iteration order. If a 360 source was seen,
                    // the first source marked live "true" wins; e.g. iteration [720, 360] gives
                    // the 360 source and qualityIndex 1. Otherwise the first source wins with
                    // qualityIndex 0. With no sources, currentUrl keeps its value, which
                    // playEpisode has just set to null.
                    int i = 0;
                    VideoSource videoSource;
                    Iterator<VideoSource> it = sources.values().iterator();
                    if (isLive) {
                        for (; it.hasNext(); i++) {
                            videoSource = it.next();
                            if (videoSource.getLive().toLowerCase().equals("true")) {
                                currentUrl = videoSource.getSrc();
                                qualityIndex = i;
                                break;
                            }
                        }
                    } else {
                        if (it.hasNext()) {
                          videoSource = it.next();
                          currentUrl = videoSource.getSrc();
                          qualityIndex = i;
                        }
                    }
                }

                // Custom current url for google drive provider
                if (currentUrl != null && (currentUrl.contains("drive.google.com") || currentUrl.contains("docs.google.com"))) {
                    // Links on drive.google.com or docs.google.com are rewritten by
                    // AppUtils.resolveDriveLink before playing.
                    currentUrl = AppUtils.resolveDriveLink(currentUrl);
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Exceptions are only logged and true is returned, so a failed parse surfaces later as
            // the episode_broken toast instead of the connection toast.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (request != sourceRequest) return;
            // Inform user if failed to load data
            if (!success) {
                Toast.makeText(PlayAniVNNewActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Only a URL starting with "http" is played; anything else, including null, leaves the
            // player hidden and shows episode_broken.
            if (currentUrl != null && !currentUrl.isEmpty() && currentUrl.startsWith("http")) {

                downloadButton.setEnabled(true);
                forwardButton.setEnabled(true);
                rewindButton.setEnabled(true);

                // The action bar title, which EpisodeLoader or EpisodeListLoader sets to the
                // episode, is preferred over the anime name in titleVideo.
                String playtitle = titleVideo.getText().toString();
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    playtitle = getSupportActionBar().getTitle().toString();
                }

                videoPlayer.setVisibility(View.VISIBLE);
                // videoPlayer.reset(), setUp with the URL and title, and startVideo() run in this
                // order. The cover is loaded into thumbImageView only when the anime has a
                // non-empty cover URL.
                videoPlayer.reset();
                videoPlayer.setUp(currentUrl, 0, playtitle);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.startVideo();
                if (anime.getCover() != null && !anime.getCover().isEmpty()) {
                    Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                }
            } else {

                Toast.makeText(PlayAniVNNewActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

            // Stop loading process
            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Records an episode as watched and updates its title and selection. episodeNumber is the
     * position in chapters that playEpisode passed in.
     */
    class EpisodeLoader extends AsyncTask<Void, Void, Void> {
        private EpisodeItem episode;
        private int episodeNumber;
        private String watchedKey;

        public EpisodeLoader(EpisodeItem episode, int episodeNumber) {
            this.episode = episode;
            this.episodeNumber = episodeNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Save episode as watched mark
            if (anime != null && anime.getLink() != null) {
                // The watched key is built from the outer seasonIndex at run time, e.g. group 1,
                // position 4 gives "1-4". It is written to the store here, and onPostExecute puts
                // it in watchedMap and gives the adapter the map again.
                if (!watchProgress.isWatched(anime.getLink(), seasonIndex + "-" + episodeNumber)) {
                    watchProgress.markWatched(anime.getLink(), seasonIndex + "-" + episodeNumber);
                    watchedKey = seasonIndex + "-" + episodeNumber;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            // Update new title and episode selection
            String title = getResources().getString(R.string.episode) + " " + episode.getName();
            titleVideo.setText(title);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
                episodeAdapter.setWatchedMap(watchedMap);
            }
            // The selection is set on every call, even for an episode already marked, and the
            // grid is then redrawn.
            episodeAdapter.setSelectedPosition(episodeNumber);
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces chapters with the chosen group's episodes. Its own seasonIndex field hides the
     * activity's field of the same name.
     */
    class SeasonSwitcher extends AsyncTask<Void, Void, Void> {
        private int seasonIndex;

        public SeasonSwitcher(int seasonIndex) {
            this.seasonIndex = seasonIndex;
        }

        /**
         * Does no work off the UI thread; onPostExecute updates the adapters and chapters.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        /**
         * setSelectedPosition uses this task's index, while setGroupIndex reads the activity's
         * seasonIndex. Both hold the same value because onSeasonSelected stores it before starting
         * the task. episodeIndex is left unchanged.
         */
        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            // Update episodes
            loadingBar.setVisibility(View.GONE);
            // Update new season and related episodes
            seasonAdapter.setSelectedPosition(seasonIndex);
            // Perform current episode mark
            episodeAdapter.setGroupIndex(PlayAniVNNewActivity.this.seasonIndex);
            // Clear last episode data
            chapters.clear();
            ArrayList<EpisodeItem> originList = seasons.get(seasonIndex).getChapterArrayList();
            chapters.addAll(originList);
            if (seasonAdapter != null)
            seasonAdapter.notifyDataSetChanged();
            if (episodeAdapter != null)
            episodeAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start loading process

            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds seasons and chapters for serverIndex after a server switch. It uses the same
     * 100-per-group rule as EpisodeListLoader, reads no parameters, and neither marks anything
     * watched nor starts playback.
     */
    class EpisodeGroupBuilder extends AsyncTask<Integer, Void, Boolean> {
        // Filled off the UI thread and copied into the activity's lists in onPostExecute.
        private final ArrayList<EpisodeItem> episodes = new ArrayList<>(), chapters = new ArrayList<>();
        private final ArrayList<EpisodeGroup> seasons = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start loading process
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            try {
                // Keys run from "0" to size-1, so any serverIndex below the map size has an entry.
                if (serverEpisodeMap.size() > serverIndex) {
                    ArrayList<EpisodeItem> serverEpisodes = serverEpisodeMap.get(serverIndex + "");
                    episodes.addAll(serverEpisodes);

                    if ((episodes != null) && (episodes.size() > 0)) {
                        // Group seasons by 100 episodes
                        int groupsFull = episodes.size() / 100;
                        int groupsLast = episodes.size() % 100;

                        if (groupsFull > 0) {
                            int size = 0;
                            for (int i = 1; i <= groupsFull; i++) {
                                EpisodeGroup group = new EpisodeGroup();

                                ArrayList<EpisodeItem> tmpList = new ArrayList<>();
                                for (; size < i * 100; size++) {
                                    tmpList.add(episodes.get(size));
                                }

                                if (tmpList.size() > 0) {
                                    group.setChapterArrayList(tmpList);
                                    group.setName(getResources().getString(R.string.episode) + " " +
                                            tmpList.get(0).getName() + " - " +
                                            tmpList.get(tmpList.size() - 1).getName());

                                    seasons.add(group);
                                }
                            }

                            if (groupsLast > 0) {
                                EpisodeGroup group = new EpisodeGroup();

                                ArrayList<EpisodeItem> tmpList = new ArrayList<>();
                                for (; size < episodes.size(); size++) {
                                    tmpList.add(episodes.get(size));
                                }

                                if (tmpList.size() > 0) {
                                    group.setChapterArrayList(tmpList);
                                    group.setName(getResources().getString(R.string.episode) + " " +
                                            tmpList.get(0).getName() + " - " +
                                            tmpList.get(tmpList.size() - 1).getName());

                                    seasons.add(group);
                                }
                            }
                        } else {
                            EpisodeGroup group = new EpisodeGroup();

                            group.setChapterArrayList(episodes);
                            group.setName(getResources().getString(R.string.episode) + " " +
                                    episodes.get(0).getName() + " - " +
                                    episodes.get(episodes.size() - 1).getName());

                            seasons.add(group);
                        }

                        // Take first available episode group and display the episodes
                        if (seasons.size() > 0) {
                            ArrayList<EpisodeItem> originList = seasons.get(0).getChapterArrayList();
                            chapters.addAll(originList);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged only, and the lists keep whatever was added before the
                // failure.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A server with no episodes gets a toast. Existing adapters are reused and notified,
            // and new ones are created only if EpisodeListLoader never set them.
            super.onPostExecute(success);
            PlayAniVNNewActivity.this.episodes.addAll(episodes);
            PlayAniVNNewActivity.this.seasons.addAll(seasons);
            PlayAniVNNewActivity.this.chapters.addAll(chapters);

            // Inform user if no episode was found
            if (episodes.size() <= 0) {
                Toast.makeText(PlayAniVNNewActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            if (seasonAdapter != null) seasonAdapter.notifyDataSetChanged();
            else {
                seasonAdapter = new GroupAdapter(PlayAniVNNewActivity.this, PlayAniVNNewActivity.this.seasons, PlayAniVNNewActivity.this);
                playlistView.setAdapter(seasonAdapter);
            }

            if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
            else {
                episodeAdapter = new ChapterAdapter(PlayAniVNNewActivity.this, PlayAniVNNewActivity.this.chapters, PlayAniVNNewActivity.this, watchedMap);
                chapterList.setAdapter(episodeAdapter);
            }

            // Stop loading process
            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Routes the player's numeric events to navigation: 6 goes to auto-play of the next episode,
     * 13 next, 14 previous, 15 rewind and 16 forward. All other codes are ignored.
     */
    class PlayerActionHandler implements PlayerEventListener {
        @Override
        public void onPlayerAction(int what, Object handler, int defaultArg, Object... obj) {
            switch (what) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                case 6:
                    // Auto play next episode when enabled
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
}
