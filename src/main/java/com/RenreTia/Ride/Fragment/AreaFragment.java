/*
 * Shows seven carpool area tiles that each open OrderModeFragment with a region code and a title,
 * and marks tiles that have orders with a notify icon. onCreateView inflates the layout, sets the
 * action bar, binds the views and wires the clicks. onActivityCreated then asks DataManager for
 * order counts, and update turns each successful OrderCountRes into icon visibility on the main
 * thread. The view fields set in findView are shared by the click handlers and by update, so
 * update depends on onCreateView having run first.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.RenreTia.Ride.DataType.OrderCount.OrderCountRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AnimImageView;

import java.util.Observable;

public class AreaFragment extends ObserverFragment {
    //ui
    private View v, area1_layout, area2_layout, area3_layout, area4_layout, area5_layout, area6_layout, area7_layout, img_notify1, img_notify2,
            img_notify3, img_notify4, img_notify5, img_notify6, img_notify7;
    private AnimImageView hotAnim = new AnimImageView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves the inflated view unattached, because the fragment manager adds the
        // returned view to the container itself.
        v = inflater.inflate(R.layout.fragment_area, container, false);
        setActionBar();
        findView();
        onClick();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.carpool_area));
        mActivity.setBack(true);
    }

    private void findView() {
        area1_layout = v.findViewById(R.id.area1_layout);
        area2_layout = v.findViewById(R.id.area2_layout);
        area3_layout = v.findViewById(R.id.area3_layout);
        area4_layout = v.findViewById(R.id.area4_layout);
        area5_layout = v.findViewById(R.id.area5_layout);
        area6_layout = v.findViewById(R.id.area6_layout);
        area7_layout = v.findViewById(R.id.area7_layout);
        img_notify1 = v.findViewById(R.id.img_notify1);
        img_notify2 = v.findViewById(R.id.img_notify2);
        img_notify3 = v.findViewById(R.id.img_notify3);
        img_notify4 = v.findViewById(R.id.img_notify4);
        img_notify5 = v.findViewById(R.id.img_notify5);
        img_notify6 = v.findViewById(R.id.img_notify6);
        img_notify7 = v.findViewById(R.id.img_notify7);
    }

    /**
     * Each tile puts a fixed region code and a localized title into the bundle. The codes do not
     * follow tile order: area4 sends 7, area5 sends 6, area6 sends 5 and area7 sends 4. Change a
     * pair only together with its title and the matching notify field in update.
     */
    private void onClick() {
        area1_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 1);
            bundle.putString("areaTitle", getString(R.string.area_all));
            mActivity.switchTo(new OrderModeFragment(), bundle);
        });
        area2_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 2);
            bundle.putString("areaTitle", getString(R.string.area_airport));
            mActivity.switchTo(new OrderModeFragment(), bundle);
        });
        area3_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 3);
            bundle.putString("areaTitle", getString(R.string.area_hsr));
            mActivity.switchTo(new OrderModeFragment(), bundle);
        });
        area4_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 7);
            bundle.putString("areaTitle", getString(R.string.area_company));
            mActivity.switchTo(new OrderModeFragment(), bundle);
        });
        area5_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 6);
            bundle.putString("areaTitle", getString(R.string.area_district));
            mActivity.switchTo(new OrderModeFragment(), bundle);
        });
        area6_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 5);
            bundle.putString("areaTitle", getString(R.string.area_campus));
            mActivity.switchTo(new OrderModeFragment(), bundle);
        });
        area7_layout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 4);
            bundle.putString("areaTitle", getString(R.string.area_scenic));
            mActivity.switchTo(new OrderModeFragment(), bundle);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Local data is requested before the refresh. update treats every OrderCountRes event the
        // same way, and each one overwrites all seven icons.
        DataManager.getInstance().getLocalData(OrderCountRes.class);
        DataManager.getInstance().updateOrderCountData();
    }

    @Override
    public void update(Observable observable, Object event){
        // Events of any other type are ignored, and a non-zero status leaves the icons as they
        // were.
        if (event instanceof OrderCountRes){
            OrderCountRes res = (OrderCountRes)event;
            if (res.status == 0){
                // Visibility changes are posted to the UI thread because update may be called from
                // another thread. A count above zero shows the icon, and zero or less hides it
                // with GONE; for example, airport 3 shows img_notify2 and hsr 0 hides img_notify3.
                mActivity.runOnUiThread(() -> {
                    img_notify1.setVisibility(res.results.unknown > 0 ? View.VISIBLE : View.GONE);
                    img_notify2.setVisibility(res.results.airport > 0 ? View.VISIBLE : View.GONE);
                    img_notify3.setVisibility(res.results.hsr > 0 ? View.VISIBLE : View.GONE);
                    // Count fields follow the tile titles, not the region codes: company drives
                    // tile 4 (region 7), park tile 5 (region 6), school tile 6 (region 5) and
                    // attraction tile 7 (region 4).
                    img_notify4.setVisibility(res.results.company > 0 ? View.VISIBLE : View.GONE);
                    img_notify5.setVisibility(res.results.park > 0 ? View.VISIBLE : View.GONE);
                    img_notify6.setVisibility(res.results.school > 0 ? View.VISIBLE : View.GONE);
                    img_notify7.setVisibility(res.results.attraction > 0 ? View.VISIBLE : View.GONE);
                });
            }
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Stops the animation helper once the fragment's view is torn down.
        if (hotAnim != null){
            hotAnim.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Walks the view tree under R.id.root to detach drawable callbacks and child views, then
        // asks the VM for a garbage collection. v must still hold the inflated view at this point.
        unbindDrawables(v.findViewById(R.id.root));
        System.gc();
    }
}
