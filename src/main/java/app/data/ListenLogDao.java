/*
 * Reads and writes the listen_log table through the handle that AppDatabase.getInstance returns
 * when the DAO is constructed. It counts rows and returns the newest row matching a track name as
 * one comma-joined string. It also inserts a ListenRecord column by column and writes the
 * generated row id back into the same object.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ListenLogDao {

    private SQLiteDatabase db;

    public ListenLogDao(Context context) {
        db = AppDatabase.getInstance(context);
    }

    /**
     * 集計聆聽記錄
     *
     * @return int 數量
     */
    public int countListenLogs() {
        String sql = "SELECT COUNT(*) FROM listen_log";

        Cursor cursor = db.rawQuery(sql, null);
        int total = 0;

        // A COUNT(*) query yields one row, so total stays 0 only if the cursor comes back empty.
        if (cursor.moveToNext()) {
            total = cursor.getInt(0);
        }

        cursor.close();
        return total;
    }

    /**
     * 取得上一次辨識記錄
     */
    public String getLastListenLog(String noInfoStr) {
        // Rows are sorted ascending by insert_date, and moveToLast then picks the newest. For
        // example, matches inserted at 100 and at 200 return the row from 200.
        String sql = "SELECT track_id, clean_artist_name, insert_date From listen_log" +
                " WHERE check_value = 1 AND track_name = ?" +
                " ORDER BY insert_date";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(noInfoStr)});

        // Returns an empty string when no row matches; otherwise it returns track_id and
        // clean_artist_name joined by a comma.
        String lastLog = "";
        if (cursor.moveToLast()) {
            lastLog = cursor.getString(0) + "," + cursor.getString(1);
        }

        cursor.close();
        return lastLog;
    }

    /**
     * 新增聆聽記錄
     *
     * @param listenRecord 聆聽記錄
     * @return 兼具主鍵編號
     */
    public ListenRecord insertListenLog(ListenRecord listenRecord) {
        ContentValues cv = new ContentValues();
        cv.put("check_value", listenRecord.getCheckValue());
        cv.put("stt_results", listenRecord.getSttResults());
        cv.put("artist_name", listenRecord.getArtistName());
        cv.put("album_name", listenRecord.getAlbumName());
        cv.put("track_name", listenRecord.getTrackName());
        cv.put("track_id", listenRecord.getTrackId());
        cv.put("track_list", listenRecord.getTrackList());
        cv.put("clean_artist_name", listenRecord.getCleanArtistName());
        cv.put("tag_a", listenRecord.getTagA());
        cv.put("tag_b", listenRecord.getTagB());
        cv.put("tag_c", listenRecord.getTagC());
        cv.put("tag_d", listenRecord.getTagD());
        cv.put("tag_e", listenRecord.getTagE());
        cv.put("tag_f", listenRecord.getTagF());
        cv.put("note_value", listenRecord.getNoteValue());
        cv.put("insert_date", listenRecord.getInsertDate());
        // insert returns the new row id, or -1 if the insert fails, and that value is stored in
        // the record's pid unchanged.
        long pid = db.insert("listen_log", null, cv);

        listenRecord.setPid(pid);
        return listenRecord;
    }
}
