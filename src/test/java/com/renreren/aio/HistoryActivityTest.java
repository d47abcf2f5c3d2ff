/*
 * Tests the history screen against the game server started by AppTest, plus one case with a canned
 * HTTP reply. open stores the center id in preferences before creating the activity, because the
 * screen reads it when loading. open then waits for the list to become visible, which marks the
 * end of loading. Each test reads the expandable list of draws grouped by date and the table
 * inside ll_history.
 */
package com.renreren.aio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HistoryActivityTest extends AppTest {

    /**
     * Assigned in open before the wait, because the wait's condition reads it.
     */
    ExpandableListView list;

    HistoryActivity open(int centerId) throws InterruptedException {
        prefs().edit().putInt("center_id", centerId).commit();
        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        list = history.findViewById(R.id.list);
        until(() -> list.getVisibility() == View.VISIBLE);
        return history;
    }

    @Test
    public void listAndTableShowDrawsByDate() throws Exception {
        HistoryActivity history = open(1);

        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        assertEquals("2026-12-16", groups.getGroup(0));
        assertEquals(2, groups.getChildrenCount(0));
        View draw = groups.getChildView(0, 1, false, null, list);
        assertEquals("KL #3 2026-12-16 22:00", text(draw.findViewById(R.id.tv_seq)));
        assertEquals("4", text(draw.findViewById(R.id.tv_answer)));
        assertEquals("RM 5", text(draw.findViewById(R.id.tv_angpao)));

        TableLayout table = (TableLayout) ((LinearLayout) history.findViewById(R.id.ll_history)).getChildAt(0);
        // The table has five rows: row 0 holds four cells, and after it a row of answers with its
        // date alternates with a row of amounts whose first cell is not text.
        assertEquals(5, table.getChildCount());
        assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
        assertRow(table.getChildAt(1), "16/12 ", "31", "", "4");
        assertRow(table.getChildAt(2), "", "", "", "RM 5");
        assertRow(table.getChildAt(3), "15/12 ", "7", "15", "23");
        assertRow(table.getChildAt(4), "", "", "RM 8", "");
    }

    @Test
    public void liveDrawShowsDashes() throws Exception {
        // Center 5 is served with a draw still running, so its answer shows as dashes and no
        // amount appears.
        HistoryActivity history = open(5);
        View draw = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("--", text(draw.findViewById(R.id.tv_answer)));
        assertEquals("", text(draw.findViewById(R.id.tv_angpao)));
        TableLayout table = (TableLayout) ((LinearLayout) history.findViewById(R.id.ll_history)).getChildAt(0);
        assertEquals("--", text(((ViewGroup) table.getChildAt(1)).getChildAt(1)));
    }

    @Test
    public void replyMissingAKeyOffersRefresh() throws Exception {
        prefs().edit().putInt("center_id", 1).commit();
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class);
        // The reply is swapped in before setup, because setup starts the load; the draw in it
        // lacks the other keys, so the list stays hidden and the refresh icon appears.
        controller.get().http = replying("{\"code\":1,\"message\":\"OK\",\"content\":"
                + "[{\"draw_date\":\"2026-12-16\",\"history\":[{\"draw_id\":104}]}]}\n");
        HistoryActivity history = controller.setup().get();
        until(() -> history.findViewById(R.id.iv_refresh).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.list).getVisibility());
    }

    /** The date cell (blank for the red-packet image) and one cell per draw. */
    private static void assertRow(View row, String date, String... cells) {
        ViewGroup cols = (ViewGroup) row;
        // A first cell that is not a TextView, the red-packet image, counts as a blank date.
        assertEquals(date, cols.getChildAt(0) instanceof TextView ? text(cols.getChildAt(0)) : "");
        for (int i = 0; i < cells.length; i++) {
            assertEquals(cells[i], text(cols.getChildAt(i + 1)));
        }
    }
}
