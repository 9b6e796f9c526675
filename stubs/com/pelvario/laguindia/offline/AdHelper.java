/*
 * loadAd only hides the given container; reset does nothing.
 */
package com.pelvario.laguindia.offline;

/*
 * STAND-IN for the ad service: no ad service can be had in this build (see README, "Stand-ins
 * (stubs/)"). It shows no ad and keeps no state (no caller reads any).
 */

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Static entry points the screens and InterstitialHelperBase call for ads.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a content ad into the container. The stand-in shows none and hides the empty
     * container.
     */
    public static void loadAd(Context context, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    /**
     * Would reset the ad state after an interstitial was shown, skipped or finished; the
     * stand-in has no state, so it does nothing.
     */
    public static void reset() {
    }
}
