// Stand-in for the Google Mobile Ads SDK's OnAdInspectorClosedListener (the SDK cannot be had
// here): told when the ad inspector closes, with an error if it could not open.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
