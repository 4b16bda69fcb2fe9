/*
 * Declares the callbacks that a playback implementation receives on top of the shared base
 * callback: kick-off, end of play, total and current time as longs, a JSON string, client online
 * and offline by uid, and seek completion.
 */
package com.lanberio.paassdk.playback.impl;

import com.lanberio.paassdk.base.BaseCppCallJavaCallback;

public interface PlaybackCppCallJavaCallback extends BaseCppCallJavaCallback {

    void clientkickOff();

    void playEndCallBack();

    void totalTimeCallBack(long duration);

    void durationCallBack(long currentTime);

    void setDatCallback(String datJson);

    void clientOnline(String uid, String apiUid);

    void clientOffline(String uid);

    void seekOverCallback();
}
