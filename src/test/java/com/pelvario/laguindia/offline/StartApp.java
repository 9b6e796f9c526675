/*
 * Opens the launcher and then the Audio256239 screen through ScreenHost, the way the start command
 * runs the app. It walks the shown views of the window for their texts, writes them to stdout and
 * start.txt, and draws the window into start.png in the build folder. NATIVE graphics mode renders
 * real pixels instead of a blank bitmap. The qualifiers fix a 360×640 dp xhdpi screen, and the
 * test passes only if the screen's title appears among the collected texts.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"): Robolectric hosts the app. The launcher starts, a tap on
 * the Audio256239 row opens that screen; its texts go to stdout and start.txt, a picture of its
 * window to start.png, both in the build folder (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // open takes the full launcher path, so the screen starts with the intent a tap would
        // send.
        Audio256239 screen = new ScreenHost().open(Audio256239.class);
        View window = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        // The walk starts at the decor view, so toolbar texts are included along with the content.
        collectTexts(window, texts);
        System.out.print(texts);

        // Maven passes -DbuildDir=... on to the tests; the default build folder is target/.
        File buildDir = new File(System.getProperty("buildDir", "target"));
        Files.write(new File(buildDir, "start.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        // The bitmap has the window's laid-out size; at xhdpi, 1 dp is 2 px.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(new File(buildDir, "start.png"))) {
            // PNG is lossless, so the quality of 100 has no effect on it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The collected texts serve as the failure message, so a failing run shows what was on
        // screen.
        assertTrue(texts.toString(), texts.indexOf(screen.getString(R.string.Audio256239_activity_title)) >= 0);
    }

    /** Appends the text of every shown TextView, one a line. */
    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view stops the walk for its whole subtree, so texts inside hidden groups are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
