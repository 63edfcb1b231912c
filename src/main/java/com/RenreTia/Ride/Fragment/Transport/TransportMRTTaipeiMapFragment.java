/*
 * Shows the Taipei metro map as a zoomable layout. It sets the map title and back action before
 * inflating, then binds the zoom in onActivityCreated.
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

public class TransportMRTTaipeiMapFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBar();
        View view = inflater.inflate(R.layout.fragment_transport_mrt_taipei_map, container, false);
        return view;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.mrt_map));
        mActivity.setBack(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setZoomView();
    }

    /**
     * Same lookup as the other map screens: groupView and taipei_layout are found through the
     * activity once the fragment view exists, then passed to GestureZoomView.bind with
     * setFullGroup(true).
     */
    private void setZoomView() {
        ConstraintLayout contentView = mActivity.findViewById(R.id.groupView);
        ConstraintLayout layout = mActivity.findViewById(R.id.taipei_layout);

        GestureZoomView viewBort = GestureZoomView.bind(mActivity, contentView, layout);
        viewBort.setFullGroup(true);
    }
}
