/*
 * Shows ranked anime lists in two groups of tabs. In the time group, four tabs request one
 * configured site with different order parameters. In the user-rating group, three tabs request
 * fixed list paths on a second configured domain. onCreate reads the saved display mode, binds the
 * views, starts the first fetch, wires the tabs and then themes the screen. Every fetch runs on
 * this screen's single-thread executor, one after another in the order started, receives the
 * shared items list and this activity as its listener, and the callbacks swap the progress bar
 * for a RecyclerView and refresh its adapter. A menu dialog
 * switches between the two tab groups, and tapping an entry opens its detail screen.
 */
package com.dravato.datota.animetv.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.RemoteConfigKt;
import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.FetchAniVNTask;
import unnamed.FetchAnimeBTTask;
import unnamed.HomeView;
import unnamed.TopChartAdapter;
import unnamed.TopChartAdapter2;
import unnamed.VideoActionListener;
import unnamed.MediaItem;

public class TopChartActivity extends AppCompatActivity implements View.OnClickListener, DataLoadListener, HomeView, VideoActionListener {
    /**
     * Holds the four time tabs (day, week, month, year). It is visible from initViews on, and
     * again whenever the filter dialog picks choice 0.
     */
    private LinearLayout categoryLayout;
    /**
     * Holds the three user-rating tabs. It is hidden at start and shown only when the filter
     * dialog picks choice 1.
     */
    private LinearLayout userRateLayout;

    /**
     * Single-column list. onEmpty and onNewVideosUpdated bind it to userRateAdapter, which reads
     * itemsS2.
     */
    private RecyclerView videoList;
    /**
     * Three-column grid. onVideosLoaded and onNewVideosUpdated bind it to timeAdapter, which reads
     * items.
     */
    private RecyclerView videoListS2;
    /**
     * Made visible by showLoading while a fetch is pending. onEmpty and onVideosLoaded hide it
     * again.
     */
    private ProgressBar loadingBar;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Taken from the application object in onCreate; onResume uses it to report a screen view.
     */
    private Tracker tracker;
    /**
     * rootLayout and mainLayout are recolored only by applyTheme when night mode is on.
     */
    private RelativeLayout rootLayout;
    private LinearLayout mainLayout;
    /**
     * Container that AppUtils.loadBannerAd fills when showAds decides a banner is due.
     */
    private LinearLayout adsBannerLayout;

    /**
     * Base address for the time tabs; each tab appends its own "/?order=..." query. It is assigned
     * in loadTopItems, which onCreate runs before any click listener is attached.
     */
    private String siteUrl;
    /**
     * Domain for the user-rating tabs, which append fixed list paths to it. It is assigned
     * together with siteUrl.
     */
    private String chartUrl;

    /**
     * The one list handed to every fetch task and wrapped by timeAdapter. The adapter keeps this
     * reference, so the field must not be pointed at a new list once the adapter exists, or later
     * notifyDataSetChanged calls would redraw stale data. The dialog listeners reach it as
     * TopChartActivity.this.items.
     */
    private List<MediaItem> items;
    /**
     * Backs userRateAdapter. No fetch task in this class is given this list; onEmpty checks its
     * size to decide on the maintenance toast.
     */
    private List<MediaItem> itemsS2;

    /**
     * Both adapters are created lazily by the first callback that needs them. After that they are
     * only told to redraw, so each RecyclerView keeps a single adapter for the activity's
     * lifetime.
     */
    private TopChartAdapter2 timeAdapter;
    private TopChartAdapter userRateAdapter;

    /**
     * Time tabs. Clicking one gives it bg_item_enable_rect, resets the other three to the mode's
     * normal drawable and starts a siteUrl fetch with that tab's order value.
     */
    private TextView weekText;
    private TextView monthText;
    private TextView yearText;
    private TextView dayText;
    /**
     * User-rating tabs, handled the same way as the time tabs but fetched from chartUrl by
     * FetchAniVNTask.
     */
    private TextView mostViewText;
    private TextView mostFavoriteText;
    private TextView bestText;
    /**
     * Read once from the "display_mode" preference, defaulting to 0. A value of 1 selects the
     * night drawables and colors; every other value falls to the day branches. A change saved
     * elsewhere takes effect here only when the activity is recreated.
     */
    private int displayMode;

