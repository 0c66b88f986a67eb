package com.evretec.cartoon.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the banner slot
 * stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout bannerLayout) {
    }

    static void refresh() {
    }
}
