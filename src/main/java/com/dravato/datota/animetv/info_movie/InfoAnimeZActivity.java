/*
 * Shows the detail page for one anime passed in the launching Intent under "video": header art, a
 * favorite toggle, a season picker and a three-column episode grid. onCreate reads preferences,
 * binds views, fills the header and starts LoadHomeSectionsTask on the movie link, then wires
 * clicks and applies the night theme. The task reports back through the HomeView callbacks, and
 * onEmpty builds the season and episode adapters from the videos and seasons lists. Picking a
 * season stores its index in selectedSeason and refills the grid with LoadEpisodesTask. Playing
 * sends an episode and the season at that index to PlayAnimeZActivity.
 */
package com.dravato.datota.animetv.info_movie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.watchings.PlayAnimeZActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AnimeDatabase;
import unnamed.ChapterRange;
import unnamed.HomeView;
import unnamed.ListItemListener;
import unnamed.LoadHomeSectionsTask;
import unnamed.Season;
import unnamed.SeasonDividerAdapter;
import unnamed.VideoActionListener;
import unnamed.VideoAdapter;
import unnamed.MediaItem;

public class InfoAnimeZActivity extends AppCompatActivity implements View.OnClickListener,HomeView, VideoActionListener, ListItemListener {

    private ImageView movieCover;
    private ImageView movieImage;
    private TextView seasonText;
    private TextView chapterText;
    private LinearLayout seasonLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout watchingLayout;
    private RecyclerView videoList;
    private RecyclerView seasonList;
    private ProgressBar mainLoadingBar;
    /**
     * The anime from the Intent extra "video". When the extra is absent it is null, loadData skips
     * the header and no loading starts.
     */
    private MediaItem movie;

    private VideoAdapter videoAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private SeasonDividerAdapter seasonAdapter;

    /**
     * Episodes of the current season. The loading task is handed this list, LoadEpisodesTask
     * clears and refills it in place, and playFirstEpisode reads its first entry.
     */
    private ArrayList<MediaItem> videos;
    /**
     * Seasons loaded for this anime; selectedSeason is an index into this list.
     */
    private ArrayList<Season> seasons;
    private AnimeDatabase favorites;
    /**
     * Tracks whether movie is in the favorites store. loadData sets it and each click on
     * favoriteLayout flips it.
     */
    private boolean isFavorite;
    private TextView favoriteText;

