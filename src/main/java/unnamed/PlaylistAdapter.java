package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {

    // Danh sách các nhóm chapter (ChapterGroup)
    private ArrayList<ChapterGroup> playlists;

    // Listener nhận vị trí playlist được chọn
    private SliderControl listener;

    // Activity chứa adapter
    private Activity activity;

    // Mục đang được chọn
    private int selectedIndex = 0;

    // Truy cập preferences để đọc cài đặt
    private SharedPreferences preferences;

    // Chế độ hiển thị: sáng hoặc tối
    private int displayMode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PlaylistViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    // Khởi tạo adapter
    public PlaylistAdapter(Activity activity, ArrayList<ChapterGroup> playlists, SliderControl listener) {
        this.activity = activity;
        this.playlists = playlists;
        this.listener = listener;

        // Lấy chế độ hiển thị từ SharedPreferences
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0);
    }

    // Tạo view holder
    public PlaylistViewHolder createHolder(ViewGroup parent, int viewType) {
        // Sử dụng layout riêng cho playlist item
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false);

        return new PlaylistViewHolder(view);
    }

    // Gán dữ liệu vào view holder
    public void bindHolder(final PlaylistViewHolder holder, final int position) {
        final ChapterGroup playlist = playlists.get(position);

        // Gán tên hiển thị
        holder.nameText.setText(playlist.getName());

        // Gán số lượng tập trong playlist
        String subtitle = playlist.getChapterArrayList().size() + " videos";
        holder.subText.setText(subtitle);

        // Highlight item đang được chọn
        if (selectedIndex == position) {
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorBlue));
        } else {
            if (displayMode == 1) { // Nếu đang ở chế độ tối
                holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            } else {
                holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorText));
            }
        }

        // Đổi giao diện nền và màu chữ theo chế độ sáng/tối
        if (displayMode == 1) {
            holder.layout.setBackgroundResource(R.drawable.bg_item_playlist_night);
            holder.subText.setTextColor(activity.getResources().getColor(R.color.colorRecycleView));
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_item_playlist);
            holder.subText.setTextColor(activity.getResources().getColor(R.color.colorSubText));
        }

        // Xử lý khi người dùng nhấn chọn playlist
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playlists.size() > position) {
                    // The position is the clicked playlist index.
                    listener.onPositionSelected(position); // Gửi vị trí cho listener
                }
            }
        });
    }

    // Cập nhật vị trí được chọn
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }





    // ViewHolder cho item playlist
    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameText;               // Tên playlist
        public TextView subText;                // Số lượng video
        public LinearLayout layout;             // Khung bao quanh item

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            subText = itemView.findViewById(R.id.sub);
            layout = itemView.findViewById(R.id.lnPlaylist);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
