/*
 * Shows the detail page for a series passed in the Intent under "video", where episodes are
 * grouped into chapter ranges. loadData starts EpisodeLoader on the movie link with three lists:
 * all videos, the chapter ranges, and the episodes of the current range. When the loader reports
 * through onBannerLoaded, the range picker and an episode grid backed by episodes are built.
 * Choosing a range goes through onDataReady to selectSeason, which stores it and runs
 * ChapterSorter on videos. Playing sends the episode, the movie and the current range to
 * PlayClipActivity.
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
import com.dravato.datota.animetv.watchings.PlayClipActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.ChapterRange;
import unnamed.ChapterSorter;
import unnamed.DataLoadListener;
import unnamed.EpisodeLoader;
import unnamed.HomeView;
import unnamed.RemoteConfigKt;
import unnamed.SeasonAdapter;
import unnamed.VideoActionListener;
import unnamed.VideoAdapter;
import unnamed.MediaItem;

public class InfoClipActivity extends AppCompatActivity implements View.OnClickListener, DataLoadListener, HomeView, VideoActionListener {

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
    private MediaItem movie;

    private VideoAdapter videoAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private SeasonAdapter seasonAdapter;

    /**
     * Every video loaded for the series. ChapterSorter is given this list, and openComments uses
     * its first entry's link.
     */
    private ArrayList<MediaItem> videos;
    /**
     * Chapter ranges shown in the season picker.
     */
    private ArrayList<ChapterRange> seasons;
    /**
     * Episodes of the selected range. The grid shows this list, and playFirstEpisode starts from
     * it.
     */
    private ArrayList<MediaItem> episodes;
    private AnimeDatabase favorites;
    private boolean isFavorite;
    private TextView favoriteText;

    private LinearLayout videoMainLayout;
    private ProgressBar loadingBar;
    private TextView chapterListText;
    /**
     * Holds the value returned by RemoteConfigKt.getAnimeHotDomain, read in loadData and passed to
     * EpisodeLoader.
     */
    private String deviceId;
    private LinearLayout commentLayout;
    private TextView commentText;
    private ImageView commentIcon;
    /**
     * The range whose episodes are shown. It is null until onBannerLoaded or selectSeason assigns
     * it, and it is sent to the player as the "season" extra.
     */
    private ChapterRange selectedSeason;
    private SharedPreferences prefs;
    private int displayMode;
    private Tracker tracker;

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

        // bindViews must run before loadData and applyNightMode, because both write to the views
        // it finds.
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
            chapterListText.setTextColor(getResources().getColor(R.color.colorWhite));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen view every time the activity returns to the foreground.
        tracker.setScreenName("InfoClipActivity");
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
        chapterListText = findViewById(R.id.tvListEpisode);
        commentText = findViewById(R.id.tvComment);
        commentIcon =findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);


        // Episodes are shown in three columns and ranges in one.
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
        episodes = new ArrayList<>();
        seasons = new ArrayList<>();

        // Without a movie, nothing is loaded and no loader callbacks arrive.
        if (movie != null) {
            getSupportActionBar().setTitle(movie.getName());

            // The favorite label, background and isFavorite all start from the stored state for
            // this link.
            if (favorites.isFavorite(movie.getLink())){
                favoriteText.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                isFavorite = true;
            } else {
                favoriteText.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
                isFavorite = false;
            }

            // Artwork is loaded only for non-empty URLs, with one drawable used as both
            // placeholder and error image.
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

            // Read before the loader is created, because it is one of the loader's arguments.
            deviceId = RemoteConfigKt.getAnimeHotDomain(this);

            // selectedSeason is still null at this point. The loader gets the three lists and
            // reports back through this activity. The thread pool executor keeps it from waiting
            // behind other AsyncTasks.
            EpisodeLoader mEpisodeLoader = new EpisodeLoader(this, videos, this, deviceId, seasons, episodes, selectedSeason);
            mEpisodeLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getLink());
        }


    }

    private void bindListeners() {
        seasonLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        watchingLayout.setOnClickListener(this);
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
            // The flag flips before the branch, so the store, label and background all follow the
            // new state.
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
     * Uses the filtered episodes rather than all videos; with none loaded it only shows a toast.
     */
    private void playFirstEpisode() {
        if (episodes != null && episodes.size() > 0 ) {

            // An existing history entry gets a fresh millisecond timestamp; a new one is stamped
            // and then added.
            if (favorites.isInHistory(movie.getLink())){
                favorites.updateHistoryDate(movie.getLink(), System.currentTimeMillis()+"");
            } else {
                movie.setDateCreate(System.currentTimeMillis()+"");
                favorites.addHistory(movie);
            }

            if (seasonList.getVisibility() == View.VISIBLE){
                seasonList.setVisibility(View.GONE);
            }

            Intent iPlay = new Intent(this, PlayClipActivity.class);
            // The player receives the first episode of the range, together with the movie and the
            // current range.
            iPlay.putExtra("video", episodes.get(0));
            iPlay.putExtra("movie", movie);
            iPlay.putExtra("season", selectedSeason);
            startActivity(iPlay);
        } else {
            Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
        }
    }


    private void openComments() {
        // Comments are keyed by the first video's link when one exists, otherwise by the movie
        // link. For example, with an empty videos list the movie link is used.
        String videoUrl = movie.getLink();
        if (videos != null && videos.size() > 0 && videos.get(0).getLink() != null) {
            videoUrl = videos.get(0).getLink();
        }
        Intent commentsIntent = new Intent(this, FbCommentsActivity.class);
        commentsIntent.putExtra("url", videoUrl);
        commentsIntent.putExtra("title", movie.getName());
        startActivity(commentsIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Any menu item, Up included, finishes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onVideoPlay(MediaItem video) {
        if (seasonList.getVisibility() == View.VISIBLE) {
            seasonList.setVisibility(View.GONE);
        }
        Intent iPlay = new Intent(this, PlayClipActivity.class);
        iPlay.putExtra("video", video);
        iPlay.putExtra("movie", movie);
        iPlay.putExtra("season", selectedSeason);
        startActivity(iPlay);
    }

    @Override
    public void onVideoFavorite(MediaItem video) {
        // Opens the video's detail page through AppUtils.
        AppUtils.openVideoDetail(this, video);
    }

    @Override
    public void onDataReady(ChapterRange chapterRange) {
        // Runs with a chosen range: closes the picker and labels the header as start - end, so 13
        // and 24 give "13 - 24", then refilters the episodes.
        if (seasonList.getVisibility() == View.VISIBLE) {
            seasonList.setVisibility(View.GONE);
        }

        String title = chapterRange.getName();
        seasonText.setText(title);

        String chap = chapterRange.getStartChap() + " - " + chapterRange.getEndChap();
        chapterText.setText(chap);

        selectSeason(chapterRange);
    }

    // Picks the episodes of the chosen chapter range out of all videos
    private void selectSeason(ChapterRange chapterRange) {
        // The range is stored before sorting, so a play started meanwhile carries the new range.
        // ChapterSorter is given videos as source and episodes as target, and reports back to this
        // activity.
        selectedSeason = chapterRange;
        ChapterSorter mChapterSorter = new ChapterSorter(videos, this, episodes);
        mChapterSorter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapterRange);
    }

    @Override
    public void showLoading() {

        // Hides the content until onBannerLoaded shows it again.
        mainLoadingBar.setVisibility(View.VISIBLE);
        videoMainLayout.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingMore() {
        // Swaps only the grid for the small spinner; onVideosLoaded undoes this.
        loadingBar.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
    }

    /**
     * Setup is done in onBannerLoaded instead, so this and the other empty callbacks have no
     * effect here.
     */
    @Override
    public void onEmpty() {

    }

    @Override
    public void onVideosLoaded() {
        // The adapter exists only after onBannerLoaded; before that, only visibility changes.
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
        videoList.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onBannerLoaded(ChapterRange chapterRange) {
        // Runs when loading finishes: stores the reported range, builds the picker and the episode
        // grid, and labels the header when a range is given. Exceptions are swallowed, so the main
        // spinner always gives way to the content.
        try {
            selectedSeason = chapterRange;
            seasonAdapter = new SeasonAdapter(this, seasons, this);
            seasonList.setAdapter(seasonAdapter);

            if (selectedSeason != null) {
                String title = selectedSeason.getName();
                seasonText.setText(title);

                String chap = selectedSeason.getStartChap() + " - " + selectedSeason.getEndChap();
                chapterText.setText(chap);
            }

            // The grid is backed by episodes, the list ChapterSorter refills, not by videos.
            videoAdapter = new VideoAdapter(this, episodes, 0, this);
            videoList.setAdapter(videoAdapter);

            // The watch button looks active only when episodes exist; otherwise a toast says none
            // were found.
            if (episodes != null && episodes.size() > 0) {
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
    public void onLoadFailed() {

    }

    @Override
    public void onNewVideosUpdated() {

    }


    @Override
    public void onSliderLoaded(int numberOfSliders) {

    }

    @Override
    public void onSliderPageChanged(int newPage) {

    }
}
