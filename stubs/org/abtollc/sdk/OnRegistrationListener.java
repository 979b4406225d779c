/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of account registration.
 */
package org.abtollc.sdk;

public interface OnRegistrationListener {

    void onRegistered(long accountId);

    void onRegistrationFailed(long accountId, int statusCode, String statusText);

    void onUnRegistered(long accountId);
}
