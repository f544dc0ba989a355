package com.cydanix.alfred.legacy

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Shared file/dir primitives for the legacy commands: byte-order sorted
 * directory listing with counting truncation, size-first whole-file reads,
 * and replacing writes (write tmp, read back verify, rename).
 */
object LegacyFiles {
    const val MAX_DIR_ENTRIES = 10_000
    const val MAX_FILE_BYTES = 32L * 1024 * 1024

    class DirEntry(val name: String, val isDir: Boolean, val sizeBytes: Long)
    class Listing(val exists: Boolean, val entries: List<DirEntry>, val truncated: Boolean)

    /**
     * Orders names by their UTF-8 bytes (unsigned) rather than by UTF-16
     * chars; a shorter common prefix sorts first.
     */
    private val BYTE_ORDER = Comparator<String> { a, b ->
        val x = a.toByteArray(Charsets.UTF_8)
        val y = b.toByteArray(Charsets.UTF_8)
        var cmp = 0
        var i = 0
        while (cmp == 0 && i < x.size && i < y.size) {
            // Masking reads bytes unsigned: "é" (0xC3) sorts after "z" (0x7A); signed bytes would
            // put it first.
            cmp = (x[i].toInt() and 0xff) - (y[i].toInt() and 0xff)
            i++
        }
        /**
         * Equal prefixes fall back to length: "a" against "ab" gives 1 - 2, so "a" sorts first.
         */
        if (cmp != 0) cmp else x.size - y.size
    }

    fun list(dir: File, maxEntries: Int = MAX_DIR_ENTRIES): Listing {
        if (!dir.isDirectory) return Listing(false, emptyList(), false)
        // A null listing means an unreadable directory, which is reported as an error, unlike a
        // missing one.
        val names = dir.list() ?: throw IOException("cannot list ${dir.name}")
        val sorted = names.sortedWith(BYTE_ORDER)
        val entries = ArrayList<DirEntry>(minOf(sorted.size, maxEntries))
        for (name in sorted) {
            if (entries.size >= maxEntries) break
            val c = File(dir, name)
            val isDir = c.isDirectory
            val size = if (isDir) 0L else c.length()
            entries.add(DirEntry(name, isDir, size))
        }
        // counts names, not entries: children past the cap still
        // signal truncation
        return Listing(true, entries, sorted.size > maxEntries)
    }

    class FileTooLarge(val sizeBytes: Long) : Exception()
    class FileNotFound : Exception()

    /** Whole-file read, refusing past the cap. maxBytes <= 0 means [hardCap];
     *  a caller cap ABOVE [hardCap] clamps to it. Reads exactly the size it
     *  stat'ed (a racing append can't overflow the buffer); a truncating
     *  replace fails the strict read like any other torn read. */
    @Throws(FileNotFound::class, FileTooLarge::class, IOException::class)
    fun read(file: File, maxBytes: Long, hardCap: Long = MAX_FILE_BYTES): ByteArray {
        if (!file.isFile) throw FileNotFound()
        /**
         * maxBytes 0 gives 32 MiB, 100 MB clamps to 32 MiB, and 1024 stays 1024.
         */
        val limit = if (maxBytes <= 0 || maxBytes > hardCap) hardCap else maxBytes
        val size = file.length()
        if (size > limit) throw FileTooLarge(size)
        FileInputStream(file).use { stream ->
            val buf = ByteArray(size.toInt())
            var off = 0
            while (off < buf.size) {
                val n = stream.read(buf, off, buf.size - off)
                if (n < 0) break
                off += n
            }
            // the file must STILL be exactly the stat'ed size: not short, and
            // nothing appended after the size check
            if (off != buf.size || stream.read() >= 0) throw IOException("file changed while reading")
            return buf
        }
    }

    /** Replacing write; returns success. Empty data deletes the
     *  destination + tmp. */
    fun writeReplacing(dir: File, name: String, data: ByteArray): Boolean {
        // The name must be one path component so that both dest and tmp stay inside dir.
        if (name.isEmpty() || name == "." || name == ".."
            || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
            || name.indexOf('\u0000') >= 0
        ) return false
        val dest = File(dir, name)
        val tmp = File(dir, "$name.tmp")
        if (data.isEmpty()) {
            // Deleting an absent file counts as success; only a file that still exists is a
            // failure.
            val destFailed = !dest.delete() && dest.exists()
            val tmpFailed = !tmp.delete() && tmp.exists()
            return !destFailed && !tmpFailed
        }
        // mkdirs returns false if the directory appeared concurrently, so isDirectory is checked
        // again.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) return false
        return try {
            FileOutputStream(tmp).use { out ->
                out.write(data)
                out.flush()
                // Synced before read-back and rename so the renamed file's bytes are on disk.
                out.fd.sync()
            }
            // Read-back uses the default cap, so data over 32 MiB fails the write through the
            // catch below.
            if (!read(tmp, 0).contentEquals(data)) {
                tmp.delete()
                return false
            }
            if (tmp.renameTo(dest)) return true
            // renameTo can fail onto an existing destination: retry once
            // after clearing the destination
            dest.delete()
            tmp.renameTo(dest)
        } catch (e: Exception) {
            tmp.delete() // a failed write leaves no tmp behind
            false
        }
    }

    /**
     * Recursive delete that never follows symlinks: a symlink is unlinked,
     * not descended. Returns true only if the whole tree could be removed.
     */
    fun deleteTree(file: File): Boolean {
        if (isSymlink(file)) {
            // Removes the link itself; the target is never touched.
            return file.delete()
        }
        if (!file.isDirectory) {
            // A file that is already gone counts as removed.
            return file.delete() || !file.exists()
        }
        var ok = true
        // An unlistable directory reports failure without attempting its own delete.
        for (child in file.listFiles() ?: return false) {
            // Continues past a failed child so as much of the tree as possible is removed.
            if (!deleteTree(child)) ok = false
        }
        // delete runs before ok is checked, so the directory is always attempted.
        return file.delete() && ok
    }

    /** Compares the path under the canonical parent with its canonical form:
     *  a difference means the entry itself resolves elsewhere. Resolution
     *  errors (e.g. a link loop) count as a symlink. */
    fun isSymlink(file: File): Boolean = try {
        val parent = file.absoluteFile.parentFile
        if (parent == null) false else {
            // Only the last component is tested; links higher in the path are resolved away by the
            // canonical parent.
            val canonical = File(parent.canonicalFile, file.name)
            canonical.canonicalFile != canonical
        }
    } catch (e: IOException) {
        // Treating a loop as a link makes deleteTree unlink it instead of descending.
        true
    }
}
