/*
 * Shows downloaded videos in a RecyclerView, one row per MediaItem in the list the caller passes
 * in. Each bound row shows the name and chapter, plus an optional formatted creation date and a
 * thumbnail read from a video file. The row is then styled for night or day from a display mode
 * read once at construction. Tapping a row sends the item to the VideoActionListener's
 * onVideoPlay. The options icon opens a popup menu whose entries go to the OnVideoClickListener's
 * onVideoClick or onVideoLongClick.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Date;

public class DownloadedVideoAdapter extends RecyclerView.Adapter<DownloadedVideoAdapter.DownloadedViewHolder> {
    public class DownloadedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout containerView;
        public ImageView thumbnailView, optionsButton;
        public TextView viewCountView, dateView;
        public TextView titleView;


        /**
         * Looks up the row's views by id once, so rebinding a recycled holder needs no further
         * findViewById calls.
         */
        public DownloadedViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.titleVideo);
            viewCountView = (TextView) itemView.findViewById(R.id.viewVideo);
            thumbnailView = (ImageView) itemView.findViewById(R.id.imgVideo);
            containerView = (LinearLayout)itemView.findViewById(R.id.lnVideo);
            optionsButton = (ImageView) itemView.findViewById(R.id.ivOption);
            dateView = (TextView) itemView.findViewById(R.id.dateVideo);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private Activity activity;
    private ArrayList<MediaItem> items;
    private VideoActionListener callback;
    private OnVideoClickListener menuCallback;
    private SharedPreferences preferences;
    /**
     * 1 means night styling and any other stored value means day, with 0 as the default when
     * unset. It is read only here, so a later preference change shows only in a new adapter.
     */
    private int displayMode;

    public DownloadedVideoAdapter(Activity activity, ArrayList<MediaItem> items, VideoActionListener callback, OnVideoClickListener menuCallback){
        this.activity = activity;
        // The list is held by reference, so a change made by the caller appears only after a
        // matching notify call on this adapter.
        this.items = items;
        this.callback = callback;
        this.menuCallback = menuCallback;
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    @Override
    public DownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_downloaded, parent, false);
        return new DownloadedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DownloadedViewHolder holder, final int position) {
        final MediaItem item = items.get(position);
        holder.titleView.setText(item.getName());
        holder.viewCountView.setText(item.getChapter());

        try {
            if(item.getDateCreate() != null && !item.getDateCreate().isEmpty()) {
                // The creation date is stored as text holding milliseconds since the epoch. It is
                // formatted in the device's default time zone as day/month/year with 24-hour time.
                Date date = new Date(Long.parseLong(item.getDateCreate()));
                holder.dateView.setText(DateFormat.format("dd/MM/yyyy HH:mm:ss", date).toString());
            }
            if(item.getCover() != null && !item.getCover().isEmpty()) {
                // The cover is treated as a local video file path and a small frame is decoded
                // from it. A null result clears the image.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.getCover(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                holder.thumbnailView.setImageBitmap(bitmap);
            }
        }catch (Exception e){}
        boolean nightMode = displayMode == 1;
        if(nightMode){
            holder.containerView.setBackgroundResource(R.drawable.bg_item_night);
            holder.optionsButton.setImageResource(R.drawable.ic_video_download_night);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        }else{
            holder.containerView.setBackgroundResource(R.drawable.bg_item_anime);
            holder.optionsButton.setImageResource(R.drawable.ic_video_download);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorText));
        }
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured at bind time. The size check avoids an
                // IndexOutOfBoundsException if the list shrank before the tap.
                if(items.size() > position) callback.onVideoPlay(items.get(position));
            }
        });
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(items.size() > position){
                    // The menu is anchored to this row's icon and is handed the bound position,
                    // not the item, so it looks the item up again when an entry is chosen.
                    showItemMenu(holder.optionsButton, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds a fresh popup on each tap. Play and delete entries forward the item at the given
     * position, with that position, to menuCallback.
     */
    private void showItemMenu(ImageView imageView, final int position){
        PopupMenu popupMenu = new PopupMenu(activity, imageView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_downloaded_option, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if(id == R.id.playItem){
                    menuCallback.onVideoClick(items.get(position), position);
                }else if(id == R.id.deleteItem){
                    menuCallback.onVideoLongClick(items.get(position), position);
                }else return onMenuItemClick(item);
                return true;
            }
        });
        popupMenu.show();
    }
}
