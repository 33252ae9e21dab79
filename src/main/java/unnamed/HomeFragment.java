/*
 * Runs a home screen with an auto-advancing slider above a three-column grid of new videos, with
 * shortcut tiles that open other screens. When the view is created it reads the saved display
 * mode, binds views, starts two background tasks and wires click and refresh listeners, in that
 * order. Each task is given one of the fragment's two lists and the fragment as its HomeView
 * callback. When a task reports back, the fragment rebuilds or refreshes the matching adapter over
 * that list. A Handler repeats a Runnable every five seconds to move the slider, but only while
 * the fragment is resumed.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.activities.AnimationYTActivity;
import com.dravato.datota.animetv.activities.AnimeLegendActivity;
import com.dravato.datota.animetv.activities.AnimeNewUpdateActivity;
import com.dravato.datota.animetv.activities.AnimeSeasonActivity;
import com.dravato.datota.animetv.activities.CategoryListActivity;
import com.dravato.datota.animetv.activities.DrinkForTeamActivity;
import com.dravato.datota.animetv.activities.GenresAnimeActivity;
import com.dravato.datota.animetv.activities.HistoryMovieActivity;
import com.dravato.datota.animetv.activities.MovieTrailerActivity;
import com.dravato.datota.animetv.activities.SearchMovieActivity;
import com.dravato.datota.animetv.activities.TopChartActivity;
import com.dravato.datota.animetv.activities.UserRecommendMovieActivity;
import com.dravato.datota.animetv.watchings.PlayClipActivity;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class HomeFragment extends Fragment implements View.OnClickListener, HomeView, VideoActionListener {

    private ViewPager viewPager;
    private CircleIndicator circleIndicator;
    private ProgressBar sliderProgress;
    private RecyclerView videoRecyclerView;
    private ProgressBar loadingProgress;
    private TextView moreTextView;
    private LinearLayout animeLayout;
    private LinearLayout movieLayout;
    private LinearLayout legendAnimeLayout;
    private LinearLayout userFavLayout;
    private LinearLayout moreCategoryLayout;
    private LinearLayout animeSeasonLayout;
    private LinearLayout animationYtLayout;
    private LinearLayout topChartLayout;
    private LinearLayout searchLayout;
    private ImageView favoriteIcon;
    private ImageView historyIcon;
    private LinearLayout headerLayout;
    private ScrollView homeScrollView;
    private RelativeLayout pagerLayout;
    private LinearLayout menuTabLayout;
    private TextView animeTitle;
    private TextView movieTitle;
    private TextView userFavTitle;
    private TextView legendAnimeTitle;
    private TextView moreCategoryTitle;
    private TextView animeSeasonTitle;
    private TextView animationYtTitle;
    private TextView topChartTitle;
    private TextView newMovieTitle;
    private ImageView animeIcon;
    private ImageView movieIcon;
    private ImageView userFavIcon;
    private ImageView legendAnimeIcon;
    private ImageView moreCategoryIcon;
    private ImageView animeSeasonIcon;
    private ImageView animationYtIcon;
    private ImageView topChartIcon;
    private LinearLayout newMovieLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView notifyTextView;
    private ArrayList<MediaItem> newVideoList;
    private MoviePagerAdapter sliderAdapter;
    private ArrayList<MediaItem> sliderItems;
    private MovieListAdapter movieAdapter;

    /**
     * Read from preferences; 1 switches on the night colours, and 0 or any other value keeps the
     * layout's own look.
     */
    private int displayMode;
    // banner
    private Handler handler;
    /**
     * Gates the slider loop: onResume sets it and onPause clears it, so the Runnable stops
     * rescheduling itself at its next run after a pause.
     */
    private boolean sliderRunning;
    /**
     * Next page to show, which wraps to 0 once it reaches the item count.
     */
    private int sliderIndex;// index slider

    /**
     * Shows page sliderIndex and then schedules itself again in 5000 ms. With 3 items, the runs
     * show pages 0, 1 and 2, leaving the index at 3. The next run resets it to 0 and shows page 0
     * again.
     */
    private Runnable sliderRunnable = new Runnable() {
        public void run() {
            if (sliderRunning&&sliderItems!=null) {
                // auto run delay slider pager
                if (sliderIndex >= sliderItems.size()) {// reset index
                    sliderIndex = 0;
                }
                // Passing true makes the move an animated scroll rather than a jump.
                viewPager.setCurrentItem(sliderIndex,true);
                // Advanced after the page is shown, so the index always names the page for the
                // next run.
                sliderIndex++;

                // delay loop
                handler.postDelayed(this, 5000);
            }
        }
    };
    /**
     * Opened in private mode under a fixed file name; it stays null if the fragment had no
     * activity when created.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preferences come first so displayMode is known, and views are bound before loadData,
        // setListeners and applyNightTheme touch them.
        initPreferences();
        bindViews(view);
        loadData();
        setListeners();
        applyNightTheme(displayMode);
    }

    private void initPreferences() {
        // Without an attached activity nothing is read, and displayMode keeps its default of 0.
        if (getActivity() != null) {
            preferences = getActivity().getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            displayMode = preferences.getInt("display_mode", 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the bound fields, and a click from any other view
        // does nothing.
        if (v == moreTextView) {
            startActivity(new Intent(getActivity(), AnimeNewUpdateActivity.class));
        } else if (v == animeLayout) {
            startActivity(new Intent(getActivity(), GenresAnimeActivity.class));
        } else if (v == movieLayout) {
            startActivity(new Intent(getActivity(), MovieTrailerActivity.class));
        } else if (v == searchLayout) {
            startActivity(new Intent(getActivity(), SearchMovieActivity.class));
        } else if (v == favoriteIcon) {
            startActivity(new Intent(getActivity(), DrinkForTeamActivity.class));
        } else if (v == historyIcon) {
            startActivity(new Intent(getActivity(), HistoryMovieActivity.class));
        } else if (v == userFavLayout) {
            startActivity(new Intent(getActivity(), UserRecommendMovieActivity.class));
        } else if (v == legendAnimeLayout) {
            startActivity(new Intent(getActivity(), AnimeLegendActivity.class));
        } else if (v == moreCategoryLayout) {
            startActivity(new Intent(getActivity(), CategoryListActivity.class));
        } else if (v == animeSeasonLayout) {
            startActivity(new Intent(getActivity(), AnimeSeasonActivity.class));
        } else if (v == animationYtLayout) {
            startActivity(new Intent(getActivity(), AnimationYTActivity.class));
        } else if (v == topChartLayout) {
            startActivity(new Intent(getActivity(), TopChartActivity.class));
        } else if (v == notifyTextView) {
            openDeveloperPage();
        }
    }

    /**
     * Opens a fixed web page with a view intent. On the first try, NO_HISTORY keeps the page out
     * of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK open it in a task of its own. If no
     * app can handle that, it retries without flags, and a second failure is silently ignored.
     */
    private void openDeveloperPage() {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    public void bindViews(View view) {
        viewPager = view.findViewById(R.id.viewpager);
        circleIndicator = view.findViewById(R.id.indicator);
        sliderProgress = view.findViewById(R.id.loadingSlider);
        videoRecyclerView = view.findViewById(R.id.rvVideoNew);
        // Three columns per row.
        videoRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Keeps no detached item views in the per-position cache, so views that scroll off go
        // straight to the shared recycling pool.
        videoRecyclerView.setItemViewCacheSize(0);
        videoRecyclerView.hasFixedSize();
        // Turns off the list's own nested scrolling so it moves with the enclosing ScrollView.
        videoRecyclerView.setNestedScrollingEnabled(false);
        loadingProgress = view.findViewById(R.id.pbLoading);
        moreTextView = view.findViewById(R.id.tvMore);
        animeLayout = view.findViewById(R.id.lnAnime);
        movieLayout = view.findViewById(R.id.lnPhimLe);
        userFavLayout = view.findViewById(R.id.lnUserFav);
        legendAnimeLayout = view.findViewById(R.id.lnLegendAnime);
        moreCategoryLayout = view.findViewById(R.id.lnMoreCategory);
        animeSeasonLayout = view.findViewById(R.id.lnAnimeSeason);
        animationYtLayout = view.findViewById(R.id.lnAnimationYT);
        topChartLayout = view.findViewById(R.id.lnTopChart);
        searchLayout = view.findViewById(R.id.lnSearch);
        favoriteIcon = view.findViewById(R.id.ivFavorite);
        historyIcon = view.findViewById(R.id.ivHistory);
        headerLayout = view.findViewById(R.id.lnHeader);
        homeScrollView = view.findViewById(R.id.svHome);
        pagerLayout = view.findViewById(R.id.rlPager);
        menuTabLayout = view.findViewById(R.id.lnMenuTab);
        animeTitle = view.findViewById(R.id.titleAnime);
        movieTitle = view.findViewById(R.id.titleMovie);
        userFavTitle = view.findViewById(R.id.titleUserFav);
        legendAnimeTitle = view.findViewById(R.id.titleLegendAnime);
        moreCategoryTitle = view.findViewById(R.id.titleMoreCategory);
        animeSeasonTitle = view.findViewById(R.id.titleAnimeSeason);
        animationYtTitle = view.findViewById(R.id.titleAnimationYT);
        topChartTitle = view.findViewById(R.id.titleTopChart);
        newMovieTitle = view.findViewById(R.id.titleNewMovie);
        animeIcon = view.findViewById(R.id.ivAnime);
        movieIcon = view.findViewById(R.id.ivMovie);
        userFavIcon = view.findViewById(R.id.ivUserFav);
        legendAnimeIcon = view.findViewById(R.id.ivLegendAnime);
        moreCategoryIcon = view.findViewById(R.id.ivMoreCategory);
        animeSeasonIcon = view.findViewById(R.id.ivAnimeSeason);
        animationYtIcon = view.findViewById(R.id.ivAnimationYT);
        topChartIcon = view.findViewById(R.id.ivTopChart);
        newMovieLayout = view.findViewById(R.id.catNewMovie);
        swipeRefresh = view.findViewById(R.id.swRefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorAccent);
        notifyTextView = view.findViewById(R.id.tvNotify);
        // A TextView set to marquee only scrolls while it is selected.
        notifyTextView.setSelected(true);
    }

    /**
     * Only mode 1 changes anything, swapping header, tile and title colours and icons for night
     * resources. It must run after bindViews, because every field it touches is set there.
     */
    private void applyNightTheme(int displayMode) {
        if (displayMode == 1) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            homeScrollView.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pagerLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            menuTabLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            newMovieLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            animeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            legendAnimeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            userFavTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            moreCategoryTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            animeSeasonTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            animationYtTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            topChartTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            newMovieTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            animeIcon.setImageResource(R.drawable.ic_anime_night);
            movieIcon.setImageResource(R.drawable.ic_3d_night);
            userFavIcon.setImageResource(R.drawable.ic_user_recommend_night);
            legendAnimeIcon.setImageResource(R.drawable.ic_most_popular_night);
            moreCategoryIcon.setImageResource(R.drawable.ic_tab_more_night);
            animeSeasonIcon.setImageResource(R.drawable.ic_movie_rap_night);
            animationYtIcon.setImageResource(R.drawable.ic_anime_yt_night);
            topChartIcon.setImageResource(R.drawable.ic_chart_night);
            historyIcon.setBackgroundResource(R.drawable.bg_item_night);
            favoriteIcon.setBackgroundResource(R.drawable.bg_item_night);
            animeLayout.setBackgroundResource(R.drawable.bg_item_night);
            movieLayout.setBackgroundResource(R.drawable.bg_item_night);
            legendAnimeLayout.setBackgroundResource(R.drawable.bg_item_night);
            userFavLayout.setBackgroundResource(R.drawable.bg_item_night);
            moreCategoryLayout.setBackgroundResource(R.drawable.bg_item_night);
            animeSeasonLayout.setBackgroundResource(R.drawable.bg_item_night);
            animationYtLayout.setBackgroundResource(R.drawable.bg_item_night);
            topChartLayout.setBackgroundResource(R.drawable.bg_item_night);
        }
    }

    /**
     * Creates a new Handler and fresh lists, and resets the slider state on each call. The grid
     * adapter is attached before any load starts, so the grid shows empty at first. With no
     * activity, the lists exist but no adapter is set and no task starts.
     */
    public void loadData() {
        handler = new Handler();
        sliderRunning = false;
        sliderIndex = 0;
        newVideoList = new ArrayList<>();
        sliderItems = new ArrayList<>();
        if (getActivity() != null) {
            String notifyContent = RemoteConfigKt.getNotificationApp();
            // A null or empty remote message falls back to the built-in text.
            if (notifyContent == null || notifyContent.isEmpty()) {
                notifyContent = "☞ Xem Phim, TV Show, Hài trọn bộ hay nhất trên ứng dụng YoYo Phim. Hãy click để mở dụng ngay ☜";
            }
            notifyTextView.setText(notifyContent);
            movieAdapter = new MovieListAdapter(getActivity(), newVideoList, this);
            videoRecyclerView.setAdapter(movieAdapter);
            // When offline, only a toast is shown and no task starts, so the slider spinner and
            // the empty grid stay as they are.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            } else {
                String mainUrl = RemoteConfigKt.getMainUrl(getActivity());
                String animeJsonUrl = RemoteConfigKt.getAnimeSlider();
                // Each task starts only when its remote URL is non-empty, so either one can run
                // without the other.
                if (animeJsonUrl != null && !animeJsonUrl.isEmpty()) {
                    // THREAD_POOL_EXECUTOR lets the two tasks run at the same time instead of one
                    // after the other on AsyncTask's serial executor.
                    new LoadAnimeJsonTask(getActivity(), sliderItems, this, animeJsonUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (mainUrl != null && !mainUrl.isEmpty()) {
                    new HomeLoader(getActivity(), newVideoList, this, mainUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public void setListeners() {
        moreTextView.setOnClickListener(this);
        animeLayout.setOnClickListener(this);
        movieLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        favoriteIcon.setOnClickListener(this);
        historyIcon.setOnClickListener(this);
        legendAnimeLayout.setOnClickListener(this);
        userFavLayout.setOnClickListener(this);
        moreCategoryLayout.setOnClickListener(this);
        animeSeasonLayout.setOnClickListener(this);
        animationYtLayout.setOnClickListener(this);
        topChartLayout.setOnClickListener(this);
        notifyTextView.setOnClickListener(this);
        // A pull to refresh repeats the loads from loadData, but it reuses the existing lists.
        // Each list is cleared and its adapter notified before its task restarts. Unlike loadData,
        // it does not create a new Handler or reset the slider index.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                    // The spinner is stopped here, because no task will run to stop it.
                    swipeRefresh.setRefreshing(false);
                } else {
                    String animeJsonUrl = RemoteConfigKt.getAnimeSlider();
                    if (animeJsonUrl != null && !animeJsonUrl.isEmpty()) {
                        sliderItems.clear();
                        if (sliderAdapter != null) {
                            sliderAdapter.notifyDataSetChanged();
                        }
                        new LoadAnimeJsonTask(getActivity(), sliderItems, HomeFragment.this, animeJsonUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    String mainUrl = RemoteConfigKt.getMainUrl(getActivity());
                    if (mainUrl != null && !mainUrl.isEmpty()) {
                        newVideoList.clear();
                        if (movieAdapter != null) {
                            movieAdapter.notifyDataSetChanged();
                        }
                        new HomeLoader(getActivity(), newVideoList, HomeFragment.this, mainUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // The spinner is hidden as soon as the tasks are started, without waiting for
                    // them to finish. Their callbacks hide it again.
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the flag before posting lets the first run go on; that first page shows one
        // second after the fragment resumes.
        sliderRunning = true;
        // Any chain still queued from before a quick pause/resume pair is removed first, so only
        // one chain runs.
        handler.removeCallbacks(sliderRunnable);
        handler.postDelayed(sliderRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the flag is cleared. A run still queued will fire once, see the flag and end
        // without posting again.
        sliderRunning = false;
    }

    @Override
    public void onVideoPlay(MediaItem video) {
        Intent intent = new Intent(getActivity(), PlayClipActivity.class);
        // The item goes in under the key "video", so MediaItem must match one of putExtra's
        // Serializable or Parcelable overloads.
        intent.putExtra("video", video);
        startActivity(intent);
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(getActivity(), video);
    }

    @Override
    public void showLoading() {
        // The pager stays hidden behind the spinner until onSliderLoaded swaps them back.
        sliderProgress.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingMore() {
        // Hidden again only by onVideosLoaded.
        loadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideosLoaded() {
        // Both list callbacks stop the refresh spinner and reuse the adapter when it exists. This
        // one also hides the spinner that showLoadingMore showed.
        swipeRefresh.setRefreshing(false);
        if (getActivity() != null) {
            // The adapter is null only if loadData ran without an activity, so it is built here on
            // first use.
            if (movieAdapter == null) {
                movieAdapter = new MovieListAdapter(getActivity(), newVideoList, this);
                videoRecyclerView.setAdapter(movieAdapter);
            } else {
                movieAdapter.notifyDataSetChanged();
            }
            loadingProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewVideosUpdated() {
        swipeRefresh.setRefreshing(false);
        if (getActivity() != null) {
            if (movieAdapter == null) {
                movieAdapter = new MovieListAdapter(getActivity(), newVideoList, this);
                videoRecyclerView.setAdapter(movieAdapter);
            } else {
                movieAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBannerLoaded(ChapterRange range) {

    }

    @Override
    public void onSliderLoaded(int size) {
        try {
            swipeRefresh.setRefreshing(false);
            sliderProgress.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                sliderAdapter = new MoviePagerAdapter(getActivity(), sliderItems);
                // The new adapter goes in first: the limit re-lays out the pages, which with the
                // old adapter (emptied by a refresh) would find a count it was never told of.
                viewPager.setAdapter(sliderAdapter);
                viewPager.setOffscreenPageLimit(sliderItems.size());
                circleIndicator.setViewPager(viewPager);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSliderPageChanged(int position) {

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onLoadFailed() {

    }
}
