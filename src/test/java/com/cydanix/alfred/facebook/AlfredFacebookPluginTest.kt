/*
 * Runs the AlfredFacebook plugin inside a Robolectric GodotHost, calling its methods by name and
 * reading the events it emits, matched by request_id. FacebookSdk and AppEventsLogger here expose
 * fields such as pending, pendingInitialize and dataProcessingOptions, which the tests read or set
 * directly. Each test starts from a reset SDK and a freshly attached plugin; answers that come
 * later only appear after host.idle or after pass moves the main looper's clock. The tests cover
 * shared initialization and its timeout, event logging, settings, login through activity results,
 * graph requests and how event parameters are converted.
 */
package com.cydanix.alfred.facebook

import android.os.Looper
import com.cydanix.alfred.example.GodotHost
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import java.time.Duration
import org.godotengine.godot.Dictionary
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlfredFacebookPluginTest {
    private val fb = "AlfredFacebook"
    /**
     * The request code the login activity is started with; the activity_result lines reuse it so
     * the result is routed to the login.
     */
    private val login = LoginManager.LOGIN_REQUEST_CODE
    private lateinit var host: GodotHost

    @Before
    fun setUp() {
        // Clears SDK state a previous test left behind before the host starts.
        FacebookSdk.reset()
        host = GodotHost.start()
        host.call(fb, "attach", Dictionary())
    }

    private fun dict(vararg pairs: Pair<String, Any?>) = Dictionary().apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * initialize and login both idle the host after the call, so the queued answer is emitted
     * before the test asserts on it.
     */
    private fun initialize(id: Long = 1L, options: Dictionary = Dictionary()) {
        host.call(fb, "initialize", id, options)
        host.idle()
    }

    private fun login(id: Long, vararg permissions: String) {
        host.call(fb, "login", id, arrayOf(*permissions))
        host.idle()
    }

    /**
     * Moves the Robolectric main looper clock forward by ms, running anything posted with a delay
     * that falls due in that time.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * single fails unless exactly one event of that name carries the id.
     */
    private fun answer(event: String, id: Long) = host.events(event).single { it.payload["request_id"] == id }.payload

    private fun code(event: String, id: Long) = answer(event, id)["error_code"]

    @Test
    fun attachReportsTheSdkVersion() {
        val reply = host.call(fb, "attach", Dictionary()) as Dictionary
        assertEquals(FacebookSdk.getSdkVersion(), (reply["sdk_versions"] as Dictionary)["facebook"])
    }

    @Test
    fun initializeAnswersEveryCallerFromOneInitialization() {
        assertEquals(false, host.call(fb, "is_initialized"))
        // Both calls are made before idling, so they share one initialization; the first caller's
        // options set auto_log_app_events_enabled, and all three answers report false.
        host.call(fb, "initialize", 1L, dict("auto_log_app_events_enabled" to false))
        host.call(fb, "initialize", 2L, Dictionary())
        host.idle()
        initialize(3L)
        for (id in 1L..3L) {
            val done = answer("initialize_completed", id)
            assertEquals(listOf(true, "100000000000001", false), listOf(done["ok"], done["app_id"], done["auto_log_app_events_enabled"]))
        }
        assertEquals(true, host.call(fb, "is_initialized"))
    }

    @Test
    fun initializeWithoutTheMetaDataFailsAsConfigMissing() {
        val app = shadowOf(host.activity.packageManager).getInternalMutablePackageInfo(host.activity.packageName).applicationInfo
        // Removing the client token from the application meta-data makes initialize fail.
        app!!.metaData.remove("com.facebook.sdk.ClientToken")
        initialize()
        assertEquals("config_missing", code("initialize_completed", 1L))
        assertEquals(false, host.call(fb, "is_initialized"))
    }

    @Test
    fun appEventsAreLoggedAfterInitialize() {
        // These calls come before initialize and reach nothing, so pending stays empty.
        host.call(fb, "activate_app")
        host.call(fb, "log_event", "level", Dictionary())
        assertTrue(AppEventsLogger.pending.isEmpty())
        initialize()
        host.call(fb, "activate_app")
        host.call(fb, "log_event", "level", Dictionary())
        // An event with an empty name is not logged, so only three events are pending.
        host.call(fb, "log_event", "", Dictionary())
        host.call(fb, "log_event_with_value", "purchase", 4.99, dict("currency" to "USD"))
        val events = AppEventsLogger.pending
        assertEquals(listOf("fb_mobile_activate_app", "level", "purchase"), events.map { it.name })
        assertEquals(4.99, events[2].valueToSum!!, 0.0)
        assertEquals("USD", events[2].parameters.getString("currency"))
        host.call(fb, "flush")
        assertTrue(AppEventsLogger.pending.isEmpty())
    }

    @Test
    fun settingsGoToTheSdk() {
        host.call(fb, "set_auto_log_app_events_enabled", false)
        host.call(fb, "set_advertiser_id_collection_enabled", false)
        // The arguments are the options, then country 1 and state 1000, which come back as ints.
        host.call(fb, "set_data_processing_options", arrayOf("LDU"), 1L, 1000L)
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled())
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled())
        assertArrayEquals(arrayOf("LDU"), FacebookSdk.dataProcessingOptions)
        assertEquals(listOf(1, 1000), listOf(FacebookSdk.dataProcessingCountry, FacebookSdk.dataProcessingState))
    }

    @Test
    fun loginSignsInThroughTheActivityResult() {
        login(1L, "public_profile")
        assertEquals("not_initialized", code("login_completed", 1L))
        initialize()
        login(2L, "public_profile", "email")
        assertEquals(login, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
        // -1 is Activity.RESULT_OK, which completes the login; 0, used in the cancel tests, is
        // RESULT_CANCELED.
        host.line("activity_result $login -1")
        val done = answer("login_completed", 2L)
        assertEquals(true, done["ok"])
        assertArrayEquals(arrayOf("public_profile", "email"), done["granted_permissions"] as Array<*>)
        assertTrue(done["expires_at_ms"] as Long > System.currentTimeMillis())
        assertEquals(true, host.call(fb, "is_logged_in"))
        assertEquals(done["user_id"], (host.call(fb, "get_login_info") as Dictionary)["user_id"])

        host.call(fb, "logout")
        assertEquals(false, host.call(fb, "is_logged_in"))
        assertEquals(false, (host.call(fb, "get_login_info") as Dictionary)["logged_in"])
    }

    @Test
    fun aCancelledLoginAnswersCancelled() {
        initialize()
        login(2L, "public_profile")
        host.line("activity_result $login 0")
        assertEquals("cancelled", code("login_completed", 2L))
        assertEquals(false, host.call(fb, "is_logged_in"))
    }

    @Test
    fun graphRequestsNeedASignedInUserAndAKnownMethod() {
        // The requests run in order: 1 before initialize, 2 initialized but signed out, 4 after a
        // successful login, 5 with a lowercase method refused as invalid_argument, and 6 on a path
        // that fails with graph_failed and native_code 100.
        host.call(fb, "graph_request", 1L, "me", "GET", Dictionary())
        initialize()
        host.call(fb, "graph_request", 2L, "me", "GET", Dictionary())
        login(3L, "public_profile")
        host.line("activity_result $login -1")
        host.call(fb, "graph_request", 4L, "me", "GET", dict("fields" to "id"))
        host.call(fb, "graph_request", 5L, "me", "get", Dictionary())
        host.call(fb, "graph_request", 6L, "me/albums", "GET", Dictionary())
        // One idle delivers every answer still queued.
        host.idle()
        assertEquals("not_initialized", code("graph_request_completed", 1L))
        assertEquals("not_logged_in", code("graph_request_completed", 2L))
        // data holds a JSON string, and its id must be the user_id the login reported.
        val me = JSONObject(answer("graph_request_completed", 4L)["data"] as String)
        assertEquals(answer("login_completed", 3L)["user_id"], me.getString("id"))
        assertEquals("invalid_argument", code("graph_request_completed", 5L))
        assertEquals("graph_failed", code("graph_request_completed", 6L))
        assertEquals(100, answer("graph_request_completed", 6L)["native_code"])
    }

    @Test
    fun eventParamsBecomeABundleOfStringsAndNumbers() {
        initialize()
        // Only strings and numbers survive: the Boolean and the array are dropped, Long, Int and
        // Double keep their types, and the Float 2.5f comes back as the Double 2.5.
        host.call(fb, "log_event", "mixed", dict("s" to "x", "l" to 2L, "i" to 3, "d" to 1.5, "f" to 2.5f, "b" to true, "a" to arrayOf("z")))
        host.call(fb, "log_event", "dropped", dict("b" to true))
        val (mixed, dropped) = AppEventsLogger.pending
        val bundle = mixed.parameters
        assertEquals(setOf("s", "l", "i", "d", "f"), bundle.keySet())
        assertEquals(listOf("x", 2L, 3, 1.5, 2.5), listOf("s", "l", "i", "d", "f").map { bundle.get(it) })
        // An event whose every parameter is dropped gets null parameters, not an empty bundle.
        assertNull(dropped.parameters)
    }

    @Test
    fun anUnansweredInitializeTimesOutAfterTenSecondsAndStaysFailed() {
        host.call(fb, "initialize", 1L, Dictionary())
        // Taking the SDK's pending initialize callback and clearing it means the SDK never answers
        // on its own, so only the plugin's timer can.
        val report = FacebookSdk.pendingInitialize
        FacebookSdk.pendingInitialize = null
        host.call(fb, "initialize", 2L, Dictionary())
        // At 9 999 ms nothing has answered; one more millisecond reaches 10 000 ms and both
        // waiting callers get a timeout.
        pass(9_999)
        assertTrue(host.events("initialize_completed").isEmpty())
        pass(1)
        // A call made after the timeout gets the same timeout failure, so the failure is kept, not
        // retried.
        initialize(3L)
        assertEquals(listOf("timeout", "timeout", "timeout"), (1L..3L).map { code("initialize_completed", it) })
        // The late SDK callback adds no event and does not mark the plugin initialized.
        report.onInitialized()
        assertEquals(3, host.events("initialize_completed").size)
        assertEquals(false, host.call(fb, "is_initialized"))
    }

    @Test
    fun oneLoginAtATimeAndAResumeWithoutResultCancelsAfterThreeSeconds() {
        initialize()
        login(2L, "public_profile")
        login(3L, "public_profile")
        assertEquals("already_in_progress", code("login_completed", 3L))
        // A pause and resume with no activity result starts a 3 s grace period, after which the
        // waiting login is cancelled.
        host.line("pause")
        host.line("resume")
        pass(2_999)
        assertTrue(host.events("login_completed").none { it.payload["request_id"] == 2L })
        pass(1)
        assertEquals("cancelled", code("login_completed", 2L))

        // A login started during the grace period of an earlier one is left alone.
        login(4L, "public_profile")
        host.line("pause")
        host.line("resume")
        pass(1_000)
        host.line("activity_result $login -1")
        login(5L, "public_profile")
        pass(2_000)
        assertEquals(true, answer("login_completed", 4L)["ok"])
        assertTrue(host.events("login_completed").none { it.payload["request_id"] == 5L })
        host.line("activity_result $login 0")
        assertEquals("cancelled", code("login_completed", 5L))
    }
}
