/*
 * DbyStubServer - a plain stand-in for the maker's auth, media-relay and playback-storage servers.
 * It is NOT the real service: one in-memory JDK-only HTTP server (com.sun.net.httpserver) bound to
 * 127.0.0.1, just enough for the demo app, the SDK and the Robolectric shadows to run against.
 *
 * Start:  java stubs/com/lanberio/stubs/DbyStubServer.java PORT      (default 8080; prints the URL)
 *         tests start it in-process: DbyStubServer s = DbyStubServer.start(0); ... s.url() ... s.stop();
 * The SDK finds it through the system property dby.server (base URL, no trailing slash),
 * e.g. -Ddby.server=http://127.0.0.1:8080
 *
 * Requests carry query parameters and raw bodies; answers are JSON (UTF-8); errors are 4xx {"error":"..."}.
 * Every event and timeline entry carries "time" (epoch ms).
 *
 *  GET  /auth?appkey=&partner=&channel=&uid=&nickname=&role=
 *       -> {"channel":C,"uid":U,"nickname":N,"relay":"http://127.0.0.1:P/relay"}
 *          (missing/empty appkey, channel or uid -> 400)
 *  POST /relay/join?channel=C&uid=U&nickname=N
 *       -> {"member":"m7","members":[{"member":"m3","uid":"42","nickname":"42","mic":true,"cam":false}]}
 *          members = the others present. A member of C with the same uid is kicked first (its last event is
 *          {"type":"kickoff"}, the others get its offline); the others get an online event for the newcomer.
 *  GET  /relay/poll?channel=C&member=M&wait=MS     (wait default 1000, max 5000)
 *       -> {"count":N,"events":[...]}  (N = members now in C); unknown/left/dropped/kicked member -> 410
 *          events: {"type":"online","member":M,"uid":U,"nickname":N}  {"type":"offline","member":M}
 *                  {"type":"mic","member":M,"on":true}  {"type":"cam","member":M,"on":false}
 *                  {"type":"frame","member":M,"width":W,"height":H,"y":B64,"u":B64,"v":B64}
 *                  {"type":"audio","member":M,"pcm":B64}  {"type":"broadcast","member":M,"data":"<raw text>"}
 *                  {"type":"kickoff"}
 *  POST /relay/send?channel=C&member=M&type=T[&on=true|false][&width=W&height=H]   body raw
 *          T=mic|cam (on=, no body), T=frame (body I420: Y W*H, U W*H/4, V W*H/4), T=audio (16 kHz mono
 *          16-bit PCM), T=broadcast (UTF-8 text, usually JSON; EVERY member, the sender too, gets it).
 *       -> {"ok":true}; unknown member -> 410; bad type/params -> 400
 *  POST /relay/leave?channel=C&member=M -> {"ok":true}; others get offline. Unknown member -> 410.
 *          A member with no poll/send for 5000 ms is dropped (others get offline).
 *  POST /playback/generate?channel=C&start=S&end=E   (epoch ms; cuts the channel timeline into a record)
 *       -> {"code":0,"recordId":"r3"}; unknown channel -> 404; bad numbers or end<=start -> 400
 *  GET  /playback/auth?recordId=R
 *       -> {"code":0,"data":{"recordId":R,"playback":{"convertStatus":"SUCCESS","channel":C,"start":S,"duration":D}}}
 *          unknown -> 404
 *  GET  /mirrorN/R/R.dat (any N) -> the record's dat JSON
 *       {"start":S,"duration":D,"userList":{uid:member},"events":[clientOnline/clientOffline],
 *        "customEvents":[clientBroadcast],"media":[cam/mic/frame]}; unknown -> 404
 *
 * Drive a peer with curl alone (P = port):
 *   curl -X POST 'http://127.0.0.1:P/relay/join?channel=c1&uid=1&nickname=alice'
 *   curl 'http://127.0.0.1:P/relay/poll?channel=c1&member=m1&wait=2000'
 *   curl -X POST --data-binary '{"t":"channel","d":"hi","r":true}' \
 *        'http://127.0.0.1:P/relay/send?channel=c1&member=m1&type=broadcast'
 */
