package com.cydanix.alfred.firebase

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigServerException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot
import java.io.IOException
import java.util.ArrayList
import java.util.EnumMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android implementation of the `AlfredFirebase` contract, contract revision **1**, for the
 * Firebase product set: Core, Crashlytics, Analytics, Remote Config, Messaging, Installations.
 *
 * The Firebase Android SDKs deliver results AND errors as Tasks: every task-based method
 * resolves its Task on a single worker thread with a watchdog, so every command yields exactly
 * one `<method>_completed` event (or a correlated failure) even against a stuck SDK.
 *
 * Android notes:
 *   - Google Play services availability is checked inside `initialize` (status in the payload).
 *   - Crashlytics' "crashed on previous execution" flag is read once during `initialize`.
 */
class AlfredFirebasePlugin(godot: Godot) : AlfredBridgePlugin(godot, "AlfredFirebase", CONTRACT_REVISION), MessagingRelay.Listener {

    companion object {
        const val CONTRACT_REVISION = 1

        // Error codes — the shared vocabulary of the AlfredFirebase contract.
        private const val ERR_CONFIG_MISSING = "config_missing"
        private const val ERR_PLAY_SERVICES = "play_services_unavailable"
        private const val ERR_UNAVAILABLE = "unavailable"
        private const val ERR_MESSAGING_NOT_STARTED = "messaging_not_started"
        private const val ERR_THROTTLED = "throttled"

        // Event names emitted by this implementation.
        private const val EV_TOKEN_RECEIVED = "messaging_token_received"
        private const val EV_MESSAGE_RECEIVED = "messaging_message_received"
        private const val EV_NOTIFICATION_OPENED = "messaging_notification_opened"
        private val VERSION_CLASSES = mapOf(
            "firebase" to "com.google.firebase.BuildConfig",
            "firebase_config" to "com.google.firebase.remoteconfig.BuildConfig",
            "firebase_crashlytics" to "com.google.firebase.crashlytics.BuildConfig",
            "firebase_messaging" to "com.google.firebase.messaging.BuildConfig",
            "firebase_installations" to "com.google.firebase.installations.BuildConfig",
        )

        // Options keys we interpret (initialize, rc_configure) — everything else is ignored.
        private const val OPT_CRASHLYTICS_COLLECTION = "crashlytics_collection_enabled"
        private const val OPT_ANALYTICS_COLLECTION = "analytics_collection_enabled"
        private const val OPT_MINIMUM_FETCH_INTERVAL_MS = "minimum_fetch_interval_ms"
        private const val OPT_FETCH_TIMEOUT_MS = "fetch_timeout_ms"

        // Method names.
        private const val M_INITIALIZE = "initialize"
        private const val M_GET_INSTALLATION_ID = "get_installation_id"
        private const val M_GET_APP_INSTANCE_ID = "get_app_instance_id"
        private const val M_RC_FETCH_AND_ACTIVATE = "rc_fetch_and_activate"
        private const val M_RC_FETCH = "rc_fetch"
        private const val M_RC_ACTIVATE = "rc_activate"
        private const val M_MESSAGING_GET_TOKEN = "messaging_get_token"
        private const val M_MESSAGING_SUBSCRIBE = "messaging_subscribe"
        private const val M_MESSAGING_UNSUBSCRIBE = "messaging_unsubscribe"

        // Contract v1 consent state keys (set_consent) → Firebase consent types.
        private val CONSENT_TYPES = mapOf(
            "analytics_storage" to FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
            "ad_storage" to FirebaseAnalytics.ConsentType.AD_STORAGE,
            "ad_user_data" to FirebaseAnalytics.ConsentType.AD_USER_DATA,
            "ad_personalization" to FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
        )

        // Watchdogs: every task-based command resolves within TASK_WATCHDOG_MS; Remote Config
        // fetches get their configured fetch timeout plus a fixed margin. A fetch watchdog
        // expiry delivers a `timeout` result and releases the single-flight guard.
        private const val TASK_WATCHDOG_MS = 60_000L
        private const val FETCH_WATCHDOG_EXTRA_MS = 5_000L

        // Firebase SDK defaults reported by rc_get_info (60 s timeout, 12 h minimum interval).
        private const val SDK_DEFAULT_FETCH_TIMEOUT_MS = 60_000L
        private const val SDK_DEFAULT_MINIMUM_FETCH_INTERVAL_MS = 43_200_000L

        // Messaging: SharedPreferences store for the last handled launch-intent message id
        // (re-delivery guard across process restarts).
        private const val EXTRA_MESSAGE_ID = "google.message_id"
        private const val EXTRA_SENT_TIME = "google.sent_time"
        private const val EXTRA_FROM = "from"
        private const val PREFS = "alfred_firebase_bridge"
        private const val PREF_LAST_OPENED = "last_opened_message_id"
    }

    /** Crashlytics' "crashed on previous execution" flag, fetched once at init. */
    @Volatile
    private var crashedOnPreviousExecution = false

