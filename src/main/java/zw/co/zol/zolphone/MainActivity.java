/*
 * Hosts the app's navigation drawer. Each header button sets a title and swaps a new fragment into
 * content_frame through loadFragment, which records a back-stack entry named "Phone" whenever the
 * screen being left is Phone. On creation the activity opens Accounts or Phone depending on the
 * launching intent, then asks a portal endpoint in the background whether the service is under
 * maintenance. The persisted "was_maintenance" flag links two dialogs: the blocking maintenance
 * dialog sets it, and the check-email dialog shown after maintenance clears it when acknowledged.
 * Back and Home either minimize the app or unregister the phone service and close, depending on a
 * setting.
 */
package zw.co.zol.zolphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

import zw.co.zol.about.About;
import zw.co.zol.account.AccountsList;
import zw.co.zol.c2.android.JSONUtils;
import zw.co.zol.help.HelpList;
import zw.co.zol.phone.TabFragment;
import zw.co.zol.recharge.Recharge;
import zw.co.zol.settings.Settings;
import zw.co.zol.tariffs.TariffsFragment;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate, so it holds whichever instance was created last, until it is destroyed.
     */
    public static MainActivity main;
    /**
     * Title that restoreActionBar shows. Set it before calling loadFragment, because loadFragment
     * ends by applying it over the tag title.
     */
    private CharSequence mTitle;
    Fragment fragment = null;
    /**
     * Name of the fragment on screen. Handlers update it only after loadFragment returns, so
     * during loadFragment it still names the fragment being left. It starts empty, so the first
     * load adds no back-stack entry.
     */
    String currentFragmentName = "";
    Button dialer_button;
    Button accounts_button;
    Button settings_button;
    Button recharge_button;
    Button tariffs_button;
    Button help_button;
    Button about_button;
    Button terms_button;

    /**
     * Each dialog is kept so that a repeated check dismisses the earlier one before replacing it,
     * leaving at most one of each on screen.
     */
    AlertDialog maintenanceDialog;
    AlertDialog checkEmailDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        main = this;

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);
        initViews(header);

        Intent intent = getIntent();
        // Both the key check and its value must hold: an intent with open_accounts set to false
        // still opens Phone.
        if (intent != null && intent.hasExtra("open_accounts") && intent.getBooleanExtra("open_accounts", false)) {
            mTitle = "Accounts";
            fragment = AccountsList.newInstance(2);
            loadFragment(fragment, "Accounts");
            currentFragmentName = "Accounts";
        }
        else {
            mTitle = "Phone";
            fragment = TabFragment.newInstance(1, "Phone");
            loadFragment(fragment, "Phone");
            currentFragmentName = "Phone";
        }

        // Runs after the first fragment is committed, so a screen is shown while the status
        // request is pending.
        checkMaintenance();
    }

    private void checkMaintenance() {
        CheckMaintenanceTask task = new CheckMaintenanceTask();
        task.execute();
    }

    private void showCheckEmail() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Welcome");
        builder.setMessage("Please check your email for updated login details.");
        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Only the OKAY button clears the flag; dismissing the dialog with the back button
                // leaves it set, so the dialog appears again on the next check.
                MyApplication.prefs.edit().putBoolean("was_maintenance", false).apply();
            }
        });

        if (checkEmailDialog != null) {
            checkEmailDialog.dismiss();
        }

        checkEmailDialog = builder.create();

        checkEmailDialog.setCancelable(true);
        checkEmailDialog.show();
    }

    private void showMaintenance() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Under Maintenance");
        builder.setMessage("The ZOLphone app is under maintenance, please check back tomorrow.");
        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Acknowledging this dialog closes the activity. The setCancelable(false) below
                // keeps the back button from dismissing it instead.
                finish();
            }
        });

        if (maintenanceDialog != null) {
            maintenanceDialog.dismiss();
        }

        maintenanceDialog = builder.create();

        maintenanceDialog.setCancelable(false);
        maintenanceDialog.show();

        // Saved so that the first check after maintenance ends shows the check-email dialog.
        MyApplication.prefs.edit().putBoolean("was_maintenance", true).apply();
    }

    public void initViews(View header) {

        dialer_button = (Button) header.findViewById(R.id.phone_dialer);
        accounts_button = (Button) header.findViewById(R.id.accounts);
        settings_button = (Button) header.findViewById(R.id.settings);
        recharge_button = (Button) header.findViewById(R.id.voucher_recharge);
        tariffs_button = (Button) header.findViewById(R.id.tariffs);
        help_button = (Button) header.findViewById(R.id.help);
        about_button = (Button) header.findViewById(R.id.about_zolphone);

        // Must follow the lookups above, since setTypeface dereferences every one of these
        // buttons.
        setTypeface();

        // Each handler sets mTitle, loads a new fragment instance and only then updates
        // currentFragmentName, which is the order loadFragment relies on.
        dialer_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTitle = "Phone";
                fragment = TabFragment.newInstance(1, "Phone");
                loadFragment(fragment, "Phone");
                currentFragmentName = "Phone";
            }
        });

        accounts_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTitle = "Accounts";
                fragment = AccountsList.newInstance(2);
                loadFragment(fragment, "Accounts");
                currentFragmentName = "Accounts";

            }
        });

        recharge_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTitle = "Recharge";
                fragment = Recharge.newInstance(3);
                loadFragment(fragment, "Recharge");
                currentFragmentName = "Recharge";
            }
        });

        tariffs_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTitle = "Tariffs";
                fragment = TariffsFragment.newInstance(3);
                loadFragment(fragment, "Tariffs");
                currentFragmentName = "Tariffs";
            }
        });

        settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mTitle = "Settings";
                fragment = Settings.newInstance(4);
                loadFragment(fragment, "Settings");
                currentFragmentName = "Settings";
            }
        });

        help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTitle = "Help";
                fragment = HelpList.newInstance(5);
                loadFragment(fragment, "Help");
                currentFragmentName = "Help";
            }
        });

        about_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTitle = "About";
                fragment = About.newInstance(6);
                loadFragment(fragment, "About");
                currentFragmentName = "About";
            }
        });

    }

    /**
     * Replaces whatever is in content_frame. Example: going from Phone to Accounts,
     * currentFragmentName is still "Phone", so the transaction goes on the back stack under
     * "Phone". Going on from Accounts to Tariffs adds nothing, so one back press returns straight
     * to Phone. A null fragment skips the transaction, but the title, drawer close and
     * restoreActionBar still run.
     */
    public void loadFragment(Fragment fragment, String tag) {
        if (fragment != null) {
            // Get the fragment manager
            FragmentManager fm = getSupportFragmentManager();
            // Get the Fragment Transaction
            FragmentTransaction ft = fm.beginTransaction();
            // R.id.content_frame is the container
            ft.replace(R.id.content_frame, fragment);

            if (currentFragmentName.equals("Phone")) {
                ft.addToBackStack("Phone");
            }

            // Confirm the transaction
            ft.commit();


        }
        // restoreActionBar below replaces this title with mTitle, so mTitle is what stays shown.
        if (getSupportActionBar() != null )
            getSupportActionBar().setTitle(tag);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        restoreActionBar();
    }

    public void setTypeface() {

        dialer_button.setTypeface(MyApplication.typeFace);
        accounts_button.setTypeface(MyApplication.typeFace);
        settings_button.setTypeface(MyApplication.typeFace);
        recharge_button.setTypeface(MyApplication.typeFace);
        tariffs_button.setTypeface(MyApplication.typeFace);
        help_button.setTypeface(MyApplication.typeFace);
        about_button.setTypeface(MyApplication.typeFace);
    }

    /**
     * getSupportActionBar() is taken to be non-null here; onCreate installs it through
     * setSupportActionBar.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Same as restoreActionBar but with a caller-given title; mTitle is left unchanged, so the
     * next loadFragment or restoreActionBar shows mTitle again.
     */
    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    /**
     * Brings up the home screen in a new task, leaving this activity running in the background
     * instead of finishing it.
     */
    public void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points here, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (main == this) {
            main = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // Any back-stack entry means Phone was left through loadFragment. Popping inclusive to
            // the entry named "Phone" undoes that transaction and brings Phone back.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack("Phone", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                currentFragmentName = "Phone";
            }
            else if (MyApplication.settings_run_in_background) {
                minimizeApp();
            } else {
                unregister();
                super.onBackPressed();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumed without any action.
            return true;
        } else if (id == android.R.id.home) {

            // Home mirrors the last two back-press cases: minimize, or unregister and finish.
            if (MyApplication.settings_run_in_background) {
                minimizeApp();
            } else {
                unregister();
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The chosen item does not change the screen; selecting it only closes the drawer.
        item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Only sections 1 and 2 set a title; any other number leaves mTitle as it was.
     */
    public void onSectionAttached(int number) {
        switch (number) {

            case 1:
                mTitle = getString(R.string.phone);
                break;
            case 2:
                mTitle = getString(R.string.call_log);
                break;
        }
    }

    public void closeLocalProfile() {
        // Nothing is closed without a SIP manager or without a profile, and any failure from close
        // is only logged.
        if (MyApplication.mSipManager == null) {
            return;
        }
        try {
            if (MyApplication.mSipProfile != null) {

                MyApplication.mSipManager.close(MyApplication.mSipProfile.getUriString());
            }
        } catch (Exception ee) {
            Log.d("Splash", "Failed to close local profile.", ee);
        }
    }

    /**
     * Unregisters the shared phone service; a RemoteException is logged, and callers go on closing
     * regardless.
     */
    public void unregister() {
        try {
            MyApplication.abtoPhone.unregister();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d("REGISTER EXCEPTION", "" + e.getMessage());
        }
    }

    /**
     * Fetches the maintenance status off the UI thread and shows the matching dialog once the
     * reply arrives.
     */
    private class CheckMaintenanceTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {

            String url = "https://portal.example/api/v1/getmaintenancestatus";
            JSONObject json = JSONUtils.GetJSON(url);
            String param = "";

            Log.d("URL", "" + url + param);
            Log.d("RESULT", "" + json);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Log.d("RESULT", "" + json);
            if (json != null) {
                Log.d("RESULT", "" + json.toString());
                // Compared as text, so both a JSON boolean true and the string "true" count as
                // success.
                if (json.optString("success").equalsIgnoreCase("true")) {
                    try {
                        JSONObject result = json.optJSONObject("result");
                        // A reply without an object "result" leaves result null; the
                        // NullPointerException is caught below and only printed, so no dialog
                        // appears. A result without "feedback" shows nothing either.
                        if (result.has("feedback")) {
                            boolean maintenance = result.optBoolean("feedback");
                            if (maintenance) {
                                showMaintenance();
                            } else if (MyApplication.prefs.getBoolean("was_maintenance", false)) {
                                showCheckEmail();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
