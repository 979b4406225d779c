// Stand-in for android.net.sip.SipAudioCall (the platform SIP API Android no longer ships):
// one call's state (calling, ringing, established, ended), reported to its listener on the
// calling thread. Audio mode and speaker go to Android's AudioManager.
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;

public class SipAudioCall {

    public static class Listener {

        public void onCalling(SipAudioCall call) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    static final int CALLING = 1;
    static final int RINGING = 2;
    static final int ESTABLISHED = 3;
    static final int ENDED = 4;

    private final Context mContext;
    private final SipProfile mPeer;
    private Listener mListener;
    int mState;
    private boolean mMuted;
    private boolean mAudioStarted;

    SipAudioCall(Context context, SipProfile peer, int state) {
        mContext = context;
        mPeer = peer;
        mState = state;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public SipProfile getPeerProfile() {
        return mPeer;
    }

    void reportState() {
        if (mListener == null) {
            return;
        }
        if (mState == CALLING) {
            mListener.onCalling(this);
        } else if (mState == RINGING) {
            mListener.onRinging(this, mPeer);
        } else if (mState == ESTABLISHED) {
            mListener.onCallEstablished(this);
        } else {
            mListener.onCallEnded(this);
        }
    }

    /**
     * Answers a ringing incoming call. On an outgoing call still calling, it stands for the peer
     * picking up.
     */
    public void answerCall(int timeout) throws SipException {
        if (mState != RINGING && mState != CALLING) {
            throw new SipException("No call to answer");
        }
        mState = ESTABLISHED;
        reportState();
    }

    /**
     * Ends the call, whoever hangs up; the listener hears of it once.
     */
    public void endCall() throws SipException {
        if (mState == ENDED) {
            return;
        }
        mState = ENDED;
        stopAudio();
        reportState();
    }

    public void close() {
        mState = ENDED;
        stopAudio();
        mListener = null;
    }

    public void startAudio() {
        if (mState == ESTABLISHED && !mAudioStarted) {
            mAudioStarted = true;
            audioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    private void stopAudio() {
        if (mAudioStarted) {
            mAudioStarted = false;
            audioManager().setMode(AudioManager.MODE_NORMAL);
        }
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void toggleMute() {
        mMuted = !mMuted;
    }

    public void setSpeakerMode(boolean speakerMode) {
        audioManager().setSpeakerphoneOn(speakerMode);
    }

    private AudioManager audioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
