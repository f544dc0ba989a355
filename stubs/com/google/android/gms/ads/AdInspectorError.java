// Stand-in for the Google Mobile Ads SDK's AdInspectorError (the SDK cannot be had here).
package com.google.android.gms.ads;

public final class AdInspectorError extends AdError {
    public AdInspectorError(int code, String message) {
        super(code, message);
    }
}
