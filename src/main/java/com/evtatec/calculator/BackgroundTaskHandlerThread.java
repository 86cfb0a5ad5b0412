/*
 * Runs Runnables one at a time on a dedicated looper thread through a Handler that is created in
 * start(), so start() must be called before any task can be queued. Tasks travel as Messages whose
 * what field marks them as generic, user or delayed, and onMessage() unwraps and runs each one.
 * Generic and user tasks are counted in mPendingCount, which isIdle() reads, while delayed tasks
 * are never counted. close() empties the queue of all three kinds and resets the count.
 */
package com.evtatec.calculator;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evtatec.calculator.util.StoppableHandlerThread;

public class BackgroundTaskHandlerThread extends StoppableHandlerThread {

    private static final String TAG = "BackgroundTaskHandlerThread";

    /**
     * Negative codes tag the three task kinds; onMessage ignores any message with another what
     * value.
     */
    private static final int GENERIC_ASYNC_MSG = -1;
    private static final int USER_ASYNC_MSG = -2;
    private static final int DELAYED_ASYNC_MSG = -3;

    /**
     * Counts generic and user tasks that were queued but have not finished; guarded by this
     * object's monitor.
     */
    private int mPendingCount;

    public interface Provider {
        BackgroundTaskHandlerThread getBackgroundTaskHandlerThread();
        boolean hasBackgroundTaskHandlerThread();
    }

    public BackgroundTaskHandlerThread() {
        super(TAG);
    }

    @Override
    public synchronized void start() {
        super.start();
        // The Handler can only be built after super.start(), because getLooper() needs the running
        // thread.
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };
    }

    public synchronized boolean isIdle() {
        // Reports idle whenever isReady() is false, even if the count is not zero.
        return !isReady() || mPendingCount == 0;
    }

    private void onMessage(Message msg) {
        if (msg.what == GENERIC_ASYNC_MSG || msg.what == USER_ASYNC_MSG || msg.what == DELAYED_ASYNC_MSG) {
            // Exceptions from a task are caught, logged and sent to Crashlytics, so one failing
            // task does not stop the tasks queued behind it.
            try {
                ((Runnable) msg.obj).run();
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error in background task", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                synchronized (this) {
                    if (msg.what != DELAYED_ASYNC_MSG) {
                        // The finally block decrements even when the task threw; the clamp keeps
                        // the count at 0 if close() reset it while this task was running (0 would
                        // otherwise become -1).
                        mPendingCount = Math.max(0, --mPendingCount);
                    }
                }
            }
        }
    }

    public void executeAsync(Runnable runnable) {
        executeAsync(runnable, false);
    }

    public void executeAsync(Runnable runnable, boolean force) {
        if (isReady()) {
            synchronized (this) {
                // a user task is dropped while another user task is still queued
                if (!force || !mHandler.hasMessages(USER_ASYNC_MSG)) {
                    // Forced calls become user tasks, so the check above only looks at other
                    // forced tasks, never at generic ones.
                    final int messageType = force ? USER_ASYNC_MSG : GENERIC_ASYNC_MSG;
                    // The count rises only when the Handler accepted the message.
                    if (mHandler.sendMessage(mHandler.obtainMessage(messageType, runnable))) {
                        ++mPendingCount;
                    }
                }
            }
        }
    }

    public void executeDelayed(Runnable runnable, int progressAnimationDelay) {
        if (isReady()) {
            // Delayed tasks stay out of mPendingCount, so isIdle() can be true while one is still
            // waiting.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(DELAYED_ASYNC_MSG, runnable),
                    progressAnimationDelay);
        }
    }

    public void cancelDelayedRunnable(Runnable runnable) {
        if (isReady()) {
            // Removal matches on the same Runnable object that was passed to executeDelayed.
            mHandler.removeMessages(DELAYED_ASYNC_MSG, runnable);
        }
    }

    public void close() {
        mHandler.removeMessages(GENERIC_ASYNC_MSG);
        mHandler.removeMessages(USER_ASYNC_MSG);
        mHandler.removeMessages(DELAYED_ASYNC_MSG);
        // The thread itself keeps running; only queued work and the count are cleared.
        mPendingCount = 0;
    }
}
