/*
 * Public API of the SDK: render view creation, local camera and audio switches, joining and
 * leaving a room, broadcast messages, binding local and remote video, remote stream type and audio
 * route. createInstance returns one shared DbyEngineImpl, built only when the context is non-null
 * and native initialization succeeds. destory drops it, so a later createInstance builds a new
 * one.
 */
package com.lanberio.paassdk.live;

import android.content.Context;
import android.view.SurfaceView;

import com.lanberio.paassdk.live.impl.DbyEngineImpl;
import com.lanberio.paassdk.opengles.VideoDraw;
import com.lanberio.paassdk.video.CameraConfig;

/*
 * 多贝PaasSDK
 * */
public abstract class DbyEngine {
    private static DbyEngineImpl mInstance = null;

    /*
     * 创建渲染窗口
     * */
    public abstract SurfaceView createRenderView(boolean isCamera);

    /*
     * 是否开启双流
     * */
    public abstract int enableDualStreams(boolean enabled);

    /*
     * 开启/关闭本地音频
     * */
    public abstract boolean enableLocalAudio(boolean enable);

    /*
     *开启/关闭本地摄像头*/
    public abstract int enableLocalCamera(boolean flag);

    public abstract boolean setCameraConfig(CameraConfig cameraConfig);

    //切换摄像头
    public abstract int switchCamera();

    /**
     * 加入房间
     * */
    public abstract void joinChannel( String channelID,String uid );

    /**
     * 离开房间
     */
    public  void leaveChannel() {

    }

    /*
     *
     * message 广播的文字消息
     * */
    public abstract int sendBroadCastMessage(String message,
            DbyEventHandler.BroadCastMessageHandler broadCastResultCallback);

    //发送音频数据
    public abstract void sendAudio(byte[] data, int len);

    /*
    暂停*/
    public abstract void pause();

    /*
   恢复*/
    public abstract void recovery();

    /**
     * 设置远程视频
     */
    public abstract int setRemoteVideo(VideoDraw mRemoteVideo);

    /**
     * 设置
     * 本地视频
     *
     * @param localVideo
     */
    public abstract int setLocalVideo(VideoDraw localVideo);

    /**
     * 切换流
     *
     * @param streamType
     */
    public abstract int setRemoteVideoStreamType(String uid, int streamType);

    /**
     * 是否使用扬声器
     *
     * @param speaker
     * @return
     */
    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean speaker);

    /**
     * 构造单例 native库加载成功才初始化*/
    public static synchronized DbyEngine createInstance(Context context, String appkey, String partner, DbyEventHandler eventHandler) {
        // Returns null when the context is null or initNative fails; initNative runs on every
        // call, even when an instance already exists.
        if (context != null) {
            if (DbyEngineImpl.initNative()) {
                if (mInstance == null) {
                    // Only the first successful call's appkey, partner and handler are used; later
                    // calls get the same instance whatever they pass.
                    mInstance = new DbyEngineImpl(context, appkey, partner, eventHandler);
                }
                return mInstance;
            }
        }
        return null;
    }

    /**
     * 释放单例*/
    public void destory() {
        // Only clears the static reference; nothing is released here.
        if (mInstance != null) {
            mInstance = null;
        }
    }

}
