/*
 * Keeps the app key and partner in static fields and builds request URLs against a server base
 * that is re-read from a system property on every call. getAuthInfo, downloadDatFile and
 * getPlaybackAuthinfo use OkhttpUtils' blocking GET, so they hold up the calling thread for up to
 * the client timeouts. Every query value goes through encode, which turns null into an empty
 * value. Failures come back as null, or as a partial JSON string in getAPPInfo, with the cause
 * logged. checkChannel and checkEmoji only inspect their input text.
 */
package com.lanberio.paassdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanberio.paassdk.utils.log.DBYLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

/**
 * Shared settings and the HTTP calls made before joining a channel or a playback.
 */
public class DbyEngineConstant {

    public static String appkey;

    public static String partner;

    /**
     * Base URL of the server, read from the "dby.server" system property on every call.
     */
    public static String server() {
        // Setting the property affects later calls here, but DBConstant's mirror list has already
        // copied the value it held when that class loaded.
        return System.getProperty("dby.server", "http://paas-server.example");
    }

    /**
     * Letters and digits only; null or empty is rejected.
     */
    public static boolean checkChannel(String channel) {
        if (channel == null || channel.isEmpty()) {
            return false;
        }
        // The pattern is anchored at both ends, so "Room1" passes while "room_1" fails on the
        // underscore.
        return channel.matches("^[A-Za-z0-9]+$");
    }

    /**
     * True when any code point is an emoji, a pictograph, a variation selector or a regional flag
     * letter.
     */
    public static boolean checkEmoji(String text) {
        if (text == null) {
            return false;
        }
        int i = 0;
        while (i < text.length()) {
            // The loop steps by code point, so a character outside the BMP is tested whole:
            // U+1F600 takes two chars, and charCount returns 2 to move past both.
            int cp = text.codePointAt(i);
            if ((cp >= 0x1F000 && cp <= 0x1FAFF)
                    || (cp >= 0x2600 && cp <= 0x27BF)
                    || (cp >= 0x2B00 && cp <= 0x2BFF)
                    || cp == 0xFE0F
                    || (cp >= 0x1F1E6 && cp <= 0x1F1FF)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    public static String generateAuthInfoUrl(String appkey, String partner, String channel, String uid, String nickname, String role) {
        // Each value is URL-encoded, so a nickname "a b" is sent as "a+b" and a null role as an
        // empty "role=".
        return server() + "/auth?appkey=" + encode(appkey)
                + "&partner=" + encode(partner)
                + "&channel=" + encode(channel)
                + "&uid=" + encode(uid)
                + "&nickname=" + encode(nickname)
                + "&role=" + encode(role);
    }

    /**
     * Body of a successful GET, or null on any failure.
     */
    public static String getAuthInfo(String url) {
        return OkhttpUtils.getInstance().getSyn(url);
    }

    /**
     * {"packageName":..,"versionName":..,"versionCode":..}; fields that cannot be read are left
     * out.
     */
    public static String getAPPInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            String packageName = context.getPackageName();
            info.put("packageName", packageName);
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo p = pm.getPackageInfo(packageName, 0);
                info.put("versionName", p.versionName == null ? "" : p.versionName);
                // An exception from getPackageInfo skips both version fields but keeps
                // packageName, which was put before the call.
                info.put("versionCode", p.versionCode);
            }
        } catch (Exception e) {
            DBYLog.e("getAPPInfo has exception=" + e.getMessage());
        }
        return info.toString();
    }

    /**
     * Saves mirrorUrl/recordId/recordId.dat as dir/recordId.dat and returns its path, or null.
     */
    public static String downloadDatFile(String mirrorUrl, String dir, String recordId) {
        if (mirrorUrl == null || dir == null || recordId == null) {
            return null;
        }
        // Mirror ".../mirror1" with recordId "r1" gives ".../mirror1/r1/r1.dat", saved as
        // dir/r1.dat.
        String url = mirrorUrl + "/" + recordId + "/" + recordId + ".dat";
        String content = OkhttpUtils.getInstance().getSyn(url);
        if (content == null) {
            DBYLog.e("downloadDatFile no content from " + url);
            return null;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            // If the directory cannot be created, the FileOutputStream below throws and the catch
            // returns null.
            dirFile.mkdirs();
        }
        File datFile = new File(dirFile, recordId + ".dat");
        // FileOutputStream truncates an existing file; try-with-resources closes the writer on
        // both success and failure.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(datFile), "UTF-8")) {
            out.write(content);
            out.flush();
            return datFile.getAbsolutePath();
        } catch (Exception e) {
            DBYLog.e("downloadDatFile has exception=" + e.getMessage());
            return null;
        }
    }

    public static String getPlaybackAuthinfo(String recordId) {
        if (recordId == null) {
            return null;
        }
        return getAuthInfo(server() + "/playback/auth?recordId=" + encode(recordId));
    }

    /**
     * Null becomes an empty value; the UTF-8 fallback returns the raw text only if the charset is
     * unsupported.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
