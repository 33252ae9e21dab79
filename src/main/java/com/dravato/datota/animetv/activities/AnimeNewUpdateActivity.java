/*
 * Shows a three-column grid of recently updated titles and a horizontal strip of page buttons,
 * loading each page in the background from one of two sources that the user picks in a server
 * dialog. Every loader runs on one shared single-thread executor, writes into the shared movies
 * and pages lists, and is given this activity as its listener. The callback methods here refresh
 * the adapters and toggle the grid, page strip and progress bar. currentPage, totalPages and
 * serverIndex are the state that the page strip, page dialog and server dialog read and reset, and
 * night styling is read from preferences and applied once the views exist.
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

import unnamed.AnimeCatalogLoader;
import unnamed.AnimeVnLoader;
import unnamed.AppUtils;
import unnamed.ChapterAdapter2;
import unnamed.ChapterRange;
import unnamed.DataLoadListener;
import unnamed.Episode;
import unnamed.HomeLoadTask;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieListAdapter;
import unnamed.MovieLoadTask;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.VideoItemListener;

/**
 * Implements several listener interfaces so that loaders, adapters and dialogs all report to one
 * object; several of the callbacks have empty bodies and ignore their events.
 */
public class AnimeNewUpdateActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener, DataLoadListener, HomeView, VideoActionListener
{
    @Override
    public void onClick(View v)
    {

    }

