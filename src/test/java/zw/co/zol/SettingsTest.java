/*
 * Tests the settings screen opened from MainActivity and the Codecs activity it starts. One test
 * checks that each switch saves its value in MyApplication.prefs, that the values are read back
 * when the application starts again, and that turning cellular data off unregisters the abto
 * account only off Wi-Fi. Another picks a ringtone from a MediaStore provider served by Media and
 * checks it is saved. A third drags a codec row and checks the new order in Realm, prefs, the abto
 * codec priorities and the label on the settings screen. settings() opens the screen and network()
 * sets the connectivity state for the cellular check.
 */
package zw.co.zol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.abtollc.utils.codec.Codec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;

import io.realm.RealmResults;
import zw.co.zol.database.MyCodecsDB;
import zw.co.zol.settings.Codecs;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and Codecs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void noServer() {
        ApiServer.stop();
    }

    private static MainActivity settings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        // The click's navigation work is posted to the main looper, so the looper is idled before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void network(Context context, boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi changes between calls: it is CONNECTED or DISCONNECTED, while mobile data is
        // always CONNECTED.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void switchesPersistAndCellularOffUnregisters() throws Exception {
        MainActivity main = settings();
        // The abto phone gets an account and is registered, so the cellular switch later has a
        // registration to keep or drop.
        MyApplication.abtoPhone.initialize();
        MyApplication.abtoPhone.getConfig().addAccount("h", "h", "sip-alice-1", "pw", "a", null, 300, true);
        MyApplication.abtoPhone.register();
        int[] ids = {R.id.toggle_vibrate, R.id.toggle_haptic_feedback, R.id.toggle_keypad_tone,
                R.id.toggle_cellular_data, R.id.toggle_run_in_background};
        String[] keys = {"vibrate_on_ring", "haptic_feedback", "keypad_tone", "use_cellular_data", "run_in_background"};
        // The defaults are in the same order as ids and keys; only cellular data starts off.
        boolean[] defaults = {true, true, true, false, true};
        network(main, true);
        for (int i = 0; i < 5; i++) {
            Switch toggle = (Switch) main.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], toggle.isChecked());
            toggle.performClick();
            // The saved value is read with the default as fallback, so a key that was never
            // written returns the default and fails the check against the toggled value.
            assertEquals(keys[i], !defaults[i], MyApplication.prefs.getBoolean(keys[i], defaults[i]));
        }
        // a new start reads each setting back under its key
        MyApplication.settings_vibrate_on_ring = MyApplication.settings_haptic_feedback = MyApplication.settings_keypad_tone = true;
        // The statics are set back to their defaults before onCreate runs, so the values checked
        // next can only have come from prefs.
        MyApplication.settings_use_cellular_data = false;
        MyApplication.settings_run_in_background = true;
        main.getApplication().onCreate();
        boolean[] read = {MyApplication.settings_vibrate_on_ring, MyApplication.settings_haptic_feedback,
                MyApplication.settings_keypad_tone, MyApplication.settings_use_cellular_data, MyApplication.settings_run_in_background};
        for (int i = 0; i < 5; i++) {
            // Each switch was clicked once in the loop, so each value read back is the opposite of
            // its default.
            assertEquals(keys[i], !defaults[i], read[i]);
        }

        // cellular data off: on Wi-Fi the account stays registered, on mobile data it is unregistered
        Switch cellular = (Switch) main.findViewById(R.id.toggle_cellular_data);
        MyApplication.abtoPhone.register();
        // After the loop, cellular data is on, so this click turns it off while Wi-Fi is
        // connected; the account keeps id 0.
        cellular.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MyApplication.abtoPhone.getCurrentAccountId());
        // This click turns cellular data back on, Wi-Fi then drops, and the next click turns it
        // off again over mobile data, which unregisters the account (id -1).
        cellular.performClick();
        network(main, false);
        cellular.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, MyApplication.abtoPhone.getCurrentAccountId());
    }

    /** The phone's ringtones: one row in the media store. */
    public static class Media extends QueryProvider {
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The _ID column gets "7", columns whose names start with "title" get "Marimba",
                // and any other column gets the queried URI.
                row[i] = projection[i].equals(MediaStore.Audio.Media._ID) ? "7"
                        : projection[i].startsWith("title") ? "Marimba" : uri.toString();
            }
            // Only the internal audio URI returns the row; other audio queries get an empty
            // cursor, so exactly one phone ringtone joins the list.
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Test
    public void ringtoneIsChosenAndSaved() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity main = settings();
        // Before any choice is made, the screen shows the default ringtone "1985".
        assertEquals("1985", ((TextView) main.findViewById(R.id.ringtone)).getText().toString());
        main.findViewById(R.id.ringtone_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The three built-in ringtones come first, followed by the one Media row.
        assertEquals("[1985, Elegant, ZOLlife, Marimba]", Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Marimba", MyApplication.prefs.getString("ringtone_title", ""));
        // The saved URI is the internal audio URI followed by "/" and the row's _ID, "7".
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/7", MyApplication.prefs.getString("ringtone_uri", ""));
        assertEquals("Marimba", MyApplication.settings_ringtone_title);
        assertEquals("Marimba", ((TextView) main.findViewById(R.id.ringtone)).getText().toString());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, y, 0)); // on the grab handle
    }

    @Test
    public void dragReordersCodecs() {
        MainActivity main = settings();
        TextView label = (TextView) main.findViewById(R.id.codec);
        assertEquals("G729 (very low data)", label.getText().toString());
        main.findViewById(R.id.codec_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        Codecs codecs = Robolectric.buildActivity(Codecs.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // drag G729 (the top row) by its handle down past the last row
        RecyclerView list = (RecyclerView) ((ViewGroup) codecs.findViewById(R.id.draglistview)).getChildAt(0);
        // Moves are measured in row heights: the touch starts at the middle of the first row.
        float row = list.getChildAt(0).getHeight();
        touch(list, MotionEvent.ACTION_DOWN, row / 2);
        // Eighteen moves of a quarter row each take the finger 4.5 rows down, to y = 5 rows, the
        // bottom of a five-codec list, so G729 passes every other row.
        for (int i = 1; i <= 18; i++) {
            touch(list, MotionEvent.ACTION_MOVE, row / 2 + i * row / 4);
            // A 20 ms pause after each move lets the list's posted drag work run before the next
            // touch event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(list, MotionEvent.ACTION_UP, row / 2 + 18 * row / 4);
        // One second lets the drop animation finish and the new order be saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        RealmResults<MyCodecsDB> saved = MyApplication.realm.where(MyCodecsDB.class).findAll();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < saved.size(); i++) {
            order.append(saved.get(i).getCodec_name()).append(' ');
        }
        // G729 goes to the end and the other codecs keep their order.
        assertEquals("G722 GSM PCMA PCMU G729 ", order.toString());
        // The "codecs" preference holds only the codec now at the top.
        assertEquals("G722", MyApplication.prefs.getString("codecs", ""));
        Codec[] ranked = {Codec.G722, Codec.GSM, Codec.PCMA, Codec.PCMU, Codec.G729};
        for (int i = 1; i < ranked.length; i++) {
            // Each codec in the saved order must have a strictly higher abto priority than the one
            // after it.
            assertTrue(ranked[i].name(), MyApplication.abtoPhone.getConfig().getCodecPriority(ranked[i - 1])
                    > MyApplication.abtoPhone.getConfig().getCodecPriority(ranked[i]));
        }

        codecs.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(codecs).getResultCode());
        // The activity result is delivered to MainActivity by hand; the label then names the new
        // top codec.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(codecs).getResultIntent());
        assertEquals("G722 (high quality)", label.getText().toString());
    }
}
