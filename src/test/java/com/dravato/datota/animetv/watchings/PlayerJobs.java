package com.dravato.datota.animetv.watchings;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dravato.datota.animetv.JZPlayers.MyJZVideoPlayerStandard;
import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.activities.UserRecommendMovieActivity;
import com.otakuteam.animevietsub.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import cn.jzvd.JZVideoPlayer;
import unnamed.AnimeDatabase;
import unnamed.PlayerEventListener2;

/** What the detail and player job tests share: the catalog title opened from a list, the player view and its events. */
public final class PlayerJobs {
    public static final String MEDIA = "http://127.0.0.1:18731/media/";

    private PlayerJobs() {
    }

    /** A catalog with one title of a family; episodes named by number, their videos by id and number. */
    public static String catalog(String family, String id, int episodes) {
        StringBuilder eps = new StringBuilder();
        for (int i = 1; i <= episodes; i++) {
            eps.append(i > 1 ? "," : "").append("{'name':'").append(i).append("'}");
        }
        return "{'titles':[{'id':'" + id + "','family':'" + family + "','name':'Phim " + id
                + "','description':'Mô tả " + id + "','episodes':[" + eps + "]}]}";
    }

    /** Opens the user-recommended list (a JSON feed of every family), taps its first title and returns the hub's intent. */
    public static Intent openFromList(Class<? extends Activity> expectedDetail) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Activity list = Robolectric.buildActivity(UserRecommendMovieActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.rvVideoHot);
        waitFor(() -> grid.getAdapter().getItemCount() > 0 && grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lnMovie).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(expectedDetail.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the hub's detail screen and waits until its info block is shown. */
    public static <T extends Activity> T openDetail(Class<T> detail) {
        T info = Robolectric.buildActivity(detail, openFromList(detail)).setup().get();
        waitFor(() -> info.findViewById(R.id.lnInfo).getVisibility() == View.VISIBLE);
        return info;
    }

    /**
     * The detail screen's shared actions on the title at link: favourite on and off, comments, then watch, which
     * records history and opens the player; returns the player's intent.
     */
    public static Intent favouriteCommentAndWatch(Activity info, String link, Class<? extends Activity> playerScreen) {
        AnimeDatabase db = new AnimeDatabase(info);
        info.findViewById(R.id.lnFavorite).performClick();
        assertTrue(db.isFavorite(link));
        info.findViewById(R.id.lnFavorite).performClick();
        assertFalse(db.isFavorite(link));
        info.findViewById(R.id.tvComment).performClick();
        Intent comments = shadowOf(info).getNextStartedActivity();
        assertEquals(FbCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(link, comments.getStringExtra("url"));
        return watch(info, link, playerScreen);
    }

    public static Intent watch(Activity info, String link, Class<? extends Activity> playerScreen) {
        info.findViewById(R.id.lnWatching).performClick();
        Intent watch = shadowOf(info).getNextStartedActivity();
        assertEquals(playerScreen.getName(), watch.getComponent().getClassName());
        assertTrue(new AnimeDatabase(info).isInHistory(link));
        return watch;
    }

    /** Taps row i of a list once it is laid out. */
    public static void tap(RecyclerView list, int i) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i);
        list.scrollToPosition(i);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(i) != null);
        clickable(list.findViewHolderForAdapterPosition(i).itemView).performClick();
    }

    /** The view itself, or the first view under it, that has a click listener. */
    public static View clickable(View view) {
        if (view.hasOnClickListeners() || !(view instanceof ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = clickable(((ViewGroup) view).getChildAt(i));
            if (child.hasOnClickListeners()) {
                return child;
            }
        }
        return view;
    }

    public static MyJZVideoPlayerStandard player(Activity activity) {
        return activity.findViewById(R.id.video_player);
    }

    /** Waits until the player is set up with a URL and returns it. */
    public static String waitForUrl(Activity activity) {
        waitFor(() -> player(activity).getCurrentUrl() != null);
        return player(activity).getCurrentUrl().toString();
    }

    /** A user action of the player view, as it reaches the screen's listener. */
    public static void event(int what) {
        PlayerEventListener2 listener = ReflectionHelpers.getStaticField(JZVideoPlayer.class, "userAction");
        listener.onPlayerEvent(what, null, 0);
    }

    /** Releases the player layer that a test left playing. */
    public static void release() {
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.setJzUserAction(null);
        JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }
}
