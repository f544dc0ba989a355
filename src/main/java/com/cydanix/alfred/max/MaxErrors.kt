package com.cydanix.alfred.max

/**
 * Error codes this plugin emits and the mapping from native error codes to
 * them; unknown native codes map to [UNSPECIFIED].
 */
object MaxErrors {
    /**
     * These strings reach listeners as emitted error codes, so changing one changes what they
     * receive.
     */
    const val NO_FILL = "no_fill"
    const val INVALID_AD_UNIT_ID = "invalid_ad_unit_id"
    const val INVALID_ARGUMENT = "invalid_argument"
    const val NETWORK = "network"
    const val NO_NETWORK = "no_network"
    const val NOT_INITIALIZED = "not_initialized"
    const val LOAD_WHILE_SHOWING = "load_while_showing"
    const val TIMEOUT = "timeout"
    const val AD_LOAD_FAILED = "ad_load_failed"
    const val ALREADY_IN_PROGRESS = "already_in_progress"
    const val NOT_READY = "not_ready"
    const val ALREADY_SHOWING = "already_showing"
    const val DONT_KEEP_ACTIVITIES = "dont_keep_activities"
    const val INVALID_VIEW_CONTROLLER = "invalid_view_controller"
    const val DISPLAY_FAILED = "display_failed"

    const val APS_NO_BID = "aps_no_bid"

    const val SDK_MISSING = "sdk_missing"

    /** Fallback for native codes without a mapping. */
    const val UNSPECIFIED = "unspecified"

    const val UNSUPPORTED = "unsupported"
    const val INTERNAL = "internal"

    /** Native code mapped to [NOT_READY]. */
    const val NATIVE_NOT_READY = -24

    /**
     * Any code not listed returns UNSPECIFIED and never throws.
     */
    fun fromNativeCode(code: Int): String = when (code) {
        204 -> NO_FILL
        -5001 -> AD_LOAD_FAILED
        -1001 -> TIMEOUT
        -1009 -> NO_NETWORK
        -5602 -> DONT_KEEP_ACTIVITIES
        -5603 -> INVALID_AD_UNIT_ID
        -4205 -> DISPLAY_FAILED
        -27 -> LOAD_WHILE_SHOWING
        -26 -> ALREADY_IN_PROGRESS
        -25 -> INVALID_VIEW_CONTROLLER
        // The named constant lets callers compare native codes against the same value used here.
        NATIVE_NOT_READY -> NOT_READY
        -23 -> ALREADY_SHOWING
        -1000 -> NETWORK
        else -> UNSPECIFIED
    }
}
