/*
 * ListView adapter over a string array. Each row splits its entry on underscores to show a country
 * name and a dialling code, and rows are reused through a holder kept in the view's tag.
 */
package com.RenreTia.Ride.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.R;

/**
 * Country-code list of the phone check dialog. Each entry of R.array.PhoneList is
 * "name_code_digits"; a row shows the name and "+code".
 */
public class PhoneCountryAdapter extends BaseAdapter {

    private String[] phoneList;

    public PhoneCountryAdapter(String[] phoneList) {
        this.phoneList = phoneList;
    }

    @Override
    public int getCount() {
        return phoneList.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw entry string, so a caller must split it again to get the code.
        return phoneList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; the holder saves repeated
        // findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_phone_country, parent, false);
            holder = new ViewHolder();
            holder.tv_country = convertView.findViewById(R.id.tv_country);
            holder.tv_code = convertView.findViewById(R.id.tv_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each entry needs at least one underscore, or div[1] throws. For example, "Name_12_3"
        // shows "Name" and "+12", and the third part is not shown.
        String[] div = phoneList[position].split("_");
        holder.tv_country.setText(div[0]);
        holder.tv_code.setText("+" + div[1]);
        return convertView;
    }

    static class ViewHolder {
        private TextView tv_country, tv_code;
    }
}
