/*
 * Configures the shared SIP phone held in MyApplication when a broadcast arrives, then registers
 * the active account once initialization succeeds. If USE_SIP is granted, initPhone sets several
 * things: codec priorities taken from saved database rows or a fixed default set, UDP signalling,
 * no SRTP, a user agent built from the version name, and file logging. It then starts
 * initialization. Initialization reports through onInitializeState, and only SUCCESS leads to reg,
 * which reads the account name from preferences, loads its password from Realm, adds the account
 * and registers it. mContext carries the broadcast's context to that later callback, so onReceive
 * must run first.
 */
package zw.co.zol.zolphone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.realm.RealmResults;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.sdk.OnInitializeListener;
import org.abtollc.sdk.OnRegistrationListener;
import org.abtollc.utils.codec.Codec;

import zw.co.zol.abto.IncomingCallService;
import zw.co.zol.database.Accounts;
import zw.co.zol.database.MyCodecsDB;

public class StartUpBootReceiver extends BroadcastReceiver implements OnInitializeListener {
    /**
     * Set in onReceive and read in onInitializeState; reg would get null if that callback came
     * before any broadcast.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        Log.d("ZOL PHONE", "Boot complete");
        mContext = context;
        // Without USE_SIP granted, nothing is configured or initialized, so no registration
        // follows.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_SIP) == PackageManager.PERMISSION_GRANTED) {
            Log.d("ZOL PHONE", "Boot initing");
            initPhone(context);
        }
    }

    protected void initPhone(Context context) {
        // The cast requires the application object to be an AbtoApplication, or a
        // ClassCastException is thrown.
        MyApplication.abtoPhone = ((AbtoApplication) context.getApplicationContext()).getAbtoPhone();
        // Registered before initialize() below so the outcome reaches onInitializeState.
        MyApplication.abtoPhone.setInitializeListener(this);
        AbtoPhoneCfg config = MyApplication.abtoPhone.getConfig();
        RealmResults<MyCodecsDB> codecsCount = MyApplication.realm.where(MyCodecsDB.class).findAll();
        int count = codecsCount.size();
        if (count > 0) {
            // For each saved row in query order, the config's codec list is searched by name. A
            // saved name matching no codec sets no priority.
            for (int k = 0; k < count; k++) {
                Codec[] list = config.getCodecList();
                for (int i = 0; i < list.length; i++) {
                    Codec codec = list[i];
                    if (codec.name().equals(codecsCount.get(k).getCodec_name())) {
                        // The saved order ranks the codecs: with three saved codecs the first
                        // gets priority 2 and the last 0. The clamp only changes the value
                        // above 32768 saved codecs.
                        int codecOrder = count - 1 - k;
                        short priority = (short) codecOrder;
                        if (codecOrder > Short.MAX_VALUE) {
                            priority = Short.MAX_VALUE;
                        } else if (codecOrder < Short.MIN_VALUE) {
                            priority = Short.MIN_VALUE;
                        }

                        config.setCodecPriority(codec, priority);
                        // Only the first codec with a matching name is updated.
                        break;
                    }
                }
            }
        } else {
            // With no saved rows a fixed ranking applies, G729 highest at 250 down to PCMU at 150.
            config.setCodecPriority(Codec.G729, (short) 250);
            config.setCodecPriority(Codec.G722, (short) 240);
            config.setCodecPriority(Codec.GSM, (short) 235);
            config.setCodecPriority(Codec.PCMA, (short) 200);
            config.setCodecPriority(Codec.PCMU, (short) 150);
        }
        config.setSignallingTransport(AbtoPhoneCfg.SignalingTransportType.UDP);
        // If the package lookup throws, version stays empty and the user agent is just
        // "ZOLphone/".
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int verCode = pInfo.versionCode;
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //this will never happen, cos' context.getPackageName() is exists and install in device
        }
        final String USER_AGENT = "ZOLphone/" + version;
        config.setUseSRTP(false);
        config.setUserAgent(USER_AGENT);
        org.abtollc.utils.Log.setLogLevel(5);
        org.abtollc.utils.Log.setUseFile(true);

        // Its state is reported through the listener set above, which calls reg only on SUCCESS.
        MyApplication.abtoPhone.initialize();

    }//InitPhone

    private void reg(final Context context) {
        MyApplication.abtoPhone = ((AbtoApplication) context.getApplicationContext()).getAbtoPhone();
        // A missing key yields an empty name, which matches no stored account unless a row has an
        // empty voip_username.
        SharedPreferences sp = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
        final String voip_username = sp.getString("active_account", "");
        MyApplication.active_account = voip_username;
        Log.d("INIT", "Boot user" + voip_username);
        // findFirst gives null when no row matches, and then reg stops without adding an account.
        Accounts ac_to_register_with = MyApplication.realm.where(Accounts.class).equalTo("voip_username", voip_username).findFirst();
        if (ac_to_register_with == null) {
            return;
        }
        String vp=ac_to_register_with.getVoip_password();
        Log.d("INIT", "Boot pass loaded");
        // The address is the username joined to MyApplication.Host with "@", e.g. user 1001
        // becomes 1001@ followed by the host.
        long id = MyApplication.abtoPhone.getConfig().addAccount(MyApplication.Host,
                MyApplication.ProxyHost,
                voip_username,
                vp,
                voip_username + "@" + MyApplication.Host,
                null,
                300,
                true);

        Log.d("SIP ACC ID", id + "");
        try{
            // A RemoteException is only logged; the listener below is still attached afterwards.
            MyApplication.abtoPhone.register();
        }catch (RemoteException e){
            e.printStackTrace();
            Log.d("REGISTER EXCEPTION", "" + e.getMessage());
        }
        MyApplication.abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override
            public void onRegistrationFailed(long accountId, int statusCode, String statusText) {
                Log.d("SIP STATUS", "Boot Reg failed");
                // Only the in-memory name is cleared; the stored preference keeps its value.
                MyApplication.active_account = "";
            }

            @Override
            public void onRegistered(long accountId) {
                Log.d("SIP STATUS", "Boot reg Ready");
                MyApplication.active_account = voip_username;
                SharedPreferences.Editor editor = MyApplication.prefs.edit();
                editor.putString("active_account", MyApplication.active_account);
                // apply writes the preference in the background without reporting failure.
                editor.apply();
                // Removing the listener means later registration events no longer rerun this block
                // or restart the service.
                MyApplication.abtoPhone.setRegistrationStateListener(null);
                MyApplication.isAnyAccountRegistered = true;
                context.startService(new Intent(context, IncomingCallService.class));
            }

            @Override
            public void onUnRegistered(long accountId) {
                Log.d("SIP STATUS", "Boot Unregistered");
            }
        });
    }

    @Override
    public void onInitializeState(InitializeState state, String message) {
        Log.d("SIP STATUS", "Boot inited");
        // Any state other than SUCCESS is ignored, so nothing is registered and nothing retries.
        switch (state) {
            case SUCCESS:
                Log.d("INIT", "Boot inited SUCCESS");
                reg(mContext);
                break;
            default:
                break;
        }
    }
}
