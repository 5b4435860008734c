/*
 * Tracks whether any activity of the app is in the foreground or visible by counting lifecycle
 * callbacks, and holds back tasks until the app is in front. All counters and the task stack are
 * static, so every registered instance shares them. A task passed to runOnForeground runs at once
 * when the app is in front, otherwise it waits on the stack. Each later onActivityResumed posts a
 * drain of that stack to the UI thread.
 */
package rc.letshow.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;

public class ActLifecycleHandler implements Application.ActivityLifecycleCallbacks {
	
	//发送待执行任务，要注意这里的可见性。
	private static Stack<Runnable> mForegroundStacks=new Stack<Runnable>();
	
    /**
     * The counters only grow. Foreground means resumed > paused, and visible means started >
     * stopped. For example, A resumed (1,0), A paused (1,1), B resumed (2,1) leaves the app in the
     * foreground.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
 
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }
 
    public void onActivityDestroyed(Activity activity) {
    }
 
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
 
    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        LogUtil.w("ActLifecycleHandler", "application is in foreground: " + (resumed > paused));
        if(isApplicationInForeground())
        	runAllForegroundTasks();
    }
 
    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        LogUtil.w("ActLifecycleHandler", "application is in foreground: " + (resumed > paused));
    }
 
    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        LogUtil.w("ActLifecycleHandler", "application is visible: " + (started > stopped));
    }
 
    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        LogUtil.w("ActLifecycleHandler", "application is visible: " + (started > stopped));
    }
 
    public static boolean isApplicationVisible() {
        return started > stopped;
    }
 
    public static boolean isApplicationInForeground() { 
        return resumed > paused;
    }
    
    /**
     * 如果当前可以执行后台任务则立即执行，否则加入累积任务队列中
     */
    public static void runOnForeground(Runnable task){
    	// When the app is in front, the task runs right away on the calling thread and is never
    	// queued.
    	if(isApplicationInForeground()){
    		task.run();
    	}
    	else{
    		mForegroundStacks.push(task);
    	}
    }
    
    /**
     * 执行后台任务
     */
    private static void runAllForegroundTasks(){
    	// A zero delay still posts the drain to the UI thread, so waiting tasks run after the
    	// current resume callback returns. They do not run inside it.
    	AppApplication.getContext().runOnUiThreadDelay(new Runnable() {
    		
    		@Override
    		public void run() {
    			// Each loop pops one task, so tasks pushed during the drain also run before the
    			// loop ends.
    			while(!mForegroundStacks.isEmpty()){
    				mForegroundStacks.pop().run();
    			}
    		}
    	}, 0);
    }
}
