/*
 * Shows a World Cup match schedule, scraped from an HTML page, in a RecyclerView with an optional
 * banner ad. onCreate reads the display mode from preferences and binds the views. loadMatches
 * then attaches an adapter over an empty list, requests the banner and starts LoadScheduleTask.
 * The task downloads the page in the background and parses table rows into its own list.
 * On the UI thread it then copies them into the shared matches list, rebuilds the adapter over
 * that list and hides the progress bar.
 * initViews must run before loadMatches, because the adapter, the ad code and the task all use the
 * bound views.
 */
package com.dravato.datota.animetv.activities;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.MatchAdapter;
import unnamed.MatchInfo;
import unnamed.RemoteConfigKt;
import unnamed.HttpHelper;
import unnamed.AppUtils;

public class WorldCupActivity extends AppCompatActivity implements
        View.OnClickListener {
    private AdView adView;
    private MatchAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The one list shared by the activity and LoadScheduleTask; it is empty when loadMatches
     * creates it and is filled in showResults with the rows parseSchedule collected.
     */
    private ArrayList<MatchInfo> matches;
    private ProgressBar progressBar;
    private Tracker tracker;
    /**
     * Read from the "display_mode" preference, default 0; only the value 1 changes anything, in
     * applyActionBarTheme.
     */
    private int displayMode;
    private LinearLayout adsLayout;
    private SharedPreferences prefs;

    /**
     * Runs after onCreate has set the colorPrimary background, so for theme 1 the night color
     * replaces it; any other value keeps colorPrimary.
     */
    private void applyActionBarTheme(int theme) {
        if (theme == 1 && this.getSupportActionBar() != null)
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
    }

    private void loadPreferences() {
        this.prefs = this.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        this.displayMode = this.prefs.getInt("display_mode", 0);
    }

    private void initAds() {
        // The banner is built only when the usage count is above 1. Any exception while building
        // or requesting it is caught and ignored, so the schedule still loads without an ad.
        if (AppUtils.getInstallDays(this) > 1L) {
            try {
                this.adView = new AdView(this);
                // A banner as wide as its container with a height the SDK chooses.
                this.adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
                this.adView.setAdUnitId(getResources().getString(R.string.ads_banner));
                // Relies on adsLayout having been bound by initViews.
                this.adsLayout.addView(this.adView);
                this.adView.setAdListener(new AdListener() {
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // The container is hidden on a failed load and shown on a successful one,
                        // so its visibility follows the latest ad result.
                        adsLayout.setVisibility(View.GONE);
                    }

                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adsLayout.setVisibility(View.VISIBLE);
                    }

                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });
                this.adView.loadAd(new AdRequest.Builder().build());
                return;
            } catch (Exception e) {
            }
        }
    }

    public void initViews() {
        this.recyclerView = (RecyclerView) findViewById(R.id.rvWorldCup);
        this.progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        this.adsLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No offscreen item views are cached, so each row is rebound when it scrolls back into
        // view.
        this.recyclerView.setItemViewCacheSize(0);
        this.recyclerView.hasFixedSize();
        this.recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Needs initViews to have run, since it uses recyclerView and, through initAds, adsLayout.
     */
    public void loadMatches() {
        this.matches = new ArrayList();
        final String api_url = RemoteConfigKt.getWorldCupUrl();

        // An adapter over the still-empty list is attached at once, so the list has an adapter
        // before the task finishes.
        adapter = new MatchAdapter(WorldCupActivity.this, matches);
        recyclerView.setAdapter(adapter);
        initAds();
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        new LoadScheduleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, api_url);

    }

    public void setupListeners() {
    }

    public void onClick(View v) {

    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_cup);
        this.tracker = ((MyApplication) getApplication()).getTracker();
        try {
            // If the support action bar is null, the exception is caught and all three title and
            // color calls are skipped.
            getSupportActionBar().setTitle(R.string.world_cup);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        } catch (Exception e) {
        }
        loadPreferences();
        initViews();
        loadMatches();
        setupListeners();
        // Called last so that the night color, when chosen, overrides the background set above.
        applyActionBarTheme(this.displayMode);
    }

    protected void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // No item ids are handled, so every menu selection, including the Up arrow enabled in
        // onCreate, finishes the activity.
        switch (item.getItemId()) {
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen sends a new screen view hit.
        this.tracker.setScreenName("WorldCupActivity");
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    class LoadScheduleTask extends AsyncTask<String,String,String> {
        private final ArrayList<MatchInfo> parsed = new ArrayList<MatchInfo>();

        private LoadScheduleTask() {
        }

        /**
         * Runs on the background thread. It downloads params[0], parses it with Jsoup and turns
         * each schedule item with at least nine td cells into a MatchInfo appended to parsed.
         * Shorter rows are skipped. Any exception, such as a failed download, is printed and ends
         * parsing, but rows added before it are kept. Always returns null.
         */
        protected String parseSchedule(String... params) {
            try {
                String html = HttpHelper.getInstance().getResponse(params[0], null);
                org.jsoup.nodes.Document doc = Jsoup.parse(html);
                if (doc != null) {
                    for (Element row : doc.select("#ArticleContent .fdb-box-schedule .fdb-box-schedule-item")) {
                        Elements elms = row.select("td");
                        // Cell order: 0 date, 1 time, 2 first team, 3 first team image, 4 score, 5
                        // second team image, 6 second team, 7 table, 8 channel; any cells after
                        // index 8 are ignored.
                        if (elms.size() >= 9) {
                            MatchInfo match = new MatchInfo();
                            match.setDate(elms.get(0).text());
                            match.setTime(elms.get(1).text());
                            match.setTeam1(elms.get(2).text());
                            Element team1_img_em = elms.get(3).select("img").first();
                            // The image URL is set only when the cell holds an img with a src
                            // attribute; otherwise it is left unset on the MatchInfo.
                            if (team1_img_em != null && team1_img_em.hasAttr("src"))
                                match.setTeam1_img(team1_img_em.attr("src"));
                            match.setGoal(elms.get(4).text());
                            match.setTeam2(elms.get(6).text());
                            Element team2_img_em = elms.get(5).select("img").first();
                            if (team2_img_em != null && team2_img_em.hasAttr("src"))
                                match.setTeam2_img(team2_img_em.attr("src"));
                            match.setTable(elms.get(7).text());
                            match.setChannel(elms.get(8).text());
                            parsed.add(match);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread after parsing. A new adapter over the filled list replaces the one
         * from loadMatches. The progress bar is hidden even when no rows were parsed.
         */
        protected void showResults(String result) {
            super.onPostExecute(result);
            matches.addAll(parsed);
            adapter = new MatchAdapter(WorldCupActivity.this, matches);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            return parseSchedule(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the download starts; showResults is the only place that hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
