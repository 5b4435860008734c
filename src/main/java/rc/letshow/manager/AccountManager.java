/*
 * Keeps the accounts the user has logged in with, in a greenDAO AccountInfo table keyed by uid. A
 * login is recorded in two steps. cacheWhenLogining() holds the typed account, password, type and
 * uid before the request. record(PersonInfo) then merges that cache with the returned profile into
 * the table and clears it, so it does nothing unless the cache was set first. removalToDB() moves
 * accounts from an older JSON file into the table, and the other methods remove, query or patch
 * rows.
 */
package rc.letshow.manager;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppCacheDir;
import rc.letshow.Configure;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.ui.db.AccountInfoDao;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.model.AccountInfo;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.PhoneRegion;
import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;

public class AccountManager {

    private static final String TAG = "AccountManager";
    private static volatile AccountManager ins;

    protected AccountInfoDao dao;
    /**
     * Set by cacheWhenLogining and consumed then nulled by record(PersonInfo); only one pending
     * login is held at a time.
     */
    protected AccountInfo cacheWhenLogining;//登录时的缓存

    public static final int MAX_ACCOUNT_COUNT = 5;//最多记录的账号数量
    /**
     * 15 * 24 * 60 * 60 * 1000 = 1,296,000,000, which fits in an int, so the int product does not
     * overflow before it is widened to long.
     */
    public static final long AVALIABLE_TIME = 15 * 24 * 60 * 60 * 1000;//15天, 天*时*分*秒*毫秒

    public static AccountManager ins() {
        if (ins == null) {
            synchronized (AccountManager.class) {
                if (ins == null) {
                    ins = new AccountManager();
                }
            }
        }
        return ins;
    }

    /**
     * The DAO is fetched once here, so the first ins() call needs DaoManager to already supply a
     * session.
     */
    protected AccountManager() {
        dao = DaoManager.ins().getDaoSession().getAccountInfoDao();
    }

