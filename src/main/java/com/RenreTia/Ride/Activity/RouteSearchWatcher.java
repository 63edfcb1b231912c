/*
 * Filters bus routes as the user types in the activity's search box. On each text change it clears
 * the activity's header and child lists. It then queries the routeBus table for routes whose
 * Chinese name, English name, description or operators contain the text, and passes the matches to
 * the activity grouped by region. Finally it refreshes the adapter, jumps to the top and resizes
 * the expandable list to fit its children.
 */
package com.RenreTia.Ride.Activity;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.RenreTia.Ride.DataType.RouteBus.Route;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.Transport.ListViewHeightBasedOnChildren;

import java.util.ArrayList;
import java.util.List;

class RouteSearchWatcher implements TextWatcher {
    final BusMapActivity activity;

    RouteSearchWatcher(BusMapActivity busMapActivity) {
        activity = busMapActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.img_delete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        activity.listHeader.clear();
        activity.routeChild.clear();
        String text = s.toString();
        // Single quotes are removed because the text is placed inside quoted LIKE patterns; for
        // example, "O'Neil" is searched as "ONeil".
        if (s.toString().contains("'"))
            text = s.toString().replaceAll("'", "");
        String str = "SELECT routeID, name_Zh_tw, name_En, description, region, operators FROM routeBus WHERE " +
                "name_Zh_tw LIKE '%" + text + "%' OR " +
                "description LIKE '%" + text + "%' OR " +
                "operators LIKE '%" + text + "%' OR " +
                "name_En LIKE '%" + text + "%'";
        // Try-with-resources closes the cursor on every path, including when there are no rows.
        try (Cursor rs = DataManager.getInstance().getSQLiteDatabase().rawQuery(str, null)) {
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                // Routes are grouped by consecutive region values, and a group is passed on
                // whenever the region changes. Because the query has no ORDER BY, regions 1,1,2,1
                // produce three setRouteChild calls: region 1 with two routes, then region 2, then
                // region 1 again.
                int beforeRegion = 0;
                List<Route> list = new ArrayList<>();
                do {
                    if (beforeRegion != rs.getInt(4)) {
                        if (list.size() > 0) {
                            activity.setRouteChild(list, beforeRegion, text);
                            list = new ArrayList<>();
                        }
                        beforeRegion = rs.getInt(4);
                    }
                    Route route = new Route();
                    route.routeID = rs.getString(0);
                    // A non-empty operators value is appended in parentheses to the Chinese name,
                    // so name "307" with operator "X" becomes "307(X)".
                    if (rs.getString(5).equals("")) {
                        route.name.Zh_tw = rs.getString(1);
                    } else {
                        route.name.Zh_tw = rs.getString(1) + "(" + rs.getString(5) + ")";
                    }
                    route.name.En = rs.getString(2);
                    route.description = rs.getString(3);
                    route.region = rs.getInt(4);
                    list.add(route);
                } while (rs.moveToNext());
                // The last group never meets a region change inside the loop, so it is passed on
                // here.
                if (list.size() > 0) {
                    activity.setRouteChild(list, beforeRegion, text);
                }
            }
        }

        activity.busRouteSearchAdapter.notifyDataSetChanged();
        activity.expandableListView.setSelectionAfterHeaderView();

        // The height is recomputed after the data change so that the list shows all of its rows.
        ListViewHeightBasedOnChildren.setHeight(activity.expandableListView);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
