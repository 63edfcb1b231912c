/*
 * Binds each message-board entry to a recycled row: the sender name, the message text with web,
 * e-mail and hashtag links, the avatar, and a send time whose format depends on how far it lies
 * from now. getView fetches or creates the row's ViewHolder and stores it in the shared holder
 * field. Every show method then writes into that field, so they must run after it is set and
 * within the same call. Hashtags are found by hand in hashLinks and added as URLSpan ranges on top
 * of the spans Linkify has already placed.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.GetCueMessage.GetCueMessageRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.LinkMove;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/***
 * 群組 - 留言板 Adapter
 */
public class ListCueLeaveMessageAdapter extends ArrayAdapter<GetCueMessageRes.Results.Message> {
    //自訂ViewHolder
    static class ViewHolder {
        CircleImageView img_user;
        TextView tv_userName;
        TextView tv_content;
        TextView tv_time;
    }

    /**
     * Points at the holder of the row currently being bound. It is overwritten on each getView
     * call, so the show methods only touch the row passed to that call.
     */
    private ViewHolder holder;

    public ListCueLeaveMessageAdapter(Context context, ArrayList<GetCueMessageRes.Results.Message> valuesProperty) {
        super(context, R.layout.interpersonal_commend_list, valuesProperty);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.interpersonal_commend_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Looks the views up again on every call, recycled rows included, so the holder is filled
        // before the show methods use it.
        findView(convertView);
        showName(position);
        showMessage(position);
        showPhoto(position);
            try {
                // If the parse fails, the exception is only printed and the row is still returned.
                showDateTime(getItem(position).sendTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        return convertView;
    }

    //All Find views
    private void findView(View view) {
        //ImageView
        holder.img_user = view.findViewById(R.id.img_user);
        //TextView
        holder.tv_userName = view.findViewById(R.id.tv_userName);
        holder.tv_content = view.findViewById(R.id.tv_content);
        holder.tv_time = view.findViewById(R.id.tv_time);
    }

    //用戶名稱
    private void showName(int p) {
        holder.tv_userName.setText(getItem(p).userName);
    }

    //留言內容
    private void showMessage(int p) {
        String text = getItem(p).content;
        SpannableString link_text = new SpannableString(text);
        // Linkify runs on the span-carrying copy, while hashLinks scans the plain string, so the
        // indexes found in text match positions in link_text one to one.
        Linkify.addLinks(link_text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        link_text = hashLinks(link_text, text);

        holder.tv_content.setText(link_text);
        // A movement method on the TextView is needed for taps to reach the link spans set above.
        holder.tv_content.setMovementMethod(LinkMove.getInstance());
    }

    //Hash link
    private SpannableString hashLinks(SpannableString link_text, String str) {
        //搜尋起點、#所在index
        int start = 0, hash1 = 0, hash2, space, next_line, next_hash;
        int len = str.length();

        // The loop keeps going while a '#' or a full-width '＃' remains, and hash1 moves to
        // whichever of them comes first.
        while (str.indexOf("#", start) >= 0 || str.indexOf("＃", start) >= 0) {
            // Worked trace for "go #ride now": '#' is at 3 and hash2 is 4, so the space at 7
            // becomes end. start moves to 7 and "#ride" is spanned over 3 to 7. The next pass
            // finds no '#' from 7, so the loop stops.
            int end = -1;

            //若為#
            if (str.indexOf("#", start) >= 0) {
                hash1 = str.indexOf("#", start);
            }
            //若為＃且在#之前
            int full_hash = str.indexOf("＃", start);
            if (full_hash >= 0 && (str.indexOf("#", start) < 0 || full_hash < hash1)) {
                hash1 = full_hash;
            }

            // hash2 is the first character after the mark; a tag needs at least this one character
            // before its terminator to get a span.
            hash2 = hash1 + 1;

            // indexOf from hash2 yields either -1 or an index of at least hash2, which is never
            // below start, so each of these tests just means the character was found.
            if (str.indexOf(" ", hash2) >= start) {
                space = str.indexOf(" ", hash2);
                end = space;
            }
            // The tag ends at the nearest of a space, a newline or another half-width '#'. A
            // full-width '＃' does not end a tag.
            if (str.indexOf("\n", hash2) >= start) {
                next_line = str.indexOf("\n", hash2);
                if (next_line <= end || end == -1) {
                    end = next_line;
                }
            }
            if (str.indexOf("#", hash2) >= start) {
                next_hash = str.indexOf("#", hash2);
                if (next_hash <= end || end == -1) {
                    end = next_hash;
                }
            }

            // With none of the three terminators left, the tag runs to the end of the string.
            if (str.indexOf("#", hash2) < 0 && str.indexOf(" ", hash2) < 0 && str.indexOf("\n", hash2) < 0) {
                end = len;
            }
            if (end != -1) {
                // end is always set by this point, so start always moves past hash1, which keeps
                // the loop from scanning the same mark again.
                start = end;
            }

            // In "a ## b", the first mark has its terminator (the second '#') right at hash2, so
            // no span is made and the scan resumes there. The second mark is then followed
            // directly by a space and is skipped the same way.
            if (hash1 != start && hash2 != start) {
                link_text.setSpan(new URLSpan(str.substring(hash1, start)), hash1, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                continue;
            } else if (hash1 >= start) {
                break;
            } else if (hash2 != start) {
                start = hash1;
            }
        }

        return link_text;
    }

    //用戶頭像
    private void showPhoto(int p) {
        AsyncImageLoader.loadImage(holder.img_user,getItem(p).userPhoto);
        holder.img_user.setVisibility(View.VISIBLE);
    }

    /**
     * Compares the send time's calendar date with today. It shows the time of day for today,
     * weekday plus time for other days in the same seven-day block of the month, day plus time for
     * other blocks of the month, month and day for other months of this year, and the full date
     * otherwise. A time of 0 clears the label.
     */
    private void showDateTime(long time) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa");
        formatter.setTimeZone(TimeZone.getDefault());

        GregorianCalendar greCal = new GregorianCalendar();
        greCal.setTimeInMillis(time);  //將毫秒數設定給日曆

        String year = formatter.format(greCal.getTime()).substring(0, 4);
        String month = formatter.format(greCal.getTime()).substring(5, 7);
        String day = formatter.format(greCal.getTime()).substring(8, 10);
        // The pattern puts the year at characters 0-4, month at 5-7, day at 8-10, and the 24-hour
        // hour and minute at 11-16, which these substrings cut out.
        String hour = formatter.format(greCal.getTime()).substring(11, 16);

        Calendar c1 = Calendar.getInstance();   //now
        Calendar c2 = Calendar.getInstance();   //order
        // The date is formatted and parsed back so c2 holds only that date at midnight in the
        // default zone; only its date fields are compared below.
        String order_date = year + "-" + month + "-" + day;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        //設定order日期
        c2.setTime(df.parse(order_date));

        if (time == 0) {
            holder.tv_time.setText("");
        } else if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
            if (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
                // DAY_OF_WEEK_IN_MONTH counts seven-day blocks from the 1st (days 1-7 are 1, days
                // 8-14 are 2). So days 3 and 6 of this month give the weekday form, while days 6
                // and 9 fall through to a form like "09- 14:30".
                if (c1.get(Calendar.DAY_OF_WEEK_IN_MONTH) == c2.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                    if (c1.get(Calendar.DATE) == c2.get(Calendar.DATE)) {
                        holder.tv_time.setText(hour);
                    } else {
                        // Calendar numbers Sunday as 1 through Saturday as 7, which the case
                        // labels map onto the weekday name strings.
                        switch (c2.get(Calendar.DAY_OF_WEEK)) {
                            case Calendar.SATURDAY: {
                                holder.tv_time.setText(getContext().getString(R.string.Saturday_Long) + " " + hour);
                                break;
                            }
                            case 1: {
                                holder.tv_time.setText(getContext().getString(R.string.Sunday_Long) + " " + hour);
                                break;
                            }
                            case 2: {
                                holder.tv_time.setText(getContext().getString(R.string.Monday_Long) + " " + hour);
                                break;
                            }
                            case 3: {
                                holder.tv_time.setText(getContext().getString(R.string.Tuesday_Long) + " " + hour);
                                break;
                            }
                            case 4: {
                                holder.tv_time.setText(getContext().getString(R.string.Wednesday_Long) + " " + hour);
                                break;
                            }
                            case 5: {
                                holder.tv_time.setText(getContext().getString(R.string.Thursday_Long) + " " + hour);
                                break;
                            }
                            case 6: {
                                holder.tv_time.setText(getContext().getString(R.string.Friday_Long) + " " + hour);
                                break;
                            }
                            default: {
                                holder.tv_time.setText(hour);
                                break;
                            }
                        }
                    }
                } else {
                    //1 weekly
                    holder.tv_time.setText(day + "- " + hour);
                }
            } else {
                //2 monthly
                holder.tv_time.setText(month + "/" + day);
            }
        } else {
            //3 yearly
            holder.tv_time.setText(year + "/" + month + "/" + day);
        }
    }
}
