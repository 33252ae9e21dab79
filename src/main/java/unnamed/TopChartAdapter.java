/*
 * Binds ranked media items to chart rows showing a title, a chapter, a description, a poster and a
 * rank badge numbered from 1. The badge background sets the first three ranks apart from the rest.
 * A display mode read once from shared preferences switches the row background and the chapter
 * colour. A tap hands the item to onVideoFavorite.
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
import com.squareup.picasso.Picasso;

import java.util.List;

public class TopChartAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<MediaItem> items;
    private VideoActionListener listener;
    private int displayMode;
    private SharedPreferences prefs;

    public TopChartAdapter(Activity activity, List<MediaItem> items, VideoActionListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        prefs = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // The mode is read only here, so rows keep the mode this adapter had at construction; a
        // value of 1 selects night styling.
        displayMode = prefs.getInt("display_mode", 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TopChartViewHolder) holder, position);
    }

    public TopChartViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_top_chart, parent, false);
        return new TopChartViewHolder(itemView);
    }

    public void bindItem(TopChartViewHolder holder, final int position) {
        MediaItem item = items.get(position);
        holder.title.setText(item.getName());

        // The chapter goes into the time view, which is hidden when the chapter is null or empty
        // and shown again on a later bind.
        if (item.getChapter() != null && !item.getChapter().isEmpty()) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(item.getChapter());
        } else {
            holder.time.setVisibility(View.GONE);
        }

        holder.description.setText(item.getDescription());
        // The rank is the position plus one, turned to text by string concatenation, so position 0
        // shows "1". The rank follows list order, not any field of the item.
        holder.position.setText(position + 1 + "");

        // When there is no image URL the view is reset to the placeholder, so a recycled holder
        // does not keep the previous item's picture.
        if (item.getImage() != null && !item.getImage().isEmpty()) {
            Picasso.get().load(item.getImage())
                    .placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable)
                    .fit()
                    .centerCrop()
                    .into(holder.image);
        } else {
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.bg_item_enable);
        }

        // Positions 0, 1 and 2 get their own badge backgrounds; every later position, for example
        // position 7 shown as rank 8, shares bg_top_chart_4.
        if (position == 0) {
            holder.position.setBackgroundResource(R.drawable.bg_top_chart_1);
        } else if (position == 1) {
            holder.position.setBackgroundResource(R.drawable.bg_top_chart_2);
        } else if (position == 2) {
            holder.position.setBackgroundResource(R.drawable.bg_top_chart_3);
        } else {
            holder.position.setBackgroundResource(R.drawable.bg_top_chart_4);
        }

        // Neither mode restyles the description view; only the container background and the
        // chapter colour change.
        if (displayMode == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.time.setTextColor(activity.getResources().getColor(R.color.colorSubText));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item_anime);
            holder.time.setTextColor(activity.getResources().getColor(R.color.colorText));
        }
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The size check guards the position captured at bind time against a list that has
                // since shrunk.
                if (items.size() > position) {
                    listener.onVideoFavorite(items.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Binds the item_anime_top_chart views by id; the time field holds the chapter text and
     * position holds the rank badge.
     */
    public class TopChartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView time;
        public TextView position;
        public TextView description;
        public ImageView image;
        public LinearLayout container;

        public TopChartViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.titleVideo);
            time = itemView.findViewById(R.id.timeMovie);
            image = itemView.findViewById(R.id.imgVideo);
            container = itemView.findViewById(R.id.lnVideo);
            position = itemView.findViewById(R.id.tvPosition);
            description = itemView.findViewById(R.id.descMovie);

        }

        @Override
        public void onClick(View view) {
        }
    }
}
