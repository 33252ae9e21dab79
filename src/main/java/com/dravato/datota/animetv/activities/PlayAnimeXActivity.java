/*
 * Plays one movie's episodes. It scrapes the movie page with Jsoup for server names and episode
 * links and splits the episodes into groups of 100, shown as a horizontal group row and a
 * six-column episode grid. It then asks a source API for the playable files of the chosen episode
 * and hands one to the embedded player. Background AsyncTasks fill shared lists and maps on the
 * thread pool, and their onPostExecute steps bind adapters and start the next step, so
 * EpisodeLoadTask finishes before VideoSourceTask starts for the first episode. Episode, quality
 * and server choices go through onEpisodePlay, the quality dialog or ServerEpisodesTask, all of
 * which reuse the same collections in place. Watched positions are stored through FavoriteManager
 * under group-index keys, downloads go through DownloadManager, and banner and interstitial ads
 * are gated by launch count and by timestamps kept in SharedPreferences.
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

/**
 * Handles clicks on its own buttons and receives the group and episode callbacks of
 * EpisodeGroupAdapter and ChapterAdapter, since both adapters are constructed with this activity
 * as their listener.
 */
public class PlayAnimeXActivity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener, EpisodeSelectListener {

    /**
     * Position of the playing source in the value iteration order of qualityMap. The quality dialog
     * lists the same map in the same order, so this index marks its checked row.
     */
    private int qualityIndex = 0;
    /**
     * Index of the playing episode within its group (playingGroupIndex), not within the full
     * episode list.
     */
    private int episodeIndex = 0;
    /**
     * Index into episodeGroups of the group shown in the grid. Together with episodeIndex it forms
     * watched keys, so group 1 and episode 5 give the key 1-5.
     */
    private int selectedGroup = 0;
    /**
     * Index into episodeGroups of the group that holds the playing episode. It differs from
     * selectedGroup after another group or server is shown.
     */
    private int playingGroupIndex = 0;
    /**
     * Read from the display_mode preference, with 0 as the default. Only the value 1 switches to
     * night colours and the night dialog style.
     */
    private int displayMode;
    /**
     * Zero-based index into serverList. The page is requested with this index plus one, so index 0
     * becomes ?server=1.
     */
    private int serverIndex;

    /**
     * Analytics tracker taken from the application in onCreate and used to send a screen view in
     * onResume.
     */
    private Tracker tracker;

