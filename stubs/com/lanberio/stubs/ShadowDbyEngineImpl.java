/*
 * Stand-in for the maker's native live engine (libDbyEngine), which is not available here: a plain
 * Java stand-in, not the real engine. It replaces the native methods of DbyEngineImpl and speaks the
 * stand-in relay protocol of DbyStubServer (relay join/poll/send/leave over HTTP, JSON answers).
 * Events come back through the engine's own DbyEngineCppCallJava (private field cppCallJava),
 * called by reflection as the native engine does through JNI.
 * Registered as a Robolectric shadow in src/test/resources/robolectric.properties
 * (shadows=..., instrumentedPackages=com.lanberio.paassdk.live.impl,...).
 */
package com.lanberio.stubs;

import com.lanberio.paassdk.live.impl.DbyEngineImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = DbyEngineImpl.class, isInAndroidSdk = false)
public class ShadowDbyEngineImpl {
    private static final int POLL_WAIT = 1000;
    private static final int AUDIO_BATCH = 6400;          // 200 ms of 16 kHz mono 16-bit
    private static final long FRAME_INTERVAL_MS = 100;    // at most ~10 frames per second

    /** One join: ends (running = false) on leave, kick-off or when rejoining gives up. */
    private static class Session {
        volatile boolean running = true;
        volatile String member;
        volatile HttpURLConnection conn;
    }

    /** What this engine knows of another member. */
    private static class Peer {
        String uid;
        String nickname;
        boolean mic;
        boolean cam;
    }

    private static class Resp {
        int code;
        String body;
    }

    @RealObject
    private DbyEngineImpl engine;

    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final Set<String> audioInit = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> dualStreamModes = new ConcurrentHashMap<>();
    private volatile Session session;
    private volatile String relay;
    private volatile String channel;
    private volatile String uid;
    private volatile String nickname;
    private volatile boolean micOn;
    private volatile boolean camOn;
    private volatile boolean paused;
    private volatile boolean dualStream;
    private volatile int lastDelay;

    private final AtomicLong bytesUp = new AtomicLong();
    private final AtomicLong bytesDown = new AtomicLong();
    private final AtomicLong frames = new AtomicLong();
    private final AtomicBoolean framePending = new AtomicBoolean();
    private volatile long lastFrameAt;

    private final ByteArrayOutputStream audioBuf = new ByteArrayOutputStream();
    private long audioT0;
    private long audioBytes;

    private final ThreadPoolExecutor sender = newSender();

