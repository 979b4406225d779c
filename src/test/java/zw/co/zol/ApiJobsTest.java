/*
 * Robolectric tests of the API jobs that run around launch and help: the update check on Splash,
 * the maintenance and welcome dialogs in MainActivity, and the help article fetch. dataWith writes
 * a modified copy of stubs/api/data.json to a temporary file so that one server start can serve a
 * changed field. Each test starts or stops ApiServer itself, and @After stops it. The background
 * results are awaited with ApiServer.waitFor and checked in the static fields of MyApplication, in
 * its preferences and in Realm.
 */
package zw.co.zol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import zw.co.zol.database.Articles;
import zw.co.zol.database.Categories;
import zw.co.zol.help.HelpList;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;
import zw.co.zol.zolphone.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check on Splash, the maintenance notice and the help fetch against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {

    @After
    public void stopServer() {
        // Stopped after every test so a server left running does not change the next test's
        // results.
        ApiServer.stop();
    }

    /** A copy of the stand-in's data.json with one value changed. */
    private static String dataWith(String key, Object value) throws Exception {
        // The path is relative to the working directory of the test run.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/data.json")), StandardCharsets.UTF_8));
        data.put(key, value);
        File file = File.createTempFile("data", ".json");
        // The temporary copy is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static Splash launchSplash() {
        // A MAIN/LAUNCHER intent, like the one the home screen sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Splash.class, launcher).setup().get();
    }

    @Test
    public void updateCheckStoresAboutPortAndNextCheckElseToasts() throws Exception {
        // With no server the check fails: a toast is shown and about stays empty.
        ApiServer.stop();
        launchSplash();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Failed to check for updates. Please make sure you have a working internet connection.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", MyApplication.about);

        ApiServer.start(dataWith("sip_port", 5070));
        // Taken before the launch so that it bounds the time of the update check.
        long before = System.currentTimeMillis();
        launchSplash();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return !MyApplication.about.isEmpty();
            }
        });
        assertTrue(MyApplication.about.startsWith("<h3>About this app</h3>"));
        // The sip_port from the reply reaches both the static Port and the "port" preference.
        assertEquals(5070, MyApplication.Port);
        assertEquals(MyApplication.about, MyApplication.prefs.getString("about", ""));
        assertEquals(5070, MyApplication.prefs.getInt("port", 0));
        assertEquals(MyApplication.next_update, MyApplication.prefs.getString("next_update", ""));
        long next = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(MyApplication.next_update).getTime();
        // next_update must fall about 20 minutes after the check. The lower bound is before +
        // 1,200,000 ms minus one second of slack, and the upper bound is now + 1,200,000 ms.
        assertTrue(next >= before + 20 * 60000 - 1000 && next <= System.currentTimeMillis() + 20 * 60000);
    }

    private static String dialogText(Dialog dialog) {
        return ApiServer.textOf(dialog.getWindow().getDecorView());
    }

    /**
     * Returns only after the latest dialog is showing and its text contains the title.
     */
    private static Dialog awaitDialog(final String title) throws Exception {
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialogText(dialog).contains(title);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void maintenanceDialogThenWelcomeClearsTheFlag() throws Exception {
        // With maintenance set, the dialog appears and was_maintenance is saved before anything is
        // tapped.
        ApiServer.start(dataWith("maintenance", true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) awaitDialog("Under Maintenance");
        assertTrue(MyApplication.prefs.getBoolean("was_maintenance", false));
        // Confirming the dialog finishes MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        // maintenance is now false but was_maintenance is still saved, so the next launch shows
        // the Welcome dialog, and confirming it clears the flag.
        ApiServer.start(dataWith("maintenance", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        dialog = (AlertDialog) awaitDialog("Welcome");
        assertTrue(dialogText(dialog).contains("Please check your email for updated login details."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyApplication.prefs.getBoolean("was_maintenance", true));
    }

    @Test
    public void helpFetchesLiveArticlesUnderTheirCategoriesElseShowsError() throws Exception {
        ApiServer.stop();
        // There is no server, so the first help fetch must fail with the connection message.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.help).performClick();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return main.findViewById(R.id.feedback).getVisibility() == View.VISIBLE
                        && ((TextView) main.findViewById(R.id.feedback_message)).getText().length() > 0;
            }
        });
        assertEquals("Failed to retrieve Articles. Please make sure you have a working Internet Connection",
                ((TextView) main.findViewById(R.id.feedback_message)).getText().toString());

        ApiServer.start();
        main.findViewById(R.id.help).performClick();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return MyApplication.realm.where(Articles.class).findAll().size() > 0
                        && ApiServer.textOf(main.findViewById(R.id.list)).contains("Billing");
            }
        });
        // Two categories and three articles are stored; article 22 is not, and "Old price list"
        // does not appear in the list.
        assertEquals(2, MyApplication.realm.where(Categories.class).findAll().size());
        assertEquals(3, MyApplication.realm.where(Articles.class).findAll().size());
        assertEquals(0, MyApplication.realm.where(Articles.class).equalTo("id", 22L).findAll().size());
        String shown = ApiServer.textOf(main.findViewById(R.id.list));
        assertTrue(shown, shown.contains("How do I add an account? | Getting started | Why can't I make calls on mobile data? | "
                + "How do I recharge with a voucher? | Billing"));
        assertFalse(shown.contains("Old price list"));

        // an article taken off the server is taken off the list when it is pulled to refresh
        JSONArray articles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/data.json")),
                StandardCharsets.UTF_8)).getJSONArray("articles");
        // The second article is marked not live, then the help list is refreshed directly through
        // its fragment.
        articles.getJSONObject(1).put("live", false);
        ApiServer.start(dataWith("articles", articles));
        ((HelpList) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                String shown = ApiServer.textOf(main.findViewById(R.id.list));
                return shown.contains("Billing") && !shown.contains("Why can't I make calls on mobile data?");
            }
        });

        // nothing cached and nothing new: "No articles found.", and no fetch after that one
        MyApplication.realm.beginTransaction();
        // The cached articles are cleared so that the next fetch, which returns an empty array,
        // leaves nothing to show.
        MyApplication.realm.where(Articles.class).findAll().deleteAllFromRealm();
        MyApplication.realm.commitTransaction();
        ApiServer.start(dataWith("articles", new JSONArray()));
        main.findViewById(R.id.help).performClick();
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return ((TextView) main.findViewById(R.id.feedback_message)).getText().toString().equals("No articles found.");
            }
        });
        // With the server gone, the main looper is pumped for about one second. A failed fetch in
        // that time would raise the connection toast, so its absence shows no further fetch ran.
        ApiServer.stop();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowToast.showedToast("Failed to retrieve Articles. Please make sure you have a working Internet Connection"));
    }
}
