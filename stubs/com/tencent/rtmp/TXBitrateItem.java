// Stand-in for Tencent's LiteAV player SDK bitrate description (not served).
package com.tencent.rtmp;

public class TXBitrateItem {
    public int index;
    public int width;
    public int height;
    public int bitrate;
}
