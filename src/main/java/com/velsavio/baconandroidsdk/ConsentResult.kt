package com.velsavio.baconandroidsdk

/**
 * The outcome of a consent SDK operation.
 *
 * The consent methods (`requestConsentIfRequired`, `manageConsent`,
 * `loadConsent`) report one of these two states on the success / failure callback.
 *
 * @see Success the operation completed and produced a consent result
 * @see Failure the operation could not complete
 */
sealed class ConsentResult {
    /**
     * @param consentGiven `true` if the user granted consent, `false` otherwise.
     */
    class Success(val consentGiven: Boolean) : ConsentResult()

    /**
     * The consent operation could not be completed.
     *
     * @param code numeric error code; use the `CONSENT_*` constants below to interpret it.
     * @param message human-readable error description suitable for logging or debug UI.
     */
    class Failure(val code: Int, val message: String) : ConsentResult() {
        /**
         * Codes start at 1 and must stay distinct, since callers tell failures apart only by
         * comparing code. As const val they are inlined into calling code at compile time, so
         * changing a value means rebuilding those callers too.
         */
        companion object {
            /** The consent info update failed; the form is unavailable. */
            const val CONSENT_INFO_UPDATE_FORM_UNAVAILABLE = 1
            /** The consent form failed to load. */
            const val CONSENT_FORM_LOAD_FAILURE = 2
            /** The consent form loaded but could not be shown. */
            const val CONSENT_FORM_SHOW_FAILURE = 3
            /** The UI is in an invalid state. */
            const val CONSENT_UI_INVALID_STATE = 4
            /** The consent SDK was not initialized. */
            const val CONSENT_NOT_INITIALIZED = 5
            /** Another consent call is already in progress. */
            const val CONSENT_CONCURRENT_CALL = 6
        }
    }
}
