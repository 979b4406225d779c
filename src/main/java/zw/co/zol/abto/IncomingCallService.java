package zw.co.zol.abto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.OnIncomingCallListener;

/**
 * Started after each successful registration. Listens for the SDK's incoming calls and opens
 * ScreenAV for each one.
 */
public class IncomingCallService extends Service implements OnIncomingCallListener {

    private AbtoPhone phone;

    @Override
    public void onCreate() {
        super.onCreate();
        phone = ((AbtoApplication) getApplication()).getAbtoPhone();
        phone.setIncomingCallListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onIncomingCall(String remoteContact, long accountId) {
        Log.d("INCOMING CALL", remoteContact);
        Intent intent = new Intent(this, ScreenAV.class);
        intent.putExtra("incoming", true);
        intent.putExtra(ScreenAV.CALL_ID, phone.getActiveCallId());
        intent.putExtra("remote_contact", remoteContact);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        phone.setIncomingCallListener(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
