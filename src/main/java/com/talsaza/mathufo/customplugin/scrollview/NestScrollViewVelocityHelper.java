/*
 * Feeds each touch event into a VelocityTracker and, when a gesture ends or is cancelled, stores
 * its X and Y velocity in pixels per second for the getters. The stored values stay until the next
 * gesture ends.
 */
package com.talsaza.mathufo.customplugin.scrollview;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class NestScrollViewVelocityHelper {

    private Context mContext;
    private VelocityTracker mVelocityTracker;
    private float mXVelocity;
    private float mYVelocity;

    public NestScrollViewVelocityHelper(Context context) {
        mContext = context;
    }

    public void calculateVelocity(MotionEvent ev) {
        final int action = ev.getAction();
        final int actionMasked = action & MotionEvent.ACTION_MASK;

        // The tracker is obtained lazily, so a new one starts with the first event after the last
        // one was recycled.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                final ViewConfiguration configuration = ViewConfiguration.get(mContext);
                final int maxVelocity = configuration.getScaledMaximumFlingVelocity();
                // A unit of 1000 gives pixels per second, capped at the system's maximum fling
                // velocity.
                mVelocityTracker.computeCurrentVelocity(1000, maxVelocity);
                mXVelocity = mVelocityTracker.getXVelocity();
                mYVelocity = mVelocityTracker.getYVelocity();
                if (mVelocityTracker != null) {
                    // Recycling returns the tracker to its pool, and setting it to null makes the
                    // next event obtain a fresh one.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            }
        }
    }

    public float getXVelocity() {
        return mXVelocity;
    }

    public float getYVelocity() {
        Log.i("NestScrollView",  "get this.mYVelocity : " + mYVelocity);
        return mYVelocity;
    }
}
