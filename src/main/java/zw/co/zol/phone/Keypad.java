/*
 * Dial-pad screen that builds a number from key taps, places outgoing calls and switches the
 * screen between dialing and in-call controls. Digits are appended to display_number and shown in
 * display_number_textview, and every call path reads the number from that text view. The main path
 * is abtoRegister, then abtoInitiateCall, a permission check, startActualCall and finally the
 * ScreenAV activity; the boolean call argument chains the call onto a successful registration. A
 * second path, connect/call/initiateCall, uses android.net.sip, and its listener drives ringback,
 * the duration timer, the proximity wake lock and the history log. State is shared through
 * MyApplication fields (realm, call, mSipManager, abtoPhone, active_account,
 * isAnyAccountRegistered, callNow, callNumber), and UI changes from SIP callbacks are posted to
 * the main looper.
 */
package zw.co.zol.phone;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.abtollc.sdk.OnRegistrationListener;

import zw.co.zol.abto.IncomingCallService;
import zw.co.zol.abto.ScreenAV;
import zw.co.zol.dao.Account;
import zw.co.zol.database.Accounts;
import zw.co.zol.database.History;
import zw.co.zol.phone.contacts.AddContact;
import zw.co.zol.receiver.IncomingCallReceiver;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

/**
 * Also a proximity SensorEventListener; it is registered in onCalling and unregistered when a call
 * ends, errors, is hung up or the fragment pauses.
 */
public class Keypad extends BaseFragment implements SensorEventListener{

	TextView call_duration_textview;
	TextView display_number_textview;
	LinearLayout call_options_layout,dialpad_layout;
	RelativeLayout account_layout;
	ImageView backspace_button,add_contact_button,call_button;
	AlertDialog alertDialog;
	/**
	 * Set to false on backspace ACTION_DOWN and to true on ACTION_UP. deleteChar reads it to
	 * decide whether to keep auto-deleting.
	 */
	Boolean isBackspaceKeyUp;
	/**
	 * Delay in ms before the next auto-repeat delete. It starts at 500 and drops by 100 per repeat
	 * while above 100, giving 500, 400, 300, 200, 100, then 100 from there on.
	 */
	int deleteCharSpeed;

	//Strings
	String display_number = "";

	//Booleans
	Boolean call_established = false;

	//Ring Back Tone
	//The ToneGenerator we use for playing ringback.
	private ToneGenerator mRingbackTone;
	//Flag indicating whether we should play the ringback.
	private boolean mRingbackToneEnabled = true;

	//Media Player
	MediaPlayer mediaPlayer;

	//Proximity Sensor
	private SensorManager mSensorManager;
	private Sensor mProximity;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Wake-lock level passed to newWakeLock. This initial value is used unless the reflective
	 * lookup in onCreateView returns one.
	 */
	private int field = 0x00000020;

	// Vibrate
	private Vibrator myVib;

	//Speaker ImageView
	ImageView speaker_imageview;
	/**
	 * Flipped by the speaker button and reset to false by showCallButton when a call finishes.
	 */
	Boolean isLoudSpeakerOn = false;

	//Call duration stuff
	private long startTime = 0L;
	/**
	 * Built with no looper argument, so it uses the looper of the thread that creates the
	 * fragment. showCallDuration and hideCallDuration add and remove updateTimerThread on it.
	 */
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	/**
	 * Time carried over from earlier calls. It is added to the elapsed time in updateTimerThread.
	 */
	long timeSwapBuff = 0L;
	long updatedTime = 0L;

	/**
	 * Reassigned by connect and abtoRegister; their registration callbacks read it later by
	 * position.
	 */
	RealmResults<Accounts> _results;

	/**
	 * Index into both accountList and the Realm results, which are built in the same order.
	 * initViews resets it to 0, the account picker sets it, and call() passes it to connect.
	 */
	int activeAccountPosition;

	private List<Account> accountList;
	private List<String> accountNamesList;

	ProgressDialog progressDialog;

	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

	//Used for ABTO Registration
	String voip_username;
	/**
	 * Set by startActualCall just before startAV puts it into the ScreenAV intent.
	 */
	private String remoteContact;

