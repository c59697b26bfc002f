// Stand-in for the Google Maps Android API's MapView (the real one needs Google Play services and
// never answers getMapAsync without them). A plain coloured FrameLayout: getMapAsync answers on the
// main thread with a GoogleMap, and a drag with one finger pans that map's camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    boolean destroyed;
    private boolean dragging;
    private float lastX, lastY;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(0xFFE8E4DA);
        map = new GoogleMap(this, options);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed)
                callback.onMapReady(map);
        });
    }

    // The lifecycle the fragments forward. Only onDestroy matters here: after it no callback runs.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /**
     * With scroll gestures off the touch is left to the views beneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!map.getUiSettings().scrollGesturesEnabled)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    map.gestureStarted();
                }
                map.gestureMoved(event.getX() - lastX, event.getY() - lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.gestureEnded();
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
