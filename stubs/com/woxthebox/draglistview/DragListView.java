// Stand-in for com.woxthebox.draglistview.DragListView (a drag-reorder list library not served
// here): a RecyclerView whose rows are dragged by an ItemTouchHelper. A drop moves the item in
// the adapter's list, and the listener hears where the drag started and ended.
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {

    /**
     * The library's listener also has onItemDragging(position, x, y), called as the row moves.
     * This one hears only where a drag starts and where it ends.
     */
    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mItemTouchHelper;
    private DragListListener mDragListListener;
    private DragItem mDragItem;
    private boolean mCanDragHorizontally = true;
    private int mDragStartPosition;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                if (mCanDragHorizontally) {
                    dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                ((DragItemAdapter<?, ?>) recyclerView.getAdapter()).moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
                    return;
                }
                mDragStartPosition = viewHolder.getAdapterPosition();
                if (mDragItem != null) {
                    View dragView = mDragItem.getDragItemView();
                    mDragItem.onBindDragView(viewHolder.itemView, dragView);
                    addView(dragView, new LayoutParams(viewHolder.itemView.getWidth(), viewHolder.itemView.getHeight()));
                    viewHolder.itemView.setAlpha(0);
                }
                if (mDragListListener != null) {
                    mDragListListener.onItemDragStarted(mDragStartPosition);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                if (mDragItem != null && mDragItem.getDragItemView().getParent() == DragListView.this) {
                    mDragItem.getDragItemView().setX(mRecyclerView.getX() + viewHolder.itemView.getX());
                    mDragItem.getDragItemView().setY(mRecyclerView.getY() + viewHolder.itemView.getY());
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setAlpha(1);
                if (mDragItem != null) {
                    removeView(mDragItem.getDragItemView());
                }
                if (mDragListListener != null) {
                    mDragListListener.onItemDragEnded(mDragStartPosition, viewHolder.getAdapterPosition());
                }
            }
        });
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    void startDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        adapter.mDragListView = this;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    /**
     * With null, this stub shows no floating view and the row itself is dragged. The library
     * instead puts its own default DragItem in place.
     */
    public void setCustomDragItem(DragItem dragItem) {
        mDragItem = dragItem;
    }
}
