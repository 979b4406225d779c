/*
 * Base fragment that gives the screens built on it shared helpers. It builds query-string URLs for
 * the phone API, fetches them on a background thread, and unpacks the JSON reply into taskSuccess
 * or taskError calls on an AsyncResponse. The loader and feedback methods all toggle views inside
 * one feedback container found in rootView. That means rootView must be assigned before those
 * methods run, and no_listings_found and swipeContainer before the list helpers run. It also
 * offers dialogs, toasts, debug logging, analytics screen hits and connectivity checks.
 */
package zw.co.zol.zolphone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import zw.co.zol.c2.android.AsyncResponse;
import zw.co.zol.c2.android.ConnectionDetector;
import zw.co.zol.c2.android.JSONUtils;

public class BaseFragment extends Fragment {

    /**
     * Root layout view that every feedback and loader helper searches for its views; it must be
     * set before they are called, or they throw NullPointerException.
     */
    public View rootView;
    public TextView no_listings_found;
    public ListView listview;
    public SwipeRefreshLayout swipeContainer;
    TextView caption;
    ConnectionDetector cd;
    Boolean isInternetPresent = false;
    EditText search;
    public Activity mActivity;

    /**
     * Returns a plain instance with no arguments bundle set.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new BaseFragment();


        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void RECHARGE_API(String method, HashMap<String, String> params, AsyncResponse response){
        String apiUrl = "https://phoneapi.example/api/v1/" + method + "?";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // Only values are URL-encoded; keys are appended as given. If encoding fails, that
                // pair is left out of the URL and the error is only logged.
                apiUrl += key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
            } catch (UnsupportedEncodingException e) {
                Log(e.getMessage());
            }
        }
        Log("API: " + apiUrl);
        new RechargeAPIRequest(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrl);
    }

    /**
     * Background fetch for replies that report status in "success" and carry the payload under
     * "result"; the outcome is delivered through delegate on the UI thread.
     */
    private class RechargeAPIRequest extends AsyncTask<String, Object, JSONObject> {

        public AsyncResponse delegate=null;

        public RechargeAPIRequest(AsyncResponse delegate){
            this.delegate = delegate;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = JSONUtils.GetJSON(args[0]);
            return json;
        }

        /**
         * Runs on the UI thread, and a cancelled task reports nothing. A null reply makes
         * json.optBoolean throw NullPointerException, which the catch below turns into taskError
         * with the exception text.
         */
        protected void onPostExecute(JSONObject json) {
            if(isCancelled()){
                return;
            }

            if(delegate != null) {
                try {
                    if (json.optBoolean("success")) {
                        // isNull is true both when "result" is absent and when it is JSON null, so
                        // either case reports success with null.
                        if (json.isNull("result")) {
                            delegate.taskSuccess(null);
                        } else if (json.optJSONObject("result") != null) {
                            JSONObject result = json.optJSONObject("result");
                            delegate.taskSuccess(result);
                        }
                        else if(json.optJSONArray("result") != null){
                            // For an array result the whole reply is passed on, so the delegate
                            // must read the array back out of "result".
                            delegate.taskSuccess(json);
                        }
                    } else {
                        // On failure, an object result supplies its "error" text, and a missing or
                        // null result the reply's own "error". If "result" is a plain string or
                        // number and success is true, no delegate method is called at all.
                        if (json.optJSONObject("result") != null) {
                            JSONObject result = json.optJSONObject("result");
                            String message = result.optString("error");
                            delegate.taskError(message);
                        }
                        else if(json.optJSONArray("result") != null){
                            delegate.taskSuccess(json);
                        }
                        else {
                            // Example: {"success":false,"result":"Bad PIN"} yields taskError("Bad
                            // PIN"). {"success":false,"error":"Timeout"} has no result, so it
                            // yields taskError("Timeout"). A missing key gives an empty message.
                            String message = json.optString(json.isNull("result") ? "error" : "result");
                            delegate.taskError(message);
                        }

                    }
                } catch (Exception e) {
                    delegate.taskError(e.toString());
                }
            }
        }
    }

    /**
     * Same flow as RechargeAPIRequest, but the payload is read from "responseData" instead of
     * "result".
     */
    private class APIRequest extends AsyncTask<String, Object, JSONObject> {

        public AsyncResponse delegate=null;

        public APIRequest(AsyncResponse delegate){
            this.delegate = delegate;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = JSONUtils.GetJSON(args[0]);
            return json;
        }

        protected void onPostExecute(JSONObject json) {
            if(isCancelled()){
                return;
            }

            if(delegate != null) {
                try {
                    if (json.optBoolean("success")) {
                        if (json.isNull("responseData")) {
                            delegate.taskSuccess(null);
                        } else if (json.optJSONObject("responseData") != null) {
                            JSONObject result = json.optJSONObject("responseData");
                            delegate.taskSuccess(result);
                        }
                        else if(json.optJSONArray("responseData") != null){
                            delegate.taskSuccess(json);
                        }
                    } else {
                        if (json.optJSONObject("responseData") != null) {
                            JSONObject result = json.optJSONObject("responseData");
                            delegate.taskSuccess(result);
                        }
                        else if(json.optJSONArray("responseData") != null){
                            delegate.taskSuccess(json);
                        }
                        else {
                            // Missing or null responseData takes the message from "error";
                            // otherwise it comes from "feedback". Example:
                            // {"success":false,"responseData":"x","feedback":"No credit"} reports
                            // "No credit".
                            String message = json.optString(json.isNull("responseData") ? "error" : "feedback");
                            delegate.taskError(message);
                        }

                    }
                } catch (Exception e) {
                    delegate.taskError(e.toString());
                }

            }
        }
    }

