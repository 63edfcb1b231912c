/*
 * Keeps app-wide state in one lazily created object and serves as the single route between the
 * server API, a local SQLite cache and the screens. A screen calls an updateXxx method. That
 * method posts or gets JSON with the shared OkHttp client, and its callback parses the reply with
 * Gson. The callback may then write the reply to the api, chat, stationBus or routeBus tables, and
 * finally hands the object to every registered java.util.Observable observer through
 * notifyChanged. The getXxx cache readers replay a stored reply through the same notifyChanged
 * path, so observers handle cached and fresh data alike. Preferences and database both need a
 * Context, taken from BNActivity.getActivity(), so initDataStore or a live activity must come
 * before any cache or preference call.
 */
package com.RenreTia.Ride.Manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendReq;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendReq;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate.ChatRoomCreateReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate.ChatRoomCreateRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomHiddenRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomMessageWithdrawRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.ChatRoomMsgSearchReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.ChatRoomMsgSearchRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople.ChatWithPeopleReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople.ChatWithPeopleRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.Tag;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomInviteReply.ChatroomInviteReplyReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomInviteReply.ChatroomInviteReplyRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMemberRemove.ChatroomMemberRemoveReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMemberRemove.ChatroomMemberRemoveRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageSendReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageSendRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit.ChatroomMessageTransitReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit.ChatroomMessageTransitRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomPhotoUpdate.ChatroomPhotoUpdateReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomPhotoUpdate.ChatroomPhotoUpdateRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTitleUpdate.ChatroomTitleUpdateReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTitleUpdate.ChatroomTitleUpdateRes;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListReq;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListRes;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatRoomUnReadTotal.GetChatRoomUnReadTotalRes;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendReq;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendRes;
import com.RenreTia.Ride.DataType.CheckRelation.CheckRelationReq;
import com.RenreTia.Ride.DataType.CheckRelation.CheckRelationRes;
import com.RenreTia.Ride.DataType.DriverHeroList.DriverHeroListReq;
import com.RenreTia.Ride.DataType.DriverHeroList.DriverHeroListRes;
import com.RenreTia.Ride.DataType.FCMTokenUpdate.FCMTokenUpdateReq;
import com.RenreTia.Ride.DataType.FCMTokenUpdate.FCMTokenUpdateRes;
import com.RenreTia.Ride.DataType.Forgot.ForgotReq;
import com.RenreTia.Ride.DataType.Forgot.ForgotRes;
import com.RenreTia.Ride.DataType.FriendCue.CueEdit.CueEditReq;
import com.RenreTia.Ride.DataType.FriendCue.CueEdit.CueEditRes;
import com.RenreTia.Ride.DataType.FriendCue.CueHide.CueHideReq;
import com.RenreTia.Ride.DataType.FriendCue.CueHide.CueHideRes;
import com.RenreTia.Ride.DataType.FriendCue.CueLeaveMessage.CueLeaveMessageReq;
import com.RenreTia.Ride.DataType.FriendCue.CueLeaveMessage.CueLeaveMessageRes;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListReq;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListRes;
import com.RenreTia.Ride.DataType.FriendCue.CueMessageDel.CueMessageDelReq;
import com.RenreTia.Ride.DataType.FriendCue.CueMessageDel.CueMessageDelRes;
import com.RenreTia.Ride.DataType.FriendCue.CuePost.CuePostReq;
import com.RenreTia.Ride.DataType.FriendCue.CuePost.CuePostRes;
import com.RenreTia.Ride.DataType.FriendCue.CueSave.CueSaveReq;
import com.RenreTia.Ride.DataType.FriendCue.CueSave.CueSaveRes;
import com.RenreTia.Ride.DataType.FriendCue.CueSaveList.CueSaveListRes;
import com.RenreTia.Ride.DataType.FriendCue.CueSaveRemarks.CueSaveRemarksReq;
import com.RenreTia.Ride.DataType.FriendCue.CueSaveRemarks.CueSaveRemarksRes;
import com.RenreTia.Ride.DataType.FriendCue.DeleteCue.DeleteCueReq;
import com.RenreTia.Ride.DataType.FriendCue.DeleteCue.DeleteCueRes;
import com.RenreTia.Ride.DataType.FriendCue.LikeCue.LikeCueReq;
import com.RenreTia.Ride.DataType.FriendCue.LikeCue.LikeCueRes;
import com.RenreTia.Ride.DataType.FriendCue.LineBotHotelGet.LineBotHotelGetReq;
import com.RenreTia.Ride.DataType.FriendCue.LineBotHotelGet.LineBotHotelGetRes;
import com.RenreTia.Ride.DataType.FriendCue.LineBotRestaurantGet.LineBotRestaurantGetReq;
import com.RenreTia.Ride.DataType.FriendCue.LineBotRestaurantGet.LineBotRestaurantGetRes;
import com.RenreTia.Ride.DataType.FriendCue.LineBotTravelGet.LineBotTravelGetReq;
import com.RenreTia.Ride.DataType.FriendCue.LineBotTravelGet.LineBotTravelGetRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketDelete.PocketDeleteReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketDelete.PocketDeleteRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketEdit.PocketEditReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketEdit.PocketEditRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListOrderReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListOrderRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberEditReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberEditRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketPost.PocketPostReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketPost.PocketPostRes;
import com.RenreTia.Ride.DataType.FriendCue.TripDelete.TripDeleteReq;
import com.RenreTia.Ride.DataType.FriendCue.TripDelete.TripDeleteRes;
import com.RenreTia.Ride.DataType.FriendCue.TripEdit.TripEditReq;
import com.RenreTia.Ride.DataType.FriendCue.TripEdit.TripEditRes;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListReq;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListRes;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberEditReq;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberEditRes;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberReq;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberRes;
import com.RenreTia.Ride.DataType.FriendCue.TripPost.TripPostReq;
import com.RenreTia.Ride.DataType.FriendCue.TripPost.TripPostRes;
import com.RenreTia.Ride.DataType.GetCueMessage.GetCueMessageReq;
import com.RenreTia.Ride.DataType.GetCueMessage.GetCueMessageRes;
import com.RenreTia.Ride.DataType.GetGuestKey.GetGuestKeyRes;
import com.RenreTia.Ride.DataType.GetNotifycationInfo.UserNotifyListReq;
import com.RenreTia.Ride.DataType.GetNotifycationInfo.UserNotifyListRes;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoReq;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoRes;
import com.RenreTia.Ride.DataType.GetProfileSettingPage.GetProfileSettingPageRes;
import com.RenreTia.Ride.DataType.Grading.GradingReq;
import com.RenreTia.Ride.DataType.Grading.GradingRes;
import com.RenreTia.Ride.DataType.GuestRequest;
import com.RenreTia.Ride.DataType.LocationGet.LocationGetReq;
import com.RenreTia.Ride.DataType.LocationGet.LocationGetRes;
import com.RenreTia.Ride.DataType.Logout.LogoutRes;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetReq;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetRes;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelReq;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelRes;
import com.RenreTia.Ride.DataType.OrderClose.OrderCloseReq;
import com.RenreTia.Ride.DataType.OrderClose.OrderCloseRes;
import com.RenreTia.Ride.DataType.OrderCount.OrderCountRes;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailRes;
import com.RenreTia.Ride.DataType.OrderEdit.OrderEditReq;
import com.RenreTia.Ride.DataType.OrderEdit.OrderEditRes;
import com.RenreTia.Ride.DataType.OrderFavorite.OrderFavoriteReq;
import com.RenreTia.Ride.DataType.OrderFavorite.OrderFavoriteRes;
import com.RenreTia.Ride.DataType.OrderLeave.OrderLeaveReq;
import com.RenreTia.Ride.DataType.OrderLeave.OrderLeaveRes;
import com.RenreTia.Ride.DataType.OrderList.OrderListReq;
import com.RenreTia.Ride.DataType.OrderList.OrderListRes;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostReq;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostRes;
import com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList.OrderFavoriteListRes;
import com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList.OrderPostHistoryRes;
import com.RenreTia.Ride.DataType.OrderRemark.OrderRemarkReq;
import com.RenreTia.Ride.DataType.OrderRemark.OrderRemarkRes;
import com.RenreTia.Ride.DataType.OrderRequestDecide.OrderRequestDecideReq;
import com.RenreTia.Ride.DataType.OrderRequestDecide.OrderRequestDecideRes;
import com.RenreTia.Ride.DataType.OrderRequestDecideDriver.OrderRequestDecideDriverReq;
import com.RenreTia.Ride.DataType.OrderRequestDecideDriver.OrderRequestDecideDriverRes;
import com.RenreTia.Ride.DataType.OrderRequestDetail.OrderRequestDetailReq;
import com.RenreTia.Ride.DataType.OrderRequestDetail.OrderRequestDetailRes;
import com.RenreTia.Ride.DataType.OrderRequestDriverList.OrderRequestDriverListReq;
import com.RenreTia.Ride.DataType.OrderRequestDriverList.OrderRequestDriverListRes;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshReq;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshRes;
import com.RenreTia.Ride.DataType.OrderSubmit.OrderSubmitReq;
import com.RenreTia.Ride.DataType.OrderSubmit.OrderSubmitRes;
import com.RenreTia.Ride.DataType.OrderSubmitNearest.OrderSubmitNearestReq;
import com.RenreTia.Ride.DataType.OrderSubmitNearest.OrderSubmitNearestRes;
import com.RenreTia.Ride.DataType.OrderUserInvite.OrderUserInviteReq;
import com.RenreTia.Ride.DataType.OrderUserInvite.OrderUserInviteRes;
import com.RenreTia.Ride.DataType.OrderUserInviteList.OrderUserInviteListReq;
import com.RenreTia.Ride.DataType.OrderUserInviteList.OrderUserInviteListRes;
import com.RenreTia.Ride.DataType.OrderUserJoin.OrderUserJoinReq;
import com.RenreTia.Ride.DataType.OrderUserJoin.OrderUserJoinRes;
import com.RenreTia.Ride.DataType.OrderUserVerify.OrderUserVerifyReq;
import com.RenreTia.Ride.DataType.OrderUserVerify.OrderUserVerifyRes;
import com.RenreTia.Ride.DataType.PTXTicket.PTXTicketRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatInvite.PassengerOrderChatInviteReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatInvite.PassengerOrderChatInviteRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatInviteList.PassengerOrderChatInviteListReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatInviteList.PassengerOrderChatInviteListRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatList.PassengerOrderChatListReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatList.PassengerOrderChatListRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread.PassengerOrderChatroomUnreadReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread.PassengerOrderChatroomUnreadRes;
import com.RenreTia.Ride.DataType.PassengerOrderDoneList.PassengerOrderDoneListReq;
import com.RenreTia.Ride.DataType.PassengerOrderDoneList.PassengerOrderDoneListRes;
import com.RenreTia.Ride.DataType.PassengerOrderGetInto.PassengerOrderGetIntoReq;
import com.RenreTia.Ride.DataType.PassengerOrderGetInto.PassengerOrderGetIntoRes;
import com.RenreTia.Ride.DataType.PassengerOrderPostHistoryDel.PassengerOrderPostHistoryDelReq;
import com.RenreTia.Ride.DataType.PassengerOrderPostHistoryDel.PassengerOrderPostHistoryDelRes;
import com.RenreTia.Ride.DataType.PassengerOrderUserGrade.PassengerOrderUserGradeReq;
import com.RenreTia.Ride.DataType.PassengerOrderUserGrade.PassengerOrderUserGradeRes;
import com.RenreTia.Ride.DataType.PassengerProgressOrderList.PassengerProgressOrderListReq;
import com.RenreTia.Ride.DataType.PassengerProgressOrderList.PassengerProgressOrderListRes;
import com.RenreTia.Ride.DataType.RequestWithGuest;
import com.RenreTia.Ride.DataType.RouteBus.Route;
import com.RenreTia.Ride.DataType.RouteBus.RouteBusRes;
import com.RenreTia.Ride.DataType.RouteBusDetail.RouteBusDetailReq;
import com.RenreTia.Ride.DataType.RouteBusDetail.RouteBusDetailRes;
import com.RenreTia.Ride.DataType.RouteBusInfo.RouteBusInfoReq;
import com.RenreTia.Ride.DataType.RouteBusInfo.RouteBusInfoRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordReq;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateRes;
import com.RenreTia.Ride.DataType.SignIn.SignInReq;
import com.RenreTia.Ride.DataType.SignIn.SignInRes;
import com.RenreTia.Ride.DataType.SignUp.SignUpReq;
import com.RenreTia.Ride.DataType.SignUp.SignUpRes;
import com.RenreTia.Ride.DataType.SocialList.SocialListReq;
import com.RenreTia.Ride.DataType.SocialList.SocialListRes;
import com.RenreTia.Ride.DataType.SocialSearch.SocialSearchReq;
import com.RenreTia.Ride.DataType.SocialSearch.SocialSearchRes;
import com.RenreTia.Ride.DataType.SocialUserHide.SocialUserHideReq;
import com.RenreTia.Ride.DataType.SocialUserHide.SocialUserHideRes;
import com.RenreTia.Ride.DataType.SocialUserHideList.SocialUserHideListRes;
import com.RenreTia.Ride.DataType.SocialUserUnhide.SocialUserUnhideReq;
import com.RenreTia.Ride.DataType.SocialUserUnhide.SocialUserUnhideRes;
import com.RenreTia.Ride.DataType.StationBike.StationBikeReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationBus.StationBusRes;
import com.RenreTia.Ride.DataType.StationBus.StationBusResult;
import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoReq;
import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoRes;
import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.DataType.StationMetroInfo.StationMetroInfoReq;
import com.RenreTia.Ride.DataType.StationMetroInfo.StationMetroInfoRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateRes;
import com.RenreTia.Ride.DataType.StationRecordMultiUpdate.StationRecordMultiUpdateReq;
import com.RenreTia.Ride.DataType.StationRecordMultiUpdate.StationRecordMultiUpdateRes;
import com.RenreTia.Ride.DataType.StationTrain.StationTrainRes;
import com.RenreTia.Ride.DataType.SupplyInfo.SupplyInfoReq;
import com.RenreTia.Ride.DataType.SupplyInfo.SupplyInfoRes;
import com.RenreTia.Ride.DataType.TRARoute.TRARouteReq;
import com.RenreTia.Ride.DataType.TRARoute.TRARouteRes;
import com.RenreTia.Ride.DataType.TaxiBlock.TaxiBlockReq;
import com.RenreTia.Ride.DataType.TaxiBlock.TaxiBlockRes;
import com.RenreTia.Ride.DataType.TaxiBlockList.TaxiBlockListRes;
import com.RenreTia.Ride.DataType.Transport.Bike.BikePriceReq;
import com.RenreTia.Ride.DataType.Transport.Bike.BikePriceRes;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroPriceReq;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroPriceRes;
import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroReq;
import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroRes;
import com.RenreTia.Ride.DataType.Transport.Metro.StationMetroDetailReq;
import com.RenreTia.Ride.DataType.Transport.Metro.StationMetroDetailRes;
import com.RenreTia.Ride.DataType.Transport.ParkInfo.ParkInfoReq;
import com.RenreTia.Ride.DataType.Transport.ParkInfo.ParkInfoRes;
import com.RenreTia.Ride.DataType.Transport.ScenicSpotList.ScenicSpotListReq;
import com.RenreTia.Ride.DataType.Transport.ScenicSpotList.ScenicSpotListRes;
import com.RenreTia.Ride.DataType.UpdateInfo.UpdateInfoRes;
import com.RenreTia.Ride.DataType.UpdatePersonalInfo.UpdatePersonalInfoReq;
import com.RenreTia.Ride.DataType.UpdatePersonalInfo.UpdatePersonalInfoRes;
import com.RenreTia.Ride.DataType.UserAccountDelete.UserAccountDeleteReq;
import com.RenreTia.Ride.DataType.UserAccountDelete.UserAccountDeleteRes;
import com.RenreTia.Ride.DataType.UserAccountMerge.UserAccountMergeReq;
import com.RenreTia.Ride.DataType.UserAccountMerge.UserAccountMergeRes;
import com.RenreTia.Ride.DataType.UserAccountMergeData.UserAccountMergeDataRes;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockReq;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockRes;
import com.RenreTia.Ride.DataType.UserCommentList.UserCommentListReq;
import com.RenreTia.Ride.DataType.UserCommentList.UserCommentListRes;
import com.RenreTia.Ride.DataType.UserDetail.UserDetailReq;
import com.RenreTia.Ride.DataType.UserDetail.UserDetailRes;
import com.RenreTia.Ride.DataType.UserFavoriteDriver.UserFavoriteDriverReq;
import com.RenreTia.Ride.DataType.UserFavoriteDriver.UserFavoriteDriverRes;
import com.RenreTia.Ride.DataType.UserFavoriteDriverList.UserFavoriteDriverListReq;
import com.RenreTia.Ride.DataType.UserFavoriteDriverList.UserFavoriteDriverListRes;
import com.RenreTia.Ride.DataType.UserIgnore.UserIgnoreReq;
import com.RenreTia.Ride.DataType.UserIgnore.UserIgnoreRes;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditReq;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditRes;
import com.RenreTia.Ride.DataType.UserNotifyRead.UserNotifyReadReq;
import com.RenreTia.Ride.DataType.UserNotifyRead.UserNotifyReadRes;
import com.RenreTia.Ride.DataType.UserNotifyUnReadNum.UserNotifyUnReadNumReq;
import com.RenreTia.Ride.DataType.UserNotifyUnReadNum.UserNotifyUnReadNumRes;
import com.RenreTia.Ride.DataType.UserPhoneSignup.UserPhoneSignupReq;
import com.RenreTia.Ride.DataType.UserPhoneSignup.UserPhoneSignupRes;
import com.RenreTia.Ride.DataType.UserPhoneVerify.UserPhoneVerifyReq;
import com.RenreTia.Ride.DataType.UserPhoneVerify.UserPhoneVerifyRes;
import com.RenreTia.Ride.DataType.UserProfileTotal.UserProfileTotalReq;
import com.RenreTia.Ride.DataType.UserProfileTotal.UserProfileTotalRes;
import com.RenreTia.Ride.DataType.UserStatusUpdate.UserStatusUpdateReq;
import com.RenreTia.Ride.DataType.UserStatusUpdate.UserStatusUpdateRes;
import com.RenreTia.Ride.DataType.UserSysLang.UserSysLangReq;
import com.RenreTia.Ride.DataType.UserSysLang.UserSysLangRes;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockReq;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockRes;
import com.RenreTia.Ride.DataType.Verify.VerifyReq;
import com.RenreTia.Ride.DataType.Verify.VerifyRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AnimImageView;
import com.RenreTia.Ride.Tools.BNSQLiteHelper;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

