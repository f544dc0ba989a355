/*
 * Adapts the Google UMP SDK to the UmpBackend contract. Context and activity are fetched through
 * the supplied lambdas on every call rather than kept. A call that needs one of them throws
 * IllegalStateException when it is null. SDK callbacks are turned into done calls that pass null
 * on success or a mapped UmpError. Consent and privacy-options enums are turned into contract
 * strings. The two-step form path is stateful: loadForm stores a form, showLoadedForm consumes it,
 * and reset discards it.
 */
package com.cydanix.alfred.consent

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

internal class GoogleUmpBackend(
    private val context: () -> Context?,
    private val activity: () -> Activity?,
) : UmpBackend {

    /**
     * Set only by loadForm's success callback and cleared by showLoadedForm or reset, so
     * hasLoadedForm reports whether a show can proceed.
     */
    private var form: ConsentForm? = null

    private fun information(): ConsentInformation =
        UserMessagingPlatform.getConsentInformation(
            context() ?: throw IllegalStateException("no context"),
        )

    /**
     * Lets callers check for an activity first, since the requestInfoUpdate, show and loadAndShow
     * methods throw without one.
     */
    override fun hasPresenter(): Boolean = activity() != null

    override fun requestInfoUpdate(request: UmpRequest, done: (UmpError?) -> Unit) {
        val act = activity() ?: throw IllegalStateException("no activity")
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(request.tagForUnderAgeOfConsent)
        // Дебаг-настройки добавляются только при заданной geography или тестовых устройствах.
        if (request.debugGeography != "disabled" || request.testDeviceHashedIds.isNotEmpty()) {
            // If only test device ids are given, debugGeography is still "disabled" and falls to
            // the else branch. For example, "disabled" plus one id yields DEBUG_GEOGRAPHY_DISABLED
            // with that id added.
            val debug = ConsentDebugSettings.Builder(act)
                .setDebugGeography(
                    when (request.debugGeography) {
                        "eea" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                        "regulated_us_state" ->
                            ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
                        "other" ->
                            ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_OTHER
                        else -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                    },
                )
            for (id in request.testDeviceHashedIds) debug.addTestDeviceHashedId(id)
            params.setConsentDebugSettings(debug.build())
        }
        // The success and failure listeners both end in the same done callback, with null standing
        // for success.
        information().requestConsentInfoUpdate(
            act,
            params.build(),
            { done(null) },
            { err -> done(map(err)) },
        )
    }

    override fun loadForm(done: (UmpError?) -> Unit) {
        val ctx = context() ?: throw IllegalStateException("no context")
        UserMessagingPlatform.loadConsentForm(
            ctx,
            { loaded ->
                form = loaded
                // The form is stored before done runs, so hasLoadedForm is already true inside the
                // callback.
                done(null)
            },
            { err -> done(map(err)) },
        )
    }

    override fun hasLoadedForm(): Boolean = form != null

    override fun showLoadedForm(done: (UmpError?) -> Unit) {
        val act = activity() ?: throw IllegalStateException("no activity")
        // Because the field is cleared before show, a second call throws even if the first show
        // reports an error.
        val loaded = form ?: throw IllegalStateException("no loaded form")
        form = null // одноразовая
        // A null FormError means the form was dismissed without error and reaches done as null.
        loaded.show(act) { err -> done(err?.let(::map)) }
    }

    override fun loadAndShowFormIfRequired(done: (UmpError?) -> Unit) {
        val act = activity() ?: throw IllegalStateException("no activity")
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(act) { err ->
            done(err?.let(::map))
        }
    }

    override fun showPrivacyOptionsForm(done: (UmpError?) -> Unit) {
        val act = activity() ?: throw IllegalStateException("no activity")
        UserMessagingPlatform.showPrivacyOptionsForm(act) { err ->
            done(err?.let(::map))
        }
    }

    override fun info(): UmpInfo {
        val info = information()
        // Only REQUIRED goes through a UmpCodes constant. Any status not listed, such as the SDK's
        // unknown state, becomes "unknown".
        val status = when (info.consentStatus) {
            ConsentInformation.ConsentStatus.REQUIRED -> UmpCodes.STATUS_REQUIRED
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> "not_required"
            ConsentInformation.ConsentStatus.OBTAINED -> "obtained"
            else -> "unknown"
        }
        val optionsReq = when (info.privacyOptionsRequirementStatus) {
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED -> "required"
            ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED -> "not_required"
            else -> "unknown"
        }
        // Arguments follow UmpInfo's constructor order: status, canRequestAds, options
        // requirement, form availability.
        return UmpInfo(
            status,
            info.canRequestAds(),
            optionsReq,
            info.isConsentFormAvailable,
        )
    }

    override fun reset() {
        form = null
        // The local form is dropped before the SDK reset, so it stays cleared even if
        // information() throws for a missing context.
        information().reset()
    }

    private fun map(error: FormError): UmpError {
        // Коды FormError: 2 — сеть, 3 — недопустимая операция, 4 — тайм-аут.
        val code = when (error.errorCode) {
            FormError.ErrorCode.INTERNET_ERROR -> UmpCodes.NETWORK
            FormError.ErrorCode.INVALID_OPERATION -> UmpCodes.INVALID_OPERATION
            FormError.ErrorCode.TIME_OUT -> UmpCodes.TIMEOUT
            else -> UmpCodes.INTERNAL
        }
        // The raw SDK code is kept alongside the contract code, and a null message becomes an
        // empty string.
        return UmpError(code, error.message ?: "", error.errorCode)
    }
}
