/*
 * Shows the anime videos already downloaded to the device in a three-column grid and lets the user
 * play, sort or delete them. onCreate reads the saved preferences, binds the views and starts
 * DownloadedVideoListTask on the shared videos list; the task reports back through the HomeView
 * callbacks, and onVideosLoaded attaches the adapter. Taps and long presses come back through the
 * listener interfaces and either start a player or delete files. Deletion runs in the
 * DeleteAllTask and DeleteVideoTask background tasks, which change the same list and refresh the
 * adapter when they finish. Every dialog picks a night style when displayMode is 1.
 */
package com.dravato.datota.animetv.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.dravato.datota.animetv.watchings.PlayVideoOfflineActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

import unnamed.ChapterRange;
import unnamed.DownloadedVideoAdapter;
import unnamed.DownloadedVideoListTask;
import unnamed.HomeView;
import unnamed.MediaItem;
import unnamed.OnVideoClickListener;
import unnamed.StorageHelper;
import unnamed.VideoActionListener;

public class DownloadAnimeActivity extends AppCompatActivity implements View.OnClickListener, OnVideoClickListener, HomeView, VideoActionListener {

    private RecyclerView recyclerView;
    /**
     * The one list shared by the loading task, the adapter, the sort dialog and both delete tasks.
     * Any change to it needs an adapter notify before the grid shows it.
     */
    private ArrayList<MediaItem> videos;
    private ProgressBar progressBar;
    private DownloadedVideoAdapter adapter;
    private Tracker mTracker;
    /**
     * Index of the chosen item in the sort dialog: 0 means newest first and 1 means oldest first.
     * It starts at 0 and is not saved, so it resets whenever the activity is created again.
     */
    private int sortOrder = 0;
    /**
     * Read once in loadPreferences. Only the value 1 switches to the night colours and dialog
     * style; any other value keeps the default look.
     */
    private int displayMode;
    private RelativeLayout mainLayout;
    /**
     * Also read on every play request, so a change to type_player takes effect without recreating
     * the activity.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_movie);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.download_title_up);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Must run before applyNightTheme and before any dialog or play request, since those read
        // displayMode and preferences.
        loadPreferences();

        // initViews has to come before loadVideos and applyNightTheme: onVideosLoaded needs
        // recyclerView and progressBar, and the night theme colours mainLayout.
        initViews();
        loadVideos();
        initListeners();
        // Runs after the action bar has been given the primary colour, so in night mode its
        // background replaces that colour.
        applyNightTheme(displayMode);
    }

    private void loadPreferences() {
        preferences = this.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // Falls back to 0, the day look, when no display mode has been stored.
        displayMode = this.preferences.getInt("display_mode", 0);
    }

    private void applyNightTheme(int mode) {
        // Only mode 1 changes anything. For other values the action bar keeps the primary colour
        // set in onCreate and the layout keeps its own background.
        if (mode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view on every resume, not just on creation, so coming back from the
        // player counts again.
        mTracker.setScreenName("DownloadAnimeActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two menu actions open confirmation dialogs. Any other item, including the up arrow,
        // closes the activity.
        switch (item.getItemId()) {
            case R.id.deleteAll:
                confirmDeleteAll();
                break;
            case R.id.sortAnime:
                showSortDialog();
                break;
            default:
                finish();
                break;
        }
        // The result of super is returned even for the items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_download_video, menu);
        return true;
    }

    /**
     * Both branches build the same confirmation dialog. The night branch only adds the
     * AlertDialogStyleNight theme. Deletion starts only after the user confirms.
     */
    private void confirmDeleteAll() {
        if (displayMode == 1) {
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(DownloadAnimeActivity.this, R.style.AlertDialogStyleNight);
            alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.delete_downloaded)).setMessage(R.string.are_you_delete_downloaded);
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // With nothing listed, no task starts and the dialog just closes. The whole
                    // folder is deleted only when at least one video was loaded.
                    if (videos != null && videos.size() > 0) {
                        new DeleteAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    dialogInterface.dismiss();
                }
            });
            android.support.v7.app.AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(DownloadAnimeActivity.this);
            alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.delete_downloaded)).setMessage(R.string.are_you_delete_downloaded);
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (videos != null && videos.size() > 0) {
                        new DeleteAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    dialogInterface.dismiss();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }


    private void showSortDialog() {
        // The order of this array must match the sortOrder indexes: index 0 is latest first and
        // index 1 is oldest first.
        CharSequence[] sortList = {getResources().getString(R.string.sort_last), getResources().getString(R.string.sort_oldest)};
        if (displayMode == 1) {
            new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyleNight)
                    .setTitle(R.string.sort_anime)
                    .setSingleChoiceItems(sortList, sortOrder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Choosing the option already active skips sorting and only dismisses
                            // the dialog.
                            if (sortOrder != which) {
                                // Stored before the emptiness check, so the dialog shows the new
                                // choice next time even if there was nothing to sort.
                                sortOrder = which;
                                if (videos != null && videos.size() > 0) {
                                    switch (which) {
                                        case 0:
                                            Collections.sort(videos, new Comparator<MediaItem>() {
                                                @Override
                                                public int compare(MediaItem v1, MediaItem v2) {
                                                    // Sorts by getDateCreate parsed as a long, in
                                                    // descending order. For example, dates "2000" and
                                                    // "1500" come out 2000 then 1500. Every date must be
                                                    // a decimal number string, or Long.parseLong throws
                                                    // NumberFormatException.
                                                    if (Long.parseLong(v1.getDateCreate()) > Long.parseLong(v2.getDateCreate())) {
                                                        return -1;
                                                    } else if (Long.parseLong(v1.getDateCreate()) < Long.parseLong(v2.getDateCreate())) {
                                                        return 1;
                                                    } else {
                                                        return 0;
                                                    }
                                                }
                                            });
                                            break;
                                        case 1:
                                            Collections.sort(videos, new Comparator<MediaItem>() {
                                                @Override
                                                public int compare(MediaItem v1, MediaItem v2) {
                                                    // Same numeric date comparison with the signs
                                                    // flipped, so "1500" comes before "2000". Equal
                                                    // dates return 0 and keep their order, because
                                                    // Collections.sort is stable.
                                                    if (Long.parseLong(v1.getDateCreate()) > Long.parseLong(v2.getDateCreate())) {
                                                        return 1;
                                                    } else if (Long.parseLong(v1.getDateCreate()) < Long.parseLong(v2.getDateCreate())) {
                                                        return -1;
                                                    } else {
                                                        return 0;
                                                    }
                                                }
                                            });
                                            break;
                                    }

                                    // The whole data set is refreshed because any item may have
                                    // moved during the sort.
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sort_anime)
                    .setSingleChoiceItems(sortList, sortOrder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Same logic as the night branch above; only the dialog theme differs.
                            if (sortOrder != which) {
                                sortOrder = which;
                                if (videos != null && videos.size() > 0) {
                                    switch (which) {
                                        case 0:
                                            Collections.sort(videos, new Comparator<MediaItem>() {
                                                @Override
                                                public int compare(MediaItem v1, MediaItem v2) {
                                                    if (Long.parseLong(v1.getDateCreate()) > Long.parseLong(v2.getDateCreate())) {
                                                        return -1;
                                                    } else if (Long.parseLong(v1.getDateCreate()) < Long.parseLong(v2.getDateCreate())) {
                                                        return 1;
                                                    } else {
                                                        return 0;
                                                    }
                                                }
                                            });
                                            break;
                                        case 1:
                                            Collections.sort(videos, new Comparator<MediaItem>() {
                                                @Override
                                                public int compare(MediaItem v1, MediaItem v2) {
                                                    if (Long.parseLong(v1.getDateCreate()) > Long.parseLong(v2.getDateCreate())) {
                                                        return 1;
                                                    } else if (Long.parseLong(v1.getDateCreate()) < Long.parseLong(v2.getDateCreate())) {
                                                        return -1;
                                                    } else {
                                                        return 0;
                                                    }
                                                }
                                            });
                                            break;
                                    }

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }

    }

    public void initViews() {
        recyclerView = findViewById(R.id.rvVideoNew);
        progressBar = findViewById(R.id.pbLoading);
        mainLayout = findViewById(R.id.rlMain);

        // Lays the downloaded videos out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // A cache size of 0 makes views that scroll off go straight to the shared pool instead of
        // being kept for reuse at the same position.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
    }

    public void initListeners() {

    }

    @Override
    public void onClick(View view) {
    }

    public void loadVideos() {
        // Each call makes a new list and hands that instance to the task. onVideosLoaded later
        // gives the same instance to the adapter.
        videos = new ArrayList<>();
        // This activity is passed twice: as the Context and as the HomeView that receives the
        // loading callbacks.
        new DownloadedVideoListTask(this, videos, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onNewVideosUpdated() {

    }

    /**
     * Does the same as onVideoClick: it picks an external app or the in-app player from the
     * type_player preference.
     */
    @Override
    public void onVideoPlay(MediaItem item) {
        // Defaults to 0, as in Settings: an outside app. Any other value opens the in-app player.
        int playerType = preferences.getInt("type_player", 0);
        if (playerType == 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                // setDataAndType sets the data URI again and adds the video/mp4 type, so that apps
                // registered for that type can be offered.
                intent.setDataAndType(Uri.parse(item.getLink()), "video/mp4");
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = new Intent(this, PlayVideoOfflineActivity.class);
            // The MediaItem itself travels as the "video" extra, so it has to be Serializable or
            // Parcelable for this putExtra to compile.
            intent.putExtra("video", item);
            startActivity(intent);
        }
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSliderLoaded(int position) {

    }

    @Override
    public void showLoadingMore() {

    }

    @Override
    public void onLoadFailed() {

    }

    /**
     * On the first call the adapter is created around the shared list. Later calls only notify it,
     * because it already holds the same list.
     */
    @Override
    public void onVideosLoaded() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new DownloadedVideoAdapter(this, videos, this, this);
            recyclerView.setAdapter(adapter);
        }
        // An empty result is still bound to the grid; the toast is the only sign that nothing was
        // downloaded.
        if (videos == null || videos.size() <= 0) {
            Toast.makeText(this, R.string.not_video_downloaded, Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBannerLoaded(ChapterRange banner) {

    }

    /**
     * A plain tap plays the item: an external mp4 viewer when type_player is 0 or unset, otherwise
     * PlayVideoOfflineActivity with the item attached.
     */
    @Override
    public void onVideoClick(MediaItem item, int position) {
        int playerType = preferences.getInt("type_player", 0);
        if (playerType == 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                intent.setDataAndType(Uri.parse(item.getLink()), "video/mp4");
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = new Intent(this, PlayVideoOfflineActivity.class);
            intent.putExtra("video", item);
            startActivity(intent);
        }
    }

    /**
     * A long press asks whether to delete this one video. The night branch differs only in its
     * dialog style.
     */
    @Override
    public void onVideoLongClick(MediaItem video, int position) {
        if (displayMode == 1) {
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(DownloadAnimeActivity.this, R.style.AlertDialogStyleNight);
            alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.delete_downloaded)).setMessage(R.string.are_you_delete_downloaded_video);
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The item leaves the list before the file is deleted. The grid shows the
                    // change only when the task's onPostExecute notifies the adapter, and the item
                    // stays out of the list even if deletion fails.
                    videos.remove(video);
                    // The item's link is passed as the file path to delete.
                    new DeleteVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.getLink());
                    dialogInterface.dismiss();
                }
            });
            android.support.v7.app.AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(DownloadAnimeActivity.this);
            alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.delete_downloaded)).setMessage(R.string.are_you_delete_downloaded_video);
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    videos.remove(video);
                    new DeleteVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.getLink());
                    dialogInterface.dismiss();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    @Override
    public void onSliderPageChanged(int position) {

    }

    @Override
    public void onVideoFavorite(MediaItem item) {

    }

    /**
     * Removes every download at once: it shows the progress bar and empties the app folder in the
     * background, then on the main thread clears the shared list, refreshes the grid and shows a
     * toast. If the folder cannot be emptied, the list stays as it is and a failure toast is shown.
     */
    class DeleteAllTask extends AsyncTask<Void, Void, Void> {

        private boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The folder path comes from StorageHelper. FileUtils.cleanDirectory removes everything
            // in the folder, not just the listed videos, and keeps the folder for later downloads.
            File directory = new File(StorageHelper.getInstance(DownloadAnimeActivity.this).getAppFolderPath());
            try {
                FileUtils.cleanDirectory(directory);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            // The list is emptied in onPostExecute on the main thread, right before the adapter
            // is notified.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the progress bar shown in onPreExecute.
            progressBar.setVisibility(View.GONE);
            if (failed) {
                Toast.makeText(DownloadAnimeActivity.this, "Xóa anime thất bại. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
                return;
            }
            videos.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Toast.makeText(DownloadAnimeActivity.this, R.string.delete_all_downloaded_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes one file whose path is given as the first parameter. The Boolean result is true when
     * the file was removed, false when File.delete refused, and null when an exception was thrown.
     */
    class DeleteVideoTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // strings[0] must be a local file path. A link that is a URI string is treated
                // literally as a path.
                File directory = new File(strings[0]);
                return directory.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The list was already changed before the task started, so this notify is what removes
            // the item from the grid.
            progressBar.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // A null result means the deletion threw, which counts as a failure
            if (Boolean.TRUE.equals(result)) {
                // Only a true result counts as success. False and null both show the fixed failure
                // message below.
                Toast.makeText(DownloadAnimeActivity.this, R.string.delete_downloaded_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DownloadAnimeActivity.this, "Xóa anime thất bại. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
