/*
 * Exercises the AppsFlyer bridge through a GodotHost and checks each call against the state that
 * AppsFlyerLib.getInstance() exposes: dev key, host, launch count, logged events, ad revenue,
 * consent, tokens and the pending start request. setUp resets that instance and attaches a fresh
 * host, so each test must send configure and start again before it can use them. Some tests take
 * lib.pendingRequest or lib.deepLinkListener and fire SDK callbacks by hand, and they advance the
 * main looper to time the delayed link hand-off and the start timeout.
 */
package com.cydanix.alfred.appsflyer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.AFAdRevenueData
import com.appsflyer.share.MediationNetwork
import com.appsflyer.share.deeplink.DeepLink
import com.appsflyer.share.deeplink.DeepLinkResult
import com.cydanix.alfred.example.GodotHost
import java.time.Duration
import org.godotengine.godot.Dictionary
import org.json.JSONObject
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
class AlfredAppsFlyerPluginTest {
    private val af = "AlfredAppsFlyer"
    private lateinit var host: GodotHost
    /**
     * A getter rather than a stored value, so after AppsFlyerLib.reset() it reads the instance
     * that is current at that moment.
     */
    private val lib get() = AppsFlyerLib.getInstance()

    @Before
    fun setUp() {
        // The reset comes first so that no dev key, launch count or listener from an earlier test
        // carries over to the new host.
        AppsFlyerLib.reset()
        host = attachedHost()
    }

    /**
     * Attaches with an empty handshake so that later calls and events go through an attached
     * bridge.
     */
    private fun attachedHost() = GodotHost.start().also { it.call(af, "attach", Dictionary()) }

    private fun dict(vararg pairs: Pair<String, Any?>) = Dictionary().apply { pairs.forEach { put(it.first, it.second) } }

    private fun configure(h: GodotHost = host) = h.call(af, "configure", dict("dev_key" to "key1"))

    private fun start(h: GodotHost = host) {
        h.call(af, "start")
        // The idle lets main-looper work posted by start run, so the started answer is there
        // before the test reads it.
        h.idle()
    }

    /**
     * Advances Robolectric's main looper by ms and runs the tasks that fall due in that span.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Events carry the SDK's data as a JSON string under "data", which is parsed here.
     */
    private fun data(event: String) = JSONObject(host.last(event)!!["data"] as String)

    @Test
    fun attachReportsTheSdkVersion() {
        val reply = host.call(af, "attach", Dictionary()) as Dictionary
        assertEquals(2, reply["contract"])
        assertEquals(lib.sdkVersion, (reply["sdk_versions"] as Dictionary)["appsflyer"])
    }

    @Test
    fun configureInitializesTheSdkOnce() {
        host.call(af, "set_host", "", "")
        // An empty prefix and name leave the host unset.
        assertNull(lib.host)
        host.call(af, "set_host", "af", "example.com")
        assertEquals("af.example.com", lib.host)
        host.call(af, "configure", dict("debug" to true))
        // configure without a dev_key leaves the plugin unconfigured and the id empty.
        assertEquals(false, host.call(af, "is_configured"))
        assertEquals("", host.call(af, "get_appsflyer_id"))

        host.call(af, "configure", dict("dev_key" to "key1", "debug" to true, "tcf_data_collection" to false))
        assertEquals(true, host.call(af, "is_configured"))
        assertEquals("key1", lib.devKey)
        assertTrue(lib.debugLog)
        assertFalse(lib.tcfDataCollection)
        val id = host.call(af, "get_appsflyer_id") as String
        assertEquals(lib.getAppsFlyerUID(host.activity), id)
        assertTrue(id.isNotEmpty())
        // A second configure is ignored, so the dev key stays key1.
        host.call(af, "configure", dict("dev_key" to "key2"))
        assertEquals("key1", lib.devKey)
    }

