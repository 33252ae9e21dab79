/*
 * Shows a detail screen for one anime that arrives in the launching Intent as a serialized "video"
 * extra. onCreate reads the saved display mode, binds views, fills in placeholder text and the
 * favorite state from the local database, then starts a background task. That task downloads the
 * movie page and scrapes the poster, watch link, category, year, duration and storyline into
 * fields. Back on the main thread it pushes those fields into the views and copies them onto the
 * movie object. Later clicks read that shared state: watching records history and opens the player
 * with the scraped link, the favorite button toggles a database entry, and comment taps open a
 * comments screen for the movie link.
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
import com.dravato.datota.animetv.watchings.PlayAnimeVNActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AppUtils;
import unnamed.AnimeDatabase;
import unnamed.HttpHelper;
import unnamed.OnVideoSelectedListener;
import unnamed.RelatedMovieAdapter;
import unnamed.RemoteConfigKt;
import unnamed.MediaItem;

/**
 * Serves as the click listener for all four tappable views and as the selection callback handed to
 * the related-movie adapter.
 */
public class InfoAnimeVNActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener {

    private String baseUrl;
    private TextView categoryText;
    private TextView chapterText;
    private String chapter;
    private TextView commentText;
    private TextView contentText;
    private String kind;
    private ImageView posterView;
    private TextView favoriteText;
    private String imageUrl;
    private LinearLayout watchButton;
    private LinearLayout favoriteButton;
    private LinearLayout infoLayout;
    /**
     * Mirrors whether the database holds movieLink as a favorite; it is set in loadMovie and
     * flipped on each favorite tap.
     */
    private boolean isFavorite;
    private AnimeDatabase favoriteManager;
    private MediaItem movie;
    private String movieLink;
    /**
     * Absolute player URL built from baseUrl plus the scraped href; it stays null when the page
     * has no watch button, and a value starting with "javascript" is treated as not yet playable.
     */
    private String watchLink;
    private ProgressBar progressBar;
    private ArrayList<MediaItem> relatedMovies;
    private RelatedMovieAdapter relatedAdapter;
    private RecyclerView relatedRecycler;
    private LinearLayoutManager relatedLayoutManager;
    private LinearLayout relatedSection;
    private int selectedPosition;
    private String subtitle;
    private TextView subtitleText;
    private String synopsis;
    private String title;
    private TextView titleText;
    private TextView totalChapterText;
    private TextView updatingText;
    private String year;
    private TextView yearText;
    private ImageView commentIcon;
    private LinearLayout commentLayout;
    private Tracker tracker;
    /**
     * Read from the "display_mode" preference with a default of 0; only the value 1 changes any
     * colors.
     */
    private int displayMode;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        tracker = ((MyApplication) getApplication()).getTracker();
        // getSupportActionBar can return null, and the empty catch absorbs the resulting exception
        // so the screen still opens with the theme's default bar.
        try {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception e) {
        }

