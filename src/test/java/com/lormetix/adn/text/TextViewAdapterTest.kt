/*
 * Checks TextViewAdapter against the AdTextView it creates. Style bits map to the typeface and
 * paint flags, auto-size is given as [min, max, step], shadows as [dx, dy, radius, color], and max
 * lines also set ellipsizing. view() must run create with an application context before the view
 * exists.
 */
package com.lormetix.adn.text

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import com.lormetix.adn.context.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextViewAdapterTest {
    private val text = TextViewAdapter.Factory().create() as TextViewAdapter

    private fun view(): AdTextView {
        text.create(ContextHolder(RuntimeEnvironment.getApplication()))
        return text.view as AdTextView
    }

    @Test
    fun styleBitsAddUp() {
        val view = view()
        assertSame(view, text.controller.view)
        // 3 or 4 = 7: the low bits 3 give bold italic and bit 4 adds strike-through.
        text.setTextStyle(3 or 4)
        assertEquals(Typeface.BOLD_ITALIC, view.typeface.style)
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, view.paint.flags and Paint.STRIKE_THRU_TEXT_FLAG)
        // Low bits 0 keep the typeface; flags are only added.
        text.setTextStyle(8)
        assertEquals(Typeface.BOLD_ITALIC, view.typeface.style)
        // Bit 8 adds underline and leaves strike-through set.
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG or Paint.UNDERLINE_TEXT_FLAG, view.paint.flags and (Paint.STRIKE_THRU_TEXT_FLAG or Paint.UNDERLINE_TEXT_FLAG))
        // Non-zero low bits replace the typeface: 2 alone turns bold italic into italic.
        text.setTextStyle(2)
        assertEquals(Typeface.ITALIC, view.typeface.style)
    }

    @Test
    fun autoSizeConfigAcceptedAndRefused() {
        val view = view()
        // 12 to 40 in steps of 2 is accepted, switching the view to uniform auto-size (type 1).
        assertTrue(text.setAutoSizeConfig(intArrayOf(12, 40, 2)))
        assertEquals(1, view.autoSizeTextType)
        assertEquals(2, view.autoSizeStepGranularity)
        val accepted = view.autoSizeMaxTextSize
        // Each refused array returns false and leaves the accepted maximum as it was.
        for (bad in listOf(intArrayOf(12, 13, 2), intArrayOf(0, 40, 2), intArrayOf(40, 12, 2), intArrayOf(12, 40, 0), intArrayOf(12, 40))) {
            assertFalse(text.setAutoSizeConfig(bad))
        }
        assertEquals(accepted, view.autoSizeMaxTextSize)
        text.setAutoSize(false)
        assertEquals(0, view.autoSizeTextType)
    }

    @Test
    fun shadowAndMaxLines() {
        val view = view()
        text.setShadow(intArrayOf(1, 2, 3, Color.RED))
        assertEquals(listOf(1f, 2f, 3f), listOf(view.shadowDx, view.shadowDy, view.shadowRadius))
        assertEquals(Color.RED, view.shadowColor)
        // A three-value shadow is ignored, so the radius stays 3.
        text.setShadow(intArrayOf(9, 9, 9))
        assertEquals(3f, view.shadowRadius)
        // Setting max lines also sets end ellipsizing.
        text.setMaxLines(2)
        assertEquals(2, view.maxLines)
        assertEquals(TextUtils.TruncateAt.END, view.ellipsize)
    }
}
