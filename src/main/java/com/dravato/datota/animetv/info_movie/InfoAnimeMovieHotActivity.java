/*
 * Shows the detail screen for one movie passed in the launching intent as a MediaItem, and lets
 * the user play it, toggle it as a favorite and open its comments. onCreate reads the saved
 * display mode, binds the views, fills them with placeholder text, wires the clicks and then tints
 * the views for night mode. init starts MovieDetailTask, which copies metadata from the MediaItem,
 * fetches the movie page and scrapes the player script for a playable link into watchUrl.
 * showResult then draws the images and text and writes the values back into the MediaItem. The
 * watch button depends on watchUrl, so it only opens the player once the scrape has produced a
 * usable link.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.AnimeDatabase;
import unnamed.RemoteConfigKt;
import unnamed.AppUtils;
import unnamed.Episode;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.VideoItemListener;

public class InfoAnimeMovieHotActivity extends AppCompatActivity implements View.OnClickListener,VideoItemListener {

    private ImageView bgMovie;
    private ImageView imgMovie;
    private LinearLayout lnWatching;
    private LinearLayout lnFavorite;
    private TextView tvFav;
    private TextView tvYear;
    private TextView tvCategory;
    private TextView tvTotalChap;
    private TextView tvContent;
    private ProgressBar pbLoading;
    private LinearLayout lnInfo;

    private TextView tvComment;
    private LinearLayout lnComment;
    private ImageView ic_comment;

    private AnimeDatabase database;
    private boolean checkFav;
    private MediaItem movie;

    private String title, img, bgImg, category, year, total, content, watchUrl;
    private String url;
    private String cookie;
    private Tracker mTracker;

    private SharedPreferences sharedPreferences;
    private int mode;

    /**
     * Order matters: mode must be loaded before applyTheme, and mapping must run before init and
     * applyTheme because both write to the bound views; init also starts the background load.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_japanese_movie);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getTracker();

        // Any exception here, such as a null action bar, is swallowed, so the screen still opens
        // without the styled bar.
        try{
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }catch (Exception ex){}

        loadSharePrefernce();
        mapping();
        init();
        handle();
        applyTheme(mode);
    }

    private void loadSharePrefernce(){
        // Reads display_mode from the AnimeVietSub preferences; 0 is the default when the key has
        // never been written.
        sharedPreferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        mode = sharedPreferences.getInt("display_mode", 0);
    }

    // Mode 1 is the night theme
    private void applyTheme(int mode){
        // Mode 0 returns at once and keeps the layout's colors; any value other than 0 or 1 also
        // leaves them unchanged because no case matches.
        switch (mode){
            case 0:
                return;

            case 1:
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
                }

                lnInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
                lnComment.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
                tvComment.setTextColor(getResources().getColor(R.color.colorGray));
                ic_comment.setImageResource(R.drawable.ic_cmt_anime_night);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("InfoAnimeMovieHotActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void mapping(){
        bgMovie = findViewById(R.id.bgMovie);
        imgMovie = findViewById(R.id.imgMovie);
        lnWatching = findViewById(R.id.lnWatching);
        lnFavorite = findViewById(R.id.lnFavorite);
        tvFav = findViewById(R.id.tvFav);
        tvYear = findViewById(R.id.tvYear);
        tvCategory = findViewById(R.id.tvCategory);
        tvTotalChap = findViewById(R.id.tvTotalChap);
        tvContent = findViewById(R.id.tvContent);
        pbLoading = findViewById(R.id.pbLoading);
        lnInfo = findViewById(R.id.lnInfo);

        tvComment = findViewById(R.id.tvComment);
        ic_comment = findViewById(R.id.ivComment);
        lnComment = findViewById(R.id.lnComment);
    }

    private void init(){
        // Precondition: the launching intent must carry a MediaItem under the key video, otherwise
        // the getName call below throws a NullPointerException.
        movie = (MediaItem) getIntent().getSerializableExtra("video");
        database = new AnimeDatabase(this);

        title = movie.getName();
        // These placeholders stay until showResult overwrites them with the task's values.
        tvCategory.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChap.setText(R.string.updating);
        tvContent.setText(R.string.updating);

        cookie = RemoteConfigKt.getAnimeJapaneseDetail();

        url = movie.getLink();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        // Favorite state is keyed by the movie link, and checkFav is seeded from it so the first
        // tap on lnFavorite flips it correctly.
        if (database.isFavorite(url)){
            tvFav.setText(R.string.remove_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            checkFav = true;
        }else{
            tvFav.setText(R.string.add_favorite);
            lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            checkFav = false;
        }
        // Runs on the shared thread pool rather than the serial executor, so this load does not
        // wait behind other AsyncTasks.
        new MovieDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handle(){
        lnWatching.setOnClickListener(this);
        lnFavorite.setOnClickListener(this);
        tvComment.setOnClickListener(this);
        ic_comment.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == lnWatching){
            // watchUrl is null until the task has run, and empty when the scrape found nothing;
            // links starting with javascript are refused too, and in each of these cases only a
            // toast is shown.
            if (watchUrl == null || watchUrl.isEmpty() || watchUrl.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            }else{
                // Update date seen
                if(database.isInHistory(url)){
                    // An existing history entry only gets a new timestamp, stored as milliseconds
                    // in a string; a new one gets the same value as dateCreate before it is added,
                    // so the movie is never inserted twice.
                    database.updateHistoryDate(url, System.currentTimeMillis() + "");
                }else{
                    movie.setDateCreate(System.currentTimeMillis() + "");
                    database.addHistory(movie);
                }

                // The player receives both the MediaItem and the scraped link.
                Intent intent = new Intent(this, PlayJapaneseMovieActivity.class);
                intent.putExtra("video", movie);
                intent.putExtra("link", watchUrl);
                startActivity(intent);
            }

        }else if (view == lnFavorite){
            // The flag is flipped first, so the branch below acts on the new state: true adds the
            // movie and shows the remove label, false removes it by link.
            checkFav = !checkFav;
            if (checkFav){
                database.addFavorite(movie);
                tvFav.setText(R.string.remove_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            }else{
                database.removeFavorite(url);
                tvFav.setText(R.string.add_favorite);
                lnFavorite.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        }else if (view == tvComment){
            // The text and the icon open the same comments screen with the movie link and name.
            Intent intent = new Intent(this, FbCommentsActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", movie.getName());
            startActivity(intent);
        }else if (view == ic_comment){
            Intent intent = new Intent(this, FbCommentsActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", movie.getName());
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The switch has no cases, so any menu item, including the home-up arrow, ends the
        // activity through finish.
        switch (item.getItemId()) {
            default:
                break;
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(Episode episode, int position) {

    }

    @Override
    public void onItemSelected(Episode episode) {

    }

    /**
     * onPreExecute hides the info block behind the spinner, doInBackground fills the shared fields
     * off the main thread, and onPostExecute passes the result to showResult on the main thread.
     */
    class MovieDetailTask extends AsyncTask<String, Object, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls){
            // Resetting first means that if reading the MediaItem throws, these fields are empty
            // strings rather than null when showResult runs.
            watchUrl = "";
            year = "";
            category = "";
            total = "";
            content = "";

            try {
                bgImg = movie.getCover();
                category = movie.getKind();
                content = movie.getDescription();
                total = movie.getChapter();
                year = movie.getYear();
                img = movie.getImage();
                title = movie.getName();

                // Returns false when no network is available or the page can't be downloaded; the
                // copied MediaItem data is still shown either way.
                if (!AppUtils.isNetworkAvailable(InfoAnimeMovieHotActivity.this))
                    return false;

                String html = HttpHelper.getInstance().getResponse(movie.getLink(), null);
                if (html == null)
                    return false;
                Document document;
                document = Jsoup.parse(html);
                if (document != null){
                    // The player is looked up as div#player inside div#wrWrap; if either is
                    // missing, watchUrl stays empty.
                    Element div = document.select("div#wrWrap div#player").first();
                    if (div != null){

                        // Extract the video URL from the player script
                        Element scriptElement = div.select("script").first();
                        if (scriptElement != null && scriptElement.text() != null && scriptElement.childNodes().size() > 0){
                            // The raw script source is taken from the data attribute of the
                            // script's first child node.
                            String text = scriptElement.childNodes().get(0).attr("data");

                            String playerUrl = text.substring(text.indexOf("xmlURL") + 7, text.indexOf("player.load"));
                            playerUrl = playerUrl.substring(playerUrl.indexOf("http"), playerUrl.lastIndexOf("\";"));
                            watchUrl = playerUrl;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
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
            showResult(result);
        }

        /**
         * Shows a no-connection toast when status is false but still renders whatever the fields
         * hold, then swaps the spinner for the info block even if rendering threw.
         */
        protected void showResult(Boolean status){
            super.onPostExecute(status);
            if (!status){
                Toast.makeText(InfoAnimeMovieHotActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            try{
                // Each image is skipped when its URL is null or empty; the placeholder also serves
                // as the error image.
                if (img != null && !img.isEmpty())
                    Picasso.get().load(img)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(imgMovie);

                if (bgImg != null && !bgImg.isEmpty())
                    Picasso.get().load(bgImg)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(bgMovie);

                tvCategory.setText(category);
                tvYear.setText(year);
                tvTotalChap.setText(total);
                // The description is rendered as HTML and keeps its placeholder when empty.
                if (content != null && !content.isEmpty())
                    tvContent.setText(Html.fromHtml(content));

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }

                // Writes the displayed values back into the MediaItem so the history, favorite and
                // player calls receive the same data; the link is set back to url, the value read
                // in init.
                movie.setTitle(title);
                movie.setName(title);
                movie.setDescription(content);
                movie.setYear(year);
                movie.setImage(img);
                movie.setCover(bgImg);
                movie.setKind(category);
                movie.setChapter(total);
                movie.setLink(url);

            }catch (Exception ex){
                Log.e("DATOTA", "ERROR: " + ex.toString());
            }
            pbLoading.setVisibility(View.GONE);
            lnInfo.setVisibility(View.VISIBLE);
        }
    }
}
