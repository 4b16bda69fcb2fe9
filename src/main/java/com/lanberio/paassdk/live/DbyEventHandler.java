/*
 * Adds no-op handlers for online count, network delay, dump protocol, traffic and fps, connection
 * state and broadcast messages to the base handlers.
 */
package com.lanberio.paassdk.live;

import com.lanberio.paassdk.base.BaseEventHandler;

public abstract class DbyEventHandler extends BaseEventHandler {
    private static final String TAG = DbyEventHandler.class.getSimpleName();


    /*
      广播返回结果
      * */
    public interface BroadCastMessageHandler {
        /**
         * Reports the statusCode of a sendBroadCastMessage call that was given this handler.
         */
        void onSendBroadCastMessageResult(int statusCode);
    }

    public void onlineUserCount(int count) {
    }

    public void onNetWorkDelay(int delay) {
    }

    //返回信令拉取结果
    public void getDumpProtocol(String protocol) {
    }

    //视频上传下载与fps
    public void onAvActions(double videoUp, double videoDown, double fpsvideo) {

    }

    //连接状态
    public void onConnectionStateChanged(int code) {
    }

    //广播消息
    public void onBroadCastMessage(String id, String msg) {
    }
}
