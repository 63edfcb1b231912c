/*
 * Hosts one screen at a time as a fragment in a single container, picked by the BNFragmentEnum
 * stored under "FragmentType" in the launching intent's "Bundle" extra. onCreate maps that enum to
 * one or more fragments and pushes each onto the back stack through switchToFragment, which tags
 * them so later code can find them by tag. onBackPressed looks at the top fragment to let it block
 * back, show a dialog, pass a result to the caller, or pop, and closes the activity once fewer
 * than two back stack entries remain. onActivityResult sends map, QR scanner and login results
 * back to tagged fragments, or starts the sign-in and verify requests, which wait for a Firebase
 * instance token and then hand off to DataManager. A static mActivity reference is set in onCreate
 * and onStart, cleared by closeActivity, and read through getActivity.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.DataType.FBidRes;
import com.RenreTia.Ride.DataType.SignIn.SignInReq;
import com.RenreTia.Ride.DataType.Verify.Phone;
import com.RenreTia.Ride.DataType.Verify.Platform;
import com.RenreTia.Ride.DataType.Verify.Uids;
import com.RenreTia.Ride.DataType.Verify.VerifyReq;
import com.RenreTia.Ride.Fragment.AreaFragment;
import com.RenreTia.Ride.Fragment.CallCarSaveFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomGroupFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomOrderFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomSaveFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.InviteFriendGroupFragment;
import com.RenreTia.Ride.Fragment.CueMemberFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CueLeaveMessageFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCueEvaluationFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCuePostFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCueSubFragment;
import com.RenreTia.Ride.Fragment.LeaderBoardFragment;
import com.RenreTia.Ride.Fragment.LoginFragment;
import com.RenreTia.Ride.Fragment.LoginWithEmailFragment;
import com.RenreTia.Ride.Fragment.OrderCallDriverListFragment;
import com.RenreTia.Ride.Fragment.OrderDetailFragment;
import com.RenreTia.Ride.Fragment.OrderHitchhikeDetailFragment;
import com.RenreTia.Ride.Fragment.OrderHitchhikeFragment;
import com.RenreTia.Ride.Fragment.OrderModeFragment;
import com.RenreTia.Ride.Fragment.OrderPostFragment;
import com.RenreTia.Ride.Fragment.PassengerJoinHitchhikeFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoEditFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoFragment;
import com.RenreTia.Ride.Fragment.PhoneCheckFragment;
import com.RenreTia.Ride.Fragment.PictureAlbumFragment;
import com.RenreTia.Ride.Fragment.QrCodeAndReaderFragment;
import com.RenreTia.Ride.Fragment.RouteDesignFirstFragment;
import com.RenreTia.Ride.Fragment.SearchCallCarFragment;
import com.RenreTia.Ride.Fragment.SearchPeopleFragment;
import com.RenreTia.Ride.Fragment.SearchingFriendFragment;
import com.RenreTia.Ride.Fragment.Transport.RailRouteSearchFragment;
import com.RenreTia.Ride.Fragment.Transport.StationInformationFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportRouteSearchFragment;
import com.RenreTia.Ride.Fragment.UnBlockFragment;
import com.RenreTia.Ride.Fragment.UnhideFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Method;
import com.bumptech.glide.manager.SupportRequestManagerFragment;
import com.facebook.CallbackManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

//RenreTia content layout
public class BNContentActivity extends BaseActivity {

    /**
     * Created in each onCreate, and every onActivityResult hands its arguments to it before the
     * request-code switch, so any Facebook SDK callbacks registered on it get their results.
     */
    public CallbackManager callbackManager;
    /**
     * Static, so it points at whichever instance ran onCreate or onStart last; closeActivity sets
     * it back to null, and the Firebase listeners use it for Toasts and the loading dialog.
     */
    private static BNContentActivity mActivity;

    /**
     * Request codes for map screens; each is acted on only when the result code is 300, and then
     * the returned extras are passed to the matching fragment's setMap.
     */
    final static private int OrderDetailMapCallBack = 105;
    final static private int OrderChatRoomMapLocationCallBack = 106;
    final static private int RouteDesignFirstCallBack = 108;
    final static private int HitchhikeJoinFirstCallBack = 109;
    final static private int OrderPostMapNewCallBack = 110;

    /**
     * Login request codes: 500 and 501 both lead to doSignin, while 502 leads to doVerify.
     */
    final static private int SocialLoginCallBack = 500;
    final static private int SignInCallBack = 501;
    final static private int RegisterCallBack = 502;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bn_content);
        mActivity = this;
        // The intent must carry this bundle with a BNFragmentEnum under "FragmentType", which the
        // switch casts; the same bundle object becomes the arguments of every fragment created
        // below.
        Bundle bundle = getIntent().getBundleExtra("Bundle");

        Object o = bundle.getSerializable("FragmentType");
        callbackManager = CallbackManager.Factory.create();

        // After recreation the fragment manager restores the earlier fragments and back stack by
        // itself, so forcing NoThing keeps a second copy of the start screen from being pushed on
        // top.
        if (savedInstanceState != null) {
            // 手機回收fragment
            o = BNFragmentEnum.NoThing;
        }
        switch ((BNFragmentEnum) o) {
            case CallCarSaveFragment: {
                CallCarSaveFragment fragment = new CallCarSaveFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case OrderCallDriverListFragment: {
                // For orderMode 1 or 3 the order detail is pushed first, so it sits under the
                // driver list and back returns to it; callmode is then added to the bundle (1 for
                // mode 1, 2 for mode 3), with callDriver true. Any other orderMode pushes only the
                // driver list, without callmode.
                if (bundle.getInt("orderMode") == 1) {
                    OrderDetailFragment fragment = new OrderDetailFragment();
                    // The tag includes the orderID so onActivityResult can find this detail later
                    // by "OrderDetail" plus the current order ID.
                    switchToFragment(fragment, bundle, "OrderDetail" + bundle.getString("orderID"));

                    bundle.putInt("callmode", 1);
                    bundle.putBoolean("callDriver", true);
                } else if (bundle.getInt("orderMode") == 3) {
                    OrderDetailFragment fragment = new OrderDetailFragment();
                    switchToFragment(fragment, bundle, "OrderDetail" + bundle.getString("orderID"));

                    bundle.putInt("callmode", 2);
                    bundle.putBoolean("callDriver", true);
                }
                // Pushed last in every orderMode, so the driver list is always the top screen.
                OrderCallDriverListFragment fragment = new OrderCallDriverListFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case ChatRoomFragment: {
                ChatRoomFragment fragment = new ChatRoomFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case ChatRoomGroupFragment: {
                ChatRoomGroupFragment fragment = new ChatRoomGroupFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case ChatRoomOrderFragment: {
                ChatRoomOrderFragment fragment = new ChatRoomOrderFragment();
                // Tagged per order ID, so each order's chat room gets its own tag and back stack
                // entry name.
                switchToFragment(fragment, bundle, "chatRoom" + bundle.getString("orderID"));
                break;
            }
            case ChatRoomSaveFragment: {
                // Builds a three-level stack of search, saved list and chat room, so back from the
                // chat room goes to the saved list and then to the search screen.
                SearchCallCarFragment fragment = new SearchCallCarFragment();
                switchToFragment(fragment, bundle);

                CallCarSaveFragment fragment2 = new CallCarSaveFragment();
                switchToFragment(fragment2, bundle);

                ChatRoomSaveFragment fragment3 = new ChatRoomSaveFragment();
                switchToFragment(fragment3, bundle, "chatRoom" + bundle.getString("chatRoomID"));
                break;
            }
            //執行打開英雄榜
            case DriverHeroFragment: {
                LeaderBoardFragment fragment = new LeaderBoardFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case CueLeaveMessageFragment: {
                CueLeaveMessageFragment fragment = new CueLeaveMessageFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case CueMemberFragment: {
                CueMemberFragment fragment = new CueMemberFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case FriendCuePostFragment: {
                FriendCuePostFragment fragment = new FriendCuePostFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case FriendCueSubFragment: {
                FriendCueSubFragment fragment = new FriendCueSubFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case LoginFragment: {
                LoginFragment fragment = new LoginFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case LoginWithEmailFragment: {
                LoginWithEmailFragment fragment = new LoginWithEmailFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            //執行打開取得叫單車內容詳細
            case OrderDetailFragment: {
                OrderDetailFragment fragment = new OrderDetailFragment();
                switchToFragment(fragment, bundle, "OrderDetail" + bundle.getString("orderID"));
                break;
            }
            case OrderModeFragment: {
                OrderModeFragment fragment = new OrderModeFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case OrderHitchhikeFragment: {
                OrderHitchhikeFragment fragment = new OrderHitchhikeFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case OrderHitchhikeDetailFragment: {
                OrderHitchhikeDetailFragment fragment = new OrderHitchhikeDetailFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case OrderPostFragment: {
                OrderPostFragment fragment = new OrderPostFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case AreaFragment: {
                AreaFragment fragment = new AreaFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case InviteFriendGroupFragment: {
                InviteFriendGroupFragment fragment = new InviteFriendGroupFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            //執行打開個人頁編輯
            case PersonalInfoEditFragment: {
                PersonalInfoEditFragment fragment = new PersonalInfoEditFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            //執行打開個人頁
            case PersonalInfoFragment: {
                PersonalInfoFragment fragment = new PersonalInfoFragment();
                // Tagged with the visited user's ID instead of the class name, so it can't be
                // found by "PersonalInfoFragment".
                switchToFragment(fragment, bundle, bundle.getString("visitedID"));
                break;
            }
            case PhoneCheckFragment: {
                PhoneCheckFragment fragment = new PhoneCheckFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            //打開相簿
            case PictureAlbumFragment: {
                PictureAlbumFragment fragment = new PictureAlbumFragment();
                // Tagged with the photo ID, so each album screen gets its own tag.
                switchToFragment(fragment, bundle, bundle.getString("PhotoID"));
                break;
            }
            //執行搜尋計程車並搓合
            case SearchCallCarFragment: {
                SearchCallCarFragment fragment = new SearchCallCarFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            //執行搜尋好友
            case SearchPeopleFragment: {
                SearchPeopleFragment fragment = new SearchPeopleFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case QrCodeAndReaderFragment: {
                QrCodeAndReaderFragment fragment = new QrCodeAndReaderFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            //執行解除封鎖
            case UnBlockFragment: {
                UnBlockFragment fragment = new UnBlockFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case UnhideFragment: {
                UnhideFragment fragment = new UnhideFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            //執行搜尋好友
            case SearchingFriendFragment: {
                SearchingFriendFragment fragment = new SearchingFriendFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case RouteDesignFirstFragment: {
                RouteDesignFirstFragment fragment = new RouteDesignFirstFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case StationInformationFragment: {
                StationInformationFragment fragment = new StationInformationFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case TransportRouteSearchFragment: {
                TransportRouteSearchFragment fragment = new TransportRouteSearchFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            case RailRouteSearchFragment: {
                RailRouteSearchFragment fragment = new RailRouteSearchFragment();
                switchToFragment(fragment, bundle);
                break;
            }
            // Unlike the other cases, this one has no braces, so its local `fragment` stays in
            // scope for the rest of the switch; a case added after it cannot declare another
            // `fragment` without braces.
            case FriendCueEvaluationFragment:
                FriendCueEvaluationFragment fragment = new FriendCueEvaluationFragment();
                switchToFragment(fragment, bundle);
                break;
            // Adds nothing, leaving the fragments the manager restored as they are.
            case NoThing:
                break;
        }
    }

    /**
     * The default tag is the class's simple name, and that is the exact string used by the
     * findFragmentByTag lookups for "RailRouteSearchFragment", "OrderPostFragment" and the like,
     * so those fragments must be pushed through this overload.
     */
    private void switchToFragment(Fragment fragment, Bundle data) {

        switchToFragment(fragment, data, fragment.getClass().getSimpleName());
    }

    private void switchToFragment(Fragment fragment, Bundle data, String FragmentTag) {

        // Each call replaces the container's content and records the transaction under the same
        // tag, so every pushed fragment, the first one included, adds one back stack entry.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(data);
        fragmentTransaction.replace(R.id.simple_fragment, fragment, FragmentTag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(FragmentTag);
        // commit() only schedules the transaction, so in onCreate's multi-push cases the fragments
        // are added in call order once the main thread runs them.
        fragmentTransaction.commit();
    }

    /**
     * Does not call super, so all back handling is here. Each branch either returns to block back,
     * pops, or falls through to the final check, which closes the activity.
     */
    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentsCount = fragmentManager.getFragments().size();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Fragment fragment;
            // Glide adds its own SupportRequestManagerFragment, which has no UI, to the manager;
            // when that is last in the list, the real top screen is the one before it. Example:
            // fragments [A, B, glide] gives B, and [A, B] gives B.
            if (fragmentManager.getFragments().get(fragmentsCount - 1) instanceof SupportRequestManagerFragment) {
                fragment = fragmentManager.getFragments().get(fragmentsCount - 2);
            } else {
                fragment = fragmentManager.getFragments().get(fragmentsCount - 1);
            }

            if (fragment instanceof OrderDetailFragment) {

                // A true return means leaveDialog has shown a dialog, so back is used up here;
                // otherwise the detail screen is popped.
                if (((OrderDetailFragment) fragment).leaveDialog()) {
                    //有行程中的彈窗
                    return;
                } else {

                    fragmentManager.popBackStack();
                }
            } else if (fragment instanceof PersonalInfoEditFragment && PersonalInfoEditFragment.checkChangeDialog()) {

                //有未儲存變更的彈窗
                PersonalInfoEditFragment.saveChangeDialog(this);
                return;
            } else if (fragment instanceof RailRouteSearchFragment) {

                // Looked up by its class-name tag rather than by using the top fragment. If
                // myOnKeyDown returns false, nothing is popped here, and only the final check can
                // act.
                RailRouteSearchFragment RailRouteSearch = (RailRouteSearchFragment) fragmentManager.findFragmentByTag("RailRouteSearchFragment");
                if (RailRouteSearch != null) {
                    if (RailRouteSearch.myOnKeyDown()) {
                        return;
                    }
                }
            } else if (fragment instanceof ChatRoomFragment || fragment instanceof ChatRoomGroupFragment || fragment instanceof ChatRoomOrderFragment || fragment instanceof ChatRoomSaveFragment) {

                boolean isChatRoomFragment = fragment instanceof ChatRoomFragment;

                // Each chat room type must report isWindowsClose() true before back leaves it;
                // otherwise the method returns and the chat room stays.
                if ((isChatRoomFragment && ((ChatRoomFragment) fragment).isWindowsClose()) ||
                        (fragment instanceof ChatRoomGroupFragment && ((ChatRoomGroupFragment) fragment).isWindowsClose()) ||
                        (fragment instanceof ChatRoomOrderFragment && ((ChatRoomOrderFragment) fragment).isWindowsClose()) ||
                        (fragment instanceof ChatRoomSaveFragment && ((ChatRoomSaveFragment) fragment).isWindowsClose())) {

                    // Only the plain ChatRoomFragment passes its last message hash to
                    // SearchPeopleFragment, and only when one is registered under that tag, before
                    // it is popped.
                    if (isChatRoomFragment) {

                        Fragment searchPeopleFragment = fragmentManager.findFragmentByTag("SearchPeopleFragment");
                        if (searchPeopleFragment != null) {
                            ((SearchPeopleFragment) searchPeopleFragment).updateLastMessageHash(((ChatRoomFragment) fragment).getLastMessageHash());
                        }
                    }
                    fragmentManager.popBackStack();
                } else {
                    return;
                }
            } else if (fragment instanceof FriendCuePostFragment) {

                // Back on the post editor always shows a confirm dialog and stops here; confirming
                // closes the whole activity instead of popping one screen.
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_edit_article_msg), true).setOnClickListener(v -> {
                    DialogManager.getInstance().cancelDialog();
                    closeActivity();
                });
                return;
            } else if (fragment instanceof TransportRouteSearchFragment) {
                TransportRouteSearchFragment TransportRouteSearch = (TransportRouteSearchFragment) fragmentManager.findFragmentByTag("TransportRouteSearchFragment");
                if (TransportRouteSearch != null) {

                    // The MRT station is checked first: if both are set, the MRT data is returned
                    // with result code 100; a bus stop alone gives result code 101; if neither is
                    // set, no result is set. Missing keys are copied as "" or 0.0. Nothing is
                    // popped, so the final check decides whether the activity closes.
                    Bundle mrtBundle = TransportRouteSearch.getMRTClickedStation();
                    Bundle busBundle = TransportRouteSearch.getBusClickedStation();
                    if (mrtBundle != null) {
                        Intent mrtIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("stationID", mrtBundle.getString("stationID", ""));
                        bundle.putString("stationName", mrtBundle.getString("stationName", ""));
                        bundle.putString("stationNameEn", mrtBundle.getString("stationNameEn", ""));
                        bundle.putString("distance", mrtBundle.getString("distance", ""));
                        bundle.putString("predict", mrtBundle.getString("predict", ""));
                        bundle.putDouble("lat", mrtBundle.getDouble("lat", 0.0));
                        bundle.putDouble("lng", mrtBundle.getDouble("lng", 0.0));
                        mrtIntent.putExtras(bundle);
                        setResult(100, mrtIntent);
                    } else if (busBundle != null) {
                        Intent busIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("stopName", busBundle.getString("stopName", ""));
                        bundle.putString("stopNameEn", busBundle.getString("stopNameEn", ""));
                        bundle.putString("distance", busBundle.getString("distance", ""));
                        bundle.putString("predict", busBundle.getString("predict", ""));
                        bundle.putDouble("lat", busBundle.getDouble("lat", 0.0));
                        bundle.putDouble("lng", busBundle.getDouble("lng", 0.0));
                        busIntent.putExtras(bundle);
                        setResult(101, busIntent);
                    }
                }
            } else {
                // With one entry left, nothing is popped, which leaves the final check to close
                // the activity instead of showing an empty container.
                if (fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStack();
                }
            }
        }

        // popBackStack() is asynchronous, so this count is still the value from before any pop in
        // this call. Example: with 2 entries the screen is popped and the count still reads 2, so
        // the activity stays; on the next back the count is 1 and closeActivity runs.
        if (fragmentManager.getBackStackEntryCount() < 2) {
            closeActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, including ones the switch below ignores.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case OrderDetailMapCallBack:

                if (resultCode == 300) {

                    // The lookup works only if DataManager's current order ID equals the orderID
                    // used in the tag when the detail was pushed in onCreate.
                    OrderDetailFragment orderDetailFragment = (OrderDetailFragment) getSupportFragmentManager().findFragmentByTag("OrderDetail" + DataManager.getInstance().getOrderID());
                    orderDetailFragment.setMap(data.getExtras());
                }
                break;

            case OrderChatRoomMapLocationCallBack:

                if (resultCode == 300) {

                    // 取得現在堆疊內所有的Fragments
                    FragmentManager mFragmentManager = getSupportFragmentManager();
                    // Chooses the top fragment the same way onBackPressed does, skipping Glide's
                    // fragment, and applies the location only when an order chat room is the top
                    // screen.
                    int size = mFragmentManager.getFragments().size();

                    if (mFragmentManager.getBackStackEntryCount() > 0) {

                        Fragment fragment;
                        if (mFragmentManager.getFragments().get(size - 1) instanceof SupportRequestManagerFragment) {

                            fragment = mFragmentManager.getFragments().get(size - 2);
                        } else {
                            fragment = mFragmentManager.getFragments().get(size - 1);
                        }

                        if (fragment instanceof ChatRoomOrderFragment) {

                            ((ChatRoomOrderFragment) fragment).setMap(data.getExtras());
                        }
                    }
                }
                break;

            case RouteDesignFirstCallBack:

                // The RouteDesignFirstFragment, PassengerJoinHitchhikeFragment and
                // OrderPostFragment cases find their fragment by its simple class name, so it must
                // be in the manager under that tag.
                if (resultCode == 300) {
                    ((RouteDesignFirstFragment) getSupportFragmentManager().findFragmentByTag("RouteDesignFirstFragment")).setMap(data.getExtras());
                }
                break;

            case HitchhikeJoinFirstCallBack:

                if (resultCode == 300) {
                    ((PassengerJoinHitchhikeFragment) getSupportFragmentManager().findFragmentByTag("PassengerJoinHitchhikeFragment")).setMap(data.getExtras());
                }
                break;

            case OrderPostMapNewCallBack: {

                if (resultCode == 300) {
                    ((OrderPostFragment) getSupportFragmentManager().findFragmentByTag("OrderPostFragment")).setMap(data.getExtras());
                }
                break;
            }

            case IntentIntegrator.REQUEST_CODE: {

                // Runs for ZXing's own request code; contents are null when the scan returned
                // nothing, and then no screen is opened.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                String Result;
                if (result.getContents() != null) {
                    Result = result.getContents();
                    // Takes the text after the first "id=": "x?id=abc" gives an indexOf of 2, plus
                    // 3 gives substring(5), which is "abc". Without "id=", indexOf returns -1 and
                    // the substring starts at index 2.
                    String friendID = Result.substring(Result.indexOf("id=") + 3);
                    Method.logE("Result", friendID);

                    Bundle bundle = new Bundle();
                    bundle.putString("TargetID", friendID);
                    SearchPeopleFragment searchPeopleFragment = new SearchPeopleFragment();
                    // The found ID is pushed as TargetID on a new SearchPeopleFragment on top of
                    // the current stack.
                    switchToFragment(searchPeopleFragment, bundle);
                }
                break;
            }

            case SocialLoginCallBack:
            case SignInCallBack: {

                // The token comes from the returned intent, while the uid is the social ID stored
                // earlier in DataManager's SP.
                if (resultCode == 300) {

                    String accessToken = data.getExtras().getString("accessToken");
                    String uid = DataManager.getInstance().getSP().getFBSocialID();

                    doSignin(uid, accessToken);
                }
                break;
            }

            case RegisterCallBack:

                if (resultCode == 300) {

                    String accessToken = data.getExtras().getString("accessToken");
                    String uid = DataManager.getInstance().getSP().getFBSocialID();

                    // Registration uses the same token and uid but sends a verify request instead
                    // of a sign-in.
                    doVerify(uid, accessToken);
                }
                break;
        }
    }

    /**
     * Returns null after closeActivity, and otherwise whichever instance last ran onCreate or
     * onStart.
     */
    public static BNContentActivity getActivity() {
        return mActivity;
    }

    /**
     * Asks Firebase for the instance ID asynchronously and, on success, builds a VerifyReq with
     * the access token as code, an empty phone, platform type 2, the device's ANDROID_ID and the
     * FCM token, then passes it to DataManager. A failure only shows a Toast.
     */
    private void doVerify(String uid, String accessToken) {

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {

            VerifyReq request = new VerifyReq();
            request.kind = 0;
            request.uid = uid;
            request.code = accessToken;
            request.phone = new Phone();
            request.phone.country = 0;
            request.phone.number = "";
            request.platform = new Platform();
            request.platform.type = 2;
            request.platform.device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            request.platform.fcmDeviceID = instanceIdResult.getToken();

            // The stored IDs are a JSON string parsed into FBidRes; each data entry gives one Uids
            // with its id and app id, so 3 entries give an array of length 3. When the string is
            // empty, uids is left unset.
            if (!DataManager.getInstance().getSP().getFBUIDs().equals("")) {

                FBidRes fBidRes = new Gson().fromJson(DataManager.getInstance().getSP().getFBUIDs(), FBidRes.class);
                request.uids = new Uids[fBidRes.data.length];
                for (int i = 0; i < request.uids.length; i++) {
                    request.uids[i] = new Uids();
                    request.uids[i].id = fBidRes.data[i].id;
                    request.uids[i].appId = fBidRes.data[i].app.id;
                }
            }
            DataManager.getInstance().updateVerifyData(request);
        }).addOnFailureListener(e -> Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show());
    }

    /**
     * Builds the request the same way as doVerify but with accessToken in place of code, no phone,
     * and a loading dialog shown before DataManager.updateSignInData.
     */
    private void doSignin(String uid, String accessToken) {

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {

            SignInReq request = new SignInReq();
            request.kind = 0;
            request.uid = uid;
            request.accessToken = accessToken;
            request.platform = new Platform();
            request.platform.type = 2;
            request.platform.device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            request.platform.fcmDeviceID = instanceIdResult.getToken();

            if (!DataManager.getInstance().getSP().getFBUIDs().equals("")) {

                FBidRes fBidRes = new Gson().fromJson(DataManager.getInstance().getSP().getFBUIDs(), FBidRes.class);

                request.uids = new Uids[fBidRes.data.length];
                for (int i = 0; i < request.uids.length; i++) {
                    request.uids[i] = new Uids();
                    request.uids[i].id = fBidRes.data[i].id;
                    request.uids[i].appId = fBidRes.data[i].app.id;
                }
            }
            // The loading dialog is shown only after the Firebase token arrives and only for
            // sign-in, not for verify.
            DialogManager.getInstance().showLoading(mActivity);
            DataManager.getInstance().updateSignInData(request);
        }).addOnFailureListener(e -> Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onStart() {

        super.onStart();
        // Setting it again here makes the static reference point at this instance again once it
        // becomes visible after another instance has set it.
        mActivity = this;
    }

    public void closeActivity() {

        // Cleared before finish so getActivity returns null once this screen is closing.
        mActivity = null;
        this.finish();
    }
}
