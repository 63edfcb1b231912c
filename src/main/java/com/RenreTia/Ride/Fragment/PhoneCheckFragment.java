/*
 * Verifies the user's phone number in two steps: choosing a country code and requesting a
 * verification code, then submitting that code. Button handlers build requests and hand them to
 * DataManager while a loading dialog shows, and the replies come back through update() as typed
 * response objects. A status of 51 on verification starts the account-merge path: either fetch
 * both accounts and let the user choose which to keep (mode 1), or merge directly (mode 2). The
 * send button, country label and number field are disabled once a code is requested, and every
 * failure branch in update() re-enables them. The selected country code lives in two places: the
 * list index mycountrycode and the label text.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Adapter.PhoneCountryAdapter;
import com.RenreTia.Ride.DataType.UserAccountMerge.UserAccountMergeReq;
import com.RenreTia.Ride.DataType.UserAccountMerge.UserAccountMergeRes;
import com.RenreTia.Ride.DataType.UserAccountMergeData.UserAccountMergeDataRes;
import com.RenreTia.Ride.DataType.UserPhoneSignup.UserPhoneSignupReq;
import com.RenreTia.Ride.DataType.UserPhoneSignup.UserPhoneSignupRes;
import com.RenreTia.Ride.DataType.UserPhoneVerify.UserPhoneVerifyReq;
import com.RenreTia.Ride.DataType.UserPhoneVerify.UserPhoneVerifyRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.Observable;

//手機驗證
public class PhoneCheckFragment extends ObserverFragment {

    private TextView again;
    private TextView help;
    private TextView phonecountry;
    private EditText input_phone;
    private EditText password;

    private FrameLayout send;
    private FrameLayout next;

    private View rootView;
    /**
     * Each entry is split on "_": field 1 is shown and sent as the country code, and field 2 is
     * parsed as the required number of digits, where 0 means the country is not supported.
     */
    private String[] phoneList; //國碼列表

    /**
     * Defaults to 0, so until the user picks from the dialog, the send check uses the first
     * phoneList entry whatever the label shows.
     */
    private int mycountrycode = 0;   //呼叫選項時的位置

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate so the list exists before the country dialog or the send check index
        // into it.
        phoneList = mActivity.getResources().getStringArray(R.array.PhoneList);   //取得國碼列表
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is used without a null check here and in the send and again handlers, so
        // this fragment must always be created with arguments.
        rootView = inflater.inflate(R.layout.fragment_phone_check, container, false);

        setActionBar();
        findView();

        //判斷是否為新號碼
        if(getArguments().getString("phone") != null && !getArguments().getString("phone").equals("") && !getArguments().getBoolean("isVerify")){
            // Prefills the field only when a non-empty number was passed and isVerify is false; an
            // already verified number is left out, so the field starts empty.
            input_phone.setText(getArguments().getString("phone"));
        }

        setListen();
        return rootView;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.verify));
        mActivity.setBack(true);
    }

    private void findView() {
        phonecountry = rootView.findViewById(R.id.phonecountry);
        input_phone = rootView.findViewById(R.id.input_phone);
        password = rootView.findViewById(R.id.password);

        send = rootView.findViewById(R.id.send);
        next = rootView.findViewById(R.id.next);
        again = rootView.findViewById(R.id.again);
        help = rootView.findViewById(R.id.help);
    }

    private void setListen() {
        //點選國碼
        countrycodeOnClick();

        //發送驗證碼
        sendOnClick();

        //聯絡客服
        helpOnClick();

        //下一步
        nextOnClick();

        //重新發送
        againOnClick();
    }

    //點選國碼
    private void countrycodeOnClick() {
        // The label's text is what every request sends as phoneCountry, so changing it here
        // changes all later requests.
        phonecountry.setOnClickListener(v -> showDialog());
    }

    //顯示國碼dialog
    private void showDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        // The window feature is requested before show() and the custom view is set after it, so
        // the inflated layout replaces the dialog's default content on a transparent background.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        View view = View.inflate(mActivity, R.layout.phone_country_dialog, null);
        dialog.setContentView(view);

        ListView listview = view.findViewById(R.id.listview);
        listview.setAdapter(new PhoneCountryAdapter(phoneList));  //把國碼列表傳給adapter
        FrameLayout backTitle = view.findViewById(R.id.backtitle);

        //點選國碼選項
        listview.setOnItemClickListener((parent, view1, position, id) -> {
            // The position is stored so the digit-count check in sendOnClick reads the same entry
            // as the code shown in the label.
            mycountrycode = position;   //記住選項位置
            String name = phoneList[position];
            String[] div = name.split("_");   //將name字串 再分割
            phonecountry.setText(div[1]);   //將TextView設定為div[1],為國碼
            dialog.cancel();
        });
        backTitle.setOnClickListener(v -> dialog.cancel());
    }

    private void sendOnClick() {
        // If the typed number equals the passed "phone" argument and isVerify is true, it only
        // reports that the number is already verified. Otherwise it checks the selected entry's
        // digit count before confirming and sending.
        send.setOnClickListener(v -> {
            mActivity.hideKeyboard(); //收鍵盤

            //判斷是否為新號碼
            if (getArguments().getString("phone") != null && getArguments().getString("phone").equals(input_phone.getText().toString()) && getArguments().getBoolean("isVerify")) {
                //如果手機號碼沒變就不用給驗證了
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verified_msg), false);
            } else {
                String name = phoneList[mycountrycode];  //顯示選項
                String[] div = name.split("_");
                // Example: if the selected entry's third field is 10, then "0912" (length 4) shows
                // the digit-count toast with 10, and only a 10-character input reaches the confirm
                // dialog.
                if (Integer.parseInt(div[2]) == 0) {
                    Toast.makeText(mActivity, getString(R.string.not_support), Toast.LENGTH_SHORT).show();  //不支援的國碼

                } else if (input_phone.getText().toString().length() != Integer.parseInt(div[2])) {
                    Toast.makeText(mActivity, getString(R.string.str_phone_enter_yards, div[2]), Toast.LENGTH_SHORT).show();  //位數不正確
                } else {
                    String editMSG = getString(R.string.str_verify_msg_send_to, input_phone.getText().toString());
                    DialogManager.getInstance().showMessage(mActivity, editMSG, true).setOnClickListener(v1 -> {
                        // The controls are locked before the request so the number and code cannot
                        // change while a code is pending. Only a failure reply in update() unlocks
                        // them; a successful signup leaves them locked.
                        send.setEnabled(false);
                        phonecountry.setEnabled(false);
                        input_phone.setEnabled(false);

                        doUserPhoneSignup();      //call user_phone_signup
                        DialogManager.getInstance().cancelDialog();
                    });
                }
            }
        });

    }

    //下一步按鈕，未填寫時跳提示
    private void nextOnClick() {
        next.setOnClickListener(v -> {
            // Only checks that both fields are non-empty. The digit count is not checked here, and
            // the server reply decides.
            if (input_phone.length() < 1) {
                Toast.makeText(mActivity, getString(R.string.phone_enter), Toast.LENGTH_SHORT).show();
            } else if (password.length() < 1) {
                Toast.makeText(mActivity, getString(R.string.verify_code_enter), Toast.LENGTH_SHORT).show();
            } else {
                mActivity.hideKeyboard();
                String editMSG = getString(R.string.str_verify_phone_and_code_msg, input_phone.getText().toString(), password.getText().toString());
                DialogManager.getInstance().showMessage(mActivity, editMSG, true).setOnClickListener(v1 -> {
                    doUserPhoneVerify();       //绑定会员手机 user_phone_verify
                    DialogManager.getInstance().cancelDialog();
                });
            }
        });
    }

    //重新發送驗證碼按鈕
    private void againOnClick() {
        // Unlike sendOnClick, it skips the unsupported-country and digit-count checks, and it does
        // nothing at all when the number field is empty.
        again.setOnClickListener(v -> {
            //判斷是否為新號碼,如果手機號碼沒變就不用給驗證了
            if (getArguments().getString("phone") != null && getArguments().getString("phone").equals(input_phone.getText().toString()) && getArguments().getBoolean("isVerify")) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verified_msg), false);
            } else {
                if (input_phone.length() > 0) {
                    final String editMSG = getString(R.string.str_verify_msg_send_to, input_phone.getText().toString());
                    DialogManager.getInstance().showMessage(mActivity, editMSG, true).setOnClickListener(v1 -> {
                        send.setEnabled(false);
                        phonecountry.setEnabled(false);
                        input_phone.setEnabled(false);
                        doUserPhoneSignup();      //重新發送驗證碼
                        DialogManager.getInstance().cancelDialog();
                    });
                }
            }
        });
    }

    private void helpOnClick() {
        help.setOnClickListener(v -> {      //直接呼叫客服
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mActivity.getResources().getString(R.string.consumer_hotline_number)));
            mActivity.startActivity(intent);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment leaves the foreground, for example when the
        // dialer from help opens.
        mActivity.hideKeyboard();
    }

    /**
     * The loading dialog is shown only after the request call returns without throwing. It is
     * dismissed when a UserPhoneSignupRes reaches update(). If the call throws, no loading appears
     * and the controls stay disabled.
     */
    private void doUserPhoneSignup() {      //call 會員電話申請
        UserPhoneSignupReq req = new UserPhoneSignupReq();
        req.phoneCountry = phonecountry.getText().toString();
        req.phoneNumber = input_phone.getText().toString();


        try {
            DataManager.getInstance().updateUserPhoneSignupData(req);
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doUserPhoneVerify() {
        UserPhoneVerifyReq req = new UserPhoneVerifyReq();
        req.phoneCountry = phonecountry.getText().toString();
        req.phoneNumber = input_phone.getText().toString();
        // The verification code typed into the password field is sent as the request's code.
        req.code = password.getText().toString();

        try {
            DataManager.getInstance().updateUserPhoneVerifyData(req);
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies can arrive off the main thread, so each branch runs on the UI thread and cancels the
     * loading dialog first. Replies of any other type are ignored.
     */
    @Override
    public void update(Observable observable, final Object data) {        //要注意 回傳的結果，不同status

        if (data instanceof UserPhoneVerifyRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();

                UserPhoneVerifyRes res = (UserPhoneVerifyRes) data;
                if (res.status == 0) {   //正常情況
                    // Both branches store "+" followed by the country code and the number. For
                    // code 886 and number 912345678, each gives +886912345678.
                    DataManager.getInstance().getSP().setPhoneVerify(true);
                    if (phonecountry.getText().toString().equals("886"))
                        DataManager.getInstance().getSP().setUserPhone("+886" + input_phone.getText().toString()); //會員手機 存到SP
                    else
                        DataManager.getInstance().getSP().setUserPhone("+" + phonecountry.getText().toString() + input_phone.getText().toString()); //會員手機 存到SP
                    // Closing the success message pops this fragment off the back stack.
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.verify_success), false).setOnClickListener(v -> {
                        mActivity.onBackPressed();
                        DialogManager.getInstance().cancelDialog();
                    });
                } else if (res.status == 51) {      //要合併帳號
                    // The request is built before the dialog so the second button's lambda can
                    // capture it. The two views returned are the dialog's buttons: index 0 fetches
                    // both accounts' data for the chooser, and index 1 sends a merge with mode 2.
                    final UserAccountMergeReq req = new UserAccountMergeReq();
                    req.phoneCountry = phonecountry.getText().toString();
                    req.phoneNumber = input_phone.getText().toString();
                    // Appends a prompt to the server's first error message asking whether to merge
                    // the accounts, after which the user must log in again.
                    SparseArray views = DialogManager.getInstance().showMessageListener(mActivity, res.errMsgs[0] + "，是否要合併帳號使資料同步，完成後需重新登入");
                    ((TextView) views.get(0)).setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                        DialogManager.getInstance().showLoading(mActivity);
                        DataManager.getInstance().updateUserAccountMergeDataData();
                    });
                    ((TextView) views.get(1)).setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                        req.mode = 2;
                        DialogManager.getInstance().showLoading(mActivity);
                        DataManager.getInstance().updateUserAccountMergeData(req);
                    });
                } else {   //狀況不只一個
                    // Any other status shows the first server message and unlocks the controls so
                    // the user can edit and retry.
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                    send.setEnabled(true);
                    phonecountry.setEnabled(true);
                    input_phone.setEnabled(true);
                }
            });

            //電話申請狀態
        } else if (data instanceof UserPhoneSignupRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                UserPhoneSignupRes res = (UserPhoneSignupRes) data;
                if (res.status == 0) {  //正常
                    // Unlike a verify success, this marks the phone unverified and stores the bare
                    // number without a "+" or country prefix; the prefixed form is written only
                    // after verification or merge.
                    Toast.makeText(mActivity, getString(R.string.send_already), Toast.LENGTH_SHORT).show();
                    DataManager.getInstance().getSP().setPhoneVerify(false);
                    DataManager.getInstance().getSP().setUserPhone(input_phone.getText().toString()); //會員手機 存到SP
                } else {   //狀況不只一個
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                    send.setEnabled(true);
                    phonecountry.setEnabled(true);
                    input_phone.setEnabled(true);
                }
            });

        } else if (data instanceof UserAccountMergeRes) {  //帳戶合併
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                UserAccountMergeRes res = (UserAccountMergeRes) data;
                // On success the phone is stored just as on a verify success. The reply's mode
                // then decides what follows: 1 logs the user out, 2 shows success and goes back,
                // and any other value only stores the phone.
                if (res.status == 0) {
                    DataManager.getInstance().getSP().setPhoneVerify(true);
                    if (phonecountry.getText().toString().equals("886"))
                        DataManager.getInstance().getSP().setUserPhone("+886" + input_phone.getText().toString()); //會員手機 存到SP
                    else
                        DataManager.getInstance().getSP().setUserPhone("+" + phonecountry.getText().toString() + input_phone.getText().toString()); //會員手機 存到SP
                    if (res.mode == 1) {
                        // updateLogoutData returns false on failure, and only then is a toast
                        // shown. What happens after a successful logout is left to DataManager.
                        if (!DataManager.getInstance().updateLogoutData())
                            Toast.makeText(mActivity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                    } else if (res.mode == 2) {

                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.verify_success), false).setOnClickListener(v -> {
                            mActivity.onBackPressed();
                            DialogManager.getInstance().cancelDialog();
                        });

                    }
                } else {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                    send.setEnabled(true);
                    phonecountry.setEnabled(true);
                    input_phone.setEnabled(true);
                }
            });

        } else if (data instanceof UserAccountMergeDataRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                UserAccountMergeDataRes res = (UserAccountMergeDataRes) data;
                if (res.status == 0) {
                    // Opens the account chooser. The loading dialog has already been cancelled
                    // above, so if the chooser returns early nothing is left on screen.
                    showMergeDialog(res.results);
                } else {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                    send.setEnabled(true);
                    phonecountry.setEnabled(true);
                    input_phone.setEnabled(true);
                }
            });
        }
    }

    //要進行合併 要call showMergeDialog 再傳給 doUserAccountMerge
    private void showMergeDialog(UserAccountMergeDataRes.Results[] results) {
        // The dialog shows exactly two accounts side by side. Any other count returns silently,
        // with the controls still locked.
        if (results.length != 2) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(mActivity, R.layout.merge_dialog, null);
        // As in showDialog, the content view is set after show() so the custom layout replaces the
        // default.
        dialog.show();
        dialog.setContentView(view);
        ImageView img_avatar = view.findViewById(R.id.img_avatar);
        ImageView img_avatar2 = view.findViewById(R.id.img_avatar2);
        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_name2 = view.findViewById(R.id.tv_name2);
        TextView tv_friend = view.findViewById(R.id.tv_friend);
        TextView tv_friend2 = view.findViewById(R.id.tv_friend2);
        TextView tv_article = view.findViewById(R.id.tv_article);
        TextView tv_article2 = view.findViewById(R.id.tv_article2);
        TextView tv_order = view.findViewById(R.id.tv_order);
        TextView tv_order2 = view.findViewById(R.id.tv_order2);
        TextView tv_check = view.findViewById(R.id.tv_check);
        TextView tv_check2 = view.findViewById(R.id.tv_check2);

        //兩張圖 兩個合併
        AsyncImageLoader.loadImage(img_avatar, results[0].userPhoto);  //載入頭像
        AsyncImageLoader.loadImage(img_avatar2, results[1].userPhoto); //載入頭像

        tv_name.setText(results[0].userName);
        tv_name2.setText(results[1].userName);
        tv_friend.setText(getString(R.string.unit_friend, results[0].friendCount));
        tv_friend2.setText(getString(R.string.unit_friend, results[1].friendCount));
        tv_article.setText(getString(R.string.unit_article, results[0].articleCount));
        tv_article2.setText(getString(R.string.unit_article, results[1].articleCount));
        tv_order.setText(getString(R.string.unit_order, results[0].orderCount));
        tv_order2.setText(getString(R.string.unit_order, results[1].orderCount));

        // The first check keeps results[0] and merges results[1] into it. The second check below
        // swaps the roles.
        tv_check.setOnClickListener(v -> {
            doUserAccountMerge(results[0].userID, results[1].userID);    //傳給doUserAccountMerge()
            dialog.cancel();
        });

        tv_check2.setOnClickListener(v -> {
            doUserAccountMerge(results[1].userID, results[0].userID);
            dialog.cancel();
        });
    }

    /**
     * uid1 is the account kept and uid2 the one merged into it. Mode 1 here is the value update()
     * compares against to trigger the logout.
     */
    private void doUserAccountMerge(String uid1, String uid2) {
        UserAccountMergeReq req = new UserAccountMergeReq();
        req.phoneCountry = phonecountry.getText().toString();
        req.phoneNumber = input_phone.getText().toString();
        req.mode = 1;
        req.keepUID = uid1;
        req.mergedUID = uid2;
        try {
            DataManager.getInstance().updateUserAccountMergeData(req);   //call 合併帳號，回來後 要再比對 if (res.mode == 1 )
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
