// Stand-in for Google Play services' LocationSettingsStatusCodes: the status codes of a failed
// settings check (the common ones, RESOLUTION_REQUIRED among them, come from the real
// CommonStatusCodes).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    public static final int SETTINGS_CHANGE_UNAVAILABLE = 1001;

    private LocationSettingsStatusCodes() {
    }
}
