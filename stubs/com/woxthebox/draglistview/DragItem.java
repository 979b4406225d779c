// Stand-in for com.woxthebox.draglistview.DragItem (a drag-reorder list library not served
// here): the floating view shown in place of the row being dragged.
package com.woxthebox.draglistview;

import android.content.Context;
import android.view.View;

public class DragItem {

    private final View mDragView;

    public DragItem(Context context, int layoutId) {
        mDragView = View.inflate(context, layoutId, null);
    }

    /**
     * Fills dragView from the row the drag started on.
     */
    public void onBindDragView(View clickedView, View dragView) {
    }

    View getDragItemView() {
        return mDragView;
    }
}
