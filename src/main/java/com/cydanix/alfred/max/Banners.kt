package com.cydanix.alfred.max

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import org.godotengine.godot.Dictionary
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

class Banners(private val host: BridgeHost) {

    /** State of a live banner, everything the layout payload needs. */
    class Banner(val backend: String, val adUnitId: String) {
        lateinit var adapter: BannerAdapter
        lateinit var container: FrameLayout
        var position = "bottom_center"
        var widthDp: Double? = null
        var xDp: Double? = null
        var yDp: Double? = null
        var adaptive = true
        var autoRefresh = true
        var isLeader = false
        var visible = false
        var destroyed = false
    }

    /**
     * Extra and local-extra parameters stored per backend+ad unit. They may be set before the
     * banner exists; they are applied to the banner when it is created, before loading starts.
     */
    private class Params {
        val extras = LinkedHashMap<String, String>()
        val localExtras = LinkedHashMap<String, Any>()
    }

    private val params = HashMap<String, Params>()

    /** backend -> ops queued until the backend signals ready; flushed in order. */
    private val pendingOps = HashMap<String, ArrayList<() -> Unit>>()
    private val readyBackends = HashSet<String>()

    private fun bannerKey(backend: String, adUnitId: String) = "$backend|$adUnitId"

    /**
     * Run [op] once [backend] is ready - immediately for ready ones, otherwise queued until
     * [onBackendReady] is called for it.
     */
    private fun whenReady(backend: String, op: () -> Unit) {
        // Ready backends run the op at once on the calling thread, not later.
        if (backend in readyBackends) {
            op()
            return
        }
        pendingOps.getOrPut(backend) { ArrayList() }.add(op)
    }

    /** Marks [backend] ready and flushes whatever banner calls were queued meanwhile. */
    fun onBackendReady(backend: String) {
        // add() returns false for a backend already marked ready, so a second call neither flushes
        // nor re-runs anything.
        if (!readyBackends.add(backend)) return
        // Ops run in queue order; one that throws is logged and the rest still run.
        for (op in pendingOps.remove(backend) ?: emptyList()) {
            try {
                op()
            } catch (t: Throwable) {
                host.logE("queued banner call failed: $t")
            }
        }
    }

    // Live banners keyed backend|ad unit id (equal ids are legal across backends): a second
    // create for a live key is ignored. LinkedHashMap keeps creation order.
    private val banners = LinkedHashMap<String, Banner>()

    // Overlay root added to the activity's content; recreated when the activity changes.
    private var root: FrameLayout? = null
    private var rootActivity: Activity? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var lastRootWidth = -1
    // Updated by applyInsets(); volatile so safeWidthDp() can be read from any thread.
    @Volatile
    private var cachedSafeWidthDp = 0.0
    private val layouts = ConcurrentHashMap<String, Dictionary>()

