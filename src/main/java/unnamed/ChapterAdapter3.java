/*
 * Shows a list of episodes as RecyclerView rows, each with the episode name and a background that
 * marks its state. Rows are inflated from one row layout and bound by position. The background is
 * the selected style for the selected position, a watched style when the shared watchedKeys map
 * holds that row's key, and the plain style otherwise. Tapping a row passes its episode and
 * position to the listener.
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

public class ChapterAdapter3 extends RecyclerView.Adapter
{
    private Activity activity;
    private ArrayList<Episode> items;
    private VideoItemListener listener;
    private int selectedIndex = 0;
    private int seasonIndex = 0;
    private int currentSeason = 0;
    /**
     * Keys have the form season-position, for example "0-3" for the fourth row of season 0; only
     * the presence of a key counts, and its value is never read.
     */
    private HashMap<String,String> watchedKeys;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((ChapterViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    public ChapterAdapter3(Activity activity, ArrayList<Episode> items, VideoItemListener videoItemListener, HashMap<String, String> watchedKeys)
    {
        this.activity = activity;
        this.items = items;
        this.listener = videoItemListener;
        this.watchedKeys = watchedKeys;
    }

    public ChapterAdapter3.ChapterViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View rowView = layoutInflater.inflate(R.layout.anime_related_item, parent, false);
        return new ChapterViewHolder(rowView);
    }

    public void bindItem(ChapterViewHolder holder, final int position)
    {
        Episode item = items.get(position);
        holder.nameView.setText(item.getName());

        // The highlight needs both a position match and seasonIndex equal to currentSeason.
        if (selectedIndex == position && seasonIndex == currentSeason)
        {
            holder.container.setBackgroundResource(R.drawable.bg_chapter);
        }
        else
        {
            // The plain background is set first and replaced only when the row is watched, so a
            // recycled row never keeps the previous row's watched style.
            holder.container.setBackgroundResource(R.drawable.bg_item_chapter);
            if (watchedKeys.containsKey(seasonIndex + "-" + position))
            {
                holder.container.setBackgroundResource(R.drawable.bg_chapter_watched);
            }
        }

        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // position is captured at bind time; if the list has shrunk since then, this check
                // avoids an IndexOutOfBoundsException.
                if (items.size() > position)
                    listener.onItemSelected(items.get(position), position);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Only stores the index; rows show the new highlight when they are next bound.
     */
    public void setSelectedIndex(int pos)
    {
        selectedIndex = pos;
    }

    public class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView nameView;
        public LinearLayout container;

        public ChapterViewHolder(View itemView)
        {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            container = itemView.findViewById(R.id.lnChapter);
        }

        @Override
        public void onClick(View view)
        {

        }
    }
}
