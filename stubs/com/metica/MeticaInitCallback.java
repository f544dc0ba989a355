// Stand-in for the Metica start callback (the ad SDK cannot be had here).
package com.metica;

public interface MeticaInitCallback {
    void onInit(MeticaInitResponse response);
}
