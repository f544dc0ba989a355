/*
 * Exercises the AlfredFirebase plugin inside a Robolectric GodotHost, sending commands as method
 * calls or as text lines and reading the emitted events and the Analytics log under the "FA" tag.
 * Answers can come later than the command, so await keeps advancing the host in 10 ms steps for up
 * to 10 s of wall time. MessagingRelay holds shared state, and its listener and held token are
 * cleared before and after each test so nothing carries from one test to the next. The tests cover
 * remembered initialize outcomes, installation and app instance ids, consent, analytics, Remote
 * Config fetch, throttle and watchdog, Crashlytics reports, messaging and the FirebaseMapping
 * helpers.
 */
package com.cydanix.alfred.firebase

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.cydanix.alfred.example.GodotHost
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.godotengine.godot.Dictionary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

private const val F = "AlfredFirebase"
/**
 * The app id that initialize and get_app_id answer with; project() reuses it with other project
 * ids.
 */
private const val APP_ID = "1:204867317512:android:5c2f1e9a7d3b4c60"

@RunWith(RobolectricTestRunner::class)
class AlfredFirebasePluginTest {

    /**
     * Runs both before and after each test.
     */
    @Before
    @After
    fun resetRelay() {
        MessagingRelay.listener = null
        MessagingRelay.heldToken = null
    }

    /** The payload of the [count]th event [name], waiting for the worker up to 10 s. */
    private fun GodotHost.await(name: String, count: Int = 1): Dictionary {
        // The deadline is wall-clock time, while advance(10) moves the host's own clock, so a
        // stuck answer fails after about 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (events(name).size < count && System.currentTimeMillis() < end) advance(10)
        // count is 1-based: count 2 returns the second event of that name.
        return events(name).getOrNull(count - 1)?.payload ?: throw AssertionError("no $name #$count")
    }

    /**
     * Starts a host with an optional launch intent, attaches, and initializes with the given JSON
     * options, failing at once unless initialize succeeds.
     */
    private fun started(intent: Intent? = null, options: String = "{}"): GodotHost =
        GodotHost.start(intent).apply {
            call(F, "attach", Dictionary())
            line("$F initialize 1, $options")
            assertEquals(true, await("initialize_completed")["ok"])
        }

    /** The default app made again from [options] (the app's own settings when null), as in a new process. */
    private fun GodotHost.restartFirebase(options: FirebaseOptions? = null) {
        // The default app is deleted and made again, so the plugin meets new settings the way it
        // would in a new process.
        FirebaseApp.getInstance().delete()
        FirebaseApp.initializeApp(activity, options ?: FirebaseOptions.fromResource(activity)!!)
    }

    /**
     * Keeps the real app id but names another project; the test comments below tie
     * "no-such-project" to a 404 and "slow-project" to an answer after 5.6 s.
     */
    private fun project(id: String) = FirebaseOptions.Builder().setApplicationId(APP_ID).setProjectId(id).build()

    /**
     * Each Analytics call logs a line with a fixed prefix, so filtering by prefix isolates one
     * kind of call.
     */
    private fun analyticsLog(prefix: String) = ShadowLog.getLogsForTag("FA").map { it.msg }.filter { it.startsWith(prefix) }

    @Test
    fun attachAndInitializeWithOptions() {
        val host = GodotHost.start()
        // initialize is sent before attach, and its answer still arrives as ok.
        host.line("""$F initialize 1, {"analytics_collection_enabled": false}""")
        val reply = host.call(F, "attach", Dictionary()) as Dictionary
        assertEquals("android", reply["platform"])
        assertEquals(1, reply["contract"])
        assertEquals(Dictionary(), reply["sdk_versions"])
        val done = host.await("initialize_completed")
        assertEquals(true, done["ok"])
        assertEquals(APP_ID, done["app_id"])
        assertEquals("available", done["play_services_status"])
        assertEquals(true, host.call(F, "is_initialized"))
        assertEquals(APP_ID, host.call(F, "get_app_id"))
        // The first outcome is replayed: the second call's options are not applied.
        host.line("""$F initialize 2, {"analytics_collection_enabled": true}""")
        assertEquals(true, host.await("initialize_completed", 2)["ok"])
        host.line("$F log_event \"start\", {}")
        // Collection stays disabled from the first initialize, so nothing is logged.
        assertTrue(analyticsLog("Logging event").isEmpty())
    }

