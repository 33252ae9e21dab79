/*
 * Copies a window of the shared item list into the caller's second list on a background thread and
 * sorts that copy by chapter number, highest first. The listener hears showLoadingMore before the
 * work and onVideosLoaded after it, both on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChapterSorter extends AsyncTask<ChapterRange, Void, Void> {

    private ArrayList<MediaItem> items;
    private HomeView listener;

    private ArrayList<MediaItem> sorted;

    public ChapterSorter(ArrayList<MediaItem> items, HomeView listener, ArrayList<MediaItem> sorted){
        this.items = items;
        this.listener = listener;
        this.sorted = sorted;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        listener.showLoadingMore();
    }

    @Override
    protected Void doInBackground(ChapterRange... ranges) {
        // The sorted list is emptied first, so when items is empty the listener still receives an
        // empty list.
        sorted.clear();

        if(items.size()>0){

            // Only the first range is read. Start is not clamped, so it must lie between 0 and
            // size - 1. An end past the list is cut back: for example, with size 10, the range
            // 5..20 copies indices 5 to 9.
            int start = ranges[0].getStartChap();
            int end = ranges[0].getEndChap();

            if(end>=items.size()){
                end = items.size() - 1;
            }

            for(int i=start; i<=end; i++){
                sorted.add(items.get(i));
            }
            // highest chapter first
            Collections.sort(sorted, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem o1, MediaItem o2) {
                    // Sorts descending, and equal chapters keep their relative order because
                    // Collections.sort is stable.
                    if(o1.getChap()>o2.getChap())
                        return -1;
                    else if(o1.getChap()<o2.getChap())
                        return 1;
                    else // equal
                        return 0;
                }
            });
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        listener.onVideosLoaded();
    }
}
