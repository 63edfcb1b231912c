/*
 * Builds each row of a driver leaderboard list from DriverHeroListRes.Results items. getView gets
 * or creates a row and its ViewHolder and stores it in the shared holder field. A fixed sequence
 * of private helpers then looks up the row's child views and fills in name, photo, review and
 * service counts, a rank badge and the 1-based position. The helpers all read the holder field
 * instead of taking it as a parameter, so they work only after getView has set it for the current
 * row. Tapping the row's rank area opens the leaderboard rule screen through the hosting activity.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.Activity.BaseActivity;
import com.RenreTia.Ride.DataType.DriverHeroList.DriverHeroListRes;
import com.RenreTia.Ride.Fragment.LeaderboardRuleFragment;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ListLeaderboardAdapter extends ArrayAdapter<DriverHeroListRes.Results> {

    /**
     * Same list object handed to the ArrayAdapter superclass, so rows are read from the adapter's
     * own data and position indexes it directly.
     */
    private ArrayList<DriverHeroListRes.Results> leaderboardList;
    /**
     * Holder of the row currently being bound; it is overwritten on every getView call and read by
     * each show helper, which is why they must run after it is assigned.
     */
    private ViewHolder holder;

    public ListLeaderboardAdapter(Context context, ArrayList<DriverHeroListRes.Results> list){
        super(context, R.layout.leadboard_list, list);
        this.leaderboardList=list;
    }

    static class ViewHolder
    {
        public CircleImageView facePhtot;
        private TextView name,servicedPeople,servicedPeopleTotal,count;
        private ImageView rankPhoto;
        private FrameLayout rank_click;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater v = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row gets a fresh holder tagged onto it; a recycled row brings back the holder
        // tagged when it was first inflated.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = v.inflate(R.layout.leadboard_list, parent, false);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Child views are looked up again on every call, recycled rows included, so the holder's
        // fields point into this convertView before the setters below run.
        findView(convertView);
        showName(position);
        showPhoto(position);
        showServicedPeople(position);
        showServicedPeopleTotal(position);
        showRankView(position);
        showCounter(position);
        rule_click();
        return convertView;
    }

    private void findView(View convertView) {
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.facePhtot = (CircleImageView) convertView.findViewById(R.id.facePhoto);
        holder.servicedPeople= convertView.findViewById(R.id.servicedPeople);
        holder.servicedPeopleTotal= convertView.findViewById(R.id.servicedPeopleTotal);
        holder.count= convertView.findViewById(R.id.txv_count);
        holder.rankPhoto= convertView.findViewById(R.id.iv_rank);
        holder.rank_click= convertView.findViewById(R.id.rank_click);
    }

    private void showCounter(int position) {
        // Shows the list position rather than the item's rank field: position 0 displays "1",
        // position 9 displays "10".
        holder.count.setText(String.valueOf(position+ 1));
    }

    private void showRankView(int position) {
        // Maps the item's numeric rank code to a badge drawable, for example 53 selects
        // ic_taxi_rank_d_1; codes not listed fall through to default.
        int rank=leaderboardList.get(position).rank;
        switch (rank){
            case 64://E4
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_e_4);
                break;
            case 63://E3
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_e_3);
                break;
            case 62://E2
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_e_2);
                break;
            case 61://E1
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_e_1);
                break;

            case 55://D3
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_d_3);
                break;
            case 54://D2
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_d_2);
                break;
            case 53://D1
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_d_1);
                break;

            case 45://C3
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_c_3);
                break;
            case 44://C2
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_c_2);
                break;
            case 43://C1
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_c_1);
                break;

            case 35://B6
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_b_6);
                break;
            case 34://B5
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_b_5);
                break;
            case 33://B4
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_b_4);
                break;
            case 25://B3
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_b_3);
                break;
            case 24://B2
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_b_2);
                break;
            case 23://B1
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_b_1);
                break;
            case 15://A3
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_a_3);
                break;
            case 14://A2
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_a_2);
                break;
            case 13://A1
            // Code 0 shares the A1 badge with code 13.
            case 0:
                holder.rankPhoto.setImageResource(R.drawable.ic_taxi_rank_a_1);
                break;
            default:
                // unknown rank: image left unchanged
                break;
        }
    }

    private void rule_click() {
        // The listener is installed again on each bind. The cast needs the adapter's context to be
        // a BaseActivity; any other context throws ClassCastException when the area is tapped.
        holder.rank_click.setOnClickListener(view -> {
            ((BaseActivity)getContext()).switchTo(new LeaderboardRuleFragment(), null);
        });
    }

    private void showServicedPeopleTotal(int position) {
        // Formats the total through the unit_service_count string resource, which takes the count
        // as its format argument.
        holder.servicedPeopleTotal.setText(getContext().getString(R.string.unit_service_count, leaderboardList.get(position).servicedPeopleTotal));
    }


    private void showServicedPeople(int position) {
        // Same pattern, with unit_person_give_review and the servicedPeople value.
        holder.servicedPeople.setText(getContext().getString(R.string.unit_person_give_review, leaderboardList.get(position).servicedPeople));
    }


    private void showPhoto(int position) {

        // Loads the face photo from the item's facePhoto value into the circular view
        // asynchronously; the size check passes whenever there is a row to bind.
        if(leaderboardList.size() >0) {
            AsyncImageLoader.loadImage(holder.facePhtot, leaderboardList.get(position).facePhoto);
        }
    }

    private void showName(int position) {
        holder.name.setText(leaderboardList.get(position).name);
    }
}
