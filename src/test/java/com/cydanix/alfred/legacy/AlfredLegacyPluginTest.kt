/*
 * Exercises the AlfredLegacy plugin through a GodotHost. It covers reading, writing and deleting
 * Unity PlayerPrefs XML, files under ALF.Preferences, guarded probes and deletes below the app's
 * data dirs, and the codec and path guard called directly. setUp runs before every test, starting
 * a new host and attaching the plugin. Synchronous methods hand back a Dictionary from host.call.
 * Asynchronous ones take a request id first and report through a "<method>_completed" event, which
 * answer polls for. Fixtures are written straight to disk in the shape Unity leaves them.
 */
package com.cydanix.alfred.legacy

import com.cydanix.alfred.example.GodotHost
import java.io.File
import java.nio.file.Files
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlfredLegacyPluginTest {
    private lateinit var host: GodotHost
    /**
     * The two data dirs the plugin reports, in the order get_unity_data_dirs returns them:
     * external files dir first, then filesDir.
     */
    private lateinit var ext: File
    private lateinit var files: File

    @Before
    fun setUp() {
        host = GodotHost.start()
        host.call(P, "attach", Dictionary())
        // getExternalFilesDir may return null; the !! makes setUp fail at once instead of later
        // inside a test.
        ext = host.activity.getExternalFilesDir(null)!!
        files = host.activity.filesDir
    }

    private fun dict(vararg entries: Pair<String, Any?>) = Dictionary().apply { putAll(entries) }

    /**
     * Only for synchronous methods; any method that returns something other than a Dictionary
     * throws ClassCastException here.
     */
    private fun call(method: String, vararg args: Any?) = host.call(P, method, *args) as Dictionary

    /** Calls an async method with request id [id] and waits for its completion event. */
    private fun answer(method: String, id: Long, vararg args: Any?): Dictionary {
        // The request id is passed ahead of the method's own arguments.
        host.call(P, method, id, *args)
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            // Matching on request_id keeps an earlier answer from the same method in the same test
            // from being taken; the payload id must be a Long to equal id.
            host.events("${method}_completed").firstOrNull { it.payload["request_id"] == id }?.let { return it.payload }
            // Gives up after 5 s with an IllegalStateException naming the method, so a missing
            // event fails the test instead of hanging it.
            check(System.currentTimeMillis() < deadline) { "no answer to $method" }
            Thread.sleep(5)
        }
    }

    /** The prefs file as a Unity build leaves it. */
    private fun unityPrefs(entries: String) {
        // The plugin reads this path: dataDir/shared_prefs/<package>.v2.playerprefs.xml.
        val file = File(host.activity.dataDir, "shared_prefs/${host.activity.packageName}.v2.playerprefs.xml")
        file.parentFile!!.mkdirs()
        // Entries are wrapped in the map root; callers use single-quoted attributes.
        file.writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?><map>$entries</map>")
    }

    private fun file(path: File, text: String) = path.apply { parentFile!!.mkdirs() }.writeText(text)

    /**
     * Pulls the result field of each entry in the payload's results array, keeping their order.
     */
    @Suppress("UNCHECKED_CAST")
    private fun results(payload: Dictionary) =
        (payload["results"] as Array<Any>).map { (it as Dictionary)["result"] }

    @Test
    fun attachAndDataDirs() {
        // setUp has already attached once; a second attach still answers with the contract field.
        assertEquals(3, call("attach", Dictionary())["contract"])
        assertArrayEquals(arrayOf(ext.path, files.path), host.call(P, "get_unity_data_dirs") as Array<*>)
    }

    @Test
    fun readUnityPrefs() {
        // Keys are stored form-encoded ('+' for space, %XX escapes). The pair 'high score' /
        // 'high+score' both decode to one key.
        unityPrefs(
            "<int name='level' value='12' /><float name='volume' value='0.75' />" +
                "<string name='player+name'>Zo%C3%AB+%26+co</string><boolean name='done' value='true' />" +
                "<string name='high score'>plain</string><string name='high+score'>encoded</string>" +
                "<string name='bad%zz'>x</string>",
        )
        // Ints come back as Long and floats as Double. Of the two aliases, the plain-named one is
        // kept. The boolean entry is absent from prefs.
        val read = answer("read_unity_prefs", 1, Dictionary())
        assertEquals(
            mapOf("level" to 12L, "volume" to 0.75, "player name" to "Zoë & co", "high score" to "plain", "bad%zz" to "x"),
            read["prefs"],
        )
        // One alias of "high score" and the bool are skipped; the undecodable key is kept and flagged.
        assertEquals(2L, read["skipped_count"])
        assertEquals(listOf("bad%zz"), (read["undecoded_keys"] as Array<*>).toList())
        // raw mode filters by decoded names but returns stored names and undecoded values, e.g.
        // "player name" comes back as "player+name".
        val raw = answer("read_unity_prefs", 2, dict("raw" to true, "keys" to arrayOf("player name", "level")))
        assertEquals(mapOf("player+name" to "Zo%C3%AB+%26+co", "level" to 12L), raw["prefs"])
        // raw must be a boolean; the Long 1 is refused.
        assertEquals("invalid_argument", answer("read_unity_prefs", 3, dict("raw" to 1L))["error_code"])
    }

    @Test
    fun loadUnityState() {
        unityPrefs("<int name='level' value='3' />")
        file(File(ext, "ALF.Preferences/a.json"), "{}")
        file(File(ext, "ALF.Preferences/b.json.corrupted"), "?")
        File(ext, "ALF.Preferences/sub").mkdirs()
        // load_unity_state answers synchronously with both the decoded prefs and the files.
        val state = call("load_unity_state", Dictionary())
        assertEquals(mapOf("level" to 3L), state["prefs"])
        // Only a.json is listed; the .corrupted file and the subdirectory are left out. Contents
        // come back as ByteArray.
        assertEquals(listOf("a.json"), (state["files"] as Dictionary).keys.toList())
        assertEquals("{}", String((state["files"] as Dictionary)["a.json"] as ByteArray))
    }

    @Test
    fun writeUnityPrefsAndReadBack() {
        unityPrefs("<string name='old'>1</string><string name='high score'>a</string><string name='high+score'>b</string>")
        val written = call(
            "write_unity_prefs",
            dict(
                "ints" to dict("level" to 13L, "huge" to 2147483648L), "floats" to dict("volume" to 0.5),
                "strings" to dict("motto" to "50% more", "high score" to "c"), "removed" to arrayOf("old"), "sync" to true,
            ),
        )
        // refused_keys is removed first, so the equality covers only the four counters.
        assertEquals(dict("ok" to true, "written_count" to 4L, "removed_count" to 1L, "cleared_count" to 0L), written.apply { remove("refused_keys") })
        assertEquals(
            mapOf("level" to 13L, "volume" to 0.5, "motto" to "50% more", "high score" to "c"),
            answer("read_unity_prefs", 1, Dictionary())["prefs"],
        )
        // The written string is stored encoded; the alias of "high score" is gone.
        val raw = answer("read_unity_prefs", 2, dict("raw" to true))["prefs"] as Dictionary
        // "50% more" is stored as "50%25+more": '%' becomes %25 and the space becomes '+'.
        assertEquals("50%25+more", raw["motto"])
        // old was removed, the high+score alias is gone and huge was never stored, leaving exactly
        // four raw keys.
        assertEquals(setOf("level", "volume", "motto", "high score"), raw.keys)
        // clear wipes the four existing entries before k is written, so only k remains.
        val cleared = call("write_unity_prefs", dict("clear" to true, "strings" to dict("k" to "v")))
        assertEquals(4L, cleared["cleared_count"])
        assertEquals(mapOf("k" to "v"), answer("read_unity_prefs", 3, Dictionary())["prefs"])
    }

    @Test
    fun writeUnityPrefsIntoNewStoreAddsVersion() {
        // No fixture exists here; writing into the empty store also adds the version key with
        // value 1.
        call("write_unity_prefs", dict("ints" to dict("level" to 1L), "sync" to true))
        val prefs = answer("read_unity_prefs", 1, Dictionary())["prefs"] as Dictionary
        assertEquals(mapOf("level" to 1L, "__UNITY_PLAYERPREFS_VERSION__" to 1L), prefs)
    }

    @Test
    fun writeUnityFile() {
        // The name is taken relative to ALF.Preferences under the external files dir.
        assertEquals(true, call("write_unity_file", "progress.json", "{\"stage\": 3}".toByteArray())["ok"])
        assertEquals("{\"stage\": 3}", File(ext, "ALF.Preferences/progress.json").readText())
        // A name that climbs out with .. is refused as io_error and nothing lands outside.
        assertEquals("io_error", call("write_unity_file", "../escape", "x".toByteArray())["error_code"])
        assertFalse(File(ext, "escape").exists())
    }

    @Test
    fun probeListAndReadUnderDataDirs() {
        file(File(files, "Unity/b.txt"), "hello")
        File(files, "Unity/a").mkdirs()
        val exists = answer("file_exists", 1, "${files.path}/Unity/b.txt")
        // size_bytes is 5 for "hello"; the payload also echoes ok and request_id.
        assertEquals(dict("exists" to true, "is_dir" to false, "size_bytes" to 5L, "ok" to true, "request_id" to 1L), exists)
        @Suppress("UNCHECKED_CAST")
        val entries = answer("list_dir", 2, "${files.path}/Unity")["entries"] as Array<Any>
        // Expected in the order a, b, each with its is_dir flag.
        assertEquals(listOf("a" to true, "b.txt" to false), entries.map { (it as Dictionary).let { e -> e["name"] to e["is_dir"] } })
        // The last argument is a byte limit: 0 reads all 5 bytes, while 4 is below the size and
        // gives too_large.
        assertEquals("hello", String(answer("read_file", 3, "${files.path}/Unity/b.txt", 0L)["data"] as ByteArray))
        assertEquals("too_large", answer("read_file", 4, "${files.path}/Unity/b.txt", 4L)["error_code"])
        assertEquals("not_found", answer("read_file", 5, "${files.path}/Unity/none", 0L)["error_code"])
        // A relative path is refused as invalid_argument, before any data-dir check.
        assertEquals("invalid_argument", answer("file_exists", 6, "Unity/b.txt")["error_code"])
        // The parent of filesDir lies above every data dir.
        assertEquals("path_not_allowed", answer("list_dir", 7, files.parentFile!!.path)["error_code"])
    }

    @Test
    fun deleteUnityPrefsKeysAndFile() {
        // 'a+b' and 'a b' both decode to "a b".
        unityPrefs("<int name='a+b' value='1' /><int name='a b' value='2' /><int name='c' value='3' />")
        // Both stored aliases go, since only c reads back afterwards, yet removed_count counts the
        // key once. "gone" counts as missing.
        val deleted = answer("delete_unity_prefs", 1, arrayOf("a b", "gone"))
        assertEquals(1L, deleted["removed_count"])
        assertEquals(1L, deleted["missing_count"])
        assertEquals(mapOf("c" to 3L), answer("read_unity_prefs", 2, Dictionary())["prefs"])
        assertEquals("invalid_argument", answer("delete_unity_prefs", 3, arrayOf(""))["error_code"])
        // existed reports whether the prefs file was there; afterwards read_unity_prefs reports
        // exists false.
        assertEquals(true, answer("delete_unity_prefs_file", 4)["existed"])
        assertEquals(false, answer("delete_unity_prefs_file", 5)["existed"])
        assertEquals(false, answer("read_unity_prefs", 6, Dictionary())["exists"])
    }

    @Test
    fun deletePaths() {
        val prefs = File(ext, "ALF.Preferences").apply { mkdirs() }
        file(File(prefs, "a.json"), "{}")
        file(File(files, "Unity/cache/x"), "x")
        // Expected outcomes: a.json deleted, gone missing, files/Unity not allowed without an
        // extra name, and the external data dir itself not allowed.
        val paths = arrayOf("$prefs/a.json", "$prefs/gone", "${files.path}/Unity", ext.path)
        val partial = answer("delete_paths", 1, paths, Dictionary())
        // With any outcome other than deleted, the whole answer carries error_code partial;
        // deleted_count is still 1.
        assertEquals("partial", partial["error_code"])
        assertEquals(listOf("deleted", "missing", "not_allowed", "not_allowed"), results(partial))
        assertEquals(1L, partial["deleted_count"])
        // One invalid extra name refuses the whole request, so nothing is deleted.
        val bad = answer("delete_paths", 2, arrayOf("${files.path}/Unity"), dict("extra_allowed_names" to arrayOf("Unity", "..")))
        assertEquals("invalid_argument", bad["error_code"])
        assertTrue(File(files, "Unity/cache/x").exists())
        // Once Unity is an allowed name, its whole tree goes but the data dir above it stays.
        val extra = answer("delete_paths", 3, arrayOf("${files.path}/Unity"), dict("extra_allowed_names" to arrayOf("Unity")))
        assertEquals(listOf("deleted"), results(extra))
        assertFalse(File(files, "Unity").exists())
        assertTrue(ext.isDirectory)
    }

    @Test
    fun readSharedDefaultsIsUnsupported() {
        // Answers unsupported for the arguments given here.
        assertEquals("unsupported", answer("read_shared_defaults", 1, "group.x", arrayOf("a"))["error_code"])
    }

    @Test
    fun codecRoundTripAndBadInput() {
        // Round trips include the empty string, the version key, mixed symbols and non-ASCII, and
        // a bare '%'.
        for (plain in listOf("", "__UNITY_PLAYERPREFS_VERSION__", "a b+c%d/é€😀&=?", "100%")) {
            assertEquals(plain, UnityPrefsCodec.decode(UnityPrefsCodec.encode(plain)))
        }
        // The version key passes through encode unchanged.
        assertEquals("__UNITY_PLAYERPREFS_VERSION__", UnityPrefsCodec.encode("__UNITY_PLAYERPREFS_VERSION__"))
        // decode turns '+' into a space. The cases below must all decode to null.
        assertEquals("a b", UnityPrefsCodec.decode("a+b"))
        // A bad escape, a cut escape, and bytes that are not UTF-8.
        for (bad in listOf("%zz", "a%4", "%", "%FF", "%C3")) assertNull(bad, UnityPrefsCodec.decode(bad))
    }

    @Test
    fun guardRules() {
        val tmp = Files.createTempDirectory("guard").toFile()
        val root = File(tmp, "data").apply { mkdirs() }
        val outside = File(tmp, "outside").apply { mkdirs() }
        File(root, "ALF.Preferences").mkdirs()
        // Two symlinks point at the sibling outside dir: one directly under root, one inside
        // ALF.Preferences.
        Files.createSymbolicLink(File(root, "link").toPath(), outside.toPath())
        Files.createSymbolicLink(File(root, "ALF.Preferences/link").toPath(), outside.toPath())
        val guard = LegacyPathGuard(listOf(root))
        // Reads: the root and below, judged after `..` and symlinks.
        assertTrue(guard.checkRead(root.path) is LegacyPathGuard.Allowed)
        // A read target need not exist to be allowed.
        assertTrue(guard.checkRead("$root/missing/x") is LegacyPathGuard.Allowed)
        assertEquals(LegacyPathGuard.ReadRefusal.INVALID_ARGUMENT, guard.checkRead("data/x"))
        assertEquals(LegacyPathGuard.ReadRefusal.INVALID_ARGUMENT, guard.checkRead(""))
        assertEquals(LegacyPathGuard.ReadRefusal.OUTSIDE_DATA_DIRS, guard.checkRead("$root/../outside"))
        assertEquals(LegacyPathGuard.ReadRefusal.OUTSIDE_DATA_DIRS, guard.checkRead("$root/link"))
        // A sibling that only shares the root's string prefix is still outside.
        assertEquals(LegacyPathGuard.ReadRefusal.OUTSIDE_DATA_DIRS, guard.checkRead("${root}x"))
        // Deletes: ALF.Preferences and extra names below a data dir; a symlink is returned as itself.
        assertEquals(File(root.canonicalFile, "ALF.Preferences/link"), guard.checkDelete("$root/ALF.Preferences/./link", emptySet()))
        // The root itself can never be deleted, even when its name is among the extras.
        assertNull(guard.checkDelete(root.path, setOf("data")))
        // A link directly under root is refused unless its name is an extra, as the next line
        // shows.
        assertNull(guard.checkDelete("$root/link", emptySet()))
        assertEquals("link", guard.checkDelete("$root/link", setOf("link"))!!.name)
        // A path that enters through an allowed link and climbs back out with .. is refused.
        assertNull(guard.checkDelete("$root/link/../../outside", setOf("link")))
        // ALF.Preferences/.. resolves to the root, which is refused.
        assertNull(guard.checkDelete("$root/ALF.Preferences/..", emptySet()))
        // Empty, dot names, either path separator and a NUL character are all rejected as extra
        // names.
        for (name in listOf("", ".", "..", "a/b", "a\\b", "a\u0000")) assertTrue(name, LegacyPathGuard.invalidExtraName(name))
        assertFalse(LegacyPathGuard.invalidExtraName("Unity"))
        tmp.deleteRecursively()
    }

    companion object {
        /**
         * Plugin name passed to every host.call in this class.
         */
        const val P = "AlfredLegacy"
    }
}
