package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the media engine in use and answers for it: position, duration and seeking. Engine
 * callbacks are posted to handler, which runs on the main thread.
 */
public class PlaybackController
{
    private static PlaybackController instance;
    /** The engine in use, or null when nothing has been handed on. */
    public static MediaPlayerBase player;

    public Handler handler = new Handler(Looper.getMainLooper());
    public int videoWidth;
    public int videoHeight;

    public static PlaybackController getInstance()
    {
        if (instance == null)
            instance = new PlaybackController();
        return instance;
    }

    /** Position in ms; 0 without an engine. */
    public static long getCurrentPosition()
    {
        if (player != null)
            return player.getCurrentPosition();
        return 0;
    }

    public static long getDuration()
    {
        if (player != null)
            return player.getDuration();
        return 0;
    }

    public static void seekTo(long time)
    {
        if (player != null)
            player.seekTo(time);
    }
}
