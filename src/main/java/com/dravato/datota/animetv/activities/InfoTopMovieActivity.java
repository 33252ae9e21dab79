/*
 * Shows details for one anime title scraped from its web page and lets the user watch it, toggle
 * it as a favorite, open comments, or jump to a related title. onCreate reads the display
 * preference, binds views and fills placeholders from the Movie passed in the intent. It then
 * starts MovieInfoTask, which fetches the page HTML off the UI thread, pulls fields out with Jsoup
 * selectors into activity fields, and in onPostExecute copies them into the views and back into
 * that Movie. Tapping a related item runs RelatedMovieTask, which clears the same fields and the
 * related list, parses the new link and refreshes the screen in place. Favorites and watch history
 * go through FavoriteManager, keyed by movieLink.
 */
package com.dravato.datota.animetv.activities;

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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.MovieListAdapter;
import unnamed.FavoriteManager;
import unnamed.OnItemClickListener;
import unnamed.Movie;
import unnamed.HttpClient;
import unnamed.AppUtils;

/**
 * Acts as its own click listener for the action buttons and as the item listener for the related
 * list, so both kinds of tap are handled by this instance.
 */
public class InfoTopMovieActivity extends AppCompatActivity implements View.OnClickListener, OnItemClickListener {

    private ImageView movieImage;
    private ImageView commentIcon;

    private LinearLayout watchingLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout relatedLayout;
    private LinearLayout commentLayout;
    private TextView favoriteText;
    private TextView chapterText;
    private TextView yearText;
    private TextView categoryText;
    private TextView totalChapterText;
    private TextView contentText;
    private TextView commentText;
    private TextView updatingText;
    private TextView titleText;
    private TextView subTitleText;
    private ProgressBar loadingBar;
    private LinearLayout infoLayout;

    /**
     * Index of the last tapped related item, stored by onItemClick.
     */
    private int position;
    /**
     * Movie received from the intent. The tasks overwrite its fields with scraped data, and this
     * object is what gets passed to favorites, history and the player.
     */
    private Movie movie;
    /**
     * Link of the page currently shown. It starts as the intent movie's link, onItemClick replaces
     * it, and it is the key for favorite and history lookups.
     */
    private String movieLink;
    /**
     * The fields from here to totalChapter hold scraped page values. The tasks set them in
     * doInBackground and onPostExecute reads them on the UI thread; any value that parsing never
     * reaches keeps what it held before.
     */
    private String imageUrl;
    /**
     * href of the header's image link. A value starting with "javascript" blocks playback, and
     * only one starting with "http" styles the watch button as active.
     */
    private String watchUrl;
    private String title;
    private String subTitle;
    private String category;
    private String description;
    private String status;
    private String year;
    private String totalChapter;

    private RecyclerView relatedList;
    private LinearLayoutManager relatedLayoutManager;
    private MovieListAdapter relatedAdapter;
    /**
     * Backing list shared with relatedAdapter; RelatedMovieTask clears and refills this same
     * instance, so the adapter sees the new rows after notifyDataSetChanged.
     */
    private ArrayList<Movie> relatedMovies;
    private FavoriteManager favoriteManager;
    /**
     * Mirrors whether movieLink is stored as a favorite; loadMovieData and RelatedMovieTask set it
     * and each tap on the favorite button flips it.
     */
    private boolean isFavorite;

    private Tracker tracker;
    private SharedPreferences prefs;
    /**
     * Theme selector read from preferences; it is 0 when unset, and only 1 changes any colors.
     */
    private int displayMode;

