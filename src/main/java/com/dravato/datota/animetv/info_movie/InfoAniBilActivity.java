/*
 * Shows the details page for one anime item, which arrives as a serialized MediaItem under the
 * "video" Intent extra, and fills in more details by scraping the item's page link. onCreate reads
 * the display-mode preference, binds views and fills them with placeholders. It then sets the
 * favorite button from AnimeDatabase and starts LoadMovieInfoTask, which sets shared fields
 * (poster, watch URL, kind, year, description) on a worker thread. onPostExecute copies those
 * fields into the views and back into the MediaItem, which the watch, favorite and comment buttons
 * then use.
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
import com.dravato.datota.animetv.watchings.PlayAniBilActivity;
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
 * Acts as the click listener for its own buttons and as the OnVideoSelectedListener handed to the
 * related-items adapter.
 */
public class InfoAniBilActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener {
    /**
     * Page URL of the shown item; it is the lookup key for favorites and history and the "url"
     * passed to the comments screen.
     */
    private String movieLink;
    /**
     * Mirrors whether favoriteStore holds movieLink; it is set in setupData and flipped on every
     * favorite click before the database is written.
     */
    private boolean isFavorite = false;
    private AnimeDatabase favoriteStore;
    private MediaItem movie;
    private ArrayList<MediaItem> relatedMovies;
    /**
     * Written in doInBackground on a worker thread and read in onPostExecute on the main thread;
     * watchUrl stays null unless a root-relative watch href is found.
     */
    private String movieImage, watchUrl, movieName, kind, year, subTitle;
    private String description, chapter;
    private ImageView moviePoster, commentIcon;
    private LinearLayout watchingLayout, favoriteLayout, commentLayout, relatedLayout;
    private LinearLayout infoLayout;
    private ProgressBar loadingBar;
    private TextView favoriteText, chapterText, yearText, categoryText,
            totalChapterText, titleText, subTitleText, contentText, updatingText, commentText;
    private SharedPreferences preferences;
    /**
     * The value 1 selects night colors; any other value keeps the colors from the layout.
     */
    private int displayMode = 0;
    private Tracker tracker;

