/*
 * Checks each BaconWrapper consent flow end to end under Robolectric, answering forms by clicking
 * the dialog's buttons and reading results from a callback that records each event as text.
 * BaconSDK is one object shared by all tests, so setUp clears its debug settings and calls setup
 * again before each one. awaitUntil drives the main looper until a condition holds or 5 s pass,
 * and awaitEvent and answerForm build on it.
 */
package com.velsavio.bacon.unity

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.google.android.ump.ConsentDebugSettings
import com.velsavio.baconandroidsdk.BaconSDK
import com.velsavio.baconandroidsdk.CallFlowState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Runs each consent job through BaconWrapper as Unity calls it, on the UMP stand-in. */
@RunWith(RobolectricTestRunner::class)
class BaconWrapperTest {
    private lateinit var activity: Activity
    /**
     * A fresh recorder per test object, so events start empty.
     */
    private val callback = RecordingCallback()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BaconSDK.debugSettings = null
        BaconWrapper.setup(false)
    }

    @Test
    fun eeaFormAnsweredBothWaysThenReset() {
        BaconWrapper.setTestDeviceGeography(activity, ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA)
        BaconWrapper.setTestDeviceAdvertisingIdentifiers(activity, arrayOf("hashed-device-id"))
        // The test settings must outlive a collection before the request.
        System.gc()

        BaconWrapper.requestConsentIfRequired(activity, callback)
        // Consent given: the reads then give status 3 (OBTAINED), privacy options 2, value true, a
        // TC string and all four mode flags 1.
        answerForm(consent = true)
        awaitEvent("requestFinished(true)")
        assertEquals(3, BaconWrapper.getConsentStatus(activity))
        assertEquals(2, BaconWrapper.getPrivacyOptionsRequirementStatus(activity))
        assertEquals(true, BaconWrapper.getConsentValue(activity))
        assertNotNull(BaconWrapper.getEncodedTCString(activity))
        assertEquals(consentMode(1), BaconWrapper.getConsentMode(activity))

        BaconWrapper.manageConsent(activity, callback)
        // Refusing in manageConsent turns the value to false and every mode flag to 0.
        answerForm(consent = false)
        awaitEvent("manageFinished(false)")
        assertEquals(false, BaconWrapper.getConsentValue(activity))
        assertEquals(consentMode(0), BaconWrapper.getConsentMode(activity))

        // resetApi clears the stored state: status goes back to 0 and the TC string to null.
        BaconSDK.resetApi(activity)
        assertEquals(0, BaconWrapper.getConsentStatus(activity))
        assertNull(BaconWrapper.getEncodedTCString(activity))
    }

    @Test
    fun outsideEeaNoFormIsShownAndNothingIsRequired() {
        BaconWrapper.setTestDeviceGeography(activity, ConsentDebugSettings.DEBUG_GEOGRAPHY_NOT_EEA)

        BaconWrapper.requestConsentIfRequired(activity, callback)
        // Consent is not required here, so the request finishes without a form and with value
        // false.
        awaitEvent("requestFinished(false)")

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, BaconWrapper.getConsentStatus(activity))
        assertEquals(1, BaconWrapper.getPrivacyOptionsRequirementStatus(activity))
        assertEquals(consentMode(0), BaconWrapper.getConsentMode(activity))
    }

    @Test
    fun loadConsentPreloadsTheFormThatManageConsentShows() {
        BaconWrapper.setTestDeviceGeography(activity, ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA)

        BaconWrapper.loadConsent(activity, callback)
        // loadConsent keeps the form in BaconSDK.consentForm without showing a dialog;
        // manageConsent then shows that form and empties the slot.
        awaitEvent("dialogLoaded")
        assertNotNull(BaconSDK.consentForm)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        BaconWrapper.manageConsent(activity, callback)
        answerForm(consent = true)
        awaitEvent("manageFinished(true)")
        assertNull(BaconSDK.consentForm)
    }

    @Test
    fun callBeforeSetupFailsWithCode5UntilSetup() {
        // Puts BaconSDK back in DEFAULT, as if setup had never run.
        BaconSDK.callFlowState = CallFlowState.DEFAULT

        BaconWrapper.requestConsentIfRequired(activity, callback)
        awaitEvent("requestFailed(5)")
        BaconWrapper.loadConsent(activity, callback)
        awaitEvent("dialogFailed(5)")

        BaconWrapper.setup(false)
        BaconWrapper.loadConsent(activity, callback)
        awaitEvent("dialogLoaded")
    }

    @Test
    fun concurrentCallFailsWithCode6AndLeavesTheRunningCallAlone() {
        BaconWrapper.setTestDeviceGeography(activity, ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA)
        // Left unanswered, so this request holds the call slot while the next two calls arrive.
        BaconWrapper.requestConsentIfRequired(activity, callback)

        BaconWrapper.loadConsent(activity, callback)
        awaitEvent("dialogFailed(6)")
        BaconWrapper.manageConsent(activity, callback)
        awaitEvent("manageFailed(6)")

        // Once the running request finishes, the slot is free again and loadConsent succeeds.
        answerForm(consent = true)
        awaitEvent("requestFinished(true)")
        BaconWrapper.loadConsent(activity, callback)
        awaitEvent("dialogLoaded")
    }

    @Test
    fun finishingActivityFailsWithCode4AndFreesTheSlot() {
        // A finishing activity makes the call fail with code 4; the second loadConsent, with a
        // live activity, shows that this failure freed the slot.
        activity.finish()

        BaconWrapper.loadConsent(activity, callback)
        awaitEvent("dialogFailed(4)")

        BaconWrapper.loadConsent(Robolectric.buildActivity(Activity::class.java).setup().get(), callback)
        awaitEvent("dialogLoaded")
    }

    /**
     * BaconWrapper's consent mode compares equal to a map of the four flags, each 0 or 1.
     */
    private fun consentMode(flag: Int) =
        mapOf("analyticsStorage" to flag, "adStorage" to flag, "adUserData" to flag, "adPersonalization" to flag)

    private fun answerForm(consent: Boolean) {
        // The form appears only after the info update and the load have run on the main looper, so
        // the test waits for it to be showing.
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(if (consent) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    }

    private fun awaitEvent(event: String) {
        // Matches any recorded event, not just the newest, so an event already recorded satisfies
        // a later wait at once.
        awaitUntil { event in callback.events }
    }

    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            // The failure message lists every event so far, which shows where a flow stopped.
            check(System.currentTimeMillis() < deadline) { "Timed out; callbacks so far: ${callback.events}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Records each result; one that does not arrive on the main thread is marked. */
    private class RecordingCallback : UnityConsentCallback {
        val events = mutableListOf<String>()

        private fun record(event: String) {
            // A callback off the main thread records a different string, so the awaited event
            // never matches and the test times out.
            events += if (Looper.myLooper() == Looper.getMainLooper()) event else "$event off the main thread"
        }

        override fun onRequestConsentFinished(consentGiven: Boolean) = record("requestFinished($consentGiven)")
        override fun onRequestConsentFailed(code: Int, message: String) = record("requestFailed($code)")
        override fun onConsentDialogLoaded() = record("dialogLoaded")
        override fun onConsentDialogFailed(code: Int, message: String) = record("dialogFailed($code)")
        override fun onManageConsentFinished(consentGiven: Boolean) = record("manageFinished($consentGiven)")
        override fun onManageConsentFailed(code: Int, message: String) = record("manageFailed($code)")
    }
}
