/*
 * Bridges an Android app to a native live-streaming engine loaded from the "DbyEngine" library.
 * Public calls check their arguments, act on local camera, audio and player objects on the
 * caller's thread, and queue native requests on the InvokingPipeline. The native side calls back
 * through the CppCallJava methods to report users, media and status, and these become
 * DbyEventHandler events. Two concurrent maps are shared by both directions: userIDsMap maps
 * internal ids to users carrying an external api uid, and userVideosMap tracks remote video state
 * per internal id. The native library must be loaded through initNative before any native method
 * is used, and joinChannel starts the session.
 */
package com.lanberio.paassdk.live.impl;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceView;

import com.lanberio.paassdk.analysis.LiveAnalysis;
import com.lanberio.paassdk.audio.AudioPublisher;
import com.lanberio.paassdk.base.AVPlayerManager;
import com.lanberio.paassdk.bean.UserBean;
import com.lanberio.paassdk.bean.VideoInfoBean;
import com.lanberio.paassdk.bean.VideoState;
import com.lanberio.paassdk.live.DbyEngine;
import com.lanberio.paassdk.live.DbyEventHandler;
import com.lanberio.paassdk.opengles.GLFrameSurfaceView;
import com.lanberio.paassdk.opengles.VideoDraw;
import com.lanberio.paassdk.queue.impl.InvokingPipeline;
import com.lanberio.paassdk.utils.DbyEngineConstant;
import com.lanberio.paassdk.utils.log.DBYLog;
import com.lanberio.paassdk.video.CameraConfig;
import com.lanberio.paassdk.video.CameraFactory;
import com.lanberio.paassdk.video.DBCameraSurfaceView;
import com.lanberio.paassdk.video.ICamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Public ids given by the app are external api uids, while the native side and the player work
 * with internal uids. Each call that crosses between them translates through userIDsMap.
 */
public class DbyEngineImpl extends DbyEngine implements CppCallJavaCallback {
    private static final String TAG = DbyEngineImpl.class.getSimpleName();
    private Context mContext;

    private DbyEventHandler mEventHandler;
    /**
     * CPP回调JAVA的对象
     */
    private final DbyEngineCppCallJava cppCallJava;
    /**
     * Queue on which native requests run off the caller's thread, in the order they were posted.
     * If it is null, postAsyThread returns -1 and nothing runs.
     */
    private InvokingPipeline mInvokingPipeline;

    /**
     * External uid passed to joinChannel. clientOffLine compares it with a user's external id so
     * that our own offline event is ignored.
     */
    private String userId;


    /**
     * 只允许加载一次native库
     */
    private static boolean isLoadNativeLib = false;

    /**
     * Plays remote audio and video. Players are keyed by internal user id.
     */
    private final AVPlayerManager mAVPlayerManager;
    private AudioPublisher audioPublisher;
    private DBCameraSurfaceView surfaceView;
    /**
     * Created lazily by enableLocalCamera with the front-facing camera. It is closed but kept by
     * release.
     */
    private ICamera camera;
    /**
     * Created on the first join attempt that passes the channel and uid checks, then kept across
     * later joins. sendMediaswitch reports media events with the codes listed in initRecordPcm.
     */
    private LiveAnalysis mLiveAnalysis;
    /**
     * Channel name from the last joinChannel call. It is echoed back in the join and rejoin
     * events.
     */
    private String channnel;
    /**
     * Internal uid to user, filled by clientOnLine and emptied by removeUser and release. When an
     * id is missing, the lookups below return "".
     */
    private Map<String, UserBean> userIDsMap = new ConcurrentHashMap<>();
    /**
     * Internal uid to remote video state. An entry is created in INIT by userCameraOline, moves to
     * FIRST_FRAME on the first decoded frame, and is removed by userCameraOffline or release.
     */
    private Map<String, VideoInfoBean> userVideosMap = new ConcurrentHashMap<>();
    // 用于区分onJoinChannelSuccess 与 onRejoinChannelSuccess
    private boolean isJoined = false;

