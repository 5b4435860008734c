/*
 * Process-wide singleton that runs Tasks on a thread pool and keeps a map from task id to task, so
 * duplicate ids are refused and tasks can be found or cancelled by id. init must be called first,
 * because it creates both the pool and the map. addTask registers the manager in the task, stores
 * it and executes it; when run ends, the task calls finishTask to remove itself. Every map access
 * holds the instance lock.
 */
package rc.letshow.common.task;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import rc.letshow.common.utils.LogUtil;

//任务管理器，线程池executor来管理
//明确添加任务，删除任务，都不需要回调函数，回调给hander接口
public class TaskManager
{
    public static final String TAG="TaskManager";
    private static TaskManager m_instance = new TaskManager();
    private static final int THREAD_COUNT = 10;
    /**
     * Creates non-daemon threads at normal priority named TaskManagerPool_1, TaskManagerPool_2 and
     * so on, in the security manager's thread group when there is one and otherwise in the
     * creating thread's group.
     */
    private static ThreadFactory factory=new ThreadFactory() {
        private final AtomicInteger threadNumber=new AtomicInteger(1);
        private final ThreadGroup group;
        {
            SecurityManager s=System.getSecurityManager();
            group=(s!=null)?s.getThreadGroup():Thread.currentThread().getThreadGroup();
        }
        @Override
        public Thread newThread(@NonNull Runnable r) {
            // A stack size of 0 leaves the thread at the platform default.
            Thread t=new Thread(group,r,"TaskManagerPool_"+threadNumber.getAndIncrement(),0);
            if(t.isDaemon())
                t.setDaemon(false);
            if(t.getPriority()!= Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    };

    private ExecutorService m_ThreadPool = null; // 线程池
    private HashMap<Integer, Task> m_mapTask = null; // 任务队列

    private TaskManager(){
    }

    public static TaskManager getInstance()
    {
        return m_instance;
    }

    /*
     * 功能:初始化,创建线程池
     * 1:单线程, -1:无上限的缓存线程池, 0:默认线程数, 其它:指定线程数
     */
    public synchronized void init(int threadCount) {
        // Examples: init(0) gives a fixed pool of 10 threads and init(4) one of 4; a value such as
        // -2 makes newFixedThreadPool throw IllegalArgumentException. A second call replaces both
        // the pool and the map.
        if(1==threadCount){
            m_ThreadPool=Executors.newSingleThreadExecutor(factory);
        }else if(-1==threadCount){
            m_ThreadPool=Executors.newCachedThreadPool(factory);
        }else if(0==threadCount){
            m_ThreadPool = Executors.newFixedThreadPool(THREAD_COUNT,factory);
        }else{
            m_ThreadPool=Executors.newFixedThreadPool(threadCount,factory);
        }
        m_mapTask = new HashMap<Integer, Task>();
    }

    //销毁
    public void shutdown()
    {
        synchronized (this){
            // Queued tasks still get run by the pool, but they are cancelled just below and return
            // at the isCancel check in run.
            m_ThreadPool.shutdown();
            for(Task t : m_mapTask.values()){
                if(t!=null){
                    t.cancelTask();
                }
            }
            m_mapTask.clear();
        }
    }

    /*
     * 功能:添加任务,同id任务已存在时不添加
     */
    public synchronized boolean addTask(Task task) {
        // After shutdown nothing is accepted, and the caller sees false.
        if (m_ThreadPool.isShutdown()) {
            return false;
        }

        //如果TASK存在，则不添加
        Task task_exists=m_mapTask.get(task.getTaskName());
        // A task whose id is still in the map is refused, even if that task has already finished
        // its work but has not yet called finishTask.
        if(task_exists!=null){
            LogUtil.w(TAG,"add task,but exists,id:%d",task.getTaskName());
            return false;
        }
        // Set before execute so the task's run can report back through finishTask.
        task.setTaskManager(this);
        m_mapTask.put(task.getTaskName(), task);
        //加入线程池,准备async执行
        m_ThreadPool.execute(task);
        return true;
    }

    //手动删除任务，或者标记为取消
    public synchronized Task findTask(int nTaskID){
        return m_mapTask.get(nTaskID);
    }
    public synchronized void delTask(int nTaskID) {
        Task task_next = m_mapTask.get(nTaskID);
        if (null != task_next) {
            if (task_next.isIdle()) { // 任务未执行
                task_next.cancelTask();
            } else { // 任务执行
                if (task_next.canCancelAnyway()) { // 马上取消
                    task_next.cancelTask();
                }
            }
            // A running task that cannot be cancelled keeps running but leaves the map, so a new
            // task with the same id can be added; the identity check in finishTask keeps the old
            // one from removing the new entry.
            m_mapTask.remove(nTaskID);
        }
    }

    /**
     * Package-private; it is called from the finally block of Task.run.
     */
    synchronized void finishTask(Task task) {
        // A task added later under the same id keeps its entry.
        if (m_mapTask.get(task.getTaskName()) == task) {
            m_mapTask.remove(task.getTaskName());
        }
    }

    /**
     * Like shutdown, but the pool stays usable. Every task is cancelled whatever canCancelAnyway
     * returns, unlike delTask.
     */
    public void delAllTask() {
        synchronized (this) {
            for (Task task : m_mapTask.values()) {
                if (null != task) {
                    task.cancelTask();
                }
            }
            m_mapTask.clear();
        }
    }

    /**
     * Runs r on the pool without an id, a map entry or a duplicate check.
     */
    public void submit(Runnable r){
        m_ThreadPool.submit(r);
    }

}
