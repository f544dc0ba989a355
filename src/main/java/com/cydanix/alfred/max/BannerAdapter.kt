package com.cydanix.alfred.max

import android.view.View

/**
 * Banner operations a backend wraps. getView may return null.
 */
internal interface BannerAdapter {
    fun load()
    fun startAutoRefresh()
    fun stopAutoRefresh()

    fun setExtraParameter(key: String, value: String)
    fun setLocalExtraParameter(key: String, value: Any?)
    fun setPlacement(placement: String)

    fun getView(): View?

    fun destroy()
}
