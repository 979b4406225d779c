/*
 * Lets the user top up a stored account with a voucher PIN. initViews loads saved accounts from
 * Realm into a spinner and disables input when none exist. checkFields requires a PIN, then sends
 * the selected account's login and password with it to the recharge API. The submit button changes
 * role with the outcome: after an error it becomes OK, which restores SUBMIT, and after success it
 * becomes ADD ANOTHER, which rebuilds the screen through initViews. The fragment must be created
 * by newInstance, since onAttach reads its section number from the arguments.
 */
package zw.co.zol.recharge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.HashMap;

import org.json.JSONObject;

import zw.co.zol.c2.android.AsyncResponse;
import zw.co.zol.dao.Account;
import zw.co.zol.database.Accounts;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class Recharge extends BaseFragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    EditText pin_edittext;

    Button submit_button;
    ArrayAdapter<Account> spinnerAdapter;
    Spinner account_spinner;

    /**
     * Stores the section number in the arguments, where onAttach reads it to tell MainActivity
     * which section is showing.
     */
    public static Recharge newInstance(int sectionNumber) {
        Recharge fragment = new Recharge();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recharge, container, false);
        setHasOptionsMenu(true);
        initViews();
        return rootView;
    }

    public void initViews() {
        account_spinner = (Spinner) rootView.findViewById(R.id.account);
        pin_edittext = (EditText) rootView.findViewById(R.id.pin);

        submit_button = (Button) rootView.findViewById(R.id.submit);
        TextView url = (TextView) rootView.findViewById(R.id.url);
        // Underlines the link text by adding the underline flag to the paint flags already set,
        // keeping the others.
        url.setPaintFlags(url.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        pin_edittext.setTypeface(MyApplication.typeFace);
        pin_edittext.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done action hides the keyboard and submits just as the button
                // does; other actions return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    checkFields();
                    return true;
                }
                return false;
            }
        });

        submit_button.setTypeface(MyApplication.typeFace);
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFields();
            }
        });
        url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the voucher purchase screen, using the slide-in-from-bottom and hold
                // animations.
                Intent getStarted = new Intent(getActivity(), PurchaseVoucher.class);
                startActivity(getStarted);
                getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
            }
        });

        // Starts empty with the built-in spinner layouts; the Account objects added below are
        // shown by their toString.
        spinnerAdapter = new ArrayAdapter<Account>(getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        account_spinner.setAdapter(spinnerAdapter);

        RealmResults<Accounts> realmResults = MyApplication.realm.where(Accounts.class).findAll();

        // With no accounts, both submit and PIN entry are disabled, so checkFields never runs
        // against an empty spinner; the no-accounts notice stays visible only in that case.
        if (realmResults.size() > 0) {
            ((RelativeLayout) rootView.findViewById(R.id.no_accounts_setup)).setVisibility(View.GONE);

            // Copies each stored account's display name and credentials into a plain Account, so
            // each spinner position matches the order of the Realm results.
            for (int i = 0, size = realmResults.size(); i < size; i++) {
                Account account = new Account();
                account.display_name = realmResults.get(i).getDisplay_name();
                account.crm_login_name = realmResults.get(i).getCrm_login_name();
                account.crm_password = realmResults.get(i).getCrm_password();
                spinnerAdapter.add(account);
            }
        } else {
            submit_button.setEnabled(false);
            pin_edittext.setEnabled(false);
        }

        spinnerAdapter.notifyDataSetChanged();
    }


    private void clearErrors() {
        pin_edittext.setError(null);
    }

    /**
     * Only the PIN is checked; an empty one shows the required-field error on the PIN box and
     * focuses it instead of sending.
     */
    public void checkFields() {
        clearErrors();

        boolean cancel = false;
        View focusView = null;

        String pin = pin_edittext.getText().toString();
        if (TextUtils.isEmpty(pin)) {
            pin_edittext.setError(getString(R.string.error_field_required));
            focusView = pin_edittext;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showCustomLoader("Recharging", "Please wait...");
            // The request carries the selected account's CRM login and password plus the typed
            // PIN; fetchResponse receives the reply and hides the loader in both outcomes.
            HashMap<String, String> loginMap = new HashMap<>();
            loginMap.put("login", spinnerAdapter.getItem(account_spinner.getSelectedItemPosition()).crm_login_name);
            loginMap.put("password", spinnerAdapter.getItem(account_spinner.getSelectedItemPosition()).crm_password);
            loginMap.put("pin", pin);
            RECHARGE_API("rechargevoucher", loginMap, fetchResponse);
        }
    }

    AsyncResponse fetchResponse = new AsyncResponse() {
        @Override
        public void taskSuccess(JSONObject response) {
            if (response != null) {
                Log.d("Success Recharge", response.toString());
            }

            hideLoader();
            // The amount comes from the reply's amount field as a double; for example, 5 becomes
            // the label $5.0.
            showPositiveResponse(response.optDouble("amount"));
        }

        @Override
        public void taskError(String error) {
            hideLoader();
            showFeedbackNoTitle(R.drawable.invalid_pin, error);
            // Turns submit into a grey OK button; tapping it restores the orange SUBMIT button,
            // puts checkFields back as its action and hides the error.
            submit_button.setBackgroundColor(getActivity().getResources().getColor(R.color.zol_spot_medium_dark_grey));
            submit_button.setText("OK");
            submit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit_button.setBackgroundColor(getActivity().getResources().getColor(R.color.orange));
                    submit_button.setText("SUBMIT");
                    submit_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkFields();
                        }
                    });
                    hideFeedback();
                }
            });
        }

        @Override
        public void taskProgress(int progress) {
        }
    };

    /**
     * Shows the success message with the amount in the request_access button, then turns submit
     * into ADD ANOTHER.
     */
    public void showPositiveResponse(Double amount) {
        showFeedbackNoTitle(R.drawable.valid, "You have successfully recharged with:");
        Button request_access = (Button) rootView.findViewById(R.id.request_access);

        request_access.setVisibility(View.VISIBLE);
        request_access.setText("$" + amount);
        request_access.setTextColor(getActivity().getResources().getColor(R.color.green));
        request_access.setTypeface(MyApplication.typeFace);
        request_access.setBackground(getActivity().getResources().getDrawable(R.drawable.curved_gray_hollow_bg));

        submit_button.setBackgroundColor(getActivity().getResources().getColor(R.color.zol_spot_medium_dark_grey));
        submit_button.setText("ADD ANOTHER");
        // ADD ANOTHER restores SUBMIT and reruns initViews, which binds submit to checkFields
        // again and rebuilds the account spinner from Realm; the typed PIN is not cleared.
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit_button.setBackgroundColor(getActivity().getResources().getColor(R.color.orange));
                submit_button.setText("SUBMIT");
                hideFeedback();
                initViews();
            }
        });

    }

    @Override
    public void onAttach(Activity mActivity) {
        // The host must be a MainActivity and the fragment must carry arguments from newInstance,
        // since the next line casts the activity and reads the section number.
        super.onAttach(mActivity);
        ((MainActivity) mActivity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        this.mActivity = mActivity;
    }
}
