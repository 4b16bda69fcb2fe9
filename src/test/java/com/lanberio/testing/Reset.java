package com.lanberio.testing;

import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.paassdk.live.DbyEngine;
import com.lanberio.paassdk.playback.DbyPlaybackEngine;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static singletons between tests: a test leaves its engine's channel
 * and clears them, so the next test starts as a fresh process would.
 */
public final class Reset {
    public static void all() throws Exception {
        DbyEngine live = (DbyEngine) take(DbyEngine.class, "mInstance");
        if (live != null) {
            live.leaveChannel();
            live.destory();
        }
        DbyPlaybackEngine playback = (DbyPlaybackEngine) take(DbyPlaybackEngine.class, "mInstance");
        if (playback != null) {
            playback.leaveChannel();
            playback.destory();
        }
        take(SharePreUtils.class, "instance");
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static Object take(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        Object value = f.get(null);
        f.set(null, null);
        return value;
    }
}
