/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of a call that has been answered.
 */
package org.abtollc.sdk;

public interface OnCallConnectedListener {

    void onCallConnected(String remoteContact);
}
