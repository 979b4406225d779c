/*
 * Lists the user's stored accounts, refreshes their balances from a web API, and lets the user add
 * an account or call the shown phone number. loadfromCache copies every Accounts row from the
 * shared Realm into an Account object and binds the list to an AccountsAdapter, or shows an
 * empty-state prompt when there are no rows. refresh runs on a swipe, or in onResume when
 * MyApplication.refreshAccounts is set, and sends every stored login and password to the server
 * through GetBalances. GetBalances writes the returned balances back into Realm and then calls
 * loadfromCache again, so the screen is always redrawn from the database. Tapping the number
 * places a SIP call through MyApplication.abtoPhone when an account exists and the service is
 * active, and a normal phone call otherwise.
 */
package zw.co.zol.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zw.co.zol.abto.ScreenAV;
import zw.co.zol.c2.android.JSONUtils;
import zw.co.zol.dao.Account;
import zw.co.zol.database.Accounts;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class AccountsList  extends BaseFragment {

    AccountsAdapter adapter;
    /**
     * newInstance stores the section number under this key and onAttach reads it back, so the
     * fragment expects to be created through newInstance.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * A new task is created on every refresh because an AsyncTask instance can be executed only
     * once.
     */
    GetBalances getBalancesTask;
    /**
     * Rebuilt from Realm on each loadfromCache call and handed to the adapter.
     */
    private List<Account> accountsList;

    public static AccountsList newInstance(int sectionNumber) {
        AccountsList fragment = new AccountsList();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView, listview and swipeContainer are not declared in this class, so they come from
        // BaseFragment.
        rootView = inflater.inflate(R.layout.accounts, container, false);
        // Without this, onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true);
        initViews();
        return rootView;
    }


    public void initViews() {
        listview = (ListView) rootView.findViewById(R.id.list);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.refresher);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped later by refreshComplete inside loadfromCache, once
                // the balance request finishes.
                refresh();
            }
        });

        final TextView phone_number_textview = (TextView) rootView.findViewById(R.id.phone_number);
        phone_number_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Call over VoIP when an account exists and the SIP service is active, otherwise dial normally
                if ((MyApplication.realm.where(Accounts.class).findAll().size() > 0 ) && MyApplication.abtoPhone.isActive()){

                    // Spaces are removed so the number fits in a SIP URI, for example "12 34"
                    // becomes "1234".
                    abtoInitiateCall(phone_number_textview.getText().toString().replace(" ",""));

                }else {
                    // CALL_PHONE is a runtime permission, so when it is missing only the request
                    // is shown and this tap does not dial.
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE);

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CALL_PHONE},
                                MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_CALL);
                        // Unlike the SIP path, the number is passed here with its spaces kept.
                        intent.setData(Uri.parse("tel:" + phone_number_textview.getText().toString()));
                        startActivity(intent);
                    }
                }

            }
        });

        // The first display comes only from local data, and no network request is made until
        // refresh runs.
        loadfromCache();
    }

    public void loadfromCache() {

        // Clearing both means each load builds a new adapter over a new list.
        adapter = null;
        accountsList = new ArrayList<>();

        showCustomLoader("Loading", "Please wait...");

        final RealmResults<Accounts> results = MyApplication.realm.where(Accounts.class).findAll();
        int size = results.size();

        // Each managed row is copied field by field into a plain Account, so the adapter holds its
        // own objects rather than live Realm rows.
        for(int count = 0; count < results.size(); count++) {

            Account account = new Account();
            account.display_name = results.get(count).getDisplay_name();
            account.crm_login_name = results.get(count).getCrm_login_name();
            account.crm_password = results.get(count).getCrm_password();
            account.setVoip_username(results.get(count).getVoip_username());
            account.voip_password = results.get(count).getVoip_password();
            account.enabled = results.get(count).getEnabled();
            account.balance = results.get(count).getBalance();
            accountsList.add(account);

        }

        // This dismisses both the custom loader and the swipe spinner, including when the method
        // runs at the end of a refresh.
        hideLoader();
        refreshComplete();

        if(size > 0) {
            listview.setVisibility(View.VISIBLE);
            // This method also runs from the task callback, when the fragment may no longer be
            // attached to an activity.
            if (getActivity() != null) {

                if (adapter == null) {
                    adapter = new AccountsAdapter(getActivity(),
                            accountsList, getActivity(), this);
                    listview.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                    listview.setAdapter(adapter);
                }
            }
        }
        else
        {
            showNoAccountsAvailable();
        }

    }

    /**
     * Sends the credentials of every stored row in one request body, for example two rows give
     * {"Accounts":[{"login":...,"password":...},{"login":...,"password":...}]}.
     */
    public void refresh() {

        showCustomLoader("Loading", "Please wait...");

        final RealmResults<Accounts> results = MyApplication.realm.where(Accounts.class).findAll();
        int size = results.size();

        if (size > 0){

            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < size;i++){

                    JSONObject jsonObject1 = new JSONObject();

                    // accumulate on a new object with unique keys stores the value the same way
                    // put does.
                    jsonObject1.accumulate("login", results.get(i).getCrm_login_name());
                    jsonObject1.accumulate("password", results.get(i).getCrm_password());

                    jsonArray.put(jsonObject1);

                }

                jsonObject.put("Accounts",jsonArray);

                getBalancesTask = new GetBalances();
                getBalancesTask.execute(jsonObject.toString());


            }catch (org.json.JSONException e){

                Log.d("JSONException",e.getMessage());

            }


        }else {
            showNoAccountsAvailable();
        }

    }

    public void showNoAccountsAvailable() {
        // Shown when there are no stored rows. The button below opens the same add screen as the
        // menu item.
        showFeedbackNoTitle(R.drawable.add_accounts, "You have not set up any accounts");

        Button RequestAccess = (Button) rootView.findViewById(R.id.request_access);
        RequestAccess.setVisibility(View.VISIBLE);
        RequestAccess.setText("ADD AN ACCOUNT");
        RequestAccess.setTypeface(MyApplication.typeFace);
        RequestAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), Detail.class);
                myIntent.putExtra("add_new_account", true);

                // Request code 1 lets the add screen return a result to this fragment.
                startActivityForResult(myIntent, 1);

                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
            }
        });

    }

    // Fetches current balances for all stored accounts and saves them to Realm
    private class GetBalances extends AsyncTask<String, Integer, JSONObject> {

        /**
         * Runs on a worker thread. The result is handled on the main thread in onPostExecute,
         * where null is treated as a connection failure.
         */
        @Override
        protected JSONObject doInBackground(String... params) {

            return JSONUtils.PostJSON("https://phoneapi.example/api/v1/getbalances", params[0]);

        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            if (result != null){

                Log.d("RESULT",result.toString());

                // optString turns a JSON boolean into text, so both true and "true" match here.
                if (result.optString("success").equalsIgnoreCase("true")){

                    try {
                        JSONArray jsonArray = result.optJSONArray("result");

                        int size = jsonArray.length();

                        if (size > 0){

                            for (int i = 0; i  < size; i++){

                                JSONObject object = jsonArray.optJSONObject(i);

                                // getString and getDouble throw when a key is missing, which stops
                                // the remaining entries. Balances already written in earlier
                                // transactions stay saved.
                                final String login = object.getString("Login");
                                final Double balance = object.getDouble("Balance");

                                // Each entry gets its own transaction, and executeTransaction runs
                                // it at once on this main thread.
                                MyApplication.realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // Rows are matched on crm_login_name, which is the same
                                        // value sent as "login" in the request. A login with no
                                        // stored row (deleted meanwhile) is skipped.
                                        Accounts accounts = realm.where(Accounts.class).equalTo("crm_login_name", login).findFirst();
                                        if (accounts != null) accounts.setBalance(balance);

                                    }
                                });

                            }

                        }

                    }catch (JSONException e){

                        e.printStackTrace();

                    }

                }else if (result.optString("success").equalsIgnoreCase("false")){

                    // The server's error text is shown. Any success value other than true or false
                    // falls through to the generic message below.
                    popToast(getActivity(),result.optString("error"));

                }else {

                    popToast(getActivity(), "Failed to update balances");
                }

            }else {

                popToast(getActivity(), "Failed to update balances. Please make sure you have a working internet connection.");

            }

            // Runs after every outcome, so the list is redrawn and both loaders are hidden even
            // when the update failed.
            loadfromCache();

        }

    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, otherwise this cast throws.
        super.onAttach(activity);

        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
        this.mActivity = activity;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Opens the same add-account screen, with the same extra and request code, as the
        // empty-state button.
        if (id == R.id.add) {
            Intent myIntent = new Intent(getActivity(), Detail.class);
            myIntent.putExtra("add_new_account", true);
            startActivityForResult(myIntent, 1);

            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the SIP URI of the last outgoing call so that startAV can pass it to the call screen.
     */
    private String remoteContact;


    @Override
    public void onResume() {
        super.onResume();

        // The list is refetched only when the app-wide flag is set. Clearing it afterwards stops
        // later resumes from sending the request again.
        if (MyApplication.refreshAccounts){

            refresh();

            MyApplication.refreshAccounts = false;

        }

    }

    /**
     * Passed to requestPermissions when asking for CALL_PHONE.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    public void abtoInitiateCall(String number){

        try {
         // Builds the target from the app-wide host and port. For example, number "1234" with host
         // h and port p gives "sip:1234@h:p".
         String contact = "sip:"+number+"@"+MyApplication.Host + ":" + MyApplication.Port;
            Log.d("SIP NUMBER", contact);

            // The call uses the currently selected SIP account. If startCall throws
            // RemoteException, remoteContact is not set and the call screen is not opened.
            MyApplication.abtoPhone.startCall(contact, MyApplication.abtoPhone.getCurrentAccountId());
            remoteContact = contact;

            startAV(false);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * This class only calls it with false, for outgoing calls.
     */
    private synchronized void startAV(boolean isIncomingCall) {
        Intent intentAV = new Intent(getActivity(), ScreenAV.class);
        intentAV.putExtra("incoming", isIncomingCall);
        // The call id is read after startCall, so it refers to the call just placed.
        intentAV.putExtra("call_id", MyApplication.abtoPhone.getActiveCallId());
        intentAV.putExtra("remote_contact",remoteContact);

        startActivity(intentAV);
    }

}
