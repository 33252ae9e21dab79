/*
 * Shows the detail screen for one anime entry passed in the "video" intent extra. It fills
 * placeholder text, then fetches the entry's web page in the background, parses it with Jsoup and
 * copies the parsed fields into the views and back into the same AnimeItem. Two AsyncTask
 * subclasses share the activity's string fields and the movies list. FilmDetailTask parses the
 * layout of the first page, and MovieInfoTask parses the layout reached by tapping a related
 * entry, refilling the related list as well. Each task writes the fields in doInBackground and
 * reads them in onPostExecute on the main thread. The watch, favorite and comment controls go
 * through onClick, which records history and favorites in WatchHistoryStore, keyed by link, before
 * opening the player or the comments screen.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeItem;
import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.MovieListAdapter;
import unnamed.OnItemClickListener;
import unnamed.WatchHistoryStore;

/**
 * Acts as its own click listener for the buttons and as the OnItemClickListener handed to
 * MovieListAdapter, so taps on related entries come back to onItemClick.
 */
public class InfoAnimeFilmActivity extends AppCompatActivity implements View.OnClickListener, OnItemClickListener {

    private LinearLayout lnWatch, lnFavorite, lnComment, lnInfo,lnRelated;
    private TextView tvChapter, tvYear, tvCategory, tvTotalChap, tvContent,tvTitle,tvSubTitle,tvUpdating;
    private TextView tvFav, tvComment;
    private ImageView imgMovie,imgComment;
    private ProgressBar pbLoading;
    private AnimeItem video;
    private RecyclerView rvRelated;
    private ArrayList<AnimeItem> movies;
    private MovieListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Parsed values shared between the background tasks and the main thread. link is the page
     * currently shown and is replaced by onItemClick. watchLink starts equal to link and is
     * overwritten only by MovieInfoTask, with the play link found on the page.
     */
    private String link, watchLink, title, description, imgUrl,subTitle, chapter, kind, year, duration;
    /**
     * Mirrors whether link is in the favorites store; set in loadMovie and flipped on each
     * favorite tap.
     */
    private boolean isFavorite = false;
    private WatchHistoryStore favoriteManager;
    /**
     * displayMode comes from preferences and defaults to 0; positionRelated records the index of
     * the last tapped related entry.
     */
    private int positionRelated,displayMode;
    private SharedPreferences prefs;
    private Tracker tracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_top_movie);
        // The tracker comes from the application object and is used each time onResume runs.
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        if (getSupportActionBar() != null ) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Order matters here. Preferences must load before applyDisplayMode reads displayMode.
        // bindViews must run before loadMovie, setListeners and applyDisplayMode, because all
        // three use view fields that stay null until then.
        loadPreferences();
        bindViews();
        loadMovie();
        setListeners();
        applyDisplayMode(displayMode);
    }

    private void loadPreferences() {
      // Reads a private preference file by name; a missing display_mode key yields 0, the default
      // look.
      prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
       displayMode = prefs.getInt("display_mode", 0);
    }

    // display mode 1 is the night theme
    private void applyDisplayMode(int displayMode){
        // Any value other than 1 leaves the layout's default colors untouched, so this method only
        // ever switches toward the night colors.
        if(displayMode == 1){
            if (getSupportActionBar() != null ) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            lnInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            tvTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            tvSubTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            lnComment.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvComment.setTextColor(getResources().getColor(R.color.colorGray));
            imgComment.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    /**
     * Looks up every view once; all later methods assume these fields are already set.
     */
    private void bindViews() {
        imgMovie = (ImageView) findViewById(R.id.imgMovie);
        lnWatch = (LinearLayout) findViewById(R.id.lnWatching);
        lnFavorite = (LinearLayout) findViewById(R.id.lnFavorite);
        tvFav = (TextView) findViewById(R.id.tvFav);
        tvChapter = (TextView) findViewById(R.id.tvChapter);
        tvYear = (TextView) findViewById(R.id.tvYear);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvTotalChap = (TextView) findViewById(R.id.tvTotalChap);
        tvContent = (TextView) findViewById(R.id.tvContent);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        lnInfo = (LinearLayout) findViewById(R.id.lnInfo);
        tvTitle = (TextView) findViewById(R.id.titleVideo);
        tvSubTitle=(TextView)findViewById(R.id.subTitleVideo);
        tvUpdating =(TextView)findViewById(R.id.tvMovieUpdating);
        rvRelated = (RecyclerView) findViewById(R.id.rvRelated);
        lnRelated = (LinearLayout) findViewById(R.id.lnRelated);
        tvComment=(TextView)findViewById(R.id.tvComment);
        imgComment=(ImageView)findViewById(R.id.ivComment);
        lnComment=(LinearLayout)findViewById(R.id.lnComment);
        // Related entries scroll horizontally in a single row.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvRelated.setLayoutManager(layoutManager);
        // A cache size of 0 sends scrolled-off item views straight to the shared pool instead of
        // keeping them for instant reuse.
        rvRelated.setItemViewCacheSize(0);
        rvRelated.hasFixedSize();
        // Disabling nested scrolling keeps this row from coordinating its scroll with an enclosing
        // scrolling parent.
        rvRelated.setNestedScrollingEnabled(false);

    }
    private void loadMovie() {
        // The caller must supply a non-null AnimeItem under "video". getName is called on it just
        // below, and it is later filled with parsed fields and passed on to the player.
        video = (AnimeItem) getIntent().getSerializableExtra("video");
        favoriteManager = new WatchHistoryStore(this);
        movies = new ArrayList<>();
        // Placeholders are shown while the first fetch runs.
        tvCategory.setText(R.string.updating);
        tvChapter.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChap.setText(R.string.updating);
        tvContent.setText(R.string.updating);
        tvTitle.setText(R.string.updating);
        tvSubTitle.setText(R.string.updating);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(video.getName());
        }

        link = video.getLink();
        title = video.getName();
        imgUrl = video.getImage();
        // Before any page is parsed, the watch target is the detail page link itself.
        // FilmDetailTask never changes it, so only a related-entry load replaces it.
        watchLink = link;

        // Favorite state is looked up by link, so the button label and background reflect the
        // stored state before the network fetch starts.
        if (favoriteManager.containsFavorite(link)) {
            tvFav.setText(R.string.remove_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            isFavorite = true;
        } else {
            tvFav.setText(R.string.add_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            isFavorite = false;
        }

        FilmDetailTask task = new FilmDetailTask();
        // THREAD_POOL_EXECUTOR lets this fetch run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
    }


    /**
     * The comment text and the comment icon share one action: both open the comments screen.
     */
    private void setListeners() {
        lnWatch.setOnClickListener(this);
        lnFavorite.setOnClickListener(this);
        tvComment.setOnClickListener(this);
        imgComment.setOnClickListener(this);
    }

    /**
     * Passes the current link, which changes after a related entry is picked, so the comments
     * follow the entry on screen.
     */
    private void openComments() {
        Intent commentIntent = new Intent(InfoAnimeFilmActivity.this, FbCommentsActivity.class);
        commentIntent.putExtra("url", link);
        commentIntent.putExtra("title", video.getName());
        startActivity(commentIntent);
    }

    @Override
    public void onItemClick(AnimeItem item, int position) {
        // link is replaced before the task starts, so that onPostExecute writes the new link into
        // video and later favorite and history calls use it.
        link = item.getLink();
        positionRelated = position;
        MovieInfoTask task = new MovieInfoTask();
        // Related entries use a different page layout, so MovieInfoTask parses them rather than
        // FilmDetailTask.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getLink());
    }

    @Override
    public void onClick(View view) {
        if (view == lnWatch) {
            // A link beginning with javascript means the page has no playable episode yet. A toast
            // is shown, and neither the history nor the player is touched.
            if (watchLink != null) {
                if (watchLink.startsWith("javascript")) {
                    Toast.makeText(InfoAnimeFilmActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // History is keyed by link. An existing entry only gets its timestamp refreshed.
            // Otherwise the item is stamped with the current milliseconds as a string and added,
            // so watching the same link again updates its entry rather than adding a new one.
            if (favoriteManager.containsHistory(link)) {
                favoriteManager.updateHistoryDate(link, "" + System.currentTimeMillis());
            } else {
                video.setDateCreate("" + System.currentTimeMillis());
                favoriteManager.addHistory(video);
            }

            // The player gets both the item and watchLink; after only the first load, watchLink is
            // still the detail page link itself.
            Intent intent = new Intent(InfoAnimeFilmActivity.this, PlayAnimeFilmActivity.class);
            intent.putExtra("video", video);
            intent.putExtra("link", watchLink);
            startActivity(intent);

        }else if(view==lnFavorite){
            // The flag is flipped first, so the branch below acts on the new state: true adds
            // video to favorites, false removes it by link.
            isFavorite = !isFavorite;
           if (isFavorite == true) {
                favoriteManager.addFavorite(video);
                tvFav.setText(R.string.remove_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteManager.removeFavorite(link);
                tvFav.setText(R.string.add_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        }else if (view==tvComment ||view==imgComment){
            openComments();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item, including the up arrow enabled in onCreate, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to the analytics tracker each time the screen becomes visible,
        // including on return from the player or the comments screen.
        tracker.setScreenName("InfoAnimeFilmActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Parses the layout of the first detail page; it never fills subTitle, watchLink or the
     * related list.
     */
    class FilmDetailTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // Returning false only here is what makes onPostExecute show the no-connection
                // toast; every other outcome returns true.
                if(!AppUtils.isNetworkAvailable(InfoAnimeFilmActivity.this)) {
                    return false;
                }


                // A blocking network call, which is possible here because doInBackground runs off
                // the main thread.
                String html = ApiClient.getInstance().getHtml(params[0], null);

                Document doc = Jsoup.parse(html);
                if(doc != null) {

                    Element divInfo = doc.select("section.film-detail-tens div.film-detail-content-left").first();
                    if(divInfo != null) {

                        Elements liInfo = divInfo.select("div.cover-info-short div.right-info-film ul.ul-list-info li");
                        // At least five items are required because index 4 is read. With fewer,
                        // chapter, year and kind keep their earlier values, which are null on the
                        // first load.
                        if(liInfo.size() >= 5) {

                            if(liInfo.get(1) != null) {
                                // Item 1 holds the episode count, item 0 the year and item 4 the
                                // kind, each read from its first span. An item with no span
                                // throws, and the catch below then ends parsing with the remaining
                                // fields left as they were.
                                chapter = liInfo.get(1).getElementsByTag("span").first().text();
                            } else {
                                chapter = getResources().getString(R.string.updating);
                            }

                            if(liInfo.get(0) != null) {
                                year = liInfo.get(0).getElementsByTag("span").first().text();
                            } else {
                                year = getResources().getString(R.string.updating);
                            }

                            if(liInfo.get(4) != null) {
                                kind = liInfo.get(4).getElementsByTag("span").first().text();
                            } else {
                                kind = getResources().getString(R.string.updating);
                            }
                        }

                        // The description comes from the first paragraph of the text block and
                        // falls back to the updating string when that paragraph is absent.
                        Element divDesc = divInfo.select("div.film-detail-text-content div.content-film-texts p").first();
                        if(divDesc != null) {
                            description = divDesc.text();
                        } else {
                            description = getResources().getString(R.string.updating);
                        }
                    }
                }
            } catch (Exception e) {
                // Parse errors are only logged. The task still returns true, so no toast appears
                // for a page that could not be parsed.
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the info block while loading, so that placeholder or earlier text is not shown
            // next to the spinner.
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if(!result) {
                    Toast.makeText(InfoAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

                }
                // Only an http link counts as playable: it hides the updating notice and gives the
                // watch button the active style. Anything else, including null, shows the notice
                // and the plain style.
                if(watchLink != null && watchLink.startsWith("http")) {
                    tvUpdating.setVisibility(View.GONE);
                    lnWatch.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    tvUpdating.setVisibility(View.VISIBLE);
                    lnWatch.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // On this first load, movies is still the empty list created in loadMovie, so
                // normally no adapter is attached and the related row is hidden.
                if (movies != null && movies.size() > 0) {
                    adapter = new MovieListAdapter(InfoAnimeFilmActivity.this, movies, InfoAnimeFilmActivity.this);
                    rvRelated.setAdapter(adapter);

                }

                if(movies != null && movies.size() > 0) {
                    lnRelated.setVisibility(View.VISIBLE);
                } else {
                    lnRelated.setVisibility(View.GONE);
                }

                if (imgUrl != null && !imgUrl.isEmpty()) {
                    Picasso.get().load(imgUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop()
                            .into(imgMovie);
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }

                tvCategory.setText(kind);
                // This layout gives no source for the chapter view, so it keeps the placeholder,
                // while the total-episodes view shows the parsed chapter.
                tvChapter.setText(R.string.updating);
                tvYear.setText(year);
                tvTotalChap.setText(chapter);
                tvContent.setText(description);
                tvTitle.setText(title);
                tvSubTitle.setText(subTitle);
                // Writing the parsed values back into video means the favorite, history and player
                // calls in onClick store and pass the filled-in item, not only what the intent
                // carried. A null description means the page was not read (offline, failed fetch
                // or no detail block), so video then keeps what the intent carried.
                if (description != null) {
                    video.setDescription(description);
                    video.setYear(year);
                    video.setImage(imgUrl);
                    video.setKind(kind);
                    video.setChapter(chapter);
                    video.setTitle(title);
                    video.setName(title);
                    video.setLink(link);
                }

            } catch(Exception e) {
            }

            // Runs outside the try, so the spinner is always replaced by the info block, even when
            // a view update above threw.
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the page layout used by related entries and rebuilds the related list from the same
     * page.
     */
    class MovieInfoTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            // Fields are reset first so that values from the previously shown entry cannot survive
            // a parse that stops early. For example, watchLink stays empty when no play anchor
            // exists, so the watch button then shows as not playable.
            title = "";
            subTitle="";
            description = "";
            imgUrl = "";
            watchLink = "";
            year = "";
            kind = "";
            chapter = "";
            duration ="";
            // movies is the same list the adapter holds, so clearing and refilling it here is what
            // the later notifyDataSetChanged shows.
            movies.clear();

            try {
                if(!AppUtils.isNetworkAvailable(InfoAnimeFilmActivity.this)) {
                    return false;
                }

                String html = ApiClient.getInstance().getHtml(params[0], null);

                Document doc = Jsoup.parse(html);
                if(doc != null) {
                    Element divMain=doc.select("div.TpRwCont main").first();
                    if(divMain!=null) {
                        // Title, subtitle, description, poster and play link all come from the
                        // article header. Each falls back to the updating string when missing,
                        // except the poster, which has its own fallback, and the play link, which
                        // stays empty.
                        Element divWraper = divMain.select("article header").first();
                        if (divWraper != null) {
                            Element divDetail = divWraper.select(".Title").first();
                            if (divDetail != null) {
                                title = divDetail.text();
                            } else {
                                title = getResources().getString(R.string.updating);
                            }

                            Element divSubTitle = divWraper.select(".SubTitle").first();
                            if (divSubTitle != null) {
                                subTitle = divSubTitle.text();
                            } else {
                                subTitle = getResources().getString(R.string.updating);
                            }

                            Element divDescription = divWraper.select(".Description").first();
                            if (divDescription != null) {
                                description = divDescription.text();
                            } else {
                                description = getResources().getString(R.string.updating);
                            }

                            Element divImg = divWraper.select(".Image figure img").first();
                            if (divImg != null) {
                                imgUrl = divImg.attr("src");
                            } else {
                                // A missing poster falls back to a fixed placeholder image address
                                // rather than an empty string, so the image load in onPostExecute
                                // still runs.
                                imgUrl = "https://blog.example/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }

                            Element divWatch = divWraper.select(".Image a").first();
                            if (divWatch != null) {
                                watchLink = divWatch.attr("href");
                            }
                        }

                         // The year is the text of the date link in the article footer.
                         Element spanYear= divMain.select("article footer p.Info span.Date a").first();
                        if (spanYear!=null){
                                year=spanYear.text();
                        }else{
                            year=getResources().getString(R.string.updating);
                        }
                        Element divInfo = divMain.select("div.MovieInfo div#MvTb-Info").first();
                        if (divInfo != null) {
                            Elements liInfoLeft = divInfo.select("div.mvici-left ul li");
                            // get(0) and get(1) throw when the left column has fewer items. The
                            // outer catch then ends parsing, with duration and the related list
                            // left empty.
                            Element kindLi = liInfoLeft.get(0);
                            if (kindLi != null && kindLi.text() != null) {
                                // Only the text after the first colon is kept. For "Genre:
                                // Action", indexOf returns 5, so substring(6) gives " Action" with
                                // its leading space.
                                if (kindLi.text().contains(":")) {
                                    kind = kindLi.text().substring(kindLi.text().indexOf(":") + 1);
                                } else {
                                    kind = kindLi.text();
                                }
                            } else {
                                kind = getResources().getString(R.string.updating);
                            }
                            Element chapLi = liInfoLeft.get(1);
                            // The episode count is the first span inside the second item, with the
                            // updating string used when that span is missing.
                            if (chapLi != null && chapLi.select("span").first() != null) {
                               chapter = chapLi.select("span").first().text();
                            } else {
                                chapter = getResources().getString(R.string.updating);
                            }
                            Elements liInfoRight = divInfo.select("div.mvici-right ul li");
                            // Duration is the first item of the right column, trimmed after the
                            // colon in the same way as kind.
                            Element durationLi = liInfoRight.get(0);
                            if (durationLi != null && durationLi.text() != null) {
                                if (durationLi.text().contains(":")) {
                                    duration = durationLi.text().substring(durationLi.text().indexOf(":") + 1);
                                }else{
                                    duration=durationLi.text();
                                }
                            } else {
                                duration = getResources().getString(R.string.updating);
                            }

                            // Each related row needs at least four cells, in this order: image,
                            // title link, kind and year; shorter rows are skipped.
                            Elements releted = divInfo.select("div.letter-movies-lits table tbody tr.mlnew");

                            if (releted.size() > 0) {
                                for (int i = 0; i < releted.size(); i++) {
                                    Elements cells = releted.get(i).select("td");
                                    if (cells.size() > 3) {
                                        AnimeItem movie = new AnimeItem();
                                        Element divImage = cells.get(0);
                                        if (divImage != null) {
                                            Element imageElement = divImage.select("a img").first();
                                            if (imageElement != null) {
                                                movie.setImage(imageElement.attr("src"));
                                            }
                                        }
                                        Element divtitle = cells.get(1);
                                        if (divtitle != null) {
                                            Element movieTitle = divtitle.select("h2 a").first();
                                            if (movieTitle != null) {
                                                movie.setLink(movieTitle.attr("href"));
                                                movie.setName(movieTitle.text());
                                                movie.setTitle(movieTitle.text());
                                            }
                                        }
                                        Element tdKind = cells.get(2);
                                        if (tdKind != null) {
                                            movie.setKind(tdKind.text());
                                        }
                                        Element tdYear =cells.get(3);
                                        if (tdYear!= null) {
                                            movie.setYear(tdYear.text());
                                        }
                                        // Every related entry is flagged as top chart, whatever
                                        // its source row.
                                        movie.setTopChart(true);
                                        movies.add(movie);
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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            lnInfo.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if(!result) {
                    Toast.makeText(InfoAnimeFilmActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();

                }
                if(watchLink != null && watchLink.startsWith("http")) {
                    tvUpdating.setVisibility(View.GONE);
                    lnWatch.setBackgroundResource(R.drawable.bg_button_watching);
                } else {
                    tvUpdating.setVisibility(View.VISIBLE);
                    lnWatch.setBackgroundResource(R.drawable.bg_chapter_normal);
                }

                // The adapter is created once and then reused. Because it wraps the same movies
                // list, a later load only needs a change notification.
                if (adapter == null) {
                    adapter = new MovieListAdapter(InfoAnimeFilmActivity.this, movies, InfoAnimeFilmActivity.this);
                    rvRelated.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // The related row is hidden when parsing produced no entries, for example when the
                // page lacked the table or there was no network.
                if(movies != null && movies.size() > 0) {
                    lnRelated.setVisibility(View.VISIBLE);
                } else {
                    lnRelated.setVisibility(View.GONE);
                }

                if (imgUrl != null && !imgUrl.isEmpty()) {
                    Picasso.get().load(imgUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit().centerCrop()
                            .into(imgMovie);
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }

                tvCategory.setText(kind);
                // Unlike FilmDetailTask, this layout supplies a duration, which goes into the
                // chapter view.
                tvChapter.setText(duration);
                tvYear.setText(year);
                tvTotalChap.setText(chapter);
                tvContent.setText(description);
                tvTitle.setText(title);
                tvSubTitle.setText(subTitle);
                video.setDescription(description);
                video.setYear(year);
                video.setImage(imgUrl);
                video.setKind(kind);
                video.setChapter(chapter);
                video.setTitle(title);
                video.setName(title);
                // link was set by onItemClick, so video now points at the related entry, and later
                // favorite and history actions apply to it.
                video.setLink(link);

            } catch(Exception e) {
            }

            // Always reached, so the info block comes back even when an update above threw.
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }
}
