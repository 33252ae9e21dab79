/*
 * Lists recent entries as plain text rows with an icon, styled by a display mode read once from
 * shared preferences. A tap reports only the row's position to the listener, not its text.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

public class RecentlyAdapter extends RecyclerView.Adapter {

    private ArrayList<String> items;
    private SliderControl listener;
    private Activity activity;
    private int displayMode;
    private SharedPreferences prefs;

    public RecentlyAdapter(Activity activity, ArrayList<String> items, SliderControl listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        prefs = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // The mode is read only here; a value of 1 selects the night colours and icon, and
        // anything else the day ones.
        displayMode = prefs.getInt("display_mode", 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecentlyViewHolder) holder, position);
    }

    public RecentlyViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recently, parent, false);
        return new RecentlyViewHolder(itemView);
    }

    public void bindItem(RecentlyViewHolder holder, final int position) {
        String item = items.get(position);
        holder.title.setText(item);

        // Each branch sets the background, the text colour and the icon together, so a reused row
        // never mixes the two styles.
        if (displayMode == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.title.setTextColor(activity.getResources().getColor(R.color.colorSubText));
            holder.icon.setImageResource(R.drawable.ic_recently_night);
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item);
            holder.title.setTextColor(activity.getResources().getColor(R.color.colorText));
            holder.icon.setImageResource(R.drawable.ic_recently);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position comes from the bind that created this listener; the size check
                // drops the tap if the list has since become shorter.
                if (items.size() > position) {
                    listener.onPositionSelected(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The container is looked up under lnChapter and the title under name, the same ids the
     * chapter rows use, though here in the item_recently layout.
     */
    public class RecentlyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public ImageView icon;
        public LinearLayout container;

        public RecentlyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.ivRecent);
            container = itemView.findViewById(R.id.lnChapter);

        }

        @Override
        public void onClick(View view) {
        }
    }
}
