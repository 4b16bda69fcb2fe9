package com.lanberio.testing;

import android.os.Handler;

import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.paassdk.live.DbyEngine;
import com.lanberio.paassdk.playback.DbyPlaybackEngine;
import com.lanberio.paassdk.queue.impl.InvokingPipeline;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps the app's static singletons between tests: a test leaves its engine's channel
 * and clears them, so the next test starts as a fresh process would.
 */
public final class Reset {
    public static void all() throws Exception {
        DbyEngine live = (DbyEngine) take(DbyEngine.class, "mInstance");
        if (live != null) {
            live.leaveChannel();
            drain(live);
            live.destory();
        }
        DbyPlaybackEngine playback = (DbyPlaybackEngine) take(DbyPlaybackEngine.class, "mInstance");
        if (playback != null) {
            playback.leaveChannel();
            drain(playback);
            playback.destory();
        }
        take(SharePreUtils.class, "instance");
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Lets the engine's queue run the leave (and the native stop) before destory() quits it. */
    private static void drain(Object engine) throws Exception {
        Field f = engine.getClass().getDeclaredField("mInvokingPipeline");
        f.setAccessible(true);
        InvokingPipeline pipeline = (InvokingPipeline) f.get(engine);
        Handler handler = pipeline == null ? null : pipeline.getHandler();
        if (handler != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            latch.await(5, TimeUnit.SECONDS);
        }
    }

    private static Object take(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        Object value = f.get(null);
        f.set(null, null);
        return value;
    }
}
