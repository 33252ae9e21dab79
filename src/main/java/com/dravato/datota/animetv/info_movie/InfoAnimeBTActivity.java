/*
 * Shows the detail screen for one anime passed in through the launching intent, then fills it from
 * that item's web page. onCreate reads the display mode, binds views, sets every text to a
 * placeholder, checks the favorite store and starts InfoLoadTask, then applies night colors if
 * chosen. InfoLoadTask downloads and parses the page on a worker thread into activity fields, and
 * on the main thread copies them into the views and back onto the shared movie object. Later
 * clicks use those fields to record history and start playback, toggle the favorite, or open
 * comments.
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
import com.dravato.datota.animetv.watchings.PlayAnimeBTActivity;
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
import unnamed.MediaItem;
import unnamed.OnVideoSelectedListener;
import unnamed.RelatedMovieAdapter;
import unnamed.RemoteConfigKt;

public class InfoAnimeBTActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener {

    private LinearLayout infoLayout, watchingButton, favoriteButton, commentLayout;
    private TextView categoryText, yearText, contentText, subTitleText, updatingText, commentText;
    private TextView chapterText, totalChapterText, titleText, favoriteText;
    private ProgressBar loadingBar;
    private ImageView poster, commentIcon;

    /**
     * Set by fetchDetails on the worker thread and read by showResult on the main thread;
     * AsyncTask runs onPostExecute only after doInBackground returns, so the values written there
     * are visible when the views are filled.
     */
    private String movieName, kind, chapter, imageUrl, year, description, subTitle, link;
    /**
     * watchLink stays null until the page yields a play button; both onClick and showResult decide
     * what to do from its scheme prefix.
     */
    private String baseUrl, watchLink;
    private ArrayList<MediaItem> relatedMovies;
    private MediaItem movie;
    /**
     * Mirrors whether link is in the favorite store; set in initData and flipped in onClick before
     * the store is written.
     */
    private boolean isFavorite;
    private SharedPreferences prefs;
    /**
     * displayMode comes from preferences, where 1 selects night colors; selectedIndex records the
     * position last reported by onVideoSelected.
     */
    private int displayMode, selectedIndex;
    private LinearLayoutManager relatedLayoutManager;
    private RecyclerView relatedList;
    private RelatedMovieAdapter relatedAdapter;
    private AnimeDatabase favoriteStore;
    private LinearLayout relatedLayout;
    private Tracker tracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        tracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        loadPreferences();
        bindViews();
        initData();
        setListeners();
        // Must run after bindViews because it recolors bound views; for any mode other than 1 it
        // leaves the layout colors and the action bar color set above.
        applyDisplayMode(displayMode);
    }

    private void loadPreferences() {
        // A missing preference gives mode 0, so the day look is the default.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    // Mode 1 is the night theme
    private void applyDisplayMode(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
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
        // Sent on every resume, so coming back from the player or comments counts as another
        // screen view.
        tracker.setScreenName("InfoAnimeBTActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews() {
        poster = findViewById(R.id.imgMovie);
        watchingButton = findViewById(R.id.lnWatching);
        favoriteButton = findViewById(R.id.lnFavorite);
        favoriteText = findViewById(R.id.tvFav);
        chapterText = findViewById(R.id.tvChapter);
        yearText = findViewById(R.id.tvYear);
        categoryText = findViewById(R.id.tvCategory);
        totalChapterText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        infoLayout = findViewById(R.id.lnInfo);
        titleText = findViewById(R.id.titleVideo);
        subTitleText = findViewById(R.id.subTitleVideo);
        updatingText = findViewById(R.id.tvMovieUpdating);
        relatedList = findViewById(R.id.rvRelated);
        relatedLayout = findViewById(R.id.lnRelated);
        commentText = findViewById(R.id.tvComment);
        commentIcon = findViewById(R.id.ivComment);
        commentLayout = findViewById(R.id.lnComment);
        // The related titles scroll sideways, in normal left-to-right order.
        relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(relatedLayoutManager);
        // A cache size of 0 keeps no detached off-screen item views, so rows scrolled back into
        // view are bound again by the adapter.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        relatedList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // The intent must carry a MediaItem under "video"; movie is dereferenced a few lines below
        // without a null check.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        baseUrl = RemoteConfigKt.getConfigDomain3();
        relatedMovies = new ArrayList<>();
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subTitleText.setText(R.string.updating);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(movie.getName());

        link = movie.getLink();
        movieName = movie.getName();
        imageUrl = movie.getImage();
        // The item's link is the key in the favorite store; the label and background show the
        // action the next tap will perform.
        if (favoriteStore.isFavorite(link)) {
            favoriteText.setText(R.string.remove_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            favoriteText.setText(R.string.add_favorite);
            favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }

        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new InfoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }

    private void setListeners() {
        watchingButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == watchingButton) {
            // A missing watch link or one starting with "javascript" means the page has no
            // playable episode yet, so only a toast is shown and no history is written.
            if (watchLink == null || watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // History is keyed by link: an existing entry just gets its timestamp refreshed,
                // otherwise the movie is stamped with the current time and inserted, so repeat
                // visits do not add duplicate rows.
                if (favoriteStore.isInHistory(link)) {
                    favoriteStore.updateHistoryDate(link, "" + System.currentTimeMillis());
                } else {
                    movie.setDateCreate("" + System.currentTimeMillis());
                    favoriteStore.addHistory(movie);
                }
                Intent intent = new Intent(InfoAnimeBTActivity.this, PlayAnimeBTActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", watchLink);
                startActivity(intent);
            }
        } else if (v == favoriteButton) {
            // The flag is flipped first, so each branch handles the new state: true adds the movie
            // and shows the remove label, false deletes by link.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteStore.addFavorite(movie);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteStore.removeFavorite(link);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == commentText) {
            openComments();
        } else if (v == commentIcon) {
            openComments();
        }
    }

    private void openComments() {
        Intent commentIntent = new Intent(InfoAnimeBTActivity.this, FbCommentsActivity.class);
        commentIntent.putExtra("url", link);
        commentIntent.putExtra("title", movie.getName());
        startActivity(commentIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Every menu item, the Up arrow included, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVideoSelected(MediaItem selectedVideo, int position) {
        // Tapping a related title replaces link, which showResult later writes onto movie and
        // which the favorite, history and comment actions use as their key.
        link = selectedVideo.getLink();
        selectedIndex = position;
    }

    class InfoLoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The details stay hidden while loading; showResult always reverses both visibilities
            // at its end.
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            return fetchDetails(urls);

        }

        @Override
        protected void onPostExecute(Boolean success) {
            showResult(success);
        }

        protected Boolean fetchDetails(String... params) {
            try {
                // false is returned when there is no network or the fetch or parse fails;
                // showResult then shows the offline toast.
                if (!AppUtils.isNetworkAvailable(InfoAnimeBTActivity.this)) {
                    return false;
                }

                String link = params[0];
                // Any exception from fetching or parsing is printed and the method returns false,
                // so showResult shows the toast and whatever fields were set before the failure.
                String html = HttpHelper.getInstance().getResponse(link, null);
                Document document = Jsoup.parse(html);

                if (document != null) {
                    // The header of the first article under #main holds the poster, the play
                    // button and the meta line; when it is absent only the description is looked
                    // up.
                    Element articleElement = document.select("#main article header").first();
                    if (articleElement != null) {
                        // A poster already supplied by the intent is kept; the page image is used
                        // only when that value is null or empty.
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            Element imageElement = articleElement.select(".single-post-thumb img").first();
                            if (imageElement != null) {
                                // The src is appended to the configured domain, so "/img/a.jpg"
                                // becomes baseUrl + "/img/a.jpg"; a page without an image gets a
                                // fixed fallback picture.
                                imageUrl = baseUrl + imageElement.attr("src");
                            } else {
                                imageUrl = "https://blog.example/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        }

                        Element watchLinkElement = articleElement.select(".article-btn a").first();
                        if (watchLinkElement != null) {
                            // Only the first button link is kept; without a button watchLink keeps
                            // its previous value.
                            watchLink = watchLinkElement.attr("href");
                        }

                        Element infoElement = articleElement.select(".single-post-meta").first();
                        if (infoElement != null) {
                            // The first span of the meta line becomes chapter, which showResult
                            // puts in the total-chapter field.
                            Element chapterElement = infoElement.select("span").first();
                            if (chapterElement != null) {
                                chapter = chapterElement.text();
                            }
                            Elements aElements = infoElement.select("a");
                            // The year is the text of the second anchor, so the meta line needs at
                            // least two links; with anchors [A, B] the year is B, and with one
                            // anchor year stays null.
                            if (aElements.size() >= 2) {
                                year = aElements.get(1).text();
                            }
                        }
                    }

                    // Only the first paragraph of the article body is used as the description.
                    Element descriptionElement = document.select("#main article section.article-content p").first();
                    if (descriptionElement != null) {
                        description = descriptionElement.text();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        protected void showResult(Boolean success) {
            super.onPostExecute(success);
            try {
                // A failed load still falls through and fills the views from the current fields,
                // which may be null; movie is updated only after a successful load.
                if (!success) {
                    Toast.makeText(InfoAnimeBTActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                // Only an http-prefixed link counts as playable: it hides the "updating" notice
                // and gives the watch button its active background; a null or javascript link
                // shows the notice and the neutral background.
                if (watchLink != null && watchLink.toString().startsWith("http")) {
                    updatingText.setVisibility(View.GONE);
                    watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                }
                if(relatedMovies != null && relatedMovies.size()>0) {
                    // The adapter gets this activity as its OnVideoSelectedListener, which routes
                    // taps on related items to onVideoSelected.
                    relatedAdapter = new RelatedMovieAdapter(InfoAnimeBTActivity.this, relatedMovies, InfoAnimeBTActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                // The related section is shown only when there is at least one item; an empty or
                // null list hides it.
                if(relatedMovies != null && relatedMovies.size()>0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                }else{
                    relatedLayout.setVisibility(View.GONE);
                }
                // Placeholder and error share one drawable, so a failed download looks the same as
                // one still in progress; fit() sizes the image to the poster view before cropping.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop()
                            .into(poster);
                }
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(movieName);
                categoryText.setText(kind);
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapterText.setText(chapter);
                contentText.setText(description);
                titleText.setText(movieName);
                subTitleText.setText(subTitle);
                //fill movie info
                if (success) {
                    movie.setDescription(description);
                    // These values go onto the same movie object that onClick later stores in history
                    // and favorites and passes to the player, so entries made after loading carry the
                    // scraped details.
                    movie.setYear(year);
                    movie.setImage(imageUrl);
                    if (kind != null) movie.setKind(kind);
                    movie.setChapter(chapter);
                    movie.setTitle(movieName);
                    movie.setName(movieName);
                    movie.setLink(link);
                }
            } catch (Exception ex) {
            }
            // Placed outside the try so that the loading bar is hidden and the details are shown
            // even when filling the views throws.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

}