    /**
     * Index of the tab group chosen in the filter dialog: 0 is the time tabs and 1 is the
     * user-rating tabs. It is also the dialog's preselected choice, and it starts at 0 to match
     * the categoryLayout that initViews makes visible.
     */
    private int selectedTab = 0;

    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    /**
     * A third tab group with six labels. initViews and both dialog branches set it GONE, and
     * onClick has no branch matching these labels, so tapping them does nothing.
     */
    private LinearLayout catAnimeLayout;
    private TextView catWeekText;
    private TextView catMonthText;
    private TextView catYearText;
    private TextView catSeasonText;
    private TextView catAllText;
    private TextView catDayText;




    /**
     * The call order matters. initPreferences must set displayMode before applyTheme reads it.
     * initViews must bind the views before loadTopItems starts a task whose callbacks touch
     * loadingBar and the lists. loadTopItems sets siteUrl and chartUrl, which the click handlers
     * attached afterwards append to.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_chart);
        // The cast throws ClassCastException unless the running application object is a
        // MyApplication.
        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.top_chart);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Day-mode action bar color. applyTheme replaces it when night mode is on, so this
            // line must stay before that call.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        initPreferences();
        initViews();
        loadTopItems();
        setClickListeners();
        applyTheme(displayMode);
        showAds();
    }

    /**
     * Sends a screen-view hit on every resume, so returning from a detail screen counts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("BXHActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * The filter item opens the tab-group dialog. Any other id, including the Up arrow enabled in
     * onCreate, finishes the activity. Both paths still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.filterTopChart:
                showFilterDialog();
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_top_chart, menu);
        return true;
    }

    private void initPreferences() {
        // Opened in private mode. Only display_mode is read here, and the default 0 means day mode
        // when nothing was saved.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Only night mode changes anything here; in day mode the layout's own backgrounds and colors
     * stay. In night mode dayText and catDayText get the enabled drawable, which marks the day tab
     * as current to match the initial order=view fetch.
     */
    private void applyTheme(int displayMode) {
        // display mode 1 is the night theme
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }

            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            catAnimeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            userRateLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            categoryLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            catDayText.setBackgroundResource(R.drawable.bg_item_enable_rect);
            catAllText.setBackgroundResource(R.drawable.bg_item_night);
            catWeekText.setBackgroundResource(R.drawable.bg_item_night);
            catMonthText.setBackgroundResource(R.drawable.bg_item_night);
            catYearText.setBackgroundResource(R.drawable.bg_item_night);
            catSeasonText.setBackgroundResource(R.drawable.bg_item_night);
            catAllText.setTextColor(getResources().getColor(R.color.colorWhite));
            catWeekText.setTextColor(getResources().getColor(R.color.colorWhite));
            catSeasonText.setTextColor(getResources().getColor(R.color.colorWhite));
            catMonthText.setTextColor(getResources().getColor(R.color.colorWhite));
            catYearText.setTextColor(getResources().getColor(R.color.colorWhite));
            catDayText.setTextColor(getResources().getColor(R.color.colorWhite));
            weekText.setBackgroundResource(R.drawable.bg_item_night);
            monthText.setBackgroundResource(R.drawable.bg_item_night);
            yearText.setBackgroundResource(R.drawable.bg_item_night);
            dayText.setBackgroundResource(R.drawable.bg_item_enable_rect);
            weekText.setTextColor(getResources().getColor(R.color.colorWhite));
            monthText.setTextColor(getResources().getColor(R.color.colorWhite));
            dayText.setTextColor(getResources().getColor(R.color.colorWhite));
            yearText.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Binds every view field and configures both lists. Later steps (applyTheme, setClickListeners
     * and the loader callbacks) dereference these fields without null checks, so this must run
     * first.
     */
    private void initViews() {
        videoList = findViewById(R.id.rvVideo);
        videoListS2 = findViewById(R.id.rvVideoS2);
        loadingBar = findViewById(R.id.pbLoading);
        categoryLayout = findViewById(R.id.lnCategory);
        userRateLayout = findViewById(R.id.lnUserRate);
        weekText = findViewById(R.id.tvWeek);
        monthText = findViewById(R.id.tvMonth);
        yearText = findViewById(R.id.tvYear);
        dayText = findViewById(R.id.tvDay);
        mostViewText = findViewById(R.id.tvMostView);
        mostFavoriteText = findViewById(R.id.tvMostFavorite);
        bestText = findViewById(R.id.tvBest);
        catAnimeLayout = findViewById(R.id.lnCatAnime);
        catWeekText = findViewById(R.id.tvCatWeek);
        catMonthText = findViewById(R.id.tvCatMonth);
        catYearText = findViewById(R.id.tvCatYear);
        catSeasonText = findViewById(R.id.tvCatSeason);
        catAllText = findViewById(R.id.tvCatAll);
        catDayText = findViewById(R.id.tvCatDay);

        // A one-span GridLayoutManager lays items out as a single column. videoListS2 below uses
        // three spans, which gives three items per row.
        videoList.setLayoutManager(new GridLayoutManager(this, 1));
        // With a view cache size of 0, rows that scroll off are not kept in the extra cache and
        // must be rebound when they return.
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);

