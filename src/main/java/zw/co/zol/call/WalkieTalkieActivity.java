/*
 * Push-to-talk screen for an ongoing SIP call. onCreate inflates the layout, installs the toolbar
 * and then calls initViews, which routes the toggle button's touches to onTouch and keeps the
 * display awake. onTouch unmutes the shared MyApplication.call on press and mutes it on release,
 * so audio is sent only while the button is held. updateStatus writes text or the peer's address
 * into the label.
 */
package zw.co.zol.call;

import android.net.sip.SipAudioCall;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import zw.co.zol.receiver.IncomingCallReceiver;
import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class WalkieTalkieActivity extends BaseActivity implements View.OnTouchListener {

    public IncomingCallReceiver callReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkie_talkie);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        initViews();
    }

    public void initViews() {
        ((ToggleButton) findViewById(R.id.pushToTalk)).setOnTouchListener(this);
        // The screen stays on while this window is shown, so a long call is not cut off by the
        // display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    public void updateStatus(final String status) {
        // be a good mechanic, ensure tasks are handled on the UI thread...
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label is looked up on each update rather than cached in a field.
                TextView labelView = (TextView) findViewById(R.id.sipLabel);
                labelView.setText(status);
            }
        });
    }

    public void updateStatus(SipAudioCall call) {
        // The display name is preferred and the user name is the fallback when it is null, giving
        // a label of the form "user@domain".
        String useName = call.getPeerProfile().getDisplayName();
        if (useName == null) {
            useName = call.getPeerProfile().getUserName();
        }
        updateStatus(useName + "@" + call.getPeerProfile().getSipDomain());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no active call the touch is ignored.
        if (MyApplication.call == null) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && MyApplication.call != null && MyApplication.call.isMuted()) {
            MyApplication.call.toggleMute();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !MyApplication.call.isMuted()) {
            MyApplication.call.toggleMute();
        }
        // False leaves the event unconsumed, so the ToggleButton still runs its own touch
        // handling.
        return false;
    }
}
