/*
 * Opens the about screen under Robolectric and checks that its description starts with the
 * expected lines and that the version label shows the installed version.
 */
package com.renreren.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends AppTest {

    @Test
    public void showsAboutTextAndVersion() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertTrue(text(about, R.id.tv_about_description).startsWith("Guess the number\nRead the riddle"));
        assertEquals("Version 3.5", text(about, R.id.tv_version));
    }
}
