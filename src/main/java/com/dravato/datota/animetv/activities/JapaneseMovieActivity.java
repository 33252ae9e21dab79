/*
 * Shows a three-column grid of Japanese anime fetched once, in onCreate, from a URL taken from
 * RemoteConfigKt. loadMovies binds a MovieAdapter to an empty movies list and hands that same list
 * and this activity to AnimeListLoader on the thread pool. The listener callbacks onEmpty and
 * onLoadFailed refresh the adapter from the shared list, and showLoading shows the progress bar.
 * Choosing an item opens InfoJapaneseMovieActivity with the selected MediaItem. A banner ad loads
 * only once the install age reaches a remote limit and AppUtils allows ads.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dravato.datota.animetv.MyApplication;
import com.dravato.datota.animetv.info_movie.InfoJapaneseMovieActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import unnamed.AnimeListLoader;
import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.HomeView;
import unnamed.MovieAdapter;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.MediaItem;

/**
 * Of the listener methods implemented here, only showLoading, onEmpty, onLoadFailed and
 * onVideoFavorite act; the others are empty.
 */
public class JapaneseMovieActivity extends AppCompatActivity implements View.OnClickListener,
        DataLoadListener,HomeView, VideoActionListener{
    private Tracker tracker;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in loadMovies and given to both the adapter and the loader, so notifying the adapter
     * shows whatever the loader has put in the list.
     */
    private ArrayList<MediaItem> movies;
    private MovieAdapter adapter;
    private ProgressBar progressBar;
    private String serverUrl;
    private SharedPreferences prefs;
    /**
     * 1 switches the action bar and background to night colours; any other value keeps the default
     * look.
     */
    private int displayMode;
    private RelativeLayout mainLayout;
    private LinearLayout adsBanner;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_movie);
        // Khởi tạo tracker cho Google Analytics
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.anime_japanese_upcase);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // loadPreferences must precede applyDisplayMode, and initViews must precede loadMovies and
        // showAdBanner, which use recyclerView and adsBanner.
        loadPreferences();
        initViews();
        loadMovies();
        initAds();
        applyDisplayMode(displayMode);
        showAdBanner();
    }
    private void showAdBanner()
    {
        // Any exception from the install-age check, the config read or the ad load is swallowed,
        // so a failing ad never stops the screen from opening.
        try {
            //Check ngày cài đặt nếu chưa đủ so với giới hạn ngày cài đặt thì ko quảng cáo
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall())
            {
                //Check xem user có premium ư
                boolean allowShowAds = AppUtils.shouldShowAds(this);
                if (allowShowAds){
                    AppUtils.loadBannerAd(this,adsBanner);
                }
            }
        }catch (Exception e)
        {

        }

    }
    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        // A missing key yields 0, the day mode.
        displayMode = prefs.getInt("display_mode", 0);
    }
    private void applyDisplayMode(int displayMode) {
        if (displayMode == 1) {
            // Tối ưu ban đêm
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    /**
     * Only analytics runs on resume; the list is loaded once in onCreate and is not refreshed when
     * returning to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("JapaneseMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvVideoHot);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
        layoutManager = new GridLayoutManager(JapaneseMovieActivity.this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
        progressBar =  findViewById(R.id.pbLoadingHot);
        adsBanner = findViewById(R.id.lnAdsBanner);
    }

    private void loadMovies() {
        // The adapter is attached to an empty list before the URL check, so the grid exists even
        // when no loader starts.
        movies = new ArrayList<>();
        adapter = new MovieAdapter(this, movies, this);
        recyclerView.setAdapter(adapter);
        serverUrl = RemoteConfigKt.getAnimeJapanese();
        // A null or empty URL skips loading entirely; no callback then runs, so no empty-state
        // handling happens.
        if ((serverUrl != null) && (!serverUrl.isEmpty())) {
            // Run on THREAD_POOL_EXECUTOR so it does not queue behind other AsyncTasks on the
            // default serial executor.
            new AnimeListLoader(this, movies, this
                    , serverUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searchAnime:
                startActivity(new Intent(JapaneseMovieActivity.this, SearchMovieActivity.class));
                break;
            default:
                // Any other item, including the up arrow enabled in onCreate, closes the screen.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public void onVideoPlay(MediaItem video) {

    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        //Khi chọn vào video thì show ra info video
        Intent intent = new Intent(JapaneseMovieActivity.this, InfoJapaneseMovieActivity.class);
        // The whole item travels under the "video" extra key.
        intent.putExtra("video", video);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataReady(ChapterRange chapterRange) {

    }

    @Override
    public void showLoadingMore() {

    }

    @Override
    public void onEmpty() {
        // Refreshes the grid from the shared list and hides the progress bar. The else branch runs
        // only if no adapter was set, which loadMovies always prevents.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter(JapaneseMovieActivity.this, movies, JapaneseMovieActivity.this);
            recyclerView.setAdapter(adapter);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFailed() {
        // Unlike onEmpty, this refreshes the grid but leaves the progress bar's visibility as it
        // is.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter(JapaneseMovieActivity.this, movies, JapaneseMovieActivity.this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {

    }

    private void initAds()
    {


    }

    @Override
    public void onSliderLoaded(int size) {

    }

    @Override
    public void onSliderPageChanged(int position) {

    }

    @Override
    public void onVideosLoaded() {

    }

    @Override
    public void onNewVideosUpdated() {

    }

}
