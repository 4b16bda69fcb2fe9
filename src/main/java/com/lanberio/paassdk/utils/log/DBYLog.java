package com.lanberio.paassdk.utils.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, through FileLog, to the daily file in the directory given to init.
 */
public class DBYLog {

    private static final String DEFAULT_TAG = "DBYLog";

    public static void init(String dir) {
        FileLog.getInstance().setLogFileDir(dir);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        printFile('I', tag, msg);
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        printFile('D', tag, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        printFile('E', tag, msg);
    }

    /**
     * Line format: "yyyy-MM-dd HH:mm:ss.SSS L/tag: msg".
     */
    private static void printFile(char level, String tag, String msg) {
        // SimpleDateFormat is not thread safe, so each line gets its own.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileLog.getInstance().printFile(time + " " + level + "/" + tag + ": " + msg);
    }
}
