/*
 * Stand-in for the SIP SDK's (org.abtollc.sdk) listener of DTMF tones from the other side.
 */
package org.abtollc.sdk;

public interface OnToneReceivedListener {

    void onToneReceived(char tone);
}
