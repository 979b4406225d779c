/*
 * Shows the about screen for one navigation section. newInstance stores the section number in the
 * fragment's arguments, and onAttach reads it back to tell the hosting MainActivity which section
 * is on screen. onCreateView inflates the layout into the inherited rootView and then calls
 * initViews. initViews renders the about HTML held in MyApplication inside a WebView and fills the
 * version line from the package manager.
 */
package zw.co.zol.about;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

/**
 * A fragment containing a simple view.
 */
public class About extends BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */

    public static About newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle rather than a field because the
        // framework keeps arguments when it recreates the fragment.
        About fragment = new About();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public About() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        rootView = inflater.inflate(R.layout.about,
                container, false);
        setHasOptionsMenu(true);
        initViews();
        return rootView;
    }
    public void initViews(){
        WebView webView = (WebView)rootView.findViewById(R.id.webview);
        // The base tag makes relative paths in the HTML resolve against the app's bundled asset
        // folder, and the css string resource goes into the head.
        String html = "<html><head><base href=\"file:///android_asset/data/html/\"/>"+ getString(R.string.css) +"</head><body>" + MyApplication.about + "<br><br><br><br></body></html>";

        webView.getSettings().setJavaScriptEnabled(true);
        // An alpha of 1 out of 255 leaves the page almost fully transparent, so the layout's
        // background shows through.
        webView.setBackgroundColor(Color.argb(1,0,0,0));
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                About.this.stopLoading();
            }
        });

        webView.loadDataWithBaseURL("",html, "text/html", "utf-8", null);

        // These defaults stay if the package lookup throws, giving a line with an empty name and
        // code 0.
        String versionName = "";
        int versionCode = 0;

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView version = (TextView) rootView.findViewById(R.id.version);
        version.setText("ExamplePhone v" + versionName + " #" + versionCode +" \u2022 Made by Example Studio");

    }


    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity created with newInstance; otherwise the cast or the
        // argument read fails.
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
        mActivity = activity;

    }

}
