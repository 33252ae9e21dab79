/*
 * Shows the details page for one anime passed in as a serialized Movie, fills it by scraping HTML
 * with Jsoup on a background AsyncTask, and lets the user start playback, toggle a favorite or
 * open comments. On create, the page link from the intent is fetched by DescriptionTask, which
 * reads only genre, episode count and description; title and image come from the intent's Movie.
 * Tapping a related item runs MovieDetailsTask, which resets every scraped field, parses a
 * different page layout, and refills the related list. Both tasks write their results into shared
 * activity fields and then copy them into video, which the watch and favorite buttons hand on.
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.FavoriteManager;
import unnamed.MovieListAdapter;
import unnamed.OnItemClickListener;
import unnamed.Movie;
import unnamed.HttpClient;
import unnamed.AppUtils;

/**
 * Acts as click listener for its own buttons and as item listener for the related-movies adapter,
 * so both paths end up in this class's fields.
 */
public class InfoAnimeXActivity extends AppCompatActivity implements View.OnClickListener, OnItemClickListener {
    private TextView subTitleText, titleText, categoryText, yearText, chapterText, totalChapText, descriptionText;
    private LinearLayout watchButton, favoriteButton, relatedLayout, contentLayout, commentLayout;
    private ProgressBar progressBar;
    private ImageView imgMovie, ivComment;
    private RecyclerView relatedList;
    private LinearLayoutManager relatedLayoutManager;
    private TextView tvFav, tvMovieUpdating, tvComment;
    private FavoriteManager manager;
    /**
     * Mirrors whether linkMovie is stored in FavoriteManager; it is set in init and flipped on
     * every favorite tap, so the button label and background follow it rather than re-querying the
     * manager.
     */
    private boolean isFav;
    private ArrayList<Movie> relatedMovies;
    private MovieListAdapter relatedAdapter;
    /**
     * Scraped values shared between the background tasks and the UI; link is the playback URL
     * checked by the watch button, while linkMovie is the details page the favorites, history and
     * comments are keyed on.
     */
    private String title, subTitle, description, img, link, year, kind, chapter, totalChapters,
            linkMovie;
    private int selectedIndexRelated;
    /**
     * The Movie from the intent; both tasks overwrite its fields after loading, so the object
     * later passed to history, favorites and the player carries the scraped data.
     */
    private Movie video;
    private Tracker tracker;
    private SharedPreferences prefs;
    /**
     * Read from preferences; only value 1 changes the look, in applyTheme.
     */
    private int displayMode;

    /**
     * Must run before applyTheme in onCreate, since displayMode stays 0 until this reads the
     * stored "display_mode" value, which also defaults to 0.
     */
    private void loaPrefs() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Binds every view used later; init and the tasks write to these views, so this has to run
     * first.
     */
    private void findViews() {
        imgMovie = findViewById(R.id.imgMovie);
        watchButton = findViewById(R.id.lnWatching);
        favoriteButton = findViewById(R.id.lnFavorite);
        tvFav = findViewById(R.id.tvFav);
        chapterText = findViewById(R.id.tvChapter);
        yearText = findViewById(R.id.tvYear);
        categoryText = findViewById(R.id.tvCategory);
        totalChapText = findViewById(R.id.tvTotalChap);
        descriptionText = findViewById(R.id.tvContent);
        progressBar = findViewById(R.id.pbLoading);
        contentLayout = findViewById(R.id.lnInfo);
        titleText = findViewById(R.id.titleVideo);
        subTitleText = findViewById(R.id.subTitleVideo);
        tvMovieUpdating = findViewById(R.id.tvMovieUpdating);
        relatedList = findViewById(R.id.rvRelated);
        relatedLayout = findViewById(R.id.lnRelated);
        tvComment = findViewById(R.id.tvComment);
        ivComment = findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);
        // Related items scroll sideways in one row.
        relatedLayoutManager = new LinearLayoutManager(InfoAnimeXActivity.this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // A cache size of 0 keeps no off-screen item views, so the adapter rebinds each item as it
        // scrolls back in.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        // Turning off nested scrolling keeps the horizontal list from taking part in nested scroll
        // dispatch.
        relatedList.setNestedScrollingEnabled(false);
    }

