package com.cydanix.alfred.consent

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.View
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * The Android backend of the consent SDK: UMP consent forms, IAB strings from
 * the default preferences, the advertising id and an explicit "no prompt on
 * this platform" answer for ATT.
 */
class AlfredConsentPlugin(godot: Godot) : AlfredBridgePlugin(godot, "AlfredConsent", CONTRACT_REVISION) {

    companion object {
        /** Revision of the bridge contract. */
        const val CONTRACT_REVISION = 1

        private const val ADVERTISING_ID_CLIENT =
            "com.google.android.gms.ads.identifier.AdvertisingIdClient"

        /** The all-zero advertising id; treated as no id. */
        private const val ZERO_UUID = "00000000-0000-0000-0000-000000000000"

        private const val METHOD_ADVERTISING_ID = "get_advertising_id"
        private const val METHOD_ATT_REQUEST = "att_request_authorization"

        /** Android has no ATT, so the status stays fixed. */
        private const val ATT_AUTHORIZED = "authorized"

        /** Timeout for the advertising id request. */
        private const val ADVERTISING_ID_TIMEOUT_MS = 10_000L

        /** Coalesces bursts of preference writes into one change event. */
        private const val IAB_COALESCE_MS = 50L
    }

    // ------------------------------------------------------------------
    // Dispatch infrastructure
    // ------------------------------------------------------------------

    private val uiHandler = Handler(Looper.getMainLooper())

    /** Own worker pool for blocking reads off the UI thread. */
    private val worker = Executors.newCachedThreadPool { Thread(it, "AlfredConsent-worker") }

    private val uiScheduler = object : UiScheduler {
        override fun post(action: () -> Unit) {
            uiHandler.post { action() }
        }

        override fun postDelayed(delayMs: Long, action: () -> Unit): () -> Unit {
            val runnable = Runnable { action() }
            uiHandler.postDelayed(runnable, delayMs)
            // Calling the returned function cancels the action if it has not run yet.
            return { uiHandler.removeCallbacks(runnable) }
        }
    }

    /** Application preferences, resolved once. Volatile: `openDefaultPrefs`
     *  is reached from the worker and the UI thread. */
    @Volatile
    private var defaultPrefs: SharedPreferences? = null

    private val iabStarted = AtomicBoolean(false)
    private val iabRefreshQueued = AtomicBoolean(false)

    // ------------------------------------------------------------------
    // CMP / IAB
    // ------------------------------------------------------------------

    /** Tracks the IAB strings and derives change events by diffing. */
    private val iab = IabTracker { nativeKey -> readPreference(nativeKey) }

