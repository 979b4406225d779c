/*
 * Stand-in for the SIP SDK's phone (org.abtollc.sdk), a proprietary VoIP engine that can't be had
 * here. It keeps the engine's state (initialized, the registered account, one call) and reports to
 * the app's listeners on the main thread, as the engine does. Speaker and microphone go to
 * Android's AudioManager. With no network, the deliver* methods stand for what the network would
 * bring: an incoming INVITE, a response to the outgoing INVITE, the other side's BYE.
 */
package org.abtollc.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class AbtoPhone {

    private final Context context;
    private final AbtoPhoneCfg config = new AbtoPhoneCfg();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean active;
    private long currentAccountId = -1;

    private int nextCallId = 0;
    private int callId = -1;
    private String callRemoteContact;
    private boolean callIncoming;
    private boolean callConfirmed;
    private int afterEndedCallId = -1;
    private final StringBuilder sentTones = new StringBuilder();

    private OnInitializeListener initializeListener;
    private OnRegistrationListener registrationListener;
    private OnIncomingCallListener incomingCallListener;
    private OnCallConnectedListener callConnectedListener;
    private OnCallDisconnectedListener callDisconnectedListener;
    private OnCallHeldListener callHeldListener;
    private OnRemoteAlertingListener remoteAlertingListener;
    private OnToneReceivedListener toneReceivedListener;

    AbtoPhone(Context context) {
        this.context = context;
    }

    public AbtoPhoneCfg getConfig() {
        return config;
    }

    public void setInitializeListener(OnInitializeListener listener) {
        initializeListener = listener;
    }

    public void setRegistrationStateListener(OnRegistrationListener listener) {
        registrationListener = listener;
    }

    public void setIncomingCallListener(OnIncomingCallListener listener) {
        incomingCallListener = listener;
    }

    public void setCallConnectedListener(OnCallConnectedListener listener) {
        callConnectedListener = listener;
    }

    public void setCallDisconnectedListener(OnCallDisconnectedListener listener) {
        callDisconnectedListener = listener;
    }

    public void setOnCallHeldListener(OnCallHeldListener listener) {
        callHeldListener = listener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener listener) {
        remoteAlertingListener = listener;
    }

    public void setToneReceivedListener(OnToneReceivedListener listener) {
        toneReceivedListener = listener;
    }

    public synchronized void initialize() {
        active = true;
        handler.post(new Runnable() {
            public void run() {
                if (initializeListener != null) {
                    initializeListener.onInitializeState(OnInitializeListener.InitializeState.SUCCESS, "Initialized");
                }
            }
        });
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Registers the account added last. A user name and a password are what the server asks for;
     * without them it answers 401.
     */
    public synchronized void register() throws RemoteException {
        checkActive();
        final long accountId = config.getLastAccountId();
        if (!isEmpty(config.accountUser) && !isEmpty(config.accountPassword)) {
            currentAccountId = accountId;
            handler.post(new Runnable() {
                public void run() {
                    if (registrationListener != null) {
                        registrationListener.onRegistered(accountId);
                    }
                }
            });
        } else {
            currentAccountId = -1;
            handler.post(new Runnable() {
                public void run() {
                    if (registrationListener != null) {
                        registrationListener.onRegistrationFailed(accountId, 401, "Unauthorized");
                    }
                }
            });
        }
    }

    public synchronized void unregister() throws RemoteException {
        checkActive();
        final long accountId = currentAccountId;
        currentAccountId = -1;
        handler.post(new Runnable() {
            public void run() {
                if (registrationListener != null) {
                    registrationListener.onUnRegistered(accountId);
                }
            }
        });
    }

    public synchronized long getCurrentAccountId() {
        return currentAccountId;
    }

    public synchronized void startCall(String remoteContact, long accountId) throws RemoteException {
        checkActive();
        newCall(remoteContact, false);
    }

    public synchronized int getActiveCallId() {
        return callId;
    }

    /** The call not yet answered, or -1. */
    public synchronized int getBeforeConfirmedCallId() {
        return callId != -1 && !callConfirmed ? callId : -1;
    }

    /** The call that ended last, or -1. */
    public synchronized int getAfterEndedCallId() {
        return afterEndedCallId;
    }

    /**
     * Answers the ringing incoming call: 200 connects it, a final refusal (300 and up) ends it.
     */
    public synchronized void answerCall(int statusCode, boolean video) throws RemoteException {
        checkActive();
        if (callId == -1 || !callIncoming || callConfirmed) {
            return;
        }
        if (statusCode == 200) {
            connect();
        } else if (statusCode >= 300) {
            endCall(statusCode);
        }
    }

    public synchronized void hangUp() throws RemoteException {
        checkActive();
        if (callId != -1) {
            endCall(200);
        }
    }

    /** Declines the ringing incoming call (603) or cancels the outgoing one (487). */
    public synchronized void rejectCall() throws RemoteException {
        checkActive();
        if (callId != -1 && !callConfirmed) {
            endCall(callIncoming ? 603 : 487);
        }
    }

    public void setSpeakerphoneOn(boolean on) throws RemoteException {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
    }

    public void setMicrophoneMute(boolean mute) throws RemoteException {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(mute);
    }

    /** Sends a DTMF digit on the answered call; without one there is nothing to send it on. */
    public synchronized void sendTone(char tone) throws RemoteException {
        checkActive();
        if (callId != -1 && callConfirmed) {
            sentTones.append(tone);
        }
    }

    /** The DTMF digits sent on the current call, or on the last one once it has ended. */
    public synchronized String getSentTones() {
        return sentTones.toString();
    }

    /**
     * The network delivered an INVITE for the registered account: a new ringing call, reported to
     * the incoming-call listener. Returns its id, or -1 when no account is registered to reach or
     * a call is already in progress (busy).
     */
    public synchronized int deliverIncomingCall(final String remoteContact) {
        if (!active || currentAccountId == -1 || callId != -1) {
            return -1;
        }
        final int id = newCall(remoteContact, true);
        final long accountId = currentAccountId;
        handler.post(new Runnable() {
            public void run() {
                if (incomingCallListener != null) {
                    incomingCallListener.onIncomingCall(remoteContact, accountId);
                }
            }
        });
        return id;
    }

    /**
     * The network delivered a response to the outgoing call's INVITE: 1xx is reported as
     * alerting, 200 connects the call, 300 and up end it.
     */
    public synchronized void deliverResponse(final int statusCode) {
        if (callId == -1 || callIncoming || callConfirmed) {
            return;
        }
        if (statusCode < 200) {
            final int id = callId;
            handler.post(new Runnable() {
                public void run() {
                    if (remoteAlertingListener != null) {
                        remoteAlertingListener.onRemoteAlerting(id, statusCode);
                    }
                }
            });
        } else if (statusCode < 300) {
            connect();
        } else {
            endCall(statusCode);
        }
    }

    private int newCall(String remoteContact, boolean incoming) {
        callId = nextCallId++;
        callRemoteContact = remoteContact;
        callIncoming = incoming;
        callConfirmed = false;
        sentTones.setLength(0);
        return callId;
    }

    private void connect() {
        callConfirmed = true;
        final String remoteContact = callRemoteContact;
        handler.post(new Runnable() {
            public void run() {
                if (callConnectedListener != null) {
                    callConnectedListener.onCallConnected(remoteContact);
                }
            }
        });
    }

    private void endCall(final int statusCode) {
        final int id = callId;
        final String remoteContact = callRemoteContact;
        afterEndedCallId = id;
        callId = -1;
        callConfirmed = false;
        handler.post(new Runnable() {
            public void run() {
                if (callDisconnectedListener != null) {
                    callDisconnectedListener.onCallDisconnected(remoteContact, id, statusCode);
                }
            }
        });
    }

    private void checkActive() throws RemoteException {
        if (!active) {
            throw new RemoteException("SIP engine not initialized");
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
