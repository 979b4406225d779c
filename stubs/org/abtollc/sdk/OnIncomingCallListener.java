/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of incoming calls. The call's id is
 * AbtoPhone.getActiveCallId() when this is called.
 */
package org.abtollc.sdk;

public interface OnIncomingCallListener {

    void onIncomingCall(String remoteContact, long accountId);
}
