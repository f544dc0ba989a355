package com.cydanix.alfred.admob

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.cydanix.alfred.example.GodotHost
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.godotengine.godot.Dictionary
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

internal const val P = "AlfredAdmob"
internal const val UNIT = "ca-app-pub-1111111111111111/2222222222"
internal const val ADMOB_SOURCE = RotatingBanner.ADMOB_NETWORK

/** How long the stand-in network takes to load an ad, and a full-screen ad plays. */
internal const val LOAD_MS = 500L
internal const val PLAY_MS = 5_000L

internal fun dict(vararg entries: Pair<String, Any?>) = Dictionary().apply { entries.forEach { put(it.first, it.second) } }

/** Lets [ms] pass on the main looper's clock (no real sleep). */
internal fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits, in real time too, for the plugin's SDK thread to report [done]. */
internal fun GodotHost.waitFor(done: () -> Boolean) {
    repeat(500) {
        if (done()) return
        advance(10)
    }
    fail("timed out")
}

/** The host with the plugin attached (events flow) and, if [ready], the SDK initialized. */
internal fun admobHost(ready: Boolean = true): GodotHost {
    val host = GodotHost.start()
    host.call(P, "attach", Dictionary())
    if (ready) {
        host.call(P, "initialize", 100, Dictionary())
        host.waitFor { host.last("sdk_initialized") != null }
    }
    return host
}

/** Calls [method] of the plugin and runs the main looper's due tasks. */
internal fun GodotHost.admob(method: String, vararg args: Any?): Any? = call(P, method, *args).also { idle() }

/** The banner slots of [unit] in the Activity's window. */
internal fun GodotHost.adViews(unit: String): List<AdView> {
    val found = ArrayList<AdView>()
    fun walk(v: View) {
        if (v is AdView && v.adUnitId == unit) found.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return found
}

/** The slot of [unit] on screen, if any. */
internal fun GodotHost.shown(unit: String): AdView? = adViews(unit).singleOrNull { it.visibility == View.VISIBLE }
