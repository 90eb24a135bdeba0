/*
 * Reads, writes and empties the more_song_list table through the handle shared by
 * AppDatabase.getInstance. getAllMoreSongs turns each row into a MoreSong via fromCursor, whose
 * column indexes follow the table's declared order. insertMoreSong writes a MoreSong's fields into
 * a new row. clearMoreSongs removes all rows in one delete.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MoreSongDao {

    private SQLiteDatabase db;

    public MoreSongDao(Context context) {
        db = AppDatabase.getInstance(context);
    }

    /**
     * 清空顯示更多的歌
     *
     * @return 是否清空成功
     */
    public boolean clearMoreSongs() {
        int result = db.delete("more_song_list", null, null);

        // A null where clause deletes every row. The result is false when the table was already
        // empty, not only when the delete fails.
        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 讀取全部顯示更多的歌
     *
     * @return List<MoreSong> 記錄串列
     */
    public List<MoreSong> getAllMoreSongs() {
        List<MoreSong> result = new ArrayList<>();
        // Newest first by updated_at.
        Cursor cursor = db.query("more_song_list", null, null, null, null, null, "updated_at  DESC", null);

        // Null columns return all seven columns in declared order, which the fixed indexes in
        // fromCursor rely on.
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }

        cursor.close();
        return result;
    }

    /**
     * 集計顯示更多的歌
     *
     * @return int 數量
     */
    public int countMoreSongs() {
        String sql = "SELECT COUNT(*) FROM more_song_list";

        Cursor cursor = db.rawQuery(sql, null);
        int total = 0;

        // COUNT(*) gives a single row, so total stays 0 only if the cursor is empty.
        if (cursor.moveToNext()) {
            total = cursor.getInt(0);
        }

        cursor.close();
        return total;
    }

    /**
     * 將資料從Cursor當中取出，儲存成MoreSong物件
     *
     * @param cursor Cursor物件
     * @return MoreSong物件
     */
    public MoreSong fromCursor(Cursor cursor) {
        MoreSong moreSong = new MoreSong();
        moreSong.setPid(cursor.getLong(0));
        // Indexes 1 to 6 are content, track_id, track_ids, album_id, artist_id and updated_at, in
        // the order AppDatabase declares them.
        moreSong.setContent(cursor.getString(1));
        moreSong.setTrackId(cursor.getString(2));
        moreSong.setTrackIds(cursor.getString(3));
        moreSong.setAlbumId(cursor.getString(4));
        moreSong.setArtistId(cursor.getString(5));
        moreSong.setUpdatedAt(cursor.getLong(6));
        return moreSong;
    }

    /**
     * 新增顯示更多的歌
     *
     * @return 新增的記錄編號
     */
    public MoreSong insertMoreSong(MoreSong moreSong) {
        ContentValues cv = new ContentValues();
        cv.put("content", moreSong.getContent());
        cv.put("track_id", moreSong.getTrackId());
        cv.put("track_ids", moreSong.getTrackIds());
        cv.put("album_id", moreSong.getAlbumId());
        cv.put("artist_id", moreSong.getArtistId());
        cv.put("updated_at", moreSong.getUpdatedAt());

        // insert returns the new row id, or -1 on failure. updated_at comes from the object, so
        // the caller sets the value used for sorting.
        long pid = db.insert("more_song_list", null, cv);
        moreSong.setPid(pid);
        return moreSong;
    }

    public void release() {
    }
}
