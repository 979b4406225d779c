package zw.co.zol.phone.favourites;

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

import zw.co.zol.dao.Favourite;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

/**
 * A pager page listing the phone's starred contacts. Tapping one calls it from the Keypad page.
 */
public class FavouritesList extends BaseFragment {
    private List<Favourite> favouritesList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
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
     * Reads the phone number rows of starred contacts. The Contacts page asks for access to them.
     */
    public void refresh() {
        refreshComplete();

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            listview.setVisibility(View.GONE);
            showFeedbackNoTitle(R.drawable.star, "Allow access to your contacts on the Contacts tab to see your favourites.");
            return;
        }

        favouritesList = new ArrayList<Favourite>();
        Cursor cursor = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.STARRED + " = ?", new String[]{"1"},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (number == null) continue;
                Favourite favourite = new Favourite();
                favourite.name = cursor.getString(0) != null ? cursor.getString(0) : number;
                favourite.phone_number = number;
                favouritesList.add(favourite);
            }
            cursor.close();
        }

        if (favouritesList.size() > 0) {
            hideFeedback();
            listview.setVisibility(View.VISIBLE);
            listview.setAdapter(new FavouritesAdapter(favouritesList));
        } else {
            listview.setVisibility(View.GONE);
            showFeedbackNoTitle(R.drawable.star, "You have no favourites. Star a contact in your phone's contacts to see it here.");
        }
    }

    /**
     * Same hand-over as a History row: the Keypad page places the call when it is shown.
     */
    public void selectPage(int page, int pos) {
        MyApplication.callNow = true;
        MyApplication.callNumber = favouritesList.get(pos).phone_number;
        MyApplication.tabLayout.setScrollPosition(page, 0f, true);
        MyApplication.viewPager.setCurrentItem(page);
    }

    class FavouritesAdapter extends ArrayAdapter<Favourite> {

        public FavouritesAdapter(List<Favourite> favourites) {
            super(mActivity, R.layout.row_contact, favourites);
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
        ((MainActivity) getActivity()).setActionBarTitle("Favourites");
    }

    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        this.mActivity = mActivity;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && rootView != null) {
            refresh();
        }
    }
}
