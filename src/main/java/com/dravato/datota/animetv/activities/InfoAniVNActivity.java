/*
 * Shows a detail screen for one show passed in the launching intent, then fills it by downloading
 * and scraping that show's web page. onCreate reads the night-mode setting, binds views, shows
 * placeholders and the favorite state from AnimeDatabase, starts LoadMovieInfoTask on the thread
 * pool, wires click handlers and applies the theme. The two AsyncTask classes write scraped text
 * into shared activity fields in the background. Their onPostExecute copies those fields into the
 * views and back into the same MediaItem object. The watch, favorite and comment actions pass that
 * MediaItem on, so after a load has finished they see the scraped values.
 */
package com.dravato.datota.animetv.activities;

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
import com.dravato.datota.animetv.watchings.PlayAniVNNewActivity;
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
import unnamed.HttpHelper;
import unnamed.AppUtils;

public class InfoAniVNActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener {

    /**
     * Screen name reported to analytics on every resume.
     */
    private final static String TAG = "InfoAniVNActivity";
    /**
     * Analytics tracker taken from the application object in onCreate; onResume relies on it
     * already being set.
     */
    private Tracker tracker;

    private ImageView posterImage;
    private LinearLayout watchButton;
    private LinearLayout favoriteButton;
    private TextView favoriteText;
    private TextView chapterText;
    private TextView yearText;
    private TextView categoryText;
    private TextView totalChapterText;
    private TextView contentText;
    private ProgressBar loadingBar;
    private LinearLayout infoLayout;
    private TextView titleText;
    private TextView subTitleText;
    private TextView updatingText;
    private SharedPreferences preferences;
    /**
     * Theme choice read from preferences; 1 means night mode, and any other value keeps the
     * layout's default colors.
     */
    private int displayMode;

    private RecyclerView relatedList;
    private LinearLayoutManager relatedLayoutManager;
    private RelatedMovieAdapter relatedAdapter;
    private LinearLayout relatedLayout;
    private TextView commentText;
    private ImageView commentIcon;
    private LinearLayout commentLayout;

    /**
     * MediaItem received through the intent extra "video". Both load tasks overwrite its fields in
     * place with scraped data, and the watch, favorite and comment handlers pass on this same
     * instance.
     */
    private MediaItem movie;
    /**
     * Related shows built by LoadMovieDetailTask and handed to RelatedMovieAdapter. The task clears
     * and refills this same list, so the existing adapter keeps pointing at it and only needs
     * notifyDataSetChanged.
     */
    private ArrayList<MediaItem> relatedMovies;
    private AnimeDatabase favoriteManager;

    /**
     * Mirrors whether movieLink is stored as a favorite: set from AnimeDatabase in initData and
     * flipped on each favorite button click.
     */
    private boolean favorite;
    private int selectedIndex;
    private String movieTitle;
    private String movieSubTitle;
    private String description;
    /**
     * Watch link scraped from the page. In the post-execute handlers, a value starting with "http"
     * marks the episode as playable. A value starting with "javascript" makes the watch button
     * show a toast instead of opening the player.
     */
    private String watchUrl;
    private String posterUrl;
    /**
     * Page URL of the shown movie. It is the key for favorites and history and the comments URL,
     * and it is replaced when a related item is clicked.
     */
    private String movieLink;
    private String yearInfo;
    private String categoryInfo;
    private String totalChapters;
    private String chapterInfo;

