package com.cydanix.alfred.platform

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

/**
 * The tick cadence. Beats originate on a worker HandlerThread, never the
 * main looper. Sequence numbers restart at 1 with every start().
 */
internal class Ticker(private val emit: (Long, Long, Long) -> Unit) {
    /**
     * Every start() and stop() bumps this. Runnables from older generations return without
     * emitting or reposting.
     */
    @Volatile
    private var generation = 0

    private val thread = HandlerThread("AlfredPlatform-tick").apply { start() }
    private val handler = Handler(thread.looper)

    fun start(intervalMs: Long) {
        // For example, 50 becomes 100 and 120,000 becomes 60,000.
        val interval = intervalMs.coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
        // Synchronized because ++ on a volatile field is not atomic.
        val mine = synchronized(this) { ++generation }
        // Drop any chain left from a previous start.
        handler.removeCallbacksAndMessages(null)
        // Local to this start(), so every start begins at sequence 1.
        var sequence = 0L
        // uptimeMillis is the clock postAtTime uses. The first beat comes one interval after
        // start.
        var next = SystemClock.uptimeMillis() + interval
        val runnable = object : Runnable {
            override fun run() {
                if (generation != mine) return
                // Arguments are the sequence, the elapsedRealtime timestamp and the wall-clock
                // time.
                emit(++sequence, SystemClock.elapsedRealtime(), System.currentTimeMillis())
                // Fixed cadence: targets march forward; a stall skips to the
                // next free aligned slot instead of re-firing in a burst.
                next += interval
                val now = SystemClock.uptimeMillis()
                // With a 1,000 ms interval and next at 5,000, next becomes 6,000. If now is 8,500,
                // next becomes 9,500.
                if (next <= now) next = now + interval
                // Checked again because stop() or start() may have run during emit.
                if (generation != mine) return
                handler.postAtTime(this, next)
            }
        }
        handler.postAtTime(runnable, next)
    }

    fun stop() {
        // The bump stops a beat that is running right now from reposting.
        synchronized(this) { ++generation }
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val MIN_INTERVAL_MS = 100L          // 10 Hz
        const val MAX_INTERVAL_MS = 60_000L       // one beat a minute.
    }
}
