/*
 * Tests the playback screen that generates a recording for the last saved session and plays it.
 * recordSession stages a short session with relay peers and saves the channel and its start and
 * end times, which the screen reads when opened; the tests then generate a record id, play it, and
 * check chat, video, speed, pause, seek and the end of play, or the error toasts and dialog.
 * tearDown destroys the screen if one was opened, makes the peers leave and resets shared state.
 */
package com.lanberio.duobeiyunpaasdemo.playback;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.R;
import com.lanberio.duobeiyunpaasdemo.TipsDialog;
import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.testing.RelayPeer;
import com.lanberio.testing.Reset;
import com.lanberio.testing.TestServer;
import com.lanberio.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneratePlaybackActivityTest {
    /**
     * The saved end time is start plus this, so the total shows 00:00:05 and the seek bar's
     * maximum is 5000.
     */
    private static final long DURATION = 5000;
    private final List<RelayPeer> peers = new ArrayList<>();
    private ActivityController<GeneratePlaybackActivity> c;
    private GeneratePlaybackActivity a;

    @Before
    public void setUp() {
        TestServer.url();
    }

    @After
    public void tearDown() throws Exception {
        // c stays null when a test never opened the screen.
        if (c != null) {
            c.pause().stop().destroy();
        }
        for (RelayPeer p : peers) {
            try {
                p.leave();
            } catch (Exception dropped) {
                // idle peers are dropped by the relay
            }
        }
        Reset.all();
    }

    private SharePreUtils prefs() {
        return SharePreUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    private void open() {
        c = Robolectric.buildActivity(GeneratePlaybackActivity.class).setup();
        a = c.get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private SeekBar bar() {
        return a.findViewById(R.id.sb_progress);
    }

    private boolean chatHas(String line) {
        RecyclerView rv = a.findViewById(R.id.rv_chat);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // Every item is bound into a holder of view type 0 and its text must equal the line
            // exactly.
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
            ad.bindViewHolder(h, i);
            if (line.equals(((TextView) h.itemView).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** A live session of two peers: 31 with camera and a message, 32 coming and going. */
    private String recordSession() throws Exception {
        // A unique channel per run; start is taken before any peer joins so all their events fall
        // inside the saved window.
        String ch = "rec" + Long.toString(System.nanoTime(), 36);
        long start = System.currentTimeMillis();
        // 31 turns its camera on, sends one frame and a message; 32 joins and leaves at once,
        // giving a join and a leave line.
        RelayPeer p31 = new RelayPeer(ch, "31");
        peers.add(p31);
        p31.send("cam&on=true", null);
        p31.send("frame&width=4&height=4", new byte[24]);
        p31.broadcast("hello playback");
        new RelayPeer(ch, "32").leave();
        prefs().setValue("ChannelId", ch);
        prefs().setValue("channel_start_time", start);
        prefs().setValue("channel_end_time", start + DURATION);
        return ch;
    }

    private void drag(int to) {
        // Plays a user drag: start tracking, set progress, report the change as from the user,
        // stop tracking.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar()).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar());
        bar().setProgress(to);
        l.onProgressChanged(bar(), to, true);
        l.onStopTrackingTouch(bar());
    }

    @Test
    public void generatesAndPlaysTheLastSession() throws Exception {
        String ch = recordSession();
        open();
        assertEquals("频道：" + ch, text(R.id.tv_channel));
        // Generating fills in the record id, saves it as channel_record_id and toasts success.
        click(R.id.btn_generate);
        Wait.until("record id", 8000, () -> text(R.id.et_record_id).length() > 0);
        String recordId = text(R.id.et_record_id);
        assertEquals(recordId, prefs().getValue("channel_record_id", ""));
        assertEquals("生成回放成功", ShadowToast.getTextOfLatestToast());

        // Playing replays the joins, the leave, 31's message and a video view tagged 31.
        click(R.id.btn_play);
        Wait.until("users, message and video", 8000, () -> chatHas("31 加入了频道") && chatHas("32 加入了频道")
                && chatHas("32 离开了频道") && chatHas("31: hello playback")
                && a.findViewById(R.id.ll_video_container).findViewWithTag("31") != null);
        assertEquals("播放中", text(R.id.tv_status));
        assertEquals("00:00:05", text(R.id.tv_total));
        assertEquals(DURATION, bar().getMax());

        // Two clicks step the speed label to 1.5x, then 2.0x.
        click(R.id.btn_speed);
        assertEquals("倍速 1.5x", text(R.id.btn_speed));
        click(R.id.btn_speed);
        assertEquals("倍速 2.0x", text(R.id.btn_speed));
        // After 300 ms to settle, progress is measured over about 1 second; at 2x about 2000 ms
        // should play, and more than 1.3 times real time leaves slack.
        Wait.idleFor(300);
        long t0 = System.currentTimeMillis();
        int p0 = bar().getProgress();
        Wait.idleFor(1000);
        int played = bar().getProgress() - p0;
        long real = System.currentTimeMillis() - t0;
        assertTrue("2x: " + played + " ms in " + real, played > real * 1.3);

        // Pausing switches the button to "播放" and the progress stays put over 500 ms.
        click(R.id.btn_pause);
        assertEquals("播放", text(R.id.btn_pause));
        Wait.idleFor(500);
        int paused = bar().getProgress();
        Wait.idleFor(500);
        assertEquals(paused, bar().getProgress());

        // Seeking to 4500 ms shows 00:00:04, whole seconds only; pressing the button again resumes
        // from the seek point.
        drag(4500);
        assertEquals("00:00:04", text(R.id.tv_progress));
        click(R.id.btn_pause);
        assertEquals("暂停", text(R.id.btn_pause));
        Wait.until("progress", 8000, () -> bar().getProgress() != 4500);
        assertTrue("played on from the seek: " + bar().getProgress(), bar().getProgress() > 4500);
        Wait.until("end of play", 8000, () -> "播放结束".equals(text(R.id.tv_status)));
        assertEquals("播放结束", ShadowToast.getTextOfLatestToast());
        assertEquals("播放", text(R.id.btn_pause));
        assertEquals("00:00:05", text(R.id.tv_progress));

        // Leave finishes the screen.
        click(R.id.btn_leave);
        assertTrue(a.isFinishing());
    }

    // Errors of the playback screen
    @Test
    public void missingChannelEmptyIdAndUnknownRecordAreReported() throws Exception {
        // With no channel saved yet, generating is refused, and playing with an empty record id
        // asks for one.
        open();
        click(R.id.btn_generate);
        assertEquals("没有可生成回放的频道", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_play);
        assertEquals("请输入录制ID", ShadowToast.getTextOfLatestToast());
        // A channel that never had a session, with a one-second window; the screen is reopened so
        // it picks up the new values.
        prefs().setValue("ChannelId", "never" + Long.toString(System.nanoTime(), 36));
        prefs().setValue("channel_start_time", 1000L);
        prefs().setValue("channel_end_time", 2000L);
        c.pause().stop().destroy();
        open();
        click(R.id.btn_generate);
        // The button is enabled again once the request has ended, here with a 404.
        Wait.until("generate refused", 8000, () -> a.findViewById(R.id.btn_generate).isEnabled());
        assertEquals("生成回放失败[404]", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_record_id)).setText("r404404");
        click(R.id.btn_play);
        Wait.until("error", 10000, () -> "回放失败[8801]".equals(text(R.id.tv_status)));
        TipsDialog d = (TipsDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("回放失败[8801]", ((TextView) d.findViewById(R.id.tv_tips_message)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.btn_tips_no).getVisibility());
    }
}
