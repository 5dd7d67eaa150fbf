package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.velsavio.oneringandroid.logger.LogLevel
import com.velsavio.oneringandroid.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds one consent flow at a time. The state moves from DEFAULT through setup to SETUP, then to
 * RUNNING for a public call, then back to SETUP, or to DEFAULT after a code 5 failure. Failure
 * codes used here: 1 is an info update error, 2 is a form load error, 4 is an unusable activity, 5
 * is a missing setup and 6 is a concurrent call.
 */
object BaconSDK {
    internal var consentStored = false
    internal var consentForm: ConsentForm? = null
    internal var underAgeOfConsent = false
    internal var debugSettings: ConsentDebugSettings.Builder? = null

    internal var callFlowState = CallFlowState.DEFAULT

    private var umpContract: UmpContract = DefaultUmpContract()
    /**
     * These scopes are never cancelled, and they live as long as this object.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val logger = Logger().apply {
        setDefaultTag("BaconSDK")
        setLogLevel(LogLevel.DEBUG)
    }
    private val lock = Any()

    /**
     * Claims the single call slot under the lock, so checking and switching to RUNNING happen as
     * one step. Only SETUP can move to RUNNING. DEFAULT returns code 5 and RUNNING returns code 6,
     * and neither changes the state. Within this object, only publicMethodLeaveWithSetupState
     * moves the state out of RUNNING.
     */
    private fun checkCallFlowState(): ConsentResult.Failure? {
        return synchronized(lock) {
            when (callFlowState) {
                CallFlowState.DEFAULT -> ConsentResult.Failure(
                    ConsentResult.Failure.CONSENT_NOT_INITIALIZED,
                    "Setup must be called first."
                )

                CallFlowState.SETUP -> {
                    callFlowState = CallFlowState.RUNNING
                    null
                }

                CallFlowState.RUNNING -> ConsentResult.Failure(
                    ConsentResult.Failure.CONSENT_CONCURRENT_CALL,
                    "Can only call one public method at once."
                )
            }
        }
    }

    private fun requestConsentInfoUpdate(
        activity: Activity,
        consentInformation: ConsentInformation,
        onRequestConsentInfoUpdateSuccess: () -> Unit,
        onRequestConsentInfoUpdateFailure: (ConsentResult.Failure) -> Unit
    ) {
        logger.log(LogLevel.DEBUG, "Requesting consent info update...")
        val paramsBuilder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(underAgeOfConsent)

        // Without test settings no debug settings are sent. A new ConsentDebugSettings is
        // built from the builder on every request.
        debugSettings?.let {
            paramsBuilder.setConsentDebugSettings(it.build())
        }

        val params = paramsBuilder.build()

        umpContract.requestConsentInfoUpdate(
            consentInformation,
            activity,
            params,
            {
                onConsentInfoUpdated(onRequestConsentInfoUpdateSuccess)
            },
            { formError ->
                reportConsentInfoUpdateError(
                    onRequestConsentInfoUpdateFailure,
                    formError
                )
            }
        )
    }

    private fun onConsentInfoUpdated(onRequestConsentInfoUpdateSuccess: () -> Unit) {
        logger.log(LogLevel.DEBUG, "Successfully requested consent update.")
        onRequestConsentInfoUpdateSuccess()
    }

    private fun reportConsentInfoUpdateError(
        onRequestConsentInfoUpdateFailure: (ConsentResult.Failure) -> Unit,
        formError: FormError
    ) {
        logger.log(
            LogLevel.DEBUG,
            "Request consent update error: Code: ${formError.errorCode}, message: ${formError.message}."
        )
        // Info update failures are reported with code 1. The UMP error code is only logged and is
        // not passed on.
        onRequestConsentInfoUpdateFailure(
            ConsentResult.Failure(
                ConsentResult.Failure.CONSENT_INFO_UPDATE_FORM_UNAVAILABLE,
                formError.message
            )
        )
    }

