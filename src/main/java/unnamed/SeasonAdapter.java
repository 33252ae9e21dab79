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

public class SeasonAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference; edits by the caller need a notify to appear.
     */
    private ArrayList<ChapterRange> seasons; // Danh sách các mùa (ChapterRange)
    private Activity activity; // Activity hiện tại
    private DataLoadListener listener; // Listener xử lý khi người dùng chọn một mùa

    private SharedPreferences preferences; // Truy cập thiết lập đã lưu
    /**
     * Fixed at construction from "display_mode"; 1 is night, any other value day.
     */
    private int displayMode; // Chế độ hiển thị: ban ngày hoặc ban đêm

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Cast is valid only because createHolder always builds SeasonViewHolder.
        bindHolder((SeasonViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    // Khởi tạo adapter
    public SeasonAdapter(Activity activity, ArrayList<ChapterRange> seasons, DataLoadListener listener) {
        this.activity = activity;
        this.seasons = seasons;
        this.listener = listener;

        preferences = activity.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        displayMode = preferences.getInt("display_mode", 0); // Lấy chế độ hiển thị
    }

    // Tạo view holder cho từng item
    public SeasonViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_season, parent, false);

        return new SeasonViewHolder(itemView);
    }

    // Gán dữ liệu cho từng item
    public void bindHolder(SeasonViewHolder holder, final int position) {
        final ChapterRange season = seasons.get(position); // Lấy mùa tại vị trí

        holder.titleText.setText(season.getName()); // Hiển thị tên mùa
        // Shows the chapter range, e.g. start 1 and end 12 give "1 - 12"; values are concatenated
        // as they come.
        holder.subText.setText(season.getStartChap() + " - " + season.getEndChap());

        // Đổi giao diện dựa vào chế độ hiển thị
        if (displayMode == 1) {
            // Ban đêm
            holder.layout.setBackgroundResource(R.drawable.bg_item_night);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            holder.subText.setTextColor(activity.getResources().getColor(R.color.colorGray));
        } else {
            // Ban ngày
            holder.layout.setBackgroundResource(R.drawable.bg_item_anime);
            holder.titleText.setTextColor(activity.getResources().getColor(R.color.colorText));
            holder.subText.setTextColor(activity.getResources().getColor(R.color.colorSubText));
        }

        // Gán sự kiện khi người dùng nhấn vào item
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a position beyond a list that shrank after binding.
                if (seasons.size() > position) {
                    // The whole ChapterRange is passed back, not its index.
                    listener.onDataReady(seasons.get(position)); // Truyền dữ liệu về listener
                }
            }
        });
    }

    // ViewHolder giữ tham chiếu đến các view trong item_season.xml
    public class SeasonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView subText;         // Hiển thị khoảng tập
        public TextView titleText;       // Hiển thị tên mùa
        public LinearLayout layout;      // Layout riêng của mỗi item

        public SeasonViewHolder(View itemView) {
            super(itemView);
            // Ánh xạ view
            subText = itemView.findViewById(R.id.subSeason);
            titleText = itemView.findViewById(R.id.titleSeason);
            layout = itemView.findViewById(R.id.lnSeason);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
