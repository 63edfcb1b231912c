/*
 * Builds a static rules screen that pairs rank badge drawables with description strings from
 * resources. The four groups are added in fixed order: 3, 6, 3 and 3 rows, 15 in total. ListCreate
 * then binds them to an adapter.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.RenreTia.Ride.Adapter.ListLeaderboardRuleAdapter;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class LeaderboardRuleFragment extends BaseFragment {

    private View v;
    private ListView listView;
	/**
	 * Shared with the adapter, and refilled each time onActivityCreated runs.
	 */
	private ArrayList<Rule> RuleList = new ArrayList<>();
	private ListLeaderboardRuleAdapter myArrayAdapter;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_leaderboard_rule, container, false);

		setActionBar();

		listView = (ListView) v.findViewById(R.id.listView);

        return v;
    }
	
	private void setActionBar(){
		mActivity.setTitle(getString(R.string.hero_list_rule));
		mActivity.setBack(true);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs again when the view is recreated, so RuleList is cleared first
		// to keep rows from being added a second time.
		RuleList.clear();
		addPrivate();
		addSergeant();
		addLieutenant();
		addMajor();
		
		ListCreate();
    }

	/**
	 * Pairs string i with drawable i. The string array needs at least three entries, otherwise
	 * indexing throws ArrayIndexOutOfBoundsException; any extra entries are ignored.
	 */
	private void addPrivate(){
		String[] Private = getResources().getStringArray(R.array.hero_list_private);

		int[] Rank = new int[3];
		Rank[0] = R.drawable.ic_taxi_rank_a_1;
		Rank[1] = R.drawable.ic_taxi_rank_a_2;
		Rank[2] = R.drawable.ic_taxi_rank_a_3;

		for(int i=0; i<3; i++){
			Rule rule = new Rule();

			rule.comment = Private[i];
			rule.rankImage = Rank[i];

			RuleList.add(rule);
		}
	}
	
	/**
	 * Same pairing as addPrivate, but with six badges, so this string array needs at least six
	 * entries.
	 */
	private void addSergeant(){
		String[] Sergeant = getResources().getStringArray(R.array.hero_list_sergeant);

		int[] Rank = new int[6];
		Rank[0] = R.drawable.ic_taxi_rank_b_1;
		Rank[1] = R.drawable.ic_taxi_rank_b_2;
		Rank[2] = R.drawable.ic_taxi_rank_b_3;
		Rank[3] = R.drawable.ic_taxi_rank_b_4;
		Rank[4] = R.drawable.ic_taxi_rank_b_5;
		Rank[5] = R.drawable.ic_taxi_rank_b_6;

		for(int i=0; i<6; i++){
			Rule rule = new Rule();

			rule.comment = Sergeant[i];
			rule.rankImage = Rank[i];

			RuleList.add(rule);
		}

	}
	
	private void addLieutenant(){
		String[] Lieutenant = getResources().getStringArray(R.array.hero_list_lieutenant);

		int[] Rank = new int[3];
		Rank[0] = R.drawable.ic_taxi_rank_c_1;
		Rank[1] = R.drawable.ic_taxi_rank_c_2;
		Rank[2] = R.drawable.ic_taxi_rank_c_3;

		for(int i=0; i<3; i++){
			Rule rule = new Rule();

			rule.comment = Lieutenant[i];
			rule.rankImage = Rank[i];

			RuleList.add(rule);
		}
	}
	
	private void addMajor(){
		String[] Major = getResources().getStringArray(R.array.hero_list_major);

		int[] Rank = new int[3];
		Rank[0] = R.drawable.ic_taxi_rank_d_1;
		Rank[1] = R.drawable.ic_taxi_rank_d_2;
		Rank[2] = R.drawable.ic_taxi_rank_d_3;

		for(int i=0; i<3; i++){
			Rule rule = new Rule();

			rule.comment = Major[i];
			rule.rankImage = Rank[i];

			RuleList.add(rule);
		}
	}
	
	/**
	 * A new adapter is built on each call, and it wraps the list already filled by the add
	 * methods.
	 */
	private void ListCreate(){
		myArrayAdapter = new ListLeaderboardRuleAdapter(mActivity, RuleList);

        listView.setAdapter(myArrayAdapter);
		
		myArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * A non-static inner class; each instance is one row, holding the text and the drawable
	 * resource ID for its badge.
	 */
	public class Rule{
		public String comment;
		public int rankImage;

	}
}
