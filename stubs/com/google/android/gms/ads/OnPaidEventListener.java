// Stand-in for the Google Mobile Ads SDK's OnPaidEventListener (the SDK cannot be had here):
// told what an ad's impression earned.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
