/*
 * Holds one listen_log row as sixteen values fixed at construction, read back through getters.
 * Only pid can change, through setPid, once the row has been stored. ConfigLoader builds one with
 * checkValue "0", the last query in sttResults, the result line in noteValue, the current time in
 * insertDate and every other text field empty. It then hands the record to
 * ListenLogDao.insertListenLog.
 */
package app.data;

import java.io.Serializable;

/**
 * A row of the listen_log table; pid is the auto-increment key set after insert.
 */
public class ListenRecord implements Serializable {

    /**
     * Not taken by the constructor, so a record built for insert has pid 0 until setPid gives it
     * the key.
     */
    private long pid;

    /**
     * Kept as a string. ConfigLoader stores "0", and in the tests getLastListenLog passes over a
     * newer row holding "0" to return an older row holding "1".
     */
    private String checkValue;

    private String sttResults;

    private String artistName;

    private String albumName;

    private String trackName;

    private String trackId;

    private String trackList;

    private String cleanArtistName;

    private String tagA;

    private String tagB;

    private String tagC;

    private String tagD;

    private String tagE;

    private String tagF;

    private String noteValue;

    /**
     * Milliseconds since the epoch when built from Date.getTime, as ConfigLoader does; the tests
     * pass small numbers such as 100 and 500 only to order rows.
     */
    private long insertDate;

    public ListenRecord(String checkValue, String sttResults, String artistName, String albumName,
                        String trackName, String trackId, String trackList, String cleanArtistName,
                        String tagA, String tagB, String tagC, String tagD, String tagE, String tagF,
                        String noteValue, long insertDate) {
        this.checkValue = checkValue;
        this.sttResults = sttResults;
        this.artistName = artistName;
        this.albumName = albumName;
        this.trackName = trackName;
        this.trackId = trackId;
        this.trackList = trackList;
        this.cleanArtistName = cleanArtistName;
        this.tagA = tagA;
        this.tagB = tagB;
        this.tagC = tagC;
        this.tagD = tagD;
        this.tagE = tagE;
        this.tagF = tagF;
        this.noteValue = noteValue;
        this.insertDate = insertDate;
    }

    public String getCheckValue() {
        return checkValue;
    }

    public String getSttResults() {
        return sttResults;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackList() {
        return trackList;
    }

    public String getCleanArtistName() {
        return cleanArtistName;
    }

    public String getTagA() {
        return tagA;
    }

    public String getTagB() {
        return tagB;
    }

    public String getTagC() {
        return tagC;
    }

    public String getTagD() {
        return tagD;
    }

    public String getTagE() {
        return tagE;
    }

    public String getTagF() {
        return tagF;
    }

    public String getNoteValue() {
        return noteValue;
    }

    public long getInsertDate() {
        return insertDate;
    }

    public void setPid(long value) {
        this.pid = value;
    }
}
