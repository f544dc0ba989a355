/*
 * Drives the platform plugin the way the host example does: each call goes through
 * `GodotHost.call` under the plugin name, and the answers come back as named events that the tests
 * read back through `host.last` and `host.events`. Main-looper work runs only when a test calls
 * `host.idle` or `host.advance`. Lifecycle, intents, taps and permission results are fed in as
 * text through `host.line`. Worker-thread jobs are awaited by polling with `waitFor`, which sleeps
 * without running the looper. Most tests call `attach` first, because the plugin holds some
 * answers until then.
 */
package com.cydanix.alfred.platform

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cydanix.alfred.example.GodotHost
import java.io.File
import java.net.InetAddress
import org.godotengine.godot.Dictionary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The platform jobs, run through the plugin as the host example runs them. */
@RunWith(RobolectricTestRunner::class)
class AlfredPlatformPluginTest {
	/**
	 * `lateinit` because `setUp` starts a fresh host before each test, and
	 * `coldStartLinkAndLaunchExtras` replaces it with one launched from a view intent.
	 */
	private lateinit var host: GodotHost
	/**
	 * A getter rather than a stored value, so it follows `host` when a test reassigns it.
	 */
	private val ctx: Context get() = host.activity.applicationContext

	@Before
	fun setUp() {
		host = GodotHost.start()
	}

	@After
	fun tearDown() {
		// `Notifications` holds this hook on the object itself, so it outlives each host; clearing
		// it keeps one test's hook out of the next.
		Notifications.onFired = null
	}

	private fun call(method: String, vararg args: Any?) = host.call(PLUGIN, method, *args)
	/**
	 * Log level 0 is passed in every test, and the reply is read as a `Dictionary` of contract and
	 * SDK facts.
	 */
	private fun attach() = call("attach", mapOf("log_level" to 0L)) as Dictionary
	/**
	 * Takes the most recent completion event for the method, and the `!!` fails the test outright
	 * when none was emitted.
	 */
	private fun done(method: String) = host.last("${method}_completed")!!

	/** Waits, without running the main looper, until [check] holds (worker-thread jobs). */
	private fun waitFor(check: () -> Boolean) {
		// At most 500 polls 10 ms apart, so about five seconds pass before the test fails.
		repeat(500) { if (check()) return; Thread.sleep(10) }
		error("timed out")
	}

	private fun awaitDone(method: String): Dictionary {
		waitFor { host.last("${method}_completed") != null }
		return done(method)
	}

	@Test
	fun attachReplaysQueuedAnswersAndConfigureStoresIconNames() {
		// Before `attach`, the native-id request is only queued, so even after idling no
		// completion exists.
		call("device_get_native_id", 1L)
		host.idle()
		assertNull(host.last("device_get_native_id_completed"))
		// `attach` both answers with its own facts and replays the queued request, which is why
		// the completion is already there on the next line.
		val reply = attach()
		assertEquals(6, reply["contract"])
		assertEquals("16.1.0", (reply["sdk_versions"] as Dictionary)["play_services_appset"])
		assertEquals(true, done("device_get_native_id")["ok"])
		// `configure` overwrites only the keys it is given, so the large icon keeps the stored
		// `noti_large` value.
		call("configure", mapOf("notif_small_icon" to "custom"))
		assertEquals("custom", Notifications.config(ctx).getString("notif_small_icon", null))
		assertEquals("noti_large", Notifications.config(ctx).getString("notif_large_icon", null))
	}