    internal fun loadConsentForm(
        activity: Activity,
        consentInformation: ConsentInformation,
        autoShowIfRequired: Boolean,
        onConsentPreloadSuccess: (() -> Unit)?,
        onConsentPreloadFailure: (ConsentResult.Failure) -> Unit
    ) {
        // Load failures are reported with code 2.
        umpContract.loadConsentForm(
            activity,
            { loadedForm ->
                onConsentFormLoaded(
                    autoShowIfRequired,
                    consentInformation,
                    this,
                    onConsentPreloadSuccess,
                    loadedForm
                )
            },
            { formError ->
                reportFormLoadError(onConsentPreloadFailure, formError)
            }
        )
    }

    private fun onConsentFormLoaded(
        autoShowIfRequired: Boolean,
        consentInformation: ConsentInformation,
        baconSDK: BaconSDK,
        onConsentPreloadSuccess: (() -> Unit)?,
        consentForm: ConsentForm
    ) {
        // With auto show, the form is kept whatever the status is. Without it, a status other than
        // REQUIRED or OBTAINED, such as NOT_REQUIRED or UNKNOWN, drops the form and marks consent
        // as stored. The success callback runs in every case.
        if (autoShowIfRequired) {
            baconSDK.consentForm = consentForm
        } else {
            val requiredOrObtained = intArrayOf(
                ConsentInformation.ConsentStatus.REQUIRED,
                ConsentInformation.ConsentStatus.OBTAINED
            )

            val consentStatus = baconSDK.umpContract.getConsentStatus(consentInformation)
            logger.log(LogLevel.DEBUG, "isConsentRequired: $consentStatus")

            // Failing this check means the status is neither REQUIRED nor OBTAINED.
            if (consentStatus !in requiredOrObtained) {
                baconSDK.consentStored = true
            } else {
                baconSDK.consentForm = consentForm
            }
        }

        logger.log(LogLevel.DEBUG, "Loaded consent successfully.")
        onConsentPreloadSuccess?.invoke()
    }

    private fun reportFormLoadError(
        onConsentPreloadFailure: (ConsentResult.Failure) -> Unit,
        formError: FormError
    ) {
        logger.log(
            LogLevel.DEBUG,
            "Consent form show error: Code: ${formError.errorCode}, message: ${formError.message}"
        )
        onConsentPreloadFailure(
            ConsentResult.Failure(
                ConsentResult.Failure.CONSENT_FORM_LOAD_FAILURE,
                formError.message
            )
        )
    }

    /**
     * Reports a failure with the given error code and the message of [formError].
     */
    internal fun reportFailure(
        onFailure: (ConsentResult.Failure) -> Unit,
        errorCode: Int,
        formError: FormError
    ) {
        onFailure(ConsentResult.Failure(errorCode, formError.message))
    }

    /**
     * Reports success together with the current consent value.
     */
    internal fun reportSuccess(onSuccess: (ConsentResult.Success) -> Unit, context: Context) {
        onSuccess(ConsentResult.Success(umpContract.getConsentValue(context)))
    }

    internal fun isConsentRequired(consentInformation: ConsentInformation): Boolean {
        // Only REQUIRED counts here. OBTAINED and NOT_REQUIRED both return false.
        val required = intArrayOf(ConsentInformation.ConsentStatus.REQUIRED)

        val consentStatus = umpContract.getConsentStatus(consentInformation)
        logger.log(LogLevel.DEBUG, "isConsentRequired: $consentStatus")

        return consentStatus in required
    }

    private fun loadConsentInternal(
        activity: Activity,
        onSuccess: () -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        val consentInformation = umpContract.getConsentInformation(activity)
        // The follow-up in ConsentInfoListener runs only after the info update succeeds. A failed
        // update goes straight to onFailure.
        requestConsentInfoUpdate(
            activity,
            consentInformation,
            onRequestConsentInfoUpdateSuccess = ConsentInfoListener(
                activity,
                consentInformation,
                onSuccess,
                onFailure
            ),
            onRequestConsentInfoUpdateFailure = onFailure
        )
    }

