// Stand-in for the StartApp SDK's banner view (not served here): an empty view that reports that no ad came.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Activity activity, BannerListener listener) {
        super(activity);
        post(() -> listener.onFailedToReceiveAd(this));
    }
}
