package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the pay_function table on the shared database.
 */
public class PayFunctionDao {

    private SQLiteDatabase db;

    public PayFunctionDao(Context context) {
        db = AppDatabase.getInstance(context);
    }

    public int count() {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pay_function", null);
        int total = 0;

        // COUNT(*) always yields one row, so the fallback of 0 only applies if the cursor comes
        // back empty.
        if (cursor.moveToNext()) {
            total = cursor.getInt(0);
        }

        cursor.close();
        return total;
    }

    /**
     * @param pid 主鍵編號
     * @return PayFunction, or null when no row has that pid
     */
    public PayFunction findById(long pid) {
        // pid is bound as a query argument rather than written into the SQL text.
        Cursor cursor = db.rawQuery("SELECT tag_a FROM pay_function WHERE pid = ?", new String[]{String.valueOf(pid)});
        PayFunction payFunction = null;

        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            payFunction = new PayFunction(cursor.getString(0));
        }

        cursor.close();
        return payFunction;
    }
}
