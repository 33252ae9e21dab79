/*
 * Shows the details page for one show passed in the "video" intent extra. It paints placeholder
 * text, reads the favorite state from AnimeDatabase, then scrapes the show's page in the
 * background with Jsoup and fills the views with what it finds. FetchDescriptionTask handles the
 * page opened from the intent, while FetchMovieDetailTask handles a different page layout, runs
 * when a related item is picked, and refills that list. Both tasks write the shared activity
 * fields on the worker thread, read them back in onPostExecute, and copy them into the movie
 * object, so the watch, favorite, history and comments actions act on the latest loaded details.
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
import com.dravato.datota.animetv.watchings.PlayAnimeXActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.HttpHelper;
import unnamed.OnVideoSelectedListener;
import unnamed.RelatedMovieAdapter;
import unnamed.MediaItem;

/**
 * Implements OnVideoSelectedListener so RelatedMovieAdapter can call onVideoSelected when a
 * related item is tapped.
 */
public class InfoAnimeXActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener {
    /**
     * The item being shown. It is taken from the intent and then overwritten in place by each
     * task's onPostExecute, so history, favorites and playback receive the scraped details.
     */
    private MediaItem movie;
    private String movieName;
    private String subTitle;
    private String description;
    private String imageUrl;
    private String watchLink;
    private String year;
    private String category;
    /**
     * chapterInfo holds text from the right-hand info list, while totalChapters comes from the
     * left-hand list's span or from the second info row.
     */
    private String chapterInfo;
    private String totalChapters;
    private int position;
    /**
     * Mirrors whether movieLink is stored as a favorite; onClick flips it before deciding whether
     * to add or remove.
     */
    private boolean favorite;
    /**
     * Address of the page whose details are shown. It is also the key for favorites and history
     * and the URL handed to the comments screen.
     */
    private String movieLink;
    /**
     * A value of 1 selects the night palette in applyDisplayMode; any other value, including the
     * default 0, keeps the layout's colors.
     */
    private int displayMode;

    private AnimeDatabase favoriteStore;
    private Tracker tracker;
    private SharedPreferences preferences;
    /**
     * Shared by reference with relatedAdapter, so filling or clearing this list changes what the
     * adapter shows once it is notified.
     */
    private ArrayList<MediaItem> relatedMovies;
    private RelatedMovieAdapter relatedAdapter;

    private ImageView posterImage, commentIcon;

    private TextView categoryText, chapterText, yearText, totalChapterText, contentText, favoriteText, updatingText, titleText, subTitleText, commentText;

    private LinearLayout watchingLayout, favoriteLayout, infoLayout, relatedLayout, commentLayout;

    private RecyclerView relatedRecycler;
    private LinearLayoutManager relatedLayoutManager;

