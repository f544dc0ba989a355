// Stand-in for the Metica callback threads (the ad SDK cannot be had here).
package com.metica.ads;

public enum CallbackDelivery { MAIN_THREAD, NATIVE_THREAD }
