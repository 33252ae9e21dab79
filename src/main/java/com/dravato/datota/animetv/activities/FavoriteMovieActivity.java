/*
 * Shows the user's favorite anime in a three-column grid, reloaded from local storage on every
 * resume. A signed-in user can push the whole list to a Firestore document keyed by their uid, or
 * pull it back from there. onCreate reads the display mode, builds the views, then reads the
 * account to set loggedIn and userId. The favorites list is the one object the adapter holds, so
 * reload, download and delete-all all change it in place and then notify the adapter. Upload,
 * download and delete-all each go through a confirmation dialog themed by displayMode.
 */
package com.dravato.datota.animetv.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import unnamed.AccountStore;
import unnamed.AnimeDatabase;
import unnamed.MediaItem;
import unnamed.MovieAdapter2;
import unnamed.VideoActionListener;
import unnamed.AppUtils;

public class FavoriteMovieActivity extends AppCompatActivity implements View.OnClickListener, VideoActionListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout downloadLayout;
    private TextView downloadTextView;
    private Tracker tracker;
    private RecyclerView.LayoutManager layoutManager;

    private MovieAdapter2 adapter;
    /**
     * Backing list handed to MovieAdapter2. It is created in initData and from then on only
     * cleared or appended to, so the adapter keeps seeing the same object.
     */
    private ArrayList<MediaItem> favorites;
    /**
     * Local favorite storage. Reload reads it, download merges into it, and delete-all clears it.
     */
    private AnimeDatabase favoriteStorage;
    private MenuItem uploadItem;
    private MenuItem downloadItem;
    /**
     * True when any of the email, Facebook or Google identifiers is non-empty. It decides whether
     * the empty-state download prompt appears after a reload.
     */
    private boolean loggedIn;
    /**
     * Account uid used as the Firestore document id. It is forced to null when not logged in,
     * which makes the upload and download dialogs do nothing on "yes".
     */
    private String userId;
    private SharedPreferences preferences;
    /**
     * Read from the "display_mode" preference. 1 selects the night colors and night dialog style;
     * any other value, including the default 0, keeps the normal look.
     */
    private int displayMode;
    private RelativeLayout mainLayout;
    private AccountStore accountSession;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_movie);

        tracker = ((MyApplication) getApplication()).getTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_favorite);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        // Order matters: applyDisplayMode needs displayMode from loadPreferences and mainLayout
        // from initViews, and the options menu later reads accountSession, which initData creates.
        loadPreferences();
        initViews();
        initData();
        setListeners();
        applyDisplayMode(displayMode);
    }

    private void loadPreferences() {
        preferences = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    /**
     * Only mode 1 changes anything. It overrides the primary-color action bar set in onCreate and
     * tints the root layout; other values leave the defaults.
     */
    private void applyDisplayMode(int mDisplayMode) {
        if (mDisplayMode == 1) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_bg_main)));
            }
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    /**
     * Sends a screen view and reloads the list from storage each time the screen becomes visible.
     * The grid therefore reflects storage after returning from the detail screen opened by
     * onVideoFavorite.
     */
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("FavoriteMovieActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Upload and download first check the network and show a toast when offline. Any other id,
        // including the home/up arrow, finishes the activity.
        switch (item.getItemId()) {
            case R.id.upload:
                if (AppUtils.isNetworkAvailable(FavoriteMovieActivity.this)) {
                    confirmUpload();
                } else {
                    Toast.makeText(FavoriteMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.download:
                if (AppUtils.isNetworkAvailable(FavoriteMovieActivity.this)) {
                    confirmDownload();
                } else {
                    Toast.makeText(FavoriteMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.deleteAll:

                confirmDeleteAll();
                break;

            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Upload and download stay hidden unless one of the three sign-in identifiers is non-empty.
     * This is the same test initData uses for loggedIn. TextUtils.isEmpty already treats null as
     * empty, so the null checks only repeat that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorite, menu);
        uploadItem = menu.findItem(R.id.upload);
        downloadItem = menu.findItem(R.id.download);

        String email;
        String facebook;
        String google;
        email = accountSession.getEmail();
        facebook = accountSession.getFacebook();
        google = accountSession.getGoogle();

        if (email != null && !TextUtils.isEmpty(email)) {
            downloadItem.setVisible(true);
            uploadItem.setVisible(true);
        } else if (facebook != null && !TextUtils.isEmpty(facebook)) {
            downloadItem.setVisible(true);
            uploadItem.setVisible(true);
        } else if (google != null && !TextUtils.isEmpty(google)) {
            downloadItem.setVisible(true);
            uploadItem.setVisible(true);
        } else {
            downloadItem.setVisible(false);
            uploadItem.setVisible(false);
        }
        return true;
    }

    /**
     * Only the download text inside the empty-state layout is registered here. It leads to the
     * same network check and confirmation as the download menu item.
     */
    @Override
    public void onClick(View v) {
        if (v == downloadTextView) {
            if (AppUtils.isNetworkAvailable(FavoriteMovieActivity.this)) {
                confirmDownload();
            } else {
                Toast.makeText(FavoriteMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvVideoNew);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        downloadLayout = (LinearLayout) findViewById(R.id.lnDownloadAnime);
        downloadTextView = (TextView) findViewById(R.id.tvDownloadAnime);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);

        // Three columns per row, so for example seven favorites fill rows of 3, 3 and 1.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.hasFixedSize();
        recyclerView.setNestedScrollingEnabled(false);
        // The empty-state download prompt starts hidden. It appears only after a reload finds
        // nothing while logged in, or after a download fails or leaves the list empty.
        downloadLayout.setVisibility(View.GONE);
    }

    /**
     * Must run before the load task and the options menu, because both use favoriteStorage,
     * accountSession or favorites.
     */
    public void initData() {
        favoriteStorage = new AnimeDatabase(FavoriteMovieActivity.this);
        accountSession = new AccountStore(FavoriteMovieActivity.this);
        favorites = new ArrayList<>();
        String email;
        String facebook;
        String google;
        email = accountSession.getEmail();
        facebook = accountSession.getFacebook();
        google = accountSession.getGoogle();
        // The uid is read unconditionally, then discarded below when no sign-in identifier is
        // present.
        userId = accountSession.getUid();

        if (email != null && !TextUtils.isEmpty(email)) {
            loggedIn = true;
        } else if (facebook != null && !TextUtils.isEmpty(facebook)) {
            loggedIn = true;
        } else if (google != null && !TextUtils.isEmpty(google)) {
            loggedIn = true;
        } else {
            loggedIn = false;
            // A null userId is what the upload and download dialogs check before touching
            // Firestore.
            userId = null;
        }
    }

    public void setListeners() {
        downloadTextView.setOnClickListener(this);
    }

    /**
     * Play events from the adapter are ignored on this screen.
     */
    @Override
    public void onVideoPlay(MediaItem video) {
    }

    /**
     * Tapping an item opens its detail screen through AppUtils.
     */
    @Override
    public void onVideoFavorite(MediaItem video) {
        AppUtils.openVideoDetail(FavoriteMovieActivity.this, video);
    }

    /**
     * Both branches build the same dialog; only the night theme differs when displayMode is 1.
     */
    private void confirmDeleteAll() {

        if (displayMode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.delete_favorite))
                    .setMessage(R.string.are_you_delete_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With an empty list, "yes" just closes the dialog without touching storage or
                    // showing a toast.
                    if (favorites != null && favorites.size() > 0) {
                        // Storage is cleared before the in-memory list, and the shared list is
                        // emptied in place so the adapter redraws with no items.
                        favoriteStorage.clearFavorites();
                        favorites.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        Toast.makeText(FavoriteMovieActivity.this, R.string.delete_all_favorite_success, Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.delete_favorite))
                    .setMessage(R.string.are_you_delete_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (favorites != null && favorites.size() > 0) {
                        favoriteStorage.clearFavorites();
                        favorites.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        Toast.makeText(FavoriteMovieActivity.this, R.string.delete_all_favorite_success, Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * The screen-view hit is sent as soon as the dialog opens, before the user answers.
     */
    private void confirmUpload() {

        tracker.setScreenName("Upload Favorite Anime");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (displayMode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.upload_favorite))
                    .setMessage(R.string.want_to_upload_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Upload needs at least one favorite. An empty list shows the no-favorite
                    // toast. A null userId closes the dialog silently, with no progress bar and no
                    // message.
                    if (favorites != null && favorites.size() > 0) {
                        if (userId != null) {
                            // The progress bar shown here is hidden by the success or failure
                            // listener in uploadFavorites.
                            progressBar.setVisibility(View.VISIBLE);
                            try {
                                uploadFavorites(userId);
                            } catch (Exception e) {
                                Log.e("DATOTA", "ERROR: " + e.toString());
                                uploadFavorites(userId);
                            }
                        }

                    } else {
                        Toast.makeText(FavoriteMovieActivity.this, R.string.no_favorite, Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.upload_favorite))
                    .setMessage(R.string.want_to_upload_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same flow as the night-themed branch: a non-empty list and a uid are
                    // required before the upload starts.
                    if (favorites != null && favorites.size() > 0) {
                        if (userId != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            try {
                                uploadFavorites(userId);
                            } catch (Exception e) {
                                Log.e("DATOTA", "ERROR: " + e.toString());
                                uploadFavorites(userId);
                            }
                        }

                    } else {
                        Toast.makeText(FavoriteMovieActivity.this, R.string.no_favorite, Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }

    /**
     * Unlike upload, download does not require local favorites, because it is the way to fill an
     * empty list.
     */
    private void confirmDownload() {

        tracker.setScreenName("Download Favorite Anime");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (displayMode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.download_favorite))
                    .setMessage(R.string.want_to_download_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The empty-state prompt is hidden while the request runs. downloadFavorites
                    // shows it again if the result is empty or fails.
                    if (userId != null) {
                        if (downloadLayout.getVisibility() == View.VISIBLE) {
                            downloadLayout.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            downloadFavorites(userId);
                        } catch (Exception e) {
                            downloadFavorites(userId);
                        }
                    }


                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.download_favorite))
                    .setMessage(R.string.want_to_download_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same flow as the night-themed branch: only a non-null uid starts the
                    // download, otherwise the dialog just closes.
                    if (userId != null) {
                        if (downloadLayout.getVisibility() == View.VISIBLE) {
                            downloadLayout.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            downloadFavorites(userId);
                        } catch (Exception e) {
                            downloadFavorites(userId);
                        }
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Writes the whole list as one Gson JSON string under the "favorite" field of
     * AnimeFavorite/<uid>. set() without merge options replaces the document, so the remote copy
     * becomes exactly the current local list; two local items, for example, become a single string
     * holding a two-element array.
     */
    private void uploadFavorites(String userId) {
        Map<String, Object> data = new HashMap<>();
        data.put("favorite", new Gson().toJson(favorites));

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("AnimeFavorite").document(userId).set(data).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Listeners run on the main thread, so they can update the progress bar and show
                // toasts directly.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FavoriteMovieActivity.this, R.string.upload_favorite_success, Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressBar.setVisibility(View.GONE);
                Log.e("DATOTA", "ERROR: " + e.toString());
                Toast.makeText(FavoriteMovieActivity.this, R.string.upload_favorite_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads AnimeFavorite/<uid> and merges its "favorite" array into local storage and the shared
     * list. Items already stored are skipped, so nothing is removed locally.
     */
    private void downloadFavorites(String userId) {

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference reference = firestore.collection("AnimeFavorite").document(userId);

        // The complete listener hides the progress bar whatever the outcome. The success and
        // failure listeners then handle the data and messages.
        reference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                progressBar.setVisibility(View.GONE);
            }
        }).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // A missing document counts as a failure: the prompt is shown and the failure
                // toast appears.
                if (documentSnapshot != null && documentSnapshot.exists()) {

                    if (favorites == null) {
                        favorites = new ArrayList<>();
                    }
                    try {
                        Gson gson = new Gson();
                        MediaItem video;
                        if (documentSnapshot.getData() != null && documentSnapshot.getData().containsKey("favorite")) {
                            Object object = documentSnapshot.getData().get("favorite");
                            // The field holds the string written by uploadFavorites. It is parsed
                            // as an org.json array, and each element is passed back through Gson
                            // to rebuild a MediaItem.
                            String favoriteJson = object.toString();
                            if (favoriteJson != null && !favoriteJson.isEmpty()) {

                                JSONArray jsonArray = new JSONArray(favoriteJson);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    video = gson.fromJson(jsonArray.getJSONObject(i).toString(), MediaItem.class);
                                    // Items are matched by link. If local storage has A and the
                                    // remote array holds A and B, only B is appended and stored,
                                    // and the list becomes A, B.
                                    if (video != null && !favoriteStorage.isFavorite(video.getLink())) {
                                        favorites.add(video);
                                        favoriteStorage.addFavorite(video);
                                    }
                                }

                                // The adapter may not exist yet if the load task has not finished.
                                // In that case it is created here around the same shared list.
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new MovieAdapter2(FavoriteMovieActivity.this, favorites, FavoriteMovieActivity.this);
                                    recyclerView.setAdapter(adapter);
                                }

                                // The prompt stays hidden only when the list holds something after
                                // the merge, whether from storage or from this download.
                                if (favorites.size() > 0) {
                                    if (downloadLayout.getVisibility() == View.VISIBLE) {
                                        downloadLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (downloadLayout.getVisibility() != View.VISIBLE) {
                                        downloadLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                                // The success toast appears even when every remote item was
                                // already stored and nothing was added.
                                Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_success, Toast.LENGTH_SHORT).show();

                            } else {
                                // An empty "favorite" string is reported as a failed download.
                                if (downloadLayout.getVisibility() != View.VISIBLE) {
                                    downloadLayout.setVisibility(View.VISIBLE);
                                }
                                Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_failed, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            if (downloadLayout.getVisibility() != View.VISIBLE) {
                                downloadLayout.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (downloadLayout.getVisibility() != View.VISIBLE) {
                            downloadLayout.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_failed, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (downloadLayout.getVisibility() != View.VISIBLE) {
                        downloadLayout.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (downloadLayout.getVisibility() != View.VISIBLE) {
                    downloadLayout.setVisibility(View.VISIBLE);
                }
                Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Reads storage off the main thread. The shared list, adapter and empty-state UI are updated
     * in onPostExecute, which runs on the main thread.
     */
    class LoadFavoritesTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<MediaItem> loadedFavorites;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background read and hidden at the end of onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                loadedFavorites = favoriteStorage.getFavorites();
            } catch (Exception e) {
                // Any storage error is only logged, which leaves the list empty;
                // onPostExecute then treats it as whatever it holds.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (favorites == null) {
                favorites = new ArrayList<>();
            } else {
                // The list is cleared rather than replaced so the adapter keeps pointing at
                // the same object it was built with.
                favorites.clear();
            }
            if (loadedFavorites != null) {
                favorites.addAll(loadedFavorites);
            }
            // The first completed load creates the adapter around the shared list. Later loads
            // only notify it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MovieAdapter2(FavoriteMovieActivity.this, favorites, FavoriteMovieActivity.this);
                recyclerView.setAdapter(adapter);
            }

            // An empty result shows the no-favorite toast. The download prompt appears only for
            // logged-in users, since only they can fetch a remote copy.
            if (favorites == null || favorites.size() <= 0) {
                Toast.makeText(FavoriteMovieActivity.this, R.string.no_favorite, Toast.LENGTH_SHORT).show();
                if (loggedIn) {
                    downloadLayout.setVisibility(View.VISIBLE);
                }
            }
            progressBar.setVisibility(View.GONE);
        }
    }
}
