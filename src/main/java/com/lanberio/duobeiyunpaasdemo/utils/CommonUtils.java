/*
 * Small helpers for the demo: CPU and memory readings are passed straight through to the SDK's
 * SystemUtils, and a millisecond count is formatted as a clock-style duration.
 */
package com.lanberio.duobeiyunpaasdemo.utils;

import android.content.Context;

import com.lanberio.paassdk.utils.SystemUtils;

import java.util.Locale;

public class CommonUtils {

    //cpu 使用率(%)
    public static float getCpuDataForO() {
        return SystemUtils.getCpuDataForO();
    }

    //内存占用(MB)
    public static float getMemoryData(Context context) {
        return SystemUtils.getMemoryData(context);
    }

    /**
     * A duration as "HH:mm:ss", e.g. 65000 gives "00:01:05". Hours are not wrapped at 24.
     */
    public static String long2TimeString(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        // The hours are taken off before dividing, e.g. 3725000 ms is 3725 s: 1 hour, then 125 s
        // left gives 2 minutes and 5 seconds.
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
