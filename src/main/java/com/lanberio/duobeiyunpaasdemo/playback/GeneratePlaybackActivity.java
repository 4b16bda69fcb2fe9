/*
 * Lets the user ask the server to generate a playback record for the last saved live session and
 * play any record id with the playback engine. The screen shows remote video tiles, recorded chat
 * lines, progress, speed and errors. The generate button sends a POST through OkhttpUtils, and on
 * success saves the returned id and puts it in the field; the play button creates an engine and
 * joins that id. Engine callbacks arrive on other threads and reach the UI through runOnUiThread.
 * Switching records goes through stopEngine: the old engine moves to leavingEngine and is asked to
 * leave, it is destroyed when onLeaveChannel arrives, and only then does the pending id start on a
 * new engine.
 */
package com.lanberio.duobeiyunpaasdemo.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberio.duobeiyunpaasdemo.ChatMessage;
import com.lanberio.duobeiyunpaasdemo.R;
import com.lanberio.duobeiyunpaasdemo.TipsDialog;
import com.lanberio.duobeiyunpaasdemo.adapter.ChatAdapter;
import com.lanberio.duobeiyunpaasdemo.base.BaseActivity;
import com.lanberio.duobeiyunpaasdemo.utils.CommonUtils;
import com.lanberio.duobeiyunpaasdemo.utils.Constant;
import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.paassdk.bean.VideoState;
import com.lanberio.paassdk.opengles.VideoDraw;
import com.lanberio.paassdk.playback.DbyPlaybackEngine;
import com.lanberio.paassdk.playback.DbyPlaybackEventHandler;
import com.lanberio.paassdk.utils.DbyEngineConstant;
import com.lanberio.paassdk.utils.OkhttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Playback screen. Generates a record for the last live session (channel plus its saved start and
 * end times) and plays a record id through the playback engine.
 */
public class GeneratePlaybackActivity extends BaseActivity {

    private static final String TAG = "GeneratePlayback";

    private static final String APPKEY = "demo_appkey";
    private static final String PARTNER = "demo_partner";

    /**
     * Speed button order: 1.0 -> 1.5 -> 2.0 -> 0.5 -> 1.0.
     */
    private static final float[] SPEEDS = new float[]{1.0f, 1.5f, 2.0f, 0.5f};

    /**
     * Fixed size of each remote video view, in dp.
     */
    private static final int VIDEO_WIDTH_DP = 160;
    /**
     * Together with VIDEO_WIDTH_DP this is converted by dp2px; at density 2.0 each tile is 320 by
     * 240 px.
     */
    private static final int VIDEO_HEIGHT_DP = 120;

    private TextView tvChannel;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private EditText etRecordId;
    private Button btnGenerate;
    private Button btnPlay;
    private Button btnPause;
    private Button btnSpeed;
    private Button btnLeave;
    private SeekBar seekBar;
    private TextView tvProgress;
    private TextView tvTotal;
    private TextView tvStatus;
    private LinearLayout videoContainer;
    private RecyclerView rvChat;

    private ChatAdapter chatAdapter;
    /**
     * Shared by reference with chatAdapter, so each change here is followed by a notify call.
     */
    private List<ChatMessage> messageList = new ArrayList<>();

    private String channelId;
    /**
     * Epoch milliseconds, since formatTime passes them to Date. They are 0 when nothing was saved.
     */
    private long startTime;
    private long endTime;

    /**
     * Null until the play button creates it, and again after leave.
     */
    private DbyPlaybackEngine engine;
    /**
     * An engine that was asked to leave: destory() quits its queue, so it waits for onLeaveChannel.
     * A record id played meanwhile waits too.
     */
    private DbyPlaybackEngine leavingEngine;
    /**
     * The record id to start once leavingEngine has left. startPlayback sets it while any engine
     * exists and onLeaveChannel consumes it; only the latest request is kept.
     */
    private String pendingRecordId;

    /**
     * Follows the last play or pause command or end notice, and decides what the pause button does
     * next.
     */
    private boolean isPlaying = false;
    /**
     * True while the user drags the SeekBar; progress callbacks leave it alone meanwhile.
     */
    private boolean isTracking = false;
    /**
     * The last speed the engine returned; changeSpeed steps on from it.
     */
    private float speed = 1.0f;

    /**
     * Kept so a new error can replace the old dialog and onDestroy can close one that is still
     * open.
     */
    private TipsDialog errorDialog;

