/*
 * Shows the Facebook comments plugin for the URL passed in the launching intent, inside a WebView,
 * and can lay a popup WebView over it for windows the plugin opens. onCreate reads preferences and
 * the intent. loadComments then wraps the plugin in a small HTML page and loads it under baseUrl,
 * which readIntent picks from the configured domains. CommentsWebViewClient drives the progress
 * bar; when a popup loads the close-popup path, it tears the popup down and rebuilds the page.
 * PopupChromeClient creates that popup. The popupView field is shared by both clients and
 * onDestroy, and each of them nulls it after destroying the view.
 */
package com.dravato.datota.animetv.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import unnamed.AppUtils;
import unnamed.RemoteConfigKt;

public class FbCommentsActivity extends AppCompatActivity {

    private WebView commentsView;
    private FrameLayout webviewFrame;
    /**
     * Null while no popup is open; set by PopupChromeClient.onCreateWindow, and cleared only after
     * the view is removed from webviewFrame and destroyed.
     */
    private WebView popupView;
    private ProgressBar progressBar;
    private LinearLayout adsBanner;
    /**
     * Comes from the "url" extra; if it is null or empty, onCreate ends the activity before any
     * page is built, otherwise it becomes the plugin's data-href after HTML escaping.
     */
    private String commentUrl;
    private Intent intent;
    private Tracker tracker;
    private SharedPreferences prefs;
    private int displayMode;  //0:day     1:night

    // base URL for the comments page, replaced by a matching configured domain
    private String baseUrl = "http://www.nothing.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_comments);
        // The action bar can be absent under some themes, so every use of it here is null-checked.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Kept for onResume, which reports a screen view each time the activity comes to the
        // front.
        tracker = ((MyApplication) getApplication()).getTracker();
        // shared preferences
        loadPreferences();
        // init view
        adsBanner =(LinearLayout) findViewById(R.id.lnAdsBanner);
        commentsView = (WebView) findViewById(R.id.commentsView);
        webviewFrame = (FrameLayout) findViewById(R.id.webview_frame);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // read intent
        readIntent();

