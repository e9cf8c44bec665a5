package io.fabric.sdk.android;

/**
 * Stand-in for a crash-reporting kit handed to Fabric.with.
 */
public abstract class Kit {
}
