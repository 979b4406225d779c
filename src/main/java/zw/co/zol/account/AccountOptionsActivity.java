/*
 * Shows options for one VoIP account whose details arrive as string extras in the launching
 * intent. onCreate sets up the toolbar, wires the rows in initViews and starts two background
 * lookups keyed by the VOIPUsername extra. One lookup writes the balance feedback into balanceTv;
 * the other shows the reset-password row only when the service type is voip_number. The
 * configuration and reset screens receive the same extras forwarded, while top-up and call records
 * go to another app through a custom URI scheme. initViews runs before the tasks start, so their
 * main-thread callbacks find balanceTv and the hidden row already set up.
 */
package zw.co.zol.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import zw.co.zol.c2.android.JSONUtils;
import zw.co.zol.dao.Service;
import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.R;

public class AccountOptionsActivity extends BaseActivity {

    /**
     * Set in initViews and written only from GetBalanceTask.onPostExecute.
     */
    TextView balanceTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_options);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Configuration");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // Both tasks run off the main thread and may finish in either order; each updates a
        // different view, so the order does not matter.
        new GetBalanceTask().execute();
        new GetServiceTask().execute();
    }

    private void initViews() {
        // Hidden until GetServiceTask reports a voip_number service.
        findViewById(R.id.reset_password).setVisibility(View.GONE);
        findViewById(R.id.configure_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfigScreen();
            }
        });
        findViewById(R.id.cdr_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCDRScreen();
            }
        });
        findViewById(R.id.reset_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResetPWD();
            }
        });
        findViewById(R.id.top_up_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTopUp();
            }
        });
        balanceTv = (TextView)findViewById(R.id.balance);
    }

    private void openConfigScreen() {
        // Every extra is copied from this activity's own intent; an extra that was never supplied
        // is forwarded as null.
        Intent intent = new Intent(AccountOptionsActivity.this,Detail.class);
        intent.putExtra("add_new_account", false);
        intent.putExtra("DisplayName", getIntent().getStringExtra("DisplayName"));
        intent.putExtra("CRMLogin", getIntent().getStringExtra("CRMLogin"));
        intent.putExtra("CRMPassword", getIntent().getStringExtra("CRMPassword"));
        intent.putExtra("VOIPUsername", getIntent().getStringExtra("VOIPUsername"));
        intent.putExtra("VOIPPassword", getIntent().getStringExtra("VOIPPassword"));
        intent.putExtra("Enabled", getIntent().getStringExtra("Enabled"));
        startActivity(intent);
        // The new screen slides in from the right while this one holds; onBackPressed plays the
        // reverse.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
    }

    private void openTopUp() {
        // The username is concatenated directly as the ServiceLogin query value; the scheme is
        // served only by another installed app.
        Uri uri = Uri.parse("myzol://topup?ServiceLogin="+getIntent().getStringExtra("VOIPUsername"));
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);

        try{
            // startActivity throws ActivityNotFoundException when no app handles the URI, and the
            // catch turns that into a toast instead of a crash.
            startActivity(intent);
        }catch (ActivityNotFoundException a){
            popToast(AccountOptionsActivity.this,"Please install ExampleAccount to access this feature.");

        }
    }

    private void openCDRScreen() {
        // Same pattern as openTopUp, but with the cdr host and a ServiceKey parameter.
        Uri uri = Uri.parse("myzol://cdr?ServiceKey="+getIntent().getStringExtra("VOIPUsername"));
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);

        try{
            startActivity(intent);
        }catch (ActivityNotFoundException a){
            popToast(AccountOptionsActivity.this,"Please install ExampleAccount to access this feature.");

        }

    }
    private void openResetPWD() {
        // Forwards the same extras as openConfigScreen but opens ResetPassword.
        Intent intent = new Intent(AccountOptionsActivity.this,ResetPassword.class);
        intent.putExtra("add_new_account", false);
        intent.putExtra("DisplayName", getIntent().getStringExtra("DisplayName"));
        intent.putExtra("CRMLogin", getIntent().getStringExtra("CRMLogin"));
        intent.putExtra("CRMPassword", getIntent().getStringExtra("CRMPassword"));
        intent.putExtra("VOIPUsername", getIntent().getStringExtra("VOIPUsername"));
        intent.putExtra("VOIPPassword", getIntent().getStringExtra("VOIPPassword"));
        intent.putExtra("Enabled", getIntent().getStringExtra("Enabled"));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Because setDisplayHomeAsUpEnabled is on, the toolbar arrow arrives as android.R.id.home
        // and is handled like Back so the closing animation plays.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super so the exit animation applies to the finishing activity.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
    }
    /**
     * Fetches the balance for the current VOIPUsername. doInBackground only does network work and
     * logging, and all view updates wait for onPostExecute on the main thread.
     */
    private class GetBalanceTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... arg0) {


            // If the extra is absent, Java string concatenation inserts the text "null" as the
            // SubscriberId.
            final String URL = "https://portal.example/api/v1/getvoipbalance?SubscriberId="+getIntent().getStringExtra("VOIPUsername");

            JSONObject result = JSONUtils.GetJSON(URL);
            Log.d("URL", ""+URL);

            Log.d("RESULT", ""+result);
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.d("RESULT", ""+result);
            String feedback;


            if (result != null) {
                Log.d("RESULT", result.toString());
                // optString returns an empty string for a missing key, so this check never throws;
                // success must equal "true", ignoring case.
                if (result.optString("success").equalsIgnoreCase("true")) {


                    try {
                        // optJSONObject gives null when "result" is missing or not an object; the
                        // has call then throws, the catch logs it, and the balance text stays as
                        // it was.
                        JSONObject response = result.optJSONObject("result");

                        if(response.has("feedback")){
                            feedback = response.optString("feedback");
                            balanceTv.setText(""+feedback);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
    /**
     * Looks up the service record for the same username and reveals the reset-password row when it
     * applies.
     */
    private class GetServiceTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... arg0) {


            final String URL = "https://portal.example/api/v1/getservicedetails?login="+getIntent().getStringExtra("VOIPUsername");

            JSONObject result = JSONUtils.GetJSON(URL);
            Log.d("URL", ""+URL);

            Log.d("RESULT", ""+result);
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.d("RESULT", ""+result);


            if (result != null) {
                Log.d("RESULT", result.toString());
                if (result.optString("success").equalsIgnoreCase("true")) {


                    try {
                        JSONObject response = result.optJSONObject("result");

                        if(response.has("service")){
                            String service = response.optString("service");

                         // The "service" value is itself a JSON string and is parsed a second
                         // time; text that is not valid JSON throws and is caught below.
                         Service service_obj = new Service(new JSONObject(service));
                            // Only a voip_number service type, in any letter case, shows the row;
                            // other types leave it hidden.
                            if("voip_number".equalsIgnoreCase(service_obj.service_type))
                                findViewById(R.id.reset_password).setVisibility(View.VISIBLE);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

}
