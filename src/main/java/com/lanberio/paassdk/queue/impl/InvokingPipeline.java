/*
 * Runs queued Action objects one at a time, in queue order, on a dedicated HandlerThread created
 * in the constructor. Every queueing method is a no-op once quit() has cleared isStart. The what
 * code lets a caller cancel pending actions as a group. lock() and wake() pause the thread: the
 * queued wait blocks every action queued after it until another thread calls wake().
 */
package com.lanberio.paassdk.queue.impl;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lanberio.paassdk.queue.IDBPipeline;

public class InvokingPipeline implements IDBPipeline {

    String name;

    private HandlerThread mHandlerThread;

    private Handler mHandler;

    /**
     * This is a separate monitor from the instance's own, so while a lock() action is waiting,
     * other threads can still enter the synchronized queueEvent methods.
     */
    private Object lock = new Object();

    private boolean isStart = false;

    public InvokingPipeline(String name) {
        this.name = name;

        mHandlerThread = new HandlerThread(name);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The what code is ignored here. Only msg.obj, the queued Action, is run.
                Action runnable = (Action) msg.obj;
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        isStart = true;
    }

    @Override
    public synchronized void queueEvent(Action runnable) {
        if (!isStart){
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(0, runnable));
    }

    @Override
    public synchronized void queueEvent(Action runnable, int delay) {
        if (!isStart){
            return;
        }
        // The delay is in milliseconds, measured from this call.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, runnable), delay);
    }

    @Override
    public synchronized void queueEvent(Action runnable, boolean first) {
        if (!isStart){
            return;
        }
        // Only first jumps ahead of all pending actions; otherwise it is a plain send.
        if (!first) {
            queueEvent(runnable);
            return;
        }
        // The action runs next, ahead of every action already pending, including earlier
        // front-queued ones.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(0, runnable));
    }

    /**
     * The other overloads all use what 0, so removeMessageByWhat(0) cancels every action they
     * still have pending.
     */
    @Override
    public synchronized void queueEvent(int what,Action runnable) {
        if (!isStart){
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(what, runnable));
    }

    @Override
    public synchronized void removeMessageByWhat(int what) {
        if (!isStart){
            return;
        }
        mHandler.removeMessages(what);
    }

    @Override
    public synchronized void quit() {
        // isStart is cleared first, so queueing calls that arrive after this return immediately.
        // Because the fields are then nulled, a second quit() returns at the null check.
        isStart = false;
        if (mHandlerThread == null || mHandler == null) {
            return;
        }
        mHandlerThread.interrupt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On API 18 and above, quitSafely still runs messages that are already due. quit()
            // drops them.
            mHandlerThread.quitSafely();
        } else {
            mHandlerThread.quit();
        }

        mHandlerThread = null;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    // Blocks the pipeline thread until wake() is called.
    @Override
    public void lock() {
        // If wake() runs before this action starts waiting, the notify reaches no waiter, and the
        // thread then waits for the next wake().
        queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * A unit of work run on the pipeline thread, with no arguments and no result.
     */
    public interface Action {
        void run();
    }


}
