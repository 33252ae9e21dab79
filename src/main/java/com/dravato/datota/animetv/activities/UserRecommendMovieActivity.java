/*
 * Shows a three-column grid of user-recommended movies, loaded from a URL taken from remote
 * config. onCreate runs a fixed order: it reads the saved display mode, binds views, builds the
 * adapter and starts the load, then applies night colours and may add a banner ad. The theme and
 * banner steps come last because they use views that are bound earlier. The adapter and the load
 * task share one movies list, and the onEmpty and onLoadFailed callbacks refresh the grid from
 * that list. The onVideoFavorite callback opens an item's detail screen.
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
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.HomeView;
import unnamed.JsonLoadTask;
import unnamed.MediaItem;
import unnamed.MovieAdapter2;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;

public class UserRecommendMovieActivity extends AppCompatActivity implements View.OnClickListener, DataLoadListener, HomeView, VideoActionListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MovieAdapter2 movieAdapter;
    /**
     * A single list instance is shared by the adapter and the load task; it is created in initList
     * and never replaced, so a notifyDataSetChanged call is enough to show new contents.
     */
    private ArrayList<MediaItem> movies;
    private ProgressBar progressBar;
    private Tracker tracker;
    private String url;
    private LinearLayout lnAdsBanner;
    private SharedPreferences prefs;
    /**
     * Set before any views are bound; 0 is the default when nothing is stored, and only the value
     * 1 changes colours.
     */
    private int displayMode;
    private RelativeLayout rlMainMovie;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_movie);

        // The cast requires the application class to be MyApplication; the tracker it supplies is
        // used in onResume.
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.user_recommend_up);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // readDisplayMode must run first so that displayMode is set, and applyDisplayMode must
        // come after initComponents because rlMainMovie is null until it is bound.
        readDisplayMode();
        initComponents();
        initList();
        initEvents();
        applyDisplayMode(displayMode);
        initAdsBanner();
    }

    private void initAdsBanner() {
        try {
            // A banner appears only when the install age in days reaches the remote-configured
            // limit and AppUtils allows ads. For example, 2 days against a limit of 3 gives no
            // banner. Any exception is caught so the screen still opens.
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this))
                    AppUtils.loadBannerAd(this, lnAdsBanner);
            }
        } catch (Exception e) {
        }
    }

    private void readDisplayMode() {
        // Uses the same preference file and key as VideoHotVGActivity, so a mode saved once
        // applies to both screens.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    // Display mode 1 is the night theme
    private void applyDisplayMode(int displayMode) {
        // Any value other than 1 keeps the primary-colour action bar set in onCreate.
        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            rlMainMovie.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is sent on every resume, so returning from a detail or search screen
        // counts as a new view.
        tracker.setScreenName("UserRecommendMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initComponents() {
        recyclerView = findViewById(R.id.rvVideoHot);
        rlMainMovie = findViewById(R.id.rlMain);
        lnAdsBanner = findViewById(R.id.lnAdsBanner);
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // A cache size of 0 means rows that scroll off and back are rebound through the adapter
        // instead of being reused from the cache.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
        progressBar = findViewById(R.id.pbLoadingHot);
    }

    private void initList() {
        movies = new ArrayList<>();
        movieAdapter = new MovieAdapter2(this, movies, this);
        recyclerView.setAdapter(movieAdapter);
        // When the configured URL is null or empty, no task starts, so the grid stays empty and
        // neither onEmpty nor its toast runs.
        url = RemoteConfigKt.getConfigUserRecommend();
        if (url != null && !url.isEmpty()) {
            JsonLoadTask task = new JsonLoadTask(this, movies, this);
            // The thread pool executor lets this task run in parallel with other AsyncTasks
            // instead of queuing on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    private void initEvents() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search opens SearchMovieActivity; every other item, including the up arrow, closes this
        // screen.
        if (id == R.id.searchAnime) {
            Intent intent = new Intent(this, SearchMovieActivity.class);
            startActivity(intent);
        } else {
            finish();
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
    public void onDataReady(ChapterRange chapterRange) {

    }

    @Override
    public void onVideoFavorite(MediaItem item) {
        // Here the favorite callback is used to open the item's detail screen, not to store a
        // favorite.
        AppUtils.openVideoDetail(this, item);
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
        // The adapter is created only if none exists; otherwise the shared list is re-read. The
        // toast shows when the list is still null or empty, for example a feed with zero items.
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieAdapter2(this, movies, this);
            recyclerView.setAdapter(movieAdapter);

        }
        progressBar.setVisibility(View.GONE);
        if (movies == null || movies.size() <= 0) {
            Toast.makeText(this, R.string.anime_updating, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoadFailed() {
        // Redraws the grid with whatever the list already holds; unlike onEmpty, it does not touch
        // the progress bar or show a toast.
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieAdapter2(this, movies, this);
            recyclerView.setAdapter(movieAdapter);

        }
    }

    /**
     * Playback is not handled here; item actions on this screen go through onVideoFavorite.
     */
    @Override
    public void onVideoPlay(MediaItem movie) {

    }

    @Override
    public void onVideosLoaded() {

    }

    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {

    }

    @Override
    public void onNewVideosUpdated() {

    }

    @Override
    public void onSliderLoaded(int size) {

    }

    @Override
    public void onSliderPageChanged(int position) {

    }

}
