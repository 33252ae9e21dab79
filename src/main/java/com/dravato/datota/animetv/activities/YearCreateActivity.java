/*
 * Shows a catalogue of titles grouped by release year, with one tab per year and a strip of page
 * buttons under the grid. onCreate reads the saved display mode, binds a three-column grid and a
 * horizontal page strip, and maps the tab indexes "0" to "7" to year listing URLs under a remotely
 * configured domain. It then starts AnimeCategoryTask for index 0. Tapping a tab restyles the
 * tabs, resets pageCount, currentPage and pages, and starts AnimeListTask for that tab's URL. The
 * tasks fill the shared movies and pages lists and call back into the HomeView and
 * DataLoadListener methods, which create or refresh adapters over those same lists. Picking a page
 * in the strip or in the dialog starts AnimeListLoader2 for that page, tracked by currentPage and
 * categoryIndex.
 */
package com.dravato.datota.animetv.activities;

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

import unnamed.AnimeCategoryTask;
import unnamed.AnimeListLoader2;
import unnamed.AnimeListTask;
import unnamed.AppUtils;
import unnamed.ChapterAdapter2;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.Episode;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieListAdapter;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.VideoItemListener;

/**
 * One instance serves as the click listener for the tabs, as the item listener for both adapters,
 * and as the callback target for every loading task. For that reason it implements several
 * interfaces, and a number of their methods are left empty because this screen has no use for
 * them.
 */
public class YearCreateActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, DataLoadListener, HomeView, VideoActionListener {

    /**
     * Eight labels, newest first, one for each of the eight category tabs. The field is public and
     * static, so it can be read without an instance of the activity.
     */
    public static String[] years = new String[]{"2018", "2017", "2016", "2015", "2014", "2013", "2012","-2012"};
    /**
     * Keys are the decimal string of a tab index, built everywhere as categoryIndex + "". For
     * example, index 3 becomes key "3", which maps to baseUrl + "/year/2015.html". The same map
     * instance is passed whole to the category and list tasks.
     */
    private HashMap<String, String> categoryUrls;
    private ProgressBar loadingProgress;
    private RecyclerView videoRecycler;
    /**
     * A single list created in loadMovies and handed to every task and every MovieListAdapter. The
     * tasks fill it in place, so the adapters only need notifyDataSetChanged to show new results.
     * It is not rebuilt.
     */
    private ArrayList<MediaItem> movies;
    private RecyclerView.LayoutManager videoLayoutManager;
    private MovieListAdapter movieAdapter;
    private Tracker tracker;
    private RecyclerView pageRecycler;
    /**
     * Page buttons for the current listing, shared with the category tasks and ChapterAdapter2.
     * onClick clears it on every tab switch before the new task refills it, so the buttons of two
     * years never mix.
     */
    private ArrayList<Episode> pages;
    private ChapterAdapter2 pageAdapter;
    private LinearLayoutManager pageLayoutManager;
    /**
     * Total number of pages of the current listing. The slider callbacks set it, and a tab switch
     * sets it back to zero. showPageDialog uses it to size the list of page numbers, and
     * onItemSelected uses it to recognise the last page.
     */
    private int pageCount = 0;
    /**
     * The page currently shown, counted from 1. Both page pickers compare against it so that
     * choosing the page already shown starts no reload.
     */
    private int currentPage = 1;
    /**
     * The selected tab, from 0 to 7. It is turned into a string key for categoryUrls and also
     * passed to AnimeListLoader2 with each page load.
     */
    private int categoryIndex = 0;
    private TextView categoryTab1, categoryTab2, categoryTab3;
    private TextView categoryTab4, categoryTab5, categoryTab6;
    private TextView categoryTab7, categoryTab8;
    private LinearLayout mainLayout,headerMenuLayout;

