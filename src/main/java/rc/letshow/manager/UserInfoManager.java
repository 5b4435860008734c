/*
 * Keeps the signed-in user's profile and a cache of other users' profiles keyed by uid. Both are
 * filled by a PGetBaseInfo HTTP request and mirrored to a per-uid file on disk. getBaseInfo hands
 * out one shared PersonInfo per uid, so objects callers already hold are updated in place when a
 * response arrives. updateUserInfo sends the request, and UserInfoListener merges the reply and
 * then calls the caller's listener. setMyUid starts the own-profile fetch, whose callback retries
 * failures and finishes a pending login.
 */
package rc.letshow.manager;

import android.os.Handler;
import android.support.v4.util.LongSparseArray;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppCacheDir;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.AccountChangeController;
import rc.letshow.controller.LoginController;
import rc.letshow.http.URL_API;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;

/**
 * 用户信息管理
 */
public class UserInfoManager {

    public static final String TAG = "UserInfoManager";

    private static UserInfoManager instance = null;

    // 我的uid
    private int _myUid;
    // 我的个人信息
    private PersonInfo _myPersonInfo = new PersonInfo();

    /**
     * Count of failed own-profile fetches; mMyUserInfoListener uses it both as the retry cap and
     * as the retry delay in seconds.
     */
    private int _tryUpdateMyInfoCount;

    /**
     * failed is true unless the server answered with result 0, and info can still be non-null on
     * failure because it then comes from the cache or from disk.
     */
    public interface UserBaseInfoListener {
        /**
         * 个人信息更新
         * @param uid
         * @param info
         * @param failed
         */
        public void onUserBaseInfoUpdate(long uid, PersonInfo info, boolean failed);
    }

    // 个人信息
    private LongSparseArray<PersonInfo> mpBaseInfoObj = new LongSparseArray<PersonInfo>();

    /**
     * Hands the still-empty cache to Configure.getUserInfoCacheUIDS before any lookup, so entries
     * placed there are visible from the first call.
     */
    private UserInfoManager() {
        LogUtil.d(TAG, "UserInfoManager instance created...");
        Configure.ins().getUserInfoCacheUIDS(mpBaseInfoObj, false);
    }

    public static UserInfoManager getInstance() {
        if (instance == null) {
            instance = new UserInfoManager();
        }
        return instance;
    }

    /**
     * Clears only other users' entries; the own profile is held outside the array and survives.
     */
    public void gc() {
        mpBaseInfoObj.clear();
    }

    /**
     * Lookup only, returning null for an unknown uid. While _myUid is 0, uid 0 maps to
     * _myPersonInfo.
     */
    public PersonInfo getCacheBaseInfo(long uid) {
        if (uid == _myUid) {
            return _myPersonInfo;
        } else {
            return mpBaseInfoObj.get(uid);
        }
    }

    /**
     * Never returns null: an unknown uid gets a stored PersonInfo with only its uid set, and later
     * responses or disk reads fill that same object in place.
     */
    public PersonInfo getBaseInfo(long uid) {
        if (uid == _myUid) {
            return _myPersonInfo;
        }

        PersonInfo info = getCacheBaseInfo(uid);
        if (info == null) {
            info = new PersonInfo();
            info.setUid(uid);
            mpBaseInfoObj.put(uid, info);
        }
        return info;
    }

    /**
     * Falls back from the cached nick to the contact-list nick and then to the uid as text, so uid
     * 12345 with no known nick yields 12345; nothing is fetched here.
     */
    public String getNick(int uid) {
        PersonInfo info = getCacheBaseInfo(uid);
        if (info != null && AppUtils.isNotEmpty(info.getNick())) {
            return info.getNick();
        }

        UserInfo userInfo = ContactListManager.ins().getUserInfoByUid(uid);
        if (userInfo != null && AppUtils.isNotEmpty(userInfo.getNick())) {
            return userInfo.getNick();
        }

        return String.valueOf(uid);
    }

    public void updateUserInfo(long uid, UserBaseInfoListener listener) {
        updateUserInfo(uid, 0, 0, listener);
    }

