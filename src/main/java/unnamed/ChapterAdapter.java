/*
 * Shows episodes as tappable rows, marking the current one and those already watched. The host
 * feeds state in through the setters. The current row is shown only when currentGroup equals
 * activeGroup, and watched rows are found in watchedMap by a group-position key. A tap passes the
 * episode and its position to the listener.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChapterAdapter extends RecyclerView.Adapter {

    private ArrayList<Episode> chapters;
    private Activity activity;
    private VideoItemListener listener;
    /**
     * The setters only store these values, so rows already on screen keep their old background
     * until they are bound again.
     */
    private int currentIndex = 0;
    private int currentGroup = 0;
    private int activeGroup = 0;
    private HashMap<String, String> watchedMap;

    public ChapterAdapter(Activity activity, ArrayList<Episode> chapters, VideoItemListener listener, HashMap<String, String> watchedMap) {
        this.activity = activity;
        this.chapters = chapters;
        this.listener = listener;
        this.watchedMap = watchedMap;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChapterViewHolder) holder, position);
    }

    public ChapterViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);
        return new ChapterViewHolder(itemView);
    }

    public void bindItem(ChapterViewHolder holder, final int position) {
        String name = chapters.get(position).getName();
        if (name != null) {
            // The test runs on a lowercased copy, but replaceAll removes only exact matches of the
            // escaped literal, at any place in the name.
            if (name.toLowerCase().startsWith("t\u1eadp")) {
                name = name.replaceAll("t\u1eadp", "");
            }
        }

        holder.name.setText(name);

        // With currentIndex 3, currentGroup 1 and activeGroup 1, row 3 gets bg_chapter; with
        // activeGroup 0 the same row falls through to the watched check.
        if (currentIndex == position && currentGroup == activeGroup) {
            holder.container.setBackgroundResource(R.drawable.bg_chapter);
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item_chapter);
            // Group 1 row 3 is looked up as "1-3", and only the key's presence matters;
            // bg_chapter_watched then overrides the background set just above.
            if (watchedMap.containsKey(currentGroup + "-" + position)) {
                holder.container.setBackgroundResource(R.drawable.bg_chapter_watched);
            }
        }

        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // position is fixed at bind time, so this check skips the call if the list has
                // shrunk since then.
                if (chapters.size() > position) {
                    listener.onItemSelected(chapters.get(position), position);

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    public class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public LinearLayout container;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            container = itemView.findViewById(R.id.lnChapter);

        }

        @Override
        public void onClick(View view) {
        }
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public void setWatchedMap(HashMap<String, String> map) {
        watchedMap = map;
    }

    public void setCurrentGroup(int group) {
        currentGroup = group;
    }

    public void setActiveGroup(int group) {
        activeGroup = group;
    }
}
