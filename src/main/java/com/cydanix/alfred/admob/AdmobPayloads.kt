package com.cydanix.alfred.admob

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.ResponseInfo
import org.godotengine.godot.Dictionary

/**
 * Builds the response-info blob and the per-ad-format base payload shared by the
 * non-banner formats.
 */
internal object AdmobPayloads {

    /**
     * One adapter's response-info block: network names, latency and, when the adapter
     * reported an error, its native `error_code`/`error_message`.
     */
    private fun source(info: AdapterResponseInfo): Dictionary {
        val d = Dictionary()
        d["ad_source_name"] = info.adSourceName
        d["ad_source_id"] = info.adSourceId
        d["ad_source_instance_name"] = info.adSourceInstanceName
        d["ad_source_instance_id"] = info.adSourceInstanceId
        d["adapter_class_name"] = info.adapterClassName
        d["latency_ms"] = info.latencyMillis
        // Error keys appear only when the adapter reported an error, so their absence marks an
        // adapter without one.
        info.getAdError()?.let { adError ->
            d["error_code"] = adError.getCode()
            d["error_message"] = adError.getMessage()
        }
        return d
    }

    /**
     * Full mediation breakdown: the loaded adapter ([ResponseInfo.getLoadedAdapterResponseInfo])
     * plus every adapter attempted ([ResponseInfo.getAdapterResponses]).
     * Null when no response info is available.
     */
    fun response(info: ResponseInfo?): Dictionary? {
        if (info == null) return null
        val d = Dictionary()
        // A missing response id becomes an empty string, so the key is always present.
        d["response_id"] = info.getResponseId() ?: ""
        info.getLoadedAdapterResponseInfo()?.let { d["loaded"] = source(it) }
        // An empty adapter list still yields an empty array under adapters rather than a missing
        // key.
        val adapters: Array<Any> = info.getAdapterResponses().map { source(it) }.toTypedArray()
        d["adapters"] = adapters
        return d
    }

    /** `{format, ad_unit_id[, response]}` — the envelope shared by every non-banner format. */
    fun event(format: String, adUnitId: String, response: ResponseInfo? = null): Dictionary {
        val d = Dictionary()
        d["format"] = format
        d["ad_unit_id"] = adUnitId
        // The response key is omitted entirely when there is no response info.
        response(response)?.let { d["response"] = it }
        return d
    }

    /** Stamps the stable code, native code and message onto [d]; returns it for chaining. */
    fun error(d: Dictionary, errorCode: String, nativeCode: Int, message: String): Dictionary {
        // error_code holds the stable AdmobErrors string here, unlike the native integer
        // error_code inside adapter blocks.
        d["error_code"] = errorCode
        d["native_code"] = nativeCode
        d["error_message"] = message
        return d
    }

    /** Stamps the impression-level revenue (micros) from an [AdValue] onto [d]. */
    fun paid(d: Dictionary, value: AdValue): Dictionary {
        // Revenue stays in micros: 1500000 means 1.5 units of currency_code.
        d["value_micros"] = value.getValueMicros()
        d["currency_code"] = value.getCurrencyCode()
        d["precision"] = value.getPrecisionType()
        return d
    }
}
