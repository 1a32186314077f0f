// Stand-in for Tencent's LiteAV VOD player (a video player whose licence server can't be reached
// here): startVodPlay asks the licence server, which always refuses, so it reports
// PLAY_ERR_LICENCE_CHECK_FAIL to the listener and plays nothing. Other calls keep their state.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;

public class TXVodPlayer {
    public static final int PLAY_ERR_LICENCE_CHECK_FAIL = -5;
    public static final String EVT_MSG = "EVT_MSG";

    private TXCloudVideoView mPlayerView;
    private ITXVodPlayListener mListener;
    private boolean mPlaying;
    private boolean mAutoPlay = true;
    private boolean mMute;
    private boolean mHardwareDecode;
    private int mRenderMode;
    private int mRenderRotation;
    private int mBitrateIndex = -1;
    private float mPosition;

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        mPlayerView = view;
    }

    public void setVodListener(ITXVodPlayListener listener) {
        mListener = listener;
    }

    public int startVodPlay(TXPlayInfoParams params) {
        mPlaying = false;
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString(EVT_MSG, "licence check failed for appId " + params.appId);
            mListener.onPlayEvent(this, PLAY_ERR_LICENCE_CHECK_FAIL, bundle);
        }
        return PLAY_ERR_LICENCE_CHECK_FAIL;
    }

    public void pause() {
        mPlaying = false;
    }

    /**
     * This does nothing, so isPlaying stays false; the real player resumes a paused video.
     */
    public void resume() {
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seek(float time) {
        mPosition = time;
    }

    public int stopPlay(boolean isNeedClearLastImg) {
        mPlaying = false;
        mPosition = 0;
        return 0;
    }

    /**
     * Always an empty list; the real player lists the stream's bitrates once it has loaded it.
     */
    public List<TXBitrateItem> getSupportedBitrates() {
        return new ArrayList<>();
    }

    public void setBitrateIndex(int index) {
        mBitrateIndex = index;
    }

    public boolean enableHardwareDecode(boolean enable) {
        mHardwareDecode = enable;
        return true;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void setRenderMode(int mode) {
        mRenderMode = mode;
    }

    public void setRenderRotation(int rotation) {
        mRenderRotation = rotation;
    }
}