    /**
     * Create a banner overlay for [backend]/[adUnitId]; the SDK view comes from [factory].
     * Deferred until the backend is ready.
     */
    fun create(backend: String, adUnitId: String, options: Dictionary,
               factory: (Banner, Activity) -> BannerAdapter) =
        whenReady(backend) {
        val key = bannerKey(backend, adUnitId)
        // A duplicate create returns before its options are read, so its extra_parameters are not
        // stored.
        if (banners.containsKey(key)) {
            host.logI("create_banner ignored: $backend banner exists for this ad unit")
            return@whenReady
        }
        val activity = host.activity() ?: run {
            host.logE("create_banner: no Activity")
            return@whenReady
        }

        val store = params.getOrPut(key) { Params() }
        // Captured params first: applied before load below, so they're honored from the
        // very first request.
        options.stringMap("extra_parameters").forEach { (k, v) -> store.extras[k] = v }

        val banner = Banner(backend, adUnitId)
        banner.position = options.string("position", "bottom_center")

        // A manual position applies only when both x_dp and y_dp are given.
        val xDp = options.doubleOrNull("x_dp")
        val yDp = options.doubleOrNull("y_dp")
        // If only one of x_dp or y_dp is given, both are ignored and the position gravity applies.
        if (xDp != null && yDp != null) {
            banner.xDp = xDp
            banner.yDp = yDp
        }
        // Zero or negative widths count as unset, so the default width rule applies.
        banner.widthDp = options.doubleOrNull("width_dp")?.takeIf { it > 0.0 }

        // Adaptive is a creation property of the SDK view (MAX: native option; others:
        // adaptive_banner extra).
        banner.adaptive = if (backend == "max") {
            options.bool("adaptive", true)
        } else {
            // On other backends adaptive is on only when the stored extra is exactly "true".
            store.extras["adaptive_banner"] == "true"
        }
        // Tablets get the leader format.
        banner.isLeader = AppLovinSdkUtils.isTablet(activity)

        // ensureRoot runs applyInsets, which fills cachedSafeWidthDp; layoutParamsOf below uses
        // that value as the adaptive width budget for centered banners.
        val parent = ensureRoot(activity)
        // createMaxAdapter reads isLeader, adaptive and widthDp, so those fields must be set
        // before the factory runs; changing them afterwards does not reach the MAX view.
        banner.adapter = factory(banner, activity)

        // Stored extras, including ones set before the banner existed, go in before load so
        // they take effect on the first request.
        for ((k, v) in store.extras) applyExtra(banner, k, v)
        for ((k, v) in store.localExtras) banner.adapter.setLocalExtraParameter(k, v)

        val placement = options.string("placement").takeIf { it.isNotEmpty() }
        if (placement != null) banner.adapter.setPlacement(placement)

        banner.container = FrameLayout(activity)
        // GONE until show(); the ad still loads in the background.
        banner.adapter.view.visibility = View.GONE
        banner.container.addView(banner.adapter.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Geometry changes re-publish the layout.
        banner.container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            publish(banner, force = false)
        }
        parent.addView(banner.container, layoutParamsOf(banner, activity))

        banners[key] = banner

        // Loading starts hidden with auto-refresh stopped; show() starts it again.
        if (backend == "max") {
            // Lets MAX pause auto-refresh immediately.
            banner.adapter.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        }
        // Refresh is stopped before the first load; show() restarts it only when autoRefresh is
        // true.
        banner.adapter.stopAutoRefresh()

        banner.adapter.load()
        // Publish right away if the container is already laid out.
        if (banner.container.isLaidOut) publish(banner, force = true)
        }

    fun load(backend: String, adUnitId: String) {
        whenReady(backend) {
            val banner = banners[bannerKey(backend, adUnitId)] ?: return@whenReady
            banner.adapter.load()
        }
    }

    fun show(backend: String, adUnitId: String) {
        whenReady(backend) {
            val banner = banners[bannerKey(backend, adUnitId)] ?: return@whenReady
            banner.visible = true
            banner.adapter.view.visibility = View.VISIBLE
            // Start the refresh loop only when the banner opted into auto-refresh.
            if (banner.autoRefresh) {
                banner.adapter.startAutoRefresh()
            }
            // force emits even when the payload equals the stored one.
            publish(banner, force = true)
        }
    }

    fun hide(backend: String, adUnitId: String) {
        whenReady(backend) {
            val banner = banners[bannerKey(backend, adUnitId)] ?: return@whenReady
            banner.visible = false
            banner.adapter.view.visibility = View.GONE
            // A hidden banner must not refresh.
            banner.adapter.stopAutoRefresh()
            publish(banner, force = true)
        }
    }

