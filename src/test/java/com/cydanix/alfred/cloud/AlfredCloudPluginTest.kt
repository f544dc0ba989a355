/*
 * Tests the cloud bridge by sending text command lines and direct calls to a GodotHost, and reads
 * each async answer from the latest <method>_completed event. setUp attaches with log_level 2
 * before each test. Tests that sign in, save or load send configure first, because calls made
 * before it answer not_initialized.
 */
package com.cydanix.alfred.cloud

import com.cydanix.alfred.example.GodotHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlfredCloudPluginTest {
	private lateinit var host: GodotHost

	@Before
	fun setUp() {
		host = GodotHost.start()
		host.call(CLOUD, "attach", mapOf("log_level" to 2L))
	}

	/**
	 * Returns the latest completion for method, and the !! fails the test if none was emitted.
	 */
	private fun done(method: String) = host.last("${method}_completed")!!

	@Test
	fun callsBeforeConfigureAnswerNotInitialized() {
		for (line in listOf("sign_in 1", "get_sign_in_state 2", "load_string 3, \"k\"", "save_string 4, \"k\", \"v\"")) {
			host.line("$CLOUD $line")
			// The method name is the first word of the command line.
			val method = line.substringBefore(' ')
			assertEquals(false, done(method)["ok"])
			assertEquals("not_initialized", done(method)["error_code"])
		}
	}

	@Test
	fun signInAndReadTheState() {
		host.line("$CLOUD configure {}")
		host.line("$CLOUD get_sign_in_state 1")
		assertEquals(false, done("get_sign_in_state")["signed_in"])
		assertEquals("not_authenticated", done("get_sign_in_state")["status"])
		host.line("$CLOUD sign_in 2")
		// The whole payload, including request_id 2 as a Long.
		assertEquals(mapOf("request_id" to 2L, "ok" to true, "signed_in" to true, "status" to "success"), done("sign_in"))
		host.line("$CLOUD get_sign_in_state 3")
		assertEquals(true, done("get_sign_in_state")["signed_in"])
	}

	@Test
	fun saveAStringAndLoadItBack() {
		host.line("$CLOUD configure {}")
		host.line("$CLOUD save_string 1, \"progress\", \"level=7\"")
		assertEquals(0L, done("save_string")["result"])
		host.line("$CLOUD load_string 2, \"progress\"")
		assertEquals("level=7", done("load_string")["value"])
		assertEquals(0L, done("load_string")["result"])
		host.line("$CLOUD load_string 3, \"never_saved\"")
		assertEquals(true, done("load_string")["ok"])
		assertEquals("", done("load_string")["value"])
		// A key that was never saved still answers ok, with an empty value but a nonzero result.
		assertEquals(true, (done("load_string")["result"] as Long) != 0L)
	}

	@Test
	fun emptyKeyIsRefused() {
		host.line("$CLOUD configure {}")
		host.line("$CLOUD load_string 1, \"\"")
		assertEquals("invalid_argument", done("load_string")["error_code"])
		host.line("$CLOUD save_string 2, \"\", \"v\"")
		assertEquals("invalid_argument", done("save_string")["error_code"])
	}

	@Test
	fun sharedStorageIsIosOnly() {
		host.call(CLOUD, "shared_set_string", "k", "v")
		host.call(CLOUD, "shared_set_bool", "b", true)
		assertEquals("", host.call(CLOUD, "shared_get_string", "k"))
		// On Android the shared setters have no effect, so the getters return the empty string and
		// false.
		assertEquals(false, host.call(CLOUD, "shared_get_bool", "b"))
	}

	companion object {
		const val CLOUD = "AlfredCloudBridge"
	}
}
