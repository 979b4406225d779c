/*
 * Runs the launch screen that prepares the SIP phone, registers a stored account and then hands
 * off to MainActivity. onCreate starts a repeating update check that posts to an init endpoint and
 * saves the returned About text, Port and the next check time in MyApplication and its shared
 * preferences. onResume makes sure USE_SIP is granted and starts initPhone, which sets up the SIP
 * SDK and calls initialize once a Firebase token arrives. When the SDK reports SUCCESS, the flow
 * goes preparetoRegister, then checkPermissions, then abtoRegister, then proceedWithRegistration.
 * A successful registration starts IncomingCallService and MainActivity, and a failed one offers a
 * retry dialog. The steps share state through static fields on MyApplication, such as abtoPhone,
 * realm, active_account, Host and Port.
 */
package zw.co.zol.zolphone;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.sdk.OnInitializeListener;
import org.abtollc.sdk.OnRegistrationListener;
import org.abtollc.utils.codec.Codec;
import org.json.JSONException;
import org.json.JSONObject;

import zw.co.zol.abto.IncomingCallService;
import zw.co.zol.abto.ScreenAV;
import zw.co.zol.c2.android.JSONUtils;
import zw.co.zol.c2.android.Utils;
import zw.co.zol.database.Accounts;
import zw.co.zol.database.MyCodecsDB;

/**
 * Implements OnInitializeListener so the SDK reports its init result to onInitializeState.
 * initPhone registers this activity as that listener and onDestroy removes it.
 */