    @Test
    fun initializeWithoutSettingsIsMemoized() {
        val host = GodotHost.start()
        host.call(F, "attach", Dictionary())
        // Deleting the default app leaves no settings, so initialize fails as config_missing and
        // carries no play_services_status.
        FirebaseApp.getInstance().delete()
        host.line("$F initialize 1, {}")
        val failed = host.await("initialize_completed")
        assertEquals(false, failed["ok"])
        assertEquals("config_missing", failed["error_code"])
        assertFalse(failed.containsKey("play_services_status"))
        // Settings present now: the memoized failure still answers.
        FirebaseApp.initializeApp(host.activity, project("godot-host-example"))
        host.line("$F initialize 2, {}")
        assertEquals("config_missing", host.await("initialize_completed", 2)["error_code"])
        assertEquals(false, host.call(F, "is_initialized"))
        // While not initialized, get_app_id answers with an empty string.
        assertEquals("", host.call(F, "get_app_id"))
        host.line("$F get_installation_id 3")
        assertEquals("not_initialized", host.await("get_installation_id_completed")["error_code"])
    }

    @Test
    fun installationAndAppInstanceIds() {
        val host = started()
        host.line("$F get_installation_id 2")
        host.line("$F get_app_instance_id 3")
        assertTrue((host.await("get_installation_id_completed")["installation_id"] as String).isNotEmpty())
        assertTrue((host.await("get_app_instance_id_completed")["app_instance_id"] as String).isNotEmpty())
        // Unknown keys only: setConsent is not called.
        host.line("""$F set_consent {"storage": false}""")
        assertTrue(analyticsLog("Setting consent").isEmpty())
        host.line("""$F set_consent {"analytics_storage": false, "ad_storage": true, "ad_user_data": 1}""")
        // The ad_user_data entry, whose value is 1, does not appear in the logged consent; only
        // the two Boolean keys do.
        assertEquals(listOf("Setting consent: {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=DENIED}"), analyticsLog("Setting consent"))
        host.line("$F get_app_instance_id 4")
        // After analytics_storage is denied, the app instance id is answered as unavailable.
        assertEquals("unavailable", host.await("get_app_instance_id_completed", 2)["error_code"])
    }

    @Test
    fun analyticsCommands() {
        val host = GodotHost.start()
        host.call(F, "attach", Dictionary())
        // Sent before initialize, this event is not logged; only level_up appears below.
        host.line("$F log_event \"early\", {}")
        host.line("$F initialize 1, {}")
        host.await("initialize_completed")
        // The Boolean and the nested dictionary are dropped; the int, the float and the string are
        // kept.
        host.line("""$F log_event "level_up", {"level": 7, "score": 12.5, "map": "forest", "hard": true, "bag": {}}""")
        // The empty name is not logged, the empty user id and property value are logged as null,
        // and once collection is off after_off is not logged.
        host.line("$F log_event \"\", {}")
        host.line("$F set_user_id \"\"")
        host.line("$F set_user_property \"map\", \"\"")
        host.line("$F set_analytics_collection_enabled false")
        host.line("$F log_event \"after_off\", {}")
        val logged = analyticsLog("Logging event")
        assertEquals(1, logged.size)
        for (part in listOf("name=level_up", "level=7", "score=12.5", "map=forest")) assertTrue(logged[0], part in logged[0])
        assertFalse(logged[0], "hard" in logged[0] || "bag" in logged[0])
        assertEquals(listOf("Setting user id: null"), analyticsLog("Setting user id"))
        assertEquals(listOf("Setting user property: map=null"), analyticsLog("Setting user property"))
        assertEquals(listOf("Setting app measurement enabled: false"), analyticsLog("Setting app measurement"))
    }

