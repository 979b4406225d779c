/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of the provisional responses (1xx) to an
 * outgoing call.
 */
package org.abtollc.sdk;

public interface OnRemoteAlertingListener {

    void onRemoteAlerting(long callId, int statusCode);
}
