package com.cydanix.alfred.legacy

/**
 * Guard-checks each path, then deletes guarded paths recursively
 * (symlinks unlinked, never followed).
 */
object LegacyDelete {
    const val DELETED = "deleted"
    const val FAILED = "failed"
    const val MISSING = "missing"
    const val NOT_ALLOWED = "not_allowed"

    class PathResult(val path: String, val result: String)

    @Throws(LegacyArgumentException::class)
    fun deletePaths(guard: LegacyPathGuard, paths: List<String>,
                    extraAllowedNames: List<String>): List<PathResult> {
        /**
         * Every extra name is checked before any path is touched, so a bad entry aborts with
         * nothing deleted.
         */
        for (n in extraAllowedNames) {
            if (LegacyPathGuard.invalidExtraName(n)) {
                throw LegacyArgumentException("bad extra_allowed_names entry")
            }
        }
        val extra = extraAllowedNames.toSet()
        /**
         * One result per input path in input order; a repeated path reports missing the second
         * time.
         */
        return paths.map { p ->
            val f = guard.checkDelete(p, extra)
            val result = when {
                f == null -> NOT_ALLOWED
                // a dangling symlink reads as non-existent but still has to
                // be unlinked
                !f.exists() && !LegacyFiles.isSymlink(f) -> MISSING
                // A false result can follow a partial delete, so FAILED may leave only part of the
                // tree.
                LegacyFiles.deleteTree(f) -> DELETED
                else -> FAILED
            }
            PathResult(p, result)
        }
    }
}
