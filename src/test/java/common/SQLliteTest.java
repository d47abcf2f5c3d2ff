/*
 * Runs the SQLlite store under Robolectric and checks that, after four inserts and three score
 * updates, SyncData returns just the row left unscored and CountData tallies the scored rows per
 * outcome.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLliteTest {

    @Test
    public void syncAndCountFollowTheScores() {
        SQLlite db = new SQLlite(RuntimeEnvironment.getApplication());
        assertNull(db.SelectData(1));
        for (int id = 1; id <= 4; id++) {
            db.InsertData(id, id + 10);
        }
        db.UpdateScore(1, 1);
        db.UpdateScore(2, 0);
        db.UpdateScore(3, 1);
        // Id 9 has no row, so no row is expected to change and the update should report 0.
        assertEquals(0, db.UpdateScore(9, 1));

        ArrayList<HashMap<String, String>> unscored = db.SyncData();
        assertEquals(1, unscored.size());
        assertEquals("4", unscored.get(0).get("id"));
        assertEquals("14", unscored.get(0).get("guess"));

        HashMap<String, String> counts = new HashMap<String, String>();
        for (HashMap<String, String> row : db.CountData()) {
            counts.put(row.get("guess"), row.get("score"));
        }
        // Rows 1 and 3 were scored 1 and row 2 was scored 0, giving 2 Correct and 1 Wrong; row 4
        // was never scored and adds no third key.
        assertEquals("2", counts.get("Correct"));
        assertEquals("1", counts.get("Wrong"));
        assertEquals(2, counts.size());
    }
}
