package com.lanberio.paassdk.playback;

import com.lanberio.paassdk.base.BaseEventHandler;

/**
 * 回调信息结构
 */

public abstract class DbyPlaybackEventHandler extends BaseEventHandler {

    /**
     *
     * @param currentTime 当前时间点
     */
    public void durationTimeCallBack(final long currentTime) {

    }

    /**
     *
     * @param time 视频总时长
     */
    public void totalTimeCallBack(final long time) {

    }

    /**
     * 播放结束提示
     */
    public void playEndCallBack() {

    }

    /**
     *
     * @param state seek的状态，成功或失败
     */
    public void seekResultCallback(int state) {

    }

    /**
     *
     * @param time 课程开始时间
     * @param data 消息体
     *
     */
    public void customEventsCallback(long time, String data) {

    }
}
