/*
 * Reacts to a broadcast whose extras carry function "order" and an ID by requesting that order's
 * detail from DataManager and waiting for the reply as an Observer. onReceive stores the context
 * and order ID, registers this receiver, then issues the request. update ignores replies for other
 * orders, shows a local notification when the detail has status 0 and state 0, 1 or 2, and then
 * unregisters. The notification opens BNActivity with a NewNotifyMessageRes of mode 2308, the same
 * mode the push handler uses for order notifications, so the activity can handle both alike.
 */
package com.RenreTia.Ride.Receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.Observable;
import java.util.Observer;

public class WorkTime extends BroadcastReceiver implements Observer {
    /**
     * Holds this receiver once onReceive runs, so update can unregister exactly the instance that
     * registered.
     */
    private WorkTime workTime = null;
    private Context context = null;
    /**
     * The order whose detail is awaited; update compares each reply against it.
     */
    private String orderID = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no extras carries no function, so nothing is registered or requested.
        if (intent.getExtras() == null) {
            return;
        }
        workTime = this;
        this.context = context;

        Bundle bundle = intent.getExtras();
        if (bundle.getString("function") != null) {
            switch (bundle.getString("function")) {
                case "order":
                    orderID = bundle.getString("ID");
                    // Registering before the request means a reply published while
                    // updateOrderDetailData runs still reaches update.
                    DataManager.getInstance().addObserver(this);
                    doOrderDetail(orderID);
                    break;
            }
        }
    }

    /**
     * Any exception while building or sending the request is printed and swallowed, so onReceive
     * returns normally.
     */
    private void doOrderDetail(String orderID) {
        try {
            OrderDetailReq orderDetailReq = new OrderDetailReq();
            orderDetailReq.orderID = orderID;
            DataManager.getInstance().updateOrderDetailData(orderDetailReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof OrderDetailRes) {
            OrderDetailRes res = (OrderDetailRes)arg;
            // Details for another order are ignored and leave this receiver registered.
            if (res.results != null && orderID != null && !orderID.equals(res.results.orderID)) {
                return;
            }
            if (res.status == 0) {
                if (res.results.state == 0 || res.results.state == 1 || res.results.state == 2) {
                    showOrderNotify(res);
                }
            }
            if (workTime != null) {
                DataManager.getInstance().deleteObserver(workTime);
            }
        }
    }

    private void showOrderNotify(OrderDetailRes res) {
        // Without a context stored by onReceive, no notification can be built.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, BNActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NewNotifyMessageRes Notify_res = new NewNotifyMessageRes();
        Notify_res.mode = 2308;
        Notify_res.orderID = res.results.orderID;

        Bundle bundle = new Bundle();
        bundle.putSerializable("NOTI_MSG", Notify_res);
        intent.putExtras(bundle);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The request code comes from the current time in milliseconds, so each notification gets
        // its own PendingIntent instead of FLAG_UPDATE_CURRENT overwriting the extras of an
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String content = "您的訂單尚未確定司機";
        // State 2 selects the second text; states 0 and 1 keep the default.
        if (res.results.state == 2) {
            content = "您的訂單將於30分鐘後抵達預定時間";
        }

        // Posted on the "Notice" channel that JumpView creates, like the push notifications.
        Notification notification = new NotificationCompat.Builder(context, "Notice")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_renretia))
                .setSmallIcon(R.drawable.ic_renretia)
                .setContentTitle("叫車通知")
                .setContentText(content)
                .setTicker(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX).build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tagged by order ID with id 0, so a later notification for the same order replaces the
        // earlier one.
        notificationManager.notify(res.results.orderID,0,notification);
    }
}
