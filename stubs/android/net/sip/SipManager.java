// Stand-in for android.net.sip.SipManager (the platform SIP API Android no longer ships).
// There is a manager only where the platform reports FEATURE_SIP. It keeps the opened profiles,
// their registrations and the incoming calls, and reports to the app's listeners on the calling
// thread. deliverIncomingCall stands for the network delivering an INVITE: it sends the opened
// profile's incoming-call PendingIntent with the caller's URI in EXTRA_PEER_URI.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SipManager {

    public static final String EXTRA_PEER_URI = "android.net.sip.extra.PEER_URI";

    private static final int UNAUTHORIZED = 401;
    /**
     * Registration in this stub needs no network: it succeeds at once with a fixed 3600-second
     * expiry, or fails with 401 when the profile has no password. On the platform, a SIP server
     * decides both the outcome and the expiry.
     */
    private static final long EXPIRY_SECONDS = 3600;

    private final Context mContext;
    private final Map<String, SipProfile> mProfiles = new LinkedHashMap<>();
    private final Map<String, PendingIntent> mIncomingCallIntents = new HashMap<>();
    private final Set<String> mRegistered = new HashSet<>();
    private final Map<String, SipAudioCall> mIncomingCalls = new HashMap<>();

    private SipManager(Context context) {
        mContext = context;
    }

    public static SipManager newInstance(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP)) {
            return null;
        }
        return new SipManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
            SipRegistrationListener listener) throws SipException {
        String uri = localProfile.getUriString();
        mProfiles.remove(uri);
        mProfiles.put(uri, localProfile);
        mIncomingCallIntents.put(uri, incomingCallPendingIntent);
        if (listener != null) {
            register(uri, listener);
        }
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
        if (!mProfiles.containsKey(localProfileUri)) {
            throw new SipException("Profile not opened: " + localProfileUri);
        }
        register(localProfileUri, listener);
    }

    /**
     * Registers with the account's credentials: a profile without a password is refused.
     */
    private void register(String uri, SipRegistrationListener listener) {
        listener.onRegistering(uri);
        String password = mProfiles.get(uri).getPassword();
        if (password == null || password.isEmpty()) {
            mRegistered.remove(uri);
            listener.onRegistrationFailed(uri, UNAUTHORIZED, "Unauthorized");
        } else {
            mRegistered.add(uri);
            listener.onRegistrationDone(uri, EXPIRY_SECONDS);
        }
    }

    public boolean isOpened(String localProfileUri) throws SipException {
        return mProfiles.containsKey(localProfileUri);
    }

    public boolean isRegistered(String localProfileUri) throws SipException {
        return mRegistered.contains(localProfileUri);
    }

    public void close(String localProfileUri) throws SipException {
        mProfiles.remove(localProfileUri);
        mIncomingCallIntents.remove(localProfileUri);
        mRegistered.remove(localProfileUri);
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
            SipAudioCall.Listener listener, int timeout) throws SipException {
        if (!mProfiles.containsKey(localProfileUri)) {
            throw new SipException("Profile not opened: " + localProfileUri);
        }
        SipAudioCall call = new SipAudioCall(mContext, parse(peerProfileUri), SipAudioCall.CALLING);
        call.setListener(listener);
        call.reportState();
        return call;
    }

    /**
     * Takes the incoming call the broadcast names; the listener hears it ringing.
     */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        String peerUri = incomingCallIntent == null ? null : incomingCallIntent.getStringExtra(EXTRA_PEER_URI);
        // This stub finds an incoming call by the peer URI in the intent, so a second call from
        // the same URI replaces the first. The platform's incoming-call intent names the call by
        // EXTRA_CALL_ID instead.
        SipAudioCall call = mIncomingCalls.get(peerUri);
        if (call == null || call.mState == SipAudioCall.ENDED) {
            mIncomingCalls.remove(peerUri);
            throw new SipException("No incoming call from " + peerUri);
        }
        call.setListener(listener);
        call.reportState();
        return call;
    }

    /**
     * The network delivers a call from peerUri to the last registered profile that was opened
     * with an incoming-call PendingIntent.
     */
    public SipAudioCall deliverIncomingCall(String peerUri) throws SipException {
        PendingIntent pendingIntent = null;
        for (String uri : mProfiles.keySet()) {
            if (mRegistered.contains(uri) && mIncomingCallIntents.get(uri) != null) {
                pendingIntent = mIncomingCallIntents.get(uri);
            }
        }
        if (pendingIntent == null) {
            throw new SipException("No registered profile takes incoming calls");
        }
        SipAudioCall call = new SipAudioCall(mContext, parse(peerUri), SipAudioCall.RINGING);
        mIncomingCalls.put(peerUri, call);
        try {
            pendingIntent.send(mContext, 0, new Intent().putExtra(EXTRA_PEER_URI, peerUri));
        } catch (PendingIntent.CanceledException e) {
            mIncomingCalls.remove(peerUri);
            throw new SipException("Incoming-call intent cancelled");
        }
        return call;
    }

    private static SipProfile parse(String uri) throws SipException {
        try {
            return new SipProfile.Builder(uri).build();
        } catch (ParseException e) {
            throw new SipException(e.getMessage());
        }
    }
}
