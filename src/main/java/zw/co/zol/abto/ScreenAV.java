/*
 * Runs the in-call screen for one SIP call handled by the AbtoPhone SDK. onCreate reads the call
 * id, remote contact, direction and any carried timer values from the launching Intent, then
 * resolves a contact name and wires the buttons and keypad. The activity registers itself for the
 * phone's connect, disconnect, hold, alerting and tone callbacks, which update the status text.
 * Connecting starts a once-a-second duration timer and the proximity sensor. Disconnecting, or the
 * one-second fallback after hang-up, writes a History row to Realm and finishes the screen.
 */
package zw.co.zol.abto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.OnCallConnectedListener;
import org.abtollc.sdk.OnCallDisconnectedListener;
import org.abtollc.sdk.OnCallErrorListener;
import org.abtollc.sdk.OnCallHeldListener;
import org.abtollc.sdk.OnRemoteAlertingListener;
import org.abtollc.sdk.OnToneReceivedListener;

import zw.co.zol.database.History;
import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

/**
 * Acts as its own listener for both the phone's call-state callbacks and proximity sensor events,
 * so onDestroy must clear the phone listeners it set in onCreate.
 */
public class ScreenAV extends BaseActivity implements
		OnCallConnectedListener, OnRemoteAlertingListener,
		OnCallDisconnectedListener, OnCallErrorListener, OnCallHeldListener,
		OnToneReceivedListener, SensorEventListener {
	public static final String CALL_ID = "call_id";
	protected static final String THIS_FILE = "ScreenAV";
	/**
	 * Taken from the CALL_ID extra; -1 means unknown, in which case onRemoteAlerting fills it from
	 * the phone's active call.
	 */
	private int activeCallId = -1;
	private boolean bIsspeakerOn = false;
	private AbtoPhone phone;
	String remoteContactNumber;
	/**
	 * Digits pressed on the in-call keypad, kept for display only; the tones themselves go out
	 * through sendTone.
	 */
	String display_number = "";
	String display_name = "";
	public static final String CALL_TERMINATED = "Call terminated";
	Button hide_keypad_button;
	Boolean phone_muted = false;
	// Image buttons
	private ImageView pickUpBtn;
	private ImageView hangUpBtn;
	// Buttons
	private LinearLayout speakerBtn, mute_button;
	private LinearLayout show_keypadBtn;
	private LinearLayout during_callOptionsLayout;
	private LinearLayout keypadLayout;
	private ImageView speaker_imageview, mute_imageview;
	// Text fields
	private TextView name;
	private TextView status;
	private TextView call_duration_textview;
	private boolean bIsIncoming;
	private String remoteContact;
	
	// timer 
	public static final long MILLISECONDS_IN_SECONDS = 1000L; 
	/**
	 * mPointTime is the wall-clock moment last counted and mTotalTime the accumulated call time in
	 * milliseconds; both can arrive through the Intent so a reopened screen continues the count.
	 */
	private long mPointTime = 0;
	private long mTotalTime = 0;
	
	public static final String TOTAL_TIME = "totalTime";
	public static final String POINT_TIME = "pointTime";

	private Handler mHandler = new Handler();

	/**
	 * Adds the time since the last tick and formats it as minutes:seconds with a zero-padded
	 * seconds part. For example, mTotalTime 65000 gives 65 seconds, so 1 minute and 5 seconds,
	 * shown as "1:05"; 600000 gives "10:00".
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			 mTotalTime += System.currentTimeMillis()-mPointTime;	
			 mPointTime = System.currentTimeMillis();
			 int totalSeconds = (int)(mTotalTime / MILLISECONDS_IN_SECONDS);
			 int minutes = totalSeconds/60;
			 int seconds = totalSeconds % 60;

			 if (seconds < 10) {
				 call_duration_textview.setText(minutes +":"+ "0" + seconds);				
			 } else {
				 call_duration_textview.setText(minutes +":"+ seconds);
			 }

			 // Re-posts itself, so the timer runs until some caller removes mUpdateTimeTask from
			 // mHandler.
			 mHandler.postDelayed(this, MILLISECONDS_IN_SECONDS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These window flags are added before super.onCreate so the call screen can show over the
		// lock screen and switch the display on when it opens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		super.onCreate(savedInstanceState);
	    
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

	    if (inCallWakeLock == null) {
	        @SuppressWarnings("deprecation")
			int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
	        inCallWakeLock = powerManager.newWakeLock(flags, "org.abtollc.audioCall");
	        // Not reference counted, so the single release in onPause undoes any number of acquire
	        // calls made by repeated onResume calls.
	        inCallWakeLock.setReferenceCounted(false);
	    }
	    
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	
		try {
			// Looks up the wake-lock level by reflection; any failure is swallowed and leaves
			// field at its default value.
			Field f = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			field = f.getInt(null);
		} catch (Throwable ignored) {
			// Ignore
		}

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This lock uses the level held in field and is only acquired and released by
		// onSensorChanged and onDestroy.
		wakeLock = powerManager.newWakeLock(field, getLocalClassName());

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		phone = ((AbtoApplication)getApplication()).getAbtoPhone();

		Intent myCallIntent = getIntent();
		activeCallId = myCallIntent.getIntExtra(CALL_ID, -1);
		Log.d(THIS_FILE, "callId - " + activeCallId);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_screen_av);

		Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myChildToolbar);
		// keypad buttons
		final LinearLayout one_button = (LinearLayout) findViewById(R.id.one); 
		final LinearLayout two_button = (LinearLayout) findViewById(R.id.two); 
		final LinearLayout three_button = (LinearLayout) findViewById(R.id.three); 
		final LinearLayout four_button = (LinearLayout) findViewById(R.id.four); 
		final LinearLayout five_button = (LinearLayout) findViewById(R.id.five); 
		final LinearLayout six_button = (LinearLayout) findViewById(R.id.six); 
		final LinearLayout seven_button = (LinearLayout) findViewById(R.id.seven); 
		final LinearLayout eight_button = (LinearLayout) findViewById(R.id.eight); 
		final LinearLayout nine_button = (LinearLayout) findViewById(R.id.nine); 
		final LinearLayout star_button = (LinearLayout) findViewById(R.id.star); 
		final LinearLayout zero_button = (LinearLayout) findViewById(R.id.zero); 
		final LinearLayout hash_button = (LinearLayout) findViewById(R.id.hash);

		mute_button = (LinearLayout) findViewById(R.id.mute);
		mute_imageview = (ImageView) findViewById(R.id.mute_imageview);

		keypadLayout = (LinearLayout) findViewById(R.id.dialpad_layout);
		keypadLayout.setVisibility(View.GONE);
		hide_keypad_button = (Button) findViewById(R.id.hide_keypad);
		hide_keypad_button.setVisibility(View.INVISIBLE);
		during_callOptionsLayout = (LinearLayout) findViewById(R.id.during_call_options_layout);

		// setting text fields
		name = (TextView) findViewById(R.id.caller_contact_name);
		remoteContact = getIntent().getStringExtra("remote_contact");
		// get contact for call history
		remoteContactNumber =  getIntent().getStringExtra("remote_contact");
		// Keeps the text between the first ':' and the first '@', so "sip:1234@host" becomes
		// "1234". The extra must be present and contain '@', or this throws; without a ':' the
		// start index is -1 and the text is taken from its beginning.
		int start = remoteContactNumber.indexOf(":");
		int end =  remoteContactNumber.indexOf("@");
		remoteContactNumber =  remoteContactNumber.substring(start+1, end);
		name.setText(remoteContactNumber);

		// The contact name lookup runs only with both contacts permissions granted; otherwise the
		// parsed number stays as the shown name and display_name stays empty.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)== PackageManager.PERMISSION_GRANTED &&
		   ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)== PackageManager.PERMISSION_GRANTED) {
				String incoming_number = remoteContactNumber;
				// The same substring replacement is applied to each contact number below, so both
				// sides of the comparison are in the same form.
				if (incoming_number.contains("2638677")) {
					incoming_number = incoming_number.replace("2638677", "08677");
				}
				Cursor contacts = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
				while (contacts.moveToNext()) {
					String name_from_contact = contacts.getString(contacts.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					String number_from_contact = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (number_from_contact.contains("2638677")) {
						number_from_contact = number_from_contact.replace("2638677", "08677");
					}
					// Scans every phone row and stops at the first one PhoneNumberUtils.compare
					// accepts; that contact's name becomes the shown name and the name saved in
					// history.
					boolean is_a_match = PhoneNumberUtils.compare(incoming_number, number_from_contact);
					if (is_a_match) {
						name.setText(name_from_contact);
						display_name = name_from_contact;
						break;
					}
				}
				contacts.close();
		}

		// A non-zero carried total means the call was already timed, so ticking resumes at once
		// instead of waiting for onCallConnected.
		mTotalTime = getIntent().getLongExtra(TOTAL_TIME, 0);
		mPointTime = getIntent().getLongExtra(POINT_TIME, 0);

		if (mTotalTime != 0){   
			mHandler.removeCallbacks(mUpdateTimeTask);
			// The delayed post runs after onCreate returns, by which point call_duration_textview
			// has been looked up further down.
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
		
		status = (TextView) findViewById(R.id.caller_call_status);
		call_duration_textview = (TextView) findViewById(R.id.call_duration);
		call_duration_textview.setVisibility(View.INVISIBLE);
		bIsIncoming = getIntent().getBooleanExtra("incoming", false);
		// Only the initial text; onRemoteAlerting and the call callbacks overwrite it as the call
		// progresses.
		status.setText(bIsIncoming ? "Ringing" : "Calling");
		
		// Listener for the pick up button
		pickUpBtn = (ImageView) findViewById(R.id.caller_pick_up_button);
		pickUpBtn.setVisibility(bIsIncoming ? View.VISIBLE : View.GONE);
		pickUpBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					phone.answerCall(200, false);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "" + e.getMessage());
				}
			}
		});
		// Declaring a listener object to hang up the call
		hangUpBtn = (ImageView) findViewById(R.id.caller_hang_up_button);
		// Hang up and close the screen after 1 second
		hangUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen is closed one second later through disconnectTask, unless the
				// disconnect callback closes it first and cancels the task. Removing the task first
				// keeps only one pending.
				status.setText("Disconnecting");
				mHandler.removeCallbacks(disconnectTask);
				mHandler.postDelayed(disconnectTask, 1000);
				try {
					mHandler.removeCallbacks(mUpdateTimeTask);
					if(phone.getBeforeConfirmedCallId() == -1){
						phone.hangUp();
					}else{
						phone.rejectCall();
					}
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "" + e.getMessage());

				}
			}
		});
		
		speakerBtn = (LinearLayout) findViewById(R.id.toggle_speaker_button);
		speaker_imageview = (ImageView) findViewById(R.id.speaker_imageview);
		speakerBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The flag is flipped before the SDK call, and the button background and icon
				// follow the new value.
				bIsspeakerOn = !bIsspeakerOn;

				try {
					phone.setSpeakerphoneOn(bIsspeakerOn);
					if(bIsspeakerOn){
						speakerBtn.setBackground(getResources().getDrawable(R.drawable.curved_black_bg));
						speaker_imageview.setImageDrawable(getResources().getDrawable(R.drawable.speaker_white));
					} else{
						speakerBtn.setBackground(getResources().getDrawable(R.drawable.curved_hollow_bg));
						speaker_imageview.setImageDrawable(getResources().getDrawable(R.drawable.speaker));

					}

				} catch (RemoteException e) {
					Log.e(THIS_FILE, "" + e.getMessage());
					Log.e("LOUD SPEAKER", "" + e.getMessage());
				}
			}
		});

		show_keypadBtn = (LinearLayout) findViewById(R.id.keypad);
		show_keypadBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				show_keypadBtn.setBackground(getResources().getDrawable(R.drawable.curved_black_bg));
				keypadLayout.setVisibility(View.VISIBLE);
				during_callOptionsLayout.setVisibility(View.GONE);
				hide_keypad_button.setVisibility(View.VISIBLE);
			}
		});

		hide_keypad_button = (Button) findViewById(R.id.hide_keypad);
		hide_keypad_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				show_keypadBtn.setBackground(getResources().getDrawable(R.drawable.curved_hollow_bg));
				keypadLayout.setVisibility(View.GONE);
				during_callOptionsLayout.setVisibility(View.VISIBLE);
				hide_keypad_button.setVisibility(View.INVISIBLE);
			}
		});

		mute_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// phone_muted tracks the microphone state set here; each tap inverts it and
					// swaps the button to the matching background and icon.
					if(phone_muted){             
						mute_button.setBackground(getResources().getDrawable(R.drawable.curved_hollow_bg));
						phone.setMicrophoneMute(false);
						mute_imageview.setImageDrawable(getResources().getDrawable(R.drawable.mute));
						phone_muted = false;	
					} else{
						mute_button.setBackground(getResources().getDrawable(R.drawable.curved_black_bg));
						phone.setMicrophoneMute(true);
						mute_imageview.setImageDrawable(getResources().getDrawable(R.drawable.mute_white));
						phone_muted = true;
					}

				} catch (RemoteException e) {
					Log.d("RemoteException", "" + e.getMessage());
				}
			}
		});
		
		//disabled till call is connected
		show_keypadBtn.setEnabled(false);
		
		myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		//keypad buttons listeners
		one_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				one_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				// The keypad digits replace the contact name in the name view; star, hash and the
				// long-pressed plus are shown in the status view instead.
				display_number += "1";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(one_button);
				sendTone('1');
			}
		});

		two_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				two_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "2";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(two_button);
				sendTone('2');
			}
		});

		three_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				three_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "3";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(three_button);
				sendTone('3');
			}
		});

		four_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				four_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "4";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(four_button);
				sendTone('4');
			}
		});

		five_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				five_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "5";     
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(five_button);
				sendTone('5');
			}
		});

		six_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				six_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "6";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(six_button);
				sendTone('6');
			}
		});

		seven_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				seven_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "7";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(seven_button);
				sendTone('7');
			}
		});

		eight_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				eight_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "8";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(eight_button);
				sendTone('8');
			}
		});

		nine_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				nine_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "9";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(nine_button);
				sendTone('9');
			}
		});

		zero_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				zero_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "0";
				name.setText(display_number);
				resetButtonColorAndPlayKeypadTone(zero_button);
				sendTone('0');
			}
		});

		// Returning true consumes the long press, so the ordinary click handler does not also
		// append "0"; no tone is sent for "+".
		zero_button.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				vibrate();
				zero_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "+";
				status.setText(display_number);
				resetButtonColorAndPlayKeypadTone(zero_button);
				return true;
			}
		});

		star_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				star_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "*";
				status.setText(display_number);
				resetButtonColorAndPlayKeypadTone(star_button);
				sendTone('*');
			}
		});

		hash_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrate();
				hash_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "#";
				status.setText(display_number);
				resetButtonColorAndPlayKeypadTone(hash_button);
				sendTone('#');
			}
		});

		// add listeners for the states of the call
		phone.setCallConnectedListener(this);
		phone.setCallDisconnectedListener(this);
		phone.setOnCallHeldListener(this);
		phone.setRemoteAlertingListener(this);
		phone.setToneReceivedListener(this);
	}

	// register the sensor when the call starts
	public void registerSensor() {
		// Called from onCallConnected; readings then arrive in onSensorChanged until onPause,
		// onStop or a disconnect unregisters this listener.
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	// unregister the sensor when the call ends
	public void unregisterSensor() {
		mSensorManager.unregisterListener(this);
	}

	// send the DTMF tone of the pressed keypad key
	public void sendTone(char tone) {
		try {
			MyApplication.abtoPhone.sendTone(tone);
		} catch (RemoteException e) {
			Log.d("RemoteException", "" + e.getMessage());
		}
	}

	/**
	 * Vibrates for 50 ms only when the application's haptic feedback setting is on.
	 */
	public void vibrate() {
		if (MyApplication.settings_haptic_feedback) {
			myVib.vibrate(50);
		}
	}
	
	/**
	 * Enables the keypad, hides the answer button and shows the duration view. bIsIncoming is
	 * cleared here, so later alerting messages report "Calling".
	 */
	@Override
	public void onCallConnected(String arg0) {
		registerSensor();
		show_keypadBtn.setEnabled(true);
		pickUpBtn.setVisibility(View.GONE);
		call_duration_textview.setVisibility(View.VISIBLE);
		status.setText("Call in progress...");
		bIsIncoming = false;
	
		// A zero total means no carried timer, so counting starts from now; a non-zero total is
		// already ticking from onCreate or onResume.
		if (mTotalTime == 0) {
			mPointTime = System.currentTimeMillis();
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
		
	}

	/**
	 * Cancels the hang-up fallback first so disconnectTask cannot log and finish a second time,
	 * then logs the call and finishes.
	 */
	@Override
	public void onCallDisconnected(String arg0, int callId, int arg2) {
		mHandler.removeCallbacks(disconnectTask);
		mSensorManager.unregisterListener(this);
		addLog();
		// Both branches finish the screen and reset the total time.
		if(callId == phone.getAfterEndedCallId()) {
			finish();
			mTotalTime = 0;
		}else{
			finish();
			mTotalTime = 0;
		}
	}

	@Override
	public void onCallHeld(HoldState arg0) {
		if (arg0 == HoldState.LOCAL_HOLD) {
			status.setText("Local Hold");
		} else if (arg0 == HoldState.REMOTE_HOLD) {
			status.setText("Remote Hold");
		} else if (arg0 == HoldState.ACTIVE) {
			status.setText("Active");

		}
	}

	/**
	 * arg1 is the SIP provisional response code; it selects the status text shown while the call
	 * is being set up.
	 */
	@Override
	public void onRemoteAlerting(long arg0, int arg1) {
		String remoteStatusTxt = "";
		// Only filled when the Intent gave no call id.
		if(activeCallId == -1) { 
			activeCallId = phone.getActiveCallId();
		}
		// SIP provisional response codes
		switch (arg1) {
		case 100:
			remoteStatusTxt = "Trying";
			break;
		case 180:
			remoteStatusTxt = bIsIncoming ? "Ringing" : "Calling";
			break;
		case 183:
			remoteStatusTxt = "Session in progress";
			break;
		}
		// Any code other than 100, 180 or 183 leaves remoteStatusTxt empty, which clears the
		// status line.
		status.setText(remoteStatusTxt);
	}

	/**
	 * Releases the screen-bright lock and stops the ticks while the screen is hidden.
	 */
	@Override
    protected void onPause() {
		if(inCallWakeLock != null && inCallWakeLock.isHeld()) {
			inCallWakeLock.release();
		}

		// mPointTime is not moved here, so the first tick after resuming adds the whole paused
		// span; the duration keeps following wall-clock time.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mSensorManager.unregisterListener(this);
		super.onPause();

    }
    
    @Override
    protected void onResume() {
      	// Restarts ticking only when time has already been counted; a zero total waits for
      	// onCallConnected.
      	if (mTotalTime != 0){   
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
		// Re-acquired on every resume; as it is not reference counted, the single release in
		// onPause is enough.
		if(inCallWakeLock != null) {
			inCallWakeLock.acquire();
		}

        super.onResume();
    }
	/** Destroy object. */
	@Override
	public void onDestroy() {
		// Removes both pending tasks so neither runs against a destroyed activity, and drops the
		// proximity lock if the phone was still near.
		super.onDestroy();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.removeCallbacks(disconnectTask);
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Clears every listener onCreate set, so the phone stops calling back into this finished
		// instance.
		phone.setCallConnectedListener(null);
		phone.setCallDisconnectedListener(null);
		phone.setOnCallHeldListener(null);
		phone.setRemoteAlertingListener(null);
		phone.setToneReceivedListener(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Also unregistered in onPause; this covers the path where the screen stops without a
		// disconnect callback.
		unregisterSensor();
	}
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Back or home hangs up the call without the disconnecting status or fallback task; the key
	 * then goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
	        try {
	        	phone.hangUp();
				
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "" + e.getMessage());
				
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onToneReceived(char arg0) {
	}

	// hold the proximity wake lock while the phone is near
	@Override 
	public final void onSensorChanged(SensorEvent event) {
		// The lock is held while the phone is near (the ear), and released when it is far.
		float distance = event.values[0];
		if(distance >= event.sensor.getMaximumRange()){
			if(wakeLock.isHeld()) wakeLock.release();
		}
		else if(!wakeLock.isHeld())
		{
			wakeLock.acquire();
		}
	}	

	/**
	 * Records the finished call in Realm inside one transaction; called from onCallDisconnected
	 * and from disconnectTask.
	 */
	public void addLog() {
		// The call length is whatever the duration view shows, for example "1:05"; if the call
		// never connected this is the view's initial layout text.
		String str_call_length = call_duration_textview.getText().toString();
		String str_date;
		String str_contact = remoteContactNumber;
        SimpleDateFormat sdf;
        Date date;
        // The pattern gives date, a literal 'T', time with milliseconds and a numeric zone offset,
        // built from the current time.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Calendar now = Calendar.getInstance();
		date = now.getTime();
		str_date = sdf.format(date);

		MyApplication.realm.beginTransaction();
		History history = MyApplication.realm.createObject(History.class);
		history.setName(display_name);
		history.setPhone_number(str_contact);
		history.setPhoto("");
		history.setDate(str_date);
		history.setCall_length(str_call_length);
		//default is outgoing call
	    boolean bIsIncoming = getIntent().getBooleanExtra("incoming", false);
		
		// The direction is read again from the Intent because onCallConnected resets the
		// bIsIncoming field to false.
		history.setIncoming_call(bIsIncoming);
	    MyApplication.realm.commitTransaction();
		
      }
    
	/**
	 * Plays a short local key-press tone when the keypad tone setting is on, then restores the
	 * key's hollow background 300 ms later. The same tone plays for every key; the digit heard by
	 * the far end comes from sendTone.
	 */
	public void resetButtonColorAndPlayKeypadTone(final LinearLayout bt){
	  	
	  	if(MyApplication.settings_keypad_tone)
	  	{
	     AudioManager mAudioManager;
		 mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		 // Scales the ring stream volume to the generator's 0–100 range: a ring volume of 5 gives
		 // 70, and 7 gives 98.
		 final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC,volume*14);
		 toneGen.stopTone();
		 toneGen.startTone(ToneGenerator.TONE_DTMF_1,100);
		 // The generator is released once its 100 ms tone has played.
		 mHandler.postDelayed(new Runnable() {
			 public void run() {
				 toneGen.release();
			 }
		 }, 200);
	  	} 
		  
		// This Handler is created on the calling UI thread. The Timer's background thread posts
		// through it so the background is reset on that thread. Each key press creates a new
		// Timer, cancelled by its one task so that its thread ends.
		final Handler handler = new Handler();
		
	  	// The Timer's single task resets the background about 300 ms after the press, long enough
	  	// for the orange highlight set by the caller to be seen.
	  	final Timer timer = new Timer();
	  	TimerTask task = new TimerTask() { 
	    	
	      @Override
	      public void run() {
	
	        timer.cancel();
	        handler.post(new Runnable() {
		            public void run() {
		                   bt.setBackground(getResources().getDrawable(R.drawable.curved_hollow_bg));
		            }
	          });
	      }
	   };
	   
	   timer.schedule(task, 300);
	}

	// declare variables
	private SensorManager mSensorManager;
	private Sensor mProximity;
	private Vibrator myVib;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private PowerManager.WakeLock inCallWakeLock;

	/**
	 * Fallback wake-lock level for the proximity lock; onCreate overwrites it only when its
	 * reflective lookup succeeds.
	 */
	private int field = 0x00000020;


	 /**
	  * Posted by the hang-up button as a one-second fallback. It unregisters the sensor, logs the
	  * call and finishes, unless onCallDisconnected removes it first.
	  */
	 private Runnable disconnectTask = new Runnable() 
	    {
			public void run() 
			{
				mSensorManager.unregisterListener(ScreenAV.this);  
				addLog(); 
				finish();
				mTotalTime = 0;
				  
			}
		};  
	    
	@Override
	public void onCallError(String arg0, int arg1, String arg2) {
		Log("");
		
	}	

}