        // readIntent above must already have run, because it fills commentUrl and baseUrl;
        // finish() does not stop onCreate, so the return is what skips loading, night mode and the
        // banner ad.
        if (TextUtils.isEmpty(commentUrl)) {
            Toast.makeText(this, R.string.fb_chat_notify, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        loadComments();
        // Runs after the view lookups because it paints webviewFrame; only mode 1 changes
        // anything, and any other stored value leaves the layout colours.
        applyNightMode(displayMode);
        AppUtils.loadBannerAd(this,adsBanner);
    }

    // load shared preferences
    private void loadPreferences() {
        prefs = getSharedPreferences("AnimeVietSub", MODE_PRIVATE);
        displayMode = prefs.getInt("display_mode", 0);  //0:day     1:night
    }
    // apply night mode
    private void applyNightMode(int mode) {
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            webviewFrame.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }
    // resume activity
    @Override
    public void onResume() {

        super.onResume();
        tracker.setScreenName("FBChattingActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    // destroy activity
    @Override
    protected void onDestroy() {
        // The popup is detached from the frame before it is destroyed, so the frame never holds a
        // destroyed view, and the field is nulled so later checks see no popup.
        if (popupView != null) {
            webviewFrame.removeView(popupView);
            popupView.destroy();
            popupView = null;
        }
        if (commentsView != null) {
            commentsView.destroy();
        }
        super.onDestroy();
    }
    // load comments
    @SuppressLint("SetJavaScriptEnabled")
    private void loadComments() {

        // Also called again from the close-popup handler, so these settings are reapplied to the
        // same WebView and the HTML is rebuilt each time.
        commentsView.setWebViewClient(new CommentsWebViewClient());
        commentsView.setWebChromeClient(new PopupChromeClient());
        // The plugin is rendered by the SDK script, so JavaScript is required; with multiple
        // windows enabled, window.open calls reach PopupChromeClient.onCreateWindow instead of
        // replacing this page.
        commentsView.getSettings().setJavaScriptEnabled(true);
        commentsView.getSettings().setAppCacheEnabled(true);
        commentsView.getSettings().setDomStorageEnabled(true);
        commentsView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        commentsView.getSettings().setSupportMultipleWindows(true);
        commentsView.getSettings().setSupportZoom(false); //disable zooming
        commentsView.getSettings().setBuiltInZoomControls(false); //disable zooming
        // Lets the plugin keep its session cookies; from Lollipop on, third-party cookies must
        // also be enabled per WebView, which the block below does.
        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            commentsView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(commentsView, true);
        }

        // The inline function inserts the SDK script tag only if no element with id facebook-jssdk
        // exists yet, and the fb-comments div asks for 10 posts, newest first; htmlEncode keeps a
        // quote or ampersand in commentUrl from breaking the attribute, e.g. "&" becomes "&amp;".
        String html = "<!doctype html> " +
                "<html lang=\"en\"> " +
                "<head></head> " +
                "<body> " +
                "<div id=\"fb-root\"></div> " +
                "<script>(function(d, s, id) { " +
                "var js, fjs = d.getElementsByTagName(s)[0]; " +
                "if (d.getElementById(id)) return; " +
                "js = d.createElement(s); js.id = id; " +
                "js.src = \"//connect.facebook.net/vi_VN/sdk.js#xfbml=1&version=v3.0&appId=YOUR_FACEBOOK_APP_ID&autoLogAppEvents=1\"; " +
                "fjs.parentNode.insertBefore(js, fjs); }(document, 'script', 'facebook-jssdk'));" +
                "</script> " +
                "<div class=\"fb-comments\" data-href=\"" + TextUtils.htmlEncode(commentUrl) + "\" data-numposts=\"10\" " +
                "data-order-by=\"reverse_time\"></div> " +
                "</body> " +
                "</html>";

        // The base URL gives the page an origin; the script src starts with "//", so it takes
        // baseUrl's scheme, e.g. an http base loads the SDK over http.
        commentsView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        commentsView.setMinimumHeight(200);
    }
    // create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_fb, menu);
        return true;
    }
    // select menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh reloads the current page as it is, without rebuilding the HTML; every other
        // item, including the up arrow, ends the activity.
        switch (item.getItemId()) {
            case R.id.fb_refresh:
                commentsView.reload();
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    // read intent
    public void readIntent() {

        try {
            intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra("url")) {
                    commentUrl = intent.getStringExtra("url");
                    String config_domain1 = RemoteConfigKt.getDomain(this);
                    String config_domain2 = RemoteConfigKt.getTopChartMovie(this);
                    String config_domain3 = RemoteConfigKt.getConfigDomain3();
                    String config_domain4 = RemoteConfigKt.getConfigDomain4();
                    String config_domain5 = RemoteConfigKt.getConfigDomain5();
                    String config_domain6 = RemoteConfigKt.getConfigDomain6();
                    String config_domain7 = RemoteConfigKt.getConfigDomain7();
                    String config_domain8 = RemoteConfigKt.getConfigDomain8();
                    String config_domain9 = RemoteConfigKt.getConfigDomain9();
                    String config_domain10 = RemoteConfigKt.getConfigDomain10();
                    String config_domain11 = RemoteConfigKt.getConfigDomain11();
                    String config_domain13 = RemoteConfigKt.getConfigDomain13();
                    String config_anime15 = RemoteConfigKt.getConfigAnime15();
                    String config_anime16 = RemoteConfigKt.getConfigAnime16();
                    String config_anime17 = RemoteConfigKt.getConfigAnime17();
                    String config_anime18 = RemoteConfigKt.getConfigAnime18();
                    // Because the chain stops at the first match, a URL containing two configured
                    // values takes the earlier one; note that domain11 is tested before domain10.
                    if (config_domain1!=null && commentUrl.contains(config_domain1)){
                        baseUrl=config_domain1;
                    }else if (config_domain2!=null && commentUrl.contains(config_domain2)){
                        baseUrl= config_domain2;
                    }else if (config_domain3!=null && commentUrl.contains(config_domain3)){
                        baseUrl= config_domain3;
                    }else if (config_domain4!=null && commentUrl.contains(config_domain4)){
                        baseUrl= config_domain4;
                    }else if (config_domain5!=null && commentUrl.contains(config_domain5)){
                        baseUrl= config_domain5;
                    }else if (config_domain6!=null && commentUrl.contains(config_domain6)){
                        baseUrl= config_domain6;
                    }else if (config_domain7!=null && commentUrl.contains(config_domain7)){
                        baseUrl= config_domain7;
                    }else if (config_domain8!=null && commentUrl.contains(config_domain8)){
                        baseUrl= config_domain8;
                    }else if (config_domain9!=null && commentUrl.contains(config_domain9)){
                        baseUrl= config_domain9;
                    }else if (config_domain11!=null && commentUrl.contains(config_domain11)){
                        baseUrl= config_domain11;
                    }else if (config_domain10!=null && commentUrl.contains(config_domain10)){
                        baseUrl= config_domain10;
                    }else if (config_domain13!=null && commentUrl.contains(config_domain13)){
                        baseUrl= config_domain13;
                    }else if (config_anime15!=null && commentUrl.contains(config_anime15)){
                        baseUrl= config_anime15;
                    }else if (config_anime16!=null && commentUrl.contains(config_anime16)){
                        baseUrl= config_anime16;
                    }else if (config_anime17!=null && commentUrl.contains(config_anime17)){
                        baseUrl= config_anime17;
                    }else if (config_anime18!=null && commentUrl.contains(config_anime18)){
                        baseUrl= config_anime18;
                    }
                }
                // Independent of the "url" extra: a title is applied even when the URL is missing,
                // just before onCreate finishes.
                if (intent.hasExtra("title") && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(intent.getStringExtra("title"));
                }
            }
        } catch (Exception e) {
        }
    }

