package com.cydanix.alfred.legacy

/** An I/O failure in a legacy command. */
class LegacyIoException(message: String) : Exception(message)
