/*
 * Sizes a ListView to the total height of its rows so that it can sit inside a scrolling parent
 * without scrolling itself. setHeight asks the adapter for a fresh view for every row, with no
 * recycled view, and measures each one through measure. It then adds the dividers and vertical
 * padding and writes the sum into the list's layout params. The height reflects the adapter only
 * as it is at the moment of the call.
 */
package com.RenreTia.Ride.Tools.Transport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sets a list's height to the sum of its rows, so that the whole list shows inside a scrolling
 * parent. For an ExpandableListView the children of expanded groups count too.
 */
public class ListViewHeightBasedOnChildren {
    public static void setHeight(ListView listView) {
        // The rows are capped at the list's current width, so wrapping text gets its real height.
        // Before the first layout getWidth is 0, so rows are measured at their natural width,
        // which can differ from the width they get later.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        int rows = 0;
        if (listView instanceof ExpandableListView) {
            ExpandableListView expandableListView = (ExpandableListView) listView;
            ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
            if (adapter == null) return;
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                // Every group row counts, expanded or not, but only expanded groups add their
                // children. isLastChild is true for the final child, so an adapter that draws its
                // last row differently is measured with that row.
                height += measure(adapter.getGroupView(i, expandableListView.isGroupExpanded(i), null, listView), widthSpec);
                rows++;
                if (expandableListView.isGroupExpanded(i)) {
                    for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                        height += measure(adapter.getChildView(i, j, j == adapter.getChildrenCount(i) - 1, null, listView), widthSpec);
                        rows++;
                    }
                }
            }
        } else {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) return;
            for (int i = 0; i < adapter.getCount(); i++) {
                height += measure(adapter.getView(i, null, listView), widthSpec);
                rows++;
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A list with no layout params yet (not attached to a parent) keeps its height untouched.
        if (params == null) return;
        // n rows have n - 1 dividers. For example, 5 rows of 100 px with 2 px dividers and 8 px
        // top and bottom padding give 500 + 8 + 16 = 524. The max keeps an empty list at its
        // padding alone.
        params.height = height + listView.getDividerHeight() * Math.max(0, rows - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    private static int measure(View view, int widthSpec) {
        if (view == null) return 0;
        // Gives a row inflated without layout params the full-width, content-height params a list
        // row would get.
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The height is unspecified, so each row reports the full height of its content.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }
}
