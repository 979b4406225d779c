/*
 * Robolectric tests of the accounts list, deleting an account, adding one from a QR code or a
 * link, editing one, and the Service JSON parsing rules. No API server runs: the @Before hook
 * stops any that is left over, and accounts are placed in Realm directly with store. The list
 * tests check the shown text, the balance colour and the call icon per row. The Detail tests walk
 * the capture paths: scan, prefilled, invalid, duplicate, manual and edit.
 */
package zw.co.zol;

import android.content.DialogInterface;
import android.content.Intent;
import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import zw.co.zol.abto.IncomingCallService;
import zw.co.zol.account.AccountOptionsActivity;
import zw.co.zol.account.Detail;
import zw.co.zol.dao.Service;
import zw.co.zol.database.Accounts;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accounts list, deleting, adding and editing an account. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void noServer() {
        // These tests expect no server, so any server still running from another test is stopped
        // first.
        ApiServer.stop();
    }

    /**
     * Writes one account in its own transaction. The CRM login is the lower-cased name, for
     * example "Alice" gives "alice".
     */
    static void store(String name, String voip, double balance) {
        MyApplication.realm.beginTransaction();
        Accounts account = MyApplication.realm.createObject(Accounts.class);
        account.setDisplay_name(name);
        account.setCrm_login_name(name.toLowerCase());
        account.setCrm_password("pw");
        account.setVoip_username(voip);
        account.setVoip_password("vpw");
        account.setBalance(balance);
        MyApplication.realm.commitTransaction();
    }

    private static MainActivity accounts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open_accounts", true)).setup().get();
        // Idling the main looper lays out the list so that its rows exist.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAccountsAndDeletesOne() throws Exception {
        MainActivity main = accounts();
        // textOf joins the visible texts, each followed by " | ", as the expected string shows.
        assertEquals("You have not set up any accounts | ADD AN ACCOUNT | ", ApiServer.textOf(main.findViewById(R.id.feedback)));
        main.findViewById(R.id.request_access).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add_new_account", false));

        store("Alice", "sip-alice-1", 12.5);
        // bob is registered below as the active account, so his row is the one that differs in
        // icon.
        store("Bob", "sip-bob-1", 0);
        store("Carol", "sip-carol-1", -3.25);
        // The active account is matched by VOIP username.
        MyApplication.active_account = "sip-bob-1";
        MyApplication.abtoPhone.initialize();
        MyApplication.abtoPhone.getConfig().addAccount("h", "h", "sip-bob-1", "vpw", "a", null, 300, true);
        MyApplication.abtoPhone.register();
        main = accounts();
        final ListView list = (ListView) main.findViewById(R.id.list);
        // Balance colours by sign: 12.5 is green, 0 is medium gray and -3.25 is red. The call icon
        // is orange only for the active account, bob.
        int[] colours = {R.color.green, R.color.medium_gray, R.color.red};
        int[] icons = {R.drawable.grey_call, R.drawable.orange_call, R.drawable.grey_call};
        // The balance is shown as "$" followed by the double: 0 gives "$0.0" and -3.25 gives
        // "$-3.25".
        String[] shown = {"Alice sip-alice-1 $12.5", "Bob sip-bob-1 $0.0", "Carol sip-carol-1 $-3.25"};
        for (int i = 0; i < 3; i++) {
            final View row = list.getChildAt(i);
            assertEquals(shown[i], text(row, R.id.name) + " " + text(row, R.id.phone_number) + " " + text(row, R.id.balance));
            assertEquals(main.getResources().getColor(colours[i]), ((TextView) row.findViewById(R.id.balance)).getCurrentTextColor());
            ApiServer.waitFor(new ApiServer.Condition() {
                public boolean holds() { // Picasso batches its results for 200 ms of the looper's clock
                    // Each poll moves the looper clock by 100 ms so that the batched image results
                    // are delivered.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    return ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null;
                }
            });
            BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable();
            // getCreatedFromResId names the drawable resource the bitmap came from, which
            // identifies the icon.
            assertEquals(icons[i], shadowOf(icon.getBitmap()).getCreatedFromResId());
        }

        // long press on the active account (the finger lifted opens no options) → Yes: unregistered,
        // removed, the list reloads
        View bob = list.getChildAt(1);
        // The press goes down at time 0, the clock moves one second, and the finger lifts at 1000
        // ms, which is long enough for a long press to fire.
        bob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        bob.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The long press consumed the touch, so no options screen was started.
        assertNull(shadowOf(main).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // -1 means no account is current once bob is unregistered.
        assertEquals(-1, MyApplication.abtoPhone.getCurrentAccountId());
        assertEquals("Account Unregistered", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MyApplication.realm.where(Accounts.class).equalTo("voip_username", "sip-bob-1").findAll().size());
        // The same list now has two rows, so it was reloaded after the delete.
        assertEquals(2, list.getAdapter().getCount());
    }

    private static Detail detail(Intent intent) {
        return Robolectric.buildActivity(Detail.class, intent).setup().get();
    }

    private static Button submit(Detail detail) {
        return (Button) detail.findViewById(R.id.submit);
    }

    @Test
    public void addsAnAccountFromAQrCode() throws Exception {
        MyApplication.abtoPhone.initialize();
        // The add_new_account extra opens the screen in scan mode.
        Detail scan = detail(new Intent().putExtra("add_new_account", true));
        assertEquals("SCAN", submit(scan).getText().toString());
        // The first tap only asks for the camera permission, because none has been granted yet.
        submit(scan).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(scan.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        // With the permissions granted, the second tap goes on to scanning; the test then hands
        // handleResult a QR result directly.
        submit(scan).performClick();
        scan.handleResult(new Result("{\"CRMUsername\":\"alice\",\"CRMPassword\":\"alice-pass\","
                + "\"VOIPUsername\":\"2638677000101\",\"VOIPPassword\":\"sip-alice-1\"}", null, null, BarcodeFormat.QR_CODE));
        // The scan screen finishes after handing the captured data to a new Detail.
        assertTrue(scan.isFinishing());

        Detail filled = detail(shadowOf(scan).getNextStartedActivity());
        assertEquals("Your details have been captured. Press save to continue.", text(filled.getWindow().getDecorView(), R.id.intro));
        // With no display name in the code, the display name is filled with the VOIP username.
        assertEquals("2638677000101", text(filled.getWindow().getDecorView(), R.id.display_name));
        submit(filled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Accounts stored = MyApplication.realm.where(Accounts.class).findFirst();
        assertEquals("2638677000101 alice alice-pass 2638677000101 sip-alice-1", stored.getDisplay_name() + " "
                + stored.getCrm_login_name() + " " + stored.getCrm_password() + " " + stored.getVoip_username() + " " + stored.getVoip_password());
        // The toast is the VOIP username followed by " Registered".
        assertEquals("2638677000101 Registered", ShadowToast.getTextOfLatestToast());
        assertEquals("2638677000101", MyApplication.active_account);
        // A successful save starts IncomingCallService, makes the account active and sets
        // refreshAccounts so the list fetches balances again.
        assertEquals(IncomingCallService.class.getName(), shadowOf(filled).getNextStartedService().getComponent().getClassName());
        assertTrue(filled.isFinishing());
        assertTrue(MyApplication.refreshAccounts);
    }

    private static Intent link(String query) {
        // Builds a zolphone deep link whose query holds the account fields.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zolphone://account?" + query));
    }

    @Test
    public void detailChecksWhatItIsGiven() {
        // The keys are lower case here, unlike the QR JSON keys.
        String all = "voipusername=2638677000102&crmusername=dave&crmpassword=pw&voippassword=vpw";
        Detail linked = detail(link(all));
        ((EditText) linked.findViewById(R.id.display_name)).setText("");
        submit(linked).performClick();
        assertEquals("08677000102", MyApplication.realm.where(Accounts.class).findFirst().getDisplay_name());
        // the SIP engine is not running: the wait ends with the failure
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" Registration failed"));

        // The same link a second time is refused, because an account with that VOIP username
        // already exists.
        Detail again = detail(link(all));
        submit(again).performClick();
        assertEquals("Account with VOIP Username 2638677000102 already exists.", ShadowToast.getTextOfLatestToast());

        // crmpassword is missing, so the screen shows the invalid-data intro, falls back to SCAN,
        // and stores nothing.
        Detail missing = detail(link("voipusername=2638677000103&crmusername=erin&voippassword=vpw"));
        submit(missing).performClick();
        assertEquals("Invalid Data. Please scan the QR code again to add your account.", text(missing.getWindow().getDecorView(), R.id.intro));
        assertEquals("SCAN", submit(missing).getText().toString());
        assertEquals(1, MyApplication.realm.where(Accounts.class).findAll().size());

        // An empty JSON QR code is rejected when the screen opens, before any tap.
        Detail badCode = detail(new Intent().putExtra("qr_code", "{}").putExtra("DisplayName", ""));
        assertEquals("Invalid SIP data in QR code. Please scan the QR code again to add your account.",
                text(badCode.getWindow().getDecorView(), R.id.intro));

        ActivityController<Detail> shown = Robolectric.buildActivity(Detail.class, new Intent().putExtra("add_new_account", true)).setup();
        Detail manual = shown.get();
        // The latest wake lock is the one Detail holds while it is in front.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        shown.pause();
        assertFalse(screenOn.isHeld()); // not while another app is in front
        shown.resume();
        assertTrue(screenOn.isHeld());
        // Advanced settings shows the VOIP fields and hides the CRM login, and the button reads
        // SAVE.
        manual.findViewById(R.id.advancedSettings).performClick();
        assertEquals(View.VISIBLE, manual.findViewById(R.id.voip_username).getVisibility());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.voip_password).getVisibility());
        assertEquals(View.GONE, manual.findViewById(R.id.crm_login_name).getVisibility());
        assertEquals("SAVE", submit(manual).getText().toString());
    }

    @Test
    public void configureEditsTheAccount() {
        store("Alice", "sip-alice-1", 12.5);
        // The extras match an existing account, so the options screen has an account to configure.
        AccountOptionsActivity options = Robolectric.buildActivity(AccountOptionsActivity.class, new Intent()
                .putExtra("DisplayName", "Alice").putExtra("CRMLogin", "alice").putExtra("CRMPassword", "pw")
                .putExtra("VOIPUsername", "sip-alice-1").putExtra("VOIPPassword", "vpw")).setup().get();
        options.findViewById(R.id.configure_layout).performClick();
        // Configure opens Detail in edit mode, prefilled from the same values.
        Detail edit = detail(shadowOf(options).getNextStartedActivity());
        EditText name = (EditText) edit.findViewById(R.id.display_name);
        assertEquals("Alice", name.getText().toString());
        assertEquals("SAVE", submit(edit).getText().toString());
        name.setText("Alice at home");
        ((EditText) edit.findViewById(R.id.voip_password)).setText("new-vpw");
        submit(edit).performClick();
        Accounts stored = MyApplication.realm.where(Accounts.class).findFirst();
        assertEquals("Alice at home alice new-vpw", stored.getDisplay_name() + " " + stored.getCrm_login_name() + " " + stored.getVoip_password());
        // The edit updates the stored account in place: there is still only one.
        assertEquals(1, MyApplication.realm.where(Accounts.class).findAll().size());
    }

    @Test
    public void serviceParsingRules() throws Exception {
        // The fibre parent has AP 120, FUP 250 and the voip_calls type; its child is a capped wifi
        // service with a top-up.
        Service fibre = new Service(new JSONObject("{\"Title\":\"Fibroniks 10\",\"ConnectionType\":\"fibre\",\"Capped\":false,"
                + "\"AP\":120,\"FUP\":250,\"ServiceType\":\"voip_calls\",\"ServiceKey\":42,"
                + "\"ChildServices\":[{\"Title\":\"Wifi server\",\"ConnectionType\":\"wifi\",\"Capped\":true,\"TopUp\":2.5}]}"));
        assertEquals("fibre 42", fibre.icon + " " + fibre.service_key);
        // The fibre service shows health and VOIP usage but not usage. Its top_up is 0 because the
        // JSON has no TopUp key.
        assertTrue(fibre.show_health && !fibre.show_usage && fibre.show_voip_usage);
        assertEquals(R.drawable.row_bars3, fibre.ap_drawable);
        assertEquals(android.graphics.Color.parseColor("#EF3D23"), fibre.fup_color);
        assertEquals(0.0, fibre.top_up, 0);
        Service spot = fibre.child_services.get(0);
        // The capped wifi child gets the zolspot icon, shows usage and not health, and keeps its
        // top-up of 2.5.
        assertEquals("zolspot", spot.icon);
        assertTrue(spot.show_usage && !spot.show_health);
        assertEquals(2.5, spot.top_up, 0);

        // A voip_number domain shows neither health, usage nor VOIP usage.
        Service domain = new Service(new JSONObject("{\"Title\":\"Domain name\",\"ServiceType\":\"voip_number\",\"AP\":10}"));
        assertEquals("domain voip_number", domain.icon + " " + domain.service_type);
        assertFalse(domain.show_health || domain.show_usage || domain.show_voip_usage);
        // A title with no other fields gets the generic "service" icon.
        assertEquals("service", new Service(new JSONObject("{\"Title\":\"Hosting\"}")).icon);
    }
}
