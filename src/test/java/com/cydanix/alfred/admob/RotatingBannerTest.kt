/*
 * Drives the AdMob plugin's banners through a GodotHost under Robolectric and measures what each
 * ad unit shows as the clock moves. rotationSeconds creates and shows a set of banners, then steps
 * one second at a time and records the first second at which a unit's shown view becomes a
 * different object. The tests compare those seconds against clamped refresh limits, count the ad
 * views kept per unit, check that banner_layout_changed fires only on real changes, and time the
 * failure backoff under a faked offline network.
 */
package com.cydanix.alfred.admob

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import com.cydanix.alfred.example.GodotHost
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The rotating banner's rules, through the plugin. */
@RunWith(RobolectricTestRunner::class)
class RotatingBannerTest {
    /** Creates and shows the banners, then the seconds until each first rotates (null: not in [limitS]). */
    private fun rotationSeconds(host: GodotHost, banners: Map<String, Dictionary>, limitS: Int = 151): Map<String, Int?> {
        // All banners are created before the single load wait so they load in the same span, and
        // showing comes only after that wait.
        banners.forEach { (unit, options) -> host.admob("create_banner", unit, options) }
        pass(LOAD_MS)
        banners.keys.forEach { host.admob("show_banner", it) }
        // Keeps the view shown right after show_banner; the !! fails the helper at once if a unit
        // shows nothing yet.
        val first = banners.keys.associateWith { host.shown(it)!! }
        val rotated = HashMap<String, Int>()
        for (s in 1..limitS) {
            pass(1_000)
            // The identity test (!==) catches a swap to another view object, and only the first
            // change per unit is stored, so later rotations never overwrite the recorded second; a
            // unit unchanged through limitS seconds maps to null.
            first.forEach { (unit, view) -> if (unit !in rotated && host.shown(unit) !== view) rotated[unit] = s }
        }
        return banners.keys.associateWith { rotated[it] }
    }

    /**
     * Ids that differ only in the trailing number, so each banner in a test is independent.
     */
    private fun unit(n: Int) = "ca-app-pub-1111111111111111/$n"

    @Test
    fun optionsAreClampedToTheirRanges() {
        val host = admobHost()
        val rotation = rotationSeconds(host, mapOf(
            unit(1) to dict("buffer_size" to 20, "default_refresh_s" to 2),
            unit(2) to dict("buffer_size" to 0, "default_refresh_s" to 999),
        ))
        // buffer 20 → 10 and 0 → 1 slots, each with one more added at the first rotation.
        assertEquals(11, host.adViews(unit(1)).size)
        assertEquals(2, host.adViews(unit(2)).size)
        // A refresh of 2 s is raised to 5 s and 999 s is lowered to 150 s, so the rotations land
        // at exactly those seconds.
        assertEquals(mapOf(unit(1) to 5, unit(2) to 150), rotation)
    }

    @Test
    fun eachAdSourceRotatesAtItsOwnClampedRate() {
        val host = admobHost()
        val rotation = rotationSeconds(host, mapOf(
            unit(1) to dict("source_refresh_rates" to dict(ADMOB_SOURCE to 20)),
            unit(2) to dict("source_refresh_rates" to dict(ADMOB_SOURCE to 300)),
            unit(3) to dict("source_refresh_rates" to dict(ADMOB_SOURCE to 1)),
            unit(4) to dict("default_refresh_s" to 40, "source_refresh_rates" to dict("123" to 10)),
        ))
        // Source rates clamp the same way: 20 stays 20, 300 becomes 150 and 1 becomes 5; unit 4's
        // rate is keyed by source "123", not ADMOB_SOURCE, so it rotates at its default_refresh_s
        // of 40.
        assertEquals(mapOf(unit(1) to 20, unit(2) to 150, unit(3) to 5, unit(4) to 40), rotation)
    }

    @Test
    fun layoutIsPublishedOnlyWhenItChanges() {
        val host = admobHost()
        host.admob("create_banner", UNIT, Dictionary())
        pass(LOAD_MS)
        val layouts = host.events("banner_layout_changed").map { it.payload }
        assertTrue(layouts.last()["height_px"] as Int > 0)
        // A list equal to its distinct() has no payload repeated anywhere, not just back to back.
        assertEquals(layouts.distinct(), layouts)

        // Layout passes and a resume that change nothing publish nothing.
        host.activity.window.decorView.requestLayout()
        host.plugins[P]!!.onMainResume()
        host.idle()
        assertEquals(layouts.size, host.events("banner_layout_changed").size)
        host.admob("show_banner", UNIT)
        // The second show of an already visible banner changes nothing, so the two calls add one
        // event between them.
        host.admob("show_banner", UNIT)
        assertEquals(layouts.size + 1, host.events("banner_layout_changed").size)
        assertEquals(true, host.last("banner_layout_changed")!!["visible"])
    }

    @Test
    fun failedLoadsAreRetriedWithDoublingBackoffUpToTheDefaultRate() {
        val host = admobHost()
        val manager = host.activity.getSystemService(ConnectivityManager::class.java)!!
        val online = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // A disconnected Wi-Fi network makes the loads fail with a network error.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false)
        )
        // Each load or failure of the banner, with the time it came.
        val timeline = ArrayList<Pair<String, Long>>()
        // Steps in 100 ms and stamps each new banner_load* event with the uptime of the step that
        // saw it, so the times are exact to 100 ms.
        fun runFor(ms: Long) = repeat((ms / 100).toInt()) {
            pass(100)
            host.events().filter { it.name.startsWith("banner_load") }.drop(timeline.size)
                .forEach { timeline.add(it.name to SystemClock.uptimeMillis()) }
        }
        host.admob("create_banner", UNIT, dict("buffer_size" to 1, "default_refresh_s" to 5))
        runFor(15_000)
        assertEquals("network", host.last("banner_load_failed")!!["error_code"])
        assertEquals(2, host.last("banner_load_failed")!!["native_code"])
        // Back online, the next retry loads; the slot added then fails offline again.
        connectivity.setActiveNetworkInfo(online)
        // Steps until the first banner_loaded arrives, at most 100 times 100 ms.
        repeat(100) { if (host.last("banner_loaded") == null) runFor(100) }
        // A null active network also counts as offline, so the slot added at the success fails
        // too.
        connectivity.setActiveNetworkInfo(null)
        runFor(3_000)

        val failed = "banner_load_failed"
        assertEquals(listOf(failed, failed, failed, failed, "banner_loaded", failed, failed), timeline.map { it.first })
        // Waits of 2, 4, then 5 s (the default rate), each followed by a 0.5 s load; the success
        // resets the wait to 2 s.
        assertEquals(listOf(2_500L, 4_500L, 5_500L, 5_500L, 500L, 2_500L), timeline.zipWithNext { a, b -> b.second - a.second })
    }
}
