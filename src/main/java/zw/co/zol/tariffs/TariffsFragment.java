/*
 * Fetches the tariff list from the recharge API and shows each entry as a row with its name,
 * description and a dollar-prefixed amount. refresh runs once when the view is built and again on
 * each swipe-down; it shows a loader and hands this fragment to RECHARGE_API as the callback. The
 * reply arrives in taskSuccess, or any failure in taskError, and both clear the loader and the
 * swipe spinner. onAttach reports the section number to MainActivity and keeps the activity that
 * the row adapter is built with.
 */
package zw.co.zol.tariffs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zw.co.zol.c2.android.AsyncResponse;
import zw.co.zol.dao.ServiceItem;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.R;

/**
 * A drawer section listing the call rates the API serves, with swipe-to-refresh.
 */
public class TariffsFragment extends BaseFragment implements AsyncResponse {

    /**
     * Key under which newInstance stores the drawer position and onAttach reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Replaced by a new list on every successful reply, so a refresh swaps the rows rather than
     * appending to them.
     */
    private List<ServiceItem> tariffsList;

    /**
     * The section number goes into the arguments bundle, so onAttach finds it only when the
     * fragment was built here.
     */
    public static TariffsFragment newInstance(int sectionNumber) {
        TariffsFragment fragment = new TariffsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_tariffs, container, false);
        initViews();
        return rootView;
    }

    /**
     * Wires the swipe listener and starts the first load, so each time the view is rebuilt the
     * tariffs are fetched again.
     */
    public void initViews() {
        listview = (ListView) rootView.findViewById(R.id.list);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.refresher);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refresh();
    }

    public void refresh() {
        // The loader stays up until taskSuccess or taskError hides it.
        showLoader("Loading", "Please wait...");
        // The request carries no parameters, so an empty map is passed.
        RECHARGE_API("gettariffs", new HashMap<String, String>(), this);
    }

    /**
     * The tariffs come as an array in "result", so RECHARGE_API passes the whole reply.
     */
    @Override
    public void taskSuccess(JSONObject json) {
        tariffsList = new ArrayList<ServiceItem>();
        try {
            // getJSONArray throws when "result" is missing or is not an array, and that lands in
            // the catch below.
            JSONArray result = json.getJSONArray("result");
            for (int i = 0; i < result.length(); i++) {
                tariffsList.add(new ServiceItem(result.optJSONObject(i)));
            }
        } catch (Exception e) {
            // The exception text becomes the feedback message; the return skips the success path
            // because taskError already hides the loader and the spinner.
            taskError(e.toString());
            return;
        }

        hideLoader();
        refreshComplete();

        // An empty array is a success with nothing to show, so the list is hidden and a "No
        // tariffs found." notice is shown in its place.
        if (tariffsList.size() > 0) {
            listview.setVisibility(View.VISIBLE);
            listview.setAdapter(new TariffsAdapter(tariffsList));
        } else {
            listview.setVisibility(View.GONE);
            showFeedbackNoTitle(R.drawable.star, "No tariffs found.");
        }
    }

    @Override
    public void taskError(String error) {
        hideLoader();
        refreshComplete();
        // The list is hidden so rows from an earlier successful load do not stay next to the
        // error.
        listview.setVisibility(View.GONE);
        showFeedbackNoTitle(R.drawable.invalid_pin, error);
    }

    @Override
    public void taskProgress(int progress) {
    }

    /**
     * Binds one ServiceItem to each row_tariff view.
     */
    class TariffsAdapter extends ArrayAdapter<ServiceItem> {

        public TariffsAdapter(List<ServiceItem> tariffs) {
            // mActivity is assigned in onAttach, which runs before onCreateView, so it is set by
            // the time taskSuccess builds this adapter.
            super(mActivity, R.layout.row_tariff, tariffs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and the three texts are overwritten below for the new
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_tariff, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).name);
            ((TextView) convertView.findViewById(R.id.description)).setText(getItem(position).description);
            ((TextView) convertView.findViewById(R.id.amount)).setText("$" + getItem(position).amount);
            return convertView;
        }
    }

    @Override
    public void onAttach(Activity mActivity) {
        // The host must be MainActivity or the cast throws, and the fragment must come from
        // newInstance or getArguments is null.
        super.onAttach(mActivity);
        ((MainActivity) mActivity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        this.mActivity = mActivity;
    }
}
