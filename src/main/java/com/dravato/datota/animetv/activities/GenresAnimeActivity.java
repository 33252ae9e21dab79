/*
 * Lists anime by genre in a three-column grid, with a horizontal strip of page buttons and dialogs
 * for choosing another genre or page. loadGenres builds a first-page listing URL for each genre
 * from a configured domain. Every fetch, whether AnimeCategoryTask, AnimeListTask or
 * AnimeListLoader2, runs on one single-thread executor and is handed the shared movies and pages
 * lists, with this activity as its callback. Among the listener methods, onSliderLoaded and
 * onSliderPageChanged record pageCount and attach or refresh adapters over those same lists.
 * currentPage, genreIndex and pageCount hold the selection that the next request is built from.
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

public class GenresAnimeActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, DataLoadListener,HomeView,VideoActionListener {

    private TextView optionText;
    private ImageView optionIcon;
    /**
     * Set only by onSliderLoaded and onSliderPageChanged, and reset to 0 on a genre change; it
     * sizes the page dialog, so while it is 0 that dialog lists no pages.
     */
    private int pageCount = 0;
    private LinearLayout mainLayout;
    private ProgressBar loadingBar;

    private RecyclerView pageList;
    private ChapterAdapter2 pageAdapter;
    /**
     * Episode items reused as page buttons; each name is either a page number or ">>", and each
     * link is that page's URL.
     */
    private ArrayList<Episode> pages;
    /**
     * 1-based; compared with button names and used to preselect the dialog row currentPage - 1.
     */
    private int currentPage = 1;
    /**
     * Indexes genreLabels and englishGenreSlugs together, and its decimal string is the key into
     * pageUrls.
     */
    private int genreIndex = 0;
    private MovieListAdapter movieAdapter;
    private ArrayList<MediaItem> movies;
    private RecyclerView videoList;
    private Tracker tracker;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int displayMode;  //0:day     1:night
    /**
     * Maps each genre index, as a string ("0", "1", ...), to that genre's first-page URL; entries
     * are never changed after loadGenres.
     */
    private HashMap<String, String> pageUrls;
    private RelativeLayout headerMenu;
    private String genreBaseUrl;
    /**
     * With one thread, fetches run one after another in the order submitted.
     */
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    // create acitvity
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_anime);
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.type_anime_up);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // shared preferences
        loadPreferences();
        // init view
        initViews();
        // load genres
        loadGenres();
        // set listeners
        setListeners();
        // apply night mode
        applyNightMode(displayMode);
    }
    // load shared preferences
    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);  //0:day     1:night
    }
    // apply night mode
    private void applyNightMode(int mode) {
        // Needs the views found by initViews, which is why onCreate calls it last; only mode 1
        // recolours anything.
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            headerMenu.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }
    // resum activity
    @Override
    protected void onResume() {

        super.onResume();
        tracker.setScreenName("GenreAnimeActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        // shutdown() still lets already submitted fetches run but accepts no new ones.
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    // findview
    private void initViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideo);
        pageList = (RecyclerView) findViewById(R.id.rvPage);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        optionText = (TextView) findViewById(R.id.tvOption);
        optionIcon = (ImageView) findViewById(R.id.ivOption);
        mainLayout = (LinearLayout) findViewById(R.id.lnMain);
        headerMenu = (RelativeLayout) findViewById(R.id.lnHeaderMenu);
        // Three columns per row; the grid itself is not nested-scrolled and keeps no off-screen
        // view cache.
        videoList.setLayoutManager(new GridLayoutManager(this, 3));
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);
        pageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();
        // The page strip stays hidden until onSliderLoaded or onSliderPageChanged finds page
        // items.
        pageList.setVisibility(View.GONE);
    }
    // load list filter by genre
    private void loadGenres() {
        // These list instances are passed to every task and adapter and are never replaced, so
        // adapters show whatever the lists hold when notified.
        movies = new ArrayList<MediaItem>();
        pages = new ArrayList<Episode>();
        pageUrls=new HashMap<>();
        genreBaseUrl =RemoteConfigKt.getConfigDomain5();
        // For index i the URL is base + "/the-loai/" + slug + "-" + (i + 1) + "/trang-1.html";
        // e.g. index 2 with slug "s" gives base/the-loai/s-3/trang-1.html.
        for (int i = 0; i< SearchMovieActivity.englishGenreSlugs.length; i++){
            pageUrls.put(i + "", genreBaseUrl+"/the-loai/"+SearchMovieActivity.englishGenreSlugs[i] +"-" + (i+1) + "/trang-1.html");
        }
        // Label 0 matches the initial genreIndex of 0.
        optionText.setText(SearchMovieActivity.genreLabels[0]);
        // The first fetch gets the genre key "0" and the URL map rather than an explicit URL
        // argument.
        new AnimeCategoryTask(this, movies, this, pageCount, pages, genreIndex + "", pageUrls,0).executeOnExecutor(fetchExecutor);
    }
    // set listeners
    private void setListeners() {
        optionText.setOnClickListener(this);
        optionIcon.setOnClickListener(this);
    }
    // click on item
    @Override
    public void onClick(View v) {
        // The label and its icon both open the same genre dialog.
        if (v == optionText) {
            showGenreDialog();
        } else if (v == optionIcon) {
            showGenreDialog();
        }
    }
    // select menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.searchAnime) {
            startActivity(new Intent(this, SearchMovieActivity.class));
        }
        finish();
        return super.onOptionsItemSelected(item);
    }
    // create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_anime, menu);
        return true;
    }

    // select item on video
    @Override
    public void onVideoFavorite(MediaItem video) {

        // Tapping a grid item opens its detail screen; onVideoPlay below does nothing.
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void onVideoPlay(MediaItem video) {

    }
    // select page
    @Override
    public void onItemSelected(Episode page) {
        // A ">>" button opens the page dialog instead of loading anything; any other non-numeric
        // name makes parseInt throw, which the empty catch absorbs.
        try {
            if (page.getName().equals(">>")) {
                pageAdapter.setSelectedIndex(4);
                pageAdapter.notifyDataSetChanged();
                showPageDialog();
            } else {
                // Selecting the page already shown does nothing; for another page the highlight
                // goes to the last button when it is the final page, otherwise to index
                // currentPage - 1, e.g. page 3 highlights index 2.
                if (currentPage != Integer.parseInt(page.getName())) {
                    currentPage = Integer.parseInt(page.getName());
                    if (currentPage == pageCount) {
                        pageAdapter.setSelectedIndex(pages.size() - 1);
                    } else {
                        pageAdapter.setSelectedIndex((currentPage - 1));
                    }
                    pageAdapter.notifyDataSetChanged();
                    // The loader is given the button's own link as the URL to fetch.
                    new AnimeListLoader2(this, movies, this, currentPage, genreIndex,0)
                            .executeOnExecutor(fetchExecutor, page.getLink());
                }
            }
        } catch (Exception e) {
        }
    }
    @Override
    public void onItemSelected(Episode ep, int pos) {

    }
    // show dialog to select page
    private void showPageDialog() {
        // Rows read "1" to pageCount, and the row for currentPage is preselected.
        CharSequence values[] = new CharSequence[pageCount];
        for (int i = 0; i < pageCount; i++) {
            values[i] = (i + 1) + "";
        }
        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_page)
                    .setSingleChoiceItems(values, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentPage != which + 1) {
                                currentPage = which + 1;
                                new AnimeListLoader2(GenresAnimeActivity.this, movies, GenresAnimeActivity.this,
                                        currentPage, genreIndex, 0)
                                        .executeOnExecutor(fetchExecutor,
                                                pageUrls.get(genreIndex + "").substring(0,pageUrls.get(genreIndex + "").lastIndexOf("/"))+"/trang-" + currentPage+".html");
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            // Same as the night branch except for the dialog style.
            new AlertDialog.Builder(GenresAnimeActivity.this).setTitle(R.string.select_page)
                    .setSingleChoiceItems(values, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentPage != which + 1) {
                                currentPage = which + 1;
                                new AnimeListLoader2(GenresAnimeActivity.this, movies, GenresAnimeActivity.this,
                                        currentPage, genreIndex, 0)
                                        .executeOnExecutor(fetchExecutor,
                                                pageUrls.get(genreIndex + "").substring(0,
                                                pageUrls.get(genreIndex + "").lastIndexOf("/"))+"/trang-" + currentPage+".html");
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }
    // show dialog to select genre
    private void showGenreDialog() {
        // The dialog lists genres in the same order as the indices used for pageUrls.
        CharSequence values[] = new CharSequence[SearchMovieActivity.genreLabels.length];
        for (int i = 0; i < SearchMovieActivity.genreLabels.length; i++) {
            values[i] = SearchMovieActivity.genreLabels[i];
        }
        if (displayMode == 1) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_anime)
                    .setSingleChoiceItems(values, genreIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the current genre only closes the dialog; a new genre resets
                            // currentPage to 1 and pageCount to 0 before the fetch, so the task
                            // receives 0.
                            if (genreIndex != which) {
                                genreIndex = which;
                                currentPage = 1;
                                pageCount = 0;
                                optionText.setText(SearchMovieActivity.genreLabels[which]);
                                new AnimeListTask(GenresAnimeActivity.this, movies, GenresAnimeActivity.this,
                                        pageCount, pages, genreIndex + "", pageUrls, 0)
                                        .executeOnExecutor(fetchExecutor, pageUrls.get(genreIndex + ""));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            // Same as the night branch except for the dialog style.
            new AlertDialog.Builder(GenresAnimeActivity.this).setTitle(R.string.select_anime)
                    .setSingleChoiceItems(values, genreIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (genreIndex != which) {
                                genreIndex = which;
                                currentPage = 1;
                                pageCount = 0;
                                optionText.setText(SearchMovieActivity.genreLabels[which]);
                                new AnimeListTask(GenresAnimeActivity.this, movies, GenresAnimeActivity.this,
                                        pageCount, pages, genreIndex + "", pageUrls, 0)
                                        .executeOnExecutor(fetchExecutor, pageUrls.get(genreIndex + ""));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    @Override
    public void showLoading() {
        // The grid is hidden while loading, and the callbacks below show it again.
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingMore() {

    }

    /**
     * Whatever movies holds is still shown, creating the adapter on first use; the not-found toast
     * appears only when the list is empty.
     */
    @Override
    public void onLoadFailed() {
        videoList.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        if (movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onDataReady(ChapterRange range) {

    }

    @Override
    public void onBannerLoaded(ChapterRange range) {

    }

    /**
     * Creates the grid adapter on first use and afterwards only notifies it, since it already
     * wraps the shared movies list.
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

    @Override
    public void onVideosLoaded() {

    }

    @Override
    public void onEmpty() {

    }

    /**
     * Builds new adapters every time, so any earlier page highlight is discarded; an empty pages
     * list hides the strip, and an empty movies list hides the grid and shows the not-found toast.
     */
    @Override
    public void onSliderLoaded(int count) {
        pageCount = count;
        if (pages != null && pages.size() > 0) {
            pageAdapter = new ChapterAdapter2(this, pages, this);
            pageList.setAdapter(pageAdapter);
            pageList.setVisibility(View.VISIBLE);
        } else {
            pageList.setVisibility(View.GONE);
        }
        if (movies!=null && movies.size() > 0) {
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
     * Unlike onSliderLoaded, this reuses existing adapters, and an existing page strip has its
     * highlight moved back to index 0.
     */
    @Override
    public void onSliderPageChanged(int count) {
        pageCount = count;
        videoList.setVisibility(View.VISIBLE);
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        if (pageAdapter == null) {
            if (pages != null && pages.size() > 0) {
                pageAdapter = new ChapterAdapter2(this, pages, this);
                pageList.setAdapter(pageAdapter);
                pageList.setVisibility(View.VISIBLE);
            } else {
                pageList.setVisibility(View.GONE);
            }
        }else{
            pageAdapter.setSelectedIndex(0);
            pageAdapter.notifyDataSetChanged();
        }
        // The grid stays visible even when empty; only the toast reports that nothing was found.
        if (movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }
}
