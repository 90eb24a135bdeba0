/*
 * Opens the app's single SQLite database and defines its tables; every DAO in this package gets
 * its connection from here. getInstance builds a helper with a fixed file name and schema version.
 * It caches the writable handle in a static field, so later DAOs reuse the same connection while
 * it stays open. onCreate makes six tables on first install. onOpen makes sure four of them exist
 * on every open. onUpgrade drops only the tables whose layout changed and then runs onCreate
 * again.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Writable handle shared by every caller of getInstance; it is null until the first call.
     */
    private static SQLiteDatabase instance = null;

    public AppDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getInstance(Context ctx) {
        // A new helper is built on first use and also after the cached handle has been closed, so
        // a closed handle is replaced rather than returned.
        if (instance == null || !instance.isOpen()) {
            final String DATABASE_NAME = "whynot_se.db";
            // When this number is raised, SQLiteOpenHelper calls onUpgrade with the stored version
            // as oldVersion the next time the file is opened.
            final int VERSION = 15;
            instance = new AppDatabase(ctx, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this method again without failing on tables it did not
        // drop; those tables keep their rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS user_Info (pid INTEGER PRIMARY KEY, licence_way INTEGER NOT NULL, tag_a TEXT NOT NULL," +
                " tag_b TEXT NOT NULL, tag_c TEXT NOT NULL, tag_d TEXT NOT NULL, tag_e TEXT NOT NULL, insert_date INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS listen_log (pid INTEGER PRIMARY KEY AUTOINCREMENT, check_value TEXT NOT NULL," +
                " stt_results TEXT NOT NULL, artist_name TEXT NOT NULL, album_name TEXT NOT NULL, track_name TEXT NOT NULL," +
                " track_id TEXT NOT NULL, track_list TEXT NOT NULL, clean_artist_name TEXT NOT NULL, tag_a TEXT NOT NULL," +
                " tag_b TEXT NOT NULL, tag_c TEXT NOT NULL, tag_d TEXT NOT NULL, tag_e TEXT NOT NULL, tag_f TEXT NOT NULL," +
                " note_value TEXT NOT NULL, insert_date INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS love_list (pid INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL," +
                " track_id TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pay_function (pid INTEGER PRIMARY KEY, tag_a TEXT NOT NULL," +
                " tag_b TEXT NOT NULL, tag_c TEXT NOT NULL, tag_d TEXT NOT NULL, tag_e TEXT NOT NULL," +
                " tag_f TEXT NOT NULL, tag_g TEXT NOT NULL, tag_h TEXT NOT NULL, tag_i TEXT NOT NULL," +
                " tag_j TEXT NOT NULL, insert_date INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS song_infos_update (pid INTEGER PRIMARY KEY, vesion_int TEXT NOT NULL," +
                " type_name TEXT NOT NULL, value_id TEXT, real_name TEXT NOT NULL, stt_results TEXT NOT NULL," +
                " note TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS more_song_list (pid INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL," +
                " track_id TEXT NOT NULL, track_ids TEXT NOT NULL, album_id TEXT NOT NULL, artist_id TEXT NOT NULL, updated_at INTEGER NOT NULL)");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        String sql_values = "PRAGMA table_info( user_Info )";
        Cursor cursor = db.rawQuery(sql_values, null);

        if (cursor.moveToFirst()) {
            while (cursor.moveToNext()) {
            }
        }

        cursor.close();
        // Runs on every open, so these four tables exist even when neither onCreate nor onUpgrade
        // ran for this open.
        db.execSQL("CREATE TABLE IF NOT EXISTS love_list (pid INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL," +
                " track_id TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pay_function (pid INTEGER PRIMARY KEY, tag_a TEXT NOT NULL," +
                " tag_b TEXT NOT NULL, tag_c TEXT NOT NULL, tag_d TEXT NOT NULL, tag_e TEXT NOT NULL, tag_f TEXT NOT NULL," +
                " tag_g TEXT NOT NULL, tag_h TEXT NOT NULL, tag_i TEXT NOT NULL, tag_j TEXT NOT NULL, insert_date INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS song_infos_update (pid INTEGER PRIMARY KEY, vesion_int TEXT NOT NULL," +
                " type_name TEXT NOT NULL, value_id TEXT, real_name TEXT NOT NULL, stt_results TEXT NOT NULL," +
                " note TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS more_song_list (pid INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL," +
                " track_id TEXT NOT NULL, track_ids TEXT NOT NULL, album_id TEXT NOT NULL, artist_id TEXT NOT NULL, updated_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Example: a database stored at version 13 loses both listen_log and song_infos_update.
        // One at version 14 loses only song_infos_update. One already at 15 never reaches this
        // method.
        if (oldVersion < 14) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS listen_log");
        }

        if (oldVersion < 15) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS song_infos_update");
        }

        // Recreates whatever was dropped above with the current column layout.
        onCreate(sqLiteDatabase);
    }
}
