/*
 * Bridges a Godot game to Android services: device and network reads, notification scheduling and
 * permission, launch links and shortcuts, the Play review prompt, a native popup, mail, share and
 * gallery saves. Synchronous calls return a value directly, or an empty or neutral result when
 * they throw. Asynchronous calls take a request id and wrap it in an Op, which answers at most
 * once through ok or error. The answer comes from a main-thread Handler post, the single-thread
 * worker or a vendor callback. bootstrap must run with an Activity before most calls have a
 * context; until then they return early or fail with "internal". Events sent through emitLive are
 * dropped until attach has run.
 */
package com.cydanix.alfred.platform

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import com.google.android.gms.appset.AppSet
import com.google.android.gms.common.api.ApiException
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Android side of the Alfred Platform services: device facts, notifications,
 * links and shortcuts, review prompt, popups, mail, share and gallery saves,
 * exposed to GDScript.
 *
 * Asynchronous calls answer their request id through an [Op]: on the UI
 * thread, on a single-thread worker, or when the vendor callback fires; a
 * watchdog completes every Op that gets no answer. Capabilities that are not
 * implemented on Android answer with `unsupported`.
 */
class AlfredPlatformPlugin(godot: Godot) : AlfredBridgePlugin(godot, "AlfredPlatform", CONTRACT_REVISION) {

    /**
     * The error codes and permission strings below are the exact values GDScript receives in
     * error_code and status fields, so renaming one changes what the game sees.
     */
    companion object {
        /** Contract revision reported to the bridge. */
        const val CONTRACT_REVISION = 6

        /**
         * Query parameter name that marks a VIEW link as a shortcut open in processIntent;
         * configure can replace it, and an empty value falls back to this default.
         */
        private const val DEFAULT_QUICK_ACTION_PARAM = "quickAction"

        /**
         * Error codes set by this class; "internal", "timeout", "cancelled", "unsupported",
         * "invalid_argument" and "already_in_progress" are written inline where used.
         */
        private const val ERR_NO_ACTIVITY = "no_activity"
        private const val ERR_INVALID_IMAGE = "invalid_image"
        private const val ERR_PERMISSION_DENIED = "permission_denied"
        private const val ERR_UNAVAILABLE = "unavailable"

        /**
         * Three-valued status computed by permissionStatus and carried in the status field of
         * every notif_request_permission answer, including its timeout.
         */
        private const val PERMISSION_GRANTED = "granted"
        private const val PERMISSION_DENIED = "denied"
        private const val PERMISSION_NOT_DETERMINED = "not_determined"

        /**
         * Passed to requestPermissions; onMainRequestPermissionsResult ignores results with any
         * other code, so permission results for other callers never complete the pending Op.
         */
        private const val PERMISSION_REQUEST_CODE = 41461
        /**
         * On expiry the timeout error still carries the current status, through the extra payload
         * given to watch.
         */
        private const val PERMISSION_TIMEOUT_MS = 60_000L
        /** Delay before the resume sweep answers a pending permission request. */
        private const val PERMISSION_RESUME_GRACE_MS = 500L
        /**
         * When this watchdog fires it also ends the referrer client connection.
         */
        private const val INSTALL_REFERRER_TIMEOUT_MS = 10_000L
        private const val NATIVE_ID_TIMEOUT_MS = 5_000L
        /**
         * Shared by the update check and the first step of review_request; the launch step of the
         * review is re-armed with REVIEW_FLOW_TIMEOUT_MS.
         */
        private const val PLAY_TIMEOUT_MS = 30_000L
        /** Upper bound for a launchReviewFlow that never completes; keeps the slot from leaking. */
        private const val REVIEW_FLOW_TIMEOUT_MS = 10 * 60_000L

        /**
         * The store intent is pinned to this package; if starting it throws,
         * device_open_store_page falls back to the web details page.
         */
        private const val PLAY_STORE_PACKAGE = "com.android.vending"

        val EMAIL_PATTERN = Regex("([A-Za-z0-9]).*@([A-Za-z]).*\\..*")
    }

    /**
     * Main-thread Handler; dialogs, views, the permission request and Activity starts are posted
     * through it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One thread runs both blocking jobs and every Op watchdog, so a long job delays any timeout
     * scheduled behind it.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "AlfredPlatform-worker")
    }

    /**
     * Set once by bootstrap; while null, most calls return early or answer "internal" or
     * no_activity.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Set by attach; until then emitLive drops events and processIntent marks a launch as
     * cold_start.
     */
    @Volatile private var attachedOnce = false
    /**
     * Lifecycle reports are forwarded as live events; the tracker also answers which Activity is
     * the game's and whether it is resumed.
     */
    private val tracker: LifecycleTracker = LifecycleTracker { name, data -> emitLive(name, data) }
    /**
     * Close mode is passed as a lambda and read only when the hatch invokes it, so the manifest
     * value set later in bootstrap takes effect; a user close emits hatch_user_closed stamped with
     * the elapsed-realtime clock.
     */
    private val hatch: EscapeHatch = EscapeHatch(tracker, { hatchCloseMode }, {
        emitLive("hatch_user_closed", Dictionary().also {
            it["elapsed_realtime_ms"] = SystemClock.elapsedRealtime()
        })
    })
    /**
     * Each reported change becomes a network_changed live event; monitoring starts in bootstrap
     * with the application context.
     */
    private val network: NetworkMonitor = NetworkMonitor { type, metered ->
        emitLive("network_changed", Dictionary().also {
            it["type"] = type
            it["metered"] = metered
        })
    }
    /**
     * Each tick carries its sequence number together with both the monotonic and the wall clock,
     * so the game can compare the two.
     */
    private val ticker: Ticker = Ticker { seq, elapsedMs, unixMs ->
        emitLive("tick", Dictionary().also {
            it["seq"] = seq
            it["elapsed_realtime_ms"] = elapsedMs
            it["unix_ms"] = unixMs
        })
    }
    /**
     * At most one blocker exists; it is set and cleared in UI posts and cleared again by the
     * tracker's destroy callback when its Activity goes away.
     */
    private var blockerView: FrameLayout? = null

    /**
     * Read by processIntent on every VIEW link; written by configure.
     */
    @Volatile private var quickActionParam = DEFAULT_QUICK_ACTION_PARAM
    /** What closing the hatch does; read from the manifest meta-data. */
    @Volatile private var hatchCloseMode = EscapeHatch.MODE_FINISH
    /**
     * Filled on the first successful device_get_info and returned unchanged afterwards.
     */
    @Volatile private var deviceInfo: Dictionary? = null
    /**
     * Replaced as a whole for each new intent, so a reader never sees a half-built Dictionary.
     */
    @Volatile private var launchExtras = Dictionary()
    /**
     * Snapshot refreshed on the worker after every shortcut change and on resume;
     * link_get_shortcut_ids returns it without querying the system.
     */
    @Volatile private var shortcutIds: Array<String> = emptyArray()
    /** Cached off the main thread; refreshed on attach and on resume. */
    @Volatile private var mailAvailable = false
    /**
     * Identity of the last intent handled; the same Intent object seen again on resume is not
     * reported twice.
     */
    private var lastIntent: Intent? = null

