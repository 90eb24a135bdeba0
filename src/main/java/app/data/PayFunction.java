package app.data;

import java.io.Serializable;

/**
 * A pay_function row; its value is the tag_a switch.
 */
public class PayFunction implements Serializable {

    private String value;

    /**
     * value is null when the row's tag_a column is NULL.
     */
    public PayFunction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
