package com.cydanix.alfred.legacy

/** Bad command arguments. */
class LegacyArgumentException(message: String) : Exception(message)
