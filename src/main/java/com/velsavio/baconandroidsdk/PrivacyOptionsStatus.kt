/*
 * Entry order sets the ordinals 0, 1 and 2, so reordering changes them.
 */
package com.velsavio.baconandroidsdk

/**
 * Whether the app must offer the player a way to change the consent choice.
 */
enum class PrivacyOptionsStatus {
    UNKNOWN,
    NOT_REQUIRED,
    REQUIRED,
}
