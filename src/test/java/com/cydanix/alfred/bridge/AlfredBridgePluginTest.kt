/*
 * Tests the shared AlfredBridgePlugin base through Probe, a small subclass with contract 7, one
 * async operation that always throws and a fixed SDK version map. A signal listener on the host's
 * godot records the first argument of each signal, so the tests see event names in the order they
 * were delivered. The tests cover queuing before attach, the queue cap with critical events, the
 * handshake reply, logging by level and the internal error answer produced by guardOp.
 */
package com.cydanix.alfred.bridge

import com.cydanix.alfred.example.GodotHost
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AlfredBridgePluginTest {
	/** A bridge with one throwing async method, registered the way the host example registers plugins. */
	class Probe(godot: Godot) : AlfredBridgePlugin(godot, "Probe", 7) {
		fun attach(coreInfo: Dictionary) = attachBridge(coreInfo)
		/**
		 * guardOp catches the exception and answers requestId with an internal error.
		 */
		fun boom(requestId: Long) = guardOp("boom", requestId) { throw IllegalStateException("broken") }
		override fun sdkVersions() = Dictionary().apply { put("probe_sdk", "1.2") }
	}

	private val host = GodotHost.start()
	private val probe = Probe(host.godot)
	private val seen = mutableListOf<String>()

	init {
		// args[0] of each signal is the event name.
		host.godot.setSignalListener { _, _, args -> seen.add(args[0] as String) }
	}

	private fun payload(vararg pairs: Pair<String, Any?>) = Dictionary().apply { putAll(pairs) }

	@Test
	fun eventsQueueBeforeAttachAndReplayInOrderOnce() {
		probe.emitEvent("a")
		probe.emitEvent("b", critical = true)
		probe.emitEvent("c")
		assertEquals(emptyList<String>(), seen)
		probe.attach(payload())
		assertEquals(listOf("a", "b", "c"), seen)
		probe.emitEvent("d")
		// Events emitted after attach go out at once, and a second attach replays nothing.
		probe.attach(payload())
		assertEquals(listOf("a", "b", "c", "d"), seen)
	}

	@Test
	fun pastTheCapTheOldestNonCriticalIsDroppedAndCriticalOnesStay() {
		probe.emitEvent("critical-first", critical = true)
		// Emits MAX_QUEUED_EVENTS + 1 non-critical events, one over the cap, so n0 is the one
		// dropped.
		for (i in 0..AlfredBridgePlugin.MAX_QUEUED_EVENTS) probe.emitEvent("n$i")
		probe.emitEvent("critical-last", critical = true)
		probe.attach(payload())
		assertEquals("critical-first", seen.first())
		assertEquals("n1", seen[1])
		assertEquals("critical-last", seen.last())
		// The queue held the cap's worth of non-critical events plus the two critical ones.
		assertEquals(AlfredBridgePlugin.MAX_QUEUED_EVENTS + 2, seen.size)
	}

	@Test
	fun handshakeReplyAndLogLevel() {
		val app = shadowOf(host.activity.packageManager).getInternalMutablePackageInfo(host.activity.packageName).applicationInfo!!
		// Sets the integrity meta-data value that the handshake returns as "stamp".
		app.metaData.putString(AlfredBridgePlugin.META_INTEGRITY, "token-123")
		val reply = probe.attach(payload("log_level" to 0L, "debug" to true))
		assertEquals(1, reply["protocol"])
		assertEquals(7, reply["contract"])
		assertEquals("0.1.0-test.31", reply["alfred_version"])
		assertEquals("android", reply["platform"])
		assertEquals(payload("probe_sdk" to "1.2"), reply["sdk_versions"])
		assertEquals("token-123", reply["stamp"])

		probe.boom(1)
		// At log_level 0 the failing operation logs nothing under the Probe tag, while after
		// re-attaching at level 4 an emitted event is logged.
		assertTrue(ShadowLog.getLogsForTag("Probe").isEmpty())
		probe.attach(payload("log_level" to 4L))
		probe.emitEvent("x")
		assertTrue(ShadowLog.getLogsForTag("Probe").any { it.msg.startsWith("event x") })
	}

	@Test
	fun aThrowingBodyAnswersInternal() {
		val answers = mutableListOf<Dictionary>()
		// Replaces the listener; args[1] is the answer payload.
		host.godot.setSignalListener { _, _, args -> answers.add(args[1] as Dictionary) }
		probe.attach(payload())
		probe.boom(5)
		assertEquals(
			payload("request_id" to 5L, "ok" to false, "error_code" to "internal",
				"error_message" to "java.lang.IllegalStateException: broken", "native_code" to 0),
			answers.single(),
		)
	}
}
