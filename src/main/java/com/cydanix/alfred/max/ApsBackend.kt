/*
 * Validates APS bid requests for banners and fullscreen video, asks APS for a bid, and settles
 * each request through the host. requestBanner and requestVideo check their arguments and choose
 * an ad size. request() then checks for an Activity and for initialization, arms a timeout
 * watchdog and starts the SDK load. A shared done flag lets only the first of the watchdog, an SDK
 * callback or a thrown exception settle the request. Responses and errors go through finish, which
 * attaches them to the ad unit through the sink before completing or failing the operation.
 */
package com.cydanix.alfred.max

import android.graphics.Point
import com.amazon.aps.ads.ApsAdNetworkInfo
import com.amazon.aps.ads.model.ApsAdNetwork
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import org.godotengine.godot.Dictionary

/**
 * Amazon APS bid requests. The APS response (or error) is attached to the backend's ad unit
 * as a local extra through [LocalExtraSink], and the request is settled through [BridgeHost].
 */
class ApsBackend(
    private val host: BridgeHost,
    private val sink: LocalExtraSink,
) : ApsApi {

    companion object {
        /**
         * After 30 seconds without an SDK callback, the watchdog fails the request with "timeout".
         */
        private const val REQUEST_TIMEOUT_MS = 30_000L

        // Local extra keys for a successful response and for an error.
        private const val KEY_RESPONSE = "amazon_ad_response"
        private const val KEY_ERROR = "amazon_ad_error"

        /**
         * These method names are passed to completeOp and failOp with the requestId, so the host
         * can pair each result with its call.
         */
        private const val METHOD_BANNER = "aps_request_banner"
        private const val METHOD_VIDEO = "aps_request_video"
    }

    // Set once the SDK has been handed an app id; later initialize() calls are ignored.
    @Volatile
    private var initializeCalled = false

    /** Empty when the SDK cannot report a version. */
    override fun sdkVersion(): String {
        return try {
            AdRegistration.getVersion() ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    override fun initialize(appId: String) {
        if (appId.isEmpty()) return
        // The flag is set only after an Activity is found, so a call made while there is no
        // Activity can succeed when retried.
        if (initializeCalled) return
        val activity = host.activity() ?: return
        initializeCalled = true
        AdRegistration.getInstance(appId, activity)
    }

    override fun isInitialized(): Boolean =
        initializeCalled && AdRegistration.isInitialized()

    override fun requestBanner(requestId: Long, backend: String, adUnitId: String, slotId: String, isLeader: Boolean) {
        // metica is checked before the general argument check, so it reports "unsupported" rather
        // than "invalid_argument".
        if (backend == "metica") {
            fail(METHOD_BANNER, requestId, adUnitId, slotId, "unsupported",
                "APS banner on the metica backend")
            return
        }
        if (backend != "max" || adUnitId.isEmpty() || slotId.isEmpty()) {
            fail(METHOD_BANNER, requestId, adUnitId, slotId, "invalid_argument",
                "backend, ad_unit_id and slot_id are required")
            return
        }
        // For example, isLeader true gives DTBAdSize(728, 90, slotId), and false gives
        // DTBAdSize(320, 50, slotId).
        val (w, h) = if (isLeader) 728 to 90 else 320 to 50
        request(METHOD_BANNER, requestId, backend, "banner", adUnitId, slotId, DTBAdSize(w, h, slotId))
    }

    override fun requestVideo(requestId: Long, backend: String, format: String, adUnitId: String, slotId: String) {
        if ((backend != "max" && backend != "metica") ||
            (format != "interstitial" && format != "rewarded") ||
            adUnitId.isEmpty() || slotId.isEmpty()
        ) {
            fail(METHOD_VIDEO, requestId, adUnitId, slotId, "invalid_argument",
                "backend, format, ad_unit_id and slot_id are required")
            return
        }
        val activity = host.activity() ?: run {
            fail(METHOD_VIDEO, requestId, adUnitId, slotId, "internal", "no Activity")
            return
        }
        // Video is requested at the display's real size.
        val display = Point()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealSize(display)
        // For example, a 1080×2400 real display gives DTBVideo(1080, 2400, slotId).
        request(METHOD_VIDEO, requestId, backend, format, adUnitId, slotId, DTBAdSize.DTBVideo(display.x, display.y, slotId))
    }

    private fun request(method: String, requestId: Long, backend: String, format: String, adUnitId: String, slotId: String, size: DTBAdSize) {
        val activity = host.activity() ?: run {
            fail(method, requestId, adUnitId, slotId, "internal", "no Activity")
            return
        }
        // Both the local flag and the SDK's own report must be true.
        if (!isInitialized()) {
            fail(method, requestId, adUnitId, slotId, "not_initialized",
                "aps_initialize has not completed")
            return
        }

        // Exactly one of the watchdog, the SDK callbacks or the exception path settles the request.
        var done = false
        val watchdog = Runnable {
            if (done) return@Runnable
            done = true
            fail(method, requestId, adUnitId, slotId, "timeout",
                "APS did not answer in time")
        }
        // The watchdog is armed before loadAd, so an SDK that never calls back still settles the
        // request.
        host.uiDelayed(REQUEST_TIMEOUT_MS, watchdog)

        try {
            // The network info is MAX for every request, including metica video requests.
            val adRequest = DTBAdRequest(activity, ApsAdNetworkInfo(ApsAdNetwork.MAX))
            adRequest.setSizes(size)
            adRequest.loadAd(object : DTBAdCallback {
                override fun onSuccess(response: DTBAdResponse) {
                    host.ui {
                        if (done) return@ui
                        done = true
                        // Cancelling the watchdog keeps it from reporting a timeout after a result
                        // has already been delivered.
                        host.cancelUi(watchdog)
                        finish(method, requestId, backend, format, adUnitId, slotId, KEY_RESPONSE, response, null)
                    }
                }
                override fun onFailure(error: AdError) {
                    host.ui {
                        if (done) return@ui
                        done = true
                        host.cancelUi(watchdog)
                        // The error is still attached, then the request is failed as aps_no_bid.
                        finish(method, requestId, backend, format, adUnitId, slotId, KEY_ERROR, error, error)
                    }
                }
            })
        } catch (t: Throwable) {
            // This path catches exceptions thrown synchronously while building the request,
            // setting sizes or calling loadAd.
            host.logE("$method failed: $t")
            if (done) return
            done = true
            host.cancelUi(watchdog)
            fail(method, requestId, adUnitId, slotId, "internal", "$t")
        }
    }

    private fun finish(
        method: String, requestId: Long, backend: String, format: String,
        adUnitId: String, slotId: String, key: String, value: Any, error: AdError?,
    ) {
        // An exception from the sink counts the same as an attach that returned false.
        val delivered = try {
            sink.attach(backend, format, adUnitId, key, value)
        } catch (t: Throwable) {
            host.logE("$method: attaching $key failed: $t")
            false
        }
        if (!delivered) {
            // When the attach fails, the request fails as "sdk_missing", and any APS error is not
            // reported.
            fail(method, requestId, adUnitId, slotId, "sdk_missing", "backend '$backend' is not linked")
            return
        }

        // error is non-null only when finish is called from onFailure. The failure carries the
        // AdError code's ordinal as nativeCode, or 0 when the code is null, and names the attached
        // key.
        if (error != null) {
            fail(
                method, requestId, adUnitId, slotId, "aps_no_bid",
                error.message ?: "", error.code?.ordinal ?: 0, key,
            )
            return
        }
        // On success, "attached" names the response key that was set on the ad unit.
        host.completeOp(method, requestId, Dictionary().apply {
            put("ad_unit_id", adUnitId)
            put("slot_id", slotId)
            put("attached", key)
        })
    }

    private fun fail(
        method: String, requestId: Long,
        adUnitId: String, slotId: String, errorCode: String, message: String,
        nativeCode: Int = 0, attached: String = "",
    ) {
        // attached defaults to "" for failures made before anything was attached.
        host.failOp(method, requestId, errorCode, message, nativeCode, Dictionary().apply {
            put("ad_unit_id", adUnitId)
            put("slot_id", slotId)
            put("attached", attached)
        })
    }
}
