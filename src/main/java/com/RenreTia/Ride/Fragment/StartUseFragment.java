/*
 * Welcome screen titled RenreTia whose start button passes 4 to
 * SwitchFragmentManager.adapterFragment to move on to the next screen.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.RenreTia.Ride.Manager.SwitchFragmentManager;
import com.RenreTia.Ride.R;

public class StartUseFragment extends BaseFragment {

    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_start_use, container, false);
        setActionBar();
        v.findViewById(R.id.btn_start).setOnClickListener(view -> {
            SwitchFragmentManager.adapterFragment(4);
        });
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle("RenreTia");
    }
}
