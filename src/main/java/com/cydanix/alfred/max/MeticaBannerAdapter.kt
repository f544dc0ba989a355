/*
 * Wraps one MeticaAdView as a BannerAdapter: each call forwards unchanged to the matching view
 * method, and view returns the ad view itself, so Banners can drive the vendor banner without
 * knowing its type.
 */
package com.cydanix.alfred.max

import android.view.View
import com.metica.ads.MeticaAdView

/** Metica [MeticaAdView] behind the [BannerAdapter]. */
internal class MeticaBannerAdapter(private val adView: MeticaAdView) : BannerAdapter {
    override val view: View get() = adView
    override fun load() = adView.load()
    override fun startAutoRefresh() = adView.startAutoRefresh()
    override fun stopAutoRefresh() = adView.stopAutoRefresh()
    override fun setPlacement(placement: String) = adView.setPlacement(placement)
    override fun setExtraParameter(key: String, value: String) = adView.setExtraParameterForKey(key, value)
    override fun setLocalExtraParameter(key: String, value: Any) = adView.setLocalExtraParameterForKey(key, value)
    override fun destroy() = adView.destroy()
}
