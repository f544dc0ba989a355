package com.cydanix.alfred.consent

// Данные SDK, статусы строками.
class UmpInfo(
    val consentStatus: String,
    val canRequestAds: Boolean,
    val privacyOptionsRequirement: String,
    val formAvailable: Boolean,
)
