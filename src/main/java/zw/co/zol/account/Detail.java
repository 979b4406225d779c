/*
 * Lets the user add a new VoIP account or edit a stored one, filling five credential fields from a
 * link URI, intent extras or a scanned QR code, then saving them to Realm and registering with the
 * SIP server. onCreate reads the launch intent and picks the source. The bottom button switches
 * between SCAN, which checks permissions and swaps the layout for a camera scanner, and SAVE,
 * which runs checkFields. A scan relaunches this activity with the QR text as an extra, so the
 * JSON is parsed in the fresh instance's initViews. checkFields validates, then either inserts a
 * record and calls abtoRegister or updates one via storeAccountEdits; registration callbacks store
 * the active account in preferences, set MyApplication flags and close the screen, while a screen
 * wake lock is held in the foreground.
 */
package zw.co.zol.account;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.Result;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.abtollc.sdk.OnRegistrationListener;
import org.json.JSONException;
import org.json.JSONObject;

import zw.co.zol.abto.IncomingCallService;
import zw.co.zol.database.Accounts;
import zw.co.zol.receiver.IncomingCallReceiver;
import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

/**
 * Implements the scanner's result handler so that handleResult receives the decoded barcode after
 * openScanner starts the camera.
 */
public class Detail extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * Request code shared by askForPermissions and onRequestPermissionsResult; the one request
     * covers all four permissions, not only the camera.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    EditText displayname_edittext,crm_login_edittext, crm_password_edittext, voip_username_edittext, voip_password_edittext;
    TextView intro_textview, advanced_settings_textview;
    Button submit_button;
    /**
     * Launch intent, kept as a field because handleResult and storeAccountEdits still read its
     * VOIPUsername extra after onCreate.
     */
    Intent intent;
    /**
     * True means checkFields creates a new record and registers it; false means it updates the
     * record named by the VOIPUsername extra.
     */
    Boolean addNewAccount;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog alertDialog;
    /**
     * Spinner shown by abtoRegister and closed by whichever registration callback or
     * RemoteException handler ends that attempt.
     */
    ProgressDialog progressDialog;
    private ZXingScannerView mScannerView;
    protected PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Account");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        intent = getIntent();
        // Defaults to true, so a launch without the extra, such as one from a link, is treated as
        // adding a new account.
        addNewAccount = intent.getBooleanExtra("add_new_account", true);

        initViews();
    }

    public void initViews(){
        intro_textview = (TextView) findViewById(R.id.intro);
        advanced_settings_textview = (TextView) findViewById(R.id.advancedSettings);
        // ORs the underline flag into the existing paint flags so the label looks like a link
        // without losing its other text flags.
        advanced_settings_textview.setPaintFlags(advanced_settings_textview.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        displayname_edittext = (EditText) findViewById(R.id.display_name);
        crm_login_edittext = (EditText) findViewById(R.id.crm_login_name);
        crm_password_edittext = (EditText) findViewById(R.id.crm_password);
        voip_username_edittext = (EditText) findViewById(R.id.voip_username);
        voip_password_edittext = (EditText) findViewById(R.id.voip_password);

        // Only the display name is shown at first; the hidden fields still hold whatever the link,
        // extras or QR code put into them, and checkFields validates them all.
        crm_login_edittext.setVisibility(View.GONE);
        crm_password_edittext.setVisibility(View.GONE);
        voip_username_edittext.setVisibility(View.GONE);
        voip_password_edittext.setVisibility(View.GONE);
        displayname_edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the display name submits the form; once advanced settings switch this field to
        // Next, the action id no longer matches and the keyboard moves on instead.
        displayname_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(displayname_edittext.getWindowToken(), 0);
                    checkFields();
                    return true;
                }
                // Returning false leaves other actions, such as Next, to the default handling.
                return false;
            }
        });

        // Done on the VOIP password, the last visible field in advanced mode, submits the form the
        // same way.
        voip_password_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(voip_password_edittext.getWindowToken(), 0);
                    checkFields();
                    return true;
                }
                return false;
            }
        });
        advanced_settings_textview.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Switches the button to SAVE and reveals only the two VOIP fields; the CRM fields
                // stay hidden, so their values must already have come from a link, extras or a QR
                // code.
                setupSubmitButton();
                displayname_edittext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                advanced_settings_textview.setVisibility(View.GONE);
                crm_login_edittext.setVisibility(View.GONE);
                crm_password_edittext.setVisibility(View.GONE);
                voip_username_edittext.setVisibility(View.VISIBLE);
                voip_password_edittext.setVisibility(View.VISIBLE);
                intro_textview.setText("Enter the details that have been provided to you.");

            }
        });
        submit_button = (Button) findViewById(R.id.submit);
        // A non-null data URI means the activity was opened from a link; its query values are used
        // and the extras branch, including any QR code extra, is skipped.
        Uri intentdata = intent.getData();

        if(intentdata != null){
            // Keys are lowercased before lookup, so the link must carry names such as
            // voipusername; the VOIP username also seeds the display name, and a missing parameter
            // leaves its field empty.
            displayname_edittext.setText(intentdata.getQueryParameter("VOIPUsername".toLowerCase()));
            crm_login_edittext.setText(intentdata.getQueryParameter("CRMUsername".toLowerCase()));
            crm_password_edittext.setText(intentdata.getQueryParameter("CRMPassword".toLowerCase()));
            voip_username_edittext.setText(intentdata.getQueryParameter("VOIPUsername".toLowerCase()));
            voip_password_edittext.setText(intentdata.getQueryParameter("VOIPPassword".toLowerCase()));

            setSIPDetailsMessage();
        }else{
            // Editing an existing account: fields are prefilled from extras and the button saves
            // straight away.
            if(addNewAccount == false){
                displayname_edittext.setText(intent.getStringExtra("DisplayName"));
                crm_login_edittext.setText(intent.getStringExtra("CRMLogin"));
                crm_password_edittext.setText(intent.getStringExtra("CRMPassword"));
                voip_username_edittext.setText(intent.getStringExtra("VOIPUsername"));
                voip_password_edittext.setText(intent.getStringExtra("VOIPPassword"));

                setupSubmitButton();

            }else{
                // Adding with nothing prefilled: the button starts as SCAN.
                setupScanButton();
            }

            // Present when handleResult relaunched this activity after a scan; it runs after the
            // prefill above and overrides it, and setSIPDetailsMessage turns the button into SAVE
            // even where the add branch chose SCAN.
            if(intent.hasExtra("qr_code")){
                try {
                    // The QR text must be a JSON object holding the four keys read below;
                    // getString throws JSONException on any missing key, which leads to the error
                    // text and the SCAN button.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("qr_code"));
                    Log.d("QR_DATA", "QR code data read");
                    //if display name is empty, show voip display name
                    if(intent.getStringExtra("DisplayName").isEmpty()){
                        displayname_edittext.setText(jsonObject.getString("VOIPUsername"));
                    }else{
                        // The DisplayName extra carries what was typed before scanning, so a name
                        // entered by hand survives the relaunch.
                        displayname_edittext.setText(intent.getStringExtra("DisplayName"));
                    }

                    crm_login_edittext.setText(jsonObject.getString("CRMUsername"));
                    crm_password_edittext.setText(jsonObject.getString("CRMPassword"));
                    voip_username_edittext.setText(jsonObject.getString("VOIPUsername"));
                    voip_password_edittext.setText(jsonObject.getString("VOIPPassword"));

                    setSIPDetailsMessage();


                }catch(JSONException ex){
                    Log.d("JSONException", ex.getMessage());
                    setSIPDetailsError("Invalid SIP data in QR code. Please scan the QR code again to add your account.");
                }
            }
        }

        //acquire wake lock to prevent the screen from turning off in detail view; it is held while
        //the screen is in the foreground (released in onPause, acquired again in onResume)
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock keeps the screen on, dimmed if need be, while it is held.
        mWakeLock = powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK), "My Tag");
        // With reference counting off, one release undoes any number of acquires, which the
        // onCreate, onResume, onPause and onDestroy calls rely on.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    }

    /**
     * Removes earlier error markers so each checkFields run shows only the failures it finds now.
     */
    private void clearErrors(){
        displayname_edittext.setError(null);
        crm_login_edittext.setError(null);
        crm_password_edittext.setError(null);
        voip_username_edittext.setError(null);
        voip_password_edittext.setError(null);
    }

    public void checkFields(){
        clearErrors();


        String display_name = displayname_edittext.getText().toString();
        String crm_login = crm_login_edittext.getText().toString();
        String crm_password = crm_password_edittext.getText().toString();
        String voip_username = voip_username_edittext.getText().toString();
        String voip_password = voip_password_edittext.getText().toString();

        Boolean cancel = false;
        View focusView = null;

        // An empty display name is taken from the VOIP username for saving only; the edit text
        // itself stays empty.
        if (TextUtils.isEmpty(display_name)) {
            //see if we have the voip name
            if(voip_username.isEmpty() == false){
                display_name = voip_username;
                // Every occurrence of the digit run is replaced, e.g. username 263867712345 gives
                // display name 0867712345; a username without it is used unchanged.
                String search = "2638677";
                String replace = "08677";
                display_name = display_name.replace(search, replace);
            }else {
                displayname_edittext.setError(getString(R.string.error_field_required));
                focusView = displayname_edittext;
                cancel = true;
            }
        }

        // Each failing check overwrites focusView, so focus lands on the last empty field in this
        // order: CRM login, CRM password, VOIP username, VOIP password.
        if (TextUtils.isEmpty(crm_login)) {
            crm_login_edittext.setError(getString(R.string.error_field_required));
            focusView = crm_login_edittext;
            // A hidden field cannot be corrected by typing, so its failure switches to the rescan
            // message and the SCAN button.
            if(focusView.getVisibility() == View.GONE)
                setSIPDetailsError();
            cancel = true;
        }

        if (TextUtils.isEmpty(crm_password)) {
            crm_password_edittext.setError(getString(R.string.error_field_required));
            focusView = crm_password_edittext;
            if(focusView.getVisibility() == View.GONE)
                setSIPDetailsError();
            cancel = true;
        }

        if (TextUtils.isEmpty(voip_username)) {
            voip_username_edittext.setError(getString(R.string.error_field_required));
            focusView = voip_username_edittext;
            if(focusView.getVisibility() == View.GONE)
                setSIPDetailsError();
            cancel = true;
        }

        if (TextUtils.isEmpty(voip_password)) {
            voip_password_edittext.setError(getString(R.string.error_field_required));
            focusView = voip_password_edittext;
            if(focusView.getVisibility() == View.GONE)
                setSIPDetailsError();
            cancel = true;
        }

        // Nothing is stored or registered while any field fails.
        if (cancel) {
            focusView.requestFocus();
        } else {
            if(addNewAccount == true){

                // Duplicates are matched on VOIP username only; when one exists the toast is shown
                // and nothing is written or registered.
                RealmResults<Accounts> accounts = MyApplication.realm.where(Accounts.class).equalTo("voip_username", voip_username).findAll();
                if(accounts.size() > 0) {
                    popToast(this, "Account with VOIP Username " + voip_username + " already exists.");
                }else {
                    // The record is committed before registration starts, so it stays saved
                    // whether abtoRegister later succeeds or fails.
                    MyApplication.realm.beginTransaction();
                    Accounts account = MyApplication.realm.createObject(Accounts.class);
                    account.setDisplay_name(display_name);
                    account.setCrm_login_name(crm_login);
                    account.setCrm_password(crm_password);
                    account.setVoip_username(voip_username);
                    account.setVoip_password(voip_password);
                    MyApplication.realm.commitTransaction();

                    abtoRegister();

                }
            }else{
                // Edits skip the duplicate check and do not start a registration.
                storeAccountEdits();
            }

        }


    }

    /**
     * Used once every field has been filled from a link or QR code: hides the advanced link and
     * leaves only SAVE to press.
     */
    public void setSIPDetailsMessage(){
        advanced_settings_textview.setVisibility(View.GONE);
        intro_textview.setText("Your details have been captured. Press save to continue.");
        setupSubmitButton();
    }

    /**
     * Called by checkFields when a required field is empty but hidden; turning the button back
     * into SCAN lets new data be captured.
     */
    public void setSIPDetailsError(){
        intro_textview.setText("Invalid Data. Please scan the QR code again to add your account.");
        setupScanButton();
    }

    /**
     * Same as above with a message chosen by the caller, used when the QR text is not valid JSON.
     */
    public void setSIPDetailsError(String message){
        intro_textview.setText(message);
        setupScanButton();
    }

    /**
     * Each call replaces the button's previous listener, so the label and the action always change
     * together, as in setupSubmitButton.
     */
    public void setupScanButton(){
        submit_button.setText("SCAN");
        submit_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The scanner opens only when all four permissions are held; otherwise one
                // combined request is made and onRequestPermissionsResult opens the scanner if
                // every one is granted.
                if(ContextCompat.checkSelfPermission(Detail.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Detail.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Detail.this, android.Manifest.permission.USE_SIP) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Detail.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                    openScanner();
                }else{
                    askForPermissions();
                }
            }
        });
    }

    public void setupSubmitButton(){
        submit_button.setText("SAVE");
        submit_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                checkFields();
            }
        });
    }

    public void askForPermissions(){
        // Requests all four at once, even those already granted, so the results come back in this
        // order: CAMERA, CALL_PHONE, USE_SIP, RECORD_AUDIO.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.CALL_PHONE, android.Manifest.permission.USE_SIP, android.Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("PERMISSIONS", "");
        switch (requestCode) {
            // The scanner opens only if each result, in the order requested, is granted; on a
            // denial only a log is written and the button stays SCAN, so a later tap makes a new
            // request.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("PERMISSION GRANTED", "");
                    openScanner();

                } else {
                    Log.d("PERMISSION GRANTED", "NOT");
                }
                return;
            }

        }
    }

    /**
     * Replaces the form layout with a full-screen camera view; the form views are no longer shown
     * but keep their text, which handleResult still reads.
     */
    public void openScanner(){
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera
    }

    @Override
    public void handleResult(Result result)
    {
        Log.e("handler", result.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

        // The camera is stopped before relaunching; the new instance starts with the normal layout
        // and parses the QR text in initViews.
        mScannerView.stopCamera();
        Intent intent = new Intent(this, Detail.class);
        intent.putExtra("qr_code", result.getText());
        // Carries over the typed display name, the original VOIP username that storeAccountEdits
        // needs to find the record when editing, and the add or edit mode; this.intent is the
        // launch intent, not the local one.
        intent.putExtra("DisplayName", displayname_edittext.getText().toString());
        intent.putExtra("VOIPUsername", this.intent.getStringExtra("VOIPUsername"));

        intent.putExtra("add_new_account", addNewAccount);
        startActivity(intent);
        finish(); //end current activity cause we're relaunching it anyways cleanly
    }

    /**
     * Finds the record by the VOIP username from the launch extras rather than the edited field,
     * so the username itself can be changed; if no record matches, the transaction writes nothing.
     */
    public void storeAccountEdits(){
        MyApplication.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Accounts account = realm.where(Accounts.class).equalTo("voip_username", intent.getStringExtra("VOIPUsername")).findFirst();
                if(account != null){
                    account.setDisplay_name(displayname_edittext.getText().toString());
                    account.setCrm_login_name(crm_login_edittext.getText().toString());
                    account.setCrm_password(crm_password_edittext.getText().toString());
                    account.setVoip_username(voip_username_edittext.getText().toString());
                    account.setVoip_password(voip_password_edittext.getText().toString());
                }
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // One release here undoes the acquires made in both onCreate and onResume, and the scanner
        // camera, if opened, is stopped.
        mWakeLock.release();
        if(mScannerView != null){
            mScannerView.stopCamera();           // Stop camera on pause
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so the lock is acquired twice at start; with
        // reference counting off that still needs only one release.
        mWakeLock.acquire();
    }

    /**
     * The lock was already released in onPause; with reference counting off, releasing it again
     * here does not throw.
     */
    @Override
    public void onDestroy(){

        //release wake lock
        mWakeLock.release();
        super.onDestroy();
    }

    /**
     * Registers through the platform SIP stack rather than the SDK in abtoRegister: builds a
     * profile from the form fields and MyApplication's host and port, opens it with a broadcast
     * PendingIntent for incoming calls, then attaches sipRegistrationListener by the profile URI.
     */
    public void register(){
        try {
            SipProfile.Builder builder = new SipProfile.Builder(voip_username_edittext.getText().toString(), MyApplication.Host);
            builder.setPassword(voip_password_edittext.getText().toString());
            builder.setPort(MyApplication.Port);
            builder.setDisplayName(displayname_edittext.getText().toString());
            // A ParseException from build leaves the previously stored profile in place and stops
            // here with a failure toast.
            MyApplication.mSipProfile = builder.build();
        }catch (ParseException pe) {
            Log.d("Parse Exception", pe.getMessage());
            popToast(this, displayname_edittext.getText().toString() + " Registration failed");
            return;
        }
        try {
            Intent intent = new Intent();
            // This action must match the filter in registerIncomingCallsReceiver so incoming-call
            // broadcasts reach IncomingCallReceiver.
            intent.setAction("android.SipDemo.INCOMING_CALL");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, Intent.FILL_IN_DATA);
            MyApplication.mSipManager.open(MyApplication.mSipProfile, pendingIntent, null);
        }catch (Exception e) {
            // A failed open is only logged; the listener is still attached below.
            Log.d("SIP OPEN Exception", e.getMessage());
        }
        try {
            String localProfileUri = MyApplication.mSipProfile.getUriString();
            MyApplication.mSipManager.setRegistrationListener(localProfileUri, sipRegistrationListener);
        }catch (SipException se) {
            Log.d("SIP Exception reg", se.getMessage());
        }
    }

    /**
     * Callbacks for the platform SIP path; UI work goes through a main-looper Handler so it runs
     * on the UI thread whichever thread delivers the callback.
     */
    SipRegistrationListener sipRegistrationListener = new SipRegistrationListener() {
        public void onRegistering(String localProfileUri) {
            Log.d("SIP STATUS", "Registering with SIP Server...");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(alertDialog != null)
                        alertDialog.dismiss();
                }
            });

        }
        public void onRegistrationDone(String localProfileUri, long expiryTime) {
            Log.d("SIP STATUS", "Ready");
            // The profile URI is kept app-wide, then the VOIP username becomes the active account
            // in MyApplication and in shared preferences, where commit writes synchronously.
            MyApplication.localProfileUri = localProfileUri;
            Log.d("LOCAL PROFILE URI", MyApplication.localProfileUri);

            MyApplication.active_account = voip_username_edittext.getText().toString();
            SharedPreferences.Editor editor = MyApplication.prefs.edit();
            editor.putString("active_account", MyApplication.active_account);
            editor.commit();

            try {
                // These two checks only log the session state and do not change the outcome.
                Boolean isopen = MyApplication.mSipManager.isOpened(MyApplication.localProfileUri);

                if(isopen){
                    Log.d("SIP IS OPENED", "TRUE");
                }else{
                    Log.d("SIP IS OPENED", "FALSE");
                }

                Boolean isreg = MyApplication.mSipManager.isRegistered(MyApplication.localProfileUri);
                if(isreg){
                    Log.d("SIP IS REG", "TRUE");
                }else{
                    Log.d("SIP IS REG", "FALSE");
                }
            }catch(SipException ex){
                Log.d("SIPException", ex.getMessage());
            }

            registerIncomingCallsReceiver();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    popToast(Detail.this, displayname_edittext.getText().toString() + " Registered");
                }
            });

            // Set true on each registration outcome here and false in closeActivity.
            MyApplication.refreshAccounts = true;
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
        }
        public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
            Log.d("SIP STATUS", "Registration failed.  Please check settings. " + errorCode + " " + errorMessage);

            // On failure the active account is cleared in memory and in preferences, and the
            // screen still closes.
            MyApplication.active_account = "";
            SharedPreferences.Editor editor = MyApplication.prefs.edit();
            editor.putString("active_account", MyApplication.active_account);
            editor.commit();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    popToast(Detail.this, displayname_edittext.getText().toString() + " Registration failed");
                }
            });

            MyApplication.refreshAccounts = true;
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
        }
    };

    /**
     * Uses the application context so the receiver stays registered after this activity finishes,
     * and keeps it in MyApplication so the next call can unregister it.
     */
    public void registerIncomingCallsReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.SipDemo.INCOMING_CALL");
        IncomingCallReceiver mCallReceiver = new IncomingCallReceiver();
        // The receiver registered before goes, so that each incoming call is handled once.
        if (MyApplication.callReceiver != null) getApplicationContext().unregisterReceiver(MyApplication.callReceiver);
        MyApplication.callReceiver = mCallReceiver;
        getApplicationContext().registerReceiver(mCallReceiver, filter);
    }

    /**
     * Registers through the SDK in MyApplication.abtoPhone: shows a modal spinner, installs a
     * listener for this attempt, then starts the add-and-register or the unregister step chosen by
     * hasUnreg.
     */
    public void abtoRegister(){
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Registering your account. Please Wait..."); // Setting Message
            // Not cancelable, so only a callback or an exception handler below removes it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
            progressDialog.show(); // Display Progress Dialog

            MyApplication.abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
                @Override
                public void onUnRegistered(long nAccountId) {
                    Log.d("SIP STATUS", "Unregistered");
                    // Marks the SDK as unregistered, then adds this account and registers from
                    // inside the callback, completing the unregister-first path.
                    hasUnreg = true;


                    // The account address is the username, an at sign and the host, e.g. 1234@
                    // followed by the host for username 1234; the returned id is only logged.
                    long acc = MyApplication.abtoPhone.getConfig().addAccount(MyApplication.Host,
                            MyApplication.ProxyHost,
                            voip_username_edittext.getText().toString(),
                            voip_password_edittext.getText().toString(),
                            voip_username_edittext.getText().toString() + '@' + MyApplication.Host,
                            null,
                            300, true);

                    Log.d("SIP ACC ID", "" + acc);
                    try {
                        MyApplication.abtoPhone.register();
                    }catch(RemoteException ex){
                        ex.printStackTrace();
                        progressDialog.dismiss();
                        popToast(Detail.this, displayname_edittext.getText().toString() + " Registration failed");
                    }
                }

                @Override
                public void onRegistered(long accountId) {



                    // Reset so that a later attempt in this instance would unregister first.
                    hasUnreg = false;


                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {


                            progressDialog.hide();
                            progressDialog.dismiss();
                            popToast(Detail.this, displayname_edittext.getText().toString() + " Registered");
                        }
                    });

                    Log.d("SIP STATUS", "Ready");

                    MyApplication.active_account = voip_username_edittext.getText().toString();
                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putString("active_account", MyApplication.active_account);
                    editor.commit();

                    // Removed once registered, so later SDK state changes no longer reach this
                    // finishing activity.
                    MyApplication.abtoPhone.setRegistrationStateListener(null);
                    MyApplication.isAnyAccountRegistered = true;

                    //start the incoming call service
                    Intent intent = new Intent(Detail.this, IncomingCallService.class);
                    startService(intent);

                    MyApplication.refreshAccounts = true;
                    finish();
                    overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
                }

                @Override
                public void onRegistrationFailed(long accountId, int statusCode, String reason) {
                    Log.d("SIP STATUS", "Reg failed");



                    // Failure clears the active account in memory and preferences and closes the
                    // screen with the refresh flag set; the record saved in checkFields is kept.
                    MyApplication.active_account = "";
                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putString("active_account", MyApplication.active_account);
                    editor.commit();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hide();
                            progressDialog.dismiss();

                            popToast(Detail.this, displayname_edittext.getText().toString() + " Registration failed");
                        }
                    });

                    MyApplication.refreshAccounts = true;
                    finish();
                    overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
                }
            });

            // register directly if nothing is registered yet, otherwise unregister first and register from onUnRegistered
            if(hasUnreg == true) {
                // Same account parameters as in onUnRegistered.
                MyApplication.abtoPhone.getConfig().addAccount(MyApplication.Host,
                        MyApplication.ProxyHost,
                        voip_username_edittext.getText().toString(),
                        voip_password_edittext.getText().toString(),
                        voip_username_edittext.getText().toString() + '@' + MyApplication.Host,
                        null,
                        300, true);
                try {
                    MyApplication.abtoPhone.register();
                }catch(RemoteException ex){
                    ex.printStackTrace();
                    progressDialog.dismiss();
                    popToast(this, displayname_edittext.getText().toString() + " Registration failed");
                }
            }else{
                MyApplication.abtoPhone.unregister();
            }



        }catch(RemoteException ex){
            // Reached when the SDK call throws; the spinner is removed so the screen can be used
            // again.
            ex.printStackTrace();
            Log.d("REGISTER EXCEPTION", "" + ex.getMessage());
            progressDialog.dismiss();
            popToast(this, displayname_edittext.getText().toString() + " Registration failed");
        }


    }

    /**
     * Starts true for each new instance, so the first attempt registers directly; field
     * initializers run at construction even though this one is declared after the methods using
     * it.
     */
    boolean hasUnreg = true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen the same way as Back.
            case android.R.id.home:
                closeActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        closeActivity();
    }

    /**
     * Leaves without requesting an account refresh. When this activity is the task root, for
     * example when opened from a link, MainActivity is started first so leaving does not exit the
     * app.
     */
    public void closeActivity(){
        MyApplication.refreshAccounts = false;
        if(isTaskRoot()){
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
            finish();
        }else {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
        }
    }
}
