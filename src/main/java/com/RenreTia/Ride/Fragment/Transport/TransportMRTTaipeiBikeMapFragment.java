/*
 * Shows the Taipei metro bike map as a zoomable layout. It makes no title or back calls of its own
 * and only inflates its view and binds the zoom afterwards.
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

public class TransportMRTTaipeiBikeMapFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transport_mrt_taipei_bike_map, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setZoomView();
    }

    /**
     * Views are looked up through the activity, so this waits for onActivityCreated, when the view
     * inflated in onCreateView is in place. groupView and taipei_bike_layout then go to
     * GestureZoomView.bind with setFullGroup(true).
     */
    private void setZoomView() {
        ConstraintLayout contentView = mActivity.findViewById(R.id.groupView);
        ConstraintLayout layout = mActivity.findViewById(R.id.taipei_bike_layout);

        GestureZoomView viewBort = GestureZoomView.bind(mActivity, contentView, layout);
        viewBort.setFullGroup(true);
    }
}
