/*
 * Checks that AdmobErrors.ofLoad turns the SDK's load error codes, including an unknown -1, into
 * fixed string codes.
 */
package com.cydanix.alfred.admob

import org.junit.Assert.assertEquals
import org.junit.Test

class AdmobErrorsTest {
    @Test
    fun loadErrorCodesMapToStableCodes() {
        assertEquals(
            listOf("internal", "ad_load_failed", "network", "no_fill", "ad_load_failed", "no_fill", "ad_load_failed"),
            listOf(0, 1, 2, 3, 8, 9, -1).map { AdmobErrors.ofLoad(it) },
        )
    }
}
