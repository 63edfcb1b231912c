/*
 * Builds the screen for writing a new cue post or editing an existing one. The form holds up to
 * five square photos, a description, a place, a privacy level, a category with optional start and
 * end times, and tagged friends. Every edit is copied into the fragment's argument bundle, and
 * onActivityCreated rebuilds the whole form from that bundle, so the form survives a trip to the
 * friend-tagging screen. Photos go from the gallery picker through a chain of crop activities into
 * cropUri. On posting, each cropped file is uploaded through AWSUploader and the returned URLs are
 * collected in photoURL. When the last upload completes, a post or edit request goes to
 * DataManager, and its response comes back through update().
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.DataType.FriendCue.CueEdit.CueEditReq;
import com.RenreTia.Ride.DataType.FriendCue.CueEdit.CueEditRes;
import com.RenreTia.Ride.DataType.FriendCue.CuePost.CuePostReq;
import com.RenreTia.Ride.DataType.FriendCue.CuePost.CuePostRes;
import com.RenreTia.Ride.DataType.FriendCue.Location;
import com.RenreTia.Ride.DataType.FriendCue.Tag;
import com.RenreTia.Ride.DataType.GetNonGoingCarpoolFriendList.Friend;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Fragment.TagFriendFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.AWSUploader;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.GlideEngine;
import com.RenreTia.Ride.Tools.scroll.MyScrollLayout;
import com.RenreTia.Ride.Tools.scroll.OnViewChangeListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.libraries.places.api.model.Place;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.rtchagas.pingplacepicker.PingPlacePicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.TimeZone;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;

/**
 * Gets request results through update() as an ObserverFragment, and photo-strip page changes as an
 * OnViewChangeListener. Three index fields describe the strip and must stay consistent. Slots 0 to
 * origin_position hold published photos, with origin_position at -1 when there are none. Later
 * slots up to photo_position hold local crops. The page after photo_position is the add-photo
 * placeholder, unless all five slots are filled.
 */
public class FriendCuePostFragment extends ObserverFragment implements OnViewChangeListener {
    /**
     * Root view inflated in onCreateView; every lookup in findView searches it.
     */
    private View v;

    private EditText ed_description;
    private EditText ed_placeName;
    private TextView tv_public;
    private TextView tv_friend;
    private TextView tv_private;
    private TextView tv_viewpoint;
    private TextView tv_restaurant;
    private TextView tv_activity;
    private TextView tv_traffic;
    private TextView tv_location;
    private TextView tv_friendTag;
    private TextView tv_startDate;
    private TextView tv_startTime;
    private TextView tv_endDate;
    private TextView tv_endTime;
    private LinearLayout ll_startTime;
    private LinearLayout ll_endTime;
    private TextView textView5;
    private TextView textView6;
    private LinearLayout ll_focusPoint;
    private MyScrollLayout scrollLayout;
    /**
     * One page view per photo slot in the strip; a slot's view is created only when the strip
     * grows to that page, so entries past the last page can be null.
     */
    private ImageView img_post[] = new ImageView[5];
    /**
     * Scratch drawable reused for each compound icon; category icons are mutated before tinting,
     * so each tint stays on its own copy.
     */
    private Drawable image;
    /**
     * Privacy level sent in the request: 0 public, 1 friends, 2 private, matching the mapping in
     * privacyOnclick.
     */
    private int Privacy = 0;
    /**
     * Category 1 viewpoint, 2 restaurant, 3 activity, 4 traffic, taken from the tab ids in
     * categoryOnclick; only 3 shows the start and end rows and has its times checked before
     * posting.
     */
    private int Category = 1;
    /**
     * Published photo URLs split from the "Picture" argument; deleting one shifts entries left and
     * leaves trailing nulls, so its length is not the photo count.
     */
    private String getPhotoArray[];
    /**
     * Uploaded URL for each slot, written by PhotoUploadListener at the slot it uploaded; slots
     * not uploaded in this attempt stay null.
     */
    private String photoURL[] = new String[5];
    /**
     * Local cropped image for each slot; published slots stay null, which is how the post button
     * finds the first slot to upload.
     */
    private Uri cropUri[] = new Uri[5];
    /**
     * Items from the latest gallery pick; a strip page maps to its item by subtracting the
     * published-photo count.
     */
    private List<LocalMedia> uriList;
    /**
     * Configured for a fixed 1:1 crop resized exactly to 1000 by 1000 and started against this
     * fragment, so each result returns to onActivityResult.
     */
    private CropImage.ActivityBuilder cropBuilder;
    /**
     * True while the running crop replaces the photo on the current page instead of filling the
     * next empty slot; it changes the target index and stops photo_position and process_position
     * from advancing.
     */
    private boolean isReCrop = false;
    /**
     * Set when a new gallery pick arrives, so the first crop result clears cropUri and rewinds the
     * positions to just after the published photos.
     */
    private boolean isReSelect = false;
    /**
     * Comma-joined non-null cropUri entries, rebuilt after each change and stored as the "URI"
     * argument for onActivityCreated to restore.
     */
    private StringBuilder cropUriRecord = new StringBuilder();
    /**
     * Receiver taken from the latest PhotoUploadListener; onDestroy unregisters it when set.
     */
    private BroadcastReceiver receiver;
    /**
     * Page now shown in the photo strip, kept by setPointState; photoOnclick reads it to decide
     * which slot was tapped.
     */
    private int currentIndex;
    private int circleCount;
    /**
     * One indicator dot per strip page, rebuilt by initScrollLayoutDot; circleCount is its length.
     */
    private View[] circles;
    /**
     * Start and end of an activity, kept in the Asia/Taipei zone; startTime and endTime mirror
     * them as epoch milliseconds and are what the checks and the requests use.
     */
    private Calendar calendarStart;
    private Calendar calendarEnd;
    private long startTime;
    private long endTime;
    /**
     * Index of the last slot handed to the crop chain or, while posting, to the uploader; -1
     * before any local crop.
     */
    private int process_position = -1;
    /**
     * Index of the last filled slot, published or local; the post button derives the photo total
     * from it.
     */
    private int photo_position = -1;
    /**
     * Index of the last published photo (published count minus one), or -1 when there are none.
     */
    private int origin_position = -1;
    /**
     * Total photos in the post, fixed when the post button is pressed; it sizes req.photo and the
     * progress bar's maximum.
     */
    private int aws_count = 0;
    /**
     * Uploads still outstanding in this attempt; the final request is sent only when it reaches
     * zero.
     */
    private int upload_left = 0;
    /**
     * Bar and label inside the upload dialog, reached by setPhotoUpload and the upload listener.
     */
    private ProgressBar progress;
    private TextView tv_progress;
    /**
     * Non-cancelable upload dialog, built again on every post attempt; the upload code closes it
     * when it finishes, fails or finds a file too large.
     */
    private AlertDialog progressBarDialog;

    /**
     * Order matters: findView must bind the views before the other steps use them, and setTime
     * reads the "Category" argument before initTextDrawable copies the caller's "category" into
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_friend_cue_post, container, false);
        setActionBar();
        findView();
        setTime();
        initTextDrawable();
        setListen();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.new_post));
        mActivity.setBack(true);
    }

    /**
     * Besides binding views, it adds slot 0 with the add-photo background to the strip. The strip
     * therefore always has at least one page, and initScrollLayoutDot always has a dot to mark.
     */
    private void findView() {
        ed_description = (EditText) v.findViewById(R.id.ed_description);
        ed_placeName = (EditText) v.findViewById(R.id.ed_placeName);
        tv_public = (TextView) v.findViewById(R.id.tv_public);
        tv_friend = (TextView) v.findViewById(R.id.tv_friend);
        tv_private = (TextView) v.findViewById(R.id.tv_private);
        tv_viewpoint = (TextView) v.findViewById(R.id.tv_viewpoint);
        tv_restaurant = (TextView) v.findViewById(R.id.tv_restaurant);
        tv_activity = (TextView) v.findViewById(R.id.tv_activity);
        tv_traffic = (TextView) v.findViewById(R.id.tv_traffic);
        tv_location = (TextView) v.findViewById(R.id.tv_location);
        tv_friendTag = (TextView) v.findViewById(R.id.tv_friendTag);
        tv_startDate = (TextView) v.findViewById(R.id.tv_startDate);
        tv_startTime = (TextView) v.findViewById(R.id.tv_startTime);
        textView5 = (TextView) v.findViewById(R.id.textView5);
        tv_endDate = (TextView) v.findViewById(R.id.tv_endDate);
        tv_endTime = (TextView) v.findViewById(R.id.tv_endTime);
        textView6 = (TextView) v.findViewById(R.id.textView6);
        ll_startTime = (LinearLayout) v.findViewById(R.id.ll_startTime);
        ll_focusPoint = (LinearLayout) v.findViewById(R.id.ll_focusPoint);
        ll_endTime = (LinearLayout) v.findViewById(R.id.ll_endTime);
        scrollLayout = (MyScrollLayout) v.findViewById(R.id.scrollLayout);
        img_post[0] = new ImageView(scrollLayout.getContext());
        img_post[0].setBackgroundResource(R.drawable.addphoto);
        scrollLayout.addView(img_post[0]);
        initScrollLayoutDot();
    }

