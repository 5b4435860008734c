/*
 * Holds the live state of the current channel: users keyed by uid, the mic queue order, text
 * limits, voice format, mic style and singer summary. User and queue changes, and most reads of
 * them, synchronize on mLocks; the plain setters and getters take no lock. addUser merges a
 * repeated uid into the stored entry rather than replacing it. The queue helpers without arguments
 * check the caller's own uid from UserInfoManager. clear empties the users and the queue and
 * resets a few counters.
 */
package rc.letshow.api.model.channel;

import android.text.TextUtils;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.api.model.SingerSummary;
import rc.letshow.manager.UserInfoManager;

public class ChannelDataInfo {

    public int state = 1;
    public long cid = 0;
    public long sid = 0;
    /**
     * Starts non-null, but setCurrentSingerSummary can store null, which isProgramRoom checks for.
     */
    private SingerSummary singerSummary = new SingerSummary();
    public SingerSummary singerSummaryLast;
    public boolean bIsMyRoom = false;
    /**
     * Grows only when addUser stores a new uid; merges and deletes leave it unchanged, and clear
     * sets it back to 0.
     */
    public int peopleEnterCount = 0;

    /**
     * Lock for m_userMap, mMicQueueList and the fields reset in clear.
     */
    private Object mLocks = new Object();
    private ChannelInfo channelInfo;
    private int mMicStyle = ChannelInfo.MIC_STYLE_FREE;

    private boolean isMuteQueue = false; //是否静麦上麦队列
    private int mTextInterval;//文本消息发送间隔
    private int mTextInitWait;//文本消息初始发言气泡初始时间
    private int mTextMaxLen;//文本消息最大长度
    private int mTextFormat;//文本消息格式
    private long mTurnQueueUid;//上麦轮到的人

    private boolean isDisableQueue = false; //是否禁止一次上麦
    private boolean isPlayingVoice = false;

    /**
     * LongSparseArray keeps its keys sorted, so getChannelUserList returns users in ascending uid
     * order.
     */
    private LongSparseArray<ChannelUser> m_userMap = new LongSparseArray<>();

    /**
     * Holds uids in mic order: index 0 is the first mic and index 1 the second.
     */
    private LinkedList<Long> mMicQueueList = new LinkedList<>();

    private int mVoiceSampleRate;
    private int mVoiceChannelCount;
    private int mVoiceSampleCount;

    private boolean isLiveRoom;



    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public void setMicStyle(int micStyle) {
        mMicStyle = micStyle;
    }

    public int getMicStyle() {
        return mMicStyle;
    }

    public boolean isPlayingVoice() {
        return isPlayingVoice;
    }

    public void setPlayingVoice(boolean playingVoice) {
        isPlayingVoice = playingVoice;
    }


    public void setVoiceConfig(int sampleRate, int channles, int sampleCount){
        mVoiceSampleRate = sampleRate;
        mVoiceChannelCount = channles;
        mVoiceSampleCount = sampleCount;
    }


    /**
     * Ready only when all three values are non-zero. Before setVoiceConfig is called they are all
     * 0, so the result is false.
     */
    public boolean isVoiceConfigReady(){
        if(mVoiceSampleRate == 0 ||
                mVoiceChannelCount == 0 ||
                mVoiceSampleCount == 0){
            return false;
        }
        return true;
    }

    public int getVoiceSampleRate() {
        return mVoiceSampleRate;
    }

    public int getVoiceChannelCount() {
        return mVoiceChannelCount;
    }

    public int getVoiceSampleCount() {
        return mVoiceSampleCount;
    }

    public void setTextLimit(int interval, int textInitWait, int maxLen, int format){
        mTextInterval = interval;
        mTextInitWait = textInitWait;
        mTextMaxLen = maxLen;
        mTextFormat = format;
    }

    public int getTextInterval() {
        return mTextInterval;
    }

    public int getTextInitWait() {
        return mTextInitWait;
    }

