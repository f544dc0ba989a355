/*
 * Exposes the Facebook Android SDK to Godot: setup, app-event logging, privacy switches, login and
 * raw Graph requests, with asynchronous results reported by request id through complete and fail.
 * Initialisation runs once: the first initialize call reads the manifest, starts the SDK and arms
 * a timeout, while later callers queue on waitingRequests or are answered from the cached
 * initResult. The volatile initialized flag is set only when that result is ok, and it gates event
 * logging, flush, logout, login and Graph calls. Login keeps one pending request id in
 * loginRequest, and finishLogin clears it from the SDK callback, an error, or a delayed check
 * after resume. Shared state is guarded by lock.
 */
package com.cydanix.alfred.facebook

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.cydanix.alfred.bridge.AlfredBridgePlugin

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * AlfredFacebook — Android implementation of the Facebook SDK.
 *
 * Method table:
 *
 *   attach(core_info)                                              -> Dictionary
 *   initialize(id, options)   -> ok, app_id, auto_log_app_events_enabled,
 *                                advertiser_id_collection_enabled
 *   is_initialized()          -> bool
 *   activate_app()            (fire and forget, safe before initialize)
 *   log_event(name, params)
 *   log_event_with_value(name, value, params)
 *   flush()
 *   set_advertiser_tracking_enabled(enabled)     (android: ignored)
 *   set_auto_log_app_events_enabled(enabled)
 *   set_advertiser_id_collection_enabled(enabled)
 *   set_data_processing_options(options, country, state)
 *   login(id, permissions)    -> logged_in, user_id, expires_at_ms, granted_permissions,
 *                                declined_permissions, limited
 *   logout()
 *   is_logged_in()            -> bool
 *   get_login_info()          -> logged_in, user_id, expires_at_ms,
 *                                granted_permissions, declined_permissions, limited
 *   graph_request(id, path, http_method, params) -> data (raw JSON)
 *
 * Configuration comes from AndroidManifest meta-data:
 *   com.facebook.sdk.ApplicationId   required
 *   com.facebook.sdk.ClientToken     required
 */
