/*
 * Renders chat messages in a list, choosing one of four row layouts per message: one for unsent
 * messages, one for type 200 messages, and a left or right bubble depending on whether the sender
 * is the signed-in user. getView picks and inflates the layout, stores a ViewHolder in the row's
 * tag, then runs helpers that all read the shared holder field. Those helpers therefore only work
 * after getView has set the holder for the current row. They fill text, images, read counts,
 * timestamps and checkboxes, and attach listeners that report taps through AdapterListener as a
 * row position plus an integer status code. The isEnabled, isBlock and stickerRecord setters
 * change how later rows are drawn.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.Message;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

public class ChatRoomMessageAdapter extends ArrayAdapter<Message> {

    /**
     * Holder of the row currently being bound. getView reassigns it on every call and every
     * private helper writes through it, so it is only meaningful within a single getView call.
     */
    private ViewHolder holder;
    private AdapterListener adapterListener;
    /**
     * When isEnabled is false, rows show checkboxes and their clickable views are disabled.
     * isBlock only suppresses the click callback for type 9 messages.
     */
    private boolean isEnabled = true, isBlock = false;
    /**
     * Maps a sticker key to a drawable resource id; setSticker looks up the message's stickerIndex
     * here.
     */
    private TreeMap<String, Integer> stickerRecord = new TreeMap<>();
    /**
     * Touch-tracking state for detecting taps on mentions in groups. It lives on the adapter
     * rather than the holder, so every row's touch listener shares it.
     */
    private int downX, downY, moveX, moveY;
    private long startTime;
    private boolean isGroup;


    public ChatRoomMessageAdapter(Context context, ArrayList<Message> list, boolean isGroup) {
        super(context, R.layout.chatroom_message_left_list, list);
        this.isGroup = isGroup;
    }

    public void setAdapterListener(AdapterListener adapterListener){
        this.adapterListener = adapterListener;
    }

    public void setStickerRecord(TreeMap<String, Integer> stickerRecord){
        this.stickerRecord = stickerRecord;
    }

    /**
     * Toggles whether rows accept clicks or show selection checkboxes. The redraw is posted to a
     * Handler on the calling thread, so it runs after the current call returns rather than inside
     * it.
     */
    public void setItemClick(boolean isEnabled) {
        this.isEnabled = isEnabled;
        new Handler().post(this::notifyDataSetChanged);

    }


    /**
     * Only stores the value and does not redraw rows already on screen; it is read when a type 9
     * message is clicked.
     */
    public void setBlockStatus(boolean isBlock) {
        this.isBlock = isBlock;
    }

    /**
     * Builds one row. The layout is chosen only when no recycled view is passed in; a recycled
     * view keeps the layout it was inflated with and only has its contents rebound. Rows of type
     * -1 and -2 get just the unsent text, while other rows run the full sequence of helpers. Type
     * 0 rows also load the sender's avatar and name, and taps on those report status codes 1 and
     * 6.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            holder = new ViewHolder();
            switch (getItemViewType(i)) {
                case -1:
                    view = inflater.inflate(R.layout.adapter_chat_room_unsend_message, viewGroup, false);
                    break;
                case -2:
                    view = inflater.inflate(R.layout.adapter_chat_room_unread_message, viewGroup, false);
                    break;
                case 0:
                    view = inflater.inflate(R.layout.chatroom_message_left_list, viewGroup, false);
                    break;
                default:
                    view = inflater.inflate(R.layout.chatroom_message_right_list, viewGroup, false);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        findView(view, i);

        if (getItemViewType(i) == 0) {

            showImage(i);

            holder.tv_memberName.setText(getItem(i).name);

            holder.civ_member.setOnClickListener(v -> {
                adapterListener.onClick(i, 1);
            });

            holder.tv_memberName.setOnClickListener(v -> {
                adapterListener.onClick(i, 6);
            });
        }
        // Rows of type -1 and -2 only receive text for content type 101. That text names the
        // sender, or uses the localized "you" string when sendID matches the stored user id; type
        // 200 rows get no text here.
        if (getItemViewType(i) == -1 || getItemViewType(i) == -2) {
            if (getItem(i).content.type == 101) {
                holder.tv_message.setText(getContext().getString(R.string.str_unsent_a_message, getItem(i).sendID.equals(DataManager.getInstance().getSP().getUserID()) ? getContext().getString(R.string.you) : getItem(i).name));
            }
        } else {
            setTextOrImage(i);

            setListen(i);

            showReadNumber(i);

            showDate(i);

            showCheckBox(i);

            // Runs after setListen because attaching a click or long-click listener makes a view
            // clickable again. Calling this last lets the disabled state stick.
            setEnabled(i);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Maps a message to a row kind: content type 101 gives -1, type 200 gives -2, a message whose
     * sendID equals the stored user id gives 1, and any other gives 0. The content-type checks
     * come first, so the user's own unsent message still returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItem(position).content.type == 101) {
            return -1;
        } else if (getItem(position).content.type == 200) {
            return -2;
        }


        if (position < getCount()) {
            if (getItem(position).sendID.equals(DataManager.getInstance().getSP().getUserID())) {
                // 你/妳
                return 1;
            } else {
                return 0;
            }
        }

        return super.getItemViewType(position);
    }

    /**
     * Looks views up again on every bind, including recycled rows. For -1 and -2 rows only the
     * time and message views are fetched, and the remaining holder fields stay unset.
     */
    private void findView(View view, final int i) {
        holder.tv_time = view.findViewById(R.id.tv_time);
        holder.tv_message = view.findViewById(R.id.tv_message);
        if (getItemViewType(i) != -1 && getItemViewType(i) != -2) {
            holder.tv_memberName = view.findViewById(R.id.tv_memberName);
            holder.tv_read = view.findViewById(R.id.tv_read);
            holder.civ_member = view.findViewById(R.id.civ_member);
            holder.img_taxi = view.findViewById(R.id.img_taxi);
            holder.img_phone = view.findViewById(R.id.img_phone);
            holder.img_location = view.findViewById(R.id.img_location);
            holder.img_photo = view.findViewById(R.id.img_photo);
            holder.cl_messageText = view.findViewById(R.id.cl_messageText);
            holder.ll_message = view.findViewById(R.id.ll_message);
            holder.cb_message = view.findViewById(R.id.cb_message);
        }
    }

    /**
     * Loads the avatar asynchronously and shows the taxi badge only when isDriver is set. Both
     * branches set visibility because the view may be recycled.
     */
    private void showImage(int i) {
        AsyncImageLoader.loadImage(holder.civ_member, getItem(i).photo);
        if (getItem(i).isDriver) {
            holder.img_taxi.setVisibility(View.VISIBLE);
        } else {
            holder.img_taxi.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the read label only when readRecord has more than one entry. In group chats the shown
     * count is the length minus one, so a record of four entries appends 3 to the "read" string;
     * in one-to-one chats only the string appears.
     */
    private void showReadNumber(int i) {
        if (getItem(i).readRecord != null && getItem(i).readRecord.length > 1){
            if (isGroup) {
                holder.tv_read.setText(holder.tv_read.getContext().getString(R.string.read) + (getItem(i).readRecord.length - 1));
            } else {
                holder.tv_read.setText(holder.tv_read.getContext().getString(R.string.read));
            }
            holder.tv_read.setVisibility(View.VISIBLE);
        }else {
            holder.tv_read.setVisibility(View.GONE);
        }

    }

    /**
     * Sets all four content views to GONE first because rows are recycled, then reveals only those
     * the content type needs. A message with a null asset keeps all of them hidden.
     */
    private void setTextOrImage(int i) {
        holder.img_phone.setVisibility(View.GONE);
        holder.img_location.setVisibility(View.GONE);
        holder.cl_messageText.setVisibility(View.GONE);
        holder.img_photo.setVisibility(View.GONE);

        if (getItem(i).content.asset == null) {
            return;
        }

        if (getItem(i).content.type == 1) {
            // Mention colouring is applied only when the first range has real bounds; a -1 bound
            // there shows the plain text instead. Each range colours characters from start up to
            // but not including end, so start 0 and end 5 colour the first five characters.
            if (getItem(i).mentionRange.size()>0 && getItem(i).mentionRange.get(0).start != -1 && getItem(i).mentionRange.get(0).end != -1) {
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getItem(i).content.asset.txt);
                for (int p = 0; p < getItem(i).mentionRange.size(); p++) {
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#008577")), getItem(i).mentionRange.get(p).start, getItem(i).mentionRange.get(p).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.tv_message.setText(spannableStringBuilder);
            } else {
                holder.tv_message.setText(getItem(i).content.asset.txt);
            }

            holder.cl_messageText.setVisibility(View.VISIBLE);
        } else if (getItem(i).content.type == 2) {
            // A null or empty url shows a bundled placeholder bitmap instead of loading a remote
            // image.
            if (getItem(i).content.asset.url != null && getItem(i).content.asset.url.length() > 0) {
                AsyncImageLoader.loadImage(holder.img_photo, getItem(i).content.asset.url, 2);
            } else {
                holder.img_photo.setImageBitmap(AsyncImageLoader.readBitMap(R.drawable.can_not_download_image));
            }

            holder.img_photo.setVisibility(View.VISIBLE);
        } else if (getItem(i).content.type == 3) {
            holder.tv_message.setText(getItem(i).content.asset.address);
            holder.img_location.setVisibility(View.VISIBLE);
            holder.cl_messageText.setVisibility(View.VISIBLE);
        } else if (getItem(i).content.type == 8) {
            // The sticker image is only set when url is non-empty, but the image view is made
            // visible in either case.
            if (getItem(i).content.asset.url != null && getItem(i).content.asset.url.length() > 0) {
                setSticker(i);
            }

            holder.img_photo.setVisibility(View.VISIBLE);
        } else if (getItem(i).content.type == 9) {


            // State 2 or 3 shows the asset text. Any other state shows asset.time as minutes and
            // seconds, so 125 becomes 02:05 and 3600 becomes 60:00.
            if (getItem(i).content.asset.state == 2 || getItem(i).content.asset.state == 3) {
                holder.tv_message.setText(getItem(i).content.asset.txt);
            } else {
                int m = (int) (getItem(i).content.asset.time / 60);
                int s = (int) (getItem(i).content.asset.time % 60);
                holder.tv_message.setText(String.format("%02d:%02d", m, s));
            }

            holder.img_phone.setVisibility(View.VISIBLE);
            holder.cl_messageText.setVisibility(View.VISIBLE);
        } else {
            holder.tv_message.setText(holder.tv_message.getContext().getString(R.string.format_not_support));
            holder.cl_messageText.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Wires the row's interactions. A tap on either the bubble or the text goes through
     * setClickedAction, and a long press on either reports status 0.
     */
    private void setListen(int i) {
        holder.ll_message.setOnClickListener(v -> {
            setClickedAction(i);
        });

        holder.tv_message.setOnLongClickListener(v -> {
            adapterListener.onClick(i, 0);
            return true;
        });

        holder.tv_message.setOnClickListener(v -> {
            setClickedAction(i);
        });

        // Group rows get a touch listener that detects taps on mention ranges. It returns true
        // only when a mention is hit, which consumes the gesture. Otherwise it returns false, so
        // the ordinary click and long-click listeners still fire.
        if (isGroup){
            holder.tv_message.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        downY = (int) event.getY();

                        moveX = 0;
                        moveY = 0;

                        startTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Adds the absolute movement since the previous event on each axis, then
                        // moves the reference point. As a result, downX and downY end up holding
                        // the last seen position rather than the first touch.
                        moveX += Math.abs(event.getX() - downX);
                        moveY += Math.abs(event.getY() - downY);
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Counts as a tap when released within 200 ms while at least one axis has
                        // moved less than 20 pixels in total. The last recorded point is mapped to
                        // a line and then to a character offset in the laid-out text.
                        if (System.currentTimeMillis() - startTime < 200 && (moveX < 20 || moveY < 20)) {
                            TextView widget = (TextView) v;
                            Layout layout = widget.getLayout();

                            if (layout != null) {
                                int line = layout.getLineForVertical( downY);
                                int offset = layout.getOffsetForHorizontal(line, downX);
                                // 判斷是否超出連結的文字


                                for (int p = 0; p < getItem(i).mentionRange.size(); p++) {
                                    // The end of each range is compared inclusively: for a range
                                    // from 3 to 8, offsets 3 through 8 all report mention index p.
                                    if (offset >= getItem(i).mentionRange.get(p).start && offset <= getItem(i).mentionRange.get(p).end) {
                                        adapterListener.onClickedTag(i, p);
                                        return true;
                                    }
                                }
                            }
                        }
                        break;

                }

                return false;
            });
        }


        holder.ll_message.setOnLongClickListener(v -> {
            adapterListener.onClick(i, 0);
            return true;
        });
    }


    /**
     * Translates a tap into a status code by content type: 2 reports 2, 3 reports 3, 8 reports 5,
     * and 9 reports 4 unless isBlock is set. Type 1 and any other type report nothing, and so does
     * a message with a null asset.
     */
    private void setClickedAction(int i) {
        if (getItem(i).content.asset != null) {
            switch (getItem(i).content.type) {
                case 2:
                    adapterListener.onClick(i, 2);
                    break;
                case 3:
                    adapterListener.onClick(i, 3);
                    break;

                case 8:
                    adapterListener.onClick(i, 5);
                    break;

                case 9:
                    if(!isBlock){
                        adapterListener.onClick(i, 4);
                    }


                    break;

            }
        }
    }


    /**
     * Formats the message timestamp relative to now. A time of 0 shows nothing, another year shows
     * year/month/day, and another month of this year shows month/day without a clock. Within the
     * same month, month/day with HH:mm appears unless the week check below matches.
     */
    private void showDate(int i) {
        Calendar currentTime = Calendar.getInstance();
        Calendar messageTime = Calendar.getInstance();
        messageTime.setTimeInMillis(getItem(i).time);
        messageTime.setFirstDayOfWeek(Calendar.SUNDAY);

        int year = messageTime.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added for display and subtracted again in the
        // comparison below.
        int month = messageTime.get(Calendar.MONTH) + 1;
        int day = messageTime.get(Calendar.DAY_OF_MONTH);
        int hour = messageTime.get(Calendar.HOUR_OF_DAY);
        int minute = messageTime.get(Calendar.MINUTE);

        if (getItem(i).time == 0) {
            holder.tv_time.setText("");
        } else if (currentTime.get(Calendar.YEAR) == year) {
            if (currentTime.get(Calendar.MONTH) == month - 1) {
                // DAY_OF_WEEK_IN_MONTH counts which occurrence of its weekday a day is: days 1 to
                // 7 give 1, days 8 to 14 give 2, and so on. With today on the 10th, a message on
                // the 8th shares the value 2 and shows a weekday name. A message on the 5th gives
                // 1 and falls to the month/day form.
                if (currentTime.get(Calendar.DAY_OF_WEEK_IN_MONTH) == messageTime.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                    // A message from the same day shows the "today" string plus a zero-padded hour
                    // and minute, such as 09:05.
                    if (currentTime.get(Calendar.DAY_OF_MONTH) == day) {
                        holder.tv_time.setText(getContext().getString(R.string.today) + " " + String.format("%02d:%02d", hour, minute));
                    } else {
                        switch (messageTime.get(Calendar.DAY_OF_WEEK)) {
                            case Calendar.SUNDAY:
                                holder.tv_time.setText(getContext().getString(R.string.Sunday_ordinary) + " " + String.format("%02d:%02d", hour, minute));
                                break;
                            case Calendar.MONDAY:
                                holder.tv_time.setText(getContext().getString(R.string.Monday_ordinary) + " " + String.format("%02d:%02d", hour, minute));
                                break;

                            case Calendar.TUESDAY:
                                holder.tv_time.setText(getContext().getString(R.string.Tuesday_ordinary) + " " + String.format("%02d:%02d", hour, minute));
                                break;

                            case Calendar.WEDNESDAY:
                                holder.tv_time.setText(getContext().getString(R.string.Wednesday_ordinary) + " " + String.format("%02d:%02d", hour, minute));
                                break;

                            case Calendar.THURSDAY:
                                holder.tv_time.setText(getContext().getString(R.string.Thursday_ordinary) + " " + String.format("%02d:%02d", hour, minute));
                                break;

                            case Calendar.FRIDAY:
                                holder.tv_time.setText(getContext().getString(R.string.Friday_ordinary) + " " + String.format("%02d:%02d", hour, minute));
                                break;

                            case Calendar.SATURDAY:
                                holder.tv_time.setText(getContext().getString(R.string.Saturday_ordinary) + " " + String.format("%02d:%02d", hour, minute));
                                break;

                            default:
                                holder.tv_time.setText(String.format("%02d:%02d", hour, minute));
                        }
                    }
                } else {
                    holder.tv_time.setText(month + "/" + day + " " + String.format("%02d:%02d", hour, minute));
                }
            } else {
                holder.tv_time.setText(month + "/" + day);
            }
        } else {
            holder.tv_time.setText(year + "/" + month + "/" + day);
        }
    }

    /**
     * Scans the record for a key equal to the message's stickerIndex and shows the matching
     * drawable. When nothing matches, or the record is empty, the image view is left as it was.
     */
    private void setSticker(int i) {
        if (stickerRecord.size() > 0) {
            for (String key : stickerRecord.keySet()) {
                if (key.equals(getItem(i).content.asset.stickerIndex)) {
                    holder.img_photo.setImageResource(stickerRecord.get(key));
                    break;
                }
            }
        }
    }

    /**
     * Checkboxes appear only while item clicks are disabled. Types 1 and 2 get a fully opaque box
     * mirroring isSelect; every other type gets a box at 20 percent opacity whose checked state is
     * not updated.
     */
    private void showCheckBox(int i) {
        if (!isEnabled) {
            holder.cb_message.setVisibility(View.VISIBLE);
            if (getItem(i).content.type == 1 || getItem(i).content.type == 2){
                holder.cb_message.setAlpha(1);
                holder.cb_message.setChecked(getItem(i).isSelect);
            }else {
                holder.cb_message.setAlpha(0.2f);
            }
        } else {
            holder.cb_message.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the enabled and clickable flags on the bubble and the text to the current isEnabled
     * value. The avatar gets the same flags only on type 0 rows, which are the rows that show one.
     */
    private void setEnabled(int i) {
        if (isEnabled) {
            if (getItemViewType(i) == 0) {
                holder.civ_member.setEnabled(true);
                holder.civ_member.setClickable(true);
            }
            holder.ll_message.setEnabled(true);
            holder.ll_message.setClickable(true);
            holder.ll_message.setLongClickable(true);

            holder.tv_message.setEnabled(true);
            holder.tv_message.setClickable(true);
            holder.tv_message.setLongClickable(true);
            holder.tv_message.setLinksClickable(true);
        } else {
            if (getItemViewType(i) == 0) {
                holder.civ_member.setEnabled(false);
                holder.civ_member.setClickable(false);
            }
            holder.ll_message.setEnabled(false);
            holder.ll_message.setClickable(false);
            holder.ll_message.setLongClickable(false);

            holder.tv_message.setEnabled(false);
            holder.tv_message.setClickable(false);
            holder.tv_message.setLongClickable(false);
            holder.tv_message.setLinksClickable(false);

        }
    }

    /**
     * One instance is created per inflated row and kept in that row's tag.
     */
    private static class ViewHolder {
        ImageView civ_member, img_phone, img_location, img_photo, img_taxi;
        TextView tv_memberName, tv_message, tv_time, tv_read;
        ConstraintLayout cl_messageText;
        LinearLayout ll_message;
        CheckBox cb_message;
    }

    /**
     * Callback for row interactions. onClick receives the row position and a status code: 0 long
     * press, 1 avatar tap, 2 type 2 content, 3 type 3, 4 type 9, 5 type 8, and 6 name tap.
     * onClickedTag receives the row position and the index of the mention range that was tapped.
     */
    public interface AdapterListener {
        void onClick(int position, int status);

        void onClickedTag(int adapterPosition, int position);
    }

}
