/*
 * Keyword search over the sites of one of MovieSearchTask's two server groups. The keyword box
 * completes from the recent keywords, which HistoryLoader reads from the "history" preference
 * (a JSON array, oldest first) and RecentlyAdapter lists; a search adds its keyword there. The
 * results grid opens a title through AppUtils.openVideoDetail. The static genre tables are read,
 * index for index, by the genre screens and loaders to build their URLs.
 */
package com.dravato.datota.animetv.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import org.json.JSONArray;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.HistoryLoader;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieAdapter;
import unnamed.MovieSearchTask;
import unnamed.RecentlyAdapter;
import unnamed.SliderControl;
import unnamed.SuggestionAdapter;
import unnamed.VideoActionListener;

public class SearchMovieActivity extends AppCompatActivity implements View.OnClickListener,
        HomeView, SliderControl, VideoActionListener {
    /**
     * The three genre tables are parallel: index i names the same genre in each. For example,
     * index 14 is "Đời thường", "slice-of-life" and "doi-thuong". Adding or reordering a genre
     * means changing all three the same way.
     */
    public static String[] genreLabels = {"Hành động", "Phiêu lưu", "Hài hước", "Tình cảm", "Học đường",
            "Viễn tưởng", "Siêu nhiên", "Thể thao", "Kinh dị", "Trinh thám", "Ecchi", "Harem", "Mecha",
            "Âm nhạc", "Đời thường", "Giả tưởng"};
    public static String[] englishGenreSlugs = {"action", "adventure", "comedy", "romance", "school",
            "sci-fi", "supernatural", "sports", "horror", "mystery", "ecchi", "harem", "mecha",
            "music", "slice-of-life", "fantasy"};
    public static String[] vietnameseGenreSlugs = {"hanh-dong", "phieu-luu", "hai-huoc", "tinh-cam",
            "hoc-duong", "vien-tuong", "sieu-nhien", "the-thao", "kinh-di", "trinh-tham", "ecchi",
            "harem", "mecha", "am-nhac", "doi-thuong", "gia-tuong"};

    private AutoCompleteTextView keywordText;
    private TextView[] serverTabs;
    private TextView emptyText;
    private ProgressBar loadingBar;
    private RecyclerView resultList;
    private RecyclerView recentList;
    private RecentlyAdapter recentAdapter;
    private MovieAdapter movieAdapter;
    /**
     * MovieAdapter shows this list, and MovieSearchTask fills it in place, so the adapter is only
     * notified and never given a new list.
     */
    private final ArrayList<MediaItem> results = new ArrayList<>();
    /**
     * In memory the history is newest first, the reverse of the stored JSON. RecentlyAdapter and
     * onPositionSelected index straight into it.
     */
    private final ArrayList<String> history = new ArrayList<>();
    private SharedPreferences prefs;
    private Tracker tracker;
    /**
     * Holds 0 or 1, the server group handed to each new MovieSearchTask. Changing it affects only
     * the next search, not one already running.
     */
    private int server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_movie);
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);

        keywordText = findViewById(R.id.actvKeyword);
        emptyText = findViewById(R.id.tvNoResult);
        loadingBar = findViewById(R.id.pbSearch);
        // A tab's index here is the group number that selectServer stores.
        serverTabs = new TextView[]{findViewById(R.id.tvServerGroup1), findViewById(R.id.tvServerGroup2)};
        for (TextView tab : serverTabs) {
            tab.setOnClickListener(this);
        }
        findViewById(R.id.ivSearch).setOnClickListener(this);
        keywordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false for other
                // actions leaves them to the view's usual handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(keywordText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        resultList = findViewById(R.id.rvSearch);
        resultList.setLayoutManager(new GridLayoutManager(this, 3));
        movieAdapter = new MovieAdapter(this, results, this);
        resultList.setAdapter(movieAdapter);

        recentList = findViewById(R.id.rvRecent);
        recentList.setLayoutManager(new LinearLayoutManager(this));
        recentAdapter = new RecentlyAdapter(this, history, this);
        recentList.setAdapter(recentAdapter);
        // The history is loaded off the main thread, and its end arrives through stop(), which
        // then fills the keyword suggestions.
        new HistoryLoader(this, history, this, prefs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Group 0 is the starting choice. Tab backgrounds are set only through selectServer.
        selectServer(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("SearchMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * A blank keyword starts no search. A searched keyword moves to the end of the stored history
     * (oldest first) and to the top of the list shown.
     */
    private void search(String keyword) {
        keyword = keyword.trim();
        if (keyword.isEmpty()) {
            return;
        }
        AppUtils.hideKeyboard(keywordText, this);
        // Removing the keyword before adding it at 0 stops a repeat from appearing twice. For
        // example, history [b, a] followed by a search for "a" gives [a, b].
        history.remove(keyword);
        history.add(0, keyword);
        JSONArray stored = new JSONArray();
        // The list is walked from last to first so that the stored array is oldest first: [a, b]
        // in memory is stored as ["b","a"].
        for (int i = history.size() - 1; i >= 0; i--) {
            stored.put(history.get(i));
        }
        prefs.edit().putString("history", stored.toString()).apply();
        recentAdapter.notifyDataSetChanged();
        // Once a search runs, the recent list is hidden so the results grid shows.
        recentList.setVisibility(View.GONE);
        new MovieSearchTask(this, results, this, server).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
    }

    private void selectServer(int which) {
        server = which;
        for (int i = 0; i < serverTabs.length; i++) {
            serverTabs[i].setBackgroundResource(i == which ? R.drawable.bg_item_enable : R.drawable.bg_item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivSearch) {
            search(keywordText.getText().toString());
        } else {
            // Any click other than the search icon comes from a server tab; anything but the
            // second tab selects group 0.
            selectServer(v == serverTabs[1] ? 1 : 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    // SliderControl: HistoryLoader reports through refresh/stop, RecentlyAdapter a tapped keyword.
    @Override
    public void onPositionSelected(int position) {
        // Both reads happen before search reorders the history, which moves this entry to index 0
        // and shifts the entries above it.
        keywordText.setText(history.get(position));
        search(history.get(position));
    }

    @Override
    public void refresh() {
    }

    @Override
    public void stop() {
        recentAdapter.notifyDataSetChanged();
        // The suggestions get a copy of the history, so later searches do not reorder the list
        // under the adapter. Suggestions therefore keep their order from load time.
        keywordText.setAdapter(new SuggestionAdapter(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, new ArrayList<>(history)));
    }

    // HomeView: MovieSearchTask reports each added item through onLoadFailed and its end through onEmpty.
    @Override
    public void showLoading() {
        // The no-results text is hidden while a search runs.
        loadingBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFailed() {
        // This only redraws the grid; the progress bar stays visible until onEmpty.
        movieAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEmpty() {
        loadingBar.setVisibility(View.GONE);
        movieAdapter.notifyDataSetChanged();
        // The no-results text shows only when the finished search left results empty.
        emptyText.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Callbacks this screen has no view for are left empty.
     */
    @Override
    public void onSliderLoaded(int size) {
    }

    @Override
    public void showLoadingMore() {
    }

    @Override
    public void onBannerLoaded(ChapterRange data) {
    }

    @Override
    public void onSliderPageChanged(int position) {
    }

    @Override
    public void onVideosLoaded() {
    }

    @Override
    public void onNewVideosUpdated() {
    }

    @Override
    public void onVideoPlay(MediaItem video) {
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        // Opens the screen chosen by the item's first site flag. An item whose flag maps to no
        // screen opens nothing.
        AppUtils.openVideoDetail(this, video);
    }
}
