/*
 * Bridges Godot calls to the Google Mobile Ads SDK for one-time SDK start-up, banners keyed by ad
 * unit, and preloaded interstitial and rewarded ads. Initialization runs as a single pending
 * request guarded by initLock: initialize registers a request id and a watchdog, a background
 * thread starts the SDK, and whichever of onInitialized or failInit runs first settles that id.
 * Banner and fullscreen work is posted to the main looper through the host adapter, so the banners
 * map and each slot's showing state change there. Each Fullscreen slot ties one preloader id to
 * the show gate and to the ResponseInfo of the ad on screen, and its event payloads re-query
 * availability.
 */
package com.cydanix.alfred.admob

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.rewarded.RewardedAdPreloader
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * AdMob plugin.
 *
 * Ships the rotating banner, the interstitial and the rewarded ad.
 *
 * Preload and UI callbacks are moved to the UI thread, and every block run there is wrapped in
 * try/catch and logged, so a failing callback does not crash the main thread.
 */
class AlfredAdmobPlugin(godot: Godot) :
    AlfredBridgePlugin(godot, "AlfredAdmob", CONTRACT_REVISION) {

    /**
     * CONTRACT_REVISION is passed to the bridge superclass together with the plugin name.
     */
    companion object {
        const val CONTRACT_REVISION = 1

        /**
         * Watchdog delay for a pending initialize; 30_000 ms appears in the timeout message as 30
         * s.
         */
        private const val INIT_WATCHDOG_MS = 30_000L
    }

    // Host adapter: UI-thread dispatch, events and logging.
    private val host = object : AdmobHost {
        override fun activity(): Activity? = getActivity()

        override fun emit(name: String, payload: Dictionary, critical: Boolean) {
            emitEvent(name, payload, critical)
        }

        override fun ui(block: () -> Unit) {
            mainHandler.post {
                try {
                    block()
                } catch (t: Throwable) {
                    // One broken callback does not take the main thread with it.
                    logE("UI-thread call failed: $t")
                }
            }
        }

        // The Runnable is posted as given, not wrapped, so the same instance can later be handed
        // to cancelUi, because removeCallbacks matches by identity.
        override fun uiDelayed(delayMs: Long, block: Runnable) {
            mainHandler.postDelayed(block, delayMs)
        }

        override fun cancelUi(block: Runnable) {
            mainHandler.removeCallbacks(block)
        }

        override fun logE(message: String) = this@AlfredAdmobPlugin.logE(message)
        override fun logW(message: String) = this@AlfredAdmobPlugin.logW(message)
        override fun logI(message: String) = this@AlfredAdmobPlugin.logI(message)
    }

    /**
     * host is declared above this field, but its methods read mainHandler only when called, which
     * is after construction, so this order is harmless.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Interstitial is one preloader slot; rewarded is another. */
    private val interstitial = Fullscreen("interstitial", "inter")
    /**
     * The second argument is the preloader id used with start, pollAd and isAdAvailable, so each
     * format needs its own id.
     */
    private val rewarded = Fullscreen("rewarded", "rewarded")

    /** Banners by ad unit id. */
    private val banners = HashMap<String, RotatingBanner>()

    /** Latest layout per ad unit id, readable from any thread. */
    private val bannerLayouts = ConcurrentHashMap<String, Dictionary>()

    // ---- Initialisation ---------------------------------------------------------------------

    /**
     * [initialize] is a one-shot request. Only one call may be in flight: a second concurrent call
     * is refused, while a call after settlement resolves from the known state. The request is
     * identified by [initRequestId] so the SDK callback settles exactly the call it belongs to.
     */
    private var initStarted = false
    /**
     * Kept so that whichever path settles the request can cancel the pending timeout.
     */
    private var initWatchdog: Runnable? = null

    /**
     * Volatile because is_initialized and start_preload read it without taking initLock.
     */
    @Volatile
    private var sdkReady = false
    /**
     * Null until the first successful report; together with sdkReady it lets later initialize
     * calls resolve at once.
     */
    private var adapters: Dictionary? = null
    private val initLock = Any()
    /**
     * -1 means no request is waiting, since every check tests for a value of at least 0.
     */
    private var initRequestId = -1L

    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary = attachBridge(coreInfo)

    // ---- Lifecycle --------------------------------------------------------------------------

    override fun onMainResume() {
        // Posted so the banners map is walked on the main thread, like create_banner and the other
        // banner calls.
        mainHandler.post {
            for (banner in banners.values) {
                banner.onHostResumed()
            }
        }
    }

    override fun onMainDestroy() {
        // Iterates over a snapshot so a banner's destroy cannot disturb the map during the loop;
        // the map is cleared afterwards.
        for (banner in banners.values.toList()) {
            banner.destroy()
        }
        banners.clear()
    }

    // ---- Initialisation ---------------------------------------------------------------------

    @UsedByGodot
    fun initialize(requestId: Long, options: Dictionary) {
        try {
            // The application context is handed to the SDK rather than the Activity itself.
            val context = getActivity()?.applicationContext ?: run {
                fail("initialize", requestId, "internal", "no Activity")
                return
            }

            synchronized(initLock) {
                // A local copy lets the null check smart-cast the value inside the lock.
                val alreadySettled = adapters
                if (sdkReady && alreadySettled != null) {
                    // Already settled: resolve from the known state without creating another request.
                    complete("initialize", requestId, payloadOf(alreadySettled))
                    return
                }
                // A request is still pending, so this one is refused and the earlier id keeps its
                // place and its watchdog.
                if (initRequestId >= 0) {
                    fail(
                        "initialize", requestId, "already_in_progress",
                        "initialize is running"
                    )
                    return
                }
                initRequestId = requestId
                // Each accepted request gets a fresh watchdog; if it fires first, failInit fails
                // only the id stored here.
                initWatchdog = Runnable { onInitTimeout() }.also {
                    mainHandler.postDelayed(it, INIT_WATCHDOG_MS)
                }

                // After a timeout the SDK is not started again, and a new request waits for the
                // first start's callback. For example, the first call times out at 30 s, a second
                // call at 40 s stores its id, and a later SDK report completes the second id.
                if (initStarted) return
                initStarted = true
            }

            // Start the SDK on a background thread so the caller returns immediately.
            Thread {
                startSdk(context)
            }.start()
        } catch (t: Throwable) {
            reportFailure("initialize", requestId, t)
        }
    }

    private fun payloadOf(table: Dictionary): Dictionary {
        val payload = Dictionary()
        payload.put("adapters", table)
        return payload
    }

    private fun startSdk(context: Context) {
        try {
            // Both audience tags are set to unspecified before initialize, so they apply to later
            // ad requests.
            val configuration = RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
                .build()
            MobileAds.setRequestConfiguration(configuration)
            // The status callback is moved to the UI thread, so onInitialized and failInit run
            // there.
            MobileAds.initialize(context) { status -> host.ui { onInitialized(status) } }
        } catch (t: Throwable) {
            logE("MobileAds.initialize failed: $t")
            // A throw before the SDK accepts the call fails the pending request at once instead of
            // waiting 30 s for the watchdog.
            host.ui { failInit("internal", t.toString()) }
        }
    }

    private fun onInitialized(status: InitializationStatus) {
        val table = Dictionary()
        // The adapter table is built outside the lock; only the hand-over of state is
        // synchronized.
        for ((adapter, adapterStatus) in status.adapterStatusMap) {
            val entry = Dictionary()
            entry.put(
                "state",
                if (adapterStatus.initializationState == AdapterStatus.State.READY) {
                    "ready"
                } else {
                    "not_ready"
                }
            )
            entry.put("description", adapterStatus.description)
            entry.put("latency_ms", adapterStatus.latency)
            table.put(adapter, entry)
        }
        val waiting = synchronized(initLock) {
            // This return leaves onInitialized entirely, so a second report emits no event and
            // completes nothing.
            if (sdkReady) return  // double report; the first one wins
            sdkReady = true
            adapters = table
            // The id is read and cleared under the lock, and complete is called after the lock is
            // released.
            val id = initRequestId
            initRequestId = -1
            initWatchdog?.let { mainHandler.removeCallbacks(it) }
            initWatchdog = null
            id
        }
        // waiting is -1 when the watchdog has already failed the request; the table is still
        // stored and sdk_initialized is still emitted, so later calls resolve from it.
        if (waiting >= 0) complete("initialize", waiting, payloadOf(table))
        emitEvent("sdk_initialized", payloadOf(table), critical = true)
    }

    private fun onInitTimeout() {
        failInit("timeout", "the SDK did not report within ${INIT_WATCHDOG_MS / 1000} s")
    }

    /**
     * Only the pending request is cleared; sdkReady and initStarted stay as they are, so a later
     * initialize can register again.
     */
    private fun failInit(code: String, message: String) {
        val waiting = synchronized(initLock) {
            val id = initRequestId
            initRequestId = -1
            initWatchdog?.let { mainHandler.removeCallbacks(it) }
            initWatchdog = null
            id
        }
        if (waiting >= 0) fail("initialize", waiting, code, message)
    }

    /**
     * Reads the volatile flag directly, without taking initLock.
     */
    @UsedByGodot
    fun is_initialized(): Boolean = sdkReady

    @UsedByGodot
    fun open_ad_inspector() {
        // Does nothing, with no log, when there is no Activity or the SDK has not reported.
        host.ui {
            val activity = getActivity() ?: return@ui
            if (!sdkReady) return@ui
            MobileAds.openAdInspector(activity) { error ->
                if (error != null) logE("Failed to open AdMob Ad Inspector: ${error.message}")
            }
        }
    }

    // ---- Banner -----------------------------------------------------------------------------

    @UsedByGodot
    fun create_banner(adUnitId: String, options: Dictionary) {
        host.ui {
            val activity = getActivity()
            // These checks run on the UI thread when the block runs, not when create_banner is
            // called.
            if (!sdkReady || activity == null || adUnitId.isEmpty()) {
                logW("create_banner ignored: the SDK is not initialised, or there is no Activity or ad unit")
                return@ui
            }
            // One banner per ad unit.
            if (banners.containsKey(adUnitId)) {
                logI("create_banner ignored: a banner exists for this ad unit")
                return@ui
            }
            // The banner receives the shared layout map that get_banner_layout reads from any
            // thread.
            val banner = RotatingBanner(host, activity, adUnitId, options, bannerLayouts)
            banners[adUnitId] = banner
            banner.load()
        }
    }

    @UsedByGodot
    fun show_banner(adUnitId: String) {
        host.ui { banners[adUnitId]?.show() }
    }

    @UsedByGodot
    fun hide_banner(adUnitId: String) {
        host.ui { banners[adUnitId]?.hide() }
    }

    @UsedByGodot
    fun destroy_banner(adUnitId: String) {
        // The banner is removed before it is destroyed, so the map never holds a destroyed banner.
        host.ui { banners.remove(adUnitId)?.destroy() }
    }

    /**
     * Runs on the calling thread and returns it.copy() of the stored layout, or an empty
     * Dictionary when the ad unit has no entry.
     */
    @UsedByGodot
    fun get_banner_layout(adUnitId: String): Dictionary =
        bannerLayouts[adUnitId]?.let { it.copy() } ?: Dictionary()

    // ---- Fullscreen ads ---------------------------------------------------------------------

    private fun fullscreenOf(format: String): Fullscreen? = when (format) {
        "interstitial" -> interstitial
        "rewarded" -> rewarded
        else -> null
    }

    @UsedByGodot
    fun start_preload(format: String, adUnitId: String, bufferSize: Long): Boolean {
        try {
            // An unknown format returns false before the SDK state is checked.
            val slot = fullscreenOf(format) ?: return false
            if (!sdkReady || adUnitId.isEmpty()) return false
            // A repeat call returns true and ignores its adUnitId and bufferSize, even when they
            // differ from the first call.
            if (slot.started) return true  // already running; the config is fixed at first start
            // Set before the preloader starts, so every event payload from this slot carries the
            // unit id.
            slot.adUnitId = adUnitId

            val configuration = PreloadConfiguration.Builder(adUnitId)
                .setAdRequest(AdRequest.Builder().build())
                .setBufferSize(bufferSize.toInt().coerceAtLeast(1))
                .build()

            // Each callback builds its payload through slot.event, which also refreshes the slot's
            // cached availability.
            val listener = object : PreloadCallbackV2 {
                override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
                    host.ui {
                        emitEvent("fullscreen_preloaded", slot.event(responseInfo))
                    }
                }

                override fun onAdFailedToPreload(preloadId: String, adError: AdError) {
                    host.ui {
                        val payload = AdmobPayloads.error(
                            slot.event(null), AdmobErrors.ofLoad(adError.code),
                            adError.code, adError.message
                        )
                        emitEvent("fullscreen_preload_failed", payload)
                    }
                }

                override fun onAdsExhausted(preloadId: String) {
                    host.ui {
                        emitEvent("fullscreen_preload_exhausted", slot.event(null))
                    }
                }
            }

            // started takes the preloader's result, so a start that returns false can be tried
            // again by a later call.
            slot.started = if (slot.isRewarded) {
                RewardedAdPreloader.start(slot.preloadId, configuration, listener)
            } else {
                InterstitialAdPreloader.start(slot.preloadId, configuration, listener)
            }
            return slot.started
        } catch (t: Throwable) {
            logThrowable("start_preload", t)
            return false
        }
    }

    /**
     * Returns the value cached by the last queryAvailable, not a fresh SDK query.
     */
    @UsedByGodot
    fun is_fullscreen_available(format: String): Boolean = fullscreenOf(format)?.available ?: false

    @UsedByGodot
    fun show_fullscreen(format: String) {
        host.ui {
            val slot = fullscreenOf(format)
            if (slot == null) {
                logE("show_fullscreen: unknown format '$format'")
                return@ui
            }
            // At most one fullscreen ad on screen at a time.
            if (slot.showing) {
                refuseShow(slot, "already_showing", "An ad of this format is on screen")
                return@ui
            }
            val activity = getActivity()
            // The slot must have been started by start_preload before any ad can be polled.
            if (!slot.started || activity == null) {
                refuseShow(slot, "not_ready", "No preloaded ad available to show")
                return@ui
            }

            // The failure and dismissal callbacks clear showing and shownResponse, which reopens
            // the show gate; the displayed and clicked callbacks only read them.
            val callback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    // The ResponseInfo kept in the slot is included in the event.
                    emitEvent(
                        "fullscreen_displayed",
                        slot.event(slot.shownResponse),
                        critical = true
                    )
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    // The response is saved before the slot is cleared, so the event still carries
                    // it.
                    val response = slot.shownResponse
                    slot.showing = false
                    slot.shownResponse = null
                    emitEvent(
                        "fullscreen_display_failed",
                        AdmobPayloads.error(
                            slot.event(response), "display_failed",
                            error.code, error.message
                        ),
                        critical = true
                    )
                }

                override fun onAdDismissedFullScreenContent() {
                    val response = slot.shownResponse
                    slot.showing = false
                    slot.shownResponse = null
                    emitEvent(
                        "fullscreen_hidden", slot.event(response), critical = true
                    )
                }

                override fun onAdClicked() {
                    emitEvent("fullscreen_clicked", slot.event(slot.shownResponse))
                }
            }

            // The paid event reads shownResponse when the SDK reports a value, not when the
            // listener is built.
            val paid = OnPaidEventListener { value ->
                emitEvent(
                    "fullscreen_paid",
                    AdmobPayloads.paid(slot.event(slot.shownResponse), value),
                    critical = true
                )
            }

            if (slot.isRewarded) {
                // Availability is checked by the poll itself; a null result is reported as a
                // refusal, and showing stays false.
                val ad = RewardedAdPreloader.pollAd(slot.preloadId)
                if (ad == null) {
                    // availability raced the display: report it as a failed show, never a silent no-op
                    refuseShow(slot, "not_ready", "No preloaded ad available to show")
                    return@ui
                }
                // The gate and the response are set before show, so the content callbacks can read
                // them.
                slot.showing = true
                slot.shownResponse = ad.responseInfo
                ad.fullScreenContentCallback = callback
                ad.onPaidEventListener = paid
                // The reward payload is built from the slot's response at the moment the reward
                // arrives.
                ad.show(activity) { reward ->
                    val payload = slot.event(slot.shownResponse)
                    payload.put("reward_type", reward.type)
                    payload.put("reward_amount", reward.amount)
                    emitEvent("reward_received", payload, critical = true)
                }
            } else {
                val ad = InterstitialAdPreloader.pollAd(slot.preloadId)
                if (ad == null) {
                    refuseShow(slot, "not_ready", "No preloaded ad available to show")
                    return@ui
                }
                slot.showing = true
                slot.shownResponse = ad.responseInfo
                ad.fullScreenContentCallback = callback
                ad.onPaidEventListener = paid
                ad.show(activity)
            }
        }
    }

    /**
     * Refusals use error code 0 and carry no response, and they leave showing unchanged.
     */
    private fun refuseShow(slot: Fullscreen, code: String, message: String) {
        emitEvent(
            "fullscreen_display_failed",
            AdmobPayloads.error(slot.event(null), code, 0, message),
            critical = true
        )
    }

    /** One slot per fullscreen format: the show gate and the [ResponseInfo] it came from. */
    private class Fullscreen(val format: String, val preloadId: String) {
        /**
         * Derived from format, and it chooses which preloader class the slot calls.
         */
        val isRewarded get() = format == "rewarded"

        /**
         * Volatile because is_fullscreen_available reads it from the calling thread, while
         * queryAvailable writes it from callbacks.
         */
        @Volatile
        var available = false

        /**
         * Written only in show_fullscreen's UI block and in the content callbacks.
         */
        var showing = false
        var shownResponse: ResponseInfo? = null

        @Volatile
        var started = false

        /**
         * Empty until start_preload stores a unit id; events sent before that carry the empty
         * value.
         */
        @Volatile
        var adUnitId = ""

        /** The base event for this slot: re-queries availability rather than trusting a cache. */
        fun event(response: ResponseInfo?): Dictionary {
            val payload = AdmobPayloads.event(format, adUnitId, response)
            payload.put("buffer_available", queryAvailable())
            return payload
        }

        fun queryAvailable(): Boolean {
            // Updates the cached available flag as a side effect; is_fullscreen_available returns
            // this flag.
            available = try {
                if (isRewarded) {
                    RewardedAdPreloader.isAdAvailable(preloadId)
                } else {
                    InterstitialAdPreloader.isAdAvailable(preloadId)
                }
            } catch (_: Throwable) {
                // An external call: a failure counts as no ad available.
                false
            }
            return available
        }
    }
}
