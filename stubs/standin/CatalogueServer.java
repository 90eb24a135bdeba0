package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the music catalogue, which cannot be had here: a JDK HTTP server on this machine
 * that answers the requests of HttpClientServiceK and HttpGiveMeTheSongListService from the small
 * data file catalogue.json, by lookup in that data. Paths:
 * <ul>
 * <li>/search?q=&amp;type=track|album|artist|playlist: the items whose name (for tracks and albums
 * also the artist's name) contains q, ignoring case, under the plural of the type</li>
 * <li>/albums/{id}/tracks, /playlists/{id}/tracks, /artists/{id}/top-tracks, /artists/{id}/albums</li>
 * <li>/charts and /featured-playlists: the charted and all playlists</li>
 * </ul>
 * A track lists its duration and then the territories it plays in, its album and the album's
 * artist follow. The address it is asked at is a setting in res/values/strings.xml.
 */
public final class CatalogueServer {
    private final HttpServer server;
    private final JSONObject data;

    private CatalogueServer(int port) throws IOException, JSONException {
        data = new JSONObject(Reply.resource("catalogue.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CatalogueServer start(int port) throws IOException {
        try {
            return new CatalogueServer(port);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> params = Reply.params(exchange.getRequestURI().getRawQuery());
        JSONObject reply;
        try {
            if (path.length == 2 && path[1].equals("search")) {
                // A search without a type searches tracks, and the reply key is the type plus s,
                // so type=album answers under albums.
                String type = params.containsKey("type") ? params.get("type") : "track";
                reply = new JSONObject().put(type + "s", page(search(type, params.getOrDefault("q", "").toLowerCase(Locale.ROOT))));
            } else if (path.length == 2 && path[1].equals("charts")) {
                reply = page(charts());
            } else if (path.length == 2 && path[1].equals("featured-playlists")) {
                // No playlists are picked out as featured: the empty query matches every name, so
                // all playlists are sent.
                reply = page(search("playlist", ""));
            } else if (path.length == 4 && path[1].equals("albums") && path[3].equals("tracks")) {
                reply = page(albumTracks(path[2]));
            } else if (path.length == 4 && path[1].equals("playlists") && path[3].equals("tracks")) {
                reply = page(playlistTracks(path[2]));
            } else if (path.length == 4 && path[1].equals("artists") && path[3].equals("top-tracks")) {
                reply = page(artistTracks(path[2]));
            } else if (path.length == 4 && path[1].equals("artists") && path[3].equals("albums")) {
                reply = page(artistAlbums(path[2]));
            } else {
                // Any other path gets the 404 body below; split drops trailing empty parts, so
                // /charts/ is answered like /charts.
                reply = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (reply == null) {
            Reply.send(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            Reply.send(exchange, 200, reply.toString());
        }
    }

    private static JSONObject page(JSONArray items) throws JSONException {
        // Every list goes out as a single page: offset 0, limit and total equal to the item count
        // and next null, so a caller that follows next never asks for more.
        return new JSONObject()
                .put("data", items)
                .put("paging", new JSONObject().put("offset", 0).put("limit", items.length()).put("next", JSONObject.NULL))
                .put("summary", new JSONObject().put("total", items.length()));
    }

    private JSONArray search(String type, String query) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray items = data.getJSONArray(type + "s");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String name = item.optString(type.equals("playlist") ? "title" : "name");
            String artist = item.has("album") ? artistOf(find("albums", item.getString("album"))).getString("name")
                    : item.has("artist") ? find("artists", item.getString("artist")).getString("name") : "";
            if (name.toLowerCase(Locale.ROOT).contains(query) || artist.toLowerCase(Locale.ROOT).contains(query)) {
                found.put(type.equals("track") ? track(item, true) : type.equals("album") ? album(item)
                        : type.equals("artist") ? artist(item) : playlist(item));
            }
        }
        return found;
    }

    private JSONArray charts() throws JSONException {
        JSONArray charts = new JSONArray();
        JSONArray ids = data.getJSONArray("charts");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject playlist = find("playlists", ids.getString(i));
            // The chart's artist is the artist of the album of the playlist's first track; the
            // other tracks are not looked at.
            JSONObject firstTrack = find("tracks", playlist.getJSONArray("tracks").getString(0));
            charts.put(new JSONObject()
                    .put("playlist_id", playlist.getString("id"))
                    .put("title", playlist.getString("title"))
                    .put("artist", artistOf(find("albums", firstTrack.getString("album"))).getString("name")));
        }
        return charts;
    }

    /**
     * Album tracks leave out the nested album, unlike search, playlist and artist tracks, which
     * carry it.
     */
    private JSONArray albumTracks(String albumId) throws JSONException {
        return tracks("album", albumId, false);
    }

    private JSONArray artistTracks(String artistId) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray albums = data.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getString("artist").equals(artistId)) {
                JSONArray tracks = tracks("album", albums.getJSONObject(i).getString("id"), true);
                for (int k = 0; k < tracks.length(); k++) {
                    found.put(tracks.get(k));
                }
            }
        }
        return found;
    }

    private JSONArray artistAlbums(String artistId) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray albums = data.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getString("artist").equals(artistId)) {
                found.put(album(albums.getJSONObject(i)));
            }
        }
        return found;
    }

    private JSONArray playlistTracks(String playlistId) throws JSONException {
        JSONArray found = new JSONArray();
        JSONObject playlist = find("playlists", playlistId);
        if (playlist != null) {
            JSONArray ids = playlist.getJSONArray("tracks");
            for (int i = 0; i < ids.length(); i++) {
                found.put(track(find("tracks", ids.getString(i)), true));
            }
        }
        return found;
    }

    private JSONArray tracks(String field, String value, boolean withAlbum) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray tracks = data.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            if (tracks.getJSONObject(i).getString(field).equals(value)) {
                found.put(track(tracks.getJSONObject(i), withAlbum));
            }
        }
        return found;
    }

    private JSONObject find(String list, String id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject artistOf(JSONObject album) throws JSONException {
        return find("artists", album.getString("artist"));
    }

    private JSONObject track(JSONObject track, boolean withAlbum) throws JSONException {
        JSONObject item = new JSONObject()
                .put("id", track.getString("id"))
                .put("name", track.getString("name"))
                .put("duration", track.getInt("duration"))
                .put("playable_in_countries", track.getJSONArray("territories"));
        if (withAlbum) {
            item.put("album", album(find("albums", track.getString("album"))));
        }
        return item;
    }

    private JSONObject album(JSONObject album) throws JSONException {
        return new JSONObject()
                .put("id", album.getString("id"))
                .put("name", album.getString("name"))
                .put("release_date", album.getString("release_date"))
                .put("playable_in_countries", album.getJSONArray("territories"))
                .put("artist", artist(artistOf(album)));
    }

    private static JSONObject artist(JSONObject artist) throws JSONException {
        return new JSONObject().put("id", artist.getString("id")).put("name", artist.getString("name"));
    }

    private static JSONObject playlist(JSONObject playlist) throws JSONException {
        return new JSONObject()
                .put("id", playlist.getString("id"))
                .put("title", playlist.getString("title"))
                .put("description", playlist.getString("description"));
    }
}
