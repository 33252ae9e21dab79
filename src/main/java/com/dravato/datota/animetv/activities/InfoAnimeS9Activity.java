/*
 * Shows the detail page for one anime handed over in the launching intent, and lets the user watch
 * it, mark it as a favorite or open its comments. onCreate loads the display mode, binds views,
 * shows placeholder text and favorite state, then starts EpisodeLoadTask on the anime's page link.
 * Both background tasks fetch HTML through ApiClient and parse it with Jsoup into the activity's
 * shared string fields. Their onPostExecute copies those fields into the views, loads the poster
 * and cover with Picasso and writes them back onto the same AnimeItem. Later clicks read that
 * item, and selecting an episode runs DetailLoadTask on the episode link.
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

import unnamed.AnimeItem;
import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.ChapterAdapter;
import unnamed.EpisodeClickListener;
import unnamed.EpisodeItem;
import unnamed.LinkHelper;
import unnamed.WatchHistoryStore;

/**
 * Acts as its own click listener for the watch, favorite and comment views, and as the episode
 * listener that ChapterAdapter calls back into.
 */
public class InfoAnimeS9Activity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener {
   private ImageView bgImage;
    private ImageView posterImage;
    private LinearLayout watchingLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout commentLayout;
    private TextView favoriteText;
    private TextView chapterText;
    private TextView yearText;
    private TextView categoryText;
    private TextView totalChapterText;
    private TextView contentText;
    private LinearLayout infoLayout;
    private TextView updatingText;
    private RecyclerView relatedList;
    private LinearLayoutManager relatedLayoutManager;
    private ChapterAdapter relatedAdapter;
    private ProgressBar loadingBar;
    private LinearLayout relatedLayout;
    private TextView commentText;
    private ImageView commentIcon;
    private SharedPreferences prefs;
    /**
     * Display mode read from preferences; only the value 1 switches on the night colors in
     * applyNightTheme, and any other value keeps the default look.
     */
    private int displayMode;
    /**
     * Backs the horizontal episode list; the same list instance is handed to ChapterAdapter, and
     * EpisodeLoadTask clears it at the start of each run.
     */
    private ArrayList<EpisodeItem> episodes;
    private HashMap<String, String> episodeStates;
    private Tracker tracker;
    /**
     * Starts as the anime's link from the intent and is replaced by an episode link in
     * onEpisodeSelected; it is the key for favorites and history, the comments URL, and the link
     * written back onto video.
     */
    private String pageUrl;

    /**
     * Scraped play link. Only values starting with "http" light up the watch button, and values
     * starting with "javascript" are refused in onClick.
     */
    private String watchLink;
    private String animeName;
    private String imageUrl;
    private String coverUrl;
    private String chapterCount;
    private String year;
    private String category;
    private String totalChapters;
    private String description;
    private String imageHost;
    /**
     * Index highlighted in the episode list; EpisodeLoadTask sets it to -1 so that no episode is
     * marked.
     */
    private int selectedIndex;
    private AnimeItem video;
    private WatchHistoryStore favoriteDatabase;
    /**
     * Mirrors whether pageUrl is stored as a favorite; set in initData and flipped on every
     * favorite click before the store is changed.
     */
    private boolean isFavorite;