    private val prefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == null || changedKey in IabTracker.NATIVE_KEYS) {
                queueIabRefresh()
            }
        }

    // ------------------------------------------------------------------
    // UMP
    // ------------------------------------------------------------------

    private val ump = UmpOps(
        UmpBackendFactory.create({ appContext() }, { activity }),
        uiScheduler,
        object : UmpSink {
            override fun complete(method: String, requestId: Long, payload: Map<String, Any?>) {
                this@AlfredConsentPlugin.complete(method, requestId, payload.toDictionary())
            }

            override fun fail(
                method: String,
                requestId: Long,
                errorCode: String,
                message: String?,
                nativeCode: Int,
                payload: Map<String, Any?>,
            ) {
                failWith(method, requestId, errorCode, message ?: "", nativeCode, payload.toDictionary())
            }
        },
        {
            // An empty string when there is no TC string or it is not stored as a string.
            readPreference("IABTCF_TCString") as? String ?: ""
        },
        { syncIabStringsNow() },
        { debugBuild },
    )

    init {
        // There may be no context yet; onMainCreate tries again, and a repeat call does nothing.
        startIab()
    }

    override fun onMainCreate(activity: Activity): View? {
        // Starts IAB tracking once a context is available.
        startIab()
        return null
    }

    override fun sdkVersions() = Dictionary().apply {
        put("ump", BuildConfig.UMP_VERSION)
    }

    // ------------------------------------------------------------------
    // @UsedByGodot — the Godot boundary.
    // ------------------------------------------------------------------

    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary = attachBridge(coreInfo)

    @UsedByGodot
    fun ump_request_info_update(requestId: Long, options: Dictionary) {
        try {
            // A copy of the options is passed, so later changes to the caller's dictionary do not
            // reach ump.
            ump.requestInfoUpdate(requestId, HashMap(options))
        } catch (t: Throwable) {
            // Any throw is turned into a failure for this request, so the caller is never left
            // waiting.
            reportFailure("ump_request_info_update", requestId, t)
        }
    }

    @UsedByGodot
    fun ump_load_form(requestId: Long) {
        try {
            ump.loadForm(requestId)
        } catch (t: Throwable) {
            reportFailure("ump_load_form", requestId, t)
        }
    }

    @UsedByGodot
    fun ump_show_form(requestId: Long) {
        try {
            ump.showForm(requestId)
        } catch (t: Throwable) {
            reportFailure("ump_show_form", requestId, t)
        }
    }

    @UsedByGodot
    fun ump_load_and_show_form_if_required(requestId: Long) {
        try {
            ump.loadAndShowFormIfRequired(requestId)
        } catch (t: Throwable) {
            reportFailure("ump_load_and_show_form_if_required", requestId, t)
        }
    }

    @UsedByGodot
    fun ump_show_privacy_options_form(requestId: Long) {
        try {
            ump.showPrivacyOptionsForm(requestId)
        } catch (t: Throwable) {
            reportFailure("ump_show_privacy_options_form", requestId, t)
        }
    }

    @UsedByGodot
    fun ump_get_status(): Dictionary = try {
        ump.status().toDictionary()
    } catch (t: Throwable) {
        logThrowable("ump_get_status", t)
        // On error a fixed invalid status is returned instead of throwing across the Godot
        // boundary.
        UmpOps.INVALID_STATUS.toDictionary()
    }

    /** Discards the stored consent state. */
    @UsedByGodot
    fun ump_reset() {
        try {
            ump.reset()
        } catch (t: Throwable) {
            logThrowable("ump_reset", t)
        }
    }

    @UsedByGodot
    fun att_get_status(): String = ATT_AUTHORIZED

    /**
     * There is no ATT prompt on Android: the request fails asynchronously
     * with `unsupported` via `<method>_completed`, carrying the fixed
     * `authorized` status.
     */
    @UsedByGodot
    fun att_request_authorization(requestId: Long) {
        try {
            val extras = Dictionary().apply { put("status", ATT_AUTHORIZED) }
            // Posted so the failure arrives after this call returns, as with the other
            // asynchronous requests.
            uiHandler.post {
                failWith(
                    METHOD_ATT_REQUEST, requestId,
                    "unsupported",
                    "no ATT prompt on Android", 0, extras,
                )
            }
        } catch (t: Throwable) {
            reportFailure(METHOD_ATT_REQUEST, requestId, t)
        }
    }

    @UsedByGodot
    fun att_get_idfa(): String = ""

    @UsedByGodot
    fun att_is_prompt_supported(): Boolean = false

    /**
     * Reads the advertising id through Google Play Services on the worker.
     * Errors and a missing answer within [ADVERTISING_ID_TIMEOUT_MS] fail the
     * request instead of leaving it open.
     */
    @UsedByGodot
    fun get_advertising_id(requestId: Long) {
        try {
            val answered = AtomicBoolean(false)
            val timeout = Runnable {
                // Both the timeout and the worker race for this flag. Whichever sets it first
                // sends the only answer, so the request is never completed twice.
                if (answered.compareAndSet(false, true)) {
                    failAdvertisingId(
                        requestId, "timeout",
                        "no answer in $ADVERTISING_ID_TIMEOUT_MS ms",
                    )
                }
            }
            // The timeout is armed before the work is queued, so a stalled worker still produces
            // an answer.
            uiHandler.postDelayed(timeout, ADVERTISING_ID_TIMEOUT_MS)

            worker.execute {
                var adId = ""
                var trackingEnabled = false
                var error: Throwable? = null
                try {
                    val context = appContext()
                        ?: throw IllegalStateException("no application context")
                    // Through reflection so the library stays an optional
                    // runtime dependency.
                    val info = Class.forName(ADVERTISING_ID_CLIENT)
                        .getMethod("getAdvertisingIdInfo", Context::class.java)
                        .invoke(null, context)
                        ?: throw IllegalStateException("no advertising id info")
                    val limitAdTracking =
                        (info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info)
                            as? Boolean) ?: true
                    val rawId = info.javaClass.getMethod("getId").invoke(info) as? String ?: ""
                    // The all-zero id counts as tracking disabled and leaves
                    // the id empty.
                    adId = if (limitAdTracking || rawId == ZERO_UUID) "" else rawId
                    // For example, a real id with tracking allowed gives tracking_enabled true.
                    // Limited tracking or the all-zero id gives "" and false.
                    trackingEnabled = adId.isNotEmpty()
                } catch (t: Throwable) {
                    // Reflection wraps the library's own exception, so the inner cause is
                    // reported. The wrapper is kept if it has no cause.
                    error = if (t is InvocationTargetException) t.targetException ?: t else t
                }
                // The flag check also runs when the worker finishes after the timeout fired. In
                // that case the late result is dropped.
                if (answered.compareAndSet(false, true)) {
                    // Only cleanup; the flag above already keeps the timeout from answering.
                    uiHandler.removeCallbacks(timeout)
                    if (error != null) {
                        logW("get_advertising_id failed: $error")
                        failAdvertisingId(
                            requestId, "internal", error.toString(),
                        )
                    } else {
                        complete(METHOD_ADVERTISING_ID, requestId, Dictionary().apply {
                            put("advertising_id", adId)
                            put("tracking_enabled", trackingEnabled)
                        })
                    }
                }
            }
        } catch (t: Throwable) {
            reportFailure(METHOD_ADVERTISING_ID, requestId, t)
        }
    }

    @UsedByGodot
    fun iab_get_strings(): Dictionary = try {
        iab.snapshot().toDictionary()
    } catch (t: Throwable) {
        logThrowable("iab_get_strings", t)
        // On error an empty dictionary is returned.
        Dictionary()
    }

    /** Re-reads the IAB strings and emits a change event if any differ. */
    @UsedByGodot
    fun iab_refresh() {
        try {
            // The change is emitted even when nothing was read; takeChange then decides whether
            // there is anything to send.
            if (defaultPrefs != null) iab.refresh() // null = preferences not opened yet
            uiHandler.post { emitIabChange() }
        } catch (t: Throwable) {
            logThrowable("iab_refresh", t)
        }
    }

    /**
     * The US privacy string (IAB USP) from the Godot app. The plugin writes it
     * to the default preferences just as a consent manager would; an empty
     * value removes it.
     */
    @UsedByGodot
    fun iab_set_us_privacy(value: String) {
        try {
            val prefs = defaultPrefs ?: openDefaultPrefs()
            if (prefs == null) {
                logE("iab_set_us_privacy: no application context")
                return
            }
            prefs.edit().apply {
                if (value.isEmpty()) remove("IABUSPrivacy_String")
                else putString("IABUSPrivacy_String", value)
            }.apply()
            // Update the tracker right away so the snapshot reflects the
            // written value.
            iab.setLocal("us_privacy", value.ifEmpty { null })
            // Posted so the event goes out on the UI thread, like listener-driven changes.
            uiHandler.post { emitIabChange() }
        } catch (t: Throwable) {
            logThrowable("iab_set_us_privacy", t)
        }
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    /** Application context of the current activity, falling back to the
     *  plugin context. */
    private fun appContext(): Context? =
        (activity ?: context)?.applicationContext

    /** The application-default preferences store, resolved once. May touch
     *  the disk, so keep it off the UI thread. */
    private fun openDefaultPrefs(): SharedPreferences? {
        defaultPrefs?.let { return it }
        val ctx = appContext() ?: return null
        // This name matches the file of the application-default preferences, which consent
        // managers write to.
        return ctx.getSharedPreferences("${ctx.packageName}_preferences", Context.MODE_PRIVATE)
            .also { defaultPrefs = it }
    }

    /** Opens the store and attaches the live listener. Idempotent; runs on
     *  the worker. */
    private fun startIab() {
        // The context is checked before claiming the flag. A call from init without a context
        // leaves the flag clear, so onMainCreate can still start tracking.
        if (appContext() == null) return
        if (!iabStarted.compareAndSet(false, true)) return
        worker.execute {
            try {
                val prefs = openDefaultPrefs() ?: return@execute
                // Forces the store to load on the worker.
                prefs.contains("IABTCF_TCString")
                // The store keeps listeners only weakly. Holding the listener in a field keeps it
                // reachable for the plugin's lifetime.
                prefs.registerOnSharedPreferenceChangeListener(prefsListener)
                // Take the first snapshot on the UI thread.
                uiHandler.post { syncIabStringsNow() }
            } catch (t: Throwable) {
                logE("reading the IAB strings failed: $t")
            }
        }
    }

    private fun queueIabRefresh() {
        // Only one delayed sync is pending at a time. Writes within IAB_COALESCE_MS of the first
        // share it.
        if (!iabRefreshQueued.compareAndSet(false, true)) return
        uiHandler.postDelayed(
            {
                // The flag is cleared before syncing, so a write made during the sync queues a new
                // refresh instead of being lost.
                iabRefreshQueued.set(false)
                syncIabStringsNow()
            },
            IAB_COALESCE_MS,
        )
    }

    private fun syncIabStringsNow() {
        // Without opened preferences there is nothing to read yet.
        if (defaultPrefs == null) return
        iab.refresh()
        emitIabChange()
    }

    private fun emitIabChange() {
        // No event is sent when takeChange reports nothing.
        val change = iab.takeChange() ?: return
        emitEvent("iab_strings_changed", Dictionary().apply {
            put("changed_keys", change.changedKeys.toTypedArray())
            put("strings", change.strings.toDictionary())
        })
    }

    /**
     * Reads one IAB preference value: a String, otherwise an Int, otherwise
     * whatever the store holds for the key.
     */
    private fun readPreference(nativeKey: String): Any? {
        // No value before the store is opened. An absent key gives null rather than a default.
        val prefs = defaultPrefs ?: return null
        if (!prefs.contains(nativeKey)) return null
        return try {
            // A string is tried first, then an int, and any other type is returned as stored.
            prefs.getString(nativeKey, null)
        } catch (_: ClassCastException) {
            try {
                prefs.getInt(nativeKey, 0)
            } catch (_: ClassCastException) {
                prefs.all[nativeKey]
            }
        }
    }

    /** Emits a failed `<method>_completed` event. */
    private fun failWith(
        method: String, requestId: Long,
        errorCode: String, message: String, nativeCode: Int,
        extras: Dictionary,
    ) {
        // Writes into the given dictionary, so each caller passes a fresh one.
        extras["request_id"] = requestId
        extras["ok"] = false
        extras["error_code"] = errorCode
        extras["error_message"] = message
        extras["native_code"] = nativeCode
        // Failures use the same `<method>_completed` event as successes, marked by ok = false.
        emitEvent("${method}_completed", extras, true)
    }

    /** A failed advertising-id request still carries both keys. */
    private fun failAdvertisingId(requestId: Long, errorCode: String, message: String) {
        val payload = Dictionary().apply {
            put("advertising_id", "")
            put("tracking_enabled", false)
        }
        failWith(METHOD_ADVERTISING_ID, requestId, errorCode, message, 0, payload)
    }

    /** Converts to a Godot Dictionary; nested maps are converted recursively. */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.toDictionary(): Dictionary {
        val dict = Dictionary()
        for ((key, value) in this) {
            // Only nested maps are converted. Lists and other values are stored as they are.
            dict[key] = if (value is Map<*, *>) (value as Map<String, Any?>).toDictionary() else value
        }
        return dict
    }
}
