/*
 * Robolectric tests of the local data layer. Each test starts from a database emptied by
 * Host.freshDatabase, stores rows through one DAO, then checks the counts, the order and the
 * comma-joined id strings built from them. A last test checks that constructing
 * NotificationChannels registers its channels.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;

import com.ralrilix.se_v2.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() {
        Host.freshDatabase();
    }

    /**
     * The artist also fills cleanArtistName; only checkValue, trackName, trackId, artist and date
     * differ between calls.
     */
    private static ListenRecord record(String checkValue, String trackName, String trackId, String artist, long date) {
        return new ListenRecord(checkValue, "stt", artist, "album", trackName, trackId, "", artist,
                "", "", "", "", "", "", "", date);
    }

    @Test
    public void listenLogKeepsRecordsAndFindsTheNewestChecked() {
        ListenLogDao dao = new ListenLogDao(app);
        // An empty log gives "" rather than null.
        assertEquals("", dao.getLastListenLog("none"));

        dao.insertListenLog(record("1", "none", "t1", "Nova Lane", 100));
        dao.insertListenLog(record("1", "none", "t6", "Kite", 300));
        dao.insertListenLog(record("0", "none", "t7", "Kite", 400));
        dao.insertListenLog(record("1", "Blue River", "t1", "Nova Lane", 500));

        assertEquals(4, dao.countListenLogs());
        // Traced: the rows named "none" are dated 100, 300 and 400. The row at 400 has checkValue
        // "0" and is passed over, so the newest with "1" is t6 by Kite at 300, returned as
        // trackId,artist. Blue River at 500 is newer but has another track name.
        assertEquals("t6,Kite", dao.getLastListenLog("none"));
    }

    @Test
    public void loveListAddsListsAndDeletes() {
        LoveListDao dao = new LoveListDao(app);
        assertEquals("", dao.getTrackIdList());
        LoveSong first = dao.insertLoveSong(new LoveSong(0, "Blue River", "t1", 100));
        dao.insertLoveSong(new LoveSong(0, "Open Sky", "t7", 200));

        // Ids are joined by commas in insert order.
        assertEquals("t1,t7", dao.getTrackIdList());
        List<LoveSong> songs = dao.getAllLoveSongs();
        // getAllLoveSongs lists the newest first, so t7 is at index 0.
        assertEquals("t7", songs.get(0).getTrackId());
        assertEquals("Blue River", songs.get(1).getContent());

        // insertLoveSong hands back the song with its pid. Deleting that pid twice gives true and
        // then false, because the row is already gone.
        assertTrue(dao.deleteLoveSong(first.getPid()));
        assertFalse(dao.deleteLoveSong(first.getPid()));
        assertEquals(1, dao.countLoveSongs());
    }

    @Test
    public void moreSongListAddsListsAndClears() {
        MoreSongDao dao = new MoreSongDao(app);
        // Clearing an empty list reports false, so the result tells whether any rows were removed.
        assertFalse(dao.clearMoreSongs());
        dao.insertMoreSong(new MoreSong(0, "blue", "t1", "t1,t2", "al1", "ar1", 100));
        dao.insertMoreSong(new MoreSong(0, "kite", "t6", "t6,t7", "al3", "ar2", 200));

        assertEquals(2, dao.countMoreSongs());
        // The newest by date comes first, the kite row dated 200.
        MoreSong newest = dao.getAllMoreSongs().get(0);
        assertEquals("t6,t7", newest.getTrackIds());
        assertEquals("ar2", newest.getArtistId());

        assertTrue(dao.clearMoreSongs());
        assertEquals(0, dao.countMoreSongs());
    }

    @Test
    public void notificationChannelsAreRegistered() {
        new NotificationChannels(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("ncMoreSong"));
        assertNotNull(nm.getNotificationChannel("ncOther"));
    }
}