        videoListS2.setLayoutManager(new GridLayoutManager(this, 3));
        videoListS2.setItemViewCacheSize(0);
        videoListS2.hasFixedSize();
        videoListS2.setNestedScrollingEnabled(false);

        // The screen opens on the time group, consistent with selectedTab starting at 0.
        categoryLayout.setVisibility(View.VISIBLE);
        catAnimeLayout.setVisibility(View.GONE);
        userRateLayout.setVisibility(View.GONE);

        rootLayout = findViewById(R.id.rlMain);
        mainLayout = findViewById(R.id.lnMain);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
    }

    /**
     * A banner loads only once the install age reaches RemoteConfigKt.getLimitTimeInstall() days and
     * AppUtils.shouldShowAds agrees. For example, with a limit of 3, an install age of 2 returns
     * early and 3 goes on to the second check. Any exception is swallowed, so an ad problem cannot
     * stop the screen from opening.
     */
    private void showAds() {
        try {
            long installDays = AppUtils.getInstallDays(this);
            if (installDays < RemoteConfigKt.getLimitTimeInstall()) {
                return;
            }

            if (AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads both base URLs from RemoteConfigKt and allocates the two lists exactly once. It then
     * requests order=view, the same request the day tab makes.
     */
    private void loadTopItems() {
        siteUrl = RemoteConfigKt.getConfigNewAnime3();
        chartUrl = RemoteConfigKt.getConfigDomain5();

        items = new ArrayList<>();
        itemsS2 = new ArrayList<>();


        // executeOnExecutor with fetchExecutor runs this screen's fetches one at a time, without
        // queuing behind other AsyncTasks as plain execute() would.
        new FetchAnimeBTTask(this, items, this).executeOnExecutor(fetchExecutor, siteUrl + "/?order=view");
    }



    /**
     * Every tab, including the catAnimeLayout labels, is routed to this activity's onClick, which
     * identifies the tab by comparing view references.
     */
    private void setClickListeners() {
        weekText.setOnClickListener(this);
        monthText.setOnClickListener(this);
        yearText.setOnClickListener(this);
        dayText.setOnClickListener(this);

        catWeekText.setOnClickListener(this);
        catMonthText.setOnClickListener(this);
        catYearText.setOnClickListener(this);
        catSeasonText.setOnClickListener(this);
        catAllText.setOnClickListener(this);
        catDayText.setOnClickListener(this);

        mostFavoriteText.setOnClickListener(this);
        mostViewText.setOnClickListener(this);
        bestText.setOnClickListener(this);
    }

    /**
     * Each branch repaints its own group so only the tapped tab carries bg_item_enable_rect, then
     * starts a fetch into the shared items list. The time tabs map as day to order=view, week to
     * publish_date, month to name and year to publish_year. The user-rating tabs use
     * FetchAniVNTask with paths on chartUrl. A fetch starts on every click, even on the tab
     * already highlighted.
     */
    @Override
    public void onClick(View v) {
        // Night and day branches differ only in drawables and text color: bg_item_night with white
        // text versus bg_item_rect with colorText.
        if (v == weekText){
            if (displayMode == 1){
                weekText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                monthText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setBackgroundResource(R.drawable.bg_item_night);
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
            }else {
                weekText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                monthText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setBackgroundResource(R.drawable.bg_item_rect);
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                monthText.setTextColor(getResources().getColor(R.color.colorText));
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                yearText.setTextColor(getResources().getColor(R.color.colorText));
            }
            // Builds siteUrl + "/?order=publish_date"; the other time tabs change only the order
            // value.
            new FetchAnimeBTTask(this, items, this).executeOnExecutor(fetchExecutor, siteUrl + "/?order=publish_date");
        }else if (v == monthText){
            if (displayMode == 1){
                monthText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setBackgroundResource(R.drawable.bg_item_night);
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
            }else {
                monthText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setBackgroundResource(R.drawable.bg_item_rect);
                monthText.setTextColor(getResources().getColor(R.color.colorText));
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                yearText.setTextColor(getResources().getColor(R.color.colorText));
            }

            new FetchAnimeBTTask(this, items, this).executeOnExecutor(fetchExecutor, siteUrl + "/?order=name");
        }else if (v == dayText){
            if (displayMode == 1){
                dayText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setBackgroundResource(R.drawable.bg_item_night);
                monthText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
            }else {
                dayText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setBackgroundResource(R.drawable.bg_item_rect);
                monthText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                monthText.setTextColor(getResources().getColor(R.color.colorText));
                yearText.setTextColor(getResources().getColor(R.color.colorText));
            }
            new FetchAnimeBTTask(this, items, this).executeOnExecutor(fetchExecutor, siteUrl + "/?order=view");
        }else if (v == yearText){
            if (displayMode == 1){
                yearText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setBackgroundResource(R.drawable.bg_item_night);
                monthText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
            }else {
                yearText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setBackgroundResource(R.drawable.bg_item_rect);
                monthText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setTextColor(getResources().getColor(R.color.colorText));
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                monthText.setTextColor(getResources().getColor(R.color.colorText));
            }
            new FetchAnimeBTTask(this, items, this).executeOnExecutor(fetchExecutor, siteUrl + "/?order=publish_year");
        }else if (v == mostViewText){
            if (displayMode == 1){
                mostViewText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                mostFavoriteText.setBackgroundResource(R.drawable.bg_item_night);
                bestText.setBackgroundResource(R.drawable.bg_item_night);
                mostViewText.setTextColor(getResources().getColor(R.color.colorWhite));
                mostFavoriteText.setTextColor(getResources().getColor(R.color.colorWhite));
                bestText.setTextColor(getResources().getColor(R.color.colorWhite));
            }else {
                mostViewText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                mostFavoriteText.setBackgroundResource(R.drawable.bg_item_rect);
                bestText.setBackgroundResource(R.drawable.bg_item_rect);
                mostViewText.setTextColor(getResources().getColor(R.color.colorText));
                mostFavoriteText.setTextColor(getResources().getColor(R.color.colorText));
                bestText.setTextColor(getResources().getColor(R.color.colorText));
            }
            // Uses a different task type from the time tabs but fills the same items list, so
            // results reach the same adapters.
            new FetchAniVNTask(this, items, this).executeOnExecutor(fetchExecutor, chartUrl + "/danh-sach/xem-nhieu-nhat");
        }else if (v == mostFavoriteText){
            if (displayMode == 1){
                mostViewText.setBackgroundResource(R.drawable.bg_item_night);
                mostFavoriteText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                bestText.setBackgroundResource(R.drawable.bg_item_night);
                mostViewText.setTextColor(getResources().getColor(R.color.colorWhite));
                mostFavoriteText.setTextColor(getResources().getColor(R.color.colorWhite));
                bestText.setTextColor(getResources().getColor(R.color.colorWhite));
            }else {
                mostViewText.setBackgroundResource(R.drawable.bg_item_rect);
                mostFavoriteText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                bestText.setBackgroundResource(R.drawable.bg_item_rect);
                mostViewText.setTextColor(getResources().getColor(R.color.colorText));
                mostFavoriteText.setTextColor(getResources().getColor(R.color.colorText));
                bestText.setTextColor(getResources().getColor(R.color.colorText));
            }
            new FetchAniVNTask(this, items, this).executeOnExecutor(fetchExecutor, chartUrl + "/danh-sach/anime-yeu-thich");
        }else if (v == bestText){
            if (displayMode == 1){
                mostViewText.setBackgroundResource(R.drawable.bg_item_night);
                mostFavoriteText.setBackgroundResource(R.drawable.bg_item_night);
                bestText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                mostViewText.setTextColor(getResources().getColor(R.color.colorWhite));
                mostFavoriteText.setTextColor(getResources().getColor(R.color.colorWhite));
                bestText.setTextColor(getResources().getColor(R.color.colorWhite));
            }else {
                mostViewText.setBackgroundResource(R.drawable.bg_item_rect);
                mostFavoriteText.setBackgroundResource(R.drawable.bg_item_rect);
                bestText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                mostViewText.setTextColor(getResources().getColor(R.color.colorText));
                mostFavoriteText.setTextColor(getResources().getColor(R.color.colorText));
                bestText.setTextColor(getResources().getColor(R.color.colorText));
            }
            new FetchAniVNTask(this, items, this).executeOnExecutor(fetchExecutor, chartUrl + "/danh-sach/anime-hay-nhat");
        }
    }


    /**
     * Required by the implemented interfaces; this screen does nothing with it.
     */
    @Override
    public void onSliderLoaded(int totalItems) {

    }

    /**
     * The adapters receive this activity as their callback argument, and a tapped entry reaches
     * AppUtils.openVideoDetail through here.
     */
    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void onVideoPlay(MediaItem video) {

    }

    @Override
    public void onDataReady(ChapterRange ranges) {

    }

    /**
     * Both lists are hidden while a fetch is pending, so results from the previous tab are not
     * shown under the progress bar.
     */
    @Override
    public void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
        videoListS2.setVisibility(View.GONE);
    }

    /**
     * Shows the single-column list over itemsS2. It creates userRateAdapter on first use and
     * otherwise only notifies it, then scrolls to the top so the new results start at their first
     * entry. If itemsS2 is null or holds 0 entries, the list stays empty and a maintenance toast
     * appears. Any exception inside is swallowed.
     */
    @Override
    public void onEmpty() {
        try {
            loadingBar.setVisibility(View.GONE);
            videoList.setVisibility(View.VISIBLE);
            if (userRateAdapter != null) {
                userRateAdapter.notifyDataSetChanged();
                videoList.scrollToPosition(0);
            } else {
                userRateAdapter = new TopChartAdapter(this, itemsS2, this);
                videoList.setAdapter(userRateAdapter);
                videoList.scrollToPosition(0);
            }

            if (itemsS2 == null || itemsS2.size() <= 0) {
                Toast.makeText(this, R.string.sever_maintenance, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Another interface callback with no effect on this screen.
     */
    @Override
    public void onBannerLoaded(ChapterRange ranges) {

    }

    @Override
    public void onSliderPageChanged(int position) {

    }

    /**
     * Paging is not used here, so this callback does nothing.
     */
    @Override
    public void showLoadingMore() {

    }

    /**
     * Grid counterpart of onEmpty, reading items through timeAdapter. For example, if a fetch
     * leaves items with 0 entries, the grid is shown empty, the progress bar is hidden and the
     * maintenance toast appears. With 20 entries, the grid redraws and scrolls to entry 0 with no
     * toast.
     */
    @Override
    public void onVideosLoaded() {
        try {
            videoListS2.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            if (timeAdapter != null) {
                timeAdapter.notifyDataSetChanged();
                videoListS2.scrollToPosition(0);
            } else {
                timeAdapter = new TopChartAdapter2(this, items, this);
                videoListS2.setAdapter(timeAdapter);
                videoListS2.scrollToPosition(0);
            }

            if (items == null || items.size() <= 0) {
                Toast.makeText(this, R.string.sever_maintenance, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes both lists visible and creates or refreshes both adapters. Unlike the other two
     * callbacks, it neither scrolls, hides loadingBar nor shows a toast.
     */
    @Override
    public void onNewVideosUpdated() {
        try {
            videoList.setVisibility(View.VISIBLE);
            videoListS2.setVisibility(View.VISIBLE);
            if (timeAdapter != null){
                timeAdapter.notifyDataSetChanged();
            }else {
                timeAdapter = new TopChartAdapter2(this, items, this);
                videoListS2.setAdapter(timeAdapter);
            }

            if (userRateAdapter != null) {
                userRateAdapter.notifyDataSetChanged();
            } else {
                userRateAdapter = new TopChartAdapter(this, itemsS2, this);
                videoList.setAdapter(userRateAdapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * No handling here, so the views stay as the last callback left them.
     */
    @Override
    public void onLoadFailed() {

    }




    /**
     * The local topics array holds the two dialog labels. The listeners pass
     * TopChartActivity.this.items to the tasks. The night and day builders differ
     * in dialog style and in which time tab they highlight and fetch: the night one highlights the
     * week tab and fetches publish_date, the day one highlights the day tab and fetches
     * order=view. Cancel has no listener, so it only closes the dialog.
     */
    private void showFilterDialog() {
        final CharSequence[] topics = {getResources().getString(R.string.top_chart_time),
                getResources().getString(R.string.top_chart_user)};

        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_topic)
                    .setSingleChoiceItems(topics, selectedTab, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the group already selected skips all work and just dismisses
                            // the dialog, so no duplicate fetch starts.
                            if (selectedTab != which) {
                                selectedTab = which;
                                if (selectedTab == 0) {
                                    categoryLayout.setVisibility(View.VISIBLE);
                                    catAnimeLayout.setVisibility(View.GONE);
                                    userRateLayout.setVisibility(View.GONE);
                                    if (displayMode == 1){
                                        weekText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        monthText.setBackgroundResource(R.drawable.bg_item_night);
                                        yearText.setBackgroundResource(R.drawable.bg_item_night);
                                        dayText.setBackgroundResource(R.drawable.bg_item_night);
                                        weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        yearText.setTextColor(getResources().getColor(R.color.colorWhite));
                                    }else {
                                        weekText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        monthText.setBackgroundResource(R.drawable.bg_item_rect);
                                        yearText.setBackgroundResource(R.drawable.bg_item_rect);
                                        dayText.setBackgroundResource(R.drawable.bg_item_rect);
                                        weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        monthText.setTextColor(getResources().getColor(R.color.colorText));
                                        dayText.setTextColor(getResources().getColor(R.color.colorText));
                                        yearText.setTextColor(getResources().getColor(R.color.colorText));
                                    }
                                    // Switching to the time group shows the week tab as current
                                    // and loads its publish_date list into the shared items list.
                                    new FetchAnimeBTTask(TopChartActivity.this, TopChartActivity.this.items, TopChartActivity.this).executeOnExecutor(fetchExecutor, siteUrl + "/?order=publish_date");
                                }else if (selectedTab == 1){
                                    categoryLayout.setVisibility(View.GONE);
                                    catAnimeLayout.setVisibility(View.GONE);
                                    userRateLayout.setVisibility(View.VISIBLE);
                                    if (displayMode == 1){
                                        mostViewText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        mostFavoriteText.setBackgroundResource(R.drawable.bg_item_night);
                                        bestText.setBackgroundResource(R.drawable.bg_item_night);
                                        mostViewText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        mostFavoriteText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        bestText.setTextColor(getResources().getColor(R.color.colorWhite));
                                    }else {
                                        mostViewText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        mostFavoriteText.setBackgroundResource(R.drawable.bg_item_rect);
                                        bestText.setBackgroundResource(R.drawable.bg_item_rect);
                                        mostViewText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        mostFavoriteText.setTextColor(getResources().getColor(R.color.colorText));
                                        bestText.setTextColor(getResources().getColor(R.color.colorText));
                                    }
                                    // Switching to the user-rating group always opens on the
                                    // most-viewed path, matching the mostViewText highlight set
                                    // just above.
                                    new FetchAniVNTask(TopChartActivity.this, TopChartActivity.this.items, TopChartActivity.this).executeOnExecutor(fetchExecutor, chartUrl + "/danh-sach/xem-nhieu-nhat");
                                }
                            }
                            // The dialog closes after any choice, whether or not the group
                            // changed.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_topic)
                    .setSingleChoiceItems(topics, selectedTab, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedTab != which) {
                                selectedTab = which;
                                if (selectedTab == 0) {
                                    categoryLayout.setVisibility(View.VISIBLE);
                                    catAnimeLayout.setVisibility(View.GONE);
                                    userRateLayout.setVisibility(View.GONE);
                                    if (displayMode == 1){
                                        weekText.setBackgroundResource(R.drawable.bg_item_night);
                                        monthText.setBackgroundResource(R.drawable.bg_item_night);
                                        yearText.setBackgroundResource(R.drawable.bg_item_night);
                                        dayText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        yearText.setTextColor(getResources().getColor(R.color.colorWhite));
                                    }else {
                                        weekText.setBackgroundResource(R.drawable.bg_item_rect);
                                        monthText.setBackgroundResource(R.drawable.bg_item_rect);
                                        yearText.setBackgroundResource(R.drawable.bg_item_rect);
                                        dayText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        weekText.setTextColor(getResources().getColor(R.color.colorText));
                                        monthText.setTextColor(getResources().getColor(R.color.colorText));
                                        dayText.setTextColor(getResources().getColor(R.color.colorText));
                                        yearText.setTextColor(getResources().getColor(R.color.colorText));
                                    }
                                    // In the day-styled dialog, returning to the time group
                                    // reloads order=view, matching the dayText highlight set
                                    // above.
                                    new FetchAnimeBTTask(TopChartActivity.this, TopChartActivity.this.items, TopChartActivity.this).executeOnExecutor(fetchExecutor, siteUrl + "/?order=view");
                                }else if (selectedTab == 1){
                                    categoryLayout.setVisibility(View.GONE);
                                    catAnimeLayout.setVisibility(View.GONE);
                                    userRateLayout.setVisibility(View.VISIBLE);
                                    if (displayMode == 1){
                                        mostViewText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        mostFavoriteText.setBackgroundResource(R.drawable.bg_item_night);
                                        bestText.setBackgroundResource(R.drawable.bg_item_night);
                                        mostViewText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        mostFavoriteText.setTextColor(getResources().getColor(R.color.colorWhite));
                                        bestText.setTextColor(getResources().getColor(R.color.colorWhite));
                                    }else {
                                        mostViewText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                                        mostFavoriteText.setBackgroundResource(R.drawable.bg_item_rect);
                                        bestText.setBackgroundResource(R.drawable.bg_item_rect);
                                        mostViewText.setTextColor(getResources().getColor(R.color.colorText));
                                        mostFavoriteText.setTextColor(getResources().getColor(R.color.colorText));
                                        bestText.setTextColor(getResources().getColor(R.color.colorText));
                                    }
                                    new FetchAniVNTask(TopChartActivity.this, TopChartActivity.this.items, TopChartActivity.this).executeOnExecutor(fetchExecutor, chartUrl + "/danh-sach/xem-nhieu-nhat");
                                }
                            }
                            // The day-styled dialog also closes after any choice.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }
}