    public static void openGeneratePlaybackActivity(Context context) {
        Intent intent = new Intent(context, GeneratePlaybackActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_generate_playback);
        // The order matters: initData writes into the views that initView looks up, and the
        // listeners are attached last.
        initView();
        initData();
        initClickListener();
    }

    private void initView() {
        tvChannel = findViewById(R.id.tv_channel);
        tvStartTime = findViewById(R.id.tv_start_time);
        tvEndTime = findViewById(R.id.tv_end_time);
        etRecordId = findViewById(R.id.et_record_id);
        btnGenerate = findViewById(R.id.btn_generate);
        btnPlay = findViewById(R.id.btn_play);
        btnPause = findViewById(R.id.btn_pause);
        btnSpeed = findViewById(R.id.btn_speed);
        btnLeave = findViewById(R.id.btn_leave);
        seekBar = findViewById(R.id.sb_progress);
        tvProgress = findViewById(R.id.tv_progress);
        tvTotal = findViewById(R.id.tv_total);
        tvStatus = findViewById(R.id.tv_status);
        videoContainer = findViewById(R.id.ll_video_container);
        rvChat = findViewById(R.id.rv_chat);

        chatAdapter = new ChatAdapter(messageList);
        rvChat.setLayoutManager(new LinearLayoutManager(this));
        rvChat.setAdapter(chatAdapter);

        // A max of 0 keeps the bar empty until totalTimeCallBack sets the real length.
        seekBar.setMax(0);
        seekBar.setProgress(0);
        btnSpeed.setText(getString(R.string.gp_speed, String.valueOf(speed)));
    }

    /**
     * Fills in the last live session: channel, start/end time and record id.
     */
    private void initData() {
        SharePreUtils sp = SharePreUtils.getInstance(getApplicationContext());
        channelId = sp.getValue(Constant.CHANNELID, "");
        startTime = sp.getValue(Constant.CHANNEL_START_TIME, 0L);
        endTime = sp.getValue(Constant.CHANNEL_END_TIME, 0L);
        String recordId = sp.getValue(Constant.CHANNEL_RECORD_ID, "");

        tvChannel.setText(getString(R.string.gp_channel,
                TextUtils.isEmpty(channelId) ? getString(R.string.gp_no_value) : channelId));
        tvStartTime.setText(getString(R.string.gp_start_time, formatTime(startTime)));
        tvEndTime.setText(getString(R.string.gp_end_time, formatTime(endTime)));
        etRecordId.setText(recordId);
    }

