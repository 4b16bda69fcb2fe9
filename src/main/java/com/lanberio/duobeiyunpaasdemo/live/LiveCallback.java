package com.lanberio.duobeiyunpaasdemo.live;

/**
 * Channel events a live strategy reports to the screen. Calls may arrive on any thread.
 */
public interface LiveCallback {

    //进入频道成功
    void onJoinChannelSuccess(String channel, String uid);

    //重连成功
    void onRejoinChannelSuccess(String channel, String userId);

    //离开频道
    void onLeaveChanel();

    //广播消息
    void onBroadCastMessage(String uid, String s);

    //被踢出频道
    void onClientkickOff();

    //某人离开了频道
    void onUserOffline(String uid);

    //某人进入了频道
    void onUserJoined(String uid);

    //网络延迟
    void netDelay(int lastmileDelay);

    //远程视频开/关
    void remoteVideoStateChange(String uid, boolean state);

    //远程麦克风开/关
    void remoteMicStateChange(String uid, boolean state);

    //第一帧视频解码
    void onFirstRemoteVideoDecoded(String uid, int width, int height);

    //连接状态
    void onConnectionStateChanged(int code);

    //失败状态码
    void onStatusCode(int code);
}
