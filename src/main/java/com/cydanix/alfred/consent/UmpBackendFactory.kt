package com.cydanix.alfred.consent

import android.app.Activity
import android.content.Context

// Рефлексивный выбор бэкенда: если класса UMP SDK нет в рантайме — null.
object UmpBackendFactory {
    fun create(context: () -> Context?, activity: () -> Activity?): UmpBackend? =
        try {
            // Only checks that the SDK class loads. Any Throwable, linkage errors included, yields
            // null.
            Class.forName("com.google.android.ump.UserMessagingPlatform")
            GoogleUmpBackend(context, activity)
        } catch (_: Throwable) {
            null
        }

    const val LINKED_VERSION = "4.0.0"
}
