package com.cydanix.alfred.example

import android.app.Activity
import android.app.Service
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Does Godot's part for the plugins under Robolectric: builds the host Activity and the Godot
 * stand-in, creates every plugin named by `org.godotengine.plugin.v2.*` meta-data, forwards
 * the Activity's life cycle, calls `@UsedByGodot` methods and prints every signal.
 */
class GodotHost(private val controller: ActivityController<out Activity>) {
	companion object {
		const val PLUGIN_META_PREFIX = "org.godotengine.plugin.v2."

		/** Builds the host Activity, launched by [intent] when given; it is started once the plugins exist. */
		fun start(intent: Intent? = null): GodotHost =
			GodotHost(Robolectric.buildActivity(Activity::class.java, intent).create())

		/** An intent whose extras are the JSON object [json] (strings, Long or Double numbers, booleans). */
		fun intent(json: String): Intent = Intent().also { i ->
			val o = JSONObject(json)
			o.keys().forEach { k ->
				when (val v = o.get(k)) {
					is String -> i.putExtra(k, v)
					is Double -> i.putExtra(k, v)
					is Number -> i.putExtra(k, v.toLong())
					is Boolean -> i.putExtra(k, v)
				}
			}
		}
	}

	class Event(val plugin: String, val name: String, val payload: Dictionary)

	val activity: Activity = controller.get()
	val godot = Godot(activity)
	private val recorded = mutableListOf<Event>()

	/** Where printed lines go; silent by default. */
	var out: (String) -> Unit = {}

	/** The plugins by name, created as Godot creates them: from the manifest's meta-data. */
	val plugins: Map<String, GodotPlugin>

