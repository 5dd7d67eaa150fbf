/*
 * Exposes the consent SDK to a Unity or Java caller as static methods that forward each call to
 * BaconSDK. Kotlin lambdas, enums and the ConsentMode object are turned into UnityConsentCallback
 * calls, ints and a string-to-int map. Request, load and manage report back through the callback,
 * while the getters return their values directly.
 */
package com.velsavio.bacon.unity

import android.app.Activity
import com.velsavio.baconandroidsdk.BaconSDK
import kotlin.jvm.JvmStatic

object BaconWrapper {
    @JvmStatic
    fun setup(underAge: Boolean) {
        BaconSDK.setup(underAge)
    }

    @JvmStatic
    fun requestConsentIfRequired(activity: Activity, resultCallback: UnityConsentCallback) {
        // A null result and a consentGiven of false both reach the callback as false.
        BaconSDK.requestConsentIfRequired(
            activity = activity,
            onConsentFinished = { result -> resultCallback.onRequestConsentFinished(result?.consentGiven == true) },
            onConsentFailure = { result -> resultCallback.onRequestConsentFailed(result.code, result.message) }
        )
    }

    @JvmStatic
    fun loadConsent(activity: Activity, loadCallback: UnityConsentCallback) {
        // The preload success carries no value, so the callback only learns that the dialog
        // loaded.
        BaconSDK.loadConsent(
            activity = activity,
            onConsentPreloadSuccess = { loadCallback.onConsentDialogLoaded() },
            onConsentPreloadFailure = { result -> loadCallback.onConsentDialogFailed(result.code, result.message) }
        )
    }

    @JvmStatic
    fun manageConsent(activity: Activity, resultCallback: UnityConsentCallback) {
        BaconSDK.manageConsent(
            activity = activity,
            onConsentFinished = { result -> resultCallback.onManageConsentFinished(result?.consentGiven == true) },
            onConsentFailure = { result -> resultCallback.onManageConsentFailed(result.code, result.message) }
        )
    }

    @JvmStatic
    fun setTestDeviceGeography(activity: Activity, geography: Int) {
        BaconSDK.setTestDeviceGeography(activity, geography)
    }

    @JvmStatic
    fun setTestDeviceAdvertisingIdentifiers(activity: Activity, identifiers: Array<String>) {
        // The Java array is copied into a List for the SDK.
        BaconSDK.setTestDeviceAdvertisingIdentifiers(activity, identifiers.toList())
    }

    /**
     * Returns the enum ordinal, so the caller must decode by declaration order, and reordering
     * that enum changes the numbers.
     */
    @JvmStatic
    fun getConsentStatus(activity: Activity) = BaconSDK.getConsentStatus(activity).ordinal

    @JvmStatic
    fun getPrivacyOptionsRequirementStatus(activity: Activity) =
        BaconSDK.getPrivacyOptionsRequirementStatus(activity).ordinal

    @JvmStatic
    fun getConsentValue(activity: Activity) = BaconSDK.getConsentValue(activity)

    @JvmStatic
    fun getEncodedTCString(activity: Activity) = BaconSDK.getEncodedTCString(activity)

    @JvmStatic
    fun getConsentMode(activity: Activity): Map<String, Int> {
        val consentMode = BaconSDK.getConsentMode(activity)
        // Each flag becomes 1 or 0, so an adStorage of true yields the entry "adStorage" to 1.
        return mapOf(
            "analyticsStorage" to if (consentMode.analyticsStorage) 1 else 0,
            "adStorage" to if (consentMode.adStorage) 1 else 0,
            "adUserData" to if (consentMode.adUserData) 1 else 0,
            "adPersonalization" to if (consentMode.adPersonalization) 1 else 0,
        )
    }
}
