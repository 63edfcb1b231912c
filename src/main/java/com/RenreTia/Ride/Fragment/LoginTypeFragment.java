/*
 * Builds a menu screen whose entries open other screens in BNContentActivity, open external pages,
 * start a mail or dial intent, or change the account's language. Most entries first check the
 * login flag in DataManager's stored preferences and send guests to the login screen instead.
 * Requests are sent through DataManager without waiting. Their replies come back later through
 * update() as GetPersonalInfoRes or UserSysLangRes, which are handled on the UI thread. The click
 * handler and update() share two pieces of state: the cached getPersonalInfoRes and the isChanging
 * flag.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.BNIntroduction;
import com.RenreTia.Ride.Adapter.Transport.TransportDialogCenterAdapter;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoReq;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoRes;
import com.RenreTia.Ride.DataType.UserSysLang.UserSysLangReq;
import com.RenreTia.Ride.DataType.UserSysLang.UserSysLangRes;
import com.RenreTia.Ride.Manager.ControlBarManager;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.BNFragmentEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;

public class LoginTypeFragment extends ObserverFragment {

    /**
     * Each view is looked up once in findView and all share the single OnClick listener. findView
     * must run before setListen, or setListen would call methods on null fields.
     */
    private View rootView, ll_personal, tv_search_friend, tv_setting, tv_search_car, tv_carpool, tv_introduction, tv_evaluate, tv_fb,
            tv_policy, tv_connect, tv_service, tv_language;
    /**
     * The logout dialog is kept in a field so that opening it again cancels the previous one, and
     * so onDestroy can dismiss it.
     */
    private AlertDialog choiceDialog;
    /**
     * Set to true when a language request is sent and back to false when its UserSysLangRes
     * arrives. Taps on the language entry in between are ignored, so only one request is in
     * flight.
     */
    private boolean isChanging = false;
    /**
     * Holds the last successful profile reply. When it is non-null, the personal entry opens the
     * profile directly instead of fetching it again.
     */
    private GetPersonalInfoRes getPersonalInfoRes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_login_type, container, false);
        findView();
        setListen();
        return rootView;
    }

    private void findView(){
        ll_personal = rootView.findViewById(R.id.ll_personal);
        tv_search_friend = rootView.findViewById(R.id.tv_search_friend);
        tv_setting = rootView.findViewById(R.id.tv_setting);
        tv_search_car = rootView.findViewById(R.id.tv_search_car);
        tv_carpool = rootView.findViewById(R.id.tv_carpool);
        tv_introduction = rootView.findViewById(R.id.tv_introduction);
        tv_evaluate = rootView.findViewById(R.id.tv_evaluate);
        tv_fb = rootView.findViewById(R.id.tv_fb);
        tv_policy = rootView.findViewById(R.id.tv_policy);
        tv_connect = rootView.findViewById(R.id.tv_connect);
        tv_service = rootView.findViewById(R.id.tv_service);
        tv_language = rootView.findViewById(R.id.tv_language);

        // user_photo and userName are declared lower in the class but filled here, so update() can
        // draw the header into them.
        user_photo = rootView.findViewById(R.id.user_photo);
        userName = rootView.findViewById(R.id.userName);
    }

    private void setListen(){
        ll_personal.setOnClickListener(OnClick);
        tv_search_friend.setOnClickListener(OnClick);
        tv_setting.setOnClickListener(OnClick);
        tv_search_car.setOnClickListener(OnClick);
        tv_carpool.setOnClickListener(OnClick);
        tv_introduction.setOnClickListener(OnClick);
        tv_evaluate.setOnClickListener(OnClick);
        tv_fb.setOnClickListener(OnClick);
        tv_policy.setOnClickListener(OnClick);
        tv_connect.setOnClickListener(OnClick);
        tv_service.setOnClickListener(OnClick);
        tv_language.setOnClickListener(OnClick);
    }

    /**
     * Dispatches on the clicked view's id. Account entries fall back to changeToLoginFragment when
     * not logged in. Introduction, store, fan page, policy, mail and phone work for guests too.
     */
    private View.OnClickListener OnClick = view ->{
        switch (view.getId()){
            case R.id.ll_personal:
                if (!DataManager.getInstance().getSP().getIsLogin()){
                    changeToLoginFragment();
                }else if(getPersonalInfoRes != null){
                    Bundle bundle = new Bundle();
                    // visitedID is set to the user's own id, so the profile screen shows their own
                    // information.
                    bundle.putString("visitedID", DataManager.getInstance().getSP().getUserID());
                    bundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoFragment);
                    startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle",bundle));
                }else {
                    doGetPersonalInfo();
                }
                break;

            case R.id.tv_search_friend:
                if (!DataManager.getInstance().getSP().getIsLogin()){
                    changeToLoginFragment();
                }else{
                    changeToSearchPeopleFragment();
                }
                break;

            case R.id.tv_setting:
                if (!DataManager.getInstance().getSP().getIsLogin()){
                    changeToLoginFragment();
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoEditFragment);
                    startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle",bundle));
                }
                break;

            case R.id.tv_search_car:
                if (!DataManager.getInstance().getSP().getIsLogin()){
                    changeToLoginFragment();
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("FragmentType", BNFragmentEnum.SearchCallCarFragment);
                    startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle",bundle));
                }
                break;

            case R.id.tv_carpool:
                if (!DataManager.getInstance().getSP().getIsLogin()){
                    changeToLoginFragment();
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("FragmentType", BNFragmentEnum.AreaFragment);
                    startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle",bundle));
                }
                break;

            case R.id.tv_introduction:
                startActivity(new Intent(mActivity, BNIntroduction.class));
                break;

            case R.id.tv_evaluate:
                // An ACTION_VIEW intent on a URI string taken from resources; the system chooses
                // the app that opens it.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.appStore))));
                break;

            case R.id.tv_fb:
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_fan_club))));
                break;

            case R.id.tv_policy:
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_policy))));
                break;

            case R.id.tv_connect:
                sendEmail();
                break;

            case R.id.tv_service:
                callService();
                break;
            case R.id.tv_language:
                // Ignored while a previous language change is still waiting for its reply.
                if(!isChanging){
                    changeLanguage();
                }
                break;
        }
    };

    private void sendEmail() {
        // Sent through a chooser so the user picks the mail app. The subject is the stored user
        // name followed by a fixed string.
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{getString(R.string.renretia_email)});
        intent.putExtra(Intent.EXTRA_CC, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT, DataManager.getInstance().getSP().getUserName() + getString(R.string.advice_for_renreTia));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.write_down_your_valuable_suggestions));
        startActivity(Intent.createChooser(intent,getResources().getString(R.string.select_app)));
    }

    private void callService(){
        Intent imp =new Intent(Intent.ACTION_DIAL);
        Uri uri = Uri.parse("tel:"+ mActivity.getResources().getString(R.string.consumer_hotline_number));
        imp.setData(uri);
        // ACTION_DIAL only fills in the dialer and places no call. If no app can handle it,
        // startActivity throws and a toast is shown instead.
        try{
            mActivity.startActivity(imp);
        }
        catch(Exception e){
            Toast.makeText(mActivity, getResources().getString(R.string.no_app_to_call), Toast.LENGTH_SHORT).show();
        }
    }

    /*
    更改語言
    */
    private void changeLanguage(){
        if (DataManager.getInstance().getSP().getIsLogin()){
            // Item 0 maps to "zh" and item 1 to "en". Picking the language already stored does
            // nothing. The check is a substring match, so a stored "zh_TW" counts as zh.
            DialogManager.getInstance().showList(mActivity, getResources().getStringArray(R.array.language_option_list)).setOnItemClickListener((adapterView, view, i, l) -> {
                // The list dialog is closed before the comparison, so it closes even when no
                // request is sent.
                DialogManager.getInstance().cancelDialog();
                String language = DataManager.getInstance().getSP().getLanguage();

                if (i == 0 && !language.contains("zh")){
                    isChanging = true;
                    doUserSysLang("zh");
                }else if (i == 1 && !language.contains("en")){
                    isChanging = true;
                    doUserSysLang("en");
                }
            });
        }else{
            changeToLoginFragment();
        }

    }

    //切換注冊、登入頁面
    private void changeToLoginFragment(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle",bundle));
    }

    private void changeToSearchPeopleFragment(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.SearchPeopleFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle",bundle));
    }

    /**
     * Does nothing for guests. The reply arrives later through update(), not as a return value.
     */
    private void doGetPersonalInfo(){
        if (!DataManager.getInstance().getSP().getIsLogin())
            return;
        GetPersonalInfoReq getPersonalInfoReq = new GetPersonalInfoReq();
        getPersonalInfoReq.visitedID = DataManager.getInstance().getSP().getUserID();
        DataManager.getInstance().updateGetPersonalInfoData(getPersonalInfoReq);
    }

    /*
    更變管理使用語言
    */
    private void doUserSysLang(String language){
        UserSysLangReq userSysLangReq = new UserSysLangReq();
        userSysLangReq.systemLanguage = language;

        // The loading dialog stays up until update() receives the UserSysLangRes and cancels it.
        DialogManager.getInstance().showLoading(mActivity);

        DataManager.getInstance().updateUserSysLangData(userSysLangReq);
    }

    @Override
    public void onStart() {
        super.onStart();
        DataManager.getInstance().getLocalData(GetPersonalInfoRes.class);
        // Runs on every start, so the header refreshes whenever the fragment comes back. For
        // guests, doGetPersonalInfo returns immediately.
        doGetPersonalInfo();
    }

    private ImageView user_photo;
    private TextView userName;

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof GetPersonalInfoRes){
            GetPersonalInfoRes getPersonalInfoRes = (GetPersonalInfoRes) o;
            mActivity.runOnUiThread(() -> {
                // On status 0 with login still set, the reply is cached. Name and photo are
                // written to preferences only when the reply is about the user themself. The
                // header is always drawn from preferences, so a reply for another visitedID leaves
                // the stored values showing. An empty photo falls back to ic_personal, and an
                // empty name to the visitor text.
                if ((getPersonalInfoRes.status == 0) && DataManager.getInstance().getSP().getIsLogin()){
                    this.getPersonalInfoRes = getPersonalInfoRes;
                    if(DataManager.getInstance().getSP().getUserID().equals(getPersonalInfoRes.visitedID)){
                        DataManager.getInstance().getSP().setUserName(getPersonalInfoRes.userName);
                        DataManager.getInstance().getSP().setUserPhoto(getPersonalInfoRes.userPhoto);
                    }
                    if(!DataManager.getInstance().getSP().getUserPhoto().equals("")){
                        AsyncImageLoader.loadImage(user_photo, DataManager.getInstance().getSP().getUserPhoto());
                    }else{
                        AsyncImageLoader.loadImage(user_photo, R.drawable.ic_personal);
                    }

                    if (!DataManager.getInstance().getSP().getUserName().equals(""))
                        userName.setText(DataManager.getInstance().getSP().getUserName());
                    else
                        userName.setText(getString(R.string.visitor));
                }else if (getPersonalInfoRes.status == 2){
                    if (!DialogManager.getInstance().isShow()){
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.accesskey_expired_msg), false).setOnClickListener(view -> {
                            DialogManager.getInstance().cancelDialog();

                            if (!DataManager.getInstance().updateLogoutData())
                                Toast.makeText(mActivity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                        });
                    }

                }
            });
        }else if (o instanceof UserSysLangRes){
            UserSysLangRes newUserRes = (UserSysLangRes) o;
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // Reset whatever the status, so a failed change can be tried again.
                isChanging = false;
                if (newUserRes.status == 0) {
                    String language;
                    // A null language in the result falls back to the device locale's language
                    // code, such as "en". The value is then stored and the app restarted so
                    // resources reload in that language.
                    if (newUserRes.result.systemLanguage == null)
                        language = Locale.getDefault().getLanguage();
                    else
                        language = newUserRes.result.systemLanguage;

                    DataManager.getInstance().getSP().setLanguage(language);
                    mActivity.reStartApp();
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            BNActivity activity = BNActivity.getActivity();
            activity.setTitle(activity.getString(R.string.what_on_your_mind));

            if (DataManager.getInstance().getSP().getIsLogin()){
                BNActivity.getActivity().setButton(2, R.drawable.exit).setOnClickListener(view -> {
                    showLogoutDialog();
                });
            }

            if (ControlBarManager.getInstance(activity).getTabposition() == 4){
                doGetPersonalInfo();
            }
        }
    }

    /*
    登出選項
     */
    private void showLogoutDialog(){
        // Any earlier logout dialog is cancelled so repeated taps never stack two dialogs.
        if(choiceDialog !=null){
            choiceDialog.cancel();
        }
        BNActivity activity = BNActivity.getActivity();
        choiceDialog = new AlertDialog.Builder(activity).create();
        // The window feature is requested before show(), because features must be requested before
        // content is added. setContentView then replaces the builder's own layout after show().
        choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        choiceDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        choiceDialog.show();

        // This layout is shared with other choice lists. Here the close image is shown and the
        // subtitle is hidden.
        View view = View.inflate(activity, R.layout.transport_choice_list, null);
        choiceDialog.setContentView(view);

        ImageView img = view.findViewById(R.id.img);
        TextView titletext = view.findViewById(R.id.titletext);
        TextView subtitletext = view.findViewById(R.id.subtitletext);
        ListView listView = view.findViewById(R.id.listView);

        img.setVisibility(View.VISIBLE);
        subtitletext.setVisibility(View.GONE);

        titletext.setText(R.string.logout_msg);
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,getResources().getStringArray(R.array.logout_app_option_list));
        listView.setAdapter(new TransportDialogCenterAdapter(activity,list));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            choiceDialog.cancel();

            // The positions follow the order of logout_app_option_list: 0 opens the store page, 1
            // opens the fan page, and 2 logs out, with a toast if updateLogoutData returns false.
            switch (position){
                case 0:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.appStore))));
                    break;

                case 1:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fanpage.example/ride/")));
                    break;

                case 2:
                    if (!DataManager.getInstance().updateLogoutData())
                        Toast.makeText(activity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        });

        // The image acts as the dialog's close button.
        img.setOnClickListener(view1 -> {
            choiceDialog.cancel();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog's window does not outlive the fragment.
        if(choiceDialog != null)
            choiceDialog.dismiss();
    }

}