    public int getTextMaxLen() {
        return mTextMaxLen;
    }

    public int getTextFormat() {
        return mTextFormat;
    }

    public void setMuteQueue(boolean isMuted){
        isMuteQueue = isMuted;
    }

    public boolean isMuteQueue(){
        return isMuteQueue;
    }

    public boolean isDisableQueue() {
        return isDisableQueue;
    }

    public void setDisableQueue(boolean disableQueue) {
        isDisableQueue = disableQueue;
    }

    public long getTurnQueueUid() {
        return mTurnQueueUid;
    }

    public void setTurnQueueUid(long turnQueueUid) {
        mTurnQueueUid = turnQueueUid;
    }

    public void setCurrentSingerSummary(SingerSummary singerSummary1) {
        singerSummary = singerSummary1;
    }

    public SingerSummary getCurrentSingerSummary() {
        return singerSummary;
    }

    /**
     * Taken from the isCate flag of the current singer summary; with no summary the result is
     * false.
     */
    public boolean isProgramRoom(){
        if (singerSummary != null)
            return singerSummary.isCate;

        return false;
    }

    public boolean isLiveRoom() {
        return isLiveRoom;
    }

    public void setLiveRoom(boolean liveRoom) {
        isLiveRoom = liveRoom;
    }

    public boolean amIManager(){
        ChannelUser user = getUser(UserInfoManager.getInstance().getMyUid());
        if (user != null)
        {
            // role 300 is never treated as manager
            if( 300 == user.getRole())
                return false;
            // This threshold is lower than the 200 that sets ChannelUser.bManager, so role 150
            // counts here but not there; role 100 counts in neither place.
            if(user.getRole() >= 150)
                return true;
        }
        return false;
    }

    /**
     * Null is ignored. For a uid already present, updateUser merges the new data field by field,
     * so the stored object stays the same instance and the counter does not rise.
     */
    public void addUser(ChannelUser user){
        if(user == null){
            return;
        }

        synchronized(mLocks) {
            ChannelUser item = m_userMap.get(user.uid);
            if (item != null) {
                updateUser(item, user);
            } else {
                peopleEnterCount++;
                m_userMap.put(user.uid, user);
            }
        }
    }

    /**
     * Returns true only if the uid was present and has been removed; peopleEnterCount is not
     * lowered.
     */
    public boolean deleteUser(Long uid) {
        synchronized(mLocks) {
            int r = m_userMap.indexOfKey(uid);
            if (r < 0) {
                return false;
            } else {
                m_userMap.removeAt(r);
                return true;
            }
        }
    }

    /**
     * Returns null when the uid is not in the map.
     */
    public ChannelUser getUser(long uid){
        synchronized(mLocks) {
            return m_userMap.get(uid);
        }
    }

    /**
     * Values are copied into a new list while the lock is held, so the caller can iterate without
     * the lock while users are added or removed. The user objects themselves are shared, and null
     * values are skipped.
     */
    public List<ChannelUser> getChannelUserList(){
        synchronized(mLocks) {
            List<ChannelUser> list = new ArrayList<>();
            int size = m_userMap.size();
            for (int i = 0; i < size; i++) {
                ChannelUser user = m_userMap.valueAt(i);
                if (user != null) {
                    list.add(user);
                }
            }
            return list;
        }
    }

    public int getUserListSize(){
        return m_userMap.size();
    }

    /**
     * Only refreshes uids already in the map; users not present there are not added.
     */
    public void updateUserInfos(List<ChannelUser> users){
        synchronized(mLocks) {
            for (ChannelUser user : users) {
                ChannelUser item = m_userMap.get(user.uid);
                if (item != null) {
                    updateUser(item, user);
                }
            }
        }
    }

