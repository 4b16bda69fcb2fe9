/*
 * Entry screen that collects a room ID and a user ID, checks them through TipEdittext, and opens
 * VideoActivity. Every onResume sets the layout again, reloads the last room, user and line choice
 * from SharePreUtils, and registers all listeners again. goLive saves the choices before it checks
 * the overlay permission. Tapping one label flips a saved flag that shows or hides the line
 * selector and the playback button.
 */
package com.lanberio.duobeiyunpaasdemo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberio.duobeiyunpaasdemo.base.BaseActivity;
import com.lanberio.duobeiyunpaasdemo.playback.GeneratePlaybackActivity;
import com.lanberio.duobeiyunpaasdemo.utils.Constant;
import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.duobeiyunpaasdemo.widget.TipEdittext;

public class MainActivity extends BaseActivity {

    private TipEdittext editRoomId;
    private TipEdittext editUserId;
    private Button btnJoin;
    private TextView tv_swtich;
    /**
     * Counts taps on tv_swtich. As an instance field it survives resumes, and it goes back to 0
     * when the fifth tap is reached.
     */
    private int count = 0;
    private RadioGroup rg_group;
    private RadioButton rbOne;
    private RadioButton rbTwo;
    /**
     * Controls whether the line selector and the playback button are visible. It is reloaded from
     * SharePreUtils on each resume, with its current value as the default.
     */
    private boolean showOther = false;
    private Button joinPlaybackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relaunched from the launcher while an existing task was brought to front
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Finishing inside onCreate skips the rest of the lifecycle, so no layout is ever set
            // for this duplicate instance.
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String roomId = SharePreUtils.getInstance(getApplicationContext()).getValue(Constant.CHANNELID, "");
        String userId = SharePreUtils.getInstance(getApplicationContext()).getValue(Constant.USERID, "");
        int checked = SharePreUtils.getInstance(getApplicationContext()).getValue(Constant.LINE_CHECKED, 1);
        // The layout is set here rather than in onCreate, so each resume creates fresh views and
        // attaches new listeners to them.
        setContentView(R.layout.activity_main);
        editRoomId = findViewById(R.id.et_roomId);
        editUserId = findViewById(R.id.et_userId);
        tv_swtich = findViewById(R.id.tv_swtich);
        editUserId.setInputTypeNum();
        editUserId.setEditTextMaxCount(9);
        editUserId.checkRegular(TipEdittext.CONST_CHANNEL_UID_REG);
        editRoomId.checkRegular(TipEdittext.CONST_CHANNEL_ID_REG);

        rg_group = findViewById(R.id.rg_group);
        rbOne = findViewById(R.id.rb_line_one);
        rbTwo = findViewById(R.id.rb_line_two);
        TextView tv_version = findViewById(R.id.tv_version);
        btnJoin = findViewById(R.id.btn_join);
        joinPlaybackBtn = findViewById(R.id.btn_join_playback);

        showOther = SharePreUtils.getInstance(getApplicationContext()).getValue(Constant.DBBUG_SHOW_PLAYBACK, showOther);
        showPlayback();
        // A stored value of 1 selects line one, and any other value selects line two.
        if (checked == 1) {
            rbOne.setChecked(true);
        } else {
            rbTwo.setChecked(true);
        }

        editRoomId.setCorrectCallback(new TipEdittext.InputCorrectCallback() {
            @Override
            public void isCorrect(boolean isCorrect) {
                // Clickability follows only this field's own result, but the enabled background
                // needs both flags. A valid room ID can therefore make the button clickable while
                // the user ID is still invalid.
                btnJoin.setClickable(isCorrect);
                Log.e("ygs", "isCorrect: " + isCorrect);
                roomIdIsOk = isCorrect;
                if (isCorrect && userIdIsOk) {
                    btnJoin.setBackgroundResource(R.drawable.btn_selector);
                } else {
                    btnJoin.setBackgroundResource(R.drawable.message_send_btn_no_enable);
                }
            }
        });
        editUserId.setCorrectCallback(new TipEdittext.InputCorrectCallback() {
            @Override
            public void isCorrect(boolean isCorrect) {
                btnJoin.setClickable(isCorrect);
                userIdIsOk = isCorrect;
                if (isCorrect && roomIdIsOk) {
                    btnJoin.setBackgroundResource(R.drawable.btn_selector);
                } else {
                    btnJoin.setBackgroundResource(R.drawable.message_send_btn_no_enable);
                }
            }
        });

        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goLive();
            }
        });

        tv_version.setText("version:" + BuildConfig.VERSION_NAME);
        joinPlaybackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneratePlaybackActivity.openGeneratePlaybackActivity(MainActivity.this);
            }
        });
        // Tapping five times toggles the hidden line/playback options
        tv_swtich.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count++;
                // Example: taps one to four raise count to 4. The fifth tap makes it 5, which
                // resets it to 0, flips showOther, saves the flag and refreshes visibility.
                if (count > 4) {
                    count = 0;
                    showOther = !showOther;
                    SharePreUtils.getInstance(getApplicationContext()).setValue(Constant.DBBUG_SHOW_PLAYBACK, showOther);
                    showPlayback();
                }
            }
        });
        // Saved text is restored only after the correctness callbacks are attached.
        editRoomId.setText(roomId);
        editUserId.setText(userId);
    }

    private void showPlayback() {
        if (showOther) {
            rg_group.setVisibility(View.VISIBLE);
            joinPlaybackBtn.setVisibility(View.VISIBLE);
        } else {
            rg_group.setVisibility(View.GONE);
            joinPlaybackBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Hold the latest results reported by the two correctness callbacks. Both start false.
     */
    private boolean userIdIsOk;
    private boolean roomIdIsOk;

    private void goLive() {
        String roomId = editRoomId.getText().trim();
        String userId = editUserId.getText().trim();
        // Both fields are validated again here because the button can be clickable while only one
        // of them is valid.
        if (!editRoomId.checkInput() || !editUserId.checkInput()) {
            return;
        }
        int checked = rbOne.isChecked() ? 1 : 2;
        // The choices are saved before the overlay check, so they persist even when the launch
        // stops to ask for permission.
        SharePreUtils.getInstance(getApplicationContext()).setValue(Constant.LINE_CHECKED, checked);
        SharePreUtils.getInstance(getApplicationContext()).setValue(Constant.CHANNELID, roomId);

        SharePreUtils.getInstance(getApplicationContext()).setValue(Constant.USERID, userId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "需要打开悬浮窗权限，请授权", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // Request code 0 is matched in onActivityResult. After granting the permission,
                // the user must press join again.
                startActivityForResult(intent, 0);
                return;
            }
        }
        VideoActivity.openVideoActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This only reports the permission outcome in a toast; it never starts VideoActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 0) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "授权成功", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
