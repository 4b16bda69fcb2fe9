/*
 * Turns incoming engine calls into calls on the static CppCallJavaCallback. Presence, status,
 * kick-off, online-count and broadcast events are queued on an InvokingPipeline thread and run
 * later. Audio, video, capture, device-info, dump-protocol, traffic and delay calls invoke the
 * callback at once on the caller's thread, and some return a value to it. setCpppCallJavaCallback
 * must run first, since it sets the callback and creates the pipeline; before it and after
 * release, queued events are dropped and direct calls skip the callback. Both fields are static,
 * so every instance shares them.
 */
package com.lanberio.paassdk.live.impl;

import android.util.Log;

import com.lanberio.paassdk.bean.UserBean;
import com.lanberio.paassdk.queue.impl.InvokingPipeline;
import com.lanberio.paassdk.utils.OkhttpUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbyEngineCppCallJava {
    /**
     * This holds the time of the last showNetworkDelay call let through the 2000 ms window, in
     * milliseconds since the epoch.
     */
    long showNetworkDelaytime = 0L;
    private static final String TAG = "ygsgsgsdgsgds";
    // 回调
    static CppCallJavaCallback mCallback = null;
    /**
     * Null until setCpppCallJavaCallback runs and again after release; each setup call replaces it
     * with a new pipeline thread.
     */
    private static InvokingPipeline invokingPipeline;

    public void setCpppCallJavaCallback(CppCallJavaCallback cpppCallJavaCallback) {
        mCallback = cpppCallJavaCallback;
        invokingPipeline = new InvokingPipeline("cppcallJavaPipeLine_thread");
    }

    /**
     * Lets other classes queue work on the same thread; returns null before setup and after
     * release.
     */
    public static InvokingPipeline getInvokingPipeline() {
        return invokingPipeline;
    }

    /**
     * Queued actions check mCallback when they run, so any that run after this clears it do
     * nothing.
     */
    public void release() {
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline != null) {
            pipeline.quit();
            invokingPipeline = null;
        }
        if (mCallback != null) {
            mCallback = null;
        }
    }

    //在线人数
    public void OnlineUserCount(final int count) {
        // Reads the static field once so the check and queueEvent use the same pipeline even if
        // release clears the field meanwhile; the same pattern repeats in the other queued entry
        // points.
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                // Checked when the action runs, not when it is queued, because release may have
                // happened in between.
                if (mCallback != null) {
                    mCallback.onlineUserCount(count);
                }
            }
        });
    }

    public void statusLogCallback(String logstr) {
    }

    //状态信息
    private void statusCodeCallBack(final int code, String json) {
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onStatusCode(code);
                }
            }
        });
    }

    private void clientkickOff() {
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.clientkickOff();
                }
            }
        });
    }

    private void initRoomActivityPolicy(final HashMap<String, String> mapStreamPolicys) {

    }

    //初始化pcm播放器
    private int initAudioPcm(String identity) {
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.initAudioPcm();
        }
        return 0;
    }

    //播放pcm 数据
    private int pushPcmData(int playHandler, byte[] audiodata, int len) {
        CppCallJavaCallback callback = mCallback;
        if (callback == null) {
            return 0;
        }
        return callback.playPcmData(audiodata, len);
    }

    //初始化pcm录制器
    private String initRecordPcm() {
        Log.e(TAG, "initRecordPcm:  ");
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.initRecordPcm();
        }
        return "self_pcm_record";
    }

    //释放pcm录制器
    private void destroyRecordPcm() {
        Log.e(TAG, "destroyRecordPcm: ");
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.destoryRecordPcm();
        }
    }

    //初始化视频播放
    private String initVideoPlay(String identity) {
        Log.e(TAG, "initVideoPlay: " + identity+",  instances="+this);
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.onRemoteVideoInit(identity);
        }
        return identity;
    }

    //播放视频数据
    private static void pushVideoData(String identity, ByteBuffer buffersY, ByteBuffer buffersU,
            ByteBuffer buffersV, int len, int w, int h) {
        CppCallJavaCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        callback.playVideoData(identity, buffersY, buffersU, buffersV, len, w, h);
    }

    private void destroyVideoPlayer(String identity) {
        CppCallJavaCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        callback.destoryVideoPlayer(identity);
    }

    //初始化视频录制
    private String initVideoRecord() {
        Log.e(TAG, "initVideoRecord: ");
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.initVideoRecord();
        }
        return "self_record";
    }

    private void destroyVideoRecord() {
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.destoryVideoRecord();
        }
    }

    private void clientOnLine(final String uid, final String username, final int role,
            final String apiuid, final boolean ismyself) {
        Log.e(TAG,
                "clientOnLine: " + username + "  role=" + role + "  apiUid=" + apiuid + "  ismyself="
                        + ismyself);
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    // The UserBean is built only when the action runs and a callback exists, from
                    // the captured arguments.
                    UserBean userBean = new UserBean(role, uid, username, apiuid, ismyself);
                    mCallback.clientOnLine(userBean);
                }
            }
        });
    }

    private void clientOffLine(final String uid) {
        Log.e(TAG, "clientOffLine: " + uid);
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.clientOffLine(uid);
                }
            }
        });
    }

    private void userMicOnline(final String uid) {
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.userMicOnline(uid);
                }
            }
        });
    }

    private void userMicOffline(final String uid) {
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.userMicOffline(uid);
                }
            }
        });
    }

    private void userCameraOline(final String uid) {
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.userCameraOline(uid);
                }
            }
        });
    }

    private void userCameraOffline(final String uid) {
        InvokingPipeline pipeline = invokingPipeline;
        if (pipeline == null) {
            return;
        }
        pipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.userCameraOffline(uid);
                }
            }
        });
    }

    /**
     * Returns "" for a null dev or no callback; otherwise the callback's string goes back to the
     * caller.
     */
    private String setDevInfo(String dev) {
        if (dev == null) {
            return "";
        }
        CppCallJavaCallback callback = mCallback;
        if (callback == null) {
            return "";
        }
        return callback.setDevInfo(dev);
    }

    /**
     * Posts json to url through the OkhttpUtils singleton; it goes through neither mCallback nor
     * the pipeline.
     */
    private void pushCpplog(String json,String url) {
        OkhttpUtils.getInstance().postJson(url, json);
    }

    /**
     * Only fun "clientBroadcast" is handled. value must be a JSON array whose element 2 is the
     * sender uid string and element 3 an object with keys t and d; only t equal to "channel" is
     * forwarded. Example: element 2 "u1" and element 3 {"t":"channel","d":"hi"} lead to
     * broadCastMessage("u1", "hi"). A short array, a non-string uid or a missing key throws, is
     * caught and printed, and nothing is sent.
     */
    private void unregisteredFunCallBack(String fun, String value) {
        //普通广播
        if (!"clientBroadcast".equals(fun)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(value);
            final String uid = (String) jsonArray.get(2);
            //t 判断是否发广播，d 广播的内容
            JSONObject json = jsonArray.getJSONObject(3);
            String t = json.getString("t");
            if ("channel".equals(t)) {
                final String d = json.getString("d");
                // Checked only after parsing, so a well-formed message is still dropped when no
                // pipeline exists.
                InvokingPipeline pipeline = invokingPipeline;
                if (pipeline == null) {
                    return;
                }
                pipeline.queueEvent(new InvokingPipeline.Action() {
                    @Override
                    public void run() {
                        CppCallJavaCallback callback = mCallback;
                        if (callback != null) {
                            callback.broadCastMessage(uid,d);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //回调cpp内部生成的协议
    private void setDumpProtocol(String logstr) {
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.setDumpProtocol(logstr);
        }
    }



    /**
     * Divides both traffic values by 1024 before forwarding, e.g. 204800 becomes 200.0; realfps is
     * unchanged.
     */
    private void avAction(double up_bytes, double down_bytes, double realfps) {
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            up_bytes = up_bytes / 1024;
            down_bytes = down_bytes / 1024;
            callback.onAvActions(up_bytes, down_bytes, realfps);
        }
    }

    /**
     * A delay is forwarded only if at least 2000 ms have passed since the last forwarded one; the
     * calls in between are dropped. Example: calls arriving every 1500 ms are forwarded every
     * other time.
     */
    private void showNetworkDelay(final int delay) {
        // The window is kept per instance, since showNetworkDelaytime is not static.
        long time = System.currentTimeMillis();
        if (time - showNetworkDelaytime < 2000) {
            return;
        }
        // The timestamp is stored before the pipeline and callback checks, so a call dropped for
        // either reason still starts a new 2000 ms window.
        showNetworkDelaytime = time;
        // The pipeline is only tested here; the delay goes to the callback directly on the
        // caller's thread.
        if (invokingPipeline == null) {
            return;
        }
        CppCallJavaCallback callback = mCallback;
        if (callback != null) {
            callback.onNetWorkDelay(delay);
        }
    }
}
