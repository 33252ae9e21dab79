package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;

import com.dravato.datota.animetv.JZPlayers.MyJZVideoPlayerStandard;
import com.otakuteam.animevietsub.R;

import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.jzvd.JZVideoPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerLayerTest {
    private static final String SD = "http://127.0.0.1:18731/video/ep1-360.mp4";
    private static final String HD = "http://127.0.0.1:18731/video/ep1-720.mp4";

    public static class HostActivity extends Activity {
    }

    private Activity activity;
    private MyJZVideoPlayerStandard player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        player = new MyJZVideoPlayerStandard(activity);
        activity.setContentView(player);
    }

    @After
    public void tearDown() {
        JZVideoPlayer.a();
        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayer.c = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    private void startHd(long resumeAt) {
        LinkedHashMap<String, String> urls = new LinkedHashMap<>();
        urls.put("360p", SD);
        urls.put("720p", HD);
        player.y();
        player.p = resumeAt;
        player.setUp(urls, "Episode 1", 0, 1);
        player.f();
        // as the screens do when they go on to the next episode by themselves
        player.a(7);
        player.z();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer engineMediaPlayer() {
        return ((NativeMediaPlayer) PlaybackController.player).mediaPlayer;
    }

    @Test
    public void startingHandsTheChosenUrlToTheEngineWhichPlaysAndSeeks() {
        startHd(0);

        assertEquals(HD, player.getCurrentUrl());
        assertEquals(HD, PlaybackController.player.source.getCurrentValue());
        assertSame(player, VideoPlayerManager.getActivePlayer());
        assertTrue(engineMediaPlayer().isPlaying());
        assertEquals(600000, PlaybackController.getDuration());

        PlaybackController.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, PlaybackController.getCurrentPosition());
    }

    @Test
    public void renderingStartPlaysFromTheResumePositionAndAnErrorStopsTheEngine() {
        startHd(45000);
        assertEquals(1, player.m);

        shadowOf(engineMediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.m);
        assertEquals(45000, PlaybackController.getCurrentPosition());

        JZVideoPlayer.e();
        assertEquals(5, player.m);
        assertFalse(engineMediaPlayer().isPlaying());
        JZVideoPlayer.d();
        assertEquals(3, player.m);
        assertTrue(engineMediaPlayer().isPlaying());

        shadowOf(engineMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, player.m);
        assertNull(PlaybackController.player);
        assertEquals(0, PlaybackController.getCurrentPosition());
    }

    @Test
    public void qualitySwitchGoesOnFromThePositionWithTheOtherUrl() {
        startHd(0);
        PlaybackController.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayerBase hdEngine = PlaybackController.player;

        player.d(0);

        assertEquals(SD, player.getCurrentUrl());
        assertEquals(0, player.F.index);
        assertNotSame(hdEngine, PlaybackController.player);
        assertEquals(SD, PlaybackController.player.source.getCurrentValue());
        assertEquals(30000, player.p);
    }

    @Test
    public void lockButtonLocksTheScreenThroughTheListenerAndUnlocksIt() {
        startHd(0);
        JZVideoPlayer.setJzUserAction(new PlayerEventListener2() {
            @Override
            public void onPlayerEvent(int event, Object sender, int arg, Object... args) {
                if (event == 17) {
                    ScreenLockHelper.toggleLock(activity, MyJZVideoPlayerStandard.c);
                }
            }
        });

        player.findViewById(R.id.lock).performClick();
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, MyJZVideoPlayerStandard.c);
        assertEquals(MyJZVideoPlayerStandard.c, activity.getRequestedOrientation());

        player.findViewById(R.id.lock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }
}