    @Test
    fun remoteConfigDefaultsFetchActivateThrottle() {
        val host = GodotHost.start()
        host.call(F, "attach", Dictionary())
        val before = host.call(F, "rc_get_info") as Dictionary
        // The defaults are no fetch yet, a 43 200 000 ms (12 hour) minimum interval and a 60 000
        // ms fetch timeout.
        assertEquals(listOf("no_fetch_yet", 43_200_000L, 60_000L),
            listOf(before["last_fetch_status"], before["minimum_fetch_interval_ms"], before["fetch_timeout_ms"]))
        host.line("$F rc_fetch 1, 0")
        assertEquals("not_initialized", host.await("rc_fetch_completed")["error_code"])
        host.line("$F initialize 1, {}")
        host.await("initialize_completed")
        // Before any fetch the key reads as an empty string.
        assertEquals("", host.call(F, "rc_get_value", "welcome_message"))
        host.line("""$F rc_configure {"minimum_fetch_interval_ms": 3600000, "fetch_timeout_ms": 1500}""")
        val configured = host.call(F, "rc_get_info") as Dictionary
        // The timeout goes through msToSeconds, which rounds up: 1 500 ms becomes 2 s and reads
        // back as 2 000 ms.
        assertEquals(listOf(3_600_000L, 2_000L), listOf(configured["minimum_fetch_interval_ms"], configured["fetch_timeout_ms"]))
        host.line("$F rc_fetch_and_activate 2")
        val fetched = host.await("rc_fetch_and_activate_completed")
        assertEquals(listOf(true, true, "success"), listOf(fetched["ok"], fetched["activated"], fetched["last_fetch_status"]))
        assertEquals("Welcome back!", host.call(F, "rc_get_value", "welcome_message"))
        val all = host.call(F, "rc_get_all") as Dictionary
        assertEquals("50", (all["values"] as Dictionary)["daily_reward"])
        assertEquals("remote", (all["sources"] as Dictionary)["daily_reward"])
        // The fetch comes within the configured hour, so it is throttled until the last fetch time
        // plus 3 600 000 ms.
        host.line("$F rc_fetch 3, -1")
        val throttled = host.await("rc_fetch_completed", 2)
        assertEquals(listOf(false, "throttled", "throttled"),
            listOf(throttled["ok"], throttled["error_code"], throttled["last_fetch_status"]))
        assertEquals(fetched["fetch_time_ms"] as Long + 3_600_000L, throttled["throttled_until_ms"])
        // An interval of 0 skips the throttle; the fetched values are not yet active, so activated
        // is false.
        host.line("$F rc_fetch 4, 0")
        assertEquals(listOf(true, false), host.await("rc_fetch_completed", 3).let { listOf(it["ok"], it["activated"]) })
        // The first activate applies the values fetched by request 4; the second has nothing new
        // and answers false.
        host.line("$F rc_activate 5")
        host.line("$F rc_activate 6")
        assertEquals(true, host.await("rc_activate_completed")["activated"])
        assertEquals(false, host.await("rc_activate_completed", 2)["activated"])
    }

    @Test
    fun failedFetchTasksAnswerNotOk() {
        val host = started()
        host.line("""$F rc_configure {"minimum_fetch_interval_ms": 0}""")
        host.line("$F rc_fetch_and_activate 2")
        assertEquals(true, host.await("rc_fetch_and_activate_completed")["ok"])
        // The fetch succeeds but activate cannot keep the values: the task fails.
        File(host.activity.filesDir, "remote_config_active.json").apply { delete(); mkdir() }
        host.line("$F rc_fetch_and_activate 3")
        val failed = host.await("rc_fetch_and_activate_completed", 2)
        assertEquals(listOf(false, false, "success", "network"),
            listOf(failed["ok"], failed["activated"], failed["last_fetch_status"], failed["error_code"]))
        assertTrue(failed["error_message"] as String, "FileNotFoundException" in failed["error_message"] as String)
        // A server without this project answers 404.
        host.restartFirebase(project("no-such-project"))
        host.line("$F rc_fetch 4, 0")
        val missing = host.await("rc_fetch_completed")
        // An unknown project answers 404, reported as an internal failure with failure_reason
        // error.
        assertEquals(listOf(false, "failure", "error", "internal", 404),
            listOf(missing["ok"], missing["last_fetch_status"], missing["failure_reason"], missing["error_code"], missing["native_code"]))
    }

    @Test
    fun singleFlightFetchAndWatchdog() {
        val host = GodotHost.start()
        host.call(F, "attach", Dictionary())
        host.restartFirebase(project("slow-project"))
        host.line("$F initialize 1, {}")
        host.await("initialize_completed")
        // A 0 s fetch timeout leaves the watchdog its 5 s margin; this server answers after 5.6 s.
        host.line("""$F rc_configure {"fetch_timeout_ms": 0}""")
        host.line("$F rc_fetch 2, 0")
        host.line("$F rc_fetch 3, 0")
        val busy = host.await("rc_fetch_completed")
        // Request 3 is refused at once while request 2 is still pending.
        assertEquals(listOf(3L, "already_in_progress", "pending"), listOf(busy["request_id"], busy["error_code"], busy["last_fetch_status"]))
        assertEquals("pending", (host.call(F, "rc_get_info") as Dictionary)["last_fetch_status"])
        val timedOut = host.await("rc_fetch_completed", 2)
        assertEquals(listOf(2L, "timeout", "failure", "no answer after 5000 ms"),
            listOf(timedOut["request_id"], timedOut["error_code"], timedOut["last_fetch_status"], timedOut["error_message"]))
        // One more second takes the host past 5.6 s, so the late answer has arrived and been
        // dropped.
        host.advance(1_000)
        // The late answer is dropped; the guard is free again.
        assertEquals(2, host.events("rc_fetch_completed").size)
        assertEquals("failure", (host.call(F, "rc_get_info") as Dictionary)["last_fetch_status"])
        host.line("$F rc_fetch 4, 0")
        host.advance(50)
        // The new fetch is accepted and pending, so the guard was released by the timeout.
        assertEquals("pending", (host.call(F, "rc_get_info") as Dictionary)["last_fetch_status"])
    }

