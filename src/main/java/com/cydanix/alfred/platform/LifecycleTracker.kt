package com.cydanix.alfred.platform

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import java.lang.ref.WeakReference
import org.godotengine.godot.Dictionary

/**
 * Tracks the Activity lifecycle of the head app and turns it into facts:
 * is the app foreground, which Activity is resumed, and is the MAIN activity
 * resumed (the "safe" state).
 */
class LifecycleTracker(
	private val emit: (name: String, data: Dictionary) -> Unit,
) : Application.ActivityLifecycleCallbacks {

	/**
	 * Weak references keep the tracker from holding destroyed activities alive.
	 */
	private var main: WeakReference<Activity?> = WeakReference(null)
	private var resumed: WeakReference<Activity?> = WeakReference(null)
	@Volatile private var topClass: String = ""
	// Started activities, by identity. More than one is normal (main + ad).
	private val started = HashSet<Int>()
	private var registered = false

	@Volatile var mainResumed: Boolean = false
		private set

	@Volatile var foreground: Boolean = false
		private set

	/** The currently resumed Activity, if any. */
	fun resumedActivity(): Activity? = resumed.get()

	fun mainActivity(): Activity? = main.get()

	/** Fired when an Activity is destroyed. */
	var onDestroyed: ((Activity) -> Unit)? = null

	/** Records the main activity; the lifecycle callbacks are registered only once. */
	fun register(activity: Activity) {
		main = WeakReference(activity)
		// A later call with a new main activity updates the reference. Registering again would
		// duplicate every lifecycle event.
		if (registered) return
		registered = true
		activity.application.registerActivityLifecycleCallbacks(this)
	}

	/** Full readable state. */
	fun state(): Dictionary {
		val top = topClass
		return Dictionary().apply {
			// Main resumed counts as active, another activity of ours started counts as inactive,
			// and otherwise the state is background.
			this["app_state"] = when {
				mainResumed -> "active"
				foreground -> "inactive"
				else -> "background"
			}
			// A resumed non-main activity means something is presented on top
			// of the app without leaving it.
			this["presented_over_root"] = top.isNotEmpty()
			this["top_class"] = top
			this["elapsed_realtime_ms"] = SystemClock.elapsedRealtime()
		}
	}

	private fun isMain(a: Activity) = a === main.get()

	private fun markStarted(a: Activity) {
		// Keys are identity hashes, and a repeated add is ignored. Start plus resume of one
		// activity counts once, and foreground flips only on the empty-to-one transition.
		if (started.add(System.identityHashCode(a))) {
			if (started.size == 1) {
				foreground = true
				emitForeground(true)
			}
		}
	}

	private fun emitForeground(value: Boolean) {
		emit("app_foreground_changed", Dictionary().apply {
			this["foreground"] = value
			this["elapsed_realtime_ms"] = SystemClock.elapsedRealtime()
			this["unix_ms"] = System.currentTimeMillis()
		})
	}

	private fun activityPayload(a: Activity) = Dictionary().apply {
		this["is_main"] = isMain(a)
		this["class_name"] = a.javaClass.name
		this["elapsed_realtime_ms"] = SystemClock.elapsedRealtime()
	}

	override fun onActivityStarted(a: Activity) = markStarted(a)

	override fun onActivityResumed(a: Activity) {
		// The activity passed to register may already be started before callbacks exist. Recording
		// it on resume covers that.
		markStarted(a)
		resumed = WeakReference(a)
		if (isMain(a)) {
			mainResumed = true
			topClass = ""
		} else {
			topClass = a.javaClass.name
		}
		emit("activity_resumed", activityPayload(a))
	}

	override fun onActivityPaused(a: Activity) {
		if (resumed.get() === a) {
			resumed = WeakReference(null)
			// Main resuming already cleared topClass. Only a paused non-main top activity needs
			// clearing.
			if (!isMain(a)) topClass = ""
		}
		// Cleared whenever main pauses, even if another activity has since replaced the resumed
		// reference.
		if (isMain(a)) mainResumed = false
		emit("activity_paused", activityPayload(a))
	}

	override fun onActivityStopped(a: Activity) {
		// A stop arriving while nothing is recorded must not emit a second background event.
		val wasEmpty = started.isEmpty()
		started.remove(System.identityHashCode(a))
		emit("activity_stopped", activityPayload(a).apply {
			this["other_own_activity_resumed"] =
				(resumed.get()?.let { it !== a } ?: false)
		})
		if (!wasEmpty && started.isEmpty()) {
			foreground = false
			emitForeground(false)
		}
	}

	override fun onActivityDestroyed(a: Activity) {
		// Destroyed without a stopped: keep the foreground accounting
		// consistent and drop the resumed reference.
		if (started.remove(System.identityHashCode(a))) {
			if (started.isEmpty()) {
				foreground = false
				emitForeground(false)
			}
		}
		if (resumed.get() === a) {
			resumed = WeakReference(null)
			if (!isMain(a)) topClass = ""
		}
		onDestroyed?.invoke(a)
	}

	override fun onActivityCreated(a: Activity, state: Bundle?) = Unit
	override fun onActivitySaveInstanceState(a: Activity, out: Bundle) = Unit
}
