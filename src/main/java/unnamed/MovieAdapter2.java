/*
 * Shows a list of media items as cards in a RecyclerView and reports a tapped item to a
 * VideoActionListener through onVideoFavorite. The light or dark theme is read once from shared
 * preferences in the constructor and then applied on every bind, so a theme change only shows up
 * in a newly built adapter. Each bind sets every styled property in both branches of its
 * conditions, because holders are recycled and would otherwise keep values from an earlier item.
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

// MovieAdapter2: hiển thị danh sách phim
public class MovieAdapter2 extends RecyclerView.Adapter {

    /**
     * Kept as the reference passed in, so the count and the click lookups follow any later changes
     * the caller makes to this list.
     */
    private List<MediaItem> movies;
    private Activity activity;

    private SharedPreferences preferences;
    private int displayMode;

    private VideoActionListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        bindHolder((MovieViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    // Constructor
    public MovieAdapter2(Activity activity, List<MediaItem> movies, VideoActionListener listener) {
        this.activity = activity;
        this.movies = movies;
        this.listener = listener;

        // Đọc cài đặt giao diện (chế độ sáng/tối)
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        // A missing key yields 0, the light theme; bindHolder treats only 1 as dark, so any other
        // stored number also gives the light styles.
        displayMode = preferences.getInt("display_mode", 0);
    }

    // Tạo giao diện từng dòng phim
    public MovieViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_movie, parent, false);
        return new MovieViewHolder(itemView);
    }

    // Gán dữ liệu phim lên giao diện
    public void bindHolder(MovieViewHolder holder, final int position) {
        final MediaItem movie = movies.get(position);
        holder.nameText.setText(movie.getName());

        // Tập hoặc năm phát hành
        if (movie.getChapter() != null && !movie.getChapter().isEmpty()) {
            holder.chapterText.setText(movie.getChapter());
            holder.chapterText.setBackgroundResource(R.drawable.bg_tag);
        } else {
            // A null or empty chapter falls back to the year, e.g. a chapter of "" shows getYear()
            // on bg_tag_year; in dark mode this background is later replaced by bg_tag_night.
            holder.chapterText.setText(movie.getYear());
            holder.chapterText.setBackgroundResource(R.drawable.bg_tag_year);
        }

        // Ảnh bìa phim
        if (movie.getImage() != null && !movie.getImage().isEmpty()) {
            Picasso.get()
                    .load(movie.getImage())
                    .placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable)
                    .fit()
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            // Cancelling first stops a load started for the item this recycled view showed before
            // from finishing later and replacing the placeholder.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.bg_item_enable);
        }

        // Thời lượng (phút)
        if (movie.isAnimeJapanese()) {
            holder.timeText.setVisibility(View.VISIBLE);
            // The text is the chapter value, a space, then the minus string resource; the view is
            // hidden for any other kind, and the explicit VISIBLE above restores it on a recycled
            // holder that was hidden earlier.
            String timeInfo = movie.getChapter() + " " + activity.getResources().getString(R.string.minus);
            holder.timeText.setText(timeInfo);
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        // Ghi tên server (SV 0 – SV 19) tùy loại phim
        if (movie.isTopChart()) {
            // The first true flag in this chain decides the label, so order matters: an item that
            // is both top chart and clip shows "SV 2", and one with no flag set falls through to
            // "SV 1".
            holder.svText.setText("SV 2");
        } else if (movie.isClip()) {
            holder.svText.setText("SV 0");
        } else if (movie.isAnimeJapanese()) {
            holder.svText.setText("SV 4");
        } else if (movie.isTopAnime()) {
            holder.svText.setText("SV 3");
        } else if (movie.isAnimeBT()) {
            holder.svText.setText("SV 5");
        } else if (movie.isAnimeVN()) {
            holder.svText.setText("SV 6");
        } else if (movie.isAniVN()) {
            holder.svText.setText("SV 7");
        } else if (movie.isAnimeFilm()) {
            holder.svText.setText("SV 8");
        } else if (movie.isAnimeZ()) {
            holder.svText.setText("SV 9");
        } else if (movie.isAnimeS9()) {
            holder.svText.setText("SV 10");
        } else if (movie.isAnimeX()) {
            holder.svText.setText("SV 11");
        } else if (movie.isAnimeYT()) {
            holder.svText.setText("SV 12");
        } else if (movie.isMovie4u()) {
            holder.svText.setText("SV 13");
        } else if (movie.isVideo()) {
            holder.svText.setText("SV 14");
        } else if (movie.isAniTrailer()) {
            holder.svText.setText("SV 15");
        } else if (movie.isAniBil()) {
            holder.svText.setText("SV 16");
        } else if (movie.isAniBat()) {
            holder.svText.setText("SV 17");
        } else if (movie.isAniSubHd()) {
            holder.svText.setText("SV 18");
        } else if (movie.isAniHd()) {
            holder.svText.setText("SV 19");
        } else {
            holder.svText.setText("SV 1");
        }

        // Thay đổi theme tối / sáng
        if (displayMode == 1) {
            holder.layout.setBackgroundResource(R.drawable.bg_item_night);
            // Runs after the tag background chosen above, so in dark mode every tag gets
            // bg_tag_night whatever its content; in light mode the chapter or year background
            // stays.
            holder.chapterText.setBackgroundResource(R.drawable.bg_tag_night);
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorOrange));
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_item);
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorBlue));
        }

        // Click vào phim → gọi listener
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured when the row is bound; the size check skips the
                // callback if the list has since shrunk below it, avoiding an out-of-range get.
                if (movies.size() > position) {
                    listener.onVideoFavorite(movies.get(position));
                }
            }
        });
    }

    // ----------------------------------------------------------
    // ViewHolder đại diện cho một item phim
    // ----------------------------------------------------------
    public class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText;
        public TextView chapterText;
        public TextView svText;
        public TextView timeText;
        public ImageView imageView;
        public LinearLayout layout;

        public MovieViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.nameMovie);
            chapterText = (TextView) itemView.findViewById(R.id.chapMovie);
            svText = (TextView) itemView.findViewById(R.id.svName);
            timeText = (TextView) itemView.findViewById(R.id.timeMovie);
            imageView = (ImageView) itemView.findViewById(R.id.imgMovie);
            layout = (LinearLayout) itemView.findViewById(R.id.lnMovie);
        }

        /**
         * Left empty; taps are handled by the listener set on layout in bindHolder.
         */
        @Override
        public void onClick(View view) {
        }
    }
}
