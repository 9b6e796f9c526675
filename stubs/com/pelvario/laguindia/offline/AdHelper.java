package com.pelvario.laguindia.offline;

/*
 * STAND-IN for the ad service: no ad service can be had in this build (see README, "Stand-ins
 * (stubs/)"). It shows no ad; it only keeps the state its callers read, which stays DISABLED.
 */

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Static entry points the screens and InterstitialHelperBase call for ads.
 */
public final class AdHelper {

    private static int state = AdState.DISABLED;

    private AdHelper() {
    }

    /**
     * Would load a content ad into the container. The stand-in shows none and hides the empty
     * container (which may be null).
     */
    public static void loadAd(Context context, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the ad state after an interstitial was shown, skipped or finished.
     */
    public static void reset() {
        state = AdState.DISABLED;
    }

    /**
     * @return the ad state, one of the AdState constants (always DISABLED here)
     */
    public static int getState() {
        return state;
    }
}
