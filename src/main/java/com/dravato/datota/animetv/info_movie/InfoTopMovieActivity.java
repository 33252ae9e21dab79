/*
 * Shows a detail screen for one movie that arrives in the launching intent under "video". It fills
 * the screen by scraping the movie's web page with Jsoup on a background AsyncTask, and lets the
 * user start playback, toggle a favorite, open comments or jump to a related movie. onCreate reads
 * the display mode, binds views, seeds placeholder text and starts MovieRefreshTask, and only then
 * wires the clicks and applies night colors. Both tasks write parsed strings and related rows into
 * shared activity fields on a worker thread, and their onPostExecute pushes those fields into the
 * views and back into movieItem on the main thread.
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
import com.dravato.datota.animetv.watchings.PlayTopMovieActivity;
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

/**
 * The activity is its own click listener for the watch, favorite and comment views. It is also the
 * selection callback handed to RelatedMovieAdapter, so tapping a related movie reloads this same
 * screen in place instead of opening a new one.
 */
public class InfoTopMovieActivity extends AppCompatActivity implements View.OnClickListener,OnVideoSelectedListener{
    /**
     * Link of the movie on screen, first taken from the intent's item and replaced by
     * onVideoSelected. It is the key for the favorite and history lookups and the url passed to
     * the comments screen.
     */
    private String movieLink;
    private ImageView imgMovie;
    private TextView tvFavorite, tvEpisode, tvYear, tvCategory, tvTotalChapter, tvContent, titleVideo, subTitleVideo, tvMovieUpdating
            ,tvComment;
    private ProgressBar pbLoading;
    private LinearLayout lnInfo,lnWatching,lnFavorite,lnRelated,lnComment;
    private MediaItem movieItem;
    /**
     * Read from preferences in loadPreferences. A value of 1 switches to night colors; 0 or any
     * other value leaves the layout's own colors.
     */
    private int displayMode;
    private SharedPreferences preferences;
    private AnimeDatabase favoriteDb;
    /**
     * Scraped page values, written by a task's background parse and read by its onPostExecute. A
     * missing page element leaves the updating string or, in MovieDetailTask, an empty string.
     */
    private String title, subtitle, description, category, totalChapters, episodeInfo, year, imageUrl
            , watchUrl;
    /**
     * Mirrors whether movieLink is stored as a favorite; set in loadMovie and flipped on each tap
     * of lnFavorite.
     */
    private boolean isFavorite;
    private RecyclerView rvRelated;
    private LinearLayoutManager layoutManager;
    /**
     * One list instance for the whole activity: parses add rows to it, MovieDetailTask clears it,
     * and the adapter keeps a reference to this same object.
     */
    private ArrayList<MediaItem> lsRelated;
    /**
     * Stays null until a task's onPostExecute creates it. MovieRefreshTask creates it only when
     * rows were found, and MovieDetailTask reuses it when it exists.
     */
    private RelatedMovieAdapter relatedAdapter;
    private Tracker mTracker;
    private ImageView ivComment;
    private int selectedIndex;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getTracker();
        // getSupportActionBar can return null; the catch swallows the resulting exception, so the
        // screen still opens without styling the bar.
        try {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }catch (Exception ex){
        }
        // The order matters: views must be bound before loadMovie writes placeholders into them,
        // and applyNightMode needs both displayMode and the bound views.
        loadPreferences();
        bindViews();
        loadMovie();
        setClickListeners();
        applyNightMode(displayMode);
    }
    private void loadPreferences() {
        preferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // With no saved value the mode defaults to 0, the normal theme.
        displayMode = preferences.getInt("display_mode", 0);
    }
    private void applyNightMode(int displayMode) {
        // Only mode 1 changes anything. It recolors the action bar, the info block, both title
        // texts and the comment row, and swaps in the night comment icon.
        switch (displayMode){
            case 0:
                break;
            case 1:
                if (getSupportActionBar()!=null){
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
                }
                lnInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
                titleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
                subTitleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
                lnComment.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
                tvComment.setTextColor(getResources().getColor(R.color.colorGray));
                ivComment.setImageResource(R.drawable.ic_cmt_anime_night);
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is set and a screen view is sent on every resume, so returning from
        // playback or comments counts as another view.
        mTracker.setScreenName("InfoTopMovieActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    private void bindViews(){
        imgMovie = findViewById(R.id.imgMovie);
        lnWatching = findViewById(R.id.lnWatching);
        lnFavorite = findViewById(R.id.lnFavorite);
        tvFavorite = findViewById(R.id.tvFav);
        tvEpisode = findViewById(R.id.tvChapter);
        tvYear = findViewById(R.id.tvYear);
        tvCategory = findViewById(R.id.tvCategory);
        tvTotalChapter = findViewById(R.id.tvTotalChap);
        tvContent = findViewById(R.id.tvContent);
        pbLoading = findViewById(R.id.pbLoading);
        lnInfo = findViewById(R.id.lnInfo);
        titleVideo = findViewById(R.id.titleVideo);
        subTitleVideo = findViewById(R.id.subTitleVideo);
        tvMovieUpdating = findViewById(R.id.tvMovieUpdating);
        rvRelated = findViewById(R.id.rvRelated);
        lnRelated = findViewById(R.id.lnRelated);
        tvComment = findViewById(R.id.tvComment);
        ivComment = findViewById(R.id.ivComment);
        lnComment = findViewById(R.id.lnComment);
        // Related movies scroll horizontally in a single row.
        layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        rvRelated.setLayoutManager(layoutManager);
        rvRelated.setItemViewCacheSize(0);
        rvRelated.hasFixedSize();
        // The list takes no part in nested scrolling with its parent.
        rvRelated.setNestedScrollingEnabled(false);
    }
    private void loadMovie(){
        // The intent must carry a serialized MediaItem under "video". Its name, link and image are
        // read right below, before any network call.
        movieItem = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteDb = new AnimeDatabase(this);
        lsRelated = new ArrayList<>();
        // Every field shows the updating string until the background parse finishes.
        tvCategory.setText(R.string.updating);
        tvEpisode.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChapter.setText(R.string.updating);
        tvContent.setText(R.string.updating);
        titleVideo.setText(R.string.updating);
        subTitleVideo.setText(R.string.updating);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setTitle(movieItem.getName());
        }
        movieLink = movieItem.getLink();
        // The favorite button's label and background reflect the stored state as soon as the
        // screen opens, without waiting for the page to load.
        if (favoriteDb.isFavorite(movieLink)){
            tvFavorite.setText(R.string.remove_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            tvFavorite.setText(R.string.add_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }
        // Seeded from the intent so that MovieRefreshTask keeps this image and only scrapes one
        // when it is null or empty.
        imageUrl = movieItem.getImage();
        MovieRefreshTask refreshTask = new MovieRefreshTask();
        // Runs on the thread pool executor, so the task does not queue behind other AsyncTasks on
        // the default serial executor.
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,movieLink);
    }

    @Override
    public void onVideoSelected(MediaItem movie, int index) {
        // movieLink is updated before the task starts, so onPostExecute writes the new link into
        // movieItem and later favorite, history and comment actions use the selected movie.
        movieLink = movie.getLink();
        selectedIndex = index;
        isFavorite = favoriteDb.isFavorite(movieLink);
        tvFavorite.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
        lnFavorite.setBackgroundResource(isFavorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);
        MovieDetailTask task = new MovieDetailTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,movie.getLink());
    }
    /**
     * Performs the first load for the movie from the intent. It keeps the intent's image and
     * builds a new adapter when related rows exist.
     */
    class MovieRefreshTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the info block until onPostExecute restores it.
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return parseMovieDetails(strings);
        }

        /**
         * Walks the page from the "div.TpRwCont main" root: header fields come first, then the
         * date, then the MovieInfo block with category, chapter count, episode info and related
         * rows. A missing root or block skips its fields, and they keep whatever they held before.
         */
        protected Boolean parseMovieDetails(String... strings) {
            try {
                // A false result here is the only path that makes onPostExecute show the
                // no-connection toast.
                if (!AppUtils.isNetworkAvailable(InfoTopMovieActivity.this)){
                    return false;
                }
                // Only the first argument is used as the url to fetch and parse.
                String response = HttpHelper.getInstance().getResponse(strings[0], null);
                Document document = Jsoup.parse(response);
                if (document!=null){
                    Element content = document.select("div.TpRwCont main").first();
                    if (content!=null){
                        Element info = content.select("article header").first();
                        if (info!=null){
                            // Each header field falls back to the updating string when its
                            // selector matches nothing.
                            Element titleElement = info.select(".Title").first();
                            if (titleElement!=null) {
                                title = titleElement.text();
                            } else {
                                title = getResources().getString(R.string.updating);
                            }
                            Element subTitleElement = info.select(".SubTitle").first();
                            if (subTitleElement!=null){
                                subtitle = subTitleElement.text();
                            } else {
                                subtitle = getResources().getString(R.string.updating);
                            }
                            Element descElement = info.select(".Description").first();
                            if (descElement!=null){
                                description = descElement.text();
                            } else {
                                description = getResources().getString(R.string.updating);
                            }
                            // keep the image passed in with the intent when there is one
                            if (imageUrl==null || imageUrl.isEmpty()){
                                Element imageElement = info.select(".Image figure img").first();
                                if (imageElement!=null){
                                    imageUrl = imageElement.attr("src");
                                } else {
                                    // With no image in the header, a fixed fallback image url is
                                    // used so that Picasso still has something to load.
                                    imageUrl = "https://placeholder.example/images/no-image-slide.png";
                                }
                            }
                            // The anchor around the header image supplies the playback link. If it
                            // is absent, watchUrl keeps its earlier value, which is null on the
                            // first load.
                            Element watchAnchor = info.select(".Image a").first();
                            if (watchAnchor!=null){
                                watchUrl = watchAnchor.attr("href");
                            }

                        }
                        Element date = content.select("article footer p.Info span.Date a").first();
                        if (date!=null){
                            year = date.text();
                        } else {
                            year = getResources().getString(R.string.updating);
                        }
                        Element movieInfo = content.select("div.MovieInfo div#MvTb-Info").first();
                        if (movieInfo!=null){
                            // Items are read by position: the first left-column item is the
                            // category and the second is the chapter count. A list shorter than
                            // two makes get throw, which ends the parse in the catch below.
                            Elements lis = movieInfo.select("div.mvici-left ul li");
                            Element liKind = lis.get(0);
                            if (liKind!=null && liKind.text()!=null){
                                if (liKind.text().contains(":")){
                                    // Only the text after the first colon is kept. For example,
                                    // "Genre: Action, Drama" becomes " Action, Drama", with the
                                    // leading space still in place.
                                    category = liKind.text().substring(liKind.text().indexOf(":")+1);
                                } else {
                                    category = liKind.text();
                                }

                            } else {
                                category = getResources().getString(R.string.updating);
                            }
                            Element liTotal = lis.get(1);
                            // The chapter count comes from the first span inside the second item,
                            // not from the item's whole text.
                            if (liTotal!=null && liTotal.select("span").first()!=null){
                                totalChapters = liTotal.select("span").first().text();
                            } else {
                                totalChapters = getResources().getString(R.string.updating);
                            }
                            // Episode info is the first right-column item and follows the same
                            // colon rule as the category.
                            Element liEpisode = movieInfo.select("div.mvici-right ul li").get(0);
                            if (liEpisode!=null && liEpisode.text()!=null){
                                if (liEpisode.text().contains(":")){
                                    episodeInfo = liEpisode.text().substring(liEpisode.text().indexOf(":")+1);
                                } else {
                                    episodeInfo = liEpisode.text();
                                }
                            } else {
                                episodeInfo = getResources().getString(R.string.updating);
                            }
                            // Each matching table row becomes a related movie entry appended to
                            // lsRelated.
                            Elements trows = movieInfo.select("div.letter-movies-lits table tbody tr.mlnew");
                            if (trows.size()>0){
                                for (int i=0;i<trows.size();i++){
                                    Elements tds = trows.get(i).select("td");
                                    // A row needs at least four cells (image, title link,
                                    // category, year). Shorter rows are skipped, not partly
                                    // filled.
                                    if (tds.size()>3){
                                        MediaItem movie = new MediaItem();
                                        Element imageCell = tds.get(0);
                                        if (imageCell!=null){
                                            Element imageElement = imageCell.select("a img").first();
                                            if (imageElement!=null){
                                                movie.setImage(imageElement.attr("src"));
                                            }
                                        }
                                        Element nameCell = tds.get(1);
                                        if (nameCell!=null){
                                            Element nameLink = nameCell.select("h2 a").first();
                                            if (nameLink!=null){
                                                // The link's text is used as both name and title of
                                                // the related item, and the href becomes its link
                                                // for onVideoSelected.
                                                movie.setLink(nameLink.attr("href"));
                                                movie.setName(nameLink.text());
                                                movie.setTitle(nameLink.text());
                                            }
                                        }
                                        Element categoryCell = tds.get(2);
                                        if (categoryCell!=null){
                                            movie.setKind(categoryCell.text());
                                        }
                                        Element yearCell = tds.get(3);
                                        if (yearCell!=null){
                                            movie.setYear(yearCell.text());
                                        }
                                        // Every related entry is marked as a top-chart item.
                                        movie.setTopChart(true);
                                        lsRelated.add(movie);
                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception e){
                // Parse errors are only logged. Fields set before the error stay, and true is
                // still returned, so no toast is shown for them.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                // False means the network check failed in the background. The screen is still
                // filled with whatever the fields hold.
                if (!success){
                    Toast.makeText(InfoTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                // The watch button gets its active background only for a link starting with
                // "http". Anything else shows the updating notice and the plain background.
                if (watchUrl!=null && watchUrl.startsWith("http")){
                    tvMovieUpdating.setVisibility(View.GONE);
                    lnWatching.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    tvMovieUpdating.setVisibility(View.VISIBLE);
                    lnWatching.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // A new adapter is built only when rows were found. An empty result leaves
                // rvRelated without an adapter and hides the section below.
                if (lsRelated!=null && lsRelated.size()>0){
                    relatedAdapter = new RelatedMovieAdapter(InfoTopMovieActivity.this,lsRelated,InfoTopMovieActivity.this);
                    rvRelated.setAdapter(relatedAdapter);
                }
                if (lsRelated!=null && lsRelated.size()>0){
                    lnRelated.setVisibility(View.VISIBLE);
                } else {
                    lnRelated.setVisibility(View.GONE);
                }
                // Picasso shows the same drawable as placeholder and on error, and scales the
                // image to fit imgMovie.
                if (imageUrl!=null && !imageUrl.isEmpty()){
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable).fit().centerCrop().into(imgMovie);
                }
                if (getSupportActionBar()!=null){
                    getSupportActionBar().setTitle(title);
                }
                tvCategory.setText(category);
                tvEpisode.setText(episodeInfo);
                tvYear.setText(year);
                tvTotalChapter.setText(totalChapters);
                tvContent.setText(description);
                titleVideo.setText(title);
                subTitleVideo.setText(subtitle);
                // When the page was fetched, scraped values are copied back into movieItem so that
                // history, favorites and the play screen get the page's data, with the page title
                // used as both title and name.
                if (success) {
                    movieItem.setDescription(description);
                    movieItem.setYear(year);
                    movieItem.setImage(imageUrl);
                    movieItem.setKind(category);
                    movieItem.setChapter(totalChapters);
                    movieItem.setTitle(title);
                    movieItem.setName(title);
                    movieItem.setLink(movieLink);
                }
            }catch (Exception ex){}
            // These two lines sit outside the try, so the spinner always hides and the info block
            // always returns, even if filling the views threw.
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Loads a movie chosen from the related row into the current screen. Unlike MovieRefreshTask,
     * it clears old values first, always takes the image from the page and reuses the existing
     * adapter.
     */
    class MovieDetailTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return parseMovieDetails(strings);
        }

        protected Boolean parseMovieDetails(String... strings) {
            // Everything from the previous movie is blanked first, so a field missing on the new
            // page shows empty text instead of stale data.
            title = "";
            subtitle = "";
            description = "";
            imageUrl = "";
            watchUrl = "";
            episodeInfo = "";
            category = "";
            totalChapters = "";
            year = "";
            // The list is cleared in place because the adapter already holds this same instance;
            // notifyDataSetChanged in onPostExecute then redraws it with the new rows.
            lsRelated.clear();
            try {
                if (!AppUtils.isNetworkAvailable(InfoTopMovieActivity.this)){
                    return false;
                }
                String response = HttpHelper.getInstance().getResponse(strings[0], null);
                Document document = Jsoup.parse(response);
                if (document!=null){
                    Element content = document.select("div.TpRwCont main").first();
                    if (content!=null){
                        Element info = content.select("article header").first();
                        if (info!=null){
                            Element titleElement = info.select(".Title").first();
                            if (titleElement!=null) {
                                title = titleElement.text();
                            } else {
                                title = getResources().getString(R.string.updating);
                            }
                            Element subTitleElement = info.select(".SubTitle").first();
                            if (subTitleElement!=null){
                                subtitle = subTitleElement.text();
                            } else {
                                subtitle = getResources().getString(R.string.updating);
                            }
                            Element descElement = info.select(".Description").first();
                            if (descElement!=null){
                                description = descElement.text();
                            } else {
                                description = getResources().getString(R.string.updating);
                            }
                            // The image is always scraped here, since imageUrl was just reset and
                            // the intent's image belongs to the first movie.
                            Element imageElement = info.select(".Image figure img").first();
                            if (imageElement!=null){
                                imageUrl = imageElement.attr("src");
                            } else {
                                imageUrl = "https://placeholder.example/images/no-image-slide.png";
                            }
                            Element watchAnchor = info.select(".Image a").first();
                            if (watchAnchor!=null){
                                watchUrl = watchAnchor.attr("href");
                            }

                        }
                        Element date = content.select("article footer p.Info span.Date a").first();
                        if (date!=null){
                            year = date.text();
                        } else {
                            year = getResources().getString(R.string.updating);
                        }
                        Element movieInfo = content.select("div.MovieInfo div#MvTb-Info").first();
                        if (movieInfo!=null){
                            Elements lis = movieInfo.select("div.mvici-left ul li");
                            Element liKind = lis.get(0);
                            if (liKind!=null && liKind.text()!=null){
                                if (liKind.text().contains(":")){
                                    category = liKind.text().substring(liKind.text().indexOf(":")+1);
                                } else {
                                    category = liKind.text();
                                }

                            } else {
                                category = getResources().getString(R.string.updating);
                            }
                            Element liTotal = lis.get(1);
                            if (liTotal!=null && liTotal.select("span").first()!=null){
                                totalChapters = liTotal.select("span").first().text();
                            } else {
                                totalChapters = getResources().getString(R.string.updating);
                            }
                            Element liEpisode = movieInfo.select("div.mvici-right ul li").get(0);
                            if (liEpisode!=null && liEpisode.text()!=null){
                                if (liEpisode.text().contains(":")){
                                    episodeInfo = liEpisode.text().substring(liEpisode.text().indexOf(":")+1);
                                } else {
                                    episodeInfo = liEpisode.text();
                                }
                            } else {
                                episodeInfo = getResources().getString(R.string.updating);
                            }
                            Elements trows = movieInfo.select("div.letter-movies-lits table tbody tr.mlnew");
                            if (trows.size()>0){
                                for (int i=0;i<trows.size();i++){
                                    Elements tds = trows.get(i).select("td");
                                    if (tds.size()>3){
                                        MediaItem movie = new MediaItem();
                                        Element imageCell = tds.get(0);
                                        if (imageCell!=null){
                                            Element imageElement = imageCell.select("a img").first();
                                            if (imageElement!=null){
                                                movie.setImage(imageElement.attr("src"));
                                            }
                                        }
                                        Element nameCell = tds.get(1);
                                        if (nameCell!=null){
                                            Element nameLink = nameCell.select("h2 a").first();
                                            if (nameLink!=null){
                                                movie.setLink(nameLink.attr("href"));
                                                movie.setName(nameLink.text());
                                                movie.setTitle(nameLink.text());
                                            }
                                        }
                                        Element categoryCell = tds.get(2);
                                        if (categoryCell!=null){
                                            movie.setKind(categoryCell.text());
                                        }
                                        Element yearCell = tds.get(3);
                                        if (yearCell!=null){
                                            movie.setYear(yearCell.text());
                                        }
                                        movie.setTopChart(true);
                                        lsRelated.add(movie);
                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success){
                    Toast.makeText(InfoTopMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                if (watchUrl!=null && watchUrl.startsWith("http")){
                    tvMovieUpdating.setVisibility(View.GONE);
                    lnWatching.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    tvMovieUpdating.setVisibility(View.VISIBLE);
                    lnWatching.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // When the first load found no rows, no adapter exists yet, so one is created
                // here; otherwise the existing adapter is told its shared list changed.
                if (relatedAdapter==null) {
                    relatedAdapter = new RelatedMovieAdapter(InfoTopMovieActivity.this, lsRelated, InfoTopMovieActivity.this);
                    rvRelated.setAdapter(relatedAdapter);
                } else {
                    relatedAdapter.notifyDataSetChanged();
                }
                // The related section is shown only when the new page produced at least one row.
                if (lsRelated!=null && lsRelated.size()>0){
                    lnRelated.setVisibility(View.VISIBLE);
                } else {
                    lnRelated.setVisibility(View.GONE);
                }
                if (imageUrl!=null && !imageUrl.isEmpty()){
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable).fit().centerCrop().into(imgMovie);
                }
                if (getSupportActionBar()!=null){
                    getSupportActionBar().setTitle(title);
                }
                tvCategory.setText(category);
                tvEpisode.setText(episodeInfo);
                tvYear.setText(year);
                tvTotalChapter.setText(totalChapters);
                tvContent.setText(description);
                titleVideo.setText(title);
                subTitleVideo.setText(subtitle);
                // movieItem is the same object reused for each selected movie, now overwritten
                // with the selected movie's data and link when the page was fetched. Offline,
                // movieItem stays the previous movie, so the link and the favorite button go
                // back to it.
                if (success) {
                    movieItem.setDescription(description);
                    movieItem.setYear(year);
                    movieItem.setImage(imageUrl);
                    movieItem.setKind(category);
                    movieItem.setChapter(totalChapters);
                    movieItem.setTitle(title);
                    movieItem.setName(title);
                    movieItem.setLink(movieLink);
                } else {
                    movieLink = movieItem.getLink();
                    isFavorite = favoriteDb.isFavorite(movieLink);
                    tvFavorite.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
                    lnFavorite.setBackgroundResource(isFavorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);
                }
            }catch (Exception ex){}
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListeners() {
        // All four views route to onClick, which tells them apart by reference.
        lnWatching.setOnClickListener(this);
        lnFavorite.setOnClickListener(this);
        tvComment.setOnClickListener(this);
        ivComment.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view==lnWatching){
            // A null or empty link, or one starting with "javascript", blocks playback with a
            // toast. Any other value records history and opens the player.
            if (watchUrl==null || watchUrl.isEmpty() || watchUrl.startsWith("javascript")){
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // A movie already in history just has its date bumped to the current time in
                // milliseconds, as a string; a new one is stored with that time as its creation
                // date.
                if (favoriteDb.isInHistory(movieLink)) {
                    favoriteDb.updateHistoryDate(movieLink, "" + System.currentTimeMillis());
                } else {
                    movieItem.setDateCreate(""+System.currentTimeMillis());
                    favoriteDb.addHistory(movieItem);
                }
                Intent intent = new Intent(this, PlayTopMovieActivity.class);
                // The player receives the whole movieItem plus the scraped watch link as a
                // separate extra.
                intent.putExtra("video",movieItem);
                intent.putExtra("link",watchUrl);
                startActivity(intent);
            }
        } else if (view==lnFavorite){
            // The flag flips before the database call, so the branch taken is the new state:
            // adding stores the whole item, and removing deletes by movieLink.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteDb.addFavorite(movieItem);
                tvFavorite.setText(R.string.remove_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteDb.removeFavorite(movieLink);
                tvFavorite.setText(R.string.add_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            }

        } else if (view==tvComment){
            openComments();
        } else if (view==ivComment){
            openComments();
        }
    }
    /**
     * Comments are keyed by movieLink, so after a related selection they belong to the movie now
     * shown.
     */
    private void openComments(){
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url",movieLink);
        intent.putExtra("title",movieItem.getName());
        startActivity(intent);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled separately, so any selected item, including the up arrow, closes
        // the screen.
        switch (item.getItemId()){
        }
        finish();
        return super.onOptionsItemSelected(item);
    }
}
