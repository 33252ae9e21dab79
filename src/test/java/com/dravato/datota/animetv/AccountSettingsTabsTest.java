/*
 * Drives the Login and Settings tabs of MainActivity under Robolectric against a local test site
 * that is started before each test with an empty catalog and stopped afterwards. Each call to tab
 * builds a new MainActivity, so a second call in a test acts as a fresh launch that must restore
 * state from storage. Clicks idle the main looper so posted work has finished before assertions.
 * Started activities are read one at a time from the latest activity, and list dialogs are
 * answered through pick.
 */
package com.dravato.datota.animetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.DownloadAnimeActivity;
import com.dravato.datota.animetv.activities.FavoriteMovieActivity;
import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.activities.HistoryMovieActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import standin.SiteServer;
import unnamed.AccountStore;
import unnamed.LoginFragment;
import unnamed.SettingsFragment;

/** The Login and Settings tabs (2 and 3) of the main screen's pager, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTabsTest {
    private SiteServer site;
    /**
     * Replaced on every tab call, so started() and the stores built from main always refer to the
     * most recent launch.
     */
    private MainActivity main;

    @Before
    public void startSite() throws Exception {
        // No titles are needed, since these tabs do not list any.
        site = SiteTestSupport.startSite("{'titles':[]}");
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Builds and sets up a new MainActivity, then returns the view of the first pager fragment of
     * the given type, failing the test if the pager has not created one.
     */
    private View tab(Class<? extends Fragment> type) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " not in the pager");
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Running posted main-thread work here lets the assertions see the result of the click
        // rather than a pending state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started() {
        // Takes the next started intent off the queue, so repeated calls step through launches in
        // order; it gives null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void pick(int which) {
        // Works only on the latest dialog, which must be an AlertDialog showing a list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position and id are both passed as which, so row 1 is the second choice.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emailAccountRegistersSignsInIsRestoredAndLogsOut() {
        View login = tab(LoginFragment.class);
        click(login, R.id.tvLogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.lnLogin).getVisibility());
        // Submitting the empty form must put the mandatory error on the email field.
        click(login, R.id.tvLoginAction);
        assertEquals(str(R.string.mandatory), ((EditText) login.findViewById(R.id.edtEmail)).getError().toString());

        click(login, R.id.tvGoRegister);
        // This address has no @, so it gets the invalid-email error.
        type(login, R.id.edtEmailRegister, "ann.example.com");
        // With its spaces this password is seven characters long, yet it still gets the
        // six-character error, so the spaces do not count toward the length.
        type(login, R.id.edtPasswordRegister, " abc12 ");
        click(login, R.id.tvRegisterAction);
        assertEquals(str(R.string.invalid_email), ((EditText) login.findViewById(R.id.edtEmailRegister)).getError().toString());
        assertEquals(str(R.string.least_six_char), ((EditText) login.findViewById(R.id.edtPasswordRegister)).getError().toString());
        type(login, R.id.edtEmailRegister, "ann@example.com");
        type(login, R.id.edtPasswordRegister, "secret1");
        click(login, R.id.tvRegisterAction);
        assertEquals(str(R.string.register_success), ShadowToast.getTextOfLatestToast());

        click(login, R.id.tvLogin);
        type(login, R.id.edtEmail, "ann@example.com");
        type(login, R.id.edtPassword, "secret2");
        // A wrong password for the registered address must fail before the right one succeeds.
        click(login, R.id.tvLoginAction);
        assertEquals(str(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        type(login, R.id.edtPassword, "secret1");
        click(login, R.id.tvLoginAction);
        assertEquals(str(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com", text(login, R.id.tvUser));

        // The fresh launch must show the same signed-in user, so the session is restored from
        // storage.
        login = tab(LoginFragment.class);
        assertEquals("ann@example.com", text(login, R.id.tvUser));
        assertEquals(str(R.string.logout_title), text(login, R.id.tvLogin));
        click(login, R.id.tvLogin);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.login_title), text(login, R.id.tvLogin));
        assertNull(new AccountStore(main).getEmail());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void facebookAndGoogleSignInAndTheSessionIsRestored() {
        View login = tab(LoginFragment.class);
        click(login, R.id.loginFacebook);
        assertEquals("Facebook user", text(login, R.id.tvUser));
        // The Facebook sign-in stores its token in AccountStore.
        assertEquals("standin-facebook-token", new AccountStore(main).getFacebook());

        click(login, R.id.loginGoogle);
        // The Google sign-in intent is run in SignInHubActivity, and its result is fed back to
        // LoginFragment with request code 2468, the code the fragment must expect.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        Fragment fragment = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoginFragment).findFirst().get();
        fragment.onActivityResult(2468, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google user", text(login, R.id.tvUser));
        // Signing in with Google clears the stored Facebook token, so only one provider's session
        // is kept.
        assertNull(new AccountStore(main).getFacebook());

        login = tab(LoginFragment.class);
        // Idling lets the restored Google session finish posting to the view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google user", text(login, R.id.tvUser));
        assertEquals(str(R.string.logout_title), text(login, R.id.tvLogin));
    }

    @Test
    public void passwordShowsFavouritesOpenAndAnAnimeIsSuggested() {
        View login = tab(LoginFragment.class);
        EditText password = login.findViewById(R.id.edtPassword);
        click(login, R.id.ivShowPassLogin);
        // A null transformation shows the password as plain text; a second tap brings the masking
        // back.
        assertNull(password.getTransformationMethod());
        click(login, R.id.ivShowPassLogin);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        click(login, R.id.tvGoFavAnime);
        assertEquals(FavoriteMovieActivity.class.getName(), started().getComponent().getClassName());
        // A mail app must be installed before the suggestion can start anything; the started
        // intent carries the mail intent in EXTRA_INTENT.
        SiteTestSupport.mailAppInstalled();
        click(login, R.id.tvRecommendAime);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Đề xuất anime: . . .", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsRowsOpenMailStoreShareFanPageChatAndShortcuts() {
        View settings = tab(SettingsFragment.class);
        // Both the rate link and the shared text must point at this app's store page.
        String store = "details?id=" + main.getPackageName();
        SiteTestSupport.mailAppInstalled();
        click(settings, R.id.lnFeedback);
        assertEquals("message/rfc822", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        click(settings, R.id.lnRateApp);
        assertEquals("market://" + store, started().getDataString());
        click(settings, R.id.lnShareApp);
        assertTrue(((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(store));
        click(settings, R.id.lnMoreApp);
        assertTrue(started().getDataString().contains("/store/apps/developer?id="));
        click(settings, R.id.lnFanPage);
        assertTrue(started().getDataString().startsWith("https://www.facebook.com/"));
        click(settings, R.id.lnFbChat);
        Intent chat = started();
        assertEquals(FbCommentsActivity.class.getName(), chat.getComponent().getClassName());
        // The chat page address is expected on the local test site.
        assertEquals("http://127.0.0.1:18731/fb/chat", chat.getStringExtra("url"));
        assertEquals(str(R.string.fb_chat), chat.getStringExtra("title"));
        click(settings, R.id.lnHistory);
        assertEquals(HistoryMovieActivity.class.getName(), started().getComponent().getClassName());
        click(settings, R.id.lnDownload);
        assertEquals(DownloadAnimeActivity.class.getName(), started().getComponent().getClassName());
        click(settings, R.id.lnDisableAds);
        // Disable Ads starts no activity.
        assertNull(started());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void chatWithoutItsUrlShowsTheNotice() throws Exception {
        View settings = tab(SettingsFragment.class);
        // The empty CONFIG_FB_CHAT value is written straight into FirebaseRemoteConfig's private
        // values map through reflection, so the chat row finds no URL and must show the notice
        // instead of starting an activity.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("CONFIG_FB_CHAT", "");
        click(settings, R.id.lnFbChat);
        assertNull(started());
        assertEquals(str(R.string.fb_chat_notify), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nightModeIsSavedRestartsAndTheTabsUseNightColours() {
        View settings = tab(SettingsFragment.class);
        click(settings, R.id.lnMode);
        // Choice 1 is night mode; it is saved as display_mode 1 in the AnimeVietSub preferences,
        // and the app must start SplashActivity and finish the current activity.
        pick(1);
        assertEquals(1, main.getSharedPreferences("AnimeVietSub", 0).getInt("display_mode", 0));
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The next launch must read the saved mode and apply night colours to both tabs.
        settings = tab(SettingsFragment.class);
        int night = main.getResources().getColor(R.color.night_bg_item);
        assertEquals(night, ((ColorDrawable) settings.findViewById(R.id.lnMain).getBackground()).getColor());
        assertEquals(str(R.string.mode_night), text(settings, R.id.tvMode));
        View login = tab(LoginFragment.class);
        assertEquals(night, ((ColorDrawable) login.findViewById(R.id.rlMain).getBackground()).getColor());
    }

    @Test
    public void downloadModeAndPlayerTypeAreSaved() {
        View settings = tab(SettingsFragment.class);
        // Choice 1 in both dialogs saves 1 and shows the advanced label under each row.
        click(settings, R.id.lnModeDownload);
        pick(1);
        click(settings, R.id.lnTypePlayer);
        pick(1);
        assertEquals(1, main.getSharedPreferences("AnimeVietSub", 0).getInt("mode_download", 0));
        assertEquals(1, main.getSharedPreferences("AnimeVietSub", 0).getInt("type_player", 0));
        assertEquals(str(R.string.mode_advanced), text(settings, R.id.subtitleModeDownload));
        assertEquals(str(R.string.mode_advanced), text(settings, R.id.subtitleTypePlayer));
    }
}
