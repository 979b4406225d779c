/*
 * Shows one help article opened from HelpAdapter. The title extra fills a text view, and the
 * description extra, taken as HTML, is wrapped in a page whose head holds the app's CSS string
 * resource and rendered in a WebView. Both the back key and the toolbar up button finish the
 * screen with a slide-out that mirrors the slide-in used to open it.
 */
package zw.co.zol.help;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.R;

public class QuestionDetail extends BaseActivity {
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Question");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        intent = getIntent();

        initViews();
    }

    public void initViews() {
        ((TextView) findViewById(R.id.question)).setText(intent.getStringExtra("title"));

        // The description is inserted as raw HTML, and the css resource goes into the head
        // unchanged, so it must carry its own markup.
        String response = "<html>" +
                "<head>" +
                getString(R.string.css) +
                "</head>" +
                "<body>" +
                intent.getStringExtra("description") +
                "</body>" +
                "</html>";

        WebView webview = (WebView) findViewById(R.id.story);
        webview.getSettings().setJavaScriptEnabled(true);
        // An alpha of 1 out of 255 leaves the WebView almost fully transparent, so the layout's
        // background shows through behind the text.
        webview.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webview.setFocusable(false);
        webview.setFocusableInTouchMode(false);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                stopLoading();
            }
        });

        // Relative links and images in the description resolve against the base URL given here.
        webview.loadDataWithBaseURL("https://api.example/api/v1/", response, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the slide-out transition here replaces the default back
        // behaviour.
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
    }
}
