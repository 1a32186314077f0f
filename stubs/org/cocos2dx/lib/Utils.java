// Stand-in for the Cocos engine's Utils: hides the navigation bar of the current activity.
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.View;

import com.cocos.CocosModuleManager;

public class Utils {
    public static void hideVirtualButton() {
        final Activity activity = CocosModuleManager.getInstance().getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }
}
