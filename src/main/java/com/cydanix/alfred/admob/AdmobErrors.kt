package com.cydanix.alfred.admob

import com.google.android.gms.ads.AdRequest

/**
 * Stable string error codes for every `admob_*` signal. The native integer code stays
 * available alongside for logging/debugging.
 */
internal object AdmobErrors {
    /** Ad request failed to load for a reason not covered by a more specific code. */
    const val AD_LOAD_FAILED = "ad_load_failed"
    /** Request resolved but there is no ad inventory to serve. */
    const val NO_FILL = "no_fill"
    /** Connectivity problem on the device or to the ad network. */
    const val NETWORK = "network"
    /** Unexpected internal error. */
    const val INTERNAL = "internal"
    /** `show()` was called before an ad was ready. */
    const val NOT_READY = "not_ready"
    /** `show()` was called while an ad is already displaying or pending. */
    const val ALREADY_SHOWING = "already_showing"
    /** The ad failed to show. */
    const val DISPLAY_FAILED = "display_failed"

    /**
     * Maps a GMA `AdRequest` error code to a stable code: 0 is internal, 2 is network,
     * 3 and 9 are no-fill, anything else is a generic load failure.
     */
    fun ofLoad(code: Int): String = when {
        // Both 3 and 9 collapse to NO_FILL so callers handle empty inventory with one code; the
        // native code still travels separately under native_code.
        code == 3 || code == 9 -> NO_FILL
        code == AdRequest.ERROR_CODE_NETWORK_ERROR -> NETWORK
        // Any unlisted code, including negatives, falls through to AD_LOAD_FAILED.
        code == 0 /*INTERNAL*/ -> INTERNAL
        else -> AD_LOAD_FAILED
    }
}
