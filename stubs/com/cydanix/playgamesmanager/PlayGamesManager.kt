// Stand-in for the Play Games sign-in and cloud-save library (a sign-in service, not rebuilt):
// signs in at once and keeps saved strings in the app's private storage.
package com.cydanix.playgamesmanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class PlayGamesManager(activity: Activity) {
	private val store = activity.applicationContext.getSharedPreferences("playgamesmanager.cloud", Context.MODE_PRIVATE)
	private val main = Handler(Looper.getMainLooper())

	@Volatile
	private var signedIn = false

	/** Signs in; answers 0 (success). */
	fun authenticate(cb: (Int) -> Unit) {
		signedIn = true
		main.post { cb(0) }
	}

	/** Answers 0 once [authenticate] ran, else 1 (not_authenticated). */
	fun isAuthenticated(cb: (Int) -> Unit) {
		val result = if (signedIn) 0 else 1
		main.post { cb(result) }
	}

	fun loadStringFromCloud(key: String, cb: (String?, Int, String?) -> Unit) {
		val value = store.getString(key, null)
		main.post {
			if (value != null) cb(value, 0, null) else cb(null, 4, "no saved data for key $key")
		}
	}

	fun saveStringToCloud(key: String, value: String, cb: (Int, String?) -> Unit) {
		val ok = store.edit().putString(key, value).commit()
		main.post { if (ok) cb(0, null) else cb(4, "could not save key $key") }
	}
}
