/*
 * Handles Firebase Cloud Messaging events. New tokens are sent to the server through DataManager
 * when the user is logged in. Each data message is parsed from its "result" JSON into a
 * NewNotifyMessageRes and dispatched by its mode number. Depending on the mode range and on
 * whether the message's room ID matches DataManager's current notify ID, the handler refreshes
 * chat lists, unread counts, messages or order details through DataManager's update methods,
 * notifies DataManager observers, starts BNActivity for a call, or posts a notification.
 * sendNotification makes tapping bring BNActivity forward with the message attached, and its tag
 * choice lets some repeated messages replace each other.
 */
package com.RenreTia.Ride.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageReq;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListReq;
import com.RenreTia.Ride.DataType.FCMTokenUpdate.FCMTokenUpdateReq;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatList.PassengerOrderChatListReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread.PassengerOrderChatroomUnreadReq;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Method.logE("onNewToken", s);
        // A token that arrives while logged out is only logged; this handler does not send it
        // anywhere.
        if (DataManager.getInstance().getSP().getIsLogin()) {
            doFCMTokenUpdate(s);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Wraps the default handler for every thread in the process once this service is
        // created.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Each creation of the service wraps whatever default handler is installed at that moment.
        // The wrapper builds a JSON object from the exception and then forwards to the previous
        // handler, so the usual crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("FirebaseException", e.toString());
            }catch (Exception ignored) {}
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String fireBaseMessage= data.get("result");
        Method.logE("FCM result", fireBaseMessage);
        // A missing "result" entry makes Gson return null, and the message is dropped at the check
        // below.
        NewNotifyMessageRes res = new Gson().fromJson(data.get("result"), NewNotifyMessageRes.class);
        if (res == null) {
            return;
        }
        //時間驗證
        res.sendTime = message.getSentTime();
        // Title and body are filled only from a notification payload; data-only messages keep
        // whatever the parsed JSON held.
        if (message.getNotification() != null) {
            res.title = message.getNotification().getTitle();
            res.body = message.getNotification().getBody();
        }
        if (res.mode == 2001) {
            sendNotification(res);
        }
        else if (res.mode == 2002) {
            sendNotification(res);
        }
        else if (res.mode >= 2101 && res.mode <= 2151) {
            // 聊天室相關
            if (res.mode == 2102) {
                DataManager.getInstance().notifyChanged(res);
            }
            else if (res.mode == 2103) {
                if (!res.roomID.equals(DataManager.getInstance().getNotifyID())) {
                    doGetChatList();
                }
                DataManager.getInstance().notifyChanged(res);
                //通知
                sendNotification(res);
            }
            else if (res.mode == 2105) {
                // In mode 2105 the badge, the passenger order chat list and the notification all
                // depend on the room not being the current one, while observers are notified
                // either way.
                if (!res.roomID.equals(DataManager.getInstance().getNotifyID())) {
                    doUserNotifyUnReadNum();
                    doGetPassengerOrderChatList();
                    //通知
                    sendNotification(res);
                }
                DataManager.getInstance().notifyChanged(res);
            }
            else if (res.mode == 2106) {
                // Mode 2106 either posts a notification for another room or notifies observers for
                // the current room, never both.
                if (!res.roomID.equals(DataManager.getInstance().getNotifyID())) {
                    sendNotification(res);
                }
                else {
                    DataManager.getInstance().notifyChanged(res);
                }
            }
            else if (res.mode == 2120) {
                // RTCstatus 1 opens BNActivity with the call details and isHost false.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service context. Any other status is only passed to observers.
                if (res.RTCstatus == 1) {
                    DataManager.getInstance().setUserInfoSharedPreferences(MyFirebaseMessagingService.this);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("NOTI_MSG", res);
                    bundle.putBoolean("isVideo", res.isVideo);
                    bundle.putInt("roomType", res.roomType);
                    bundle.putString("roomID", res.roomID);
                    bundle.putString("name", res.name);
                    bundle.putString("photo", res.photo);
                    bundle.putBoolean("isHost", false);
                    Intent intent1 = new Intent(this, BNActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtras(bundle);
                    startActivity(intent1);
                }
                else {
                    DataManager.getInstance().notifyChanged(res);
                }
            }
            else if (res.mode == 2101 || res.mode == 2151) {
                // getNotifyID is compared both with room IDs and with names such as
                // "OrderDetailFragment". For example, roomType 3 with notify ID "MapModeActivity"
                // refreshes the order's unread count, and roomType 2 with "CallCarSaveFragment"
                // refreshes the passenger order chat list instead of the general chat list.
                if (!res.roomID.equals(DataManager.getInstance().getNotifyID())) {
                    if ((res.roomType == 2 || res.roomType == 3) && DataManager.getInstance().getNotifyID().equals("OrderDetailFragment")) {
                        doPassengerOrderChatroomUnread(res.orderID);
                    }
                    else if (res.roomType == 3 && DataManager.getInstance().getNotifyID().equals("MapModeActivity")) {
                        doPassengerOrderChatroomUnread(res.orderID);
                    }
                    //聊天清單
                    if (res.roomType == 2 && DataManager.getInstance().getNotifyID().equals("CallCarSaveFragment")) {
                        doPassengerOrderChatList();
                    }
                    else {
                        doGetChatList();
                    }
                    doUserNotifyUnReadNum();
                    doGetChatRoomUnReadTotal();
                    //刷新聊天室
                    doChatroomMessage(res.roomID, res.roomType);
                    //通知
                    if (res.mode == 2101) {
                        if (res.roomType != 7) {
                            if (!res.block) {
                                sendNotification(res);
                            }
                        }
                        else {
                            if (!res.block) {
                                sendNotification(res);
                            }
                            else if (!res.tagBlock) {
                                sendNotification(res);
                            }
                        }
                    }
                }
                else {
                    DataManager.getInstance().notifyChanged(res);
                }
            }
        }
        else if (res.mode >= 2201 && res.mode <= 2207) {
            //房間相關
            doUserNotifyUnReadNum();
            DataManager.getInstance().notifyChanged(res);
            // The notification is skipped when the triggering user is the logged-in user, so the
            // user's own room actions do not alert them.
            if (!res.triggerID.equals(DataManager.getInstance().getSP().getUserID())) {
                sendNotification(res);
            }
        }
        else if (res.mode >= 2301 && res.mode <= 2322) {
            //司特相關
            doOrderDetail(res.orderID);//叫車情形 ex.起點終點
            if (res.mode == 2304) {
                sendNotification(res);
            }
            else if (res.mode == 2305) {
                sendNotification(res);
            }
            else if (res.mode == 2308) {
                sendNotification(res);
                // One hour is 3,600,000 ms. A message sent 90 minutes ago gives 5,400,000, so the
                // refresh is skipped but the notification above was still posted.
                if (Calendar.getInstance().getTimeInMillis() - res.sendTime < 1 * 60 * 60 * 1000) {
                    doOrderRequestRefresh(res.orderID);
                }
            }
            else if (res.mode == 2309) {
                // Stale 2309 and 2311 messages are dropped entirely, with neither notification nor
                // observer update.
                if (Calendar.getInstance().getTimeInMillis() - res.sendTime < 1 * 60 * 60 * 1000) {
                    sendNotification(res);
                    DataManager.getInstance().notifyChanged(res);
                }
            }
            else if (res.mode == 2311) {
                if (Calendar.getInstance().getTimeInMillis() - res.sendTime < 1 * 60 * 60 * 1000) {
                    sendNotification(res);
                }
            }
            else if (res.mode >= 2314 && res.mode <= 2322) {
                // Every mode from 2314 to 2322 notifies. 2314 also refreshes the badge count, and
                // 2318 is also passed to observers.
                sendNotification(res);
                if (res.mode == 2314) {
                    doUserNotifyUnReadNum();
                }
                else if (res.mode == 2318) {
                    DataManager.getInstance().notifyChanged(res);
                }
            }
        }
    }
    private void doChatroomMessage(String roomID, int type) {
        ChatroomMessageReq req = new ChatroomMessageReq();
        req.roomID = roomID;
        req.mode = 0;
        req.limit = 100;
        // Room type 7 is requested as type 1; the request uses mode 0 and a limit of 100 messages.
        req.type = (type == 7) ? 1 : type;
        DataManager.getInstance().updateChatRoomMessageData(req);
    }

    //通知Badge
    private void doUserNotifyUnReadNum() {
        DataManager.getInstance().updateUserNotifyUnReadNumData();
    }
    private void doGetChatRoomUnReadTotal() {
        DataManager.getInstance().updateGetChatRoomUnReadTotalReqListData();
    }
    private void doGetPassengerOrderChatList() {
        // Requests the passenger order chat list from the start, with an empty lastOrderID, and a
        // limit of 999.
        PassengerOrderChatListReq req = new PassengerOrderChatListReq();
        req.lastOrderID = "";
        req.limit = 999;
        DataManager.getInstance().updatePassengerOrderChatListData(req);
    }
    private void doGetChatList() {
        GetChatListReq req = new GetChatListReq();
        req.mode = 0;
        DataManager.getInstance().updateGetChatListData(req);
    }
    private void doPassengerOrderChatroomUnread(String orderID) {
        PassengerOrderChatroomUnreadReq req = new PassengerOrderChatroomUnreadReq();
        req.orderID = orderID;
        DataManager.getInstance().updatePassengerOrderChatroomUnreadData(req);
    }
    private void doPassengerOrderChatList() {
        PassengerOrderChatListReq req = new PassengerOrderChatListReq();
        req.lastOrderID = "";
        req.limit = 999;
        DataManager.getInstance().updatePassengerOrderChatListData(req);
    }
    private void doOrderDetail(String orderID) {
        OrderDetailReq req = new OrderDetailReq();
        req.orderID = orderID;
        DataManager.getInstance().updateOrderDetailData(req);
    }
    private void doOrderRequestRefresh(String orderID) {
        OrderRequestRefreshReq req = new OrderRequestRefreshReq();
        req.orderID = orderID;
        // locationUpdate is set on this refresh, which is only sent for fresh 2308 messages.
        req.locationUpdate = true;
        DataManager.getInstance().updateOrderRequestRefreshData(req);
    }
    private void doFCMTokenUpdate(String fcmToken) {
        FCMTokenUpdateReq req = new FCMTokenUpdateReq();
        req.fcmtoken = fcmToken;
        DataManager.getInstance().updateFCMTokenUpdateData(req);
    }

    private void sendNotification(NewNotifyMessageRes res) {
        // Uses the title and body taken from the notification payload, if there was one.
        String body = res.body;
        sendNotification(res, res.title, body);
    }
    private void sendNotification(NewNotifyMessageRes res, String title, String content) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("NOTI_MSG", res);
        Intent intent = new Intent(this, BNActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // A time-based request code keeps each notification's PendingIntent and its attached
        // message separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(this, "Notice")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_renretia))
                .setSmallIcon(R.drawable.ic_renretia)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)//提示文字
                .setVibrate(new long[]{0, 150, 75, 150})
                .setDefaults(NotificationCompat.DEFAULT_SOUND) // 設置預設聲音
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())//設置顯示時間
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The tag decides replacement. A 2001 or 2002 message gets a timestamp tag, so each
            // one stays separate. A chat message gets roomType concatenated with roomID, such as
            // "3abc", so newer messages in the same room replace the last one. Room and order
            // modes are tagged by mode alone, so a newer message of the same mode replaces the
            // older one even for a different order.
            if (res.mode == 2001 || res.mode == 2002) {
                notificationManager.notify(System.currentTimeMillis() + "", 0, notificationBuilder.build());
            }
            else if (res.mode >= 2101 && res.mode <= 2151) {
                //聊天訊息
                notificationManager.notify(res.roomType + res.roomID, 0, notificationBuilder.build());
            }
            else if (res.mode >= 2201 && res.mode <= 2202) {
                //房間更新
                notificationManager.notify(res.mode + "", 0, notificationBuilder.build());
            }
            else if (res.mode >= 2203 && res.mode <= 2207) {
                notificationManager.notify(res.mode + "", 0, notificationBuilder.build());
            }
            else if (res.mode >= 2301 && res.mode <= 2322) {
                //訂單更新
                notificationManager.notify(res.mode + "", 0, notificationBuilder.build());
            }
        }
    }
}
