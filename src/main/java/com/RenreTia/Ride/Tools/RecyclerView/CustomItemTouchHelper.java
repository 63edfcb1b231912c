/*
 * Builds an ItemTouchHelper around a new ItemTouchHelperCallBack made from the given listener. It
 * forwards the drag, swipe and last-item lock switches to that callback, so they can change after
 * attaching.
 */
package com.RenreTia.Ride.Tools.RecyclerView;

public class CustomItemTouchHelper extends DefaultItemTouchHelper {

    private ItemTouchHelperCallBack itemTouchHelperCallBack;

    public CustomItemTouchHelper(ItemTouchHelperCallBack.OnItemTouchCallbackListener itemTouchCallbackListener) {
        super(new ItemTouchHelperCallBack(itemTouchCallbackListener));
        // The cast holds because the superclass returns exactly the callback passed to its
        // constructor; the typed reference lets the setters reach it.
        itemTouchHelperCallBack = (ItemTouchHelperCallBack) getCallback();
    }

    public void setDragEnable(boolean canDrag) {
        itemTouchHelperCallBack.setDragEnable(canDrag);
    }

    public void setSwipeEnable(boolean canSwipe) {
        itemTouchHelperCallBack.setSwipeEnable(canSwipe);
    }

    /**
     * 设置最后一个item是否锁定不可拖动  other item还可拖动
     */
    public void setLastItemDragLocked(boolean locked) {
        itemTouchHelperCallBack.setLastItemDragLocked(locked);
    }
}
