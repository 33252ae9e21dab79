package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

public class ChapterAdapter2 extends RecyclerView.Adapter {

    private ArrayList<Episode> chapters; // Danh sách các tập từ phim/series
    private VideoItemListener listener; // Bộ lắng nghe sự kiện chọn tập
    private Activity activity;

    /**
     * Only affects how rows are drawn; changing it does not notify the adapter, so callers must
     * refresh the list themselves.
     */
    private int selectedIndex; // Vị trí của tập đang được chọn
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChapterViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    public ChapterAdapter2(Activity activity, ArrayList<Episode> chapters, VideoItemListener listener) {
        this.activity = activity;
        this.chapters = chapters; // Gán dữ liệu vào adapter
        this.listener = listener; // Gán bộ lắng nghe sự kiện
        // Starts at 0 so the first episode is highlighted even before any selection; with an empty
        // list nothing matches.
        this.selectedIndex = 0; // Mặc định chọn tập đầu tiên
    }

    // Tạo ViewHolder mới khi một item xuất hiện
    public ChapterViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page, parent, false); // Inflate layout cho từng tập
        return new ChapterViewHolder(view); // Trả về ViewHolder
    }

    // Gán dữ liệu cho từng item tại vị trí cụ thể
    public void bindHolder(ChapterViewHolder holder, final int position) {
        Episode chapter = chapters.get(position); // Lấy dữ liệu tập hiện tại

        holder.titleText.setText(chapter.getName()); // Hiển thị tên tập

        // Đổi màu nền item nếu là tập đang được chọn
        if (selectedIndex == position) {
            holder.layout.setBackgroundResource(R.drawable.bg_chapter);
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_chapter_normal);
        }

        // Gắn sự kiện click cho từng item
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks for positions past the end of a shrunk list.
                if (chapters.size() > position) {
                    // Only the Episode is reported; selectedIndex is not changed here, so the
                    // caller must call setSelectedIndex and refresh.
                    listener.onItemSelected(chapters.get(position)); // Gửi đối tượng Episode về listener
                }
            }
        });
    }

    // ViewHolder là lớp giữ tham chiếu đến các thành phần UI trong item_page.xml
    public class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleText;         // Hiển thị tên tập
        public LinearLayout layout;        // Khung layout của từng item

        public ChapterViewHolder(View itemView) {
            super(itemView);
            // Ánh xạ các view từ layout item_page.xml
            titleText = itemView.findViewById(R.id.name);
            layout = itemView.findViewById(R.id.lnChapter);
        }

        @Override
        public void onClick(View view) {
        }
    }

    // Đặt vị trí item đang được chọn
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }


}
