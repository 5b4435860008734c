/*
 * Shows one mount-entrance banner at a time in a given root view and queues later entrances,
 * ignoring any user whose entrance is already shown or waiting. entranceMount shows at once when
 * idle or appends to mInfos; showMount schedules a DISMISS 4 s later, which, while the queue is
 * not empty, schedules a SHOW 0.5 s later that displays the queue head, so each queued entry takes
 * about 4.5 s. mInfos, mUsers and mShowing are shared between callers and the main-looper handler,
 * guarded by locking on mInfos. init must run before use, and after gc every method returns early.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import rc.letshow.api.model.MountInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;

public class MountEntranceMgr {
    private static final String TAG = MountEntranceMgr.class.getSimpleName();
    /**
     * Created on the first getInstance call; gc clears it, so the next call builds a fresh manager
     * that needs init again.
     */
    private static MountEntranceMgr mInstance;
    private static final int SHOW = 0;
    private static final int DISMISS = 1;

    private Handler mHandler;
    private LinkedList<MountInfo> mInfos;
    /**
     * Uids currently shown or waiting; a uid found here makes entranceMount ignore that user.
     */
    private Set<Integer> mUsers;
    private volatile boolean mShowing;
    private View mRoot;
    private TextView mEntranceName;
    private ImageView mIcon;
    private AvatarView mAvatarView;

    //是否禁止座驾展示入场效果,目前被红包雨出场时调用
    private boolean mIsForbid = false;
    //是否已经释放资源
    private boolean mIsRelease = true;

    //======================public methods=====================
    private MountEntranceMgr() {
    }

    public static MountEntranceMgr getInstance() {
        if (mInstance == null) {
            mInstance = new MountEntranceMgr();
        }

        return mInstance;
    }

    public void setForbid(boolean forbid) {
        // Before init or after gc there is no view to hide, so the call is ignored.
        if(mIsRelease) return;

        mIsForbid = forbid;
        //如果禁止就立刻取消正在展示的动画
        if(forbid) {
            // Clearing mShowing lets the next allowed entrance display at once; entries already
            // queued stay in mInfos.
            mShowing = false;
            mRoot.setVisibility(View.GONE);
        }
    }

    public void init(Context context, View root) {
        mIsRelease = false;
        // Bound to the main looper so the delayed dismiss and show steps touch the views on the UI
        // thread.
        mHandler = new MountHandler(context.getMainLooper());
        mInfos = new LinkedList<>();
        mUsers = new HashSet<>();

        mRoot = root;
        mEntranceName = (TextView) root.findViewById(R.id.mount_entrance_name);
        mIcon = (ImageView) root.findViewById(R.id.mount_icon);
        mAvatarView = (AvatarView) root.findViewById(R.id.mount_iv_avatar);
    }

    //释放视图引用并清除单例,之后再调用其他方法将直接返回
    public void gc() {
        mIsRelease = true;

        mRoot = null;
        mEntranceName = null;
        mIcon = null;
        mAvatarView = null;

        mInstance = null;
    }

    public void entranceMount(MountInfo info) {
        if(mIsRelease) return;

        LogUtil.d(TAG, "mIsForbid:" + mIsForbid);
        if (mIsForbid) return;
        if (!mUsers.contains(info.uid)) {
            synchronized (mInfos) {
                if (!mShowing) {
                    mShowing = true;
                    showMount(info);
                    // When idle, uids left from earlier entrances are dropped before this one is
                    // recorded below, so those users may enter again.
                    mUsers.clear();
                } else {
                    mInfos.add(info);
                }
                mUsers.add(info.uid);
            }
        }
    }

    //======================private methods===================
    private void showMount(MountInfo info) {
        if(mIsRelease) return;

        mAvatarView.loadAvatar(info.uid, false,0);
        mEntranceName.setText(info.nick);
        mRoot.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(info.effectImg, mIcon);

        Message msg = mHandler.obtainMessage(DISMISS);
        msg.arg1 = info.uid;
        // arg1 carries the uid, which DISMISS hands to the next SHOW, and SHOW frees it.
        mHandler.sendMessageDelayed(msg, 4000);
    }

    //======================inner class=======================
    class MountHandler extends Handler {
        MountHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(mIsRelease) return;

            // While forbidden, a pending message only hides the banner and ends the chain, so no
            // queued entry is shown until a later entranceMount call.
            if (mIsForbid) {
                mRoot.setVisibility(View.GONE);
                return;
            }

            switch (msg.what) {
                case DISMISS: {
                    mRoot.setVisibility(View.GONE);
                    synchronized (mInfos) {
                        if (mInfos.size() == 0) {
                            mShowing = false;
                            // Queue drained, so every user may enter again.
                            mUsers.clear();
                        } else {
                            sendMessageDelayed(obtainMessage(SHOW, msg.arg1, 0), 500);
                        }
                    }
                    break;
                }

                case SHOW: {
                    synchronized (mInfos) {
                        // An arg1 of 0 or less, or an empty set, skips the removal.
                        if (mUsers.size() > 0 && msg.arg1 > 0) {
                            mUsers.remove(msg.arg1);
                        }
                        if (mInfos.size() == 0) {
                            mShowing = false;
                            mRoot.setVisibility(View.GONE);
                        } else {
                            MountInfo info = mInfos.remove(0);
                            showMount(info);
                        }
                    }
                    break;
                }
            }
        }
    }

}
