/*
 * Shows the detail screen for one anime entry that arrives as a serialized Movie extra: it fills
 * the header from that object, then scrapes the entry's web page with Jsoup on a background
 * AsyncTask and writes the parsed image, cover, watch link, info fields, description and related
 * entries into the views and back into the same Movie. Tapping a related entry runs a second task
 * that re-scrapes another page into the same shared fields but keeps the related list as it is.
 * The watch button records history through FavoriteManager and opens PlayMovieActivity, the
 * favorite button toggles the stored favorite, and the comment views open FbCommentsActivity.
 * onCreate must bind views before initData, because initData writes to them and starts the first
 * scrape.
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
import android.util.Log;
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
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.ChapterAdapter;
import unnamed.FavoriteManager;
import unnamed.EpisodeClickListener;
import unnamed.Movie;
import unnamed.Episode;
import unnamed.ApiConfig;
import unnamed.HttpClient;
import unnamed.AppUtils;

/**
 * Acts as its own click listener for the watch, favorite and comment views, and as the
 * EpisodeClickListener handed to the related-list adapter, so both kinds of taps arrive back here.
 */
public class InfoMovieActivity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener {

    private ImageView bgMovie, imgMovie, ivComment;
    private LinearLayout lnWatching, lnFavorite, lnInfo, lnComment, lnRelated;
    private TextView tvCategory, tvChapter, tvYear, tvContent, tvTotalChap, tvFav, tvMovieUpdating, tvComment;

    private ProgressBar pbLoading;
    /**
     * Results of the latest scrape: the background tasks write these and the UI-thread
     * onPostExecute reads them, so they are shared state between the two task classes and onClick.
     */
    private String imageUrl, coverUrl, firstInfo, year, kind, chapterCount, description, watchLink;
    private Movie video;
    private FavoriteManager favoriteStore;
    private boolean isFavorite;
    private SharedPreferences prefs;
    /**
     * Read once from shared preferences in loadPreferences; only the value 1 changes anything, in
     * applyNightTheme.
     */
    private int displayMode;
    private String movieTitle, movieLink, baseUrl;

    /**
     * The same list instance is handed to the adapter when it is created, so the first task clears
     * and refills it in place and then only has to call notifyDataSetChanged.
     */
    private ArrayList<Episode> relatedItems;
    private RecyclerView rvRelated;
    /**
     * Passed to the adapter as created and never filled here, so the adapter receives an empty
     * map.
     */
    private HashMap<String, String> relatedExtras;
    private LinearLayoutManager layoutManager;
    private ChapterAdapter relatedAdapter;
    /**
     * Position of the highlighted related entry: set from the page's element marked active, or
     * from the tapped position, and -1 when the page marks none.
     */
    private int selectedIndex;

    /**
     * Analytics tracker taken from MyApplication in onCreate; onResume depends on it being set
     * there first.
     */
    private Tracker tracker;

    /**
     * Uses private mode, so only this app reads the file; a missing key gives display mode 0, the
     * normal day look.
     */
    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Only recolors views when the mode is 1; any other value leaves the day colors set by the
     * layout and onCreate, so it must run after bindViews has filled lnInfo, lnComment, tvComment
     * and ivComment.
     */
    private void applyNightTheme(int displayMode) {
        // 1 = night mode
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            lnInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            lnComment.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvComment.setTextColor(getResources().getColor(R.color.colorGray));
            ivComment.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }


