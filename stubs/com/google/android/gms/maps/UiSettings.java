// Stand-in for the Google Maps Android API's UiSettings. Of the gestures only the drag (scroll) is
// played by the stand-in MapView; the others are kept as set.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean scrollGesturesEnabled;
    boolean zoomGesturesEnabled;
    boolean tiltGesturesEnabled;
    boolean rotateGesturesEnabled;

    UiSettings(GoogleMapOptions options) {
        scrollGesturesEnabled = options.scrollGesturesEnabled;
        zoomGesturesEnabled = options.zoomGesturesEnabled;
        tiltGesturesEnabled = options.tiltGesturesEnabled;
        rotateGesturesEnabled = options.rotateGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