// 單例 用來管理App全域資料
public class DataManager extends Observable {
    /**
     * The single object handed out by getInstance. It is created on the first request and kept for
     * the rest of the process.
     */
    private static DataManager instance;
    /**
     * Frame lists filled once by addFrameAnimation: this one gets six drawables and the next two
     * get eight each. All three stay null until that method runs, so read them only after
     * getFrameAnimation or addFrameAnimation.
     */
    public List<Integer> resourceIdList1;
    public List<Integer> resourceIdList2;
    public List<Integer> resourceIdList3;
    /**
     * Created only once a non-null Context reaches setSQLiteDatabase. Until then getSQLiteDatabase
     * returns null, and every reader here throws inside its try block and reports failure.
     */
    private BNSQLiteHelper dbHelper;
    /**
     * Static, unlike the other holders, so setContactPhone and getContactPhone work through the
     * class without an instance. It starts as an empty array rather than null, so readers can loop
     * over it before anything is set.
     */
    private static String[] contactPhone = new String[0];
    /**
     * Starts as an empty array, so getFriendList returns an empty array rather than null until
     * setFriendList replaces it.
     */
    private String[] friendList = new String[0];
    /**
     * Plain holders that other code sets and reads; no method in this class reads either of them.
     */
    private String notifyID;
    private String orderID;
    /**
     * Last location stored by the success listener in updateLocation; null until the provider has
     * delivered one.
     */
    private Location location;
    /**
     * Created on first use by addFrameAnimation, so getFrameAnimation never hands out null.
     */
    private AnimImageView frameAnim;
    /**
     * Built from a Context by setUserInfoSharedPreferences and null until then. checkVersion and
     * clearUserData test for null, while clearLocalData and getSP callers assume it exists.
     */
    private UserInfoSharedPreferences sharedPreferences;
    /**
     * One client serves every request, so all calls share its connection pool and dispatcher
     * queue. Connecting and reading may each take up to 60 seconds, while a write is cut off after
     * 10. Every response passes through LoggingInterceptor before any callback sees it.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(new LoggingInterceptor())
            .build();

    private DataManager() {         // 防止外部呼叫此建構子
    }

    /**
     * Lazily creates the object on the first call and returns that same object on every later
     * call. Every cache and network method relies on this, because they all share its client and
     * helpers.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Builds the preference wrapper at most once. A later call with another Context keeps the
     * first wrapper. A null Context leaves the field null, so a later call can still succeed.
     */
    public void setUserInfoSharedPreferences(Context context) {
        if (sharedPreferences == null && context != null) {
            sharedPreferences = new UserInfoSharedPreferences(context);
        }
    }

    /**
     * Tries to build the wrapper from the current activity when nothing has set it yet. It can
     * still return null when no activity is registered; getUserId and getLanguage catch the
     * resulting exception and fall back to defaults.
     */
    public UserInfoSharedPreferences getSP(){
        if (sharedPreferences == null) {
            setUserInfoSharedPreferences(getContext());
        }
        return sharedPreferences;
    }

    /**
     * The only source of Context in this class. It passes on whatever BNActivity.getActivity()
     * returns, and null when that is null. Network checks, location, account storage and lazy
     * creation of both stores return early or fail when this is null.
     */
    public Context getContext(){
        if (BNActivity.getActivity() != null) {
            return BNActivity.getActivity();
        } else {
            return null;
        }
    }

    /**
     * Call early with a live Context so both stores exist before any cache read or checkVersion
     * call. Both setters ignore later calls once their object exists, so calling this again is
     * harmless.
     */
    public void initDataStore(Context context){
        setUserInfoSharedPreferences(context);
        setSQLiteDatabase(context);
    }

    /**
     * setChanged must come right before notifyObservers: Observable only notifies while the
     * changed flag is set and clears it afterwards. The method is synchronized so two OkHttp
     * callbacks cannot interleave and let one flag serve both calls. Observers run on the calling
     * thread and every observer receives every object, so they must tell results apart by class.
     */
    public synchronized void notifyChanged(Object object) {
        setChanged();
        notifyObservers(object);
    }

