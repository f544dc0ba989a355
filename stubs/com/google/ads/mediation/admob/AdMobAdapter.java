// Stand-in for the Google Mobile Ads SDK's AdMob adapter (the SDK cannot be had here): only the
// class whose network extras an ad request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
