/*
 * Stand-in for the maker's native playback engine (libDbyEnginePlay), which is not available here:
 * a plain Java stand-in, not the real engine. It replaces the native methods of
 * DbyPlaybackEngineImpl, reads the dat file of the stand-in server (DbyStubServer) and plays
 * its timeline (clientOnline/clientOffline events, cam/frame media) on a clock thread. Events come
 * back through the engine's own DbyPlayEngineCppCallJava (private field playEngineCppCallJava),
 * called by reflection as the native engine does through JNI.
 * Registered as a Robolectric shadow in src/test/resources/robolectric.properties
 * (shadows=..., instrumentedPackages=...,com.lanberio.paassdk.playback.impl).
 */
package com.lanberio.stubs;

import com.lanberio.paassdk.playback.impl.DbyPlayEngineCppCallJava;
import com.lanberio.paassdk.playback.impl.DbyPlaybackEngineImpl;
import com.lanberio.paassdk.queue.impl.InvokingPipeline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(value = DbyPlaybackEngineImpl.class, isInAndroidSdk = false)
public class ShadowDbyPlaybackEngineImpl {
    private static final long TICK_MS = 100;

    @RealObject
    private DbyPlaybackEngineImpl engine;

    /** Guards everything below; clock ticks, seeks and pauses run under it, callbacks included. */
    private final Object lock = new Object();
    private List<JSONObject> timeline;     // events and media merged in recordTime order
    private long[] rel;                    // recordTime - start of each timeline entry
    private long start;
    private long duration;
    private int cursor;                    // first entry not handled yet
    private double position;               // ms, relative to start
    private float speed = 1f;
    private long lastTick;
    private Thread clock;                  // the running clock thread, null when stopped

