/*
 * Tests the main guessing screen against the game server, storing the center id in preferences
 * before each open. open creates the activity and waits for the loading bar to hide. Guesses are
 * seeded and read back through SQLlite, whose rows are keyed by draw id. The tests cover the guess
 * wheel and its saves, score sync and the counts, switching draws, the countdown to the live
 * screen, refresh after a failed load, and centers without a question.
 */
package com.renreren.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import common.SQLlite;

import java.time.Duration;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

public class MainActivityTest extends AppTest {

    /**
     * Riddle of draw 106, the first draw shown for center 1; several tests compare against it.
     */
    static final String RIDDLE_106 = "Kapal belayar ke pulau jauh\nAngin bertiup membawa layar";

    ActivityController<MainActivity> controller;

    MainActivity open(int centerId) throws InterruptedException {
        prefs().edit().putInt("center_id", centerId).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        until(() -> main.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return main;
    }

    /**
     * A new helper on each call; SQLlite closes its database after every call, so nothing stays
     * open between uses.
     */
    static SQLlite db() {
        return new SQLlite(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsFirstQuestionAndSwitchesDraw() throws Exception {
        db().InsertData(106, 7);
        MainActivity main = open(1);
        WheelView wheel = main.findViewById(R.id.wv_guess);
        assertEquals(7, wheel.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_question).getVisibility());
        assertEquals(RIDDLE_106, text(main, R.id.tv_pantun));
        assertTrue(text(main, R.id.tv_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Only the start is fixed: zero hours, and a minutes field that begins with 5.
        assertTrue(text(main, R.id.tv_countdown).startsWith("Next Live: 00 Hour : 5"));
        Spinner centers = main.findViewById(R.id.sp_center);
        assertEquals(1, centers.getCount());
        assertEquals("KL", centers.getItemAtPosition(0));

        LinearLayout seq = main.findViewById(R.id.ll_seq);
        assertEquals(2, seq.getChildCount());
        assertEquals("2", text(seq.getChildAt(1)));
        // Tapping the second draw shows its riddle and resets the wheel to 0, because draw 107 has
        // no stored guess; switching draws stores nothing.
        seq.getChildAt(1).performClick();
        assertEquals("Bunga kembang di taman raja\nKumbang datang menghisap madu", text(main, R.id.tv_pantun));
        assertEquals(0, wheel.getCurrentItem());
        assertNull(db().SelectData(107));
    }

    @Test
    public void wheelStoresGuessAndCountsFollowScores() throws Exception {
        MainActivity main = open(1);
        WheelView wheel = main.findViewById(R.id.wv_guess);
        // a player drags it up by seven numbers
        float seven = 7 * 32 * main.getResources().getDisplayMetrics().density;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 400, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400 - seven, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400 - seven, 0));
        // Releasing the drag inserts the first guess for draw 106, as the saved toast shows; a
        // later change goes through an update instead.
        assertEquals("7", db().SelectData(106)[1]);
        assertEquals("Guess saved", ShadowToast.getTextOfLatestToast());

        // Scrolls two more items over 500 ms; the guess is stored only when the scroll ends, so
        // the test waits for the row to read 9.
        wheel.scroll(2, 500);
        until(() -> "9".equals(db().SelectData(106)[1]));
        assertEquals("Guess updated", ShadowToast.getTextOfLatestToast());

        db().UpdateScore(106, 1);
        // Pausing and resuming makes the screen read the counts again, now one correct and none
        // wrong.
        controller.pause().resume();
        assertEquals("1", text(main, R.id.tv_correct));
        assertEquals("0", text(main, R.id.tv_wrong));
    }

    @Test
    public void zeroGuessIsNotStored() throws Exception {
        MainActivity main = open(1);
        WheelView wheel = main.findViewById(R.id.wv_guess);
        // Scrolling 38 items brings the wheel back to 0, and a guess of 0 creates no row.
        wheel.scroll(38, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, wheel.getCurrentItem());
        assertNull(db().SelectData(106));
    }

    @Test
    public void scoreTapSyncsOnlyWhatIsLeft() throws Exception {
        // Two unscored guesses; against the server's answers one is correct and one is wrong, so
        // the first sync reports 1 and 1.
        db().InsertData(101, 7);
        db().InsertData(102, 3);
        MainActivity main = open(1);
        View score = main.findViewById(R.id.tv_score);

        score.performClick();
        until(() -> "Sync Correct:1 Wrong: 1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(main, R.id.tv_correct));
        assertEquals("1", text(main, R.id.tv_wrong));

        // After the first sync only draw 103 is still unscored, so the second sync reports one
        // result and the correct total rises to 2.
        db().InsertData(103, 23);
        score.performClick();
        until(() -> "Sync Correct:1 Wrong: 0".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", text(main, R.id.tv_correct));

        // A third tap, with nothing left to sync, opens no new dialog, so the latest dialog is
        // still the same object.
        Dialog last = ShadowDialog.getLatestDialog();
        score.performClick();
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void scoreBlinksWhileAGuessWaitsForItsScore() throws Exception {
        db().InsertData(101, 7);
        // An unscored guess gives the score label an animation; after scoring, a new open finds
        // none.
        assertNotNull(open(1).findViewById(R.id.tv_score).getAnimation());
        db().UpdateScore(101, 1);
        assertNull(open(1).findViewById(R.id.tv_score).getAnimation());
    }

    @Test
    public void liveDrawOpensLiveInstead() throws Exception {
        // Center 5 has a live draw, so the screen starts LiveActivity exactly once and finishes
        // itself.
        MainActivity main = open(5);
        assertEquals(LiveActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void countdownEndStartsLive() throws Exception {
        MainActivity main = open(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("Completed.", text(main, R.id.tv_countdown));
        assertEquals(LiveActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noConnectionShowsRefreshWhichLoadsAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the load fails at once; the saved network is restored so that
        // refresh can succeed.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = open(1);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        refreshLoadsAgain(main);
    }

    @Test
    public void silentServerShowsRefreshWhichLoadsAgain() throws Exception {
        // The server is restarted in finally so that a failed open cannot leave it down for the
        // tests that follow.
        GameServer.stop();
        MainActivity main;
        try {
            main = open(1);
        } finally {
            GameServer.start();
        }
        assertEquals("Server not responding", ShadowToast.getTextOfLatestToast());
        refreshLoadsAgain(main);
    }

    private void refreshLoadsAgain(MainActivity main) throws InterruptedException {
        View refresh = main.findViewById(R.id.iv_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        until(() -> main.findViewById(R.id.ll_question).getVisibility() == View.VISIBLE);
        assertEquals(RIDDLE_106, text(main, R.id.tv_pantun));
    }

    @Test
    public void leavingWhileLoadingCancelsTheLoad() throws Exception {
        prefs().edit().putInt("center_id", 1).commit();
        PausedExecutorService background = new PausedExecutorService();
        // Paused background work lets the history tap happen while the load is still pending;
        // running the load afterwards must not show the question.
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.bt_history).performClick();
        background.runAll();
        until(() -> main.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.ll_question).getVisibility());
    }

    @Test
    public void noQuestionAndNextQuestion() throws Exception {
        // Center 4 has no question and no next time; center 3 has no question now but a next one
        // scheduled.
        MainActivity none = open(4);
        assertEquals(View.VISIBLE, none.findViewById(R.id.ll_status).getVisibility());
        assertEquals("No question now", text(none, R.id.tv_status));
        assertEquals("", text(none, R.id.tv_next_question));

        MainActivity next = open(3);
        assertEquals(View.GONE, next.findViewById(R.id.ll_question).getVisibility());
        assertEquals("No question now", text(next, R.id.tv_status));
        assertEquals("Next question : 2026-12-31 20:00", text(next, R.id.tv_next_question));
    }

    @Test
    public void chineseRiddleComesThroughIntact() throws Exception {
        // With lang set to za_CN the riddle comes back in Chinese, and its characters must match
        // exactly.
        prefs().edit().putString("lang", "za_CN").commit();
        assertEquals("船驶向远方的岛", text(open(1), R.id.tv_pantun));
    }
}
