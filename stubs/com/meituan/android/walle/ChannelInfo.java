// Stand-in for Walle's channel info (Meituan's channel-packaging library, not served).
package com.meituan.android.walle;

public class ChannelInfo {
    private final String channel;

    /**
     * Walle's own class also holds extra info.
     */
    public ChannelInfo(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
