package com.renreren.aio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import common.HTTP;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/**
 * Starts the server stand-in for the screens' tests, and lets them wait on the app's background
 * work as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        GameServer.start();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** An HTTP whose every host answers with the given body. */
    public static HTTP replying(String body) {
        return new HTTP() {
            @Override
            public String makeHttpRequest(Context context, URL url, String method, Uri.Builder p) {
                return body;
            }
        };
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
