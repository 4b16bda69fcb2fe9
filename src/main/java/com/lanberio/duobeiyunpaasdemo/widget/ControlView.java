package com.lanberio.duobeiyunpaasdemo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.R;
import com.lanberio.duobeiyunpaasdemo.utils.CommonUtils;
import com.lanberio.duobeiyunpaasdemo.utils.Constant;
import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;

import java.text.DecimalFormat;

public class ControlView extends RelativeLayout {


    /**
     * Bound to mHandlerThread's looper, so handleMessage runs on that background thread and sets
     * UI text only through post().
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private static final int NORMAL_FRAME_RATE = 1;

    /**
     * Message codes; each one re-sends itself after handling, forming three independent one-second
     * loops.
     */
    private static final int MSG_CPU = 0x01;
    private static final int MSG_MEMORY = 0x02;
    private static final int MSG_USE_TIME = 0x03;

    private ExchangeLinesListener listener;

    private TextView tv_mem_tips, tv_cpu_tips, tv_delay_tips, tv_time_tips;
    public ImageView iv_openCamera, iv_changeCamera, iv_sendMsg, iv_onlieUsers, iv_stopChannel, iv_open_audio;
    private RadioButton rb_one, rb_two;
    private LinearLayout tipsLayout, lineLayout;
    public ImageView getIv_changeCamera() {
        return iv_changeCamera;
    }
    private RelativeLayout rl_control_btn;
    private FrameLayout flBtn;
    /**
     * Tracks the tap toggle for the tips panel; swipes set visibility directly and leave this flag
     * as it is.
     */
    private boolean isshow;
    private GestureDetector mygesture;
    private float mLastCpuRate;
    private float mLastMemoryInfo;
    private long mUsingTime;
    /**
     * Volatile because starttime() writes it on the caller's thread while executeUseTime() reads
     * it on the handler thread.
     */
    private volatile long mstartTime = 0;
    /**
     * Pattern ".0" keeps one fraction digit and requires no integer digit, so 123.456 formats as
     * "123.5" and 0.5 as ".5".
     */
    DecimalFormat decimalFormat = new DecimalFormat(".0");


    public ControlView(Context context) {
        this(context, null);
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Draws this view in a software layer instead of a hardware one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.control_view_layout, this);
        iv_openCamera = view.findViewById(R.id.iv_open_camera);
        iv_open_audio = view.findViewById(R.id.iv_open_audio);
        iv_changeCamera = view.findViewById(R.id.iv_change_camera);
        iv_sendMsg = view.findViewById(R.id.iv_sendmsg);
        iv_onlieUsers = view.findViewById(R.id.iv_onlie_users);
        iv_stopChannel = view.findViewById(R.id.iv_stop_channel);

        tv_cpu_tips = view.findViewById(R.id.tv_cpu_tips);
        tv_mem_tips = view.findViewById(R.id.tv_mem_tips);
        tv_delay_tips = view.findViewById(R.id.tv_delay_tips);
        tv_time_tips = view.findViewById(R.id.tv_time_tips);

        rb_one = view.findViewById(R.id.rb_one);
        rb_two = view.findViewById(R.id.rb_two);

        tipsLayout = view.findViewById(R.id.ll_tips);
        lineLayout = view.findViewById(R.id.ll_lines);
        flBtn = view.findViewById(R.id.fl_btn);
        rl_control_btn = view.findViewById(R.id.rl_control_btn);

        flBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the panel state: hidden, then shown, then hidden again.
                isshow = ! isshow;
                tipsView(isshow);
            }
        });

        rb_one.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("democlicksss", "joinChannel");
                /**
                 *切换线路一
                 */
                SharePreUtils.getInstance(getContext().getApplicationContext()).setValue(Constant.LINE_CHECKED, 1);
                if (null != listener) {
                    listener.changeLine(1);
                }
            }
        });
        rb_two.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("democlicksss", "joinChannel");
                /**
                 * 切换线路二
                 */
                SharePreUtils.getInstance(getContext().getApplicationContext()).setValue(Constant.LINE_CHECKED, 2);
                if (null != listener) {
                    listener.changeLine(2);
                }
            }
        });

        // Swipe on the button bar: DOWN stores the start point, also as the latest point, MOVE the
        // latest point, and UP compares their vertical distance. Returning true is what keeps MOVE
        // and UP coming after DOWN.
        rl_control_btn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mPosX = mCurPosX = motionEvent.getX();
                        mPosY = mCurPosY = motionEvent.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        mCurPosX = motionEvent.getX();
                        mCurPosY = motionEvent.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Example: DOWN at y=100 and UP at y=130 give +30, a downward swipe past
                        // the 15 px threshold, so the panel hides. UP at y=80 gives -20 and shows
                        // it. A 10 px move or a plain tap, where the current point still equals
                        // the start, changes nothing.
                        if ((mCurPosY - mPosY > 0) && (Math.abs(mCurPosY - mPosY) > 15)) {
                            tipsView(false);
                        } else if ((mCurPosY - mPosY < 0) && (Math.abs(mCurPosY - mPosY) > 15)) {
                            tipsView(true);
                        }
                        break;
                    }
                }

                return true;
            }
        });


    }

    private float mPosX, mPosY, mCurPosX, mCurPosY;

    /**
     * Returns the bar to its starting state: open icons on both buttons and a delay of 0 ms.
     * stop() runs before initOthers(), so the statistics loops restart on a new thread with the
     * timer reset, instead of a second set of messages being added to the old handler.
     */
    public void resetAll() {
        setCameraBtnBackground(true);
        setAudioBtnBackground(true);
        setnetDelay(0);
        stop();
        initOthers();
    }

    /**
     * Shows or hides the tips and line-choice layouts together; the visibility checks only skip
     * calls that would change nothing.
     */
    private void tipsView(boolean show) {
        if (show) {
            if (tipsLayout.getVisibility() == View.GONE) {
                tipsLayout.setVisibility(View.VISIBLE);
            }
            if (lineLayout.getVisibility() == View.GONE) {
                lineLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (tipsLayout.getVisibility() == View.VISIBLE) {
                tipsLayout.setVisibility(View.GONE);
            }
            if (lineLayout.getVisibility() == View.VISIBLE) {
                lineLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the thread and handler only when stop() has cleared them or on first use. It then
     * schedules CPU and memory updates after 3 s and elapsed time after 1 s, resets the start time
     * and restores the saved line choice. Each call enqueues a fresh set of the three messages.
     */
    public void initOthers() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("handler-thread");
            mHandlerThread.start();
        }
        if (mHandler == null) {
            // getLooper() needs a started thread, so the thread is created and started above
            // before this handler is built.
            mHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_CPU) {
                        executeCpuData();//执行数据的更新
                        // After stop() nulls mHandler, a message already being handled does not
                        // reschedule itself. It sends through this handler, not the field, so a
                        // stop() in between only meets a looper that has quit.
                        if (mHandler != null) {//1秒之后继续更新界面
                            sendEmptyMessageDelayed(MSG_CPU, 1000);
                        }

                    } else if (msg.what == MSG_MEMORY) {
                        executeMemoryData();
                        if (mHandler != null) {//1秒之后继续更新界面
                            sendEmptyMessageDelayed(MSG_MEMORY, 1000);
                        }
                    } else if (msg.what == MSG_USE_TIME) {
                        executeUseTime();
                        if (mHandler != null) {//1秒之后继续更新界面
                            sendEmptyMessageDelayed(MSG_USE_TIME, 1000);
                        }
                    }
                }
            };
        }
        mHandler.sendEmptyMessageDelayed(MSG_CPU, 3000);
        mHandler.sendEmptyMessageDelayed(MSG_MEMORY, 3000);
        mHandler.sendEmptyMessageDelayed(MSG_USE_TIME, 1000);
        starttime();
        setChecked();
    }

    public void starttime() {
        mstartTime = System.currentTimeMillis();
    }
    /**
     * Quitting the thread ends the looper the old handler is bound to, so both fields are nulled
     * together and initOthers() rebuilds both. removeCallbacksAndMessages(null) drops every
     * pending update of that handler.
     */
    public void stop() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandlerThread = null;
        mHandler = null;
    }


    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void setnetDelay(final int delay) {
        post(new Runnable() {
            @Override
            public void run() {
                tv_delay_tips.setText("延迟:" + delay + "ms");
            }
        });
    }

    /**
     * These setters only wire host listeners to the buttons; the bar changes no state of its own
     * on those clicks.
     */
    public void openCamera(OnClickListener listener) {
        iv_openCamera.setOnClickListener(listener);
    }

    public void changeCamera(OnClickListener listener) {
        iv_changeCamera.setOnClickListener(listener);
    }

    public void changeAudio(OnClickListener listener) {
        iv_open_audio.setOnClickListener(listener);
    }

    public void sendMsg(OnClickListener listener) {
        iv_sendMsg.setOnClickListener(listener);
    }

    public void setOnlieUsers(OnClickListener listener) {
        iv_onlieUsers.setOnClickListener(listener);
    }

    public void stopChannel(OnClickListener listener) {
        iv_stopChannel.setOnClickListener(listener);
    }

    /**
     * Returns quietly if the button is missing; true shows the open camera icon and false the
     * closed one.
     */
    public void setCameraBtnBackground(boolean isOpen) {
        if(iv_openCamera == null) {
            return;
        }
        iv_openCamera.setImageResource(isOpen ? R.drawable.camera : R.drawable.camera_closed);
    }

    public void setAudioBtnBackground(boolean isOPen) {
        if(iv_open_audio == null) {
            return;
        }
        iv_open_audio.setImageResource(isOPen ? R.drawable.microphone : R.drawable.microphone_closed);
    }

    /**
     * Reads the stored line with a default of 1; any other value, such as 2, checks the second
     * button.
     */
    public void setChecked() {
        int checkLine = SharePreUtils.getInstance(getContext().getApplicationContext()).getValue(Constant.LINE_CHECKED, 1);
        if(checkLine == 1) {
            rb_one.setChecked(true);
        } else {
            rb_two.setChecked(true);
        }
    }

    /**
     * Runs on the handler thread. The posted Runnable reads mLastCpuRate when it runs on the UI
     * thread, so it shows the latest stored value.
     */
    private void executeCpuData() {
        mLastCpuRate = CommonUtils.getCpuDataForO();
        post(new Runnable() {
            @Override
            public void run() {
                tv_cpu_tips.setText("cpu:" + mLastCpuRate + "%");
            }
        });
    }

    /**
     * The memory value is formatted here on the handler thread, and the finished string is
     * captured for the UI post.
     */
    private void executeMemoryData() {
        mLastMemoryInfo = CommonUtils.getMemoryData(getContext().getApplicationContext());
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat(".0");
        }
        final String memory = decimalFormat.format(mLastMemoryInfo);
        post(new Runnable() {
            @Override
            public void run() {
                tv_mem_tips.setText("内存:" + memory + "MB");
            }
        });
    }

    /**
     * Elapsed time is measured from mstartTime: started at 1,000 ms and read at 61,000 ms, it
     * passes 60,000 ms to CommonUtils.long2TimeString.
     */
    private void executeUseTime() {
        mUsingTime = System.currentTimeMillis() - mstartTime;
        final String s = CommonUtils.long2TimeString(mUsingTime);
        post(new Runnable() {
            @Override
            public void run() {
                tv_time_tips.setText("时长:" + s);
            }
        });
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns line-change notices off.
     */
    public void setListener(ExchangeLinesListener listener) {
        this.listener = listener;
    }

    /**
     * 切换线路的接口回调
     */
    public interface ExchangeLinesListener {

        /**
         * Receives 1 from the first radio button and 2 from the second, after the choice has been
         * saved.
         */
        void changeLine(int lines);
    }


}
