/*
 * Each public call answers through its own pair, loadConsent through the dialog pair.
 * BaconWrapperTest expects every answer on the main thread.
 */
package com.velsavio.bacon.unity

/**
 * The results of BaconWrapper's consent calls, as Unity receives them. Unity implements it.
 */
interface UnityConsentCallback {
    fun onRequestConsentFinished(consentGiven: Boolean)

    fun onRequestConsentFailed(code: Int, message: String)

    fun onConsentDialogLoaded()

    fun onConsentDialogFailed(code: Int, message: String)

    fun onManageConsentFinished(consentGiven: Boolean)

    fun onManageConsentFailed(code: Int, message: String)
}
