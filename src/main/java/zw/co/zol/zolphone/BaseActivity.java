package zw.co.zol.zolphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

/**
 * Base class for the app's activities, with the same helpers as BaseFragment.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Empty here so that subclasses can override it.
     */
    public void stopLoading() {

    }

    /**
     * Silent unless MyApplication.DEBUG is set. Every entry is tagged "ZOLphone".
     */
    public void Log(String message) {
        if (MyApplication.DEBUG)
            Log.d("ZOLphone", message);
    }

    /**
     * With a null context, the message is only logged.
     */
    public void popToast(Context context, String message) {
        Log(message);
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile data and 3 for no network. Wi-Fi is tested first.
     */
    public int checkNetworkStatus() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mWifi != null && mWifi.isConnectedOrConnecting()) {
            return 1;
        } else if (mMobile != null && mMobile.isConnectedOrConnecting()) {
            return 2;
        } else {
            return 3;
        }
    }
}
