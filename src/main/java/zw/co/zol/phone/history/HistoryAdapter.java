/*
 * Binds call-history records to rows of a sticky-header list, grouping the rows under one header
 * per calendar day taken from the first ten characters of each record's date. getView fills a
 * recycled row from historyList by position. Tapping a row hands that record's number to
 * MyApplication statics and switches the shared tab layout and pager to page 2. getHeaderId and
 * getHeaderView read the same date prefix, so rows with equal ids share one header. The list
 * passed in is read live, so callers must notify or rebuild the adapter after changing it.
 */
package zw.co.zol.phone.history;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import zw.co.zol.c2.android.Utils;
import zw.co.zol.dao.History;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Backs every count, item and binding; it is held by reference rather than copied, so the
     * caller's edits show once the adapter is notified.
     */
    private List<History> historyList = null;
    private ArrayList<History> arraylist = null;
    String headerId, objectID;
    Activity activity;

    public HistoryAdapter(Context context, List<History> historyList, Activity activity) {
        this.context = context;
        this.historyList = historyList;
        this.activity = activity;
        inflater = LayoutInflater.from(context);

        // A separate snapshot of the list's contents at construction time; later changes to
        // historyList do not reach it.
        this.arraylist = new ArrayList<History>();
        this.arraylist.addAll(this.historyList);
    }


    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // holder stored in its tag, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_history, null);
            holder.name = ((TextView) convertView.findViewById(R.id.name));
            holder.date = ((TextView) convertView.findViewById(R.id.date));
            holder.call_length = ((TextView) convertView.findViewById(R.id.call_length));
            holder.profile_pic = ((ImageView) convertView.findViewById(R.id.profile_pic));
            holder.call_type_imageview = ((ImageView) convertView.findViewById(R.id.call_type_icon));
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set the results into TextViews

        if (!historyList.get(position).name.isEmpty()) {
            // An empty name falls back to the phone number; name must not be null, since isEmpty
            // is called on it.
            holder.name.setText(historyList.get(position).name);
        } else {
            holder.name.setText(historyList.get(position).phone_number);
        }

        holder.date.setText(Utils.customtimeAgo(historyList.get(position).date));
        holder.call_length.setText(historyList.get(position).call_length);

        // photo must not be null. An empty photo skips the Picasso load and shows the default
        // picture, not the one a recycled row had.
        if (!historyList.get(position).photo.isEmpty()) {
            Picasso.with(context)
                    .load(historyList.get(position).photo)
                    .placeholder(R.drawable.profile_pic)
                    .into(holder.profile_pic);
        } else {
            Picasso.with(context).cancelRequest(holder.profile_pic);
            holder.profile_pic.setImageResource(R.drawable.profile_pic);
        }

        // Outgoing calls get the outgoing icon, while incoming ones clear it explicitly so a
        // recycled row never keeps the icon from its previous record.
        if (!historyList.get(position).incoming_call) {
            holder.call_type_imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.outgoing_call));
        } else {
            holder.call_type_imageview.setImageDrawable(null);
        }

        // A new listener is set on each bind so that a tap uses this row's position, not the
        // position the recycled view was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(2, position);
            }
        });

        return convertView;
    }

    public class ViewHolder {
        TextView name, date, call_length;
        ImageView profile_pic, call_type_imageview;
    }

    /**
     * Sets callNow and callNumber on MyApplication before moving the tabs and pager to page, so
     * both statics are already set when that page is shown; pos must be a valid index into
     * historyList.
     */
    public void selectPage(int page, int pos) {
        MyApplication.callNow = true;
        MyApplication.callNumber = historyList.get(pos).phone_number;
        MyApplication.tabLayout.setScrollPosition(page, 0f, true);
        MyApplication.viewPager.setCurrentItem(page);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.row_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        headerId = historyList.get(position).date.substring(0, 10).replace("-", "");
        holder.text.setText(convertFriendlyDate(historyList.get(position).date));

        return convertView;
    }

    class HeaderViewHolder {
        TextView text;
    }

    @Override
    public long getHeaderId(int position) {
        // Takes the date's first ten characters and strips the dashes, so a date starting
        // YYYY-MM-DD becomes the number YYYYMMDD and all calls on one day share a header. The date
        // must have at least ten characters that leave only digits, or substring or parseLong
        // throws.
        headerId = historyList.get(position).date.substring(0, 10).replace("-", "");
        return Long.parseLong(headerId);
    }

    /**
     * Parses the stored date string with Utils and reformats it for the header label.
     */
    public String convertFriendlyDate(String dateString) {
        return Utils.formatDateAsFriendlyDateMonthString(Utils.formatStringAsDate(dateString));
    }
}
