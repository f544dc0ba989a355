package com.cydanix.alfred.consent

/** A failed UMP call: contract error code, message and the SDK's own error code. */
class UmpError(val code: String, val message: String, val nativeCode: Int)
