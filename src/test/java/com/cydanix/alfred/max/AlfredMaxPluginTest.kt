/*
 * Exercises the AlfredMax plugin through GodotHost, by direct calls and by text command lines,
 * then checks the emitted events and the state read back. It covers device facts on attach,
 * initialization with timeouts and retries, settings and privacy reaching the AppLovin SDK, MAX
 * banners and fullscreen ads, Metica-backed ads and APS bids. Ad units named in ad_unit_ids load
 * in 100 ms and the others in 1500 ms. Time moves through host.advance or later, which idles only
 * the main looper's clock. JUnit builds a new instance for each test, so each gets its own host.
 */
package com.cydanix.alfred.max

import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.cydanix.alfred.example.GodotHost
import java.time.Duration
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The plugin's jobs, driven as Godot drives them: through [GodotHost]. */
@RunWith(RobolectricTestRunner::class)
class AlfredMaxPluginTest {
	/**
	 * Started once per test instance; attach is still called explicitly by each test.
	 */
	private val host = GodotHost.start()

	private fun attach() = host.call("AlfredMax", "attach", Dictionary()) as Dictionary

	/** Starts MAX; ad units named in ad_unit_ids load in 100 ms, the others in 1500 ms. */
	private fun initMax(options: String = "") {
		// Request id 100. options is spliced inside the JSON object, so callers start it with a
		// comma. timeout_ms 0 is used in every call.
		host.line("""AlfredMax initialize 100, {"sdk_key": "key", "timeout_ms": 0 $options}""")
		// 400 ms covers startup, after which request 100 must have answered ok.
		host.advance(400)
		assertEquals(true, host.last("initialize_completed")!!["ok"])
	}

	/** Lets [ms] pass on the main looper's clock alone (no real time). */
	private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	/**
	 * Counts the events of that name whose payload names the given ad unit.
	 */
	private fun count(event: String, adUnitId: String) = host.events(event).count { it.payload["ad_unit_id"] == adUnitId }

	/**
	 * single throws unless exactly one answer carries that request id.
	 */
	private fun completed(event: String, requestId: Long) =
		host.events(event).single { it.payload["request_id"] == requestId }.payload

