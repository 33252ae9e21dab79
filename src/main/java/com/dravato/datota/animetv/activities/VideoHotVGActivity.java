/*
 * Shows a two-column grid of hot videos fetched from a remote-config URL and plays a chosen one in
 * PlayVideoVGActivity. onCreate reads the display mode, binds views, creates the adapter and
 * starts the fetch, then applies night colours and may add a banner ad. Binding must come before
 * loading because loadVideos attaches the adapter to the bound RecyclerView. The adapter and fetch
 * task share one movies list, and the onEmpty and onLoadFailed callbacks redraw the grid from it.
 * The onVideoPlay callback receives the selected item and starts playback.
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
import com.dravato.datota.animetv.watchings.PlayVideoVGActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.FetchVideoListTask;
import unnamed.HomeView;
import unnamed.HotVideoAdapter;
import unnamed.MediaItem;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;

public class VideoHotVGActivity extends AppCompatActivity implements View.OnClickListener, HomeView, VideoActionListener {
    private RecyclerView recyclerView;
    private HotVideoAdapter videoAdapter;
    /**
     * Created in loadVideos and shared with both the adapter and the fetch task; it is not
     * replaced later, so refreshing the adapter is enough to show new items.
     */
    private ArrayList<MediaItem> movies;
    private ProgressBar progressBar;
    private Tracker tracker;
    private LinearLayout lnAdsBanner;
    private SharedPreferences prefs;
    private int displayMode;
    private RelativeLayout rlMainVideo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_movie);

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.video_hot_up);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // displayMode must be read before applyDisplayMode runs, and rlMainVideo and recyclerView
        // must be bound before loadVideos and applyDisplayMode use them.
        readDisplayMode();
        bindViews();
        loadVideos();
        onViewsReady();
        applyDisplayMode(displayMode);
        initAdsBanner();

    }

    private void readDisplayMode() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    // Display mode 1 is the night theme
    private void applyDisplayMode(int displayMode) {
        // Only mode 1 changes the colours; mode 0, the stored default, keeps the primary action
        // bar colour.
        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            rlMainVideo.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so each return to this screen records another screen view.
        tracker.setScreenName("VideoHotVGActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search opens SearchMovieActivity; any other item, including the up arrow, finishes this
        // activity.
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

    public void bindViews() {
        recyclerView = findViewById(R.id.rvVideoNew);
        progressBar = findViewById(R.id.pbLoading);
        rlMainVideo = findViewById(R.id.rlMain);
        lnAdsBanner = findViewById(R.id.lnAdsBanner);
        // Two columns here, compared with three on the recommend screen.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);

    }

    @Override
    public void onClick(View view) {

    }

    private void initAdsBanner() {
        try {
            // Both conditions must hold: install age in days at least the remote limit, and
            // AppUtils allowing ads. Exceptions are caught so that ad problems never stop the
            // screen from opening.
            if (AppUtils.getInstallDays(this) >= RemoteConfigKt.getLimitTimeInstall()) {
                if (AppUtils.shouldShowAds(this))
                    AppUtils.loadBannerAd(this, lnAdsBanner);
            }
        } catch (Exception e) {
        }
    }

    public void loadVideos() {
        movies = new ArrayList<>();
        videoAdapter = new HotVideoAdapter(this, movies, this);
        recyclerView.setAdapter(videoAdapter);
        // The URL goes to the task's constructor rather than to execute, so execute is called with
        // no arguments.
        String url = RemoteConfigKt.getConfigVideoHotVg();
        FetchVideoListTask task = new FetchVideoListTask(this, movies, this, url);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onVideoPlay(MediaItem movie) {
        // putExtra only accepts a Parcelable or Serializable object, so MediaItem must be one of
        // these to travel under the "video" key.
        Intent intent = new Intent(this, PlayVideoVGActivity.class);
        intent.putExtra("video", movie);
        startActivity(intent);
    }

    @Override
    public void onVideoFavorite(MediaItem item) {

    }


    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSliderLoaded(int size) {

    }

    @Override
    public void onEmpty() {
        // Reuses the existing adapter when there is one, so the shared list is simply re-read; a
        // new adapter is made only when none was set.
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        } else {
            videoAdapter = new HotVideoAdapter(this, movies, this);
            recyclerView.setAdapter(videoAdapter);

        }
        // The toast shows when the list ended up null or empty, for example a fetch that returned
        // no videos; the spinner is hidden either way.
        if (movies == null || movies.size() <= 0) {
            Toast.makeText(this, R.string.anime_updating, Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);

    }


    @Override
    public void showLoadingMore() {

    }

    @Override
    public void onLoadFailed() {
        // Redraws from the shared list as it stands, without hiding the progress bar or showing a
        // toast.
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        } else {
            videoAdapter = new HotVideoAdapter(this, movies, this);
            recyclerView.setAdapter(videoAdapter);

        }
    }

    @Override
    public void onSliderPageChanged(int position) {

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

    /**
     * Called in onCreate after loading starts and before theming; it currently does nothing.
     */
    public void onViewsReady() {

    }
}
