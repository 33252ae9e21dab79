/*
 * Shows a menu of category tiles, each of which opens its own list screen when tapped, and styles
 * the screen for the saved display mode. onCreate runs a fixed sequence: it inflates the layout,
 * takes the shared analytics Tracker, reads the display mode from preferences, binds every tile,
 * title and icon view to fields, registers this activity as the single click listener, recolours
 * for night mode when it is set, and then decides whether to load a banner ad. The bound view
 * fields are shared state that later steps depend on. onResume reports a screen view on every
 * return to the foreground, and the options menu offers a search screen.
 */
package com.dravato.datota.animetv.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import unnamed.AppUtils;
import unnamed.RemoteConfigKt;

/**
 * Implements View.OnClickListener itself, so one listener object serves every tile and onClick
 * tells them apart by comparing the clicked view against the bound layout fields.
 */
public class CategoryListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tappable tile containers; bindViews fills them and onClick compares against them by
     * reference, so each must hold the exact view instance found in the layout.
     */
    private LinearLayout menuTabLayout, seasonLayout, newMovieLayout,
            animeLayout, animationLayout, yearLayout, hoatHinhLayout, phimBoLayout, phimLeLayout, typeMovieLayout,
            legendAnimeLayout, userFavLayout, animeJapanLayout, animeSeasonLayout,
            userRecommendLayout, movieAnimeLayout, videoHotLayout, animationYTLayout,
            trailerMovieLayout, topChartLayout;
    /**
     * Tile captions, recoloured only in night mode.
     */
    private TextView titleAnime, titleAnimation, titleLegendAnime, titleUserFav,
            titleSeriesMovie, titleMovie, titleTypeMovie, titleYear, titleCNAnimation, titleSeason, titleNewMovie,
            titleAnimeJapan, titleAnimeSeason, titleUserRecommend, titleMovieAnime, titleVideoHot, titleAnimationYT,
            titleTrailerMovie, titleTopChart;
    /**
     * Tile icons, swapped for night drawables only in night mode.
     */
    private ImageView ivAnime, ivAnimation, ivSeriesMovie, ivMovie, ivTypeMovie, ivYear,
            ivCNAnimation, ivSeason, ivAnimeJapan, ivNewMovie, ivLegendAnime, ivUserFav,
            ivAnimeSeason, ivUserRecommend, ivMovieAnime, ivVideoHot, ivAnimationYT,
            ivTrailerMovie, ivTopChart;
    /**
     * Container the banner ad is loaded into.
     */
    private LinearLayout adsBannerLayout;
    private RelativeLayout mainLayout;
    private ScrollView homeScroll;
    /**
     * Display mode read from preferences; 1 selects night styling, and any other value keeps the
     * layout's own styling.
     */
    private int displayMode;
    /**
     * Shared analytics tracker taken from the application object; onResume relies on it being set
     * in onCreate.
     */
    private Tracker tracker;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before bindViews, since findViewById can only find views after the layout is
        // inflated.
        setContentView(R.layout.activity_categrory_list);
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();
        // The action bar can be absent depending on the theme, so each use is guarded to avoid a
        // NullPointerException.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.category_list);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Day-mode bar colour; applyDisplayMode later replaces it when night mode is active,
            // which is why it runs first.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Must run before applyDisplayMode so displayMode holds the stored value rather than the
        // field default.
        loadPreferences();
        // Binding comes before listeners and styling because both dereference the view fields and
        // would throw on null.
        bindViews();
        placeholder();
        setClickListeners();
        applyDisplayMode(displayMode);
        // Runs last, after adsBannerLayout has been bound.
        loadAdsBanner();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the private preferences file "AnimeVietSub"; when "display_mode" was never stored the
     * default 0 is returned, so a fresh install gets the day look.
     */
    private void loadPreferences() {
        prefs = this.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);
    }

    /**
     * Only the value 1 changes anything: the action bar, the scroll area and the root layout get
     * night colours, every caption turns white, every icon switches to its night drawable and
     * every tile gets the night background. For example, a stored 0 or 2 fails the check and the
     * XML styling stays untouched.
     */
    private void applyDisplayMode(int displayMode) {
        if (displayMode == 1) {
            if (getSupportActionBar() != null) {
                // Replaces the primary colour set in onCreate, so this call must stay after that
                // one.
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            homeScroll.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleAnime.setTextColor(getResources().getColor(R.color.colorWhite));
            titleAnimation.setTextColor(getResources().getColor(R.color.colorWhite));
            titleSeriesMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            titleTypeMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            titleYear.setTextColor(getResources().getColor(R.color.colorWhite));
            titleCNAnimation.setTextColor(getResources().getColor(R.color.colorWhite));
            titleSeason.setTextColor(getResources().getColor(R.color.colorWhite));
            titleNewMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            titleLegendAnime.setTextColor(getResources().getColor(R.color.colorWhite));
            titleAnimeJapan.setTextColor(getResources().getColor(R.color.colorWhite));
            titleUserFav.setTextColor(getResources().getColor(R.color.colorWhite));
            titleAnimeSeason.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovieAnime.setTextColor(getResources().getColor(R.color.colorWhite));
            titleUserRecommend.setTextColor(getResources().getColor(R.color.colorWhite));
            titleVideoHot.setTextColor(getResources().getColor(R.color.colorWhite));
            titleAnimationYT.setTextColor(getResources().getColor(R.color.colorWhite));
            titleTrailerMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            titleTopChart.setTextColor(getResources().getColor(R.color.colorWhite));

            // ivCNAnimation reuses the same night icon as ivAnimation, and ivTrailerMovie reuses
            // the one for ivTypeMovie.
            ivAnime.setImageResource(R.drawable.ic_anime_night);
            ivAnimation.setImageResource(R.drawable.ic_animation_night);
            ivSeriesMovie.setImageResource(R.drawable.ic_tv_night);
            ivMovie.setImageResource(R.drawable.ic_video_night);
            ivTypeMovie.setImageResource(R.drawable.ic_3d_night);
            ivYear.setImageResource(R.drawable.ic_year_night);
            ivCNAnimation.setImageResource(R.drawable.ic_animation_night);
            ivSeason.setImageResource(R.drawable.icon_season_night);
            ivAnimeJapan.setImageResource(R.drawable.ic_children_night);
            ivUserFav.setImageResource(R.drawable.ic_user_fav_night);
            ivNewMovie.setImageResource(R.drawable.ic_new_night);
            ivLegendAnime.setImageResource(R.drawable.ic_most_popular_night);
            ivAnimeSeason.setImageResource(R.drawable.ic_movie_rap_night);
            ivMovieAnime.setImageResource(R.drawable.ic_movie_hot_night);
            ivUserRecommend.setImageResource(R.drawable.ic_user_recommend_night);
            ivVideoHot.setImageResource(R.drawable.ic_video_hot_night);
            ivAnimationYT.setImageResource(R.drawable.ic_anime_yt_night);
            ivTrailerMovie.setImageResource(R.drawable.ic_3d_night);
            ivTopChart.setImageResource(R.drawable.ic_chart_night);

            // All tiles share one night background drawable.
            animeLayout.setBackgroundResource(R.drawable.bg_item_night);
            animationLayout.setBackgroundResource(R.drawable.bg_item_night);
            typeMovieLayout.setBackgroundResource(R.drawable.bg_item_night);
            yearLayout.setBackgroundResource(R.drawable.bg_item_night);
            seasonLayout.setBackgroundResource(R.drawable.bg_item_night);
            phimLeLayout.setBackgroundResource(R.drawable.bg_item_night);
            phimBoLayout.setBackgroundResource(R.drawable.bg_item_night);
            hoatHinhLayout.setBackgroundResource(R.drawable.bg_item_night);
            animeJapanLayout.setBackgroundResource(R.drawable.bg_item_night);
            newMovieLayout.setBackgroundResource(R.drawable.bg_item_night);
            legendAnimeLayout.setBackgroundResource(R.drawable.bg_item_night);
            userFavLayout.setBackgroundResource(R.drawable.bg_item_night);
            animeSeasonLayout.setBackgroundResource(R.drawable.bg_item_night);
            userRecommendLayout.setBackgroundResource(R.drawable.bg_item_night);
            movieAnimeLayout.setBackgroundResource(R.drawable.bg_item_night);
            videoHotLayout.setBackgroundResource(R.drawable.bg_item_night);
            animationYTLayout.setBackgroundResource(R.drawable.bg_item_night);
            trailerMovieLayout.setBackgroundResource(R.drawable.bg_item_night);
            topChartLayout.setBackgroundResource(R.drawable.bg_item_night);

        }
    }

    /**
     * Runs each time the screen returns to the foreground, not only after creation, so returning
     * from a category screen sends another screen-view hit.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The name is set before sending so the hit built below is attributed to this screen.
        tracker.setScreenName("CategoryListActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void placeholder() {

    }






    /**
     * Looks up every view by id; the result is null for an id missing from
     * activity_categrory_list, and later calls on that field would throw.
     */
    private void bindViews() {
        menuTabLayout = findViewById(R.id.lnMenuTab);
        homeScroll = findViewById(R.id.svHome);
        mainLayout = findViewById(R.id.rlMain);
        seasonLayout = findViewById(R.id.lnSeason);
        typeMovieLayout = findViewById(R.id.lnTypeMovie);
        animeLayout = findViewById(R.id.lnAnime);
        yearLayout = findViewById(R.id.lnYear);
        hoatHinhLayout = findViewById(R.id.lnHoatHinh);
        phimBoLayout = findViewById(R.id.lnPhimBo);
        phimLeLayout = findViewById(R.id.lnPhimLe);
        animationLayout = findViewById(R.id.lnAnimation);
        animeJapanLayout = findViewById(R.id.lnAnimeJapan);
        newMovieLayout = findViewById(R.id.lnNewMovie);
        userFavLayout = findViewById(R.id.lnUserFav);
        legendAnimeLayout = findViewById(R.id.lnLegendAnime);
        animeSeasonLayout = findViewById(R.id.lnAnimeSeason);
        movieAnimeLayout = findViewById(R.id.lnMovieAnime);
        userRecommendLayout = findViewById(R.id.lnUserRecommend);
        videoHotLayout = findViewById(R.id.lnVideoHot);
        animationYTLayout = findViewById(R.id.lnAnimationYT);
        trailerMovieLayout = findViewById(R.id.lnTrailerMovie);
        topChartLayout = findViewById(R.id.lnTopChart);

        titleAnime = findViewById(R.id.titleAnime);
        titleAnimation = findViewById(R.id.titleAnimation);
        titleSeriesMovie = findViewById(R.id.titleSeriesMovie);
        titleMovie = findViewById(R.id.titleMovie);
        titleTypeMovie = findViewById(R.id.titleTypeMovie);
        titleYear = findViewById(R.id.titleYear);
        titleCNAnimation = findViewById(R.id.titleCNAnimation);
        titleSeason = findViewById(R.id.titleSeason);
        titleAnimeJapan = findViewById(R.id.titleAnimeJapan);
        titleNewMovie = findViewById(R.id.titleNewMovie);
        titleUserFav = findViewById(R.id.titleUserFav);
        titleLegendAnime = findViewById(R.id.titleLegendAnime);
        titleAnimeSeason = findViewById(R.id.titleAnimeSeason);
        titleMovieAnime = findViewById(R.id.titleMovieAnime);
        titleUserRecommend = findViewById(R.id.titleUserRecommend);
        titleVideoHot = findViewById(R.id.titleVideoHot);
        titleAnimationYT = findViewById(R.id.titleAnimationYT);
        titleTrailerMovie = findViewById(R.id.titleTrailerMovie);
        titleTopChart = findViewById(R.id.titleTopChart);

        ivAnime = findViewById(R.id.ivAnime);
        ivAnimation = findViewById(R.id.ivAnimation);
        ivSeriesMovie = findViewById(R.id.ivSeriesMovie);
        ivMovie = findViewById(R.id.ivMovie);
        ivTypeMovie = findViewById(R.id.ivTypeMovie);
        ivYear = findViewById(R.id.ivYear);
        ivCNAnimation = findViewById(R.id.ivCNAnimation);
        ivSeason = findViewById(R.id.ivSeason);
        ivAnimeJapan = findViewById(R.id.ivAnimeJapan);
        ivNewMovie = findViewById(R.id.ivNewMovie);
        ivUserFav = findViewById(R.id.ivUserFav);
        ivLegendAnime = findViewById(R.id.ivLegendAnime);
        ivAnimeSeason = findViewById(R.id.ivAnimeSeason);
        ivMovieAnime = findViewById(R.id.ivMovieAnime);
        ivUserRecommend = findViewById(R.id.ivUserRecommend);
        ivVideoHot = findViewById(R.id.ivVideoHot);
        ivAnimationYT = findViewById(R.id.ivAnimationYT);
        ivTrailerMovie = findViewById(R.id.ivTrailerMovie);
        ivTopChart = findViewById(R.id.ivTopChart);

        // The ad container is bound here so loadAdsBanner can fill it.
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
    }

    /**
     * Registers this activity on all nineteen tiles; menuTabLayout is bound but gets no listener,
     * so taps on it never reach onClick.
     */
    private void setClickListeners() {
        seasonLayout.setOnClickListener(this);
        typeMovieLayout.setOnClickListener(this);
        animeLayout.setOnClickListener(this);
        yearLayout.setOnClickListener(this);
        hoatHinhLayout.setOnClickListener(this);
        phimBoLayout.setOnClickListener(this);
        phimLeLayout.setOnClickListener(this);
        animationLayout.setOnClickListener(this);
        animeJapanLayout.setOnClickListener(this);
        newMovieLayout.setOnClickListener(this);
        legendAnimeLayout.setOnClickListener(this);
        userFavLayout.setOnClickListener(this);
        animeSeasonLayout.setOnClickListener(this);
        movieAnimeLayout.setOnClickListener(this);
        userRecommendLayout.setOnClickListener(this);
        videoHotLayout.setOnClickListener(this);
        animationYTLayout.setOnClickListener(this);
        trailerMovieLayout.setOnClickListener(this);
        topChartLayout.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Each branch tests reference identity against one tile field and starts the matching
        // screen with an explicit Intent. A view that matches none of them starts nothing.
        if (v == seasonLayout) {
            startActivity(new Intent(CategoryListActivity.this, SeasonMovieActivity.class));
        } else if (v == typeMovieLayout) {
            startActivity(new Intent(CategoryListActivity.this, TypeOfAnimeActivity.class));
        } else if (v == animeLayout) {
            startActivity(new Intent(CategoryListActivity.this, GenresAnimeActivity.class));
        } else if (v == animationLayout) {
            startActivity(new Intent(CategoryListActivity.this, CNAnimationActivity.class));
        } else if (v == yearLayout) {
            startActivity(new Intent(CategoryListActivity.this, YearCreateActivity.class));
        } else if (v == hoatHinhLayout) {
            startActivity(new Intent(CategoryListActivity.this, AnimationActivity.class));
        } else if (v == phimBoLayout) {
            startActivity(new Intent(CategoryListActivity.this, PhimBoActivity.class));
        } else if (v == phimLeLayout) {
            startActivity(new Intent(CategoryListActivity.this, PhimLeActivity.class));
        } else if (v == animeJapanLayout) {
            startActivity(new Intent(CategoryListActivity.this, JapaneseMovieActivity.class));
        } else if (v == userFavLayout) {
            startActivity(new Intent(CategoryListActivity.this, UserLikeMovieActivity.class));
        } else if (v == newMovieLayout) {
            startActivity(new Intent(CategoryListActivity.this, AnimeNewUpdateActivity.class));
        } else if (v == legendAnimeLayout) {
            startActivity(new Intent(CategoryListActivity.this, AnimeLegendActivity.class));
        } else if (v == animeSeasonLayout) {
            startActivity(new Intent(CategoryListActivity.this, AnimeSeasonActivity.class));
        } else if (v == userRecommendLayout) {
            startActivity(new Intent(CategoryListActivity.this, UserRecommendMovieActivity.class));
        } else if (v == videoHotLayout) {
            startActivity(new Intent(CategoryListActivity.this, VideoHotVGActivity.class));
        } else if (v == movieAnimeLayout) {
            startActivity(new Intent(CategoryListActivity.this, AnimeMovieHotActivity.class));
        } else if (v == animationYTLayout) {
            startActivity(new Intent(CategoryListActivity.this, AnimationYTActivity.class));
        } else if (v == trailerMovieLayout) {
            startActivity(new Intent(CategoryListActivity.this, MovieTrailerActivity.class));
        } else if (v == topChartLayout) {
            startActivity(new Intent(CategoryListActivity.this, TopChartActivity.class));
        }
    }

    /**
     * Any item other than the search entry, including the action-bar up arrow enabled in onCreate,
     * closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item comes from menu_search, inflated in onCreateOptionsMenu.
        if (item.getItemId() == R.id.searchAnime) {
            startActivity(new Intent(CategoryListActivity.this, SearchMovieActivity.class));
        } else {
            this.finish();
        }
        // The superclass result is returned whichever branch ran.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu appear.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * Shows a banner only when two checks pass, and any exception thrown while checking or loading
     * is caught and dropped, so the screen still opens with the container left empty.
     */
    private void loadAdsBanner() {
        try {
            // The && short-circuits: if getInstallDays returns 2 and getLimitTimeInstall returns
            // 3, then 2 >= 3 is false and shouldShowAds is never called. With 5 and 3 the first
            // test passes and shouldShowAds decides.
            if (AppUtils.getInstallDays((Context) this) >= RemoteConfigKt.getLimitTimeInstall()
                    && AppUtils.shouldShowAds(this)) {
                AppUtils.loadBannerAd(this, adsBannerLayout);
            }
        } catch (Exception ignore) {

        }
    }
}
