/*
 * Bridges the Metica SDK, with AppLovin MAX as its mediation, to the host: it answers initialize,
 * load, show, readiness and extra-parameter requests and turns vendor callbacks into named host
 * events. Initialization is gated under one lock, so a caller gets a single answer while the
 * vendor result is cached for later calls. Fullscreen ads go through LoadTracker, which decides
 * whether a load runs and holds loaded ad info, and through FullscreenTracker, which claims the
 * presentation slot and filters repeated terminal callbacks. Payload dictionaries for ads and
 * errors are built here and also used by the banner listener. Extra parameters set before init are
 * queued and replayed once the vendor answers.
 */
package com.cydanix.alfred.max

import com.metica.MeticaInitCallback
import com.metica.MeticaInitConfig
import com.metica.MeticaInitResponse
import com.metica.MeticaSdk
import com.metica.MeticaUserGroup
import com.metica.ads.CallbackDelivery
import com.metica.ads.MeticaAd
import com.metica.ads.MeticaAdError
import com.metica.ads.MeticaAdWaterfallInfo
import com.metica.ads.MeticaAds
import com.metica.ads.MeticaAdsExpirationCallback
import com.metica.ads.MeticaAdsLoadCallback
import com.metica.ads.MeticaAdsShowCallback
import com.metica.ads.MeticaMediationInfo
import org.godotengine.godot.Dictionary

/**
 * Metica backend: fullscreen and banner ads through MeticaSdk, initialized with MAX
 * named as the mediation via MeticaMediationInfo.
 */
