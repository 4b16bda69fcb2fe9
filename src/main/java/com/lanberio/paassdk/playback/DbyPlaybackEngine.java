/*
 * Abstract playback API whose static factory lazily builds one DbyPlaybackEngineImpl that is
 * shared by every caller. Native initialisation is attempted on each createInstance call before
 * the stored instance is checked. destory clears the stored reference, so the next createInstance
 * builds a fresh engine.
 */
package com.lanberio.paassdk.playback;

import android.content.Context;
import android.view.SurfaceView;

import com.lanberio.paassdk.opengles.VideoDraw;
import com.lanberio.paassdk.playback.impl.DbyPlaybackEngineImpl;

public abstract class DbyPlaybackEngine {

    /**引擎单例实例 */
    private static DbyPlaybackEngineImpl mInstance = null;

    /**
     * @param context 上下文
     * @param appkey 应用appkey
     * @param partner 合作方信息
     * @param playbackEventHandler 回调事件处理程序
     * @return 返回完成初始化的 DbyPlaybackEngineImpl 对象，context 为空或 native 初始化失败时返回 null
     * 初始化并返回单例
     */
    public static synchronized DbyPlaybackEngineImpl createInstance(Context context, String appkey, String partner ,
                                                                    DbyPlaybackEventHandler playbackEventHandler) {

        // A null context returns null before any native work is attempted.
        if (context == null) {
            return null;
        }

        // initNative runs even when an instance already exists, and a false result returns null
        // while leaving any stored instance in place.
        if (!DbyPlaybackEngineImpl.initNative()) {
            return null;
        }

        // Once an instance exists, the appkey, partner and handler passed by later calls are
        // ignored.
        if (mInstance == null) {
            mInstance = new DbyPlaybackEngineImpl(context, appkey, partner, playbackEventHandler);
        }
        return mInstance;
    }


    /**
     * @param channelName 需要观看的视频频道
     * 视频观看订阅
     */
    public abstract void joinChannel(String channelName);

    /**
     * 释放资源
     */
    public abstract void leaveChannel();

    public abstract SurfaceView createRenderView();

    public abstract void setRemoteVideoStreamType(final String uid, final int streamType);

    public abstract float setSpeed(float speed);

    public abstract int play();

    public abstract int pause();

    public abstract int seek(long timestamp);

    public abstract int exchangeLine();

    public abstract int setVideoRender(VideoDraw render);

    public abstract void onPauseApi();

    public abstract void onResumeApi();

    /**
     * Only the static reference is dropped; the native layer is not touched here.
     */
    public void destory() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

}