    fun destroy(backend: String, adUnitId: String) {
        whenReady(backend) {
            // Removed first, so later calls for this key do nothing and a new create for the same
            // key is accepted.
            val banner = banners.remove(bannerKey(backend, adUnitId)) ?: return@whenReady
            // Set before adapter.destroy() so late SDK callbacks and publish() see the banner as
            // destroyed and emit nothing.
            banner.destroyed = true
            banner.visible = false
            (banner.container.parent as? ViewGroup)?.removeView(banner.container)
            // A failing SDK destroy is only logged; the zeroed payload is still sent.
            try {
                banner.adapter.destroy()
            } catch (t: Throwable) {
                host.logW("banner destroy: $t")
            }
            // No listener fires afterwards: store and send a final zeroed payload directly.
            val payload = Dictionary().apply {
                put("ad_unit_id", banner.adUnitId)
                put("backend", banner.backend)
                put("visible", false)
                put("x_px", 0)
                put("y_px", 0)
                put("width_px", 0)
                put("height_px", 0)
                put("safe_area_bottom_px", root?.paddingBottom ?: 0)
                put("adaptive", banner.adaptive)
                put("is_leader", banner.isLeader)
            }
            // publish() returns early for destroyed banners, so this final zeroed payload is
            // stored and sent here instead.
            layouts[banner.adUnitId] = payload
            host.emit("banner_layout_changed", payload)
        }
    }

    fun setAutoRefresh(backend: String, adUnitId: String, enabled: Boolean) {
        whenReady(backend) {
            val banner = banners[bannerKey(backend, adUnitId)] ?: return@whenReady
            // The flag is kept even while hidden; show() reads it to decide whether to restart
            // refresh.
            banner.autoRefresh = enabled
            if (!enabled) {
                // Opt-out is meant literally: no refresh loop at all.
                banner.adapter.stopAutoRefresh()
            } else if (banner.visible) {
                // Re-enabling only resumes the loop if the banner is visible;
                // a hidden one stays stopped.
                banner.adapter.startAutoRefresh()
            }
        }
    }

    fun setWidth(backend: String, adUnitId: String, widthDp: Double) {
        whenReady(backend) {
            val banner = banners[bannerKey(backend, adUnitId)] ?: return@whenReady
            val activity = host.activity() ?: return@whenReady
            // A non-positive width clears the explicit width and brings back the default width
            // rule.
            banner.widthDp = widthDp.takeIf { it > 0.0 }
            // Only the container is resized; the MAX view's adaptive width was fixed from widthDp
            // when the view was built.
            banner.container.layoutParams = layoutParamsOf(banner, activity)
            // The layout-change listener re-publishes the new geometry.
        }
    }

    /**
     * Not deferred by whenReady: the value is stored at once and applied now only if the banner is
     * live.
     */
    fun setExtraParameter(backend: String, adUnitId: String, key: String, value: String) {
        // MAX adaptive is fixed at creation; the create_banner option must be used instead.
        if (backend == "max" && key == "adaptive_banner") {
            host.logW("set_banner_extra_parameter: '$key' is not accepted; use create_banner option 'adaptive'")
            return
        }
        val k = bannerKey(backend, adUnitId)
        // Stored values are replayed by create(), so extras set before the banner exists still
        // reach the first load.
        params.getOrPut(k) { Params() }.extras[key] = value
        banners[k]?.let { applyExtra(it, key, value) }
    }

    fun setLocalExtraParameter(backend: String, adUnitId: String, key: String, value: Any) {
        val k = bannerKey(backend, adUnitId)
        params.getOrPut(k) { Params() }.localExtras[key] = value
        banners[k]?.adapter?.setLocalExtraParameter(key, value)
    }

    /**
     * Forward a banner extra parameter to the SDK view. On MAX the "adaptive_banner" extra is
     * skipped: the adaptive flag is set at creation in [create].
     */
    private fun applyExtra(b: Banner, key: String, value: String) {
        // extra_parameters in create options can still carry this key for MAX, so the guard also
        // covers the replay in create().
        if (b.backend == "max" && key == "adaptive_banner") return
        b.adapter.setExtraParameter(key, value)
    }