public class Splash extends BaseActivity implements OnInitializeListener {
    TextView progress_textview;
    Button get_started_button;
    ProgressBar progressBar;
    AlertDialog alertDialog;
    AlertDialog.Builder alertDialogBuilder;
    String voip_username;
    /**
     * Set to true as soon as initPhone starts, before the SDK confirms anything. onResume uses it
     * to avoid a second init, and the permission result uses it to choose between registering and
     * initializing.
     */
    boolean hasInit = false;
    /**
     * Set only when a permission request comes back denied, and nothing in this class resets it,
     * so onResume stops asking for the rest of this activity's life.
     */
    boolean permissionsRefused = false;
    CheckForUpdates checkForUpdatesTask;
    /**
     * Holds the most recent one-shot timer. Each round replaces it, so onDestroy can cancel only
     * the pending one.
     */
    Timer updatesTimer;
    /**
     * Null until the first onRegistered callback, so it acts as a one-time guard that starts
     * MainActivity once.
     */
    Intent intent;
    /**
     * The CALL_PHONE request made by tapping the phone number also uses code 1, so its result goes
     * through the same branch in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_USE_SIP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();
        initViews();
        // The update loop starts here, at creation, independent of permissions and SDK state.
        checkforUpdates();

    }

    public void initViews() {
        progress_textview = (TextView)findViewById(R.id.progress_text);
        get_started_button = (Button)findViewById(R.id.get_started);
        final TextView phone_number_textview = (TextView)findViewById(R.id.phone_number);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        progressBar.setVisibility(View.INVISIBLE);
        progress_textview.setVisibility(View.INVISIBLE);
        get_started_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Splash.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        phone_number_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call goes over SIP only when at least one account is stored and the SDK is
                // active. Spaces are removed because the number is placed inside a SIP URI.
                if(MyApplication.realm.where(Accounts.class).findAll().size() > 0 && MyApplication.abtoPhone.isActive()) {
                    abtoInitiateCall(phone_number_textview.getText().toString().replace(" ", ""));
                }else {
                    // Otherwise the system dialer is used, which needs CALL_PHONE. After a grant
                    // the user must tap again, because nothing here retries the call.
                    if(ContextCompat.checkSelfPermission(Splash.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Splash.this, new String[]{Manifest.permission.CALL_PHONE},
                                1);
                    }else {
                        Intent i = new Intent(Intent.ACTION_CALL);
                        i.setData(Uri.parse("tel:" + phone_number_textview.getText().toString()));

                        startActivity(i);
                    }
                }

            }
        });
        MyApplication.realm.where(Accounts.class).findAll();
    }


    /**
     * Called from onRegistrationFailed. "Yes" restores the progress UI and reruns the whole
     * network and permission chain. "No" closes the splash screen.
     */
    public void showRegistrationFailedFeedback() {

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Registration Failed. Retry?");
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        get_started_button.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        progress_textview.setVisibility(View.VISIBLE);
                        preparetoRegister();
                    }
                });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        //clear any previous alert dialog
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = alertDialogBuilder.create();
        // The dialog is shown only while the activity is not finishing, so it is never attached to
        // a window that is going away.
        if(this != null && !this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Shown when preparetoRegister finds no usable connection. preparetoRegister makes the Get
     * Started button visible right after calling this.
     */
    public void noInternetConnectionFeedback() {

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Registration Failed.");
        alertDialogBuilder.setMessage("It seems there's a problem with your Internet Connection. Please check your internet settings. Do you want to Retry?");
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        get_started_button.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        progress_textview.setVisibility(View.VISIBLE);
                        preparetoRegister();
                    }
                });

        // "No" only dismisses the dialog, which leaves the user on the splash screen with Get
        // Started visible.
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        //clear any previous alert dialog
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = alertDialogBuilder.create();
        if(this != null && !this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Closes the framework SipManager profile, if both the manager and the profile exist. Failures
     * are only logged, so back and up navigation still finish the activity.
     */
    public void closeLocalProfile() {
        if (MyApplication.mSipManager == null) {
            return;
        }
        try {
            if (MyApplication.mSipProfile != null) {
                MyApplication.mSipManager.close(MyApplication.mSipProfile.getUriString());
            }
        } catch (Exception e) {
            Log.d("Splash", "Failed to close local profile.", e);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeLocalProfile();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        closeLocalProfile();
        finish();
    }

    /**
     * Formats the current time with the same pattern used to store next_update and parses both
     * through Utils.convertStringToDateTime, so the two values are compared alike. For example, if
     * a successful check at 10:00 stored 10:20 and the screen opens at 10:05, the first check
     * waits a full 20 minutes (until 10:25). If it opens at 10:30, it checks at once.
     */
    public void checkforUpdates() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        c.setTime(c.getTime());
        Date next_update = Utils.convertStringToDateTime(f.format(c.getTime()));
        Date last_update = Utils.convertStringToDateTime(MyApplication.next_update);
        if(next_update.before(last_update)) {
            checkUpdatesLaterAfter20minsAndEvery20mins();
        }else {
            //check now and every 20 minutes
            checkUpdatesNowAndEvery20mins();
        }
    }

    /**
     * The Handler is bound to the thread that calls this, which here is the main thread. The Timer
     * fires on its own background thread, so the work is posted back to start the AsyncTask on the
     * UI thread.
     */
    public void checkUpdatesLaterAfter20minsAndEvery20mins() {
        final Handler handler = new Handler();
        Timer timer = new Timer();
        updatesTimer = timer;
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run() {
                        CheckForUpdates updates = new CheckForUpdates();
                        checkForUpdatesTask = updates;
                        updates.execute("");
                        checkUpdatesNowAndEvery20mins();
                    }
                });
            }

        };
        // One-shot timer: after 1,200,000 ms (20 × 60 × 1000, i.e. 20 minutes) it posts back and
        // calls checkUpdatesNowAndEvery20mins, which schedules the next delay. Each round creates
        // a new Timer, and the loop keeps running that way until onDestroy cancels the pending one.
        timer.schedule(doAsynchronousTask, 1200000);
    }

    /**
     * Runs one check immediately and then arms the next 20-minute timer.
     */
    public void checkUpdatesNowAndEvery20mins() {
        CheckForUpdates updates = new CheckForUpdates();
        checkForUpdatesTask = updates;
        updates.execute("");
        //check after 20 minutes
        checkUpdatesLaterAfter20minsAndEvery20mins();
    }

    /**
     * Posts the given string, always "" from this class, to the init endpoint in the background.
     * The response is applied on the main thread in onPostExecute.
     */
    private class CheckForUpdates extends AsyncTask<String, Integer, JSONObject> {
        protected JSONObject doInBackground(String... results) {
            JSONObject result;
            String url = "https://voipapi.example/api/v1/init";
            // A null result is treated in onPostExecute as a connection failure.
            result = JSONUtils.PostJSON(url, results[0]);
            return result;
        }


        protected void onPostExecute(final JSONObject result) {
            if(result != null) {
                Log.d("RESULT", result.toString());
                // optString turns a JSON boolean true into "true", so both true and "true" match
                // regardless of case. A missing or other value falls through to the generic
                // failure toast.
                if (result.optString("success").equalsIgnoreCase("true")) {
                    try {
                        JSONObject resultObj = result.optJSONObject("result");
                        // If the About or Port key is missing, getString throws JSONException,
                        // which skips everything below it, so next_update is not moved forward.
                        MyApplication.about = resultObj.getString("About");
                        try {
                            // A Port that is not a number keeps the previous MyApplication.Port,
                            // and that old value is still saved below.
                            MyApplication.Port = Integer.parseInt(resultObj.getString("Port"));
                        }catch (NumberFormatException e){}
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        c.setTime(c.getTime());
                        // Sets the next check 20 minutes ahead. A success at 14:00:00 stores
                        // 14:20:00, which checkforUpdates reads on the next launch.
                        c.add(Calendar.MINUTE, 20);
                        MyApplication.next_update = f.format(c.getTime());
                        SharedPreferences.Editor editor = MyApplication.prefs.edit();
                        editor.putInt("port", MyApplication.Port);
                        editor.putString("about", MyApplication.about);
                        editor.putString("next_update", MyApplication.next_update);
                        // commit writes synchronously, so the values are on disk before the method
                        // returns.
                        editor.commit();
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if (result.optString("success").equalsIgnoreCase("false")) {
                    popToast(Splash.this, result.optString("error"));
                }else {
                    popToast(Splash.this, "Failed to check for updates");
                }
            }else {
                popToast(Splash.this, "Failed to check for updates. Please make sure you have a working internet connection.");
            }

        }
    }

    @Override
    protected void onResume() {
        // Init runs only with USE_SIP granted and only when the SDK is not already active nor
        // being initialized, so returning to this screen does not re-initialize. Once refused here,
        // the permissions are not asked again on each resume.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.USE_SIP) == PackageManager.PERMISSION_GRANTED){
            // Requires the Application object to be an AbtoApplication, since the phone instance
            // is taken from it.
            MyApplication.abtoPhone = ((AbtoApplication)getApplication()).getAbtoPhone();
            if(!MyApplication.abtoPhone.isActive() && !hasInit) {
                initPhone();
            }
        }else if(!permissionsRefused) {
            askForPermissions();
        }
        super.onResume();
    }

    /**
     * Configures the SDK before initialize runs. Codec priorities, transport, SRTP, user agent and
     * logging are set right away, and the contact parameters and initialize call wait for the
     * Firebase token.
     */
    protected void initPhone() {
        Log.d("|INIT" , "|=>  initing");
        hasInit = true;
        MyApplication.abtoPhone = ((AbtoApplication)getApplication()).getAbtoPhone();
        // The listener is set before initialize, so the SDK's result reaches onInitializeState.
        MyApplication.abtoPhone.setInitializeListener(this);
        final AbtoPhoneCfg config = MyApplication.abtoPhone.getConfig();

        //codecs
        RealmResults<MyCodecsDB> codecs = MyApplication.realm.where(MyCodecsDB.class).findAll();
        // The order of stored codecs sets their priority: index i gets size-1-i. With stored
        // [G722, PCMA, GSM], G722 gets 2, PCMA 1 and GSM 0. SDK codecs not in the list keep their
        // current priority, and stored names with no matching SDK codec are skipped.
        int size = codecs.size();
        if(size > 0) {
            for (int i = 0; i < size; i++) {
                for (Codec c : config.getCodecList()) {
                    if (c.name().equals(codecs.get(i).getCodec_name())) {
                        short priority = (short) (size - 1 - i);
                        if (priority > Short.MAX_VALUE) {
                            priority = Short.MAX_VALUE;
                        } else if (priority < Short.MIN_VALUE) {
                            priority = Short.MIN_VALUE;
                        }
                        config.setCodecPriority(c, priority);
                        break;
                    }
                }
            }
        }else {
            // With no stored codecs, these defaults rank G729 first and PCMU last. Codecs not
            // named here keep the SDK's own priority.
            config.setCodecPriority(Codec.G729, (short) 250);
            config.setCodecPriority(Codec.G722, (short) 240);
            config.setCodecPriority(Codec.GSM, (short) 235);
            config.setCodecPriority(Codec.PCMA, (short) 200);
            config.setCodecPriority(Codec.PCMU, (short) 150);
        }
        config.setSignallingTransport(AbtoPhoneCfg.SignalingTransportType.UDP);


        String versionName = "";
        int versionCode = -1;
        try {
            // If the package lookup fails, versionName stays "", so the user agent is just the
            // prefix and a slash.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String userAgent = "ZOLphone/" + versionName;

        config.setUseSRTP(false);
        config.setUserAgent(userAgent);

        org.abtollc.utils.Log.setLogLevel(5); //Pjsip native log level
        // Besides setting the native log level, SDK logs are also written to a file.
        org.abtollc.utils.Log.setUseFile(true);

        // initialize runs only after the token arrives, so the contact parameters holding the
        // token are set first. Only a success listener is attached, so if token retrieval fails,
        // initialize is not called here and the screen keeps showing "Initializing...".
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        Log.d(" Token |||| ", token);
                        // The contact carries an expiry of 3600 seconds and push-notification
                        // parameters with the Firebase token, which lets the server reach the app
                        // through push.
                        String contactParams = ";expires=3600;pn-svc=firebase;pn-app-id=zw.co.zol.zolphone;pn-token=" + token;
                        Log.d(" details |||| ", contactParams);
                        config.setContactDetails(contactParams);
                        MyApplication.abtoPhone.initialize();
                    }
                });
        // The progress UI switches on at once, before the token or initialization has finished.
        get_started_button.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progress_textview.setText("Initializing...");
        progress_textview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops the SDK from calling into a destroyed activity. Cancelling
        // the timer drops only the pending round, not a check already running.
        MyApplication.abtoPhone.setInitializeListener(null);
        if (updatesTimer != null) {
            updatesTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onInitializeState(final InitializeState state, final String message) {
        Log.d("|INIT ||" , "|=>" + message);
        Log.d("|INIT ||" , "|==>" + state.toString());
        // Only SUCCESS and FAIL are handled, and other states are just logged. After FAIL, hasInit
        // stays true, so onResume will not try to initialize again.
        switch (state) {
            case SUCCESS: {
                Log.d("INIT ||" , "SUCCESS Log");
                preparetoRegister();
                break;
            }
            case FAIL: {
                new android.app.AlertDialog.Builder(Splash.this).setTitle("Error").setMessage(message)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;
            }
        }
    }

    public void preparetoRegister() {
        // checkNetworkStatus may be called twice. A value of 1 or 2 continues, and any other value
        // counts as no connection.
        if(checkNetworkStatus() == 1) {
            //wifi
            checkPermissions();
        }else if(checkNetworkStatus() == 2) {
            //GSM
            if(MyApplication.settings_use_cellular_data) {
                // On cellular data, registration goes ahead only when the user setting allows it.
                // Otherwise Get Started opens MainActivity without registering.
                checkPermissions();
            }else {
                //show get started button and controll here
                get_started_button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progress_textview.setVisibility(View.GONE);
            }
        }else {
            noInternetConnectionFeedback();
            get_started_button.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progress_textview.setVisibility(View.GONE);
        }

    }

    /**
     * Registers only if USE_SIP is already granted. Otherwise it requests permissions, and the
     * result comes back through onRequestPermissionsResult.
     */
    public void checkPermissions() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.USE_SIP )
                == PackageManager.PERMISSION_GRANTED) {
            abtoRegister();
        }else {
            askForPermissions();
        }
    }

    public void askForPermissions() {
        // Both permissions are requested together if either one is missing, and USE_SIP comes
        // first in the array.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.USE_SIP, Manifest.permission.CALL_PHONE},
                    Splash.MY_PERMISSIONS_REQUEST_USE_SIP);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // grantResults[0] is the first permission requested. For the combined request that is
            // USE_SIP, so a CALL_PHONE denial here does not block setup. For the phone-number
            // request it is CALL_PHONE.
            case Splash.MY_PERMISSIONS_REQUEST_USE_SIP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PERMISSION GRANTED" , "");
                    if(hasInit) {
                        abtoRegister();
                    } else {
                        initPhone();
                    }
                } else {
                    Log.d("PERMISSION GRANTED" , "NOT");
                    permissionsRefused = true;

                }
                return;
            }
        }
    }

    /**
     * With no active_account, the first stored account is used. Otherwise it uses the row whose
     * voip_username matches. If active_account is "1001" but that row has been deleted, the user
     * is sent to the accounts screen even if other accounts exist.
     */
    public void abtoRegister() {
        progress_textview.setText("Registering...");
        // Closes any open retry dialog so it does not stay on screen during the new attempt.
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
        // Stored in a field so the registration callbacks can persist it as the active account.
        voip_username = "";
        if(MyApplication.active_account.equals("")) {
            RealmResults<Accounts> accounts = MyApplication.realm.where(Accounts.class).findAll();
            if(accounts.size() > 0) {
                voip_username = accounts.get(0).getVoip_username();
                String voip_password  = accounts.get(0).getVoip_password();
                String display_name = accounts.get(0).getDisplay_name();
                proceedWithRegistration(voip_password);
            }else {
                progressBar.setVisibility(View.GONE);
                progress_textview.setVisibility(View.GONE);
                goToAddAccounts();
            }
        }else {
            RealmResults<Accounts> accounts = MyApplication.realm.where(Accounts.class).equalTo("voip_username", MyApplication.active_account).findAll();
            if(accounts.size() > 0) {
                voip_username = accounts.get(0).getVoip_username();
                String voip_password  = accounts.get(0).getVoip_password();
                String display_name = accounts.get(0).getDisplay_name();
                proceedWithRegistration(voip_password);
            }else {
                progressBar.setVisibility(View.GONE);
                progress_textview.setVisibility(View.GONE);
                goToAddAccounts();
            }

        }
    }

    /**
     * Sets the open_accounts extra for MainActivity and finishes the splash screen, so Back does
     * not return to it.
     */
    public void goToAddAccounts() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_accounts", true);
        startActivity(intent);
        finish();
    }

    /**
     * Adds the chosen account to the SDK config with user@Host as its address, replaces the
     * registration listener and then asks the SDK to register.
     */
    public void proceedWithRegistration(String voip_password) {
        Log.d("SIP ACC ID", "|Reg " + MyApplication.abtoPhone.getConfig().addAccount(MyApplication.Host, MyApplication.ProxyHost, voip_username, voip_password, voip_username + "@" + MyApplication.Host, null, 300, true));
        Log.d("SIP ACC ID", "|Reg voip usernamec" + voip_username);

        MyApplication.abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override
            public void onRegistered(long accId) {
                Log.d("SIP STATUS", "|REG Registered and Ready");
                Log.d("SIP STATUS", "|REG Reg success account id " + accId);
                // The registered user becomes the saved active account, so the next launch picks
                // the same row.
                MyApplication.active_account = voip_username;
                SharedPreferences.Editor editor = MyApplication.prefs.edit();
                editor.putString("active_account", MyApplication.active_account);
                editor.commit();
                // The listener is removed after the first success, so later registration events
                // are not handled here.
                MyApplication.abtoPhone.setRegistrationStateListener(null);
                MyApplication.isAnyAccountRegistered = true;
                // The incoming-call service starts only after a successful registration.
                startService(new Intent(Splash.this, IncomingCallService.class));
                    if(intent == null) {
                        //this is because of multiple calls for registration onregistered
                        intent = new Intent(Splash.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_right,R.anim.hold);
                    }
            }

            @Override
            public void onRegistrationFailed(long accId, int statusCode, String statusText) {
                Log.d("SIP STATUS", "|REG Reg failed account id " + accId);
                Log.d("SIP STATUS", "|REG Reg failed code " + statusCode);
                Log.d("SIP STATUS", "|REG Reg failed status " + statusText);
                // Clearing the saved active account makes the next abtoRegister fall back to the
                // first stored account.
                MyApplication.active_account = "";
                SharedPreferences.Editor editor = MyApplication.prefs.edit();
                editor.putString("active_account", MyApplication.active_account);
                editor.commit();
                // The UI changes are posted to the main looper, so they run on the UI thread
                // whichever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        progress_textview.setVisibility(View.INVISIBLE);
                        showRegistrationFailedFeedback();
                    }
                });

            }

            @Override
            public void onUnRegistered(long accId) {
                Log.d("SIP STATUS", "|REG Unregistered");
            }

        });
        try {
            // A RemoteException is only logged, and the screen stays at "Registering...".
            MyApplication.abtoPhone.register();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d("REGISTER EXCEPTION ||" , "" + e.getMessage());
        }
    }

    private String remoteContact;
    /**
     * Builds sip:number@Host:Port. For number 1234 and Port 5060 this gives sip:1234@<Host>:5060.
     * The call uses the SDK's current account, and the call screen opens only if startCall does
     * not throw.
     */
    public void abtoInitiateCall(String number) {
        try {
            String remoteContact = "sip:" + number	 + "@" + MyApplication.Host + ":" + MyApplication.Port;
            Log.d("SIP NUMBER", remoteContact);
            MyApplication.abtoPhone.startCall(remoteContact, MyApplication.abtoPhone.getCurrentAccountId());
            this.remoteContact = remoteContact;
            startAV(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the call screen as an outgoing call, passing the SDK's active call id and the remote
     * contact saved by abtoInitiateCall.
     */
    private synchronized void startAV(boolean isIncoming) {
        Intent intent = new Intent(this, ScreenAV.class);
        intent.putExtra("incoming", isIncoming);
        intent.putExtra("call_id", MyApplication.abtoPhone.getActiveCallId());
        intent.putExtra("remote_contact", remoteContact);
        startActivity(intent);
    }


}
