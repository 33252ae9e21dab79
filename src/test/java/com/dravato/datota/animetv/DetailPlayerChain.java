package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dravato.datota.animetv.watchings.PlayerJobs;
import com.otakuteam.animevietsub.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.Consumer;

import cn.jzvd.JZVideoPlayer;
import unnamed.MediaItem;
import unnamed.PlaybackController;

/** The steps of a detail → player chain that the family tests share. */
final class DetailPlayerChain {
    static final String SITE = "http://127.0.0.1:18731/";

    private DetailPlayerChain() {
    }

    /** An item as the family's list loaders make it (link, name, image and the family's flag). */
    static MediaItem item(String link, String name, Consumer<MediaItem> flag) {
        MediaItem item = new MediaItem();
        item.setLink(link);
        item.setName(name);
        item.setTitle(name);
        item.setImage(SITE + "img/x.png");
        flag.accept(item);
        return item;
    }

    static <T extends Activity> T open(Class<T> screen, MediaItem item) {
        return open(screen, new Intent().putExtra("video", item));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The detail screen's shared jobs: the description fills in from the site, favourite toggles
     * both ways, comments open on the page link, watch records history and opens the player.
     */
    static Intent detail(Activity info, String link, String description, Class<? extends Activity> playerScreen) {
        TextView content = info.findViewById(R.id.tvContent);
        waitFor(() -> content.getText().toString().contains(description));
        return PlayerJobs.favouriteCommentAndWatch(info, link, playerScreen);
    }

    /** Clicks a view of the screen and returns the activity it started, checked to be the given one. */
    static Intent click(Activity screen, View view, Class<?> expected) {
        view.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The episode list of a 3-episode title: picking the second plays it, next plays the third. */
    static void pickAndNext(Activity player, String slug) {
        RecyclerView episodes = player.findViewById(R.id.rvChapter);
        assertEquals(3, episodes.getAdapter().getItemCount());
        clickRow(episodes, 1, R.id.lnChapter);
        play(player, SITE + "media/" + slug + "-2.mp4");
        player.findViewById(R.id.lnNextChap).performClick();
        play(player, SITE + "media/" + slug + "-3.mp4");
    }

    /** Lays a list out and clicks the view with the given id in its row. */
    static void clickRow(RecyclerView list, int position, int viewId) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2400);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    /** The URL the engine was handed, once a player started. */
    static String started() {
        return PlaybackController.player == null ? null : String.valueOf(PlaybackController.player.source.getCurrentValue());
    }

    /** Waits until the player view is set up with the URL, then presses its start button: the engine gets it. */
    static JZVideoPlayer play(Activity screen, String url) {
        JZVideoPlayer player = screen.findViewById(R.id.video_player);
        try {
            waitFor(() -> url.equals(String.valueOf(player.getCurrentUrl())));
        } catch (AssertionError e) {
            throw new AssertionError("player has " + player.getCurrentUrl(), e);
        }
        if (!url.equals(started())) {
            player.findViewById(R.id.start).performClick();
        }
        assertEquals(url, started());
        return player;
    }

    static void reset() {
        JZVideoPlayer.releaseAllVideos();
    }
}
