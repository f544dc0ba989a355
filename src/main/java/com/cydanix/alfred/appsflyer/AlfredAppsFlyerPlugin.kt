/*
 * Exposes the AppsFlyer SDK to Godot scripts through a bridge plugin and turns SDK callbacks into
 * bridge events. Calls must come in order: configure initialises the SDK under a lock, and start
 * then sends the launch request once and arms a timeout watchdog. Only after start are later
 * sessions followed. Values that arrive too early, such as an uninstall token, a OneLink id or
 * app-open link results, are kept in lock-guarded fields and flushed by configure or start. Link
 * Intents seen on resume go to the SDK after a short delay, and an Intent extra plus an identity
 * check keep one Intent from being processed twice.
 */
package com.cydanix.alfred.appsflyer

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.AFAdRevenueData
import com.appsflyer.share.AppsFlyerConsent
import com.appsflyer.share.AppsFlyerConversionListener
import com.appsflyer.share.MediationNetwork
import com.appsflyer.share.SessionReadyListener
import com.appsflyer.share.attribution.AppsFlyerRequestListener
import com.appsflyer.share.deeplink.DeepLinkListener
import com.appsflyer.share.deeplink.DeepLinkResult
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import java.util.concurrent.atomic.AtomicBoolean
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONObject

/**
 * AppsFlyer on the Alfred bridge. The SDK is configured first; the launch request
 * is only sent on [start], and link results arriving before that are held and
 * replayed once started.
 */
