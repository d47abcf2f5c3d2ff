/*
 * Walks the app's screens in launch order. Starting from the splash activity, it builds and sets
 * up each activity from the intent the previous one started, then runs the main looper until that
 * screen starts another. It then prints the visible text of the screen's window and of any dialog
 * still showing. It asserts nothing. print recurses through the view tree and skips hidden views
 * along with their children.
 */
package com.renreren.aio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, no test: with the server stand-in running, creates SplashScreenActivity as the
 * launcher would, then each activity the app starts in turn, and prints what each screen shows.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent next = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        while (next != null) {
            // The class is looked up from the intent's component name, and the intent itself is
            // passed on, so the new activity receives it as its starting intent.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = null;
            // Allows up to 100 rounds of 50 ms of looper time, about 5 simulated seconds; if
            // nothing starts in that window, next stays null and the walk ends after this screen
            // is printed.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
                next = shadowOf(screen).getNextStartedActivity();
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
