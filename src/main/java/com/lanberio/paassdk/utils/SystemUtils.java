package com.lanberio.paassdk.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * CPU and memory figures for this process, read from /proc/self.
 */
public class SystemUtils {

    /**
     * Clock ticks per second assumed for /proc/self/stat.
     */
    private static final float CLOCK_TICKS = 100f;

    private static long lastCpuTicks = -1;
    private static long lastSampleTime = 0; // System.nanoTime()

    /**
     * CPU % used by this process since the previous call; the first call only takes a sample and
     * returns 0.
     */
    public static synchronized float getCpuDataForO() {
        List<String> lines = readLines("/proc/self/stat");
        if (lines.isEmpty()) {
            return 0f;
        }
        long ticks;
        try {
            String stat = lines.get(0);
            // The name in brackets may hold spaces, so fields are counted after the last ')'.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split("\\s+");
            // fields[0] is field 3 (state): utime is field 14, stime field 15.
            ticks = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (Exception e) {
            return 0f;
        }
        // nanoTime: real wall time even where SystemClock is faked (Robolectric).
        long now = System.nanoTime();
        float usage = 0f;
        if (lastCpuTicks >= 0 && now - lastSampleTime > 0) {
            float cpuSeconds = (ticks - lastCpuTicks) / CLOCK_TICKS;
            float wallSeconds = (now - lastSampleTime) / 1000000000f;
            usage = cpuSeconds / wallSeconds * 100f;
            if (usage < 0f) {
                usage = 0f;
            }
        }
        lastCpuTicks = ticks;
        lastSampleTime = now;
        return usage;
    }

    /**
     * Resident memory of this process in MB (VmRSS), 0 on failure.
     */
    public static float getMemoryData(Context context) {
        for (String line : readLines("/proc/self/status")) {
            if (line.startsWith("VmRSS:")) {
                try {
                    String[] parts = line.substring("VmRSS:".length()).trim().split("\\s+");
                    return Long.parseLong(parts[0]) / 1024f;
                } catch (Exception e) {
                    return 0f;
                }
            }
        }
        return 0f;
    }

    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            // not readable here
        }
        return lines;
    }
}
