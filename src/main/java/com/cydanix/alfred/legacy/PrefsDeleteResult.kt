package com.cydanix.alfred.legacy

/** Outcome of UnityPrefsOps.delete: names removed, names not stored, names refused. */
class PrefsDeleteResult(val removedCount: Int, val missingCount: Int, val refusedKeys: List<String>)
