/*
 * Shows the comments left for the user named by the "visitedID" argument, loading them ten at a
 * time. Each page is requested through DataManager and arrives later in update, which runs on the
 * UI thread to append the rows and fill in the total and average fields. When the footer row is in
 * view and scrolling stops, the next page is requested, and the loading flag keeps only one
 * request in flight at a time.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.RenreTia.Ride.Adapter.ListPersonalCommentAdapter;
import com.RenreTia.Ride.DataType.UserCommentList.UserCommentListReq;
import com.RenreTia.Ride.DataType.UserCommentList.UserCommentListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class CommentListCallCarFragment extends ObserverFragment implements AbsListView.OnScrollListener {

    private View view;
    private View moreView;
    /**
     * Number of comments loaded so far, which is also the list position of the footer row, since
     * the footer follows the last comment.
     */
    private int count;
    /**
     * Index of the last visible row, footer included, updated on every scroll callback.
     */
    private int lastItem;
    private ListView listView;
    private LinearLayout list_not_find;
    private ArrayList<UserCommentListRes.CommentInfo> UserCommentList = new ArrayList<>();
    private ListPersonalCommentAdapter commentAdapter;
    /**
     * True while a page request is outstanding; it is set before more rows are requested and
     * cleared when any UserCommentListRes arrives, so repeated idle scroll events don't stack
     * requests.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        view = paramLayoutInflater.inflate(R.layout.fragment_comment_list_call_car, paramViewGroup, false);
        setActionBar();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loading = false;
        // The first page starts at offset zero in mode 1, the only mode that update handles.
        doUserCommentListReq(1, 0);
        // Clearing drops comments kept from an earlier view of this fragment, so the first page
        // isn't appended to old rows.
        UserCommentList.clear();
        CommentListCreate();
    }

    private void setActionBar() {
        mActivity.setTitle(getResources().getString(R.string.review));
        mActivity.setBack(true);
    }

    private void doUserCommentListReq(int mode, int skip) {
        UserCommentListReq userCommentListReq;
        userCommentListReq = new UserCommentListReq();
        try {
            // A missing argument bundle or key falls back to an empty ID rather than failing.
            String visitedID = "";
            if (getArguments() != null) {
                visitedID = getArguments().getString("visitedID", "");
            }

            userCommentListReq.visitedID = visitedID;
            userCommentListReq.mode = mode;
            // skip is a row offset, so each call asks for the ten rows after those already shown.
            userCommentListReq.limit = 10;
            userCommentListReq.skip = skip;
            DataManager.getInstance().updateUserCommentListData(userCommentListReq);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //顧客評論
    public void CommentListCreate() {
        commentAdapter = new ListPersonalCommentAdapter(mActivity, UserCommentList);
        listView = view.findViewById(R.id.listView1);
        listView.setSelector(R.drawable.list_item_selector);
        // The footer row acts as the loading indicator; it is hidden when a response arrives and
        // shown again when a new page is requested.
        moreView = View.inflate(mActivity, R.layout.load_more, null);
        listView.addFooterView(moreView);
        listView.setAdapter(commentAdapter);
        listView.setOnScrollListener(this);
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (obj instanceof UserCommentListRes) {
            final UserCommentListRes respond = (UserCommentListRes) obj;

            mActivity.runOnUiThread(() -> {
                loading = false;
                moreView.setVisibility(View.GONE);
                // Responses with a nonzero status or another mode only clear the loading state and
                // add nothing. The average is cut, not rounded, to one decimal: 4.56 becomes
                // "4.5".
                if (respond.status == 0 && respond.result.mode == 1) {
                    ((TextView) view.findViewById(R.id.Total_Viewer_Num)).setText(getString(R.string.unit_person, respond.result.total));
                    ((TextView) view.findViewById(R.id.Total_Avg_Num)).setText(String.valueOf(respond.result.avg).substring(0, String.valueOf(respond.result.avg).indexOf(".") + 2));
                    Collections.addAll(UserCommentList, respond.result.commentInfo);
                    // Keeping count equal to the list size makes it match the footer's position,
                    // which onScrollStateChanged compares against.
                    count = UserCommentList.size();
                    commentAdapter.notifyDataSetChanged();

                    list_not_find = view.findViewById(R.id.list_not_found_layout);
                    // The empty-state panel depends on the server's total, not on how many rows
                    // have been loaded.
                    if (respond.result.total == 0) {
                        list_not_find.setVisibility(View.VISIBLE);
                    } else {
                        list_not_find.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with row 5 first visible and eight rows on screen, lastItem is 12.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 10 comments loaded the footer sits at position 10, so this fires only once the
        // footer is visible and scrolling has stopped; lastItem 10 then becomes the skip for the
        // next page.
        if (!loading && lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loading = true;
            moreView.setVisibility(View.VISIBLE);
            doUserCommentListReq(1, lastItem);
        }
    }
}