    /**
     * Rebuilds the dots to match the strip's page count and resets to page 0; call it after every
     * page add or remove, since setPointState indexes circles by page. At density 2.0, dotSize is
     * 6 px and each dot view is 18 by 18 px. Its top and bottom padding is (int)(6 * 0.78) = 4 px.
     */
    private void initScrollLayoutDot() {
        ll_focusPoint.removeAllViews();
        circleCount = scrollLayout.getChildCount();
        circles = new View[circleCount];
        int dotSize = (int) (getResources().getDisplayMetrics().density * 3); //圓形尺寸
        LinearLayout.LayoutParams id_flParam = new LinearLayout.LayoutParams(dotSize * 3, dotSize * 3);
        for (int i = 0; i < circleCount; i++) {
            ImageView image = new ImageView(mActivity);
            image.setImageResource(R.drawable.guide_round);
            int padding = (int) (dotSize * 0.78);
            image.setPadding(0, padding, 0, padding);
            image.setLayoutParams(id_flParam);
            ll_focusPoint.addView(image);
            circles[i] = image;
            circles[i].setEnabled(true);
            circles[i].setTag(i);
        }

        // A disabled dot marks the current page; setPointState swaps the flags as pages change.
        currentIndex = 0;
        circles[currentIndex].setEnabled(false);
        // Registered again on every rebuild so page changes reach OnViewChange.
        scrollLayout.setOnViewChangeListener(this);
    }

