/*
 * Base for the app's fragments. It caches the host activity as a BaseActivity in onCreate and
 * provides a helper that strips a view tree of its drawable callbacks and children.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSpinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Activity.BaseActivity;

public abstract class BaseFragment extends Fragment {
    public BaseActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate. The cast throws ClassCastException if the host is not a
        // BaseActivity, and subclasses use mActivity from onCreateView onward.
        mActivity = (BaseActivity) getActivity();
        super.onCreate(savedInstanceState);
    }

    /**
     * Recurses depth first, so every child is unbound before its parent is emptied.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AbsListView and AbsSpinner are adapter views whose removeAllViews throws, so they
            // keep their children, and RecyclerView is also left as it is.
            if (!(view instanceof AbsListView || view instanceof AbsSpinner || view instanceof RecyclerView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
