/*
 * Bridges a native playback library to Java callers. Public calls such as join, play, pause, seek
 * and speed changes are queued on one invoking pipeline and run against native methods, while
 * native events come back through a callback bridge and become handler notifications. Joining
 * downloads a data file and auth info, trying each playback URL in turn, then parses the file's
 * custom data to build the user maps. Three concurrent maps are shared between pipeline work and
 * native callbacks, and the isStop, isSeeking and lastSeek fields coordinate stopping and seeking
 * with position updates. initNative must succeed before any native method is called, or the JVM
 * raises UnsatisfiedLinkError.
 */
package com.lanberio.paassdk.playback.impl;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import com.lanberio.paassdk.base.AVPlayerManager;
import com.lanberio.paassdk.bean.PlaybackPlayInfo;
import com.lanberio.paassdk.bean.RecordIdAuthInfo;
import com.lanberio.paassdk.bean.VideoInfoBean;
import com.lanberio.paassdk.bean.VideoState;
import com.lanberio.paassdk.opengles.GLFrameSurfaceView;
import com.lanberio.paassdk.opengles.VideoDraw;
import com.lanberio.paassdk.playback.DbyPlaybackEngine;
import com.lanberio.paassdk.playback.DbyPlaybackEventHandler;
import com.lanberio.paassdk.playback.utils.DatAnalysisUtils;
import com.lanberio.paassdk.queue.impl.InvokingPipeline;
import com.lanberio.paassdk.utils.DBConstant;
import com.lanberio.paassdk.utils.DbyEngineConstant;
import com.lanberio.paassdk.utils.JsonUtils;
import com.lanberio.paassdk.utils.log.DBYLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 点播sdk 核心逻辑实现
 */
public class DbyPlaybackEngineImpl extends DbyPlaybackEngine {

	private static final String TAG = DbyPlaybackEngineImpl.class.getSimpleName();

	/**
	 * Native library load succeeds at most once per process; a failed load only prints the stack
	 * trace and leaves the flag clear.
	 */
	private static boolean isLoadNativeLib = false;


	/**
	 * Returns true once the library has loaded; a failed load is tried again on the next call.
	 */
	public static synchronized boolean initNative() {
		if (!isLoadNativeLib) {
			loadNativeLib();
		}
		return isLoadNativeLib;
	}

