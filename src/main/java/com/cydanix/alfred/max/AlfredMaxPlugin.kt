/*
 * Bridges Godot calls to the AppLovin MAX SDK and to optional Metica and APS backends, and reports
 * results back as completions, failures and events. Godot-facing methods mostly post their work to
 * the main looper, either through `host.ui` or through `mainHandler` directly, and the sub-units
 * and backends see the plugin only through the shared `host` object. Startup runs in a fixed
 * order: `initialize` reserves the request under `initLock` and posts `startMax`. `startMax`
 * stores and applies the settings, arms a timeout watchdog, and then settles at once, polls, or
 * starts the SDK. `onSdkUp` settles the result exactly once. Settings setters store their values
 * under `settingsLock` and reach the SDK directly only after `applyStoredSettings` has run once.
 * When the Metica or APS SDK is missing, its methods fail with `sdk_missing`, log a warning or do
 * nothing.
 */
package com.cydanix.alfred.max

import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import java.util.LinkedHashMap
import kotlin.math.roundToInt
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot ⇄ native bridge for AppLovin MAX, with optional Metica and APS backends.
 */
class AlfredMaxPlugin(godot: Godot) : AlfredBridgePlugin(godot, "AlfredMax", CONTRACT_REVISION) {

    /**
     * `CONTRACT_REVISION` is passed to the base bridge constructor. The other constants are
     * private tuning values and method names.
     */
    companion object {
        const val CONTRACT_REVISION = 1

        /**
         * Together the poll values give 600 attempts at 500 ms each, which is 300,000 ms or five
         * minutes of polling. This budget is separate from the default init timeout of 60,000 ms,
         * so polling can still settle the SDK after the request has already timed out.
         */
        private const val SDK_POLL_INTERVAL_MS = 500L
        private const val SDK_POLL_ATTEMPTS = 60 * 10
        private const val DEFAULT_INIT_TIMEOUT_MS = 60_000L
        /**
         * Default for the `load_watchdog_ms` option. It reaches the sub-units through
         * `host.loadWatchdogMs`.
         */
        private const val DEFAULT_LOAD_WATCHDOG_MS = 90_000L
        /**
         * Fallback height returned by `get_adaptive_banner_height_dp` when there is no Activity or
         * the size lookup throws.
         */
        private const val DEFAULT_BANNER_HEIGHT_DP = 50.0
        /**
         * Method names passed to `complete` and `fail`. When `failOp` is given an extra payload,
         * the name becomes the event `<method>_completed`.
         */
        private const val METHOD_INITIALIZE = "initialize"
        private const val METHOD_METICA_INITIALIZE = "metica_initialize"
        private const val METHOD_APS_BANNER = "aps_request_banner"
        private const val METHOD_APS_VIDEO = "aps_request_video"
    }

    /**
     * All SDK starts, polling, watchdogs and view work are posted to this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set from options in `startMax` on the main thread and read by sub-units through
     * `host.includeWaterfall`. It is volatile because those reads may happen on other threads.
     */
    @Volatile
    private var includeWaterfallInfo = false

    // ---- device/screen ----
    @Volatile private var cachedIsTablet = false
    /**
     * Filled in by `attach`, so `is_tablet` and `get_screen_density` can answer without touching
     * the Activity. They keep the defaults false and 1.0 if `attach` never ran or there was no
     * Activity.
     */
    @Volatile private var cachedDensity = 1.0

    // ---- init bookkeeping ----
    private val initLock = Any()
    /**
     * Becomes true only in `onSdkUp` and is never reset. The poll loop stops once it is set.
     */
    @Volatile private var maxReady = false
    /**
     * Set together with `initPending` when a request is reserved. It is cleared on success, on
     * timeout, or when `startMax` throws, and while it is true new `initialize` calls fail with
     * `already_in_progress`.
     */
    private var sdkStarting = false
    /**
     * Non-null once the SDK is up. The first `onSdkUp` stores it, and later `initialize` calls
     * complete with a copy of it.
     */
    private var sdkConfig: Dictionary? = null
    /**
     * Only one request id waits at a time. `onInitTimeout` and the error path in `initialize`
     * settle a request only when both `initPending` is true and `initRequestId` matches.
     */
    private var initPending = false
    private var initRequestId = 0L
    /**
     * Set the first time `startMax` reaches SDK initialisation and never cleared. A later
     * `startMax`, after a timeout retry, then polls instead of calling `initialize` a second time.
     * It also decides the `started_by` field.
     */
    private var startedByBridge = false
    /**
     * Guarded by `initLock` so that `onSdkUp` can cancel the exact Runnable that `startMax`
     * posted.
     */
    private var initWatchdog: Runnable? = null

    // ---- SDK settings ----
    private val settingsLock = Any()
    // set once the stored settings have been applied to the SDK
    @Volatile private var sdkTouched = false
    /**
     * Null means the value was never set, so `applyStoredSettings` leaves that SDK setting
     * untouched. All stored values are guarded by `settingsLock`.
     */
    private var storedMuted: Boolean? = null
    private var storedVerbose: Boolean? = null
    private var storedCreativeDebugger: Boolean? = null
    /**
     * Insertion order is kept, so extra parameters are replayed in the order their keys first
     * appeared. Setting an existing key again keeps its position and replaces only its value.
     */
    private val storedExtraParameters = LinkedHashMap<String, String>()

