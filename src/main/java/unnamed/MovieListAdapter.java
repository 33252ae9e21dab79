/*
 * Binds media items to item_movie cards showing a title, a chapter tag, a poster and a label
 * chosen from the item's flags. A display mode read once from shared preferences in the
 * constructor sets the styling. Unlike MovieAdapter, it binds no time line and sets the chapter
 * tag background in both modes. A tap hands the item at that position to onVideoFavorite.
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

public class MovieListAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<MediaItem> items;
    private VideoActionListener listener;
    private int displayMode;
    private SharedPreferences prefs;

    public MovieListAdapter(Activity activity, List<MediaItem> items, VideoActionListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;

        prefs = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // Only the value 1 selects night styling; a missing key reads as 0 and gives day styling.
        displayMode = prefs.getInt("display_mode", 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MovieListViewHolder) holder, position);
    }

    public MovieListViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie, parent, false);
        return new MovieListViewHolder(itemView);
    }

    public void bindItem(MovieListViewHolder holder, final int position) {
        // The whole bind is skipped when position is past the end of the list, so the holder keeps
        // whatever it showed before.
        if (items.size() > position) {
            MediaItem item = items.get(position);
            holder.title.setText(item.getName());
            // A null or empty chapter hides the tag; a reused holder shows it again when a later
            // item has a chapter.
            if (item.getChapter() != null && !item.getChapter().isEmpty()) {
                holder.chapter.setVisibility(View.VISIBLE);
                holder.chapter.setText(item.getChapter());
            } else {
                holder.chapter.setVisibility(View.GONE);
            }
            // When there is no image URL, any pending load is cancelled and the placeholder is
            // shown.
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

            // Both branches set the chapter tag background, so each bind fully resets the styling
            // left by a previous item.
            if (displayMode == 1) {
                holder.container.setBackgroundResource(R.drawable.bg_item_night);
                holder.chapter.setBackgroundResource(R.drawable.bg_tag_night);
                holder.title.setTextColor(activity.getResources().getColor(R.color.colorOrange));
            } else {
                holder.container.setBackgroundResource(R.drawable.bg_item);
                holder.chapter.setBackgroundResource(R.drawable.bg_tag);
                holder.title.setTextColor(activity.getResources().getColor(R.color.colorBlue));
            }

            // The label view is made visible on every bind before its text is set.
            holder.server.setVisibility(View.VISIBLE);

            // The first true flag picks the label, tested in this fixed order. For example, an
            // item with both isClip and isAnimeZ true shows "SV 0", and one with none of them set
            // shows "SV 1".
            if (item.isTopChart()) {
                holder.server.setText("SV 2");
            } else if (item.isClip()) {
                holder.server.setText("SV 0");
            } else if (item.isAnimeJapanese()) {
                holder.server.setText("SV 4");
            } else if (item.isTopAnime()) {
                holder.server.setText("SV 3");
            } else if (item.isAnimeBT()) {
                holder.server.setText("SV 5");
            } else if (item.isAnimeVN()) {
                holder.server.setText("SV 6");
            } else if (item.isAniVN()) {
                holder.server.setText("SV 7");
            } else if (item.isAnimeFilm()) {
                holder.server.setText("SV 8");
            } else if (item.isAnimeZ()) {
                holder.server.setText("SV 9");
            } else if (item.isAnimeS9()) {
                holder.server.setText("SV 10");
            } else if (item.isAnimeX()) {
                holder.server.setText("SV 11");
            } else if (item.isAnimeYT()) {
                holder.server.setText("SV 12");
            } else if (item.isMovie4u()) {
                holder.server.setText("SV 13");
            } else if (item.isVideo()) {
                holder.server.setText("SV 14");
            } else if (item.isAniTrailer()) {
                holder.server.setText("SV 15");
            } else if (item.isAniBil()) {
                holder.server.setText("SV 16");
            } else if (item.isAniBat()) {
                holder.server.setText("SV 17");
            } else if (item.isAniSubHd()) {
                holder.server.setText("SV 18");
            } else if (item.isAniHd()) {
                holder.server.setText("SV 19");
            } else {
                holder.server.setText("SV 1");
            }

            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The item is fetched from the list when tapped, not when bound; the size
                    // check keeps that fetch in range if the list has shrunk.
                    if (items.size() > position) {
                        listener.onVideoFavorite(items.get(position));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps the item_movie views by id. chapMovie serves as the chapter tag here, and the layout's
     * time view is not looked up.
     */
    public class MovieListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView chapter;
        public TextView server;
        public ImageView image;
        public LinearLayout container;

        public MovieListViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.nameMovie);
            server = itemView.findViewById(R.id.svName);
            chapter = itemView.findViewById(R.id.chapMovie);
            image = itemView.findViewById(R.id.imgMovie);
            container = itemView.findViewById(R.id.lnMovie);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
