/*
 * Shows a user's profile page: a header with name, photos, counts and relationship actions, above
 * a paged list of that user's cues. Each request goes out through a DataManager singleton call,
 * and replies come back into update, which branches on the reply's type and posts view changes to
 * the main thread. The startup order matters: onCreateView reads the visited user ID,
 * onActivityCreated builds the list and header and sends the detail, totals and personal-info
 * requests, and onStart loads the first page of cues. The personal-info reply picks which header
 * controls to show by comparing the visited ID with the signed-in user's ID, then refreshes
 * details and totals. Profile and wall photos are cropped, size-checked and uploaded, and the
 * uploaded URL is saved to the profile.
 */
package com.RenreTia.Ride.Fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.CueSaveMapActivity;
import com.RenreTia.Ride.Activity.PocketListActivity;
import com.RenreTia.Ride.Activity.TripListActivity;
import com.RenreTia.Ride.Adapter.FirendCue.CueListAdapter;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendReq;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendReq;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople.ChatWithPeopleReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople.ChatWithPeopleRes;
import com.RenreTia.Ride.DataType.FriendCue.CueHide.CueHideRes;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListReq;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListRes;
import com.RenreTia.Ride.DataType.FriendCue.DeleteCue.DeleteCueRes;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoReq;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.UpdatePersonalInfo.UpdatePersonalInfoReq;
import com.RenreTia.Ride.DataType.UpdatePersonalInfo.UpdatePersonalInfoRes;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockReq;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockRes;
import com.RenreTia.Ride.DataType.UserDetail.UserDetailReq;
import com.RenreTia.Ride.DataType.UserDetail.UserDetailRes;
import com.RenreTia.Ride.DataType.UserProfileTotal.UserProfileTotalReq;
import com.RenreTia.Ride.DataType.UserProfileTotal.UserProfileTotalRes;
import com.RenreTia.Ride.DataType.UserStatusUpdate.UserStatusUpdateReq;
import com.RenreTia.Ride.DataType.UserStatusUpdate.UserStatusUpdateRes;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockReq;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockRes;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportLoveStationFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.AWSUploader;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.FooterListView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Observable;

/**
 * Registered as the list's listener in initList, so FooterListView calls onLoadMore when more cues
 * are wanted. update(Observable, Object) is the java.util.Observer entry point through which every
 * reply object arrives.
 */
