/*
 * Stand-in for the old AdMob SDK's AdRequest, which no registry serves: a live or a test request.
 */
package com.google.ads;

public class AdRequest {

    /**
     * This stub has only NETWORK_ERROR; the SDK's ErrorCode also has INVALID_REQUEST, NO_FILL and
     * INTERNAL_ERROR.
     */
    public enum ErrorCode {
        NETWORK_ERROR
    }

    private boolean testing;

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public boolean isTesting() {
        return testing;
    }
}