    internal fun manageConsentDirectly(
        activity: Activity,
        onFinished: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        logger.log(LogLevel.DEBUG, "Load has been called, calling manage directly...")
        scheduleToMainThreadWithValidActivity(
            activity,
            DirectManageConsentAction(activity, onFinished, onFailure),
            onFailure
        )
    }

    private fun manageConsentInternal(
        activity: Activity,
        onFinished: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        val consentInformation = umpContract.getConsentInformation(activity)
        // Same sequence as loadConsentInternal, but the follow-up after a successful update is
        // ConsentFormListener.
        requestConsentInfoUpdate(
            activity,
            consentInformation,
            onRequestConsentInfoUpdateSuccess = ConsentFormListener(
                activity,
                consentInformation,
                onFinished,
                onFailure
            ),
            onRequestConsentInfoUpdateFailure = onFailure
        )
    }

    internal fun manageConsentLoadAndShowManually(
        activity: Activity,
        consentInformation: ConsentInformation,
        onFinished: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        // Passes true for autoShowIfRequired, so the loaded form is always kept for presenting,
        // whatever the consent status.
        loadConsentForm(
            activity,
            consentInformation,
            true,
            ManualConsentFormListener(this, activity, onFailure, onFinished),
            onFailure
        )
    }

    internal fun presentConsentForm(
        consentForm: ConsentForm,
        activity: Activity,
        onFinished: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        logger.log(LogLevel.DEBUG, "Presenting consent form...")
        scheduleToMainThreadWithValidActivity(
            activity,
            PresentConsentFormAction(this, consentForm, activity, onFinished, onFailure),
            onFailure
        )
    }

    /**
     * Ends a public call flow: a missing setup leaves the SDK in [CallFlowState.DEFAULT],
     * anything else returns it to [CallFlowState.SETUP]. [onLeave] then runs on the main thread.
     */
    internal fun publicMethodLeaveWithSetupState(
        failure: ConsentResult.Failure?,
        onLeave: () -> Unit
    ) {
        synchronized(lock) {
            // Code 5 means setup was never called, so the state stays DEFAULT and the next call is
            // refused again. Any other outcome, success or failure, returns to SETUP so a new
            // public call can start.
            callFlowState = if (failure?.code == ConsentResult.Failure.CONSENT_NOT_INITIALIZED) CallFlowState.DEFAULT else CallFlowState.SETUP
        }
        // The state is released before onLeave is queued, so a callback that starts another public
        // method sees SETUP and is not refused with code 6.
        mainScope.launch { onLeave() }
    }

    private fun requestConsentIfRequiredInternal(
        activity: Activity,
        onFinished: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        val consentInformation = umpContract.getConsentInformation(activity)
        // Same sequence as loadConsentInternal, but the follow-up after a successful update is
        // ConsentRequestListener.
        requestConsentInfoUpdate(
            activity,
            consentInformation,
            onRequestConsentInfoUpdateSuccess = ConsentRequestListener(
                activity,
                consentInformation,
                onFinished,
                onFailure
            ),
            onRequestConsentInfoUpdateFailure = onFailure
        )
    }

    internal fun requireValidActivityState(
        activity: Activity,
        onFailure: (ConsentResult.Failure) -> Unit,
        action: () -> Unit
    ) {
        // Both a destroyed and a finishing activity abort with code 4. The action never runs in
        // either case.
        val isStateValid = if (activity.isDestroyed) {
            logger.log(LogLevel.DEBUG, "Aborting public API request as activity is destroyed.")
            false
        } else if (activity.isFinishing) {
            logger.log(LogLevel.DEBUG, "Aborting public API request as activity is finishing.")
            false
        } else {
            logger.log(LogLevel.DEBUG, "State is valid, proceeding with public API request.")
            true
        }

        if (isStateValid) {
            action()
        } else {
            onFailure(ConsentResult.Failure(ConsentResult.Failure.CONSENT_UI_INVALID_STATE, "Invalid UI thread state."))
        }
    }

