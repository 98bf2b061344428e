// Stand-in for Fast Android Networking's ANError: the HTTP status of a failed download, or 0 when
// it failed on I/O, and a message.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;

    public ANError(Throwable cause) {
        super(cause);
        errorCode = 0;
    }

    public ANError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