    // BridgeHost for the sub-units.
    private val host = object : BridgeHost {
        // Sub-units and backends reach the plugin only through these overrides. Each getter reads
        // the live field on every access, so the sub-units see values set later by `startMax`.
        override fun activity(): android.app.Activity? = this@AlfredMaxPlugin.activity
        override fun emit(name: String, payload: Dictionary, critical: Boolean) =
            this@AlfredMaxPlugin.emitEvent(name, payload, critical)
        override fun completeOp(method: String, requestId: Long, payload: Dictionary) =
            this@AlfredMaxPlugin.complete(method, requestId, payload)
        // Without `extra`, the call delegates to `fail`. With `extra`, the dictionary is copied so
        // the caller's dictionary is not mutated. The standard fields are then written over the
        // copy, so they replace any same-named keys in `extra`, and the result is emitted as a
        // critical `<method>_completed` event.
        override fun failOp(
            method: String,
            requestId: Long,
            errorCode: String,
            message: String,
            nativeCode: Int,
            extra: Dictionary?,
        ) {
            if (extra == null) {
                this@AlfredMaxPlugin.fail(method, requestId, errorCode, message, nativeCode)
            } else {
                val payload = extra.copy()
                payload["request_id"] = requestId
                payload["ok"] = false
                payload["error_code"] = errorCode
                payload["error_message"] = message
                payload["native_code"] = nativeCode
                this@AlfredMaxPlugin.emitEvent("${method}_completed", payload, true)
            }
        }
        // Exceptions from the posted block are caught and logged, so a failing call does not
        // escape into the main looper.
        override fun ui(block: () -> Unit) {
            mainHandler.post {
                try {
                    block()
                } catch (t: Throwable) {
                    logE("UI-thread call failed: $t")
                }
            }
        }
        // The delayed post is not wrapped in try/catch. To cancel it, the same Runnable instance
        // must be passed to `cancelUi`.
        override fun uiDelayed(delayMs: Long, block: Runnable) {
            mainHandler.postDelayed(block, delayMs)
        }
        override fun cancelUi(block: Runnable) = mainHandler.removeCallbacks(block)
        override val isMaxReady: Boolean get() = maxReady
        override val includeWaterfall: Boolean get() = this@AlfredMaxPlugin.includeWaterfallInfo
        override val loadWatchdogMs: Long get() = this@AlfredMaxPlugin.loadWatchdogMs
        override fun logE(message: String) = this@AlfredMaxPlugin.logE(message)
        override fun logW(message: String) = this@AlfredMaxPlugin.logW(message)
        override fun logI(message: String) = this@AlfredMaxPlugin.logI(message)
        override fun logV(message: String) = this@AlfredMaxPlugin.logV(message)
    }

    // ---- sub-units ----
    private val tracker = FullscreenTracker(host)
    // per-backend load trackers: MAX and Metica may share slot ids
    private val maxLoads = LoadTracker(host, "max")
    /**
     * `get_loaded_ad_info` checks `maxLoads` first and falls back to this tracker, so an id loaded
     * in both returns the MAX info.
     */
    private val meticaLoads = LoadTracker(host, "metica")
    /**
     * The MAX fullscreen unit records loads in `maxLoads` and shares the fullscreen tracker with
     * the Metica backend.
     */
    private val fullscreen = MaxFullscreen(host, maxLoads, tracker)
    /**
     * A single `Banners` instance serves both MAX and Metica banners, and every call is keyed by a
     * backend string.
     */
    private val banners = Banners(host)

    // Optional backends: null when their SDK is missing from this build. Each backend is
    // created by reflection only after Class.forName finds its SDK.
    private val metica: MeticaApi? = createMetica()
    /**
     * These are declared after `host` and the sub-units because property initialisers run from top
     * to bottom and the backend constructors receive those objects. Moving these declarations
     * above them would pass null.
     */
    private val aps: ApsApi? = createAps()

    // ---- lifecycle ----
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    @Volatile
    private var loadWatchdogMs: Long = DEFAULT_LOAD_WATCHDOG_MS

    /**
     * The first `forName` probes for the Metica SDK and the second loads the backend class. The
     * constructor lookup must match the five parameter types exactly. Any Throwable, including a
     * failed cast, leaves the backend null.
     */
    private fun createMetica(): MeticaApi? {
        return try {
            Class.forName("com.metica.MeticaSdk")
            Class.forName("com.cydanix.alfred.max.MeticaBackend")
                .getDeclaredConstructor(
                    BridgeHost::class.java, LoadTracker::class.java,
                    FullscreenTracker::class.java, Banners::class.java, Runnable::class.java,
                )
                .newInstance(host, meticaLoads, tracker, banners, Runnable { onSdkStartedByMetica() }) as MeticaApi
        } catch (t: Throwable) {
            // classes absent → Metica layer off; any other failure must NOT kill the addon
            null
        }
    }

    /**
     * Same probe-then-construct pattern as `createMetica`. The sink routes APS local extras back
     * into `attachLocalExtra`.
     */
    private fun createAps(): ApsApi? {
        return try {
            Class.forName("com.amazon.device.ads.AdRegistration")
            Class.forName("com.cydanix.alfred.max.ApsBackend")
                .getDeclaredConstructor(BridgeHost::class.java, LocalExtraSink::class.java)
                .newInstance(host, object : LocalExtraSink {
                    override fun attach(backend: String, format: String, adUnitId: String, key: String, value: Any): Boolean =
                        attachLocalExtra(backend, format, adUnitId, key, value)
                }) as ApsApi
        } catch (t: Throwable) {
            null
        }
    }