    /**
     * Reads the saved display mode from the app's private preferences, defaulting to 0 (normal
     * theme) when nothing is stored.
     */
    private void loadPreferences() {

        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);

        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Recolors the action bar, info panel and comment row for night mode. It reads bound views, so
     * it must run after bindViews, and it is a no-op for every mode except 1.
     */
    private void applyNightTheme(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
             infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    /**
     * Looks up every view used later and sets the episode list to scroll horizontally. All other
     * methods assume these fields are non-null, so this must run before initData.
     */
    private void bindViews() {
        bgImage = (ImageView) findViewById(R.id.bgMovie);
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
        updatingText = (TextView) findViewById(R.id.tvMovieUpdating);
        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        relatedList = (RecyclerView) findViewById(R.id.rvRelated);
        commentText = (TextView) findViewById(R.id.tvComment);
        commentIcon = (ImageView) findViewById(R.id.ivComment);
        commentLayout = (LinearLayout) findViewById(R.id.lnComment);
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // A view cache size of 0 makes the list rebind items from the adapter each time they
        // scroll back into view.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        // Turning off nested scrolling lets the horizontal list sit inside the page's scrolling
        // content without taking over its vertical scroll.
        relatedList.setNestedScrollingEnabled(false);
    }

    /**
     * Requires a serializable "video" extra; without it video is null and the first getName call
     * throws. It shows placeholder text until a task fills real values, then starts the first page
     * load.
     */
    private void initData() {
        video = (AnimeItem) getIntent().getSerializableExtra("video");
        favoriteDatabase = new WatchHistoryStore(this);
        episodes = new ArrayList<>();
        episodeStates = new HashMap<>();
        animeName = video.getName();
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        // The image host decides in DetailLoadTask which poster and cover links are used as they
        // are and which are unwrapped.
        imageHost = LinkHelper.getImageHost(this);
        pageUrl = video.getLink();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(animeName);
        }
        // Favorite state is looked up by the page link, so the button label and background match
        // what WatchHistoryStore already holds.
        if (favoriteDatabase.hasFavorite(pageUrl)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }
        // Poster and cover start from the intent's values; EpisodeLoadTask never overwrites these
        // two fields, so they are what it loads.
        imageUrl = video.getImage();
        coverUrl = video.getCover();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new EpisodeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
    }

    private void setClickListeners() {

        watchingLayout.setOnClickListener(this);

        favoriteLayout.setOnClickListener(this);

        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    /**
     * Passes the current pageUrl, which may be an episode link after a selection, together with
     * the anime's name as the title.
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", pageUrl);
        intent.putExtra("title", video.getName());
        startActivity(intent);
    }

    @Override
    public void onEpisodeClicked(EpisodeItem item) {
    }

    /**
     * Highlights the tapped episode, scrolls it into view, and reloads the detail fields from that
     * episode's page. pageUrl is switched first, so later history, favorite and comment actions
     * use the episode link.
     */
    @Override
    public void onEpisodeSelected(EpisodeItem item, int position) {
        selectedIndex = position;
        pageUrl = item.getLink();
        if (relatedAdapter != null) {
            relatedAdapter.setSelectedPosition(selectedIndex);
            relatedAdapter.notifyDataSetChanged();
            relatedList.scrollToPosition(selectedIndex);
        }
        new DetailLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getLink());
    }

