/*
 * Implements the ItemTouchHelper callback that decides, for each view holder, which drag and swipe
 * directions apply, based on the layout manager. It reports moves, swipes and the end of each
 * interaction to an optional listener, using adapter positions. Long-press drag and swipe start
 * disabled and are turned on by the setters, read back through isLongPressDragEnabled and
 * isItemViewSwipeEnabled. An optional lock stops the last item of a linear list from moving.
 */
package com.RenreTia.Ride.Tools.RecyclerView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchHelperCallBack extends ItemTouchHelper.Callback {

    /**
     * May be null; every callback below checks it first and then does nothing, and onMove reports
     * no move.
     */
    private OnItemTouchCallbackListener onItemTouchCallbackListener;
    /**
     * 拖动标记
     */
    private boolean isDrag = false;
    /**
     * 滑动标记
     */
    private boolean isSwipe = false;
    /**
     * 最后一项item是否锁定不可拖拽  默认否
     */
    private boolean isLocked = false;

    public ItemTouchHelperCallBack(OnItemTouchCallbackListener onItemTouchCallbackListener) {
        this.onItemTouchCallbackListener = onItemTouchCallbackListener;
    }

    public void setOnItemTouchCallbackListener(OnItemTouchCallbackListener onItemTouchCallbackListener) {
        this.onItemTouchCallbackListener = onItemTouchCallbackListener;
    }

    public void setDragEnable(boolean canDrag) {
        isDrag = canDrag;
    }

    public void setSwipeEnable(boolean canSwipe) {
        isSwipe = canSwipe;
    }

    public void setLastItemDragLocked(boolean locked) {
        isLocked = locked;
    }

    /**
     * The positions passed in are adapter positions taken from the view holders at the time of the
     * event.
     */
    public interface OnItemTouchCallbackListener {
        /**
         * 当Item被滑动的时候被调用
         *
         * @param adapterPosition item的位置
         */
        void onSwiped(int adapterPosition);

        /**
         * 当Item被拖动的时候被调用
         *
         * @param srcPosition    拖动的item的位置
         * @param targetPosition 目标位置
         * @return 是否将item移动到了目标位置上
         */
        boolean onMove(int srcPosition, int targetPosition);

        /**
         * Called from clearView once a drag or swipe interaction ends, with the holder's adapter
         * position at that point.
         */
        void onMoveFinish(int position);
    }

    //是否可以拖动
    @Override
    public boolean isLongPressDragEnabled() {
        // When false, long-press never starts a drag, even though getMovementFlags still grants
        // drag directions.
        return isDrag;
    }

    //是否可以滑动  (侧滑删除)
    @Override
    public boolean isItemViewSwipeEnabled() {
        return isSwipe;
    }

    /**
     * 设置Item的移动方向flag
     * 这里面的判断其实就是用来区分grid和list两种不同的布局
     *
     * @see LinearLayoutManager
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // GridLayoutManager must be tested first, since it is also a LinearLayoutManager; because
        // of this order the last-item lock never applies to grids.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // 网格
        if (manager instanceof GridLayoutManager) {
            //拖拽标志
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            // 不支持侧滑
            int swipeFlags = 0;
            // Grids drag in all four directions and never swipe.
            return makeMovementFlags(dragFlags, swipeFlags);
        } else if (manager instanceof LinearLayoutManager) {
            int dragFlags, swipeFlags;
            int orientation = ((LinearLayoutManager) manager).getOrientation();
            // A vertical list drags up and down and swipes sideways; a horizontal list swaps the
            // two.
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else {
                dragFlags = 0;
                swipeFlags = 0;
            }

            //最后一个item不可拖拽 其余的item可拖拽
            if (isLocked && recyclerView.getAdapter() != null
                    && viewHolder.getAdapterPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                //只设置空闲状态的方向 不允许拖拽和侧滑
                return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            // Reached unless the lock applies. With the lock on and five items, the holder at
            // position 4 instead gets directions only for the idle state, so it can be neither
            // dragged nor swiped, while positions 0 to 3 keep these flags.
            return makeMovementFlags(dragFlags, swipeFlags);
        }
        // Any other layout manager, or none, gets no movement at all.
        return 0;
    }

    /**
     * 当Item被拖动的时候，回调此方法
     *
     * @param srcPosition    拖动的item的position
     * @param targetPosition 目标位置
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcPosition, RecyclerView.ViewHolder targetPosition) {
        if (onItemTouchCallbackListener != null) {
            // The listener's answer tells ItemTouchHelper whether the item really moved; without a
            // listener nothing moves.
            return onItemTouchCallbackListener.onMove(srcPosition.getAdapterPosition(), targetPosition.getAdapterPosition());
        }
        return false;
    }

    /**
     * 当Item被滑动的时候，回调此方法
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (onItemTouchCallbackListener != null) {
            onItemTouchCallbackListener.onSwiped(viewHolder.getAdapterPosition());
        }
    }

    //释放拖动或者撒手后
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (onItemTouchCallbackListener != null) {
            // super runs first, so the view's drag or swipe offsets are reset before the listener
            // learns the interaction has ended.
            onItemTouchCallbackListener.onMoveFinish(viewHolder.getAdapterPosition());
        }
    }

}
