/*
 * Shows the details of one title passed in as a serialized MediaItem under the "video" extra, and
 * lets the user play it, mark it as a favourite, open its comments or switch to one of its
 * episodes. onCreate reads the display mode, binds the views, fills the text fields with the
 * "updating" string and starts LoadMovieTask with the title's link. That task parses the page
 * under the element with id "ah-pif" into the activity's string fields and the episode list in the
 * background, then shows them on the main thread. Picking an episode through VideoItemListener
 * runs LoadDetailTask for the episode's link. Both tasks share the same fields and copy them back
 * into movie, which the watch button hands to PlayMovieActivity along with watchLink.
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
import com.dravato.datota.animetv.watchings.PlayMovieActivity;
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
import unnamed.AnimeDatabase;
import unnamed.VideoItemListener;
import unnamed.MediaItem;
import unnamed.Episode;
import unnamed.RemoteConfigKt;
import unnamed.HttpHelper;
import unnamed.AppUtils;

/**
 * Receives its own clicks and the episode picks from ChapterAdapter. Both background tasks are
 * inner classes that write this activity's fields directly, so at most one load's results should
 * be expected to be current.
 */
@SuppressWarnings("all")
public class InfoMovieActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener {

    private ImageView bgImage;
    private ImageView posterImage;
    private LinearLayout watchButton;
    private LinearLayout favoriteButton;
    private TextView favoriteText;

    // THÔNG TIN PHIM
    private TextView categoryText;
    private TextView chapterText;
    private TextView yearText;
    private TextView contentText;
    private TextView totalChapterText;
    private TextView updatingText;

    private LinearLayout relatedLayout;
    private RecyclerView relatedList;
    private LinearLayoutManager relatedLayoutManager;
    private ChapterAdapter relatedAdapter;

    private LinearLayout infoLayout;
    private ProgressBar loadingBar;
    /**
     * Comes from the launching intent and is changed in place by both tasks. It is the object
     * stored in history and favourites and passed on to the player.
     */
    private MediaItem movie;
    /**
     * Holds the favourite and history records. All lookups are keyed on movieLink, not on any id
     * inside movie.
     */
    private AnimeDatabase favoriteStore;
    /**
     * This same list instance is handed to ChapterAdapter once, so LoadMovieTask clears and
     * refills it rather than replacing it.
     */
    private ArrayList<Episode> relatedItems;
    /**
     * Passed to ChapterAdapter as is; nothing in this class adds entries to it.
     */
    private HashMap<String, String> extras;


    /**
     * Tracks whether movieLink is currently stored as a favourite, and drives both the button text
     * and its background.
     */
    private boolean favorite;
    private LinearLayout commentLayout;
    private TextView commentText;
    private ImageView commentIcon;
    /**
     * Position of the episode marked "active" on the page, or the one the user picked; it is -1
     * when no link carried that class.
     */
    private int episodeIndex;
    /**
     * Domain from remote config. It decides which image sources are accepted, and it prefixes
     * every episode link.
     */
    private String baseUrl;


    private String title;
    /**
     * Starts as the link of the passed title and is replaced by an episode link in onItemSelected.
     * Later favourite, history and comment actions therefore use whichever page was loaded last.
     */
    private String movieLink;
    private String chapterInfo;
    private String imageUrl;
    private String coverUrl;
    private String yearInfo;
    private String categoryInfo;
    private String totalChapterInfo;
    private String description;
    /**
     * The href of the watch anchor, or "" before and after a load that found none. Only a value
     * starting with "http" styles the button as playable.
     */
    private String watchLink;