    /**
     * Dispatches by view identity. For watching, it records history before launching the player.
     * For the favorite button, it toggles the flag and then updates the store and the button look.
     * Both comment views open the same comments screen.
     */
    @Override
    public void onClick(View view) {
        if (view == watchingLayout) {
            // A "javascript" link is treated as an episode not yet available: a short toast is
            // shown and no history is written. Any other value, including an empty one, goes on to
            // the player.
            if (watchLink != null && watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                return;
            }
            // An existing history entry only gets its date refreshed; otherwise the item is
            // stamped with the current time in milliseconds, as a string, and added. This gives
            // one entry per pageUrl.
            if (favoriteDatabase.hasHistory(pageUrl)) {
                favoriteDatabase.updateHistoryDate(pageUrl, "" + System.currentTimeMillis());
            } else {
                video.setDateCreate("" + System.currentTimeMillis());
                favoriteDatabase.addHistory(video);
            }
            Intent intent = new Intent(this, PlayAnimeS9Activity.class);
            intent.putExtra("video", video);
            intent.putExtra("link", watchLink);
            startActivity(intent);
        } else if (view == this.favoriteLayout) {
            // The flag is flipped before acting. For example, false becomes true, so the item is
            // added, the label changes to "remove", and the early return skips the removal steps
            // below.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteDatabase.addFavorite(video);
                favoriteText.setText(R.string.remove_favorite);
                this.favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                return;
            }
            // Removal is keyed by pageUrl, while adding stores the whole video item, whose link
            // was set from pageUrl by the last finished task.
            favoriteDatabase.removeFavorite(pageUrl);
            favoriteText.setText(R.string.add_favorite);
            this.favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
        } else if (view == commentText || view == commentIcon) {
            openComments();
        }
    }

    /**
     * Order matters: the tracker must exist before onResume sends a hit, and views must be bound
     * before initData fills them and applyNightTheme recolors them. The theme goes last so its
     * colors override the primary color set just above.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_movie);
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        loadPreferences();
        bindViews();
        initData();
        setClickListeners();
        applyNightTheme(displayMode);
    }

    /**
     * The item id is ignored, so any menu item, including the Up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a screen view hit each time the activity resumes, not only on first creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("InfoAnimeS9Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Loads one episode page laid out under the "ah-pif" element and fills the detail fields from
     * it. It shows the spinner while it runs and the info panel afterwards.
     */
    class DetailLoadTask extends AsyncTask<String, Void, Boolean> {
        private DetailLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Clearing every field first means that anything missing on the new page shows as
            // empty instead of carrying over from the previous page.
            imageUrl = "";
            coverUrl = "";
            watchLink = "";
            chapterCount = "";
            year = "";
            category = "";
            totalChapters = "";
            description = "";
            try {
                // Returns false only when there is no network. Parse or fetch exceptions are
                // printed and still end in true, with whatever fields were set by then.
                if (!AppUtils.isNetworkAvailable(InfoAnimeS9Activity.this)) {
                    return Boolean.valueOf(false);
                }
                Elements items;
                Element item;
                String link;
                String[] splitting;
                Document documentMovie = Jsoup.parse(ApiClient.getInstance().getHtml(params[0], null));
                if (documentMovie != null) {
                    Element elementDetail = documentMovie.getElementById("ah-pif");
                    if (elementDetail != null) {
                        item = elementDetail.select("div.ah-pif-fthumbnail img").first();
                        if (item != null) {
                            link = item.attr("src");
                            // With no image host known, every poster falls back to a fixed
                            // placeholder image address. With a host, a link that neither starts
                            // with the host nor contains "url=" leaves imageUrl empty, and then no
                            // poster is loaded.
                            if (imageHost != null && !imageHost.isEmpty()) {
                                // Foreign images are wrapped in a proxy link; keep only the target after "url="
                                if (!link.startsWith(imageHost) && link.contains("url=")) {
                                    imageUrl = link.substring(link.indexOf("url=") + 4);
                                } else if (link.startsWith(imageHost)) {
                                    imageUrl = link;
                                }
                            } else {
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        } else {
                            imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }
                        // Cover links follow the same host and "url=" rules as the poster, with
                        // the same fallback image.
                        item = elementDetail.select("div.ah-pif-fcover img").first();
                        if (item != null) {
                            link = item.attr("src");
                            if (imageHost != null && !imageHost.isEmpty()) {
                                if (!link.startsWith(imageHost) && link.contains("url=")) {
                                    coverUrl = link.substring(link.indexOf("url=") + 4);
                                } else if (link.startsWith(imageHost)) {
                                    coverUrl = link;
                                }
                            } else {
                                coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        } else {
                            coverUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }
                        item = elementDetail.select("div.ah-pif-ftool div.ah-float-left span a").first();
                        if (item != null) {
                            watchLink = item.attr("href");
                        }
                        // Details are read by position. Four rows map to chapters, year, category
                        // and total in order. Five rows skip row 1. Any other count leaves the
                        // four fields empty.
                        items = elementDetail.select("div.ah-pif-body div.ah-pif-fdetails ul li");
                        if (items != null) {
                            if (items.size() == 4) {
                                // Only the text between the first and second colon is kept, with
                                // its leading space. For example, "Label: 12/24" gives " 12/24",
                                // while "Time: 10:30" gives just " 10". A row with no colon shows
                                // the "updating" text.
                                splitting = items.get(0).text().split(":");
                                if (splitting.length > 1) {
                                    chapterCount = splitting[1];
                                } else {
                                    chapterCount = getResources().getString(R.string.updating);
                                }
                                splitting = items.get(1).text().split(":");
                                if (splitting.length > 1) {
                                    year = splitting[1];
                                } else {
                                    year = getResources().getString(R.string.updating);
                                }
                                splitting = items.get(2).text().split(":");
                                if (splitting.length > 1) {
                                    category = splitting[1];
                                } else {
                                    category = getResources().getString(R.string.updating);
                                }
                                splitting = items.get(3).text().split(":");
                                if (splitting.length > 1) {
                                    totalChapters = splitting[1];
                                } else {
                                    totalChapters = getResources().getString(R.string.updating);
                                }
                            } else if (items.size() == 5) {
                                splitting = items.get(0).text().split(":");
                                if (splitting.length > 1) {
                                    chapterCount = splitting[1];
                                } else {
                                    chapterCount = getResources().getString(R.string.updating);
                                }
                                splitting = items.get(2).text().split(":");
                                if (splitting.length > 1) {
                                    year = splitting[1];
                                } else {
                                    year = getResources().getString(R.string.updating);
                                }
                                splitting = items.get(3).text().split(":");
                                if (splitting.length > 1) {
                                    category = splitting[1];
                                } else {
                                    category = getResources().getString(R.string.updating);
                                }
                                splitting = items.get(4).text().split(":");
                                if (splitting.length > 1) {
                                    totalChapters = splitting[1];
                                } else {
                                    totalChapters = getResources().getString(R.string.updating);
                                }
                            }
                        }
                        // Only the first paragraph of the content block becomes the description;
                        // if there is none, the "updating" text is shown.
                        item = elementDetail.select("div.ah-pif-fcontent p").first();
                        if (item != null) {
                            description = item.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            super.onPostExecute(isConnected);
            if (!isConnected.booleanValue()) {
                Toast.makeText(InfoAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // The watch button looks active only for http links; otherwise the "updating" notice
            // is shown and the plain chapter background is used.
            if (watchLink == null || !watchLink.startsWith("http")) {
                updatingText.setVisibility(View.VISIBLE);
                watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
            } else {
                updatingText.setVisibility(View.GONE);
                watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
            }
            try {
                if (!(imageUrl == null || imageUrl.isEmpty())) {
                    // Picasso shows the same drawable as placeholder and on error, and fit with
                    // centerCrop scales the image to the view's measured size.
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterImage);
                }
                if (!(coverUrl == null || coverUrl.isEmpty())) {
                    Picasso.get().load(coverUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(bgImage);
                }
                categoryText.setText(category);
                chapterText.setText(chapterCount);
                yearText.setText(year);
                totalChapterText.setText(totalChapters);
                contentText.setText(description);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(animeName);
                }
                // Writing the scraped values back onto video is what the history, favorite and
                // player calls later use. The link becomes pageUrl, so after an episode is
                // selected it points at that episode.
                video.setTitle(animeName);
                video.setName(animeName);
                video.setDescription(description);
                video.setYear(year);
                video.setImage(imageUrl);
                video.setCover(coverUrl);
                video.setKind(category);
                video.setChapter(totalChapters);
                video.setLink(pageUrl);
            } catch (Exception e) {
            }

            // The spinner is hidden and the panel shown after the try block, so this runs even
            // when an update above throws and is swallowed.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First load for the anime's own page, laid out under the "content" element. It resets the
     * list selection, sets up the episode adapter once, and fills the same shared fields that
     * DetailLoadTask uses.
     */
    class EpisodeLoadTask extends AsyncTask<String, Void, Boolean> {
        private EpisodeLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Document documentChap;
            Element content;
            Element element;
            String[] splitting;
            Elements items;
            // Clears the shared list on the background thread; the adapter already holds the same
            // list object, which is refreshed by notifyDataSetChanged in onPostExecute.
            episodes.clear();
            watchLink = "";
            chapterCount = "";
            year = "";
            category = "";
            totalChapters = "";
            // Unlike DetailLoadTask, imageUrl and coverUrl are not cleared here, so the intent's
            // poster and cover stay in use.
            description = "";
            selectedIndex = -1;
            try {
                // False means no network, or a fetch or parse exception, which is printed below.
                if (!AppUtils.isNetworkAvailable(InfoAnimeS9Activity.this)) {
                    return Boolean.valueOf(false);
                }
                documentChap = Jsoup.parse(ApiClient.getInstance().getHtml(params[0], null));
                if (documentChap != null) {
                    content = documentChap.getElementById("content");
                    if (content != null) {
                        element = content.select("article.anime-info div.anime-left-thumb a.btn").first();
                        if (element != null) {
                            watchLink = element.attr("href");
                        }
                        items = content.select("div.single-tab div.single-tab-content ul li");
                        // At least three rows are needed. Row 0 gives the chapter count and row 2
                        // the category, both using the split-on-colon rule. Year and total always
                        // show the "updating" text, and row 1 is never read.
                        if (items != null && items.size() >= 3) {
                            element = items.get(0);
                            splitting = element.text().split(":");
                            if (splitting.length > 1) {
                                chapterCount = splitting[1];
                            } else {
                                chapterCount = getResources().getString(R.string.updating);
                            }

                            year = getResources().getString(R.string.updating);

                            element = items.get(2);
                            splitting = element.text().split(":");
                            if (splitting.length > 1) {
                                category = splitting[1];
                            } else {
                                category = getResources().getString(R.string.updating);
                            }
                            totalChapters = getResources().getString(R.string.updating);
                        }
                        element = content.select("article.anime-info div.anime-info-desc div.anime-desc p").first();
                        if (element != null) {
                            description = element.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
                return Boolean.valueOf(false);
            }
            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            super.onPostExecute(isConnected);
            if (!isConnected.booleanValue()) {
                Toast.makeText(InfoAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            if (watchLink == null || !watchLink.startsWith("http")) {
                updatingText.setVisibility(View.VISIBLE);
                watchingLayout.setBackgroundResource(R.drawable.bg_chapter_normal);
            } else {
                updatingText.setVisibility(View.GONE);
                watchingLayout.setBackgroundResource(R.drawable.bg_button_watching);
            }
            try {
                // The adapter is built on the first run and then reused; it shares the episodes
                // list and episodeStates map with the activity, so changes to them show after a
                // notify.
                if (relatedAdapter == null) {
                    relatedAdapter = new ChapterAdapter(InfoAnimeS9Activity.this, episodes, InfoAnimeS9Activity.this, episodeStates);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedAdapter != null) {
                    // Passes the current selectedIndex, which this task set to -1, so no episode
                    // is highlighted after a fresh load.
                    relatedAdapter.setSelectedPosition(selectedIndex);
                    relatedAdapter.notifyDataSetChanged();
                    relatedList.scrollToPosition(selectedIndex);
                }
                // Hides the whole related-episodes row when the list is empty, so no blank strip
                // is left on the page.
                if (episodes == null || episodes.size() <= 0) {
                    relatedLayout.setVisibility(View.GONE);
                } else {
                    relatedLayout.setVisibility(View.VISIBLE);
                }
                if (!(imageUrl == null || imageUrl.isEmpty())) {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterImage);
                }
                if (!(coverUrl == null || coverUrl.isEmpty())) {
                    Picasso.get().load(coverUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(bgImage);
                }
                categoryText.setText(category);
                chapterText.setText(chapterCount);
                yearText.setText(year);
                totalChapterText.setText(totalChapters);
                contentText.setText(description);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(animeName);
                }
                video.setTitle(animeName);
                video.setName(animeName);
                video.setDescription(description);
                video.setYear(year);
                video.setImage(imageUrl);
                video.setCover(coverUrl);
                video.setKind(category);
                video.setChapter(totalChapters);
                video.setLink(pageUrl);
            } catch (Exception error) {
                // Failures while updating views are logged under the "ANIMETV" tag, and the
                // spinner and panel are still switched below.
                Log.e("ANIMETV", "ERROR: " + error.toString());
            }

            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
