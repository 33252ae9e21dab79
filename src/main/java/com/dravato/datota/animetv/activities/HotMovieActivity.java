/*
 * Shows a two-column grid of hot movies and lets the user open one or go to search. onCreate reads
 * the stored display mode and binds the views, then starts JsonLoadTask on the thread pool with
 * the configured host API, sharing the movies list and passing this activity as the callback. When
 * the task reports onEmpty, that same list is wrapped in a MovieAdapter and the progress
 * bar is hidden. findViews must run before the task starts and before applyDisplayMode, because
 * those paths use rvMovie, rlMain and pbLoadHot.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieAdapter;
import unnamed.JsonLoadTask;
import unnamed.VideoActionListener;
import unnamed.RemoteConfigKt;
import unnamed.AppUtils;

public class HotMovieActivity extends AppCompatActivity implements View.OnClickListener, DataLoadListener, HomeView, VideoActionListener {

    private RecyclerView rvMovie;
    private RelativeLayout rlMain;
    private ProgressBar pbLoadHot;
    private RecyclerView.LayoutManager layoutManager;
    private MovieAdapter movieAdapter;
    /**
     * The same instance is given to JsonLoadTask and later to the adapter, so it must not be
     * replaced while a load is running or the adapter would show a different list.
     */
    private ArrayList<MediaItem> movies;
    private SharedPreferences prefs;
    private Tracker mTracker;
    /**
     * Read from preferences with a default of 0; only the value 1 changes any colours.
     */
    private int displayType;
    private String openMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_movie);

        mTracker = ((MyApplication) getApplication()).getTracker();

        initToolbar();
        initPersistentData();
        findViews();
        // The task's callbacks, such as showLoading and onEmpty, use views bound in
        // findViews, so this call has to come after it.
        getHotMovies();
        setListeners();
        applyDisplayMode(displayType);
    }

    private void getHotMovies() {
        // The list is created before the early returns, so movies is never null after this method.
        // A missing mode or host leaves the grid without an adapter.
        movies = new ArrayList<>();
        openMode = RemoteConfigKt.getOpenMode(this);
        String hostApi = RemoteConfigKt.getHostApi(this);
        if (openMode == null || openMode.isEmpty())
            return;
        if (hostApi == null || hostApi.isEmpty())
            return;

        // The host API is the task's only execute argument. THREAD_POOL_EXECUTOR lets it run in
        // parallel with other AsyncTasks instead of waiting on the serial executor.
        new JsonLoadTask(this, movies, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostApi);

    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("HotMovieActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setListeners() {
    }

    // Night mode (display type 1) switches the action bar and background colours
    private void applyDisplayMode(int displayType) {
        // Any other value, including the default 0, keeps the layout's own colours.
        if (displayType == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            rlMain.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    private void initPersistentData() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        displayType = prefs.getInt("display_mode", 0);
    }

    private void initToolbar() {
        // Any exception is swallowed, for example when there is no action bar, so the screen still
        // opens without its title and colours.
        try {
            getSupportActionBar().setTitle(R.string.anime_hot_upcase);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception e) {
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than search, including the home/up arrow, finishes this activity.
        switch (item.getItemId()) {
            case R.id.searchAnime:
                Intent search = new Intent(this, SearchMovieActivity.class);
                this.startActivity(search);
                break;
            default:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void findViews() {
        rvMovie = (RecyclerView) findViewById(R.id.rvVideoHot);
        rlMain = (RelativeLayout) findViewById(R.id.rlMain);
        // Two items per row.
        layoutManager = new GridLayoutManager(this, 2);
        rvMovie.setLayoutManager(layoutManager);
        // A cache size of 0 means views that scroll off screen are rebound from the adapter when
        // they come back.
        rvMovie.setItemViewCacheSize(0);
        rvMovie.hasFixedSize();
        rvMovie.setNestedScrollingEnabled(false);
        pbLoadHot = (ProgressBar) findViewById(R.id.pbLoadingHot);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onEmpty() {
        // The adapter is created only once loading completes, so the grid stays empty until then.
        movieAdapter = new MovieAdapter(this, movies, this);
        rvMovie.setAdapter(movieAdapter);
        pbLoadHot.setVisibility(View.GONE);
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void showLoading() {
        pbLoadHot.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoadingMore() {

    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onSliderPageChanged(int currentPage) {

    }

    @Override
    public void onSliderLoaded(int position) {

    }

    @Override
    public void onNewVideosUpdated() {

    }

    @Override
    public void onVideoPlay(MediaItem video) {

    }

    @Override
    public void onBannerLoaded(ChapterRange episodeInfo) {

    }

    @Override
    public void onDataReady(ChapterRange episode) {

    }

    @Override
    public void onVideosLoaded() {

    }

}
