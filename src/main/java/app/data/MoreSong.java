/*
 * Carries the values of one more_song_list row: content text, a track id, a track id list, an
 * album id, an artist id and an updated_at value. MoreSongDao fills these objects from cursors and
 * reads their getters when inserting a row. The class checks nothing, so whatever strings it holds
 * are written as given.
 */
package app.data;

import java.io.Serializable;

public class MoreSong implements Serializable {

    private String content;

    private String trackId;

    /**
     * Kept as one text value; this class does not split or check it.
     */
    private String trackIds;

    private String albumId;

    private String artistId;

    /**
     * Copied to the updated_at column, which MoreSongDao.getAllMoreSongs sorts by, newest first.
     */
    private long updatedAt;

    public MoreSong() {
    }

    public MoreSong(long pid, String content, String trackId, String trackIds,
                    String albumId, String artistId, long updatedAt) {
        this.content = content;
        this.trackId = trackId;
        this.trackIds = trackIds;
        this.albumId = albumId;
        this.artistId = artistId;
        this.updatedAt = updatedAt;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getArtistId() {
        return artistId;
    }

    public String getContent() {
        return content;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackIds() {
        return trackIds;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setAlbumId(String value) {
        this.albumId = value;
    }

    public void setArtistId(String value) {
        this.artistId = value;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public void setPid(long value) {
    }

    public void setTrackId(String value) {
        this.trackId = value;
    }

    public void setTrackIds(String value) {
        this.trackIds = value;
    }

    public void setUpdatedAt(long value) {
        this.updatedAt = value;
    }

}
