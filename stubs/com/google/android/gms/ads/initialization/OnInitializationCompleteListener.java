// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (the SDK cannot be had
// here): told when the SDK has started.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
