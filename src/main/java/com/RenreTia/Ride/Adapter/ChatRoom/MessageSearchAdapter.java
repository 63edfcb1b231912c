/*
 * Shows message search results as rows of sender avatar, sender name, highlighted text and a date.
 * getView inflates one layout and keeps the ViewHolder in the row's tag. The helpers then fill
 * that row from the Message at the same position through the shared holder field. Matched key
 * ranges are coloured in the text, and the date drops the year when it matches the current year.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

public class MessageSearchAdapter extends ArrayAdapter<Message> {

    private ViewHolder holder;

    public MessageSearchAdapter(Context context, ArrayList<Message> list) {
        super(context, R.layout.adapter_message_search, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.adapter_message_search, viewGroup, false);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        findView(view);

        showImage(i);
        showText(i);
        showDate(i);

        return view;
    }

    private void findView(View view) {
        holder.civ_member = view.findViewById(R.id.civ_member);
        holder.tv_name = view.findViewById(R.id.tv_name);
        holder.tv_content = view.findViewById(R.id.tv_content);
        holder.tv_date = view.findViewById(R.id.tv_date);
    }

    private void showImage(int i) {
        AsyncImageLoader.loadImage(holder.civ_member, getItem(i).sendPhoto);
    }

    /**
     * Each keyRange entry with both bounds set colours characters from start up to but not
     * including end. An entry with -1 on either side is skipped while the others still apply, and
     * an empty list leaves the text uncoloured.
     */
    private void showText(int i) {
        holder.tv_name.setText(getItem(i).sendName);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getItem(i).text);
        for (int p = 0; p < getItem(i).keyRange.size(); p++) {
            if (getItem(i).keyRange.get(p).start != -1 && getItem(i).keyRange.get(p).end != -1) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#6BB4BC")), getItem(i).keyRange.get(p).start, getItem(i).keyRange.get(p).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        holder.tv_content.setText(spannableStringBuilder);
    }


    /**
     * Formats the send time as zero-padded yyyy/MM/dd, then compares the four-character year
     * prefix with the current year. When they match, substring(5) drops the year and its slash,
     * leaving MM/dd; otherwise the full string is shown.
     */
    private void showDate(int i) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getItem(i).sendTime);
        String date = DateFormat.format("yyyy/MM/dd", calendar).toString();
        if (date.substring(0, 4).equals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))) {
            holder.tv_date.setText(date.substring(5));
        } else {
            holder.tv_date.setText(date);
        }

    }

    private static class ViewHolder {
        ImageView civ_member;
        TextView tv_name, tv_content, tv_date;
    }
}