    @Test
    fun startAnswersStartedOnceAfterConfigure() {
        start()
        // start before configure still answers, with not_initialized.
        assertEquals("not_initialized", host.last("started")!!["error_code"])
        assertEquals(false, host.call(af, "is_started"))
        configure()
        start()
        assertEquals(true, host.last("started")!!["ok"])
        assertEquals(true, host.call(af, "is_started"))
        start()
        // The third start, made while already started, sends no event and launches nothing: two
        // events in all (not_initialized, then ok) and one launch.
        assertEquals(2, host.events("started").size)
        assertEquals(1, lib.launches)
    }

    @Test
    fun conversionDataArrivesForTheInstall() {
        configure()
        start()
        assertEquals(true, host.last("conversion_data_received")!!["ok"])
        assertEquals("Organic", data("conversion_data_received").getString("af_status"))
    }

    @Test
    fun aLinkIntentSeenOnResumeIsHandedToTheSdk() {
        configure()
        start()
        host.line("pause")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.onelink.me/AbCd?deep_link_value=level7"))
        host.activity.intent = link
        host.line("resume")
        // The link is handed over 2 000 ms after resume: there is nothing at 1 999 ms and the
        // attribution arrives at 2 000.
        pass(1999)
        assertNull(host.last("app_open_attribution_received"))
        pass(1)
        assertEquals(true, host.last("app_open_attribution_received")!!["ok"])
        assertEquals("level7", data("app_open_attribution_received").getString("deep_link_value"))
        // The hand-off marks the intent with an af_consumed extra.
        assertTrue(link.hasExtra("af_consumed"))

        // A link relaunched from Recents is marked and not handed over again.
        host.line("pause")
        val old = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.onelink.me/AbCd?deep_link_value=old"))
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        host.activity.intent = old
        host.line("resume")
        // An intent flagged FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is marked as consumed but gives no
        // second attribution, even after the full 2 s.
        pass(2000)
        assertEquals(1, host.events("app_open_attribution_received").size)
        assertTrue(old.hasExtra("af_consumed"))
    }

    @Test
    fun logEventSendsOnlyStringValuesAfterConfigure() {
        host.call(af, "log_event", "level", dict("a" to "x"))
        configure()
        host.call(af, "log_event", "", dict("a" to "x"))
        // Neither the call made before configure nor the empty event name reaches the SDK.
        assertTrue(lib.events.isEmpty())
        host.call(af, "log_event", "level", dict("a" to "x", "n" to 1L))
        assertEquals("level", lib.events.single()[0])
        // Only String values pass, so the Long n is dropped from the map.
        assertEquals(mapOf("a" to "x"), lib.events.single()[1])
    }

    @Test
    fun logAdRevenueMapsTheMediationNetworkAndNeedsEveryField() {
        val known = dict("monetization_network" to "admob", "mediation_network" to "google_admob", "currency" to "USD", "revenue" to 3L)
        host.call(af, "log_ad_revenue", known)
        configure()
        host.call(af, "log_ad_revenue", known)
        host.call(af, "log_ad_revenue", dict("monetization_network" to "acme", "mediation_network" to "acme_mediation",
            "currency" to "EUR", "revenue" to 0.5, "additional_parameters" to dict("placement" to "menu", "n" to 1L)))
        host.call(af, "log_ad_revenue", dict("monetization_network" to "admob", "mediation_network" to "google_admob", "revenue" to 1.0))
        // Two of the four calls reach the SDK; the one before configure and the one without a
        // currency are refused.
        assertEquals(2, lib.adRevenues.size)
        val (first, second) = lib.adRevenues.map { it[0] as AFAdRevenueData }
        assertEquals(MediationNetwork.GOOGLE_ADMOB, first.mediationNetwork)
        // The Long revenue 3 arrives as the double 3.0.
        assertEquals(3.0, first.revenue, 0.0)
        assertEquals(MediationNetwork.CUSTOM_MEDIATION, second.mediationNetwork)
        // An unknown mediation network maps to CUSTOM_MEDIATION, and additional_parameters keeps
        // only its string values.
        assertEquals(mapOf("placement" to "menu"), lib.adRevenues[1][1])
    }

