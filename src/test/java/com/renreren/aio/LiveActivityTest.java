package com.renreren.aio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import common.SQLlite;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LiveActivityTest extends AppTest {

    /**
     * Lets the first load finish and the wheels spin before the next poll brings the answer, as on
     * a phone, where the network is slower than the wheels' timer.
     */
    LiveActivity open() throws InterruptedException {
        prefs().edit().putInt("center_id", 1).commit();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        LiveActivity live = Robolectric.setupActivity(LiveActivity.class);
        background.runNext();
        boolean[] spinning = new boolean[1];
        ((WheelView) live.findViewById(R.id.answer2)).addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                spinning[0] = true;
            }

            public void onScrollingFinished(WheelView wheel) {
                spinning[0] = false;
            }
        });
        until(() -> spinning[0] && background.runAll() > 0);
        until(() -> live.findViewById(R.id.ll_status).getVisibility() == View.VISIBLE);
        return live;
    }

    @Test
    public void wheelsStopOnAnswerAndGuessIsScored() throws Exception {
        SQLlite db = new SQLlite(RuntimeEnvironment.getApplication());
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
}
