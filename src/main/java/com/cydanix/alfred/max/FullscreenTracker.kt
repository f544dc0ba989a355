package com.cydanix.alfred.max

import android.app.Activity
import org.godotengine.godot.Dictionary
import java.lang.ref.WeakReference

/**
 * Tracks the one fullscreen ad being presented, deduplicates vendor callbacks for it, and
 * reports a synthetic `<format>_hidden` event when the ad's Activity is gone without a vendor report.
 */
class FullscreenTracker(private val host: BridgeHost) {
    /** One fullscreen display generation. */
    class Presentation(
        val backend: String,
        val format: String,
        val adUnitId: String,
        val showCalledAtMs: Long,
        /** The vendor's ad object, if any; ended generations are remembered by its identity. */
        val vendorAd: Any?,
        @Volatile var info: Dictionary?,
    ) {
        /**
         * Set under lock by onDisplayed. It is volatile because callers can read it through the
         * Presentation outside the lock.
         */
        @Volatile var displayed = false
        var rewarded = false
    }

    companion object {
        /** How long we wait for a vendor report once nothing is presented any more. */
        const val BACKSTOP_MS = 3000L
    }

    // Guards current, ended and lastReported.
    private val lock = Any()
    private var current: Presentation? = null
    /**
     * These are weak references, so an ended vendor ad can still be collected. Dead entries are
     * pruned on every add.
     */
    private val ended = ArrayList<WeakReference<Any>>()

    /** Whether the host Activity is in the foreground; false until its first resume. */
    private var resumed = false
    private val otherActivities = ArrayList<WeakReference<Activity>>()
    private var backstop: Runnable? = null

    // ── Claim ────────────────────────────────────────────────

    /**
     * Claims the fullscreen slot.
     *
     * Returns false while the current record may still own the screen. A record for which nothing
     * is presented and no backstop is pending is dropped and replaced.
     */
    fun begin(backend: String, format: String, adUnitId: String, vendorAd: Any?, info: Dictionary?): Boolean {
        val evicted: Presentation?
        synchronized(lock) {
            // Refused while an ad Activity lives, the host is paused, or a backstop is pending.
            // For example, once the host resumes, the slot stays busy for up to 3000 ms.
            if (current != null && (isSomethingPresented() || backstop != null)) {
                return false
            }
            // Late callbacks from the dropped ad are ignored from now on.
            current?.let(::rememberEnded)
            evicted = current
            current = Presentation(backend, format, adUnitId, System.currentTimeMillis(), vendorAd, info)
        }
        if (evicted != null) {
            cancelBackstop()
            host.logW("dropped a stale fullscreen record (${evicted.backend} ${evicted.format}): nothing is presented")
        }
        return true
    }

    fun isBusy(): Boolean = synchronized(lock) {
        current != null && (isSomethingPresented() || backstop != null)
    }

    /** Releases the slot if it is held by this ad. */
    fun abort(backend: String, format: String, adUnitId: String) {
        synchronized(lock) {
            if (current.matches(backend, format, adUnitId)) current = null
        }
        cancelBackstop()
    }

    // ── Vendor evidence ─────────────────────────────────────────

    /** True at most once per show: repeated vendor impression callbacks are not additional ad displays. */
    fun onDisplayed(backend: String, format: String, adUnitId: String, vendorAd: Any?, info: Dictionary): Boolean {
        synchronized(lock) {
            // matches is false for null, so p is non-null past the first test.
            val p = current
            // A late callback from an ended ad does not count.
            if (!p.matches(backend, format, adUnitId) ||
                wasEnded(vendorAd) ||
                p!!.displayed
            ) {
                return false
            }
            p.displayed = true
            p.info = info
            return true
        }
    }

    /** True only for the current ad's terminal callback; it releases the slot. */
    fun onTerminal(backend: String, format: String, adUnitId: String, vendorAd: Any?): Boolean {
        synchronized(lock) {
            // An ended ad's terminal callback must not release a newer show that reuses the same
            // ad unit.
            if (!current.matches(backend, format, adUnitId) ||
                wasEnded(vendorAd)
            ) {
                return false
            }
            // Keep the dismissed generation so a late reward still matches it; its vendor ad is
            // ended, so a repeated terminal callback cannot release a newer show.
            lastReported = current
            current?.let(::rememberEnded)
            current = null
        }
        // A real terminal report arrived, so no synthetic hidden event may follow it.
        host.ui { cancelBackstop() }
        return true
    }

    /** True if the vendor ad belongs to an ended generation. */
    fun isEnded(vendorAd: Any?): Boolean = synchronized(lock) { wasEnded(vendorAd) }

