package com.cydanix.alfred.firebase

import com.google.android.gms.common.ConnectionResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Maps Android SDK status codes and values to wire strings.
 */
object FirebaseMapping {

    /**
     * These constants must match the literals the functions below return inline; changing one side
     * alone splits the wire values.
     */
    const val PLAY_SERVICES_AVAILABLE = "available"
    const val STATUS_FAILURE = "failure"
    const val STATUS_NO_FETCH_YET = "no_fetch_yet"
    const val STATUS_PENDING = "pending"
    const val STATUS_SUCCESS = "success"
    const val STATUS_THROTTLED = "throttled"

    /**
     * Codes not listed here, including future SDK codes, map to "unknown" rather than throwing.
     */
    fun playServicesStatus(connectionResult: Int): String = when (connectionResult) {
        ConnectionResult.SUCCESS -> "available"
        ConnectionResult.SERVICE_MISSING -> "missing"
        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "version_update_required"
        ConnectionResult.SERVICE_DISABLED -> "disabled"
        ConnectionResult.SERVICE_INVALID -> "invalid"
        ConnectionResult.SERVICE_UPDATING -> "updating"
        else -> "unknown"
    }

    fun fetchStatus(lastFetchStatus: Int): String = when (lastFetchStatus) {
        FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS -> "success"
        FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED -> "throttled"
        FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET -> "no_fetch_yet"
        // LAST_FETCH_STATUS_FAILURE and any future status codes.
        else -> "failure"
    }

    /** An in-flight fetch is pending and a timed-out one failed; otherwise the SDK status decides. */
    fun infoStatus(fetchInFlight: Boolean, lastFetchTimedOut: Boolean, sdkLastFetchStatus: Int): String {
        // In-flight is checked first, so a new fetch reports pending even if the previous one
        // timed out.
        if (fetchInFlight) return "pending"
        if (lastFetchTimedOut) return "failure"
        return fetchStatus(sdkLastFetchStatus)
    }

    /**
     * Only failure and throttled carry a reason; success, pending and no_fetch_yet give null.
     */
    fun failureReason(status: String): String? = when (status) {
        "failure" -> "error"
        "throttled" -> "throttled"
        else -> null
    }

    /**
     * Rounds up to whole seconds: 1 ms gives 1, 1000 ms gives 1, 1001 ms gives 2; zero and
     * negative give 0.
     */
    fun msToSeconds(ms: Long): Long = if (ms <= 0L) 0L else (ms + 999L) / 1000L

    /** Error string for a caught throwable. */
    fun errorMessage(name: String, reason: String): String =
        if (reason.isEmpty()) name else "$name: $reason"

    /**
     * Builds stack trace elements from raw frame maps (`file`, `function`,
     * `line`); the file doubles as the declaring class. Frames that are not
     * maps are skipped, missing fields default to "" / 0.
     */
    fun stackTrace(frames: Array<*>?): Array<StackTraceElement> {
        if (frames == null) return emptyArray()
        val out = ArrayList<StackTraceElement>(frames.size)
        for (frame in frames) {
            @Suppress("UNCHECKED_CAST")
            val m = frame as? Map<String, Any?> ?: continue
            val file = m["file"] as? String ?: ""
            val fn = m["function"] as? String ?: ""
            val line = (m["line"] as? Number)?.toInt() ?: 0
            // The arguments are declaring class, method, file name and line, so the file fills
            // both the class and file slots.
            out.add(StackTraceElement(file, fn, file, line))
        }
        return out.toTypedArray()
    }

    /**
     * Param value kind: 'l' integer, 'd' double, 's' string,
     * [NOT_ACCEPTED] for any other value.
     */
    fun paramKind(value: Any?): Char = when (value) {
        is Long, is Int, is Short, is Byte -> 'l'
        is Double, is Float -> 'd'
        is String -> 's'
        else -> NOT_ACCEPTED
    }

    /**
     * Same char as paramKind's fallback, so Boolean, null, collections and other types all compare
     * equal to it.
     */
    const val NOT_ACCEPTED = '\u0000'
}
