/*
 * Shows queued items one after another, each for its own delay, through a Handler on the creating
 * thread's looper. put and putAtFront enqueue an item and start the cycle when nothing is showing.
 * triggerNext pops items until the listener accepts one, makes it current and schedules its end.
 * When the delay expires, the runnable reports the end and moves to the next item, and it calls
 * onTriggerStop once none is accepted. With no listener set, triggerNext starts nothing, so items
 * wait in the queue.
 */
package rc.letshow.util;

import android.os.Handler;
import android.support.v4.util.Pair;

import java.util.Iterator;
import java.util.LinkedList;

public class TimerQueueHandler<T> {

    private T mCurrentData = null;
    private long mDefaultTimeMs;
    private LinkedList<Pair<T, Long>> mDataList;
    private Handler mHandler;
    private TimerTriggerEventListener<T> mOnTimerTriggerListener;

    /**
     * True from the first accepted item until the queue runs dry. While it is set, new items only
     * wait in the queue.
     */
    private boolean isShowing = false;

    public TimerQueueHandler(long defaultTimeMs) {
        mDefaultTimeMs = defaultTimeMs;
        mDataList = new LinkedList<Pair<T, Long>>();
        mHandler = new Handler();
    }

    public void setTimerTriggerEventListener(TimerTriggerEventListener<T> listener) {
        mOnTimerTriggerListener = listener;
    }

    public void put(T data) {
        put(data, mDefaultTimeMs);
    }

    public void put(T data, long delayTimeMs) {
        Pair item = new Pair(data, delayTimeMs);
        mDataList.addLast(item);

        if(!isShowing) {
            triggerNext();
        }
    }

    /**
     * Items rejected by onTriggerDataBegin are dropped, not put back. onTriggerStart fires only
     * when moving from idle, not for each item. Returns false when there is no listener or no item
     * is accepted.
     */
    private boolean triggerNext() {
        if(mOnTimerTriggerListener != null) {
            Pair item;
            while (true) {
                item = mDataList.pollFirst();
                if(item == null) {
                    return false;
                }
                if(mOnTimerTriggerListener.onTriggerDataBegin((T) item.first, (Long) item.second)) {
                    break;
                }
            }

            if(!isShowing) {
                mOnTimerTriggerListener.onTriggerStart();
            }

            mCurrentData = (T) item.first;
            isShowing = true;
            mHandler.postDelayed(mHideRunnable, (Long) item.second);
            return true;
        }
        return false;
    }

    /**
     * Places the item next in line. An item already showing keeps its full delay.
     */
    public void putAtFront(T data, long delayTimeMs) {
        Pair item = new Pair(data, delayTimeMs);
        mDataList.addFirst(item);

        if(!isShowing) {
            triggerNext();
        }
    }

    /**
     * Removes only the first queued match by equals. The item currently showing has already left
     * the queue, so this cannot remove it.
     */
    public boolean remove(T data) {

        if(data != null) {
            Iterator<Pair<T, Long>> iterator = mDataList.iterator();
            while (iterator.hasNext()) {
                if (data.equals(iterator.next().first)) {
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public int indexOf(T t) {
        if(t != null) {
            for(int i = 0; i < mDataList.size(); i++) {
                if(t.equals(mDataList.get(i).first)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The index counts queued items only. An index out of range throws from LinkedList.remove.
     */
    public T remove(int index) {
        Pair<T, Long> remove = mDataList.remove(index);
        return remove != null ? remove.first : null;
    }

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(mCurrentData != null) {
                if(mOnTimerTriggerListener != null) {
                    mOnTimerTriggerListener.onTriggerDataEnd(mCurrentData);
                }
                mCurrentData = null;
            }

            // Chains straight into the next item, and the cycle stops only when no item is
            // accepted.
            if(!triggerNext()) {
                isShowing = false;

                if(mOnTimerTriggerListener != null) {
                    mOnTimerTriggerListener.onTriggerStop();
                }
            }
        }
    };

    /**
     * Empties the queue and cancels the pending end callback, so onTriggerDataEnd and
     * onTriggerStop are not called for the item showing now.
     */
    public void release() {
        mDataList.clear();
        mHandler.removeCallbacks(mHideRunnable);
    }

    public interface TimerTriggerEventListener<DATA> {
        boolean onTriggerDataBegin(DATA data, long delayTime);
        void onTriggerDataEnd(DATA data);
        void onTriggerStart();
        void onTriggerStop();
    }
}
