/*
 * Lists related media items with their year, name, an optional kind label and a cover image, and
 * tells an OnVideoSelectedListener which item was tapped along with its index. It holds no theme
 * or selection state; each row is built only from its MediaItem.
 */
package unnamed;

import android.app.Activity;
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

public class RelatedMovieAdapter extends RecyclerView.Adapter {

    /**
     * Stored as passed, so getItemCount and the click lookup see later changes the caller makes to
     * this list.
     */
    private ArrayList<MediaItem> movies;
    private Activity activity;

    private OnVideoSelectedListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RelatedViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    public RelatedMovieAdapter(Activity activity,
                               ArrayList<MediaItem> movies,
                               OnVideoSelectedListener listener) {
        this.activity = activity;
        this.movies = movies;
        this.listener = listener;
    }

    public RelatedViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movie_related, parent, false);

        return new RelatedViewHolder(view);
    }

    public void bindHolder(RelatedViewHolder holder, final int position) {
        final MediaItem item = movies.get(position);

        // Gán năm và tên phim
        holder.nameText.setText(item.getYear());
        // The year goes into nameText and the name into titleText; where each appears on screen
        // depends on the nameVideo and titleVideo views of item_movie_related.
        holder.titleText.setText(item.getName());

        // Hiển thị loại phim (kind)
        if (item.getKind() == null || item.getKind().isEmpty()) {
            // A null or empty kind hides the label, and the else branch sets it VISIBLE again
            // because a recycled holder may still be hidden from a previous row.
            holder.viewText.setVisibility(View.GONE);
        } else {
            holder.viewText.setVisibility(View.VISIBLE);
            holder.viewText.setText(item.getKind());
        }

        // Hiển thị ảnh
        if (item.getImage() != null && !item.getImage().isEmpty()) {
            Picasso.get()
                    .load(item.getImage())
                    .placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable)
                    .fit()
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            // Cancelling a pending load for this recycled view keeps an earlier item's image from
            // landing over the placeholder.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.bg_item_enable);
        }

        // Khi nhấn vào item, báo cho listener
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (movies.size() > position) {
                    // The bind-time position is passed along with the item; the size check skips
                    // the call when the list has shrunk below that index.
                    listener.onVideoSelected(movies.get(position), position);
                }
            }
        });
    }


    // ViewHolder cho item phim liên quan
    public class RelatedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleText;
        public TextView nameText;
        public TextView viewText;
        public ImageView imageView;
        public LinearLayout layout;

        public RelatedViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.titleVideo);
            nameText = (TextView) itemView.findViewById(R.id.nameVideo);
            viewText = (TextView) itemView.findViewById(R.id.viewVideo);
            imageView = (ImageView) itemView.findViewById(R.id.imgVideo);
            layout = (LinearLayout) itemView.findViewById(R.id.lnVideo);
        }

        /**
         * Empty; row taps go through the listener attached to layout in bindHolder.
         */
        @Override
        public void onClick(View v) {
            
        }
    }
}
