package com.cydanix.alfred.cloud

import com.cydanix.alfred.bridge.AlfredBridgePlugin
import com.cydanix.playgamesmanager.PlayGamesManager
import java.util.concurrent.atomic.AtomicBoolean
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot plugin "AlfredCloudBridge": the Play Games sign-in and cloud save
 * bridge.
 *
 * Forwards to com.cydanix.playgamesmanager.PlayGamesManager; the attach handshake,
 * log gate and failure barrier come from [AlfredBridgePlugin].
 *
 * configure() creates the manager; every call before it answers
 * `not_initialized`.
 */
class AlfredCloudPlugin(godot: Godot) : AlfredBridgePlugin(godot, "AlfredCloudBridge", CONTRACT_REVISION) {
	companion object {
		/** Contract revision of this bridge, sent in the attach handshake. */
		const val CONTRACT_REVISION = 1

		/**
		 * `"status"` strings indexed by the manager's sign-in result code;
		 * out-of-range codes map to `"failed"`.
		 */
		private val SIGN_IN_STATUS = listOf(
			"success",
			"not_authenticated",
			"play_games_not_working",
			"silent_sign_in_failed",
			"failed",
		)
	}

	/**
	 * Volatile because configure and the calls may run on different threads; each call reads the
	 * manager once into a local.
	 */
	@Volatile
	private var manager: PlayGamesManager? = null

	@UsedByGodot
	fun attach(coreInfo: Dictionary): Dictionary = attachBridge(coreInfo)

	/**
	 * Creates the manager. Idempotent: a repeated call keeps the existing
	 * manager. [options] is currently unused. Failures are only logged.
	 */
	@UsedByGodot
	fun configure(options: Dictionary) {
		// configure carries no request id, so any failure is only logged and the manager stays
		// null.
		guard("configure", Unit) {
			if (manager == null) {
				// Without an activity, later calls keep answering not_initialized until configure
				// succeeds.
				val act = activity
				if (act == null) {
					logE("configure: no activity, the cloud stays unavailable")
				} else {
					manager = PlayGamesManager(act)
					logI("configure: Play Games clients created")
				}
			}
		}
	}

	// --- Sign-in ----------------------------------------------------------------

	/** Starts sign-in through the manager; answered by `sign_in_completed`. */
	@UsedByGodot
	fun sign_in(requestId: Long) = guardOp("sign_in", requestId) {
		val m = manager
		if (m == null) {
			fail("sign_in", requestId, Errors.NOT_INITIALIZED, "configure was not called")
			return@guardOp
		}
		// If the manager invokes the callback again, only the first result is answered, keeping
		// one completion per request id.
		val once = AtomicBoolean(false) // one completion per call
		m.authenticate { result ->
			if (once.compareAndSet(false, true)) completeSignIn("sign_in", requestId, result)
		}
	}

	/**
	 * Queries the current sign-in state through the manager. Same answer
	 * payload as sign_in; status "success" means signed in.
	 */
	@UsedByGodot
	fun get_sign_in_state(requestId: Long) = guardOp("get_sign_in_state", requestId) {
		val m = manager
		if (m == null) {
			fail("get_sign_in_state", requestId, Errors.NOT_INITIALIZED, "configure was not called")
			return@guardOp
		}
		val once = AtomicBoolean(false) // one completion per call
		m.isAuthenticated { result ->
			if (once.compareAndSet(false, true)) completeSignIn("get_sign_in_state", requestId, result)
		}
	}

	private fun completeSignIn(method: String, requestId: Long, result: Int) {
		val payload = Dictionary()
		// Only code 0 sets signed_in; getOrElse maps codes outside 0..4, negative ones included,
		// to "failed".
		payload["signed_in"] = result == 0
		payload["status"] = SIGN_IN_STATUS.getOrElse(result) { "failed" }
		complete(method, requestId, payload)
	}

	// --- Cloud save -------------------------------------------------------------

	/** Loads a string saved under [key] from the cloud. */
	@UsedByGodot
	fun load_string(requestId: Long, key: String) = guardOp("load_string", requestId) {
		val m = manager
		if (m == null) {
			fail("load_string", requestId, Errors.NOT_INITIALIZED, "configure was not called")
			return@guardOp
		}
		if (key.isEmpty()) {
			fail("load_string", requestId, Errors.INVALID_ARGUMENT, "empty key")
			return@guardOp
		}
		// Once the manager answers, the completion is always ok = true; the manager's own result
		// code and error_info go in the payload for the caller to read. A null value or error_info
		// becomes "".
		m.loadStringFromCloud(key) { value, result, errorInfo ->
			val payload = Dictionary()
			// Widened to Long, Godot's integer type.
			payload["result"] = result.toLong()
			payload["value"] = value ?: ""
			payload["error_info"] = errorInfo ?: ""
			complete("load_string", requestId, payload)
		}
	}

	/** Saves [value] under [key] into the cloud. */
	@UsedByGodot
	fun save_string(requestId: Long, key: String, value: String) = guardOp("save_string", requestId) {
		val m = manager
		if (m == null) {
			fail("save_string", requestId, Errors.NOT_INITIALIZED, "configure was not called")
			return@guardOp
		}
		if (key.isEmpty()) {
			fail("save_string", requestId, Errors.INVALID_ARGUMENT, "empty key")
			return@guardOp
		}
		m.saveStringToCloud(key, value) { result, errorInfo ->
			val payload = Dictionary()
			payload["result"] = result.toLong()
			payload["error_info"] = errorInfo ?: ""
			complete("save_string", requestId, payload)
		}
	}

	// --- Shared storage: not supported on Android -------------------------------

	@UsedByGodot
	fun shared_get_string(key: String): String {
		// No shared storage on Android: reads always return empty or false, and writes are only
		// logged at verbose level.
		return ""
	}

	@UsedByGodot
	fun shared_set_string(key: String, value: String) {
		logV("shared_set_string($key): not an Android feature, ignored")
	}

	@UsedByGodot
	fun shared_get_bool(key: String): Boolean {
		return false
	}

	@UsedByGodot
	fun shared_set_bool(key: String, value: Boolean) {
		logV("shared_set_bool($key): not an Android feature, ignored")
	}
}
