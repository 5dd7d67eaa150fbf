/*
 * Both actions end in a shown form. DirectManageConsentAction takes the form BaconSDK already
 * holds and hands it, with BaconSDK itself, to PresentConsentFormAction. That action clears the
 * held form, shows it and routes the outcome to reportSuccess or reportFailure.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.ConsentForm

/**
 * Shows the preloaded form on the activity, on the main thread.
 */
internal class DirectManageConsentAction(
    private val activity: Activity,
    private val onFinished: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The form is read when invoked, not when built; checkNotNull throws IllegalStateException
        // if none is held.
        PresentConsentFormAction(BaconSDK, checkNotNull(BaconSDK.consentForm), activity, onFinished, onFailure)()
    }
}

/**
 * Shows [consentForm] on the activity, on the main thread; a shown form is used up. Dismissed
 * without error, the call finishes with the consent value now stored; a show error fails with
 * code 3.
 */
internal class PresentConsentFormAction(
    private val baconSDK: BaconSDK,
    private val consentForm: ConsentForm,
    private val activity: Activity,
    private val onFinished: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Cleared before show, so even a failed show leaves no form, and the next manageConsent
        // loads a fresh one.
        baconSDK.consentForm = null
        consentForm.show(activity) { formError ->
            if (formError == null) {
                baconSDK.reportSuccess(onFinished, activity)
            } else {
                baconSDK.reportFailure(onFailure, ConsentResult.Failure.CONSENT_FORM_SHOW_FAILURE, formError)
            }
        }
    }
}