    private SharedPreferences preferences;
    /**
     * A value of 1 selects night styling. Any other value, including the default 0 when nothing is
     * stored, gives day styling. It is read once, in onCreate, so a change made while this screen
     * is open shows only after the screen is recreated.
     */
    private int displayMode;
    /**
     * The domain from remote config. Every URL in categoryUrls, and every page URL built in
     * showPageDialog, starts with it.
     */
    private String baseUrl;
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_year_of_realease);
        // Kept for onResume, which reports a screen view each time the activity comes to the
        // foreground.
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.year_of_release);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Day colour for the action bar. applyNightTheme may replace it later in onCreate.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Must run before applyNightTheme, because that method depends on displayMode being set.
        loadPreferences();
        // Views are bound before any loading starts, because the task callbacks touch
        // loadingProgress and both recyclers.
        bindViews();
        // Creates the shared lists and the URL map, then starts the first load for tab index 0.
        loadMovies();
        setClickListeners();

        // Runs last, because it needs both displayMode and the bound views.
        applyNightTheme(displayMode);

    }

    /**
     * Only "display_mode" is read from the private preferences file. A missing value falls back to
     * 0, which means day styling.
     */
    private void loadPreferences() {
        preferences = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);

    }


    /**
     * Acts only when the mode is 1. With any other value the layout's own backgrounds and text
     * colours stay as they are. In night mode every tab gets the night background and none is
     * highlighted. onClick applies the highlighted background only after a tab is tapped.
     */
    private void applyNightTheme(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            // The main area, the page strip and the header menu all receive the same night item
            // colour, so the page strip blends with the surrounding layout.
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageRecycler.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            headerMenuLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

            // In night mode every tab uses white text. The selected tab is told apart only by its
            // background, as in onClick.
            categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));

        }
    }

    /**
     * Runs on every return to the foreground, not only the first, so each visit sends a separate
     * screen-view hit. The hit is named by the activity's simple class name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName(YearCreateActivity.this.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * The grid and page strip are set up here, but their adapters are created only when the first
     * data callback arrives. Until then neither recycler has an adapter.
     */
    private void bindViews() {
        videoRecycler = (RecyclerView) findViewById(R.id.rvVideo);
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        pageRecycler = (RecyclerView) findViewById(R.id.rvPage);
        categoryTab1 = (TextView) findViewById(R.id.tvCat1);
        categoryTab2 = (TextView) findViewById(R.id.tvCat2);
        categoryTab3 = (TextView) findViewById(R.id.tvCat3);
        categoryTab4 = (TextView) findViewById(R.id.tvCat4);
        categoryTab5 = (TextView) findViewById(R.id.tvCat5);
        categoryTab6 = (TextView) findViewById(R.id.tvCat6);
        categoryTab7= (TextView) findViewById(R.id.tvCat7);
        categoryTab8 = (TextView) findViewById(R.id.tvCat8);
        mainLayout = (LinearLayout) findViewById(R.id.lnMain);
        headerMenuLayout = (LinearLayout) findViewById(R.id.lnHeaderMenu);

        // Three columns, so each row of the grid holds three titles.
        videoLayoutManager = new GridLayoutManager(this, 3);
        videoRecycler.setLayoutManager(videoLayoutManager);
        // With a view cache size of 0, rows that scroll off screen are not kept in the cache. They
        // go straight to the recycled pool and are rebound when they come back.
        videoRecycler.setItemViewCacheSize(0);
        videoRecycler.hasFixedSize();
        // The grid does not take part in nested scrolling with a scrolling parent.
        videoRecycler.setNestedScrollingEnabled(false);

        // A horizontal, non-reversed list, so the page buttons run left to right in list order.
        pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageRecycler.setLayoutManager(pageLayoutManager);
        pageRecycler.setItemViewCacheSize(0);
        pageRecycler.hasFixedSize();

        // The strip stays hidden until onSliderLoaded or onSliderPageChanged finds at least one
        // page button.
        pageRecycler.setVisibility(View.GONE);
    }


    /**
     * Creates fresh lists and a fresh map on each call, so anything loaded earlier is discarded.
     * The eight keys map to the year pages from 2018 down to 2011. The first load uses
     * categoryIndex 0, which is key "0" and the 2018 page, with pageCount still 0.
     */
    private void loadMovies() {
        baseUrl = RemoteConfigKt.getConfigDomain5();
        movies = new ArrayList<>();
        pages = new ArrayList<>();
        categoryUrls = new HashMap<>();
        categoryUrls.put("0", baseUrl + "/year/2018.html");
        categoryUrls.put("1", baseUrl + "/year/2017.html");
        categoryUrls.put("2", baseUrl + "/year/2016.html");
        categoryUrls.put("3", baseUrl + "/year/2015.html");
        categoryUrls.put("4", baseUrl + "/year/2014.html");
        categoryUrls.put("5", baseUrl + "/year/2013.html");
        categoryUrls.put("6", baseUrl + "/year/2012.html");
        categoryUrls.put("7", baseUrl + "/year/2011.html");

        // The task receives the key "0" and the whole map, rather than a URL as an execute
        // argument. executeOnExecutor with fetchExecutor runs this screen's tasks one at a time,
        // in the order started, so it does not queue behind other AsyncTasks on the default
        // serial executor. Every task and loader in this class receives the same trailing
        // argument, 2.
        new AnimeCategoryTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor);
    }


    /**
     * All eight tabs share this activity as their listener, and onClick tells them apart by
     * comparing view identity.
     */
    private void setClickListeners() {
        categoryTab1.setOnClickListener(this);
        categoryTab2.setOnClickListener(this);
        categoryTab3.setOnClickListener(this);
        categoryTab4.setOnClickListener(this);
        categoryTab5.setOnClickListener(this);
        categoryTab6.setOnClickListener(this);
        categoryTab7.setOnClickListener(this);
        categoryTab8.setOnClickListener(this);
    }

    /**
     * Every branch follows the same three steps. First, the tapped tab gets bg_item_enable_rect
     * and the other seven get the night or day background, with text colours to match. Second,
     * categoryIndex is set to the tab's position. Third, pageCount, currentPage and pages are
     * reset and AnimeListTask is started. For example, tapping the fourth tab sets index 3, looks
     * up key "3" and loads baseUrl + "/year/2015.html". Unlike applyNightTheme, the day branch
     * here sets bg_item and colorText explicitly on every tab.
     */
    @Override
    public void onClick(View v) {
        // The first tab: it is highlighted, and key "0" selects the 2018 listing.
        if (v == categoryTab1) {
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));


            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab2.setBackgroundResource(R.drawable.bg_item);
                categoryTab3.setBackgroundResource(R.drawable.bg_item);
                categoryTab4.setBackgroundResource(R.drawable.bg_item);
                categoryTab5.setBackgroundResource(R.drawable.bg_item);
                categoryTab6.setBackgroundResource(R.drawable.bg_item);
                categoryTab7.setBackgroundResource(R.drawable.bg_item);
                categoryTab8.setBackgroundResource(R.drawable.bg_item);

                // Day mode gives all tabs the same colorText. Only the background marks the
                // selection.
                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));

            }

            // categoryIndex has to be set before the task is built, because both the key argument
            // and the URL lookup read it.
            categoryIndex = 0;
            pageCount = 0;
            currentPage = 1;
            // pageCount is zeroed and pages is cleared before the new task starts, so the next
            // slider callback sees only this year's page buttons.
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            // The URL is passed in two ways: as the execute argument, and indirectly through the
            // key and the map given to the constructor.
            new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));

        } else if (v == categoryTab2) {
            // The second tab uses the same steps, with index 1, key "1" and the 2017 listing.
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab3.setBackgroundResource(R.drawable.bg_item);
                categoryTab4.setBackgroundResource(R.drawable.bg_item);
                categoryTab5.setBackgroundResource(R.drawable.bg_item);
                categoryTab6.setBackgroundResource(R.drawable.bg_item);
                categoryTab7.setBackgroundResource(R.drawable.bg_item);
                categoryTab8.setBackgroundResource(R.drawable.bg_item);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));
            }

            // Index 1 resolves to baseUrl + "/year/2017.html" in the lookup below.
            categoryIndex = 1;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));

        } else if (v == categoryTab3) {
            // The third tab uses the same steps, with index 2, key "2" and the 2016 listing.
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item);
                categoryTab2.setBackgroundResource(R.drawable.bg_item);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab4.setBackgroundResource(R.drawable.bg_item);
                categoryTab5.setBackgroundResource(R.drawable.bg_item);
                categoryTab6.setBackgroundResource(R.drawable.bg_item);
                categoryTab7.setBackgroundResource(R.drawable.bg_item);
                categoryTab8.setBackgroundResource(R.drawable.bg_item);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));
            }

            // Index 2 resolves to baseUrl + "/year/2016.html".
            categoryIndex = 2;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));

        } else if (v == categoryTab4) {
            // The fourth tab uses the same steps, with index 3, key "3" and the 2015 listing.
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item);
                categoryTab2.setBackgroundResource(R.drawable.bg_item);
                categoryTab3.setBackgroundResource(R.drawable.bg_item);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab5.setBackgroundResource(R.drawable.bg_item);
                categoryTab6.setBackgroundResource(R.drawable.bg_item);
                categoryTab7.setBackgroundResource(R.drawable.bg_item);
                categoryTab8.setBackgroundResource(R.drawable.bg_item);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));
            }

            // Index 3 resolves to baseUrl + "/year/2015.html".
            categoryIndex = 3;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));
        } else if (v == categoryTab5) {
            // The fifth tab uses the same steps, with index 4, key "4" and the 2014 listing.
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item);
                categoryTab2.setBackgroundResource(R.drawable.bg_item);
                categoryTab3.setBackgroundResource(R.drawable.bg_item);
                categoryTab4.setBackgroundResource(R.drawable.bg_item);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab6.setBackgroundResource(R.drawable.bg_item);
                categoryTab7.setBackgroundResource(R.drawable.bg_item);
                categoryTab8.setBackgroundResource(R.drawable.bg_item);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));
            }

            // Index 4 resolves to baseUrl + "/year/2014.html".
            categoryIndex = 4;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));
        } else if (v == categoryTab6) {
            // The sixth tab uses the same steps, with index 5, key "5" and the 2013 listing.
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item);
                categoryTab2.setBackgroundResource(R.drawable.bg_item);
                categoryTab3.setBackgroundResource(R.drawable.bg_item);
                categoryTab4.setBackgroundResource(R.drawable.bg_item);
                categoryTab5.setBackgroundResource(R.drawable.bg_item);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab7.setBackgroundResource(R.drawable.bg_item);
                categoryTab8.setBackgroundResource(R.drawable.bg_item);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));
            }

            // Index 5 resolves to baseUrl + "/year/2013.html".
            categoryIndex = 5;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));
        }else if (v == categoryTab7) {
            // The seventh tab uses the same steps, with index 6, key "6" and the 2012 listing.
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_night);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item);
                categoryTab2.setBackgroundResource(R.drawable.bg_item);
                categoryTab3.setBackgroundResource(R.drawable.bg_item);
                categoryTab4.setBackgroundResource(R.drawable.bg_item);
                categoryTab5.setBackgroundResource(R.drawable.bg_item);
                categoryTab6.setBackgroundResource(R.drawable.bg_item);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_enable_rect);
                categoryTab8.setBackgroundResource(R.drawable.bg_item);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));
            }

            // Index 6 resolves to baseUrl + "/year/2012.html".
            categoryIndex = 6;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));
        }else if (v == categoryTab8) {
            // The eighth tab uses the same steps, with index 7, key "7" and the 2011 listing.
            if (displayMode == 1) {
                categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab6.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab7.setBackgroundResource(R.drawable.bg_item_night);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_enable_rect);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorWhite));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                categoryTab1.setBackgroundResource(R.drawable.bg_item);
                categoryTab2.setBackgroundResource(R.drawable.bg_item);
                categoryTab3.setBackgroundResource(R.drawable.bg_item);
                categoryTab4.setBackgroundResource(R.drawable.bg_item);
                categoryTab5.setBackgroundResource(R.drawable.bg_item);
                categoryTab6.setBackgroundResource(R.drawable.bg_item);
                categoryTab7.setBackgroundResource(R.drawable.bg_item);
                categoryTab8.setBackgroundResource(R.drawable.bg_item_enable_rect);

                categoryTab1.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab2.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab3.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab4.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab5.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab6.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab7.setTextColor(getResources().getColor(R.color.colorText));
                categoryTab8.setTextColor(getResources().getColor(R.color.colorText));
            }

            // Index 7 resolves to baseUrl + "/year/2011.html", the last key put into the map.
            categoryIndex = 7;
            pageCount = 0;
            currentPage = 1;
            pages.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
                new AnimeListTask(this, movies, this, pageCount, pages, categoryIndex + "", categoryUrls,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + ""));
        }

    }

    /**
     * The search item opens SearchMovieActivity and leaves this screen on the back stack. Any
     * other item, including the up arrow enabled in onCreate, finishes the activity. Both paths
     * still return whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.searchAnime) {
            startActivity(new Intent(this, SearchMovieActivity.class));
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the search menu. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * Called from the grid's items. It opens the detail screen for the tapped item through
     * AppUtils.openVideoDetail.
     */
    @Override
    public void onVideoFavorite(MediaItem item) {
        AppUtils.openVideoDetail(this, item);
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onVideoPlay(MediaItem item) {

    }

    /**
     * Handles taps on the page strip. A ">>" button opens the page dialog. Any other button's name
     * is parsed as a page number and loaded only if it differs from currentPage and pages holds at
     * least that many entries or it is the last page. For example, with six buttons and pageCount 20, tapping "3" selects
     * index 2 and loads that button's link. A tap on the page equal to pageCount selects the last
     * button instead. Any exception, such as a name that is not numeric, is caught and ignored, so
     * the tap changes nothing.
     */
    @Override
    public void onItemSelected(Episode episode) {
        try {
            // ">>" opens the full page picker
            if (episode.getName().equals(">>")) {
                // The fixed position 4 is marked as selected before the dialog opens.
                pageAdapter.setSelectedIndex(4);
                pageAdapter.notifyDataSetChanged();
                showPageDialog();
            } else {
                int page = Integer.parseInt(episode.getName());
                if (currentPage != page) {
                    if (pages.size() >= page || page == pageCount) {
                        currentPage = page;
                        // The last page is not assumed to sit at index pageCount - 1 in the strip,
                        // so it is mapped to the strip's final button.
                        if (currentPage == pageCount) {
                            pageAdapter.setSelectedIndex(pages.size() - 1);
                        } else {
                            pageAdapter.setSelectedIndex(currentPage - 1);
                        }
                        pageAdapter.notifyDataSetChanged();

                        // Loads the link stored on the tapped button itself, not a URL built from
                        // categoryUrls as the dialog does. The loader also receives the new
                        // currentPage and the current categoryIndex.
                        new AnimeListLoader2(this, movies, this, currentPage, categoryIndex,2).executeOnExecutor(fetchExecutor, episode.getLink());
                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Lists the page numbers "1" to pageCount, with currentPage - 1 preselected. For example,
     * pageCount 3 gives {"1", "2", "3"}, and currentPage 2 checks the second entry. If pageCount
     * is 0 the list is empty. The night and day branches differ only in the dialog style.
     */
    private void showPageDialog() {
        CharSequence[] items = new CharSequence[pageCount];
        for (int i = 0; i < pageCount; i++) {
            items[i] = (i + 1) + "";
        }
        // Chooses the night dialog style when displayMode is 1, which keeps the dialog consistent
        // with the rest of the screen.
        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(items, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // `which` counts from 0, so the page is which + 1. Choosing the page
                            // already shown only closes the dialog.
                            if (currentPage != which + 1) {
                                currentPage = which + 1;

                                // The page URL is the category URL with "/trang-" + page + ".html"
                                // appended. For example, with categoryIndex 0 and the third entry
                                // chosen, it is baseUrl + "/year/2018.html/trang-3.html".
                                new AnimeListLoader2(YearCreateActivity.this, movies, YearCreateActivity.this, currentPage, categoryIndex,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + "") + "/trang-" + currentPage + ".html");
                            }
                            // The dialog closes after any choice, whether or not a load was
                            // started.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            // The day-style dialog, using the same items, preselection and page URL rules as the
            // night dialog above.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(items, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same check as the night dialog: a new load starts only when the
                            // chosen page differs from currentPage.
                            if (currentPage != which + 1) {
                                currentPage = which + 1;

                                // Builds the same page URL as the night dialog, from the current
                                // category's URL and the chosen page number.
                                new AnimeListLoader2(YearCreateActivity.this, movies, YearCreateActivity.this, currentPage, categoryIndex,2).executeOnExecutor(fetchExecutor, categoryUrls.get(categoryIndex + "") + "/trang-" + currentPage + ".html");
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * The two-argument variant does nothing here. Page taps arrive through the one-argument
     * onItemSelected.
     */
    @Override
    public void onItemSelected(Episode episode, int itemPosition) {

    }


    /**
     * Does nothing on this screen.
     */
    @Override
    public void onDataReady(ChapterRange chapterRange) {


    }

    /**
     * Hides the grid while the spinner shows. onVideosLoaded, onLoadFailed, onSliderLoaded and
     * onSliderPageChanged hide the spinner again. onNewVideosUpdated does not.
     */
    @Override
    public void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        videoRecycler.setVisibility(View.GONE);
    }

    /**
     * Creates the grid adapter on the first result and afterwards only notifies it, since it
     * already wraps the shared movies list. A toast reports an empty result, and the spinner is
     * then hidden.
     */
    @Override
    public void onVideosLoaded() {
        videoRecycler.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(YearCreateActivity.this, movies, YearCreateActivity.this);
            videoRecycler.setAdapter(movieAdapter);
        }
        if (movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Refreshes the grid the same way as onVideosLoaded, but shows no toast for an empty list and
     * leaves the spinner as it is.
     */
    @Override
    public void onNewVideosUpdated() {
        videoRecycler.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(YearCreateActivity.this, movies, YearCreateActivity.this);
            videoRecycler.setAdapter(movieAdapter);
        }
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onEmpty() {

    }

    /**
     * Does nothing, so no separate indicator shows while more items load.
     */
    @Override
    public void showLoadingMore() {

    }

    /**
     * AnimeListLoader2, the page loader, ends here on every finish, so this does what
     * onVideosLoaded does: it shows the grid and hides the spinner.
     */
    @Override
    public void onLoadFailed() {
        onVideosLoaded();
    }

    /**
     * Stores the page total and always builds new adapters, unlike the other callbacks, so the
     * page selection starts fresh for the new listing. The strip is shown only when pages has
     * entries. With no movies the grid is hidden and a toast is shown. The spinner is hidden in
     * every case.
     */
    @Override
    public void onSliderLoaded(int pageCount) {
        this.pageCount = pageCount;
        // The null checks pass whenever loadMovies has run, since it creates both lists. An empty
        // list is what hides the strip.
        if (pages != null && pages.size() > 0) {
            pageAdapter = new ChapterAdapter2(YearCreateActivity.this, pages, this);
            pageRecycler.setAdapter(pageAdapter);
            pageRecycler.setVisibility(View.VISIBLE);
        } else {
            pageRecycler.setVisibility(View.GONE);
        }
        if (movies != null && movies.size() > 0) {
            videoRecycler.setVisibility(View.VISIBLE);
            movieAdapter = new MovieListAdapter(YearCreateActivity.this, movies, YearCreateActivity.this);
            videoRecycler.setAdapter(movieAdapter);
        } else {
            videoRecycler.setVisibility(View.GONE);
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {

    }

    /**
     * Stores the page total and reuses the grid adapter if one exists. If no page adapter exists
     * yet, one is created when pages has entries. Otherwise the selection is moved back to index
     * 0, the first button, and redrawn. An empty result shows a toast, and the spinner is hidden
     * in every case.
     */
    @Override
    public void onSliderPageChanged(int pageCount) {
        this.pageCount = pageCount;
        videoRecycler.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(YearCreateActivity.this, movies, YearCreateActivity.this);
            videoRecycler.setAdapter(movieAdapter);
        }
        if (pageAdapter == null) {
            if (pages != null && pages.size() > 0) {
                pageAdapter = new ChapterAdapter2(YearCreateActivity.this, pages, this);
                pageRecycler.setAdapter(pageAdapter);
                pageRecycler.setVisibility(View.VISIBLE);
            } else {
                pageRecycler.setVisibility(View.GONE);
            }
        } else {
            pageAdapter.setSelectedIndex(0);
            pageAdapter.notifyDataSetChanged();
        }
        if (movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingProgress.setVisibility(View.GONE);
    }
}
