/*
 * Default handlers for engine events: errors, status codes, joining, rejoining and leaving a room,
 * other users joining or leaving, being kicked off, the first decoded remote frame, and remote
 * video and mic state. Every method has an empty body, so a subclass overrides only the events it
 * needs.
 */
package com.lanberio.paassdk.base;

import com.lanberio.paassdk.bean.VideoState;

/*
* 通用回调提示*/
public abstract class BaseEventHandler {

    public void onError(int errcode) {
    }

    /*
    状态码回调
    * */
    public void onStatusCode(int statuscode) {
    }

    /*
    加入房间成功后回调，*/
    public void onJoinChannelSuccess(String channel, String userId) {
    }

    /*
    房间断开后重连成功回调，*/
    public void onRejoinChannelSuccess(String channel, String userId) {
    }

    /*
    客户端离开房间 */
    public void onLeaveChannel() {
    }

    /*
    某个客户端加入房间 */
    public void onUserJoined(String uid) {
    }

    /*
    某个客户端离开房间，*/
    public void onUserLeave(String uid) {
    }

    /*
    当前用户被踢出房间 */
    public void onClientkickOff() {
    }

    /*
    第一帧视频解码，显示界面
    * */
    public void onFirstRemoteVideoDecoded(String uid, int width, int height) {
    }

    /*
    远程视频状态改变数据刷新 */
    public void onRemoteVideoStateChanged(String uid, VideoState videoState) {
    }

    /*
    远程用户麦克风状态改变回调 */
    public void onRemoteMicStateChange(String uid, boolean mic_on_off) {
    }
}
