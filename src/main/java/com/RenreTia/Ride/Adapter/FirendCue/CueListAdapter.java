/*
 * Binds each friend post, a CueListRes.Result, into a recycled list row, and turns taps in that
 * row into DataManager requests or into new screens started with intents. getView finds or creates
 * the shared holder, then runs a fixed series of helpers that each read getItem(position) and
 * write into that holder, ending with setListen, which wires every click for the row. Like, save
 * and schedule toggles change the item in place and call notifyDataSetChanged, so the next getView
 * pass redraws from the changed item. Navigation first calls the AdapterListener with the
 * title-bar and bottom-bar choice, then starts an activity, mostly BNContentActivity with a
 * FragmentType inside a "Bundle" extra.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.DetailMapActivity;
import com.RenreTia.Ride.Activity.TravelPlanningMapActivity;
import com.RenreTia.Ride.DataType.FriendCue.CueHide.CueHideReq;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListRes;
import com.RenreTia.Ride.DataType.FriendCue.CueSave.CueSaveReq;
import com.RenreTia.Ride.DataType.FriendCue.DeleteCue.DeleteCueReq;
import com.RenreTia.Ride.DataType.FriendCue.LikeCue.LikeCueReq;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockReq;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.LinkMove;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.RecyclerView.CircleIndicatorDecoration;
import com.RenreTia.Ride.Tools.RecyclerView.RecyclerViewOnTouchListener;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * Row data comes from the list given to the constructor, and every helper reads it through
 * getItem(position). Per-row state such as isClick, state and photoPosition therefore lives on the
 * data objects and survives view recycling, while view references do not.
 */
public class CueListAdapter extends ArrayAdapter<CueListRes.Result> {
    /**
     * Scratch calendar that is replaced with a new instance each time a date is formatted; nothing
     * in it is carried between calls.
     */
    private Calendar c;
    /**
     * Holder of the row being bound right now. getView overwrites it on each call and the show and
     * set helpers read it, so it is only valid inside that same getView call; the click lambdas
     * read getItem(position), not this field.
     */
    private ViewHolder holder;
    /**
     * Report dialog from the more menu, kept as a field so its own button lambdas can cancel it.
     */
    private AlertDialog dialog;
    /**
     * Scratch drawable reused for each compound icon in showDrawable.
     */
    private Drawable image;
    /**
     * Must be set through setAdapterListener before any navigation click, since the switch and
     * change methods call it without a null check.
     */
    private AdapterListener adapterListener; //用來切換fragment
    private CueListPhotoRecyclerAdapter cueListPhotoRecyclerAdapter;
    /**
     * List handed to the latest photo adapter. setRecyclerView replaces both the list and the
     * adapter for each bound row, and showPhoto then fills this list.
     */
    private ArrayList<String> photoArray;
    /**
     * When true, setMaxLine leaves post text at full length and hides the more link.
     */
    private boolean FullArticle;//打開文章的判斷
    /**
     * Edge length in pixels of the compound icons: 20dp scaled by screen density.
     */
    private int pixels;
    /**
     * Fade-and-grow animation played on a row's like heart after a double tap. It is built once in
     * initAnimation and shared by all rows.
     */
    private AnimationSet amSet;
    /**
     * Clipboard used by the copy-link menu options.
     */
    private ClipboardManager cbMgr;

    /**
     * Like-heart views keyed by the adapter position they were first bound for, read by the
     * double-tap handler.
     */
    private SparseArray<ImageView> like_animateArray = new SparseArray<>();
    /**
     * Positions in the order they entered like_animateArray, used to evict the oldest entry once
     * more than five are held.
     */
    private ArrayList<Integer> like_animateQueue = new ArrayList<>();
    /**
     * Last page index that the photo strip of any row snapped to; one value shared by all rows,
     * not kept per item.
     */
    private int currentPosition = 0;

