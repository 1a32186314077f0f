// Stand-in for the callback of iFlytek's device id SDK (appdeviceidsdk.jar, which no registry serves).
package com.iflytek.aistudy.appdeviceid;

public interface DeviceIdCallback {
    void onSuccess(String deviceId);

    void onError(String code, String message);
}
