// Test double for iFlytek's device id SDK (appdeviceidsdk.jar, not served): answers, then calls
// back twice more, so a test sees that only the first callback settles the request.
package com.iflytek.aistudy.appdeviceid;

import android.content.Context;

public class AppDeviceIdGenerator {
    public static volatile boolean failFirst;

    public static AppDeviceIdGenerator getInstance() {
        return new AppDeviceIdGenerator();
    }

    public void getDeviceId(Context context, DeviceIdCallback callback) {
        if (failFirst) callback.onError("4001", "no permission");
        callback.onSuccess("device-1");
        callback.onError("4002", "late");
    }
}