    // Collects the playable sources of an episode into target; returns true if one is marked as default.
    private boolean fetchVideoSources(String url, HashMap<String, VideoSource> target) {
        // Both API bases come from ApiConfig, and the episode URL is appended to them unchanged.
        String priServer = ApiConfig.getSourceApiUrl();
        String secServer = ApiConfig.getBackupSourceApiUrl();
        boolean hasDefault = false;
        String response;

        // With no primary base configured nothing is fetched and false is returned, even when a
        // backup base exists.
        if (priServer != null && !priServer.isEmpty()) {
            response = HttpClient.getInstance().fetch(priServer + url, null);
            // A null reply from the primary base leads to exactly one retry against the backup
            // base.
            if (response == null) {
                response = HttpClient.getInstance().fetch(secServer + url, null);
            }

            if (response != null) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONArray sources = data.getJSONArray("data");
                    if (sources.length() > 0) {
                        for (int i = 0; i < sources.length(); i++) {
                            JSONObject object = sources.getJSONObject(i);
                            // Each entry of the data array stands for one server. Entries without
                            // a sources array are skipped, but they still use up a server number
                            // in the labels.
                            if (object.has("sources")) {
                                JSONArray videos = object.getJSONArray("sources");
                                if (videos.length() > 0) {
                                    for (int j = 0; j < videos.length(); j++) {
                                        JSONObject video = videos.getJSONObject(j);
                                        // Only files whose address begins with http are kept.
                                        // getString throws JSONException when file or label is
                                        // missing, which ends the whole parse in the catch below
                                        // and keeps the sources already collected.
                                        if (video.getString("file") != null && video.getString("file").startsWith("http")) {
                                            VideoSource source = new VideoSource();
                                            String newLink = video.getString("file");
                                            if (newLink != null) {
                                                // Everything from the last slash onward is cut off,
                                                // so the stored src is the parent path of the file
                                                // rather than the file URL itself.
                                                newLink = newLink.substring(0, newLink.lastIndexOf("/"));
                                            }
                                            source.setSrc(newLink);
                                            // The label gets a one-based server prefix, so the
                                            // second server's 720p entry becomes S2-720p. The same
                                            // string is the map key, and showQualityDialog relies
                                            // on that when it looks a source up by its label.
                                            source.setQuality("S" + (i + 1) + "-" + video.getString("label"));
                                            // The text of the default field is stored as the live
                                            // value. A default of false therefore still sets
                                            // hasDefault, yet fails the true test in
                                            // VideoSourceTask.
                                            if (video.has("default")) {
                                                hasDefault = true;
                                                source.setLive(video.getString("default"));
                                            } else {
                                                source.setLive("false");
                                            }

                                            // The first source stored under a key wins and later
                                            // duplicates are dropped. For that reason every lookup
                                            // passes a fresh target map.
                                            if (!target.containsKey("S" + (i + 1) + "-" + video.getString("label"))) {
                                                target.put("S" + (i + 1) + "-" + video.getString("label"), source);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is only printed, and the method then returns whatever
                    // hasDefault had reached.
                    e.printStackTrace();
                }
            }
        }
        return hasDefault;
    }

    /**
     * Needs initViews to have run, because every view used here is a field it assigns. Only theme
     * 1 is handled; any other value keeps the layout colours and the primary action bar colour set
     * in onCreate.
     */
    private void applyTheme(int theme) {
        if (theme == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable((new ColorDrawable(getResources().getColor(R.color.night_bg_main))));

            }
            lnInfoMovie.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            video_info_layout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            lnMainInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnMainPlaylist.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnMainEpisode.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvTitleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            tvViewCount.setTextColor(getResources().getColor(R.color.colorSubText));
            tvTitlePlaylist.setTextColor(getResources().getColor(R.color.colorWhite));
            tvEpisode.setTextColor(getResources().getColor(R.color.colorWhite));
        }

    }

    /**
     * Link of the first episode found by the most recent page load. EpisodeLoadTask starts
     * playback from it once loading finishes.
     */
    private String nextLink;
    /**
     * Playable URL of the current source. onEpisodePlay resets it to null before each new lookup,
     * and the download, quality and player setup paths all read it.
     */
    private String videoLink;
    /**
     * Server names scraped from the page in page order. Its indices match serverIndex and the rows
     * of the server dialog.
     */
    private ArrayList<String> serverList;

    /**
     * Loads the movie page given in params[0] and fills the server list, the full episode list,
     * the groups and the watched map. onPostExecute then binds both adapters and starts
     * VideoSourceTask for the first episode.
     */
    class EpisodeLoadTask extends AsyncTask<String, Void, Boolean> {

        private EpisodeLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both spinners show and the player stays hidden until the episode list and its first
            // source are ready.
            pbLoading.setVisibility(View.VISIBLE);
            pbLoadingPlaylist.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The shared lists are emptied on the worker thread before refilling. The adapters are
            // only created afterwards, in onPostExecute.
            episodeArrayList.clear();
            currentEpisodeArrayList.clear();
            episodeGroups.clear();
            mapWatched.clear();
            serverList.clear();
            try {
                if (movie != null && movie.getLink() != null) {
                    // The watched keys already stored for this movie are loaded first so the grid
                    // can mark them.
                    HashMap<String, String> map = historyDb.getWatchedEpisodes(movie.getLink());
                    mapWatched.putAll(map);
                }
                // Without a network the task returns false, which only triggers the no-connection
                // toast; the emptied lists are still bound.
                if (AppUtils.isNetworkAvailable(PlayAnimeXActivity.this)) {
                    Document doc = null;
                    // The fetched HTML is parsed whole. A failure anywhere in this block lands in
                    // the catch, and the task still returns true with whatever was collected.
                    doc = Jsoup.parse(HttpClient.getInstance().fetch(params[0], null));

                    if (doc != null) {
                        // Server names are the texts of the first anchor in each list item under
                        // the first wrap_list_ep block.
                        Element root = doc.select("div.wrap_list_ep").first();
                        int order = 0;
                        if (root != null) {
                            Elements linkEp = root.select("ul.lst-tap li ");
                            for (Element ep : linkEp) {
                                String nameServer = ep.getElementsByTag("a").first().text();
                                if (nameServer != null) {
                                    serverList.add(nameServer);
                                } else {
                                    serverList.add("Server " + (order + 1));
                                }

                                order++;
                            }
                        }
                        Element video_element = doc.select("div.wrap_info").first();
                        if (video_element != null) {
                            // Each list item's first anchor yields one episode. Its href is
                            // prefixed with baseUrl, and its lowercased text has the word tập
                            // removed and is trimmed, so that word followed by 12 becomes 12.
                            Elements elements = video_element.select("div.wrap_info div.wrap_list_ep ul.lst-tap li");
                            for (Element element : elements) {
                                Episode video = new Episode();
                                String link = baseUrl + element.getElementsByTag("a").first().attr("href");
                                String name = element.getElementsByTag("a").first().text().toLowerCase().replace("tập", "").trim();
                                video.setLink(link);
                                video.setName(name);
                                episodeArrayList.add(video);
                            }

                        }
                    }

                    // With no episodes no groups are built and nextLink keeps its earlier value,
                    // which onPostExecute then checks.
                    if (episodeArrayList != null && episodeArrayList.size() > 0) {

                        // The first episode of the whole list is the one played when loading
                        // finishes.
                        nextLink = episodeArrayList.get(0).getLink();

                        // Episodes are shown in pages of 100.
                        int groupCount = episodeArrayList.size() / 100;
                        // Worked example: 250 episodes give groupCount 2 and remain 50, so the
                        // groups cover indices 0-99, 100-199 and 200-249.
                        int remain = episodeArrayList.size() % 100;

                        // order walks the full list once across all groups, so each full group
                        // takes exactly the next 100 episodes.
                        if (groupCount > 0) {
                            int order = 0;
                            for (int j = 1; j <= groupCount; j++) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> list = new ArrayList<Episode>();
                                int next = j * 100;
                                while (order < next) {
                                    Episode video = episodeArrayList.get(order);
                                    list.add(video);
                                    order = order + 1;
                                }
                                if (list.size() > 0) {
                                    group.setChapterArrayList(list);
                                    // The group name joins the episode string resource with the
                                    // names of the group's first and last episodes, separated by a
                                    // dash.
                                    String nameGroup = getResources().getString(R.string.episode) + " " + list.get(0).getName() + " - " + list.get(list.size() - 1).getName();
                                    group.setName(nameGroup);
                                    episodeGroups.add(group);
                                }

                            }
                            // The episodes left after the last full hundred form one smaller final
                            // group.
                            if (remain > 0) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> list = new ArrayList<Episode>();

                                while (order < episodeArrayList.size()) {
                                    Episode episode = episodeArrayList.get(order);
                                    list.add(episode);
                                    order = order + 1;
                                }

                                if (list.size() > 0) {
                                    group.setChapterArrayList(list);
                                    String nameGroup = getResources().getString(R.string.episode) + " " + list.get(0).getName() + " - " + list.get(list.size() - 1).getName();
                                    group.setName(nameGroup);
                                    episodeGroups.add(group);
                                }

                            }
                        } else {
                            // With fewer than 100 episodes there is a single group, and it is
                            // given episodeArrayList itself rather than a new list.
                            EpisodeGroup group = new EpisodeGroup();
                            group.setChapterArrayList(episodeArrayList);
                            String nameGroup = getResources().getString(R.string.episode) + " " + episodeArrayList.get(0).getName() + " - " + episodeArrayList.get(episodeArrayList.size() - 1).getName();
                            group.setName(nameGroup);
                            episodeGroups.add(group);
                        }

                        // The grid starts on group 0. Its episodes are added to
                        // currentEpisodeArrayList, the list that ChapterAdapter is built with.
                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> grouping = episodeGroups.get(0).getChapterArrayList();
                            currentEpisodeArrayList.addAll(grouping);
                            // The starting position, 0-0 on the first load, is recorded as watched
                            // in history and in the map; the key and the value are the same
                            // string.
                            boolean exist = historyDb.isWatched(movie.getLink(), selectedGroup + "-" + episodeIndex);
                            if (!exist) {
                                historyDb.addWatched(movie.getLink(), selectedGroup + "-" + episodeIndex);
                                mapWatched.put(selectedGroup + "-" + episodeIndex, selectedGroup + "-" + episodeIndex);
                            }
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also reached after caught exceptions, so true only means that a network was
            // available.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // false comes only from the missing-network branch.
            if (!success) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // The first server is shown as the current one, matching serverIndex 0.
            if (serverList.size() > 0) {
                tvServer.setText(serverList.get(0));
            }


            // The action bar title becomes the episode string resource followed by the first
            // episode's name.
            if (currentEpisodeArrayList.size() > 0) {
                String name = getResources().getString(R.string.episode) + " " + currentEpisodeArrayList.get(0).getName();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(name);
                }

            }
            // New adapters are built here over the shared lists. Later in-place changes to those
            // lists then only need notifyDataSetChanged.
            playlistAdapter = new EpisodeGroupAdapter(PlayAnimeXActivity.this, episodeGroups, PlayAnimeXActivity.this);
            rvPlaylist.setAdapter(playlistAdapter);

            episodeAdapter = new ChapterAdapter(PlayAnimeXActivity.this, currentEpisodeArrayList, PlayAnimeXActivity.this, mapWatched);
            rvChapter.setAdapter(episodeAdapter);


            pbLoading.setVisibility(View.GONE);
            pbLoadingPlaylist.setVisibility(View.GONE);

            // Without a first episode link the episode is reported broken and no source lookup
            // starts.
            if (nextLink == null || nextLink.isEmpty()) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The source lookup for the first episode runs on the thread pool.
                new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextLink);
            }


        }
    }

    /**
     * Looks up the sources of the episode URL in params[0] and picks one. onPostExecute, unless a
     * later lookup has started, hands them to qualityMap, videoLink and qualityIndex, then sets up
     * the player with the link or reports the episode as broken.
     */
    class VideoSourceTask extends AsyncTask<String, Void, Boolean> {
        // Filled in the background and handed to qualityMap, videoLink and qualityIndex on the UI
        // thread, so an earlier episode's lookup cannot mix into this one.
        private final HashMap<String, VideoSource> loadedQualityMap = new HashMap<>();
        private String loadedUrl;
        private int loadedIndex = 0;

        private VideoSourceTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activeSourceTask = this;
            // Download and seek buttons stay disabled until a playable link is known, because they
            // use videoLink or the running player.
            lnLoadingPlayer.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
            btnDownload.setEnabled(false);
            lnForward.setEnabled(false);
            lnRewind.setEnabled(false);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (AppUtils.isNetworkAvailable(PlayAnimeXActivity.this)) {
                    int i = 0;
                    // fetchVideoSources adds to this task's own map, so only this episode's sources
                    // go into it.
                    boolean hasDefault = fetchVideoSources(params[0], loadedQualityMap);
                    if (loadedQualityMap.size() > 0) {
                        // HashMap iteration order decides which source counts as first and which
                        // index is stored. showQualityDialog walks the same map in the same way,
                        // so the indices agree as long as the map is unchanged.
                        Iterator<VideoSource> videoSourceIterator = loadedQualityMap.values().iterator();
                        // When a default exists, the first source whose live text equals true,
                        // ignoring case, is chosen and i is its position. If none matches,
                        // loadedUrl stays null.
                        if (hasDefault) {
                            while (videoSourceIterator.hasNext()) {
                                VideoSource videoSource = videoSourceIterator.next();
                                if (videoSource.getLive().toLowerCase().equals("true")) {
                                    loadedUrl = videoSource.getSrc();
                                    loadedIndex = i;
                                    break;
                                }
                                i++;
                            }
                        } else {
                            // Without a default, the first source in iteration order is used and
                            // loadedIndex becomes 0.
                            if (videoSourceIterator.hasNext()) {
                                VideoSource videoSource = videoSourceIterator.next();
                                loadedUrl = videoSource.getSrc();
                                loadedIndex = i;
                            }
                        }

                    }

                    // Links on drive.google.com or docs.google.com are replaced by the result of
                    // AppUtils.resolveDriveLink before playback.
                    if (loadedUrl != null && (loadedUrl.contains("drive.google.com") || loadedUrl.contains("docs.google.com"))) {
                        loadedUrl = AppUtils.resolveDriveLink(loadedUrl);
                    }

                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // As in EpisodeLoadTask, true is returned after caught exceptions as well.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (activeSourceTask != this) {
                return;
            }
            qualityMap = loadedQualityMap;
            videoLink = loadedUrl;
            qualityIndex = loadedIndex;
            if (!success) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // Only a non-empty link starting with http is played. Anything else, including null,
            // shows the broken-episode toast.
            if (videoLink != null && !videoLink.isEmpty() && videoLink.startsWith("http")) {
                btnDownload.setEnabled(true);
                lnForward.setEnabled(true);
                lnRewind.setEnabled(true);
                // The player title is the action bar title when one is set, otherwise the text of
                // the title view.
                String title = tvTitleVideo.getText().toString();
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    title = getSupportActionBar().getTitle().toString();
                }
                player.setVisibility(View.VISIBLE);
                player.reset();
                player.setUp(videoLink, 0, title);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                player.startVideo();
                // When the movie has a cover, Picasso loads it into player.thumbImageView, fitted and
                // centre-cropped.
                if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                    Picasso.get().load(movie.getCover()).fit().centerCrop().into(player.thumbImageView);
                }
            } else {
                Toast.makeText(PlayAnimeXActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

            // The loading overlay is hidden in both branches.
            lnLoadingPlayer.setVisibility(View.GONE);

        }
    }

