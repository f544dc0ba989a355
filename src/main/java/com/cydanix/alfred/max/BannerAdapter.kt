package com.cydanix.alfred.max

import android.view.View

/**
 * Banner operations a backend wraps; view is the SDK view put into the banner container.
 */
interface BannerAdapter {
    fun load()
    fun startAutoRefresh()
    fun stopAutoRefresh()

    fun setExtraParameter(key: String, value: String)
    fun setLocalExtraParameter(key: String, value: Any)
    fun setPlacement(placement: String)

    val view: View

    fun destroy()
}