    private ProgressBar loadingBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);

        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Order matters here. displayMode must be read before applyDisplayMode, and the views must
        // be bound before initData writes placeholder text into them and before applyDisplayMode
        // recolors them.
        loadPreferences();
        bindViews();
        initData();
        setClickListeners();
        applyDisplayMode(displayMode);
    }

    private void loadPreferences(){
        // Uses the app's private preferences file; a missing display_mode key reads as 0, the day
        // palette.
        preferences = this.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    private void applyDisplayMode(int mode){
        if (mode == 1) {
            if (getSupportActionBar() != null){
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            // Only the action bar, info block, titles and comment row get night colors; other
            // views keep their layout colors.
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
        // Sent on every resume, so returning from the player or the comments screen records
        // another screen view.
        tracker.setScreenName(InfoAnimeXActivity.class.getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {
        posterImage = (ImageView) findViewById(R.id.imgMovie);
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
        relatedRecycler = (RecyclerView) findViewById(R.id.rvRelated);
        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        commentText = (TextView) findViewById(R.id.tvComment);
        commentIcon = (ImageView) findViewById(R.id.ivComment);
        commentLayout = (LinearLayout) findViewById(R.id.lnComment);

        // Related items scroll sideways in a single row.
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        // With a cache size of zero, rows scrolled off screen go straight to the recycled pool
        // instead of being kept bound.
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.hasFixedSize();
        // The list does not take part in nested scrolling with its parent.
        relatedRecycler.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // Requires a serializable MediaItem under "video"; every later step reads it directly.
        movie = (MediaItem) getIntent().getSerializableExtra("video");

        favoriteStore = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();

        // Each field shows the updating text until a fetch task replaces it.
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subTitleText.setText(R.string.updating);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(movie.getName());

        movieLink = movie.getLink();
        movieName = movie.getName();
        imageUrl = movie.getImage();
        // watchLink starts as the page link itself, so the watch button has a target even though
        // FetchDescriptionTask never sets watchLink.
        watchLink = movieLink;

        // The favorite button's label names the action the next tap will perform, so a stored
        // favorite shows the remove text on the disabled-looking background.
        if (favoriteStore.isFavorite(movieLink)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            favorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            favorite = false;
        }

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new FetchDescriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    private void setClickListeners() {
        watchingLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == watchingLayout) {
            // A link beginning with "javascript" has no playable address, so only a toast is shown
            // and neither history nor playback is touched.
            if(watchLink != null && watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // A show already in history only gets its timestamp refreshed; a new one is
                // stamped and inserted. The timestamp is the current epoch milliseconds written as
                // a decimal string, so 1500000000000 becomes "1500000000000".
                if (favoriteStore.isInHistory(movieLink)) {
                    favoriteStore.updateHistoryDate(movieLink, System.currentTimeMillis() + "");
                } else {
                    movie.setDateCreate(System.currentTimeMillis() + "");
                    favoriteStore.addHistory(movie);
                }

                // The player gets both the item and watchLink. After FetchMovieDetailTask has run,
                // watchLink is the scraped ".Image a" href rather than the page link.
                Intent intent = new Intent(this, PlayAnimeXActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", watchLink);
                startActivity(intent);
            }
        } else if (v == favoriteLayout) {
            // The flag is flipped first, so the branch below acts on the new state: true adds the
            // item, and false removes it by movieLink.
            favorite = !favorite;

            if (favorite) {
                favoriteStore.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteStore.removeFavorite(movieLink);
                favoriteText.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == commentText) {
            openComments();
        } else if (v == commentIcon) {
            openComments();
        }
    }

    private void openComments() {
        // The comments screen is keyed by movieLink, which follows the most recently selected
        // related item.
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes this screen; the super call still runs
        // after finish.
        switch (item.getItemId()) {
            default:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoSelected(MediaItem movie, int position) {
        // Only the link and position are kept here. The parameter shadows the movie field, so that
        // field stays the same object and is filled with the new details when the task finishes.
        movieLink = movie.getLink();
        this.position = position;
        new FetchMovieDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getLink());
    }

    /**
     * Scrapes the layout under div.TpRwCont main for a selected related item, refreshing every
     * detail field and rebuilding the related list.
     */
    class FetchMovieDetailTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... lnk) {
            // All fields are blanked and the related list is cleared before the request, so
            // nothing from the previous show survives. Anything the page lacks that has no
            // fallback below stays empty.
            movieName = "";
            subTitle = "";
            description = "";
            imageUrl = "";
            watchLink = "";
            year = "";
            category = "";
            totalChapters = "";
            chapterInfo = "";
            relatedMovies.clear();

            try {
                // Without a network, the task returns false before any fetch, leaving the fields
                // blank for onPostExecute.
                if(!AppUtils.isNetworkAvailable(InfoAnimeXActivity.this))
                    return false;

                // The HTML is fetched with no extra parameters and parsed into a DOM. Any
                // exception from here to the end of parsing is caught; fields set so far are kept
                // and the result is still true.
                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(lnk[0], null));

                if (doc != null) {
                    Element main = doc.select("div.TpRwCont main").first();
                    if (main != null) {
                        Element header = main.select("article header").first();
                        if (header != null) {
                            // Each header field falls back to the updating string when its
                            // selector finds nothing.
                            Element element = header.select(".Title").first();
                            if (element != null) {
                                movieName = element.text();
                            } else {
                                movieName = getResources().getString(R.string.updating);
                            }

                            element = header.select(".SubTitle").first();
                            if (element != null) {
                                subTitle = element.text();
                            } else {
                                subTitle = getResources().getString(R.string.updating);
                            }

                            element = header.select(".Description").first();
                            if (element != null) {
                                description = element.text();
                            } else {
                                description = getResources().getString(R.string.updating);
                            }

                            element = header.select(".Image figure img").first();
                            if (element != null) {
                                imageUrl = element.attr("src");
                            } else {
                                // A fixed fallback image address is used when the header has no
                                // poster.
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }

                            // There is no fallback here: without a ".Image a" link, watchLink
                            // stays empty, which onPostExecute shows as still updating.
                            element = header.select(".Image a").first();
                            if (element != null) {
                                watchLink = element.attr("href");
                            }
                        }

                        Element footer = main.select("article footer p.Info span.Date a").first();
                        if (footer != null) {
                            year = footer.text();
                        } else {
                            year = getResources().getString(R.string.updating);
                        }

                        Element div = main.select("div.MovieInfo div#MvTb-Info").first();
                        if (div != null) {
                            // The left list is read by position: item 0 is the category, and item
                            // 1 holds the total chapter count in its first span.
                            Elements children = div.select("div.mvici-left ul li");
                            // Elements.get throws when the list is shorter than the index. The
                            // outer catch then stops parsing, keeping earlier fields and leaving
                            // later ones blank.
                            Element child = children.get(0);
                            if (child != null && child.text() != null) {
                                // Text after the first colon is kept, so "Genre: Action" becomes "
                                // Action" with its leading space; text without a colon is used
                                // whole.
                                if(child.text().contains(":")){
                                    category = child.text().substring(child.text().indexOf(":") + 1);
                                } else {
                                    category = child.text();
                                }
                            } else
                                category = getResources().getString(R.string.updating);

                            child = children.get(1);
                            if (child != null && child.select("span").first() != null) {
                                totalChapters = child.select("span").first().text();
                            } else
                                totalChapters = getResources().getString(R.string.updating);

                            // chapterInfo comes from the first item of the right-hand list,
                            // trimmed at the first colon the same way.
                            child = div.select("div.mvici-right ul li").get(0);
                            if (child != null && child.text() != null) {
                                if(child.text().contains(":")){
                                    chapterInfo = child.text().substring(child.text().indexOf(":") + 1);
                                } else {
                                    chapterInfo = child.text();
                                }
                            } else
                                chapterInfo = getResources().getString(R.string.updating);

                            // Only rows with the mlnew class are read, and each one gives one
                            // related item.
                            Elements relatedRows = div.select("div.letter-movies-lits table tbody tr.mlnew");
                            if (relatedRows.size() > 0) {
                                for (int i = 0; i < relatedRows.size(); i++) {
                                    Elements tds = relatedRows.get(i).select("td");
                                    // Only rows with four or more cells are used. The columns are
                                    // image, title link, kind and year, in that order.
                                    if (tds.size() > 3) { //Check list column
                                        MediaItem movie = new MediaItem();

                                        Element cell = tds.get(0);
                                        if (cell != null) {
                                            Element element = cell.select("a img").first();
                                            if (element != null) {
                                                movie.setImage(element.attr("src"));
                                            }
                                        }

                                        cell = tds.get(1);
                                        if (cell != null) {
                                            Element element = cell.select("h2 a").first();
                                            if (element != null) {
                                                // The anchor's href becomes the link onVideoSelected
                                                // later fetches, and its text serves as both name
                                                // and title.
                                                movie.setLink(element.attr("href"));
                                                movie.setName(element.text());
                                                movie.setTitle(element.text());
                                            }
                                        }

                                        cell = tds.get(2);
                                        if (cell != null) {
                                            movie.setKind(cell.text());
                                        }

                                        cell = tds.get(3);
                                        if (cell != null) {
                                            movie.setYear(cell.text());
                                        }

                                        // Every scraped related item is flagged as top chart.
                                        movie.setTopChart(true);

                                        relatedMovies.add(movie);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // True means the network check passed, even if parsing failed part way.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                // The offline toast is shown but the rest still runs, so the views show the
                // blanked fields.
                if (!result) {
                    Toast.makeText(InfoAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }

                // An http link enables the watch button and hides the updating note. An empty or
                // other link shows the note and the plain background.
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // The adapter is created once around relatedMovies; later runs only notify it,
                // because the list object stays the same.
                if (relatedAdapter == null) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAnimeXActivity.this, relatedMovies, InfoAnimeXActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedAdapter.notifyDataSetChanged();
                }

                // The related section is hidden when the list came back empty.
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }

                // An empty imageUrl skips loading and leaves the previous poster. The same
                // drawable serves as both placeholder and error image, and fit with centerCrop
                // sizes the image to the ImageView.
                if (imageUrl != null && !imageUrl.isEmpty())
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterImage);

                if (getSupportActionBar() != null){
                    getSupportActionBar().setTitle(movieName);
                }

                categoryText.setText(category);
                chapterText.setText(chapterInfo);
                yearText.setText(year);
                totalChapterText.setText(totalChapters);
                contentText.setText(description);
                titleText.setText(movieName);
                subTitleText.setText(subTitle);

                // Copying into movie makes later favorites, history and playback store these
                // scraped details. movieLink here is the related item's link from onVideoSelected.
                movie.setDescription(description);
                movie.setYear(year);
                movie.setImage(imageUrl);
                movie.setKind(category);
                movie.setChapter(totalChapters);
                movie.setTitle(movieName);
                movie.setName(movieName);
                movie.setLink(movieLink);
            } catch (Exception ex) {
            }

            // This runs after the try, so the loading state always ends even if updating a view
            // throws.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground and hides the details while
            // loading.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scrapes the layout under div.description-head for the item from the intent. Unlike
     * FetchMovieDetailTask, it does not reset fields first and sets only category, total chapters,
     * year and description.
     */
    class FetchDescriptionTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... lnk) {
            try {
                if(!AppUtils.isNetworkAvailable(InfoAnimeXActivity.this))
                    return false;

                Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(lnk[0], null));

                if (doc != null) {
                    Element main = doc.select("div.description-head").first();
                    if (main != null) {
                        //get category, chapters, year
                        Elements rows = main.select("div.wrapper_info div.wrap_info div.row-info");
                        // Info rows are read only when at least two exist. Otherwise category,
                        // totalChapters and year keep their earlier values, which are null on the
                        // first run.
                        if (rows.size() >= 2) {
                            Element element = rows.first();
                            if (element != null) {
                                String data = element.text();
                                if(data.contains(":")){
                                    // Uses the same colon trimming, so "Episodes: 12" becomes "
                                    // 12".
                                    data = data.substring(data.indexOf(":") + 1);
                                }

                                category = data;
                            } else {
                                category = getResources().getString(R.string.updating);
                            }

                            element = rows.get(1);
                            if (element != null) {
                                String data = element.text();
                                if(data.contains(":")){
                                    data = data.substring(data.indexOf(":") + 1);
                                }

                                totalChapters = data;
                            } else {
                                totalChapters = getResources().getString(R.string.updating);
                            }

                            // This layout gives no year, so year is always the updating text when
                            // the rows are present.
                            year = getResources().getString(R.string.updating);
                        }

                        //get description
                        Element element = main.select("div.wrapper_info div.wrap_info div.noidung-gioithieu").first();
                        if (element != null) {
                            description = element.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // As in the other task, true only means the network check passed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                if (!result) {
                    Toast.makeText(InfoAnimeXActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }

                // This task never touches watchLink, so it is still movieLink from initData; an
                // http page link is enough to enable watching.
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // This task never adds to relatedMovies, so the adapter is set only if the list
                // was already filled.
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAnimeXActivity.this, relatedMovies, InfoAnimeXActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                }

                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }

                // imageUrl is still the one from the intent item, since this task does not scrape
                // a poster.
                if (imageUrl != null && !imageUrl.isEmpty())
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterImage);

                // movieName is still the intent item's name. subTitle has no source in this task
                // and stays null until FetchMovieDetailTask runs.
                if (getSupportActionBar() != null){
                    getSupportActionBar().setTitle(movieName);
                }

                categoryText.setText(category);
                // This layout gives no chapter info, so the label stays at the updating text.
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapterText.setText(totalChapters);
                contentText.setText(description);
                titleText.setText(movieName);
                subTitleText.setText(subTitle);

                // When online, stores the scraped text into movie, so history and favorites saved
                // afterwards carry the description and chapter count.
                if (result) {
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setKind(category);
                    movie.setChapter(totalChapters);
                    movie.setTitle(movieName);
                    movie.setName(movieName);
                    movie.setLink(movieLink);
                }
            } catch (Exception ex) {
            }

            // The loading state ends whether or not the view updates above threw.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }
    }
}
