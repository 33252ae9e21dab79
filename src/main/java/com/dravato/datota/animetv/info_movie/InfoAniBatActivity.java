/*
 * Shows the detail page for one video passed in the "video" intent extra. The views start with
 * "updating" placeholders and the favorite button is set from the local database. A background
 * AsyncTask then downloads the video's web page, scrapes the poster, watch link, kind, year and
 * description with Jsoup, and writes them into the views and back into the MediaItem. Fields such
 * as imageUrl, watchLink, kind, year and description are written on the worker thread and read on
 * the UI thread once the task finishes. The buttons record history and open the player, toggle the
 * favorite, or open comments.
 */
package com.dravato.datota.animetv.info_movie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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
import com.dravato.datota.animetv.watchings.PlayAniBatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.RelatedMovieAdapter;
import unnamed.AnimeDatabase;
import unnamed.OnVideoSelectedListener;
import unnamed.MediaItem;
import unnamed.RemoteConfigKt;
import unnamed.HttpHelper;
import unnamed.AppUtils;

/**
 * One instance serves as the click listener for all four clickable views and as the selection
 * callback for the related-video adapter.
 */
public class InfoAniBatActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener {
    private LinearLayout watchingButton, favoriteButton, relatedLayout, commentLayout, infoLayout;
    private TextView favoriteText, chapterText, yearText, categoryText, totalChapterText, contentText, titleText, subTitleText, updatingText, commentText;
    private ImageView movieImage, commentIcon;
    /**
     * Written by parseMovieInfo on the worker thread and read by showResult and onClick on the UI
     * thread after the task has completed.
     */
    private String link, movieName, imageUrl, subTitle, watchLink, kind, year, description, chapter;
    /**
     * Mirrors whether link is stored as a favorite. loadMovie sets it and onClick flips it before
     * acting.
     */
    private boolean isFavorite;
    private RecyclerView relatedList;
    private LinearLayoutManager relatedLayoutManager;
    private MediaItem movie;
    private ProgressBar loadingBar;
    private AnimeDatabase favoriteStore;
    private int position;
    private RelatedMovieAdapter relatedAdapter;
    private ArrayList<MediaItem> relatedMovies;
    private SharedPreferences prefs;
    /**
     * A value of 1 selects night colors. Any other value keeps the colors from the layout.
     */
    private int displayMode;
    private Tracker tracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // This is the day background. applyNightMode may replace it later in onCreate.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Preferences must load before applyNightMode reads displayMode. bindViews must run before
        // loadMovie writes placeholder text and before applyNightMode recolors the views.
        loadPreferences();
        bindViews();
        loadMovie();
        bindListeners();
        applyNightMode(displayMode);
    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        // Falls back to 0 when the key is missing, which gives day colors.
        displayMode = prefs.getInt("display_mode", 0);
    }

    private void applyNightMode(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            subTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the player or the comments screen sends another
        // screen-view hit.
        tracker.setScreenName("InfoAniBilActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {
        movieImage = (ImageView) findViewById(R.id.imgMovie);
        watchingButton = (LinearLayout) findViewById(R.id.lnWatching);
        favoriteButton = (LinearLayout) findViewById(R.id.lnFavorite);
        favoriteText = (TextView) findViewById(R.id.tvFav);
        chapterText = (TextView) findViewById(R.id.tvChapter);
        yearText = (TextView) findViewById(R.id.tvYear);
        categoryText = (TextView) findViewById(R.id.tvCategory);
        totalChapterText = (TextView) findViewById(R.id.tvTotalChap);
        contentText = (TextView) findViewById(R.id.tvContent);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        infoLayout = (LinearLayout) findViewById(R.id.lnInfo);
        titleText = (TextView) findViewById(R.id.titleVideo);
        subTitleText = (TextView) findViewById(R.id.subTitleVideo);
        updatingText = (TextView) findViewById(R.id.tvMovieUpdating);
        relatedList = (RecyclerView) findViewById(R.id.rvRelated);
        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        commentText = (TextView) findViewById(R.id.tvComment);
        commentIcon = (ImageView) findViewById(R.id.ivComment);
        commentLayout = (LinearLayout) findViewById(R.id.lnComment);
        // The horizontal, non-reversed layout makes related videos scroll sideways.
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // A cache size of 0 keeps no off-screen rows in the view cache, so rows scrolled back into
        // view are rebound.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        relatedList.setNestedScrollingEnabled(false);
    }

    private void loadMovie() {
        // If the extra is missing, the placeholders remain and no download task starts.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subTitleText.setText(R.string.updating);
        if (movie != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(movie.getName());
            }
            link = movie.getLink();
            movieName = movie.getName();
            imageUrl = movie.getImage();
            // Favorite status is keyed by the page link, not by the name.
            if (favoriteStore.isFavorite(link)) {
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                isFavorite = true;
            } else {
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
                isFavorite = false;
            }
            // Using THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind
            // other AsyncTasks on the default serial executor.
            new LoadInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
        }
    }

    private void bindListeners() {
        watchingButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == watchingButton) {
            // The player opens only when watchLink is set and does not start with javascript. A
            // null link or a value such as "javascript:void(0)" shows the toast instead.
            if (watchLink != null && !watchLink.startsWith("javascript")) {
                // save history
                if (favoriteStore.isInHistory(link)) {
                    favoriteStore.updateHistoryDate(link, System.currentTimeMillis() + "");
                } else {
                    movie.setDateCreate(System.currentTimeMillis() + "");
                    favoriteStore.addHistory(movie);
                }
                // open play movie
                Intent intent = new Intent(this, PlayAniBatActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", watchLink);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            }
        } else if (view == favoriteButton) {
            // The flag is flipped first, so the branch below applies the new state: true adds the
            // favorite and false removes it.
            isFavorite = !isFavorite;
            if (isFavorite) {
                // save favorite
                favoriteStore.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteStore.removeFavorite(link);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (view == commentText) {
            openComments();
        } else if (view == commentIcon) {
            openComments();
        }
    }

    /**
     * Uses the current link as the comment thread key, so a link replaced by onVideoSelected
     * changes which thread opens.
     */
    private void openComments() {
        Intent intent = new Intent(InfoAniBatActivity.this, FbCommentsActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but never compared, so any menu item, including the up arrow,
        // finishes the activity.
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoSelected(MediaItem selectedVideo, int position) {
        link = selectedVideo.getLink();
        this.position = position;
    }

    class LoadInfoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The info block stays hidden until showResult makes it visible again.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return parseMovieInfo(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * Returns false when the network check fails or the download or parsing throws. In that
         * case the toast appears and only the fields filled before the failure are shown.
         */
        protected Boolean parseMovieInfo(String... strings) {
            try {
                boolean isConnected = AppUtils.isNetworkAvailable(InfoAniBatActivity.this);
                if (isConnected) {
                    String linkMovie = strings[0];
                    HttpHelper httpHelper = HttpHelper.getInstance();
                    Document doc = Jsoup.parse(httpHelper.getResponse(linkMovie, null));
                    if (doc != null) {
                        Element mBlock = doc.select("#content .left-content .info").first();
                        if (mBlock != null) {
                            // A poster is scraped only when the intent supplied no image, so an
                            // existing thumbnail URL is kept. If no img element is found, the
                            // app's default image URL is used.
                            if (imageUrl == null || imageUrl.isEmpty()) {
                                Element mImageElement = mBlock.select(".poster a img").first();
                                if (mImageElement != null) {
                                    imageUrl = mImageElement.attr("src");
                                } else {
                                    imageUrl = AppUtils.defaultImageUrl;
                                }
                            }
                            // The last anchor among the poster buttons is taken as the watch link.
                            Element mWatchElement = mBlock.select(".poster .buttons a").last();
                            if (mWatchElement != null) {
                                String watchLinkPath = mWatchElement.attr("href");
                                // Only root-relative hrefs are accepted, and anything else leaves
                                // watchLink unchanged. For example, "/xem/abc" becomes
                                // getConfigAnime17() followed by "xem/abc", because the leading
                                // slash is dropped.
                                if (watchLinkPath != null && watchLinkPath.startsWith("/")) {
                                    watchLink = RemoteConfigKt.getConfigAnime17() + watchLinkPath.substring(1);
                                }
                            }

                            // Values are read by position. With 3 to 6 dd elements, kind comes
                            // from index 2. With 7 or more, index 6 overwrites it. The year needs
                            // at least 9 elements, so with 8 it stays as before, null if never
                            // set.
                            Elements detailElements = mBlock.select(".text .dinfo dl dd");
                            if (detailElements != null) {
                                if (detailElements.size() >= 3) {
                                    kind = detailElements.get(2).text();
                                }
                                if (detailElements.size() >= 7) {
                                    kind = detailElements.get(6).text();
                                }
                                if (detailElements.size() >= 9) {
                                    year = detailElements.get(8).text();
                                }
                            }
                        }
                        // The description is looked up in the whole document, not inside mBlock,
                        // so it is still read when the info block is missing.
                        Element mContent = doc.select("#info-film").first();
                        if (mContent != null) {
                            description = mContent.text();
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void showResult(Boolean result) {
            // Called from onPostExecute, so this runs on the UI thread after doInBackground has
            // returned.
            super.onPostExecute(result);
            try {
                // The toast appears only when the network check or the download failed. The cached
                // fields are still shown afterwards.
                if (!result) {
                    Toast.makeText(InfoAniBatActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                // This test uses the "http" prefix, unlike onClick. A null link therefore shows
                // the updating label and the normal background, and tapping shows the toast.
                if (watchLink == null || (watchLink != null && !watchLink.startsWith("http"))) {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                } else {
                    updatingText.setVisibility(View.GONE);
                    watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
                }

                // The adapter is created and the related section shown only when the list has
                // entries. An empty list hides the section.
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAniBatActivity.this, relatedMovies, InfoAniBatActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // The same drawable serves as placeholder and error image. fit() with
                    // centerCrop() scales the poster to the ImageView bounds.
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(movieImage);
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(movieName);
                }
                // Fields the scrape never filled are null here, and setText(null) shows empty text
                // instead of the placeholder.
                categoryText.setText(kind);
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapterText.setText(chapter);
                contentText.setText(description);
                titleText.setText(movieName);
                subTitleText.setText(subTitle);

                // After a successful load, writes the scraped values into the same MediaItem that
                // onClick later stores in history or favorites and passes to the player. chapter is
                // never scraped here, so the item keeps its own.
                if (result) {
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setKind(kind);
                    if (chapter != null) movie.setChapter(chapter);
                    movie.setTitle(movieName);
                    movie.setName(movieName);
                    // link may differ from the original page if onVideoSelected ran before this point.
                    movie.setLink(link);
                }
            } catch (Exception e) {
                // errors while filling the views are ignored
            }
            // Runs outside the try, so the loading bar is hidden and the info shown even when
            // filling the views threw.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
