package com.cydanix.alfred.max

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.time.Duration
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the fullscreen jobs rest on: LoadTracker, FullscreenTracker and MaxErrors. */
@RunWith(RobolectricTestRunner::class)
class MaxRulesTest {
	/** Records what the trackers emit; delayed work runs on the main looper. */
	private class Host(override val loadWatchdogMs: Long = 1000) : BridgeHost {
		val events = mutableListOf<Pair<String, Dictionary>>()
		private val handler = Handler(Looper.getMainLooper())
		override fun ui(block: () -> Unit) { handler.post(block) }
		override fun uiDelayed(delayMs: Long, block: Runnable) { handler.postDelayed(block, delayMs) }
		override fun cancelUi(block: Runnable) = handler.removeCallbacks(block)
		override fun emit(name: String, payload: Dictionary, critical: Boolean) { events.add(name to payload) }
		override fun completeOp(method: String, requestId: Long, payload: Dictionary) {}
		override fun failOp(method: String, requestId: Long, errorCode: String, message: String, nativeCode: Int, extra: Dictionary?) {}
		override val includeWaterfall = false
		override val isMaxReady = true
		override fun activity(): Activity? = null
		override fun logE(message: String) {}
		override fun logW(message: String) {}
		override fun logI(message: String) {}
		override fun logV(message: String) {}
	}

	private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	@Test
	fun loadTrackerCapsLoadsTimesThemOutAndJoinsTheVendorsLoad() {
		val host = Host()
		val loads = LoadTracker(host, "max")
		assertEquals(MaxErrors.NOT_INITIALIZED, loads.begin("interstitial", "a", false))
		assertNull(loads.begin("interstitial", "a", true))
		assertEquals(MaxErrors.ALREADY_IN_PROGRESS, loads.begin("interstitial", "a", true))
		// Other formats and ad units have their own entries.
		assertNull(loads.begin("rewarded", "a", true))
		later(1000)
		assertEquals(listOf("interstitial_load_failed", "rewarded_load_failed"), host.events.map { it.first })
		assertEquals(MaxErrors.TIMEOUT, host.events[0].second["error_code"])
		// The vendor has not answered the timed-out load: a retry joins it instead of loading again.
		assertEquals(LoadTracker.JOINED, loads.begin("interstitial", "a", true))
		val info = Dictionary().apply { put("network_name", "n") }
		loads.onLoaded("interstitial", "a", info, "ad")
		later(1000)
		assertEquals(2, host.events.size)
		assertEquals(info, loads.loadedInfo("interstitial", "a"))
		assertEquals("ad", loads.loadedAd("interstitial", "a"))
		// Once the vendor answered, the next load goes to the vendor again.
		assertNull(loads.begin("interstitial", "a", true))
		assertTrue(loads.onLoadFailed("interstitial", "a"))
		assertFalse(loads.onLoadFailed("interstitial", "a"))
		assertNull(loads.begin("interstitial", "a", true))
		// A vendor failure after the watchdog is not reported again, but frees the vendor.
		later(1000)
		assertFalse(loads.onLoadFailed("interstitial", "a"))
		assertNull(loads.begin("interstitial", "a", true))
		loads.clearLoaded("interstitial", "a")
		assertNull(loads.loadedInfo("interstitial", "a"))
	}