    public void removalToDB() {
        // Under the persistent cache directory, the file name is the Base64 form of the record
        // name; a missing, empty or directory path means there is nothing to migrate.
        File file = new File(AppCacheDir.getInsistCacheDir() + Base64.encode("account.record"));
        if (file.isDirectory() || !file.exists() || file.length() == 0) {
            return;
        }

        BufferedReader reader = null;
        String line;
        StringBuilder strBuilder;
        String json;
        List<AccountInfo> listAcc;

        try {
            //读取缓存
            strBuilder = new StringBuilder();
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                strBuilder.append(line);
            }
            json = strBuilder.toString();
            listAcc = GsonTools.fromJson(json, new TypeToken<ArrayList<AccountInfo>>() {
            }.getType());
            // Inserts the whole list in one transaction, and the file is deleted only after that
            // succeeds, so a failed parse or insert leaves it for the next call.
            dao.insertInTx(listAcc);
            file.delete();

        } catch (Exception e) {
            LogUtil.e("greenDAO", e);
            e.printStackTrace();
        } finally {
            AppUtils.close(reader);
        }
    }

    /**
     * 删除记录的账号
     */
    public void remove(long uId) {
        if (uId <= 0) {
            return;
        }
        AccountInfo info = dao.load(uId);
        if (info != null) {
            dao.deleteByKey(uId);
            // Type 1 accounts are treated as Facebook logins, so their token is cleared as well.
            if (info.type == 1) {
                //清理FB Token
                LoginController.getInstance().fbLogout();
            }
        }
    }

    /**
     * 新增账号,存在则更新
     */
    public void record(AccountInfo info) {
        if (info == null || TextUtils.isEmpty(info.account) || info.type < 0 || info.uid <= 0) {
            return;
        }

        LogUtil.d(TAG, "record, account: %s, type: %d", info.account, info.type);
        //更新时间
        info.recordTime = System.currentTimeMillis();
        dao.insertOrReplace(info);
    }

    /**
     * 判断账号是否存在,手机登陆时，需判断区号是否一致
     *
     * @param account    登录账号
     * @param loginType  登录类型
     * @param areaNumber 国家代码
     * @return
     */
    public boolean isExist(String account, int loginType, String areaNumber) {
        // Only rows recorded within the last 15 days match; for example, a row saved 16 days ago
        // is ignored and the method returns false.
        List<AccountInfo> list = dao.queryBuilder().where(
                AccountInfoDao.Properties.Account.eq(account),
                AccountInfoDao.Properties.Type.eq(loginType),
                AccountInfoDao.Properties.RecordTime.gt(System.currentTimeMillis() - AVALIABLE_TIME))
                .list();
        if (list != null && list.size() > 0) {
            AccountInfo info = list.get(0);
            // For phone logins (type 2), the stored area number must equal areaNumber; a row
            // without a region matches on account alone.
            if (loginType == 2 && info.region != null) {
                return areaNumber.equals(info.region.areaNumber);
            }
            return true;
        }
        return false;
    }

    public boolean hasFbAccount() {
        List<AccountInfo> list = dao.queryBuilder().where(
                AccountInfoDao.Properties.Type.eq(1))
                .list();
        return AppUtils.isNotEmpty(list);
    }

    /**
     * 获取记录的账号
     */
    public List<AccountInfo> getAccountInfos() {
        // Oldest recordTime comes first.
        return dao.queryBuilder()
                .orderAsc(AccountInfoDao.Properties.RecordTime)
                .list();
    }

    /**
     * 登录成功后记录账号, 需要PersonInfo
     */
    public void record(PersonInfo person) {
        LogUtil.d(TAG, "recordWhenLogin, PersonInfo: %s", person);
        if (person == null || person.getUid() <= 0 || cacheWhenLogining == null) {
            return;
        }

        //根据账号信息, 记录
        AccountInfo info = dao.load(person.getUid());
        // For an existing row, nick, face and password are refreshed from this login, but
        // recordTime is renewed only when isOverdue() returns true.
        if (null != info) {
            info.nick = person.getNick();
            info.face = person.getFace();
            info.setPassword(cacheWhenLogining.getPassword());

            // For type 1, the account string comes from the profile rather than the cached value.
            if (info.type == 1) {
                info.account = person.getAccount();
            }

            if (info.isOverdue()) {
                //更新时间
                info.recordTime = System.currentTimeMillis();
            }
            dao.update(info);
        } else {
            //新增记录
            info = cacheWhenLogining;
            info.nick = person.getNick();
            info.uid = person.getUid();
            info.face = person.getFace();

            if (info.type == 1) {
                info.account = person.getAccount();
            }

            info.recordTime = System.currentTimeMillis();
            dao.insert(info);
        }

        //清空临时缓存
        cacheWhenLogining = null;
    }

    /**
     * 更新头像
     */
    public void update(PersonInfo person) {
        LogUtil.d(TAG, "update, PersonInfo: %s", person);
        if (person == null || person.getUid() <= 0) {
            return;
        }

        dao.updateFace(person.getUid(), person.getNick(), person.getFace());
    }

    /**
     * 更新手机号码
     */
    public void updatePhone(long uid, String phone, PhoneRegion region) {
        LogUtil.d(TAG, "updateAccount");
        if (TextUtils.isEmpty(phone) || uid <= 0 || region == null) {
            return;
        }

        dao.updatePhone(uid, phone, region);
    }

    /**
     * 登录之前将账号记录到缓存, 待登录成功时记录到DB
     */
    public void cacheWhenLogining(String account, String password, int type, long uId) {
        LogUtil.d(TAG, "cacheWhenLogining, account: %s, type: %d", account, type);
        cacheWhenLogining = new AccountInfo();
        cacheWhenLogining.account = account;
        cacheWhenLogining.setPassword(password);
        cacheWhenLogining.type = type;
        // Phone logins also keep the last chosen region, which isExist later compares.
        if (type == 2) {
            cacheWhenLogining.region = Configure.ins().getLastPhoneRegion();
        }
        cacheWhenLogining.uid = uId;
    }
}
