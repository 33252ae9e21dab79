// Stand-in for the StartApp SDK's interstitial (not served here): loads and shows nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public enum AdMode {
        AUTOMATIC
    }

    public StartAppAd(Context context) {
    }

    public boolean loadAd(AdMode mode) {
        return false;
    }

    public boolean showAd() {
        return false;
    }

    public void onBackPressed() {
    }
}
