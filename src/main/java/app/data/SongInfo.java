/*
 * Carries one song_infos_update row between SongInfoUpdateDao and its callers. Its values are
 * fixed at construction and have no setters. pid is chosen by the caller rather than generated,
 * and insertSongInfo writes it as given.
 */
package app.data;

import java.io.Serializable;

/**
 * A song_infos_update row: a substitution of the given type ("artist" or "track") that replaces
 * the heard words in sttResults by realName.
 */
public class SongInfo implements Serializable {

    private int pid;

    /**
     * Written to the column spelled vesion_int.
     */
    private String version;

    private String typeName;

    private String valueId;

    private String realName;

    /**
     * The heard phrases as one string; the tests keep several in it separated by commas, as "the
     * blue one,blue song".
     */
    private String sttResults;

    /**
     * A time in milliseconds. updateTimestamp rewrites it to the current time, and the tests
     * insert 1 so that this change can be seen.
     */
    private long updatedAt;

    private String note;

    public SongInfo(int pid, String version, String typeName, String valueId, String realName,
                    String sttResults, long updatedAt, String note) {
        this.pid = pid;
        this.version = version;
        this.typeName = typeName;
        this.valueId = valueId;
        this.realName = realName;
        this.sttResults = sttResults;
        this.updatedAt = updatedAt;
        this.note = note;
    }

    public int getPid() {
        return pid;
    }

    public String getVersion() {
        return version;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getValueId() {
        return valueId;
    }

    public String getRealName() {
        return realName;
    }

    public String getSttResults() {
        return sttResults;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getNote() {
        return note;
    }
}
