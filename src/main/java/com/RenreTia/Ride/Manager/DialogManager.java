/*
 * Keeps one general dialog and one loading dialog at a time, each built from a layout inside a
 * transparent window with no title. The message variants first dismiss what is showing. They then
 * return their buttons so callers can replace the default listeners, which only close the dialog.
 * askLocation checks high-accuracy location settings through Play services. When the user can fix
 * them, it starts the system resolution screen, whose result returns to the activity under
 * Reference.REQUEST_ASK_LOCATION.
 */
package com.RenreTia.Ride.Manager;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.drawable.AnimationDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.RenreTia.Ride.Adapter.ListDialogAdapter;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

public class DialogManager {
    private static DialogManager instance = new DialogManager();
    /**
     * The two kinds are tracked separately so that cancelLoading and cancelDialog each close only
     * their own dialog; each new show overwrites the reference.
     */
    private AlertDialog loadingDialog = null;
    private AlertDialog dialog = null;

    public static DialogManager getInstance() {
        if(instance==null)
        	instance = new DialogManager();
        return instance;
    }

    private DialogManager() {

    }

    /**
     * Returns a dialog that is already showing. Callers set their content view afterwards, because
     * AlertDialog installs its own layout during show and would otherwise override it.
     */
    public  AlertDialog createDialog(Context context)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        return dialog;
    }

    public TextView showMessage(Activity parent, String message){
        return showMessage(parent,message,true);
    }

    /**
     * isPercel decides both whether back or outside taps close the dialog and whether the cancel
     * controls are visible. With false, only the OK button can close it. A listener the caller
     * sets on the returned button replaces the default close, so it must dismiss the dialog
     * itself.
     */
    public TextView showMessage(final Activity parent, String message, Boolean isPercel){
        // Closes any loading or earlier message dialog so that only this one is on screen.
        dismissAll();
        dialog = createDialog(parent);
        dialog.setCancelable(isPercel);
        View view = View.inflate(parent,R.layout.dialog_message, null);
        dialog.setContentView(view);
        view.findViewById(R.id.img_cancel).setOnClickListener(((view2)->{cancelDialog();}));

        TextView tv_content = view.findViewById(R.id.tv_message);
        tv_content.setText(message);
        if(!isPercel){
            view.findViewById(R.id.img_cancel).setVisibility(View.GONE);
            view.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
        }
        view.findViewById(R.id.tv_cancel).setOnClickListener((view2)->{cancelDialog();});
        TextView tv_ok = view.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener((view2)->{cancelDialog();});
        return tv_ok;
    }

    /**
     * Returns OK under key 0 and cancel under key 1, and both close the dialog until the caller
     * replaces their listeners.
     */
    public SparseArray<TextView> showMessageListener(final Activity parent, String message){
        dismissAll();
        dialog = createDialog(parent);
        View view = View.inflate(parent,R.layout.dialog_message, null);
        dialog.setContentView(view);
        view.findViewById(R.id.img_cancel).setVisibility(View.GONE);

        TextView tv_content = view.findViewById(R.id.tv_message);
        TextView tv_ok = view.findViewById(R.id.tv_ok);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_content.setText(message);
        tv_ok.setOnClickListener((view2)->{cancelDialog();});
        tv_cancel.setOnClickListener((view2)->{cancelDialog();});

        SparseArray<TextView> array = new SparseArray<TextView>();
        array.put(0,tv_ok);
        array.put(1,tv_cancel);
        return array;
    }

    public ListView showList(Activity parent, String[] words){
        // Unlike the message variants, only the previous general dialog is closed, and a loading
        // dialog stays visible.
        cancelDialog();
        dialog = createDialog(parent);
        View view = View.inflate(parent,R.layout.listview, null);
        dialog.setContentView(view);
        ListView lv = (ListView) view.findViewById(R.id.listview);
        ListDialogAdapter adapter = new ListDialogAdapter(parent,words);
        lv.setAdapter(adapter);
        // Any item click closes the list. An item listener the caller sets on the returned
        // ListView replaces this one.
        lv.setOnItemClickListener((parent1, view1, position, id) -> {
            dialog.dismiss();
        });
        return lv;
    }

    public  void showLoading(final Activity parent) {
        // Nothing is shown for an activity that is finishing.
        if(parent.isFinishing())
            return;

        cancelLoading();
        loadingDialog = createDialog(parent);
        View view = View.inflate(parent, R.layout.dialog_loading, null);
        // Tapping anywhere on the loading view cancels it.
        view.setOnClickListener(((v -> cancelLoading())));
        ImageView img = (ImageView) view.findViewById(R.id.img_load);
        // The image's background must be an AnimationDrawable, or this cast fails.
        AnimationDrawable animationDrawable = (AnimationDrawable) img.getBackground();

        animationDrawable.start();


        loadingDialog.setContentView(view);
    }



    public  void cancelLoading() {
        if (loadingDialog!=null)
            loadingDialog.cancel();
    }

    public void askLocation(AppCompatActivity parent) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(parent);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // Success does nothing. SETTINGS_CHANGE_UNAVAILABLE and any other status code are ignored,
        // and only RESOLUTION_REQUIRED opens the resolution screen.
        task.addOnCompleteListener(task1 -> {
            try {
                LocationSettingsResponse response = task1.getResult(ApiException.class);
            }catch(ApiException exception) {
                switch(exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: //unable to change the settings can't do dialog to pop up
                        //do nothing
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try{
                            ResolvableApiException resolvableApiException = (ResolvableApiException)exception;
                            resolvableApiException.startResolutionForResult(parent, Reference.REQUEST_ASK_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    public Boolean isShow(){
        // Reports only the general dialog, and gives false before one has ever been created.
        if (dialog == null)
            return false;
        return dialog.isShowing();
    }

    public  void cancelDialog() {
        if (dialog!=null)
            dialog.dismiss();
    }

    public  void dismissAll()
    {
        if(loadingDialog!=null)
            loadingDialog.dismiss();
        if(dialog!=null)
            dialog.dismiss();
    }
}
