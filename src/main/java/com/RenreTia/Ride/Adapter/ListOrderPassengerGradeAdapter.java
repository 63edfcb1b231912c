/*
 * Lists passengers to be rated, each row with a name, photo, star bar and remark line. The user's
 * edits are written straight back into the Passenger objects of the public passengers list, where
 * the caller can read them. getView reuses rows through a ViewHolder in the row tag, re-binds its
 * views, then sets up the rating bar, name, photo and remark. A star change is saved to the
 * passenger found through the bar's tag. A remark is typed in a dialog whose OK button stores the
 * text and redraws the list.
 */
package com.RenreTia.Ride.Adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.PassengerOrderUserGrade.Passenger;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ListOrderPassengerGradeAdapter extends ArrayAdapter<Passenger> {

    public ArrayList<Passenger> passengers;
    private ViewHolder holder;

    public ListOrderPassengerGradeAdapter(Context context, ArrayList<Passenger> passengers) {
        super(context, R.layout.order_guest_rating_list, passengers);
        this.passengers = passengers;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.order_guest_rating_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Re-finds the child views for this convertView, so the shared holder field matches the
        // row being bound before the helpers use it.
        ComponentInit(convertView);

        //顯示
        ShowOnRatingBar(position);

        ShowName(position);
        ShowFacePhoto(position);
        //訊息
        SetEdit(position);
        return convertView;
    }

    private void SetEdit(final int position) {
        // An empty message shows the remark label plus the click-to-enter prompt; otherwise it
        // shows the label plus the saved message.
        if (passengers.get(position).message.equals("")) {
            holder.remark.setText(getContext().getString(R.string.remark) + " " + getContext().getString(R.string.click_here_to_enter));
        } else {
            holder.remark.setText(getContext().getString(R.string.remark) + " " + passengers.get(position).message);
        }
        // The click opens a dialog built from edit_cue_dialog. The captured position ties the
        // typed text to the passenger this row showed when it was bound.
        holder.remark.setOnClickListener(view -> {
            final Dialog dialog = new Dialog(getContext(), R.style.mydialogstyle);
            View dialog_view = View.inflate(getContext(), R.layout.edit_cue_dialog, null);
            dialog.addContentView(dialog_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            dialog.show();
            dialog.setContentView(dialog_view);
            final EditText exet = (EditText) dialog_view.findViewById(R.id.exp);
            exet.setHint(getContext().getString(R.string.remark_enter));
            //確定
            dialog_view.findViewById(R.id.ok).setOnClickListener(v1 -> {
                passengers.get(position).message = exet.getText().toString();
                // Redraws the rows so the remark line picks up the new text through SetEdit.
                notifyDataSetChanged();
                dialog.cancel();
            });
            //取消
            dialog_view.findViewById(R.id.cancel).setOnClickListener(v1 -> dialog.cancel());
        });


    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetTextI18n")
    private void ShowOnRatingBar(final int position) {
// Set a listener to capture rating changes
        if (holder.grade_ratingBar != null) {
            // The listener is set before the programmatic setRating below, and that call reports
            // fromUser as false, so loading a row's grade never writes back to the list.
            holder.grade_ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                if (fromUser) {
                    // The view tag was set to the row position, so it indexes passengers; this
                    // relies on setTag(position) below.
                    int id = (Integer) ratingBar.getTag();
                    // A user rating below 1 is raised to 1 star, so a grade set by touching the
                    // bar is always at least 1.
                    if (ratingBar.getRating() < 1) {
                        ratingBar.setRating(new BigDecimal(1).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
                    }
                    // The int cast drops any fraction, so 3.5 stars is stored as 3.
                    passengers.get(id).grade = (int) ratingBar.getRating();
                }

            });
            // Rounds the stored grade to whole stars, with halves going up when the value has a
            // fraction, e.g. 2.5 becomes 3.
            int grade = new BigDecimal(passengers.get(position).grade).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            holder.grade_ratingBar.setRating(grade);
            // The position is kept in the view tag, so this bar's id still matches its layout id.
            holder.grade_ratingBar.setTag(position);
        }

    }

    @SuppressLint("SetTextI18n")
    private void ShowName(int position) {
        holder.name.setText(passengers.get(position).name);
    }

    private void ShowFacePhoto(int position) {
        String photo = passengers.get(position).photo;
        // The photo string goes to the asynchronous loader, which fills the holder's image once it
        // is loaded.
        AsyncImageLoader.loadImage(holder.ownerphoto, photo);
        holder.ownerphoto.setVisibility(View.VISIBLE);
    }

    private void ComponentInit(View convertView) {

        holder.name = (TextView) convertView.findViewById(R.id.ownername);
        holder.remark = (TextView) convertView.findViewById(R.id.remarkAddress);
        holder.grade_ratingBar = (RatingBar) convertView.findViewById(R.id.grade_ratingBar);
        holder.ownerphoto = (ImageView) convertView.findViewById(R.id.logo);
    }

    static class ViewHolder {
        TextView name, remark;
        RatingBar grade_ratingBar;
        ImageView ownerphoto;
    }
}
