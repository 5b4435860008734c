/*
 * Runs one HTTP request through HttpJsonClient on a TaskManager pool thread and hands the return
 * code and JSON result to a callback. Task.run calls doTask, which stores _data and _retCode and
 * then calls fireCallback. setHandler(HttpResponseHandler) creates a MyHandle on the main looper,
 * so that callback runs on the UI thread; setHandler(HttpThreadResponseHandler) is called back
 * directly on the worker thread. If both kinds are set, the main-thread path wins because
 * _EventHandler is checked first. A callback fires only while the weakly held life object is still
 * reachable. cancelTask clears all handlers and aborts the request.
 */
package rc.letshow.common.task;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.utils.LogUtil;

//异步json请求
//不使用ret回调，只使用callback方式
//http json接口，统一丢给异步线程去做
public class HttpJsonTask extends Task
{
    public static final String TAG="HttpJsonTask";
    /**
     * One client per task, so cancelTask aborts only this task's request.
     */
    protected HttpJsonClient _httpJsonClient=new HttpJsonClient();
    //basic info
    protected String _strUrl;
    protected String _method;
    protected String _param;

    //回调
    protected HttpResponseHandler _handler;//回调
    /**
     * Held weakly so a pending task does not keep an activity or fragment alive; if it has been
     * collected, the result is dropped.
     */
    protected  WeakReference<Object> _handlerLife;//用来判断life是否还在，一般使用handler作外life
    /**
     * Non-null only after setHandler(HttpResponseHandler, ...), and its presence is what selects
     * main-thread delivery in fireCallback.
     */
    protected MyHandle _EventHandler;//传递事件
    protected HttpThreadResponseHandler _handlerThread;//线程消息回调函数

    //返回
    protected int _retCode;
    protected JSONObject _data;


    /**
     * Task() gives this task a negative anonymous id; _method stays null until setMethod or
     * loadUrl is called.
     */
    public HttpJsonTask()
    {
    }

    //完全GET方式的构造
    public HttpJsonTask(int nTaskID, String url)
    {
        // Task(int) throws RuntimeException when the id is 0 or less.
        super(nTaskID);

        _strUrl = url;
        setMethod("GET");
    }
    //直接设定GET/POST方式的构造
    public HttpJsonTask(int nTaskID, String url, String method, String param)
    {
        super(nTaskID);

        _strUrl = url;
        setMethod(method);
        setParam(param);
    }

    public String getParam()
    {
        return _param;
    }
    public void setParam(String param)
    {
        _param = param;
    }

    public String getMethod()
    {
        return _method;
    }
    public void setMethod(String method)
    {
        _method = method;
    }

    public void setHandler(HttpThreadResponseHandler handler)
    {
        // The handler is its own life object, so the callback fires as long as something else
        // holds the handler strongly.
        setHandler(handler,handler);
    }
    /**
     * Unlike the HttpResponseHandler overload, a null life is kept as is, so get() returns null
     * and fireCallback skips the call.
     */
    public void setHandler(HttpThreadResponseHandler handler,Object life){
        _handlerThread=handler;
        _handlerLife=new WeakReference<Object>(life);
    }

    public void setHandler(HttpResponseHandler handler)
    {
        setHandler(handler,handler);
    }
    public void setHandler(HttpResponseHandler handler,Object life)
    {
        // The Handler is bound to the main looper in its constructor, so this setter can be called
        // from any thread.
        _EventHandler = new MyHandle();//事件通知

        _handler = handler;
        // A null life falls back to the handler itself.
        if(null==life){
            life=handler;
        }
        _handlerLife=new WeakReference<Object>(life);
    }

    //设置URL,使用GET方式
    public void loadUrl(String strUrl)
    {
        // Only the URL and method change; a previously set _param is kept.
        _strUrl = strUrl;
        setMethod("GET");
    }

    @Override
    public void cancelTask()
    {
        // super sets STATE_CANCEL, so the isCancel checks in doTask and fireCallback return early.
        super.cancelTask();

        //任务取消了，则ret不需了
        _handler = null;
        // If a message is already queued, handleMessage finds _handlerLife null and only logs an
        // error instead of calling back.
        _EventHandler = null;
        _handlerLife = null;
        _handlerThread=null;

        // Aborts a request that is in flight on the worker thread.
        _httpJsonClient.cancel();
    }
    @Override
    protected void release(){
        // Called after a callback has been delivered, so the finished task no longer references
        // the caller.
        _handler = null;
        _EventHandler = null;
        _handlerLife = null;
        _handlerThread=null;
    }

