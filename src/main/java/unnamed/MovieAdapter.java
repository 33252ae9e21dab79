/*
 * Binds media items to cards showing a name, a year tag, a poster, a chapter line and a label
 * picked from the item's flags. A display mode read from shared preferences sets the styling. The
 * mode is read once in the constructor, so a change in preferences shows only in an adapter built
 * afterwards. A tap on a card hands the item to the listener's onVideoFavorite.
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

public class MovieAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<MediaItem> items;
    private VideoActionListener listener;
    private int displayMode;
    private SharedPreferences prefs;

    public MovieAdapter(Activity activity, List<MediaItem> items, VideoActionListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        prefs = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // Any value other than 1, including the default 0 when the key is missing, gives the day
        // styling in bindItem.
        displayMode = prefs.getInt("display_mode", 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MovieViewHolder) holder, position);
    }

    public MovieViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie, parent, false);
        return new MovieViewHolder(itemView);
    }

    public void bindItem(MovieViewHolder holder, final int position) {
        MediaItem item = items.get(position);
        holder.name.setText(item.getName());
        // The year tag is hidden for a null or empty year. Because holders are reused, it is made
        // visible again on bind when a later item has a year.
        if(item.getYear()!=null&&!item.getYear().isEmpty()){
            holder.year.setVisibility(View.VISIBLE);
            holder.year.setText(item.getYear());
            holder.year.setBackgroundResource(R.drawable.bg_tag_year);
        }else {
            holder.year.setVisibility(View.GONE);
        }

        // When there is no image URL, any pending load is cancelled and the placeholder is shown.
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

        // The chapter line appears only for items whose isAnimeJapanese is true; its text is the
        // chapter value, a space, then the minus string resource.
        if (item.isAnimeJapanese()) {
            holder.time.setVisibility(View.VISIBLE);
            String timeInfo = item.getChapter() + " " + activity.getResources().getString(R.string.minus);
            holder.time.setText(timeInfo);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // The checks run in this order and the first true flag decides the label, so an item that
        // is both isTopChart and isAnimeJapanese shows "SV 2", and an item with no flag set falls
        // to "SV 1". Reordering the branches changes the label of any item with several flags set.
        if (item.isTopChart()) {
            holder.serverName.setText("SV 2");
        } else if (item.isClip()) {
            holder.serverName.setText("SV 0");
        } else if (item.isAnimeJapanese()) {
            holder.serverName.setText("SV 4");
        } else if (item.isTopAnime()) {
            holder.serverName.setText("SV 3");
        } else if (item.isAnimeBT()) {
            holder.serverName.setText("SV 5");
        } else if (item.isAnimeVN()) {
            holder.serverName.setText("SV 6");
        } else if (item.isAniVN()) {
            holder.serverName.setText("SV 7");
        } else if (item.isAnimeFilm()) {
            holder.serverName.setText("SV 8");
        } else if (item.isAnimeZ()) {
            holder.serverName.setText("SV 9");
        } else if (item.isAnimeS9()) {
            holder.serverName.setText("SV 10");
        } else if (item.isAnimeX()) {
            holder.serverName.setText("SV 11");
        } else if (item.isAnimeYT()) {
            holder.serverName.setText("SV 12");
        } else if (item.isMovie4u()) {
            holder.serverName.setText("SV 13");
        } else if (item.isVideo()) {
            holder.serverName.setText("SV 14");
        } else if (item.isAniTrailer()) {
            holder.serverName.setText("SV 15");
        } else if (item.isAniBil()) {
            holder.serverName.setText("SV 16");
        } else if (item.isAniBat()) {
            holder.serverName.setText("SV 17");
        } else if (item.isAniSubHd()) {
            holder.serverName.setText("SV 18");
        } else if (item.isAniHd()) {
            holder.serverName.setText("SV 19");
        } else {
            holder.serverName.setText("SV 1");
        }

        // Night mode replaces the year tag background even when the tag is hidden. The day branch
        // leaves the bg_tag_year background from the year check in place.
        if (displayMode == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.year.setBackgroundResource(R.drawable.bg_tag_night);
            holder.name.setTextColor(activity.getResources().getColor(R.color.colorOrange));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item);
            holder.name.setTextColor(activity.getResources().getColor(R.color.colorBlue));
        }
        // The listener is rebuilt on each bind with that bind's position; the size check skips the
        // call if the list has since shrunk below it.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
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
     * Holds the item_movie views. The year field is bound to the chapMovie view, which
     * MovieListAdapter uses for the chapter instead.
     */
    public class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public TextView time;
        public TextView year;
        public TextView serverName;
        public ImageView image;
        public LinearLayout container;

        public MovieViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameMovie);
            serverName = itemView.findViewById(R.id.svName);
            year = itemView.findViewById(R.id.chapMovie);
            time = itemView.findViewById(R.id.timeMovie);
            image = itemView.findViewById(R.id.imgMovie);
            container = itemView.findViewById(R.id.lnMovie);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
