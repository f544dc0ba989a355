package com.cydanix.alfred.legacy

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * The form Unity's Android PlayerPrefs give keys and string values in the
 * `<package>.v2.playerprefs` file: URL percent-encoding of the UTF-8 bytes.
 */
object UnityPrefsCodec {
    fun encode(plain: String): String = URLEncoder.encode(plain, "UTF-8")

    /** The plain text, or null when [stored] is not a valid encoding (bad escape, bytes not UTF-8). */
    fun decode(stored: String): String? {
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < stored.length) {
            val c = stored[i]
            when {
                c == '+' -> bytes.write(' '.code)
                c == '%' -> {
                    if (i + 2 >= stored.length) return null
                    val hi = hexDigit(stored[i + 1])
                    val lo = hexDigit(stored[i + 2])
                    if (hi < 0 || lo < 0) return null
                    bytes.write(hi * 16 + lo)
                    i += 2
                }
                // Characters left unescaped stand for themselves.
                else -> {
                    val end = if (Character.isHighSurrogate(c) && i + 1 < stored.length) i + 2 else i + 1
                    bytes.write(stored.substring(i, end).toByteArray(Charsets.UTF_8))
                    i = end - 1
                }
            }
            i++
        }
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
        } catch (bad: CharacterCodingException) {
            null
        }
    }

    private fun hexDigit(c: Char): Int = if (c.code < 0x80) Character.digit(c, 16) else -1
}
