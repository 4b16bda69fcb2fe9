/*
 * Extends the base callbacks with traffic and delay stats, user presence, mic and camera state,
 * local capture setup and teardown, broadcasts, online count, dump protocol, kick-off and device
 * info, as delivered by DbyEngineCppCallJava.
 */
package com.lanberio.paassdk.live.impl;

import com.lanberio.paassdk.base.BaseCppCallJavaCallback;
import com.lanberio.paassdk.bean.UserBean;

public interface CppCallJavaCallback extends BaseCppCallJavaCallback {

    /**
     * The two traffic values arrive already divided by 1024 by DbyEngineCppCallJava.avAction.
     */
    void onAvActions(double up_bytes, double down_bytes, double realfps);

    void onNetWorkDelay(int delay);

    void clientOnLine(UserBean userBean);

    void clientOffLine(String uid);

    void userMicOnline(String uid);

    void userMicOffline(String uid);

    void userCameraOline(String uid);

    void userCameraOffline(String uid);

    void initVideoRecord();

    void destoryVideoRecord();

    void initRecordPcm();

    //释放pcm录制
    void destoryRecordPcm();

    //广播消息 uid聊天者 ，content文字内容
    void broadCastMessage(String uid, String content);

    //查询在线人数
    void onlineUserCount(int count);

    //cpp内部自己生成的协议
    void setDumpProtocol(String dumpProtocol);

    void clientkickOff();

    //获取设备信息
    String setDevInfo(String content);
}
