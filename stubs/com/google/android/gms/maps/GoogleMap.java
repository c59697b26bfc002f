// Stand-in for the Google Maps Android API's GoogleMap (the real renderer needs Google Play
// services). It keeps the camera, the markers and the polylines; it draws none of them. Camera
// moves tell the listeners on the main thread, as the real map does: move started, then idle.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final MapView view;
    private final UiSettings uiSettings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    // The animation under way, if any: a newer move or a drag cancels it.
    private Runnable animation;
    private CancelableCallback animationCallback;

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        this.uiSettings = new UiSettings(options);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * The camera is there at once; move started and idle follow on the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        camera = resolve(update);
        post(() -> {
            moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            idle();
        }, 0);
    }

    /**
     * Move started at once, then after durationMs the camera is there, the callback finishes and
     * the camera is idle.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition end = resolve(update);
        post(() -> moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION), 0);
        animationCallback = callback;
        animation = post(() -> {
            animation = null;
            animationCallback = null;
            camera = end;
            if (callback != null)
                callback.onFinish();
            idle();
        }, durationMs);
    }

    // A drag on the MapView: started on the first move, idle on release.

    void gestureStarted() {
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /**
     * The camera goes against the finger: dragging down shows what is north.
     */
    void gestureMoved(float dx, float dy) {
        double degrees = degreesPerPixel(camera.zoom);
        camera = new CameraPosition(new LatLng(camera.target.latitude + dy * degrees,
                camera.target.longitude - dx * degrees), camera.zoom);
    }

    void gestureEnded() {
        post(this::idle, 0);
    }

    private double degreesPerPixel(float zoom) {
        return 360 / (256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density);
    }

    /**
     * A box is centred at the largest zoom that fits it in the map, less the map's padding and
     * the update's on every side. Before the map has a size the zoom stays as it is.
     */
    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null)
            return new CameraPosition(update.target, update.zoom);
        LatLngBounds bounds = update.bounds;
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        int width = view.getWidth() - paddingLeft - paddingRight - 2 * update.padding;
        int height = view.getHeight() - paddingTop - paddingBottom - 2 * update.padding;
        if (width <= 0 || height <= 0)
            return new CameraPosition(center, camera.zoom);
        double degreesAtZoom0 = degreesPerPixel(0);
        double zoomWidth = log2(width * degreesAtZoom0 / (bounds.northeast.longitude - bounds.southwest.longitude));
        double zoomHeight = log2(height * degreesAtZoom0 / (bounds.northeast.latitude - bounds.southwest.latitude));
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomWidth, zoomHeight)));
        return new CameraPosition(center, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private void cancelAnimation() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            CancelableCallback callback = animationCallback;
            animation = null;
            animationCallback = null;
            if (callback != null)
                callback.onCancel();
        }
    }

    private void moveStarted(int reason) {
        if (onCameraMoveStartedListener != null)
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    private void idle() {
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    }

    /**
     * Nothing reaches the fragment once its MapView is destroyed. Returns what was posted, so that
     * it can be taken back.
     */
    private Runnable post(Runnable runnable, long delayMs) {
        Runnable posted = () -> {
            if (!view.destroyed)
                runnable.run();
        };
        handler.postDelayed(posted, delayMs);
        return posted;
    }
}
