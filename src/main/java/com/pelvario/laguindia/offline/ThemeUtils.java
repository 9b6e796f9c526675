/*
 * Reads theme attributes two ways: resolveAttribute for resource ids, and obtainStyledAttributes
 * through readColor for every colour getter. getThemeColor combines a theme wrapper with
 * getTextColor, and the indicator helpers derive active and inactive colours from a base colour
 * without touching the theme.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a Context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id the theme attribute refers to, or 0 when the theme does not set it
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource; false from
        // resolveAttribute means the attribute is unset and gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the colour the theme attribute gives, or 0 when the theme does not set it
     */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /**
     * @return the context wrapped in the given theme, e.g. the toolbar's theme
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return the theme's primary text colour
     */
    public static int getTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return the theme's secondary text colour, or fallbackColor when the theme has none
     */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return readColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * @return the primary text colour of the given theme, e.g. the toolbar's
     */
    public static int getThemeColor(Context context, int themeRes) {
        return getTextColor(getThemedContext(context, themeRes));
    }

    /**
     * @return the colour of an active indicator on a background whose text is defaultColor: that colour
     */
    public static int getActiveColor(int defaultColor) {
        return defaultColor;
    }

    /**
     * @return a dimmer shade for inactive indicators: activeColor at 54 % of defaultColor's opacity
     */
    public static int getInactiveColor(int defaultColor, int activeColor) {
        // Keeps activeColor's RGB and sets alpha to defaultColor's alpha times 54, divided by 100,
        // truncated: 0xDE000000 and 0xFF2196F3 give 222 * 54 / 100 = 119, so 0x772196F3. The
        // unsigned shift keeps alpha in 0 to 255, and << binds after * and /.
        return (activeColor & 0x00FFFFFF) | ((defaultColor >>> 24) * 54 / 100 << 24);
    }

    private static int readColor(Context context, int attr, int fallbackColor) {
        // obtainStyledAttributes reads from the context's theme; getColor gives fallbackColor when
        // the attribute is unset, and recycle in finally returns the array even if getColor
        // throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
