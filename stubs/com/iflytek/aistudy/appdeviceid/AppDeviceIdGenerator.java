// Stand-in for iFlytek's device id SDK (appdeviceidsdk.jar, which no registry serves): the id is
// the device's Settings.Secure.ANDROID_ID; a device without one gets an error. One callback a request.
package com.iflytek.aistudy.appdeviceid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class AppDeviceIdGenerator {
    private static final AppDeviceIdGenerator sInstance = new AppDeviceIdGenerator();

    public static AppDeviceIdGenerator getInstance() {
        return sInstance;
    }

    public void getDeviceId(Context context, DeviceIdCallback callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            callback.onError("2001", "The device has no ANDROID_ID");
        } else {
            callback.onSuccess(androidId);
        }
    }
}
