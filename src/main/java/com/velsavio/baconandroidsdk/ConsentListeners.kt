/*
 * Holds the steps BaconSDK's public flows take after a successful info update, linked through
 * BaconSDK.consentForm. loadConsent's step stores a loaded form there, and ConsentFormListener
 * shows a stored form instead of loading again. ConsentRequestListener reaches that form path only
 * when consent is required. Steps that need the activity go through
 * scheduleToMainThreadWithValidActivity, which also gets onFailure, so a failure there reaches the
 * same callback as a load failure.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.ConsentInformation

/**
 * loadConsent's step after a successful info update: loads the form on the main thread, without
 * showing it.
 */
internal class ConsentInfoListener(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val onSuccess: () -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit
) : () -> Unit {
    override fun invoke() {
        BaconSDK.scheduleToMainThreadWithValidActivity(
            activity,
            { BaconSDK.loadConsentForm(activity, consentInformation, false, onSuccess, onFailure) },
            onFailure
        )
    }
}

/**
 * requestConsentIfRequired's step after a successful info update: when consent is required, the
 * preloaded form is shown, or one is loaded and shown, as manageConsent does. Otherwise the call
 * finishes with the current consent value.
 */
internal class ConsentRequestListener(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val onFinished: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Outside the EEA this is false: the call finishes without a dialog, and BaconWrapperTest
        // reads consent value false.
        if (BaconSDK.isConsentRequired(consentInformation)) {
            // Run inline; ConsentFormListener does its own main-thread scheduling on the load
            // path.
            ConsentFormListener(activity, consentInformation, onFinished, onFailure)()
        } else {
            BaconSDK.reportSuccess(onFinished, activity)
        }
    }
}

/**
 * manageConsent's step after a successful info update: a preloaded form is shown directly, else one
 * is loaded and shown.
 */
internal class ConsentFormListener(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val onFinished: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (BaconSDK.consentForm != null) {
            BaconSDK.manageConsentDirectly(activity, onFinished, onFailure)
        } else {
            BaconSDK.scheduleToMainThreadWithValidActivity(
                activity,
                { BaconSDK.manageConsentLoadAndShowManually(activity, consentInformation, onFinished, onFailure) },
                onFailure
            )
        }
    }
}

/**
 * Presents the form that manageConsentLoadAndShowManually has just loaded and kept.
 */
internal class ManualConsentFormListener(
    private val baconSDK: BaconSDK,
    private val activity: Activity,
    private val onFailure: (ConsentResult.Failure) -> Unit,
    private val onFinished: (ConsentResult.Success) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Throws IllegalStateException if the slot is empty, so this must run only after the load
        // has stored a form.
        baconSDK.presentConsentForm(checkNotNull(baconSDK.consentForm), activity, onFinished, onFailure)
    }
}
