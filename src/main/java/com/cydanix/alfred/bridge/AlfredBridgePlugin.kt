package com.cydanix.alfred.bridge

import android.content.pm.PackageManager
import android.util.Log
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

/**
 * Base class of the Alfred Godot bridges.
 *
 * Provides for every bridge:
 * - one event channel: the `event(name: String, payload: Dictionary)` signal;
 * - async completion: a call carries a request id and is answered by an
 *   `<method>_completed` event carrying that id, `ok` and, on failure, an
 *   `error_code` from [Errors];
 * - queueing of events emitted before the attach handshake;
 * - a failure barrier: a throwing body is logged and, for async calls, reported
 *   as an `"internal"` error instead of crashing the app;
 * - the attach handshake reply {protocol, contract, alfred_version, platform,
 *   sdk_versions, stamp};
 * - logging gated by the `log_level` field received with the handshake:
 *   0 none, 1 error, 2 warn, 3 info, 4 verbose.
 *
 * Concrete bridges subclass this, override [sdkVersions], expose their methods
 * as `@UsedByGodot` functions and wrap their work in [guardOp]/[guard].
 *
 * [bridgeName] is the plugin name and the Log.* tag. [emitEvent] is synchronized
 * and may be called from any thread.
 */
abstract class AlfredBridgePlugin(
	godot: Godot,
	private val bridgeName: String,
	private val contractRevision: Int,
) : GodotPlugin(godot) {
	companion object {
		/** Wire protocol revision sent in the attach handshake. */
		const val PROTOCOL_VERSION = 1

		/** Manifest meta-data key of the integrity stamp. */
		const val META_INTEGRITY = "com.cydanix.alfred.integrity"

		/** Completion event suffix: an `<method>` call is answered by `<method>_completed`. */
		const val COMPLETED_SUFFIX = "_completed"

		/** Cap on non-critical events queued before attach; the oldest non-critical one is dropped when exceeded. */
		const val MAX_QUEUED_EVENTS = 256

		val EVENT_SIGNAL: SignalInfo = SignalInfo(
			"event",
			String::class.java,
			Dictionary::class.java,
		)
	}

	/** Error codes carried in the `error_code` field of a failure payload. */
	object Errors {
		const val UNSUPPORTED = "unsupported"
		const val NOT_INITIALIZED = "not_initialized"
		const val INVALID_ARGUMENT = "invalid_argument"
		const val TIMEOUT = "timeout"
		const val ALREADY_IN_PROGRESS = "already_in_progress"
		const val NETWORK = "network"
		const val CANCELLED = "cancelled"
		const val INTERNAL = "internal"
	}

	/** An event held until the attach handshake. */
	private class QueuedEvent(val name: String, val payload: Dictionary, val critical: Boolean)

	// Guards the queue and the attached flag: events may be raised from any thread.
	private val lock = Any()
	private val pending = ArrayDeque<QueuedEvent>()
	private var attached = false
	private var droppedEvents = 0

	final override fun getPluginName(): String = bridgeName

	final override fun getPluginSignals(): Set<SignalInfo> = setOf(EVENT_SIGNAL)

	/** Version info of the bridged native SDKs; empty by default. */
	protected open fun sdkVersions(): Dictionary = Dictionary()

	// --- Log gate (set by the attach handshake) ---

	@Volatile
	protected var logLevel: Int = 2
		private set

	/** Whether the core reported a debug run; set by the attach handshake. */
	@Volatile
	protected var debugBuild: Boolean = false
		private set

	protected fun logE(message: String) {
		if (logLevel >= 1) Log.e(bridgeName, message)
	}

	protected fun logW(message: String) {
		if (logLevel >= 2) Log.w(bridgeName, message)
	}

	protected fun logI(message: String) {
		if (logLevel >= 3) Log.i(bridgeName, message)
	}

	protected fun logV(message: String) {
		if (logLevel >= 4) Log.v(bridgeName, message)
	}

	// --- Event channel ---

	/**
	 * Emits one event after the attach handshake, queues it before: pending
	 * events are replayed on the first handshake, in order, then the queue is
	 * discarded.
	 *
	 * Critical events are never evicted; non-critical events are capped at
	 * [MAX_QUEUED_EVENTS], dropping the oldest, and the loss is reported with
	 * the first handshake.
	 */
	fun emitEvent(name: String, payload: Dictionary = Dictionary(), critical: Boolean = false) {
		// The lock also covers the emit itself, so events raised on different threads reach Godot
		// one at a time and none can overtake the replay in attachBridge.
		synchronized(lock) {
			if (attached) {
				if (logLevel >= 4) Log.v(bridgeName, "event $name $payload")
				emitSignal(EVENT_SIGNAL.name, name, payload)
			} else {
				if (!critical) {
					// Only non-critical events count toward the cap; critical ones, such as
					// completions, queue without limit.
					val nonCritical = pending.count { !it.critical }
					if (nonCritical >= MAX_QUEUED_EVENTS) {
						// Removes the oldest non-critical event; the break ends the loop right
						// after removeAt, so shifted indices are never read. Example: with 256
						// non-critical events queued, the 257th evicts the first and 256
						// non-critical remain.
						for (i in pending.indices) {
							if (!pending[i].critical) {
								pending.removeAt(i)
								break
							}
						}
						// Counts losses before attach only; the count is reported once, at the
						// first handshake, and never reset.
						droppedEvents++
					}
				}
				pending.addLast(QueuedEvent(name, payload, critical))
			}
		}
	}

	/** Emits the `<method>_completed` event answering one async call; adds `request_id` and `ok = true` to [payload]. */
	protected fun complete(method: String, requestId: Long, payload: Dictionary = Dictionary()) {
		// Writes into the caller's dictionary; a request_id or ok already set there is
		// overwritten.
		payload["request_id"] = requestId
		payload["ok"] = true
		// Completions are critical, so every answer survives however many other events arrive
		// before attach.
		emitEvent(method + COMPLETED_SUFFIX, payload, critical = true)
	}

	/** Emits the `<method>_completed` event answering one failed async call. */
	protected fun fail(
		method: String,
		requestId: Long,
		errorCode: String,
		errorMessage: String = "",
		nativeCode: Int = 0,
	) {
		val payload = Dictionary()
		payload["request_id"] = requestId
		payload["ok"] = false
		payload["error_code"] = errorCode
		payload["error_message"] = errorMessage
		payload["native_code"] = nativeCode
		emitEvent(method + COMPLETED_SUFFIX, payload, critical = true)
	}

	// --- Failure barrier ---

	/** Runs a side-effecting bridge method; an escaped Throwable is logged and reported as a failed completion, never propagated. */
	protected inline fun guardOp(method: String, requestId: Long, body: () -> Unit) {
		try {
			body()
		} catch (t: Throwable) {
			reportFailure(method, requestId, t)
		}
	}

	/** Runs a value-returning bridge method under the same barrier, returning [fallback] on failure. */
	protected inline fun <T> guard(method: String, fallback: T, body: () -> T): T {
		return try {
			body()
		} catch (t: Throwable) {
			// There is no request id here, so the failure is only logged and the caller receives
			// fallback.
			logThrowable(method, t)
			fallback
		}
	}

	/** Logs a caught Throwable and answers the call with an `"internal"` error completion. */
	fun reportFailure(method: String, requestId: Long, t: Throwable) {
		logThrowable(method, t)
		fail(method, requestId, Errors.INTERNAL, t.toString())
	}

	/** Logs a throwable at error level. */
	fun logThrowable(method: String, t: Throwable) {
		// Passes the throwable so the stack trace is logged too.
		if (logLevel >= 1) Log.e(bridgeName, "$method failed", t)
	}

	// --- Attach handshake ---

	/**
	 * Completes the attach handshake: reads the log level and debug flag out of
	 * [coreInfo], builds the reply `{protocol, contract, alfred_version,
	 * platform, sdk_versions, stamp (integrity token or "")}` and, on the first
	 * call only, drains the queued events in order.
	 */
	protected fun attachBridge(coreInfo: Dictionary): Dictionary {
		// A missing or non-numeric log_level falls back to 2 (warn). Values are not clamped: 0 or
		// below silences everything, 4 or above logs everything.
		logLevel = (coreInfo["log_level"] as? Number)?.toInt() ?: 2
		// Anything but a Boolean counts as false.
		debugBuild = (coreInfo["debug"] as? Boolean) ?: false

		val reply = Dictionary()
		reply["protocol"] = PROTOCOL_VERSION
		reply["contract"] = contractRevision
		reply["alfred_version"] = BuildConfig.ALFRED_VERSION
		reply["platform"] = "android"
		reply["sdk_versions"] = sdkVersions()
		// Read outside the lock; the package manager lookup touches no queue state.
		reply["stamp"] = readIntegrityStamp()

		synchronized(lock) {
			// Later handshakes still update the log gate and return a fresh reply, but replay
			// nothing.
			if (!attached) {
				attached = true
				if (droppedEvents > 0) {
					logW("dropped $droppedEvents event(s) queued before attach")
				}
				// Replayed in arrival order while holding the lock, so an emitEvent from another
				// thread waits until the queue is drained.
				for (event in pending) {
					emitSignal(EVENT_SIGNAL.name, event.name, event.payload)
				}
				pending.clear()
			}
		}
		return reply
	}

	/** Returns the integrity stamp from the manifest meta-data, or "" when it is absent or unreadable. */
	private fun readIntegrityStamp(): String {
		return try {
			val ctx = activity?.applicationContext ?: return ""
			val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
			info.metaData?.getString(META_INTEGRITY) ?: ""
		} catch (_: Throwable) {
			""
		}
	}
}
