/*
 * Shows a three-column grid of anime loaded as JSON from a URL taken from remote config, with an
 * optional banner ad below. onCreate attaches an adapter over an empty list first, then starts a
 * JsonLoadTask that fills that same list and calls back here. The callbacks refresh the adapter.
 * Night colours apply only when the stored display mode is 1, and the banner depends on install
 * age and an ads check.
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
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.HomeView;
import unnamed.JsonLoadTask;
import unnamed.MediaItem;
import unnamed.MovieAdapter2;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;

public class UserLikeMovieActivity extends AppCompatActivity implements View.OnClickListener,
        DataLoadListener, HomeView, VideoActionListener{
    private RecyclerView videoList;
    /**
     * Container that receives the banner ad view, if an ad is loaded.
     */
    private LinearLayout adsBanner;

    private ArrayList<MediaItem> movies;

    private MovieAdapter2 movieAdapter;

    private ProgressBar loadingBar;
    private RecyclerView.LayoutManager layoutManager;

    private Tracker tracker;
    private SharedPreferences prefs;
    private int displayMode;
    private RelativeLayout mainLayout;

    /**
     * Remote-config source for the list. When it is null or empty, no load is started.
     */
    private String url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_movie);

        tracker = ((MyApplication) getApplication()).getTracker();

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.most_popular);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // findViews must precede loadMovies, applyTheme and loadAdBanner, since all three use
        // views found there.
        loadPreferences();
        findViews();
        loadMovies();
        initExtras();
        applyTheme(displayMode);
        loadAdBanner();
    }

    /**
     * The banner is shown only once the app has been installed at least the configured number of
     * days and shouldShowAds agrees. Any exception is swallowed so ad problems cannot stop
     * onCreate.
     */
    private void loadAdBanner() {
        try {
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall()) {
                if(AppUtils.shouldShowAds(this)) {
                    AppUtils.loadBannerAd(this, adsBanner);
                }
            }
        } catch (Exception ignored) {

        }
    }

    private void initExtras() {

    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Only mode 1 changes anything, and then only the action bar and the main background.
     */
    private void applyTheme(int displayMode) {
        if(displayMode == 1) {
            if(getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume.
        tracker.setScreenName("UserLikeActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void findViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideoHot);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);

        layoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(layoutManager);
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);

        loadingBar = (ProgressBar) findViewById(R.id.pbLoadingHot);
    }

    /**
     * The adapter is attached over the empty list before the task starts, so the task fills the
     * list the adapter already shows. With no URL nothing is requested and the grid stays empty.
     */
    private void loadMovies() {
        movies = new ArrayList<>();
        movieAdapter = new MovieAdapter2(this, movies, this);
        videoList.setAdapter(movieAdapter);

        url = RemoteConfigKt.getConfigAnimeUserLike();
        if(url != null && !url.isEmpty()) {
            JsonLoadTask task = new JsonLoadTask(UserLikeMovieActivity.this, movies, UserLikeMovieActivity.this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.searchAnime) {
            Intent searchIntent = new Intent(this, SearchMovieActivity.class);
            startActivity(searchIntent);
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public void onVideoPlay(MediaItem video) {
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void onDataReady(ChapterRange chapterRange) {

    }

    @Override
    public void showLoadingMore() {

    }

    @Override
    public void onVideosLoaded() {
        if(movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieAdapter2(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEmpty() {
        // JsonLoadTask ends here on every finish (after its shuffle, and also with an empty feed
        // or no network), so the grid is redrawn and the bar hidden.
        onVideosLoaded();
    }

    @Override
    public void onSliderPageChanged(int sliderPage) {

    }

    @Override
    public void onLoadFailed() {
        if(movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieAdapter2(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {

    }

    @Override
    public void onSliderLoaded(int sliderPage) {


    }

    @Override
    public void onNewVideosUpdated() {
    }
}