	@Test
	fun fullscreenTrackerHoldsOnePresentationAndReportsOnceForIt() {
		val host = Host()
		val tracker = FullscreenTracker(host)
		val ad = Any()
		// Before the host's first resume something may still own the screen.
		assertTrue(tracker.begin("max", "interstitial", "a", ad, null))
		assertTrue(tracker.isBusy())
		assertFalse(tracker.begin("max", "rewarded", "r", null, null))
		val info = Dictionary()
		assertTrue(tracker.onDisplayed("max", "interstitial", "a", ad, info))
		assertFalse(tracker.onDisplayed("max", "interstitial", "a", ad, info))
		assertFalse(tracker.onTerminal("max", "rewarded", "a", ad))
		assertTrue(tracker.onTerminal("max", "interstitial", "a", ad))
		assertFalse(tracker.onTerminal("max", "interstitial", "a", ad))
		assertFalse(tracker.isBusy())
		assertEquals(false, tracker.state()["showing"])

		// A reward after the hidden report still counts, once.
		assertTrue(tracker.begin("max", "rewarded", "r", null, null))
		assertTrue(tracker.onTerminal("max", "rewarded", "r", null))
		assertTrue(tracker.onReward("max", "rewarded", "r", null))
		assertFalse(tracker.onReward("max", "rewarded", "r", null))

		// A repeated hidden or a late reward of a dismissed ad leaves the next show of its ad unit alone.
		val first = Any()
		val second = Any()
		assertTrue(tracker.begin("max", "rewarded", "r", first, null))
		assertTrue(tracker.onTerminal("max", "rewarded", "r", first))
		assertTrue(tracker.begin("max", "rewarded", "r", second, null))
		assertFalse(tracker.onTerminal("max", "rewarded", "r", first))
		assertTrue(tracker.onReward("max", "rewarded", "r", first))
		assertTrue(tracker.onReward("max", "rewarded", "r", second))
		assertTrue(tracker.isBusy())
	}

	@Test
	fun fullscreenBackstopReportsAHiddenTheVendorNeverSent() {
		val host = Host()
		val tracker = FullscreenTracker(host)
		val ad = Any()
		tracker.onHostResumed()
		assertTrue(tracker.begin("max", "interstitial", "a", ad, Dictionary().apply { put("network_name", "n") }))
		// Nothing presents the ad: a new show drops the stale record.
		assertTrue(tracker.begin("max", "interstitial", "a", ad, null))
		val adActivity = Robolectric.buildActivity(Activity::class.java).setup()
		tracker.onHostPaused()
		tracker.onOtherActivityCreated(adActivity.get())
		assertFalse(tracker.begin("max", "rewarded", "r", null, null))
		// The ad Activity is gone and the host is back: after the backstop a synthetic hidden.
		adActivity.pause().stop().destroy()
		tracker.onOtherActivityDestroyed(adActivity.get())
		tracker.onHostResumed()
		assertTrue(tracker.isBusy())
		later(FullscreenTracker.BACKSTOP_MS - 1)
		assertTrue(host.events.isEmpty())
		later(1)
		assertEquals("interstitial_hidden", host.events.single().first)
		assertEquals(true, host.events.single().second["synthetic"])
		assertFalse(tracker.isBusy())
		// The vendor's late reports for the settled ad are dropped.
		assertTrue(tracker.isEnded(ad))
		assertFalse(tracker.onTerminal("max", "interstitial", "a", ad))

		// A vendor report before the backstop cancels it.
		assertTrue(tracker.begin("max", "interstitial", "b", null, null))
		tracker.onHostPaused()
		tracker.onHostResumed()
		assertTrue(tracker.onTerminal("max", "interstitial", "b", null))
		later(FullscreenTracker.BACKSTOP_MS)
		assertEquals(1, host.events.size)
	}

	@Test
	fun maxErrorsMapsNativeCodes() {
		val mapped = mapOf(
			204 to "no_fill", -5001 to "ad_load_failed", -1001 to "timeout", -1009 to "no_network",
			-5602 to "dont_keep_activities", -5603 to "invalid_ad_unit_id", -4205 to "display_failed",
			-27 to "load_while_showing", -26 to "already_in_progress", -25 to "invalid_view_controller",
			-24 to "not_ready", -23 to "already_showing", -1000 to "network",
			0 to "unspecified", -1 to "unspecified", 404 to "unspecified",
		)
		for ((code, error) in mapped) assertEquals("code $code", error, MaxErrors.fromNativeCode(code))
	}
}
