/*
 * Robolectric tests that reach each screen the way a user would, from the Phone tabs, the keypad,
 * account options, the recharge link or the Tariffs section. Phones stands in for the system
 * contacts provider. phoneContacts refills its static rows and registers it under
 * ContactsContract.AUTHORITY before a test builds any screen. launchedWithAccount grants the
 * calling permissions, stores an account in Realm, starts Splash and waits for the SIP engine
 * before building MainActivity. page and tapCalls then drive the shared ViewPager and follow a
 * tapped contact to the call screen. Tests that need the API start ApiServer themselves, and
 * stopServer stops it around every test.
 */
package zw.co.zol;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zw.co.zol.abto.ScreenAV;
import zw.co.zol.account.AccountOptionsActivity;
import zw.co.zol.account.ResetPassword;
import zw.co.zol.database.Accounts;
import zw.co.zol.phone.contacts.AddContact;
import zw.co.zol.phone.contacts.ContactsList;
import zw.co.zol.phone.favourites.FavouritesList;
import zw.co.zol.recharge.PurchaseVoucher;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;
import zw.co.zol.zolphone.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, Favourites, Add contact, Reset password, Buy voucher and Tariffs, opened where the user opens them. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

    /** The phone's contacts: phone rows (name, number, starred), sorted and filtered as the query asks. */
    public static class Phones extends QueryProvider {
        /**
         * Each row holds display name, number and starred flag, in the order of the columns list
         * in query. The list is static because Robolectric creates the provider instance. It is
         * shared by all tests, so phoneContacts clears it before each fill.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<Object[]> shown = new ArrayList<Object[]>();
            for (Object[] row : rows) {
                // && binds tighter than ||, so a row is kept when there is no selection at all, or
                // when the selection starts with "starred" and the row's flag as text equals
                // args[0]. Any other selection keeps nothing. For example, with args[0] "1" the
                // favourites test keeps Zoe, Amy and the second Zoe, and drops Ben.
                if (selection == null || selection.startsWith("starred") && row[2].toString().equals(args[0])) {
                    shown.add(row);
                }
            }
            // Sorting only happens when the order starts with display_name. It uses plain
            // String.compareTo, so it is case-sensitive. Collections.sort is stable, so equal
            // names keep their insertion order. Duplicate rows are passed through unchanged.
            if (order != null && order.startsWith("display_name")) {
                Collections.sort(shown, new Comparator<Object[]>() {
                    public int compare(Object[] a, Object[] b) {
                        return a[0].toString().compareTo(b[0].toString());
                    }
                });
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Each projected column takes its value from the row position that its name has in
            // this list. A projected column missing from the list gives index -1 and an
            // ArrayIndexOutOfBoundsException.
            List<String> columns = Arrays.asList("display_name", "data1", "starred");
            for (Object[] row : shown) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    @Before
    @After
    public void stopServer() {
        ApiServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void phoneContacts(Object[]... rows) {
        Phones.rows.clear();
        Phones.rows.addAll(Arrays.asList(rows));
        // Registers the provider again after refilling the rows, so every test's screens query
        // this provider under the contacts authority.
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static MainActivity phone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Splash starts the SIP engine with an account stored and calling allowed; then the Phone section. */
    private static MainActivity launchedWithAccount() throws Exception {
        // These are all five permissions that launch needs to start the SIP engine and place calls
        // without a prompt.
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.USE_SIP);
        MyApplication.realm.beginTransaction();
        Accounts account = MyApplication.realm.createObject(Accounts.class);
        account.setDisplay_name("Alice");
        account.setVoip_username("2638677000101");
        account.setVoip_password("sip-alice-1");
        MyApplication.realm.commitTransaction();
        // Splash is started with the launcher intent, as from the home screen, so it follows its
        // normal launch path with the stored account.
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // MainActivity is only built once abtoPhone reports active, so the Phone tabs come up with
        // the engine running.
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return MyApplication.abtoPhone.isActive();
            }
        });
        return phone();
    }

    /**
     * Moves the shared ViewPager to position and idles so the pager creates that page. The pages
     * are child fragments of the fragment in content_frame. The match uses getClass() ==, so only
     * the exact class counts, not a subclass. If no such page exists yet, an AssertionError naming
     * the class is thrown.
     */
    private static <T extends BaseFragment> T page(MainActivity main, int position, Class<T> type) {
        MyApplication.viewPager.setCurrentItem(position);
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getName());
    }

    private static String feedback(BaseFragment fragment) {
        return ApiServer.textOf(fragment.rootView.findViewById(R.id.feedback));
    }

    /** Tapping a row hands the number to the Keypad page, which registers the account and places the call. */
    private static void tapCalls(MainActivity main, ListView list, int row, String number) throws Exception {
        // Simulates a tap on the given list row. The wait below only ends once the engine has an
        // active call, which getActiveCallId reports as something other than -1.
        shadowOf(list).performItemClick(row);
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return MyApplication.abtoPhone.getActiveCallId() != -1;
            }
        });
        // The tap has moved the pager to position 2, the page that the add-contact test opens as
        // Keypad.
        assertEquals(2, MyApplication.viewPager.getCurrentItem());
        Intent call;
        // Other activities may start before the call screen, so queued intents are read until one
        // targets ScreenAV. If the queue runs dry, call is null and the test fails with a
        // NullPointerException.
        do {
            call = shadowOf(main).getNextStartedActivity();
        } while (!call.getComponent().getClassName().equals(ScreenAV.class.getName()));
        // The SIP target is built as sip:number@Host:Port. The contacts test taps "0772 123 456"
        // and expects 0772123456 here, so the spaces are gone by the time the call is placed.
        assertEquals("sip:" + number + "@" + MyApplication.Host + ":" + MyApplication.Port, call.getStringExtra("remote_contact"));
    }

    @Test
    public void contactsTabListsNumbersSortedOnceAndCallsOneThroughTheKeypad() throws Exception {
        // Four rows: Zoe twice with the same number, Ben, and Nonum with a null number.
        phoneContacts(new Object[]{"Zoe", "0772 123 456", 0}, new Object[]{"Ben", "0712000111", 0},
                new Object[]{"Zoe", "0772 123 456", 0}, new Object[]{"Nonum", null, 0});
        MainActivity main = launchedWithAccount();

        ContactsList contacts = page(main, 3, ContactsList.class);
        assertEquals("Contacts", main.getSupportActionBar().getTitle().toString());
        // The expected text has Ben before Zoe because of the display_name sort, shows Zoe only
        // once although the provider returned both rows, and leaves out Nonum, which has no
        // number. Row 1 is therefore Zoe.
        assertEquals("Ben | 0712000111 | Zoe | 0772 123 456 | ", ApiServer.textOf(contacts.listview));
        tapCalls(main, contacts.listview, 1, "0772123456");
    }

    @Test
    public void favouritesTabListsStarredContactsAndCallsOne() throws Exception {
        // Three rows are starred: Zoe twice and Amy. Ben is not starred.
        phoneContacts(new Object[]{"Zoe", "0772123456", 1}, new Object[]{"Ben", "0712000111", 0},
                new Object[]{"Amy", "0733000222", 1}, new Object[]{"Zoe", "0772123456", 1});
        MainActivity main = launchedWithAccount();

        FavouritesList favourites = page(main, 0, FavouritesList.class);
        // Only starred rows appear, sorted so that Amy comes first, and the duplicate Zoe is shown
        // once. Row 0 is therefore Amy.
        assertEquals("Amy | 0733000222 | Zoe | 0772123456 | ", ApiServer.textOf(favourites.listview));
        tapCalls(main, favourites.listview, 0, "0733000222");
    }

    @Test
    public void contactsAndFavouritesExplainWhenThereIsNothingToShow() {
        phoneContacts(new Object[]{"Ben", "0712000111", 0});
        // No permission has been granted in this test, so Contacts explains the missing access and
        // hides its list.
        MainActivity main = phone();
        ContactsList contacts = page(main, 3, ContactsList.class);
        assertEquals("Allow access to your contacts to call them from here. | ", feedback(contacts));
        assertEquals(View.GONE, contacts.listview.getVisibility());

        // Once READ_CONTACTS is granted, Favourites can query. Its only row, Ben, is not starred,
        // so the empty-favourites text shows instead.
        grant(Manifest.permission.READ_CONTACTS);
        FavouritesList favourites = page(main, 0, FavouritesList.class);
        assertEquals("You have no favourites. Star a contact in your phone's contacts to see it here. | ", feedback(favourites));
    }

    @Test
    public void addContactFromTheKeypadSavesTheTypedNumberUnderAName() throws Exception {
        grant(Manifest.permission.WRITE_CONTACTS);
        MainActivity main = phone();
        View keypad = page(main, 2, zw.co.zol.phone.Keypad.class).rootView;
        // The digits 0, 7 and 1 typed in that order make up the "071" that AddContact receives.
        keypad.findViewById(R.id.zero).performClick();
        keypad.findViewById(R.id.seven).performClick();
        keypad.findViewById(R.id.one).performClick();
        keypad.findViewById(R.id.add_contact).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        AddContact add = Robolectric.buildActivity(AddContact.class, open).setup().get();
        EditText name = (EditText) add.findViewById(R.id.name);
        assertEquals("071", ((EditText) add.findViewById(R.id.phone_number)).getText().toString());

        // Submitting with an empty name sets the field error and applies no contacts operations.
        add.findViewById(R.id.submit).performClick();
        assertEquals("This field is required", name.getError().toString());
        assertTrue(shadowOf(add.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());

        name.setText("Ben");
        add.findViewById(R.id.submit).performClick();
        List<ContentProviderOperation> ops = shadowOf(add.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // The first operation's result is faked as raw contact 7. Resolving the back references of
        // operations 1 and 2 puts that id in place, which shows that the name and phone rows point
        // at the raw contact that the batch creates.
        ContentProviderResult[] raw = {new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/7"))};
        assertEquals("Ben", ops.get(1).resolveValueBackReferences(raw, 1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        ContentValues phone = ops.get(2).resolveValueBackReferences(raw, 2);
        assertEquals("071", phone.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals(7L, (long) phone.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        assertEquals("Ben saved to your contacts.", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
    }

    /**
     * Builds ResetPassword from the intent, presses submit and waits until the message view has
     * any text, whether that is the server's reply or an error, before returning the activity.
     */
    private static ResetPassword reset(Intent intent) throws Exception {
        final ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, intent).setup().get();
        reset.findViewById(R.id.submit).performClick();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return ((TextView) reset.findViewById(R.id.message)).getText().length() > 0;
            }
        });
        return reset;
    }

    @Test
    public void resetPasswordFromAccountOptionsShowsTheServersMessage() throws Exception {
        ApiServer.start();
        Intent intent = new Intent().putExtra("DisplayName", "Alice").putExtra("VOIPUsername", "2638677000101");
        final AccountOptionsActivity options = Robolectric.buildActivity(AccountOptionsActivity.class, intent).setup().get();
        // The reset option becomes visible only after the activity has finished some later work,
        // so the test waits for it before clicking.
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return options.findViewById(R.id.reset_password).getVisibility() == View.VISIBLE;
            }
        });
        options.findViewById(R.id.reset_password).performClick();
        ResetPassword reset = reset(shadowOf(options).getNextStartedActivity());
        assertEquals("Alice", ((TextView) reset.findViewById(R.id.display_name)).getText().toString());
        assertEquals("Your new login details for 2638677000101 have been sent to your email address.",
                ((TextView) reset.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void resetPasswordShowsTheErrorForAnUnknownUserOrNoConnection() throws Exception {
        ApiServer.start();
        Intent intent = new Intent().putExtra("DisplayName", "Gone").putExtra("VOIPUsername", "2638677000999");
        // With the server running, the unknown username gets the server's error text shown
        // verbatim.
        assertEquals("Unknown account 2638677000999", ((TextView) reset(intent).findViewById(R.id.message)).getText().toString());
        ApiServer.stop();
        // After the server is stopped, the same request shows the connection failure message
        // instead.
        assertEquals("Failed to reset your password. Please make sure you have a working internet connection.",
                ((TextView) reset(intent).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void rechargeLinkOpensTheShopPageItNames() {
        MainActivity main = phone();
        main.findViewById(R.id.voucher_recharge).performClick();
        idle();
        TextView link = (TextView) main.findViewById(R.id.url);
        link.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity shop = Robolectric.buildActivity(PurchaseVoucher.class, open).setup().get();
        WebView page = (WebView) shop.findViewById(R.id.webview);
        // The shop WebView loads exactly the URL text that the link displays.
        assertEquals(link.getText().toString(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void tariffsShowTheErrorWithoutServerAndTheRatesAfterPullToRefresh() throws Exception {
        ApiServer.stop();
        MainActivity main = phone();
        main.findViewById(R.id.tariffs).performClick();
        idle();
        // Tariffs takes over content_frame itself rather than living in the Phone pager, so its
        // fragment is read straight from there.
        final BaseFragment tariffs = (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                // rootView is checked first because the fragment's view may not exist yet on the
                // first polls.
                return tariffs.rootView != null && tariffs.rootView.findViewById(R.id.feedback_icon).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Tariffs", main.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, tariffs.rootView.findViewById(R.id.feedback_title).getVisibility());
        // RECHARGE_API hands on the text of the exception that a missing reply raises
        assertTrue(feedback(tariffs), feedback(tariffs).startsWith("java.lang.NullPointerException"));
        assertEquals(View.GONE, tariffs.listview.getVisibility());

        ApiServer.start();
        // mListener is a private field of SwipeRefreshLayout. Reading it by reflection and calling
        // onRefresh directly triggers the same refresh as a pull gesture, without simulating
        // touches. If the library renames the field, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tariffs.swipeContainer)).onRefresh();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return tariffs.listview.getVisibility() == View.VISIBLE;
            }
        });
        // Idling after the list becomes visible lets its rows bind before their text is read.
        idle();
        // Each rate row reads price, name and description, for three rates.
        assertEquals("$0.05 | Local calls | Calls to local landlines, per minute | "
                + "$0.12 | Mobile calls | Calls to local mobile networks, per minute | "
                + "$0.25 | International calls | Calls to other countries, per minute | ", ApiServer.textOf(tariffs.listview));
        // A successful refresh hides the feedback block that showed the earlier error.
        assertEquals(View.GONE, tariffs.rootView.findViewById(R.id.feedback).getVisibility());
    }
}