    /**
     * Reloads the episode list for the server at serverIndex, regroups it into pages of 100 and
     * refreshes the adapters. Unlike EpisodeLoadTask it starts no source lookup, so the new server
     * plays nothing until an episode is picked.
     */
    class ServerEpisodesTask extends AsyncTask<Integer, Void, Boolean> {
        // Filled off the UI thread and copied into the activity's lists in onPostExecute.
        private final ArrayList<Episode> episodeArrayList = new ArrayList<>(), currentEpisodeArrayList = new ArrayList<>();
        private final ArrayList<EpisodeGroup> episodeGroups = new ArrayList<>();

        private ServerEpisodesTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            pbLoadingPlaylist.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // An index past the end of serverList loads nothing, which leaves the lists empty
                // and leads to the no-episode toast.
                if (serverList.size() > serverIndex) {
                    // Server index 2, for example, requests the movie link with ?server=3.
                    String link = movie.getLink() + "?server=" + (serverIndex + 1);
                    // loadEpisodes fills this task's lists and refills the watched map on this
                    // worker thread. The grouping below then rebuilds episodeGroups and
                    // currentEpisodeArrayList from that list.
                    loadEpisodes(link, episodeArrayList, episodeGroups, currentEpisodeArrayList);

                    if (episodeArrayList.size() > 0) {
                        // Groups and the current page are cleared so the regrouping starts from
                        // nothing.
                        episodeGroups.clear();
                        currentEpisodeArrayList.clear();

                        // Same split as in EpisodeLoadTask: full groups of 100 plus one group for
                        // the remainder, or a single group below 100 episodes.
                        int groupCount = episodeArrayList.size() / 100;
                        int remain = episodeArrayList.size() % 100;

                        if (groupCount > 0) {
                            int order = 0;
                            for (int j = 1; j <= groupCount; j++) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> list = new ArrayList<Episode>();
                                int next = j * 100;
                                while (order < next) {
                                    Episode video = episodeArrayList.get(order);
                                    list.add(video);
                                    order = order + 1;
                                }
                                if (list.size() > 0) {
                                    group.setChapterArrayList(list);
                                    String nameGroup = getResources().getString(R.string.episode) + " " + list.get(0).getName() + " - " + list.get(list.size() - 1).getName();
                                    group.setName(nameGroup);
                                    episodeGroups.add(group);
                                }

                            }
                            if (remain > 0) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> list = new ArrayList<Episode>();

                                while (order < episodeArrayList.size()) {
                                    Episode episode = episodeArrayList.get(order);
                                    list.add(episode);
                                    order = order + 1;
                                }

                                if (list.size() > 0) {
                                    group.setChapterArrayList(list);
                                    String nameGroup = getResources().getString(R.string.episode) + " " + list.get(0).getName() + " - " + list.get(list.size() - 1).getName();
                                    group.setName(nameGroup);
                                    episodeGroups.add(group);
                                }

                            }
                        } else {
                            EpisodeGroup group = new EpisodeGroup();
                            group.setChapterArrayList(episodeArrayList);
                            String nameGroup = getResources().getString(R.string.episode) + " " + episodeArrayList.get(0).getName() + " - " + episodeArrayList.get(episodeArrayList.size() - 1).getName();
                            group.setName(nameGroup);
                            episodeGroups.add(group);
                        }

                        // The grid again starts on the first group after a server change.
                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> grouping = episodeGroups.get(0).getChapterArrayList();
                            currentEpisodeArrayList.addAll(grouping);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always true; onPostExecute judges the outcome by the episode count instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            PlayAnimeXActivity.this.episodeArrayList.addAll(episodeArrayList);
            PlayAnimeXActivity.this.episodeGroups.addAll(episodeGroups);
            PlayAnimeXActivity.this.currentEpisodeArrayList.addAll(currentEpisodeArrayList);