class AlfredAppsFlyerPlugin(godot: Godot) :
    AlfredBridgePlugin(godot, "AlfredAppsFlyer", CONTRACT_REVISION) {

    /**
     * Constants shared by all instances; CONTRACT_REVISION is passed to the bridge base class by
     * the constructor.
     */
    companion object {
        const val CONTRACT_REVISION = 2

        /**
         * Error code that StartAnswer.onError reports for native code 41; the other mapped codes
         * use literal strings there.
         */
        private const val ERROR_INVALID_DEV_KEY = "invalid_dev_key"

        /** Extra marking an Intent whose link has already been handed to the SDK. Value = timestamp. */
        private const val EXTRA_SDK_CONSUMED = "af_consumed"

        /** Delay before a new link Intent seen on resume is handed to the SDK. */
        private const val LINK_GRACE_MS = 2000L

        /** Upper bound on link results held until [start]; the oldest is dropped. */
        private const val MAX_HELD_LINK_RESULTS = 8

        /** How long the launch request may go unanswered before `started` fires with an error. */
        private const val START_TIMEOUT_MS = 60_000L

        /**
         * `mediation_network` names accepted on `log_ad_revenue`, mapped onto the SDK's
         * MediationNetwork values. Anything else is sent as custom and warned about.
         */
        private val MEDIATION_NETWORKS: Map<String, MediationNetwork> = mapOf(
            "google_admob" to MediationNetwork.GOOGLE_ADMOB,
            "ironsource" to MediationNetwork.IRONSOURCE,
            "applovin_max" to MediationNetwork.APPLOVIN_MAX,
            "fyber" to MediationNetwork.FYBER,
            "appodeal" to MediationNetwork.APPODEAL,
            "admost" to MediationNetwork.ADMOST,
            "topon" to MediationNetwork.TOPON,
            "tradplus" to MediationNetwork.TRADPLUS,
            "yandex" to MediationNetwork.YANDEX,
            "chartboost" to MediationNetwork.CHARTBOOST,
            "unity" to MediationNetwork.UNITY,
            "topon_pte" to MediationNetwork.TOPON_PTE,
            "custom" to MediationNetwork.CUSTOM_MEDIATION,
            "direct_monetization" to MediationNetwork.DIRECT_MONETIZATION_NETWORK,
            "google_ad_manager" to MediationNetwork.GOOGLE_AD_MANAGER,
            "cloudx" to MediationNetwork.CLOUD_X
        )
    }

    // Guarded by [lock].
    private var configured = false
    /**
     * Set once by start and never cleared; it decides whether link results and uninstall tokens
     * are sent now or held.
     */
    private var started = false
    /**
     * Filled by configure from getAppsFlyerUID, so it stays empty before configure and when the
     * SDK returns null.
     */
    private var appsFlyerId = ""
    // Uninstall token and OneLink id received too early; sent once the SDK is ready.
    private var heldToken = ""
    /**
     * Only the most recent id is kept; configure applies it right after init and then clears it.
     */
    private var heldOneLinkId = ""
    /**
     * Pairs of success flag and payload text in arrival order, capped at MAX_HELD_LINK_RESULTS.
     */
    private val heldLinkResults = ArrayList<Pair<Boolean, String>>()

    // Set once the first session has been started, so later sessions are started too.
    @Volatile
    private var followSessions = false

    // The last Intent looked at for a link, so the same Intent is not handed over twice.
    @Volatile
    private var lastLinkIntent: Intent? = null

    /**
     * Monitor for configured, started and the held values; configure makes its SDK calls while
     * holding it, so other calls that need it wait until init finishes.
     */
    private val lock = Any()

    /**
     * Posts the start timeout on the main thread; StartAnswer.deliver removes every callback on
     * this handler, so anything else posted here would be dropped too.
     */
    private val watchdog = Handler(Looper.getMainLooper())
    /**
     * Kept apart from watchdog, so clearing the timeout does not cancel pending link hand-overs.
     */
    private val linkHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on each session-ready signal from the SDK, but does nothing until start has set
     * followSessions, so no session is started before the launch request.
     */
    private val sessionReadyListener = SessionReadyListener {
        if (followSessions) {
            try {
                AppsFlyerLib.getInstance().start()
            } catch (throwable: Throwable) {
                logE("starting a later session failed: $throwable")
            }
        }
    }

    /**
     * Passed to init only when the options allow it; success and failure both end as a
     * conversion_data_received event.
     */
    private val conversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(data: Map<String, Any>?) {
            val serialised = try {
                // A null map becomes an empty one, so the event then carries {}; if serialising
                // throws, a failure event is sent instead.
                JSONObject(data.orEmpty()).toString()
            } catch (throwable: Throwable) {
                emitConversion(false, "conversion data could not be serialised: $throwable")
                return
            }
            emitConversion(true, serialised)
        }

        override fun onConversionDataFail(errorMessage: String?) {
            // A null message is sent as empty text.
            emitConversion(false, errorMessage.orEmpty())
        }
    }

    private val deepLinkListener = object : DeepLinkListener {
        override fun onDeepLinking(result: DeepLinkResult) {
            reportDeepLink(result)
        }
    }

    /**
     * Reports the SDK version under the appsflyer key, or empty text if reading it throws.
     */
    override fun sdkVersions(): Dictionary {
        val versions = Dictionary()
        versions["appsflyer"] = try {
            AppsFlyerLib.getInstance().sdkVersion.orEmpty()
        } catch (throwable: Throwable) {
            // SDK missing or broken: report an empty version.
            ""
        }
        return versions
    }

    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary {
        // Delegates entirely to attachBridge in the base class.
        return attachBridge(coreInfo)
    }

    @UsedByGodot
    fun set_host(hostPrefix: String, hostName: String) {
        try {
            // Only the case with both parts empty is rejected; a call with one empty part still
            // reaches setHost, and no prior configure is needed.
            if (hostPrefix.isEmpty() && hostName.isEmpty()) {
                logV("set_host: both parts empty, ignored")
            } else {
                AppsFlyerLib.getInstance().setHost(hostPrefix, hostName)
            }
        } catch (throwable: Throwable) {
            logThrowable("set_host", throwable)
        }
    }

    /**
     * Initialises the SDK once. A second call, a missing application context or an empty or
     * non-String dev_key only logs and changes nothing. The options debug, conversion_listener and
     * tcf_data_collection default to false, true and true when they are absent or not Boolean.
     */
    @UsedByGodot
    fun configure(options: Dictionary) {
        try {
            val context = appContext()
            val devKey = (options["dev_key"] as? String).orEmpty()
            var ok = false
            synchronized(lock) {
                if (configured) {
                    logW("configure: already configured, ignored")
                    // return@synchronized leaves only the lock block, so ok stays false and
                    // "configured" is not logged.
                    return@synchronized
                }
                if (context == null || devKey.isEmpty()) {
                    logE("configure: " + if (context == null) "no application context" else "dev_key is missing")
                    return@synchronized
                }

                val appsflyer = AppsFlyerLib.getInstance()
                appsflyer.setDebugLog(options["debug"] as? Boolean ?: false)
                val listener = if (options["conversion_listener"] as? Boolean ?: true) conversionListener else null
                // Link results from the SDK reach reportDeepLink through this listener and are
                // held there until start.
                appsflyer.subscribeForDeepLink(deepLinkListener)

                // The launch Intent is the SDK's own; remember it so it is not handed over again.
                val hostActivity = activity
                hostActivity?.intent?.let {
                    // Recording the launch Intent makes onMainResume return early for it, so no
                    // second performDeepLinking follows the SDK's own handling.
                    lastLinkIntent = it
                    // Marks the Intent as consumed if it was relaunched from Recents; the return
                    // value is not needed here.
                    skipIntentFromHistory(it)
                }

                // An attached Activity is preferred over the application context.
                appsflyer.init(devKey, listener, hostActivity ?: context)
                appsflyer.registerSessionReadyListener(sessionReadyListener)
                appsflyer.enableTCFDataCollection(options["tcf_data_collection"] as? Boolean ?: true)
                // A OneLink id set before configure is applied only now, after init.
                if (heldOneLinkId.isNotEmpty()) {
                    appsflyer.setAppInviteOneLink(heldOneLinkId)
                    heldOneLinkId = ""
                }
                if (hostActivity != null) {
                    try {
                        // A failure here only raises a warning and does not stop configuration.
                        appsflyer.collectDataFromLauncherActivity(hostActivity)
                    } catch (throwable: Throwable) {
                        logW("configure: collectDataFromLauncherActivity failed: $throwable")
                    }
                }

                // Read after init so that get_appsflyer_id can return it.
                appsFlyerId = appsflyer.getAppsFlyerUID(context).orEmpty()
                configured = true
                ok = true
            }
            if (ok) logI("configured")
        } catch (throwable: Throwable) {
            logThrowable("configure", throwable)
        }
    }

    @UsedByGodot
    fun is_configured(): Boolean = synchronized(lock) { configured }

    /**
     * Sends the launch request exactly once, after configure. A call before configure emits
     * started with not_initialized, and a repeated call only logs. The held token and link results
     * are moved out under the lock and used after it is released, so no event is emitted while the
     * lock is held.
     */
    @UsedByGodot
    fun start() {
        try {
            val context = appContext()
            if (context == null || !synchronized(lock) { configured }) {
                emitStarted(false, "not_initialized", "start called before configure", 0)
                return
            }
            var token = ""
            var heldResults = ArrayList<Pair<Boolean, String>>()
            synchronized(lock) {
                if (started) {
                    logW("start: already started, ignored")
                    // Because synchronized is inline, this return leaves start itself; started is
                    // already true from the first call.
                    return
                }
                // Set before the SDK call, so link results arriving from now on are emitted
                // directly instead of being held.
                started = true
                token = heldToken
                heldToken = ""
                heldResults = ArrayList(heldLinkResults)
                heldLinkResults.clear()
            }

            val appsflyer = AppsFlyerLib.getInstance()
            val answer = StartAnswer()
            // If neither onSuccess nor onError arrives within START_TIMEOUT_MS, started fires with
            // error_code timeout and native_code 0, and StartAnswer ignores any later SDK answer.
            watchdog.postDelayed({
                answer.deliver(false, "timeout", "no answer to the launch request in $START_TIMEOUT_MS ms", 0)
            }, START_TIMEOUT_MS)
            appsflyer.start(answer)
            // Set only after the launch request, so the session-ready listener never starts a
            // session ahead of it.
            followSessions = true
            if (token.isNotEmpty()) {
                appsflyer.updateServerUninstallToken(context, token)
            }
            // Replayed in the order they were held.
            for ((ok, data) in heldResults) {
                emitText("app_open_attribution_received", ok, data)
            }
            logI("started")
        } catch (throwable: Throwable) {
            logThrowable("start", throwable)
        }
    }

    /**
     * Runs when the host resumes. A new Intent, compared by identity, is handed to the SDK after
     * LINK_GRACE_MS, but only once started. Before that the Intent is not recorded, so a later
     * resume can still pick it up if the Activity still holds it.
     */
    override fun onMainResume() {
        try {
            val current = activity?.intent ?: return
            // Identity comparison: the Intent recorded by configure or by an earlier hand-over is
            // skipped.
            if (current === lastLinkIntent) return
            if (synchronized(lock) { started }) {
                // The delayed task checks identity again, so two resumes within the delay post two
                // tasks but only the first hands the Intent over.
                linkHandler.postDelayed({ handLinkToSdk(current) }, LINK_GRACE_MS)
            }
        } catch (throwable: Throwable) {
            logE("onMainResume: $throwable")
        }
    }

    /**
     * True for a link Intent relaunched from Recents: it is marked as consumed and
     * not handed to the SDK again.
     */
    private fun skipIntentFromHistory(intent: Intent): Boolean {
        // Returns true only for a VIEW Intent that has a data URI and
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY set; an existing consumed extra keeps its first
        // timestamp.
        try {
            if (intent.action == Intent.ACTION_VIEW) {
                val uriString = intent.dataString
                if (!uriString.isNullOrEmpty()) {
                    if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) return false
                    if (!intent.hasExtra(EXTRA_SDK_CONSUMED)) {
                        intent.putExtra(EXTRA_SDK_CONSUMED, System.currentTimeMillis())
                    }
                    logV("link: an old Intent from Recents, not reported")
                    return true
                }
            }
            return false
        } catch (throwable: Throwable) {
            // If the Intent cannot be read, it is treated as not coming from history.
            logE("link Intent could not be read: $throwable")
            return false
        }
    }

    /** Hands a new link Intent to the SDK. The result comes back through [deepLinkListener]. */
    private fun handLinkToSdk(intent: Intent?) {
        try {
            // Recorded before the other checks, so a non-link Intent is also remembered and not
            // examined again.
            if (intent == null || intent === lastLinkIntent) return
            lastLinkIntent = intent
            if (intent.action != Intent.ACTION_VIEW) return
            val uriString = intent.dataString
            if (uriString.isNullOrEmpty()) return

            if (skipIntentFromHistory(intent)) return
            // An extra already present, from the history check or an earlier hand-over, means the
            // link has already been dealt with.
            if (intent.hasExtra(EXTRA_SDK_CONSUMED)) {
                logV("link: taken by the SDK itself")
                return
            }
            // The mark stays on the Intent object, so a later call that sees it stops at the check
            // above.
            intent.putExtra(EXTRA_SDK_CONSUMED, System.currentTimeMillis())
            AppsFlyerLib.getInstance().performDeepLinking(uriString, true)
            logI("link handed to the SDK")
        } catch (throwable: Throwable) {
            logE("link could not be handed to the SDK: $throwable")
        }
    }

    @UsedByGodot
    fun is_started(): Boolean = synchronized(lock) { started }

    @UsedByGodot
    fun get_appsflyer_id(): String = synchronized(lock) { appsFlyerId }

    /**
     * Requires a non-empty name and a prior configure, but not start. Only String values are
     * forwarded, so {level: "5", score: 10} sends only level.
     */
    @UsedByGodot
    fun log_event(name: String, values: Dictionary) {
        try {
            val context = appContext()
            if (name.isEmpty() || context == null || !synchronized(lock) { configured }) {
                logW("log_event: " + (if (name.isEmpty()) "empty name" else "'$name' before configure") + ", ignored")
                return
            }
            val eventValues = HashMap<String, Any>()
            // Non-String values are dropped with a warning rather than silently stringified.
            for ((key, value) in values) {
                if (value is String) {
                    eventValues[key] = value
                } else {
                    logW("log_event $name: value of '$key' is not a String, dropped")
                }
            }
            AppsFlyerLib.getInstance().logEvent(context, name, eventValues)
        } catch (throwable: Throwable) {
            logThrowable("log_event", throwable)
        }
    }

    /**
     * All four required keys must be present with the right types. revenue accepts any Number, so
     * an integer 3 is sent as 3.0. Only String additional parameters are kept.
     */
    @UsedByGodot
    fun log_ad_revenue(data: Dictionary) {
        try {
            if (!synchronized(lock) { configured }) {
                logW("log_ad_revenue: before configure, ignored")
                return
            }
            val monetizationNetwork = data["monetization_network"] as? String
            val mediationName = data["mediation_network"] as? String
            val currency = data["currency"] as? String
            val revenue = (data["revenue"] as? Number)?.toDouble()
            if (monetizationNetwork == null || mediationName == null || currency == null || revenue == null) {
                logE("log_ad_revenue: monetization_network, mediation_network, currency and revenue are required, ignored")
                return
            }
            // An unknown name such as other_network falls back to CUSTOM_MEDIATION, the same value
            // the custom key maps to.
            val mediationNetwork = MEDIATION_NETWORKS[mediationName] ?: run {
                logW("log_ad_revenue: unknown mediation_network '$mediationName', sent as custom")
                MediationNetwork.CUSTOM_MEDIATION
            }
            val parameters = HashMap<String, Any>()
            val additional = data["additional_parameters"] as? Dictionary
            if (additional != null) {
                for ((parameterKey, parameterValue) in additional) {
                    if (parameterValue is String) {
                        parameters[parameterKey] = parameterValue
                    } else {
                        logW("log_ad_revenue: additional parameter '$parameterKey' is not a String, dropped")
                    }
                }
            }
            AppsFlyerLib.getInstance().logAdRevenue(
                AFAdRevenueData(monetizationNetwork, mediationNetwork, currency, revenue),
                parameters
            )
        } catch (throwable: Throwable) {
            logThrowable("log_ad_revenue", throwable)
        }
    }

    /**
     * Works without configure; a missing or non-Boolean key is passed as null.
     */
    @UsedByGodot
    fun set_consent_data(consent: Dictionary) {
        try {
            AppsFlyerLib.getInstance().setConsentData(
                AppsFlyerConsent(
                    consent["is_user_subject_to_gdpr"] as? Boolean,
                    consent["has_consent_for_data_usage"] as? Boolean,
                    consent["has_consent_for_ads_personalization"] as? Boolean,
                    consent["has_consent_for_ad_storage"] as? Boolean
                )
            )
        } catch (throwable: Throwable) {
            logThrowable("set_consent_data", throwable)
        }
    }

    @UsedByGodot
    fun enable_tcf_data_collection(enabled: Boolean) {
        try {
            AppsFlyerLib.getInstance().enableTCFDataCollection(enabled)
        } catch (throwable: Throwable) {
            logThrowable("enable_tcf_data_collection", throwable)
        }
    }

    /** Sent right away once started; before that the token is held and sent by [start]. */
    @UsedByGodot
    fun register_uninstall_token(token: String) {
        try {
            if (token.isEmpty()) {
                logW("register_uninstall_token: empty token, ignored")
                return
            }
            val context = appContext()
            // Only the latest token is held; a second call before start replaces the first.
            val sendNow = synchronized(lock) {
                if (started && context != null) {
                    true
                } else {
                    heldToken = token
                    false
                }
            }
            if (sendNow && context != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(context, token)
            }
        } catch (throwable: Throwable) {
            logThrowable("register_uninstall_token", throwable)
        }
    }

    /** Set right away once configured; before that the id is held and set by [configure]. */
    @UsedByGodot
    fun set_app_invite_one_link_id(oneLinkId: String) {
        try {
            if (oneLinkId.isEmpty()) {
                logW("set_app_invite_one_link_id: empty id, ignored")
                return
            }
            // A later call before configure replaces the held id; after configure, each call goes
            // straight to the SDK.
            val configuredNow = synchronized(lock) {
                if (configured) {
                    true
                } else {
                    heldOneLinkId = oneLinkId
                    false
                }
            }
            if (configuredNow) {
                AppsFlyerLib.getInstance().setAppInviteOneLink(oneLinkId)
            }
        } catch (throwable: Throwable) {
            logThrowable("set_app_invite_one_link_id", throwable)
        }
    }

    /**
     * Null when no Activity is attached, which makes configure, start and log_event bail out.
     */
    private fun appContext(): Context? = activity?.applicationContext

    /**
     * Failure fields are added only when ok is false, so a success payload holds just ok.
     */
    private fun emitStarted(ok: Boolean, errorCode: String, errorMessage: String, nativeCode: Int) {
        val payload = Dictionary()
        payload["ok"] = ok
        if (!ok) {
            payload["error_code"] = errorCode
            payload["error_message"] = errorMessage
            payload["native_code"] = nativeCode
        }
        emitEvent("started", payload)
    }

    private fun emitConversion(ok: Boolean, data: String) = emitText("conversion_data_received", ok, data)

    /**
     * Turns an SDK link result into an app-open attribution event. A direct found link sends its
     * click event as JSON text, or {} when the SDK gives none. A deferred link is only logged. An
     * error sends the error's text with ok false, and any other status is only logged.
     */
    private fun reportDeepLink(result: DeepLinkResult) {
        try {
            when (result.status) {
                DeepLinkResult.Status.FOUND -> {
                    val deepLink = result.deepLink
                    // isDeferred is compared with true, so a null flag counts as not deferred.
                    if (deepLink != null && deepLink.isDeferred != true) {
                        val clickEvent = deepLink.clickEvent
                        val data = (clickEvent ?: JSONObject()).toString()
                        emitLinkResult(true, data)
                    } else {
                        logV("deep link resolved (deferred): not reported as app-open attribution")
                    }
                }
                DeepLinkResult.Status.ERROR -> {
                    val data = result.error?.toString().orEmpty()
                    emitLinkResult(false, data)
                }
                else -> logV("deep link not found")
            }
        } catch (throwable: Throwable) {
            logE("deep link result could not be read: $throwable")
        }
    }

    /** Emits a link result, or holds it until [start] if not started yet. */
    private fun emitLinkResult(ok: Boolean, data: String) {
        // Decided under the same lock as start's flush, so a result is either held and replayed by
        // start or emitted here, never both.
        val held = synchronized(lock) {
            if (!started) {
                // Example: with eight results held, a ninth removes the first, so start replays
                // results two to nine.
                if (heldLinkResults.size >= MAX_HELD_LINK_RESULTS) {
                    heldLinkResults.removeAt(0)
                }
                heldLinkResults.add(Pair(ok, data))
                true
            } else {
                false
            }
        }
        if (!held) {
            emitText("app_open_attribution_received", ok, data)
        }
    }

    /**
     * Shared payload shape for conversion and link events: ok plus data text.
     */
    private fun emitText(event: String, ok: Boolean, data: String) {
        val payload = Dictionary()
        payload["ok"] = ok
        payload["data"] = data
        emitEvent(event, payload, true)
    }

    /** Answers the launch request once, from the SDK callback or the timeout, whichever comes first. */
    private inner class StartAnswer : AppsFlyerRequestListener {
        /**
         * Atomic, so the SDK callback and the main-thread timeout cannot both emit.
         */
        private val delivered = AtomicBoolean(false)

        fun deliver(ok: Boolean, errorCode: String, errorMessage: String, nativeCode: Int) {
            if (!delivered.compareAndSet(false, true)) {
                return
            }
            // Clears the pending timeout; a null token removes every callback on watchdog.
            watchdog.removeCallbacksAndMessages(null)
            emitStarted(ok, errorCode, errorMessage, nativeCode)
        }

        override fun onSuccess() {
            deliver(true, "", "", 0)
        }

        override fun onError(code: Int, message: String) {
            // Only 10, 40 and 41 get specific codes; any other code becomes internal, and the raw
            // code is still sent as native_code.
            val mapped = when (code) {
                10 -> "timeout"
                40 -> "network"
                41 -> ERROR_INVALID_DEV_KEY
                else -> "internal"
            }
            deliver(false, mapped, message, code)
        }
    }
}
