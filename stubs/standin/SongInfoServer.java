package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the song-info server that SongInfoUpdater asks, which cannot be had here: a JDK
 * HTTP server on this machine that answers a form POST with the substitution rows of
 * song-infos.json for the user id posted in the given field, as a JSON array ([] for an unknown
 * user). The address it is asked at and the field are a setting in res/values/strings.xml.
 */
public final class SongInfoServer {
    private final HttpServer server;

    private SongInfoServer(int port, String userField) throws IOException, JSONException {
        JSONObject rows = new JSONObject(Reply.resource("song-infos.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String user = Reply.params(Reply.read(exchange.getRequestBody())).get(userField);
            Reply.send(exchange, 200, user != null && rows.has(user) ? rows.optJSONArray(user).toString() : "[]");
        });
        server.start();
    }

    public static SongInfoServer start(int port, String userField) throws IOException {
        try {
            return new SongInfoServer(port, userField);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
