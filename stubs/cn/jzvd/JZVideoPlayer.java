// Stand-in for cn.jzvd.JZVideoPlayer of the app's own obfuscated JiaoZiVideoPlayer 6.2 fork (not served).
// Only the members the app calls or overrides, under readable names in place of the fork's obfuscated
// ones. It keeps the player state and hands the current URL to the project's engine
// (unnamed.NativeMediaPlayer, held by PlaybackController); the picture goes to a plain TextureView.
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import java.util.LinkedHashMap;

import unnamed.NativeMediaPlayer;
import unnamed.PlaybackController;
import unnamed.PlayerEventListener2;
import unnamed.VideoPlayerManager;
import unnamed.VideoSource;

public abstract class JZVideoPlayer extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER = 0;
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT = 1;
    // states held in currentState
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARING_CHANGING_URL = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSE = 5;
    public static final int STATE_AUTO_COMPLETE = 6;
    public static final int STATE_ERROR = 7;
    // screens held in currentScreen
    private static final int SCREEN_NORMAL = 0;
    private static final int SCREEN_FULLSCREEN = 2;
    // user actions handed to the listener
    private static final int ON_AUTO_COMPLETE = 6;
    private static final int ON_ENTER_FULLSCREEN = 7;
    private static final int ON_QUIT_FULLSCREEN = 8;
    private static final int ON_LOCK_SCREEN = 17;

    /** Orientation in fullscreen: SCREEN_ORIENTATION_SENSOR while unlocked, else the locked one. */
    public static int FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /** Orientation outside fullscreen. */
    public static int NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private static int videoImageDisplayType = VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER;
    private static PlayerEventListener2 userAction;
    private static boolean pausedByActivity;

    /** Current state (STATE_*). */
    public int currentState = -1;
    /** Current screen (SCREEN_*). */
    public int currentScreen = SCREEN_NORMAL;
    /** The URLs (one per quality), the title and the current index. */
    public VideoSource dataSource;
    /** Position in ms to seek to once the engine is prepared; 0 for none. */
    public long seekToInAdvance;
    public SeekBar progressBar;
    public ProgressBar bottomProgressBar;
    public ViewGroup topContainer;
    public ImageView thumbImageView;
    private ImageView startButton;
    private TextView titleView;
    private ViewGroup bottomContainer;
    private TextureView textureView;
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            onSeekComplete();
            postDelayed(this, 1000);
        }
    };

    public JZVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public JZVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    /** Inflates getLayoutId() and binds its views. */
    public void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        startButton = findViewById(R.id.start);
        titleView = findViewById(R.id.title);
        progressBar = findViewById(R.id.bottom_seek_progress);
        bottomProgressBar = findViewById(R.id.bottom_progress);
        topContainer = findViewById(R.id.layout_top);
        bottomContainer = findViewById(R.id.layout_bottom);
        thumbImageView = findViewById(R.id.thumb);
        startButton.setOnClickListener(this);
        findViewById(R.id.fullscreen).setOnClickListener(this);
        findViewById(R.id.lock).setOnClickListener(this);
        ViewGroup surfaceContainer = findViewById(R.id.surface_container);
        surfaceContainer.setOnTouchListener(this);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (isCurrentPlayer() && PlaybackController.player != null) {
                    PlaybackController.player.setSurface(new Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        surfaceContainer.addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // ---- static controls ----

    /** Releases every player and the engine. */
    public static void releaseAllVideos() {
        VideoPlayerManager.releaseAll();
        releaseEngine();
    }

    /** Clears the saved progress of url (all when null); this stand-in saves none, so there is nothing to clear. */
    public static void clearSavedProgress(Context context, String url) {
    }

    /** Back press: leaves fullscreen and returns true, or returns false when no player is fullscreen. */
    public static boolean backPress() {
        JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
        if (player != null && player.currentScreen == SCREEN_FULLSCREEN) {
            player.setFullscreen(false);
            return true;
        }
        return false;
    }

    /** On the activity's resume: plays on what goOnPlayOnPause() paused. */
    public static void goOnPlayOnResume() {
        JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
        if (pausedByActivity && player != null && player.currentState == STATE_PAUSE && PlaybackController.player != null) {
            PlaybackController.player.start();
            player.setState(STATE_PLAYING);
        }
        pausedByActivity = false;
    }

    /** On the activity's pause: pauses a playing video. */
    public static void goOnPlayOnPause() {
        JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
        if (player != null && player.currentState == STATE_PLAYING && PlaybackController.player != null) {
            PlaybackController.player.pause();
            player.setState(STATE_PAUSE);
            pausedByActivity = true;
        }
    }

    /** How the picture is scaled; kept for callers, the TextureView always fills the player. */
    public static void setVideoImageDisplayType(int type) {
        videoImageDisplayType = type;
    }

    public static void setJzUserAction(PlayerEventListener2 listener) {
        userAction = listener;
    }

    private static void releaseEngine() {
        if (PlaybackController.player != null) {
            PlaybackController.player.release();
            PlaybackController.player = null;
        }
    }

    // ---- set up, start, state ----

    public void setUp(LinkedHashMap<String, String> urls, String title, int screen, int index) {
        dataSource = new VideoSource(urls, title, index);
        currentScreen = screen;
        titleView.setText(title);
        setState(STATE_NORMAL);
    }

    public Object getCurrentUrl() {
        return dataSource == null ? null : dataSource.getCurrentValue();
    }

    /** Resets before a new setUp: stops this player's playback and shows the normal state. */
    public void reset() {
        if (isCurrentPlayer()) {
            releaseEngine();
        }
        seekToInAdvance = 0;
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        bottomProgressBar.setProgress(0);
        setState(STATE_NORMAL);
    }

    /** Starts the current URL: hands it to a new engine, which plays once prepared. */
    public void startVideo() {
        if (dataSource == null) {
            return;
        }
        JZVideoPlayer previous = VideoPlayerManager.getListPlayer();
        if (previous != null && previous != this) {
            previous.onCompletion();
        }
        VideoPlayerManager.setListPlayer(this);
        handOn();
        setState(STATE_PREPARING);
    }

    /** Switches to the URL at index (a quality) and goes on from the current position. */
    public void changeUrl(int index) {
        if (dataSource == null) {
            return;
        }
        long position = PlaybackController.getCurrentPosition();
        dataSource.index = index;
        VideoPlayerManager.setListPlayer(this);
        handOn();
        seekToInAdvance = position;
        setState(STATE_PREPARING_CHANGING_URL);
    }

    private void handOn() {
        releaseEngine();
        NativeMediaPlayer engine = new NativeMediaPlayer();
        engine.source = dataSource;
        PlaybackController.player = engine;
        engine.prepare();
        if (textureView.isAvailable()) {
            engine.setSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    private boolean isCurrentPlayer() {
        return VideoPlayerManager.getActivePlayer() == this;
    }

    /** Sets the state and runs its hook. */
    public void setState(int state) {
        currentState = state;
        if (state == STATE_PLAYING) {
            startProgressTimer();
        } else {
            cancelProgressTimer();
        }
        switch (state) {
            case STATE_NORMAL:
                onStateNormal();
                break;
            case STATE_PREPARING:
                onStatePreparing();
                break;
            case STATE_PREPARING_CHANGING_URL:
                onStatePreparingChangingUrl();
                break;
            case STATE_PLAYING:
                onStatePlaying();
                break;
            case STATE_PAUSE:
                onStatePause();
                break;
            case STATE_ERROR:
                onStateError();
                break;
            case STATE_AUTO_COMPLETE:
                onStateAutoComplete();
                break;
        }
    }

    // ---- state hooks (the subclass may override) ----

    /** Normal: poster and play button. */
    public void onStateNormal() {
        showControls(true, R.drawable.ic_play);
    }

    /** Preparing. */
    public void onStatePreparing() {
        showControls(true, R.drawable.ic_pause);
    }

    /** Preparing another URL of the same video. */
    public void onStatePreparingChangingUrl() {
        showControls(false, R.drawable.ic_pause);
    }

    /** Playing. */
    public void onStatePlaying() {
        showControls(false, R.drawable.ic_pause);
    }

    /** Paused. */
    public void onStatePause() {
        showControls(false, R.drawable.ic_play);
    }

    /** Error: play button to try again. */
    public void onStateError() {
        showControls(true, R.drawable.ic_play);
    }

    /** Played to the end. */
    public void onStateAutoComplete() {
        showControls(true, R.drawable.ic_play);
    }

    /** A tap on the picture shows or hides the bottom controls. */
    public void onClickUiToggle() {
        bottomContainer.setVisibility(bottomContainer.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /** Starts updating the bars from the position every second. */
    public void startProgressTimer() {
        cancelProgressTimer();
        post(progressUpdate);
    }

    /** Stops updating the bars. */
    public void cancelProgressTimer() {
        removeCallbacks(progressUpdate);
    }

    /** Shows the bottom controls. */
    public void showBottomContainer() {
        bottomContainer.setVisibility(VISIBLE);
    }

    private void showControls(boolean poster, int startIcon) {
        thumbImageView.setVisibility(poster ? VISIBLE : GONE);
        startButton.setImageResource(startIcon);
    }

    // ---- engine callbacks (NativeMediaPlayer, through VideoPlayerManager) ----

    /** Prepared: playing, after the seek that seekToInAdvance asks for. */
    public void onPrepared() {
        if (seekToInAdvance != 0) {
            PlaybackController.seekTo(seekToInAdvance);
            seekToInAdvance = 0;
        }
        setState(STATE_PLAYING);
    }

    /** Played to the end. */
    public void onAutoCompletion() {
        setState(STATE_AUTO_COMPLETE);
        releaseEngine();
        onEvent(ON_AUTO_COMPLETE);
    }

    /** Seek done (and every second while playing): the bars show the position. */
    public void onSeekComplete() {
        long duration = PlaybackController.getDuration();
        if (duration > 0) {
            int progress = (int) (PlaybackController.getCurrentPosition() * 100 / duration);
            progressBar.setProgress(progress);
            bottomProgressBar.setProgress(progress);
        }
    }

    /** Video size changed; the size is in PlaybackController and the TextureView fills the player. */
    public void onVideoSizeChanged() {
    }

    /** Engine error (what, extra). */
    public void onError(int what, int extra) {
        setState(STATE_ERROR);
        releaseEngine();
    }

    /** Engine info (what, extra); nothing to show for it. */
    public void onInfo(int what, int extra) {
    }

    public void setBufferProgress(int percent) {
        progressBar.setSecondaryProgress(percent);
    }

    /** Released by VideoPlayerManager: stops the engine and returns to the normal state. */
    public void onCompletion() {
        releaseEngine();
        setState(STATE_NORMAL);
    }

    // ---- the player's own controls ----

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start) {
            if (currentState == STATE_PLAYING && PlaybackController.player != null) {
                PlaybackController.player.pause();
                setState(STATE_PAUSE);
            } else if (currentState == STATE_PAUSE && PlaybackController.player != null) {
                PlaybackController.player.start();
                setState(STATE_PLAYING);
            } else {
                startVideo();
            }
        } else if (id == R.id.fullscreen) {
            setFullscreen(currentScreen != SCREEN_FULLSCREEN);
        } else if (id == R.id.lock) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            FULLSCREEN_ORIENTATION = FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    : landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            onEvent(ON_LOCK_SCREEN);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onClickUiToggle();
        }
        return true;
    }

    /** Fullscreen moves the player over the whole window, in FULLSCREEN_ORIENTATION; back in its place it takes NORMAL_ORIENTATION. */
    private void setFullscreen(boolean fullscreen) {
        currentScreen = fullscreen ? SCREEN_FULLSCREEN : SCREEN_NORMAL;
        Activity activity = activity();
        if (activity != null && getParent() != null) {
            ViewGroup parent = (ViewGroup) getParent();
            if (fullscreen) {
                normalParent = parent;
                normalIndex = parent.indexOfChild(this);
                normalParams = getLayoutParams();
                parent.removeView(this);
                ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else if (normalParent != null) {
                parent.removeView(this);
                normalParent.addView(this, normalIndex, normalParams);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            activity.setRequestedOrientation(fullscreen ? FULLSCREEN_ORIENTATION : NORMAL_ORIENTATION);
        }
        onEvent(fullscreen ? ON_ENTER_FULLSCREEN : ON_QUIT_FULLSCREEN);
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void onEvent(int type) {
        if (userAction != null) {
            userAction.onPlayerEvent(type, getCurrentUrl(), currentScreen, dataSource == null ? null : dataSource.title);
        }
    }

    /** Turns the player fullscreen when a playing device is tilted on its side. */
    public static class JZAutoFullscreenListener implements SensorEventListener {
        private long lastTime;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            if ((x < -12 || x > 12) && System.currentTimeMillis() - lastTime > 2000) {
                JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
                if (player != null && player.currentState == STATE_PLAYING && player.currentScreen != SCREEN_FULLSCREEN) {
                    player.setFullscreen(true);
                }
                lastTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