    private Tracker tracker;
    private SharedPreferences preferences;
    /**
     * Only 1 switches to night colours; 0 is the default when the preference is missing.
     */
    private int displayMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_movie);

        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Day colour is set first; applyNightMode later replaces it when night mode is on.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // The order matters. The preference must be read before applyNightMode uses it, and
        // bindViews must run before loadMovie and applyNightMode touch the views.
        loadPreferences();
        bindViews();
        loadMovie();
        setListeners();
        applyNightMode(displayMode);
    }

    private void loadPreferences() {
        preferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // A missing key gives 0, so a fresh install shows the day colours.
        displayMode = preferences.getInt("display_mode", 0);
    }

    /**
     * There is no else branch: any value other than 1 keeps the colours from the layout and from
     * onCreate.
     */
    private void applyNightMode(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is sent on every resume, so returning from the player or from the comments
        // counts again.
        tracker.setScreenName("InfoMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {

        bgImage = findViewById(R.id.bgMovie);
        posterImage = findViewById(R.id.imgMovie);
        watchButton = findViewById(R.id.lnWatching);
        favoriteButton = findViewById(R.id.lnFavorite);
        favoriteText = findViewById(R.id.tvFav);

        chapterText = findViewById(R.id.tvChapter);
        yearText = findViewById(R.id.tvYear);
        categoryText = findViewById(R.id.tvCategory);
        totalChapterText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        infoLayout = findViewById(R.id.lnInfo);
        updatingText = findViewById(R.id.tvMovieUpdating);

        relatedLayout = findViewById(R.id.lnRelated);
        relatedList = findViewById(R.id.rvRelated);

        commentText = findViewById(R.id.tvComment);
        commentIcon = findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);

        // Episodes scroll sideways inside the page.
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // A cache size of 0 keeps no detached rows in the extra cache, so scrolled-off rows are
        // rebound when they come back.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        // Stops the list from taking part in the parent's nested scrolling, so a vertical scroll
        // moves the whole page.
        relatedList.setNestedScrollingEnabled(false);
    }

    private void loadMovie() {
        // The launcher must put a MediaItem under "video"; the code below dereferences it without
        // a check.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedItems = new ArrayList<>();
        extras = new HashMap<>();

        // title is taken only from the passed item here and is never replaced by parsed text.
        title = movie.getName();
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        // These placeholders are visible until the first task finishes and replaces them.
        contentText.setText(R.string.updating);

        baseUrl = RemoteConfigKt.getDomain(this);
        movieLink = movie.getLink();

        getSupportActionBar().setTitle(title);
        // The initial favourite state comes from the database and is keyed on the title's own
        // link.
        if (favoriteStore.isFavorite(movieLink)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            favorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            favorite = false;
        }
        // Keeping the passed image and cover means fetchMovie parses them from the page only when
        // these are null or empty.
        imageUrl = movie.getImage();
        coverUrl = movie.getCover();

        LoadMovieTask loadMovieTask = new LoadMovieTask();
        // Uses the thread pool executor, so this load is not queued behind other AsyncTasks on the
        // default serial executor.
        loadMovieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieLink);
    }

    private void setListeners() {
        watchButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == watchButton) {
            // A missing or empty link, or one starting with "javascript", means the page has no
            // playable episode yet, so only a toast is shown.
            if (watchLink == null || watchLink.isEmpty() || watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // An existing history entry only gets a new timestamp in epoch milliseconds as a
                // string; otherwise movie gets that timestamp as its creation date and is added.
                if (favoriteStore.isInHistory(movieLink)) {
                    favoriteStore.updateHistoryDate(movieLink, System.currentTimeMillis() + "");
                } else {
                    movie.setDateCreate(System.currentTimeMillis() + "");
                    favoriteStore.addHistory(movie);
                }
                Intent intent = new Intent(this, PlayMovieActivity.class);
                // At this point movie carries the fields copied in by the last showMovie or
                // showDetail.
                intent.putExtra("video", movie);
                intent.putExtra("link", watchLink);
                startActivity(intent);
            }
        } else if (view == favoriteButton) {
            // The flag is flipped first, so the branch taken is the new state. Adding stores the
            // whole movie, while removing needs only the link.
            favorite = !favorite;
            if (favorite) {
                favoriteStore.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteStore.removeFavorite(movieLink);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (view == commentText) {
            openComments();
        } else if (view == commentIcon) {
            openComments();
        }
    }

    private void openComments() {
        Intent intent = new Intent(InfoMovieActivity.this, FbCommentsActivity.class);
        // Comments are keyed on movieLink, so after an episode pick they belong to that episode's
        // page.
        intent.putExtra("url", movieLink);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The item id is not checked: every item, including the up arrow enabled in onCreate,
        // closes the screen.
        menuItem.getItemId();
        finish();
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Called by ChapterAdapter with the tapped position. It moves the highlight and scroll at
     * once, then loads the episode page; relatedItems is kept as it is.
     */
    @Override
    public void onItemSelected(Episode episode, int position) {
        episodeIndex = position;
        // From here on, favourites, history, comments and the player all use the episode link.
        movieLink = episode.getLink();
        favorite = favoriteStore.isFavorite(movieLink);
        favoriteText.setText(favorite ? R.string.remove_favorite : R.string.add_favorite);
        favoriteButton.setBackgroundResource(favorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);
        if (relatedAdapter != null) {
            relatedAdapter.setCurrentIndex(episodeIndex);
            relatedAdapter.notifyDataSetChanged();
            relatedList.scrollToPosition(episodeIndex);
        }
        LoadDetailTask loadDetailTask = new LoadDetailTask();
        loadDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    /**
     * The overload without a position is empty, so picks that arrive through it change nothing.
     */
    @Override
    public void onItemSelected(Episode episode) {

    }

    /**
     * Runs fetchMovie on a pool thread and showMovie on the main thread. onPreExecute hides the
     * info block behind the spinner, and showMovie reverses that at its end.
     */
    @SuppressWarnings("all")
    class LoadMovieTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchMovie(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showMovie(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        /**
         * Returns false when there is no network or when the request or parse fails, which
         * leaves the placeholder values set at the top.
         */
        protected Boolean fetchMovie(String... strings) {
            // Clearing first means a page with no episode links leaves the list empty instead of
            // keeping older entries.
            relatedItems.clear();

            watchLink = "";
            chapterInfo = getResources().getString(R.string.updating);
            yearInfo = getResources().getString(R.string.updating);
            categoryInfo = getResources().getString(R.string.updating);
            totalChapterInfo = getResources().getString(R.string.updating);
            description = getResources().getString(R.string.updating);
            // -1 stays when no episode link has the class "active".
            episodeIndex = -1;
            try {
                if (!AppUtils.isNetworkAvailable(InfoMovieActivity.this)) return false;
                // Connect to the web site
                String response = HttpHelper.getInstance().getResponse(strings[0], null);
                Document document = Jsoup.parse(response);
                if (document != null) {
                    // Everything is read under the element with id "ah-pif"; if the page lacks it,
                    // only the reset values remain.
                    Element ahPifElement = document.getElementById("ah-pif");
                    if (ahPifElement != null) {
                        // Skipped when the passed MediaItem already had a poster.
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            Element imgHeadElement = ahPifElement.select("div.ah-pif-fthumbnail img").first();
                            if (imgHeadElement != null) {
                                String tempStr = imgHeadElement.attr("src");
                                // Without a domain the fixed fallback image is used, whatever the
                                // page offers.
                                if (baseUrl == null || baseUrl.isEmpty()) {
                                    imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                                } else {
                                    // Proxied image links carry the real address after "url="
                                    if (!tempStr.startsWith(baseUrl) && tempStr.contains("url=")) {
                                        // For a src of "p?url=abc.jpg", indexOf returns 2, adding
                                        // 4 skips the "url=" text to give 6, and substring(6)
                                        // yields "abc.jpg".
                                        int index = tempStr.indexOf("url=") + 4;
                                        imageUrl = tempStr.substring(index);
                                    } else if (tempStr.startsWith(baseUrl)) {
                                        imageUrl = tempStr;
                                    }
                                }
                            } else {
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }

                        // The cover follows the same rules as the poster, read from the fcover
                        // block.
                        if (coverUrl == null || coverUrl.isEmpty()) {
                            Element imgCoverElement = ahPifElement.select("div.ah-pif-fcover img").first();
                            if (imgCoverElement != null) {
                                String tempCoverStr = imgCoverElement.attr("src");
                                if (baseUrl == null || baseUrl.isEmpty()) {
                                    coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                                } else {
                                    if (!tempCoverStr.startsWith(baseUrl) && tempCoverStr.contains("url=")) {
                                        int index = tempCoverStr.indexOf("url=") + 4;
                                        coverUrl = tempCoverStr.substring(index);
                                    } else if (tempCoverStr.startsWith(baseUrl)) {
                                        coverUrl = tempCoverStr;
                                    }
                                }
                            } else {
                                coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }

                        // Takes the first anchor anywhere in the tool block; LoadDetailTask uses a
                        // narrower selector for episode pages.
                        Element watchingElement = ahPifElement.select("div.ah-pif-ftool a").first();
                        if (watchingElement != null) {
                            watchLink = watchingElement.attr("href");
                        }

                        // Each row reads "label: value", and element 1 of the split is kept. For
                        // example, "A: b" gives " b" with its leading space, and "A: b:c" gives
                        // only " b".
                        Elements paramsElement = ahPifElement.select("div.ah-pif-body div.ah-pif-fdetails ul li");
                        if (paramsElement != null) {
                            // With four rows they map in order to chapter, year, category and
                            // total. With five, row 1 is skipped. Any other count leaves all four
                            // placeholders.
                            if (paramsElement.size() == 4) {
                                String[] chapterParts = paramsElement.get(0).text().split(":");
                                if (chapterParts.length > 1) {
                                    chapterInfo = chapterParts[1];
                                } else {
                                    chapterInfo = getResources().getString(R.string.updating);
                                }
                                String[] yearParts = paramsElement.get(1).text().split(":");
                                if (yearParts.length > 1) {
                                    yearInfo = yearParts[1];
                                } else {
                                    yearInfo = getResources().getString(R.string.updating);
                                }
                                String[] catParts = paramsElement.get(2).text().split(":");
                                if (catParts.length > 1) {
                                    categoryInfo = catParts[1];
                                } else {
                                    categoryInfo = getResources().getString(R.string.updating);
                                }
                                String[] totalChaps = paramsElement.get(3).text().split(":");
                                if (totalChaps.length > 1) {
                                    totalChapterInfo = totalChaps[1];
                                } else {
                                    totalChapterInfo = getResources().getString(R.string.updating);
                                }
                            } else if (paramsElement.size() == 5) {
                                String[] chapterParts = paramsElement.get(0).text().split(":");
                                if (chapterParts.length > 1) {
                                    chapterInfo = chapterParts[1];
                                } else {
                                    chapterInfo = getResources().getString(R.string.updating);
                                }
                                String[] yearParts = paramsElement.get(2).text().split(":");
                                if (yearParts.length > 1) {
                                    yearInfo = yearParts[1];
                                } else {
                                    yearInfo = getResources().getString(R.string.updating);
                                }
                                String[] catParts = paramsElement.get(3).text().split(":");
                                if (catParts.length > 1) {
                                    categoryInfo = catParts[1];
                                } else {
                                    categoryInfo = getResources().getString(R.string.updating);
                                }
                                String[] totalChaps = paramsElement.get(4).text().split(":");
                                if (totalChaps.length > 1) {
                                    totalChapterInfo = totalChaps[1];
                                } else {
                                    totalChapterInfo = getResources().getString(R.string.updating);
                                }
                            }
                        }

                        // Only the first paragraph of the content block becomes the description.
                        Element descriptionElement = ahPifElement.select("div.ah-pif-fcontent p").first();
                        if (descriptionElement != null) {
                            description = descriptionElement.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }

                        Elements episodeElements = ahPifElement.select("div.ah-pif-relation a");
                        if (episodeElements.size() > 0) {
                            for (int i = 0; i < episodeElements.size(); i++) {
                                Element episodeElement = episodeElements.get(i);
                                // The href is appended after baseUrl and "/phim/". For example,
                                // "ep-2.html" becomes baseUrl + "/phim/ep-2.html".
                                String episodeLink = baseUrl + "/phim/" + episodeElement.attr("href");
                                String episodeName = episodeElement.text();
                                // Only a class attribute exactly equal to "active" matches. If
                                // several match, the last index wins.
                                if (episodeElement.hasAttr("class") && episodeElement.attr("class").equals("active")) {
                                    episodeIndex = i;
                                }
                                Episode ep = new Episode();
                                ep.setName(episodeName);
                                ep.setLink(episodeLink);
                                relatedItems.add(ep);
                            }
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
         * Runs on the main thread after fetchMovie. Even when there is no network it goes on to
         * show the placeholders and reveal the info block.
         */
        @SuppressWarnings("all")
        protected void showMovie(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success) {
                    Toast.makeText(InfoMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                // The button gets the playable style only for an "http" link; otherwise the
                // "updating" notice is shown.
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // The adapter is built once around relatedItems. Later loads only refresh it
                // through notifyDataSetChanged.
                if (relatedAdapter == null) {
                    relatedAdapter = new ChapterAdapter(InfoMovieActivity.this, relatedItems, InfoMovieActivity.this, extras);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedAdapter != null) {
                    // Passes episodeIndex as it is, including -1 when nothing is active.
                    relatedAdapter.setCurrentIndex(episodeIndex);
                    relatedAdapter.notifyDataSetChanged();
                    relatedList.scrollToPosition(episodeIndex);
                }

                // The whole episode row is hidden when the page listed no episodes.
                if (relatedItems != null && relatedItems.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }
                // Loads are skipped for a null or empty URL; a failed load shows the same drawable
                // as the placeholder.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop()
                            .into(posterImage);
                }
                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get().load(coverUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop()
                            .into(bgImage);
                }

                categoryText.setText(categoryInfo);
                chapterText.setText(chapterInfo);
                yearText.setText(yearInfo);
                totalChapterText.setText(totalChapterInfo);
                contentText.setText(description);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                // After a successful load, copies the shown values into movie so that history,
                // favourites and the player receive them. The name and title are both the passed name.
                if (success) {
                    movie.setTitle(title);
                    movie.setName(title);
                    movie.setDescription(description);
                    movie.setYear(yearInfo);
                    movie.setImage(imageUrl);
                    movie.setCover(coverUrl);
                    movie.setKind(categoryInfo);
                    movie.setChapter(totalChapterInfo);
                    movie.setLink(movieLink);
                }
            } catch (Exception e) {
                Log.e("MOVIE_INFO", "ERROR: " + e.toString());
            }

            // Always reached, so the info block is visible after every load, successful or not.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same pattern as LoadMovieTask for one episode's page. It leaves relatedItems and
     * episodeIndex alone, so the list and the highlight set in onItemSelected stay.
     */
    @SuppressWarnings("all")
    class LoadDetailTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchDetail(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showDetail(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        /**
         * Returns false without network or when the request or parse fails.
         */
        protected Boolean fetchDetail(String... strings) {

            // Both images are cleared unconditionally, so every episode page supplies its own
            // poster and cover, unlike the first load, which keeps passed ones.
            imageUrl = "";
            coverUrl = "";
            watchLink = "";
            chapterInfo = getResources().getString(R.string.updating);
            yearInfo = getResources().getString(R.string.updating);
            categoryInfo = getResources().getString(R.string.updating);
            totalChapterInfo = getResources().getString(R.string.updating);
            description = getResources().getString(R.string.updating);

            try {
                if (!AppUtils.isNetworkAvailable(InfoMovieActivity.this)) return false;
                // Connect to the web site
                String response = HttpHelper.getInstance().getResponse(strings[0], null);
                Document document = Jsoup.parse(response);
                if (document != null) {
                    Element ahPifElement = document.getElementById("ah-pif");

                    if (ahPifElement != null) {
                        Element imgHeadElement = ahPifElement.select("div.ah-pif-fthumbnail img").first();
                        if (imgHeadElement != null) {
                            String tempStr = imgHeadElement.attr("src");
                            if (baseUrl == null || baseUrl.isEmpty()) {
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            } else {
                                if (!tempStr.startsWith(baseUrl) && tempStr.contains("url=")) {
                                    int index = tempStr.indexOf("url=") + 4;
                                    imageUrl = tempStr.substring(index);
                                } else if (tempStr.startsWith(baseUrl)) {
                                    imageUrl = tempStr;
                                }
                            }
                        } else {
                            imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }
                        Element imgCoverElement = ahPifElement.select("div.ah-pif-fcover img").first();
                        if (imgCoverElement != null) {
                            String tempCoverStr = imgCoverElement.attr("src");
                            if (baseUrl == null || baseUrl.isEmpty()) {
                                coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            } else {
                                if (!tempCoverStr.startsWith(baseUrl) && tempCoverStr.contains("url=")) {
                                    int index = tempCoverStr.indexOf("url=") + 4;
                                    coverUrl = tempCoverStr.substring(index);
                                } else if (tempCoverStr.startsWith(baseUrl)) {
                                    coverUrl = tempCoverStr;
                                }
                            }
                        } else {
                            coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }

                        // On episode pages the watch link is the anchor inside a span in the
                        // left-floated block.
                        Element watchingElement = ahPifElement.select("div.ah-pif-ftool div.ah-float-left span a").first();
                        if (watchingElement != null) {
                            watchLink = watchingElement.attr("href");
                        }


                        // The rows use the same four- or five-row mapping as in fetchMovie.
                        Elements paramsElement = ahPifElement.select("div.ah-pif-body div.ah-pif-fdetails ul li");
                        if (paramsElement != null) {
                            if (paramsElement.size() == 4) {
                                String[] chapterParts = paramsElement.get(0).text().split(":");
                                if (chapterParts.length > 1) {
                                    chapterInfo = chapterParts[1];
                                } else {
                                    chapterInfo = getResources().getString(R.string.updating);
                                }
                                String[] yearParts = paramsElement.get(1).text().split(":");
                                if (yearParts.length > 1) {
                                    yearInfo = yearParts[1];
                                } else {
                                    yearInfo = getResources().getString(R.string.updating);
                                }
                                String[] catParts = paramsElement.get(2).text().split(":");
                                if (catParts.length > 1) {
                                    categoryInfo = catParts[1];
                                } else {
                                    categoryInfo = getResources().getString(R.string.updating);
                                }
                                String[] totalChaps = paramsElement.get(3).text().split(":");
                                if (totalChaps.length > 1) {
                                    totalChapterInfo = totalChaps[1];
                                } else {
                                    totalChapterInfo = getResources().getString(R.string.updating);
                                }
                            } else if (paramsElement.size() == 5) {
                                String[] chapterParts = paramsElement.get(0).text().split(":");
                                if (chapterParts.length > 1) {
                                    chapterInfo = chapterParts[1];
                                } else {
                                    chapterInfo = getResources().getString(R.string.updating);
                                }
                                String[] yearParts = paramsElement.get(2).text().split(":");
                                if (yearParts.length > 1) {
                                    yearInfo = yearParts[1];
                                } else {
                                    yearInfo = getResources().getString(R.string.updating);
                                }
                                String[] catParts = paramsElement.get(3).text().split(":");
                                if (catParts.length > 1) {
                                    categoryInfo = catParts[1];
                                } else {
                                    categoryInfo = getResources().getString(R.string.updating);
                                }
                                String[] totalChaps = paramsElement.get(4).text().split(":");
                                if (totalChaps.length > 1) {
                                    totalChapterInfo = totalChaps[1];
                                } else {
                                    totalChapterInfo = getResources().getString(R.string.updating);
                                }
                            }
                        }

                        Element descriptionElement = ahPifElement.select("div.ah-pif-fcontent p").first();
                        if (descriptionElement != null) {
                            description = descriptionElement.text();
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
         * Runs on the main thread. The watch button state is set outside the try, so it changes
         * even if image or text updates fail.
         */
        protected void showDetail(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                Toast.makeText(InfoMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            if (watchLink != null && watchLink.startsWith("http")) {
                updatingText.setVisibility(View.GONE);
                watchButton.setBackgroundResource(R.drawable.bg_button_watching);
            } else {
                updatingText.setVisibility(View.VISIBLE);
                watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
            }

            try {
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop()
                            .into(posterImage);
                }

                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get().load(coverUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop()
                            .into(bgImage);
                }

                categoryText.setText(categoryInfo);
                chapterText.setText(chapterInfo);
                yearText.setText(yearInfo);
                totalChapterText.setText(totalChapterInfo);
                contentText.setText(description);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                // After an episode pick, movie now carries that episode's link and, when the load
                // succeeded, its parsed fields while keeping the original name.
                if (success) {
                    movie.setTitle(title);
                    movie.setName(title);
                    movie.setDescription(description);
                    movie.setYear(yearInfo);
                    movie.setImage(imageUrl);
                    movie.setCover(coverUrl);
                    movie.setKind(categoryInfo);
                    movie.setChapter(totalChapterInfo);
                }
                movie.setLink(movieLink);
            } catch (Exception e) {
            }

            // Always reached, after the try ends, even when an exception is silently dropped.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
