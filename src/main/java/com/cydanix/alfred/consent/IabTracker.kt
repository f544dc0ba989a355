/*
 * Keeps a cache of IAB TCF and US Privacy values, keyed by bridge names and filled through the
 * supplied read function. It records which keys changed. refresh rereads every native key,
 * setLocal overwrites one entry, and takeChange drains the pending set and returns it with a full
 * copy of the cache. Every public method is synchronized on the instance, so these steps never
 * interleave.
 */
package com.cydanix.alfred.consent

// Снимок IAB TCF / USPrivacy полей: нативные ключи -> ключи контракта.
class IabTracker(private val read: (String) -> Any?) {
    private val cache = LinkedHashMap<String, Any>()
    private val pending = LinkedHashSet<String>()

    @Synchronized
    fun snapshot(): Map<String, Any> = LinkedHashMap(cache)

    // Перечитать все ключи из хранилища; изменения копятся до takeChange().
    @Synchronized
    fun refresh() {
        for (k in KEYS) {
            // read is given the native key, and convert normalizes the result before it is
            // compared with the cache.
            apply(k, convert(k, read(k.nativeKey)))
        }
    }

    @Synchronized
    fun setLocal(bridgeKey: String, value: String?) {
        // Bridge keys that are not in KEYS are silently ignored.
        val k = KEYS.firstOrNull { it.bridgeKey == bridgeKey } ?: return
        apply(k, convert(k, value))
    }

    @Synchronized
    fun takeChange(): Change? {
        if (pending.isEmpty()) return null

        // Собираем payload в детерминированном порядке KEYS.
        val changedKeys = KEYS.map { it.bridgeKey }.filter { it in pending }
        pending.clear()
        // The map holds the whole cache, not only the changed keys.
        return Change(changedKeys, LinkedHashMap(cache))
    }

    private fun apply(key: Key, value: Any?) {
        // Equal values leave pending untouched, so a refresh with nothing new makes takeChange
        // return null.
        if (cache[key.bridgeKey] == value) return
        // Отсутствие значения — ключ убирается из снимка.
        if (value == null) {
            cache.remove(key.bridgeKey)
        } else {
            cache[key.bridgeKey] = value
        }
        pending.add(key.bridgeKey)
    }

    private fun convert(key: Key, raw: Any?): Any? {
        if (key.isInt) {
            // For example, " 2 " becomes 2L, true becomes 1L, and "abc" becomes null, which
            // removes the key.
            return when (raw) {
                // Целочисленные ключи храним как Long.
                is Int -> raw.toLong()
                is Long -> raw
                is String -> raw.trim().toLongOrNull()
                is Boolean -> if (raw) 1L else 0L
                else -> null
            }
        }
        // Text keys accept only String values, and anything else counts as absent.
        return raw as? String
    }

    class Change(
        val changedKeys: List<String>,
        val strings: Map<String, Any>,
    )

    private class Key(
        val bridgeKey: String,
        val nativeKey: String,
        val isInt: Boolean,
    )

    companion object {
        const val TC_STRING_NATIVE = "IABTCF_TCString"
        const val US_PRIVACY = "us_privacy"
        const val US_PRIVACY_NATIVE = "IABUSPrivacy_String"

        private val KEYS = listOf(
            Key("tc_string", TC_STRING_NATIVE, false),
            Key("gdpr_applies", "IABTCF_gdprApplies", true),
            Key("purpose_consents", "IABTCF_PurposeConsents", false),
            Key("vendor_consents", "IABTCF_VendorConsents", false),
            Key("addtl_consent", "IABTCF_AddtlConsent", false),
            Key("cmp_sdk_id", "IABTCF_CmpSdkID", true),
            Key(US_PRIVACY, US_PRIVACY_NATIVE, false),
        )

        val NATIVE_KEYS: Set<String> = KEYS.map { it.nativeKey }.toSet()
    }
}
