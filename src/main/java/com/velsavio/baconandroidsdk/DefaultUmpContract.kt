/*
 * Passes BaconSDK's UMP calls straight through, adapting UMP's listener interfaces to Kotlin
 * function types. The stored-value reads come from the strings UMP's form leaves in the app's
 * default SharedPreferences, always through the application context, so they see the same file
 * whatever context is passed.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Calls UMP, and reads what the consent form stored in the app's default SharedPreferences.
 */
internal class DefaultUmpContract : UmpContract {
    override fun getConsentInformation(context: Context): ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    override fun requestConsentInfoUpdate(
        consentInformation: ConsentInformation,
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        // Each lambda becomes one of UMP's single-method listener interfaces; the FormError is
        // passed on unchanged.
        consentInformation.requestConsentInfoUpdate(activity, params, { onSuccess() }, { onFailure(it) })
    }

    override fun loadConsentForm(
        context: Context,
        onSuccess: (ConsentForm) -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        UserMessagingPlatform.loadConsentForm(context, { onSuccess(it) }, { onFailure(it) })
    }

    override fun getConsentStatus(consentInformation: ConsentInformation) = consentInformation.consentStatus

    /**
     * True when purpose 1 of the IAB purpose consents is granted.
     */
    override fun getConsentValue(context: Context) =
        preferences(context).getString(PURPOSE_CONSENTS, null)?.startsWith("1") == true

    /**
     * Null when no TC string is stored, as BaconWrapperTest reads after BaconSDK.resetApi.
     */
    override fun getEncodedTCString(context: Context): String? = preferences(context).getString(TC_STRING, null)

    /**
     * The stored digits are, in order, ad_storage, ad_user_data, ad_personalization and
     * analytics_storage, where 1 means granted. Nothing stored gives all false.
     */
    override fun getConsentMode(context: Context): ConsentMode {
        // A missing key becomes an empty string, and getOrNull gives null past the end, so a short
        // value never throws: with "10" stored, only adStorage is true.
        val values = preferences(context).getString(CONSENT_MODE_VALUES, null).orEmpty()
        fun granted(index: Int) = values.getOrNull(index) == '1'
        return ConsentMode(
            analyticsStorage = granted(3),
            adStorage = granted(0),
            adUserData = granted(1),
            adPersonalization = granted(2),
        )
    }

    /**
     * PreferenceManager in android.preference is deprecated; the suppression only silences that
     * warning.
     */
    @Suppress("DEPRECATION")
    private fun preferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    private companion object {
        const val TC_STRING = "IABTCF_TCString"
        // A string of 0 and 1 digits, one per purpose, starting at purpose 1. getConsentValue
        // checks only its first character, so "1011" gives true and a missing key gives false.
        const val PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        const val CONSENT_MODE_VALUES = "UMP_consentModeValues"
    }
}
