/*
 * Drives the call screen under Robolectric against the test server, with relay peers standing in
 * for other members of a channel, and checks permissions, join failures, which user sits in the
 * big view or the strip, the mic and camera icons, chat, line switching, leaving, kicks,
 * reconnects, the floating image and the dashboard. setUp prepares the device before each test;
 * tests then open a screen with call or watcher, or build one directly, and add peers with peer.
 * Every controller and peer goes into a list that tearDown walks to close screens and make peers
 * leave. The fields a and ctl follow the most recently opened call screen, and view, root and the
 * wait helpers all read a.
 */
package com.lanberio.duobeiyunpaasdemo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.floatwidow.FloatingImageDisplayService;
import com.lanberio.paassdk.live.DbyEngine;
import com.lanberio.paassdk.video.DBCameraSurfaceView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Every activity controller a test opened, in order; tests that build a screen themselves must
     * add it here so tearDown closes it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Peers made through peer(); tearDown makes each one leave, including ones a test already made
     * leave.
     */
    private final List<RelayPeer> peers = new ArrayList<>();
    /**
     * The screen every view lookup and wait helper reads; call, watcher and tests that build their
     * own screen reassign it.
     */
    private VideoActivity a;
    private ActivityController<VideoActivity> ctl;

    @Before
    public void setUp() throws Exception {
        // Grants the three permissions and allows the overlay; tests that need either refused take
        // it back first thing.
        Ui.device(true);
    }

    @After
    public void tearDown() throws Exception {
        // The finally keeps Reset.all running even when closing a screen or a peer throws.
        try {
            for (ActivityController<?> c : screens) {
                // A call screen still running is left through back and the exit dialog's yes, so
                // the tips dialog is expected to be the exit question here; finishing screens and
                // other activities such as the user list skip straight to the lifecycle calls.
                if (c.get() instanceof VideoActivity && !c.get().isFinishing()) {
                    // leave as the user does, so no engine of this test outlives it
                    a = (VideoActivity) c.get();
                    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    click(Ui.tips().getWindow().getDecorView(), R.id.btn_tips_yes);
                    waitFinishing();
                }
                // Runs for every controller, so even a finished screen is paused, stopped and
                // destroyed.
                c.pause().stop().destroy();
            }
            for (RelayPeer p : peers) {
                try {
                    p.leave();
                } catch (Exception gone) {
                    // left or dropped already
                }
            }
        } finally {
            // Runs after all screens and peers are closed.
            Reset.all();
        }
    }

    /**
     * Ui.call saves the channel and uid, builds the screen and waits until the loading view is
     * gone; the controller is recorded for teardown.
     */
    private VideoActivity call(String channel, String uid) throws Exception {
        ctl = Ui.call(channel, uid);
        screens.add(ctl);
        return a = ctl.get();
    }

    /** A peer already in the channel, which sees the app join with camera and mic on. */
    private RelayPeer watcher(String ch) throws Exception {
        // The peer joins first, so the app, joining as 11 afterwards, finds 21 already there; the
        // screen is built directly and the waits follow the peer's events instead of the loading
        // view.
        RelayPeer p = peer(ch, "21");
        Ui.save(ch, "11");
        ctl = Robolectric.buildActivity(VideoActivity.class).setup();
        screens.add(ctl);
        a = ctl.get();
        p.await("online", "\"uid\":\"11\"", 15000);
        p.await("mic", "\"on\":true", 8000);
        p.await("cam", "\"on\":true", 8000);
        waitBig("21");
        return p;
    }

    /**
     * The tests treat construction as joining: they wait for the new uid to show right after this
     * returns.
     */
    private RelayPeer peer(String channel, String uid) throws Exception {
        RelayPeer p = new RelayPeer(channel, uid);
        peers.add(p);
        return p;
    }

    private <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    private View root() {
        return a.getWindow().getDecorView();
    }

    private ViewGroup big() {
        return view(R.id.remote_video_container);
    }

    /**
     * Null while the big container is empty, so waits can test it before reading its tag.
     */
    private View bigView() {
        return big().getChildCount() == 0 ? null : big().getChildAt(0);
    }

    /**
     * Null when the name label is hidden, which is how the tests tell the local preview (no label)
     * from a remote user shown big.
     */
    private String bigName() {
        TextView name = view(R.id.tv_big_user_id);
        return name.getVisibility() == View.VISIBLE ? name.getText().toString() : null;
    }

    private RecyclerView strip() {
        return view(R.id.rv_list);
    }

    private RecyclerView chat() {
        return view(R.id.rv_user_online);
    }

    /**
     * A uid counts as big only when both the first child's tag and the visible name label equal
     * it, for up to 8 seconds.
     */
    private void waitBig(String uid) throws Exception {
        Wait.until(uid + " shown big", 8000, () -> bigView() != null && uid.equals(bigView().getTag()) && uid.equals(bigName()));
    }

    /**
     * Substring match, so "21 加入了频道" finds any chat line that contains it.
     */
    private void waitChat(String text) throws Exception {
        Wait.until("chat line " + text, 8000, () -> Ui.hasLine(chat(), text));
    }

    /**
     * The latest dialog must be a showing TipsDialog whose message equals the text exactly; 15
     * seconds allows for slow joins and reconnects.
     */
    private void waitDialog(String message) throws Exception {
        Wait.until("dialog " + message, 15000, () -> Ui.tips() != null && Ui.tips().isShowing()
                && message.equals(Ui.text(Ui.tips().getWindow().getDecorView(), R.id.tv_tips_message)));
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private void waitFinishing() throws Exception {
        Wait.until("screen closes", 8000, () -> a.isFinishing());
    }

    /** The dialog's buttons: yes, and no (shown only for the exit question). */
    private View dialogButton(int id) {
        return Ui.tips().getWindow().getDecorView().findViewById(id);
    }

    // The three permissions are asked; granting them joins the channel.
    @Test
    public void grantedPermissionsJoinTheChannelWithTheLocalPreview() throws Exception {
        // Undoes setUp's grant so setup() has to ask for the permissions.
        shadowOf(Ui.app()).denyPermissions(Ui.PERMS);
        String ch = Ui.channel("perm");
        Ui.save(ch, "11");
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class).setup();
        screens.add(c);
        a = c.get();
        // The request must hold the three permissions in PERMS order, and the loading view stays
        // up because nothing has joined yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(Ui.PERMS, asked.requestedPermissions);
        assertEquals(View.VISIBLE, view(R.id.load).getVisibility());

        // Lower bound for the join time the screen saves as channel_start_time.
        long before = System.currentTimeMillis();
        int g = PackageManager.PERMISSION_GRANTED;
        // Answers with the request's own code, all three granted, as the system would.
        a.onRequestPermissionsResult(asked.requestCode, Ui.PERMS, new int[]{g, g, g});
        Wait.until("joined", 15000, () -> view(R.id.load).getVisibility() == View.GONE);
        assertTrue(bigView() instanceof DBCameraSurfaceView);
        assertEquals("11", bigView().getTag());
        assertTrue(Ui.prefs().getValue("channel_start_time", 0L) >= before);
        // Alone in the channel there is no floating window yet: the camera switch finds the big preview.
        click(root(), R.id.iv_open_camera);
        // With only the local preview in the channel, the first click hides the big view; the
        // second click shows it again before a peer arrives.
        assertEquals(View.GONE, bigView().getVisibility());
        click(root(), R.id.iv_open_camera);
        // The first remote user then takes the big view from the local preview.
        peer(ch, "21");
        waitBig("21");
    }

    // A refused or interrupted permission request closes the screen.
    @Test
    public void refusedPermissionsCloseTheScreen() throws Exception {
        shadowOf(Ui.app()).denyPermissions(Ui.PERMS);
        Ui.save(Ui.channel("deny"), "11");
        int g = PackageManager.PERMISSION_GRANTED;
        // Two rounds: one of three permissions denied, and an empty answer; both must end in the
        // toast and a finishing screen.
        int[][] answers = {{g, PackageManager.PERMISSION_DENIED, g}, {}};
        for (int[] answer : answers) {
            ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class).setup();
            screens.add(c);
            a = c.get();
            // Cleared each round so the latest toast belongs to this round.
            ShadowToast.reset();
            a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                    answer.length == 0 ? new String[0] : Ui.PERMS, answer);
            assertEquals("请打开相应的权限再次进入", ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
        }
    }

    // Join errors show the failure dialog; confirming it leaves.
    @Test
    public void unreachableServerShowsTheJoinFailureDialog() throws Exception {
        // Binding to port 0 gets a free port; closing it at once leaves nothing listening there,
        // so the join fails to connect.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // The old server property is restored in the finally even when the dialog never shows.
        String server = System.getProperty("dby.server");
        System.setProperty("dby.server", "http://127.0.0.1:" + port);
        try {
            Ui.save(Ui.channel("fail"), "11");
            ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class).setup();
            screens.add(c);
            a = c.get();
            waitDialog("进入频道失败(请检查你的网络连接 [9900])");
        } finally {
            System.setProperty("dby.server", server);
        }
        // After the failure the loading view is gone and the dialog offers only yes.
        assertEquals(View.GONE, view(R.id.load).getVisibility());
        assertEquals(View.GONE, dialogButton(R.id.btn_tips_no).getVisibility());
        click(Ui.tips().getWindow().getDecorView(), R.id.btn_tips_yes);
        waitFinishing();
    }

    @Test
    public void remoteUsersTakeTheBigViewAndTheStripAndGiveItBack() throws Exception {
        // Flow: 21 takes the big view and the local preview moves into the floating window; 22
        // goes to the strip; when 21 leaves, 22 moves up and the strip empties; when 22 leaves,
        // the local preview returns to the big view, without a name label, and the floating window
        // drops it.
        String ch = Ui.channel("join");
        call(ch, "11");
        RelayPeer p1 = peer(ch, "21");
        waitBig("21");
        waitChat("21 加入了频道");
        View preview = Ui.windowPreview("11");
        assertNotNull("local preview floats", preview);

        RelayPeer p2 = peer(ch, "22");
        Wait.until("thumbnail", 8000, () -> strip().getAdapter().getItemCount() == 1);
        waitChat("22 加入了频道");

        p1.leave();
        waitBig("22");
        waitChat("21 离开了频道");
        assertEquals(0, strip().getAdapter().getItemCount());

        p2.leave();
        Wait.until("preview back", 8000, () -> bigView() != null && "11".equals(bigView().getTag()));
        assertEquals(null, bigName());
        assertEquals(null, Ui.windowPreview("11"));
    }

    // With the overlay permission taken back, the first remote user still shows big.
    @Test
    public void withoutTheOverlayPermissionARemoteUserStillShowsBig() throws Exception {
        // Takes back the overlay permission setUp allowed, so no floating window can show the
        // local preview.
        ShadowSettings.setCanDrawOverlays(false);
        String ch = Ui.channel("nowin");
        call(ch, "11");
        peer(ch, "21");
        waitBig("21");
        waitChat("21 加入了频道");
        assertNull(Ui.windowPreview("11"));
    }

    /**
     * A laid-out child of the strip, not an adapter item, so it exists only after the list has
     * laid out.
     */
    private View thumbnail(int i) {
        return strip().getChildAt(i);
    }

    /** The mic icon drawn on a thumbnail, and the one right of the big name label. */
    private int thumbnailMic(int i) {
        // The first ImageView inside the item's video box carries the mic state as its background;
        // 0 when there is none.
        ViewGroup box = thumbnail(i).findViewById(R.id.fl_video_item);
        for (int k = 0; k < box.getChildCount(); k++) {
            if (box.getChildAt(k) instanceof ImageView) {
                return Ui.res(box.getChildAt(k).getBackground());
            }
        }
        return 0;
    }

    private int bigMic() {
        // Index 2 of getCompoundDrawables is the right-hand drawable (order left, top, right,
        // bottom).
        return Ui.res(((TextView) view(R.id.tv_big_user_id)).getCompoundDrawables()[2]);
    }

    @Test
    public void remoteMicAndCameraStatesShowOnTheirViews() throws Exception {
        // A peer that has sent nothing shows its mic closed and its video view hidden, both big
        // and in the strip.
        String ch = Ui.channel("media");
        call(ch, "11");
        RelayPeer p1 = peer(ch, "21");
        waitBig("21");
        RelayPeer p2 = peer(ch, "22");
        Wait.until("thumbnail", 8000, () -> strip().getChildCount() == 1);
        assertEquals(R.drawable.mic_close, bigMic());
        assertEquals(View.GONE, bigView().getVisibility());

        // Each peer turns its mic on, and the matching icon, big or thumbnail, must switch to
        // mic_open.
        p1.send("mic&on=true", null);
        Wait.until("big mic on", 8000, () -> bigMic() == R.drawable.mic_open);
        p2.send("mic&on=true", null);
        Wait.until("thumbnail mic on", 8000, () -> thumbnailMic(0) == R.drawable.mic_open);

        // With the camera on, the big video shows together with its loading spinner until a frame
        // arrives.
        p1.send("cam&on=true", null);
        Wait.until("big video on", 8000, () -> bigView().getVisibility() == View.VISIBLE
                && view(R.id.remote_video_load_container).getVisibility() == View.VISIBLE);
        // A single 4×4 frame; its first render posts the chat line and hides the spinner.
        p1.send("frame&width=4&height=4", new byte[24]);
        waitChat("21 第一帧视频渲染");
        Wait.until("spinner hidden", 8000, () -> view(R.id.remote_video_load_container).getVisibility() == View.GONE);

        // Camera and mic off again restore the hidden video and closed mic icon.
        p1.send("cam&on=false", null);
        p1.send("mic&on=false", null);
        Wait.until("big video and mic off", 8000, () -> bigView().getVisibility() == View.GONE
                && bigMic() == R.drawable.mic_close);
    }

    /** The stream mode the engine asked the relay for, per member: true small, false big. */
    private Map<String, Boolean> streamModes() throws Exception {
        // Reads the engine's static mInstance, takes its Robolectric shadow and reads its
        // dualStreamModes map, keyed by relay member.
        Field engine = DbyEngine.class.getDeclaredField("mInstance");
        engine.setAccessible(true);
        Object shadow = Shadow.extract(engine.get(null));
        Field f = shadow.getClass().getDeclaredField("dualStreamModes");
        f.setAccessible(true);
        return (Map<String, Boolean>) f.get(shadow);
    }

    @Test
    public void tappingAThumbnailSwapsItIntoTheBigView() throws Exception {
        // 21 turns its camera on before the app sees it, so it comes up big with video; 22 joins
        // with camera and mic on and goes to the strip.
        String ch = Ui.channel("swap");
        call(ch, "11");
        RelayPeer p1 = peer(ch, "21");
        p1.send("cam&on=true", null);
        waitBig("21");
        RelayPeer p2 = peer(ch, "22");
        p2.send("cam&on=true", null);
        p2.send("mic&on=true", null);
        // the mic event comes after the camera one: once it shows, the engine knows 22's video
        Wait.until("thumbnail with video", 8000, () -> strip().getChildCount() == 1
                && thumbnailMic(0) == R.drawable.mic_open);

        // The swap moves 22 big and 21 to the strip; the icons follow their users: 22's open mic
        // big, 21's closed mic on the thumbnail.
        thumbnail(0).performClick();
        Wait.until("22 big", 8000, () -> "22".equals(bigName()) && strip().getChildCount() == 1);
        assertEquals(R.drawable.mic_open, bigMic());
        assertEquals(R.drawable.mic_close, thumbnailMic(0));
        assertEquals(1, big().getChildCount());
        // After the swap the engine asks for 22's big stream (false) and 21's small stream (true).
        Wait.until("stream types", 8000, () -> Boolean.FALSE.equals(streamModes().get(p2.member))
                && Boolean.TRUE.equals(streamModes().get(p1.member)));
    }

    /**
     * The resource the ImageView's image was created from; 0 without an image.
     */
    private int icon(int id) {
        return Ui.res(((ImageView) view(id)).getDrawable());
    }

    @Test
    public void controlsSwitchCameraAndMicAndShowTheStats() throws Exception {
        // watcher returns only once the peer has seen the app's camera and mic on, so each toggle
        // below starts from on.
        RelayPeer p = watcher(Ui.channel("ctrl"));

        // Each toggle must reach the peer as a cam or mic event, switch the button icon and, for
        // the camera, hide or show the floating preview.
        click(root(), R.id.iv_open_camera);
        p.await("cam", "\"on\":false", 8000);
        assertEquals(R.drawable.camera_closed, icon(R.id.iv_open_camera));
        assertEquals(View.GONE, Ui.windowPreview("11").getVisibility());
        click(root(), R.id.iv_open_camera);
        p.await("cam", "\"on\":true", 8000);
        assertEquals(R.drawable.camera, icon(R.id.iv_open_camera));
        assertEquals(View.VISIBLE, Ui.windowPreview("11").getVisibility());

        click(root(), R.id.iv_open_audio);
        p.await("mic", "\"on\":false", 8000);
        assertEquals(R.drawable.microphone_closed, icon(R.id.iv_open_audio));
        click(root(), R.id.iv_open_audio);
        p.await("mic", "\"on\":true", 8000);
        assertEquals(R.drawable.microphone, icon(R.id.iv_open_audio));

        ShadowToast.reset();
        // The first switch passes; a second one right after is refused with a toast asking to wait
        // a second.
        click(root(), R.id.iv_change_camera);
        assertEquals(0, ShadowToast.shownToastCount());
        click(root(), R.id.iv_change_camera);
        assertEquals("切换过于频繁,请等1秒再试", ShadowToast.getTextOfLatestToast());

        // fl_btn shows the tips and line panels; the stats fill in within 10 seconds, and the
        // elapsed time must have passed 00:00:00.
        click(root(), R.id.fl_btn);
        assertEquals(View.VISIBLE, view(R.id.ll_tips).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_lines).getVisibility());
        Wait.until("stats", 10000, () -> Ui.text(root(), R.id.tv_cpu_tips).startsWith("cpu:")
                && Ui.text(root(), R.id.tv_mem_tips).matches("内存:.*MB")
                && Ui.text(root(), R.id.tv_time_tips).matches("时长:\\d\\d:\\d\\d:\\d\\d")
                && !Ui.text(root(), R.id.tv_time_tips).equals("时长:00:00:00"));
        click(root(), R.id.fl_btn);
        assertEquals(View.GONE, view(R.id.ll_tips).getVisibility());
        // Swiping the control bar up 60 pixels shows the panel again; swiping down 60 hides it.
        swipe(-60);
        assertEquals(View.VISIBLE, view(R.id.ll_tips).getVisibility());
        swipe(60);
        assertEquals(View.GONE, view(R.id.ll_tips).getVisibility());
    }

    /**
     * Down at y 100, then move and up at 100 + dy, 10 ms apart; a negative dy swipes upward.
     */
    private void swipe(float dy) {
        View bar = view(R.id.rl_control_btn);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
    }

    private void sendFromDialog(String text) {
        click(root(), R.id.iv_sendmsg);
        // The send dialog is the latest dialog right after the button click.
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.et_message)).setText(text);
        click(d, R.id.btn_send);
        // The dialog must close after send, even for empty text.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void messagesReachTheChannelAndTheSendersChat() throws Exception {
        String ch = Ui.channel("chat");
        call(ch, "11");
        RelayPeer p = peer(ch, "21");
        waitBig("21");
        // The empty text goes first: the first broadcast the peer receives must already be "hello
        // all", so nothing was sent for it.
        sendFromDialog("");
        sendFromDialog("hello all");
        // The sender's own line appears as "uid: text", and so does the peer's message below.
        assertTrue("the empty text was not sent", p.await("broadcast", null, 8000).toString().contains("hello all"));
        waitChat("11: hello all");
        p.broadcast("hi from 21");
        waitChat("21: hi from 21");
        for (String line : Ui.lines(chat())) {
            assertFalse(line, line.equals("11: "));
        }
    }

    @Test
    public void onlineUsersScreenShowsAndFollowsTheChannel() throws Exception {
        String ch = Ui.channel("list");
        call(ch, "11");
        RelayPeer p1 = peer(ch, "21");
        waitBig("21");
        // The online-users button starts UserListActivity; it is built from the captured intent so
        // the list sees the same call.
        click(root(), R.id.iv_onlie_users);
        Intent open = shadowOf(a).getNextStartedActivity();
        ActivityController<UserListActivity> c = Robolectric.buildActivity(UserListActivity.class, open).setup();
        screens.add(c);
        RecyclerView list = (RecyclerView) c.get().findViewById(R.id.rv_user_list);
        // Stopping the call screen while the list covers it must start no service, so no floating
        // image appears for this.
        ctl.pause().stop();
        assertNull("the user list is not leaving the call", shadowOf(Ui.app()).getNextStartedService());
        ctl.restart().resume();
        // The list shows each uid once and follows the channel: 22 is added, 21 removed.
        assertEquals(new HashSet<>(Arrays.asList("11", "21")), new HashSet<>(Ui.lines(list)));
        peer(ch, "22");
        Wait.until("22 listed", 8000, () -> Ui.lines(list).size() == 3);
        p1.leave();
        Wait.until("21 gone", 8000, () -> new HashSet<>(Ui.lines(list)).equals(new HashSet<>(Arrays.asList("11", "22"))));
    }

    @Test
    public void switchingLineRejoinsOnTheChosenLine() throws Exception {
        String ch = Ui.channel("line");
        call(ch, "11");
        RelayPeer p = peer(ch, "21");
        waitBig("21");
        // fl_btn opens the panel holding the line buttons; line one is checked at first.
        click(root(), R.id.fl_btn);
        RadioButton two = view(R.id.rb_two);
        assertTrue(((RadioButton) view(R.id.rb_one)).isChecked());
        two.performClick();
        // Choosing line two saves 2 and shows the loading view while the screen rejoins; the peer
        // sees 11 go offline and come back online.
        assertEquals(2, Ui.prefs().getValue("line_checked", 1));
        assertEquals(View.VISIBLE, view(R.id.load).getVisibility());
        Wait.until("rejoined", 8000, () -> view(R.id.load).getVisibility() == View.GONE);
        waitBig("21");
        p.await("offline", null, 8000);
        p.await("online", "\"uid\":\"11\"", 8000);
        assertTrue(two.isChecked());
        assertTrue(Ui.prefs().getValue("channel_end_time", 0L) > 0);
        // Choosing the checked line again starts no rejoin.
        two.performClick();
        assertEquals("same line: no rejoin", View.GONE, view(R.id.load).getVisibility());
    }

    @Test
    public void backAsksThenLeavesAndSavesTheEndTime() throws Exception {
        String ch = Ui.channel("back");
        call(ch, "11");
        RelayPeer p = peer(ch, "21");
        waitBig("21");
        // Back and iv_stop_channel both ask the same exit question; no keeps the call, yes leaves
        // it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitDialog("确定要退出吗？");
        click(Ui.tips().getWindow().getDecorView(), R.id.btn_tips_no);
        assertFalse(Ui.tips().isShowing());
        assertFalse(a.isFinishing());

        // Lower bound for the end time saved when the call is left.
        long before = System.currentTimeMillis();
        click(root(), R.id.iv_stop_channel);
        waitDialog("确定要退出吗？");
        click(Ui.tips().getWindow().getDecorView(), R.id.btn_tips_yes);
        waitFinishing();
        p.await("offline", null, 8000);
        assertTrue(Ui.prefs().getValue("channel_end_time", 0L) >= before);
        // Closed and dropped from screens here so tearDown does not try to leave it a second time.
        ctl.pause().stop().destroy();
        screens.remove(ctl);
        assertNull("no floating image once hung up", shadowOf(Ui.app()).getNextStartedService());
    }

    @Test
    public void sameUserElsewhereKicksThisOneOff() throws Exception {
        // A peer joining with the app's own uid kicks the app out with a dialog that offers only
        // yes and cannot be cancelled.
        String ch = Ui.channel("kick");
        call(ch, "11");
        peer(ch, "11");
        waitDialog("该账号在其他地方登录");
        assertEquals(View.GONE, dialogButton(R.id.btn_tips_no).getVisibility());
        assertFalse(shadowOf(Ui.tips()).isCancelable());
        click(Ui.tips().getWindow().getDecorView(), R.id.btn_tips_yes);
        waitFinishing();
    }

    // A failed message shows its toast too.
    @Test
    public void lostConnectionIsRejoinedOrReported() throws Exception {
        call(Ui.channel("net"), "11");
        // Restarting the server drops the connection; the screen must report it and reconnect.
        TestServer.restart();
        Wait.until("reconnected", 15000, () -> ShadowToast.showedToast("你已断开连接，正在尝试重连")
                && ShadowToast.showedToast("重连成功"));
        // With the server down, sending fails with code -1 and the message service failure dialog
        // follows; the finally brings the server back up for later tests.
        TestServer.stop();
        try {
            sendFromDialog("lost");
            Wait.until("send failure", 8000, () -> ShadowToast.showedToast("消息发送失败(-1)"));
            waitDialog("消息服务连接失败！需要重新进入！");
        } finally {
            TestServer.restart();
        }
        assertEquals(View.GONE, dialogButton(R.id.btn_tips_no).getVisibility());
        click(Ui.tips().getWindow().getDecorView(), R.id.btn_tips_yes);
        waitFinishing();
    }

    @Test
    public void backgroundShowsTheFloatingImageAndForegroundReappliesCameraAndMic() throws Exception {
        RelayPeer p = watcher(Ui.channel("bg"));
        // Stopping the call screen starts FloatingImageDisplayService, which is then created and
        // given one start command.
        ctl.pause().stop();
        Intent started = shadowOf(Ui.app()).getNextStartedService();
        assertEquals(FloatingImageDisplayService.class.getName(), started.getComponent().getClassName());
        ServiceController<FloatingImageDisplayService> s = Robolectric.buildService(FloatingImageDisplayService.class, started)
                .create().startCommand(0, 1);
        try {
            ImageView floating = null;
            // The floating image is an ImageView window; the last one found is kept.
            for (View w : Ui.windows()) {
                floating = w instanceof ImageView ? (ImageView) w : floating;
            }
            floating.performClick();
            // Tapping it brings the call screen back to the front instead of starting a new one.
            Intent back = shadowOf(Ui.app()).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

            // Returning to the foreground stops the floating service and turns camera and mic on
            // again, as the peer sees.
            ctl.restart().resume();
            Intent stopped = shadowOf(Ui.app()).getNextStoppedService();
            assertEquals(FloatingImageDisplayService.class.getName(), stopped.getComponent().getClassName());
            p.await("cam", "\"on\":true", 8000);
            p.await("mic", "\"on\":true", 8000);
        } finally {
            s.destroy();
        }
    }

    @Test
    public void dashboardCountsDescriptorsAndThreads() throws Exception {
        call(Ui.channel("dash"), "11");
        // Two lines, each ending in a space and newline, with counts of 1 or more (no leading
        // zero).
        Wait.until("counts", 2500, () -> Ui.text(root(), R.id.tv_dash).matches("(?s)fd.size=[1-9]\\d* \\nthread.size=[1-9]\\d* \\n"));
    }
}
