/*
 * Stand-in for the old AdMob SDK's AdSize, which no registry serves.
 */
package com.google.ads;

public final class AdSize {

    /**
     * Only SMART_BANNER exists here and it has no size, unlike the SDK's AdSize.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
