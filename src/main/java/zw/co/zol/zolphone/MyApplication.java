/*
 * Sets up the process-wide state once when the application starts and keeps it in public static
 * fields that other classes read and write directly. onCreate opens the default Realm, takes the
 * SIP phone from the base class, creates an analytics tracker, a typeface and the platform
 * SipManager, then loads the saved settings from the "user_details" preferences. A key that is
 * absent falls back to the default passed in its getter. The fields that onCreate does not assign
 * start out with their declared value or the Java default (false, 0 or null) until other code sets
 * them.
 */
package zw.co.zol.zolphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;

import zw.co.zol.receiver.IncomingCallReceiver;

/**
 * The app's shared state, loaded once when the process starts. Settings are kept in the
 * "user_details" preferences under the keys their screens write.
 */
public class MyApplication extends AbtoApplication {

    /**
     * Gates BaseActivity.Log: while this is false, nothing is written to the log.
     */
    public static boolean DEBUG = false;

    /**
     * A single Realm opened in onCreate; Realm instances are tied to the thread that opened them.
     */
    public static Realm realm;
    public static SharedPreferences prefs;
    public static AbtoPhone abtoPhone;
    public static Tracker tracker;
    public static Typeface typeFace;

    // SIP server
    public static String Host = "sip.example";
    public static String ProxyHost = "sip.example";
    /**
     * Loaded from "port" with 5060 as the default; the update check stores a new value under the
     * same key.
     */
    public static int Port;

    // from the update check
    public static String about;
    /**
     * Uses the same timestamp format the update check writes, for example
     * 2000-01-01T00:00:00.000+0000.
     */
    public static String next_update;

    public static String active_account;
    public static String codecs;
    /**
     * These two flags start false on every launch and are not read from the preferences.
     */
    public static boolean isAnyAccountRegistered = false;
    /**
     * Set true to make the accounts list fetch balances when it is shown; saving an account in
     * Detail also sets it.
     */
    public static boolean refreshAccounts = false;

    // settings
    public static boolean settings_vibrate_on_ring;
    public static boolean settings_haptic_feedback;
    public static boolean settings_keypad_tone;
    public static boolean settings_use_cellular_data;
    public static boolean settings_run_in_background;
    public static String settings_ringtone_title;
    public static String settings_ringtone_uri;

    // help
    public static boolean categoriesLoadedForFirstTime;
    /**
     * Starts at a fixed timestamp in the same format as next_update.
     */
    public static String kb_last_updated = "2000-01-01T00:00:00.000+0000";

    // a call asked for by another phone tab
    public static boolean callNow = false;
    public static String callNumber = "";
    public static TabLayout tabLayout;
    /**
     * Null until a screen assigns them.
     */
    public static ViewPager viewPager;

    // platform SIP
    public static SipManager mSipManager;
    public static SipProfile mSipProfile;
    public static String localProfileUri;
    public static SipAudioCall call;
    public static SipAudioCall incomingCall;
    public static Intent incomingCallIntent;
    public static SipAudioCall.Listener listener;
    public static IncomingCallReceiver callReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Realm.init must run before getDefaultInstance, or the default configuration does not
        // exist.
        Realm.init(this);
        realm = Realm.getDefaultInstance();

        abtoPhone = getAbtoPhone();
        // A new tracker is created on each process start.
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-1");
        typeFace = Typeface.create("sans-serif", Typeface.NORMAL);
        mSipManager = SipManager.newInstance(this);

        prefs = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        // The getters return the saved value when it exists; otherwise they return the default
        // given here, which is what a first run sees.
        Port = prefs.getInt("port", 5060);
        about = prefs.getString("about", "");
        next_update = prefs.getString("next_update", "2000-01-01T00:00:00.000+0000");
        active_account = prefs.getString("active_account", "");
        // Defaults to G729 when no codec has been saved.
        codecs = prefs.getString("codecs", "G729");
        settings_vibrate_on_ring = prefs.getBoolean("vibrate_on_ring", true);
        settings_haptic_feedback = prefs.getBoolean("haptic_feedback", true);
        settings_keypad_tone = prefs.getBoolean("keypad_tone", true);
        settings_use_cellular_data = prefs.getBoolean("use_cellular_data", false);
        settings_run_in_background = prefs.getBoolean("run_in_background", true);
        settings_ringtone_title = prefs.getString("ringtone_title", "1985");
        // Defaults to a raw audio resource inside the app package, to match the ringtone title
        // default above.
        settings_ringtone_uri = prefs.getString("ringtone_uri", "android.resource://zw.co.zol.zolphone/raw/r1985");
        // Remains false until something stores true under this key.
        categoriesLoadedForFirstTime = prefs.getBoolean("categoriesLoadedForFirstTime", false);
    }
}