    /**
     * Reads display_mode from the private AnimeVietSub preferences, falling back to 0 when the key
     * has never been written.
     */
    private void loadPreferences() {
        preferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    /**
     * Recolors the action bar, info panel, titles and comment row for night mode. It needs
     * bindViews to have run first, since it dereferences those view fields. For any mode other
     * than 1 it leaves every color untouched.
     */
    private void applyTheme(int mode) {
        // 1 = night mode
        if (mode == 1) {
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

    private void bindViews() {
        posterImage = (ImageView) findViewById(R.id.imgMovie);
        watchButton = (LinearLayout) findViewById(R.id.lnWatching);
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

        // Related shows scroll sideways in a single row. Nested scrolling is off, so the list does
        // not join the enclosing scroll. The view cache size is 0, so rows scrolled away go
        // straight to the recycled pool and are rebound through the adapter when they return.
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        relatedList.setNestedScrollingEnabled(false);
    }

    /**
     * Reads the MediaItem extra, puts the updating placeholder in every text field, and sets the
     * favorite button from stored state before starting the first page load. The extra must be
     * present, because its name, link and image are read directly. movieTitle and posterUrl are
     * seeded from it, so LoadMovieInfoTask keeps them when the page lacks those values.
     */
    private void initData() {
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteManager = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();

        // These placeholders stay visible until a load task finishes and replaces them.
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subTitleText.setText(R.string.updating);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(movie.getName());
        }

        movieLink = movie.getLink();
        movieTitle = movie.getName();
        posterUrl = movie.getImage();
        // Each favorite state pairs a label with a background. The favorite flag must match what
        // is shown, so the first click toggles in the right direction.
        if (favoriteManager.isFavorite(movieLink)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            favorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            favorite = false;
        }
        // Runs on the thread pool executor, so this page load does not queue behind other
        // AsyncTasks on the default serial executor.
        new LoadMovieInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    private void setListeners() {
        watchButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    /**
     * Opens the comments screen for the current page, keyed by movieLink and titled with the
     * movie's current name.
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    /**
     * Called by RelatedMovieAdapter when a related show is tapped. movieLink is switched before the
     * task starts, so its onPostExecute stores the new link into the shared movie. The parameter
     * shadows the movie field; the field keeps its object and only has its values overwritten.
     */
    @Override
    public void onVideoSelected(MediaItem movie, int position) {
        movieLink = movie.getLink();
        selectedIndex = position;
        new LoadMovieDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getLink());
    }

    /**
     * Dispatches by comparing the clicked view against the bound view fields.
     */
    @Override
    public void onClick(View v) {
        if (v == watchButton) {
            // A javascript link means the episode is not out yet, so only a toast is shown. Any
            // other value, including null or an empty string, goes on to history and the player.
            if (watchUrl != null && watchUrl.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // Each watch records history. An existing entry only gets its date refreshed to
                // the current epoch milliseconds; otherwise the movie is stamped with that time
                // and added.
                if (favoriteManager.isInHistory(movieLink)) {
                    favoriteManager.updateHistoryDate(movieLink, String.valueOf(System.currentTimeMillis()));
                } else {
                    movie.setDateCreate(String.valueOf(System.currentTimeMillis()));
                    favoriteManager.addHistory(movie);
                }

                // The player receives both the shared movie and the raw scraped watch link.
                Intent intent = new Intent(this, PlayAniVNNewActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", watchUrl);
                startActivity(intent);
            }
        } else if (v == favoriteButton) {
            // The flag flips before storage is updated, so true here means the user has just added
            // the movie.
            favorite = !favorite;
            if (favorite) {
                favoriteManager.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                // Removal is keyed by movieLink, while adding stores the whole movie object.
                favoriteManager.removeFavorite(movieLink);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }

        } else if (v == commentText || v == commentIcon) {
            openComments();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: views must be bound before initData fills them and before applyTheme
        // recolors them, and preferences must be loaded before the theme is applied.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();
        // getSupportActionBar can return null here. The resulting exception is swallowed, so the
        // screen still loads without an action bar; otherwise the title stays blank until data
        // arrives.
        try {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception ignored) {
        }
        loadPreferences();
        bindViews();
        initData();
        setListeners();
        applyTheme(displayMode);
    }

    /**
     * The switch has no cases, so every menu item, including the up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a screen view each time the screen returns to the foreground, not only on first
     * creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Loads a related show's page into the shared fields. Unlike LoadMovieInfoTask, it resets
     * every field first, reads a different page structure, and refills relatedMovies for the
     * horizontal list.
     */
    class LoadMovieDetailTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Fields are reset first, so values from the previous show cannot carry over when a
            // selector matches nothing. The related list is cleared in place rather than replaced,
            // so the bound adapter still sees it.
            movieTitle = "";
            movieSubTitle = "";
            description = "";
            posterUrl = "";
            watchUrl = "";
            yearInfo = "";
            categoryInfo = "";
            totalChapters = "";
            chapterInfo = "";
            relatedMovies.clear();

            try {
                // Returns false only when there is no network, which onPostExecute turns into a
                // toast. Every other outcome, including parse errors, returns true.
                if (!AppUtils.isNetworkAvailable(InfoAniVNActivity.this)) return false;
                String html = HttpHelper.getInstance().getResponse(strings[0], null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    // Each lookup below falls back to the updating string when its element is
                    // missing. watchUrl is the exception and stays empty.
                    Element body = document.select("div.TpRwCont main").first();
                    if (body != null) {
                        // Lay chi tiet phim
                        Element content = body.select("article header").first();
                        if (content != null) {
                            // Lay ten tieng Viet
                            Element el = content.select(".Title").first();
                            if (el != null) movieTitle = el.text();
                            else movieTitle = getResources().getString(R.string.updating);
                            // Lay ten tieng Anh
                            el = content.select(".SubTitle").first();
                            if (el != null) movieSubTitle = el.text();
                            else movieSubTitle = getResources().getString(R.string.updating);
                            // Lay mo ta phim
                            el = content.select(".Description").first();
                            if (el != null) description = el.text();
                            else description = getResources().getString(R.string.updating);
                            // Lay hinh poster
                            el = content.select(".Image figure img").first();
                            // When no poster image is found, a fixed fallback image URL is stored
                            // so Picasso still has a URL to load.
                            if (el != null) posterUrl = el.attr("src");
                            else posterUrl = "https://static.example/images/no-image-slide.png";
                            // Lay link xem phim
                            el = content.select(".Image a").first();
                            if (el != null) watchUrl = el.attr("href");
                        }
                        // Lay thong tin them
                        content = body.select("article footer p.Info span.Date a").first();
                        if (content != null) {
                            yearInfo = content.text();
                        } else {
                            yearInfo = getResources().getString(R.string.updating);
                        }
                        // Lay thong tin
                        content = body.select("div.MovieInfo div#MvTb-Info").first();
                        if (content != null) {
                            Elements elements = content.select("div.mvici-left ul li");
                            // Lay the loai
                            Element el = elements.get(0);
                            if (el != null && el.text() != null) {
                                if (el.text().contains(":")) {
                                    categoryInfo = el.text().substring(el.text().indexOf(":") + 1);
                                } else {
                                    categoryInfo = el.text();
                                }
                            } else {
                                categoryInfo = getResources().getString(R.string.updating);
                            }
                            // Lay tong so tap
                            el = elements.get(1);
                            if (el != null && el.select("span").first() != null) {
                                totalChapters = el.select("span").first().text();
                            } else {
                                totalChapters = getResources().getString(R.string.updating);
                            }
                            elements = content.select("div.mvici-right ul li");
                            // Lay thong tin tap
                            el = elements.get(0);
                            if (el != null && el.text() != null) {
                                if (el.text().contains(":")) {
                                    chapterInfo = el.text().substring(el.text().indexOf(":") + 1);
                                } else {
                                    chapterInfo = el.text();
                                }
                            } else {
                                chapterInfo = getResources().getString(R.string.updating);
                            }
                            // Lay lien quan
                            elements = content.select("div.letter-movies-lits table tbody tr.mlnew");
                            if (elements.size() > 0) {
                                for (int i = 0; i < elements.size(); i++) {
                                    Elements cells = elements.get(i).select("td");
                                    if (cells.size() <= 3) continue;
                                    MediaItem topMovie = new MediaItem();
                                    // Lay poster
                                    el = cells.get(0);
                                    if (el != null) {
                                        el = el.select("a img").first();
                                        if (el != null) {
                                            topMovie.setImage(el.attr("src"));
                                        }
                                    }
                                    // Lay link anime
                                    el = cells.get(1);
                                    if (el != null) {
                                        el = el.select("h2 a").first();
                                        if (el != null) {
                                            // Name and title both take the link text. The href
                                            // becomes the page loaded if this entry is tapped in
                                            // turn.
                                            topMovie.setLink(el.attr("href"));
                                            topMovie.setName(el.text());
                                            topMovie.setTitle(el.text());
                                        }
                                    }
                                    // Lay the loai
                                    el = cells.get(2);
                                    if (el != null) topMovie.setKind(el.text());
                                    // Lay nam phat hanh
                                    el = cells.get(3);
                                    if (el != null) topMovie.setYear(el.text());
                                    // Them vao danh sach
                                    topMovie.setTopChart(true);
                                    relatedMovies.add(topMovie);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success)
                    Toast.makeText(InfoAniVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                // Set data
                if (watchUrl != null && watchUrl.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // The adapter is created once and reused. Later loads refill the same list and
                // only notify it.
                if (relatedAdapter == null) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAniVNActivity.this, relatedMovies, InfoAniVNActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                } else {
                    relatedAdapter.notifyDataSetChanged();
                }
                if (relatedMovies != null && relatedMovies.size() > 0) relatedLayout.setVisibility(View.VISIBLE);
                else relatedLayout.setVisibility(View.GONE);
                if (posterUrl != null && !posterUrl.isEmpty())
                    Picasso.get().load(posterUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterImage);
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(movieTitle);
                categoryText.setText(categoryInfo);
                chapterText.setText(chapterInfo);
                yearText.setText(yearInfo);
                totalChapterText.setText(totalChapters);
                contentText.setText(description);
                titleText.setText(movieTitle);
                subTitleText.setText(movieSubTitle);
                    // Writes the scraped values into the shared movie, so favorites, history and
                    // the player get this show's data. The link comes from the movieLink set in
                    // onVideoSelected.
                    movie.setDescription(description);
                    movie.setYear(yearInfo);
                    movie.setImage(posterUrl);
                    movie.setKind(categoryInfo);
                    movie.setChapter(totalChapters);
                    movie.setTitle(movieTitle);
                    movie.setName(movieTitle);
                    movie.setLink(movieLink);
            } catch (Exception ignored) {

            }
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First load, for the movie from the intent; it parses the layout under #content
     * .movie-info-block. It does not reset fields, so the title and poster seeded from the intent
     * survive when the page lacks them, and it adds nothing to relatedMovies.
     */
    class LoadMovieInfoTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String url = strings[0];
            try {
                if (!AppUtils.isNetworkAvailable(InfoAniVNActivity.this)) return false;
                String html = HttpHelper.getInstance().getResponse(url, null);
                if (html == null) return false;
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Element movieBlock = document.select("#content .movie-info-block .movie-info").first();
                    if (movieBlock != null) {
                        Elements paragraphs = movieBlock.select("p");
                        // Fields are read by offset from the end of the paragraph list, which
                        // needs at least five entries. With six paragraphs, the last is the
                        // subtitle, index 4 the episode total, index 3 the year and index 1 the
                        // genre; index 2 is not read. Each value is the last span of its
                        // paragraph. A paragraph without one throws, and the catch keeps the
                        // remaining fields as they were.
                        if (paragraphs.size() >= 5) {
                            // Lay sub ten phim
                            if (paragraphs.last() != null) movieSubTitle = paragraphs.last().text();
                            else movieSubTitle = getResources().getString(R.string.updating);
                            // Lay total chapters
                            if (paragraphs.get(paragraphs.size() - 2) != null) {
                                totalChapters = paragraphs.get(paragraphs.size() - 2).getElementsByTag("span").last().text();
                            } else {
                                totalChapters = getResources().getString(R.string.updating);
                            }
                            // Lay nam phat hanh
                            if (paragraphs.get(paragraphs.size() - 3) != null) {
                                yearInfo = paragraphs.get(paragraphs.size() - 3).getElementsByTag("span").last().text();
                            } else {
                                yearInfo = getResources().getString(R.string.updating);
                            }
                            // Lay the loai
                            if (paragraphs.get(paragraphs.size() - 5) != null) {
                                categoryInfo = paragraphs.get(paragraphs.size() - 5).getElementsByTag("span").last().text();
                            } else {
                                categoryInfo = getResources().getString(R.string.updating);
                            }
                        }
                        // Lay link xem phim
                        Element link = movieBlock.select(".movie-button a").first();
                        if (link != null) watchUrl = link.attr("href");
                    }
                    // The poster from the intent is kept. The page image, or the fixed fallback
                    // URL, is used only when that poster is missing.
                    if (posterUrl == null || posterUrl.isEmpty()) {
                        // Lay anh banner
                        Element img = document.select("#content .movie-info-block .img img").first();
                        if (img != null) posterUrl = img.attr("src");
                        else posterUrl = "https://static.example/images/no-image-slide.png";
                    }
                    // Lay mo ta phim
                    Element descriptionElement = document.select("#content #description-clip").first();
                    if (descriptionElement != null) description = descriptionElement.text();
                    else description = getResources().getString(R.string.updating);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing network or a failed download yields false.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success)
                    Toast.makeText(InfoAniVNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                // Set data
                if (watchUrl != null && watchUrl.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // This task adds no related items itself, so the list holds only what an earlier
                // detail load left in it. The adapter is replaced only when that list is
                // non-empty.
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAniVNActivity.this, relatedMovies, InfoAniVNActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedMovies != null && relatedMovies.size() > 0) relatedLayout.setVisibility(View.VISIBLE);
                else relatedLayout.setVisibility(View.GONE);
                if (posterUrl != null && !posterUrl.isEmpty())
                    Picasso.get().load(posterUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterImage);
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(movieTitle);
                categoryText.setText(categoryInfo);
                // The chapter line keeps the updating text because this task parses no chapter
                // info.
                chapterText.setText(R.string.updating);
                yearText.setText(yearInfo);
                totalChapterText.setText(totalChapters);
                contentText.setText(description);
                titleText.setText(movieTitle);
                subTitleText.setText(movieSubTitle);
                // After a successful load, copies the results into the shared movie. movieLink is
                // still the intent's link here unless a related item was clicked first.
                if (success) {
                    movie.setDescription(description);
                    movie.setYear(yearInfo);
                    movie.setImage(posterUrl);
                    movie.setKind(categoryInfo);
                    movie.setChapter(totalChapters);
                    movie.setTitle(movieTitle);
                    movie.setName(movieTitle);
                    movie.setLink(movieLink);
                }
            } catch (Exception ignored) {

            }
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
