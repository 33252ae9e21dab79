/*
 * Shows a paged grid of single movies and lets the user switch page and switch between two source
 * servers. Background tasks are given the activity-owned movies and pages lists plus this activity
 * as listener. Callbacks such as onSliderLoaded and onVideosLoaded then read those same lists to
 * rebuild or refresh the adapters. currentPage, pageCount and serverIndex are shared state read by
 * the page dialog, the page strip handler and the server dialog to build each next request.
 * displayMode 1 switches dialogs and backgrounds to the night colours.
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

/**
 * Acts as the listener for its own loader tasks and for its two adapters, so every callback below
 * runs against the fields of this one instance.
 */
public class PhimLeActivity extends AppCompatActivity implements View.OnClickListener,
        VideoItemListener, DataLoadListener, HomeView, VideoActionListener {

    private RelativeLayout mainLayout;
    private RecyclerView videoList;
    private ProgressBar loadingBar;
    private MovieListAdapter movieAdapter;
    /**
     * Filled by the loader tasks; the same instance is handed to every task and adapter, so it is
     * never reassigned after loadMovies.
     */
    private ArrayList<MediaItem> movies;
    /**
     * Total number of pages. Only onSliderLoaded sets it from a loaded result, and only a server
     * switch resets it to 0. Tasks receive a copy of the int, so they cannot change it here.
     */
    private int pageCount = 0;
    /**
     * One-based page number; dialogs subtract 1 to get the checked row and add 1 to the row they
     * get back.
     */
    private int currentPage = 1;
    /**
     * 0 selects the domainUrl loaders and 1 selects the altDomainUrl loaders; no other value is
     * handled.
     */
    private int serverIndex = 0;
    /**
     * Entries shown in the horizontal page strip; each has a name that is a page number or ">>",
     * and a link used as the request URL.
     */
    private ArrayList<Episode> pages;
    private RecyclerView pageList;
    private ChapterAdapter2 pageAdapter;
    private RecyclerView.LayoutManager gridLayoutManager;
    private LinearLayoutManager pageLayoutManager;
    private Tracker analyticsTracker;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * 1 means night colours; any other value keeps the default theme.
     */
    private int displayMode;
    private String domainUrl;
    private String altDomainUrl;
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The steps after this run in a fixed order. Preferences must be read first because
        // applyNightMode and the guide check use displayMode and prefs. Views must exist before
        // applyNightMode touches them and before any loader callback updates them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phim_bo);

        MyApplication application = (MyApplication) getApplication();
        analyticsTracker = application.getTracker();

        // The action bar colour set here is replaced by applyNightMode when night mode is on.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.movies);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        loadPreferences();
        initViews();
        loadMovies();
        setupListeners();
        applyNightMode(displayMode);

        // The guide dialog appears while this flag is false or absent. The editor and key are
        // handed to AppUtils along with the dialog request.
        boolean guideShown = prefs.getBoolean("guide_phim_le", false);
        if (!guideShown) {
            AppUtils.showGuideDialog(this, displayMode, prefsEditor, "guide_phim_le");
        }
    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Only mode 1 changes anything. Any other value leaves the layout colours as inflated and
     * keeps the primary-coloured action bar.
     */
    private void applyNightMode(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen view on every resume, not only on first creation, so returning from
        // detail or search counts again.
        analyticsTracker.setScreenName("PhimLeActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    private void initViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideo);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        pageList = (RecyclerView) findViewById(R.id.rvPage);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);

        // The movie grid has three columns, while the page strip below is a single horizontal row.
        gridLayoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(gridLayoutManager);
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);

        pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageList.setLayoutManager(pageLayoutManager);
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();
        // Kept hidden until onSliderLoaded finds at least one page entry.
        pageList.setVisibility(View.GONE);
    }

    private void loadMovies() {
        // Both lists are created once here and shared with every later task, so later callbacks
        // see whatever the tasks put into them.
        movies = new ArrayList<>();
        pages = new ArrayList<>();
        // Read before any dialog can open; server 0 page URLs start with domainUrl, and server 1
        // page URLs start with altDomainUrl.
        domainUrl = RemoteConfigKt.getConfigDomain3();
        altDomainUrl = RemoteConfigKt.getConfigDomain4();
        // The first load always uses server 0 and page 1, matching the initial values of
        // serverIndex and currentPage.
        new AnimeBtListTask(this, movies, this, pageCount, pages, "/danh-sach/phim-le.html", 1)
                .executeOnExecutor(fetchExecutor, new String[]{});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searchAnime:
                Intent intent = new Intent(this, SearchMovieActivity.class);
                startActivity(intent);
                break;
            case R.id.serverAime:
                showServerDialog();
                break;
            // Any item other than search or server, including the up arrow, closes the activity.
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_aime, menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        // No click handling in this activity
    }

    @Override
    public void onVideoPlay(MediaItem video) {
        // No play handling in this activity
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void onItemSelected(Episode episode) {
        try {
            // The ">>" entry does not load anything itself. It highlights strip position 4 and
            // opens the full page picker instead.
            if (episode.getName().equals(">>")) {
                pageAdapter.setSelectedIndex(4);
                pageAdapter.notifyDataSetChanged();
                showPageDialog();
            } else if (currentPage != Integer.parseInt(episode.getName())) {
                currentPage = Integer.parseInt(episode.getName());
                // The last page maps to the strip's last slot rather than to its page number. For
                // example, with pageCount 20 and pages holding 6 entries, tapping "20" selects
                // index 5, while tapping "3" selects index 2.
                if (currentPage == pageCount) {
                    pageAdapter.setSelectedIndex(pages.size() - 1);
                } else {
                    pageAdapter.setSelectedIndex(currentPage - 1);
                }
                pageAdapter.notifyDataSetChanged();

                // Uses the entry's own link as the URL, unlike the page dialog, which builds the
                // URL from a domain and the page number.
                if (serverIndex == 0) {
                    new AnimeCatalogLoader(this, movies, this, currentPage, 1)
                            .executeOnExecutor(fetchExecutor, episode.getLink());
                } else if (serverIndex == 1) {
                    new AnimeVnLoader(this, movies, this)
                            .executeOnExecutor(fetchExecutor, episode.getLink());
                }
            }
        } catch (Exception e) {
            // Ignore parsing errors
        }
    }

    @Override
    public void onItemSelected(Episode episode, int position) {
        // No item selection handling in this activity
    }

    private void showPageDialog() {
        // Offers every page from 1 to pageCount. When pageCount is still 0, the dialog opens with
        // no rows.
        CharSequence[] pageNumbers = new CharSequence[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageNumbers[i] = (i + 1) + "";
        }

        // The two branches differ only in the dialog style. A change to page loading must be made
        // in both click handlers.
        if (displayMode == 1) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(pageNumbers, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // which is zero-based. For example, picking the third row gives which
                            // 2, so currentPage becomes 3. Server 0 then requests domainUrl +
                            // "/danh-sach/phim-le/trang-3.html", and server 1 requests
                            // altDomainUrl + "/it-tap/?p=3".
                            if (currentPage != which + 1) {
                                currentPage = which + 1;
                                if (serverIndex == 0) {
                                    new AnimeCatalogLoader(PhimLeActivity.this, movies, PhimLeActivity.this, currentPage, 1)
                                            .executeOnExecutor(fetchExecutor, domainUrl + "/danh-sach/phim-le/trang-" + currentPage + ".html");
                                } else if (serverIndex == 1) {
                                    new AnimeVnLoader(PhimLeActivity.this, movies, PhimLeActivity.this)
                                            .executeOnExecutor(fetchExecutor, altDomainUrl + "/it-tap/?p=" + currentPage);
                                }
                            }
                            // Dismissed even when the same page is picked, so reselecting a page
                            // just closes the dialog.
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(pageNumbers, currentPage - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (currentPage != which + 1) {
                                currentPage = which + 1;
                                if (serverIndex == 0) {
                                    new AnimeCatalogLoader(PhimLeActivity.this, movies, PhimLeActivity.this, currentPage, 1)
                                            .executeOnExecutor(fetchExecutor, domainUrl + "/danh-sach/phim-le/trang-" + currentPage + ".html");
                                } else if (serverIndex == 1) {
                                    new AnimeVnLoader(PhimLeActivity.this, movies, PhimLeActivity.this)
                                            .executeOnExecutor(fetchExecutor, altDomainUrl + "/it-tap/?p=" + currentPage);
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        }
    }

    @Override
    public void showLoading() {
        // Hides the grid while a request is running; onVideosLoaded, onLoadFailed or
        // onSliderLoaded shows it again and hides the bar.
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingMore() {
        // Not used
    }

    @Override
    public void onVideosLoaded() {
        videoList.setVisibility(View.VISIBLE);
        // The adapter is created on the first result and only refreshed afterwards. It wraps the
        // shared movies list, so notifying it is enough to show new contents.
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        } else {
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }
        // An empty result still shows the empty grid and only adds a toast.
        if (movies.size() <= 0) {
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onEmpty() {
        // Not used
    }

    @Override
    public void onLoadFailed() {
        // The page loaders (AnimeCatalogLoader, AnimeVnLoader) end here on every finish, so the
        // grid is shown again and the bar hidden as after a first load.
        onVideosLoaded();
    }

    /**
     * Same adapter handling as onVideosLoaded, but without the empty-result toast and without
     * hiding the loading bar.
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
    public void onDataReady(ChapterRange episode) {
        // Not used
    }

    @Override
    public void onBannerLoaded(ChapterRange episode) {
        // Not used
    }

    @Override
    public void onSliderPageChanged(int id) {
        // Not used
    }

    @Override
    public void onSliderLoaded(int totalPages) {
        // The only place pageCount is set from loaded data; the page dialog sizes its list from
        // this value.
        pageCount = totalPages;
        if (pages != null && pages.size() > 0) {
            // A new strip adapter is built on each call, which drops the previously highlighted
            // page.
            pageAdapter = new ChapterAdapter2(this, pages, this);
            pageList.setAdapter(pageAdapter);
            pageList.setVisibility(View.VISIBLE);
        } else {
            pageList.setVisibility(View.GONE);
        }

        // Unlike onVideosLoaded, this always replaces the grid adapter, and it hides the grid and
        // toasts when no movies came back.
        if (movies != null && movies.size() > 0) {
            videoList.setVisibility(View.VISIBLE);
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        } else {
            videoList.setVisibility(View.GONE);
            Toast.makeText(this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    private void showServerDialog() {
        // There are always exactly two servers, labelled with the server_btn string followed by 1
        // and 2.
        CharSequence[] serverNames = new CharSequence[2];
        for (int i = 0; i < 2; i++) {
            serverNames[i] = getResources().getString(R.string.server_btn) + " " + (i + 1);
        }

        // As with the page dialog, both branches must be kept identical apart from the night
        // style.
        if (displayMode == 1) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(serverNames, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Picking the current server does nothing beyond closing the dialog.
                            if (serverIndex != which) {
                                serverIndex = which;
                                // Switching servers restarts paging. currentPage goes back to 1,
                                // pageCount to 0, and the strip entries are cleared so the new
                                // task can refill the same list.
                                currentPage = 1;
                                pageCount = 0;
                                pages.clear();
                                if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
                                if (serverIndex == 0) {
                                    // Server 0 uses the same task and path as the initial load in
                                    // loadMovies. Server 1 uses LoadMovieListTask with the
                                    // "/it-tap/" path, whose page URLs are built from
                                    // altDomainUrl.
                                    new AnimeBtListTask(PhimLeActivity.this, movies, PhimLeActivity.this, pageCount, pages, "/danh-sach/phim-le.html", 1)
                                            .executeOnExecutor(fetchExecutor);
                                } else if (serverIndex == 1) {
                                    new LoadMovieListTask(PhimLeActivity.this, movies, PhimLeActivity.this, pageCount, pages, "/it-tap/")
                                            .executeOnExecutor(fetchExecutor);
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(serverNames, serverIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (serverIndex != which) {
                                serverIndex = which;
                                currentPage = 1;
                                pageCount = 0;
                                pages.clear();
                                if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
                                if (serverIndex == 0) {
                                    new AnimeBtListTask(PhimLeActivity.this, movies, PhimLeActivity.this, pageCount, pages, "/danh-sach/phim-le.html", 1)
                                            .executeOnExecutor(fetchExecutor);
                                } else if (serverIndex == 1) {
                                    new LoadMovieListTask(PhimLeActivity.this, movies, PhimLeActivity.this, pageCount, pages, "/it-tap/")
                                            .executeOnExecutor(fetchExecutor);
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Called from onCreate but adds nothing; click handling comes from the adapters, which are
     * given this activity as their listener.
     */
    private void setupListeners() {
        // No additional listeners needed
    }
}
