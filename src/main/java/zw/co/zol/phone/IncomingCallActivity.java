/*
 * Presents an incoming SIP audio call and drives it from ringing to hang-up. initViews binds the
 * widgets and ends by calling initiateCall, which builds the shared SipAudioCall.Listener, starts
 * the ringtone and takes the call from MyApplication.incomingCallIntent. The listener callbacks
 * then switch the screen between dialpad and in-call options, start and stop the duration timer,
 * and write a History row when an established call ends. Call objects live in static MyApplication
 * fields, and every view change from the callbacks is posted to the main looper. While an
 * established call is open, the proximity sensor holds or releases a wake lock.
 */
package zw.co.zol.phone;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import zw.co.zol.dao.Account;
import zw.co.zol.database.History;
import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class IncomingCallActivity extends BaseActivity implements SensorEventListener {

    ImageView call_button;
    ImageView hangup_button;
    TextView display_number_textview;
    String display_number = "";
    LinearLayout dialpad_layout;
    LinearLayout call_options_layout;
    int activeAccountPosition;
    /**
     * Set true in onCallEstablished and checked in onCallEnded and onError to decide whether a
     * History row is written; addLog sets it back to false.
     */
    Boolean call_established = false;
    TextView call_duration_textview;
    private ToneGenerator mRingbackTone;
    private boolean mRingbackToneEnabled = true;
    Boolean isLoudSpeakerOn = false;
    ImageView speaker_imageview;
    /**
     * Uptime in ms at which the current stretch of the duration timer began; reset on each
     * showCallDuration.
     */
    private long startTime = 0;
    /**
     * Created with the activity, so it posts to that thread's looper; it drives updateTimerThread.
     */
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    /**
     * Elapsed ms from earlier timer stretches, added to each stretch in hideCallDuration and
     * summed with the live stretch in updateTimerThread.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    Vibrator mVibrator;
    MediaPlayer mediaPlayer;
    long[] pattern = {0, 200, 0};
    Ringtone ringtone;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Wake-lock level passed to newWakeLock in onCreate; it is replaced only if the reflective
     * lookup below succeeds.
     */
    private int field = 0x00000020;
    private List<String> accountNamesList;
    private List<Account> accountList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Call");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // mVibrator must be set before initViews, because initViews runs initiateCall and so
        // playRingingTone, which vibrates through it.
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initViews();

        WindowManager mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Window window = this.getWindow();
        // These flags let the ringing screen appear over the lock screen, switch the display on
        // and keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Get the proximity sensor
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        try {
            // If the reflective lookup throws anything, the Throwable is swallowed and field keeps
            // its initial value.
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
            // PROXIMITY_SCREEN_OFF_WAKE_LOCK is not supported, got fallback
        }

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Get a wakelock stating with the PROXIMITY_SCREEN_OFF_WAKE_LOCK field (if available)

        wakeLock = powerManager.newWakeLock(field, getLocalClassName());
    }

    /**
     * Binds views and click handlers, then takes the incoming call.
     */
    public void initViews() {
        dialpad_layout  = (LinearLayout) findViewById(R.id.dialpad_layout);
        call_options_layout = (LinearLayout) findViewById(R.id.during_call_options_layout);
        call_options_layout.setVisibility(View.GONE);
        call_button = (ImageView) findViewById(R.id.call);
        call_duration_textview = (TextView) findViewById(R.id.call_duration);
        hangup_button = (ImageView) findViewById(R.id.hang_up);
        call_duration_textview.setVisibility(View.GONE);
        display_number_textview = (TextView) findViewById(R.id.display_number);
        display_number_textview.setTypeface(MyApplication.typeFace);
        speaker_imageview = (ImageView) findViewById(R.id.speaker_imageview);

        LinearLayout muteLayout = (LinearLayout) findViewById(R.id.mute);
        LinearLayout keypadLayout = (LinearLayout) findViewById(R.id.keypad);
        LinearLayout speakerLayout = (LinearLayout) findViewById(R.id.speaker);

        muteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        keypadLayout.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDialpad();
            }
        });

        // Toggles speaker mode on MyApplication.call, which answerIncomingCall or
        // onCallEstablished sets; the icon shows the other state to offer as the next tap.
        speakerLayout.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isLoudSpeakerOn) {
                    MyApplication.call.setSpeakerMode(false);
                    isLoudSpeakerOn = false;
                    speaker_imageview.setImageDrawable(getResources().getDrawable(R.drawable.speaker));
                }else{
                    MyApplication.call.setSpeakerMode(true);
                    isLoudSpeakerOn = true;
                    speaker_imageview.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
                }
            }
        });



        // The decline button is hidden while answering; answerIncomingCall shows it again if
        // answering fails.
        call_button.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hangup_button.setVisibility(View.GONE);
                answerIncomingCall();

            }
        });

        // Decline handler in place until onRinging rebinds it through
        // prepareIgnoreIncomingCallHangUpButton to end the specific call object.
        hangup_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayRingingTone();
                unregisterSensor();
                endCall();
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
            }
        });

        try {
            // Any exception is only logged; initiateCall below takes the call again with the
            // listener it builds.
            MyApplication.incomingCall = MyApplication.mSipManager.takeAudioCall(MyApplication.incomingCallIntent, MyApplication.listener);

        } catch (Exception e){
            Log.d("CALL INCOMIN EXCEPTN", e.getMessage());
        }
        initiateCall();


    }

    public void answerIncomingCall(){

        try {
            // Answers with a 30-second timeout, starts audio on the earpiece and unmutes, then
            // publishes the call as MyApplication.call so the speaker toggle and endCall act on
            // it.
            MyApplication.incomingCall.answerCall(30);
            MyApplication.incomingCall.startAudio();
            MyApplication.incomingCall.setSpeakerMode(false);

            if(MyApplication.incomingCall.isMuted()) {
                MyApplication.incomingCall.toggleMute();
            }
            // Only reached when every step above succeeds.
            MyApplication.call = MyApplication.incomingCall;

        } catch (Exception e){

            // On any failure the call is closed, the ringing stops and the screen stays open with
            // its decline button.
            if (MyApplication.incomingCall != null) {
                MyApplication.incomingCall.close();
            }
            stopPlayRingingTone();
            hangup_button.setVisibility(View.VISIBLE);
            Log.d("CALL INCOMING EXCEPTN", "" + e.getMessage());
        }
    }

    public void showCallDuration(){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                call_duration_textview.setVisibility(View.VISIBLE);
                // startTime restarts at every show, so time from earlier stretches must come from
                // timeSwapBuff.
                startTime = SystemClock.uptimeMillis();
                // A zero delay runs updateTimerThread on the next turn of the handler's loop.
                customHandler.postDelayed(updateTimerThread, 0);
            }
        });

    }

    public void hideCallDuration(){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                call_duration_textview.setVisibility(View.GONE);
                // Folds the current stretch into timeSwapBuff, so a later showCallDuration
                // continues from the total instead of zero.
                timeSwapBuff += timeInMilliseconds;
                customHandler.removeCallbacks(updateTimerThread);
            }
        });

    }

    public void showDialpad(){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // The dialpad and the in-call options are shown one at a time; showCallOptions
                // does the opposite swap.
                dialpad_layout.setVisibility(View.VISIBLE);
                call_options_layout.setVisibility(View.GONE);
            }
        });

    }

    public void showCallOptions(){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                call_options_layout.setVisibility(View.VISIBLE);
                dialpad_layout.setVisibility(View.GONE);
            }
        });

    }

    public void  initiateCall(){

        try {


            // The listener is stored statically so that takeAudioCall below, and other code
            // reading MyApplication.listener, use the same callbacks.
            MyApplication.listener = new SipAudioCall.Listener() {
                // Much of the client's interaction with the SIP Stack will
                // happen via listeners.  Even making an outgoing call, don't
                // forget to set up a listener to set things up once the call is established.
                @Override
                public void onCallEstablished(SipAudioCall call) {
                    Log.d("CALL", "ESTABLISHED");
                    // Marks the call for logging when it later ends or fails.
                    call_established = true;
                    showCallOptions();
                    showHangUpButton(call);
                    stopPlayRingingTone();
                    // Rebinding this listener to the established call object keeps its end and
                    // error callbacks coming here.
                    call.setListener(this);
                    call.startAudio();

                    if(call.isMuted()) {
                        call.toggleMute();
                    }

                    MyApplication.call = call;

                    showCallDuration();
                    // The proximity sensor is only registered once talking starts, so the wake
                    // lock is never taken while the phone is ringing.
                    registerSensor();

                }


                @Override
                public void onCallEnded(SipAudioCall call) {
                    Log.d("CALL", "ENDED");

                    // addLog is posted before callFinished posts hideCallDuration, and main-looper
                    // runnables run in posting order, so the logged duration text is read before
                    // the timer is stopped.
                    if (call_established){
                        addLog(call);
                    }

                    MyApplication.call = call;
                    callFinished(call);
                    stopPlayRingingTone();
                    // finish is requested before the sensor and wake lock are released; both run
                    // in this callback.
                    finish();
                    unregisterSensor();
                }

                @Override
                public void onRinging(SipAudioCall call, SipProfile caller) {
                    Log.d("CALL", "RINGING");
                    Log.d("Caller ID", caller.getUserName());
                    MyApplication.call = call;

                    // Shows the caller's user name and points the decline button at this call
                    // object.
                    displayCallerID(caller.getUserName());
                    prepareIgnoreIncomingCallHangUpButton(call);

                }

                @Override
                public void onCalling(SipAudioCall call) {
                    Log.d("CALL", "CALLING");
                    showCallOptions();
                    prepareIgnoreIncomingCallHangUpButton(call);
                    showHangUpButton(call);
                    MyApplication.call = call;
                }

                @Override
                public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                    // An error takes the same path as a normal end: log if it was established,
                    // reset the screen, stop ringing, close and release the sensor.
                    Log.d("CALL ERROR", errorMessage);
                    if (call_established){
                        addLog(call);
                    }
                    MyApplication.call = call;
                    callFinished(call);
                    stopPlayRingingTone();
                    finish();
                    unregisterSensor();
                }
            };

            // Ringing starts before the call is taken. If taking it throws, the catch below stops
            // it and closes the call.
            playRingingTone();
            MyApplication.incomingCall = MyApplication.mSipManager.takeAudioCall(MyApplication.incomingCallIntent, MyApplication.listener);
            // The caller is shown from the peer profile right away, before any onRinging callback.
            displayCallerID(MyApplication.incomingCall.getPeerProfile().getUserName());

        } catch (Exception e) {
            // The activity stays open after a failure here; nothing calls finish in this branch.
            Log.i("Keypad/InitCal", "Error when trying to close manager.", e);
            stopPlayRingingTone();
            if (MyApplication.incomingCall != null) {
                MyApplication.incomingCall.close();
            }

        }
    }

    /**
     * Resets the screen to its idle look, ends the call and stops the timer. The view changes are
     * posted, so they run after this method returns, on the main thread.
     */
    public void callFinished(SipAudioCall call){
        // showCallButton, showDialpad and hideCallDuration only post their view changes; endCall
        // runs now, on the calling thread.
        showCallButton();
        showDialpad();
        endCall(call);
        hideCallDuration();
    }

    public void showHangUpButton(SipAudioCall call){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Turns the green answer button into a red end-call button whose click restores
                // the green look, ends this call and closes the screen.
                call_button.setBackground(getResources().getDrawable(R.drawable.curved_red_bg));
                call_button.setImageDrawable(getResources().getDrawable(R.drawable.closed_call));
                call_button.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialpad_layout.setVisibility(View.VISIBLE);
                        call_options_layout.setVisibility(View.GONE);
                        call_button.setBackground(getResources().getDrawable(R.drawable.curved_green_bg));
                        call_button.setImageDrawable(getResources().getDrawable(R.drawable.call));
                        endCall(call);
                        finish();
                    }
                });
            }});

    }

    public void registerSensor(){
        // Readings at normal rate arrive in onSensorChanged.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterSensor(){
        mSensorManager.unregisterListener(this);
        // Release is guarded because a wake lock that is not held cannot be released without an
        // exception.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }



    public void  endCall(SipAudioCall call){

        try {
            // Ends and closes, in order, MyApplication.incomingCall, the given call and
            // MyApplication.call; a SipException at any step skips the remaining steps and is only
            // logged.
            MyApplication.incomingCall.endCall();
            MyApplication.incomingCall.close();
            call.endCall();
            call.close();


            if (MyApplication.call != null){
                MyApplication.call.endCall();
                MyApplication.call.close();
            }

        } catch (SipException e){

            Log.d("SIPException END CALL",e.getMessage());

        }
    }
    /**
     * Variant for exits that have no listener call in hand (back, Up and the first decline
     * handler): it ends only the two static calls.
     */
    public void  endCall(){

        try {
            MyApplication.incomingCall.endCall();
            MyApplication.incomingCall.close();
            if (MyApplication.call != null){
                MyApplication.call.endCall();
                MyApplication.call.close();
            }

        } catch (SipException e){

            Log.d("SIPException END CALL",e.getMessage());

        }
    }

    public void showCallButton(){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                call_button.setBackground(getResources().getDrawable(R.drawable.curved_green_bg));
                call_button.setImageDrawable(getResources().getDrawable(R.drawable.call));
                // Only the flag and the icon are reset here; the audio route itself is not
                // changed.
                isLoudSpeakerOn = false;
                speaker_imageview.setImageDrawable(getResources().getDrawable(R.drawable.speaker));
            }});

    }



    public void prepareIgnoreIncomingCallHangUpButton(SipAudioCall call){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The click ends the call captured from onRinging or onCalling, so the button
                // stays tied to that call object.
                hangup_button.setOnClickListener( new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        stopPlayRingingTone();
                        unregisterSensor();
                        endCall(call);
                        finish();
                        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
                    }
                });
            }});

    }

    public void playRingingTone() {

        // The ringtone comes from the URI stored in MyApplication.settings_ringtone_uri.
        ringtone = RingtoneManager.getRingtone(this, Uri.parse(MyApplication.settings_ringtone_uri));

        ringtone.play();

        // It vibrates in a repeating pattern until stopPlayRingingTone(), when the setting is on.
        if (MyApplication.settings_vibrate_on_ring) {
            // Pattern 0 ms wait, 1000 ms on, 1000 ms off; repeat index 0 restarts it from the
            // first entry, so it runs until cancel.
            mVibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }

    }


    public void stopPlayRingingTone() {

        // Callable before playRingingTone or many times over: a null or stopped ringtone is
        // skipped, and the vibrator is cancelled in both cases.
        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
        mVibrator.cancel();

    }



    public void updateStatus(final String status) {
        {
            Log.d("CALL STATUS",status);
        }
    }

    public void updateStatus(SipAudioCall call) {
        // Prefers the peer's display name, falls back to the user name, and logs it as
        // name@domain.
        String useName = call.getPeerProfile().getDisplayName();
        if (useName == null) {
            useName = call.getPeerProfile().getUserName();
        }
        updateStatus(useName+ "@" + call.getPeerProfile().getSipDomain());
    }

    public void displayCallerID(final String callerID){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                display_number_textview.setText(cleanCallID(callerID));
            }});
    }

    private String cleanCallID(String callId){
        String cleanedId = "";

        cleanedId = callId;


        // Example: "0012345" becomes "+12345" and "+0123" becomes "0123"; other IDs are returned
        // unchanged.
        if (callId.startsWith("00")){
            cleanedId = callId.replaceFirst("00","+");
        } else if (callId.startsWith("+0")){
            cleanedId = callId.substring(1);
        }



        return cleanedId;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Leaving through Up ends both static calls and closes the screen, the same as
                // back.
                stopPlayRingingTone();
                endCall();
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){

        // Back never only hides the screen; it stops ringing and ends the call first.
        stopPlayRingingTone();
        endCall();
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);

    }

    public void addLog(final SipAudioCall call){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
                public void run() {

                // The duration and number are read from the screen as displayed, so the row holds
                // the same text the user saw, such as "2:05".
                final String call_length = call_duration_textview.getText().toString();
                final String display_name = display_number_textview.getText().toString();

                // Local time with milliseconds and a numeric zone offset such as +0200 from the
                // 'Z' pattern.
                final String utcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());


                // The History row is created and filled inside one Realm transaction and is stored
                // on commit.
                MyApplication.realm.beginTransaction();

                History history = MyApplication.realm.createObject(History.class);
                history.setName("");
                history.setPhone_number(display_name);
                history.setPhoto("");
                history.setDate(utcTime);
                history.setCall_length(call_length);
                history.setIncoming_call(true);

                MyApplication.realm.commitTransaction();

                // Reset so that a later end or error callback does not log the same call again.
                call_established = false;

            }});

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
    }

    /**
     * The lock is held while the phone is near (the ear) and released when it is far.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {

        // Example: with a maximum range of 5, a reading of 0 (near) acquires the lock and a
        // reading of 5 (far) releases it.
        float distance = event.values[0];

        if(distance >= event.sensor.getMaximumRange()){
            if(wakeLock.isHeld()) wakeLock.release();
        }
        else if(!wakeLock.isHeld()){
            wakeLock.acquire();
        }



    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor updates when the screen leaves the foreground; the wake lock is only
        // released in unregisterSensor or by a far reading.
        mSensorManager.unregisterListener(this);
    }

    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            // Example: timeSwapBuff 0 and 125430 ms elapsed give secs 125, so mins 2 and secs 5,
            // shown as "2:05".
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (updatedTime % 1000);

            call_duration_textview.setText("" + mins + ":"
                    + String.format("%02d", secs));

            // Reposts itself with no delay, so the text keeps refreshing until hideCallDuration
            // removes the callback.
            customHandler.postDelayed(this, 0);
        }

    };

}
