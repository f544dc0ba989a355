/*
 * Declares an androidx FileProvider subclass and the suffix of its authority.
 */
package com.cydanix.alfred.platform

import androidx.core.content.FileProvider

class AlfredFileProvider : FileProvider() {
    companion object {
        const val AUTHORITY_SUFFIX = ".alfred.fileprovider"
    }
}
