/*
 * Shows the Kaohsiung metro map as a zoomable layout. When opened with isBike true, it reveals a
 * message block, swaps in the bike information background, and resets the action bar instead of
 * setting the map title. Zoom handling is attached in onActivityCreated, after the view exists.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.Fragment.BaseFragment;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GestureZoomView;

public class TransportMRTKaohsiungMapFragment extends BaseFragment {
    private boolean isBike = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transport_mrt_kaohsiung_map, container, false);
        // Without arguments, or with isBike false, the plain map and its title are shown.
        if (getArguments() != null) {
            isBike = getArguments().getBoolean("isBike", false);
            if (isBike) {
                view.findViewById(R.id.ll_message).setVisibility(View.VISIBLE);
                view.findViewById(R.id.kaohsiung_layout).setBackgroundResource(R.drawable.mrt_kaohsiung_bike_info);
            }
        }
        setActionBar();

        return view;
    }

    private void setActionBar() {
        if (isBike) {
            mActivity.resetActionBar();
        } else {
            mActivity.setTitle(getString(R.string.mrt_map));
        }
        mActivity.setBack(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setZoomView();
    }

    /**
     * Both layouts are found through the activity rather than through the fragment view, so this
     * runs after onCreateView has returned. The outer group and the map layout go to
     * GestureZoomView.bind, and setFullGroup(true) is set on the result.
     */
    private void setZoomView() {
        ConstraintLayout contentView = mActivity.findViewById(R.id.groupView);
        ConstraintLayout layout = mActivity.findViewById(R.id.kaohsiung_layout);

        GestureZoomView viewBort = GestureZoomView.bind(mActivity, contentView, layout);
        viewBort.setFullGroup(true);
    }
}
