/*
 * Checks two screen helpers: TimeFormat's text for a millisecond count and BlinkHelper's repeating
 * callback on the main looper, which the Robolectric shadow drives.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the screens' helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void timeFormatShowsHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65,999 ms is cut down to 65 whole seconds, which shows as 1:05; the remainder is
        // dropped, not rounded.
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        // 36,123,000 ms is 10 h 2 min 3 s; the hours field is not padded, while minutes and
        // seconds are.
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }

    @Test
    public void blinkHelperRunsEveryHalfSecondUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        BlinkHelper blink = new BlinkHelper(runs::incrementAndGet);
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Three runs in 1,600 ms at a 500 ms period imply runs at 500, 1,000 and 1,500 ms, so the
        // first run comes one period after start, not at once.
        assertEquals(3, runs.get());
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After stop, five more seconds add no runs.
        assertEquals(3, runs.get());
    }
}
