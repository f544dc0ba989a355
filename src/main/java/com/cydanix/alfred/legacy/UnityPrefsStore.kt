/*
 * Defines the backing store for preferences: an existence check, bulk reads, and batched writes
 * and removals that report commit success.
 */
package com.cydanix.alfred.legacy

interface UnityPrefsStore {
    fun exists(): Boolean
    fun deleteFile(): Boolean
    fun all(): Map<String, Any>
    fun write(puts: Map<String, Any>, removeStored: Collection<String>, sync: Boolean): Boolean
    fun remove(storedKeys: Collection<String>): Boolean
}
