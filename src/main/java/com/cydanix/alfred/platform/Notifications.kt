package com.cydanix.alfred.platform

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/**
 * Local notifications: entries are stored in SharedPreferences keyed by id,
 * armed as AlarmManager broadcasts to [NotificationReceiver], and posted when
 * they fire. Fired ids are passed on to [onFired].
 */
internal object Notifications {
    const val TAG = "AlfredPlatform"

    /**
     * Entries are keyed by the decimal id and hold the JSON from Record.toJson.
     */
    const val PREFS = "alfred_platform_notifications"
    // Name of the config(...) SharedPreferences store.
    const val PREFS_CONFIG = "alfred_platform_config"

    // Config key for the configured channel id.
    const val KEY_CHANNEL_ID = "notif_channel_id"

    // Config key for the small icon's drawable name, resolved at post time.
    const val KEY_SMALL_ICON = "notif_small_icon"

    // Config key for the large icon's drawable name, resolved at post time.
    const val KEY_LARGE_ICON = "notif_large_icon"

    // Config key flagging whether the notification permission was requested.
    const val KEY_PERMISSION_REQUESTED = "notif_permission_requested"

    // Defaults for the channel and the icon drawable names.
    const val DEFAULT_CHANNEL_ID = "fugo_channel"
    const val DEFAULT_CHANNEL_NAME = "Fugo Notification"
    const val DEFAULT_CHANNEL_DESCRIPTION = "Channel For Fugo Games"
    const val DEFAULT_SMALL_ICON = "noti_small"
    const val DEFAULT_LARGE_ICON = "noti_large"

    /**
     * Extras on the launch intent a tapped notification opens the app with.
     */
    const val EXTRA_NOTIF_ID = "com.cydanix.alfred.platform.notif_id"
    const val EXTRA_NOTIF_DATA = "com.cydanix.alfred.platform.notif_data"

    /**
     * The only extra on the alarm broadcast; NotificationReceiver reads the id from it.
     */
    const val EXTRA_ALARM_ID = "id"

    /**
     * 86,400,000 ms, so a 7-day interval is 604,800,000 ms.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    // Vibration pattern in ms (delay, on, off, on) for channels and notifications.
    val VIBRATION_PATTERN = longArrayOf(0, 20, 20, 80)

    // Stores of the Unity notifications package, cleared by cancelAllLegacy:
    // a string set of scheduled ids plus one payload prefs file per id.
    private const val UNITY_IDS_PREFS = "UNITY_STORED_NOTIFICATION_IDS"
    private const val UNITY_IDS_KEY = "UNITY_NOTIFICATION_IDS"
    private const val UNITY_DATA_PREFS_PREFIX = "u_notification_data_"
    private const val UNITY_RECEIVER_CLASS =
        "com.unity.androidnotifications.UnityNotificationManager"

    // Invoked with the id and data of each fired notification after it is posted.
    @Volatile
    var onFired: ((id: Int, data: String) -> Unit)? = null

    /** The config SharedPreferences store. */
    fun config(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE)

    /** One stored schedule entry, persisted as JSON. */
    class Record(
        val id: Int,
        val title: String,
        val body: String,
        val fireAtUnixMs: Long,
        val repeatIntervalDays: Int,
        val data: String,
        val bigPicturePath: String,
        val channelId: String,
    ) {
        // Keys must match those read in fromJson.
        fun toJson(): String =
            JSONObject()
                .put("id", id)
                .put("title", title)
                .put("body", body)
                .put("fire_at_unix_ms", fireAtUnixMs)
                .put("repeat_interval_days", repeatIntervalDays)
                .put("data", data)
                .put("big_picture_path", bigPicturePath)
                .put("channel_id", channelId)
                .toString()

        companion object {
            // id and fire_at_unix_ms are required because getInt and getLong throw when they are
            // missing. Other fields default to an empty string or 0, and the channel defaults to
            // DEFAULT_CHANNEL_ID.
            fun fromJson(text: String): Record? = try {
                val payload = JSONObject(text)
                Record(
                    id = payload.getInt("id"),
                    title = payload.optString("title"),
                    body = payload.optString("body"),
                    fireAtUnixMs = payload.getLong("fire_at_unix_ms"),
                    repeatIntervalDays = payload.optInt("repeat_interval_days"),
                    data = payload.optString("data"),
                    bigPicturePath = payload.optString("big_picture_path"),
                    channelId = payload.optString("channel_id", DEFAULT_CHANNEL_ID),
                )
            } catch (_: Throwable) {
                // Any parse failure gives null, so callers skip the row.
                null
            }
        }
    }

