/*
 * Relays incoming-call broadcasts to IncomingCallActivity. The intent travels through a static
 * field rather than as an extra, so a later broadcast replaces an earlier one the activity has not
 * yet read.
 */
package zw.co.zol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import zw.co.zol.phone.IncomingCallActivity;
import zw.co.zol.zolphone.MyApplication;

/**
 * Hands each incoming-call broadcast on to IncomingCallActivity, which takes the call from
 * MyApplication.incomingCallIntent.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("INCOMING CALL", "ON RECEIVE");
        MyApplication.incomingCallIntent = intent;
        Intent screen = new Intent(context, IncomingCallActivity.class);
        // A receiver's context is not an activity, so starting an activity from it needs the
        // new-task flag.
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(screen);
    }
}
