package com.cydanix.alfred.consent

/**
 * Delivery target for results and errors.
 */
interface UmpSink {
    /** Completes a successful call with its payload map. */
    fun complete(method: String, requestId: Long, payload: Map<String, Any?>)

    /** Completes a failed call with an error code, message, native code and payload. */
    fun fail(
        method: String,
        requestId: Long,
        errorCode: String,
        message: String?,
        nativeCode: Int,
        payload: Map<String, Any?>,
    )
}