    //任务实现
    @Override
    protected void doTask()
    {
        //如果已经取消了
        if (isCancel())
            return;

        // Blocks the pool thread until the request finishes; the return code is read from the
        // client afterwards.
        _data=_httpJsonClient.rqJsonData(_strUrl,_method,_param);
        _retCode=_httpJsonClient.getRetCode();
        LogUtil.d(TAG,"doTask:%s,ret:%d",_strUrl,_retCode);
        // Called whatever the return code is, so callbacks must check ret themselves.
        fireCallback();
    }

    //通知给主接口，使用事件
    protected void fireCallback()
    {
        // Cancellation can arrive while the request is running.
        if (isCancel())
            return;
        if(_EventHandler!=null){
            if (_handler!=null){
                //主线程中执行，线程消息通知
                Message msg = new Message();
                // The message carries the task so handleMessage can read _data; arg1 is the task
                // id and arg2 the return code.
                msg.obj = this;
                msg.arg1 = getTaskName();
                msg.arg2 = _retCode;
                _EventHandler.sendMessage(msg);
            }
        }else{
            // Worker-thread path: the callback runs only while the life object is still reachable.
            if(_handlerThread!=null&&_handlerLife!=null&&_handlerLife.get()!=null){
                //直接在工作线程调用回调方法
                _handlerThread.onThreadHttpTaskResponse(getTaskName(), _retCode, _data);
                release();
            }
        }
    }


    //消息转递，仅给最外城使用
    class MyHandle extends Handler {

        MyHandle() {
            // Binding to the main looper makes handleMessage run on the UI thread whatever thread
            // sent the message.
            super(AppApplication.getContext().getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            HttpJsonTask task = (HttpJsonTask) msg.obj;
            // Checked again on the main thread because the life object may be collected, or the
            // task cancelled, between posting and handling.
            if (_handlerLife!=null&&_handlerLife.get() !=null) {
                task._handler.onHttpTaskResponse(msg.arg1, msg.arg2, task._data);
                task.release();
            }
            else
            {
                LogUtil.e(TAG,"onHttpTaskResponse,not found callback,maybe callback is dead!");
            }
        }
    }

    //回调函数
    public interface HttpResponseHandler
    {
        public void onHttpTaskResponse(int nTaskID, int ret, JSONObject result);
    }
    public interface HttpThreadResponseHandler{
        public void onThreadHttpTaskResponse(int nTaskID, int ret, JSONObject result);
    }

    //加个TAG
    public static abstract class TagHttpResponseHandler<TYPE> implements HttpResponseHandler {
        private TYPE tag;
        public TagHttpResponseHandler(TYPE tag){
            this.tag=tag;
        }

        public TYPE getTag() {
            return tag;
        }
        public void setTag(TYPE tag){
            this.tag=tag;
        }
    }
    /**
     * Same as TagHttpResponseHandler, but for callbacks run on the worker thread.
     */
    public static abstract class TagHttpThreadResponseHandler<TYPE> implements HttpThreadResponseHandler{
        private TYPE tag;
        public TagHttpThreadResponseHandler(TYPE tag){
            this.tag=tag;
        }

        public TYPE getTag() {
            return tag;
        }
        public void setTag(TYPE tag){
            this.tag=tag;
        }
    }

    /**
     * Carries two caller values, of types TYPE1 and TYPE2, to a main-thread callback.
     */
    public static abstract class Tag2HttpResponseHandler<TYPE1,TYPE2> implements HttpResponseHandler{
        public Tag2HttpResponseHandler(TYPE1 tag,TYPE2 tag2){
            this.tag=tag;
            this.tag2=tag2;
        }
        private TYPE1 tag;
        private TYPE2 tag2;

        public TYPE1 getTag() {
            return tag;
        }
        public void setTag(TYPE1 tag) {
            this.tag = tag;
        }
        public TYPE2 getTag2() {
            return tag2;
        }
        public void setTag2(TYPE2 tag2) {
            this.tag2 = tag2;
        }
    }

    /**
     * Returning true makes TaskManager.delTask cancel this task even while it is running, which
     * also aborts the HTTP request.
     */
    @Override
    public boolean canCancelAnyway()
    {
        return true;
    }

}