    /** Copy of the last published layout for [adUnitId], or an empty Dictionary. */
    fun layoutOf(adUnitId: String): Dictionary = layouts[adUnitId]?.copy() ?: Dictionary()

    /** Safe content width in dp (inside left/right system insets), cached by applyInsets. */
    fun safeWidthDp(): Double = cachedSafeWidthDp

    /** System bars or display cutout may have changed while in the background. */
    fun onHostResumed() = applyInsets()

    /** Detach the root overlay and its global layout listener. */
    fun onHostDestroyed() {
        val r = root ?: return
        // The listener was registered on rootActivity's decor view, so it is removed from that
        // same observer.
        globalLayoutListener?.let { listener ->
            rootActivity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
        globalLayoutListener = null
        (r.parent as? ViewGroup)?.removeView(r)
        root = null
        rootActivity = null
    }

    // ----- MAX adapter ---------------------------------------------------------------

    fun createMaxAdapter(b: Banner, activity: Activity): BannerAdapter {
        val format = if (b.isLeader) MaxAdFormat.LEADER else MaxAdFormat.BANNER
        val config = MaxAdViewConfiguration.builder()
            .apply {
                if (b.adaptive) {
                    setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                    // The adaptive width is rounded to whole dp, so 320.6 becomes 321.
                    b.widthDp?.let { setAdaptiveWidth(it.roundToInt()) }
                }
            }
            .build()
        val adView = MaxAdView(b.adUnitId, format, config)

        val listener = object : MaxAdViewAdListener, MaxAdRevenueListener {
            private fun info(ad: MaxAd) =
                MaxPayloads.adInfo("banner", b.adUnitId, ad, host.includeWaterfall)

            override fun onAdLoaded(ad: MaxAd) {
                if (!b.destroyed) host.emit("banner_loaded", info(ad))
            }

            override fun onAdLoadFailed(id: String, error: MaxError) {
                if (!b.destroyed) host.emit("banner_load_failed",
                    MaxPayloads.errorInfo("banner", b.adUnitId, error, host.includeWaterfall))
            }

            override fun onAdClicked(ad: MaxAd) {
                if (!b.destroyed) host.emit("banner_clicked", info(ad))
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                // Display failures are only logged, and no banner event is emitted for them.
                host.logW("banner display failed: ${error.code} ${error.message}")
            }

            override fun onAdExpanded(ad: MaxAd) {
                if (!b.destroyed) host.emit("banner_expanded", info(ad))
            }

            override fun onAdCollapsed(ad: MaxAd) {
                if (!b.destroyed) host.emit("banner_collapsed", info(ad))
            }

            override fun onAdDisplayed(ad: MaxAd) {
                // Not surfaced on banners.
            }

            override fun onAdHidden(ad: MaxAd) {
                // Not surfaced on banners.
            }

            override fun onAdRevenuePaid(ad: MaxAd) {
                if (!b.destroyed) host.emit("banner_revenue_paid", info(ad), true)
            }
        }
        adView.setListener(listener)
        adView.setRevenueListener(listener)

        return object : BannerAdapter {
            override val view: View = adView
            override fun load() = adView.loadAd()
            override fun startAutoRefresh() = adView.startAutoRefresh()
            override fun stopAutoRefresh() = adView.stopAutoRefresh()
            override fun setPlacement(placement: String) = adView.setPlacement(placement)
            override fun setExtraParameter(key: String, value: String) = adView.setExtraParameter(key, value)
            override fun setLocalExtraParameter(key: String, value: Any) = adView.setLocalExtraParameter(key, value)
            override fun destroy() = adView.destroy()
        }
    }

    // ----- root overlay + layout math ------------------------------------------------

    /**
     * Attach the overlay root to [activity] (once per activity) and start tracking system insets.
     */
    private fun ensureRoot(activity: Activity): FrameLayout {
        // The existing root is reused only for the same Activity instance; a new Activity gets a
        // new root.
        root?.let { if (rootActivity === activity) return it }
        val r = FrameLayout(activity).apply {
            // Children may draw into the padded area.
            clipToPadding = false
        }
        activity.addContentView(r, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root = r
        rootActivity = activity
        // Insets are returned unconsumed, so other views still receive them.
        r.setOnApplyWindowInsetsListener { _, insets -> applyInsets(); insets }
        // Inset changes without a view insets callback.
        val gl = ViewTreeObserver.OnGlobalLayoutListener { applyInsets() }
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(gl)
        globalLayoutListener = gl
        // requestApplyInsets is asynchronous; the direct call fills the padding and cache right
        // away.
        r.requestApplyInsets()
        applyInsets()
        return r
    }

    private fun safeInsets(activity: Activity): Rect {
        // No insets before the decor view is attached; a zero rect means no padding.
        val wi = activity.window.decorView.rootWindowInsets ?: return Rect()
        val r = Rect()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val i = wi.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            r.set(i.left, i.top, i.right, i.bottom)
        } else {
            r.set(wi.systemWindowInsetLeft, wi.systemWindowInsetTop,
                wi.systemWindowInsetRight, wi.systemWindowInsetBottom)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                wi.displayCutout?.let {
                    // Each side takes the larger of the system bar inset and the cutout's safe
                    // inset.
                    r.set(maxOf(r.left, it.safeInsetLeft), maxOf(r.top, it.safeInsetTop),
                        maxOf(r.right, it.safeInsetRight), maxOf(r.bottom, it.safeInsetBottom))
                }
            }
        }
        return r
    }

