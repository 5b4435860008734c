/*
 * Records the id of the thread that constructs it and later tells whether the calling thread is
 * that same thread. The name only appears in the log line; checkIsOwnerThread compares thread ids
 * alone.
 */
package rc.letshow.common.utils;

public class ThreadID {
    public static final String TAG="ThreadID";
    private long _cid;
    protected String _threadName;
    public ThreadID(String threadName){
        _threadName=threadName;
        _cid=Thread.currentThread().getId();
        LogUtil.d(TAG,"[%s] is in %d",threadName,_cid);
    }
    public boolean checkIsOwnerThread(String threadName){
        return Thread.currentThread().getId()==_cid;
    }
}
