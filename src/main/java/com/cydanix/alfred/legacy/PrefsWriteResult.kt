package com.cydanix.alfred.legacy

/** Outcome of UnityPrefsOps.write; the counts are 0 when the commit failed. */
class PrefsWriteResult(
    val ok: Boolean,
    val writtenCount: Int,
    val removedCount: Int,
    val refusedKeys: List<String>,
    val clearedCount: Int = 0,
)
