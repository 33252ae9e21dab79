/*
 * Tests the library screens that the follow tab opens. Favourites can be uploaded to and
 * downloaded from a cloud document; history loads in pages; the downloads folder can be sorted and
 * emptied; and background video downloads post notifications and can be cancelled. The shared
 * state is the app database db and the downloads folder from StorageHelper, which is created
 * before each test. The local site runs only once a download test starts it, and stopSite stops it
 * only then. Helpers build favourite items and fill a screen's options menu. They confirm a menu
 * action's dialog, read back row names, write video files with chosen timestamps and start
 * download tasks.
 */
package com.dravato.datota.animetv;

import static com.dravato.datota.animetv.SiteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravato.datota.animetv.activities.DownloadAnimeActivity;
import com.dravato.datota.animetv.activities.FavoriteMovieActivity;
import com.dravato.datota.animetv.activities.HistoryMovieActivity;
import com.dravato.datota.animetv.downloads.NotificationReceiver;
import com.dravato.datota.animetv.watchings.PlayVideoOfflineActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.otakuteam.animevietsub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.SiteServer;
import unnamed.AccountStore;
import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.DownloadTaskEntry;
import unnamed.DownloadedVideoAdapter;
import unnamed.MediaItem;
import unnamed.StorageHelper;
import unnamed.VideoDownloadTask;

