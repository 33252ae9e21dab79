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

public class VideoAdapter extends RecyclerView.Adapter {
    private ArrayList<MediaItem> videos; // Danh sách video hiển thị
    private Activity activity; // Activity hiện tại
    private VideoActionListener listener; // Listener xử lý hành động khi người dùng chọn video
    private SharedPreferences preferences; // Truy xuất cấu hình
    private int displayMode; // Chế độ hiển thị (0: sáng, 1: tối)
    /**
     * Only 1 selects the horizontal layout; every other value falls back to item_video.
     */
    private int layoutType; // Loại layout hiển thị (1: ngang)

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType); // Tạo ViewHolder
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoViewHolder) holder, position); // Gán dữ liệu vào view
    }

    @Override
    public int getItemCount() {
        // Null list throws; pass an empty list for no rows.
        return videos.size(); // Trả về số lượng item
    }

    // Constructor khởi tạo adapter
    public VideoAdapter(Activity activity, ArrayList<MediaItem> videos, 
            int layoutType, VideoActionListener listener) {
        this.activity = activity;
        this.videos = videos;
        this.layoutType = layoutType;
        this.listener = listener;
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0); // Lấy chế độ hiển thị
    }

    // Tạo ViewHolder mới cho từng item
    public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflate layout dọc
        View verticalView = inflater.inflate(R.layout.item_video, parent, false);

        // Chọn layout phù hợp dựa vào loại hiển thị
        View itemView = (layoutType == 1)
                ? inflater.inflate(R.layout.item_video_horizontal, parent, false)
                : verticalView;

        return new VideoViewHolder(itemView);
    }

    // Gán dữ liệu vào ViewHolder
    public void bindHolder(VideoViewHolder holder, final int position) {
        final MediaItem item = videos.get(position); // Lấy video tại vị trí

        holder.nameText.setText(item.getName()); // Gán tên video
        holder.titleText.setText(item.getTitle()); // Gán tiêu đề
        // getView is set directly as text; it must be a String or it is taken as a resource id.
        holder.viewCountText.setText(item.getView()); // Gán lượt xem

        // Tải ảnh nếu có
        if (item.getImage() != null && !item.getImage().isEmpty()) {
            Picasso.get()
                    .load(item.getImage())
                    .placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable)
                    .fit()
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.bg_item_enable);
        }

        // Thiết lập màu sắc theo chế độ hiển thị (tối hoặc sáng)
        if (displayMode == 1) {
            holder.layout.setBackgroundResource(R.drawable.bg_item_night);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorGray));
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_item_anime);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.colorText));
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorSubText));
        }

        // Gán sự kiện click cho từng video
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prevents a call for a position that no longer exists after the list shrank.
                if (videos.size() > position) {
                    listener.onVideoPlay(videos.get(position)); // Gọi listener
                }
            }
        });
    }

    // ViewHolder chứa các view trong item_video hoặc item_video_horizontal
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleText; // Tiêu đề
        public TextView nameText; // Tên video
        public TextView viewCountText; // Lượt xem
        public ImageView imageView; // Ảnh preview
        public LinearLayout layout; // Bố cục tổng thể của item

        public VideoViewHolder(View itemView) {
            super(itemView);
            // Ánh xạ các view
            titleText = itemView.findViewById(R.id.titleVideo);
            nameText = itemView.findViewById(R.id.nameVideo);
            viewCountText = itemView.findViewById(R.id.viewVideo);
            imageView = itemView.findViewById(R.id.imgVideo);
            layout = itemView.findViewById(R.id.lnVideo);
        }

        @Override
        public void onClick(View view) {
            // Không xử lý click ở đây (được xử lý trong bindHolder)
        }
    }
}
