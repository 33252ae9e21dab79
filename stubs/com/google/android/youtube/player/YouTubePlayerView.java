// Stand-in for the YouTube Android Player API's player view (not served here): an empty view that always
// initialises, with a player that shows nothing but keeps the cued video, play state and position like a real
// one. Every cued or loaded video lasts VIDEO_LENGTH_MILLIS (10 minutes); before one is cued, or for an empty
// id, the duration is 0. While playing, the position runs with the clock (SystemClock.uptimeMillis) and stops
// at the end.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    public static final int VIDEO_LENGTH_MILLIS = 10 * 60 * 1000;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and initialisation always succeeds with a fresh player,
        // unlike the real view, which can report failures such as a missing YouTube service.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, new Player(), false));
    }

    private static final class Player implements YouTubePlayer {
        private String videoId;
        private int position;
        private long playingSince = -1;
        private boolean fullscreen;
        private boolean released;
        private OnFullscreenListener fullscreenListener;

        private void check() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        @Override
        public void cueVideo(String videoId) {
            check();
            this.videoId = videoId;
            position = 0;
            playingSince = -1;
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            cueVideo(videoId);
            seekToMillis(timeMillis);
            play();
        }

        @Override
        public void play() {
            check();
            if (playingSince < 0 && getDurationMillis() > 0) {
                playingSince = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void pause() {
            position = getCurrentTimeMillis();
            playingSince = -1;
        }

        @Override
        public boolean isPlaying() {
            return playingSince >= 0 && getCurrentTimeMillis() < getDurationMillis();
        }

        @Override
        public int getCurrentTimeMillis() {
            check();
            if (playingSince < 0) {
                return position;
            }
            return (int) Math.min(getDurationMillis(), position + SystemClock.uptimeMillis() - playingSince);
        }

        @Override
        public int getDurationMillis() {
            check();
            return videoId == null || videoId.isEmpty() ? 0 : VIDEO_LENGTH_MILLIS;
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            position = Math.max(0, Math.min(getDurationMillis(), milliSeconds));
            if (playingSince >= 0) {
                playingSince = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            check();
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // The style is ignored in this stub, and the view draws no player controls.
            check();
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            check();
            fullscreenListener = listener;
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