    /**
     * Must run before applyTheme, which receives the displayMode read here.
     */
    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Needs bindViews to have run first, because it recolors the bound views directly.
     */
    private void applyTheme(int displayMode) {
        // 1 = night mode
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

    /**
     * Looks up every view this screen uses; the other setup methods and both tasks assume these
     * fields are non-null, so this runs before them.
     */
    private void bindViews() {
        movieImage = findViewById(R.id.imgMovie);
        watchingLayout = findViewById(R.id.lnWatching);
        favoriteLayout = findViewById(R.id.lnFavorite);
        favoriteText = findViewById(R.id.tvFav);
        chapterText = findViewById(R.id.tvChapter);
        yearText = findViewById(R.id.tvYear);
        categoryText = findViewById(R.id.tvCategory);
        totalChapterText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        infoLayout = findViewById(R.id.lnInfo);
        titleText = findViewById(R.id.titleVideo);
        subTitleText = findViewById(R.id.subTitleVideo);
        updatingText = findViewById(R.id.tvMovieUpdating);
        relatedList = findViewById(R.id.rvRelated);
        relatedLayout = findViewById(R.id.lnRelated);
        commentText = findViewById(R.id.tvComment);
        commentIcon = findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);

        //config recycler view to slide horizontally
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // With a cache size of zero, items scrolled off screen are not held aside and go straight
        // back to the recycled pool.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        // Turns off the list's own nested scrolling so it does not take part in a parent's scroll.
        relatedList.setNestedScrollingEnabled(false);
    }

