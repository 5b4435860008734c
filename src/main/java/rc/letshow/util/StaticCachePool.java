/*
 * Pools reusable objects in a circular doubly linked list around the sentinel mSnakeVoid. free
 * appends a held object at the tail, reusing an empty node from the head when there is one. alloc
 * takes the tail's object and moves the emptied node to the head, or calls newAlloc when the pool
 * holds nothing. Filled nodes thus stay on the tail side and empty ones on the head side, which is
 * why each method checks only one end.
 */
package rc.letshow.util;

public abstract class StaticCachePool<T> {
    private static class SnakeBody<DATA> {
        public DATA data;
        public SnakeBody<DATA> prev;
        public SnakeBody<DATA> next;
    }

    private static final String TAG = "StaticCachePool";

    private int mSize;
    /**
     * Counts newAlloc calls since the last gc, while mSize counts the objects currently held in
     * the pool.
     */
    private int mAllocSize;

    private Object mLock = new Object();
    private SnakeBody<T> mSnakeVoid = new SnakeBody<T>();

    protected StaticCachePool() {
        mSnakeVoid.prev = mSnakeVoid.next = mSnakeVoid;
        mSize = 0;
    }

    /**
     * Freeing the same object twice stores it twice, so alloc can hand it out twice.
     */
    public void free(T t) {
        if(t == null){
            return;
        }

        synchronized (mLock) {
            SnakeBody<T> body;
            if (mSnakeVoid.next != mSnakeVoid
                    && mSnakeVoid.next.data == null) {
                body = mSnakeVoid.next;
                mSnakeVoid.next = body.next;
                body.next.prev = mSnakeVoid;

            } else {
                body = new SnakeBody<T>();
            }

            body.data = t;
            body.next = mSnakeVoid;
            body.prev = mSnakeVoid.prev;
            mSnakeVoid.prev.next = body;
            mSnakeVoid.prev = body;

            mSize++;
        }
    }
    public T alloc() {
        synchronized (mLock) {
            if (mSnakeVoid.prev != mSnakeVoid
                    && mSnakeVoid.prev.data != null) {
                SnakeBody<T> body = mSnakeVoid.prev;

                T t = body.data;
                body.data = null;

                body.prev.next = mSnakeVoid;
                mSnakeVoid.prev = body.prev;

                body.next = mSnakeVoid.next;
                body.prev = mSnakeVoid;

                mSnakeVoid.next.prev = body;
                mSnakeVoid.next = body;

                mSize--;

                return t;
            }
            mAllocSize++;
        }
        // Called outside the lock, so creating a new object in a subclass does not block other
        // threads using the pool.
        return newAlloc();
    }

    /**
     * Empties the pool from the tail: each held object goes to delete, every node is unlinked, and
     * both counters are reset.
     */
    public void gc() {
        synchronized (mLock) {
            while (mSnakeVoid.prev != mSnakeVoid) {
                SnakeBody<T> body = mSnakeVoid.prev;
                if (body.data != null) {
                    delete(body.data);
                    body.data = null;
                }
                body.prev.next = mSnakeVoid;
                mSnakeVoid.prev = body.prev;
                body.next = null;
                body.prev = null;
            }
            mSize = 0;
            mAllocSize = 0;
        }
    }

    protected void delete(T t) {
    }

    public int getSize() {
        synchronized (mLock) {
            return mSize;
        }
    }

    public int getAllocSize(){
        synchronized (mLock) {
            return mAllocSize;
        }
    }

    abstract protected T newAlloc();
}