    /** True at most once per fullscreen generation. */
    fun onReward(backend: String, format: String, adUnitId: String, vendorAd: Any?): Boolean {
        synchronized(lock) {
            // A reward that arrives after dismissal matches lastReported and still counts once.
            val late = vendorAd != null && lastReported?.vendorAd === vendorAd
            if (wasEnded(vendorAd) && !late) return false
            val p = when {
                late -> lastReported
                current.matches(backend, format, adUnitId) -> current
                lastReported.matches(backend, format, adUnitId) -> lastReported
                else -> null
            } ?: return true // unknown ad: do not drop a reward we could not attribute
            if (p.rewarded) return false
            p.rewarded = true
            return true
        }
    }

    // ── State ────────────────────────────────────────────────

    fun state(): Dictionary = Dictionary().also { d ->
        synchronized(lock) {
            current.let {
                d["showing"] = it != null
                d["displayed"] = it?.displayed ?: false
                if (it != null) {
                    d["backend"] = it.backend
                    d["format"] = it.format
                    d["ad_unit_id"] = it.adUnitId
                    d["show_called_at_ms"] = it.showCalledAtMs
                }
            }
        }
    }

    // ── Ended keys ───────────────────────────────────────

    /** Null matches nothing. */
    private fun Presentation?.matches(backend: String, format: String, adUnitId: String): Boolean =
        this != null && this.backend == backend && this.format == format && this.adUnitId == adUnitId

    /** The generation whose terminal callback arrived last; a reward may still follow it. */
    private var lastReported: Presentation? = null

    /** Remembers the vendor ad of an ended generation weakly, to be compared by identity. */
    private fun rememberEnded(p: Presentation) {
        val vendorAd = p.vendorAd ?: return
        // Pruning here keeps the list bounded by the ended ads still reachable elsewhere.
        ended.removeAll { it.get() == null }
        ended.add(WeakReference(vendorAd))
    }

    private fun wasEnded(vendorAd: Any?): Boolean {
        // A null vendor ad is never treated as ended. Such ads are told apart only by backend,
        // format and ad unit.
        if (vendorAd == null) return false
        if (ended.isEmpty()) return false
        return ended.any { it.get() === vendorAd }
    }

    // ── Lifecycle ────────────────────────────────────────────

    /** The host Activity is on screen again. */
    fun onHostResumed() {
        // A resume after the ad Activity closes is the usual point at which the backstop gets
        // armed.
        resumed = true
        evaluateBackstop()
    }

    /** The host Activity left the foreground. */
    fun onHostPaused() {
        resumed = false
    }

    fun onOtherActivityCreated(activity: Activity) {
        // The same Activity is removed first, so it is never listed twice.
        otherActivities.removeAll { it.get() == null || it.get() === activity }
        otherActivities.add(WeakReference(activity))
        // Another Activity is presenting; no synthetic report while it lives.
        cancelBackstop()
    }

    fun onOtherActivityChanged() = evaluateBackstop()

    fun onOtherActivityDestroyed(activity: Activity) {
        otherActivities.removeAll { it.get() == null || it.get() === activity }
        evaluateBackstop()
    }

    private fun isOtherActivityAlive(): Boolean {
        if (otherActivities.isEmpty()) return false
        return otherActivities.any {
        val a = it.get()
        // A finishing Activity counts as gone, so the backstop can be armed while it closes.
        a != null && !a.isFinishing && !a.isDestroyed
        }
    }

    /** Another Activity is alive, or the host is not in the foreground. */
    private fun isSomethingPresented(): Boolean = isOtherActivityAlive() || !resumed

    /**
     * Once nothing is presented, arms a one-shot synthetic `<format>_hidden` report for the
     * current ad after [BACKSTOP_MS].
     */
    private fun evaluateBackstop() {
        // At most one backstop is pending at a time. None is armed while the host is paused or
        // another Activity lives.
        if (backstop != null || isSomethingPresented()) return

        val p = synchronized(lock) { current } ?: return
        val r = Runnable {
            // Settle the ad ourselves unless a vendor report or a new show came first.
            backstop = null
            // The ad is settled only if p is still current, so nothing is emitted after a vendor
            // terminal or a new begin. Marking p ended makes its late vendor callbacks fail to
            // match.
            if (synchronized(lock) { if (current === p) { current = null; rememberEnded(p); true } else false }) {
                val d = p.info?.copy() ?: Dictionary()
                d["backend"] = p.backend
                d["format"] = p.format
                d["ad_unit_id"] = p.adUnitId
                d["synthetic"] = true
                host.logW("no vendor report $BACKSTOP_MS ms after the ad Activity was gone: synthetic ${p.format}_hidden")
                // The event is sent as critical because it stands in for the vendor's own hidden
                // report.
                host.emit("${p.format}_hidden", d, true)
            }
        }
        backstop = r
        host.uiDelayed(BACKSTOP_MS, r)
    }

    /** Cancels a pending synthetic report. */
    private fun cancelBackstop() {
        backstop?.let(host::cancelUi)
        backstop = null
    }
}
