/*
 * Shows the details page for one anime that arrives in the launching intent as a serialized
 * MediaItem. onCreate reads the day/night preference, binds the views, shows placeholder text,
 * then starts MovieInfoTask, which scrapes the item's page with Jsoup on a background thread and
 * falls back to a remote JSON source for info and related entries. Both background tasks write
 * into shared activity fields: the image URLs, category, year, play link, related list and current
 * index. Each task's onPostExecute then copies those fields into the views and back into the movie
 * object. That object is what the player, the comments screen and the local store later receive,
 * and picking a related entry reruns the fetch for that entry through EpisodeInfoTask.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.watchings.PlayTopAnimeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeDatabase;
import unnamed.ChapterAdapter;
import unnamed.Episode;
import unnamed.HttpHelper;
import unnamed.RemoteConfigKt;
import unnamed.MediaItem;
import unnamed.VideoItemListener;
import unnamed.AppUtils;

/**
 * Handles its own button clicks and implements VideoItemListener, whose two-argument
 * onItemSelected reacts to a related entry being picked in the horizontal list.
 */
public class InfoTopAnimeActivity extends AppCompatActivity implements
        View.OnClickListener,
        VideoItemListener {

    private ImageView bgImage;
    private ImageView posterImage;

    private LinearLayout watchingButton;
    private LinearLayout favoriteButton;

    private TextView chapterText;
    private TextView yearText;
    private TextView categoryText;
    private TextView totalChapterText;
    private TextView contentText;

    private ProgressBar loadingBar;
    private LinearLayout infoLayout;

    private TextView updatingText;

    private TextView commentText;
    private LinearLayout commentLayout;
    private ImageView commentIcon;

    /**
     * Page state shared by the background tasks and the UI thread. link is the page currently
     * shown and changes when a related entry is picked; playLink is the watch target taken from
     * the page or from the remote source.
     */
    private String imageUrl, coverUrl, playLink, title, link, latestEpisode, year, category, chapter, description;
    private TextView favoriteText;
    /**
     * Mirrors whether link is stored as a favorite; loadMovieData and EpisodeInfoTask set it and
     * each favorite click sets it to the opposite of the stored state, so the button label,
     * background and store stay in step.
     */
    private boolean favorite;

    private AnimeDatabase favoriteStore;
    private MediaItem movie;

    private RecyclerView relatedRecycler;
    private LinearLayout relatedLayout;

    private LinearLayoutManager relatedLayoutManager;
    private ChapterAdapter relatedAdapter;
    /**
     * The same list instance is handed to ChapterAdapter, and MovieInfoTask clears and refills it
     * in place, so notifyDataSetChanged is enough to show new entries.
     */
    private ArrayList<Episode> relatedItems;
    /**
     * Passed to the adapter empty; nothing in this class adds to it.
     */
    private HashMap<String, String> relatedExtras;

    /**
     * Position of the related entry marked current, or -1 when none is; reset by MovieInfoTask and
     * set by the scrape, the remote fallback or a user selection.
     */
    private int currentIndex;
    /**
     * 0 means day and 1 means night, as read by loadPreferences and used by applyDisplayMode.
     */
    private int displayMode;

    private SharedPreferences preferences;
    private Tracker tracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The steps below run in a fixed order. bindViews must come before loadMovieData, which
        // writes placeholders into views and starts a task whose callbacks use them.
        // applyDisplayMode comes last because it recolors views bound earlier.
        setContentView(R.layout.activity_info_movie);

        // Must be set here because onResume uses it to report the screen view.
        tracker = ((MyApplication) getApplication()).getTracker();

        // SETUP TOP BAR
        if (getSupportActionBar() != null) {
            // Left blank until loadMovieData puts the item's name in the title.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // SETUP PREFERENCES
        loadPreferences();

        // BIND VIEW CONTROL AND SETUP VIEW
        bindViews();

        // LOAD MOVIE DATA
        loadMovieData();

        // BIND CLICK LISTENERS
        bindClickListeners();

        // SETUP DISPLAY MODE (DAY / NIGHT)
        applyDisplayMode(displayMode);
    }

    private void loadPreferences() {
        preferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // Falls back to 0 (day) when the key has never been saved.
        displayMode = preferences.getInt("display_mode", 0);
    }

    /**
     * Only mode 1 recolors the top bar, the info panel and the comment row. Any other value keeps
     * the layout's colors and the primary top-bar color set in onCreate.
     */
    private void applyDisplayMode(int mode) {
        // mode = 0 DAY
        // mode = 1 NIGHT
        if (mode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the player or the comments screen also counts
        // as a screen view.
        tracker.setScreenName("InfoTopAnimeActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Ánh xạ các View
     */
    private void bindViews() {
        bgImage = (ImageView) findViewById(R.id.bgMovie);
        posterImage = (ImageView) findViewById(R.id.imgMovie);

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

        updatingText = (TextView) findViewById(R.id.tvMovieUpdating);

        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        relatedRecycler = (RecyclerView) findViewById(R.id.rvRelated);

        commentText = (TextView) findViewById(R.id.tvComment);
        commentIcon = (ImageView) findViewById(R.id.ivComment);
        commentLayout = (LinearLayout) findViewById(R.id.lnComment);

        // Recycler Layout Manager
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Related entries scroll horizontally in a single row.
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        // With a cache size of 0, rows that scroll off screen are not kept in the extra view cache
        // and are rebound when they come back.
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.hasFixedSize();
        // Stops the list from taking part in nested scrolling with its parent.
        relatedRecycler.setNestedScrollingEnabled(false);
    }

    /**
     * Đọc thông tin bộ phim và load thông tin
     */
    private void loadMovieData() {
        // Requires a MediaItem under the "video" extra; without one, movie is null and the getName
        // call below throws.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        // The local store that is used for both favorites and watch history.
        favoriteStore = new AnimeDatabase(this);

        relatedItems = new ArrayList<>();
        relatedExtras = new HashMap<>();

        title = movie.getName();

        // Placeholder text that stays until MovieInfoTask's onPostExecute writes the fetched
        // values.
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        link = movie.getLink();
        getSupportActionBar().setTitle(title);

        // The initial label and background depend on whether this link is already stored.
        if (favoriteStore.isFavorite(link)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            favorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            favorite = false;
        }

        // If the intent item already carries images, MovieInfoTask keeps them and only scrapes
        // images that are missing or empty.
        imageUrl = movie.getImage();
        coverUrl = movie.getCover();

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new MovieInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    private void bindClickListeners() {
        watchingButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == watchingButton) {
            // A missing or empty play link, or one starting with "javascript", means the page has
            // no playable episode yet, so the user only gets a toast. Any other value goes on to
            // the history update and the player.
            if (playLink == null || playLink.isEmpty() || playLink.startsWith("javascript")) {
                // Phim cap nhat sau
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // A title already in history only gets its timestamp refreshed. A new title is
                // stamped with the current time in milliseconds, stored as a string, before it is
                // inserted.
                if (favoriteStore.isInHistory(link))
                    favoriteStore.updateHistoryDate(link, "" + System.currentTimeMillis());
                else {
                    movie.setDateCreate("" + System.currentTimeMillis());
                    favoriteStore.addHistory(movie);
                }

                // movie already holds the fields copied in by the last onPostExecute, so the
                // player receives the scraped details together with playLink.
                Intent intent = new Intent(InfoTopAnimeActivity.this, PlayTopAnimeActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", playLink);
                startActivity(intent);
            }
        } else if (v == favoriteButton) {
            // The flag is set to the opposite of the current link's stored state first, and the
            // store and button then follow the new value. For example, false becomes true, which
            // calls addFavorite and shows the remove label.
            favorite = !favoriteStore.isFavorite(link);
            if (favorite) {
                favoriteStore.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteStore.removeFavorite(link);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == commentText) {
            // MOVIE COMMENTS
            openComments();
        } else if (v == commentIcon) {
            // MOVIE COMMENTS
            openComments();
        }
    }

    /**
     * Uses the current link, so after a related entry is picked the comments follow that entry
     * rather than the original one.
     */
    private void openComments() {
        Intent intentCmt = new Intent(InfoTopAnimeActivity.this, FbCommentsActivity.class);
        intentCmt.putExtra("url", link);
        intentCmt.putExtra("title", movie.getName());
        startActivity(intentCmt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, finishes the activity.
        switch (item.getItemId()) {
            default:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignored here; the two-argument variant below handles selections.
     */
    @Override
    public void onItemSelected(Episode value) {
    }

    @Override
    public void onItemSelected(Episode episode, int position) {
        // link is updated before the fetch, so the task's onPostExecute, and later play and
        // comment actions, refer to the selected entry.
        currentIndex = position;
        link = episode.getLink();

        // The adapter is null until MovieInfoTask's onPostExecute creates it; a selection before
        // that only starts the fetch.
        if (relatedAdapter != null) {
            relatedAdapter.setCurrentIndex(currentIndex);
            relatedAdapter.notifyDataSetChanged();
            relatedRecycler.scrollToPosition(currentIndex);
        }

        // EpisodeInfoTask refreshes the details but leaves relatedItems and their order unchanged.
        new EpisodeInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Class using AsyncTask to get movie info and related, using background thread
     */
    class MovieInfoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The info panel is hidden while loading, and onPostExecute always shows it again
            // whatever the outcome.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Resets the shared fields so anything the page lacks shows empty instead of the
            // previous entry's data. imageUrl and coverUrl are not reset, so the intent item's
            // images survive.
            relatedItems.clear();
            playLink = "";
            latestEpisode = "";
            year = "";
            category = "";
            chapter = "";
            description = "";
            currentIndex = -1;

            try {
                // Without a network the task returns false; onPostExecute then shows a toast and
                // still renders the freshly reset fields.
                if (!AppUtils.isNetworkAvailable(InfoTopAnimeActivity.this))
                    return false;

                HttpHelper httpHelper = HttpHelper.getInstance();
                String html = httpHelper.getResponse(params[0], null);
                Document document = Jsoup.parse(html);

                if (document != null) {
                    try {
                        // If the page has no film-info-page block, the related list and info come
                        // from the remote fallback instead.
                        Element filmInfoPage = document.select("div.film-info-page").first();
                        if (filmInfoPage != null) {
                            // Lay anh bia
                            if (coverUrl == null || coverUrl.isEmpty()) {
                                Element reflectImg = filmInfoPage.select("div.img_info img.big_img").first();
                                if (reflectImg != null)
                                    coverUrl = reflectImg.attr("src");
                                else
                                    coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }

                            // Lay anh nho
                            if (imageUrl == null || imageUrl.isEmpty()) {
                                Element thumbImg = filmInfoPage.select("div.img_info img.thumb").first();
                                if (thumbImg != null)
                                    imageUrl = thumbImg.attr("src");
                                else
                                    imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }

                            // Lay ten phim
                            Element name = filmInfoPage.select("div.div-more-info div.name h2").first();
                            // When the page has no name heading, the "updating" string becomes the
                            // title.
                            if (name != null)
                                title = name.text();
                            else
                                title = getResources().getString(R.string.updating);

                            // Lay the loai
                            Elements items = filmInfoPage.select("div.div-more-info ul.more-info li");
                            // Positions 0, 3 and 6 of the info list are read as category, total
                            // episodes and year. Each keeps the text after the first colon, so
                            // "Genre: Action" gives " Action" with its leading space, and text
                            // without a colon stays whole because indexOf returns -1 and -1 + 1 is
                            // 0.
                            Element categoryItem = items.get(0);
                            if (categoryItem != null)
                                category = categoryItem.text().substring(categoryItem.text().indexOf(":") + 1);
                            else
                                category = getResources().getString(R.string.updating);

                            // Lay so tap
                            Element chap = items.get(3);
                            // The fourth info entry is shown as the total episode count.
                            if (chap != null)
                                chapter = chap.text().substring(chap.text().indexOf(":") + 1);
                            else
                                chapter = getResources().getString(R.string.updating);

                            // Lay nam xb
                            Element years = items.get(6);
                            // The seventh info entry is shown as the year.
                            if (years != null)
                                year = years.text().substring(years.text().indexOf(":") + 1);
                            else
                                year = getResources().getString(R.string.updating);

                            // Lay tap moi nhat
                            Element latest = filmInfoPage.select("div.btns div.latest_eps").first();
                            // The latest-episode text goes to chapterText, while chapter goes to
                            // totalChapterText.
                            if (latest != null)
                                latestEpisode = latest.text().substring(latest.text().indexOf(":") + 1);
                            else
                                latestEpisode = getResources().getString(R.string.updating);

                            // Lay lien ket xem phim
                            Element watchLink = filmInfoPage.select("div.btns a.play-now").first();
                            // Without a play-now link, playLink stays "", which onPostExecute
                            // treats as not yet watchable.
                            if (watchLink != null)
                                playLink = watchLink.attr("href");

                            // Lay mo ta phim
                            Element des = filmInfoPage.select("div.content p").first();
                            // Falls back to the description that the intent item carried.
                            if (des != null)
                                description = des.text();
                            else
                                description = movie.getDescription();

                            // Lay phim lien quan
                            Elements links = filmInfoPage.select("ul.related_film li");
                            // Each li's first anchor becomes an Episode named by the anchor text
                            // and linked by its href. A li whose class attribute equals exactly
                            // "current" sets currentIndex to its loop position i.
                            if (links.size() > 0) {
                                for (int i = 0; i < links.size(); i++) {
                                    Element item = links.get(i).getElementsByTag("a").first();
                                    if (item != null) {
                                        String url = item.attr("href");
                                        String episodeName = item.text();

                                        Episode episode = new Episode();
                                        episode.setName(episodeName);
                                        episode.setLink(url);
                                        relatedItems.add(episode);
                                    }

                                    if (links.get(i).hasAttr("class") && links.get(i).attr("class").equals("current"))
                                        currentIndex = i;
                                }
                            } else
                                loadRelatedFromCache(params[0]);
                        } else
                            loadRelatedFromCache(params[0]);
                    } catch (Exception ex) {
                        // Any exception while parsing, such as the info list having fewer than
                        // seven entries, sends control to the remote fallback. Fields already set
                        // by then are kept.
                        loadRelatedFromCache(params[0]);
                    }
                } else
                    loadRelatedFromCache(params[0]);
            } catch (Exception ex) {
                // Fetch errors and errors from the fallback are printed, and the task returns
                // false.
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // false comes from the missing-network check or a failed fetch in doInBackground.
            if (!result)
                Toast.makeText(InfoTopAnimeActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            // The watch button looks active only for links starting with "http". An empty link or
            // a "javascript" link shows the updating note and the normal chapter background.
            if (playLink != null && playLink.startsWith("http")) {
                updatingText.setVisibility(View.GONE);
                watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
            } else {
                updatingText.setVisibility(View.VISIBLE);
                watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
            }

            try {
                // The adapter is created once, bound to the shared relatedItems list, and reused
                // on later runs.
                if (relatedAdapter == null) {
                    relatedAdapter = new ChapterAdapter(InfoTopAnimeActivity.this, relatedItems, InfoTopAnimeActivity.this, relatedExtras);
                    relatedRecycler.setAdapter(relatedAdapter);
                }

                if (relatedAdapter != null) {
                    // Passes the current-entry position, which is -1 when nothing was marked, and
                    // scrolls to it.
                    relatedAdapter.setCurrentIndex(currentIndex);
                    relatedAdapter.notifyDataSetChanged();
                    relatedRecycler.scrollToPosition(currentIndex);
                }

                // The related section is hidden when neither the scrape nor the fallback produced
                // entries.
                if (relatedItems != null && relatedItems.size() > 0)
                    relatedLayout.setVisibility(View.VISIBLE);
                else
                    relatedLayout.setVisibility(View.GONE);

                // Picasso shows bg_item_enable while loading and on failure, and scales the image
                // to the view bounds with a center crop.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(posterImage);
                }

                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get()
                            .load(coverUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(bgImage);
                }

                // The texts come from the fields filled in doInBackground; after a failed fetch
                // they are the empty strings set at its start.
                categoryText.setText(category);
                chapterText.setText(latestEpisode);
                yearText.setText(year);
                totalChapterText.setText(chapter);
                contentText.setText(description);

                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);

                // After a successful fetch, copies the displayed values into movie so that history,
                // favorites and the player all store the page's data, including the current link.
                if (result) {
                    movie.setTitle(title);
                    movie.setName(title);
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setCover(coverUrl);
                    movie.setKind(category);
                    movie.setChapter(chapter);
                    movie.setLink(link);
                }

            } catch (Exception ex) {
                // Errors while updating the UI are logged, and the loading bar is still hidden
                // below.
                Log.e("DATOTA", "ERROR: " + ex.toString());
            }

            // Always runs, so the panel reappears even after a failed fetch or a UI error.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the details for a related entry chosen in the list. Unlike MovieInfoTask, it
     * re-scrapes both images every time, leaves the related list and currentIndex alone, and has
     * no remote fallback.
     */
    class EpisodeInfoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Both images are cleared too. If the page yields none, onPostExecute skips Picasso
            // and the views keep the previous entry's pictures.
            imageUrl = "";
            coverUrl = "";
            playLink = "";
            latestEpisode = "";
            year = "";
            category = "";
            chapter = "";
            description = "";

            try {
                if (!AppUtils.isNetworkAvailable(InfoTopAnimeActivity.this))
                    return false;

                HttpHelper httpHelper = HttpHelper.getInstance();
                String html = httpHelper.getResponse(params[0], null);
                Document document = Jsoup.parse(html);

                if (document != null) {
                    // If the block is missing, every field stays empty and empty text is shown.
                    Element filmInfoPage = document.select("div.film-info-page").first();
                    if (filmInfoPage != null) {

                        // Lay anh bia
                        Element reflectImg = filmInfoPage.select("div.img_info img.big_img").first();
                        if (reflectImg != null)
                            coverUrl = reflectImg.attr("src");
                        else
                            coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";

                        // Lay anh nho
                        Element thumbImg = filmInfoPage.select("div.img_info img.thumb").first();
                        if (thumbImg != null)
                            imageUrl = thumbImg.attr("src");
                        else
                            imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";

                        // Lay ten phim
                        Element name = filmInfoPage.select("div.div-more-info div.name h2").first();
                        if (name != null)
                            title = name.text();
                        else
                            title = getResources().getString(R.string.updating);

                        // Lay the loai
                        Elements items = filmInfoPage.select("div.div-more-info ul.more-info li");
                        // Uses the same info-list positions as MovieInfoTask; a position the list
                        // lacks shows the updating string.
                        Element categoryItem = items.size() > 0 ? items.get(0) : null;
                        if (categoryItem != null)
                            category = categoryItem.text().substring(categoryItem.text().indexOf(":") + 1);
                        else
                            category = getResources().getString(R.string.updating);

                        // Lay so tap
                        Element chap = items.size() > 3 ? items.get(3) : null;
                        if (chap != null)
                            chapter = chap.text().substring(chap.text().indexOf(":") + 1);
                        else
                            chapter = getResources().getString(R.string.updating);

                        // Lay nam xb
                        Element years = items.size() > 6 ? items.get(6) : null;
                        if (years != null)
                            year = years.text().substring(years.text().indexOf(":") + 1);
                        else
                            year = getResources().getString(R.string.updating);

                        // Lay tap moi nhat
                        Element lastestEps = filmInfoPage.select("div.btns div.latest_eps").first();
                        if (lastestEps != null)
                            latestEpisode = lastestEps.text().substring(lastestEps.text().indexOf(":") + 1);
                        else
                            latestEpisode = getResources().getString(R.string.updating);

                        // Lay link xem phim
                        Element watchLink = filmInfoPage.select("div.btns a.play-now").first();
                        // playLink stays "" without a play-now link, which keeps the watch button
                        // inactive.
                        if (watchLink != null)
                            playLink = watchLink.attr("href");

                        // Lay mo ta phim
                        Element des = filmInfoPage.select("div.content p").first();
                        // Falls back to movie's description, which an earlier onPostExecute may
                        // already have overwritten.
                        if (des != null)
                            description = des.text();
                        else
                            description = movie.getDescription();

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result)
                Toast.makeText(InfoTopAnimeActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

            // Uses the same rule as MovieInfoTask: only links starting with "http" mark the
            // episode as watchable.
            if (playLink != null && playLink.startsWith("http")) {
                updatingText.setVisibility(View.GONE);
                watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
            } else {
                updatingText.setVisibility(View.VISIBLE);
                watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
            }

            try {
                // Only non-empty URLs are loaded; after a failed scrape the old images stay in
                // place.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(posterImage);
                }

                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get()
                            .load(coverUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(bgImage);
                }

                categoryText.setText(category);
                chapterText.setText(latestEpisode);
                yearText.setText(year);
                totalChapterText.setText(chapter);
                contentText.setText(description);

                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);

                // Updates the same movie object after a successful fetch, so playing or saving
                // afterwards uses the selected entry's details and link. A failed fetch keeps the
                // previous entry, so link goes back to it. The favorite button then shows the
                // stored state of link.
                if (result) {
                    movie.setTitle(title);
                    movie.setName(title);
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setCover(coverUrl);
                    movie.setKind(category);
                    movie.setChapter(chapter);
                    movie.setLink(link);
                } else
                    link = movie.getLink();
                favorite = favoriteStore.isFavorite(link);
                favoriteText.setText(favorite ? R.string.remove_favorite : R.string.add_favorite);
                favoriteButton.setBackgroundResource(favorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);
            } catch (Exception ex) {
            }

            // The panel is shown again even if updating the views threw.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load thong tin va phim lien quan tu nguon cau hinh
     * Khi trang phim khong co phim lien quan hoac khong doc duoc
     */
    private void loadRelatedFromCache(String param) {
        // Runs on the calling task's background thread and appends the page link as-is to the
        // configured base address. When the base is null or empty, nothing changes.
        try {
            String relatedLink = RemoteConfigKt.getConfigInfoAnimeVn();
            if (relatedLink == null || relatedLink.isEmpty())
                return;

            HttpHelper relatedHelper = HttpHelper.getInstance();
            String relatedSheet = relatedHelper.getResponse(relatedLink + param, null);
            // A null response leaves all fields as they were.
            if (relatedSheet == null)
                return;

            // Only the first object is read. It overrides the image URLs, play link, category and
            // description, and leaves title, year and chapter untouched.
            JSONArray dataArray = new JSONArray(relatedSheet);
            if (dataArray.length() > 0) {
                // GET FIRST OBJECT DATA
                JSONObject firstItem = dataArray.getJSONObject(0);

                // UPDATE INFO
                imageUrl = firstItem.getString("hinhanh");
                coverUrl = firstItem.getString("anhnen");
                playLink = firstItem.getString("linkphim");

                category = firstItem.getString("theloai");
                description = firstItem.getString("noidung");

                // LIST RELATED
                JSONArray relatedArray = firstItem.getJSONArray("list_lienquan");
                // Each related object adds an Episode with its name and link, and the one whose
                // "current" flag is true sets currentIndex to its index j.
                if (relatedArray.length() > 0) {
                    for (int j = 0; j < relatedArray.length(); j++) {
                        JSONObject itemObject = relatedArray.getJSONObject(j);
                        Episode episode = new Episode();
                        episode.setName(itemObject.getString("tenphan"));
                        episode.setLink(itemObject.getString("linkphan"));
                        relatedItems.add(episode);

                        if (itemObject.getBoolean("current"))
                            currentIndex = j;
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key or malformed JSON stops parsing but keeps the values set so far; other
            // exceptions pass up to the calling task's catch.
            e.printStackTrace();
        }
    }

}
