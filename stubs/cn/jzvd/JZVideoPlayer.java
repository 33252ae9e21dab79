// Stand-in for cn.jzvd.JZVideoPlayer of the app's own obfuscated JiaoZiVideoPlayer 6.2 fork (not served).
// Only the members the app calls or overrides, under the fork's names. It keeps the player state and
// hands the current URL to the project's engine (unnamed.NativeMediaPlayer, held by PlaybackController);
// the picture goes to a plain TextureView.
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
    // states held in m
    private static final int STATE_NORMAL = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARING_CHANGING_URL = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSE = 5;
    private static final int STATE_AUTO_COMPLETE = 6;
    private static final int STATE_ERROR = 7;
    // screens held in n
    private static final int SCREEN_NORMAL = 0;
    private static final int SCREEN_FULLSCREEN = 2;
    // user actions handed to the listener
    private static final int ON_AUTO_COMPLETE = 6;
    private static final int ON_ENTER_FULLSCREEN = 7;
    private static final int ON_QUIT_FULLSCREEN = 8;
    private static final int ON_LOCK_SCREEN = 17;

    /** Orientation in fullscreen: SCREEN_ORIENTATION_SENSOR while unlocked, else the locked one. */
    public static int c = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /** Orientation outside fullscreen. */
    public static int d = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private static int videoImageDisplayType = VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER;
    private static PlayerEventListener2 userAction;
    private static boolean pausedByActivity;

    /** Current state (STATE_*). */
    public int m = -1;
    /** Current screen (SCREEN_*). */
    public int n = SCREEN_NORMAL;
    /** The URLs (one per quality), the title and the current index. */
    public VideoSource F;
    /** Position in ms to seek to once the engine is prepared; 0 for none. */
    public long p;
    public SeekBar w;
    public ProgressBar af;
    public ViewGroup ar;
    public ImageView ai;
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
            E();
            postDelayed(this, 1000);
        }
    };

    public JZVideoPlayer(Context context) {
        super(context);
        c(context);
    }

    public JZVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        c(context);
    }

    public abstract int getLayoutId();

    /** Inflates getLayoutId() and binds its views. */
    public void c(Context context) {
        View.inflate(context, getLayoutId(), this);
        startButton = findViewById(R.id.start);
        titleView = findViewById(R.id.title);
        w = findViewById(R.id.bottom_seek_progress);
        af = findViewById(R.id.bottom_progress);
        ar = findViewById(R.id.layout_top);
        bottomContainer = findViewById(R.id.layout_bottom);
        ai = findViewById(R.id.thumb);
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
    public static void a() {
        VideoPlayerManager.releaseAll();
        releaseEngine();
    }

    /** Clears the saved progress of url (all when null); this stand-in saves none, so there is nothing to clear. */
    public static void a(Context context, String url) {
    }

    /** Back press: leaves fullscreen and returns true, or returns false when no player is fullscreen. */
    public static boolean b() {
        JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
        if (player != null && player.n == SCREEN_FULLSCREEN) {
            player.setFullscreen(false);
            return true;
        }
        return false;
    }

    /** On the activity's resume: plays on what e() paused. */
    public static void d() {
        JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
        if (pausedByActivity && player != null && player.m == STATE_PAUSE && PlaybackController.player != null) {
            PlaybackController.player.start();
            player.a(STATE_PLAYING);
        }
        pausedByActivity = false;
    }

    /** On the activity's pause: pauses a playing video. */
    public static void e() {
        JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
        if (player != null && player.m == STATE_PLAYING && PlaybackController.player != null) {
            PlaybackController.player.pause();
            player.a(STATE_PAUSE);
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
        F = new VideoSource(urls, title, index);
        n = screen;
        titleView.setText(title);
        a(STATE_NORMAL);
    }

    public Object getCurrentUrl() {
        return F == null ? null : F.getCurrentValue();
    }

    /** Resets before a new setUp: stops this player's playback and shows the normal state. */
    public void y() {
        if (isCurrentPlayer()) {
            releaseEngine();
        }
        p = 0;
        w.setProgress(0);
        w.setSecondaryProgress(0);
        af.setProgress(0);
        a(STATE_NORMAL);
    }

    /** Starts the current URL: hands it to a new engine, which plays once prepared. */
    public void z() {
        if (F == null) {
            return;
        }
        JZVideoPlayer previous = VideoPlayerManager.getListPlayer();
        if (previous != null && previous != this) {
            previous.p();
        }
        VideoPlayerManager.setListPlayer(this);
        handOn();
        a(STATE_PREPARING);
    }

    /** Switches to the URL at index (a quality) and goes on from the current position. */
    public void d(int index) {
        if (F == null) {
            return;
        }
        long position = PlaybackController.getCurrentPosition();
        F.index = index;
        VideoPlayerManager.setListPlayer(this);
        handOn();
        p = position;
        a(STATE_PREPARING_CHANGING_URL);
    }

    private void handOn() {
        releaseEngine();
        NativeMediaPlayer engine = new NativeMediaPlayer();
        engine.source = F;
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
    public void a(int state) {
        m = state;
        if (state == STATE_PLAYING) {
            w();
        } else {
            x();
        }
        switch (state) {
            case STATE_NORMAL:
                f();
                break;
            case STATE_PREPARING:
                h();
                break;
            case STATE_PREPARING_CHANGING_URL:
                i();
                break;
            case STATE_PLAYING:
                k();
                break;
            case STATE_PAUSE:
                l();
                break;
            case STATE_ERROR:
                m();
                break;
            case STATE_AUTO_COMPLETE:
                n();
                break;
        }
    }

    // ---- state hooks (the subclass may override) ----

    /** Normal: poster and play button. */
    public void f() {
        showControls(true, R.drawable.ic_play);
    }

    /** Preparing. */
    public void h() {
        showControls(true, R.drawable.ic_pause);
    }

    /** Preparing another URL of the same video. */
    public void i() {
        showControls(false, R.drawable.ic_pause);
    }

    /** Playing. */
    public void k() {
        showControls(false, R.drawable.ic_pause);
    }

    /** Paused. */
    public void l() {
        showControls(false, R.drawable.ic_play);
    }

    /** Error: play button to try again. */
    public void m() {
        showControls(true, R.drawable.ic_play);
    }

    /** Played to the end. */
    public void n() {
        showControls(true, R.drawable.ic_play);
    }

    /** A tap on the picture shows or hides the bottom controls. */
    public void A() {
        bottomContainer.setVisibility(bottomContainer.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /** Starts updating the bars from the position every second. */
    public void w() {
        x();
        post(progressUpdate);
    }

    /** Stops updating the bars. */
    public void x() {
        removeCallbacks(progressUpdate);
    }

    /** Shows the bottom controls. */
    public void U() {
        bottomContainer.setVisibility(VISIBLE);
    }

    private void showControls(boolean poster, int startIcon) {
        ai.setVisibility(poster ? VISIBLE : GONE);
        startButton.setImageResource(startIcon);
    }

    // ---- engine callbacks (NativeMediaPlayer, through VideoPlayerManager) ----

    /** Prepared: playing, after the seek that p asks for. */
    public void g() {
        if (p != 0) {
            PlaybackController.seekTo(p);
            p = 0;
        }
        a(STATE_PLAYING);
    }

    /** Played to the end. */
    public void o() {
        a(STATE_AUTO_COMPLETE);
        releaseEngine();
        onEvent(ON_AUTO_COMPLETE);
    }

    /** Seek done (and every second while playing): the bars show the position. */
    public void E() {
        long duration = PlaybackController.getDuration();
        if (duration > 0) {
            int progress = (int) (PlaybackController.getCurrentPosition() * 100 / duration);
            w.setProgress(progress);
            af.setProgress(progress);
        }
    }

    /** Video size changed; the size is in PlaybackController and the TextureView fills the player. */
    public void v() {
    }

    /** Engine error (what, extra). */
    public void b(int what, int extra) {
        a(STATE_ERROR);
        releaseEngine();
    }

    /** Engine info (what, extra); nothing to show for it. */
    public void a(int what, int extra) {
    }

    public void setBufferProgress(int percent) {
        w.setSecondaryProgress(percent);
    }

    /** Released by VideoPlayerManager: stops the engine and returns to the normal state. */
    public void p() {
        releaseEngine();
        a(STATE_NORMAL);
    }

    // ---- the player's own controls ----

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start) {
            if (m == STATE_PLAYING && PlaybackController.player != null) {
                PlaybackController.player.pause();
                a(STATE_PAUSE);
            } else if (m == STATE_PAUSE && PlaybackController.player != null) {
                PlaybackController.player.start();
                a(STATE_PLAYING);
            } else {
                z();
            }
        } else if (id == R.id.fullscreen) {
            setFullscreen(n != SCREEN_FULLSCREEN);
        } else if (id == R.id.lock) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            c = c != ActivityInfo.SCREEN_ORIENTATION_SENSOR ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    : landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            onEvent(ON_LOCK_SCREEN);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            A();
        }
        return true;
    }

    /** Fullscreen moves the player over the whole window, in orientation c; back in its place it takes d. */
    private void setFullscreen(boolean fullscreen) {
        n = fullscreen ? SCREEN_FULLSCREEN : SCREEN_NORMAL;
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
            activity.setRequestedOrientation(fullscreen ? c : d);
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
            userAction.onPlayerEvent(type, getCurrentUrl(), n, F == null ? null : F.title);
        }
    }

    /** Turns the player fullscreen when a playing device is tilted on its side. */
    public static class a implements SensorEventListener {
        private long lastTime;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            if ((x < -12 || x > 12) && System.currentTimeMillis() - lastTime > 2000) {
                JZVideoPlayer player = VideoPlayerManager.getActivePlayer();
                if (player != null && player.m == STATE_PLAYING && player.n != SCREEN_FULLSCREEN) {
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
