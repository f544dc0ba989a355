/*
 * Holds the contract's error and status strings. GoogleUmpBackend maps FormError codes to NETWORK,
 * INVALID_OPERATION, TIMEOUT or INTERNAL.
 */
package com.cydanix.alfred.consent

// Коды контракта.
object UmpCodes {
    const val INTERNAL = "internal"
    const val NETWORK = "network"
    const val TIMEOUT = "timeout"
    const val INVALID_ARGUMENT = "invalid_argument"
    const val INVALID_OPERATION = "invalid_operation"
    const val UNSUPPORTED = "unsupported"
    const val NO_PRESENTER = "no_presenter"
    const val NOT_INITIALIZED = "not_initialized"
    const val ALREADY_IN_PROGRESS = "already_in_progress"
    const val FORM_UNAVAILABLE = "form_unavailable"

    /**
     * Its value matches the "required" literal that GoogleUmpBackend writes for the
     * privacy-options requirement.
     */
    const val STATUS_REQUIRED = "required"

    // Допустимые debug geography (прочее → disabled).
    val DEBUG_GEOGRAPHIES = setOf(
        "disabled",
        "eea",
        "regulated_us_state",
        "other",
    )
}
