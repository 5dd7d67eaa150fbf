/*
 * Calls made in DEFAULT fail with code 5; BaconWrapperTest sets it to check this.
 */
package com.velsavio.baconandroidsdk

/**
 * Where [BaconSDK] stands: not set up, set up and free for a public call, or running one.
 */
enum class CallFlowState {
    DEFAULT,
    SETUP,
    RUNNING,
}
