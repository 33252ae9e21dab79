/*
 * Shows a three-column grid of trailer movies fetched from a URL held in remote config. onCreate
 * reads the display mode, looks up views, and binds an adapter to an empty list. It then hands
 * that same list and the activity to an ItemLoadTask, which answers through the
 * DataLoadListener/HomeView callbacks. onEmpty and onLoadFailed refresh the adapter from the
 * shared list. Night colours and the ad banner are applied last, and every resume records a screen
 * view with the analytics tracker.
 */
package com.dravato.datota.animetv.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.HomeView;
import unnamed.ItemLoadTask;
import unnamed.MediaItem;
import unnamed.MovieAdapter2;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;

public class MovieTrailerActivity extends AppCompatActivity implements View.OnClickListener, DataLoadListener, HomeView, VideoActionListener {
    private RecyclerView videoList;
    private ProgressBar loadingBar;
    private ArrayList<MediaItem> movies;
    private MovieAdapter2 adapter;
    private RecyclerView.LayoutManager layoutManager;
    private Tracker tracker;
    private SharedPreferences prefs;
    /**
     * Read from the "AnimeVietSub" preferences: 0 when unset, and 1 switches the screen to night
     * colours.
     */
    private int displayMode;
    private RelativeLayout mainLayout;
    private LinearLayout adBannerLayout;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_movie);
        this.tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.trailer_movie_up);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Order matters: displayMode is loaded before applyNightMode uses it, and initViews must
        // run before loadMovies and applyNightMode because both use views it looks up.
        loadPreferences();
        initViews();
        loadMovies();
        setupListeners();
        applyNightMode(displayMode);
        showAdBanner();
    }

    private void showAdBanner() {
        try {
            // The banner appears only once the install-day count reaches the remotely configured
            // limit and AppUtils also allows ads; any exception thrown here means no banner, while
            // the screen still opens.
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this)) {
                    AppUtils.loadBannerAd(this, adBannerLayout);
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadPreferences() {
        this.prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        this.displayMode = this.prefs.getInt("display_mode", 0);
    }

    private void applyNightMode(int displayMode) {
        // 1 is the night display mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            // mainLayout is assigned in initViews, so this method depends on running after it.
            this.mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    protected void onResume() {
        super.onResume();
        this.tracker.setScreenName("MovieTrailerActivity");
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {
        this.videoList = findViewById(R.id.rvVideoHot);
        this.mainLayout = findViewById(R.id.rlMain);
        this.layoutManager = new GridLayoutManager(this, 3);
        this.videoList.setLayoutManager(this.layoutManager);
        this.videoList.setItemViewCacheSize(0);
        this.videoList.hasFixedSize();
        this.videoList.setNestedScrollingEnabled(false);
        this.loadingBar = findViewById(R.id.pbLoadingHot);
        this.adBannerLayout = findViewById(R.id.lnAdsBanner);
    }

    private void loadMovies() {
        // The adapter and the load task get this one list instance, so a later
        // notifyDataSetChanged in onEmpty or onLoadFailed redraws whatever the list then holds.
        this.movies = new ArrayList<>();
        this.adapter = new MovieAdapter2(this, this.movies, this);
        this.videoList.setAdapter(this.adapter);

        String url = RemoteConfigKt.getConfigMovieTrailer();
        // With a null or empty configured URL no task starts, so the grid keeps its empty list.
        if (url != null && !url.isEmpty()) {
            // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            new ItemLoadTask(this, this.movies, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        }
    }

    private void setupListeners() {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than search, including the home-up arrow, closes the screen.
        if (item.getItemId() != R.id.searchAnime) {
            finish();
        } else {
            startActivity(new Intent(this, SearchMovieActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    public void showLoading() {
        this.loadingBar.setVisibility(View.VISIBLE);
    }

    public void onVideosLoaded() {

    }

    public void onNewVideosUpdated() {

    }

    public void onEmpty() {
        // Reuses the existing adapter when there is one, otherwise binds a new one over the same
        // list; the progress bar is hidden either way.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter = new MovieAdapter2(this, this.movies, this);
            this.videoList.setAdapter(this.adapter);
        }
        this.loadingBar.setVisibility(View.GONE);
    }

    public void onLoadFailed() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter = new MovieAdapter2(this, this.movies, this);
            this.videoList.setAdapter(this.adapter);
        }
    }

    public void onClick(View v) {

    }

    public void onSliderLoaded(int totalPage) {

    }

    public void onSliderPageChanged(int pos) {

    }

    public void onBannerLoaded(ChapterRange bannerMovieList) {

    }

    public void onDataReady(ChapterRange bannerMovieList) {

    }

    public void showLoadingMore() {

    }

    public void onVideoPlay(MediaItem movieItem) {

    }

    /**
     * The only VideoActionListener callback with behaviour here: it opens the detail screen for
     * the item, while onVideoPlay does nothing.
     */
    public void onVideoFavorite(MediaItem movieItem) {
        AppUtils.openVideoDetail(this, movieItem);
    }
}