    /**
     * The app key and partner are written to static fields of DbyEngineConstant, so getAuthInfo
     * uses the values of the most recently constructed engine. The native callback target is set
     * and the pipeline is created here, so callbacks and queued requests work from the start.
     */
    public DbyEngineImpl(Context context, String appkey, String parthner, DbyEventHandler eventHandler) {
        mContext = context;
        DbyEngineConstant.appkey = appkey;
        DbyEngineConstant.partner = parthner;
        // DBY LOG的初始化，路径：包名/lanberio_paas
        DBYLog.init(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getPackageName() + File.separator + "lanberio_paas");
        DBYLog.i("DbyEngineImpl parameter context=" + context + ", DbyEventHandler=" + eventHandler);
        mEventHandler = eventHandler;
        // 初始化CPP调用JAVA的类
        cppCallJava = new DbyEngineCppCallJava();
        cppCallJava.setCpppCallJavaCallback(this);
        // 队列的初始化
        mInvokingPipeline = new InvokingPipeline("dbyEngine_javacallcpp");

        mAVPlayerManager = new AVPlayerManager(mContext);
    }

    /**
     * 为下面jni使用 , 全局只允许load一次 jni文件
     */
    public static synchronized boolean initNative() {
        // Guarded by the class lock. Once loaded, later calls return without loading again; a
        // failed load is tried again on the next call.
        if (!isLoadNativeLib) {
            loadNativeLib();
        }
        return isLoadNativeLib;
    }

    @Override
    public void joinChannel(final String channnel, final String uid) {
        // Both fields are set on the caller's thread before the auth work is queued, so later
        // callbacks already see the channel and uid.
        this.channnel = channnel;
        this.userId = uid;
        DBYLog.i("joinChannel parameter channnel=" + channnel + ", uid=" + uid);
        /* 鉴权及加入频道放在队列线程中执行 */
        postAsyThread(new InvokingPipeline.Action() {
            @Override
            public void run() {
                // getAuthInfo builds a URL and fetches the auth info from it, then joins natively,
                // all on the pipeline and not on the caller's thread.
                getAuthInfo(channnel, uid);
            }
        });
    }

    @Override
    public boolean enableLocalAudio(final boolean open) {
        // The publisher is created here or in initRecordPcm, whichever runs first. The local push
        // gate changes at once, while the mic request reaches native later through the queue. The
        // result is always true.
        if (audioPublisher == null) {
            audioPublisher = new AudioPublisher(this);
        }
        audioPublisher.canPushAudio(open);
        postAsyThread(new InvokingPipeline.Action() {
            @Override
            public void run() {
                sendMicReq(open);
            }
        });
        return true;
    }