    /**
     * The launching intent must carry a Movie under "video"; it is used without a null check, so a
     * missing extra throws here. executeOnExecutor runs onPreExecute at once on this thread, so
     * the views must already be bound.
     */
    private void loadMovieData() {
        movie = (Movie) this.getIntent().getSerializableExtra("video");

        //favorite
        favoriteManager = new FavoriteManager(this);

        relatedMovies = new ArrayList<>();

        //loading data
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
        // Button state starts from stored favorites: the remove label with the disabled background
        // when the link is present, the add label otherwise.
        if (favoriteManager.isFavorite(movieLink)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }

        // Keeping the intent's image lets MovieInfoTask skip the page image; it scrapes one only
        // when this is null or empty.
        imageUrl = movie.getImage();

        MovieInfoTask movieInfoTask = new MovieInfoTask();
        // THREAD_POOL_EXECUTOR lets this fetch run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        movieInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    /**
     * Registers this activity for the four tappable views; onClick tells them apart by identity.
     */
    private void bindListeners() {
        watchingLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    /**
     * Uses the current link and the movie's name; after a related title loads, both refer to that
     * title because onPostExecute overwrites them.
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    /**
     * Switches the screen to a tapped related title without starting a new activity: movieLink
     * changes at once, and RelatedMovieTask reloads every field and the related list for that
     * link.
     */
    @Override
    public void onItemClick(Movie item, int position) {
        movieLink = item.getLink();
        this.position = position;
        RelatedMovieTask movieInfoTask = new RelatedMovieTask();
        movieInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getLink());
    }

    @Override
    public void onClick(View view) {
        if (view == watchingLayout) {
            // A null or empty link, or a "javascript" one, means no episode is available yet, so
            // the user gets a toast and nothing is recorded or opened. Every other value falls
            // through.
            if (watchUrl == null || watchUrl.isEmpty() || watchUrl.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                return;
            }
            //record in watch history
            if (favoriteManager.isInHistory(movieLink)) {
                favoriteManager.updateHistoryTime(movieLink, System.currentTimeMillis() + "");
            } else {
                movie.setDateCreate(System.currentTimeMillis() + "");
                favoriteManager.addHistory(movie);
            }
            // The player receives the whole Movie plus the scraped episode link.
            Intent titleIntent = new Intent(this, PlayTopMovieActivity.class);
            titleIntent.putExtra("video", movie);
            titleIntent.putExtra("link", watchUrl);
            startActivity(titleIntent);
        } else if (view == favoriteLayout) {
            // Flipping first means the branch below acts on the new state: true adds the movie and
            // shows the remove label, false removes it by link and restores the add label.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteManager.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteManager.removeFavorite(movieLink);
                favoriteText.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (view == commentText || view == commentIcon) {
            openComments();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);

        tracker = ((MyApplication) getApplication()).getTracker();

        // getSupportActionBar may return null; the empty catch absorbs the resulting exception so
        // the screen still opens without this action bar setup.
        try {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception ex) {
        }

        // Order matters here: preferences are read before applyTheme uses them, and views are
        // bound before loadMovieData fills them and starts the task whose onPreExecute touches
        // them.
        loadPreferences();
        bindViews();
        loadMovieData();
        bindListeners();
        applyTheme(displayMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow enabled in onCreate, closes the screen; the item
        // id is not examined.
        item.getItemId();

        this.finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Sends a screen-view hit every time the activity returns to the foreground, not just on
        // first creation.
        super.onResume();
        tracker.setScreenName("InfoTopMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * First load, for the intent's link. It keeps an image URL supplied by the intent, builds the
     * related adapter only when related rows were found, and passes its results through the
     * activity's fields rather than its Boolean result.
     */
    class MovieInfoTask extends AsyncTask <String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the details and shows the spinner until onPostExecute reverses both.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(InfoTopMovieActivity.this))
                    return false;
                // params[0] is the movieLink passed to executeOnExecutor.
                String html = HttpClient.getInstance().getHtml(params[0], null);
                Document doc = Jsoup.parse(html);
                if (doc == null) {
                    return true;
                }
                Element elm_main = doc.select("div.TpRwCont main").first();
                // If the main container is missing, parsing stops early and the fields keep the
                // values they already had.
                if (elm_main == null) {
                    return true;
                }
                // Title, subtitle, description, image and watch link all come from the article
                // header; each text falls back to the updating string when its element is absent.
                Element elm_info = elm_main.select("article header").first();
                if (elm_info != null) {
                    Element elm_title = elm_info.select(".Title").first();
                    if (elm_title != null) {
                        title = elm_title.text();
                    } else {
                        title = getResources().getString(R.string.updating);
                    }
                    Element elm_subtitle = elm_info.select(".SubTitle").first();
                    if (elm_subtitle != null) {
                        subTitle = elm_subtitle.text();
                    } else {
                        subTitle = getResources().getString(R.string.updating);
                    }
                    //description

                    Element elm_des = elm_info.select(".Description").first();
                    if (elm_des != null){
                        description = elm_des.text();
                    }else {
                        description = getResources().getString(R.string.updating);
                    }

                    // The intent's image wins. The page's figure image is used only when none came
                    // in, and a fixed placeholder image URL is used when the page has none either.
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        Element elm_image = elm_info.select(".Image figure img").first();
                        if (elm_image != null) {
                            imageUrl = elm_image.attr("src");
                        } else {
                            imageUrl = "https://blog.example/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }
                    }
                    // The first link inside the header's image block is taken as the episode link;
                    // if there is none, watchUrl keeps its prior value.
                    Element elm_episode = elm_info.select(".Image a").first();
                    if (elm_episode != null) {
                        watchUrl = elm_episode.attr("href");
                    }
                }
                // Year comes from the date link in the article footer.
                Element elm_footer = elm_main.select("article footer p.Info span.Date a").first();
                if (elm_footer != null) {
                    year = elm_footer.text();
                } else {
                    year = getResources().getString(R.string.updating);
                }
                Element elm_dt_info = elm_main.select("div.MovieInfo div#MvTb-Info").first();
                if (elm_dt_info != null) {
                    // The left detail list is read by position: item 0 is the category and item 1
                    // holds the episode count in its first span. On a shorter list get throws, the
                    // catch below ends parsing, and the fields after that point stay unset.
                    Elements elm_detail = elm_dt_info.select("div.mvici-left ul li");
                    Element elm_category = elm_detail.get(0);
                    if (elm_category != null && elm_category.text() != null) {
                        // Text after the first colon is kept, e.g. "Genre: Action" gives " Action"
                        // with its leading space, since nothing trims it; without a colon the
                        // whole text is used.
                        if (elm_category.text().contains(":")) {
                            category = elm_category.text().substring(elm_category.text().indexOf(":") + 1);
                        } else {
                            category = elm_category.text();
                        }
                    } else {
                        category = getResources().getString(R.string.updating);
                    }
                    Element elm_total_chap = elm_detail.get(1);
                    if (elm_total_chap != null && elm_total_chap.select("span").first() != null) {
                        totalChapter = elm_total_chap.select("span").first().text();
                    } else {
                        totalChapter = getResources().getString(R.string.updating);
                    }
                    // The first item of the right-hand list gives the status, cut at the first
                    // colon in the same way.
                    Elements elm_status = elm_dt_info.select("div.mvici-right ul li");
                    Element elm_chapter = elm_status.get(0);
                    if (elm_chapter != null && elm_chapter.text() != null) {
                        if (elm_chapter.text().contains(":")) {
                            status = elm_chapter.text().substring(elm_chapter.text().indexOf(":") + 1);
                        } else {
                            status = elm_chapter.text();
                        }
                    } else {
                        status = getResources().getString(R.string.updating);
                    }
                    // Each related row needs at least four cells, in this order: image, title
                    // link, category and year. Rows with fewer cells are skipped.
                    Elements elm_related = elm_dt_info.select("div.letter-movies-lits table tbody tr.mlnew");
                    if (elm_related.size() > 0) {
                        for (int i = 0; i < elm_related.size(); i++) {
                            Elements elm_each_related = elm_related.get(i).select("td");
                            if (elm_each_related.size() > 3) {
                                Movie relatedMovie = new Movie();
                                Element elm_image_rel = elm_each_related.get(0);
                                if (elm_image_rel != null) {
                                    Element elm_each_img_rel = elm_image_rel.select("a img").first();
                                    if (elm_each_img_rel != null) {
                                        relatedMovie.setImage(elm_each_img_rel.attr("src"));
                                    }
                                }
                                Element elm_title_rel = elm_each_related.get(1);
                                if (elm_title_rel != null) {
                                    Element elm_each_title_rel = elm_title_rel.select("h2 a").first();
                                    if (elm_each_title_rel != null) {
                                        relatedMovie.setLink(elm_each_title_rel.attr("href"));
                                        relatedMovie.setName(elm_each_title_rel.text());
                                        relatedMovie.setTitle(elm_each_title_rel.text());
                                    }
                                }

                                Element elm_category_title_rel = elm_each_related.get(2);
                                if (elm_category_title_rel != null) {
                                    relatedMovie.setKind(elm_category_title_rel.text());
                                }
                                Element elm_year_rel = elm_each_related.get(3);
                                if (elm_year_rel != null) {
                                    relatedMovie.setYear(elm_year_rel.text());
                                }
                                // Related entries are flagged as top-chart movies. The shared list
                                // is filled on this background thread and handed to an adapter
                                // only in onPostExecute.
                                relatedMovie.setTopChart(true);
                                relatedMovies.add(relatedMovie);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    Toast.makeText(InfoTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }

                // Only an http link marks the watch button active and hides the updating label;
                // null, empty or other schemes show the label and the normal chapter background.
                if (watchUrl != null && watchUrl.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // The adapter is created only when rows exist; otherwise relatedAdapter stays null
                // and RelatedMovieTask creates it later.
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedAdapter = new MovieListAdapter(InfoTopMovieActivity.this, relatedMovies, InfoTopMovieActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // fit() sizes the image to movieImage's bounds and centerCrop fills them; the
                    // same drawable covers loading and failure.
                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(movieImage);
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }

                categoryText.setText(category);
                chapterText.setText(status);
                yearText.setText(year);
                totalChapterText.setText(totalChapter);
                contentText.setText(description);
                titleText.setText(title);
                subTitleText.setText(subTitle);

                //Save for favorite
                if (title != null) {
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setKind(category);
                    movie.setChapter(totalChapter);
                    movie.setTitle(title);
                    // The name is overwritten with the scraped title, so the action bar, the comments
                    // screen and stored favorites all use the page's title.
                    movie.setName(title);
                    // movieLink is written back because after a related tap it differs from the link
                    // the movie arrived with; this keeps favorites and history keyed to what is on
                    // screen.
                    movie.setLink(movieLink);
                }
            } catch (Exception ex) {
            }
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reload for a related title tapped in the list. It differs from MovieInfoTask in three ways:
     * it resets every scraped field first, always takes the page image, and reuses an existing
     * adapter by notifying it that the list changed.
     */
    class RelatedMovieTask extends AsyncTask <String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same loading state as the first load; the old details stay hidden while the new page
            // is fetched.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Fields are reset to empty strings before the fetch, so values from the previous
            // title never carry over; if the network check fails they stay empty and the views are
            // blanked.
            title = "";
            subTitle = "";
            description = "";
            imageUrl = "";
            watchUrl = "";
            year = "";
            category = "";
            totalChapter = "";
            status = "";
            // Clearing keeps the list object itself, because relatedAdapter holds the same
            // instance.
            relatedMovies.clear();
            try {
                if (!AppUtils.isNetworkAvailable(InfoTopMovieActivity.this))
                    return false;
                String html = HttpClient.getInstance().getHtml(params[0], null);
                Document doc = Jsoup.parse(html);
                if (doc == null) {
                    return true;
                }
                Element elm_main = doc.select("div.TpRwCont main").first();
                if (elm_main == null) {
                    return true;
                }
                Element elm_info = elm_main.select("article header").first();
                if (elm_info != null) {
                    Element elm_title = elm_info.select(".Title").first();
                    if (elm_title != null) {
                        title = elm_title.text();
                    } else {
                        title = getResources().getString(R.string.updating);
                    }
                    Element elm_subtitle = elm_info.select(".SubTitle").first();
                    if (elm_subtitle != null) {
                        subTitle = elm_subtitle.text();
                    } else {
                        subTitle = getResources().getString(R.string.updating);
                    }

                    //description
                    Element elm_des = elm_info.select(".Description").first();
                    if (elm_des != null){
                        description = elm_des.text();
                    }else {
                        description = getResources().getString(R.string.updating);
                    }

                    // Because imageUrl was just reset to empty, the inner check always passes when
                    // the page has an image, and the fixed placeholder URL is used when it does
                    // not.
                    Element elm_image = elm_info.select(".Image figure img").first();
                    if (elm_image != null) {
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = elm_image.attr("src");
                        }
                    } else {
                        imageUrl = "https://blog.example/wp-content/themes/lontano-pro/images/no-image-slide.png";
                    }
                    Element elm_episode = elm_info.select(".Image a").first();
                    if (elm_episode != null) {
                        watchUrl  = elm_episode.attr("href");
                    }
                }
                Element elm_footer = elm_main.select("article footer p.Info span.Date a").first();
                if (elm_footer != null) {
                    year = elm_footer.text();
                } else {
                    year = getResources().getString(R.string.updating);
                }
                // Detail parsing matches MovieInfoTask: positional list items, text cut after the
                // first colon, and the same exception path on short lists.
                Element elm_dt_info = elm_main.select("div.MovieInfo div#MvTb-Info").first();
                if (elm_dt_info != null) {
                    Elements elm_detail = elm_dt_info.select("div.mvici-left ul li");
                    Element elm_category = elm_detail.get(0);
                    if (elm_category != null && elm_category.text() != null) {
                        if (elm_category.text().contains(":")) {
                            category = elm_category.text().substring(elm_category.text().indexOf(":") + 1);
                        } else {
                            category = elm_category.text();
                        }
                    } else {
                        category = getResources().getString(R.string.updating);
                    }
                    Element elm_total_chap = elm_detail.get(1);
                    if (elm_total_chap != null && elm_total_chap.select("span").first() != null) {
                        totalChapter = elm_total_chap.select("span").first().text();
                    } else {
                        totalChapter = getResources().getString(R.string.updating);
                    }
                    Elements elm_status = elm_dt_info.select("div.mvici-right ul li");
                    Element elm_chapter = elm_status.get(0);
                    if (elm_chapter != null && elm_chapter.text() != null) {
                        if (elm_chapter.text().contains(":")) {
                            status = elm_chapter.text().substring(elm_chapter.text().indexOf(":") + 1);
                        } else {
                            status = elm_chapter.text();
                        }
                    } else {
                        status = getResources().getString(R.string.updating);
                    }
                    Elements elm_related = elm_dt_info.select("div.letter-movies-lits table tbody tr.mlnew");
                    if (elm_related.size() > 0) {
                        for (int i = 0; i < elm_related.size(); i++) {
                            Elements elm_each_related = elm_related.get(i).select("td");
                            // As in the first load, rows with four or more cells become related
                            // entries appended to the cleared list.
                            if (elm_each_related.size() > 3) {
                                Movie relatedMovie = new Movie();
                                Element elm_image_rel = elm_each_related.get(0);
                                if (elm_image_rel != null) {
                                    Element elm_each_img_rel = elm_image_rel.select("a img").first();
                                    if (elm_each_img_rel != null) {
                                        relatedMovie.setImage(elm_each_img_rel.attr("src"));
                                    }
                                }
                                Element elm_title_rel = elm_each_related.get(1);
                                if (elm_title_rel != null) {
                                    Element elm_each_title_rel = elm_title_rel.select("h2 a").first();
                                    if (elm_each_title_rel != null) {
                                        relatedMovie.setLink(elm_each_title_rel.attr("href"));
                                        relatedMovie.setName(elm_each_title_rel.text());
                                        relatedMovie.setTitle(elm_each_title_rel.text());
                                    }
                                }

                                Element elm_category_title_rel = elm_each_related.get(2);
                                if (elm_category_title_rel != null) {
                                    relatedMovie.setKind(elm_category_title_rel.text());
                                }
                                Element elm_year_rel = elm_each_related.get(3);
                                if (elm_year_rel != null) {
                                    relatedMovie.setYear(elm_year_rel.text());
                                }
                                relatedMovie.setTopChart(true);
                                relatedMovies.add(relatedMovie);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // As in MovieInfoTask, any outcome other than a missing network reports true.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    Toast.makeText(InfoTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }

                // Because watchUrl was reset to empty, a page without an episode link always shows
                // the updating label here.
                if (watchUrl != null && watchUrl.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // An empty title means the page was not read; movieLink then goes back to the
                // title that movie still holds, so the favorite state and saves stay keyed to it.
                if (title.isEmpty()) {
                    movieLink = movie.getLink();
                }
                isFavorite = favoriteManager.isFavorite(movieLink);
                favoriteText.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
                favoriteLayout.setBackgroundResource(isFavorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);

                // The first load may have found no rows and left the adapter null; otherwise the
                // existing adapter is told that its shared list changed.
                if (relatedAdapter == null) {
                    relatedAdapter = new MovieListAdapter(InfoTopMovieActivity.this, relatedMovies, InfoTopMovieActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                } else {
                    relatedAdapter.notifyDataSetChanged();
                }
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(movieImage);
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }

                categoryText.setText(category);
                chapterText.setText(status);
                yearText.setText(year);
                totalChapterText.setText(totalChapter);
                contentText.setText(description);
                titleText.setText(title);
                subTitleText.setText(subTitle);

                //Save for favorite
                if (!title.isEmpty()) {
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setKind(category);
                    movie.setChapter(totalChapter);
                    movie.setTitle(title);
                    movie.setName(title);
                    movie.setLink(movieLink);
                }
            } catch (Exception ex) {
            }
            // Placed after the try so the screen always leaves the loading state, even when
            // filling the views failed.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