    @Test
    fun crashlyticsReportsAndTestCrash() {
        val host = GodotHost.start()
        host.call(F, "attach", Dictionary())
        val dir = File(host.activity.filesDir, "crashlytics")
        // Reports are read back as files from the sent and unsent folders under
        // filesDir/crashlytics.
        fun reports(kind: String) = File(dir, kind).listFiles()!!.map { it.readText() }
        // Crashlytics works before initialize.
        host.line("$F crashlytics_log \"boss fight\"")
        host.line("$F crashlytics_set_custom_key \"map\", \"forest\"")
        host.line("$F crashlytics_set_user_id \"p1\"")
        // The "junk" frame is skipped and the frame with only a line of 3.9 becomes "at .(:3)",
        // with empty file and function and the line truncated.
        host.line("""$F crashlytics_record_error {"name": "ScriptError", "reason": "null instance", "frames": [{"file": "res://player.gd", "function": "jump", "line": 42}, "junk", {"line": 3.9}]}""")
        host.line("""$F crashlytics_record_error {"reason": "no name"}""")
        // The error without a name left no report, so sent holds exactly one file.
        val sent = reports("sent").single()
        for (part in listOf("ScriptError: null instance", "at res://player.gd.jump(res://player.gd:42)",
            "at .(:3)", "log: boss fight", "keys={map=forest}", "user=p1")) assertTrue(sent, part in sent)
        // With collection off, the next report stays in unsent until
        // crashlytics_send_unsent_reports moves it, leaving two in sent.
        host.line("$F crashlytics_set_collection_enabled false")
        host.line("""$F crashlytics_record_error {"name": "Second"}""")
        assertEquals(1, reports("unsent").size)
        host.line("$F crashlytics_send_unsent_reports")
        assertEquals(listOf(0, 2), listOf(reports("unsent").size, reports("sent").size))
        assertEquals(false, host.call(F, "crashlytics_did_crash_on_previous_execution"))
        // Not a debug run: no crash.
        host.line("$F crashlytics_test_crash")
        host.call(F, "attach", Dictionary().apply { put("debug", true) })
        val crash = assertThrows(RuntimeException::class.java) { host.line("$F crashlytics_test_crash") }
        assertEquals("AlfredFirebase test crash", crash.message)
        // The system hands the main thread's crash to the default handler; the next run sees it.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, crash)
        host.restartFirebase()
        val next = started()
        assertEquals(true, next.call(F, "crashlytics_did_crash_on_previous_execution"))
    }

