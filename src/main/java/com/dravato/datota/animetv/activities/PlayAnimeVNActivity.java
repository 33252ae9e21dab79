/*
 * Plays the episodes of one series. SeriesLoadTask fetches the series page, splits each server's
 * episode links into serverChapters, cuts the first server's list into groups of 100 and fills the
 * group strip and episode grid. VideoSourceLoadTask then fetches the first episode's source page,
 * keeps its http sources by label and starts the player. Episode, group and server choices and
 * player events go back through playChapter and the same tasks. chapterIndex, groupIndex,
 * playingGroupIndex and the list instances shared with the two adapters are the state they read or
 * change.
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

public class PlayAnimeVNActivity
        extends AppCompatActivity
        implements View.OnClickListener, EpisodeClickListener, EpisodeSelectListener
{

    /**
     * The series passed in the "video" intent extra. Its link keys the watch history, and its name
     * and cover feed the titles, downloads and the player thumbnail.
     */
    private Movie anime;
    /**
     * videoSource is the stream URL of the episode in the player, null from playChapter until its
     * VideoSourceLoadTask finishes. baseUrl and siteUrl come from ApiConfig and prefix source-page
     * ids and episode hrefs. nextLink is the first server's first episode, played after the series
     * loads. episodeLink is the "link" extra that SeriesLoadTask fetches.
     */
    private String videoSource, baseUrl, siteUrl, nextLink, episodeLink;
    private RelativeLayout videoInfoLayout;

    private TextView videoTitleText, viewCountText, moreText, serverText;
    private EpisodeGroupAdapter playlistAdapter;
    private ProgressBar playlistProgress;
    private RecyclerView chapterView, playlistView;
    private RecyclerView.LayoutManager chapterLayoutManager,playlistLayoutManager;
    /**
     * chapters holds every episode of the selected server. currentChapters holds only the shown
     * group and is the same instance ChapterAdapter draws, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<Episode> chapters, currentChapters;
    /**
     * One entry per block of up to 100 episodes of the selected server; EpisodeGroupAdapter is
     * given this same list.
     */
    private ArrayList<EpisodeGroup> episodeGroups;

    /**
     * Episode lists per server, keyed by the server's position as a decimal string ("0", "1",
     * ...), in the same order as serverNames.
     */
    private HashMap<String,ArrayList<Episode>> serverChapters;
    private ArrayList<String> serverNames;

    private TextView contentText, titleVideoText, playlistTitle, episodeTitle;
    private ProgressBar loadingProgress;
    private ChapterAdapter chapterAdapter;
    private LinearLayout nextChapLayout, qualityLayout, playerLoadingLayout, downloadLayout, serverLayout, bannerAdLayout,
                        infoLayout, playlistLayout, episodeLayout, forwardLayout, rewindLayout, bugLayout;
    private MyJZVideoPlayerStandard videoPlayer;
    /**
     * serverIndex is a position in serverNames and serverChapters. qualityIndex is the position of
     * the playing source in the iteration order of qualities.values(), which both
     * VideoSourceLoadTask and the quality dialog use. chapterIndex is the playing episode's
     * position in currentChapters.
     */
    private int serverIndex, qualityIndex = 0, chapterIndex = 0;
    /**
     * Sources of the current episode keyed by their label; VideoSourceLoadTask replaces the whole
     * map instead of filling it.
     */
    private HashMap<String, VideoSource> qualities;
    // The VideoSourceLoadTask started last; results of earlier ones are dropped.
    private VideoSourceLoadTask activeSourceTask;
    private CheckBox autoPlayCheck;

    private DownloadManager downloadManager = null;
    private ScrollView infoLayoutScroll;
    private LinearLayout infoPanel;
    private ImageView closeIcon;

    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    private FavoriteManager watchHistory;
    /**
     * Watched markers keyed and valued by "group-chapter" strings such as "1-5"; ChapterAdapter is
     * given this map.
     */
    private HashMap<String,String> watchedMap;
    /**
     * prefs holds "display_mode" and the "time_visible" and "ads_full_click" timestamps that
     * maybeShowInterstitial reads. prefsEditor is the single editor used for each write.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private Tracker tracker;
    /**
     * A displayMode of 1 selects the night colours and dialog style; any other value keeps the
     * layout's defaults.
     */
    private int groupIndex = 0, displayMode;
    // Index in episodeGroups of the group that holds the playing episode; it differs from
    // groupIndex after another group or server is shown.
    private int playingGroupIndex = 0;


    /**
     * Shows a toast for each ACTION_DOWNLOAD_COMPLETE broadcast received while registered, naming
     * the series held in anime.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + anime.getName() + " " +
                    getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED, so this toast appears when a download
     * notification is tapped.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + anime.getName(),
                    Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Only theme 1 changes anything. It recolours the action bar, the info, playlist and episode
     * panels and the title texts, so it must run after initViews has found those views.
     */
    private void applyTheme(int theme)
    {
        if(theme == 1 )
        {
            if(getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));

            infoPanel.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            titleVideoText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountText.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    private void playChapter(Episode chapter, int chapterPosition)
    {
        // Stops the current player and then calls the player's static
        // clearSavedProgress(this, videoSource) with the old source before it is cleared; the order
        // matters because videoSource is set to null on the next step.
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.clearSavedProgress(this, videoSource);

        videoSource = null;
        chapterIndex = chapterPosition;
        // Records the shown group as the one that owns this episode, so restorePlayingGroup can
        // switch back to it after the user browses another group.
        playingGroupIndex = groupIndex;
        // Clearing qualities keeps the quality dialog from offering the previous episode's sources
        // while VideoSourceLoadTask loads the new ones.
        qualities.clear();

        // Both tasks run at once on the thread pool. EpisodePlayTask marks the episode watched and
        // sets the titles, while VideoSourceLoadTask fetches its sources. The latter's
        // onPreExecute makes it activeSourceTask, so a slower earlier load is ignored.
        EpisodePlayTask playTask = new EpisodePlayTask(chapter, chapterPosition);
        playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        VideoSourceLoadTask sourceTask = new VideoSourceLoadTask();
        sourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter.getLink());
    }

    /**
     * Lists the current episode's source labels. An empty map, as after playChapter or a server
     * change, gives a no_quality toast instead of a dialog.
     */
    private void showQualityDialog()
    {
        CharSequence[] qualityNames = new CharSequence[qualities.size()];
        // This local counter shadows the qualityIndex field, which the dialog reaches as
        // this.qualityIndex.
        int qualityIndex = 0;
        // values() runs in the same order VideoSourceLoadTask counted when it chose loadedIndex,
        // so the preselected item is the source now playing.
        for(VideoSource quality: qualities.values())
        {
            qualityNames[qualityIndex] = quality.getQuality();
            qualityIndex++;
        }

        if(qualityIndex > 0)
        {
            AlertDialog.Builder builder;

            if (displayMode == 1)
            {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                        .setTitle(R.string.select_quality);
            }
            else
            {
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.select_quality);
            }

            // Picking the already checked item only dismisses the dialog. Any other item stops
            // playback, shows the loading view and restarts the player on the chosen source.
            builder.setSingleChoiceItems(qualityNames,this.qualityIndex, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Any exception during the switch is swallowed, and the dialog is still
                    // dismissed below.
                    try
                    {
                        if (PlayAnimeVNActivity.this.qualityIndex != which)
                        {
                            PlayAnimeVNActivity.this.qualityIndex = which;
                            JZVideoPlayer.releaseAllVideos();
                            videoPlayer.setVisibility(View.GONE);

                            playerLoadingLayout.setVisibility(View.VISIBLE);

                            // The names came from getQuality(), which VideoSourceLoadTask set from
                            // the same label it used as the map key, so this lookup finds the
                            // chosen source.
                            videoSource = qualities.get(qualityNames[which]).getSrc();

                            if(videoSource != null && !videoSource.isEmpty() && videoSource.startsWith("http"))
                            {
                                videoPlayer.setVisibility(View.VISIBLE);

                                videoPlayer.setUp(videoSource, 0, videoTitleText.getText().toString());
                                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                                videoPlayer.startVideo();

                                if(anime.getCover() != null && !anime.getCover().isEmpty())
                                {
                                    Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                                }

                                maybeShowInterstitial();
                            }
                            else
                            {
                                Toast.makeText(PlayAnimeVNActivity.this, R.string.quality_failed, Toast.LENGTH_SHORT).show();

                            }

                            playerLoadingLayout.setVisibility(View.GONE);
                            infoLayoutScroll.smoothScrollTo(0, 0);
                        }
                    }
                    catch(Exception e)
                    {

                    }
                    dialog.dismiss();
                }
            })
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
        else
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers a report through the system chooser as an rfc822 email intent. The text carries
     * chapterIndex and groupIndex as they stand, the series name and fixed wording.
     */
    private void reportBrokenChapter()
    {
        String subject = "B\u00e1o c\u00e1o t\u1eadp phim b\u1ecb h\u1ecfng: \n" + "T\u1eadp " + chapterIndex + " | " + groupIndex + " trong phim "
                            + anime.getName() + " t\u1ea1i SV4";

        try
        {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@app.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Free Anime VietSub");
            email.putExtra(Intent.EXTRA_TEXT, subject);


            startActivity(Intent.createChooser(email, "B\u00e1o link h\u1ecfng..."));

        }
        catch (ActivityNotFoundException e)
        {
            // Shown when no activity can take the intent.
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Moves one episode forward inside the playing group only; after restorePlayingGroup, the last
     * index gives a chap_last toast. With 250 episodes in groups of 100, 100 and 50, index 99 of
     * group 0 is the last one, so the call stops there instead of opening group 1.
     */
    private void nextChapter()
    {
        if (currentChapters != null && currentChapters.size() > 0)
        {
            restorePlayingGroup();
            if (chapterIndex < currentChapters.size() - 1)
            {
                // chapterIndex is advanced here, and playChapter then sets it again to the same
                // position.
                chapterIndex++;
                Episode nextChapter = currentChapters.get(chapterIndex);
                playChapter(nextChapter, chapterIndex);
            }
            else
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the group of the playing episode in the grid again, so navigation stays inside it.
    private void restorePlayingGroup()
    {
        // The size check skips the switch when the remembered group no longer exists, for example
        // after a server change left fewer groups.
        if (groupIndex != playingGroupIndex && playingGroupIndex < episodeGroups.size())
        {
            groupIndex = playingGroupIndex;
            currentChapters.clear();
            currentChapters.addAll(episodeGroups.get(groupIndex).getChapterArrayList());
            playlistAdapter.setSelectedPosition(groupIndex);
            chapterAdapter.setGroupIndex(groupIndex);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors nextChapter. At index 0 it shows a chap_begin toast and does not move into the
     * previous group.
     */
    private void previousChapter()
    {
        if (currentChapters != null && currentChapters.size() > 0)
        {
            restorePlayingGroup();
            if (chapterIndex > 0)
            {
                chapterIndex--;
                Episode prevChapter = currentChapters.get(chapterIndex);
                playChapter(prevChapter, chapterIndex);
            }
            else Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Seeks 10 seconds ahead through PlaybackController's static player, clamping at the duration.
     * It then sets both progress bars to the percentage reached. For example, from 50000 ms of
     * 200000 ms it seeks to 60000 and sets 30.
     */
    private void fastForward()
    {
        // Exceptions from the player are swallowed, so a failed seek is silent.
        try
        {
            if (videoPlayer != null && PlaybackController.player != null)
            {
                long currentPosition = PlaybackController.getCurrentPosition();
                currentPosition += 10000;

                if (currentPosition >= PlaybackController.getDuration())
                    currentPosition = PlaybackController.getDuration();

                PlaybackController.seekTo(currentPosition);

                long duration = PlaybackController.getDuration();
                // Substituting 1 for a zero duration keeps the division below from throwing.
                if (duration == 0) duration = 1;

                int progress = (int) ((100 * currentPosition) / duration);

                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Seeks 10 seconds back, never below 0. From 5000 ms it seeks to 0 and the bars show 0; from
     * 70000 ms of 200000 ms it seeks to 60000 and they show 30.
     */
    private void rewind()
    {
        try
        {
            if (videoPlayer != null && PlaybackController.player != null)
            {
                long currentPosition = PlaybackController.getCurrentPosition();
                currentPosition -= 10000;

                if (currentPosition < 0)
                    currentPosition = 0;

                PlaybackController.seekTo(currentPosition);

                long duration = PlaybackController.getDuration();
                if (duration == 0) duration = 1;

                int progress = (int) ((100 * currentPosition) / duration);

                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Offers the server names in page order, with the current serverIndex checked.
     */
    private void showServerDialog()
    {
        CharSequence[] episodeNames = new CharSequence[serverNames.size()];
        for( int i=0; i < serverNames.size(); i++ )
        {
            episodeNames[i] = serverNames.get(i);
        }

        AlertDialog.Builder builder;
        if (displayMode == 1)
        {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server);
        }
        else
        {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server);
        }

        builder.setSingleChoiceItems(episodeNames, serverIndex, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Choosing another server resets groupIndex to 0 and empties the shared lists
                // before EpisodeGroupLoadTask rebuilds them from serverChapters. The episode
                // already playing keeps playing, but qualities is cleared, so the quality dialog
                // stays empty until another episode starts.
                if (serverIndex != which)
                {
                    serverIndex = which;
                    groupIndex = 0;

                    try
                    {
                        serverText.setText(serverNames.get(serverIndex));
                        chapterAdapter.setGroupIndex(groupIndex);
                        playlistAdapter.setSelectedPosition(groupIndex);

                        // These are the instances the adapters hold, so they are emptied rather
                        // than replaced, and the adapters are refreshed before the reload.
                        chapters.clear();
                        episodeGroups.clear();
                        currentChapters.clear();
                        qualities.clear();

                        chapterAdapter.notifyDataSetChanged();
                        playlistAdapter.notifyDataSetChanged();

                        EpisodeGroupLoadTask task = new EpisodeGroupLoadTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                dialog.dismiss();
            }
        })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Caches the DownloadManager used by performDownload and onRequestPermissionsResult, and
     * registers both toast receivers; onDestroy unregisters them.
     */
    private void registerDownloadReceivers()
    {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, completeFilter);

        IntentFilter startFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadStartReceiver, startFilter);
    }

    /**
     * Refuses when no source is loaded. On API 23 and later it asks for WRITE_EXTERNAL_STORAGE at
     * runtime when that permission is missing, using request code 1, and
     * onRequestPermissionsResult enqueues the download once it is granted. Earlier versions
     * download at once.
     */
    private void startDownload()
    {
        try
        {
            if (videoSource == null || videoSource.isEmpty())
            {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.hasPermissions(this, permissions))
                {
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
                else
                    performDownload();
            }
            else
                performDownload();
        }
        catch(Exception e)
        {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enqueues videoSource with DownloadManager over Wi-Fi or mobile data but not roaming, listed
     * in the Downloads UI and notified on completion. The file name is the series name with - + .
     * ^ : and , removed, then the episode title. For example, name "Re:Zero - S2" and title text
     * "Ep 5" give "ReZero  S2 Ep 5.mp4" in the Anime VietSub folder of AppUtils.downloadDirectory.
     * anime.getTitle() is used instead only when the name is null or empty.
     */
    private void performDownload()
    {
        if (AppUtils.isExternalStorageWritable())
        {
            String fileTitle = anime.getTitle() + " " + videoTitleText.getText().toString();
            if(anime.getName() != null && !anime.getName().isEmpty())
                fileTitle = anime.getName().replaceAll("[-+.^:,]","") + " " + videoTitleText.getText().toString();

            Uri videoUri = Uri.parse(this.videoSource);
            DownloadManager.Request request = new DownloadManager.Request(videoUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                    .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileTitle)
                    .setDescription(anime.getDescription())
                    .setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.downloadDirectory,
                            "/Anime VietSub/" + fileTitle + ".mp4");
            // Lets the media scanner index the finished file.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
            maybeShowInterstitial();

            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only ad levels above 1 get a banner, sized to full width with automatic height. Its holder
     * is shown when an ad loads and hidden when one fails to load. Any setup exception is
     * swallowed, and no banner appears.
     */
    private void loadBannerAd()
    {
        long adsLevel = AppUtils.getAdsLevel(this);

        if (adsLevel > 1)
        {
            try
            {
                bannerAd = new AdView(this);
                bannerAd.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                bannerAd.setAdUnitId(getResources().getString(R.string.ads_banner));
                bannerAdLayout.addView(bannerAd);

                bannerAd.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdClicked()
                    {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed()
                    {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        super.onAdFailedToLoad(errorCode);
                        bannerAdLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication()
                    {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded()
                    {
                        super.onAdLoaded();
                        bannerAdLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened()
                    {
                        super.onAdOpened();
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Creates this activity's interstitial and requests its first ad. A click stores the click
     * time under "ads_full_click", which maybeShowInterstitial then uses to hold further ads back
     * for at least an hour. Closing an ad requests the next one, so one can be ready for the next
     * show.
     */
    private void loadInterstitialAd()
    {
        interstitialAd = new InterstitialAd(PlayAnimeVNActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_full));
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClicked()
            {
                super.onAdClicked();
                prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
                prefsEditor.apply();

            }

            @Override
            public void onAdClosed()
            {
                requestInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
            }
        });

        requestInterstitial();
    }

    /**
     * Does nothing until loadInterstitialAd has created the ad.
     */
    private void requestInterstitial()
    {
        if (interstitialAd != null)
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Shows the loaded interstitial only for ad levels above 1, and only when enough time has
     * passed. visibleCal is whole minutes since the show stored under "time_visible" and must be
     * at least 2, unless no show is recorded. clickCal is whole hours since a recorded click and
     * must be at least 1. A show stores the current time and leaves the click marker at -1. For
     * example, 90 s after the last show 90000 / 60000 gives 1, so nothing shows; at 125 s it gives
     * 2 and the ad shows.
     */
    private void maybeShowInterstitial()
    {
        long adsLevel = AppUtils.getAdsLevel(this);
        long timeVisible = prefs.getLong("time_visible", -1);
        long visibleCal = (System.currentTimeMillis() - timeVisible) / (1000 * 60);

        long ads_full_click = prefs.getLong("ads_full_click", -1);
        long clickCal = (System.currentTimeMillis() - ads_full_click) / (1000 * 3600);

        if (adsLevel > 1)
        {
            // A click less than an hour ago gives clickCal 0 and blocks every show in this branch.
            if (ads_full_click != -1)
            {
                if (clickCal >= 1)
                {
                    if (timeVisible != -1)
                    {
                        if (interstitialAd != null && interstitialAd.isLoaded())
                        {
                            if (visibleCal > 1)
                            {
                                prefsEditor.putLong("time_visible", System.currentTimeMillis());
                                prefsEditor.putLong("ads_full_click", -1);
                                prefsEditor.apply();
                                interstitialAd.show();
                            }
                        }
                    }
                    else
                    {
                        if (interstitialAd != null && interstitialAd.isLoaded())
                        {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.putLong("ads_full_click", -1);
                            prefsEditor.apply();
                            interstitialAd.show();
                        }
                    }
                }
            }
            else
            {
                if (timeVisible != -1)
                {
                    if (visibleCal > 1)
                    {
                        if (interstitialAd != null && interstitialAd.isLoaded())
                        {
                            prefsEditor.putLong("time_visible", System.currentTimeMillis());
                            prefsEditor.apply();
                            interstitialAd.show();
                        }
                    }
                }
                else
                {
                    if (interstitialAd != null && interstitialAd.isLoaded())
                    {
                        prefsEditor.putLong("time_visible", System.currentTimeMillis());
                        prefsEditor.apply();
                        interstitialAd.show();
                    }
                }
            }
        }
    }

    /**
     * Runs when the player reports event 6. With the auto-play box ticked it behaves like
     * nextChapter, so at the end of a group it only shows chap_last.
     */
    private void autoPlayNext()
    {
        if (autoPlayCheck.isChecked())
        {
            if (currentChapters != null && currentChapters.size() > 0)
            {
                restorePlayingGroup();
                if (chapterIndex < currentChapters.size() - 1)
                {
                    chapterIndex++;
                    Episode nextChapter = currentChapters.get(chapterIndex);
                    playChapter(nextChapter, chapterIndex);
                }
                else Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Reads the "video" and "link" extras and finds each view. initData and bindListeners depend
     * on both, so this must run first. The episode grid uses 6 columns and the group strip a
     * horizontal list.
     */
    public void initViews()
    {
        anime = (Movie) getIntent().getSerializableExtra("video");
        episodeLink = getIntent().getStringExtra("link");

        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        videoTitleText = (TextView) findViewById(R.id.tvTitleVideo);
        viewCountText = (TextView) findViewById(R.id.tvViewCount);
        moreText = (TextView) findViewById(R.id.tvMore);
        chapterView = (RecyclerView) findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout)findViewById(R.id.video_info_layout);
        nextChapLayout = (LinearLayout) findViewById(R.id.lnNextChap);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
        qualityLayout = (LinearLayout) findViewById(R.id.lnQuality);
        infoLayoutScroll = (ScrollView) findViewById(R.id.svInfo);
        serverLayout = (LinearLayout) findViewById(R.id.lnServer);
        bugLayout = (LinearLayout)findViewById(R.id.lnBug);
        serverText = (TextView) findViewById(R.id.tvServer);
        bannerAdLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
        rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);

        chapterLayoutManager = new GridLayoutManager(this, 6);
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.hasFixedSize();
        chapterView.setNestedScrollingEnabled(false);

        infoPanel = (LinearLayout)findViewById(R.id.lnInfoMovie);
        closeIcon = (ImageView)findViewById(R.id.ivClose);
        titleVideoText = (TextView)findViewById(R.id.titleMovie);
        contentText = (TextView)findViewById(R.id.contentMovie);

        playerLoadingLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        videoPlayer.topContainer.setVisibility(View.GONE);
        // Installs PlayerActionHandler as the player library's static action listener, so player
        // events reach nextChapter, previousChapter, rewind, fastForward and autoPlayNext.
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());

        JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
        // onPause sets these static orientations again.
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        playlistProgress = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        infoLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitle = (TextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitle = (TextView) findViewById(R.id.tvTitleEpisode);
        autoPlayCheck = (CheckBox) findViewById(R.id.cbAutoPlay);
    }

    /**
     * Out-of-range positions and the group already shown are ignored. groupIndex is set before the
     * task starts, so GroupChapterLoadTask and the watched keys built by later EpisodePlayTasks
     * use the new group. playingGroupIndex is left unchanged.
     */
    @Override
    public void selectGroup(int groupPosition)
    {
        if(episodeGroups.size() > groupPosition)
        {
            if(this.groupIndex != groupPosition)
            {
                this.groupIndex = groupPosition;
                GroupChapterLoadTask task = new GroupChapterLoadTask(groupPosition);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onEpisodeListChanged() {

    }

    @Override
    public void onChapterHighlighted(Episode chapter) {

    }

    /**
     * chapterPosition is a position within currentChapters, that is, within the group now shown,
     * which playChapter then records as the playing group.
     */
    @Override
    public void onChapterPlay(Episode chapter, int chapterPosition)
    {
        playChapter(chapter, chapterPosition);
    }

    @Override
    public void onPlayerReady()
    {

    }

    /**
     * Maps the player's integer event codes: 13 to nextChapter, 14 to previousChapter, 15 to
     * rewind, 16 to fastForward and 6 to autoPlayNext. Codes 0 to 5, 7 to 12, 101, 102 and any
     * others are ignored.
     */
    class PlayerActionHandler implements PlayerEventListener
    {
        @Override
        public void onPlayerEvent(int what, Object obj, int arg1, Object... more)
        {
            switch (what)
            {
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

                case 13:
                    nextChapter();
                    break;

                case 14:
                    previousChapter();
                    break;

                case 15:
                    rewind();
                    break;

                case 16:
                    fastForward();
                    break;

                case 6:
                    autoPlayNext();

                    break;

                case 101:
                case 102:

                default:
                    break;
            }
        }
    }

    /**
     * Opens the "AnimeVietSub" preferences and registers the download receivers. It creates each
     * list and map before any task can use them and fills the titles from anime when present. It
     * then loads the ads and starts SeriesLoadTask on episodeLink.
     */
    @SuppressLint("UseSparseArrays")
    public void initData()
    {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode",0);


        registerDownloadReceivers();

        qualities = new HashMap<>();
        watchHistory = new FavoriteManager(this);
        watchedMap = new HashMap<>();

        serverChapters = new HashMap<>();
        serverNames = new ArrayList<>();

        chapters = new ArrayList<>();
        currentChapters = new ArrayList<>();
        episodeGroups = new ArrayList<>();

        baseUrl = ApiConfig.getVideoApiUrl();
        siteUrl = ApiConfig.getSiteUrl();

        // When anime is null, the header texts keep their layout values.
        if (anime != null)
        {
            videoTitleText.setText(anime.getName());

            viewCountText.setText(anime.getDescription());
            contentText.setText(anime.getDescription());
            titleVideoText.setText(anime.getName());

            if(getSupportActionBar() != null)
                getSupportActionBar().setTitle(anime.getName());

        }

        loadInterstitialAd();
        loadBannerAd();

        SeriesLoadTask task = new SeriesLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodeLink);
    }

    /**
     * Each click goes to onClick, which tells the views apart by identity.
     */
    public void bindListeners()
    {
        moreText.setOnClickListener(this);
        nextChapLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        rewindLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        bugLayout.setOnClickListener(this);
    }

    /**
     * backPress() returns true when the player consumed the press, and the activity then stays.
     * Otherwise an interstitial may show before the activity closes.
     */
    @Override
    public void onBackPressed()
    {
        if(JZVideoPlayer.backPress()) return;

        maybeShowInterstitial();

        super.onBackPressed();
    }


    @Override
    public void onClick(View v)
    {
        if(v == moreText)
        {
            infoPanel.setVisibility(View.VISIBLE);
        }
        else if (v == qualityLayout)
        {
            showQualityDialog();
        }

        else if (v == nextChapLayout)
        {
            nextChapter();
        }
        else if (v == downloadLayout)
        {
            startDownload();
        }
        else if (v == serverLayout)
        {
            // The server dialog needs at least one parsed server; otherwise a no_found_server
            // toast appears.
            if (serverChapters.size() > 0)
                showServerDialog();
            else
                Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();

        }
        else if(v == closeIcon)
        {
            infoPanel.setVisibility(View.GONE);
        }
        else if (v == forwardLayout)
        {
            fastForward();
        }
        else if (v == rewindLayout)
        {
            rewind();
        }
        else if (v == bugLayout)
        {
            reportBrokenChapter();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_anime_top);

        tracker = ((MyApplication) getApplication()).getTracker();

        // getSupportActionBar() can be null when the theme has no action bar; the resulting
        // exception is swallowed so setup continues.
        try
        {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        } catch (Exception e)
        {

        }
        initViews();
        initData();
        bindListeners();

        // applyTheme runs last because initData reads displayMode.
        applyTheme(displayMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Both receivers are assigned at declaration, so both are unregistered here, matching
     * registerDownloadReceivers. The banner is destroyed and the players released.
     */
    @Override
    protected void onDestroy()
    {
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);

        if (downloadStartReceiver != null)
            unregisterReceiver(downloadStartReceiver);

        if (bannerAd != null)
            bannerAd.destroy();

        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();


    }

    /**
     * Any item other than downloadAnime, including the up arrow enabled in onCreate, may show an
     * interstitial and then closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.downloadAnime)
        {
            startDownload();
        }
        else
        {
            maybeShowInterstitial();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Playback stops whenever the activity leaves the foreground. The static orientations are set
     * back to landscape for full screen and portrait for normal.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Request code 1 is the one startDownload uses. When the permission is granted, this builds
     * and enqueues the same request as performDownload. A denial or an empty result shows
     * grant_permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    String fileTitle = anime.getTitle() + " " + videoTitleText.getText().toString();

                    if(anime.getName() != null && !anime.getName().isEmpty())
                        fileTitle = anime.getName().replaceAll("[-+.^:,]","") + " " + videoTitleText.getText().toString();

                    Uri videoUri = Uri.parse(this.videoSource);
                    DownloadManager.Request request = new DownloadManager.Request(videoUri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileTitle)
                            .setDescription(anime.getDescription())
                            .setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.downloadDirectory,
                                    "/Anime VietSub/" + fileTitle + ".mp4");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);

                    maybeShowInterstitial();

                    Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();

                break;
            }
        }
    }

    /**
     * Sends a screen-view hit on every resume, not only on creation.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        tracker.setScreenName("PlayAnimeVNActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Rebuilds the groups after a server change. It reads serverChapters under the key "" +
     * serverIndex and splits that list into groups of 100 in its own lists. On the UI thread it
     * appends them to the activity lists that showServerDialog emptied. An exception is printed,
     * and whatever was built so far is still applied.
     */
    class EpisodeGroupLoadTask extends AsyncTask<Integer, Void, Boolean>
    {
        // Filled off the UI thread and copied into the activity's lists in onPostExecute.
        private final ArrayList<Episode> chapters = new ArrayList<>(), currentChapters = new ArrayList<>();
        private final ArrayList<EpisodeGroup> episodeGroups = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Integer... integers)
        {
            try
            {
                // Keys run from "0" to size-1, so any serverIndex below the size has an entry.
                if (serverChapters.size() > serverIndex)
                {
                    ArrayList<Episode> serverList = serverChapters.get("" + serverIndex);
                    chapters.addAll(serverList);

                    if (chapters.size() > 0)
                    {
                        // For example, 250 episodes give 2 full groups and 50 left over, so three
                        // groups cover 0-99, 100-199 and 200-249. Exactly 200 give two groups and
                        // no remainder. Forty-two give no full group and take the single-group
                        // branch below.
                        int maxEpisodePerGroup = 100;
                        int totalEpisodeGroups = (chapters.size() / maxEpisodePerGroup);
                        int leftGroupSize = chapters.size() % maxEpisodePerGroup;

                        if(totalEpisodeGroups > 0)
                        {
                            int startIndex = 0;
                            for(int j = 1; j <= totalEpisodeGroups; j++)
                            {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<Episode> chapterGroup = new ArrayList<>();

                                // startIndex carries on between passes, so pass j copies indexes
                                // 100*(j-1) through 100*j-1, and the remainder loop starts where
                                // the last pass stopped.
                                for(; startIndex < maxEpisodePerGroup*j; startIndex++)
                                {
                                    chapterGroup.add(chapters.get(startIndex));
                                }

                                if(chapterGroup.size() > 0)
                                {
                                    episodeGroup.setChapterArrayList(chapterGroup);
                                    // Each name is the episode label followed by the first and
                                    // last episode names of the group, joined by " - ".
                                    String groupName = getResources().getString(R.string.episode) + " " + chapterGroup.get(0).getName() + " - " + chapterGroup.get(chapterGroup.size()-1).getName();
                                    episodeGroup.setName(groupName);
                                    episodeGroups.add(episodeGroup);
                                }
                            }

                            if(leftGroupSize > 0)
                            {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<Episode> chapterGroup = new ArrayList<>();

                                for(; startIndex < chapters.size(); startIndex++)
                                {
                                    chapterGroup.add(chapters.get(startIndex));
                                }

                                if(chapterGroup.size() > 0)
                                {
                                    episodeGroup.setChapterArrayList(chapterGroup);
                                    String groupName = getResources().getString(R.string.episode) + " " + chapterGroup.get(0).getName() + " - " + chapterGroup.get(chapterGroup.size()-1).getName();
                                    episodeGroup.setName(groupName);
                                    episodeGroups.add(episodeGroup);
                                }
                            }
                        }
                        else
                        {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            // The single group shares this task's chapters list itself rather
                            // than a copy, so clearing the activity's chapters leaves it intact.
                            episodeGroup.setChapterArrayList(chapters);
                            String groupName = getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size()-1).getName();
                            episodeGroup.setName(groupName);
                            episodeGroups.add(episodeGroup);
                        }

                        if(episodeGroups.size() > 0)
                        {
                            ArrayList<Episode> firstGroupChapters = episodeGroups.get(0).getChapterArrayList();
                            // The episode grid opens on the first group.
                            currentChapters.addAll(firstGroupChapters);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isLoaded)
        {
            super.onPostExecute(isLoaded);
            // Appending keeps the activity's list instances, which the adapters already hold;
            // replacing them would leave the adapters drawing the old lists.
            PlayAnimeVNActivity.this.chapters.addAll(chapters);
            PlayAnimeVNActivity.this.episodeGroups.addAll(episodeGroups);
            PlayAnimeVNActivity.this.currentChapters.addAll(currentChapters);

            if (chapters.size() <= 0)
                Toast.makeText(PlayAnimeVNActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();

            // The adapters are created here only if SeriesLoadTask has not yet made them.
            if (playlistAdapter != null)
                playlistAdapter.notifyDataSetChanged();
            else
            {
                playlistAdapter = new EpisodeGroupAdapter(PlayAnimeVNActivity.this, PlayAnimeVNActivity.this.episodeGroups, PlayAnimeVNActivity.this);
                playlistView.setAdapter(playlistAdapter);
            }

            if (chapterAdapter != null)
                chapterAdapter.notifyDataSetChanged();
            else
            {
                chapterAdapter = new ChapterAdapter(PlayAnimeVNActivity.this, PlayAnimeVNActivity.this.currentChapters, PlayAnimeVNActivity.this, watchedMap);
                chapterView.setAdapter(chapterAdapter);
            }

            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In the background, marks the chosen episode watched and moves the grid's highlight. On the
     * UI thread it then shows the episode label and name as both the video title and the
     * action-bar title.
     */
    class EpisodePlayTask extends AsyncTask<Void, Void, Void>
    {
        private Episode chapter;
        private int chapterIndex;

        public EpisodePlayTask(Episode chapter, int chapterIndex)
        {
            this.chapter = chapter;
            this.chapterIndex = chapterIndex;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if(anime != null && anime.getLink() != null)
            {
                // The watched key pairs the activity's groupIndex when this runs with the task's
                // own index; group 1, episode 5 gives "1-5". An episode already in the history is
                // not added again.
                if (watchHistory.isWatched(anime.getLink(), groupIndex + "-" + chapterIndex) == false)
                {
                    watchHistory.addWatched(anime.getLink(), groupIndex + "-" + chapterIndex);
                    watchedMap.put(groupIndex + "-" + chapterIndex, groupIndex + "-" + chapterIndex);
                    chapterAdapter.setWatchedMap(watchedMap);
                }
            }

            // setSelectedPosition is called on the background thread; the grid is redrawn in
            // onPostExecute.
            chapterAdapter.setSelectedPosition(chapterIndex);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // VideoSourceLoadTask prefers this action-bar title when it names the player.
            String episodeTitle = getResources().getString(R.string.episode) + " " + chapter.getName();
            videoTitleText.setText(episodeTitle);

            if(getSupportActionBar() != null)
                getSupportActionBar().setTitle(episodeTitle);

            chapterAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Takes an episode link as its one argument, fetches that episode's source page and chooses
     * the stream the player starts with.
     */
    class VideoSourceLoadTask extends AsyncTask<String, Void, Boolean>
    {
        // Filled in the background and handed to qualities, videoSource and qualityIndex on the
        // UI thread, so an earlier episode's load cannot mix into this one.
        private final HashMap<String, VideoSource> loadedQualities = new HashMap<>();
        private String loadedSource;
        private int loadedIndex = 0;

        @Override
        protected Boolean doInBackground(String... strings)
        {
            try
            {
                if(!AppUtils.isNetworkAvailable(PlayAnimeVNActivity.this)) return false;

                String link = strings[0];
                // The id is everything after the last hyphen. A link ending in "watch-show-98765"
                // gives "98765", which is requested as baseUrl + "98765&player=videojs".
                String id = link.substring(link.lastIndexOf("-") + 1);


                String sourceUrl = baseUrl + id + "&player=videojs";
                HttpClient caller = HttpClient.getInstance();
                String responseHTML = caller.get(sourceUrl, null);
                boolean containsLive = false;


                Document doc = Jsoup.parse(responseHTML);
                Elements sources = doc.select("source");
                for(Element source: sources)
                {

                    // Only source tags whose src starts with "http" are kept, each under its
                    // label; when a label repeats, the first tag is kept.
                    if(source.attr("src") != null && source.attr("src").startsWith("http"))
                    {
                        VideoSource videoSource = new VideoSource();

                        videoSource.setSrc(source.attr("src"));
                        videoSource.setQuality(source.attr("label"));

                        // Labels starting with "720" are flagged live, and the first flagged
                        // source in map order is preferred below.
                        if(source.attr("label").startsWith("720"))
                        {
                            videoSource.setLive("true");
                            containsLive = true;
                        }
                        else
                        {
                            videoSource.setLive("false");
                        }

                        if(!loadedQualities.containsKey(source.attr("label")))
                            loadedQualities.put(source.attr("label"), videoSource);
                    }
                }

                // With any 720 source, the choice is the first live one in values() order, with
                // its position. Otherwise it is the first value, at position 0. For example, if
                // values() yields "360" then "720", loadedIndex is 1.
                if(loadedQualities.size() > 0)
                {
                    int qualityIndex = 0;
                    Iterator qualityIterator = loadedQualities.values().iterator();
                    if(containsLive)
                    {
                        while(qualityIterator.hasNext())
                        {
                            VideoSource source = (VideoSource)qualityIterator.next();
                            if(source.getLive().toLowerCase().equals("true"))
                            {
                                loadedSource = source.getSrc();
                                loadedIndex = qualityIndex;
                                break;
                            }
                            qualityIndex++;
                        }
                    }
                    else
                    {
                        if(qualityIterator.hasNext())
                        {
                            VideoSource source = (VideoSource)qualityIterator.next();
                            loadedSource = source.getSrc();
                            loadedIndex = qualityIndex;

                        }
                    }
                }

                // Sources on those two hosts go through AppUtils.resolveDriveLink, and the
                // returned link is played instead.
                if (loadedSource != null && (loadedSource.contains("drive.google.com") ||
                        loadedSource.contains("docs.google.com")))
                {
                    loadedSource = AppUtils.resolveDriveLink(loadedSource);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Only a missing network returns false. A fetch or parse exception still returns true
            // with loadedSource null, which onPostExecute reports as a broken episode.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isLoaded)
        {
            super.onPostExecute(isLoaded);
            // Results from a task that is no longer activeSourceTask are dropped, so a slow
            // earlier episode cannot replace the current one.
            if (activeSourceTask != this) return;
            qualities = loadedQualities;
            videoSource = loadedSource;
            qualityIndex = loadedIndex;
            if (isLoaded==false) Toast.makeText(PlayAnimeVNActivity.this,
                    R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            // Only an http source is played, and only then are the download and seek controls
            // disabled in onPreExecute enabled again.
            if(videoSource != null && !videoSource.isEmpty() && videoSource.startsWith("http"))
            {
                downloadLayout.setEnabled(true);
                forwardLayout.setEnabled(true);
                rewindLayout.setEnabled(true);

                String title = videoTitleText.getText().toString();
                if(getSupportActionBar() != null && getSupportActionBar().getTitle() != null)
                    title = getSupportActionBar().getTitle().toString();

                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.reset();
                videoPlayer.setUp(videoSource, 0, title);
                JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
                videoPlayer.startVideo();

                if(anime.getCover() != null && !anime.getCover().isEmpty())
                {
                    Picasso.get().load(anime.getCover()).fit().centerCrop().into(videoPlayer.thumbImageView);
                }

            }
            else
            {
                Toast.makeText(PlayAnimeVNActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }

            playerLoadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Set on the UI thread before the background work, so the task executed last is the
            // active one.
            activeSourceTask = this;
            playerLoadingLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);

            downloadLayout.setEnabled(false);
            forwardLayout.setEnabled(false);
            rewindLayout.setEnabled(false);
        }
    }

    /**
     * Loads the series page; initData starts it once. It fills serverNames and serverChapters,
     * groups the first server's episodes into the shared lists, builds both adapters and then
     * starts VideoSourceLoadTask on nextLink. It returns false only when the network is
     * unavailable; an exception is printed and keeps whatever was parsed.
     */
    class SeriesLoadTask extends AsyncTask<String, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(String... strings)
        {
            chapters.clear();
            currentChapters.clear();
            episodeGroups.clear();
            watchedMap.clear();

            serverChapters.clear();
            serverNames.clear();

            try
            {
                // The watch history is read before the network check, so watchedMap is filled even
                // when the page cannot be fetched.
                if(anime != null && anime.getLink() != null)
                {
                    HashMap<String,String> currentWatchedMap = watchHistory.getWatchedEpisodes(anime.getLink());
                    watchedMap.putAll(currentWatchedMap);
                }

                if(!AppUtils.isNetworkAvailable(PlayAnimeVNActivity.this)) return false;

                String episodeLink = strings[0];

                Document doc;
                HttpClient caller = HttpClient.getInstance();

                String responseHTML = caller.get(episodeLink, null);
                doc = Jsoup.parse(responseHTML);

                if(doc != null)
                {
                    // Each element matching this selector is one server, so parsing depends on
                    // that page structure.
                    Elements sources = doc.select("#main #tools-wrapper #_listep .sv");

                    int index = 0;
                    for(Element source: sources)
                    {
                        Element serverName = source.select(".svname").first();
                        if(serverName != null)
                        {
                            // Server names drop their colons. A server without a ".svname" element
                            // is named by its 1-based position, such as "Server 2".
                            serverNames.add(serverName.text().replace(":",""));
                        }
                        else
                            serverNames.add("Server " + (index + 1));


                        // Selects ".svep a" inside this server element, so each server gets its own
                        // episode list.
                        Elements episodes = source.select(".svep a");
                        ArrayList<Episode> episodeList = new ArrayList<>();
                        for(Element episode: episodes)
                        {
                            Episode ep = new Episode();
                            String episodeUrl = episode.attr("href");
                            // Each episode link is siteUrl with the href appended.
                            ep.setLink(siteUrl + episodeUrl);
                            ep.setName(episode.text());
                            episodeList.add(ep);
                        }
                        // The key is the server's position as text, matching the "" + serverIndex
                        // lookup in EpisodeGroupLoadTask.
                        serverChapters.put(index+"",episodeList);
                        index++;
                    }
                }

                if(serverChapters.size() > 0)
                {
                    // The first server is the one shown at first, matching serverIndex 0.
                    ArrayList<Episode> firstServer = serverChapters.get("0");
                    chapters.addAll(firstServer);
                }

                if (chapters != null  && chapters.size() > 0)
                {
                    Episode firstChapter = chapters.get(0);
                    // The first episode of the first server is the one played once loading ends.
                    nextLink = firstChapter.getLink();

                    // Uses the same grouping into blocks of 100 as EpisodeGroupLoadTask, worked
                    // through there.
                    int maxEpisodePerGroup = 100;
                    int totalEpisodeGroups = (chapters.size() / maxEpisodePerGroup);
                    int leftGroupSize = chapters.size() % maxEpisodePerGroup;

                    if(totalEpisodeGroups > 0)
                    {
                        int startIndex = 0;
                        for(int j = 1; j <= totalEpisodeGroups; j++)
                        {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<Episode> chapterGroup = new ArrayList<>();

                            for(; startIndex < maxEpisodePerGroup*j; startIndex++)
                            {
                                chapterGroup.add(chapters.get(startIndex));
                            }

                            if(chapterGroup.size() > 0)
                            {
                                episodeGroup.setChapterArrayList(chapterGroup);
                                String groupName = getResources().getString(R.string.episode) + " " + chapterGroup.get(0).getName() + " - " + chapterGroup.get(chapterGroup.size()-1).getName();
                                episodeGroup.setName(groupName);
                                episodeGroups.add(episodeGroup);
                            }
                        }

                        if(leftGroupSize > 0)
                        {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<Episode> chapterGroup = new ArrayList<>();

                            for(; startIndex < chapters.size(); startIndex++)
                            {

                                chapterGroup.add(chapters.get(startIndex));
                            }

                            if(chapterGroup.size() > 0)
                            {
                                episodeGroup.setChapterArrayList(chapterGroup);
                                String groupName = getResources().getString(R.string.episode) + " " + chapterGroup.get(0).getName() + " - " + chapterGroup.get(chapterGroup.size()-1).getName();
                                episodeGroup.setName(groupName);
                                episodeGroups.add(episodeGroup);
                            }
                        }
                    }
                    else
                    {
                        EpisodeGroup episodeGroup = new EpisodeGroup();
                        // Here the single group holds the activity's chapters list itself.
                        episodeGroup.setChapterArrayList(chapters);
                        String groupName = getResources().getString(R.string.episode) + " " + chapters.get(0).getName() + " - " + chapters.get(chapters.size()-1).getName();
                        episodeGroup.setName(groupName);
                        episodeGroups.add(episodeGroup);
                    }

                    if(episodeGroups.size() > 0)
                    {
                        EpisodeGroup firstGroup = episodeGroups.get(0);
                        ArrayList<Episode> firstGroupChapters = firstGroup.getChapterArrayList();
                        currentChapters.addAll(firstGroupChapters);

                        // With groupIndex and chapterIndex still 0 on this first load, this
                        // records "0-0" as watched for the episode about to play.
                        if (watchHistory.isWatched(anime.getLink(), groupIndex + "-" + chapterIndex) == false)
                        {
                            watchHistory.addWatched(anime.getLink(), groupIndex + "-" + chapterIndex);
                            watchedMap.put(groupIndex + "-" + chapterIndex, groupIndex + "-" + chapterIndex);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isLoaded)
        {
            super.onPostExecute(isLoaded);

            if (isLoaded == false) Toast.makeText(PlayAnimeVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            if(serverNames.size() > 0)
                serverText.setText(serverNames.get(0));

            if(currentChapters.size() > 0 )
            {
                String title = getResources().getString(R.string.episode) + " " + currentChapters.get(0).getName();
                if(getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);
            }


            // The adapters are built on the activity's list instances, which later code clears and
            // refills in place.
            playlistAdapter = new EpisodeGroupAdapter(PlayAnimeVNActivity.this, episodeGroups, PlayAnimeVNActivity.this);
            playlistView.setAdapter(playlistAdapter);

            chapterAdapter = new ChapterAdapter(PlayAnimeVNActivity.this, currentChapters, PlayAnimeVNActivity.this, watchedMap);
            chapterView.setAdapter(chapterAdapter);

            loadingProgress.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);


            // Playback starts only after the lists are shown. With no episode found, the
            // episode_broken toast appears instead.
            if (nextLink != null && !nextLink.isEmpty())
            {
                VideoSourceLoadTask task = new VideoSourceLoadTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextLink);
            }
            else
                Toast.makeText(PlayAnimeVNActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            loadingProgress.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            // The player stays hidden until VideoSourceLoadTask shows it.
            videoPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the grid to another group. The background step does nothing; all work happens in
     * onPostExecute on the UI thread.
     */
    class GroupChapterLoadTask extends AsyncTask<Void, Void, Void>
    {
        private int groupIndex;

        public GroupChapterLoadTask(int groupIndex)
        {
            this.groupIndex = groupIndex;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // currentChapters is cleared and refilled in place, because chapterAdapter holds the
            // same list instance; the adapters are refreshed below.
            currentChapters.clear();
            // This task's groupIndex and the activity's field hold the same value, since
            // selectGroup sets the field just before starting the task.
            PlayAnimeVNActivity.this.playlistAdapter.setSelectedPosition(groupIndex);

            // selectGroup checked the position against episodeGroups.size() before starting this
            // task.
            EpisodeGroup group = episodeGroups.get(groupIndex);
            ArrayList<Episode> groupChapters = group.getChapterArrayList();
            currentChapters.addAll(groupChapters);

            PlayAnimeVNActivity.this.chapterAdapter.setGroupIndex(PlayAnimeVNActivity.this.groupIndex);
            loadingProgress.setVisibility(View.GONE);


            if(playlistAdapter != null )
                playlistAdapter.notifyDataSetChanged();

            if(chapterAdapter != null )
                chapterAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }
}
