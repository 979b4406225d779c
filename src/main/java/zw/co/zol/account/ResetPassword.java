package zw.co.zol.account;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

import zw.co.zol.c2.android.JSONUtils;
import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.R;

/**
 * Asks the API for a new VoIP password for the account passed in the extras (DisplayName,
 * VOIPUsername). The new login details are sent by email; this screen shows the API's message.
 */
public class ResetPassword extends BaseActivity {

    TextView message_textview;
    Button submit_button;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Reset Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.display_name)).setText(getIntent().getStringExtra("DisplayName"));
        ((TextView) findViewById(R.id.voip_username)).setText(getIntent().getStringExtra("VOIPUsername"));
        message_textview = (TextView) findViewById(R.id.message);
        submit_button = (Button) findViewById(R.id.submit);
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = new ProgressDialog(ResetPassword.this);
                progressDialog.setMessage("Resetting your password. Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                new ResetPasswordTask().execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
    }

    private class ResetPasswordTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... arg0) {
            try {
                final String URL = "https://phoneapi.example/api/v1/resetvoippassword?login=" + URLEncoder.encode(getIntent().getStringExtra("VOIPUsername"), "UTF-8");
                Log.d("URL", "" + URL);
                return JSONUtils.GetJSON(URL);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.d("RESULT", "" + result);
            progressDialog.dismiss();

            if (result == null) {
                message_textview.setText("Failed to reset your password. Please make sure you have a working internet connection.");
                return;
            }

            JSONObject response = result.optJSONObject("result");
            if (response == null) {
                response = new JSONObject();
            }

            if (result.optString("success").equalsIgnoreCase("true")) {
                message_textview.setText(response.optString("feedback"));
            } else {
                message_textview.setText(response.optString("error", "Failed to reset your password."));
            }
        }
    }
}
