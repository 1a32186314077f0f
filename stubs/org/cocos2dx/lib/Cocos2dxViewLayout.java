// Stand-in for the Cocos engine's view layout (org.cocos2dx.lib, shipped only inside the engine's
// Android build). It holds the one CocosLayout the app shows, a GL surface view and one "GL" thread.
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

import com.cocos.CocosLayout;
import com.cocos.CocosModuleManager;

public class Cocos2dxViewLayout {
    private static Cocos2dxViewLayout sInstance;

    private final CocosLayout mLayout;
    private final GLSurfaceView mGLSurfaceView;
    private final Handler mGLHandler;
    public int renderRequests;

    private Cocos2dxViewLayout() {
        android.content.Context context = CocosModuleManager.getInstance().getCurrentActivity();
        if (context == null) context = android.app.ActivityThread.currentApplication();
        mLayout = new CocosLayout(context);
        mGLSurfaceView = new GLSurfaceView(context) {
            // The engine's renderer draws a frame on each request; none runs here, so requests are counted.
            @Override
            public void requestRender() {
                renderRequests++;
            }
        };
        mLayout.addView(mGLSurfaceView);
        HandlerThread glThread = new HandlerThread("GL");
        glThread.start();
        mGLHandler = new Handler(glThread.getLooper());
    }

    public static synchronized Cocos2dxViewLayout getInstance() {
        if (sInstance == null) {
            sInstance = new Cocos2dxViewLayout();
        }
        return sInstance;
    }

    public CocosLayout getLayout() {
        return mLayout;
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