    private fun store(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** All stored entries; unreadable rows are skipped. */
    fun records(context: Context): List<Record> =
        store(context).all.values.mapNotNull { (it as? String)?.let(Record::fromJson) }

    /**
     * Stores [id] as the configured channel id and creates the channel if it
     * does not exist yet; an existing channel is left as it is.
     */
    fun setupChannel(
        context: Context,
        id: String,
        name: String,
        description: String,
    ) {
        // The id is stored even when the channel already exists.
        config(context).edit().putString(KEY_CHANNEL_ID, id).apply()

        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Name, description and the settings below apply only when the channel is first created.
        // Later calls change nothing on an existing channel.
        if (manager.getNotificationChannel(id) != null) return
        val channel = NotificationChannel(
            id,
            name,
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = description
        channel.enableVibration(true)
        channel.vibrationPattern = VIBRATION_PATTERN
        channel.enableLights(true)
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        channel.setShowBadge(true)
        manager.createNotificationChannel(channel)
    }

    /**
     * The request code is the id and the intent carries no other varying data. The receiver
     * component plus the id therefore identify one alarm, and the same id always maps to the same
     * PendingIntent.
     */
    private fun alarmIntent(context: Context, id: Int, extraFlags: Int): PendingIntent? {
        val intent = Intent(context, NotificationReceiver::class.java)
            .putExtra(EXTRA_ALARM_ID, id)
        return PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or extraFlags,
        )
    }

    /** Store the entry, then arm it. The id doubles as the request code, so
     * re-schedules replace the alarm. */
    fun schedule(context: Context, record: Record) {
        // Stored before arming, so fire() finds the entry whenever the alarm goes off.
        store(context).edit().putString(record.id.toString(), record.toJson()).apply()
        arm(context, record, record.fireAtUnixMs)
    }

    private fun arm(context: Context, record: Record, fireAt: Long) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent for this id.
        val intent = alarmIntent(context, record.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        if (record.repeatIntervalDays > 0) {
            // Repeats are inexact and may drift. The Int-by-Long product is a Long, so large day
            // counts do not overflow.
            alarms.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                fireAt,
                record.repeatIntervalDays * DAY_MS,
                intent,
            )
        } else {
            // A one-shot alarm may also fire in Doze.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, intent)
        }
    }

    /**
     * The firing path: re-read the entry (a cancelled one is gone), drop it
     * unless it repeats, post, then pass id and data to [onFired].
     */
    fun fire(context: Context, id: Int) {
        val store = store(context)
        // A missing or unreadable entry means a cancelled notification, so nothing is posted.
        val record = store.getString(id.toString(), null)?.let(Record::fromJson) ?: return
        // One-shots are removed before posting so rearmAll cannot arm them again. Repeating
        // entries stay.
        if (record.repeatIntervalDays <= 0) store.edit().remove(id.toString()).apply()
        post(context, record)
        try {
            // A throwing callback is logged and does not escape into the receiver.
            onFired?.invoke(record.id, record.data)
        } catch (throwable: Throwable) {
            Log.e(TAG, "notif: foreground callback failed", throwable)
        }
    }

    /**
     * Resolve a drawable resource ID by name. Returns 0 for an empty name or
     * when no such drawable exists.
     */
    private fun drawableId(context: Context, resName: String): Int {
        // getIdentifier also returns 0 when no drawable has this name.
        if (resName.isEmpty()) return 0
        return context.resources.getIdentifier(resName, "drawable", context.packageName)
    }

