/*
 * Tests the live draw screen, where two wheels spin until the server reports the answer and the
 * stored guess for that draw is then scored. AsyncTasks are routed to a paused executor so the
 * test decides when background loads run. A scroll listener on the second wheel tracks whether it
 * is spinning. Guesses are written with SQLlite before the screen opens, and their scores are read
 * back afterwards.
 */
package com.renreren.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import common.SQLlite;

import java.time.Duration;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LiveActivityTest extends AppTest {

    /**
     * True between scroll start and scroll finish on the answer2 wheel; the waits in open and in
     * the spinning tests read it.
     */
    boolean spinning;
    ActivityController<LiveActivity> controller;

    LiveActivity open() throws InterruptedException {
        LiveActivity live = open(1);
        until(() -> live.findViewById(R.id.ll_status).getVisibility() == View.VISIBLE);
        return live;
    }

    /**
     * Lets the first load finish and the wheels spin before the next poll brings the answer, as on
     * a phone, where the network is slower than the wheels' timer.
     */
    LiveActivity open(int centerId) throws InterruptedException {
        prefs().edit().putInt("center_id", centerId).commit();
        PausedExecutorService background = new PausedExecutorService();
        // Must be set before setup, so the load that setup triggers goes onto this executor
        // instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity live = controller.get();
        // Runs only the first queued task, the initial load; later polls stay queued until the
        // wheels are spinning.
        background.runNext();
        ((WheelView) live.findViewById(R.id.answer2)).addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                spinning = true;
            }

            public void onScrollingFinished(WheelView wheel) {
                spinning = false;
            }
        });
        // runAll returns the number of tasks it ran, so the loop keeps idling while nothing is
        // queued; the && skips runAll until spinning is true.
        until(() -> spinning && background.runAll() > 0);
        return live;
    }

    @Test
    public void wheelsStopOnAnswerAndGuessIsScored() throws Exception {
        SQLlite db = new SQLlite(RuntimeEnvironment.getApplication());
        // The stored guess 4 shows as the digits 0 and 4 and matches the answer wheels, so the
        // draw's score becomes 1.
        db.InsertData(105, 4);
        LiveActivity live = open();
        assertEquals("0", text(live, R.id.guess1));
        assertEquals("4", text(live, R.id.guess2));
        assertEquals(0, ((WheelView) live.findViewById(R.id.answer1)).getCurrentItem());
        assertEquals(4, ((WheelView) live.findViewById(R.id.answer2)).getCurrentItem());
        assertEquals("Correct guess", text(live, R.id.tv_answer_status));
        assertEquals("1", db.SelectData(105)[2]);
        assertEquals("RM 5", text(live, R.id.tv_angpao));
    }

    @Test
    public void noStoredGuessShowsNotGuessed() throws Exception {
        LiveActivity live = open();
        assertEquals("No guess", text(live, R.id.tv_answer_status));
        assertEquals("", text(live, R.id.guess2));
    }

    @Test
    public void liveDrawKeepsSpinningWithNoStatus() throws Exception {
        LiveActivity live = open(5);
        until(() -> live.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        // Three more seconds of looper time give the wheels time to stop if they were going to,
        // before the check that they are still spinning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        until(() -> spinning);
        assertEquals(View.GONE, live.findViewById(R.id.ll_status).getVisibility());
    }

    @Test
    public void closedWithoutBackTheWheelsStop() throws Exception {
        open(5);
        // Tears the screen down without a back press; the sleep and the final idle give a late
        // timer time to restart the wheels.
        controller.pause().stop().destroy();
        until(() -> !spinning);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinning);
    }

    @Test
    public void emptyAnswerListShowsNoDraw() throws Exception {
        prefs().edit().putInt("center_id", 1).commit();
        controller = Robolectric.buildActivity(LiveActivity.class);
        // An empty content array means there is no draw, so the question panel stays hidden after
        // loading ends.
        controller.get().http = replying("{\"code\":1,\"message\":\"OK\",\"content\":[]}\n");
        LiveActivity live = controller.setup().get();
        until(() -> live.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, live.findViewById(R.id.ll_question).getVisibility());
    }
}