    /**
     * Each call issues its own request under task id 4004, with the reply routed to a
     * UserInfoListener bound to this uid and listener.
     */
    public void updateUserInfo(long uid, long sid, long cid, UserBaseInfoListener listener) {
        LogUtil.d(TAG, "updateUserInfo,id:%d,sid:%d", uid, sid);
        // 取头像和nick
        String url = URL_API.BASE;
        HttpJsonTask t = null;

        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        // Without a token only cmd and uid are sent, Base64-encoded straight into the URL.
        if (tokenInfo == null) {
            String p = Base64.encode("cmd=PGetBaseInfo&uid=" + uid);
            t = new HttpJsonTask(4004, url + p);
        } else {
            String p = "";
            p = HttpUtil.addParam(p, "cmd", "PGetBaseInfo");

            // singerUid names another user; for the own uid only the token's uid below identifies
            // the user.
            if (_myUid != uid) {
                // 获取别人的信息
                p = HttpUtil.addParam(p, "singerUid", String.valueOf(uid));
            }

            p = HttpUtil.addParam(p, "token", "" + tokenInfo.token);
            p = HttpUtil.addParam(p, "uid", "" + tokenInfo.uid);
            p = HttpUtil.addParam(p, "type", "" + tokenInfo.type);
            p = HttpUtil.addParam(p, "kind", "" + tokenInfo.kind);
            // cid is sent only alongside a positive sid, and then even when cid is 0.
            if (sid > 0) {
                p = HttpUtil.addParam(p, "sid", "" + sid);
                p = HttpUtil.addParam(p, "cid", "" + cid);
            }
            // With a token the Base64 parameter string travels as a POST body instead of in the
            // URL.
            p = HttpUtil.base64Encode(p);
            t = new HttpJsonTask(4004, url, "POST", p);
        }

        TaskManager.getInstance().addTask(t);
        t.setHandler(new UserInfoListener(uid, listener));
    }

    /**
     * 我的信息
     * @return
     */
    public PersonInfo getMyInfo() {
        // With no uid set, the last saved token is used: its disk profile if there is one,
        // otherwise setMyUid starts a fetch. restoreLogin runs whenever a token uid or a login
        // type was saved.
        if (_myUid == 0) {
            LogUtil.c(TAG, "getMyInfo,my uid 0!!!!");

            TokenInfo info = Configure.ins().getLastTokenInfo();
            if (info != null && info.uid > 0) {
                // 登录信息存在,但是PersonInfo没初始化,先尝试从磁盘缓存读取
                PersonInfo person = readUserFromOnDisk(info.uid);
                if (person == null) {
                    setMyUid(info.uid);
                } else {
                    // readUserFromOnDisk stored this object in the array because _myUid is 0; it
                    // becomes the own profile while _myUid stays 0.
                    _myPersonInfo = person;
                }
                LoginController.getInstance().restoreLogin();
            } else if (Configure.ins().getLastLoginType() >= 0) {
                // 登录类型存在,但是tokeninfo丢失
                LoginController.getInstance().restoreLogin();
            }
        }

        // The argument equals _myUid, so this always returns _myPersonInfo.
        return getBaseInfo(_myUid);
    }

    /**
     * 从Bundle恢复我的信息
     * @param person
     */
    public void restoreMyInfoFromBundle(PersonInfo person) {
        // Applies only while no uid is set. The data is copied into the existing object so
        // references held elsewhere see it, and _myUid is then taken from it.
        if (_myUid == 0) {
            LogUtil.c(TAG, "restoreMyInfoFromBundle");

            _myPersonInfo.updateFrom(person);
            LogUtil.d(TAG, "uid:%d,nick:%s,img:%s", _myPersonInfo.getUid(), _myPersonInfo.getNick(), _myPersonInfo.getFace());
            _myUid = (int)_myPersonInfo.getUid();
        } else {
            LogUtil.c(TAG, "restoreMyInfoFromBundle,but ingore!");
        }
    }

    /**
     * Set by loginSuccess and cleared by the first own-profile callback that is not retried.
     */
    private boolean fromLogin = false;

    public void loginSuccess(long uid) {
        LogUtil.d(TAG, "loginSuccess:%d", uid);
        fromLogin = true;
        setMyUid(uid);
    }

    /**
     * 获取我现在的uid
     * @return
     */
    public long getMyUid() {
        return _myUid;
    }

    /**
     * A new uid blanks the previous user's nick, account, face and coin. The same uid keeps them
     * visible while the fetch runs, and every call starts a fetch.
     */
    public void setMyUid(long uid) {
        LogUtil.d(TAG, "setMyUid:%d", uid);
        _myUid = (int)uid;
        if (_myUid != _myPersonInfo.getUid()) {
            _myPersonInfo.setUid(uid);
            _myPersonInfo.setNick("");
            _myPersonInfo.setAccount("");
            _myPersonInfo.setFace("");
            _myPersonInfo.setCoin(0);
        }

        updateUserInfo(uid, mMyUserInfoListener);
    }