    private LinearLayout videoMainLayout;
    private ProgressBar loadingBar;
    private TextView episodeListText;
    private LinearLayout commentLayout;
    private TextView commentText;
    private ImageView commentIcon;
    private SharedPreferences prefs;
    /**
     * Value of the "display_mode" preference, 0 when unset; only the value 1 changes the look.
     */
    private int displayMode;
    private Tracker tracker;
    /**
     * Index into seasons of the season whose episodes are shown. onEmpty resets it to 0 when it
     * builds the adapters, and onItemClick sets it.
     */
    private int selectedSeason = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_clip);

        tracker = ((MyApplication)getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // The order matters. bindViews reads the Intent and finds the views that loadData fills,
        // and applyNightMode recolors views that must already be bound.
        loadPreferences();
        bindViews();
        loadData();
        bindListeners();

        applyNightMode(displayMode);

    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    // Display mode 1 is the night theme
    private void applyNightMode(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            videoMainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            seasonList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            episodeListText.setTextColor(getResources().getColor(R.color.colorWhite));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view every time the activity returns to the foreground, not only when
        // it is created.
        tracker.setScreenName("InfoAnimeZActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {
        movie = (MediaItem) getIntent().getSerializableExtra("video");

        videoList = findViewById(R.id.rvVideo);
        videoMainLayout = findViewById(R.id.lnVideoMain);
        seasonList = findViewById(R.id.rvSeason);
        loadingBar = findViewById(R.id.pbLoading);
        mainLoadingBar = findViewById(R.id.pbLoadingMain);
        seasonLayout= findViewById(R.id.lnSeason);
        seasonText = findViewById(R.id.tvSeason);
        chapterText = findViewById(R.id.tvChap);
        movieImage = findViewById(R.id.imgMovie);
        movieCover = findViewById(R.id.bgMovie);
        favoriteText = findViewById(R.id.tvFav);
        favoriteLayout = findViewById(R.id.lnFavorite);
        watchingLayout = findViewById(R.id.lnWatching);
        episodeListText = findViewById(R.id.tvListEpisode);
        commentText = findViewById(R.id.tvComment);
        commentIcon =findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);


        // Episodes are laid out three per row; the season list below uses a single column.
        layoutManager = new GridLayoutManager(this,3);
        videoList.setLayoutManager(layoutManager);
        videoList.setItemViewCacheSize(0);
        videoList.hasFixedSize();
        videoList.setNestedScrollingEnabled(false);

        LinearLayoutManager seasonLayoutManager = new LinearLayoutManager(this);
        seasonList.setLayoutManager(seasonLayoutManager);
        seasonList.setItemViewCacheSize(0);
        seasonList.hasFixedSize();
        seasonList.setNestedScrollingEnabled(false);

    }

    private void loadData() {
        favorites = new AnimeDatabase(this);
        videos = new ArrayList<>();
        seasons = new ArrayList<>();

        // Without a movie the title stays empty and no task is started, so none of the loading
        // callbacks arrive.
        if (movie != null) {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }

            // The favorite button starts in the stored state for this link. Label and background
            // both switch, and isFavorite is kept in step for the click handler.
            if (favorites.isFavorite(movie.getLink())){
                favoriteText.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                isFavorite = true;
            } else {
                favoriteText.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
                isFavorite = false;
            }

            // Images load only for a non-null, non-empty URL, and the same drawable is shown while
            // loading and on failure.
            if ( movie.getImage()!= null && ( !movie.getImage().isEmpty())){

                Picasso.get().load(movie.getImage())
                        .placeholder(R.drawable.bg_item_enable)
                        .error(R.drawable.bg_item_enable)
                        .fit()
                        .centerCrop()
                        .into(movieImage);
            }

            if ( movie.getCover()!= null && ( !movie.getCover().isEmpty())){

                Picasso.get().load(movie.getCover())
                        .placeholder(R.drawable.bg_item_enable)
                        .error(R.drawable.bg_item_enable)
                        .fit()
                        .centerCrop()
                        .into(movieCover);
            }

            // Passes the activity as listener together with the videos and seasons lists that
            // onEmpty later reads, with the movie link as the task's only argument. The thread
            // pool executor lets the task run alongside other AsyncTasks instead of queuing on the
            // serial executor.
            LoadHomeSectionsTask sectionsTask = new LoadHomeSectionsTask(this, videos, this, seasons);
            sectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getLink());
        }


    }

    private void bindListeners() {
        seasonLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        watchingLayout.setOnClickListener(this);
        // The comment text and its icon both open the same comments screen.
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == seasonLayout) {
            if (seasonList.getVisibility() == View.VISIBLE) {
                seasonList.setVisibility(View.GONE);
            } else {
                seasonList.setVisibility(View.VISIBLE);
            }
        }else if (view == favoriteLayout) {
            // The flag flips before the branch, so the branch acts on the new state. True adds the
            // movie and shows the remove label; false removes it by link.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favorites.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            }else {
                favorites.removeFavorite(movie.getLink());
                favoriteText.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (view == commentText) {
            openComments();
        } else if (view == commentIcon) {
            openComments();
        } else if (view == watchingLayout) {
            playFirstEpisode();
        }
    }
    /**
     * When no episodes are loaded, this only shows a toast.
     */
    private void playFirstEpisode() {
        if (videos != null && videos.size() > 0 ) {

            // Records the view in history. An existing entry only has its date updated; a new one
            // is stamped with the current time in milliseconds, as a string, and then added.
            if (favorites.isInHistory(movie.getLink())){
                favorites.updateHistoryDate(movie.getLink(), System.currentTimeMillis()+"");
            } else {
                movie.setDateCreate(System.currentTimeMillis()+"");
                favorites.addHistory(movie);
            }

            // Collapses the season picker so it is closed when the user comes back.
            if (seasonList.getVisibility() == View.VISIBLE){
                seasonList.setVisibility(View.GONE);
            }

            Intent iPlay = new Intent(this, PlayAnimeZActivity.class);
            // Always plays the first episode of the current list, sent together with the season at
            // selectedSeason.
            iPlay.putExtra("video", videos.get(0));
            iPlay.putExtra("season", seasons.get(selectedSeason));
            startActivity(iPlay);
        } else {
            Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
        }
    }


    private void openComments() {
        Intent commentsIntent = new Intent(this, FbCommentsActivity.class);
        // The comments screen is keyed by the anime's link and titled with its name.
        commentsIntent.putExtra("url", movie.getLink());
        commentsIntent.putExtra("title", movie.getName());
        startActivity(commentsIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Every menu item, including Up, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onVideoPlay(MediaItem video) {
        if (seasonList.getVisibility() == View.VISIBLE) {
            seasonList.setVisibility(View.GONE);
        }
        Intent iPlay = new Intent(this, PlayAnimeZActivity.class);
        iPlay.putExtra("video", video);
        iPlay.putExtra("season", seasons.get(selectedSeason));
        startActivity(iPlay);
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        // Handled by opening the detail page of the given video through AppUtils.
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void showLoading() {
        // Hides the whole content area behind the main spinner until onEmpty shows it again.
        mainLoadingBar.setVisibility(View.VISIBLE);
        videoMainLayout.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingMore() {
        // Only the episode grid is swapped for the small spinner; onVideosLoaded reverses this.
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    @Override
    public void onEmpty() {
        // Runs when loading finishes: builds both adapters from the filled lists and shows the
        // header for season 0. Any exception is swallowed, so the spinner is always hidden and the
        // content shown by the two lines after the catch.
        try {
            seasonAdapter = new SeasonDividerAdapter(this, seasons, this);
            seasonList.setAdapter(seasonAdapter);
            selectedSeason = 0;

            // With no seasons, the picker row is hidden entirely.
            if (seasons.size() > 0) {
                seasonLayout.setVisibility(View.VISIBLE);
                // The episode count uses the season's chapter text first, then the size of its
                // episode list, then 0. For example, a season with empty chapter text and 12
                // episodes is labeled "12 " followed by the episode string.
                if (seasons.get(selectedSeason).getChapter() != null && !seasons.get(selectedSeason).getChapter().isEmpty()) {
                    chapterText.setText(seasons.get(selectedSeason).getChapter() + " " + getResources().getString(R.string.episode));
                } else {
                    if  (seasons.get(selectedSeason).getArrayList() != null) {
                        String episodeCountText = seasons.get(selectedSeason).getArrayList().size() + " " + getResources().getString(R.string.episode);
                        chapterText.setText(episodeCountText);
                    }else {
                        String episodeCountText = "0 " + getResources().getString(R.string.episode);
                        chapterText.setText(episodeCountText);
                    }
                }
                seasonText.setText(seasons.get(selectedSeason).getName());
            } else {
                seasonLayout.setVisibility(View.GONE);
            }

            videoAdapter = new VideoAdapter(this, videos, 0, this);
            videoList.setAdapter(videoAdapter);

            // The watch button looks active only when episodes exist; otherwise a toast says none
            // were found.
            if (videos != null && videos.size() > 0) {
                watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
            } else {
                watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
                Toast.makeText(this, R.string.not_found_chap, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored){}
        videoMainLayout.setVisibility(View.VISIBLE);
        mainLoadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onVideosLoaded() {
        // The adapter exists only after onEmpty, so an earlier call only toggles visibility.
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
        videoList.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * This callback, like onLoadFailed, onNewVideosUpdated and the slider callbacks, has no effect
     * on this page.
     */
    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {

    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onNewVideosUpdated() {

    }

    @Override
    public void onItemClick(Season season, int position) {
        try {
            // The index is stored first so that later plays use the new season. The picker then
            // closes, and the header is relabeled with the same chapter-count rules as onEmpty.
            selectedSeason = position;
            if (seasonList.getVisibility() == View.VISIBLE) {
                seasonList.setVisibility(View.GONE);
            }
            seasonText.setText(season.getName());
            if (season.getChapter() != null && !season.getChapter().isEmpty()) {
                chapterText.setText(season.getChapter() + " " + getResources().getString(R.string.episode));
            } else {
                if  (season.getArrayList() != null) {
                    String episodeCountText = season.getArrayList().size() + " " + getResources().getString(R.string.episode);
                    chapterText.setText(episodeCountText);
                }else {
                    String episodeCountText = "0 " + getResources().getString(R.string.episode);
                    chapterText.setText(episodeCountText);
                }
            }
            // Loads the chosen season's episodes into the grid on a pool thread. Errors while
            // relabeling or starting the task are ignored.
            LoadEpisodesTask mLoadEpisodesTask = new LoadEpisodesTask();
            mLoadEpisodesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, season);

        } catch (Exception ignored){

        }
    }

    // Replaces the shown episode list with the episodes of the given season
    class LoadEpisodesTask extends AsyncTask<Season, Void, Void> {

        private final ArrayList<MediaItem> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Season... seasons) {
            // Collects the episodes here; onPostExecute clears and refills the activity's videos
            // list in place, the same list object onEmpty gave to VideoAdapter, so no new adapter
            // is built. A null season or a null episode list leaves the list empty.
            if (seasons[0] != null && seasons[0].getArrayList() != null) {
                loaded.addAll(seasons[0].getArrayList());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Refreshes the grid if it has an adapter, then swaps the spinner back for the list.
            videos.clear();
            videos.addAll(loaded);
            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChanged();
            }
            loadingBar.setVisibility(View.GONE);
            videoList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSliderLoaded(int numberOfSliders) {

    }

    @Override
    public void onSliderPageChanged(int newPage) {

    }
}
