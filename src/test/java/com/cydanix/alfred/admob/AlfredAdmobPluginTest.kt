/*
 * Drives the AdMob plugin through GodotHost the way Godot would, then checks the events it emits
 * and the AdView slots in the Activity's window. Each test builds its own host with admobHost,
 * either initialized or not. Time moves with pass for main-looper work and with waitFor where the
 * SDK thread answers in real time. Ad loads take LOAD_MS and full-screen ads play for PLAY_MS. The
 * tests cover initialization, the ad inspector, banner rotation and layout, the preload buffer and
 * full-screen shows.
 */
package com.cydanix.alfred.admob

import com.google.android.gms.ads.MobileAds
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The AdMob jobs, through the plugin as Godot calls it. */
@RunWith(RobolectricTestRunner::class)
class AlfredAdmobPluginTest {
    @Test
    fun initializeReportsAdaptersOnceAndRefusesASecondCallWhileRunning() {
        val host = admobHost(ready = false)
        assertEquals(false, host.call(P, "is_initialized"))
        host.call(P, "initialize", 1, Dictionary())
        // Sent while request 1 is still running, so it is answered with already_in_progress.
        host.call(P, "initialize", 2, Dictionary())
        // waitFor advances both the looper clock and real time in 10 ms steps, for up to 500
        // tries.
        host.waitFor { host.last("sdk_initialized") != null }

        val answers = host.events("initialize_completed").map { it.payload }
        assertEquals("already_in_progress", answers.single { it["request_id"] == 2L }["error_code"])
        val first = answers.single { it["request_id"] == 1L }
        val adapters = first["adapters"] as Dictionary
        assertEquals(true, first["ok"])
        // Adapter states are keyed by class name, and the SDK's own entry sits under MobileAds'
        // class name.
        assertEquals("ready", (adapters[MobileAds::class.java.name] as Dictionary)["state"])
        assertEquals(adapters, host.last("sdk_initialized")!!["adapters"])
        assertEquals(true, host.call(P, "is_initialized"))

        // Once settled, a call is answered at once from the known state.
        host.call(P, "initialize", 3, Dictionary())
        val third = host.last("initialize_completed")!!
        assertEquals(3L, third["request_id"])
        assertEquals(adapters, third["adapters"])
        // Three initialize calls still yield one sdk_initialized event.
        assertEquals(1, host.events("sdk_initialized").size)
    }

