package com.RenreTia.Ride.Fragment;

import android.os.Bundle;

import com.RenreTia.Ride.Manager.DataManager;

import java.util.Observer;

public abstract class ObserverFragment  extends BaseFragment implements Observer {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        DataManager.getInstance().deleteObserver(this);
    }
}
