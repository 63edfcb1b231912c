package com.RenreTia.Ride.Fragment.Transport;

import android.content.Intent;
import android.os.Bundle;

import com.RenreTia.Ride.Activity.StationMapActivity;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTRouteDesignAdapter;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.StationMetro.Station;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;

/**
 * Listener for the MRT route design list. Every callback reads fragment.stepArray at step_num, so
 * step_num must be a valid index or get throws.
 */
class TransportRouteSearchFragment$1 implements TransportMRTRouteDesignAdapter.AdapterListener {

    final TransportRouteSearchFragment fragment;

    TransportRouteSearchFragment$1(TransportRouteSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only transit steps open the station detail. isCall is set before the call, so repeated taps
     * start no second request while it stays true; nothing here clears it.
     */
    public void showDialog(int step_num) {
        if (((Step) this.fragment.stepArray.get(step_num)).transit_details != null && !this.fragment.isCall) {
            this.fragment.isCall = true;
            this.fragment.doStationMetroDetail(step_num);
        }
    }

    /**
     * Opens StationMapActivity for the station at the tapped end of a step. If no station in
     * stationArrayList matches, nothing happens.
     */
    public void onClick(boolean isStartPoint, int step_num) {
        int i;
        Bundle bundle;
        // Walking steps are matched by comparing the route's start or end address with each
        // station's Chinese name, without reading transit_details.
        if (((Step) this.fragment.stepArray.get(step_num)).travel_mode.equals("WALKING")) {
            for (i = 0; i < this.fragment.stationArrayList.size(); i++) {
                String str;
                TransportRouteSearchFragment owner;
                if (isStartPoint) {
                    str = this.fragment.startPoint.address;
                } else {
                    str = this.fragment.endPoint.address;
                }
                if (((Station) this.fragment.stationArrayList.get(i)).name.Zh_tw.equals(str)) {
                    Intent intent = new Intent(this.fragment.mActivity, StationMapActivity.class);
                    // 131072 is Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing
                    // StationMapActivity forward instead of stacking a new one.
                    intent.addFlags(131072);
                    bundle = new Bundle();
                    bundle.putString("stationID", ((Station) this.fragment.stationArrayList.get(i)).stationID);
                    owner = this.fragment;
                    String str2 = "lineID";
                    if (isStartPoint) {
                        str = owner.startLineID;
                    } else {
                        str = owner.endLineID;
                    }
                    bundle.putString(str2, str);
                    bundle.putString("stationName", ((Station) this.fragment.stationArrayList.get(i)).name.Zh_tw);
                    bundle.putString("stationNameEn", ((Station) this.fragment.stationArrayList.get(i)).name.En);
                    bundle.putString("address", ((Station) this.fragment.stationArrayList.get(i)).address);
                    bundle.putInt("region", ((Station) this.fragment.stationArrayList.get(i)).region);
                    bundle.putDouble("Lat", ((Station) this.fragment.stationArrayList.get(i)).position.lat);
                    bundle.putDouble("Lng", ((Station) this.fragment.stationArrayList.get(i)).position.lng);
                    intent.putExtras(bundle);
                    // The result comes back to the fragment with request code 100.
                    this.fragment.startActivityForResult(intent, 100);
                    // The first station with a matching name wins; later ones are ignored.
                    return;
                }
            }
            return;
        }
        // A non-walking step is assumed to have transit_details and a line; a null in either
        // throws here.
        String lineID = MetroBackgroundSelect.getLineID(PTXArray.getMetroLineName(((Step) this.fragment.stepArray.get(step_num)).transit_details.line.short_name));
        String stationName = isStartPoint ? ((Step) this.fragment.stepArray.get(step_num)).transit_details.departure_stop.name : ((Step) this.fragment.stepArray.get(step_num)).transit_details.arrival_stop.name;
        for (i = 0; i < this.fragment.stationArrayList.size(); i++) {
            // Both the line and the name must match, because a transfer station appears once per
            // line in the list.
            if (((Station) this.fragment.stationArrayList.get(i)).lineID.equals(lineID) && ((Station) this.fragment.stationArrayList.get(i)).name.Zh_tw.equals(stationName)) {
                boolean isTransfer = false;
                String headsign = ((Step) this.fragment.stepArray.get(step_num)).transit_details.headsign;
                // Toward Luzhou/Huilong: flag when the arrival stop is an "O" station numbered 12 or lower
                if (isStartPoint && (headsign.equals("蘆洲站") || headsign.equals("Luzhou") || headsign.equals("迴龍站") || headsign.equals("Huilong"))) {
                    Step step = (Step) this.fragment.stepArray.get(step_num);
                    int num = 0;
                    while (true) {
                        if (num >= this.fragment.stationArrayList.size()) {
                            break;
                        } else if (((Station) this.fragment.stationArrayList.get(num)).name.Zh_tw.equals(step.transit_details.arrival_stop.name) && ((Station) this.fragment.stationArrayList.get(num)).stationID.contains("O") && Integer.parseInt(((Station) this.fragment.stationArrayList.get(num)).stationID.substring(((Station) this.fragment.stationArrayList.get(num)).stationID.indexOf("O") + 1, ((Station) this.fragment.stationArrayList.get(num)).stationID.indexOf("O") + 3)) <= 12) {
                            isTransfer = true;
                            break;
                        } else {
                            num++;
                        }
                    }
                }
                Intent intent2 = new Intent(this.fragment.mActivity, StationMapActivity.class);
                intent2.addFlags(131072);
                bundle = new Bundle();
                bundle.putString("stationID", ((Station) this.fragment.stationArrayList.get(i)).stationID);
                // These two branch lines send fixed line IDs instead of the one from
                // MetroBackgroundSelect.
                if (((Step) this.fragment.stepArray.get(step_num)).transit_details.line.short_name.equals("小碧潭支線")) {
                    bundle.putString("lineID", "G03A");
                } else if (((Step) this.fragment.stepArray.get(step_num)).transit_details.line.short_name.equals("新北投支線")) {
                    bundle.putString("lineID", "R22A");
                } else {
                    bundle.putString("lineID", lineID);
                }
                bundle.putString("stationName", ((Station) this.fragment.stationArrayList.get(i)).name.Zh_tw);
                bundle.putString("stationNameEn", ((Station) this.fragment.stationArrayList.get(i)).name.En);
                bundle.putString("address", ((Station) this.fragment.stationArrayList.get(i)).address);
                bundle.putInt("region", ((Station) this.fragment.stationArrayList.get(i)).region);
                bundle.putDouble("Lat", ((Station) this.fragment.stationArrayList.get(i)).position.lat);
                bundle.putDouble("Lng", ((Station) this.fragment.stationArrayList.get(i)).position.lng);
                // headSign and isTwoLine are sent only for the departure stop. A tap on the
                // arrival stop passes neither.
                if (isStartPoint) {
                    bundle.putString("headSign", headsign);
                    bundle.putBoolean("isTwoLine", isTransfer);
                }
                intent2.putExtras(bundle);
                this.fragment.startActivityForResult(intent2, 100);
                return;
            }
        }
    }
}
