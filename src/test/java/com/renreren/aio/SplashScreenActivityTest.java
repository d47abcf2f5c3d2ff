/*
 * Opens the splash screen and checks its version label, then runs the looper until the splash
 * starts another activity and checks that it is MainActivity.
 */
package com.renreren.aio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SplashScreenActivityTest extends AppTest {

    @Test
    public void showsVersionThenStartsMain() throws Exception {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals("Version 3.5", text(splash, R.id.tv_version));

        ShadowActivity shadow = shadowOf(splash);
        // A one-slot array lets the lambda keep the started intent for the assertion after the
        // wait.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
