/*
 * Binds LeaderboardRuleFragment.Rule items to rule_list rows, and each row shows a rule's comment
 * text and its rank image. getView inflates a row and looks up its two child views only when no
 * recycled row is given. It stores those views in a ViewHolder tagged on the row, and later binds
 * reuse that holder.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.Fragment.LeaderboardRuleFragment;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class ListLeaderboardRuleAdapter extends ArrayAdapter<LeaderboardRuleFragment.Rule> {
    private ArrayList<LeaderboardRuleFragment.Rule> RuleList;
    /**
     * Set by getView before ComponentInit runs, because ComponentInit writes into it.
     */
    private ViewHolder holder;

    static class ViewHolder {
        private TextView comment;
        private ImageView rankImage;
    }

    public ListLeaderboardRuleAdapter(Context context, ArrayList<LeaderboardRuleFragment.Rule> list) {
        super(context, R.layout.rule_list, list);
        this.RuleList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater v = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = v.inflate(R.layout.rule_list, parent, false);
            ComponentInit(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.comment.setText(RuleList.get(position).comment);
        // rankImage is used as a drawable resource id, so each Rule must carry a valid one.
        holder.rankImage.setImageResource(RuleList.get(position).rankImage);
        return convertView;
    }

    private void ComponentInit(View convertView) {
        holder.comment = (TextView) convertView.findViewById(R.id.comment);
        holder.rankImage = (ImageView) convertView.findViewById(R.id.rankImage);
    }
}