public class PersonalInfoFragment extends ObserverFragment implements FooterListView.IXListViewListener {
    private View v;
    /**
     * Backing data for cueListAdapter. It is never reassigned, only cleared and appended in place,
     * and notifyDataSetChanged follows each change.
     */
    private ArrayList<CueListRes.Result> cueListArray = new ArrayList<>();
    private LocationManager locationManager;
    private FooterListView personal_list;
    private CueListAdapter cueListAdapter;
    private PersonalInfoHeader header;
    /**
     * Zero means the next cue request asks for the first page. Any other value means paging
     * continues after the last loaded cue. onLoadMore sets it to the list size, and the refresh
     * paths set it back to 0.
     */
    private int mSkip = 0;
    /**
     * ID of the user being viewed, read from the "visitedID" argument. Comparing it with the
     * signed-in user's ID switches between own-profile and visitor behaviour, and most requests
     * carry it.
     */
    private String targetID = null;
    /**
     * Entries of the more-button menu. The click handler in setActionBar matches the tapped index,
     * so the order block, report, cancel must be kept.
     */
    private String[] editFriendString;
    /**
     * When true, the next cue-list reply scrolls back to the first row and then clears the flag.
     * It is set after a cue is hidden or deleted.
     */
    private boolean isTop = false;
    /**
     * Becomes true once a chat room has been opened. From then on doGetPersonalInfo does not show
     * the loading dialog.
     */
    private boolean isChat = false;
    /**
     * True until the first onRefresh. That first call skips the cue request because onStart has
     * already asked for the first page.
     */
    private boolean isFirst = true;
    /**
     * Decides whether onStart reloads the cue list. The adapter listener can set it to false so
     * the next onStart skips one reload, and onStart sets it back to true.
     */
    private boolean isRefresh = true;
    /**
     * Set by doGetPersonalInfo and cleared after its reply is handled. A GetPersonalInfoRes that
     * arrives while it is false is dropped, so only replies that follow this fragment's own
     * requests touch the header.
     */
    private boolean isCall = false;
    private TextView tv_noRecord;
    private AlertDialog dialog;
    private ImageView img_more;
    private GetPersonalInfoRes getPersonalInfoRes;
    private UserDetailRes userDetailRes;
    private String language;
    /**
     * Copied from DataManager in the totals reply when viewing one's own profile. The transport
     * shortcuts add coordinates to their arguments only when it is set.
     */
    private Location myLocation;
    /**
     * Receiver taken from PhotoUploadListener's getReceiver. onDestroy unregisters it if it was
     * set.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The avatar crop and the wall crop share this path. The request code is carried through
        // to the upload, so the finished URL lands in the right profile field.
        if (requestCode == Reference.PersonalInfoFragment_PERSONAL || requestCode == Reference.PersonalInfoFragment_WALL) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A cancelled crop does nothing.
            if (resultCode == mActivity.RESULT_OK) {
                File f = new File(result.getUri().getPath());
                // 15728640 bytes is 15 × 1024 × 1024, a 15 MiB cap. An empty file, or one at or
                // above the cap, gets the oversize toast instead of an upload.
                if (f.length() > 0 && f.length() < 15728640L) {
                    setPhotoUpload(requestCode, result.getUri());
                } else {
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Starts the upload of the cropped image. The PhotoUploadListener created here keeps
     * requestCode, so on completion UpdatePersonalInfo stores the URL as either avatar or wall
     * photo. A null Uri is ignored.
     */
    private void setPhotoUpload(final int requestCode, Uri pickedImage) {
        if (pickedImage != null) {
            try {
                // Same size rule as onActivityResult, checked again on the file at the Uri's path.
                // Any exception from reading the file or starting the upload is only printed.
                double fileSize = new File(pickedImage.getPath()).length();
                if (fileSize != 0 && fileSize < 15728640L) {
                    AWSUploader.beginUpload(mActivity, pickedImage, new PhotoUploadListener(mActivity, requestCode));
                } else {
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_personal_info, container, false);
        editFriendString = new String[]{getString(R.string.block), getString(R.string.report), getString(R.string.cancel),};
        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Saved language setting. The bold-prefix lengths in update use their English variants
        // only when this string contains "en".
        language = DataManager.getInstance().getSP().getLanguage();
        // Without the argument targetID stays null, and setActionBar compares it right away, so
        // callers must supply "visitedID".
        if (getArguments() != null)
            targetID = getArguments().getString("visitedID");
        // Must run after targetID is read, because it compares targetID with the signed-in ID.
        setActionBar();
        findView();
        return v;
    }

    private void setActionBar() {
        mActivity.resetActionBar();
        mActivity.setBack(true);
        // Only visitors get the more button. On one's own profile no menu is created and img_more
        // is never assigned.
        if (!targetID.equals(DataManager.getInstance().getSP().getUserID())) {
            img_more = mActivity.setButton(2, R.drawable.ic_profile_friendsetting);
            // Each tap opens a list dialog of editFriendString, and the tapped index picks the
            // action. Index 2 (cancel) matches no branch, so the only effect is the list closing.
            img_more.setOnClickListener(view -> DialogManager.getInstance().showList(mActivity, editFriendString).setOnItemClickListener((adapterView, view1, i, l) -> {
                DialogManager.getInstance().cancelDialog();
                // The name in the confirmation texts is taken from the header as currently shown,
                // so it is whatever the last UserDetailRes filled in.
                String name = header.tv_name.getText().toString();
                if (i == 0) {
                    // Block asks for confirmation first. The UserBlockRes reply then hides this
                    // button and fetches the profile again.
                    if (editFriendString[0].equals(getString(R.string.block))) {
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.str_friend_block_msg, name), true).setOnClickListener(view12 -> {
                            doUserBlock();
                            DialogManager.getInstance().cancelDialog();
                        });
                    }
                } else if (i == 1) {
                    // Report dialog: no title, transparent background, centred, and no dimming,
                    // because FLAG_DIM_BEHIND is masked out of the window flags.
                    dialog = new AlertDialog.Builder(getContext()).create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.flags = wmlp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    dialog.getWindow().setAttributes(wmlp);
                    dialog.show();

                    View dialogView = View.inflate(getContext(), R.layout.dialog_cue_report, null);
                    // Content is set after show(). The two focus flags are cleared so the EditText
                    // can take focus and raise the soft keyboard inside an AlertDialog.
                    dialog.setContentView(dialogView);
                    Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                    EditText ed_content = (EditText) dialogView.findViewById(R.id.ed_content);
                    TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
                    TextView tv_subtitle = (TextView) dialogView.findViewById(R.id.tv_subtitle);
                    TextView tv_ok = (TextView) dialogView.findViewById(R.id.tv_ok);
                    TextView tv_cancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
                    tv_title.setText(R.string.report);
                    tv_subtitle.setText(R.string.report_describe);

                    tv_cancel.setOnClickListener(view12 -> dialog.cancel());
                    tv_ok.setOnClickListener(view12 -> {
                        // Spaces are stripped before the length check, so input made only of
                        // spaces keeps the dialog open. Any other text shows the success toast and
                        // closes the dialog. No request is built from the text here.
                        String temp = ed_content.getText().toString().replace(" ", "");
                        if (temp.length() > 0) {
                            Toast.makeText(getContext(), R.string.report_success, Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    });
                }
            }));
            // Stays hidden until the personal-info reply confirms the viewed user is not blocked.
            img_more.setVisibility(View.GONE);
        }
    }

    private void findView() {
        tv_noRecord = v.findViewById(R.id.tv_noRecord);
        personal_list = v.findViewById(R.id.personal_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts from the first page. initList must run before anything touches header, which is
        // created there.
        mSkip = 0;
        initList();
        tv_noRecord.setVisibility(cueListArray.size() > 0 ? View.GONE : View.VISIBLE);
        // Chat stays disabled until a successful GetPersonalInfoRes enables it.
        header.img_talk.setEnabled(false);
        doUserDetail();
        doUserProfileTotal();
        doGetPersonalInfo();
        // Listeners are attached last because they go on header views that initList has just
        // created.
        setListen();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when coming back from screens opened here, so the cue list reloads its
        // first page each time unless the adapter cleared isRefresh.
        mSkip = 0;
        if (isRefresh)
            doCueList(true);
        isRefresh = true;
    }

    private void initList() {
        // The adapter gets cueListArray, which update later clears and fills.
        cueListAdapter = new CueListAdapter(mActivity, cueListArray, false);
        // The header is a code-built view added above the cue rows, so it scrolls with the list.
        header = new PersonalInfoHeader(mActivity);
        personal_list.addHeaderView(header);
        personal_list.setXListViewListener(this);
        personal_list.setAdapter(cueListAdapter);
        // The adapter reports isMore through this listener. It becomes isRefresh, which the next
        // onStart reads.
        cueListAdapter.setAdapterListener((isMore, isCurrentArticle) -> isRefresh = isMore);
    }

    /**
     * Holder view that inflates header_personal_info into itself and keeps references to its
     * children. It has no behaviour of its own; the fragment sets all texts, visibility and
     * listeners.
     */
    private static class PersonalInfoHeader extends LinearLayout {
        ImageView img_background, civ_user, img_edit, img_talk, img_noCheck, img_block;
        TextView tv_name, tv_message, tv_noCheck, tv_block, tv_callCar, tv_grade, tv_favoriteDriver, tv_online, tv_bus, tv_mrt, tv_rail, tv_bike, tv_trip, tv_pocket, tv_collection, tv_friendNumber;
        LinearLayout ll_favoriteDriver;

        public PersonalInfoHeader(Context context) {
            this(context, null);
        }

        public PersonalInfoHeader(Context context, AttributeSet attrs) {
            super(context, attrs);
            View v = View.inflate(getContext(), R.layout.header_personal_info, null);
            // Full width and content height, so the header wraps its inflated layout inside the
            // list row.
            v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(v);
            // findViewById finds these children because the inflated layout has just been added to
            // this view.
            img_background = (ImageView) findViewById(R.id.img_background);
            civ_user = (ImageView) findViewById(R.id.civ_user);
            img_edit = (ImageView) findViewById(R.id.img_edit);
            img_talk = (ImageView) findViewById(R.id.img_talk);
            img_noCheck = (ImageView) findViewById(R.id.img_noCheck);
            img_block = (ImageView) findViewById(R.id.img_block);
            tv_name = (TextView) findViewById(R.id.tv_name);
            tv_message = (TextView) findViewById(R.id.tv_message);
            tv_noCheck = (TextView) findViewById(R.id.tv_noCheck);
            tv_block = (TextView) findViewById(R.id.tv_block);
            tv_callCar = (TextView) findViewById(R.id.tv_callCar);
            tv_grade = (TextView) findViewById(R.id.tv_grade);
            tv_favoriteDriver = (TextView) findViewById(R.id.tv_favoriteDriver);
            tv_online = (TextView) findViewById(R.id.tv_online);
            tv_bus = (TextView) findViewById(R.id.tv_bus);
            tv_mrt = (TextView) findViewById(R.id.tv_mrt);
            tv_rail = (TextView) findViewById(R.id.tv_rail);
            tv_bike = (TextView) findViewById(R.id.tv_bike);
            tv_trip = (TextView) findViewById(R.id.tv_trip);
            tv_pocket = (TextView) findViewById(R.id.tv_pocket);
            tv_collection = (TextView) findViewById(R.id.tv_collection);
            tv_friendNumber = (TextView) findViewById(R.id.tv_friendNumber);
            ll_favoriteDriver = (LinearLayout) findViewById(R.id.ll_favoriteDriver);
        }
    }

    private void setListen() {
        header.img_talk.setOnClickListener(view -> doChatWithPeople());
        // Tapping the grade opens the review list for the visited user.
        header.tv_grade.setOnClickListener(view -> switchToCommentListCallCarFragment());
        // The button toggles by its label: if the text equals the block string it offers blocking,
        // otherwise unblocking. The personal-info reply sets the label to the unblocking string
        // when the user is blocked.
        header.img_block.setOnClickListener(view -> {
            String name = header.tv_name.getText().toString();
            if (header.tv_block.getText().toString().equals(getString(R.string.block))) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.str_friend_block_msg, name), true).setOnClickListener(view1 -> {
                    doUserBlock();
                    DialogManager.getInstance().cancelDialog();
                });
            } else {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.str_friend_unblock_msg, name), true).setOnClickListener(view12 -> {
                    doUserUnblock();
                    DialogManager.getInstance().cancelDialog();
                });
            }
        });

        // Shows the full status message in a dialog, since the header shows at most eight
        // characters. It does nothing until UserDetailRes has arrived.
        header.tv_message.setOnClickListener(view -> {
            if (userDetailRes != null) {
                DialogManager.getInstance().showMessage(mActivity, userDetailRes.results.targetInfo.userStatusMessage, false);
            }
        });

        // Own-profile status editor, prefilled from userDetailRes, so it needs the detail reply.
        // The edit button itself becomes visible only after the personal-info reply.
        header.img_edit.setOnClickListener(view -> {
            final Dialog dialog = new Dialog(mActivity, R.style.mydialogstyle);
            final View v = View.inflate(mActivity, R.layout.edit_cue_dialog, null);
            dialog.addContentView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.show();
            dialog.setContentView(v);
            final EditText ed_content = (EditText) v.findViewById(R.id.exp);
            FrameLayout ok = (FrameLayout) v.findViewById(R.id.ok);
            FrameLayout cancel = (FrameLayout) v.findViewById(R.id.cancel);
            ed_content.setHint(getString(R.string.new_status));
            ed_content.setText(userDetailRes.results.targetInfo.userStatusMessage);
            cancel.setOnClickListener(view1 -> {
                mActivity.hideKeyboard(ed_content);
                dialog.cancel();
            });
            ok.setOnClickListener(view1 -> {
                mActivity.hideKeyboard(ed_content);
                // The keyboard is hidden before the dialog closes. A successful
                // UserStatusUpdateRes then calls onRefresh, which reloads the header text.
                doUserStatusUpdate(ed_content.getText().toString());
                dialog.cancel();
            });
        });

        header.img_noCheck.setOnClickListener(view -> {
            // Reply to a received friend invitation. showMessageListener returns a SparseArray
            // whose entries 0 and 1 are the two buttons, relabelled here as agree and skip.
            SparseArray title = DialogManager.getInstance().showMessageListener(mActivity, getString(R.string.reply_the_friend_invitation));
            ((TextView) title.get(0)).setText(getString(R.string.agree));
            ((TextView) title.get(1)).setText(getString(R.string.skip_friend));
            ((TextView) title.get(0)).setOnClickListener(view12 -> {
                // Both choices show the loading dialog through doAddFriend or doCancelFriend. On
                // success the reply fetches personal info again, and that reply dismisses the
                // loading dialog.
                doAddFriend();
                DialogManager.getInstance().cancelDialog();
            });
            ((TextView) title.get(1)).setOnClickListener(view12 -> {
                doCancelFriend();
                DialogManager.getInstance().cancelDialog();
            });
        });
    }

    /**
     * Turns a last-online timestamp in milliseconds into relative text, dividing step by step into
     * minutes, hours, days, 30-day months and 12-month years with integer division. Example: 90
     * minutes gives 90, which is not under 60, then 90/60 = 1, so hours_ago is used with 1.
     * Example: 400 days gives 576000 minutes, then 9600 hours, 400 days, 13 months, and finally 1
     * year.
     */
    private String getOnlineTime(long milliSeconds) {
        // -1 marks an unknown time and maps straight to the a_year_ago text.
        if (milliSeconds == -1) {
            return getString(R.string.a_year_ago);
        }
        // A timestamp in the future gives a negative value. That is below 1, so it shows as a few
        // seconds ago.
        long lastTime = (System.currentTimeMillis() - milliSeconds) / 60000;
        if (lastTime < 1) {
            return getString(R.string.a_few_seconds_ago);
        } else if (lastTime < 60) {
            return getString(R.string.minutes_ago, lastTime);
        } else {
            lastTime /= 60;
            if (lastTime < 24) {
                return getString(R.string.hours_ago, lastTime);
            } else {
                lastTime /= 24;
                if (lastTime < 30) {
                    return getString(R.string.days_ago, lastTime);
                } else {
                    lastTime /= 30;
                    if (lastTime < 12) {
                        return getString(R.string.months_ago, lastTime);
                    } else {
                        lastTime /= 12;
                        return getString(R.string.years_ago, lastTime);
                    }
                }
            }
        }
    }

    /**
     * Opens the photo view in simple_fragment with slide animations, using the photo ID as the
     * fragment tag. The back stack entry lets back return here. commitAllowingStateLoss commits
     * even after the activity has saved its state, and the transaction can be lost on restore.
     */
    private void switchToPictureAlbumFragment(Bundle bundle) {
        PictureAlbumFragment mFragment = new PictureAlbumFragment();
        mFragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.simple_fragment, mFragment, bundle.getString("PhotoID"));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("PictureAlbumFragment");
        transaction.commitAllowingStateLoss();
    }

    private void switchToCommentListCallCarFragment() {
        Bundle b = new Bundle();
        b.putString("visitedID", targetID);
        mActivity.switchTo(new CommentListCallCarFragment(), b);
    }

    /**
     * Both change methods start BNContentActivity with the bundle nested under "Bundle". The
     * "FragmentType" entry holds a BNFragmentEnum value naming the target.
     */
    private void changeToPhoneCheckFragment(Bundle b) {
        b.putSerializable("FragmentType", BNFragmentEnum.PhoneCheckFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", b);
        startActivity(intent);
    }

    private void changeToOrderCallDriverListFragment(Bundle b) {
        b.putSerializable("FragmentType", BNFragmentEnum.OrderCallDriverListFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", b);
        startActivity(intent);
    }

    /**
     * Builds the profile update after an upload. The name comes from the stored user name, and
     * only one of photo or wallPhoto is set: PERSONAL sets photo and any other code sets
     * wallPhoto. The UpdatePersonalInfoRes reply makes update request personal info again.
     */
    private void UpdatePersonalInfo(int requestCode, String url) {
        UpdatePersonalInfoReq req = new UpdatePersonalInfoReq();
        req.name = DataManager.getInstance().getSP().getUserName();
        if (requestCode == Reference.PersonalInfoFragment_PERSONAL) {
            req.photo = url;
        } else {
            req.wallPhoto = url;
        }
        DataManager.getInstance().updateUpdatePersonalInfoData(req);
    }

    /**
     * The unblock request carries an array of IDs, which here holds only targetID. The
     * UserUnblockRes branch shows the result and fetches the profile again.
     */
    private void doUserUnblock() {
        try {
            UserUnblockReq req = new UserUnblockReq();
            req.targetID = new String[1];
            req.targetID[0] = targetID;
            DataManager.getInstance().updateUserUnblockData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the block request; the result arrives as UserBlockRes. Exceptions are only printed.
     */
    private void doUserBlock() {
        try {
            UserBlockReq req = new UserBlockReq();
            req.targetID = targetID;
            DataManager.getInstance().updateUserBlockData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the signed-in user's own status message. The request carries no target ID.
     */
    private void doUserStatusUpdate(String msg) {
        try {
            UserStatusUpdateReq req = new UserStatusUpdateReq();
            req.message = msg;
            DataManager.getInstance().updateUserStatusUpdateData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests name, photos, status message, online time and record counts, which the
     * UserDetailRes branch writes into the header.
     */
    private void doUserDetail() {
        try {
            UserDetailReq req = new UserDetailReq();
            req.targetID = targetID;
            DataManager.getInstance().updateUserDetailData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the favourite and collection counts, shown by the UserProfileTotalRes branch.
     */
    private void doUserProfileTotal() {
        UserProfileTotalReq req = new UserProfileTotalReq();
        req.visitedID = targetID;
        DataManager.getInstance().updateUserProfileTotalData(req);
    }

    /**
     * Builds one cue page request for targetID with fromSub false, which the CueListRes branch
     * requires before it accepts a reply. Default page size is 20.
     */
    private void doCueList(boolean isFirstPage) {
        CueListReq req = new CueListReq();
        req.targetID = targetID;
        req.fromSub = false;
        req.limit = 20;
        // On a reload from the start that is not a first-page request and has more than 10 cues
        // loaded, the limit becomes the loaded count, so a reload keeps the list length. For
        // example, 35 loaded gives limit 35.
        if (mSkip == 0) {
            if (cueListArray.size() > 10 && !isFirstPage)
                req.limit = cueListArray.size();
        } else {
            // Paging is keyed by the last loaded cue's ID rather than an offset. The reply repeats
            // that cue as its first entry, and update drops it.
            req.cueID = cueListArray.get(cueListArray.size() - 1).cueID;
        }
        DataManager.getInstance().updateCueListData(req);
    }

    /**
     * Accepts a received invitation and shows the loading dialog until the reply arrives.
     */
    private void doAddFriend() {
        try {
            AddFriendReq req = new AddFriendReq();
            req.targetID = targetID;
            DataManager.getInstance().updateAddFriendData(req);
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declines the invitation. Like doAddFriend, it keeps the loading dialog up until
     * CancelFriendRes arrives.
     */
    private void doCancelFriend() {
        try {
            CancelFriendReq req = new CancelFriendReq();
            req.targetID = targetID;
            DataManager.getInstance().updateCancelFriendData(req);
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a chat room with the viewed user. A successful ChatWithPeopleRes replaces this
     * screen with ChatRoomFragment.
     */
    private void doChatWithPeople() {
        ChatWithPeopleReq req = new ChatWithPeopleReq();
        req.targetID = targetID;
        DataManager.getInstance().updateChatWithPeopleData(req);
        DialogManager.getInstance().showLoading(mActivity);
    }

    private void doGetPersonalInfo() {
        // isCall is set before sending so the matching GetPersonalInfoRes is not dropped by
        // update.
        isCall = true;
        GetPersonalInfoReq req = new GetPersonalInfoReq();
        req.visitedID = targetID;
        DataManager.getInstance().updateGetPersonalInfoData(req);
        if (!isChat) {
            DialogManager.getInstance().showLoading(mActivity);
        }
    }

    /**
     * Bolds the first `substring` characters, for example ("abcdef", 2) bolds "ab". setSpan throws
     * IndexOutOfBoundsException when the end is past the string length, so each prefix length must
     * fit its label.
     */
    private SpannableString setTextFormat(String string, int substring) {
        SpannableString ss = new SpannableString(string);
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, substring, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    @Override
    public void update(final Observable observable, Object data) {
        if (data instanceof GetPersonalInfoRes) {
            if (!isCall)
                return;
            // Stored in a field because click listeners set below read it later, for example the
            // photo ID for the album view.
            getPersonalInfoRes = (GetPersonalInfoRes) data;
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // A nonzero status skips all header setup, but the loading dialog is still
                // dismissed and onRefresh still runs.
                if (getPersonalInfoRes.status == 0) {
                    header.img_talk.setEnabled(true);
                    mActivity.setTitle(getPersonalInfoRes.userName, false);
                    header.img_background.setOnClickListener(view -> {
                        if (targetID.equals(DataManager.getInstance().getSP().getUserID())) {
                            // Only the owner can change the wall photo. The crop is fixed at a
                            // 100:37 aspect and 1000×370 output, which is the same ratio.
                            startActivityForResult(CropImage.activity().setInitialCropWindowPaddingRatio(0).setFixAspectRatio(true).setRequestedSize(1000, 370).setAspectRatio(100, 37).getIntent(mActivity), Reference.PersonalInfoFragment_WALL);
                        }
                    });
                    header.civ_user.setOnClickListener(view -> {
                        if (targetID.equals(DataManager.getInstance().getSP().getUserID())) {
                            // The owner crops a square 300×300 avatar. Visitors open the current
                            // photo in the album view instead.
                            startActivityForResult(CropImage.activity().setInitialCropWindowPaddingRatio(0).setFixAspectRatio(true).setRequestedSize(300, 300).getIntent(mActivity), Reference.PersonalInfoFragment_PERSONAL);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("PhotoID", getPersonalInfoRes.userPhoto);
                            switchToPictureAlbumFragment(bundle);
                        }

                    });
                    // Visitor-only visibility rules. Trace: not a friend, isInvited false,
                    // isReceiveInvited true, so talk becomes visible and the invitation reply
                    // button and label are shown.
                    if (!DataManager.getInstance().getSP().getUserID().equals(getPersonalInfoRes.visitedID)) {
                        if (getPersonalInfoRes.isFriend) {
                            header.img_noCheck.setVisibility(View.GONE);
                            header.tv_noCheck.setVisibility(View.GONE);
                            header.img_talk.setVisibility(View.VISIBLE);
                        } else {
                            header.img_talk.setVisibility(View.GONE);
                            if (getPersonalInfoRes.isInvited) {
                                header.img_talk.setVisibility(View.VISIBLE);
                            } else {
                                header.img_talk.setVisibility(View.GONE);
                            }
                            if (getPersonalInfoRes.isReceiveInvited) {
                                header.img_talk.setVisibility(View.VISIBLE);
                                header.img_noCheck.setVisibility(View.VISIBLE);
                                header.tv_noCheck.setVisibility(View.VISIBLE);
                            } else {
                                header.img_noCheck.setVisibility(View.GONE);
                                header.tv_noCheck.setVisibility(View.GONE);
                            }
                        }
                        // A block overrides the choices above: talk and invitation controls are
                        // hidden and the unblock button appears with the unblocking label.
                        if (getPersonalInfoRes.isBlocked) {
                            header.img_talk.setVisibility(View.GONE);
                            header.img_noCheck.setVisibility(View.GONE);
                            header.tv_noCheck.setVisibility(View.GONE);
                            header.tv_block.setText(getString(R.string.unblocking));
                            header.img_block.setVisibility(View.VISIBLE);
                            header.tv_block.setVisibility(View.VISIBLE);
                        } else {
                            header.img_block.setVisibility(View.GONE);
                            header.tv_block.setVisibility(View.GONE);
                            // The more menu reappears only for a viewed user who is not blocked.
                            img_more.setVisibility(View.VISIBLE);
                        }
                    }
                    // On one's own profile only the edit button remains, whatever the relationship
                    // flags say.
                    if (getPersonalInfoRes.visitedID.equals(DataManager.getInstance().getSP().getUserID())) {
                        header.img_edit.setVisibility(View.VISIBLE);
                        header.img_noCheck.setVisibility(View.GONE);
                        header.tv_noCheck.setVisibility(View.GONE);
                        header.img_talk.setVisibility(View.GONE);
                        header.img_block.setVisibility(View.GONE);
                        header.tv_block.setVisibility(View.GONE);
                    } else {
                        header.img_edit.setVisibility(View.GONE);
                    }
                }
                // Runs whatever the status was. The first call skips the cue request because of
                // isFirst, but detail and totals are requested again each time.
                onRefresh();
                isCall = false;
            });
        } else if (data instanceof UpdatePersonalInfoRes) {
            // An empty GetPersonalInfoReq goes straight to DataManager, not through
            // doGetPersonalInfo.
            DataManager.getInstance().updateGetPersonalInfoData(new GetPersonalInfoReq());
        } else if (data instanceof ChatWithPeopleRes) {
            final ChatWithPeopleRes res = (ChatWithPeopleRes) data;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    DialogManager.getInstance().cancelLoading();
                    // From now on, fetching personal info again does not raise the loading dialog.
                    isChat = true;
                    Bundle b = new Bundle();
                    // The room ID and last-read hash are handed to ChatRoomFragment, which
                    // replaces this screen.
                    b.putString("cpRoomID", res.chatRoomID);
                    b.putString("lastReadHash", res.readMsgHash);
                    mActivity.replaceTo(new ChatRoomFragment(), b);
                });
            } else {
                mActivity.runOnUiThread(() -> DialogManager.getInstance().cancelLoading());
            }
        } else if (data instanceof AddFriendRes) {
            AddFriendRes res = (AddFriendRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    // On success the loading dialog stays up and is dismissed by the
                    // GetPersonalInfoRes branch.
                    doGetPersonalInfo();
                    Toast.makeText(mActivity, getResources().getString(R.string.join_success), Toast.LENGTH_SHORT).show();
                } else {
                    DialogManager.getInstance().cancelLoading();
                    Toast.makeText(mActivity, getResources().getString(R.string.join_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof CancelFriendRes) {
            CancelFriendRes res = (CancelFriendRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    doGetPersonalInfo();
                    Toast.makeText(mActivity, getString(R.string.invite_cancel), Toast.LENGTH_SHORT).show();
                } else {
                    DialogManager.getInstance().cancelLoading();
                    // The server status number is appended to the error text.
                    Toast.makeText(mActivity, getString(R.string.error_code) + res.status, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof UserStatusUpdateRes) {
            UserStatusUpdateRes res = (UserStatusUpdateRes) data;
            if (res.status == 0) {
                // Called on the thread that delivered the reply, not posted to the UI thread.
                onRefresh();
            }
        } else if (data instanceof UserDetailRes) {
            // Saved before the status check, so the status dialog and editor read this reply even
            // when its status is nonzero.
            userDetailRes = (UserDetailRes) data;
            if (userDetailRes.status == 0) {
                mActivity.runOnUiThread(() -> {
                    header.tv_name.setText(userDetailRes.results.targetInfo.userName);
                    AsyncImageLoader.loadImage(header.civ_user, userDetailRes.results.targetInfo.userPhoto);
                    AsyncImageLoader.loadImage(header.img_background, userDetailRes.results.targetInfo.userWallPhoto, 3);
                    // Messages longer than 8 characters are cut to 8 plus "...", for example
                    // "HelloWorld!" becomes "HelloWor...". Tapping shows the full text.
                    if (userDetailRes.results.targetInfo.userStatusMessage.length() > 8) {
                        String shortMessage = userDetailRes.results.targetInfo.userStatusMessage.substring(0, 8);
                        header.tv_message.setText(shortMessage + "...");
                    } else {
                        header.tv_message.setText(userDetailRes.results.targetInfo.userStatusMessage);
                    }
                    // getString needs the fragment attached. The name, photo and message above are
                    // set before this guard, and the labels below are skipped when detached.
                    if (!isAdded()) return;
                    String callTaxiLabel = getString(R.string.unit_call_taxi, userDetailRes.results.recordInfo.taxiOrderTotal);
                    // Bold prefix length: an English setting with a label containing "Call" bolds
                    // 9 characters. Other English text bolds 2, and any other language always
                    // bolds 2. The labels below follow the same pattern with their own numbers.
                    int boldLengthCallTaxi = callTaxiLabel.contains("Call") ? 9 : 2;
                    header.tv_callCar.setText(setTextFormat(callTaxiLabel, language.contains("en") ? boldLengthCallTaxi : 2));
                    String gradeLabel = getString(R.string.unit_review_average, userDetailRes.results.recordInfo.avgGrade);
                    int boldLengthGrade = gradeLabel.contains("Review") ? 10 : 4;
                    header.tv_grade.setText(setTextFormat(gradeLabel, language.contains("en") ? boldLengthGrade : 4));
                    String onlineLabel = getString(R.string.last_online)
                            + "\n" + getOnlineTime(userDetailRes.results.targetInfo.latestOnlineTime);
                    int boldLengthOnline = onlineLabel.contains("Last") ? 11 : 6;
                    header.tv_online.setText(setTextFormat(onlineLabel, language.contains("en") ? boldLengthOnline : 6));
                    String friendsLabel = getString(R.string.unit_friend_count, userDetailRes.results.friendInfo.friendTotal);
                    int boldLengthFriends = friendsLabel.contains("Friends") ? 7 : 4;
                    header.tv_friendNumber.setText(setTextFormat(friendsLabel, language.contains("en") ? boldLengthFriends : 4));
                });
            }
        } else if (data instanceof UserProfileTotalRes) {
            UserProfileTotalRes res = (UserProfileTotalRes) data;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // Returns before any getString call if the fragment has already been detached.
                    if (!isAdded()) return;
                    // favoriteDrivers is cast to int before formatting.
                    header.tv_favoriteDriver.setText(getString(R.string.unit_favorite_driver, (int) res.favoriteDrivers));
                    header.tv_favoriteDriver.setVisibility(View.VISIBLE);
                    String busLabel = getString(R.string.unit_favorite_bus, res.bus);
                    int boldLengthBus = busLabel.contains("Bus") ? 3 : 2;
                    header.tv_bus.setText(setTextFormat(busLabel, language.contains("en") ? boldLengthBus : 2));
                    String mrtLabel = getString(R.string.unit_favorite_mrt, res.mrt);
                    int boldLengthMrt = mrtLabel.contains("MRT") ? 3 : 2;
                    header.tv_mrt.setText(setTextFormat(mrtLabel, language.contains("en") ? boldLengthMrt : 2));
                    String railLabel = getString(R.string.unit_favorite_rail, res.train);
                    int boldLengthRail = railLabel.contains("TRA") ? 8 : 5;
                    header.tv_rail.setText(setTextFormat(railLabel, language.contains("en") ? boldLengthRail : 5));
                    String bikeLabel = getString(R.string.unit_favorite_bike, res.bike);
                    int boldLengthBike = bikeLabel.contains("Bike") ? 4 : 3;
                    header.tv_bike.setText(setTextFormat(bikeLabel, language.contains("en") ? boldLengthBike : 3));
                    String tripLabel = getString(R.string.unit_my_trips, res.trip);
                    int boldLengthTrip = tripLabel.contains("My") ? 8 : 4;
                    header.tv_trip.setText(setTextFormat(tripLabel, language.contains("en") ? boldLengthTrip : 4));
                    String pocketLabel = getString(R.string.unit_pocket_list, res.pocket);
                    int boldLengthPocket = pocketLabel.contains("My") ? 7 : 4;
                    header.tv_pocket.setText(setTextFormat(pocketLabel, language.contains("en") ? boldLengthPocket : 4));
                    String collectionLabel = getString(R.string.unit_my_collection, res.collection);
                    int boldLengthCollection = collectionLabel.contains("My") ? 14 : 4;
                    header.tv_collection.setText(setTextFormat(collectionLabel, language.contains("en") ? boldLengthCollection : 4));

                    // The shortcuts are wired only on one's own profile. For visitors the counts
                    // are plain text.
                    if (DataManager.getInstance().getSP().getUserID().equals(targetID)) {
                        if (DataManager.getInstance().getLocation() != null) {
                            // If DataManager has no location, myLocation keeps any earlier value.
                            myLocation = DataManager.getInstance().getLocation();
                        }
                        // Checks run in order: location permission, then phone verification (the
                        // dialog's button opens the phone check screen), then GPS enabled, and
                        // only then the driver list. A failed permission check just returns.
                        header.ll_favoriteDriver.setOnClickListener(view1 -> {
                            if (!Method.hasLocationPermission(mActivity, view1))
                                return;
                            if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                                TextView tv_ok = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                                tv_ok.setText(getString(R.string.go_to_settings));
                                tv_ok.setOnClickListener(view12 -> {
                                    Bundle b = new Bundle();
                                    b.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                                    b.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                                    changeToPhoneCheckFragment(b);
                                    DialogManager.getInstance().cancelDialog();
                                });
                            } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                DialogManager.getInstance().askLocation(mActivity);
                            } else {
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("callmode", 2);
                                bundle1.putBoolean("callDriver", false);
                                changeToOrderCallDriverListFragment(bundle1);
                            }
                        });
                        // Bus, MRT, rail and bike each open TransportLoveStationFragment with
                        // their own "type" code. Lat and Lng are added only when myLocation is
                        // known.
                        header.tv_bus.setOnClickListener(view1 -> {
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("type", 5);
                            if (myLocation != null) {
                                bundle1.putDouble("Lat", myLocation.getLatitude());
                                bundle1.putDouble("Lng", myLocation.getLongitude());
                            }
                            mActivity.switchTo(new TransportLoveStationFragment(), bundle1);
                        });
                        header.tv_mrt.setOnClickListener(view1 -> {
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("type", 1);
                            if (myLocation != null) {
                                bundle1.putDouble("Lat", myLocation.getLatitude());
                                bundle1.putDouble("Lng", myLocation.getLongitude());
                            }
                            mActivity.switchTo(new TransportLoveStationFragment(), bundle1);
                        });
                        header.tv_rail.setOnClickListener(view1 -> {
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("type", 3);
                            if (myLocation != null) {
                                bundle1.putDouble("Lat", myLocation.getLatitude());
                                bundle1.putDouble("Lng", myLocation.getLongitude());
                            }
                            mActivity.switchTo(new TransportLoveStationFragment(), bundle1);
                        });
                        header.tv_bike.setOnClickListener(view1 -> {
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("type", 2);
                            if (myLocation != null) {
                                bundle1.putDouble("Lat", myLocation.getLatitude());
                                bundle1.putDouble("Lng", myLocation.getLongitude());
                            }
                            mActivity.switchTo(new TransportLoveStationFragment(), bundle1);
                        });
                        header.tv_trip.setOnClickListener(view1 -> {
                            // Trip, pocket and collection open their activities only when the
                            // network is available. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
                            // existing instance in the task forward instead of starting a new one.
                            if (DataManager.getInstance().isNetworkAvailable()) {
                                Intent intent = new Intent(mActivity, TripListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                mActivity.startActivity(intent);
                            } else {
                                Toast.makeText(mActivity, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                            }
                        });
                        header.tv_pocket.setOnClickListener(view1 -> {
                            if (DataManager.getInstance().isNetworkAvailable()) {
                                Intent intent = new Intent(mActivity, PocketListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                mActivity.startActivity(intent);
                            } else {
                                Toast.makeText(mActivity, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                            }
                        });
                        header.tv_collection.setOnClickListener(view1 -> {
                            // Collection also requires location permission before the network
                            // check.
                            if (!Method.hasLocationPermission(mActivity, view1))
                                return;
                            if (DataManager.getInstance().isNetworkAvailable()) {
                                Intent intent = new Intent(mActivity, CueSaveMapActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                mActivity.startActivity(intent);
                            } else {
                                Toast.makeText(mActivity, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        } else if (data instanceof UserBlockRes) {
            UserBlockRes res = (UserBlockRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    // After blocking, the more menu is hidden and the profile is fetched again,
                    // which shows the unblock button.
                    img_more.setVisibility(View.GONE);
                    doGetPersonalInfo();
                    Toast.makeText(mActivity, getString(R.string.blocking_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.blocking_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof UserUnblockRes) {
            UserUnblockRes res = (UserUnblockRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    // After unblocking, the more menu returns and the fetched profile hides the
                    // unblock controls.
                    img_more.setVisibility(View.VISIBLE);
                    doGetPersonalInfo();
                    Toast.makeText(mActivity, getString(R.string.unblocking_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.unblocking_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof CueHideRes) {
            CueHideRes res = (CueHideRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.hidden_success), Toast.LENGTH_SHORT).show();
                    // After a hide, the first page is reloaded and the list scrolls back to the
                    // top.
                    isTop = true;
                    mSkip = 0;
                    doCueList(true);
                } else {
                    Toast.makeText(mActivity, getString(R.string.hidden_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof CueListRes) {
            CueListRes res = (CueListRes) data;
            // Replies with fromSub set, or with a nonzero status, are ignored, and then
            // stopLoadMore is not called.
            if (res.status == 0 && !res.fromSub)
                mActivity.runOnUiThread(() -> {
                    // A first-page reply replaces the whole list. A later page appends everything
                    // after the repeated anchor cue; for example, 20 loaded and 21 returned gives
                    // 40.
                    if (mSkip == 0) {
                        cueListArray.clear();
                        Collections.addAll(cueListArray, res.results);
                    } else if (res.results.length > 0)
                        // the first result is the cue the page was requested from
                        cueListArray.addAll(Arrays.asList(res.results).subList(1, res.results.length));

                    // The adapter is notified only after the list has changed.
                    cueListAdapter.notifyDataSetChanged();
                    if (isTop) {
                        personal_list.setSelection(0);
                        isTop = false;
                    }
                    // The empty-state text shows whenever the list ends up empty.
                    tv_noRecord.setVisibility(cueListArray.size() > 0 ? View.GONE : View.VISIBLE);
                    // Ends the footer's loading state so another load-more can start.
                    personal_list.stopLoadMore();
                });
        } else if (data instanceof DeleteCueRes) {
            final DeleteCueRes res = (DeleteCueRes) data;
            // Only the toast is posted to the UI thread. The reload request is sent from the
            // delivering thread.
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, getString(R.string.delete_success), Toast.LENGTH_SHORT).show());
                isTop = true;
                mSkip = 0;
                doCueList(true);
            }
        }
    }

    /**
     * Restarts cue paging from the first page and requests detail and totals again. The very first
     * call leaves the cue request to onStart.
     */
    private void onRefresh() {
        mSkip = 0;
        if (!isFirst) {
            doCueList(true);
        } else {
            isFirst = false;
        }
        doUserDetail();
        doUserProfileTotal();
    }

    @Override
    public void onLoadMore() {
        // An empty list gives mSkip 0, so load-more then asks for the first page again.
        if (cueListArray != null) {
            mSkip = cueListArray.size();
        }
        doCueList(true);
    }

    /**
     * Upload listener that remembers which photo field the upload is for. The constructor stores
     * the base listener's receiver in the fragment's field so onDestroy can unregister it.
     */
    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {
        int requestCode;

        PhotoUploadListener(Context context, int requestCode) {
            super(context, true);
            this.requestCode = requestCode;
            receiver = getReceiver();
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // COMPLETED first calls the base handling and then saves getURL() to the profile.
            // Waiting and failure show toasts, and other states do nothing here.
            switch (state) {
                case COMPLETED:
                    super.onStateChanged(id, state);
                    UpdatePersonalInfo(requestCode, getURL());
                    break;
                case WAITING_FOR_NETWORK:
                    Toast.makeText(mActivity, getString(R.string.image_upload_wait_for_network_msg), Toast.LENGTH_SHORT).show();
                    break;
                case FAILED:
                    Toast.makeText(mActivity, getString(R.string.image_upload_fail_msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, while mActivity is still in use.
        if (receiver != null)
            mActivity.unregisterReceiver(receiver);
        super.onDestroy();
    }
}
