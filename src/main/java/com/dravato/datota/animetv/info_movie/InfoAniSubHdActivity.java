/*
 * Shows the detail screen for one MediaItem passed in the launching Intent. onCreate reads the
 * stored display mode, binds the views and fills every text field with a placeholder; when an item
 * was passed, it also starts DetailLoader on the thread pool with the item's link. DetailLoader
 * fetches and parses that page off the main thread and stores the poster, watch link, chapter,
 * year and description in activity fields. updateViews then fills the layout from those fields and
 * writes them back onto the item. The same fields are shared with the click handlers: the watch
 * button reads watchLink, and the favorite, history and comment actions use link and video.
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
import com.dravato.datota.animetv.watchings.PlayAniSubHdActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.AnimeDatabase;
import unnamed.HttpHelper;
import unnamed.MediaItem;
import unnamed.OnVideoSelectedListener;
import unnamed.AppUtils;
import unnamed.RelatedMovieAdapter;

/**
 * Acts as the click listener for its own buttons, and as the OnVideoSelectedListener handed to the
 * related-movie adapter so that a selection there is reported back here.
 */
public class InfoAniSubHdActivity extends AppCompatActivity implements View.OnClickListener, OnVideoSelectedListener
{
    private ImageView posterImage, commentIcon;
    private LinearLayout watchingButton, favoriteButton, infoLayout, relatedLayout, commentLayout;
    private TextView favoriteText, chapterText, yearText, categoryText, totalChapterText, contentText, titleText, subtitleText, updatingText;
    private TextView commentText;
    private ProgressBar loadingBar;
    private AnimeDatabase favoriteStore;
    private RecyclerView relatedList;
    private LinearLayoutManager layoutManager;
    private ArrayList<MediaItem> relatedVideos;
    private RelatedMovieAdapter relatedAdapter;
    /**
     * These start null and are filled by initData from the passed item, by loadDetails from the
     * fetched page and, for link, by onVideoSelected, so any of them may still be null when
     * updateViews or onClick reads it.
     */
    private String link, description, image, name, watchLink, year, subtitle, kind, chapter;
    private MediaItem video;
    /**
     * Mirrors whether link is stored as a favorite; initData sets it from the database and each
     * favorite click flips it.
     */
    private boolean isFavorite;
    private int position;
    private SharedPreferences prefs;
    /**
     * Read from preferences, defaulting to 0; applyTheme treats only 1 as night mode.
     */
    private int displayMode;
    private Tracker mTracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_top_movie);
        // Used in onResume to report a screen view each time the activity comes to the front.
        mTracker = ((MyApplication) getApplication()).getTracker();
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Default bar colour; applyTheme may replace it at the end of onCreate when night mode
            // is stored.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Order matters: displayMode must be loaded before applyTheme, and bindViews must run
        // before initData, setupListeners and applyTheme, which all touch the bound views.
        loadPreferences();
        bindViews();
        initData();
        setupListeners();

        applyTheme(displayMode);
    }

    private void loadPreferences()
    {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Any value other than 1 leaves the colours and icon from the layout unchanged.
     */
    private void applyTheme(int displayMode)
    {
        // 1 is the night display mode
        if (displayMode == 1)
        {
            if (getSupportActionBar() != null)
            {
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
    protected void onResume()
    {
        super.onResume();
        // Sent on every resume, so returning from the player or the comments screen counts as
        // another view.
        mTracker.setScreenName("InfoAniSubHdActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void bindViews()
    {
        posterImage = (ImageView) findViewById(R.id.imgMovie);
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

        // Related items scroll sideways in a single row.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedList.setLayoutManager(layoutManager);
        // A cache size of 0 means views that scroll off screen are not kept in the extra cache and
        // are rebound when they return.
        relatedList.setItemViewCacheSize(0);
        relatedList.hasFixedSize();
        relatedList.setNestedScrollingEnabled(false);
    }

    private void initData()
    {
        // Null when the Intent carries no "video" extra; initData then keeps the placeholders and
        // starts no loader.
        video = (MediaItem) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedVideos = new ArrayList<>();

        // These placeholders remain until updateViews replaces them, or for good when no item was
        // passed.
        categoryText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        titleText.setText(R.string.updating);
        subtitleText.setText(R.string.updating);
        if (video != null)
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(video.getName());
            }
            link = video.getLink();
            name = video.getName();
            image = video.getImage();
            kind = video.getKind();

            // The favorite state is looked up by the item's link before the page loads, so the
            // button is correct immediately.
            if (favoriteStore.isFavorite(link))
            {
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                isFavorite = true;
            } else
            {
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
                isFavorite = false;
            }
            DetailLoader detailLoader = new DetailLoader();
            // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            detailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
        }
    }

    /**
     * As an inner class it reads and writes the activity's fields directly; onPreExecute shows the
     * spinner and hides the info block, and updateViews reverses both once loading ends.
     */
    class DetailLoader extends AsyncTask<String, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            return loadDetails(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            updateViews(result);
        }

        /**
         * params[0] is the page link; each selector is optional, and a missing element simply
         * leaves its field unchanged.
         */
        protected Boolean loadDetails(String...params)
        {
            try
            {
                // Returning false makes updateViews show the no-connection toast.
                if (!AppUtils.isNetworkAvailable(InfoAniSubHdActivity.this))
                {
                    return false;
                }

                //Get link episode movie
                String response = HttpHelper.getInstance().getResponse(params[0], null);
                // A parse or network exception is printed and loadDetails returns false, so the
                // offline toast also appears then; fields left unset stay at their previous
                // values, usually null.
                Document doc = Jsoup.parse(response);
                if (doc != null)
                {
                    Element infoElement = doc.select(".info-film").first();
                    if (infoElement != null)
                    {
                        // An image already carried by the item wins; otherwise the poster img is
                        // used, falling back to AppUtils.defaultImageUrl, so image is non-empty
                        // whenever the info block was found.
                        if (image == null || image.isEmpty())
                        {
                            Element imgElement = infoElement.select(".poster img").first();
                            if (imgElement != null)
                                image = imgElement.attr("src");
                            else
                                image = AppUtils.defaultImageUrl;
                        }

                        // The form of this href decides both the button style in updateViews and
                        // whether onClick will start the player.
                        Element watchEl = infoElement.select(".buttons .watch a").first();
                        if (watchEl != null)
                        {
                            watchLink = watchEl.attr("href");
                        }
                        // The first dd's text becomes chapter, which updateViews shows in the
                        // total-chapter field.
                        Element chapEl = infoElement.select("dl dd").first();
                        if (chapEl != null)
                        {
                            chapter = chapEl.text();
                        }
                        // The last anchor inside any dd of the info block is taken as the year.
                        Element yearElement = infoElement.select("dl dd a").last();
                        if (yearElement != null)
                        {
                            year = yearElement.text();
                        }
                    }
                    // Selected from the whole document rather than the info block, so a
                    // description is still read when .info-film is absent.
                    Element desEl = doc.select(".info-film-text .block-body p").last();
                    if (desEl != null)
                    {
                        description = desEl.text();
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            // True even when no selector matched anything; only an offline check or an exception
            // gives false.
            return true;
        }

        protected void updateViews(Boolean result)
        {
            super.onPostExecute(result);
            try
            {
                // A false result only adds the toast; the rest still runs and shows whatever the
                // fields hold.
                if (!result)
                {
                    Toast.makeText(InfoAniSubHdActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                if (watchLink == null || !watchLink.startsWith("http"))
                {
                    updatingText.setVisibility(View.VISIBLE);
                    watchingButton.setBackgroundResource(R.drawable.bg_chapter_normal);
                } else
                {
                    updatingText.setVisibility(View.GONE);
                    watchingButton.setBackgroundResource(R.drawable.bg_button_watching);
                }
                // The adapter is attached only when there is at least one related item, and the
                // section below is hidden otherwise.
                if (relatedVideos != null && relatedVideos.size() > 0)
                {
                    relatedAdapter = new RelatedMovieAdapter(InfoAniSubHdActivity.this, relatedVideos, InfoAniSubHdActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }

                if (relatedVideos != null && relatedVideos.size() > 0)
                {
                    relatedLayout.setVisibility(View.VISIBLE);
                } else
                {
                    relatedLayout.setVisibility(View.GONE);
                }

                // Picasso shows the placeholder while loading and on error; fit() waits until the
                // ImageView has been measured before it decodes.
                if (image != null && !image.isEmpty())
                {
                    Picasso.get()
                            .load(image)
                            .placeholder(R.drawable.bg_item_enable)
                            .error(R.drawable.bg_item_enable)
                            .fit()
                            .centerCrop()
                            .into(posterImage);
                }
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().setTitle(name);
                }

                // The category is the passed item's kind, since the page shows none. subtitle is
                // never assigned in this class, so the subtitle field ends up empty.
                categoryText.setText(kind);
                // Always reset to the placeholder; the scraped chapter text goes to
                // totalChapterText on the next line.
                chapterText.setText(R.string.updating);
                yearText.setText(year);
                totalChapterText.setText(chapter);
                contentText.setText(description);
                titleText.setText(name);
                subtitleText.setText(subtitle);

                // After a successful load, copies the scraped details back onto the MediaItem
                // passed in by the Intent, so history, favorites and the player receive the
                // enriched values; kind is the item's own value.
                if (result)
                {
                    // This same object is later stored in history or favorites and put into the
                    // player Intent, so they all receive these values.
                    video.setDescription(description);

                    video.setYear(year);
                    video.setImage(image);
                    // The null check keeps the item's own kind when it had none.
                    if (kind != null) video.setKind(kind);
                    video.setChapter(chapter);
                    video.setTitle(name);
                    video.setName(name);
                    video.setLink(link);
                }
            } catch (Exception ignored)
            {
            }
            // Placed after the try, so the spinner is hidden and the info shown even when an
            // update step threw and the exception was swallowed.
            loadingBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners()
    {
        watchingButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Views are matched by identity against the fields bound in bindViews.
        if (view == watchingButton)
        {
            // A missing link or one starting with "javascript" blocks playback here; a relative
            // watchLink still opens the player with that value.
            if (watchLink == null || watchLink.startsWith("javascript"))
            {
                Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
            } else
            {
                // An item already in history only gets its timestamp refreshed; a new one gets a
                // creation time, stored as milliseconds in a string, before it is added.
                if (favoriteStore.isInHistory(link))
                {
                    favoriteStore.updateHistoryDate(link, System.currentTimeMillis() + "");
                } else
                {
                    video.setDateCreate(System.currentTimeMillis() + "");
                    favoriteStore.addHistory(video);
                }
                // The player gets both the item and the scraped watch link, not the info page
                // link.
                Intent intent = new Intent(this, PlayAniSubHdActivity.class);
                intent.putExtra("video", video);
                intent.putExtra("link", watchLink);
                startActivity(intent);
            }

        } else if (view == favoriteButton)
        {
            // The flag is flipped first, so the branch acts on the new state: true adds the whole
            // item, false removes it by link.
            isFavorite = !isFavorite;
            if (isFavorite)
            {
                favoriteStore.addFavorite(video);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else
            {
                favoriteStore.removeFavorite(link);
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (view == commentText)
        {
            openComments();
        } else if (view == commentIcon)
        {
            openComments();
        }
    }

    /**
     * Uses link as the comment URL and the item's name as the title; link may have been replaced
     * through onVideoSelected.
     */
    private void openComments()
    {
        Intent intent = new Intent(this, FbCommentsActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("title", video.getName());
        startActivity(intent);
    }

    /**
     * Any menu item, including the Up arrow enabled in onCreate, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only records the selection; nothing is reloaded here, so the shown details and video stay on
     * the first item while later favorite, history and comment actions use the new link.
     */
    @Override
    public void onVideoSelected(MediaItem mediaItem, int position)
    {
        this.link = mediaItem.getLink();
        this.position = position;
    }

}