    internal fun scheduleToMainThreadWithValidActivity(
        activity: Activity,
        action: () -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        // The activity is checked when the block runs on the main thread, not when it is
        // scheduled, because it may be destroyed or finishing in between.
        mainScope.launch { requireValidActivityState(activity, onFailure, action) }
    }

    /**
     * Get current consent mode.
     *
     * @param activity The current activity that the SDK was created for.
     * @return [ConsentMode] which represents the current consent mode.
     */
    fun getConsentMode(activity: Activity) = umpContract.getConsentMode(activity)

    /**
     * Get current consent status.
     *
     * @param activity The current activity that the SDK was created for.
     * @return [ConsentStatus] which represents the current consent status.
     */
    fun getConsentStatus(activity: Activity) =
        when (umpContract.getConsentInformation(activity).consentStatus) {
            // Any status other than these three, including UMP's UNKNOWN, maps to
            // ConsentStatus.UNKNOWN.
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> ConsentStatus.NOT_REQUIRED
            ConsentInformation.ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
            ConsentInformation.ConsentStatus.REQUIRED -> ConsentStatus.REQUIRED
            else -> ConsentStatus.UNKNOWN
        }

    /**
     * Get current consent.
     *
     * @param activity The current activity that the SDK was created for.
     * @return Boolean representing the current consent value.
     */
    fun getConsentValue(activity: Activity) =
        umpContract.getConsentValue(activity)

    /**
     * Get the encoded TCString from the IAB Consent SDK.
     *
     * @return the TCString value.
     */
    fun getEncodedTCString(activity: Activity) =
        umpContract.getEncodedTCString(activity)

    /**
     * Get current privacy options requirement status.
     *
     * @param activity The current activity that the SDK was created for.
     * @return [PrivacyOptionsStatus] which represents the current privacy options requirement status.
     */
    fun getPrivacyOptionsRequirementStatus(activity: Activity) =
        when (umpContract.getConsentInformation(activity).privacyOptionsRequirementStatus) {
            // Any status other than these two maps to PrivacyOptionsStatus.UNKNOWN.
            ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED -> PrivacyOptionsStatus.NOT_REQUIRED
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED -> PrivacyOptionsStatus.REQUIRED
            else -> PrivacyOptionsStatus.UNKNOWN
        }

    /**
     * Request consent using Google UMP api. The consent form will be preloaded in background and
     * won't be shown to the user.
     *
     * @param activity The current activity that the SDK was created for.
     * @param onConsentPreloadSuccess Called in case of successful request operation.
     * @param onConsentPreloadFailure Called in case of a failed request operation.
     */
    fun loadConsent(
        activity: Activity,
        onConsentPreloadSuccess: (() -> Unit)? = null,
        onConsentPreloadFailure: ((ConsentResult.Failure) -> Unit)? = null
    ) {
        val onFailure = FailureCallback(onConsentPreloadFailure)
        val onSuccess = CompletionCallback(onConsentPreloadSuccess)

        // The failure callback is invoked here on the caller's thread, before anything is
        // launched.
        checkCallFlowState()?.let {
            onFailure(it)
            return@loadConsent
        }

        // The call slot is claimed synchronously on the caller's thread, so a second call fails at
        // once with code 6. The UMP request itself is started from the IO dispatcher.
        ioScope.launch {
            loadConsentInternal(activity, onSuccess, onFailure)
        }
    }

    /**
     * Attempts to load the latest updated GDPR consent form and display it to the user.
     *
     * @param activity The current activity that the SDK was created for.
     * @param onConsentFinished Called when the consent form is completed.
     * @param onConsentFailure Called in case of a failed consent operation.
     */
    fun manageConsent(
        activity: Activity,
        onConsentFinished: (ConsentResult.Success?) -> Unit,
        onConsentFailure: ((ConsentResult.Failure) -> Unit)? = null
    ) {
        val onFinished = SuccessCallback(onConsentFinished)
        val onFailure = FailureCallback(onConsentFailure)

        checkCallFlowState()?.let {
            onFailure(it)
            return@manageConsent
        }

        ioScope.launch {
            manageConsentInternal(activity, onFinished, onFailure)
        }
    }

