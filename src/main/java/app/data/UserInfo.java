package app.data;

import java.io.Serializable;

/**
 * The settings read from a user_Info row: tag_a holds the gesture mode, tag_b the sensitivity.
 */
public class UserInfo implements Serializable {

    private String gestureMode;

    private String sensitivity;

    /**
     * Both values stay as stored text. Either one is null when its column is NULL.
     */
    public UserInfo(String gestureMode, String sensitivity) {
        this.gestureMode = gestureMode;
        this.sensitivity = sensitivity;
    }

    public String getGestureMode() {
        return gestureMode;
    }

    public String getSensitivity() {
        return sensitivity;
    }
}
