/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of the engine's start-up.
 */
package org.abtollc.sdk;

public interface OnInitializeListener {

    enum InitializeState {
        SUCCESS,
        FAIL
    }

    void onInitializeState(InitializeState state, String message);
}
