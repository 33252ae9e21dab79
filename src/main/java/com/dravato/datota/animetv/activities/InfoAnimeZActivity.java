/*
 * Shows one anime's details screen. The Movie in the "video" intent extra supplies the title,
 * poster, cover and favorite state. A VideoListLoader started in initData fills the shared videos
 * and seasons lists and then calls onLoadComplete, which builds the season and episode adapters
 * over those same lists, so the loader and this activity must keep sharing the same list
 * instances. Picking a season runs LoadSeasonEpisodesTask, which refills videos from that season
 * and refreshes the grid. selectedSeasonIndex records which season is sent along when an episode
 * is played.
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

import unnamed.AppUtils;
import unnamed.ClipInfo;
import unnamed.FavoriteManager;
import unnamed.Movie;
import unnamed.MovieClickListener;
import unnamed.RelatedVideoAdapter;
import unnamed.Season;
import unnamed.SeasonAdapter;
import unnamed.SeasonClickListener;
import unnamed.VideoClickListener;
import unnamed.VideoListLoader;

public class InfoAnimeZActivity extends AppCompatActivity
    implements View.OnClickListener, MovieClickListener, VideoClickListener, SeasonClickListener {

  private SeasonAdapter seasonAdapter;
  private RelatedVideoAdapter videoAdapter;
  private RecyclerView videoList;
  private LinearLayout videoMainLayout;
  private RecyclerView seasonList;
  private TextView seasonText;
  private TextView chapterText;
  private FavoriteManager favoriteDao;
  private RecyclerView.LayoutManager layoutManager;
  /**
   * Episodes shown in the grid. VideoListLoader fills it first and LoadSeasonEpisodesTask replaces
   * its contents on each season pick, while videoAdapter keeps pointing at this same list.
   */
  private ArrayList<Movie> videos;
  /**
   * Seasons filled by the loader; SeasonAdapter lists them and selectedSeasonIndex points into
   * them.
   */
  private ArrayList<Season> seasons;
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
  private SharedPreferences prefs;
  /**
   * Read from the "display_mode" preference. Only 1 changes colors in applyTheme; 0 and any other
   * value keep the layout's defaults.
   */
  private int displayMode;
  /**
   * Mirrors whether the movie's link is stored as a favorite; it is set in initData and flipped on
   * every favorite click.
   */
  private boolean isFavorite;
  private Movie movie;
  /**
   * Index into seasons that is sent as the "season" extra on playback; reset to 0 on load and set
   * by selectSeason.
   */
  private int selectedSeasonIndex = 0;
  private Tracker tracker;

  private void loadPreferences() {
    prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
    // Defaults to 0 when the key has never been written, which leaves the day colors in place.
    displayMode = prefs.getInt("display_mode", 0);
  }

  /**
   * Recolors the action bar, lists and comment row for night mode. It must run after bindViews
   * because it writes to the bound views, and it never sets colors back when mode is not 1.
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
    // The Movie comes from the "video" extra and may be null, in which case initData starts no
    // loading.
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
    // Episodes show in a two-column grid, while seasons show as a single vertical list.
    layoutManager = new GridLayoutManager(this, 2);
    videoList.setLayoutManager(layoutManager);
    // A view cache size of 0 keeps no off-screen rows aside, so rows are rebound from the adapter
    // when they scroll back.
    videoList.setItemViewCacheSize(0);
    videoList.hasFixedSize();
    // Nested scrolling is turned off so this list does not take part in nested scrolling with a
    // parent.
    videoList.setNestedScrollingEnabled(false);
    RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
    seasonList.setLayoutManager(manager);
    seasonList.setItemViewCacheSize(0);
    seasonList.hasFixedSize();
    seasonList.setNestedScrollingEnabled(false);
  }

  /**
   * The empty lists are created before the movie check, so the adapters and the loader always get
   * non-null lists, even when no movie was passed.
   */
  private void initData() {
    favoriteDao = new FavoriteManager(this);
    videos = new ArrayList<>();
    seasons = new ArrayList<>();
    if (movie != null) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle(movie.getName());
      }
      // Favorite state is looked up by the movie's link, and the button text and background are
      // set to match.
      if (favoriteDao.isFavorite(movie.getLink())) {
        favoriteText.setText(R.string.remove_favorite);
        favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
        isFavorite = true;
      } else {
        favoriteText.setText(R.string.add_favorite);
        favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
        isFavorite = false;
      }

      // Images are only requested for non-empty URLs. The same drawable serves as placeholder and
      // error image, and fit plus centerCrop scales the bitmap to the view's size.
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
      // The loader gets the shared videos and seasons lists and this activity as its listener. It
      // runs on the thread pool executor with the movie link as its only parameter.
      VideoListLoader loader = new VideoListLoader(this, videos, this, seasons);
      loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getLink());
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
   * Needs at least one episode in videos; otherwise only a toast is shown. An existing history
   * entry gets its date set to the current epoch milliseconds as a string; otherwise the movie is
   * stamped with that time and added.
   */
  private void playFirstEpisode() {
    if (videos != null && videos.size() > 0) {
      if (favoriteDao.hasHistory(movie.getLink())) {
        favoriteDao.updateHistoryDate(movie.getLink(), "" + System.currentTimeMillis());
      } else {
        movie.setDateCreate("" + System.currentTimeMillis());
        favoriteDao.addHistory(movie);
      }
      // The season drop-down is collapsed so it is closed when the user returns from the player.
      if (seasonList.getVisibility() == View.VISIBLE) {
        seasonList.setVisibility(View.GONE);
      }
      // Plays videos.get(0), which after a season change is that season's first episode, and
      // passes the season at selectedSeasonIndex, when there is one, as the "season" extra.
      Intent playIntent = new Intent(this, PlayAnimeZActivity.class);
      playIntent.putExtra("video", videos.get(0));
      if (selectedSeasonIndex < seasons.size()) {
        playIntent.putExtra("season", seasons.get(selectedSeasonIndex));
      }
      startActivity(playIntent);
    } else {
      Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The comment thread is keyed by the movie's own link, passed as "url" with the movie name as
   * "title".
   */
  private void openComments() {
    String cmtLink = movie.getLink();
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
    // The title is cleared here and set to the movie name later in initData.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar()
          .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
    }
    // Order matters here. bindViews must run before initData, which writes to the views and reads
    // movie. applyTheme runs last, once every view it recolors exists.
    loadPreferences();
    bindViews();
    initData();
    setListeners();
    applyTheme(displayMode);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The switch has no cases, so any menu item, including the up arrow, closes the screen.
    switch (item.getItemId()) {
    }
    finish();
    return super.onOptionsItemSelected(item);
  }

  /**
   * Hides the whole content area behind the main spinner while loading runs.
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
    Intent playIntent = new Intent(this, PlayAnimeZActivity.class);
    playIntent.putExtra("video", video);
    if (selectedSeasonIndex < seasons.size()) {
      playIntent.putExtra("season", seasons.get(selectedSeasonIndex));
    }
    startActivity(playIntent);
  }

  @Override
  public void onRetry() {

  }

  @Override
  public void hideLoading() {
    // Refreshes the grid over the current contents of videos, but only once onLoadComplete has
    // created the adapter.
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
   * Shows the chapter spinner in place of the episode grid.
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

  }

  /**
   * Everything that could fail is inside the try. The last two lines run in every case, so the
   * content is always revealed and the main spinner hidden.
   */
  @Override
  public void onLoadComplete() {
    try {
      seasonAdapter = new SeasonAdapter(this, seasons, this);
      seasonList.setAdapter(seasonAdapter);
      // A new adapter is built on each load, and the first season is selected by default.
      selectedSeasonIndex = 0;
      if (seasons.size() > 0) {
        seasonLayout.setVisibility(View.VISIBLE);
        // The label prefers the season's chapter text: chapter "12" gives "12 " plus the episode
        // word. With no chapter text it falls back to the episode count, so 24 items give "24 "
        // plus the word. A null list gives "0 " plus the word, because the else arm parses as 0 +
        // " " + the word.
        if (seasons.get(selectedSeasonIndex).getChapter() != null
            && !seasons.get(selectedSeasonIndex).getChapter().isEmpty()) {
          String chap = seasons.get(selectedSeasonIndex).getChapter() + " " + getResources().getString(R.string.episode);
          chapterText.setText(chap);
        } else {
          String chap = (seasons.get(selectedSeasonIndex).getArrayList() != null)
              ? (seasons.get(selectedSeasonIndex).getArrayList().size() + " " + getResources().getString(R.string.episode)) : 0
              + " " + getResources().getString(R.string.episode);
          chapterText.setText(chap);
        }
        seasonText.setText(seasons.get(selectedSeasonIndex).getName());
      } else {
        // With no seasons, the season picker is hidden.
        seasonLayout.setVisibility(View.GONE);
      }

      // The grid adapter wraps the same videos list that LoadSeasonEpisodesTask later rewrites, so
      // notifyDataSetChanged is enough to refresh it.
      videoAdapter = new RelatedVideoAdapter(this, videos, 0, this);
      videoList.setAdapter(videoAdapter);
      // An empty episode list greys out the watch button and shows a not-found toast.
      if (videos != null && videos.size() > 0) {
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
  public void onRetryAt(int pos) {

  }

  @Override
  public void selectSeason(Season season, int position) {
    try {
      // The position is stored first so later playback sends this season. The list is then
      // collapsed and the labels updated with the same chapter-or-count rule as onLoadComplete.
      selectedSeasonIndex = position;
      if (seasonList.getVisibility() == View.VISIBLE) {
        seasonList.setVisibility(View.GONE);
      }
      seasonText.setText(season.getName());
      if (season.getChapter() != null && !season.getChapter().isEmpty()) {
        String chap = season.getChapter() + " " + getResources().getString(R.string.episode);
        chapterText.setText(chap);
      } else {
        String chap = (season.getArrayList() != null) ? (season.getArrayList().size() + " " + getResources().getString(R.string.episode)) : 0
            + " " + getResources().getString(R.string.episode);
        chapterText.setText(chap);
      }
      // A new task is built for each selection because an AsyncTask can only be executed once.
      LoadSeasonEpisodesTask task = new LoadSeasonEpisodesTask();
      task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, season);
    } catch (Exception e) {
      // Ignore
    }
  }

  @Override
  public void onClick(View v) {
    // The season header toggles the season list between visible and gone.
    if (v == seasonLayout) {
      if (seasonList.getVisibility() == View.VISIBLE) {
        seasonList.setVisibility(View.GONE);
      } else {
        seasonList.setVisibility(View.VISIBLE);
      }
    } else if (v == favoriteLayout) {
      // The flag is flipped first, so its new value decides whether the movie is added to
      // favorites or removed by its link.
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

  /**
   * Copies a chosen season's episodes into the shared videos list. The grid is hidden behind the
   * chapter spinner before the copy, then shown again with the adapter notified afterwards.
   */
  class LoadSeasonEpisodesTask extends AsyncTask<Season, Void, Void> {
    private Season selected;

    private LoadSeasonEpisodesTask() {
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      chapterLoading.setVisibility(View.VISIBLE);
      videoList.setVisibility(View.GONE);
    }

    @Override
    protected Void doInBackground(Season... params) {
      selected = params[0];
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // Clears first, so a null season or a null episode list leaves the grid empty instead of
      // showing the previous season.
      videos.clear();
      if (selected != null && selected.getArrayList() != null) {
        videos.addAll(selected.getArrayList());
      }
      if (videoAdapter != null) {
        videoAdapter.notifyDataSetChanged();
      }
      chapterLoading.setVisibility(View.GONE);
      videoList.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A screen view is sent to the analytics tracker on every resume, not only on creation.
    tracker.setScreenName("InfoAnimeZActivity");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }
}
