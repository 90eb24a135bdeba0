/*
 * Wraps song_infos_update on the database from AppDatabase.getInstance. Rows are inserted whole
 * from a SongInfo and read back one column at a time by pid through getColumn. Counts and the
 * highest pid go through queryLong, and clearAll empties the table in one delete. A lookup for a
 * missing pid yields "", and maxPid and count yield 0 on an empty table.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * Reads and writes the song_infos_update table on the shared database.
 */
public class SongInfoUpdateDao {

    private SQLiteDatabase db;

    public SongInfoUpdateDao(Context context) {
        db = AppDatabase.getInstance(context);
    }

    public void clearAll() {
        // A null where clause deletes every row.
        db.delete("song_infos_update", null, null);
    }

    public long insertSongInfo(SongInfo songInfo) {
        ContentValues cv = new ContentValues();
        cv.put("pid", songInfo.getPid());
        // The key must match the column as spelled in the table, vesion_int.
        cv.put("vesion_int", songInfo.getVersion());
        cv.put("type_name", songInfo.getTypeName());
        cv.put("value_id", songInfo.getValueId());
        cv.put("real_name", songInfo.getRealName());
        cv.put("stt_results", songInfo.getSttResults());
        cv.put("note", songInfo.getNote());
        cv.put("updated_at", songInfo.getUpdatedAt());
        // db.insert returns the new row id, or -1 when SQLite rejects the row; it does not throw
        // for that.
        return db.insert("song_infos_update", null, cv);
    }

    /**
     * 更新時間 of the row with this pid to now
     */
    public void updateTimestamp(long pid) {
        ContentValues cv = new ContentValues();
        cv.put("updated_at", new Date().getTime());
        // A pid with no row updates nothing and reports nothing.
        db.update("song_infos_update", cv, "pid = ?", new String[]{String.valueOf(pid)});
    }

    public long maxPid() {
        return queryLong("SELECT MAX(pid) FROM song_infos_update");
    }

    public int count() {
        return (int) queryLong("SELECT COUNT(*) FROM song_infos_update");
    }

    public String getType(String pid) {
        return getColumn("type_name", pid);
    }

    public String getKeywords(String pid) {
        return getColumn("stt_results", pid);
    }

    public String getReplacement(String pid) {
        return getColumn("real_name", pid);
    }

    private long queryLong(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        long value = 0;

        // Both queries always return one row. MAX over an empty table is NULL, which getLong reads
        // as 0.
        if (cursor.moveToNext()) {
            value = cursor.getLong(0);
        }

        cursor.close();
        return value;
    }

    /**
     * @return the column of the row with this pid, or "" when there is no such row
     */
    private String getColumn(String column, String pid) {
        // A found row whose column is NULL returns null rather than "".
        Cursor cursor = db.query("song_infos_update", new String[]{column}, "pid = ?", new String[]{pid}, null, null, null);
        String value = "";

        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }

        cursor.close();
        return value;
    }
}
