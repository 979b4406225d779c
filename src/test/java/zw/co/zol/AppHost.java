/*
 * Runs the whole app end to end under Robolectric. It starts the API server process through
 * ApiServer and launches Splash with a launcher intent. Once MyApplication.about has been filled
 * from the API, it clicks "Get Started" and then each of MainActivity's drawer buttons in turn.
 * For each section it checks the action bar title and the fragment placed in content_frame, and
 * prints the visible text so the run's output shows every screen. The @After hook stops the server
 * after each test.
 */
package zw.co.zol;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zw.co.zol.about.About;
import zw.co.zol.account.AccountsList;
import zw.co.zol.help.HelpList;
import zw.co.zol.phone.TabFragment;
import zw.co.zol.recharge.Recharge;
import zw.co.zol.settings.Settings;
import zw.co.zol.tariffs.TariffsFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;
import zw.co.zol.zolphone.Splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app in its host: the API stand-in running, Splash launched as the launcher does, then
 * "Get Started" and every drawer section, printing what each screen shows.
 * Run alone with: mvn test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @After
    public void stopServer() {
        // Stopping also resets the API address, so app requests made after this test fail as they
        // do with no connection instead of reaching a leftover process.
        ApiServer.stop();
    }

    @Test
    public void startsAndOpensEverySection() throws Exception {
        ApiServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        // The API data is loaded in the background, so this waits until MyApplication.about is
        // non-empty, which shows that Splash's request has completed and been stored.
        ApiServer.waitFor(new ApiServer.Condition() {
            public boolean holds() {
                return !MyApplication.about.isEmpty();
            }
        });
        System.out.println("Splash: " + ApiServer.textOf(splash.getWindow().getDecorView()));

        splash.findViewById(R.id.get_started).performClick();
        // Robolectric only records the started intent, so MainActivity is built from that recorded
        // intent by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        // Each drawer button here pairs with the fragment class at the same index in fragments
        // below, so the two arrays must keep the same order and length.
        int[] sections = {R.id.phone_dialer, R.id.accounts, R.id.voucher_recharge, R.id.tariffs,
                R.id.settings, R.id.help, R.id.about_zolphone};
        Class<?>[] fragments = {TabFragment.class, AccountsList.class, Recharge.class, TariffsFragment.class,
                Settings.class, HelpList.class, About.class};
        for (int i = 0; i < sections.length; i++) {
            Button button = (Button) main.findViewById(sections[i]);
            button.performClick();
            // The condition holds at once, so waitFor idles the main looper exactly once. That
            // runs the click's fragment transaction and any posted work before the title is read.
            ApiServer.waitFor(new ApiServer.Condition() {
                public boolean holds() {
                    return true;
                }
            });
            String title = main.getSupportActionBar().getTitle().toString();
            // the Phone section's first tab names itself
            assertEquals(i == 0 ? "Favourites" : button.getText().toString(), title);
            String shown = ApiServer.textOf(main.findViewById(R.id.content_frame));
            System.out.println(title + ": " + shown);
            // The title is passed as the assertion message, so a failure names the section whose
            // fragment was wrong.
            assertEquals(title, fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }
}
