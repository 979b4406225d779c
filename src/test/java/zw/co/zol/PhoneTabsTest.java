/*
 * Robolectric tests of MainActivity's back and Up handling, the four Phone tabs and the History
 * list. start builds the activity from an intent and drains the main looper. shown returns the
 * fragment in content_frame, and page searches that fragment's children for a tab page. The tests
 * share static state on MyApplication, such as viewPager, tabLayout, abtoPhone, realm,
 * settings_run_in_background and callNow, so a value set in one step carries into the later steps
 * of the same test.
 */
package zw.co.zol;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import zw.co.zol.account.AccountsList;
import zw.co.zol.database.History;
import zw.co.zol.phone.Keypad;
import zw.co.zol.phone.TabFragment;
import zw.co.zol.phone.contacts.ContactsList;
import zw.co.zol.phone.favourites.FavouritesList;
import zw.co.zol.phone.history.HistoryList;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's navigation and back, the Phone tabs, History and the Keypad's number. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTabsTest {

    @Before
    public void noServer() {
        ApiServer.stop();
    }

    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void navigationAndBack() throws Exception {
        // The open_accounts extra makes MainActivity open on Accounts instead of Phone.
        MainActivity main = start(new Intent().putExtra("open_accounts", true));
        assertTrue(shown(main) instanceof AccountsList);
        assertEquals("Accounts", main.getSupportActionBar().getTitle().toString());

        // Phone → Accounts; back closes the open drawer first, then returns to Phone
        main = start(new Intent());
        main.findViewById(R.id.accounts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is open at once. Back then has to close it,
        // and the drawer slides shut rather than jumping.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        for (int i = 0; i < 10; i++) { // the drawer slides shut frame by frame
            // Ten 50 ms steps give 500 ms of simulated time. Each computeScroll lets the drawer
            // move by the time that has passed.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Still on Accounts, because the first back only closed the drawer.
        assertTrue(shown(main) instanceof AccountsList);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof TabFragment);

        // on Phone, run in background (the default) minimizes
        shadowOf(main).getNextStartedActivity();
        main.onBackPressed();
        // The read just before discarded any intent already queued, so this read sees only the
        // home intent started by back.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Minimizing leaves the activity running.
        assertFalse(main.isFinishing());

        // Up from Accounts does not return to Phone: it minimizes too
        main.findViewById(R.id.accounts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // android.R.id.home is the Up item in the action bar.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shown(main) instanceof AccountsList);

        // run in background off: back on Phone unregisters and exits; Up exits from any section
        MyApplication.settings_run_in_background = false;
        // Registers an account so the exit path has one to unregister. The check below expects the
        // current account id to be -1 afterwards.
        registerAccount();
        // The first back leaves Accounts for Phone, and the second back, on Phone, exits.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, MyApplication.abtoPhone.getCurrentAccountId());
        assertTrue(main.isFinishing());
        // Exiting starts no home intent, unlike minimizing.
        assertNull(shadowOf(main).getNextStartedActivity());

        main = start(new Intent().putExtra("open_accounts", true));
        // From a fresh start on Accounts, Up finishes the activity.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(main.isFinishing());
    }

    /**
     * Initializes the engine, adds one account and registers it. Current account id 0 is the value
     * that the exit check later expects to change to -1.
     */
    private static void registerAccount() throws Exception {
        MyApplication.abtoPhone.initialize();
        MyApplication.abtoPhone.getConfig().addAccount("h", "h", "sip-alice-1", "pw", "a", null, 300, true);
        MyApplication.abtoPhone.register();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MyApplication.abtoPhone.getCurrentAccountId());
    }

    @Test
    public void phoneShowsFourTabsWithIcons() {
        MainActivity main = start(new Intent());
        assertEquals(4, MyApplication.tabLayout.getTabCount());
        FragmentPagerAdapter pages = (FragmentPagerAdapter) MyApplication.viewPager.getAdapter();
        Class<?>[] classes = {FavouritesList.class, HistoryList.class, Keypad.class, ContactsList.class};
        // The icons are listed in the same order as the pages: Favourites, History, Keypad,
        // Contacts.
        int[] icons = {R.drawable.favourites_off, R.drawable.history_off, R.drawable.keypad_off, R.drawable.contacts_off};
        for (int i = 0; i < 4; i++) {
            assertEquals(classes[i], pages.getItem(i).getClass());
            Spanned text = (Spanned) MyApplication.tabLayout.getTabAt(i).getText();
            // Each tab label is a Spanned carrying an ImageSpan. The assertion checks which
            // drawable resource that span was created from.
            ImageSpan icon = text.getSpans(0, text.length(), ImageSpan.class)[0];
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertTrue(main.findViewById(R.id.viewpager).isShown());
    }

    /**
     * Uses isInstance, so a subclass of type also matches, unlike a check on the exact class.
     */
    private static <T> T page(MainActivity main, Class<T> type) {
        for (Fragment f : shown(main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getName());
    }

    private static void addCall(long ago, String name, String number, String length, boolean incoming) {
        MyApplication.realm.beginTransaction();
        History call = MyApplication.realm.createObject(History.class);
        call.setName(name);
        call.setPhone_number(number);
        call.setPhoto("");
        // The date is stored as text with milliseconds and a numeric zone offset, ago milliseconds
        // before now.
        call.setDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis() - ago)));
        call.setCall_length(length);
        call.setIncoming_call(incoming);
        MyApplication.realm.commitTransaction();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsCallsAndCallsBack() throws Exception {
        // the start of yesterday: on yesterday's date and 24 to 48 hours ago at any time of day
        long yesterday = java.time.LocalDate.now().minusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The age passed in is now minus the start of yesterday, so the stored date lands at the
        // start of yesterday, apart from the few milliseconds between the two clock reads.
        addCall(System.currentTimeMillis() - yesterday, "", "0771234567", "00:42", true);
        addCall(0, "Alice", "08677000101", "01:05", false);
        MyApplication.realm.beginTransaction();
        MyApplication.realm.createObject(zw.co.zol.database.Accounts.class).setVoip_username("sip-alice-1");
        MyApplication.realm.commitTransaction();
        MainActivity main = start(new Intent());
        // Position 1 is the History page.
        MyApplication.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("History", main.getSupportActionBar().getTitle().toString());

        HistoryList history = page(main, HistoryList.class);
        StickyListHeadersListView list = (StickyListHeadersListView) history.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        // the incoming call is bound into a recycled outgoing row that showed a contact's photo
        View recycled = list.getAdapter().getView(0, null, list);
        ((ImageView) recycled.findViewById(R.id.profile_pic)).setImageResource(R.drawable.star);
        // A second view for the outgoing call is given the star image and then passed in as
        // convertView for the incoming call. The profile check below shows that binding resets the
        // picture to the default.
        View older = list.getAdapter().getView(1, recycled, list);
        assertEquals("Alice just now 01:05", text(newest, R.id.name) + " " + text(newest, R.id.date) + " " + text(newest, R.id.call_length));
        // The incoming call has no name, so its number appears in the name field.
        assertEquals("0771234567 yesterday 00:42", text(older, R.id.name) + " " + text(older, R.id.date) + " " + text(older, R.id.call_length));
        ImageView outgoing = (ImageView) newest.findViewById(R.id.call_type_icon);
        assertEquals(R.drawable.outgoing_call, shadowOf(outgoing.getDrawable()).getCreatedFromResId());
        // Only the outgoing call gets a call-type icon. The incoming row has none.
        assertNull(((ImageView) older.findViewById(R.id.call_type_icon)).getDrawable());
        assertEquals(R.drawable.profile_pic, shadowOf(((ImageView) older.findViewById(R.id.profile_pic)).getDrawable()).getCreatedFromResId());
        assertEquals("Today", text(list.getAdapter().getHeaderView(0, null, list), R.id.title));
        assertEquals("Yesterday", text(list.getAdapter().getHeaderView(1, null, list), R.id.title));

        // a tap switches to the Keypad, which calls the number through the SDK
        MyApplication.abtoPhone.initialize();
        // The flag is set directly rather than registering an account, so the Keypad will place
        // the call.
        MyApplication.isAnyAccountRegistered = true;
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.USE_SIP);
        newest.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MyApplication.viewPager.getCurrentItem());
        Intent call = shadowOf(main).getNextStartedActivity();
        // The tapped outgoing number is called at the host and port shown.
        assertEquals("sip:08677000101@sip.example:5060", call.getStringExtra("remote_contact"));
        // callNow is false once the call has been placed.
        assertFalse(MyApplication.callNow);

        // Clear → confirm → all rows gone, the empty state shows
        MyApplication.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Delete opens a confirmation dialog, and its positive button below clears the history.
        shadowOf(main).clickMenuItem(R.id.delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every History row is removed from Realm, the list is hidden, and the empty-state message
        // is the only text left.
        assertEquals(0, MyApplication.realm.where(History.class).findAll().size());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("You have not made or received any calls.", ApiServer.textOf(history.getView()).replace(" | ", ""));
    }
}
