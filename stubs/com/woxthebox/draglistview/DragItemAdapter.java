// Stand-in for com.woxthebox.draglistview.DragItemAdapter (a drag-reorder list library not
// served here): a RecyclerView adapter over mItemList whose rows start a drag from their grab
// handle, or on a long press.
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mItemList;
    private final boolean mDragOnLongPress;
    DragListView mDragListView;

    public DragItemAdapter(boolean dragOnLongPress) {
        mDragOnLongPress = dragOnLongPress;
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.mAdapter = this;
    }

    void moveItem(int fromPosition, int toPosition) {
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        DragItemAdapter<?, ?> mAdapter;

        /**
         * The library's holder takes dragOnLongPress as a third constructor argument. This one
         * reads the mode from its adapter instead, which onBindViewHolder sets, so until a row is
         * bound, neither a touch on the handle nor a long press starts a drag.
         */
        public ViewHolder(final View itemView, int handleResId) {
            super(itemView);
            View grabView = itemView.findViewById(handleResId);
            if (grabView == null) {
                grabView = itemView;
            }
            grabView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mAdapter != null && !mAdapter.mDragOnLongPress) {
                        return startDrag();
                    }
                    return false;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mAdapter != null && mAdapter.mDragOnLongPress) {
                        return startDrag();
                    }
                    return onItemLongClicked(view);
                }
            });
        }

        private boolean startDrag() {
            if (mAdapter.mDragListView == null) {
                return false;
            }
            mAdapter.mDragListView.startDrag(this);
            return true;
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
