/*
 * Runs one AdMob banner as a pool of AdView slots that load in the background while one of them,
 * the current slot, is on screen and is swapped out on a timer. A slot moves from loading into the
 * loaded queue, becomes current at the next rotation, and once replaced is hidden and reloaded.
 * Failed slots queue up and are retried one at a time with a growing delay. All state sits in
 * plain fields with no locking, so every call is expected on the UI thread. Nothing loads until
 * load() is called, show() and hide() control whether the timer is restarted, and destroy() tears
 * down the views and the layout listener. Geometry changes are written into the shared layouts map
 * under adUnitId and emitted as banner_layout_changed.
 */
package com.cydanix.alfred.admob

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.FrameLayout

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt

import org.godotengine.godot.Dictionary

/**
 * AdMob banner that rotates between a buffer of preloaded AdView slots,
 * showing each one for its ad source's refresh rate.
 */
internal class RotatingBanner(
    private val host: AdmobHost,
    private val activity: Activity,
    val adUnitId: String,
    options: Dictionary,
    private val layouts: ConcurrentHashMap<String, Dictionary>,
) {
    /**
     * Wraps an AdView so that listeners can check by identity whether their slot is still current.
     */
    private class Slot(val view: AdView)

    // options keys (banner_options)
    private val adaptive = options.bool("adaptive", true)
    private val leaderboard = options.bool("leaderboard", false)
    /**
     * For example, a buffer_size of 0 becomes 1 and 25 becomes 10.
     */
    private val bufferSize = options.int("buffer_size", 3).coerceIn(BUFFER_MIN, BUFFER_MAX)
    private val defaultRate = options.int("default_refresh_s", 120).coerceIn(RATE_MIN, RATE_MAX)
    // source id → refresh seconds; unknown sources get the default rate
    private val rates = HashMap<String, Int>()

    /**
     * Every slot ever created, kept so that destroy() can release each view.
     */
    private val all = ArrayList<Slot>()
    /**
     * Slots whose ad finished loading but has not been shown yet, taken in FIFO order.
     */
    private val loaded = ArrayDeque<Slot>()
    private val failed = ArrayDeque<Slot>()
    private var current: Slot? = null
    /**
     * Set when a rotation finds nothing loaded, so that onLoaded rotates immediately.
     */
    private var currentExpired = false          // nothing was loaded at rotation time — rotate as soon as one loads
    private var visible = false                 // the rotation timer only starts while visible
    private var loadCalled = false
    private var destroyed = false
    /**
     * True while a retry of a failed slot is scheduled or in flight, so only one retry runs at a
     * time.
     */
    private var failedLoading = false
    private var backoffS = BACKOFF_MIN
    private var retryTask: Runnable? = null
    /**
     * Moment the banner went idle, as elapsedRealtime ms; -1 means it is not idle.
     */
    private var idleStartMs = -1L
    private val root: FrameLayout = FrameLayout(activity)
    private val container: FrameLayout = FrameLayout(activity)
    /**
     * Starts at -1 so that the first applyInsets call always rebuilds the container params.
     */
    private var lastRootWidth = -1
    private var timerRunning = false
    /**
     * Clears timerRunning before rotating so that tryRotate can schedule the next tick.
     */
    private val rotateTask = Runnable {
        if (destroyed) return@Runnable
        timerRunning = false
        tryRotate()
    }

    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    companion object {
        const val VERSION = "1.3.0"
        // ad source ids of the AdMob network
        const val ADMOB_NETWORK = "5450213213286189855"
        const val ADMOB_NETWORK_WATERFALL = "1215381445328257950"

        const val BUFFER_MIN = 1   // bufferSize range
        const val BUFFER_MAX = 10
        const val RATE_MIN = 5    // refresh time range in seconds
        const val RATE_MAX = 150
        const val BACKOFF_MIN = 1 // fast first retry, then doubling
    }

    init {
        // Keeps only entries with a String key and a Number value; anything else in the option is
        // dropped silently.
        rates.putAll(
            (options.get("source_refresh_rates") as? Map<*, *>)?.entries
                ?.mapNotNull { (k, v) -> if (k is String && v is Number) k to v.toInt() else null }
                ?.toMap() ?: emptyMap()
        )
        // the waterfall source id shares the AdMob network's rate
        rates[ADMOB_NETWORK]?.let { rates[ADMOB_NETWORK_WATERFALL] = it }

        // root fills the content area and its padding holds the safe-area insets, while container
        // sits inside it.
        root.clipToPadding = false  // outer = safe-area spacer
        activity.addContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Insets arrive through both this listener and the global layout listener below;
        // applyInsets skips the work when nothing changed.
        root.setOnApplyWindowInsetsListener { _, insets -> applyInsets(); insets }
        val listener = ViewTreeObserver.OnGlobalLayoutListener { applyInsets() }
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        globalLayoutListener = listener
        // ad/size change → republish the geometry
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> publish() }
        root.addView(container, containerParams())
        root.requestApplyInsets()
        applyInsets()
        host.logI("AdMob banner: buffer $bufferSize, default refresh ${defaultRate}s, overrides $rates")

        // These slots stay GONE and unloaded until load() is called.
        repeat(bufferSize) { createSlot() }
        // If the container is not laid out yet, its layout-change listener publishes later.
        if (container.isLaidOut) publish(true)
    }

    /** Starts loading every slot, only on the first call. */
    fun load() {
        if (loadCalled) return
        loadCalled = true
        val request = request(0, null)
        // All slots share one request with no previous-slot data.
        all.toList().forEach { it.view.loadAd(request) }
    }

    fun show() {
        if (visible) return
        visible = true
        // With no current slot the timer waits until the first rotation.
        current?.let { it.view.visibility = View.VISIBLE; tryStartRotateTimer() }
        publish(true)
    }

    fun hide() {
        visible = false
        // Any pending rotation still fires; while hidden, tryRotate swaps slots but keeps the new
        // one GONE and starts no new timer.
        current?.view?.visibility = View.GONE
        publish(true)
    }

    fun destroy() {
        destroyed = true
        host.cancelUi(rotateTask)
        retryTask?.let { host.cancelUi(it) }; retryTask = null
        all.forEach {
            try { it.view.destroy() }
            catch (e: Throwable) { host.logW("banner destroy: $e") }
        }
        all.clear(); loaded.clear(); failed.clear(); current = null
        globalLayoutListener?.let {
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        globalLayoutListener = null

        (root.parent as? ViewGroup)?.removeView(root)  // it IS parented (addContentView)
        // publish() returns once destroyed is set, so the zero-size, invisible layout is stored
        // and emitted directly here.
        val gone = layout(visible = false, zeroSize = true)
        layouts[adUnitId] = gone
        host.emit("banner_layout_changed", gone)
    }

    /** Re-applies the safe-area insets after the host resumes. */
    fun onHostResumed() {
        if (destroyed) return
        applyInsets()
    }

    private fun createSlot(): Slot {
        val view = AdView(activity)
        view.adUnitId = adUnitId
        view.setAdSize(adSize())
        view.visibility = View.GONE
        val slot = Slot(view)
        view.adListener = object : AdListener() {
            override fun onAdLoaded() = this@RotatingBanner.onLoaded(slot)
            override fun onAdFailedToLoad(error: LoadAdError) = onFailed(slot, error)
            override fun onAdClicked() {
                // Events from background slots are ignored; only the slot on screen reports
                // clicks, expansions and collapses.
                if (destroyed || slot !== current) return
                host.emit("banner_clicked", event())
            }
            override fun onAdOpened() {
                if (destroyed || slot !== current) return
                host.emit("banner_expanded", event())
            }
            override fun onAdClosed() {
                if (destroyed || slot !== current) return
                host.emit("banner_collapsed", event())
            }
        }
        view.onPaidEventListener = OnPaidEventListener { value ->
            if (destroyed || slot !== current) return@OnPaidEventListener
            host.emit("banner_paid", AdmobPayloads.paid(event(), value), true)
        }
        // Every slot sits centred in the same container, and visibility decides which one shows.
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        all.add(slot)
        return slot
    }

    // ——— loading / buffer ———————————————————————————————————————————————

    private fun onLoaded(slot: Slot) {
        if (destroyed) return
        // A success resets the backoff, and a queued failed slot gets its retry now.
        backoffS = BACKOFF_MIN; tryLoadFailed()
        loaded.addLast(slot)
        if (current == null || currentExpired) tryRotate()
        host.emit("banner_loaded", event())
    }

    private fun onFailed(slot: Slot, error: LoadAdError) {
        if (destroyed) return
        // Clears the in-flight flag so that the next queued failed slot can be retried.
        failedLoading = false
        failed.addLast(slot)
        // The doubling comes before scheduling, so with a 120 s default the retries wait 2, 4, 8,
        // 16, 32, 64, then 120 s.
        backoffS = (backoffS * 2).coerceIn(BACKOFF_MIN, defaultRate)  // exponential backoff
        tryLoadFailed()
        val evt = AdmobPayloads.event("banner", adUnitId, error.responseInfo)
        host.emit(
            "banner_load_failed",
            AdmobPayloads.error(evt, AdmobErrors.ofLoad(error.code), error.code, error.message),
        )
    }

    // ——— rotation ————————————————————————————————————————————————————————

    /** To the next slot. Called from onLoaded / rotate timer. */
    private fun tryRotate() {
        if (loaded.isEmpty()) {
            currentExpired = true
            // Only the first empty rotation records the start, so the idle time spans the whole
            // gap.
            if (idleStartMs < 0) idleStartMs = SystemClock.elapsedRealtime()
            return
        }
        val pastIdleS = if (idleStartMs >= 0) {
            val elapsed = SystemClock.elapsedRealtime()
            ((elapsed - idleStartMs) / 1000.0).roundToInt().also { idleStartMs = -1L }
        } else 0
        val next = loaded.removeFirst()
        val old = current
        current = next; currentExpired = false
        // The outgoing slot is reloaded at once, so it rejoins the pool, with the idle time and
        // its own source's rate in the request.
        if (old != null) { old.view.visibility = View.GONE; old.view.loadAd(request(pastIdleS, old)) }
        else createSlot().view.loadAd(request(0, null))  // first rotation: add a slot to refill the buffer
        if (visible) { next.view.visibility = View.VISIBLE; tryStartRotateTimer() }
    }

    /** Schedules the next rotation at the current ad source's rate, unless already scheduled. */
    private fun tryStartRotateTimer() {
        val cur = current ?: return
        // Stops a second show() or rotation from scheduling a duplicate timer.
        if (timerRunning) return
        timerRunning = true
        // The delay comes from whichever ad source filled the current slot. An unknown source uses
        // the default, so 120 s becomes 120,000 ms.
        host.uiDelayed(rateOf(sourceIdOf(cur)) * 1000L, rotateTask)
    }

    private fun tryLoadFailed() {
        if (failedLoading || failed.isEmpty()) return
        failedLoading = true
        val slot = failed.removeFirst()
        // The destroyed check covers a retry that fires after teardown.
        val retry = Runnable { if (!destroyed) slot.view.loadAd(request(0, null)) }
        // Only the latest retry is kept for cancellation in destroy().
        retryTask = retry
        host.uiDelayed(backoffS * 1000L, retry)
    }

    // ——— rate per source ——————————————————————————————————————————————————

    private fun sourceIdOf(slot: Slot): String? = try {
        // Reading the response info is wrapped in try, and any exception is treated as an unknown
        // source.
        slot.view.responseInfo?.loadedAdapterResponseInfo?.adSourceId
    } catch (e: Throwable) {
        null
    }

    private fun rateOf(adSourceId: String?): Int {
        if (adSourceId.isNullOrEmpty()) return defaultRate
        // Overrides are clamped here, not at parse time, so {"x": 200} gives 150 while brro still
        // sends 200.
        return rates[adSourceId]?.coerceIn(RATE_MIN, RATE_MAX) ?: defaultRate
    }

    // ——— request / geometry ———————————————————————————————————————————————

    private fun request(previousIdleS: Int, last: Slot?): AdRequest {
        val extras = Bundle().apply {
            putString("_noRefresh", "1")
            putString("google-banner-refresh", VERSION)
            putString("brb", bufferSize.toString())
            putString("brrd", defaultRate.toString())
            // per-source rate overrides as key=value pairs joined with &
            putString("brro", rates.entries.joinToString("&") { "${it.key}=${it.value}" })
            // The previous-slot keys are added only when the outgoing slot actually received a
            // response.
            if (last != null && last.view.responseInfo != null) {
                val lastId = sourceIdOf(last)
                putString("brpi", previousIdleS.toString())
                putString("brrp", rateOf(lastId).toString())
                if (lastId != null) putString("brpas", lastId)
            }
        }
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    /**
     * Describes the current slot's response, or none before the first rotation.
     */
    private fun event() = AdmobPayloads.event("banner", adUnitId, current?.view?.responseInfo)

    // adaptive width in dp (px ÷ density), at least 50
    private fun adSize(): AdSize {
        if (!adaptive) {
            return if (leaderboard) AdSize.LEADERBOARD else AdSize.BANNER
        }
        val density = activity.resources.displayMetrics.density
        // Uses the padded inner width once root has been measured, and the full display width
        // before that.
        val w = if (root.width > 0) root.width - root.paddingLeft - root.paddingRight
        else activity.resources.displayMetrics.widthPixels
        // For example, 1080 px at density 2.75 gives 392 dp, and a zero density falls back to 320.
        val dp = if (density > 0f) (w / density).toInt() else 320
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, dp.coerceAtLeast(50))
    }

    private fun containerParams() = run {
        val size = adSize()
        FrameLayout.LayoutParams(
            if (adaptive) ViewGroup.LayoutParams.MATCH_PARENT else size.getWidthInPixels(activity),
            size.getHeightInPixels(activity),
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        )
    }

    private fun safeInsets(): Rect {
        // Before the decor view is attached there are no insets, so the padding is zero.
        val insets = activity.window.decorView.rootWindowInsets ?: return Rect()
        val rect = Rect()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val safe = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            rect.set(safe.left, safe.top, safe.right, safe.bottom)
            return rect
        }
        @Suppress("DEPRECATION")
        rect.set(
            insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
        )
        // On API 28–29 the cutout's safe insets widen the system-bar insets side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            insets.displayCutout?.let {
                rect.set(
                    maxOf(rect.left, it.safeInsetLeft), maxOf(rect.top, it.safeInsetTop),
                    maxOf(rect.right, it.safeInsetRight), maxOf(rect.bottom, it.safeInsetBottom),
                )
            }
        }
        return rect
    }

    private fun applyInsets() {
        if (destroyed) return
        val safe = safeInsets()
        // Padding is set only when it differs, because setPadding requests layout and the global
        // layout listener would call back here again.
        if (root.paddingLeft != safe.left || root.paddingTop != safe.top
            || root.paddingRight != safe.right || root.paddingBottom != safe.bottom
        ) {
            root.setPadding(safe.left, safe.top, safe.right, safe.bottom)
        }
        // Only a width change rebuilds the params, which recomputes adSize() for the container.
        if (root.width != lastRootWidth) {
            lastRootWidth = root.width
            container.layoutParams = containerParams()
        }
        publish()
    }

    private fun layout(visible: Boolean, zeroSize: Boolean = false): Dictionary {
        val loc = IntArray(2)
        // With zeroSize the location stays 0,0, so the payload carries no real position.
        if (!zeroSize) container.getLocationInWindow(loc)
        return Dictionary().also {
            it["ad_unit_id"] = adUnitId
            it["backend"] = "admob"
            it["visible"] = visible
            it["x_px"] = loc[0]
            it["y_px"] = loc[1]
            it["width_px"] = if (zeroSize) 0 else container.width
            it["height_px"] = if (zeroSize) 0 else container.height
            // The bottom padding is published so that the host can see how far the safe area lifts
            // the banner.
            it["safe_area_bottom_px"] = root.paddingBottom
            it["adaptive"] = adaptive
            it["is_leader"] = !adaptive && leaderboard
        }
    }

    /** banner_layout_changed on change only, or always when forced. */
    private fun publish(force: Boolean = false) {
        if (destroyed) return
        val payload = layout(visible)
        // Skips the emit when the stored dictionary for this unit equals the new one; show, hide
        // and the first publish force it.
        if (!force && layouts[adUnitId] == payload) return
        layouts[adUnitId] = payload
        host.emit("banner_layout_changed", payload)
    }
}
