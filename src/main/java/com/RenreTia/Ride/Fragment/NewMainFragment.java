package com.RenreTia.Ride.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.BicycleMapActivity;
import com.RenreTia.Ride.Activity.BusMapActivity;
import com.RenreTia.Ride.Activity.MRTMapActivity;
import com.RenreTia.Ride.Activity.MapModeActivity;
import com.RenreTia.Ride.Activity.OrderPostActivity;
import com.RenreTia.Ride.Activity.RailMapActivity;
import com.RenreTia.Ride.Activity.RouteDesignFirstActivity;
import com.RenreTia.Ride.Activity.TripListActivity;
import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.DataType.StationTrain.StationTrainRes;
import com.RenreTia.Ride.DataType.UserNotifyUnReadNum.UserNotifyUnReadNumRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Method;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.util.Observable;

public class NewMainFragment extends ObserverFragment {

    private ImageView img_driverHero, img_nearbyDriver, img_favoriteDriver, img_callTaxi, img_history, img_friend, img_hitchhike, img_carpool;

    private ImageView img_bus, img_mrt, img_train, img_uBike, img_route;

    private TextView tv_notifyNumber;

    private LocationManager locationManager;

    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_new_main, container, false);

        findView();
        setListen();

        DrawableImageViewTarget gifImage = new DrawableImageViewTarget(img_route);
        Glide.with(mActivity).load(DataManager.getInstance().getSP().getLanguage().contains("zh") ? R.raw.ic_public_directions : R.raw.ic_public_directions_en).into(gifImage);

        DataManager.getInstance().getLocalData(UserNotifyUnReadNumRes.class);
        DataManager.getInstance().updateUserNotifyUnReadNumData();

        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // 將可能有的推播id清掉
        DataManager.getInstance().setNotifyID("");
    }

    private void findView() {
        img_driverHero = v.findViewById(R.id.img_driverHero);
        img_nearbyDriver = v.findViewById(R.id.img_nearbyDriver);
        img_favoriteDriver = v.findViewById(R.id.img_favoriteDriver);
        img_callTaxi = v.findViewById(R.id.img_callTaxi);

        img_history = v.findViewById(R.id.img_history);
        img_friend = v.findViewById(R.id.img_friend);
        img_hitchhike = v.findViewById(R.id.img_hitchhike);
        img_carpool = v.findViewById(R.id.img_carpool);

        img_bus = v.findViewById(R.id.img_bus);
        img_mrt = v.findViewById(R.id.img_mrt);
        img_train = v.findViewById(R.id.img_train);
        img_uBike = v.findViewById(R.id.img_uBike);

        img_route = v.findViewById(R.id.img_route);
        tv_notifyNumber = v.findViewById(R.id.tv_notifyNumber);
    }

    private void setListen() {

        // 計程車英雄
        img_driverHero.setOnClickListener(v -> {
            changeToDriverHeroFragment();
        });

        // 我的附近司機
        img_nearbyDriver.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                DialogManager.getInstance().askLocation(mActivity);
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("callDriver", false);
                changeToMapModeActivity(bundle);
            }
        });

        // 收藏司機
        img_favoriteDriver.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (!DataManager.getInstance().getSP().getIsLogin()) {
                changeToLoginFragment();
            }
            else if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                TextView txt = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                txt.setText(getString(R.string.go_to_settings));
                txt.setOnClickListener(v2 -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                    bundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                    changeToPhoneCheckFragment(bundle);
                    DialogManager.getInstance().cancelDialog();
                });
            }
            else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                DialogManager.getInstance().askLocation(mActivity);
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putInt("callmode", 2);
                bundle.putBoolean("callDriver", false);
                changeToOrderCallDriverListFragment(bundle);
            }
        });

        // 馬上搭車
        img_callTaxi.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (!DataManager.getInstance().getSP().getIsLogin()) {
                changeToLoginFragment();
            }
            else if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                TextView txt = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                txt.setText(getString(R.string.go_to_settings));
                txt.setOnClickListener(v2 -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                    bundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                    changeToPhoneCheckFragment(bundle);
                    DialogManager.getInstance().cancelDialog();
                });
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("postMode", true);
                bundle.putInt("region", 1);
                changeToOrderPostActivity(bundle);
            }
        });

        // 我的訂單
        img_history.setOnClickListener(v -> {

            if (!DataManager.getInstance().getSP().getIsLogin()) {
                changeToLoginFragment();
            }
            else if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                TextView txt = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                txt.setText(getString(R.string.go_to_settings));
                txt.setOnClickListener(v2 -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                    bundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                    changeToPhoneCheckFragment(bundle);
                    DialogManager.getInstance().cancelDialog();
                });
            }
            else {
                changeToSearchCallCarFragment();
            }
        });

        // 常用搭車
        img_friend.setOnClickListener(v -> {

            if (!DataManager.getInstance().getSP().getIsLogin()) {
                changeToLoginFragment();
            }
            else if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                TextView txt = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                txt.setText(getString(R.string.go_to_settings));
                txt.setOnClickListener(v2 -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                    bundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                    changeToPhoneCheckFragment(bundle);
                    DialogManager.getInstance().cancelDialog();
                });
            }
            else {
                changeToCallCarSaveFragment();
            }
        });

        // 拼乘
        img_hitchhike.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("region", 101);
            bundle.putString("areaTitle", getString(R.string.take_the_driver_ride));
            changeToOrderHitchhikeFragment(bundle);
        });

        img_carpool.setOnClickListener(v -> {
            Toast.makeText(mActivity, getString(R.string.taxi_passengers_share_the_ride), Toast.LENGTH_SHORT).show();
            changeToAreaFragment();
        });

        // 路徑規劃
        img_route.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (DataManager.getInstance().getSP().getGuestKey().length() > 0)
                changeToRouteDesignFirstActivity();
            else
                DataManager.getInstance().updateGetGuestKeyData();
        });

        // 動態公車
        img_bus.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (DataManager.getInstance().getStationBus(false) || DataManager.getInstance().getRouteBus(false))
                mActivity.startActivity(new Intent(mActivity, BusMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            else
                DataManager.getInstance().updateGetGuestKeyData();
        });

        // MRT
        img_mrt.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (DataManager.getInstance().getLocalData(StationMetroRes.class, false))
                mActivity.startActivity(new Intent(mActivity, MRTMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            else
                DataManager.getInstance().updateGetGuestKeyData();
        });

        // 列車到站
        img_train.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (DataManager.getInstance().getLocalData(StationTrainRes.class, false))
                mActivity.startActivity(new Intent(mActivity, RailMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            else
                DataManager.getInstance().updateGetGuestKeyData();
        });

        // uBike
        img_uBike.setOnClickListener(v -> {

            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (DataManager.getInstance().getSP().getGuestKey().length() > 0)
                mActivity.startActivity(new Intent(mActivity, BicycleMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            else
                DataManager.getInstance().updateGetGuestKeyData();
        });
    }

    /**
     *  登入
     */
    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  驗證手機
     */
    private void changeToPhoneCheckFragment(Bundle bundle) {
        bundle.putSerializable("FragmentType", BNFragmentEnum.PhoneCheckFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  計程車英雄
     */
    private void changeToDriverHeroFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.DriverHeroFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  附近司機（叫車呼叫）
     */
    private void changeToMapModeActivity(Bundle bundle) {
        startActivity(new Intent(mActivity, MapModeActivity.class).putExtras(bundle));
    }

    /**
     *  收藏的司機們
     */
    private void changeToOrderCallDriverListFragment(Bundle bundle) {
        bundle.putSerializable("FragmentType", BNFragmentEnum.OrderCallDriverListFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  以輸入約車資料顯示地圖
     */
    private void changeToOrderPostActivity(Bundle bundle) {
        startActivity(new Intent(mActivity, OrderPostActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  搜尋叫車
     */
    private void changeToSearchCallCarFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.SearchCallCarFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  存檔的約車訂單
     */
    private void changeToCallCarSaveFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.CallCarSaveFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  拼乘列表
     */
    private void changeToOrderHitchhikeFragment(Bundle bundle) {
        bundle.putSerializable("FragmentType", BNFragmentEnum.OrderHitchhikeFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     * 選擇區域
     */
    private void changeToAreaFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.AreaFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     *  路徑規劃
     */
    private void changeToRouteDesignFirstActivity() {
        startActivity(new Intent(mActivity, RouteDesignFirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserNotifyUnReadNumRes) {
            UserNotifyUnReadNumRes res = (UserNotifyUnReadNumRes) arg;

            mActivity.runOnUiThread(() -> {
                if (res.status == 0)
                    updateMsgNumber(res.progressOrderTotal);
                else if (res.status == 2 && !DialogManager.getInstance().isShow()) {
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.accesskey_expired_msg), false).setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                        if (!DataManager.getInstance().updateLogoutData()) {
                            Toast.makeText(mActivity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private void updateMsgNumber(long number) {
        if (number > 0) {
            tv_notifyNumber.setText("" + number);
            tv_notifyNumber.setVisibility(View.VISIBLE);
        }
        else {
            tv_notifyNumber.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            BNActivity activity = BNActivity.getActivity();

            activity.setTitle(activity.getString(R.string.blue_net));

            TextView txt_topBtn = activity.setButtonText(1, activity.getString(R.string.trip_planning));

            txt_topBtn.setBackgroundResource(R.drawable.btn_rectangle_white);

            Drawable start_drawable = activity.getResources().getDrawable(R.drawable.ic_route);
            int StartX = (int) (start_drawable.getIntrinsicWidth() / 4.1);
            int StartY = (int) (start_drawable.getIntrinsicHeight() / 4.1);
            start_drawable.setBounds(0, 0, StartX, StartY);
            txt_topBtn.setCompoundDrawables(start_drawable, null, null, null);
            txt_topBtn.setOnClickListener(v -> {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    changeToLoginFragment();
                }
                else {
                    Intent intent = new Intent(activity, TripListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
            });
        }
    }
}
