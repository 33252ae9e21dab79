/*
 * Lists related videos in a RecyclerView from a caller-supplied MediaItem list. Each row shows the
 * name, title, view count and an image loaded by Picasso. Title and name colors follow a display
 * mode read once from shared preferences at construction. A tap on a row passes the item at that
 * position to the VideoActionListener's onVideoPlay.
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

public class RelatedVideoAdapter extends RecyclerView.Adapter<RelatedVideoAdapter.RelatedViewHolder> {
    public class RelatedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout containerView;
        public ImageView thumbnailView;
        public TextView viewCountView, nameView;
        public TextView titleView;


        /**
         * Unlike the hot-video row, this layout has a separate nameVideo text view, looked up
         * alongside the title.
         */
        public RelatedViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.titleVideo);
            nameView = (TextView) itemView.findViewById(R.id.nameVideo);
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
     * 1 selects night colors and any other value day colors, with 0 when the key is absent. It is
     * not re-read after construction.
     */
    private int displayMode;

    public RelatedVideoAdapter(Activity activity, ArrayList<MediaItem> items, VideoActionListener callback){
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    @Override
    public RelatedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_related, parent, false);
        return new RelatedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RelatedViewHolder holder, final int position) {
        final MediaItem item = items.get(position);
        // nameView shows the item name and titleView the title, whereas HotVideoAdapter puts the
        // name in titleView.
        holder.nameView.setText(item.getName());
        holder.titleView.setText(item.getTitle());
        // Shows the item's view text as given, with no number formatting.
        holder.viewCountView.setText(item.getView());
        // A null or empty image skips loading, cancels any pending load and shows the placeholder.
        if(item.getImage() != null && !item.getImage().isEmpty()) {
            // The same drawable is the placeholder and the error image. fit() scales the image to
            // the measured ImageView and centerCrop() trims what overflows.
            Picasso.get().load(item.getImage())
                    .placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable)
                    .fit()
                    .centerCrop().into(holder.thumbnailView);
        } else {
            Picasso.get().cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.bg_item_enable);
        }
        // Night mode sets white title and gray name text. Day mode uses the regular and secondary
        // text colors, so both views are reset on every bind.
        boolean nightMode = displayMode == 1;
        if(nightMode){
            holder.containerView.setBackgroundResource(R.drawable.bg_item_night);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.colorGray));
        }else{
            holder.containerView.setBackgroundResource(R.drawable.bg_item_anime);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorText));
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.colorSubText));
        }
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size check guards against the list shrinking between bind and tap.
                if(items.size() > position) callback.onVideoPlay(items.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
