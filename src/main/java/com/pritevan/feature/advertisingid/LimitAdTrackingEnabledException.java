package com.pritevan.feature.advertisingid;

/**
 * Checked exception with a fixed message and no cause.
 */
public final class LimitAdTrackingEnabledException extends Exception {

    public LimitAdTrackingEnabledException() {
        super("Limit ad tracking is enabled");
    }
}
