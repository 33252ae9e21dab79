/*
 * Covers three screens outside the detail-to-player chain: the comments page shown in a WebView,
 * the drink-purchase screen, and the World Cup schedule. The drink screen's billing outcome
 * follows the static PaidStore switch. The World Cup schedule is read from the local site. reset
 * turns the paid switch off again after each test. It stops the server only when one was started,
 * and only the schedule test starts one. idle drains the main looper so that dialogs and toasts
 * posted by the purchase flow exist before they are checked.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.shownTexts;
import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.DrinkForTeamActivity;
import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.activities.WorldCupActivity;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.SiteServer;
import unnamed.AppUtils;
import unnamed.PaidStore;

/** The comments page, the drink-for-the-team screen on the billing stand-in, and the World Cup schedule. */
@RunWith(RobolectricTestRunner.class)
public class CommentsDonationWorldCupTest {
    private SiteServer site;

    @After
    public void reset() {
        // PaidStore is static, so the paid test would otherwise leave every later test paid.
        PaidStore.set(false);
        if (site != null) {
            site.stop();
        }
    }

    private static void idle() {
        // Runs every task already queued on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsLoadWithTheSitesBaseUrlRefreshAndShowThePopup() {
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1:18731/avn/phim/one.html").putExtra("title", "One");
        FbCommentsActivity screen = Robolectric.buildActivity(FbCommentsActivity.class, intent).setup().get();
        WebView comments = screen.findViewById(R.id.commentsView);
        // The base URL is the page URL cut back to its host and first path segment, dropping
        // "/phim/one.html".
        assertEquals("http://127.0.0.1:18731/avn", shadowOf(comments).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(comments).getLastLoadDataWithBaseURL().data.contains("data-href=\"http://127.0.0.1:18731/avn/phim/one.html\""));
        assertEquals("One", screen.getSupportActionBar().getTitle());

        shadowOf(screen).clickMenuItem(R.id.fb_refresh);
        // Refresh reloads the same WebView exactly once and does not close the activity.
        assertEquals(1, shadowOf(comments).getReloadInvocations());
        assertFalse(screen.isFinishing());

        ViewGroup frame = screen.findViewById(R.id.webview_frame);
        int views = frame.getChildCount();
        // Mimics the WebView asking for a new window. onCreateWindow must fill the transport with
        // a popup WebView and return true.
        WebView.WebViewTransport transport = comments.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(shadowOf(comments).getWebChromeClient().onCreateWindow(comments, false, true, message));
        WebView popup = transport.getWebView();
        // The popup is appended after the frame's existing children, so its index equals the child
        // count taken before.
        assertSame(popup, frame.getChildAt(views));
        // The login page is left to load inside the popup (false), while a page on another host is
        // taken over by the app (true).
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://m.facebook.com/login"));
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://www.example.com/"));

        // Blanking the comments view first means the base-URL check below can pass only if the
        // comments are loaded again.
        comments.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        // Finishing on the close-popup page with "reload" in its query must remove the popup and
        // reload the comments.
        shadowOf(popup).getWebViewClient().onPageFinished(popup, "https://m.facebook.com/plugins/close_popup.php?reload");
        // Advances the looper by 500 ms, so close and reload work posted with a delay up to that
        // long has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(views, frame.getChildCount());
        assertEquals("http://127.0.0.1:18731/avn", shadowOf(comments).getLastLoadDataWithBaseURL().baseUrl);
    }

    /**
     * Taps a team member's button and checks that the drink dialog's title names whom. It then
     * picks a drink and returns the newest dialog once the looper has drained. That is the thanks
     * dialog after a paid purchase; otherwise it is still the closed drink dialog.
     */
    private static Dialog chooseDrink(DrinkForTeamActivity screen, int person, String whom, int drink) {
        screen.findViewById(person).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hãy chọn một loại đồ uống cho " + whom, ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        dialog.findViewById(drink).performClick();
        // The drink dialog closes as soon as a drink is picked, before any billing result arrives.
        assertFalse(dialog.isShowing());
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aDrinkOnTheUnpaidStoreEndsInTheBillingError() {
        DrinkForTeamActivity screen = Robolectric.buildActivity(DrinkForTeamActivity.class).setup().get();
        idle();
        chooseDrink(screen, R.id.btnBuyDrink2, "nhà thiết kế", R.id.lnWater);
        // Unpaid, billing ends in the error toast and no purchase time is stored.
        assertEquals(screen.getString(R.string.bill_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.getSharedPreferences("AnimeVietSub", 0).contains("time_drink"));
    }

    @Test
    public void aPaidDrinkIsConsumedAndGivesItsAdFreeDaysOnly() {
        PaidStore.set(true);
        DrinkForTeamActivity screen = Robolectric.buildActivity(DrinkForTeamActivity.class).setup().get();
        idle();
        Dialog thanks = chooseDrink(screen, R.id.btnBuyDrink1, "lập trình viên", R.id.lnMilk);
        SharedPreferences prefs = screen.getSharedPreferences("AnimeVietSub", 0);
        // Milk is stored as drink type 1, and the purchase time is stamped alongside it.
        assertEquals(1, prefs.getInt("type_drink", -1));
        assertTrue(prefs.getLong("time_drink", 0) > 0);
        // The thanks dialog names the ad-free period for this drink: three days.
        assertTrue(((TextView) thanks.findViewById(R.id.tvTitle)).getText().toString().contains("3 NGÀY"));
        thanks.findViewById(R.id.btnOK).performClick();
        assertFalse(thanks.isShowing());

        // no ads for the 3 days; after them, or with the drink stamped later than now (a clock set back), ads again
        assertFalse(AppUtils.shouldShowAds(screen));
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // A stamp of 3 days and 1 second ago lies just past the ad-free window.
        prefs.edit().putLong("time_drink", System.currentTimeMillis() - 3 * day - 1000).commit();
        assertTrue(AppUtils.shouldShowAds(screen));
        prefs.edit().putLong("time_drink", System.currentTimeMillis() + day).commit();
        assertTrue(AppUtils.shouldShowAds(screen));
    }

    @Test
    public void worldCupScheduleLoadsFromTheSite() throws Exception {
        site = SiteTestSupport.startSite("{'titles':[],'matches':[{'date':'14/06','time':'22:00','team1':'Nga',"
                + "'team2':'Ả Rập Xê Út','goal':'5 - 0','table':'Bảng A','channel':'VTV6'}]}");
        Intent open = new Intent().setComponent(new ComponentName(
                RuntimeEnvironment.getApplication(), WorldCupActivity.class));
        // getActivityInfo throws unless the manifest declares WorldCupActivity, so this checks the
        // declaration as well as the screen.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(open.getComponent(), 0));
        WorldCupActivity screen = Robolectric.buildActivity(WorldCupActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvWorldCup);
        View loading = screen.findViewById(R.id.pbLoading);
        // The list and the loading spinner update asynchronously, and both must have settled
        // before reading rows.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && loading.getVisibility() == View.GONE);
        // A fixed 480×800 measure and layout makes the RecyclerView create row views for
        // shownTexts to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Each match renders as five lines: date and time, team1, score, team2, then group and
        // channel joined by " - ".
        assertEquals("14/06 22:00\nNga\n5 - 0\nẢ Rập Xê Út\nBảng A - VTV6\n", shownTexts(list));
    }
}