    private String formatTime(long time) {
        if (time <= 0) {
            return getString(R.string.gp_no_value);
        }
        // Locale.CHINA fixes the formatting whatever the device language is; the device's time
        // zone is used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    private void initClickListener() {
        btnGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePlayback();
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
        btnSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed();
            }
        });
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, the text follows the thumb.
                if (fromUser) {
                    tvProgress.setText(CommonUtils.long2TimeString(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            // Seeks only when the thumb is released, so one drag sends one request. The bar's
            // value is in the engine's own time unit, because setMax and setProgress receive the
            // callback values unchanged.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTracking = false;
                // With no engine, the thumb stays where it was dropped until the next playback
                // resets it.
                if (engine == null) {
                    return;
                }
                int result = engine.seek(seekBar.getProgress());
                // A negative return means the engine refused the seek at once; failures reported
                // later come through seekResultCallback.
                if (result < 0) {
                    Toast.makeText(GeneratePlaybackActivity.this, "跳转失败[" + result + "]", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * POSTs server()/playback/generate for the saved channel and times; the answer's recordId is
     * saved and put in the field.
     */
    private void generatePlayback() {
        // An empty channel means no live session was saved, so no request is made.
        if (TextUtils.isEmpty(channelId)) {
            Toast.makeText(this, "没有可生成回放的频道", Toast.LENGTH_SHORT).show();
            return;
        }
        String channel;
        try {
            // Every Java platform must support UTF-8, so the catch exists only because the checked
            // exception has to be handled.
            channel = URLEncoder.encode(channelId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            channel = channelId;
        }
        // For example, a channel of "room 1" is sent as channel=room+1; start and end are sent as
        // plain numbers.
        String url = DbyEngineConstant.server() + "/playback/generate?channel=" + channel
                + "&start=" + startTime + "&end=" + endTime;
        Log.i(TAG, "generatePlayback: " + url);
        // Stays disabled until onGenerateResult enables it again, so a second request cannot start
        // while one is running.
        btnGenerate.setEnabled(false);
        // The form body is empty and every parameter travels in the URL. OkHttp runs these
        // callbacks on a worker thread, which is why results go through onGenerateResult.
        OkhttpUtils.getInstance().post(url, new FormBody.Builder().build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "generatePlayback onFailure: " + e.getMessage());
                onGenerateResult(null, "生成回放失败，请检查网络");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String recordId = null;
                String error = null;
                ResponseBody body = response.body();
                try {
                    // A missing body becomes empty text, which new JSONObject rejects, so a 2xx
                    // reply with no body ends in the data-error message.
                    String text = body != null ? body.string() : "";
                    if (!response.isSuccessful()) {
                        error = "生成回放失败[" + response.code() + "]";
                    } else {
                        JSONObject json = new JSONObject(text);
                        // Success needs both code 0 and a non-empty recordId. A missing code reads
                        // as -1, so a reply of {"recordId":"r1"} alone is reported as failure
                        // [-1].
                        int code = json.optInt("code", -1);
                        String id = json.optString("recordId", "");
                        if (code == 0 && !TextUtils.isEmpty(id)) {
                            recordId = id;
                        } else {
                            error = "生成回放失败[" + code + "]";
                        }
                    }
                } catch (JSONException e) {
                    error = "生成回放失败，返回数据错误";
                } finally {
                    // Closes the response on every path, whether parsing succeeded, failed or
                    // threw.
                    response.close();
                }
                if (recordId != null) {
                    // Saved on the worker thread before the UI update, so the id is kept even if
                    // the activity finishes first.
                    SharePreUtils.getInstance(getApplicationContext()).setValue(Constant.CHANNEL_RECORD_ID, recordId);
                }
                onGenerateResult(recordId, error);
            }
        });
    }

    private void onGenerateResult(final String recordId, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request can outlive the screen. Once the activity is finishing no view is
                // touched, but the id is already saved in preferences.
                if (isFinishing()) {
                    return;
                }
                btnGenerate.setEnabled(true);
                if (recordId != null) {
                    etRecordId.setText(recordId);
                    etRecordId.setSelection(recordId.length());
                    Toast.makeText(GeneratePlaybackActivity.this, "生成回放成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GeneratePlaybackActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Joins the record id in the field. A running playback is stopped first.
     */
    private void startPlayback() {
        // Surrounding spaces are trimmed, so " r1 " plays r1; a field that is blank after trimming
        // stops here.
        String recordId = etRecordId.getText().toString().trim();
        if (TextUtils.isEmpty(recordId)) {
            Toast.makeText(this, "请输入录制ID", Toast.LENGTH_SHORT).show();
            return;
        }
        // While any engine is alive, even one that is still leaving, the id is kept in
        // pendingRecordId and the current engine is asked to leave. onLeaveChannel refills the
        // field and calls this method again. Repeated taps only overwrite the pending id.
        if (engine != null || leavingEngine != null) {
            pendingRecordId = recordId;
            stopEngine();
            return;
        }
        // Cleared before the new engine exists, so its callbacks never mix with the previous
        // session's tiles or chat.
        resetPlayState();
        // Every engine shares the one playbackEventHandler, which tells them apart only through
        // the engine and leavingEngine fields.
        engine = DbyPlaybackEngine.createInstance(getApplicationContext(), APPKEY, PARTNER, playbackEventHandler);
        if (engine == null) {
            showError("回放引擎初始化失败");
            return;
        }
        tvStatus.setText("正在加载回放...");
        // Playback does not start here; onJoinChannelSuccess calls play().
        engine.joinChannel(recordId);
    }

    private void togglePause() {
        if (engine == null) {
            Toast.makeText(this, "请先开始回放", Toast.LENGTH_SHORT).show();
            return;
        }
        // The engine's state is taken from isPlaying. After the end notice it is false, so the
        // next tap calls play().
        if (isPlaying) {
            engine.pause();
            setPlaying(false);
        } else {
            engine.play();
            setPlaying(true);
        }
    }

    private void changeSpeed() {
        if (engine == null) {
            Toast.makeText(this, "请先开始回放", Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, at 1.5 the loop finds index 1 and picks SPEEDS[2] = 2.0. At 0.5 it wraps to
        // SPEEDS[0] = 1.0. A speed that is not in the table also falls back to 1.0.
        float next = SPEEDS[0];
        for (int i = 0; i < SPEEDS.length; i++) {
            if (SPEEDS[i] == speed) {
                next = SPEEDS[(i + 1) % SPEEDS.length];
                break;
            }
        }
        // Show what the engine actually applied.
        speed = engine.setSpeed(next);
        btnSpeed.setText(getString(R.string.gp_speed, String.valueOf(speed)));
    }

    private void setPlaying(boolean playing) {
        isPlaying = playing;
        // The label names the action the next tap will perform.
        btnPause.setText(playing ? R.string.gp_pause : R.string.gp_resume);
    }

    /**
     * Clears the views, chat lines and progress left from a previous playback.
     */
    private void resetPlayState() {
        videoContainer.removeAllViews();
        messageList.clear();
        chatAdapter.notifyDataSetChanged();
        isTracking = false;
        seekBar.setMax(0);
        seekBar.setProgress(0);
        tvProgress.setText(R.string.gp_zero_time);
        tvTotal.setText(R.string.gp_zero_time);
        // Reset here only; no setSpeed call is made, because the engine for the next session is
        // created after this runs.
        speed = 1.0f;
        btnSpeed.setText(getString(R.string.gp_speed, String.valueOf(speed)));
        setPlaying(false);
    }

    private void stopEngine() {
        if (engine != null) {
            // The engine is moved aside before leaveChannel, so startPlayback and the controls,
            // which all test engine, see no current playback while the leave is in progress.
            leavingEngine = engine;
            engine = null;
            leavingEngine.leaveChannel();
        }
        if (videoContainer != null) {
            // The tiles are removed at once, without waiting for the leave to finish.
            videoContainer.removeAllViews();
        }
    }

    /**
     * stopEngine runs before finish, so the engine is asked to leave while the activity still
     * exists. The second call from onDestroy then finds engine null and only clears the container.
     */
    private void leave() {
        stopEngine();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the leave button instead of the default finish, so playback is stopped
        // the same way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (engine != null) {
            // Only the current engine receives lifecycle calls; a leaving engine gets none.
            engine.onResumeApi();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (engine != null) {
            engine.onPauseApi();
        }
    }

    @Override
    protected void onDestroy() {
        stopEngine();
        // Closing the dialog here keeps its window from outliving the activity.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        super.onDestroy();
    }

    private void addChatLine(ChatMessage message) {
        messageList.add(message);
        chatAdapter.notifyDataSetChanged();
        // Keeps the newest line visible. The target index is at least 0 here, because a line was
        // just added.
        rvChat.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    private int dp2px(int dp) {
        // Rounds to the nearest pixel: 160 dp at density 1.33 is 212.8, plus 0.5 is 213.3, which
        // the cast truncates to 213.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void addVideoView(String uid) {
        if (engine == null || uid == null) {
            return;
        }
        // Any earlier tile for this uid is removed first, so a repeated INIT gives one tile, not
        // two.
        removeVideoView(uid);
        SurfaceView view = engine.createRenderView();
        if (view == null) {
            return;
        }
        // The uid tag is how removeVideoView finds this tile later.
        view.setTag(uid);
        // Media-overlay ordering places this surface above the window's other SurfaceViews that
        // are not overlays.
        view.setZOrderMediaOverlay(true);
        videoContainer.addView(view, new LinearLayout.LayoutParams(dp2px(VIDEO_WIDTH_DP), dp2px(VIDEO_HEIGHT_DP)));
        // The result is only logged; a failed bind leaves an empty tile.
        int result = engine.setVideoRender(new VideoDraw(view, uid));
        Log.i(TAG, "setVideoRender uid=" + uid + " result=" + result);
    }

    private void removeVideoView(String uid) {
        if (uid == null) {
            return;
        }
        // findViewWithTag compares with equals, so a different String with the same text still
        // finds the tile.
        View view = videoContainer.findViewWithTag(uid);
        if (view != null) {
            videoContainer.removeView(view);
        }
    }

    /**
     * Engine error: shown in the status text and in a confirm-only dialog.
     */
    private void showError(String msg) {
        tvStatus.setText(msg);
        // The status text is set even while finishing; only the dialog is skipped.
        if (isFinishing()) {
            return;
        }
        // Only one error dialog is open at a time; a newer error replaces the older one.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        final TipsDialog dialog = new TipsDialog(this);
        errorDialog = dialog;
        dialog.setMessage(msg);
        dialog.setYesOnclickListener("确定", new TipsDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        // setCancelShow(false) below hides the no button, so this listener does not run while the
        // button stays hidden.
        dialog.setNoOnclickListener("取消", new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // Confirm-only: just the yes button closes this dialog.
        dialog.setCancelShow(false);
    }

    /**
     * Engine callbacks arrive on engine threads; every UI change goes through runOnUiThread.
     */
    private final DbyPlaybackEventHandler playbackEventHandler = new DbyPlaybackEventHandler() {
        @Override
        public void onLeaveChannel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is the deferred second half of stopEngine. After it both engine fields
                    // are null, so a pending id passes startPlayback's checks and starts a new
                    // engine.
                    if (leavingEngine != null) {
                        leavingEngine.destory();
                        leavingEngine = null;
                    }
                    // leave() also ends up here but sets no pending id, so nothing restarts after
                    // finish.
                    if (pendingRecordId != null) {
                        etRecordId.setText(pendingRecordId);
                        pendingRecordId = null;
                        startPlayback();
                    }
                }
            });
        }

        @Override
        public void onJoinChannelSuccess(String channel, String userId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A join that completes after the engine was moved to leavingEngine is
                    // ignored.
                    if (engine == null) {
                        return;
                    }
                    engine.play();
                    setPlaying(true);
                    tvStatus.setText("播放中");
                }
            });
        }

        @Override
        public void onUserJoined(final String uid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Join and leave become chat lines through the three-argument ChatMessage
                    // constructor, whose flag picks the joined or left text.
                    addChatLine(new ChatMessage(uid, 0, true));
                }
            });
        }

        @Override
        public void onUserLeave(final String uid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addChatLine(new ChatMessage(uid, 0, false));
                    // Also removes the user's tile, whether or not a STOP state arrived before.
                    removeVideoView(uid);
                }
            });
        }

        @Override
        public void onRemoteVideoStateChanged(final String uid, final VideoState videoState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (videoState == VideoState.INIT) {
                        addVideoView(uid);
                    } else if (videoState == VideoState.STOP) {
                        removeVideoView(uid);
                    }
                }
            });
        }

        @Override
        public void customEventsCallback(long time, final String data) {
            // data: [{"uid":..,"content":..,"recordTime":..}, ...]
            final List<ChatMessage> messages = new ArrayList<>();
            // Parsed on the engine thread. A malformed array adds nothing, items that are not
            // objects are skipped, and a missing uid or content becomes empty text.
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    messages.add(new ChatMessage(item.optString("uid"), item.optString("content")));
                }
            } catch (JSONException e) {
                Log.e(TAG, "customEventsCallback: " + e.getMessage());
            }
            // Nothing is posted when no line was found.
            if (messages.isEmpty()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Added as one batch, with one notify and one scroll.
                    messageList.addAll(messages);
                    chatAdapter.notifyDataSetChanged();
                    rvChat.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            });
        }

        @Override
        public void totalTimeCallBack(final long time) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sets the SeekBar's range in the engine's time unit, the same unit
                    // long2TimeString formats and seek() receives.
                    seekBar.setMax((int) time);
                    tvTotal.setText(CommonUtils.long2TimeString(time));
                }
            });
        }

        @Override
        public void durationTimeCallBack(final long currentTime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While the user drags, engine ticks are dropped so the thumb and text stay
                    // under the finger; the next tick after release brings them up to date.
                    if (isTracking) {
                        return;
                    }
                    seekBar.setProgress((int) currentTime);
                    tvProgress.setText(CommonUtils.long2TimeString(currentTime));
                }
            });
        }

        @Override
        public void playEndCallBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only marks the UI as paused. The engine stays joined, so the next tap on the
                    // pause button calls play().
                    setPlaying(false);
                    tvStatus.setText("播放结束");
                    Toast.makeText(GeneratePlaybackActivity.this, "播放结束", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void seekResultCallback(final int state) {
            // A state of 0 means the seek worked; only failures are posted to the UI.
            if (state == 0) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GeneratePlaybackActivity.this, "跳转失败[" + state + "]", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onError(final int errcode) {
            Log.e(TAG, "onError: " + errcode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both error paths go through showError, so each new code replaces any open
                    // error dialog.
                    showError("回放失败[" + errcode + "]");
                }
            });
        }

        @Override
        public void onStatusCode(final int statuscode) {
            Log.e(TAG, "onStatusCode: " + statuscode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError("回放失败[" + statuscode + "]");
                }
            });
        }
    };
}
