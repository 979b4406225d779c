/*
 * Binds the codec rows from Codecs to list_item views for the drag list. Each name gets a data-use
 * hint, and each pair's first value serves as its stable id. The view holder passes the grab
 * handle id to the library holder, so dragging starts from that view; clicks do nothing and long
 * clicks are consumed.
 */
package zw.co.zol.settings;

import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import zw.co.zol.zolphone.R;

public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;

    public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        super(dragOnLongPress);
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        // Stable ids come from getItemId, so every pair's first value must be unique in the list.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        // Names outside the five known codecs are shown without a hint. The tag gets the labelled
        // text, not the bare name.
        if(text.equals("G729")){
            text = text + " (very low data)";
        } else if (text.equals("G722")){
            text = text + " (medium data)";
        } else if (text.equals("GSM")){
            text = text + " (low data)";
        } else if (text.equals("PCMA")){
            text = text + " (high data)";
        } else if (text.equals("PCMU")){
            text = text + " (high data)";
        }
        holder.mText.setText(text);
        holder.itemView.setTag(text);
    }

    @Override
    public long getItemId(int position) {
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView mText;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId);
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click so nothing else reacts to it.
            return true;
        }
    }

}
