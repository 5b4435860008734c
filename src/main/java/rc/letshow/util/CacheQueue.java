/*
 * Implements a FIFO queue as a circular doubly linked list around a sentinel node, with every list
 * change made under one lock. Nodes come from a static pool shared by all CacheQueue instances.
 * get unlinks from the head and returns the node to the pool, and put appends at the tail. gc
 * empties the list from the tail, passing each item to the overridable delete hook.
 */
package rc.letshow.util;

/***
 * 缓存队列
 */
public class CacheQueue<T> {
	private static final String TAG="CacheQueue";
	/**
	 * Shared by every queue whatever its T, since nodes hold plain Object data.
	 */
	private static StaticCachePool<SnakeBody> mCachePool = new StaticCachePool<SnakeBody>() {
		@Override
		protected SnakeBody newAlloc() {
			return new SnakeBody();
		}
	};
	private transient SnakeBody mSnakeVoid; // SnakeQueue Header Node
	private transient int mSize;
	private Object mLock = new Object(); // threading safed lock

	/**
	 * 构造Queue
	 */
	public CacheQueue() {
		mSnakeVoid = mCachePool.alloc();
		// A sentinel linked to itself means empty. Every emptiness test compares against it.
		mSnakeVoid.next = mSnakeVoid;
		mSnakeVoid.prev = mSnakeVoid;
		mSize=0;
	}

	public T get() {
		synchronized (mLock) {
			T ret = null;
			// Returns null when empty. Because put ignores null, a null result always means the
			// queue was empty.
			if (mSnakeVoid.next != mSnakeVoid) {
				SnakeBody temp = mSnakeVoid.next;
				ret = (T) temp.data;
				mSnakeVoid.next = temp.next;
				temp.next.prev = mSnakeVoid;
				temp.next = null;
				temp.prev = null;
				temp.data = null;
				mCachePool.free(temp);
				mSize--;
			}
			return ret;
		}
	}

	public void put(T body) {
		if (body == null)
			return ;
		synchronized (mLock) {
			SnakeBody node = mCachePool.alloc();
			node.data = body;
			node.next = mSnakeVoid;
			node.prev = mSnakeVoid.prev;
			// append at the tail, works for an empty queue too
			mSnakeVoid.prev.next = node;
			mSnakeVoid.prev = node;
			mSize++;
		}
	}

	public void gc() {
		synchronized (mLock) {
			while (mSnakeVoid.prev != mSnakeVoid)  {
				SnakeBody node = mSnakeVoid.prev;
				if (node.data != null) {
					delete((T) node.data); // call back for delete
					node.data = null;
				}
				node.prev.next = mSnakeVoid;
				mSnakeVoid.prev = node.prev;
			}
			mSize=0;
		}
	}
	
	public int getSize() {
		synchronized (mLock) {
			return mSize;
		}
	}
	
	/**
	 * Hook for subclasses to release items dropped by gc. The default does nothing.
	 */
	protected void delete(T vo) {

	}

	private static class SnakeBody {
		public SnakeBody next;
		public SnakeBody prev;
		public Object data;
	};
}
