/*
 * Lists rating records, each with three scores, a remark, a rater and a date. getView reuses rows
 * through a ViewHolder tag, filling the holder's views only when a row is first inflated. It then
 * keeps the holder in a shared field that every Show method writes through. A score of 0.0 shows
 * the no-review text, and the rater's name and photo appear only when all three scores are exactly
 * 5.0; otherwise an anonymous label and a default picture replace them.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.OrderRequestDetail.GradeHistory;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.Constants;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ListDriverRatingAdapter extends ArrayAdapter<GradeHistory> {
    //自訂ViewHolder
    static class ViewHolder {
        TextView name;
        TextView remark;
        TextView onTime;
        TextView service;
        TextView car;
        TextView time;
        ImageView ownerphoto;
    }

    private ViewHolder holder;
    private ArrayList<GradeHistory> gradeList;
    /**
     * Pattern "#.0" always prints one decimal and drops a leading zero: 4.5 prints "4.5", 5 prints
     * "5.0" and 0.5 prints ".5".
     */
    private DecimalFormat df;

    public ListDriverRatingAdapter(Context context, ArrayList<GradeHistory> valuesProperty) {
        super(context, R.layout.drivers_rating_list, valuesProperty);
        gradeList = valuesProperty;
        df = new DecimalFormat("#.0");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.drivers_rating_list, parent, false);
            // Views are looked up only for a newly inflated row; recycled rows carry their filled
            // holder in the tag.
            ComponentInit(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ShowOnTime(position);
        ShowService(position);
        ShowCar(position);
        ShowRemark(position);
        ShowName(position);
        ShowFacePhoto(position);
        ShowTime(position);
        return convertView;
    }

    private void ShowOnTime(int position) {
        holder.onTime.setText(df.format(gradeList.get(position).onTime));
        // The score is formatted first and overwritten on 0.0, so an unrated score shows the
        // no-review text instead of ".0".
        if (gradeList.get(position).onTime == 0.0D) {
            holder.onTime.setText(getContext().getString(R.string.no_review));
        }
    }

    private void ShowService(int position) {
        holder.service.setText(df.format(gradeList.get(position).service));
        if (gradeList.get(position).service == 0.0D) {
            holder.service.setText(getContext().getString(R.string.no_review));
        }
    }

    private void ShowCar(int position) {
        holder.car.setText(df.format(gradeList.get(position).car));
        if (gradeList.get(position).car == 0.0D) {
            holder.car.setText(getContext().getString(R.string.no_review));
        }
    }

    private void ShowRemark(int position) {
        holder.remark.setText(gradeList.get(position).message);
    }

    private void ShowName(int position) {
        // All three scores must equal 5.0 exactly. A single 4.9, or an unrated 0.0, makes the
        // rater anonymous.
        if (gradeList.get(position).onTime == 5.0D && gradeList.get(position).service == 5.0D && gradeList.get(position).car == 5.0D) {
            holder.name.setText(gradeList.get(position).userName);
        } else {
            holder.name.setText(getContext().getString(R.string.anonymous_person));
        }
    }

    private void ShowFacePhoto(int position) {
        if (gradeList.get(position).onTime == 5.0D && gradeList.get(position).service == 5.0D && gradeList.get(position).car == 5.0D) {
            AsyncImageLoader.loadImage(holder.ownerphoto,gradeList.get(position).userPhoto);
        } else {
            // The default picture URL joins the S3 base URL, the bucket name and a fixed path
            // inside the bucket.
            AsyncImageLoader.loadImage(holder.ownerphoto,com.RenreTia.Constants.getS3URL() + Constants.BUCKET_NAME + "/pic/default_people.png");
        }
    }

    private void ShowTime(int p) {
        long time = gradeList.get(p).time;
        // Only the date part is cut out below, so the 12-hour "hh" field does not affect the
        // output. The date shows as year/month/day in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
        formatter.setTimeZone(TimeZone.getDefault());

        GregorianCalendar greCal = new GregorianCalendar();
        greCal.setTimeInMillis(time);  //將毫秒數設定給日曆

        String year = formatter.format(greCal.getTime()).substring(0, 4);
        String month = formatter.format(greCal.getTime()).substring(5, 7);
        String day = formatter.format(greCal.getTime()).substring(8, 10);

        holder.time.setText(year + "/" + month + "/" + day);
    }

    private void ComponentInit(View convertView) {
        holder.name = convertView.findViewById(R.id.ownername);
        holder.remark = convertView.findViewById(R.id.remarkAddress);
        holder.onTime = convertView.findViewById(R.id.onTime);
        holder.service = convertView.findViewById(R.id.service);
        holder.car = convertView.findViewById(R.id.car);
        holder.time = convertView.findViewById(R.id.time);
        // The cast matches the layout's circular image view; the holder keeps it as a plain
        // ImageView.
        holder.ownerphoto = (CircleImageView) convertView.findViewById(R.id.logo);
    }
}
