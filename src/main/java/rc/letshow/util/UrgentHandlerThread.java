/*
 * Runs a worker thread that starts as soon as it is built but handles nothing until startHandler
 * is called. After that it takes items from a CacheQueue, which other threads fill through
 * supplyData, and passes each one to the callback's onHandleData and then onFreeData. The caller
 * and the worker share only mState and mSyncLock, and every state change is followed by a notify.
 * Pausing frees queued items through onFreeData without handling them. Stopping frees any
 * leftovers, calls gc on the queue and fires onHandleEnd.
 */
package rc.letshow.util;

import rc.letshow.common.utils.LogUtil;

public class UrgentHandlerThread<DATA> extends Thread {
    private final static String TAG = "UrgentHandlerThread";

    private static final int STATE_UNINIT = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_STOPPED = 3;

    private CacheQueue<DATA> mCacheQueue;
    /**
     * STOPPED is terminal, because startHandler and stopHandler both refuse to leave it and
     * pauseHandler acts only from RUNNING.
     */
    private int mState = STATE_UNINIT;
    private OnUrgentHandler<DATA> mOnUrgentHandler;
    /**
     * This is an android.os.Process priority, applied inside run because setThreadPriority only
     * affects the calling thread.
     */
    private int mPriority;
    private Object mSyncLock = new Object();

    private int tid;

    public UrgentHandlerThread(String name, int priority) {
        super(name);
        mPriority = priority;
        mCacheQueue = new CacheQueue<>();

        mState = STATE_UNINIT;
        // The thread begins at once but blocks in run while the state is UNINIT, so a pauseHandler
        // call made before startHandler has no effect.
        start();
    }

    public void setOnUrgentHandler(OnUrgentHandler<DATA> onUrgentHandler) {
        mOnUrgentHandler = onUrgentHandler;
    }

    /**
     * This call also resumes from PAUSED; the notify wakes the worker whether it waits at startup,
     * in a pause, or on an empty queue.
     */
    public void startHandler() {
        if(mState != STATE_STOPPED) {
            mState = STATE_RUNNING;
            synchronized (mSyncLock) {
                mSyncLock.notify();
            }
        }
    }

    public void pauseHandler() {
        if(mState == STATE_RUNNING) {
            mState = STATE_PAUSED;
            synchronized (mSyncLock) {
                mSyncLock.notify();
            }
        }
    }

    /**
     * Null items are dropped, and so is any item supplied while the state is not RUNNING; such
     * items never reach onFreeData, so the caller still owns them.
     */
    public void supplyData(DATA data) {
        if(data != null && mState == STATE_RUNNING) {
            mCacheQueue.put(data);
            synchronized (mSyncLock) {
                mSyncLock.notify();
            }
        }
    }

    public void stopHandler() {
        if(mState != STATE_STOPPED) {
            mState = STATE_STOPPED;
            synchronized (mSyncLock) {
                mSyncLock.notify();
            }
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(mPriority);
        tid = android.os.Process.myTid();
        try {
            synchronized (mSyncLock) {
                // The loop guards against spurious wakeups; if stopHandler runs first, the main
                // loop is skipped and only cleanup runs.
                while(mState == STATE_UNINIT) {
                    mSyncLock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "begin");
        DATA data = null;

        while(mState != STATE_STOPPED) {
            if(mState == STATE_PAUSED) {
                // The item already held and everything queued are freed before the thread sleeps.
                clearBuffer(data);
                //下面的逻辑才是真正意义上的暂停
                try {
                    synchronized (mSyncLock) {
                        while(mState == STATE_PAUSED) {
                            mSyncLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                data = null;
            }

            try {
                synchronized (mSyncLock) {
                    // Checking the queue and waiting happen under the same lock that supplyData
                    // takes to notify, so an item put just after an empty check still wakes this
                    // wait.
                    while(mState == STATE_RUNNING && data == null) {
                        data = mCacheQueue.get();
                        if(data != null) break;
                        if(mState == STATE_RUNNING) {
                            mSyncLock.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A pause that arrives while waiting frees the item that was just fetched, and the
            // loop returns to the pause branch.
            if(mState == STATE_PAUSED) {
                clearBuffer(data);
                data = null;
                continue;
            }

            if(mState == STATE_STOPPED) {
                break;
            }

            // The queue drains without the lock until it is empty or the state changes; an item
            // taken after the change stays in data and is freed at the pause or at the end.
            while(mState == STATE_RUNNING && data != null) {
                OnUrgentHandler<DATA> onJavaEventHandler = mOnUrgentHandler;
                if(onJavaEventHandler != null) {
                    onJavaEventHandler.onHandleData(data);
                    mOnUrgentHandler.onFreeData(data);
                }
                data = mCacheQueue.get();
            }
        }

        LogUtil.d(TAG, "end");
        // Cleanup runs in this order: remaining items, then queue gc, then onHandleEnd, then the
        // handler reference is dropped.
        clearBuffer(data);
        mCacheQueue.gc();

        if(mOnUrgentHandler != null) {
            mOnUrgentHandler.onHandleEnd();
        }
        mOnUrgentHandler = null;
    }

    private void clearBuffer(DATA data) {
        // When no held item is given, clearing starts from the first queued one, so every queued
        // item reaches onFreeData.
        if(data == null) {
            data = mCacheQueue.get();
        }
        while(data != null) {
            OnUrgentHandler<DATA> onJavaEventHandler = mOnUrgentHandler;
            if(onJavaEventHandler != null) {
                onJavaEventHandler.onFreeData(data);
            }
            data = mCacheQueue.get();
        }
    }

    /**
     * onFreeData receives both handled and discarded items; onHandleEnd fires once, when run ends.
     */
    public interface OnUrgentHandler<T> {
        void onHandleData(T data);
        void onHandleEnd();
        void onFreeData(T data);
    }
}