    /**
     * Asks the fused location provider for the last known location. Returns at once without a
     * Context, because the provider client cannot be built without one.
     */
    public void updateLocation() {
        if (getContext() == null) return;
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        Method.logE("DataManager", "updateLocation");
        locationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        Method.logE("getLastLocation", location.getLatitude() + "," + location.getLongitude());
                        setLocation(location);
                        notifyChanged(location);
                    } else {
                        locationClient.flushLocations();
                    }
                });
    }

    // 檢查是否有網際網路
    public boolean isNetworkAvailable() {
        // Without a Context this reports no network, which turns every send guarded by it into a
        // silent no-op with no callback.
        if (getContext() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected. A network that
            // is still connecting counts as unavailable.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Makes sure the view and all three frame lists exist before handing the view out, so the
     * caller can use both straight away.
     */
    public AnimImageView getFrameAnimation() {
        addFrameAnimation();
        return frameAnim;
    }

    /**
     * Each part is created only while still null, so repeated calls cost little and never add
     * frames twice. Within each list the order of the add calls is the frame order, so reordering
     * them changes the animation.
     */
    public void addFrameAnimation() {
        if (frameAnim == null)
            frameAnim = new AnimImageView();

        if (resourceIdList1 == null) {
            resourceIdList1 = new ArrayList<Integer>();
            resourceIdList1.add(R.drawable.am11);
            resourceIdList1.add(R.drawable.am12);
            resourceIdList1.add(R.drawable.am13);
            resourceIdList1.add(R.drawable.am14);
            resourceIdList1.add(R.drawable.am15);
            resourceIdList1.add(R.drawable.am16);
        }

        if (resourceIdList2 == null) {
            resourceIdList2 = new ArrayList<Integer>();
            resourceIdList2.add(R.drawable.am21);
            resourceIdList2.add(R.drawable.am22);
            resourceIdList2.add(R.drawable.am23);
            resourceIdList2.add(R.drawable.am24);
            resourceIdList2.add(R.drawable.am25);
            resourceIdList2.add(R.drawable.am26);
            resourceIdList2.add(R.drawable.am27);
            resourceIdList2.add(R.drawable.am28);
        }

        if (resourceIdList3 == null) {
            resourceIdList3 = new ArrayList<Integer>();
            resourceIdList3.add(R.drawable.am31);
            resourceIdList3.add(R.drawable.am32);
            resourceIdList3.add(R.drawable.am33);
            resourceIdList3.add(R.drawable.am34);
            resourceIdList3.add(R.drawable.am35);
            resourceIdList3.add(R.drawable.am36);
            resourceIdList3.add(R.drawable.am37);
            resourceIdList3.add(R.drawable.am38);
        }
    }

    /**
     * Stores the caller's array reference as is, so later changes to that array show through
     * getContactPhone.
     */
    public static void setContactPhone(String[] contactPhone) {
        DataManager.contactPhone = contactPhone;
    }

    // 設定控制列slide狀態
    public void setControlBarSlide(boolean isSlide) {
        // Casts the Context to BNActivity because ControlBarManager.getInstance takes that type.
        // The call is skipped entirely when no activity is registered.
        if (getContext() != null) {
            ControlBarManager.getInstance((BNActivity) getContext()).setControlBarTouch(isSlide);
        }
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setFriendList(String[] friendList) {
        this.friendList = friendList;
    }

    /**
     * Writes both values into the private preference file named Account. Each putString runs
     * through its own edit and apply, so the two writes are queued as separate asynchronous saves
     * rather than one commit. Without an activity nothing is stored.
     */
    public void setAccount(String account, String password) {
        Context context = getContext();
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Account", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("Account", account).apply();
            sharedPreferences.edit().putString("Password", password).apply();
        }
    }

    public void setNotifyID(String notifyID) {
        this.notifyID = notifyID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    /**
     * Compares the stored app version with newVersion. On any difference the database is reset
     * before the new value is saved; for example stored 2.0 against new 2.1 clears the cache, and
     * a second call with 2.1 keeps it. Without a preference wrapper it does nothing, not even
     * save, so call it after initDataStore.
     */
    public void checkVersion(String newVersion) {
        if (sharedPreferences == null) return;
        String version = sharedPreferences.getVersion();
        if (!version.equals(newVersion))
            clearDatabase();
        sharedPreferences.setVersion(newVersion);
    }

    public static String[] getContactPhone() {
        return contactPhone;
    }

    public Location getLocation() {
        return location;
    }

    public String[] getFriendList() {
        return friendList;
    }

    /**
     * Reads back the pair written by setAccount. Each part falls back to an empty string when
     * missing, and both are empty when no activity is registered.
     */
    public Pair<String, String> getAccount() {
        Context context = getContext();
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Account", Context.MODE_PRIVATE);
            return Pair.create(sharedPreferences.getString("Account", ""), sharedPreferences.getString("Password", ""));
        } else {
            return Pair.create("", "");
        }
    }

    public String getNotifyID() {
        return notifyID;
    }

    public String getOrderID() {
        return orderID;
    }

    // 建立工作資料庫
    public void setSQLiteDatabase(Context context) {
        // Creates the helper once. Later calls keep it even when given a different Context, and a
        // null Context leaves it unset so a later call can retry.
        if (dbHelper == null && context != null) {
            dbHelper = new BNSQLiteHelper(context);
        }
    }
    // 回傳工作資料
    public SQLiteDatabase getSQLiteDatabase() {
        // Retries creating the helper from the current activity, then opens the writable database.
        // When neither an earlier call nor the current activity supplied a Context, it returns
        // null and the caller's query throws.
        setSQLiteDatabase(getContext());
        if (dbHelper != null) {
            return dbHelper.getWritableDatabase();
        } else {
            return null;
        }
    }

    /**
     * Local sign-out. Preferences are wiped first and the database reset second; only then are the
     * login flag and user id written, so those two values survive the wipe. The direct calls on
     * sharedPreferences need the wrapper to exist already.
     */
    public void clearLocalData() {
        clearUserData();
        clearDatabase();
        sharedPreferences.setIsLogin(false);
        sharedPreferences.setUserID("");
    }

    private void clearDatabase() {
        // The reset is delegated to the helper's onUpgrade on the writable database, with old and
        // new version both 1; which tables are affected is decided by BNSQLiteHelper. Without a
        // helper nothing is cleared.
        if (dbHelper != null) dbHelper.onUpgrade(dbHelper.getWritableDatabase(), 1, 1);
    }

    private void clearUserData() {
        if (sharedPreferences == null) return;
        sharedPreferences.clear();
    }

    // 嘗試取得本機端儲存的資料
    public <T> boolean getLocalData(Class<T> type) {
        // Shortcut that also replays a found reply to observers.
        return getLocalData(type, true);
    }

    /**
     * Looks up the api row keyed by the class's simple name, the same key httpGet and httpPost
     * write when isSave is true; for example GetChatListRes.class finds the row saved by
     * updateGetChatListData. With update false it only reports whether a row exists. With update
     * true, column 2 of the first row is parsed and broadcast. A null database, bad JSON or any
     * other error is logged and yields false.
     */
    public <T> boolean getLocalData(Class<T> type, boolean update) {
        try (Cursor cursor = getSQLiteDatabase()
                .rawQuery(String.format("SELECT * FROM api WHERE api LIKE '%s'", type.getSimpleName()), null)) {
            if (cursor.getCount() < 1)
                return false;
            if (update) {
                cursor.moveToFirst();
                notifyChanged(new Gson().fromJson(cursor.getString(2), type));
            }
            return true;
        } catch (Exception e) {
            Method.logE("getLocalData", e.toString());
        }
        return false;
    }

    public boolean getAPIRecord(String api, Class<?> type, boolean update) {
        // Same as getLocalData but with an explicit key. That suits rows not named after a class,
        // such as StationRecord20 written by updateStationRecordData. The key is bound as a
        // parameter; for ASCII letters, and with no % or _ in the key, LIKE matches it regardless
        // of case.
        try (Cursor cursor = getSQLiteDatabase().rawQuery("select * from api where api LIKE ?", new String[]{api})) {
            if (cursor.getCount() <= 0)
                return false;
            if (update) {
                cursor.moveToFirst();
                notifyChanged(new Gson().fromJson(cursor.getString(2), type));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 檢查本地是否已有公車站資料
    public boolean getStationBus(boolean update) {
        // Checks whether the bulk stationBus table holds any rows. COUNT(*) always yields exactly
        // one row, so moveToFirst succeeds even on an empty table and count is then 0.
        try (Cursor cursor = getSQLiteDatabase().rawQuery("SELECT COUNT(*) FROM stationBus", null)) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            if (count <= 0)
                return false;
            if (update) {
                // The broadcast object carries only status 0 and no results; it tells observers
                // the station data is present, while the rows themselves stay in the stationBus
                // table.
                StationBusRes stationBusRes = new StationBusRes();
                stationBusRes.status = 0;
                notifyChanged(stationBusRes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 檢查本地是否已有公車路線資料
    public boolean getRouteBus(boolean update) {
        // Same check against the routeBus table. An empty RouteBusRes with status 0 is broadcast
        // as the signal that the table is filled.
        try (Cursor cursor = getSQLiteDatabase().rawQuery("SELECT COUNT(*) FROM routeBus", null)) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            if (count <= 0)
                return false;
            if (update) {
                RouteBusRes routeBusRes = new RouteBusRes();
                routeBusRes.status = 0;
                notifyChanged(routeBusRes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replays the order list that updateOrderListData cached per region. The key appends the
     * region number, so region 3 reads the row OrderListRes3. A region never saved returns false
     * and notifies nobody.
     */
    public boolean getOrderList(int region) {
        try (Cursor cursor = getSQLiteDatabase()
                .rawQuery("SELECT * FROM api WHERE api LIKE 'OrderListRes" + region + "'", null)) {
            if (cursor.getCount() < 1)
                return false;
            cursor.moveToFirst();
            notifyChanged(new Gson().fromJson(cursor.getString(2), OrderListRes.class));
            return true;
        } catch (Exception e) {
            Method.logE("getOrderList", e.toString());
        }
        return false;
    }

    /**
     * The key is RouteRecordRes followed by type and then mode as plain digits, so type 1 with
     * mode 2 reads RouteRecordRes12, the row updateRouteRecordData wrote. type is set on the
     * parsed object the same way updateRouteRecordData does, so the replayed reply carries the
     * requested type.
     */
    public boolean getRouteRecord(int type, int mode) {
        try (Cursor cursor = getSQLiteDatabase()
                .rawQuery("SELECT * FROM api WHERE api LIKE 'RouteRecordRes" + type + mode + "'", null)) {
            if (cursor.getCount() < 1)
                return false;
            cursor.moveToFirst();
            RouteRecordRes routeRecordRes = new Gson().fromJson(cursor.getString(2), RouteRecordRes.class);
            routeRecordRes.type = type;
            notifyChanged(routeRecordRes);
            return true;
        } catch (Exception e) {
            Method.logE("getRouteRecord", e.toString());
        }
        return false;
    }

    /**
     * Replays the cached bike station reply. updateStationBikeData saves only mode 0 replies, so
     * mode is set to 0 to match. When no row exists nothing is broadcast and the caller gets no
     * sign of it.
     */
    public void getStationBike() {
        try (Cursor cursor = getSQLiteDatabase().rawQuery("SELECT * FROM api WHERE api LIKE 'StationBikeRes'", null)) {
            if (cursor.getCount() < 1)
                return;
            cursor.moveToFirst();
            StationBikeRes stationBikeRes = new Gson().fromJson(cursor.getString(2), StationBikeRes.class);
            stationBikeRes.mode = 0;
            notifyChanged(stationBikeRes);
        } catch (Exception e) {
            Method.logE("getStationBike", e.toString());
        }
    }

    // 通知本地儲存的聊天室訊息，並回傳該聊天室的 record 欄位
    public String getChatRoomMessage(String chatID) {
        // Column 1 of the chat row holds the cached message JSON and column 2 the record string
        // kept by updateMessageRecord. The message is broadcast before the record is returned. An
        // empty string means no row or an error, so a caller cannot tell that apart from a stored
        // empty record.
        try (Cursor cursor = getSQLiteDatabase()
                .rawQuery("SELECT * FROM chat WHERE chat_id LIKE ?", new String[]{chatID})) {
            if (cursor.getCount() < 1)
                return "";
            cursor.moveToFirst();
            ChatroomMessageRes chatroomMessageRes = new Gson().fromJson(cursor.getString(1), ChatroomMessageRes.class);
            String record = cursor.getString(2);
            notifyChanged(chatroomMessageRes);
            cursor.close();
            return record;
        } catch (Exception e) {
            Method.logE("getChatRoomMessage", e.toString());
        }
        return "";
    }

    public void saveStickerRecord(long timestamp, String stickerIndex) {
        try {
            // Rows carry the user id from the preferences, so each signed-in user keeps a separate
            // sticker history. Whether using a sticker again replaces its earlier row or adds
            // another depends on the sticker table's keys.
            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO sticker(userID, timestamp, stickerIndex) VALUES(?, ?, ?)",
                    new Object[]{getSP().getUserID(), timestamp, stickerIndex});
        } catch (Exception e) {
            Method.logE("saveStickerRecord", e.toString());
        }
    }

    // 依時間由新到舊取得使用過的貼圖
    public ArrayList<String> getStickerRecord() {
        // Returns sticker indexes newest first, because timestamp is sorted descending. It returns
        // null rather than an empty list when the user has no rows or the query fails, so callers
        // must check for null.
        try (Cursor cursor = getSQLiteDatabase()
                .rawQuery("SELECT stickerIndex FROM sticker WHERE userID LIKE ? ORDER BY timestamp DESC",
                        new String[]{getSP().getUserID()})) {
            if (!cursor.moveToFirst())
                return null;
            ArrayList<String> stickerList = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                stickerList.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
            return stickerList;
        } catch (Exception e) {
            Method.logE("getStickerRecord", e.toString());
        }
        return null;
    }

    public void saveMentionRecord(long timestamp, String tagID) {
        try {
            // Mention history, kept per user id like the sticker history; failures are only
            // logged.
            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO mention(userID, timestamp, tagID) VALUES(?, ?, ?)",
                    new Object[]{getSP().getUserID(), timestamp, tagID});
        } catch (Exception e) {
            Method.logE("saveMentionRecord", e.toString());
        }
    }

    public ArrayList<Tag> getMentionRecord() {
        // Unlike the sticker list this query has no ORDER BY, so rows come back in whatever order
        // SQLite yields. Each Tag carries its timestamp so callers can sort. Null again means no
        // rows or a failed query.
        try (Cursor cursor = getSQLiteDatabase()
                .rawQuery("SELECT tagID, timestamp FROM mention WHERE userID LIKE ?",
                        new String[]{getSP().getUserID()})) {
            if (!cursor.moveToFirst())
                return null;
            ArrayList<Tag> tagList = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Tag tag = new Tag();
                tag.tagID = cursor.getString(0);
                tag.timestamp = cursor.getLong(1);
                tagList.add(tag);
                cursor.moveToNext();
            }
            cursor.close();
            return tagList;
        } catch (Exception e) {
            Method.logE("getMentionRecord", e.toString());
        }
        return null;
    }

    public void updateMessageRecord(String record, String chatID) {
        try {
            // Changes only the record column and leaves the cached message JSON alone. With no row
            // for the room, nothing changes and no error is raised.
            getSQLiteDatabase().execSQL("UPDATE chat SET record = ? WHERE chat_id LIKE ?",
                    new Object[]{record, chatID});
        } catch (Exception e) {
            Method.logE("updateMessageRecord", e.toString());
        }
    }

    public void deleteChatRoomMessage(String chatID) {
        try {
            // Removes the room's row, which drops both its cached messages and its record.
            getSQLiteDatabase().execSQL("DELETE FROM chat WHERE chat_id LIKE ?", new Object[]{chatID});
        } catch (Exception e) {
            Method.logE("deleteChatRoomMessage", e.toString());
        }
    }

    // 呼叫 API
    // 必帶資料 api, methodType[String,Object], 返回resType(optional),
    //         isSave:是否須將回傳資料儲存至本地
    // POST & GET
    private <T> void httpGet(String api, Class<T> resType) { // 無須資料儲存
        // Shortcut that never caches the reply.
        httpGet(api, resType, false);
    }
    private <T> void httpGet(String api, Class<T> resType, boolean isSave) {
        // Sends only when isNetworkAvailable is true. Otherwise it returns without any callback,
        // so observers never hear about the call. The request is queued on OkHttp's dispatcher and
        // this method returns at once.
        if (isNetworkAvailable()) {
            Method.logE(api, "");
            Request.Builder builder = new Request.Builder().url(api);
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response){
                    // A null resType means the caller wants no result, so the reply is dropped
                    // without being parsed.
                    if (resType == null) return;
                    try {
                        // Reads the buffered copy that LoggingInterceptor put back into the
                        // response.
                        String json = response.body().string();
                        T result = new Gson().fromJson(json, resType);
                        // Caches only replies that extend BaseRespond and report status 0, keyed
                        // by the class's simple name, so an error reply never overwrites a good
                        // copy. The save comes before notifyChanged, so an observer that reads the
                        // cache sees the new data.
                        if (isSave && result instanceof BaseRespond && ((BaseRespond)result).status == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{resType.getSimpleName(), json});
                        }
                        // Runs on OkHttp's callback thread, so observers that touch views must
                        // move that work to the main thread themselves.
                        notifyChanged(result);
                    } catch (Exception e) {
                        // Bad JSON, a null body or a database error lands here. It is logged and
                        // no observer is notified.
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    // Timeouts and connection errors are only logged, so observers get no reply
                    // object at all.
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    private void httpPost(String api, Object methodType) { // 無返回值
        // Fire-and-forget: with no resType the reply is discarded unread. updateUserLoginCheckData
        // is the one shown caller.
        httpPost(api, methodType, null, false);
    }
    private <T> void httpPost(String api, Object methodType, Class<T> resType) { // 無須資料儲存
        httpPost(api, methodType, resType, false);
    }
    /**
     * Same flow as httpGet, except that the request object is turned into JSON by Gson and sent as
     * a UTF-8 JSON POST body. The outgoing JSON is logged before sending.
     */
    private <T> void httpPost(String api, Object methodType, Class<T> resType, boolean isSave) {
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(methodType);
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response){
                    if (resType == null) return;
                    try {
                        String json = response.body().string();
                        T result = new Gson().fromJson(json, resType);
                        if (isSave && result instanceof BaseRespond && ((BaseRespond)result).status == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{resType.getSimpleName(), json});
                        }
                        notifyChanged(result);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    /**
     * Reads the whole reply body to log it together with the elapsed time, then rebuilds the
     * response around a new body holding the same text and media type. The rebuild is needed
     * because string() consumes the body; without it the callbacks would have nothing left to
     * read.
     */
    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // t1 is taken before the call and t2 after headers arrive but before the body is read,
            // so the logged time leaves out the body download. Example: a difference of
            // 152,300,000 ns prints as 152.3ms.
            long t1 = System.nanoTime();
            Response response = chain.proceed(request);
            if (response.body() != null) {
                long t2 = System.nanoTime();
                MediaType mediaType = response.body().contentType();
                String json = response.body().string();
                Method.logE(response.request().url().toString(), String.format("%.1fms %s", (t2 - t1) / 1e6d, json));
                ResponseBody responseBody = ResponseBody.create(json, mediaType);
                return response.newBuilder().body(responseBody).build();
            }
            return chain.proceed(request);
        }
    }

    // 發送 API
    public void updateUpdatePersonalInfoData(UpdatePersonalInfoReq methodType) {
        // The senders from here on differ only in path, request and reply class. Each joins
        // Constants.getAPIBaseURL() with a path and goes through httpPost or httpGet, so none
        // returns a result and replies reach observers. A true fourth argument caches a successful
        // reply under the reply class's simple name for getLocalData.
        httpPost(Constants.getAPIBaseURL() + "UpdatePersonalInfo", methodType, UpdatePersonalInfoRes.class);
    }

    public void updateGetPersonalInfoData(GetPersonalInfoReq getPersonalInfoReq) {
        // Cached as GetPersonalInfoRes, so getLocalData(GetPersonalInfoRes.class) can replay it
        // when offline.
        httpPost(Constants.getAPIBaseURL() + "GetPersonalInfo", getPersonalInfoReq, GetPersonalInfoRes.class, true);
    }

    public void updateGetChatListData(GetChatListReq getChatListReq) {
        // Cached as GetChatListRes for getLocalData.
        httpPost(Constants.getAPIBaseURL() + "GetChatList", getChatListReq, GetChatListRes.class, true);
    }

    public void updateGetProfileSettingPageData() {
        // Sends a plain BaseRequest; no extra fields are set here.
        httpPost(Constants.getAPIBaseURL() + "GetProfileSettingPage", new BaseRequest(), GetProfileSettingPageRes.class);
    }

    public boolean updateLogoutData() {
        // Returns whether the request was queued, so the caller can react when there is no
        // network; the reply itself still arrives through observers. httpPost repeats the same
        // check, and the two can only disagree if connectivity changes in between.
        if (isNetworkAvailable()) {
            httpPost(Constants.getAPIBaseURL() + "user/logout", new BaseRequest(), LogoutRes.class);
            return true;
        } else {
            return false;
        }
    }

    public void updateUserNotifyUnReadNumData() {
        // The request is created fresh with its default values, and a successful reply is cached
        // as UserNotifyUnReadNumRes.
        httpPost(Constants.getAPIBaseURL() + "user/notify/unReadNum", new UserNotifyUnReadNumReq(), UserNotifyUnReadNumRes.class, true);
    }

    public void updateGetGuestKeyData() {
        // Sent as a GET with no body. The reply is broadcast but not cached.
        httpGet(Constants.getAPIBaseURL() + "GetGuestKey", GetGuestKeyRes.class);
    }

    public void updateSocialSearchData(SocialSearchReq socialSearchReq) {
        httpPost(Constants.getAPIBaseURL() + "social/search", socialSearchReq, SocialSearchRes.class);
    }

    public void updateCheckRelationData(CheckRelationReq checkRelationReq) {
        httpPost(Constants.getAPIBaseURL() + "CheckRelation", checkRelationReq, CheckRelationRes.class);
    }

    public void updateChatWithPeopleData(ChatWithPeopleReq chatWithPeopleReq) {
        httpPost(Constants.getAPIBaseURL() + "ChatWithPeople", chatWithPeopleReq, ChatWithPeopleRes.class);
    }

    public void updateChatRoomHiddenData(ChatRoomDeleteReq chatRoomDeleteReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/hidden", chatRoomDeleteReq, ChatRoomHiddenRes.class);
    }

    public void updateChatRoomDeleteData(ChatRoomDeleteReq chatRoomDeleteReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/delete", chatRoomDeleteReq, ChatRoomDeleteRes.class);
    }

    public void updateAddFriendData(AddFriendReq addFriendReq) {
        httpPost(Constants.getAPIBaseURL() + "social/user/befriend", addFriendReq, AddFriendRes.class);
    }

    public void updateCancelFriendData(CancelFriendReq cancelFriendReq) {
        httpPost(Constants.getAPIBaseURL() + "social/user/unfriend", cancelFriendReq, CancelFriendRes.class);
    }

    public void updateUserIgnoreData(UserIgnoreReq userIgnoreReq) {
        httpPost(Constants.getAPIBaseURL() + "social/user/ignore", userIgnoreReq, UserIgnoreRes.class);
    }

    public void updateSocialListFriendData(SocialListFriendReq socialListFriendReq) {
        // Cached as SocialListFriendRes.
        httpPost(Constants.getAPIBaseURL() + "social/list/friend", socialListFriendReq, SocialListFriendRes.class, true);
    }

    public void updateUserNotifyReadData(UserNotifyReadReq userNotifyReadReq) {
        httpPost(Constants.getAPIBaseURL() + "user/notify/read", userNotifyReadReq, UserNotifyReadRes.class);
    }

    public void updateNotificationSetData(NotificationSetReq notificationSetReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/notification/set", notificationSetReq, NotificationSetRes.class);
    }

    public void updateGradingData(GradingReq gradingReq) {
        httpPost(Constants.getAPIBaseURL() + "Grading", gradingReq, GradingRes.class);
    }

    public void updateSupplyInfoData(SupplyInfoReq supplyInfoReq) {
        httpPost(Constants.getAPIBaseURL() + "register/SupplyInfo", supplyInfoReq, SupplyInfoRes.class);
    }

    public void updateSignInData(SignInReq signInReq) {
        httpPost(Constants.getAPIBaseURL() + "register/SignIn", signInReq, SignInRes.class);
    }

    public void updateSignUpData(SignUpReq signUpReq) {
        httpPost(Constants.getAPIBaseURL() + "register/SignUp", signUpReq, SignUpRes.class);
    }

    public void updateForgotData(ForgotReq forgotReq) {
        httpPost(Constants.getAPIBaseURL() + "register/forgot", forgotReq, ForgotRes.class);
    }

    public void updateVerifyData(VerifyReq verifyReq) {
        httpPost(Constants.getAPIBaseURL() + "register/Verify", verifyReq, VerifyRes.class);
    }

    public void updateDeleteCueData(DeleteCueReq deleteCueReq) {
        httpPost(Constants.getAPIBaseURL() + "DeleteCue", deleteCueReq, DeleteCueRes.class);
    }

    public void updateCueLeaveMessageData(CueLeaveMessageReq cueLeaveMessageReq) {
        httpPost(Constants.getAPIBaseURL() + "CueLeaveMessage", cueLeaveMessageReq, CueLeaveMessageRes.class);
    }

    public void updateLikeCueData(LikeCueReq likeCueReq) {
        httpPost(Constants.getAPIBaseURL() + "LikeCue", likeCueReq, LikeCueRes.class);
    }

    public void updateGetCueMessageData(GetCueMessageReq getCueMessageReq) {
        httpPost(Constants.getAPIBaseURL() + "GetCueMessage", getCueMessageReq, GetCueMessageRes.class);
    }

    public void updateOrderUserInviteListData(OrderUserInviteListReq orderUserInviteListReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/user/invite/list", orderUserInviteListReq, OrderUserInviteListRes.class);
    }

    public void updateOrderUserJoinData(OrderUserJoinReq orderUserJoinReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/User/Join", orderUserJoinReq, OrderUserJoinRes.class);
    }

    public void updateOrderUserVerifyData(OrderUserVerifyReq orderUserVerifyReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/User/Verify", orderUserVerifyReq, OrderUserVerifyRes.class);
    }

    public void updateOrderSubmitData(OrderSubmitReq orderSubmitReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/submit", orderSubmitReq, OrderSubmitRes.class);
    }

    public void updateOrderPostData(OrderPostReq orderPostReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/post", orderPostReq, OrderPostRes.class);
    }

    public void updateOrderLeaveData(OrderLeaveReq orderLeaveReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/user/leave", orderLeaveReq, OrderLeaveRes.class);
    }

    public void updateOrderUserInviteData(OrderUserInviteReq orderUserInviteReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/User/Invite", orderUserInviteReq, OrderUserInviteRes.class);
    }

    public void updateOrderRequestDriverListData(OrderRequestDriverListReq orderRequestDriverListReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/request/driver/list", orderRequestDriverListReq, OrderRequestDriverListRes.class);
    }

    public void updateTaxiBlockListData() {
        httpPost(Constants.getAPIBaseURL() + "taxi/block/list", new BaseRequest(), TaxiBlockListRes.class);
    }

    public void updateOrderRequestDetailData(OrderRequestDetailReq orderRequestDetailReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Request/Detail", orderRequestDetailReq, OrderRequestDetailRes.class);
    }

    public void updatePassengerOrderGetIntoData(PassengerOrderGetIntoReq passengerOrderGetIntoReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/getInto", passengerOrderGetIntoReq, PassengerOrderGetIntoRes.class);
    }

    public void updateOrderEditData(OrderEditReq orderEditReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Edit", orderEditReq, OrderEditRes.class);
    }

    public void updateOrderCountData() {
        // Sends a GuestRequest rather than a BaseRequest, and caches a successful reply as
        // OrderCountRes.
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Count", new GuestRequest(), OrderCountRes.class, true);
    }

    public void updateOrderCloseData(OrderCloseReq orderCloseReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Close", orderCloseReq, OrderCloseRes.class);
    }

    public void updateOrderCancelData(OrderCancelReq orderCancelReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Cancel", orderCancelReq, OrderCancelRes.class);
    }

    public void updateOrderRequestDecideData(OrderRequestDecideReq orderRequestDecideReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Request/Decide", orderRequestDecideReq, OrderRequestDecideRes.class);
    }

    public void updatePassengerOrderUserGradeData(PassengerOrderUserGradeReq passengerOrderUserGradeReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/User/Grade", passengerOrderUserGradeReq, PassengerOrderUserGradeRes.class);
    }

    public void updatePassengerProgressOrderListData(PassengerProgressOrderListReq passengerProgressOrderListReq) {
        // Cached as PassengerProgressOrderListRes.
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Progress/List", passengerProgressOrderListReq, PassengerProgressOrderListRes.class, true);
    }

    public void updatePassengerOrderDoneListData(PassengerOrderDoneListReq passengerOrderDoneListReq) {
        // Cached as PassengerOrderDoneListRes.
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Done/List", passengerOrderDoneListReq, PassengerOrderDoneListRes.class, true);
    }

    public void updateUserPhoneVerifyData(UserPhoneVerifyReq userPhoneVerifyReq) {
        httpPost(Constants.getAPIBaseURL() + "user/phone/verify", userPhoneVerifyReq, UserPhoneVerifyRes.class);
    }

    public void updateUserPhoneSignupData(UserPhoneSignupReq userPhoneSignupReq) {
        httpPost(Constants.getAPIBaseURL() + "user/phone/signup", userPhoneSignupReq, UserPhoneSignupRes.class);
    }

    public void updatePassengerOrderChatListData(PassengerOrderChatListReq passengerOrderChatListReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/chat/list", passengerOrderChatListReq, PassengerOrderChatListRes.class);
    }

    public void updatePassengerOrderChatInviteListData(PassengerOrderChatInviteListReq passengerOrderChatInviteListReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/chat/invite/list", passengerOrderChatInviteListReq, PassengerOrderChatInviteListRes.class);
    }

    public void updatePassengerOrderChatInviteData(PassengerOrderChatInviteReq passengerOrderChatInviteReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/chat/invite", passengerOrderChatInviteReq, PassengerOrderChatInviteRes.class);
    }

    public void updateUserLoginCheckData() {
        // No reply class is passed, so the answer is discarded and no observer is told; only the
        // server-side effect of the call takes place.
        httpPost(Constants.getAPIBaseURL() + "user/login/check",  new BaseRequest());
    }

    public void updatePassengerOrderPostHistoryData() {
        // Posts a plain BaseRequest and caches a successful reply as OrderPostHistoryRes.
        httpPost(Constants.getAPIBaseURL() + "passenger/order/post/history",  new BaseRequest(), OrderPostHistoryRes.class, true);
    }

    public void updatePassengerOrderPostHistoryDelData(PassengerOrderPostHistoryDelReq passengerOrderPostHistoryDelReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/post/history/del", passengerOrderPostHistoryDelReq, PassengerOrderPostHistoryDelRes.class);
    }

    public void updateUserNotifyListData(UserNotifyListReq userNotifyListReq) {
        // Caches only requests whose skip is 0. A reply for skip 20, say, is broadcast but never
        // stored, so the cached copy always comes from a request that skipped nothing.
        httpPost(Constants.getAPIBaseURL() + "user/notify/list", userNotifyListReq, UserNotifyListRes.class, userNotifyListReq.skip == 0);
    }

    public void updateOrderRequestDecideDriverData(OrderRequestDecideDriverReq orderRequestDecideDriverReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/request/decide/driver", orderRequestDecideDriverReq, OrderRequestDecideDriverRes.class);
    }

    public void updateUserFavoriteDriverData(UserFavoriteDriverReq userFavoriteDriverReq) {
        httpPost(Constants.getAPIBaseURL() + "user/favorite/driver", userFavoriteDriverReq, UserFavoriteDriverRes.class);
    }

    public void updateUserFavoriteDriverListData(UserFavoriteDriverListReq userFavoriteDriverListReq) {
        httpPost(Constants.getAPIBaseURL() + "user/favorite/driver/list", userFavoriteDriverListReq, UserFavoriteDriverListRes.class);
    }

    public void updateTaxiBlockData(TaxiBlockReq taxiBlockReq) {
        httpPost(Constants.getAPIBaseURL() + "taxi/block", taxiBlockReq, TaxiBlockRes.class);
    }

    public void updateUserStatusUpdateData(UserStatusUpdateReq userStatusUpdateReq) {
        httpPost(Constants.getAPIBaseURL() + "user/status/update", userStatusUpdateReq, UserStatusUpdateRes.class);
    }

    public void updateUserDetailData(UserDetailReq userDetailReq) {
        httpPost(Constants.getAPIBaseURL() + "user/detail", userDetailReq, UserDetailRes.class);
    }

    public void updateUserCommentListData(UserCommentListReq userCommentListReq) {
        httpPost(Constants.getAPIBaseURL() + "user/comment/list", userCommentListReq, UserCommentListRes.class);
    }

    public void updateUserBlockData(UserBlockReq userBlockReq) {
        httpPost(Constants.getAPIBaseURL() + "social/user/block", userBlockReq, UserBlockRes.class);
    }

    public void updateUserUnblockData(UserUnblockReq userUnblockReq) {
        httpPost(Constants.getAPIBaseURL() + "social/user/unblock", userUnblockReq, UserUnblockRes.class);
    }

    public void updateChatRoomCreateData(ChatRoomCreateReq chatRoomCreateReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/create", chatRoomCreateReq, ChatRoomCreateRes.class);
    }

    public void updateSocialListData(SocialListReq socialListReq) {
        // Cached as SocialListRes.
        httpPost(Constants.getAPIBaseURL() + "social/list", socialListReq, SocialListRes.class, true);
    }

    public void updateDriverHeroListData(DriverHeroListReq driverHeroListReq) {
        // Cached as DriverHeroListRes.
        httpPost(Constants.getAPIBaseURL() + "driver/hero/list", driverHeroListReq, DriverHeroListRes.class, true);
    }

    public void updateOrderSubmitNearest(OrderSubmitNearestReq orderSubmitNearestReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/submit/nearest", orderSubmitNearestReq, OrderSubmitNearestRes.class);
    }

    public void updateOrderRemark() {
        // The request is a fresh OrderRemarkReq with default values, and a successful reply is
        // cached as OrderRemarkRes.
        httpPost(Constants.getAPIBaseURL() + "taxi/order/remark", new OrderRemarkReq(), OrderRemarkRes.class, true);
    }

    public void updateOrderFavorite(OrderFavoriteReq orderFavoriteReq) {
        httpPost(Constants.getAPIBaseURL() + "taxi/order/favorite", orderFavoriteReq, OrderFavoriteRes.class);
    }

    public void updateOrderFavoriteListData() {
        // Cached as OrderFavoriteListRes.
        httpPost(Constants.getAPIBaseURL() + "taxi/order/favorite/list", new BaseRequest(), OrderFavoriteListRes.class, true);
    }

    public void updateGetChatRoomUnReadTotalReqListData() {
        httpPost(Constants.getAPIBaseURL() + "GetChatRoomUnReadTotal", new BaseRequest(), GetChatRoomUnReadTotalRes.class);
    }

    public void updateChatroomDetailData(ChatroomDetailReq chatroomDetailReq) {
        // Cached as ChatroomDetailRes. There is only one row per class name, so a later room's
        // details replace the earlier room's.
        httpPost(Constants.getAPIBaseURL() + "chatroom/detail", chatroomDetailReq, ChatroomDetailRes.class, true);
    }

    public void updateChatroomTargetData(ChatroomTargetReq chatroomTargetReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/target", chatroomTargetReq, ChatroomTargetRes.class);
    }

    public void updateChatroomMessageSendData(ChatroomMessageSendReq chatroomMessageSendReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/message/send", chatroomMessageSendReq, ChatroomMessageSendRes.class);
    }

    public void updateCuePostData(CuePostReq cuePostReq) {
        httpPost(Constants.getAPIBaseURL() + "cue/post", cuePostReq, CuePostRes.class);
    }

    public void updateCueEditData(CueEditReq cueEditReq) {
        httpPost(Constants.getAPIBaseURL() + "cue/edit", cueEditReq, CueEditRes.class);
    }

    public void updateCueSaveListData() {
        // Cached as CueSaveListRes.
        httpPost(Constants.getAPIBaseURL() + "cue/save/list", new BaseRequest(), CueSaveListRes.class, true);
    }

    public void updateCueHideData(CueHideReq cueHideReq) {
        httpPost(Constants.getAPIBaseURL() + "cue/hide", cueHideReq, CueHideRes.class);
    }

    public void updateTripPostData(TripPostReq tripPostReq) {
        httpPost(Constants.getAPIBaseURL() + "trip/post", tripPostReq, TripPostRes.class);
    }

    public void updateTripListData(TripListReq tripListReq) {
        // Cached as TripListRes.
        httpPost(Constants.getAPIBaseURL() + "trip/list", tripListReq, TripListRes.class, true);
    }

    public void updateTripEditData(TripEditReq tripEditReq) {
        httpPost(Constants.getAPIBaseURL() + "trip/edit", tripEditReq, TripEditRes.class);
    }

    public void updateTripMemberData(TripMemberReq tripMemberReq) {
        httpPost(Constants.getAPIBaseURL() + "trip/member", tripMemberReq, TripMemberRes.class);
    }

    public void updateTripMemberEditData(TripMemberEditReq tripMemberEditReq) {
        httpPost(Constants.getAPIBaseURL() + "trip/member/edit", tripMemberEditReq, TripMemberEditRes.class);
    }

    public void updateTripDeleteData(TripDeleteReq tripDeleteReq) {
        httpPost(Constants.getAPIBaseURL() + "trip/delete", tripDeleteReq, TripDeleteRes.class);
    }

    public void updateCueSaveRemarksData(CueSaveRemarksReq cueSaveRemarksReq) {
        httpPost(Constants.getAPIBaseURL() + "cue/save/remarks", cueSaveRemarksReq, CueSaveRemarksRes.class);
    }

    public void updateLineBotRestaurantGetData(LineBotRestaurantGetReq lineBotRestaurantGetReq) {
        httpPost(Constants.getAPIBaseURL() + "lineBot/restaurant/get", lineBotRestaurantGetReq, LineBotRestaurantGetRes.class);
    }

    public void updateLineBotTravelGetData(LineBotTravelGetReq lineBotTravelGetReq) {
        httpPost(Constants.getAPIBaseURL() + "lineBot/travel/get", lineBotTravelGetReq, LineBotTravelGetRes.class);
    }

    public void updateLineBotHotelGetData(LineBotHotelGetReq lineBotHotelGetReq) {
        httpPost(Constants.getAPIBaseURL() + "lineBot/hotel/get", lineBotHotelGetReq, LineBotHotelGetRes.class);
    }

    public void updateChatroomMessageTransitData(ChatroomMessageTransitReq chatroomMessageTransitReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/message/transit", chatroomMessageTransitReq, ChatroomMessageTransitRes.class);
    }

    public void updateChatroomInviteReplyData(ChatroomInviteReplyReq chatroomInviteReplyReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/invite/reply", chatroomInviteReplyReq, ChatroomInviteReplyRes.class);
    }

    public void updateChatroomMemberRemoveData(ChatroomMemberRemoveReq chatroomMemberRemoveReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/member/remove", chatroomMemberRemoveReq, ChatroomMemberRemoveRes.class);
    }

    public void updateChatroomTitleUpdateData(ChatroomTitleUpdateReq chatroomTitleUpdateReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/title/update", chatroomTitleUpdateReq, ChatroomTitleUpdateRes.class);
    }

    public void updateChatroomPhotoUpdateData(ChatroomPhotoUpdateReq chatroomPhotoUpdateReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/photo/update", chatroomPhotoUpdateReq, ChatroomPhotoUpdateRes.class);
    }

    public void updateUserNicknameEditData(UserNicknameEditReq userNicknameEditReq) {
        httpPost(Constants.getAPIBaseURL() + "user/nickname/edit", userNicknameEditReq, UserNicknameEditRes.class);
    }

    public void updatePocketListData(PocketListReq pocketListReq) {
        // Cached as PocketListRes.
        httpPost(Constants.getAPIBaseURL() + "pocket/list", pocketListReq, PocketListRes.class, true);
    }

    public void updatePocketPostData(PocketPostReq pocketPostReq) {
        httpPost(Constants.getAPIBaseURL() + "pocket/post", pocketPostReq, PocketPostRes.class);
    }

    public void updatePocketEditData(PocketEditReq pocketEditReq) {
        httpPost(Constants.getAPIBaseURL() + "pocket/edit", pocketEditReq, PocketEditRes.class);
    }

    public void updatePocketDeleteData(PocketDeleteReq pocketDeleteReq) {
        httpPost(Constants.getAPIBaseURL() + "pocket/delete", pocketDeleteReq, PocketDeleteRes.class);
    }

    public void userAccountDelete(UserAccountDeleteReq userAccountDeleteReq){
        // Named without the update prefix, but it works like the other senders and reports through
        // UserAccountDeleteRes.
        httpPost(Constants.getAPIBaseURL() + "user/account/delete", userAccountDeleteReq, UserAccountDeleteRes.class);
    }

    public void updateUserAccountMergeData(UserAccountMergeReq userAccountMergeReq) {
        httpPost(Constants.getAPIBaseURL() + "user/account/merge", userAccountMergeReq, UserAccountMergeRes.class);
    }

    public void updateUserAccountMergeDataData() {
        httpPost(Constants.getAPIBaseURL() + "user/account/merge/data",  new BaseRequest(), UserAccountMergeDataRes.class);
    }

    public void updatePocketMemberData(PocketMemberReq pocketMemberReq) {
        httpPost(Constants.getAPIBaseURL() + "pocket/member", pocketMemberReq, PocketMemberRes.class);
    }

    public void updatePocketMemberEditData(PocketMemberEditReq pocketMemberEditReq) {
        httpPost(Constants.getAPIBaseURL() + "pocket/member/edit", pocketMemberEditReq, PocketMemberEditRes.class);
    }

    public void updatePocketListOrderData(PocketListOrderReq pocketListOrderReq) {
        httpPost(Constants.getAPIBaseURL() + "pocket/list/order", pocketListOrderReq, PocketListOrderRes.class);
    }

    public void updateUserSysLangData(UserSysLangReq userSysLangReq) {
        httpPost(Constants.getAPIBaseURL() + "user/sys/lang", userSysLangReq, UserSysLangRes.class);
    }

    public void updatePassengerOrderChatroomUnreadData(PassengerOrderChatroomUnreadReq passengerOrderChatroomUnreadReq) {
        httpPost(Constants.getAPIBaseURL() + "passenger/order/chatroom/unread", passengerOrderChatroomUnreadReq, PassengerOrderChatroomUnreadRes.class);
    }

    // PTX 發送API
    public void updatePTXTicketData(){
        // A GET with no body. The reply is broadcast as PTXTicketRes and not cached.
        httpGet(Constants.getAPIBaseURL() + "ptx/ticket", PTXTicketRes.class);
    }

    public void updateSocialUserHideListData(){
        httpPost(Constants.getAPIBaseURL() + "social/user/hide/list",  new BaseRequest(), SocialUserHideListRes.class);
    }

    public void updateSocialUserHideData(SocialUserHideReq socialUserHideReq){
        httpPost(Constants.getAPIBaseURL() + "social/user/hide", socialUserHideReq, SocialUserHideRes.class);
    }

    public void updateSocialUserUnhideData(SocialUserUnhideReq socialUserUnhideReq){
        httpPost(Constants.getAPIBaseURL() + "social/user/unhide", socialUserUnhideReq, SocialUserUnhideRes.class);
    }

    public void updateUserProfileTotalData(UserProfileTotalReq userProfileTotalReq){
        httpPost(Constants.getAPIBaseURL() + "user/profile/total", userProfileTotalReq, UserProfileTotalRes.class);
    }

    public void updateTRARouteData(TRARouteReq traRouteReq) {
        // Cached as TRARouteRes, which getLocalData(TRARouteRes.class) reads back.
        httpPost(Constants.getAPIBaseURL() + "ptx/TRA/route", traRouteReq, TRARouteRes.class, true);
    }

    public void updateRouteMetroData(RouteMetroReq routeMetroReq) {
        httpPost(Constants.getAPIBaseURL() + "ptx/route/metro", routeMetroReq, RouteMetroRes.class);
    }

    public void updateMetroPriceData(MetroPriceReq metroPriceReq) {
        httpPost(Constants.getAPIBaseURL() + "ptx/metro/price", metroPriceReq, MetroPriceRes.class);
    }

    public void updateScenicSpotListData(ScenicSpotListReq scenicSpotListReq) {
        httpPost(Constants.getAPIBaseURL() + "ptx/scenicSpot/list", scenicSpotListReq, ScenicSpotListRes.class);
    }

    public void updateStationBusRouteInfoData(StationBusRouteInfoReq stationBusRouteInfoReq) {
        httpPost(Constants.getAPIBaseURL() + "ptx/station/bus/routeInfo", stationBusRouteInfoReq, StationBusRouteInfoRes.class);
    }

    public void updateRouteBusDetailData(RouteBusDetailReq routeBusDetailReq) {
        httpPost(Constants.getAPIBaseURL() + "ptx/route/bus/detail", routeBusDetailReq, RouteBusDetailRes.class);
    }

    public void updateStationMetroDetailData(StationMetroDetailReq stationMetroDetailReq) {
        httpPost(Constants.getAPIBaseURL() + "ptx/station/metro/detail", stationMetroDetailReq, StationMetroDetailRes.class);
    }

    public void updateStationRecordMultiUpdateData(StationRecordMultiUpdateReq stationRecordMultiUpdateReq) {
        httpPost(Constants.getAPIBaseURL() + "ptx/station/record/multi/update", stationRecordMultiUpdateReq, StationRecordMultiUpdateRes.class);
    }

    public void updateCueMessageDelData(CueMessageDelReq cueMessageDelReq) {
        httpPost(Constants.getAPIBaseURL() + "cue/message/del", cueMessageDelReq, CueMessageDelRes.class);
    }

    public void updateChatRoomMessageWithdrawData(ChatRoomDeleteReq chatRoomDeleteReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/message/withdraw", chatRoomDeleteReq, ChatRoomMessageWithdrawRes.class);
    }

    public void updateChatRoomMsgSearchData(ChatRoomMsgSearchReq chatRoomMsgSearchReq) {
        httpPost(Constants.getAPIBaseURL() + "chatroom/msg/search", chatRoomMsgSearchReq, ChatRoomMsgSearchRes.class);
    }

    public void updateLocationGetData(LocationGetReq locationGetReq) {
        // The only sender whose address does not come from getAPIBaseURL;
        // Constants.getLocationGetURL() supplies the whole URL.
        httpPost(Constants.getLocationGetURL(), locationGetReq, LocationGetRes.class);
    }

    public void updateFCMTokenUpdateData(FCMTokenUpdateReq fcmTokenUpdateReq) {
        httpPost(Constants.getAPIBaseURL() + "user/fcmtokenUpdate", fcmTokenUpdateReq, FCMTokenUpdateRes.class);
    }

    public void updateOrderDetailData(OrderDetailReq orderDetailReq) {
        httpPost(Constants.getAPIBaseURL() + "Passenger/Order/Detail", orderDetailReq, OrderDetailRes.class);
    }

    public void updateOrderRequestRefreshData(OrderRequestRefreshReq orderRequestRefreshReq) {
        // Hand-written rather than using httpPost because the reply must carry the request's
        // orderID before broadcast, which lets observers match it to the order they asked about.
        // Nothing is cached.
        if (isNetworkAvailable()) {
            String api = Constants.getAPIBaseURL() + "passenger/order/request/refresh";
            String json = new Gson().toJson(orderRequestRefreshReq);
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        OrderRequestRefreshRes orderRequestRefreshRes =
                                new Gson().fromJson(responseJson, OrderRequestRefreshRes.class);
                        // A reply without results throws here. The catch logs it and no observer
                        // is notified.
                        orderRequestRefreshRes.results.orderID = orderRequestRefreshReq.orderID;
                        notifyChanged(orderRequestRefreshRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateStationRecordUpdateData(StationRecordUpdateReq stationRecordUpdateReq) {
        // Queued without checking isNetworkAvailable, so with no connection the call ends in
        // onFailure instead of being skipped. The request's mode is copied onto the reply so
        // observers can tell which update finished; nothing is cached.
        String json = new Gson().toJson(stationRecordUpdateReq);
        String api = Constants.getAPIBaseURL() + "ptx/station/record/update";
        Method.logE(api, json);
        Request.Builder builder = new Request.Builder().url(api)
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseJson = response.body().string();
                    StationRecordUpdateRes stationRecordUpdateRes =
                            new Gson().fromJson(responseJson, StationRecordUpdateRes.class);
                    stationRecordUpdateRes.mode = stationRecordUpdateReq.mode;
                    notifyChanged(stationRecordUpdateRes);
                } catch (Exception e) {
                    Method.logE(api, e.toString());
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                Method.logE("onFailure", e.toString());
            }
        });
    }

    public void updateStationRecordData(StationRecordReq stationRecordReq) {
        // Like updateStationRecordUpdateData, this is queued without a network check.
        String json = new Gson().toJson(stationRecordReq);
        String api = Constants.getAPIBaseURL() + "ptx/station/record";
        Method.logE(api, json);
        Request.Builder builder = new Request.Builder().url(api)
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseJson = response.body().string();
                    StationRecordRes stationRecordRes = new Gson().fromJson(responseJson, StationRecordRes.class);
                    // Copies type, mode, limit and method from the request onto the reply so
                    // observers know which query this answers. The cache below serialises this
                    // enriched object rather than the raw text, so the stored copy keeps those
                    // fields.
                    stationRecordRes.type = stationRecordReq.type;
                    stationRecordRes.mode = stationRecordReq.mode;
                    stationRecordRes.limit = stationRecordReq.limit;
                    stationRecordRes.method = stationRecordReq.method;
                    if (stationRecordRes.status == 0) {
                        String saveJson = new Gson().toJson(stationRecordRes, StationRecordRes.class);
                        // The key is StationRecord followed by type and mode, so type 2 and mode 0
                        // give StationRecord20, readable through getAPIRecord.
                        getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                new Object[]{"StationRecord" + stationRecordRes.type + stationRecordRes.mode, saveJson});
                    }
                    notifyChanged(stationRecordRes);
                } catch (Exception e) {
                    Method.logE(api, e.toString());
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                Method.logE("onFailure", e.toString());
            }
        });
    }

    public void updateStationBusData() {
        // Downloads every bus station and writes them into stationBus in one transaction. The
        // parsed reply is broadcast whether or not the save worked. There is no network check
        // here; updateUpdateInfoData calls this method.
        String json = new Gson().toJson(new RequestWithGuest());
        String api = Constants.getAPIBaseURL() + "ptx/station/bus";
        Method.logE(api, json);
        Request.Builder builder = new Request.Builder().url(api)
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseJson = response.body().string();
                    StationBusRes stationBusRes = new Gson().fromJson(responseJson, StationBusRes.class);
                    if (stationBusRes.status == 0) {
                        // getInstance returns this same object, so this is the usual writable
                        // database, or null without a Context, in which case saving is skipped.
                        SQLiteDatabase database = DataManager.getInstance().getSQLiteDatabase();
                        if (database != null) {
                            try {
                                // One transaction makes all stations commit together instead of
                                // once per row, and lets the whole batch roll back as one unit.
                                database.beginTransactionNonExclusive();
                                // Compiling the statement once and rebinding it for each station
                                // avoids parsing the SQL again for every row.
                                try (SQLiteStatement sqLiteStatement =
                                        database.compileStatement("INSERT OR REPLACE INTO stationBus "
                                                + "(stationID, type, name, lat, lng, region, name_En) VALUES "
                                                + "(?, ?, ?, ?, ?, ?, ?)")) {
                                for(StationBusResult result: stationBusRes.results) {
                                    sqLiteStatement.bindString(1, result.stationID);
                                    sqLiteStatement.bindLong(2, result.type);
                                    // bindString throws on null, so a station missing either name
                                    // stops the loop. The finally block then ends the transaction
                                    // without success, which rolls back every row, and the outer
                                    // catch logs the error.
                                    sqLiteStatement.bindString(3, result.name.Zh_tw);
                                    sqLiteStatement.bindDouble(4, result.position.lat);
                                    sqLiteStatement.bindDouble(5, result.position.lng);
                                    sqLiteStatement.bindLong(6, result.region);
                                    sqLiteStatement.bindString(7, result.name.En);
                                    sqLiteStatement.execute();
                                    // Clears the bound values so nothing from one station carries
                                    // over into the next.
                                    sqLiteStatement.clearBindings();
                                }
                                database.setTransactionSuccessful();
                                } finally {
                                    // endTransaction commits only if setTransactionSuccessful was
                                    // reached, and rolls back otherwise.
                                    database.endTransaction();
                                }
                                // Reached only when every row went in. updateUpdateInfoData
                                // compares this saved time with the server's value, and a missing
                                // row makes it reload the stations.
                                database.execSQL("INSERT OR REPLACE INTO updateinfo(api, update_time) VALUES(?, ?)",
                                        new Object[]{"StationBus", System.currentTimeMillis()});
                            } catch (Exception e) {
                                Method.logE("stationBus_error", e.toString());
                            }
                        }
                    }
                    notifyChanged(stationBusRes);
                }catch (Exception e){
                    Method.logE(api, e.toString());
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                Method.logE("onFailure", e.toString());
            }
        });
    }

    public void updateRouteBusData() {
        // The same bulk pattern for bus routes, also sent without a network check. Each result
        // holds a region and its routes, and every route is stored with that region, so two
        // results with 3 and 5 routes insert 8 rows.
        String json = new Gson().toJson(new RequestWithGuest());
        String api = Constants.getAPIBaseURL() + "ptx/route/bus";
        Method.logE(api, json);
        Request.Builder builder = new Request.Builder().url(api)
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseJson = response.body().string();
                    RouteBusRes routeBusRes = new Gson().fromJson(responseJson, RouteBusRes.class);
                    if (routeBusRes.status == 0) {
                        SQLiteDatabase database = DataManager.getInstance().getSQLiteDatabase();
                        if (database != null) {
                            try {
                                database.beginTransactionNonExclusive();
                                try (SQLiteStatement sqLiteStatement =
                                        database.compileStatement("INSERT OR REPLACE INTO routeBus "
                                                        + "(routeID, region, name_Zh_tw, name_En, description, operators) VALUES "
                                                        + "(?, ?, ?, ?, ?, ?)")) {
                                for (RouteBusRes.Result result: routeBusRes.results)
                                    for(Route route: result.routes) {
                                        sqLiteStatement.bindString(1, route.routeID);
                                        sqLiteStatement.bindLong(2, result.region);
                                        sqLiteStatement.bindString(3, route.name.Zh_tw);
                                        sqLiteStatement.bindString(4, route.name.En);
                                        // description and operators also go through bindString, so
                                        // a null in either rolls back the whole batch just as a
                                        // missing name does.
                                        sqLiteStatement.bindString(5, route.description);
                                        sqLiteStatement.bindString(6, route.operators);
                                        sqLiteStatement.execute();
                                        sqLiteStatement.clearBindings();
                                    }
                                database.setTransactionSuccessful();
                                } finally {
                                    database.endTransaction();
                                }
                                // Stamps RouteBus only after the commit, so a failed batch leaves
                                // no stamp and the next info check reloads.
                                database.execSQL("INSERT OR REPLACE INTO updateinfo(api, update_time) VALUES(?, ?)",
                                        new Object[]{"RouteBus", System.currentTimeMillis()});
                            } catch (Exception e) {
                                Method.logE("RouteBus_error", e.toString());
                            }
                        }
                    }
                    notifyChanged(routeBusRes);
                }catch (Exception e){
                    Method.logE(api, e.toString());
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                Method.logE("onFailure", e.toString());
            }
        });
    }

    public void updateUpdateInfoData() {
        // Fetches the server's change times and refreshes each local dataset that is missing or
        // older. Metro and train keep one api row each, which the reload overwrites. Bus routes
        // and stations live in bulk tables, so their stamp and every row are deleted first;
        // getRouteBus and getStationBus then report false until a reload succeeds, and a failed
        // reload is retried at the next check.
        Method.logE(Constants.getAPIBaseURL() + "ptx/update/info", "");
        Request.Builder builder = new Request.Builder().url(Constants.getAPIBaseURL() + "ptx/update/info");
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String response_str = response.body().string();
                    UpdateInfoRes updateInfoRes = new Gson().fromJson(response_str, UpdateInfoRes.class);
                    SQLiteDatabase database = DataManager.getInstance().getSQLiteDatabase();
                    // Column 1 of an updateinfo row is read as the time saved with that data. No
                    // row means the data was never saved, so it is loaded unconditionally.
                    Cursor cursor = database.rawQuery("select * from updateinfo where api like 'StationMetroRes'", null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Example: a saved time of 1000 against a metroStation value of 2000
                        // triggers a reload, while a saved time equal to or above the server value
                        // keeps the data.
                        if (cursor.getLong(1) < updateInfoRes.metroStation) {
                            DataManager.getInstance().updateStationMetroData();
                        }
                    } else {
                        DataManager.getInstance().updateStationMetroData();
                    }
                    cursor.close();
                    cursor = database.rawQuery("select * from updateinfo where api like 'StationTrainRes'", null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (cursor.getLong(1) < updateInfoRes.trainStation) {
                            DataManager.getInstance().updateStationTrainData();
                        }
                    } else {
                        DataManager.getInstance().updateStationTrainData();
                    }
                    cursor.close();
                    cursor = database.rawQuery("select * from updateinfo where api like 'RouteBus'", null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (cursor.getLong(1) < updateInfoRes.busRoute) {
                            // The stamp and the rows go before the reload starts, so a half-filled
                            // table is never reported as current.
                            database.execSQL("DELETE FROM updateinfo WHERE api LIKE 'RouteBus'");
                            database.execSQL("DELETE FROM routeBus");
                            DataManager.getInstance().updateRouteBusData();
                        }
                    } else {
                        DataManager.getInstance().updateRouteBusData();
                    }
                    cursor.close();
                    cursor = database.rawQuery("select * from updateinfo where api like 'StationBus'", null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (cursor.getLong(1) < updateInfoRes.busStation) {
                            database.execSQL("DELETE FROM updateinfo WHERE api LIKE 'StationBus'");
                            database.execSQL("DELETE FROM stationBus");
                            DataManager.getInstance().updateStationBusData();
                        }
                    } else {
                        DataManager.getInstance().updateStationBusData();
                    }
                    cursor.close();
                } catch (Exception e) {
                    // A failure, including a null database when no Context exists, skips every
                    // check after the failing step until the next call.
                    Method.logE(Constants.getAPIBaseURL() + "ptx/update/info", e.toString());
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                Method.logE("onFailure", e.toString());
            }
        });
    }

    public void updateOrderListData(OrderListReq orderListReq) {
        // Hand-written so that the cache key can include the request's region. Status 0 replies
        // are stored as OrderListRes followed by the region, the row getOrderList reads.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(orderListReq);
            String api = Constants.getAPIBaseURL() + "passenger/order/list";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        OrderListRes orderListRes = new Gson().fromJson(responseJson, OrderListRes.class);
                        if (orderListRes.status == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"OrderListRes" + orderListReq.region, responseJson});
                        }
                        notifyChanged(orderListRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateStationMetroData() {
        // On status 0 the raw reply is saved as StationMetroRes and updateinfo is stamped with the
        // current time for updateUpdateInfoData to compare. These are two separate statements, so
        // if the process stops between them the data has no stamp and is loaded again next time.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(new RequestWithGuest());
            String api = Constants.getAPIBaseURL() + "ptx/station/metro";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        StationMetroRes stationMetroRes = new Gson().fromJson(responseJson, StationMetroRes.class);
                        if (stationMetroRes.status == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"StationMetroRes", responseJson});
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO updateinfo(api, update_time) VALUES(?, ?)",
                                    new Object[]{"StationMetroRes", System.currentTimeMillis()});
                        }
                        notifyChanged(stationMetroRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    /**
     * type is copied from the request, but the mode in the cache key comes from the reply, so the
     * key uses whatever mode the server sends back.
     */
    public void updateRouteRecordData(RouteRecordReq routeRecordReq) {
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(routeRecordReq);
            String api = Constants.getAPIBaseURL() + "ptx/route/record";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        RouteRecordRes routeRecordRes = new Gson().fromJson(responseJson, RouteRecordRes.class);
                        routeRecordRes.type = routeRecordReq.type;
                        if (routeRecordRes.status == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"RouteRecordRes" + routeRecordRes.type + routeRecordRes.mode, responseJson});
                        }
                        notifyChanged(routeRecordRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateRouteRecordUpdateData(RouteRecordUpdateReq routeRecordUpdateReq) {
        // After a successful change this refreshes the matching list: update modes 1 and 2 reload
        // list mode 1, and any other mode reloads list mode 2. Example: type 4 with mode 3 calls
        // updateRouteRecordData with type 4 and mode 2. The refresh is queued before observers
        // hear of the update, and its reply arrives later on its own callback.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(routeRecordUpdateReq);
            String api = Constants.getAPIBaseURL() + "ptx/route/record/update";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        RouteRecordUpdateRes routeRecordUpdateRes = new Gson().fromJson(responseJson, RouteRecordUpdateRes.class);
                        if (routeRecordUpdateRes.status == 0) {
                            RouteRecordReq routeRecordReq = new RouteRecordReq();
                            routeRecordReq.type = routeRecordUpdateReq.type;
                            if (routeRecordUpdateReq.mode == 1 || routeRecordUpdateReq.mode == 2) {
                                routeRecordReq.mode = 1;
                            } else {
                                routeRecordReq.mode = 2;
                            }
                            DataManager.getInstance().updateRouteRecordData(routeRecordReq);
                        }
                        notifyChanged(routeRecordUpdateRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateParkInfoData(ParkInfoReq parkInfoReq) {
        // stationName is copied onto the reply, and the cache stores the object serialised again
        // so the name is kept. There is a single ParkInfoRes row, so each new station replaces the
        // previous one.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(parkInfoReq);
            String api = Constants.getAPIBaseURL() + "ptx/parkInfo";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        ParkInfoRes parkInfoRes = new Gson().fromJson(responseJson, ParkInfoRes.class);
                        parkInfoRes.stationName = parkInfoReq.stationName;
                        if (parkInfoRes.status == 0) {
                            String saveJson = new Gson().toJson(parkInfoRes, ParkInfoRes.class);
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"ParkInfoRes", saveJson});
                        }
                        notifyChanged(parkInfoRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateStationMetroInfoData(StationMetroInfoReq stationMetroInfoReq) {
        // Same pattern as updateParkInfoData: stationName is carried onto the reply, and only the
        // most recent station is cached under StationMetroInfoRes.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(stationMetroInfoReq);
            String api = Constants.getAPIBaseURL() + "ptx/station/metro/info";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        StationMetroInfoRes stationMetroInfoRes = new Gson().fromJson(responseJson, StationMetroInfoRes.class);
                        stationMetroInfoRes.stationName = stationMetroInfoReq.stationName;
                        if (stationMetroInfoRes.status == 0) {
                            String saveJson = new Gson().toJson(stationMetroInfoRes, StationMetroInfoRes.class);
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"StationMetroInfoRes", saveJson});
                        }
                        notifyChanged(stationMetroInfoRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateStationBikeData(StationBikeReq stationBikeReq) {
        // Only replies to mode 0 requests are cached, under the single key StationBikeRes. Other
        // modes are broadcast only, which is why getStationBike sets mode 0 on the replayed copy.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(stationBikeReq);
            String api = Constants.getAPIBaseURL() + "ptx/station/bike";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        StationBikeRes stationBikeRes = new Gson().fromJson(responseJson, StationBikeRes.class);
                        stationBikeRes.mode = stationBikeReq.mode;
                        if (stationBikeRes.status == 0 && stationBikeRes.mode == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"StationBikeRes", responseJson});
                        }
                        notifyChanged(stationBikeRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateBikePriceData(BikePriceReq bikePriceReq) {
        // The request's time is copied onto the reply so observers can match it to the query that
        // produced it. Nothing is cached.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(bikePriceReq);
            String api = Constants.getAPIBaseURL() + "ptx/bike/price";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        BikePriceRes bikePriceRes = new Gson().fromJson(responseJson, BikePriceRes.class);
                        bikePriceRes.time = bikePriceReq.time;
                        notifyChanged(bikePriceRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateRouteBusInfoData(RouteBusInfoReq routeBusInfoReq) {
        // routeID is copied from the request so observers know which route the reply describes.
        // Nothing is cached.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(routeBusInfoReq);
            String api = Constants.getAPIBaseURL() + "ptx/route/bus/info";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        RouteBusInfoRes routeBusInfoRes = new Gson().fromJson(responseJson, RouteBusInfoRes.class);
                        routeBusInfoRes.routeID = routeBusInfoReq.routeID;
                        notifyChanged(routeBusInfoRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateStationTrainData() {
        // Mirrors updateStationMetroData: on status 0 it saves the raw reply as StationTrainRes
        // and stamps updateinfo for updateUpdateInfoData.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(new RequestWithGuest());
            String api = Constants.getAPIBaseURL() + "ptx/station/train";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response){
                    try {
                        String responseStr = response.body().string();
                        StationTrainRes reStationTrainRes = new Gson().fromJson(responseStr, StationTrainRes.class);
                        if (reStationTrainRes.status == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"StationTrainRes", responseStr});
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO updateinfo(api, update_time) VALUES(?, ?)",
                                    new Object[]{"StationTrainRes", System.currentTimeMillis()});
                        }
                        notifyChanged(reStationTrainRes);
                    } catch (Exception e){
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateChatRoomMessageData(ChatroomMessageReq chatroomMessageReq) {
        // mode is copied from the request first, so the cache check and the observers see what was
        // asked. Only successful replies to request types 1, 8 and 9 in modes 0 and 1 are cached;
        // all other replies are only broadcast.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(chatroomMessageReq);
            String api = Constants.getAPIBaseURL() + "chatroom/message";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        ChatroomMessageRes chatroomMessageRes = new Gson().fromJson(responseJson, ChatroomMessageRes.class);
                        chatroomMessageRes.mode = chatroomMessageReq.mode;
                        if (chatroomMessageRes.status == 0
                                && (chatroomMessageReq.type == 1
                                || chatroomMessageReq.type == 8
                                || chatroomMessageReq.type == 9)
                                && (chatroomMessageRes.mode == 0
                                || chatroomMessageRes.mode == 1)) {
                            String saveJson = new Gson().toJson(chatroomMessageRes, ChatroomMessageRes.class);
                            // INSERT OR REPLACE would remove the old row along with its record
                            // column. The subquery reads the room's existing record and writes it
                            // back, so record survives. For a new room the subquery gives null.
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO chat(chat_id, json, record) " +
                                    "VALUES(?, ?, (SELECT record FROM chat WHERE chat_id = ?))",
                                    new Object[]{chatroomMessageReq.roomID, saveJson, chatroomMessageReq.roomID});
                        }
                        notifyChanged(chatroomMessageRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateCueListData(CueListReq cueListReq) {
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(cueListReq);
            String api = Constants.getAPIBaseURL() + "cue/list";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        CueListRes cueListRes = new Gson().fromJson(responseJson, CueListRes.class);
                        // fromSub, mode and category are copied onto the reply so observers know
                        // which list arrived.
                        cueListRes.fromSub = cueListReq.fromSub;
                        cueListRes.mode = cueListReq.mode;
                        cueListRes.category = cueListReq.category;
                        // Caches only the default feed: not fromSub, no single cueID, and mode and
                        // category both 0. Filtered or nested lists are broadcast but never
                        // replace that cached copy.
                        if (cueListRes.status == 0
                                && !cueListReq.fromSub
                                && cueListReq.cueID == null
                                && cueListReq.mode == 0
                                && cueListReq.category == 0) {
                            getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)",
                                    new Object[]{"CueListRes", responseJson});
                        }
                        notifyChanged(cueListRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public void updateCueSaveData(CueSaveReq cueSaveReq) {
        // The request's mode is copied onto the reply before broadcast so observers can tell what
        // kind of save finished. Nothing is cached.
        if (isNetworkAvailable()) {
            String json = new Gson().toJson(cueSaveReq);
            String api = Constants.getAPIBaseURL() + "cue/save";
            Method.logE(api, json);
            Request.Builder builder = new Request.Builder().url(api)
                    .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseJson = response.body().string();
                        CueSaveRes cueSaveRes = new Gson().fromJson(responseJson, CueSaveRes.class);
                        cueSaveRes.mode = cueSaveReq.mode;
                        notifyChanged(cueSaveRes);
                    } catch (Exception e) {
                        Method.logE(api, e.toString());
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    Method.logE("onFailure", e.toString());
                }
            });
        }
    }

    public String getUserId() {
        // Any failure, such as a missing preference wrapper when no activity exists, yields an
        // empty string instead of an exception.
        try {
            return getInstance().getSP().getUserID();
        } catch (Exception e) {
            return "";
        }
    }

    public String getLanguage() {
        // Falls back to zh when preferences are unavailable or reading them throws.
        try {
            return getInstance().getSP().getLanguage();
        } catch (Exception e) {
            return "zh";
        }
    }
}
