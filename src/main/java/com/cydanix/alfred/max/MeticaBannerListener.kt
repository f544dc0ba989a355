/*
 * Turns a Metica banner's load, failure, click and revenue callbacks into banner_* host events,
 * with payloads from the backend's adInfo and errorInfo under the format "banner". Each callback
 * first checks banner.destroyed and drops the event when it is set, so a destroyed banner emits
 * nothing more. Only revenue events pass the extra true flag to emit.
 */
package com.cydanix.alfred.max

import com.metica.ads.MeticaAd
import com.metica.ads.MeticaAdError
import com.metica.ads.MeticaAdsAdViewCallback

/**
 * Metica banner listener: forwards banner events to the host until the banner is destroyed.
 */
internal class MeticaBannerListener(
    private val banner: Banners.Banner,
    private val backend: MeticaBackend,
    private val adUnitId: String,
) : MeticaAdsAdViewCallback {

    override fun onAdLoadSuccess(ad: MeticaAd) {
        if (banner.destroyed) return
        backend.host.emit("banner_loaded", backend.adInfo("banner", adUnitId, ad))
    }

    override fun onAdLoadFailed(error: MeticaAdError) {
        if (banner.destroyed) return
        backend.host.emit("banner_load_failed", backend.errorInfo("banner", adUnitId, error))
    }

    override fun onAdClicked(ad: MeticaAd) {
        if (banner.destroyed) return
        backend.host.emit("banner_clicked", backend.adInfo("banner", adUnitId, ad))
    }

    override fun onAdRevenuePaid(ad: MeticaAd) {
        if (banner.destroyed) return
        backend.host.emit("banner_revenue_paid", backend.adInfo("banner", adUnitId, ad), true)
    }
}
