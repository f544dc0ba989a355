package com.cydanix.alfred.max

import android.app.Activity
import org.godotengine.godot.Dictionary

/** Everything a backend may call on the plugin. */
interface BridgeHost {
    // ── Execution ────────────────────────────────────────────

    /** Dispatches [block] onto the UI thread. */
    fun ui(block: () -> Unit)

    /**
     * Callers keep the Runnable they pass, so cancelUi can remove it before it runs.
     */
    fun uiDelayed(delayMs: Long, block: Runnable)
    fun cancelUi(block: Runnable)

    // ── Emission ─────────────────────────────────────────

    fun emit(name: String, payload: Dictionary, critical: Boolean = false)

    /**
     * ApsBackend settles each request id through exactly one of completeOp or failOp.
     */
    fun completeOp(method: String, requestId: Long, payload: Dictionary)

    fun failOp(method: String, requestId: Long, errorCode: String, message: String = "", nativeCode: Int = 0, extra: Dictionary? = null)

    // ── State the shared settlement logic needs ──────────────────────────────────────────────────

    val includeWaterfall: Boolean

    val loadWatchdogMs: Long

    val isMaxReady: Boolean

    /** The current Activity, or null when there is none. */
    fun activity(): Activity?

    // ── Logging ──────────────────────────────────────────

    fun logE(message: String)
    fun logW(message: String)
    fun logI(message: String)
    fun logV(message: String)
}
