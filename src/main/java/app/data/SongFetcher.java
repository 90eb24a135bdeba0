package app.data;

import android.content.Context;

import java.util.Date;

/**
 * Keeps the words the user asked for as an entry of the more-song list, so that the songs for
 * them can be looked up again later.
 */
public class SongFetcher {
    public static String searchTerm;

    /**
     * Inserts on construction, so set searchTerm first. Only the term and the time are stored; the
     * other fields are empty.
     */
    public SongFetcher(Context ctx) {
        new MoreSongDao(ctx).insertMoreSong(new MoreSong(0, searchTerm, "", "", "", "", new Date().getTime()));
    }
}
