/*
 * Serves GDScript requests against an earlier Unity install's storage by routing each call through
 * one shared Environment, which holds the resolved data directories, a path guard built from them
 * and the prefs operations. The Environment is built once, on first success, and every later call
 * reuses it. Request methods queue a body on the single worker; runOnWorker maps whatever the body
 * throws to an error code. Each request replies with a "<method>_completed" event from complete,
 * fail or failWith. Synchronous methods instead return an ok/error_code Dictionary, with io_error
 * for failures in the work and internal for anything escaping it. After onMainDestroy the worker
 * rejects new requests, and those failures go through reportFailure.
 */
package com.cydanix.alfred.legacy

import android.app.Activity
import android.content.Context
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Access to the storage a previous Unity build left on the device:
 *
 * - Reading, writing and deleting the Unity SharedPreferences values, and deleting
 *   the prefs file itself.
 * - Reading and atomically replacing files in the `ALF.Preferences` directory.
 * - Listing, probing, reading and deleting files under the Unity data directories,
 *   as allowed by the path guard.
 *
 * The request-based `@UsedByGodot` methods run on one private worker thread and
 * answer with a completion event; the others return a Dictionary directly.
 * Failures are reported to GDScript rather than thrown.
 */
class AlfredLegacyPlugin(godot: Godot) :
    AlfredBridgePlugin(godot, "AlfredLegacy", CONTRACT_REVISION) {

    /**
     * Resolved lazily: the application context may not be available yet when the
     * plugin is constructed.
     */
    @Volatile
    private var environment: Environment? = null

    /**
     * Single worker thread for the request-based methods, so file and prefs work
     * stays off the calling thread.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { target ->
        Thread(target, "AlfredLegacy-worker")
    }

    /**
     * Try to resolve the environment as soon as the plugin is constructed.
     */
    init {
        // Construction can run before any activity or context is attached; resolveEnvironment then
        // returns null instead of throwing, and the catch only covers exceptions.
        try {
            resolveEnvironment()
        } catch (thrown: Throwable) {
            // Not fatal: every later call retries the resolution.
            logW("data dirs not resolved at construction: $thrown")
        }
    }

    /** Queued requests still run; the worker thread ends after them. */
    override fun onMainDestroy() {
        // After shutdown, worker.execute throws RejectedExecutionException, which the outer
        // runCatching in runOnWorker catches and sends to reportFailure.
        worker.shutdown()
    }

    // ----- environment -----

    private fun resolveEnvironment(): Environment? {
        // Fast path without the lock; the field is volatile, so a published Environment is seen
        // fully built by any thread.
        this.environment?.let { return it }
        // Prefers the activity and falls back to the plugin context; with neither, the caller gets
        // null and reports "no application context".
        val base = activity ?: context ?: return null
        val appContext = base.applicationContext ?: return null

        // Rechecks under the lock, so two threads racing here still build only one Environment and
        // share the same guard and prefs objects. getExternalFilesDir can return null, which
        // listOfNotNull drops: with external storage present the list is [external, internal],
        // otherwise just [filesDir].
        return synchronized(this) {
            this.environment ?: Environment(
                context = appContext,
                // External files dir first, internal files dir second.
                dataDirs = listOfNotNull(
                    appContext.getExternalFilesDir(null),
                    appContext.filesDir,
                ),
            ).also { this.environment = it }
        }
    }

    /**
     * Guard and prefs are derived once from the same dataDirs, so path checks and preferencesDir
     * always agree on which directories count.
     */
    private class Environment(
        val context: Context,
        val dataDirs: List<File>,
    ) {
        val guard: LegacyPathGuard = LegacyPathGuard(dataDirs)
        val prefs: UnityPrefsOps = UnityPrefsOps(AndroidUnityPrefsStore(context))
    }

    // ----- @UsedByGodot methods (GDScript) -----

    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary = attachBridge(coreInfo)

    /**
     * Synchronous: the data directories, without trailing slashes; empty when
     * they cannot be resolved.
     */
    @UsedByGodot
    fun get_unity_data_dirs(): Array<String> = runCatching {
        // Strips trailing slashes so GDScript can join paths uniformly, e.g. "/data/files/"
        // becomes "/data/files".
        resolveEnvironment()?.dataDirs?.map { it.absolutePath.trimEnd('/') }?.toTypedArray()
            ?: emptyArray()
    }.getOrElse { thrown ->
        logThrowable("get_unity_data_dirs", thrown)
        emptyArray()
    }

    @UsedByGodot
    fun read_unity_prefs(requestId: Long, options: Dictionary) {
        // An absent raw defaults to false; a non-bool raw throws LegacyArgumentException, which
        // runOnWorker turns into an invalid_argument reply.
        runOnWorker(METHOD_READ_PREFS, requestId) { env ->
            val raw = options["raw"]?.let { it as? Boolean ?: throw LegacyArgumentException("raw must be a bool") } ?: false
            // An absent keys option becomes an empty list; duplicates collapse in toSet before the
            // read.
            val keys = stringList(options["keys"], "keys")
            val read = env.prefs.read(raw, keys.toSet())

            // When the prefs are too large, values are not sent at all; the failure carries only
            // total_bytes and the key names sorted, so the caller can retry with a narrower keys
            // set.
            if (read.tooLarge) {
                val payload = Dictionary()
                payload["total_bytes"] = read.totalBytes
                payload["keys"] = read.prefs.keys.sorted().toTypedArray<Any>()
                failWith(
                    METHOD_READ_PREFS, requestId, ERROR_TOO_LARGE,
                    "prefs are ${read.totalBytes} bytes", 0, payload,
                )
                return@runOnWorker
            }

            // Copies into a Godot Dictionary so the values can cross to GDScript.
            val wireValues = Dictionary()
            for ((key, value) in read.prefs) {
                wireValues[key] = value
            }
            val payload = Dictionary().apply {
                this["exists"] = read.exists
                this["prefs"] = wireValues
                // Counts go out as Long, matching the integer type the other replies use.
                this["count"] = read.prefs.size.toLong()
                this["skipped_count"] = read.skippedCount.toLong()
                this["undecoded_keys"] = read.undecodedKeys.toTypedArray<Any>()
                this["total_bytes"] = read.totalBytes
                this["source"] = "shared_preferences"
            }
            complete(METHOD_READ_PREFS, requestId, payload)
        }
    }

    /**
     * Synchronous snapshot in one call: the Unity prefs values, and every regular
     * file directly under the ALF.Preferences directory (except `*.corrupted`).
     */
    @UsedByGodot
    fun load_unity_state(options: Dictionary): Dictionary = runCatching {
        // resolveEnvironment sits outside the inner runCatching, so its exceptions reach the outer
        // handler and come back as internal. Everything thrown inside the inner block becomes
        // io_error.
        val env = resolveEnvironment()
            ?: return@runCatching failedState("internal", "no application context")
        runCatching {
            // Uses the same defaults as read_unity_prefs without options: raw false and no keys
            // filter.
            val read = env.prefs.read(false, emptySet())
            val prefs = Dictionary()
            for ((key, value) in read.prefs) {
                prefs[key] = value
            }

            val files = Dictionary()
            val directory = preferencesDir(env)
            // File.list() returns null on an I/O error; that case, like a missing directory,
            // yields an empty files map rather than a failure.
            val names = if (directory.isDirectory) directory.list() else null
            names?.forEach { name ->
                val file = File(directory, name)
                if (!name.endsWith(".corrupted") && file.isFile) {
                    // An exception from reading any single file abandons the whole snapshot and it
                    // comes back as io_error with the exception text.
                    files[name] = LegacyFiles.read(file, 0L)
                }
            }

            Dictionary().apply {
                this["ok"] = true
                this["exists"] = read.exists
                this["prefs"] = prefs
                this["skipped_count"] = read.skippedCount.toLong()
                this["undecoded_keys"] = read.undecodedKeys.toTypedArray<Any>()
                this["files"] = files
                this["directory"] = directory.absolutePath
            }
        }.getOrElse { thrown ->
            logE("load_unity_state failed: $thrown")
            failedState(ERROR_IO, thrown.toString())
        }
    }.getOrElse { thrown ->
        logThrowable("load_unity_state", thrown)
        failedState("internal", "exception")
    }

    /**
     * Synchronous write of a prefs batch: typed values from `ints`, `floats` and
     * `strings` (entries of the wrong type are skipped), the `removed` keys, and
     * the `sync` and `clear` flags.
     */
    @UsedByGodot
    fun write_unity_prefs(batch: Dictionary): Dictionary = runCatching {
        val env = resolveEnvironment()
            ?: return@runCatching failedState("internal", "no application context")
        runCatching {
            // Values are converted through Number, so a 2.9 placed under ints is written as 2, and
            // non-string keys are dropped silently.
            val ints = HashMap<String, Long>()
            val floats = HashMap<String, Double>()
            val strings = HashMap<String, String>()
            (batch["ints"] as? Map<*, *>)?.forEach { (key, value) ->
                if (key is String && value is Number) ints[key] = value.toLong()
            }
            (batch["floats"] as? Map<*, *>)?.forEach { (key, value) ->
                if (key is String && value is Number) floats[key] = value.toDouble()
            }
            (batch["strings"] as? Map<*, *>)?.forEach { (key, value) ->
                if (key is String && value is String) strings[key] = value
            }

            // A removed entry that is not a string list throws LegacyArgumentException inside the
            // inner runCatching, so this method reports it as io_error, not invalid_argument.
            val result = env.prefs.write(
                ints = ints,
                floats = floats,
                strings = strings,
                removed = stringList(batch["removed"], "removed"),
                sync = batch["sync"] == true,
                clear = batch["clear"] == true,
            )
            // Mirrors the prefs layer's result; refused_keys lists keys it declined, and
            // error_code is added only when ok is false.
            Dictionary().apply {
                this["ok"] = result.ok
                this["written_count"] = result.writtenCount.toLong()
                this["removed_count"] = result.removedCount.toLong()
                this["cleared_count"] = result.clearedCount.toLong()
                this["refused_keys"] = result.refusedKeys.toTypedArray<Any>()
                if (!result.ok) {
                    this["error_code"] = ERROR_IO
                }
            }
        }.getOrElse { thrown ->
            logE("write_unity_prefs failed: $thrown")
            failedState(ERROR_IO, thrown.toString())
        }
    }.getOrElse { thrown ->
        logThrowable("write_unity_prefs", thrown)
        failedState("internal", "exception")
    }

    /**
     * Synchronous replace of `name` in the directory from preferencesDir(), the
     * same one load_unity_state reads.
     */
    @UsedByGodot
    fun write_unity_file(name: String, data: ByteArray): Dictionary = runCatching {
        val env = resolveEnvironment()
            ?: return@runCatching failedState("internal", "no application context")
        Dictionary().apply {
            // Writes into the same directory load_unity_state lists, so a file written here
            // appears in the next snapshot under the same name.
            val ok = LegacyFiles.writeReplacing(preferencesDir(env), name, data)
            this["ok"] = ok
            if (!ok) {
                this["error_code"] = ERROR_IO
            }
        }
    }.getOrElse { thrown ->
        logThrowable("write_unity_file", thrown)
        failedState("internal", "exception")
    }

    /**
     * The first existing Preferences directory under the data dirs, in their
     * order; otherwise the one under the first data dir (or filesDir).
     */
    private fun preferencesDir(env: Environment): File {
        // Example: with dataDirs [external, internal] and only internal/ALF.Preferences present,
        // the internal one is returned; with neither present, external/ALF.Preferences is
        // returned.
        for (dataDir in env.dataDirs) {
            val candidate = File(dataDir, PREFERENCES_DIR)
            if (candidate.isDirectory) return candidate
        }
        // The filesDir fallback applies only when dataDirs is empty.
        val root = env.dataDirs.firstOrNull() ?: env.context.filesDir
        return File(root, PREFERENCES_DIR)
    }

    /**
     * Same shape every synchronous method uses for failures, so GDScript can check ok and
     * error_code uniformly.
     */
    private fun failedState(code: String, message: String): Dictionary = Dictionary().apply {
        this["ok"] = false
        this["error_code"] = code
        this["error_message"] = message
    }

    @UsedByGodot
    fun file_exists(requestId: Long, path: String) {
        // readable runs the guard first; a refused path has already been answered when it returns
        // null.
        runOnWorker(METHOD_FILE_EXISTS, requestId) { env ->
            val file = readable(env, METHOD_FILE_EXISTS, requestId, path) ?: return@runOnWorker
            val payload = Dictionary().apply {
                this["exists"] = file.exists()
                this["is_dir"] = file.isDirectory
                // Directories and missing paths report size 0; only regular files report their
                // length.
                this["size_bytes"] = if (file.isFile) file.length() else 0L
            }
            complete(METHOD_FILE_EXISTS, requestId, payload)
        }
    }

    @UsedByGodot
    fun list_dir(requestId: Long, path: String) {
        runOnWorker(METHOD_LIST_DIR, requestId) { env ->
            val dir = readable(env, METHOD_LIST_DIR, requestId, path) ?: return@runOnWorker
            // truncated is passed through from LegacyFiles.list, which decides when a listing is
            // cut short.
            val listing = LegacyFiles.list(dir)
            val entries = listing.entries
                .map { entry ->
                    Dictionary().apply {
                        this["name"] = entry.name
                        this["is_dir"] = entry.isDir
                        this["size_bytes"] = entry.sizeBytes
                    }
                }
                .toTypedArray<Any>()
            val payload = Dictionary().apply {
                this["exists"] = listing.exists
                this["entries"] = entries
                this["truncated"] = listing.truncated
            }
            complete(METHOD_LIST_DIR, requestId, payload)
        }
    }

    @UsedByGodot
    fun read_file(requestId: Long, path: String, maxBytes: Long) {
        runOnWorker(METHOD_READ_FILE, requestId) { env ->
            val file = readable(env, METHOD_READ_FILE, requestId, path) ?: return@runOnWorker
            try {
                // maxBytes is handed to LegacyFiles.read; the two size and existence outcomes
                // arrive as exceptions and are mapped below, while any other exception reaches
                // runOnWorker's handler.
                val data = LegacyFiles.read(file, maxBytes)
                val payload = Dictionary().apply {
                    this["data"] = data
                    this["size_bytes"] = data.size.toLong()
                }
                complete(METHOD_READ_FILE, requestId, payload)
            } catch (notFound: LegacyFiles.FileNotFound) {
                // A missing file is a not_found failure here, whereas file_exists and list_dir
                // report absence as exists false.
                fail(METHOD_READ_FILE, requestId, ERROR_NOT_FOUND, "no file at the path")
            } catch (tooLarge: LegacyFiles.FileTooLarge) {
                val payload = Dictionary().apply {
                    this["size_bytes"] = tooLarge.sizeBytes
                }
                // The failure reply carries the actual size, so the caller can decide whether to
                // retry with a larger limit.
                failWith(
                    METHOD_READ_FILE, requestId, ERROR_TOO_LARGE,
                    "file is ${tooLarge.sizeBytes} bytes", 0, payload,
                )
            }
        }
    }

    @UsedByGodot
    fun read_shared_defaults(
        requestId: Long,
        group: String,
        keys: Array<String>,
    ) {
        // The arguments are ignored and every call fails with unsupported; it still goes through
        // the worker, so the reply arrives as an event like every other request.
        runOnWorker(METHOD_READ_SHARED_DEFAULTS, requestId) { _ ->
            fail(METHOD_READ_SHARED_DEFAULTS, requestId, "unsupported", "iOS only")
        }
    }

    /**
     * Delete only the Unity pref keys the caller names; keys the prefs layer
     * refuses come back in `refused_keys`.
     */
    @UsedByGodot
    fun delete_unity_prefs(requestId: Long, keys: Array<String>) {
        runOnWorker(METHOD_DELETE_PREFS, requestId) { env ->
            val result = env.prefs.delete(keys.toList())
            val payload = Dictionary().apply {
                this["removed_count"] = result.removedCount.toLong()
                this["missing_count"] = result.missingCount.toLong()
                this["refused_keys"] = result.refusedKeys.toTypedArray<Any>()
            }
            complete(METHOD_DELETE_PREFS, requestId, payload)
        }
    }

    /**
     * Remove the Unity SharedPreferences file itself, if it exists. A file that
     * exists but cannot be deleted is reported as an io_error.
     */
    @UsedByGodot
    fun delete_unity_prefs_file(requestId: Long) {
        runOnWorker(METHOD_DELETE_PREFS_FILE, requestId) { env ->
            val store = AndroidUnityPrefsStore(env.context)
            val existed = store.exists()
            if (existed && !store.deleteFile()) {
                throw LegacyIoException("the prefs file could not be deleted")
            }
            val payload = Dictionary().apply {
                this["existed"] = existed
            }
            complete(METHOD_DELETE_PREFS_FILE, requestId, payload)
        }
    }

    @UsedByGodot
    fun delete_paths(requestId: Long, paths: Array<String>, options: Dictionary) {
        runOnWorker(METHOD_DELETE_PATHS, requestId) { env ->
            val extraNames = stringList(options["extra_allowed_names"], "extra_allowed_names")
            val results = LegacyDelete.deletePaths(env.guard, paths.toList(), extraNames)
            val wire = results
                .map { entry ->
                    Dictionary().apply {
                        this["path"] = entry.path
                        this["result"] = entry.result
                    }
                }
                .toTypedArray<Any>()
            // MISSING counts as success. Example: [DELETED, MISSING] completes with deleted_count
            // 1, while any refusal or failure makes the whole reply a partial failure carrying the
            // same per-path results.
            val deletedCount = results.count { it.result == LegacyDelete.DELETED }.toLong()
            val allOk = results.all { it.result == LegacyDelete.DELETED || it.result == LegacyDelete.MISSING }
            val payload = Dictionary().apply {
                this["results"] = wire
                this["deleted_count"] = deletedCount
            }
            if (allOk) {
                complete(METHOD_DELETE_PATHS, requestId, payload)
            } else {
                failWith(
                    METHOD_DELETE_PATHS, requestId, ERROR_PARTIAL,
                    "at least one path was refused or failed", 0, payload,
                )
            }
        }
    }

    // ----- internals -----

    /**
     * Run [body] on the worker, turning any exception into a failure reply for
     * the request.
     */
    private fun runOnWorker(
        method: String,
        requestId: Long,
        body: (Environment) -> Unit,
    ) {
        // The outer runCatching only sees failures from execute itself, such as rejection after
        // shutdown; the inner one sees everything the task does.
        runCatching {
            worker.execute {
                runCatching {
                    // Resolving inside the task means each request retries resolution if
                    // construction could not finish it.
                    val env = resolveEnvironment()
                    if (env == null) {
                        fail(method, requestId, "internal", "no application context")
                        return@runCatching
                    }
                    body(env)
                }.onFailure { thrown ->
                    when (thrown) {
                        is LegacyArgumentException -> fail(
                            method, requestId, "invalid_argument", thrown.message.orEmpty(),
                        )
                        is LegacyIoException -> fail(
                            method, requestId, ERROR_IO, thrown.message.orEmpty(),
                        )
                        is IOException, is SecurityException -> fail(
                            method, requestId, ERROR_IO, thrown.toString(),
                        )
                        else -> {
                            // Only unexpected exception types are logged; the typed ones above are
                            // expected outcomes and only go back as replies.
                            logE("$method failed: $thrown")
                            fail(method, requestId, "internal", thrown.toString())
                        }
                    }
                }
            }
        }.onFailure { thrown ->
            // The worker rejected the task, so the failure cannot be reported from it.
            reportFailure(method, requestId, thrown)
        }
    }

    /**
     * The guard's read verdict, translated. `null` means a refusal has already
     * been emitted and the caller must just return.
     */
    private fun readable(
        env: Environment,
        method: String,
        requestId: Long,
        path: String,
    ): File? = when (val verdict = env.guard.checkRead(path)) {
        is LegacyPathGuard.Allowed -> verdict.file
        // Only the INVALID_ARGUMENT refusal gets its own code; any other refusal from the guard is
        // reported as path_not_allowed.
        LegacyPathGuard.ReadRefusal.INVALID_ARGUMENT -> {
            fail(method, requestId, "invalid_argument", "path must be absolute")
            null
        }
        else -> {
            fail(method, requestId, ERROR_PATH_NOT_ALLOWED, "path is outside the Unity data directories")
            null
        }
    }

    /**
     * Adds the standard failure fields onto a payload that already holds extra data, so fields
     * such as total_bytes or results travel with the failure. The event name is the same
     * "<method>_completed" used on success. All callers here pass 0 for nativeCode.
     */
    private fun failWith(
        method: String,
        requestId: Long,
        errorCode: String,
        message: String,
        nativeCode: Int,
        payload: Dictionary,
    ) {
        payload["request_id"] = requestId
        payload["ok"] = false
        payload["error_code"] = errorCode
        payload["error_message"] = message
        payload["native_code"] = nativeCode
        emitEvent("${method}_completed", payload, true)
    }

    /**
     * Null gives an empty list; anything other than an array or collection of
     * strings is an invalid argument.
     */
    private fun stringList(value: Any?, name: String): List<String> {
        // A missing option means no items, not an error.
        if (value == null) {
            return emptyList()
        }
        val items = when (value) {
            is Array<*> -> value.toList()
            is Collection<*> -> value.toList()
            else -> throw LegacyArgumentException("$name must be an array of strings")
        }
        // Every element must be a String; one other value, e.g. ["a", 1], rejects the whole list.
        return items.map { it as? String ?: throw LegacyArgumentException("$name must be an array of strings") }
    }

    companion object {
        /**
         * Passed to the bridge base constructor along with the plugin name.
         */
        const val CONTRACT_REVISION = 3

        /**
         * Directory name looked up under each data dir by preferencesDir.
         */
        private const val PREFERENCES_DIR = "ALF.Preferences"

        /**
         * Method names double as event prefixes, e.g. read_unity_prefs replies on
         * "read_unity_prefs_completed".
         */
        private const val METHOD_READ_PREFS = "read_unity_prefs"
        private const val METHOD_FILE_EXISTS = "file_exists"
        private const val METHOD_LIST_DIR = "list_dir"
        private const val METHOD_READ_FILE = "read_file"
        private const val METHOD_READ_SHARED_DEFAULTS = "read_shared_defaults"
        private const val METHOD_DELETE_PREFS = "delete_unity_prefs"
        private const val METHOD_DELETE_PREFS_FILE = "delete_unity_prefs_file"
        private const val METHOD_DELETE_PATHS = "delete_paths"

        /**
         * Error codes sent to GDScript in error_code; "internal", "invalid_argument" and
         * "unsupported" are written inline instead.
         */
        private const val ERROR_PATH_NOT_ALLOWED = "path_not_allowed"
        private const val ERROR_IO = "io_error"
        private const val ERROR_TOO_LARGE = "too_large"
        private const val ERROR_NOT_FOUND = "not_found"
        private const val ERROR_PARTIAL = "partial"
    }
}
