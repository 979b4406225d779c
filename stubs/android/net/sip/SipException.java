// Stand-in for android.net.sip.SipException (the platform SIP API Android no longer ships).
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
