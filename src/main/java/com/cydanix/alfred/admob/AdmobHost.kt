package com.cydanix.alfred.admob

import android.app.Activity
import org.godotengine.godot.Dictionary

/**
 * The surface each admob submodule needs from the plugin: it builds SDK callbacks,
 * payloads and views, then hands finished `(name, Dictionary)` signals back through [emit].
 */
internal interface AdmobHost {
    /**
     * Nullable, so callers must handle a null Activity before building views.
     */
    fun activity(): Activity?

    /** Run [block] on the UI thread. */
    fun ui(block: () -> Unit)

    /**
     * Takes a Runnable so that the same instance can later be passed to cancelUi.
     */
    fun uiDelayed(delayMs: Long, block: Runnable)

    fun cancelUi(block: Runnable)

    /** Emit a finished signal; [critical] marks lifecycle signals. */
    fun emit(name: String, payload: Dictionary, critical: Boolean = false)

    fun logI(message: String)

    fun logW(message: String)

    fun logE(message: String)
}
