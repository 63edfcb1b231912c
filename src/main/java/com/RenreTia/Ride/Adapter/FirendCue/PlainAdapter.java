/*
 * Shows an ordered list of Place entries as numbered plain_list rows in a RecyclerView. A null
 * entry stands for an empty slot. When the null entry is the last row it hides its function
 * button; any earlier null entry offers delete. Rows for real places show three buttons, whose
 * labels depend on the editAble flag. Each clickable child gets this adapter as its listener and
 * its row position as its tag, so onClick can pass the view and position to the registered
 * OnItemClickListener.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.DataType.FriendCue.Place;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

/**
 * The adapter is also the click listener for every tagged child, so one onClick serves all rows.
 */
public class PlainAdapter extends RecyclerView.Adapter<PlainAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Stays null until setOnItemClickListener is called; while it is null, clicks are ignored.
     */
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * The adapter reads this list directly, so changes to it show only after a notify call rebinds
     * the rows.
     */
    private ArrayList<Place> plains;
    /**
     * Chooses between the edit labels (delete, insert, revise) and the view labels (news, go to,
     * detail) for non-null rows.
     */
    private boolean editAble;

    public PlainAdapter(ArrayList<Place> plains, boolean editAble) {
        this.plains = plains;
        this.editAble = editAble;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plain_list, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout cl_marker;
        private TextView tv_number;
        private TextView tv_point;
        private TextView tv_function;
        private TextView tv_distance;
        private TextView tv_address;
        private TextView tv_function2;
        private TextView tv_description;
        private TextView tv_function3;
        private ImageView img_dot;
        private ImageView img_state;
        private LinearLayout ll_address;

        public ViewHolder(View view) {
            super(view);
            cl_marker = view.findViewById(R.id.cl_marker);
            tv_number = view.findViewById(R.id.tv_number);
            tv_point = view.findViewById(R.id.tv_point);
            tv_function = view.findViewById(R.id.tv_function);
            tv_distance = view.findViewById(R.id.tv_distance);
            tv_address = view.findViewById(R.id.tv_address);
            tv_function2 = view.findViewById(R.id.tv_function2);
            tv_description = view.findViewById(R.id.tv_description);
            tv_function3 = view.findViewById(R.id.tv_function3);
            img_dot = view.findViewById(R.id.img_dot);
            img_state = view.findViewById(R.id.img_state);
            ll_address = view.findViewById(R.id.ll_address);
        }
    }

    @Override
    public void onClick(View view) {
        if (mOnItemClickListener != null) {
            // The tag is the boxed position set in onBindViewHolder, so only the six views tagged
            // there may use this listener.
            mOnItemClickListener.onItemClick(view, (int) view.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public int getItemCount() {
        return plains.size();
    }

    /**
     * Tags hold the position from the last bind. After items are inserted or removed, the affected
     * rows must be rebound before clicks report the current index.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.cl_marker.setOnClickListener(this);
        holder.tv_point.setOnClickListener(this);
        holder.tv_function.setOnClickListener(this);
        holder.ll_address.setOnClickListener(this);
        holder.tv_function2.setOnClickListener(this);
        holder.tv_function3.setOnClickListener(this);
        holder.cl_marker.setTag(position);
        holder.tv_point.setTag(position);
        holder.tv_function.setTag(position);
        holder.ll_address.setTag(position);
        holder.tv_function2.setTag(position);
        holder.tv_function3.setTag(position);
        // Null entries are drawn as empty orange slots: text is cleared and address, distance,
        // extra buttons, state icon and description are hidden.
        if (plains.get(position) == null) {
            // The last row has no delete button. An earlier null row keeps a red delete button so
            // it can be removed.
            if (position == (getItemCount() - 1)) {
                holder.cl_marker.setVisibility(View.VISIBLE);
                holder.img_dot.setVisibility(View.VISIBLE);
                holder.tv_function.setVisibility(View.INVISIBLE);
            } else {
                holder.cl_marker.setVisibility(View.VISIBLE);
                holder.img_dot.setVisibility(View.VISIBLE);
                holder.tv_function.setText(holder.tv_function.getContext().getString(R.string.delete));
                holder.tv_function.setBackgroundResource(R.drawable.oval_red_shadow);
                holder.tv_function.setVisibility(View.VISIBLE);
            }
            holder.tv_point.setHintTextColor(Color.parseColor("#808080"));
            holder.tv_point.setBackgroundResource(R.drawable.oval_orange);
            holder.tv_point.setGravity(Gravity.CENTER);
            holder.tv_point.setText("");
            holder.tv_address.setText("");
            holder.tv_description.setText("");
            holder.tv_distance.setVisibility(View.GONE);
            holder.ll_address.setVisibility(View.GONE);
            holder.tv_function2.setVisibility(View.GONE);
            holder.img_state.setVisibility(View.GONE);
            holder.tv_description.setVisibility(View.GONE);
            holder.tv_function3.setVisibility(View.GONE);
        } else {
            if (editAble) {
                holder.tv_function.setText(holder.tv_function.getContext().getString(R.string.delete));
                holder.tv_function.setBackgroundResource(R.drawable.oval_red_shadow);
                holder.tv_function2.setText(holder.tv_function2.getContext().getString(R.string.insert));
                holder.tv_function2.setBackgroundResource(R.drawable.oval_blue3_shadow);
                holder.tv_function3.setText(holder.tv_function3.getContext().getString(R.string.revise));
                holder.tv_function3.setBackgroundResource(R.drawable.oval_blue3_shadow);
            } else {
                holder.tv_function.setText(holder.tv_function.getContext().getString(R.string.news));
                holder.tv_function.setBackgroundResource(R.drawable.oval_blue3_shadow);
                holder.tv_function2.setText(holder.tv_function2.getContext().getString(R.string.go_to));
                holder.tv_function2.setBackgroundResource(R.drawable.oval_orange_shadow);
                holder.tv_function3.setText(holder.tv_function3.getContext().getString(R.string.detail));
                holder.tv_function3.setBackgroundResource(R.drawable.oval_blue3_shadow);
            }
            // Because && binds tighter than ||, this branch covers a row that is last or a row
            // followed by a trailing null slot. For a size of 4, positions 3 and 2 (when index 3
            // is null) land here.
            if (position == (getItemCount() - 1) || position + 1 == (getItemCount() - 1) && plains.get(position + 1) == null) {
                // The final row hides its connecting dot. A row just before the trailing empty
                // slot keeps its dot but shows no distance.
                if (position != (getItemCount() - 1))
                    holder.img_dot.setVisibility(View.VISIBLE);
                else
                    holder.img_dot.setVisibility(View.GONE);
                holder.tv_distance.setVisibility(View.GONE);
            } else {
                holder.img_dot.setVisibility(View.VISIBLE);
                // The distance comes from this row's Place and is shown only when the next entry
                // is a real place; it is converted to km, so 2350 shows as 2.35.
                if (plains.get(position + 1) == null)
                    holder.tv_distance.setVisibility(View.GONE);
                else {
                    holder.tv_distance.setVisibility(View.VISIBLE);
                    holder.tv_distance.setText(holder.tv_distance.getContext().getString(R.string.unit_km, (float) plains.get(position).distance / 1000));
                }
            }
            holder.tv_point.setHintTextColor(Color.WHITE);
            holder.tv_point.setBackgroundResource(R.drawable.oval_blue3_shadow);
            holder.tv_point.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The title and address each fall back to the other field when theirs is null or
            // empty, so a place with only one of them still fills both lines.
            if (plains.get(position).name != null && plains.get(position).name.length() > 0)
                holder.tv_point.setText(plains.get(position).name);
            else
                holder.tv_point.setText(plains.get(position).address);
            if (plains.get(position).address != null && plains.get(position).address.length() > 0)
                holder.tv_address.setText(plains.get(position).address);
            else
                holder.tv_address.setText(plains.get(position).name);
            holder.tv_description.setText(plains.get(position).remark);
            holder.cl_marker.setVisibility(View.VISIBLE);
            holder.tv_function.setVisibility(View.VISIBLE);
            holder.ll_address.setVisibility(View.VISIBLE);
            holder.tv_function2.setVisibility(View.VISIBLE);
            holder.img_state.setVisibility(View.GONE);
            holder.tv_description.setVisibility(View.VISIBLE);
            holder.tv_function3.setVisibility(View.VISIBLE);
        }
        holder.img_dot.setColorFilter(Color.parseColor("#76d4d6"));
        // Numbering is one-based for every row, null slots included; position 0 shows "1".
        holder.tv_number.setText(position + 1 + "");
    }

    /**
     * Changes the mode and rebinds every row, so all button labels switch at once.
     */
    public void editAble(boolean editAble) {
        this.editAble = editAble;
        notifyDataSetChanged();
    }
}
