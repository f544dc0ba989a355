// Stand-in for the User Messaging Platform SDK (com.google.android.ump, not available here): the
// error a consent call reports.
package com.google.android.ump;

public class FormError {
    /** The SDK's error codes that the plugin maps. */
    public static final class ErrorCode {
        public static final int INTERNET_ERROR = 2;
        public static final int INVALID_OPERATION = 3;
        public static final int TIME_OUT = 4;

        private ErrorCode() {
        }
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
