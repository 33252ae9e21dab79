/*
 * Shows a three-column grid of videos for one category of a remotely configured listing, with a
 * horizontal page strip and category tabs. onCreate reads the display mode, binds views, builds
 * the category URL map and starts FetchAniSubHdTask. Tab clicks and the category dialog start a
 * PageLoadTask, and picking a page starts a HomeListLoader. The `movies` and `pageItems` lists are
 * shared: they are handed to those tasks and to the adapters, so later results show up once an
 * adapter is rebuilt or notified. The loaders report back through showLoading, onSliderLoaded,
 * onSliderPageChanged and onLoadFailed, which set which views are visible.
 */
package com.dravato.datota.animetv.activities;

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
import unnamed.FetchAniSubHdTask;
import unnamed.HomeListLoader;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.MovieListAdapter;
import unnamed.PageLoadTask;
import unnamed.RemoteConfigKt;
import unnamed.VideoActionListener;
import unnamed.VideoItemListener;

public class CNAnimationActivity extends AppCompatActivity implements View.OnClickListener,
        VideoItemListener, DataLoadListener, HomeView, VideoActionListener {

    /**
     * Left empty, so these listener callbacks have no effect on this screen.
     */
    @Override
    public void onNewVideosUpdated() {

    }

    @Override
    public void onItemSelected(Episode episode, int selectedPosition) {

    }

    @Override
    public void onDataReady(ChapterRange chapterRange) {
    }

    @Override
    public void onVideoPlay(MediaItem mediaItem) {

    }

    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {

    }

    @Override
    public void onVideosLoaded() {

    }

    /**
     * Grid of movie cards, filled from `movies` by movieAdapter.
     */
    private RecyclerView videoList;

    /**
     * Horizontal strip of page entries, filled from `pageItems` by pageAdapter.
     */
    private RecyclerView pageList;

    /**
     * Tabs 1 to 5 select category indices 1 to 5; moreButton opens the full list of twelve
     * categories, indices 0 to 11.
     */
    private TextView categoryTab1,categoryTab2,categoryTab3,categoryTab4,categoryTab5,moreButton;

    private ProgressBar loadingBar;

    private RecyclerView.LayoutManager layoutManager;

    private MovieListAdapter movieAdapter;

    /**
     * Keys are the decimal strings "0" to "11", in the same order as the names in
     * showCategoryDialog.
     */
    private HashMap<String,String> categoryUrls;

    /**
     * Both lists are passed by reference to the tasks and adapters, so clearing them here also
     * empties what those objects see.
     */
    private ArrayList<MediaItem> movies;
    private ArrayList<Episode> pageItems;

    /**
     * pageCount is the total page count last reported by a loader callback; currentPage is
     * 1-based; categoryIndex picks both the URL entry and the checked dialog item.
     */
    private int pageCount=0,currentPage=1,categoryIndex =0;

    private LinearLayoutManager pageLayoutManager;
    private ChapterAdapter2 pageAdapter;
    private String siteUrl;
    private Tracker tracker;

    private SharedPreferences preferences;

    /**
     * 1 selects the night theme; any other value keeps the layout's default colours.
     */
    private int displayMode;

    private LinearLayout mainLayout,headerLayout;
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cn_animation);

        tracker = ((MyApplication) getApplication()).getTracker();

        // getSupportActionBar() can return null, and any resulting exception is swallowed here,
        // leaving the default action bar.
        try {
            getSupportActionBar().setTitle("CN ANIMATION");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }catch (Exception ignored) {}

        // Preferences must be read before applyTheme uses displayMode.
        loadPreferences();

        // Views must exist before applyTheme and before any loader callback touches them.
        initViews();

        // Creates `pageItems` and `categoryUrls`, which the click handlers bound next depend on.
        loadCategories();

        bindCategoryClicks();

        applyTheme(this.displayMode);
    }

    private void loadPreferences() {
        // Private preference file shared with other screens that read "display_mode".
        preferences = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        this.displayMode = preferences.getInt("display_mode", 0);
    }

    // Display mode 1 is the night theme
    private void applyTheme(int displayMode) {
        if(displayMode==1){
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pageList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            headerLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            categoryTab1.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab2.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab3.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab4.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab5.setBackgroundResource(R.drawable.bg_item_night);
            moreButton.setBackgroundResource(R.drawable.bg_item_night);
            categoryTab1.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab2.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab3.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab4.setTextColor(getResources().getColor(R.color.colorWhite));
            categoryTab5.setTextColor(getResources().getColor(R.color.colorWhite));
            moreButton.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen-view hit is sent every time the screen comes back to the foreground, not only
        // on creation.
        tracker.setScreenName("CNAnimationActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        fetchExecutor.shutdown();
        super.onDestroy();
    }

    private void initViews() {
        videoList = findViewById(R.id.rvVideo);
        pageList = findViewById(R.id.rvPage);
        loadingBar = findViewById(R.id.pbLoading);
        categoryTab1 = findViewById(R.id.tvCat1);
        categoryTab2 =  findViewById(R.id.tvCat2);
        categoryTab3 =  findViewById(R.id.tvCat3);
        categoryTab4 = findViewById(R.id.tvCat4);
        categoryTab5 = findViewById(R.id.tvCat5);
        moreButton= findViewById(R.id.tvMore);
        mainLayout = findViewById(R.id.lnMain);
        headerLayout= findViewById(R.id.lnHeaderMenu);

        // Three columns per row.
        layoutManager = new GridLayoutManager(this,3);
        videoList.setLayoutManager(layoutManager);
        // With no off-screen view cache, items scrolled back into view are always rebound by the
        // adapter.
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        // Scroll gestures on the grid are not passed on to a nested-scrolling parent.
        videoList.setNestedScrollingEnabled(false);

        pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageList.setLayoutManager(pageLayoutManager);
        pageList.setItemViewCacheSize(0);
        pageList.hasFixedSize();

        // Kept hidden until a loader callback finds page entries to show.
        pageList.setVisibility(View.GONE);
    }

    private void loadCategories() {
        // Base category link from remote config; when it is null or empty the map stays empty and
        // the first task still starts.
        String categoryLinks= RemoteConfigKt.getCnAnimation(this);
        siteUrl= RemoteConfigKt.getDomain(this);
        movies = new ArrayList<>();
        pageItems =new ArrayList<>();
        categoryUrls= new HashMap<>();
        if(categoryLinks!=null&&!categoryLinks.isEmpty()) {
            // Each key maps to base plus a subpath; for a base "B", key "1" gives "B/tien-hiep"
            // and key "0" is "B" itself, as a page template whose '#' is the page number.
            categoryUrls.put("0", categoryLinks + "?page=#");
            categoryUrls.put("1", categoryLinks +"/tien-hiep");
            categoryUrls.put("2", categoryLinks +"/kiem-hiep");
            categoryUrls.put("3", categoryLinks +"/xuyen-khong");
            categoryUrls.put("4", categoryLinks +"/trung-sinh");
            categoryUrls.put("5", categoryLinks +"/huyen-ao");
            categoryUrls.put("6", categoryLinks +"/ngon-tinh");
            categoryUrls.put("7", categoryLinks +"/di-gioi");
            categoryUrls.put("8", categoryLinks +"/khoa-huyen");
            categoryUrls.put("9", categoryLinks +"/hai-huoc-cn");
            categoryUrls.put("10", categoryLinks +"/huyen-huyen");
            categoryUrls.put("11", categoryLinks +"/dam-my");
        }

        // Initial load of category 0 from page count 0. The ints are passed by value, so later
        // changes to the fields are not seen by this task.
        new FetchAniSubHdTask(this,movies,
                this,pageCount,
                categoryUrls,
                categoryIndex,
                siteUrl,
                pageItems)
                .executeOnExecutor(fetchExecutor);
    }

    private void bindCategoryClicks() {
        categoryTab1.setOnClickListener(this);
        categoryTab2.setOnClickListener(this);
        categoryTab3.setOnClickListener(this);
        categoryTab4.setOnClickListener(this);
        categoryTab5.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every tab follows the same steps: set the index, reset pageCount to 0 and clear the page
        // strip's list before the new PageLoadTask starts, so the strip is rebuilt for the new
        // category.
        if(v== categoryTab1) {
            categoryIndex = 1;
            pageCount=0;
            currentPage=1;
            pageItems.clear();
            if(pageAdapter!=null) pageAdapter.notifyDataSetChanged();

            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex, siteUrl,pageItems).executeOnExecutor(fetchExecutor,categoryUrls.get(String.valueOf(categoryIndex)));
        }else if(v== categoryTab2) {
            categoryIndex = 2;
            pageCount=0;
            currentPage=1;
            pageItems.clear();
            if(pageAdapter!=null) pageAdapter.notifyDataSetChanged();
            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex, siteUrl,pageItems).executeOnExecutor(fetchExecutor,categoryUrls.get(String.valueOf(categoryIndex)));
        }else if(v== categoryTab3) {
            categoryIndex = 3;
            pageCount=0;
            currentPage=1;
            pageItems.clear();
            if(pageAdapter!=null) pageAdapter.notifyDataSetChanged();
            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex, siteUrl,pageItems).executeOnExecutor(fetchExecutor,categoryUrls.get(String.valueOf(categoryIndex)));
        }else if(v== categoryTab4) {
            categoryIndex = 4;
            pageCount=0;
            currentPage=1;
            pageItems.clear();
            if(pageAdapter!=null) pageAdapter.notifyDataSetChanged();
            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex, siteUrl,pageItems).executeOnExecutor(fetchExecutor,categoryUrls.get(String.valueOf(categoryIndex)));
        }else if(v== categoryTab5) {
            categoryIndex = 5;
            pageCount=0;
            currentPage=1;
            pageItems.clear();
            if(pageAdapter!=null) pageAdapter.notifyDataSetChanged();
            new PageLoadTask(this, movies, this, pageCount, categoryUrls, categoryIndex, siteUrl,pageItems).executeOnExecutor(fetchExecutor,categoryUrls.get(String.valueOf(categoryIndex)));
        }else if(v==moreButton){
            // Categories 0 and 6 to 11 can only be reached through this dialog.
            showCategoryDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including the home/up arrow, closes the screen.
        if(item.getItemId()==R.id.searchAnime){
            Intent intent = new Intent(this, SearchMovieActivity.class);
            startActivity(intent);
        }else{
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public void onVideoFavorite(MediaItem movie) {
        // Despite the callback's name, selecting a movie card opens its detail screen.
        AppUtils.openVideoDetail(this,movie);
    }

    @Override
    public void onItemSelected(Episode pageItem) {
        // The ">>" entry opens the full page picker
        if(pageItem.getName().equals(">>")){
            pageAdapter.setSelectedIndex(4);
            pageAdapter.notifyDataSetChanged();
            showPageDialog();
        }else {
            try {
                // The entry name is parsed as a page number. Parse errors are caught below, so a
                // non-numeric name does nothing, and selecting the current page again starts no
                // load.
                if (currentPage != Integer.parseInt(pageItem.getName())) {
                    currentPage = Integer.parseInt(pageItem.getName());
                    // The last page is highlighted at the strip's final entry rather than at index
                    // page-1. For example, with pageCount 20 and 6 strip entries, picking "20"
                    // highlights index 5, while picking "3" highlights index 2.
                    if(currentPage==pageCount) {
                        pageAdapter.setSelectedIndex(pageItems.size()-1);
                    }else{
                        pageAdapter.setSelectedIndex(currentPage - 1);
                    }
                    pageAdapter.notifyDataSetChanged();
                    // Loads the movie list from the link stored on the chosen entry.
                    new HomeListLoader(this, movies, this, categoryIndex).executeOnExecutor(fetchExecutor, pageItem.getLink());
                }
            }catch (Exception ignored){}
        }
    }

    private void showPageDialog() {
        // Builds "1" to pageCount; when pageCount is 0 the dialog shows an empty list.
        final CharSequence[] dialogList = new CharSequence[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dialogList[i] = (i + 1) + "";
        }

        if(displayMode==1){
            new AlertDialog.Builder(this,R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(dialogList, currentPage - 1, (dialog, which) -> {
                        if(currentPage!=which+1){
                            currentPage = which+1;
                            new HomeListLoader(CNAnimationActivity.this,movies,CNAnimationActivity.this,categoryIndex)
                                    .executeOnExecutor(fetchExecutor,categoryIndex != 0 ? categoryUrls.get(String.valueOf(categoryIndex))+"?page="+currentPage : categoryUrls.get("0").replace("#", currentPage + ""));
                        }
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }else {
            // Same behaviour as the night branch, using the default dialog style.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_page)
                    .setSingleChoiceItems(dialogList, currentPage - 1, (dialog, which) -> {
                        if(currentPage!=which+1){
                            currentPage = which+1;
                            new HomeListLoader(CNAnimationActivity.this,movies,CNAnimationActivity.this,categoryIndex)
                                    .executeOnExecutor(fetchExecutor,categoryIndex != 0 ? categoryUrls.get(String.valueOf(categoryIndex))+"?page="+currentPage : categoryUrls.get("0").replace("#", currentPage + ""));
                        }
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    private void showCategoryDialog() {
        // Item i corresponds to key String.valueOf(i) in categoryUrls.
        final CharSequence[] dialogList={"Tất Cả","Tiên Hiệp","Kiếm Hiệp",
                "Xuyên Không","Trùng Sinh","Huyền Ảo",
                "Ngôn Tình","Dị Giới","Khoa Huyễn",
                "Hài Hước [CN]","Huyền Huyễn","Đam Mỹ"};

        if(displayMode==1){
            new AlertDialog.Builder(this,R.style.AlertDialogStyleNight)
                    .setTitle(R.string.select_cn_animation)
                    .setSingleChoiceItems(dialogList, categoryIndex, (dialog, index) -> {
                        if(categoryIndex!=index){
                            categoryIndex = index;
                            pageCount=0;
                            currentPage=1;
                            // The old page entries are dropped so the next callback rebuilds the
                            // strip for the new category.
                            pageItems.clear();
                            if(pageAdapter!=null) pageAdapter.notifyDataSetChanged();
                            new PageLoadTask(CNAnimationActivity.this,
                                    movies,CNAnimationActivity.this,
                                    pageCount, categoryUrls,
                                    categoryIndex,
                                    siteUrl,
                                    pageItems)
                                    .executeOnExecutor(fetchExecutor,categoryUrls.get(String.valueOf(categoryIndex)));
                        }
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_cn_animation)
                    .setSingleChoiceItems(dialogList, categoryIndex, (dialog, index) -> {
                        if(categoryIndex!=index){
                            categoryIndex = index;
                            pageCount=0;
                            currentPage=1;
                            pageItems.clear();
                            if(pageAdapter!=null) pageAdapter.notifyDataSetChanged();
                            new PageLoadTask(CNAnimationActivity.this,
                                    movies,CNAnimationActivity.this,
                                    pageCount, categoryUrls,
                                    categoryIndex,
                                    siteUrl,
                                    pageItems)
                                    .executeOnExecutor(fetchExecutor,categoryUrls.get(String.valueOf(categoryIndex)));
                        }
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * The grid is hidden while a load runs; the result and failure callbacks make it visible
     * again.
     */
    @Override
    public void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    /**
     * Empty: no incremental-loading indicator is shown on this screen.
     */
    @Override
    public void showLoadingMore() {
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void onLoadFailed() {
        // The grid is shown again with whatever `movies` currently holds, and the adapter is
        // refreshed only if one already exists.
        videoList.setVisibility(View.VISIBLE);
        if(movieAdapter!=null)
            movieAdapter.notifyDataSetChanged();
        // The not-found toast appears only when nothing is left to show.
        if(movies.size() <= 0){
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onSliderLoaded(int pageCount) {
        // Stores the reported page count, which the page dialog and the last-page highlight in
        // onItemSelected rely on.
        this.pageCount=pageCount;
        if(pageItems !=null&& pageItems.size()>0){
            // A new adapter is created on each call, resetting the strip's highlight.
            pageAdapter = new ChapterAdapter2(this, pageItems, this);
            pageList.setAdapter(pageAdapter);
            pageList.setVisibility(View.VISIBLE);
        }else{
            pageList.setVisibility(View.GONE);
        }

        // A new movie adapter is bound over the shared list; when the list is empty the grid stays
        // hidden and a toast is shown.
        if(movies!=null&&movies.size() > 0){
            videoList.setVisibility(View.VISIBLE);
            movieAdapter = new MovieListAdapter(this, movies, this);
            videoList.setAdapter(movieAdapter);
        }else{
            videoList.setVisibility(View.GONE);
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onSliderPageChanged(int page) {
        // Reuses existing adapters instead of replacing them, so only the data refresh and
        // highlight change.
        this.pageCount=page;
        videoList.setVisibility(View.VISIBLE);
        if(movieAdapter!=null)
            movieAdapter.notifyDataSetChanged();
        // A page adapter is created only on the first call; later calls move the highlight back to
        // the first entry.
        if(pageAdapter==null){
            if(pageItems !=null&& pageItems.size()>0){
                pageAdapter = new ChapterAdapter2(this, pageItems, this);
                pageList.setAdapter(pageAdapter);
                pageList.setVisibility(View.VISIBLE);
            }else{
                pageList.setVisibility(View.GONE);
            }
        }else {
            pageAdapter.setSelectedIndex(0);
            pageAdapter.notifyDataSetChanged();
        }
        // The grid is still made visible above even when empty; only the toast signals that
        // nothing was found.
        if(movies.size() <= 0){
            Toast.makeText(this, R.string.not_found_movie, Toast.LENGTH_SHORT).show();
        }
        // The progress bar is hidden on every path through this callback.
        loadingBar.setVisibility(View.GONE);
    }
}
