// Stand-in for android.net.sip.SipProfile (the platform SIP API Android no longer ships):
// a SIP address "sip:user@domain[:port]" with the account's password and display name.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {

    private static final int DEFAULT_PORT = 5060;

    private String mUserName;
    private String mDomain;
    private int mPort = DEFAULT_PORT;
    private String mPassword;
    private String mDisplayName;

    private SipProfile() {
    }

    public String getUriString() {
        return "sip:" + mUserName + "@" + mDomain + (mPort == DEFAULT_PORT ? "" : ":" + mPort);
    }

    public String getUserName() {
        return mUserName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getSipDomain() {
        return mDomain;
    }

    /**
     * Package-private in this stub, whereas the platform SipProfile makes getPassword public.
     */
    String getPassword() {
        return mPassword;
    }

    public static class Builder {

        private final SipProfile mProfile = new SipProfile();

        public Builder(String username, String serverDomain) throws ParseException {
            // A null user name or domain gives a ParseException here, whereas the platform builder
            // throws NullPointerException for null arguments. Any name holding whitespace, '@',
            // ':' or ';' is refused by this pattern rather than by the platform's SIP address
            // parser.
            if (username == null || !username.matches("[^\\s@:;]+")) {
                throw new ParseException("Invalid SIP user name: " + username, 0);
            }
            if (serverDomain == null || !serverDomain.matches("[^\\s@:;]+")) {
                throw new ParseException("Invalid SIP domain: " + serverDomain, 0);
            }
            mProfile.mUserName = username;
            mProfile.mDomain = serverDomain;
        }

        /**
         * Parses "sip:user@domain" with an optional ":port"; the "sip:" scheme may be left out.
         */
        public Builder(String uriString) throws ParseException {
            this(userOf(uriString), domainOf(uriString));
            String hostPort = uriString.substring(uriString.indexOf('@') + 1);
            int colon = hostPort.indexOf(':');
            if (colon >= 0) {
                try {
                    setPort(Integer.parseInt(hostPort.substring(colon + 1)));
                } catch (IllegalArgumentException e) {
                    throw new ParseException("Invalid SIP port: " + uriString, colon);
                }
            }
        }

        private static String userOf(String uriString) throws ParseException {
            if (uriString == null || uriString.indexOf('@') < 0) {
                throw new ParseException("Invalid SIP URI: " + uriString, 0);
            }
            String user = uriString.substring(0, uriString.indexOf('@'));
            return user.startsWith("sip:") ? user.substring(4) : user;
        }

        private static String domainOf(String uriString) {
            String hostPort = uriString.substring(uriString.indexOf('@') + 1);
            return hostPort.indexOf(':') < 0 ? hostPort : hostPort.substring(0, hostPort.indexOf(':'));
        }

        public Builder setPassword(String password) {
            mProfile.mPassword = password;
            return this;
        }

        public Builder setPort(int port) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Invalid SIP port: " + port);
            }
            mProfile.mPort = port;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            mProfile.mDisplayName = displayName;
            return this;
        }

        public SipProfile build() {
            return mProfile;
        }
    }
}
