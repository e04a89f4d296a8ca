package com.anythink.core.api;

/**
 * STAND-IN for the TopOn ad SDK's entry point (no registry serves it): only the setting the app
 * makes.
 */
public class ATSDK {
    private static boolean networkLogDebug;

    public static void setNetworkLogDebug(boolean debug) {
        networkLogDebug = debug;
    }
}
