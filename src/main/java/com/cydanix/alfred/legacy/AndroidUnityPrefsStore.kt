/*
 * Reads, edits and deletes the SharedPreferences file named after the app package plus
 * UNITY_PREFS_SUFFIX, and checks its XML file directly under the data directory's shared_prefs
 * folder. Each edit opens a fresh editor; write queues removals and puts in that one editor so
 * they land together.
 */
package com.cydanix.alfred.legacy

import android.content.Context
import java.io.File

/**
 * UnityPrefsStore over the Unity-named SharedPreferences file
 * `<package>.v2.playerprefs`.
 */
class AndroidUnityPrefsStore(private val context: Context) : UnityPrefsStore {

    private val name: String = "${context.packageName}$UNITY_PREFS_SUFFIX"

    private fun file(): File =
        File(File(context.applicationInfo.dataDir, "shared_prefs"), "$name.xml")

    override fun exists(): Boolean = file().isFile

    @Suppress("UNCHECKED_CAST")
    override fun all(): Map<String, Any> =
        context.getSharedPreferences(name, Context.MODE_PRIVATE).all as Map<String, Any>

    override fun remove(storedKeys: Collection<String>): Boolean {
        val e = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        for (k in storedKeys) e.remove(k)
        return e.commit()
    }

    override fun write(puts: Map<String, Any>, removeStored: Collection<String>, sync: Boolean): Boolean {
        val e = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        for (k in removeStored) e.remove(k) // removes ride the same transaction
        for ((k, v) in puts) {
            // Values other than Int, Float or String are skipped without error.
            when (v) {
                is Int -> e.putInt(k, v)
                is Float -> e.putFloat(k, v)
                is String -> e.putString(k, v)
            }
        }
        // With sync false, apply() queues the write and true is returned without knowing its
        // outcome.
        return if (sync) e.commit() else {
            e.apply()
            true
        }
    }

    override fun deleteFile(): Boolean {
        // Success also requires the XML file to be gone afterwards.
        if (!context.deleteSharedPreferences(name)) return false
        return !file().exists()
    }

    companion object {
        const val UNITY_PREFS_SUFFIX = ".v2.playerprefs"
    }
}
