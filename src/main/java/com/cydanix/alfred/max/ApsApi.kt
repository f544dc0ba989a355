package com.cydanix.alfred.max

/**
 * Amazon APS bid requests whose results are handed to the mediation backend.
 */
interface ApsApi {
    /** The APS SDK version, or "" when it cannot be read. */
    fun sdkVersion(): String

    /** Registers the APS app id. Ignored when empty, when already called, or when there is no Activity. */
    fun initialize(appId: String)

    /** True once initialize ran and the APS SDK reports itself initialized. */
    fun isInitialized(): Boolean

    /**
     * isLeader requests 728×90, otherwise 320×50. Only the "max" backend is supported;
     * "metica" is refused as unsupported.
     */
    fun requestBanner(requestId: Long, backend: String, adUnitId: String, slotId: String, isLeader: Boolean)

    /**
     * format is "interstitial" or "rewarded", backend "max" or "metica". The video is requested
     * at the display's real size.
     */
    fun requestVideo(requestId: Long, backend: String, format: String, adUnitId: String, slotId: String)
}