    /**
     * Apply the safe insets as root padding, minus the part already covered by the root's
     * position in the window; refresh the dp cache, re-layout banners when the root width
     * changes and re-publish every banner's layout.
     */
    private fun applyInsets() {
        val r = root ?: return
        val activity = rootActivity ?: return
        val inset = safeInsets(activity)
        val decor = activity.window.decorView

        var l = inset.left
        var t = inset.top
        var ri = inset.right
        var b = inset.bottom
        // Until the root is laid out, its window position is unknown, so the full insets are used
        // as padding.
        if (r.isLaidOut && r.width > 0 && decor.width > 0) {
            val loc = IntArray(2)
            r.getLocationInWindow(loc)
            l = maxOf(0, inset.left - loc[0])
            t = maxOf(0, inset.top - loc[1])
            // The right inset counts only past the gap between the root's right edge and the
            // decor's right edge. With inset 48, decor width 1080, root at x 0 and width 1032, the
            // gap is 48, so ri is 0.
            ri = maxOf(0, inset.right - (decor.width - (loc[0] + r.width)))
            // Same rule for the bottom: a root that already stops above the navigation bar gets no
            // bottom padding.
            b = maxOf(0, inset.bottom - (decor.height - (loc[1] + r.height)))
        }
        // Padding is set only when it differs, so the global layout callback never requests a
        // layout with an identical value.
        if (r.paddingLeft != l || r.paddingTop != t || r.paddingRight != ri || r.paddingBottom != b) {
            r.setPadding(l, t, ri, b)
        }

        val density = activity.resources.displayMetrics.density
        // Before the first layout r.width is 0, so the decor width stands in for the root width.
        val rootW = if (r.width > 0) r.width else decor.width
        val safeW = rootW - l - ri
        // A zero or negative safe width leaves the previous cached value in place.
        if (safeW > 0 && density > 0f) {
            // For example, 1000 px of safe width at density 2.5 gives 400.0 dp.
            cachedSafeWidthDp = (safeW / density).toDouble()
        }

        // lastRootWidth starts at -1, so the first pass always rebuilds every banner's layout
        // params.
        if (r.width != lastRootWidth) {
            lastRootWidth = r.width
            for (banner in banners.values) {
                banner.container.layoutParams = layoutParamsOf(banner, activity)
            }
        }
        // Re-publish every live banner; unchanged payloads are skipped.
        for (banner in banners.values) publish(banner, force = false)
    }