public class AlfredFacebookPlugin(godot: Godot) :
    AlfredBridgePlugin(godot, "AlfredFacebook", CONTRACT_REVISION) {

    public companion object {
        public const val CONTRACT_REVISION: Int = 2

        private const val META_APPLICATION_ID = "com.facebook.sdk.ApplicationId"
        private const val META_CLIENT_TOKEN = "com.facebook.sdk.ClientToken"
        /**
         * Armed in initCore; if neither SDK path reaches finishInitialize within 10 s, this fails
         * every waiting initialize request with code timeout.
         */
        private const val INIT_TIMEOUT_MS = 10_000L
        /**
         * Delay after onMainResume before a still-pending login is resolved as cancelled, giving
         * the SDK callback 3 s to arrive first.
         */
        private const val LOGIN_RESULT_GRACE_MS = 3_000L

        /**
         * Shared error codes; not_initialized, invalid_argument, cancelled, timeout and internal
         * are written inline where they are raised.
         */
        private const val ERROR_CONFIG_MISSING = "config_missing"
        private const val ERROR_NOT_LOGGED_IN = "not_logged_in"
        private const val ERROR_LOGIN_FAILED = "login_failed"
        private const val ERROR_GRAPH_FAILED = "graph_failed"
    }

    /**
     * Reports the SDK version under "facebook"; if reading it throws, an empty string is stored so
     * the dictionary is still returned.
     */
    override fun sdkVersions(): Dictionary {
        val versions = Dictionary()
        versions["facebook"] = try {
            FacebookSdk.getSdkVersion()
        } catch (e: Throwable) {
            ""
        }
        return versions
    }

    // ===== synchronous methods ===================================================

    @UsedByGodot
    public fun attach(coreInfo: Dictionary): Dictionary = attachBridge(coreInfo)

    /**
     * Resolves one initialize request by id. Under lock, a cached result is taken; otherwise the
     * id joins waitingRequests, and only the caller that moves IDLE to RUNNING goes on to
     * initCore. Example: ids 5 and 6 arrive together, both wait, 5 runs initCore, and both get the
     * same result when finishInitialize drains the list.
     */
    @UsedByGodot
    public fun initialize(requestId: Long, options: Dictionary) {
        try {
            val cached: Dictionary?
            synchronized(lock) {
                cached = initResult
                if (cached == null) {
                    waitingRequests.add(requestId)
                    // initialisation in progress: the request waits for its result
                    if (initState != InitState.IDLE) return
                    initState = InitState.RUNNING
                }
            }
            if (cached != null) {
                // resolved before: complete immediately, still this request's id
                emitResult(requestId, cached)
            } else {
                // A throw inside initCore still settles every queued request through
                // finishInitialize with code internal, instead of leaving them waiting.
                try {
                    initCore(options)
                } catch (e: Throwable) {
                    logE("initialize failed: $e")
                    finishInitialize(failure("internal", e.toString()))
                }
            }
        } catch (e: Throwable) {
            // Reached only for throws outside initCore, such as in emitResult, and reported
            // against this request's id alone.
            reportFailure("initialize", requestId, e)
        }
    }

    /**
     * Read without the lock. It is true only after a successful result; a failed or timed-out
     * initialize leaves it false.
     */
    @UsedByGodot
    public fun is_initialized(): Boolean = initialized

    /**
     * Needs both a successful initialize and an activity with an application; otherwise it only
     * logs a warning.
     */
    @UsedByGodot
    public fun activate_app() {
        try {
            val app = activity?.application
            if (initialized && app != null) {
                AppEventsLogger.activateApp(app)
            } else {
                logW("activate_app: before initialize completed, ignored")
            }
        } catch (e: Throwable) {
            logThrowable("activate_app", e)
        }
    }

    /**
     * eventLogger rejects empty names and calls made before initialize. When toBundle yields null,
     * the name-only overload is used.
     */
    @UsedByGodot
    public fun log_event(name: String, params: Dictionary) {
        try {
            val logger = eventLogger("log_event", name)
            if (logger != null) {
                val bundle = toBundle(name, params)
                if (bundle == null) logger.logEvent(name) else logger.logEvent(name, bundle)
            }
        } catch (e: Throwable) {
            logThrowable("log_event", e)
        }
    }

    /**
     * Same gating as log_event; valueToSum goes to the SDK overload taking a numeric value, with
     * or without the bundle.
     */
    @UsedByGodot
    public fun log_event_with_value(name: String, valueToSum: Double, params: Dictionary) {
        try {
            val logger = eventLogger("log_event_with_value", name)
            if (logger != null) {
                val bundle = toBundle(name, params)
                if (bundle == null) logger.logEvent(name, valueToSum) else logger.logEvent(name, valueToSum, bundle)
            }
        } catch (e: Throwable) {
            logThrowable("log_event_with_value", e)
        }
    }

    /**
     * Before initialize this only logs; afterwards it flushes the logger created in success, and a
     * null logger makes it a no-op.
     */
    @UsedByGodot
    public fun flush() {
        try {
            when {
                !initialized -> logV("flush: before initialize completed, nothing to send")
                else -> logger?.flush()
            }
        } catch (e: Throwable) {
            logThrowable("flush", e)
        }
    }

    /**
     * Not an Android setting: the call only logs and is otherwise a no-op.
     */
    @UsedByGodot
    public fun set_advertiser_tracking_enabled(enabled: Boolean) {
        logV("set_advertiser_tracking_enabled($enabled): not an Android setting, ignored")
    }

    /**
     * Applied to the SDK whether or not initialize has run; initCore sets the same setting again
     * if its options carry auto_log_app_events_enabled.
     */
    @UsedByGodot
    public fun set_auto_log_app_events_enabled(enabled: Boolean) {
        try {
            FacebookSdk.setAutoLogAppEventsEnabled(enabled)
        } catch (e: Throwable) {
            logThrowable("set_auto_log_app_events_enabled", e)
        }
    }

    @UsedByGodot
    public fun set_advertiser_id_collection_enabled(enabled: Boolean) {
        try {
            FacebookSdk.setAdvertiserIDCollectionEnabled(enabled)
        } catch (e: Throwable) {
            logThrowable("set_advertiser_id_collection_enabled", e)
        }
    }

    /**
     * Godot passes integers as Long, so country and state are narrowed with toInt, which keeps
     * only the low 32 bits of out-of-range values.
     */
    @UsedByGodot
    public fun set_data_processing_options(options: Array<String>, country: Long, state: Long) {
        try {
            FacebookSdk.setDataProcessingOptions(options, country.toInt(), state.toInt())
        } catch (e: Throwable) {
            logThrowable("set_data_processing_options", e)
        }
    }

    // ===== login ================================================================

    @UsedByGodot
    public fun login(requestId: Long, permissions: Array<String>) {
        // Allows one login at a time. The id is stored in loginRequest under lock, a second call
        // while it is non-zero fails with already_in_progress, and 0 itself means no login is
        // pending.
        try {
            if (!initialized) {
                fail(
                    "login",
                    requestId,
                    "not_initialized",
                    "initialize has not completed",
                )
                return
            }
            synchronized(lock) {
                if (loginRequest != 0L) {
                    fail(
                        "login",
                        requestId,
                        "already_in_progress",
                        "a login dialog is open",
                    )
                    return
                }
                loginRequest = requestId
            }
            val requestedPermissions = permissions.toList()
            // The dialog starts on the main thread. Since the login is already marked pending,
            // every failing exit from this block goes through finishLogin to clear it.
            uiHandler.post {
                try {
                    val host = activity
                    if (host == null) {
                        finishLogin(null, ERROR_LOGIN_FAILED, "no activity")
                        return@post
                    }
                    val manager = LoginManager.getInstance()
                    // The callback is registered on the shared CallbackManager, which receives the
                    // dialog's outcome when onMainActivityResult forwards the activity result.
                    manager.registerCallback(
                        callbackManager(),
                        object : FacebookCallback<LoginResult> {
                            override fun onSuccess(result: LoginResult) {
                                finishLogin(result.accessToken, "", "")
                            }

                            override fun onCancel() {
                                finishLogin(null, "cancelled", "the player closed the login dialog")
                            }

                            override fun onError(error: FacebookException) {
                                finishLogin(null, ERROR_LOGIN_FAILED, error.toString())
                            }
                        },
                    )
                    // The caller's permission list is passed unchanged as read permissions.
                    manager.logInWithReadPermissions(host, requestedPermissions)
                } catch (e: Throwable) {
                    logE("login failed: $e")
                    finishLogin(null, ERROR_LOGIN_FAILED, e.toString())
                }
            }
        } catch (e: Throwable) {
            reportFailure("login", requestId, e)
        }
    }

    /**
     * Clears the SDK login only after initialize; a pending login request in loginRequest is left
     * as it is.
     */
    @UsedByGodot
    public fun logout() {
        try {
            if (!initialized) {
                logW("logout: before initialize completed, ignored")
            } else {
                LoginManager.getInstance().logOut()
            }
        } catch (e: Throwable) {
            logThrowable("logout", e)
        }
    }

    /**
     * False before initialize, and also when the current token has expired, because currentToken
     * filters expired tokens out.
     */
    @UsedByGodot
    public fun is_logged_in(): Boolean =
        try {
            initialized && currentToken() != null
        } catch (e: Throwable) {
            logThrowable("is_logged_in", e)
            false
        }

    /**
     * Starts from the logged-out dictionary, so a throw while reading the token still returns the
     * full set of keys.
     */
    @UsedByGodot
    public fun get_login_info(): Dictionary {
        var info = loginInfo(null)
        try {
            info = loginInfo(if (initialized) currentToken() else null)
        } catch (e: Throwable) {
            logThrowable("get_login_info", e)
        }
        return info
    }

    // ===== raw Graph / Marketing API ============================================

    @UsedByGodot
    public fun graph_request(
        requestId: Long,
        path: String,
        httpMethod: String,
        params: Dictionary,
    ) {
        // Checks run in order: initialized, then path and method, then a non-expired token. Each
        // failure reports its own code and returns before any request is sent. Method names match
        // case-sensitively, so "get" fails as invalid_argument.
        try {
            if (!initialized) {
                fail(
                    "graph_request",
                    requestId,
                    "not_initialized",
                    "initialize has not completed",
                )
                return
            }
            val method = when (httpMethod) {
                "GET" -> HttpMethod.GET
                "POST" -> HttpMethod.POST
                "DELETE" -> HttpMethod.DELETE
                else -> null
            }
            if (path.isEmpty() || method == null) {
                fail(
                    "graph_request",
                    requestId,
                    "invalid_argument",
                    "empty path or unknown http method '$httpMethod'",
                )
                return
            }
            val token = currentToken()
            if (token == null) {
                fail(
                    "graph_request",
                    requestId,
                    ERROR_NOT_LOGGED_IN,
                    "no access token",
                )
                return
            }
            // `data` hands the caller the raw JSON response.
            GraphRequest(token, path, toBundle("graph_request", params), method) { response ->
                val error = response.error
                // An SDK error is forwarded with its message, or with its string form when the
                // message is null, plus the SDK's numeric error code.
                if (error != null) {
                    fail(
                        "graph_request",
                        requestId,
                        ERROR_GRAPH_FAILED,
                        error.errorMessage ?: error.toString(),
                        error.errorCode,
                    )
                } else {
                    val data = Dictionary()
                    // A null raw response becomes an empty string, so the data key is present in
                    // every success.
                    data["data"] = response.rawResponse ?: ""
                    complete(
                        "graph_request",
                        requestId,
                        data,
                    )
                }
            }.executeAsync()
        } catch (e: Throwable) {
            // Covers throws raised while building or starting the request; errors arriving in the
            // response go through the branch above.
            reportFailure("graph_request", requestId, e)
        }
    }

    // ===== Activity lifecycle ====================================================

    override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards to the CallbackManager created by the first login; before any login it is null
        // and nothing happens.
        try {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        } catch (e: Throwable) {
            logE("activity result: $e")
        }
    }

    override fun onMainResume() {
        super.onMainResume()
        // A login dialog that closes without firing any callback is resolved as
        // cancelled once a short grace period has passed.
        val pending = synchronized(lock) { loginRequest }
        if (pending == 0L) return
        uiHandler.postDelayed({
            // The captured id makes the delayed check cancel only that same request. Example:
            // login 7 is pending at resume and the callback clears it at 1 s, so at 3 s
            // loginRequest is 0, not 7, and nothing happens.
            if (synchronized(lock) { loginRequest } == pending) {
                logW("login: the dialog closed without a result")
                finishLogin(null, "cancelled", "the login dialog closed without a result")
            }
        }, LOGIN_RESULT_GRACE_MS)
    }

    // ===== private ===============================================================

    private enum class InitState { IDLE, RUNNING, DONE }

    /**
     * Guards initState, waitingRequests, initResult, loginRequest and the one-time creation of
     * logger.
     */
    private val lock = Any()
    /**
     * Moves IDLE to RUNNING in initialize and to DONE in finishInitialize, and nothing here sets
     * it back.
     */
    private var initState = InitState.IDLE
    private val waitingRequests = mutableListOf<Long>()
    /**
     * Set once with the first result, success or failure; later initialize calls receive it
     * without running initCore again, so a failed result is kept.
     */
    private var initResult: Dictionary? = null
    /**
     * Volatile because it is written on whatever thread runs finishInitialize and read by Godot
     * calls without the lock.
     */
    @Volatile
    private var initialized = false
    private var logger: AppEventsLogger? = null
    private var callbackManager: CallbackManager? = null
    /**
     * Id of the login awaiting a result; 0 means none.
     */
    private var loginRequest = 0L

    private val initTimeoutHandler = Handler(Looper.getMainLooper())
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Expired tokens count as no token for is_logged_in, get_login_info and graph_request.
     */
    private fun currentToken(): AccessToken? =
        AccessToken.getCurrentAccessToken()?.takeUnless { it.isExpired }

    /**
     * Created on first use and reused, so every login registers on the same instance that
     * onMainActivityResult feeds.
     */
    private fun callbackManager(): CallbackManager =
        callbackManager ?: CallbackManager.Factory.create().also { callbackManager = it }

    /**
     * Builds the same key set whether logged in or not. With a null token, user_id is empty,
     * expires_at_ms is 0 and both permission arrays are empty; limited is false in every case.
     */
    private fun loginInfo(token: AccessToken?): Dictionary {
        val info = Dictionary()
        info["logged_in"] = token != null
        info["user_id"] = token?.userId ?: ""
        info["expires_at_ms"] = token?.expires?.time ?: 0L
        info["granted_permissions"] = (token?.permissions ?: emptySet<String>()).filterNotNull().toTypedArray()
        info["declined_permissions"] = (token?.declinedPermissions ?: emptySet<String>()).filterNotNull().toTypedArray()
        info["limited"] = false
        return info
    }

    /**
     * Takes and zeroes loginRequest under lock, so the first of success, cancel, error, missing
     * activity or resume check reports and any later call returns at the 0 check. An empty
     * errorCode becomes login_failed.
     */
    private fun finishLogin(token: AccessToken?, errorCode: String, errorMessage: String) {
        val request: Long
        synchronized(lock) {
            request = loginRequest
            loginRequest = 0L
        }
        if (request == 0L) return
        if (token != null) {
            complete("login", request, loginInfo(token))
        } else {
            fail(
                "login",
                request,
                errorCode.ifEmpty { ERROR_LOGIN_FAILED },
                errorMessage,
            )
        }
    }

    // ----- initialise ----------------------------------------------------------

    private fun initCore(options: Dictionary) {
        // Runs on the thread of the first initialize call. A missing context or missing manifest
        // values finish initialisation at once, before the timeout is armed.
        val context = activity?.applicationContext
        if (context == null) {
            finishInitialize(failure("internal", "no application context"))
            return
        }

        // Validate the manifest configuration before touching the SDK.
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
        val appId = readAppId(meta)
        if (appId.isEmpty() || metaText(meta, META_CLIENT_TOKEN).isEmpty()) {
            finishInitialize(
                failure(
                    ERROR_CONFIG_MISSING,
                    "$META_APPLICATION_ID or $META_CLIENT_TOKEN is missing from the manifest",
                ),
            )
            return
        }

        // Only real Booleans in options apply; other types are ignored and the SDK keeps its
        // current setting. debug must equal true exactly.
        val autoLogAppEvents = options.get("auto_log_app_events_enabled") as? Boolean
        if (autoLogAppEvents != null) FacebookSdk.setAutoLogAppEventsEnabled(autoLogAppEvents)
        val advertiserIdCollection = options.get("advertiser_id_collection_enabled") as? Boolean
        if (advertiserIdCollection != null) FacebookSdk.setAdvertiserIDCollectionEnabled(advertiserIdCollection)
        if (options.get("debug") == true) {
            FacebookSdk.setIsDebugEnabled(true)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        }

        // Armed before the SDK is started; whichever of this timeout or the success path reaches
        // finishInitialize second is ignored there because initState is already DONE.
        initTimeoutHandler.postDelayed({
            finishInitialize(failure("timeout", "the SDK did not report initialised in $INIT_TIMEOUT_MS ms"))
        }, INIT_TIMEOUT_MS)

        // Covers an SDK already set up earlier in the process, where sdkInitialize is skipped and
        // success is reported directly.
        if (FacebookSdk.isInitialized()) {
            // Already initialised: still guarantee full initialisation.
            if (!FacebookSdk.isFullyInitialized()) FacebookSdk.fullyInitialize()
            finishInitialize(success(context, appId))
        } else {
            FacebookSdk.sdkInitialize(context, object : FacebookSdk.InitializeCallback {
                override fun onInitialized() {
                    if (!FacebookSdk.isFullyInitialized()) FacebookSdk.fullyInitialize()
                    finishInitialize(success(context, appId))
                }
            })
        }
    }

    /**
     * Reads the SDK settings after initCore applied the options, so the result shows the values in
     * effect. The logger is created only once.
     */
    private fun success(context: Context, appId: String): Dictionary {
        val result = Dictionary()
        result["ok"] = true
        result["app_id"] = appId
        result["auto_log_app_events_enabled"] = FacebookSdk.getAutoLogAppEventsEnabled()
        result["advertiser_id_collection_enabled"] = FacebookSdk.getAdvertiserIDCollectionEnabled()
        synchronized(lock) {
            if (logger == null) logger = AppEventsLogger.newLogger(context)
        }
        return result
    }

    /**
     * native_code is 0 for errors produced in this class rather than by the SDK.
     */
    private fun failure(code: String, message: String): Dictionary {
        val result = Dictionary()
        result["ok"] = false
        result["error_code"] = code
        result["error_message"] = message
        result["native_code"] = 0
        return result
    }

    private fun finishInitialize(result: Dictionary) {
        val pending: List<Long>
        synchronized(lock) {
            // Only the first call settles init: a success after a timeout, or a timeout after a
            // success, returns here.
            if (initState == InitState.DONE) return
            initState = InitState.DONE
            initResult = result
            pending = waitingRequests.toList()
            waitingRequests.clear()
        }
        // initTimeoutHandler carries nothing but the init timeout, so clearing all of it only cancels
        // that timeout. Login work goes on uiHandler so this call cannot drop it.
        initTimeoutHandler.removeCallbacksAndMessages(null)
        // Set after the state change and timer removal but before answering waiters, so a caller
        // receiving ok already sees is_initialized true.
        if (result.get("ok") == true) initialized = true
        pending.forEach { emitResult(it, result) }
    }

    private fun emitResult(requestId: Long, result: Dictionary) {
        if (result.get("ok") == true) {
            // copy: the cached dictionary is shared with later callers
            val out = Dictionary()
            out.putAll(result)
            complete("initialize", requestId, out)
        } else {
            // A missing code falls back to internal and a missing message to an empty string.
            val code = result.get("error_code") as? String ?: "internal"
            val message = result.get("error_message") as? String ?: ""
            fail("initialize", requestId, code, message)
        }
    }

    // ----- gates ---------------------------------------------------------------

    private fun eventLogger(method: String, name: String): AppEventsLogger? {
        // Shared gate for both event methods; it returns null with a warning instead of throwing.
        if (name.isEmpty()) {
            logW("$method: empty event name, ignored")
            return null
        }
        val current = logger
        if (!initialized || current == null) {
            logW("$method '$name': before initialize completed, ignored")
            return null
        }
        return current
    }

    /**
     * Keeps only String, Long, Int, Double and Float values, widening Float to Double. If every
     * value is dropped, it returns null so callers use the overload without parameters. Example:
     * {"score": 3.5, "flags": [1]} yields a bundle holding only score.
     */
    private fun toBundle(eventName: String, params: Dictionary): Bundle? {
        if (params.isEmpty()) return null
        val bundle = Bundle()
        for ((key, value) in params) {
            when (value) {
                is String -> bundle.putString(key, value)
                is Long -> bundle.putLong(key, value)
                is Int -> bundle.putInt(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putDouble(key, value.toDouble())
                else -> logW("event '$eventName': parameter '$key' is neither String, int nor float, dropped")
            }
        }
        return if (bundle.isEmpty) null else bundle
    }

    // ----- manifest ------------------------------------------------------------

    private fun readAppId(meta: Bundle?): String {
        // Example: a stored value of fb123 is returned as 123.
        val value = metaText(meta, META_APPLICATION_ID)
        // the app id may carry an "fb" prefix: strip it
        return if (value.startsWith("fb")) value.substring(2) else value
    }

    /**
     * Any metadata type is read through toString, and a missing bundle or key gives an empty
     * string, which initCore treats as missing configuration.
     */
    private fun metaText(meta: Bundle?, key: String): String = meta?.get(key)?.toString().orEmpty()
}
