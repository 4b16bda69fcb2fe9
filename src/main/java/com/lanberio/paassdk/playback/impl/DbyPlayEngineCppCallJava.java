/*
 * Receives calls from native code and forwards them to one static PlaybackCppCallJavaCallback.
 * Presence, dat, status, progress, end and seek events are wrapped as actions and queued on a
 * pipeline thread that setPlaybackCppCallJavaCallback creates, so until that setter runs they are
 * discarded. Audio setup, PCM, video init, frame and teardown calls instead invoke the callback
 * directly on the calling thread. The callback and the pipeline are static, so every instance
 * shares them and the most recent setter call decides where events go.
 */
package com.lanberio.paassdk.playback.impl;

import com.lanberio.paassdk.queue.impl.InvokingPipeline;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 *  cpp回调上来的回调函数，具体执行可以替换
 */
public class DbyPlayEngineCppCallJava {
    /**
     * Static and package-visible so the static pushVideoData and the queued actions can read it
     * without an instance.
     */
    static PlaybackCppCallJavaCallback playbackCppCallJavaCallback;
    private static InvokingPipeline invokingPipeline;

    public void setPlaybackCppCallJavaCallback(PlaybackCppCallJavaCallback playbackCppCallJavaCallback) {
        DbyPlayEngineCppCallJava.playbackCppCallJavaCallback = playbackCppCallJavaCallback;
        // Each call builds a new pipeline and replaces the stored reference, so later events go to
        // the newest thread.
        invokingPipeline = new InvokingPipeline("cppPlaybackCallJavaPipeLine_thread");
    }

    void post(final InvokingPipeline.Action action) {
        // Events arriving before the setter has run are dropped rather than buffered.
        if (invokingPipeline == null) {
            return;
        }
        invokingPipeline.queueEvent(action);
    }


    /**
     *
     * @param uid 用户标识
     * @param userName 用户名
     * @param role 用户角色
     * @param apiUid 接口层用户标识
     * @param isMyself 是否为自己
     */
    void clientOnLine(final String uid, final String userName, int role, final String apiUid, boolean isMyself) {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                // The callback is read when the action runs on the pipeline thread, not when the
                // event was queued, so it uses whichever callback is current at that moment.
                if (playbackCppCallJavaCallback != null) {
                    // Only uid and apiUid are forwarded; userName, role and isMyself go no
                    // further.
                    playbackCppCallJavaCallback.clientOnline(uid, apiUid);
                }
            }
        });
    }

    /**
     *
     * @param uid 用户标识
     */
    void clientOffLine(final String uid) {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                if (playbackCppCallJavaCallback != null) {
                    playbackCppCallJavaCallback.clientOffline(uid);
                }
            }
        });
    }


    /**
     *
     * @param usermap 当前视频流中用户的集合
     */
    private void getUserList(HashMap<String, String> usermap) {

    }

    /**
     *
     * @param datJson dat数据的json字符串
     */
    private void setdatCallback(final String datJson) {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                if (playbackCppCallJavaCallback != null) {
                    // The JSON string is passed through unparsed.
                    playbackCppCallJavaCallback.setDatCallback(datJson);
                }
            }
        });
    }

    /**
     *
     * @param broadcastMap c++广播的消息
     */
    void setcustomEventsCallback(Map<String, byte[]> broadcastMap) {

    }

    /**
     *
     * @param code 状态码
     * @param infoStr 状态信息
     */
    void statusCodeCallBack(final int code, String infoStr) {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                if (playbackCppCallJavaCallback != null) {
                    // Only the code reaches the callback; infoStr is not forwarded.
                    playbackCppCallJavaCallback.onStatusCode(code);
                }
            }
        });
    }

    /**
     * 初始化音频播放
     */
    void initAudioPcm() {
        // This call is not queued, so audio setup finishes on the caller's thread before the
        // method returns.
        if (playbackCppCallJavaCallback != null) {
            playbackCppCallJavaCallback.initAudioPcm();
        }
    }
    /**
     *
     * @param data 回调给客户的音频数据
     * @param size 音频数据的大小
     */
    void  playPcmData(byte[] data, int size) {
        // Data and size are handed over as received, with no copy or bounds check here.
        if (playbackCppCallJavaCallback != null) {
            playbackCppCallJavaCallback.playPcmData(data, size);
        }
    }

    /**
     *
     * @param userId 用户标识
     * 初始化一个播放器，创建view
     */
    void initVideoPlay(String userId) {
        if (playbackCppCallJavaCallback != null) {
            playbackCppCallJavaCallback.onRemoteVideoInit(userId);
        }
    }


    /**
     *
     * @param userId 用户标识
     * @param buffersY Y数据
     * @param buffersU U数据
     * @param buffersV V数据
     * @param size 数据大小
     * @param width 宽
     * @param height 高
     * 传递视频数据流到播放器
     */
    static void pushVideoData(String userId,
                              ByteBuffer buffersY,
                              ByteBuffer buffersU,
                              ByteBuffer buffersV, int size, int width, int height) {
        // Static so native code can push frames without an instance; the Y, U and V planes go
        // straight to the callback on the caller's thread with width and height unchanged.
        if (playbackCppCallJavaCallback != null) {
            playbackCppCallJavaCallback.playVideoData(userId, buffersY, buffersU, buffersV, size, width, height);
        }
    }

    /**
     *
     * @param userId 用户标识
     * 销毁播放器
     */
    void destroyVideoPlayer(String userId) {
        // Runs synchronously, so the player is torn down before control returns to native code.
        if (playbackCppCallJavaCallback != null) {
            playbackCppCallJavaCallback.destoryVideoPlayer(userId);
        }
    }

    /**
     *
     * @param currentTime 当前播放时间
     * 刷新当前播放进度
     */
    void durationCallBack(final long currentTime) {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                if (playbackCppCallJavaCallback != null) {
                    // Progress ticks are delivered on the pipeline thread, separately from the
                    // frames pushed directly.
                    playbackCppCallJavaCallback.durationCallBack(currentTime);
                }
            }
        });
    }

    /**
     *
     * @param times 视频总时长
     * 初始化总时长进度条使用
     */
    void totalTimeCallBack(final long times) {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                if (playbackCppCallJavaCallback != null) {
                    playbackCppCallJavaCallback.totalTimeCallBack(times);
                }
            }
        });
    }


    /**
     * 播放结束回调
     */
    void playEndCallBack() {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                if (playbackCppCallJavaCallback != null) {
                    playbackCppCallJavaCallback.playEndCallBack();
                }
            }
        });
    }



    /**
     * 拖动结束回调
     */
    void seekOverCallback() {
        post(new InvokingPipeline.Action() {

            @Override
            public void run() {
                if (playbackCppCallJavaCallback != null) {
                    // No seek state is passed here, although the handler's seekResultCallback
                    // takes one.
                    playbackCppCallJavaCallback.seekOverCallback();
                }
            }
        });
    }
}
