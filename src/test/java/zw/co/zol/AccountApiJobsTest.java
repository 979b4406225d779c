/*
 * Robolectric tests of the account screens that talk to the API: refreshing balances into Realm,
 * the account options screen, and voucher recharge. Each test starts ApiServer itself, and the
 * @After hook stops it. Accounts are written straight into MyApplication.realm before the
 * activities are built, in the same shape Detail saves. The network work runs in the background,
 * so every check waits with ApiServer.waitFor until the screen shows the expected state.
 */
package zw.co.zol;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import zw.co.zol.account.AccountOptionsActivity;
import zw.co.zol.database.Accounts;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Balances, account options and voucher recharge against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiJobsTest {

    @After
    public void stopServer() {
        // Stopped after every test so that a server started by one test cannot answer the requests
        // of the next.
        ApiServer.stop();
    }

    /** Stores accounts as Detail does; each name is a CRM login of the stand-in's data (alice 101, bob 102, carol 103). */
    private static void storeAccounts(String... logins) {
        // Each login gets its own transaction. The password is the login plus "-pass", for example
        // "alice-pass".
        for (int i = 0; i < logins.length; i++) {
            MyApplication.realm.beginTransaction();
            Accounts account = MyApplication.realm.createObject(Accounts.class);
            account.setDisplay_name(logins[i]);
            account.setCrm_login_name(logins[i]);
            account.setCrm_password(logins[i] + "-pass");
            // The VOIP username is a fixed prefix plus the code: alice gives "2638677000101", bob
            // gives "...102", and any other name gives "...103".
            account.setVoip_username("2638677000" + (logins[i].equals("alice") ? 101 : logins[i].equals("bob") ? 102 : 103));
            account.setVoip_password("sip");
            MyApplication.realm.commitTransaction();
        }
    }

    private static ActivityController<MainActivity> openAccounts() {
        // With the open_accounts extra, MainActivity opens on the accounts list; setup() takes the
        // activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open_accounts", true)).setup();
    }

    @Test
    public void refreshSavesBalancesElseToasts() throws Exception {
        ApiServer.start();
        storeAccounts("alice", "bob", "carol");
        // Set before the screen opens so that it fetches balances as it appears.
        MyApplication.refreshAccounts = true;
        ActivityController<MainActivity> controller = openAccounts();
        final ListView list = (ListView) controller.get().findViewById(R.id.list);
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                // Waits for carol's "$-3.25", the last stored row, as a sign the list was redrawn
                // with fetched balances.
                return ApiServer.textOf(list).contains("$-3.25");
            }
        });
        // A delta of 0 requires the exact values from the server's data: alice 12.5 and carol
        // -3.25.
        assertEquals(12.5, MyApplication.realm.where(Accounts.class).equalTo("crm_login_name", "alice").findFirst().getBalance(), 0);
        assertEquals(-3.25, MyApplication.realm.where(Accounts.class).equalTo("crm_login_name", "carol").findFirst().getBalance(), 0);

        // With the server gone and the flag set again, pause then resume makes the screen refresh
        // once more, and the failed request shows the connection toast.
        ApiServer.stop();
        MyApplication.refreshAccounts = true;
        controller.pause().resume();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Failed to update balances. Please make sure you have a working internet connection.",
                ShadowToast.getTextOfLatestToast());
    }

    /** Taps an account row and opens the options screen with the intent the row starts; waits for both lookups. */
    private static AccountOptionsActivity openOptions(MainActivity main, int row) throws Exception {
        // The row click starts an activity; getNextStartedActivity pops that intent so the options
        // screen can be built from it.
        ListView list = (ListView) main.findViewById(R.id.list);
        list.getChildAt(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AccountOptionsActivity options = Robolectric.buildActivity(AccountOptionsActivity.class, intent).setup().get();
        // A one-element array so the anonymous task can set the flag from onPostExecute on the
        // main thread.
        final boolean[] done = {false};
        // the screen's two lookups run on the serial executor: this one finishes after them
        new AsyncTask<Void, Void, Void>() {
            // Has no work of its own; only its place in the queue matters.
            protected Void doInBackground(Void... voids) {
                return null;
            }

            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        return options;
    }

    @Test
    public void accountOptionsShowBalanceResetPasswordAndTopUp() throws Exception {
        ApiServer.start();
        storeAccounts("alice", "carol");
        MainActivity main = openAccounts().get();
        // Idling the main looper lays out the list, so getChildAt returns rows.
        shadowOf(Looper.getMainLooper()).idle();

        AccountOptionsActivity options = openOptions(main, 0);
        // This screen formats the balance to two decimals with the sign before the dollar: 12.5
        // becomes "$12.50" and -3.25 becomes "-$3.25".
        assertEquals("$12.50", ((TextView) options.findViewById(R.id.balance)).getText().toString());
        assertEquals(View.VISIBLE, options.findViewById(R.id.reset_password).getVisibility());
        // While checkActivities is true, Robolectric throws for an intent that no installed
        // activity resolves, so tapping Top Up takes the "please install" path. It is switched off
        // again so later intents are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        options.findViewById(R.id.top_up_layout).performClick();
        assertEquals("Please install ExampleAccount to access this feature.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Row 1 is carol, because rows follow the order the accounts were stored in.
        options = openOptions(main, 1);
        assertEquals("-$3.25", ((TextView) options.findViewById(R.id.balance)).getText().toString());
        assertEquals(View.GONE, options.findViewById(R.id.reset_password).getVisibility());
    }

    @Test
    public void rechargeWithGoodUsedAndEmptyPin() throws Exception {
        ApiServer.start();
        storeAccounts("alice");
        // Without the open_accounts extra the default screen opens, and it has the voucher
        // recharge entry.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.voucher_recharge).performClick();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return main.findViewById(R.id.pin) != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen is laid out: its spinner selects
        final EditText pin = (EditText) main.findViewById(R.id.pin);
        final Button submit = (Button) main.findViewById(R.id.submit);
        // feedback_message is looked up inside content_frame, so the view found belongs to the
        // recharge screen.
        final TextView message = (TextView) main.findViewById(R.id.content_frame).findViewById(R.id.feedback_message);

        pin.setText("111122223333");
        submit.performClick();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                // On success the submit button's text becomes "ADD ANOTHER".
                return submit.getText().toString().equals("ADD ANOTHER");
            }
        });
        assertEquals("You have successfully recharged with:", message.getText().toString());
        // The request_access button shows the amount that was credited.
        assertEquals("$5.0", ((Button) main.findViewById(R.id.content_frame).findViewById(R.id.request_access)).getText().toString());

        // Pressing ADD ANOTHER resets the form so that a second PIN can be entered.
        submit.performClick(); // ADD ANOTHER
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pin.setText("777788889999");
        submit.performClick();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                // A rejected voucher turns the button text into "OK"; pressing it brings back
                // "SUBMIT".
                return submit.getText().toString().equals("OK");
            }
        });
        assertEquals("This voucher has already been used", message.getText().toString());
        submit.performClick();
        assertEquals("SUBMIT", submit.getText().toString());

        pin.setText("");
        submit.performClick();
        // The error is checked right after the click with no wait, which shows that an empty PIN
        // is rejected on the device before any request.
        assertEquals("This field is required", pin.getError().toString());
    }
}