    @Test
    fun consentAndTcfGoToTheSdk() {
        host.call(af, "set_consent_data", dict("is_user_subject_to_gdpr" to true, "has_consent_for_data_usage" to false,
            "has_consent_for_ads_personalization" to "yes"))
        val consent = lib.consent
        // Booleans pass through, while the string "yes" and the keys that are absent become null.
        assertEquals(listOf(true, false, null, null), listOf(consent.isUserSubjectToGDPR, consent.hasConsentForDataUsage,
            consent.hasConsentForAdsPersonalization, consent.hasConsentForAdStorage))
        host.call(af, "enable_tcf_data_collection", true)
        assertTrue(lib.tcfDataCollection)
    }

    @Test
    fun anUninstallTokenIsHeldUntilStart() {
        host.call(af, "register_uninstall_token", "t1")
        configure()
        // configure alone does not forward the held token; start sends it, and once started a new
        // token goes straight through.
        assertNull(lib.uninstallToken)
        start()
        assertEquals("t1", lib.uninstallToken)
        host.call(af, "register_uninstall_token", "t2")
        assertEquals("t2", lib.uninstallToken)
    }

    @Test
    fun aOneLinkIdIsHeldUntilConfigure() {
        host.call(af, "set_app_invite_one_link_id", "id1")
        assertNull(lib.oneLinkId)
        configure()
        // Here the held id is forwarded at configure, and after that each new id goes through at
        // once.
        assertEquals("id1", lib.oneLinkId)
        host.call(af, "set_app_invite_one_link_id", "id2")
        assertEquals("id2", lib.oneLinkId)
    }

    @Test
    fun sdkErrorCodesMapToErrorCodes() {
        for ((code, expected) in listOf(10 to "timeout", 40 to "network", 41 to "invalid_dev_key", 7 to "internal")) {
            AppsFlyerLib.reset()
            val h = attachedHost()
            configure(h)
            h.call(af, "start")
            // Takes the request and clears it so the test can answer it by hand with each SDK
            // error code.
            val request = lib.pendingRequest
            lib.pendingRequest = null
            request.onError(code, "failed $code")
            val started = h.last("started")!!
            // Codes 10, 40 and 41 get their own names, while 7 falls to internal; the message and
            // the native code are passed on unchanged.
            assertEquals(listOf(expected, "failed $code", code), listOf(started["error_code"], started["error_message"], started["native_code"]))
        }
    }

    @Test
    fun linkResultsBeforeStartAreHeldUpToEight() {
        configure()
        // Nine links arrive before start, but only the eight newest are held, so n=1 is dropped.
        for (n in 1..9) lib.deepLinkListener.onDeepLinking(DeepLinkResult(DeepLink(JSONObject().put("n", n), false), null))
        assertNull(host.last("app_open_attribution_received"))
        start()
        val held = host.events("app_open_attribution_received").map { JSONObject(it.payload["data"] as String).getInt("n") }
        assertEquals((2..9).toList(), held)

        // After start: a deferred link and a link not found send nothing; an error is sent as such.
        lib.deepLinkListener.onDeepLinking(DeepLinkResult(DeepLink(null, true), null))
        lib.deepLinkListener.onDeepLinking(DeepLinkResult(null, null))
        // The count stays at 8 after both of these.
        assertEquals(8, host.events("app_open_attribution_received").size)
        lib.deepLinkListener.onDeepLinking(DeepLinkResult(null, DeepLinkResult.Error.UNEXPECTED))
        // An error is sent with ok false and the error's enum name as data.
        assertEquals(listOf(false, "UNEXPECTED"), host.last("app_open_attribution_received")!!.let { listOf(it["ok"], it["data"]) })
    }

    @Test
    fun anUnansweredStartTimesOutAfterSixtySeconds() {
        configure()
        host.call(af, "start")
        val request = lib.pendingRequest
        lib.pendingRequest = null
        // Nothing is sent at 59 999 ms, and the timeout answer comes at 60 000.
        pass(59_999)
        assertNull(host.last("started"))
        pass(1)
        assertEquals("timeout", host.last("started")!!["error_code"])
        // A late success after the timeout adds no second started event.
        request.onSuccess()
        assertEquals(1, host.events("started").size)
    }
}
