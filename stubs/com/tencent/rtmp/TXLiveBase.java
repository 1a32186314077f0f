// Stand-in for Tencent's LiteAV player SDK (a video player and its licence service, not rebuilt):
// keeps the licence settings it is given.
package com.tencent.rtmp;

import android.content.Context;

public class TXLiveBase {
    private static final TXLiveBase sInstance = new TXLiveBase();

    private String mLicenceUrl;
    private String mLicenceKey;

    public static TXLiveBase getInstance() {
        return sInstance;
    }

    public void setLicence(Context context, String url, String key) {
        mLicenceUrl = url;
        mLicenceKey = key;
    }
}
