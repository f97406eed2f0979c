/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): the error an ad request ends with.
 */
package com.intowow.sdk;

public class AdError {
    /** The ad service has no ad to show for the placement. */
    public static final int NO_FILL = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
