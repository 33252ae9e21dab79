/*
 * Shows a three-column grid of anime for one of four seasons, a horizontal strip of page chips,
 * and a dialog for jumping to any page. On creation it builds one URL per season from a
 * remote-config base and starts a TopChartLoader. A tab tap starts a PagedListLoader and a page
 * choice starts a TopChartLoader2. Every loader writes into the same movies and pages lists held
 * here and reports back through the DataLoadListener and HomeView callbacks, which refresh the
 * adapters and the progress bar. The night look is applied only when the stored display mode is 1.
 */
package com.dravato.datota.animetv.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppUtils;
import unnamed.ChapterAdapter2;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.Episode;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieListAdapter;
import unnamed.PagedListLoader;
import unnamed.RemoteConfigKt;
import unnamed.TopChartLoader;
import unnamed.TopChartLoader2;
import unnamed.VideoActionListener;
import unnamed.VideoItemListener;

public class SeasonMovieActivity extends AppCompatActivity implements View.OnClickListener,
        VideoItemListener, DataLoadListener, HomeView, VideoActionListener{
    private RecyclerView videoList, pageList;
    private LinearLayout springTab, winterTab, autumnTab, summerTab, mainLayout, headerMenu;
    private TextView springLabel, winterLabel, autumnLabel, summerLabel;

    /**
     * One list instance is handed to every loader and to the grid adapter. The adapter then only
     * needs notifyDataSetChanged after a load, so this field must not be reassigned once the
     * adapter exists.
     */
    private ArrayList<MediaItem> movies;
    /**
     * Page chips shown in the horizontal strip. Each season tab clears it before starting a new
     * loader, and the loader refills the same instance.
     */
    private ArrayList<Episode> pages;
    private MovieListAdapter movieAdapter;
    private ChapterAdapter2 pageAdapter;
    private LinearLayoutManager pageLayoutManager;
    private ProgressBar loadingBar;

    private RecyclerView.LayoutManager videoLayoutManager;

    private Tracker tracker;
    /**
     * Total page count, set by onSliderLoaded and onSliderPageChanged. It is passed to loaders by
     * value, so resetting it to 0 on a tab tap only changes the value handed to that new loader.
     */
    private int pageCount = 0;
    /**
     * 1-based page currently shown. It is compared with chip names and dialog rows to skip
     * reloading the same page.
     */
    private int currentPage = 1;
    private String baseUrl;
    /**
     * Maps seasonIndex (0 to 3) to that season's list URL. It stays empty when the remote base URL
     * is missing, and get then returns null.
     */
    private HashMap<Integer, String> seasonUrls;
    private int seasonIndex = 0; //0-spring, 1-summer, 2-autumn, 3-winter
    private SharedPreferences prefs;
    /**
     * Read from preferences. 1 selects the night colours and any other value keeps the day look.
     */
    private int displayMode;
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season_movie);

        tracker = ((MyApplication) getApplication()).getTracker();

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.season_movie_tab);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Preferences must be read before applyTheme. findViews must run before loadMovies and
        // applyTheme, because the loader callbacks and the theme both touch the views found there.
        loadPreferences();
        findViews();
        loadMovies();
        setClickListeners();
        applyTheme(displayMode);
    }

    private void loadPreferences() {
        // The same preference file and key are read by UserLikeMovieActivity, so the display mode
        // is shared across screens.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Only mode 1 changes anything. Otherwise the colours from the layout and from findViews stay
     * as they are.
     */
    private void applyTheme(int displayMode) {
        if(displayMode == 1) {
            if(getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            headerMenu.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            springTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
            winterTab.setBackgroundResource(R.drawable.bg_item_night);
            autumnTab.setBackgroundResource(R.drawable.bg_item_night);
            summerTab.setBackgroundResource(R.drawable.bg_item_night);

            springLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            autumnLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            summerLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            winterLabel.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume, not only on first creation, so returning to
        // this screen counts again.
        tracker.setScreenName("SeasonMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    private void findViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideo);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        springTab = (LinearLayout) findViewById(R.id.lnSpring);
        winterTab = (LinearLayout) findViewById(R.id.lnWinter);
        summerTab = (LinearLayout) findViewById(R.id.lnSummer);
        autumnTab = (LinearLayout) findViewById(R.id.lnAutumn);
        pageList = (RecyclerView) findViewById(R.id.rvPage);
        mainLayout = (LinearLayout) findViewById(R.id.lnMain);
        headerMenu = (LinearLayout) findViewById(R.id.lnHeaderMenu);
        springLabel = (TextView) findViewById(R.id.tvSpring);
        winterLabel = (TextView) findViewById(R.id.tvWinter);
        summerLabel = (TextView) findViewById(R.id.tvSummer);
        autumnLabel = (TextView) findViewById(R.id.tvAutumn);

        // Fixed three-column grid. The same layout manager is kept for the life of the activity.
        videoLayoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(videoLayoutManager);
        // A cache size of 0 makes off-screen rows rebind from the shared list instead of being
        // reused from the cache.
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);

        pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageList.setLayoutManager(pageLayoutManager);
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();

        // The page strip stays hidden until a callback reports a non-empty pages list.
        pageList.setVisibility(View.GONE);
        // Highlights spring on start, matching the initial seasonIndex of 0.
        springTab.setBackgroundResource(R.drawable.bg_item_enable_rect);

    }

    private void loadMovies() {
        // Every season URL is derived from this base by appending a fixed path.
        baseUrl = RemoteConfigKt.getTopChartMovie(SeasonMovieActivity.this);

        movies = new ArrayList<>();
        pages = new ArrayList<>();
        seasonUrls = new HashMap<>();

        // With a null or empty base no URLs are stored, so the loader receives an empty map.
        if(baseUrl != null && !baseUrl.isEmpty()) {
            seasonUrls.put(0, baseUrl + "/anime-theo-mua/xuan");
            seasonUrls.put(1, baseUrl + "/anime-theo-mua/ha");
            seasonUrls.put(2, baseUrl + "/anime-theo-mua/thu");
            seasonUrls.put(3, baseUrl + "/anime-theo-mua/dong");
        }

        // The lists and map go to the loader by reference and pageCount and seasonIndex by value.
        // The loader fills movies and pages in place and calls back on this activity.
        TopChartLoader topChartLoader = new TopChartLoader(SeasonMovieActivity.this, movies,
                SeasonMovieActivity.this, pageCount, seasonUrls, seasonIndex, pages);
        // fetchExecutor runs this screen's loaders one at a time, in the order started, instead
        // of queuing behind other AsyncTasks on the serial default.
        topChartLoader.executeOnExecutor(fetchExecutor);
    }

    private void setClickListeners() {
        springTab.setOnClickListener(this);
        summerTab.setOnClickListener(this);
        autumnTab.setOnClickListener(this);
        winterTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All four branches follow one pattern. Each sets seasonIndex, resets pageCount and
        // currentPage, clears pages, restyles the tabs so only the tapped one uses
        // bg_item_enable_rect, and starts a PagedListLoader. pages is cleared before the loader
        // starts so the old season's chips are gone when it refills the list.
        if(v == springTab) {
            seasonIndex = 0;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            // In night mode all labels stay white, so only the tab background marks the chosen
            // season. In day mode every label uses colorText.
            if(displayMode == 1) {
                springTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                summerTab.setBackgroundResource(R.drawable.bg_item_night);
                autumnTab.setBackgroundResource(R.drawable.bg_item_night);
                winterTab.setBackgroundResource(R.drawable.bg_item_night);

                springLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                summerLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                winterLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                springTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                summerTab.setBackgroundResource(R.drawable.bg_item_rect);
                autumnTab.setBackgroundResource(R.drawable.bg_item_rect);
                winterTab.setBackgroundResource(R.drawable.bg_item_rect);

                springLabel.setTextColor(getResources().getColor(R.color.colorText));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorText));
                summerLabel.setTextColor(getResources().getColor(R.color.colorText));
                winterLabel.setTextColor(getResources().getColor(R.color.colorText));
            }
            // The season URL is passed both as the task argument and through the map and index, so
            // both must point to the same season.
            PagedListLoader pagedListLoader = new PagedListLoader(SeasonMovieActivity.this,
                    movies, SeasonMovieActivity.this, pageCount, seasonUrls, seasonIndex, pages);
            pagedListLoader.executeOnExecutor(fetchExecutor, seasonUrls.get(seasonIndex));
        } else if(v == summerTab) {
            seasonIndex = 1;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if(displayMode == 1) {
                summerTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                springTab.setBackgroundResource(R.drawable.bg_item_night);
                autumnTab.setBackgroundResource(R.drawable.bg_item_night);
                winterTab.setBackgroundResource(R.drawable.bg_item_night);

                springLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                summerLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                winterLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                summerTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                springTab.setBackgroundResource(R.drawable.bg_item_rect);
                autumnTab.setBackgroundResource(R.drawable.bg_item_rect);
                winterTab.setBackgroundResource(R.drawable.bg_item_rect);

                springLabel.setTextColor(getResources().getColor(R.color.colorText));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorText));
                summerLabel.setTextColor(getResources().getColor(R.color.colorText));
                winterLabel.setTextColor(getResources().getColor(R.color.colorText));
            }
            PagedListLoader pagedListLoader = new PagedListLoader(SeasonMovieActivity.this,
                    movies, SeasonMovieActivity.this, pageCount, seasonUrls, seasonIndex, pages);
            pagedListLoader.executeOnExecutor(fetchExecutor, seasonUrls.get(seasonIndex));
        } else if(v == autumnTab) {
            seasonIndex = 2;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if(displayMode == 1) {
                autumnTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                springTab.setBackgroundResource(R.drawable.bg_item_night);
                summerTab.setBackgroundResource(R.drawable.bg_item_night);
                winterTab.setBackgroundResource(R.drawable.bg_item_night);

                springLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                summerLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                winterLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                autumnTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                springTab.setBackgroundResource(R.drawable.bg_item_rect);
                summerTab.setBackgroundResource(R.drawable.bg_item_rect);
                winterTab.setBackgroundResource(R.drawable.bg_item_rect);

                springLabel.setTextColor(getResources().getColor(R.color.colorText));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorText));
                summerLabel.setTextColor(getResources().getColor(R.color.colorText));
                winterLabel.setTextColor(getResources().getColor(R.color.colorText));
            }
            PagedListLoader pagedListLoader = new PagedListLoader(SeasonMovieActivity.this,
                    movies, SeasonMovieActivity.this, pageCount, seasonUrls, seasonIndex, pages);
            pagedListLoader.executeOnExecutor(fetchExecutor, seasonUrls.get(seasonIndex));
        } else if(v == winterTab) {
            seasonIndex = 3;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if(displayMode == 1) {
                winterTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                springTab.setBackgroundResource(R.drawable.bg_item_night);
                autumnTab.setBackgroundResource(R.drawable.bg_item_night);
                summerTab.setBackgroundResource(R.drawable.bg_item_night);

                springLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                summerLabel.setTextColor(getResources().getColor(R.color.colorWhite));
                winterLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                winterTab.setBackgroundResource(R.drawable.bg_item_enable_rect);
                springTab.setBackgroundResource(R.drawable.bg_item_rect);
                autumnTab.setBackgroundResource(R.drawable.bg_item_rect);
                summerTab.setBackgroundResource(R.drawable.bg_item_rect);

                springLabel.setTextColor(getResources().getColor(R.color.colorText));
                autumnLabel.setTextColor(getResources().getColor(R.color.colorText));
                summerLabel.setTextColor(getResources().getColor(R.color.colorText));
                winterLabel.setTextColor(getResources().getColor(R.color.colorText));
            }
            PagedListLoader pagedListLoader = new PagedListLoader(SeasonMovieActivity.this,
                    movies, SeasonMovieActivity.this, pageCount, seasonUrls, seasonIndex, pages);
            pagedListLoader.executeOnExecutor(fetchExecutor, seasonUrls.get(seasonIndex));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item opens SearchMovieActivity. Any other item, including the up arrow
        // enabled in onCreate, closes this screen.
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
        // Grid taps arrive here and open the detail screen for the tapped item.
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void onItemSelected(Episode page) {
        try {
            if(page.getName().equals(">>")) {
                pageAdapter.setSelectedIndex(4);
                pageAdapter.notifyDataSetChanged();
                showPageDialog();
            } else {
                // A non-numeric name makes parseInt throw. The catch below swallows it and the tap
                // is ignored.
                if(currentPage == Integer.parseInt(page.getName())) //check User selected same page
                    return;
                currentPage = Integer.parseInt(page.getName());
                if(currentPage == pageCount) {
                    pageAdapter.setSelectedIndex(pages.size() - 1);
                } else {
                    pageAdapter.setSelectedIndex(currentPage - 1);
                }
                pageAdapter.notifyDataSetChanged();

                // The chip's own link is fetched, and the result is written into the same movies
                // list.
                TopChartLoader2 topChartLoader2 = new TopChartLoader2(SeasonMovieActivity.this,
                        movies, SeasonMovieActivity.this);
                topChartLoader2.executeOnExecutor(fetchExecutor, page.getLink());
            }
        } catch (Exception ignored) {

        }
    }

    private void showPageDialog() {
        // Lists pages 1 to pageCount and pre-checks row currentPage - 1. For example, pageCount 12
        // and currentPage 3 give rows "1" to "12" with row 2 checked. If pageCount is 0 the list
        // is empty.
        CharSequence[] items = new CharSequence[pageCount];
        for(int i = 0; i < pageCount; i ++) {
            items[i] = "" + (i + 1);
        }
        // The two branches differ only in the night dialog style. Their click handling is the
        // same.
        if(displayMode == 1) {
            new AlertDialog.Builder(SeasonMovieActivity.this, R.style.AlertDialogStyleNight).setTitle(R.string.select_page)
                    .setSingleChoiceItems(items, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is 0-based, so row 4 means page 5. Choosing the page already
                            // shown just closes the dialog.
                            if(currentPage != which + 1) {
                                currentPage = which + 1;
                                TopChartLoader2 topChartLoader2 = new TopChartLoader2(SeasonMovieActivity.this, movies,
                                        SeasonMovieActivity.this);
                                // The page URL is the current season's URL plus a page query.
                                // Unlike a chip tap, this does not move the chip highlight.
                                topChartLoader2.executeOnExecutor(fetchExecutor, seasonUrls.get(seasonIndex)
                                        + "?page=" + currentPage);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            new AlertDialog.Builder(SeasonMovieActivity.this).setTitle(R.string.select_page)
                    .setSingleChoiceItems(items, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(currentPage != which + 1) {
                                currentPage = which + 1;
                                TopChartLoader2 topChartLoader2 = new TopChartLoader2(SeasonMovieActivity.this, movies,
                                        SeasonMovieActivity.this);
                                topChartLoader2.executeOnExecutor(fetchExecutor, seasonUrls.get(seasonIndex)
                                        + "?page=" + currentPage);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
    }

    @Override
    public void onVideosLoaded() {
        videoList.setVisibility(View.VISIBLE);
        if(movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        if(movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void onSliderPageChanged(int sliderPage) {
        this.pageCount = sliderPage;

        videoList.setVisibility(View.VISIBLE);
        if(movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        }
        //change page control
        if(pageAdapter == null) {
            if(pages != null && pages.size() > 0) {
                pageAdapter = new ChapterAdapter2(this, pages, SeasonMovieActivity.this);
                pageList.setAdapter(pageAdapter);
                pageList.setVisibility(View.VISIBLE);
            } else {
                pageList.setVisibility(View.GONE);
            }
        } else {
            pageAdapter.setSelectedIndex(0);
            pageAdapter.notifyDataSetChanged();
        }

        if(movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }

        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFailed() {
        // TopChartLoader2, the page loader, ends here on every finish; this hides the bar.
        onVideosLoaded();
    }

    @Override
    public void onSliderLoaded(int sliderPage) {
        this.pageCount = sliderPage;

        if(pages != null && pages.size() > 0) {
            pageAdapter = new ChapterAdapter2(this, pages, SeasonMovieActivity.this);
            pageList.setAdapter(pageAdapter);
            pageList.setVisibility(View.VISIBLE);
        } else {
            pageList.setVisibility(View.GONE);
        }

        if(movies != null && movies.size() > 0) {
            videoList.setVisibility(View.VISIBLE);
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        } else {
            videoList.setVisibility(View.GONE);
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }

        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemSelected(Episode episode, int which) {
    }

    @Override
    public void onDataReady(ChapterRange chapterRange) {
    }

    @Override
    public void showLoadingMore() {
    }

    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {
    }

    @Override
    public void onNewVideosUpdated() {
        videoList.setVisibility(View.VISIBLE);
        if(movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
    }
}
