/*
 * Fragment for the settings tab. It mirrors five boolean settings, the ringtone and the current
 * codec, all held as static fields on MyApplication, and writes every change to both those fields
 * and MyApplication.prefs. Toggling a switch saves at once. The ringtone row opens a single-choice
 * dialog that previews each pick and saves only on Save. The codec row starts Codecs for a result
 * and relabels the codec when it returns RESULT_OK. Switching cellular data off can also
 * unregister the SIP account through abtoUnregister. The fragment must be built with newInstance
 * and attached to a MainActivity, since onAttach reads the section argument and casts the
 * activity.
 */
package zw.co.zol.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.abtollc.sdk.OnRegistrationListener;

import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class Settings extends BaseFragment {

    Switch vibrate_on_ring_checkbox;
    Switch haptic_checkbox;
    Switch keypad_tone_checkbox;
    Switch use_cellular_checkbox;
    Switch run_in_background_checkbox;

    TextView ringtone_textview;

    TextView codec_textview;

    /**
     * Ringtone currently previewing in the dialog. It is kept so stopPlayingRingtone can stop it
     * before the next preview or when the dialog closes.
     */
    Ringtone ringtone;

    /**
     * Filled by getRingtoneNotifications: titles in dialog order, plus a map from title to URI.
     * The dialog turns a chosen index into a title, then into its URI, through these two.
     */
    private List<String> ringtoneTitlesList;
    Map<String, String> ringtonelist;

    /**
     * Pending choice inside the ringtone dialog. It is copied to MyApplication only when Save is
     * pressed, so Cancel leaves the saved ringtone untouched.
     */
    String settings_ringtone_uri;
    String settings_ringtone_title;

    String voip_username;

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static Settings newInstance(int sectionNumber) {
        // The section number is stored as an argument so onAttach can read it back after the
        // fragment is created.
        Settings fragment = new Settings();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is the field initViews searches, so it must be set before initViews runs.
        rootView = inflater.inflate(R.layout.settings, container, false);

        // Lets this fragment take part in the activity's options menu.
        setHasOptionsMenu(true);

        initViews();

        return rootView;

    }


    public void initViews(){

        vibrate_on_ring_checkbox = (Switch) rootView.findViewById(R.id.toggle_vibrate);
        haptic_checkbox = (Switch) rootView.findViewById(R.id.toggle_haptic_feedback);
        keypad_tone_checkbox = (Switch) rootView.findViewById(R.id.toggle_keypad_tone);
        use_cellular_checkbox = (Switch) rootView.findViewById(R.id.toggle_cellular_data);
        run_in_background_checkbox = (Switch) rootView.findViewById(R.id.toggle_run_in_background);

        RelativeLayout ringtone_layout = (RelativeLayout) rootView.findViewById(R.id.ringtone_layout);
        ringtone_textview = (TextView) rootView.findViewById(R.id.ringtone);

        // The saved title is shown as it is. The same value is matched later to preselect a row in
        // the ringtone dialog.
        ringtone_textview.setText(MyApplication.settings_ringtone_title);


        // Switches are set from the saved values before any listener is attached, so this initial
        // setChecked does not write back to prefs.
        if(MyApplication.settings_vibrate_on_ring){
            vibrate_on_ring_checkbox.setChecked(true);
        }else{
            vibrate_on_ring_checkbox.setChecked(false);
        }

        if(MyApplication.settings_haptic_feedback){
            haptic_checkbox.setChecked(true);
        }else{
            haptic_checkbox.setChecked(false);
        }

        if(MyApplication.settings_keypad_tone){
            keypad_tone_checkbox.setChecked(true);
        }else{
            keypad_tone_checkbox.setChecked(false);
        }

        if(MyApplication.settings_use_cellular_data){
            use_cellular_checkbox.setChecked(true);
        }else{
            use_cellular_checkbox.setChecked(false);
        }

        if(MyApplication.settings_run_in_background){
            run_in_background_checkbox.setChecked(true);
        }else{
            run_in_background_checkbox.setChecked(false);
        }

        vibrate_on_ring_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every switch listener follows the same pattern: set the MyApplication field,
                // then write the same value under its own preference key. commit writes
                // synchronously.
                if (isChecked) {
                    MyApplication.settings_vibrate_on_ring = true;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("vibrate_on_ring", MyApplication.settings_vibrate_on_ring);
                    editor.commit();

                } else {
                    MyApplication.settings_vibrate_on_ring = false;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("vibrate_on_ring", MyApplication.settings_vibrate_on_ring);
                    editor.commit();
                }

            }
        });

        haptic_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MyApplication.settings_haptic_feedback = true;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("haptic_feedback", MyApplication.settings_haptic_feedback);
                    editor.commit();

                } else {
                    MyApplication.settings_haptic_feedback = false;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("haptic_feedback", MyApplication.settings_haptic_feedback);
                    editor.commit();
                }

            }
        });

        keypad_tone_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MyApplication.settings_keypad_tone = true;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("keypad_tone", MyApplication.settings_keypad_tone);
                    editor.commit();

                } else {
                    MyApplication.settings_keypad_tone = false;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("keypad_tone", MyApplication.settings_keypad_tone);
                    editor.commit();
                }

            }
        });

        use_cellular_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MyApplication.settings_use_cellular_data = true;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("use_cellular_data", MyApplication.settings_use_cellular_data);
                    editor.commit();

                } else {
                    MyApplication.settings_use_cellular_data = false;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("use_cellular_data", MyApplication.settings_use_cellular_data);
                    editor.commit();

                    // Only switching cellular data off can unregister, and only when
                    // checkNetworkStatus returns 2. Switching it on only saves the flag.
                    int network_status = checkNetworkStatus();

                    if(network_status == 2){
                        abtoUnregister();
                    }
                }

            }
        });

        run_in_background_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MyApplication.settings_run_in_background = true;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("run_in_background", MyApplication.settings_run_in_background);
                    editor.commit();

                } else {
                    MyApplication.settings_run_in_background = false;

                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putBoolean("run_in_background", MyApplication.settings_run_in_background);
                    editor.commit();
                }

            }
        });

        codec_textview = (TextView) rootView.findViewById(R.id.codec);

        // MyApplication.codecs must not be null here, because equals is called on it. Names
        // outside the five known codecs are shown without a hint.
        String current_codec = MyApplication.codecs;

        if(current_codec.equals("G729")){
            current_codec = current_codec + " (very low data)";
        } else if (current_codec.equals("G722")){
            current_codec = current_codec + " (high quality)";
        } else if (current_codec.equals("GSM")){
            current_codec = current_codec + " (low data)";
        } else if (current_codec.equals("PCMA")){
            current_codec = current_codec + " (good quality)";
        } else if (current_codec.equals("PCMU")){
            current_codec = current_codec + " (good quality)";
        }
        codec_textview.setText(current_codec);

        RelativeLayout codec_layout = (RelativeLayout) rootView.findViewById(R.id.codec_layout);
        codec_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent codecs_intent = new Intent(getActivity(), Codecs.class);
                // Request code 1 is not checked on return. onActivityResult relabels on any
                // RESULT_OK, which Codecs returns whenever it closes.
                startActivityForResult(codecs_intent, 1);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);

            }
        });


        ringtone_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The pending choice starts from the saved ringtone, so pressing Save without
                // picking a row writes back the same values.
                settings_ringtone_title = MyApplication.settings_ringtone_title;
                settings_ringtone_uri = MyApplication.settings_ringtone_uri;

                // get list of ringtones on the phone
                int checkItem  = getRingtoneNotifications();

                // getRingtoneNotifications above rebuilds ringtoneTitlesList and ringtonelist
                // before this array is made. Its return value is the index preselected in the
                // dialog.
                final CharSequence[] item_array = ringtoneTitlesList.toArray(new CharSequence[ringtoneTitlesList.size()]);

                // set ringtone alert dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Select a ringtone");
                // Picking a row only previews it. The previous preview is stopped first so at most
                // one plays, and any failure while loading or playing is caught and printed.
                alertDialogBuilder.setSingleChoiceItems(item_array, checkItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {

                        settings_ringtone_title = ringtoneTitlesList.get(arg);
                        settings_ringtone_uri = ringtonelist.get(settings_ringtone_title);

                        try {

                            stopPlayingRingtone();
                            Uri notification_uri = Uri.parse(settings_ringtone_uri);
                            ringtone = RingtoneManager.getRingtone(getActivity(), notification_uri);
                            ringtone.play();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Save copies the pending title and URI into MyApplication, commits both
                // preferences, updates the label and stops the preview.
                alertDialogBuilder.setPositiveButton("Save",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {

                        //set new ringtone from dialog
                        MyApplication.settings_ringtone_title = settings_ringtone_title;
                        MyApplication.settings_ringtone_uri = settings_ringtone_uri;

                        //save current ringtone uri to prefs
                        SharedPreferences.Editor editor = MyApplication.prefs.edit();
                        editor.putString("ringtone_title", MyApplication.settings_ringtone_title);
                        editor.putString("ringtone_uri", MyApplication.settings_ringtone_uri);
                        editor.commit();

                        ringtone_textview.setText(MyApplication.settings_ringtone_title);

                        stopPlayingRingtone();

                        dialog.cancel();
                    }
                });

                // Cancel and the cancel listener both stop the preview. The cancel listener also
                // covers back and touches outside the dialog.
                alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        stopPlayingRingtone();
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        stopPlayingRingtone();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            }
        });

    }


    /**
     * Builds a title-to-URI map of the device ringtones only. It uses the cursor's URI column
     * without appending the row id, and resets ringtoneTitlesList as a side effect.
     */
    public Map<String, String> getRingtoneNotificationss()
    {
        RingtoneManager ringtoneMgr = new RingtoneManager(getActivity());

        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor alarmsCursor = ringtoneMgr.getCursor();

        ringtoneTitlesList = new ArrayList<>();
        ringtonelist = new HashMap<>();

        while (alarmsCursor.moveToNext()) {

            String title = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            ringtonelist.put(title, uri);

            ringtoneTitlesList.add(title);
        }

        return ringtonelist;
    }

    /**
     * Rebuilds ringtoneTitlesList and ringtonelist with three built-in tones first and the device
     * ringtones after. Returns the list index of the saved ringtone title so the dialog can
     * preselect it.
     */
    public int getRingtoneNotifications()
    {
        RingtoneManager ringtoneMgr = new RingtoneManager(getActivity());

        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor alarmsCursor = ringtoneMgr.getCursor();

        ringtoneTitlesList = new ArrayList<>();
        ringtonelist = new HashMap<>();

        // pos counts the entries passed before the saved title is found, and stops growing once
        // selected_changed_tone is set. For a saved title of ZOLlife, pos is 1 after 1985 and 2
        // after Elegant, then stays 2, which is its index. If no title matches, pos ends equal to
        // the list size.
        int pos = 0;

        boolean selected_changed_tone = false;

        //add 1985 ringtone to the top of list
        ringtonelist.put("1985", "android.resource://zw.co.zol.zolphone/raw/" + "r1985");
        // The built-in tones use android.resource URIs that name raw resources in the app package
        // rather than media store entries.
        ringtoneTitlesList.add("1985");
        selected_changed_tone = MyApplication.settings_ringtone_title.equals("1985");

        if (!MyApplication.settings_ringtone_title.equals("1985") && !selected_changed_tone) {
            pos = pos + 1;
        }

        //add Elegant ringtone to the top of list
        ringtonelist.put("Elegant", "android.resource://zw.co.zol.zolphone/raw/" + "elegant");
        ringtoneTitlesList.add("Elegant");

        if(MyApplication.settings_ringtone_title.equals("Elegant")) selected_changed_tone = true;
        if (!MyApplication.settings_ringtone_title.equals("Elegant") && !selected_changed_tone) {
            pos = pos + 1;
        }


        //add ZOLlife ringtone to the top of list
        ringtonelist.put("ZOLlife", "android.resource://zw.co.zol.zolphone/raw/" + "zollife");
        ringtoneTitlesList.add("ZOLlife");

        if(MyApplication.settings_ringtone_title.equals("ZOLlife")) selected_changed_tone = true;
        if (!MyApplication.settings_ringtone_title.equals("ZOLlife") && !selected_changed_tone) {
            pos = pos + 1;
        }

        while (alarmsCursor.moveToNext()) {

            String title = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The cursor's URI column holds the collection URI without the row id, so the id is
            // appended to address this one ringtone. A repeated title has its map URI replaced by
            // the later one, while the title list keeps both entries.
            String uri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            ringtonelist.put(title, uri);

            ringtoneTitlesList.add(title);

            if(MyApplication.settings_ringtone_title.equals(title)) selected_changed_tone = true;
            if (!MyApplication.settings_ringtone_title.equals(title) && !selected_changed_tone) {
                pos = pos + 1;
            }

        }

        return pos;

    }

    public void stopPlayingRingtone()
    {
        // Does nothing when no preview was started or the preview has already ended.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    /**
     * Installs a registration listener, then asks the SDK to unregister. The listener removes
     * itself once a registered or unregistered event arrives.
     */
    public void abtoUnregister() {

        try {

            MyApplication.abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
                @Override
                public void onRegistered(long accountId) {
                    Log.d("SIP STATUS", "Ready");
                    MyApplication.abtoPhone.setRegistrationStateListener(null);
                    // A registered event marks an account as registered again.
                    MyApplication.isAnyAccountRegistered = true;
                }

                @Override
                public void onUnRegistered(long accountId) {
                    Log.d("SIP STATUS", "Unregistered");
                    MyApplication.abtoPhone.setRegistrationStateListener(null);
                }

                @Override
                public void onRegistrationFailed(long accountId, int statusCode, String statusText) {
                    Log.d("SIP STATUS", "Reg failed");
                    // On failure, the active account is cleared in memory and in prefs. This
                    // branch does not remove the listener.
                    MyApplication.active_account = "";

                    //update prefs
                    SharedPreferences.Editor editor = MyApplication.prefs.edit();
                    editor.putString("active_account", MyApplication.active_account);
                    editor.commit();

                }
            });

            // A RemoteException from these SDK calls is logged and not rethrown, so the cellular
            // switch stays saved either way.
            MyApplication.abtoPhone.unregister();

        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d("REGISTER EXCEPTION", "" + e.getMessage());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK leaves the label as it was. The labels here match the
        // ones in initViews.
        if(resultCode == Activity.RESULT_OK){

            String current_codec = MyApplication.codecs;

            if(current_codec.equals("G729")){
                current_codec = current_codec + " (very low data)";
            } else if (current_codec.equals("G722")){
                current_codec = current_codec + " (high quality)";
            } else if (current_codec.equals("GSM")){
                current_codec = current_codec + " (low data)";
            } else if (current_codec.equals("PCMA")){
                current_codec = current_codec + " (good quality)";
            } else if (current_codec.equals("PCMU")){
                current_codec = current_codec + " (good quality)";
            }
            codec_textview.setText(current_codec);

        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainActivity)activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        mActivity = activity;

    }


}
