/*
 * Enables the OK button only while the trimmed text contains a match for the plugin's email
 * pattern. containsMatchIn accepts a match anywhere unless the pattern anchors it.
 */
package com.cydanix.alfred.platform

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

internal class EmailTextWatcher(private val okButton: Button?) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        okButton?.isEnabled = AlfredPlatformPlugin.EMAIL_PATTERN.containsMatchIn(s?.toString()?.trim().orEmpty())
    }
}
