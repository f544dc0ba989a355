/*
 * Tests the consent bridge through a GodotHost: UMP consent, the fixed ATT answers, the
 * advertising id and the IAB strings. ask makes each async call, idles the host and returns the
 * matching _completed payload after checking its request id, and update wraps
 * ump_request_info_update with a debug geography. Consent state carries across calls, so order
 * matters: an update comes before loading or showing a form, and ump_reset returns the plugin to
 * uninitialized. until polls in 10 ms steps for work that ends later than one idle.
 */
package com.cydanix.alfred.consent

import android.content.Context
import android.net.ConnectivityManager
import com.cydanix.alfred.example.GodotHost
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlfredConsentPluginTest {
    private lateinit var host: GodotHost

    @Before
    fun start() {
        host = GodotHost.start()
    }

    /**
     * debug defaults to true; the geography test attaches with false to check the test-device
     * rule.
     */
    private fun attach(debug: Boolean = true) = host.call(P, "attach", dict("debug" to debug)) as Dictionary

    private fun dict(vararg pairs: Pair<String, Any?>) = Dictionary().apply { pairs.forEach { put(it.first, it.second) } }

    /** Calls an async [method] with request id [id] and returns its `_completed` payload. */
    private fun ask(method: String, id: Long, vararg args: Any?): Dictionary {
        host.call(P, method, id, *args)
        host.idle()
        // The !! fails the test if nothing answered within one idle, and checking request_id
        // guards against reading an older answer.
        val answer = host.last("${method}_completed")!!
        assertEquals(id, answer["request_id"])
        return answer
    }

    private fun update(id: Long, geography: String, vararg more: Pair<String, Any?>) =
        ask("ump_request_info_update", id, dict("debug_geography" to geography, *more))

    @Suppress("UNCHECKED_CAST")
    private fun status(answer: Dictionary) = answer["status"] as Map<String, Any?>

    private fun until(check: () -> Boolean) {
        // Polls up to 500 times in 10 ms steps, about 5 s of simulated time, before failing.
        repeat(500) { if (check()) return; host.advance(10) }
        throw AssertionError("no answer in time")
    }

    private fun iabStrings() = host.call(P, "iab_get_strings") as Dictionary

    /**
     * The app's default SharedPreferences file, which holds IAB keys such as IABUSPrivacy_String.
     */
    private fun defaultPrefs() = host.activity.getSharedPreferences(
        "${host.activity.packageName}_preferences", Context.MODE_PRIVATE)

    @Test
    fun attachReportsTheUmpVersion() {
        val reply = attach()
        assertEquals("android", reply["platform"])
        assertEquals("4.0.0", (reply["sdk_versions"] as Dictionary)["ump"])
    }

    @Test
    fun requestInfoUpdateFollowsTheGeographyAndRefusesBadOptions() {
        attach(debug = false)
        // Outside a debug build the geography only counts with test devices.
        assertEquals("not_required", status(update(1, "eea"))["consent_status"])
        val eea = status(update(2, "eea", "test_device_hashed_ids" to arrayOf("hash")))
        assertEquals("required", eea["consent_status"])
        assertEquals(false, eea["can_request_ads"])
        assertEquals(true, eea["form_available"])
        attach()
        val other = status(update(3, "other"))
        assertEquals("not_required", other["consent_status"])
        assertEquals(true, other["can_request_ads"])
        assertEquals("not_required", other["privacy_options_requirement"])
        // An unknown geography is refused with invalid_argument.
        val bad = update(4, "moon")
        assertEquals("invalid_argument", bad["error_code"])
        assertEquals(false, bad["ok"])
    }

    @Test
    fun loadedFormIsShownOnceAndRecordsConsent() {
        attach()
        update(1, "eea")
        assertEquals(true, status(ask("ump_load_form", 2))["form_loaded"])
        val shown = ask("ump_show_form", 3)
        assertEquals(true, shown["ok"])
        assertEquals("obtained", status(shown)["consent_status"])
        assertEquals(true, status(shown)["can_request_ads"])
        // Showing uses up the loaded form, so a second show finds none.
        assertEquals("form_unavailable", ask("ump_show_form", 4)["error_code"])
        val strings = iabStrings()
        assertEquals(1L, strings["gdpr_applies"])
        // After consent the IAB strings hold gdpr_applies 1 and cmp_sdk_id 300.
        assertEquals(300L, strings["cmp_sdk_id"])
    }

    @Test
    fun loadAndShowShowsOnlyWhenRequired() {
        attach()
        update(1, "regulated_us_state")
        val first = ask("ump_load_and_show_form_if_required", 2)
        assertEquals(true, first["shown"])
        assertEquals("obtained", status(first)["consent_status"])
        // Consent stays obtained through a later update, so nothing is shown again.
        update(3, "regulated_us_state")
        assertEquals(false, ask("ump_load_and_show_form_if_required", 4)["shown"])
        update(5, "other")
        val other = ask("ump_load_and_show_form_if_required", 6)
        assertEquals(true, other["ok"])
        // Outside a regulated geography nothing is shown, but the call still succeeds.
        assertEquals(false, other["shown"])
    }

    @Test
    fun privacyOptionsFormOnlyWhereRequired() {
        attach()
        update(1, "other")
        // The privacy options form is unavailable for "other" and available for "eea".
        assertEquals("form_unavailable", ask("ump_show_privacy_options_form", 2)["error_code"])
        update(3, "eea")
        assertEquals(true, ask("ump_show_privacy_options_form", 4)["ok"])
    }

    @Test
    fun statusAndResetForgetConsent() {
        attach()
        assertEquals(false, (host.call(P, "ump_get_status") as Dictionary)["valid"])
        update(1, "eea")
        ask("ump_load_and_show_form_if_required", 2)
        assertEquals("obtained", (host.call(P, "ump_get_status") as Dictionary)["consent_status"])
        // The IAB strings are written later than the answer, so the test waits for them before the
        // reset, then checks that they are cleared.
        until { iabStrings().containsKey("gdpr_applies") }
        host.call(P, "ump_reset")
        host.idle()
        // After the reset the status holds only valid false.
        assertEquals(mapOf("valid" to false), host.call(P, "ump_get_status"))
        until { iabStrings().isEmpty() }
        // The reset leaves the plugin uninitialized until the next update, which asks for consent
        // again.
        assertEquals("not_initialized", ask("ump_load_form", 3)["error_code"])
        assertEquals("required", status(update(4, "eea"))["consent_status"])
    }

    @Test
    fun updateWithoutNetworkFailsButInitializes() {
        attach()
        val network = host.activity.getSystemService(ConnectivityManager::class.java)
        // An inactive default network makes the update fail with a network error and native code
        // 2.
        shadowOf(network).setDefaultNetworkActive(false)
        val failed = update(1, "eea")
        assertEquals("network", failed["error_code"])
        assertEquals(2, failed["native_code"])
        // Even the failed update leaves the status valid, but there is no form to load.
        assertEquals(true, status(failed)["valid"])
        assertEquals("form_unavailable", ask("ump_load_form", 2)["error_code"])
    }

    @Test
    fun attAnswersAreFixed() {
        attach()
        // ATT answers are fixed on Android: authorized, no IDFA and no prompt; the request answers
        // unsupported while still reporting authorized.
        assertEquals("authorized", host.call(P, "att_get_status"))
        assertEquals("", host.call(P, "att_get_idfa"))
        assertEquals(false, host.call(P, "att_is_prompt_supported"))
        val answer = ask("att_request_authorization", 1)
        assertEquals("unsupported", answer["error_code"])
        assertEquals("authorized", answer["status"])
    }

    @Test
    fun advertisingIdIsKeptForTheInstall() {
        attach()
        val ids = (1L..2L).map { id ->
            host.call(P, "get_advertising_id", id)
            // Waits for the completion that carries this request id, since the answer can come
            // later than one idle.
            until { host.last("get_advertising_id_completed")?.get("request_id") == id }
            host.last("get_advertising_id_completed")!!
        }
        assertEquals(true, ids[0]["ok"])
        assertEquals(true, ids[0]["tracking_enabled"])
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, (ids[0]["advertising_id"] as String).length)
        // Both calls return the same id.
        assertEquals(ids[0]["advertising_id"], ids[1]["advertising_id"])
    }

    @Test
    fun iabStringsFollowThePreferences() {
        attach()
        host.call(P, "iab_set_us_privacy", "1YNN")
        host.idle()
        val set = host.last("iab_strings_changed")!!
        // changed_keys uses the bridge's key name, us_privacy, not the preference key.
        assertEquals(listOf("us_privacy"), (set["changed_keys"] as Array<*>).toList())
        assertEquals("1YNN", iabStrings()["us_privacy"])
        assertEquals("1YNN", defaultPrefs().getString("IABUSPrivacy_String", null))
        // A consent platform's write is picked up.
        defaultPrefs().edit().putString("IABTCF_TCString", "CP-tc").commit()
        until { host.events("iab_strings_changed").size == 2 }
        val written = host.last("iab_strings_changed")!!
        assertEquals(listOf("tc_string"), (written["changed_keys"] as Array<*>).toList())
        assertEquals("CP-tc", (written["strings"] as Dictionary)["tc_string"])
        // Nothing changed: no event.
        host.call(P, "iab_refresh")
        host.advance(100)
        // iab_refresh with nothing changed emits no event, so the count stays at 2.
        assertEquals(2, host.events("iab_strings_changed").size)
        host.call(P, "iab_set_us_privacy", "")
        host.idle()
        assertNull(iabStrings()["us_privacy"])
        // An empty string removes the key from both the strings and the preferences.
        assertTrue(!defaultPrefs().contains("IABUSPrivacy_String"))
    }

    companion object {
        const val P = "AlfredConsent"
    }
}
