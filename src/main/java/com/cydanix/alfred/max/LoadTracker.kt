package com.cydanix.alfred.max

import org.godotengine.godot.Dictionary

/**
 * Per-(format, adUnitId) load bookkeeping: the one-in-flight cap enforced in
 * `begin()`, the "vendor still busy" flag, the load watchdog and the record of
 * the last loaded ad.
 *
 * Locking: [lock] guards the entry map and its fields only. `host.cancelUi`,
 * `host.emit` and `host.uiDelayed` always run outside it.
 */
class LoadTracker(private val host: BridgeHost, private val backend: String) {
        private val lock = Any()
        private val entries = HashMap<String, Entry>()

        /** Load state of one (format, adUnitId) pair. */
        private class Entry {
                var loading = false
                var watchdog: Runnable? = null
                var loadedInfo: Dictionary? = null
                var loadedAd: Any? = null
                /** Set while a vendor load was started and has not answered yet. */
                var vendorBusy = false
        }

        private fun entry(format: String, adUnitId: String): Entry {
                // Entries are never removed; calling this creates one on first touch, while
                // loadedInfo and loadedAd read the map directly and create none.
                val key = "$format|$adUnitId"
                return entries.getOrPut(key) { Entry() }
        }

        /**
         * Checks the one-in-flight-load cap, marks the load as started and arms
         * the watchdog when `host.loadWatchdogMs` is positive.
         *
         * Returns:
         *  - [MaxErrors.NOT_INITIALIZED] when [backendReady] is false,
         *  - [MaxErrors.ALREADY_IN_PROGRESS] when a load is already in flight,
         *  - [JOINED] (the empty string) when the vendor was still busy with an
         *    earlier load,
         *  - null when the caller should proceed with the vendor load.
         */
        fun begin(
                format: String,
                adUnitId: String,
                backendReady: Boolean
        ): String? {
                // This is read once so the positive check and the scheduled delay use the same
                // value.
                val watchdogMs = host.loadWatchdogMs
                var vendorBusy = false

                // Only the entry state is changed and the watchdog runnable built here.
                val scheduled: Runnable?
                synchronized(lock) {
                        if (!backendReady) return MaxErrors.NOT_INITIALIZED
                        val entry = entry(format, adUnitId)
                        if (entry.loading) return MaxErrors.ALREADY_IN_PROGRESS
                        entry.loading = true
                        // The old value is read before it is set true, so JOINED reports the state
                        // from before this call.
                        vendorBusy = entry.vendorBusy
                        entry.vendorBusy = true
                        scheduled =
                                if (watchdogMs > 0) {
                                        // The runnable is stored on the entry before scheduling so
                                        // that onLoaded or onLoadFailed can cancel it.
                                        Runnable { onWatchdog(format, adUnitId) }
                                                .also { entry.watchdog = it }
                                } else {
                                        null
                                }
                }

                // Scheduled outside the lock.
                if (scheduled != null) {
                        host.uiDelayed(watchdogMs, scheduled)
                }

                return if (vendorBusy) JOINED else null
        }

        /**
         * Watchdog expiry: if the load is still in flight, ends it and emits
         * `*_load_failed` with [MaxErrors.TIMEOUT]; the vendor stays busy until it answers.
         */
        private fun onWatchdog(format: String, adUnitId: String) {
                synchronized(lock) {
                        val entry = entry(format, adUnitId)
                        // A stale watchdog ends here. onLoaded may cancel it before uiDelayed has
                        // scheduled it, so it can still fire, finds loading false and emits
                        // nothing.
                        if (!entry.loading) return
                        entry.loading = false
                        entry.watchdog = null
                }
                // The emit happens outside the lock, so listeners may call back into this tracker.
                host.emit(
                        format + "_load_failed",
                        MaxPayloads.bridgeError(
                                backend, format, adUnitId, MaxErrors.TIMEOUT,
                                "no vendor answer within the load watchdog"
                        )
                )
        }

        /** Success: ends the load, cancels the watchdog and records the loaded ad. */
        fun onLoaded(format: String, adUnitId: String, info: Dictionary, vendorAd: Any?) {
                val pending: Runnable?
                synchronized(lock) {
                        val entry = entry(format, adUnitId)
                        pending = entry.watchdog
                        // Whether a load was in flight is not checked here, so a success arriving
                        // after the watchdog still records the ad.
                        entry.loading = false
                        entry.vendorBusy = false
                        entry.watchdog = null
                        entry.loadedInfo = info
                        entry.loadedAd = vendorAd
                }
                if (pending != null) host.cancelUi(pending)
        }

        /**
         * Failure: plain bookkeeping, no retry.
         *
         * Returns true when a load was still in flight (so the failure should be
         * reported), false when it had already been resolved, e.g. by the watchdog.
         */
        fun onLoadFailed(format: String, adUnitId: String): Boolean {
                val pending: Runnable?
                synchronized(lock) {
                        val entry = entry(format, adUnitId)
                        // This is cleared before the loading check, so a failure arriving after
                        // the watchdog still marks the vendor as no longer busy.
                        entry.vendorBusy = false
                        if (!entry.loading) return false
                        pending = entry.watchdog
                        entry.loading = false
                        entry.watchdog = null
                }
                if (pending != null) host.cancelUi(pending)
                return true
        }

        /** Drops the loaded-ad record. */
        fun clearLoaded(format: String, adUnitId: String) {
                synchronized(lock) {
                        val entry = entry(format, adUnitId)
                        entry.loadedInfo = null
                        entry.loadedAd = null
                }
        }

        /**
         * A null result means nothing is loaded or the pair was never seen.
         */
        fun loadedInfo(format: String, adUnitId: String): Dictionary? = synchronized(lock) {
                entries["$format|$adUnitId"]?.loadedInfo
        }

        fun loadedAd(format: String, adUnitId: String): Any? = synchronized(lock) {
                entries["$format|$adUnitId"]?.loadedAd
        }

        companion object {
                /** Returned by [begin] when the vendor was still busy with an earlier load. */
                const val JOINED = ""
        }
}
