/*
 * Hands out read-write locks keyed by name, so code using the same name shares one lock. The table
 * holds weak references: once no caller holds a lock strongly it can be collected, and a later
 * call for that name creates a fresh one. Callers must therefore keep the lock object for as long
 * as they need exclusion.
 */
package rc.letshow.util;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockFactory {
	private static Hashtable<String, WeakReference<ReentrantReadWriteLock>> locks = new Hashtable<String, WeakReference<ReentrantReadWriteLock>>();
	
	public static ReentrantReadWriteLock.WriteLock createWriteLock(String name) {
		return getRwLock(name).writeLock();
	}
	
	public static ReentrantReadWriteLock.ReadLock createReadLock(String name) {
		return getRwLock(name).readLock();
	}
	
	public static ReentrantReadWriteLock getRwLock(String name) {
		synchronized(LockFactory.class) {
			WeakReference<ReentrantReadWriteLock> wr = locks.get(name);
			ReentrantReadWriteLock rwLock = null;
			if(wr != null) {
				rwLock = wr.get();
			}
			if(rwLock == null) {
				rwLock = new ReentrantReadWriteLock();
				locks.put(name, new WeakReference<ReentrantReadWriteLock>(rwLock));
			}
			return rwLock;
		}
	}
}
