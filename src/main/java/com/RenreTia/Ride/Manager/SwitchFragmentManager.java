/*
 * Static navigation helpers. Most of them first close any open BNContentActivity and switch
 * BNActivity's control bar to a tab index, then open the target screen. Fragment screens are
 * opened as BNContentActivity with the caller's bundle nested under the "Bundle" extra and a
 * "FragmentType" entry added to that bundle in place. They are started for result from BNActivity
 * with request code 0, and the activity argument serves only as the Intent context. Full
 * activities are started from the given activity with the bundle's entries copied straight into
 * the intent extras.
 */
package com.RenreTia.Ride.Manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Activity.PocketMapActivity;
import com.RenreTia.Ride.Activity.TripMapActivity;
import com.RenreTia.Ride.Tools.BNFragmentEnum;

public class SwitchFragmentManager
{
    /**
     * Each step is skipped when its activity is not available, so with neither one open this does
     * nothing.
     */
    public static void adapterFragment(int targetPage)
    {
        if(BNContentActivity.getActivity() != null)
            BNContentActivity.getActivity().closeActivity();
    
        if(BNActivity.getActivity() != null)
            ControlBarManager.getInstance(BNActivity.getActivity()).changeToNewFragment(targetPage);
    }
    
    public static void changeToPersonalInfoFragment(Activity activity, Bundle fragmentBundle)
    {
        adapterFragment(3);
    
        fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoFragment);
        Intent intent = new Intent(activity, BNContentActivity.class);
        intent.putExtra("Bundle", fragmentBundle);
        // Needs BNActivity.getActivity() to return an activity, because the result is delivered to
        // BNActivity and not to the caller.
        BNActivity.getActivity().startActivityForResult(intent, 0);
    }
    
    public static void changeToChatRoomFragment(Activity activity, Bundle fragmentBundle, Integer roomType)
    {
        // roomType 2 selects tab 0 and any other value selects tab 2. For example, 7 gives tab 2
        // and ChatRoomGroupFragment. roomType must not be null, because comparing it unboxes the
        // value.
        adapterFragment((roomType == 2) ? 0 : 2);
        
        // Values outside 1, 2, 3, 7, 8 and 9 add no FragmentType, so the bundle keeps whatever it
        // already held.
        if(roomType == 1)
            fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomFragment);
        else if(roomType == 2)
            fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomSaveFragment);
        else if(roomType == 3)
            fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomOrderFragment);
        else if(roomType == 7 || roomType == 8 || roomType == 9)
            fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomGroupFragment);
        
        Intent intent = new Intent(activity, BNContentActivity.class);
        intent.putExtra("Bundle", fragmentBundle);
        BNActivity.getActivity().startActivityForResult(intent, 0);
    }
    
    public static void changeToFriendCueSubFragment(Activity activity, Bundle fragmentBundle)
    {
        adapterFragment(1);
    
        fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.FriendCueSubFragment);
        Intent intent = new Intent(activity, BNContentActivity.class);
        intent.putExtra("Bundle", fragmentBundle);
        BNActivity.getActivity().startActivityForResult(intent, 0);
    }
    
    public static void changeToOrderDetailFragment(Activity activity, Bundle fragmentBundle)
    {
        adapterFragment(0);
        
        fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.OrderDetailFragment);
        Intent intent = new Intent(activity, BNContentActivity.class);
        intent.putExtra("Bundle", fragmentBundle);
        BNActivity.getActivity().startActivityForResult(intent, 0);
    }
    
    public static void changeToOrderCallDriverListFragment(Activity activity, Bundle fragmentBundle)
    {
        adapterFragment(0);
        
        fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.OrderCallDriverListFragment);
        Intent intent = new Intent(activity, BNContentActivity.class);
        intent.putExtra("Bundle", fragmentBundle);
        BNActivity.getActivity().startActivityForResult(intent, 0);
    }
    
    public static void changeToOrderHitchhikeDetailFragment(Activity activity, Bundle fragmentBundle)
    {
        adapterFragment(0);
        
        fragmentBundle.putSerializable("FragmentType", BNFragmentEnum.OrderHitchhikeDetailFragment);
        Intent intent = new Intent(activity, BNContentActivity.class);
        intent.putExtra("Bundle", fragmentBundle);
        BNActivity.getActivity().startActivityForResult(intent, 0);
    }
    
    /**
     * Tabs and the content screen are left as they are. FLAG_ACTIVITY_NEW_TASK is set, and the
     * extras are flattened into the intent instead of nested under "Bundle".
     */
    public static void changeToCallingActivity(Activity activity, Bundle fragmentBundle)
    {
        Intent intent = new Intent(activity, CallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(fragmentBundle);
        activity.startActivity(intent);
    }
    
    public static void changeToTripMapActivity(Activity activity, Bundle fragmentBundle)
    {
        adapterFragment(0);
        
        // Started from the given activity without a request code, so no result returns to
        // BNActivity.
        Intent intent = new Intent(activity, TripMapActivity.class);
        intent.putExtras(fragmentBundle);
        activity.startActivity(intent);
    }
    
    public static void changeToPocketMapActivity(Activity activity, Bundle fragmentBundle)
    {
        adapterFragment(1);
        
        // Same pattern as the trip map, but tab 1 is selected first.
        Intent intent = new Intent(activity, PocketMapActivity.class);
        intent.putExtras(fragmentBundle);
        activity.startActivity(intent);
    }
}
