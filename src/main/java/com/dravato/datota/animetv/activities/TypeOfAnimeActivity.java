/*
 * Shows a grid of anime items filtered by list type, with a horizontal page strip, and lets the
 * user switch between twelve list types and page through the results. onCreate reads the display
 * mode, binds the views, builds the typeUrls map from the remote-config domain and starts a
 * LoadFilmPageTask. After that, the category buttons, the type dialog and the page dialog start
 * FilmPageTask or RandomFilmTask. Every task is given this activity as its listener along with the
 * shared movies and pageItems lists, and the callbacks at the end read those same lists back to
 * build or refresh the adapters and hide the progress bar. The fields selectedType, pageCount and
 * currentPage carry the screen state between these steps, and the views must be bound before
 * loadCategories or applyTheme use them.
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
import unnamed.FilmPageTask;
import unnamed.HomeView;
import unnamed.LoadFilmPageTask;
import unnamed.MovieListAdapter;
import unnamed.RandomFilmTask;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.MediaItem;
import unnamed.VideoItemListener;

/**
 * Acts as the click handler for the six category buttons and as the listener for item taps,
 * page-strip taps and task results. That is why it is passed as several different listener
 * arguments to the same task and adapter constructors.
 */
public class TypeOfAnimeActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, DataLoadListener, HomeView, VideoActionListener {

    /**
     * Three-column grid of results. It is hidden by showLoading and shown again by the load
     * callbacks.
     */
    private RecyclerView movieList;
    /**
     * Shown only between showLoading and one of onSliderLoaded, onSliderPageChanged or
     * onLoadFailed, each of which hides it again.
     */
    private ProgressBar progressBar;
    /**
     * Stays null until a load callback finds results. onLoadFailed and onSliderPageChanged check
     * for null before calling notifyDataSetChanged.
     */
    private MovieListAdapter movieAdapter;

    /**
     * Quick-pick buttons for type indices 0 to 4. The field order matches the index order used by
     * the switch statements and the click handler.
     */
    private TextView firstCategory;
    private TextView secondCategory;
    private TextView thirdCategory;
    private TextView fourthCategory;
    private TextView fifthCategory;
    /**
     * Opens the full type dialog. It is highlighted whenever selectedType is 5 or higher, which is
     * the default branch of each highlight switch.
     */
    private TextView moreCategory;

    /**
     * Horizontal page strip. It stays GONE until a callback finds entries in pageItems.
     */
    private RecyclerView pageList;
    /**
     * Built over pageItems. onItemSelected uses its selected position to mark the current page, so
     * it must not be null when a strip entry is tapped, which holds because the strip is only
     * visible once this adapter exists.
     */
    private ChapterAdapter2 pageAdapter;
    /**
     * Entries of the page strip. The same list instance is passed to every FilmPageTask and
     * LoadFilmPageTask and is cleared on each type change, so adapters built over it see whatever
     * is currently in it.
     */
    private ArrayList<Episode> pageItems;

    /**
     * Results shown in the grid. This one list is shared by all tasks and by MovieListAdapter, so
     * the callbacks only need to refresh or rebuild the adapter rather than copy data.
     */
    private ArrayList<MediaItem> movies;

    /**
     * Total number of pages for the current type, as reported by onSliderLoaded or
     * onSliderPageChanged. It is reset to 0 on every type change and sizes the page dialog.
     */
    private int pageCount = 0;
    /**
     * One-based page number. It is compared with the tapped strip label or dialog choice so that
     * re-selecting the current page starts no new load.
     */
    private int currentPage = 1;
    /**
     * Index 0 to 11 of the chosen list type. As a decimal string it is the key into typeUrls, and
     * as an int it is the checked row of the type dialog.
     */
    private int selectedType = 0;

    /**
     * Maps a type index written as a decimal string ("0" to "11") to its list URL. It stays empty
     * when the remote domain is missing, and then every lookup returns null.
     */
    private HashMap<String, String> typeUrls;

    private LinearLayout mainLayout;
    private LinearLayout headerMenu;

    /**
     * Value 1 selects night styling for the action bar, backgrounds and buttons. Any other value,
     * including the default 0, uses the day drawables and colors.
     */
    private int displayMode;

