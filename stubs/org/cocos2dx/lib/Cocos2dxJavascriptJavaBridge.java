// Stand-in for the Cocos engine's script bridge (no JS engine here): keeps the scripts it was
// asked to run, in order, and logs them.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new ArrayList<>();

    public static int evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", "evalString: " + value);
        synchronized (evaluated) {
            evaluated.add(value);
        }
        // Fixed 0 here; the engine's native call runs scripts.
        return 0;
    }
}
