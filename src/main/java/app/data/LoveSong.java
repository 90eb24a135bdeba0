/*
 * Holds one love_list row in memory, namely its pid, content text, track id and updated_at value.
 * LoveListDao moves these objects between the table and its callers. Serializable lets the whole
 * object be written out as one value.
 */
package app.data;

import java.io.Serializable;

public class LoveSong implements Serializable {

    /**
     * 主鍵，自動編號
     */
    private long pid;

    private String content;

    private String trackId;

    private long updatedAt;

    public LoveSong() {
    }

    public LoveSong(long pid, String content, String trackId, long updatedAt) {
        this.pid = pid;
        this.content = content;
        this.trackId = trackId;
        this.updatedAt = updatedAt;
    }

    public String getContent() {
        return content;
    }

    public long getPid() {
        return pid;
    }

    public String getTrackId() {
        return trackId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public void setPid(long value) {
        this.pid = value;
    }

    public void setTrackId(String value) {
        this.trackId = value;
    }

    public void setUpdatedAt(long value) {
        this.updatedAt = value;
    }
}