    /**
     * Shows the "updating" placeholder in every text field until DescriptionTask finishes, seeds
     * the shared fields from the intent's Movie, sets the favorite state, and starts the first
     * load.
     */
    private void init() {
        // Everything below dereferences video, so the intent must carry a Movie under the "video"
        // key.
        video = (Movie) getIntent().getSerializableExtra("video");
        manager = new FavoriteManager(this);
        relatedMovies = new ArrayList<>();
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        descriptionText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subTitleText.setText(R.string.updating);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(video.getName());
        linkMovie = video.getLink();
        title = video.getName();
        img = video.getImage();
        // Until a related item is opened, the playback link is the same as the details page link;
        // MovieDetailsTask later replaces it with the scraped watch link.
        link = linkMovie;
        if (manager.isFavorite(linkMovie)) {
            tvFav.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFav = true;
        } else {
            tvFav.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            isFav = false;
        }
        // Runs on the thread pool rather than the default serial executor; onPreExecute still runs
        // on the main thread right away, hiding the content and showing the spinner.
        new DescriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkMovie);
    }

    private void initEvents() {
        watchButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        tvComment.setOnClickListener(this);
        ivComment.setOnClickListener(this);
    }

    /**
     * Comments are keyed on linkMovie, so after a related item is opened they follow that page,
     * while the title still comes from video, whose name the tasks update.
     */
    private void processComment() {
        Intent intent = new Intent(InfoAnimeXActivity.this, FbCommentsActivity.class);
        intent.putExtra("url", linkMovie);
        intent.putExtra("title", video.getName());
        startActivity(intent);
    }

    /**
     * Called by MovieListAdapter with the tapped related movie; it makes that page the current one
     * before loading it, so favorites and comments switch to it even if the load fails.
     */
    @Override
    public void onItemClick(Movie item, int selectedIndex) {
        linkMovie = item.getLink();
        selectedIndexRelated = selectedIndex;
        new MovieDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getLink());
    }

    /**
     * One listener serves all buttons and is dispatched by identity of the clicked view.
     */
    public void onClick(View v) {
        if (v == watchButton) {
            // A link starting with "javascript" is not playable, so a toast is shown and neither
            // history nor the player is touched; a null or empty link falls through to playback.
            if (link != null && link.startsWith("javascript")) {
                Toast.makeText(InfoAnimeXActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                return;
            }
            // Entries already in history only get a new time stamp, stored as the millisecond
            // clock value in string form, while new ones get the stamp as their creation date and
            // are added whole.
            if (manager.isInHistory(linkMovie))
                manager.updateHistoryTime(linkMovie, System.currentTimeMillis() + "");
            else {
                video.setDateCreate(System.currentTimeMillis() + "");
                manager.addHistory(video);
            }
            Intent intent = new Intent(InfoAnimeXActivity.this, PlayAnimeXActivity.class);
            intent.putExtra("video", video);
            intent.putExtra("link", link);
            startActivity(intent);
        } else
            if (v == favoriteButton) {
                // The flag is flipped before acting, so a tap while not a favorite adds video and
                // a tap while a favorite removes by linkMovie.
                isFav = !isFav;
                if (isFav) {
                    manager.addFavorite(video);
                    tvFav.setText(R.string.remove_favorite);
                    favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                }
                else {
                    manager.removeFavorite(linkMovie);
                    tvFav.setText(R.string.add_favorite);
                    favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
                }
            } else
                if (v == tvComment || v == ivComment)
                    processComment();
    }

    /**
     * The order below matters: views must exist before init writes to them and before applyTheme
     * recolors them, and displayMode must be loaded before applyTheme reads it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Sets the day color; applyTheme may replace it at the end of onCreate.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        loaPrefs();
        findViews();
        init();
        initEvents();
        applyTheme(displayMode);
    }

    /**
     * Every menu item, including the home-up arrow, closes the activity, because the switch has
     * only a default branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default: finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only mode 1 recolors the action bar, content, title, comment bar and comment icon for night
     * use; any other value keeps the layout's own colors.
     */
    private void applyTheme(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            contentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            subTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvComment.setTextColor(getResources().getColor(R.color.colorGray));
            ivComment.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to the analytics tracker each time the activity comes to the
        // foreground, not only when it is first created.
        tracker.setScreenName("InfoAnimeXActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * First-load parser for pages laid out with a "description-head" block; it fills kind,
     * totalChapters, year and description, and never adds related movies.
     */
    class DescriptionTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // False means offline or a fetch or parse exception (printed below); either way
                // onPostExecute then shows whatever the fields already hold.
                if (!AppUtils.isNetworkAvailable(InfoAnimeXActivity.this)) return false;//check coonection
                String html = HttpClient.getInstance().get(strings[0], null);
                Document doc = Jsoup.parse(html);
                if (doc != null) {
                    Element elmTopInfo = doc.select("div.description-head").first();
                    if (elmTopInfo != null) {
                        // Values are only taken when at least two info rows exist; the first row
                        // is the genre and the second the episode count.
                        Elements elmWrapInfo = elmTopInfo.select("div.wrapper_info div.wrap_info div.row-info");
                        if(elmWrapInfo.size() >= 2) {
                            if (elmWrapInfo.first() != null) {
                                String tmp = elmWrapInfo.first().text();
                                // Keeps the text after the first colon, so "Genre: Action" becomes
                                // " Action", with its leading space kept; text without a colon is
                                // used whole.
                                if (tmp.contains(":"))
                                    tmp = tmp.substring(tmp.indexOf(":") + 1);
                                kind = tmp;
                            }
                            else
                                kind = getResources().getString(R.string.updating);
                            if (elmWrapInfo.get(1) != null) {
                                String tmp = elmWrapInfo.get(1).text();
                                if (tmp.contains(":"))
                                    tmp = tmp.substring(tmp.indexOf(":") + 1);
                                totalChapters = tmp;
                            }
                            else
                                totalChapters = getResources().getString(R.string.updating);
                            // This layout gives no year here, so it is always shown as "updating"
                            // when the rows are found.
                            year = getResources().getString(R.string.updating);
                        }
                        // The description is looked up even when fewer than two info rows exist.
                        Element elmDescription = elmTopInfo.select("div.wrapper_info div.wrap_info div.noidung-gioithieu").first();
                        if (elmDescription != null)
                            description = elmDescription.text();
                        else
                            description = getResources().getString(R.string.updating);

                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success)
                    Toast.makeText(InfoAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                // Only an http link counts as watchable; anything else shows the "movie updating"
                // notice and the plain button background, although a tap on the button still opens
                // the player unless the link starts with "javascript".
                if (link != null && link.startsWith("http")) {
                    tvMovieUpdating.setVisibility(View.GONE);
                    watchButton.setBackgroundResource(R.drawable.bg_button_watching);
                }
                else {
                    tvMovieUpdating.setVisibility(View.VISIBLE);
                    watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // On the first load the list is still empty, since this task never fills it, so no
                // adapter is made and the related section stays hidden.
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedAdapter = new MovieListAdapter(InfoAnimeXActivity.this, relatedMovies, InfoAnimeXActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedMovies != null && relatedMovies.size() > 0)
                    relatedLayout.setVisibility(View.VISIBLE);
                else
                    relatedLayout.setVisibility(View.GONE);
                // The poster is only requested for a non-empty URL; the same drawable is shown
                // while loading and on error, cropped to fill the view.
                if (img != null && !img.isEmpty())
                    Picasso.get()
                            .load(img)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(imgMovie);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);
                categoryText.setText(kind);
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapText.setText(totalChapters);
                descriptionText.setText(description);
                titleText.setText(title);
                // subTitle is never set by this task, so unless MovieDetailsTask ran earlier the
                // subtitle view is set to null.
                subTitleText.setText(subTitle);
                //save to video
                video.setDescription(description);
                video.setYear(year);
                video.setImage(img);
                video.setKind(kind);
                video.setChapter(totalChapters);
                video.setTitle(title);
                video.setName(title);
                // The link kept in video is the details page URL, not the playback link; the
                // player receives the playback link separately in onClick.
                video.setLink(linkMovie);
            }
            catch (Exception ignored) { }
            // These run outside the try, so the spinner is always removed and the content shown,
            // even if an update above threw.
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parser for related-item pages, which use a different layout; besides the details it rebuilds
     * relatedMovies from the page's movie table.
     */
    class MovieDetailsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Every field is reset before loading, so a field the page lacks shows as empty rather
            // than as the previous movie's value; when offline, this leaves the page blank.
            title = "";
            subTitle = "";
            description = "";
            img = "";
            link = "";
            year = "";
            kind = "";
            totalChapters = "";
            chapter = "";
            // The list is cleared in place because the adapter holds this same list instance;
            // onPostExecute then only has to notify it.
            relatedMovies.clear();
            try {
                if (!AppUtils.isNetworkAvailable(InfoAnimeXActivity.this)) return false;//check coonection
                String html = HttpClient.getInstance().get(strings[0], null);
                Document doc = Jsoup.parse(html);
                if (doc != null) {
                    // All details live under the main element of "div.TpRwCont"; without it, only
                    // the reset empty values remain.
                    Element elmContent = doc.select("div.TpRwCont main").first();
                    if (elmContent != null) {
                        Element elmIntro = elmContent.select("article header").first();
                        if (elmIntro != null) {
                            Element elmTitle = elmIntro.select(".Title").first();
                            if (elmTitle != null)
                                title = elmTitle.text();
                            else
                                title = getResources().getString(R.string.updating);
                            Element elmSubTitle = elmIntro.select(".SubTitle").first();
                            if (elmSubTitle != null)
                                subTitle = elmSubTitle.text();
                            else
                                subTitle = getResources().getString(R.string.updating);
                            Element elmDescription = elmIntro.select(".Description").first();
                            if (elmDescription != null)
                                description = elmDescription.text();
                            else
                                description = getResources().getString(R.string.updating);
                            // With no poster found, a fixed placeholder image URL is used, so img
                            // is never empty once the header is found.
                            Element elmPoster = elmIntro.select(".Image figure img").first();
                            if (elmPoster != null) {
                                img = elmPoster.attr("src");
                            }
                            else
                                img = "https://static.example/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            // The poster's anchor holds the playback link; when missing, link
                            // stays empty and the page shows the "movie updating" state.
                            Element elmWatchMovie = elmIntro.select(".Image a").first();
                            if (elmWatchMovie != null) {
                                link = elmWatchMovie.attr("href");
                            }
                        }
                        // Year is read from the date link in the article footer, independent of
                        // whether the header was found.
                        Element elmFooter = elmContent.select("article footer p.Info span.Date a").first();
                        if (elmFooter != null)
                            year = elmFooter.text();
                        else
                            year = getResources().getString(R.string.updating);
                        Element elmMovieInfo = elmContent.select("div.MovieInfo div#MvTb-Info").first();
                        if (elmMovieInfo != null) {
                            Elements elmLeftInfo = elmMovieInfo.select("div.mvici-left ul li");
                            // get throws when the list is empty; the catch then ends parsing,
                            // keeping what was read so far and leaving later fields as reset.
                            Element elmKind = elmLeftInfo.get(0);
                            if (elmKind != null && elmKind.text() != null) {
                                if (elmKind.text().contains(":"))
                                    kind = elmKind.text().substring(elmKind.text().indexOf(":") + 1);
                                else
                                    kind = elmKind.text();
                            }
                            else
                                kind = getResources().getString(R.string.updating);
                            Element elmTotalChap = elmLeftInfo.get(1);
                            // The episode count is the first span inside the second left-hand row,
                            // not the text after a colon.
                            if (elmTotalChap != null && elmTotalChap.select("span").first() != null)
                                totalChapters = elmTotalChap.select("span").first().text();
                            else
                                totalChapters = getResources().getString(R.string.updating);
                            Elements elmRightInfo = elmMovieInfo.select("div.mvici-right ul li");
                            // The right-hand first row gives the current episode, split on the
                            // first colon like the genre.
                            Element elmChap = elmRightInfo.get(0);
                            if (elmChap != null && elmChap.text() != null) {
                                if (elmChap.text().contains(":"))
                                    chapter = elmChap.text().substring(elmChap.text().indexOf(":") + 1);
                                else
                                    chapter = elmChap.text();
                            }
                            else
                                chapter = getResources().getString(R.string.updating);
                            // Each table row of class "mlnew" is one related movie.
                            Elements elmListMovie = elmMovieInfo.select("div.letter-movies-lits table tbody tr.mlnew");
                            if (elmListMovie.size() > 0) {
                                for (int j = 0; j < elmListMovie.size(); j++) {
                                    Elements elmItem = elmListMovie.get(j).select("td");
                                    // Rows with fewer than four cells are skipped; cells 0 to 3
                                    // hold thumbnail, name and link, genre and year.
                                    if (elmItem.size() > 3) {
                                        Movie movie = new Movie();
                                        Element elmItemImageThumbnl = elmItem.get(0);
                                        if (elmItemImageThumbnl != null) {
                                            Element elmItemImage = elmItemImageThumbnl.select("a img").first();
                                            if (elmItemImage != null)
                                                movie.setImage(elmItemImage.attr("src"));
                                        }
                                        Element elmItemInfo = elmItem.get(1);
                                        if (elmItemInfo != null) {
                                            Element elmItemName = elmItemInfo.select("h2 a").first();
                                            if (elmItemName != null) {
                                                movie.setLink(elmItemName.attr("href"));
                                                movie.setName(elmItemName.text());
                                                movie.setTitle(elmItemName.text());
                                            }
                                        }
                                        Element elmItemKind = elmItem.get(2);
                                        if (elmItemKind != null)
                                            movie.setKind(elmItemKind.text());
                                        Element elmItemYear = elmItem.get(3);
                                        if (elmItemYear != null)
                                            movie.setYear(elmItemYear.text());
                                        // Items are flagged as top chart; what that flag changes
                                        // is up to MovieListAdapter.
                                        movie.setTopChart(true);
                                        relatedMovies.add(movie);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success)
                    Toast.makeText(InfoAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                if (link != null && link.startsWith("http")) {
                    tvMovieUpdating.setVisibility(View.GONE);
                    watchButton.setBackgroundResource(R.drawable.bg_button_watching);
                }
                else {
                    tvMovieUpdating.setVisibility(View.VISIBLE);
                    watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // The adapter is made once and bound to relatedMovies; later loads refill that
                // list and only notify, which works because the list object never changes.
                if (relatedAdapter == null) {
                    relatedAdapter = new MovieListAdapter(InfoAnimeXActivity.this, relatedMovies, InfoAnimeXActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                else
                    relatedAdapter.notifyDataSetChanged();
                if (relatedMovies != null && relatedMovies.size() > 0)
                    relatedLayout.setVisibility(View.VISIBLE);
                else
                    relatedLayout.setVisibility(View.GONE);
                if (img != null && !img.isEmpty())
                    Picasso.get().load(img)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(imgMovie);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);
                categoryText.setText(kind);
                // Unlike the first load, the chapter field shows the scraped current episode.
                chapterText.setText(chapter);
                yearText.setText(year);
                totalChapText.setText(totalChapters);
                descriptionText.setText(description);
                titleText.setText(title);
                subTitleText.setText(subTitle);
                //save to video
                video.setDescription(description);
                video.setYear(year);
                video.setImage(img);
                video.setKind(kind);
                // The stored chapter is the episode count, not the current episode shown in the
                // chapter field.
                video.setChapter(totalChapters);
                video.setTitle(title);
                video.setName(title);
                // linkMovie was set in onItemClick to the tapped item's page, so video now points
                // to the related movie.
                video.setLink(linkMovie);
            }
            catch (Exception ignored) { }
            // Always reached, so the spinner never stays up after a load.
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }
}
