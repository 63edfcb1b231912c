/*
 * Bare constants with no fields or methods; each carries only its name and its position in this
 * list.
 */
package com.RenreTia.Ride.Tools;

/**
 * Screens BNContentActivity can open; travels in its "Bundle" extra under "FragmentType".
 * NoThing builds nothing (the fragment manager restores the screens itself).
 */
public enum BNFragmentEnum {
    /**
     * Most constant names match fragment class names, but nothing in the enum ties them together,
     * so renaming a fragment class leaves its constant unchanged.
     */
    CallCarSaveFragment,
    OrderCallDriverListFragment,
    ChatRoomFragment,
    ChatRoomGroupFragment,
    ChatRoomOrderFragment,
    ChatRoomSaveFragment,
    DriverHeroFragment,
    CueLeaveMessageFragment,
    CueMemberFragment,
    FriendCuePostFragment,
    FriendCueSubFragment,
    LoginFragment,
    LoginWithEmailFragment,
    OrderDetailFragment,
    OrderModeFragment,
    OrderHitchhikeFragment,
    OrderHitchhikeDetailFragment,
    OrderPostFragment,
    AreaFragment,
    InviteFriendGroupFragment,
    PersonalInfoEditFragment,
    PersonalInfoFragment,
    PhoneCheckFragment,
    PictureAlbumFragment,
    SearchCallCarFragment,
    SearchPeopleFragment,
    QrCodeAndReaderFragment,
    UnBlockFragment,
    UnhideFragment,
    SearchingFriendFragment,
    RouteDesignFirstFragment,
    StationInformationFragment,
    TransportRouteSearchFragment,
    RailRouteSearchFragment,
    FriendCueEvaluationFragment,
    NoThing
}
