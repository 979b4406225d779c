/*
 * Drives the app's platform SIP calling under Robolectric, with FEATURE_SIP switched on: outgoing
 * calls start from the keypad, and incoming calls go through account registration and the ringing
 * screen. Before each test, setUp stops ApiServer, builds a new SipManager, clears MyApplication's
 * static call state and adds the Alice account, so no call, listener or profile carries over from
 * an earlier test. The helpers run main-looper tasks one at a time, end a call from a separate
 * thread as the remote side would, and read the only History row. CallJobsTest supplies the
 * account, keypad, typing, sensor and dialog helpers.
 */
package zw.co.zol;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import io.realm.RealmResults;
import zw.co.zol.account.Detail;
import zw.co.zol.call.WalkieTalkieActivity;
import zw.co.zol.database.History;
import zw.co.zol.phone.IncomingCallActivity;
import zw.co.zol.phone.Keypad;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.USE_SIP;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zw.co.zol.CallJobsTest.ALICE;
import static zw.co.zol.CallJobsTest.near;

/** The platform SIP path (android.net.sip) with FEATURE_SIP turned on. */
@RunWith(RobolectricTestRunner.class)
public class PlatformSipTest {

    Application app;

    @Before
    public void setUp() {
        ApiServer.stop();
        app = RuntimeEnvironment.getApplication();
        // The feature has to be set before the next line runs, because SipManager.newInstance
        // returns null when the package manager does not report FEATURE_SIP.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        MyApplication.mSipManager = SipManager.newInstance(app);
        // MyApplication keeps the SIP profile, the calls, the listener and the receiver in static
        // fields, so each one is cleared here; otherwise a value set by an earlier test would
        // still be visible in this one.
        MyApplication.mSipProfile = null;
        MyApplication.localProfileUri = null;
        MyApplication.call = null;
        MyApplication.incomingCall = null;
        MyApplication.listener = null;
        MyApplication.callReceiver = null;
        MyApplication.callNow = false;
        shadowOf(app).grantPermissions(USE_SIP, CALL_PHONE, READ_CONTACTS, WRITE_CONTACTS, RECORD_AUDIO);
        // The password is not empty, so SipManager.register accepts this account and calls
        // onRegistrationDone instead of failing with 401.
        CallJobsTest.addAccount("Alice", ALICE, "sip-alice-1");
        // the host's media player plays the ringtone it is told about
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(MyApplication.settings_ringtone_uri)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Runs queued main-thread tasks one by one (a call's timer re-posts itself at once, so idle() would not end). */
    static void step(int tasks) {
        for (int i = 0; i < tasks; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The other side ends the call: the SIP stack reports it on its own thread. */
    static void endedByPeer(final SipAudioCall call) throws Exception {
        // A one-slot array carries any Throwable out of the anonymous Runnable, which can only
        // capture locals that are effectively final.
        final Throwable[] thrown = new Throwable[1];
        Thread peer = new Thread(new Runnable() {
            public void run() {
                try {
                    call.endCall();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        peer.start();
        // join waits until endCall, and the listener callbacks it triggers, have finished on the
        // peer thread, so thrown[0] is safe to read; idle() then runs whatever the app posted to
        // the main thread.
        peer.join();
        assertNull(thrown[0]);
        CallJobsTest.idle();
    }

    static History lastCall() {
        RealmResults<History> rows = MyApplication.realm.where(History.class).findAll();
        // Exactly one row is required, so the tests call this only after their first call; after
        // later calls they check the row count directly.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void keypadOpensTheProfileRegistersAndCalls() throws Exception {
        Sensor sensor = CallJobsTest.proximity();
        Keypad keypad = CallJobsTest.openKeypad();
        View root = keypad.getView();
        // The keys 0, 8, 6, 7, 7 build the number "08677", which comes back below as the peer
        // profile's user name.
        CallJobsTest.type(root, R.id.zero, R.id.eight, R.id.six, R.id.seven, R.id.seven);
        keypad.call();
        CallJobsTest.idle();
        // The local profile URI combines the Alice account's user name with the sip.example host.
        assertEquals("sip:" + ALICE + "@sip.example", MyApplication.localProfileUri);
        assertEquals(ALICE, MyApplication.prefs.getString("active_account", ""));
        assertEquals("08677", MyApplication.call.getPeerProfile().getUserName());
        assertEquals(View.VISIBLE, root.findViewById(R.id.during_call_options_layout).getVisibility());
        assertTrue(near(sensor, true));
        assertFalse(near(sensor, false));
        assertTrue(near(sensor, true));

        // The call is still CALLING, so answerCall sets it to ESTABLISHED and calls
        // onCallEstablished on this thread; the UI work that callback posts runs only when step()
        // runs it.
        MyApplication.call.answerCall(30); // the peer picks up
        // Ten single tasks are enough for the duration timer to appear; idle() would never finish,
        // because the timer re-posts itself.
        step(10);
        TextView duration = (TextView) root.findViewById(R.id.call_duration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        // After the clock moves forward five seconds, the next timer tick shows minutes, a colon
        // and two-digit seconds: "0:05".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        step(10);
        assertEquals("0:05", duration.getText().toString());
        root.findViewById(R.id.call).performClick(); // now the hang-up button
        CallJobsTest.idle();
        // Hanging up must release the wake lock the call acquired; the same check is made when the
        // peer ends the next call.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialpad_layout).getVisibility());
        assertEquals("08677", lastCall().getPhone_number());
        assertFalse(lastCall().getIncoming_call());

        // the next call's timer starts from nought; the peer ends it
        keypad.call();
        CallJobsTest.idle();
        MyApplication.call.answerCall(30);
        step(10);
        // No time has passed since this second call was answered, so "0:00" shows the displayed
        // time restarted rather than carrying on from the earlier "0:05".
        assertEquals("0:00", duration.getText().toString());
        assertTrue(near(sensor, true));
        endedByPeer(MyApplication.call);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialpad_layout).getVisibility());
        // Each ended call writes its own History row: one for the hang-up, one for the peer ending
        // the call.
        assertEquals(2, MyApplication.realm.where(History.class).findAll().size());

        // an account whose profile can't be built fails to register; the open profile stays
        CallJobsTest.addAccount("Bad", "bad user", "pw");
        keypad.connect(1, true);
        CallJobsTest.idle();
        assertEquals("Registration for your call failed. Please check your internet and/or account settings?",
                CallJobsTest.message(ShadowDialog.getLatestDialog()));
        // The failed registration left the profile that was already open in place; it was not
        // replaced or closed.
        assertEquals("sip:" + ALICE + "@sip.example", MyApplication.mSipProfile.getUriString());
    }

    @Test
    public void incomingCallRingsIsAnsweredTalkedAndEnded() throws Exception {
        Sensor sensor = CallJobsTest.proximity();
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("zolphone://account?voipusername=" + ALICE + "&voippassword=sip-alice-1"
                        + "&crmusername=alice&crmpassword=alice-pass"))).setup().get();
        // Registering through Detail opens the profile with an incoming-call PendingIntent, which
        // deliverIncomingCall needs before it can find a registered profile.
        detail.register();
        CallJobsTest.idle();
        assertTrue(ShadowToast.showedToast(ALICE + " Registered"));
        assertEquals(ALICE, MyApplication.prefs.getString("active_account", ""));
        detail.register(); // registered again: still one incoming-call screen a call

        View button = Robolectric.buildActivity(WalkieTalkieActivity.class).setup().get().findViewById(R.id.pushToTalk);
        // The manager sends the profile's PendingIntent with the caller's URI in EXTRA_PEER_URI,
        // and the app answers by starting IncomingCallActivity.
        MyApplication.mSipManager.deliverIncomingCall("sip:00263771234567@sip.example");
        CallJobsTest.idle();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        // No second activity was started, even though the account was registered twice.
        assertNull(shadowOf(app).getNextStartedActivity());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        CallJobsTest.idle();
        TextView caller = (TextView) screen.findViewById(R.id.display_number);
        // The caller URI holds "00263771234567", and the screen shows it with the leading 00
        // replaced by "+".
        assertEquals("+263771234567", caller.getText().toString());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating()); // "Vibrate on ring" is on by default

        // While the call is ringing, the call button answers it; pressed again later, it hangs up.
        screen.findViewById(R.id.call).performClick();
        step(10);
        assertFalse(vibrator.isVibrating());
        SipAudioCall call = MyApplication.call;
        // The call the app answered is the same object it received as incomingCall.
        assertTrue(call == MyApplication.incomingCall);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.during_call_options_layout).getVisibility());
        // SipAudioCall.startAudio sets this mode only once the call is ESTABLISHED, so it shows
        // the app started audio after answering.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION,
                ((AudioManager) app.getSystemService(AudioManager.class)).getMode());
        assertFalse(near(sensor, false));
        assertTrue(near(sensor, true));

        // push to talk: unmuted while the button is held
        call.toggleMute();
        // The call was muted on the line above, so the down event has to unmute it and the up
        // event has to mute it again.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(call.isMuted());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(call.isMuted());

        screen.findViewById(R.id.call).performClick(); // now the hang-up button
        CallJobsTest.idle();
        // Hanging up on the incoming screen finishes the activity.
        assertTrue(screen.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("+263771234567", lastCall().getPhone_number());
        assertTrue(lastCall().getIncoming_call());

        // with "Vibrate on ring" off the next call only rings; answered, then the caller hangs up
        MyApplication.settings_vibrate_on_ring = false;
        MyApplication.mSipManager.deliverIncomingCall("sip:00263771234567@sip.example");
        CallJobsTest.idle();
        screen = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        CallJobsTest.idle();
        // With vibration turned off, the new ringing screen leaves the vibrator still; the call is
        // then answered and ended by the peer, and that also finishes the screen.
        assertFalse(vibrator.isVibrating());
        screen.findViewById(R.id.call).performClick();
        step(10);
        endedByPeer(MyApplication.call);
        assertTrue(screen.isFinishing());
        assertEquals(2, MyApplication.realm.where(History.class).findAll().size());
    }
}
