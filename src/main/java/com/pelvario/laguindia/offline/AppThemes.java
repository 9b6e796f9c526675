/*
 * Resolves the app's display name in two steps: getLanguageId always returns the app_name string
 * id, and getAppName turns any string id into text through the given context, so callers chain the
 * two.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;

/**
 * The app's name in the user's language, used where a text falls back to the app.
 */
public final class AppThemes {

    private AppThemes() {
    }

    /**
     * @return the id of the string that names the app; the resources pick the user's language
     */
    public static int getLanguageId(Context context) {
        return R.string.app_name;
    }

    /**
     * @param languageId a value from getLanguageId
     * @return the app's name
     */
    public static String getAppName(Context context, int languageId) {
        return context.getString(languageId);
    }
}
