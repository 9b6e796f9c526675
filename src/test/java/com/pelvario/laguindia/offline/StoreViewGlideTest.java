/*
 * Covers three unrelated pieces. First come the store links, which open the web page when nothing
 * handles market: links and the market uri when a store app does. Next is AspectRatioImageView's
 * measuring, on a 200×100 drawable whose 2:1 shape is kept while the width, or a fraction of a
 * chosen ancestor, sets the limits. Last is the decode format Glide takes from the app's module.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store links, AspectRatioImageView and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class StoreViewGlideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the link, then requires that an ACTION_VIEW activity was started and returns its data
     * uri; if nothing was started, getAction throws on null.
     */
    private Uri openedBy(Runnable link) {
        link.run();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    @Test
    public void launcherStoreRowsOpenPlayWebPageWithoutStoreApp() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The store rows are the last two in the launcher list: the app's details page, then the
        // developer page.
        int last = list.getCount() - 1;
        assertEquals(app.getString(R.string.Market211731_title), list.getItemAtPosition(last - 1));
        // No activity resolves market: here, so the row opens the http page instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.pelvario.laguindia.offline",
                openedBy(() -> list.performItemClick(null, last - 1, last - 1)).toString());
        assertEquals("http://play.google.com/store/apps/developer?id=Pelvario",
                openedBy(() -> list.performItemClick(null, last, last)).toString());
    }

    @Test
    public void storeAppGetsMarketUri() {
        Uri market = Uri.parse("market://details?id=com.pelvario.laguindia.offline");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "com.example.store.Details";
        // Registering a resolver for the exact market intent makes a store app appear installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        Activity a = Robolectric.buildActivity(Activity.class).get();
        // runIntent is given a bare Activity, and the start is read from the application shadow.
        assertEquals(market, openedBy(() -> new Market211731().runIntent(a)));
    }

    private static AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable d = new GradientDrawable();
        // An intrinsic size of 200×100 gives the drawable a 2:1 ratio, which the checks below rely
        // on.
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    @Test
    public void matchWidthTakesHeightFromDrawable() {
        AspectRatioImageView v = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "matchWidth").build());
        // An exact width of 300 with an unspecified height gives 300 × 100 / 200 = 150.
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void ratiosOfAncestorLimitBothSides() {
        AspectRatioImageView v = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "matchWidth|matchHeight")
                .addAttribute(R.attr.relativeToId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.25")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(v);
        // limits 100 wide (400 * 0.25) and 200 high (400 * 0.5): the 200x100 drawable scales by 0.5
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(50, v.getMeasuredHeight());
    }

    @Test
    public void withoutAncestorOfTheIdSpecLimitsHold() {
        AspectRatioImageView v = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "matchWidth")
                .addAttribute(R.attr.relativeToId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is the content of a real window, so the ancestor search has parents to walk.
        a.setContentView(v, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        // the walk passes the window's top view
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Only the spec counts: 300 wide gives 150 high, the same result as with no ratio.
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void glideTakesModuleDecodeFormat() throws Exception {
        // getDecodeFormat is private, so it is read reflectively from the Glide instance the app's
        // module configured.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}
