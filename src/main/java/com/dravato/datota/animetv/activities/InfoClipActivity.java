/*
 * Shows a clip series' details screen from the Movie in the "video" extra, with favorite, cover
 * and comment handling and with clips in place of seasons. initData starts a ClipListLoader that
 * fills the shared clips, videos and clipEpisodes lists and reports back through onClipLoaded,
 * which builds the clip list and the episode grid. Choosing a clip in showClipInfo stores it as
 * selectedClip and runs a ClipEpisodesLoader that refills clipEpisodes. The grid and playback both
 * read clipEpisodes, while videos only supplies the comment link, and selectedClip goes to
 * PlayClipActivity as the "season" extra.
 */
package com.dravato.datota.animetv.activities;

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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import unnamed.ApiConfig;
import unnamed.AppUtils;
import unnamed.ClipAdapter;
import unnamed.ClipEpisodesLoader;
import unnamed.ClipInfo;
import unnamed.ClipListLoader;
import unnamed.ClipViewListener;
import unnamed.FavoriteManager;
import unnamed.Movie;
import unnamed.MovieClickListener;
import unnamed.RelatedVideoAdapter;
import unnamed.VideoClickListener;

public class InfoClipActivity extends AppCompatActivity
    implements View.OnClickListener, ClipViewListener, MovieClickListener,
    VideoClickListener {
  private ClipAdapter clipAdapter;
  private RelatedVideoAdapter videoAdapter;
  private RecyclerView videoList;
  private LinearLayout videoMainLayout;
  private RecyclerView seasonList;
  private TextView seasonText;
  private TextView chapterText;
  private FavoriteManager favoriteDao;
  private RecyclerView.LayoutManager layoutManager;
  /**
   * Filled by the loaders; in this class it is only read by openComments for the comment link.
   */
  private ArrayList<Movie> videos;
  /**
   * Episodes of the selected clip; both the grid adapter and playback use this list.
   */
  private ArrayList<Movie> clipEpisodes;
  /**
   * Clip entries shown in the season list through ClipAdapter.
   */
  private ArrayList<ClipInfo> clips;
  private ProgressBar chapterLoading;
  private ProgressBar mainLoading;
  private LinearLayout seasonLayout;
  private ImageView movieImage;
  private ImageView movieBackground;
  private TextView favoriteText;
  private LinearLayout favoriteLayout;
  private LinearLayout watchingLayout;
  private TextView listEpisodeText;
  private TextView commentText;
  private ImageView commentIcon;
  private LinearLayout commentLayout;
  private boolean isFavorite;
  private Movie movie;
  private Tracker tracker;
  /**
   * Token from ApiConfig handed to ClipListLoader; fetched once in initData.
   */
  private String userToken;
  private SharedPreferences prefs;
  private int displayMode;
  /**
   * The clip whose episodes are shown. It is set in onClipLoaded and loadClip and sent with every
   * play request.
   */
  private ClipInfo selectedClip;

  private void loadPreferences() {
    prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
    displayMode = prefs.getInt("display_mode", 0);
  }

  /**
   * Night-mode recoloring that only applies for mode 1; it writes to bound views, so it must run
   * after bindViews.
   */
  private void applyTheme(int mode) {
    // 1 = night mode
    if (mode == 1) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
      }
      videoMainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
      seasonList.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
      listEpisodeText.setTextColor(getResources().getColor(R.color.colorWhite));
      commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
      commentText.setTextColor(getResources().getColor(R.color.colorGray));
      commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
    }
  }

  private void bindViews() {
    // A null Movie here means initData starts no loader.
    movie = (Movie) getIntent().getSerializableExtra("video");
    videoList = (RecyclerView) findViewById(R.id.rvVideo);
    videoMainLayout = (LinearLayout) findViewById(R.id.lnVideoMain);
    seasonList = (RecyclerView) findViewById(R.id.rvSeason);
    chapterLoading = (ProgressBar) findViewById(R.id.pbLoading);
    mainLoading = (ProgressBar) findViewById(R.id.pbLoadingMain);
    seasonLayout = (LinearLayout) findViewById(R.id.lnSeason);
    seasonText = (TextView) findViewById(R.id.tvSeason);
    chapterText = (TextView) findViewById(R.id.tvChap);
    movieImage = (ImageView) findViewById(R.id.imgMovie);
    movieBackground = (ImageView) findViewById(R.id.bgMovie);
    favoriteText = (TextView) findViewById(R.id.tvFav);
    favoriteLayout = (LinearLayout) findViewById(R.id.lnFavorite);
    watchingLayout = (LinearLayout) findViewById(R.id.lnWatching);
    listEpisodeText = (TextView) findViewById(R.id.tvListEpisode);
    commentText = (TextView) findViewById(R.id.tvComment);
    commentIcon = (ImageView) findViewById(R.id.ivComment);
    commentLayout = (LinearLayout) findViewById(R.id.lnComment);
    // Two-column episode grid and single-column clip list, both with no extra view cache, so
    // off-screen rows are rebound when scrolled back.
    layoutManager = new GridLayoutManager(this, 2);
    videoList.setLayoutManager(layoutManager);
    videoList.setItemViewCacheSize(0);
    videoList.hasFixedSize();
    videoList.setNestedScrollingEnabled(false);
    RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
    seasonList.setLayoutManager(manager);
    seasonList.setItemViewCacheSize(0);
    seasonList.hasFixedSize();
    seasonList.setNestedScrollingEnabled(false);
  }

  /**
   * Lists are created before the movie check, so adapters and loaders never receive null lists.
   */
  private void initData() {
    favoriteDao = new FavoriteManager(this);
    videos = new ArrayList<>();
    clipEpisodes = new ArrayList<>();
    clips = new ArrayList<>();
    if (movie != null) {
      getSupportActionBar().setTitle(movie.getName());
      // Favorite state is looked up by link, and the button text and background are set to match
      // it.
      if (favoriteDao.isFavorite(movie.getLink())) {
        favoriteText.setText(R.string.remove_favorite);
        favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
        isFavorite = true;
      } else {
        favoriteText.setText(R.string.add_favorite);
        favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
        isFavorite = false;
      }
      // Image requests are skipped for empty URLs; placeholder and error share one drawable.
      if (movie.getImage() != null && !movie.getImage().isEmpty()) {
        Picasso.get()
            .load(movie.getImage())
            .placeholder(R.drawable.bg_item_enable)
            .error(R.drawable.bg_item_enable)
            .fit()
            .centerCrop()
            .into(movieImage);
      }
      if (movie.getCover() != null && !movie.getCover().isEmpty()) {
        Picasso.get()
            .load(movie.getCover())
            .placeholder(R.drawable.bg_item_enable)
            .error(R.drawable.bg_item_enable)
            .fit()
            .centerCrop()
            .into(movieBackground);
      }
      // The loader receives the token, the three shared lists and selectedClip. It runs on the
      // thread pool executor with the movie link as its parameter.
      userToken = ApiConfig.getUserToken(this);
      ClipListLoader clipListLoader = new ClipListLoader(this, videos, this, userToken, clips, clipEpisodes, selectedClip);
      clipListLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getLink());
    }
  }

  private void setListeners() {
    seasonLayout.setOnClickListener(this);
    favoriteLayout.setOnClickListener(this);
    watchingLayout.setOnClickListener(this);

    commentText.setOnClickListener(this);
    commentIcon.setOnClickListener(this);
  }

  /**
   * Requires at least one entry in clipEpisodes. An existing history row gets the current epoch
   * milliseconds as a string; otherwise the movie is stamped with that time and added.
   */
  private void playFirstEpisode() {
    if (clipEpisodes != null && clipEpisodes.size() > 0) {
      if (favoriteDao.hasHistory(movie.getLink())) {
        favoriteDao.updateHistoryDate(movie.getLink(), "" + System.currentTimeMillis());
      } else {
        movie.setDateCreate("" + System.currentTimeMillis());
        favoriteDao.addHistory(movie);
      }
      if (seasonList.getVisibility() == View.VISIBLE) {
        seasonList.setVisibility(View.GONE);
      }
      // Sends the first episode, the whole movie and the selected clip as the "video", "movie" and
      // "season" extras.
      Intent playIntent = new Intent(this, PlayClipActivity.class);
      playIntent.putExtra("video", clipEpisodes.get(0));
      playIntent.putExtra("movie", movie);
      playIntent.putExtra("season", selectedClip);
      startActivity(playIntent);
    } else {
      Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The comment link falls back to the movie link. The first entry of videos wins when it has a
   * non-null link, so the thread follows that video once loading has filled the list.
   */
  private void openComments() {
    String cmtLink = movie.getLink();
    if (videos != null && videos.size() > 0 && videos.get(0).getLink() != null) {
      cmtLink = videos.get(0).getLink();
    }
    Intent intent = new Intent(this, FbCommentsActivity.class);
    intent.putExtra("url", cmtLink);
    intent.putExtra("title", movie.getName());
    startActivity(intent);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_clip);
    MyApplication application = (MyApplication) getApplication();
    tracker = application.getTracker();
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar()
          .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
    }
    loadPreferences();
    bindViews();
    initData();
    setListeners();
    applyTheme(displayMode);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // With no cases, every menu item, including the up arrow, finishes the activity.
    switch (item.getItemId()) {
    }
    finish();
    return super.onOptionsItemSelected(item);
  }

  /**
   * Swaps the content area for the main spinner.
   */
  @Override
  public void showLoading() {
    mainLoading.setVisibility(View.VISIBLE);
    videoMainLayout.setVisibility(View.GONE);
  }

  @Override
  public void playVideo(Movie video) {
    if (seasonList.getVisibility() == View.VISIBLE) {
      seasonList.setVisibility(View.GONE);
    }
    Intent playIntent = new Intent(this, PlayClipActivity.class);
    playIntent.putExtra("video", video);
    playIntent.putExtra("movie", movie);
    playIntent.putExtra("season", selectedClip);
    startActivity(playIntent);
  }

  @Override
  public void onRetry() {

  }

  @Override
  public void hideLoading() {
    // Only refreshes when onClipLoaded has already created the grid adapter.
    if (videoAdapter != null) {
      videoAdapter.notifyDataSetChanged();
    }
    videoList.setVisibility(View.VISIBLE);
    chapterLoading.setVisibility(View.GONE);
  }

  @Override
  public void onItemRemoved(int position) {

  }

  /**
   * Shows the chapter spinner in place of the grid.
   */
  @Override
  public void showEmptyState() {
    chapterLoading.setVisibility(View.VISIBLE);
    videoList.setVisibility(View.GONE);
  }

  @Override
  public void downloadVideo(Movie video) {
    AppUtils.downloadVideo(this, video);
  }

  @Override
  public void onClipLoaded(ClipInfo clip) {
    // Receives the clip to show first. Even if building the views throws, the last two lines still
    // reveal the content and hide the main spinner.
    try {
      selectedClip = clip;
      clipAdapter = new ClipAdapter(this, clips, this);
      seasonList.setAdapter(clipAdapter);
      if (selectedClip != null) {
        String seasonTitle = selectedClip.getName();
        seasonText.setText(seasonTitle);
        // The chapter label is the clip's range: start 1 and end 12 give "1 - 12".
        String chap = selectedClip.getStartChap() + " - " + selectedClip.getEndChap();
        chapterText.setText(chap);
      }
      // The grid wraps clipEpisodes, so when ClipEpisodesLoader later refills that same list,
      // notifyDataSetChanged is enough to show it.
      videoAdapter = new RelatedVideoAdapter(this, clipEpisodes, 0, this);
      videoList.setAdapter(videoAdapter);
      // An empty episode list greys the watch button and shows a not-found toast.
      if (clipEpisodes != null && clipEpisodes.size() > 0) {
        watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
      } else {
        watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
        Toast.makeText(this, R.string.not_found_chap, Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      // Ignore
    }
    videoMainLayout.setVisibility(View.VISIBLE);
    mainLoading.setVisibility(View.GONE);
  }

  @Override
  public void onLoadComplete() {

  }

  @Override
  public void onRetryAt(int pos) {

  }

  /**
   * Runs when a clip is picked. It closes the list, updates the name and range labels, then loads
   * that clip's episodes.
   */
  @Override
  public void showClipInfo(ClipInfo clip) {
    if (seasonList.getVisibility() == View.VISIBLE) {
      seasonList.setVisibility(View.GONE);
    }
    String seasonTitle = clip.getName();
    seasonText.setText(seasonTitle);
    String chap = clip.getStartChap() + " - " + clip.getEndChap();
    chapterText.setText(chap);
    loadClip(clip);
  }

  private void loadClip(ClipInfo clip) {
    // selectedClip is set before the load starts, so playback sends the new clip even while its
    // episodes are still loading.
    selectedClip = clip;
    // A fresh loader is built per clip because an AsyncTask runs only once. It gets the shared
    // videos and clipEpisodes lists and this activity as listener.
    ClipEpisodesLoader clipEpisodesLoader = new ClipEpisodesLoader(videos, this, clipEpisodes);
    clipEpisodesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clip);
  }

  @Override
  public void onClick(View v) {
    if (v == seasonLayout) {
      if (seasonList.getVisibility() == View.VISIBLE) {
        seasonList.setVisibility(View.GONE);
      } else {
        seasonList.setVisibility(View.VISIBLE);
      }
    } else if (v == favoriteLayout) {
      // The flag is flipped before acting, so its new value picks add or remove by link.
      isFavorite = !isFavorite;
      if (isFavorite) {
        favoriteDao.addFavorite(movie);
        favoriteText.setText(R.string.remove_favorite);
        favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
      } else {
        favoriteDao.removeFavorite(movie.getLink());
        favoriteText.setText(R.string.add_favorite);
        favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
      }
    } else if (v == commentText || v == commentIcon) {
      openComments();
    } else if (v == watchingLayout) {
      playFirstEpisode();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reports a screen view to the tracker on every resume.
    tracker.setScreenName("InfoClipActivity");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

}
