/*
 * Plays video through Android's MediaPlayer and relays its callbacks to whichever JZVideoPlayer is
 * active. prepare() builds and configures a new MediaPlayer, registers this object for all of its
 * listener callbacks and starts asynchronous preparation; the other control methods act on that
 * instance. Each callback is posted to PlaybackController's handler. There, if VideoPlayerManager
 * returns an active player, it calls the matching method on it, so a callback that arrives while
 * no player is active is dropped. The video size is also stored on PlaybackController before its
 * notification is posted.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import cn.jzvd.JZVideoPlayer;

import java.util.Map;

public class NativeMediaPlayer extends MediaPlayerBase implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener
{
    /**
     * Null until prepare() runs. start, pause and setSurface use it without a null check, so they
     * require prepare() first; release and the position getters tolerate null.
     */
    public MediaPlayer mediaPlayer;

    @Override
    public void start()
    {
        mediaPlayer.start();
    }

    /**
     * Each call builds a fresh MediaPlayer. Looping follows source.looping, and the current URL is
     * sent with source.headers. Any exception is printed and reported through onError, so
     * mediaPlayer may be set without ever reaching onPrepared.
     */
    @Override
    public void prepare()
    {
        try
        {
            mediaPlayer = new MediaPlayer();
            // STREAM_MUSIC routes the audio through the media volume.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(source.looping);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            // set the data source together with the request headers
            MediaPlayer.class.getDeclaredMethod("setDataSource", String.class, Map.class).invoke(mediaPlayer, source.getCurrentValue().toString(), source.headers);
            // prepareAsync returns at once; onPrepared or onError arrives later through the
            // listeners set above.
            mediaPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Goes through the same path as errors the player reports, so the active player
            // receives MEDIA_ERROR_UNKNOWN with extra 0.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void pause()
    {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo (long time)
    {
        try
        {
            // MediaPlayer seeks in int milliseconds; the cast keeps only the low 32 bits of time.
            // Seeking in a state that rejects it throws IllegalStateException, which is printed
            // and ignored.
            mediaPlayer.seekTo((int)time);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void release()
    {
        // Does nothing when prepare() has not run.
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.release();
        }
    }

    @Override
    public long getCurrentPosition()
    {
        if (this.mediaPlayer != null)
        {
            // MediaPlayer reports milliseconds as an int; widening it to long keeps the value
            // unchanged.
            return (long) this.mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration()
    {
        if (this.mediaPlayer != null)
        {
            return (long)this.mediaPlayer.getDuration();
        }
        // 0 is returned when no player exists yet.
        return 0;
    }

    @Override
    public void setSurface (Surface surface)
    {
        // The surface is handed to the current instance only; a later prepare() builds a new
        // MediaPlayer without a surface, so the surface must be set again.
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Playback starts as soon as preparation finishes. Only URLs containing "mp3" or "wav"
        // anywhere, in any case, notify onPrepared() here; other URLs reach onPrepared() through
        // onInfo.
        mp.start();
        if (!source.getCurrentValue().toString().toLowerCase().contains("mp3") && !source.getCurrentValue().toString().toLowerCase().contains("wav"))
        {
            return;
        }
        // Posting runs the player's onPrepared on the handler's thread, like every other forwarded
        // callback.
        PlaybackController.getInstance().handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VideoPlayerManager.getActivePlayer() != null)
                {
                    VideoPlayerManager.getActivePlayer().onPrepared();
                }
            }
        });
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer)
    {
        PlaybackController.getInstance().handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VideoPlayerManager.getActivePlayer() != null)
                {
                    // The natural end of playback is reported as onAutoCompletion.
                    VideoPlayerManager.getActivePlayer().onAutoCompletion();
                }
            }
        });
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent)
    {
        PlaybackController.getInstance().handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VideoPlayerManager.getActivePlayer() != null)
                {
                    // percent is the buffered share of the media, from 0 to 100.
                    VideoPlayerManager.getActivePlayer().setBufferProgress(percent);
                }
            }
        });
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer)
    {
        PlaybackController.getInstance().handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VideoPlayerManager.getActivePlayer() != null)
                {
                    VideoPlayerManager.getActivePlayer().onSeekComplete();
                }
            }
        });
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra)
    {
        PlaybackController.getInstance().handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VideoPlayerManager.getActivePlayer() != null)
                {
                    VideoPlayerManager.getActivePlayer().onError(what, extra);
                }
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion; onAutoCompletion then fires only for real completions.
        return true;
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra)
    {
        PlaybackController.getInstance().handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VideoPlayerManager.getActivePlayer() != null)
                {
                    // It calls onPrepared() only while preparing; every other info code goes to onInfo().
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                    {
                        // Rendering start counts as preparation only in the two preparing states;
                        // once the player has left them, a repeat of this code is ignored.
                        if (VideoPlayerManager.getActivePlayer().currentState == JZVideoPlayer.STATE_PREPARING || VideoPlayerManager.getActivePlayer().currentState == JZVideoPlayer.STATE_PREPARING_CHANGING_URL)
                        {
                            VideoPlayerManager.getActivePlayer().onPrepared();
                        }
                    }
                    else
                    {
                        VideoPlayerManager.getActivePlayer().onInfo(what, extra);
                    }
                }
            }
        });
        // false tells MediaPlayer the info was not consumed; the return value does not affect the
        // posted forwarding.
        return false;
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height)
    {
        // Stored synchronously, so the values are already in place when the posted
        // onVideoSizeChanged runs.
        PlaybackController.getInstance().videoWidth = width;
        PlaybackController.getInstance().videoHeight = height;

        PlaybackController.getInstance().handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VideoPlayerManager.getActivePlayer() != null)
                {
                    VideoPlayerManager.getActivePlayer().onVideoSizeChanged();
                }
            }
        });
    }
}
