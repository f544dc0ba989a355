/*
 * Reads, deletes and writes Unity-style player preferences through a UnityPrefsStore, translating
 * between stored keys and readable names with UnityPrefsCodec. Each operation starts from a
 * snapshot of store.all() and maps every stored key to its decoded name, falling back to the
 * stored key itself when decoding fails. Because several stored keys can decode to the same name,
 * the operations work on names and treat the stored keys as aliases. read keeps one alias per
 * name, widens numeric types and totals UTF-8 size. delete and write each send their changes to
 * the store in a single remove or write call.
 */
package com.cydanix.alfred.legacy

class UnityPrefsOps(
    private val store: UnityPrefsStore,
    private val maxTotalBytes: Long = MAX_TOTAL_BYTES,
) {
    /**
     * Sorting by stored key makes duplicate handling deterministic: the first alias seen is kept
     * unless a later one is stored under its plain name.
     */
    fun read(raw: Boolean, keysFilter: Set<String>): PrefsReadResult {
        if (!store.exists()) {
            return PrefsReadResult(false, emptyMap(), 0, emptyList(), 0L, false)
        }
        var skipped = 0
        val entries = store.all()
            .asSequence()
            .sortedBy { it.key }
            .map { (stored, value) ->
                val name = UnityPrefsCodec.decode(stored)
                Entry(stored, name ?: stored, name != null, value)
            }
            .toList()
        val unique = LinkedHashMap<String, Entry>()
        for (entry in entries) {
            val old = unique[entry.name]
            if (old == null) {
                unique[entry.name] = entry
                continue
            }
            // Every extra alias counts as skipped, whichever copy survives; two aliases of "score"
            // give skipped = 1.
            skipped += 1
            // Prefer the entry stored under its plain name over an encoded alias.
            if (old.storedKey != old.name && entry.storedKey == entry.name) {
                unique[entry.name] = entry
            }
        }

        val values = LinkedHashMap<String, Any>()
        val undecodedKeys = mutableListOf<String>()
        var bytes = 0L
        for (entry in unique.values) {
            // An empty filter selects all names, and because filtering runs after the duplicate
            // pass, skipped also counts duplicates of names that are filtered out.
            if (keysFilter.isNotEmpty() && entry.name !in keysFilter) continue
            val key = if (raw) entry.storedKey else entry.name
            // In decoded mode, entries whose key or string value could not be decoded are listed
            // as undecoded but still returned.
            var undecoded = !raw && !entry.keyDecoded
            // Ints widen to Long and Floats to Double; any other type, such as a Boolean, is
            // counted in skipped and left out of the result.
            val value: Any = when (val v = entry.value) {
                is Int -> v.toLong()
                is Long -> v
                is Float -> v.toDouble()
                is String -> {
                    if (raw) {
                        v
                    } else {
                        UnityPrefsCodec.decode(v) ?: run {
                            undecoded = true
                            v
                        }
                    }
                }
                else -> {
                    skipped += 1
                    continue
                }
            }
            if (undecoded) undecodedKeys += key
            values[key] = value
            // Only returned keys and string values add to the total, so key "hp" with the value
            // 100 adds 2 bytes.
            bytes += utf8Length(key)
            if (value is String) bytes += utf8Length(value)
        }
        // Exceeding maxTotalBytes only sets the flag; all values are still returned.
        return PrefsReadResult(true, values, skipped, undecodedKeys, bytes, bytes > maxTotalBytes)
    }

    @Throws(LegacyArgumentException::class, LegacyIoException::class)
    fun delete(keys: List<String>): PrefsDeleteResult {
        // Limits are checked before the store is touched, and an empty list returns zero counts
        // without calling exists().
        if (keys.size > MAX_DELETE_KEYS) throw LegacyArgumentException("more than 4096 keys")
        for (key in keys) if (key.isEmpty()) throw LegacyArgumentException("empty key")
        if (keys.isEmpty()) return PrefsDeleteResult(0, 0, emptyList())

        val requested = keys.toSet()
        if (!store.exists()) {
            // With no backing store, every distinct requested name counts as not found.
            return PrefsDeleteResult(0, requested.size, emptyList())
        }
        val stored = mutableListOf<String>()
        val matched = mutableSetOf<String>()
        for (key in store.all().keys) {
            // Matching uses decoded names, so one requested name can remove several stored aliases
            // but counts once in matched.
            val name = UnityPrefsCodec.decode(key) ?: key
            if (name in requested) {
                stored += key
                matched += name
            }
        }
        if (stored.isNotEmpty() && !store.remove(stored)) throw LegacyIoException("commit failed")
        return PrefsDeleteResult(matched.size, requested.size - matched.size, emptyList())
    }

    fun write(
        ints: Map<String, Long>,
        floats: Map<String, Double>,
        strings: Map<String, String>,
        removed: List<String>,
        sync: Boolean,
        clear: Boolean = false,
    ): PrefsWriteResult {
        val desired = mutableMapOf<String, Any>()
        val toRemove = linkedSetOf<String>()
        val aliases = hashMapOf<String, MutableList<String>>()
        val exists = store.exists()
        if (exists) {
            // Sorting fixes the order of each alias list, so the keys[0] fallback in writeTarget
            // is deterministic.
            for (stored in store.all().keys.sorted()) {
                aliases.getOrPut(UnityPrefsCodec.decode(stored) ?: stored) { mutableListOf() }.add(stored)
            }
        }

        var clearedUserKeys = 0
        // Clearing schedules every alias of every name except the version key, and the retained
        // key set makes later writes of cleared names use freshly encoded keys.
        if (clear) {
            for ((key, values) in aliases) {
                if (key != UNITY_VERSION_KEY) {
                    toRemove.addAll(values)
                    clearedUserKeys++
                }
            }
            aliases.keys.retainAll(setOf(UNITY_VERSION_KEY))
        }

        // Reuses an existing stored key for the name and schedules its other aliases for removal.
        fun writeTarget(key: String): String {
            val keys = aliases[key] ?: return UnityPrefsCodec.encode(key)
            // The plain stored key is preferred, otherwise the first sorted alias; for aliases
            // ["abc", "score"] of "score" the target is "score" and "abc" is removed.
            val target = keys.firstOrNull { it == key } ?: keys[0]
            for (stored in keys) if (stored != target) toRemove += stored
            return target
        }

        val rejected = mutableListOf<String>()
        for ((key, value) in ints) {
            // Longs outside the 32-bit range, such as 3000000000, are rejected rather than
            // truncated.
            if (key.isEmpty() || value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                rejected += key
            } else {
                desired[writeTarget(key)] = value.toInt()
            }
        }
        for ((key, value) in floats) {
            if (key.isEmpty()) {
                rejected += key
                continue
            }
            desired[writeTarget(key)] = value.toFloat()
        }
        for ((key, value) in strings) {
            if (key.isEmpty()) {
                rejected += key
                continue
            }
            desired[writeTarget(key)] = UnityPrefsCodec.encode(value)
        }

        var removedUserKeys = 0
        for (key in removed) {
            val keys = aliases[key] ?: continue
            toRemove.addAll(keys)
            removedUserKeys++
        }
        // A stored key that is both written and scheduled for removal is kept, so writes win over
        // removals and clears.
        toRemove.removeAll(desired.keys)
        if (desired.isEmpty() && toRemove.isEmpty()) {
            return PrefsWriteResult(true, 0, 0, rejected)
        }
        // A store being created with content gets the version marker unless the caller wrote it.
        if (!exists && desired.isNotEmpty() && UNITY_VERSION_KEY !in desired) {
            desired[UNITY_VERSION_KEY] = UNITY_VERSION_VALUE
        }

        val committed = store.write(desired, toRemove, sync)
        // All counts are zero when the commit fails.
        val written = if (committed) ints.size + floats.size + strings.size - rejected.size else 0
        val deleted = if (committed) removedUserKeys else 0
        val cleared = if (committed) clearedUserKeys else 0
        return PrefsWriteResult(committed, written, deleted, rejected, cleared)
    }

    /**
     * Pairs a stored key with its resolved name, whether decoding succeeded, and the raw value.
     */
    private class Entry(val storedKey: String, val name: String, val keyDecoded: Boolean, val value: Any?)

    companion object {
        const val MAX_TOTAL_BYTES = 16L * 1024 * 1024
        const val MAX_DELETE_KEYS = 4096
        const val UNITY_VERSION_KEY = "__UNITY_PLAYERPREFS_VERSION__"
        const val UNITY_VERSION_VALUE = 1

        /**
         * Counts UTF-8 bytes straight from UTF-16 chars: 1 for ASCII, 2 below 0x800, 4 for a
         * surrogate pair and 3 otherwise, so "aé" gives 3.
         */
        fun utf8Length(text: String): Long {
            var total = 0L
            var index = 0
            while (index < text.length) {
                val char = text[index]
                total += when {
                    char.code < 0x80 -> 1
                    char.code < 0x800 -> 2
                    Character.isHighSurrogate(char) && index + 1 < text.length &&
                        Character.isLowSurrogate(text[index + 1]) -> {
                        index++
                        4
                    }
                    else -> 3
                }
                index++
            }
            return total
        }
    }
}
