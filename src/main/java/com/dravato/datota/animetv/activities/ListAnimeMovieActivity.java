/*
 * Lists anime loaded for a single MediaItem received under the "video" intent extra, in a
 * three-column grid. loadAnime titles the action bar with that item's name and starts
 * LoadKeyedAnimeTask on the thread pool. The task gets a remote-config URL, the shared movies
 * list, this activity as listener, and the item's id as its execute argument. onEmpty and
 * onLoadFailed refresh the adapter from that list, and onEmpty also shows an anime_updating toast
 * when nothing was found. Selecting an entry opens its details through AppUtils. A banner ad loads
 * only after the install-age and ad-permission checks pass.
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
import unnamed.LoadKeyedAnimeTask;
import unnamed.MovieAdapter;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.MediaItem;

public class ListAnimeMovieActivity extends AppCompatActivity implements View.OnClickListener,
        DataLoadListener,HomeView, VideoActionListener{
    private Tracker tracker;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<MediaItem> movies;
    private MovieAdapter adapter;
    private ProgressBar progressBar;
    private String serverUrl;
    private SharedPreferences prefs;
    private int displayMode;
    private RelativeLayout mainLayout;
    private LinearLayout adsBanner;
    /**
     * Read from the intent in loadAnime; when null, nothing is loaded and the title stays blank.
     */
    private MediaItem anime;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_movie);
        // Khởi tạo tracker cho Google Analytics
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            // Starts blank and is replaced with the anime's name in loadAnime once the extra is
            // read.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // loadPreferences must precede applyDisplayMode, and initViews must precede loadAnime and
        // showAdBanner, which use recyclerView, mainLayout and adsBanner.
        loadPreferences();
        initViews();
        loadAnime();
        initAds();
        applyDisplayMode(displayMode);
        showAdBanner();
    }
    private void showAdBanner()
    {
        // Any exception from the install-age check, the config read or the ad load is swallowed,
        // so the screen still opens without a banner.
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

    @Override
    protected void onResume() {
        // Only analytics runs on resume; the list is fetched once in onCreate.
        super.onResume();
        tracker.setScreenName("ListAnimeMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvVideoHot);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
        layoutManager = new GridLayoutManager(ListAnimeMovieActivity.this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
        progressBar =  findViewById(R.id.pbLoadingHot);
        adsBanner = findViewById(R.id.lnAdsBanner);
    }

    private void loadAnime() {
        // A missing extra gives null, while a non-MediaItem value stored under "video" makes this
        // cast throw.
        anime = (MediaItem) getIntent().getSerializableExtra("video");
        movies = new ArrayList<>();
        // The adapter is bound before any checks, so an absent item or URL still leaves an empty
        // grid.
        adapter = new MovieAdapter(this, movies, this);
        recyclerView.setAdapter(adapter);
        if (anime!=null){
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(anime.getName());
            }
            // A null or empty URL skips the request; no callback then runs, so the empty grid gets
            // no anime_updating toast.
            serverUrl = RemoteConfigKt.getConfigAnimeMovieHotDetail();
            if ((serverUrl != null) && (!serverUrl.isEmpty())) {
                // The id is passed as the execute argument rather than through the constructor,
                // together with the shared list and this activity as listener.
                new LoadKeyedAnimeTask(this, movies, this
                        ,serverUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,anime.getId());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searchAnime:
                startActivity(new Intent(ListAnimeMovieActivity.this, SearchMovieActivity.class));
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
        // Selecting an entry opens its detail screen through AppUtils.
        AppUtils.openVideoDetail(this,video);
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
        // The else branch runs only if no adapter was set, which loadAnime always prevents.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter(ListAnimeMovieActivity.this, movies, ListAnimeMovieActivity.this);
            recyclerView.setAdapter(adapter);
        }
        progressBar.setVisibility(View.GONE);
        // Checked after the refresh, so an empty grid is shown together with the anime_updating
        // message.
        if ((movies == null) || (movies.size() <= 0)) {
            Toast.makeText(ListAnimeMovieActivity.this, R.string.anime_updating, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoadFailed() {
        // Refreshes the grid only; unlike onEmpty, it neither hides the progress bar nor shows a
        // toast.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieAdapter(ListAnimeMovieActivity.this, movies, ListAnimeMovieActivity.this);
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
