// Stand-in for Tencent's LiteAV player SDK play parameters (not served).
package com.tencent.rtmp;

public class TXPlayInfoParams {
    public final int appId;
    public final String fileId;
    public final String pSign;

    public TXPlayInfoParams(int appId, String fileId, String pSign) {
        this.appId = appId;
        this.fileId = fileId;
        this.pSign = pSign;
    }
}
