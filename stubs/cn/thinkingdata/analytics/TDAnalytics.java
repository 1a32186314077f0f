// Stand-in for ThinkingData's analytics SDK (an analytics service, not rebuilt): init registers
// the app id, track keeps the events in memory and logs them; nothing is sent.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TDAnalytics {
    public static final List<String> trackedEvents = new ArrayList<>();
    public static final List<JSONObject> trackedProperties = new ArrayList<>();

    public static void init(Context context, String appId, String serverUrl) {
        synchronized (TDConfig.sConfigs) {
            TDConfig.sConfigs.put(appId, new TDConfig(appId, serverUrl));
        }
    }

    public static void track(String eventName, JSONObject properties) {
        Log.d("TDAnalytics", "track " + eventName + " " + properties);
        synchronized (trackedEvents) {
            trackedEvents.add(eventName);
            trackedProperties.add(properties);
        }
    }
}
