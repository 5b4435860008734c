/*
 * Recycles objects of varying sizes: free() files an object under its size in an ascending list,
 * and alloc() returns the smallest stored object at least that large. When none fits, alloc()
 * calls the subclass's newAlloc outside the lock. List nodes are reused through one
 * StaticCachePool shared by all instances, and syncLock guards the list and both counters.
 */
package com.obtalin.video;

import rc.letshow.util.StaticCachePool;

public abstract class DynamicCachePool<T> {

    private static class Block {

        public Object data;
        public int size;
        public Block next;
    };

    private static StaticCachePool<Block> mCachePool = new StaticCachePool<Block>() {
        @Override
        protected Block newAlloc() {
            return new Block();
        }

    };

    /**
     * Sentinel of a circular list; an empty list is the sentinel pointing to itself, which is
     * where every walk stops.
     */
    private transient Block voidLink;
    private int mSize;
    private int mAllocSize;
    private Object syncLock = new Object();

    public DynamicCachePool() {
        mSize = 0;
        mAllocSize = 0;
        voidLink = new Block();
        voidLink.next = voidLink;
    }

    protected abstract T newAlloc(int size);
    protected void delete(T data, int size) {
    }

    public void free(T data, int size) {
        Block l = mCachePool.alloc();
        l.data = data;
        l.size = size;
        synchronized (syncLock) {
            // keep the list sorted by ascending size
            Block link = voidLink;
            while (true) {
                // Inserts before the first node of equal or larger size, e.g. freeing 8 into 4, 8
                // gives 4, 8, 8.
                if (link.next == voidLink || link.next.size >= size) {
                    break;
                }
                link = link.next;
            }
            l.next = link.next;
            link.next = l;
            mSize++;
        }
    }

    public T alloc(int size) {
        synchronized (syncLock) {
            Block link = voidLink;
            while (link.next != voidLink) {
                // Because the list is sorted, the first fit is the smallest: with 4 and 8 stored,
                // alloc(6) returns the 8 and alloc(10) falls through to newAlloc.
                if (link.next.size >= size) {
                    Block l = link.next;
                    T data = (T) l.data;
                    l.data = null;
                    link.next = l.next;

                    mCachePool.free(l);

                    mSize --;
                    return data;
                }
                link = link.next;
            }
            // Counts requests the list could not satisfy.
            mAllocSize ++;
        }
        return newAlloc(size);
    }

    public int getSize() {
        synchronized (syncLock) {
            return mSize;
        }
    }

    public int getAllocSize() {
        synchronized (syncLock) {
            return mAllocSize;
        }
    }

    public void gc() {
        synchronized (syncLock) {
            Block link = voidLink;
            while (link.next != voidLink) {
                Block l = link.next;
                if (link.next.data != null) {
                    delete((T) link.next.data, link.next.size);
                    link.next.data = null;
                }
                link.next = l.next;

                mCachePool.free(l);
            }
            mSize = 0;
            mAllocSize = 0;
        }
    }
}