    private LinearLayoutManager relatedLayoutManager;
    private RecyclerView relatedList;
    private RelatedMovieAdapter relatedAdapter;
    /**
     * Index of the last related item tapped, set only by onVideoSelected.
     */
    private int position=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        // The cast requires the application class to be MyApplication.
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new
                    ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Order matters: views must be bound before setupData writes placeholders into them, and
        // applyTheme needs both the bound views and displayMode.
        loadPreferences();
        bindViews();
        setupData();
        setupListeners();
        applyTheme(displayMode);
    }

    private void loadPreferences() {
        // Reads the private "AnimeVietSub" preferences file; a missing "display_mode" defaults to
        // 0, the day theme.
        preferences = getSharedPreferences("AnimeVietSub", this.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }


    /**
     * Only mode 1 changes anything, and nothing switches colors back, so the day look relies on
     * the layout defaults.
     */
    private void applyTheme(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new
                        ColorDrawable(getResources().getColor(R.color.night_bg_main)));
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
        // Sends a screen-view hit on every resume, so coming back from the player or comments
        // screen counts again.
        tracker.setScreenName("InfoAniBilActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {
        moviePoster = (ImageView) findViewById(R.id.imgMovie);
        watchingLayout = (LinearLayout) findViewById(R.id.lnWatching);
        favoriteLayout = (LinearLayout) findViewById(R.id.lnFavorite);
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


        // Related items scroll horizontally; disabling nested scrolling keeps the list's scrolling
        // separate from any enclosing scroll container.
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // A cache size of 0 keeps no off-screen item views attached; views scrolled away go
        // straight to the recycled pool.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        relatedList.setNestedScrollingEnabled(false);

    }

    private void setupData() {
        // If the extra is missing, movie is null and the title, favorite state and loading task
        // are all skipped, so the placeholders remain.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedMovies = new ArrayList<MediaItem>();


        // Placeholders stay visible until onPostExecute replaces them with scraped values.
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subTitleText.setText(R.string.updating);

        if (movie != null) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(movie.getName());
            movieLink = movie.getLink();
            movieName = movie.getName();
            movieImage = movie.getImage();
            // The favorite button's label and background start from the database state for this
            // link.
            if (favoriteStore.isFavorite(movieLink)) {
                favoriteText.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                isFavorite = true;
            } else {
                favoriteText.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
                isFavorite = false;
            }
            // Runs on the thread pool rather than the default serial executor, so other AsyncTasks
            // in the app do not make it wait.
            new LoadMovieInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);

        }
    }

    private void setupListeners() {
        watchingLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == watchingLayout) {
            // A missing URL or one beginning with "javascript" is treated as "no episode yet"; it
            // shows a toast and stops here.
            if (watchUrl == null || watchUrl.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                return;
            }
            // An existing history entry just gets its date refreshed to the current epoch
            // milliseconds as a string; otherwise the item is stamped and inserted.
            if (favoriteStore.isInHistory(movieLink)) {
                favoriteStore.updateHistoryDate(movieLink, System.currentTimeMillis() + "");
            } else {
                movie.setDateCreate(System.currentTimeMillis() + "");
                favoriteStore.addHistory(movie);
            }
            Intent intent = new Intent(this, PlayAniBilActivity.class);
            intent.putExtra("video", movie);
            intent.putExtra("link", watchUrl);
            startActivity(intent);
        } else if (view == favoriteLayout) {
            // The flag is flipped first, so its new value decides whether to add or remove.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteStore.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteStore.removeFavorite(movieLink);
                favoriteText.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if(view == commentText) {
            openComments();
        } else if(view == commentIcon) {
            openComments();
        }
    }

    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Any menu item, including the home-up arrow, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoSelected(MediaItem movie, int pos) {
        movieLink = movie.getLink();
        position = pos;
    }


    /**
     * Scrapes the item page given as params[0]; its Boolean result is false when the device is
     * offline or the download or parsing fails.
     */
    class LoadMovieInfoTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the info block until onPostExecute reverses this.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Other failures are caught below and also return false, so the toast appears for
                // them too.
                if (!AppUtils.isNetworkAvailable(InfoAniBilActivity.this))
                    return false;
                String response = HttpHelper.getInstance().getResponse(params[0], null);
                Document doc = Jsoup.parse(response);
                if (doc != null) {
                    Elements rows;
                    Element row, tmp;
                    // Takes the first film-info block; if it is absent, the poster, watch URL and
                    // metadata are all left unchanged.
                    row = doc.select("#content .left-content .film-info").first();
                    if (row != null) {
                        // The scraped poster is used only when the Intent gave no image; if the
                        // page has none, a default URL is used.
                        if (movieImage == null || movieImage.isEmpty()) {
                            tmp = row.select(".poster a img").first();
                            if (tmp != null)
                                movieImage = tmp.attr("src");
                            else movieImage = AppUtils.defaultImageUrl;
                        }
                        // The last link among the poster buttons is taken as the watch link, and
                        // only a root-relative href is kept, with its leading slash dropped, e.g.
                        // "/a/b" becomes the remote-config base followed by "a/b".
                        tmp = row.select(".poster .buttons a").last();
                        if (tmp != null) {
                            String watchPath = tmp.attr("href");
                            if (watchPath != null && watchPath.startsWith("/")) {
                                watchUrl = RemoteConfigKt.getConfigAnime16() + watchPath.substring(1);
                            }
                        }
                        // Metadata is read by list position, with each label prefix stripped: kind
                        // comes from index 4 when there are 5 or more items, chapter from index 6
                        // when there are 7 or more, and year from index 8 when there are 9 or more.
                        rows = row.select("ul.meta-data li");
                        if (rows != null) {
                            if (rows.size() >= 5) {
                                kind = rows.get(4).text().replaceAll("Thể loại:", "");
                            }
                            if (rows.size() >= 7) {
                                chapter = rows.get(6).text().replaceAll("Thời lượng:", "");
                            }
                            if (rows.size() >= 9) {
                                year = rows.get(8).text().replaceAll("Năm xuất bản:", "");
                            }
                        }
                    }
                    // The description is the plain text of the first film-content block, with its
                    // markup removed.
                    row = doc.select("#content .left-content .block-film .film-content").first();
                    if (row != null) {
                        description = row.text();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // The offline toast does not stop the rest; the views are still filled with
                // whatever the fields hold.
                if (!result)
                    Toast.makeText(InfoAniBilActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                // The watch button gets its active background only for an http URL; otherwise the
                // "updating" label is shown and the button looks disabled.
                if (watchUrl != null && watchUrl.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // An adapter is attached only when there are related items, and the section is
                // hidden otherwise.
                if (relatedMovies!=null && relatedMovies.size() > 0) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAniBilActivity.this, relatedMovies,InfoAniBilActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }

                if (relatedMovies!=null && relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else relatedLayout.setVisibility(View.GONE);

                if (movieImage != null && !movieImage.isEmpty()) {
                    // The placeholder and error drawables are the same, and fit with centerCrop
                    // scales the image to the ImageView's measured size.
                    Picasso.get().load(movieImage).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop()
                            .into(moviePoster);
                }
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(movieName);
                categoryText.setText(kind);
                // The chapter field always keeps the placeholder text.
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapterText.setText(chapter);
                contentText.setText(description);
                titleText.setText(movieName);
                subTitleText.setText(subTitle);

                // After a successful load, scraped values are written back into the same
                // MediaItem that the watch and favorite handlers later store and pass to the
                // player; any exception in this block is swallowed.
                if (result) {
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(movieImage);
                    movie.setKind(kind);
                    movie.setChapter(chapter);
                    movie.setTitle(movieName);
                    movie.setName(movieName);
                    movie.setLink(movieLink);
                }
            } catch (Exception ignored) {
            }
            // Runs after the try block, so the spinner is hidden even when filling the views
            // failed.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
