/*
 * Plays one episode scraped from a web page and lets the user switch episode, change video source,
 * seek in 10-second steps and download the current stream. On creation, initViews binds views and
 * reads the "video" and "season" intent extras. initData then starts two background tasks on the
 * thread pool. VideoSourceLoader fetches a key from the episode page, requests the source JSON and
 * starts the player, while EpisodeListLoader scrapes the episode list into a full list and a short
 * related row. qualityMap, videoUrl and qualityIndex are shared by the loader, the quality dialog
 * and the download path, so loadVideo clears them before starting a fresh loader.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.RelatedVideoAdapter;
import unnamed.VideoListAdapter;
import unnamed.VideoClickListener;
import unnamed.Movie;
import unnamed.ClipInfo;
import unnamed.VideoSource;
import unnamed.ApiConfig;
import unnamed.HttpClient;
import unnamed.AppUtils;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener;

/**
 * Acts as its own click listener for the control layouts and as the VideoClickListener given to
 * both episode adapters, so taps on list items arrive in onMovieClick and onMovieAction.
 */
public class PlayClipActivity extends AppCompatActivity implements View.OnClickListener, VideoClickListener{

    // connect views
    private ProgressBar progressBar;
    private ScrollView infoScrollView;
    private LinearLayout relatedLayout;
    private RelativeLayout videoInfoLayout;
    private LinearLayout infoVideoLayout;
    private LinearLayout relatedVideoLayout;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView relatedRecyclerView;
    private RecyclerView relatedAllRecyclerView;
    private LinearLayout loadingPlayerLayout;
    private TextView titleView;
    private TextView relatedTitleView;
    private TextView relatedHeaderView;
    private TextView viewCountView;
    private TextView moreView;
    private ImageView closeButton;
    private LinearLayout qualityLayout;
    private LinearLayout downloadLayout;
    private LinearLayout forwardLayout;
    private LinearLayout rewindLayout;
    private LinearLayout adsBannerLayout;

    // player object
    private MyJZVideoPlayerStandard player;

    // variables
    private String videoUrl;
    /**
     * Base URL read from ApiConfig in initData before either loader starts; both loaders build
     * request URLs from it.
     */
    private String serverUrl;
    /**
     * Row selected in the quality dialog. The dialog lists qualityMap.values() in iteration order,
     * so this index only matches a source while the map is unchanged.
     */
    private int qualityIndex = 0;
    /**
     * Episode being played, taken from the "video" extra and replaced by loadVideo. initData only
     * starts loading when it is non-null, but later methods read it without a check.
     */
    private Movie video;
    /**
     * Chapter index range from the "season" extra, used by EpisodeListLoader to slice the scraped
     * list.
     */
    private ClipInfo season;
    /**
     * Both lists are written by EpisodeListLoader on its background thread and bound to adapters
     * in showEpisodes on the UI thread.
     */
    private ArrayList<Movie> episodes;
    private ArrayList<Movie> relatedList;
    private VideoListAdapter allEpisodesAdapter;
    private RelatedVideoAdapter relatedAdapter;
    /**
     * Maps a label to a source. Each finished VideoSourceLoader replaces the whole map and
     * loadVideo clears it. Labels carry an S1, S2 or S3 prefix for the data, vip and backup
     * groups.
     */
    private HashMap<String, VideoSource> qualityMap;
    /**
     * Null until registerDownloadReceivers runs, so every download must come after initData.
     */
    private DownloadManager downloadManager = null;
    /**
     * Most recent source loader, kept so loadVideo can cancel it before starting another one.
     */
    private VideoSourceLoader sourceLoader;

    // AdMob
    private InterstitialAd interstitialAd;
    /**
     * Created only when loadBannerAd passes its ads-level check; otherwise it stays null, which
     * onDestroy checks.
     */
    private AdView adView;

    // Preference
    private SharedPreferences prefs;
    /**
     * Single editor shared by the ad timing code; each group of writes ends with apply.
     */
    private SharedPreferences.Editor prefsEditor;

    // mode
    private int displayMode;

    /**
     * Raw AsyncTask that takes the episode page URL as its only parameter; doInBackground and
     * onPostExecute cast the untyped values to String[] and Boolean.
     */
    class VideoSourceLoader extends AsyncTask{

        // Each run fills its own map and URL; showSources hands them to the activity.
        private final HashMap<String, VideoSource> qualityMap = new HashMap<>();
        private String videoUrl;

