package com.cydanix.alfred.consent

/** A validated `ump_request_info_update` request. */
class UmpRequest(
    val tagForUnderAgeOfConsent: Boolean,
    val debugGeography: String,
    val testDeviceHashedIds: List<String>,
)
