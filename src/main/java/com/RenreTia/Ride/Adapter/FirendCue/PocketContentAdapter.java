/*
 * Shows the places of a list as content_list rows in a RecyclerView. A null entry is an empty
 * slot: when it is last it hides its function button, otherwise it offers delete. Rows for real
 * places show the name, address, visited-state icon, rating, review count and distance. The
 * editAble flag decides the function labels and colours. Six child views per row carry this
 * adapter as listener and the row position as tag, so onClick passes the view and position to the
 * registered OnItemClickListener.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.DataType.FriendCue.Place;
import com.RenreTia.Ride.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PocketContentAdapter extends RecyclerView.Adapter<PocketContentAdapter.ViewHolder> implements View.OnClickListener {

    private OnItemClickListener mOnItemClickListener = null;
    private ArrayList<Place> content;
    /**
     * Formats ratings with at most one decimal and no trailing zero, so 4.0 shows as "4" and 4.26
     * as "4.3".
     */
    private DecimalFormat df;
    private boolean editAble;

    public PocketContentAdapter(ArrayList<Place> content, boolean editAble) {
        this.content = content;
        this.editAble=editAble;
        df = new DecimalFormat("#.#");
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public PocketContentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_list, parent, false);
        return new PocketContentAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return content.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull PocketContentAdapter.ViewHolder holder, int position) {
        holder.tv_placeName.setOnClickListener(this);
        holder.tv_function.setOnClickListener(this);
        holder.ll_address.setOnClickListener(this);
        holder.tv_function2.setOnClickListener(this);
        holder.img_state.setOnClickListener(this);
        holder.tv_function3.setOnClickListener(this);
        // Tags store the position from this bind; the list must be rebound after any insert or
        // removal for clicks to report current indices.
        holder.tv_placeName.setTag(position);
        holder.tv_function.setTag(position);
        holder.ll_address.setTag(position);
        holder.tv_function2.setTag(position);
        holder.img_state.setTag(position);
        holder.tv_function3.setTag(position);
        // A null slot gets an orange name bubble with cleared text, and its address, insert
        // button, state icon, content block and third button are hidden.
        if (content.get(position) == null) {
            // Only a trailing null slot hides the function button. Earlier null slots show it as
            // delete in the delete text colour.
            if (position == (getItemCount() -1)) {
                holder.tv_function.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_function.setText(holder.tv_function.getContext().getString(R.string.delete));
                holder.tv_function.setTextColor(Color.parseColor("#ffff4444"));
                holder.tv_function.setVisibility(View.VISIBLE);
            }
            holder.tv_placeName.setBackgroundResource(R.drawable.oval_orange);
            holder.tv_placeName.setText("");
            holder.tv_address.setText("");
            holder.ll_address.setVisibility(View.GONE);
            holder.tv_function2.setVisibility(View.GONE);
            holder.img_state.setVisibility(View.GONE);
            holder.ll_content.setVisibility(View.GONE);
            holder.tv_function3.setVisibility(View.GONE);
        } else {
            // In edit mode the buttons read delete and insert; otherwise news and go to, with a
            // different text colour and background.
            if (editAble) {
                holder.tv_function.setText(holder.tv_function.getContext().getString(R.string.delete));
                holder.tv_function.setTextColor(Color.parseColor("#ffff4444"));
                holder.tv_function2.setText(holder.tv_function2.getContext().getString(R.string.insert));
                holder.tv_function2.setBackgroundResource(R.drawable.oval_blue3_shadow);
            } else {
                holder.tv_function.setText(holder.tv_function.getContext().getString(R.string.news));
                holder.tv_function.setTextColor(Color.parseColor("#76d3d5"));
                holder.tv_function2.setText(holder.tv_function2.getContext().getString(R.string.go_to));
                holder.tv_function2.setBackgroundResource(R.drawable.oval_orange_shadow);
            }
            holder.tv_placeName.setBackgroundResource(R.drawable.oval_blue);
            // Name and address each fall back to the other when null or empty, so a place with
            // only one field fills both lines.
            if (content.get(position).name != null && content.get(position).name.length() > 0)
                holder.tv_placeName.setText(content.get(position).name);
            else
                holder.tv_placeName.setText(content.get(position).address);
            if (content.get(position).address != null && content.get(position).address.length() > 0)
                holder.tv_address.setText(content.get(position).address);
            else
                holder.tv_address.setText(content.get(position).name);
            // The icon reflects the place's gone flag, and img_state also acts as a clickable view
            // whose tag carries the position.
            holder.img_state.setImageResource(content.get(position).gone ? R.drawable.ic_been2 : R.drawable.ic_never_been2);
            holder.tv_rating.setText(df.format(content.get(position).rating));
            // The review count is passed as the argument of the
            // unit_review_count_without_parentheses string.
            holder.tv_reviews.setText(holder.tv_reviews.getContext().getString(R.string.unit_review_count_without_parentheses, content.get(position).reviews));
            // The distance is divided by 1000 as a float before formatting with unit_km, so 2350
            // becomes 2.35, and the result is prefixed with the distance label and a colon.
            holder.tv_distance.setText(holder.tv_distance.getContext().getString(R.string.distance) + "：" + holder.tv_distance.getContext().getString(R.string.unit_km, (float) content.get(position).distance / 1000));
            holder.tv_function.setVisibility(View.VISIBLE);
            holder.ll_address.setVisibility(View.VISIBLE);
            holder.tv_function2.setVisibility(View.VISIBLE);
            holder.img_state.setVisibility(View.VISIBLE);
            holder.ll_content.setVisibility(View.VISIBLE);
            holder.tv_function3.setVisibility(View.VISIBLE);
        }
        // Numbering is one-based and includes null slots.
        holder.tv_number.setText(position + 1 + "");
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout ll_address;
        private LinearLayout ll_content;
        private TextView tv_placeName;
        private TextView tv_number;
        private TextView tv_function;
        private TextView tv_address;
        private TextView tv_function2;
        private TextView tv_rating;
        private TextView tv_reviews;
        private TextView tv_distance;
        private TextView tv_function3;
        private ImageView img_state;

        public ViewHolder(View view) {
            super(view);
            ll_address = view.findViewById(R.id.ll_address);
            ll_content = view.findViewById(R.id.ll_content);
            tv_placeName = view.findViewById(R.id.tv_placeName);
            tv_number = view.findViewById(R.id.tv_number);
            tv_function = view.findViewById(R.id.tv_function);
            tv_address = view.findViewById(R.id.tv_address);
            tv_function2 = view.findViewById(R.id.tv_function2);
            tv_rating = view.findViewById(R.id.tv_rating);
            tv_reviews = view.findViewById(R.id.tv_reviews);
            tv_distance = view.findViewById(R.id.tv_distance);
            tv_function3 = view.findViewById(R.id.tv_function3);
            img_state = view.findViewById(R.id.img_state);
        }
    }

    @Override
    public void onClick(View view) {
        if (mOnItemClickListener != null) {
            // The cast unboxes the Integer position set as the tag in onBindViewHolder. With no
            // listener registered, the click is dropped.
            mOnItemClickListener.onItemClick(view, (int) view.getTag());
        }
    }

    /**
     * Switches the mode and rebinds all rows so every row shows the new labels.
     */
    public void editAble(boolean editAble) {
        this.editAble = editAble;
        notifyDataSetChanged();
    }
}