        private VideoSourceLoader() {}

        /**
         * Runs on the UI thread before the network work. It hides the player behind the loading
         * layout and disables download until a playable URL exists.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
            downloadLayout.setEnabled(false);
        }

        /**
         * Returns false only when there is no network. Every other path returns true, including
         * parse and JSON failures caught below, so showSources judges success by the URL it finds,
         * not by the flag.
         */
        protected Boolean loadSources(String ... params){
            try{
                if(!AppUtils.isNetworkAvailable(PlayClipActivity.this)){
                    return false;
                }
                // The first fetch passes null as its second argument. The "value" attribute of the
                // element with id "key" is appended to the server's /ajax/ path.
                Document doc = Jsoup.parse(HttpClient.getInstance().get(params[0], null));
                if(doc != null){

                    Element element = doc.getElementById("key");
                    if(element != null){

                        String episodeUrl = element.attr("value");
                        if(episodeUrl != null && !episodeUrl.isEmpty()){

                            // This request passes the episode page URL as its second argument,
                            // where the first fetch passed null.
                            String content = HttpClient.getInstance().get(serverUrl+"/ajax/"+ episodeUrl, params[0]);
                            if(content != null && !content.isEmpty()){

                                JSONObject jsonObject = new JSONObject(content);
                                if(jsonObject.has("sources")){

                                    // Sources come in three groups: sources.data, sources.vip.data
                                    // and sources.backup. Prefixing keeps the same quality in two
                                    // groups as two entries, and within a group the first entry
                                    // for a quality wins. For example, two "720p" entries in data
                                    // and one in backup give the keys "S1 - 720p" and "S3 - 720p",
                                    // and the first data entry is kept.
                                    JSONObject sourcesObject = jsonObject.getJSONObject("sources");
                                    if(sourcesObject.has("data")){

                                        JSONArray souceArray = sourcesObject.getJSONArray("data");
                                        for(int i = 0; i < souceArray.length(); i++){

                                            VideoSource videoSource = new VideoSource();
                                            // A missing src or quality throws JSONException, which
                                            // ends parsing at the outer catch; entries added
                                            // before that stay in the map.
                                            videoSource.setSrc(souceArray.getJSONObject(i).getString("src"));
                                            videoSource.setQuality("S1 - "+souceArray.getJSONObject(i).getString("quality"));

                                            if(!qualityMap.containsKey("S1 - "+souceArray.getJSONObject(i).getString("quality"))){
                                                qualityMap.put("S1 - "+souceArray.getJSONObject(i).getString("quality"), videoSource);
                                            }
                                        }
                                    }
                                    if(sourcesObject.has("vip")){

                                        // Unlike the data group, vip is an object that wraps its
                                        // own data array.
                                        JSONArray souceArray = sourcesObject.getJSONObject("vip").getJSONArray("data");
                                        for(int i = 0; i < souceArray.length(); i++){

                                            VideoSource videoSource = new VideoSource();
                                            videoSource.setSrc(souceArray.getJSONObject(i).getString("src"));
                                            videoSource.setQuality("S2 - "+souceArray.getJSONObject(i).getString("quality"));

                                            if(!qualityMap.containsKey("S2 - "+souceArray.getJSONObject(i).getString("quality"))){
                                                qualityMap.put("S2 - "+souceArray.getJSONObject(i).getString("quality"), videoSource);
                                            }
                                        }
                                    }
                                    if(sourcesObject.has("backup")){

                                        // backup is read as an array directly under sources,
                                        // without a data wrapper.
                                        JSONArray souceArray = sourcesObject.getJSONArray("backup");
                                        for(int i = 0; i < souceArray.length(); i++){

                                            VideoSource videoSource = new VideoSource();
                                            videoSource.setSrc(souceArray.getJSONObject(i).getString("src"));
                                            videoSource.setQuality("S3 - "+souceArray.getJSONObject(i).getString("quality"));

                                            if(!qualityMap.containsKey("S3 - "+souceArray.getJSONObject(i).getString("quality"))){
                                                qualityMap.put("S3 - "+souceArray.getJSONObject(i).getString("quality"), videoSource);
                                            }
                                        }
                                    }
                                }
                                // The default is the first value in HashMap iteration order, which
                                // follows neither insertion nor label order. qualityIndex 0
                                // matches it only because the dialog iterates the same map the
                                // same way.
                                if(qualityMap != null && qualityMap.size() > 0){

                                    Collection<VideoSource> entries = qualityMap.values();
                                    Iterator<VideoSource> iterator = entries.iterator();
                                    if(iterator.hasNext()){

                                        VideoSource videoSource = iterator.next();
                                        videoUrl = videoSource.getSrc();
                                        qualityIndex = 0;
                                    }
                                }
                                // Drive and Docs links are passed through AppUtils.resolveDriveUrl
                                // before playback. Every map entry is converted here, including
                                // the chosen default source.
                                for(VideoSource source : qualityMap.values()){
                                    String src = source.getSrc();
                                    if(src != null && (src.contains("drive.google.com") || src.contains("docs.google.com"))){

                                        String resolved = AppUtils.resolveDriveUrl(src);
                                        // Compares with the chosen default before rewriting the
                                        // entry, so videoUrl follows its entry to the resolved
                                        // link; comparing after setSrc would no longer match.
                                        if(src.equals(videoUrl)){
                                            videoUrl = resolved;
                                        }
                                        source.setSrc(resolved);
                                    }
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Failures are only logged and the method still returns true. If no http URL was
                // set, showSources then reports a broken episode.
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Runs on the UI thread after doInBackground and starts playback only for a URL that
         * begins with "http". A run with no network shows both the connection toast and the
         * broken-episode toast, because its URL stays null.
         */
        protected void showSources(Boolean result){
            super.onPostExecute(result);
            PlayClipActivity.this.qualityMap = qualityMap;
            // Overwritten even when this run found nothing, so the download and quality paths
            // always see the latest finished load. A cancelled loader never gets here.
            PlayClipActivity.this.videoUrl = videoUrl;

            if(!result){

                Toast.makeText(PlayClipActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if(videoUrl != null && !videoUrl.isEmpty() && videoUrl.startsWith("http")){

                downloadLayout.setEnabled(true);
                // The player title comes from the action bar title when there is one, and from the
                // title view otherwise.
                String title = titleView.getText().toString();
                if(getSupportActionBar() != null && getSupportActionBar().getTitle() != null){

                    title = getSupportActionBar().getTitle().toString();
                }
                player.setVisibility(View.VISIBLE);
                player.reset();
                player.setUp(videoUrl, 0, title);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                player.startVideo();
                // The cover is drawn into the player's thumbnail after playback starts, and only
                // when the movie has a non-empty cover.
                if(video.getCover() != null && !video.getCover().isEmpty()){
                    Picasso.get().load(video.getCover()).fit().centerCrop().into(player.thumbImageView);
                }

            }else{

                Toast.makeText(PlayClipActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
            // Hidden on both paths. After a failure the player is still hidden from onPreExecute,
            // so only the toast shows.
            loadingPlayerLayout.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadSources((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSources((Boolean) result);
        }
    }

    /**
     * Scrapes the episode list from the same page URL and keeps only the season's chapter range.
     * It writes the activity's episodes and relatedList fields directly, and showEpisodes binds
     * them to the two recycler views.
     */
    class EpisodeListLoader extends AsyncTask{

        private EpisodeListLoader() {}

        protected Boolean loadEpisodes(String ... params) {

            // Replaced before the network check, so a failed run leaves an empty list and no
            // adapter is set for the full list.
            episodes = new ArrayList();
            List<Movie> movieList = new ArrayList<>();
            try {

                if (!AppUtils.isNetworkAvailable(PlayClipActivity.this)) {

                    return false;
                }
                Document document = Jsoup.parse(HttpClient.getInstance().get(params[0], null));
                if (document != null) {

                    // An item becomes a Movie only if it contains a link. Items without an anchor
                    // are skipped, which moves the positions that the season range counts against.
                    Elements episodeElements = document.select("div.episode-list-item");
                    for(Element element : episodeElements){

                        Movie movie  = new Movie();
                        Element urlElement = element.getElementsByTag("a").first();
                        if(urlElement != null){

                            String url = urlElement.attr("href");
                            if(serverUrl != null && !serverUrl.isEmpty()){

                                // Link is the server URL, a fixed path segment and the href joined
                                // together; with no server URL the movie has no link.
                                movie.setLink(serverUrl + "/one-piece/" + url);
                            }
                            Element imageElement = urlElement.getElementsByTag("img").first();
                            if(imageElement != null){

                                String image = imageElement.attr("src");
                                movie.setImage(image);
                            }
                            Element nameElement = urlElement.select("div.episode-list-item-title").first();
                            if(nameElement != null){

                                String name = nameElement.text();
                                movie.setTitle(name);
                                // Name is set empty, so enqueueDownload builds file names from the
                                // title for episodes chosen from this list.
                                movie.setName("");
                                int chap = 0;
                                // Episode titles should contain "-" after the first three
                                // characters. The number is read from between index 3 and the
                                // first "-" from there on. For example, "Ep. 12 - Intro" gives
                                // substring(3, 7) = " 12 ", which is 12. A non-numeric value or a
                                // missing "-" leaves chap at 0.
                                int dash = name.indexOf("-", 3);
                                // Searching from index 3 ignores a dash in the first three
                                // characters. A title shorter than three characters makes indexOf
                                // return -1, so ep is empty.
                                String ep = dash >= 0 ? name.substring(3, dash).trim() : "";
                                try{

                                    chap = Integer.parseInt(ep.trim());

                                }catch (NumberFormatException nfe){
                                }
                                movie.setChap(chap);
                            }
                            Element viewElement = urlElement.select("div.episode-list-item-views").first();
                            if(viewElement != null){

                                String view = viewElement.text();
                                movie.setView(view);
                            }
                            movieList.add(movie);
                        }
                    }
                }
                if(movieList.size() > 0){

                    // Copies list positions startChap through endChap inclusive, with the end
                    // clamped to the last index. For example, with 30 items, start 12 and end 40,
                    // positions 12 to 29 are copied. A start past the end copies nothing.
                    int index = season.getStartChap();
                    int lastIndex = season.getEndChap() >=  movieList.size() ? movieList.size() - 1 : season.getEndChap();
                    for(int i = index; i <= lastIndex; i++){

                        episodes.add(movieList.get(i));
                    }

                    relatedList = new ArrayList<>();
                    // The related row holds the first five episodes of the range, or all of them
                    // when there are fewer; three episodes give three items.
                    int count = episodes.size() > 5 ? 5 : episodes.size();
                    for(int i = 0; i < count; i++){

                        relatedList.add(episodes.get(i));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // As in the source loader, only a missing network makes this false.
            return true;
        }

        /**
         * Adapters are bound only to non-empty lists, so an empty or failed scrape leaves the
         * views without adapters. Both adapters report clicks back to this activity.
         */
        protected void showEpisodes(Boolean result) {
            super.onPostExecute(result);

            if (!result) {

                Toast.makeText(PlayClipActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (episodes != null && episodes.size() > 0) {

                allEpisodesAdapter = new VideoListAdapter(PlayClipActivity.this, episodes, PlayClipActivity.this);
                relatedAllRecyclerView.setAdapter(allEpisodesAdapter);
            }
            if(relatedList != null && relatedList.size() > 0){

                relatedAdapter = new RelatedVideoAdapter(PlayClipActivity.this, relatedList, 1, PlayClipActivity.this);
                relatedRecyclerView.setAdapter(relatedAdapter);
            }
            // The spinner is hidden whatever the outcome.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadEpisodes((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showEpisodes((Boolean) result);
        }
    }

    /**
     * Installed as JZVideoPlayer's static action handler in initViews and cleared in onDestroy.
     * Every listed type other than the two seek events, and any unlisted type, does nothing.
     */
    class JzUserActionHandler implements PlayerEventListener {

        private JzUserActionHandler() {}

        @Override
        public void onEvent(int type, Object obj, int index, Object... params) {
            // events 15 and 16 are the player's rewind and forward actions
            switch (type) {

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:

                    break;
                case 15:
                    seekBackward();
                    break;
                case 16:
                    seekForward();
                    break;
                case 101:
                case 102:

                    break;
            }
        }
    }

    /**
     * The toast uses the name of the currently loaded video; nothing is read from the broadcast
     * intent.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast toast = Toast.makeText(context,
                    getResources().getString(R.string.download_video)
                            + " " + video.getName() + " "
                            + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG);
            toast.show();
        }
    };

    /**
     * Registered in registerDownloadReceivers for the download manager's notification-clicked
     * action, and shows the downloading message with the current video's name.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast toast = Toast.makeText(context,
                    getResources().getString(R.string.downloading)
                            + " " + video.getName(), Toast.LENGTH_LONG);
            toast.show();
        }
    };

    /**
     * Moves playback 10000 ms ahead, clamped to the duration, and sets both progress bars as a
     * percentage. For example, at 50000 of 120000 ms it seeks to 60000 and progress is
     * 100*60000/120000 = 50. A zero duration divides by 1, and any exception is swallowed.
     */
    private void seekForward() {

        try {

            if (player != null && PlaybackController.mediaInterface != null) {

                long duration = PlaybackController.getDuration();
                long currentPosition = PlaybackController.getCurrentPosition();
                long newPosition = currentPosition + 10000;
                if (newPosition >= duration) {
                    newPosition = duration;
                }
                PlaybackController.seekTo(newPosition);
                int progress = (int) (100 * newPosition / (duration == 0 ? 1 : duration));
                player.progressBar.setProgress(progress);
                player.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Moves playback back 10000 ms, clamped at 0, with the same progress math. For example, from
     * 4000 ms of 120000 it seeks to 0 and sets progress 0.
     */
    private void seekBackward() {

        try {

            if (player != null && PlaybackController.mediaInterface != null) {

                long duration = PlaybackController.getDuration();
                long currentPosition = PlaybackController.getCurrentPosition();
                long newPosition = currentPosition - 10000;
                if (newPosition < 0) {
                    newPosition = 0;
                }
                PlaybackController.seekTo(newPosition);
                int progress = (int) (100 * newPosition / (duration == 0 ? 1 : duration));
                player.progressBar.setProgress(progress);
                player.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sets downloadManager, which every enqueue path uses. Called once from initData, and
     * onDestroy unregisters both receivers.
     */
    private void registerDownloadReceivers(){

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Only mode 1 changes colours; any other value keeps the layout's default look. Called after
     * initData, which reads displayMode from preferences.
     */
    private void applyNightMode(int mode){

        if(mode == 1){

            if(getSupportActionBar() != null){

                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoScrollView.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorGray));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            infoVideoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            relatedVideoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            relatedTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            relatedHeaderView.setTextColor(getResources().getColor(R.color.colorWhite));
            moreView.setBackgroundResource(R.drawable.bg_item_night);
            moreView.setBackgroundResource(R.drawable.bg_item_night);
        }
    }

    /**
     * Needs a non-empty videoUrl. On Android 6.0 and later without storage permission, it asks for
     * permission with request code 1 and the download continues in onRequestPermissionsResult;
     * otherwise it enqueues at once. Any exception becomes the cannot-download toast.
     */
    private void requestDownload(){

        try {
            if (videoUrl == null || videoUrl.isEmpty()) {

                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String[] permissions = new String[]{

                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                if (!AppUtils.hasPermissions(this, permissions)) {

                    ActivityCompat.requestPermissions(PlayClipActivity.this, permissions, 1);
                } else {

                    enqueueDownload();
                }
            } else {

                enqueueDownload();
            }
        }catch (Exception e){

            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file name is the episode name with the characters - + . ^ : and comma removed, or the
     * title when there is no name, followed by the title view text. For example, name "Ep.5:
     * Start" and title text "Hero" give "Ep5 Start Hero.mp4" in a fixed subfolder of the download
     * directory.
     */
    private void enqueueDownload(){

        int messageId;
        if (AppUtils.isExternalStorageWritable()){

            String filename = video.getTitle() + " " + titleView.getText().toString();
            if(video.getName() != null && !video.getName().isEmpty()){
                filename = video.getName().replaceAll("[-+.^:,]","") + " " + titleView.getText().toString();
            }
            Uri uri = Uri.parse(videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Allowed over Wi-Fi and mobile data but not while roaming. The notification stays
            // visible after completion, and the file is offered to the media scanner.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.downloading) + " " + filename)
                    .setDescription(video.getDescription())
                    .setVisibleInDownloadsUi(true)
                    .setDestinationInExternalPublicDir(AppUtils.downloadDir, "/Anime VietSub/" + filename + ".mp4");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
            // An interstitial is offered only after the request has been enqueued.
            showInterstitialAd();
            messageId = R.string.start_download;

        }else{

            messageId = R.string.not_write_storage;
        }
        Toast.makeText(PlayClipActivity.this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists labels in qualityMap.values() order and looks the chosen label up again as a key,
     * which works because each entry's quality string equals its map key. With an empty map, as
     * before the first load finishes, only the no-quality toast appears.
     */
    private void showQualityDialog(){

        final CharSequence[] qualityLabels = new CharSequence[qualityMap.size()];
        int count = 0;
        for (VideoSource entry : qualityMap.values()) {

            qualityLabels[count] = entry.getQuality();
            count++;
        }

        if (count > 0){

            AlertDialog.Builder builder;
            if(displayMode == 1) {

                builder  = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityLabels, qualityIndex,
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Picking the row already selected only dismisses. A new
                                    // choice stops all players, swaps videoUrl and restarts the
                                    // player with that source; a non-http source shows a failure
                                    // toast and leaves the player hidden.
                                    if (qualityIndex != which) {

                                        qualityIndex = which;
                                        JZVideoPlayer.releaseAllVideos();
                                        player.setVisibility(View.GONE);
                                        loadingPlayerLayout.setVisibility(View.VISIBLE);
                                        VideoSource videoSource = qualityMap.get(qualityLabels[which]);
                                        videoUrl = videoSource.getSrc();
                                        if (videoUrl == null || videoUrl.isEmpty() || !videoUrl.startsWith("http")) {

                                            Toast.makeText(PlayClipActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();

                                        }else{

                                            player.setVisibility(View.VISIBLE);
                                            player.setUp(videoUrl, 0, titleView.getText().toString());
                                            player.startVideo();
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            if(video.getCover() != null && !video.getCover().isEmpty()){
                                                Picasso.get().load(video.getCover()).fit().centerCrop().into(player.thumbImageView);
                                            }
                                            showInterstitialAd();
                                        }
                                        loadingPlayerLayout.setVisibility(View.GONE);
                                        infoScrollView.smoothScrollTo(0, 0);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);

            }else{

                // Repeats the night branch's handling with the default dialog theme.
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality)
                        .setSingleChoiceItems(qualityLabels, qualityIndex,
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if(qualityIndex != which){

                                        qualityIndex = which;
                                        JZVideoPlayer.releaseAllVideos();
                                        player.setVisibility(View.GONE);
                                        loadingPlayerLayout.setVisibility(View.VISIBLE);
                                        VideoSource videoSource = qualityMap.get(qualityLabels[which]);
                                        videoUrl = videoSource.getSrc();
                                        if(videoUrl == null || videoUrl.isEmpty() || !videoUrl.startsWith("http")){

                                            Toast.makeText(PlayClipActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();
                                        }else{

                                            player.setVisibility(View.VISIBLE);
                                            player.setUp(videoUrl, 0, titleView.getText().toString());
                                            JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                            player.startVideo();
                                            if(video.getCover() != null && !video.getCover().isEmpty()){
                                                Picasso.get().load(video.getCover()).fit().centerCrop().into(player.thumbImageView);
                                            }
                                            showInterstitialAd();
                                        }
                                        loadingPlayerLayout.setVisibility(View.GONE);
                                        infoScrollView.smoothScrollTo(0, 0);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);
            }
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            Toast.makeText(PlayClipActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only when AppUtils.getAdsLevel is above 1. It adds a full-width banner to
     * adsBannerLayout, which is shown when an ad loads and hidden when loading fails. Errors while
     * building the banner are ignored.
     */
    private void loadBannerAd(){

        if (AppUtils.getAdsLevel(PlayClipActivity.this) > 1) {

            try {
                // Create the banner AdView and load a request.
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

            } catch (Exception e) {

            }

        }
    }

    /**
     * Loads an interstitial at once and again after each close, so showInterstitialAd can find a
     * loaded ad later. A click stores its time under "ads_full_click", which holds back further
     * ads for an hour.
     */
    private void initInterstitialAd() {

        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {

                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {

                super.onAdClicked();
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();
            }
        });
        // Load the first interstitial ad
        loadInterstitialAd();
    }

    private void loadInterstitialAd(){

        if (interstitialAd != null) {
            AdRequest mRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(mRequest);
        }
    }

    /**
     * Shows an ad only when the ads level is above 1 and an ad is loaded. If a "time_visible" mark
     * exists, at least two whole minutes must have passed since it: 90 seconds gives dis 1 and no
     * ad, while 125 seconds gives 2. After a recorded click nothing shows until a full hour has
     * passed, and showing then resets the click mark to -1.
     */
    private void showInterstitialAd(){

        if (AppUtils.getAdsLevel(PlayClipActivity.this) > 1) {

            long currentClick = prefs.getLong("time_visible", -1);
            long dis = (System.currentTimeMillis() - currentClick)/(60*1000);
            long fullClick = prefs.getLong("ads_full_click", -1);
            long disFull = (System.currentTimeMillis() - fullClick)/(60*60*1000);
            if(fullClick != -1){
                if(disFull >= 1){
                    if (currentClick != -1) {
                        if (dis > 1 && interstitialAd != null && interstitialAd.isLoaded()) {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.putLong("ads_full_click", -1);
                            prefsEditor.apply();
                            interstitialAd.show();
                        }
                    }else{
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.putLong("ads_full_click", -1);
                            prefsEditor.apply();
                            interstitialAd.show();
                        }
                    }
                }
            }else{

                if (currentClick != -1) {
                    if (dis > 1 && interstitialAd != null && interstitialAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        prefsEditor.apply();
                        interstitialAd.show();
                    }
                }else{
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        prefsEditor.apply();
                        interstitialAd.show();
                    }
                }
            }
        }
    }

    /**
     * Reads the intent extras first, because initData and later callbacks use video and season.
     */
    public void initViews() {

        video = (Movie) getIntent().getSerializableExtra("video");
        season = (ClipInfo) getIntent().getSerializableExtra("season");
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        relatedVideoLayout = (LinearLayout) findViewById(R.id.lnVideoRelated);
        titleView = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (TextView) findViewById(R.id.tvViewCount);
        infoVideoLayout = (LinearLayout) findViewById(R.id.lnInfoVideo);
        moreView = (TextView) findViewById(R.id.tvMore);
        relatedRecyclerView = (RecyclerView) findViewById(R.id.rvVideoRelated);
        relatedAllRecyclerView = (RecyclerView) findViewById(R.id.rvVideoRelatedAll);
        infoScrollView = (ScrollView) findViewById(R.id.svInfo);
        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        qualityLayout = (LinearLayout) findViewById(R.id.lnQuality);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);
        adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        relatedTitleView = (TextView) findViewById(R.id.tvVideoRelated);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        relatedHeaderView = (TextView) findViewById(R.id.titleRelated);
        RecyclerView.LayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(PlayClipActivity.this, LinearLayoutManager.HORIZONTAL, false);
        relatedRecyclerView.setLayoutManager(horizontalLayoutManagaer);

        layoutManager = new LinearLayoutManager(this);
        relatedAllRecyclerView.setLayoutManager(layoutManager);
        relatedAllRecyclerView.setItemViewCacheSize(0);
        relatedAllRecyclerView.hasFixedSize();
        relatedAllRecyclerView.setNestedScrollingEnabled(false);
        loadingPlayerLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        player = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        player.topContainer.setVisibility(View.GONE);
        // The handler is static on JZVideoPlayer, so it serves every player's events until
        // onDestroy clears it.
        JZVideoPlayer.setJzUserAction(new PlayClipActivity.JzUserActionHandler());
        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // Fullscreen uses landscape and the normal view uses portrait; onPause sets the same
        // values again.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Must follow initViews, which sets video and binds the views the loaders touch. Preferences
     * and the editor are set first because the ad code reads and writes them. Both loaders get the
     * same page URL and run in parallel, so they can finish in either order.
     */
    public void initData() {

        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
        registerDownloadReceivers();
        // Starts empty so showQualityDialog has a map to read before the first load finishes.
        qualityMap = new HashMap<>();

        initInterstitialAd();
        loadBannerAd();
        if(video != null){

            titleView.setText(video.getTitle());
            viewCountView.setText(video.getView());
            if(getSupportActionBar() != null){

                getSupportActionBar().setTitle(video.getTitle());
            }
            serverUrl = ApiConfig.getServerUrl(PlayClipActivity.this);
            sourceLoader = new VideoSourceLoader();
            sourceLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{video.getLink()});
            new EpisodeListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{video.getLink()});
        }
    }

    public void setListeners() {

        moreView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
    }

    /**
     * Switches episode without leaving the screen: it stops playback, clears sources and starts a
     * new source loader. The episode list is not reloaded.
     */
    private void loadVideo(Movie movie){

        JZVideoPlayer.releaseAllVideos();
        // Progress saved for the old URL is cleared while videoUrl still holds it; clearing after
        // the null assignment would target no URL.
        JZVideoPlayer.clearSavedProgress(this, videoUrl);
        videoUrl = null;
        qualityMap.clear();
        video = movie;
        titleView.setText(video.getTitle());
        viewCountView.setText(video.getView());
        if(getSupportActionBar() != null){

            getSupportActionBar().setTitle(video.getTitle());
        }
        if(sourceLoader != null){
            // Cancelling without interrupting lets the old task finish its work, but a cancelled
            // AsyncTask skips onPostExecute, so its results never reach showSources.
            sourceLoader.cancel(false);
        }
        sourceLoader = new VideoSourceLoader();
        sourceLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{video.getLink()});
    }

    /**
     * Called by both adapters. It closes the full list and returns to the info view when needed,
     * then loads the tapped episode.
     */
    @Override
    public void onMovieClick(Movie movie) {

        if(relatedLayout.getVisibility() == View.VISIBLE){
            relatedLayout.setVisibility(View.GONE);
        }
        if(infoScrollView.getVisibility() == View.GONE){
            infoScrollView.setVisibility(View.VISIBLE);
        }
        loadVideo(movie);
    }

    @Override
    public void onMovieAction(Movie movie) {

        AppUtils.handleMovieAction(PlayClipActivity.this, movie);
    }

    @Override
    public void onBackPressed() {

        // JZVideoPlayer.backPress gets the first chance to consume the press; only when it returns
        // false is an ad offered and the activity closed.
        if(JZVideoPlayer.backPress()){
            return;
        }
        showInterstitialAd();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // More swaps the info scroll view for the full episode list and the close icon swaps back;
        // the other controls call the dialog, download and seek helpers.
        if(v == moreView){
            infoScrollView.setVisibility(View.GONE);
            relatedLayout.setVisibility(View.VISIBLE);
        }else if(v == closeButton){
            infoScrollView.setVisibility(View.VISIBLE);
            relatedLayout.setVisibility(View.GONE);
        }else if(v == qualityLayout){

            showQualityDialog();
        }else if(v == downloadLayout){

            requestDownload();
        }else if(v == forwardLayout){

            seekForward();
        }else if(v == rewindLayout){

            seekBackward();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        // Fetched before initialisation so onResume can send the screen view.
        tracker = ((MyApplication) getApplication()).getTracker();

        // Wrapped in try because getSupportActionBar can return null.
        try {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception e) {
        }

        // Order matters: initData needs the views and extras from initViews, and applyNightMode
        // needs displayMode from initData.
        initViews();
        initData();
        setListeners();
        applyNightMode(displayMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // Both receivers are set at construction and never reassigned, so both are unregistered
        // here, matching their registration in initData.
        if (downloadCompleteReceiver != null) {

            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartReceiver != null) {

            unregisterReceiver(downloadStartReceiver);
        }
        if (adView != null) {

            adView.destroy();
        }
        MyJZVideoPlayerStandard.releaseAllVideos();
        // Clearing the static handler stops JZVideoPlayer from keeping a reference to this
        // activity once it is destroyed.
        JZVideoPlayer.setJzUserAction(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item other than download, including the up arrow, offers an ad and finishes the
        // activity.
        switch (item.getItemId()) {

            case R.id.downloadAnime:
                requestDownload();
                break;
            default:
                showInterstitialAd();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stops every player when the screen leaves the foreground and sets the orientations again
        // to the values initViews used.
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Handles request code 1 from requestDownload and ignores other codes. When the first result
     * is granted, it builds and enqueues the same request as enqueueDownload but skips the
     * storage-writable check; a denial shows the grant-permission message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        int messageId;
        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    String filename = video.getTitle() + " " + titleView.getText().toString();
                    if(video.getName() != null && !video.getName().isEmpty()){
                        filename = video.getName().replaceAll("[-+.^:,]","") + " " + titleView.getText().toString();
                    }
                    Uri uri = Uri.parse(videoUrl);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.downloading) + " " + filename)
                            .setDescription(video.getDescription())
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(AppUtils.downloadDir, "/Anime VietSub/" + filename + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                    showInterstitialAd();
                    messageId = R.string.start_download;
                } else {

                    messageId = R.string.grant_permission;
                }
                Toast.makeText(PlayClipActivity.this, messageId, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Set in onCreate, so it is ready before the first onResume, which sends a screen-view hit
     * each time the activity returns to the foreground.
     */
    private Tracker tracker;
    @Override
    protected void onResume() {

        super.onResume();
        tracker.setScreenName("PlayClipActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
