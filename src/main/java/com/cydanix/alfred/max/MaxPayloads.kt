/*
 * Builds the Godot Dictionary payloads that describe a loaded ad, a failed load or a bridge-side
 * error. All three public builders begin with the same backend, format and ad_unit_id keys, so a
 * receiver can route every payload the same way before reading anything else. In adInfo, optional
 * SDK fields are left out entirely when null. In errorInfo and waterfall, several fields fall back
 * to an empty string or 0 instead, so those keys are always present. Waterfall detail is added
 * only when includeWaterfall is true and the SDK supplies one, and the private waterfall builder
 * does the flattening.
 */
package com.cydanix.alfred.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.mediation.MaxNetworkResponseInfo
import org.godotengine.godot.Dictionary

object MaxPayloads {
    fun adInfo(
        format: String,
        adUnitId: String,
        ad: MaxAd,
        includeWaterfall: Boolean,
    ): Dictionary =
        Dictionary().apply {
            put("backend", BACKEND_MAX)
            put("format", format)
            put("ad_unit_id", adUnitId)
            ad.format?.label?.let { put("vendor_ad_format", it) }
            ad.networkName?.let { put("network_name", it) }
            ad.networkPlacement?.let { put("network_placement", it) }
            ad.placement?.let { put("placement", it) }
            ad.creativeId?.let { put("creative_id", it) }
            put("revenue", ad.revenue)
            ad.revenuePrecision?.let { put("revenue_precision", it) }
            put("latency_ms", ad.requestLatencyMillis)
            ad.dspName?.let { put("dsp_name", it) }
            if (includeWaterfall) {
                ad.waterfall?.let { put("waterfall", waterfall(it)) }
            }
        }

    fun errorInfo(
        format: String,
        adUnitId: String,
        error: MaxError,
        includeWaterfall: Boolean,
    ): Dictionary =
        Dictionary().apply {
            put("backend", BACKEND_MAX)
            put("format", format)
            put("ad_unit_id", adUnitId)
            // error_code holds whatever MaxErrors.fromNativeCode returns for the raw code, while
            // native_code keeps the raw SDK code, so the receiver gets both forms.
            put("error_code", MaxErrors.fromNativeCode(error.code))
            put("native_code", error.code)
            // Unlike the optional fields, error_message is always present and is empty when the
            // SDK gives no message.
            put("error_message", error.message ?: "")
            error.adLoadFailureInfo?.let { put("ad_load_failure_info", it) }
            put("mediated_network_error_code", error.mediatedNetworkErrorCode)
            error.mediatedNetworkErrorMessage?.let { put("mediated_network_error_message", it) }
            put("latency_ms", error.requestLatencyMillis)
            if (includeWaterfall) {
                error.waterfall?.let { put("waterfall", waterfall(it)) }
            }
        }

    /**
     * Uses the same six leading keys as errorInfo, so listeners can parse SDK and bridge errors
     * alike. The backend value is passed in rather than fixed, and nativeCode is 0 when there is
     * no SDK code.
     */
    fun bridgeError(
        backend: String,
        format: String,
        adUnitId: String,
        errorCode: String,
        message: String,
        nativeCode: Int = 0,
    ): Dictionary =
        Dictionary().apply {
            put("backend", backend)
            put("format", format)
            put("ad_unit_id", adUnitId)
            put("error_code", errorCode)
            put("native_code", nativeCode)
            put("error_message", message)
        }

    /**
     * Turns the waterfall into a dictionary whose network_responses entry holds one dictionary per
     * response, kept in the SDK's order.
     */
    private fun waterfall(info: MaxAdWaterfallInfo): Dictionary =
        Dictionary().apply {
            put("name", info.name ?: "")
            put("test_name", info.testName ?: "")
            put("latency_ms", info.latencyMillis)
            val responses = ArrayList<Any>()
            // When networkResponses is null, the loop is skipped and network_responses becomes an
            // empty array rather than a missing key.
            info.networkResponses?.forEach { response ->
                responses.add(
                    Dictionary().apply {
                        // A null mediated network turns every network field below into an empty
                        // string.
                        val network: MaxMediatedNetworkInfo? = response.mediatedNetwork
                        put("network_name", network?.name ?: "")
                        put("adapter_class_name", network?.adapterClassName ?: "")
                        put("adapter_version", network?.adapterVersion ?: "")
                        put("sdk_version", network?.sdkVersion ?: "")
                        put("is_bidding", response.isBidding)
                        put("latency_ms", response.latencyMillis)
                        put(
                            "ad_load_state",
                            when (response.adLoadState) {
                                MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> "ad_loaded"
                                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> "failed_to_load"
                                else -> "ad_load_not_attempted"
                            },
                        )
                        // A response with no error reports code 0 and an empty message.
                        put("error_code", response.error?.code ?: 0)
                        put("error_message", response.error?.message ?: "")
                    },
                )
            }
            // The list is converted to a typed array before being stored.
            put("network_responses", responses.toTypedArray())
        }
}