	private static synchronized void loadNativeLib() {
		try {
			System.loadLibrary("DbyEnginePlay");// so库
			isLoadNativeLib = true;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}


	//////////////////////////////////////////////////全局变量区////////////////////////////////////////////////////////////////////////////
	private Map<String, String> userIDsMap = new ConcurrentHashMap<>();
	/**
	 * Keyed by internal username, with values holding the api uid and video state; entries are
	 * added by onRemoteVideoInit and removed by destoryVideoPlayer, and getVideoInternalUserId
	 * scans it to map an api uid back to its key.
	 */
	private Map<String, VideoInfoBean> userVideosMap = new ConcurrentHashMap<>();
	/**
	 * Replaced by the data file's user map in processDatEvent; until then it is empty, so
	 * onRemoteVideoInit records a null api uid.
	 */
	private Map<String, String> userListMap = new ConcurrentHashMap<>();

	private Context mContext;
	private String mRecordId;

	/**
	 * Stays -1 until totalTimeCallBack, and while it does every seek fails the range check: any
	 * target of 0 or more is greater than -1, so seek returns -3.
	 */
	private long mTotalTime = -1;

	/**
	 * True only while nativeSeek runs on the pipeline, so durationCallBack cannot overwrite
	 * lastSeek in the middle of a seek.
	 */
	private volatile boolean isSeeking = false;
	private volatile boolean isStop = false;
	private volatile long lastSeek = 0;

	/**
	 * Index into DBY_PLAYBACK_URLS. It advances on each failed attempt and resets to 0 once every
	 * URL has failed, but it is kept after a success, so a later join starts from the URL that
	 * worked.
	 */
	private int downLoadCount = 0;
	/**
	 * Set by the native setDatCallback; processDatEvent parses it after nativeJoinChannel returns
	 * 0.
	 */
	private String customData;
    private PlaybackPlayInfo playInfo;
    /**
     * Read from native after a successful join; doSeekEvent adds it to seek offsets to get the
     * absolute time passed to supplementOnline, and it is 0 before then.
     */
    private long courseStartTime;

    private DbyPlaybackEventHandler mEventHandler;
	private AVPlayerManager mAvPlayerManager;
	/**
	 * Single worker that runs most native calls in order; setNativeTimeOut and the stop in
	 * playEndCallBack bypass it.
	 */
	private final InvokingPipeline mInvokingPipeline;
	private DbyPlayEngineCppCallJava playEngineCppCallJava;

	/**
	 * 点播构造函数
	 * @param context context
	 * @param appkey appKey
	 * @param partner partner
	 * @param handler handler
	 */
	public DbyPlaybackEngineImpl(Context context,String appkey,String partner,DbyPlaybackEventHandler handler){
		mContext = context;
		mEventHandler = handler;
        // Static fields, so a second engine overwrites the values of the first.
        DbyEngineConstant.appkey = appkey;
        DbyEngineConstant.partner = partner;
		DBYLog.init(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + context.getPackageName() + File.separator + "lanberio_paas");
		DBYLog.i( "DbyPlaybackEngineImpl parameter context=" + context + ", DbyEventHandler="+handler);
		// The bridge is created before the pipeline and the player manager exist, which is why its
		// callbacks check mAvPlayerManager for null.
		initCppCallJavaCallback();
		mInvokingPipeline = new InvokingPipeline("playback_call_cpp");
		mAvPlayerManager = new AVPlayerManager(context);
	}

	/**
	 * 点播初始化
	 * @param recordId 录制id
	 */
	@Override
	public void joinChannel(final String recordId) {
		// Written on the caller's thread before queueing; realJoinChannel reads it later on the
		// pipeline.
		mRecordId = recordId;
		DBYLog.i( "joinChannel channel recordId=" + mRecordId);
		postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				// A join after leaveChannel takes events again.
				isStop = false;
				realJoinChannel();
			}
		});
	}

	@Override
	public void leaveChannel() {
		// Set at once rather than queued, so clientOnline events and setVideoRender calls that
		// arrive before the queued stop runs are rejected.
		isStop = true;
		setTimeOut(0);
		// Queued with the first flag set; inside, pending seeks are dropped, the player is
		// released and users are cleared before the native stop, and onLeaveChannel comes last.
		postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				if (mInvokingPipeline != null) {
					// Drops a queued seek so that it cannot run against a stopped channel.
					mInvokingPipeline.removeMessageByWhat(HANDLER_SEEK_WHAT);
				}
				realStop();
				int result = nativeStopChannel();
				DBYLog.i( "nativeStopChannel result=" + result);
				if(mEventHandler != null) {
					mEventHandler.onLeaveChannel();
				}
			}
		},true);
	}

	@Override
	public void onResumeApi(){
		// Pause and leave set the native timeout to 0.
		setTimeOut(NORMAL_TIMEOUT);
		postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				recoveryApi();
			}
		});
	}

	@Override
	public void onPauseApi(){
		setTimeOut(0);
		postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				pauseApi();
			}
		});
	}

	@Override
	public void destory(){
		// The pipeline is quit before the superclass teardown.
		if (mInvokingPipeline != null) {
			mInvokingPipeline.quit();
		}
		super.destory();
	}

	@Override
	public SurfaceView createRenderView() {
		if(mContext != null){
			return new GLFrameSurfaceView(mContext);
		}
		// Without a context there is no view to create.
		return null;
	}

	@Override
	public int setVideoRender(VideoDraw videoDraw) {
        DBYLog.i("setVideoRender" + videoDraw);
		// Return codes: -6 after leaveChannel, -1 with no player manager, -2 for a null draw, -3
		// when the uid has no video entry yet; otherwise the manager's own result.
		if(isStop) return -6;
		if(mAvPlayerManager == null ) return -1 ;
		if(videoDraw == null) return -2 ;
		// The api uid is mapped through userVideosMap, so a render can only be bound after
		// onRemoteVideoInit has arrived for that user.
		String interalUid = getVideoInternalUserId(videoDraw.getUid());
		if("8154e54b7bba43d5a2c06cdb4c86148a".equals(interalUid)){
			Log.e("resolvingChange---->", "setVideoRender " );
		}
		if("".equals(interalUid)){
			return -3 ;
		}
        // Rewrapped with the internal id so the manager's key matches the uid that playVideoData
        // later receives.
        return mAvPlayerManager.setRemoteVideo(new VideoDraw(videoDraw.getSurfaceView() , interalUid));
	}


	@Override
	public int play() {
		// Returns 0 once the action is queued, or -1 without a pipeline; the native result is only
		// logged.
		return postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				int reslut = nativePlay();
				DBYLog.i( "nativePlay result=" + reslut);
			}
		});
	}

	@Override
	public int pause() {
		return postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				int result = nativePause();
				DBYLog.i( "nativePause result=" + result);
			}
		});
	}

	/**
	 * Tag shared by seek and leaveChannel to find and drop queued seeks.
	 */
	public static final int HANDLER_SEEK_WHAT = 12;

    @Override
	public int seek(final long targetTime) {
		// Example: with mTotalTime 60000, a seek to 60000 is accepted and a seek to 60001 returns
		// -3.
		if (targetTime < 0 || targetTime > mTotalTime) {
			return -3;
		}
		if (mInvokingPipeline == null) {
			return 0;
		}
		// Clears earlier seeks with the same tag, so a quick series of drags keeps only the latest
		// target queued.
		mInvokingPipeline.removeMessageByWhat(HANDLER_SEEK_WHAT);
		mInvokingPipeline.queueEvent(HANDLER_SEEK_WHAT, new InvokingPipeline.Action() {
			@Override
			public void run() {
				isSeeking = true;
				int result = nativeSeek(targetTime);
				DBYLog.i( "nativeSeek  seekTime=" + targetTime + " result=" + result);
				isSeeking = false;
				// Only a successful seek moves lastSeek or replays users, but the handler receives
				// the result in every case.
				if (result == 0) {
				    doSeekEvent(targetTime);
				}
				//回调seek结果 通知上层
				if(mEventHandler !=null){
					mEventHandler.seekResultCallback(result);
				}
			}
		});
		// The native result arrives later through seekResultCallback.
		return 0;
	}

	/**
	 * 处理主动/被动拖拽事件的跳点,补点方法
	 *
	 * @param currentSeekTime time
	 */
	private void doSeekEvent(long currentSeekTime) {
        // lastSeek is the play position (durationCallBack) or the last seek target. A forward seek
        // only records the position. A backward or repeated seek replays users who are online at
        // that point. Example: courseStartTime 1000, lastSeek 500, seek to 300 gives
        // supplementOnline(1300).
        if (currentSeekTime > lastSeek) {
            lastSeek = currentSeekTime;
        } else {
            lastSeek = currentSeekTime;
            try {
                // 处理拖拽事件的代码
                supplementOnline(courseStartTime + currentSeekTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
	public float setSpeed(float speed) {
		// Clamps to (0, 2]: -1 or 0 becomes 1.0, 3.0 becomes 2.0, and 0.5 passes unchanged; the
		// clamped value is returned at once.
		if (speed <= 0f) {
			speed = 1.0f;
		} else if (speed > 2f) {
			speed = 2.0f;
		}
		final float finalSpeed = speed;
		postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				int result = nativeSetPlaySpeed(finalSpeed);
				DBYLog.i("nativeSetPlaySpeed result=" + result);
			}
		});
		return speed;
	}

    @Override
	public int exchangeLine() {
		return 0;
	}

	@Override
	public void setRemoteVideoStreamType(final String uid, final int type) {
		postAsyThread(new InvokingPipeline.Action() {
			@Override
			public void run() {
				// An unknown uid maps to "" and is still passed on; type 1 requests the low
				// stream, and any other value passes false.
				final String interUid = getVideoInternalUserId(uid);
				int result = nativeSwitchDualStreamMode(interUid, type == 1);
				DBYLog.i( "nativeSwitchDualStreamMode:" + "username=" + uid + " type=" + type + " result=" + result);
			}
		});
	}

	///////////////////////////////////// native底层方法 /////////////////////////////////////

	private native int nativeJoinChannel(String path,String datFilePath,String authInfo,int netToutMs);//加入频道
	private native int nativeStopChannel();//离开频道
	private native int nativeSeek(long seekTime);//拖动
	private native int recoveryApi(); //恢复
	private native int pauseApi(); //暂停
	private native int nativePlay(); //播放
	private native int nativePause(); //暂停播放
	private native int nativeSetPlaySpeed(float speed);//播放倍率
	private native long getCourseStartTime();
	private native int nativeExchangeLine(String name);//切换线路
	private native int nativeSwitchDualStreamMode(String uid,boolean isLow);//极速模式切换
	/**
	 * Called directly from the caller's thread, not through the pipeline.
	 */
	private native int setNativeTimeOut(int timeOut);

	/**
	 * 初始化native层回调
	 */
	private void initCppCallJavaCallback() {
	    playEngineCppCallJava = new DbyPlayEngineCppCallJava();
		playEngineCppCallJava.setPlaybackCppCallJavaCallback(new PlaybackCppCallJavaCallback() {



			@Override
			public void onStatusCode(int code) {
				// Code 100011 is dropped without logging or forwarding.
				if(code == 100011) return;
				Log.e(TAG, "onStatusCode: " +code);
				if(mEventHandler != null){
					mEventHandler.onStatusCode(code);
				}
			}


			@Override
			public void clientOnline(String username, String uid) {
				// Ignored after leaveChannel until the next queued join clears isStop.
				if(isStop) return;
				if (userIDsMap == null){
					userIDsMap = new ConcurrentHashMap<>();
				}
				// Maps internal username to business id; the handler receives the business id.
				userIDsMap.put(username, uid);
				if(mEventHandler != null) {
					mEventHandler.onUserJoined(uid);
				}
			}

			@Override
			public void clientOffline(String username) {
				DbyPlaybackEngineImpl.this.clientOffline(username);
			}

			@Override
			public void clientkickOff() {
				DBYLog.i(TAG, "clientkickOff ");
				if(mEventHandler != null) {
					mEventHandler.onClientkickOff();
				}
			}

			@Override
			public void onRemoteVideoInit(String username) {
				DBYLog.i(TAG, "onRemoteVideoInit: " + username + "bussId=" + userListMap.get(username)
						+ "  userIDsMap.containsKey(uid)=" + userIDsMap.containsKey(username));
				// A new bean replaces any earlier one for the user, resetting its state to INIT.
				final VideoInfoBean videoInfoBean = new VideoInfoBean();
				videoInfoBean.setUserId(username);
				videoInfoBean.setApiUid(userListMap.get(username));
				videoInfoBean.setVideoState(VideoState.INIT);
				userVideosMap.put(username, videoInfoBean);
				if(mEventHandler != null) {
					mEventHandler.onRemoteVideoStateChanged(videoInfoBean.getApiUid(), videoInfoBean.getVideoState());
				}
			}
			
			@Override
			public void playVideoData(final String uid, ByteBuffer buffersY, ByteBuffer buffersU, ByteBuffer buffersV, int size, int width, int height) {
				VideoInfoBean videoInfoBean = userVideosMap.get(uid);
				// Only the first frame after INIT changes state, so the handler hears FIRST_FRAME
				// and the decoded size once per init; frames reach the player manager in every
				// case.
				if(videoInfoBean != null && videoInfoBean.getVideoState() ==  VideoState.INIT) {
					videoInfoBean.setVideoState(VideoState.FIRST_FRAME);
					String apiUid = videoInfoBean.getApiUid();
					if(mEventHandler != null) {
						mEventHandler.onRemoteVideoStateChanged(apiUid, VideoState.FIRST_FRAME);
						mEventHandler.onFirstRemoteVideoDecoded(apiUid , width , height);
					}
				}
				if(mAvPlayerManager != null){
					mAvPlayerManager.playVideoData(uid, buffersY, buffersU, buffersV, size, width, height);
				}
			}

			@Override
			public void destoryVideoPlayer(String uid) {
				if(mAvPlayerManager != null){
					mAvPlayerManager.closeVideoById(uid);
				}
				DBYLog.i(TAG, "destoryVideoPlayer: " + uid + "bussId=" + userListMap.get(uid)
						+ "  userIDsMap.containsKey(uid)=" + userVideosMap.containsKey(uid));
				// A uid that never had onRemoteVideoInit only has its player closed, with no state
				// event.
				if(userVideosMap.containsKey(uid)) {
					final VideoInfoBean videoInfoBean = userVideosMap.get(uid);
					if(videoInfoBean == null) return ;
					String apiUid = videoInfoBean.getApiUid();
					videoInfoBean.setVideoState(VideoState.STOP);
					if(mEventHandler != null){
						mEventHandler.onRemoteVideoStateChanged(apiUid, VideoState.STOP);
					}
					if(mAvPlayerManager != null){
						mAvPlayerManager.removeRemoteVideoPlayer(uid);
					}
					userVideosMap.remove(uid);
				}
			}

			@Override
			public void initAudioPcm() {
				DBYLog.i(TAG, "initAudioPcm ");
				if(mAvPlayerManager != null){
					mAvPlayerManager.initAudioPcm();
				}
			}

			@Override
			public int playPcmData(byte[] audiodata, int size) {
				if(mAvPlayerManager != null){
					return mAvPlayerManager.playPcmData(audiodata, size);
				}
				return 0;
			}

			@Override
			public void setDatCallback(String datJson) {
				 customData = datJson;
			}

			@Override
			public void seekOverCallback() {

			}

			@Override
			public void durationCallBack(final long time) {
				// Position updates during a seek are ignored, so neither lastSeek nor the handler
				// sees a stale time.
				if(isSeeking) return ;
				lastSeek = time;
				if(mEventHandler != null){
					mEventHandler.durationTimeCallBack(time);
				}
			}

			@Override
			public void totalTimeCallBack(final long totalTime) {
				mTotalTime = totalTime;
				if(mEventHandler != null){
					mEventHandler.totalTimeCallBack(totalTime);
				}
			}
			
			@Override
			public void playEndCallBack() {
				// Does the same teardown as leaveChannel, but directly on the callback rather than
				// through the pipeline, and isStop is left unchanged.
				realStop();
				nativeStopChannel();
				if(mEventHandler != null){
					mEventHandler.playEndCallBack();
				}
			}
		});

	}


	private void clientOffline(String username) {
		DBYLog.i(TAG, "clientOffline uid=" + username + ",bussId=" + userIDsMap.get(username));
		// Unknown usernames are ignored, so a repeated offline event notifies only once.
		if(!userIDsMap.containsKey(username)) {
			return ;
		}
		if(mEventHandler != null) {
			mEventHandler.onUserLeave(userIDsMap.get(username));
		}
		userIDsMap.remove(username);
	}

	private void realJoinChannel() {
		// Downloads the data file for the current URL into the external cache directory; a null
		// result is reported as 8802 once every URL has failed.
		final String datPath = DbyEngineConstant.downloadDatFile(DBConstant.DBY_PLAYBACK_URLS[downLoadCount], mContext.getExternalCacheDir().getAbsolutePath(), mRecordId);
		final String playbackAuthinfo = DbyEngineConstant.getPlaybackAuthinfo(mRecordId);

        DBYLog.i("playbackAuthinfo", "playback_realJoinChannel: " + playbackAuthinfo);

        RecordIdAuthInfo recordIdAuthInfo = JsonUtils.GsonToBean(playbackAuthinfo, RecordIdAuthInfo.class);
        if (recordIdAuthInfo != null) {
            RecordIdAuthInfo.DataBean dataBean = recordIdAuthInfo.getData();
            if (dataBean != null) {
                RecordIdAuthInfo.DataBean.PlaybackBean playback = dataBean.getPlayback();

                // A missing playback section ends the join with 8800 at once, with no retry on
                // other URLs.
                if (playback == null) {
                    if (mEventHandler != null) {
                        mEventHandler.onError(8800);
                    }
                    return;
                }

                if (playback != null) {
                    // A conversion status other than SUCCESS maps through the enum to its error
                    // code, also without retry.
                    if (!RecordIdAuthInfo.ConvertStatus.SUCCESS.value().equals(playback.getConvertStatus())) {
                        if (mEventHandler != null) {
                            mEventHandler.onError(RecordIdAuthInfo.ConvertStatus.valueOf(playback.getConvertStatus()).code);
                        }
                        return;
                    } else {
                        if (datPath != null && playbackAuthinfo != null) {
                            // Base URL, then the record id, then a trailing separator.
                            final String path = DBConstant.DBY_PLAYBACK_URLS[downLoadCount] + File.separator + mRecordId + File.separator;
                            // 5000 is the network timeout in milliseconds passed to the native
                            // join.
                            int result = nativeJoinChannel(path, datPath, playbackAuthinfo, 5000);
                            DBYLog.i(TAG, "nativeJoinChannel result=" + result);
                            processDatEvent(result);
                            return;
                        }
                    }
                }
            }
        }

        // Recursive retry with the next URL; with N URLs there are at most N attempts before the
        // error is reported.
        downLoadCount++;
        if (downLoadCount < DBConstant.DBY_PLAYBACK_URLS.length) {
            realJoinChannel();
        } else {
            downLoadCount = 0;
            if (mEventHandler != null) {
                // 8801 takes precedence over 8802. If both are present but the auth info could not
                // be used, it has no playback section: 8800.
                if (playbackAuthinfo == null) {
                    mEventHandler.onError(8801);
                } else if (datPath == null) {
                    mEventHandler.onError(8802);
                } else {
                    mEventHandler.onError(8800);
                }
            }
        }
    }

	/**
	 * 处理进入频道结果
	 * @param errorCode errorcode
	 */
	private void processDatEvent(int errorCode) {
		if(errorCode == 0) { //进入频道成功  通知上层
			if(mEventHandler != null) {
				// Success is reported before the data is parsed; a parse failure afterwards is
				// only logged, with no error event.
				mEventHandler.onJoinChannelSuccess(mRecordId, "");
			}
			try {
                playInfo = DatAnalysisUtils.getPlayInfo(customData);
				// From here onRemoteVideoInit can resolve api uids.
				userListMap = playInfo.getUserMap();
				Map<String, String> beforeUserList = DatAnalysisUtils.getBeforeUserList(playInfo);
				if (userIDsMap == null) {
					userIDsMap = new ConcurrentHashMap<>();
				}
				// Users present before the course are stored and announced as joined.
				for (String s : beforeUserList.keySet()) {
					userIDsMap.put(s, beforeUserList.get(s));
					if(mEventHandler != null) {
						mEventHandler.onUserJoined(beforeUserList.get(s));
					}
				}

				//开始补点0s 是上课前的人
				supplementOnline(0);

				//业务自定事件
                JSONArray businessCustomEvents = DatAnalysisUtils.getBusinessCustomEvents(playInfo);
                // Read after the first replay, so it is still 0 during supplementOnline(0).
                courseStartTime = getCourseStartTime();
                if (mEventHandler != null) {
                    mEventHandler.customEventsCallback(courseStartTime, businessCustomEvents.toString());
                }

			} catch (JSONException e) {
				e.printStackTrace();
				DBYLog.e( "processDatEvent: has a exception= " + e.getMessage());
			}


			return ;
		}
		// Any nonzero native join result is forwarded as the error code.
		if(mEventHandler != null) {
			mEventHandler.onError(errorCode);
		}

	}


	/**
	 * 补点方法
	 *
	 * @param currentTime time
	 * @throws JSONException 异常
	 */
	private void supplementOnline(long currentTime) throws JSONException {
        // Each user online at currentTime and not announced yet is stored, then announced through
        // the callback bridge.
        Map<String, String> beforeUserListHaveOffline = DatAnalysisUtils.getBeforeUserListHaveOffline(playInfo, currentTime);
        for (String s : beforeUserListHaveOffline.keySet()) {
            // Users already known are skipped, so repeated backward seeks do not announce the same
            // user twice.
            if (userIDsMap.containsKey(s)) continue;
            String bussId = beforeUserListHaveOffline.get(s);
            userIDsMap.put(s, bussId);
            if(playEngineCppCallJava != null) {//调用上线补点
                playEngineCppCallJava.clientOnLine(s, "", 2, bussId, false);
            }
        }
    }


	private void realStop(){
		if(mAvPlayerManager != null){
			// Frees the players and forgets online users; video entries in userVideosMap are left
			// as they are.
			mAvPlayerManager.releasePlayer();
		}
		if(userIDsMap != null)
		userIDsMap.clear();
	}

	/**
	 * 将外部的uid转为内部的
	 * @param externalUserId 外部uid
	 * @return 返回转换后的uid
	 */
	private String getInternalUserId(String externalUserId){
		if (userIDsMap == null) return "";
		if (externalUserId == null) return "";
		// Linear reverse lookup that returns the first key whose business id matches, or "" for
		// null or no match; with duplicate ids, iteration order decides.
		for (Map.Entry<String, String> entry : userIDsMap.entrySet()) {
			if(externalUserId.equals(entry.getValue())){
				return entry.getKey();
			}
		}
		return "";
	}

	/**
	 * 将外部uid转为内部
	 * @param externalUserId 外部uid
	 * @return 返回内部uid
	 */
	private String getVideoInternalUserId(String externalUserId){
		if (userVideosMap == null) return "";
		if (externalUserId == null) return "";
		// Same reverse lookup, matched on each bean's api uid; null beans are skipped.
		for (Map.Entry<String, VideoInfoBean> entry : userVideosMap.entrySet()) {
			VideoInfoBean videoInfoBean = entry.getValue();
			if (videoInfoBean != null) {
				if(externalUserId.equals(videoInfoBean.getApiUid())){
					return entry.getKey();
				}
			}
		}
		return "";
	}

	private int postAsyThread(InvokingPipeline.Action action){
		return postAsyThread(action, false);
	}

	private int postAsyThread(InvokingPipeline.Action action,boolean first){
		// Returns 0 once queued; the action's own outcome is not reported.
		if(mInvokingPipeline == null) return -1;
		if(first){
			mInvokingPipeline.queueEvent(action,true);
		}else{
			mInvokingPipeline.queueEvent(action);
		}
		return 0;
	}

	/**
	 * Milliseconds restored by onResumeApi after pause or leave set the timeout to 0.
	 */
	private static final int NORMAL_TIMEOUT = 200;

	private void setTimeOut(int timeOutMs){
		setNativeTimeOut(timeOutMs);
	}
}
