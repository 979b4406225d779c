/*
 * Robolectric tests that open the Help and About sections of MainActivity and check what they
 * render. Each test first puts data into shared static state on MyApplication: Realm rows, the
 * categoriesLoadedForFirstTime flag or the about HTML. It then builds the activity through open.
 * The Help test filters seeded articles through the search box, keeps the intent started by
 * tapping a result, and replays it into QuestionDetail at the end. The About test reads the HTML
 * loaded into the WebView and the version line.
 */
package zw.co.zol;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import zw.co.zol.database.Articles;
import zw.co.zol.database.Categories;
import zw.co.zol.help.QuestionDetail;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help's search and article screen, and About. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Before
    public void noServer() {
        // Runs before every test, so each one starts with ApiServer stopped and the screens show
        // only what the test seeded.
        ApiServer.stop();
    }

    /**
     * setup() takes the activity through create, start and resume. The click on the navigation
     * view with id section then switches sections. Idling the main looper runs the posted fragment
     * work before the caller asserts.
     */
    private static MainActivity open(int section) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(section).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Writes one Articles row in its own Realm transaction. Category id 1 is always used, so every
     * article groups under the category that the search test seeds with id 1. Passing live as
     * false gives an article that the list is expected to leave out.
     */
    private static void article(long id, String title, String description, boolean live) {
        MyApplication.realm.beginTransaction();
        Articles article = MyApplication.realm.createObject(Articles.class);
        article.setId(id);
        article.setCategory_id(1);
        article.setTitle(title);
        article.setDescription(description);
        article.setUpdated(new Date());
        article.setLive(live);
        MyApplication.realm.commitTransaction();
    }

    @Test
    public void searchFiltersArticlesAndOpensOne() {
        MyApplication.realm.beginTransaction();
        Categories category = MyApplication.realm.createObject(Categories.class);
        category.setId(1);
        category.setTitle("Getting started");
        category.setLive(true);
        MyApplication.realm.commitTransaction();
        article(1, "How do I add an account?", "<p>Scan the QR code.</p>", true);
        article(2, "Recharging", "<p>Enter your Voucher pin.</p>", true);
        article(3, "Old vouchers", "<p>Withdrawn.</p>", false);
        MyApplication.categoriesLoadedForFirstTime = true;
        MainActivity main = open(R.id.help);
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.list);
        // Only 2 of the 3 articles count, because article 3 was seeded with live false.
        assertEquals(2, list.getAdapter().getCount());

        EditText search = (EditText) main.findViewById(R.id.search);
        // The upper-case query matches only "Voucher" in article 2's description. So the filter
        // ignores case, searches descriptions as well as titles, and updates the count without
        // idling the looper.
        search.setText("VOUCHER");
        assertEquals(1, list.getAdapter().getCount());
        View recharging = list.getAdapter().getView(0, null, list);
        assertEquals("Recharging", ((TextView) recharging).getText().toString());
        // The sticky header for position 0 shows the title of category 1, the category both live
        // articles belong to.
        assertEquals("Getting started", ((TextView) list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.title)).getText().toString());

        recharging.performClick();
        // The intent is kept here and replayed into QuestionDetail only after the empty-search
        // check below.
        Intent next = shadowOf(main).getNextStartedActivity();

        search.setText("roaming");
        shadowOf(Looper.getMainLooper()).idle();
        // "roaming" matches no article, so after idling the feedback view becomes visible with the
        // no-match message.
        assertEquals("No articles matching your search criteria have been found.",
                ((TextView) main.findViewById(R.id.feedback_message)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.feedback).getVisibility());

        QuestionDetail detail = Robolectric.buildActivity(QuestionDetail.class, next).setup().get();
        assertEquals("Recharging", ((TextView) detail.findViewById(R.id.question)).getText().toString());
        String page = shadowOf((WebView) detail.findViewById(R.id.story)).getLastLoadDataWithBaseURL().data;
        // The article page wraps the stored description HTML directly in a body element.
        assertTrue(page, page.contains("<body><p>Enter your Voucher pin.</p></body>"));
    }

    @Test
    public void aboutShowsThePageAndVersion() {
        // Set before open, because the About section reads this static field when it is shown.
        MyApplication.about = "<h1>About us</h1>";
        MainActivity main = open(R.id.about_zolphone);
        String page = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<body><h1>About us</h1>"));
        assertEquals("ExamplePhone v1.0 #1 \u2022 Made by Example Studio", ((TextView) main.findViewById(R.id.version)).getText().toString());
    }
}
