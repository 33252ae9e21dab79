/*
 * Shows the details of one show, passed in the launching Intent as a serialized MediaItem, and
 * lets the user start playback, toggle the favourite, or open comments. onCreate runs in a fixed
 * order: preferences, then view binding, then detail loading, which needs the bound views and
 * starts LoadEpisodesTask. Listeners and the night theme come last, because the theme recolours
 * layouts that must already be bound. Both AsyncTask inner classes write the shared string fields
 * on a pool thread and read them back in onPostExecute on the UI thread. They then copy those
 * values into movie, so later history, favourite and playback calls carry the scraped data.
 * Picking an episode in the adapter runs a second parser, LoadMovieInfoTask, against that
 * episode's link.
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
import com.dravato.datota.animetv.watchings.PlayAnimeS9Activity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;

import unnamed.AnimeDatabase;
import unnamed.ChapterAdapter;
import unnamed.Episode;
import unnamed.HttpHelper;
import unnamed.AppUtils;
import unnamed.RemoteConfigKt;
import unnamed.MediaItem;
import unnamed.VideoItemListener;

public class InfoAnimeS9Activity extends AppCompatActivity implements View.OnClickListener, VideoItemListener {
    /**
     * Item read from the Intent extra "video"; both tasks overwrite its fields in place, and the
     * same object is stored in the database and sent to PlayAnimeS9Activity.
     */
    private MediaItem movie;//phim
    private ImageView backgroundImage; //background
    private ImageView posterImage; //image poster phim
    private LinearLayout watchButton; //button xem phim
    private LinearLayout favoriteButton; //button yêu thích phim
    private TextView chapterText;
    private TextView yearText;
    private TextView categoryText;
    private TextView totalChapterText;
    private TextView contentText;
    private ProgressBar loadingBar;
    private LinearLayout infoLayout;
    private TextView favoriteText;
    private TextView updatingText;
    private RecyclerView relatedList;
    /**
     * Created once by LoadEpisodesTask and kept for the life of the activity; it shares the
     * episodes list and episodeMap instances, so refreshing it reflects changes to them.
     */
    private ChapterAdapter adapter;
    private ArrayList<Episode> episodes;
    /**
     * This class only creates this map and hands it to ChapterAdapter.
     */
    private HashMap<String, String> episodeMap;
    private LinearLayout relatedLayout;//lnRelated
    private LinearLayoutManager linearLayoutManager;
    private String cover;
    private String image;
    private String chapter;
    private String year;
    private String category;
    private String totalChapter;
    private String description;
    /**
     * href of the page's watch anchor; a value starting with "javascript" blocks playback, and one
     * starting with "http" switches the watch button to its ready style.
     */
    private String watchLink;
    private String title;
    /**
     * Starts from the database state for link and is flipped on every favourite tap, so it must
     * stay in step with the stored favourite.
     */
    private boolean isFavorite;
    /**
     * Index of the highlighted episode; LoadEpisodesTask resets it to -1, and onItemSelected sets
     * it to the tapped position.
     */
    private int currentIndex;
    /**
     * Key for favourite, history and comment lookups; it starts as the item's link, and
     * onItemSelected replaces it with an episode link.
     */
    private String link;
    private AnimeDatabase database;
    /**
     * Remote-config value that decides whether a scraped image src is kept as it is or unwrapped
     * after its "url=" part.
     */
    private String domain;
    private Tracker tracker;
    private LinearLayout commentLayout; //lnComment
    private TextView commentText;//tvComment
    private ImageView commentIcon;//ivComment
    private SharedPreferences preferences;
    /**
     * Value 1 selects the night colours; any other value, including the default 0, keeps the
     * normal theme.
     */
    private int displayMode;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_info_movie);
        // Tracker from MyApplication; onResume uses it to send a screen view.
        this.tracker = ((MyApplication)this.getApplication()).getTracker();
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle("");
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Default toolbar colour; applyNightTheme may replace it when displayMode is 1.
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.colorPrimary)));
        }
        // Order matters: bindViews must run before loadMovieDetails and applyNightTheme, since
        // both touch the bound views without null checks.
        this.loadPreferences();
        this.bindViews();
        this.loadMovieDetails();
        this.bindClickListeners();
        this.applyNightTheme(this.displayMode);
    }

    private void loadPreferences() {
        // A missing "display_mode" key reads as 0, the normal theme.
        this.preferences = this.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        this.displayMode = this.preferences.getInt("display_mode", 0);
    }

    /**
     * Only mode 1 changes anything, and it expects infoLayout, commentLayout, commentText and
     * commentIcon to be bound already.
     */
    private void applyNightTheme(int mode) {
        if(mode == 1) {
            if(this.getSupportActionBar() != null) {
                this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.night_bg_main)));
            }

            this.infoLayout.setBackgroundColor(this.getResources().getColor(R.color.night_bg_item));
            this.commentLayout.setBackgroundColor(this.getResources().getColor(R.color.night_bg_main));
            this.commentText.setTextColor(this.getResources().getColor(R.color.colorGray));
            this.commentIcon.setImageResource(R.drawable.ic_cmt_anime_night);
        }

    }

    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a screen view is counted each time the user
        // comes back, not only on creation.
        this.tracker.setScreenName("InfoAnimeS9Activity");
        this.tracker.send((new HitBuilders.ScreenViewBuilder()).build());
    }

    private void bindViews() {
        this.backgroundImage = (ImageView)this.findViewById(R.id.bgMovie);
        this.posterImage = (ImageView)this.findViewById(R.id.imgMovie);
        this.watchButton = (LinearLayout)this.findViewById(R.id.lnWatching);
        this.favoriteButton = (LinearLayout)this.findViewById(R.id.lnFavorite);
        this.favoriteText = (TextView)this.findViewById(R.id.tvFav);
        this.chapterText = (TextView)this.findViewById(R.id.tvChapter);
        this.yearText = (TextView)this.findViewById(R.id.tvYear);
        this.categoryText = (TextView)this.findViewById(R.id.tvCategory);
        this.totalChapterText = (TextView)this.findViewById(R.id.tvTotalChap);
        this.contentText = (TextView)this.findViewById(R.id.tvContent);
        this.loadingBar = (ProgressBar)this.findViewById(R.id.pbLoading);
        this.infoLayout = (LinearLayout)this.findViewById(R.id.lnInfo);
        this.updatingText = (TextView)this.findViewById(R.id.tvMovieUpdating);
        this.relatedLayout = (LinearLayout)this.findViewById(R.id.lnRelated);
        this.relatedList = (RecyclerView)this.findViewById(R.id.rvRelated);
        this.commentText = (TextView)this.findViewById(R.id.tvComment);
        this.commentIcon = (ImageView)this.findViewById(R.id.ivComment);
        this.commentLayout = (LinearLayout)this.findViewById(R.id.lnComment);
        // Horizontal and not reversed, so episodes scroll sideways
        // from left to right.
        this.linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.relatedList.setLayoutManager(this.linearLayoutManager);
        // A cache size of 0 keeps no detached item views, so items scrolled back into view are
        // bound again by the adapter.
        this.relatedList.setItemViewCacheSize(0);
        this.relatedList.hasFixedSize();
        // Disables nested scrolling, so the horizontal list does not take part in its parent's
        // scroll handling.
        this.relatedList.setNestedScrollingEnabled(false);
    }

    private void loadMovieDetails() {
        // The launching Intent must carry a MediaItem under "video"; movie is used on the next
        // lines without a null check.
        this.movie = (MediaItem)this.getIntent().getSerializableExtra("video");
        this.database = new AnimeDatabase(this);
        this.episodes = new ArrayList<>();
        this.episodeMap = new HashMap<>();
        this.title = this.movie.getName();
        // Every detail shows the "updating" text until a task's onPostExecute overwrites it.
        this.categoryText.setText(R.string.updating);
        this.chapterText.setText(R.string.updating);
        this.yearText.setText(R.string.updating);
        this.totalChapterText.setText(R.string.updating);
        this.contentText.setText(R.string.updating);
        this.domain = RemoteConfigKt.getConfigDomain9();
        this.link = this.movie.getLink();
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(this.title);
        }

        // Favourite state is looked up by the item's link, before any episode link replaces it.
        if(this.database.isFavorite(this.link)) {
            this.favoriteText.setText(R.string.remove_favorite);
            this.favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            this.isFavorite = true;
        } else {
            this.favoriteText.setText(R.string.add_favorite);
            this.favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            this.isFavorite = false;
        }

        this.image = this.movie.getImage();
        // These seed image and cover from the item; LoadEpisodesTask never resets them, so its
        // onPostExecute loads these same URLs into the poster and background.
        this.cover = this.movie.getCover();
        (new LoadEpisodesTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.link});
    }

    private void bindClickListeners() {
        // All four views share this activity as their listener, and onClick tells them apart by
        // comparing references.
        this.watchButton.setOnClickListener(this);
        this.favoriteButton.setOnClickListener(this);
        this.commentText.setOnClickListener(this);
        this.commentIcon.setOnClickListener(this);
    }

    public void onClick(View view) {
        if(view == this.watchButton) {
            // A null, empty or "javascript" link is blocked; any other value is handed to the
            // player as the "link" extra.
            if(this.watchLink == null || this.watchLink.isEmpty() || this.watchLink.startsWith("javascript")) {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else {
                // Keeps one history entry per link: an existing entry only gets a new timestamp,
                // while a new one is stamped in dateCreate and then inserted.
                if(this.database.isInHistory(this.link)) {
                    // The timestamp is the current epoch milliseconds turned into a decimal string
                    // by string concatenation.
                    this.database.updateHistoryDate(this.link, System.currentTimeMillis() + "");
                } else {
                    this.movie.setDateCreate(System.currentTimeMillis() + "");
                    this.database.addHistory(this.movie);
                }

                Intent intent = new Intent(this, PlayAnimeS9Activity.class);
                intent.putExtra("video", this.movie);
                intent.putExtra("link", this.watchLink);
                this.startActivity(intent);
            }
        } else if(view == this.favoriteButton) {
            // XOR with true flips the flag, so false becomes true and the item is added, and true
            // becomes false and it is removed.
            this.isFavorite ^= true;
            if(this.isFavorite) {
                this.database.addFavorite(this.movie);
                this.favoriteText.setText(R.string.remove_favorite);
                this.favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                // Removal is keyed by link, while adding stores the whole movie, whose link field
                // onPostExecute sets from this same link.
                this.database.removeFavorite(this.link);
                this.favoriteText.setText(R.string.add_favorite);
                this.favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if(view == this.commentText) {
            this.openComments();
        } else if(view == this.commentIcon) {
            this.openComments();
        }

    }

    private void openComments() {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        // Passes the current link, which becomes an episode link after onItemSelected.
        intent.putExtra("url", link);
        intent.putExtra("title", movie.getName());
        this.startActivity(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Any selected item, including the home arrow enabled in onCreate, closes the activity.
        this.finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(Episode episode) {
    }

    @Override
    public void onItemSelected(Episode episode, int position) {
        // Stores the position and the episode link before the fetch starts, so later favourite,
        // history and comment actions use the episode link.
        this.currentIndex = position;
        this.link = episode.getLink();
        // The adapter exists only after LoadEpisodesTask has finished once; before that, only the
        // fetch runs.
        if(this.adapter != null) {
            this.adapter.setCurrentIndex(this.currentIndex);
            this.adapter.notifyDataSetChanged();
            this.relatedList.scrollToPosition(this.currentIndex);
        }

        (new InfoAnimeS9Activity.LoadMovieInfoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{episode.getLink()});
    }

    /**
     * Parses a page whose details sit under the element with id "ah-pif", writing the shared
     * fields that onPostExecute then shows and copies into movie.
     */
    class LoadMovieInfoTask extends AsyncTask<String, Void, Boolean> {
        private LoadMovieInfoTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Spinner on and details hidden until onPostExecute reverses both.
            InfoAnimeS9Activity.this.loadingBar.setVisibility(View.VISIBLE);
            InfoAnimeS9Activity.this.infoLayout.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(String... urls) {
            // Everything, including image and cover, is cleared first, so a failed or partial
            // parse leaves empty strings, and onPostExecute skips loading empty image URLs.
            InfoAnimeS9Activity.this.image = "";
            InfoAnimeS9Activity.this.cover = "";
            InfoAnimeS9Activity.this.watchLink = "";
            InfoAnimeS9Activity.this.chapter = "";
            InfoAnimeS9Activity.this.year = "";
            InfoAnimeS9Activity.this.category = "";
            InfoAnimeS9Activity.this.totalChapter = "";
            InfoAnimeS9Activity.this.description = "";

            try {
                // No network returns false, which makes onPostExecute show a toast; the fields
                // stay empty strings.
                if(!AppUtils.isNetworkAvailable(InfoAnimeS9Activity.this)) {
                    return Boolean.valueOf(false);
                }

                // Only the first URL is fetched; the task is always started with one.
                String text = HttpHelper.getInstance().getResponse(urls[0], null);
                org.jsoup.nodes.Document doc = Jsoup.parse(text);
                if(doc != null) {
                    org.jsoup.nodes.Element blockInfo = doc.getElementById("ah-pif");
                    if(blockInfo != null) {
                        org.jsoup.nodes.Element imgPoster = blockInfo.select("div.ah-pif-fthumbnail img").first();
                        if(imgPoster != null) {
                            String src = imgPoster.attr("src");
                            if(InfoAnimeS9Activity.this.domain != null && !InfoAnimeS9Activity.this.domain.isEmpty()) {
                                if(!src.startsWith(InfoAnimeS9Activity.this.domain) && src.contains("url=")) {
                                    InfoAnimeS9Activity.this.image = src.substring(src.indexOf("url=") + 4);
                                } else if(src.startsWith(InfoAnimeS9Activity.this.domain)) {
                                    InfoAnimeS9Activity.this.image = src;
                                }
                            } else {
                                // Without a configured domain, the fixed fallback image URL is
                                // used whatever the src is.
                                InfoAnimeS9Activity.this.image = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        } else {
                            // A missing poster element gets the same fallback URL.
                            InfoAnimeS9Activity.this.image = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }

                        // The cover follows exactly the same domain and "url=" rules as the
                        // poster.
                        org.jsoup.nodes.Element bgItem = blockInfo.select("div.ah-pif-fcover img").first();
                        if(bgItem != null) {
                            String coverSrc = bgItem.attr("src");
                            if(InfoAnimeS9Activity.this.domain != null && !InfoAnimeS9Activity.this.domain.isEmpty()) {
                                if(!coverSrc.startsWith(InfoAnimeS9Activity.this.domain) && coverSrc.contains("url=")) {
                                    InfoAnimeS9Activity.this.cover = coverSrc.substring(coverSrc.indexOf("url=") + 4);
                                } else if(coverSrc.startsWith(InfoAnimeS9Activity.this.domain)) {
                                    InfoAnimeS9Activity.this.cover = coverSrc;
                                }
                            } else {
                                InfoAnimeS9Activity.this.cover = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                            }
                        } else {
                            InfoAnimeS9Activity.this.cover = "https://blog.stylingandroid.com/wp-content/themes/lontano-pro/images/no-image-slide.png";
                        }

                        // Takes the first anchor in the tool bar's left float; with none,
                        // watchLink stays empty.
                        org.jsoup.nodes.Element buttonWatch = blockInfo.select("div.ah-pif-ftool div.ah-float-left span a").first();
                        if(buttonWatch != null) {
                            InfoAnimeS9Activity.this.watchLink = buttonWatch.attr("href");
                        }

                        // Items read as "Label: value"; split(":") takes element 1, so "Year:
                        // 2019" gives " 2019" with its leading space, and anything after a second
                        // colon is dropped.
                        org.jsoup.select.Elements titleInfo = blockInfo.select("div.ah-pif-body div.ah-pif-fdetails ul li");
                        if(titleInfo != null) {
                            // Four items map in order to chapter, year, category and total; a
                            // label without a colon yields the "updating" text.
                            if(titleInfo.size() == 4) {
                                String[] chapterParts = titleInfo.get(0).text().split(":");
                                if(chapterParts.length > 1) {
                                    InfoAnimeS9Activity.this.chapter = chapterParts[1];
                                } else {
                                    InfoAnimeS9Activity.this.chapter = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }

                                String[] yearParts = titleInfo.get(1).text().split(":");
                                if(yearParts.length > 1) {
                                    InfoAnimeS9Activity.this.year = yearParts[1];
                                } else {
                                    InfoAnimeS9Activity.this.year = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }

                                text = titleInfo.get(2).text();
                                String[] infoParts = text.split(":");
                                if(infoParts.length > 1) {
                                    InfoAnimeS9Activity.this.category = infoParts[1];
                                } else {
                                    InfoAnimeS9Activity.this.category = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }

                                text = titleInfo.get(3).text();
                                infoParts = text.split(":");
                                if(infoParts.length > 1) {
                                    InfoAnimeS9Activity.this.totalChapter = infoParts[1];
                                } else {
                                    InfoAnimeS9Activity.this.totalChapter = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }
                            } else if(titleInfo.size() == 5) {
                                String[] contentInfo = titleInfo.get(0).text().split(":");
                                if(contentInfo.length > 1) {
                                    InfoAnimeS9Activity.this.chapter = contentInfo[1];
                                } else {
                                    InfoAnimeS9Activity.this.chapter = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }

                                contentInfo = titleInfo.get(2).text().split(":");
                                if(contentInfo.length > 1) {
                                    InfoAnimeS9Activity.this.year = contentInfo[1];
                                } else {
                                    InfoAnimeS9Activity.this.year = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }

                                contentInfo = titleInfo.get(3).text().split(":");
                                if(contentInfo.length > 1) {
                                    InfoAnimeS9Activity.this.category = contentInfo[1];
                                } else {
                                    InfoAnimeS9Activity.this.category = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }

                                contentInfo = titleInfo.get(4).text().split(":");
                                if(contentInfo.length > 1) {
                                    InfoAnimeS9Activity.this.totalChapter = contentInfo[1];
                                } else {
                                    InfoAnimeS9Activity.this.totalChapter = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                                }
                            }
                        }

                        // Only the first paragraph becomes the description.
                        org.jsoup.nodes.Element contentMovie = blockInfo.select("div.ah-pif-fcontent p").first();
                        if(contentMovie != null) {
                            InfoAnimeS9Activity.this.description = contentMovie.text();
                        } else {
                            InfoAnimeS9Activity.this.description = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                        }
                    }
                }


            } catch (Exception e) {
                // Errors are only printed, and the method still returns true, so no toast appears
                // and whatever was parsed before the failure is shown.
                e.printStackTrace();
            }

            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // A false status only adds a toast; the rest still runs and shows the empty fields.
            if(!status.booleanValue()) {
                Toast.makeText(InfoAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Only an "http" link hides the updating notice and styles the button as ready; empty,
            // null and "javascript" links show the notice.
            if(InfoAnimeS9Activity.this.watchLink != null && InfoAnimeS9Activity.this.watchLink.startsWith("http")) {
                InfoAnimeS9Activity.this.updatingText.setVisibility(View.GONE);
                InfoAnimeS9Activity.this.watchButton.setBackgroundResource(R.drawable.bg_button_watching);
            } else {
                InfoAnimeS9Activity.this.updatingText.setVisibility(View.VISIBLE);
                InfoAnimeS9Activity.this.watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
            }

            try {
                // Picasso loads only non-empty URLs and shows bg_item_enable while loading and on
                // error.
                if(InfoAnimeS9Activity.this.image != null && !InfoAnimeS9Activity.this.image.isEmpty()) {
                    Picasso.get().load(InfoAnimeS9Activity.this.image).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(InfoAnimeS9Activity.this.posterImage);
                }

                if(InfoAnimeS9Activity.this.cover != null && !InfoAnimeS9Activity.this.cover.isEmpty()) {
                    Picasso.get().load(InfoAnimeS9Activity.this.cover).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(InfoAnimeS9Activity.this.backgroundImage);
                }

                InfoAnimeS9Activity.this.categoryText.setText(InfoAnimeS9Activity.this.category);
                InfoAnimeS9Activity.this.chapterText.setText(InfoAnimeS9Activity.this.chapter);
                InfoAnimeS9Activity.this.yearText.setText(InfoAnimeS9Activity.this.year);
                InfoAnimeS9Activity.this.totalChapterText.setText(InfoAnimeS9Activity.this.totalChapter);
                InfoAnimeS9Activity.this.contentText.setText(InfoAnimeS9Activity.this.description);
                if(InfoAnimeS9Activity.this.getSupportActionBar() != null) {
                    InfoAnimeS9Activity.this.getSupportActionBar().setTitle(InfoAnimeS9Activity.this.title);
                }

                // Copies the scraped values into movie so history, favourites and playback receive
                // them; title is still the name read from the Intent.
                InfoAnimeS9Activity.this.movie.setTitle(InfoAnimeS9Activity.this.title);
                InfoAnimeS9Activity.this.movie.setName(InfoAnimeS9Activity.this.title);
                InfoAnimeS9Activity.this.movie.setDescription(InfoAnimeS9Activity.this.description);
                InfoAnimeS9Activity.this.movie.setYear(InfoAnimeS9Activity.this.year);
                InfoAnimeS9Activity.this.movie.setImage(InfoAnimeS9Activity.this.image);
                InfoAnimeS9Activity.this.movie.setCover(InfoAnimeS9Activity.this.cover);
                InfoAnimeS9Activity.this.movie.setKind(InfoAnimeS9Activity.this.category);
                InfoAnimeS9Activity.this.movie.setChapter(InfoAnimeS9Activity.this.totalChapter);
                // After onItemSelected this is the episode link, so the item now points at that
                // episode.
                InfoAnimeS9Activity.this.movie.setLink(InfoAnimeS9Activity.this.link);
            } catch (Exception e) {
            }

            // Runs after the try block, so the spinner is always hidden, even when updating the UI
            // throws.
            InfoAnimeS9Activity.this.loadingBar.setVisibility(View.GONE);
            InfoAnimeS9Activity.this.infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the item page under the element with id "content", using different selectors from
     * LoadMovieInfoTask; it also owns creating the episode adapter.
     */
    class LoadEpisodesTask extends AsyncTask<String, Void, Boolean> {
        private LoadEpisodesTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Same loading state as the other task; onPostExecute restores it.
            InfoAnimeS9Activity.this.loadingBar.setVisibility(View.VISIBLE);
            InfoAnimeS9Activity.this.infoLayout.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(String... urls) {
            // Clears the shared list in place, because the adapter holds this same instance.
            InfoAnimeS9Activity.this.episodes.clear();
            InfoAnimeS9Activity.this.watchLink = "";
            InfoAnimeS9Activity.this.chapter = "";
            InfoAnimeS9Activity.this.year = "";
            InfoAnimeS9Activity.this.category = "";
            InfoAnimeS9Activity.this.totalChapter = "";
            InfoAnimeS9Activity.this.description = "";
            // -1 means no highlighted episode; the adapter and scrollToPosition receive it in
            // onPostExecute.
            InfoAnimeS9Activity.this.currentIndex = -1;

            try {
                // Without a network connection the method returns false, and only the toast and
                // the reset fields follow.
                if(!AppUtils.isNetworkAvailable(InfoAnimeS9Activity.this)) {
                    return Boolean.valueOf(false);
                }

                String response = HttpHelper.getInstance().getResponse(urls[0], null);
                org.jsoup.nodes.Document doc = Jsoup.parse(response);
                if(doc != null) {
                    org.jsoup.nodes.Element cont = doc.getElementById("content");
                    if(cont != null) {
                        // First button inside the anime thumbnail area gives the watch link.
                        org.jsoup.nodes.Element watchAnchor = cont.select("article.anime-info div.anime-left-thumb a.btn").first();
                        if(watchAnchor != null) {
                            InfoAnimeS9Activity.this.watchLink = watchAnchor.attr("href");
                        }

                        org.jsoup.select.Elements infoItem = cont.select("div.single-tab div.single-tab-content ul li");
                        // Needs at least three items: item 0 gives the chapter and item 2 the
                        // category. Year and total always get the "updating" text, and with fewer
                        // items all four stay empty strings.
                        if(infoItem != null && infoItem.size() >= 3) {
                            String[] chapterParts = infoItem.get(0).text().split(":");
                            if(chapterParts.length > 1) {
                                InfoAnimeS9Activity.this.chapter = chapterParts[1];
                            } else {
                                InfoAnimeS9Activity.this.chapter = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                            }

                            InfoAnimeS9Activity.this.year = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                            String[] categoryParts = infoItem.get(2).text().split(":");
                            if(categoryParts.length > 1) {
                                InfoAnimeS9Activity.this.category = categoryParts[1];
                            } else {
                                InfoAnimeS9Activity.this.category = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                            }

                            InfoAnimeS9Activity.this.totalChapter = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                        }

                        // First paragraph of the description block; if it is missing, the
                        // "updating" text is shown.
                        org.jsoup.nodes.Element contentInfo = cont.select("article.anime-info div.anime-info-desc div.anime-desc p").first();
                        if(contentInfo != null) {
                            InfoAnimeS9Activity.this.description = contentInfo.text();
                        } else {
                            InfoAnimeS9Activity.this.description = InfoAnimeS9Activity.this.getResources().getString(R.string.updating);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are printed and the method returns false, so the no-connection toast
                // appears and movie keeps its values.
                e.printStackTrace();
                return Boolean.valueOf(false);
            }

            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // Unboxes status; a false value adds the no-connection toast and skips the copy into
            // movie below.
            if(!status) {
                Toast.makeText(InfoAnimeS9Activity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Same ready-or-updating switch as in LoadMovieInfoTask.
            if(InfoAnimeS9Activity.this.watchLink != null && InfoAnimeS9Activity.this.watchLink.startsWith("http")) {
                InfoAnimeS9Activity.this.updatingText.setVisibility(View.GONE);
                InfoAnimeS9Activity.this.watchButton.setBackgroundResource(R.drawable.bg_button_watching);
            } else {
                InfoAnimeS9Activity.this.updatingText.setVisibility(View.VISIBLE);
                InfoAnimeS9Activity.this.watchButton.setBackgroundResource(R.drawable.bg_chapter_normal);
            }

            try {
                if(InfoAnimeS9Activity.this.adapter == null) {
                    // Built once with this activity as context and as item listener, sharing the
                    // episodes list and episodeMap; later runs reuse it.
                    InfoAnimeS9Activity.this.adapter = new ChapterAdapter(InfoAnimeS9Activity.this, InfoAnimeS9Activity.this.episodes, InfoAnimeS9Activity.this, InfoAnimeS9Activity.this.episodeMap);

                    InfoAnimeS9Activity.this.relatedList.setAdapter(InfoAnimeS9Activity.this.adapter);
                }

                if(InfoAnimeS9Activity.this.adapter != null) {
                    // Passes currentIndex, which this task reset to -1.
                    InfoAnimeS9Activity.this.adapter.setCurrentIndex(InfoAnimeS9Activity.this.currentIndex);
                    InfoAnimeS9Activity.this.adapter.notifyDataSetChanged();
                    InfoAnimeS9Activity.this.relatedList.scrollToPosition(InfoAnimeS9Activity.this.currentIndex);
                }

                // The related section is shown only when the list holds at least one episode.
                if(InfoAnimeS9Activity.this.episodes != null && InfoAnimeS9Activity.this.episodes.size() > 0) {
                    InfoAnimeS9Activity.this.relatedLayout.setVisibility(View.VISIBLE);
                } else {
                    InfoAnimeS9Activity.this.relatedLayout.setVisibility(View.GONE);
                }

                // image and cover still hold the Intent item's values, since this task never
                // clears them.
                if(InfoAnimeS9Activity.this.image != null && !InfoAnimeS9Activity.this.image.isEmpty()) {
                    Picasso.get().load(InfoAnimeS9Activity.this.image).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(InfoAnimeS9Activity.this.posterImage);
                }

                if(InfoAnimeS9Activity.this.cover != null && !InfoAnimeS9Activity.this.cover.isEmpty()) {
                    Picasso.get().load(InfoAnimeS9Activity.this.cover).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(InfoAnimeS9Activity.this.backgroundImage);
                }

                InfoAnimeS9Activity.this.categoryText.setText(InfoAnimeS9Activity.this.category);
                InfoAnimeS9Activity.this.chapterText.setText(InfoAnimeS9Activity.this.chapter);
                InfoAnimeS9Activity.this.yearText.setText(InfoAnimeS9Activity.this.year);
                InfoAnimeS9Activity.this.totalChapterText.setText(InfoAnimeS9Activity.this.totalChapter);
                InfoAnimeS9Activity.this.contentText.setText(InfoAnimeS9Activity.this.description);
                if(InfoAnimeS9Activity.this.getSupportActionBar() != null) {
                    InfoAnimeS9Activity.this.getSupportActionBar().setTitle(InfoAnimeS9Activity.this.title);
                }

                // After a successful load, writes the parsed details back into movie, keeping the
                // name from the Intent as both title and name.
                if(status) {
                    InfoAnimeS9Activity.this.movie.setTitle(InfoAnimeS9Activity.this.title);
                    InfoAnimeS9Activity.this.movie.setName(InfoAnimeS9Activity.this.title);
                    InfoAnimeS9Activity.this.movie.setDescription(InfoAnimeS9Activity.this.description);
                    InfoAnimeS9Activity.this.movie.setYear(InfoAnimeS9Activity.this.year);
                    InfoAnimeS9Activity.this.movie.setImage(InfoAnimeS9Activity.this.image);
                    InfoAnimeS9Activity.this.movie.setCover(InfoAnimeS9Activity.this.cover);
                    InfoAnimeS9Activity.this.movie.setKind(InfoAnimeS9Activity.this.category);
                    InfoAnimeS9Activity.this.movie.setChapter(InfoAnimeS9Activity.this.totalChapter);
                    InfoAnimeS9Activity.this.movie.setLink(InfoAnimeS9Activity.this.link);
                }
            } catch (Exception e) {
                // Unlike the other task, UI update errors are logged under "ANIME_INFO".
                Log.e("ANIME_INFO", "ERROR: " + e.toString());
            }

            // Always restores the details view, whether or not the try block succeeded.
            InfoAnimeS9Activity.this.loadingBar.setVisibility(View.GONE);
            InfoAnimeS9Activity.this.infoLayout.setVisibility(View.VISIBLE);
        }
    }
}
