/*
 * Tests the settings screen. On open it resolves the stored center code to an id in preferences,
 * and it offers an update when the server reports a newer version than the installed one.
 * typeCenter drives the center preference the way its dialog would, so the code is saved and
 * looked up again. Tests wait on the stored center_id to know that the server's answer has
 * arrived.
 */
package com.renreren.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingActivityTest extends AppTest {

    /** Types a center code and presses OK, as a player would. */
    private static void typeCenter(SettingActivity setting, String code) {
        EditTextPreference center = (EditTextPreference) setting.findPreference("center");
        center.getEditText().setText(code);
        // The positive click records which button was pressed, and dismiss then saves the text, so
        // both calls are needed in this order.
        center.onClick(null, DialogInterface.BUTTON_POSITIVE);
        center.onDismiss(null);
    }

    @Test
    public void centerIsResolvedAndUpdateOffered() throws Exception {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        until(() -> prefs().getInt("center_id", 0) == 1);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("Update", shadowOf(update).getTitle().toString());
        assertEquals("Version 3.5 is installed. Version 3.6 is available, update now?",
                shadowOf(update).getMessage().toString());

        typeCenter(setting, "pg");
        until(() -> prefs().getInt("center_id", 0) == 2);
        // The code typed in lowercase is stored in uppercase.
        assertEquals("PG", prefs().getString("center", ""));
    }

    @Test
    public void unknownCenterIsInvalid() throws Exception {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        until(() -> prefs().getInt("center_id", 0) == 1);
        typeCenter(setting, "XX");
        // An unknown code stores center_id 0; the default of -1 stops a missing key from passing
        // the wait.
        until(() -> prefs().getInt("center_id", -1) == 0);
        assertEquals("Invalid center code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("XX - Invalid Center", setting.findPreference("center").getSummary());
    }

    @Test
    public void versionsCompareByParts() throws Exception {
        // Comparing parts as numbers, 3.10 is newer than 3.6, so no update dialog appears; 3.5.1
        // is older, so one does.
        installed("3.10");
        Robolectric.setupActivity(SettingActivity.class);
        until(() -> prefs().getInt("center_id", 0) == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        installed("3.5.1");
        Robolectric.setupActivity(SettingActivity.class);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Version 3.5.1 is installed. Version 3.6 is available, update now?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void installed(String version) {
        // Sets the version name the package manager reports for the app, which the screen compares
        // with the server's version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.renreren.aio").versionName = version;
    }
}