	/**
	 * Starts false, so the first abtoRegister unregisters and re-registers from onUnRegistered.
	 * Once onUnRegistered has set it true, abtoRegister adds the account and registers directly.
	 * onRegistered sets it back to false.
	 */
	boolean hasUnreg;

	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.keypad, container, false);

		// Every findViewById in initViews goes through rootView, so the inflate above must come
		// first.
		initViews(); //Always init view first

		//Proximity Sensor
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no proximity sensor.
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		try {
			// Any Throwable from the reflective lookup is swallowed, and field keeps its previous
			// value.
			field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
		} catch (Throwable ignored) {
		}

		powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// One wake lock per created view, tagged with the activity's class name. Only
		// onSensorChanged acquires it; onSensorChanged and unregisterSensor release it.
		wakeLock = powerManager.newWakeLock(field, getActivity().getLocalClassName());

		return rootView;
	}

	/**
	 * Runs from onCreateView and again after every call, from callFinished and the hang-up
	 * handler. Each run re-finds the views, resets visibility, rebuilds the account lists from
	 * Realm and rebinds every listener, which restores the call button's dial behaviour after the
	 * hang-up listener replaced it.
	 */
	public void initViews(){
		//Activate Vibrate
		myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		dialpad_layout  = (LinearLayout)rootView.findViewById(R.id.dialpad_layout);
		call_options_layout  = (LinearLayout)rootView.findViewById(R.id.during_call_options_layout);
		// Hidden while dialing; showCallOptions reveals it during a call.
		call_options_layout.setVisibility(View.GONE);

		call_button  = (ImageView)rootView.findViewById(R.id.call);
		call_duration_textview = (TextView) rootView.findViewById(R.id.call_duration);
		call_duration_textview.setVisibility(View.GONE);

		display_number_textview = (TextView) rootView.findViewById(R.id.display_number);
		display_number_textview.setTypeface(MyApplication.typeFace);

		//Call Options
		speaker_imageview = (ImageView) rootView.findViewById(R.id.speaker_imageview);

		backspace_button = (ImageView) rootView.findViewById(R.id.backspace);
		add_contact_button = (ImageView) rootView.findViewById(R.id.add_contact);
		if (display_number_textview.getText().toString().isEmpty()){
			display_number_textview.setText("Call someone...");
		}
		// Hidden until the first key press, when showAddAndBackspaceButtons shows them.
		backspace_button.setVisibility(View.GONE);
		add_contact_button.setVisibility(View.GONE);

		//Keypad Options
		final LinearLayout one_button = (LinearLayout) rootView.findViewById(R.id.one);
		final LinearLayout two_button = (LinearLayout) rootView.findViewById(R.id.two);
		final LinearLayout three_button = (LinearLayout) rootView.findViewById(R.id.three);
		final LinearLayout four_button = (LinearLayout) rootView.findViewById(R.id.four);
		final LinearLayout five_button = (LinearLayout) rootView.findViewById(R.id.five);
		final LinearLayout six_button = (LinearLayout) rootView.findViewById(R.id.six);
		final LinearLayout seven_button = (LinearLayout) rootView.findViewById(R.id.seven);
		final LinearLayout eight_button = (LinearLayout) rootView.findViewById(R.id.eight);
		final LinearLayout nine_button = (LinearLayout) rootView.findViewById(R.id.nine);
		final LinearLayout star = (LinearLayout) rootView.findViewById(R.id.star);
		final LinearLayout zero_button = (LinearLayout) rootView.findViewById(R.id.zero);
		final LinearLayout hash = (LinearLayout) rootView.findViewById(R.id.hash);

		LinearLayout mute = (LinearLayout) rootView.findViewById(R.id.mute);
		LinearLayout keypad_button = (LinearLayout) rootView.findViewById(R.id.keypad);
		LinearLayout speaker_button = (LinearLayout) rootView.findViewById(R.id.speaker);

		account_layout = (RelativeLayout) rootView.findViewById(R.id.account_layout);
		final TextView account_name = (TextView) rootView.findViewById(R.id.account);

		// Fresh lists on each run, so repeated initViews calls do not duplicate accounts in the
		// picker.
		accountList = new ArrayList<>();
		accountNamesList = new ArrayList<>();

		RealmResults<Accounts> results = MyApplication.realm.where(Accounts.class).findAll();
		if (results.size()>0){
			// The account label is set only for the account whose voip username equals
			// MyApplication.active_account, which must be non-null for equals. The failure paths
			// set it to "", which matches no account.
			activeAccountPosition = 0;
			int count = results.size();
			for (int i=0;i<count;i++){
				Account account = new Account();
				account.display_name = results.get(i).getDisplay_name();
				account.crm_login_name = results.get(i).getCrm_login_name();
				account.crm_password = results.get(i).getCrm_password();
				account.setVoip_username(results.get(i).getVoip_username());
				account.voip_password = results.get(i).getVoip_password();

				accountList.add(account);
				accountNamesList.add(results.get(i).getDisplay_name());

				if (MyApplication.active_account.equals(results.get(i).getVoip_username())){
					account_name.setText(results.get(i).getDisplay_name());
				}
			}
		}

		// The picker row appears only when Realm holds at least one account.
		if (accountList.size() == 0){
			account_layout.setVisibility(View.GONE);
		} else {
			account_layout.setVisibility(View.VISIBLE);
		}

		account_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog index equals the index into accountList and the Realm results,
				// because all three share the query order.
				CharSequence[] items = accountNamesList.toArray(new CharSequence[accountNamesList.size()]);

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Keypad.this.getActivity());
				builder.setTitle("Select an Account");
				// -1 means no item starts checked.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						//Connect and register your chosen voip account
						activeAccountPosition = item;
						// Registers the chosen account with call=false, so no call is placed when
						// registration succeeds.
						abtoRegister(item,false);
						account_name.setText(accountList.get(item).display_name);
						dialog.cancel();
					}
				});
				// Create the alert dialog
				android.app.AlertDialog dialog = builder.create();
				// Show the dialog
				dialog.show();
			}
		});

		// Every key follows the same steps: show backspace and add-contact, vibrate, highlight the
		// key, append its character, show the text, then restore the background 300 ms later and
		// maybe play a tone.
		one_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				one_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "1";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(one_button);
			}
		});

		two_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				two_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "2";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(two_button);
			}
		});

		three_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				three_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "3";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(three_button);
			}
		});

		four_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				four_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "4";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(four_button);
			}
		});

		five_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				five_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "5";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(five_button);
			}
		});

		six_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				six_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "6";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(six_button);
			}
		});

		seven_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				seven_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "7";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(seven_button);
			}
		});

		eight_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				eight_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "8";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(eight_button);
			}
		});

		nine_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				nine_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "9";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(nine_button);
			}
		});

		zero_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				zero_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "0";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(zero_button);
			}
		});

		// Returning true consumes the long press, so the click listener above does not also append
		// "0". A long press on zero yields only "+".
		zero_button.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				/* Action performed on long click by using the global view */

				showAddAndBackspaceButtons();
				vibrate();
				zero_button.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "+";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(zero_button);

				return true;
			}
		});

		star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				star.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "*";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(star);
			}
		});

		hash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAndBackspaceButtons();
				vibrate();
				hash.setBackgroundColor(getResources().getColor(R.color.zol_transparent_orange));
				display_number += "#";
				display_number_textview.setText(display_number);
				resetButtonColorAndPlayKeypadTone(hash);
			}
		});

		// ACTION_DOWN deletes one character at once and starts the auto-repeat. ACTION_UP stops
		// it. Returning true for ACTION_DOWN is what lets this view receive the later ACTION_UP.
		backspace_button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						isBackspaceKeyUp = false;
						deleteCharSpeed = 500;
						deleteChar();
						return true;

					case MotionEvent.ACTION_UP:
						isBackspaceKeyUp = true;
						return true;
				}
				return false;
			}
		});

		add_contact_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				Intent addIntent = new Intent(getActivity(), AddContact.class);
				addIntent.putExtra("add_new_contact", true);
				// Sends the text view's content rather than display_number, so a number set by
				// checkforCallRequestsFromOtherTabs is also passed.
				addIntent.putExtra("phone_number", display_number_textview.getText().toString());
				startActivity(addIntent);
			}
		});

		mute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		keypad_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				showDialpad();
			}
		});

		// Toggles speaker mode on MyApplication.call, the object that makeAudioCall and
		// onCallEstablished store on the android.net.sip path.
		speaker_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				if (isLoudSpeakerOn){
					MyApplication.call.setSpeakerMode(false);
					isLoudSpeakerOn = false;
					speaker_imageview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.speaker));
				} else {
					MyApplication.call.setSpeakerMode(true);
					isLoudSpeakerOn = true;
					speaker_imageview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.speaker_off));
				}
			}
		});

		call_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the text view, not display_number, so numbers placed by another tab
				// count, while the placeholder text is rejected.
				if (!display_number_textview.getText().toString().isEmpty() && !display_number_textview.getText().toString().equals("Call someone...")) {
					RealmResults<Accounts> results = MyApplication.realm.where(Accounts.class).findAll();
					if (results.size()>0) {
						vibrate();
						// With nothing registered, the first account is registered with call=true
						// and the call follows in onRegistered. Otherwise the call starts now.
						if (!MyApplication.isAnyAccountRegistered) {
							abtoRegister(0,true);
						} else {
							abtoInitiateCall();
						}
					} else {
						popToast(getActivity(),"You need to set up an account first before you can start making calls.");
					}
				} else {
					popToast(getActivity(),"Please enter a valid phone number");
				}
			}
		});

		// Check for incoming call from other tabs
		checkforCallRequestsFromOtherTabs();
	}

	/**
	 * Removes the last character. If characters remain and the key is still held, a one-shot Timer
	 * posts the next deleteChar back through handler1 on the creating thread, after
	 * deleteCharSpeed ms. Holding on "12345" deletes at 0, 500, 900, 1200 and 1400 ms; the last
	 * delete empties the text and ends the repeat.
	 */
	public void deleteChar(){
		if (!display_number.equals("")) {
			if (display_number != null && display_number.length() > 0)
			{
				display_number = display_number.substring(0, display_number.length() - 1);
				display_number_textview.setText(display_number);
				// Once empty, the placeholder returns and both buttons hide. Nothing more is
				// scheduled.
				if (display_number.equals("")){
					display_number_textview.setText("Call someone...");
					backspace_button.setVisibility(View.INVISIBLE);
					add_contact_button.setVisibility(View.INVISIBLE);

				} else {
					if (!isBackspaceKeyUp){
						final Handler handler1 = new Handler();
						final Timer timer1 = new Timer();
						TimerTask doAsynchronousTask = new TimerTask() {
							@Override
							public void run() {
								// Cancelling ends the Timer's background thread after its single
								// run.
								timer1.cancel();
								handler1.post(new Runnable() {
									public void run() {
										if (!isBackspaceKeyUp){
											if (deleteCharSpeed > 100){
												deleteCharSpeed = deleteCharSpeed - 100;
											}
											deleteChar();
										}
									}
								});
							}
						};
						timer1.schedule(doAsynchronousTask, deleteCharSpeed);
					}
				}
			}
		}
	}

	public void showAddAndBackspaceButtons(){
		backspace_button.setVisibility(View.VISIBLE);
		add_contact_button.setVisibility(View.VISIBLE);
	}

	/**
	 * Consumes the MyApplication.callNow request from another tab. The number is placed only in
	 * the text view, and the flag is cleared so the request is handled once.
	 */
	public void checkforCallRequestsFromOtherTabs(){
		if ( MyApplication.callNow) {
			RealmResults<Accounts> results = MyApplication.realm.where(Accounts.class).findAll();
			if (results.size() > 0) {
				// Spaces are stripped because the number becomes part of the SIP URI.
				display_number_textview.setText(MyApplication.callNumber.replace(" ",""));
				if (!MyApplication.isAnyAccountRegistered) {
					abtoRegister(0,true);
				} else {
					abtoInitiateCall();
				}
			} else {
				popToast(getActivity(), "You need to set up an account first before you can start making calls.");
			}
			MyApplication.callNow =  false;
		}
	}

	/**
	 * android.net.sip path. If the local profile is already open, the call starts now; otherwise
	 * the active account is connected with call=true. A SipException is only logged.
	 */
	public void call(){
		try {
			Boolean isPopOpen = MyApplication.mSipManager.isOpened(MyApplication.localProfileUri);
			if (isPopOpen)
				initiateCall();
			else
				connect(activeAccountPosition,true);
		} catch (SipException e) {
			Log.d("SIPException",e.getMessage());
		}
	}

	public void vibrate(){
		if (MyApplication.settings_haptic_feedback){
			// A 50 ms buzz, only when haptic feedback is enabled in settings.
			myVib.vibrate(50);
		}
	}

	/**
	 * Posted to the main looper because SIP listener callbacks arrive on another thread. It resets
	 * startTime and timeSwapBuff, so each call's timer counts from zero.
	 */
	public void showCallDuration(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
				//Set Textview to visible to see call duration
				call_duration_textview.setVisibility(View.VISIBLE);

				//Call to add timer to call_duration textview
				startTime = SystemClock.uptimeMillis();
				timeSwapBuff = 0L;
				customHandler.postDelayed(updateTimerThread, 0);
			}
		});
	}

	public void hideCallDuration(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
				//Hide call duration textview
				call_duration_textview.setVisibility(View.GONE);

				//Call to remove timer to call_duration textview
				timeSwapBuff += timeInMilliseconds;
				customHandler.removeCallbacks(updateTimerThread);
			}
		});
	}

	/**
	 * Returns to dialing mode; showCallOptions makes the opposite visibility changes.
	 */
	public void showDialpad(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
				dialpad_layout.setVisibility(View.VISIBLE);
				call_options_layout.setVisibility(View.GONE);
				backspace_button.setVisibility(View.VISIBLE);
				add_contact_button.setVisibility(View.VISIBLE);
				account_layout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void showCallOptions(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
				call_options_layout.setVisibility(View.VISIBLE);
				dialpad_layout.setVisibility(View.GONE);
				backspace_button.setVisibility(View.GONE);
				add_contact_button.setVisibility(View.GONE);
				account_layout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Call lifecycle through the listener: onCalling shows the in-call options, the hang-up button
	 * and the sensor. onRingingBack plays ringback. onCallEstablished starts audio, unmutes, stops
	 * ringback and starts the timer. onCallEnded and onError tear it all down through
	 * callFinished.
	 */
	public void initiateCall(){
		try{
			SipAudioCall.Listener listener = new SipAudioCall.Listener() {

				//CALL ESTABLISHED
				@Override
				public void onCallEstablished(final SipAudioCall call)
						           {
					Log.d("CALL","ESTABLISHED");

					call_established = true;
					call.setListener(this);
					call.startAudio();
					// Makes sure the call starts unmuted.
					if (call.isMuted()) {
						call.toggleMute();
					}
					stopRingbackTone();
					MyApplication.call = call;

					//Add duration timer
					showCallDuration();
				}

				//CALL ENDED
				@Override
				public void onCallEnded(SipAudioCall call)
						           {
					Log.d("CALL","ENDED");

					// addLog is posted before callFinished queues its posts, so the history row
					// reads the duration text before the view is reset.
					if (call_established){
						addLog(call);
					}

					callFinished(call);
					stopRingbackTone();

					unregisterSensor();
				}

				//CALLING
				@Override
				public void onCalling(SipAudioCall call) {
					Log.d("CALL","CALLING");

					showCallOptions();
					showHangUpButton(call); //Hangup button
					
					registerSensor();
				}

				//RINGING
				@Override
				public void onRingingBack(SipAudioCall call) {
					Log.d("CALL","RINGING");
					startRingbackTone();

				}

				@Override
				public void onError(SipAudioCall call, int errorCode,
									String errorMessage) {
					Log.d("CALL ERROR",errorMessage);

					callFinished(call);
					stopRingbackTone();

					unregisterSensor();
				}
			};

			// For a dialed 123 this gives "sip:123@" followed by MyApplication.Host, a colon and
			// MyApplication.Port.
			String sipAddress  = "sip:"+display_number_textview.getText().toString()+"@"+MyApplication.Host+":"+MyApplication.Port;
			Log.d("SIP ADDRESS",sipAddress);

			// The timeout argument is in seconds. The returned call is stored globally so the
			// speaker button and endCall can reach it.
			MyApplication.call = MyApplication.mSipManager.makeAudioCall(MyApplication.localProfileUri, sipAddress, listener,  30);

		}
		catch (Exception e) {
			Log.i("Keypad/InitCal", "Error when trying to close manager.", e);

			// On any failure, the profile and the current call are closed; errors while closing
			// are only logged.
			if (MyApplication.mSipProfile != null) {
				try {
					MyApplication.mSipManager.close(MyApplication.mSipProfile.getUriString());
				} catch (Exception ee) {
					Log.i("Keypad/InitCal", "Error when trying to close manager.", ee);
					ee.printStackTrace();
				}
			}
			if (MyApplication.call != null) {
				MyApplication.call.close();
			}
		}
	}

	public void callFinished(SipAudioCall call){
		//Set Call Button To VISIBLE
		showCallButton();
		showDialpad();

		//End call
		endCall(call);

		// Re-running initViews rebinds all listeners and rebuilds the account lists. The dialed
		// text survives, because the placeholder is only set when the view is empty. Like the
		// other view changes it is posted, since the SIP listener calls this on its own thread.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				initViews();
			}
		});
		hideCallDuration();
	}

	/**
	 * Turns the call button into a red hang-up button. Its new click listener stays until
	 * initViews binds the dial listener again.
	 */
	public void showHangUpButton(final SipAudioCall call){ 
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){

				call_button.setBackground(getActivity().getResources().getDrawable(R.drawable.curved_red_bg));
				call_button.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.closed_call));
				call_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						vibrate();

						//Set all buttons to visible
						dialpad_layout.setVisibility(View.VISIBLE);
						call_options_layout.setVisibility(View.GONE);
						backspace_button.setVisibility(View.VISIBLE);
						add_contact_button.setVisibility(View.VISIBLE);
						account_layout.setVisibility(View.VISIBLE);

						//Set Call Button To VISIBLE
						call_button.setBackground(getActivity().getResources().getDrawable(R.drawable.curved_green_bg));
						call_button.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.call));

						//End call
						endCall(call);
						stopRingbackTone();

						//Refreah views
						initViews();

						unregisterSensor();
					}
				});
			}
		});
	}

	public void registerSensor(){
		// The rate 3 is the value of SensorManager.SENSOR_DELAY_NORMAL.
		mSensorManager.registerListener(this, mProximity, 3);
	}

	public void unregisterSensor(){
		// Also releases the wake lock if it is held, so the screen is not left off after a call.
		mSensorManager.unregisterListener(this);
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Ends the global call, then the passed one, which may be the same object. A SipException from
	 * the first call skips the second.
	 */
	public void endCall(SipAudioCall call){
		try {
			MyApplication.call.endCall();
			call.endCall();
		} catch (SipException e) {
			Log.d("SIPException END CALL",e.getMessage());
		}
	}

	/**
	 * Runs on the main looper and writes one outgoing History row inside a Realm transaction. The
	 * name and photo are empty, the duration comes from the timer text, and the date pattern
	 * includes milliseconds and a zone offset.
	 */
	public void addLog(SipAudioCall call){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
				String call_duration = call_duration_textview.getText().toString();
				// This local shadows the field and reads the text view, which holds the dialed
				// number.
				String display_number = display_number_textview.getText().toString();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				String date = sdf.format(Calendar.getInstance().getTime());

				MyApplication.realm.beginTransaction();
				History this_call = MyApplication.realm.createObject(History.class);
				this_call.setName("");
				this_call.setPhone_number(display_number);
				this_call.setPhoto("");
				this_call.setDate(date);
				this_call.setCall_length(call_duration);
				this_call.setIncoming_call(false);
				MyApplication.realm.commitTransaction();

				// Cleared only after the row is written, so a later onCallEnded without an
				// established call logs nothing.
				call_established = false;
			}
		});
	}

	public void showCallButton(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
				call_button.setBackground(getActivity().getResources().getDrawable(R.drawable.curved_green_bg));
				call_button.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.call));
				// Speaker state is reset along with the icon, so the next call starts on the
				// earpiece setting.
				isLoudSpeakerOn = false;
				speaker_imageview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.speaker));
			}
		});
	}

	/**
	 * 音乐
	 */
	private void startRingbackTone() {
		// Start the ringback tone if it is enabled.
		if (!mRingbackToneEnabled) return;
		// Created lazily at volume 40 on the voice-call stream. stopRingbackTone releases it and
		// nulls it, so each ring builds a new generator.
		if (mRingbackTone == null) {
			mRingbackTone =
					new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 40);
		}
		mRingbackTone.startTone(ToneGenerator.TONE_CDMA_LOW_PBX_L);
	}

	private void stopRingbackTone() {
		// Does nothing when no generator exists, so every end path can call it.
		if (mRingbackTone != null) {
			mRingbackTone.stopTone();
			mRingbackTone.release();
			mRingbackTone = null;
		}
	}
	 
	public void updateStatus(String status) {
		Log.d("CALL STATUS",status);
	}

	public void updateStatus(final SipAudioCall call) {
			final StringBuilder peerStatus = new StringBuilder();
			// Falls back to the SIP user name when the peer has no display name; the result is
			// logged as name@domain.
			String userName = call.getPeerProfile().getDisplayName();
			if (userName == null) {
				userName = call.getPeerProfile().getUserName();
			}
			peerStatus.append(userName).append("@")
					.append(call.getPeerProfile().getSipDomain());

			updateStatus(peerStatus.toString());
	}
	 

	/* Updates call duration on the screen */
	private Runnable updateTimerThread = new Runnable() {

		// Reposts itself with no delay until hideCallDuration removes it. For 75,300 ms: secs=75,
		// mins=1, secs=15, shown as "1:15".
		public void run() {

			// Displayed time is timeSwapBuff plus the time since startTime. timeSwapBuff grows by
			// the finished call's length in hideCallDuration and is reset when a call's timer starts.
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			int milliseconds = (int) (updatedTime % 1000);

			call_duration_textview.setText(""+mins+":"
							+ String.format("%02d", secs));

			customHandler.postDelayed(this, 0);
		}

	};

	/**
	 * Plays a 100 ms DTMF tone when the keypad-tone setting is on, and always restores the key
	 * background after 300 ms.
	 */
	public void resetButtonColorAndPlayKeypadTone(final LinearLayout button){
		if (MyApplication.settings_keypad_tone){
			//Make a tone
			AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_RING);
			// Volume is the ring-stream volume times 14, so a ring volume of 5 gives 70. A new
			// generator is made per key press.
			final ToneGenerator mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, streamVolume * 14);
			mToneGenerator.stopTone();
			mToneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100);

			//Release resources after 100 milliseconds
			final Handler handler1 = new Handler();
			final Timer timer1 = new Timer();
			TimerTask doAsynchronousTask1 = new TimerTask() {
				@Override
				public void run() {
					timer1.cancel();
					handler1.post(new Runnable() {
						public void run() {
							mToneGenerator.release();
						}
					});
				}
			};
			timer1.schedule(doAsynchronousTask1, 100);
		}

		//Change button background back to original
		final Handler handler = new Handler();
		final Timer timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				handler.post(new Runnable() {
					public void run() {
						button.setBackground(getResources().getDrawable(R.drawable.curved_hollow_bg));
					}
				});
			}
		};
		timer.schedule(doAsynchronousTask, 300);
	}

	/**
	 * android.net.sip registration. It builds a profile for the account at position, opens it with
	 * a broadcast PendingIntent, shows a blocking progress dialog, then waits for the listener. On
	 * success it stores the profile URI, persists the active account, optionally calls and
	 * registers the receiver. On failure it clears the active account and alerts.
	 */
	public void connect(final int position,final boolean call) {
		_results = MyApplication.realm.where(Accounts.class).findAll();
		if (_results.size()>0){

			String AUTH_REALM = MyApplication.Host;

			try {
				// If building the profile throws, registration fails here and the previous profile
				// is left alone.
				SipProfile.Builder builder = new SipProfile.Builder(_results.get(position).getVoip_username(), AUTH_REALM);
				builder.setPassword(_results.get(position).getVoip_password());
				builder.setDisplayName(_results.get(position).getDisplay_name());

				MyApplication.mSipProfile = builder.build();
			} catch (ParseException pe) {
				Log.d("Parse Exception",pe.getMessage());
				showRegistrationFailedFeedback();
				return;
			}
			try {
				Intent i = new Intent();
				i.setAction("android.SipDemo.INCOMING_CALL");
				// The broadcast action matches the filter in registerIncomingCallsReceiver.
				PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, i, Intent.FILL_IN_DATA);
				MyApplication.mSipManager.open(MyApplication.mSipProfile, pi, null);
			} catch (Exception e){
				// An open failure is only logged, and the flow still shows the dialog and sets the
				// listener.
				Log.d("SIP OPEN Exception",e.getMessage());
			}
			
			//Show Connecting Feedback
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Registering your account. Please Wait...");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			try {
				MyApplication.mSipManager.setRegistrationListener(MyApplication.mSipProfile.getUriString(), new SipRegistrationListener() {

					public void onRegistering(String localProfileUri) {
						Log.d("SIP STATUS","Registering with SIP Server...");
					}
					public void onRegistrationDone(String localProfileUri,	long expiryTime) {

						//Hide Connecting Feedback
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								// Posted because the registration callback is not on the main
								// thread.
								progressDialog.hide();
								progressDialog.dismiss();
							}
						});
						Log.d("SIP STATUS","Ready");

						//Save profile uri for call
						MyApplication.localProfileUri = localProfileUri;
						Log.d("LOCAL PROFILE URI",MyApplication.localProfileUri);

						//Update active account
						MyApplication.active_account = _results.get(position).getVoip_username();
						SharedPreferences.Editor editor = MyApplication.prefs.edit();
						editor.putString("active_account", MyApplication.active_account);
						// commit writes synchronously, so the stored account is on disk before the
						// call below starts.
						editor.commit();

						if (call){
							// The call waits until registration is done, when localProfileUri is
							// known.
							initiateCall();
						}

						//Test Sip registered, open and ready
						try {
							Boolean isOpened = MyApplication.mSipManager.isOpened(MyApplication.localProfileUri);
							if (isOpened){
								Log.d("SIP IS OPENED","TRUE");
							} else {
								Log.d("SIP IS OPENED","FALSE");
							}

							Boolean isRegistered = MyApplication.mSipManager.isRegistered(MyApplication.localProfileUri);
							if (isRegistered){
								Log.d("SIP IS REG","TRUE");
							} else {
								Log.d("SIP IS REG","FALSE");
							}

						} catch (SipException e) {
							Log.d("SIPException",e.getMessage());
						}

						//Register for incoming calls within the app
						registerIncomingCallsReceiver();

					}

					public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
						//Clear active account
						MyApplication.active_account = "";
						SharedPreferences.Editor editor = MyApplication.prefs.edit();
						editor.putString("active_account", MyApplication.active_account);
						editor.commit();

						//Hide Connecting Feedback
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								progressDialog.hide();
								progressDialog.dismiss();

								//Show an alert
								showRegistrationFailedFeedback();
							}
						});
						Log.d("SIP STATUS","Registration failed.  Please check settings. " + errorCode + " " + errorMessage);
					}
				});
			} catch (SipException se) {
				Log.d("SIP Exception reg",se.getMessage());
			}
		}
	}

	public void registerIncomingCallsReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.SipDemo.INCOMING_CALL");
		IncomingCallReceiver mCallReceiver = new IncomingCallReceiver();
		// The receiver registered before goes, so that each incoming call is handled once.
		if (MyApplication.callReceiver != null) getActivity().getApplicationContext().unregisterReceiver(MyApplication.callReceiver);
		MyApplication.callReceiver = mCallReceiver;
		// Registered on the application context, so the receiver outlives this fragment.
		getActivity().getApplicationContext().registerReceiver(mCallReceiver,filter);
	}

	public void showRegistrationFailedFeedback(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder
				.setMessage("Registration for your call failed. Please check your internet and/or account settings?")
				.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alertDialog = dialogBuilder.create();
		// The alert is skipped when the activity is finishing; the Ok button only dismisses it.
		if (!getActivity().isFinishing())
			alertDialog.show();
	}

	/* METHODS TO ENSURE FRAGMENT STATS CAN BE DETECTED */
	/********************************************************************************/


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// In a pager the fragment can be resumed while off screen. Paired with the early return in
		// onResume, the title and the pending-call check run only when this tab is visible.
		if (isVisibleToUser && isResumed()) {
			// Only manually call onResume if fragment is already visible
			// Otherwise allow natural fragment lifecycle to call onResume
			onResume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!getUserVisibleHint()) {
			return;
		}

		//We can change the actionBar title here
		((MainActivity)getActivity()).setActionBarTitle("ZOLphone");

		// Check for incoming call from other tabs
		checkforCallRequestsFromOtherTabs();
	}

	@Override
	public void onAttach(Activity mActivity) {
		super.onAttach(mActivity);
		this.mActivity = mActivity;
	}

	//PROXIMITY SENSOR
	/*************************************************************/
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// The wake lock is held while the phone is near (the ear) and released when it is far.
		// The isHeld checks keep acquire and release paired.
		float distance = event.values[0];

		// A reading at or beyond the sensor's maximum range counts as far. With a maximum of 5.0,
		// a reading of 5.0 releases the lock and 0.0 acquires it.
		if (distance >= event.sensor.getMaximumRange()) {
			if (wakeLock.isHeld()) wakeLock.release();
		} else if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stopping proximity sensor to save battery
		mSensorManager.unregisterListener(this);
	}
	/*************************************************************/

	public void abtoInitiateCall() {
		// All five permissions must be granted. If any is missing, askForPermissions runs and the
		// call continues from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.WRITE_CONTACTS)
						== PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.CALL_PHONE)
						== PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.RECORD_AUDIO)
						== PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.USE_SIP)
						== PackageManager.PERMISSION_GRANTED) {
			Log.d("PERMISSION", "START CALL");
			startActualCall();
		} else {
			Log.d("PERMISSION", "ASK");
			askForPermissions();
		}
	}

	public void startActualCall(){
		try {
			// Same URI form as initiateCall. The call goes out on abtoPhone's current account.
			String sipAddress  = "sip:"+display_number_textview.getText().toString()+"@"+MyApplication.Host+":"+MyApplication.Port;
			Log.d("SIP NUMBER",sipAddress);
			MyApplication.abtoPhone.startCall(sipAddress, MyApplication.abtoPhone.getCurrentAccountId());
			// Set before startAV, which copies it into the intent.
			remoteContact = sipAddress;
			startAV(false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void askForPermissions(){
		// Requests all five permissions whenever any one is missing. The fragment's
		// requestPermissions routes the result back to this fragment's onRequestPermissionsResult.
		if (

				ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_CONTACTS)
						!= PackageManager.PERMISSION_GRANTED
						||
						ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.WRITE_CONTACTS)
								!= PackageManager.PERMISSION_GRANTED
						||
						ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.CALL_PHONE)
								!= PackageManager.PERMISSION_GRANTED
						||
						ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.RECORD_AUDIO)
								!= PackageManager.PERMISSION_GRANTED
						||
						ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.USE_SIP)
								!= PackageManager.PERMISSION_GRANTED
						) {

				// The callback method gets the result of the request.
				requestPermissions(
						new String[]{
								Manifest.permission.READ_CONTACTS,
								Manifest.permission.USE_SIP,
								Manifest.permission.WRITE_CONTACTS,
								Manifest.permission.CALL_PHONE,
								Manifest.permission.RECORD_AUDIO},
						MY_PERMISSIONS_REQUEST_CALL_PHONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		Log.d("PERMISSIONS","");
		switch (requestCode) {
			// grantResults follows the order of the requested array; all five must be granted
			// before the call is placed.
			case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED
						&& grantResults[2] == PackageManager.PERMISSION_GRANTED
						&& grantResults[3] == PackageManager.PERMISSION_GRANTED
						&& grantResults[4] == PackageManager.PERMISSION_GRANTED) {

					// All permissions granted, place the call.
					Log.d("PERMISSION GRANTED","");
					startActualCall();
				} else {
					Log.d("PERMISSION GRANTED","NOT");
				}
				return;
			}
		}
	}

	/**
	 * Opens the call screen with the direction flag, abtoPhone's active call id and the remote SIP
	 * address.
	 */
	private synchronized void startAV (boolean isIncoming) {
		Intent intent = new Intent(getActivity(), ScreenAV.class);
		intent.putExtra("incoming", isIncoming);
		intent.putExtra("call_id", MyApplication.abtoPhone.getActiveCallId());
		intent.putExtra("remote_contact", remoteContact);
		startActivity(intent);
	}

	/**
	 * Replaces the registration listener, then either unregisters (hasUnreg false) or adds the
	 * account and registers directly. The first run goes unregister, then onUnRegistered adds and
	 * registers, then onRegistered, which resets hasUnreg, so the next run unregisters again.
	 * Success persists the account, starts IncomingCallService and optionally places the call.
	 */
	public void abtoRegister(int position,final boolean call){
		try {
			// A field because onRegistered and onUnRegistered read it when they fire, after this
			// method returns.
			voip_username = "";
			String display_name = "";

			_results = MyApplication.realm.where(Accounts.class).findAll();
			if (_results.size()>0){

				voip_username = _results.get(position).getVoip_username();
				// A final local so the anonymous listener can capture it for re-adding the
				// account.
				final String voip_password = _results.get(position).getVoip_password();
				display_name = _results.get(position).getDisplay_name();

				//Show Connecting Feedback
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Registering your account. Please Wait...");
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

				Log.d("SIP STATUS","|REG Host " + MyApplication.Host);
				Log.d("SIP STATUS","|REG Proxy " + MyApplication.ProxyHost);
				Log.d("SIP STATUS","|REG Username " + voip_username);
				Log.d("SIP STATUS","|REG AuthId " + voip_username + "@" + MyApplication.Host);

				MyApplication.abtoPhone.setRegistrationStateListener(null);
				// A new listener on each run, so its callbacks use this run's position and call
				// flag.
				MyApplication.abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
					@Override
					public void onRegistrationFailed(long account, int code, String message) {
						Log.d("SIP STATUS","|REG Reg failed account id " + account);
						Log.d("SIP STATUS","|REG Reg failed code " + code);
						Log.d("SIP STATUS","|REG Reg failed status " + message);

						//Clear active account
						MyApplication.active_account = "";
						SharedPreferences.Editor editor = MyApplication.prefs.edit();
						editor.putString("active_account", MyApplication.active_account);
						editor.commit();

						//Hide Connecting Feedback
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								progressDialog.hide();
								progressDialog.dismiss();

								//Show an alert
								showRegistrationFailedFeedback();
							}
						});
					}

					@Override
					public void onRegistered(long account) {
						Log.d("SIP STATUS","|REG Registered and Ready");
						Log.d("SIP STATUS","|REG Reg success account id " + account);
						hasUnreg = false;

						//Update active account
						MyApplication.active_account = voip_username;
						SharedPreferences.Editor editor = MyApplication.prefs.edit();
						editor.putString("active_account", MyApplication.active_account);
						editor.commit();

						// Set here so later call presses skip registration and call directly.
						MyApplication.isAnyAccountRegistered = true;
						getActivity().startService(new Intent(getActivity(), IncomingCallService.class));

						if (call){
							abtoInitiateCall();
						}

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								progressDialog.hide();
								progressDialog.dismiss();
							}
						});
					}

					@Override
					public void onUnRegistered(long account) {
						Log.d("SIP STATUS","|REG Unregistered");
						hasUnreg = true;

						// Adds the account with the same arguments as the direct branch below,
						// then registers, which leads to onRegistered or onRegistrationFailed.
						Log.d("|REG local account id", "" + MyApplication.abtoPhone.getConfig().addAccount(MyApplication.Host, MyApplication.ProxyHost, voip_username, voip_password, voip_username + "@" + MyApplication.Host, null, 300, true));
						try {
							MyApplication.abtoPhone.register();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});

				Log.d("SIP STATUS","|REG isActive " + MyApplication.abtoPhone.isActive());
				Log.d("SIP STATUS","|REG getCurrentAccountId " + MyApplication.abtoPhone.getCurrentAccountId());

				// With hasUnreg false, registration only continues once onUnRegistered fires.
				if (!hasUnreg) {
					MyApplication.abtoPhone.unregister();
				} else {
					MyApplication.abtoPhone.getConfig().addAccount(MyApplication.Host, MyApplication.ProxyHost, voip_username, voip_password, voip_username + "@" + MyApplication.Host, null, 300, true);
					try {
						MyApplication.abtoPhone.register();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.d("REGISTER EXCEPTION","|REG "+e.getMessage());
		}
	}
}
