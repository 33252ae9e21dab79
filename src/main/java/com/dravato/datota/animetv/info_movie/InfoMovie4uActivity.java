/*
 * Shows the detail screen for one anime item that arrives in the launching intent, and lets the
 * user play it, mark it as a favorite, open its comments or switch to a related item. At start one
 * background task downloads the item's page, parses it with Jsoup and fills both the detail views
 * and a horizontal list of related items. Picking a related item starts a second kind of task that
 * reloads only the details. Both tasks write the same activity fields (link, name, image, year,
 * kind and so on) on background threads and then copy them into the views and into the shared
 * MediaItem on the UI thread. The favorite, history and comment actions are keyed by the current
 * link.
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
import com.dravato.datota.animetv.watchings.PlayMovie4uActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.ChapterAdapter3;
import unnamed.Episode;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.VideoItemListener;

/**
 * Acts as the click listener for its own buttons and as the selection listener that the
 * related-items adapter calls back.
 */
public class InfoMovie4uActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener {

    private ImageView movieImage;
    private LinearLayout lnWatching;
    private LinearLayout lnFavorite;
    private TextView tvFav;

    /**
     * Parsed page values. They start as the "updating" text or empty and are overwritten only when
     * the matching page element is found. watchLink decides both the Watch button style and
     * whether playback may start.
     */
    private String year, kind, description, watchLink;
    private TextView tvChapter, tvYear, tvCategory, tvTotalChap, tvContent;
    private ProgressBar pbLoading;
    private LinearLayout lnInfo;
    private TextView titleVideo, subTitleVideo;
    /**
     * Stays null until a page with at least four meta rows is parsed, so the subtitle view can be
     * given null.
     */
    private String subTitle;

    /**
     * The item passed in the intent. After each parse it is updated in place with the parsed
     * values, and the same object is handed to history, favorites and the player.
     */
    private MediaItem video;
    private AnimeDatabase dataStore;
    /**
     * Starts as the intent item's link and is replaced by the chosen related item's link. It is
     * the key for the favorite check, the history and the comments screen.
     */
    private String movieLink;
    /**
     * Mirrors the database favorite flag read in initData. Each click on the favorite button flips
     * it.
     */
    private boolean isFavorite;
    private String movieName, imageUrl, totalChapter;
    private TextView tvMovieUpdating;
    private RecyclerView rvRelated;
    private LinearLayout lnRelated;
    private ArrayList<Episode> relatedList;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Position of the current item in relatedList. It is set by the related parse or by a user
     * pick and is pushed to the adapter for highlighting and scrolling. It stays 0 when nothing
     * matches.
     */
    private int selectedIndex;
    private ChapterAdapter3 mChapterAdapter;
    /**
     * Always empty here. It is only passed through to the adapter.
     */
    private HashMap<String, String> favoriteHashMap;
    private LinearLayout lnComment;
    private TextView tvComment;
    private ImageView ivComment;
    private SharedPreferences sharedPreferences;
    /**
     * Display mode read from preferences. Only the value 1 changes any colors.
     */
    private int currentMode;
    private Tracker mTracker;