internal class MeticaBackend(
    internal val host: BridgeHost,
    private val loads: LoadTracker,
    private val tracker: FullscreenTracker,
    private val banners: Banners,
    private val onStarted: Runnable,
) : MeticaApi {

    companion object {
        private const val METHOD_INIT = "metica_initialize"
        /**
         * Used when options has no timeout_ms; a value of 0 or less arms no watchdog at all, so
         * the caller waits for the vendor however long it takes.
         */
        private const val DEFAULT_INIT_TIMEOUT_MS = 30000L
    }

    /**
     * Guards initInFlight, pending, pendingId, watchdog, initResult, pendingExtras and the write
     * of isInitialized, so the init decision, the timeout and the vendor answer cannot interleave.
     */
    private val lock = Any()

    // Two independent gates, both under lock:
    // - initInFlight closes the VENDOR window: it is set when the SDK init is handed off
    //   and cleared only when the hand-off itself throws, so a second initialize is
    //   refused (already_in_progress) until the vendor answers - including after a
    //   bridge-side timeout released the op but not the vendor init.
    // - pending is the BRIDGE gate: the caller gets exactly one answer (completion,
    //   timeout or failure); a vendor answer after a timeout only caches the result.
    private var initInFlight = false
    private var pending = false
    /**
     * The request id that a timeout or onInitResponse answers; it is only meaningful while pending
     * is true.
     */
    private var pendingId = 0L
    /**
     * Kept so that the vendor answer or a failed hand-off can cancel the timeout with cancelUi.
     */
    private var watchdog: Runnable? = null
    /**
     * Set once by the first vendor answer; later initialize calls complete from it without
     * touching the SDK again.
     */
    private var initResult: Dictionary? = null

    /**
     * Volatile so that load, isReady, show and whenInitialized can read it without taking the
     * lock.
     */
    @Volatile
    override var isInitialized: Boolean = false
        private set

    // Read by reflection; "" when the field is missing or not a string.
    override fun sdkVersion(): String = try {
        Class.forName("com.metica.BuildConfig")
            .getField("SDK_VERSION_NAME").get(null) as? String ?: ""
    } catch (_: Throwable) {
        ""
    }

    /**
     * Each path answers requestId at most once: the argument and Activity checks fail at once, and
     * otherwise the lock chooses between the cached result, a refusal and a fresh vendor init.
     */
    override fun initialize(requestId: Long, options: Dictionary) {
        val apiKey = options.string("api_key")
        val appId = options.string("app_id")
        val sdkKey = options.string("applovin_sdk_key")
        // All three keys must be non-empty; the check runs before the lock, so a bad call never
        // closes the gates or blocks a concurrent init.
        if (apiKey.isEmpty() || appId.isEmpty() || sdkKey.isEmpty()) {
            host.failOp(METHOD_INIT, requestId, "invalid_argument", "api_key, app_id and applovin_sdk_key are required")
            return
        }
        val activity = host.activity()
        if (activity == null) {
            host.failOp(METHOD_INIT, requestId, "internal", "no Activity")
            return
        }
        // For example, timeout_ms 5000 fails the op with timeout after 5 s if the vendor is
        // silent, and an absent key gives 30000.
        val timeoutMs = options.long("timeout_ms", DEFAULT_INIT_TIMEOUT_MS)
        // Decided atomically under the lock: a cached result completes at once, an
        // init still in flight is refused before the vendor is touched.
        var cached: Dictionary? = null
        synchronized(lock) {
            cached = initResult
            if (cached == null) {
                // Either gate refuses: pending while a caller awaits its answer, initInFlight
                // while the vendor has not answered even after a timeout.
                if (pending || initInFlight) {
                    host.failOp(METHOD_INIT, requestId, "already_in_progress", "Metica is still initialising")
                    return
                }
                // All three are set in one critical section, so a parallel caller that takes the
                // lock next finds the gates already closed.
                pending = true
                initInFlight = true
                pendingId = requestId
            }
        }
        // Completion happens after the lock is released, and the vendor is not contacted again.
        cached?.let {
            host.completeOp(METHOD_INIT, requestId, it.copy())
            return
        }
        try {
            val app = activity.applicationContext
            // Consent defaults to granted unless the caller passes has_user_consent.
            MeticaAds.privacySettings.setHasUserConsent(
                options.bool("has_user_consent", true), app,
            )
            // Default false keeps sale permitted.
            MeticaAds.privacySettings.setDoNotSell(options.bool("do_not_sell", false), app)
            // The switch is reached by reflection in setLogEnabled and defaults to on.
            setLogEnabled(options.bool("log_enabled", true))
            // Revenue callbacks are delivered on a native vendor thread, not the host thread.
            MeticaAds.setRevenueCallbackDelivery(CallbackDelivery.NATIVE_THREAD)
            // An empty user_id becomes null, so MeticaInitConfig receives no user id rather than
            // an empty one.
            val userId = options.string("user_id").ifEmpty { null }
            val config = MeticaInitConfig(apiKey, appId, userId)
            val mediation = MeticaMediationInfo(MeticaMediationInfo.MeticaMediationType.MAX, sdkKey)
            // Only a positive timeout arms the watchdog.
            if (timeoutMs > 0) {
                val w = Runnable { onInitTimeout() }
                // The Runnable is stored before it is posted, so a vendor answer arriving at once
                // can already find and cancel it.
                synchronized(lock) { watchdog = w }
                host.uiDelayed(timeoutMs, w)
            }
            // onInitResponse takes the lock itself, so it does not rely on the thread the vendor
            // calls back on.
            MeticaSdk.initialize(activity, config, mediation, object : MeticaInitCallback {
                override fun onInit(response: MeticaInitResponse) = onInitResponse(response)
            })
        } catch (e: Throwable) {
            host.logE("metica_initialize failed: $e")
            // Reopens both gates so that a later initialize may retry, and cancels any watchdog
            // armed above.
            val releaseGate = synchronized(lock) {
                val wasPending = pending
                pending = false
                initInFlight = false
                watchdog?.let { host.cancelUi(it) }
                watchdog = null
                wasPending
            }
            // If the watchdog already fired, pending is false and the caller already got timeout,
            // so no second answer is sent.
            if (releaseGate) host.failOp(METHOD_INIT, requestId, "internal", "$e")
        }
    }

    // An absent logger class degrades to a logged warning, never a failed init.
    private fun setLogEnabled(enabled: Boolean) {
        try {
            Class.forName("com.metica.internal.util.MeticaLogger")
                .getMethod("setEnableLogs", Boolean::class.javaPrimitiveType)
                .invoke(null, enabled)
        } catch (e: Throwable) {
            host.logW("Metica log switch not available: $e")
        }
    }

    /**
     * Posted through uiDelayed with the configured timeout.
     */
    private fun onInitTimeout() {
        val requestId: Long
        synchronized(lock) {
            // A vendor answer or a failed hand-off that took the lock first has already cleared
            // pending, so a late watchdog does nothing.
            if (!pending) return
            pending = false
            watchdog = null
            requestId = pendingId
        }
        // The vendor call may still complete; its callback then caches initResult
        // for later callers.
        host.failOp(METHOD_INIT, requestId, "timeout", "Metica did not answer in time")
    }

    /**
     * Builds the info outside the lock, then commits it once and fans it out to the waiting
     * caller, the broadcast event, queued parameters and banners.
     */
    private fun onInitResponse(response: MeticaInitResponse) {
        val info = Dictionary()
        response.userId?.let { info["user_id"] = it }
        val smartFloors = response.smartFloors
        info["has_smart_floors"] = smartFloors != null
        if (smartFloors != null) {
            // Any user group other than HOLDOUT is reported as "trial".
            info["user_group"] = if (smartFloors.userGroup == MeticaUserGroup.HOLDOUT) "holdout" else "trial"
            info["is_forced_holdout"] = smartFloors.isForcedHoldout
        }
        val completeId: Long?
        val queued: List<() -> Unit>
        synchronized(lock) {
            if (initResult != null) return  // at most one processing per init life-cycle
            initResult = info
            // completeId is null when the timeout already answered the caller; the result is then
            // only cached and broadcast.
            completeId = if (pending) pendingId else null
            pending = false
            watchdog?.let { host.cancelUi(it) }
            watchdog = null
            // The snapshot is taken and cleared under the same lock that sets isInitialized, so a
            // whenInitialized call either lands in this snapshot or sees the flag and runs
            // directly, and no op is lost.
            queued = ArrayList(pendingExtras)
            pendingExtras.clear()
            isInitialized = true
        }
        completeId?.let { host.completeOp(METHOD_INIT, it, info.copy()) }
        // metica_initialized is emitted even when the requesting op had already timed out.
        host.emit("metica_initialized", info.copy(), true)
        try {
            val ads = MeticaSdk.getAds()
            ads.setInterstitialExpiredAdReloadedCallback(expiration( "interstitial"))
            ads.setRewardedExpiredAdReloadedCallback(expiration( "rewarded"))
        } catch (e: Throwable) {
            // A failure here is only logged; initialization has already been reported as
            // successful.
            host.logW("Metica expiration callbacks: $e")
        }
        // Extra parameters queued before the vendor answer are applied now.
        for (op in queued) {
            try {
            op()
            } catch (e: Throwable) {
                host.logE("queued Metica parameter failed: $e")
            }
        }
        // onStarted and banner readiness follow the replay, so queued parameters are already
        // applied when they run.
        onStarted.run()
        host.ui { banners.onBackendReady("metica") }
    }

    /**
     * When already initialized, op runs at once on the caller's thread, outside the lock.
     */
    private fun whenInitialized(op: () -> Unit) {
        synchronized(lock) {
            if (!isInitialized) {
                pendingExtras.add(op)
                return
            }
        }
        op()
    }

    /**
     * The returned callback treats the reloaded ad as a fresh load for the given format.
     */
    private fun expiration(format: String) = object : MeticaAdsExpirationCallback {
        override fun onExpiredAdReloaded(expiredAd: MeticaAd, newAd: MeticaAd) {
            val adUnitId = newAd.adUnitId
            val info = adInfo(format, adUnitId, newAd)
            // The new ad's info replaces the loaded entry, so later show context and refusals
            // describe the replacement.
            loads.onLoaded(format, adUnitId, info, null)
            // Staleness payload: which entry expired and at what value.
            val payload = info.copy()
            payload["expired_network_name"] = expiredAd.networkName ?: ""
            payload["expired_revenue"] = expiredAd.revenue ?: 0.0
            host.emit("${format}_expired_reloaded", payload)
        }
    }

    /**
     * loads.begin decides from the format, ad unit and isInitialized whether this load goes ahead.
     */
    override fun load(format: String, adUnitId: String) {
        val refusal = loads.begin(format, adUnitId, isInitialized)
        // null lets the load proceed; "" skips it silently; anything else is a refusal code.
        if (refusal != null) {
            // LoadTracker.JOINED emits nothing; any other code becomes a load_failed event posted
            // on the UI thread.
            if (refusal != LoadTracker.JOINED) host.ui { host.emit("${format}_load_failed", MaxPayloads.bridgeError("metica", format, adUnitId, refusal, "load refused by the bridge")) }
            return
        }
        val callback = object : MeticaAdsLoadCallback {
            override fun onAdLoadSuccess(ad: MeticaAd) {
                val info = adInfo(format, adUnitId, ad)
                loads.onLoaded(format, adUnitId, info, null)
                host.emit("${format}_loaded", info)
            }
            // The event goes out only when loads.onLoadFailed returns true, so the tracker decides
            // whether this failure is reported.
            override fun onAdLoadFailed(error: MeticaAdError) {
                if (loads.onLoadFailed(format, adUnitId)) host.emit("${format}_load_failed", errorInfo(format, adUnitId, error))
            }
        }
        try {
            // Any format other than "rewarded" loads as an interstitial.
            if (format == "rewarded") MeticaSdk.getAds().loadRewarded(adUnitId, callback)
            else MeticaSdk.getAds().loadInterstitial(adUnitId, callback)
        } catch (e: Throwable) {
            host.logE("metica_load_$format failed: $e")
            if (loads.onLoadFailed(format, adUnitId)) host.ui { host.emit("${format}_load_failed", MaxPayloads.bridgeError("metica", format, adUnitId, "internal", "$e")) }
        }
    }

    /**
     * Returns false before init without calling MeticaSdk; any non-rewarded format is checked as
     * an interstitial.
     */
    override fun isReady(format: String, adUnitId: String): Boolean =
        if (!isInitialized) false
        else if (format == "rewarded") MeticaSdk.getAds().isRewardedReady(adUnitId)
        else MeticaSdk.getAds().isInterstitialReady(adUnitId)

    /**
     * Checks run in a fixed order and the first failing one emits display_failed with its code;
     * for example, with no Activity and no ready ad the code is internal, not not_ready.
     */
    override fun show(format: String, adUnitId: String) {
        if (!isInitialized) {
            refuseShow(format, adUnitId, "not_initialized", "show before metica_initialized"); return
        }
        val activity = host.activity()
        if (activity == null) { refuseShow(format, adUnitId, "internal", "no Activity"); return }
        // isBusy is a pre-check; tracker.begin below is the claim that decides, so two racing
        // shows still end with one already_showing.
        if (tracker.isBusy()) { refuseShow(format, adUnitId, "already_showing", "a fullscreen ad is presented"); return }
        if (!isReady(format, adUnitId)) { refuseShow(format, adUnitId, "not_ready", "no ad is ready for this ad unit", MaxErrors.NATIVE_NOT_READY); return }
        // From here the tracker holds the slot; the catch below releases it with tracker.abort if
        // the SDK call throws.
        if (!tracker.begin("metica", format, adUnitId, null, loads.loadedInfo(format, adUnitId))) {
            refuseShow(format, adUnitId, "already_showing", "a fullscreen ad is presented"); return
        }
        val callback = object : MeticaAdsShowCallback {
            override fun onAdShowSuccess(ad: MeticaAd) {
                val info = adInfo(format, adUnitId, ad)
                // After a show attempt the loaded entry is dropped, so later refusals no longer
                // merge this ad's context.
                loads.clearLoaded(format, adUnitId)
                if (tracker.onDisplayed("metica", format, adUnitId, null, info)) host.emit("${format}_displayed", info)
            }
            override fun onAdShowFailed(ad: MeticaAd, error: MeticaAdError) {
                loads.clearLoaded(format, adUnitId)
                // onTerminal returning false means a terminal event was already counted, so only
                // the first of failure or hidden is emitted.
                if (!tracker.onTerminal("metica", format, adUnitId, null)) return
                val info = adInfo(format, adUnitId, ad)
                // Error fields are merged over the ad fields, so shared keys such as latency_ms
                // and waterfall take the error's values when it has them.
                info += errorInfo(format, adUnitId, error)
                host.emit("${format}_display_failed", info, true)
            }
            override fun onAdHidden(ad: MeticaAd) {
                if (!tracker.onTerminal("metica", format, adUnitId, null)) return
                val info = adInfo(format, adUnitId, ad)
                // synthetic is false because this hidden event comes from the vendor callback.
                info["synthetic"] = false
                host.emit("${format}_hidden", info, true)
            }
            override fun onAdClicked(ad: MeticaAd) { host.emit("${format}_clicked", adInfo(format, adUnitId, ad)) }
            override fun onAdRevenuePaid(ad: MeticaAd) { host.emit("${format}_revenue_paid", adInfo(format, adUnitId, ad), true) }
            // Emitted only once the tracker accepts the reward; label and amount are
            // always empty/0.
            override fun onAdRewarded(ad: MeticaAd) {
                if (!tracker.onReward("metica", format, adUnitId, null)) return
                val info = adInfo(format, adUnitId, ad)
                info["reward_label"] = ""
                info["reward_amount"] = 0
                host.emit("rewarded_reward_received", info, true)
            }
        }
        try {
            // Any non-rewarded format is shown as an interstitial.
            if (format == "rewarded") MeticaSdk.getAds().showRewarded(activity, adUnitId, null, null, callback)
            else MeticaSdk.getAds().showInterstitial(activity, adUnitId, null, null, callback)
        } catch (e: Throwable) {
            host.logE("metica_show_$format failed: $e")
            // Releases the slot claimed by tracker.begin before the refusal is reported.
            tracker.abort("metica", format, adUnitId)
            refuseShow(format, adUnitId, "internal", "$e")
        }
    }

    // A refused show merges the loaded ad's context (without latency and waterfall)
    // with the refusal fields; with no loaded ad only the refusal fields are sent.
    private fun refuseShow(format: String, adUnitId: String, code: String, message: String, native: Int = 0) {
        // native is 0 unless a caller passes a vendor code, as the not_ready refusal does.
        val loaded = loads.loadedInfo(format, adUnitId)
        val info = if (loaded == null) Dictionary() else loaded.copy()
        info.remove("latency_ms")
        info.remove("waterfall")
        info += MaxPayloads.bridgeError("metica", format, adUnitId, code, message, native)
        host.emit("${format}_display_failed", info, true)
    }

    /**
     * Any format other than rewarded or interstitial is treated as a banner and forwarded to
     * Banners on the UI thread.
     */
    override fun setExtraParameter(format: String, adUnitId: String, key: String, value: String) =
        whenInitialized {
            when (format) {
                "rewarded" -> MeticaSdk.getAds().setRewardedAdExtraParameter(adUnitId, key, value)
                "interstitial" -> MeticaSdk.getAds().setInterstitialExtraParameter(adUnitId, key, value)
                else -> host.ui { banners.setExtraParameter("metica", adUnitId, key, value) }
            }
        }

    /**
     * Every format other than rewarded, banners included, goes to the interstitial setter.
     */
    override fun setLocalExtraParameter(format: String, adUnitId: String, key: String, value: Any) =
        whenInitialized {
            if (format == "rewarded") MeticaSdk.getAds().setRewardedAdLocalExtraParameter(adUnitId, key, value)
            else MeticaSdk.getAds().setInterstitialLocalExtraParameter(adUnitId, key, value)
        }

    // Parameters issued before initialization are queued and applied in onInitResponse.
    private val pendingExtras = ArrayList<() -> Unit>()

    /**
     * Only the position option reaches Banners; the factory lambda builds the vendor view,
     * attaches the listener and wraps it in the adapter.
     */
    override fun createBanner(adUnitId: String, options: Dictionary) {
        val spec = Dictionary().apply { options["position"]?.let { put("position", it) } }
        banners.create("metica", adUnitId, spec) { banner, _ ->
            val view = MeticaSdk.getAds().createBannerAdView(adUnitId)
            view.setListener(MeticaBannerListener(banner, this, adUnitId))
            MeticaBannerAdapter(view)
        }
    }

    // ---- payloads: copied field by field from the vendor objects ----------------------

    internal fun adInfo(format: String, adUnitId: String, ad: MeticaAd): Dictionary = Dictionary().apply {
        // Optional vendor fields are added only when non-null, so a consumer must treat them as
        // possibly absent.
        this["backend"] = "metica"
        this["format"] = format
        this["ad_unit_id"] = adUnitId
        ad.adFormat?.let { this["vendor_ad_format"] = it }  // keep out of the base "format" slot
        ad.networkName?.let { this["network_name"] = it }
        ad.networkPlacement?.let { this["network_placement"] = it }
        ad.placementTag?.let { this["placement"] = it }
        ad.creativeId?.let { this["creative_id"] = it }
        ad.revenue?.let { this["revenue"] = it }
        ad.revenuePrecision?.let { this["revenue_precision"] = it }
        // latency_ms and waterfall are the per-load fields that refuseShow strips from loaded
        // context.
        ad.latency?.let { this["latency_ms"] = it }
        ad.overrideBidFloor?.let { this["override_bid_floor"] = it }
        // The waterfall is added only when the host's includeWaterfall switch is on.
        if (host.includeWaterfall) {
            ad.waterfallInfo?.let { wf -> this["waterfall"] = waterfall(wf) }
        }
    }

    internal fun errorInfo(format: String, adUnitId: String, error: MeticaAdError): Dictionary = Dictionary().apply {
        // A null vendor code becomes 0, which MaxErrors.fromNativeCode maps to error_code, while
        // native_code keeps the raw number.
        val native = error.code ?: 0
        this["backend"] = "metica"
        this["format"] = format
        this["ad_unit_id"] = adUnitId
        this["error_code"] = MaxErrors.fromNativeCode(native)
        this["native_code"] = native
        this["error_message"] = error.message ?: ""
        error.mediatedNetworkErrorCode?.let { this["mediated_network_error_code"] = it }
        error.mediatedNetworkErrorMessage?.let { this["mediated_network_error_message"] = it }
        error.latency?.let { this["latency_ms"] = it }
        if (host.includeWaterfall) {
            error.waterfallInfo?.let { wf -> this["waterfall"] = waterfall(wf) }
        }
    }

    private fun waterfall(wf: MeticaAdWaterfallInfo): Dictionary = Dictionary().apply {
        this["name"] = wf.name ?: ""
        this["test_name"] = wf.testName ?: ""
        this["latency_ms"] = wf.latencyMillis
        // A null networkResponses list leaves network_responses as an empty array.
        val nets = ArrayList<Any>()
        wf.networkResponses?.forEach { nr ->
            nets.add(Dictionary().apply {
                this["network_name"] = nr.networkName ?: ""
                this["adapter_class_name"] = nr.adapterClassName ?: ""
                this["adapter_version"] = nr.adapterVersion ?: ""
                this["sdk_version"] = nr.sdkVersion ?: ""
                this["is_bidding"] = nr.isBidding
                this["latency_ms"] = nr.latencyMillis
                // null/unknown states fold to ad_load_not_attempted.
                this["ad_load_state"] = when (nr.adLoadState?.uppercase()) {
                    "AD_LOADED" -> "ad_loaded"
                    "FAILED_TO_LOAD" -> "failed_to_load"
                    else -> "ad_load_not_attempted"
                }
                // A missing code is reported as 0 and a missing message as "".
                this["error_code"] = nr.errorCode ?: 0
                this["error_message"] = nr.errorMessage ?: ""
            })
        }
        this["network_responses"] = nets.toTypedArray()
    }
}
