/*
 * Entries must keep this order, since their ordinals are the status numbers 0 to 3.
 */
package com.velsavio.baconandroidsdk

/**
 * The consent status. The ordinals equal UMP's consent status numbers.
 */
enum class ConsentStatus {
    UNKNOWN,
    NOT_REQUIRED,
    REQUIRED,
    OBTAINED,
}
