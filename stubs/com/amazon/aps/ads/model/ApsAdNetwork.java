// Stand-in for the Amazon APS mediation names (the ad SDK cannot be had here).
package com.amazon.aps.ads.model;

public enum ApsAdNetwork { MAX }
