package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Laguindia Offline", c.getString(R.string.app_name));
        Robolectric.buildActivity(AppCompatActivity.class).setup();
    }
}
