/*
 * Shows one banner at a time in a shared root view: either a mount entrance (avatar, nickname,
 * effect image) or a floating HTML text message, and queues the rest in mInfos. The first item
 * appears at once. Each shown banner schedules DISMISS after 4000 ms; DISMISS hides the root and,
 * if items are waiting, schedules SHOW 500 ms later, which takes the next one. mShowing and the
 * queue are updated under the mInfos lock. init must run before entranceMount or showFloatMsg, and
 * gc makes later calls and pending handler messages return early.
 */
package rc.letshow.ui.liveroom.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import rc.letshow.api.model.MountInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;

public class MountEntranceHelper {
    private static final String TAG = "MountEntranceHelper";
    private static final int SHOW = 0;
    private static final int DISMISS = 1;
    /**
     * FIFO of mixed MountInfo and Msg items waiting to be shown; it is also the lock guarding
     * itself and mShowing.
     */
    private LinkedList<Object> mInfos;
    /**
     * True from the first shown banner until a DISMISS or SHOW finds the queue empty.
     */
    private volatile boolean  mShowing;
    private Handler mHandler;
    private TextView mEntranceName;
    private ImageView mIcon;
    private AvatarView mAvatarView;
    private View mRoot;
    /**
     * Starts true so calls made before init are ignored.
     */
    private boolean mIsRelease = true;
    /**
     * The message on screen; null while a mount is shown or nothing is showing, so showFloatMsg
     * can update it in place.
     */
    private Msg mCurrentMsg = null;
    private View mMountLayout;
    private TextView mTvMsg;
    private View mMsgLayout;

    public void init(Context context, View view) {
        mIsRelease = false;
        // Uses the main looper, so view updates and the 4000/500 ms timing run on the UI thread.
        mHandler = new MountHandler(context.getMainLooper());
        mInfos = new LinkedList<>();
        mRoot = view;
        mEntranceName = (TextView)mRoot.findViewById(R.id.mount_entrance_name);
        mIcon = (ImageView)mRoot.findViewById(R.id.mount_icon);
        mAvatarView = (AvatarView)mRoot.findViewById(R.id.mount_iv_avatar);
        mMountLayout = mRoot.findViewById(R.id.mount_layout);
        mMsgLayout = mRoot.findViewById(R.id.msg_layout);
        // msg_layout is itself the TextView, so visibility and text are set on the same view.
        mTvMsg = (TextView) mMsgLayout;
    }
    /**
     * Pending handler messages stay queued; handleMessage returns early once mIsRelease is set.
     */
    public void gc() {
        mIsRelease = true;
        mRoot = null;
        mEntranceName = null;
        mIcon = null;
        mAvatarView = null;
    }

    public void entranceMount(MountInfo mi) {
        if (mIsRelease)
            return ;
        synchronized (mInfos) {
            if (!mShowing) {
                mShowing = true;
                showMount(mi);
            } else {
                // Waits until the current banner is dismissed and the queued items before it have
                // been shown.
                mInfos.add(mi);
            }
        }
    }
    public void showFloatMsg(int msgId,String msg) {
        if (mIsRelease)
            return ;
        synchronized(mInfos) {
            if (!mShowing) {
                mShowing = true;
                Msg m = new Msg();
                m.msgId = msgId;
                m.msg = msg;
                showMsg(m);
            } else {
                boolean replace = false;
                // When the same id is already on screen, its text is updated in place and its
                // dismiss timer is not restarted.
                if (mCurrentMsg != null && mCurrentMsg.msgId == msgId) {
                    mTvMsg.setText(Html.fromHtml(msg));
                } else {
                    // A queued message with the same id gets the new text but keeps its place;
                    // only the first match is changed.
                    for (Object obj : mInfos) {
                        if ((obj instanceof Msg) && msgId == ( (Msg) obj).msgId) {
                            replace = true;
                            ((Msg) obj).msg = msg;
                            break;
                        }
                    }
                    // Example: with the queue [mount, msg 7], showFloatMsg(7, ...) edits the
                    // queued item and showFloatMsg(8, ...) appends a third entry.
                    if (!replace) {
                        Msg m = new Msg();
                        m.msgId = msgId;
                        m.msg = msg;
                        mInfos.add(m);
                    }
                }
            }
        }
    }

    private void showMount(MountInfo mi) {
        if (mIsRelease)
            return ;
        mCurrentMsg = null;
        mAvatarView.loadAvatar(mi.uid,false,0);
        mEntranceName.setText(mi.nick);
        mRoot.setVisibility(View.VISIBLE);
        mMsgLayout.setVisibility(View.GONE);
        mMountLayout.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(mi.effectImg, mIcon);
        Message msg = mHandler.obtainMessage(DISMISS);
        // The uid is attached as arg1; handleMessage does not read it.
        msg.arg1 = mi.uid;
        mHandler.sendMessageDelayed(msg, 4000);//4s之后播放下一个坐骑
    }

    private void showMsg(Msg mi) {
        if (mIsRelease)
            return ;
        mCurrentMsg = mi;
        mTvMsg.setText(Html.fromHtml(mi.msg));
        mRoot.setVisibility(View.VISIBLE);
        mMsgLayout.setVisibility(View.VISIBLE);
        mMountLayout.setVisibility(View.GONE);
        Message msg = mHandler.obtainMessage(DISMISS);
        mHandler.sendMessageDelayed(msg,4000);//4s之后播放下一个
    }

    private static class Msg {
        public int msgId;
        public String msg;
    }

    class MountHandler extends Handler {
        MountHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mIsRelease)
                return ;
            switch (msg.what) {
                case SHOW:
                    synchronized(mInfos) {
                        // An empty queue ends the chain: mShowing goes false so the next call
                        // shows its item at once.
                        if (mInfos.size() == 0) {
                            mShowing = false;
                            mRoot.setVisibility(View.GONE);
                        } else {
                            // Items come out in arrival order and are shown according to their
                            // type.
                            Object info = mInfos.remove(0);
                            if (info instanceof MountInfo)
                                showMount((MountInfo)info);
                            else
                                showMsg((Msg)info);
                        }
                    }
                    break;
                case DISMISS:
                    // The banner is hidden and the current message cleared before the queue is
                    // checked, outside the lock.
                    mRoot.setVisibility(View.GONE);
                    mCurrentMsg = null;
                    synchronized(mInfos) {
                        if (mInfos.size() == 0) {
                            mShowing = false;
                        } else {
                            // 500 ms gap between banners: with A shown at 0 ms and B queued, A
                            // hides at 4000, B shows at 4500 and hides at 8500, and mShowing then
                            // becomes false.
                            sendEmptyMessageDelayed(SHOW, 500);
                        }
                    }
                    break;
            }
        }
    }
}
