/*
 * Collects every UMP call and stored-consent read behind one interface, with Kotlin function types
 * in place of UMP's listener types. DefaultUmpContract implements it over UMP and the default
 * SharedPreferences.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError

/**
 * Every call [BaconSDK] makes to Google's User Messaging Platform.
 */
internal interface UmpContract {
    fun getConsentInformation(context: Context): ConsentInformation

    fun requestConsentInfoUpdate(
        consentInformation: ConsentInformation,
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    )

    fun loadConsentForm(
        context: Context,
        onSuccess: (ConsentForm) -> Unit,
        onFailure: (FormError) -> Unit
    )

    /**
     * UMP's raw status number, which the ConsentStatus ordinals follow.
     */
    fun getConsentStatus(consentInformation: ConsentInformation): Int

    fun getConsentValue(context: Context): Boolean

    /**
     * Null when nothing is stored.
     */
    fun getEncodedTCString(context: Context): String?

    fun getConsentMode(context: Context): ConsentMode
}