/** The Follow tab's screens: favourites (with the cloud copy), history, downloads and the offline player. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * JUnit builds a new instance for each test, so app and db belong to that test's own
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AnimeDatabase db = new AnimeDatabase(app);
    private SiteServer site;
    private File folder;

    @Before
    public void makeTheDownloadsFolder() {
        SiteTestSupport.trackTasks();
        // The folder may be missing on a fresh run. mkdirs creates it with its parents and simply
        // returns false if it already exists.
        folder = new File(StorageHelper.getInstance(app).getAppFolderPath());
        folder.mkdirs();
    }

    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    private static MediaItem item(String name) {
        MediaItem item = new MediaItem();
        item.setName(name);
        // The link is built from the name, so two items with the same name count as the same
        // favourite link.
        item.setLink("http://127.0.0.1:18731/ah/phim/" + name);
        return item;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.rvVideoNew);
    }

    private static Menu menu(Activity activity) {
        // A PopupMenu provides a Menu object to fill. onCreateOptionsMenu inflates the screen's
        // items into it, so visibility and item ids can be checked.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Picks a menu item and answers "yes" in the dialog it opens. */
    private static void confirm(Activity activity, int itemId) {
        // Selects the item, taps the positive button of the newest dialog, then drains the main
        // looper so the action's results land before the caller checks them.
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String names(RecyclerView grid) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // A fresh holder is created and bound for every position rather than reading laid-out
            // children, so rows off screen are read too. View type 0 is used for every row.
            RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(holder, i);
            // Downloaded rows keep the name in titleVideo, and other grids keep it in nameMovie.
            int name = grid.getAdapter() instanceof DownloadedVideoAdapter ? R.id.titleVideo : R.id.nameMovie;
            out.append(((TextView) holder.itemView.findViewById(name)).getText()).append(' ');
        }
        // Names are joined by spaces with the trailing one trimmed, for example "Ep_2 Ep_1".
        return out.toString().trim();
    }

    @Test
    public void favouritesOpenAndClearWithTheCloudMenuHiddenWhenSignedOut() {
        db.addFavorite(item("A"));
        db.addFavorite(item("B"));
        FavoriteMovieActivity screen = Robolectric.buildActivity(FavoriteMovieActivity.class).setup().get();
        waitFor(() -> grid(screen).getAdapter() != null && grid(screen).getAdapter().getItemCount() == 2);
        // With no signed-in account, both cloud menu items stay hidden.
        assertFalse(menu(screen).findItem(R.id.upload).isVisible());
        assertFalse(menu(screen).findItem(R.id.download).isVisible());

        RecyclerView.ViewHolder holder = grid(screen).findViewHolderForAdapterPosition(0);
        holder.itemView.findViewById(R.id.lnMovie).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // A favourite opens the InfoMovieActivity detail screen and passes the chosen item under
        // "video".
        assertEquals("com.dravato.datota.animetv.info_movie.InfoMovieActivity", next.getComponent().getClassName());
        assertEquals(item("A").getLink(), ((MediaItem) next.getSerializableExtra("video")).getLink());

        confirm(screen, R.id.deleteAll);
        assertEquals(0, db.getFavorites().size());
        assertEquals(0, grid(screen).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.delete_all_favorite_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedInUserUploadsFavouritesAndDownloadsThemMergedByLink() {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.org", "secret")
                .getResult().getUser().getUid();
        AccountStore account = new AccountStore(app);
        account.setEmail("fan@example.org");
        account.setUid(uid);
        db.addFavorite(item("A"));
        db.addFavorite(item("B"));
        FavoriteMovieActivity screen = Robolectric.buildActivity(FavoriteMovieActivity.class).setup().get();
        waitFor(() -> grid(screen).getAdapter() != null && grid(screen).getAdapter().getItemCount() == 2);
        // With an email and uid in AccountStore, the upload item becomes visible.
        assertTrue(menu(screen).findItem(R.id.upload).isVisible());

        confirm(screen, R.id.upload);
        waitFor(() -> app.getString(R.string.upload_favorite_success).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> doc = FirebaseFirestore.getInstance().collection("AnimeFavorite").document(uid)
                .get().getResult().getData();
        // The uploaded favourite field is checked as text, looking for B's link path.
        assertTrue(doc.get("favorite").toString().contains("/ah/phim/B"));

        // meanwhile B is dropped here and C added: the download brings B back and keeps C
        db.removeFavorite(item("B").getLink());
        db.addFavorite(item("C"));
        // onResume is called directly so the screen reloads from the database, now holding A and
        // C.
        screen.onResume();
        waitFor(() -> grid(screen).getAdapter().getItemCount() == 2 && names(grid(screen)).contains("C"));
        confirm(screen, R.id.download);
        waitFor(() -> app.getString(R.string.download_favorite_success).equals(ShadowToast.getTextOfLatestToast()));
        // Worked merge: local A and C plus cloud A and B give three distinct links, A, B and C,
        // both on screen and in the database.
        assertEquals(3, grid(screen).getAdapter().getItemCount());
        assertEquals(3, db.getFavorites().size());
        assertTrue(db.isFavorite(item("B").getLink()));
    }

    @Test
    public void historyOpensLoadsMoreOnScrollAndClears() {
        // 35 history items, H10 to H44, each with a dateCreate equal to its number.
        for (int i = 10; i < 45; i++) {
            MediaItem item = item("H" + i);
            item.setDateCreate(String.valueOf(i));
            db.addHistory(item);
        }
        HistoryMovieActivity screen = Robolectric.buildActivity(HistoryMovieActivity.class).setup().get();
        RecyclerView grid = grid(screen);
        // The first page holds 30 of the 35 items.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 30);
        grid.getChildAt(0).findViewById(R.id.lnMovie).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Row 0 is H44, the highest dateCreate, so history lists the latest first.
        assertEquals("H44", ((MediaItem) next.getSerializableExtra("video")).getName());

        // Scrolling far past the end loads the remaining 5 items, making 35.
        grid.scrollBy(0, 10000);
        waitFor(() -> grid.getAdapter().getItemCount() == 35);

        confirm(screen, R.id.deleteAll);
        // getHistory(0) reads the first page, so an empty result shows every row was removed.
        assertEquals(0, db.getHistory(0).size());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    private File saved(String name, long modified) throws Exception {
        // Writes 2048 zero bytes. The modified time then decides the file's place in the downloads
        // order.
        File file = new File(folder, name + ".mp4");
        Files.write(file.toPath(), new byte[2048]);
        file.setLastModified(modified);
        return file;
    }

    private DownloadAnimeActivity downloads(int count) {
        DownloadAnimeActivity screen = Robolectric.buildActivity(DownloadAnimeActivity.class).setup().get();
        waitFor(() -> grid(screen).getAdapter() != null && grid(screen).getAdapter().getItemCount() == count);
        return screen;
    }

    /** Taps a row of the downloads grid; returns the intent it starts. */
    private static Intent tap(DownloadAnimeActivity screen, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        grid(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lnVideo).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void downloadsShowNewestFirstSortAndDelete() throws Exception {
        // Ep_2 is 100,000,000,000 ms newer than Ep_1, so newest-first shows it first.
        File older = saved("Ep_1", 1_000_000_000_000L);
        saved("Ep_2", 1_100_000_000_000L);
        DownloadAnimeActivity screen = downloads(2);
        assertEquals("Ep_2 Ep_1", names(grid(screen)));

        screen.onOptionsItemSelected(menu(screen).findItem(R.id.sortAnime));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sort option 1 reverses the order, putting Ep_1 before Ep_2.
        sort.getListView().performItemClick(null, 1, 1);
        assertEquals("Ep_1 Ep_2", names(grid(screen)));

        // The long-click handler is called with the first entry of the screen's private videos
        // list, which after the sort is Ep_1.
        screen.onVideoLongClick(ReflectionHelpers.<List<MediaItem>>getField(screen, "videos").get(0), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.delete_downloaded_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(older.exists());
        assertEquals("Ep_2", names(grid(screen)));

        confirm(screen, R.id.deleteAll);
        waitFor(() -> app.getString(R.string.delete_all_downloaded_success).equals(ShadowToast.getTextOfLatestToast()));
        // Delete-all empties the folder on disk, not only the list.
        assertEquals(0, folder.list().length);
        assertEquals(0, grid(screen).getAdapter().getItemCount());
    }

    @Test
    public void aDownloadPlaysInAnotherAppsPlayerOrInTheOfflinePlayer() throws Exception {
        File file = saved("Ep_3", 1_000_000_000_000L);
        DownloadAnimeActivity screen = downloads(1);
        // unset, the player is the device's, as Settings shows
        Intent outside = tap(screen, 0);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("video/mp4", outside.getType());
        assertEquals(file.getPath(), outside.getData().toString());

        // Setting type_player to 1 switches taps to the in-app offline player.
        app.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE).edit().putInt("type_player", 1).commit();
        Intent offline = tap(screen, 0);
        assertEquals(PlayVideoOfflineActivity.class.getName(), offline.getComponent().getClassName());
        PlayVideoOfflineActivity player = Robolectric.buildActivity(PlayVideoOfflineActivity.class, offline).setup().get();
        // The offline player loads the same file path into its VideoView.
        assertEquals(file.getPath(), shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
    }

    private VideoDownloadTask download(int id, String title) throws Exception {
        // The site starts lazily, since only the download tests need it.
        if (site == null) {
            site = SiteTestSupport.startSite("{'titles':[]}");
        }
        // The task saves under the title with its space turned into "_": "Ep 4" becomes Ep_4.mp4.
        VideoDownloadTask task = new VideoDownloadTask(app, id, title, "http://127.0.0.1:18731/media/" + id + ".mp4");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The entry pairs the task with its notification id, and cancelling is expected to remove
        // it.
        AppUtils.items.add(new DownloadTaskEntry(task, id));
        return task;
    }

    private Notification notification(int id) {
        // Returns null until a notification with that id has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void aDownloadAfterDeleteAllIsSavedAndItsNotificationOpensTheDownloadsScreen() throws Exception {
        saved("Ep_1", 1_000_000_000_000L);
        // The folder is emptied first, so the download below shows that saving still works after
        // delete-all.
        confirm(downloads(1), R.id.deleteAll);
        waitFor(() -> app.getString(R.string.delete_all_downloaded_success).equals(ShadowToast.getTextOfLatestToast()));
        download(7, "Ep 4");
        waitFor(() -> "Tải về Ep 4 thành công".equals(ShadowToast.getTextOfLatestToast()));
        Intent open = shadowOf(notification(7).contentIntent).getSavedIntent();
        assertEquals(DownloadAnimeActivity.class.getName(), open.getComponent().getClassName());
        DownloadAnimeActivity screen = Robolectric.buildActivity(DownloadAnimeActivity.class, open).setup().get();
        waitFor(() -> grid(screen).getAdapter() != null && grid(screen).getAdapter().getItemCount() == 1);
        assertEquals("Ep_4", names(grid(screen)));
        // The saved file must be complete, exactly 64 × 1024 = 65,536 bytes.
        assertEquals(64 * 1024, new File(folder, "Ep_4.mp4").length());
    }

    @Test
    public void cancellingARunningDownloadStopsItAndRemovesThePartialFile() throws Exception {
        VideoDownloadTask first = download(8, "Ep 5");
        VideoDownloadTask second = download(9, "Ep 6");
        File partial = new File(folder, "Ep_5.mp4");
        // The partial file is already on disk right after the task is started.
        assertTrue(partial.exists());
        // the progress notifications come from the download threads; their results wait on the main looper
        long end = System.currentTimeMillis() + 20000;
        // Polls in real time, for up to 20 s, because the notifications are posted from pool
        // threads that the paused main looper does not drive.
        while ((notification(8) == null || notification(9) == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // "Hủy" on the first is tapped before the download's result reaches the main thread
        Intent cancel = shadowOf(notification(8).actions[0].actionIntent).getSavedIntent();
        // Confirms that the app's registered receivers route the cancel intent to
        // NotificationReceiver, then calls a new instance directly.
        assertTrue(shadowOf(app).getReceiversForIntent(cancel).get(0) instanceof NotificationReceiver);
        new NotificationReceiver().onReceive(app, cancel);
        // Draining the looper delivers any queued task results, so the checks below see the
        // cancel's final effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isCancelled());
        assertFalse(partial.exists());
        assertTrue(AppUtils.items.stream().noneMatch(entry -> entry.getId() == 8));
        assertFalse(second.isCancelled());
        // Exactly one toast was shown, for Ep 6; the cancelled Ep 5 shows none.
        assertEquals("Tải về Ep 6 thành công", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