    private Tracker tracker;
    private SharedPreferences prefs;
    /**
     * A value of 1 selects the night styling in applyTheme and in both dialogs; any other value,
     * including the default 0, keeps the normal styling.
     */
    private int displayMode;
    private RecyclerView videoList;
    private ProgressBar loadingBar;
    private RecyclerView.LayoutManager videoLayoutManager;
    private RecyclerView pageList;
    private LinearLayoutManager pageLayoutManager;
    /**
     * movies and pages are created once in loadMovies and passed to every loader and adapter;
     * later code only clears them in place and never reassigns them.
     */
    private ArrayList<MediaItem> movies;
    private MovieListAdapter videoAdapter;
    private ArrayList<Episode> pages;
    private ChapterAdapter2 pageAdapter;
    private RelativeLayout mainLayout;
    /**
     * Starts at 0 and is set from onSliderLoaded or onSliderPageChanged; it sizes the page dialog,
     * so while it is 0 that dialog lists no pages.
     */
    private int totalPages = 0;
    /**
     * One-based; the page strip and the page dialog turn it into a zero-based index by subtracting
     * one.
     */
    private int currentPage = 1;
    /**
     * Either 0 or 1, the position chosen in the server dialog; it decides which loader class
     * fetches a page.
     */
    private int serverIndex = 0;
    /**
     * baseUrl and searchUrl come from remote config and are only used to build page URLs in
     * showPageDialog.
     */
    private String baseUrl;
    private String searchUrl;
    /**
     * A single thread, so loads queue and run one at a time in the order submitted, and their
     * background work never overlaps on the shared lists.
     */
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_movie);
        tracker = ((MyApplication) getApplication()).getTracker();
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(R.string.new_movie);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // The order matters: preferences supply displayMode, the views must exist before loaders
        // call back into them and before applyTheme colours mainLayout and pageList, and
        // loadMovies creates the lists before anything uses them.
        loadPreferences();
        initViews();
        loadMovies();
        initExtras();
        applyTheme(displayMode);
    }

    private void loadMovies()
    {
        movies = new ArrayList<>();
        pages = new ArrayList<>();
        // These are read once here; showPageDialog appends the page number to them.
        baseUrl = RemoteConfigKt.getConfigNewAnime3();
        searchUrl = RemoteConfigKt.getConfigNewAnime4();
        // totalPages is an int, so the task receives its current value, 0 on the first load, and
        // not a link to the field.
        new HomeLoadTask(this, movies, this, totalPages, pages).executeOnExecutor(fetchExecutor);
    }

    private void applyTheme(int displayMode)
    {
        // This only switches to night colours; there is no branch that restores the day colours.
        if(displayMode == 1)
        {
            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    private void loadPreferences()
    {
        // Private preferences; a missing display_mode key yields 0, the normal styling.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Sent on every resume and not only on creation, so returning from another screen counts
        // as another view.
        tracker.setScreenName("AnimeNewUpdateActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy()
    {
        // shutdown refuses new submissions, but loads that are already queued may still finish.
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    private void initViews()
    {
        videoList = (RecyclerView) findViewById(R.id.rvVideo);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        pageList = (RecyclerView) findViewById(R.id.rvPage);
        mainLayout = (RelativeLayout)findViewById(R.id.rlMain);

        // Three columns per row.
        videoLayoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(videoLayoutManager);
        // A cache size of 0 keeps no extra off-screen item views outside the recycler pool.
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);

        // Horizontal and not reversed; the strip stays hidden until onSliderLoaded finds at least
        // one page entry.
        pageLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        pageList.setLayoutManager(pageLayoutManager);
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();
        pageList.setVisibility(View.GONE);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_aime, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The search and server items are handled here; every other id, including the up arrow
            // enabled in onCreate, closes the screen.
            case R.id.searchAnime:
                Intent searchIntent = new Intent(AnimeNewUpdateActivity.this, SearchMovieActivity.class);
                startActivity(searchIntent);
                break;
            case R.id.serverAime:
                showServerDialog();
                break;
            default:
                finish();
                break;
        }

        // super is still called after the switch, so its return value is what the framework
        // receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoPlay(MediaItem movie)
    {

    }

    @Override
    public void onVideoFavorite(MediaItem movie)
    {
        // A favourite tap opens the title's detail screen through AppUtils, while play taps above
        // do nothing.
        AppUtils.openVideoDetail(this, movie);
    }

    @Override
    public void onItemSelected(Episode page)
    {
        // Any exception in here is caught and ignored, such as parseInt failing on a name that is
        // neither ">>" nor a number, so the tap has no effect.
        try
        {
            if(page.getName() != null)
            {
                // the ">>" item opens the full page picker
                if(page.getName().equals(">>"))
                {
                    // Highlights the item at index 4 before the dialog opens; the page chosen in
                    // the dialog does not move this highlight.
                    pageAdapter.setSelectedIndex(4);
                    pageAdapter.notifyDataSetChanged();
                    showPageDialog();
                }
                else
                {
                    // Tapping the page that is already shown does nothing, so no duplicate load is
                    // queued.
                    if(currentPage != Integer.parseInt(page.getName()))
                    {
                        currentPage = Integer.parseInt(page.getName());
                        // The entry for the last page is taken to be the final item of pages, not
                        // the one at position currentPage-1. For example, with totalPages 20,
                        // tapping "20" highlights pages.size()-1, while tapping "3" highlights
                        // index 2.
                        if(currentPage == totalPages)
                        {
                            pageAdapter.setSelectedIndex(pages.size() - 1);
                        }
                        else
                        {
                            pageAdapter.setSelectedIndex(currentPage - 1);
                        }
                        pageAdapter.notifyDataSetChanged();
                        // Loads from the link carried by the tapped entry; a serverIndex other
                        // than 0 or 1 loads nothing.
                        if(serverIndex == 0)
                            new AnimeCatalogLoader(this, movies, this, currentPage, -1).executeOnExecutor(fetchExecutor, page.getLink());
                        else if(serverIndex == 1)
                            new AnimeVnLoader(this, movies, this).executeOnExecutor(fetchExecutor, page.getLink());
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    private void initExtras()
    {

    }
    private void showServerDialog()
    {
        // Always two entries, labelled with the server string plus 1 and 2, which match
        // serverIndex 0 and 1.
        CharSequence[] serverNames = new CharSequence[2];

        for (int i = 0; i < serverNames.length; i++)
        {
            serverNames[i] = getResources().getString(R.string.server_btn) + " " + (i + 1);
        }

        // Both branches behave the same and differ only in the night dialog style.
        if(displayMode == 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);

            builder.setTitle(R.string.select_server);
            builder.setSingleChoiceItems(serverNames, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Choosing the current server only dismisses the dialog. A new server resets
                    // to page 1 with a count of 0, empties the page list and starts a fresh
                    // first-page load with that server's task.
                    if (serverIndex != which)
                    {
                        serverIndex = which;
                        currentPage = 1;
                        totalPages = 0;
                        // pages is cleared in place, so the adapter and the new task keep sharing
                        // the same list object.
                        pages.clear();
                        if (pageAdapter != null)
                            pageAdapter.notifyDataSetChanged();
                        if (serverIndex == 0)
                            new HomeLoadTask(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this, totalPages, pages).executeOnExecutor(fetchExecutor);
                        else if (serverIndex == 1)
                            new MovieLoadTask(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this, totalPages, pages).executeOnExecutor(fetchExecutor);

                    }
                    dialog.dismiss();
                }
            });
            // Cancel has no listener, so it only closes the dialog.
            builder.setNegativeButton(R.string.cancel, null).create().show();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_server)
                    .setSingleChoiceItems(serverNames, serverIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (serverIndex != which)
                            {
                                serverIndex = which;
                                currentPage = 1;
                                totalPages = 0;
                                pages.clear();
                                if (pageAdapter != null)
                                    pageAdapter.notifyDataSetChanged();
                                if (serverIndex == 0)
                                    new HomeLoadTask(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this, totalPages, pages).executeOnExecutor(fetchExecutor);
                                else if (serverIndex == 1)
                                    new MovieLoadTask(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this, totalPages, pages).executeOnExecutor(fetchExecutor);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    private void showPageDialog()
    {
        // One entry per page, labelled from 1. For example, totalPages 5 gives "1" to "5", with
        // "3" checked when currentPage is 3; with totalPages 0 the list is empty.
        CharSequence[] pageNames = new CharSequence[totalPages];
        for (int i = 0; i < pageNames.length; i++)
        {
            pageNames[i] = "" + (i + 1);
        }

        if(displayMode == 1)
        {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(pageNames, currentPage - 1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // which is zero-based, so which+1 is the page number; choosing the
                            // page already shown only dismisses the dialog.
                            if (currentPage != (which + 1))
                            {
                                currentPage = (which + 1);
                                // Unlike the page strip, this branch builds the URL itself. Server
                                // 0 puts the page number into a path under baseUrl, and server 1
                                // adds it as a p query parameter to searchUrl; for example, page 4
                                // on server 1 requests searchUrl + "?p=4".
                                if(serverIndex == 0)
                                    new AnimeCatalogLoader(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this,  currentPage, -1).executeOnExecutor(fetchExecutor, baseUrl + "/danh-sach/phim-xem-nhieu/trang-" + currentPage + ".html");
                                else if(serverIndex == 1)
                                    new AnimeVnLoader(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this).executeOnExecutor(fetchExecutor, searchUrl + "?p=" + currentPage);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
        else
        {
            // Same as the night branch above except for the default dialog style.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(pageNames, currentPage - 1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (currentPage != (which + 1))
                            {
                                currentPage = (which + 1);
                                if(serverIndex == 0)
                                    new AnimeCatalogLoader(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this,  currentPage, -1).executeOnExecutor(fetchExecutor, baseUrl + "/danh-sach/phim-xem-nhieu/trang-" + currentPage + ".html");
                                else if(serverIndex == 1)
                                    new AnimeVnLoader(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this).executeOnExecutor(fetchExecutor, searchUrl + "?p=" + currentPage);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    @Override
    public void showLoading()
    {
        // Hides the grid while a load runs; onSliderLoaded, onNewVideosUpdated and onLoadFailed
        // each make it visible again.
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingMore()
    {

    }

    @Override
    public void onSliderLoaded(int totalPages)
    {
        // Stores the count that the page dialog will use.
        this.totalPages = totalPages;
        // The first call attaches the page adapter over the shared pages list; later calls move
        // the highlight back to the first entry and refresh.
        if(pageAdapter == null)
        {
            pageAdapter = new ChapterAdapter2(this, pages, this);
            pageList.setAdapter(pageAdapter);
        }
        else
        {
            pageAdapter.setSelectedIndex(0);
            pageAdapter.notifyDataSetChanged();
        }
        // The strip is shown only when pages holds at least one entry.
        if (pages != null && pages.size() > 0)
        {
            pageList.setVisibility(View.VISIBLE);
        }
        else
        {
            pageList.setVisibility(View.GONE);
        }

        // The grid adapter is created the first time any of the load callbacks runs, and later
        // calls only refresh it.
        if(videoAdapter != null)
        {
            videoAdapter.notifyDataSetChanged();
        }
        else
        {
            videoAdapter = new MovieListAdapter(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this);
            videoList.setAdapter(videoAdapter);
        }

        // An empty result hides the grid and shows the maintenance toast; the progress bar is
        // hidden either way.
        if(movies != null && movies.size() > 0)
        {
            videoList.setVisibility(View.VISIBLE);
        }
        else
        {
            videoList.setVisibility(View.GONE);
            Toast.makeText(AnimeNewUpdateActivity.this, R.string.sever_maintenance, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onSliderPageChanged(int totalPages)
    {
        // Only the count changes; the strip and the grid are not refreshed here.
        this.totalPages = totalPages;
    }

    @Override
    public void onBannerLoaded(ChapterRange range)
    {

    }

    @Override
    public void onDataReady(ChapterRange range)
    {

    }

    @Override
    public void onVideosLoaded()
    {

    }

    @Override
    public void onNewVideosUpdated()
    {
        // Shows the grid and refreshes it from movies; unlike onSliderLoaded, it leaves the
        // progress bar and the page strip as they are.
        videoList.setVisibility(View.VISIBLE);
        if(videoAdapter != null)
        {
            videoAdapter.notifyDataSetChanged();
        }
        else
        {
            videoAdapter = new MovieListAdapter(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this);
            videoList.setAdapter(videoAdapter);
        }
    }

    @Override
    public void onEmpty()
    {

    }

    @Override
    public void onLoadFailed()
    {
        // Even on failure the grid is shown with whatever movies still holds, and the toast
        // appears only when that list is empty.
        videoList.setVisibility(View.VISIBLE);
        if(videoAdapter != null)
        {
            videoAdapter.notifyDataSetChanged();
        }
        else
        {
            videoAdapter = new MovieListAdapter(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this);
            videoList.setAdapter(videoAdapter);
        }
        if(movies.size() <= 0)
            Toast.makeText(AnimeNewUpdateActivity.this, R.string.sever_maintenance, Toast.LENGTH_SHORT).show();
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemSelected(Episode episode, int position)
    {

    }
}
