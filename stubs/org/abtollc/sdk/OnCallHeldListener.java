/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of a call's hold state.
 */
package org.abtollc.sdk;

public interface OnCallHeldListener {

    enum HoldState {
        ACTIVE,
        LOCAL_HOLD,
        REMOTE_HOLD
    }

    void onCallHeld(HoldState state);
}
