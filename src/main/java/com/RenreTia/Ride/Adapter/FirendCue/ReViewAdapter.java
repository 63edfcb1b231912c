/*
 * Shows place reviews as rows with the reviewer's photo, a star rating bar, the rating as text and
 * the review text. getView takes a recycled row's ViewHolder from its tag, or creates one and tags
 * a newly inflated row. It then calls findView and setContent on every bind. Both write through
 * the shared holder field, so getView sets that field first, and setContent reads each ReView
 * through getItem(position).
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.GoogleAPI.Places.ReView;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ReViewAdapter extends ArrayAdapter<ReView> {
    /**
     * Holds the views of the row being bound. It is set at the start of each getView call before
     * the helpers use it.
     */
    private ViewHolder holder;

    public ReViewAdapter(Context context, ArrayList<ReView> listData) {
        super(context, R.layout.review_list, listData);
    }

    /**
     * 每個獨立Item顯示的內容
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        /** 一開始 assign view 時，將 holder 設置成 tag */
        if (convertView == null) {
            holder = new ViewHolder();

            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = vi.inflate(R.layout.review_list, parent, false);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Runs on every bind, recycled rows included, so the holder always matches the row
        // returned.
        findView(convertView);
        // setContent uses the same rating value twice: once for the bar, and once turned into text
        // by string concatenation.
        setContent(position);

        return convertView;
    }

    /**
     * 結合xml裡的物件
     */
    private void findView(View convertView) {
        // The photo view is cast to the CircleImageView type from the de.hdodenhof library,
        // matching the review_list layout.
        holder.img_photo = (CircleImageView) convertView.findViewById(R.id.img_photo);
        holder.ratingbar_evaluation = (RatingBar) convertView.findViewById(R.id.ratingbar_evaluation);
        holder.tv_evaluation = (TextView) convertView.findViewById(R.id.tv_evaluation);
        holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
    }

    /**
     * 內容賦值
     */
    private void setContent(int position) {
        /** 使用者頭貼 */
        AsyncImageLoader.loadImage(holder.img_photo, getItem(position).profile_photo_url);
        /** 分數評比 */
        holder.ratingbar_evaluation.setRating(getItem(position).rating);
        /** 分數 */
        holder.tv_evaluation.setText("" + getItem(position).rating);
        /** 評論 */
        holder.tv_description.setText(getItem(position).text);

    }

    /**
     * 每個獨立Item顯示的內容
     */
    static class ViewHolder {
        CircleImageView img_photo;
        RatingBar ratingbar_evaluation;
        TextView tv_evaluation;
        TextView tv_description;
    }
}
