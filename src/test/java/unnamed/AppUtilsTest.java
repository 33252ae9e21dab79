/*
 * Robolectric tests of two AppUtils helpers. openVideoDetail should pick one detail screen from an
 * item's flags, or start nothing. getInstallDays should count whole days since the package's first
 * install time.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Starts from a bare activity and reads the intent it fired. It returns null when nothing
     * started; otherwise it checks that the same item rides in "video" and returns the class name
     * relative to the app package, e.g. "watchings.PlayVideoVGActivity".
     */
    private static String opened(MediaItem item) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.openVideoDetail(activity, item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertSame(item, intent.getSerializableExtra("video"));
        return intent.getComponent().getClassName().replace("com.dravato.datota.animetv.", "");
    }

    @Test
    public void hubOpensTheFirstFlagsScreenInTheServerLabelOrderAndNothingForAniHd() {
        MediaItem item = new MediaItem();
        // With two flags set, only one screen opens: PlayVideoVGActivity, chosen for AniSubHd.
        item.setAniSubHd(true);
        item.setVideo(true);
        assertEquals("watchings.PlayVideoVGActivity", opened(item));
        item = new MediaItem();
        item.setAniHd(true);
        // An item with only AniHd set starts no activity.
        assertNull(opened(item));
    }

    @Test
    public void installDaysCountFromTheFirstInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the install time to 3 days plus 1000 ms ago, so the count stays at 3 even if a
        // little time passes before the call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 3 * DAY - 1000;
        assertEquals(3, AppUtils.getInstallDays(app));
    }
}
