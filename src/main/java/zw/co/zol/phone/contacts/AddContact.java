package zw.co.zol.phone.contacts;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.R;

/**
 * Saves a new contact (name and mobile number) to the phone's contacts. The caller may pass the
 * number to prefill in "phone_number".
 */
public class AddContact extends BaseActivity {
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CONTACTS = 1;
    EditText name_edittext, phone_number_edittext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Add Contact");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    public void initViews() {
        name_edittext = (EditText) findViewById(R.id.name);
        phone_number_edittext = (EditText) findViewById(R.id.phone_number);
        phone_number_edittext.setText(getIntent().getStringExtra("phone_number"));

        ((Button) findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFields();
            }
        });
    }

    public void checkFields() {
        name_edittext.setError(null);
        phone_number_edittext.setError(null);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(phone_number_edittext.getText().toString().trim())) {
            phone_number_edittext.setError(getString(R.string.error_field_required));
            focusView = phone_number_edittext;
            cancel = true;
        }

        if (TextUtils.isEmpty(name_edittext.getText().toString().trim())) {
            name_edittext.setError(getString(R.string.error_field_required));
            focusView = name_edittext;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The contact is saved from onRequestPermissionsResult once access is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, MY_PERMISSIONS_REQUEST_WRITE_CONTACTS);
        } else {
            saveContact();
        }
    }

    /**
     * Inserts a raw contact on no account (a phone-only contact) with its name and mobile number
     * in one batch.
     */
    public void saveContact() {
        String name = name_edittext.getText().toString().trim();
        String phone_number = phone_number_edittext.getText().toString().trim();

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone_number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            popToast(this, name + " saved to your contacts.");
            closeActivity();
        } catch (Exception e) {
            Log(e.toString());
            popToast(this, "Failed to save " + name + " to your contacts.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveContact();
            } else {
                popToast(this, "Allow access to your contacts to save this contact.");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
    }
}
