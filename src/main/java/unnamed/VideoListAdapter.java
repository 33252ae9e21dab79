/*
 * Shows media items as RecyclerView rows with a title, an optional view count, an image loaded by
 * Picasso and a fixed name line. The rows use a vertical or horizontal layout chosen at
 * construction. The display mode is read once from shared preferences and selects the background
 * and text colours for every row. Tapping a row passes the item and its position to
 * onVideoSelected.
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

public class VideoListAdapter extends RecyclerView.Adapter
{
    private Activity activity;
    private ArrayList<MediaItem> items;
    private OnVideoSelectedListener listener;
    /**
     * A value of 1 selects the horizontal row layout; any other value keeps the related layout.
     */
    private int layoutStyle = 0;
    private SharedPreferences preferences;
    private int nightMode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        bindItem((RelatedViewHolder)holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    public VideoListAdapter(Activity context, ArrayList<MediaItem> items, OnVideoSelectedListener listener, int layoutStyle)
    {
        this.activity = context;
        this.items = items;
        this.layoutStyle = layoutStyle;
        this.listener = listener;
        // The same preferences file and key are read by MovieAdapter3.
        preferences = context.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        nightMode = this.preferences.getInt("display_mode", 0);
    }

    public VideoListAdapter.RelatedViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The related layout is always inflated first and is replaced when layoutStyle is 1, so
        // every viewType yields the same layout.
        rowView = layoutInflater.inflate(R.layout.item_video_related, parent, false);
        if (this.layoutStyle == 1)
            rowView = layoutInflater.inflate(R.layout.item_video_horizontal, parent, false);
        return new RelatedViewHolder(rowView);
    }

    public void bindItem(VideoListAdapter.RelatedViewHolder holder, final int position)
    {
        MediaItem item = this.items.get(position);

        // Every row shows the same fixed text here, whatever the item.
        holder.nameView.setText("Sample Studio");

        holder.titleView.setText(item.getTitle());

        // A null or empty count hides the field with GONE, so it takes no space in the row; a
        // recycled row is made VISIBLE again before its text is set.
        if (item.getView() != null && ! item.getView().isEmpty())
        {
            holder.viewCountView.setVisibility(View.VISIBLE);
            holder.viewCountView.setText(item.getView());
        }
        else
            holder.viewCountView.setVisibility(View.GONE);

        if (item.getImage() != null && ! item.getImage().isEmpty())
        {
            Picasso.get().load(item.getImage()).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(holder.imageView);
        }
        else
        {
            // Cancelling stops a pending load from a previously bound item from replacing the
            // placeholder on this recycled row.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.bg_item_enable);
        }

        // Mode 1 pairs the night background with white and grey text; any other value uses the
        // standard background with the regular text colours.
        if (nightMode == 1)
        {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.colorWhite));
            holder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorGray));
        }
        else
        {
            holder.container.setBackgroundResource(R.drawable.bg_item_anime);
            holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.colorText));
            holder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorSubText));
        }

        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position was captured when the row was bound; the size check stops a
                // shrunken list from throwing.
                if (items.size() > position)
                    listener.onVideoSelected(items.get(position), position);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public class RelatedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView titleView;
        public ImageView imageView;
        public TextView nameView;
        public TextView viewCountView;
        public LinearLayout container;

        /**
         * Looks up all five views once per inflated row so binding does not search the tree again;
         * an id missing from the inflated layout leaves its field null.
         */
        public RelatedViewHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleVideo);
            nameView = itemView.findViewById(R.id.nameVideo);
            viewCountView = itemView.findViewById(R.id.viewVideo);
            imageView = itemView.findViewById(R.id.imgVideo);
            container = itemView.findViewById(R.id.lnVideo);
        }

        @Override
        public void onClick(View view)
        {

        }
    }
}
