// Stand-in for ThinkingData's analytics SDK configuration (an analytics service, not rebuilt):
// a config exists per app id once TDAnalytics.init ran for it.
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TDConfig {
    static final Map<String, TDConfig> sConfigs = new HashMap<>();

    public final String appId;
    public final String serverUrl;

    TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId) {
        synchronized (sConfigs) {
            return sConfigs.get(appId);
        }
    }
}
