/*
 * Lists anime movies in a single vertical column loaded from a remote-config URL, and opens a
 * movie list screen when one is tapped, possibly after an interstitial ad. A background task fills
 * the list the adapter shows and calls back through HomeView to redraw it. The interstitial is
 * shown only once the install age and the minutes since a saved timestamp both reach their
 * configured limits and AppUtils allows ads. Unlike the other screens, no banner is loaded.
 */
package com.dravato.datota.animetv.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.HomeView;
import unnamed.LoadJsonItemsTask;
import unnamed.MediaItem;
import unnamed.MovieAdapter3;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;

/**
 * Implements HomeView for the loading task and VideoActionListener for the adapter's tap events.
 */
public class AnimeMovieHotActivity extends AppCompatActivity implements View.OnClickListener, HomeView, VideoActionListener {
    private RecyclerView recyclerView;
    private MovieAdapter3 adapter;
    private ArrayList<MediaItem> videos;
    private ProgressBar progressBar;

    private Tracker tracker;
    private SharedPreferences prefs;
    private int displayMode;
    private RelativeLayout mainLayout;
    /**
     * Created in loadPreferences alongside prefs, but nothing shown here writes through it.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Created when the activity object is constructed, so the same ad instance serves every tap on
     * this screen.
     */
    private StartAppAd startAppAd = new StartAppAd(this);


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first so initViews can find rvVideoNew, pbLoading and rlMain.
        setContentView(R.layout.activity_favorite_movie);

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.movie_anime_up);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        loadPreferences();
        initViews();
        loadVideos();
        initListeners();

        // Runs last so mainLayout is already assigned and the night colour replaces the
        // colorPrimary bar set above.
        applyNightMode(displayMode);
    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Missing key yields 0, meaning normal colours.
        displayMode = prefs.getInt("display_mode", 0);
    }

    private void applyNightMode(int displayMode) {
        // display_mode 1 la night mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // register screen
        tracker.setScreenName("AnimeMovieHotActivity");
        // Registered on each resume, so coming back from the movie list counts again.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything but the search item, including home/up, closes the screen.
        switch (item.getItemId()) {
            case R.id.searchAnime:
                Intent intent = new Intent(this, SearchMovieActivity.class);
                startActivity(intent);
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvVideoNew);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);

        // One item per row, unlike the grid screens.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
    }

    public void loadVideos() {
        // New list and adapter on each call; the task writes into this same instance.
        videos = new ArrayList<>();

        adapter = new MovieAdapter3(AnimeMovieHotActivity.this, videos, this);
        recyclerView.setAdapter(adapter);

        String videoRssUrl = RemoteConfigKt.getConfigAnimeMovieHot();
        // The task receives the activity as Context and as the HomeView it reports progress and
        // results to.
        LoadJsonItemsTask task = new LoadJsonItemsTask(this, videos, this, videoRssUrl);
        // Runs on the thread pool so it does not wait behind other AsyncTasks on the serial
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        // The ad check runs before navigation, so when an ad is shown it appears as the next
        // screen starts.
        showInterstitialAd();
        //mo phim
        Intent intent = new Intent(AnimeMovieHotActivity.this, ListAnimeMovieActivity.class);
        // MediaItem travels under the key "video", which the target activity must read with the
        // same key.
        intent.putExtra("video", video);
        startActivity(intent);
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoadingMore() {

    }

    @Override
    public void onEmpty() {
        // The adapter always exists after loadVideos, so this usually only redraws the shared
        // list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter3(AnimeMovieHotActivity.this, videos, AnimeMovieHotActivity.this);
            recyclerView.setAdapter(adapter);
        }

        // A toast tells the user the list is still being updated when no items came back.
        if (videos == null || videos.size() <= 0) {
            Toast.makeText(this, R.string.anime_updating, Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFailed() {
        // Redraws whatever items were loaded before the failure.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter3(AnimeMovieHotActivity.this, videos, AnimeMovieHotActivity.this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onSliderLoaded(int resultCount) {

    }

    @Override
    public void onSliderPageChanged(int selectedItem) {

    }

    @Override
    public void onVideosLoaded() {
        // LoadJsonItemsTask ends every load here, with or without items.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onNewVideosUpdated() {

    }

    @Override
    public void onBannerLoaded(ChapterRange result) {

    }

    @Override
    public void onVideoPlay(MediaItem video) {

    }


    /**
     * Combines three checks: install age in days, minutes since the saved "start_time_show_ad"
     * value, and AppUtils.shouldShowAds.
     */
    private void showInterstitialAd() {
        long installTime = AppUtils.getInstallDays(this);
        long limitDayFromConfig = RemoteConfigKt.getLimitTimeInstall();

        //lay config_show_ad
        long configShowAd = RemoteConfigKt.getLimitTimeShowAd();
        //lay thoi gian hien tai
        long currentTime = System.currentTimeMillis() / (1000 * 60);

        //lay thoi gian sau cung show ad
        long lastestTime = prefs.getLong("start_time_show_ad", currentTime);
        // Example: saved 1000 and now 1030 gives 30, so the ad may show if the limit is 30 or
        // less; with no saved value the default equals now, giving 0, which passes only a limit of
        // 0 or less.
        long configLimitTime = System.currentTimeMillis() / (1000 * 60) - lastestTime;

        if (AppUtils.shouldShowAds(this)) {
            // Both limits must be met: e.g. 2 install days against a limit of 3 blocks the ad even
            // when enough minutes have passed.
            if (installTime >= limitDayFromConfig && configLimitTime >= configShowAd) {
                startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                startAppAd.showAd();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Called from onCreate but empty, so no click listeners are attached.
     */
    public void initListeners() {

    }


}
