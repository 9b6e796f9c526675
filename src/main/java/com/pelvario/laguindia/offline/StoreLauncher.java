/*
 * Fixes every store question to a single-store answer and opens store pages: the four query
 * methods ignore their arguments, so callers' branches on them always go the same way, and
 * openMarket is the only method with behaviour.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages for the Market* links. This build is for Google Play only, so the Amazon and
 * alternate-store paths of the callers are never taken.
 */
public final class StoreLauncher {
    
    private StoreLauncher() {
    }
    
    /** Whether this is an Amazon Appstore build: never. */
    public static boolean isAmazon() {
        return false;
    }
    
    /** Whether this build is for an alternate store: never. */
    public static boolean isAlternateStore() {
        return false;
    }
    
    /** Amazon id for a store sublink; this build has none, so "". */
    public static String getAmazonId(String sublink) {
        return "";
    }
    
    /** Alternate-store link for a store sublink; this build has none, so null. */
    public static String getAlternateStoreLink(Context context, String sublink) {
        return null;
    }
    
    /**
     * Starts a VIEW intent for the store Uri, or for the web Uri where no activity handles the
     * store Uri (no store app installed).
     */
    public static void openMarket(Context context, String marketUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        // resolveActivity with flags 0 returns null when no activity handles the store Uri; the
        // same intent is then pointed at the web Uri, so exactly one activity start follows.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent.setData(Uri.parse(webUri));
        }
        context.startActivity(intent);
    }
}
