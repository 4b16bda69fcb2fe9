/*
 * Adapts DbyEngine to the Livestrategy interface. The constructor reads the saved room and user
 * ids and creates the engine with its event handler; each command is forwarded to the engine, and
 * each engine event is passed on to the one LiveCallback set by setLiveCallback. Events that
 * arrive while no callback is set are dropped. Video views are created by the engine through
 * getSurfaceview and tied to a user by wrapping them in VideoDraw.
 */
package com.lanberio.duobeiyunpaasdemo.live.impl;

import android.content.Context;
import android.view.SurfaceView;

import com.lanberio.duobeiyunpaasdemo.live.LiveCallback;
import com.lanberio.duobeiyunpaasdemo.live.Livestrategy;
import com.lanberio.duobeiyunpaasdemo.utils.Constant;
import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.paassdk.bean.VideoState;
import com.lanberio.paassdk.live.DbyEngine;
import com.lanberio.paassdk.live.DbyEventHandler;
import com.lanberio.paassdk.opengles.VideoDraw;
import com.lanberio.paassdk.video.CameraConfig;

/**
 * Livestrategy on DbyEngine. The room id and user id are the ones MainActivity saved.
 */
public class DbyLivestrategy implements Livestrategy {

    private static final String APPKEY = "demo_appkey";
    private static final String PARTNER = "demo_partner";

    private DbyEngine mEngine;
    private LiveCallback liveCallback;
    private String roomId;
    private String userId;

    public DbyLivestrategy(Context context) {
        // Both ids are read only once, here. Values saved after construction are not used until a
        // new strategy is built.
        roomId = SharePreUtils.getInstance(context).getValue(Constant.CHANNELID, "");
        userId = SharePreUtils.getInstance(context).getValue(Constant.USERID, "0");
        // eventHandler is already set at this point, because field initialisers run before the
        // constructor body even though the field appears lower in the source.
        mEngine = DbyEngine.createInstance(context, APPKEY, PARTNER, eventHandler);
    }

    /**
     * Hands every engine event to the matching LiveCallback method.
     */
    private final DbyEventHandler eventHandler = new DbyEventHandler() {
        // Both engine errors and status codes arrive at onStatusCode, so the screen cannot tell
        // them apart by which method is called.
        @Override
        public void onError(int errcode) {
            if (liveCallback != null) {
                liveCallback.onStatusCode(errcode);
            }
        }

        @Override
        public void onStatusCode(int statuscode) {
            if (liveCallback != null) {
                liveCallback.onStatusCode(statuscode);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, String userId) {
            if (liveCallback != null) {
                liveCallback.onJoinChannelSuccess(channel, userId);
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, String userId) {
            if (liveCallback != null) {
                liveCallback.onRejoinChannelSuccess(channel, userId);
            }
        }

        @Override
        public void onLeaveChannel() {
            if (liveCallback != null) {
                liveCallback.onLeaveChanel();
            }
        }

        @Override
        public void onUserJoined(String uid) {
            if (liveCallback != null) {
                liveCallback.onUserJoined(uid);
            }
        }

        // The engine's user-leave event is passed on as onUserOffline.
        @Override
        public void onUserLeave(String uid) {
            if (liveCallback != null) {
                liveCallback.onUserOffline(uid);
            }
        }

        @Override
        public void onClientkickOff() {
            if (liveCallback != null) {
                liveCallback.onClientkickOff();
            }
        }

        @Override
        public void onFirstRemoteVideoDecoded(String uid, int width, int height) {
            if (liveCallback != null) {
                liveCallback.onFirstRemoteVideoDecoded(uid, width, height);
            }
        }

        // INIT maps to true and STOP to false in remoteVideoStateChange; any other state produces
        // no call.
        @Override
        public void onRemoteVideoStateChanged(String uid, VideoState videoState) {
            if (liveCallback == null) {
                return;
            }
            // FIRST_FRAME is ignored: onFirstRemoteVideoDecoded covers it.
            if (videoState == VideoState.INIT) {
                liveCallback.remoteVideoStateChange(uid, true);
            } else if (videoState == VideoState.STOP) {
                liveCallback.remoteVideoStateChange(uid, false);
            }
        }

        @Override
        public void onRemoteMicStateChange(String uid, boolean mic_on_off) {
            if (liveCallback != null) {
                liveCallback.remoteMicStateChange(uid, mic_on_off);
            }
        }

        @Override
        public void onNetWorkDelay(int delay) {
            if (liveCallback != null) {
                liveCallback.netDelay(delay);
            }
        }

        @Override
        public void onConnectionStateChanged(int code) {
            if (liveCallback != null) {
                liveCallback.onConnectionStateChanged(code);
            }
        }

        @Override
        public void onBroadCastMessage(String id, String msg) {
            if (liveCallback != null) {
                liveCallback.onBroadCastMessage(id, msg);
            }
        }
    };

    /**
     * Replaces any earlier callback. Passing null silences all events.
     */
    @Override
    public void setLiveCallback(LiveCallback liveCallback) {
        this.liveCallback = liveCallback;
    }

    @Override
    public void startLive() {
        // The camera is enabled first so setLocalVideo finds it.
        mEngine.enableLocalCamera(true);
        // A new default CameraConfig is applied on every start.
        mEngine.setCameraConfig(new CameraConfig());
        mEngine.enableLocalAudio(true);
        // Joins the room read at construction. The outcome arrives later through
        // onJoinChannelSuccess or the status callbacks.
        mEngine.joinChannel(roomId, userId);
    }

    @Override
    public void stopLive() {
        // Leaving is asynchronous: completion arrives as the engine's onLeaveChannel and is passed
        // on as onLeaveChanel.
        mEngine.leaveChannel();
    }

    @Override
    public void destory() {
        mEngine.destory();
    }

    @Override
    public int openCamera(boolean open) {
        // Unlike openAudioRecord, this returns the engine's result to the caller.
        return mEngine.enableLocalCamera(open);
    }

    @Override
    public void openAudioRecord(boolean open) {
        mEngine.enableLocalAudio(open);
    }

    @Override
    public void exchangeCamera() {
        mEngine.switchCamera();
    }

    @Override
    public SurfaceView getSurfaceview(boolean isLocal) {
        // Each call creates a new view. It is tied to a user only when passed to setLocalVideo or
        // setRemoteVideo.
        return mEngine.createRenderView(isLocal);
    }

    @Override
    public void setLocalVideo(SurfaceView surfaceView) {
        // The local renderer is keyed by the same userId that joinChannel uses.
        mEngine.setLocalVideo(new VideoDraw(surfaceView, userId));
    }

    @Override
    public void setRemoteVideo(SurfaceView surfaceView, String uid) {
        mEngine.setRemoteVideo(new VideoDraw(surfaceView, uid));
    }

    @Override
    public void setRemoteVideoStreamType(String uid, int type) {
        mEngine.setRemoteVideoStreamType(uid, type);
    }

    @Override
    public void sendMessage(String message, final SendMessageCallback callback) {
        // The engine's immediate return code is kept. A code of 0 means the outcome will come
        // later through onSendBroadCastMessageResult.
        int code = mEngine.sendBroadCastMessage(message, new DbyEventHandler.BroadCastMessageHandler() {
            @Override
            public void onSendBroadCastMessageResult(int statusCode) {
                // A null callback is accepted; the result is then discarded.
                if (callback != null) {
                    callback.sendCallback(statusCode);
                }
            }
        });
        // A refused send never reaches the handler, so its code is passed on here.
        if (code != 0 && callback != null) {
            callback.sendCallback(code);
        }
    }
}
