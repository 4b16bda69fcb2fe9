/*
 * Plays back a record made on the relay through the playback engine under Robolectric. record()
 * has two RelayPeer members join, show a frame, broadcast and leave, then asks the test server to
 * cut a record of that span and returns its id. The tests join that id and check the user, video,
 * seek and end callbacks that the handler writes into events. Changes to the static playback URL
 * list or the dby.server property are undone in tearDown or in a finally block.
 */
package com.lanberio.paassdk.playback;

import com.lanberio.paassdk.bean.RecordIdAuthInfo;
import com.lanberio.paassdk.bean.VideoState;
import com.lanberio.paassdk.opengles.VideoDraw;
import com.lanberio.paassdk.utils.DBConstant;
import com.lanberio.testing.RelayPeer;
import com.lanberio.testing.Reset;
import com.lanberio.testing.TestServer;
import com.lanberio.testing.Wait;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbyPlaybackEngineTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final String channel = "sdk" + System.nanoTime();
    /**
     * A copy of the static DBY_PLAYBACK_URLS taken in setUp; tearDown copies it back element by
     * element, because mirrorsAreTriedInTurn writes into the shared array.
     */
    private String[] mirrors;
    private DbyPlaybackEngine engine;
    /**
     * Last value from totalTimeCallBack, the upper bound that seek accepts.
     */
    private long total;
    /**
     * Set by record(): ms from the record's start to a moment while 4004 is still in the channel.
     */
    private long visit;

    private final DbyPlaybackEventHandler handler = new DbyPlaybackEventHandler() {
        @Override public void onError(int code) { events.add("error:" + code); }
        // Only the channel, here the record id, is kept, so waits match "join:" plus the id.
        @Override public void onJoinChannelSuccess(String ch, String uid) { events.add("join:" + ch); }
        @Override public void onLeaveChannel() { events.add("leave"); }
        @Override public void onUserJoined(String uid) { events.add("userJoined:" + uid); }
        @Override public void onUserLeave(String uid) { events.add("userLeave:" + uid); }
        @Override public void onRemoteVideoStateChanged(String uid, VideoState s) { events.add("video:" + uid + ":" + s); }
        @Override public void onFirstRemoteVideoDecoded(String uid, int w, int h) { events.add("decoded:" + uid + ":" + w + "x" + h); }
        @Override public void durationTimeCallBack(long time) { events.add("duration"); }
        @Override public void totalTimeCallBack(long time) { total = time; events.add("total"); }
        @Override public void playEndCallBack() { events.add("end"); }
        @Override public void seekResultCallback(int state) { events.add("seek:" + state); }
        @Override public void customEventsCallback(long time, String data) { events.add("custom:" + time + ":" + data); }
    };

    @Before
    public void setUp() {
        TestServer.url();
        mirrors = DBConstant.DBY_PLAYBACK_URLS.clone();
        engine = DbyPlaybackEngine.createInstance(RuntimeEnvironment.getApplication(), "demo_appkey", "demo_partner", handler);
    }

    @After
    public void tearDown() throws Exception {
        System.arraycopy(mirrors, 0, DBConstant.DBY_PLAYBACK_URLS, 0, mirrors.length);
        Reset.all();
    }

    private void await(String event) throws Exception {
        Wait.forEvent(events, event);
    }

    /**
     * 3003 is there before the record starts; 4004 joins, shows a frame, broadcasts and leaves in it,
     * with its camera on at visit ms into the record.
     */
    private String record() throws Exception {
        RelayPeer early = new RelayPeer(channel, "3003");
        // The pause puts 3003's join strictly before start, so the record opens with 3003 already
        // online.
        Thread.sleep(5);
        long start = System.currentTimeMillis();
        RelayPeer peer = new RelayPeer(channel, "4004");
        peer.send("cam&on=true", null);
        peer.send("frame&width=4&height=4", new byte[24]);
        peer.broadcast("hello");
        // The camera, frame and broadcast are sent by now; visit lies 100 ms past this point, and
        // 4004 leaves only after the 200 ms sleep. For example, sends done 30 ms after start give
        // visit = 130, with the leave at 230 or later.
        visit = System.currentTimeMillis() + 100 - start;
        Thread.sleep(200);
        peer.leave();
        early.leave();
        // 5 ms past the last leave, so both leaves lie inside the start..end span.
        long end = System.currentTimeMillis() + 5;
        return new JSONObject(RelayPeer.call("POST", "/playback/generate?channel=" + channel + "&start=" + start
                + "&end=" + end, null)).getString("recordId");
    }

    /**
     * Binds port 0 to get a port the system picks, closes it and returns a URL there, where
     * nothing is listening.
     */
    private String freeUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Test
    public void playsARecord() throws Exception {
        String recordId = record();
        engine.joinChannel(recordId);
        await("join:" + recordId);
        await("userJoined:3003");
        // The peer's broadcast arrives before play through customEventsCallback, whose data
        // carries the content and uid as JSON fields.
        assertTrue(events.toString(), events.toString().contains("\"content\":\"hello\""));
        assertTrue(events.toString(), events.toString().contains("\"uid\":\"4004\""));
        assertTrue(events.contains("total") && total > 0);
        assertEquals(0, engine.play());
        await("video:4004:INIT");
        assertEquals(0, engine.setVideoRender(new VideoDraw(engine.createRenderView(), "4004")));
        await("decoded:4004:4x4");
        await("end");
        assertTrue(events.contains("duration"));
        assertTrue(events.toString(), events.indexOf("userJoined:4004") < events.indexOf("userLeave:4004"));
        assertTrue(events.contains("userLeave:3003"));
        // 3003 is in the record from its start and is reported joined exactly once.
        assertEquals(1, Collections.frequency(events, "userJoined:3003"));
        // Back into 4004's visit: the users online there come back once each, then leave as it plays.
        events.clear();
        // seek returns 0; visit is inside 4004's stay, so both 4004 and 3003 are restored as
        // present before play resumes.
        assertEquals(0, engine.seek(visit));
        await("video:4004:INIT");
        await("userJoined:4004");
        await("userJoined:3003");
        assertEquals(0, engine.play());
        await("userLeave:4004");
        await("end");
        // After the clear, each user joined once in this pass; the restore from the seek is not
        // repeated when play goes on.
        assertEquals(1, Collections.frequency(events, "userJoined:4004"));
        assertEquals(1, Collections.frequency(events, "userJoined:3003"));
        engine.leaveChannel();
        await("leave");
        // The same engine plays the record again after a leave.
        events.clear();
        // After leaveChannel, the same engine joins the id again and gets a new VideoDraw for
        // 4004.
        engine.joinChannel(recordId);
        await("join:" + recordId);
        assertEquals(0, engine.play());
        await("video:4004:INIT");
        assertEquals(0, engine.setVideoRender(new VideoDraw(engine.createRenderView(), "4004")));
        await("userJoined:4004");
    }

    @Test
    public void seekAndSpeedStayInBounds() throws Exception {
        engine.joinChannel(record());
        await("total");
        // seek accepts 0 through total: -1 and total + 1 both return -3.
        assertEquals(-3, engine.seek(-1));
        assertEquals(-3, engine.seek(total + 1));
        // Forward: the users who leave on the way leave, nobody is replayed.
        assertEquals(0, engine.seek(total));
        await("seek:0");
        await("userLeave:3003");
        // Gives any late userJoined:3003 300 ms to arrive before the order check.
        Wait.idleFor(300);
        assertTrue(events.toString(), events.lastIndexOf("userJoined:3003") < events.indexOf("userLeave:3003"));
        events.clear();
        assertEquals(0, engine.seek(0));
        await("seek:0");
        await("userJoined:3003");

        // setSpeed returns the speed it applied: 3.5 comes back as 2.0, 0 as 1.0, and 1.5
        // unchanged.
        assertEquals(2.0f, engine.setSpeed(3.5f), 0f);
        assertEquals(1.0f, engine.setSpeed(0f), 0f);
        assertEquals(1.5f, engine.setSpeed(1.5f), 0f);
    }

    @Test
    public void mirrorsAreTriedInTurn() throws Exception {
        engine.joinChannel("r-unknown");
        await("error:8801");
        String recordId = record();
        // With both mirror entries aimed at ports with no listener, the join fails with 8802;
        // restoring only the second entry is enough for the join to succeed.
        DBConstant.DBY_PLAYBACK_URLS[0] = freeUrl() + "/mirror1";
        DBConstant.DBY_PLAYBACK_URLS[1] = freeUrl() + "/mirror2";
        engine.joinChannel(recordId);
        await("error:8802");
        DBConstant.DBY_PLAYBACK_URLS[1] = mirrors[1];
        engine.joinChannel(recordId);
        await("join:" + recordId);
    }

    @Test
    public void authWithoutSuccessIsAnError() throws Exception {
        // A local HttpServer on a system-picked port answers /playback/auth. A query containing
        // converting gets code 0 with convertStatus CONVERTING, one containing none gets code 0
        // with data lacking playback, and any other gets code 1.
        HttpServer auth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        auth.createContext("/playback/auth", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String query = exchange.getRequestURI().getQuery();
                String body = query.contains("converting")
                        ? "{\"code\":0,\"data\":{\"playback\":{\"convertStatus\":\"CONVERTING\"}}}"
                        : query.contains("none") ? "{\"code\":0,\"data\":{\"recordId\":\"none\"}}" : "{\"code\":1}";
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        auth.start();
        String recordId = record();
        String server = System.getProperty("dby.server");
        System.setProperty("dby.server", "http://127.0.0.1:" + auth.getAddress().getPort());
        try {
            engine.joinChannel("none");
            await("error:8800");
            engine.joinChannel("converting");
            // The engine reports the enum constant's own code for a record still converting.
            await("error:" + RecordIdAuthInfo.ConvertStatus.CONVERTING.code);
            assertEquals(2, events.size());
            events.clear();
            // The record's dat file is there, but its auth answer has no data.
            engine.joinChannel(recordId);
            await("error:8800");
        } finally {
            System.setProperty("dby.server", server);
            auth.stop(0);
        }
        // After the clear, only the one 8800 error arrived.
        assertEquals(1, events.size());
    }
}