    /** APS local-extra attach callback: Metica slot → Metica backend, MAX banner →
     *  Banners, MAX fullscreen → MaxFullscreen. */
    private fun attachLocalExtra(
        backend: String,
        format: String,
        adUnitId: String,
        key: String,
        value: Any,
    ): Boolean {
        // A Metica slot with Metica absent returns false, which is the only way this method
        // reports that nothing was attached.
        if (backend == "metica") {
            val api = metica ?: return false
            api.setLocalExtraParameter(format, adUnitId, key, value)
            return true
        }
        // Only the format string "banner" goes to `Banners`. Every other format, such as
        // "interstitial" or "rewarded", goes to `MaxFullscreen`. The MAX path always returns true.
        if (format == "banner") {
            banners.setLocalExtraParameter("max", adUnitId, key, value)
        } else {
            fullscreen.setLocalExtraParameter(format, adUnitId, key, value)
        }
        return true
    }

    /**
     * Registers the lifecycle callbacks and returns no view of its own.
     */
    override fun onMainCreate(activity: android.app.Activity?): android.view.View? {
        registerLifecycle(activity)
        return null
    }

    /**
     * Resume notifies both the tracker and the banners. Pause, below, notifies only the tracker.
     */
    override fun onMainResume() {
        tracker.onHostResumed()
        banners.onHostResumed()
    }

    override fun onMainPause() {
        tracker.onHostPaused()
    }

    /**
     * The callbacks field is cleared so that a later `registerLifecycle` may register again.
     */
    override fun onMainDestroy() {
        lifecycleCallbacks?.let { cb -> activity?.application?.unregisterActivityLifecycleCallbacks(cb) }
        lifecycleCallbacks = null
        banners.onHostDestroyed()
    }

