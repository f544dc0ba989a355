/*
 * Checks two translations in the consent layer: GoogleUmpBackend's private map, which turns an SDK
 * FormError into an UmpError and is reached through reflection, and IabTracker, which reads stored
 * IAB values into a snapshot and a change record. Both tests feed fixed inputs and compare the
 * exact outputs.
 */
package com.cydanix.alfred.consent

import com.google.android.ump.FormError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How SDK errors and stored IAB values are read. */
class ConsentMappingTest {
    @Test
    fun formErrorCodesMapToContractCodes() {
        // map is private, so it is looked up by name and by its FormError parameter type, then
        // made accessible before being invoked.
        val map = GoogleUmpBackend::class.java.getDeclaredMethod("map", FormError::class.java)
            .apply { isAccessible = true }
        val backend = GoogleUmpBackend({ null }, { null })
        // Code 9 is expected to give "internal", the same as code 1.
        val expected = mapOf(1 to "internal", 2 to "network", 3 to "invalid_operation", 4 to "timeout", 9 to "internal")
        for ((native, code) in expected) {
            val error = map.invoke(backend, FormError(native, null)) as UmpError
            assertEquals(code, error.code)
            assertEquals(native, error.nativeCode)
            // A FormError built with a null message comes back with an empty message.
            assertEquals("", error.message)
        }
    }

    @Test
    fun integerKeysAcceptIntLongStringAndBoolean() {
        val stored = mutableMapOf<String, Any?>()
        // The tracker reads every key through this lookup, so a test only has to change stored and
        // call refresh to change the snapshot.
        val tracker = IabTracker { stored[it] }
        fun read(gdpr: Any?, cmp: Any?): Map<String, Any> {
            stored["IABTCF_gdprApplies"] = gdpr
            stored["IABTCF_CmpSdkID"] = cmp
            tracker.refresh()
            return tracker.snapshot()
        }
        assertEquals(mapOf("gdpr_applies" to 1L, "cmp_sdk_id" to 300L), read(1, 300L))
        // false reads as 0 and the padded string " 7 " reads as 7; in the next call "abc" does not
        // parse, so cmp_sdk_id is left out of the snapshot.
        assertEquals(mapOf("gdpr_applies" to 0L, "cmp_sdk_id" to 7L), read(false, " 7 "))
        assertEquals(mapOf("gdpr_applies" to 1L), read(true, "abc"))
        // string keys keep only strings
        stored["IABTCF_TCString"] = 5
        stored["IABTCF_PurposeConsents"] = "1101"
        tracker.refresh()
        assertNull(tracker.snapshot()["tc_string"])
        assertEquals("1101", tracker.snapshot()["purpose_consents"])
        // No change has been taken before this point, so the change lists every key that moved
        // over all the refreshes, in this order; tc_string never held a string, so it is absent,
        // and a refresh with nothing new then yields null.
        assertEquals(listOf("gdpr_applies", "purpose_consents", "cmp_sdk_id"), tracker.takeChange()!!.changedKeys)
        tracker.refresh()
        assertNull(tracker.takeChange())
    }
}