    /** A single worker thread for all SDK calls — never block the Godot calling thread. */
    private val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "AlfredFirebase-worker").apply { isDaemon = true }
        }

    @Volatile
    private var initialized = false

    @Volatile
    private var appId = ""

    /** Outcome of the first initialize attempt, replayed on later calls. */
    private var initOutcome: InitOutcome? = null

    /** Method names whose "ignored"/failure log line has already been written. */
    private val reportedOnce: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var messagingStarted = false

    /** Token received before messaging_start, emitted once messaging starts. */
    private var heldToken: String? = null

    /**
     * Touched only on the worker thread, like heldToken and heldOpened.
     */
    private var lastEmittedToken: String? = null

    /** Notification-opened payloads captured before messaging_start (message id → payload). */
    private val heldOpened = ArrayList<Pair<String, Dictionary>>()

    init {
        // The most recently constructed plugin receives relay callbacks.
        MessagingRelay.listener = this
    }

    // --- MainLifecycleDelegate: launch-intent capture ----------------------------------

    override fun onMainCreate(activity: Activity?): View? {
        // onMainResume reads the same intent again. The dedup by message id stops it from
        // producing a second event.
        captureNotificationIntent(activity?.intent)
        return null
    }

    override fun onMainResume() {
        captureNotificationIntent(activity?.intent)
    }

    override fun onMainDestroy() {
        // The listener is cleared only if it still points here, so a registration made by a newer
        // instance is not removed.
        if (MessagingRelay.listener === this) MessagingRelay.listener = null
        // Pending watchdogs still run; the worker thread ends after them.
        worker.shutdown()
    }

    override fun sdkVersions(): Dictionary {
        val dict = Dictionary()
        for ((key, className) in VERSION_CLASSES) {
            try {
                val version = Class.forName(className).getField("VERSION_NAME").get(null) as? String
                // A missing or empty version is omitted rather than reported as an empty string.
                if (!version.isNullOrEmpty()) dict[key] = version
            } catch (e: Throwable) {
                // Module not linked / build config renamed — report it absent, not fake.
            }
        }
        return dict
    }

    // --- Core ---------------------------------------------------------------------------

    /** `attach(core_info)` — required contract call #1, returns the report snapshot. */
    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary = attachBridge(coreInfo)

    // --- Initialization -----------------------------------------------------------------

    /**
     * `initialize(request_id, options)` — bind to the default `FirebaseApp`, apply early
     * options, fetch the Crashlytics crashed-on-previous-execution flag. All work runs on the
     * worker; the completion event is guaranteed. The first outcome is memoized: every retry
     * replays the recorded outcome.
     */
    @UsedByGodot
    fun initialize(requestId: Long, options: Dictionary) {
        // A missing or non-Boolean option becomes null, which leaves that SDK collection setting
        // untouched.
        val crashlyticsEnabled = options[OPT_CRASHLYTICS_COLLECTION] as? Boolean
        val analyticsEnabled = options[OPT_ANALYTICS_COLLECTION] as? Boolean
        runOnWorker(M_INITIALIZE, requestId) {
            // initOutcome is read and written only on the single worker thread. The first attempt,
            // success or failure, is stored, and every later initialize replays it without
            // touching the SDK again.
            val outcome = initOutcome ?: runInitialize(crashlyticsEnabled, analyticsEnabled).also {
                initOutcome = it
            }
            if (outcome.ok) {
                val payload = Dictionary().apply {
                    put("app_id", appId)
                    put("play_services_status", outcome.status)
                }
                // The flag is set only on a successful outcome. A memoized failure keeps every
                // command, op and fetch in its not-initialized path for the life of this instance.
                initialized = true
                complete(M_INITIALIZE, requestId, payload)
            } else {
                // This path emits directly instead of calling fail(), so that play_services_status
                // can be attached to the failure payload.
                emitEvent("initialize_completed", failurePayload(
                    requestId, outcome.errorCode, outcome.message, outcome.nativeCode,
                ).apply {
                    if (outcome.status.isNotEmpty()) put("play_services_status", outcome.status)
                }, true)
            }
        }
    }

    /**
     * Performs the actual initialization. Runs on the worker. Failures carry their own
     * code/message/native triple so a replayed outcome reproduces the same payload.
     */
    private fun runInitialize(
        crashlyticsEnabled: Boolean?,
        analyticsEnabled: Boolean?,
    ): InitOutcome {
        val context = appContext() ?: return InitOutcome(
            false, "internal", "no application context", 0, "")
        val apps = FirebaseApp.getApps(context)
        // Checking getApps first avoids FirebaseApp.getInstance throwing when no default app
        // exists.
        val default = apps.any { it.name == FirebaseApp.DEFAULT_APP_NAME }
        if (!default) {
            return InitOutcome(
                false, ERR_CONFIG_MISSING,
                "no default FirebaseApp: is the google-services Gradle plugin applied and google-services.json present?",
                0, "")
        }
        // The app id and the crash flag are set before the Play services check, so get_app_id and
        // the crash flag hold values even when initialize then fails.
        appId = FirebaseApp.getInstance().options.applicationId
        crashlyticsEnabled?.let {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(it)
        }
        analyticsEnabled?.let {
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(it)
        }
        crashedOnPreviousExecution = try {
            FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()
        } catch (t: Throwable) {
            logW("didCrashOnPreviousExecution failed: $t")
            false
        }
        // Play services availability.
        val playStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        val status = FirebaseMapping.playServicesStatus(playStatus)
        // Any status other than available fails initialize, and memoization keeps that failure for
        // later retries.
        if (status != "available") {
            return InitOutcome(
                false, ERR_PLAY_SERVICES, "Google Play services: $status", playStatus, status)
        }
        logI("initialized, app id $appId")
        return InitOutcome(true, "", "", 0, status)
    }

    /** Everything a completion payload needs from the init attempt, replayable on retries. */
    private class InitOutcome(
        val ok: Boolean,
        val errorCode: String,
        val message: String,
        val nativeCode: Int,
        val status: String,
    )

    @UsedByGodot
    fun is_initialized(): Boolean = initialized

    @UsedByGodot
    fun get_app_id(): String = appId

    @UsedByGodot
    fun get_installation_id(requestId: Long) = runOp(M_GET_INSTALLATION_ID, requestId) {
        awaitTask(M_GET_INSTALLATION_ID, requestId,
            FirebaseInstallations.getInstance().id) { id ->
            if (id.isNullOrEmpty()) {
                fail(M_GET_INSTALLATION_ID, requestId, ERR_UNAVAILABLE, "no installation id")
            } else {
                complete(M_GET_INSTALLATION_ID, requestId,
                    Dictionary().apply { put("installation_id", id) })
            }
        }
    }

    // --- Analytics ----------------------------------------------------------------------
    //
    // The commands go through [cmd] (ignored and reported once per method while uninitialized,
    // never throw); get_app_instance_id follows the op rule (success → completion event,
    // failure → failure with the request_id).

    @UsedByGodot
    fun log_event(name: String, params: Dictionary) = cmd("log_event") {
        if (name.isEmpty()) {
            logW("log_event: empty name, ignored")
            return@cmd
        }
        val analytics = analytics() ?: return@cmd
        val bundle = Bundle()
        // A parameter of an unsupported type is dropped, and the event is still logged with the
        // rest.
        for ((key, value) in params) {
            when (FirebaseMapping.paramKind(value)) {
                's' -> bundle.putString(key, value as String)
                'l' -> bundle.putLong(key, (value as Number).toLong())
                'd' -> bundle.putDouble(key, (value as Number).toDouble())
                else -> logW("log_event $name: parameter '$key' has an unsupported type " +
                    "(${value?.javaClass?.simpleName}), dropped")
            }
        }
        analytics.logEvent(name, bundle)
    }

    @UsedByGodot
    fun set_user_id(userId: String) = cmd("set_user_id") {
        // An empty string is passed as null, which clears the user id.
        analytics()?.setUserId(userId.ifEmpty { null })
    }

    @UsedByGodot
    fun set_user_property(name: String, value: String) = cmd("set_user_property") {
        // An empty value is passed as null, which clears the property.
        analytics()?.setUserProperty(name, value.ifEmpty { null })
    }

    /** Partial updates: state keys present in [consent] override, absent ones stay untouched. */
    @UsedByGodot
    fun set_consent(consent: Dictionary) = cmd("set_consent") {
        val entries = EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(
            FirebaseAnalytics.ConsentType::class.java)
        for ((key, type) in CONSENT_TYPES) {
            // Keys that are absent or not Boolean are skipped and keep their current consent
            // state.
            val granted = consent[key] as? Boolean ?: continue
            entries[type] = if (granted) FirebaseAnalytics.ConsentStatus.GRANTED
            else FirebaseAnalytics.ConsentStatus.DENIED
        }
        // If no key was recognized, setConsent is not called.
        if (entries.isNotEmpty()) analytics()?.setConsent(entries)
    }

    @UsedByGodot
    fun set_analytics_collection_enabled(enabled: Boolean) = cmd("set_analytics_collection_enabled") {
        analytics()?.setAnalyticsCollectionEnabled(enabled)
    }

    @UsedByGodot
    fun get_app_instance_id(requestId: Long) = runOp(M_GET_APP_INSTANCE_ID, requestId) {
        // analytics() is null when there is no host activity.
        val analytics = analytics() ?: run {
            fail(M_GET_APP_INSTANCE_ID, requestId, "internal", "no application context")
            return@runOp
        }
        awaitTask(M_GET_APP_INSTANCE_ID, requestId, analytics.appInstanceId) { id ->
            if (id.isNullOrEmpty()) {
                fail(M_GET_APP_INSTANCE_ID, requestId, ERR_UNAVAILABLE,
                    "no app instance id (analytics storage consent denied?)")
            } else {
                complete(M_GET_APP_INSTANCE_ID, requestId,
                    Dictionary().apply { put("app_instance_id", id) })
            }
        }
    }

    // --- Remote Config ------------------------------------------------------------------
    //
    // The reads never throw and return defaults before initialization; rc_configure is a
    // command; the fetch/activate calls follow the op rule, with fetch results built from
    // getInfo() after the call. The fetch watchdog (configured fetch timeout +
    // FETCH_WATCHDOG_EXTRA_MS) force-delivers a `timeout` failure, so a fetch always ends in
    // exactly one `<method>_completed` event.

    /**
     * Handle of the last `setConfigSettingsAsync` task: fetches are chained behind it so they
     * run with the applied settings.
     */
    @Volatile
    private var settingsTask: Task<Void>? = null

    /**
     * A fetch is running (single-flight guard). Cleared when the fetch task completes, when
     * the watchdog fires, or when starting the fetch fails.
     */
    private val fetchInFlight = AtomicBoolean(false)

    /** Watchdog expiry flag: the last fetch was answered with a timeout. */
    @Volatile
    private var fetchTimedOut = false

    @UsedByGodot
    fun rc_configure(options: Dictionary) = cmd("rc_configure") {
        val config = FirebaseRemoteConfig.getInstance()
        // A configure partially updates: unspecified settings keep their current value.
        val current = config.info.configSettings
        var minimumFetchIntervalSeconds = current.minimumFetchIntervalInSeconds
        var fetchTimeoutSeconds = current.fetchTimeoutInSeconds
        (options[OPT_MINIMUM_FETCH_INTERVAL_MS] as? Number)?.let {
            // Options are given in milliseconds, while the SDK settings take seconds.
            minimumFetchIntervalSeconds = FirebaseMapping.msToSeconds(it.toLong())
        }
        (options[OPT_FETCH_TIMEOUT_MS] as? Number)?.let {
            fetchTimeoutSeconds = FirebaseMapping.msToSeconds(it.toLong())
        }
        // Only the latest settings task is kept, and the next fetch waits on it.
        settingsTask = config.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(minimumFetchIntervalSeconds)
                .setFetchTimeoutInSeconds(fetchTimeoutSeconds)
                .build(),
        )
    }

    @UsedByGodot
    fun rc_fetch_and_activate(requestId: Long) = startFetch(M_RC_FETCH_AND_ACTIVATE, requestId) {
        fetchAndActivate()
    }

    /** @param minimumFetchIntervalMs < 0 means "use the configured minimum interval". */
    @UsedByGodot
    fun rc_fetch(requestId: Long, minimumFetchIntervalMs: Long) =
        startFetch(M_RC_FETCH, requestId) {
            // A non-negative interval overrides the configured minimum for this fetch only.
            if (minimumFetchIntervalMs < 0L) fetch()
            else fetch(FirebaseMapping.msToSeconds(minimumFetchIntervalMs))
        }

    /**
     * Single-flight fetch shared by rc_fetch / rc_fetch_and_activate: every result path
     * (completed task, watchdog, busy rejection, internal error) ends in exactly one
     * `<method>_completed` event. The fetch timeout is enforced locally by the watchdog.
     */
    private fun <T> startFetch(
        method: String,
        requestId: Long,
        call: FirebaseRemoteConfig.() -> Task<T>,
    ) = runOnWorker(method, requestId) {
        // Before initialize, fetches answer through emitFetchResult rather than fail(), so both
        // fetch methods keep one event shape on every path.
        if (!initialized) {
            emitFetchResult(method, requestId, activated = false,
                forcedError = "not_initialized", forcedMessage = "initialize has not completed",
                exception = null)
        } else if (!fetchInFlight.compareAndSet(false, true)) {
            emitFetchResult(method, requestId, activated = false,
                forcedError = "already_in_progress", forcedMessage = "a fetch is running",
                exception = null)
        } else {
            val completed = AtomicBoolean(false)
            try {
                val config = FirebaseRemoteConfig.getInstance()
                // The watchdog budget is the fetch timeout plus the fixed margin, read from the
                // settings in effect when the fetch starts. For example, a 60 s fetch timeout
                // gives 60 * 1000 + 5_000 = 65_000 ms.
                val timeoutMs = config.info.configSettings.fetchTimeoutInSeconds * 1000L +
                    FETCH_WATCHDOG_EXTRA_MS
                // Without a prior rc_configure the fetch chains behind an already-finished task,
                // so it starts at once. continueWithTask runs the fetch even if the settings task
                // failed.
                val settled = settingsTask ?: Tasks.forResult(null)
                settled.continueWithTask(worker) { config.call() }
                    .addOnCompleteListener(worker) { task ->
                        if (completed.compareAndSet(false, true)) {
                            // A real completion clears the timeout flag, so rc_get_info stops
                            // reporting the earlier watchdog expiry.
                            fetchTimedOut = false
                            fetchInFlight.set(false)
                            try {
                                // Only fetchAndActivate yields a Boolean result. For rc_fetch the
                                // result is Void, so activated stays false.
                                val activated = method == M_RC_FETCH_AND_ACTIVATE &&
                                    task.isSuccessful && task.result == true
                                emitFetchResult(method, requestId, activated,
                                    forcedError = "", forcedMessage = "",
                                    exception = task.exception)
                            } catch (t: Throwable) {
                                reportFailure(method, requestId, t)
                            }
                        }
                    }
                // The watchdog is scheduled on the same single worker thread as the listener, so
                // the two never run at once; the CAS only decides which one runs first.
                worker.schedule({
                    if (completed.compareAndSet(false, true)) {
                        fetchTimedOut = true
                        try {
                            emitFetchResult(method, requestId, activated = false,
                                forcedError = "timeout",
                                forcedMessage = "no answer after $timeoutMs ms", exception = null)
                        } catch (t: Throwable) {
                            reportFailure(method, requestId, t)
                        }
                        // The guard is cleared only after the timeout event is emitted. A fetch
                        // the SDK finishes later is dropped by the CAS and cannot emit a second
                        // event.
                        fetchInFlight.set(false)
                    }
                }, timeoutMs, TimeUnit.MILLISECONDS)
            } catch (t: Throwable) {
                logE("$method failed: $t")
                // The CAS keeps this path from emitting a second event if the listener or watchdog
                // was already armed before the throw.
                if (completed.compareAndSet(false, true)) {
                    fetchInFlight.set(false)
                    emitFetchResult(method, requestId, activated = false,
                        forcedError = "internal", forcedMessage = t.toString(),
                        exception = null)
                }
            }
        }
    }

    /** Assembles a `<method>_completed` fetch event from the Remote Config info + forced facts. */
    private fun emitFetchResult(
        method: String,
        requestId: Long,
        activated: Boolean,
        forcedError: String,
        forcedMessage: String,
        exception: Exception?,
    ) {
        var lastFetchStatus = "no_fetch_yet"
        var fetchTimeMs = 0L
        if (initialized) {
            try {
                val info = FirebaseRemoteConfig.getInstance().info
                lastFetchStatus =
                    FirebaseMapping.fetchStatus(info.lastFetchStatus)
                // Clamped so a negative fetch time never reaches the payload.
                fetchTimeMs = maxOf(info.fetchTimeMillis, 0L)
            } catch (t: Throwable) {
                logW("$method: remote config info not readable: $t")
            }
        }
        // The SDK info still describes the previous fetch. A busy rejection is reported as
        // pending, not as that older status.
        if (forcedError == "already_in_progress") lastFetchStatus = "pending"
        // A watchdog expiry reports failure whatever the SDK last recorded.
        if (forcedError == "timeout") lastFetchStatus = "failure"
        // Success needs no forced error, a task that did not fail, and a `success` status in the SDK
        // info read after the task ends. A completed task whose info says otherwise still reports
        // ok = false, and so does a failed task after an earlier successful fetch.
        val ok = forcedError.isEmpty() && exception == null && lastFetchStatus == "success"
        val ev = Dictionary()
        ev["request_id"] = requestId
        ev["ok"] = ok
        // activated is never true on a failed result, even if the task returned true.
        ev["activated"] = ok && activated
        ev["last_fetch_status"] = lastFetchStatus
        FirebaseMapping.failureReason(lastFetchStatus)?.let { ev["failure_reason"] = it }
        ev["fetch_time_ms"] = fetchTimeMs
        val throttled = exception is FirebaseRemoteConfigFetchThrottledException
        if (throttled) {
            ev["throttled_until_ms"] = (exception as FirebaseRemoteConfigFetchThrottledException)
                .throttleEndTimeMillis
        }
        if (!ok) {
            val errorCode = if (forcedError.isNotEmpty()) forcedError
            else if (throttled || lastFetchStatus == "throttled") ERR_THROTTLED
            else {
                // Walk the cause chain for the connectivity class (wrappers around an
                // IOException are common); everything else is reported as internal.
                var c: Throwable? = exception
                var network = false
                // The cause walk is bounded to 8 levels, so a cyclic or very deep chain cannot
                // loop forever. Once a cause is found or the chain ends, the remaining iterations
                // do nothing. For example, a wrapper around a wrapper around an IOException is
                // found at depth 2 and counts as network.
                repeat(8) {
                    if (c == null || network) {}
                    else if (c is IOException) network = true
                    else c = c.cause
                }
                if (network) "network" else "internal"
            }
            ev["error_code"] = errorCode
            ev["error_message"] = if (forcedError.isNotEmpty()) forcedMessage
            else exception?.toString() ?: "last fetch status: $lastFetchStatus"
            // An HTTP status is reported only for server exceptions; every other failure reports
            // 0.
            ev["native_code"] = (exception as? FirebaseRemoteConfigServerException)
                ?.httpStatusCode ?: 0
        }
        emitEvent("${method}_completed", ev, true)
    }

    @UsedByGodot
    fun rc_activate(requestId: Long) = runOp(M_RC_ACTIVATE, requestId) {
        // A null result counts as not activated.
        awaitTask(M_RC_ACTIVATE, requestId, FirebaseRemoteConfig.getInstance().activate()) {
            complete(M_RC_ACTIVATE, requestId,
                Dictionary().apply { put("activated", it == true) })
        }
    }

    /** The active configuration as two maps (string values + source per key). */
    @UsedByGodot
    fun rc_get_all(): Dictionary {
        val values = Dictionary()
        val sources = Dictionary()
        val result = Dictionary().apply {
            put("values", values)
            put("sources", sources)
        }
        try {
            if (initialized) {
                for ((key, value) in FirebaseRemoteConfig.getInstance().all) {
                    values[key] = value.asString()
                    // Any source other than remote or default is reported as static.
                    sources[key] = when (value.source) {
                        FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "remote"
                        FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "default"
                        else -> "static"
                    }
                }
            }
        } catch (t: Throwable) {
            logThrowable("rc_get_all", t)
        }
        return result
    }

    @UsedByGodot
    fun rc_get_value(key: String): String {
        var value = ""
        try {
            // Before initialize, and for any read failure, the value is an empty string.
            value = if (initialized) FirebaseRemoteConfig.getInstance().getValue(key).asString() else ""
        } catch (t: Throwable) {
            logThrowable("rc_get_value", t)
        }
        return value
    }

    @UsedByGodot
    fun rc_get_info(): Dictionary {
        val info = Dictionary().apply {
            put("last_fetch_status", "no_fetch_yet")
            put("fetch_time_ms", 0L)
            // Until initialize completes, the SDK defaults are reported: 43_200_000 ms is 12 h.
            put("minimum_fetch_interval_ms", SDK_DEFAULT_MINIMUM_FETCH_INTERVAL_MS)
            put("fetch_timeout_ms", SDK_DEFAULT_FETCH_TIMEOUT_MS)
        }
        try {
            if (initialized) {
                val fetch = FirebaseRemoteConfig.getInstance().info
                // The in-flight and timed-out flags can override the SDK's recorded status.
                val status = FirebaseMapping.infoStatus(
                    fetchInFlight.get(), fetchTimedOut, fetch.lastFetchStatus)
                info["last_fetch_status"] = status
                FirebaseMapping.failureReason(status)?.let { info["failure_reason"] = it }
                info["fetch_time_ms"] = maxOf(fetch.fetchTimeMillis, 0L)
                // Settings are kept in seconds. For example, 3600 s is reported as 3_600_000 ms.
                info["minimum_fetch_interval_ms"] = fetch.configSettings.minimumFetchIntervalInSeconds * 1000L
                info["fetch_timeout_ms"] = fetch.configSettings.fetchTimeoutInSeconds * 1000L
            }
        } catch (t: Throwable) {
            logThrowable("rc_get_info", t)
        }
        return info
    }

    // --- Crashlytics + Messaging ---------------------------------------------------------
    //
    // Crashlytics calls go through [crashlytics]: always on, never throw, the first failure
    // per method is logged once. Messaging ops require messaging_start and resolve their
    // Tasks through the task watchdog, mapping failures by cause chain.

    @UsedByGodot
    fun crashlytics_log(message: String) = crashlytics("crashlytics_log") {
        it.log(message)
    }

    @UsedByGodot
    fun crashlytics_set_custom_key(key: String, value: String) =
        crashlytics("crashlytics_set_custom_key") { it.setCustomKey(key, value) }

    @UsedByGodot
    fun crashlytics_set_user_id(userId: String) = crashlytics("crashlytics_set_user_id") {
        it.setUserId(userId)
    }

    /**
     * Records an engine error (`name`, optional `reason`, `frames`). The frames become the
     * recorded exception's own [StackTraceElement]s.
     */
    @UsedByGodot
    fun crashlytics_record_error(error: Dictionary) = crashlytics("crashlytics_record_error") {
        val name = error["name"] as? String ?: ""
        if (name.isEmpty()) {
            logW("crashlytics_record_error: 'name' is required, ignored")
            return@crashlytics
        }
        val throwable = GodotScriptError(FirebaseMapping.errorMessage(name, error["reason"] as? String ?: ""))
        // Frames replace the stack trace. The overridden fillInStackTrace keeps the wrapper's own
        // call site out of the report.
        throwable.stackTrace = FirebaseMapping.stackTrace(error["frames"] as? Array<*>)
        it.recordException(throwable)
    }

    @UsedByGodot
    fun crashlytics_set_collection_enabled(enabled: Boolean) =
        crashlytics("crashlytics_set_collection_enabled") { it.setCrashlyticsCollectionEnabled(enabled) }

    @UsedByGodot
    fun crashlytics_did_crash_on_previous_execution(): Boolean = crashedOnPreviousExecution

    @UsedByGodot
    fun crashlytics_send_unsent_reports() = crashlytics("crashlytics_send_unsent_reports") {
        it.sendUnsentReports()
    }

    @UsedByGodot
    fun crashlytics_test_crash() {
        // Debug builds only; the crash is posted onto the main thread.
        if (!debugBuild) {
            logW("crashlytics_test_crash ignored: not a debug build")
            return
        }
        logW("crashlytics_test_crash: crashing now")
        // The crash is posted to the main looper, so the exception is uncaught there and ends the
        // process. Thrown on the calling thread, it could be caught by a caller.
        Handler(Looper.getMainLooper()).post { throw RuntimeException("AlfredFirebase test crash") }
    }

    // --- Firebase Cloud Messaging ---------------------------------------------------------

    /**
     * Starts messaging: enables auto-init, emits the token held from before the start and the
     * notification-opened events buffered until now, then fetches the current token.
     * Idempotent.
     */
    @UsedByGodot
    fun messaging_start(options: Dictionary) = cmd("messaging_start") {
        // Runs on the worker thread; failures are logged, never thrown.
        worker.execute {
            runCatching {
                // messagingStarted is checked and set only on the worker, so a repeated
                // messaging_start is a no-op and cannot run twice.
                if (!messagingStarted) {
                    messagingStarted = true
                    val messaging = FirebaseMessaging.getInstance()
                    messaging.isAutoInitEnabled = true
                    // A token that arrived before the start; the lastEmittedToken guard drops a
                    // duplicate if the fetched token is the same.
                    (heldToken ?: MessagingRelay.heldToken)?.let { emitToken(it) }
                    heldToken = null
                    MessagingRelay.heldToken = null
                    // Buffered opens are emitted in arrival order, and each id is persisted as it
                    // goes.
                    for ((messageId, data) in heldOpened) emitOpened(messageId, data)
                    heldOpened.clear()
                    // The current token is requested after the held one is emitted. emitToken
                    // drops it when it equals the held token.
                    messaging.token.addOnCompleteListener(worker) { task ->
                        val token = if (task.isSuccessful) task.result else null
                        if (!token.isNullOrEmpty()) emitToken(token)
                        else logW("messaging_start: no token yet: ${task.exception}")
                    }
                }
            }.onFailure { logThrowable("messaging_start", it) }
        }
    }

    @UsedByGodot
    fun messaging_get_token(requestId: Long) = runMessagingOp(M_MESSAGING_GET_TOKEN, requestId) {
        awaitTask(M_MESSAGING_GET_TOKEN, requestId, FirebaseMessaging.getInstance().token) { token ->
            if (token.isNullOrEmpty()) {
                fail(M_MESSAGING_GET_TOKEN, requestId, "internal", "empty token")
            } else {
                complete(M_MESSAGING_GET_TOKEN, requestId,
                    Dictionary().apply { put("token", token) })
            }
        }
    }

    /** APNs token forwarding — iOS plumbing the Android variant has no use for. */
    @UsedByGodot
    fun messaging_set_apns_token(tokenHex: String) {
        logV("messaging_set_apns_token: ignored on Android")
    }

    @UsedByGodot
    fun messaging_subscribe(requestId: Long, topic: String) {
        topicOp(M_MESSAGING_SUBSCRIBE, requestId, topic) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        }
    }

    @UsedByGodot
    fun messaging_unsubscribe(requestId: Long, topic: String) {
        topicOp(M_MESSAGING_UNSUBSCRIBE, requestId, topic) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        }
    }

    /** Not used on Android: the call is acknowledged with a log line, nothing more. */
    @UsedByGodot
    fun messaging_report_notification(data: Dictionary, opened: Boolean) {
        logV("messaging_report_notification: ignored on Android")
    }

    /**
     * Shared subscribe/unsubscribe flow: an empty or rejected topic fails with
     * `invalid_argument`, otherwise the task's completion reports the topic.
     */
    private fun topicOp(method: String, requestId: Long, topic: String, call: () -> Task<Void>) =
        runMessagingOp(method, requestId) {
            if (topic.isEmpty()) {
                fail(method, requestId, "invalid_argument", "empty topic")
                return@runMessagingOp
            }
            val task = try {
                call()
            } catch (e: IllegalArgumentException) {
                fail(method, requestId, "invalid_argument", e.toString())
                return@runMessagingOp
            }
            awaitTask(method, requestId, task) {
                complete(method, requestId, Dictionary().apply { put("topic", topic) })
            }
        }

    /** Relay callback: a token arriving before messaging_start is held for it. */
    override fun onToken(token: String) {
        worker.execute {
            // This runs on the worker, so it cannot interleave with messaging_start's handover of
            // the held token.
            if (messagingStarted) emitToken(token) else heldToken = token
        }
    }

    /**
     * Relay callback: without messaging_start the message is dropped with a log line; a
     * failing message must never kill the worker.
     */
    override fun onMessage(message: RemoteMessage) {
        worker.execute {
            runCatching {
                if (!messagingStarted) {
                    logI("message before messaging_start: dropped")
                    return@runCatching
                }
                // Only messages arriving while the app is in the foreground are reported.
                if (!isAppInForeground()) {
                    logI("message while the app is not in the foreground: not reported")
                    return@runCatching
                }
                val data = Dictionary()
                for ((key, value) in message.data) data[key] = value
                val payload = Dictionary().apply {
                    put("data", data)
                    // A missing id or sender is sent as an empty string rather than omitted.
                    put("message_id", message.messageId ?: "")
                    put("from", message.from ?: "")
                    message.notification?.title?.let { put("title", it) }
                    message.notification?.body?.let { put("body", it) }
                    put("sent_time_ms", message.sentTime)
                }
                emitEvent(EV_MESSAGE_RECEIVED, payload)
            }.onFailure { logThrowable(EV_MESSAGE_RECEIVED, it) }
        }
    }

    /** Emits the token unless it equals the last token emitted. */
    private fun emitToken(token: String) {
        // Dedup is against the last token only. A sequence A, B, A emits all three.
        if (token == lastEmittedToken) return
        lastEmittedToken = token
        emitEvent(EV_TOKEN_RECEIVED, Dictionary().apply { put("token", token) }, true)
    }

    /**
     * Builds the `messaging_notification_opened` payload from a launch intent carrying a
     * `google.message_id`: the string extras as data, plus message id, sender and sent time.
     */
    private fun captureNotificationIntent(intent: Intent?) {
        if (intent == null) return
        val openPayload: Dictionary
        val messageId: String
        try {
            val extras = intent.extras ?: return
            // Intents without a message id, or with an empty one, produce no event.
            messageId = extras.getString(EXTRA_MESSAGE_ID) ?: return
            if (messageId.isEmpty()) return
            val record = Dictionary().apply {
                put("message_id", messageId)
                put("from", extras.getString(EXTRA_FROM) ?: "")
                (extras.get(EXTRA_SENT_TIME) as? Number)?.let { put("sent_time_ms", it.toLong()) }
            }
            val flat = Dictionary()
            // Only String extras go into data; extras of other types are dropped.
            for (key in extras.keySet()) (extras.get(key) as? String)?.let { flat[key] = it }
            record["data"] = flat
            // Buffered until messaging_start, deduped by message id and against the persisted
            // last-opened record.
            openPayload = record
        } catch (t: Throwable) {
            // The launch intent is an optional signal, never a bridge-breaker.
            logW("launch intent extras not readable: $t")
            return
        }
        worker.execute {
            runCatching {
                // Only the most recent opened id is persisted. After opening A and then B, a
                // re-delivered intent for A is emitted again.
                if (messageId == lastOpenedMessageId()) return@runCatching
                if (messagingStarted) {
                    emitOpened(messageId, openPayload)
                } else {
                    // A re-delivered intent must be deduped too: once per message id per
                    // buffer lifetime.
                    if (heldOpened.none { it.first == messageId }) {
                        heldOpened.add(messageId to openPayload)
                    }
                }
            }.onFailure { logThrowable(EV_NOTIFICATION_OPENED, it) }
        }
    }

    private fun emitOpened(messageId: String, openPayload: Dictionary) {
        // The id is persisted before emitting, using apply(), which writes asynchronously. Without
        // a context, nothing is persisted and the event is still emitted.
        appContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(PREF_LAST_OPENED, messageId)?.apply()
        emitEvent(EV_NOTIFICATION_OPENED, openPayload, true)
    }

    private fun lastOpenedMessageId(): String =
        appContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.getString(PREF_LAST_OPENED, "") ?: ""

    /**
     * Foreground check via the process memory state (importance at or below
     * IMPORTANCE_VISIBLE).
     */
    private fun isAppInForeground(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        // A lower importance value means more foreground. FOREGROUND (100) and VISIBLE (200) pass,
        // and anything above is treated as background.
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /**
     * Runs a command body once initialize has completed; before that the call is ignored and
     * reported once per method. Throwable-wide: a failure is logged, never thrown.
     */
    private fun cmd(method: String, body: () -> Unit) {
        try {
            if (initialized) {
                body()
            } else if (reportedOnce.add(method)) {
                logW("$method ignored: initialize has not completed (reported once)")
            }
        } catch (t: Throwable) {
            logThrowable(method, t)
        }
    }

    /**
     * Runs a crashlytics_* call regardless of initialization; the first failure per method is
     * logged once. Throwable-wide.
     */
    private fun crashlytics(method: String, body: (FirebaseCrashlytics) -> Unit) {
        try {
            body(FirebaseCrashlytics.getInstance())
        } catch (t: Throwable) {
            // Later failures of the same method are swallowed silently.
            if (reportedOnce.add(method)) logE("$method failed (reported once): $t")
        }
    }

    /** Application context of the host activity, if any. */
    private fun appContext(): Context? = activity?.applicationContext

    private fun analytics(): FirebaseAnalytics? = appContext()?.let { FirebaseAnalytics.getInstance(it) }

    /** Runs [body] on the worker; any failure becomes a correlated failure report. */
    private fun runOnWorker(method: String, requestId: Long, body: () -> Unit) {
        try {
            worker.execute {
                // The inner catch covers failures inside the body on the worker. The outer catch
                // covers submission itself, such as a rejected execution.
                try { body() } catch (t: Throwable) { reportFailure(method, requestId, t) }
            }
        } catch (t: Throwable) {
            // Includes a rejected execution — the request must never be orphaned.
            reportFailure(method, requestId, t)
        }
    }

    /**
     * The op shape: uninitialized → fast `not_initialized` failure; otherwise [body] is
     * responsible for exactly one terminal event. Failures anywhere in between become a
     * correlated failure via [runOnWorker].
     */
    private fun runOp(method: String, requestId: Long, body: () -> Unit) =
        runOnWorker(method, requestId) {
            if (initialized) {
                body()
            } else {
                fail(method, requestId, "not_initialized", "initialize has not completed")
            }
        }

    /**
     * The Messaging variant of [runOp]: messaging calls are only meaningful after
     * messaging_start, so an unstarted call finishes fast with its own code.
     */
    private fun runMessagingOp(method: String, requestId: Long, body: () -> Unit) =
        runOp(method, requestId) {
            // The messaging check runs inside runOp, so not_initialized takes precedence over
            // messaging_not_started.
            if (messagingStarted) body()
            else fail(method, requestId, ERR_MESSAGING_NOT_STARTED,
                "messaging_start has not been called")
        }

    /**
     * Listens for [task] on the worker thread, hands the result to [onSuccess], maps failures
     * by cause chain (`network` / `internal`). First completion wins: a [TASK_WATCHDOG_MS]
     * watchdog guarantees a single terminal event even when the task never completes — a late
     * completion is dropped against the CAS.
     */
    private fun <T> awaitTask(
        method: String,
        requestId: Long,
        task: Task<T>,
        onSuccess: (T?) -> Unit,
    ) {
        val completed = AtomicBoolean(false)
        task.addOnCompleteListener(worker) { done ->
            if (!completed.compareAndSet(false, true)) return@addOnCompleteListener
            try {
                if (done.isSuccessful) {
                    onSuccess(done.result)
                } else {
                    val e = done.exception
                    var c: Throwable? = e
                    var network = false
                    repeat(8) {
                        if (c == null || network) {} else if (c is IOException) network = true
                        else c = c.cause
                    }
                    fail(method, requestId, if (network) "network" else "internal",
                        e?.toString() ?: "task cancelled")
                }
            } catch (t: Throwable) {
                reportFailure(method, requestId, t)
            }
        }
        // The watchdog is scheduled even when the task has already completed. It then finds the
        // flag set and does nothing after 60_000 ms.
        worker.schedule({
            if (completed.compareAndSet(false, true)) {
                fail(method, requestId, "timeout",
                    "no answer after $TASK_WATCHDOG_MS ms")
            }
        }, TASK_WATCHDOG_MS, TimeUnit.MILLISECONDS)
    }

    private fun failurePayload(
        requestId: Long, errorCode: String, message: String, nativeCode: Int,
    ): Dictionary = Dictionary().apply {
        put("request_id", requestId)
        put("ok", false)
        put("error_code", errorCode)
        put("error_message", message)
        put("native_code", nativeCode)
    }

    /** Walks the cause chain (bounded) for the first instance of [T] — wrapper tolerance. */
    private inline fun <reified T : Throwable> hasCause(t: Throwable?): Boolean {
        var c = t
        repeat(8) {
            // T itself counts as a match. A null link leaves c null, and the walk ends false after
            // 8 steps.
            if (c !is T) c = c?.cause else return true
        }
        return false
    }

    /** Carrier for engine errors recorded via crashlytics_record_error. */
    private class GodotScriptError(message: String) : Exception(message) {
        // The reported frames are set explicitly; the capture-site stack of this wrapper is
        // not recorded.
        override fun fillInStackTrace(): Throwable = this
    }
}
