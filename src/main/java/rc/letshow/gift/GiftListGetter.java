/*
 * Loads the gift catalogue for the current language, first from a locally cached JSON copy and
 * then from the server, and sorts it into lists for GiftManager. start queues an HTTP task whose
 * response, tagged with the language it was requested for, goes to onHandleThreadHttpTaskResponse.
 * A failed response retries with a growing delay, while a successful one is cached and parsed by
 * updateGiftList. updateGiftList rebuilds every list and posts the result to GiftManager through a
 * Handler, so the manager is called on the thread that created this getter. The senior and
 * exclusive lists stay here and are read through their getters.
 */
package rc.letshow.gift;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.model.gift.ClassifiedInfo;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;

/**
 * 从服务器端获取礼物列表
 */
public class GiftListGetter {
    public static final String TAG = "GiftListGetter";

    private GiftManager     _giftMgr;
    private HttpJsonTask    _httpReq;
    private boolean         _bWorking;

    private String           _imageHost;
    private List<ClassifiedInfo> _giftClassList;    // 分类礼物
    private List<PropItemInfo>   _giftList;    // 礼物列表
    private List<PropItemInfo>   _giftListExpired;    // 过期礼物列表
    private List<PropItemInfo>   _seniorGiftList; 
    private List<PropItemInfo>   _exclusiveGiftList;    //专属礼物
    private int _retryCount;
    private String _cachePath;
    /**
     * Bound to the looper of the thread that runs the constructor; retries and results are posted
     * to it.
     */
    Handler           _handler;
    
    public GiftListGetter(GiftManager giftMgr)
    {
        _giftMgr = giftMgr;
        _handler = new Handler();

        //先使用本地缓存的上一次礼物列表
        updateGiftList(Configure.ins().getTempGiftData(AppData.getInstance().getLang()));
    }

    public void start()
    {
        // The query is built on an empty base, then base64 encoded and appended to URL_API.BASE,
        // so the server receives cmd and lang only in encoded form.
        String url = HttpUtil.addParam("", "cmd", "PGetGiftList");
        url = HttpUtil.addParam(url, "lang", AppData.getInstance().getLang());
        String encodeUrl = HttpUtil.base64Encode(url);
        String fullUrl = URL_API.BASE + encodeUrl;

        _httpReq = new HttpJsonTask(4001, fullUrl);
        // The language is captured as the handler's tag when the request is made, so the reply is
        // cached under that language even if the app language changes meanwhile.
        _httpReq.setHandler(new HttpJsonTask.TagHttpThreadResponseHandler<String>(AppData.getInstance().getLang())
        {
            @Override
            public void onThreadHttpTaskResponse(int taskId, int resultCode, JSONObject json)
            {
                String lang = this.getTag();
                GiftListGetter.this.onHandleThreadHttpTaskResponse(lang, taskId, resultCode, json);
            }
        });

        TaskManager.getInstance().addTask(_httpReq);

        LogUtil.d(TAG, "PGetGiftList start,%s", fullUrl);
    }
    
    /**
     * Cancels and unregisters the pending task; a retry already posted to the handler is not
     * removed and will still call start.
     */
    public void stop() {
        _bWorking = false;
        if (null != _httpReq) {
            _httpReq.cancelTask();
            TaskManager.getInstance().delTask(_httpReq.getTaskName());
            _httpReq = null;
        }
    }

    public List<PropItemInfo> getSeniorGiftList() {
        return _seniorGiftList;
    }

    public List<PropItemInfo> getExclusiveGiftList() {
        return _exclusiveGiftList;
    }

    public void onHandleThreadHttpTaskResponse(String lang, int taskId, int resultCode, final JSONObject json)
    {
        // A null json is retried after 1, 2, 3 and 4 seconds; after the fifth failure the counter
        // resets and the manager is told, so a later refresh can start again.
        if(taskId == 4001){
            if(json == null){
                _retryCount++;
                if(_retryCount < 5){
                    _handler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            start();
                        }
                    }, _retryCount * 1000);
                }else{
                    _retryCount = 0;
                    _handler.post(new Runnable() {

                        @Override
                        public void run() {
                            _giftMgr.onGetGiftListFail();
                        }
                    });
                }
            }else{
                // The raw reply is cached per language before parsing, and the constructor reads
                // this cache the next time a getter is built.
                Configure.ins().saveTempGiftData(lang, json);
                updateGiftList(json);
            }
        }
    }

    private void updateGiftList(JSONObject json) {
        if(json == null)
            return;
        try {
            JSONObject objData = json.getJSONObject("data");

            JSONArray  arClass = objData.getJSONArray("list");
            // A missing data, list or imageHost key throws into the catch below before any list is
            // replaced, so the previous lists stay in place.
            _imageHost = objData.getString("imageHost");

            
            _giftClassList = new ArrayList<ClassifiedInfo>();
            _giftList = new ArrayList<PropItemInfo>();
            _giftListExpired = new ArrayList<PropItemInfo>();
            _seniorGiftList = new ArrayList<PropItemInfo>();
            _exclusiveGiftList = new ArrayList<PropItemInfo>();

            LogUtil.d(TAG,"new list gift");

            for (int i = 0; i < arClass.length(); i++)
            {
                JSONObject  objClass = arClass.getJSONObject(i);
                ClassifiedInfo classInfo = new ClassifiedInfo();
                classInfo.name = objClass.getString("name");
                classInfo.type = objClass.getInt("type");
                
                JSONArray  arGift = objClass.getJSONArray("list");
                for (int j = 0; j < arGift.length(); j++)
                {
                    JSONObject  giftObj = arGift.getJSONObject(j);
                    PropItemInfo giftInfo = new PropItemInfo(giftObj);

                    //只保留可用、非背包专用、标签不为5且类型为10或11的礼物
                    if(giftInfo.canUse == 1 && giftInfo.packetOnly == 0
                            && giftInfo.label != 5
                            && (giftInfo.type == 10 || giftInfo.type == 11)) {
                        classInfo.list.add(giftInfo);
                        // The second category, at index 1, feeds the senior list whatever the
                        // gift's label. For example, a usable type 10 gift with label 3 goes to
                        // the senior list there but to the exclusive list in any other category.
                        // Senior and exclusive gifts are not added to _giftList, though they stay
                        // in their category's list.
                        if (i == 1) {
                            _seniorGiftList.add(giftInfo);
                        } else if (giftInfo.label == 3 || giftInfo.label == 4) {
                            _exclusiveGiftList.add(giftInfo);
                        } else {
                            _giftList.add(giftInfo);
                        }
                    } else {
                        _giftListExpired.add(giftInfo);
                    }
                }
                _giftClassList.add(classInfo);
            }
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
        
        
        // Posted even after a parse error, so the manager receives the lists as far as they were
        // filled, or the previous ones if the error came before they were replaced.
        _handler.post(new Runnable() {

            @Override
            public void run() {
                _giftMgr.onGetGiftListRet(_imageHost, _giftClassList, _giftList, _giftListExpired);
            }
        });
    }
}