    @Override
    public int enableLocalCamera(final boolean open) {
        int ret = 0;
        if (mContext == null) {
            return -1;
        }
        // Opening or closing happens only after setLocalVideo has stored a preview view. For
        // example, enableLocalCamera(true) before setLocalVideo returns 0 without opening the
        // camera, and only the native request is sent.
        if (camera == null) {
            camera = CameraFactory.createCamera(mContext, Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera.setDbyEngine(this);
        }
        if (surfaceView != null) {
            if (open) {
                ret = camera.openCamera();
            } else {
                ret = camera.closeCamera();
            }
        }
        postAsyThread(new InvokingPipeline.Action() {
            @Override
            public void run() {
                sendCamReq(open);
            }
        });
        return ret;
    }

    @Override
    public boolean setCameraConfig(CameraConfig config) {
        DBYLog.i("setCameraConfig config=" + config);
        if (camera != null) {
            camera.setCameraConfig(config);
        }
        return true;
    }

    @Override
    public SurfaceView createRenderView(boolean isLocal) {
        // A local view is a camera preview surface and a remote view is a GL frame surface.
        // setLocalVideo casts its view to DBCameraSurfaceView, so it needs a view made with
        // isLocal true.
        if (mContext != null) {
            if (isLocal) {
                return new DBCameraSurfaceView(mContext);
            } else {
                return new GLFrameSurfaceView(mContext);
            }
        } else {
            return null;
        }
    }

    @Override
    public int setRemoteVideo(VideoDraw vr) {
        DBYLog.i("setRemoteVideo parameter=" + vr);
        if (mAVPlayerManager == null) {
            return -1;
        }
        if (vr == null) {
            return -2;
        }
        // The player is keyed by internal id, so a new VideoDraw is built with the translated id.
        // An unknown or null uid gives "" and the method returns -3.
        String internalUserId = getInternalUserId(vr.getUid());
        //找不到对应用户，返回
        if ("".equals(internalUserId)) {
            return -3;
        }
        VideoDraw videoDraw = new VideoDraw(vr.getSurfaceView(), internalUserId);
        return mAVPlayerManager.setRemoteVideo(videoDraw);
    }

    @Override
    public int setLocalVideo(VideoDraw vr) {
        DBYLog.i("setLocalVideo parameter=" + vr);
        // The camera exists only after enableLocalCamera has been called. Storing the view here
        // lets later enableLocalCamera calls actually open or close the camera.
        if (camera == null) {
            return -1;
        }
        surfaceView = (DBCameraSurfaceView) vr.getSurfaceView();
        camera.setPreViewSurface(surfaceView);
        return 0;
    }


    @Override
    public void leaveChannel() {
        if (mLiveAnalysis != null) {
            mLiveAnalysis.clientOffLine();
        }
        // isStop true makes the queued event onLeaveChannel rather than onClientkickOff.
        release(true);
        super.leaveChannel();
    }

    @Override
    public void recovery() {
        recoveryApi();
    }

    @Override
    public void pause() {
        pauseApi();
    }

    @Override
    public int enableDualStreams(final boolean isopen) {
        // The result is only whether the request was queued: 0 when queued and -1 without a
        // pipeline. The native outcome is not returned.
        return postAsyThread(new InvokingPipeline.Action() {
            @Override
            public void run() {
                enableDualStream(isopen);
            }
        });
    }

    @Override
    public int setRemoteVideoStreamType(final String uid, final int videoType) {
        // The lookup runs before validation. A null uid gives "" and then -2, and a user without a
        // video entry, such as one whose camera is not online, gives -3.
        String internalUserId = getInternalUserId(uid);
        DBYLog.i("setRemoteVideoStreamType parameter uid=" + uid + ",internalUserId=" + internalUserId + ", videoType=" + videoType);
        //参数校验
        if (uid == null || "".equals(uid)) {
            return -2;
        }
        if (!userVideosMap.containsKey(internalUserId)) {
            return -3;
        }
        return postAsyThread(new InvokingPipeline.Action() {
            @Override
            public void run() {
                // The id is looked up again on the worker because the maps can change before the
                // action runs. A videoType of 1 selects mode true, and any other value selects
                // false.
                String internalUserId = getInternalUserId(uid);
                switchDualStreamMode(internalUserId, videoType == 1);
            }
        });
    }

    /**
     * Runs on the pipeline. A failed channel check reports 9901, a uid with emoji reports 9902,
     * and a null auth result reports 9900. A nonzero native join result is reported as that code
     * itself. Analytics are sent only after a successful join while a handler is set.
     */
    private void getAuthInfo(final String channnel, String uid) {
        boolean checkChannel = DbyEngineConstant.checkChannel(channnel);
        if (!checkChannel) {
            if (mEventHandler != null) {
                mEventHandler.onError(9901);
            }
            return;
        }

        boolean hasEmoj = DbyEngineConstant.checkEmoji(uid);
        if (hasEmoj) {
            if (mEventHandler != null) {
                mEventHandler.onError(9902);
            }
            return;
        }

        if (mLiveAnalysis == null) {
            mLiveAnalysis = new LiveAnalysis();
            mLiveAnalysis.sendInit();
        }

        String parameter = "2";
        String url = DbyEngineConstant.generateAuthInfoUrl(DbyEngineConstant.appkey, DbyEngineConstant.partner, channnel, uid,uid, parameter);
        String authInfo = DbyEngineConstant.getAuthInfo(url);
        DBYLog.i("getAuthInfo  authInfo received=" + (authInfo != null));
        if (authInfo == null) {
            if (mEventHandler != null) {
                mEventHandler.onError(9900);
            }
            return;
        }
        String versionInfo = DbyEngineConstant.getAPPInfo(mContext);
        setVersion(versionInfo, "1.0");
        // The arguments 6000 and true fill the sessionId and isLive parameters of the native join.
        int ret = joinChannel(authInfo, 6000, true);
        if (mEventHandler != null) {
            if (ret != 0) {
                mEventHandler.onError(ret);
                return;
            } else {
                sendSdkAnalysis(url);
            }
        }
    }

    private void sendSdkAnalysis(String url) {
        if (mLiveAnalysis != null) {
            // The room id, uid and SDK version come from the native side, so this must follow a
            // successful native join.
            mLiveAnalysis.init(getRoomId(), getUid(), mContext, getCPPSdkVersion());
            mLiveAnalysis.sendEnvInfo(url);
        }
    }


    private native void setVersion(String appinfo, String version);

    private native String getUid();

    private native int pauseApi();

    private native int recoveryApi();

    /**
     * 加入频道
     *
     * @param authInfo  token信息
     * @return 加入房间结果
     */
    private native int joinChannel(String authInfo, int sessionId, boolean isLive);

    /**
     * 停止频道
     *
     * @return stopchannel里面的结果返回
     */
    private native int stopChannel();

    /***
     * java的数据传给CPP
     * @param broadcastdata 数据
     */

    private native int sendBroadcastEvent(String broadcastdata);

    /**
     * mode is true only when setRemoteVideoStreamType was given videoType 1.
     */
    private native void switchDualStreamMode(String userId, boolean mode);

    /**
     * 本地语音开关命令
     */
    private native void sendMicReq(boolean canPush);

    /**
     * 开启/关闭双码流
     */
    private native void enableDualStream(boolean isopen);

    /**
     * 本地摄像头开关接口
     */
    private native void sendCamReq(boolean canopen);

    /**
     * Receives the buffers passed to sendAudio.
     */
    private native void recordAudioData(byte[] bufferdata, int len);

    private native String getRoomId();

    private native String getCPPSdkVersion();

    /**
     * 加载native库
     */
    private static synchronized void loadNativeLib() {
        // A failed load is caught, so the flag stays false and initNative reports false.
        try {
            System.loadLibrary("DbyEngine");
            isLoadNativeLib = true;
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
        }
    }

    public native void recordVideoData(byte[] bufferData, int buflen, int width, int height, int rotation, int outWidth, int outHeight);

    @Override
    public void sendAudio(byte[] buffer, int len) {
        // Forwards a captured audio buffer and its length to native unchanged, on the calling
        // thread.
        recordAudioData(buffer, len);
    }

    @Override
    public int switchCamera() {
        if (camera == null) {
            return -1;
        }
        // Returns the camera's own result, or -1 before enableLocalCamera has created a camera.
        return camera.changeCamera();

    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        if (mAVPlayerManager == null) {
            return -1;
        }
        mAVPlayerManager.setAudioRoute(defaultToSpeaker);
        return 0;
    }

    @Override
    public int sendBroadCastMessage(final String message, final DbyEventHandler.BroadCastMessageHandler handler) {
        // The message is wrapped as {"t":"channel","d":message,"r":true}. The handler runs on the
        // worker and gets 0 when the native send returns a positive value, otherwise -1. If
        // building the JSON throws, the handler is not called.
        if (message == null || "".equals(message)) {
            return -2;
        }
        return postAsyThread(new InvokingPipeline.Action() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("t", "channel");
                    obj.put("d", message);
                    obj.put("r", true);
                    int ret = sendBroadcastEvent(obj.toString());
                    if (handler != null) {
                        handler.onSendBroadCastMessageResult(ret > 0 ? 0 : -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Local teardown runs at once on the caller's thread. stopChannel and the final event are
     * queued, so they run after requests already in the queue. isJoined is cleared so that the
     * next self online event counts as a first join. A true argument leads to onLeaveChannel, and
     * false leads to onClientkickOff.
     */
    public int release(final boolean isStop) {
        if (audioPublisher != null) {
            audioPublisher.stopPublishAudio();
            audioPublisher = null;
        }

        if (camera != null) {
            camera.closeCamera();
        }

        if (mAVPlayerManager != null) {
            mAVPlayerManager.releasePlayer();
        }
        releaseUsers();
        isJoined = false;
        postAsyThread(new InvokingPipeline.Action() {
            @Override
            public void run() {
                stopChannel();
                if (!isStop) {
                    if (mEventHandler != null) {
                        mEventHandler.onClientkickOff();
                    }
                } else if (mEventHandler != null) {
                    mEventHandler.onLeaveChannel();
                }
            }
        });
        return 0;
    }

    private void releaseUsers() {
        if (userIDsMap != null) {
            userIDsMap.clear();
        }
        if (userVideosMap != null) {
            userVideosMap.clear();
        }
    }

    @Override
    public void destory() {
        // The pipeline field stays set after quit, so postAsyThread still returns 0 afterwards.
        if (mInvokingPipeline != null) {
            mInvokingPipeline.quit();
        }
        if (cppCallJava != null) {
            cppCallJava.release();
        }
        if (mLiveAnalysis != null) {
            mLiveAnalysis.destroy();
        }
        super.destory();
    }

    /**
     * 将action放入队列线程中执行
     *
     * @param action 要执行的操作
     * @return 队列不存在时返回-1，否则返回0
     */
    public int postAsyThread(final InvokingPipeline.Action action) {
        if (mInvokingPipeline == null) {
            return -1;
        }
        mInvokingPipeline.queueEvent(action);
        return 0;
    }

    @Override
    public void onlineUserCount(int number) {
        if (mEventHandler != null) {
            mEventHandler.onlineUserCount(number);
        }
    }

    @Override
    public void onStatusCode(int code) {
        if (mEventHandler != null) {
            if(code == 15 || code == 12 || code == 10){
                mEventHandler.onConnectionStateChanged(code);
            }else{
                mEventHandler.onStatusCode(code);
            }
        }
    }

    @Override
    public void clientkickOff() {
        DBYLog.i(TAG,"clientkickOff " + userId);
        // Tears down the local state like leaveChannel does, but the handler gets onClientkickOff
        // instead of onLeaveChannel.
        release(false);
    }

    @Override
    public void initAudioPcm() {
        DBYLog.i(TAG,"initAudioPcm " + userId);
        if (mAVPlayerManager != null) {
            mAVPlayerManager.initAudioPcm();
        }
    }

    @Override
    public int playPcmData(byte[] audiodata, int len) {
        if (mAVPlayerManager != null) {
            return mAVPlayerManager.playPcmData(audiodata, len);
        }
        return 0;
    }

    @Override
    public void initRecordPcm() {
        DBYLog.i(TAG,"initRecordPcm " + userId);
        if (audioPublisher == null) {
            audioPublisher = new AudioPublisher(this);
        }
        audioPublisher.startPublishAudio();
        // The callback is attached after startPublishAudio and reports audio push-start analytics
        // with the error text it receives.
        audioPublisher.setAudioPushOpenCallback(new AudioPublisher.AudioPushOpenCallback() {
            @Override
            public void openCallback(int stuate, String err) {
                if(mLiveAnalysis != null){
                    // 媒体类型：0音频，1视频；操作类型：1推流，2停止推流，3订阅，4取消订阅
                    mLiveAnalysis.sendMediaswitch(0,1,getUid(),err);

                }
            }
        });

        // Clears the playback audio queue each time recording starts.
        if (mAVPlayerManager != null) {
            mAVPlayerManager.clearAudioQueue();
        }
    }

    @Override
    public void destoryRecordPcm() {
        DBYLog.i(TAG,"destoryRecordPcm");
        if (audioPublisher != null) {
            audioPublisher.stopPublishAudio();
            audioPublisher = null;
        }
        if (mLiveAnalysis != null) {
            // Codes 0 and 2 report that the audio push stopped.
            mLiveAnalysis.sendMediaswitch(0, 2, getUid(), "");
        }

    }

    @Override
    public void onRemoteVideoInit(final String mUserId) {
        if (mLiveAnalysis != null) {
            mLiveAnalysis.sendMediaswitch(1, 3, mUserId, "");
        }
        DBYLog.d(TAG,"onRemoteVideoInit:" + mUserId+"  externalId:"+getExternalUserID(mUserId));
    }

    @Override
    public void playVideoData(final String userid, final ByteBuffer bY, final ByteBuffer bU, final ByteBuffer bV, final int linesize, final int width, final int height) {
        // Only the first frame for an entry in INIT state fires the first-frame events, and it
        // moves the entry to FIRST_FRAME, so later frames skip this block. Frames for users
        // without an entry are still rendered.
        VideoInfoBean videoInfoBean = userVideosMap.get(userid);
        if (videoInfoBean != null && videoInfoBean.getVideoState() == VideoState.INIT) {
            videoInfoBean.setVideoState(VideoState.FIRST_FRAME);
            String apiUid = videoInfoBean.getApiUid();
            if (mEventHandler != null) {
                mEventHandler.onRemoteVideoStateChanged(apiUid, VideoState.FIRST_FRAME);
                mEventHandler.onFirstRemoteVideoDecoded(apiUid, width, height);
            }
        }
        if (mAVPlayerManager != null) {
            mAVPlayerManager.playVideoData(userid, bY, bU, bV, linesize, width, height);
        }
    }

    @Override
    public void destoryVideoPlayer(final String userid) {
        if (mAVPlayerManager != null) {
            mAVPlayerManager.closeVideoById(userid);
        }
        if (mLiveAnalysis != null) {
            mLiveAnalysis.sendMediaswitch(1, 4, userid, "");
        }

        // The external id is resolved only for the log, and the user stays in userIDsMap.
        DBYLog.d(TAG,"destoryVideoPlayer:" + userid+"  externalId:"+getExternalUserID(userid));
    }

    private void removeUser(String userid) {
        // The log runs before removal, so the external id can still be resolved.
        DBYLog.d("removeUser:" + userid+"  externalId:"+getExternalUserID(userid));
        if (userIDsMap != null && userIDsMap.containsKey(userid)) {
            userIDsMap.remove(userid);
        }
    }

    @Override
    public void initVideoRecord() {
        DBYLog.d(TAG,"initVideoRecord:" + userId);
        if (camera != null) {
            // Starts pushing camera frames. The camera must have been created by enableLocalCamera
            // first, or nothing is pushed.
            camera.startPushStream(true);
        }
        if (mLiveAnalysis != null) {
            mLiveAnalysis.sendMediaswitch(1, 1, getUid(), "");
        }
    }

    @Override
    public void destoryVideoRecord() {
        DBYLog.d(TAG,"destoryVideoRecord:" + userId);
        if (camera != null) {
            camera.startPushStream(false);
        }
        if (mLiveAnalysis != null) {
            mLiveAnalysis.sendMediaswitch(1, 2, getUid(), "");
        }
    }

    @Override
    public void clientOnLine(UserBean mUser) {
        if (userIDsMap == null) {
            userIDsMap = new ConcurrentHashMap<>();
        }
        userIDsMap.put(mUser.getUid(), mUser);

        if (mUser.isMySelf()) {
            if (mLiveAnalysis != null) {
                mLiveAnalysis.clientOnLine();
            }
            // isJoined is cleared when the engine leaves the channel (release). Until then, every
            // later online event for ourselves, as after a lost connection, is a rejoin.
            if(!isJoined){
                mEventHandler.onJoinChannelSuccess(channnel,mUser.getApiUid());
                isJoined = true;
            }else{
                mEventHandler.onRejoinChannelSuccess(channnel,mUser.getApiUid());
            }
            return;
        }
        if (mEventHandler == null) {
            return;
        }
        mEventHandler.onUserJoined(mUser.getApiUid());
        // Remote users start in STOP video state until userCameraOline reports INIT for them.
        mEventHandler.onRemoteVideoStateChanged(mUser.getApiUid(), VideoState.STOP);
    }

    @Override
    public void clientOffLine(String uid) {

        // Unknown ids are ignored. Our own id, matched through its external uid, is ignored too,
        // so we never get onUserLeave for ourselves.
        if (!userIDsMap.containsKey(uid)) {
            return;
        }

        if (userId.equals(getExternalUserID(uid))) {
            return;
        }

        if (mEventHandler != null) {
            // The event is fired before removeUser, because the external id lookup returns "" once
            // the user is removed.
            mEventHandler.onUserLeave(getExternalUserID(uid));
        }

        if (mAVPlayerManager != null) {
            mAVPlayerManager.removeRemoteVideoPlayer(uid);
        }

        removeUser(uid);
    }

    @Override
    public void userMicOnline(String uid) {
        if (mEventHandler != null) {
            mEventHandler.onRemoteMicStateChange(getExternalUserID(uid), true);
        }
        if (mLiveAnalysis != null) {
            // Codes 0 and 3 report subscribing to a remote user's audio, and userMicOffline uses 0
            // and 4.
            mLiveAnalysis.sendMediaswitch(0, 3, uid, "");
        }
    }

    @Override
    public void userMicOffline(String uid) {
        if (mEventHandler != null) {
            mEventHandler.onRemoteMicStateChange(getExternalUserID(uid), false);
        }
        if (mLiveAnalysis != null) {
            mLiveAnalysis.sendMediaswitch(0, 4, uid, "");
        }
    }

    @Override
    public void userCameraOline(String mUserId) {
        DBYLog.d(TAG,"userCameraOline:" + mUserId+"  externalId:"+getExternalUserID(mUserId));

        // A repeated camera online event replaces the entry and resets it to INIT. The external id
        // is captured now, so for a user not yet in userIDsMap the stored apiUid is "" and no
        // event fires.
        VideoInfoBean info = new VideoInfoBean();
        info.setUserId(mUserId);
        info.setApiUid(getExternalUserID(mUserId));
        info.setVideoState(VideoState.INIT);
        userVideosMap.put(mUserId, info);
        if (userIDsMap.containsKey(mUserId)) {
            if (mEventHandler != null) {
                mEventHandler.onRemoteVideoStateChanged(getExternalUserID(mUserId), VideoState.INIT);
            }
        }
    }

    @Override
    public void userCameraOffline(String mUserId) {
        DBYLog.d(TAG,"userCameraOffline:" + mUserId+"  externalId:"+getExternalUserID(mUserId));
        VideoInfoBean videoInfoBean = userVideosMap.get(mUserId);
        if (videoInfoBean == null) {
            return;
        }
        String apiUid = videoInfoBean.getApiUid();
        // The state is set to STOP and the event fires before the entry is removed. After removal,
        // frames for this user do not fire first-frame events again until the camera comes online
        // again.
        videoInfoBean.setVideoState(VideoState.STOP);
        if (mEventHandler != null) {
            mEventHandler.onRemoteVideoStateChanged(apiUid, VideoState.STOP);
        }
        userVideosMap.remove(mUserId);
    }

    @Override
    public void broadCastMessage(String mUserId, String msg) {
        if (mEventHandler != null) {
            mEventHandler.onBroadCastMessage(getExternalUserID(mUserId), msg);
        }
    }

    @Override
    public void onAvActions(double ainfo, double vinfo, double baseInfo) {
        if (mEventHandler != null) {
            mEventHandler.onAvActions(ainfo, vinfo, baseInfo);
        }
    }

    @Override
    public String setDevInfo(String key) {
        // Returns the analytics device info stored under key, or "" when there is no analytics
        // object or no such key.
        if (mLiveAnalysis == null) {
            return "";
        }
        String info = mLiveAnalysis.devInfo.get(key);
        if (info == null) {
            return "";
        } else {
            return info;
        }
    }

    @Override
    public void onNetWorkDelay(int netWorkDelay) {
        if (mEventHandler != null) {
            mEventHandler.onNetWorkDelay(netWorkDelay);
        }
    }

    @Override
    public void setDumpProtocol(String dumpProtocol) {
        if(mEventHandler != null){
            // Passes the dump text to the handler's getDumpProtocol unchanged.
            mEventHandler.getDumpProtocol(dumpProtocol);
        }
    }

    private String getExternalUserID(String internalUserID) {
        // Maps an internal uid to its external api uid, or "" when the user is not online.
        if (userIDsMap == null) {
            return "";
        }
        if (userIDsMap.get(internalUserID) == null) {
            return "";
        } else {
            return userIDsMap.get(internalUserID).getApiUid();
        }
    }

    /**
     * Linear scan over online users; the first match wins, and "" means none, as for a null
     * external uid.
     */
    private String getInternalUserId(String externalUserId) {
        if (userIDsMap == null || externalUserId == null) {
            return "";
        }
        Collection<UserBean> userBeans = userIDsMap.values();
        for (UserBean userBean : userBeans) {
            if (externalUserId.equals(userBean.getApiUid())) {
                return userBean.getUid();
            }
        }
        return "";
    }
}
