// Stand-in for the Metica SDK's log switch (the ad SDK cannot be had here).
package com.metica.internal.util;

public final class MeticaLogger {
    private static volatile boolean enabled = true;

    private MeticaLogger() {
    }

    public static void setEnableLogs(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
