/*
 * Parses XML friend-request entries into FriendRequestInfo objects and keeps one object per
 * account across every entry of a single run. The parent's doTask calls clear, which here also
 * empties the account map, and then calls parseOver for each entry. Each new account is tagged
 * with the entry's uid, flagged as accepted when that uid is already a contact, and appended to
 * the shared result list.
 */
package rc.letshow.ui.im.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.utils.ContactListManager;

/**
 * 用于处理加好友请求，
 *
 *
 */
public class FriendReqXmlTask extends ParseXmlTask<FriendRequestInfo> {

    private Map<String, FriendRequestInfo> mInfoByAccount;

    public FriendReqXmlTask(List<OriReqInfo> xmlList, int type) {
        super(xmlList, type);
        setClass(FriendRequestInfo.class);
        mInfoByAccount = new HashMap<String, FriendRequestInfo>();
    }

    @Override
    public boolean parseOver(List<FriendRequestInfo> dataList, OriReqInfo reqInfo) {
        if (dataList != null && dataList.size() > 0) {
            int del = -1;// 表示有重名
            for (FriendRequestInfo frInfo : dataList) {
                String account = frInfo.account;
                FriendRequestInfo finfo = mInfoByAccount.get(account);
                synchronized (mInfoByAccount) {
                    if (finfo != null) {
                        if (finfo != frInfo) {
                            if (del == -1) {
                                del = 1;
                            }
                        } else {
                            // 本地数据中存在改账号好友请求信息，不添加
                        }
                        continue;
                    } else {
                        // 此uid对应的好友请求不存在需要添加
                        frInfo.uid = reqInfo.uid;
                        frInfo.isAccept = ContactListManager.ins().hasContact(frInfo.uid);
                        mData.add(frInfo);
                        mInfoByAccount.put(account, frInfo);
                        del = 0;
                    }
                }
            }
            // 数据中是否重名，如果有重名，则需要把xml字段中的数据去除
            if (del == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        synchronized (mInfoByAccount) {
            mInfoByAccount.clear();
        }
        super.clear();
    }

    @Override
    public void gc() {
        clear();
        super.gc();
        // After gc the data list and the map are null, so the task must not run again.
        mInfoByAccount = null;
    }

}
