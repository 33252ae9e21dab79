/*
 * Lists hot videos in a RecyclerView from a caller-supplied MediaItem list. Each row shows the
 * name, the chapter and a cover image loaded asynchronously by Picasso. Row background and title
 * color follow a display mode read once from shared preferences at construction. Tapping a row
 * passes the item at that position to the VideoActionListener's onVideoPlay.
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

import java.util.ArrayList;

public class HotVideoAdapter extends RecyclerView.Adapter<HotVideoAdapter.HotViewHolder> {
    public class HotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout containerView;
        public ImageView thumbnailView;
        public TextView viewCountView;
        public TextView titleView;


        /**
         * Finds the row's views once per holder. The same holder is rebound as rows scroll, so
         * every bind must overwrite each view it uses.
         */
        public HotViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.titleVideo);
            viewCountView = (TextView) itemView.findViewById(R.id.viewVideo);
            thumbnailView = (ImageView) itemView.findViewById(R.id.imgVideo);
            containerView = (LinearLayout)itemView.findViewById(R.id.lnVideo);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private Activity activity;
    private ArrayList<MediaItem> items;
    private VideoActionListener callback;
    private SharedPreferences preferences;
    /**
     * Mode 1 gives night styling and anything else gives day, with 0 as the default. It is fixed
     * for the adapter's lifetime.
     */
    private int displayMode;

    public HotVideoAdapter(Activity activity, ArrayList<MediaItem> items, VideoActionListener callback){
        this.activity = activity;
        // The list is not copied, so the caller must notify the adapter after changing it.
        this.items = items;
        this.callback = callback;
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    @Override
    public HotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_hot_vg, parent, false);
        return new HotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HotViewHolder holder, final int position) {
        final MediaItem item = items.get(position);
        holder.titleView.setText(item.getName());
        holder.viewCountView.setText(item.getChapter());
        // Without a cover, any pending load for the row is cancelled and the default image shown.
        if(item.getCover() != null && !item.getCover().isEmpty()) {
            // The same drawable serves as placeholder and error image. fit() waits until the
            // ImageView has a size and scales the image to it, and centerCrop() fills the view by
            // trimming the overflow.
            Picasso.get().load(item.getCover())
                    .placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable)
                    .fit()
                    .centerCrop().into(holder.thumbnailView);
        } else {
            Picasso.get().cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.bg_item_enable);
        }
        // Both branches set the background and title color, so a recycled row never keeps the
        // other mode's styling.
        boolean nightMode = displayMode == 1;
        if(nightMode){
            holder.containerView.setBackgroundResource(R.drawable.bg_item_night);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        }else{
            holder.containerView.setBackgroundResource(R.drawable.bg_item_anime);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorText));
        }
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured at bind time. The size check prevents an
                // IndexOutOfBoundsException when the list shrank before the tap.
                if(items.size() > position) callback.onVideoPlay(items.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