    /**
     * Must run before initData, applyNightTheme and bindListeners, since all three use the view
     * fields assigned here.
     */
    private void bindViews() {
        bgMovie = (ImageView) findViewById(R.id.bgMovie);
        imgMovie = (ImageView) findViewById(R.id.imgMovie);
        lnWatching = (LinearLayout) findViewById(R.id.lnWatching);
        lnFavorite = (LinearLayout) findViewById(R.id.lnFavorite);
        tvFav = (TextView) findViewById(R.id.tvFav);
        tvChapter = (TextView) findViewById(R.id.tvChapter);
        tvYear = (TextView) findViewById(R.id.tvYear);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvTotalChap = (TextView) findViewById(R.id.tvTotalChap);
        tvContent = (TextView) findViewById(R.id.tvContent);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        lnInfo = (LinearLayout) findViewById(R.id.lnInfo);

        tvMovieUpdating = (TextView) findViewById(R.id.tvMovieUpdating);
        lnRelated = (LinearLayout) findViewById(R.id.lnRelated);
        rvRelated = (RecyclerView) findViewById(R.id.rvRelated);

        tvComment = (TextView) findViewById(R.id.tvComment);
        ivComment = (ImageView) findViewById(R.id.ivComment);
        lnComment = (LinearLayout) findViewById(R.id.lnComment);

        // Horizontal, non-reversed layout, so related entries scroll sideways in one row.
        layoutManager = new LinearLayoutManager(InfoMovieActivity.this, LinearLayoutManager.HORIZONTAL, false);

        rvRelated.setLayoutManager(layoutManager);
        // A view cache size of 0 makes every off-screen row go through the adapter again when it
        // comes back, so a changed selected position is drawn on rebind.
        rvRelated.setItemViewCacheSize(0);
        rvRelated.hasFixedSize();
        rvRelated.setNestedScrollingEnabled(false);
    }

