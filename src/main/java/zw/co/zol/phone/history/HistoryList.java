/*
 * Shows the device's stored call history in a sticky-header list inside a pager page, rebuilt from
 * Realm on each refresh. refresh copies every stored record into plain History objects in reverse
 * of Realm's order. It then either attaches a new HistoryAdapter or hides the list and shows an
 * empty-state message. Refresh runs when the view is created, on a swipe-down, whenever the pager
 * makes this page's menu visible, and after the user confirms clearing history. The action bar
 * title is set only while the page is visible to the user.
 */
package zw.co.zol.phone.history;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import zw.co.zol.dao.History;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class HistoryList extends BaseFragment {
    StickyListHeadersListView listview;
    HistoryAdapter adapter;
    private List<History> historyList;
    AlertDialog alertDialog;
    AlertDialog.Builder alertDialogBuilder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // Needed for onCreateOptionsMenu to be called, which adds the clear-history action.
        setHasOptionsMenu(true);
        initViews();
        return rootView;
    }

    public void initViews() {
        listview = (StickyListHeadersListView) rootView.findViewById(R.id.list);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.refresher);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The first load happens here because setMenuVisibility skips refreshing until listview is
        // set.
        refresh();
    }

    public void refresh() {
        // A fresh list and a null adapter on each call, so the branch below always builds a new
        // adapter around the new list rather than notifying an old one.
        historyList = new ArrayList<History>();
        adapter = null;
        showLoader("Loading", "Please wait...");

        RealmResults<zw.co.zol.database.History> realmResults = MyApplication.realm.where(zw.co.zol.database.History.class).findAll();
        int size = realmResults.size();

        // Walks the Realm results from last to first, so the list holds records in reverse of
        // stored order; each field is copied into a plain History, so the adapter holds no Realm
        // objects.
        for (int i = size - 1; i >= 0; i--) {
            History history = new History();
            history.name = realmResults.get(i).getName();
            history.phone_number = realmResults.get(i).getPhone_number();
            history.photo = realmResults.get(i).getPhoto();
            history.date = realmResults.get(i).getDate();
            history.call_length = realmResults.get(i).getCall_length();
            history.incoming_call = realmResults.get(i).getIncoming_call();
            historyList.add(history);
        }

        refreshComplete();
        hideLoader();

        // With no records, the list is hidden and the empty-history message is shown instead.
        if (size > 0) {
            listview.setVisibility(View.VISIBLE);

            if (adapter == null) {
                adapter = new HistoryAdapter(getActivity(), historyList, getActivity());
                listview.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                listview.setAdapter(adapter);
            }
        } else {
            showFeedbackNoTitle(R.drawable.history_time, "You have not made or received any calls.");
            listview.setVisibility(View.GONE);
        }
    }

    public void confirmDelete() {
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Clear History");
        alertDialogBuilder.setMessage("Are you sure you want to clear your history? Note: this only clears the history on your device.");
        alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteHistory();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        // Dismisses any dialog still open from an earlier tap, so two confirmations never stack.
        if (alertDialog != null) alertDialog.dismiss();
        alertDialog = alertDialogBuilder.create();

        // Showing a dialog on a finishing activity can fail, so the dialog is skipped in that
        // case.
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    public void deleteHistory() {
        RealmResults<zw.co.zol.database.History> realmResults = MyApplication.realm.where(zw.co.zol.database.History.class).findAll();
        // Realm only allows deletes inside a write transaction; the commit completes before
        // refresh queries again, so the list comes back empty.
        MyApplication.realm.beginTransaction();
        realmResults.deleteAllFromRealm();
        MyApplication.realm.commitTransaction();
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_clear_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.delete:
                confirmDelete();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager keeps neighbouring pages resumed, so onResume is called by hand when this page
        // becomes visible in order to set the title again.
        if (isVisibleToUser) {
            if (isResumed()) {
                onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips setting the title while the page is resumed but off screen, so it does not
        // overwrite the title of the page actually showing.
        if (!getUserVisibleHint()) {
            return;
        }
        ((MainActivity) getActivity()).setActionBarTitle("History");
    }

    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        // Keeps the host in the mActivity field inherited from BaseFragment.
        this.mActivity = mActivity;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // The pager turns menu visibility on for the current page, so history is reloaded each
        // time this page is selected, picking up calls made since the last load.
        super.setMenuVisibility(menuVisible);
        // Before onCreateView there is nothing to refresh; initViews refreshes then.
        if (menuVisible && listview != null) {
            refresh();
        }
    }
}
