/*
 * Supplies the two entries of the member permission spinners. The closed spinner shows only an
 * icon, and the open dropdown shows only a text label. Index 0 pairs ic_edit2 with can_edit, and
 * index 1 pairs ic_look with only_view. The member adapters read the selected index as state index
 * + 2. getItem returns null, so the position is the only value a selection carries. getView and
 * getDropDownView inflate the same layout and each sets both children's visibility on every call.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.R;

public class TripMemberSpinnerAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        // Fixed at two, which matches the two entries in the icon and text arrays, so i stays at 0
        // or 1.
        return 2;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed, so owners must work from the selected position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // This fresh holder is used only for a new row. A recycled row replaces it with the holder
        // from its tag.
        ViewHolder holder = new ViewHolder();

        /** 一開始 assign view 時，將 holds 設置成 tag
         *  每次 recycle convertView 時，可以複用不用每次都 findViewById()
         */
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // The same layout serves both views, so each method shows its own child and hides the
            // other every time.
            convertView = vi.inflate(R.layout.trip_member_spinner, parent, false);

            holder.img_icon=(ImageView)convertView.findViewById(R.id.img_icon);
            holder.tv_text=(TextView)convertView.findViewById(R.id.tv_text);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        /** 圖像 */
        int[] icon = new int[] { R.drawable.ic_edit2,
                R.drawable.ic_look};
        // The icon is chosen by position from the two-entry array.
        holder.img_icon.setImageResource(icon[i]);
        holder.img_icon.setVisibility(ImageView.VISIBLE);

        /** 文字 */
        holder.tv_text.setVisibility(TextView.GONE);

        return convertView;
    }

    @Override
    public View getDropDownView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        /** 一開始 assign view 時，將 holds 設置成 tag
         *  每次 recycle convertView 時，可以複用不用每次都 findViewById()
         */
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.trip_member_spinner, parent, false);

            holder.img_icon=(ImageView)convertView.findViewById(R.id.img_icon);
            holder.tv_text=(TextView)convertView.findViewById(R.id.tv_text);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        /** 文字 */
        String[] text = new String[] {
                holder.tv_text.getContext().getString(R.string.can_edit),
                holder.tv_text.getContext().getString(R.string.only_view)};

        // The labels are resolved from tv_text's context on each call and chosen by position.
        holder.tv_text.setText(text[i]);
        holder.tv_text.setVisibility(TextView.VISIBLE);

        /** 圖像 */
        holder.img_icon.setVisibility(ImageView.GONE);

        return convertView;
    }

    /**
     * 每個獨立Item顯示的內容
     */
    private static class ViewHolder {
        ImageView img_icon;
        TextView  tv_text;
    }
}