            // An empty list after the reload means the chosen server gave no episodes.
            if (episodeArrayList.size() <= 0) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // Existing adapters are reused because they were constructed with the same list
            // objects that were just refilled. A new adapter is built only when none exists yet.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new EpisodeGroupAdapter(PlayAnimeXActivity.this, PlayAnimeXActivity.this.episodeGroups, PlayAnimeXActivity.this);
                rvPlaylist.setAdapter(playlistAdapter);
            }

            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            } else {
                episodeAdapter = new ChapterAdapter(PlayAnimeXActivity.this, PlayAnimeXActivity.this.currentEpisodeArrayList, PlayAnimeXActivity.this, mapWatched);
                rvChapter.setAdapter(episodeAdapter);
            }


            pbLoading.setVisibility(View.GONE);
            pbLoadingPlaylist.setVisibility(View.GONE);


        }
    }

    /**
     * Reads the movie and page link from the launching intent and looks up every view. It must run
     * before initData and applyTheme, which use these fields.
     */
    public void initViews() {
        // The movie arrives as a Serializable extra named video. link is the page that
        // EpisodeLoadTask later loads.
        movie = (Movie) getIntent().getSerializableExtra("video");
        link = getIntent().getStringExtra("link");
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        tvTitleVideo = (TextView) findViewById(R.id.tvTitleVideo);
        tvViewCount = (TextView) findViewById(R.id.tvViewCount);
        tvMore = (TextView) findViewById(R.id.tvMore);
        rvChapter = (RecyclerView) findViewById(R.id.rvChapter);
        video_info_layout = (RelativeLayout) findViewById(R.id.video_info_layout);
        lnNextChap = (LinearLayout) findViewById(R.id.lnNextChap);
        btnDownload = (LinearLayout) findViewById(R.id.lnDownload);
        lnQuality = (LinearLayout) findViewById(R.id.lnQuality);
        svInfo = (ScrollView) findViewById(R.id.svInfo);
        lnServer = (LinearLayout) findViewById(R.id.lnServer);
        lnBug = (LinearLayout) findViewById(R.id.lnBug);
        tvServer = (TextView) findViewById(R.id.tvServer);
        lnAdsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);
        lnForward = (LinearLayout) findViewById(R.id.lnForward);
        lnRewind = (LinearLayout) findViewById(R.id.lnRewind);
        // Episodes are laid out six per row.
        layoutManager = new GridLayoutManager(this, 6);
        rvChapter.setLayoutManager(layoutManager);
        rvChapter.setItemViewCacheSize(0);
        rvChapter.hasFixedSize();
        rvChapter.setNestedScrollingEnabled(false);

        lnInfoMovie = (LinearLayout) findViewById(R.id.lnInfoMovie);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        titleMovie = (TextView) findViewById(R.id.titleMovie);
        contentMovie = (TextView) findViewById(R.id.contentMovie);

        lnLoadingPlayer = (LinearLayout) findViewById(R.id.lnLoadingPlayer);

        player = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        player.topContainer.setVisibility(View.GONE);
        // Player events go to PlayerActionHandler, which maps their codes to next, previous, seek
        // and auto-play actions.
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        pbLoadingPlaylist = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        rvPlaylist = (RecyclerView) findViewById(R.id.rvPlaylist);
        // Groups scroll horizontally in one row.
        playlistLayoutManager = new LinearLayoutManager(PlayAnimeXActivity.this, LinearLayoutManager.HORIZONTAL, false);
        rvPlaylist.setLayoutManager(playlistLayoutManager);

        // video_info_layout is looked up a second time; both lookups use the same id.
        video_info_layout = (RelativeLayout) findViewById(R.id.video_info_layout);

        lnMainInfo = (LinearLayout) findViewById(R.id.lnMainInfo);
        lnMainPlaylist = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        lnMainEpisode = (LinearLayout) findViewById(R.id.lnMainEpisode);

        tvTitlePlaylist = (TextView) findViewById(R.id.tvTitlePlaylist);
        tvEpisode = (TextView) findViewById(R.id.tvTitleEpisode);
        cbAutoPlay = (CheckBox) findViewById(R.id.cbAutoPlay);

    }


    /**
     * Called by EpisodeGroupAdapter with a group position. Positions outside episodeGroups and the
     * group already shown are ignored; otherwise the group is switched in the background.
     */
    @Override
    public void onGroupSelected(int position) {
        if (episodeGroups.size() > position) {
            if (selectedGroup != position) {
                selectedGroup = position;
                new ChapterSwitchTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Copies the episodes of one group into currentEpisodeArrayList and passes the selection to
     * both adapters, then refreshes them on the main thread.
     */
    class ChapterSwitchTask extends AsyncTask<Void, Void, Void> {
        private int position;

        public ChapterSwitchTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The list is cleared and refilled in place rather than replaced, because it is the
            // list object ChapterAdapter was built with.
            currentEpisodeArrayList.clear();
            playlistAdapter.selectGroup(position);
            ArrayList<Episode> groupEpisodes = episodeGroups.get(position).getChapterArrayList();
            currentEpisodeArrayList.addAll(groupEpisodes);
            // selectedGroup was set before the task started, so it equals position here. The
            // adapter gets it alongside the watched keys, which begin with the group index.
            episodeAdapter.setGroup(selectedGroup);

            pbLoading.setVisibility(View.GONE);

            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }

            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Empty: selecting an episode this way has no effect; playback starts only through
     * onEpisodePlay.
     */
    @Override
    public void onEpisodeSelected(Episode episode) {

    }

    /**
     * Records an episode as watched and marks it selected in the grid, then shows its name in the
     * title view and the action bar.
     */
    class PlayEpisodeTask extends AsyncTask<Void, Void, Void> {

        private int order;

        public PlayEpisodeTask(Episode episode, int order) {
            this.episode = episode;
            this.order = order;
        }

        private Episode episode;

        @Override
        protected Void doInBackground(Void... params) {
            if (movie != null && movie.getLink() != null) {
                // The key is the selected group plus the episode order, so group 0 and episode 3
                // give 0-3. A key already in history is not added again.
                boolean exist = historyDb.isWatched(movie.getLink(), selectedGroup + "-" + order);
                if (!exist) {
                    historyDb.addWatched(movie.getLink(), selectedGroup + "-" + order);
                    mapWatched.put(selectedGroup + "-" + order, selectedGroup + "-" + order);
                    // The adapter is given the same map instance each time a new key is added.
                    episodeAdapter.setWatchedMap(mapWatched);
                }
            }

            // The grid highlight moves to order within the current group.
            episodeAdapter.setSelectedPosition(order);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            String name = getResources().getString(R.string.episode) + " " + episode.getName();
            tvTitleVideo.setText(name);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(name);
            }

            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Single entry point for every episode change: grid taps, the next and previous controls and
     * auto-play. order is the index within currentEpisodeArrayList.
     */
    @Override
    public void onEpisodePlay(Episode episode, int order) {

        // The old videoLink is handed to JZVideoPlayer first and only then cleared. This keeps the
        // download and quality paths from reusing the previous episode's link during the new
        // lookup.
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(PlayAnimeXActivity.this, videoLink);
        videoLink = null;

        episodeIndex = order;
        playingGroupIndex = selectedGroup;


        // qualityMap is emptied so the quality dialog does not offer the previous episode's
        // qualities while VideoSourceTask looks up the new ones.
        qualityMap.clear();
        // Both tasks run in parallel on the thread pool: one updates history and the title, the
        // other finds and plays the source.
        new PlayEpisodeTask(episode, order).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Preference store for the display mode and the ad timestamps. The editor is shared by the
     * interstitial listener and showFullAdIfReady.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Interstitial created in loadFullAd and requested again after each close.
     */
    private InterstitialAd interstitialAdF;
    /**
     * Banner created only when the launch count is above 1, and destroyed in onDestroy when
     * present.
     */
    private AdView adView;

    /**
     * Routes the listed player event codes to this activity's navigation and seek methods; any
     * other code is ignored.
     */
    class PlayerActionHandler implements PlayerEventListener {

        private PlayerActionHandler() {
        }

        @Override
        public void onPlayerEvent(int event, Object arg, int screen,
                                  Object... extra) {
            switch (event) {
                case 6:
                    playNextIfAutoPlay();
                    break;
                case 13:
                    playNextEpisode();
                    break;
                case 14:
                    playCambackEpisode();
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
     * Moves to the next episode of the current group only. At the group's last episode it shows
     * the last-episode toast and does not cross into the next group.
     */
    private void playNextEpisode() {
        if (currentEpisodeArrayList != null && currentEpisodeArrayList.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex < currentEpisodeArrayList.size() - 1) {
                int currentIndex = episodeIndex + 1;
                Episode video = currentEpisodeArrayList.get(currentIndex);
                onEpisodePlay(video, currentIndex);
            } else {
                Toast.makeText(PlayAnimeXActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup() {
        if (selectedGroup != playingGroupIndex && playingGroupIndex < episodeGroups.size()) {
            selectedGroup = playingGroupIndex;
            currentEpisodeArrayList.clear();
            currentEpisodeArrayList.addAll(episodeGroups.get(selectedGroup).getChapterArrayList());
            playlistAdapter.selectGroup(selectedGroup);
            episodeAdapter.setGroup(selectedGroup);
            playlistAdapter.notifyDataSetChanged();
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves to the previous episode within the current group. At index 0 it shows the
     * first-episode toast instead.
     */
    private void playCambackEpisode() {
        if (currentEpisodeArrayList != null && currentEpisodeArrayList.size() > 0) {
            restorePlayingGroup();
            if (episodeIndex > 0) {
                int currentIndex = episodeIndex - 1;
                Episode video = currentEpisodeArrayList.get(currentIndex);
                onEpisodePlay(video, currentIndex);

            } else {
                Toast.makeText(PlayAnimeXActivity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Seeks 10 seconds ahead, clamped to the duration, then sets both progress bars to the new
     * percentage. For example, at 50000 ms of a 55000 ms video the target 60000 passes the end, so
     * it seeks to 55000 and progress becomes 100.
     */
    private void fastForward() {
        try {
            if (player != null && PlaybackController.mediaPlayer != null) {
                long position = PlaybackController.getCurrentPosition();
                if (position + 10000 >= PlaybackController.getDuration()) {
                    position = PlaybackController.getDuration();
                } else {
                    position += 10000;
                }
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();
                // A zero duration is replaced by 1 so the percentage division cannot divide by
                // zero.
                if (duration == 0) duration = 1;
                // The percentage is computed in long arithmetic before the cast, so 30000 ms of
                // 120000 gives 25 without int overflow on long videos.
                int progress = (int) (position * 100 / duration);
                player.progressBar.setProgress(progress);
                player.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Seeks 10 seconds back, clamped at zero: from 7000 ms it goes to 0, from 25000 ms to 15000.
     * The progress bars are then updated as in fastForward.
     */
    private void rewind() {
        try {
            if (player != null && PlaybackController.mediaPlayer != null) {
                long position = PlaybackController.getCurrentPosition();
                if (position - 10000 < 0) {
                    position = 0;
                } else {
                    position -= 10000;
                }
                PlaybackController.seekTo(position);
                long duration = PlaybackController.getDuration();
                if (duration == 0) duration = 1;
                int progress = (int) (position * 100 / duration);
                player.progressBar.setProgress(progress);
                player.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates all shared collections and the history store, fills the header views from the movie,
     * sets up ads and starts EpisodeLoadTask. The collections must exist before that task runs,
     * because it clears them first thing.
     */
    @SuppressLint("UseSparseArrays")
    public void initData() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        editor = prefs.edit();
        // 0 is the default display mode when nothing is stored.
        displayMode = prefs.getInt("display_mode", 0);
        // Receivers are registered here and unregistered in onDestroy. This call also obtains
        // downloadManager, which both download paths need.
        registerDownloadReceivers();


        qualityMap = new HashMap<>();
        historyDb = new FavoriteManager(PlayAnimeXActivity.this);
        mapWatched = new HashMap<>();
        serverList = new ArrayList<>();
        episodeArrayList = new ArrayList<>();
        currentEpisodeArrayList = new ArrayList<>();
        episodeGroups = new ArrayList<>();
        // baseUrl is prefixed to every scraped episode href.
        baseUrl = ApiConfig.getBaseUrl();

        // Without a movie extra the header views keep their layout text.
        if (movie != null) {
            tvTitleVideo.setText(movie.getName());
            tvViewCount.setText(movie.getDescription());
            contentMovie.setText(movie.getDescription());
            titleMovie.setText(movie.getName());

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }

        }

        loadFullAd();

        loadBannerAd();

        // link is the page address read from the intent in initViews.
        new EpisodeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    /**
     * Empty callback: nothing happens when a list reports that it is empty.
     */
    @Override
    public void onListEmpty() {

    }

    /**
     * Every click goes to onClick in this activity, which tells the views apart by comparing
     * references.
     */
    public void bindClickListeners() {
        tvMore.setOnClickListener(this);
        lnNextChap.setOnClickListener(this);
        lnQuality.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        lnServer.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        lnRewind.setOnClickListener(this);
        lnForward.setOnClickListener(this);
        lnBug.setOnClickListener(this);
    }

    /**
     * Empty callback: data updates trigger nothing here.
     */
    @Override
    public void onDataUpdated() {

    }

    /**
     * When JZVideoPlayer.backPress() returns true the back press goes no further. Otherwise an
     * interstitial may be shown before the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (JZVideoPlayer.backPress()) {
            return;
        }
        showFullAdIfReady();
        super.onBackPressed();

    }

    /**
     * Dispatches by comparing the clicked view with the stored fields. Forward and rewind reuse
     * the same methods as the player events.
     */
    @Override
    public void onClick(View view) {
        if (view == tvMore) {
            lnInfoMovie.setVisibility(View.VISIBLE);
        } else if (view == lnQuality) {
            showQualityDialog();
        } else if (view == lnNextChap) {
            playNextEpisode();
        } else if (view == btnDownload) {
            requestDownload();
        } else if (view == lnServer) {
            // The server dialog opens only after EpisodeLoadTask has found at least one server.
            if (serverList.size() > 0) {
                showServerDialog();
            } else {
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
            }
        } else if (view == ivClose) {
            lnInfoMovie.setVisibility(View.GONE);
        } else if (view == lnForward) {
            fastForward();
        } else if (view == lnRewind) {
            rewind();
        } else if (view == lnBug) {
            sendReport();
        }
    }

    /**
     * Set in registerDownloadReceivers and stays null until initData runs.
     */
    private DownloadManager downloadManager = null;

    /**
     * Shows a success toast with the movie name for each download-complete broadcast it receives.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getName() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Shows a downloading toast when a download notification is clicked.
     */
    private BroadcastReceiver downloadActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getName(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Opens an email chooser with a broken-episode report that names the episode index, group
     * index and movie name. Devices without a mail app get a toast instead.
     */
    private void sendReport() {
        try {
            // episodeIndex counts within the group, so the report carries selectedGroup as well.
            String content = "Báo cáo tập phim bị hỏng: \n" + "Tập " + episodeIndex + " | " + selectedGroup + " trong phim " + movie.getName() + " tại SV3";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    "support@mail.example"
            });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Free Anime VietSub");
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(PlayAnimeXActivity.this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Both receivers are registered on the activity context, and onDestroy unregisters them.
     */
    private void registerDownloadReceivers() {
        IntentFilter filterDownloadCompleted = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, filterDownloadCompleted);

        IntentFilter filterDownloadAction = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadActionReceiver, filterDownloadAction);
    }

    /**
     * The order matters: views are found first, initData then fills them and starts loading,
     * listeners are bound next, and the theme last reads displayMode, which initData set.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_anime_top);

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        // With no action bar, the call on null throws and the exception is swallowed, so the
        // remaining bar settings are skipped.
        try {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable((new ColorDrawable(getResources().getColor(R.color.colorPrimary))));
        } catch (Exception e) {

        }

        initViews();
        initData();
        bindClickListeners();
        applyTheme(displayMode);

    }

    /**
     * Sources of the current episode keyed by their quality label, such as S1-720p.
     */
    private HashMap<String, VideoSource> qualityMap;
    // The VideoSourceTask started last; results of earlier ones are dropped.
    private VideoSourceTask activeSourceTask;
    /**
     * Watched keys of the form group-index, each mapped to itself. The same map is given to
     * ChapterAdapter.
     */
    private HashMap<String, String> mapWatched;
    private String baseUrl;

    /**
     * Pages of up to 100 episodes; EpisodeGroupAdapter is built with this list.
     */
    private ArrayList<EpisodeGroup> episodeGroups;
    private ChapterAdapter episodeAdapter;
    /**
     * Episodes of the selected group. ChapterAdapter is built with this list object, and the code
     * refills it in place.
     */
    private ArrayList<Episode> currentEpisodeArrayList;
    /**
     * Every episode of the current server, in page order.
     */
    private ArrayList<Episode> episodeArrayList;

    private ScrollView svInfo;
    private TextView tvTitleVideo, tvViewCount, tvMore, tvServer;
    private LinearLayout lnNextChap, btnDownload, lnQuality, lnServer, lnForward, lnRewind, lnBug;
    private RecyclerView rvChapter;
    private RelativeLayout video_info_layout;
    private MyJZVideoPlayerStandard player;
    private Movie movie;
    private FavoriteManager historyDb;
    private ProgressBar pbLoading, pbLoadingPlaylist;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout lnAdsBanner;

    private String link;
    private RecyclerView rvPlaylist;
    private EpisodeGroupAdapter playlistAdapter;
    private RecyclerView.LayoutManager playlistLayoutManager;

    private LinearLayout lnInfoMovie;
    private TextView titleMovie, contentMovie;
    private ImageView ivClose;
    private LinearLayout lnLoadingPlayer;

    private LinearLayout lnMainEpisode;
    private LinearLayout lnMainPlaylist;
    private LinearLayout lnMainInfo;

    private TextView tvTitlePlaylist;
    private TextView tvEpisode;

    private CheckBox cbAutoPlay;

    /**
     * Inflates the player menu. Its download item is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Unregisters the receivers registered in initData and destroys the banner. Both receiver
     * fields are assigned where they are declared, so their null checks always pass.
     */
    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadActionReceiver != null) {
            unregisterReceiver(downloadActionReceiver);
        }

        if (adView != null) {
            adView.destroy();
        }
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * The download item starts a download. Every other item, including the home button, may show
     * an interstitial and then closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.downloadAnime) {
            requestDownload();
        } else {
            showFullAdIfReady();
            PlayAnimeXActivity.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On pause the same static player values as in initViews are set again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * A download needs a link from VideoSourceTask. On API level M and later, storage write
     * permission is requested first with code 1, and the download continues in
     * onRequestPermissionsResult once it is granted.
     */
    private void requestDownload() {
        try {
            if (videoLink == null || videoLink.isEmpty()) {
                Toast.makeText(PlayAnimeXActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(PlayAnimeXActivity.this, permissions)) {
                        ActivityCompat.requestPermissions(PlayAnimeXActivity.this, permissions, 1);
                    } else {
                        downloadEpisode();
                    }
                } else {
                    downloadEpisode();
                }
            }
        } catch (Exception e) {
            // Any exception on this path ends in the cannot-download toast.
            Toast.makeText(PlayAnimeXActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles request code 1 from requestDownload. When the permission is granted it queues the
     * same download as downloadEpisode, but without its storage-writability check; when it is
     * denied it asks the user to grant permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int messageResourceId;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The title is the movie name stripped of the characters - + . ^ : and ,
                    // followed by the episode text, so a name A: B-C becomes A BC. When the name
                    // is empty, getTitle is used as is.
                    String title = movie.getTitle() + " " + tvTitleVideo.getText().toString();
                    if (movie.getName() != null && !movie.getName().isEmpty()) {
                        title = movie.getName().replaceAll("[-+.^:,]", "") + " " + tvTitleVideo.getText().toString();
                    }
                    // videoLink is the URL chosen by VideoSourceTask or by the quality dialog.
                    Uri uri = Uri.parse(videoLink);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // The download may use Wi-Fi or mobile data but not roaming. The file goes to
                    // a subfolder of AppUtils.downloadDir, named from the title plus .mp4, and its
                    // notification stays after completion.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.downloading) + " " + title)
                            .setDescription(movie.getDescription())
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(AppUtils.downloadDir, "/Anime VietSub/" + title + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                    showFullAdIfReady();
                    messageResourceId = R.string.start_download;
                } else {
                    messageResourceId = R.string.grant_permission;
                }
                Toast.makeText(this, messageResourceId, Toast.LENGTH_SHORT).show();
                break;
            }

        }
    }

    /**
     * Sends one screen view to Analytics each time the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("PlayAnimeXActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Queues videoLink with DownloadManager when external storage is writable and may show an
     * interstitial. A toast then reports either the start of the download or the storage problem.
     */
    private void downloadEpisode() {
        int messageResourceId;
        if (AppUtils.isExternalStorageWritable()) {
            // The title is built as in onRequestPermissionsResult.
            String title = movie.getTitle() + " " + tvTitleVideo.getText().toString();
            if (movie.getName() != null && !movie.getName().isEmpty()) {
                title = movie.getName().replaceAll("[-+.^:,]", "") + " " + tvTitleVideo.getText().toString();
            }
            Uri uri = Uri.parse(videoLink);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.downloading) + " " + title)
                    .setDescription(movie.getDescription())
                    .setVisibleInDownloadsUi(true)
                    .setDestinationInExternalPublicDir(AppUtils.downloadDir, "/Anime VietSub/" + title + ".mp4");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
            showFullAdIfReady();
            messageResourceId = R.string.start_download;
        } else {
            messageResourceId = R.string.not_write_storage;
        }
        Toast.makeText(PlayAnimeXActivity.this, messageResourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds a full-width banner after the first launch. The container is hidden when loading fails
     * and shown when an ad loads.
     */
    private void loadBannerAd() {
        // A launch count of 1 or less skips the banner entirely, so adView stays null.
        long counterApps = AppUtils.getLaunchCount(PlayAnimeXActivity.this);
        if (counterApps > 1) {
            try {
                adView = new AdView(PlayAnimeXActivity.this);
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                adView.setAdUnitId(getResources().getString(R.string.ads_banner));
                lnAdsBanner.addView(adView);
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
                        lnAdsBanner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        lnAdsBanner.setVisibility(View.VISIBLE);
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
     * Creates the interstitial, records click times for showFullAdIfReady and requests a fresh ad
     * after each close, so one may be ready for the next show.
     */
    private void loadFullAd() {
        interstitialAdF = new InterstitialAd(PlayAnimeXActivity.this);
        interstitialAdF.setAdUnitId(getResources().getString(R.string.ads_full));
        interstitialAdF.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // This click time drives the one-hour wait in showFullAdIfReady.
                editor.putLong("ads_full_click", System.currentTimeMillis());
                editor.apply();
            }

            @Override
            public void onAdClosed() {
                // A new request on close keeps the next ad loading for later calls.
                reloadFullAd();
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
        // The first ad request is made at setup.
        reloadFullAd();
    }

    private void reloadFullAd() {
        if (interstitialAdF != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAdF.loadAd(adRequest);
        }
    }

    // Shows the interstitial at most once a minute, and not within an hour after it was clicked.
    private void showFullAdIfReady() {
        // Elapsed times use integer division: deltaTimeBanner is whole minutes since the last
        // show, and the click delta is whole hours since the last click. Both are measured against
        // -1 when nothing was stored.
        long counterApps = AppUtils.getLaunchCount(PlayAnimeXActivity.this);
        long timeVisbleBanner = prefs.getLong("time_visible", -1);
        long timeNow = System.currentTimeMillis();
        long deltaTimeBanner = (timeNow - timeVisbleBanner) / (60 * 1000);
        long ads_full_click = prefs.getLong("ads_full_click", -1);
        long time_ads_full_click = System.currentTimeMillis();
        long delta_time_ads_full_click = (time_ads_full_click - ads_full_click) / (60 * 60 * 1000);
        // Nothing is shown when the launch count is 1 or less.
        if (counterApps > 1) {
            // After a click, at least one whole hour must pass before the normal show rule
            // applies. The click mark is reset to -1 when an ad is then shown.
            if (ads_full_click != -1) {
                if (delta_time_ads_full_click >= 1) {
                    if (timeVisbleBanner == -1) {
                        // An ad is shown only once it has loaded, and the show time is stored
                        // before show is called.
                        if (interstitialAdF != null && interstitialAdF.isLoaded()) {
                            editor.putLong("time_visible", System.currentTimeMillis());
                            editor.putLong("ads_full_click", -1);
                            editor.apply();
                            interstitialAdF.show();
                        }
                    } else if (deltaTimeBanner > 1) {
                        // deltaTimeBanner > 1 needs two whole minutes: 90 seconds gives 1 and no
                        // ad, 125 seconds gives 2 and an ad.
                        if (interstitialAdF != null && interstitialAdF.isLoaded()) {
                            editor.putLong("time_visible", System.currentTimeMillis());
                            editor.putLong("ads_full_click", -1);
                            editor.apply();
                            interstitialAdF.show();
                        }
                    }
                }
            } else {
                if (timeVisbleBanner == -1) {
                    if (interstitialAdF != null && interstitialAdF.isLoaded()) {
                        editor.putLong("time_visible", System.currentTimeMillis());
                        editor.apply();
                        interstitialAdF.show();
                    }
                } else if (deltaTimeBanner > 1) {
                    if (interstitialAdF != null && interstitialAdF.isLoaded()) {
                        editor.putLong("time_visible", System.currentTimeMillis());
                        editor.apply();
                        interstitialAdF.show();
                    }
                }
            }
        }
    }

    /**
     * Lists the qualityMap labels in map iteration order, the same order VideoSourceTask used for
     * qualityIndex, so the playing source appears checked.
     */
    private void showQualityDialog() {
        CharSequence[] qualities = new CharSequence[qualityMap.size()];
        Iterator<VideoSource> iterator = qualityMap.values().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            VideoSource source = iterator.next();
            qualities[i] = source.getQuality();
            i++;
        }
        // i counts the sources; with none, the no-quality toast appears instead of a dialog.
        if (i > 0) {
            // The two branches differ only in using the night dialog style.
            if (displayMode == 1) {
                new AlertDialog.Builder(PlayAnimeXActivity.this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Picking the row that is already playing just closes the
                                    // dialog.
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        JZVideoPlayer.releaseAllVideos();
                                        player.setVisibility(View.GONE);
                                        lnLoadingPlayer.setVisibility(View.VISIBLE);

                                        // The label doubles as the map key, so the chosen row's
                                        // text finds its source directly.
                                        videoLink = qualityMap.get(qualities[which]).getSrc();
                                        // A usable link is set up with the title view text as its
                                        // title, and an interstitial may then be shown.
                                        if (videoLink != null && !videoLink.isEmpty() && videoLink.startsWith("http")) {
                                            player.setVisibility(View.VISIBLE);
                                            player.setUp(videoLink, 0, tvTitleVideo.getText().toString());
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            player.startVideo();
                                            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                                Picasso.get().load(movie.getCover()).fit().centerCrop().into(player.thumbImageView);
                                            }
                                            showFullAdIfReady();
                                        } else {
                                            Toast.makeText(PlayAnimeXActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                        }

                                        lnLoadingPlayer.setVisibility(View.GONE);
                                        // The view scrolls back to the top so the player is
                                        // visible.
                                        svInfo.smoothScrollTo(0, 0);
                                    }
                                } catch (Exception e) {
                                }

                                // The dialog is dismissed in every case, including after a
                                // swallowed exception.
                                dialog.dismiss();

                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();

            } else {
                new AlertDialog.Builder(PlayAnimeXActivity.this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (qualityIndex != which) {
                                        qualityIndex = which;
                                        JZVideoPlayer.releaseAllVideos();
                                        player.setVisibility(View.GONE);
                                        lnLoadingPlayer.setVisibility(View.VISIBLE);

                                        videoLink = qualityMap.get(qualities[which]).getSrc();
                                        if (videoLink != null && !videoLink.isEmpty() && videoLink.startsWith("http")) {
                                            player.setVisibility(View.VISIBLE);
                                            player.setUp(videoLink, 0, tvTitleVideo.getText().toString());
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            player.startVideo();
                                            if (movie.getCover() != null && !movie.getCover().isEmpty()) {
                                                Picasso.get().load(movie.getCover()).fit().centerCrop().into(player.thumbImageView);
                                            }
                                            showFullAdIfReady();
                                        } else {
                                            Toast.makeText(PlayAnimeXActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                        }

                                        lnLoadingPlayer.setVisibility(View.GONE);
                                        svInfo.smoothScrollTo(0, 0);
                                    }
                                } catch (Exception e) {
                                }

                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }

        } else {
            Toast.makeText(PlayAnimeXActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only while the auto-play checkbox is ticked. It then behaves like playNextEpisode and
     * stays within the current group.
     */
    private void playNextIfAutoPlay() {
        if (cbAutoPlay.isChecked()) {
            if (currentEpisodeArrayList != null && currentEpisodeArrayList.size() > 0) {
                restorePlayingGroup();
                if (episodeIndex < currentEpisodeArrayList.size() - 1) {
                    int newIndex = episodeIndex + 1;
                    Episode episode = currentEpisodeArrayList.get(newIndex);

                    onEpisodePlay(episode, newIndex);
                } else {
                    Toast.makeText(PlayAnimeXActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Lists server names with serverIndex checked. Choosing another server clears the episode
     * lists and sources, empties both views at once and starts ServerEpisodesTask.
     */
    private void showServerDialog() {
        CharSequence[] servers = new CharSequence[serverList.size()];
        for (int i = 0; i < serverList.size(); i++) {
            servers[i] = serverList.get(i);
        }
        if (displayMode == 1) {
            new AlertDialog.Builder(PlayAnimeXActivity.this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (serverIndex != which) {
                                serverIndex = which;
                                selectedGroup = 0;
                                try {
                                    // The label shows the new server before its episodes arrive.
                                    tvServer.setText(serverList.get(serverIndex));
                                    episodeAdapter.setGroup(selectedGroup);
                                    playlistAdapter.selectGroup(selectedGroup);

                                    episodeArrayList.clear();
                                    episodeGroups.clear();
                                    currentEpisodeArrayList.clear();
                                    // Sources are cleared so the quality dialog offers nothing
                                    // from the previous server.
                                    qualityMap.clear();
                                    // Adapters are notified right away so both lists show empty
                                    // while loading.
                                    episodeAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new ServerEpisodesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            new AlertDialog.Builder(PlayAnimeXActivity.this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (serverIndex != which) {
                                serverIndex = which;
                                selectedGroup = 0;
                                try {
                                    tvServer.setText(serverList.get(serverIndex));
                                    episodeAdapter.setGroup(selectedGroup);
                                    playlistAdapter.selectGroup(selectedGroup);

                                    episodeArrayList.clear();
                                    episodeGroups.clear();
                                    currentEpisodeArrayList.clear();
                                    qualityMap.clear();
                                    episodeAdapter.notifyDataSetChanged();
                                    playlistAdapter.notifyDataSetChanged();
                                    new ServerEpisodesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }


    }

    /**
     * Worker-thread loader used by ServerEpisodesTask. It refills the watched map and the given
     * full episode list from the page at link, groups the list into hundreds in the given groups,
     * loads group 0 into the given current list and marks the current position as watched. The
     * list parameters shadow the activity's fields, so those are not touched off the UI thread.
     * Its parsing matches EpisodeLoadTask except that server names are not read.
     */
    private void loadEpisodes(String link, ArrayList<Episode> episodeArrayList, ArrayList<EpisodeGroup> episodeGroups, ArrayList<Episode> currentEpisodeArrayList) {
        episodeArrayList.clear();
        currentEpisodeArrayList.clear();
        episodeGroups.clear();
        mapWatched.clear();
        try {
            if (movie != null && movie.getLink() != null) {
                HashMap<String, String> map = historyDb.getWatchedEpisodes(movie.getLink());
                mapWatched.putAll(map);
            }
            if (AppUtils.isNetworkAvailable(PlayAnimeXActivity.this)) {
                Document doc = null;
                // Fetch and parse errors land in the catch below and leave the lists holding
                // whatever was collected.
                doc = Jsoup.parse(HttpClient.getInstance().fetch(link, null));
                if (doc != null) {
                    Element video_element = doc.select("div.wrap_info").first();
                    if (video_element != null) {
                        Elements elements = video_element.select("div.wrap_info div.wrap_list_ep ul.lst-tap li");
                        for (Element element : elements) {
                            Episode video = new Episode();
                            String epLink = baseUrl + element.getElementsByTag("a").first().attr("href");
                            String name = element.getElementsByTag("a").first().text().toLowerCase().replace("tập", "").trim();
                            video.setLink(epLink);
                            video.setName(name);
                            episodeArrayList.add(video);
                        }

                    }
                }

                if (episodeArrayList != null && episodeArrayList.size() > 0) {

                    // nextLink follows the new server's first episode.
                    nextLink = episodeArrayList.get(0).getLink();

                    // Same split as above: 130 episodes, for example, give one group of 100 and
                    // one of 30.
                    int groupCount = episodeArrayList.size() / 100;
                    int remain = episodeArrayList.size() % 100;

                    if (groupCount > 0) {
                        int order = 0;
                        for (int j = 1; j <= groupCount; j++) {
                            EpisodeGroup group = new EpisodeGroup();
                            ArrayList<Episode> list = new ArrayList<Episode>();
                            int next = j * 100;
                            while (order < next) {
                                Episode video = episodeArrayList.get(order);
                                list.add(video);
                                order = order + 1;
                            }
                            if (list.size() > 0) {
                                group.setChapterArrayList(list);
                                String nameGroup = getResources().getString(R.string.episode) + " " + list.get(0).getName() + " - " + list.get(list.size() - 1).getName();
                                group.setName(nameGroup);
                                episodeGroups.add(group);
                            }

                        }
                        if (remain > 0) {
                            EpisodeGroup group = new EpisodeGroup();
                            ArrayList<Episode> list = new ArrayList<Episode>();

                            while (order < episodeArrayList.size()) {
                                Episode episode = episodeArrayList.get(order);
                                list.add(episode);
                                order = order + 1;
                            }

                            if (list.size() > 0) {
                                group.setChapterArrayList(list);
                                String nameGroup = getResources().getString(R.string.episode) + " " + list.get(0).getName() + " - " + list.get(list.size() - 1).getName();
                                group.setName(nameGroup);
                                episodeGroups.add(group);
                            }

                        }
                    } else {
                        EpisodeGroup group = new EpisodeGroup();
                        group.setChapterArrayList(episodeArrayList);
                        String nameGroup = getResources().getString(R.string.episode) + " " + episodeArrayList.get(0).getName() + " - " + episodeArrayList.get(episodeArrayList.size() - 1).getName();
                        group.setName(nameGroup);
                        episodeGroups.add(group);
                    }

                    if (episodeGroups.size() > 0) {
                        ArrayList<Episode> grouping = episodeGroups.get(0).getChapterArrayList();
                        currentEpisodeArrayList.addAll(grouping);
                        // The server switch resets selectedGroup to 0 and leaves episodeIndex
                        // unchanged, and together they form the watched key recorded here.
                        boolean exist = historyDb.isWatched(movie.getLink(), selectedGroup + "-" + episodeIndex);
                        if (!exist) {
                            historyDb.addWatched(movie.getLink(), selectedGroup + "-" + episodeIndex);
                            mapWatched.put(selectedGroup + "-" + episodeIndex, selectedGroup + "-" + episodeIndex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
