// Stand-in for cn.jzvd.JZVideoPlayerStandard of the app's JiaoZiVideoPlayer 6.2 fork (not served): the
// player with the standard layout; everything else is in the JZVideoPlayer stand-in.
package cn.jzvd;

import android.content.Context;
import android.util.AttributeSet;

import com.otakuteam.animevietsub.R;

public class JZVideoPlayerStandard extends JZVideoPlayer {
    public JZVideoPlayerStandard(Context context) {
        super(context);
    }

    public JZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_standard;
    }
}
