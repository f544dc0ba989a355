package com.cydanix.alfred.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Fires the notification whose id the intent carries. */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val id = intent.getIntExtra(Notifications.EXTRA_ALARM_ID, Int.MIN_VALUE)
            // Without this check a missing id would arrive as Int.MIN_VALUE and be fired.
            if (intent.hasExtra(Notifications.EXTRA_ALARM_ID)) Notifications.fire(context.applicationContext, id)
            // After a restart the alarms are gone: the stored notifications are armed again.
            else if (intent.action == Intent.ACTION_BOOT_COMPLETED) Notifications.rearmAll(context.applicationContext)
        } catch (e: Throwable) {
            Log.e("AlfredPlatform", "notif: receiver failed", e)
        }
    }
}
