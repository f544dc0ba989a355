package com.cydanix.alfred.platform

/**
 * Pure arming bookkeeping for the escape hatch: how long the current pre-root
 * Activity has been the resumed one, and the absolute expiry for the whole
 * arm.
 */
class HatchCountdown(
	private val delaySeconds: Int,
	private val maxArmedSeconds: Int,
) {
	enum class Tick { NONE, HIDE, SHOW, EXPIRED }

	private var presentedSeconds = 0
	private var ticks = 0

	var adActivity: Any? = null
		private set

	fun onTick(resumed: Any?, main: Any?, resumedIsDebugger: Boolean): Tick {
		if (resumed == null) return Tick.HIDE
		// Only ticks with a resumed activity count, and reset() never clears them. With
		// delaySeconds 5 the arm expires on tick 606, about 606 s.
		if (++ticks > delaySeconds + maxArmedSeconds) return Tick.EXPIRED
		// The main activity resuming means the normal flow came back on its
		// own: never show the ✕ over the app, and the grace window restarts.
		if (resumed === main) {
			reset()
			return Tick.HIDE
		}
		// AppLovin Mediation Debugger is a modal overlay the user is actively
		// reading, not a stuck ad - the ✕ is never shown over it.
		if (resumedIsDebugger) return Tick.HIDE
		if (adActivity == null) adActivity = resumed
		// Once one activity is picked, any other non-main activity hides the ✕ without advancing
		// the count until a reset.
		if (resumed !== adActivity) return Tick.HIDE
		presentedSeconds += 1
		return if (presentedSeconds >= delaySeconds) Tick.SHOW else Tick.NONE
	}

	/** The presented activity (or a stand-in) was destroyed by someone else. */
	fun onDestroyed(activity: Any?) {
		if (activity === adActivity) reset()
	}

	private fun reset() {
		presentedSeconds = 0
		adActivity = null
	}
}
