/*
 * Shows the detail screen for one media item passed in the launching intent and fills it from an
 * HTML page that is fetched and parsed with Jsoup on a background thread. From this screen the
 * user can start playback, toggle a favorite, open comments or jump to a related title. onCreate
 * runs preference loading, view binding, intent reading (which starts FilmInfoTask), listener
 * setup and night styling in that order, because each later step uses fields set by the earlier
 * ones. Both tasks write parsed values into shared activity fields off the main thread and read
 * them back in showResult on the main thread. showResult then copies them into the movie object
 * that play, history and favorite actions pass on. Selecting a related title reloads the same
 * screen through MovieInfoTask.
 */
package com.dravato.datota.animetv.info_movie;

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
import com.dravato.datota.animetv.watchings.PlayAnimeFilmActivity;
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
 * Acts as its own click listener for the watch, favorite and comment views, and as the
 * OnVideoSelectedListener handed to RelatedMovieAdapter, so taps on related items come back to
 * onVideoSelected.
 */
public class InfoAnimeFilmActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener {

    private Tracker tracker;
    private ImageView poster;
    private LinearLayout watchingButton, favoriteButton, infoLayout, relatedLayout, commentLayout;
    private TextView favoriteText, chapterText, yearText, categoryText, totalChapterText, contentText,
            updatingText, titleText, subtitleText, commentText;
    private ImageView commentIcon;
    /**
     * The item received from the intent; both result handlers overwrite its fields with parsed
     * data, so whatever is later passed to playback, history and favorites reflects the last
     * completed load.
     */
    private MediaItem movie;
    /**
     * Created in loadIntentData and used for both favorites and watch history, always keyed by the
     * current link.
     */
    private AnimeDatabase favoriteManager;
    private SharedPreferences prefs;
    private LinearLayoutManager relatedLayoutManager;
    private RecyclerView relatedList;
    private RelatedMovieAdapter relatedAdapter;
    /**
     * A single list shared with the adapter; MovieInfoTask clears and refills it in place, which
     * lets its handler just call notifyDataSetChanged on an existing adapter. FilmInfoTask never
     * adds to it, so after the first load it is still empty.
     */
    private ArrayList<MediaItem> relatedMovies;
    /**
     * Page URL of the item currently shown; it starts as the intent item's link, is replaced by
     * onVideoSelected, and is the key for favorites, history and comments.
     */
    private String link;
    /**
     * Mirrors whether link is stored as a favorite; set in loadIntentData and flipped on every
     * favorite tap.
     */
    private boolean favorite;
    /**
     * Read from preferences; the value 1 switches to night colors, and any other value keeps the
     * layout defaults.
     */
    private int displayMode;
    private ProgressBar loadingBar;
    /**
     * Written by the background parsers and read by showResult; watchLink decides both the watch
     * button style and whether a tap starts playback.
     */
    private String chapterCount, description, title, subtitle, imageUrl, watchLink, rightInfo, year, kind;
    /**
     * Index of the related item last chosen, saved by onVideoSelected.
     */
    private int position;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        // Shared analytics tracker from the application object, used in onResume to report a
        // screen view.
        tracker = application.getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Primary color first; applyDisplayMode at the end of onCreate may replace it with the
            // night color.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Order matters: displayMode must be read before applyDisplayMode, and views must be bound
        // before loadIntentData writes placeholder text and setListeners attaches handlers.
        loadPreferences();
        bindViews();
        loadIntentData();
        setListeners();
        applyDisplayMode(displayMode);
    }

    private void loadPreferences() {
        // Private preferences file; a missing display_mode key yields 0, which is the day style.
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Only mode 1 changes anything, and there is no branch that restores day colors, so passing 0
     * leaves the current styling as it is.
     */
    private void applyDisplayMode(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            subtitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from playback or comments logs another screen view
        // under this fixed name.
        tracker.setScreenName("InfoAnimeFilmActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {
        poster = (ImageView) findViewById(R.id.imgMovie);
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
        titleText = (TextView) findViewById(R.id.titleVideo);
        subtitleText = (TextView) findViewById(R.id.subTitleVideo);
        updatingText = (TextView) findViewById(R.id.tvMovieUpdating);
        relatedList = (RecyclerView) findViewById(R.id.rvRelated);
        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        commentText = (TextView) findViewById(R.id.tvComment);
        commentIcon = (ImageView) findViewById(R.id.ivComment);
        commentLayout = (LinearLayout) findViewById(R.id.lnComment);
        // Related titles scroll horizontally in a single row, not reversed.
        relatedLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // A cache size of 0 sends offscreen item views straight to the recycled pool instead of
        // keeping them bound.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        // Turning nested scrolling off stops the list from dispatching nested scroll events to its
        // parent.
        relatedList.setNestedScrollingEnabled(false);
    }

    private void loadIntentData() {
        // The caller must put a MediaItem under "video"; without it movie is null and
        // movie.getName below throws.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteManager = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();
        // Every info field shows the updating placeholder until a task's result handler replaces
        // it.
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subtitleText.setText(R.string.updating);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(movie.getName());
        }
        link = movie.getLink();
        title = movie.getName();
        imageUrl = movie.getImage();
        // watchLink starts as the page link itself; only MovieInfoTask replaces it with a parsed
        // play href, while FilmInfoTask leaves this value in place.
        watchLink = link;
        // Favorite state is read once here to pick the label, the background and the initial value
        // of favorite.
        if (favoriteManager.isFavorite(link)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            favorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            favorite = false;
        }
        // The first load always uses FilmInfoTask, the parser for the first page layout; the
        // thread pool executor lets it run alongside a later MovieInfoTask instead of queuing
        // behind it on the serial executor.
        FilmInfoTask task = new FilmInfoTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{link});
    }

    private void setListeners() {
        watchingButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == watchingButton) {
            // A link beginning with "javascript" is treated as an episode not yet available and
            // only shows a toast; any other value goes on to history and playback.
            if (watchLink != null && watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // A link already in history only gets its date refreshed to the current epoch
                // milliseconds as a string; otherwise that date is set on movie before addHistory,
                // so no second row is inserted for a link already present.
                if (favoriteManager.isInHistory(link)) {
                    favoriteManager.updateHistoryDate(link, System.currentTimeMillis() + "");
                } else {
                    movie.setDateCreate(System.currentTimeMillis() + "");
                    favoriteManager.addHistory(movie);
                }
                // Playback receives the updated movie and watchLink separately, since after
                // MovieInfoTask the play href can differ from movie's page link.
                Intent intent = new Intent(this, PlayAnimeFilmActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", watchLink);
                startActivity(intent);
            }
        } else if (view == favoriteButton) {
            // Toggle first, then act on the new value: true stores the whole movie, false removes
            // by link, and the label and background swap to offer the opposite action.
            favorite = !favorite;
            if (favorite) {
                favoriteManager.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteManager.removeFavorite(link);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (view == commentText) {
            // The comment text and the comment icon both open the same comments screen.
            openComments();
        } else if (view == commentIcon) {
            openComments();
        }
    }

    /**
     * Passes the current link, so after a related title is selected the comments follow the new
     * page, while the title comes from movie's name, which showResult has already updated.
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not compared, so any menu item, including the up arrow enabled
        // in onCreate, finishes the activity.
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces link before loading so that showResult writes the new link into movie; none of the
     * tapped item's own fields are copied, and everything displayed comes from parsing its page.
     */
    @Override
    public void onVideoSelected(MediaItem movie, int position) {
        link = movie.getLink();
        this.position = position;
        MovieInfoTask task = new MovieInfoTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{movie.getLink()});
    }

    /**
     * Loads the first page layout; the first parameter is the page URL and the result is a Boolean
     * that is false only when there is no network or the page cannot be fetched.
     */
    class FilmInfoTask extends AsyncTask {
        private FilmInfoTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseFilm((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Spinner shown and info hidden until showResult reverses both at its end.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        /**
         * Reads from the first left-column detail block: list items 0, 1 and 4 give year, chapter
         * count and kind from each item's first span, and the first paragraph of the text block
         * gives the description. For example, spans "2019", "12" and "Action" in items 0, 1 and 4
         * give year 2019, chapterCount 12 and kind Action. Fewer than five items leaves those
         * three fields unchanged. A failed download returns false; any other exception is printed
         * and parsing stops with whatever was set so far, yet the method still returns true.
         */
        protected Boolean parseFilm(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(InfoAnimeFilmActivity.this)) {
                    return false;
                }
                String html = HttpHelper.getInstance().getResponse(params[0], null);
                if (html == null) {
                    return false;
                }
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Element div = document.select("section.film-detail-tens div.film-detail-content-left").first();
                    if (div != null) {
                        Elements li = div.select("div.cover-info-short div.right-info-film ul.ul-list-info li");
                        // Indexes 0, 1 and 4 are read only after checking that at least five items
                        // exist.
                        if (li.size() >= 5) {
                            if (li.get(1) != null) {
                                chapterCount = li.get(1).getElementsByTag("span").first().text();
                            } else {
                                chapterCount = getResources().getString(R.string.updating);
                            }
                            if (li.get(0) != null) {
                                year = li.get(0).getElementsByTag("span").first().text();
                            } else {
                                year = getResources().getString(R.string.updating);
                            }
                            if (li.get(4) != null) {
                                kind = li.get(4).getElementsByTag("span").first().text();
                            } else {
                                kind = getResources().getString(R.string.updating);
                            }
                        }
                        // Only the first paragraph of the text block becomes the description; a
                        // missing paragraph falls back to the placeholder.
                        Element textContent = div.select("div.film-detail-text-content div.content-film-texts p").first();
                        if (textContent != null) {
                            description = textContent.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Runs on the main thread. A false result shows a no-connection toast but still lays out
         * the screen with the fields as they are, without copying them into movie. The adapter is
         * attached only when related items exist. Any exception inside the block is discarded, so
         * the spinner is always hidden and the info panel always shown.
         */
        protected void showResult(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    Toast.makeText(InfoAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                // Only an http link gets the active watch style and hides the updating note;
                // FilmInfoTask keeps the intent link here, so an https or http page link counts as
                // watchable.
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAnimeFilmActivity.this, relatedMovies, InfoAnimeFilmActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedMovies != null && relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(poster);
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                categoryText.setText(kind);
                // This layout has nothing for this field, so it always shows the placeholder;
                // MovieInfoTask fills it from the right info column instead.
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapterText.setText(chapterCount);
                contentText.setText(description);
                titleText.setText(title);
                // subtitle is never parsed by this task, so on the first load it is null and the
                // view shows empty text.
                subtitleText.setText(subtitle);
                // After a successful load, writes parsed values back into movie so that later play,
                // history and favorite actions store them.
                if (result) {
                    movie.setDescription(description);
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    movie.setKind(kind);
                    movie.setChapter(chapterCount);
                    movie.setTitle(title);
                    movie.setName(title);
                    movie.setLink(link);
                }
            } catch (Exception e) {
            }
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the second page layout, used when a related title is selected; it also fills the
     * related list and the play link.
     */
    class MovieInfoTask extends AsyncTask {
        private MovieInfoTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseMovie((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        /**
         * Clears every field and the related list first, so nothing from the previous title
         * survives an element missing from the new page; an empty watchLink then keeps the watch
         * button in its inactive style. Returns false only without network, true otherwise, even
         * after a caught exception.
         */
        protected Boolean parseMovie(String... params) {
            title = "";
            subtitle = "";
            description = "";
            imageUrl = "";
            watchLink = "";
            year = "";
            kind = "";
            chapterCount = "";
            rightInfo = "";
            relatedMovies.clear();
            try {
                if (!AppUtils.isNetworkAvailable(InfoAnimeFilmActivity.this)) {
                    return false;
                }
                String html = HttpHelper.getInstance().getResponse(params[0], null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    // All lookups are scoped to the first main element inside the content wrapper;
                    // without it every field keeps the empty value set above.
                    Element main = document.select("div.TpRwCont main").first();
                    if (main != null) {
                        Element header = main.select("article header").first();
                        if (header != null) {
                            Element titleElement = header.select(".Title").first();
                            if (titleElement != null) {
                                title = titleElement.text();
                            } else {
                                // Each missing header element falls back to the updating
                                // placeholder rather than staying empty.
                                title = getResources().getString(R.string.updating);
                            }
                            Element sub = header.select(".SubTitle").first();
                            if (sub != null) {
                                subtitle = sub.text();
                            } else {
                                subtitle = getResources().getString(R.string.updating);
                            }
                            Element des = header.select(".Description").first();
                            if (des != null) {
                                description = des.text();
                            } else {
                                description = getResources().getString(R.string.updating);
                            }
                            Element image = header.select(".Image figure img").first();
                            if (image != null) {
                                imageUrl = image.attr("src");
                            } else {
                                // Fixed fallback image used when the header has no image element.
                                imageUrl = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                            // Watching link
                            Element watchingLink = header.select(".Image a").first();
                            // With no anchor, watchLink stays empty, so showResult shows the
                            // updating note and a tap on watch starts playback with an empty link.
                            if (watchingLink != null) {
                                watchLink = watchingLink.attr("href");
                            }
                        }
                        // Footer
                        Element footer = main.select("article footer p.Info span.Date a").first();
                        if (footer != null) {
                            year = footer.text();
                        } else {
                            year = getResources().getString(R.string.updating);
                        }
                        // Movie Info section
                        Element info = main.select("div.MovieInfo div#MvTb-Info").first();
                        if (info != null) {
                            // Movie info list
                            Elements li = info.select("div.mvici-left ul li");
                            // Kind
                            Element kindItem = li.get(0);
                            // Text after the first colon is kept, for example "Genre: Action"
                            // becomes " Action" with its leading space; text without a colon is
                            // used whole. An empty item list makes get(0) throw, and the outer
                            // catch then leaves the remaining fields at their cleared or
                            // placeholder values.
                            if (kindItem != null && kindItem.text() != null) {
                                if (kindItem.text().contains(":")) {
                                    kind = kindItem.text().substring(kindItem.text().indexOf(":") + 1);
                                } else {
                                    kind = kindItem.text();
                                }
                            } else {
                                kind = getResources().getString(R.string.updating);
                            }
                            // Chapter
                            Element chapterItem = li.get(1);
                            // Chapter count is the first span of the second item; the span is
                            // checked before its text is read.
                            if (chapterItem != null && chapterItem.select("span").first() != null) {
                                chapterCount = chapterItem.select("span").first().text();
                            } else {
                                chapterCount = getResources().getString(R.string.updating);
                            }
                            // Right info column
                            Element rightItem = info.select("div.mvici-right ul li").get(0);
                            if (rightItem != null && rightItem.text() != null) {
                                if (rightItem.text().contains(":")) {
                                    rightInfo = rightItem.text().substring(rightItem.text().indexOf(":") + 1);
                                } else {
                                    rightInfo = rightItem.text();
                                }
                            } else {
                                rightInfo = getResources().getString(R.string.updating);
                            }
                            // Related movies
                            Elements related = info.select("div.letter-movies-lits table tbody tr.mlnew");
                            // Rows need at least four cells: cell 0 gives the image, cell 1 the
                            // link and name (also used as title), cell 2 the kind and cell 3 the
                            // year; shorter rows are skipped.
                            if (related.size() > 0) {
                                for (int i = 0; i < related.size(); i++) {
                                    Elements tdS = related.get(i).select("td");
                                    if (tdS.size() > 3) {
                                        MediaItem relatedMovie = new MediaItem();
                                        // Image
                                        Element imageCell = tdS.get(0);
                                        if (imageCell != null) {
                                            Element img = imageCell.select("a img").first();
                                            if (img != null) {
                                                relatedMovie.setImage(img.attr("src"));
                                            }
                                        }
                                        // Name
                                        Element nameCell = tdS.get(1);
                                        if (nameCell != null) {
                                            Element nameLink = nameCell.select("h2 a").first();
                                            if (nameLink != null) {
                                                relatedMovie.setLink(nameLink.attr("href"));
                                                relatedMovie.setName(nameLink.text());
                                                relatedMovie.setTitle(nameLink.text());
                                            }
                                        }
                                        // Kind
                                        Element kindCell = tdS.get(2);
                                        if (kindCell != null) {
                                            relatedMovie.setKind(kindCell.text());
                                        }
                                        // Year
                                        Element yearCell = tdS.get(3);
                                        if (yearCell != null) {
                                            relatedMovie.setYear(yearCell.text());
                                        }
                                        // Every parsed related item is flagged with
                                        // setTopChart(true) before it is added.
                                        relatedMovie.setTopChart(true);
                                        relatedMovies.add(relatedMovie);
                                    }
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

        /**
         * Same layout steps as FilmInfoTask, except the adapter is created once and then only
         * notified, since relatedMovies is refilled in place, and chapterText shows rightInfo.
         */
        protected void showResult(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    Toast.makeText(InfoAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // The first MovieInfoTask can reach here with no adapter if FilmInfoTask found no
                // related items, so it is created on demand.
                if (relatedAdapter == null) {
                    relatedAdapter = new RelatedMovieAdapter(InfoAnimeFilmActivity.this, relatedMovies, InfoAnimeFilmActivity.this);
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
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(poster);
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                categoryText.setText(kind);
                chapterText.setText(rightInfo);
                yearText.setText(year);
                totalChapterText.setText(chapterCount);
                contentText.setText(description);
                titleText.setText(title);
                subtitleText.setText(subtitle);
                movie.setDescription(description);
                movie.setYear(year);
                movie.setImage(imageUrl);
                movie.setKind(kind);
                movie.setChapter(chapterCount);
                movie.setTitle(title);
                movie.setName(title);
                // link is the selected title's URL set by onVideoSelected, so movie now points at
                // the new page for later favorite, history and comment actions.
                movie.setLink(link);
            } catch (Exception e) {
            }
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

}
