package com.cydanix.alfred.platform

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The emergency close button. Once armed, a big ✕ appears in the top-left
 * corner of the resumed non-main activity after the arm-to-button delay.
 * Tapping it finishes/relaunches per the configured mode and fires
 * [onUserClosed].
 *
 * State is touched on the main thread; [arm]/[disarm] post to it.
 */
class EscapeHatch(
	private val tracker: LifecycleTracker,
	private val closeMode: () -> String,
	private val onUserClosed: () -> Unit,
) {
	companion object {
		const val META_CLOSE_MODE = "com.cydanix.alfred.platform.hatch_close_mode"
		const val MODE_FINISH = "finish"
		const val MODE_RELAUNCH = "relaunch"
		const val MODE_FINISH_THEN_RELAUNCH = "finish_then_relaunch"

		private const val TAG = "AlfredPlatform"
		private const val TICK_MS = 1000L
		// Defence in depth: if a resume/destroy lifecycle event is missed
		// outright, the hatch can never leak a perpetual 1 Hz posting loop.
		private const val MAX_ARMED_SECONDS = 600
		private const val BUTTON_DP = 44
		private const val INSET_DP = 8
		private const val FADE_MS = 250L
		// Delay before the finish_then_relaunch fallback checks whether the
		// main activity came back on its own.
		private const val RELAUNCH_CHECK_MS = 1_000L
		private const val DEBUGGER_PREFIX = "com.applovin.mediation.MaxDebugger"
	}

	private val handler = Handler(Looper.getMainLooper())
	private var countdown: HatchCountdown? = null
	private var tick: Runnable? = null
	private var button: TextView? = null

	/** True between [arm] and [disarm]. */
	@Volatile
	var armed: Boolean = false
		private set

	/**
	 * Callable from any thread. Arm and disarm calls made on one thread are posted in order, so
	 * they take effect on the main thread in that same order.
	 */
	fun arm(delaySeconds: Int) {
		handler.post { armOnMain(delaySeconds) }
	}

	fun disarm() {
		handler.post { disarmOnMain() }
	}

	/**
	 * Destroyed activities nobody paused/stopped first must not leave the ✕
	 * orphaned.
	 */
	fun onActivityDestroyed(activity: Activity) {
		countdown?.onDestroyed(activity)
		// Identity check: a ✕ attached to another activity stays put.
		if (button?.context === activity) removeButton()
	}

	private fun armOnMain(delaySeconds: Int) {
		// Any earlier loop, countdown and ✕ are torn down first, so at most one arm is live.
		disarmOnMain()
		countdown = HatchCountdown(delaySeconds, MAX_ARMED_SECONDS)
		armed = true
		val runnable = object : Runnable {
			override fun run() {
				onTick()
				// Disarm or re-arm replaces tick, so a runnable that is already running sees it is
				// stale and stops re-posting itself instead of running a second 1 Hz loop beside
				// the new one.
				if (tick === this) handler.postDelayed(this, TICK_MS)
			}
		}
		tick = runnable
		handler.postDelayed(runnable, TICK_MS)
	}

	private fun disarmOnMain() {
		tick?.let { handler.removeCallbacks(it) }
		tick = null
		countdown = null
		armed = false
		removeButton()
	}

	private fun onTick() {
		// The tick loop is self-re-arming infrastructure: one malformed state
		// must never let it die. Any failure disarms instead of rethrowing.
		try {
			val countdown = countdown ?: return
			val resumed = tracker.resumedActivity()
			// A prefix match, so every class whose name starts with the debugger's
			// package-qualified name counts.
			val resumedIsDebugger = resumed?.javaClass?.name?.startsWith(DEBUGGER_PREFIX) == true
			when (countdown.onTick(resumed, tracker.mainActivity(), resumedIsDebugger)) {
				HatchCountdown.Tick.NONE -> Unit
				HatchCountdown.Tick.SHOW -> showButton(resumed)
				HatchCountdown.Tick.HIDE -> removeButton()
				HatchCountdown.Tick.EXPIRED -> {
					Log.d(TAG, "hatch: armed too long without a disarm, tearing down")
					disarmOnMain()
				}
			}
		} catch (throwable: Throwable) {
			Log.e(TAG, "hatch: tick failed, disarming", throwable)
			disarmOnMain()
		}
	}

	private fun showButton(activity: Activity?) {
		// SHOW repeats on every tick after the delay. Once a ✕ exists, further SHOWs do nothing.
		if (button != null || activity == null) return
		val decor = activity.window.decorView as ViewGroup
		val density = activity.resources.displayMetrics.density
		// At density 2.0 the button is 88 px and the margin 16 px.
		val size = (BUTTON_DP * density).toInt()
		val margin = (INSET_DP * density).toInt()
		val view = TextView(activity).apply {
			text = "\u2715"
			setTextColor(Color.WHITE)
			textSize = 20f
			gravity = Gravity.CENTER
			background = GradientDrawable().apply {
				shape = GradientDrawable.OVAL
				setColor(Color.argb(0x99, 0, 0, 0))
			}
			setOnClickListener { onCloseTapped() }
		}
		val insets = safeInsets(decor)
		val params = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.LEFT).apply {
			leftMargin = insets[0] + margin
			topMargin = insets[1] + margin
		}
		// Added transparent, then faded in over FADE_MS.
		view.alpha = 0f
		decor.addView(view, params)
		view.animate().alpha(1f).setDuration(FADE_MS).start()
		button = view
	}

	private fun removeButton() {
		val view = button ?: return
		(view.parent as? ViewGroup)?.removeView(view)
		button = null
	}

	private fun onCloseTapped() {
		// Everything here is cleanup: the user already tapped the button, so
		// a failure is logged and onUserClosed still fires.
		try {
			// adActivity is stored untyped, so it is cast back here. It is null if the countdown
			// was reset after the ✕ appeared.
			val activity = countdown?.adActivity as? Activity
			// Order: remove the ✕, apply the close mode, reset the countdown,
			// then fire the callback.
			removeButton()
			val mode = closeMode()
			// RELAUNCH leaves the ad activity alive and only brings the app forward. Every other
			// mode finishes it.
			if (mode != MODE_RELAUNCH) activity?.finish()
			// This clears adActivity now rather than waiting for the destroy callback. The next
			// resumed activity is then counted from zero.
			countdown?.onDestroyed(activity)
			when {
				activity == null -> Unit
				mode == MODE_RELAUNCH -> bringMainToFront(activity)
				// Re-bring the app only if finishing the ad didn't restore the
				// main activity and some activity of ours is still resumed.
				mode == MODE_FINISH_THEN_RELAUNCH ->
					handler.postDelayed({
						if (!tracker.mainResumed && tracker.resumedActivity() != null)
							bringMainToFront(activity)
					}, RELAUNCH_CHECK_MS)
			}
		} catch (throwable: Throwable) {
			Log.e(TAG, "hatch: close failed", throwable)
		}
		// Runs even if the cleanup above threw.
		onUserClosed()
	}

	private fun bringMainToFront(from: Activity) {
		// Starts the package's launch Intent with NEW_TASK | RESET_TASK_IF_NEEDED.
		try {
			val appContext = from.applicationContext
			val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
				?: return
			intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
			)
			appContext.startActivity(intent)
			Log.i(TAG, "hatch: launcher intent sent")
		} catch (throwable: Throwable) {
			Log.e(TAG, "hatch: launcher intent failed", throwable)
		}
	}

	// Windows without root insets fall back to zero insets.
	private fun safeInsets(decor: View): IntArray {
		val insets = decor.rootWindowInsets ?: return intArrayOf(0, 0)
		// API 30+ reads typed insets including the display cutout. Older versions use the
		// deprecated system-window insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			val bars = insets.getInsets(
				WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
			)
			return intArrayOf(bars.left, bars.top)
		}
		@Suppress("DEPRECATION")
		return intArrayOf(insets.systemWindowInsetLeft, insets.systemWindowInsetTop)
	}
}