    class CommentsWebViewClient extends WebViewClient {

        private CommentsWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean res = false;
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    String host = uri.getHost();
                    if (host != null) {
                        res = !host.equals("m.facebook.com");
                    }
                }
            } catch (Exception e) {
            }
            return res;
        }
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // Runs for every finished page, including pages in the popup, since the popup is given
            // an instance of this same client class.
            progressBar.setVisibility(View.GONE);
            // A popup that reaches this path is treated as closed: after 500 ms it is removed and
            // destroyed, and the comments page is rebuilt so the plugin renders again.
            if (url.contains("/plugins/close_popup.php?reload")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        webviewFrame.removeView(popupView);
                        if (popupView != null) {
                            popupView.destroy();
                            popupView = null;
                        }
                        loadComments();
                    }
                }, 500);
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Paired with onPageFinished, so the bar shows for the duration of each page load in
            // either WebView.
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Hides the progress bar so it does not keep spinning after an SSL error.
            progressBar.setVisibility(View.GONE);
        }
    }

    class PopupChromeClient extends WebChromeClient {

        private PopupChromeClient() {
        }

        @Override
        public void onCloseWindow(WebView window) {
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks console messages as handled, so the WebView does not log them
            // itself.
            return true;
        }
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A fresh WebView is built for every window request and stored in the shared field.
            popupView = new WebView(getApplicationContext());
            popupView.setVerticalScrollBarEnabled(false);
            popupView.setHorizontalScrollBarEnabled(false);
            popupView.setWebViewClient(new CommentsWebViewClient());
            // Reusing this chrome client routes windows opened from inside the popup through this
            // same method.
            popupView.setWebChromeClient(this);
            popupView.getSettings().setJavaScriptEnabled(true);
            popupView.getSettings().setDomStorageEnabled(true);
            popupView.getSettings().setSupportZoom(false); //disable zooming
            popupView.getSettings().setBuiltInZoomControls(false); //disable zooming
            popupView.getSettings().setSupportMultipleWindows(true);
            // Filling the frame and being added last puts the popup on top of the comments view.
            popupView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            webviewFrame.addView(popupView);
            // The transport hands the new WebView back to the engine, which loads the requested
            // window into it once the message is sent; returning true reports that a window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupView);
            resultMsg.sendToTarget();
            return true;
        }
    }
}