    /**
     * Uses R.layout.cue_list as the row layout. The animation, pixel size and clipboard service
     * are prepared once here, after super so that getContext is available.
     */
    public CueListAdapter(Context context, ArrayList<CueListRes.Result> teamList, boolean FullArticle) {
        super(context, R.layout.cue_list, teamList);
        this.FullArticle = FullArticle;
        initAnimation();
        calculatePixel();
        cbMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * Alpha goes from 1 to 0 while scale goes from 1 to 2 on both axes around the view's centre,
     * so the heart doubles in size as it fades out. Passing false keeps each child's own
     * interpolator. The 300 ms duration set on the set applies to both children and also sets the
     * hide delay in the double-tap handler.
     */
    private void initAnimation() {

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        amSet = new AnimationSet(false);
        amSet.addAnimation(alphaAnimation);
        amSet.addAnimation(scaleAnimation);
        amSet.setDuration(300);
    }

    private void calculatePixel() {
        // For example, density 2.75 gives 20 * 2.75 = 55.0, so 55 px; the cast drops any fraction,
        // so 1.33 gives 26.6 and then 26.
        pixels = (int) (20 * getContext().getResources().getDisplayMetrics().density);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Binds one row. The helper order matters: findView must run first because it fills the
        // holder and creates the photo list that showPhoto later appends to.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row stores its holder as the view tag, so the recycled branch below can get it
        // back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.cue_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up again even for a recycled row, because findView always refills the
        // whole holder.
        findView(convertView,position);
        showVisibility(position);
        showText(position);
        showTime(position);
        showDrawable(position);
        showContent(position);
        showTag(position);
        showPhoto(position);
        setListen(position);

        // Remembers the like-heart view only the first time a position is bound. Example: binding
        // positions 0 to 5 in order gives the queue [0..5]; adding 5 makes the size 6, so position
        // 0 is dropped from both structures and 1 to 5 remain.
        if (like_animateArray.get(position) == null) {
            like_animateArray.put(position, holder.img_like);
            like_animateQueue.add(position);
            if (like_animateQueue.size() > 5) {
                like_animateArray.remove(like_animateQueue.get(0));
                like_animateQueue.remove(0);
            }
        }


        return convertView;
    }

    /**
     * Fills every holder field from the row view, then rebuilds the photo strip for this position.
     */
    private void findView(View view,int position) {
        holder.ll_goto = view.findViewById(R.id.ll_goto);
        holder.circleimg = view.findViewById(R.id.circleimg);
        holder.tv_name = view.findViewById(R.id.tv_name);
        holder.tv_time = view.findViewById(R.id.tv_time);
        holder.tv_placeName = view.findViewById(R.id.tv_placeName);
        holder.tv_location = view.findViewById(R.id.tv_location);
        holder.tv_message = view.findViewById(R.id.tv_message);
        holder.tv_messageMore = view.findViewById(R.id.tv_messageMore);
        holder.tv_tag = view.findViewById(R.id.tv_tag);
        holder.tv_tagMore = view.findViewById(R.id.tv_tagMore);
        holder.tv_category = view.findViewById(R.id.tv_category);
        holder.tv_count = view.findViewById(R.id.tv_count);
        holder.tv_like = view.findViewById(R.id.tv_like);
        holder.tv_commend = view.findViewById(R.id.tv_commend);
        holder.tv_share = view.findViewById(R.id.tv_share);
        holder.tv_save = view.findViewById(R.id.tv_save);
        holder.tv_replyMore = view.findViewById(R.id.tv_replyMore);
        holder.tv_message2 = view.findViewById(R.id.tv_message2);
        holder.tv_message3 = view.findViewById(R.id.tv_message3);
        holder.tv_message4 = view.findViewById(R.id.tv_message4);
        holder.textView2 = view.findViewById(R.id.textView2);
        holder.tv_activityDate = view.findViewById(R.id.tv_activityDate);
        holder.tv_activityPeriod = view.findViewById(R.id.tv_activityPeriod);
        holder.tv_startDate = view.findViewById(R.id.tv_startDate);
        holder.tv_startTime = view.findViewById(R.id.tv_startTime);
        holder.tv_endDate = view.findViewById(R.id.tv_endDate);
        holder.tv_endTime = view.findViewById(R.id.tv_endTime);
        holder.img_privacy = view.findViewById(R.id.img_privacy);
        holder.img_more = view.findViewById(R.id.img_more);
        holder.img_goto = view.findViewById(R.id.img_goto);
        holder.img_like = view.findViewById(R.id.img_like);
        holder.photo_recyclerView = view.findViewById(R.id.photo_recyclerView);
        holder.cl_topHalf = view.findViewById(R.id.cl_topHalf);
        holder.cl_schedule = view.findViewById(R.id.cl_schedule);
        holder.ll_goto = view.findViewById(R.id.ll_goto);

        setRecyclerView(position);
    }

    /**
     * Gives the row's photo strip a horizontal layout manager, a new adapter over a fresh empty
     * photoArray, page-by-page snapping and a scroll listener tied to this position.
     */
    private void setRecyclerView(int position) {
        holder.photo_recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        holder.photo_recyclerView.setLayoutManager(linearLayoutManager);
        photoArray = new ArrayList<>();
        cueListPhotoRecyclerAdapter = new CueListPhotoRecyclerAdapter(photoArray);
        holder.photo_recyclerView.setAdapter(cueListPhotoRecyclerAdapter);
        // Listeners left by an earlier binding of this recycled view are cleared first. The old
        // scroll listener would write photoPosition into another item, and attachToRecyclerView
        // throws IllegalStateException when a fling listener is already set, which an earlier
        // PagerSnapHelper leaves behind.
        holder.photo_recyclerView.clearOnScrollListeners();
        holder.photo_recyclerView.setOnFlingListener(null);

        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(holder.photo_recyclerView);

        // Item decorations persist on a recycled view, so the indicator is added only on the first
        // binding; adding it every time would stack indicators.
        if (holder.photo_recyclerView.getItemDecorationCount() == 0) {
            holder.photo_recyclerView.addItemDecoration(new CircleIndicatorDecoration());
        }
        holder.photo_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        //newState==0表示停止移動
                        if (newState == 0) {
                            // findSnapView returns the child currently aligned by the snap helper,
                            // or null when the strip has no laid-out children.
                            View centerView = snapHelper.findSnapView(linearLayoutManager);
                            if (centerView != null) {
                                //取得LinearLayoutManager對目前RecyclerView所存取之目的Item的Index值
                                int pos = linearLayoutManager.getPosition(centerView);
                                currentPosition = pos;
                                getItem(position).photoPosition = pos; //記錄目前照片位置，重新整理資料時捲回此張
                            }
                        }
                    }
                });
    }

    /**
     * isClick is flipped by taps on the activity date or period. GONE removes the closed schedule
     * block from layout entirely instead of leaving blank space.
     */
    private void showVisibility(int position) {
        //table view中前端開放的關閉狀態在這控制
        if (getItem(position).isClick) {
            holder.cl_schedule.setVisibility(View.VISIBLE);
        } else {
            holder.cl_schedule.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the category label, activity schedule, host and place texts, the counters and up to
     * three reply previews. A category outside 1 to 4 leaves the label empty but still visible.
     */
    private void showText(int position) {
        String Category = "";
        if (getItem(position).category == 1) {
            Category = getContext().getString(R.string.attraction);
        } else if (getItem(position).category == 2) {
            Category = getContext().getString(R.string.restaurant);
        } else if (getItem(position).category == 3) {
            Category = getContext().getString(R.string.event);
        } else if (getItem(position).category == 4) {
            Category = getContext().getString(R.string.traffic);
        }
        holder.tv_category.setText(Category);
        holder.tv_category.setVisibility(View.VISIBLE);

        //算活動開始時間
        if (getItem(position).category == 3 && getItem(position).activityTime != 0) {
            c = Calendar.getInstance();
            c.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Taipei"));
            c.setTimeInMillis(getItem(position).activityTime);
            holder.textView2.setVisibility(View.VISIBLE);
            holder.tv_activityDate.setVisibility(View.VISIBLE);
            holder.tv_activityPeriod.setVisibility(View.VISIBLE);
            // The activity date and the start date get the same year/month/day text. Hours and
            // minutes are zero-padded to two digits, so 9:05 shows as 09:05.
            holder.tv_activityDate.setText(c.get(c.YEAR) + "/" + (c.get(c.MONTH) + 1) + "/" + c.get(c.DATE));
            holder.tv_startDate.setText(c.get(c.YEAR) + "/" + (c.get(c.MONTH) + 1) + "/" + c.get(c.DATE));
            holder.tv_startTime.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));

            //算活動結束時間
            c = Calendar.getInstance();
            c.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Taipei"));
            c.setTimeInMillis(getItem(position).activityEndTime);
            holder.tv_endDate.setText(c.get(c.YEAR) + "/" + (c.get(c.MONTH) + 1) + "/" + c.get(c.DATE));
            holder.tv_endTime.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));

            //算活動期間
            if (getItem(position).activityPeriod / 60 / 24 / 365 > 0) {
                String time;

                if (getItem(position).activityPeriod / 60 / 24 % 365 > 0 && getItem(position).activityPeriod / 60 % 24 > 0) {
                    time = String.format("%d年%d天%d小時", getItem(position).activityPeriod / 60 / 24 / 365,
                            getItem(position).activityPeriod / 60 / 24 % 365,
                            getItem(position).activityPeriod / 60 % 24);
                } else if (getItem(position).activityPeriod / 60 / 24 % 365 > 0) {
                    time = String.format("%d年%d天", getItem(position).activityPeriod / 60 / 24 / 365,
                            getItem(position).activityPeriod / 60 / 24 % 365);
                } else if (getItem(position).activityPeriod / 60 % 24 > 0) {
                    time = String.format("%d年%d小時", getItem(position).activityPeriod / 60 / 24 / 365,
                            getItem(position).activityPeriod / 60 % 24);
                } else {
                    time = String.format("%d年", getItem(position).activityPeriod / 60 / 24 / 365);
                }
                holder.tv_activityPeriod.setText("（" + time + "）");
            } else if (getItem(position).activityPeriod / 60 / 24 > 0) {
                String time;

                if (getItem(position).activityPeriod / 60 % 24 > 0) {
                    time = String.format("%d天%d小時", getItem(position).activityPeriod / 60 / 24,
                            getItem(position).activityPeriod / 60 % 24);
                } else {
                    time = String.format("%d天", getItem(position).activityPeriod / 60 / 24);
                }
                holder.tv_activityPeriod.setText("（" + time + "）");
            } else if (getItem(position).activityPeriod / 60 > 0) {
                String time = String.format("%d小時", getItem(position).activityPeriod / 60);
                holder.tv_activityPeriod.setText("（" + time + "）");
            } else {
                holder.tv_activityPeriod.setVisibility(View.GONE);
            }
        } else {
            // Other rows hide the whole schedule header, so that a recycled event row does not
            // keep showing it.
            holder.textView2.setVisibility(View.GONE);
            holder.tv_activityDate.setVisibility(View.GONE);
            holder.tv_activityPeriod.setVisibility(View.GONE);
        }

        holder.tv_name.setText(getItem(position).hostName);
        // Place name is used when longer than one character, otherwise the address. If location is
        // null the old place name of the recycled row stays, and the address line is cleared.
        if (getItem(position).location != null) {
            if (getItem(position).location.name != null && getItem(position).location.name.length() > 1) {
                holder.tv_placeName.setText(getItem(position).location.name);
            } else {
                holder.tv_placeName.setText(getItem(position).location.address);
            }
        }

        holder.tv_location.setText(getItem(position).location != null ? getItem(position).location.address : "");
        // Counts replies by the entries carried in message, not by messageTotal. The reply count
        // is appended only when there is at least one entry, and the like count is the length of
        // the likes array.
        if (getItem(position).message.length == 0) {
            holder.tv_count.setText(getContext().getString(R.string.unit_like_count, getItem(position).likes.length) + "   " + getContext().getString(R.string.unit_view_count, getItem(position).viewNumber));
        } else {
            holder.tv_count.setText(getContext().getString(R.string.unit_like_count, getItem(position).likes.length) + "   " +
                    getContext().getString(R.string.unit_view_count, getItem(position).viewNumber) + "   " +
                    getContext().getString(R.string.unit_message_count, getItem(position).message.length));
        }
        // messageTotal is the full reply count, while only the first three entries of message are
        // displayed below; a total above three shows the link to all replies.
        if (getItem(position).messageTotal > 3) {
            holder.tv_replyMore.setVisibility(View.VISIBLE);
        } else {
            holder.tv_replyMore.setVisibility(View.GONE);
        }
        // The more-replies link and each preview line open the reply screen without the network
        // and login checks that tv_commend applies.
        holder.tv_replyMore.setOnClickListener(view -> switchToCueLeaveMessageFragment(position));
        holder.tv_message2.setOnClickListener(view -> switchToCueLeaveMessageFragment(position));
        holder.tv_message3.setOnClickListener(view -> switchToCueLeaveMessageFragment(position));
        holder.tv_message4.setOnClickListener(view -> switchToCueLeaveMessageFragment(position));
        // All three preview lines are hidden first, and only those with a matching entry are shown
        // again, so a post with one reply shows just tv_message2.
        holder.tv_message2.setVisibility(View.GONE);
        holder.tv_message3.setVisibility(View.GONE);
        holder.tv_message4.setVisibility(View.GONE);
        for (int i = 0; i < getItem(position).message.length; i++) {
            // Each preview is the user name, a full-width colon and the content. Linkify adds URL
            // and email spans before the hashtag spans are added.
            String MessageText = getItem(position).message[i].userName + "：" + getItem(position).message[i].content;
            SpannableString spannableString = new SpannableString(MessageText);
            Linkify.addLinks( spannableString,Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

            // Full-width number signs become ASCII ones. The swap is one char for one char, so
            // indexes in text still match spannableString, which keeps the original characters.
            String text = MessageText.replace('＃', '#');

            int start = 0;
            int lastStartPos = 0;
            // Each pass finds the next '#' from start and ends the tag at the nearest later space,
            // newline or '#', or at the end of the text when none follows. Example with "hi #tag
            // end": the '#' is at 3 and the space at 7, so start becomes 7 and "#tag" gets a
            // URLSpan over 3 to 7; the next search from 7 finds no '#', and the loop ends.
            while (text.indexOf("#", start) >= 0) {

                if (text.indexOf("#", start) >= 0) {//先找開頭的位置
                    lastStartPos = text.indexOf("#", start);
                }

                int end = -1;

                if (text.indexOf(" ", lastStartPos + 1) >= start) {//結尾由空白開始找
                    end = text.indexOf(" ", lastStartPos + 1);
                }
                if (text.indexOf("\n", lastStartPos + 1) >= start) {//換行比目前end近就以換行為結尾
                    if (text.indexOf("\n", lastStartPos + 1) <= end || end == -1) {
                        end = text.indexOf("\n", lastStartPos + 1);
                    }
                }
                if (text.indexOf("#", lastStartPos + 1) >= start) {//下個"#"比目前end近就以"#"為結尾
                    if (text.indexOf("#", lastStartPos + 1) <= end || end == -1) {
                        end = text.indexOf("#", lastStartPos + 1);
                    }
                }
                if (text.indexOf("#", lastStartPos + 1) < 0 && text.indexOf(" ", lastStartPos + 1) < 0 && text.indexOf("\n", lastStartPos + 1) < 0) {//找不到下個"#",空白"換行"結尾，就算結尾是整串文字的最後一個字
                    end = text.length();
                }


                if (end != -1) { //有找到結尾就從結尾繼續找
                    start = end;
                }

                //"#"後至少有一個字才加上連結
                if (lastStartPos != start && lastStartPos + 1 != start) {
                    URLSpan urlSpan = new URLSpan(text.substring(lastStartPos, start));
                    spannableString.setSpan(urlSpan, lastStartPos, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Stops when start has not moved past the found '#', since the same search
                    // would otherwise repeat forever.
                    if (lastStartPos >= start) {
                        break;
                    }
                    if (lastStartPos + 1 != start) {
                        start = lastStartPos;
                    }
                }
            }

            // The user-name range takes one color, and the rest of the line, colon included, takes
            // the other.
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.btn_blue)), 0, getItem(position).message[i].userName.length(), 33);//前景色
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.btn_black2)), getItem(position).message[i].userName.length(), text.length(), 33);//前景色
            // The auto-link mask is zeroed before setText because a non-zero mask makes TextView
            // run Linkify on the new text, which removes existing URLSpans and would drop the
            // hashtag links. The mask is set again once the text is in place.
            if (i == 0) {
                holder.tv_message2.setAutoLinkMask(0);
                holder.tv_message2.setText(spannableString);
                holder.tv_message2.setMovementMethod(LinkMove.getInstance());
                holder.tv_message2.setVisibility(View.VISIBLE);
                holder.tv_message2.setAutoLinkMask(15);
            } else if (i == 1) {
                holder.tv_message3.setAutoLinkMask(0);
                holder.tv_message3.setText(spannableString);
                holder.tv_message3.setMovementMethod(LinkMove.getInstance());
                holder.tv_message3.setVisibility(View.VISIBLE);
                holder.tv_message3.setAutoLinkMask(15);
            } else if (i == 2) {
                holder.tv_message4.setAutoLinkMask(0);
                holder.tv_message4.setText(spannableString);
                holder.tv_message4.setMovementMethod(LinkMove.getInstance());
                holder.tv_message4.setVisibility(View.VISIBLE);
                holder.tv_message4.setAutoLinkMask(15);
            }
        }
    }

    /**
     * Formats createTime in the device's default zone, unlike the Asia/Taipei activity times. %2d
     * pads month and day with a space, so month 5 shows as " 5", while %02d pads hours and minutes
     * with a zero.
     */
    private void showTime(int position) {
        c = Calendar.getInstance();
        c.setTimeInMillis(getItem(position).createTime);
        holder.tv_time.setText(String.format("%4d/%2d/%2d %02d:%02d", c.get(c.YEAR), (c.get(c.MONTH) + 1), c.get(c.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }

    /**
     * Categories 1, 2 and 3 each have their own header background, and any other value, 4
     * included, uses the blue one. Privacy 0 and 1 have their own icons, and any other value uses
     * the self icon.
     */
    private void showDrawable(int position) {
        holder.cl_topHalf.setBackgroundResource(getItem(position).category == 1 ? R.drawable.rectangle_green_top_half :
                getItem(position).category == 2 ? R.drawable.rectangle_orange_top_half :
                        getItem(position).category == 3 ? R.drawable.rectangle_red_top_half :
                                R.drawable.rectangle_blue_top_half2);
        holder.img_privacy.setImageResource(getItem(position).privacy == 0 ? R.drawable.ic_public :
                getItem(position).privacy == 1 ? R.drawable.ic_friend :
                        R.drawable.ic_self);
        holder.img_privacy.setColorFilter(getContext().getResources().getColor(android.R.color.white));
        holder.img_more.setColorFilter(getContext().getResources().getColor(android.R.color.white));

        // state packs liked and saved together: the like icon is filled for 2 and 4 and the save
        // icon for 3 and 4, matching the transitions in setListen. setCompoundDrawables needs the
        // bounds set first, here pixels by pixels.
        image = getContext().getResources().getDrawable((getItem(position).state == 2 || getItem(position).state == 4) ? R.drawable.btn_friends_love2 : R.drawable.ic_like);
        image.setBounds(0, 0, pixels, pixels);
        holder.tv_like.setCompoundDrawables(image, null, null, null);

        image = getContext().getResources().getDrawable(R.drawable.ic_commend);
        image.setBounds(0, 0, pixels, pixels);
        holder.tv_commend.setCompoundDrawables(image, null, null, null);

        image = getContext().getResources().getDrawable(R.drawable.ic_share);
        image.setBounds(0, 0, pixels, pixels);
        holder.tv_share.setCompoundDrawables(image, null, null, null);

        image = getContext().getResources().getDrawable((getItem(position).state == 3 || getItem(position).state == 4) ? R.drawable.ic_save3 : R.drawable.ic_save2);
        image.setBounds(0, 0, pixels, pixels);
        holder.tv_save.setCompoundDrawables(image, null, null, null);
        // Precondition: img_goto's background must be an AnimationDrawable, or this cast throws
        // ClassCastException. The animation is started again on every binding.
        AnimationDrawable frameAnimation = (AnimationDrawable) holder.img_goto.getBackground();
        frameAnimation.start();
    }

    /**
     * Post text gets the same Linkify and hashtag treatment as the reply previews, but without a
     * user-name prefix. Empty content hides both the text and the more link.
     */
    private void showContent(int position) {
        if (getItem(position).content.length() > 0) {
            String strContent = getItem(position).content;
            SpannableString spannableString = new SpannableString(strContent);
            Linkify.addLinks(spannableString,Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

            strContent = strContent.replace('＃', '#');

            int start = 0;
            int lastStartPos = 0;
            while (strContent.indexOf("#", start) >= 0) {

                if (strContent.indexOf("#", start) >= 0) {//先找開頭的位置
                    lastStartPos = strContent.indexOf("#", start);
                }

                int end = -1;

                if (strContent.indexOf(" ", lastStartPos + 1) >= start) {//結尾由空白開始找
                    end = strContent.indexOf(" ", lastStartPos + 1);
                }
                if (strContent.indexOf("\n", lastStartPos + 1) >= start) {//換行比目前end近就以換行為結尾
                    if (strContent.indexOf("\n", lastStartPos + 1) <= end || end == -1) {
                        end = strContent.indexOf("\n", lastStartPos + 1);
                    }
                }
                if (strContent.indexOf("#", lastStartPos + 1) >= start) {//下個"#"比目前end近就以"#"為結尾
                    if (strContent.indexOf("#", lastStartPos + 1) <= end || end == -1) {
                        end = strContent.indexOf("#", lastStartPos + 1);
                    }
                }
                if (strContent.indexOf("#", lastStartPos + 1) < 0 && strContent.indexOf(" ", lastStartPos + 1) < 0 && strContent.indexOf("\n", lastStartPos + 1) < 0) {//找不到下個"#",空白"換行"結尾，就算結尾是整串文字的最後一個字
                    end = strContent.length();
                }


                if (end != -1) { //有找到結尾就從結尾繼續找
                    start = end;
                }

                //"#"後至少有一個字才加上連結
                if (lastStartPos != start && lastStartPos + 1 != start) {
                    URLSpan urlSpan = new URLSpan(strContent.substring(lastStartPos, start));
                    spannableString.setSpan(urlSpan, lastStartPos, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    if (lastStartPos >= start) {
                        break;
                    }
                    if (lastStartPos + 1 != start) {
                        start = lastStartPos;
                    }
                }
            }

            holder.tv_message.setText(spannableString);
            holder.tv_message.setVisibility(View.VISIBLE);
            // setMaxLine posts its check because getLineCount returns 0 until the TextView has
            // been laid out with the new text.
            setMaxLine(FullArticle);
            holder.tv_message.setMovementMethod(LinkMove.getInstance());
            if (holder.tv_message.getLineCount() > 2) {
                holder.tv_messageMore.setVisibility(View.VISIBLE);
            } else {
                holder.tv_messageMore.setVisibility(View.GONE);
            }
        } else {
            holder.tv_message.setVisibility(View.GONE);
            holder.tv_messageMore.setVisibility(View.GONE);
        }
    }

    /**
     * After layout, stores the line count as the message view's tag. In list mode, text of three
     * or more lines is cut to two and the more link shown; shorter text, and full-article mode,
     * hide the link.
     */
    private void setMaxLine(boolean FullArticle) {
        ViewHolder viewHolder = holder; //post執行時holder可能已換成其他列
        viewHolder.tv_message.post(() -> {
            viewHolder.tv_message.setTag(viewHolder.tv_message.getLineCount());
            if (!FullArticle) {
                if (viewHolder.tv_message.getLineCount() >= 3) {
                    viewHolder.tv_message.setMaxLines(2);
                    viewHolder.tv_messageMore.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tv_messageMore.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tv_messageMore.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the first tagged person's name after a dash. With more tags, unit_and_other gets the
     * number of others, so three tags show the first name and 2.
     */
    private void showTag(int position) {
        if (getItem(position).tags.length > 0) {
            holder.tv_tag.setText("—" + getItem(position).tags[0].userName);
            if (getItem(position).tags.length > 1) {
                holder.tv_tagMore.setText(getContext().getString(R.string.unit_and_other, getItem(position).tags.length - 1));
                holder.tv_tagMore.setVisibility(View.VISIBLE);
            } else {
                holder.tv_tagMore.setVisibility(View.GONE);
            }
            holder.tv_tag.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tag.setText("");
            holder.tv_tag.setVisibility(View.GONE);
            holder.tv_tagMore.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the host avatar, adds each photo's normal-size URL to the list made in
     * setRecyclerView, then scrolls the strip back to the page the scroll listener saved in
     * photoPosition.
     */
    private void showPhoto(int position) {
        AsyncImageLoader.loadImage(holder.circleimg, getItem(position).hostPhoto);
        for (int i = 0; i < getItem(position).photo.length; i++) {
            photoArray.add(getItem(position).photo[i].normal);
        }
        holder.photo_recyclerView.scrollToPosition(getItem(position).photoPosition);
    }

    /**
     * Rebinds every click handler for this row, replacing those a recycled view carried from its
     * previous position. Most handlers share one gate: with no network they show the
     * info_get_fail_msg toast, when logged out they open the login screen, and otherwise they act.
     */
    private void setListen(int position) {
        holder.circleimg.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                //判斷有無登入
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    switchToPersonalInfoFragment(getItem(position).hostID);
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        holder.tv_name.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    switchToPersonalInfoFragment(getItem(position).hostID);
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        holder.tv_placeName.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                //地點有名稱且placeID長度為27時才開啟地點評分
                if (getItem(position).location.name != null && getItem(position).location.name.length() > 1 && getItem(position).location.placeID[0].length() == 27) {
                    switchToFriendCueEvaluation2Fragment(position);  //地點評分fragment
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        holder.tv_location.setOnClickListener(view -> {
            //判斷有無開GPS權限
            if (!Method.hasLocationPermission((Activity) getContext(), view)) {
                return;
            }
            changeToDetailMapActivity(position);
        });

        holder.img_more.setOnClickListener(v -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    // The owner and other users get different option arrays, so the same index
                    // means different actions. The owner check is repeated inside the click with
                    // the same comparison to pick the mapping.
                    DialogManager.getInstance().showList((Activity) getContext(), getItem(position).hostID.equals(DataManager.getInstance().getSP().getUserID()) ? getContext().getResources().getStringArray(R.array.my_article_option_list) : getContext().getResources().getStringArray(R.array.others_article_option_list)).setOnItemClickListener((parent, view, which, id) -> {
                        DialogManager.getInstance().cancelDialog();
                        if (getItem(position).hostID.equals(DataManager.getInstance().getSP().getUserID())) {//我的
                            if (which == 0) {//編輯
                                // Edit passes the post's fields to the post screen so that it
                                // opens already filled in.
                                Bundle bundle = new Bundle();
                                bundle.putInt("Privacy", getItem(position).privacy);
                                bundle.putInt("Category", getItem(position).category);
                                bundle.putString("CueID", getItem(position).cueID);
                                // Joins small photo URLs with ","; a post without photos gives "".
                                StringBuilder picture = new StringBuilder();
                                for (int i = 0; i < getItem(position).photo.length; i++) {
                                    if (i > 0) picture.append(",");
                                    picture.append(getItem(position).photo[i].small);
                                }
                                bundle.putString("Picture", picture.toString());
                                bundle.putString("content", getItem(position).content);
                                bundle.putString("name", getItem(position).location.name);
                                bundle.putString("address", getItem(position).location.address);
                                bundle.putDouble("lat", getItem(position).location.latlng[0]);
                                bundle.putDouble("lng", getItem(position).location.latlng[1]);
                                bundle.putString("placeID", getItem(position).location.placeID[0]);
                                // Tag names are joined with "," and IDs with "<>": tags (x, id1)
                                // and (y, id2) give "x,y" and "id1<>id2". With no tags, neither
                                // key is put.
                                if (getItem(position).tags.length > 0) {
                                    StringBuilder friendName = new StringBuilder();
                                    StringBuilder friendID = new StringBuilder();
                                    friendName.append(getItem(position).tags[0].userName);
                                    friendID.append(getItem(position).tags[0].userID);
                                    for (int i = 1; i < getItem(position).tags.length; i++) {
                                        friendName.append(",");
                                        friendName.append(getItem(position).tags[i].userName);
                                        friendID.append("<>");
                                        friendID.append(getItem(position).tags[i].userID);
                                    }
                                    bundle.putString("friendName", friendName.toString());
                                    bundle.putString("friendID", friendID.toString());
                                }
                                bundle.putLong("activityTime", getItem(position).activityTime);
                                bundle.putLong("activityEndTime", getItem(position).activityEndTime);
                                switchToFriendCuePostFragment(bundle);
                            } else if (which == 1) {//複製
                                // The copied link is the website base URL followed by cue?id= and
                                // the post ID, the same link the share button sends.
                                ClipData cData = ClipData.newPlainText("copiedText", Constants.getWebsiteURL() + "cue?id=" + getItem(position).cueID);
                                cbMgr.setPrimaryClip(cData);
                            } else if (which == 2) {//刪除
                                // Deletion waits for confirmation in a second dialog; the option
                                // list was already cancelled above.
                                DialogManager.getInstance().showMessage((Activity) getContext(), getContext().getString(R.string.delete_the_article), true).setOnClickListener(view1 -> {
                                    DialogManager.getInstance().cancelDialog();
                                    doDeleteCue(getItem(position).cueID);
                                });
                            }
                        } else {//不是我的
                            if (which == 0) {//複製
                                ClipData cData = ClipData.newPlainText("copiedText", Constants.getWebsiteURL() + "cue?id=" + getItem(position).cueID);
                                cbMgr.setPrimaryClip(cData);
                            } else if (which == 1) {//隱藏
                                doCueHide(getItem(position).cueID);
                            } else if (which == 2) {//封鎖
                                doUserBlock(getItem(position).hostID);
                            } else if (which == 3) {//檢舉
                                // Builds an untitled, transparent, centred report dialog with no
                                // dimming behind it; the custom layout is set after show().
                                dialog = new AlertDialog.Builder(getContext()).create();
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                                attributes.gravity = Gravity.CENTER;
                                attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                                dialog.getWindow().setAttributes(attributes);
                                dialog.show();
                                View view1 = View.inflate(getContext(), R.layout.dialog_cue_report, null);
                                dialog.setContentView(view1);
                                // Clearing these two flags after setContentView lets the EditText
                                // in the custom layout take focus and raise the soft keyboard,
                                // which AlertDialog otherwise blocks.
                                Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                EditText ed_content = view1.findViewById(R.id.ed_content);
                                TextView tv_ok = view1.findViewById(R.id.tv_ok);
                                TextView tv_cancel = view1.findViewById(R.id.tv_cancel);

                                tv_cancel.setOnClickListener(view2 -> {
                                    dialog.cancel();
                                });

                                tv_ok.setOnClickListener(view2 -> {
                                    // OK acts only when the text has a character other than a
                                    // space. Blank input leaves the dialog open with no message.
                                    if (ed_content.getText().toString().replace(" ", "").length() > 0) {
                                        Toast.makeText(getContext(), R.string.report_success, Toast.LENGTH_SHORT).show();
                                        dialog.cancel();
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        // Flipping isClick on the item and redrawing the whole list is what opens or closes the
        // schedule through showVisibility.
        holder.tv_activityDate.setOnClickListener(view -> {//table view的打開狀態在這控制
            getItem(position).isClick = !(getItem(position).isClick);
            notifyDataSetChanged();
        });

        holder.tv_activityPeriod.setOnClickListener(view -> {//table view的打開狀態在這控制
            getItem(position).isClick = !(getItem(position).isClick);
            notifyDataSetChanged();
        });

        holder.tv_messageMore.setOnClickListener(view -> {//打開文章內容
            switchToFriendCueSubFragment(position);
        });

        holder.tv_tag.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                //判斷有無登入
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    // Opens the profile of the first tagged person, the one whose name tv_tag
                    // shows.
                    switchToPersonalInfoFragment(getItem(position).tags[0].userID);
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        // The key tells the member screen which list to show: "Tags" for tagged people and "likes"
        // for likers.
        holder.tv_tagMore.setOnClickListener(view -> changeToCueMemberFragment(position, "Tags"));

        holder.tv_count.setOnClickListener(view -> changeToCueMemberFragment(position, "likes"));

        // Route planning needs the location permission first, then network, then login.
        holder.ll_goto.setOnClickListener(view -> {
            //判斷有無開GPS權限
            if (!Method.hasLocationPermission((Activity) getContext(), view)) {
                return;
            }
            if (DataManager.getInstance().isNetworkAvailable()) {
                //判斷有無登入
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    changeToTravelPlanningMapActivity(position);
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        //雙擊圖片產生愛心動畫並按讚
        holder.photo_recyclerView.setOnTouchListener(new RecyclerViewOnTouchListener(getContext(), new RecyclerViewOnTouchListener.OnClickListener() {
            @Override
            public void onClick(int x, int y) {

            }

            @Override
            public void onDoubleClick() {
                // Checks login but not network. Shows the stored heart, starts amSet and hides the
                // heart again after the set's 300 ms. The heart comes from like_animateArray by
                // position, not from the current holder.
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    like_animateArray.get(position).setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> {
                        like_animateArray.get(position).setVisibility(View.GONE);
                        like_animateArray.get(position).clearAnimation();
                    }, amSet.getDuration());

                    like_animateArray.get(position).startAnimation(amSet);

                    //雙擊只會按讚，已按讚則不變
                    switch (getItem(position).state) {
                        case 1: //沒存沒讚
                            getItem(position).state = 2;
                            doLikeCue(getItem(position).cueID, 1);
                            break;
                        case 2: //沒存有讚
                            break;
                        case 3: //有存沒讚
                            getItem(position).state = 4;
                            doLikeCue(getItem(position).cueID, 1);
                            break;
                        case 4: //有存有讚
                            break;
                    }
                }
            }
        }));

        // Flips only the liked part of state: 1 and 2 swap, and 3 and 4 swap, keeping the saved
        // part. forceMode 1 asks to like and 2 asks to unlike.
        holder.tv_like.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                //判斷有無登入
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    switch (getItem(position).state) {
                        case 1: //沒存沒讚
                            getItem(position).state = 2;
                            doLikeCue(getItem(position).cueID, 1);
                            break;
                        case 2: //沒存有讚
                            getItem(position).state = 1;
                            doLikeCue(getItem(position).cueID, 2);
                            break;
                        case 3: //有存沒讚
                            getItem(position).state = 4;
                            doLikeCue(getItem(position).cueID, 1);
                            break;
                        case 4: //有存有讚
                            getItem(position).state = 3;
                            doLikeCue(getItem(position).cueID, 2);
                            break;
                    }
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        holder.tv_commend.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                //判斷有無登入
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    switchToCueLeaveMessageFragment(position);
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        holder.tv_share.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                //判斷有無登入
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    // Sends the post link as plain text through the system chooser, with the
                    // share_link string as the subject.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_link));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.getWebsiteURL() + "cue?id=" + getItem(position).cueID);
                    getContext().startActivity(Intent.createChooser(sendIntent, "Share Tidelink"));
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        // Flips only the saved part of state: 1 and 3 swap, and 2 and 4 swap. mode 1 saves and 2
        // unsaves.
        holder.tv_save.setOnClickListener(view -> {
            if (DataManager.getInstance().isNetworkAvailable()) {
                //判斷有無登入
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    switch (getItem(position).state) {
                        case 1: //沒存沒讚
                            getItem(position).state = 3;
                            doCueSave(getItem(position).cueID, 1);
                            break;
                        case 2: //沒存有讚
                            getItem(position).state = 4;
                            doCueSave(getItem(position).cueID, 1);
                            break;
                        case 3: //有存沒讚
                            getItem(position).state = 1;
                            doCueSave(getItem(position).cueID, 2);
                            break;
                        case 4: //有存有讚
                            getItem(position).state = 2;
                            doCueSave(getItem(position).cueID, 2);
                            break;
                    }
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });


    }

    private void doDeleteCue(String cueID) {
        DeleteCueReq req = new DeleteCueReq();
        req.cueID = cueID;
        DataManager.getInstance().updateDeleteCueData(req);
    }

    /**
     * Called after the handler has already changed state, so notifyDataSetChanged redraws the like
     * icon from the new state as soon as the request is handed off.
     */
    private void doLikeCue(String cueID, int mode) {
        LikeCueReq req = new LikeCueReq();
        req.cueID = cueID;
        req.forceMode = mode;
        DataManager.getInstance().updateLikeCueData(req);
        notifyDataSetChanged();
    }

    private void doCueSave(String cueID, int mode) {
        CueSaveReq req = new CueSaveReq();
        req.cueID = cueID;
        req.mode = mode;
        // saveTime is stamped only when saving; an unsave request leaves the field at its default.
        if (mode == 1)
            req.saveTime = System.currentTimeMillis();


        DataManager.getInstance().updateCueSaveData(req);
        notifyDataSetChanged();
    }

    private void doCueHide(String targetID) {
        CueHideReq req = new CueHideReq();
        req.targetID = targetID;
        // mode 1 is the only mode this adapter sends, and targetID here is the post ID.
        req.mode = 1;
        DataManager.getInstance().updateCueHideData(req);
    }

    /**
     * Blocks the post's host by user ID, not the post itself.
     */
    private void doUserBlock(String targetID) {
        UserBlockReq req = new UserBlockReq();
        req.targetID = targetID;
        DataManager.getInstance().updateUserBlockData(req);
    }

    /**
     * Opens BNContentActivity with LoginFragment. Unlike the other switches, it does not call
     * adapterListener, so the bars are left as they are.
     */
    private void switchToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        Intent intent = new Intent(getContext(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        getContext().startActivity(intent);
    }

    /**
     * listSize passes the adapter's current row count along with the post and host IDs. The title
     * bar is turned on and the bottom bar off.
     */
    private void switchToCueLeaveMessageFragment(int position) {
        adapterListener.onClick(true, false);
        Bundle bundle = new Bundle();
        bundle.putString("cueID", getItem(position).cueID);
        bundle.putString("hostID", getItem(position).hostID);
        bundle.putInt("listSize", getCount());
        bundle.putSerializable("FragmentType", BNFragmentEnum.CueLeaveMessageFragment);
        Intent intent = new Intent(getContext(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        getContext().startActivity(intent);
    }

    private void switchToFriendCueSubFragment(int position) {
        adapterListener.onClick(true, false);
        Bundle bundle = new Bundle();
        bundle.putString("cueID", getItem(position).cueID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCueSubFragment);
        Intent intent = new Intent(getContext(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        getContext().startActivity(intent);
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if a BNContentActivity is already in the task, the activities
     * above it are finished and that instance takes the intent instead of a new one being stacked.
     */
    private void switchToPersonalInfoFragment(String userID) {
        adapterListener.onClick(false, false);
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", userID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoFragment);
        Intent intent = new Intent(getContext(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
    }

    /** The tagged people ("Tags") or the likers ("likes") of the item, behind the network and login checks. */
    private void changeToCueMemberFragment(int position, String key) {
        if (DataManager.getInstance().isNetworkAvailable()) {
            //判斷有無登入
            if (!DataManager.getInstance().getSP().getIsLogin()) {
                switchToLoginFragment();
            } else {
                Bundle bundle = new Bundle();
                // Passes the whole item as JSON under the key, not just its tags or likes array.
                bundle.putString(key, new Gson().toJson(this.getItem(position)));
                changeToCueMemberFragment(bundle);
            }
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both bars are turned off before the member screen starts.
     */
    private void changeToCueMemberFragment(Bundle bundle) {
        adapterListener.onClick(false, false);
        bundle.putSerializable("FragmentType", BNFragmentEnum.CueMemberFragment);
        Intent intent = new Intent(getContext(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        getContext().startActivity(intent);
    }

    /**
     * Map screens take their values as plain extras, not under the "Bundle" key that
     * BNContentActivity uses; transitMode is passed as 3.
     */
    private void changeToTravelPlanningMapActivity(int position) {
        adapterListener.onClick(false, false);
        Bundle bundle = new Bundle();
        bundle.putString("endAddress", getItem(position).location.address);
        bundle.putDouble("endLat", getItem(position).location.latlng[0]);
        bundle.putDouble("endLng", getItem(position).location.latlng[1]);
        bundle.putInt("transitMode", 3);

        Intent intent = new Intent(getContext(), TravelPlanningMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //此Activity已開啟時移到最前面
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * mode is sent as an empty string, together with the place fields and the category.
     */
    private void changeToDetailMapActivity(int position){
        adapterListener.onClick(false, false);
        Bundle bundle = new Bundle();
        bundle.putString("mode","");
        bundle.putString("name", getItem(position).location.name);
        bundle.putString("address", getItem(position).location.address);
        bundle.putDouble("lat", getItem(position).location.latlng[0]);
        bundle.putDouble("lng", getItem(position).location.latlng[1]);
        bundle.putInt("category",getItem(position).category);

        Intent intent = new Intent(getContext(), DetailMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); //此Activity已開啟時移到最前面
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * Starts the post editor from BNActivity.getActivity() instead of the adapter's context, and
     * it is the only switch that turns both bars on.
     */
    private void switchToFriendCuePostFragment(Bundle bundle){
        adapterListener.onClick(true, true);
        bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCuePostFragment);
        Intent intent = new Intent(BNActivity.getActivity(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        BNActivity.getActivity().startActivity(intent);
    }

    /**
     * The intent is built with BNActivity.getActivity() but started from the adapter's context;
     * only the first placeID entry is sent.
     */
    private void switchToFriendCueEvaluation2Fragment(int position) {  //地點評分fragment
        adapterListener.onClick(false, false);
        Bundle bundle = new Bundle();
        bundle.putString("placeID", getItem(position).location.placeID[0]);
        bundle.putInt("category", getItem(position).category);
        bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCueEvaluationFragment);
        Intent intent = new Intent(BNActivity.getActivity(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        getContext().startActivity(intent);
    }

    /**
     * Lets the hosting screen set its title bar and bottom bar before the adapter starts another
     * screen.
     */
    public interface AdapterListener {
        void onClick(boolean showTitleBar, boolean showBottomBar);
    }

    /**
     * Plain view references for one row, stored as the row view's tag; findView refills every
     * field on each binding.
     */
    static class ViewHolder {
        LinearLayout ll_goto;
        TextView tv_name, tv_time, tv_category, tv_location, tv_placeName, tv_message, tv_messageMore, tv_tag, tv_tagMore, tv_count, tv_like, tv_commend, tv_share, tv_save, tv_replyMore,
                tv_message2, tv_message3, tv_message4, tv_activityDate, tv_activityPeriod, tv_startDate, tv_startTime, tv_endDate, tv_endTime,textView2;
        CircleImageView circleimg;
        ImageView img_privacy, img_more, img_goto, img_like;
        RecyclerView photo_recyclerView;
        ConstraintLayout cl_schedule, cl_topHalf;
    }
}
