/*
 * Shows a two-column grid of videos whose source URL comes from remote config, and opens a player
 * screen when one is tapped. onCreate builds the views, then starts a background task on the same
 * list the adapter displays, so the task's HomeView callbacks only need to refresh the adapter.
 * Night mode and the banner ad are applied after the views exist because both write to views found
 * in initViews. Most listener callbacks are empty; only loading, empty and failure states and play
 * taps do anything.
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
import com.dravato.datota.animetv.watchings.PlayAnimationYTActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import unnamed.AnimeJsonListTask;
import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.HomeView;
import unnamed.HotVideoAdapter;
import unnamed.MediaItem;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;

/**
 * Acts as its own HomeView for the loading task and its own VideoActionListener for the adapter,
 * so both report back into this instance.
 */
public class AnimationYTActivity extends AppCompatActivity implements View.OnClickListener, HomeView, VideoActionListener {
    private RecyclerView recyclerView;
    private HotVideoAdapter adapter;
    /**
     * One list instance is shared by the adapter and the loading task; replacing it without
     * rebinding the adapter would stop the grid from showing new items.
     */
    private ArrayList<MediaItem> videos;
    private ProgressBar progressBar;

    private Tracker tracker;
    private SharedPreferences prefs;
    /**
     * Read once in onCreate; 1 selects night colours and any other value, including the default 0,
     * keeps the normal theme.
     */
    private int displayMode;
    private RelativeLayout mainLayout;
    private LinearLayout adsBanner;


    /**
     * The order matters: preferences must be read before applyNightMode, and initViews must run
     * before loadVideos, applyNightMode and showBannerAd, which all use views it assigns.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_movie);

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.animation_yt_up);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        loadPreferences();
        initViews();
        loadVideos();
        initListeners();
        applyNightMode(displayMode);
        showBannerAd();
    }

    /**
     * Any exception from the install-age check or ad loading is swallowed, so a failing ad can
     * never stop the screen from opening.
     */
    private void showBannerAd() {
        try {
            //kiem tra so ngay cai dat ung dung, neu lon hon config thi cho show ad
            long installTime = AppUtils.getInstallDays(this);
            // For example, with a configured limit of 3 days an install that is 2 days old shows
            // no banner, while one 3 or more days old still also needs shouldShowAds to agree.
            if (installTime >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this)) {
                    AppUtils.loadBannerAd(this, adsBanner);
                }
            }
        } catch (Exception e) {
            //ignore
        }
    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // Falls back to 0 (normal mode) when the key has never been saved.
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Runs after the action bar was set to colorPrimary in onCreate, so in night mode it overrides
     * that colour rather than being overridden.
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
    public void onResume() {
        super.onResume();

        // register screen
        tracker.setScreenName("AnimationYTActivity");
        // Sent on every resume, so returning from the player or search screen counts as another
        // view of this screen.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except search, including the home/up arrow, closes this screen.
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
        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);

        // Two columns per row; each MediaItem fills one cell.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // A zero cache means views scrolled off screen go straight to the recycled pool instead of
        // being kept for quick reuse.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
    }

    public void loadVideos() {
        // A fresh list on each call, so calling this again starts from an empty grid with a new
        // adapter.
        videos = new ArrayList<>();

        adapter = new HotVideoAdapter(AnimationYTActivity.this, videos, this);
        recyclerView.setAdapter(adapter);

        String videoRssUrl = RemoteConfigKt.getAnimationYt();

        // The task gets this activity twice, as the Context and as the HomeView that receives
        // showLoading, onEmpty and onLoadFailed.
        AnimeJsonListTask task = new AnimeJsonListTask(this, videos, this, videoRssUrl);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onVideoPlay(MediaItem video) {
        //mo phim
        Intent intent = new Intent(AnimationYTActivity.this, PlayAnimationYTActivity.class);
        // putExtra only accepts this because MediaItem is Serializable or Parcelable; the player
        // reads it back under the key "video".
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
        // The adapter normally exists already from loadVideos, so the usual path is just a redraw
        // of the shared list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new HotVideoAdapter(AnimationYTActivity.this, videos, AnimationYTActivity.this);
            recyclerView.setAdapter(adapter);
        }

        // Warns the user when the load ended with no items, e.g. a source that returned an empty
        // list.
        if (videos == null || videos.size() <= 0) {
            Toast.makeText(this, R.string.anime_updating, Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFailed() {
        // Same refresh as onEmpty, so any items already added to the list still appear after a
        // failure.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new HotVideoAdapter(AnimationYTActivity.this, videos, AnimationYTActivity.this);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The remaining HomeView and listener callbacks have empty bodies; this screen only reacts to
     * loading, empty, failure and play events.
     */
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

    }


    @Override
    public void onClick(View v) {

    }

    public void initListeners() {

    }
}