    /**
     * Analytics tracker taken from the application object. onResume sends a screen view with it
     * each time the screen comes to the front.
     */
    private Tracker tracker;
    /**
     * Private preference store. It is read once in loadPreferences for the display mode.
     */
    private SharedPreferences prefs;
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_of_anime);
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();
        // The action bar can be absent under some themes, so the title, the up arrow and the
        // primary color are only set when it exists. In night mode, applyTheme later replaces that
        // color.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.type_of_movie));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Must run before bindViews is followed by loadCategories, because the category styling
        // reads displayMode.
        loadPreferences();
        bindViews();
        // Runs before loadCategories, so the highlight that loadCategories sets on the selected
        // category button is kept in night mode.
        applyTheme(displayMode);
        loadCategories();
        setCategoryListeners();
    }

    /**
     * Reads only display_mode. A missing key yields 0, which is day mode.
     */
    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Applies night colors only when displayMode is 1. For any other value it changes nothing, so
     * the views keep whatever styling loadCategories gave them.
     */
    private void applyTheme(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            headerMenu.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            firstCategory.setBackgroundResource(R.drawable.bg_item_night);
            secondCategory.setBackgroundResource(R.drawable.bg_item_night);
            thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
            fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
            fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
            moreCategory.setBackgroundResource(R.drawable.bg_item_night);
            firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Reports a screen view named after this class on every resume, not only on first creation, so
     * returning from a detail screen counts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName(TypeOfAnimeActivity.class.getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Resolves every view used by the other methods. Any method that touches a view before this
     * call would hit null fields.
     */
    private void bindViews() {
        movieList = findViewById(R.id.rvVideo);
        pageList = findViewById(R.id.rvPage);
        progressBar = findViewById(R.id.pbLoading);

        firstCategory = findViewById(R.id.tvCat1);
        secondCategory = findViewById(R.id.tvCat2);
        thirdCategory = findViewById(R.id.tvCat3);
        fourthCategory = findViewById(R.id.tvCat4);
        fifthCategory = findViewById(R.id.tvCat5);
        moreCategory = findViewById(R.id.tvMore);

        mainLayout = findViewById(R.id.lnMain);
        headerMenu = findViewById(R.id.lnHeaderMenu);

        // The video grid uses three columns. Its view cache size of 0 means off-screen item views
        // are not kept in that cache, and nested scrolling is switched off for it.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        movieList.setLayoutManager(gridLayoutManager);
        movieList.setItemViewCacheSize(0);
        movieList.hasFixedSize();
        movieList.setNestedScrollingEnabled(false);

        // The page strip scrolls horizontally in normal order. It starts GONE and is only shown
        // once a callback finds entries in pageItems.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageList.setLayoutManager(linearLayoutManager);
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();
        pageList.setVisibility(View.GONE);
    }

    /**
     * Creates the shared lists and the URL map, styles the category buttons for the current mode
     * with the selected one highlighted, then starts the first load. It is called once, from
     * onCreate, with selectedType 0.
     */
    private void loadCategories() {
        movies = new ArrayList<>();
        pageItems = new ArrayList<>();
        typeUrls = new HashMap<>();
        // The list URLs are built from this remote-config domain. The guard below leaves typeUrls
        // empty when it is null or empty, so no relative path is ever stored on its own.
        String topAnimeDomain = RemoteConfigKt.getTopAnimeDomain();

        if (topAnimeDomain != null && !topAnimeDomain.isEmpty()) {
            // Each key is the type index as text, matching selectedType + "" and the rows of the
            // type dialog. For example, index 3 resolves to the domain followed by
            // nhom/phim-sap-chieu.html.
            typeUrls.put("0", topAnimeDomain + "danh-sach/tv-series.html");
            typeUrls.put("1", topAnimeDomain + "danh-sach/movies.html");
            typeUrls.put("2", topAnimeDomain + "danh-sach/special.html");
            typeUrls.put("3", topAnimeDomain + "nhom/phim-sap-chieu.html");
            typeUrls.put("4", topAnimeDomain + "danh-sach/ova.html");
            typeUrls.put("5", topAnimeDomain + "danh-sach/ona.html");
            typeUrls.put("6", topAnimeDomain + "danh-sach/bluray.html");
            typeUrls.put("7", topAnimeDomain + "nhom/anime.html");
            typeUrls.put("8", topAnimeDomain + "nhom/cartoon.html");
            typeUrls.put("9", topAnimeDomain + "nhom/sieu-nhan.html");
            typeUrls.put("10", topAnimeDomain + "nhom/live-action.html");
            typeUrls.put("11", topAnimeDomain + "nhom/japanese-drama.html");
        }

        // Puts all six buttons in the unselected style of the current mode first, so the switch
        // below only has to overwrite the one selected button.
        if (displayMode == 1) {
            firstCategory.setBackgroundResource(R.drawable.bg_item_night);
            secondCategory.setBackgroundResource(R.drawable.bg_item_night);
            thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
            fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
            fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
            moreCategory.setBackgroundResource(R.drawable.bg_item_night);
            firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            firstCategory.setBackgroundResource(R.drawable.bg_item_rect);
            secondCategory.setBackgroundResource(R.drawable.bg_item_rect);
            thirdCategory.setBackgroundResource(R.drawable.bg_item_rect);
            fourthCategory.setBackgroundResource(R.drawable.bg_item_rect);
            fifthCategory.setBackgroundResource(R.drawable.bg_item_rect);
            moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
            firstCategory.setTextColor(getResources().getColor(R.color.colorText));
            secondCategory.setTextColor(getResources().getColor(R.color.colorText));
            thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
            fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
            fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
            moreCategory.setTextColor(getResources().getColor(R.color.colorText));
        }

        // Indices 0 to 4 have their own button. Every higher index, 5 to 11, falls to default and
        // highlights the button that opens the type dialog.
        switch (selectedType) {
            case 0:
                firstCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                break;
            case 1:
                secondCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                break;
            case 2:
                thirdCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                break;
            case 3:
                fourthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                break;
            case 4:
                fifthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                break;
            default:
                moreCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                break;
        }
        // Unlike the later loads, this task is started with no execute argument. Instead it
        // receives the type key and the whole typeUrls map. pageCount is an int passed by value,
        // so the task gets the current 0, and the real count comes back through onSliderLoaded or
        // onSliderPageChanged.
        LoadFilmPageTask loadTopFilmTask = new LoadFilmPageTask(this, movies, this, pageCount, pageItems, selectedType + "", typeUrls);
        // fetchExecutor runs this screen's loads one at a time, in the order started, rather
        // than queueing behind other tasks on the serial default executor.
        loadTopFilmTask.executeOnExecutor(fetchExecutor);
    }

    private void setCategoryListeners() {
        firstCategory.setOnClickListener(this);
        secondCategory.setOnClickListener(this);
        thirdCategory.setOnClickListener(this);
        fourthCategory.setOnClickListener(this);
        fifthCategory.setOnClickListener(this);
        moreCategory.setOnClickListener(this);
    }

    /**
     * Each of the five quick buttons restyles all six buttons for the current mode with itself
     * highlighted, then resets the page state and starts a FilmPageTask for its index. The buttons
     * reload even when their type is already selected, while the sixth button only opens the type
     * dialog.
     */
    @Override
    public void onClick(View v) {
        if (v == firstCategory) {
            if (displayMode == 1) {
                firstCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                secondCategory.setBackgroundResource(R.drawable.bg_item_night);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
                moreCategory.setBackgroundResource(R.drawable.bg_item_night);
                firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                firstCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                secondCategory.setBackgroundResource(R.drawable.bg_item_rect);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
                firstCategory.setTextColor(getResources().getColor(R.color.colorText));
                secondCategory.setTextColor(getResources().getColor(R.color.colorText));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
                moreCategory.setTextColor(getResources().getColor(R.color.colorText));
            }
            // The order of these steps matters. selectedType must be set before the URL lookup,
            // and pageItems is cleared before the task starts, so the strip does not mix the old
            // type's entries with the new ones.
            selectedType = 0;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            FilmPageTask loadTopFilmTask = new FilmPageTask(this, movies, this, pageCount, pageItems, selectedType + "", typeUrls);
            // The URL is looked up by the type key. When typeUrls is empty because the remote
            // domain was missing, the argument passed to the task is null.
            loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(selectedType + ""));
        } else if (v == secondCategory) {
            if (displayMode == 1) {
                firstCategory.setBackgroundResource(R.drawable.bg_item_night);
                secondCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
                moreCategory.setBackgroundResource(R.drawable.bg_item_night);
                firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                firstCategory.setBackgroundResource(R.drawable.bg_item_rect);
                secondCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
                firstCategory.setTextColor(getResources().getColor(R.color.colorText));
                secondCategory.setTextColor(getResources().getColor(R.color.colorText));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
                moreCategory.setTextColor(getResources().getColor(R.color.colorText));
            }
            // The same reset and reload as the first button, here for index 1, whose URL is the
            // movies list.
            selectedType = 1;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            FilmPageTask loadTopFilmTask = new FilmPageTask(this, movies, this, pageCount, pageItems, selectedType + "", typeUrls);
            loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(selectedType + ""));
        } else if (v == thirdCategory) {
            if (displayMode == 1) {
                firstCategory.setBackgroundResource(R.drawable.bg_item_night);
                secondCategory.setBackgroundResource(R.drawable.bg_item_night);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
                moreCategory.setBackgroundResource(R.drawable.bg_item_night);
                firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                firstCategory.setBackgroundResource(R.drawable.bg_item_rect);
                secondCategory.setBackgroundResource(R.drawable.bg_item_rect);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
                firstCategory.setTextColor(getResources().getColor(R.color.colorText));
                secondCategory.setTextColor(getResources().getColor(R.color.colorText));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
                moreCategory.setTextColor(getResources().getColor(R.color.colorText));
            }
            // The same reset and reload for index 2.
            selectedType = 2;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            FilmPageTask loadTopFilmTask = new FilmPageTask(this, movies, this, pageCount, pageItems, selectedType + "", typeUrls);
            loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(selectedType + ""));
        } else if (v == fourthCategory) {
            if (displayMode == 1) {
                firstCategory.setBackgroundResource(R.drawable.bg_item_night);
                secondCategory.setBackgroundResource(R.drawable.bg_item_night);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
                moreCategory.setBackgroundResource(R.drawable.bg_item_night);
                firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                firstCategory.setBackgroundResource(R.drawable.bg_item_rect);
                secondCategory.setBackgroundResource(R.drawable.bg_item_rect);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
                firstCategory.setTextColor(getResources().getColor(R.color.colorText));
                secondCategory.setTextColor(getResources().getColor(R.color.colorText));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
                moreCategory.setTextColor(getResources().getColor(R.color.colorText));
            }
            // The same reset and reload for index 3.
            selectedType = 3;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            FilmPageTask loadTopFilmTask = new FilmPageTask(this, movies, this, pageCount, pageItems, selectedType + "", typeUrls);
            loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(selectedType + ""));
        } else if (v == fifthCategory) {
            if (displayMode == 1) {
                firstCategory.setBackgroundResource(R.drawable.bg_item_night);
                secondCategory.setBackgroundResource(R.drawable.bg_item_night);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                moreCategory.setBackgroundResource(R.drawable.bg_item_night);
                firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                firstCategory.setBackgroundResource(R.drawable.bg_item_rect);
                secondCategory.setBackgroundResource(R.drawable.bg_item_rect);
                thirdCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fourthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                fifthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
                firstCategory.setTextColor(getResources().getColor(R.color.colorText));
                secondCategory.setTextColor(getResources().getColor(R.color.colorText));
                thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
                fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
                fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
                moreCategory.setTextColor(getResources().getColor(R.color.colorText));
            }
            // The same reset and reload for index 4, the last type with its own button.
            selectedType = 4;
            pageCount = 0;
            currentPage = 1;
            pageItems.clear();
            if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
            FilmPageTask loadTopFilmTask = new FilmPageTask(this, movies, this, pageCount, pageItems, selectedType + "", typeUrls);
            loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(selectedType + ""));
        } else if (v == moreCategory) {
            // Indices 5 to 11 are reachable only through this dialog, which also offers 0 to 4.
            showTypeDialog();
        }
    }

    /**
     * Starts the search screen when the search item is chosen. finish() then runs for every item,
     * including the search item and the up arrow, so this screen always closes after any menu
     * selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.searchAnime) {
            Intent intent = new Intent(this, SearchMovieActivity.class);
            startActivity(intent);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the menu that holds the search item handled in onOptionsItemSelected and returns
     * true so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * A tapped grid item opens its detail screen through the shared helper, with no action local
     * to this screen.
     */
    @Override
    public void onVideoFavorite(MediaItem videoItem) {
        AppUtils.openVideoDetail(this, videoItem);
    }

    /**
     * Handles taps on the page strip. A ">>" entry highlights position 4 and opens the full page
     * dialog. Any other entry must be a page number: its label is parsed, the matching strip
     * position is highlighted, and the page is loaded from the entry's own link.
     */
    @Override
    public void onItemSelected(Episode episode) {
        try {
            if (episode.getName().equals(">>")) {
                pageAdapter.setSelectedIndex(4);
                pageAdapter.notifyDataSetChanged();
                showPageDialog();
            } else {
                // The label is parsed before currentPage is assigned. If parsing fails, the catch
                // block below is reached with currentPage unchanged and nothing loaded. Tapping
                // the page already shown also does nothing.
                if (currentPage != Integer.parseInt(episode.getName())) {
                    currentPage = Integer.parseInt(episode.getName());
                    // The last page is mapped to the last strip entry instead of to its number
                    // minus one. For example, with pageCount 20, tapping "20" selects index
                    // pageItems.size() - 1, while tapping "3" selects index 2.
                    if (currentPage == pageCount) {
                        pageAdapter.setSelectedIndex(pageItems.size() - 1);
                    } else {
                        pageAdapter.setSelectedIndex(currentPage - 1);
                    }
                    pageAdapter.notifyDataSetChanged();
                    // Page loads use RandomFilmTask with the entry's link, not FilmPageTask.
                    // Results come back into the same movies list and through the same listener
                    // callbacks.
                    RandomFilmTask loadSearchTask = new RandomFilmTask(this, movies, this);
                    loadSearchTask.executeOnExecutor(fetchExecutor, episode.getLink());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lists the pages "1" to pageCount with currentPage pre-checked. When pageCount is 0, the list
     * is empty. The two branches differ only in the night dialog style.
     */
    private void showPageDialog() {
        CharSequence[] pageTitles = new CharSequence[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageTitles[i] = (i + 1) + "";
        }
        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_page).setSingleChoiceItems(
                    pageTitles, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A choice at index which means page which + 1. For example, choosing
                            // row 2 sets currentPage to 3 and loads the type URL followed by
                            // "?page=3". Choosing the page already shown only closes the dialog.
                            if (currentPage != which + 1) {
                                currentPage = which + 1;
                                RandomFilmTask loadTopFilmTask = new RandomFilmTask(TypeOfAnimeActivity.this, movies, TypeOfAnimeActivity.this);
                                loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(selectedType + "") + "?page=" + currentPage);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            // The day-mode copy of the dialog above. It uses String.valueOf for the same type key.
            new AlertDialog.Builder(this).setTitle(R.string.select_page).setSingleChoiceItems(
                    pageTitles, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentPage != which + 1) {
                                currentPage = which + 1;
                                RandomFilmTask loadTopFilmTask = new RandomFilmTask(TypeOfAnimeActivity.this, movies, TypeOfAnimeActivity.this);
                                loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(String.valueOf(selectedType)) + "?page=" + currentPage);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Offers all twelve types. The title at each row index matches the typeUrls key of the same
     * number, and selectedType is the pre-checked row. Picking the current type only closes the
     * dialog. Any other choice restyles the buttons, resets the page state and starts a
     * FilmPageTask, as the quick buttons do.
     */
    private void showTypeDialog() {
        CharSequence[] typeTitle = new CharSequence[12];
        typeTitle[0] = "TV Series";
        typeTitle[1] = "Movies";
        typeTitle[2] = "Special";
        typeTitle[3] = "Trailer";
        typeTitle[4] = "OVA";
        typeTitle[5] = "ONA";
        typeTitle[6] = "Bluray";
        typeTitle[7] = "Anime";
        typeTitle[8] = "Cartoon";
        typeTitle[9] = "Siêu nhân";
        typeTitle[10] = "Live Action";
        typeTitle[11] = "Japanese";
        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_type).setSingleChoiceItems(
                    typeTitle, selectedType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the new type differs, pageCount, currentPage and pageItems are
                            // reset before the task starts, so the page strip rebuilt by the
                            // callbacks holds only the new type's pages.
                            if (selectedType != which) {
                                selectedType = which;
                                pageCount = 0;
                                currentPage = 1;
                                pageItems.clear();
                                if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
                                // This check is always true inside the night-style branch. The
                                // restyle therefore always uses the night drawables here.
                                if (displayMode == 1) {
                                    firstCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    secondCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    moreCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                } else {
                                    firstCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    secondCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    thirdCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    fourthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    fifthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    firstCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    secondCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    moreCategory.setTextColor(getResources().getColor(R.color.colorText));
                                }
                                // Chosen types 5 to 11 highlight the button that opens this
                                // dialog, while 0 to 4 highlight their own quick buttons.
                                switch (selectedType) {
                                    case 0:
                                        firstCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 1:
                                        secondCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 2:
                                        thirdCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 3:
                                        fourthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 4:
                                        fifthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    default:
                                        moreCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                }
                                // The task receives the new type key and the URL map, and its
                                // execute argument is the URL for the new type.
                                FilmPageTask loadTopFilmTask = new FilmPageTask(TypeOfAnimeActivity.this, movies,
                                        TypeOfAnimeActivity.this, pageCount, pageItems, selectedType + "", typeUrls);
                                loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(String.valueOf(selectedType)));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            // The day-style copy of the dialog above, with the same selection and reload logic.
            new AlertDialog.Builder(this).setTitle(R.string.select_type).setSingleChoiceItems(
                    typeTitle, selectedType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedType != which) {
                                selectedType = which;
                                pageCount = 0;
                                currentPage = 1;
                                pageItems.clear();
                                if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
                                if (displayMode == 1) {
                                    firstCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    secondCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    thirdCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    fourthCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    fifthCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    moreCategory.setBackgroundResource(R.drawable.bg_item_night);
                                    firstCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    secondCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    thirdCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    fourthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    fifthCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                    moreCategory.setTextColor(getResources().getColor(R.color.colorWhite));
                                } else {
                                    firstCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    secondCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    thirdCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    fourthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    fifthCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    moreCategory.setBackgroundResource(R.drawable.bg_item_rect);
                                    firstCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    secondCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    thirdCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    fourthCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    fifthCategory.setTextColor(getResources().getColor(R.color.colorText));
                                    moreCategory.setTextColor(getResources().getColor(R.color.colorText));
                                }
                                switch (selectedType) {
                                    case 0:
                                        firstCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 1:
                                        secondCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 2:
                                        thirdCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 3:
                                        fourthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    case 4:
                                        fifthCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                    default:
                                        moreCategory.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        break;
                                }
                                FilmPageTask loadTopFilmTask = new FilmPageTask(TypeOfAnimeActivity.this, movies,
                                        TypeOfAnimeActivity.this, pageCount, pageItems, selectedType + "", typeUrls);
                                loadTopFilmTask.executeOnExecutor(fetchExecutor, typeUrls.get(String.valueOf(selectedType)));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Called when a load starts. It hides the grid while the progress bar shows. One of the three
     * result callbacks below must run to bring the grid back and hide the bar.
     */
    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        movieList.setVisibility(View.GONE);
    }

    /**
     * These listener methods are intentionally left empty. This screen responds only to
     * showLoading, onLoadFailed, onSliderLoaded and onSliderPageChanged.
     */
    @Override
    public void onVideosLoaded() {
    }

    @Override
    public void onNewVideosUpdated() {
    }

    /**
     * Shows the grid again with whatever movies already holds, refreshing the adapter only if one
     * exists. A not-found toast appears only when the list is empty.
     */
    @Override
    public void onLoadFailed() {
        movieList.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        }
        if (movies.size() <= 0) {
            Toast.makeText(TypeOfAnimeActivity.this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void showLoadingMore() {
    }

    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {
    }

    @Override
    public void onVideoPlay(MediaItem videoItem) {
    }

    @Override
    public void onItemSelected(Episode episode, int position) {
    }

    @Override
    public void onDataReady(ChapterRange chapterRange) {
    }

    /**
     * Called when a type's first page is ready. It stores the page count and builds new adapters
     * over pageItems and movies, replacing any earlier ones. It shows the strip or the grid only
     * if its list has entries, and shows a not-found toast when movies is empty.
     */
    @Override
    public void onSliderLoaded(int pageCount) {
        this.pageCount = pageCount;
        if (pageItems != null && pageItems.size() > 0) {
            pageAdapter = new ChapterAdapter2(this, pageItems, this);
            pageList.setAdapter(pageAdapter);
            pageList.setVisibility(View.VISIBLE);
        } else {
            pageList.setVisibility(View.GONE);
        }
        if (movies != null && movies.size() > 0) {
            movieList.setVisibility(View.VISIBLE);
            movieAdapter = new MovieListAdapter(this, movies, this);
            movieList.setAdapter(movieAdapter);
        } else {
            movieList.setVisibility(View.GONE);
            Toast.makeText(TypeOfAnimeActivity.this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Called after a page change. The existing grid adapter is refreshed, or created if none
     * exists yet. The page adapter is created only if missing; otherwise its selection is reset to
     * position 0.
     */
    @Override
    public void onSliderPageChanged(int pageCount) {
        this.pageCount = pageCount;
        movieList.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            movieList.setAdapter(movieAdapter);
        }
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
        // The toast appears whenever the shared list is empty after the refresh, and the progress
        // bar is hidden in every case.
        if (movies.size() <= 0) {
            Toast.makeText(TypeOfAnimeActivity.this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);
    }
}