    private static ThreadPoolExecutor newSender() {
        ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "stub-live-sender");
                        t.setDaemon(true);
                        return t;
                    }
                });
        ex.allowCoreThreadTimeOut(true);
        return ex;
    }

    // ------------------------------------------------------------------ natives

    @Implementation
    protected int joinChannel(String authInfo, int sessionId, boolean isLive) {
        String r;
        String c;
        String u;
        String n;
        try {
            JSONObject auth = new JSONObject(authInfo);
            r = auth.getString("relay");
            c = auth.getString("channel");
            u = auth.getString("uid");
            n = auth.optString("nickname", u);
        } catch (Exception e) {
            return -2;
        }
        if (r.isEmpty() || c.isEmpty() || u.isEmpty()) {
            return -2;
        }
        endSession(true);
        relay = r.endsWith("/") ? r.substring(0, r.length() - 1) : r;
        channel = c;
        uid = u;
        nickname = n;
        Session s = new Session();
        session = s;
        int code = join(s);
        if (code != 0) {
            s.running = false;
            session = null;
            return code;
        }
        applyMyState(s, true);
        startPolling(s);
        return 0;
    }

    @Implementation
    protected int stopChannel() {
        endSession(true);
        micOn = false;
        camOn = false;
        return 0;
    }

    @Implementation
    protected int sendBroadcastEvent(String data) {
        Session s = session;
        if (s == null || !s.running || data == null) {
            return -1;
        }
        try {
            Resp resp = send(s, "broadcast", "", data.getBytes("UTF-8"));
            return resp.code == 200 ? 1 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void sendMicReq(boolean canPush) {
        micOn = canPush;
        Session s = session;
        if (s == null || !s.running) {
            return;
        }
        if (canPush) {
            call("initRecordPcm");
        } else {
            call("destroyRecordPcm");
            synchronized (audioBuf) {
                audioBuf.reset();
            }
        }
        sendAsync(s, "mic", "&on=" + canPush, null);
    }

    @Implementation
    protected void sendCamReq(boolean canOpen) {
        camOn = canOpen;
        Session s = session;
        if (s == null || !s.running) {
            return;
        }
        call(canOpen ? "initVideoRecord" : "destroyVideoRecord");
        sendAsync(s, "cam", "&on=" + canOpen, null);
    }

    /**
     * An NV21 preview frame of width x height, sent as outWidth x outHeight. The rotation is not
     * applied.
     */
    @Implementation
    protected void recordVideoData(byte[] bufferData, int buflen, int width, int height, int rotation, int outWidth, int outHeight) {
        final Session s = session;
        if (s == null || !s.running || !camOn || paused || bufferData == null) {
            return;
        }
        final int srcW = width;
        final int srcH = height;
        int outW = outWidth > 0 ? outWidth : srcW;
        int outH = outHeight > 0 ? outHeight : srcH;
        outW &= ~1;
        outH &= ~1;
        if (srcW < 2 || srcH < 2 || outW < 2 || outH < 2 || bufferData.length < srcW * srcH * 3 / 2) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastFrameAt < FRAME_INTERVAL_MS || !framePending.compareAndSet(false, true)) {
            return;
        }
        lastFrameAt = now;
        // The camera gets its buffer back before this call, so copy it now and convert later.
        final byte[] nv21 = new byte[srcW * srcH * 3 / 2];
        System.arraycopy(bufferData, 0, nv21, 0, nv21.length);
        final int w = outW;
        final int h = outH;
        try {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (s.running && camOn) {
                            byte[] i420 = nv21ToI420(nv21, srcW, srcH, w, h);
                            if (post(s, "frame", "&width=" + w + "&height=" + h, i420) == 200) {
                                frames.incrementAndGet();
                            }
                        }
                    } finally {
                        framePending.set(false);
                    }
                }
            });
        } catch (RuntimeException e) {
            framePending.set(false);
        }
    }

    /**
     * Called flat out by AudioPublisher's loop (Robolectric's AudioRecord returns at once), so it
     * paces the caller to real time (32000 bytes/s) by sleeping a little when ahead.
     */
    @Implementation
    protected void recordAudioData(byte[] bufferdata, int len) {
        if (bufferdata == null || len <= 0) {
            return;
        }
        len = Math.min(len, bufferdata.length);
        long now = System.nanoTime() / 1000000L;
        long aheadMs;
        synchronized (audioBuf) {
            if (audioT0 == 0 || (now - audioT0) - audioBytes / 32 > 1000) {
                audioT0 = now;        // first chunk, or more than 1 s behind: restart the clock
                audioBytes = 0;
            }
            aheadMs = (audioBytes + len) / 32 - (now - audioT0);
        }
        if (aheadMs > 60) {
            sleep(5);                 // too far ahead: drop the chunk
            return;
        }
        if (aheadMs > 0 && !sleep(aheadMs)) {
            return;
        }
        final Session s = session;
        byte[] batch = null;
        synchronized (audioBuf) {
            audioBytes += len;
            if (s == null || !s.running || !micOn) {
                audioBuf.reset();
                return;
            }
            audioBuf.write(bufferdata, 0, len);
            if (audioBuf.size() >= AUDIO_BATCH) {
                batch = audioBuf.toByteArray();
                audioBuf.reset();
            }
        }
        if (batch != null) {
            sendAsync(s, "audio", "", batch);
        }
    }

    @Implementation
    protected String getUid() {
        Session s = session;
        return s != null && s.member != null ? s.member : "";
    }

    @Implementation
    protected String getRoomId() {
        return channel != null ? channel : "";
    }

    @Implementation
    protected String getCPPSdkVersion() {
        return "stub-1.0";
    }

    @Implementation
    protected void enableDualStream(boolean isopen) {
        dualStream = isopen;
    }

    @Implementation
    protected void switchDualStreamMode(String userId, boolean mode) {
        if (userId != null) {
            dualStreamModes.put(userId, mode);
        }
    }

    @Implementation
    protected int pauseApi() {
        paused = true;
        return 0;
    }

    @Implementation
    protected int recoveryApi() {
        paused = false;
        return 0;
    }

    // ------------------------------------------------------------------ relay session

    /** POST relay/join and report self and the members present. 0, -1 unreachable, or the HTTP status. */
    private int join(Session s) {
        Resp resp;
        long t0 = System.currentTimeMillis();
        try {
            resp = http("POST", relay + "/join?channel=" + enc(channel) + "&uid=" + enc(uid)
                    + "&nickname=" + enc(nickname), new byte[0], 5000, null);
        } catch (IOException e) {
            return -1;
        }
        if (resp.code != 200) {
            return resp.code;
        }
        lastDelay = (int) (System.currentTimeMillis() - t0);
        try {
            JSONObject obj = new JSONObject(resp.body);
            s.member = obj.getString("member");
            call("clientOnLine", s.member, nickname, 2, uid, true);
            JSONArray list = obj.optJSONArray("members");
            Map<String, Peer> now = new HashMap<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                Peer p = new Peer();
                p.uid = m.optString("uid");
                p.nickname = m.optString("nickname", p.uid);
                p.mic = m.optBoolean("mic");
                p.cam = m.optBoolean("cam");
                now.put(m.getString("member"), p);
            }
            // On a rejoin, members that went away meanwhile leave; the rest only report changes.
            for (Map.Entry<String, Peer> e : new ArrayList<>(peers.entrySet())) {
                if (!now.containsKey(e.getKey())) {
                    offline(e.getKey());
                }
            }
            for (Map.Entry<String, Peer> e : now.entrySet()) {
                String m = e.getKey();
                Peer p = e.getValue();
                Peer old = peers.get(m);
                if (old != null && !String.valueOf(old.uid).equals(p.uid)) {
                    offline(m);                                // same id, someone else (relay restarted)
                    old = null;
                }
                if (old == null) {
                    peers.put(m, p);
                    call("clientOnLine", m, p.nickname, 2, p.uid, false);
                    if (p.mic) {
                        call("userMicOnline", m);
                    }
                    if (p.cam) {
                        call("userCameraOline", m);
                        call("initVideoPlay", m);
                    }
                } else {
                    setMic(m, old, p.mic);
                    setCam(m, old, p.cam);
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
    }

    /** Right after a join: start what was asked for before it (first) or tell the relay again (rejoin). */
    private void applyMyState(Session s, boolean first) {
        if (micOn) {
            if (first) {
                call("initRecordPcm");
            }
            sendAsync(s, "mic", "&on=true", null);
        }
        if (camOn) {
            if (first) {
                call("initVideoRecord");
            }
            sendAsync(s, "cam", "&on=true", null);
        }
    }

    private void endSession(boolean leave) {
        Session s = session;
        session = null;
        sender.getQueue().clear();
        framePending.set(false);
        audioInit.clear();
        synchronized (audioBuf) {
            audioBuf.reset();
            audioT0 = 0;
        }
        peers.clear();
        if (s == null) {
            return;
        }
        boolean wasRunning = s.running;
        s.running = false;
        HttpURLConnection c = s.conn;
        if (c != null) {
            c.disconnect();
        }
        if (leave && wasRunning && s.member != null) {
            try {
                http("POST", relay + "/leave?channel=" + enc(channel) + "&member=" + enc(s.member),
                        new byte[0], 3000, null);
            } catch (IOException e) {
                // gone already
            }
        }
    }

    private void startPolling(final Session s) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                pollLoop(s);
            }
        }, "stub-live-poll");
        t.setDaemon(true);
        t.start();
    }

    private void pollLoop(Session s) {
        long lastStats = System.currentTimeMillis();
        long lastDelayReport = 0;
        long lastCountAt = 0;
        int lastCount = -1;
        long up0 = bytesUp.get();
        long down0 = bytesDown.get();
        long frames0 = frames.get();
        while (s.running) {
            Resp resp = null;
            long t0 = System.currentTimeMillis();
            try {
                resp = http("GET", relay + "/poll?channel=" + enc(channel) + "&member=" + enc(s.member)
                        + "&wait=" + POLL_WAIT, null, POLL_WAIT + 5000, s);
            } catch (IOException e) {
                resp = null;
            }
            if (!s.running) {
                break;
            }
            if (resp == null || resp.code != 200) {
                if (resp != null && resp.code != 410) {
                    System.err.println("stub relay poll: HTTP " + resp.code + " " + resp.body);
                }
                if (!rejoin(s)) {
                    break;
                }
                continue;
            }
            long rtt = System.currentTimeMillis() - t0;
            bytesDown.addAndGet(resp.body.length());
            int count = -1;
            try {
                JSONObject obj = new JSONObject(resp.body);
                count = obj.optInt("count", -1);
                JSONArray events = obj.optJSONArray("events");
                if (events == null || events.length() == 0) {
                    if (rtt >= POLL_WAIT) {
                        lastDelay = (int) (rtt - POLL_WAIT);   // a full wait: the rest is the network
                    }
                }
                for (int i = 0; events != null && i < events.length() && s.running; i++) {
                    if (!handle(s, events.getJSONObject(i))) {
                        s.running = false;                     // kicked off
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!s.running) {
                break;
            }
            long now = System.currentTimeMillis();
            if (now - lastDelayReport >= 1000) {
                lastDelayReport = now;
                call("showNetworkDelay", Math.max(lastDelay, 0));
            }
            if (count >= 0 && (count != lastCount || now - lastCountAt >= 1000)) {
                lastCount = count;
                lastCountAt = now;
                call("OnlineUserCount", count);
            }
            if (now - lastStats >= 1000) {
                double secs = (now - lastStats) / 1000.0;
                long up = bytesUp.get();
                long down = bytesDown.get();
                long fr = frames.get();
                call("avAction", (up - up0) / secs, (down - down0) / secs, (fr - frames0) / secs);
                up0 = up;
                down0 = down;
                frames0 = fr;
                lastStats = now;
            }
        }
    }

    /** Hands one relay event on to the engine; false on kick-off. */
    private boolean handle(Session s, JSONObject ev) throws Exception {
        String type = ev.optString("type");
        String m = ev.optString("member");
        if ("kickoff".equals(type)) {
            call("clientkickOff");
            return false;
        }
        if ("broadcast".equals(type)) {
            Object data;
            try {
                data = new JSONObject(ev.optString("data"));
            } catch (Exception e) {
                return true;                                  // not a JSON object: nothing to hand on
            }
            JSONArray arr = new JSONArray();
            arr.put("channel");
            arr.put(ev.optLong("time", System.currentTimeMillis()));
            arr.put(m);
            arr.put(data);
            call("unregisteredFunCallBack", "clientBroadcast", arr.toString());
            return true;
        }
        if (m.isEmpty() || m.equals(s.member)) {
            return true;
        }
        Peer p = peers.get(m);
        if ("online".equals(type)) {
            if (p == null) {
                p = new Peer();
                peers.put(m, p);
            }
            p.uid = ev.optString("uid");
            p.nickname = ev.optString("nickname", p.uid);
            call("clientOnLine", m, p.nickname, 2, p.uid, false);
        } else if ("offline".equals(type)) {
            offline(m);
        } else if ("mic".equals(type)) {
            setMic(m, p, ev.optBoolean("on"));
        } else if ("cam".equals(type)) {
            setCam(m, p, ev.optBoolean("on"));
        } else if ("frame".equals(type)) {
            Base64.Decoder d = Base64.getDecoder();
            byte[] y = d.decode(ev.getString("y"));
            byte[] u = d.decode(ev.getString("u"));
            byte[] v = d.decode(ev.getString("v"));
            frames.incrementAndGet();
            call("pushVideoData", m, ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v), y.length,
                    ev.getInt("width"), ev.getInt("height"));
        } else if ("audio".equals(type)) {
            byte[] pcm = Base64.getDecoder().decode(ev.getString("pcm"));
            if (audioInit.add(m)) {
                call("initAudioPcm", m);
            }
            call("pushPcmData", 0, pcm, pcm.length);
        }
        return true;
    }

    private void offline(String m) {
        Peer p = peers.remove(m);
        audioInit.remove(m);
        call("clientOffLine", m);
        if (p != null && p.cam) {
            call("destroyVideoPlayer", m);
        }
    }

    private void setMic(String m, Peer p, boolean on) {
        if (p != null) {
            if (p.mic == on) {
                return;
            }
            p.mic = on;
        }
        call(on ? "userMicOnline" : "userMicOffline", m);
    }

    private void setCam(String m, Peer p, boolean on) {
        if (p != null) {
            if (p.cam == on) {
                return;
            }
            p.cam = on;
        }
        if (on) {
            call("userCameraOline", m);
            call("initVideoPlay", m);
        } else {
            call("userCameraOffline", m);
            call("destroyVideoPlayer", m);
        }
    }

    /** Lost relay: status 12 once, rejoin every ~500 ms for up to ~10 s, then status 15 and stop. */
    private boolean rejoin(Session s) {
        call("statusCodeCallBack", 12, "");
        long deadline = System.currentTimeMillis() + 10000;
        while (s.running && System.currentTimeMillis() < deadline) {
            if (!sleep(500) || !s.running) {
                break;
            }
            if (join(s) == 0) {
                if (!s.running) {
                    return false;
                }
                applyMyState(s, false);
                return true;
            }
        }
        if (s.running) {
            s.running = false;
            call("statusCodeCallBack", 15, "");
        }
        return false;
    }

    private void sendAsync(final Session s, final String type, final String query, final byte[] body) {
        try {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    if (s.running) {
                        post(s, type, query, body);
                    }
                }
            });
        } catch (RuntimeException e) {
            // rejected: nothing to do
        }
    }

    private int post(Session s, String type, String query, byte[] body) {
        try {
            return send(s, type, query, body).code;
        } catch (IOException e) {
            return -1;
        }
    }

    private Resp send(Session s, String type, String query, byte[] body) throws IOException {
        long t0 = System.currentTimeMillis();
        Resp resp = http("POST", relay + "/send?channel=" + enc(channel) + "&member=" + enc(s.member)
                + "&type=" + type + query, body != null ? body : new byte[0], 5000, null);
        if (resp.code == 200) {
            lastDelay = (int) (System.currentTimeMillis() - t0);
        }
        return resp;
    }

    // ------------------------------------------------------------------ helpers

    /** NV21 (srcW x srcH) to I420 (outW x outH, even), nearest neighbour. */
    static byte[] nv21ToI420(byte[] nv21, int srcW, int srcH, int outW, int outH) {
        int ySize = outW * outH;
        int cw = outW / 2;
        int ch = outH / 2;
        byte[] out = new byte[ySize + 2 * cw * ch];
        for (int y = 0; y < outH; y++) {
            int row = (int) ((long) y * srcH / outH) * srcW;
            int o = y * outW;
            for (int x = 0; x < outW; x++) {
                out[o + x] = nv21[row + (int) ((long) x * srcW / outW)];
            }
        }
        int vu = srcW * srcH;
        int uOff = ySize;
        int vOff = ySize + cw * ch;
        for (int y = 0; y < ch; y++) {
            int sy = (int) ((long) y * 2 * srcH / outH) / 2;
            for (int x = 0; x < cw; x++) {
                int sx = (int) ((long) x * 2 * srcW / outW) / 2;
                int i = vu + sy * srcW + sx * 2;
                out[vOff + y * cw + x] = nv21[i];
                out[uOff + y * cw + x] = nv21[i + 1];
            }
        }
        return out;
    }

    private Resp http(String method, String url, byte[] body, int timeoutMs, Session hold) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (hold != null) {
            hold.conn = c;
        }
        try {
            c.setConnectTimeout(3000);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
                bytesUp.addAndGet(body.length);
            }
            Resp r = new Resp();
            r.code = c.getResponseCode();
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                in.close();
            }
            r.body = bos.toString("UTF-8");
            return r;
        } finally {
            if (hold != null) {
                hold.conn = null;
            }
            c.disconnect();
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Sleeps; false (with the interrupt flag set again) when interrupted. */
    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Calls a method of the engine's bridge object, as JNI would. */
    private Object call(String name, Object... args) {
        return Jni.call(Jni.field(engine, "cppCallJava"), name, args);
    }
}
