/*
 * Builds MyJZVideoPlayerStandard inside a bare host activity and follows a URL from the view down
 * to Android's MediaPlayer held by PlaybackController. The media-info provider makes every source
 * known to ShadowMediaPlayer. Idling the main looper lets the queued prepare and seek callbacks
 * run before each check. tearDown releases all videos so the static engine does not leak into the
 * next test.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import com.dravato.datota.animetv.JZPlayers.MyJZVideoPlayerStandard;

import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.jzvd.JZVideoPlayer;

/** The project's player layer: the URL that the player view hands it reaches Android's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLayerTest {
    /**
     * LinkedHashMap keeps insertion order, so index 0 is 360p (SD) and index 1 is 720p (HD).
     */
    private static final String SD = "http://127.0.0.1:18731/video/ep1-360.mp4";
    private static final String HD = "http://127.0.0.1:18731/video/ep1-720.mp4";

    /**
     * Robolectric instantiates the host activity reflectively, so it is a public static nested
     * class.
     */
    public static class HostActivity extends Activity {
    }

    private Activity activity;
    private MyJZVideoPlayerStandard player;

    @Before
    public void setUp() {
        // Each source reports 600000 ms of duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        player = new MyJZVideoPlayerStandard(activity);
        activity.setContentView(player);
    }

    @After
    public void tearDown() {
        JZVideoPlayer.releaseAllVideos();
    }

    private void startHd() {
        LinkedHashMap<String, String> urls = new LinkedHashMap<>();
        urls.put("360p", SD);
        urls.put("720p", HD);
        player.reset();
        // Index 1 selects the 720p URL.
        player.setUp(urls, "Episode 1", 0, 1);
        player.onStateNormal();
        // as the screens do when they go on to the next episode by themselves
        player.setState(JZVideoPlayer.STATE_ERROR);
        player.startVideo();
        // Runs the prepare callback, so onPrepared moves the view to the playing state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer engineMediaPlayer() {
        // handOn replaces PlaybackController.player on every start or quality switch, so this is
        // read fresh each time instead of being cached.
        return ((NativeMediaPlayer) PlaybackController.player).mediaPlayer;
    }

    @Test
    public void theMediaPlayerPlaysTheChosenUrlSeeksAndTakesTheOtherOneAfterAQualitySwitch() {
        startHd();
        assertEquals(DataSource.toDataSource(HD), shadowOf(engineMediaPlayer()).getDataSource());
        assertTrue(engineMediaPlayer().isPlaying());
        // Seeks to 30000 of 600000 ms; idling lets the seek complete before the position is read.
        PlaybackController.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, PlaybackController.getCurrentPosition());

        // changeUrl captures the position (30000), starts a new engine on the SD URL, and applies
        // that position through seekToInAdvance in onPrepared.
        player.changeUrl(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(SD), shadowOf(engineMediaPlayer()).getDataSource());
    }
}
