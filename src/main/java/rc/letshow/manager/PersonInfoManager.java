/*
 * Caches PersonInfo objects by uid and announces each stored entry on EventBus with the string
 * PREFIX plus uid. The constructor registers the singleton with EventBus, so onEventMainThread
 * receives EventData posts on the main thread, parses successful JSON responses into a PersonInfo
 * and stores it. gc unregisters, drops the cache and clears the singleton, so the next getInstance
 * builds and registers a fresh one.
 */
package rc.letshow.manager;

import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.api.event.EventData;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.ui.model.PersonInfo;

public class PersonInfoManager implements HttpJsonTask.HttpResponseHandler{
    private static PersonInfoManager instance;
    public static final String PREFIX = "update_";
    private SparseArray<PersonInfo> personInfos;

    public static PersonInfoManager getInstance() {
        if (instance == null) {
            instance = new PersonInfoManager();
        }
        return instance;
    }

    private PersonInfoManager() {
        personInfos = new SparseArray<PersonInfo>();
        startBind();
    }

    /**
     * 返回缓存中的信息,没有时返回null
     * 信息更新后会以PREFIX + uid的方式发送event
     * @param uid
     * @return
     */
    public PersonInfo getPersonInfoByUid(long uid) {
        // Keys are the uid cast to int, so only the low 32 bits of the uid select the entry. On a
        // miss this returns null, and callers can wait for the PREFIX event instead.
        PersonInfo info = personInfos.get((int)uid);
        if(info==null){
            getInfoByNetwork(uid);
        }
        return info;
    }

    private void getInfoByNetwork(long uid) {
        if (TaskManager.getInstance().findTask((int) uid) != null) {
            return;
        }
    }

    @Override
    public void onHttpTaskResponse(int stat, int resCode, JSONObject strBody) {
    }

    public void onEventMainThread(EventData gsonBase) {
        if(gsonBase==null){
            return;
        }
        try {
            long taskType = gsonBase.type;
            PersonInfo info = new PersonInfo();
            JSONObject jsonObject = (JSONObject) gsonBase.data;
            // Only a JSON object whose result is 0 is stored. Its data member fills the
            // PersonInfo, and the event's type value serves as the uid key.
            if(jsonObject!=null && jsonObject.optInt("result")==0){
                info.updateInfo(jsonObject.optJSONObject("data"));
                storePersonInfo(taskType, info);
            }
        } catch (NumberFormatException e) {

        }
    }

    /**
     * After gc sets personInfos to null, this stores nothing and posts no event.
     */
    public void storePersonInfo(long uid, PersonInfo userInfo) {
        //放入最新的结果
        if (personInfos != null) {
            personInfos.put((int)uid, userInfo);
            EventBus.getDefault().post(PREFIX + uid);
        }

    }

    /**
     * 开始绑定到EventBus
     */
    public void startBind() {
        EventBus.getDefault().register(this);
    }

    /**
     * 结束绑定EventBus
     */
    public void stopBind() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 垃圾回收
     */
    public void gc() {
        stopBind();
        if (personInfos != null) {
            personInfos.clear();
            personInfos = null;
        }
        instance = null;
    }
}
