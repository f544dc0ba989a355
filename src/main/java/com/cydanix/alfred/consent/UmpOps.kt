package com.cydanix.alfred.consent

/**
 * Core of the UMP plugin. All consent state is read and mutated on [ui]'s thread.
 *
 * Every asynchronous operation follows the same pattern:
 *  1. [begin] takes the "running" slot or rejects — there is never more than one operation in
 *     flight.
 *  2. A 30 s watchdog may be started. When it fires first, the operation fails with `timeout`;
 *     for `ump_request_info_update` it still marks the SDK as initialized.
 *  3. [finish] is the single settlement point: it cancels whatever is still pending and reports.
 */
class UmpOps(
    private val backend: UmpBackend?,
    private val ui: UiScheduler,
    private val sink: UmpSink,
    /** Current IAB TCF consent string, or null. */
    private val readTcString: () -> String?,
    /** Syncs the IAB strings before [readTcString] is compared. */
    private val syncIabStrings: () -> Unit,
    private val isDebug: () -> Boolean,
) {
    /** Payload for every event without extra fields. */
    private val empty: Map<String, Any?> = emptyMap()

    /** Payload for presenting operations when the TC string did not change. */
    private val unchanged: Map<String, Any?> = mapOf(KEY_TC_CHANGED to false)

    /** Payload for `ump_load_and_show_form_if_required` when nothing was presented. */
    private val notShown: Map<String, Any?> = mapOf(
        KEY_SHOWN to false,
        KEY_TC_CHANGED to false,
    )

    private class Running(val method: String, val requestId: Long) {
        // Null when no watchdog was started, as on the early failures.
        var cancelWatchdog: (() -> Unit)? = null
        // Set once by finish; later settlement attempts for the same operation are ignored.
        var done = false
    }

    /** True once `ump_request_info_update` has answered or timed out; mutated on [ui]'s thread. */
    private var initialized = false

    /**
     * At most one operation at a time; only finish clears it.
     */
    private var running: Running? = null

    /**
     * Consent state, published on [ui]'s thread and read from the platform thread ([status]).
     */
    @Volatile
    private var snapshot: Map<String, Any?> = INVALID_STATUS

    /** Snapshot of the current consent state for the platform thread. */
    fun status(): Map<String, Any?> = snapshot

    fun requestInfoUpdate(requestId: Long, options: Map<String, Any?>) {
        ui.post {
            val backend = this.backend
            if (backend == null) {
                reject(
                    METHOD_UPDATE, requestId,
                    "unsupported", MESSAGE_NOT_LINKED, empty)
                return@post
            }
            // Options are checked before begin, so bad options never take the running slot.
            val request = parseRequest(options)
            if (request == null) {
                reject(
                    METHOD_UPDATE, requestId,
                    "invalid_argument", "bad options", empty)
                return@post
            }
            // The update itself does not require an earlier update, so it passes needsUpdate =
            // false.
            val op = begin(METHOD_UPDATE, requestId, false, empty) ?: return@post
            guarded(op) {
                // Failing here leaves initialized unchanged, so later operations are still
                // rejected with not_initialized.
                if (!backend.hasPresenter()) {
                    finish(op) {
                        failed(op,
                            "internal", "no activity", 0, empty)
                    }
                    return@guarded
                }
                // a timed-out update still counts as done, so later operations are not blocked
                watchdog(op) { markUpdated() }
                backend.requestInfoUpdate(request) { error ->
                    finish(op) {
                        // This must run before reporting so that the status in the payload is read
                        // from the backend rather than INVALID_STATUS.
                        markUpdated()
                        if (error == null) {
                            succeeded(op, empty)
                        } else {
                            failed(op, error, empty)
                        }
                    }
                }
            }
        }
    }

    fun loadForm(requestId: Long) {
        ui.post {
            val backend = this.backend
            if (backend == null) {
                reject(METHOD_LOAD, requestId, "unsupported", MESSAGE_NOT_LINKED, empty)
                return@post
            }
            val op = begin(METHOD_LOAD, requestId, true, empty) ?: return@post
            guarded(op) {
                if (!backend.info().formAvailable) {
                    finish(op) {
                        failed(op, "form_unavailable", "no consent form is available", 0, empty)
                    }
                    return@guarded
                }
                // Loading has no timeout side effect; a timeout only frees the slot.
                watchdog(op) {}
                backend.loadForm { error ->
                    finish(op) {
                        // loading shows nothing, so no tc_string_changed is reported
                        if (error == null) {
                            succeeded(op, empty)
                        } else {
                            failed(op, error, empty)
                        }
                    }
                }
            }
        }
    }

    fun showForm(requestId: Long) {
        ui.post {
            val backend = this.backend
            if (backend == null) {
                reject(METHOD_SHOW, requestId, "unsupported", MESSAGE_NOT_LINKED, unchanged)
                return@post
            }
            val op = begin(METHOD_SHOW, requestId, true, unchanged) ?: return@post
            guarded(op) {
                // A missing loaded form is reported before a missing presenter.
                if (!backend.hasLoadedForm()) {
                    finish(op) {
                        failed(op, "form_unavailable", "no loaded form", 0, unchanged)
                    }
                    return@guarded
                }
                if (!backend.hasPresenter()) {
                    finish(op) {
                        failed(op, "no_presenter", "no activity", 0, unchanged)
                    }
                    return@guarded
                }
                present(op, empty) { backend.showLoadedForm(it) }
            }
        }
    }

    fun loadAndShowFormIfRequired(requestId: Long) {
        ui.post {
            val backend = this.backend
            if (backend == null) {
                reject(
                    METHOD_LOAD_AND_SHOW, requestId,
                    "unsupported", MESSAGE_NOT_LINKED, notShown)
                return@post
            }
            val op = begin(
                METHOD_LOAD_AND_SHOW, requestId, true, notShown) ?: return@post
            guarded(op) {
                // Any status other than "required" succeeds with shown = false and never calls the
                // backend.
                if (backend.info().consentStatus != "required") {
                    finish(op) {
                        succeeded(op, notShown)
                    }
                    return@guarded
                }
                if (!backend.hasPresenter()) {
                    finish(op) {
                        failed(op, "no_presenter", "no activity", 0, notShown)
                    }
                    return@guarded
                }
                // shown = true is only reported on success; present turns it to false on failure.
                present(op, mapOf(KEY_SHOWN to true)) {
                    backend.loadAndShowFormIfRequired(it)
                }
            }
        }
    }

    fun showPrivacyOptionsForm(requestId: Long) {
        ui.post {
            val backend = this.backend
            if (backend == null) {
                reject(
                    METHOD_PRIVACY_OPTIONS, requestId,
                    "unsupported", MESSAGE_NOT_LINKED, unchanged)
                return@post
            }
            val op = begin(METHOD_PRIVACY_OPTIONS, requestId, true, unchanged) ?: return@post
            guarded(op) {
                // Presenting is refused unless the backend reports the requirement as "required".
                if (backend.info().privacyOptionsRequirement != "required") {
                    finish(op) {
                        failed(op,
                            "form_unavailable", "privacy options are not required", 0, unchanged)
                    }
                    return@guarded
                }
                if (!backend.hasPresenter()) {
                    finish(op) {
                        failed(op, "no_presenter", "no activity", 0, unchanged)
                    }
                    return@guarded
                }
                present(op, empty) { backend.showPrivacyOptionsForm(it) }
            }
        }
    }

    fun reset() {
        ui.post {
            // The finally block resets local state even when backend.reset throws; the exception
            // still propagates.
            try {
                backend?.reset()
            } finally {
                initialized = false
                snapshot = INVALID_STATUS
            }
        }
    }

    /**
     * Runs [show] and finishes [op] once it reports, adding `tc_string_changed` to the payload.
     */
    private fun present(
        op: Running,
        shownExtras: Map<String, Any?>,
        show: ((UmpError?) -> Unit) -> Unit,
    ) {
        // Read before the form is shown so the comparison after the callback sees the value from
        // before any user choice.
        val before = readTcString()
        show { error ->
            finish(op) {
                // re-read the IAB strings before comparing the TC string
                syncIabStrings()
                // A change between null and a string also counts as changed.
                val changed = readTcString() != before
                if (error == null) {
                    succeeded(op, shownExtras + (KEY_TC_CHANGED to changed))
                } else {
                    // every shown flag is reported as false on a failure
                    val failedExtras = shownExtras.mapValuesTo(LinkedHashMap<String, Boolean>(shownExtras.size)) {
                        false
                    }
                    failed(op, error,
                        failedExtras + (KEY_TC_CHANGED to false))
                }
            }
        }
    }

    /**
     * Takes the running slot, or rejects the call with [extras] and returns null.
     */
    private fun begin(
        method: String,
        requestId: Long,
        needsUpdate: Boolean,
        extras: Map<String, Any?>,
    ): Running? {
        // Busy is checked before initialization, so a second call during the first update reports
        // already_in_progress, not not_initialized.
        if (running != null) {
            reject(method, requestId, "already_in_progress",
                "another UMP operation is running", extras)
            return null
        }
        if (needsUpdate && !initialized) {
            reject(method, requestId, "not_initialized",
                METHOD_UPDATE + " was not called",
                extras)
            return null
        }
        return Running(method, requestId).also { running = it }
    }

    private fun watchdog(op: Running, onTimeout: () -> Unit) {
        op.cancelWatchdog = ui.postDelayed(WATCHDOG_MS) {
            finish(op) {
                // For an update this is markUpdated, run before failed so the timeout payload
                // already carries a valid status.
                onTimeout()
                failed(op, "timeout",
                    "no answer from UMP in 30000 ms", 0, empty)
            }
        }
    }

    /**
     * Settles [op] once: cancels its watchdog, frees the running slot and runs [report]. A
     * throwing [report] is turned into an `internal` failure.
     */
    private fun finish(op: Running, report: () -> Unit) {
        // The watchdog and the backend callback can both reach here; whichever comes first settles
        // the operation and the later call returns at once, so each request is reported exactly
        // once.
        if (op.done) return
        op.done = true
        op.cancelWatchdog?.invoke()
        // Only the operation that holds the slot may free it, so a stale settlement never releases
        // a newer operation's slot.
        if (running === op) {
            running = null
        }
        try {
            report()
        } catch (t: Throwable) {
            // The payload built inside a failed report is lost, so the method's starting extras
            // are used instead, keeping the shape callers expect.
            failed(op, "internal", t.toString(), 0, extrasOf(op.method))
        }
    }

    /** Runs the synchronous part of an operation and settles it with an `internal` error if it throws. */
    private fun guarded(op: Running, body: () -> Unit) {
        try {
            body()
        } catch (t: Throwable) {
            finish(op) {
                failed(op, "internal", t.toString(), 0, extrasOf(op.method))
            }
        }
    }

    private fun extrasOf(method: String): Map<String, Any?> = when (method) {
        METHOD_SHOW, METHOD_PRIVACY_OPTIONS -> unchanged
        METHOD_LOAD_AND_SHOW -> notShown
        else -> empty
    }

    private fun markUpdated() {
        initialized = true
    }

    private fun succeeded(op: Running, extras: Map<String, Any?>) {
        // The status key is added last, so it overrides any status entry in extras.
        sink.complete(op.method, op.requestId, extras + (KEY_STATUS to refreshSnapshot()))
    }

    private fun failed(op: Running, error: UmpError, extras: Map<String, Any?>) {
        failed(op, error.code, error.message, error.nativeCode, extras)
    }

    private fun failed(
        op: Running,
        code: String,
        message: String?,
        nativeCode: Int,
        extras: Map<String, Any?>,
    ) {
        sink.fail(
            op.method,
            op.requestId,
            code,
            message,
            nativeCode,
            extras + (KEY_STATUS to refreshSnapshot()),
        )
    }

    private fun reject(
        method: String,
        requestId: Long,
        code: String,
        message: String?,
        extras: Map<String, Any?>,
    ) {
        // Rejections report the last published snapshot without reading the backend, and never
        // touch the running slot.
        sink.fail(
            method,
            requestId,
            code,
            message,
            0,
            extras + (KEY_STATUS to snapshot),
        )
    }

    /**
     * Re-reads the consent state and publishes it for the platform thread.
     */
    private fun refreshSnapshot(): Map<String, Any?> {
        val backend = this.backend
        // Until an update has answered or timed out, the status stays invalid even when a backend
        // is present.
        val fresh = if (backend == null || !initialized) {
            INVALID_STATUS
        } else {
            try {
                val info = backend.info()
                mapOf(
                    "valid" to true,
                    "consent_status" to info.consentStatus,
                    "can_request_ads" to info.canRequestAds,
                    "privacy_options_requirement" to info.privacyOptionsRequirement,
                    "form_available" to info.formAvailable,
                    "form_loaded" to backend.hasLoadedForm(),
                )
            } catch (_: Throwable) {
                // keep the last snapshot when the state cannot be read
                snapshot
            }
        }
        // Publishing here keeps status() on the platform thread in step with the last payload
        // sent.
        snapshot = fresh
        return fresh
    }

    /**
     * Parses the request options. A type mismatch or an unknown geography rejects instead of
     * coercing. A missing `debug_geography` is "disabled", and the geography only applies in
     * debug builds or when test device IDs are given.
     */
    private fun parseRequest(options: Map<String, Any?>): UmpRequest? {
        val tag = when (val raw = options["tag_for_under_age_of_consent"]) {
            null -> false
            is Boolean -> raw
            else -> return null
        }
        val geography = when (val raw = options["debug_geography"]) {
            null -> "disabled"
            is String -> raw
            else -> return null
        }
        // An unknown geography rejects even when it would later be replaced by "disabled".
        if (!UmpCodes.DEBUG_GEOGRAPHIES.contains(geography)) return null
        // Because map is inline, the return null inside its lambda leaves parseRequest itself, so
        // ["a", 1] rejects the whole request.
        val testIds = when (val raw = options["test_device_hashed_ids"]) {
            null -> emptyList()
            // accept arrays and collections, but reject a non-String element instead of
            // coercing it
            is Array<*> -> raw.map { (it as? String) ?: return null }
            is Collection<*> -> raw.map { (it as? String) ?: return null }
            else -> return null
        }
        // debug geography only applies in debug builds or with test devices
        val effectiveGeo = if (isDebug() || testIds.isNotEmpty()) geography else "disabled"
        return UmpRequest(
            tagForUnderAgeOfConsent = tag,
            debugGeography = effectiveGeo,
            testDeviceHashedIds = testIds,
        )
    }

    companion object {
        const val KEY_SHOWN = "shown"
        const val KEY_STATUS = "status"
        const val KEY_TC_CHANGED = "tc_string_changed"
        private const val MESSAGE_NOT_LINKED = "UMP is not linked into this build"
        const val METHOD_LOAD = "ump_load_form"
        const val METHOD_LOAD_AND_SHOW = "ump_load_and_show_form_if_required"
        const val METHOD_PRIVACY_OPTIONS = "ump_show_privacy_options_form"
        const val METHOD_SHOW = "ump_show_form"
        const val METHOD_UPDATE = "ump_request_info_update"
        /**
         * The timeout message spells out this value, so both must change together.
         */
        const val WATCHDOG_MS = 30000L

        /** Status reported while the SDK is missing or not yet updated. */
        val INVALID_STATUS: Map<String, Any?> = mapOf("valid" to false)
    }
}
