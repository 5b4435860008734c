/*
 * Base unit of work for TaskManager: it has an integer id, an optional tag and a state that moves
 * from idle to running, then to complete or cancel. run() executes on a pool thread. It calls
 * doTask and then onEnd unless the task was cancelled. It always reports to the owning TaskManager
 * afterwards so the id entry is dropped. Cancellation only sets the state, so doTask
 * implementations must poll isCancel.
 */
package rc.letshow.common.task;

//基，任务，可以在任务执行中查询是否取消了
//可以给任务赋任意个TAG
//可添加到任务管理器队列中
public class Task implements Runnable,ITask
{
    //状态设定
    public static final int STATE_IDLE=0;
    public static final int STATE_RUNNING=1;
    public static final int STATE_COMPLETE=2;
    public static final int STATE_CANCEL=3;


    public static final int TASK_ANONYMOUSE=0;
    protected TaskManager _taskMgr=null;//在任务管理器添加之前，可以事先设置的
    protected int _nTaskID;

    protected int _nState=STATE_IDLE;//任务状态
    public Task()
    {
        //匿名task使用负数id
        ANONIMOUSE_ID++;
        // Anonymous ids count down from TASK_ANONYMOUSE: the first is 0-1 = -1 and the second -2,
        // so they never clash with explicit ids, which must be positive.
        _nTaskID=TASK_ANONYMOUSE-ANONIMOUSE_ID;
    }
    public Task(int nTaskID)
    {
        _taskMgr=null;

        // Explicit ids must be at least 1; 0 and negatives are reserved for anonymous tasks.
        if(nTaskID<=0)
            throw new   RuntimeException("task id must more than 0!");
        _nTaskID=nTaskID;
    }

    public TaskManager getTaskManager()
    {
        return _taskMgr;
    }
    public void setTaskManager(TaskManager taskMgr)
    {
        _taskMgr = taskMgr;
    }

    public int getTaskName(){return _nTaskID;}
    //设定TAG
    public void setTag(Object tag)
    {
        _tag=tag;
    }
    public Object getTag()
    {
        return _tag;
    }

    //设定任务需要取消的
    public void cancelTask()
    {
        _nState=STATE_CANCEL;
    }

    public boolean isIdle()
    {
        return _nState==STATE_IDLE;
    }
    public boolean isCancel()
    {
        return _nState==STATE_CANCEL;
    }
    public boolean isRunning()
    {
        return _nState==STATE_RUNNING;
    }

    //Runnable 实现，由子类实现doTask(),在doTask中检查是否cancel了？
    public  void run()
    {
        // A task cancelled while queued returns here without calling finishTask; TaskManager's
        // cancel paths already remove the entry themselves.
        if(isCancel())
            return;
        // The lowered priority stays on the pool thread for the tasks it runs later.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        //task进入run状态
        _nState=STATE_RUNNING;
        try
        {
            doTask();

            //如果任务被取消，则不调用onEnd
            if(!isCancel())
            {
                //任务完成
                _nState=STATE_COMPLETE;
                onEnd();
            }
        }
        finally
        {
            //完成了，就去通知taskManager删除,如果当前任务存在taskmanager队列中的话
            if(_taskMgr!=null)
               _taskMgr.finishTask(this);
        }

    }
    /**
     * Default false: TaskManager.delTask cancels a running task only when this returns true.
     */
    public boolean canCancelAnyway()
    {
        return false;
    }

    protected void release(){

    }
    protected void doTask()//子类实现
    {
    }

    protected void onEnd()//子类实现
    {

    }

    protected Object _tag;

    /**
     * Static counter shared by every anonymous task, used to produce their distinct negative ids.
     */
    static int ANONIMOUSE_ID;//匿名task id
}