    /**
     * Each failure schedules setMyUid again after 1 s, then 2 s and so on up to 10 s; the eleventh
     * failure falls through with failed true. new Handler() needs a looper on the thread running
     * this callback.
     */
    private UserBaseInfoListener mMyUserInfoListener = new UserBaseInfoListener() {
        @Override
        public void onUserBaseInfoUpdate(long uid, PersonInfo info, boolean failed) {
            if (failed) {
                _tryUpdateMyInfoCount++;
                if (_tryUpdateMyInfoCount <= 10) { // 只能尝试10次
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setMyUid(_myUid);
                        }
                    }, _tryUpdateMyInfoCount * 1000);
                    // Skips the login handling, so fromLogin stays set until a success or the last
                    // retry.
                    return;
                }
            } else {
                EventBus.getDefault().post(new ClientEvent(1019, null));
            }

            // On success the account is recorded and the account-change lock for that uid is
            // released. A final failure, or null info, resets account change and restarts the app.
            if (fromLogin) {
                if (!failed && info != null) {
                    // 登录成功，记录该帐号
                    AccountManager.ins().record(info);
                    // 尝试拉一个用户信息成功后,释放锁定
                    AccountChangeController.ins().releaseUserInfoLock(info.getUid());
                } else {
                    // 拉取信息失败,重置并重启
                    AccountChangeController.ins().reset();
                    AppApplication.getContext().restart(ActivityManager.topActivity(), null);
                }

                fromLogin = false;
            }
        }
    };

    /**
     * 刷新我的信息
     */
    public void refreshMyInfo() {
        updateUserInfo(_myUid, mMyUserInfoListener);
    }

    /**
     * 写入用户信息到磁盘,方便下次获取
     * @param userInfo
     */
    public void cacheUserOnDisk(JSONObject userInfo) {
        // Skips null objects and objects without a uid; the uid text picks the file, which is then
        // overwritten.
        if (userInfo == null) {
            return;
        }

        if (!userInfo.has("uid")) {
            LogUtil.d(TAG, "cacheUserOnDisk has not uid:" + userInfo.toString());
            return;
        }

        String fileName = AppCacheDir.getPathFromUid(userInfo.optString("uid"));
        FileUtils.write(new File(fileName), userInfo.toString());
    }

    /**
     * 从磁盘缓存中读用户信息
     * @param uid
     * @return
     */
    public PersonInfo readUserFromOnDisk(long uid) {
        // Returns null for a missing, unreadable or invalid file, or for one holding another uid;
        // optLong's default of -1 never matches a real uid. Otherwise the data is merged into
        // getBaseInfo(uid) and that shared object is returned.
        String fileName = AppCacheDir.getPathFromUid(String.valueOf(uid));
        File f = new File(fileName);
        if (!f.exists()) {
            return null;
        }
        String content = FileUtils.read(f);
        if (content != null) {
            try {
                JSONObject obj = new JSONObject(content);
                if (obj.optLong("uid", -1) == uid) {
                    PersonInfo user = getBaseInfo(uid);
                    user.updateInfo(obj);
                    return user;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 用户个人信息更新回调
     */
    private class UserInfoListener implements HttpJsonTask.HttpResponseHandler {

        long uid;
        UserBaseInfoListener listener;

        public UserInfoListener(long uid, UserBaseInfoListener l) {
            this.uid = uid;
            this.listener = l;
        }

        /**
         * Only a non-null body with result 0 counts as success; a missing result reads as -1.
         */
        @Override
        public void onHttpTaskResponse(int taskId, int errcode, JSONObject jo_root) {
            //更新用户信息
            LogUtil.d(TAG,"PGetBaseInfo,uid:%d, result:%s",uid,jo_root);
            boolean failed =true;
            //返回空内存中看是否有数据
            PersonInfo person = getCacheBaseInfo(uid);
            if (jo_root != null && jo_root.optInt("result", -1) == 0) {
                failed = false;
                //更新用户信息
                person = getBaseInfo(uid);
                JSONObject  jo_adm = jo_root.optJSONObject("data");
                person.updateInfo(jo_adm);

                // Only contacts' profiles are also saved through Configure, while every success is
                // written to disk.
                if (person.getUid() > 0 && ContactListManager.ins().hasContact((int)person.getUid())) {
                    // 存储用户数据
                    Configure.ins().saveUserInfoJsonString(person.getUid(),jo_root.optString("data"));
                }
                cacheUserOnDisk(jo_adm);

                // Notifies only for the own profile when it carries a newer, non-empty notice.
                // With a stored last id of 40, notifyLastId 42 notifies and 40 does not.
                if (Configure.ins().getUid() > 0 && Configure.ins().getUid() == _myUid && person.getUid() == _myUid && person.notifyLastId > 0
                        && person.notifyLastId > Configure.ins().getLastSysMsgId() && AppUtils.isNotEmpty(person.notifyLastText)) {
                    // 手机端有notifyLastId比之前保存的最后系统消息id大，是没有过的新消息，提示信息并更新。
                    ChatMsgManager.ins().notifyNewSysMsg(person.notifyLastText);
                }
            }
            // On failure the cache entry read before the request is kept, and disk is read only
            // when there was none.
            if (person == null) {
                person = readUserFromOnDisk(uid);
            }
            if (this.listener != null) {
                this.listener.onUserBaseInfoUpdate(uid, person, failed);
            }
        }
    }
}