    /**
     * Scales each privacy icon to a square half its intrinsic height. A caller can preselect a
     * category under the lowercase "category" key. When nonzero, it becomes Category and is saved
     * under "Category" for onActivityCreated. Its tab then gets the highlight and a white icon,
     * and the time rows show only for 3; values outside 1 to 3 style the traffic tab.
     */
    private void initTextDrawable() {
        //setTextView drawableLeft
        image = getResources().getDrawable(R.drawable.ic_public);
        image.setBounds(0, 0, image.getIntrinsicHeight() / 2, image.getIntrinsicHeight() / 2);
        tv_public.setCompoundDrawables(image, null, null, null);
        image = getResources().getDrawable(R.drawable.ic_friend);
        image.setBounds(0, 0, image.getIntrinsicHeight() / 2, image.getIntrinsicHeight() / 2);
        tv_friend.setCompoundDrawables(image, null, null, null);
        image = getResources().getDrawable(R.drawable.ic_self);
        image.setBounds(0, 0, image.getIntrinsicHeight() / 2, image.getIntrinsicHeight() / 2);
        tv_private.setCompoundDrawables(image, null, null, null);
        if (getArguments().getInt("category") != 0) {
            Category = getArguments().getInt("category");
            // Clears the viewpoint tab first, so only the chosen tab ends up highlighted when it
            // is not 1.
            tv_viewpoint.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
            getArguments().putInt("Category", Category);
            switch (Category) {
                case 1:
                    tv_viewpoint.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                    break;
                case 2:
                    tv_restaurant.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                    break;
                case 3:
                    tv_activity.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                    break;
                default:
                    tv_traffic.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                    break;
            }
            image = getResources().getDrawable(Category == 1 ? R.drawable.ic_viewpoint :
                    Category == 2 ? R.drawable.ic_restaurant :
                            Category == 3 ? R.drawable.ic_activity : R.drawable.ic_traffic);
            // mutate gives this drawable its own state, so the white tint does not spread to other
            // uses of the same icon resource.
            image.mutate();
            image.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
            image.setBounds(0, 0, image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2);
            switch (Category) {
                case 1:
                    tv_viewpoint.setCompoundDrawables(image, null, null, null);
                    break;
                case 2:
                    tv_restaurant.setCompoundDrawables(image, null, null, null);
                    break;
                case 3:
                    tv_activity.setCompoundDrawables(image, null, null, null);
                    break;
                default:
                    tv_traffic.setCompoundDrawables(image, null, null, null);
                    break;
            }
            if (Category == 3) {
                textView5.setVisibility(View.VISIBLE);
                ll_startTime.setVisibility(View.VISIBLE);
                textView6.setVisibility(View.VISIBLE);
                ll_endTime.setVisibility(View.VISIBLE);
            } else {
                textView5.setVisibility(View.GONE);
                ll_startTime.setVisibility(View.GONE);
                textView6.setVisibility(View.GONE);
                ll_endTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only slot 0 gets photoOnclick here; slots added later get it where they are created. Picker
     * mode 0 edits the start and 1 the end.
     */
    private void setListen() {
        img_post[0].setOnClickListener(photoOnclick);
        tv_public.setOnClickListener(privacyOnclick);
        tv_friend.setOnClickListener(privacyOnclick);
        tv_private.setOnClickListener(privacyOnclick);
        tv_viewpoint.setOnClickListener(categoryOnclick);
        tv_restaurant.setOnClickListener(categoryOnclick);
        tv_activity.setOnClickListener(categoryOnclick);
        tv_traffic.setOnClickListener(categoryOnclick);
        tv_startDate.setOnClickListener(v -> {
            showDateSettingPicker(0);
        });
        tv_startTime.setOnClickListener(v -> {
            showTimeSettingPicker(0);
        });
        tv_endDate.setOnClickListener(v -> {
            showDateSettingPicker(1);
        });
        tv_endTime.setOnClickListener(v -> {
            showTimeSettingPicker(1);
        });
    }

    /**
     * Restores the form from the arguments once the view exists: photos, description, privacy,
     * category, place and tags. It then wires the place picker, the friend tagger and the post
     * button. Each later edit writes back into the arguments, so the next run of this method shows
     * the same state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // "Picture" holds comma-separated published URLs and "URI" comma-separated local crop
        // URIs; an empty or missing string means none.
        int photoSize = 0;
        if (!getArguments().getString("Picture", "").equals("")) {
            getPhotoArray = getArguments().getString("Picture", "").split(",");
            photoSize = getPhotoArray.length;
        }
        String[] URIArray = null;
        int uriSize = 0;
        if (!getArguments().getString("URI", "").equals("")) {
            URIArray = getArguments().getString("URI", "").split(",");
            uriSize = URIArray.length;
        }
        // Published photos are placed first, one per slot. A trailing placeholder follows the last
        // one only when no local crops come after it. For example, two published photos and no
        // crops give pages [photo, photo, placeholder], with origin_position and photo_position
        // both 1.
        if (photoSize > 0) {
            origin_position = photo_position = photoSize - 1;
            AsyncImageLoader.loadImage(img_post[0], getPhotoArray[0], 2);
            if (getPhotoArray.length > 1) {
                img_post[1] = new ImageView(scrollLayout.getContext());
                scrollLayout.addView(img_post[1]);
                img_post[1].setOnClickListener(photoOnclick);
                AsyncImageLoader.loadImage(img_post[1], getPhotoArray[1], 2);
                if (getPhotoArray.length == 2 && uriSize == 0) {
                    img_post[2] = new ImageView(scrollLayout.getContext());
                    img_post[2].setBackgroundResource(R.drawable.addphoto);
                    scrollLayout.addView(img_post[2]);
                    img_post[2].setOnClickListener(photoOnclick);
                }
            } else {
                if (uriSize == 0) {
                    img_post[1] = new ImageView(scrollLayout.getContext());
                    img_post[1].setBackgroundResource(R.drawable.addphoto);
                    scrollLayout.addView(img_post[1]);
                    img_post[1].setOnClickListener(photoOnclick);
                }
            }
            if (getPhotoArray.length > 2) {
                img_post[2] = new ImageView(scrollLayout.getContext());
                scrollLayout.addView(img_post[2]);
                img_post[2].setOnClickListener(photoOnclick);
                AsyncImageLoader.loadImage(img_post[2], getPhotoArray[2], 2);
                if (getPhotoArray.length == 3 && uriSize == 0) {
                    img_post[3] = new ImageView(scrollLayout.getContext());
                    img_post[3].setBackgroundResource(R.drawable.addphoto);
                    scrollLayout.addView(img_post[3]);
                    img_post[3].setOnClickListener(photoOnclick);
                }
            }
            if (getPhotoArray.length > 3) {
                img_post[3] = new ImageView(scrollLayout.getContext());
                scrollLayout.addView(img_post[3]);
                img_post[3].setOnClickListener(photoOnclick);
                AsyncImageLoader.loadImage(img_post[3], getPhotoArray[3], 2);
                if (getPhotoArray.length == 4 && uriSize == 0) {
                    img_post[4] = new ImageView(scrollLayout.getContext());
                    img_post[4].setBackgroundResource(R.drawable.addphoto);
                    scrollLayout.addView(img_post[4]);
                    img_post[4].setOnClickListener(photoOnclick);
                }
            }
            if (getPhotoArray.length > 4) {
                img_post[4] = new ImageView(scrollLayout.getContext());
                scrollLayout.addView(img_post[4]);
                img_post[4].setOnClickListener(photoOnclick);
                AsyncImageLoader.loadImage(img_post[4], getPhotoArray[4], 2);
            }
            // Local crops fill the slots after the published ones, with a placeholder after them
            // unless five pages exist. With one published photo and one crop, slot 1 is created as
            // a placeholder and then shows the crop. Slot 2 becomes the new placeholder,
            // cropUri[1] is set, and photo_position is 3 - 2 = 1.
            if (uriSize > 0) {
                Uri[] URIArray2 = new Uri[URIArray.length];
                for (int i = 0; i < URIArray.length; i++) {
                    URIArray2[i] = Uri.parse(URIArray[i]);
                }
                img_post[photoSize] = new ImageView(scrollLayout.getContext());
                img_post[photoSize].setBackgroundResource(R.drawable.addphoto);
                scrollLayout.addView(img_post[photoSize]);
                img_post[photoSize].setOnClickListener(photoOnclick);
                if (URIArray2.length == 1 && scrollLayout.getChildCount() != 5) {
                    img_post[photoSize + 1] = new ImageView(scrollLayout.getContext());
                    img_post[photoSize + 1].setBackgroundResource(R.drawable.addphoto);
                    scrollLayout.addView(img_post[photoSize + 1]);
                    img_post[photoSize + 1].setOnClickListener(photoOnclick);
                }
                if (URIArray2.length > 1) {
                    img_post[photoSize + 1] = new ImageView(scrollLayout.getContext());
                    scrollLayout.addView(img_post[photoSize + 1]);
                    img_post[photoSize + 1].setOnClickListener(photoOnclick);
                    if (URIArray2.length == 2 && scrollLayout.getChildCount() != 5) {
                        img_post[photoSize + 2] = new ImageView(scrollLayout.getContext());
                        img_post[photoSize + 2].setBackgroundResource(R.drawable.addphoto);
                        scrollLayout.addView(img_post[photoSize + 2]);
                        img_post[photoSize + 2].setOnClickListener(photoOnclick);
                    }
                }
                if (URIArray2.length > 2) {
                    img_post[photoSize + 2] = new ImageView(scrollLayout.getContext());
                    scrollLayout.addView(img_post[photoSize + 2]);
                    img_post[photoSize + 2].setOnClickListener(photoOnclick);
                    if (URIArray2.length == 3 && scrollLayout.getChildCount() != 5) {
                        img_post[photoSize + 3] = new ImageView(scrollLayout.getContext());
                        img_post[photoSize + 3].setBackgroundResource(R.drawable.addphoto);
                        scrollLayout.addView(img_post[photoSize + 3]);
                        img_post[photoSize + 3].setOnClickListener(photoOnclick);
                    }
                }
                if (URIArray2.length > 3) {
                    img_post[photoSize + 3] = new ImageView(scrollLayout.getContext());
                    scrollLayout.addView(img_post[photoSize + 3]);
                    img_post[photoSize + 3].setOnClickListener(photoOnclick);
                }
                // j walks the crop list while i walks the slots after the published ones.
                int j = 0;
                for (int i = photoSize; i < photoSize + URIArray2.length; i++) {
                    img_post[i].setImageURI(URIArray2[j]);
                    cropUri[i] = URIArray2[j];
                    j++;
                }
                // With a trailing placeholder, the last filled slot is two pages from the end.
                // Only five filled slots leave no placeholder, so one published photo plus four
                // crops gives photo_position 4.
                if (scrollLayout.getChildCount() != 5) {
                    photo_position = scrollLayout.getChildCount() - 2;
                } else {
                    if (photoSize + uriSize == 5) {
                        photo_position = 4;
                    } else {
                        photo_position = scrollLayout.getChildCount() - 2;
                    }
                }
            }
            // Dots are rebuilt only after every slot view has been added.
            initScrollLayoutDot();
        } else {
            // For a post with no published photos, slot 0 already exists from findView, so crops
            // fill from slot 0 and a placeholder follows. Two crops give pages [crop, crop,
            // placeholder] and photo_position 1; a single crop gives photo_position 0.
            if (uriSize > 0) {
                Uri[] URIArray2 = new Uri[URIArray.length];
                for (int i = 0; i < URIArray.length; i++) {
                    URIArray2[i] = Uri.parse(URIArray[i]);
                }
                if (URIArray2.length > 1) {
                    img_post[1] = new ImageView(scrollLayout.getContext());
                    scrollLayout.addView(img_post[1]);
                    img_post[1].setOnClickListener(photoOnclick);
                    if (URIArray2.length == 2) {
                        img_post[2] = new ImageView(scrollLayout.getContext());
                        img_post[2].setBackgroundResource(R.drawable.addphoto);
                        scrollLayout.addView(img_post[2]);
                        img_post[2].setOnClickListener(photoOnclick);
                    }
                } else {
                    img_post[1] = new ImageView(scrollLayout.getContext());
                    img_post[1].setBackgroundResource(R.drawable.addphoto);
                    scrollLayout.addView(img_post[1]);
                    img_post[1].setOnClickListener(photoOnclick);
                }
                if (URIArray2.length > 2) {
                    img_post[2] = new ImageView(scrollLayout.getContext());
                    scrollLayout.addView(img_post[2]);
                    img_post[2].setOnClickListener(photoOnclick);
                    if (URIArray2.length == 3) {
                        img_post[3] = new ImageView(scrollLayout.getContext());
                        img_post[3].setBackgroundResource(R.drawable.addphoto);
                        scrollLayout.addView(img_post[3]);
                        img_post[3].setOnClickListener(photoOnclick);
                    }
                }
                if (URIArray2.length > 3) {
                    img_post[3] = new ImageView(scrollLayout.getContext());
                    scrollLayout.addView(img_post[3]);
                    img_post[3].setOnClickListener(photoOnclick);
                    if (URIArray2.length == 4) {
                        img_post[4] = new ImageView(scrollLayout.getContext());
                        img_post[4].setBackgroundResource(R.drawable.addphoto);
                        scrollLayout.addView(img_post[4]);
                        img_post[4].setOnClickListener(photoOnclick);
                    }
                }
                if (URIArray2.length > 4) {
                    img_post[4] = new ImageView(scrollLayout.getContext());
                    scrollLayout.addView(img_post[4]);
                    img_post[4].setOnClickListener(photoOnclick);
                }
                initScrollLayoutDot();
                for (int i = 0; i < URIArray2.length; i++) {
                    img_post[i].setImageURI(URIArray2[i]);
                    cropUri[i] = URIArray2[i];
                }
                if (scrollLayout.getChildCount() != 5) {
                    photo_position = scrollLayout.getChildCount() - 2;
                } else {
                    if (uriSize == 5) {
                        photo_position = 4;
                    } else {
                        photo_position = scrollLayout.getChildCount() - 2;
                    }
                }
            }
        }
        if (!getArguments().getString("content", "").equals("")) {
            ed_description.setText(getArguments().getString("content"));
        }
        // Each keystroke is copied into "content" so a later rebuild restores the text.
        ed_description.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getArguments().putString("content", String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Privacy comes back from the arguments, defaulting to public (0); the public tab is
        // cleared first so only the restored level stays highlighted.
        Privacy = getArguments().getInt("Privacy", 0);
        tv_public.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        switch (Privacy) {
            case 0:
                tv_public.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                break;
            case 1:
                tv_friend.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                break;
            case 2:
                tv_private.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                break;
        }
        // Category is read again from "Category", defaulting to 1, and replaces whatever
        // initTextDrawable set. The matching tab then gets the highlight and the white icon; a
        // value outside 1 to 4 matches no case.
        Category = getArguments().getInt("Category", 1);
        image = getResources().getDrawable(Category == 1 ? R.drawable.ic_viewpoint :
                Category == 2 ? R.drawable.ic_restaurant :
                        Category == 3 ? R.drawable.ic_activity : R.drawable.ic_traffic);
        image.mutate();
        image.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        image.setBounds(0, 0, image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2);
        tv_viewpoint.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        if (Category == 3) {
            textView5.setVisibility(View.VISIBLE);
            ll_startTime.setVisibility(View.VISIBLE);
            textView6.setVisibility(View.VISIBLE);
            ll_endTime.setVisibility(View.VISIBLE);
        } else {
            textView5.setVisibility(View.GONE);
            ll_startTime.setVisibility(View.GONE);
            textView6.setVisibility(View.GONE);
            ll_endTime.setVisibility(View.GONE);
        }
        switch (Category) {
            case 1:
                tv_viewpoint.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                tv_viewpoint.setCompoundDrawables(image, null, null, null);
                break;
            case 2:
                tv_restaurant.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                tv_restaurant.setCompoundDrawables(image, null, null, null);
                break;
            case 3:
                tv_activity.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                tv_activity.setCompoundDrawables(image, null, null, null);
                break;
            case 4:
                tv_traffic.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                tv_traffic.setCompoundDrawables(image, null, null, null);
                break;
        }
        // Place name precedence: text the user typed ("name_content"), then the name from the
        // place picker, then its address.
        if (getArguments().getString("name_content") != null) {
            ed_placeName.setText(getArguments().getString("name_content"));
        } else if (getArguments().getString("name") != null) {
            ed_placeName.setText(getArguments().getString("name"));
        } else if (getArguments().getString("address") != null) {
            ed_placeName.setText(getArguments().getString("address"));
        }
        ed_placeName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed text wins over the picker's name from now on, here and in both request
                // builders.
                getArguments().putString("name_content", String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (getArguments().getString("address") != null) {
            tv_location.setText(getArguments().getString("address"));
        }
        if (getArguments().getString("friendName") != null) {
            tv_friendTag.setText(getArguments().getString("friendName"));
        }
        // The picker's result arrives in onActivityResult under PLACE_PICKER_REQUEST.
        tv_location.setOnClickListener(v -> {
            showMapView();
        });
        // Current tags go to TagFriendFragment as "tagID", in the "<>"-joined form that setFriend
        // writes.
        tv_friendTag.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            if (getArguments().getString("friendID") != null) {
                bundle.putString("tagID", getArguments().getString("friendID"));
            }
            mActivity.switchTo(new TagFriendFragment(), bundle);
        });
        // Checks run in order and stop at the first failure: address, then place name, then for
        // activities an end after now and a start no later than the end. If there are photos,
        // uploads start from the first local crop. With nothing to upload, the edit request goes
        // out directly.
        mActivity.setButtonText(1, getString(R.string.post_btn)).setOnClickListener(v -> {
            if (tv_location.length() < 1) {
                Toast.makeText(mActivity, getString(R.string.address_enter_tag), Toast.LENGTH_SHORT).show();
            } else if (ed_placeName.length() < 1) {
                Toast.makeText(mActivity, getString(R.string.location_enter_tag), Toast.LENGTH_SHORT).show();
            } else if (Category == 3 && System.currentTimeMillis() > endTime) {
                Toast.makeText(mActivity, getString(R.string.end_time_before_now_error), Toast.LENGTH_SHORT).show();
            } else if (Category == 3 && startTime > endTime) {
                Toast.makeText(mActivity, getString(R.string.end_time_before_start_error), Toast.LENGTH_SHORT).show();
            } else {
                // Counts every filled slot, published or local, since photo_position is the last
                // filled index.
                aws_count = photo_position + 1;
                isPost = true;
                int count = 0;
                // Published photos are counted by non-null entries, because deleting one leaves
                // trailing nulls in getPhotoArray.
                if (getPhotoArray != null) {
                    for (String str : getPhotoArray) {
                        if (str != null) {
                            count++;
                        }
                    }
                }
                if (aws_count == 0 && count == 0) {
                    Toast.makeText(mActivity, getString(R.string.photo_add), Toast.LENGTH_SHORT).show();
                } else {
                    boolean isUpload = false;
                    // Only the first local crop is uploaded here; PhotoUploadListener starts each
                    // later one. With two published photos and two crops, aws_count is 4 and the
                    // first crop is at i = 2. upload_left is then 4 - 2 = 2, and the bar starts at
                    // 2 of 4.
                    for (int i = 0; i < cropUri.length; i++) {
                        if (cropUri[i] != null) {
                            isUpload = true;
                            process_position = i;
                            upload_left = aws_count - i;
                            progressBarDialog = DialogManager.getInstance().createDialog(mActivity);
                            progressBarDialog.setCancelable(false);
                            View diaLoading = View.inflate(mActivity, R.layout.dialog_loading2, null);
                            progress = diaLoading.findViewById(R.id.progress);
                            tv_progress = diaLoading.findViewById(R.id.tv_progress);
                            progressBarDialog.setContentView(diaLoading);
                            progress.setMax(aws_count);
                            setPhotoUpload(cropUri[i]);
                            break;
                        }
                    }
                    if (!isUpload) {
                        doCueEdit();
                    }
                }
            }
        });
    }

    /**
     * What happens depends on the tapped page. The placeholder page, past both the published
     * photos and the last filled slot, opens the gallery with the last pick preselected. It allows
     * five picks minus the published count, so two published photos leave 3. A filled local slot
     * offers crop again or delete, and a published slot offers delete only.
     */
    private View.OnClickListener photoOnclick = v -> {
        if (origin_position < currentIndex) {
            if (photo_position < currentIndex) {
                isReCrop = false;
                PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .theme(R.style.picture_white_style)
                        .maxSelectNum(5 - (origin_position >= 0 ? origin_position + 1 : 0))
                        .minSelectNum(1)
                        .imageSpanCount(4)
                        .selectionMode(2)
                        .isPreviewImage(true)
                        .isCamera(false)
                        .isZoomAnim(true)
                        .isEnableCrop(false)
                        .isCompress(false)
                        .isGif(false)
                        .isOpenClickSound(false)
                        .selectionData(uriList)
                        .isPreviewEggs(true)
                        .isPageStrategy(true, 60, true)
                        .forResult(Reference.FriendCuePostFragment_PHOTO);
            } else {
                // The items are crop, delete and cancel; cancel matches no case and only closes
                // the dialog.
                DialogManager.getInstance().showList(mActivity, new String[]{getString(R.string.photo_crop), getString(R.string.photo_delete), getString(R.string.cancel)})
                        .setOnItemClickListener((adapterView2, view2, i2, l2) -> {
                            DialogManager.getInstance().cancelDialog();
                            switch (i2) {
                                case 0:
                                    isReCrop = true;
                                    // The page maps to its gallery item by subtracting the
                                    // published count, so with origin_position 1, page 3 is item
                                    // 1. isReCrop makes the result overwrite cropUri at
                                    // currentIndex.
                                    cropBuilder = CropImage.activity(getMediaUriFromPath(uriList.get(origin_position == -1 ? currentIndex : currentIndex - (origin_position + 1)).getPath()));
                                    cropBuilder.setInitialCropWindowPaddingRatio(0)
                                            .setFixAspectRatio(true)
                                            .setAspectRatio(1, 1)
                                            .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                                            .setGuidelines(CropImageView.Guidelines.ON)
                                            .start(getContext(), this);
                                    break;
                                case 1:
                                    // Removes the picked item and closes the gap in cropUri. Each
                                    // slot from the deleted one takes its right neighbour until a
                                    // null is met, and the slot before that null is cleared.
                                    // Deleting page 1 from [a, b, c, null, null] gives [a, c,
                                    // null, null, null].
                                    uriList.remove(origin_position == -1 ? currentIndex : currentIndex - (origin_position + 1));
                                    for (int i = currentIndex; i < cropUri.length; i++) {
                                        if (cropUri[i] == null) {
                                            cropUri[i - 1] = null;
                                            break;
                                        } else {
                                            if (i != 4) {
                                                cropUri[i] = cropUri[i + 1];
                                            } else {
                                                cropUri[i] = null;
                                            }
                                        }
                                    }
                                    // Redraws from the deleted page on. The first empty slot
                                    // becomes the placeholder and the old placeholder page after
                                    // it is removed. At slot 4 nothing is removed, since a full
                                    // strip had no placeholder.
                                    for (int i = currentIndex; i < cropUri.length; i++) {
                                        img_post[i].setImageResource(0);
                                        if (cropUri[i] != null) {
                                            img_post[i].setImageURI(cropUri[i]);
                                        } else {
                                            img_post[i].setBackgroundResource(R.drawable.addphoto);
                                            if (i != 4) {
                                                scrollLayout.removeViewAt(i + 1);
                                            }
                                            break;
                                        }
                                    }
                                    // One fewer filled slot. "URI" is rebuilt from the remaining
                                    // crops so a rebuild restores the same list, then the dots
                                    // reset and the strip returns to page 0.
                                    photo_position--;
                                    cropUriRecord.setLength(0);
                                    for (Uri uri : cropUri) {
                                        if (uri != null) {
                                            if (cropUriRecord.length() == 0) {
                                                cropUriRecord.append(uri);
                                            } else {
                                                cropUriRecord.append(",").append(uri);
                                            }
                                        }
                                    }
                                    cropUriRecord.trimToSize();
                                    getArguments().putString("URI", cropUriRecord.toString());
                                    initScrollLayoutDot();
                                    setPointState(0);
                                    scrollLayout.snapToScreen(0);
                                    break;
                            }
                        });
            }
        } else {
            // Published photos can only be deleted; cancel matches no case.
            DialogManager.getInstance().showList(mActivity, new String[]{getString(R.string.photo_delete), getString(R.string.cancel)})
                    .setOnItemClickListener((adapterView2, view2, i2, l2) -> {
                        DialogManager.getInstance().cancelDialog();
                        switch (i2) {
                            case 0:
                                // Shifts later published URLs left over the deleted one and nulls
                                // the last, keeping the array's length. Deleting page 0 from
                                // ["p0", "p1", "p2"] gives ["p1", "p2", null].
                                for (int i = currentIndex; i < getPhotoArray.length; i++) {
                                    if (getPhotoArray[i] != null && i + 1 < getPhotoArray.length) {
                                        getPhotoArray[i] = getPhotoArray[i + 1];
                                    } else {
                                        getPhotoArray[i] = null;
                                        break;
                                    }
                                }
                                // "Picture" is rebuilt from the non-null URLs joined by commas.
                                StringBuilder stringBuilder = new StringBuilder();
                                if (getPhotoArray[0] != null) {
                                    stringBuilder.append(getPhotoArray[0]);
                                }
                                for (int i = 1; i < getPhotoArray.length; i++) {
                                    if (getPhotoArray[i] != null) {
                                        stringBuilder.append(",").append(getPhotoArray[i]);
                                    }
                                }
                                getArguments().putString("Picture", stringBuilder.toString());
                                // Each local crop moves one slot left to follow the shorter
                                // published run.
                                for (int i = currentIndex; i < cropUri.length; i++) {
                                    if (cropUri[i] != null) {
                                        cropUri[i - 1] = cropUri[i];
                                        cropUri[i] = null;
                                    }
                                }
                                // Reloads published photos from the deleted page on. At the first
                                // null published entry, it draws the local crops from that slot
                                // and turns the first empty slot into the placeholder. The page
                                // after that slot is removed unless the slot is 4.
                                for (int i = currentIndex; i < getPhotoArray.length; i++) {
                                    img_post[i].setImageResource(0);
                                    if (getPhotoArray[i] != null) {
                                        AsyncImageLoader.loadImage(img_post[i], getPhotoArray[i], 2);
                                    } else {
                                        for (int j = i; j < cropUri.length; j++) {
                                            if (cropUri[j] != null) {
                                                img_post[j].setImageURI(cropUri[j]);
                                            } else {
                                                img_post[j].setImageResource(0);
                                                img_post[j].setBackgroundResource(R.drawable.addphoto);
                                                if (j != 4) {
                                                    scrollLayout.removeViewAt(j + 1);
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // All three indices drop by one because every slot after the
                                // deleted one moved left.
                                origin_position--;
                                photo_position--;
                                process_position--;
                                initScrollLayoutDot();
                                setPointState(0);
                                scrollLayout.snapToScreen(0);
                                break;
                        }
                    });
        }
    };

    /**
     * The tapped tab maps to 0 public, 1 friends, or 2 for anything else; the level is saved under
     * "Privacy" and only that tab is highlighted.
     */
    private View.OnClickListener privacyOnclick = v -> {
        tv_public.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        tv_friend.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        tv_private.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        Privacy = (v.getId() == R.id.tv_public) ?
                0 : (v.getId() == R.id.tv_friend) ?
                1 : 2;
        getArguments().putInt("Privacy", Privacy);
        v.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
    };

    /**
     * Clears every tab's highlight and icon, then maps the tapped tab to 1 to 4 and saves it under
     * "Category". The tapped tab gets the white icon, and the start and end rows show only for
     * activities (3).
     */
    private View.OnClickListener categoryOnclick = v -> {
        tv_viewpoint.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        tv_restaurant.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        tv_activity.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        tv_traffic.setBackgroundResource(R.drawable.rectangle_shadow_gray2);
        tv_viewpoint.setCompoundDrawables(null, null, null, null);
        tv_restaurant.setCompoundDrawables(null, null, null, null);
        tv_activity.setCompoundDrawables(null, null, null, null);
        tv_traffic.setCompoundDrawables(null, null, null, null);
        Category = (v.getId() == R.id.tv_viewpoint) ?
                1 : (v.getId() == R.id.tv_restaurant) ?
                2 : (v.getId() == R.id.tv_activity) ?
                3 : 4;
        getArguments().putInt("Category", Category);
        v.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
        image = getResources().getDrawable(Category == 1 ? R.drawable.ic_viewpoint :
                Category == 2 ? R.drawable.ic_restaurant :
                        Category == 3 ? R.drawable.ic_activity : R.drawable.ic_traffic);
        image.mutate();
        image.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        image.setBounds(0, 0, image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2);
        ((TextView) v).setCompoundDrawables(image, null, null, null);
        if (Category == 3) {
            textView5.setVisibility(View.VISIBLE);
            ll_startTime.setVisibility(View.VISIBLE);
            textView6.setVisibility(View.VISIBLE);
            ll_endTime.setVisibility(View.VISIBLE);
        } else {
            textView5.setVisibility(View.GONE);
            ll_startTime.setVisibility(View.GONE);
            textView6.setVisibility(View.GONE);
            ll_endTime.setVisibility(View.GONE);
        }
    };

    /**
     * Turns a picker path into a URI for the crop activity. From Android 10 (Q) the path string is
     * parsed directly. Earlier versions search the external images table for an image whose
     * display name is the text after the last slash, then build a content URI from the first
     * match's _ID. The result is null when no image has that name.
     */
    private Uri getMediaUriFromPath(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Uri.parse(path);
        } else {
            Uri mediaUri = null;
            Uri picturesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // 条件
            String selection = MediaStore.Images.Media.DISPLAY_NAME + "= ?";
            // 条件对应的字段具体的值
            String[] selectionArgs = new String[]{path.substring(path.lastIndexOf("/") + 1)};
            Cursor cursor = mActivity.getContentResolver().query(picturesUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    mediaUri = ContentUris.withAppendedId(picturesUri, id);
                }
                cursor.close();
            }
            return mediaUri;
        }
    }

    /**
     * Handles three kinds of result: the place picker, the gallery picker and each crop. Crops are
     * chained: every successful crop of a new pick starts the crop of the next picked item. One
     * gallery pick therefore yields a run of crop results here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PingPlacePicker.getPlace(data);
                if (place != null) {
                    tv_location.setText(place.getAddress());
                    getArguments().putString("address", place.getAddress());
                    // A missing name, or one containing a degree sign, an apostrophe or a double
                    // quote, is replaced by the address in both the field and the "name" argument.
                    if (place.getName() == null || place.getName().contains("°") || place.getName().contains("'") || place.getName().contains("\"")) {
                        ed_placeName.setText(place.getAddress());
                        getArguments().putString("name", place.getAddress());
                    } else {
                        ed_placeName.setText(place.getName());
                        getArguments().putString("name", place.getName());
                    }
                    getArguments().putString("placeID", place.getId());
                    // Missing coordinates and rating are stored as zero, and both request builders
                    // send whatever is stored.
                    getArguments().putDouble("lat", place.getLatLng() != null ? place.getLatLng().latitude : 0.0);
                    getArguments().putDouble("lng", place.getLatLng() != null ? place.getLatLng().longitude : 0.0);
                    getArguments().putFloat("rating", place.getRating() != null ? place.getRating().floatValue() : 0.0f);
                }
            }
        } else if (requestCode == Reference.FriendCuePostFragment_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // The new pick replaces the old list. process_position -1 and isReSelect make the
                // first crop result restart slot numbering, and the first picked item goes
                // straight to cropping.
                uriList = PictureSelector.obtainMultipleResult(data);
                process_position = -1;
                isReSelect = true;
                cropBuilder = CropImage.activity(getMediaUriFromPath(uriList.get(0).getPath()));
                cropBuilder.setInitialCropWindowPaddingRatio(0)
                        .setFixAspectRatio(true)
                        .setAspectRatio(1, 1)
                        .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(getContext(), this);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // For a fresh pick, the first crop result drops earlier crops and rewinds, so new
                // crops land right after the published photos. With two published photos,
                // process_position and photo_position both become 1, and this crop goes to slot 2.
                if (isReSelect) {
                    isReSelect = false;
                    photo_position = -1;
                    if (origin_position != -1) {
                        process_position = origin_position;
                        photo_position = origin_position + 1 - 1;
                    }
                    Arrays.fill(cropUri, null);
                }
                // A recrop replaces an existing slot, so the count of filled slots does not
                // change.
                if (!isReCrop) {
                    photo_position++;
                }
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                cropUriRecord.setLength(0);
                // Target slot: the current page for a recrop, otherwise the slot after the last
                // processed one.
                cropUri[isReCrop ? currentIndex : process_position + 1] = result.getUri();
                if (cropUri[0] != null) {
                    cropUriRecord.append(cropUri[0]);
                }
                // "URI" is rebuilt from slot 0 up to the slot just written, or, for a recrop, up
                // to the slot before process_position + 1, skipping nulls.
                for (int i = 1; isReCrop ? (i < process_position + 1) : (i <= process_position + 1); i++) {
                    if (cropUri[i] != null) {
                        if (cropUriRecord.length() == 0) {
                            cropUriRecord.append(cropUri[i]);
                        } else {
                            cropUriRecord.append(",").append(cropUri[i]);
                        }
                    }
                }
                cropUriRecord.trimToSize();
                getArguments().putString("URI", cropUriRecord.toString());
                switch (isReCrop ? currentIndex : process_position + 1) {
                    case 0:
                        img_post[0].setImageURI(result.getUri());
                        break;
                    case 1:
                        img_post[1].setImageURI(result.getUri());
                        break;
                    case 2:
                        img_post[2].setImageURI(result.getUri());
                        break;
                    case 3:
                        img_post[3].setImageURI(result.getUri());
                        break;
                    case 4:
                        img_post[4].setImageURI(result.getUri());
                        break;
                }
                // Removes pages left over from an earlier pick. With no published photos,
                // everything after page 0 goes; otherwise everything after the first slot past the
                // published photos goes.
                if (scrollLayout.getChildCount() > process_position + 1 + 1) {
                    if (origin_position == -1) {
                        scrollLayout.removeViews(1, scrollLayout.getChildCount() - 1);
                    } else {
                        scrollLayout.removeViews(origin_position + 1 + 1, scrollLayout.getChildCount() - (origin_position + 1 + 1));
                    }
                }
                // After a new crop, the processed count advances and a placeholder page is added
                // at the next slot. When slot 4 was just filled, no case matches, so a full strip
                // has no placeholder.
                if (!isReCrop) {
                    process_position++;
                    switch (process_position + 1) {
                        case 1:
                            img_post[1] = new ImageView(scrollLayout.getContext());
                            img_post[1].setBackgroundResource(R.drawable.addphoto);
                            scrollLayout.layout(scrollLayout.getWidth(), 0, scrollLayout.getWidth() * scrollLayout.getChildCount(), scrollLayout.getHeight());
                            scrollLayout.addView(img_post[1]);
                            img_post[1].setOnClickListener(photoOnclick);
                            break;
                        case 2:
                            img_post[2] = new ImageView(scrollLayout.getContext());
                            img_post[2].setBackgroundResource(R.drawable.addphoto);
                            scrollLayout.layout(scrollLayout.getWidth(), 0, scrollLayout.getWidth() * scrollLayout.getChildCount(), scrollLayout.getHeight());
                            scrollLayout.addView(img_post[2]);
                            img_post[2].setOnClickListener(photoOnclick);
                            break;
                        case 3:
                            img_post[3] = new ImageView(scrollLayout.getContext());
                            img_post[3].setBackgroundResource(R.drawable.addphoto);
                            scrollLayout.layout(scrollLayout.getWidth(), 0, scrollLayout.getWidth() * scrollLayout.getChildCount(), scrollLayout.getHeight());
                            scrollLayout.addView(img_post[3]);
                            img_post[3].setOnClickListener(photoOnclick);
                            break;
                        case 4:
                            img_post[4] = new ImageView(scrollLayout.getContext());
                            img_post[4].setBackgroundResource(R.drawable.addphoto);
                            scrollLayout.layout(scrollLayout.getWidth(), 0, scrollLayout.getWidth() * scrollLayout.getChildCount(), scrollLayout.getHeight());
                            scrollLayout.addView(img_post[4]);
                            img_post[4].setOnClickListener(photoOnclick);
                            break;
                    }
                    // Dots must be rebuilt after the page was added, or setPointState could index
                    // past the dot array.
                    initScrollLayoutDot();
                    setPointState(0);
                    scrollLayout.snapToScreen(0);
                    // Starts the next crop while picked items remain. With no published photos and
                    // three picked, process_position is 0 after the first crop, and 1 < 3 sends
                    // item 1 to the crop. After the third, 3 < 3 fails and the chain ends. With
                    // published photos, the item index is process_position minus origin_position.
                    if (origin_position == -1 ? (process_position + 1 < uriList.size()) : (process_position - origin_position < uriList.size())) {
                        cropBuilder = CropImage.activity(getMediaUriFromPath(uriList.get(origin_position == -1 ? process_position + 1 : process_position - origin_position).getPath()));
                        cropBuilder.setInitialCropWindowPaddingRatio(0)
                                .setFixAspectRatio(true)
                                .setAspectRatio(1, 1)
                                .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(getContext(), this);
                    }
                }
            }
        }
    }

    /**
     * Uploads one crop file when its size is above zero and under 15 MiB (15 × 1024 × 1024 =
     * 15,728,640 bytes), setting the bar to the slot index first. A file outside that range closes
     * the dialog and shows the oversize message. No listener is made for it, so the upload chain
     * stops there.
     */
    private void setPhotoUpload(Uri uri) {
        if (uri != null) {
            try {
                File file = new File(uri.getPath());
                double size = file.length();
                if (size != 0 && size < 15 * 1024 * 1024) {
                    progress.setProgress(process_position);
                    tv_progress.setText(process_position + "/" + aws_count);
                    AWSUploader.beginUpload(mActivity, uri, new PhotoUploadListener(mActivity, false));
                } else {
                    progressBarDialog.cancel();
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the soft keyboard whenever the fragment pauses, such as when a picker or crop activity
     * opens.
     */
    @Override
    public void onPause() {
        super.onPause();
        mActivity.hideKeyboard();
    }

    /**
     * Request code that routes the place picker's result in onActivityResult.
     */
    private final int PLACE_PICKER_REQUEST = 102;

    /**
     * Opens the place picker for a result; if Google Play services are unavailable, only the stack
     * trace is printed and nothing opens.
     */
    private void showMapView() {
        PingPlacePicker.IntentBuilder builder = new PingPlacePicker.IntentBuilder();
        builder.setAndroidApiKey("YOUR_GOOGLE_API_KEY")
                .setMapsApiKey("YOUR_GOOGLE_API_KEY");
        try {
            Intent placeIntent = builder.build(mActivity);
            startActivityForResult(placeIntent, PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new-post request from the fields and arguments. The place name prefers the typed
     * text, then a non-empty picked name, then the address. The upload listener calls this only
     * when there are no published photos, so slots 0 to aws_count - 1 are all uploads and are
     * copied in order.
     */
    private void doCuePost() {
        CuePostReq req = new CuePostReq();
        req.privacy = Privacy;
        req.category = Category;
        req.content = ed_description.getText().toString();
        req.location = new Location();
        if (getArguments().getString("name_content") != null) {
            req.location.name = getArguments().getString("name_content");
        } else {
            req.location.name = getArguments().getString("name", "").equals("") ?
                    getArguments().getString("address") : getArguments().getString("name");
        }
        req.location.address = getArguments().getString("address");
        req.location.latlng = new Double[]{getArguments().getDouble("lat"), getArguments().getDouble("lng")};
        req.location.placeID = new String[]{getArguments().getString("placeID")};
        req.photo = new String[aws_count];
        System.arraycopy(photoURL, 0, req.photo, 0, aws_count);
        // Tags pair the "<>"-separated IDs with the comma-separated names by position, as
        // setFriend stores them; an empty ID string sends no tags.
        if (getArguments().getString("friendID") != null && getArguments().getString("friendID").length() > 0 && getArguments().getString("friendName") != null) {
            String userIDs[] = getArguments().getString("friendID").split("<>");
            String userNames[] = getArguments().getString("friendName").split(",");
            req.tags = new Tag[userIDs.length];
            for (int i = 0; i < userIDs.length; i++) {
                req.tags[i] = new Tag();
                req.tags[i].userID = userIDs[i];
                req.tags[i].userName = userNames[i];
            }
        }
        // Both times are sent for every category; outside activities they hold whatever setTime
        // and the pickers left.
        req.activityTime = startTime;
        req.activityEndTime = endTime;
        Toast.makeText(mActivity, getString(R.string.post_btn), Toast.LENGTH_SHORT).show();
        DialogManager.getInstance().showLoading(mActivity);
        // The server's answer arrives later through update().
        DataManager.getInstance().updateCuePostData(req);
    }

    /**
     * Builds an edit request for the cue stored under "CueID". Its photo array has aws_count
     * entries. Published URLs fill their own positions first, then each uploaded URL overwrites
     * its own slot. Two published photos and one upload therefore send [p0, p1, u2].
     */
    private void doCueEdit() {
        CueEditReq req = new CueEditReq();
        req.cueID = getArguments().getString("CueID");
        req.privacy = Privacy;
        req.category = Category;
        req.content = ed_description.getText().toString();
        req.location = new Location();
        if (getArguments().getString("name_content") != null) {
            req.location.name = getArguments().getString("name_content");
        } else {
            req.location.name = getArguments().getString("name", "").equals("") ?
                    getArguments().getString("address") : getArguments().getString("name");
        }
        req.location.address = getArguments().getString("address");
        req.location.latlng = new Double[]{getArguments().getDouble("lat"), getArguments().getDouble("lng")};
        req.location.placeID = new String[]{getArguments().getString("placeID")};
        req.photo = new String[aws_count];
        for (int i = 0; i < getPhotoArray.length; i++) {
            if (getPhotoArray[i] != null) {
                req.photo[i] = getPhotoArray[i];
            }
        }
        for (int i = 0; i < photoURL.length; i++) {
            if (photoURL[i] != null) {
                req.photo[i] = photoURL[i];
            }
        }
        if (getArguments().getString("friendID") != null && getArguments().getString("friendID").length() > 0 && getArguments().getString("friendName") != null) {
            String userIDs[] = getArguments().getString("friendID").split("<>");
            String userNames[] = getArguments().getString("friendName").split(",");
            req.tags = new Tag[userIDs.length];
            for (int i = 0; i < userIDs.length; i++) {
                req.tags[i] = new Tag();
                req.tags[i].userID = userIDs[i];
                req.tags[i].userName = userNames[i];
            }
        }
        req.activityTime = startTime;
        req.activityEndTime = endTime;
        DialogManager.getInstance().showLoading(mActivity);
        DataManager.getInstance().updateCueEditData(req);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Moves to the UI thread before touching views. A successful post shows a toast, closes
        // the activity and sets the visible hint on any FriendCueModeFragment held by BNActivity.
        // A failed post shows the server's first message and clears isPost. Edit results only
        // report success, which closes the activity, or failure.
        if (arg instanceof CuePostRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                CuePostRes res = (CuePostRes) arg;
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.post_success), Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                    List<Fragment> frags = BNActivity.getActivity().getSupportFragmentManager().getFragments();
                    for (Fragment f : frags) {
                        if (f instanceof FriendCueModeFragment) {
                            ((FriendCueModeFragment) f).setUserVisibleHint(true);
                        }
                    }
                } else {
                    Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    isPost = false;
                }
            });
        } else if (arg instanceof CueEditRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                CueEditRes res = (CueEditRes) arg;
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                } else {
                    Toast.makeText(mActivity, getString(R.string.edit_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Stores tagged friends as names joined by "," and IDs joined by "<>", in the label and the
     * arguments. Names n1 and n2 with IDs i1 and i2 become "n1,n2" and "i1<>i2". An empty list
     * stores empty strings, which both request builders treat as no tags.
     */
    public void setFriend(ArrayList<Friend> friendList) {
        if (friendList.size() > 0) {
            StringBuilder userName = new StringBuilder(friendList.get(0).userName);
            StringBuilder userID = new StringBuilder().append(friendList.get(0).userID);
            for (int i = 1; i < friendList.size(); i++) {
                userName.append(",").append(friendList.get(i).userName);
                userID.append("<>").append(friendList.get(i).userID);
            }
            tv_friendTag.setText(userName.toString());
            getArguments().putString("friendName", userName.toString());
            getArguments().putString("friendID", userID.toString());
        } else {
            getArguments().putString("friendID", "");
            getArguments().putString("friendName", "");
            tv_friendTag.setText("");
        }
    }

    /**
     * Sets both calendars to now in the Asia/Taipei zone. Saved "activityTime" and
     * "activityEndTime" replace now when nonzero and the saved category is 3. The date labels read
     * year/month/day with Calendar's zero-based month plus one, and the time labels are
     * zero-padded HH:mm, so 9:05 shows as "09:05". Both pickers parse these labels back, so the
     * formats must stay as written.
     */
    private void setTime() {
        calendarStart = Calendar.getInstance();
        calendarStart.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        if (getArguments().getLong("activityTime") != 0 && getArguments().getInt("Category") == 3) {
            calendarStart.setTimeInMillis(getArguments().getLong("activityTime"));
        }
        startTime = calendarStart.getTimeInMillis();
        tv_startDate.setText(calendarStart.get(Calendar.YEAR)
                + "/" + (calendarStart.get(Calendar.MONTH) + 1)
                + "/" + calendarStart.get(Calendar.DAY_OF_MONTH));
        tv_startTime.setText(String.format("%02d:%02d", calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE)));
        if (getArguments().getLong("activityEndTime") != 0 && getArguments().getInt("Category") == 3) {
            calendarEnd.setTimeInMillis(getArguments().getLong("activityEndTime"));
        }
        endTime = calendarEnd.getTimeInMillis();
        tv_endDate.setText(calendarEnd.get(Calendar.YEAR)
                + "/" + (calendarEnd.get(Calendar.MONTH) + 1)
                + "/" + calendarEnd.get(Calendar.DAY_OF_MONTH));
        tv_endTime.setText(String.format("%02d:%02d", calendarEnd.get(Calendar.HOUR_OF_DAY), calendarEnd.get(Calendar.MINUTE)));
    }

    /**
     * cueMode 0 edits the start and any other value edits the end. The dialog is seeded by parsing
     * the date label. The year is the text before the first slash, the day the text after the last
     * slash, and the month the text between, minus one for Calendar. The chosen date keeps the
     * calendar's time of day, and both times are saved to the arguments.
     */
    private void showDateSettingPicker(int cueMode) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog;
        DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthString, dayString) -> {
            if (cueMode == 0) {
                calendarStart.set(year, monthString, dayString);
                startTime = calendarStart.getTimeInMillis();
                tv_startDate.setText(year + "/" + (monthString + 1) + "/" + dayString);
            } else {
                calendarEnd.set(year, monthString, dayString);
                endTime = calendarEnd.getTimeInMillis();
                tv_endDate.setText(year + "/" + (monthString + 1) + "/" + dayString);
            }
            getArguments().putLong("activityTime", startTime);
            getArguments().putLong("activityEndTime", endTime);
        };
        if (cueMode == 0) {
            dialog = new DatePickerDialog(mActivity, dateSetListener, Integer.parseInt(tv_startDate.getText().toString().substring(0, tv_startDate.getText().toString().indexOf("/"))), Integer.parseInt(tv_startDate.getText().toString().substring(tv_startDate.getText().toString().indexOf("/") + 1, tv_startDate.getText().toString().lastIndexOf("/"))) - 1, Integer.parseInt(tv_startDate.getText().toString().substring(tv_startDate.getText().toString().lastIndexOf("/") + 1)));
        } else {
            dialog = new DatePickerDialog(mActivity, dateSetListener, Integer.parseInt(tv_endDate.getText().toString().substring(0, tv_endDate.getText().toString().indexOf("/"))), Integer.parseInt(tv_endDate.getText().toString().substring(tv_endDate.getText().toString().indexOf("/") + 1, tv_endDate.getText().toString().lastIndexOf("/"))) - 1, Integer.parseInt(tv_endDate.getText().toString().substring(tv_endDate.getText().toString().lastIndexOf("/") + 1)));
        }
        dialog.getDatePicker().setCalendarViewShown(false);
        // Days before today cannot be picked, judged by the device's current time.
        dialog.getDatePicker().setMinDate(c.getTimeInMillis());
        dialog.show();
    }

    /**
     * Seeds a 24-hour dialog from the HH:mm label, so "09:05" opens at hour 9, minute 5. The
     * chosen hour and minute replace the calendar's while its date stays, and both times are saved
     * to the arguments.
     */
    private void showTimeSettingPicker(int cueMode) {
        TimePickerDialog dialog;
        TimePickerDialog.OnTimeSetListener timeSetListener = (view, hourOfDay, minute) -> {
            if (cueMode == 0) {
                calendarStart.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                startTime = calendarStart.getTimeInMillis();
                tv_startTime.setText(String.format("%02d:%02d", hourOfDay, minute));
            } else {
                calendarEnd.set(calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                endTime = calendarEnd.getTimeInMillis();
                tv_endTime.setText(String.format("%02d:%02d", hourOfDay, minute));
            }
            getArguments().putLong("activityTime", startTime);
            getArguments().putLong("activityEndTime", endTime);
        };
        if (cueMode == 0) {
            dialog = new TimePickerDialog(mActivity, timeSetListener, Integer.parseInt(tv_startTime.getText().toString().substring(0, tv_startTime.getText().toString().indexOf(":"))), Integer.parseInt(tv_startTime.getText().toString().substring(tv_startTime.getText().toString().lastIndexOf(":") + 1)), true);
        } else {
            dialog = new TimePickerDialog(mActivity, timeSetListener, Integer.parseInt(tv_endTime.getText().toString().substring(0, tv_endTime.getText().toString().indexOf(":"))), Integer.parseInt(tv_endTime.getText().toString().substring(tv_endTime.getText().toString().lastIndexOf(":") + 1)), true);
        }
        dialog.show();
    }

    /**
     * Gates the final request once all uploads finish; each post attempt sets it true, and an
     * upload failure or a failed post sets it false.
     */
    private boolean isPost = true;

    /**
     * Called by the strip whenever the visible page changes.
     */
    @Override
    public void OnViewChange(int view) {
        setPointState(view);
    }

    /**
     * Enables the old page's dot and disables the new one, so one dot stays disabled and
     * currentIndex matches the visible page; position must be below circleCount.
     */
    private void setPointState(int position) {
        circles[currentIndex].setEnabled(true);
        circles[position].setEnabled(false);
        currentIndex = position;
    }

    /**
     * Tracks one upload. Once more than 80 percent of its bytes are sent, it starts the next
     * slot's upload a single time, so uploads overlap; 850 of 1000 bytes is 85 percent. It moves
     * process_position forward as it does so, and the bar and the next listener's slot read that
     * value.
     */
    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {
        boolean first = true;
        /**
         * Field initializers run when setPhotoUpload constructs the listener, just before that
         * slot's upload begins.
         */
        int slot = process_position;

        PhotoUploadListener(Context context, boolean flag) {
            super(context, flag);
            // Each new listener replaces the stored receiver, and onDestroy unregisters the one
            // stored last.
            receiver = getReceiver();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            super.onProgressChanged(id, bytesCurrent, bytesTotal);
            // The percentage uses long integer arithmetic; once process_position + 1 reaches
            // aws_count, as for slot 3 of 4, nothing more starts.
            if ((bytesCurrent * 100 / bytesTotal) > 80 && first && process_position + 1 < aws_count) {
                first = false;
                process_position++;
                setPhotoUpload(cropUri[process_position]);
            }
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED:
                    super.onStateChanged(id, state);
                    // Resetting first lets this listener start another upload if it sees progress
                    // again.
                    first = true;
                    // `slot` is the slot whose upload just finished, so its URL is stored at the
                    // same index.
                    photoURL[slot] = getURL();
                    upload_left--;
                    // The bar shows process_position + 1, the latest started slot, rather than the
                    // number completed.
                    progress.setProgress(process_position + 1);
                    tv_progress.setText((process_position + 1) + "/" + aws_count);
                    // When the last outstanding upload finishes and no failure has cleared isPost,
                    // the dialog closes. An edit request goes out if the post has published
                    // photos, otherwise a new post.
                    if (isPost && upload_left == 0) {
                        progressBarDialog.cancel();
                        if (getPhotoArray != null && getPhotoArray.length > 0) {
                            doCueEdit();
                        } else {
                            doCuePost();
                        }
                    }
                    break;
                // Only a message is shown; the transfer itself keeps its state.
                case WAITING_FOR_NETWORK:
                    Toast.makeText(mActivity, getString(R.string.image_upload_wait_for_network_msg), Toast.LENGTH_SHORT).show();
                    break;
                // Clearing isPost stops the final request even if other uploads complete later;
                // pressing post again restarts the uploads.
                case FAILED:
                    progressBarDialog.cancel();
                    Toast.makeText(mActivity, getString(R.string.image_upload_fail_msg), Toast.LENGTH_SHORT).show();
                    isPost = false;
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the superclass runs, while the activity is still
        // reachable.
        if (receiver != null) {
            mActivity.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
