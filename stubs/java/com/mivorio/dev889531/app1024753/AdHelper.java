package com.mivorio.dev889531.app1024753;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens show banners from. The ad SDK is an outside service and
 * is not part of this project; this stand-in shows no ads: it empties and hides the ad area so the
 * screens run without it. Replace this file with the real ad wrapper to show ads.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Stand-in: removes the ad area's content and hides it. */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Stand-in: nothing to refresh. */
    public static void refresh() {
    }
}