	@Test
	fun deviceFacts() {
		// The Android ID and a sticky battery broadcast are seeded before `attach`, so the device
		// facts read these values rather than the defaults.
		Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "abc")
		ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
			.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
		attach()
		val info = call("device_get_info") as Dictionary
		assertEquals("900150983cd24fb0d6963f7d28e17f72", info["unity_device_id"])
		assertEquals("com.cydanix.alfred", info["package_name"])
		assertEquals(35L, info["api_level"])
		assertEquals(mapOf("region" to "US", "language" to "en", "language_id" to "en_US", "currency_code" to "USD", "currency_symbol" to "$"),
			call("locale_get_info"))
		assertEquals(false, (call("audio_get_state") as Dictionary)["other_audio_playing"])
		assertEquals(mapOf("font_size_class" to 0L, "display_size_class" to 0L, "font_scale" to 1.0), call("device_get_accessibility"))
		// The battery broadcast gives level 45 on scale 100, which reads as 0.45, and a charging
		// status, which reads as `charging` true.
		assertEquals(mapOf("level" to 0.45, "charging" to true), call("device_get_battery"))
		// The Robolectric clock does not move between the call and the check, so the boot time
		// reported equals `SystemClock.elapsedRealtime()` exactly.
		assertEquals(SystemClock.elapsedRealtime(), call("device_get_boot_elapsed_ms"))
		assertEquals(false, call("device_get_auto_rotation_enabled"))
		assertEquals(true, call("device_is_app_installed", "com.cydanix.alfred"))
		assertEquals(false, call("device_is_app_installed", "com.example.absent"))
		call("telemetry_sample", 1L)
		// `telemetry_sample` answers through a completion event with `unsupported` rather than
		// returning a value.
		assertEquals("unsupported", done("telemetry_sample")["error_code"])
	}

	@Test
	fun referrerNativeIdUpdateAndStorage() {
		shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).apply {
			// With an install time of 1_700_000_000_123, the expected `install_begin_unix_ms` is
			// 1_700_000_000_000, so the millisecond part is dropped.
			firstInstallTime = 1_700_000_000_123
			longVersionCode = 42
		}
		attach()
		call("install_referrer_get", 1L)
		call("device_get_native_id", 2L)
		call("device_get_native_id", 3L)
		call("device_check_update", 4L)
		host.idle()
		assertEquals(mapOf("request_id" to 1L, "ok" to true, "referrer" to "", "installed_as_instant_app" to false,
			"referrer_click_unix_ms" to 0L, "install_begin_unix_ms" to 1_700_000_000_000L), done("install_referrer_get"))
		// Two native-id requests return the same id, and the second answer carries `scope` 1.
		val ids = host.events("device_get_native_id_completed").map { it.payload }
		assertEquals(36, (ids[0]["id"] as String).length)
		assertEquals(ids[0]["id"], ids[1]["id"])
		assertEquals(1L, ids[1]["scope"])
		assertEquals(false, done("device_check_update")["update_available"])
		// The installed version code 42 is reported as `available_version_code`, with
		// `update_available` false.
		assertEquals(42L, done("device_check_update")["available_version_code"])
		// A 1000-byte file in the cache directory must show up as exactly 1000 `cache_bytes`. The
		// sizes come from a worker thread, hence `awaitDone`.
		java.io.File(ctx.cacheDir, "cached.bin").writeBytes(ByteArray(1000))
		call("device_get_storage_sizes", 5L)
		assertEquals(1000L, awaitDone("device_get_storage_sizes")["cache_bytes"])
	}

	@Test
	fun openSettingsAndStorePage() {
		attach()
		call("device_open_app_settings")
		host.idle()
		// `nextStartedActivity` takes the started intents in order, so each assertion checks the
		// intent from the call just before it.
		val settings = shadowOf(host.activity).nextStartedActivity
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
		assertEquals("package:com.cydanix.alfred", settings.dataString)
		call("device_open_store_page", "com.example.game")
		host.idle()
		val store = shadowOf(host.activity).nextStartedActivity
		assertEquals("market://details?id=com.example.game", store.dataString)
		assertEquals("com.android.vending", store.`package`)
	}

	@Test
	fun networkStateChangesAndWifiProperties() {
		val cm = ctx.getSystemService(ConnectivityManager::class.java)
		val network = cm.activeNetwork!!
		attach()
		// Wi-Fi transport together with `NOT_METERED` is what turns into `type` wifi with
		// `metered` false.
		val wifi = ShadowNetworkCapabilities.newInstance().also {
			shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
			shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
		}
		shadowOf(cm).setNetworkCapabilities(network, wifi)
		// The link carries a link-local IPv6 address and an IPv4 address with a default route and
		// one DNS server; the expected properties come from the IPv4 side.
		shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
			addLinkAddress(LinkAddress("fe80::1/64"))
			addLinkAddress(LinkAddress("192.0.2.23/24"))
			addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), null))
			addDnsServer(InetAddress.getByName("192.0.2.53"))
			domains = "lan"
		})
		// The capability change is pushed straight into the registered callbacks instead of
		// waiting for the system to send one.
		shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, wifi) }
		// No event is emitted by 400 ms but one is by 600 ms, so the change is reported only after
		// a delay between those two times.
		host.advance(400)
		assertNull(host.last("network_changed"))
		host.advance(200)
		assertEquals(mapOf("type" to "wifi", "metered" to false), host.last("network_changed"))
		assertEquals(mapOf("type" to "wifi", "metered" to false), call("network_get_state"))
		val props = call("network_get_wifi_properties") as Dictionary
		assertEquals("192.0.2.23", props["address"])
		assertEquals(24L, props["prefix_length"])
		assertEquals("192.0.2.1", props["gateway"])
		assertEquals(listOf("192.0.2.53"), (props["dns_servers"] as Array<*>).toList())
		assertEquals("lan", props["domains"])
		// Losing the network is reported after the same delay, as `type` none.
		shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
		host.advance(600)
		assertEquals(mapOf("type" to "none", "metered" to false), host.last("network_changed"))
	}

	@Test
	fun notificationChannelAndPermission() {
		attach()
		call("notif_setup", mapOf("channel_id" to "news", "channel_name" to "News", "channel_description" to "Game news"))
		val nm = ctx.getSystemService(NotificationManager::class.java)
		// `notif_setup` creates the named channel with high importance.
		assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("news").importance)
		assertEquals("not_determined", call("notif_get_permission"))
		call("notif_request_permission", 1L)
		host.idle()
		assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
			shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
		// The plugin's permission request is answered as the system would; a denial completes the
		// pending request with `denied`.
		host.line("permissions_result 41461 android.permission.POST_NOTIFICATIONS false")
		assertEquals("denied", done("notif_request_permission")["status"])
		host.line("permissions_result 41461 android.permission.POST_NOTIFICATIONS true")
		// A later grant is visible to `notif_get_permission`.
		assertEquals("granted", call("notif_get_permission"))
		// With notifications turned off for the app, the status reads `denied` even though the
		// permission was granted.
		shadowOf(nm).setNotificationsEnabled(false)
		assertEquals("denied", call("notif_get_permission"))
	}

	@Test
	fun notificationsScheduleFireTapAndCancel() {
		val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
		val nm = ctx.getSystemService(NotificationManager::class.java)
		attach()
		call("notif_setup", Dictionary())
		// One hour ahead of the current wall clock, so this record stays scheduled after id 2 is
		// cancelled.
		val later = System.currentTimeMillis() + 3_600_000
		call("notif_schedule", mapOf("id" to 1L, "title" to "Chest", "body" to "Ready", "fire_at_unix_ms" to later))
		call("notif_schedule", mapOf("id" to 2L, "title" to "Daily", "body" to "Reward", "data" to "daily",
			"fire_at_unix_ms" to 1_700_000_000_000L, "repeat_interval_days" to 1L))
		// A past, non-repeating record gets no alarm, so only ids 1 and 2 are scheduled.
		// Scheduling happens off the main thread, hence `waitFor`.
		call("notif_schedule", mapOf("id" to 3L, "title" to "Old", "fire_at_unix_ms" to 1_700_000_000_000L))
		waitFor { alarms.scheduledAlarms.size == 2 }
		val daily = alarms.peekNextScheduledAlarm()!!
		assertEquals(1_700_000_000_000L, daily.triggerAtTime)
		// `repeat_interval_days` 1 becomes an alarm interval of 86_400_000 ms, that is 24 × 3600 ×
		// 1000.
		assertEquals(86_400_000L, daily.interval)
		// Firing the due alarm posts notification 2 on the default `fugo_channel` with the
		// `noti_small` icon, because `notif_setup` was given an empty dictionary.
		host.line("alarm")
		val posted = nm.activeNotifications.single()
		assertEquals(2, posted.id)
		assertEquals("Daily", posted.notification.extras.getString("android.title"))
		assertEquals("fugo_channel", posted.notification.channelId)
		assertEquals(ctx.resources.getIdentifier("noti_small", "drawable", ctx.packageName), posted.notification.smallIcon.resId)
		// While the game is in the foreground, the fired notification is also reported as
		// `notif_received_foreground`.
		assertEquals(mapOf("id" to 2L, "data" to "daily"), host.last("notif_received_foreground"))
		// The tap is reported as `notif_opened` with `cold_start` false, and only once the game
		// has paused and resumed.
		host.line("tap 2")
		host.line("pause")
		host.line("resume")
		assertEquals(mapOf("id" to 2L, "data" to "daily", "cold_start" to false), host.last("notif_opened"))
		// Cancelling id 2 removes its alarm, and the one-hour alarm for id 1 is left.
		call("notif_cancel", 2L)
		waitFor { alarms.scheduledAlarms.size == 1 }
		assertEquals(later, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
		call("notif_cancel_all_scheduled")
		call("notif_cancel_all_displayed")
		// Both cancel calls finish off the main thread, and afterwards no records remain in the
		// store.
		waitFor { alarms.scheduledAlarms.isEmpty() && nm.activeNotifications.isEmpty() }
		assertTrue(Notifications.records(ctx).isEmpty())
	}

	@Test
	fun legacyNotificationsAreCleared() {
		val unityIntent = Intent().setClassName(ctx.packageName, "com.unity.androidnotifications.UnityNotificationManager")
		val pending = android.app.PendingIntent.getBroadcast(ctx, 5, unityIntent, android.app.PendingIntent.FLAG_IMMUTABLE)
		// A legacy alarm with request code 5 is set, along with a stored id set holding "5", "6"
		// and the non-number "x", and stored data for id 5.
		ctx.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC_WAKEUP, 1L, pending)
		ctx.getSharedPreferences("UNITY_STORED_NOTIFICATION_IDS", 0).edit().putStringSet("UNITY_NOTIFICATION_IDS", setOf("5", "6", "x")).commit()
		ctx.getSharedPreferences("u_notification_data_5", 0).edit().putString("k", "v").commit()
		attach()
		call("notif_cancel_all_legacy", 1L)
		// The count is 1: of the three stored ids, only 5 has an alarm set here. The alarm, the
		// per-id data and the id set are all cleared.
		assertEquals(1L, awaitDone("notif_cancel_all_legacy")["cancelled_count"])
		assertTrue(shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
		assertTrue(ctx.getSharedPreferences("u_notification_data_5", 0).all.isEmpty())
		assertTrue(ctx.getSharedPreferences("UNITY_STORED_NOTIFICATION_IDS", 0).all.isEmpty())
	}

	@Test
	fun reviewFlowCompletesOnceAtATime() {
		attach()
		call("review_request", 1L)
		// Both requests arrive before the looper runs, so the second one is refused with
		// `already_in_progress` while the first completes with `ok`.
		call("review_request", 2L)
		host.idle()
		val answers = host.events("review_request_completed").associate { it.payload["request_id"] to it.payload }
		assertEquals("already_in_progress", answers[2L]!!["error_code"])
		assertEquals(true, answers[1L]!!["ok"])
		// After `pause` there is no resumed Activity, so the request fails at once, without
		// idling.
		host.line("pause")
		call("review_request", 3L)
		assertEquals("no_activity", done("review_request")["error_code"])
	}

	@Test
	fun linksAndShortcuts() {
		attach()
		// With `quick_action_param` set to `qa`, a URL carrying `qa=shop` is reported as the
		// shortcut `shop`, and the other URL as a plain `link_opened`.
		call("configure", mapOf("quick_action_param" to "qa"))
		for (line in listOf("intent myapp://level/7", "pause", "resume", "intent myapp://open?qa=shop", "pause", "resume")) host.line(line)
		assertEquals(mapOf("url" to "myapp://level/7", "cold_start" to false), host.last("link_opened"))
		assertEquals(mapOf("id" to "shop", "cold_start" to false), host.last("link_shortcut_opened"))
		call("link_set_shortcut", mapOf("id" to "shop", "title" to "Shop", "subtitle" to "Open the shop",
			"uri" to "myapp://open?qa=shop", "icon_path" to "src/main/res/drawable/noti_large.png"))
		call("link_set_shortcut", mapOf("id" to "daily", "title" to "Daily", "uri" to "myapp://open?qa=daily"))
		// Shortcuts are written off the main thread, so the test polls the id list until both
		// appear.
		waitFor { (call("link_get_shortcut_ids") as Array<*>).size == 2 }
		val shop = ctx.getSystemService(ShortcutManager::class.java).dynamicShortcuts.first { it.id == "shop" }
		assertEquals("myapp://open?qa=shop", shop.intent!!.dataString)
		assertEquals("Open the shop", shop.longLabel)
		call("link_remove_shortcut", "shop")
		waitFor { (call("link_get_shortcut_ids") as Array<*>).toList() == listOf("daily") }
		call("link_remove_all_shortcuts")
		waitFor { (call("link_get_shortcut_ids") as Array<*>).isEmpty() }
		// No support event is pending, so consuming one returns false.
		assertEquals(false, call("link_consume_pending_support_event"))
	}

	@Test
	fun coldStartLinkAndLaunchExtras() {
		// The launch intent's extra `source` 7 is returned as the string "7".
		host = GodotHost.start(Intent(Intent.ACTION_VIEW, Uri.parse("myapp://gift")).putExtra("source", 7))
		assertEquals(mapOf("source" to "7"), call("link_get_launch_extras"))
		// The cold-start link is held until `attach`, which then reports it with `cold_start`
		// true.
		assertNull(host.last("link_opened"))
		attach()
		assertEquals(mapOf("url" to "myapp://gift", "cold_start" to true), host.last("link_opened"))
	}

	@Test
	fun escapeHatchClosesAForeignActivity() {
		attach()
		// Armed with 2, the close button is not yet shown after 1.1 s but is shown by 2.1 s over
		// the foreign Activity's decor view.
		call("hatch_arm", 2L)
		host.line("foreign")
		val foreign = host.foreign!!
		val decor = foreign.window.decorView as ViewGroup
		fun shown() = (0 until decor.childCount).any { (decor.getChildAt(it) as? TextView)?.text == "\u2715" }
		host.advance(1_100)
		assertEquals(false, shown())
		host.advance(1_000)
		assertEquals(true, shown())
		// Clicking the ✕ label removes it, finishes the foreign Activity and emits
		// `hatch_user_closed`.
		host.line("click \u2715")
		assertEquals(false, shown())
		assertTrue(foreign.isFinishing)
		assertNotNull(host.last("hatch_user_closed"))
		call("hatch_disarm")
		host.idle()
	}

	@Test
	fun blockerView() {
		attach()
		val content = host.activity.findViewById<ViewGroup>(android.R.id.content)
		call("blocker_create", 150L)
		// The second create is ignored, so exactly one blocker exists, with the first height of
		// 150.
		call("blocker_create", 99L)
		host.idle()
		val blocker = content.getChildAt(content.childCount - 1) as FrameLayout
		assertEquals(1, (0 until content.childCount).count { content.getChildAt(it) is FrameLayout })
		assertEquals(150, blocker.layoutParams.height)
		// The blocker consumes touches, so the touch does not reach the views beneath it.
		assertTrue(blocker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0)))
		call("blocker_hide")
		host.idle()
		assertEquals(View.GONE, blocker.visibility)
		call("blocker_show")
		host.idle()
		assertEquals(View.VISIBLE, blocker.visibility)
		call("blocker_destroy")
		host.idle()
		// Destroying detaches the blocker from the content view rather than only hiding it.
		assertNull(blocker.parent)
	}

	@Test
	fun popupButtonsAndEmailField() {
		attach()
		call("popup_show", 1L, mapOf("title" to "Enjoying it?", "message" to "Tell us", "buttons" to arrayOf("Yes", "Later", "No")))
		host.idle()
		host.line("click Later")
		// "Later" is the second button, so `button_index` is 1; with no text field, `text` is
		// empty.
		assertEquals(mapOf("request_id" to 1L, "ok" to true, "button_index" to 1L, "text" to ""), done("popup_show"))
		call("popup_show", 2L, mapOf("message" to "Your e-mail", "buttons" to arrayOf("OK", "Cancel"), "text_input" to true,
			"text_input_validation" to "email"))
		host.idle()
		val ok = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE)
		host.line("type bob")
		assertEquals(false, ok.isEnabled)
		host.line("type bob@example.com ")
		assertEquals(true, ok.isEnabled)
		host.line("click OK")
		assertEquals("bob@example.com", done("popup_show")["text"])
		assertEquals(0L, done("popup_show")["button_index"])
		// A popup still open when the game Activity is destroyed is answered, and frees the slot.
		call("popup_show", 3L, mapOf("message" to "Quit?", "buttons" to arrayOf("OK")))
		host.idle()
		host.line("destroy")
		assertEquals("cancelled", done("popup_show")["error_code"])
	}

	@Test
	fun mailShareAndGallery() {
		// A resolvable `mailto:` handler is what makes `mail_can_send` true.
		shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")),
			ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "Compose" } })
		attach()
		assertEquals(true, call("mail_can_send"))
		call("mail_compose", 1L, "a@example.com", "Hi there", "Body")
		host.idle()
		assertEquals("unknown", done("mail_compose")["result"])
		val mail = shadowOf(host.activity).nextStartedActivity
		assertEquals(Intent.ACTION_SENDTO, mail.action)
		// The subject's space is encoded as `%20` in the `mailto:` URI.
		assertEquals("mailto:a@example.com?subject=Hi%20there&body=Body", mail.dataString)
		call("share_text", "Come and play")
		host.idle()
		// The share intent is wrapped in a chooser and read back from its `EXTRA_INTENT`.
		val text = shadowOf(host.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		assertEquals("Come and play", text.getStringExtra(Intent.EXTRA_TEXT))
		val shot = File(ctx.filesDir, "shots/score.png").apply { parentFile!!.mkdirs() }
		File("src/main/res/drawable/noti_large.png").copyTo(shot)
		call("share_image", shot.path, "My score")
		host.idle()
		val image = shadowOf(host.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		val uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
		// The image is shared through the app's file provider as a content URI under `files/`,
		// with read permission granted, and its bytes match the file.
		assertEquals("content://com.cydanix.alfred.alfred.fileprovider/files/shots/score.png", uri.toString())
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, image.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
		assertTrue(ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(shot.readBytes()))
		call("gallery_save_image", 2L, shot.path, "score.png")
		assertTrue((awaitDone("gallery_save_image")["uri"] as String).startsWith("content://media/external/images/media/"))
		call("gallery_save_image", 3L, File(ctx.filesDir, "absent.png").path, "")
		// An earlier `gallery_save_image` completion already exists, so the test waits for the one
		// for request 3.
		waitFor { done("gallery_save_image")["request_id"] == 3L }
		assertEquals("invalid_image", done("gallery_save_image")["error_code"])
	}

	@Test
	fun ticksAndLifecycle() {
		attach()
		call("tick_start", 100L)
		// Ticks every 100 ms give three ticks, numbered 1 to 3, over 350 ms. After `tick_stop`,
		// another 300 ms adds none.
		host.advance(350)
		waitFor { host.events("tick").size == 3 }
		assertEquals(listOf(1L, 2L, 3L), host.events("tick").map { it.payload["seq"] })
		call("tick_stop")
		host.advance(300)
		assertEquals(3, host.events("tick").size)
		assertEquals("active", (call("lifecycle_get_state") as Dictionary)["app_state"])
		host.line("pause")
		// After a pause, the app state reads `inactive`.
		assertEquals("inactive", (call("lifecycle_get_state") as Dictionary)["app_state"])
	}

	@Test
	fun iosOnlyCalls() {
		attach()
		// Calls that exist only on iOS do nothing here: setters are ignored, getters return
		// neutral values, and requests answer `unsupported`.
		call("audio_start_mute_detection")
		call("skan_update_conversion_value", 3L)
		call("bg_end_task", 0L)
		call("notif_set_badge", 2L)
		assertEquals(0L, call("bg_begin_task", "save"))
		assertEquals(-1L, call("bg_get_remaining_ms"))
		assertEquals(false, call("gamecenter_is_authenticated"))
		call("shared_defaults_set_string", "k", "v")
		assertEquals("", call("shared_defaults_get_string", "k"))
		call("notif_register_remote", 1L)
		call("cloud_sign_in", 2L, true)
		call("cloud_load_string", 3L, "k")
		call("cloud_save_string", 4L, "k", "v")
		call("gamecenter_authenticate", 5L)
		for (m in listOf("notif_register_remote", "cloud_sign_in", "cloud_load_string", "cloud_save_string", "gamecenter_authenticate")) {
			assertEquals("unsupported", done(m)["error_code"])
		}
	}

	companion object {
		const val PLUGIN = "AlfredPlatform"
	}
}
