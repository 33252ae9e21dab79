package unnamed;

import android.app.Activity;

/**
 * Applies the player's screen lock to the activity.
 */
public class ScreenLockHelper
{
    /**
     * lockState is the player's fullscreen orientation
     * (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION): 4, ActivityInfo.SCREEN_ORIENTATION_SENSOR,
     * when unlocked, so the screen turns with the device again; any other value is the orientation
     * the screen is locked in.
     */
    public static void toggleLock(Activity activity, int lockState)
    {
        activity.setRequestedOrientation(lockState);
    }
}
