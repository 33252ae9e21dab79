/*
 * Shows the locally stored watch history in a three-column grid and lets the user open an item's
 * details or erase the whole history. onCreate reads the display mode, binds the views, creates
 * the AnimeDatabase helper and registers a scroll listener. Every onResume runs HistoryLoadTask,
 * which empties historyList and refills it from the database. Scrolling near the end runs
 * LoadMoreTask, which appends to that same list. Both tasks read the database in the background and
 * then, on the main thread, update historyList and either create the single MovieAdapter2 bound to
 * it or notify the existing one.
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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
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

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.MovieAdapter2;
import unnamed.VideoActionListener;
import unnamed.MediaItem;

/**
 * The activity is its own VideoActionListener, so the adapter reports item actions back to
 * onVideoPlay and onVideoFavorite.
 */
public class HistoryMovieActivity extends AppCompatActivity implements View.OnClickListener, VideoActionListener {
    /**
     * Set when the scroll listener starts a LoadMoreTask and cleared in that task's onPostExecute,
     * so continued scrolling cannot start a second load-more before the first finishes.
     */
    private boolean loadingMore = false;
    /**
     * One list instance shared by both tasks and the adapter. It is created only when null and
     * afterwards only cleared or appended to, so the adapter built on it sees every reload after
     * notifyDataSetChanged.
     */
    private ArrayList<MediaItem> historyList;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private MovieAdapter2 adapter;
    private ProgressBar progressBar;
    private Tracker tracker;
    private AnimeDatabase dataManager;
    private SharedPreferences prefs;
    /**
     * Read from preferences; 1 selects the night colours and the night dialog style, any other
     * value keeps the default look.
     */
    private int displayMode;
    private RelativeLayout mainLayout;
    /**
     * Scratch values rewritten on each downward scroll; nothing depends on them between calls.
     */
    private int lastVisiblePosition, visibleThreshold, itemCount;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews expects this layout to contain rvVideoNew, pbLoading and rlMain.
        setContentView(R.layout.activity_favorite_movie);
        // Khởi tạo tracker cho Google Analytics
        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.history_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Order matters: displayMode must be read before applyNightMode uses it, and initViews
        // must run before setupScrollListener and applyNightMode, which dereference recyclerView
        // and mainLayout.
        loadPreferences();
        initViews();
        initDataManager();
        setupScrollListener();
        applyNightMode(displayMode);
    }
    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        // A missing key yields 0, the day mode.
        displayMode = prefs.getInt("display_mode", 0);
    }
    private void applyNightMode(int displayMode) {
        if (displayMode == 1) {
            // Tối ưu ban đêm
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("HistoryMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Loading here rather than in onCreate refreshes the list each time the screen returns to
        // the front; HistoryLoadTask clears first, so repeated resumes do not duplicate entries.
        new HistoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searchAnime:
                startActivity(new Intent(HistoryMovieActivity.this, SearchMovieActivity.class));
                break;
            case R.id.deleteAll:
                showDeleteAllDialog();
                break;

            default:
                // Any other item, including the up arrow enabled in onCreate, closes the screen.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_hisstory, menu);
        return true;
    }

    public void initViews() {
        recyclerView = findViewById(R.id.rvVideoNew);
        progressBar = findViewById(R.id.pbLoading);
        mainLayout = findViewById(R.id.rlMain);
        // Three columns; the scroll listener reads positions from this same layoutManager.
        layoutManager = new GridLayoutManager(HistoryMovieActivity.this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Full reload: fetches the first rows from the database in the background, then on the main
     * thread empties the shared list, refills it and creates or refreshes the adapter.
     */
    class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<MediaItem> loadedHistory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A full reload always starts from 0; historyList itself is changed on the main thread.
                loadedHistory = dataManager.getHistory(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clearing instead of assigning a new list keeps the instance an existing adapter
            // was built with.
            if (historyList == null) {
                historyList = new ArrayList<>();
            } else {
                historyList.clear();
            }
            if (loadedHistory != null) {
                historyList.addAll(loadedHistory);
            }
            // The adapter is created once, after the first completed load, and bound to
            // historyList; later loads only notify it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MovieAdapter2(HistoryMovieActivity.this, historyList, HistoryMovieActivity.this);
                recyclerView.setAdapter(adapter);
            }
            // Shown after every reload that finds nothing, so an empty history repeats the toast
            // on each resume.
            if (historyList == null || historyList.size() <= 0) {
                Toast.makeText(HistoryMovieActivity.this, R.string.no_history, Toast.LENGTH_SHORT).show();
            }
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Appends without clearing: loadHistory receives the number of items already held, e.g. with
     * 30 items loaded it is called with 30 and its result is added after them.
     */
    class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        private int offset;
        private ArrayList<MediaItem> moreVideoHistory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            if (historyList == null) {
                historyList = new ArrayList<>();
            }
            offset = historyList.size();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                moreVideoHistory = dataManager.getHistory(offset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared first, even when no rows came back, so the next qualifying scroll can start
            // another task.
            loadingMore = false;
            if (moreVideoHistory != null && historyList.size() == offset) {
                historyList.addAll(moreVideoHistory);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MovieAdapter2(HistoryMovieActivity.this, historyList, HistoryMovieActivity.this);
                recyclerView.setAdapter(adapter);
            }
            // Only toasts when the whole list is empty, not when an appended batch adds nothing.
            if (historyList == null || historyList.size() <= 0) {
                Toast.makeText(HistoryMovieActivity.this, R.string.no_history, Toast.LENGTH_SHORT).show();
            }
            progressBar.setVisibility(View.GONE);
        }
    }
    public void initDataManager() {
        dataManager = new AnimeDatabase(HistoryMovieActivity.this);
    }

    public void setupScrollListener() {
        //Thiết lập sự kiện load more khi scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) can trigger loading; scrolling up just hides a
                // visible progress bar.
                if (dy > 0) {
                    visibleThreshold = 2;
                    lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    itemCount = layoutManager.getItemCount();
                    // Example with 30 items: a last completely visible position of 28 gives 30 <=
                    // 28 + 2, so loading starts; at 27 it gives 30 <= 29 and nothing happens.
                    if (itemCount <= (lastVisiblePosition + visibleThreshold)) {
                        if (!loadingMore) {
                            loadingMore = true;
                            //Load more video
                            new LoadMoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        // Shown on every qualifying scroll even when a task is already running;
                        // LoadMoreTask's onPostExecute hides it again.
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (dy < 0) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
    @Override
    public void onVideoPlay(MediaItem video) {
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        // Selecting a history item opens its detail screen through AppUtils.
        AppUtils.openVideoDetail(HistoryMovieActivity.this, video);
    }

    /**
     * Both branches build the same confirmation dialog and differ only in the
     * AlertDialogStyleNight theme used when displayMode is 1.
     */
    private void showDeleteAllDialog() {
        //Hiển thị thông báo xoá tất cả lịch sử
        if (displayMode == 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.delete_history))
                    .setMessage(R.string.are_you_delete);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling leaves both the database and the list unchanged.
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletion runs only when something is loaded; with an empty or null
                            // list, yes just dismisses the dialog without touching the database or
                            // showing a toast.
                            if (historyList != null && historyList.size() > 0) {
                                dataManager.clearHistory();
                                // Clearing the list the adapter holds and notifying it empties the
                                // grid without another database read.
                                historyList.clear();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                Toast.makeText(HistoryMovieActivity.this, R.string.delete_all_success, Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.delete_history))
                    .setMessage(R.string.are_you_delete);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Same guard as the night branch: nothing is deleted while the loaded
                            // list is empty.
                            if (historyList != null && historyList.size() > 0) {
                                dataManager.clearHistory();
                                historyList.clear();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                Toast.makeText(HistoryMovieActivity.this, R.string.delete_all_success, Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