	init {
		godot.setSignalListener { plugin, signal, args ->
			if (signal == "event") {
				val payload = args[1] as Dictionary
				synchronized(recorded) { recorded.add(Event(plugin, args[0] as String, payload)) }
				out("$plugin event ${args[0]} ${json(payload)}")
			}
		}
		val meta = activity.packageManager
			.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
		plugins = meta.keySet().filter { it.startsWith(PLUGIN_META_PREFIX) }.sorted().associate { key ->
			val plugin = Class.forName(meta.getString(key)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
			plugin.pluginName to plugin
		}
		plugins.values.forEach { it.onMainCreate(activity) }
		// As in Godot, the plugins exist before the Activity starts and resumes.
		controller.start().postCreate(null).resume().visible().topActivityResumed(true)
		plugins.values.forEach { it.onMainResume() }
		idle()
	}

	/** An Activity of another SDK shown over the host one (`foreign` line). */
	var foreign: Activity? = null

	/** The events recorded so far, all or those named [name]. */
	fun events(name: String? = null): List<Event> =
		synchronized(recorded) { recorded.filter { name == null || it.name == name } }

	/** The payload of the last event named [name], or null. */
	fun last(name: String): Dictionary? = events(name).lastOrNull()?.payload

	/** Runs the main looper's due tasks. */
	fun idle() = shadowOf(Looper.getMainLooper()).idle()

	/** Lets [ms] pass: the main looper's clock and real time for worker threads. */
	fun advance(ms: Long) {
		var left = ms
		while (left > 0) {
			val step = minOf(left, 10L)
			Thread.sleep(step)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
			left -= step
		}
	}

	/** Calls the `@UsedByGodot` method [method] of [plugin] with JSON-like [args], as Godot does. */
	fun call(plugin: String, method: String, vararg args: Any?): Any? {
		val target = plugins[plugin] ?: error("no plugin $plugin")
		val m = target.javaClass.methods.firstOrNull {
			it.name == method && it.isAnnotationPresent(UsedByGodot::class.java) && it.parameterCount == args.size
		} ?: error("no method $plugin.$method/${args.size}")
		val converted = m.parameterTypes.mapIndexed { i, type -> convert(args[i], type) }
		val result = m.invoke(target, *converted.toTypedArray())
		return if (m.returnType == Void.TYPE || m.returnType == Unit::class.java) Unit else result
	}

	/** Runs one line of a calls file (see README). */
	fun line(text: String) {
		val line = text.trim().replace("\$DATA", activity.dataDir.path).replace("\$EXTERNAL", activity.getExternalFilesDir(null)!!.path)
		if (line.isEmpty() || line.startsWith("#")) return
		val words = line.split(Regex("\\s+"), limit = 3)
		when (words[0]) {
			"wait" -> advance(words[1].toLong())
			"file" -> File(words[1]).apply { parentFile!!.mkdirs() }.writeText(words.getOrElse(2) { "" })
			"pause" -> { controller.pause(); plugins.values.forEach { it.onMainPause() } }
			"resume" -> { controller.resume(); plugins.values.forEach { it.onMainResume() } }
			"destroy" -> { plugins.values.forEach { it.onMainDestroy() }; controller.pause().stop().destroy() }
			"intent" -> activity.intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(words[1]))
			"service" -> {
				// The system starts the app's service that declares the action, with that intent.
				val intent = intent(words.getOrElse(2) { "{}" }).setAction(words[1]).setPackage(activity.packageName)
				val name = activity.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
				Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
			}
			"tap" -> activity.intent = shadowOf(activity.getSystemService(NotificationManager::class.java).activeNotifications
				.first { it.id == words[1].toInt() }.notification.contentIntent).savedIntent
			"alarm" -> shadowOf(activity.getSystemService(AlarmManager::class.java)).run { fireAlarm(peekNextScheduledAlarm()!!) }
			"network" -> activity.getSystemService(ConnectivityManager::class.java).let { cm ->
				val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(words[1].toInt()) }
				shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
			}
			"boot" -> activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
			"foreign" -> { line("pause"); foreign = Robolectric.buildActivity(Activity::class.java).setup().get() }
			"click", "type" -> {
				val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, foreign?.window?.decorView)
				val text = line.substringAfter(' ')
				val view = roots.firstNotNullOf { find(it) { v -> if (words[0] == "type") v is EditText else (v as? TextView)?.text?.toString() == text } } as TextView
				if (words[0] == "type") view.text = text else if (view.isEnabled) view.performClick() else out("$text is not enabled")
			}
			"activity_result" -> plugins.values.forEach {
				it.onMainActivityResult(words[1].toInt(), words[2].toInt(), null)
			}
			"permissions_result" -> {
				val (permission, granted) = words[2].split(Regex("\\s+"))
				if (granted.toBoolean()) shadowOf(activity.application).grantPermissions(permission)
				val result = if (granted.toBoolean()) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
				plugins.values.forEach {
					it.onMainRequestPermissionsResult(words[1].toInt(), arrayOf(permission), intArrayOf(result))
				}
			}
			else -> {
				val array = JSONArray("[" + words.getOrElse(2) { "" } + "]")
				val args = Array(array.length()) { fromJson(array.get(it)) }
				val result = call(words[0], words[1], *args)
				if (result != Unit) out("${words[0]} ${words[1]} -> ${json(result)}")
			}
		}
		idle()
	}

	private fun find(v: View, match: (View) -> Boolean): View? =
		if (match(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

	private fun fromJson(v: Any?): Any? = when (v) {
		JSONObject.NULL -> null
		is JSONObject -> Dictionary().also { d -> v.keys().forEach { d[it] = fromJson(v.get(it)) } }
		is JSONArray -> Array(v.length()) { fromJson(v.get(it)) }
		is Int -> v.toLong()
		else -> v
	}

	private fun convert(v: Any?, type: Class<*>): Any? = when {
		v is Number && (type == Int::class.java || type == Integer::class.java) -> v.toInt()
		v is Number && (type == Long::class.java || type == java.lang.Long::class.java) -> v.toLong()
		v is Number && (type == Float::class.java || type == java.lang.Float::class.java) -> v.toFloat()
		v is Number && (type == Double::class.java || type == java.lang.Double::class.java) -> v.toDouble()
		v is Array<*> && type == Array<String>::class.java -> Array(v.size) { v[it] as String }
		v is String && type == ByteArray::class.java -> v.toByteArray()
		v is Map<*, *> && v !is Dictionary -> Dictionary().also { d -> v.forEach { (k, x) -> d[k as String] = x } }
		else -> v
	}

	/** Godot values as JSON text; dictionary keys sorted. */
	fun json(v: Any?): String = toJson(v).let { if (it is String) JSONObject.quote(it) else it.toString() }

	private fun toJson(v: Any?): Any = when (v) {
		null -> JSONObject.NULL
		is Map<*, *> -> JSONObject().also { o -> v.keys.map { it.toString() }.sorted().forEach { o.put(it, toJson(v[it])) } }
		is ByteArray -> String(v)
		is Array<*> -> JSONArray(v.map { toJson(it) })
		is Collection<*> -> JSONArray(v.map { toJson(it) })
		is IntArray -> JSONArray(v.toList())
		is LongArray -> JSONArray(v.toList())
		else -> v
	}
}
