/*
 * Keeps its own reference to the callback handed to ItemTouchHelper, so subclasses can read it
 * back through getCallback.
 */
package com.RenreTia.Ride.Tools.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

public class DefaultItemTouchHelper extends ItemTouchHelper {

    private ItemTouchHelper.Callback mCallback;

    public DefaultItemTouchHelper(ItemTouchHelper.Callback callback) {
        super(callback);
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }
}
