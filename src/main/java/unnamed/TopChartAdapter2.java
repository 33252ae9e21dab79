/*
 * Shows a ranked chart of MediaItems in a RecyclerView. Each row has a 1-based rank badge, name,
 * year, a count tag and a Picasso-loaded image. The first three ranks get their own badge
 * backgrounds and every later rank shares a fourth. Colors and tag background follow a display
 * mode read once at construction. Tapping a row sends the item to the VideoActionListener's
 * onVideoFavorite rather than onVideoPlay.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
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

public class TopChartAdapter2 extends RecyclerView.Adapter<TopChartAdapter2.TopChartViewHolder> {
    public class TopChartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout containerView;
        public ImageView thumbnailView;
        public TextView titleView, viewCountView, nameView, positionView;


        /**
         * Uses generic findViewById, so no casts are needed. The ids match the other video rows
         * plus tvPosition and nameVideo.
         */
        public TopChartViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleVideo);
            viewCountView = itemView.findViewById(R.id.viewVideo);
            thumbnailView = itemView.findViewById(R.id.imgVideo);
            containerView = itemView.findViewById(R.id.lnVideo);
            positionView = itemView.findViewById(R.id.tvPosition);
            nameView = itemView.findViewById(R.id.nameVideo);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private Activity activity;
    private List<MediaItem> items;
    private VideoActionListener callback;
    private SharedPreferences preferences;
    /**
     * Mode 1 means night styling and any other value day, with 0 as the default. It is read once.
     */
    private int displayMode;

    public TopChartAdapter2(Activity activity, List<MediaItem> items, VideoActionListener callback){
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    @NonNull
    @Override
    public TopChartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_top_chart, parent, false);
        return new TopChartViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull TopChartViewHolder holder, final int position ) {
        final MediaItem item = items.get(position);
        holder.titleView.setText(item.getName());
        // The chapter goes into the count tag only when getView() is null or empty. Otherwise this
        // bind leaves the tag's text unchanged.
        if(item.getView() == null || item.getView().isEmpty())
            holder.viewCountView.setText(item.getChapter());
        // The year fills the secondary name line in this layout.
        holder.nameView.setText(item.getYear());
        // The rank is shown 1-based, so adapter position 0 displays "1" and position 9 displays
        // "10".
        holder.positionView.setText((position+1)+"");
        if(item.getImage() != null && !item.getImage().isEmpty()) {
            Picasso.get().load(item.getImage())
                    .placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable)
                    .fit()
                    .centerCrop().into(holder.thumbnailView);
        } else {
            Picasso.get().cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.bg_item_enable);
        }
        // Positions 0, 1 and 2 get the first, second and third badge. Position 3 and beyond, for
        // example rank 4 or rank 20, share bg_top_chart_4.
        if (position == 0)
            holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_1);
        else if (position == 1)
            holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_2);
        else if (position == 2)
            holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_3);
        else
            holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_4);

        // Night mode also swaps the count tag background and uses an orange title.
        boolean nightMode = displayMode == 1;
        if(nightMode){
            holder.containerView.setBackgroundResource(R.drawable.bg_item_night);
            holder.viewCountView.setBackgroundResource(R.drawable.bg_tag_night);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorOrange));
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.colorRecycleView));
        }else{
            holder.containerView.setBackgroundResource(R.drawable.bg_item);
            holder.viewCountView.setBackgroundResource(R.drawable.bg_tag);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorText));
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.colorSubText));
        }
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size check avoids reading past the end if the list shrank after binding.
                if(items.size() > position) callback.onVideoFavorite(items.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
