/*
 * Keeps the app's current gift catalogue as a lazily created singleton and drives its reload.
 * updateGiftList starts a GiftListGetter, which reports back through onGetGiftListRet or
 * onGetGiftListFail. The lists received there, together with the getter's senior and exclusive
 * lists, serve lookups by gift id. A language change arriving through EventBus triggers a reload,
 * and each successful load is announced with a ClientEvent.
 */
package rc.letshow.gift;

import de.greenrobot.event.EventBus;

import java.util.List;

import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.ClassifiedInfo;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.AppUtils;

/**
 * 礼物管理器
 */
public class GiftManager {
    public static final String TAG = "GiftManager";

    public static final int     STATE_IDLE              = -1;
    public static final int     STATE_OK                = 0;
    public static final int     STATE_DOWNLOADING_GIFTLIST = 1;
    public static final int     STATE_DOWNLOADING_GIFTITEM = 2;

    private static GiftManager _instance;

    private int         _state = STATE_IDLE;

    private String _imageHost;
    private List<ClassifiedInfo> _giftClassList;    // 分类礼物
    private List<PropItemInfo>   _giftList;    // 礼物列表
    private List<PropItemInfo>   _giftListExpired;
    private GiftListGetter   _giftListWorker;    // 礼物列表下载器

    public GiftManager()
    {
        LifeCycle.Track(TAG, this);
        // Registration lets onEventMainThread receive ShowEvents; gc undoes it and clears the
        // singleton, so the next getInstance builds a fresh one.
        EventBus.getDefault().register(this);
    }

    public static GiftManager getInstance()
    {
        if (_instance == null)
            _instance = new GiftManager();
        return _instance;
    }

    public void gc()
    {
        LifeCycle.UnTrack(this);
        EventBus.getDefault().unregister(this);
        _instance = null;
    }

    public void onEventMainThread(ShowEvent evt) {
        switch (evt.type) {
            case ShowEvent.APP_LANGUAGE_CHANGED:
                updateGiftList();
                break;
            default:
                break;
        }
    }

    public void init() {
        updateGiftList();
    }

    /**
     * _state blocks overlapping downloads; onGetGiftListRet or onGetGiftItemComplete set it back
     * to STATE_OK, and onGetGiftListFail to STATE_IDLE.
     */
    public void updateGiftList() {
        if(_state == STATE_DOWNLOADING_GIFTLIST)
            return;

        if (_giftListWorker == null) 
        {
            // The getter is kept between calls, so its cached-data callback runs only when it is
            // first made, and its senior and exclusive lists stay readable.
            _giftListWorker = new GiftListGetter(GiftManager.this);
        }
        _state = STATE_DOWNLOADING_GIFTLIST;

        _giftListWorker.start();

        LogUtil.d(TAG, "updateGiftList");
    }

    public String getImageHost() {
        return _imageHost;
    }

    public List<PropItemInfo> getGiftList() {
        return _giftList;
    }

    public List<PropItemInfo> getSeniorGiftList() {
        // These lists live in the getter, so they read null before the first update and again
        // after onGetGiftItemComplete drops it.
        if(_giftListWorker == null)
            return null;
        return _giftListWorker.getSeniorGiftList();
    }

    public List<PropItemInfo> getExclusiveGiftList() {
        if(_giftListWorker == null)
            return null;
        return _giftListWorker.getExclusiveGiftList();
    }
    
    public PropItemInfo getGiftItem(int id) {
        if(_giftListWorker == null)
            return getGiftItem(id,_giftList,_giftListExpired);
        else 
            return getGiftItem(id,_giftList,_giftListExpired,_giftListWorker.getSeniorGiftList(),_giftListWorker.getExclusiveGiftList());
    }

    private PropItemInfo getGiftItem(int id, List<PropItemInfo>...giftLists) {
        for(List<PropItemInfo> gifts:giftLists){
            // Null or empty lists are skipped, and null is returned when no list holds the id.
            if(gifts != null && gifts.size()>0){
                for(PropItemInfo giftItem: gifts){
                    if(giftItem.id == id)
                        return giftItem;
                }
            }
        }
        return null;
    }

    // 下载礼物列表成功
    public void onGetGiftListRet(String imageHost, List<ClassifiedInfo> giftClassList, List<PropItemInfo> giftList, List<PropItemInfo> expiredGiftList)
    {
        LogUtil.d(TAG, "onGetGiftListRet,class Count:%d,total count:%d", 
                AppUtils.getSize(giftClassList), AppUtils.getSize(giftList));

        _imageHost = imageHost;
        _giftList = giftList;
        _giftClassList = giftClassList;
        _giftListExpired = expiredGiftList;
        _state = STATE_OK;

        // Listeners learn of the new catalogue from this ClientEvent of type 1004, posted after
        // every field is set.
        EventBus.getDefault().post(new ClientEvent(1004,null));

    }

    // 下载礼物列表失败
    public void onGetGiftListFail()
    {
        _state = STATE_IDLE;
    }

    // 礼物项下载完成，释放下载器
    public void onGetGiftItemComplete()
    {
        _state = STATE_OK;
        _giftListWorker = null;
    }
}
