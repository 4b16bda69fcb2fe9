/*
 * Receives the audio and video events that DbyEngineCppCallJava forwards: remote video setup,
 * status codes, PCM player setup and playback, YUV frames and player teardown, keyed by user id.
 */
package com.lanberio.paassdk.base;

import java.nio.ByteBuffer;

public interface BaseCppCallJavaCallback {

    void onRemoteVideoInit(String userId);

    //回调状态码
    void onStatusCode(int statuscode);

    void initAudioPcm();

    //播放pcm 数据
    int playPcmData(byte[] audiodata, int len);

    //实时刷新远程视频画面
    void playVideoData(String userId, ByteBuffer buffersY, ByteBuffer buffersU, ByteBuffer buffersV, int len, int w, int h);

    //释放停止播放
    void destoryVideoPlayer(String userId);
}
