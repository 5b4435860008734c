/*
 * Builds one DAO per entity type over a shared database and hands out DAOs already pointed at the
 * right per-user or per-conversation table. The constructor clones each type's config from the
 * given map and gives it an identity scope, while the chat config is kept as a template that is
 * cloned per conversation. Getters taking a uid re-point one shared DAO when the user changes or
 * its table is missing, and chat DAOs are cached by the other party's uid. clear() and the
 * synchronized getChatInfoDao lock the same monitor, so the chat caches are never cleared while a
 * chat DAO is being built.
 */
package rc.letshow.ui.db;

import android.util.LongSparseArray;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import rc.letshow.api.model.channel.SessionInfo;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.model.SystemMsgInfo;
import rc.letshow.ui.model.AccountInfo;
import rc.letshow.ui.model.KeyValueInfo;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final KeyValueInfoDao keyValueInfoDao;
    private final DbTableInfoDao dbTableInfoDao;
    private final SystemMsgInfoDao systemMsgInfoDao;
    private final SessionInfoDao sessionInfoDao;
    private final AccountInfoDao accountInfoDao;
    private final RecordListInfoDao recordListInfoDao;

    private final DaoConfig keyValueInfoDaoConfig;
    private final DaoConfig dbTableInfoDaoConfig;
    private final DaoConfig systemMsgInfoDaoConfig;
    private final DaoConfig sessionInfoDaoConfig;
    private final DaoConfig accountInfoDaoConfig;
    private final DaoConfig recordListInfoDaoConfig;
    private final DaoConfig chatInfoDaoConfig;
    /**
     * Both arrays are keyed by the other party's uid, filled together in getChatInfoDao and
     * emptied together in clear.
     */
    private final LongSparseArray<DaoConfig> chatInfoDaoConfigs = new LongSparseArray<>();
    private final LongSparseArray<ChatInfoDao> chatInfoDaos = new LongSparseArray<>();


    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned before initIdentityScope so the scope is set on this session's config rather than
        // on the map entry.
        keyValueInfoDaoConfig = daoConfigMap.get(KeyValueInfoDao.class).clone();
        keyValueInfoDaoConfig.initIdentityScope(type);

        dbTableInfoDaoConfig = daoConfigMap.get(DbTableInfoDao.class).clone();
        dbTableInfoDaoConfig.initIdentityScope(type);

        systemMsgInfoDaoConfig = daoConfigMap.get(SystemMsgInfoDao.class).clone();
        systemMsgInfoDaoConfig.initIdentityScope(type);

        sessionInfoDaoConfig = daoConfigMap.get(SessionInfoDao.class).clone();
        sessionInfoDaoConfig.initIdentityScope(type);

        accountInfoDaoConfig = daoConfigMap.get(AccountInfoDao.class).clone();
        accountInfoDaoConfig.initIdentityScope(type);

        recordListInfoDaoConfig = daoConfigMap.get(RecordListInfoDao.class).clone();
        recordListInfoDaoConfig.initIdentityScope(type);

        // template only; each chat DAO gets its own clone with a session scope
        chatInfoDaoConfig = daoConfigMap.get(ChatInfoDao.class);

        keyValueInfoDao = new KeyValueInfoDao(keyValueInfoDaoConfig, this);
        dbTableInfoDao = new DbTableInfoDao(dbTableInfoDaoConfig, this);
        systemMsgInfoDao = new SystemMsgInfoDao(systemMsgInfoDaoConfig, this);
        sessionInfoDao = new SessionInfoDao(sessionInfoDaoConfig, this);
        accountInfoDao = new AccountInfoDao(accountInfoDaoConfig, this);
        recordListInfoDao = new RecordListInfoDao(recordListInfoDaoConfig, this);

        // Only these six are registered here; chat DAOs are registered as getChatInfoDao(uid)
        // creates them.
        registerDao(KeyValueInfo.class, keyValueInfoDao);
        registerDao(DbTableInfo.class, dbTableInfoDao);
        registerDao(SystemMsgInfo.class, systemMsgInfoDao);
        registerDao(SessionInfo.class, sessionInfoDao);
        registerDao(AccountInfo.class, accountInfoDao);
        registerDao(RecordListInfo.class, recordListInfoDao);
    }

    /**
     * Clears the identity scopes of all DAOs in this session and drops the cached chat DAOs.
     */
    public void clear() {
        synchronized (this) {
            keyValueInfoDaoConfig.clearIdentityScope();
            systemMsgInfoDaoConfig.clearIdentityScope();
            sessionInfoDaoConfig.clearIdentityScope();
            dbTableInfoDaoConfig.clearIdentityScope();
            accountInfoDaoConfig.clearIdentityScope();
            recordListInfoDaoConfig.clearIdentityScope();
            // Clears each cached chat DAO's scope before the caches are dropped, so the next
            // getChatInfoDao(uid) builds a fresh DAO.
            for (int i = 0, size = chatInfoDaoConfigs.size(); i < size; i++) {
                DaoConfig config = chatInfoDaoConfigs.valueAt(i);
                if (config != null) {
                    config.clearIdentityScope();
                }
            }
            chatInfoDaoConfigs.clear();
            chatInfoDaos.clear();
        }
    }

    public KeyValueInfoDao getKeyValueInfoDao(long uid) {
        // Re-points only when the uid changed or the table is missing; all four per-user getters
        // use this check, and since each DAO is one shared instance, a call for another uid
        // switches it for every holder.
        if (keyValueInfoDao.getUserId() != uid || !keyValueInfoDao.isTableExist()) {
            keyValueInfoDao.setUserId(uid);
        }
        return keyValueInfoDao;
    }

    public DbTableInfoDao getDbTableInfoDao() {
        return dbTableInfoDao;
    }

    public SystemMsgInfoDao getSystemMsgInfoDao(long uid) {
        if (systemMsgInfoDao.getUserId() != uid || !systemMsgInfoDao.isTableExist()) {
            systemMsgInfoDao.setUserId(uid);
        }
        return systemMsgInfoDao;
    }

    public SessionInfoDao getSessionInfoDao(long uid) {
        if (sessionInfoDao.getUserId() != uid || !sessionInfoDao.isTableExist()) {
            sessionInfoDao.setUserId(uid);
        }
        return sessionInfoDao;
    }

    /**
     * The account table is not per user, so no uid is taken.
     */
    public AccountInfoDao getAccountInfoDao() {
        return accountInfoDao;
    }

    public RecordListInfoDao getRecordListInfoDao(long uid) {
        if (recordListInfoDao.getUserId() != uid || !recordListInfoDao.isTableExist()) {
            recordListInfoDao.setUserId(uid);
        }
        return recordListInfoDao;
    }

    public synchronized ChatInfoDao getChatInfoDao(long uid) {
        // The local uid comes from the signed-in user's info, so getMyInfo must return non-null
        // info here.
        long myUid = UserInfoManager.getInstance().getMyInfo().getUid();
        ChatInfoDao chatInfoDao = chatInfoDaos.get(uid);
        if (chatInfoDao != null) {
            // A cached DAO built for another local user, or whose table is gone, has its scope
            // cleared so messages cached from the old table are not returned, then is pointed at
            // the current conversation table.
            if (chatInfoDao.getUserId() != myUid || !chatInfoDao.isTableExist()) {
                chatInfoDaoConfigs.get(uid).clearIdentityScope();
                chatInfoDao.setUserUid(myUid);
                chatInfoDao.setOtherUid(uid);
            }
        } else {
            DaoConfig config = chatInfoDaoConfig.clone();
            config.initIdentityScope(IdentityScopeType.Session);
            chatInfoDaoConfigs.put(uid, config);
            chatInfoDao = new ChatInfoDao(config, this);
            chatInfoDao.setUserUid(myUid);
            chatInfoDao.setOtherUid(uid);
            // Registering ChatInfo.class again replaces the previous mapping, so session lookups
            // by entity class reach the chat DAO created last.
            registerDao(ChatInfo.class, chatInfoDao);
            chatInfoDaos.put(uid, chatInfoDao);
        }
        return chatInfoDao;
    }

    /**
     * Builds a fresh DAO for any pair of uids without caching or registering it, so clear() never
     * reaches its identity scope; unlike the one-argument overload, it is not synchronized.
     */
    public ChatInfoDao getChatInfoDao(long myUid, long other) {
        DaoConfig config = chatInfoDaoConfig.clone();
        config.initIdentityScope(IdentityScopeType.Session);
        ChatInfoDao chatInfoDao = new ChatInfoDao(config, this);
        chatInfoDao.setUserUid(myUid);
        chatInfoDao.setOtherUid(other);
        return chatInfoDao;
    }

}