    /**
     * Each slot holds the one in-flight Op of its kind: Op.begin claims it and finish releases it,
     * so a second request while one is pending is answered already_in_progress.
     */
    private val permissionOp = AtomicReference<Op?>(null)
    private val reviewOp = AtomicReference<Op?>(null)
    private val popupOp = AtomicReference<Op?>(null)

    /**
     * An Activity may already exist when the plugin is built; otherwise bootstrap waits for
     * onMainCreate. Failures are logged so construction never throws.
     */
    init {
        try {
            activity?.let { bootstrap(it) }
        } catch (t: Throwable) {
            logFailure("init", t)
        }
    }

    /** Installs the process-wide listeners; runs once, from the first callback that has an Activity. */
    private fun bootstrap(host: Activity) {
        // appContext doubles as the ran-once flag, so later calls from onMainCreate return here.
        if (appContext != null) return
        val ctx = host.applicationContext
        appContext = ctx
        // Set before register so destroy reports reach the hatch, blocker and popup cleanup from
        // the first registered Activity on.
        tracker.onDestroyed = { a ->
            hatch.onActivityDestroyed(a)
            if (blockerView?.context === a) blockerView = null
            // A popup on the destroyed game Activity never reports its dismissal: free its slot.
            if (a === tracker.mainActivity()) popupOp.get()?.error("cancelled", "the game Activity was destroyed")
        }
        tracker.register(host)
        // Uses the application context so monitoring is not tied to one Activity's lifetime.
        network.start(ctx)
        // Assigning replaces any handler set earlier on the Notifications object.
        Notifications.onFired = { id, data ->
            // Only a notification fired while the game is in the foreground is reported here.
            if (tracker.mainResumed) {
                emitLive("notif_received_foreground", Dictionary().also {
                    it["id"] = id.toLong()
                    it["data"] = data
                })
            }
        }
        // Falls back to MODE_FINISH when the meta-data key is absent, when there is no meta-data
        // at all, or when the lookup throws.
        hatchCloseMode = try {
            @Suppress("DEPRECATION")
            ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(EscapeHatch.META_CLOSE_MODE) ?: EscapeHatch.MODE_FINISH
        } catch (t: Throwable) {
            logFailure("bootstrap", t); EscapeHatch.MODE_FINISH
        }
        // First shortcut snapshot, taken off the main thread.
        worker.execute { refreshShortcutIds() }
    }

    // ---- Activity hooks --------------------------------------------------

    override fun onMainCreate(activity: Activity?): View? {
        // Prefers the Activity passed in; bootstrap runs before processIntent so appContext exists
        // when the launch intent is read.
        try {
            (activity ?: this.activity)?.let { bootstrap(it); processIntent(it.intent) }
        } catch (t: Throwable) {
            logFailure("onMainCreate", t)
        }
        // No view is added to the Godot layout.
        return null
    }

    override fun onMainResume() {
        try {
            // Re-reads the Activity's current intent; the identity check in processIntent lets
            // only a newly delivered intent through.
            processIntent(activity?.intent)
            permissionOp.get()?.let { op ->
                // A pending permission request is answered with the current status shortly after resume.
                ui.postDelayed({
                    // If onMainRequestPermissionsResult already answered, this ok is dropped,
                    // because an Op finishes once.
                    op.ok(Dictionary().also { it["status"] = permissionStatus() })
                }, PERMISSION_RESUME_GRACE_MS)
            }
            // A mail app or shortcut may have changed while the game was in the background.
            worker.execute { refreshMailAvailable(); refreshShortcutIds() }
        } catch (t: Throwable) {
            // Logged only; a resume never throws back into the engine.
            logFailure("onMainResume", t)
        }
    }