    /**
     * Builds and shows the notification: icons from the config store, big
     * picture or big text style, and a tap intent that opens the app with the
     * record's id and data.
     */
    private fun post(context: Context, record: Record) {
        val prefs = config(context)

        // Small icon: configured drawable, else the app icon, else a system icon.
        val smallResName = prefs.getString(KEY_SMALL_ICON, DEFAULT_SMALL_ICON)
            ?: DEFAULT_SMALL_ICON
        var smallIconId = drawableId(context, smallResName)
        if (smallIconId == 0) smallIconId = context.applicationInfo.icon
        if (smallIconId == 0) smallIconId = android.R.drawable.ic_dialog_info

        // The channel comes from the record, not the config store.
        val builder = NotificationCompat.Builder(context, record.channelId)
            .setSmallIcon(smallIconId)
            .setContentTitle(record.title)
            .setContentText(record.body)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(VIBRATION_PATTERN)

        // Large icon only if the drawable resolves and decodes.
        val largeResName = prefs.getString(KEY_LARGE_ICON, DEFAULT_LARGE_ICON)
            ?: DEFAULT_LARGE_ICON
        val largeIconId = drawableId(context, largeResName)
        if (largeIconId != 0) {
            val largeBitmap = android.graphics.BitmapFactory.decodeResource(
                context.resources,
                largeIconId,
            )
            if (largeBitmap != null) {
                builder.setLargeIcon(largeBitmap)
            }
        }

        // A missing or undecodable file falls back to big text.
        val big = if (record.bigPicturePath.isEmpty()) {
            null
        } else {
            android.graphics.BitmapFactory.decodeFile(record.bigPicturePath)
        }
        if (big != null) {
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(big)
                    .setSummaryText(record.body),
            )
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(record.body))
        }

        // This is null when the app has no launcher activity, and then the notification has no tap
        // action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launch != null) {
            launch
                .putExtra(EXTRA_NOTIF_ID, record.id)
                .putExtra(EXTRA_NOTIF_DATA, record.data)
            // Using the id as the request code gives each id its own PendingIntent. A later post
            // for the same id replaces its extras.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    record.id,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with the same id replaces a shown notification. A failure is logged and
            // fire() still calls onFired.
            manager.notify(record.id, builder.build())
        } catch (t: Throwable) {
            Log.w(TAG, "notif: posting ${record.id} failed: $t")
        }
    }

    /**
     * Re-arms every stored entry. Passed repeating entries move forward by
     * whole intervals into the future; passed one-shots are armed one second
     * from now.
     */
    fun rearmAll(context: Context) {
        // One "now" is used for every entry in this pass.
        val now = System.currentTimeMillis()
        for (record in records(context)) {
            val fireAt = if (record.repeatIntervalDays > 0) {
                val intervalMs = record.repeatIntervalDays * DAY_MS
                if (record.fireAtUnixMs < now) {
                    // With a 1-day interval and now 2.5 days past fireAt, 2.5 / 1 truncates to 2,
                    // and +1 gives fireAt + 3 days, half a day ahead. If now lands exactly on a
                    // slot, the next slot is used.
                    record.fireAtUnixMs + ((now - record.fireAtUnixMs) / intervalMs + 1) * intervalMs
                } else {
                    record.fireAtUnixMs
                }
            } else if (record.fireAtUnixMs < now) {
                // A one-shot missed while it was not armed fires about a second from now.
                now + 1_000L
            } else {
                record.fireAtUnixMs
            }
            // One failing entry does not stop the rest from being re-armed.
            try {
                arm(context, record, fireAt)
            } catch (t: Throwable) {
                Log.w(TAG, "notif: re-arming ${record.id} failed: $t")
            }
        }
    }

    /** One id: drop its entry and cancel its alarm. */
    fun cancel(context: Context, id: Int) {
        // The entry is removed first, so an alarm already in flight finds nothing in fire().
        store(context).edit().remove(id.toString()).apply()
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, meaning there is no
        // alarm to cancel.
        val intent = alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(intent)
        intent.cancel()
    }

    /** Cancels every stored entry and clears the store. */
    fun cancelAllScheduled(context: Context) {
        // The keys are copied because cancel edits the store during the loop. Non-numeric keys are
        // skipped here.
        for (key in store(context).all.keys.toList()) {
            key.toIntOrNull()?.let { cancel(context, it) }
        }
        // This also removes the non-numeric keys skipped above.
        store(context).edit().clear().apply()
    }

    /** Removes all of the app's notifications from the shade. */
    fun cancelAllDisplayed(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancelAll()
    }

    /**
     * Clears what the Unity notifications package left behind: for every id in
     * its stored id set, cancels the matching alarm if one still exists and
     * clears the id's payload prefs file; then clears the id set and the shade.
     *
     * @return the number of alarms cancelled.
     */
    fun cancelAllLegacy(context: Context): Int {
        val idsPrefs = context.getSharedPreferences(UNITY_IDS_PREFS, Context.MODE_PRIVATE)
        // A missing set gives an empty list. The copy keeps ids readable after the set is cleared.
        val ids = idsPrefs.getStringSet(UNITY_IDS_KEY, null)?.toList() ?: emptyList()
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var cancelled = 0
        for (key in ids) {
            // Non-numeric ids still get their payload file cleared below.
            val id = key.toIntOrNull()
            // Rebuild the package's pending intent only to look up an existing alarm.
            if (id != null) {
                val intent = Intent().setClassName(
                    context.packageName,
                    UNITY_RECEIVER_CLASS,
                )
                val pending = PendingIntent.getBroadcast(
                    context, id, intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                )
                if (pending != null) {
                    alarms.cancel(pending)
                    pending.cancel()
                    cancelled++
                }
            }
            // The payload store: one prefs file per id.
            context.getSharedPreferences(
                "$UNITY_DATA_PREFS_PREFIX$key",
                Context.MODE_PRIVATE,
            ).edit().clear().apply()
        }
        idsPrefs.edit().clear().apply()
        cancelAllDisplayed(context)
        return cancelled
    }
}
