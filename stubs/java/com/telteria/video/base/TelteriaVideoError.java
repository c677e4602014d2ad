// Stands in for com.telteria.video.base.TelteriaVideoError of the Telteria video base SDK (not served): an error code with its message.
package com.telteria.video.base;

public class TelteriaVideoError {
    private final int code;
    private final String message;

    public TelteriaVideoError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
