/*
 * Acts as a channel member over the test server's relay HTTP API. The constructor joins and keeps
 * the member id that the server returns, and every later send, leave and poll names that id. await
 * long-polls the relay and buffers events, so ones that do not match stay for a later call. call
 * is the plain HTTP helper, which tests also use directly.
 */
package com.lanberio.testing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A second channel member driven from a test over the relay's HTTP endpoints, as curl would.
 */
public class RelayPeer {
    public final String channel;
    public final String uid;
    public String member;
    public final List<JSONObject> events = new ArrayList<>();

    public RelayPeer(String channel, String uid) throws Exception {
        this.channel = channel;
        this.uid = uid;
        member = new JSONObject(call("POST", "/relay/join?channel=" + channel + "&uid=" + uid + "&nickname=" + uid, null)).getString("member");
    }

    public void send(String typeAndParams, byte[] body) throws Exception {
        // typeAndParams is pasted after type= unencoded, so "mic&on=true" sends type mic plus an
        // on parameter.
        call("POST", "/relay/send?channel=" + channel + "&member=" + member + "&type=" + typeAndParams, body);
    }

    public void broadcast(String text) throws Exception {
        send("broadcast", new JSONObject().put("t", "channel").put("d", text).put("r", true).toString().getBytes("UTF-8"));
    }

    public void leave() throws Exception {
        call("POST", "/relay/leave?channel=" + channel + "&member=" + member, null);
    }

    /** Polls until an event of the type (and, when given, carrying the text) arrives. */
    public JSONObject await(String type, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (JSONObject e : events) {
                // A match is removed from the buffer, so a second await does not return the same
                // event.
                if (type.equals(e.optString("type")) && (text == null || e.toString().contains(text))) {
                    events.remove(e);
                    return e;
                }
            }
            // Each pass asks the relay to hold the poll with wait=300 and appends what it returns;
            // the deadline is checked only between passes.
            JSONArray arr = new JSONObject(call("GET", "/relay/poll?channel=" + channel + "&member=" + member + "&wait=300", null)).getJSONArray("events");
            for (int i = 0; i < arr.length(); i++) {
                events.add(arr.getJSONObject(i));
            }
        }
        throw new AssertionError("no " + type + " event " + (text == null ? "" : text) + " for " + uid + " in " + events);
    }

    public static String call(String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
        c.setRequestMethod(method);
        // A POST always gets a body, empty when none is given.
        if (body != null || "POST".equals(method)) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body == null ? new byte[0] : body);
            out.close();
        }
        int code = c.getResponseCode();
        // Statuses of 400 and up read the error stream, which can be null; the body is drained
        // before the IOException is thrown.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (in != null && (n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        if (code >= 400) {
            throw new java.io.IOException("HTTP " + code + " " + path);
        }
        return bytes.toString("UTF-8");
    }

    public static String enc(String s) throws Exception {
        // Form-encodes text in UTF-8; for example, a space becomes "+".
        return URLEncoder.encode(s, "UTF-8");
    }
}
