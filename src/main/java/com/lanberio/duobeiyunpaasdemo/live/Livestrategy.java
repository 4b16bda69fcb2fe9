package com.lanberio.duobeiyunpaasdemo.live;

import android.view.SurfaceView;

import com.lanberio.duobeiyunpaasdemo.live.impl.SendMessageCallback;

/**
 * One way of running a live channel; VideoActivity only talks to this interface.
 */
public interface Livestrategy {

    void setLiveCallback(LiveCallback liveCallback);

    //进入频道
    void startLive();

    //离开频道，结果由 LiveCallback.onLeaveChanel 返回
    void stopLive();

    //释放引擎
    void destory();

    /**
     * Returns 0 on success, otherwise the engine's error code.
     */
    int openCamera(boolean open);

    void openAudioRecord(boolean open);

    //切换摄像头
    void exchangeCamera();

    SurfaceView getSurfaceview(boolean isLocal);

    void setLocalVideo(SurfaceView surfaceView);

    void setRemoteVideo(SurfaceView surfaceView, String uid);

    /**
     * type 0 is the big stream, 1 the small one.
     */
    void setRemoteVideoStreamType(String uid, int type);

    void sendMessage(String message, SendMessageCallback callback);
}
