package com.cydanix.alfred.max

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import org.godotengine.godot.Dictionary

/**
 * The fullscreen ad formats: interstitial and rewarded. Loads, shows and the vendor callbacks
 * of the ad instances the bridge created.
 *
 * Which callbacks belong to the current presentation is decided by [FullscreenTracker]; anything
 * else is swallowed. A load issued while the vendor still presents the slot's ad is held until
 * that ad's terminal callback.
 */
class MaxFullscreen(
    private val host: BridgeHost,
    private val loads: LoadTracker,
    private val tracker: FullscreenTracker,
) {
    /** Held when the vendor instance is created or live state changes. */
    private val lock = Any()

    /** One slot per (format, ad unit). */
    private val slots = HashMap<String, Slot>()

    private fun slot(format: String, adUnitId: String): Slot =
        slots.getOrPut("$format|$adUnitId") { Slot(format, adUnitId) }

    private fun ensureAd(slot: Slot, context: Context) {
        // Creates the instance at most once per slot. Extras cached before that point are applied
        // here, and later ones are applied directly by the setters.
        if (slot.hasAd) return
        val listener = Listener(slot)
        // Every format other than "rewarded" gets an interstitial instance.
        if (slot.format == "rewarded") {
            val ad = MaxRewardedAd.getInstance(slot.adUnitId, context)
            ad.setListener(listener)
            ad.setRevenueListener(listener)
            ad.setExpirationListener(listener)
            // Applied before the slot's first loadAd, because load always calls ensureAd before
            // callLoad.
            for ((key, value) in slot.extras) ad.setExtraParameter(key, value)
            for ((key, value) in slot.localExtras) ad.setLocalExtraParameter(key, value)
            slot.rewarded = ad
        } else {
            val ad = MaxInterstitialAd(slot.adUnitId, context)
            ad.setListener(listener)
            ad.setRevenueListener(listener)
            ad.setExpirationListener(listener)
            for ((key, value) in slot.extras) ad.setExtraParameter(key, value)
            for ((key, value) in slot.localExtras) ad.setLocalExtraParameter(key, value)
            slot.interstitial = ad
        }
    }

    // ── extras ──────────────────────────────────────────────────────────

    fun setExtraParameter(format: String, adUnitId: String, key: String, value: String) {
        // The Activity is looked up before the lock is taken. Without one, the value is only
        // cached.
        val context = host.activity()
        synchronized(lock) {
            val slot = slot(format, adUnitId)
            slot.extras[key] = value
            if (!host.isMaxReady || context == null) return // cached: applied to the SDK at ensureAd
            // Creating the instance applies every cached extra, including the one just stored.
            if (!slot.hasAd) {
                ensureAd(slot, context)
            } else {
                slot.interstitial?.setExtraParameter(key, value)
                slot.rewarded?.setExtraParameter(key, value)
            }
        }
    }

    fun setLocalExtraParameter(format: String, adUnitId: String, key: String, value: Any) {
        val context = host.activity()
        synchronized(lock) {
            val slot = slot(format, adUnitId)
            slot.localExtras[key] = value
            // Outside this state the value is only cached and reaches the SDK in ensureAd.
            if (!host.isMaxReady || context == null) return
            if (!slot.hasAd) {
                ensureAd(slot, context)
            } else {
                slot.interstitial?.setLocalExtraParameter(key, value)
                slot.rewarded?.setLocalExtraParameter(key, value)
            }
        }
    }

    // ── load ────────────────────────────────────────────────────────────

    fun load(format: String, adUnitId: String) {
        // A null result lets the load go ahead; any other value apart from the joined case is the
        // error code reported to the caller.
        when (val refusal = loads.begin(format, adUnitId, host.isMaxReady)) {
            LoadTracker.JOINED -> { // the vendor's load is already running
                host.logI("${format}_load: joined the vendor's load in flight, loadAd() not called")
                return
            }
            null -> {}
            else -> return refuseLoad(
                format, adUnitId, refusal, "load refused by the bridge")
        }
        try {
            val context = host.activity() ?: throw IllegalStateException("no Activity")
            val slot: Slot
            val deferred: Boolean
            synchronized(lock) {
                slot = slot(format, adUnitId)
                ensureAd(slot, context)
                // A showing flag left behind while the tracker holds no presentation is stale:
                // clear it. Only a presentation the tracker still holds holds the load back.
                if (slot.vendorShowing && !tracker.isBusy()) slot.vendorShowing = false
                // Only the flag's value under the lock decides between holding and issuing.
                // loadDeferred records at most one held load, however many loads arrive.
                deferred = slot.vendorShowing
                if (deferred) slot.loadDeferred = true
            }
            if (deferred) {
                // The slot's ad is still presented: the load is issued at its terminal callback.
                host.logI("${format}_load: held until the vendor reports the shown ad gone")
                return
            }
            // The vendor call is made outside the lock, so callbacks it triggers can take the lock
            // without blocking on this thread.
            callLoad(slot)
        } catch (t: Throwable) {
            host.logE("load_$format failed: $t")
            // True only while a load was pending, so a failed load is reported at most once,
            // whether by this path or by the vendor's onAdLoadFailed.
            if (loads.onLoadFailed(format, adUnitId)) {
                refuseLoad(format, adUnitId, "internal", t.toString())
            }
        }
    }

    private fun callLoad(slot: Slot) {
        // Diagnostics: which thread the call runs on and how long it blocks. Logged on every call.
        val start = System.nanoTime()
        slot.interstitial?.loadAd()
        slot.rewarded?.loadAd()
        // Integer division truncates, for example 2,700,000 ns becomes 2 ms.
        val ms = (System.nanoTime() - start) / 1_000_000
        host.logI("${slot.format}_load: loadAd() called on thread '${Thread.currentThread().name}'," +
            " returned after $ms ms")
    }

    /** The vendor reported the shown instance gone: lift the hold and issue a held load. */
    private fun vendorDone(slot: Slot) {
        // The held flag is read and cleared under the lock. When both onAdDisplayFailed and
        // onAdHidden arrive, only the first issues the held load.
        val deferred = synchronized(lock) {
            slot.vendorShowing = false
            slot.loadDeferred.also { slot.loadDeferred = false }
        }
        if (deferred) {
            try {
                host.logI("${slot.format}_load: the held load is issued now")
                callLoad(slot)
            } catch (t: Throwable) {
                host.logE("load_${slot.format} (held) failed: $t")
                if (loads.onLoadFailed(slot.format, slot.adUnitId)) {
                    refuseLoad(slot.format, slot.adUnitId, "internal", t.toString())
                }
            }
        }
    }

    /** Reports a load that could not be issued, on the UI thread. */
    private fun refuseLoad(format: String, adUnitId: String, errorCode: String, message: String) {
        host.ui {
            host.emit(
                "${format}_load_failed",
                MaxPayloads.bridgeError(
                    "max", format, adUnitId, errorCode, message),
            )
        }
    }

    // ── show ────────────────────────────────────────────────────────────

    fun isReady(format: String, adUnitId: String): Boolean {
        val slot = synchronized(lock) { slots["$format|$adUnitId"] } ?: return false
        // A slot holds one instance of its format. With neither instance created, the slot is not
        // ready.
        return slot.interstitial?.isReady ?: (slot.rewarded?.isReady ?: false)
    }

    fun show(format: String, adUnitId: String, placement: String, customData: String) {
        if (!host.isMaxReady) {
            return refuseShow(format, adUnitId, "not_initialized", "show before sdk_initialized")
        }
        val context = host.activity()
            ?: return refuseShow(format, adUnitId, "internal", "no Activity")
        // This is an early refusal only; begin below checks busy again and is the deciding step.
        if (tracker.isBusy()) {
            return refuseShow(format, adUnitId, "already_showing", "a fullscreen ad is presented")
        }
        val slot = synchronized(lock) { slots["$format|$adUnitId"] }
        if (slot == null || !isReady(format, adUnitId)) {
            return refuseShow(format, adUnitId, "not_ready",
                "no ad is ready for this ad unit", MaxErrors.NATIVE_NOT_READY)
        }
        // begin() can still refuse: another presentation may have started in the meantime.
        if (!tracker.begin("max", format, adUnitId,
                loads.loadedAd(format, adUnitId), loads.loadedInfo(format, adUnitId))) {
            return refuseShow(format, adUnitId, "already_showing", "a fullscreen ad is presented")
        }
        try {
            // An empty placement or custom data is passed to the vendor as null.
            val p = placement.takeIf { it.isNotEmpty() }
            val c = customData.takeIf { it.isNotEmpty() }
            // The flag is raised before showAd so that a load during the show is held. It also
            // means a terminal callback fired from inside showAd clears the flag afterwards
            // instead of being overwritten.
            synchronized(lock) { slot.vendorShowing = true }
            slot.interstitial?.showAd(p, c, context)
            slot.rewarded?.showAd(p, c, context)
        } catch (t: Throwable) {
            // The show never started, so a later load must not be held for it.
            synchronized(lock) { slot.vendorShowing = false }
            host.logE("show_$format failed: $t")
            // The show did not happen: free the presentation and report why.
            tracker.abort("max", format, adUnitId)
            refuseShow(format, adUnitId, "internal", t.toString())
        }
    }

    /** A `show_*` that did not happen still reports itself once, as display_failed. */
    private fun refuseShow(format: String, adUnitId: String, errorCode: String, message: String, nativeCode: Int = 0) {
        // A copy of the loaded record, if any; without one the payload stays bare.
        val payload = loads.loadedInfo(format, adUnitId)?.copy()
            ?: Dictionary()
        // The copy keeps the loaded ad's fields but not its load timing or waterfall.
        payload.remove("latency_ms")
        payload.remove("waterfall")
        payload.putAll(MaxPayloads.bridgeError(
            "max", format, adUnitId, errorCode, message, nativeCode))
        host.emit("${format}_display_failed", payload, true)
    }

    // ── vendor listeners ────────────────────────────────────────────────

    /**
     * The vendor callbacks of one slot's instance; payloads carry the slot's format and ad unit.
     */
    private inner class Listener(
        private val slot: Slot,
    ) : MaxRewardedAdListener, MaxAdRevenueListener, MaxAdExpirationListener {
        private val format get() = slot.format
        private val adUnitId get() = slot.adUnitId

        private fun info(ad: MaxAd) = MaxPayloads.adInfo(format, adUnitId, ad, host.includeWaterfall)

        override fun onAdLoaded(ad: MaxAd) {
            host.logI("${format}_load: onAdLoaded on thread '${Thread.currentThread().name}'")
            val payload = info(ad)
            loads.onLoaded(format, adUnitId, payload, ad)
            host.emit("${format}_loaded", payload)
        }

        override fun onAdLoadFailed(id: String, error: MaxError) {
            host.logI("${format}_load: onAdLoadFailed code ${error.code} on thread '${Thread.currentThread().name}'")
            // Only while a load is pending.
            if (!loads.onLoadFailed(format, adUnitId)) {
                host.logI("${format}_load_failed dropped: no load pending (code ${error.code})")
                return
            }
            host.emit("${format}_load_failed",
                MaxPayloads.errorInfo(format, adUnitId, error, host.includeWaterfall))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val payload = info(ad)
            // Shown: the loaded record is gone, even when the call is swallowed.
            loads.clearLoaded(format, adUnitId)
            if (!tracker.onDisplayed("max", format, adUnitId, ad, payload)) {
                host.logI("${format}_displayed swallowed: not the current presentation")
                return
            }
            host.emit("${format}_displayed", payload)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            // The loaded record is gone whether or not this call may report.
            loads.clearLoaded(format, adUnitId)
            // Only the current presentation's first conclusion reports.
            if (!tracker.onTerminal("max", format, adUnitId, ad)) {
                host.logI("${format}_display_failed swallowed: not the current presentation")
            } else {
                val payload = info(ad)
                payload.putAll(MaxPayloads.errorInfo(format, adUnitId, error, host.includeWaterfall))
                host.emit("${format}_display_failed", payload, true)
            }
            // Runs even when the tracker swallowed the callback: the vendor instance has stopped
            // presenting either way, so a held load must not stay held.
            vendorDone(slot)
        }

        override fun onAdHidden(ad: MaxAd) {
            // One terminal per presentation; later ones are swallowed.
            if (!tracker.onTerminal("max", format, adUnitId, ad)) {
                host.logI("${format}_hidden swallowed: not the current presentation")
            } else {
                val payload = info(ad)
                payload["synthetic"] = false
                host.emit("${format}_hidden", payload, true)
            }
            // Released regardless of the tracker's verdict, as in onAdDisplayFailed.
            vendorDone(slot)
        }

        override fun onAdClicked(ad: MaxAd) {
            // A click after the presentation ended is dropped.
            if (tracker.isEnded(ad)) return
            host.emit("${format}_clicked", info(ad))
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            if (tracker.isEnded(ad)) return
            host.emit("${format}_revenue_paid", info(ad), true)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            if (!tracker.onReward("max", format, adUnitId, ad)) {
                host.logI("rewarded_reward_received swallowed: duplicate, or its presentation was ended by the bridge")
                return
            }
            val payload = info(ad)
            // A missing label becomes an empty string so the key is always present.
            payload["reward_label"] = reward.label ?: ""
            payload["reward_amount"] = reward.amount
            host.emit("rewarded_reward_received", payload, true)
        }

        /**
         * The vendor replaced an expired ad with a new one: the new ad becomes the slot's loaded
         * record, and the event names the expired one.
         */
        override fun onExpiredAdReloaded(expiredAd: MaxAd, newAd: MaxAd) {
            val payload = info(newAd)
            loads.onLoaded(format, adUnitId, payload, newAd)
            // Copied so the expired fields go only into this event, not into the payload handed to
            // onLoaded.
            val detail = payload.copy()
            detail["expired_network_name"] = expiredAd.networkName ?: ""
            detail["expired_revenue"] = expiredAd.revenue
            host.emit("${format}_expired_reloaded", detail)
        }
    }

    /** Held with [lock]. A slot owns at most one vendor instance of its format. */
    private class Slot(val format: String, val adUnitId: String) {
        var interstitial: MaxInterstitialAd? = null
        var rewarded: MaxRewardedAd? = null
        val extras = LinkedHashMap<String, String>()
        val localExtras = LinkedHashMap<String, Any>()

        /**
         * Set while the vendor presents the ad of [interstitial] or [rewarded] and the bridge
         * waits for its terminal callback: the window in which a load of the same slot is held.
         */
        var vendorShowing = false

        /** One held load, set while [vendorShowing]; issued at the concluding callback. */
        var loadDeferred = false

        val hasAd get() = interstitial != null || rewarded != null
    }
}
