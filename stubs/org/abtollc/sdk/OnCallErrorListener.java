/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of call errors.
 */
package org.abtollc.sdk;

public interface OnCallErrorListener {

    void onCallError(String remoteContact, int statusCode, String statusText);
}
