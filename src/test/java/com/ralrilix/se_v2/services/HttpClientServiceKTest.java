/*
 * Runs HttpClientServiceK end to end against a local catalogue server. Each test sets the static
 * searchQuery, lets the service run until it stops itself, then reads what it left in static
 * fields, the database and the STATE broadcasts. The service reports through statics in ControlKK,
 * MainActivity, KeepPublikStringService and ConfigLoader, so setUp resets them and opens an empty
 * database before each test. A test that depends on a further static must reset it there too. The
 * server runs for each test, and a test may stop it early to make the catalogue unreachable.
 */
package com.ralrilix.se_v2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.data.AppDatabase;
import app.data.ConfigLoader;
import app.data.ListenLogDao;
import app.data.MoreSongDao;
import app.data.SongFetcher;
import app.data.SongInfo;
import app.data.SongInfoUpdateDao;

import com.ralrilix.se_v2.Host;
import com.ralrilix.se_v2.R;
import com.ralrilix.se_v2.activitys.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientServiceKTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogueServer catalogue;

    @Before
    public void setUp() throws Exception {
        // This must come first, so that rows a test inserts land in its own empty database.
        Host.freshDatabase();
        ControlKK.playerExtras.clear();
        ControlKK.pendingSong = null;
        ControlKK.pendingTitle = "";
        ControlKK.songList = null;
        ControlKK.currentSong = null;
        KeepPublikStringService.playlistPosition = -1;
        MainActivity.autoRetry = false;
        MainActivity.forceUpload = false;
        MainActivity.autoCloseOnExit = false;
        ConfigLoader.secondKey = null;
        ControlKK.remoteVersion = 0;
        // The port is read from strHcsBk, so the server listens at the address the service is
        // configured to call.
        catalogue = CatalogueServer.start(Host.port(R.string.strHcsBk));
    }

    @After
    public void tearDown() {
        catalogue.stop();
    }

    /**
     * Starts the service on the query as the app does, waits for it to finish and destroys it.
     */
    private void resolve(String query) {
        HttpClientServiceK.searchQuery = query;
        // Only create is called, so the service is expected to start its work from onCreate,
        // reading the query set just before.
        ServiceController<HttpClientServiceK> controller = Robolectric.buildService(HttpClientServiceK.class).create();
        // waitFor pumps the main looper until the service calls stopSelf, failing after 15
        // seconds. destroy then runs onDestroy, so the next resolve gets a new instance.
        Host.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /**
     * The states of the state broadcasts sent so far.
     */
    private List<String> states() {
        // Robolectric keeps all broadcasts sent since the test began, so the list grows across
        // resolve calls in one test, for example ["5"] and then ["5", "4"].
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.ralrilix.se_v2.STATE".equals(intent.getAction()))
                .map(intent -> intent.getStringExtra("state")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void nextAndPreviousCommandsSendTheirStates() {
        // Commands are expected to match regardless of case and extra words: "Next" gives state 5
        // and "previous song" gives 4, and each records its own result tag.
        resolve("Next");
        assertEquals(Arrays.asList("5"), states());
        assertEquals("HttpClientServiceK,result,next", ConfigLoader.secondKey);

        resolve("previous song");
        assertEquals(Arrays.asList("5", "4"), states());
        assertEquals("HttpClientServiceK,result,previous", ConfigLoader.secondKey);
    }

    @Test
    public void personalPlaylistEntryIsPicked() {
        // "play my chill" is expected to pick the entry whose value mentions chill, so p2, the
        // second entry, becomes the pending song with playlist position 1.
        ControlKK.playerExtras.put("p1", "Morning Mix");
        ControlKK.playerExtras.put("p2", "Chill Music Hits");

        resolve("play my chill");

        assertEquals("p2", ControlKK.pendingSong);
        assertEquals(1, KeepPublikStringService.playlistPosition);
        assertEquals(Arrays.asList("13"), states());
        assertEquals("HttpClientServiceK,result,7", ConfigLoader.secondKey);
    }

    @Test
    public void keywordRuleEndsTheSearchOnlyWhenSwitchedOn() {
        // This inserts a keyword rule row. While remoteVersion is 0 it has no effect. With 5,
        // "edm" ends with state 14 and result tag 0, while "kite" still resolves normally to state
        // 7.
        AppDatabase.getInstance(app).execSQL("INSERT INTO pay_function VALUES (1, '1', '', '', '', '', '', '', '', '', '', 0)");
        resolve("edm");
        assertEquals(Arrays.asList(), states());

        ControlKK.remoteVersion = 5;
        resolve("edm");
        assertEquals(Arrays.asList("14"), states());
        assertEquals("HttpClientServiceK,result,0", ConfigLoader.secondKey);

        resolve("kite");
        assertEquals(Arrays.asList("14", "7"), states());
    }

    @Test
    public void titleSearchListsTheAlbumWithTheSongFirstOnceThenTheArtistsSongs() {
        resolve("harbor lights");

        // There are eight ids in two parts. The first three are the album holding the matched
        // track t3, with t3 at the front. The last five are the artist's songs t1 to t5, so t1 to
        // t3 appear twice.
        List<String> ids = Arrays.asList(ControlKK.songList.split(","));
        assertEquals(8, ids.size());
        assertEquals("t3", ids.get(0));
        assertEquals(new HashSet<>(Arrays.asList("t1", "t2", "t3")), new HashSet<>(ids.subList(0, 3)));
        assertEquals(new HashSet<>(Arrays.asList("t1", "t2", "t3", "t4", "t5")), new HashSet<>(ids.subList(3, 8)));
        assertEquals(Arrays.asList("7"), states());
        assertEquals("harbor lights", ConfigLoader.firstKey);
        assertEquals("HttpClientServiceK,result,6", ConfigLoader.secondKey);
        // A successful title search also records the query as one listen-log row, as
        // SongFetcher.searchTerm and as the first more-song entry.
        assertEquals(1, new ListenLogDao(app).countListenLogs());
        assertEquals("harbor lights", SongFetcher.searchTerm);
        assertEquals("harbor lights", new MoreSongDao(app).getAllMoreSongs().get(0).getContent());
    }

    @Test
    public void chartAndStyleWordsGiveTheirPlaylistsTracks() {
        resolve("top chart");
        // The ids are compared as sets, so only the membership of each playlist is fixed, not its
        // order. "sleep music" is expected to yield exactly 100 ids.
        assertEquals(new HashSet<>(Arrays.asList("t6", "t3", "t5")), new HashSet<>(Arrays.asList(ControlKK.songList.split(","))));

        resolve("workout music");
        assertEquals(new HashSet<>(Arrays.asList("t4", "t6", "t7")), new HashSet<>(Arrays.asList(ControlKK.songList.split(","))));

        resolve("sleep music");
        assertEquals(100, ControlKK.songList.split(",").length);
    }

    @Test
    public void artistAndTitleWithoutAMatchingTrackGiveOneResult() throws Exception {
        // No Kite track is named "open sky", so the result is the artist's songs t6 and t7. The
        // sleep gives late work time to send more states, and the single "7" shows only one result
        // was sent.
        resolve("Kite - open sky");
        Thread.sleep(500);

        assertEquals(Arrays.asList("7"), states());
        assertEquals(new HashSet<>(Arrays.asList("t6", "t7")), new HashSet<>(Arrays.asList(ControlKK.songList.split(","))));
    }

    @Test
    public void artistSearchListsTheArtistsSongs() {
        resolve("kite");

        assertEquals(new HashSet<>(Arrays.asList("t6", "t7")), new HashSet<>(Arrays.asList(ControlKK.songList.split(","))));
        assertEquals(Arrays.asList("7"), states());
        assertEquals("HttpClientServiceK,result,2", ConfigLoader.secondKey);
    }

    @Test
    public void queryThatFindsNothingAsksForARetry() {
        // When nothing is found, no list is set and no state is sent. The result tag is 0, and
        // autoRetry is set so the app tries again.
        resolve("zzz unheard of");

        assertTrue(MainActivity.autoRetry);
        assertEquals(null, ControlKK.songList);
        assertEquals(Arrays.asList(), states());
        assertEquals("HttpClientServiceK,result,0", ConfigLoader.secondKey);
    }

    @Test
    public void catalogueDownEndsInError() {
        // With the server stopped, the request fails. The test expects both forceUpload and
        // autoRetry, the error tag, and the typed query kept as searchTerm.
        catalogue.stop();

        resolve("blue river");

        assertTrue(MainActivity.forceUpload);
        assertTrue(MainActivity.autoRetry);
        assertEquals("HttpClientServiceK,error", ConfigLoader.secondKey);
        assertEquals("blue river", SongFetcher.searchTerm);
    }

    @Test
    public void storedSubstitutionsChangeTheQuery() {
        SongInfoUpdateDao store = new SongInfoUpdateDao(app);
        // Each entry links comma-separated aliases to a name: "the blue one" belongs to track
        // "blue river", and "kites" to artist "kite".
        store.insertSongInfo(new SongInfo(1, "1", "track", "", "blue river", "the blue one,blue song", 0, ""));
        store.insertSongInfo(new SongInfo(2, "1", "artist", "ar2", "kite", "kites", 0, ""));

        // With autoCloseOnExit off, the alias search is expected to find nothing. Once it is on,
        // the query becomes "blue river" with t1 first, while searchTerm keeps the words typed.
        resolve("the blue one");
        assertTrue(MainActivity.autoRetry);

        MainActivity.autoRetry = false;
        MainActivity.autoCloseOnExit = true;
        resolve("the blue one");
        assertFalse(MainActivity.autoRetry);
        assertEquals("blue river", ConfigLoader.firstKey);
        assertEquals("t1", ControlKK.songList.split(",")[0]);
        assertEquals("the blue one", SongFetcher.searchTerm);

        resolve("kites");
        assertEquals(new HashSet<>(Arrays.asList("t6", "t7")), new HashSet<>(Arrays.asList(ControlKK.songList.split(","))));
    }
}