    /**
     * Requests consent from the user if it is required.
     *
     * @param activity The current activity that the SDK was created for.
     * @param onConsentFinished Called when the consent form is completed.
     * @param onConsentFailure Called in case of a failed consent operation.
     */
    fun requestConsentIfRequired(
        activity: Activity,
        onConsentFinished: (ConsentResult.Success?) -> Unit,
        onConsentFailure: ((ConsentResult.Failure) -> Unit)? = null
    ) {
        val onFinished = SuccessCallback(onConsentFinished)
        val onFailure = FailureCallback(onConsentFailure)

        checkCallFlowState()?.let {
            onFailure(it)
            return@requestConsentIfRequired
        }

        ioScope.launch {
            requestConsentIfRequiredInternal(activity, onFinished, onFailure)
        }
    }

    /**
     * Invokes `reset` on `ConsentInformation`.
     *
     * @param activity The current activity that the SDK was created for.
     */
    fun resetApi(activity: Activity) {
        umpContract.getConsentInformation(activity).reset()
    }

    /**
     * Sets the hashed advertising identifiers of the devices to be treated as test devices.
     *
     * @param deviceIdentifiers Device identifiers.
     */
    fun setTestDeviceAdvertisingIdentifiers(context: Context, deviceIdentifiers: Collection<String>) {
        // Both test setters add to the same builder.
        val debugSettingsBuilder = debugSettings ?: ConsentDebugSettings.Builder(context).also {
            debugSettings = it
        }

        for (identifier in deviceIdentifiers) {
            debugSettingsBuilder.addTestDeviceHashedId(identifier)
        }
    }

    /**
     * Sets the [geography] to be used for debugging purposes. This should be used in conjunction with [setTestDeviceAdvertisingIdentifiers].
     * This geography will always be used when reporting consent requests.
     *
     * @param [geography] the geography to be used for debugging purposes.
     * Must be set to one of the set of [ConsentDebugSettings] values:
     * [ConsentDebugSettings.DEBUG_GEOGRAPHY_DISABLED], [ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA]
     * or [ConsentDebugSettings.DEBUG_GEOGRAPHY_NOT_EEA]
     */
    fun setTestDeviceGeography(context: Context, geography: Int) {
        val debugSettingsBuilder = debugSettings
            ?: ConsentDebugSettings.Builder(context).also {
                debugSettings = it
            }
        debugSettingsBuilder.setDebugGeography(geography)
    }

    /**
     * Resets the SDK state so that a public method can be called. Ignored while a call is running.
     *
     * @param underAge true if the application is considered to be under the age of consent.
     */
    fun setup(
        underAge: Boolean = false,
    ) {
        // Ignored while a call is RUNNING, so the stored form and flags cannot be cleared in the
        // middle of a flow. Otherwise every setup clears the loaded form and the stored flag, even
        // when called repeatedly from SETUP.
        synchronized(lock) {
            if (callFlowState == CallFlowState.RUNNING) {
                logger.log(LogLevel.DEBUG, "Setup called concurrently.")
                return
            }

            callFlowState = CallFlowState.SETUP
            underAgeOfConsent = underAge
            consentStored = false
            consentForm = null
        }

        logger.log(LogLevel.DEBUG, "Setup completed.")
    }

    /**
     * Setup BaconSDK with a custom UmpContract.
     *
     * @return BaconSDK instance.
     */
    internal fun ump(umpContract: UmpContract): BaconSDK {
        // Replaces the contract for all later calls, including work already launched that reads
        // umpContract afterwards.
        this.umpContract = umpContract
        return this
    }
}
