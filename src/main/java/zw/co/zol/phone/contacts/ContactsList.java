package zw.co.zol.phone.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zw.co.zol.dao.Contact;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

/**
 * A pager page listing the phone's contacts that have numbers, sorted by name. Tapping one calls
 * it from the Keypad page. FavouritesList sets the rows to read, the empty state and the title.
 */
public class ContactsList extends BaseFragment {
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    private List<Contact> contactsList;
    protected String selection = null;
    protected String[] selectionArgs = null;
    protected int emptyIcon = R.drawable.contacts_off;
    protected String emptyText = "You do not have any contacts with phone numbers.";
    protected String title = "Contacts";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        initViews();
        return rootView;
    }

    public void initViews() {
        listview = (ListView) rootView.findViewById(R.id.list);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPage(2, position);
            }
        });

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.refresher);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refresh();
    }

    /**
     * Reads the phone number rows of the contacts provider that the selection picks. Rows equal
     * to one already read (same name and number) are left out.
     */
    public void refresh() {
        refreshComplete();

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            listview.setVisibility(View.GONE);
            showFeedbackNoTitle(R.drawable.contacts_off, "Allow access to your contacts to call them from here.");
            return;
        }

        contactsList = new ArrayList<Contact>();
        Cursor cursor = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (number == null) continue;
                Contact contact = new Contact();
                contact.name = cursor.getString(0) != null ? cursor.getString(0) : number;
                contact.phone_number = number;
                if (!contactsList.contains(contact)) {
                    contactsList.add(contact);
                }
            }
            cursor.close();
        }

        if (contactsList.size() > 0) {
            hideFeedback();
            listview.setVisibility(View.VISIBLE);
            listview.setAdapter(new ContactsAdapter(contactsList));
        } else {
            listview.setVisibility(View.GONE);
            showFeedbackNoTitle(emptyIcon, emptyText);
        }
    }

    /**
     * Same hand-over as a History row: the Keypad page places the call when it is shown.
     */
    public void selectPage(int page, int pos) {
        MyApplication.callNow = true;
        MyApplication.callNumber = contactsList.get(pos).phone_number;
        MyApplication.tabLayout.setScrollPosition(page, 0f, true);
        MyApplication.viewPager.setCurrentItem(page);
    }

    class ContactsAdapter extends ArrayAdapter<Contact> {

        public ContactsAdapter(List<Contact> contacts) {
            super(mActivity, R.layout.row_contact, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_contact, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).name);
            ((TextView) convertView.findViewById(R.id.phone_number)).setText(getItem(position).phone_number);
            return convertView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS) {
            refresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isResumed()) {
                onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint()) {
            return;
        }
        ((MainActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        this.mActivity = mActivity;
    }

    /**
     * The pager shows this page: ask for the contacts once per showing when access is missing,
     * and reload the list.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && rootView != null) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
            refresh();
        }
    }
}
