/*
 * Runs one video call screen. It asks for audio, camera and storage permissions, then builds a
 * Livestrategy from the factory for the line stored in preferences and starts it with
 * liveCallback. Engine callbacks are posted to the UI thread, where they update videoBeanHashMap
 * (one VideoBean per remote user), the big remoteVideoContainer, the small-video list and the chat
 * list. The local preview is shown big while no remote user is present and moves to a draggable
 * overlay window once one joins. Leaving always goes through stopLivestrategy, and onLeaveChanel
 * then either finishes the activity or, when changeLine is set, runs initSDK again for the new
 * line.
 */
package com.lanberio.duobeiyunpaasdemo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberio.duobeiyunpaasdemo.adapter.ChatAdapter;
import com.lanberio.duobeiyunpaasdemo.adapter.VideoListAdapter;
import com.lanberio.duobeiyunpaasdemo.adapter.listener.VideoViewChangeListener;
import com.lanberio.duobeiyunpaasdemo.base.BaseActivity;
import com.lanberio.duobeiyunpaasdemo.bean.VideoBean;
import com.lanberio.duobeiyunpaasdemo.floatwidow.FloatingImageDisplayService;
import com.lanberio.duobeiyunpaasdemo.live.LiveCallback;
import com.lanberio.duobeiyunpaasdemo.live.Livestrategy;
import com.lanberio.duobeiyunpaasdemo.live.LivestrategyFactory;
import com.lanberio.duobeiyunpaasdemo.live.impl.SendMessageCallback;
import com.lanberio.duobeiyunpaasdemo.utils.Constant;
import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.duobeiyunpaasdemo.utils.ViewUtils;
import com.lanberio.duobeiyunpaasdemo.widget.ControlView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class VideoActivity extends BaseActivity {
    /**
     * Request code used for every permission request; onRequestPermissionsResult only acts on
     * results carrying this code.
     */
    private static final int PERMISSION_REQ_ID = 0x7b;
    private static final String ROOMID = "roomid";
    private static final String USERID = "userId";
    /**
     * All three are requested together whenever any one is missing. onRequestPermissionsResult
     * reads grant results by index 0, 1 and 2 in this order, so the array order must stay in step
     * with that check.
     */
    private static final String[] REQUESTED_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private TextView tvAvDown;
    private TextView tvAvUp;
    private TextView tvAvFps;
    private TextView tvNetDelay;

    private TextView tv_protocol;

    private TipsDialog connectTips;

    private ControlView controlView;

    /**
     * Keyed by remote uid; the local user is never put here. Whether it is empty decides if the
     * local preview may move back into the big container. The same map object is given to
     * VideoListAdapter at construction and again through setDataSource in initSDK.
     */
    private HashMap<String,VideoBean>videoBeanHashMap = new HashMap<>();

    private TextView chatList;
    private FrameLayout localVideoContainer;
    private FrameLayout remoteVideoContainer;
    private FrameLayout remoteVideoLoadContainer;
    private RelativeLayout remoteSmallContainer;
    private RecyclerView mRecycleView;
    private VideoListAdapter videoListAdapter;

    private RecyclerView mUserOnlineView;
    private ChatAdapter chatAdapter;

    private TextView tvBigUserName;
    /**
     * True while the local preview sits in remoteVideoContainer, false while it sits in the
     * overlay window; changeLocalVideo flips it and initSDK sets it back to true.
     */
    boolean isBigLocalVideo = false;

    private ProgressBar load;
    private Livestrategy mLivestrategy;

    private String roomID;
    private String userId;

   /**
    * Line number handed to LivestrategyFactory; initSDK reloads it from the LINE_CHECKED
    * preference each time.
    */
   private int line = 1;

    /**
     * Chat entries and join/leave entries shown by chatAdapter; entries are appended on the UI
     * thread and the list is cleared by initSDK.
     */
    private List<ChatMessage> messageList = new ArrayList<>();
    /**
     * Uids in the channel, including the own uid added in onJoinChannelSuccess. Being a set, a
     * repeated join of the same uid adds nothing, and every change is posted as a sticky
     * MessageEvent.
     */
    private Set<String> userList = new HashSet<>();

    /**
     * Loop condition of the monitoring thread started in onCreate; onDestroy sets it false so the
     * thread ends after its current pass.
     */
    private boolean CHECK_SWITCH = true;
    private TextView dashbord;
    private StringBuilder stringBuilder;
    /**
     * fdFile and threadFile point into this process's procfs entries and are set by initCPUshow;
     * files and tfiles hold the latest listings, written by the monitoring thread and read by the
     * runnable it posts.
     */
    private File fdFile;
    private File threadFile;
    File[] files;
    File[] tfiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the call screen starts full screen with
        // the display kept on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        // initView must come first because initSDK uses the spinner, the control view, the
        // containers and both adapters that it sets up.
        initView();
        // Each checkSelfPermission call requests all three permissions when its own one is missing
        // and returns false; the && stops at the first false, so at most one request is made here.
        // When any permission is missing, initSDK runs later from onRequestPermissionsResult
        // instead.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            Log.e("fengpingtest", "onCreate: " );
            initSDK();
        }
		
		dashbord = findViewById(R.id.tv_dash);
		
		// Must run before the thread below starts, because that thread reads fdFile, threadFile
		// and stringBuilder on its first pass.
		initCPUshow();
		
		// Once a second, lists the process's open descriptors and threads and shows their counts
		// in the dash view. When either listing comes back null the loop goes straight to its next
		// pass; any exception, including an interrupted sleep, is printed and the loop continues
		// while CHECK_SWITCH holds.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        while (CHECK_SWITCH) {
		            try {
		                files = fdFile.listFiles();
		                if (null == files){
		                    continue;
		                }

		                tfiles=threadFile.listFiles();
		                if(tfiles==null){
		                    continue;
		                }

		                // Empties the builder so each pass starts from no text.
		                if (stringBuilder.length() != 0) {
		                    stringBuilder.delete(0, stringBuilder.length());
		                }


		                // Views may only be touched on the UI thread; the runnable reads files and
		                // tfiles when it runs, so it shows whatever the latest pass stored.
		                runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        dashbord.setText("fd.size=" + files.length+" \n"+"thread.size="+tfiles.length+" \n"+stringBuilder.toString());
		                    }
		                });
		                Thread.sleep(1000);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		        }
		    }
		}).start();
    }


    private void initCPUshow(){
        // In Linux procfs, /proc/<pid>/fd has one entry per open descriptor and /proc/<pid>/task
        // one per thread, so the listing lengths are those counts.
        fdFile=new File("/proc/"+ android.os.Process.myPid()+"/fd");
        threadFile=new File("/proc/"+ android.os.Process.myPid()+"/task");
        stringBuilder = new StringBuilder();
    }

    private void initView() {
        chatList = findViewById(R.id.lv_message);
        localVideoContainer = findViewById(R.id.local_video_container);
        remoteVideoContainer = findViewById(R.id.remote_video_container);
        remoteVideoLoadContainer = findViewById(R.id.remote_video_load_container);
        remoteSmallContainer = findViewById(R.id.ll_small_video_container);
        mRecycleView = findViewById(R.id.rv_list);
        mUserOnlineView = findViewById(R.id.rv_user_online);
        load = findViewById(R.id.load);
        tvNetDelay = findViewById(R.id.tv_avdelay);
        tvAvUp = findViewById(R.id.tv_avup);
        tvAvDown = findViewById(R.id.tv_avdown);
        tvAvFps = findViewById(R.id.tv_avfps);
        tv_protocol = findViewById(R.id.tv_protocol);
        // The network and stream statistic views start hidden; the big user name label is shown by
        // renderRemoteVideo once a remote user joins.
        tvAvUp.setVisibility(View.GONE);
        tvAvDown.setVisibility(View.GONE);
        tvAvFps.setVisibility(View.GONE);
        tvNetDelay.setVisibility(View.GONE);
        tv_protocol.setVisibility(View.GONE);
        tvBigUserName = findViewById(R.id.tv_big_user_id);
        tvBigUserName.setVisibility(View.GONE);

        // Stored user id, "0" when none is saved. It becomes the tag of the local SurfaceView, so
        // ViewUtils.getViewByTag can find the local preview in whichever container holds it.
        userId = SharePreUtils.getInstance(getApplicationContext()).getValue(USERID, "0");
        controlView = findViewById(R.id.cv_control);
        videoListAdapter = new VideoListAdapter(videoBeanHashMap);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecycleView.setLayoutManager(linearLayoutManager);
        mRecycleView.setAdapter(videoListAdapter);

        chatAdapter = new ChatAdapter(messageList);
        mUserOnlineView.setLayoutManager(new LinearLayoutManager(this));
        mUserOnlineView.setAdapter(chatAdapter);
        // A single spinner shared by whichever remote user is shown big; it stays hidden until
        // showRemoteVideoState reports video on for that user.
        remoteVideoLoadContainer.addView(getLoad());
        remoteVideoLoadContainer.setVisibility(View.GONE);
        // Comes after the adapters are created, because initClickListener only attaches the
        // small-video listener when videoListAdapter is non-null.
        initClickListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared so that the next onStop starts the floating service again unless the user list
        // is opened once more.
        isopenUserListActivity = false;
        if (mLivestrategy != null) {
            // Reapplies the user's own camera and mic choices to the engine when the screen comes
            // back.
            if (localCameraOpen) {
                mLivestrategy.openCamera(true);
            }
            if (localAudioOpen) {
                mLivestrategy.openAudioRecord(true);
            }
        }
        // 回到前台时关闭悬浮窗服务
        if (FloatingImageDisplayService.isStarted) {
            stopService(new Intent(this, FloatingImageDisplayService.class));
        }
    }


    @Override
    protected void onPause() {
        Log.e("fengpingtest", "onPause: " );
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The isStarted flag stops a second service start when the activity is stopped again while
        // the service is still running; opening the online user list or hanging up is not leaving
        // the call.
        if (!isFinishing() && !isopenUserListActivity && !FloatingImageDisplayService.isStarted){
            startService(new Intent(this, FloatingImageDisplayService.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down views, the engine and the monitoring thread when the activity is destroyed.
        super.onDestroy();
        if (controlView != null) {
            controlView.stop();
        }
        localVideoContainer.removeAllViews();
        remoteVideoContainer.removeAllViews();

        // Destroyed by the system mid-call: the window comes down and the engine leaves.
        changeLine = false;
        stopLivestrategy();
        CHECK_SWITCH=false;
        if (FloatingImageDisplayService.isStarted){
            stopService(new Intent(this, FloatingImageDisplayService.class));
        }
    }

    /**
     * Read by onLeaveChanel: true re-runs initSDK, false finishes the activity. The line-change
     * listener sets it true; the exit dialogs, the connection dialog and onDestroy set it false
     * before stopping.
     */
    private boolean changeLine = true;
    /**
     * Starts leaving the call: shows the spinner, takes the overlay preview off screen and asks
     * the engine to stop. The rest, finishing or re-initialising, is left to onLeaveChanel, which
     * is where the spinner gets hidden again.
     */
    private void stopLivestrategy() {
        load.setVisibility(View.VISIBLE);
        removeWindow();
        if (mLivestrategy != null) {
            mLivestrategy.stopLive();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and the exit confirmation shown instead, so the back key never finishes
        // the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showTipsDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets every piece of per-call state before creating a new strategy, so it serves both the
     * first entry and the re-entry from onLeaveChanel after a line switch. Users, local and remote
     * views, the map, the adapter data and the chat are cleared, then the strategy for the stored
     * line is started and the local preview is placed big.
     */
    private void initSDK() {
        // Cleared so removeWindow will act on the next overlay; initWindowManager and removeWindow
        // set it again.
        isremove = false;
        Log.e("fengpingtest", "initSDK: " );
        if (userList != null){
            userList.clear();
        }
        load.setVisibility(View.VISIBLE);
        if (controlView != null){
            controlView.resetAll();
        }
        // Looks up the local preview by its userId tag in localVideoContainer; that container is
        // hidden and the preview removed from it.
        View viewByTag = ViewUtils.getViewByTag(localVideoContainer, userId);
        if (localVideoContainer.getVisibility() == View.VISIBLE){
            localVideoContainer.setVisibility(View.GONE);
        }
        if (viewByTag != null) {
            localVideoContainer.removeView(viewByTag);
        }

        // The remote container is emptied and the adapter pointed at the now empty map, so no tile
        // from the previous call remains.
        remoteVideoContainer.removeAllViews();
        videoBeanHashMap.clear();
        if (videoListAdapter != null) {
            videoListAdapter.setDataSource(videoBeanHashMap);
        }
        messageList.clear();
        if (chatAdapter != null) {
           chatAdapter.notifyDataSetChanged();
        }
        // Set because the local preview is about to be placed in remoteVideoContainer below.
        isBigLocalVideo = true;

        // Reading the preference here means the line used is whatever is stored under
        // LINE_CHECKED, not necessarily the value last assigned to the field.
        line = SharePreUtils.getInstance(getApplicationContext()).getValue(Constant.LINE_CHECKED, 1);
        mLivestrategy = LivestrategyFactory.getLiveStrategyInstance(line,getApplicationContext());

        // The callback is attached before startLive, so events raised while starting reach
        // liveCallback.
        mLivestrategy.setLiveCallback(liveCallback);
        mLivestrategy.startLive();

        if (mLivestrategy != null) {
            // The local surface is drawn as a media overlay and tagged with userId; it stays big
            // in remoteVideoContainer until the first remote user joins.
            SurfaceView surfaceview = mLivestrategy.getSurfaceview(true);
            surfaceview.setZOrderMediaOverlay(true);
            surfaceview.setTag(userId);
            remoteVideoContainer.addView(surfaceview);
            mLivestrategy.setLocalVideo(surfaceview);
        }

    }

    /**
     * Stops the live only; with changeLine true, onLeaveChanel then calls initSDK, which builds
     * the strategy for the line read from preferences.
     */
    private void reset(){

        //重连
        stopLivestrategy();
    }

    /**
     * The user's own mic and camera choices; the control buttons flip them and onStart reapplies
     * them to the engine.
     */
    boolean localAudioOpen = true;
    boolean localCameraOpen = true;
    public void initClickListener()  {

        // The stop button leads to the same exit confirmation as the back key.
        controlView.stopChannel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipsDialog();
            }
        });

        //切换摄像头
        controlView.changeCamera(new View.OnClickListener() {
            // Time of the last click, rejected ones included, so taps that keep coming under 1000
            // ms apart are all refused. Example: taps at 5000, 5900 and 6800 ms; 5900 is refused
            // (900 ms gap) and sets beTime to 5900, so 6800 is refused too. The first tap passes
            // because beTime starts at 0.
            long beTime=0;
            @Override
            public void onClick(View v) {
                long endTime=System.currentTimeMillis();
                if (endTime-beTime<1000){
                    beTime=endTime;
                    Toast.makeText(VideoActivity.this, "切换过于频繁,请等1秒再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                beTime=endTime;
                if (mLivestrategy != null){
                    mLivestrategy.exchangeCamera();
                }
            }
        });
        //改变麦克风状态
        controlView.changeAudio(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing changes without a strategy; otherwise the flag is flipped, the button
                // updated and the engine told the new state.
                if (mLivestrategy != null){
                    localAudioOpen = !localAudioOpen;
                    controlView.setAudioBtnBackground(localAudioOpen);
                    mLivestrategy.openAudioRecord(localAudioOpen);
                }

            } 
        });
        //打开关闭相机
        controlView.openCamera(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows or hides the local preview, looked up by tag first in the overlay and then
                // in the big container, before asking the engine. A non-zero engine result shows a
                // toast with the code, but the flag and the button keep the new state.
                if (mLivestrategy != null){
                    localCameraOpen = !localCameraOpen;
                    View viewByTag = ViewUtils.getViewByTag(windowLocalContainer, userId);
                    if (viewByTag == null){
                        viewByTag = ViewUtils.getViewByTag(remoteVideoContainer, userId);
                    }
                    if (viewByTag != null){
                        if (localCameraOpen) {
                          viewByTag.setVisibility(View.VISIBLE);
                        }else {
                            viewByTag.setVisibility(View.GONE);
                        }
                    }
                    int result = mLivestrategy.openCamera(localCameraOpen);
                    if (result != 0){
                        Toast.makeText(VideoActivity.this, "摄像头打开/关闭失败["+result+"]", Toast.LENGTH_SHORT).show();
                    }
                    controlView.setCameraBtnBackground(localCameraOpen);
                }
            }
        });
        controlView.sendMsg(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openMessageDialog();
            }
        });

        if (videoListAdapter != null) {
            // Tapping a small video makes that user the big one through changeScreen.
            videoListAdapter.setVideoViewChangeListener(new VideoViewChangeListener() {
                @Override
                public void onItemChange(Object o) {
                    changeScreen((VideoBean) o);

                }
            });
        }

        // Choosing the current line does nothing; otherwise the line is stored, changeLine set so
        // onLeaveChanel re-initialises, and the live stopped.
        controlView.setListener(new ControlView.ExchangeLinesListener() {
            @Override
            public void changeLine(int pline) {
                if (line == pline) return;
                line = pline;
                changeLine = true;
                reset();
            }
        });


        // Marks the user list as opening so onStop does not start the floating service for it.
        controlView.setOnlieUsers(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isopenUserListActivity = true;
                UserListActivity.startActivity(VideoActivity.this);
            }
        });
    }

    /****
     * 切换屏幕
     * @param selectedBean
     */
    private void changeScreen(VideoBean selectedBean) {
        // The first child of remoteVideoContainer is the current big view. Its bean, found by view
        // identity, gets a fresh small surface with stream type 1 and returns to the list before
        // that child is removed; the selected bean then gets a fresh surface with stream type 0,
        // the name label, the zoom animation, and leaves the list.
        if (remoteVideoContainer.getChildCount() > 0) {
            // When the big view is the local preview, no bean matches and that view is just
            // removed.
            VideoBean videoBean = getVideoBeanWithSameView((SurfaceView) remoteVideoContainer.getChildAt(0));
            if (videoBean != null){
                videoBean.isBig = false;
                videoBean.surfaceView = mLivestrategy.getSurfaceview(false);
                FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                centerParams.gravity = Gravity.CENTER;
                videoBean.surfaceView.setLayoutParams(centerParams);
                mLivestrategy.setRemoteVideo(videoBean.surfaceView,videoBean.username);
                // Throughout this class stream type 0 goes with the big view and 1 with the small
                // ones.
                mLivestrategy.setRemoteVideoStreamType(videoBean.username,1);
                videoListAdapter.notifiInsertItme(videoBean);
            }
            remoteVideoContainer.removeViewAt(0);
        }
        selectedBean.isBig = true;
        selectedBean.surfaceView = mLivestrategy.getSurfaceview(false);
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        centerParams.gravity = Gravity.CENTER;
        selectedBean.surfaceView.setLayoutParams(centerParams);
        mLivestrategy.setRemoteVideo(selectedBean.surfaceView,selectedBean.username);
        mLivestrategy.setRemoteVideoStreamType(selectedBean.username,0);
        tvBigUserName.setText(selectedBean.username);

        remoteVideoContainer.addView(selectedBean.surfaceView);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_anim);
        animation.setFillAfter(true);
        remoteVideoContainer.startAnimation(animation);
        videoListAdapter.notifiRemoveItem(selectedBean);
        // With change set, only hasMount is stored when it is true; when it is false the surfaces
        // and spinners are hidden as usual.
        showRemoteVideoState(selectedBean.username,selectedBean.hasMount,true);
        // Brings the big label's mic icon in line with the newly selected user.
        remoteMicStateChangeWithBig(selectedBean);
    }

    /**
     * Linear search by reference equality over the map; returns null for an empty map or for a
     * view owned by no remote user, such as the local preview.
     */
    private VideoBean getVideoBeanWithSameView(SurfaceView surfaceView) {
        if (videoBeanHashMap == null){
            return null;
        }else if (videoBeanHashMap.isEmpty()) {
            return null;
        }
        for (Map.Entry<String ,VideoBean> videoBean : videoBeanHashMap.entrySet()) {
            if (videoBean.getValue().surfaceView == surfaceView) {
                return videoBean.getValue();
            }
        }

        return null;
    }

    /**
     * Posted to the UI thread because onLeaveChanel calls it. It hides the spinner shown by
     * stopLivestrategy and finishes unless the activity is already finishing.
     */
    private void realDestory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (load.getVisibility() == View.VISIBLE){
                    load.setVisibility(View.GONE);
                }
                if (isFinishing()){
                    return;
                }
                finish();
            }
        });
    }

    /**
     * Moves the local preview between the big container and the overlay. Big to overlay: builds
     * the window, empties the big container and puts a new local surface in the overlay. Overlay
     * to big: only when no remote user remains. Either way a new surface stays hidden while the
     * camera is off.
     */
    private void changeLocalVideo() {
        if (mLivestrategy == null) {
            return;
        }

        if (isBigLocalVideo) {
            isBigLocalVideo = false;
            initWindowManager();
            // Emptying the big container here lets renderRemoteVideo, which calls this before
            // checking the child count, put the first remote user in the big slot.
            remoteVideoContainer.removeAllViews();
            SurfaceView surfaceview = mLivestrategy.getSurfaceview(true);
            surfaceview.setZOrderMediaOverlay(true);
            surfaceview.setTag(userId);
            windowLocalContainer.addView(surfaceview);
            mLivestrategy.setLocalVideo(surfaceview);
            if (!localCameraOpen) {
                surfaceview.setVisibility(View.GONE);
            }
        }else {
            // With any remote user still present the preview stays in the overlay; e.g.
            // renderRemoteVideo calls this for every join, but after the first join the flag is
            // false and the map non-empty, so it returns here.
            if (videoBeanHashMap.size() > 0) return;
            isBigLocalVideo = true;
            View viewByTag = ViewUtils.getViewByTag(windowLocalContainer, userId);
            if (viewByTag != null) {
                if (windowLocalContainer != null) {
                    windowLocalContainer.removeView(viewByTag);
                    // removeWindow also drops windowManager, so the next initWindowManager fetches
                    // it again.
                    removeWindow();
                }
            }
            remoteVideoContainer.removeAllViews();
            SurfaceView surfaceview = mLivestrategy.getSurfaceview(true);
            surfaceview.setZOrderMediaOverlay(true);
            surfaceview.setTag(userId);
            remoteVideoContainer.addView(surfaceview);
            mLivestrategy.setLocalVideo(surfaceview);
            if (!localCameraOpen) {
                surfaceview.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Runs after the first frame is decoded. The spinner is hidden only while the user's video is
     * marked mounted, and the shared big spinner too when this user is the big one.
     */
    private void cancelRemoteVideoLoad(final String uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoBean videoBean = videoBeanHashMap.get(uid);
                if (videoBean == null){
                    return;
                }
                if (!videoBean.hasMount){
                    return;
                }
                if (videoBean.isBig){
                    remoteVideoLoadContainer.setVisibility(View.GONE);
                }
                videoBean.load.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the mic state on the bean, sets its icon and refreshes the big label when this user
     * is big; unknown uids are ignored.
     */
    private void showRemoteMicState(final String uid,final boolean state){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoBean videoBean = videoBeanHashMap.get(uid);
                if (videoBean == null){
                    return;
                }
                videoBean.micOpen = state;
                if (state){
                    videoBean.micView.setBackgroundResource(R.drawable.mic_open);
                }else {
                    videoBean.micView.setBackgroundResource(R.drawable.mic_close);
                }
                remoteMicStateChangeWithBig(videoBean);
            }
        });
    }

    /**
     * Only the big user's state is shown on the name label: the user icon on the left and the mic
     * icon on the right. setCompoundDrawables draws with each drawable's bounds, so the bounds are
     * set to the intrinsic minimum size first.
     */
    private void remoteMicStateChangeWithBig(final VideoBean videoBean){
        if (videoBean == null){
            return;
        }
        if (videoBean.isBig) {
            Drawable drawable = getResources().getDrawable(R.drawable.use_big_image);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            if (videoBean.micOpen){
                Drawable micDrawable = getResources().getDrawable(R.drawable.mic_open);
                micDrawable.setBounds(0, 0, micDrawable.getMinimumWidth(), micDrawable.getMinimumHeight());
                tvBigUserName.setCompoundDrawables(drawable, null, micDrawable, null);
            }else {
                Drawable micDrawable = getResources().getDrawable(R.drawable.mic_close);
                micDrawable.setBounds(0, 0, micDrawable.getMinimumWidth(), micDrawable.getMinimumHeight());
                tvBigUserName.setCompoundDrawables(drawable, null, micDrawable, null);
            }
            tvBigUserName.setCompoundDrawablePadding(8);
        }
    }


    /**
     * change is true only from changeScreen; the engine callback passes false. When video turns
     * on, a big user is switched to stream type 0 and the shared spinner shown; the user's surface
     * and spinner become visible until cancelRemoteVideoLoad hides the spinner. When it turns off,
     * all of them are hidden.
     */
    private void showRemoteVideoState(final String uid,final boolean state,final boolean change){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoBean videoBean = videoBeanHashMap.get(uid);
                if (videoBean == null){
                    return;
                }
                videoBean.hasMount = state;
                if (change && state){

                    return;
                }
                if (state){
                    if (videoBean.isBig){
                        if (mLivestrategy != null){
                            mLivestrategy.setRemoteVideoStreamType(uid,0);
                        }
                        remoteVideoLoadContainer.setVisibility(View.VISIBLE);
                    }
                    videoBean.surfaceView.setVisibility(View.VISIBLE);
                    videoBean.load.setVisibility(View.VISIBLE);
                }else {
                    if (videoBean.isBig){
                        remoteVideoLoadContainer.setVisibility(View.GONE);
                    }
                    videoBean.surfaceView.setVisibility(View.GONE);
                    videoBean.load.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Adds a join or leave entry; renderRemoteVideo passes true and renderRemoveRemoteVideo passes
     * false.
     */
    private void refreshUserOnlineListAdapter(final String userName,final boolean flag){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageList.add(new ChatMessage(userName,0,flag));
                refreshChatAdapter();
            }
        });

    }

    private void refreshUserChateListAdapter(final String username ,final String chatMessage){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageList.add(new ChatMessage(username,chatMessage));
                refreshChatAdapter();
            }
        });

    }

    /**
     * runOnUiThread runs at once when already on the UI thread, as it is here after an entry was
     * added, so the item count is at least 1 and the scroll target is the last entry.
     */
    private void refreshChatAdapter(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatAdapter.notifyDataSetChanged();
                mUserOnlineView.smoothScrollToPosition(chatAdapter.getItemCount()-1);
            }
        });
    }

    /**
     * Builds a new spinner on each call, since a view can have only one parent and every bean and
     * the shared container needs its own.
     */
    private ProgressBar getLoad(){
        ProgressBar progressBar = new ProgressBar(this);
        Drawable loadDrawable = getResources().getDrawable(R.drawable.video_load);
        progressBar.setProgressDrawable(loadDrawable);
        return progressBar;
    }

    private ImageView getMicView(){
        ImageView imageView = new ImageView(this);
        // Starts with the closed-mic icon, matching the showRemoteMicState(uid, false) call at
        // the end of renderRemoteVideo.
        imageView.setBackgroundResource(R.drawable.mic_close);
        return imageView;
    }

    /**
     * The join entry is logged even for a uid already known; the runnable below ignores such
     * duplicates. For a new uid it tagged a fresh surface, stores the bean, moves the local
     * preview out, then makes the user big when the big container is empty or adds it to the list
     * otherwise.
     */
    private void renderRemoteVideo(final String uid) {
        if (mLivestrategy == null) {
            return;
        }
        //更改聊天室中的用户状态
        refreshUserOnlineListAdapter(uid, true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while finishing, or while no strategy exists, as between onLeaveChanel
                // and the next initSDK.
                if (isFinishing() || mLivestrategy == null){
                    return;
                }
                if (tvBigUserName.getVisibility() == View.GONE) {
                    tvBigUserName.setVisibility(View.VISIBLE);
                }

                if (videoBeanHashMap.containsKey(uid)) {
                    return;
                }
                SurfaceView surfaceview = mLivestrategy.getSurfaceview(false);
                surfaceview.setTag(uid);
                FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                centerParams.gravity = Gravity.CENTER;
                surfaceview.setLayoutParams(centerParams);

                VideoBean videoBean = new VideoBean(uid,surfaceview,false,true,getLoad(),getMicView(),false);
                videoBeanHashMap.put(uid, videoBean);
                changeLocalVideo();

                if (remoteVideoContainer.getChildCount() < 1) {
                    videoBean.isBig = true;
                    tvBigUserName.setText(videoBean.username);
                    remoteVideoContainer.addView(videoBean.surfaceView);
                } else {
                    // Small surfaces are drawn as media overlays so they stay above the big one.
                    surfaceview.setZOrderMediaOverlay(true);
                    videoListAdapter.notifiInsertItme(videoBean);
                }
                Log.e("videoActivity changeDua", "run: "+videoBean.username+"---"+videoBean.isBig );
                mLivestrategy.setRemoteVideoStreamType(videoBean.username,videoBean.isBig?0:1);
                mLivestrategy.setRemoteVideo(surfaceview, videoBean.username);
                // Every new user starts with the mic shown closed until the engine reports
                // otherwise.
                showRemoteMicState(uid,false);
            }
        });
    }

    /**
     * The leave entry is logged first. On the UI thread the bean is removed; if it was the big
     * one, another user is promoted, the leaving user is dropped from the list, and when no one
     * remains the label is cleared and the local preview moved back big.
     */
    private void renderRemoveRemoteVideo(final String uid) {
        if (mLivestrategy == null) {
            return;
        }

        //更改聊天室中的用户状态
        refreshUserOnlineListAdapter(uid, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLivestrategy == null) {
                    return;
                }
                VideoBean videoBean = videoBeanHashMap.get(uid);
                videoBeanHashMap.remove(uid);

                if (videoBean != null){
                    if (videoBean.isBig){
                        if (remoteVideoContainer.getChildCount() > 0) {
                            remoteVideoContainer.removeViewAt(0);
                        }
                        // The replacement is the first entry in HashMap iteration order, which is
                        // unspecified, so it need not be the earliest joiner.
                        Iterator<Map.Entry<String, VideoBean>> iterator = videoBeanHashMap.entrySet().iterator();
                        if (iterator.hasNext()) {
                            Map.Entry<String, VideoBean> next = iterator.next();
                            VideoBean nextBigBean = next.getValue();
                            nextBigBean.isBig = true;
                            tvBigUserName.setText(nextBigBean.username);
                            nextBigBean.surfaceView = mLivestrategy.getSurfaceview(false);
                            nextBigBean.surfaceView.setTag(nextBigBean.username);
                            mLivestrategy.setRemoteVideo(nextBigBean.surfaceView, nextBigBean.username);
                            remoteVideoContainer.addView(nextBigBean.surfaceView);
                            // The promoted surface is shown only while that user's video is marked
                            // mounted, and switched to stream type 0 for the big slot.
                            View viewByTag = ViewUtils.getViewByTag(remoteVideoContainer, nextBigBean.username);
                            if (viewByTag != null){
                                if (nextBigBean.hasMount){
                                    viewByTag.setVisibility(View.VISIBLE);
                                }else {
                                    viewByTag.setVisibility(View.GONE);
                                }
                                mLivestrategy.setRemoteVideoStreamType(nextBigBean.username,0);
                            }
                            if (videoListAdapter != null) {
                                videoListAdapter.notifiRemoveItem(nextBigBean);
                            }
                            remoteMicStateChangeWithBig(nextBigBean);
                        }
                    }
                }

                if (videoBean != null) {

                    if (videoListAdapter != null) {
                        videoListAdapter.notifiRemoveItem(videoBean);
                    }
                }

                // With the map empty and the preview in the overlay, changeLocalVideo moves it
                // back into the big container.
                if (videoBeanHashMap.isEmpty()) {
                    tvBigUserName.setText("");
                    if (tvBigUserName.getVisibility() == View.VISIBLE) {
                        tvBigUserName.setVisibility(View.GONE);
                    }

                    changeLocalVideo();
                }

            }
        });
    }

    /**
     * Shows the input dialog along the bottom at full display width; text entered there goes to
     * sendMessage.
     */
    private void openMessageDialog() {
        MessageDialog InputMsgDialog = new MessageDialog(this);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = InputMsgDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        lp.gravity = Gravity.BOTTOM;

        InputMsgDialog.getWindow().setAttributes(lp);
        InputMsgDialog.setCancelable(true);
        InputMsgDialog.setCanceledOnTouchOutside(true);
        InputMsgDialog.show();
        InputMsgDialog.setTextCallback(new MessageDialog.TextCallback() {
            @Override
            public void showInputText(String s) {
                sendMessage(s);
            }
        });
    }

    /**
     * Null or empty text is ignored. Failures, reported as a negative code, are shown as a toast
     * posted to the UI thread.
     */
    public void sendMessage(final String s){
        if (mLivestrategy == null) return;
        if (s == null) return;
        if ("".equals(s)) return;
        mLivestrategy.sendMessage(s, new SendMessageCallback() {
            @Override
            public void sendCallback(final int code) {
                if (code < 0) {
                    // show fail
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoActivity.this, "消息发送失败(" + code + ")", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private WindowManager windowManager;
    /**
     * Shared with FloatingOnTouchListener, which moves the overlay by changing x and y and
     * updating the layout.
     */
    private WindowManager.LayoutParams layoutParams;
    private View displayView;
    FrameLayout windowLocalContainer;
    /**
     * Builds the overlay window that holds the local preview. isremove is reset so removeWindow
     * will take this new view down. Without overlay permission on Android M and later the view is
     * inflated, so the preview has its container, but it is not added to the screen.
     */
    private void initWindowManager() {
        isremove = false;
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Not focusable and not touch modal, so touches outside the small overlay reach the
        // activity beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Starts at x equal to the screen width in pixels and 50 px from the top.
        layoutParams.x = getScreenW(getApplicationContext());
        layoutParams.y = 50;
        displayView = LayoutInflater.from(this).inflate(R.layout.camera_display, null);
        displayView.setOnTouchListener(new FloatingOnTouchListener());
        windowLocalContainer = displayView.findViewById(R.id.fl_container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Never added, so removeWindow has nothing to take down.
                isremove = true;
                return;
            }
        }
        windowManager.addView(displayView, layoutParams);
    }

    /**
     * True when there is no overlay on screen for removeWindow to take down; it stops a second
     * removal of the same view.
     */
    boolean isremove  = false;

    /**
     * Skipped while finishing. After removing the view it drops windowManager so initWindowManager
     * fetches it again; a removeView failure, such as for a view that is not attached, is printed.
     */
    private void removeWindow(){
        if (isFinishing()){
            return;
        }
        try {
            if (displayView != null && windowManager != null && !isremove) {
                windowManager.removeView(displayView);
                isremove = true;
                windowManager = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 悬浮窗跟随触点移动
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * Last raw touch position. Example: down at (100, 200), then a move to (130, 190) shifts
         * the window by +30 in x and -10 in y. Returning false leaves the events to other
         * handlers.
         */
        private int x;
        private int y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    if (windowManager != null) {
                        windowManager.updateViewLayout(view, layoutParams);
                    }
                    break;
                }
            }
            return false;
        }
    }


    /**
     * Screen width in pixels from the display metrics; used to place the overlay.
     */
    public static int getScreenW(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenH(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Takes a request code, unlike the platform check. When the permission is missing it requests
     * all three at once and returns false; it returns true only when this one is already granted.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    private void showTipsDialog(){
        // Exit confirmation with the cancel button shown.
        showTipsDialog("确定要退出吗？",1);
    }

    /**
     * Type 1 shows the cancel button and any other type hides it. Confirming clears changeLine
     * before stopping, so onLeaveChanel finishes the activity instead of re-initialising.
     */
    private void showTipsDialog(String msg,int type){
        final TipsDialog dialog = new TipsDialog(this);
        dialog.setMessage(msg);
        dialog.setYesOnclickListener("确定", new TipsDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                changeLine = false;
                stopLivestrategy();
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
        dialog.setNoOnclickListener("取消", new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        dialog.setCancelShow(type == 1);
    }

    /**
     * Kept in connectTips so dismissConnectTips can close it after a rejoin. It is not shown while
     * finishing, has no cancel button, and confirming ends the call as the exit dialog does.
     */
    private void showMessNoConnectTips(String msg){
        if (isFinishing()){
            return;
        }
        connectTips = new TipsDialog(this);
        connectTips.setMessage(msg);
        connectTips.setYesOnclickListener("确定", new TipsDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                changeLine = false;
                stopLivestrategy();
                if (connectTips.isShowing()){
                    connectTips.dismiss();
                }
            }
        });
        connectTips.setNoOnclickListener("取消", new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                if (connectTips.isShowing()){
                    connectTips.dismiss();
                }
            }
        });
        connectTips.show();
        connectTips.setCancelShow(false);
    }

    private void dismissConnectTips(){
        if (connectTips != null && connectTips.isShowing()){
            connectTips.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Setting GONE and then VISIBLE makes the overlay preview lay out again after the change;
        // it always ends VISIBLE.
        View viewByTag = ViewUtils.getViewByTag(windowLocalContainer, userId);
        if (viewByTag != null) {
            viewByTag.setVisibility(View.GONE);
            viewByTag.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        // Too few results, such as the empty array given when the request is interrupted, finish
        // the activity; all three granted starts initSDK; any denial finishes with a toast.
        if (requestCode == PERMISSION_REQ_ID) {
            if (grantResults.length < REQUESTED_PERMISSIONS.length){
                Toast.makeText(this, "请打开相应的权限再次进入", Toast.LENGTH_SHORT).show();
                finish();
            }else if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Log.e("fengpingtest", "onRequestPermissionsResult: " );
                initSDK();
            } else {
                Toast.makeText(this, "请打开相应的权限再次进入", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    /**
     * Handlers that touch views post to the UI thread; netDelay passes its value to the control
     * view directly.
     */
    private final LiveCallback liveCallback = new LiveCallback() {
        @Override
        public void onJoinChannelSuccess(String channel, final String uid) {
            //进入频道成功
            SharePreUtils.getInstance(getApplicationContext()).setValue(Constant.CHANNEL_START_TIME, System.currentTimeMillis());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load.setVisibility(View.GONE);
                    userList.add(uid);

                    // Sticky, so a subscriber that registers later still receives the latest user
                    // set.
                    EventBus.getDefault().postSticky(new MessageEvent(userList));
                }
            });

        }

        /**
         * 重连成功
         * @param channel
         */
        @Override
        public void onRejoinChannelSuccess(String channel, final String userId) {

            //提示重连成功
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissConnectTips();
                    Toast.makeText(VideoActivity.this,"重连成功",Toast.LENGTH_SHORT).show();
                    // Debug builds also log the rejoin with a timestamp in the chat list.
                    if (BuildConfig.DEBUG) {
                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));

                        refreshUserChateListAdapter(userId, time + ": 重连成功");
                    }
                }
            });
        }

        @Override
        public void onLeaveChanel() {
            SharePreUtils.getInstance(getApplicationContext()).setValue(Constant.CHANNEL_END_TIME, System.currentTimeMillis());

            // The strategy is destroyed and dropped, so renderRemoteVideo and the other engine
            // calls skip until initSDK creates a new one.
            if (mLivestrategy != null) {
                mLivestrategy.destory();
                mLivestrategy = null;
            }
            if (!changeLine) {
                //如果不需要切换线路，关闭页面
                realDestory();
            } else {
                // initSDK touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //如果需要切换线路则重新初始化
                        Log.e("fengpingtest", "onLeaveChanel: " );
                        initSDK();
                    }
                });
            }
        }



        @Override
        public void onBroadCastMessage(final String uid, final String s) {
            /**
             * 广播消息
             */
            refreshUserChateListAdapter(uid, s);
        }

        @Override
        public void onClientkickOff() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTipsDialog("该账号在其他地方登录",0);
                }
            });
        }

        @Override
        public void onUserOffline(final String uid) {
            /**
             * 某人离开了频道
             */
            renderRemoveRemoteVideo(uid);
            // The online set and its sticky event are updated on the UI thread, after the view
            // removal has been queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userList.remove(uid);
                    EventBus.getDefault().postSticky(new MessageEvent(userList));
                }
            });
        }

        @Override
        public void onUserJoined(final String uid) {
            /**
             * 某人进入了频道
             */
            renderRemoteVideo(uid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userList.add(uid);
                    EventBus.getDefault().postSticky(new MessageEvent(userList));
                }
            });
        }

        @Override
        public void netDelay(final int lastmileDelay) {
            //延迟
            if (controlView != null) {
                // Passed straight to the control view without a UI thread hop.
                controlView.setnetDelay(lastmileDelay);
            }
        }

        @Override
        public void remoteVideoStateChange(final String uid, final boolean state) {
            // false marks a report from the engine, so visibility always follows the state.
            showRemoteVideoState(uid,state,false);
        }

        @Override
        public void remoteMicStateChange(String uid, boolean state) {
            showRemoteMicState(uid,state);
        }

        @Override
        public void onFirstRemoteVideoDecoded(final String uid, int width, int height) {
            if (BuildConfig.DEBUG) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));

                refreshUserChateListAdapter(uid, time + ": " + uid + " 第一帧视频渲染");
            }
            // Hides the user's spinners now that a frame has arrived.
            cancelRemoteVideoLoad(uid);

        }

        /**
         * 网络状态回调
         *
         * @param code
         */
        @Override
        public void onConnectionStateChanged(final int code) {
            // Only codes 12 and 15 are handled: 12 shows a toast, 15 opens the connection dialog
            // that ends the call on confirm; both also log a chat line in debug builds. Other
            // codes are ignored.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (code == 12) {
                        Toast.makeText(VideoActivity.this, "你已断开连接，正在尝试重连", Toast.LENGTH_SHORT).show();

                        if (BuildConfig.DEBUG) {
                            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));

                            refreshUserChateListAdapter(userId, time + ": 你已断开连接，正在尝试重连");
                        }
                    } else if (code ==15){
                        showMessNoConnectTips("消息服务连接失败！需要重新进入！");


                        if (BuildConfig.DEBUG) {
                            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));

                            refreshUserChateListAdapter(userId, time + ": SDK消息服务连接失败！需要重新进入！");
                        }
                    }

                }
            });
        }

        /**
         * 失败状态码
         *
         * @param code
         */
        @Override
        public void onStatusCode(final int code) {
            // Three codes map to a hint; any other leaves it empty, e.g. code 1234 shows the text
            // with an empty hint followed by [1234]. The spinner is hidden and the dialog shown
            // without its cancel button.
            Log.e("ygstest", "onStatusCode: " + code);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String tipStr = "";
                    if (9901 == code) {
                        tipStr = "请输入合法的频道ID ";
                    }
                    if (9902 == code) {
                        tipStr = "输入的userId不能包含表情符号";
                    }
                    if (9900 == code) {
                        tipStr = "请检查你的网络连接";
                    }
                    load.setVisibility(View.GONE);
                    showTipsDialog("进入频道失败(" + tipStr + " [" + code + "])",0);
                }
            });
        }
    };

    /**
     * Set when the user list opens so onStop skips the floating service; onStart clears it.
     */
    private boolean isopenUserListActivity;


    /**
     * Starts this screen with a plain intent and no extras.
     */
    public static void openVideoActivity(Context context){
        Intent intent = new Intent(context,VideoActivity.class);
        context.startActivity(intent);
    }
}
