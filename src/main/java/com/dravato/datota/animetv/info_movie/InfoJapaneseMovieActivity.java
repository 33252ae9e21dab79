/*
 * Shows the details of one movie passed in the launching intent and lets the user play it,
 * favourite it or open its comments. onCreate reads the display mode, binds the views, sets the
 * favourite button from the local database and starts a background task. That task fetches a JSON
 * detail map and the movie's web page on a worker thread and stores cover, category, content and
 * stream link in shared fields. onPostExecute then copies those fields into the views and back
 * into the movie object. The watch button goes on to playback only once a usable stream link has
 * been found.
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
import android.text.Html;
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
import com.dravato.datota.animetv.watchings.PlayJapaneseMovieActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.Episode;
import unnamed.HttpHelper;
import unnamed.RemoteConfigKt;
import unnamed.MediaItem;
import unnamed.VideoItemListener;

public class InfoJapaneseMovieActivity extends AppCompatActivity implements View.OnClickListener, VideoItemListener {

    private Tracker mTracker;
    private SharedPreferences prefs;

    /**
     * Display mode read from preferences; only the value 1 changes the look, in initChangeMode.
     */
    private int displayMode;

    private LinearLayout watchingLayout, favoriteLayout, infoLayout;
    private ImageView imgCover, imgBackground, ivComment;
    private TextView tvFav, tvYear, tvCategory, tvTotalChap, tvContent, tvComment;
    private ProgressBar pbLoading;
    private AnimeDatabase favoriteDatabase;
    private MediaItem movie;
    /**
     * Mirrors whether linkMovie is stored as a favourite; onClick flips it and writes the new
     * state to the database.
     */
    private boolean favourite;

    private String imageUrl;
    private String coverUrl;
    private String yearStr;
    private String categoryStr;
    private String chapterStr;
    private String contentStr;
    /**
     * Null until the background task runs, then empty unless a link was scraped from the movie
     * page.
     */
    private String linkStream;
    private String movieName;
    /**
     * Address of the remote JSON detail map, requested in doInBackground.
     */
    private String keyRemote;
    /**
     * Page link of the movie, used as the key for favourites, history and comments.
     */
    private String linkMovie;

    private LinearLayout lnComment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_japanese_movie);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getTracker();

        // Any exception here, such as a null action bar, is swallowed so that the rest of onCreate
        // still runs.
        try {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        } catch (Exception e) {
        }

        // Order matters: prefsInit sets displayMode for the last call, and initViews must run before
        // the others because they dereference the view fields.
        prefsInit();
        initViews();
        initMovie();
        initListener();
        initChangeMode(displayMode);
    }

    private void prefsInit() {
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // Defaults to 0 when no mode has been saved, which keeps the day colours.
        displayMode = prefs.getInt("display_mode", 0);
    }

    private void initChangeMode(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            lnComment.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvComment.setTextColor(getResources().getColor(R.color.colorGray));
            ivComment.setImageResource(R.drawable.ic_cmt_anime_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the player or the comments sends another
        // screen view.
        mTracker.setScreenName("InfoJapaneseMovieActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {
        imgBackground = (ImageView) findViewById(R.id.bgMovie);
        imgCover = (ImageView) findViewById(R.id.imgMovie);
        watchingLayout = (LinearLayout) findViewById(R.id.lnWatching);
        favoriteLayout = (LinearLayout) findViewById(R.id.lnFavorite);
        tvFav = (TextView) findViewById(R.id.tvFav);
        tvYear = (TextView) findViewById(R.id.tvYear);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvTotalChap = (TextView) findViewById(R.id.tvTotalChap);
        tvContent = (TextView) findViewById(R.id.tvContent);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        infoLayout = (LinearLayout) findViewById(R.id.lnInfo);
        tvComment = (TextView) findViewById(R.id.tvComment);
        ivComment = (ImageView) findViewById(R.id.ivComment);
        lnComment = (LinearLayout) findViewById(R.id.lnComment);
    }

    private void initMovie() {
        // Needs a MediaItem under the extra "video"; without it movie is null and the next getName
        // call throws, ending onCreate.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteDatabase = new AnimeDatabase(this);
        movieName = movie.getName();
        // Placeholder text stays until onPostExecute replaces it.
        tvCategory.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChap.setText(R.string.updating);
        tvContent.setText(R.string.updating);
        keyRemote = RemoteConfigKt.getAnimeJapaneseDetail();

        linkMovie = movie.getLink();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(movieName);
        }
        // The button's text and background follow the stored state, so a movie favourited earlier
        // opens with the remove label.
        if (favoriteDatabase.isFavorite(linkMovie)) {
            tvFav.setText(R.string.remove_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            favourite = true;
        } else {
            tvFav.setText(R.string.add_favorite);
            favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            favourite = false;
        }
        // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new AsyncTaskRunner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initListener() {
        watchingLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        tvComment.setOnClickListener(this);
        ivComment.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == watchingLayout) {
            // Rejects null (task not run yet), empty (nothing scraped) and javascript-prefixed
            // links, and shows a toast instead.
            if (linkStream != null && !linkStream.isEmpty() && !linkStream.startsWith("javascript")) {
                // History is keyed by linkMovie: an existing entry only gets a new timestamp,
                // while a new entry stores the movie with its creation time as a millisecond
                // string.
                if (favoriteDatabase.isInHistory(linkMovie)) {
                    favoriteDatabase.updateHistoryDate(linkMovie, System.currentTimeMillis() + "");
                } else {
                    movie.setDateCreate(System.currentTimeMillis() + "");
                    favoriteDatabase.addHistory(movie);
                }
                Intent intent = new Intent(this, PlayJapaneseMovieActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", linkStream);
                startActivity(intent);
            } else {
                Toast.makeText(InfoJapaneseMovieActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            }
        } else if (v == favoriteLayout) {
            // The flag is flipped first, so the branch below writes the new state to the database
            // and the button.
            favourite = !favourite;
            if (favourite) {
                favoriteDatabase.addFavorite(movie);
                tvFav.setText(R.string.remove_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteDatabase.removeFavorite(linkMovie);
                tvFav.setText(R.string.add_favorite);
                favoriteLayout.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == tvComment) {
            openComment();
        } else if (v == ivComment) {
            openComment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item, including the up arrow, closes the activity.
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(Episode episode) {

    }

    @Override
    public void onItemSelected(Episode episode, int pos) {

    }

    /**
     * The comments screen is keyed by the movie link and titled with the movie name.
     */
    private void openComment() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", linkMovie);
        intent.putExtra("title", movie.getName());
        startActivity(intent);
    }

    /**
     * Inner class that writes the outer activity's fields on a worker thread; onPostExecute reads
     * them back on the main thread.
     */
    class AsyncTaskRunner extends AsyncTask<String, Long, Boolean> {

        private AsyncTaskRunner() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The info block stays hidden while loading, so the placeholders are never seen
            // together with the spinner.
            pbLoading.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            // These are reset on every run, so a failed lookup shows empty text rather than stale
            // values; year, chapter and image start from the movie itself, and coverUrl is not reset.
            linkStream = "";
            yearStr = movie.getYear();
            categoryStr = "";
            chapterStr = movie.getChapter();
            contentStr = "";
            imageUrl = movie.getImage();
            try {
                // The only path that returns false; parse or network errors later on still return
                // true.
                if (!AppUtils.isNetworkAvailable(InfoJapaneseMovieActivity.this)) {
                    return false;
                }
                String data = HttpHelper.getInstance().getResponse(keyRemote, null);
                if (data != null && !data.isEmpty()) {
                    JSONObject jInfo = new JSONObject(data);
                    // The JSON is an object keyed by movie id; if the id is absent, nothing is
                    // filled in and coverUrl stays null, so no background image loads.
                    if (jInfo.has(movie.getId())) {
                        JSONObject jDetail = jInfo.getJSONObject(movie.getId());
                        // getString throws when a key is missing, jumping to the catch; fields set
                        // before that keep their values and later ones stay empty.
                        coverUrl = jDetail.getString("cover");
                        categoryStr = jDetail.getString("category");
                        contentStr = jDetail.getString("content");
                        chapterStr = movie.getChapter();
                        yearStr = movie.getYear();
                        imageUrl = movie.getImage();
                        movieName = movie.getName();

                        // A second request fetches the movie page; the stream link is taken from
                        // the first script inside the element with id player.
                        Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(movie.getLink(), null));
                        if (doc != null) {
                            Element playerElement = doc.select("#player").first();
                            if (playerElement != null) {
                                Element scriptElement = playerElement.select("script").first();
                                if (scriptElement != null && scriptElement.text() != null && scriptElement.childNodes().size() > 0) {
                                    String value = scriptElement.childNodes().get(0).attr("data");
                                    String valueStream = value.substring(value.indexOf("xmlURL") + 7, value.indexOf("player.load"));
                                    linkStream = valueStream.substring(valueStream.indexOf("http"), valueStream.lastIndexOf("\";"));
                                }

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
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The toast appears only when offline; the views below are still updated, with empty
            // strings.
            if (!result) {
                Toast.makeText(InfoJapaneseMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            try {
                // Both images fall back to the same drawable while loading and on error.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(imgCover);
                }
                if (coverUrl != null && !coverUrl.isEmpty()) {
                    Picasso.get()
                            .load(coverUrl)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(imgBackground);
                }

                // The reset values replace the updating placeholder even when the lookup failed:
                // an empty category, and the movie's own year and chapter.
                tvCategory.setText(categoryStr);
                tvYear.setText(yearStr);
                tvTotalChap.setText(chapterStr);

                // Content is rendered as HTML and keeps the placeholder when nothing was fetched.
                if (contentStr != null && !contentStr.isEmpty()) {
                    tvContent.setText(Html.fromHtml(contentStr));
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(movieName);
                }
                // Writes the fetched values into movie so that later history, favourites and the
                // player intent receive them; the link is set back to linkMovie.
                movie.setTitle(movieName);
                movie.setName(movieName);
                movie.setDescription(contentStr);
                movie.setYear(yearStr);
                movie.setImage(imageUrl);
                movie.setCover(coverUrl);
                movie.setKind(categoryStr);
                movie.setChapter(chapterStr);
                movie.setLink(linkMovie);
            } catch (Exception e) {
                Log.e("DATOTA", "ERROR: " + e.toString());
            }

            // Runs even after a caught exception, so the spinner is always hidden at the end.
            pbLoading.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