package com.lanberio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbyStubServer {
    static final long DROP_MS = 5000;
    static final int QUEUE_CAP = 200;            // past this, oldest frame/audio events are dropped
    static final int QUEUE_HARD_CAP = 2000;      // past this, oldest events of any kind are dropped
    static final long TIMELINE_FRAME_CHARS = 64L << 20; // per channel; oldest recorded frames are forgotten
    static final int MAX_BODY = 16 << 20;
    static final Pattern MIRROR = Pattern.compile("^/mirror\\d+/([^/]+)/([^/]+)\\.dat$");

    static {
        // JDK HttpServer writes headers and body separately; without TCP_NODELAY each request stalls ~40 ms.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    /** One queued relay event, serialized once and shared by all recipients. */
    static final class Event {
        final String json;
        final boolean media;
        Event(String json, boolean media) { this.json = json; this.media = media; }
    }

    static final class Member {
        final String id, uid, nickname;
        boolean mic, cam;
        long lastSeen = System.currentTimeMillis();
        int polling;
        final LinkedList<Event> queue = new LinkedList<Event>();
        Member(String id, String uid, String nickname) { this.id = id; this.uid = uid; this.nickname = nickname; }
    }

    /** One timeline entry (immutable apart from a frame's planes being forgotten under memory pressure). */
    static final class Entry {
        final long time;
        final String type; // online, offline, mic, cam, broadcast, frame
        final Member m;
        final boolean on;
        final int w, h;
        final String text; // broadcast body
        volatile String y, u, v;
        Entry(long time, String type, Member m, boolean on, int w, int h, String text) {
            this.time = time; this.type = type; this.m = m; this.on = on; this.w = w; this.h = h; this.text = text;
        }
    }

    static final class Channel {
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
        final Map<String, Member> kicked = new HashMap<String, Member>(); // waiting for their last poll
        final List<Entry> timeline = new ArrayList<Entry>();
        final ArrayDeque<Entry> frames = new ArrayDeque<Entry>();
        long frameChars;
    }

    static final class Record {
        final String id, channel;
        final long start, duration;
        final byte[] dat;
        Record(String id, String channel, long start, long duration, byte[] dat) {
            this.id = id; this.channel = channel; this.start = start; this.duration = duration; this.dat = dat;
        }
    }

    static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Thread reaper;
    private final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
    private final Map<String, Record> records = new ConcurrentHashMap<String, Record>();
    private final AtomicInteger memberSeq = new AtomicInteger();
    private final AtomicInteger recordSeq = new AtomicInteger();
    private volatile boolean stopped;

    private DbyStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "dby-stub-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { dispatch(ex); }
        });
        reaper = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                    reap();
                }
            }
        }, "dby-stub-reaper");
        reaper.setDaemon(true);
    }

    public static DbyStubServer start(int port) throws IOException {
        DbyStubServer s = new DbyStubServer(port);
        s.server.start();
        s.reaper.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        stopped = true;
        reaper.interrupt();
        for (Channel c : channels.values()) {
            synchronized (c) { c.notifyAll(); }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DbyStubServer s = start(port);
        System.out.println(s.url());
    }

    // ---------------------------------------------------------------- dispatch

    void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            String out;
            if (path.equals("/auth")) {
                out = auth(q);
            } else if (path.equals("/relay/join")) {
                out = join(q);
            } else if (path.equals("/relay/poll")) {
                out = poll(q);
            } else if (path.equals("/relay/send")) {
                out = send(q, body);
            } else if (path.equals("/relay/leave")) {
                out = leave(q);
            } else if (path.equals("/playback/generate")) {
                out = generate(q);
            } else if (path.equals("/playback/auth")) {
                out = playbackAuth(q);
            } else {
                Matcher m = MIRROR.matcher(path);
                if (!m.matches() || !m.group(1).equals(m.group(2))) throw new HttpError(404, "not found: " + path);
                Record r = records.get(m.group(1));
                if (r == null) throw new HttpError(404, "unknown record " + m.group(1));
                respond(ex, 200, r.dat);
                return;
            }
            respond(ex, 200, out.getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            respond(ex, e.code, ("{\"error\":" + str(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            respond(ex, 500, ("{\"error\":" + str(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void respond(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    static byte[] readBody(HttpExchange ex) throws IOException, HttpError {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
            if (bo.size() > MAX_BODY) throw new HttpError(413, "body too large");
        }
        return bo.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                q.put(k, v);
            }
        }
        return q;
    }

    static String need(Map<String, String> q, String k) throws HttpError {
        String v = q.get(k);
        if (v == null || v.isEmpty()) throw new HttpError(400, "missing " + k);
        return v;
    }

    static String opt(Map<String, String> q, String k, String def) {
        String v = q.get(k);
        return v == null || v.isEmpty() ? def : v;
    }

    static long num(Map<String, String> q, String k) throws HttpError {
        try {
            return Long.parseLong(need(q, k).trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad number " + k);
        }
    }

    // ---------------------------------------------------------------- auth + relay

    String auth(Map<String, String> q) throws HttpError {
        need(q, "appkey");
        String channel = need(q, "channel"), uid = need(q, "uid");
        return "{\"channel\":" + str(channel) + ",\"uid\":" + str(uid) + ",\"nickname\":" + str(opt(q, "nickname", uid))
                + ",\"relay\":" + str(url() + "/relay") + "}";
    }

    Channel channel(String name, boolean create) {
        Channel c = channels.get(name);
        if (c == null && create) {
            synchronized (channels) {
                c = channels.get(name);
                if (c == null) {
                    c = new Channel();
                    channels.put(name, c);
                }
            }
        }
        return c;
    }

    String join(Map<String, String> q) throws HttpError {
        String name = need(q, "channel"), uid = need(q, "uid"), nick = opt(q, "nickname", uid);
        Channel c = channel(name, true);
        synchronized (c) {
            long now = System.currentTimeMillis();
            for (Member old : new ArrayList<Member>(c.members.values())) {
                if (old.uid.equals(uid)) {
                    enqueue(old, new Event("{\"type\":\"kickoff\",\"time\":" + now + "}", false));
                    old.lastSeen = now; // its last poll may come within DROP_MS
                    c.kicked.put(old.id, old);
                    removeMember(c, old, now);
                }
            }
            Member m = new Member("m" + memberSeq.incrementAndGet(), uid, nick);
            StringBuilder sb = new StringBuilder();
            for (Member o : c.members.values()) {
                sep(sb).append("{\"member\":").append(str(o.id)).append(",\"uid\":").append(str(o.uid))
                        .append(",\"nickname\":").append(str(o.nickname)).append(",\"mic\":").append(o.mic)
                        .append(",\"cam\":").append(o.cam).append('}');
            }
            broadcastEvent(c, null, new Event("{\"type\":\"online\",\"member\":" + str(m.id) + ",\"uid\":" + str(uid)
                    + ",\"nickname\":" + str(nick) + ",\"time\":" + now + "}", false));
            c.members.put(m.id, m);
            record(c, new Entry(now, "online", m, false, 0, 0, null));
            c.notifyAll();
            return "{\"member\":" + str(m.id) + ",\"members\":[" + sb + "]}";
        }
    }

    /** Removes m from c (caller holds the lock), tells the others and records the offline. */
    void removeMember(Channel c, Member m, long now) {
        if (c.members.remove(m.id) == null) return;
        broadcastEvent(c, null, new Event("{\"type\":\"offline\",\"member\":" + str(m.id) + ",\"time\":" + now + "}", false));
        record(c, new Entry(now, "offline", m, false, 0, 0, null));
        c.notifyAll();
    }

    /** Queues e for every member of c except 'except' (null = everyone). Caller holds the lock. */
    static void broadcastEvent(Channel c, Member except, Event e) {
        for (Member o : c.members.values()) {
            if (o != except) enqueue(o, e);
        }
    }

    static void enqueue(Member m, Event e) {
        m.queue.add(e);
        if (m.queue.size() > QUEUE_CAP) {
            for (Iterator<Event> it = m.queue.iterator(); it.hasNext(); ) {
                if (it.next().media) {
                    it.remove();
                    break;
                }
            }
        }
        while (m.queue.size() > QUEUE_HARD_CAP) m.queue.removeFirst();
    }

    static void record(Channel c, Entry e) {
        c.timeline.add(e);
        if (e.y != null) {
            c.frames.add(e);
            c.frameChars += e.y.length() + e.u.length() + e.v.length();
            while (c.frameChars > TIMELINE_FRAME_CHARS && c.frames.size() > 1) {
                Entry old = c.frames.removeFirst();
                c.frameChars -= old.y.length() + old.u.length() + old.v.length();
                old.y = old.u = old.v = null;
            }
        }
    }

    Channel knownChannel(Map<String, String> q) throws HttpError {
        Channel c = channel(need(q, "channel"), false);
        if (c == null) throw new HttpError(410, "unknown member");
        return c;
    }

    String poll(Map<String, String> q) throws HttpError {
        Channel c = knownChannel(q);
        String id = need(q, "member");
        long wait = q.containsKey("wait") ? num(q, "wait") : 1000;
        wait = Math.max(0, Math.min(5000, wait));
        synchronized (c) {
            Member m = c.members.get(id);
            if (m == null) m = c.kicked.get(id);
            if (m == null) throw new HttpError(410, "unknown member " + id);
            long deadline = System.currentTimeMillis() + wait;
            m.lastSeen = System.currentTimeMillis();
            m.polling++;
            try {
                while (m.queue.isEmpty() && !stopped && c.members.get(id) == m) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    try {
                        c.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } finally {
                m.polling--;
                m.lastSeen = System.currentTimeMillis();
            }
            if (c.members.get(id) != m) {
                if (c.kicked.remove(id) == null) throw new HttpError(410, "member gone " + id);
            }
            StringBuilder sb = new StringBuilder();
            while (!m.queue.isEmpty()) sep(sb).append(m.queue.removeFirst().json);
            return "{\"count\":" + c.members.size() + ",\"events\":[" + sb + "]}";
        }
    }

    String send(Map<String, String> q, byte[] body) throws HttpError {
        Channel c = knownChannel(q);
        String id = need(q, "member"), type = opt(q, "type", "");
        String mid = str(id);
        if (type.equals("mic") || type.equals("cam")) {
            String on = opt(q, "on", "");
            if (!on.equals("true") && !on.equals("false")) throw new HttpError(400, "on must be true or false");
            boolean b = on.equals("true");
            synchronized (c) {
                long now = System.currentTimeMillis(); // taken under the lock: the timeline stays in time order
                Member m = member(c, id, now);
                if (type.equals("mic")) m.mic = b; else m.cam = b;
                broadcastEvent(c, m, new Event("{\"type\":\"" + type + "\",\"member\":" + mid + ",\"on\":" + b
                        + ",\"time\":" + now + "}", false));
                record(c, new Entry(now, type, m, b, 0, 0, null));
                c.notifyAll();
            }
        } else if (type.equals("frame")) {
            int w = (int) num(q, "width"), h = (int) num(q, "height");
            if (w <= 0 || h <= 0 || w > 8192 || h > 8192) throw new HttpError(400, "bad width/height");
            int ys = w * h, cs = ((w + 1) / 2) * ((h + 1) / 2);
            if (body.length != ys + 2 * cs) throw new HttpError(400, "frame body must be " + (ys + 2 * cs) + " bytes");
            Base64.Encoder enc = Base64.getEncoder();
            String y = enc.encodeToString(Arrays.copyOfRange(body, 0, ys));
            String u = enc.encodeToString(Arrays.copyOfRange(body, ys, ys + cs));
            String v = enc.encodeToString(Arrays.copyOfRange(body, ys + cs, ys + 2 * cs));
            synchronized (c) {
                long now = System.currentTimeMillis();
                Member m = member(c, id, now);
                Entry fe = new Entry(now, "frame", m, false, w, h, null);
                fe.y = y;
                fe.u = u;
                fe.v = v;
                String json = "{\"type\":\"frame\",\"member\":" + mid + ",\"width\":" + w + ",\"height\":" + h
                        + ",\"y\":\"" + y + "\",\"u\":\"" + u + "\",\"v\":\"" + v + "\",\"time\":" + now + "}";
                broadcastEvent(c, m, new Event(json, true));
                record(c, fe);
                c.notifyAll();
            }
        } else if (type.equals("audio")) {
            String pcm = Base64.getEncoder().encodeToString(body);
            synchronized (c) {
                long now = System.currentTimeMillis();
                Member m = member(c, id, now);
                broadcastEvent(c, m, new Event("{\"type\":\"audio\",\"member\":" + mid + ",\"pcm\":\"" + pcm
                        + "\",\"time\":" + now + "}", true));
                c.notifyAll();
            }
        } else if (type.equals("broadcast")) {
            String text = new String(body, StandardCharsets.UTF_8);
            synchronized (c) {
                long now = System.currentTimeMillis();
                Member m = member(c, id, now);
                broadcastEvent(c, null, new Event("{\"type\":\"broadcast\",\"member\":" + mid + ",\"data\":" + str(text)
                        + ",\"time\":" + now + "}", false));
                record(c, new Entry(now, "broadcast", m, false, 0, 0, text));
                c.notifyAll();
            }
        } else {
            throw new HttpError(400, "bad type " + type);
        }
        return "{\"ok\":true}";
    }

    /** A present member (caller holds the lock); touching it counts as activity. */
    static Member member(Channel c, String id, long now) throws HttpError {
        Member m = c.members.get(id);
        if (m == null) throw new HttpError(410, "unknown member " + id);
        m.lastSeen = now;
        return m;
    }

    String leave(Map<String, String> q) throws HttpError {
        Channel c = knownChannel(q);
        String id = need(q, "member");
        synchronized (c) {
            long now = System.currentTimeMillis();
            removeMember(c, member(c, id, now), now);
        }
        return "{\"ok\":true}";
    }

    void reap() {
        long now = System.currentTimeMillis();
        for (Channel c : channels.values()) {
            synchronized (c) {
                for (Member m : new ArrayList<Member>(c.members.values())) {
                    if (m.polling == 0 && now - m.lastSeen > DROP_MS) removeMember(c, m, now);
                }
                for (Iterator<Member> it = c.kicked.values().iterator(); it.hasNext(); ) {
                    Member m = it.next();
                    if (m.polling == 0 && now - m.lastSeen > DROP_MS) it.remove();
                }
            }
        }
    }

    // ---------------------------------------------------------------- recording + playback

    String generate(Map<String, String> q) throws HttpError {
        String name = need(q, "channel");
        long s = num(q, "start"), e = num(q, "end");
        if (e <= s) throw new HttpError(400, "end must be after start");
        Channel c = channel(name, false);
        if (c == null) throw new HttpError(404, "unknown channel " + name);
        List<Entry> tl;
        synchronized (c) {
            tl = new ArrayList<Entry>(c.timeline);
        }
        String id = "r" + recordSeq.incrementAndGet();
        records.put(id, new Record(id, name, s, e - s, dat(tl, s, e).getBytes(StandardCharsets.UTF_8)));
        return "{\"code\":0,\"recordId\":" + str(id) + "}";
    }

    /** Cuts [s,e] out of a timeline: the state at s (members present, cameras on), then everything in range. */
    static String dat(List<Entry> tl, long s, long e) {
        Map<Member, Boolean> present = new LinkedHashMap<Member, Boolean>(); // member -> cam on
        for (Entry x : tl) {
            if (x.time >= s) continue; // timeline is in insertion order; continue (not break) survives clock steps
            if (x.type.equals("online")) present.put(x.m, Boolean.FALSE);
            else if (x.type.equals("offline")) present.remove(x.m);
            else if (x.type.equals("cam") && present.containsKey(x.m)) present.put(x.m, x.on);
        }
        Map<String, String> users = new LinkedHashMap<String, String>();
        for (Member m : present.keySet()) users.put(m.uid, m.id);
        StringBuilder ev = new StringBuilder(), cu = new StringBuilder(), me = new StringBuilder();
        for (Map.Entry<Member, Boolean> p : present.entrySet()) {
            if (p.getValue()) {
                sep(me).append("{\"type\":\"cam\",\"recordTime\":").append(s).append(",\"member\":")
                        .append(str(p.getKey().id)).append(",\"on\":true}");
            }
        }
        for (Entry x : tl) {
            if (x.time < s || x.time > e) continue;
            String mid = str(x.m.id);
            if (x.type.equals("online")) {
                users.put(x.m.uid, x.m.id);
                sep(ev).append("{\"type\":\"clientOnline\",\"recordTime\":").append(x.time).append(",\"arguments\":[{\"uid\":")
                        .append(mid).append(",\"apiUid\":").append(str(x.m.uid)).append(",\"nickname\":")
                        .append(str(x.m.nickname)).append("}]}");
            } else if (x.type.equals("offline")) {
                sep(ev).append("{\"type\":\"clientOffline\",\"recordTime\":").append(x.time).append(",\"arguments\":[")
                        .append(mid).append("]}");
            } else if (x.type.equals("broadcast")) {
                // The SDK sends JSON text: embed it raw. Anything that plainly is not an object/array goes in
                // as a string so the dat stays valid JSON (the server does not parse JSON).
                String t = x.text.trim();
                boolean json = (t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"));
                sep(cu).append("{\"type\":\"clientBroadcast\",\"recordTime\":").append(x.time).append(",\"arguments\":[")
                        .append(mid).append(',').append(json ? t : str(x.text)).append("]}");
            } else if (x.type.equals("mic") || x.type.equals("cam")) {
                sep(me).append("{\"type\":\"").append(x.type).append("\",\"recordTime\":").append(x.time)
                        .append(",\"member\":").append(mid).append(",\"on\":").append(x.on).append('}');
            } else if (x.type.equals("frame")) {
                String y = x.y, u = x.u, v = x.v;
                if (y == null || u == null || v == null) continue; // forgotten under memory pressure
                sep(me).append("{\"type\":\"frame\",\"recordTime\":").append(x.time).append(",\"member\":").append(mid)
                        .append(",\"width\":").append(x.w).append(",\"height\":").append(x.h).append(",\"y\":\"")
                        .append(y).append("\",\"u\":\"").append(u).append("\",\"v\":\"").append(v).append("\"}");
            }
        }
        StringBuilder ul = new StringBuilder();
        for (Map.Entry<String, String> u : users.entrySet()) {
            sep(ul).append(str(u.getKey())).append(':').append(str(u.getValue()));
        }
        return "{\"start\":" + s + ",\"duration\":" + (e - s) + ",\"userList\":{" + ul + "},\"events\":[" + ev
                + "],\"customEvents\":[" + cu + "],\"media\":[" + me + "]}";
    }

    static StringBuilder sep(StringBuilder sb) {
        if (sb.length() > 0) sb.append(',');
        return sb;
    }

    String playbackAuth(Map<String, String> q) throws HttpError {
        String id = need(q, "recordId");
        Record r = records.get(id);
        if (r == null) throw new HttpError(404, "unknown record " + id);
        return "{\"code\":0,\"data\":{\"recordId\":" + str(r.id) + ",\"playback\":{\"convertStatus\":\"SUCCESS\",\"channel\":"
                + str(r.channel) + ",\"start\":" + r.start + ",\"duration\":" + r.duration + "}}}";
    }

    // ---------------------------------------------------------------- JSON writing

    /** A JSON string literal: quotes, backslashes and control characters escaped; non-ASCII stays as UTF-8. */
    static String str(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
