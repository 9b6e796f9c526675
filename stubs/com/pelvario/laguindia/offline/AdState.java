/*
 * Four int ad state codes, 0 to 3.
 */
package com.pelvario.laguindia.offline;

/*
 * STAND-IN for the ad service's state codes: no ad service is part of this build (see README,
 * "Stand-ins (stubs/)"). Only the codes its callers compare with.
 */

/**
 * Ad states, as returned by InterstitialHelperBase.getState().
 */
public final class AdState {

    /** An ad is being loaded. */
    public static final int LOADING = 0;

    /** An ad is loaded and may be shown. */
    public static final int CAN_SHOW = 1;

    /** The ad service is being asked whether an ad may be shown. */
    public static final int ENQUIRING = 2;

    /** Ads are off; nothing is loaded or shown. */
    public static final int DISABLED = 3;

    private AdState() {
    }
}