    @Implementation
    protected int nativeJoinChannel(String path, String datFilePath, String authInfo, int netToutMs) {
        stopClock();
        String text;
        JSONObject dat;
        final List<JSONObject> entries = new ArrayList<>();
        try {
            text = new String(Files.readAllBytes(new File(datFilePath).toPath()), "UTF-8");
            dat = new JSONObject(text);
            JSONArray events = dat.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                String type = e.optString("type");
                if ("clientOnline".equals(type) || "clientOffline".equals(type)) {
                    entries.add(e);
                }
            }
            JSONArray media = dat.optJSONArray("media");
            for (int i = 0; media != null && i < media.length(); i++) {
                JSONObject e = media.getJSONObject(i);
                String type = e.optString("type");
                if ("cam".equals(type) || "frame".equals(type)) {
                    entries.add(e);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        // Stable sort: on equal times events stay ahead of media (online before its cam-on).
        Collections.sort(entries, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("recordTime"), b.optLong("recordTime"));
            }
        });
        long s = dat.optLong("start");
        long d = Math.max(0, dat.optLong("duration"));
        long[] r = new long[entries.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = entries.get(i).optLong("recordTime") - s;
        }
        synchronized (lock) {
            timeline = entries;
            rel = r;
            start = s;
            duration = d;
            cursor = 0;
            position = 0;
        }
        call("setdatCallback", text);
        call("totalTimeCallBack", d);
        awaitBridgePipeline();
        return 0;
    }

    @Implementation
    protected long getCourseStartTime() {
        synchronized (lock) {
            return start;
        }
    }

    @Implementation
    protected int nativePlay() {
        synchronized (lock) {
            if (timeline == null) {
                return -1;
            }
            if (clock != null) {
                return 0;
            }
            lastTick = System.currentTimeMillis();
            final Thread[] self = new Thread[1];
            self[0] = new Thread(new Runnable() {
                @Override
                public void run() {
                    clockLoop(self[0]);
                }
            }, "stub-playback-clock");
            self[0].setDaemon(true);
            clock = self[0];
            self[0].start();
        }
        return 0;
    }

    @Implementation
    protected int nativePause() {
        stopClock();
        return 0;
    }

    /**
     * Forward: the skipped online/offline/cam entries are handled (frames are not). Backward: the
     * users and cameras of the new point are restored, as the difference from the current one; the
     * users present before the record began are the Java side's (supplementOnline).
     */
    @Implementation
    protected int nativeSeek(long seekTime) {
        synchronized (lock) {
            if (timeline == null) {
                return -1;
            }
            long target = Math.max(0, Math.min(seekTime, duration));
            int next = 0;
            while (next < rel.length && rel[next] < target) {
                next++;
            }
            for (int i = cursor; i < next; i++) {
                if (!"frame".equals(timeline.get(i).optString("type"))) {
                    apply(timeline.get(i));
                }
            }
            if (next < cursor) {
                Map<String, JSONObject> now = new LinkedHashMap<>(), then = new LinkedHashMap<>();
                Set<String> camsNow = new LinkedHashSet<>(), camsThen = new LinkedHashSet<>();
                replay(cursor, now, camsNow);
                replay(next, then, camsThen);
                for (String m : camsNow) {
                    if (!camsThen.contains(m)) {
                        call("destroyVideoPlayer", m);
                    }
                }
                for (String m : now.keySet()) {
                    if (!then.containsKey(m)) {
                        call("clientOffLine", m);
                    }
                }
                for (String m : then.keySet()) {
                    if (!now.containsKey(m)) {
                        apply(then.get(m));
                    }
                }
                for (String m : camsThen) {
                    if (!camsNow.contains(m)) {
                        call("initVideoPlay", m);
                    }
                }
            }
            cursor = next;
            position = target;
            lastTick = System.currentTimeMillis();
        }
        return 0;
    }

    @Implementation
    protected int nativeSetPlaySpeed(float speed) {
        synchronized (lock) {
            advance();
            this.speed = speed > 0 ? speed : 1f;
        }
        return 0;
    }

    @Implementation
    protected int nativeStopChannel() {
        stopClock();
        return 0;
    }

    // ------------------------------------------------------------------ clock

    private void clockLoop(Thread self) {
        boolean first = true;
        while (true) {
            if (!first) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            first = false;
            synchronized (lock) {
                if (clock != self) {
                    return;
                }
                advance();
                boolean end = position >= duration;
                if (end) {
                    position = duration;
                }
                while (cursor < rel.length && rel[cursor] <= position) {
                    apply(timeline.get(cursor++));
                }
                if (end) {
                    clock = null;
                    call("durationCallBack", duration);
                    call("playEndCallBack");
                    return;
                }
                call("durationCallBack", (long) position);
            }
        }
    }

    /** Moves the position on by the time since the last tick (only while the clock runs). */
    private void advance() {
        long now = System.currentTimeMillis();
        if (clock != null) {
            position += (now - lastTick) * (double) speed;
        }
        lastTick = now;
    }

    private void stopClock() {
        Thread t;
        synchronized (lock) {
            advance();
            t = clock;
            clock = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
    }

    private void apply(JSONObject e) {
        try {
            String type = e.optString("type");
            if ("clientOnline".equals(type)) {
                JSONObject a = e.getJSONArray("arguments").getJSONObject(0);
                call("clientOnLine", a.getString("uid"), a.optString("nickname"), 2, a.optString("apiUid"), false);
            } else if ("clientOffline".equals(type)) {
                call("clientOffLine", e.getJSONArray("arguments").getString(0));
            } else if ("cam".equals(type)) {
                call(e.optBoolean("on") ? "initVideoPlay" : "destroyVideoPlayer", e.getString("member"));
            } else if ("frame".equals(type)) {
                Base64.Decoder d = Base64.getDecoder();
                byte[] y = d.decode(e.getString("y"));
                byte[] u = d.decode(e.getString("u"));
                byte[] v = d.decode(e.getString("v"));
                call("pushVideoData", e.getString("member"), ByteBuffer.wrap(y), ByteBuffer.wrap(u),
                        ByteBuffer.wrap(v), y.length, e.getInt("width"), e.getInt("height"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The members online before entry upTo (each with its clientOnline entry), and the cameras on. */
    private void replay(int upTo, Map<String, JSONObject> online, Set<String> cams) {
        for (int i = 0; i < upTo; i++) {
            JSONObject e = timeline.get(i);
            String type = e.optString("type");
            if ("clientOnline".equals(type)) {
                online.put(e.optJSONArray("arguments").optJSONObject(0).optString("uid"), e);
            } else if ("clientOffline".equals(type)) {
                String m = e.optJSONArray("arguments").optString(0);
                online.remove(m);
                cams.remove(m);
            } else if ("cam".equals(type) && e.optBoolean("on")) {
                cams.add(e.optString("member"));
            } else if ("cam".equals(type)) {
                cams.remove(e.optString("member"));
            }
        }
    }

    // ------------------------------------------------------------------ bridge

    /** setdatCallback is queued on the bridge's pipeline: wait (max ~2 s) until it has run. */
    private void awaitBridgePipeline() {
        try {
            Field f = DbyPlayEngineCppCallJava.class.getDeclaredField("invokingPipeline");
            f.setAccessible(true);
            InvokingPipeline pipeline = (InvokingPipeline) f.get(null);
            if (pipeline == null) {
                return;
            }
            final CountDownLatch latch = new CountDownLatch(1);
            pipeline.queueEvent(new InvokingPipeline.Action() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Calls a method of the engine's bridge object, as JNI would. */
    private Object call(String name, Object... args) {
        return Jni.call(Jni.field(engine, "playEngineCppCallJava"), name, args);
    }
}
