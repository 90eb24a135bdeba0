/*
 * Checks that ServerVerifier.isValid is false in three cases: when a local LicenceServer on the
 * port named by R.string.strRus refuses the key, when no server answers, and when songKey is
 * unset. The static songKey is reset after each test so that a key set in one test cannot reach
 * another.
 */
package app.data;

import static org.junit.Assert.assertFalse;

import com.ralrilix.se_v2.Host;
import com.ralrilix.se_v2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class ServerVerifierTest {

    @After
    public void clearKey() {
        ServerVerifier.songKey = null;
    }

    @Test
    public void licenceServerRefusesTheKey() throws Exception {
        LicenceServer server = LicenceServer.start(Host.port(R.string.strRus));
        try {
            ServerVerifier.songKey = "key-1";
            assertFalse(new ServerVerifier(RuntimeEnvironment.getApplication()).isValid());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downServerOrNoKeyIsNotValid() {
        ServerVerifier verifier = new ServerVerifier(RuntimeEnvironment.getApplication());
        // songKey is still null here, so this case covers a missing key before the next line
        // covers a key with no server.
        assertFalse(verifier.isValid());
        ServerVerifier.songKey = "key-1";
        assertFalse(verifier.isValid());
    }
}