    /**
     * Merges without erasing: numbers overwrite only when positive and strings only when
     * non-empty, so a partial server record keeps the local values. jifen is taken together with
     * grade, and only when grade is positive.
     */
    private void updateUser(ChannelUser localUser, ChannelUser serverUser){
        if(serverUser.sex > 0){
            localUser.sex = serverUser.sex;
        }

        if(serverUser.richLevel > 0){
            localUser.richLevel = serverUser.richLevel;
        }

        if(serverUser.vipLevel > 0){
            localUser.vipLevel = serverUser.vipLevel;
        }

        if(serverUser.fansClubLevel > 0){
            localUser.fansClubLevel = serverUser.fansClubLevel;
        }

        if(serverUser.grade > 0){
            localUser.grade = serverUser.grade;
            localUser.jifen = serverUser.jifen;
        }

        if(!TextUtils.isEmpty(serverUser.getNick())) {
            localUser.setNick(serverUser.getNick());
        }

        if(!TextUtils.isEmpty(serverUser.getMemberCard())) {
            localUser.setMemberCard(serverUser.getMemberCard());
        }

        if(serverUser.getRole() > 0){
            localUser.setRole(serverUser.getRole());
        }
    }

    /**
     * Hands out the internal list itself, so callers see later updateMicQueue changes.
     */
    public List<Long> getMicListQueue(){
        return mMicQueueList;
    }

    /**
     * Replaces the whole queue in the given order, and null leaves it empty. Example: {7, 3} makes
     * 7 the first mic and 3 the second.
     */
    public void updateMicQueue(long[] uids)
    {
        synchronized(mLocks) {
            mMicQueueList.clear();
            if(uids != null) {
                for (long uid : uids) {
                    mMicQueueList.add(uid);
                }
            }
        }
    }

    public boolean isInMicQueue(long uid)
    {
        synchronized(mLocks) {
            if( null != mMicQueueList ) {
                for (Long id : mMicQueueList) {
                    // id unboxes to long, so the comparison is by value, not by reference.
                    if (id == uid)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the position counted from 0, or -1 when the uid is absent.
     */
    public int indexOfMicQueue(long uid)
    {
        synchronized(mLocks) {
            if( null != mMicQueueList ) {
                for (int i = 0; i < mMicQueueList.size(); ++i) {
                    if (mMicQueueList.get(i) == uid)
                        return i;
                }
            }
        }

        return -1;
    }

    /**
     * Checks my own uid from UserInfoManager.
     */
    public boolean isInMicQueue()
    {
        return this.isInMicQueue(UserInfoManager.getInstance().getMyUid());
    }

    /**
     * Compares queue index 1; with fewer than two entries the result is false.
     */
    public boolean isSecondMic(long uid)
    {
        synchronized(mLocks) {
            if( null != mMicQueueList && mMicQueueList.size() >= 2)
                return (mMicQueueList.get(1) == uid);
        }

        return false;
    }

    public boolean isSecondMic()
    {
        return this.isSecondMic(UserInfoManager.getInstance().getMyUid());
    }

    public boolean isFirstMic(long uid)
    {
        synchronized(mLocks) {
            if( null != mMicQueueList && mMicQueueList.size() > 0)
                return (mMicQueueList.get(0) == uid);
        }

        return false;
    }

    public boolean isFirstMic()
    {
        return this.isFirstMic(UserInfoManager.getInstance().getMyUid());
    }

    /**
     * Returns -1 for an empty queue, so callers treat -1 as no one on mic.
     */
    public long firstMicUid()
    {
        synchronized(mLocks) {
            if( null != mMicQueueList && mMicQueueList.size() > 0 )
                return mMicQueueList.get(0);
        }
        return -1;
    }


    /**
     * Resets only the queue mute flag, the enter count, the text max length, the users and the
     * queue. Mic style, voice config, the other text limits, the singer summary and the channel
     * info keep their values.
     */
    public void clear(){
        synchronized(mLocks) {
            isMuteQueue = false;
            peopleEnterCount = 0;
            mTextMaxLen = 0;
            m_userMap.clear();
            mMicQueueList.clear();
        }
    }
}