	/**
	 * Depth-first search of the view tree for the first MaxAdView.
	 */
	private fun findAdView(v: View): MaxAdView? = v as? MaxAdView
		?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findAdView(g.getChildAt(it)) } }

	@Test
	fun attachReportsDeviceFactsAndState() {
		val reply = attach()
		val versions = reply["sdk_versions"] as Dictionary
		// Exactly three SDK names are reported, and applovin matches the linked SDK's version.
		assertEquals(setOf("applovin", "metica", "aps"), versions.keys)
		assertEquals(AppLovinSdk.VERSION, versions["applovin"])
		assertEquals(false, host.call("AlfredMax", "is_tablet"))
		// Density is reported as a Double.
		assertEquals(host.activity.resources.displayMetrics.density.toDouble(), host.call("AlfredMax", "get_screen_density"))
		assertEquals(false, host.call("AlfredMax", "is_initialized"))
		assertEquals(false, (host.call("AlfredMax", "get_fullscreen_state") as Dictionary)["showing"])
		assertEquals(true, host.call("AlfredMax", "metica_is_available"))
		assertEquals(true, host.call("AlfredMax", "aps_is_available"))
		// Adaptive height for a 320 dp width is 50.0 here.
		assertEquals(50.0, host.call("AlfredMax", "get_adaptive_banner_height_dp", 320.0))
	}

	@Test
	fun initializeTimesOutThenAnswersFromTheStartedSdk() {
		attach()
		host.line("AlfredMax initialize 1, {}")
		// Missing sdk_key is refused at once, with no time needed to pass.
		assertEquals("invalid_argument", completed("initialize_completed", 1)["error_code"])
		host.line("""AlfredMax initialize 2, {"sdk_key": "key", "timeout_ms": 100, "test_device_advertising_ids": ["gaid"]}""")
		host.line("""AlfredMax initialize 3, {"sdk_key": "key"}""")
		// A second initialize while request 2 is still pending is refused.
		assertEquals("already_in_progress", completed("initialize_completed", 3)["error_code"])
		host.advance(150)
		// At 150 ms request 2 has passed its 100 ms timeout.
		assertEquals("timeout", completed("initialize_completed", 2)["error_code"])
		// A retry after the timeout waits for the SDK that is still starting.
		host.line("""AlfredMax initialize 5, {"sdk_key": "key"}""")
		host.advance(200)
		// The retry joins the SDK start already running, so it completes once that start finishes.
		assertEquals(true, completed("initialize_completed", 5)["ok"])
		val config = host.last("sdk_initialized")!!
		// Test mode is on because a test device advertising id was passed to the first attempt.
		assertEquals("max", config["started_by"])
		assertEquals(true, config["is_test_mode_enabled"])
		assertEquals(true, host.call("AlfredMax", "is_initialized"))
		host.line("""AlfredMax initialize 4, {"sdk_key": "key"}""")
		assertEquals(true, completed("initialize_completed", 4)["ok"])
		// Once initialized, a further initialize answers at once without a second sdk_initialized
		// event.
		assertEquals(1, host.events("sdk_initialized").size)
	}

	@Test
	fun settingsPrivacyAndDebuggerReachTheSdk() {
		attach()
		val app = host.activity.application
		host.call("AlfredMax", "set_has_user_consent", true)
		host.call("AlfredMax", "set_do_not_sell", true)
		assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
		// Privacy setters reach the SDK even before it is initialized.
		assertTrue(AppLovinPrivacySettings.isDoNotSell(app))
		host.call("AlfredMax", "set_verbose_logging", true)
		host.line("AlfredMax show_mediation_debugger")
		// The debugger cannot open before initialize; the plugin only logs under its own tag.
		assertTrue(ShadowLog.getLogsForTag("AlfredMax").any { "not initialised" in it.msg })
		initMax(""", "has_user_consent": false, "extra_parameters": {"a": "1"}""")
		val settings = AppLovinSdk.getInstance(app).settings
		// Stored before the SDK was touched, applied with it; muted unless chosen otherwise.
		assertTrue(settings.isVerboseLoggingEnabled)
		assertTrue(settings.isMuted)
		assertEquals("1", settings.extraParameters["a"])
		// has_user_consent false in the initialize options overrides the earlier true.
		assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
		// Once touched, each setter goes straight to the SDK.
		host.call("AlfredMax", "set_muted", false)
		host.call("AlfredMax", "set_creative_debugger_enabled", true)
		host.call("AlfredMax", "set_extra_parameter", "b", "2")
		assertFalse(settings.isMuted)
		assertTrue(settings.isCreativeDebuggerEnabled)
		assertEquals("2", settings.extraParameters["b"])
		host.line("AlfredMax show_mediation_debugger")
		// After initialize the debugger opens, and the SDK logs it at INFO.
		assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").any { it.type == Log.INFO && "debugger shown" in it.msg })
	}

	@Test
	fun maxBannersWaitForTheSdkThenLoadShowRefreshAndDestroy() {
		attach()
		// Queued until sdk_initialized, and run in order then.
		host.line("""AlfredMax create_banner "b", {"position": "top_center", "placement": "home"}""")
		host.line("""AlfredMax show_banner "b"""")
		// Neither command has produced a layout event yet.
		assertTrue(host.events("banner_layout_changed").isEmpty())
		initMax(""", "ad_unit_ids": ["b"]""")
		// 200 ms is enough for b, which is in ad_unit_ids and loads in 100 ms.
		later(200)
		assertEquals("home", host.last("banner_loaded")!!["placement"])
		assertEquals(1, count("banner_revenue_paid", "b"))
		val layout = host.call("AlfredMax", "get_banner_layout", "b") as Dictionary
		assertEquals(true, layout["visible"])
		// Layout reports a 50 px height.
		assertEquals(50, layout["height_px"])
		host.line("""AlfredMax set_banner_width "b", 300""")
		later(20)
		assertEquals(300, (host.call("AlfredMax", "get_banner_layout", "b") as Dictionary)["width_px"])
		// Visible with auto-refresh on: a new ad every refresh interval.
		later(MaxAdView.REFRESH_MS + 200)
		assertEquals(2, count("banner_loaded", "b"))
		// The click goes through the real view hierarchy under the decor view.
		findAdView(host.activity.window.decorView)!!.performClick()
		assertEquals(1, count("banner_clicked", "b"))
		// Hidden, it stops refreshing; auto-refresh off keeps it stopped when shown again.
		host.line("""AlfredMax hide_banner "b"""")
		host.line("""AlfredMax set_banner_auto_refresh "b", false""")
		host.line("""AlfredMax show_banner "b"""")
		later(3 * MaxAdView.REFRESH_MS)
		// After three intervals the count is still 2: no refresh happened.
		assertEquals(2, count("banner_loaded", "b"))
		host.line("""AlfredMax load_banner "b"""")
		later(200)
		// An explicit load still works with auto-refresh off.
		assertEquals(3, count("banner_loaded", "b"))
		host.line("""AlfredMax create_banner "", {}""")
		later(10)
		// An empty ad unit id fails as banner_load_failed, not by an exception.
		assertEquals("invalid_ad_unit_id", host.last("banner_load_failed")!!["error_code"])
		host.line("""AlfredMax set_banner_auto_refresh "b", true""")
		host.line("""AlfredMax destroy_banner "b"""")
		// After destroy the layout reports 0 height, and no refresh follows even though
		// auto-refresh was turned back on.
		assertEquals(0, (host.call("AlfredMax", "get_banner_layout", "b") as Dictionary)["height_px"])
		later(MaxAdView.REFRESH_MS)
		assertEquals(3, count("banner_loaded", "b"))
	}

	@Test
	fun maxFullscreenLoadsShowsAndJoinsALoadAfterItsTimeout() {
		attach()
		host.line("""AlfredMax show_interstitial "i", "", """"")
		// Before initialize a show fails with not_initialized.
		assertEquals("not_initialized", host.last("interstitial_display_failed")!!["error_code"])
		initMax(""", "ad_unit_ids": ["i", "r"], "load_watchdog_ms": 1000""")
		host.line("""AlfredMax show_interstitial "i", "", """"")
		// After initialize but before any load, the failure carries the vendor's native code.
		assertEquals(-24, host.last("interstitial_display_failed")!!["native_code"])
		host.line("""AlfredMax load_interstitial "i"""")
		host.line("""AlfredMax load_interstitial "i"""")
		// A second load while the first is in flight is refused.
		assertEquals("already_in_progress", host.last("interstitial_load_failed")!!["error_code"])
		later(100)
		assertEquals(true, host.call("AlfredMax", "is_interstitial_ready", "i"))
		assertEquals("AppLovin", (host.call("AlfredMax", "get_loaded_ad_info", "interstitial", "i") as Dictionary)["network_name"])
		host.line("""AlfredMax show_interstitial "i", "menu", """"")
		assertEquals("menu", host.last("interstitial_displayed")!!["placement"])
		assertEquals(1, count("interstitial_revenue_paid", "i"))
		// displayed stays true while the ad is on screen.
		assertEquals(true, (host.call("AlfredMax", "get_fullscreen_state") as Dictionary)["displayed"])
		later(1000)
		// The hide comes from the vendor callback, so synthetic is false; the ad is used up and no
		// longer ready.
		assertEquals(false, host.last("interstitial_hidden")!!["synthetic"])
		assertEquals(false, host.call("AlfredMax", "is_interstitial_ready", "i"))

		host.line("""AlfredMax load_rewarded "r"""")
		later(100)
		host.line("""AlfredMax show_rewarded "r", "", "data"""")
		later(1000)
		// Rewarded events arrive in this exact order, with the reward before the hide.
		assertEquals(listOf("rewarded_loaded", "rewarded_displayed", "rewarded_revenue_paid", "rewarded_reward_received", "rewarded_hidden"),
			host.events().map { it.name }.filter { it.startsWith("rewarded_") })

		// "cold" loads in 1500 ms: the watchdog fails the load at 1000 ms, and the retry joins
		// the vendor's load still in flight, which then answers it.
		host.line("""AlfredMax load_interstitial "cold"""")
		later(1000)
		// cold is not in ad_unit_ids, so it needs 1500 ms and the 1000 ms watchdog fails it first.
		assertEquals("timeout", host.last("interstitial_load_failed")!!["error_code"])
		host.line("""AlfredMax load_interstitial "cold"""")
		later(500)
		// 500 ms after the retry (1500 ms in all) the vendor load answers the retry: one load and
		// one failure.
		assertEquals(1, count("interstitial_loaded", "cold"))
		assertEquals(1, count("interstitial_load_failed", "cold"))
		later(2000)
		// Two more seconds bring no second failure for the joined retry.
		assertEquals(1, count("interstitial_load_failed", "cold"))
		assertEquals(true, host.call("AlfredMax", "is_interstitial_ready", "cold"))
		host.line("""AlfredMax load_interstitial """"")
		later(10)
		assertEquals("invalid_ad_unit_id", host.last("interstitial_load_failed")!!["error_code"])
	}

	@Test
	fun meticaInitializesThenServesFullscreenAdsAndItsQueuedBanner() {
		attach()
		host.line("""AlfredMax metica_create_banner "mb", {"position": "top_left"}""")
		host.line("""AlfredMax metica_show_banner "mb"""")
		host.line("""AlfredMax metica_load_interstitial "mi"""")
		// A Metica fullscreen load before metica_initialize fails at once; the banner commands
		// above are queued.
		assertEquals("not_initialized", host.last("interstitial_load_failed")!!["error_code"])
		host.line("""AlfredMax metica_initialize 1, {"api_key": "a", "app_id": "b"}""")
		// Without applovin_sdk_key and user_id the initialize is refused.
		assertEquals("invalid_argument", completed("metica_initialize_completed", 1)["error_code"])
		host.line("""AlfredMax metica_initialize 2, {"api_key": "a", "app_id": "b", "applovin_sdk_key": "key", "user_id": "u1"}""")
		host.advance(700)
		val done = completed("metica_initialize_completed", 2)
		assertEquals("u1", done["user_id"])
		// The answer carries the given user_id and the user group reported back.
		assertEquals("trial", done["user_group"])
		assertEquals(1, host.events("metica_initialized").size)
		assertEquals(true, host.call("AlfredMax", "metica_is_initialized"))
		// Metica started AppLovin: a later MAX initialize finds it up.
		initMax()
		// AppLovin is already running, started through Metica, so MAX initialize reports
		// started_by metica.
		assertEquals("metica", host.last("initialize_completed")!!["started_by"])
		later(1500)
		// The queued Metica banner (not in ad_unit_ids, so 1500 ms) loads with backend metica and
		// is shown.
		assertEquals("metica", host.last("banner_loaded")!!["backend"])
		assertEquals(true, (host.call("AlfredMax", "get_banner_layout", "mb") as Dictionary)["visible"])

		host.line("""AlfredMax metica_load_interstitial "mi"""")
		host.line("""AlfredMax metica_load_rewarded "mr"""")
		later(1500)
		assertEquals(true, host.call("AlfredMax", "metica_is_rewarded_ready", "mr"))
		host.line("""AlfredMax metica_show_interstitial "mi"""")
		later(1000)
		assertEquals("metica", host.last("interstitial_hidden")!!["backend"])
		host.line("""AlfredMax metica_show_rewarded "mr"""")
		later(1000)
		// The Metica reward carries amount 0.
		assertEquals(0, host.last("rewarded_reward_received")!!["reward_amount"])
		assertEquals("metica", host.last("rewarded_hidden")!!["backend"])
		host.line("""AlfredMax metica_show_rewarded "mr"""")
		// The rewarded ad was used up by the previous show, so it is not ready.
		assertEquals("not_ready", host.last("rewarded_display_failed")!!["error_code"])
	}

	@Test
	fun apsBidsAreAttachedAsLocalExtrasBeforeTheMaxLoad() {
		attach()
		initMax(""", "ad_unit_ids": ["b", "i"]""")
		host.line("""AlfredMax aps_request_banner 1, "max", "b", "slot", false""")
		// APS requests fail before aps_initialize.
		assertEquals("not_initialized", completed("aps_request_banner_completed", 1)["error_code"])
		host.line("""AlfredMax aps_initialize "app"""")
		assertEquals(true, host.call("AlfredMax", "aps_is_initialized"))
		host.line("""AlfredMax aps_request_banner 2, "metica", "b", "slot", false""")
		// APS bids are refused for the Metica backend.
		assertEquals("unsupported", completed("aps_request_banner_completed", 2)["error_code"])
		host.line("""AlfredMax aps_request_banner 3, "max", "b", "slot", false""")
		host.line("""AlfredMax aps_request_video 4, "max", "interstitial", "i", "slot-v"""")
		later(100)
		// Both bids report that an amazon_ad_response was attached.
		assertEquals("amazon_ad_response", completed("aps_request_banner_completed", 3)["attached"])
		assertEquals("amazon_ad_response", completed("aps_request_video_completed", 4)["attached"])
		// The bids serve the next MAX loads of those ad units.
		host.line("""AlfredMax create_banner "b", {}""")
		host.line("""AlfredMax load_interstitial "i"""")
		later(100)
		// Each load reports APS as the network, showing the bids served them.
		assertEquals("APS", host.last("banner_loaded")!!["network_name"])
		assertEquals("APS", host.last("interstitial_loaded")!!["network_name"])
	}
}