        // Order matters here: preferences must be read before applyDisplayMode, and bindViews must
        // run before loadMovie, bindClickListeners and applyDisplayMode, because all three write
        // to the bound views.
        loadPreferences();
        bindViews();
        loadMovie();
        bindClickListeners();
        applyDisplayMode(displayMode);
    }

    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    private void applyDisplayMode(int mode) {
        // 1 is the night display mode
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            // Only the night colors are applied here; mode 0 keeps whatever colors the layout
            // already defines.
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            subtitleText.setTextColor(getResources().getColor(R.color.colorWhite));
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
        tracker.setScreenName("InfoAnimeVNActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {
        posterView = findViewById(R.id.imgMovie);
        watchButton = findViewById(R.id.lnWatching);
        favoriteButton = findViewById(R.id.lnFavorite);
        favoriteText = findViewById(R.id.tvFav);
        chapterText = findViewById(R.id.tvChapter);
        yearText = findViewById(R.id.tvYear);
        categoryText = findViewById(R.id.tvCategory);
        totalChapterText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        progressBar = findViewById(R.id.pbLoading);
        infoLayout = findViewById(R.id.lnInfo);
        titleText = findViewById(R.id.titleVideo);
        subtitleText = findViewById(R.id.subTitleVideo);
        updatingText = findViewById(R.id.tvMovieUpdating);
        relatedRecycler = findViewById(R.id.rvRelated);
        relatedSection = findViewById(R.id.lnRelated);
        commentText = findViewById(R.id.tvComment);
        commentIcon = findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);

        // The related list scrolls horizontally, and nested scrolling is turned off so it does not
        // fight the enclosing scroll container.
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.hasFixedSize();
        relatedRecycler.setNestedScrollingEnabled(false);
    }

    private void loadMovie() {
        // The "video" extra is required: if it is missing, the getName call below fails before
        // anything else loads.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteManager = new AnimeDatabase(this);
        // Prefix that turns the page's relative watch href into a full URL in fetchMovieInfo.
        baseUrl = RemoteConfigKt.getConfigDomain4();
        relatedMovies = new ArrayList();

        // Each text view shows the "updating" string until showResult replaces it with the scraped
        // values.
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subtitleText.setText(R.string.updating);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(movie.getName());
        }

        movieLink = movie.getLink();
        title = movie.getName();
        imageUrl = movie.getImage();

        // Favorite state is keyed by the movie link, so the button label and background match what
        // the database already holds.
        if (favoriteManager.isFavorite(movieLink)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }

        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new MovieInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{movieLink});
    }

    private void bindClickListeners() {
        watchButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == watchButton) {
            // A missing link or one that starts with "javascript" is blocked with a toast, and the
            // method returns before any history entry is written.
            if (watchLink == null || watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                return;
            }
            // History is keyed by movieLink: an existing entry only gets its date refreshed to the
            // current millis as a string, otherwise the movie is stamped and inserted, so repeated
            // plays keep one row per link.
            if (favoriteManager.isInHistory(movieLink)) {
                favoriteManager.updateHistoryDate(movieLink, "" + System.currentTimeMillis());
            } else {
                movie.setDateCreate("" + System.currentTimeMillis());
                favoriteManager.addHistory(movie);
            }

            Intent intent = new Intent(this, PlayAnimeVNActivity.class);
            intent.putExtra("video", movie);
            intent.putExtra("link", watchLink);
            startActivity(intent);
        } else if (v == favoriteButton) {
            // The flag is flipped first, so the branch below acts on the new state: false becomes
            // true and adds the favorite, while true becomes false and removes it by link.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteManager.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteManager.removeFavorite(movieLink);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == commentText) {
            openComments();
        } else if (v == commentIcon) {
            openComments();
        }
    }

    /**
     * Both comment views route here; the comments screen receives the current movieLink as its
     * "url" and the movie name as its "title".
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoSelected(MediaItem video, int position) {
        // Only records the chosen link and position; nothing here refetches or redraws the page.
        movieLink = video.getLink();
        selectedPosition = position;
    }

    /**
     * A raw AsyncTask, so arguments and results travel as Object and are cast to String[] and
     * Boolean in the two callbacks below.
     */
    class MovieInfoTask extends AsyncTask {
        private MovieInfoTask() {
        }

        protected Object doInBackground(Object[] params) {
            return fetchMovieInfo((String[]) params);
        }

        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The info block stays hidden behind the spinner until showResult makes it visible
            // again.
            infoLayout.setVisibility(View.GONE);
        }

        // Scrapes poster, watch link, category, year, duration and storyline from the movie page
        protected Boolean fetchMovieInfo(String... url) {
            try {
                // Returning false here or from the catch below makes showResult show the
                // no-connection toast.
                if (!AppUtils.isNetworkAvailable(InfoAnimeVNActivity.this)) {
                    return false;
                }

                String html = HttpHelper.getInstance().getResponse(url[0], null);
                Document doc = Jsoup.parse(html);
                if (doc != null) {
                    Element info = doc.select("#main .movie-info").first();
                    if (info != null) {
                        // A poster URL that came with the Intent wins; the page image is used only
                        // when none was passed, and a fixed fallback image is used when the page
                        // has none either.
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            Element eImage = info.select(".movie-poster img").first();
                            if (eImage != null) {
                                imageUrl = eImage.attr("src");
                            } else {
                                imageUrl = "https://images.example/no-image-slide.png";
                            }
                        }

                        Element eWatch = info.select(".button-section a").first();
                        if (eWatch != null) {
                            watchLink = baseUrl + eWatch.attr("href");
                        }

                        Elements eInfo = info.select("p");
                        // The first three paragraph elements are read in a fixed order as
                        // category, year and duration, and each one has its label text removed by
                        // replace, so "Năm 2019" becomes " 2019" with its leading space kept.
                        if (eInfo.size() >= 3) {
                            if (eInfo.get(0) != null) {
                                kind = eInfo.get(0).text().replace("Thể loại", "");
                            }
                            if (eInfo.get(1) != null) {
                                year = eInfo.get(1).text().replace("Năm", "");
                            }
                            if (eInfo.get(2) != null) {
                                chapter = eInfo.get(2).text().replace("Thời lượng", "");
                            }
                        }
                    }

                    Element description = doc.select("#main .movie-storyline").first();
                    if (description != null) {
                        // Storylines longer than 200 characters are cut to their first 200 plus
                        // "...", so a 250-character text becomes 203 characters, while one of
                        // exactly 200 is kept whole.
                        if (description.text().length() > 200) {
                            synopsis = description.text().substring(0, 200) + "...";
                        } else {
                            synopsis = description.text();
                        }
                    }
                }
            } catch (Exception e) {
                // Any download or parse exception is printed and the method returns false, and the
                // fields keep whatever they held before the failure.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void showResult(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    Toast.makeText(InfoAnimeVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                // Only a link starting with "http" gets the active watch background; a null link
                // or a "javascript" link shows the updating label instead.
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // The adapter is attached only when there are related items, and the whole section
                // is hidden when the list is null or empty.
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAnimeVNActivity.this, relatedMovies, InfoAnimeVNActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                }

                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedSection.setVisibility(View.VISIBLE);
                } else {
                    relatedSection.setVisibility(View.GONE);
                }

                // Picasso shows the same drawable while loading and on error, and fit with
                // centerCrop scales the poster to the view's measured size.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop().into(posterView);
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }

                // Fields left null by the scrape are set as null text, which shows an empty view
                // rather than the earlier placeholder.
                categoryText.setText(kind);
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapterText.setText(chapter);
                contentText.setText(synopsis);
                titleText.setText(title);
                subtitleText.setText(subtitle);

                // After a successful load the scraped values are copied back onto the movie so the
                // object later passed to the player, history and favorites carries them.
                if (result) {
                    movie.setDescription(synopsis);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setKind(kind);
                    movie.setChapter(chapter);
                    movie.setTitle(title);
                    movie.setName(title);
                    movie.setLink(movieLink);
                }
            } catch (Exception e) {

            }
            // These two lines sit outside the try, so the spinner is always hidden and the info
            // block shown, even when an update above throws.
            progressBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
