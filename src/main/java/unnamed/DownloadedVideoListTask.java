/*
 * Lists the app's stored files as items, newest first, on a background thread. Each file that
 * still exists gets its name without '.mp4', its path as both link and cover, a formatted size as
 * chapter, and its last-modified time in milliseconds, as a string, in dateCreate.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DownloadedVideoListTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView callback;

    public DownloadedVideoListTask(Activity activity, ArrayList<MediaItem> items, HomeView callback) {
        this.activity = activity;
        this.items = items;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // items is cleared and filled on the background thread, so the caller should not read it
        // until onVideosLoaded.
        items.clear();
        try {
            StorageHelper storageHelper = StorageHelper.getInstance(activity);
            File[] files = storageHelper.listAppFiles();
            for(int i = 0; i < files.length; i++){
                if(files[i].exists()){
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setName(files[i].getName().replace(".mp4",""));
                    mediaItem.setLink(files[i].getPath());
                    mediaItem.setChapter(AppUtils.formatFileSize(files[i].length()));
                    mediaItem.setCover(files[i].getPath());
                    // Stored as text only so the comparator below can parse it back to a long.
                    mediaItem.setDateCreate(files[i].lastModified()+"");
                    items.add(mediaItem);
                }
            }
            // Newest files first
            Collections.sort(items, new Comparator<MediaItem>() {
                // Parses dateCreate back to long and orders descending: times 200 and 100 return
                // -1, so 200 comes first. Equal times return 0 and keep their listing order, since
                // Collections.sort is stable.
                public int compare(MediaItem left, MediaItem right) {
                    if (Long.parseLong(left.getDateCreate()) > Long.parseLong(right.getDateCreate())) {
                        return -1;
                    } else if (Long.parseLong(left.getDateCreate()) < Long.parseLong(right.getDateCreate())) {
                        return 1;
                    }
                    return 0;
                }
            });

        }catch (Exception e) {
            // A failure while listing or sorting is only printed. items keeps what was added so
            // far, and the run still returns true.
            e.printStackTrace();
        }
        return true;
    }
    @Override
    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        // The result flag is ignored; onVideosLoaded is called on every run.
        callback.onVideosLoaded();
    }

}