    @Test
    fun adInspectorOpensOnlyOnceTheSdkIsReady() {
        val host = admobHost(ready = false)
        host.admob("open_ad_inspector")
        // Called before initialization, the method returns without opening a dialog.
        assertNull(ShadowDialog.getLatestDialog())
        host.call(P, "initialize", 1, Dictionary())
        host.waitFor { host.call(P, "is_initialized") == true }
        host.admob("open_ad_inspector")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun bannerLoadsShowsRotatesHidesAndIsDestroyed() {
        val host = admobHost()
        // buffer_size 2 makes the plugin load two slots up front, and the AdMob source rotates
        // every 30 seconds.
        host.admob("create_banner", UNIT, dict("buffer_size" to 2, "source_refresh_rates" to dict(ADMOB_SOURCE to 30)))
        pass(LOAD_MS)
        assertEquals(2, host.events("banner_loaded").size)
        // Loaded slots stay off screen until show_banner.
        assertNull(host.shown(UNIT))

        host.admob("show_banner", UNIT)
        val first = host.shown(UNIT)!!
        val paid = host.last("banner_paid")!!
        // The paid event names the source that served the slot now shown, here the AdMob network.
        assertEquals(ADMOB_SOURCE, ((paid["response"] as Dictionary)["loaded"] as Dictionary)["ad_source_id"])
        val layout = host.call(P, "get_banner_layout", UNIT) as Dictionary
        assertEquals(true, layout["visible"])
        assertTrue(layout["height_px"] as Int > 0)
        // get_banner_layout returns the same values as the last banner_layout_changed event.
        assertEquals(host.last("banner_layout_changed"), layout)

        // Only the slot on screen reports a click.
        host.adViews(UNIT).filter { it !== first }.forEach { it.performClick() }
        assertNull(host.last("banner_clicked"))
        first.performClick()
        assertNotNull(host.last("banner_clicked"))

        // The AdMob network's ads rotate after its 30 s.
        pass(29_000)
        // At 29 s the first slot is still shown; one more second swaps in the other buffered slot
        // and brings a second paid event.
        assertSame(first, host.shown(UNIT))
        pass(1_000)
        assertNotSame(first, host.shown(UNIT))
        assertEquals(2, host.events("banner_paid").size)

        host.admob("hide_banner", UNIT)
        assertNull(host.shown(UNIT))
        assertEquals(false, host.last("banner_layout_changed")!!["visible"])
        host.admob("destroy_banner", UNIT)
        assertTrue(host.adViews(UNIT).isEmpty())
        // After destroy no slot is left in the window, and the layout reports a height of 0.
        assertEquals(0, (host.call(P, "get_banner_layout", UNIT) as Dictionary)["height_px"])
    }

    @Test
    fun preloadKeepsTheBufferAndReportsExhaustion() {
        val host = admobHost(ready = false)
        // Before initialization start_preload returns false.
        assertEquals(false, host.call(P, "start_preload", "interstitial", UNIT, 1))
        host.call(P, "initialize", 1, Dictionary())
        host.waitFor { host.call(P, "is_initialized") == true }

        // The banner format is refused while interstitial and rewarded are accepted; the last
        // argument is the buffer size, 1 and 2 here.
        assertEquals(false, host.call(P, "start_preload", "banner", UNIT, 1))
        assertEquals(true, host.call(P, "start_preload", "interstitial", UNIT, 1))
        assertEquals(true, host.call(P, "start_preload", "rewarded", UNIT, 2))
        pass(LOAD_MS)
        val preloaded = host.events("fullscreen_preloaded").groupBy { it.payload["format"] }
        assertEquals(1, preloaded["interstitial"]!!.size)
        assertEquals(2, preloaded["rewarded"]!!.size)
        assertEquals(true, host.call(P, "is_fullscreen_available", "interstitial"))

        // Showing takes the only interstitial: exhausted, then loaded again.
        host.admob("show_fullscreen", "interstitial")
        assertEquals("interstitial", host.last("fullscreen_preload_exhausted")!!["format"])
        pass(LOAD_MS)
        // After the refill the interstitial has been preloaded twice, and the untouched rewarded
        // buffer never reports exhaustion.
        assertEquals(2, host.events("fullscreen_preloaded").count { it.payload["format"] == "interstitial" })
        assertTrue(host.events("fullscreen_preload_exhausted").none { it.payload["format"] == "rewarded" })
    }

    @Test
    fun showFullscreenReportsTheShowAndRefusesWhenEmptyOrShowing() {
        val host = admobHost()
        host.call(P, "start_preload", "interstitial", UNIT, 1)
        host.call(P, "start_preload", "rewarded", UNIT, 1)
        host.admob("show_fullscreen", "rewarded")
        // Shown before LOAD_MS has passed, so the rewarded buffer is still empty and the show
        // fails with not_ready.
        assertEquals("not_ready", host.last("fullscreen_display_failed")!!["error_code"])
        pass(LOAD_MS)

        host.admob("show_fullscreen", "interstitial")
        assertEquals("interstitial", host.last("fullscreen_displayed")!!["format"])
        assertEquals(0L, host.last("fullscreen_paid")!!["value_micros"])
        host.admob("show_fullscreen", "interstitial")
        // A second interstitial while the first is up is refused with already_showing.
        assertEquals("already_showing", host.last("fullscreen_display_failed")!!["error_code"])
        // The gate is per format: the rewarded ad shows meanwhile.
        host.admob("show_fullscreen", "rewarded")
        assertEquals("rewarded", host.last("fullscreen_displayed")!!["format"])
        // No reward yet; it arrives once the ad has played for PLAY_MS.
        assertNull(host.last("reward_received"))

        pass(PLAY_MS)
        val reward = host.last("reward_received")!!
        assertEquals("rewarded", reward["format"])
        assertEquals(1, reward["reward_amount"])
        // After PLAY_MS both ads have closed, and each has reported fullscreen_hidden.
        assertEquals(setOf("interstitial", "rewarded"), host.events("fullscreen_hidden").map { it.payload["format"] }.toSet())
        host.admob("show_fullscreen", "interstitial")
        // The first interstitial has closed, and PLAY_MS is longer than LOAD_MS, so its buffer
        // holds an ad again and this becomes the second interstitial displayed.
        assertEquals(2, host.events("fullscreen_displayed").count { it.payload["format"] == "interstitial" })
    }
}