    /**
     * The order is required: views must be bound before initData writes placeholder texts and
     * before onChangeDisplay recolors them. initData also starts the network task, so the
     * listeners are attached right after it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        mTracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        sharedPreferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // A missing preference defaults to 0, which keeps the layout's own colors.
        currentMode = sharedPreferences.getInt("display_mode", 0);
        bindingViewByIds();
        initData();
        registerEvents();
        onChangeDisplay(currentMode);
    }

    /**
     * Applies the night colors when the mode is 1. Any other value leaves the views untouched and
     * nothing is reverted, so it is only meant to be called once, on a freshly inflated layout.
     */
    private void onChangeDisplay(int currentMode) {
        if (currentMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            lnInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
            subTitleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
            lnComment.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvComment.setTextColor(getResources().getColor(R.color.colorGray));
            ivComment.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume, including when the user returns from the player
        // or the comments screen.
        mTracker.setScreenName("InfoMovie4uActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindingViewByIds() {
        movieImage = findViewById(R.id.imgMovie);
        lnWatching = findViewById(R.id.lnWatching);
        lnFavorite = findViewById(R.id.lnFavorite);
        tvFav = findViewById(R.id.tvFav);
        tvChapter = findViewById(R.id.tvChapter);
        tvYear = findViewById(R.id.tvYear);
        tvCategory = findViewById(R.id.tvCategory);
        tvTotalChap = findViewById(R.id.tvTotalChap);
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
        // The related items scroll horizontally in one row.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvRelated.setLayoutManager(linearLayoutManager);

        // With a view cache size of 0, off-screen rows are rebound instead of being reused from
        // the cache. This lets the highlight change from setSelectedIndex show on every row.
        rvRelated.setItemViewCacheSize(0);
        rvRelated.hasFixedSize();
        // Turning off nested scrolling stops the horizontal list from taking part in the parent's
        // vertical scrolling.
        rvRelated.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // The intent must carry a MediaItem under "video". The calls on video below would fail
        // with a null pointer otherwise.
        video = (MediaItem) getIntent().getSerializableExtra("video");

        dataStore = new AnimeDatabase(this);

        relatedList = new ArrayList<>();

        favoriteHashMap = new HashMap<>();


        // Every text view shows the "updating" string until a task's post step replaces it.
        tvCategory.setText(R.string.updating);
        tvChapter.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChap.setText(R.string.updating);
        tvContent.setText(R.string.updating);
        titleVideo.setText(R.string.updating);
        subTitleVideo.setText(R.string.updating);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(video.getName());
        }
        movieLink = video.getLink();
        movieName = video.getName();
        imageUrl = video.getImage();

        // The favorite button's label and background are chosen from the database state for the
        // starting link.
        if (dataStore.isFavorite(movieLink)) {
            tvFav.setText(R.string.remove_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            tvFav.setText(R.string.add_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }

        // Only the related task runs at start. It also parses the starting item's details, so no
        // MovieDetailTask is needed for the first load.
        RelatedMovieTask relatedMovieTask = new RelatedMovieTask();
        relatedMovieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    private void registerEvents() {
        lnWatching.setOnClickListener(this);
        lnFavorite.setOnClickListener(this);
        tvComment.setOnClickListener(this);
        ivComment.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Compares by identity against the bound views. The comment icon and the comment label
        // lead to the same screen.
        if (view == lnWatching) {
            if (watchLink == null || watchLink.isEmpty() || watchLink.startsWith("javascript")) { // no playable episode yet
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                return;
            }

            // Opening the player counts as a history entry. An existing entry only gets its date
            // refreshed to the current milliseconds as a string. A new one is stored with that
            // date set on the item.
            if (dataStore.isInHistory(movieLink)) {
                dataStore.updateHistoryDate(movieLink, "" + System.currentTimeMillis());
            } else {
                video.setDateCreate("" + System.currentTimeMillis());
                dataStore.addHistory(video);
            }

            // The player gets the parsed watch link separately from the item, because the item's
            // own link is the page link.
            Intent intent = new Intent(this, PlayMovie4uActivity.class);
            intent.putExtra("video", video);
            intent.putExtra("link", watchLink);
            startActivity(intent);
        } else if (view == lnFavorite) {
            // The flag is flipped first, so the branch below acts on the new state: true adds the
            // whole item, false removes it by movieLink.
            isFavorite = !isFavorite;
            if (isFavorite) {
                dataStore.addFavorite(video);
                tvFav.setText(R.string.remove_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                dataStore.removeFavorite(movieLink);
                tvFav.setText(R.string.add_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (view == tvComment) {
            openComments();
        } else if (view == ivComment) {
            openComments();
        }
    }

    /**
     * Uses movieLink, so after a related item is picked, the comments screen follows that item
     * rather than the one first opened.
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", video.getName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-up arrow, closes the screen.
        switch (item.getItemId()) {
            default:
                // finish this activity
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The single-argument callback does nothing. Selection is handled by the indexed overload
     * below.
     */
    @Override
    public void onItemSelected(Episode episode) {
    }

    /**
     * Moves the screen to another related item. It updates the key link and the highlight at once
     * and then reloads the details in the background. The favorite label is re-read for the new link.
     */
    @Override
    public void onItemSelected(Episode episode, int index) {
        movieLink = episode.getLink();
        selectedIndex = index;
        isFavorite = dataStore.isFavorite(movieLink);
        tvFav.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
        lnFavorite.setBackgroundResource(isFavorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);

        if (mChapterAdapter != null) {
            mChapterAdapter.setSelectedIndex(selectedIndex);
            mChapterAdapter.notifyDataSetChanged();
            rvRelated.scrollToPosition(selectedIndex);
        }

        // Each pick starts a new task on the thread pool. Earlier tasks are not cancelled, so they
        // write the same fields too.
        MovieDetailTask detailTask = new MovieDetailTask();
        detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * Reloads the details for one related item: the pre step shows the spinner and hides the info
     * panel, the background step parses the page, and the post step fills the views.
     */
    class MovieDetailTask extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchDetailInfo(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showDetailInfo(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        /**
         * Resets every parsed field to empty or "updating" before parsing, so nothing from the
         * previous item is carried over. It returns false only when there is no network. Any parse
         * or HTTP exception is printed and still returns true, which leaves the reset values in
         * place.
         */
        protected Boolean fetchDetailInfo(String... params) {
            // Because imageUrl is cleared here, the image check below always runs, unlike in
            // fetchRelatedInfo where an existing image is kept.
            imageUrl = "";
            watchLink = "";
            year = getResources().getString(R.string.updating);
            kind = getResources().getString(R.string.updating);
            totalChapter = getResources().getString(R.string.updating);
            description = getResources().getString(R.string.updating);

            try {
                if (!AppUtils.isNetworkAvailable(InfoMovie4uActivity.this)) {
                    return false;
                }
                String link = params[0];
                String response = HttpHelper.getInstance().getResponse(link, null);
                Document doc = Jsoup.parse(response);
                if (doc != null) {
                    // When this container is missing, name, link and meta fields keep their reset
                    // values, but the description lookup below still runs.
                    Element sboxElement = doc.select("#contenedor .contenido #single .s_left .sbox").first();
                    if (sboxElement != null) {
                        // image
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            Element imageElement = sboxElement.select(".imagen img").first();
                            if (imageElement != null) {
                                imageUrl = imageElement.attr("src");
                            } else {
                                // When the page has no cover image, a fixed placeholder image URL
                                // is used, so imageUrl is never left empty once the container
                                // exists.
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }

                        // get title
                        Element element = sboxElement.select(".data h1").first();
                        if (element != null) {
                            // Unlike the related task, the name is always overwritten with the
                            // page heading.
                            movieName = element.text();
                        }

                        // get watching link
                        element = sboxElement.select(".data a").last();
                        if (element != null) {
                            watchLink = element.attr("href");
                        }

                        Elements dataInfoElements = sboxElement.select(".data p.meta_dd");
                        // The meta rows are read by position (kind, subtitle, year, episode
                        // count). With fewer than four rows none of them is read and the
                        // placeholders stay.
                        if (dataInfoElements != null && dataInfoElements.size() >= 4) {
                            // get kind
                            element = dataInfoElements.first();
                            if (element != null && element.text() != null) {
                                // Only the label text is removed. Any separators or spaces around
                                // it stay in the shown value.
                                kind = element.text().replace("Thể Loại", "");
                            }

                            // get sub title
                            element = dataInfoElements.get(1);
                            if (element != null && element.text() != null) {
                                subTitle = element.text();
                            }

                            // get year
                            element = dataInfoElements.get(2);
                            if (element != null && element.text() != null) {
                                year = element.text().replace("Năm SX", "");
                            }

                            // get total chapter
                            element = dataInfoElements.get(3);
                            if (element != null && element.text() != null) {
                                totalChapter = element.text().replace("Số Tập", "");
                            }
                        }
                    }
                    // get description
                    Element element = doc.select("#contenedor .contenido #single .s_left .sbox .entry-content").last();
                    if (element != null) {
                        description = element.text();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Runs on the UI thread. A false result adds the no-connection toast and keeps the previous
         * item. The views are still filled with whatever the fields hold, here the reset
         * placeholders.
         */
        protected void showDetailInfo(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success) {
                    Toast.makeText(InfoMovie4uActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }

                // A link starting with "http" gets the active Watch style and hides the updating
                // notice. An empty or other link shows the notice and the neutral style.
                if (watchLink != null && watchLink.startsWith("http")) {
                    tvMovieUpdating.setVisibility(View.GONE);
                    lnWatching.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    tvMovieUpdating.setVisibility(View.VISIBLE);
                    lnWatching.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // The image is skipped only when imageUrl is empty, which happens when the page
                // had no container or the fetch failed.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(movieImage);
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(movieName);
                }
                tvCategory.setText(kind);
                // The chapter field is always set back to "updating". No parsed value is ever
                // written to it.
                tvChapter.setText(R.string.updating);
                tvYear.setText(year);
                tvTotalChap.setText(totalChapter);
                tvContent.setText(description);
                titleVideo.setText(movieName);
                subTitleVideo.setText(subTitle);

                // When online, copies the parsed values into the shared item so that history,
                // favorites and playback store the selected item. The link is set from movieLink,
                // which the selection callback has already switched. Offline, the item stays the
                // previous one, so the link and the favorite button go back to it.
                if (success) {
                    video.setDescription(description);
                    video.setYear(year);
                    video.setImage(imageUrl);
                    video.setKind(kind);
                    video.setChapter(totalChapter);
                    video.setTitle(movieName);
                    video.setName(movieName);
                    video.setLink(movieLink);
                } else {
                    movieLink = video.getLink();
                    isFavorite = dataStore.isFavorite(movieLink);
                    tvFav.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
                    lnFavorite.setBackgroundResource(isFavorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);
                }
            } catch (Exception ignored) {
            }
            // Runs even after a swallowed exception, so the spinner is never left showing.
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per screen for the starting link. Besides the details it collects the related list
     * and finds the current item's position in it.
     */
    class RelatedMovieTask extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchRelatedInfo(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showRelatedInfo(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        /**
         * Unlike fetchDetailInfo, it resets nothing first. An image and name already taken from
         * the intent are kept, and the other fields keep their initial values when the page lacks
         * them. It returns false only when there is no network.
         */
        protected Boolean fetchRelatedInfo(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(InfoMovie4uActivity.this)) {
                    return false;
                }
                String link = params[0];
                String response = HttpHelper.getInstance().getResponse(link, null);
                Document doc = Jsoup.parse(response);
                if (doc != null) {
                    Element sboxElement = doc.select("#contenedor .contenido #single .s_left .sbox").first();
                    if (sboxElement != null) {
                        // image
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            Element imageElement = sboxElement.select(".imagen img").first();
                            if (imageElement != null) {
                                imageUrl = imageElement.attr("src");
                            } else {
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }

                        // The intent item's name wins. The page heading is used only when no name
                        // was passed.
                        if (movieName == null || movieName.isEmpty()) {
                            // get title
                            Element element = sboxElement.select(".data h1").first();
                            if (element != null) {
                                movieName = element.text();
                            }
                        }

                        Element element;
                        // get watching link
                        element = sboxElement.select(".data a").last();
                        if (element != null) {
                            watchLink = element.attr("href");
                        }

                        Elements dataInfoElements = sboxElement.select(".data p.meta_dd");
                        if (dataInfoElements != null && dataInfoElements.size() >= 4) {
                            // get kind
                            element = dataInfoElements.first();
                            if (element != null && element.text() != null) {
                                kind = element.text().replace("Thể Loại", "");
                            }

                            // get sub title
                            element = dataInfoElements.get(1);
                            if (element != null && element.text() != null) {
                                subTitle = element.text();
                            }

                            // get year
                            element = dataInfoElements.get(2);
                            if (element != null && element.text() != null) {
                                year = element.text().replace("Năm SX", "");
                            }

                            // get total chapter
                            element = dataInfoElements.get(3);
                            if (element != null && element.text() != null) {
                                totalChapter = element.text().replace("Số Tập", "");
                            }
                        }
                    }
                    // get description
                    Element element = doc.select("#contenedor .contenido #single .s_left .sbox .entry-content").last();
                    if (element != null) {
                        description = element.text();
                    }

                    // get related movie list, remembering the position of the current one
                    Elements relatedItemElements = doc.select("#contenedor .contenido #single .s_left .anime-lien-quan .list-post-anime");
                    if (relatedItemElements != null && relatedItemElements.size() > 0) {
                        for (int index = 0; index < relatedItemElements.size(); index++) {
                            Element linkElement = relatedItemElements.get(index).select("a").first();
                            if (linkElement != null) {
                                String linkValue = linkElement.attr("href");
                                if (linkValue != null && linkValue.equals(link)) {
                                    selectedIndex = relatedList.size();
                                }
                                Episode episode = new Episode();
                                // The arrow character is stripped from the visible name.
                                episode.setName(linkElement.text().replace("»", ""));
                                episode.setLink(linkValue);
                                // Entries are appended to the list the adapter will share. The
                                // list is not cleared, which relies on this task running only
                                // once.
                                relatedList.add(episode);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Fills the same views as the detail task and also sets up the related list. A false
         * result adds the toast before rendering and leaves the intent item unchanged.
         */
        protected void showRelatedInfo(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success) {
                    Toast.makeText(InfoMovie4uActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }

                if (watchLink != null && watchLink.startsWith("http")) {
                    tvMovieUpdating.setVisibility(View.GONE);
                    lnWatching.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    tvMovieUpdating.setVisibility(View.VISIBLE);
                    lnWatching.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // The adapter is created once around the shared relatedList and the empty favorite
                // map. Later calls only move its highlight.
                if (mChapterAdapter == null) {
                    mChapterAdapter = new ChapterAdapter3(InfoMovie4uActivity.this, relatedList, InfoMovie4uActivity.this, favoriteHashMap);
                    rvRelated.setAdapter(mChapterAdapter);
                }
                // After the block above this is always true. It applies the parsed selectedIndex
                // and scrolls that item into view.
                if (mChapterAdapter != null) {
                    mChapterAdapter.setSelectedIndex(selectedIndex);
                    mChapterAdapter.notifyDataSetChanged();
                    rvRelated.scrollToPosition(selectedIndex);
                }

                // The related section is hidden when the page had no related entries or could not
                // be parsed.
                if (relatedList != null && relatedList.size() > 0) {
                    lnRelated.setVisibility(View.VISIBLE);
                } else {
                    lnRelated.setVisibility(View.GONE);
                }

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(movieImage);
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(movieName);
                }
                tvCategory.setText(kind);
                tvChapter.setText(R.string.updating);
                tvYear.setText(year);
                tvTotalChap.setText(totalChapter);
                tvContent.setText(description);
                titleVideo.setText(movieName);
                subTitleVideo.setText(subTitle);

                // When online, writes the parsed values back into the intent item so that the
                // first Watch or favorite click already stores the full details.
                if (success) {
                    video.setDescription(description);
                    video.setYear(year);
                    video.setImage(imageUrl);
                    video.setKind(kind);
                    video.setChapter(totalChapter);
                    video.setTitle(movieName);
                    video.setName(movieName);
                    video.setLink(movieLink);
                }
            } catch (Exception ignored) {
            }
            // The info panel is shown even after a failure, with placeholder texts.
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }
}