    @Test
    fun messagingTokenTopicsMessagesAndOpens() {
        // A launch intent with message extras stands for opening the app from a notification; only
        // the string-valued extras appear in data, so sent_time and count do not.
        val launch = Intent().putExtra("google.message_id", "m1").putExtra("from", "sender")
            .putExtra("google.sent_time", 1000L).putExtra("reward", "gems").putExtra("count", 3)
        val host = started(launch)
        // FCM pushes a token before messaging_start: it is held.
        Robolectric.buildService(AlfredMessagingService::class.java,
            Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "pushed")).create().startCommand(0, 1)
        host.line("$F messaging_get_token 2")
        assertEquals("messaging_not_started", host.await("messaging_get_token_completed")["error_code"])
        assertTrue(host.events("messaging_token_received").isEmpty() && host.events("messaging_notification_opened").isEmpty())
        host.line("$F messaging_start {}")
        val token = host.await("messaging_token_received", 2)["token"] as String
        // On start the held token comes first, then the open from the launch intent, then the
        // freshly fetched token.
        assertEquals(listOf("messaging_token_received", "messaging_notification_opened", "messaging_token_received"),
            host.events().map { it.name }.filter { it.startsWith("messaging_t") || it.startsWith("messaging_n") })
        assertEquals("pushed", host.await("messaging_token_received")["token"])
        val opened = host.await("messaging_notification_opened")
        assertEquals(listOf("m1", "sender", 1000L), listOf(opened["message_id"], opened["from"], opened["sent_time_ms"]))
        assertEquals(setOf("google.message_id", "from", "reward"), (opened["data"] as Dictionary).keys)
        host.line("$F messaging_get_token 3")
        assertEquals(token, host.await("messaging_get_token_completed", 2)["token"])
        host.line("$F messaging_subscribe 4, \"news\"")
        assertEquals("news", host.await("messaging_subscribe_completed")["topic"])
        host.line("$F messaging_subscribe 5, \"bad topic!\"")
        host.line("$F messaging_subscribe 6, \"\"")
        assertEquals("invalid_argument", host.await("messaging_subscribe_completed", 2)["error_code"])
        assertEquals("empty topic", host.await("messaging_subscribe_completed", 3)["error_message"])
        host.line("$F messaging_unsubscribe 7, \"news\"")
        assertEquals(true, host.await("messaging_unsubscribe_completed")["ok"])
        // The service line delivers a MESSAGING_EVENT; gcm.notification.title becomes title and is
        // not in data, a missing from becomes "", a missing sent time is 0 and the missing body is
        // null.
        host.line("""service com.google.firebase.MESSAGING_EVENT {"google.message_id": "m2", "gcm.notification.title": "Gift", "gift": "chest"}""")
        val message = host.await("messaging_message_received")
        assertEquals(listOf("m2", "", "Gift", 0L), listOf(message["message_id"], message["from"], message["title"], message["sent_time_ms"]))
        assertEquals(Dictionary().apply { put("gift", "chest") }, message["data"])
        assertNull(message["body"])
        // In the background a message is not reported; a resume does not report the open again.
        val background = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(host.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(background))
        host.line("""service com.google.firebase.MESSAGING_EVENT {"google.message_id": "m3"}""")
        host.line("pause")
        host.line("resume")
        // iOS only: nothing happens.
        host.line("$F messaging_set_apns_token \"00ff\"")
        host.line("""$F messaging_report_notification {"k": "v"}, true""")
        val count = host.events().size
        host.advance(200)
        assertEquals(count, host.events().size)
        assertEquals(1, host.events("messaging_message_received").size)
        assertEquals(1, host.events("messaging_notification_opened").size)
    }

    @Test
    fun mappingRules() {
        val m = FirebaseMapping
        // Long, Int, Short and Byte map to 'l', Double and Float to 'd', String to 's', and
        // Boolean, null, arrays and Dictionary are not accepted.
        assertEquals("llllddsxxxx", listOf<Any?>(1L, 1, 1.toShort(), 1.toByte(), 1.0, 1f, "s", true, null, arrayOf(1), Dictionary())
            .map { m.paramKind(it).let { k -> if (k == m.NOT_ACCEPTED) 'x' else k } }.joinToString(""))
        // 0 to 3 map to the first four names, 9 to invalid, 18 to updating and any other value to
        // unknown.
        assertEquals(listOf("available", "missing", "version_update_required", "disabled", "invalid", "updating", "unknown"),
            listOf(0, 1, 2, 3, 9, 18, 99).map { m.playServicesStatus(it) })
        // -1 is success, 0 no_fetch_yet, 1 failure, 2 throttled, and any other value failure.
        assertEquals(listOf("success", "no_fetch_yet", "failure", "throttled", "failure"),
            listOf(-1, 0, 1, 2, 7).map { m.fetchStatus(it) })
        // A true first flag gives pending whatever the second is; otherwise a true second flag
        // gives failure, and two false flags give success.
        assertEquals(listOf("pending", "failure", "success"),
            listOf(m.infoStatus(true, true, -1), m.infoStatus(false, true, -1), m.infoStatus(false, false, -1)))
        assertEquals(listOf("error", "throttled", null), listOf("failure", "throttled", "pending").map { m.failureReason(it) })
        // Milliseconds round up to whole seconds and negatives become 0: 1 000 gives 1, 1 001
        // gives 2.
        assertEquals(listOf(0L, 0L, 1L, 1L, 2L), listOf(-5L, 0L, 1L, 1000L, 1001L).map { m.msToSeconds(it) })
        assertEquals(0, m.stackTrace(null).size)
        val frames = m.stackTrace(arrayOf(
            Dictionary().apply { put("file", "res://a.gd"); put("function", "f"); put("line", 12L) }, "junk", Dictionary()))
        assertEquals(listOf(StackTraceElement("res://a.gd", "f", "res://a.gd", 12), StackTraceElement("", "", "", 0)), frames.toList())
    }
}