    /**
     * Reads the Movie from the "video" extra, shows the placeholder string in every info view,
     * sets the favorite button from stored state, then starts MovieInfoTask on the thread pool
     * with the entry's link.
     */
    private void initData() {
        video = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new FavoriteManager(this);
        relatedItems = new ArrayList<>();
        relatedExtras = new HashMap<>();

        movieTitle = video.getName();
        tvCategory.setText(R.string.updating);
        tvChapter.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChap.setText(R.string.updating);
        tvContent.setText(R.string.updating);

        baseUrl = ApiConfig.getBaseUrl(InfoMovieActivity.this);
        movieLink = video.getLink();
        // set title cho actionbar
        getSupportActionBar().setTitle(movieTitle);

        // Favorites are keyed by link, so the button label and background start in the state
        // matching what is stored and isFavorite mirrors it for onClick.
        if (favoriteStore.isFavorite(movieLink)) {
            tvFav.setText(R.string.remove_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            tvFav.setText(R.string.add_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }
        // Image and cover from the intent are kept; MovieInfoTask scrapes them only when these are
        // null or empty.
        imageUrl = video.getImage();
        coverUrl = video.getCover();
        // Info movie
        MovieInfoTask movieInfoTask = new MovieInfoTask();
        // The thread-pool executor lets this task run in parallel with any other AsyncTask instead
        // of queueing behind them on the serial executor.
        movieInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    /**
     * First load of the page: fills every info field, the image and cover only when the intent had
     * none, and the related list, then shows all of it in onPostExecute.
     */
    class MovieInfoTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Hides the info block and shows the spinner until onPostExecute reverses both.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        /**
         * Resets every result to the placeholder string first, so any field the page lacks, or any
         * field not reached before an exception, is shown as the placeholder rather than stale
         * data. Returns false when no network is available or when a parse or network exception
         * is printed.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Clearing first keeps a second run from appending the same related entries twice.
            relatedItems.clear();
            watchLink = "";
            firstInfo = getResources().getString(R.string.updating);
            year = getResources().getString(R.string.updating);
            kind = getResources().getString(R.string.updating);
            chapterCount = getResources().getString(R.string.updating);
            description = getResources().getString(R.string.updating);
            // Stays -1 unless a related anchor with class "active" is found below.
            selectedIndex = -1;

            try {
                // Checked before any request, so offline the task skips fetching and onPostExecute
                // shows the no-connection toast over the placeholder values.
                if (!AppUtils.isNetworkAvailable(InfoMovieActivity.this)) {
                    return false;
                }
                String htmlResult = HttpClient.getInstance().getHtml(params[0], null);
                Document document = Jsoup.parse(htmlResult);
                if (document != null) {
                    Element infoElement = document.getElementById("ah-pif");
                    if (infoElement != null) {
                        //imageUrl
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            // Takes the first img inside the thumbnail block; first() gives null
                            // when there is none, which leads to the fixed fallback image below.
                            Element img = infoElement.select("div.ah-pif-fthumbnail img").first();
                            if (img != null) {
                                String url = img.attr("src");
                                // With a base URL, an src outside it that carries a "url=" query
                                // is unwrapped to the text after "url=", and an src inside it is
                                // kept as is; any other src leaves imageUrl unchanged.
                                if (baseUrl != null && !baseUrl.isEmpty()) {
                                    if (!url.startsWith(baseUrl) && url.contains("url=")) {
                                        // The +4 skips the four characters of "url=" itself, so
                                        // for example "x.php?url=abc.jpg" becomes "abc.jpg".
                                        imageUrl = url.substring(url.indexOf("url=") + 4);
                                    } else if (url.startsWith(baseUrl)) {
                                        imageUrl = url;
                                    }
                                } else {
                                    // With no base URL configured the scraped src is not used at
                                    // all and the fixed fallback image is shown instead.
                                    imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                                }
                            } else {
                                // No thumbnail element on the page also falls back to the fixed
                                // image, so imgMovie always has something to load here.
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }

                        }

                        // coverUrl
                        if (coverUrl == null || coverUrl.isEmpty()) {
                            // Same unwrap-or-keep rule as the thumbnail, applied to the first img
                            // in the cover block.
                            Element cover = infoElement.select("div.ah-pif-fcover img").first();
                            if (cover != null) {
                                String url = cover.attr("src");
                                if (baseUrl != null && !baseUrl.isEmpty()) {
                                    if (!url.startsWith(baseUrl) && url.contains("url=")) {
                                        coverUrl = url.substring(url.indexOf("url=") + 4);
                                    } else if (url.startsWith(baseUrl)) {
                                        coverUrl = url;
                                    }
                                } else {
                                    coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                                }

                            } else {
                                coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }

                        // watchLink: Xem Phim
                        Element watch = infoElement.select("div.ah-pif-ftool a").first();
                        // Only the first link in the tool block is taken; when it is missing
                        // watchLink stays empty, which onPostExecute treats as not yet watchable.
                        if (watch != null) {
                            watchLink = watch.attr("href");
                        }

                        // get info movie (category, total chapter, year)
                        Elements movieInfos = infoElement.select("div.ah-pif-body div.ah-pif-fdetails ul li");
                        // Each detail line is "label: value" and only the text between the first
                        // and second colon is kept, with its leading space; for example "Kind:
                        // Action" splits into "Kind" and " Action", giving " Action".
                        if (movieInfos != null) {
                            // With four lines they are read in order as the first field, year,
                            // kind and episode count; any count other than four or five leaves all
                            // four at the placeholder.
                            if (movieInfos.size() == 4) {
                                String[] strFirst = movieInfos.get(0).text().split(":");
                                if (strFirst.length > 1) {
                                    firstInfo = strFirst[1];
                                } else {
                                    firstInfo = getResources().getString(R.string.updating);
                                }
                                String[] strYear = movieInfos.get(1).text().split(":");
                                if (strYear.length > 1) {
                                    year = strYear[1];
                                } else {
                                    year = getResources().getString(R.string.updating);
                                }
                                String[] strKind = movieInfos.get(2).text().split(":");
                                if (strKind.length > 1) {
                                    kind = strKind[1];
                                } else {
                                    kind = getResources().getString(R.string.updating);
                                }
                                String[] strTotalChapter = movieInfos.get(3).text().split(":");
                                if (strTotalChapter.length > 1) {
                                    chapterCount = strTotalChapter[1];
                                } else {
                                    chapterCount = getResources().getString(R.string.updating);
                                }
                            } else if (movieInfos.size() == 5) {
                                // With five lines the second one is skipped, so year, kind and
                                // count come from positions 2, 3 and 4 while the first field still
                                // comes from position 0.
                                String[] strFirst = movieInfos.get(0).text().split(":");
                                if (strFirst.length > 1) {
                                    firstInfo = strFirst[1];
                                } else {
                                    firstInfo = getResources().getString(R.string.updating);
                                }
                                String[] strYear = movieInfos.get(2).text().split(":");
                                if (strYear.length > 1) {
                                    year = strYear[1];
                                } else {
                                    year = getResources().getString(R.string.updating);
                                }
                                String[] strKind = movieInfos.get(3).text().split(":");
                                if (strKind.length > 1) {
                                    kind = strKind[1];
                                } else {
                                    kind = getResources().getString(R.string.updating);
                                }
                                String[] strTotalChapter = movieInfos.get(4).text().split(":");
                                if (strTotalChapter.length > 1) {
                                    chapterCount = strTotalChapter[1];
                                } else {
                                    chapterCount = getResources().getString(R.string.updating);
                                }
                            }
                        }
                        // description
                        Element decriptionElement = infoElement.select("div.ah-pif-fcontent p").first();
                        // Only the first paragraph of the content block is used as the
                        // description.
                        if (decriptionElement != null) {
                            description = decriptionElement.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }

                        // get related
                        Elements relatedElements = infoElement.select("div.ah-pif-relation a");
                        // Each anchor becomes an Episode whose link is the base URL plus "/phim/"
                        // plus the raw href, and whose name is the anchor text; list order matches
                        // page order, so the index i is also the adapter position.
                        if (relatedElements.size() > 0) {
                            for (int i = 0; i < relatedElements.size(); i++) {
                                Element element = relatedElements.get(i);
                                String link = baseUrl + "/phim/" + element.attr("href");
                                String nameEpisode = element.text();

                                // Only an exact class value of "active" counts; if several match,
                                // the last one wins because the loop keeps overwriting
                                // selectedIndex.
                                if (element.hasAttr("class") && element.attr("class").equals("active")) {
                                    selectedIndex = i;
                                }
                                Episode relatedItem = new Episode();
                                relatedItem.setName(nameEpisode);
                                relatedItem.setLink(link);
                                relatedItems.add(relatedItem);

                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure from fetch or parse lands here, and the fields keep whatever was set
                // before it, placeholder or already parsed.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread and pushes the scraped fields into the views and the Movie;
         * whatever fails inside the try, the spinner is hidden and the info block shown again
         * afterwards.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                // false comes from the offline check or a failed fetch or parse, and shows the
                // toast.
                if (!success) {
                    Toast.makeText(InfoMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                // A link that does not start with "http", including the empty default, shows the
                // updating notice and the plain button background; the button stays clickable, and
                // onClick decides what a tap does.
                if (watchLink == null || !watchLink.startsWith("http")) {
                    tvMovieUpdating.setVisibility(View.VISIBLE);
                    lnWatching.setBackgroundResource(R.drawable.bg_chapter_normal);
                } else {
                    tvMovieUpdating.setVisibility(View.GONE);
                    lnWatching.setBackgroundResource(R.drawable.bg_button_watching);
                }

                // Show Related
                if (relatedAdapter == null) {
                    // Created only on the first result and bound to the shared relatedItems and
                    // relatedExtras, with this activity as the click listener.
                    relatedAdapter = new ChapterAdapter(InfoMovieActivity.this, relatedItems, InfoMovieActivity.this, relatedExtras);
                    rvRelated.setAdapter(relatedAdapter);
                }

                // Marks the page's active entry, redraws the row and scrolls it into view; with no
                // active entry the position passed is -1.
                if (relatedAdapter != null) {
                    relatedAdapter.setSelectedPosition(selectedIndex);
                    relatedAdapter.notifyDataSetChanged();
                    rvRelated.scrollToPosition(selectedIndex);
                }

                // The whole related section is hidden when the page gave no related entries.
                if (relatedItems == null || relatedItems.size() <= 0) {
                    lnRelated.setVisibility(View.GONE);
                } else {
                    lnRelated.setVisibility(View.VISIBLE);
                }

                // Picasso shows bg_item_enable while loading and on error, and fit plus centerCrop
                // scale the image to the view's measured size.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().
                            centerCrop().into(imgMovie);
                }

                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get().load(coverUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().
                            centerCrop().into(bgMovie);
                }

                // Shows the scraped values, or the placeholder string for any the page did not
                // provide.
                tvCategory.setText(kind);
                tvChapter.setText(firstInfo);
                tvYear.setText(year);
                tvTotalChap.setText(chapterCount);
                tvContent.setText(description);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(movieTitle);
                }
                // After a successful load, writes the scraped data back into the same Movie that
                // onClick later stores in history or favorites and passes to PlayMovieActivity, so
                // those copies get the fuller data.
                if (success) {
                    video.setTitle(movieTitle);
                    video.setName(movieTitle);
                    video.setDescription(description);
                    video.setYear(year);
                    video.setImage(imageUrl);
                    video.setCover(coverUrl);
                    video.setKind(kind);
                    video.setChapter(chapterCount);
                    video.setLink(movieLink);
                }

            } catch (Exception e) {
                // Any failure while updating views is only logged, so the spinner and info block
                // below are still switched.
                Log.e("APP_LOG", "ERROR: " + e.toString());
            }
            // Placed outside the try so the loading state always ends, even when a view update
            // above threw.
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called by the adapter when a related entry is tapped: moves the highlight, makes the tapped
     * link the current movieLink used by history, favorites and comments, shows its stored favorite
     * state, and loads that page with VideoDetailTask.
     */
    @Override
    public void onRelatedItemClick(Episode item, int index) {
        // The tapped index is stored before the redraw so the adapter highlights the new entry at
        // once, before the page has loaded.
        selectedIndex = index;
        movieLink = item.getLink();
        isFavorite = favoriteStore.isFavorite(movieLink);
        tvFav.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
        lnFavorite.setBackgroundResource(isFavorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);
        if (relatedAdapter != null) {
            relatedAdapter.setSelectedPosition(selectedIndex);
            relatedAdapter.notifyDataSetChanged();
            rvRelated.scrollToPosition(selectedIndex);
        }
        // Info movie
        VideoDetailTask videoDetailTask = new VideoDetailTask();
        // Runs on the thread pool like the first task; the related list and adapter are left as
        // they are.
        videoDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getLink());
    }

    /**
     * Required by EpisodeClickListener; binding an entry needs no extra work on this screen.
     */
    @Override
    public void onRelatedItemBound(Episode item) {

    }

    /**
     * Reload for a tapped related entry: always scrapes image and cover and fills the info fields,
     * but leaves the related list, selectedIndex and movieTitle as they were.
     */
    class VideoDetailTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Same loading state as MovieInfoTask: spinner on, info block hidden until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        /**
         * Returns false when offline or when an exception is printed, like MovieInfoTask.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Image and cover are cleared first, unlike the first task, so the previous entry's
            // pictures are never kept for the new page; if the page yields nothing, the empty
            // values skip the Picasso loads and the views keep what they last showed.
            imageUrl = "";
            coverUrl = "";
            watchLink = "";
            firstInfo = getResources().getString(R.string.updating);
            year = getResources().getString(R.string.updating);
            kind = getResources().getString(R.string.updating);
            chapterCount = getResources().getString(R.string.updating);
            description = getResources().getString(R.string.updating);

            // Field extraction is the same as in MovieInfoTask, except that image and cover are
            // always taken from this page and the watch link uses a deeper selector.
            try {
                if (!AppUtils.isNetworkAvailable(InfoMovieActivity.this)) {
                    return false;
                }
                String htmlResult = HttpClient.getInstance().getHtml(params[0], null);
                Document document = Jsoup.parse(htmlResult);
                if (document != null) {
                    Element infoElement = document.getElementById("ah-pif");
                    if (infoElement != null) {
                        //imageUrl
                        Element img = infoElement.select("div.ah-pif-fthumbnail img").first();
                        // Same unwrap-or-keep rule as the first task: a src outside the base URL
                        // with "url=" is cut after those four characters, a src inside it is kept,
                        // and a missing element or base URL gives the fixed fallback image.
                        if (img != null) {
                            String url = img.attr("src");
                            if (baseUrl != null && !baseUrl.isEmpty()) {
                                if (!url.startsWith(baseUrl) && url.contains("url=")) {
                                    imageUrl = url.substring(url.indexOf("url=") + 4);
                                } else if (url.startsWith(baseUrl)) {
                                    imageUrl = url;
                                }
                            } else {
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        } else {
                            imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }

                        //coverUrl
                        Element cover = infoElement.select("div.ah-pif-fcover img").first();
                        // Cover follows the same rule as the thumbnail above.
                        if (cover != null) {
                            String url = cover.attr("src");
                            if (baseUrl != null && !baseUrl.isEmpty()) {
                                if (!url.startsWith(baseUrl) && url.contains("url=")) {
                                    coverUrl = url.substring(url.indexOf("url=") + 4);
                                } else if (url.startsWith(baseUrl)) {
                                    coverUrl = url;
                                }
                            } else {
                                coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        } else {
                            coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }

                        // watchLink: Xem Phim
                        Element watch = infoElement.select("div.ah-pif-ftool div.ah-float-left span a").first();
                        // The watch link is taken from an anchor inside a span in the left float
                        // of the tool block, a narrower path than the first task uses.
                        if (watch != null) {
                            watchLink = watch.attr("href");
                        }

                        // get info movie (category, total chapter, year)
                        Elements movieInfos = infoElement.select("div.ah-pif-body div.ah-pif-fdetails ul li");
                        // Four lines are read from positions 0 to 3, five lines from 0, 2, 3 and
                        // 4, and each keeps the text after the first colon; any other count leaves
                        // the placeholders.
                        if (movieInfos != null) {
                            if (movieInfos.size() == 4) {
                                String[] strFirst = movieInfos.get(0).text().split(":");
                                if (strFirst.length > 1) {
                                    firstInfo = strFirst[1];
                                } else {
                                    firstInfo = getResources().getString(R.string.updating);
                                }
                                String[] strYear = movieInfos.get(1).text().split(":");
                                if (strYear.length > 1) {
                                    year = strYear[1];
                                } else {
                                    year = getResources().getString(R.string.updating);
                                }
                                String[] strKind = movieInfos.get(2).text().split(":");
                                if (strKind.length > 1) {
                                    kind = strKind[1];
                                } else {
                                    kind = getResources().getString(R.string.updating);
                                }
                                String[] strTotalChapter = movieInfos.get(3).text().split(":");
                                if (strTotalChapter.length > 1) {
                                    chapterCount = strTotalChapter[1];
                                } else {
                                    chapterCount = getResources().getString(R.string.updating);
                                }
                            } else if (movieInfos.size() == 5) {
                                String[] strFirst = movieInfos.get(0).text().split(":");
                                if (strFirst.length > 1) {
                                    firstInfo = strFirst[1];
                                } else {
                                    firstInfo = getResources().getString(R.string.updating);
                                }
                                String[] strYear = movieInfos.get(2).text().split(":");
                                if (strYear.length > 1) {
                                    year = strYear[1];
                                } else {
                                    year = getResources().getString(R.string.updating);
                                }
                                String[] strKind = movieInfos.get(3).text().split(":");
                                if (strKind.length > 1) {
                                    kind = strKind[1];
                                } else {
                                    kind = getResources().getString(R.string.updating);
                                }
                                String[] strTotalChapter = movieInfos.get(4).text().split(":");
                                if (strTotalChapter.length > 1) {
                                    chapterCount = strTotalChapter[1];
                                } else {
                                    chapterCount = getResources().getString(R.string.updating);
                                }
                            }
                        }
                        // description
                        Element decriptionElement = infoElement.select("div.ah-pif-fcontent p").first();
                        if (decriptionElement != null) {
                            description = decriptionElement.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Updates the watch button first, then the pictures and text; the related section is not
         * touched, so the list built by the first task stays visible.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                Toast.makeText(InfoMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Same watchable test as the first task: only links starting with "http" give the
            // active button background.
            if (watchLink == null || !watchLink.startsWith("http")) {
                tvMovieUpdating.setVisibility(View.VISIBLE);
                lnWatching.setBackgroundResource(R.drawable.bg_chapter_normal);
            } else {
                tvMovieUpdating.setVisibility(View.GONE);
                lnWatching.setBackgroundResource(R.drawable.bg_button_watching);
            }
            // Errors while updating views are ignored here without logging, and the loading state
            // is still ended below.
            try {
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().
                            centerCrop().into(imgMovie);
                }
                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get().load(coverUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().
                            centerCrop().into(bgMovie);
                }
                tvCategory.setText(kind);
                tvChapter.setText(firstInfo);
                tvYear.setText(year);
                tvTotalChap.setText(chapterCount);
                tvContent.setText(description);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(movieTitle);
                }
                // movieTitle is not changed by this task, so the title written here is the one the
                // screen opened with, while the link and, when the load succeeded, description,
                // pictures and info come from the tapped page.
                if (success) {
                    video.setTitle(movieTitle);
                    video.setName(movieTitle);
                    video.setDescription(description);
                    video.setYear(year);
                    video.setImage(imageUrl);
                    video.setCover(coverUrl);
                    video.setKind(kind);
                    video.setChapter(chapterCount);
                }
                video.setLink(movieLink);
            } catch (Exception e) {
            }

            // Outside the try so the spinner always goes away and the info block always comes
            // back.
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches by comparing the clicked view with the stored fields; only the four views wired
     * in bindListeners can reach here.
     */
    @Override
    public void onClick(View v) {
        if (v == lnWatching) {
            // A missing or empty link, or one beginning with "javascript", shows the
            // episode-updating toast instead of playing; any other value goes on to history and
            // playback.
            if (watchLink == null || watchLink.isEmpty() || watchLink.startsWith("javascript")) {
                Toast.makeText(InfoMovieActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // action for watch
                if (favoriteStore.isInHistory(movieLink)) {
                    // An entry already in history only gets its time refreshed, keyed by
                    // movieLink, so the history holds one record per link with the latest watch
                    // time in milliseconds as a string.
                    favoriteStore.updateHistoryTime(movieLink, "" + System.currentTimeMillis());
                } else {
                    // A new history record takes the current time in milliseconds as its creation
                    // date before it is stored.
                    video.setDateCreate("" + System.currentTimeMillis());
                    favoriteStore.addHistory(video);
                }
                // The player receives the whole Movie under "video" and the scraped watch link
                // under "link".
                Intent playMovie = new Intent(this, PlayMovieActivity.class);
                playMovie.putExtra("video", video);
                playMovie.putExtra("link", watchLink);
                startActivity(playMovie);
            }


        } else if (v == lnFavorite) {
            // The flag is flipped before storing, so true here means the user just added the entry
            // and the button now offers removal.
            isFavorite = !isFavorite;

            if (isFavorite) {
                favoriteStore.addFavorite(video);
                tvFav.setText(R.string.remove_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);

            } else {
                // Removal is keyed by movieLink, which after a related tap is that entry's link,
                // matching the link written into the Movie in onPostExecute.
                favoriteStore.removeFavorite(movieLink);
                tvFav.setText(R.string.add_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == tvComment || v == ivComment) {
            openComments();
        }
    }

    /**
     * Order matters: preferences before the theme, views before data and listeners, and the theme
     * last so it overrides the day colors set here.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up any view by id.
        setContentView(R.layout.activity_info_movie);

        // Assumes the application object is MyApplication; onResume uses this tracker.
        tracker = ((MyApplication)getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Loads displayMode before applyNightTheme reads it.
        loadPreferences();
        bindViews();
        initData();
        bindListeners();
        // Applied last, after initData, so the night action-bar color replaces the primary color
        // set above.
        applyNightTheme(displayMode);
    }

    /**
     * Opens FbCommentsActivity for the current movieLink, which changes when a related entry is
     * tapped, with the Movie's name as the title.
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", video.getName());
        startActivity(intent);
    }

    /**
     * Only these four views report taps to onClick; the related rows reach this activity through
     * the adapter instead.
     */
    private void bindListeners() {
        lnWatching.setOnClickListener(this);
        lnFavorite.setOnClickListener(this);
        tvComment.setOnClickListener(this);
        ivComment.setOnClickListener(this);
    }

    /**
     * Every menu item, including the home/up arrow enabled in onCreate, closes the screen; the
     * item id is read but not used to choose.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a screen-view hit on every resume, so returning from the player or comments counts as
     * another view of this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is set on the tracker before the hit is built, so this hit and later
        // ones carry it.
        tracker.setScreenName("InfoMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
