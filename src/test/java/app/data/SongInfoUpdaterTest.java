/*
 * Tests SongInfoUpdater against a local SongInfoServer on the port named by R.string.strWcSongIU.
 * The second comma-separated part of that string is also passed to the server. Each test seeds
 * song_infos_update through SongInfoUpdateDao, sets the static userId, constructs the updater and
 * then waits for its background work to change the table. Together they show that a reply for the
 * user replaces the stored rows, that an empty reply keeps them and refreshes only the newest pid,
 * and that nothing is fetched without a userId.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.database.Cursor;

import com.ralrilix.se_v2.Host;
import com.ralrilix.se_v2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SongInfoServer;

@RunWith(RobolectricTestRunner.class)
public class SongInfoUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SongInfoServer server;

    @Before
    public void startServer() throws Exception {
        Host.freshDatabase();
        server = SongInfoServer.start(Host.port(R.string.strWcSongIU), app.getString(R.string.strWcSongIU).split(",")[1]);
    }

    @After
    public void stopServer() {
        server.stop();
        // userId is static, so clearing it keeps one test's user out of the next.
        SongInfoUpdater.userId = null;
    }

    /**
     * Reads updated_at directly, since the DAO has no getter for it. The row must exist, because
     * the result of moveToFirst is not checked.
     */
    private long updatedAt(long pid) {
        Cursor cursor = AppDatabase.getInstance(app).rawQuery("SELECT updated_at FROM song_infos_update WHERE pid = ?", new String[]{String.valueOf(pid)});
        cursor.moveToFirst();
        long value = cursor.getLong(0);
        cursor.close();
        return value;
    }

    @Test
    public void updateStoresTheUsersSongInfos() {
        SongInfoUpdateDao dao = new SongInfoUpdateDao(app);
        // An old row at pid 1 with other values, so the asserts below prove that the reply
        // replaced it.
        dao.insertSongInfo(new SongInfo(1, "0", "track", "", "old", "old words", 1, ""));

        SongInfoUpdater.userId = "u1";
        new SongInfoUpdater(app);
        // The updater works in the background; the table reaching three rows is the sign that it
        // has finished.
        Host.waitFor(() -> dao.count() == 3);

        assertEquals("track", dao.getType("1"));
        assertEquals("the blue one,blue song", dao.getKeywords("1"));
        assertEquals("nova lane", dao.getReplacement("2"));
        assertEquals("artist", dao.getType("2"));
        // The reply fills pids 1 to 3, so the highest is 3.
        assertEquals(3, dao.maxPid());
    }

    @Test
    public void emptyReplyKeepsTheStoredSongsAndRefreshesTheNewest() {
        SongInfoUpdateDao dao = new SongInfoUpdateDao(app);
        dao.insertSongInfo(new SongInfo(1, "0", "track", "", "blue river", "the blue one", 1, ""));
        dao.insertSongInfo(new SongInfo(2, "0", "artist", "ar1", "nova lane", "nova lanes", 1, ""));

        SongInfoUpdater.userId = "nobody";
        new SongInfoUpdater(app);
        // Waits on pid 2, the highest stored, because that is the row refreshed when the reply is
        // empty.
        Host.waitFor(() -> updatedAt(2) != 1);

        assertEquals(2, dao.count());
        // pid 1 keeps its timestamp of 1, so only the newest row was touched.
        assertEquals(1, updatedAt(1));
        assertEquals("blue river", dao.getReplacement("1"));
    }

    @Test
    public void withoutUserIdNothingIsFetched() throws Exception {
        SongInfoUpdateDao dao = new SongInfoUpdateDao(app);
        dao.insertSongInfo(new SongInfo(1, "0", "track", "", "blue river", "the blue one", 1, ""));

        new SongInfoUpdater(app);
        // With no change to wait for, a fixed pause gives any background fetch time to run before
        // the table is checked as unchanged.
        Thread.sleep(500);

        assertEquals(1, dao.count());
        assertEquals(1, updatedAt(1));
    }
}
