package zw.co.zol;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zw.co.zol.CallJobsTest.ALICE;

/** The platform SIP path (android.net.sip) with FEATURE_SIP turned on. */
@RunWith(RobolectricTestRunner.class)
public class PlatformSipTest {

    Application app;

    @Before
    public void setUp() {
        ApiServer.stop();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        MyApplication.mSipManager = SipManager.newInstance(app);
        MyApplication.mSipProfile = null;
        MyApplication.localProfileUri = null;
        MyApplication.call = null;
        MyApplication.incomingCall = null;
        MyApplication.listener = null;
        MyApplication.callNow = false;
        shadowOf(app).grantPermissions(USE_SIP, CALL_PHONE, READ_CONTACTS, WRITE_CONTACTS, RECORD_AUDIO);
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

    static History lastCall() {
        RealmResults<History> rows = MyApplication.realm.where(History.class).findAll();
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void keypadOpensTheProfileRegistersAndCalls() {
        Keypad keypad = CallJobsTest.openKeypad();
        View root = keypad.getView();
        CallJobsTest.type(root, R.id.zero, R.id.eight, R.id.six, R.id.seven, R.id.seven);
        keypad.call();
        CallJobsTest.idle();
        assertEquals("sip:" + ALICE + "@sip.example", MyApplication.localProfileUri);
        assertEquals(ALICE, MyApplication.prefs.getString("active_account", ""));
        assertEquals("08677", MyApplication.call.getPeerProfile().getUserName());
        assertEquals(View.VISIBLE, root.findViewById(R.id.during_call_options_layout).getVisibility());

        try {
            MyApplication.call.answerCall(30); // the peer picks up
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        step(10);
        assertEquals(View.VISIBLE, root.findViewById(R.id.call_duration).getVisibility());
        root.findViewById(R.id.call).performClick(); // now the hang-up button
        CallJobsTest.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialpad_layout).getVisibility());
        assertEquals("08677", lastCall().getPhone_number());
        assertFalse(lastCall().getIncoming_call());
    }

    @Test
    public void incomingCallRingsIsAnsweredTalkedAndEnded() throws Exception {
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("zolphone://account?voipusername=" + ALICE + "&voippassword=sip-alice-1"
                        + "&crmusername=alice&crmpassword=alice-pass"))).setup().get();
        detail.register();
        CallJobsTest.idle();
        assertTrue(ShadowToast.showedToast(ALICE + " Registered"));
        assertEquals(ALICE, MyApplication.prefs.getString("active_account", ""));

        View button = Robolectric.buildActivity(WalkieTalkieActivity.class).setup().get().findViewById(R.id.pushToTalk);
        MyApplication.mSipManager.deliverIncomingCall("sip:00263771234567@sip.example");
        CallJobsTest.idle();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        CallJobsTest.idle();
        TextView caller = (TextView) screen.findViewById(R.id.display_number);
        assertEquals("+263771234567", caller.getText().toString());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating()); // "Vibrate on ring" is on by default

        screen.findViewById(R.id.call).performClick();
        step(10);
        assertFalse(vibrator.isVibrating());
        SipAudioCall call = MyApplication.call;
        assertTrue(call == MyApplication.incomingCall);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.during_call_options_layout).getVisibility());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION,
                ((AudioManager) app.getSystemService(AudioManager.class)).getMode());

        // push to talk: unmuted while the button is held
        call.toggleMute();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(call.isMuted());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(call.isMuted());

        screen.findViewById(R.id.call).performClick(); // now the hang-up button
        CallJobsTest.idle();
        assertTrue(screen.isFinishing());
        assertEquals("+263771234567", lastCall().getPhone_number());
        assertTrue(lastCall().getIncoming_call());

        // with "Vibrate on ring" off the next call only rings
        MyApplication.settings_vibrate_on_ring = false;
        MyApplication.mSipManager.deliverIncomingCall("sip:00263771234567@sip.example");
        CallJobsTest.idle();
        Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CallJobsTest.idle();
        assertFalse(vibrator.isVibrating());
    }
}
