/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of a call that has ended.
 */
package org.abtollc.sdk;

public interface OnCallDisconnectedListener {

    void onCallDisconnected(String remoteContact, int callId, int statusCode);
}
