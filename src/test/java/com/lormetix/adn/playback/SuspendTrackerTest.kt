/*
 * Checks SuspendTracker's reports for a 30 s video. A host pause during playback counts as a
 * suspend, net played time is reported on release or completion, and prepare starts a timeout.
 * Each test drives the tracker by hand and moves the Robolectric main-looper clock, and the
 * callback appends every report to log for comparison.
 */
package com.lormetix.adn.playback

import android.os.Looper
import com.lormetix.adn.model.AdModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SuspendTrackerTest {
    private val log = mutableListOf<String>()

    private val callback = object : SuspendTracker.Callback() {
        override fun onTimeout() {
            log += "timeout"
        }

        override fun onResumed(duration: Long) {
            log += "played $duration"
        }

        override fun onSuspended(duration: Long) {
            log += "suspended $duration"
        }
    }

    /**
     * 30_000 is the full length that onVideoComplete reports.
     */
    private fun tracker(settings: Map<String, Int> = emptyMap()) =
        object : SuspendTracker(AdModel(30_000, settings), listOf(callback)) {}

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun suspendsAtAndBelowTheMinimum() {
        // With skvsdd at 2, a 2000 ms host pause is reported and a 1999 ms one is not.
        val t = tracker(mapOf("skvsdd" to 2))
        t.onVideoStart()
        t.onHostPause()
        pass(2000)
        t.onHostResume()
        t.onHostPause()
        pass(1999)
        t.onHostResume()
        assertEquals(listOf("suspended 2000"), log)
    }

    @Test
    fun netPlayedTimeLeavesOutSuspends() {
        val t = tracker()
        // Played time is 1000 before the host pause, 1000 after it and 3000 after the video pause,
        // so 5000. The 4000 ms host pause is reported as a suspend, and the 2000 ms video pause is
        // neither played time nor a suspend.
        t.onVideoPrepare()
        t.onVideoStart()
        pass(1000)
        t.onHostPause()
        pass(4000)
        t.onHostResume()
        pass(1000)
        t.onVideoPause()
        pass(2000)
        t.onVideoResume()
        pass(3000)
        t.onRelease()
        pass(10_000)
        assertEquals(listOf("suspended 4000", "played 5000"), log)
    }

    @Test
    fun completedReportsTheFullDuration() {
        val t = tracker()
        t.onVideoStart()
        pass(1000)
        // Completion reports the whole 30 000 ms, not the 1000 ms that actually passed.
        t.onVideoComplete()
        t.onRelease()
        // Released callbacks hear nothing more.
        t.onRelease()
        assertEquals(listOf("played 30000"), log)
    }

    @Test
    fun startTimeoutAndItsCancel() {
        // Prepare with no start fires timeout at 5000 ms; start, error or release each cancel it.
        tracker().onVideoPrepare()
        pass(4999)
        assertEquals(emptyList<String>(), log)
        pass(1)
        assertEquals(listOf("timeout"), log)
        for (cancel in listOf<(SuspendTracker) -> Unit>({ it.onVideoStart() }, { it.onVideoError(1, Exception()) }, { it.onRelease() })) {
            log.clear()
            val t = tracker()
            t.onVideoPrepare()
            pass(1000)
            cancel(t)
            pass(10_000)
            assertEquals(emptyList<String>(), log.filter { it == "timeout" })
        }
    }

    @Test
    fun suspendBeforeStartDoesNotCount() {
        val t = tracker()
        // A host pause before video start is not a suspend and adds no played time.
        t.onHostResume()
        t.onHostPause()
        pass(10_000)
        t.onHostResume()
        t.onVideoStart()
        pass(5000)
        t.onRelease()
        assertEquals("played 5000", log.last())
    }
}
