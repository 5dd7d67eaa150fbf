package com.velsavio.baconandroidsdk

/**
 * Google Consent Mode signals built from the current consent choices.
 *
 * This class holds the four consent signals that control
 * whether analytics or ad data may be collected.
 *
 * @param analyticsStorage Whether analytics storage is allowed (e.g., Google Analytics cookies).
 * @param adStorage Whether ad storage is allowed (e.g., ad identifiers, frequency capping).
 * @param adUserData Whether user data can be sent to Google for advertising purposes.
 * @param adPersonalization Whether personalized advertising is allowed.
 */
data class ConsentMode(
    val analyticsStorage: Boolean = false,
    val adStorage: Boolean = false,
    val adUserData: Boolean = false,
    val adPersonalization: Boolean = false,
)
