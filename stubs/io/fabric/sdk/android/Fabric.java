package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's entry point: it lets the app start and sends nothing.
 */
public class Fabric {

    /**
     * The body is empty here, whereas Fabric's own with initializes the kits it is given.
     */
    public static void with(Context context, Kit... kits) {
    }
}
