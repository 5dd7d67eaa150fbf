/*
 * Checks that a failure at each consent step (info update, form load, form show) reaches the
 * caller of BaconSDK.requestConsentIfRequired and leaves callFlowState at SETUP. FailingContract
 * takes every other UmpContract call from DefaultUmpContract, and its step number picks which call
 * reports a FormError. Each loop round installs a fresh contract, makes one request and pumps the
 * main looper until a failure arrives. The @After hook puts the default contract back.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaconSDKTest {
    /** A contract whose UMP call at the given step fails; consent is always required. */
    private class FailingContract(private val failingStep: Int) : UmpContract by DefaultUmpContract() {
        override fun requestConsentInfoUpdate(
            consentInformation: ConsentInformation,
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: () -> Unit,
            onFailure: (FormError) -> Unit
        ) = if (failingStep == 1) onFailure(FormError(11, "info update failed")) else onSuccess()

        override fun loadConsentForm(context: Context, onSuccess: (ConsentForm) -> Unit, onFailure: (FormError) -> Unit) =
            if (failingStep == 2) {
                onFailure(FormError(12, "form load failed"))
            } else {
                // Any other step gets a form whose show fails at once through its dismiss
                // listener, which is how step 3 fails.
                onSuccess(ConsentForm { _, listener -> listener.onConsentFormDismissed(FormError(13, "form show failed")) })
            }

        override fun getConsentStatus(consentInformation: ConsentInformation) = ConsentInformation.ConsentStatus.REQUIRED
    }

    @After
    fun restoreContract() {
        BaconSDK.ump(DefaultUmpContract())
    }

    @Test
    fun umpFailuresReachTheCallerWithTheirCodesAndFreeTheSlot() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each key is both the failing step and the code the caller must receive, not the
        // FormError codes 11 to 13, while the messages pass unchanged.
        val expected = mapOf(1 to "info update failed", 2 to "form load failed", 3 to "form show failed")

        for ((step, message) in expected) {
            val failures = mutableListOf<Pair<Int, String>>()
            BaconSDK.ump(FailingContract(step)).setup()
            BaconSDK.requestConsentIfRequired(activity, {}, { failures += it.code to it.message })

            // Idling runs posted main-looper tasks. After five seconds the loop ends and the
            // assertion below fails on an empty list rather than hanging.
            val deadline = System.currentTimeMillis() + 5000
            while (failures.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            assertEquals(listOf(step to message), failures)
            assertEquals(CallFlowState.SETUP, BaconSDK.callFlowState)
        }
    }
}