    private fun layoutParamsOf(b: Banner, activity: Activity): FrameLayout.LayoutParams {
        val density = activity.resources.displayMetrics.density
        val format = if (b.isLeader) MaxAdFormat.LEADER else MaxAdFormat.BANNER

        val wDp = b.widthDp
        // Width: explicit dp; full width when centered without a manual position; otherwise
        // the format's fixed width.
        val width = when {
            // For example, 320 dp at density 2.75 gives 880 px.
            wDp != null -> (wDp * density).roundToInt()
            // Centered banners without a manual x span the padded root.
            b.xDp == null && (b.position.endsWith("_center") || b.position == "centered") -> MATCH_PARENT
            else -> (format.size.width * density).roundToInt()
        }

        val heightDp = if (b.adaptive) {
            // Adaptive height for the width budget in dp (explicit width, else the safe-area
            // width when centered, else the fixed width); falls back to the fixed height.
            val widthBudgetDp = when {
                wDp != null -> wDp
                b.xDp == null && (b.position.endsWith("_center") || b.position == "centered") ->
                    cachedSafeWidthDp
                else -> format.size.width.toDouble()
            }.roundToInt()
            // Any exception from the adaptive size lookup falls back to the format's fixed height.
            runCatching {
                // cachedSafeWidthDp is 0 until insets have been measured once; a 0 budget falls
                // back to the SDK overload without a width.
                if (widthBudgetDp > 0) {
                    format.getAdaptiveSize(widthBudgetDp, activity).height
                } else {
                    format.getAdaptiveSize(activity).height
                }
            }.getOrDefault(format.size.height)
        } else {
            format.size.height
        }

        // Height is converted from dp. For example, 50 dp at density 3 gives 150 px.
        val lp = FrameLayout.LayoutParams(width, (heightDp * density).roundToInt())
        val x = b.xDp
        val y = b.yDp
        if (x != null && y != null) {
            lp.gravity = Gravity.TOP or Gravity.LEFT
            lp.leftMargin = (x * density).roundToInt()
            lp.topMargin = (y * density).roundToInt()
        } else {
            lp.gravity = gravityOf(b.position)
        }
        return lp
    }

    private fun gravityOf(position: String): Int = when (position) {
        "top_left" -> Gravity.TOP or Gravity.LEFT
        "top_center" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        "top_right" -> Gravity.TOP or Gravity.RIGHT
        "center_left" -> Gravity.CENTER_VERTICAL or Gravity.LEFT
        "centered" -> Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
        "center_right" -> Gravity.CENTER_VERTICAL or Gravity.RIGHT
        "bottom_left" -> Gravity.BOTTOM or Gravity.LEFT
        "bottom_right" -> Gravity.BOTTOM or Gravity.RIGHT
        else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL // bottom_center + unknown
    }

    /**
     * Emit the banner geometry payload and store it for [layoutOf]. Sent only when the payload
     * changed, unless [force] is set.
     */
    private fun publish(b: Banner, force: Boolean) {
        // Destroyed banners never publish; destroy() sends their last payload itself.
        if (b.destroyed) return
        val loc = IntArray(2)
        // Coordinates are relative to the window, not the screen.
        b.container.getLocationInWindow(loc)
        val payload = Dictionary().apply {
            put("ad_unit_id", b.adUnitId)
            put("backend", b.backend)
            put("visible", b.visible)
            put("x_px", loc[0])
            put("y_px", loc[1])
            put("width_px", b.container.width)
            put("height_px", b.container.height)
            put("safe_area_bottom_px", root?.paddingBottom ?: 0)
            put("adaptive", b.adaptive)
            put("is_leader", b.isLeader)
        }
        // Payloads are compared by content, so an unchanged geometry is not re-sent.
        if (!force && layouts[b.adUnitId] == payload) return
        layouts[b.adUnitId] = payload
        host.emit("banner_layout_changed", payload)
    }
}
