/*
 * Binds a list of user comments into rows of the grade_view_list layout, one CommentInfo per row.
 * getView inflates a row or reuses a recycled one, stores the row's widgets in a ViewHolder kept
 * as the view's tag, and points the shared holder field at it. The show* helpers then fill those
 * widgets from the item at the given position. Because the helpers read only the holder field,
 * each one depends on getView having set that field for the current row first.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.UserCommentList.UserCommentListRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ListPersonalCommentAdapter extends ArrayAdapter<UserCommentListRes.CommentInfo> {
    /**
     * The same list handed to ArrayAdapter; the helpers index into it by row position.
     */
    private ArrayList<UserCommentListRes.CommentInfo> result_client;
    /**
     * Points at the holder of the row currently being bound and is replaced on every getView call,
     * so its value is only meaningful during that call.
     */
    private ViewHolder holder;

    public ListPersonalCommentAdapter(Context context, ArrayList<UserCommentListRes.CommentInfo> result_client) {
        super(context, R.layout.grade_view_list, result_client);
        this.result_client = result_client;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater lif = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means no recycled row exists, so the layout is inflated and its views
        // are looked up once; a recycled row gets its holder back from the tag instead.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = lif.inflate(R.layout.grade_view_list, parent, false);
            holder.personal_name_text = convertView
                    .findViewById(R.id.comment_name);
            holder.personal_comment_text = convertView
                    .findViewById(R.id.comment_text);
            holder.comment_date_text = convertView
                    .findViewById(R.id.comment_date);
            holder.personal_grade_ratingBar = convertView
                    .findViewById(R.id.comment_ratingBar);
            holder.facebook_pic = (ImageView) convertView
                    .findViewById(R.id.comment_photo);
            holder.isDriver_layout = convertView.findViewById(R.id.isDriver_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is rewritten on each call, so a recycled row never keeps text, rating or
        // photo from the item it showed before.
        showComment(position);
        showName(position);
        showRating(position);
        showIsDriver(position);
        showDateTime(result_client.get(position).commentTime);
        showFacebookPhoto(position);

        return convertView;
    }

    /**
     * Shows the localized driver label when isDriver is true and the passenger label otherwise;
     * both branches set text so recycled rows are always overwritten.
     */
    private void showIsDriver(int position){
        if(result_client.get(position).isDriver){
            holder.isDriver_layout.setText(getContext().getString(R.string.driver));
        }else{
            holder.isDriver_layout.setText(getContext().getString(R.string.passenger));
        }
    }

    /**
     * The grade is cast to int before it is passed on, so any fraction is dropped: a grade of 4.7
     * shows four stars.
     */
    private void showRating(int position) {
        holder.personal_grade_ratingBar
                .setRating((int) (result_client.get(position).grade));
    }

    private void showName(int position) {
        holder.personal_name_text
                .setText(result_client.get(position).reviewerName);
    }

    private void showComment(int position) {
        holder.personal_comment_text.setText(result_client.get(position).comment);
    }

    /**
     * The reviewer photo URL is handed to AsyncImageLoader for this row's image view, and the view
     * is made visible.
     */
    private void showFacebookPhoto(int position) {
        String photoURL = result_client.get(position).reviewerPhoto;

        AsyncImageLoader.loadImage(holder.facebook_pic, photoURL);
        holder.facebook_pic.setVisibility(View.VISIBLE);

    }

    /**
     * Formats a millisecond timestamp as year/month/day followed by a localized weekday in
     * parentheses.
     */
    private void showDateTime(long chatTime) {

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        String name = tz.getDisplayName(false, TimeZone.SHORT, Locale.ROOT);

        // 設定時區
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss aa");
        sdf.setTimeZone(TimeZone.getTimeZone(name));

        // The calendar wraps the timestamp so both the weekday and the formatted date read the
        // same instant.
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTimeInMillis(chatTime);

        String day_of_week = null;
        // Maps Calendar's weekday constants to string resources; day_of_week stays null only if
        // none of the seven cases match.
        switch (greg.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                day_of_week = getContext().getString(R.string.Sunday);
                break;
            case Calendar.MONDAY:
                day_of_week = getContext().getString(R.string.Monday);
                break;
            case Calendar.TUESDAY:
                day_of_week = getContext().getString(R.string.Tuesday);
                break;
            case Calendar.WEDNESDAY:
                day_of_week = getContext().getString(R.string.Wednesday);
                break;
            case Calendar.THURSDAY:
                day_of_week = getContext().getString(R.string.Thursday);
                break;
            case Calendar.FRIDAY:
                day_of_week = getContext().getString(R.string.Friday);
                break;
            case Calendar.SATURDAY:
                day_of_week = getContext().getString(R.string.Saturday);
                break;
            default:
                break;
        }

        // The pattern puts yyyy at indices 0 to 3, a dash at 4, MM at 5 and 6, a dash at 7 and dd
        // at 8 and 9, so these substrings pull out the year, month and day.
        String date_year = sdf.format(greg.getTime()).substring(0, 4);
        String date_month = sdf.format(greg.getTime()).substring(5, 7);
        String date_day = sdf.format(greg.getTime()).substring(8, 10);

        holder.comment_date_text.setText(date_year + "/" + date_month + "/"
                + date_day + "/(" + day_of_week + ")");
    }

    /**
     * Caches the row's widgets so recycled rows skip findViewById; the adapter stores one in each
     * row view's tag.
     */
    static class ViewHolder {
        TextView personal_name_text;
        TextView comment_date_text;
        TextView personal_comment_text;
        ImageView facebook_pic;
        RatingBar personal_grade_ratingBar;
        TextView isDriver_layout;
    }
}