    /**
     * Registration happens at most once while the field is set. Without an Application it returns
     * without registering, and `attach` can try again later.
     */
    private fun registerLifecycle(hostActivity: android.app.Activity?) {
        if (lifecycleCallbacks != null) return
        val application = (hostActivity ?: activity)?.application ?: return
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            // Compares identity with the plugin's current `activity` when the callback fires. Only
            // other activities are passed to the fullscreen tracker, and the host Activity's own
            // transitions are ignored here.
            private fun isHost(a: android.app.Activity): Boolean = a === activity
            override fun onActivityCreated(a: android.app.Activity, b: Bundle?) {
                if (!isHost(a)) tracker.onOtherActivityCreated(a)
            }
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivityPaused(a: android.app.Activity) {
                if (!isHost(a)) tracker.onOtherActivityChanged()
            }
            override fun onActivityStopped(a: android.app.Activity) {
                if (!isHost(a)) tracker.onOtherActivityChanged()
            }
            override fun onActivityDestroyed(a: android.app.Activity) {
                if (!isHost(a)) tracker.onOtherActivityDestroyed(a)
            }
            override fun onActivitySaveInstanceState(a: android.app.Activity, outState: Bundle) {}
            override fun onActivityStarted(a: android.app.Activity) {}
        }
        application.registerActivityLifecycleCallbacks(callbacks)
        lifecycleCallbacks = callbacks
    }

    /**
     * The AppLovin version is read reflectively from the static `VERSION` field. Backend versions
     * are included only when they are non-empty, and an absent backend adds no key.
     */
    override fun sdkVersions(): Dictionary {
        val versions = Dictionary()
        try {
            val cls = Class.forName("com.applovin.sdk.AppLovinSdk")
            (cls.getField("VERSION").get(null) as? String)?.let { versions["applovin"] = it }
        } catch (t: Throwable) {
            logW("AppLovin SDK version not readable: $t")
        }
        metica?.sdkVersion()?.takeIf { it.isNotEmpty() }?.let { versions["metica"] = it }
        aps?.sdkVersion()?.takeIf { it.isNotEmpty() }?.let { versions["aps"] = it }
        return versions
    }

    // ==================== Lifecycle surface ====================

    /** Caches device values, registers the lifecycle callbacks, then attaches the bridge. */
    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary {
        // The device values are cached on the calling thread. Lifecycle registration is posted to
        // the main thread, where the null check in `registerLifecycle` makes a second registration
        // a no-op. If reading the values fails, the error is logged and the bridge is still
        // attached.
        try {
            activity?.let { act ->
                cachedIsTablet = AppLovinSdkUtils.isTablet(act)
                cachedDensity = act.resources.displayMetrics.density.toDouble()
                mainHandler.post { registerLifecycle(act) }
            }
        } catch (t: Throwable) {
            logW("attach: device values not readable: $t")
        }
        return attachBridge(coreInfo)
    }

    // ==================== Backend-neutral lifecycle + SDK ====================

    @UsedByGodot
    fun initialize(requestId: Long, options: Dictionary) {
        // An empty or missing `sdk_key` fails immediately, before any state is touched.
        try {
            val sdkKey = options.string("sdk_key")
            if (sdkKey.isEmpty()) {
                fail(METHOD_INITIALIZE, requestId, "invalid_argument", "sdk_key is required")
                return
            }
            // A repeat after success returns the cached payload as its one terminal result — no event.
            val existing: Dictionary?
            synchronized(initLock) {
                // There are three outcomes under the lock. The first call reserves the request. A
                // call while a start is running fails with `already_in_progress`. A call after
                // success copies `existing` and completes with it below, outside the lock.
                val current = sdkConfig
                if (current == null) {
                    if (initPending || sdkStarting) {
                        fail(METHOD_INITIALIZE, requestId, "already_in_progress", "ALSdk is still initialising")
                        return
                    }
                    initPending = true
                    sdkStarting = true
                    initRequestId = requestId
                }
                existing = current
            }
            if (existing != null) {
                complete(METHOD_INITIALIZE, requestId, existing.copy())
                return
            }
            // `startMax` runs on the main thread. If it throws, `sdkStarting` is always cleared.
            // The request fails only if it is still the pending one; for example, a request that
            // has already timed out gets no second result.
            mainHandler.post {
                try {
                    startMax(requestId, options)
                } catch (t: Throwable) {
                    logE("initialize failed: $t")
                    val stillPending = synchronized(initLock) {
                        val pending = initPending && initRequestId == requestId
                        if (pending) initPending = false
                        sdkStarting = false
                        pending
                    }
                    if (stillPending) fail(METHOD_INITIALIZE, requestId, "internal", "$t")
                }
            }
        } catch (t: Throwable) {
            // Catches errors thrown before or while posting, and hands them to the base class's
            // `reportFailure`.
            reportFailure(METHOD_INITIALIZE, requestId, t)
        }
    }

    /**
     * Coordinated startup: if the SDK is already up, settle immediately; otherwise configure
     * and initialise it ourselves (once) and back up the init with a timeout watchdog.
     */
    private fun startMax(requestId: Long, options: Dictionary) {
        // This throw is caught by the handler in `initialize`, which fails the request with
        // `internal`.
        val act = activity
        if (act == null) {
            throw IllegalStateException("no Activity")
        }
        // These options are overwritten each time `startMax` runs, while a repeat after success
        // never reaches here.
        includeWaterfallInfo = options.bool("include_waterfall_info", false)
        loadWatchdogMs = options.long("load_watchdog_ms", DEFAULT_LOAD_WATCHDOG_MS)
        logI(
            "initialize: load_watchdog_ms=$loadWatchdogMs" +
                " include_waterfall_info=$includeWaterfallInfo",
        )
        // The privacy flags are applied only when present and before the SDK is started.
        options.boolOrNull("has_user_consent")?.let { AppLovinPrivacySettings.setHasUserConsent(it, act) }
        options.boolOrNull("do_not_sell")?.let { AppLovinPrivacySettings.setDoNotSell(it, act) }

        val sdk = AppLovinSdk.getInstance(act.applicationContext)

        // Only keys present in `options` overwrite the stored values. `extra_parameters` are
        // merged into the map, which is never cleared.
        synchronized(settingsLock) {
            options.boolOrNull("muted")?.let { storedMuted = it }
            options.boolOrNull("verbose_logging")?.let { storedVerbose = it }
            options.boolOrNull("creative_debugger_enabled")?.let { storedCreativeDebugger = it }
            storedExtraParameters.putAll(options.stringMap("extra_parameters"))
            // Muted unless the caller has chosen otherwise.
            if (storedMuted == null) storedMuted = true
        }
        // Stored values are pushed before `initialize`, and `sdkTouched` is set, so later setters
        // write to the SDK directly.
        applyStoredSettings(sdk)

        // Fail the request if the SDK does not come up in time.
        val timeoutMs = options.long("timeout_ms", DEFAULT_INIT_TIMEOUT_MS)
        // A `timeout_ms` of zero or less disables the watchdog, and the request then waits on the
        // callback or on the five-minute poll budget.
        if (timeoutMs > 0) {
            val watchdog = Runnable { onInitTimeout(requestId) }
            synchronized(initLock) { initWatchdog = watchdog }
            mainHandler.postDelayed(watchdog, timeoutMs)
        }

        // The SDK is already up, for example because the Metica backend started it.
        // `startedByBridge` is still false here, so `started_by` becomes "metica".
        if (sdk.isInitialized) {
            onSdkUp(sdk.configuration)
            return
        }

        // Reads and sets the flag in one locked step. The first caller gets false and initialises
        // the SDK; any later caller gets true and only polls.
        val alreadyStarted = synchronized(initLock) {
            val startedByUs = startedByBridge
            startedByBridge = true
            startedByUs
        }
        if (alreadyStarted) {
            pollSdk(sdk, SDK_POLL_ATTEMPTS)
            return
        }

        val builder = AppLovinSdkInitializationConfiguration.builder(options.string("sdk_key"), act)
            .setMediationProvider("max")
            .setPluginVersion("Alfred-Godot-${BuildConfig.ALFRED_VERSION}")

        // Empty lists leave the builder untouched.
        val adUnits = options.stringList("ad_unit_ids")
        if (adUnits.isNotEmpty()) builder.setAdUnitIds(adUnits)
        val testDevices = options.stringList("test_device_advertising_ids")
        if (testDevices.isNotEmpty()) builder.setTestDeviceAdvertisingIds(testDevices)

        // The init callback and the poll loop both lead to `onSdkUp`. Whichever arrives first
        // wins, and the other is dropped by the `sdkConfig` check.
        sdk.initialize(builder.build()) { config -> onSdkUp(config) }
        pollSdk(sdk, SDK_POLL_ATTEMPTS)
    }

    /**
     * Each step reschedules itself with one fewer attempt. It stops when `maxReady` is set, when
     * `attemptsLeft` reaches 0, or after calling `onSdkUp`.
     */
    private fun pollSdk(sdk: AppLovinSdk, attemptsLeft: Int) {
        if (maxReady || attemptsLeft <= 0) return
        mainHandler.postDelayed(
            {
                if (maxReady) {
                    return@postDelayed
                }
                if (sdk.isInitialized) {
                    onSdkUp(sdk.configuration)
                    return@postDelayed
                }
                pollSdk(sdk, attemptsLeft - 1)
            },
            SDK_POLL_INTERVAL_MS,
        )
    }

    /**
     * Does nothing if the request has already settled or a different id is pending. It does not
     * stop polling, so a later `onSdkUp` still stores the config and emits `sdk_initialized` but
     * completes no request.
     */
    private fun onInitTimeout(requestId: Long) {
        synchronized(initLock) {
            if (!initPending || initRequestId != requestId) return
            initPending = false
            // A retry may start again; it only polls the SDK that is already starting.
            sdkStarting = false
            initWatchdog = null
        }
        fail(METHOD_INITIALIZE, requestId, "timeout", "ALSdk did not initialise in time")
    }

    /**
     * A null configuration yields "", false and "unknown" for the three fields.
     */
    private fun onSdkUp(configuration: AppLovinSdkConfiguration?) {
        val config = Dictionary()
        config["country_code"] = configuration?.countryCode ?: ""
        config["is_test_mode_enabled"] = configuration?.isTestModeEnabled ?: false
        val geography = when (configuration?.consentFlowUserGeography) {
            AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR -> "gdpr"
            AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER -> "other"
            else -> "unknown"
        }
        config["consent_flow_user_geography"] = geography

        val pendingRequestId: Long?
        synchronized(initLock) {
            // first completion wins: later ones are dropped
            if (sdkConfig != null) return
            // "max" whenever this bridge called `initialize` at any point, otherwise "metica".
            config["started_by"] = if (startedByBridge) "max" else "metica"
            sdkConfig = config
            pendingRequestId = if (initPending) initRequestId else null
            initPending = false
            sdkStarting = false
            // Cancels the timeout so that a success cannot be followed by a timeout failure for
            // the same request.
            initWatchdog?.let { mainHandler.removeCallbacks(it) }
            initWatchdog = null
        }
        // `maxReady` is set after the lock is released and before any result or event is sent, so
        // `is_initialized` is already true when handlers run.
        maxReady = true
        // The completion and the event each get their own copy, so receivers never share
        // `sdkConfig` or each other's dictionary.
        pendingRequestId?.let { complete(METHOD_INITIALIZE, it, config.copy()) }
        emitEvent("sdk_initialized", config.copy(), true)
        banners.onBackendReady("max")
    }

    /**
     * This Runnable is handed to the Metica backend. It only pushes the stored settings, which
     * also sets `sdkTouched`; it does not call `onSdkUp`.
     */
    private fun onSdkStartedByMetica() {
        mainHandler.post {
            try {
                val act = activity ?: return@post
                val sdk = AppLovinSdk.getInstance(act.applicationContext)
                applyStoredSettings(sdk)
            } catch (t: Throwable) {
                logE("applying SDK settings after Metica init failed: $t")
            }
        }
    }

    /**
     * Holding `settingsLock` means a concurrent setter either stores its value first, so it is
     * applied here, or runs afterwards and sees `sdkTouched` as true and writes to the SDK itself.
     */
    private fun applyStoredSettings(sdk: AppLovinSdk) = synchronized(settingsLock) {
        sdkTouched = true
        val settings = sdk.settings
        storedMuted?.let { settings.setMuted(it) }
        storedVerbose?.let { settings.setVerboseLogging(it) }
        storedCreativeDebugger?.let { settings.setCreativeDebuggerEnabled(it) }
        for ((key, value) in storedExtraParameters) {
            settings.setExtraParameter(key, value)
        }
    }

    // ==================== MAX-specific surface ====================
    // Settings setters always store the value; they reach the SDK only once the stored
    // settings have been applied to it (sdkTouched).

    private fun sdkOrNull(): AppLovinSdk? {
        // Returns null until the stored settings have been applied once, or when there is no
        // Activity.
        if (!sdkTouched) return null
        val act = activity ?: return null
        return AppLovinSdk.getInstance(act.applicationContext)
    }

    @UsedByGodot
    fun is_initialized(): Boolean = maxReady

    /**
     * The consent setters are not stored. With no Activity the value is dropped, and only the
     * `has_user_consent` and `do_not_sell` options in `initialize` apply them later.
     */
    @UsedByGodot
    fun set_has_user_consent(value: Boolean) {
        try {
            activity?.let { AppLovinPrivacySettings.setHasUserConsent(value, it) }
        } catch (t: Throwable) {
            logThrowable("set_has_user_consent", t)
        }
    }

    @UsedByGodot
    fun set_do_not_sell(value: Boolean) {
        try {
            activity?.let { AppLovinPrivacySettings.setDoNotSell(value, it) }
        } catch (t: Throwable) {
            logThrowable("set_do_not_sell", t)
        }
    }

    /**
     * Storing under the lock before checking `sdkOrNull` means the value is never lost, even if
     * `applyStoredSettings` runs at the same moment.
     */
    @UsedByGodot
    fun set_muted(value: Boolean) {
        try {
            synchronized(settingsLock) { storedMuted = value }
            sdkOrNull()?.settings?.setMuted(value)
        } catch (t: Throwable) {
            logThrowable("set_muted", t)
        }
    }

    @UsedByGodot
    fun set_verbose_logging(value: Boolean) {
        try {
            synchronized(settingsLock) { storedVerbose = value }
            sdkOrNull()?.settings?.setVerboseLogging(value)
        } catch (t: Throwable) {
            logThrowable("set_verbose_logging", t)
        }
    }

    @UsedByGodot
    fun set_creative_debugger_enabled(value: Boolean) {
        try {
            synchronized(settingsLock) { storedCreativeDebugger = value }
            sdkOrNull()?.settings?.setCreativeDebuggerEnabled(value)
        } catch (t: Throwable) {
            logThrowable("set_creative_debugger_enabled", t)
        }
    }

    /**
     * Runs on the UI thread and only logs if the stored settings have not yet been applied.
     */
    @UsedByGodot
    fun show_mediation_debugger() {
        try {
            host.ui {
                sdkOrNull()?.showMediationDebugger()
                    ?: logW("show_mediation_debugger: the SDK is not initialised")
            }
        } catch (t: Throwable) {
            logThrowable("show_mediation_debugger", t)
        }
    }

    @UsedByGodot
    fun set_extra_parameter(key: String, value: String) {
        try {
            synchronized(settingsLock) { storedExtraParameters[key] = value }
            sdkOrNull()?.settings?.setExtraParameter(key, value)
        } catch (t: Throwable) {
            logThrowable("set_extra_parameter", t)
        }
    }

    @UsedByGodot
    fun is_tablet(): Boolean = cachedIsTablet

    @UsedByGodot
    fun get_screen_density(): Double = cachedDensity

    /**
     * A width of zero or less falls back to `banners.safeWidthDp()`, and then to the screen width.
     * For example, 1080 px at density 2.625 gives 411.43 dp, which rounds to 411 before the
     * adaptive height lookup.
     */
    @UsedByGodot
    fun get_adaptive_banner_height_dp(widthDp: Double): Double {
        try {
            val act = activity ?: return DEFAULT_BANNER_HEIGHT_DP
            val width = if (widthDp <= 0) banners.safeWidthDp() else widthDp
            val effectiveWidth = if (width <= 0) act.resources.displayMetrics.widthPixels.toDouble() / act.resources.displayMetrics.density else width
            return MaxAdFormat.BANNER.getAdaptiveSize(effectiveWidth.roundToInt(), act).height.toDouble()
        } catch (t: Throwable) {
            logThrowable("get_adaptive_banner_height_dp", t)
            return DEFAULT_BANNER_HEIGHT_DP
        }
    }

    /**
     * Read on the calling thread. Returns an empty dictionary on error.
     */
    @UsedByGodot
    fun get_fullscreen_state(): Dictionary =
        try { tracker.state() } catch (t: Throwable) { logThrowable("get_fullscreen_state", t); Dictionary() }

    /**
     * Accepted on Android and only logged.
     */
    @UsedByGodot
    fun set_meta_advertiser_tracking_enabled(enabled: Boolean) {
        logV("set_meta_advertiser_tracking_enabled($enabled): no-op on Android")
    }

    // ==================== Banners (MAX + Metica backends) ====================

    @UsedByGodot
    fun create_banner(adUnitId: String, options: Dictionary) {
        // The options are copied before posting, so the UI-thread block works on its own
        // dictionary. `createMaxAdapter` is the factory `Banners` uses for the MAX backend.
        try {
            val opts = options.copy()
            host.ui { banners.create("max", adUnitId, opts, banners::createMaxAdapter) }
        } catch (t: Throwable) {
            logThrowable("create_banner", t)
        }
    }

    /**
     * Banner calls are posted without their own try/catch, so errors are caught and logged by
     * `host.ui`.
     */
    @UsedByGodot
    fun load_banner(adUnitId: String) = host.ui { banners.load("max", adUnitId) }

    @UsedByGodot
    fun show_banner(adUnitId: String) = host.ui { banners.show("max", adUnitId) }

    @UsedByGodot
    fun hide_banner(adUnitId: String) = host.ui { banners.hide("max", adUnitId) }

    @UsedByGodot
    fun destroy_banner(adUnitId: String) = host.ui { banners.destroy("max", adUnitId) }

    @UsedByGodot
    fun set_banner_auto_refresh(adUnitId: String, enabled: Boolean) =
        host.ui { banners.setAutoRefresh("max", adUnitId, enabled) }

    @UsedByGodot
    fun set_banner_width(adUnitId: String, widthDp: Double) =
        host.ui { banners.setWidth("max", adUnitId, widthDp) }

    @UsedByGodot
    fun set_banner_extra_parameter(adUnitId: String, key: String, value: String) =
        host.ui { banners.setExtraParameter("max", adUnitId, key, value) }

    @UsedByGodot
    fun set_banner_local_extra_parameter(adUnitId: String, key: String, value: String) =
        host.ui { banners.setLocalExtraParameter("max", adUnitId, key, value) }

    /**
     * Unlike the other banner calls, this is read on the calling thread rather than posted.
     */
    @UsedByGodot
    fun get_banner_layout(adUnitId: String): Dictionary =
        try { banners.layoutOf(adUnitId) } catch (t: Throwable) { logThrowable("get_banner_layout", t); Dictionary() }

    /**
     * Accepted on Android and only logged.
     */
    @UsedByGodot
    fun scale_native_banner(adUnitId: String, maxScale: Double) {
        logV("scale_native_banner: no-op on Android")
    }

    // ==================== Fullscreen ====================

    @UsedByGodot
    fun load_interstitial(adUnitId: String) = host.ui {
        // Loads run on the UI thread with their own catch, so the log names the Godot method.
        try { fullscreen.load("interstitial", adUnitId) } catch (t: Throwable) { logThrowable("load_interstitial", t) }
    }

    /**
     * Readiness is checked on the calling thread. It answers false on error.
     */
    @UsedByGodot
    fun is_interstitial_ready(adUnitId: String): Boolean =
        try { fullscreen.isReady("interstitial", adUnitId) } catch (t: Throwable) { logThrowable("is_interstitial_ready", t); false }

    /**
     * Shows are posted, and errors are logged by `host.ui`.
     */
    @UsedByGodot
    fun show_interstitial(adUnitId: String, placement: String, customData: String) =
        host.ui { fullscreen.show("interstitial", adUnitId, placement, customData) }

    /**
     * Extra-parameter setters run on the calling thread, not the UI thread.
     */
    @UsedByGodot
    fun set_interstitial_extra_parameter(adUnitId: String, key: String, value: String) {
        try { fullscreen.setExtraParameter("interstitial", adUnitId, key, value) }
        catch (t: Throwable) { logThrowable("set_interstitial_extra_parameter", t) }
    }

    @UsedByGodot
    fun set_interstitial_local_extra_parameter(adUnitId: String, key: String, value: String) {
        try { fullscreen.setLocalExtraParameter("interstitial", adUnitId, key, value) }
        catch (t: Throwable) { logThrowable("set_interstitial_local_extra_parameter", t) }
    }

    @UsedByGodot
    fun load_rewarded(adUnitId: String) = host.ui {
        try { fullscreen.load("rewarded", adUnitId) } catch (t: Throwable) { logThrowable("load_rewarded", t) }
    }

    @UsedByGodot
    fun is_rewarded_ready(adUnitId: String): Boolean =
        try { fullscreen.isReady("rewarded", adUnitId) } catch (t: Throwable) { logThrowable("is_rewarded_ready", t); false }

    @UsedByGodot
    fun show_rewarded(adUnitId: String, placement: String, customData: String) =
        host.ui { fullscreen.show("rewarded", adUnitId, placement, customData) }

    @UsedByGodot
    fun set_rewarded_extra_parameter(adUnitId: String, key: String, value: String) {
        try { fullscreen.setExtraParameter("rewarded", adUnitId, key, value) }
        catch (t: Throwable) { logThrowable("set_rewarded_extra_parameter", t) }
    }

    @UsedByGodot
    fun set_rewarded_local_extra_parameter(adUnitId: String, key: String, value: String) {
        try { fullscreen.setLocalExtraParameter("rewarded", adUnitId, key, value) }
        catch (t: Throwable) { logThrowable("set_rewarded_local_extra_parameter", t) }
    }

    /**
     * Returns a copy of the stored info, or an empty dictionary when neither tracker has it.
     */
    @UsedByGodot
    fun get_loaded_ad_info(format: String, adUnitId: String): Dictionary =
        try {
            (maxLoads.loadedInfo(format, adUnitId) ?: meticaLoads.loadedInfo(format, adUnitId))
                ?.copy() ?: Dictionary()
        } catch (t: Throwable) {
            logThrowable("get_loaded_ad_info", t)
            Dictionary()
        }

    // ==================== Metica backend ====================

    @UsedByGodot
    fun metica_is_available(): Boolean = metica != null

    /**
     * A missing backend fails at once with `sdk_missing`. Otherwise the options are copied and
     * `initialize` runs on the main thread, where an exception fails the request with `internal`.
     */
    @UsedByGodot
    fun metica_initialize(requestId: Long, options: Dictionary) {
        try {
            val api = metica
            if (api == null) {
                fail(METHOD_METICA_INITIALIZE, requestId, "sdk_missing",
                    "Metica is not linked into this build")
                return
            }
            val opts = options.copy()
            mainHandler.post {
                try {
                    api.initialize(requestId, opts)
                } catch (t: Throwable) {
                    logE("metica_initialize failed: $t")
                    fail(METHOD_METICA_INITIALIZE, requestId, "internal", "$t")
                }
            }
        } catch (t: Throwable) {
            reportFailure(METHOD_METICA_INITIALIZE, requestId, t)
        }
    }

    /**
     * False when Metica is absent.
     */
    @UsedByGodot
    fun metica_is_initialized(): Boolean = metica?.isInitialized ?: false

    /**
     * When Metica is absent the call only logs a warning, and no event reaches Godot.
     */
    @UsedByGodot
    fun metica_create_banner(adUnitId: String, options: Dictionary) {
        try {
            val api = metica ?: run {
                logW("metica_create_banner: Metica is not linked into this build")
                return
            }
            val opts = options.copy()
            host.ui { api.createBanner(adUnitId, opts) }
        } catch (t: Throwable) {
            logThrowable("metica_create_banner", t)
        }
    }

    /**
     * Metica banner calls go straight to the shared `Banners` under the "metica" key, without
     * checking that the backend exists.
     */
    @UsedByGodot
    fun metica_load_banner(adUnitId: String) = host.ui { banners.load("metica", adUnitId) }

    @UsedByGodot
    fun metica_show_banner(adUnitId: String) = host.ui { banners.show("metica", adUnitId) }

    @UsedByGodot
    fun metica_hide_banner(adUnitId: String) = host.ui { banners.hide("metica", adUnitId) }

    @UsedByGodot
    fun metica_destroy_banner(adUnitId: String) = host.ui { banners.destroy("metica", adUnitId) }

    @UsedByGodot
    fun metica_set_banner_extra_parameter(adUnitId: String, key: String, value: String) =
        host.ui { banners.setExtraParameter("metica", adUnitId, key, value) }

    /**
     * See `meticaLoad` for how an absent backend is reported.
     */
    @UsedByGodot
    fun metica_load_interstitial(adUnitId: String) {
        try { meticaLoad("interstitial", adUnitId) } catch (t: Throwable) { logThrowable("metica_load_interstitial", t) }
    }

    @UsedByGodot
    fun metica_load_rewarded(adUnitId: String) {
        try { meticaLoad("rewarded", adUnitId) } catch (t: Throwable) { logThrowable("metica_load_rewarded", t) }
    }

    /**
     * False when Metica is absent or the check throws.
     */
    @UsedByGodot
    fun metica_is_interstitial_ready(adUnitId: String): Boolean =
        try { metica?.isReady("interstitial", adUnitId) ?: false } catch (t: Throwable) { logThrowable("metica_is_interstitial_ready", t); false }

    @UsedByGodot
    fun metica_is_rewarded_ready(adUnitId: String): Boolean =
        try { metica?.isReady("rewarded", adUnitId) ?: false } catch (t: Throwable) { logThrowable("metica_is_rewarded_ready", t); false }

    /**
     * See `meticaShow`.
     */
    @UsedByGodot
    fun metica_show_interstitial(adUnitId: String) = meticaShow("interstitial", adUnitId)

    @UsedByGodot
    fun metica_show_rewarded(adUnitId: String) = meticaShow("rewarded", adUnitId)

    /**
     * These setters are silent no-ops when Metica is absent.
     */
    @UsedByGodot
    fun metica_set_interstitial_extra_parameter(adUnitId: String, key: String, value: String) {
        try { metica?.setExtraParameter("interstitial", adUnitId, key, value) }
        catch (t: Throwable) { logThrowable("metica_set_interstitial_extra_parameter", t) }
    }

    @UsedByGodot
    fun metica_set_rewarded_extra_parameter(adUnitId: String, key: String, value: String) {
        try { metica?.setExtraParameter("rewarded", adUnitId, key, value) }
        catch (t: Throwable) { logThrowable("metica_set_rewarded_extra_parameter", t) }
    }

    /**
     * When Metica is absent, a `<format>_load_failed` event is posted without the critical flag
     * that `meticaShow` passes. When it is present, `load` is called directly on the calling
     * thread.
     */
    private fun meticaLoad(format: String, adUnitId: String) {
        val api = metica
        if (api == null) {
            host.ui {
                emitEvent(
                    "${format}_load_failed",
                    MaxPayloads.bridgeError(
                        "metica", format, adUnitId, "sdk_missing",
                        "Metica is not linked into this build",
                    ),
                )
            }
            return
        }
        api.load(format, adUnitId)
    }

    /**
     * The whole body runs on the UI thread. An absent backend emits a critical
     * `<format>_display_failed` event.
     */
    private fun meticaShow(format: String, adUnitId: String) = host.ui {
        val api = metica
        if (api == null) {
            emitEvent(
                "${format}_display_failed",
                MaxPayloads.bridgeError(
                    "metica", format, adUnitId, "sdk_missing",
                    "Metica is not linked into this build",
                ),
                true,
            )
            return@ui
        }
        api.show(format, adUnitId)
    }

    // ==================== APS bidding backend ====================

    @UsedByGodot
    fun aps_is_available(): Boolean = aps != null

    /**
     * When APS is absent the call only logs a warning. Otherwise initialisation is posted to the
     * UI thread.
     */
    @UsedByGodot
    fun aps_initialize(appId: String) {
        try {
            val api = aps ?: run {
                logW("aps_initialize: APS is not linked into this build")
                return
            }
            host.ui { api.initialize(appId) }
        } catch (t: Throwable) { logThrowable("aps_initialize", t) }
    }

    /**
     * False when APS is absent or the check throws.
     */
    @UsedByGodot
    fun aps_is_initialized(): Boolean =
        try { aps?.isInitialized() ?: false } catch (t: Throwable) { logThrowable("aps_is_initialized", t); false }

    /**
     * When APS is absent the request fails at once. Otherwise `requestBanner` runs on the main
     * thread, and a throw there fails the request with `internal`.
     */
    @UsedByGodot
    fun aps_request_banner(requestId: Long, backend: String, adUnitId: String, slotId: String, isLeader: Boolean) {
        try {
            val api = aps ?: run {
                failAps(METHOD_APS_BANNER, requestId, adUnitId, slotId,
                    "sdk_missing", "APS is not linked into this build")
                return
            }
            mainHandler.post {
                try {
                    api.requestBanner(requestId, backend, adUnitId, slotId, isLeader)
                } catch (t: Throwable) {
                    logE("aps_request_banner failed: $t")
                    failAps(METHOD_APS_BANNER, requestId, adUnitId, slotId, "internal", "$t")
                }
            }
        } catch (t: Throwable) {
            reportFailure(METHOD_APS_BANNER, requestId, t)
        }
    }

    @UsedByGodot
    fun aps_request_video(requestId: Long, backend: String, format: String, adUnitId: String, slotId: String) {
        try {
            val api = aps ?: run {
                failAps(METHOD_APS_VIDEO, requestId, adUnitId, slotId,
                    "sdk_missing", "APS is not linked into this build")
                return
            }
            // Only the "metica" backend is checked here, so that a Metica request fails early when
            // Metica is absent.
            if (backend == "metica" && metica == null) {
                failAps(METHOD_APS_VIDEO, requestId, adUnitId, slotId,
                    "sdk_missing", "Metica is not linked into this build")
                return
            }
            mainHandler.post {
                try {
                    api.requestVideo(requestId, backend, format, adUnitId, slotId)
                } catch (t: Throwable) {
                    logE("aps_request_video failed: $t")
                    failAps(METHOD_APS_VIDEO, requestId, adUnitId, slotId, "internal", "$t")
                }
            }
        } catch (t: Throwable) {
            reportFailure(METHOD_APS_VIDEO, requestId, t)
        }
    }

    /** Fails an APS request with the ad unit and slot id in the payload. */
    private fun failAps(
        method: String,
        requestId: Long,
        adUnitId: String,
        slotId: String,
        errorCode: String,
        errorMessage: String,
    ) {
        // Always goes through `failOp` with an extra payload, so the result is a critical
        // `<method>_completed` event carrying `ad_unit_id`, `slot_id`, an empty `attached` and
        // native code 0.
        host.failOp(
            method, requestId, errorCode, errorMessage, 0,
            Dictionary().apply {
                put("ad_unit_id", adUnitId)
                put("slot_id", slotId)
                put("attached", "")
            },
        )
    }
}
