package com.cydanix.alfred.legacy

import java.io.File
import java.io.IOException
import java.nio.file.Path

/**
 * Decides which paths the legacy commands may touch. Reads: the data dirs and
 * anything below them. Deletes: an entry below a data dir whose first component
 * under it is `ALF.Preferences` or one of the caller's extra names; never a data
 * dir itself. Paths are judged after `..` and symlinks are resolved.
 */
class LegacyPathGuard(dataDirs: List<File>) {
    sealed interface ReadVerdict

    class Allowed(val file: File) : ReadVerdict

    enum class ReadRefusal : ReadVerdict {
        INVALID_ARGUMENT,
        OUTSIDE_DATA_DIRS,
    }

    private val roots: List<Path> = dataDirs.map { it.canonicalFile.toPath() }

    fun checkRead(path: String): ReadVerdict {
        if (!validAbsolute(path)) return ReadRefusal.INVALID_ARGUMENT
        val file = try {
            File(path).canonicalFile
        } catch (e: IOException) {
            return ReadRefusal.OUTSIDE_DATA_DIRS
        }
        return if (roots.any { file.toPath().startsWith(it) }) Allowed(file) else ReadRefusal.OUTSIDE_DATA_DIRS
    }

    /**
     * The entry to delete, or null when it may not be deleted. Only the parent is
     * resolved, so a symlink is returned as itself rather than as its target.
     */
    fun checkDelete(path: String, extraAllowedNames: Set<String>): File? {
        if (!validAbsolute(path)) return null
        val given = File(path)
        val name = given.name
        val parent = given.parentFile ?: return null
        if (name == "." || name == "..") return null
        val entry = try {
            File(parent.canonicalFile, name).toPath()
        } catch (e: IOException) {
            return null
        }
        for (root in roots) {
            if (entry == root || !entry.startsWith(root)) continue
            val first = root.relativize(entry).getName(0).toString()
            if (first in OWN_NAMES || first in extraAllowedNames) return entry.toFile()
        }
        return null
    }

    private fun validAbsolute(path: String): Boolean =
        path.isNotEmpty() && path.indexOf('\u0000') < 0 && File(path).isAbsolute

    companion object {
        private val OWN_NAMES = setOf("ALF.Preferences")

        /** True for anything but one plain path component (the rule of LegacyFiles.writeReplacing). */
        fun invalidExtraName(name: String): Boolean =
            name.isEmpty() || name == "." || name == ".." ||
                name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\u0000') >= 0
    }
}
