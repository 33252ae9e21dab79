/*
 * Shows a three-column grid of animation titles under three category tabs (general, China, more),
 * with a horizontal strip of page buttons above it. onCreate reads the theme preference, binds
 * views, starts the first fetch, wires the tab listeners and then applies the theme. Every
 * background task receives the same movies and pageItems lists and this activity as listener. The
 * callbacks further down then create or refresh adapters over those lists. A tab click restarts
 * paging with a PageLoadTask. Choosing a page from the strip or the page dialog loads just that
 * page with a HomeListLoader.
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
import unnamed.FetchAniSubHdTask;
import unnamed.HomeListLoader;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieListAdapter;
import unnamed.PageLoadTask;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.VideoItemListener;

/**
 * The activity serves as its own click listener and as the listener for every task and adapter it
 * creates, so it passes this wherever a callback is expected.
 */
public class AnimationActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, DataLoadListener, HomeView, VideoActionListener {
    private LinearLayout koreaLayout;
    private LinearLayout stateLayout;
    private LinearLayout kingdomLayout;
    private LinearLayout franceLayout;
    private LinearLayout malaysiaLayout;
    private LinearLayout taiwanLayout;
    private LinearLayout otherLayout;
    private LinearLayout allLayout;
    private LinearLayout chinaLayout;
    private LinearLayout moreLayout;
    private TextView textGeneral;
    private LinearLayout generalLayout;
    private RecyclerView pageList;
    private RecyclerView videoList;
    private ArrayList<Episode> pageItems;
    private LinearLayoutManager pageLayoutManager;
    private ChapterAdapter2 pageAdapter;
    /**
     * Holds the total page count from the last onSliderLoaded or onSliderPageChanged. Every tab
     * switch resets it to 0, and it sizes the page-selection dialog.
     */
    private int pageCount = 0;
    /**
     * Holds the 1-based page now shown. The strip and the dialog compare against it to avoid
     * reloading the same page. A tab switch resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Holds 0, 1 or 2, matching the string keys "0" to "2" in categoryUrls and the general, China
     * and more tabs.
     */
    private int categoryIndex = 0;
    private RecyclerView.LayoutManager movieLayoutManager;
    private ProgressBar loadingBar;
    private MovieListAdapter movieAdapter;
    private SharedPreferences prefs;
    private int displayMode;
    private LinearLayout mainLayout;
    private TextView koreaText;
    private TextView usText;
    private TextView englandText;
    private TextView franceText;
    private TextView malaysiaText;
    private TextView taiwanText;
    private TextView otherText;
    private TextView allText;
    private TextView chinaText;
    private TextView moreText;
    private LinearLayout headerMenu;
    /**
     * This list is created once in loadMovies and then shared by reference with every task and
     * MovieListAdapter. Tasks fill it and adapters read it, so it must be mutated in place, never
     * reassigned.
     */
    private ArrayList<MediaItem> movies;
    /**
     * Maps a category index, written as a string, to the base URL fetched for that tab.
     */
    private HashMap<String, String> categoryUrls;
    /**
     * Holds whatever RemoteConfigKt.getDomain returns, and is handed unchanged to every fetch
     * task.
     */
    private String userToken;
    private com.google.android.gms.analytics.Tracker tracker;
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation);
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.animation_tab);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Preferences load first because applyTheme and onClick read displayMode. bindViews must
        // run before loadMovies because the load callbacks touch the views.
        loadPreferences();
        bindViews();
        loadMovies();
        setListeners();
        // In night mode this repaints every other tab with the night background and keeps
        // generalLayout on the enabled background bindViews gave it.
        applyTheme(displayMode);
    }

    private void loadPreferences() {
        // Reads the private preferences file. A missing key yields 0, which leaves applyTheme
        // doing nothing.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // display mode 1 is the night theme
        displayMode = prefs.getInt("display_mode", 0);
    }

    private void bindViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideo);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        koreaLayout = (LinearLayout) findViewById(R.id.lnKorea);
        stateLayout = (LinearLayout) findViewById(R.id.lnState);
        kingdomLayout = (LinearLayout) findViewById(R.id.lnKingDom);
        malaysiaLayout = (LinearLayout) findViewById(R.id.lnMalaysia);
        taiwanLayout = (LinearLayout) findViewById(R.id.lnTaiwan);
        franceLayout = (LinearLayout) findViewById(R.id.lnFrance);
        otherLayout = (LinearLayout) findViewById(R.id.lnOther);
        pageList = (RecyclerView) findViewById(R.id.rvPage);
        allLayout = (LinearLayout) findViewById(R.id.lnAll);
        chinaLayout = (LinearLayout) findViewById(R.id.lnChina);
        generalLayout = (LinearLayout) findViewById(R.id.lnGeneral);
        moreLayout = (LinearLayout) findViewById(R.id.lnMore);
        mainLayout = (LinearLayout) findViewById(R.id.lnMain);
        koreaText = (TextView) findViewById(R.id.tvKorea);
        usText = (TextView) findViewById(R.id.tvUS);
        englandText = (TextView) findViewById(R.id.tvEngland);
        malaysiaText = (TextView) findViewById(R.id.tvMalaysia);
        taiwanText = (TextView) findViewById(R.id.tvTaiwan);
        franceText = (TextView) findViewById(R.id.tvFrance);
        otherText = (TextView) findViewById(R.id.tvOther);
        allText = (TextView) findViewById(R.id.tvAll);
        chinaText = (TextView) findViewById(R.id.tvChina);
        moreText = (TextView) findViewById(R.id.tvMore);
        textGeneral = (TextView) findViewById(R.id.tvGeneral);
        headerMenu = (LinearLayout) findViewById(R.id.lnHeaderMenu);
        // The movie grid shows three columns per row.
        movieLayoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(movieLayoutManager);
        // A cache size of 0 means views scrolled off screen are rebound from the adapter instead
        // of being kept ready.
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);
        pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageList.setLayoutManager(pageLayoutManager);
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();
        // The page strip stays hidden until a load callback finds pageItems non-empty.
        pageList.setVisibility(View.GONE);
        // The general tab starts highlighted to match the initial categoryIndex of 0.
        generalLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
    }

    private void loadMovies() {
        userToken = RemoteConfigKt.getDomain(this);
        movies = new ArrayList<>();
        pageItems = new ArrayList<>();
        categoryUrls = new HashMap<>();
        String configAnime18 = RemoteConfigKt.getConfigAnime18();
        String anime = RemoteConfigKt.getAnimation();
        String animationCn = RemoteConfigKt.getCnAnimation(this);
        // The three category URLs are registered only when configAnime18 is non-null; otherwise
        // the map stays empty. Index 0 is a template whose '#' is replaced by a page number.
        // Indexes 1 and 2 get a "?page=N" query appended instead.
        if(configAnime18 != null){
            categoryUrls.put("0", configAnime18 + "the-loai/hoat-hinh/trang-#.html");
            categoryUrls.put("1", animationCn);
            categoryUrls.put("2", anime);
        }


        // Starts the initial load for category 0 with pageCount 0. It receives the same arguments
        // a tab click passes to PageLoadTask, but no execute parameter.
        new FetchAniSubHdTask(this, movies, this, pageCount, categoryUrls, categoryIndex,userToken, pageItems).executeOnExecutor(fetchExecutor);
    }

    private void setListeners() {
        otherLayout.setOnClickListener(this);
        koreaLayout.setOnClickListener(this);
        kingdomLayout.setOnClickListener(this);
        stateLayout.setOnClickListener(this);
        malaysiaLayout.setOnClickListener(this);
        franceLayout.setOnClickListener(this);
        taiwanLayout.setOnClickListener(this);
        allLayout.setOnClickListener(this);
        chinaLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        generalLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch follows the same order. It sets the category, resets pageCount and clears
        // the shared pageItems before starting the task, so the task refills an empty list for the
        // new tab.
        if (v == generalLayout) {
            categoryIndex = 0;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            // Only the three category tabs change here, and text colours are identical in every
            // branch. The sole difference between branches is which tab gets the enabled
            // background.
            if (displayMode == 1) {
                chinaLayout.setBackgroundResource(R.drawable.bg_item_night);
                generalLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
                moreLayout.setBackgroundResource(R.drawable.bg_item_night);
                chinaText.setTextColor(getResources().getColor(R.color.colorWhite));
                textGeneral.setTextColor(getResources().getColor(R.color.colorWhite));
                moreText.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                chinaLayout.setBackgroundResource(R.drawable.bg_item_rect);
                generalLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
                moreLayout.setBackgroundResource(R.drawable.bg_item_rect);
                chinaText.setTextColor(getResources().getColor(R.color.colorText));
                textGeneral.setTextColor(getResources().getColor(R.color.colorText));
                moreText.setTextColor(getResources().getColor(R.color.colorText));
            }
            // A '#' in the general URL becomes "1" to request the first page. The China and more
            // tabs pass their stored URL unchanged.
            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex,userToken, pageItems).executeOnExecutor(fetchExecutor, categoryUrls.get("" + categoryIndex).replace("#", "1"));
        } else if (v == chinaLayout) {
            categoryIndex = 1;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            if (displayMode == 1) {
                chinaLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
                generalLayout.setBackgroundResource(R.drawable.bg_item_night);
                moreLayout.setBackgroundResource(R.drawable.bg_item_night);
                chinaText.setTextColor(getResources().getColor(R.color.colorWhite));
                textGeneral.setTextColor(getResources().getColor(R.color.colorWhite));
                moreText.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                chinaLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
                generalLayout.setBackgroundResource(R.drawable.bg_item_rect);
                moreLayout.setBackgroundResource(R.drawable.bg_item_rect);
                chinaText.setTextColor(getResources().getColor(R.color.colorText));
                textGeneral.setTextColor(getResources().getColor(R.color.colorText));
                moreText.setTextColor(getResources().getColor(R.color.colorText));
            }
            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex,userToken, pageItems).executeOnExecutor(fetchExecutor, categoryUrls.get("" + categoryIndex));
        } else if (v == moreLayout) {
            categoryIndex = 2;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            if (displayMode == 1) {
                chinaLayout.setBackgroundResource(R.drawable.bg_item_night);
                generalLayout.setBackgroundResource(R.drawable.bg_item_night);
                moreLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
                chinaText.setTextColor(getResources().getColor(R.color.colorWhite));
                textGeneral.setTextColor(getResources().getColor(R.color.colorWhite));
                moreText.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                chinaLayout.setBackgroundResource(R.drawable.bg_item_rect);
                generalLayout.setBackgroundResource(R.drawable.bg_item_rect);
                moreLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
                chinaText.setTextColor(getResources().getColor(R.color.colorText));
                textGeneral.setTextColor(getResources().getColor(R.color.colorText));
                moreText.setTextColor(getResources().getColor(R.color.colorText));
            }
            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex,userToken, pageItems).executeOnExecutor(fetchExecutor, categoryUrls.get("" + categoryIndex));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The search item opens SearchMovieActivity. Any other item, including the up arrow,
            // finishes this activity.
            case R.id.searchAnime:
                Intent intent = new Intent(this, SearchMovieActivity.class);
                startActivity(intent);
                break;
            default:
                this.finish();
                break;
        }
        // The superclass result is returned whichever branch ran.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public void onVideoFavorite(MediaItem videoItem) {
        AppUtils.openVideoDetail(this, videoItem);
    }

    /**
     * Handles a tap on the page strip. The ">>" entry opens the page dialog. Any other entry is
     * parsed as a page number and, if it differs from currentPage, is highlighted and loaded from
     * its own link.
     */
    @Override
    public void onItemSelected(Episode episodeItem) {
        try {
            if (episodeItem.getName() != null) {
                if (episodeItem.getName().equals(">>")) {
                    // This highlights position 4, the slot this code treats as the ">>" entry,
                    // before the dialog opens.
                    pageAdapter.setSelectedIndex(4);
                    pageAdapter.notifyDataSetChanged();
                    showPageDialog();
                } else {
                    // A name that is not a number throws NumberFormatException. The empty catch
                    // below absorbs it, so such a tap does nothing.
                    if (currentPage != Integer.parseInt(episodeItem.getName())) {
                        currentPage = Integer.parseInt(episodeItem.getName());
                        // The last page is highlighted at the strip's final position, and any
                        // other page at index page minus one. For example, with pageCount 20,
                        // tapping "20" selects pageItems.size() - 1, while tapping "3" selects
                        // index 2.
                        if (currentPage == pageCount) {
                            pageAdapter.setSelectedIndex(pageItems.size() - 1);
                        } else {
                            pageAdapter.setSelectedIndex(currentPage - 1);
                        }
                        pageAdapter.notifyDataSetChanged();
                        // The page loads from the tapped entry's own link rather than from a URL
                        // built out of categoryUrls.
                        new HomeListLoader(this, movies, this, categoryIndex).executeOnExecutor(fetchExecutor, episodeItem.getLink());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a single-choice list of every page number from 1 to pageCount, with currentPage
     * preselected. When pageCount is 0 the list is empty.
     */
    private void showPageDialog() {
        CharSequence pages[] = new CharSequence[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pages[i] = (i + 1) + "";
        }
        // The two branches differ only in the dialog style; the night theme uses
        // AlertDialogStyleNight.
        if (displayMode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            builder.setTitle(R.string.select_page).setSingleChoiceItems(pages, currentPage - 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is 0-based, so choosing the third row means page 3. Picking the page
                    // already shown only dismisses the dialog.
                    if (currentPage != which + 1) {
                        currentPage = which + 1;
                        // Categories 1 and 2 append a query, so page 3 becomes the base URL plus
                        // "?page=3". Category 0 substitutes the page number for '#' in its
                        // template. This path leaves the strip's selected index unchanged.
                        if (categoryIndex != 0) {
                            new HomeListLoader(AnimationActivity.this, movies, AnimationActivity.this, categoryIndex).executeOnExecutor(fetchExecutor, categoryUrls.get("" + categoryIndex) + "?page=" + currentPage);
                        } else {
                            new HomeListLoader(AnimationActivity.this, movies, AnimationActivity.this, categoryIndex).executeOnExecutor(fetchExecutor, categoryUrls.get("" + categoryIndex).replace("#", currentPage + ""));
                        }
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_page).setSingleChoiceItems(pages, currentPage - 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (currentPage != which + 1) {
                        currentPage = which + 1;
                        if (categoryIndex != 0) {
                            new HomeListLoader(AnimationActivity.this, movies, AnimationActivity.this, categoryIndex).executeOnExecutor(fetchExecutor, categoryUrls.get("" + categoryIndex) + "?page=" + currentPage);
                        } else {
                            new HomeListLoader(AnimationActivity.this, movies, AnimationActivity.this, categoryIndex).executeOnExecutor(fetchExecutor, categoryUrls.get("" + categoryIndex).replace("#", currentPage + ""));
                        }
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    @Override
    public void showLoading() {
        // The grid is hidden while the progress bar shows. The load callbacks below make it
        // visible again.
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    /**
     * HomeListLoader's end, after a page from the strip or the page dialog.
     */
    @Override
    public void onLoadFailed() {
        videoList.setVisibility(View.VISIBLE);
        // The adapter is created on first use and afterwards only notified, because it already
        // wraps the same movies list the tasks refill.
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {

            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        // An empty result shows a toast but leaves the grid visible.
        if (movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * This works like onLoadFailed but shows no empty-result toast and leaves the progress bar
     * as it is.
     */
    @Override
    public void onNewVideosUpdated() {
        videoList.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
    }

    /**
     * These interface callbacks are not acted on by this screen.
     */
    @Override
    public void onVideosLoaded() {

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void showLoadingMore() {

    }

    /**
     * Always builds fresh page and movie adapters, replacing any earlier ones. After a tab switch,
     * the strip therefore starts with the adapter's default selection over the refilled pageItems.
     */
    @Override
    public void onSliderLoaded(int pages) {
        pageCount = pages;
        if (pageItems != null && pageItems.size() > 0) {
            pageAdapter = new ChapterAdapter2(this, pageItems, this);
            pageList.setAdapter(pageAdapter);
            pageList.setVisibility(View.VISIBLE);
        } else {
            pageList.setVisibility(View.GONE);
        }

        // An empty movie list hides the grid and shows a toast. The progress bar is hidden in
        // either case.
        if (movies != null && movies.size() > 0) {
            videoList.setVisibility(View.VISIBLE);
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        } else {
            videoList.setVisibility(View.GONE);
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }

        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Unlike onSliderLoaded, this reuses existing adapters and only notifies them. It moves the
     * strip's highlight back to index 0.
     */
    @Override
    public void onSliderPageChanged(int pages) {
        pageCount = pages;
        videoList.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        // A page adapter is built here only if none exists yet and pageItems has entries.
        // Otherwise the strip stays hidden.
        if (pageAdapter == null) {
            if (pageItems != null && pageItems.size() > 0) {
                pageAdapter = new ChapterAdapter2(this, pageItems, this);
                pageList.setAdapter(pageAdapter);
                pageList.setVisibility(View.VISIBLE);
            } else {
                pageList.setVisibility(View.GONE);
            }
        } else {
            pageAdapter.setSelectedIndex(0);
            pageAdapter.notifyDataSetChanged();
        }
        if (movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onBannerLoaded(ChapterRange item) {

    }

    @Override
    public void onVideoPlay(MediaItem videoItem) {

    }

    @Override
    public void onItemSelected(Episode episodeItem, int pos) {

    }

    @Override
    public void onDataReady(ChapterRange item) {

    }

    /**
     * Only night mode (1) changes anything; every other value keeps the colours defined in the
     * layout. The parameter shadows the field of the same name.
     */
    private void applyTheme(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            headerMenu.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            allLayout.setBackgroundResource(R.drawable.bg_item_night);
            malaysiaLayout.setBackgroundResource(R.drawable.bg_item_night);
            kingdomLayout.setBackgroundResource(R.drawable.bg_item_night);
            franceLayout.setBackgroundResource(R.drawable.bg_item_night);
            koreaLayout.setBackgroundResource(R.drawable.bg_item_night);
            otherLayout.setBackgroundResource(R.drawable.bg_item_night);
            stateLayout.setBackgroundResource(R.drawable.bg_item_night);
            taiwanLayout.setBackgroundResource(R.drawable.bg_item_night);
            chinaLayout.setBackgroundResource(R.drawable.bg_item_night);
            moreLayout.setBackgroundResource(R.drawable.bg_item_night);
            generalLayout.setBackgroundResource(R.drawable.bg_item_enable_rect);
            allText.setTextColor(getResources().getColor(R.color.colorWhite));
            malaysiaText.setTextColor(getResources().getColor(R.color.colorWhite));
            englandText.setTextColor(getResources().getColor(R.color.colorWhite));
            franceText.setTextColor(getResources().getColor(R.color.colorWhite));
            koreaText.setTextColor(getResources().getColor(R.color.colorWhite));
            otherText.setTextColor(getResources().getColor(R.color.colorWhite));
            usText.setTextColor(getResources().getColor(R.color.colorWhite));
            taiwanText.setTextColor(getResources().getColor(R.color.colorWhite));
            chinaText.setTextColor(getResources().getColor(R.color.colorWhite));
            moreText.setTextColor(getResources().getColor(R.color.colorWhite));
            textGeneral.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, so returning from SearchMovieActivity counts
        // as another view.
        tracker.setScreenName("AnimationActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }
}
