/*
 * Shows a three-column grid of anime for one season chosen from a fixed list, with a horizontal
 * page strip for seasons that span several pages. onCreate reads the display mode, binds views,
 * builds per-season URLs from remotely configured domains and starts a background load of the
 * first season. Background tasks fill the shared movies and pages lists in place, then call back
 * into showLoading, onSliderLoaded, onSliderPageChanged or onVideosLoaded, which attach or refresh
 * adapters. Picking a season resets paging and loads that season's list. Picking a page, from the
 * strip or the page dialog, loads that page of the current season, with selectedSeason,
 * currentPage and pageCount as the state every path reads and updates.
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
import android.widget.ImageView;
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
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AnimeCategoryTask;
import unnamed.AnimeListLoader2;
import unnamed.AnimeListTask;
import unnamed.ChapterAdapter2;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.Episode;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieListAdapter;
import unnamed.RemoteConfigKt;
import unnamed.AppUtils;
import unnamed.VideoActionListener;
import unnamed.VideoItemListener;

/**
 * show Anime in all season from anime vietsub
 */

public class AnimeSeasonActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, DataLoadListener, HomeView, VideoActionListener {
    /**
     * Result grid; showLoading hides it and each load callback shows it again.
     */
    private RecyclerView videoList;
    /**
     * Page-number strip, kept hidden until a callback finds entries in pages.
     */
    private RecyclerView pageList;
    private ProgressBar loadingBar;
    private TextView optionText;
    private ImageView optionIcon;

    private LinearLayout mainLayout;
    private RelativeLayout headerMenuLayout;

    /**
     * Created once in loadSeasonData and handed to every task, which fills them in place; the
     * adapters hold these same list objects, so callbacks only notify or reattach, and swapping in
     * new lists would leave tasks and adapters on the old ones.
     */
    private ArrayList<MediaItem> movies;
    private ArrayList<Episode> pages;
    private MovieListAdapter movieAdapter;
    private ChapterAdapter2 pageAdapter;

    /**
     * Tasks receive this int by value, so it only changes through onSliderLoaded and
     * onSliderPageChanged; showPageDialog sizes its choices from it.
     */
    private int pageCount = 0;//number of page of selected season
    /**
     * One-based page number, compared against the parsed strip labels and dialog choices.
     */
    private int currentPage = 1;
    /**
     * Index shared by tagPaths, quarterPaths and the labels in showSeasonDialog, and turned into
     * the string key for the URL maps.
     */
    private int selectedSeason = 0;//selected season
    /**
     * Order must match quarterPaths and the dialog labels, because all three are addressed by the
     * same index; index 0 pairs with the default label set in loadSeasonData.
     */
    private String [] tagPaths={"/tag/summer+2018.html","/tag/winter+2018.html",
            "/tag/fall+2017.html","/tag/summer+2017.html","/tag/spring+2017.html","/tag/winter+2017.html",
            "/tag/fall+2016.html","/tag/summer+2016.html","/tag/spring+2016.html","/tag/winter+2016.html",
            "/tag/fall+2015.html","/tag/summer+2015.html","/tag/spring+2015.html","/tag/winter+2015.html",
            "/tag/fall+2014.html","/tag/summer+2014.html","/tag/spring+2014.html","/tag/winter+2014.html",
            "/tag/fall+2013.html","/tag/summer+2013.html","/tag/spring+2013.html","/tag/winter+2013.html"};
    /**
     * Same order as tagPaths, so index 1 pairs with the winter 2018 tag and the q2 2018 path.
     */
    private String [] quarterPaths={"q3%202018.html","q2%202018.html",
            "q4%202017.html","q3%202017.html","q2%202017.html","q1%202017.html",
            "q4%202016.html","q3%202016.html","q2%202016.html","q1%202016.html",
            "q4%202015.html","q3%202015.html","q2%202015.html","q1%202015.html",
            "q4%202014.html","q3%202014.html","q2%202014.html","q1%202014.html",
            "q4%202013.html","q3%202013.html","q2%202013.html","q1%202013.html"};
    /**
     * Keys are the decimal strings "0" to "21"; the map stays empty when no tag domain is
     * configured.
     */
    private HashMap<String, String> tagUrls;
    /**
     * Static, so it is reached through the class; each loadSeasonData replaces it with a new map
     * filled the same way as tagUrls.
     */
    public static HashMap<String, String> quarterUrls;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * A value of 1 selects night colors and the night dialog style; any other value keeps the
     * defaults.
     */
    private int displayMode;

