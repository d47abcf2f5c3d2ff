package common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player's guesses, one row per draw: the guess and, once the draw is known, its score (1
 * correct, 0 wrong, null not scored yet).
 */
public class SQLlite extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "guess.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "guess";

    public SQLlite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, guess INTEGER NOT NULL, score INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns {id, guess, score} of the draw, or null when it has no guess.
     */
    public String[] SelectData(int id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id, guess, score FROM " + TABLE + " WHERE id = ?",
                new String[]{String.valueOf(id)});
        String[] row = null;
        if (c.moveToFirst()) {
            row = new String[]{c.getString(0), c.getString(1), c.getString(2)};
        }
        c.close();
        close();
        return row;
    }

    public long InsertData(int id, int guess) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("guess", guess);
        long row = getWritableDatabase().insert(TABLE, null, values);
        close();
        return row;
    }

    public int UpdateData(int id, int guess) {
        ContentValues values = new ContentValues();
        values.put("guess", guess);
        return update(values, id);
    }

    public int UpdateScore(int id, int score) {
        ContentValues values = new ContentValues();
        values.put("score", score);
        return update(values, id);
    }

    private int update(ContentValues values, int id) {
        int rows = getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
        close();
        return rows;
    }

    /**
     * The guesses that have no score yet, each with keys "id" and "guess".
     */
    public ArrayList<HashMap<String, String>> SyncData() {
        return query("SELECT id, guess FROM " + TABLE + " WHERE score IS NULL ORDER BY id");
    }

    /**
     * One row per kind of scored guess: "guess" is Correct or Wrong and "score" how many.
     */
    public ArrayList<HashMap<String, String>> CountData() {
        return query("SELECT CASE score WHEN 1 THEN 'Correct' ELSE 'Wrong' END AS guess, COUNT(*) AS score FROM "
                + TABLE + " WHERE score IS NOT NULL GROUP BY score = 1");
    }

    private ArrayList<HashMap<String, String>> query(String sql) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(c.getColumnName(0), c.getString(0));
            map.put(c.getColumnName(1), c.getString(1));
            list.add(map);
        }
        c.close();
        close();
        return list;
    }
}
