package unnamed;

import android.view.Surface;

/**
 * The media engine a player hands its source to. The engine plays source's current URL;
 * PlaybackController.player holds the engine in use.
 */
public abstract class MediaPlayerBase
{
    public VideoSource source;

    public abstract void start();

    public abstract void prepare();

    public abstract void pause();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void setSurface(Surface surface);
}