    private Tracker tracker;
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_season);

        MyApplication application = (MyApplication)getApplication();
        tracker = application.getTracker();

        if (getSupportActionBar()!=null){
            getSupportActionBar().setTitle(getResources().getString(R.string.anime_season_up));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable((new ColorDrawable(getResources().getColor(R.color.colorPrimary))));
        }
        // Order matters: displayMode must be read before theming, views must be bound before
        // loadSeasonData writes optionText, and applyNightTheme colors layouts that bindViews
        // looked up.
        loadPreferences();
        bindViews();
        loadSeasonData();
        bindClickListeners();
        applyNightTheme(displayMode);
    }

    private void loadPreferences() {
        preferences=getSharedPreferences("AnimeVietSub",MODE_PRIVATE);
        preferencesEditor=preferences.edit();

        // Falls back to 0, the day look, when the key was never stored.
        displayMode=preferences.getInt("display_mode",0);
    }

    private void applyNightTheme(int themeMode) {
        // Only mode 1 changes anything; otherwise the layout colors and the primary-colored action
        // bar set in onCreate stay.
        if (themeMode==1){
            if (getSupportActionBar()!=null){
                getSupportActionBar().setBackgroundDrawable((new ColorDrawable(getResources().getColor(R.color.night_bg_main))));
            }

            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            headerMenuLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, so coming back from another screen reports a new view.
        tracker.setScreenName("AnimeSeasonActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    private void bindViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideo);
        pageList = (RecyclerView) findViewById(R.id.rvPage);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);

        optionText = (TextView) findViewById(R.id.tvOption);
        optionIcon = (ImageView) findViewById(R.id.ivOption);

        mainLayout = (LinearLayout)findViewById(R.id.lnMain);
        headerMenuLayout = (RelativeLayout)findViewById(R.id.lnHeaderMenu);

        // Three movie cards per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(gridLayoutManager);
        // With a cache of 0, off-screen rows skip the view cache and are rebound each time they
        // return.
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);

        LinearLayoutManager llmPage = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageList.setLayoutManager(llmPage);
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();
        // Stays gone until onSliderLoaded or onSliderPageChanged finds page entries.
        pageList.setVisibility(View.GONE);
    }

    private void loadSeasonData() {
        movies = new ArrayList<MediaItem>();
        pages = new ArrayList<Episode>();

        tagUrls=new HashMap<>();
        quarterUrls=new HashMap<>();

        // Both domains come from remote config; a null or empty value leaves its map empty.
        String tagDomain=RemoteConfigKt.getConfigDomain5();
        String quarterDomain=RemoteConfigKt.getSearchMovieApi3();

        if (tagDomain!=null && !tagDomain.isEmpty()){
            for (int i=0;i<tagPaths.length;i++){
                // For i = 2 the key is "2" and the value is the tag domain followed by
                // "/tag/fall+2017.html".
                tagUrls.put(i+"",tagDomain+tagPaths[i]);
            }
        }

        if (quarterDomain!=null && !quarterDomain.isEmpty()){
            for (int i=0;i<quarterPaths.length;i++){
                quarterUrls.put(i+"",quarterDomain+quarterPaths[i]);
            }
        }

        // Matches selectedSeason 0, the first entry of tagPaths.
        optionText.setText(getResources().getString(R.string.summer)+" 2018");

        // First load goes through AnimeCategoryTask with the season key and URL map instead of a
        // URL argument; pageCount is still 0 here, and the results arrive through the listener
        // callbacks below.
        new AnimeCategoryTask(this, movies, this, pageCount, pages, selectedSeason+"", tagUrls,1).executeOnExecutor(fetchExecutor);
    }
    private void bindClickListeners() {
        optionText.setOnClickListener(this);
        optionIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both the label and its icon open the same season picker.
        if (v==optionText||v==optionIcon){
            showSeasonDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.searchAnime){
            // After starting search, execution still reaches finish, which runs for every item
            // including the up arrow, so this screen closes whichever item was chosen.
            startActivity(new Intent(this,SearchMovieActivity.class));
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search,menu);
        // Returning true makes the inflated search menu visible.
        return true;
    }

    @Override
    public void onVideoFavorite(MediaItem videoItem) {
        // Opens the detail screen for the tapped item through AppUtils.
        AppUtils.openVideoDetail(this,videoItem);
    }

    @Override
    public void onItemSelected(Episode page) {
        try {
            // The ">>" entry loads nothing itself: it highlights strip position 4 and opens the
            // full page list.
            if (page.getName().equals(">>")){
                pageAdapter.setSelectedIndex(4);
                pageAdapter.notifyDataSetChanged();
                showPageDialog();
            }else {
                // Any other label is parsed as a page number, and tapping the page already shown
                // does nothing. A parse failure lands in the catch below and leaves the state
                // untouched.
                if (currentPage!=Integer.parseInt(page.getName())){
                    currentPage=Integer.parseInt(page.getName());
                    // With pageCount 12, tapping "12" highlights the last strip entry, while
                    // tapping "3" highlights position 2.
                    if (currentPage==pageCount){
                        pageAdapter.setSelectedIndex(pages.size()-1);
                    } else {
                        pageAdapter.setSelectedIndex(currentPage-1);
                    }
                    pageAdapter.notifyDataSetChanged();

                    // Loads the chosen page from the link carried by the strip entry rather than
                    // building a URL.
                    new AnimeListLoader2(this,movies,this,currentPage,selectedSeason,1).executeOnExecutor(fetchExecutor,page.getLink());
                }
            }
        }
        catch (Exception e){

        }
    }

    private void showPageDialog(){
        // One choice per page, labelled "1" to pageCount; with pageCount 0 the list is empty. The
        // current page is preselected at index currentPage - 1.
        CharSequence[] pagesId = new CharSequence[pageCount];
        for(int i = 0; i < pageCount; i++)
        {
            pagesId[i] = (i+1) + "";
        }
        if (displayMode==1){
            new AlertDialog.Builder(this,R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(pagesId, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Choosing the page already shown only dismisses the dialog.
                            if (currentPage != (which+1)){
                                currentPage = which+1;
                                // The page URL is derived from the season URL:
                                // ".../tag/summer+2018.html" with ".html" removed plus
                                // "/trang-3.html" gives ".../tag/summer+2018/trang-3.html" for
                                // page 3.
                                new AnimeListLoader2(AnimeSeasonActivity.this,movies,AnimeSeasonActivity.this,currentPage,selectedSeason,1).executeOnExecutor(fetchExecutor,(tagUrls.get(selectedSeason+"")).replaceAll(".html","")+"/trang-"+currentPage+".html");
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel,null)
                    .create()
                    .show();
        } else {
            // Same behavior as the night branch, differing only in dialog style; changes to one
            // handler need the same change in the other.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(pagesId, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (currentPage != (which+1)){
                                currentPage = which+1;
                                new AnimeListLoader2(AnimeSeasonActivity.this,movies,AnimeSeasonActivity.this,currentPage,selectedSeason,1).executeOnExecutor(fetchExecutor,(tagUrls.get(selectedSeason+"")).replaceAll(".html","")+"/trang-"+currentPage+".html");
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel,null)
                    .create()
                    .show();
        }
    }

    private void showSeasonDialog(){
        // Label order must match tagPaths and quarterPaths, since the chosen index becomes
        // selectedSeason and the map key.
        final CharSequence[] seasons = {getResources().getString(R.string.summer)+" 2018",
                getResources().getString(R.string.winter)+" 2018",
                getResources().getString(R.string.autumn)+" 2017",
                getResources().getString(R.string.summer)+" 2017",
                getResources().getString(R.string.spring)+" 2017",
                getResources().getString(R.string.winter)+" 2017",
                getResources().getString(R.string.autumn)+" 2016",
                getResources().getString(R.string.summer)+" 2016",
                getResources().getString(R.string.spring)+" 2016",
                getResources().getString(R.string.winter)+" 2016",
                getResources().getString(R.string.autumn)+" 2015",
                getResources().getString(R.string.summer)+" 2015",
                getResources().getString(R.string.spring)+" 2015",
                getResources().getString(R.string.winter)+" 2015",
                getResources().getString(R.string.autumn)+" 2014",
                getResources().getString(R.string.summer)+" 2014",
                getResources().getString(R.string.spring)+" 2014",
                getResources().getString(R.string.winter)+" 2014",
                getResources().getString(R.string.autumn)+" 2013",
                getResources().getString(R.string.summer)+" 2013",
                getResources().getString(R.string.spring)+" 2013",
                getResources().getString(R.string.winter)+" 2013"
        };
        if (displayMode==1){
            new AlertDialog.Builder(this,R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_season)
                    .setSingleChoiceItems(seasons, selectedSeason, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-selecting the current season only dismisses the dialog.
                            if (selectedSeason!=which){
                                selectedSeason=which;
                                // Paging is reset before the load so the callbacks rebuild the
                                // strip from the new season's page list.
                                pageCount=0;//number of page of selected season
                                currentPage=1;
                                pages.clear();
                                if (pageAdapter!=null) pageAdapter.notifyDataSetChanged();
                                optionText.setText(seasons[which]);

                                // Unlike the first load, AnimeListTask receives the season URL as
                                // its execute argument.
                                new AnimeListTask(AnimeSeasonActivity.this, movies, AnimeSeasonActivity.this, pageCount, pages, selectedSeason+"", tagUrls,1).executeOnExecutor(fetchExecutor,tagUrls.get(selectedSeason+""));
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel,null)
                    .create().show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_season)
                    .setSingleChoiceItems(seasons, selectedSeason, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedSeason!=which){
                                selectedSeason=which;
                                // Same reset as the night branch; the two handlers must stay
                                // alike.
                                pageCount=0;//number of page of selected season
                                currentPage=1;
                                pages.clear();
                                if (pageAdapter!=null) pageAdapter.notifyDataSetChanged();
                                optionText.setText(seasons[which]);

                                // Same season load as the night branch.
                                new AnimeListTask(AnimeSeasonActivity.this, movies, AnimeSeasonActivity.this, pageCount, pages, selectedSeason+"", tagUrls,1).executeOnExecutor(fetchExecutor,tagUrls.get(selectedSeason+""));
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel,null)
                    .create().show();
        }
    }

    @Override
    public void showLoading() {
        // The grid is hidden while a load runs and shown again by whichever callback finishes it.
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    @Override
    public void onVideosLoaded() {
        videoList.setVisibility(View.VISIBLE);
        // The adapter is built on the first result and reused afterwards, since it already holds
        // the shared movies list.
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        // An empty result still shows the grid, plus a not-found toast.
        if (movies.size()<=0){
            Toast.makeText(this,R.string.not_found_movie,Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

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

    @Override
    public void onSliderLoaded(int count) {
        // Always builds fresh adapters, so a new season starts with the strip's default highlight.
        pageCount = count;
        if (pages != null && pages.size() > 0) {
            pageAdapter = new ChapterAdapter2(this, pages, this);
            pageList.setAdapter(pageAdapter);

            pageList.setVisibility(View.VISIBLE);
        } else {
            pageList.setVisibility(View.GONE);
        }
        // With no movies the grid stays hidden and the not-found toast is shown.
        if (movies != null && movies.size() > 0) {
            videoList.setVisibility(View.VISIBLE);
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        } else {
            videoList.setVisibility(View.GONE);
            Toast.makeText(this,R.string.not_found_movie,Toast.LENGTH_SHORT).show();
        }

        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onBannerLoaded(ChapterRange item) {

    }

    @Override
    public void onSliderPageChanged(int count) {
        // Keeps any existing adapters and only notifies them, so the grid's scroll state and the
        // strip instance survive a page change.
        pageCount = count;
        videoList.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }

        /*Begin: page list*/
        if (pageAdapter == null) {
            // The strip adapter is only created here when no earlier callback built one.
            if (pages != null && pages.size() > 0) {
                pageAdapter = new ChapterAdapter2(this, pages, this);
                pageList.setAdapter(pageAdapter);

                pageList.setVisibility(View.VISIBLE);
            } else {
                pageList.setVisibility(View.GONE);
            }
        } else {
            // An existing strip gets its highlight moved back to the first entry.
            pageAdapter.setSelectedIndex(0);
            pageAdapter.notifyDataSetChanged();
        }
        /*End: page list*/
        if (movies.size()<=0){
            Toast.makeText(this,R.string.not_found_movie,Toast.LENGTH_SHORT).show();
        }
        // Clears the spinner that showLoading turned on.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemSelected(Episode chapter, int position) {

    }

    @Override
    public void onVideoPlay(MediaItem videoItem) {

    }

    @Override
    public void onLoadFailed() {
        // AnimeListLoader2 ends every strip or dialog page load here.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onDataReady(ChapterRange response) {

    }

    @Override
    public void showLoadingMore() {

    }
}
