// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps), which needs Google Play
// services: keeps markers, polylines, camera and listeners so the app's map code runs and tests can
// drive it. Methods ending in "ForTest" are not part of the real API: they play the user's part.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner, Polyline.Owner {
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextId;
    private FrameLayout view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean myLocationEnabled;
    private MapStyleOptions mapStyle;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap() {
    }

    /** The view of the fragment that shows this map: gives its size and holds the info window. */
    void setView(FrameLayout view) {
        this.view = view;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Always 21 here, while the real map reports a maximum that depends on the place and the map
     * type.
     */
    public final float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public final Projection getProjection() {
        return new Projection(camera, width(false), height(false), density());
    }

    public final void moveCamera(CameraUpdate update) {
        applyCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * Jumps at once like moveCamera, and each listener fires once on the next turn of the main
     * looper; the real map animates and calls onCameraMove many times along the way.
     */
    public final void animateCamera(CameraUpdate update) {
        applyCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag, while the real map throws SecurityException when the app lacks
        // location permission.
        myLocationEnabled = enabled;
    }

    public final boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Always reports success, while the real map returns false when the style JSON cannot be
        // parsed.
        return true;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, this, options);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextId++, this, options);
        polylines.add(polyline);
        return polyline;
    }

    public final void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** There are no tiles to wait for: the map counts as loaded on the next turn of the main looper. */
    /**
     * Hands the device's GPS fixes to the listener while the my-location layer is on: the last
     * known fix first, then each new one.
     */
    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
        if (listener == null || view == null)
            return;
        android.location.LocationManager manager = (android.location.LocationManager)
                view.getContext().getApplicationContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        try {
            // Fixes come from the GPS provider alone, whereas the real my-location layer uses the
            // fused location provider.
            manager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, location -> {
                if (myLocationEnabled && onMyLocationChangeListener != null)
                    onMyLocationChangeListener.onMyLocationChange(location);
            }, Looper.getMainLooper());
            Location last = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            if (last != null)
                handler.post(() -> {
                    if (myLocationEnabled && onMyLocationChangeListener == listener)
                        listener.onMyLocationChange(last);
                });
        } catch (SecurityException | IllegalArgumentException ignored) {
            // no location permission or provider: no fixes, as on a device
        }
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) handler.post(callback::onMapLoaded);
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        if (marker == infoWindowMarker) hideInfoWindow();
        markers.remove(marker);
    }

    @Override
    public void onPolylineRemoved(Polyline polyline) {
        polylines.remove(polyline);
    }

    /** Shows the adapter's view (or the marker's title and snippet) in the map view. */
    @Override
    public void onShowInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null && view != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        hideInfoWindow();
        if (window == null) return;
        infoWindowMarker = marker;
        infoWindowView = window;
        if (view != null) {
            if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
            // The window is a live child view pinned at the top centre of the map, whereas the
            // real map draws a snapshot image of it by the marker.
            view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        }
    }

    private void hideInfoWindow() {
        if (infoWindowView != null && view != null) view.removeView(infoWindowView);
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private void applyCamera(CameraUpdate update, int reason) {
        camera = update.move.apply(camera, width(true), height(true), density());
        handler.post(() -> {
            if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(reason);
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    private int width(boolean padded) {
        int width = view != null ? view.getWidth() : 0;
        if (width <= 0) width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return Math.max(1, padded ? width - paddingLeft - paddingRight : width);
    }

    private int height(boolean padded) {
        int height = view != null ? view.getHeight() : 0;
        if (height <= 0) height = Resources.getSystem().getDisplayMetrics().heightPixels;
        return Math.max(1, padded ? height - paddingTop - paddingBottom : height);
    }

    private float density() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics().density;
    }

    /** Markers on the map now, in the order they were added. */
    public final List<Marker> getMarkersForTest() {
        return new ArrayList<>(markers);
    }

    /** Lines on the map now, in the order they were added. */
    public final List<Polyline> getPolylinesForTest() {
        return new ArrayList<>(polylines);
    }

    /** The marker whose info window shows, or null. */
    public final Marker getInfoWindowMarkerForTest() {
        return infoWindowMarker;
    }

    public final boolean isMyLocationEnabledForTest() {
        return myLocationEnabled;
    }

    /** A tap on the marker: the click listener, and unless it consumes the tap, centre on it and show its info window. */
    public final void clickMarkerForTest(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        applyCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        marker.showInfoWindow();
    }

    /** A tap on the info window that shows. */
    public final void clickInfoWindowForTest() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    /** A tap on the map away from markers: closes the info window and tells the click listener. */
    public final void clickMapForTest(LatLng latLng) {
        hideInfoWindow();
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    /** The user drags or pinches the map to the given camera (ignored while gestures are off). */
    public final void dragCameraForTest(CameraUpdate update) {
        if (!uiSettings.isGesturesEnabled()) return;
        applyCamera(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }
}
