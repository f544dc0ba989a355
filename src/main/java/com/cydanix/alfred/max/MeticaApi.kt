package com.cydanix.alfred.max

import org.godotengine.godot.Dictionary

/**
 * Metica controller interface.
 */
internal interface MeticaApi {
    /** Whether the Metica SDK is initialized. */
    val isInitialized: Boolean

    /** Metica SDK version string. */
    fun sdkVersion(): String

    /**
     * Starts Metica SDK initialization.
     */
    fun initialize(requestId: Long, options: Dictionary)

    /** Whether an ad of the given format is ready to show. */
    fun isReady(format: String, adUnitId: String): Boolean

    /** Applies a request extra parameter. */
    fun setExtraParameter(format: String, adUnitId: String, key: String, value: String)

    /** Applies a local extra parameter. */
    fun setLocalExtraParameter(format: String, adUnitId: String, key: String, value: Any)

    /** Loads an ad. */
    fun load(format: String, adUnitId: String)

    /** Shows a ready ad. */
    fun show(format: String, adUnitId: String)

    /** Creates a banner for the given ad unit. */
    fun createBanner(adUnitId: String, options: Dictionary)
}
