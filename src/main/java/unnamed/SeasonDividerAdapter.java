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

public class SeasonDividerAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference; content changes need the caller to notify the adapter.
     */
    private ArrayList<Season> seasons; // Danh sách các Season để hiển thị
    private Activity activity; // Activity hiện tại
    private ListItemListener listener; // Bộ lắng nghe khi người dùng nhấn vào từng mục

    private SharedPreferences preferences; // Truy xuất cài đặt giao diện
    /**
     * Read once when the adapter is built; only 1 selects night mode.
     */
    private int displayMode; // Chế độ hiển thị: Sáng/Tối

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType); // Tạo ViewHolder mới
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SeasonDividerViewHolder) holder, position); // Gán dữ liệu lên view
    }

    @Override
    public int getItemCount() {
        return seasons.size(); // Trả về số lượng item
    }

    // Constructor: khởi tạo danh sách, activity và listener
    public SeasonDividerAdapter(Activity activity, ArrayList<Season> seasons, ListItemListener listener) {
        this.activity = activity;
        this.seasons = seasons;
        this.listener = listener;
        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0); // Lấy cài đặt chế độ hiển thị
    }

    // Tạo view holder cho mỗi item
    public SeasonDividerViewHolder createHolder(ViewGroup parent, int viewType) {
        // Shares item_season with SeasonAdapter; this holder additionally needs R.id.viewSpace in
        // that layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_season, parent, false);

        return new SeasonDividerViewHolder(view);
    }

    // Gán dữ liệu của Season vào ViewHolder
    public void bindHolder(SeasonDividerViewHolder holder, final int position) {
        final Season season = seasons.get(position);

        // Gán tiêu đề và số tập
        holder.titleText.setText(season.getName());
        // getChapter is shown as the subtitle text as-is.
        holder.subText.setText(season.getChapter());

        // Xử lý chế độ sáng/tối
        if (displayMode == 1) {
            // Chế độ tối
            holder.layout.setBackgroundResource(R.drawable.bg_item_night);
            holder.divider.setVisibility(View.GONE);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            holder.subText.setTextColor(activity.getResources().getColor(R.color.colorGray));
        } else {
            // Chế độ sáng
            holder.layout.setBackgroundResource(R.drawable.bg_item_anime);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.colorText));
            holder.subText.setTextColor(activity.getResources().getColor(R.color.colorSubText));
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Gán sự kiện nhấn vào từng Season
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the callback if the list no longer has this position.
                if (seasons.size() > position) {
                    // Both the Season and its position are reported, since the caller may need the
                    // index.
                    listener.onItemClick(seasons.get(position), position); // Gửi phản hồi khi bấm vào item
                }
            }
        });
    }

    // ViewHolder chứa các thành phần UI trong mỗi dòng của danh sách
    public class SeasonDividerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView subText;         // Văn bản mô tả phụ
        public TextView titleText;       // Tiêu đề chính
        public LinearLayout layout;      // Bố cục bao quanh mỗi item
        public View divider;             // Đường phân cách giữa các dòng

        public SeasonDividerViewHolder(View itemView) {
            super(itemView);
            // Ánh xạ các view từ layout
            subText = itemView.findViewById(R.id.subSeason);
            titleText = itemView.findViewById(R.id.titleSeason);
            layout = itemView.findViewById(R.id.lnSeason);
            divider = itemView.findViewById(R.id.viewSpace);
        }

        @Override
        public void onClick(View view) {
            // Không xử lý click ở đây, click được thiết lập ở bindHolder
        }
    }
}
