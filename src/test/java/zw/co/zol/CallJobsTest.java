/*
 * Exercises the app's calling paths through the SIP SDK under Robolectric. Covered are the Splash
 * start-up with its permission, network and registration dialogs, registration on boot, the
 * support number, the ScreenAV call screen, the incoming-call service, and the Keypad with its
 * account picker. Tests share MyApplication's static state (realm, prefs, abtoPhone, flags), so
 * setUp clears the registration flags and the API address first. Helpers build the needed state:
 * grant and network set permissions and connectivity, addAccount stores a Realm row, and register
 * performs a full registered start-up. The remote side of a call is played through AbtoPhone's
 * deliverResponse and deliverIncomingCall.
 */
package zw.co.zol;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.utils.codec.Codec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.realm.RealmResults;
import zw.co.zol.abto.IncomingCallService;
import zw.co.zol.abto.ScreenAV;
import zw.co.zol.database.Accounts;
import zw.co.zol.database.History;
import zw.co.zol.phone.Keypad;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;
import zw.co.zol.zolphone.Splash;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.USE_SIP;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calls through the SIP SDK: start-up, boot, the Keypad, the support number, the call screen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "zw.co.zol.abto") // ScreenAV's timer reads System.currentTimeMillis: the looper's clock
public class CallJobsTest {

    /**
     * This SIP user name belongs to the account most tests store, and it is what prefs should hold
     * as active_account after that account registers.
     */
    static final String ALICE = "2638677000101";

    Application app;

