package com.cydanix.alfred.legacy

/** What UnityPrefsOps.read found: the values by name (or stored key when raw), in read order. */
class PrefsReadResult(
    val exists: Boolean,
    val prefs: Map<String, Any>,
    val skippedCount: Int,
    val undecodedKeys: List<String>,
    val totalBytes: Long,
    val tooLarge: Boolean,
)
