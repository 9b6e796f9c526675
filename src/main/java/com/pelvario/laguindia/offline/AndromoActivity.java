/*
 * Gives the app's screens a shared start-up. onCreate calls the subclass's setContentView() hook
 * first. If isToolbarEnabled() is true, it then installs the layout's toolbar as the action bar
 * and shows the Up arrow when isParentReachable() is true. Up finds its target through
 * findParentClass, which walks getParentClassNamesArray() by reflection. Subclasses turn features
 * on by overriding the hooks that return false, so with the defaults there is no toolbar, no Up
 * and no parent.
 */
package com.pelvario.laguindia.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * shows the layout's toolbar (id toolbar) as the action bar, and offers Up navigation to the
 * parent screen named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent exists, so that Up can lead there.
     */
    public static class ParentChecker {

        /**
         * @param activity the screen whose parents are checked
         * @param style    the UI style the caller is built for ("material"); the app has only
         *                 this style, so it does not change the answer
         * @return true if a class named in the screen's getParentClassNamesArray() exists
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The style argument is never read; the answer depends only on whether some parent
            // class name resolves.
            return findParentClass(activity) != null;
        }
    }

    /**
     * @return the first class named in getParentClassNamesArray() that exists, or null
     */
    static Class<?> findParentClass(AndromoActivity activity) {
        // Names are tried in array order and the first that loads wins: {"x.Missing",
        // "com.pelvario.laguindia.offline.Activity000"} yields Activity000. With the default empty
        // array the loop does not run and null is returned.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                // Only ClassNotFoundException moves on to the next name; any other error from
                // Class.forName leaves this method.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before the toolbar lookup below, because findViewById only finds views
        // of a layout that is already set.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow appears only when the subclass reports a reachable parent; the same
            // check guards Up in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // No swatch is taken from any image, so the screen keeps its theme's colours.
            onToolbarSwatchReady(-1, -1);
        }
    }

    /**
     * Sets the screen's layout; onCreate calls it before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * @return true to show the layout's toolbar (id toolbar) as the action bar
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Sets the toolbar's title.
     */
    public void setToolbarTitle(int titleRes) {
        // Uses the action bar that onCreate set from the toolbar.
        getSupportActionBar().setTitle(titleRes);
    }

    /**
     * Called once the toolbar is set with the colours taken from a swatch; -1 stands for none.
     *
     * @param toolbarSwatch the toolbar's background colour, or -1
     * @param swatchAccent  the colour for text and icons on it, or -1
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatchAccent) {
    }

    /**
     * Whether the screen colours the window itself; the screens here leave it to the theme.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether the screen shows one entry of a list; the screens here are lists.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return the class names of the screens Up may lead to, the first existing one is used
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * @return true to offer Up navigation to the parent screen
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** The screen's title for analytics; no analytics service is part of this app. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics; no analytics service is part of this app. */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Finishes the options menu after the screen has inflated its items.
     *
     * @param showMenuIcons whether overflow items show icons; the screens pass false, and no
     *                      icons are shown
     * @return true to show the menu
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenuIcons) {
        // The inflater and showMenuIcons are not read; the result is the platform's own answer for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the parent screen (brought to the front if it is running) and finishes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // findParentClass runs again here, so the first resolvable name in
            // getParentClassNamesArray() decides where Up leads.
            Intent intent = new Intent(this, findParentClass(this));
            // CLEAR_TOP drops the screens above an existing parent instance, and SINGLE_TOP lets
            // that instance take the intent instead of being recreated, so Up returns to it rather
            // than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is finished too, so Back from the parent does not come back here.
            finish();
            return true;
        }
        // Any other item, or Home when no parent is reachable, gets the platform's handling.
        return super.onOptionsItemSelected(item);
    }
}