    @Before
    public void setUp() {
        // With no API server, the app's background requests fail like an offline phone, so only
        // the SDK paths are exercised.
        ApiServer.stop();
        app = RuntimeEnvironment.getApplication();
        // These static flags survive between tests, and a value left over from an earlier test
        // would change which branch Splash and the Keypad take.
        MyApplication.isAnyAccountRegistered = false;
        MyApplication.callNow = false;
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock forward. SDK
        // callbacks, dialogs and posted UI updates only appear after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * This opens and commits its own transaction, so it must not be called inside another one. An
     * empty password gives an account whose registration is refused.
     */
    static void addAccount(String name, String user, String password) {
        MyApplication.realm.beginTransaction();
        Accounts account = MyApplication.realm.createObject(Accounts.class);
        account.setDisplay_name(name);
        account.setVoip_username(user);
        account.setVoip_password(password);
        MyApplication.realm.commitTransaction();
    }

    /** Only the given network connected (-1: none). */
    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile get a NetworkInfo that is connected only if it matches type. For
        // example, network(TYPE_MOBILE) leaves Wi-Fi disconnected and mobile connected, and -1
        // matches neither type.
        for (int t : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(null, t, 0, t == type,
                    t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    Splash launchSplash() {
        // setup() runs create, start and resume, as a real launch from the home screen would.
        Splash splash = Robolectric.buildActivity(Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return splash;
    }

    /** Alice stored, on Wi-Fi: the Splash start-up; returns the screen it opened. */
    Intent register() {
        // Granting the permissions before launch makes Splash skip its permission request, and
        // Wi-Fi avoids the mobile-data branch, so start-up goes straight to registering.
        grant(USE_SIP, CALL_PHONE);
        network(ConnectivityManager.TYPE_WIFI);
        addAccount("Alice", ALICE, "sip-alice-1");
        Splash splash = launchSplash();
        // Finishing shows that Splash moved on instead of stopping at a dialog. The next screen is
        // only recorded, so it is read back from the shadow.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The phone's proximity sensor (5 cm range), there before the call screens look it up. */
    static Sensor proximity() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // near() reports 0 for close and this maximum range of 5 for far.
        shadowOf(sensor).setMaximumRange(5);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /** The phone comes near the ear or goes away; returns whether the screen-off lock is then held. */
    static boolean near(Sensor sensor, boolean near) {
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{near ? 0 : 5}).build());
        // The newest wake lock stands for the call screen's screen-off lock, so being held means
        // the screen is off.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    static String message(android.app.Dialog dialog) {
        // This reads the AlertDialog's built-in message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startUpRegistersTheStoredAccount() {
        Intent next = register();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The open_accounts extra is absent because a stored account exists and registered.
        assertFalse(next.hasExtra("open_accounts"));
        AbtoPhoneCfg config = MyApplication.abtoPhone.getConfig();
        assertEquals(250, config.getCodecPriority(Codec.G729));
        assertEquals(240, config.getCodecPriority(Codec.G722));
        assertEquals(150, config.getCodecPriority(Codec.PCMU));
        assertEquals("ZOLphone/1.0", config.getUserAgent());
        // A successful registration saves this user as the active account.
        assertEquals(ALICE, MyApplication.prefs.getString("active_account", ""));
        // A completed registration also starts the service that listens for incoming calls.
        assertEquals(IncomingCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startUpAsksForPermissionsAndANetwork() {
        // This test grants no permissions and turns off every network, so Splash must request the
        // permissions and then meet the network failure.
        network(-1);
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Splash splash = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{USE_SIP, CALL_PHONE}, request.requestedPermissions);
        // refused: the screen comes back without asking again
        controller.pause();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        controller.resume();
        assertSame(request, shadowOf(splash).getLastRequestedPermission());

        // granted: the phone is initialized once, whose start finds no network
        grant(USE_SIP, CALL_PHONE);
        // The pause-result-resume sequence is repeated, this time with both permissions granted.
        controller.pause();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        controller.resume();
        idle();
        // A single dialog shows that initialization ran only once, even though the screen went
        // through a resume.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(retry).contains("problem with your Internet Connection"));

        // on mobile data without the setting the user may go on unregistered
        network(ConnectivityManager.TYPE_MOBILE);
        // Retrying on mobile data takes the branch that lets the user continue without
        // registering.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.get_started).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progress).getVisibility());
        // An account id of -1 means no account is registered.
        assertEquals(-1, MyApplication.abtoPhone.getCurrentAccountId());
    }

    @Test
    public void startUpWithARefusedOrNoAccount() {
        grant(USE_SIP, CALL_PHONE);
        network(ConnectivityManager.TYPE_WIFI);
        // The empty password makes registration fail, so Splash stays open behind a retry dialog.
        addAccount("Bob", "2638677000102", "");
        Splash splash = launchSplash();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Registration Failed. Retry?", message(failed));
        assertFalse(splash.isFinishing());

        // With every account deleted, the retry finds none to register and opens MainActivity with
        // open_accounts set.
        MyApplication.realm.beginTransaction();
        MyApplication.realm.where(Accounts.class).findAll().deleteAllFromRealm();
        MyApplication.realm.commitTransaction();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_accounts", false));
    }

    /** Relaunched with the SDK registered, Splash's support number is called; returns the call screen. */
    Intent supportCall() {
        // register() leaves the SDK registered in static state, so this second Splash launch sees
        // a registered phone.
        register();
        Splash splash = launchSplash();
        splash.findViewById(R.id.phone_number).performClick();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void supportNumberCallsThroughTheSdkElseByTel() {
        // Only CALL_PHONE is granted and nothing is registered here, so the support number falls
        // back to an ACTION_CALL tel: intent.
        grant(CALL_PHONE);
        Splash splash = launchSplash();
        splash.findViewById(R.id.phone_number).performClick();
        Intent tel = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, tel.getAction());
        assertEquals("tel:08677 000 000", tel.getDataString());

        Intent call = supportCall();
        assertEquals(ScreenAV.class.getName(), call.getComponent().getClassName());
        // The SDK path dials the same number with its spaces removed, as a SIP URI, and passes the
        // active call's id to ScreenAV.
        assertEquals("sip:08677000000@sip.example:5060", call.getStringExtra("remote_contact"));
        assertFalse(call.getBooleanExtra("incoming", true));
        assertTrue(MyApplication.abtoPhone.getActiveCallId() != -1);
        assertEquals(MyApplication.abtoPhone.getActiveCallId(), call.getIntExtra(ScreenAV.CALL_ID, -2));
    }

    @Test
    public void callScreenFollowsTheCallAndLogsItOnce() {
        // The sensor must be added before ScreenAV is built, because the call screen looks it up
        // at creation.
        Sensor sensor = proximity();
        ActivityController<ScreenAV> controller = Robolectric.buildActivity(ScreenAV.class, supportCall()).setup();
        ScreenAV screen = controller.get();
        AbtoPhone phone = MyApplication.abtoPhone;
        TextView status = (TextView) screen.findViewById(R.id.caller_call_status);
        View keypad = screen.findViewById(R.id.keypad);
        assertEquals("Calling", status.getText().toString());
        // The in-call keypad stays disabled until the call is answered.
        assertFalse(keypad.isEnabled());
        // The standard SIP codes are played in turn: 180 Ringing leaves "Calling", 183 Session
        // Progress changes the status, and 200 OK connects the call.
        phone.deliverResponse(180);
        idle();
        assertEquals("Calling", status.getText().toString());
        phone.deliverResponse(183);
        idle();
        assertEquals("Session in progress", status.getText().toString());

        phone.deliverResponse(200);
        idle();
        assertEquals("Call in progress...", status.getText().toString());
        // the screen goes off only while the phone is at the ear
        assertFalse(near(sensor, false));
        assertTrue(near(sensor, true));
        assertFalse(near(sensor, false));
        assertTrue(near(sensor, true));
        // Moving the looper clock 5.5 s also moves ScreenAV's timer clock (see @Config). Whole
        // seconds are shown, so 5500 ms appears as "0:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        TextView duration = (TextView) screen.findViewById(R.id.call_duration);
        assertEquals("0:05", duration.getText().toString());
        assertTrue(keypad.isEnabled());
        // Opening the keypad and turning haptics off means the digits send tones without
        // vibrating.
        keypad.performClick();
        MyApplication.settings_haptic_feedback = false;
        screen.findViewById(R.id.one).performClick();
        screen.findViewById(R.id.two).performClick();
        screen.findViewById(R.id.hash).performClick();
        assertEquals("12#", phone.getSentTones());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each toggle also switches its icon. A second mute click restores the plain icon and
        // unmutes the microphone.
        screen.findViewById(R.id.toggle_speaker_button).performClick();
        screen.findViewById(R.id.mute).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.speaker_white, iconOf(screen, R.id.speaker_imageview));
        assertEquals(R.drawable.mute_white, iconOf(screen, R.id.mute_imageview));
        screen.findViewById(R.id.mute).performClick();
        assertFalse(audio.isMicrophoneMute());
        assertEquals(R.drawable.mute, iconOf(screen, R.id.mute_imageview));

        // The status changes at once, while the SDK's disconnect arrives on the looper and
        // finishes the screen.
        screen.findViewById(R.id.caller_hang_up_button).performClick();
        assertEquals("Disconnecting", status.getText().toString());
        idle();
        assertTrue(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the hang-up's own close is due
        // Destroying the screen must release the proximity wake lock.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        RealmResults<History> rows = MyApplication.realm.where(History.class).findAll();
        // The hang-up, its delayed close and destroy all ran, yet only one History row exists. It
        // holds the dialled digits, the shown duration and the outgoing flag.
        assertEquals(1, rows.size());
        assertEquals("08677000000", rows.get(0).getPhone_number());
        assertEquals("0:05", rows.get(0).getCall_length());
        assertFalse(rows.get(0).getIncoming_call());
    }

    static int iconOf(ScreenAV screen, int id) {
        // Each icon is identified by the drawable resource it was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The phone's contacts: two numbers. */
    public static class Contacts extends QueryProvider {
        /**
         * Every query returns both rows regardless of uri or selection, so the app must pick the
         * matching contact itself.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            rows.addRow(new Object[]{"Office", "0242 700 000"});
            rows.addRow(new Object[]{"Mum", "08677000555"});
            return rows;
        }
    }

    @Test
    public void incomingCallRingsWithTheContactsNameAndIsAnswered() {
        grant(READ_CONTACTS, WRITE_CONTACTS);
        // The provider is registered under the contacts authority, so the app's lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        register();
        // The service is started from the intent register() recorded: flags 0, start id 1.
        Robolectric.buildService(IncomingCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The caller's number is in international form while the matching contact row holds a
        // local form, yet the screen must show that contact's name rather than the first row's.
        MyApplication.abtoPhone.deliverIncomingCall("sip:2638677000555@sip.example");
        idle();
        // The service starts the ring screen from the application context, so the intent is read
        // from the app's shadow.
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertTrue(ring.getBooleanExtra("incoming", false));
        ScreenAV screen = Robolectric.buildActivity(ScreenAV.class, ring).setup().get();
        TextView status = (TextView) screen.findViewById(R.id.caller_call_status);
        View pickUp = screen.findViewById(R.id.caller_pick_up_button);
        assertEquals("Ringing", status.getText().toString());
        assertEquals("Mum", ((TextView) screen.findViewById(R.id.caller_contact_name)).getText().toString());
        assertEquals(View.VISIBLE, pickUp.getVisibility());

        // Answering hides the pick-up button and switches the status to in-call.
        pickUp.performClick();
        idle();
        assertEquals("Call in progress...", status.getText().toString());
        assertEquals(View.GONE, pickUp.getVisibility());
    }

    @Test
    public void bootRegistersTheSavedAccount() {
        grant(USE_SIP);
        addAccount("Alice", ALICE, "sip-alice-1");
        // The saved active_account tells the boot receiver which stored account to register.
        MyApplication.prefs.edit().putString("active_account", ALICE).commit();
        // idle() below lets the receiver and the SDK's registration run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(MyApplication.abtoPhone.isActive());
        assertEquals(250, MyApplication.abtoPhone.getConfig().getCodecPriority(Codec.G729));
        assertTrue(MyApplication.abtoPhone.getCurrentAccountId() != -1);
        assertTrue(MyApplication.isAnyAccountRegistered);
        assertEquals(IncomingCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    static Keypad openKeypad() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The loop below finds the Keypad page by type among the tab fragment's children and fails
        // if the page is absent.
        MyApplication.viewPager.setCurrentItem(2);
        idle();
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof Keypad) {
                return (Keypad) page;
            }
        }
        throw new AssertionError("no Keypad");
    }

    static void backspace(View root) {
        View backspace = root.findViewById(R.id.backspace);
        // Backspace reacts to touch rather than clicks, so each down-up pair deletes one
        // character.
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static void type(View root, int... keys) {
        for (int key : keys) {
            root.findViewById(key).performClick();
        }
    }

    @Test
    public void keypadTypesAndCallsRegisteringFirst() {
        grant(USE_SIP, CALL_PHONE, READ_CONTACTS, WRITE_CONTACTS, RECORD_AUDIO);
        network(ConnectivityManager.TYPE_MOBILE);
        launchSplash();
        View root = openKeypad().getView();
        TextView number = (TextView) root.findViewById(R.id.display_number);
        View call = root.findViewById(R.id.call);
        type(root, R.id.star, R.id.hash);
        // A long press on zero enters "+".
        root.findViewById(R.id.zero).performLongClick();
        assertEquals("*#+", number.getText().toString());
        backspace(root);
        assertEquals("*#", number.getText().toString());
        backspace(root);
        backspace(root);
        // Once the number is empty the hint text shows, and the extra backspace on an empty number
        // is harmless.
        assertEquals("Call someone...", number.getText().toString());
        // An empty number is refused with a toast.
        call.performClick();
        assertTrue(ShadowToast.showedToast("Please enter a valid phone number"));

        type(root, R.id.zero, R.id.eight, R.id.six, R.id.seven, R.id.seven);
        // A valid number with no stored account is refused with another toast.
        call.performClick();
        assertTrue(ShadowToast.showedToast("You need to set up an account first before you can start making calls."));

        // not registered: account 0 is registered, then the call goes out
        addAccount("Alice", ALICE, "sip-alice-1");
        // Calling while unregistered first registers account 0 and then places the call.
        call.performClick();
        idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenAV.class.getName(), screen.getComponent().getClassName());
        assertEquals("sip:08677@sip.example:5060", screen.getStringExtra("remote_contact"));
        assertEquals(ALICE, MyApplication.prefs.getString("active_account", ""));
        long account = MyApplication.abtoPhone.getCurrentAccountId();
        assertTrue(account != -1);

        // registered: straight to the call
        call.performClick();
        assertEquals(ScreenAV.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The account id is unchanged, so the second call reused the registration.
        assertEquals(account, MyApplication.abtoPhone.getCurrentAccountId());
    }

    static void pick(View root, int account) {
        // The picker lists accounts in the order they were added, so item 0 is the first stored
        // account.
        root.findViewById(R.id.account_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(account);
        idle();
    }

    @Test
    public void accountPickerReRegistersTheChosenAccount() {
        register();
        addAccount("Bob", "2638677000102", "");
        View root = openKeypad().getView();
        TextView name = (TextView) root.findViewById(R.id.account);
        assertEquals("Alice", name.getText().toString());

        // Item 1 has an empty password, so its registration fails and active_account is cleared to
        // "".
        pick(root, 1);
        assertEquals("Registration for your call failed. Please check your internet and/or account settings?",
                message(ShadowDialog.getLatestDialog()));
        assertEquals("", MyApplication.prefs.getString("active_account", null));

        // Choosing item 0 again re-registers it and restores the shown name and the saved account.
        pick(root, 0);
        assertEquals("Alice", name.getText().toString());
        assertEquals(ALICE, MyApplication.prefs.getString("active_account", ""));
        assertTrue(MyApplication.abtoPhone.getCurrentAccountId() != -1);
    }
}
