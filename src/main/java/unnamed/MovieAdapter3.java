/*
 * Shows media items as RecyclerView rows with a name, a cover image loaded by Picasso and a
 * background chosen by a display-mode setting. The setting is read once from shared preferences in
 * the constructor, so rows bound later keep that value even if the stored setting changes. Tapping
 * a row passes its item to the listener's onVideoFavorite.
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

public class MovieAdapter3 extends RecyclerView.Adapter
{
    private Activity activity;
    private List<MediaItem> items;
    private SharedPreferences preferences;
    /**
     * A value of 1 selects the night background; any other stored value, including the default 0
     * when the key is unset, selects the normal one.
     */
    private int nightMode;
    private VideoActionListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((MovieViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    public MovieAdapter3(Activity context, List<MediaItem> items, VideoActionListener listener)
    {
        this.activity = context;
        this.items = items;
        this.listener = listener;
        preferences = context.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        nightMode = this.preferences.getInt("display_mode", 0);
    }

    public MovieViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Every viewType uses the same row layout.
        rowView = layoutInflater.inflate(R.layout.item_anime_movie, parent, false);

        return new MovieViewHolder(rowView);
    }

    public void bindItem(MovieAdapter3.MovieViewHolder holder, final int position)
    {
        MediaItem item = this.items.get(position);

        holder.nameView.setText(item.getName());

        // A null or empty cover falls through to the else branch.
        if (item.getCover() != null && !item.getCover().isEmpty())
        {
            // fit() scales the image to the ImageView's measured size and centerCrop() fills that
            // size, cropping the overflow; the same drawable shows while loading and on failure.
            Picasso.get().load(item.getCover()).placeholder(R.drawable.bg_item_enable).error(R.drawable.bg_item_enable).fit().centerCrop().into(holder.coverView);
        }
        else
        {
            // Cancelling matters for recycled rows, because a load still pending from a previous
            // item would otherwise land on this row after the placeholder is set.
            Picasso.get().cancelRequest(holder.coverView);
            holder.coverView.setImageResource(R.drawable.bg_item_enable);
        }

        if (nightMode == 1)
        {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
        }
        else
        {
            holder.container.setBackgroundResource(R.drawable.bg_item);
        }

        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guards against a position that is no longer in the list because the list shrank
                // after binding.
                if (items.size() > position)
                    listener.onVideoFavorite(items.get(position));
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView nameView;
        public ImageView coverView;
        public LinearLayout container;

        public MovieViewHolder(View itemView)
        {
            super(itemView);
            nameView = itemView.findViewById(R.id.nameMovie);
            coverView = itemView.findViewById(R.id.imgMovie);
            container = itemView.findViewById(R.id.lnMovie);
        }

        @Override
        public void onClick(View view)
        {

        }
    }
}
