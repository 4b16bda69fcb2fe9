package com.lanberio.paassdk.queue;

import android.os.Handler;

import com.lanberio.paassdk.queue.impl.InvokingPipeline;

/**
 * A queue that runs actions one at a time on its own thread.
 */
public interface IDBPipeline {

    void queueEvent(InvokingPipeline.Action runnable);

    // Runs after delay ms.
    void queueEvent(InvokingPipeline.Action runnable, int delay);

    // Jumps ahead of pending actions.
    void queueEvent(InvokingPipeline.Action runnable, boolean first);

    // Tagged with what, so removeMessageByWhat can drop it.
    void queueEvent(int what, InvokingPipeline.Action runnable);

    void removeMessageByWhat(int what);

    void quit();

    Handler getHandler();

    // Blocks the pipeline thread until wake().
    void lock();

    void wake();
}
