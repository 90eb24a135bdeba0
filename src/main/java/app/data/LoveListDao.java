/*
 * Manages the love_list table, which holds one row per saved song with content text, a track id
 * and an updated_at value. Every method uses the handle from AppDatabase.getInstance. Reads map
 * rows to LoveSong objects through fromCursor, which relies on the column order declared in the
 * table's CREATE statement. Inserts put the generated pid into the object passed in.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LoveListDao {

    private SQLiteDatabase db;

    public LoveListDao(Context context) {
        db = AppDatabase.getInstance(context);

    }

    /**
     * 刪除最愛歌單
     *
     * @param pid 主鍵編號
     * @return 是否刪除成功
     */
    public boolean deleteLoveSong(long pid) {
        String whereClause = "pid=" + pid;
        int result = db.delete("love_list", whereClause, null);

        // Returns true only when a row with this pid was removed; an unknown pid gives false.
        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 讀取全部最愛歌單
     *
     * @return List<LoveSong> 記錄串列
     */
    public List<LoveSong> getAllLoveSongs() {
        List<LoveSong> result = new ArrayList<>();
        // Newest first by updated_at.
        Cursor cursor = db.query("love_list", null, null, null, null, null, "updated_at  DESC", null);

        // The query passes null for columns, so each row carries all four columns in table order,
        // matching the fixed indexes fromCursor reads.
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }

        cursor.close();
        return result;
    }

    /**
     * 取得最愛歌單內的trackid列表
     *
     * @return list字串：id1,id2,id3...
     */
    public String getTrackIdList() {
        String sql = "SELECT track_id FROM love_list";
        Cursor cursor = db.rawQuery(sql, null);
        // Builds a list with no leading comma: ids A, B and C give "A,B,C", and an empty table
        // gives an empty string. Without ORDER BY, the order is whatever SQLite returns.
        String idList = "";

        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (TextUtils.isEmpty(idList)) {
                    idList = cursor.getString(0);
                } else {
                    idList += "," + cursor.getString(0);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return idList;
    }

    /**
     * 集計最愛歌單
     *
     * @return int 數量
     */
    public int countLoveSongs() {
        String sql = "SELECT COUNT(*) FROM love_list";

        Cursor cursor = db.rawQuery(sql, null);
        int total = 0;

        if (cursor.moveToNext()) {
            total = cursor.getInt(0);
        }

        cursor.close();
        return total;
    }

    /**
     * 將資料從Cursor當中取出，儲存成LoveSong物件
     *
     * @param cursor Cursor物件
     * @return LoveSong物件
     */
    public LoveSong fromCursor(Cursor cursor) {
        LoveSong loveSong = new LoveSong();
        // Indexes 0 to 3 follow pid, content, track_id and updated_at as created in AppDatabase; a
        // cursor with other columns would map wrong values.
        loveSong.setPid(cursor.getLong(0));
        loveSong.setContent(cursor.getString(1));
        loveSong.setTrackId(cursor.getString(2));
        loveSong.setUpdatedAt(cursor.getLong(3));
        return loveSong;
    }

    /**
     * 新增最愛歌單
     *
     * @param loveSong 最愛歌單
     * @return 新增的記錄編號
     */
    public LoveSong insertLoveSong(LoveSong loveSong) {
        ContentValues cv = new ContentValues();
        cv.put("content", loveSong.getContent());
        cv.put("track_id", loveSong.getTrackId());
        cv.put("updated_at", loveSong.getUpdatedAt());

        // The returned row id, or -1 if the insert failed, replaces any pid the caller set.
        // updated_at is taken from the object as given.
        long pid = db.insert("love_list", null, cv);
        loveSong.setPid(pid);
        return loveSong;
    }

    public void release() {
    }
}
