/*
 * Shows the detail page of a series passed in the intent by fetching its HTML page, parsing it
 * with Jsoup on a background thread and filling the views from it. onCreate wires preferences,
 * views, data and listeners in that order, and initData starts RelatedMoviesTask, which fills the
 * details and the horizontal list of related episodes. Tapping a list entry runs MovieInfoTask for
 * that entry's link and keeps the list as it is. Both tasks write shared fields in doInBackground
 * and read them in onPostExecute, then copy them onto the Movie that the watch, favorite and
 * comment actions pass on.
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
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.EpisodeClickListener;
import unnamed.Episode;
import unnamed.FavoriteManager;
import unnamed.Movie;
import unnamed.RelatedMovieAdapter;
import unnamed.HttpClient;
import unnamed.AppUtils;

public class InfoMovie4uActivity extends AppCompatActivity implements View.OnClickListener, EpisodeClickListener {

    private Tracker tracker;
    private ImageView posterView;
    private LinearLayout watchingButton;
    private LinearLayout favoriteButton;
    private TextView favoriteText;
    private TextView chapterView;
    private TextView categoryView;
    private TextView totalChapterView;
    private LinearLayout infoLayout;
    private ProgressBar loadingBar;
    private TextView contentView;
    private TextView yearView;
    private TextView titleView;
    private TextView subTitleView;

    private String description;
    private String chapter;
    /**
     * Link of the page currently shown. It starts as the intent Movie's link and becomes an
     * episode's link after a tap, and it keys favorites, history and comments.
     */
    private String movieLink;
    private String movieName;
    private String subTitle;
    /**
     * Href of the last anchor in the page's data block. An "http" prefix enables the watch
     * styling, and a "javascript" prefix blocks playback.
     */
    private String watchLink;
    private String imageUrl;
    private Movie movie;
    private FavoriteManager favoriteStore;
    /**
     * Mirrors the favorite store for movieLink, so each tap on the favorite button flips from the
     * right state.
     */
    private boolean isFavorite;
    private RecyclerView relatedList;
    /**
     * Filled only by RelatedMoviesTask and handed by reference to the adapter, so anything added
     * here shows after notifyDataSetChanged.
     */
    private ArrayList<Episode> relatedItems;
    private RelatedMovieAdapter relatedAdapter;
    private TextView updatingView;
    private LinearLayoutManager layoutManager;
    /**
     * Passed to the adapter as an empty map; nothing in this class puts entries in it.
     */
    private HashMap<String, String> progressMap;
    /**
     * Position to highlight in the related list; it stays 0 until a match or a tap sets it.
     */
    private int selectedIndex;
    private LinearLayout relatedLayout;
    private LinearLayout commentLayout;
    private TextView commentText;
    private ImageView commentIcon;

    private SharedPreferences preferences;
    /**
     * Display mode read from preferences; only 1 changes the colors.
     */
    private int displayMode;

    /**
     * Scraped genre and year; null until a page with enough meta rows is parsed.
     */
    private String year, kind;

    private void initPrefs() {
        // The default of 0 applies when no mode was ever saved, which leaves the day colors.
        preferences = getSharedPreferences("AnimeVietSub",
                Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode",
                0);
    }

    /**
     * Any mode other than 1 keeps the layout's own colors. This needs the views, so it must run
     * after initViewComponents.
     */
    private void applyColors(int mode) {
        // 1 is the night display mode
        if (mode == 1) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            subTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            commentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            commentText.setTextColor(getResources().getColor(R.color.colorGray));
            commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    private void initViewComponents() {
        posterView = findViewById(R.id.imgMovie);
        watchingButton = findViewById(R.id.lnWatching);
        favoriteButton = findViewById(R.id.lnFavorite);
        favoriteText = findViewById(R.id.tvFav);
        chapterView = findViewById(R.id.tvChapter);
        yearView = findViewById(R.id.tvYear);
        categoryView = findViewById(R.id.tvCategory);
        totalChapterView = findViewById(R.id.tvTotalChap);
        contentView = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        infoLayout = findViewById(R.id.lnInfo);
        titleView = findViewById(R.id.titleVideo);
        subTitleView = findViewById(R.id.subTitleVideo);
        updatingView = findViewById(R.id.tvMovieUpdating);
        relatedList = findViewById(R.id.rvRelated);
        relatedLayout = findViewById(R.id.lnRelated);
        commentText = findViewById(R.id.tvComment);
        commentIcon = findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);

        // Horizontal and not reversed, so index 0 is at the left edge and scrollToPosition moves
        // along that axis.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(layoutManager);
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        relatedList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // The "video" extra must be present, since getName and getLink below dereference it.
        movie = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new FavoriteManager(this);

        relatedItems = new ArrayList<>();
        progressMap = new HashMap<>();

        // Every text view shows the updating text until a task's onPostExecute replaces it.
        categoryView.setText(R.string.updating);
        chapterView.setText(R.string.updating);
        yearView.setText(R.string.updating);
        totalChapterView.setText(R.string.updating);
        contentView.setText(R.string.updating);
        titleView.setText(R.string.updating);
        subTitleView.setText(R.string.updating);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(movie.getName());
        }
        this.movieLink = movie.getLink();
        this.movieName = movie.getName();
        this.imageUrl = movie.getImage();
        // The label, background and isFavorite are set together so they agree with the store
        // before any tap.
        if (this.favoriteStore.isFavorite(this.movieLink)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }
        // The thread-pool executor lets this task run alongside other tasks instead of queueing
        // behind them on the serial default. It fetches the page at movieLink.
        new RelatedMoviesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.movieLink);
    }

    private void initListeners() {
        watchingButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    /**
     * Uses the current movieLink, so after an episode tap the comments belong to that episode's
     * page.
     */
    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", movieLink);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    /**
     * Selection does nothing here; only clicks act.
     */
    @Override
    public void onEpisodeSelected(Episode episode) {

    }

    /**
     * The highlight and scroll change at once, before any network call. MovieInfoTask then
     * refreshes the details, and relatedItems is never reloaded.
     */
    @Override
    public void onEpisodeClicked(Episode episode, int index) {
        this.movieLink = episode.getLink();
        this.selectedIndex = index;
        isFavorite = this.favoriteStore.isFavorite(this.movieLink);
        favoriteText.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
        favoriteButton.setBackgroundResource(isFavorite ? R.drawable.bg_button_favorite_disable : R.drawable.bg_button_favorite);
        if(relatedAdapter != null) {
            relatedAdapter.setSelectedPosition(selectedIndex);
            relatedAdapter.notifyDataSetChanged();
            relatedList.scrollToPosition(selectedIndex);
        }
        new MovieInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getLink());
    }

    @Override
    public void onClick(View v) {
        if (v == watchingButton) {
            // A null, empty or "javascript" link shows the update notice and returns before
            // history or playback.
            if (watchLink == null || watchLink.isEmpty() || watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                return;
            }
            // History is keyed by movieLink and stamped with the current time in milliseconds as a
            // string. An existing entry only gets a new date, and otherwise the Movie is stamped
            // and added.
            if (this.favoriteStore.hasHistory(this.movieLink)) {
                this.favoriteStore.updateHistoryDate(this.movieLink, System.currentTimeMillis() + "");
            } else {
                movie.setDateCreate(System.currentTimeMillis() + "");
                this.favoriteStore.addHistory(movie);
            }
            Intent intent = new Intent(this, PlayMovie4uActivity.class);
            intent.putExtra("video", movie);
            intent.putExtra("link", watchLink);
            startActivity(intent);
        } else if (v == favoriteButton) {
            // The flag is flipped first, so the branch below applies the new state. Adding stores
            // the whole Movie, while removing needs only movieLink.
            isFavorite = !isFavorite;
            if (isFavorite) {
                this.favoriteStore.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                this.favoriteStore.removeFavorite(this.movieLink);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == commentText || v == commentIcon) {
            openComments();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        // The tracker comes from the application object and is used in onResume.
        tracker = ((MyApplication) getApplication()).getDefaultTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Preferences come first because applyColors needs the mode. Views must be found before
        // initData writes to them and before its task's onPreExecute hides infoLayout.
        initPrefs();
        initViewComponents();
        initData();
        initListeners();
        applyColors(displayMode);
    }

    /**
     * Loads the full page for the first link: details, the watch link and the related episode
     * list. It is started only from initData.
     */
    class RelatedMoviesTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The details stay hidden while loading, and onPostExecute always shows them again.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // False is returned only when the network is unavailable. Fetch or parse
                // exceptions are printed and still return true, so the toast appears only when
                // offline.
                if (!AppUtils.isNetworkAvailable(InfoMovie4uActivity.this))
                    return false;
                Document document = Jsoup.parse(HttpClient.getInstance().fetch(params[0], null));
                if (document != null) {

                    Episode tmpMovie;

                    // The first .sbox block holds the image, title, watch anchor and meta rows;
                    // without it those fields keep their current values.
                    Element sboxElement = document.select("#contenedor .contenido #single .s_left .sbox").first();
                    if (sboxElement != null) {
                        // An image or name already carried by the intent Movie is kept, and the
                        // page is scraped only when it is missing or empty.
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            Element image = sboxElement.select(".imagen img").first();
                            if (image != null) {
                                imageUrl = image.attr("src");
                            } else {
                                imageUrl = "https://placeholder.example/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }
                        if (movieName == null || movieName.isEmpty()) {
                            Element title = sboxElement.select(".data h1").first();
                            if (title != null) {
                                movieName = title.text();
                            }
                        }
                        Element watch = sboxElement.select(".data a").last();
                        if (watch != null) {
                            watchLink = watch.attr("href");
                        }
                        Elements movieInfos = sboxElement.select(".data p.meta_dd");
                        // At least four meta rows are needed, and they are read by position as
                        // kind, subtitle, year and chapter count, with the label text removed from
                        // the first, third and fourth. With three or fewer rows none is read, and
                        // on this first run the fields stay null.
                        if (movieInfos != null && movieInfos.size() >= 4) {
                            Element info = movieInfos.first();
                            if (info != null && info.text() != null) {
                                kind = info.text().replace("Thể Loại", "");
                            }
                            info = movieInfos.get(1);
                            if (info != null && info.text() != null) {
                                subTitle = info.text();
                            }
                            info = movieInfos.get(2);
                            if (info != null && info.text() != null) {
                                year = info.text().replace("Năm SX", "");
                            }
                            info = movieInfos.get(3);
                            if (info != null && info.text() != null) {
                                chapter = info.text().replace("Số Tập", "");
                            }
                        }
                    }
                    // The last .entry-content in the block is taken as the description.
                    Element content = document.select("#contenedor .contenido #single .s_left .sbox .entry-content").last();
                    if (content != null) {
                        description = content.text();
                    }

                    // Each related entry becomes an Episode built from its first anchor, with "»"
                    // removed from the name. Entries without an anchor are skipped and do not add
                    // to the list.
                    Elements relatedElements = document.select("#contenedor .contenido #single .s_left .anime-lien-quan .list-post-anime");
                    if (relatedElements != null && relatedElements.size() > 0) {
                        for (int i = 0; i < relatedElements.size(); i++) {
                            Element linkElement = relatedElements.get(i).select("a").first();
                            if (linkElement != null) {
                                String link = linkElement.attr("href");
                                // Example: if the third entry's href equals the fetched URL,
                                // selectedIndex becomes 2 and the list highlights and scrolls to
                                // that entry. The index is the entry's position in relatedItems,
                                // so skipped entries are not counted.
                                if (link != null && link.equals(params[0])) {
                                    selectedIndex = relatedItems.size();
                                }
                                tmpMovie = new Episode();
                                tmpMovie.setName(linkElement.text().replace("»", ""));
                                tmpMovie.setLink(link);
                                relatedItems.add(tmpMovie);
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
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success)
                    Toast.makeText(InfoMovie4uActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                // Only an "http" link hides the updating notice and uses the watch background; any
                // other value, including null, shows the notice.
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingView.setVisibility(View.GONE);
                    watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingView.setVisibility(View.VISIBLE);
                    watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                // The adapter is created once, with the activity as its click listener; later
                // calls reuse it.
                if (relatedAdapter == null) {
                    relatedAdapter = new RelatedMovieAdapter(
                                                    InfoMovie4uActivity.this,
                                                    relatedItems, InfoMovie4uActivity.this,
                                                    progressMap);
                    relatedList.setAdapter(relatedAdapter);
                }
                if (relatedAdapter != null) {
                    relatedAdapter.setSelectedPosition(selectedIndex);
                    relatedAdapter.notifyDataSetChanged();
                    relatedList.scrollToPosition(selectedIndex);
                }
                // The related section is hidden when the page had no related entries.
                if(relatedItems != null && relatedItems.size() > 0)
                    relatedLayout.setVisibility(View.VISIBLE);
                else
                    relatedLayout.setVisibility(View.GONE);
                // The poster loads only for a non-empty URL, and the same drawable stands in while
                // loading and on error.
                if(imageUrl != null && !imageUrl.isEmpty())
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterView);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(movieName);
                categoryView.setText(kind);
                // chapterView is always reset to the updating text; the scraped count goes to
                // totalChapterView instead.
                chapterView.setText(R.string.updating);
                yearView.setText(year);
                totalChapterView.setText(chapter);
                contentView.setText(description);
                titleView.setText(movieName);
                subTitleView.setText(subTitle);

                // The scraped values are copied onto the Movie so that watching, favorites and
                // history use them. Its link is set to movieLink.
                movie.setDescription(description);
                movie.setYear(year);
                movie.setImage(imageUrl);
                movie.setKind(kind);
                movie.setChapter(chapter);
                movie.setTitle(movieName);
                movie.setName(movieName);
                movie.setLink(movieLink);
            } catch (Exception ex) {
            }
            // This runs outside the try, so the loading state is always cleared even if an update
            // above throws.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads only the details for a tapped episode's link. It leaves the related list and
     * selection alone.
     */
    class MovieInfoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The fields are reset before fetching so the previous page's values don't carry over:
            // image and watch link become empty, and the text fields show the updating text.
            // subTitle and movieName are not reset and keep earlier values when the page lacks
            // them.
            imageUrl = "";
            watchLink = "";
            year = getResources().getString(R.string.updating);
            kind = getResources().getString(R.string.updating);
            chapter = getResources().getString(R.string.updating);
            description = getResources().getString(R.string.updating);
            try {
                if (!AppUtils.isNetworkAvailable(InfoMovie4uActivity.this))
                    return false;
                Document document = Jsoup.parse(HttpClient.getInstance().fetch(params[0], null));
                if (document != null) {

                    Element sboxElement = document.select("#contenedor .contenido #single .s_left .sbox").first();
                    if (sboxElement != null) {
                        // imageUrl was just emptied, so this check always passes and the image is
                        // always scraped.
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            Element image = sboxElement.select(".imagen img").first();
                            if (image != null) {
                                imageUrl = image.attr("src");
                            } else {
                                imageUrl = "https://placeholder.example/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }
                        // Unlike RelatedMoviesTask, the title always replaces movieName when the
                        // page has one.
                        Element title = sboxElement.select(".data h1").first();
                        if (title != null) {
                            movieName = title.text();
                        }
                        Element watch = sboxElement.select(".data a").last();
                        if (watch != null) {
                            watchLink = watch.attr("href");
                        }
                        Elements movieInfos = sboxElement.select(".data p.meta_dd");
                        if (movieInfos != null && movieInfos.size() >= 4) {
                            Element info = movieInfos.first();
                            if (info != null && info.text() != null) {
                                kind = info.text().replace("Thể Loại", "");
                            }
                            info = movieInfos.get(1);
                            if (info != null && info.text() != null) {
                                subTitle = info.text();
                            }
                            info = movieInfos.get(2);
                            if (info != null && info.text() != null) {
                                year = info.text().replace("Năm SX", "");
                            }
                            info = movieInfos.get(3);
                            if (info != null && info.text() != null) {
                                chapter = info.text().replace("Số Tập", "");
                            }
                        }
                    }
                    Element content = document.select("#contenedor .contenido #single .s_left .sbox .entry-content").last();
                    if (content != null) {
                        description = content.text();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success)
                    Toast.makeText(InfoMovie4uActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                // A watch link left empty by the reset fails the "http" check, so the updating
                // notice shows.
                if (watchLink != null && watchLink.startsWith("http")) {
                    updatingView.setVisibility(View.GONE);
                    watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingView.setVisibility(View.VISIBLE);
                    watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                if(imageUrl != null && !imageUrl.isEmpty())
                    Picasso.get().load(imageUrl).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(posterView);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(movieName);
                categoryView.setText(kind);
                chapterView.setText(R.string.updating);
                yearView.setText(year);
                totalChapterView.setText(chapter);
                contentView.setText(description);
                titleView.setText(movieName);
                subTitleView.setText(subTitle);

                movie.setDescription(description);
                movie.setYear(year);
                movie.setImage(imageUrl);
                movie.setKind(kind);
                movie.setChapter(chapter);
                movie.setTitle(movieName);
                movie.setName(movieName);
                // movieLink here is the episode link set in onEpisodeClicked.
                movie.setLink(movieLink);
            } catch (Exception ex) {
            }
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any menu item, including the Up arrow, closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("InfoMovie4uActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
