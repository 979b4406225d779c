/*
 * Stand-in for the SIP SDK's audio codec list (org.abtollc.utils.codec).
 */
package org.abtollc.utils.codec;

public enum Codec {
    G729,
    G722,
    GSM,
    PCMA,
    PCMU
}