    override fun onMainRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode != PERMISSION_REQUEST_CODE) return
        // With no pending request the result is ignored.
        val op = permissionOp.get() ?: return
        // The grant results array is not read; the status is recomputed, so the answer matches
        // what notif_get_permission would return.
        op.ok(Dictionary().also { it["status"] = permissionStatus() })
    }

    /**
     * Once shut down, the executor rejects new tasks, so a later onWorker or watch call throws
     * RejectedExecutionException to its caller.
     */
    override fun onMainDestroy() {
        // Queued jobs and pending watchdogs still run; the worker thread ends after them.
        worker.shutdown()
    }

    // ---- Marker, live stream ---------------------------------------------

    override fun sdkVersions() = Dictionary().also {
        // Fixed strings reported to the bridge; they are not read from the linked libraries.
        it["play_review"] = "2.0.0"
        it["play_app_update"] = "2.1.0"
        it["play_services_appset"] = "16.1.0"
    }

    private fun emitLive(name: String, payload: Dictionary) {
        // Events sent before attach are dropped, not queued.
        if (attachedOnce) emitEvent(name, payload)
    }

    /**
     * Null unless the tracker reports the game Activity as resumed; calls that show a dialog or
     * start another Activity check this first.
     */
    private fun resumedMain(): Activity? =
        if (tracker.mainResumed) activity else null

    private fun logFailure(op: String, t: Throwable) {
        logE("$op failed: ${Log.getStackTraceString(t)}")
    }

    /** A missing class or linkage failure means the capability is unavailable, anything else is internal. */
    private fun errorCodeOf(t: Throwable): String = when (t) {
        is LinkageError, is ClassNotFoundException -> ERR_UNAVAILABLE
        else -> "internal"
    }

    /**
     * The numeric GMS status of a vendor task failure, read off
     * [ApiException]; a plain (non-Api) exception carries none.
     */
    private fun nativeCodeOf(t: Throwable?): Int = (t as? ApiException)?.statusCode ?: 0

    /**
     * A non-string value, a number for example, reads as the default.
     */
    private fun string(options: Dictionary, key: String, default: String = "") =
        options[key] as? String ?: default

    /** Long option reader; any number type is widened. */
    private fun readLong(options: Dictionary, key: String, default: Long = 0) =
        (options[key] as? Number)?.toLong() ?: default

    // ---- Threading helpers -------------------------------------------------

    private fun onUi(op: Op, block: () -> Unit) {
        // A throw inside the block fails the Op instead of reaching the main looper.
        ui.post { try { block() } catch (t: Throwable) { op.error(t) } }
    }

    private fun onUi(method: String, block: () -> Unit) {
        // Variant for calls with no request id: a throw is only logged.
        ui.post { try { block() } catch (t: Throwable) { logThrowable(method, t) } }
    }

    private fun onWorker(op: Op, block: () -> Unit) {
        // Same as the UI variant, but on the worker, so the block may block.
        worker.execute { try { block() } catch (t: Throwable) { op.error(t) } }
    }

    private fun onWorker(method: String, block: () -> Unit) {
        worker.execute { try { block() } catch (t: Throwable) { logThrowable(method, t) } }
    }

    /** Answers a request for a capability that is not implemented on Android. */
    private fun unsupported(method: String, requestId: Long) {
        // Answers at once through fail with no Op, so no watchdog or slot is involved.
        fail(method, requestId, "unsupported", "not implemented on Android")
    }

    // ---- Ops ---------------------------------------------------------------

    /**
     * One in-flight native request: a finish-once guard, a watchdog on the
     * [worker] scheduler and optional exclusive ownership of a slot. ok()
     * completes the request with a payload; error() fails it through [fail],
     * or emits the failure merged into an extra payload when one is given.
     */
    inner class Op(
        val method: String,
        val requestId: Long,
        private val slot: AtomicReference<Op?>? = null,
    ) {
        /**
         * Set once by finish or by a rejected begin; every ok or error after that is dropped.
         */
        private val done = AtomicBoolean(false)
        /**
         * Written by watch on the caller's thread and cancelled from callback threads, hence
         * volatile.
         */
        @Volatile private var watchdog: ScheduledFuture<*>? = null

        /** Reserves the exclusive slot; concurrent use comes back as already_in_progress. */
        fun begin(): Boolean {
            // compareAndSet(null, this) succeeds only when no other Op holds the slot; an Op
            // without a slot always begins. The loser marks itself done so its own later ok or
            // error calls do nothing, and answers already_in_progress directly, leaving the
            // holder's slot alone.
            if (slot != null && !slot.compareAndSet(null, this)) {
                if (done.compareAndSet(false, true)) fail(method, requestId, "already_in_progress")
                return false
            }
            return true
        }

        fun watch(timeoutMs: Long, extra: () -> Dictionary? = { null }) {
            // The extra lambda runs when the timeout fires, on the worker, so it reports the state
            // at that moment. Assigning here drops the reference to any earlier future, which is
            // why review_request calls unwatch before arming again.
            watchdog = worker.schedule({
                error("timeout", "no answer within $timeoutMs ms", extra = extra())
            }, timeoutMs, TimeUnit.MILLISECONDS)
        }

        fun unwatch() {
            // cancel(false) does not interrupt a watchdog that is already running; that one then
            // races the caller through finish, and only one of them answers.
            watchdog?.cancel(false)
            watchdog = null
        }

        val isDone: Boolean get() = done.get()

        /**
         * done is claimed first so only one caller proceeds; then the watchdog is cancelled and
         * the slot is freed only if this Op still owns it, so an Op that never began cannot clear
         * another's slot.
         */
        private fun finish(): Boolean {
            if (!done.compareAndSet(false, true)) return false
            unwatch()
            slot?.compareAndSet(this, null)
            return true
        }

        fun ok(payload: Dictionary = Dictionary()) {
            // Payload defaults to an empty Dictionary for calls that report success only.
            if (finish()) complete(method, requestId, payload)
        }

        fun error(code: String, message: String = "", nativeCode: Int = 0,
                  extra: Dictionary? = null) {
            if (!finish()) return
            // Without an extra Dictionary the failure goes through fail; with one, the error
            // fields are written into it and emitted as <method>_completed.
            if (extra == null) {
                fail(method, requestId, code, message, nativeCode)
                return
            }
            // Example: a notif_request_permission timeout with extra {status: denied} emits
            // notif_request_permission_completed with request_id, ok false, error_code timeout,
            // the message, native_code 0 and status denied.
            extra["request_id"] = requestId
            extra["ok"] = false
            extra["error_code"] = code
            extra["error_message"] = message
            extra["native_code"] = nativeCode
            emitEvent("${method}_completed", extra, true)
        }

        /**
         * Logs the stack trace, maps the throwable to unavailable or internal, and passes on the
         * ApiException status code if there is one.
         */
        fun error(t: Throwable) {
            logFailure(method, t)
            error(errorCodeOf(t), t.toString(), nativeCodeOf(t))
        }
    }

    // ---- Handshake ---------------------------------------------------------

    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary {
        // attachBridge runs first; only after it may live events flow.
        val result = attachBridge(coreInfo)
        attachedOnce = true
        try {
            // Runs on the calling thread so that mail_can_send has an answer right after attach.
            refreshMailAvailable()
        } catch (t: Throwable) {
            logThrowable("attach", t)
        }
        return result
    }

    // ---- Configuration -------------------------------------------------------

    @UsedByGodot
    fun configure(options: Dictionary) {
        try {
            // Both a missing and an empty quick_action_param fall back to the default.
            quickActionParam =
                string(options, "quick_action_param", DEFAULT_QUICK_ACTION_PARAM).ifEmpty { DEFAULT_QUICK_ACTION_PARAM }
            // Icon names are stored in the Notifications preferences; a missing key writes the
            // default, replacing any icon configured earlier. Without a context nothing is stored
            // and only the parameter name is kept.
            appContext?.let {
                Notifications.config(it).edit()
                    .putString(Notifications.KEY_SMALL_ICON, string(options, "notif_small_icon", Notifications.DEFAULT_SMALL_ICON))
                    .putString(Notifications.KEY_LARGE_ICON, string(options, "notif_large_icon", Notifications.DEFAULT_LARGE_ICON))
                    .apply()
            }
        } catch (t: Throwable) {
            logThrowable("configure", t)
        }
    }

    // ---- Device identity and explicit native queries -------------------------

    @UsedByGodot
    fun device_get_info(): Dictionary {
        try {
            // Read once into a local so that the check and the return see the same value.
            val cached = deviceInfo
            if (cached != null) return cached
            // Computed once; nothing is cached while there is no context yet.
            return DeviceFacts.info(appContext ?: return Dictionary(),
                activity).also { deviceInfo = it }
        } catch (t: Throwable) {
            logThrowable("device_get_info", t)
            return Dictionary()
        }
    }

    @UsedByGodot
    fun install_referrer_get(requestId: Long) {
        // No slot: several referrer requests can run at once, each with its own client.
        val op = Op("install_referrer_get", requestId)
        try {
            // Early errors are answered before any watchdog is armed.
            val ctx = appContext ?: run { op.error("internal", "no context"); return }
            try {
                val client = InstallReferrerClient.newBuilder(ctx).build()
                // Armed before startConnection so a service that never calls back is still
                // answered; on timeout the lambda ends the connection and returns null, which
                // gives a plain timeout error.
                op.watch(INSTALL_REFERRER_TIMEOUT_MS) {
                    try { client.endConnection() } catch (_: Throwable) {}
                    null
                }
                client.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        try {
                            when (responseCode) {
                                InstallReferrerClient.InstallReferrerResponse.OK -> {
                                    val details = client.installReferrer
                                    op.ok(Dictionary().also {
                                        it["referrer"] = details.installReferrer
                                        it["installed_as_instant_app"] = details.googlePlayInstantParam
                                        // The client reports seconds and the payload uses
                                        // milliseconds; for example 12 s becomes 12000 ms.
                                        it["referrer_click_unix_ms"] = details.referrerClickTimestampSeconds * 1000
                                        it["install_begin_unix_ms"] = details.installBeginTimestampSeconds * 1000
                                    })
                                }
                                // Feature missing on the device is unsupported; any other non-OK
                                // code is unavailable, with the code in the message.
                                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                                    op.error("unsupported")
                                else -> op.error(ERR_UNAVAILABLE, "response $responseCode")
                            }
                        } catch (t: Throwable) {
                            op.error(t)
                        } finally {
                            // Runs after every outcome of the setup callback, success or failure.
                            try { client.endConnection() } catch (_: Throwable) {}
                        }
                    }

                    // A disconnect that arrives after an answer is dropped, since the Op is
                    // already done.
                    override fun onInstallReferrerServiceDisconnected() = op.error(ERR_UNAVAILABLE)
                })
            } catch (t: Throwable) {
                // A failure to build or connect the client, such as a missing library class, is
                // answered as unavailable rather than internal.
                op.error(ERR_UNAVAILABLE, t.toString())
            }
        } catch (t: Throwable) {
            // Covers throws outside the Op's own handling.
            reportFailure("install_referrer_get", requestId, t)
        }
    }

    @UsedByGodot
    fun device_get_native_id(requestId: Long) {
        val op = Op("device_get_native_id", requestId)
        try {
            val ctx = appContext ?: run { op.error("internal", "no context"); return }
            // Armed before the request so a task that never completes is still answered.
            op.watch(NATIVE_ID_TIMEOUT_MS)
            try {
                AppSet.getClient(ctx).appSetIdInfo
                    .addOnSuccessListener { info ->
                        op.ok(Dictionary().also {
                            it["id"] = info.id.orEmpty()
                            it["kind"] = "app_set_id"
                            // The scope is returned as its raw integer, widened to Long.
                            it["scope"] = info.scope.toLong()
                        })
                    }
                    .addOnFailureListener { t ->
                        op.error(ERR_UNAVAILABLE, t.toString(), nativeCode = nativeCodeOf(t))
                    }
            } catch (t: Throwable) {
                // Thrown when AppSet itself cannot be used.
                op.error(ERR_UNAVAILABLE, t.toString())
            }
        } catch (t: Throwable) {
            reportFailure("device_get_native_id", requestId, t)
        }
    }

    // ---- Synchronous device reads -------------------------------------------

    @UsedByGodot
    fun device_get_boot_elapsed_ms(): Long = SystemClock.elapsedRealtime()

    /**
     * Falls back to the application context when no Activity is attached; an empty Dictionary
     * means neither was available or the read threw.
     */
    @UsedByGodot
    fun device_get_accessibility(): Dictionary =
        try {
            // Prefer the Activity's own configuration over the application context.
            (activity ?: appContext)?.let { DeviceFacts.accessibility(it) } ?: Dictionary()
        } catch (t: Throwable) { logThrowable("device_get_accessibility", t); Dictionary() }

    @UsedByGodot
    fun device_get_battery(): Dictionary =
        try {
            // Empty Dictionary before bootstrap or on failure.
            appContext?.let { DeviceFacts.battery(it) } ?: Dictionary()
        } catch (t: Throwable) { logThrowable("device_get_battery", t); Dictionary() }

    // ---- Store launching -----------------------------------------------------

    @UsedByGodot
    fun device_open_app_settings() {
        // FLAG_ACTIVITY_NEW_TASK lets the application context start the settings screen when no
        // Activity is attached.
        onUi("device_open_app_settings") {
            val ctx = appContext ?: return@onUi
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (activity ?: ctx).startActivity(intent)
        }
    }

    @UsedByGodot
    fun device_get_storage_sizes(requestId: Long) {
        val op = Op("device_get_storage_sizes", requestId)
        // Runs on the worker because the size query may block.
        onWorker(op) {
            val ctx = appContext ?: run { op.error("internal", "no context"); return@onWorker }
            op.ok(DeviceFacts.storageSizes(ctx))
        }
    }

    @UsedByGodot
    fun device_check_update(requestId: Long) {
        val op = Op("device_check_update", requestId)
        try {
            val ctx = appContext ?: run { op.error("internal", "no context"); return }
            // Armed before the Play task starts, so a task that never completes still answers
            // timeout.
            op.watch(PLAY_TIMEOUT_MS)
            try {
                AppUpdateManagerFactory.create(ctx).appUpdateInfo
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            // nativeCodeOf gives the GMS status when the task failed with an
                            // ApiException, else 0.
                            op.error(ERR_UNAVAILABLE, task.exception.toString(),
                                nativeCode = nativeCodeOf(task.exception))
                            return@addOnCompleteListener
                        }
                        val info = task.result
                        op.ok(Dictionary().also {
                            // True only for UPDATE_AVAILABLE; any other state, including an update
                            // already in progress, reads false.
                            it["update_available"] =
                                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            it["available_version_code"] = info.availableVersionCode().toLong()
                        })
                    }
            } catch (t: Throwable) {
                op.error(ERR_UNAVAILABLE, t.toString())
            }
        } catch (t: Throwable) {
            reportFailure("device_check_update", requestId, t)
        }
    }

    @UsedByGodot
    fun device_is_app_installed(appId: String): Boolean {
        try {
            val ctx = appContext
            // An empty id or a missing context answers false without a lookup.
            if (appId.isEmpty() || ctx == null) return false
            return try {
                // getPackageInfo with flags 0 is only a presence probe; NameNotFoundException is
                // the "not installed" answer.
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(appId, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        } catch (t: Throwable) {
            logThrowable("device_is_app_installed", t)
            return false
        }
    }

    @UsedByGodot
    fun device_open_store_page(appId: String) {
        // An empty id would open a store page with no app, so it is dropped with a warning.
        if (appId.isEmpty()) { logW("device_open_store_page: empty id, ignored"); return }
        onUi("device_open_store_page") {
            val ctx = appContext ?: return@onUi
            val host = activity ?: ctx
            // The Play Store app is tried first, pinned by package; any throw, such as
            // ActivityNotFoundException, falls through to the web page in whatever handles it.
            try {
                // Uri.encode keeps an id with reserved characters from breaking the query string.
                host.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${Uri.encode(appId)}"))
                        .setPackage(PLAY_STORE_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Throwable) {
                logW("device_open_store_page: the Play Store app did not open ($e), trying the browser")
                try {
                    host.startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=${Uri.encode(appId)}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e2: Throwable) {
                    // Both attempts failed; only logged, since this call returns nothing.
                    logE("device_open_store_page: the Play page did not open: $e2")
                }
            }
        }
    }

    // ---- Locale, network, notifications ---------------------------------------

    @UsedByGodot
    fun locale_get_info(): Dictionary =
        try {
            // Unlike the other reads it needs no context, so it answers even before bootstrap.
            DeviceFacts.locale()
        } catch (t: Throwable) {
            logThrowable("locale_get_info", t)
            Dictionary()
        }

    @UsedByGodot
    fun network_get_state(): Dictionary =
        try {
            network.state()
        } catch (t: Throwable) {
            logThrowable("network_get_state", t)
            Dictionary()
        }

    @UsedByGodot
    fun network_get_wifi_properties(): Dictionary =
        try {
            network.wifiProperties()
        } catch (t: Throwable) {
            logThrowable("network_get_wifi_properties", t)
            Dictionary()
        }

    @UsedByGodot
    fun notif_setup(options: Dictionary) {
        // An empty channel id falls back to the default, while name and description take defaults
        // only when missing.
        try {
            appContext?.let {
                Notifications.setupChannel(
                    it,
                    string(options, "channel_id", Notifications.DEFAULT_CHANNEL_ID).ifEmpty { Notifications.DEFAULT_CHANNEL_ID },
                    string(options, "channel_name", Notifications.DEFAULT_CHANNEL_NAME),
                    string(options, "channel_description", Notifications.DEFAULT_CHANNEL_DESCRIPTION),
                )
            }
        } catch (t: Throwable) {
            logThrowable("notif_setup", t)
        }
    }

    @UsedByGodot
    fun notif_get_permission(): String = try {
        // Falls back to not_determined when the status read throws.
        permissionStatus()
    } catch (t: Throwable) {
        logThrowable("notif_get_permission", t)
        PERMISSION_NOT_DETERMINED
    }

    /**
     * Examples on API 33+: permission granted and the app switch on gives granted; granted with
     * the switch off gives denied; not granted but requested before gives denied; never requested
     * with the rationale check false gives not_determined, and true gives denied.
     */
    private fun permissionStatus(): String {
        val ctx = appContext ?: return PERMISSION_NOT_DETERMINED
        // areNotificationsEnabled covers the app-level switch; the runtime
        // permission only exists on API 33+.
        val appLevel = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        // Below API 33 there is no runtime permission, so the app switch alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (appLevel) PERMISSION_GRANTED else PERMISSION_DENIED
        }
        val granted = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (granted && appLevel) return PERMISSION_GRANTED
        // Granted but switched off at app level still counts as denied.
        if (granted) return PERMISSION_DENIED
        // Before the first request and after "don't ask again" the rationale
        // check reads false alike; the stored flag tells the two apart.
        val requestedBefore = Notifications.config(ctx)
            .getBoolean(Notifications.KEY_PERMISSION_REQUESTED, false)
        if (requestedBefore) return PERMISSION_DENIED
        // With no Activity the rationale call is skipped and null != true counts as never asked.
        val neverAsked = activity?.shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS
        ) != true
        return if (neverAsked) PERMISSION_NOT_DETERMINED else PERMISSION_DENIED
    }

    @UsedByGodot
    fun notif_request_permission(requestId: Long) {
        // Holds the permissionOp slot; errors answered before begin do not touch the slot, since
        // finish frees it only for its owner.
        val op = Op("notif_request_permission", requestId, permissionOp)
        try {
            val ctx = appContext ?: run { op.error("internal", "no context"); return }
            val current = permissionStatus()
            // Below API 33 there is no prompt to show, and a granted status needs none; both
            // answer at once with the current status without claiming the slot.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || current == PERMISSION_GRANTED) {
                op.ok(Dictionary().also { it["status"] = current })
                return
            }
            // The permission dialog needs a resumed foreground Activity.
            val host = resumedMain()
                ?: run { op.error(ERR_NO_ACTIVITY, "the game Activity is not resumed"); return }
            // Claimed only after the resumed check passes, so a rejected call never holds the
            // slot.
            if (!op.begin()) return
            op.watch(PERMISSION_TIMEOUT_MS) { Dictionary().also { it["status"] = permissionStatus() } }
            // Remembered so that permissionStatus can tell a denial from a request never made.
            Notifications.config(ctx).edit().putBoolean(Notifications.KEY_PERMISSION_REQUESTED, true).apply()
            // The answer arrives through onMainRequestPermissionsResult or the resume sweep,
            // whichever comes first; the other is dropped.
            onUi(op) {
                host.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
            }
        } catch (t: Throwable) {
            reportFailure("notif_request_permission", requestId, t)
        }
    }

    @UsedByGodot
    fun notif_schedule(options: Dictionary) {
        try {
            val ctx = appContext ?: return
            // A missing id reads Long.MIN_VALUE, which lies outside int32, so the range check
            // below rejects it.
            val id = readLong(options, "id", Long.MIN_VALUE)
            val title = string(options, "title")
            val body = string(options, "body")
            // A missing time reads 0, which is in the past, so a one-shot record without a time is
            // rejected.
            val fireAtMs = readLong(options, "fire_at_unix_ms")
            // Clamped to 0..3650 days: -5 becomes 0 (one-shot) and 5000 becomes 3650.
            val intervalDays =
                readLong(options, "repeat_interval_days").coerceIn(0, 3650).toInt()
            // Every rejected definition is logged.
            if (id !in Int.MIN_VALUE..Int.MAX_VALUE.toLong()) {
                logW("notif_schedule: id $id is outside int32, ignored"); return
            }
            if (title.isEmpty() && body.isEmpty()) {
                logW("notif_schedule: $id has no title and no body, ignored"); return
            }
            // Only one-shot records must lie in the future; a repeating record keeps a past start
            // time.
            if (intervalDays == 0 && fireAtMs < System.currentTimeMillis()) {
                logW("notif_schedule: $id is in the past, ignored"); return
            }
            // The channel is resolved here and stored with the record.
            val channelId = Notifications.config(ctx)
                .getString(Notifications.KEY_CHANNEL_ID, null) ?: Notifications.DEFAULT_CHANNEL_ID
            val record = Notifications.Record(
                id.toInt(),
                title,
                body,
                fireAtMs,
                intervalDays,
                string(options, "data"),
                string(options, "big_picture_path"),
                channelId,
            )
            // The record is built and validated on the calling thread; only the scheduling itself
            // runs on the worker.
            onWorker("notif_schedule") { Notifications.schedule(ctx, record) }
        } catch (t: Throwable) {
            logThrowable("notif_schedule", t)
        }
    }

    @UsedByGodot
    fun notif_cancel(id: Long) {
        val ctx = appContext ?: return
        // Ids outside int32 are skipped without a log.
        if (id in Int.MIN_VALUE..Int.MAX_VALUE.toLong()) {
            onWorker("notif_cancel") { Notifications.cancel(ctx, id.toInt()) }
        }
    }

    @UsedByGodot
    fun notif_cancel_all_scheduled() {
        val ctx = appContext ?: return
        // A missing context drops the call silently.
        onWorker("notif_cancel_all_scheduled") { Notifications.cancelAllScheduled(ctx) }
    }

    @UsedByGodot
    fun notif_cancel_all_displayed() {
        val ctx = appContext ?: return
        onWorker("notif_cancel_all_displayed") { Notifications.cancelAllDisplayed(ctx) }
    }

    @UsedByGodot
    fun notif_cancel_all_legacy(requestId: Long) {
        val op = Op("notif_cancel_all_legacy", requestId)
        onWorker(op) {
            // Runs on the worker, and the Op answers with the count once the cancel has finished.
            val ctx = appContext ?: run { op.error("internal", "no context"); return@onWorker }
            val cancelled = Notifications.cancelAllLegacy(ctx)
            op.ok(Dictionary().also {
                it["cancelled_count"] = cancelled.toLong()
                // Always true; the code reports no separate outcome for displayed notifications.
                it["displayed_cleared"] = true
            })
        }
    }

    /**
     * Answered at once; nothing is registered.
     */
    @UsedByGodot
    fun notif_register_remote(requestId: Long) { unsupported("notif_register_remote", requestId) }

    // ---- Review prompt --------------------------------------------------------

    @UsedByGodot
    fun review_request(requestId: Long) {
        // Holds the reviewOp slot, so only one review prompt runs at a time.
        val op = Op("review_request", requestId, reviewOp)
        try {
            // The review dialog needs a resumed foreground Activity.
            val host = resumedMain()
                ?: run { op.error(ERR_NO_ACTIVITY, "the game Activity is not resumed"); return }
            // Claimed only after the resumed check, so a rejected call never holds the slot.
            if (!op.begin()) return
            // This first watchdog covers requestReviewFlow only.
            op.watch(PLAY_TIMEOUT_MS)
            onUi(op) {
                // Manager construction may throw when Play is missing or broken.
                try {
                    val manager = ReviewManagerFactory.create(host)
                    manager.requestReviewFlow().addOnCompleteListener { task ->
                        op.unwatch()
                        if (op.isDone) return@addOnCompleteListener
                        if (!task.isSuccessful) {
                            op.error(ERR_UNAVAILABLE, task.exception.toString(),
                                nativeCode = nativeCodeOf(task.exception))
                            return@addOnCompleteListener
                        }
                        // Re-armed with the longer bound for the launch step.
                        op.watch(REVIEW_FLOW_TIMEOUT_MS)
                        try {
                            manager.launchReviewFlow(host, task.result).addOnCompleteListener {
                                if (it.isSuccessful) {
                                    // Success means the flow ended, not that a review was left, so
                                    // the payload is empty.
                                    op.ok()
                                } else {
                                    op.error("internal", it.exception.toString(),
                                        nativeCode = nativeCodeOf(it.exception))
                                }
                            }
                        } catch (t: Throwable) {
                            op.error(t)
                        }
                    }
                } catch (t: Throwable) {
                    // Only synchronous throws from building the manager or requesting the flow
                    // land here; listener failures are answered inside the listeners.
                    op.error(ERR_UNAVAILABLE, t.toString())
                }
            }
        } catch (t: Throwable) {
            // Covers throws outside the Op's own handling.
            reportFailure("review_request", requestId, t)
        }
    }

    // ---- Deferred deep link ---------------------------------------------------

    private fun processIntent(intent: Intent?) {
        // Identity, not equality: the same Intent object is handled once.
        if (intent == null || intent === lastIntent) return
        lastIntent = intent

        // Every intent extra, stringified; a bad extra must not break the launch.
        val extras = Dictionary()
        try {
            // Every value becomes a string; a null value becomes "null".
            intent.extras?.let { b -> for (key in b.keySet()) extras[key] = b.get(key)?.toString() ?: "null" }
        } catch (t: Throwable) {
            logFailure("link_get_launch_extras", t)
        }
        // Stored before the history check, so link_get_launch_extras also reflects a relaunch from
        // recents.
        launchExtras = extras

        // An intent relaunched from recents is not reported again.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
        // True while attach has not run, meaning the game was started by this intent.
        val coldStart = !attachedOnce

        // User tapped one of our notifications.
        if (intent.hasExtra(Notifications.EXTRA_NOTIF_ID)) {
            emitEvent("notif_opened", Dictionary().also {
                // getIntExtra falls back to 0 if the extra is not an int.
                it["id"] = intent.getIntExtra(Notifications.EXTRA_NOTIF_ID, 0).toLong()
                it["data"] = intent.getStringExtra(Notifications.EXTRA_NOTIF_DATA) ?: ""
                it["cold_start"] = coldStart
            }, true)
            return
        }

        val data = intent.data
        // Only VIEW intents with data are links; anything else ends here.
        if (intent.action != Intent.ACTION_VIEW || data == null) return

        // A link carrying the quick action parameter is a shortcut open; any other is a deep link.
        var shortcutId: String? = null
        try {
            if (data.isHierarchical) shortcutId = data.getQueryParameter(quickActionParam)
        } catch (_: Throwable) {}

        val payload = Dictionary().apply { this["cold_start"] = coldStart }
        if (shortcutId != null) {
            payload["id"] = shortcutId
            emitEvent("link_shortcut_opened", payload, true)
        } else {
            payload["url"] = data.toString()
            emitEvent("link_opened", payload, true)
        }
    }

    /**
     * Extras of the most recent intent processed; an empty Dictionary until one arrives.
     */
    @UsedByGodot
    fun link_get_launch_extras(): Dictionary = launchExtras

    // ---- Shortcuts --------------------------------------------------------------

    @UsedByGodot
    fun link_set_shortcut(options: Dictionary) {
        try {
            val ctx = appContext ?: return
            val id = string(options, "id")
            val title = string(options, "title")
            val subtitle = string(options, "subtitle")
            val iconPath = string(options, "icon_path")
            val uriStr = string(options, "uri")
            // Subtitle and icon are optional; the rest must be set or nothing is pushed.
            if (id.isEmpty() || title.isEmpty() || uriStr.isEmpty()) {
                logW("link_set_shortcut: id, title and uri are required, ignored"); return
            }
            onWorker("link_set_shortcut") {
                // The shortcut fires ACTION_VIEW with the given uri, so a tap comes back through
                // processIntent and becomes link_shortcut_opened when the uri carries the quick
                // action parameter.
                val builder = ShortcutInfoCompat.Builder(ctx, id)
                    .setShortLabel(title)
                    .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)))
                if (subtitle.isNotEmpty()) builder.setLongLabel(subtitle)
                // decodeFile returns null for a missing or unreadable file, and the shortcut is
                // then pushed without an icon.
                val icon = if (iconPath.isEmpty()) null else BitmapFactory.decodeFile(iconPath)
                if (icon != null) builder.setIcon(IconCompat.createWithBitmap(icon))
                // pushDynamicShortcut updates a shortcut with the same id in place.
                ShortcutManagerCompat.pushDynamicShortcut(ctx, builder.build())
                // Refreshed on the same worker, so the next link_get_shortcut_ids sees the change.
                refreshShortcutIds()
            }
        } catch (t: Throwable) {
            logThrowable("link_set_shortcut", t)
        }
    }

    @UsedByGodot
    fun link_remove_shortcut(id: String) {
        val ctx = appContext ?: return
        onWorker("link_remove_shortcut") {
            // An id that matches no shortcut is ignored by the system.
            ShortcutManagerCompat.removeDynamicShortcuts(ctx, listOf(id))
            refreshShortcutIds()
        }
    }

    @UsedByGodot
    fun link_remove_all_shortcuts() {
        val ctx = appContext ?: return
        onWorker("link_remove_all_shortcuts") {
            ShortcutManagerCompat.removeAllDynamicShortcuts(ctx)
            refreshShortcutIds()
        }
    }

    /**
     * Always false on Android.
     */
    @UsedByGodot
    fun link_consume_pending_support_event(): Boolean = false

    @UsedByGodot
    fun link_get_shortcut_ids(): Array<String> = shortcutIds

    /**
     * Lists dynamic shortcuts only; pinned and manifest shortcuts are not included.
     */
    private fun refreshShortcutIds() {
        val ctx = appContext ?: return
        try {
            shortcutIds = ShortcutManagerCompat.getDynamicShortcuts(ctx).map { it.id }.toTypedArray()
        } catch (t: Throwable) { logFailure("link_get_shortcut_ids", t) }
    }

    // ---- Escape hatch ---------------------------------------------------------------

    @UsedByGodot
    fun hatch_arm(delaySeconds: Long) = hatch.arm(delaySeconds.coerceIn(0, 86400).toInt())

    /**
     * Undoes hatch_arm, which clamps its delay to 0..86400 seconds before arming; for example
     * 100000 arms for 86400.
     */
    @UsedByGodot
    fun hatch_disarm() = hatch.disarm()

    // ---- Blocker view ---------------------------------------------------------------

    @UsedByGodot
    fun blocker_create(heightPx: Long) {
        onUi("blocker_create") {
            // At most one blocker; a second create is ignored until blocker_destroy.
            if (blockerView != null) return@onUi
            val host = activity
                ?: run { logW("blocker_create: no Activity, ignored"); return@onUi }
            val view = FrameLayout(host).apply {
                // Full width, pinned to the bottom, with the height clamped to 0..100000 px.
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    heightPx.coerceIn(0, 100000).toInt(),
                ).apply { gravity = Gravity.BOTTOM }
                // Raised above sibling views so it draws over the game surface.
                translationZ = 1000f
                // Consume every touch that lands inside it so it never reaches the game.
                setOnTouchListener { _, _ -> true }
            }
            // Added to the content root of the Activity, laid over the game's view.
            host.findViewById<ViewGroup>(android.R.id.content).addView(view)
            blockerView = view
        }
    }

    @UsedByGodot
    fun blocker_destroy() {
        onUi("blocker_destroy") {
            // Nothing to do when no blocker exists.
            val view = blockerView ?: return@onUi
            (view.parent as? ViewGroup)?.removeView(view)
            blockerView = null
        }
    }

    @UsedByGodot
    fun blocker_show() {
        // Both toggles do nothing when no blocker exists; GONE also stops it taking touches.
        onUi("blocker_show") { blockerView?.visibility = View.VISIBLE }
    }

    @UsedByGodot
    fun blocker_hide() {
        onUi("blocker_hide") { blockerView?.visibility = View.GONE }
    }

    // ---- Message popup ----------------------------------------------------------------

    @UsedByGodot
    fun popup_show(requestId: Long, options: Dictionary) {
        // Holds the popupOp slot, so only one popup shows at a time.
        val op = Op("popup_show", requestId, popupOp)
        try {
            // A non-array value reads as no buttons and is rejected below; null labels become
            // empty strings.
            val buttons = (options["buttons"] as? Array<*>)?.map { it?.toString() ?: "" } ?: emptyList()
            val textInput = options["text_input"] as? Boolean ?: false
            // A malformed request fails before any dialog is opened.
            if (buttons.isEmpty() || buttons.size > 3) {
                op.error("invalid_argument", "buttons must have 1 to 3 labels"); return
            }
            // The text field is used only with a confirm and a cancel button.
            if (textInput && buttons.size != 2) {
                op.error("invalid_argument", "text_input needs exactly 2 buttons"); return
            }
            if (string(options, "image_path").isNotEmpty()) {
                op.error("unsupported", "image_path is iOS only"); return
            }
            val host = resumedMain()
                ?: run { op.error(ERR_NO_ACTIVITY, "the game Activity is not resumed"); return }
            // Claimed only after validation and the resumed check, so a rejected call never holds
            // the slot.
            if (!op.begin()) return

            val title = string(options, "title")
            val message = string(options, "message")
            val linkLabel = string(options, "link_label")
            val linkUrl = string(options, "link_url")
            // A link needs one button, both link fields and the label inside the message; for
            // example the message "Read the terms" with link_label "terms" makes that word a link.
            val withLink = buttons.size == 1 && linkLabel.isNotEmpty() && linkUrl.isNotEmpty() &&
                    message.contains(linkLabel)
            // Any value other than "email" means no validation.
            val emailValidation = string(options, "text_input_validation", "none") == "email"
            val defaultText = string(options, "text_input_default")

            onUi(op) {
                // Options are read on the calling thread; only the dialog is built on the UI
                // thread.
                showPopup(host, op, title, message, buttons, withLink, Pair(linkLabel, linkUrl),
                    textInput, emailValidation, defaultText)
            }
        } catch (t: Throwable) {
            reportFailure("popup_show", requestId, t)
        }
    }

    /** Outside-touch dismissal and Back are off; the dialog is answered through the buttons only. */
    private fun showPopup(
        host: Activity, op: Op, title: String, message: String, buttons: List<String>,
        withLink: Boolean, link: Pair<String, String>, textInput: Boolean,
        emailValidation: Boolean, defaultText: String
    ) {
        // Captured by answer and set only when a text field is built.
        var field: EditText? = null
        // Button index plus the trimmed field text, or "" when there is no field.
        fun answer(index: Long) {
            op.ok(Dictionary().also {
                it["button_index"] = index
                it["text"] = field?.text?.toString()?.trim() ?: ""
            })
        }

        val builder = AlertDialog.Builder(host).setTitle(title).setCancelable(false)
        if (withLink) {
            val linked = SpannableString(message)
            // First occurrence of the label; withLink guarantees it is present, so start is never
            // -1.
            val start = message.indexOf(link.first)
            linked.setSpan(URLSpan(link.second), start, start + link.first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setMessage(linked)
        } else {
            builder.setMessage(message)
        }
        if (textInput) {
            field = EditText(host).apply {
                inputType = if (emailValidation) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                else InputType.TYPE_CLASS_TEXT
            }
            builder.setView(field)
        }

        // Index order: positive is 0; with two buttons negative is 1; with three, neutral is 1 and
        // negative is 2.
        builder.setPositiveButton(buttons[0]) { _, _ -> answer(0) }
        if (buttons.size == 2) builder.setNegativeButton(buttons[1]) { _, _ -> answer(1) }
        if (buttons.size == 3) {
            builder.setNeutralButton(buttons[1]) { _, _ -> answer(1) }
            builder.setNegativeButton(buttons[2]) { _, _ -> answer(2) }
        }
        // This also fires after a button click, but the Op is already done and the error is
        // dropped; only a dismissal without an answer, such as the dialog going away with its
        // Activity, reports cancelled.
        builder.setOnDismissListener { op.error("cancelled", "dismissed without a button") }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // The message view and buttons exist only after show, so both lookups below must follow
        // it.
        dialog.show()
        if (withLink) {
            // Without LinkMovementMethod the URLSpan is drawn but does not react to taps.
            dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        }
        // With e-mail validation the confirm button stays disabled until the input matches.
        if (field != null) {
            val confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            if (emailValidation) {
                field.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        confirm?.isEnabled = EMAIL_PATTERN.matches(s?.toString() ?: "")
                    }
                    override fun afterTextChanged(s: Editable?) {}
                })
                // Starts disabled; the listener enables it once the text matches.
                confirm?.isEnabled = false
            }
            field.setText(defaultText)
        }
    }

    // ---- Mail and share ---------------------------------------------------------------

    @UsedByGodot
    fun mail_can_send(): Boolean = mailAvailable

    /**
     * Looks for any handler of a mailto: VIEW intent; cached so mail_can_send never queries the
     * package manager itself.
     */
    private fun refreshMailAvailable() {
        val ctx = appContext ?: return
        mailAvailable = try {
            @Suppress("DEPRECATION")
            ctx.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")), 0) != null
        } catch (_: Throwable) { false }
    }

    @UsedByGodot
    fun mail_compose(requestId: Long, to: String, subject: String, body: String) {
        // No slot: several compose requests can run at once.
        val op = Op("mail_compose", requestId)
        try {
            // Opening the mail client needs a resumed Activity.
            val host = resumedMain()
                ?: run { op.error(ERR_NO_ACTIVITY, "the game Activity is not resumed"); return }
            // @ and , stay unencoded so several comma-separated addresses remain valid; subject
            // and body are fully encoded, so a space becomes %20.
            val uri = Uri.parse(
                "mailto:${Uri.encode(to, "@,")}" +
                        "?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
            )
            onUi(op) {
                try {
                    host.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                    // Whether the mail was sent is not observable here.
                    op.ok(Dictionary().also { it["result"] = "unknown" })
                } catch (_: ActivityNotFoundException) {
                    // Any other throw from startActivity is caught by onUi and answered through
                    // the Op as well.
                    op.error(ERR_UNAVAILABLE, "no mail app")
                }
            }
        } catch (t: Throwable) {
            reportFailure("mail_compose", requestId, t)
        }
    }

    @UsedByGodot
    fun share_text(text: String) {
        onUi("share_text") {
            // Checked on the UI thread at run time, not when the call is made.
            val host = resumedMain()
                ?: run { logW("share_text: the game Activity is not resumed, ignored"); return@onUi }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            // The chooser lets the user pick a target each time; nothing is reported back.
            host.startActivity(Intent.createChooser(send, "Share to"))
        }
    }

    @UsedByGodot
    fun share_image(imagePath: String, text: String) {
        onUi("share_image") {
            val host = resumedMain()
                ?: run { logW("share_image: the game Activity is not resumed, ignored"); return@onUi }
            val file = File(imagePath)
            // A missing file is only logged; this call has no request id to answer.
            if (!file.isFile) { logW("share_image: no file at the given path, ignored"); return@onUi }
            // The authority must match the provider registered under this package; if it does not,
            // or the file lies outside the provider's paths, getUriForFile throws and onUi logs
            // it.
            val uri = FileProvider.getUriForFile(host, host.packageName + AlfredFileProvider.AUTHORITY_SUFFIX, file)
            // The type is always image/png, whatever the file holds.
            val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            if (text.isNotEmpty()) send.putExtra(Intent.EXTRA_TEXT, text)
            // The read grant is also carried on a ClipData.
            send.clipData = ClipData.newRawUri(null, uri)
            // Lets the chosen app read the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            host.startActivity(Intent.createChooser(send, "Share Image"))
        }
    }

    @UsedByGodot
    fun gallery_save_image(requestId: Long, imagePath: String, fileName: String) {
        val op = Op("gallery_save_image", requestId)
        try {
            // A missing context is answered as no_activity.
            val ctx = appContext
                ?: run { op.error(ERR_NO_ACTIVITY, "no application context"); return }
            onWorker(op) {
                val source = File(imagePath)
                // Only the header is read; no pixel memory is allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Only the bounds are decoded, to check that the file is an image.
                if (source.isFile) BitmapFactory.decodeFile(imagePath, bounds)
                // A missing file is never decoded, so its bounds stay non-positive, like those of
                // a file that is not an image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    op.error(ERR_INVALID_IMAGE, "the file is missing or not an image"); return@onWorker
                }

                val values = ContentValues().apply {
                    // An empty fileName falls back to the source file's name.
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName.ifEmpty { source.name })
                    // MIME follows the decoded source.
                    put(MediaStore.Images.Media.MIME_TYPE, bounds.outMimeType ?: "image/png")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Pending until the bytes are written.
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                }
                val resolver = ctx.contentResolver
                // Tracked outside the inner try so the catch can remove a half-written entry.
                var insertedUri: Uri? = null
                try {
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: run { op.error("internal", "MediaStore refused the entry"); return@onWorker }
                    insertedUri = uri
                    // A null stream becomes an IOException, which the catch turns into an error
                    // after deleting the entry.
                    resolver.openOutputStream(uri)?.use { out ->
                        source.inputStream().use { it.copyTo(out) }
                    } ?: throw IOException("no output stream for the new entry")
                    // Clearing IS_PENDING makes the finished image visible to other apps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resolver.update(uri,
                            ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                            null, null)
                    }
                    op.ok(Dictionary().also { it["uri"] = uri.toString() })
                } catch (t: Throwable) {
                    // A partially written entry is removed.
                    insertedUri?.let {
                        try { resolver.delete(it, null, null) } catch (_: Throwable) {}
                    }
                    // A SecurityException is reported as permission_denied; any other throw is
                    // mapped by Op.error.
                    if (t is SecurityException) {
                        op.error(ERR_PERMISSION_DENIED, t.toString())
                    } else {
                        op.error(t)
                    }
                }
            }
        } catch (t: Throwable) {
            reportFailure("gallery_save_image", requestId, t)
        }
    }

    // ---- Audio state and telemetry ------------------------------------------------------

    @UsedByGodot
    fun audio_get_state(): Dictionary = try {
        // Empty before bootstrap or on failure.
        appContext?.let { DeviceFacts.audio(it) } ?: Dictionary()
    } catch (t: Throwable) {
        logThrowable("audio_get_state", t)
        Dictionary()
    }

    /**
     * Answered at once with unsupported.
     */
    @UsedByGodot
    fun telemetry_sample(requestId: Long) { unsupported("telemetry_sample", requestId) }

    @UsedByGodot
    fun tick_start(intervalMs: Long) {
        // Interval handling belongs to the Ticker; errors are only logged.
        try { ticker.start(intervalMs) }
        catch (t: Throwable) { logThrowable("tick_start", t) }
    }

    @UsedByGodot
    fun tick_stop() {
        // Errors are only logged, as in tick_start.
        try { ticker.stop() }
        catch (t: Throwable) { logThrowable("tick_stop", t) }
    }

    // ---- Lifecycle ledger ------------------------------------------------------------------

    @UsedByGodot
    fun lifecycle_get_state(): Dictionary = try {
        // An empty Dictionary if the tracker read throws.
        tracker.state()
    } catch (t: Throwable) {
        logThrowable("lifecycle_get_state", t)
        Dictionary()
    }

    // ---- iOS (stubs) -------------------------------------------------------------------------

    // iOS-only capabilities; on Android they do nothing or return neutral values.

    @UsedByGodot
    fun audio_start_mute_detection() {}

    @UsedByGodot
    fun skan_update_conversion_value(value: Long) {}

    /**
     * Returns 0 as the task id, and bg_end_task ignores any id.
     */
    @UsedByGodot
    fun bg_begin_task(name: String): Long = 0

    @UsedByGodot
    fun bg_end_task(id: Long) {}

    @UsedByGodot
    fun bg_get_remaining_ms(): Long = -1

    /**
     * Always false on Android, like gamecenter_is_authenticated below.
     */
    @UsedByGodot
    fun device_get_auto_rotation_enabled(): Boolean = false

    @UsedByGodot
    fun gamecenter_is_authenticated(): Boolean = false

    @UsedByGodot
    fun notif_set_badge(count: Long) {}

    /**
     * Nothing is stored, so shared_defaults_get_string always returns "".
     */
    @UsedByGodot
    fun shared_defaults_set_string(key: String, value: String) {}

    @UsedByGodot
    fun shared_defaults_get_string(key: String): String = ""

    /**
     * This and the cloud and Game Center calls below answer their request id at once with
     * unsupported.
     */
    @UsedByGodot
    fun cloud_sign_in(requestId: Long, interactive: Boolean) {
        unsupported("cloud_sign_in", requestId)
    }

    @UsedByGodot
    fun cloud_load_string(requestId: Long, key: String) {
        unsupported("cloud_load_string", requestId)
    }

    @UsedByGodot
    fun cloud_save_string(requestId: Long, key: String, value: String) {
        unsupported("cloud_save_string", requestId)
    }

    @UsedByGodot
    fun gamecenter_authenticate(requestId: Long) {
        unsupported("gamecenter_authenticate", requestId)
    }

}
