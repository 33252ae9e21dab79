package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MoviePagerAdapter extends PagerAdapter {

    private Activity activity;
    private List<MediaItem> movies;

    public MoviePagerAdapter(Activity activity, List<MediaItem> movies) {
        this.activity = activity;
        this.movies = movies;
    }

    @Override
    public int getCount() {
        // Null list throws; an empty list gives a pager with no pages.
        return movies.size(); // Lấy số lượng phim để khởi tạo các trang
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the container explicitly below.
        View view = inflater.inflate(R.layout.item_view_pager, container, false); // Tạo view cho mỗi trang

        // Các phần tử giao diện
        ImageView imageView = view.findViewById(R.id.imageView); // Ảnh bìa phim
        TextView tvName = view.findViewById(R.id.tvName); // Tên phim
        TextView tvTime = view.findViewById(R.id.tvTime); // Tập phim
        TextView tvDesc = view.findViewById(R.id.tvDesc); // Mô tả ngắn

        // Gán dữ liệu cho các phần tử giao diện
        final MediaItem movie = movies.get(position);
        // Uses the cover image, not getImage; with no cover the view keeps the layout's own
        // drawable.
        if (movie.getCover() != null && !movie.getCover().isEmpty()) {
            Picasso.get().load(movie.getCover()).placeholder(R.drawable.bg_item_enable)
                    .error(R.drawable.bg_item_enable).fit().centerCrop().into(imageView); // Tải ảnh bìa
        }

        tvName.setText(movie.getName()); // Cập nhật tên phim
        tvTime.setText(movie.getChapter()); // Cập nhật tập
        tvDesc.setText(movie.getDescription()); // Cập nhật mô tả

        // Sự kiện khi nhấp vào ảnh
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openVideoDetail(activity, movie); // Mở chi tiết phim
            }
        });

        // Thêm vào container
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Assumes item_view_pager has a LinearLayout root; another root type would make this cast
        // throw.
        container.removeView((LinearLayout) object); // Xóa trang khi không cần thiết
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object; // Kiểm tra view có phải từ đối tượng không
    }
}
