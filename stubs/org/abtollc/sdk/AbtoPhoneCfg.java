/*
 * Stand-in for the SIP SDK's engine settings (org.abtollc.sdk): codec priorities, transport, user
 * agent and the SIP accounts. AbtoPhone registers the account added last.
 */
package org.abtollc.sdk;

import org.abtollc.utils.codec.Codec;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the engine settings in fields, with nothing behind them. A codec whose priority was never
 * set reads as 0. addAccount ignores every argument but user and password and returns ids starting
 * at 0.
 */
public class AbtoPhoneCfg {

    public enum SignalingTransportType {
        UDP
    }

    private final Map<Codec, Short> codecPriorities = new EnumMap<Codec, Short>(Codec.class);
    private SignalingTransportType signallingTransport = SignalingTransportType.UDP;
    private boolean useSRTP;
    private String userAgent = "";
    private String contactDetails = "";

    private long lastAccountId = -1;
    String accountUser;
    String accountPassword;

    public Codec[] getCodecList() {
        return Codec.values();
    }

    public void setCodecPriority(Codec codec, short priority) {
        codecPriorities.put(codec, priority);
    }

    public short getCodecPriority(Codec codec) {
        Short priority = codecPriorities.get(codec);
        return priority == null ? 0 : priority;
    }

    public void setSignallingTransport(SignalingTransportType type) {
        signallingTransport = type;
    }

    public void setUseSRTP(boolean use) {
        useSRTP = use;
    }

    public void setUserAgent(String agent) {
        userAgent = agent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setContactDetails(String details) {
        contactDetails = details;
    }

    /**
     * Returns the new account's id; each call adds one.
     */
    public synchronized long addAccount(String host, String proxy, String user, String password,
                                        String authId, String displayName, int expire, boolean isDefault) {
        lastAccountId++;
        accountUser = user;
        accountPassword = password;
        return lastAccountId;
    }

    long getLastAccountId() {
        return lastAccountId;
    }
}
