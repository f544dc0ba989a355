/*
 * Checks the rules beneath the platform jobs one piece at a time: the close-button countdown,
 * notification records and their alarms, device-fact mappings, the request watchdog and the
 * popup's argument checks. The host is started lazily, so tests that only build plain objects
 * never start it. `Notifications.onFired` is cleared after each test because it is shared state.
 */
package com.cydanix.alfred.platform

import android.app.AlarmManager
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import com.cydanix.alfred.example.GodotHost
import com.cydanix.alfred.platform.HatchCountdown.Tick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the platform jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PlatformRulesTest {
	/**
	 * `lazy`, so the countdown and JSON tests, which never touch `host` or `ctx`, do not start a
	 * host.
	 */
	private val host by lazy { GodotHost.start() }
	private val ctx get() = host.activity.applicationContext

	@After
	fun tearDown() {
		Notifications.onFired = null
	}

	@Test
	fun hatchCountdownDelayResetsDebuggerAndExpiry() {
		val main = Any()
		val ad = Any()
		val other = Any()
		// Counted ticks here: two on the ad Activity give NONE, then SHOW. A different Activity
		// hides the button. The main Activity hides it and forgets the ad Activity. The next two
		// ticks give NONE, then EXPIRED.
		val countdown = HatchCountdown(2, 3)
		// Nothing resumed: hidden, and the tick is not counted.
		assertEquals(Tick.HIDE, countdown.onTick(null, main, false))
		assertEquals(Tick.NONE, countdown.onTick(ad, main, false))
		assertEquals(Tick.SHOW, countdown.onTick(ad, main, false))
		assertEquals(Tick.HIDE, countdown.onTick(other, main, false))
		assertEquals(Tick.HIDE, countdown.onTick(main, main, false))
		assertNull(countdown.adActivity)
		assertEquals(Tick.NONE, countdown.onTick(other, main, false))
		// Sixth counted tick: past delay + max armed seconds.
		assertEquals(Tick.EXPIRED, countdown.onTick(other, main, false))

		val debugged = HatchCountdown(0, 600)
		// With the debugger flag set, the tick hides the button and records no ad Activity. With a
		// delay of 0, the next ordinary tick shows it at once.
		assertEquals(Tick.HIDE, debugged.onTick(ad, main, true))
		assertNull(debugged.adActivity)
		assertEquals(Tick.SHOW, debugged.onTick(ad, main, false))
		// Destroying the recorded ad Activity clears it.
		debugged.onDestroyed(ad)
		assertNull(debugged.adActivity)
	}

	@Test
	fun notificationRecordJson() {
		val record = Notifications.Record(7, "T", "B", 1_700_000_000_000, 3, "d", "/p.png", "news")
		val back = Notifications.Record.fromJson(record.toJson())!!
		assertEquals(listOf(7, "T", "B", 1_700_000_000_000, 3, "d", "/p.png", "news"),
			listOf(back.id, back.title, back.body, back.fireAtUnixMs, back.repeatIntervalDays, back.data, back.bigPicturePath, back.channelId))
		// A record with no channel falls back to `fugo_channel`, while one with no
		// `fire_at_unix_ms`, or text that is not JSON, gives null.
		assertEquals("fugo_channel", Notifications.Record.fromJson("""{"id": 1, "fire_at_unix_ms": 5}""")!!.channelId)
		assertNull(Notifications.Record.fromJson("""{"id": 1}"""))
		assertNull(Notifications.Record.fromJson("not json"))
	}

	@Test
	fun firingKeepsOnlyRepeatingRecordsAndBootRearmsPassedOnes() {
		val day = 86_400_000L
		val now = System.currentTimeMillis()
		val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
		// Record 1 repeats daily from 2.5 days ago, 2 is a one-shot 10 s past, 3 is a day ahead,
		// and 4 is then deleted from the store behind the scheduler's back.
		Notifications.schedule(ctx, Notifications.Record(1, "R", "", now - 2 * day - day / 2, 1, "", "", "c"))
		Notifications.schedule(ctx, Notifications.Record(2, "O", "", now - 10_000, 0, "", "", "c"))
		Notifications.schedule(ctx, Notifications.Record(3, "F", "", now + day, 0, "", "", "c"))
		Notifications.schedule(ctx, Notifications.Record(4, "Gone", "", now + day, 0, "", "", "c"))
		ctx.getSharedPreferences(Notifications.PREFS, 0).edit().remove("4").commit()
		// Firing an id whose record is gone posts nothing, and so does an intent with no id.
		Notifications.fire(ctx, 4)
		assertEquals(0, shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).size())
		// An intent without an id fires nothing.
		NotificationReceiver().onReceive(ctx, Intent())
		assertEquals(0, shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).size())

		host.line("boot")
		val at = alarms.scheduledAlarms.associate { shadowOf(it.operation).requestCode to it.triggerAtTime }
		// On boot, the repeating record moves to its first future repeat: now − 2.5 days + 3 days.
		// The passed one-shot is set 1–2 s out, and the future one is unchanged.
		assertEquals(now - 2 * day - day / 2 + 3 * day, at[1])
		assertEquals(true, at[2]!! - now in 1_000L..2_000L)
		assertEquals(now + day, at[3])

		// Firing the one-shot drops its record and firing the repeating one keeps it, so records 1
		// and 3 remain and two notifications are posted.
		NotificationReceiver().onReceive(ctx, Intent().putExtra("id", 2))
		NotificationReceiver().onReceive(ctx, Intent().putExtra("id", 1))
		assertEquals(listOf(1, 3), Notifications.records(ctx).map { it.id }.sorted())
		assertEquals(2, shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).size())
	}

	@Test
	fun deviceFactsMappings() {
		val battery = Intent(Intent.ACTION_BATTERY_CHANGED)
		// A scale of 0 gives level −1.0 instead of a division, and a full status counts as
		// charging.
		ctx.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 0)
			.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
		assertEquals(mapOf("level" to -1.0, "charging" to true), DeviceFacts.battery(ctx))
		// The same intent is reused with its extras overwritten: 80 on scale 100 gives 0.8, and
		// discharging gives `charging` false.
		ctx.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_SCALE, 100)
			.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
		assertEquals(mapOf("level" to 0.8, "charging" to false), DeviceFacts.battery(ctx))

		val audio = ctx.getSystemService(AudioManager::class.java)
		// Music volume 7 reads as 46 percent and not muted; volume 0 reads as muted.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
		assertEquals(mapOf("other_audio_playing" to false, "volume_percent" to 46L, "muted" to false), DeviceFacts.audio(ctx))
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
		assertEquals(true, DeviceFacts.audio(ctx)["muted"])

		// The default scale of 1.0 gives class 0, so 1.3 gives 1 and 0.85 gives −1.
		RuntimeEnvironment.setFontScale(1.3f)
		assertEquals(1L, DeviceFacts.accessibility(ctx)["font_size_class"])
		RuntimeEnvironment.setFontScale(0.85f)
		assertEquals(-1L, DeviceFacts.accessibility(ctx)["font_size_class"])

		assertEquals(false, DeviceFacts.info(ctx, host.activity)["is_tablet"])
		// A 800×1280 dp screen counts as a tablet, even with no Activity passed.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi")
		assertEquals(true, DeviceFacts.info(ctx, null)["is_tablet"])
	}

	@Test
	fun watchdogAnswersTimeoutOnce() {
		host.call("AlfredPlatform", "attach", mapOf("log_level" to 0L))
		// The AppSet answer waits for the main looper, which does not run here.
		host.call("AlfredPlatform", "device_get_native_id", 1L)
		// After 5.4 s the watchdog has answered `timeout`. Idling afterwards lets the held answer
		// run, yet only one completion is emitted.
		Thread.sleep(5_400)
		host.idle()
		val answers = host.events("device_get_native_id_completed")
		assertEquals(1, answers.size)
		assertEquals("timeout", answers[0].payload["error_code"])
	}

	@Test
	fun popupRejectsBadRequestsAndAnswersADismissal() {
		host.call("AlfredPlatform", "attach", mapOf("log_level" to 0L))
		// Rejected cases: no buttons, four buttons, three buttons with a text field, and an image
		// path, which is `unsupported`.
		val bad = listOf(
			mapOf("buttons" to arrayOf<String>()) to "invalid_argument",
			mapOf("buttons" to arrayOf("a", "b", "c", "d")) to "invalid_argument",
			mapOf("buttons" to arrayOf("a", "b", "c"), "text_input" to true) to "invalid_argument",
			mapOf("buttons" to arrayOf("a"), "image_path" to "/x.png") to "unsupported",
		)
		bad.forEachIndexed { i, (options, code) ->
			host.call("AlfredPlatform", "popup_show", i.toLong(), options)
			// Each rejection is emitted during the call itself, with no idling.
			assertEquals(code, host.last("popup_show_completed")!!["error_code"])
		}
		host.call("AlfredPlatform", "popup_show", 10L, mapOf("buttons" to arrayOf("OK")))
		// A second popup while the first is open is refused at once.
		host.call("AlfredPlatform", "popup_show", 11L, mapOf("buttons" to arrayOf("OK")))
		assertEquals("already_in_progress", host.last("popup_show_completed")!!["error_code"])
		host.idle()
		// Dismissing the open dialog completes request 10 as `cancelled`.
		ShadowDialog.getLatestDialog().dismiss()
		host.idle()
		assertEquals("cancelled", host.events("popup_show_completed").last { it.payload["request_id"] == 10L }.payload["error_code"])
		host.line("pause")
		host.call("AlfredPlatform", "popup_show", 12L, mapOf("buttons" to arrayOf("OK")))
		// With the game paused, a popup fails with `no_activity`.
		assertEquals("no_activity", host.last("popup_show_completed")!!["error_code"])
	}
}
