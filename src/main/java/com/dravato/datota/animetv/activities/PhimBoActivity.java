/*
 * Lists series titles in a three-column grid, with a horizontal strip of page numbers and a choice
 * between two remote servers. A list task fills the shared movies and pages lists and calls back
 * onSliderLoaded, which builds both adapters. Picking a strip entry or a page in the dialog starts
 * a page loader for the current server, and choosing the other server resets the page state and
 * reloads the first list. currentPage, pageCount and serverIndex are shared by these callbacks and
 * the dialog listeners, and every fetch goes through one single-thread executor, so requests run
 * one at a time in the order made.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AnimeBtListTask;
import unnamed.AnimeCatalogLoader;
import unnamed.AnimeVnLoader;
import unnamed.AppUtils;
import unnamed.ChapterAdapter2;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.Episode;
import unnamed.HomeView;
import unnamed.LoadMovieListTask;
import unnamed.MediaItem;
import unnamed.MovieListAdapter;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.VideoItemListener;

public class PhimBoActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, DataLoadListener, HomeView, VideoActionListener {
    private RecyclerView movieList;
    private ProgressBar loadingBar;
    /**
     * Shared with movieAdapter and every load task; after a task reports back, the adapter is
     * rebuilt or notified rather than handed a new list.
     */
    private ArrayList<MediaItem> movies;
    private MovieListAdapter movieAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView pageList;
    /**
     * Strip entries filled by the list tasks and shared with pageAdapter; cleared when the server
     * changes.
     */
    private ArrayList<Episode> pages;
    private ChapterAdapter2 pageAdapter;
    private LinearLayoutManager pageLayoutManager;
    /**
     * Total pages as reported to onSliderLoaded; 0 until then, so the page dialog lists no pages
     * before the first load reports.
     */
    private int pageCount;
    /**
     * 1-based number of the page shown; strip and dialog indexes are this minus 1.
     */
    private int currentPage;
    /**
     * 0 selects the first server (serverOneUrl and its loaders), 1 the second; the server dialog
     * offers only these two.
     */
    private int serverIndex;
    private Tracker tracker;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int displayMode;
    private RelativeLayout mainLayout;
    private String serverOneUrl;
    private String serverTwoUrl;
    /**
     * One worker thread: a page picked while another fetch runs waits its turn instead of filling
     * movies at the same time.
     */
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Starts on page 1 of server 0 with no known page count.
     */
    public PhimBoActivity() {
        this.pageCount = 0;
        this.currentPage = 1;
        this.serverIndex = 0;
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phim_bo);
        this.tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.series_movie);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // loadPreferences comes first because it sets prefs, prefsEditor and displayMode used
        // below; loadViews must precede loadMovies and applyNightMode, which both use the views.
        loadPreferences();
        loadViews();
        loadMovies();
        setupListeners();
        applyNightMode(displayMode);
        // The guide appears while the "guide_phim_bo" flag is false or missing; this class never
        // writes the flag itself, it only passes the editor and key along.
        if (!this.prefs.getBoolean("guide_phim_bo", false)) {
            AppUtils.showGuideDialog(this, displayMode, prefsEditor, "guide_phim_bo");
        }

    }

    private void loadPreferences() {
        this.prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.displayMode = this.prefs.getInt("display_mode", 0);
    }

    private void applyNightMode(int displayMode) {
        // 1 is the night display mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            this.mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            this.pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    protected void onResume() {
        super.onResume();
        this.tracker.setScreenName("PhimBoActivity");
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected void onDestroy() {
        // shutdown refuses new submissions, but a fetch already queued or running still runs to
        // completion.
        this.fetchExecutor.shutdown();
        super.onDestroy();
    }

    private void loadViews() {
        this.movieList = findViewById(R.id.rvVideo);
        this.loadingBar = findViewById(R.id.pbLoading);
        this.pageList = findViewById(R.id.rvPage);
        this.mainLayout = findViewById(R.id.rlMain);
        this.layoutManager = new GridLayoutManager(this, 3);
        this.movieList.setLayoutManager(this.layoutManager);
        this.movieList.setItemViewCacheSize(0);
        this.movieList.hasFixedSize();
        this.movieList.setNestedScrollingEnabled(false);
        // The page strip is horizontal. It stays hidden until
        // onSliderLoaded finds page entries.
        this.pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.pageList.setLayoutManager(this.pageLayoutManager);
        this.pageList.setItemViewCacheSize(0);
        this.pageList.hasFixedSize();
        this.pageList.setVisibility(View.GONE);
    }

    private void loadMovies() {
        this.movies = new ArrayList<>();
        this.pages = new ArrayList<>();
        // Both server base URLs are read once here; the page dialog builds its page URLs from
        // them.
        this.serverOneUrl = RemoteConfigKt.getConfigDomain3();
        this.serverTwoUrl = RemoteConfigKt.getConfigDomain4();
        // pageCount is still 0 at this point; the real total arrives later through
        // onSliderLoaded(totalPage).
        new AnimeBtListTask(this, this.movies, this, this.pageCount, this.pages, "/danh-sach/phim-bo.html", 0).executeOnExecutor(this.fetchExecutor, new String[0]);
    }

    private void setupListeners() {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow and any item not listed fall to default and close the screen.
        switch (item.getItemId()) {
            case R.id.searchAnime:
                startActivity(new Intent(this, SearchMovieActivity.class));
                break;
            case R.id.serverAime:
                showServerDialog();
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_aime, menu);
        return true;
    }

    public void onVideosLoaded() {
    }

    public void onNewVideosUpdated() {
        this.movieList.setVisibility(View.VISIBLE);
        // Creates the adapter if no onSliderLoaded call has built one yet; either way it shows the
        // shared movies list.
        if (this.movieAdapter != null) {
            this.movieAdapter.notifyDataSetChanged();
        } else {
            this.movieAdapter = new MovieListAdapter(this, this.movies, this);
            this.movieList.setAdapter(this.movieAdapter);
        }
    }

    public void onEmpty() {

    }

    public void onLoadFailed() {
        this.movieList.setVisibility(View.VISIBLE);
        if (this.movieAdapter != null) {
            this.movieAdapter.notifyDataSetChanged();
        } else {
            this.movieAdapter = new MovieListAdapter(this, this.movies, this);
            this.movieList.setAdapter(this.movieAdapter);
        }
        // The toast appears only when nothing at all is in the list; items already loaded stay
        // visible.
        if (this.movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        this.loadingBar.setVisibility(View.GONE);
    }

    public void onClick(View v) {
    }

    public void onItemSelected(Episode page) {
        try {
            // the ">>" entry opens the full page picker
            if (page.getName().equals(">>")) {
                // Marks the fifth strip entry (index 4) as selected before the page dialog opens.
                this.pageAdapter.setSelectedIndex(4);
                this.pageAdapter.notifyDataSetChanged();
                showPageDialog();
            } else if (this.currentPage != Integer.parseInt(page.getName())) {
                this.currentPage = Integer.parseInt(page.getName());
                // The strip can hold fewer entries than there are pages, so the last page maps to
                // the last entry: with pageCount 20 and six entries, picking "20" selects index 5,
                // while picking "3" selects index 2.
                if (this.currentPage == this.pageCount) {
                    this.pageAdapter.setSelectedIndex(this.pages.size() - 1);
                } else {
                    this.pageAdapter.setSelectedIndex(this.currentPage - 1);
                }
                this.pageAdapter.notifyDataSetChanged();
                // The link comes from the entry itself and serverIndex picks the loader that
                // fetches it; any other index value loads nothing.
                if (this.serverIndex == 0) {
                    new AnimeCatalogLoader(this, this.movies, this, this.currentPage, 0).executeOnExecutor(this.fetchExecutor, new String[]{page.getLink()});
                } else if (this.serverIndex == 1) {
                    new AnimeVnLoader(this, this.movies, this).executeOnExecutor(this.fetchExecutor, new String[]{page.getLink()});
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void onItemSelected(Episode movieItem, int pos) {
    }

    public void onSliderLoaded(int totalPage) {
        this.pageCount = totalPage;
        // The strip is shown only when page entries exist; a fresh adapter is bound each time, so
        // after a server switch it rebinds over the refilled list.
        if (this.pages == null || this.pages.size() <= 0) {
            this.pageList.setVisibility(View.GONE);
        } else {
            this.pageAdapter = new ChapterAdapter2(this, this.pages, this);
            this.pageList.setAdapter(this.pageAdapter);
            this.pageList.setVisibility(View.VISIBLE);
        }

        // An empty result hides the grid and shows a toast, otherwise a new adapter is bound; the
        // progress bar is hidden in both cases.
        if (this.movies == null || this.movies.size() <= 0) {
            this.movieList.setVisibility(View.GONE);
            Toast.makeText(this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
        } else {
            this.movieList.setVisibility(View.VISIBLE);
            this.movieAdapter = new MovieListAdapter(this, this.movies, this);
            this.movieList.setAdapter(this.movieAdapter);
        }
        this.loadingBar.setVisibility(View.GONE);
    }

    public void onSliderPageChanged(int pos) {
    }

    public void onBannerLoaded(ChapterRange bannerMovieList) {
    }

    public void onDataReady(ChapterRange bannerMovieList) {
    }

    public void showLoadingMore() {
    }

    /**
     * The grid is hidden while a fetch runs; onNewVideosUpdated, onLoadFailed or onSliderLoaded
     * make it visible again.
     */
    public void showLoading() {
        this.loadingBar.setVisibility(View.VISIBLE);
        this.movieList.setVisibility(View.GONE);
    }

    public void onVideoPlay(MediaItem movieItem) {
    }

    public void onVideoFavorite(MediaItem movieItem) {
        // Opens the detail screen for the given item; onVideoPlay ignores its item.
        AppUtils.openVideoDetail(this, movieItem);
    }

    private void showPageDialog() {
        // One entry per page, labelled "1" up to pageCount; with pageCount 0 the dialog lists no
        // pages.
        CharSequence[] items = new CharSequence[this.pageCount];
        for (int i = 0; i < this.pageCount; i++) {
            items[i] = "" + (i + 1);
        }

        // The night and day branches differ only in the dialog style passed to the builder.
        if (this.displayMode == 1) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_page).setSingleChoiceItems(items, this.currentPage - 1, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is 0-based, so which + 1 is the page number; choosing the page already
                    // shown only closes the dialog.
                    if (PhimBoActivity.this.currentPage != which + 1) {
                        PhimBoActivity.this.currentPage = which + 1;
                        if (PhimBoActivity.this.serverIndex == 0) {
                            // The first server pages by path, e.g. page 3 gives serverOneUrl +
                            // "/danh-sach/phim-bo/trang-3.html".
                            new AnimeCatalogLoader(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this, PhimBoActivity.this.currentPage, 0).executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[]{PhimBoActivity.this.serverOneUrl + "/danh-sach/phim-bo/trang-" + PhimBoActivity.this.currentPage + ".html"});
                        } else if (PhimBoActivity.this.serverIndex == 1) {
                            // The second server pages by query, e.g. page 3 gives serverTwoUrl +
                            // "/nhieu-tap/?p=3".
                            new AnimeVnLoader(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this).executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[]{PhimBoActivity.this.serverTwoUrl + "/nhieu-tap/?p=" + PhimBoActivity.this.currentPage});
                        }
                    }
                    dialog.dismiss();
                }

            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        } else {
            // Default-style copy of the night dialog above, with the same page handling and URLs.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_page).setSingleChoiceItems(items, this.currentPage - 1, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (PhimBoActivity.this.currentPage != which + 1) {
                        PhimBoActivity.this.currentPage = which + 1;
                        if (PhimBoActivity.this.serverIndex == 0) {
                            new AnimeCatalogLoader(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this, PhimBoActivity.this.currentPage, 0).executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[]{PhimBoActivity.this.serverOneUrl + "/danh-sach/phim-bo/trang-" + PhimBoActivity.this.currentPage + ".html"});
                        } else if (PhimBoActivity.this.serverIndex == 1) {
                            new AnimeVnLoader(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this).executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[]{PhimBoActivity.this.serverTwoUrl + "/nhieu-tap/?p=" + PhimBoActivity.this.currentPage});
                        }
                    }
                    dialog.dismiss();
                }

            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        }
    }

    private void showServerDialog() {
        // Labels are the server_btn string followed by "1" and "2"; entry i maps to serverIndex i.
        CharSequence[] items = new CharSequence[2];
        for (int i = 0; i < 2; i++) {
            items[i] = getResources().getString(R.string.server_btn) + " " + (i + 1);
        }

        if (this.displayMode == 1) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight).setTitle(R.string.select_server).setSingleChoiceItems(items, this.serverIndex, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Picking the server already in use only closes the dialog.
                    if (PhimBoActivity.this.serverIndex != which) {
                        PhimBoActivity.this.serverIndex = which;
                        // A switch starts over at page 1 with an unknown page count; it also
                        // clears the strip and notifies its adapter, so page numbers from the
                        // other server are not shown.
                        PhimBoActivity.this.currentPage = 1;
                        PhimBoActivity.this.pageCount = 0;
                        PhimBoActivity.this.pages.clear();
                        if (PhimBoActivity.this.pageAdapter != null) {
                            PhimBoActivity.this.pageAdapter.notifyDataSetChanged();
                        }
                        if (PhimBoActivity.this.serverIndex == 0) {
                            // Reloads the first list of the chosen server: server 0 uses the same
                            // task and path as loadMovies, and server 1 uses LoadMovieListTask on
                            // "/nhieu-tap/". Both get pageCount 0 and the cleared pages list.
                            new AnimeBtListTask(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this, PhimBoActivity.this.pageCount, PhimBoActivity.this.pages, "/danh-sach/phim-bo.html", 0).executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[0]);
                        } else if (PhimBoActivity.this.serverIndex == 1) {
                            new LoadMovieListTask(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this, PhimBoActivity.this.pageCount, PhimBoActivity.this.pages, "/nhieu-tap/").executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[0]);
                        }
                    }
                    dialog.dismiss();
                }

            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        } else {
            // Default-style copy of the night dialog above, with identical reset and reload steps.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_server).setSingleChoiceItems(items, this.serverIndex, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (PhimBoActivity.this.serverIndex != which) {
                        PhimBoActivity.this.serverIndex = which;
                        PhimBoActivity.this.currentPage = 1;
                        PhimBoActivity.this.pageCount = 0;
                        PhimBoActivity.this.pages.clear();
                        if (PhimBoActivity.this.pageAdapter != null) {
                            PhimBoActivity.this.pageAdapter.notifyDataSetChanged();
                        }
                        if (PhimBoActivity.this.serverIndex == 0) {
                            new AnimeBtListTask(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this, PhimBoActivity.this.pageCount, PhimBoActivity.this.pages, "/danh-sach/phim-bo.html", 0).executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[0]);
                        } else if (PhimBoActivity.this.serverIndex == 1) {
                            new LoadMovieListTask(PhimBoActivity.this, PhimBoActivity.this.movies, PhimBoActivity.this, PhimBoActivity.this.pageCount, PhimBoActivity.this.pages, "/nhieu-tap/").executeOnExecutor(PhimBoActivity.this.fetchExecutor, new String[0]);
                        }
                    }
                    dialog.dismiss();
                }

            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        }
    }
}
