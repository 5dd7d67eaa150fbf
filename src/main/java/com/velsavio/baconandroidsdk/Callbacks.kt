/*
 * Sits between BaconSDK's consent steps and the caller: a step invokes one of these wrappers with
 * its outcome. The wrapper then hands BaconSDK.publicMethodLeaveWithSetupState the failure, or
 * null on success, along with a lambda that notifies the caller.
 */
package com.velsavio.baconandroidsdk

import android.os.Handler
import android.os.Looper

/**
 * Wraps the caller's failure callback. Each failure ends the public call, except a code 6 refusal:
 * that slot belongs to the call in progress and is left alone. The caller's callback runs on the
 * main thread.
 */
internal class FailureCallback(
    private val callback: ((ConsentResult.Failure) -> Unit)?
) : (ConsentResult.Failure) -> Unit {
    override fun invoke(failure: ConsentResult.Failure) {
        if (failure.code == ConsentResult.Failure.CONSENT_CONCURRENT_CALL) {
            // Skips publicMethodLeaveWithSetupState, so the refusal does not end the call still
            // running; concurrentCallFailsWithCode6AndLeavesTheRunningCallAlone checks this.
            Handler(Looper.getMainLooper()).post { callback?.invoke(failure) }
        } else {
            BaconSDK.publicMethodLeaveWithSetupState(failure) { callback?.invoke(failure) }
        }
    }
}

/**
 * Wraps the caller's result callback; the result ends the public call.
 */
internal class SuccessCallback(
    private val callback: (ConsentResult.Success?) -> Unit
) : (ConsentResult.Success) -> Unit {
    override fun invoke(result: ConsentResult.Success) {
        BaconSDK.publicMethodLeaveWithSetupState(null) { callback(result) }
    }
}

/**
 * Wraps the caller's completion callback; completion ends the public call.
 */
internal class CompletionCallback(
    private val callback: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // A null callback still ends the call; only the notification is skipped.
        BaconSDK.publicMethodLeaveWithSetupState(null) { callback?.invoke() }
    }
}
