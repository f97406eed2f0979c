/*
 * Stand-in for the Intowow ad SDK (com.intowow.sdk): the error an ad request ends with.
 */
package com.intowow.sdk;

public class AdError {
    /** The ad service has no ad to show for the placement. */
    public static final int NO_FILL = 1001;

    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
