package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the user_Info table; row 1 holds the settings.
 */
public class UserInfoDao {

    private SQLiteDatabase db;

    public UserInfoDao(Context context) {
        db = AppDatabase.getInstance(context);
    }

    /**
     * 集計使用者資料
     *
     * @return int 數量
     */
    public int getCount() {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM user_Info", null);
        int total = 0;

        if (cursor.moveToNext()) {
            total = cursor.getInt(0);
        }

        cursor.close();
        return total;
    }

    /**
     * 讀取使用者資料
     *
     * @param pid 主鍵編號
     * @return UserInfo, or null when no row has that pid
     */
    public UserInfo getUserInfo(long pid) {
        // A missing row gives null, not default settings.
        Cursor cursor = db.rawQuery("SELECT tag_a, tag_b FROM user_Info WHERE pid = ?", new String[]{String.valueOf(pid)});
        UserInfo userInfo = null;

        if (cursor.moveToFirst()) {
            userInfo = new UserInfo(cursor.getString(0), cursor.getString(1));
        }

        cursor.close();
        return userInfo;
    }

    /**
     * 更新靈敏度 of the settings row 1
     */
    public void setSensitivity(String sensitivity) {
        ContentValues cv = new ContentValues();
        cv.put("tag_b", sensitivity);
        // Writes row 1 only. If that row does not exist nothing changes, and update does not
        // create it.
        db.update("user_Info", cv, "pid = ?", new String[]{"1"});
    }
}