    public void startLoading() {

    }

    public void stopLoading() {

    }

    /**
     * Writes under the tag "ZOLphone" only while MyApplication.DEBUG is true; otherwise the
     * message is dropped.
     */
    public void Log(String message) {
        if (MyApplication.DEBUG)
            Log.d("ZOLphone", message);
    }

    /**
     * Shows the empty-list notice with the given text; a subclass must assign no_listings_found
     * first.
     */
    public void noListingsFound(String text) {
        no_listings_found.setVisibility(View.VISIBLE);
        no_listings_found.setText(text);
    }

    public void hideNoListingsFound() {
        no_listings_found.setVisibility(View.GONE);
    }

    /**
     * The builder makes the dialog non-cancelable, but the setCancelable(true) after show applies
     * to the built dialog, so the back button can still dismiss it. "Ok" simply cancels it.
     */
    public void popAlert(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        alert.setCancelable(true);
    }


    /**
     * Stores the detector and its answer in the fields cd and isInternetPresent, as well as
     * returning the answer.
     */
    public boolean isInternetPresent(Context context) {
        // creating connection detector class instance
        cd = new ConnectionDetector(context);
        // getting Internet status
        isInternetPresent = cd.isConnectingToInternet();

        if (isInternetPresent) {
            return true;
        }

        return false;
    }

    /**
     * Stops the pull-to-refresh spinner; swipeContainer must be set first.
     */
    public void refreshComplete() {
        swipeContainer.setRefreshing(false);
    }

    /**
     * The message always goes through Log, so it is written only while DEBUG is true; the toast
     * appears only when context is non-null.
     */
    public void popToast(Context context, String message) {
        Log(message);
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

    }

    /**
     * The screen name is set on the shared tracker before the hit is built, so the screen view
     * carries it; the name also stays on the tracker for later hits.
     */
    public void sendHit(String description) {
        // fire hit

        MyApplication.tracker.setScreenName(description);
        MyApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Puts the feedback panel into its result state: the progress view is hidden, and the icon,
     * title and message are filled in.
     */
    public void showFeedback(int getIcon, String feedbackTitle, String feedbackDescription){
        rootView.findViewById(R.id.feedback).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.feedback_activity).setVisibility(View.GONE);
        rootView.findViewById(R.id.feedback_icon).setVisibility(View.VISIBLE);
        ((ImageView)rootView.findViewById(R.id.feedback_icon)).setImageResource(getIcon);
        ((TextView)rootView.findViewById(R.id.feedback_title)).setText(feedbackTitle);
        ((TextView)rootView.findViewById(R.id.feedback_message)).setText(feedbackDescription);
    }

    public void showFeedbackNoTitle(int getIcon, String feedbackDescription){
        rootView.findViewById(R.id.feedback).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.feedback_activity).setVisibility(View.GONE);
        rootView.findViewById(R.id.feedback_icon).setVisibility(View.VISIBLE);
        // Hides the title view; the other feedback and loader methods set its text but none of
        // them makes it visible again.
        rootView.findViewById(R.id.feedback_title).setVisibility(View.GONE);
        ((ImageView)rootView.findViewById(R.id.feedback_icon)).setImageResource(getIcon);
        ((TextView)rootView.findViewById(R.id.feedback_message)).setText(feedbackDescription);
    }

    /**
     * Hides the same container as hideLoader, so either method clears whichever of feedback or
     * loader is showing.
     */
    public void hideFeedback() {
        rootView.findViewById(R.id.feedback).setVisibility(View.GONE);
    }

    public void showLoader() {
        showLoader("", "");
    }

    /**
     * Loader state of the same panel: progress view shown, icon hidden. The no-argument version
     * passes empty strings, which blank out any earlier title and message.
     */
    public void showLoader(String title, String description){
        rootView.findViewById(R.id.feedback).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.feedback_activity).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.feedback_icon).setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.feedback_title)).setText(title);
        ((TextView)rootView.findViewById(R.id.feedback_message)).setText(description);
    }

    public void showCustomLoader(String title, String description){
        rootView.findViewById(R.id.feedback).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.feedback_activity).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.feedback_icon).setVisibility(View.GONE);
        // Differs from showLoader only in also hiding the request_access view.
        rootView.findViewById(R.id.request_access).setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.feedback_title)).setText(title);
        ((TextView)rootView.findViewById(R.id.feedback_message)).setText(description);
    }

    public void hideLoader(){
        rootView.findViewById(R.id.feedback).setVisibility(View.GONE);
    }

    /**
     * Wi-Fi is checked first, so the result is 1 when both networks are up, 2 for mobile data only
     * and 3 for neither. A network that is still connecting counts as up. getActivity() must be
     * non-null, so call this only while the fragment is attached.
     */
    public int checkNetworkStatus(){
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if(mWifi != null && mWifi.isConnectedOrConnecting()) {
            return 1;
        }
        //mobile data.
        else if(mMobile != null && mMobile.isConnectedOrConnecting()) {
            return 2;
        }
        else {
            //no network
            return 3;
        }
    }
}
