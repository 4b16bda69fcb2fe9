/*
 * Exercises the live engine end to end under Robolectric against the test relay. The handler turns
 * each callback into a short string in events. The tests act through the engine and through
 * RelayPeer members, then wait for the exact strings they expect, and order checks compare
 * positions in that list. Tests that change the dby.server property or stop the relay put it back
 * in a finally block.
 */
package com.lanberio.paassdk.live;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.lanberio.paassdk.bean.VideoState;
import com.lanberio.paassdk.opengles.GLFrameSurfaceView;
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
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbyEngineTest {
    /**
     * A CopyOnWriteArrayList lets handler callbacks append while the test thread searches and
     * iterates the list without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The nanoTime suffix gives each test instance its own channel name, so members joined by
     * other tests are in a different channel.
     */
    private final String channel = "sdk" + System.nanoTime();
    private DbyEngine engine;

    /**
     * Each callback becomes a "name:args" string that await matches whole; delay and av keep only
     * the name, so their values are never checked.
     */
    private final DbyEventHandler handler = new DbyEventHandler() {
        @Override public void onError(int code) { events.add("error:" + code); }
        @Override public void onJoinChannelSuccess(String ch, String uid) { events.add("join:" + ch + ":" + uid); }
        @Override public void onRejoinChannelSuccess(String ch, String uid) { events.add("rejoin:" + ch + ":" + uid); }
        @Override public void onLeaveChannel() { events.add("leave"); }
        @Override public void onUserJoined(String uid) { events.add("userJoined:" + uid); }
        @Override public void onUserLeave(String uid) { events.add("userLeave:" + uid); }
        @Override public void onClientkickOff() { events.add("kickoff"); }
        @Override public void onRemoteMicStateChange(String uid, boolean on) { events.add("mic:" + uid + ":" + on); }
        @Override public void onRemoteVideoStateChanged(String uid, VideoState s) { events.add("video:" + uid + ":" + s); }
        @Override public void onFirstRemoteVideoDecoded(String uid, int w, int h) { events.add("decoded:" + uid + ":" + w + "x" + h); }
        @Override public void onBroadCastMessage(String uid, String msg) { events.add("broadcast:" + uid + ":" + msg); }
        @Override public void onConnectionStateChanged(int code) { events.add("conn:" + code); }
        @Override public void onlineUserCount(int count) { events.add("count:" + count); }
        @Override public void onNetWorkDelay(int delay) { events.add("delay"); }
        @Override public void onAvActions(double up, double down, double fps) { events.add("av"); }
    };

    @Before
    public void setUp() {
        TestServer.url();
        Context context = RuntimeEnvironment.getApplication();
        engine = DbyEngine.createInstance(context, "demo_appkey", "demo_partner", handler);
    }

    @After
    public void tearDown() throws Exception {
        Reset.all();
    }

    private void await(String event) throws Exception {
        Wait.forEvent(events, event);
    }

    /**
     * Blocks until the handler reports success for exactly this channel and uid, so the steps
     * after it run on a joined engine.
     */
    private void join(String uid) throws Exception {
        engine.joinChannel(channel, uid);
        await("join:" + channel + ":" + uid);
    }

    @Test
    public void joinsAndFollowsAPeer() throws Exception {
        join("1001");
        RelayPeer peer = new RelayPeer(channel, "2002");
        await("userJoined:2002");
        peer.send("mic&on=true", null);
        await("mic:2002:true");
        peer.send("cam&on=true", null);
        // Turning the camera on gives state INIT; FIRST_FRAME must come only later, with the
        // decoded frame, as the index check below requires.
        await("video:2002:INIT");
        // Returns 0 for a uid that is in the channel, against -3 for an unknown uid in the error
        // test.
        assertEquals(0, engine.setRemoteVideoStreamType("2002", 1));
        peer.send("frame&width=4&height=4", new byte[24]);
        await("decoded:2002:4x4");
        assertTrue(events.indexOf("video:2002:FIRST_FRAME") > events.indexOf("video:2002:INIT"));
        peer.broadcast("from peer");
        await("broadcast:2002:from peer");

        final List<Integer> results = new CopyOnWriteArrayList<>();
        // The call returns 0 at once; the send result arrives later through the callback and is
        // collected in results.
        assertEquals(0, engine.sendBroadCastMessage("from engine", new DbyEventHandler.BroadCastMessageHandler() {
            @Override
            public void onSendBroadCastMessageResult(int statusCode) {
                results.add(statusCode);
            }
        }));
        // The engine's own broadcast comes back to its handler under its own uid, 1001.
        await("broadcast:1001:from engine");
        assertEquals("[0]", results.toString());
        // The peer must also receive it within 5 s; RelayPeer.await throws AssertionError
        // otherwise.
        peer.await("broadcast", "from engine", 5000);

        assertTrue(engine.enableLocalAudio(true));
        // Enabling local audio must reach the peer as a mic event whose on field is true.
        assertTrue(peer.await("mic", null, 5000).getBoolean("on"));

        peer.leave();
        await("userLeave:2002");
        engine.leaveChannel();
        await("leave");
    }

    @Test
    public void joinAndCallErrorsAreReported() throws Exception {
        // A channel name with "-" and "!" is rejected with 9901, and a uid with non-ASCII
        // characters with 9902.
        engine.joinChannel("bad-channel!", "1001");
        await("error:9901");
        engine.joinChannel(channel, "10\uD83D\uDE00");
        await("error:9902");
        // Points the engine at a port that was just bound and closed, so no server answers, and
        // expects 9900; the old value goes back in finally.
        String server = System.getProperty("dby.server");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("dby.server", "http://127.0.0.1:" + closed.getLocalPort());
        try {
            engine.joinChannel(channel, "1001");
            await("error:9900");
        } finally {
            System.setProperty("dby.server", server);
        }
        // An empty message with a null result handler returns -2, and an unknown uid returns -3,
        // both synchronously.
        assertEquals(-2, engine.sendBroadCastMessage("", null));
        assertEquals(-3, engine.setRemoteVideoStreamType("nobody", 0));
        assertFalse(events.toString().contains("join:"));
    }

    @Test
    public void sameUidElsewhereKicksOff() throws Exception {
        join("1001");
        // A second member with the engine's own uid makes the engine report kickoff, without a
        // leave callback.
        new RelayPeer(channel, "1001");
        await("kickoff");
        assertFalse(events.contains("leave"));
    }

    @Test
    public void statsReachTheHandler() throws Exception {
        join("1001");
        // The engine reports a delay about once a second; one in each 2 s is passed on.
        Wait.until("stats in " + events, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // count:1 is the online count with only the engine in the channel; two delay
                // events at the rate noted above need a few seconds, within the 10 s limit.
                return events.contains("count:1") && Collections.frequency(events, "delay") >= 2 && events.contains("av");
            }
        });
    }

    @Test
    public void joinAfterLeaveIsAJoinAgain() throws Exception {
        join("1001");
        engine.leaveChannel();
        await("leave");
        events.clear();
        join("1001");
        // A join after an explicit leave must be reported as a plain join, not as a rejoin.
        assertFalse(events.toString().contains("rejoin:"));
    }

    @Test
    public void relayRestartRejoins() throws Exception {
        join("1001");
        // Restarting the relay under a joined engine must give connection state 12 and then a
        // rejoin to the same channel and uid, in that order.
        TestServer.restart();
        await("conn:12");
        await("rejoin:" + channel + ":1001");
        assertTrue(events.indexOf("conn:12") < events.indexOf("rejoin:" + channel + ":1001"));
    }

    @Test
    public void relayLostReportsLost() throws Exception {
        join("1001");
        // With the relay stopped, the engine reports 12, then 15 within 20 s, and never rejoins;
        // the finally block restarts the relay for later tests.
        TestServer.stop();
        try {
            await("conn:12");
            Wait.until("conn:15", 20000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.contains("conn:15");
                }
            });
        } finally {
            TestServer.restart();
        }
        assertFalse(events.toString().contains("rejoin:"));
    }

    @Test
    public void renderViewsKeepVideoShapeAndSpeakerFollows() throws Exception {
        // false asks for a remote-video view and true for the local camera; the instanceof checks
        // pin down which class each one gets.
        SurfaceView remote = engine.createRenderView(false);
        SurfaceView local = engine.createRenderView(true);
        assertTrue(remote instanceof GLFrameSurfaceView);
        assertTrue(local instanceof DBCameraSurfaceView);
        // A view runs its posted size updates once it is in a window.
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        layout.addView(remote);
        layout.addView(local);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        ((GLFrameSurfaceView) remote).updateVideoSize(640, 480);
        ((DBCameraSurfaceView) local).updateVideoSize(640, 480);
        // Runs the size updates that the two calls above posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        int spec = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        remote.measure(spec, spec);
        // A 640x480 video in an exact 320x320 box keeps its 4:3 shape: 320 wide, 320*480/640 = 240
        // high.
        assertEquals("320x240", remote.getMeasuredWidth() + "x" + remote.getMeasuredHeight());
        local.measure(spec, spec);
        assertEquals(320, local.getMeasuredWidth());

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Application.AUDIO_SERVICE);
        // Each call returns 0 and leaves the AudioManager speakerphone flag equal to its argument.
        assertEquals(0, engine.setDefaultAudioRoutetoSpeakerphone(false));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(0, engine.setDefaultAudioRoutetoSpeakerphone(true));
        assertTrue(audio.isSpeakerphoneOn());
    }
}
