/*
 * Shows a three-column grid of hot anime fetched by a CategoryLoader, and opens a detail screen
 * when an item is tapped. Loading starts only when both remote config values are present, and the
 * loader fills the same list the adapter shows, calling back into this activity as
 * DataLoadListener and HomeView. Night mode and the banner ad run after initViews because they use
 * views found there. Most callbacks from the three implemented interfaces have empty bodies.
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
import unnamed.CategoryLoader;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieAdapter2;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;

/**
 * Implements DataLoadListener, HomeView and VideoActionListener so the loader and adapter can both
 * call back into this instance.
 */
public class AnimeLegendActivity extends AppCompatActivity implements View.OnClickListener, DataLoadListener, HomeView, VideoActionListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MovieAdapter2 adapter;
    /**
     * Shared between the adapter and the loader; a redraw in onEmpty or onLoadFailed shows
     * whatever the loader has put here.
     */
    private ArrayList<MediaItem> videos;
    private ProgressBar progressBar;

    private Tracker tracker;

    /**
     * Stored only to gate loading in loadVideos; it is never passed to the loader.
     */
    private String category;
    private SharedPreferences prefs;
    private int displayMode;
    private RelativeLayout mainLayout;
    private LinearLayout adsBanner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setContentView must come before initViews, and preferences must be loaded before
        // applyNightMode reads displayMode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_movie);

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.anime_hot_upcase);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        loadPreferences();
        initViews();
        loadVideos();
        initAdsPlaceholder();
        applyNightMode(displayMode);
        showBannerAd();
    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // Defaults to 0 (normal colours) when no display mode was ever saved.
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Must run after initViews, because mainLayout is only assigned there.
     */
    private void applyNightMode(int displayMode) {
        // display_mode 1 la night mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // register screen
        tracker.setScreenName("AnimeLegendActivity");
        // A screen hit is sent on every resume, not only on first creation.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvVideoHot);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);

        // Three items per row, giving smaller cells than the two-column video screen.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // No offscreen view cache, so scrolled-off item views go directly to the recycled pool.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);

        progressBar = (ProgressBar) findViewById(R.id.pbLoadingHot);
        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);
    }

    /**
     * Failures are caught and ignored so an ad problem never breaks onCreate.
     */
    private void showBannerAd() {
        try {
            //kiem tra so ngay cai dat ung dung, neu lon hon config thi cho show ad
            long installTime = AppUtils.getInstallDays(this);
            // Example: with a limit of 5 days, an install 4 days old gets no banner; at 5 days or
            // more shouldShowAds still has to return true.
            if (installTime >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this)) {
                    AppUtils.loadBannerAd(this, adsBanner);
                }
            }
        } catch (Exception e) {
            //ignore
        }
    }

    private void loadVideos() {
        videos = new ArrayList<>();

        adapter = new MovieAdapter2(AnimeLegendActivity.this, videos, AnimeLegendActivity.this);
        recyclerView.setAdapter(adapter);

        // Both values are needed: if either is null or empty no loader starts, the grid stays
        // empty and no HomeView callback arrives.
        category = RemoteConfigKt.getAnimeHotDomain(this);
        String categoryFromApi = RemoteConfigKt.getMovieHot();

        if (category != null && !category.isEmpty()) {
            if (categoryFromApi != null && !categoryFromApi.isEmpty()) {
                CategoryLoader task = new CategoryLoader(this, videos, this);
                // The API value is passed as the execute argument, and the thread-pool executor
                // lets it run in parallel with other AsyncTasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryFromApi);
            }
        }
    }


    @Override
    public void onDataReady(ChapterRange result) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than search, including the up arrow, finishes the activity.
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


    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEmpty() {
        // Normally just redraws, since loadVideos always creates the adapter before any loader
        // callback; the else branch only matters if it is null.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter2(AnimeLegendActivity.this, videos, AnimeLegendActivity.this);
            recyclerView.setAdapter(adapter);
        }
        // Unlike the video screen, no message is shown when the list is empty.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFailed() {
        // Redraws the shared list so partial results remain visible after a failure.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter2(AnimeLegendActivity.this, videos, AnimeLegendActivity.this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void showLoadingMore() {

    }

    @Override
    public void onSliderLoaded(int resultCount) {

    }

    @Override
    public void onSliderPageChanged(int selectedItem) {

    }

    @Override
    public void onVideosLoaded() {

    }

    @Override
    public void onNewVideosUpdated() {

    }

    @Override
    public void onBannerLoaded(ChapterRange result) {

    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(this, video);
    }

    /**
     * Called from onCreate but has an empty body, so it has no effect.
     */
    private void initAdsPlaceholder() {

    }


    @Override
    public void onVideoPlay(MediaItem video) {

    }

    @Override
    public void onClick(View v) {

    }
}
